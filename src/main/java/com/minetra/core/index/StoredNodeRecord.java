/*
 * Maps a fixed field layout onto one slot of a slotted page: three header bytes, an optional name
 * and an optional description string, then a packed reference to an index, a packed reference to
 * an owner node, a packed int, a packed type reference and a packed document reference. Each
 * private read or write method finds the record through its slot entry, follows a forwarding
 * marker if the record has moved, and skips the earlier variable-length fields to reach its own.
 * Writers resize the slot in place when a new value packs to a different length. Public getters
 * and setters wrap these methods with read or write authority checks, while the unchecked variants
 * serve deserialization and reference walking. Serialization emits the header, strings and int
 * directly and hands the type reference and document to chained steps; deserialization allocates a
 * small record and refills it through the same write methods.
 */
package com.minetra.core.index;

import com.minetra.core.WriteTask;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no per-field Java state: every accessor re-reads the page bytes, so the byte layout
 * written by create and deserializeFields is the only source of truth for field positions.
 */
abstract class StoredNodeRecord extends AbstractPathValueIndex
{
	/**
	 * Binds the record to a page and slot; no bytes are read or validated until an accessor runs.
	 */
	StoredNodeRecord(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Sizes and allocates a new record for owner, writes the header and an optional name, and
	 * returns it wrapped as a MultiPathIndex. The description is left null, and the trailing
	 * reference and int fields get one byte each.
	 */
	public static MultiPathIndex create(SegmentBackedNode owner, int type, String nameInternal)
	{
		Session session = owner.getSession();
		// The first three bytes are the header: a type byte, a flag byte and one more byte.
		int len = 3;
		int offsetNameInternal = len;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		// The name's packed length always sits at offset 3, right after the header;
		// offsetNameInternal moves past it once the prefix size is known.
		int offsetlengthNameInternal = len;
		if(nameInternal != null)
		{
			lengthNameInternal = Page.encodedLength(nameInternal);
			// Names longer than a third of the page are stored out of line. For example, with a
			// 4096-byte page the threshold is 1365, so a 2000-byte name keeps only an 8-byte
			// big-string id in the slot and records 8 as its length.
			if(lengthNameInternal > session.getPageSize() / 3)
			{
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			// Adds the size of the packed length prefix first, so the name bytes start at the
			// offset where the prefix ends.
			len += packedIntLen(lengthNameInternal);
			offsetNameInternal = len;
			len += lengthNameInternal;
		}
		// No bytes are reserved for the description here because the record is created with its
		// description null; offsetDescription and offsetIndexImpl therefore coincide.
		int offsetDescription = len;
		int offsetIndexImpl = len;
		// One byte is reserved for each of the five trailing fields; later writes grow a field
		// through enlarge when its value packs longer.
		len++;
		int offsetDomContext = len;
		len++;
		int offsetOptionsInternal = len;
		len++;
		int offsetSpecListHead = len;
		len++;
		int offsetLuceneConfigurationValues = len;
		len++;

        // The object is allocated relative to the owner's page id, and the returned page/slot
        // value is split back into a page and a slot index.
        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot directory entry at offset gives the record's start; readers also take the end
		// from offset - 2.
		int start = Page.readUnsignedShort(data, offset);
		// Header: type byte, then flags; 0x40 marks a null name, 0x80 a null description
		data[start] = 0;
		// Only the low seven bits of type are kept, so the type byte can never carry the top bit.
		data[start] |= ((type & 0x7F) << 0) & 0xFF;
		// The flag byte starts with its low six bits set and both null markers clear; 0x40 is
		// added only when there is no name.
		data[start + 1] = (byte)63;
		data[start + 2] = (byte)-1;
		if(nameInternal == null)
			data[start + 1] |= 64;
		else
		{
			// The prefix stores 8 for an out-of-line name, which is how readers later recognise
			// the 8-byte id.
			packInt(data, start + offsetlengthNameInternal, lengthNameInternal);
			if(bigNameInternal)
			{
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, nameInternal);
				// The writable buffer is fetched again after packBigString, so the id goes into
				// the page's current array rather than one obtained before that call.
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetNameInternal, stringId);
			} else
			{
				Page.writeString(data, start + offsetNameInternal, nameInternal);
			}
		}
		// New records always start with a null description.
		data[start + 1] |= 0x80;
		return new MultiPathIndex(page, slot);
	}

	@Override
	SegmentBackedNode resolveOwner()
	{
        // Wraps slot 0 of the owner's page, without reading any field of this record.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
		return SegmentBackedNode.wrap(page, 0);
	}

	/**
	 * Returns the stored name, null when flag 0x40 is set, or the text from the inline bytes or
	 * the out-of-line big string.
	 */
	private String readName()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// A slot whose end is not past its start holds no record, and the accessor throws with the
		// class name, page id and slot.
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		// Follow a forwarded record to where its data actually lives
		if(data[start] <= -127) {
			// A first byte of -128 means the target is stored inline as a packed relative
			// difference after the marker and added to this record's own page/slot; -127 takes the
			// target from getForwardedOid. The rest of the method then works on the target slot's
			// bytes.
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// With flag 0x40 set no length prefix is stored, so there is nothing to read.
		if((data[start + 1] & 0x40) != 0)
			return null;
		int pos = start;
		pos += 3;
		assert pos < end;
		// The name begins with a packed int holding its byte length, followed by that many bytes.
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		// A leading zero byte with a non-zero length marks an out-of-line string whose 8 bytes are
		// a big-string id. An empty name has length 0 and always decodes inline.
		if(data[pos] == 0 && stringend > pos)
		{
			assert stringend - pos == 8;
			long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		} else
		{
			return Page.decodeString(data, pos, stringend);
		}
	}

	@Override
	String getStoredName()
	{
		// Public read path; checks read authority before touching the page.
		checkReadAuthority();
		return readName();
	}

	/**
	 * Replaces the name in place, handling all four transitions between null, inline and
	 * out-of-line values. The description and the trailing fields after it shift with any resize.
	 */
	private void writeName(String value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		// The same forwarding logic as the readers, but it takes the target page's writable buffer
		// so the update lands on the record's real location.
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		long wasBigString = 0L;
		// oldlen stays 0 when there was no name before, and the flag is cleared up front because a
		// non-null value is about to be written. On the null path below the flag is set again.
		if((data[start + 1] & 0x40) != 0)
		{
			// Clears only bit 0x40 (the mask keeps every other bit), leaving the description
			// marker untouched.
			data[start + 1] &= 0xFFFFFFBF;
		} else
		{
			int pos = start;
			pos += 3;
			valueStart = pos;
			assert valueStart < end;
			int stringlength = unpackInt(data, valueStart);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valueStart + stringlengthlength;
			// oldlen counts the prefix plus the string bytes, so it is the exact span the old
			// value occupies; for an out-of-line value that is the prefix plus 8.
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// Remembers the old big-string id, so the external string can be reused, rewritten or
			// deleted depending on the new value.
			if(data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Setting a null name removes the old prefix and bytes entirely; a name that was already
		// null stays at oldlen 0 and nothing is shrunk.
		if(value == null)
		{
			data[start + 1] |= 0x40;
			if(oldlen != 0)
				shrinkObject(data, slot, valueStart, oldlen);
		} else
		{
			// valueStart is 0 only when there was no previous name; the new value then goes
			// straight after the three header bytes.
			if(valueStart == 0)
			{
				int pos = start;
				pos += 3;
				valueStart = pos;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			// Applies the same one-third-of-page threshold as create, so a name may switch between
			// inline and out-of-line on each write.
			if(len > getPageSize() / 3)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// Resizes by the difference only. For example, an old span of 5 bytes and a new one of
			// 3 shrinks by 2 at valueStart, a new span of 7 enlarges by 2, and equal spans are
			// overwritten in place.
			if(len < oldlen)
				shrinkObject(data, slot, valueStart, oldlen - len);
			else
			if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
			{
				// When enlarge returns true the record's location is re-read from scratch,
				// including forwarding. valueStart is rebuilt from its distance to start, so the
				// field is found again if the record was moved.
				int relative = valueStart - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
				}
				if(data[start] <= -127) {
					long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    slotpage = getPageFromPS(refPageSlot);
					data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				valueStart = start + relative;
			}
			// The prefix is written after resizing so it lands in space that now fits the new
			// value.
			packInt(data, valueStart, stringlength);
			valueStart += stringlengthlength;
			if(bigString)
			{
				// An existing external string is rewritten under its old id, so the 8 id bytes
				// already in the slot stay valid and are not rewritten.
				if(wasBigString != 0L)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), valueStart, stringId);
				}
			} else
			{
				// Going from out-of-line to inline deletes the external string first, then
				// re-fetches the writable buffer before writing the inline bytes.
				if(wasBigString != 0L)
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, valueStart, value);
			}
		}
	}

	@Override
	void storeName(String value)
	{
		// Public write path; checks write authority before modifying the record.
		checkWriteAuthority();
		writeName(value);
	}

	/**
	 * Skips the authority check; used while rebuilding a record during deserialization.
	 */
	private void writeNameUnchecked(String value)
	{
		writeName(value);
	}

	/**
	 * Reads the description, which sits directly after the name field when one is present. Returns
	 * null when flag 0x80 is set and otherwise decodes inline or out-of-line text as readName
	 * does.
	 */
	private String readDescription()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if((data[start + 1] & 0x80) != 0)
			return null;
		int pos = start;
		pos += 3;
		// Skips the name's packed length and its bytes (or its 8-byte id) to reach the
		// description's prefix.
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert pos < end;
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		if(data[pos] == 0 && stringend > pos)
		{
			assert stringend - pos == 8;
			long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		} else
		{
			return Page.decodeString(data, pos, stringend);
		}
	}

	@Override
	public String getDescription()
	{
		checkReadAuthority();
		return readDescription();
	}

	/**
	 * Same update procedure as writeName, but for the description, using flag 0x80 and starting
	 * after the name field.
	 */
	private void writeDescription(String value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		long wasBigString = 0L;
		// A previously null description clears 0x80 and leaves oldlen at 0, so the whole new value
		// is inserted by enlarge.
		if((data[start + 1] & 0x80) != 0)
		{
			data[start + 1] &= 0xFFFFFF7F;
		} else
		{
			int pos = start;
			pos += 3;
			if((data[start + 1] & 0x40) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			valueStart = pos;
			assert valueStart < end;
			int stringlength = unpackInt(data, valueStart);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valueStart + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		if(value == null)
		{
			data[start + 1] |= 0x80;
			if(oldlen != 0)
				shrinkObject(data, slot, valueStart, oldlen);
		} else
		{
			// Without an old description the insertion point is just past the header and any name,
			// so a later name change shifts this value along with it.
			if(valueStart == 0)
			{
				int pos = start;
				pos += 3;
				if((data[start + 1] & 0x40) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				valueStart = pos;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			if(len > getPageSize() / 3)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if(len < oldlen)
				shrinkObject(data, slot, valueStart, oldlen - len);
			else
			if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
			{
				int relative = valueStart - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
				}
				if(data[start] <= -127) {
					long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    slotpage = getPageFromPS(refPageSlot);
					data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				valueStart = start + relative;
			}
			packInt(data, valueStart, stringlength);
			valueStart += stringlengthlength;
			if(bigString)
			{
				if(wasBigString != 0L)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), valueStart, stringId);
				}
			} else
			{
				if(wasBigString != 0L)
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, valueStart, value);
			}
		}
	}

	@Override
	public void setDescription(String value)
	{
		checkWriteAuthority();
		writeDescription(value);
	}

	private void writeDescriptionUnchecked(String value)
	{
		writeDescription(value);
	}

	/**
	 * The plain read passes lock type 0; getIndexBaseForRebuild passes 2.
	 */
	private IndexBase readIndex()
	{
		return readIndexLocked(0);
	}

	/**
	 * Skips both optional strings to reach the index reference, takes a data lock of the requested
	 * type on the target page, and wraps the target slot. A stored 0 means no index.
	 */
	private IndexBase readIndexLocked(int lockType)
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert pos < end;
		long ref = unpackLong(data, pos);
		if(ref == 0L)
			return null;
		// References are stored as a difference from this record's own page/slot. For example,
		// with this record at 1000 and a stored difference decoding to 40, the target is at 1040.
		long diff = getRelDiff(ref);
		long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
		// The lock is taken on the referenced page before the IndexBase is built over it.
		idpage.getDataWithLock(lockType);
		return IndexBase.newIndexBase(idpage, idslot);
	}

	@Override
	public IndexBase getIndexBase()
	{
		checkReadAuthority();
		return readIndex();
	}

	private IndexBase readIndexForReferences()
	{
		return readIndex();
	}

	/**
	 * Rebuild callers get the index with lock type 2 instead of 0 and skip the read authority
	 * check.
	 */
	@Override
	IndexBase getIndexBaseForRebuild()
	{
		return readIndexLocked(2);
	}

	/**
	 * Stores an index reference as a packed difference from this record, or 0 for null, resizing
	 * the field when the packed length changes.
	 */
	private void writeIndex(IndexBase value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		int pos = start;
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		valueStart = pos;
		assert valueStart < end;
		// The current packed length decides whether the field must shrink, grow or be overwritten
		// in place.
		oldlen = packedLongLen(data, valueStart);
        long ref;
		if(value == null)
			ref = 0L;
		else
		{
			// A record may not point to itself: the assert rejects a zero difference, since a
			// stored 0 reads back as null.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		// Same shrink/enlarge/relocate sequence as the string writers, applied to a packed long.
		if(len < oldlen)
			shrinkObject(data, slot, valueStart, oldlen - len);
		else
		if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
		{
			int relative = valueStart - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) {
				throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
			}
			if(data[start] <= -127) {
				long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valueStart = start + relative;
		}
		packLong(data, valueStart, ref);
	}

	@Override
	void setIndex(IndexBase value)
	{
		checkWriteAuthority();
		writeIndex(value);
	}

	/**
	 * The owner reference comes right after the index reference, so its packed length is skipped
	 * first.
	 */
	private SegmentBackedNode readOwnerRef()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long ref = unpackLong(data, pos);
		if(ref == 0L)
			return null;
		long diff = getRelDiff(ref);
		long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
		return SegmentBackedNode.wrap(idpage, idslot);
	}

	@Override
	public SegmentBackedNode getOwnerNode()
	{
		checkReadAuthority();
		return readOwnerRef();
	}

	private SegmentBackedNode readOwnerRefUnchecked()
	{
		return readOwnerRef();
	}

	/**
	 * Writes the owner reference after skipping the strings and the index reference; null stores
	 * 0.
	 */
	private void writeOwnerRef(SegmentBackedNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		int pos = start;
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		valueStart = pos;
		assert valueStart < end;
		oldlen = packedLongLen(data, valueStart);
        long ref;
		if(value == null)
			ref = 0L;
		else
		{
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		if(len < oldlen)
			shrinkObject(data, slot, valueStart, oldlen - len);
		else
		if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
		{
			int relative = valueStart - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) {
				throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
			}
			if(data[start] <= -127) {
				long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valueStart = start + relative;
		}
		packLong(data, valueStart, ref);
	}

	/**
	 * Writes the given node, or 0 for null, into the owner reference field after a write authority
	 * check.
	 */
	@Override
	void detach(SegmentBackedNode value)
	{
		checkWriteAuthority();
		writeOwnerRef(value);
	}

	/**
	 * The packed int sits after both optional strings, the index reference and the owner
	 * reference.
	 */
	private int readOrder()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		return unpackInt(data, pos);
	}

	@Override
	int getOptionsValue()
	{
		checkReadAuthority();
		return readOrder();
	}

	/**
	 * Replaces the packed int, growing or shrinking the field by the change in its packed length
	 * before writing.
	 */
	private void writeOrder(int value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		int pos = start;
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		valueStart = pos;
		assert valueStart < end;
		oldlen = packedIntLen(data, valueStart);
		int len = packedIntLen(value);
		if(len < oldlen)
			shrinkObject(data, slot, valueStart, oldlen - len);
		else
		if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
		{
			int relative = valueStart - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) {
				throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
			}
			if(data[start] <= -127) {
				long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valueStart = start + relative;
		}
		packInt(data, valueStart, value);
	}

	private void writeOrderUnchecked(int value)
	{
		writeOrder(value);
	}

	/**
	 * The type reference follows the packed int, so four fields are skipped (two conditionally)
	 * before it is read; 0 means none.
	 */
	private TypeRef readTypeRef()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long ref = unpackLong(data, pos);
		if(ref == 0L)
			return null;
		long diff = getRelDiff(ref);
		long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
		return TypeRef.fromPageSlot(idpage, idslot);
	}

	@Override
	TypeRef getHeadNode()
	{
		checkReadAuthority();
		return readTypeRef();
	}

	private TypeRef readTypeRefUnchecked()
	{
		return readTypeRef();
	}

	/**
	 * Writes the type reference using the same relative encoding and resize rules as the other
	 * reference writers.
	 */
	private void writeTypeRef(TypeRef value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		int pos = start;
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		valueStart = pos;
		assert valueStart < end;
		oldlen = packedLongLen(data, valueStart);
        long ref;
		if(value == null)
			ref = 0L;
		else
		{
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		if(len < oldlen)
			shrinkObject(data, slot, valueStart, oldlen - len);
		else
		if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
		{
			int relative = valueStart - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) {
				throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
			}
			if(data[start] <= -127) {
				long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valueStart = start + relative;
		}
		packLong(data, valueStart, ref);
	}

	/**
	 * Public setter for the type reference, guarded by a write authority check.
	 */
	void setTypeRef(TypeRef value)
	{
		checkWriteAuthority();
		writeTypeRef(value);
	}

	private void writeTypeRefUnchecked(TypeRef value)
	{
		writeTypeRef(value);
	}

	/**
	 * The document reference is the last field, reached by skipping every field before it; 0 means
	 * none.
	 */
	private DomDocument readDocumentRef()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long ref = unpackLong(data, pos);
		if(ref == 0L)
			return null;
		long diff = getRelDiff(ref);
		long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
		return DomDocument.newDomDocument(idpage, idslot);
	}

	public DomDocument getDocument()
	{
		checkReadAuthority();
		return readDocumentRef();
	}

	private DomDocument readDocumentRefUnchecked()
	{
		return readDocumentRef();
	}

	/**
	 * Writes the document reference as a relative difference, or 0 for null, in the record's final
	 * field.
	 */
	private void writeDocument(DomDocument value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valueStart = 0;
		int pos = start;
		pos += 3;
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		valueStart = pos;
		assert valueStart < end;
		oldlen = packedLongLen(data, valueStart);
        long ref;
		if(value == null)
			ref = 0L;
		else
		{
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		if(len < oldlen)
			shrinkObject(data, slot, valueStart, oldlen - len);
		else
		if(len > oldlen && enlarge(data, slot, valueStart, len - oldlen))
		{
			int relative = valueStart - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) {
				throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
			}
			if(data[start] <= -127) {
				long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valueStart = start + relative;
		}
		packLong(data, valueStart, ref);
	}

	public void setDocument(DomDocument value)
	{
		checkWriteAuthority();
		writeDocument(value);
	}

	private void writeDocumentUnchecked(DomDocument value)
	{
		writeDocument(value);
	}

	/**
	 * Deletes the external strings owned by the name and the description when either is stored out
	 * of line. Inline or null strings need no cleanup.
	 */
	@Override
	protected void deleteAnyBigStrings()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// pos is moved past the name only after the name has been checked, so the description
		// check below starts at the right place.
		int pos = start + 3;
		if((data[start + 1] & 0x40) == 0)
		{
			int stringstart = pos;
			assert pos < end;
			int stringlength = unpackInt(data, pos);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if(data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		if((data[start + 1] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if((data[start + 1] & 0x80) == 0)
		{
			int stringstart = pos;
			assert pos < end;
			int stringlength = unpackInt(data, pos);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if(data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Flushes this page so the other session sees current bytes, then opens the same page id and
	 * slot there. No record bytes are copied.
	 */
	@Override
	public MultiPathIndex cloneObjectTo(Session session)
	{
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new MultiPathIndex(clonePage, getSlot());
	}

	/**
	 * Writes the three header bytes, then each present string either as big-string data or raw
	 * UTF-8. The index and owner references are skipped without being written, and the packed int
	 * is copied as raw bytes. The type reference and the document are then handed to stacked
	 * steps.
	 */
	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack)
		throws IOException
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageid()).append(", ").append(getSlot()).append(")").toString());
		}
		if(data[start] <= -127) {
			long refPageSlot = data[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		// Header bytes are emitted as stored, so the reader gets the same null markers that decide
		// which strings follow.
		int flag0 = data[pos];
		serializer.writeByte((byte)flag0);
		pos++;
		int flag1 = data[pos];
		serializer.writeByte((byte)flag1);
		pos++;
		int flag2 = data[pos];
		serializer.writeByte((byte)flag2);
		pos++;
		if((data[start + 1] & 0x40) == 0)
		{
			assert pos < end;
			int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			// An out-of-line string is serialized by its content, not by its id, because an id is
			// only meaningful within this store.
			if(data[pos] == 0 && len > 0)
			{
				assert len == 8;
				long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else
			{
				serializer.writeUtf8Bytes(data, pos, len);
			}
			// The cursor moves by the stored length in both cases, which for an out-of-line string
			// is its 8 id bytes.
			pos += len;
		}
		if((data[start + 1] & 0x80) == 0)
		{
			assert pos < end;
			int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			if(data[pos] == 0 && len > 0)
			{
				assert len == 8;
				long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else
			{
				serializer.writeUtf8Bytes(data, pos, len);
			}
			pos += len;
		}
		// The index and owner references are read only to step over them; neither is written to
		// the stream.
		long ref1 = unpackLong(data, pos);
		pos += packedLongLen(ref1);
		long ref2 = unpackLong(data, pos);
		pos += packedLongLen(ref2);
		assert pos < end;
		// The packed int is copied in its packed form, byte for byte.
		int len = packedIntLen(data, pos);
		serializer.writeBytes(data, pos, len);
		pos += len;
		long ref3 = unpackLong(data, pos);
		pos += packedLongLen(ref3);
        TypeRef typeRef;
		if(ref3 == 0L)
			typeRef = null;
		else
		{
			long diff = getRelDiff(ref3);
			long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
			typeRef = TypeRef.fromPageSlot(idpage, idslot);
		}
		// The document step carries pos, so it resumes reading at the document reference; the type
		// reference object step is pushed above it.
		stack = new DocumentRefSerializer(slotpage, start, end, pos, stack);
		stack = new SerializeObjectStep(typeRef, stack);
		return stack;
	}

    /**
     * Reads the document reference at the saved cursor, then stacks a step to serialize that
     * document and a post-process step below it.
     */
    private class DocumentRefSerializer extends SlotPageStep
    {
        DocumentRefSerializer(Page slotpage, int start, int end, int pos, WriteTask next)
        {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack)
                throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            // Reads at freeSpace and advances it past the packed value, the same way
            // serializeFields moves pos.
            long ref1 = StoredObject.unpackLong(data, freeSpace);
            freeSpace += StoredObject.packedLongLen(ref1);
            DomDocument document;
            if(ref1 == 0L)
                document = null;
            else
            {
                // Resolves the relative difference against the enclosing record's own page/slot,
                // as readDocumentRef does.
                long diff = StoredNodeRecord.getRelDiff(ref1);
                long id = StoredNodeRecord.this.getPageAndSlot() + diff;
                Page idpage = StoredNodeRecord.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                document = DomDocument.newDomDocument(idpage, idslot);
            }
            stack = new PostProcessSerializer(slotPage, start, end, freeSpace, stack);
            stack = new SerializeObjectStep(document, stack);
            return stack;
        }
    }

    /**
     * Final serialization step; hands control to serializePostProcess of the enclosing record.
     */
    private class PostProcessSerializer extends SlotPageStep
    {
        PostProcessSerializer(Page slotpage, int start, int end, int pos, WriteTask next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack)
                throws IOException
        {
            slotPage.getDataReadOnly();
            StoredNodeRecord.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the three header bytes, allocates a record with room for the header, one byte per
     * present string and one byte for each of the five trailing fields, then fills the fields
     * through the unchecked writers. The type reference and the document are read through stacked
     * steps.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException
    {
        byte flags[] = new byte[3];
        for(int i = 0; i < flags.length; i++)
        {
            flags[i] = deserializer.readByte();
        }

        Session session = deserializer.getSession();
        int len = 3;
        // One byte per present string matches what writeName and writeDescription expect as the
        // old length prefix, and they grow the field from there.
        if((flags[1] & 0x40) == 0)
            len++;
        if((flags[1] & 0x80) == 0)
            len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        StoredObject owner = deserializer.currentOwner();
        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
        byte data[] = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The header is copied before any field is written, since every writer reads flags 0x40
        // and 0x80 to locate its field.
        for(int i = 0; i < 3; i++)
            data[start + i] = flags[i];

        // Binding this object to the new page and slot must come first, because the write methods
        // find the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        if((flags[1] & 0x40) == 0)
        {
            String value = deserializer.readString();
            writeNameUnchecked(value);
        }
        if((flags[1] & 0x80) == 0)
        {
            String value = deserializer.readString();
            writeDescriptionUnchecked(value);
        }
        // The int is read after the strings, in the order serializeFields wrote them.
        int value = deserializer.readInt();
        writeOrderUnchecked(value);
        // A type code of -128 means no type reference follows; any other code creates an unplaced
        // TypeRef that the stacked step fills before its reference is stored.
        int typeCode = deserializer.readByte();
        if(typeCode == -128)
        {
            stack = new TypeRefDeserializer(null, flags, stack);
        } else
        {
            TypeRef typeRef = TypeRef.createForType(null, 0, typeCode);
            stack = new TypeRefDeserializer(typeRef, flags, stack);
            stack = new DeserializeObjectStep(typeRef, stack);
        }
        return stack;
    }

    /**
     * Stores the deserialized type reference into the record, then reads the document's type code
     * and stacks the document steps the same way.
     */
    private class TypeRefDeserializer extends DeserializeStep
    {

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
                throws IOException
        {
            // The reference is written only now, once the referenced object has been read and can
            // supply its page/slot.
            if(type != null)
                StoredNodeRecord.this.writeTypeRefUnchecked(type);
            int typeCode = deserializer.readByte();
            if(typeCode == -128)
            {
                stack = new DocumentRefDeserializer(null, flags, stack);
            } else
            {
                DomDocument value = DomDocument.newDomDocument(null, 0, typeCode);
                stack = new DocumentRefDeserializer(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }

        TypeRefDeserializer(TypeRef typeRef, byte flags[], DeserializeStep stack)
        {
            super(stack);
            type = typeRef;
            this.flags = flags;
        }

        /**
         * The type reference to store, or null when the stream marked it absent.
         */
        private final TypeRef type;
        /**
         * The three header bytes read at the start of deserializeFields, passed along to the
         * document step.
         */
        private final byte flags[];
    }

    /**
     * Stores the deserialized document reference, if any, and then runs deserializePostProcess for
     * the record.
     */
    private class DocumentRefDeserializer extends DeserializeStep
    {

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
                throws IOException
        {
            if(document != null)
                StoredNodeRecord.this.writeDocumentUnchecked(document);
            // Post-processing runs after the last field has been written, so it sees a complete
            // record.
            StoredNodeRecord.this.deserializePostProcess(deserializer);
            return stack;
        }

        DocumentRefDeserializer(DomDocument value, byte flags[], DeserializeStep stack)
        {
            super(stack);
            document = value;
            this.flags = flags;
        }

        private final DomDocument document;
        private final byte flags[];
    }

    /**
     * Collects the objects this record points to (index, owner node, type reference and document)
     * through the unchecked readers, then adds the references from addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        IndexBase object = readIndexForReferences();
        addReference(seen, objectsToProcess, object);
        SegmentBackedNode node = readOwnerRefUnchecked();
        addReference(seen, objectsToProcess, node);
        TypeRef typeRef = readTypeRefUnchecked();
        addReference(seen, objectsToProcess, typeRef);
        DomDocument document = readDocumentRefUnchecked();
        addReference(seen, objectsToProcess, document);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
