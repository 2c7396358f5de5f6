/*
 * Gives typed access to one record stored in a page slot: two flag bytes, the Id string,
 * DateInternal, CreatorUserId, six reference or int fields, an optional Encoding string,
 * CheckedOutDate and two optional links. Every accessor first resolves the slot to its byte range,
 * following one forwarding hop. It then walks the packed fields from the record start to reach its
 * own, so a field's position depends on the lengths of every field before it. Writers resize a
 * field in place through shrinkObject or enlarge, and look the record up again when enlarge
 * returns true. serializeFields and deserializeFields stream the record through chained step
 * objects.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/*
 * Stored record: two flag bytes followed by the packed fields. In the first flag byte,
 * 0x20 marks a null encoding, 8 a null LinkC and 4 a null LinkD; those fields are then absent.
 */
abstract class PagedRecord extends com.minetra.core.StoredObject {
	/**
	 * Only hands the page and slot to the superclass. Nothing is read from the page here, and each
	 * accessor below looks the slot up again every time it runs.
	 */
	PagedRecord(com.minetra.kernel.Page page, int slot) {
		super(page, slot);
	}
	/**
	 * Wraps an existing slot in a LibraryChildVersion handle. The record bytes are neither read
	 * nor checked, so a bad slot only shows up when an accessor runs.
	 */
	public static LibraryChildVersion handleAt(com.minetra.kernel.Page page, int slot) {
		return new LibraryChildVersion(page, slot);
	}
	/**
	 * Builds the same handle as handleAt. deserializeFields calls the handleTyped of the
	 * referenced classes with a null page, slot 0 and a type byte read from the stream.
	 */
	public static LibraryChildVersion handleTyped(com.minetra.kernel.Page page, int slot, int type) {
		return new LibraryChildVersion(page, slot);
	}
	/**
	 * Allocates and fills a new record in two passes. The first pass adds up the byte size of each
	 * field in stored order and remembers each field's offset from the record start. The second
	 * pass writes the flag bytes and the fields at start plus those offsets. Big strings are
	 * stored outside the record under the owner's page id. LinkC and LinkD get no bytes at all and
	 * are marked absent by flags 8 and 4.
	 */
	public static LibraryChildVersion create(com.minetra.dom.DomBasicLibraryChild owner, boolean Visible, String Id, long DateInternal, int CreatorUserId, String Encoding) {
		Session session = owner.getSession();
		// len starts at 2 to cover the two flag bytes. offsetId and lengthId are set again below,
		// once the Id's encoded size and the size of its length prefix are known.
		int len = 2, offsetId = len, lengthId = 0;
		boolean bigId = false;
		int offsetlengthId = len;
		lengthId = com.minetra.kernel.Page.encodedLength(Id);
		// A string whose encoded length is over a third of the page size is moved out of the
		// record, and the record keeps an 8-byte big-string id in its place. With a 4096-byte page
		// the limit is 4096 / 3 = 1365. A 2000-byte Id then takes its length prefix plus 8 bytes
		// here, while a 40-byte Id is stored inline.
		if (lengthId > session.getPageSize() / 3) {
			bigId = true;
			lengthId = 8;
		}
		// The length prefix is itself packed, so its size depends on lengthId. offsetId is fixed
		// only after the prefix has been counted, which places the string right behind it.
		len += packedIntLen(lengthId);
		offsetId = len;
		len += lengthId;
		int offsetDateInternal = len;
		len += packedLongLen(DateInternal);
		int offsetCreatorUserId = len;
		len += packedIntLen(CreatorUserId);
		// Each of the six fields from here to the version label list head gets a single byte.
		// create writes none of them, so each keeps whatever allocateObject leaves there until a
		// setter or store method resizes and fills it. The readers below walk these bytes with
		// packedLongLen and packedIntLen, in this same order.
		int offsetXUpdateQuery = len;
		len += 1;
		int offsetVSpace = len;
		len += 1;
		int offsetBranchInternal = len;
		len += 1;
		int offsetCheckedOutByUserId = len;
		len += 1;
		int offsetPrevVersion = len;
		len += 1;
		int offsetVersionLabelListHead = len;
		len += 1;
		int offsetEncoding = len;
		int lengthEncoding = 0;
		boolean bigEncoding = false;
		int offsetlengthEncoding = len;
		// A null Encoding takes no bytes, not even a length prefix. The 0x20 flag set further down
		// tells every reader and writer to skip over it, so the field after it starts right where
		// it would have begun.
		if (Encoding != null) {
			lengthEncoding = com.minetra.kernel.Page.encodedLength(Encoding);
			if (lengthEncoding > session.getPageSize() / 3) {
				bigEncoding = true;
				lengthEncoding = 8;
			}
			len += packedIntLen(lengthEncoding);
			offsetEncoding = len;
			len += lengthEncoding;
		}
		// CheckedOutDate gets one byte and, like the six reference slots above, is not written by
		// create.
		int offsetCheckedOutDate = len;
		len += 1;
		int offsetMetadataEdits = len;
		int offsetBlobVersion = len;
		// len now covers every field except LinkC and LinkD. allocateObject returns a combined
		// page-and-slot value, which the next two lines split into the page and the slot.
		final long ps = allocateObject(session, owner.getPageid(), len);
		com.minetra.kernel.Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		// getOffset gives the slot's directory entry in the page buffer. The unsigned short stored
		// there is the record's first byte, and the accessors below read the short two bytes
		// before it as the record's end.
		final int offset = getOffset(data, slot);
		final int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int pos = start;
		// In the first flag byte the low bit (1) is always set and bit value 2 holds Visible, so a
		// visible record starts as 0x03 and an invisible one as 0x01. The second flag byte starts
		// as 0xff.
		data[pos] = 1;
		data[pos] |= (Visible ? 1 : 0) << 1;
		data[++pos] = (byte) 0xff;
		// The Id length prefix is written before the string. For a big Id the prefix holds 8, the
		// size of the id that follows.
		packInt(data, start + offsetlengthId, lengthId);
		if (bigId) {
			long ownerId = owner.getPageid();
			long stringId = packBigString(session, ownerId, Id);
			// The page buffer is fetched again after packBigString, and the big-string id is
			// written into that fresh array rather than into the one taken before the call. The
			// same re-fetch follows every big-string call in this class.
			data = page.getDataReadWrite();
			setBigStringId(data, start + offsetId, stringId);
		} else {
			com.minetra.kernel.Page.writeString(data, start + offsetId, Id);
		}
		packLong(data, start + offsetDateInternal, DateInternal);
		packInt(data, start + offsetCreatorUserId, CreatorUserId);
		// A null Encoding only sets bit 0x20. No bytes were reserved for it, so nothing else is
		// written.
		if (Encoding == null) {
			data[start] |= 0x20;
		} else {
			packInt(data, start + offsetlengthEncoding, lengthEncoding);
			if (bigEncoding) {
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, Encoding);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetEncoding, stringId);
			} else {
				com.minetra.kernel.Page.writeString(data, start + offsetEncoding, Encoding);
			}
		}
		// LinkC and LinkD always start out absent. For example, a visible record with a null
		// Encoding ends with the first flag byte 0x03 | 0x20 | 8 | 4 = 0x2F.
		data[start] |= 8;
		data[start] |= 4;
		return new LibraryChildVersion(page, slot);
	}
	/**
	 * The owner is always taken as the DomBasicLibraryChild in slot 0 of the page named by getOwnerId.
	 */
	com.minetra.dom.DomBasicLibraryChild getOwnerNode() {
		// The owner id goes straight to getSession().getPage as a page id, and a new
		// DomBasicLibraryChild wrapper is built on every call.
		final long id = getOwnerId();
		final com.minetra.kernel.Page page = getSession().getPage(id);
		return com.minetra.dom.DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	}
	/**
	 * Reports bit 0x40 of the resolved record's first flag byte. Every accessor below repeats the
	 * same lookup: getOffset finds the slot entry, start and end are read as unsigned shorts, and
	 * a forwarded record is replaced by its target before any field is read.
	 */
	boolean isMarked() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		// end <= start means the slot holds no record bytes, so nothing can be read. The exception
		// names the class, page id and slot.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// follow a forwarded record
		if (data[start] <= (byte) 0x81) {
			// The signed comparison above admits only the marker bytes 0x80 (-128) and 0x81
			// (-127). Flag bytes built by create use bits up to 0x40, at most 0x7F, so they stay
			// non-negative. For 0x80, the target is this handle's page-and-slot plus the relative
			// difference packed right after the marker. For 0x81, it comes from getForwardedOid.
			// Only a single hop is taken: start and end are read again in the target page, but its
			// first byte is not tested again.
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		// For a forwarded record the bit comes from the target's flag byte, not from the marker
		// byte.
		return (data[pos] & 0x40) != 0;
	}
	/**
	 * Uses the same resolution as isMarked, but on the read-write buffer of whichever page holds
	 * the resolved record. The change therefore lands on the forward target, not on the forwarding
	 * slot.
	 */
	void setMarked(boolean on) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		// Only bit 0x40 changes. The other bits, including the null markers 0x20, 8 and 4 that
		// locate the optional fields, are kept as they are.
		if (on) {
			data[pos] |= 0x40;
		} else {
			data[pos] &= ~0x40;
		}
	}
	/**
	 * Reports bit 0x10 of the resolved record's first flag byte. create never sets it, so a new
	 * record reads as unlocked until setLocked(true) is called.
	 */
	boolean isLocked() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		return (data[pos] & 0x10) != 0;
	}
	/**
	 * Sets or clears bit 0x10 on the resolved record. No other byte is touched, so the record size
	 * stays the same and no re-resolve is needed.
	 */
	void setLocked(boolean on) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		if (on) {
			data[pos] |= 0x10;
		} else {
			data[pos] &= ~0x10;
		}
	}
	/**
	 * Reports bit value 2 of the resolved record's first flag byte, the bit that create fills from
	 * its Visible argument.
	 */
	boolean isVisible() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		return (data[pos] & 2) != 0;
	}
	/**
	 * Writes bit value 2 in place. The record size stays the same, so unlike the field writers
	 * below there is no shrink, enlarge or second lookup.
	 */
	void setVisible(boolean on) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		if (on) {
			data[pos] |= 2;
		} else {
			data[pos] &= ~2;
		}
	}
	/**
	 * Returns the Id, the first field after the flag bytes. checkInterrupt runs before the page is
	 * touched, as in every read method here. The packed prefix gives the stored byte count, and
	 * the bytes are then decoded inline or, for a big string, loaded by their 8-byte id.
	 */
	private String readId() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		assert pos < end;
		// stringlength is the stored byte count: the encoded length for an inline Id, or 8 for a
		// big-string id.
		final int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		// A non-empty field whose first byte is zero is taken as a big-string id. An empty Id has
		// stringend equal to pos, so it is decoded from an empty range whatever data[pos] holds.
		if (data[pos] == 0 && stringend > pos) {
			assert stringend - pos == 8;
			final long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		}
		return com.minetra.kernel.Page.decodeString(data, pos, stringend);
	}
	/**
	 * Package callers get the Id only after checkReadAuthority. readId then does the lookup and
	 * the decoding.
	 */
	public String getId() {
		checkReadAuthority();
		return readId();
	}
	/**
	 * Replaces the Id in place. It first measures the old field (prefix plus stored bytes) and
	 * notes any big-string id it held. It then sizes the new field, resizes the record by the
	 * difference, and writes the new prefix followed by the string bytes or a big-string id. An
	 * old big string is reused when the new value is also big and deleted when it is not.
	 */
	private void writeId(String value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		long wasBigString = 0L;
		int pos = start;
		pos += 2; /* flag bytes */
		fieldPos = pos;
		assert fieldPos < end;
		final int stringlength = unpackInt(data, fieldPos);
		final int stringlengthlength = packedIntLen(stringlength);
		final int stringstart = fieldPos + stringlengthlength;
		// oldlen counts the whole field. For an inline 5-byte Id whose prefix packs into one byte,
		// oldlen is 1 + 5 = 6.
		oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// Uses the same test as readId: a non-empty field starting with a zero byte holds a
		// big-string id, which is kept so it can be reused or deleted below.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}
		int len = com.minetra.kernel.Page.encodedLength(value);
		boolean bigString = false;
		// Uses the same threshold as create: anything over a third of the page size goes out of
		// the record as an 8-byte id.
		if (len > getPageSize() / 3) {
			bigString = true;
			len = 8;
		}
		int newStringLength = len;
		final int newStringLengthLength = packedIntLen(newStringLength);
		// len now holds the full new field size, measured the same way as oldlen, so the two can
		// be compared directly.
		len += newStringLengthLength;
		// A shorter field is cut at fieldPos by the difference, and a longer one asks enlarge for
		// the extra bytes; equal sizes change nothing. When enlarge returns true, the buffer, slot
		// and start are fetched again, forwarding is resolved again, and fieldPos is rebuilt from
		// its distance to start. When it returns false, the old positions are kept.
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			// relative is taken before the second lookup, so the field can be found again from the
			// new start. For example, a field 2 bytes past the old start is 2 bytes past the new
			// one.
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		// The new length prefix goes first. fieldPos then moves past it to where the string or the
		// big-string id begins.
		packInt(data, fieldPos, newStringLength);
		fieldPos += newStringLengthLength;
		if (bigString) {
			// When the old value was already a big string, repackBigString stores the new text
			// under the same id, so the 8 bytes in the record stay as they are. Otherwise a new
			// big string is made, and its id is written into a freshly fetched read-write buffer.
			if (wasBigString != 0L) {
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			} else {
				long stringId = packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
			}
		} else {
			// Going from a big string to an inline one deletes the old big string first. The
			// buffer is then fetched again before the inline bytes are written.
			if (wasBigString != 0L) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			com.minetra.kernel.Page.writeString(data, fieldPos, value);
		}
	}
	/**
	 * Writes the Id with no authority check. It is private, so deserializeFields is its only
	 * caller.
	 */
	final private void storeId(String value) {
		writeId(value);
	}
	/**
	 * Reads DateInternal, which follows the Id. The Id is skipped by adding the prefix size to the
	 * stored length read from that prefix, so an 8-byte big-string id is skipped the same way as
	 * inline text.
	 */
	private long readDate() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert pos < end;
		return unpackLong(data, pos);
	}
	/**
	 * Reads DateInternal behind checkReadAuthority.
	 */
	long getDate2() {
		checkReadAuthority();
		return readDate();
	}
	/**
	 * Rewrites DateInternal in place. The old packed size is measured from the bytes at fieldPos
	 * and the new one from the value, and the record is resized by the difference before packLong
	 * writes. For example, if the old date packed into 5 bytes and the new one packs into 8,
	 * enlarge is asked for 3 more bytes.
	 */
	private void writeDate(long value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, value);
	}
	/**
	 * Writes DateInternal with no authority check. It is private, so deserializeFields is its only
	 * caller.
	 */
	final private void storeDate(long value) {
		writeDate(value);
	}
	/**
	 * Reads CreatorUserId. The Id and the packed DateInternal are skipped by measuring each one in
	 * place, since neither has a fixed size.
	 */
	private int readCreatorUserId() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		return unpackInt(data, pos);
	}
	/**
	 * Reads CreatorUserId behind checkReadAuthority.
	 */
	int getCreatorUserId() {
		checkReadAuthority();
		return readCreatorUserId();
	}
	/**
	 * Follows the same resize-then-write steps as writeDate, using packed int sizes. A value whose
	 * packed size equals the old one is written over the same bytes without any resize.
	 */
	private void writeCreatorUserId(int value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedIntLen(data, fieldPos);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packInt(data, fieldPos, value);
	}
	/**
	 * Private, so deserializeFields is its only caller; no authority check is made.
	 */
	final private void storeCreatorUserId(int value) {
		writeCreatorUserId(value);
	}
	/**
	 * Reads Parent, the first reference field, after Id, DateInternal and CreatorUserId. A stored
	 * 0 means no parent. Any other value is turned by getRelDiff into a difference, which is added
	 * to this handle's page-and-slot. The sum is split into the page and slot of an XUpdateQuery
	 * handle.
	 */
	private XUpdateQuery readParent() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		final long raw = unpackLong(data, pos);
		if (raw == 0L) {
			return null;
		}
		// For example, if getRelDiff yields +3 and this handle's page-and-slot is P, the parent
		// handle is built from P + 3. The target slot is not checked here.
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return XUpdateQuery.handleAt(idpage, idslot);
	}
	/**
	 * Reads Parent behind checkReadAuthority; a stored 0 comes back as null.
	 */
	XUpdateQuery getParent() {
		checkReadAuthority();
		return readParent();
	}
	/**
	 * Reads Parent without the read check. It is private, and addAllReferences is its only caller.
	 */
	private XUpdateQuery loadParent() {
		return readParent();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeParent(XUpdateQuery value) {
		// Stores Parent as the encoded difference between the target's page-and-slot and this
		// handle's, or as 0 for null. The field is resized when the new value's packed size
		// differs from the old one.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		final long raw;
		if (value == null) {
			raw = 0L;
		} else {
			// The difference is measured from this handle's own page-and-slot, the same base that
			// readParent adds back, even when the record bytes sit in a forward target. A record
			// pointing at itself would give 0, which the assert rules out.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Sets Parent after checkWriteAuthority; null stores 0.
	 */
	void setParent(XUpdateQuery value) {
		checkWriteAuthority();
		writeParent(value);
	}
	final private void storeParent(XUpdateQuery value) {
		writeParent(value);
	}
	/**
	 * Reads ChildRef, the reference after Parent, decoded the same way: 0 is null, and anything
	 * else is a relative difference from this handle's page-and-slot.
	 */
	private VersionSpace readChildRef() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		final long raw = unpackLong(data, pos);
		if (raw == 0L) {
			return null;
		}
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return VersionSpace.handleAt(idpage, idslot);
	}
	/**
	 * Reads ChildRef behind checkReadAuthority.
	 */
	VersionSpace getChildRef() {
		checkReadAuthority();
		return readChildRef();
	}
	/**
	 * Private, so addAllReferences is its only caller; no read check is made.
	 */
	private VersionSpace loadChildRef() {
		return readChildRef();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeChildRef(VersionSpace value) {
		// Uses the same encoding and resize steps as writeParent, one packed long further into the
		// record.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		final long raw;
		if (value == null) {
			raw = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Sets ChildRef after checkWriteAuthority; null stores 0.
	 */
	void setChildRef(VersionSpace value) {
		checkWriteAuthority();
		writeChildRef(value);
	}
	/**
	 * Writes ChildRef with no authority check. deserializeFields does not call it, since ChildRef
	 * is not written to the stream.
	 */
	void storeChildRef(VersionSpace value) {
		writeChildRef(value);
	}
	/**
	 * Reads Next, the third reference. Four packed fields after the Id are skipped first, each
	 * measured from its own bytes: DateInternal, CreatorUserId, Parent and ChildRef.
	 */
	private Branch readNext() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		final long raw = unpackLong(data, pos);
		if (raw == 0L) {
			return null;
		}
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return Branch.handleAt(idpage, idslot);
	}
	/**
	 * Reads Next behind checkReadAuthority.
	 */
	Branch getNext() {
		checkReadAuthority();
		return readNext();
	}
	/**
	 * Private, so addAllReferences is its only caller.
	 */
	private Branch loadNext() {
		return readNext();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeNext(Branch value) {
		// Uses the same steps as writeParent, at the position after ChildRef. A null value packs
		// as 0, and readNext reads 0 back as null.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		final long raw;
		if (value == null) {
			raw = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Sets Next after checkWriteAuthority.
	 */
	void setNext(Branch value) {
		checkWriteAuthority();
		writeNext(value);
	}
	/**
	 * Writes Next with no authority check. Next is not part of the serialized stream, so
	 * deserializeFields does not call it.
	 */
	void storeNext(Branch value) {
		writeNext(value);
	}
	/**
	 * Reads Ordinal, a packed int stored between Next and Sibling. Date, CreatorUserId and the
	 * three references before it are skipped by their packed sizes.
	 */
	private int readOrdinal() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		return unpackInt(data, pos);
	}
	/**
	 * Reads Ordinal behind checkReadAuthority.
	 */
	int getOrdinal() {
		checkReadAuthority();
		return readOrdinal();
	}
	/**
	 * Follows the same resize-then-write steps as writeCreatorUserId, at the position after Next.
	 */
	private void writeOrdinal(int value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedIntLen(data, fieldPos);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packInt(data, fieldPos, value);
	}
	/**
	 * Sets Ordinal after checkWriteAuthority.
	 */
	void setOrdinal(int value) {
		checkWriteAuthority();
		writeOrdinal(value);
	}
	/**
	 * Private, so deserializeFields is its only caller; it stores the int read in
	 * ParentDeserializer.
	 */
	final private void storeOrdinal(int value) {
		writeOrdinal(value);
	}
	/**
	 * Reads Sibling, a relative reference to another LibraryChildVersion stored after Ordinal. A
	 * stored 0 gives null.
	 */
	private LibraryChildVersion readSibling() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		final long raw = unpackLong(data, pos);
		if (raw == 0L) {
			return null;
		}
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return LibraryChildVersion.handleAt(idpage, idslot);
	}
	/**
	 * Reads Sibling behind checkReadAuthority.
	 */
	LibraryChildVersion getSibling() {
		checkReadAuthority();
		return readSibling();
	}
	/**
	 * Private, so addAllReferences is its only caller.
	 */
	private LibraryChildVersion loadSibling() {
		return readSibling();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeSibling(LibraryChildVersion value) {
		// Uses the same steps as writeParent, at the position after Ordinal. A record cannot name
		// itself as its Sibling, since a zero difference fails the assert.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		final long raw;
		if (value == null) {
			raw = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Sets Sibling after checkWriteAuthority.
	 */
	void setSibling(LibraryChildVersion value) {
		checkWriteAuthority();
		writeSibling(value);
	}
	/**
	 * Writes Sibling with no authority check. Sibling is not serialized, so deserializeFields does
	 * not call it.
	 */
	void storeSibling(LibraryChildVersion value) {
		writeSibling(value);
	}
	/**
	 * Reads LinkB, the last of the six fixed fields, after Sibling. A stored 0 gives null, and
	 * anything else is resolved relative to this handle into a LabelNode.
	 */
	private LabelNode readLinkB() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		final long raw = unpackLong(data, pos);
		if (raw == 0L) {
			return null;
		}
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return LabelNode.handleAt(idpage, idslot);
	}
	/**
	 * Public read of LinkB behind checkReadAuthority; null when the stored value is 0.
	 */
	public LabelNode getLabelHead() {
		checkReadAuthority();
		return readLinkB();
	}
	/**
	 * Private, so addAllReferences is its only caller.
	 */
	private LabelNode loadLinkB() {
		return readLinkB();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeLinkB(LabelNode value) {
		// Uses the same steps as writeParent, at the position after Sibling.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		final long raw;
		if (value == null) {
			raw = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Overwrites the one stored LinkB reference with value after checkWriteAuthority. The previous
	 * reference is replaced rather than kept, and null stores 0.
	 */
	public void addLabelNode(LabelNode value) {
		checkWriteAuthority();
		writeLinkB(value);
	}
	/**
	 * Private, so deserializeFields, through LinkBDeserializer, is its only caller.
	 */
	final private void storeLinkB(LabelNode value) {
		writeLinkB(value);
	}
	/**
	 * Reads the optional Encoding string that follows LinkB. It is decoded the same way as the Id,
	 * inline or through a big-string id.
	 */
	private String readEncoding() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// With bit 0x20 set the Encoding bytes are absent, so null is returned before any field is
		// walked.
		if ((data[start] & 0x20) != 0) {
			return null;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		// Nine fields lie before Encoding: the Id, DateInternal, CreatorUserId and the six fixed
		// fields up to LinkB.
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		final int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		// Uses the same big-string rule as readId: a non-empty field starting with a zero byte is
		// an 8-byte id.
		if (data[pos] == 0 && stringend > pos) {
			assert stringend - pos == 8;
			final long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		}
		return com.minetra.kernel.Page.decodeString(data, pos, stringend);
	}
	/**
	 * Reads Encoding behind checkReadAuthority.
	 */
	String getEncoding() {
		checkReadAuthority();
		return readEncoding();
	}
	/**
	 * Combines the 0x20 flag with the new value. Absent to null changes nothing in the end. Absent
	 * to text clears the flag and inserts a new field. Present to null sets the flag and removes
	 * the whole field. Present to text resizes the field as writeId does.
	 */
	private void writeEncoding(String value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		long wasBigString = 0L;
		// When the field is absent, the flag is cleared at once, and oldlen and fieldPos stay 0 to
		// mark it missing for the steps below. 0 cannot be a real field position, because every
		// field lies at least two bytes past start.
		if ((data[start] & 0x20) != 0) {
			data[start] &= ~0x20;
		} else {
			int pos = start;
			pos += 2; /* flag bytes */
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			fieldPos = pos;
			assert fieldPos < end;
			final int stringlength = unpackInt(data, fieldPos);
			final int stringlengthlength = packedIntLen(stringlength);
			final int stringstart = fieldPos + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Null sets the flag again and, if a field was present, removes all oldlen bytes at
		// fieldPos. For example, an absent Encoding set to null has 0x20 cleared and then set
		// again, with nothing else changed.
		if (value == null) {
			data[start] |= 0x20;
			if (oldlen != 0) {
				shrinkObject(data, slot, fieldPos, oldlen);
			}
		} else {
			// fieldPos 0 means the field was absent. The insertion point is found by walking the
			// nine fields readEncoding skips, and since oldlen is 0, enlarge adds the whole new
			// field.
			if (fieldPos == 0) {
				int pos = start;
				pos += 2; /* flag bytes */
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				fieldPos = pos;
			}
			// Uses the same out-of-record threshold as create and writeId: over a third of the
			// page size becomes an 8-byte id.
			int len = com.minetra.kernel.Page.encodedLength(value);
			boolean bigString = false;
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			final int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if (len < oldlen) {
				shrinkObject(data, slot, fieldPos, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
				final int relative = fieldPos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= (byte) 0x81) {
					long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldPos = start + relative;
			}
			// The prefix is written at fieldPos, whether that is the old field, the re-resolved
			// position or the new insertion point. The bytes after it are then written as in
			// writeId.
			packInt(data, fieldPos, stringlength);
			fieldPos += stringlengthlength;
			if (bigString) {
				if (wasBigString != 0L) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					final long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
				}
			} else {
				if (wasBigString != 0L) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				com.minetra.kernel.Page.writeString(data, fieldPos, value);
			}
		}
	}
	/**
	 * Sets Encoding after checkWriteAuthority; null removes the field and sets 0x20.
	 */
	void setEncoding(String value) {
		checkWriteAuthority();
		writeEncoding(value);
	}
	/**
	 * Private, so deserializeFields is its only caller. LinkBDeserializer calls it only when the
	 * stream's flags say an Encoding follows.
	 */
	final private void storeEncoding(String value) {
		writeEncoding(value);
	}
	/**
	 * Reads CheckedOutDate. Its position depends on flag 0x20: when the flag is set,
	 * CheckedOutDate follows LinkB directly; when it is clear, the Encoding prefix size plus its
	 * stored length is skipped first.
	 */
	private long readCheckedOutDate() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		assert pos < end;
		return unpackLong(data, pos);
	}
	/**
	 * Reads CheckedOutDate behind checkReadAuthority.
	 */
	long getCheckedOutDate() {
		checkReadAuthority();
		return readCheckedOutDate();
	}
	/**
	 * Follows the same resize-then-write steps as writeDate. fieldPos is found by the same
	 * 0x20-dependent walk as readCheckedOutDate.
	 */
	private void writeCheckedOutDate(long value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, value);
	}
	/**
	 * Sets CheckedOutDate after checkWriteAuthority.
	 */
	void setCheckedOutDate(long value) {
		checkWriteAuthority();
		writeCheckedOutDate(value);
	}
	/**
	 * Private, so deserializeFields is its only caller.
	 */
	final private void storeCheckedOutDate(long value) {
		writeCheckedOutDate(value);
	}
	/**
	 * Reads the optional LinkC reference. Flag 8 set means it has no bytes, and the result is
	 * null.
	 */
	private MetadataEdits readLinkC() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// A present LinkC is decoded further down with no test for 0, since null is recorded by
		// flag 8 rather than by a stored value.
		if ((data[start] & 8) != 0) {
			return null;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		// This step skips CheckedOutDate; LinkC follows it directly.
		pos += packedLongLen(data, pos);
		assert pos < end;
		final long raw = unpackLong(data, pos);
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return MetadataEdits.handleAt(idpage, idslot);
	}
	/**
	 * Reads LinkC behind checkReadAuthority.
	 */
	MetadataEdits getLinkC() {
		checkReadAuthority();
		return readLinkC();
	}
	/**
	 * Private, so addAllReferences is its only caller.
	 */
	private MetadataEdits loadLinkC() {
		return readLinkC();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeLinkC(MetadataEdits value) {
		// Follows the same four cases as writeEncoding, keyed on flag 8. The stored value is the
		// relative difference encoded by getAbsDiff, and it is written only when value is not
		// null.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		// When the field is absent, flag 8 is cleared at once, and fieldPos and oldlen stay 0 to
		// mark that no bytes exist yet.
		if ((data[start] & 8) != 0) {
			data[start] &= ~8;
		} else {
			int pos = start;
			pos += 2; /* flag bytes */
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = packedLongLen(data, fieldPos);
		}
		// Null sets flag 8 and removes the field's bytes if it had any. For example, an absent
		// LinkC set to null has flag 8 cleared and set again, with nothing else changed.
		if (value == null) {
			int pos = start;
			data[pos] |= 8;
			if (oldlen != 0) {
				shrinkObject(data, slot, fieldPos, oldlen);
			}
			return;
		}
		// The difference is computed before any resize, from this handle's page-and-slot, the base
		// readLinkC adds back.
		final long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		final long raw = getAbsDiff(diff);
		// fieldPos 0 means LinkC had no bytes. It is inserted right after CheckedOutDate, and
		// since oldlen is 0, enlarge adds the full packed size.
		if (fieldPos == 0) {
			int pos = start;
			pos += 2; /* flag bytes */
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			fieldPos = pos;
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Sets LinkC after checkWriteAuthority; null removes the field and sets flag 8.
	 */
	void setLinkC(MetadataEdits value) {
		checkWriteAuthority();
		writeLinkC(value);
	}
	/**
	 * Private, so LinkCDeserializer is its only caller.
	 */
	final private void storeLinkC(MetadataEdits value) {
		writeLinkC(value);
	}
	/**
	 * Reads the optional LinkD reference, the last field. Flag 4 set gives null. The walk depends
	 * on both 0x20 and 8: with first flag byte 0x23, Encoding is skipped as absent, CheckedOutDate
	 * and LinkC are passed, and LinkD is read next.
	 */
	private com.minetra.core.util.BlobVersion readLinkD() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start] & 4) != 0) {
			return null;
		}
		int pos = start;
		pos += 2; /* flag bytes */
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		// LinkC is skipped only when flag 8 is clear, since an absent LinkC has no bytes.
		if ((data[start] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		assert pos < end;
		final long raw = unpackLong(data, pos);
		final long diff = getRelDiff(raw);
		final long id = getPageAndSlot() + diff;
		final com.minetra.kernel.Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return com.minetra.core.util.BlobVersion.handleAt(idpage, idslot);
	}
	/**
	 * Reads LinkD behind checkReadAuthority.
	 */
	com.minetra.core.util.BlobVersion getLinkD() {
		checkReadAuthority();
		return readLinkD();
	}
	/**
	 * Private, so addAllReferences is its only caller.
	 */
	private com.minetra.core.util.BlobVersion loadLinkD() {
		return readLinkD();
	}
	/**
	 * @param value the referenced object, can be null
	 */
	private void writeLinkD(com.minetra.core.util.BlobVersion value) {
		// Follows the same steps as writeLinkC, keyed on flag 4, with LinkD placed after LinkC
		// when LinkC is present and after CheckedOutDate when it is not.
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		// When the field is absent, flag 4 is cleared at once, and fieldPos and oldlen stay 0.
		if ((data[start] & 4) != 0) {
			data[start] &= ~4;
		} else {
			int pos = start;
			pos += 2; /* flag bytes */
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			// The walk checks flag 8 as it stands now, so a LinkC stored earlier is counted.
			if ((data[start] & 8) == 0) {
				pos += packedLongLen(data, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = packedLongLen(data, fieldPos);
		}
		// Null sets flag 4 and cuts the old bytes if there were any. Since LinkD is the last
		// field, nothing after it shifts.
		if (value == null) {
			int pos = start;
			data[pos] |= 4;
			if (oldlen != 0) {
				shrinkObject(data, slot, fieldPos, oldlen);
			}
			return;
		}
		final long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		final long raw = getAbsDiff(diff);
		// fieldPos 0 means LinkD had no bytes. The insertion point is the end of the walked
		// fields, after LinkC when flag 8 is clear.
		if (fieldPos == 0) {
			int pos = start;
			pos += 2; /* flag bytes */
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			if ((data[start] & 8) == 0) {
				pos += packedLongLen(data, pos);
			}
			fieldPos = pos;
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldPos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			final int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= (byte) 0x81) {
				long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, raw);
	}
	/**
	 * Sets LinkD after checkWriteAuthority; null removes the field and sets flag 4.
	 */
	void setLinkD(com.minetra.core.util.BlobVersion value) {
		checkWriteAuthority();
		writeLinkD(value);
	}
	/**
	 * Private, so LinkDDeserializer is its only caller.
	 */
	final private void storeLinkD(com.minetra.core.util.BlobVersion value) {
		writeLinkD(value);
	}
	/**
	 * Deletes the out-of-record big strings held by the record's string fields: the Id always, and
	 * Encoding when flag 0x20 is clear. The record is read through the read-only buffer and its
	 * bytes are left unchanged.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		/* Id */
		int pos = start + 2;
		// stringstart moves past the packed prefix to the Id bytes, while pos stays at the prefix
		// for the walk further down.
		int stringstart = pos;
		assert pos < end;
		int stringlength = unpackInt(data, pos);
		stringstart += packedIntLen(stringlength);
		assert stringstart <= end;
		// A non-empty field starting with a zero byte holds an 8-byte big-string id, which is
		// deleted under the owner's page id.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
		// This walk skips the Id and the eight fields after it, up to and including LinkB, so pos
		// lands on the Encoding prefix.
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		/* Encoding */
		if ((data[start] & 0x20) == 0) {
			int stringstartB = pos;
			assert pos < end;
			int stringlengthB = unpackInt(data, pos);
			stringstartB += packedIntLen(stringlengthB);
			assert stringstartB <= end;
			if (data[stringstartB] == 0 && stringlengthB > 0) {
				assert stringlengthB == 8 : stringlengthB;
				long stringId = getBigStringId(data, stringstartB);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Flushes the original page, then fetches the page with the same id through the other session
	 * and wraps the same slot. No record bytes are copied here, and a forwarded record is not
	 * resolved first.
	 */
	@Override
	public LibraryChildVersion cloneObjectTo(Session session) {
		final com.minetra.kernel.Page origPage = getPage();
		origPage.flush();
		final com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
		return new LibraryChildVersion(clonePage, getSlot());
	}

	/**
	 * Writes the record in stored field order as far as Parent, then hands the rest to a chain of
	 * steps. The parent's object step sits at the head, ahead of LinkBFrame, which pushes
	 * EncodingFrame, then LinkDFrame, then PostProcessFrame. Each frame carries the page, start,
	 * end and the position reached so far. ChildRef, Next and Sibling are skipped and never
	 * written.
	 */
	@Override
	protected com.minetra.core.WriteTask serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		// Both flag bytes go out unchanged, so the reading side learns which optional fields
		// follow before it reads any of them.
		final int db_flags_and_options = data[pos];
		serializer.writeByte((byte) db_flags_and_options);
		pos++;
		final int xdb_flags = data[pos];
		serializer.writeByte((byte) xdb_flags);
		pos++;
		assert pos < end;
		/* Id */
		{
			final int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			// The Id is written as text. A big-string id is expanded through serializeBigString,
			// and inline bytes are copied as UTF-8 with their stored length.
			if (data[pos] == 0 && len > 0) {
				assert len == 8;
				final long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, pos, len);
			}
			// pos moves by the stored length, which is 8 for a big string, not by the number of
			// bytes written.
			pos += len;
			assert pos < end;
		}
		/* DateInternal */
		{
			// DateInternal, and CreatorUserId below it, are copied as their raw packed bytes
			// without decoding.
			final int len = packedLongLen(data, pos);
			serializer.writeBytes(data, pos, len);
			pos += len;
			assert pos < end;
		}
		/* CreatorUserId */
		{
			final int len = packedIntLen(data, pos);
			serializer.writeBytes(data, pos, len);
			pos += len;
		}
		/* Parent */
		final XUpdateQuery parentValue;
		{
			// Parent is decoded to a handle, or to null for a stored 0, and handed to an object
			// step instead of being copied as bytes.
			final long raw = unpackLong(data, pos);
			pos += packedLongLen(raw);
			if (raw == 0L) {
				parentValue = null;
			} else {
				final long diff = getRelDiff(raw);
				final long id = getPageAndSlot() + diff;
				final com.minetra.kernel.Page idpage = getPageFromPS(id);
				final int idslot = getSlotFromPS(id);
				parentValue = XUpdateQuery.handleAt(idpage, idslot);
			}
		}
		// The SerializeObjectStep is pushed last, so it sits ahead of LinkBFrame in the returned
		// chain. pos, now just past Parent, is where LinkBFrame carries on.
		stack = new LinkBFrame(slotpage, start, end, pos, stack);
		stack = new com.minetra.core.SerializeObjectStep(parentValue, stack);
		return stack;
	}
	/**
	 * Continues after Parent: skips ChildRef and Next, copies Ordinal as packed bytes, skips
	 * Sibling, and resolves LinkB. freeSpace, inherited from SlotPageStep, serves as the read
	 * cursor, starting at the position passed in.
	 */
	private class LinkBFrame extends com.minetra.core.SlotPageStep {
		LinkBFrame(com.minetra.kernel.Page slotpage, int start, int end, int pos, com.minetra.core.WriteTask next) {
			super(slotpage, start, end, pos, next);
		}
		@Override
		protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
			final byte[] data = slotPage.getDataReadOnly();
			/* ChildRef and Next are not written */
			final long childRefRaw = unpackLong(data, freeSpace);
			// The skipped references are measured from their decoded values, so freeSpace lands
			// exactly on Ordinal.
			freeSpace += packedLongLen(childRefRaw);
			final long nextRaw = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(nextRaw);
			assert freeSpace < end;
			/* Ordinal */
			final int len = packedIntLen(data, freeSpace);
			// Ordinal is copied as raw packed bytes, the same way serializeFields copies
			// CreatorUserId.
			serializer.writeBytes(data, freeSpace, len);
			freeSpace += len;
			/* Sibling is not written */
			final long siblingRaw = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(siblingRaw);
			/* LinkB */
			final long raw = unpackLong(data, freeSpace);
			// LinkB is resolved relative to the enclosing record's page-and-slot, the same base
			// readLinkB uses.
			freeSpace += packedLongLen(raw);
			final LabelNode linkBValue;
			if (raw == 0L) {
				linkBValue = null;
			} else {
				final long diff = getRelDiff(raw);
				final long id = PagedRecord.this.getPageAndSlot() + diff;
				final com.minetra.kernel.Page idpage = PagedRecord.this.getPageFromPS(id);
				final int idslot = getSlotFromPS(id);
				linkBValue = LabelNode.handleAt(idpage, idslot);
			}
			// As in serializeFields, the LinkB object step is pushed after EncodingFrame and so
			// comes first in the chain, even when linkBValue is null.
			stack = new EncodingFrame(slotPage, start, end, freeSpace, stack);
			stack = new com.minetra.core.SerializeObjectStep(linkBValue, stack);
			return stack;
		}
	}
	/**
	 * Writes Encoding when flag 0x20 is clear, then CheckedOutDate, then chains the LinkC
	 * handling. The data buffer is fetched again at each frame rather than carried over from the
	 * previous one.
	 */
	private class EncodingFrame extends com.minetra.core.SlotPageStep {
		EncodingFrame(com.minetra.kernel.Page slotpage, int start, int end, int pos, com.minetra.core.WriteTask next) {
			super(slotpage, start, end, pos, next);
		}
		@Override
		protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			/* Encoding */
			if ((data[start] & 0x20) == 0) {
				// Encoding is written like the Id: a big-string id is expanded, inline bytes are
				// copied, and freeSpace moves by the stored length.
				assert freeSpace < end;
				final int len = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len);
				assert freeSpace <= end;
				if (data[freeSpace] == 0 && len > 0) {
					assert len == 8;
					final long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, PagedRecord.this.getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len);
				}
				freeSpace += len;
			}
			assert freeSpace < end;
			/* CheckedOutDate */
			{
				final int len = packedLongLen(data, freeSpace);
				serializer.writeBytes(data, freeSpace, len);
				freeSpace += len;
			}
			/* LinkC */
			if ((data[start] & 8) == 0) {
				// LinkC is decoded without a 0 test, matching readLinkC. When flag 8 is set, only
				// LinkDFrame is chained and no object step is pushed.
				final long raw = unpackLong(data, freeSpace);
				freeSpace += packedLongLen(raw);
				final long diff = getRelDiff(raw);
				final long id = PagedRecord.this.getPageAndSlot() + diff;
				final com.minetra.kernel.Page idpage = PagedRecord.this.getPageFromPS(id);
				final int idslot = getSlotFromPS(id);
				final MetadataEdits linkCValue = MetadataEdits.handleAt(idpage, idslot);
				// LinkDFrame is pushed first and the LinkC object step on top, so the referenced
				// object comes ahead of LinkD in the chain.
				stack = new LinkDFrame(slotPage, start, end, freeSpace, stack);
				stack = new com.minetra.core.SerializeObjectStep(linkCValue, stack);
			} else {
				stack = new LinkDFrame(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}
	}
	/**
	 * Handles the last optional reference. With flag 4 clear, it decodes LinkD and pushes its
	 * object step ahead of PostProcessFrame; otherwise it chains PostProcessFrame alone.
	 */
	private class LinkDFrame extends com.minetra.core.SlotPageStep {
		LinkDFrame(com.minetra.kernel.Page slotpage, int start, int end, int pos, com.minetra.core.WriteTask next) {
			super(slotpage, start, end, pos, next);
		}
		@Override
		protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			/* LinkD */
			if ((data[start] & 4) == 0) {
				// LinkD is resolved relative to the enclosing record's page-and-slot, with no 0
				// test, as in readLinkD.
				final long raw = unpackLong(data, freeSpace);
				freeSpace += packedLongLen(raw);
				final long diff = getRelDiff(raw);
				final long id = PagedRecord.this.getPageAndSlot() + diff;
				final com.minetra.kernel.Page idpage = PagedRecord.this.getPageFromPS(id);
				final int idslot = getSlotFromPS(id);
				final com.minetra.core.util.BlobVersion linkDValue = com.minetra.core.util.BlobVersion.handleAt(idpage, idslot);
				stack = new PostProcessFrame(slotPage, start, end, freeSpace, stack);
				stack = new com.minetra.core.SerializeObjectStep(linkDValue, stack);
			} else {
				stack = new PostProcessFrame(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}
	}
	/**
	 * The final frame in this record's chain. It calls serializePostProcess on the enclosing
	 * record and returns the rest of the stack unchanged.
	 */
	private class PostProcessFrame extends com.minetra.core.SlotPageStep {
		PostProcessFrame(com.minetra.kernel.Page slotpage, int start, int end, int pos, com.minetra.core.WriteTask next) {
			super(slotpage, start, end, pos, next);
		}
		@Override
		protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
			slotPage.getDataReadOnly();
			PagedRecord.this.serializePostProcess(serializer);
			return stack;
		}
	}
	/**
	 * Rebuilds a record from the stream in the order serializeFields wrote it. It reads both flag
	 * bytes and allocates a small record with one placeholder byte per field those flags allow. It
	 * then copies the flags in, binds this handle to the new slot, and writes each field through
	 * the store methods, which resize the placeholders. A DeserializeObjectStep for each
	 * referenced object is pushed above the step that will store that reference.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
		// The flags are read before the allocation because they decide how many placeholder bytes
		// are needed.
		final int numflags = 2;
		final byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		final Session session = deserializer.getSession();
		// With Encoding, LinkC and LinkD all present, the record starts at 2 + 1 + 1 + 1 + 6 + 1 +
		// 1 + 1 + 1 = 15 bytes; with all three absent, it starts at 12. ChildRef, Next and Sibling
		// get placeholder bytes even though the stream carries no values for them.
		int len = 0;
		/* flag bytes */
		len += 2;
		/* Id */
		len += 1;
		/* DateInternal */
		len += 1;
		/* CreatorUserId */
		len += 1;
		/* Parent, ChildRef, Next, Ordinal, Sibling, LinkB */
		len += 6;
		/* Encoding */
		if ((flags[0] & 0x20) == 0) {
			len += 1;
		}
		/* CheckedOutDate */
		len += 1;
		/* LinkC */
		if ((flags[0] & 8) == 0) {
			len += 1;
		}
		/* LinkD */
		if ((flags[0] & 4) == 0) {
			len += 1;
		}
		// The record is allocated for the deserializer's current owner, using the same page-id
		// based allocateObject call that create uses.
		final com.minetra.core.StoredObject owner = deserializer.currentOwner();
		final long ps = allocateObject(session, owner.getPageid(), len);
		com.minetra.kernel.Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		final int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// The flags are copied before any store call, because writeEncoding, writeLinkC,
		// writeLinkD and every walk past Encoding read bits 0x20, 8 and 4 from this byte to find
		// field positions.
		int pos = start;
		for (int i = 0; i < numflags; i++) {
			data[pos + i] = flags[i];
		}
		// Binds this handle to the new slot. The store methods find the record through getPage and
		// getSlot, so none of them may run before this line.
		setPageAndSlot(page, slot);
		/* Id */
		final String id = deserializer.readString();
		// Id, DateInternal and CreatorUserId are read as a string, a long and an int and stored in
		// that order, matching the order serializeFields wrote them.
		storeId(id);
		/* DateInternal */
		final long date = deserializer.readLong();
		storeDate(date);
		/* CreatorUserId */
		final int creatorUserId = deserializer.readInt();
		storeCreatorUserId(creatorUserId);
		/* Parent */
		{
			// readByte yields a signed byte, so 0x80 arrives as -128 and matches (byte) 0x80; that
			// value means no parent, and only ParentDeserializer is pushed. Any other value is a
			// type byte. A handle with a null page is made from it and placed in a
			// DeserializeObjectStep above ParentDeserializer, which keeps the same handle to store
			// later.
			final int Dbtype_ = deserializer.readByte();
			if (Dbtype_ == (byte) 0x80) {
				stack = new ParentDeserializer(null, flags, stack);
			} else {
				final XUpdateQuery Dbparent2 = XUpdateQuery.handleTyped(null, 0, Dbtype_);
				stack = new ParentDeserializer(Dbparent2, flags, stack);
				stack = new com.minetra.core.DeserializeObjectStep(Dbparent2, stack);
			}
		}
		return stack;
	}
	/**
	 * Runs after the parent's object step. It stores the parent, reads Ordinal, and starts the
	 * LinkB handling the same way deserializeFields started this step. flags is the array read at
	 * the start, passed down the chain so that later steps know which optional fields follow.
	 */
	private class ParentDeserializer extends com.minetra.core.DeserializeStep {
		private final XUpdateQuery parentValue;
		private final byte[] flags;
		ParentDeserializer(XUpdateQuery value, byte[] flags, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.parentValue = value;
			this.flags = flags;
		}
		@Override
		protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			// A null parentValue means the type byte was 0x80. The Parent placeholder is then left
			// as the allocation set it.
			if (parentValue != null) {
				storeParent(parentValue);
			}
			/* ordinal */
			{
				// Ordinal comes next in the stream, because LinkBFrame copied it right after the
				// skipped ChildRef and Next.
				final int value = deserializer.readInt();
				storeOrdinal(value);
			}
			/* LinkB */
			{
				// The LinkB type byte is handled like the parent's: 0x80 means none, and any other
				// value gets a handle and an object step above LinkBDeserializer.
				final int Dbtype_ = deserializer.readByte();
				if (Dbtype_ == (byte) 0x80) {
					stack = new LinkBDeserializer(null, flags, stack);
				} else {
					final LabelNode Dbvalue2 = LabelNode.handleTyped(null, 0, Dbtype_);
					stack = new LinkBDeserializer(Dbvalue2, flags, stack);
					stack = new com.minetra.core.DeserializeObjectStep(Dbvalue2, stack);
				}
			}
			return stack;
		}
	}
	/**
	 * Stores LinkB, then reads Encoding only when flag 0x20 is clear and CheckedOutDate always,
	 * then reads the LinkC type byte only when flag 8 is clear. This mirrors EncodingFrame on the
	 * writing side.
	 */
	private class LinkBDeserializer extends com.minetra.core.DeserializeStep {
		private final LabelNode linkBValue;
		private final byte[] flags;
		LinkBDeserializer(LabelNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.linkBValue = value;
			this.flags = flags;
		}
		@Override
		protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (linkBValue != null) {
				storeLinkB(linkBValue);
			}
			/* Encoding */
			if ((flags[0] & 0x20) == 0) {
				// The Encoding string is read only when the flags say it was written.
				// storeEncoding then finds 0x20 clear and resizes the one-byte placeholder.
				final String value = deserializer.readString();
				storeEncoding(value);
			}
			/* checkedoutdate */
			{
				final long value = deserializer.readLong();
				storeCheckedOutDate(value);
			}
			/* LinkC */
			if ((flags[0] & 8) == 0) {
				// With flag 8 clear, a type byte follows: 0x80 gives no object step, and any other
				// value gives a MetadataEdits handle with an object step above LinkCDeserializer.
				final int Dbtype_ = deserializer.readByte();
				if (Dbtype_ == (byte) 0x80) {
					stack = new LinkCDeserializer(null, flags, stack);
				} else {
					final MetadataEdits Dbvalue2 = MetadataEdits.handleTyped(null, 0, Dbtype_);
					stack = new LinkCDeserializer(Dbvalue2, flags, stack);
					stack = new com.minetra.core.DeserializeObjectStep(Dbvalue2, stack);
				}
			} else {
				// With flag 8 set the stream holds no LinkC type byte, so a LinkCDeserializer with
				// null is chained directly.
				stack = new LinkCDeserializer(null, flags, stack);
			}
			return stack;
		}
	}
	/**
	 * Stores LinkC when one was read, then reads the LinkD type byte only if flag 4 is clear,
	 * matching LinkDFrame on the writing side.
	 */
	private class LinkCDeserializer extends com.minetra.core.DeserializeStep {
		private final MetadataEdits linkCValue;
		private final byte[] flags;
		LinkCDeserializer(MetadataEdits value, byte[] flags, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.linkCValue = value;
			this.flags = flags;
		}
		@Override
		protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (linkCValue != null) {
				storeLinkC(linkCValue);
			}
			/* LinkD */
			if ((flags[0] & 4) == 0) {
				// The LinkD type byte follows the same 0x80 rule as the other references.
				final int Dbtype_ = deserializer.readByte();
				if (Dbtype_ == (byte) 0x80) {
					stack = new LinkDDeserializer(null, flags, stack);
				} else {
					final com.minetra.core.util.BlobVersion Dbvalue2 = com.minetra.core.util.BlobVersion.handleTyped(null, 0, Dbtype_);
					stack = new LinkDDeserializer(Dbvalue2, flags, stack);
					stack = new com.minetra.core.DeserializeObjectStep(Dbvalue2, stack);
				}
			} else {
				stack = new LinkDDeserializer(null, flags, stack);
			}
			return stack;
		}
	}
	/**
	 * The last step for this record. It stores LinkD if one was read, then calls
	 * deserializePostProcess, matching PostProcessFrame on the writing side.
	 */
	private class LinkDDeserializer extends com.minetra.core.DeserializeStep {
		private final com.minetra.core.util.BlobVersion linkDValue;
		private final byte[] flags;
		LinkDDeserializer(com.minetra.core.util.BlobVersion value, byte[] flags, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.linkDValue = value;
			this.flags = flags;
		}
		@Override
		protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (linkDValue != null) {
				storeLinkD(linkDValue);
			}
			PagedRecord.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Collects every reference field, including ChildRef, Next and Sibling, which serialization
	 * skips. It reads them through the load methods, which bypass the read authority check. Each
	 * value goes to addReference even when it is null, and addNonXodObjectReferences runs last.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		/* Parent */
		final XUpdateQuery Parent = loadParent();
		addReference(seen, objectsToProcess, Parent);
		/* ChildRef */
		final VersionSpace childRef = loadChildRef();
		addReference(seen, objectsToProcess, childRef);
		/* Next */
		final Branch Next = loadNext();
		addReference(seen, objectsToProcess, Next);
		/* Sibling */
		final LibraryChildVersion Sibling = loadSibling();
		addReference(seen, objectsToProcess, Sibling);
		/* LinkB */
		final LabelNode linkB = loadLinkB();
		addReference(seen, objectsToProcess, linkB);
		/* LinkC */
		final MetadataEdits linkC = loadLinkC();
		addReference(seen, objectsToProcess, linkC);
		/* LinkD */
		final com.minetra.core.util.BlobVersion linkD = loadLinkD();
		addReference(seen, objectsToProcess, linkD);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
