/*
 * Reads and writes the fields of a catalog record kept in one slot of a page, and creates,
 * serializes and deserializes such records. Each accessor first locates the record, following a
 * forwarding stub in its first byte when the record has moved, then walks the variable-length
 * fields in a fixed order until it reaches its own field, using the null-flag bits in the second
 * byte to skip optional fields. Setters resize the field through shrinkObject or enlarge; when
 * enlarge reports that the record moved, they locate it again and restore the field's offset
 * relative to the record start. Public and protected accessors check read or write authority and
 * then delegate to a private implementation, while the Unprotected variants skip that check.
 * Serialization and deserialization are split into chained continuation steps, so each referenced
 * object is handled before the walk resumes at the next field.
 */
package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.core.ShortMapEntry;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.core.index.IndexListNode;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import java.io.IOException;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.StoredObject;
import java.util.Collection;
import java.util.Set;

/*
 * Factory methods for catalogs and accessors for a catalog's id, options, name
 * and description, which read and write the catalog's slot in its page.
 */
abstract class DomCatalogStore extends DomLibrary {

	/**
	 * Binds this accessor to the record at the given page and slot without reading it. Every
	 * accessor below checks liveness and follows forwarding on its own, each time it is called.
	 */
	DomCatalogStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Returns a wrapper for an existing record. The page and slot are used as given, so a record
	 * that has since been forwarded is only followed when one of the accessors reads it.
	 */
	public static DomCatalog newDomCatalog(Page page, int slot) {
		return new DomCatalog(page, slot);
	}

	/**
	 * Builds the same wrapper as the two-argument factory, from the page and slot alone.
	 */
	public static DomCatalog newDomCatalog(Page page, int slot, int type) {
		return new DomCatalog(page, slot);
	}

	/**
	 * Creates a fresh catalog record in slot 0 of a free page of the segment. The record is sized
	 * for the mandatory fields only, and every optional field is flagged absent. After masking,
	 * Type fills the top two bits of the first byte and NodeType the low six bits, so Type 1 with
	 * NodeType 5 gives (1 << 6) | 5 = 0x45. IdInternal and Options are packed straight after the
	 * three header bytes.
	 */
	public static DomCatalog createDomCatalog(SegmentBase segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options) {
		Session session = segment.getSession();
		// m is the running byte offset from the record start. The three header bytes are the type
		// byte, the null-flag byte and one more header byte, so the first field begins at 3.
		int m = 3;
		int offsetIdInternal = m;
		// Packed fields advance m by their encoded width. For example, an IdInternal that packs
		// into two bytes moves m from 3 to 5, which is where Options is then written.
		m = m + packedLongLen(IdInternal); // packed long
		int offsetOptions = m;
		m = m + packedIntLen(Options); // packed int
		// Name and description take their offsets without advancing m because both start absent
		// (flags 0x40 and 0x20) and so occupy no bytes. The three library references that follow
		// each get a single byte.
		int offsetNameInternal = m;
		int offsetDescription = m;
		int offsetOwnerDomLibrary = m++; // byte
		int offsetParentLibraryRef = m++; // byte
		int offsetLibraryChildContext = m++; // byte
		// Metadata and permissions are also optional and absent at creation, so they share the
		// name-base offset and take no room.
		int offsetMetadataInternal = m;
		int offsetPermissionsInternal = m;
		int offsetNameBaseInternal = m++; // byte
		int offsetFirstChildRef = m++; // byte
		int offsetLastChildRef = m++; // byte
		int offsetIndexListHead = m++; // byte
		int offsetDatabaseRef = m++; // byte
		int offsetLastId = m++; // byte
		int offsetCatalogRef = m++; // byte
		// The child segment id starts absent (flag 0x10), so it shares its offset with the
		// version-spaces head, which does get one byte.
		int offsetChildSegmentIdInternal = m;
		int offsetVersionSpacesListHead = m++; // byte
		// From here on m is the full record size: 3 header bytes, the packed id and options, and
		// eleven one-byte fields. Those are the three library references, the name base, the two
		// child references, the index list head, the database reference, lastId, the catalog
		// reference and the version-spaces head. With one-byte id and options that is 3 + 1 + 1 +
		// 11 = 16 bytes, the same count deserializeFields reserves when every optional flag is
		// set.
		int offsetSegmentIdListHead = m;
		int offsetDescendantSegmentIdListHead = m;
		int offsetDefaultCatalogItem = m;
		// Temporary catalogs go on pages of type 1 and persistent ones on pages of type 3.
		// deserializeFields always uses type 3.
		int pagetype = temporary ? 1 : 3;
		Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		// initializeOwnerPage reserves m bytes for slot 0 and hands back the page buffer. The
		// record start is then read from that slot's directory entry.
		final byte[] data = initializeOwnerPage(page, m, OWNERTYPE_DOMCATALOG);
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The type byte is cleared before the two bit fields are OR-ed in, so whatever the buffer
		// held there does not mix into them.
		data[start] = 0;
		data[start] |= (Type & 3) << 6;
		data[start] |= (NodeType & 0x3f) << 0;
		// The flag byte starts at zero and is filled in bit by bit below. The third header byte is
		// set to -1, that is, every bit on.
		data[start+1] = 0;
		data[start+2] = -1;
		// The packed id and options are written at the same offsets used when sizing the record,
		// so their widths match the space reserved for them.
		packLong(data, start+offsetIdInternal, IdInternal);
		packInt(data, start+offsetOptions, Options);
		// Together with the seven lines after it, this sets every flag bit and makes the flag byte
		// 0xFF. Name, description, metadata, permissions, child segment id, segment-id list head,
		// descendant segment-id list head and default catalog item are therefore all absent, which
		// is what lets those fields take no bytes above.
		data[start+1] |= 0x40;
		data[start+1] |= 0x20;
		data[start+1] |= 0x08;
		data[start+1] |= 0x04;
		data[start+1] |= 0x10;
		data[start+1] |= 0x02;
		data[start+1] |= 0x01;
		data[start+1] |= 0x80;
		// The returned wrapper addresses slot 0, where the record was just laid out.
		return new DomCatalog(page, slot);
	}

	/**
	 * Reads the packed id. It always sits right after the three header bytes, so no flag bits need
	 * to be consulted to find it.
	 */
	private long getIdInternalPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		// getOffset locates the slot's directory entry. The record's start is read from that entry
		// and its end from the two bytes just before it.
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		// A record whose end is not past its start is dead. Any access to it fails with
		// OBJECT_DEAD, naming the class, page id and slot.
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		// A first byte of -128 or -127 marks a forwarding stub rather than a catalog record. After
		// -128 comes a packed value that getRelDiff turns into a difference from this object's
		// page-and-slot; -127 defers to getForwardedOid. The read then continues on the target
		// page and slot. Every accessor below repeats the same test and lookup.
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The assertion bounds the target slot by the unsigned short the target page holds at
			// offset 27.
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// The id sits directly after the header. For a record starting at offset 200, the id is
		// read at 203.
		int fs = start;
		fs += 3;
		assert fs < end;
		return unpackLong(data, fs);
	}

	/**
	 * Guarded read of the id: read authority is checked before the bytes are decoded.
	 */
	private long getIdInternal() {
		checkReadAuthority();
		return getIdInternalPrivate();
	}

	/**
	 * Authority-free read of the id, overriding the base-class hook.
	 */
	@Override
	protected long getIdInternalUnprotected() {
		return getIdInternalPrivate();
	}

	/**
	 * Replaces the packed id, resizing the record when the new value packs into a different number
	 * of bytes than the stored one. All fields after the id shift along with the resize.
	 */
	private void setIdInternalPrivate(long value) {
		Page slotpage = getPage();
		// Setters take the buffer through getDataReadWrite, and they fetch a forwarded page the
		// same way. The change therefore lands in whichever page actually holds the record.
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// oldlen is the packed width already on the page and len is the width of the new value.
		// Only their difference is passed to shrinkObject or enlarge.
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		// Shrinking removes bytes at fo within the same record, so fo and data remain usable for
		// the write that follows.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// enlarge reported true, which this code treats as the record having moved to make
			// room. relative keeps the field's distance from the old record start so it can be
			// reapplied to the new one. When enlarge returns false, the field grew in place and fo
			// is used unchanged.
			int relative = fo - start;
			// The object is located again from its own page and slot, because its old slot may now
			// hold a forwarding stub that points to the moved copy.
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()
						+ "(" + getPageid() + ", " + getSlot() + ")"
				);
			if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
				long refps;
				if (((int) data[start]) == Byte.MIN_VALUE)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert(slot < Page.readUnsignedShort(data, 27)): slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			// Example: a field at fo 215 in a record that started at 200 has relative 15. If the
			// record now starts at 40, fo becomes 55.
			fo = start + relative;
		}
		// The new value is packed only after the space has been adjusted, so it fills exactly the
		// bytes reserved and never overwrites the next field.
		packLong(data, fo, value);
	}

	@Override
	protected void setIdInternal(long value) {
		// Authority is checked before any byte changes. The Unprotected variant below skips the
		// check and is the one deserializeFields calls.
		checkWriteAuthority();
		setIdInternalPrivate(value);
	}

	@Override
	protected void setIdInternalUnprotected(long value) {
		setIdInternalPrivate(value);
	}

	/*
	 * public int getOptions()
	 * @return int
	 */

	private int getOptionsPrivate() {
		// Reads the packed options integer that follows the id. Options are mandatory, so no flag
		// bit is consulted.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		fs += 3;
		// Options follow the id, so the cursor first skips the id's packed width. With a 3-byte
		// id, the options start at start + 6.
		fs += packedLongLen(data, fs); // packed long
		assert fs < end;
		return unpackInt(data, fs);
	}

	@Override
	public int getOptions() {
		// Guarded read of the options integer.
		checkReadAuthority();
		return getOptionsPrivate();
	}

	@Override
	protected int getOptionsUnprotected() {
		return getOptionsPrivate();
	}

	/**
	 * Replaces the packed options using the same shrink-or-enlarge step as the id setter, so the
	 * fields after it keep their content while moving.
	 */
	private void setOptionsPrivate(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;
		// The id in front is skipped by its packed width, as read from the page, to reach the
		// options field.
		fs += packedLongLen(data, fs); // packed long
		fo = fs;
		assert fo < end;
		// For example, replacing options that pack into one byte with a value that packs into
		// three asks enlarge for two more bytes at fo.
		oldlen = packedIntLen(data, fo);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// The record moved during enlarge, so it is found again and fo is rebased from
			// relative, as in the id setter.
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()
						+ "(" + getPageid() + ", " + getSlot() + ")"
				);
			if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
				long refps;
				if (((int) data[start]) == Byte.MIN_VALUE)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert(slot < Page.readUnsignedShort(data, 27)): slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		// The new options are packed at fo, which is either unchanged or rebased onto the moved
		// record.
		packInt(data, fo, value);
	}

	@Override
	protected void setOptions(int value) {
		checkWriteAuthority();
		setOptionsPrivate(value);
	}

	@Override
	protected void setOptionsUnprotected(int value) {
		setOptionsPrivate(value);
	}

	/**
	 * Returns null when flag 0x40 is set. Otherwise the name is a packed length followed by that
	 * many bytes. A non-empty value that starts with a zero byte holds an 8-byte big-string id,
	 * and its text is loaded through unpackBigString. Anything else is decoded directly from the
	 * page.
	 */
	private String getNameInternalPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// An absent name occupies no bytes in the record, so the flag alone decides the result.
		if ((data[start+1] & 0x40) != 0)
			return null;
		int fs = start;
		fs += 3;
		fs += packedLongLen(data, fs); // packed long
		fs += packedIntLen(data, fs); // packed int
		assert fs < end;
		// The length prefix is itself packed, so fs moves past it by packedIntLen of the length it
		// holds. For example, a length of 10 stored in one byte moves fs by 1.
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength); // packed int
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// A zero first byte is what separates an out-of-line string from inline text. The
		// non-empty condition keeps an empty name from being taken for a big-string id.
		if (((int) data[fs]) == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	/**
	 * Guarded read of the name.
	 */
	private String getNameInternal() {
		checkReadAuthority();
		return getNameInternalPrivate();
	}

	/**
	 * Authority-free read of the name, overriding the base-class hook.
	 */
	@Override
	protected String getNameInternalUnprotected() {
		return getNameInternalPrivate();
	}

	/**
	 * Writes the name inline or, when its encoded length is above a fifth of the page size, as an
	 * 8-byte big-string id. It keeps the big-string store in step: an existing big string is
	 * repacked, a new one is created, or one that is no longer needed is deleted.
	 */
	private void setNameInternalPrivate(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// fo and oldlen stay 0 when the name was absent. A real field offset always lies past the
		// record start, so fo == 0 further down means the offset still has to be computed.
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// An absent name becomes present by clearing 0x40. Its field then has zero width until
		// enlarge gives it room below.
		if ((data[start+1] & 0x40) != 0)
			data[start+1] &= (0x40 ^ (-1));
		else {
			// For an existing name, the cursor skips the header, id and options to find the field.
			// It then records the field's total width and, for an out-of-line string, its
			// big-string id.
			int fs = start;
			fs += 3;
			fs += packedLongLen(data, fs); // packed long
			fs += packedIntLen(data, fs); // packed int
			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			// Example: a 10-byte inline name with a one-byte length prefix gives oldlen 11.
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// A stored value that starts with a zero byte and is not empty is a big-string id. It
			// is remembered so the out-of-line store can be updated once the new value is known.
			if (((int) data[stringstart]) == 0 && stringlength > 0) {
				assert stringlength == 8: stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// A null name sets 0x40 and removes the whole old field, prefix and text together, from
		// the record.
		if (value == null) {
			data[start+1] |= 0x40; // null String
			if (oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
			// Only reached when the name was absent before. The field is then placed right after
			// the options.
			if (fo == 0) {
				int fs = start;
				fs += 3;
				fs += packedLongLen(data, fs); // packed long
				fs += packedIntLen(data, fs); // packed int
				fo = fs;
			}
			// Example: with a 4096-byte page the limit is 4096 / 5 = 819. An encoded length of
			// 1000 is stored out of line as an 8-byte id, while a length of 800 stays inline.
			int len = Page.encodedLength(value);
			boolean bigString = false;
			if (len > getPageSize() / 5) {
				bigString = true;
				len = 8; // storage of a long
			}
			// The length prefix records the stored width, which is 8 for a big string. The field's
			// total width adds the prefix's own packed size on top of that.
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// The record is resized by the difference between the new and old field widths, in
			// either direction, before anything is written.
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				// The record moved during enlarge, so it is found again and fo is rebased from its
				// distance to the record start.
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							getClass().getName()
							+ "(" + getPageid() + ", " + getSlot() + ")"
					);
				if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
					long refps;
					if (((int) data[start]) == Byte.MIN_VALUE)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start + relative;
			}
			// The prefix goes in first, and fo then points at the first byte of text or id.
			packInt(data, fo, stringlength); // packed int
			fo += stringlengthlength;
			// When a big string replaces a big string, the 8-byte id already in the slot is kept
			// and only the stored text is rewritten.
			if (bigString) {
				if (wasBigString != 0)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					// A new big string's id is written into the buffer fetched from slotpage after
					// packBigString has run.
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// Going from a big string to inline text deletes the old out-of-line string first,
				// then fetches the page buffer again before writing the inline bytes.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	/**
	 * Guarded write of the name: write authority is checked, then the private setter does the
	 * work.
	 */
	@Override
	protected void setNameInternal(String value) {
		checkWriteAuthority();
		setNameInternalPrivate(value);
	}

	/**
	 * Authority-free name setter, called while deserializeFields rebuilds a record from a stream.
	 */
	private void setNameInternalUnprotected(String value) {
		setNameInternalPrivate(value);
	}

	/*
	 * public String getDescription()
	 * @return String
	 */

	private String getDescriptionPrivate() {
		// Reads the description, which is stored after the name. Flag 0x20 marks it absent. As
		// with the name, the text is either inline or an 8-byte big-string id.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					MinetraException.OBJECT_DEAD,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			if (((int) data[start]) == Byte.MIN_VALUE)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if ((data[start+1] & 0x20) != 0)
			return null;
		int fs = start;
		fs += 3;
		fs += packedLongLen(data, fs); // packed long
		fs += packedIntLen(data, fs); // packed int
		// The name is skipped only when present, by its length prefix plus the length value. A
		// one-byte prefix holding 10 moves the cursor by 11.
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength); // packed int
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// As for the name, a zero first byte in a non-empty field means the text lives out of line
		// and is fetched by id.
		if (((int) data[fs]) == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	/**
	 * Guarded read of the description.
	 */
	@Override
	public String getDescription() {
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private String getDescriptionUnprotected() {
		return getDescriptionPrivate();
	}


	/** The actual implementation of {@link #setDescription(String)}. */
	private void setDescriptionPrivate(final String value) {
		// Follows the same procedure as the name setter, using flag 0x20 and a field located after
		// the name.
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// data[start] <= -127 is the forwarding-stub test, written with the byte values of the two
		// markers, -128 and -127.
		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		long wasBigString = 0;

		// An absent description becomes present by clearing 0x20. It has zero width until enlarge
		// adds room.
		if ((data[start + 1] & 0x20) != 0)
			data[start + 1] &= ~0x20;
		else {
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			// An absent name takes no bytes, so it is skipped only when 0x40 is clear.
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;

			int stringlength = unpackInt(data, fieldOffset);
			int stringlengthlength = packedIntLen(stringlength);

			int stringstart = fieldOffset + stringlengthlength;
			// oldlen covers the prefix and the stored bytes together, so removing or replacing the
			// field accounts for both.
			oldlen = stringlengthlength + stringlength;

			assert stringlength >= 0;
			assert stringstart <= end;

			// check for pointer to big string
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		// check value
		if (value == null) {
			// A null description sets 0x20 again, and the old field bytes, if there were any, are
			// cut out.
			data[start + 1] |= 0x20;

			if (oldlen != 0)
				shrinkObject(data, slot, fieldOffset, oldlen);
		} else {
			// determine field offset (if we didn't do that before)
			if (fieldOffset == 0) {
				// Only reached when the description was absent before. Its offset is then computed
				// after the name, exactly as in the existing-field path.
				int cursor = start;
				cursor += 3;
				cursor += packedLongLen(data, cursor);
				cursor += packedIntLen(data, cursor);
				if ((data[start + 1] & 0x40) == 0)
					cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

				fieldOffset = cursor;
			}

			// determine the size of the string
			int len = Page.encodedLength(value);

			// make a decision about the string-is-bigString
			boolean bigString = false;
			// Strings longer than a fifth of the page size are stored out of line with an 8-byte
			// id in the slot; shorter ones stay inline.
			if (len > (getPageSize() / 5)) {
				bigString = true;
				len = 8;
			}

			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;

			if (len < oldlen)
				shrinkObject(data, slot, fieldOffset, (oldlen - len));
			else if (len > oldlen) {
				// we might end up on another page
				if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
					// The record moved during enlarge, so fieldOffset is rebased below from its
					// distance to the old record start.
					int relative = fieldOffset - start;

					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

					// object may have been forwarded
					if (data[start] <= -127) {
						// get OID of forwarded object
						long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
						page = this.getPageFromPS(oid);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(oid);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					fieldOffset = start + relative;
				}
			}

			// write the string on the page

			// set the field length
			packInt(data, fieldOffset, stringlength);
			// fieldOffset now points past the prefix, at the first text or id byte.
			fieldOffset += stringlengthlength;

			// For a big string, the slot holds only the 8-byte id and the text goes to the
			// out-of-line store.
			if (bigString) {
				if (wasBigString != 0)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					long id = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(page.getDataReadWrite(), fieldOffset, id);
				}
			} else {
				// The old out-of-line text is deleted before the new, shorter value is written
				// inline.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = page.getDataReadWrite();
				}
				Page.writeString(data, fieldOffset, value);
			}
		}

	}

	/**
	 * Set the description of this {@link DomLibrary}.
	 *
	 * @param description the description; may be <code>null</code>.
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	public void setDescription(final String description) {
		// Write authority is checked before the description is changed.
		checkWriteAuthority();
		setDescriptionPrivate(description);
	}

	/**
	 * See {@link #setDescription(String)} ...
	 */
	private void setDescriptionUnprotected(final String description) {
		setDescriptionPrivate(description);
	}

	/**
	 * The actual implementation of {@link #getOwnerDomLibrary()}.
	 *
	 * @return the owner library. Can be <code>null</code>.
	 */
	private DomLibrary getOwnerDomLibraryPrivate() {
		// Reads the first mandatory reference, found after the optional name and description. A
		// stored 0 means there is no owner.
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int cursor = start;
		cursor += 3;
		cursor += packedLongLen(data, cursor);
		cursor += packedIntLen(data, cursor);
		// Name and description are each skipped only when their absence flag is clear.
		if ((data[start + 1] & 0x40) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		if ((data[start + 1] & 0x20) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

		assert cursor < end;
		// The stored value is passed through getRelDiff and added to this object's page-and-slot,
		// which gives the owner's page-and-slot.
		long longEDFValue = unpackLong(data, cursor);
		if (longEDFValue == 0)
			return null;
		else {
			long diff = getRelDiff(longEDFValue);
			// Example: if getRelDiff returns -3, the owner's page-and-slot value is three below
			// this object's.
			long oid = getPageAndSlot() + diff;
			Page editPage = getPageFromPS(oid);
			int editSlot = getSlotFromPS(oid);
			// The owner is wrapped as a DomLibrary at the page and slot split out of the combined
			// value.
			return DomLibrary.newDomLibrary(editPage, editSlot);
		}
	}

	/**
	 * Get the library that is , if any, associated with this {@link DomCatalog}.
	 *
	 * @return the {@link DomLibrary} if any. <code>null</code> otherwise.
	 * @throws MinetraException if there is no read authority.
	 */
	@Override
	public DomLibrary getOwnerDomLibrary() {
		// Guarded read of the owner library.
		checkReadAuthority();
		return getOwnerDomLibraryPrivate();
	}

	/**
	 * See {@link #getOwnerDomLibrary()} ...
	 */
	@Override
	public DomLibrary getOwnerDomLibraryUnprotected() {
		// Authority-free read of the owner library, used by addAllReferences.
		return getOwnerDomLibraryPrivate();
	}

	/** The actual implementation of {@link #setOwnerDomLibrary(DomLibrary)}. */
	private void setOwnerDomLibraryPrivate(final DomLibrary libraryRef) {
		// Stores the owner as a packed difference from this object's page-and-slot, with 0 for
		// null. The field is mandatory, so the flag byte is left unchanged.
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		{
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			if ((data[start + 1] & 0x20) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

			// The owner field starts right after the description, or after the name or the options
			// when those fields are absent.
			fieldOffset = cursor;

			assert fieldOffset < end;
			oldlen = packedLongLen(data, fieldOffset);
		}

		// encode the library ref
		long encodedOID;
		if (libraryRef == null)
			encodedOID = 0;
		else {
			// The assertion rules out a reference to this same object, whose difference would be
			// zero and so could not be told apart from null.
			long oid = libraryRef.getPageAndSlot() - getPageAndSlot();
			assert oid != 0 : oid;
			// getAbsDiff encodes the signed difference for packLong, and getRelDiff is the inverse
			// the getters apply.
			encodedOID = getAbsDiff(oid);
		}

		// determine new field length
		int len = packedLongLen(encodedOID);

		// If the new reference packs wider, say three bytes replacing one, enlarge is asked for
		// two bytes. A narrower one gives its spare bytes back through shrinkObject.
		if (len < oldlen)
			shrinkObject(data, slot, fieldOffset, (oldlen - len));
		else if (len > oldlen) {
			// we might end up on another page
			if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
				// enlarge moved the record, so the field offset is rebased on the new start.
				int relative = fieldOffset - start;

				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				// object may have been forwarded
				if (data[start] <= -127) {
					// get OID of forwarded object
					long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					page = this.getPageFromPS(oid);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(oid);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}

				fieldOffset = start + relative;
			}
		}

		// write the library ref EDF value
		packLong(data, fieldOffset, encodedOID);
	}

	/**
	 * Set the {@link DomLibrary} that owns this {@link DomCatalog}.
	 *
	 * @param ownerDomLibrary the {@link DomLibrary} that owns this {@link DomCatalog}
	 *            .
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	protected void setOwnerDomLibrary(DomLibrary ownerDomLibrary) {
		// Guarded write of the owner library.
		checkWriteAuthority();
		setOwnerDomLibraryPrivate(ownerDomLibrary);
	}

	@Override
	public void setOwnerDomLibraryUnprotected(final DomLibrary libraryRef) {
		// Authority-free owner setter.
		setOwnerDomLibraryPrivate(libraryRef);
	}

	/**
	 * The actual implementation of {@link #getParentLibraryRef()}.
	 *
	 * @return the parent library. Can be <code>null</code>.
	 */
	private DomLibrary getParentLibraryRefPrivate() {
		// Reads the second mandatory reference, the parent library, stored right after the owner
		// reference. A stored 0 means there is no parent.
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int cursor = start;
		cursor += 3;
		cursor += packedLongLen(data, cursor);
		cursor += packedIntLen(data, cursor);
		if ((data[start + 1] & 0x40) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		if ((data[start + 1] & 0x20) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		// Steps over the owner reference by its packed width to reach the parent field.
		cursor += packedLongLen(data, cursor);

		assert cursor < end;
		long longEDFValue = unpackLong(data, cursor);
		if (longEDFValue == 0)
			return null;
		else {
			// The parent is located the same way as the owner: the stored difference is decoded
			// and added to this object's page-and-slot.
			long diff = getRelDiff(longEDFValue);
			long oid = getPageAndSlot() + diff;
			Page editPage = getPageFromPS(oid);
			int editSlot = getSlotFromPS(oid);
			return DomLibrary.newDomLibrary(editPage, editSlot);
		}
	}

	/**
	 * Get the parent library, if any, of this {@link DomCatalog}.
	 *
	 * @return the {@link DomLibrary} if any. <code>null</code> otherwise.
	 * @throws MinetraException if there is no read authority.
	 */
	private DomLibrary getParentLibraryRef() {
		// Guarded read of the parent library.
		checkReadAuthority();
		return getParentLibraryRefPrivate();
	}

	/**
	 * See {@link #getParentLibraryRef()} ...
	 */
	@Override
	protected DomLibrary getParentLibraryRefUnprotected() {
		// Authority-free read of the parent library, used by addAllReferences.
		return getParentLibraryRefPrivate();
	}

	/**
	 * Stores the parent library as a relative reference right after the owner, with 0 for null.
	 * The record is resized when the packed width changes.
	 */
	private void setParentLibraryRefPrivate(final DomLibrary libraryRef) {
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		{
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			if ((data[start + 1] & 0x20) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			// The owner reference is skipped to reach the parent field.
			cursor += packedLongLen(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;
			oldlen = packedLongLen(data, fieldOffset);
		}

		// encode the library ref
		long encodedOID;
		if (libraryRef == null)
			encodedOID = 0;
		else {
			// The difference between the parent's page-and-slot and this object's is what gets
			// encoded. The assertion rejects a self-reference, which would encode to zero.
			long oid = libraryRef.getPageAndSlot() - getPageAndSlot();
			assert oid != 0 : oid;
			encodedOID = getAbsDiff(oid);
		}

		// determine new field length
		int len = packedLongLen(encodedOID);

		// The record shrinks or grows by the change in packed width before the new value is
		// packed.
		if (len < oldlen)
			shrinkObject(data, slot, fieldOffset, (oldlen - len));
		else if (len > oldlen) {
			// we might end up on another page
			if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
				// The record moved during enlarge, so it is located again and the field offset is
				// rebased.
				int relative = fieldOffset - start;

				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				// object may have been forwarded
				if (data[start] <= -127) {
					// get OID of forwarded object
					long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					page = this.getPageFromPS(oid);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(oid);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}

				fieldOffset = start + relative;
			}
		}

		// write the library ref EDF value
		packLong(data, fieldOffset, encodedOID);
	}

	/**
	 * Set the {@link DomLibrary} that this {@link DomCatalog} is relative to.
	 *
	 * @param libraryRef the library that this catalog is relative to.
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	public void setParentLibraryRef(DomLibrary libraryRef) {
		// Guarded write of the parent library.
		checkWriteAuthority();
		setParentLibraryRefPrivate(libraryRef);
	}

	/**
	 * See {@link #setParentLibraryRef(DomLibrary)} ...
	 */
	private void setParentLibraryRefUnprotected(final DomLibrary libraryRef) {
		setParentLibraryRefPrivate(libraryRef);
	}

	/**
	 * The actual implementation of {@link #getLibraryChildContext()}.
	 *
	 * @return the context. Can be <code>null</code>.
	 */
	private DomLibraryChildContext getLibraryChildContextPrivate() {
		// Reads the third mandatory reference, the library child context, found after the owner
		// and parent references. A stored 0 means there is none.
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int cursor = start;
		cursor += 3;
		cursor += packedLongLen(data, cursor);
		cursor += packedIntLen(data, cursor);
		if ((data[start + 1] & 0x40) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		if ((data[start + 1] & 0x20) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		// The owner and parent references are skipped, in that order.
		cursor += packedLongLen(data, cursor);
		cursor += packedLongLen(data, cursor);

		assert cursor < end;
		long longEDFValue = unpackLong(data, cursor);
		if (longEDFValue == 0)
			return null;
		else {
			long diff = getRelDiff(longEDFValue);
			long oid = getPageAndSlot() + diff;
			Page editPage = getPageFromPS(oid);
			int editSlot = getSlotFromPS(oid);
			// The context is wrapped at the page and slot that the decoded difference leads to.
			return DomLibraryChildContext.newDomLibraryChildContext(editPage, editSlot);
		}
	}

	/**
	 * Get the library child context, if any, associated with this
	 * {@link DomCatalog}.
	 *
	 * @return the {@link DomLibraryChildContext} if any. <code>null</code>
	 *         otherwise.
	 * @throws MinetraException if there is no read authority.
	 */
	public DomLibraryChildContext getLibraryChildContext() {
		// Guarded read of the library child context.
		checkReadAuthority();
		return getLibraryChildContextPrivate();
	}

	/**
	 * See {@link #getLibraryChildContext()} ...
	 */
	@Override
	protected DomLibraryChildContext getLibraryChildContextUnprotected() {
		// Authority-free read of the child context, used by addAllReferences.
		return getLibraryChildContextPrivate();
	}

	/** The actual implementation of {@link #setLibraryChildContext(DomLibraryChildContext)}. */
	private void setLibraryChildContextPrivate(final DomLibraryChildContext libraryChildContext) {
		// Stores the library child context as a relative reference after the parent, with 0 for
		// null.
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		{
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			if ((data[start + 1] & 0x20) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			// The owner and parent references are skipped to reach the context field.
			cursor += packedLongLen(data, cursor);
			cursor += packedLongLen(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;
			oldlen = packedLongLen(data, fieldOffset);
		}

		// encode the DomLibraryChildContext
		long encodedOID;
		if (libraryChildContext == null)
			encodedOID = 0;
		else {
			// The assertion rejects a context stored at this object's own location, which would
			// encode to zero and read back as null.
			long oid = libraryChildContext.getPageAndSlot() - getPageAndSlot();
			assert oid != 0 : oid;
			encodedOID = getAbsDiff(oid);
		}

		// determine new field length
		int len = packedLongLen(encodedOID);

		// The record is resized by the change in packed width of the reference.
		if (len < oldlen)
			shrinkObject(data, slot, fieldOffset, (oldlen - len));
		else if (len > oldlen) {
			// we might end up on another page
			if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
				// The record moved during enlarge, so the field offset is rebased from its
				// distance to the start.
				int relative = fieldOffset - start;

				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				// object may have been forwarded
				if (data[start] <= -127) {
					// get OID of forwarded object
					long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					page = this.getPageFromPS(oid);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(oid);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}

				fieldOffset = start + relative;
			}
		}

		// write the library childContext EDF value
		packLong(data, fieldOffset, encodedOID);
	}

	/**
	 * Set the {@link DomLibraryChildContext} that the relation with the
	 * parent-library is described in.
	 * 
	 * @param childContext the childContext to set.
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	public void setLibraryChildContext(DomLibraryChildContext childContext) {
		// Guarded write of the library child context.
		checkWriteAuthority();
		setLibraryChildContextPrivate(childContext);
	}

	/**
	 * See {@link #setLibraryChildContext(DomLibraryChildContext)} ...
	 */
	private void setLibraryChildContextUnprotected(final DomLibraryChildContext childContext) {
		setLibraryChildContextPrivate(childContext);
	}

    /**
     * Pointer to the metadata object for this node.
     */
    @Override
    public Metadata getMetadataInternal() {
        // Guarded read of the metadata reference.
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }
    
    /**
     * Pointer to the metadata object for this node.
     */
    private Metadata getMetadataInternalUnprotected() {
        // Authority-free metadata read, used by addAllReferences.
        return getMetadataInternalPrivate();
    }
    
    /** Pointer to the metadata object for this node. */
    private Metadata getMetadataInternalPrivate() {
        // Returns null when flag 0x08 is set. Otherwise it follows the relative reference stored
        // after the three library references. Absence is signalled by the flag, so the stored
        // value is not tested against 0 here.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        /* The object has been forwarded to another slot. */
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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
        // With 0x08 set, the metadata field is not in the record at all, and there is nothing to
        // read.
        if ((data[start + 1] & 8) != 0)
            /* Metadata is null. */         
            return null;
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // The owner, parent and child-context references are stepped over to reach the metadata
        // field.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        // The stored value decodes to a difference from this object's page-and-slot, which locates
        // the metadata object.
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Metadata.newMetadata(idpage, idslot);
    }
    
    /**
     * Pointer to the metadata object for this node.
     */
    @Override
    public void setMetadataInternal(Metadata value) {
        // Guarded write of the metadata reference.
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }
    
    /**
     * Pointer to the metadata object for this node.
     */
    private void setMetadataInternalUnprotected(Metadata value) {
        // Authority-free metadata setter, used by the deserialization steps.
        setMetadataInternalPrivate(value);
    }
    
    /** Pointer to the metadata object for this node. */
    private void setMetadataInternalPrivate(Metadata value) {
        // Metadata is optional. A null value sets flag 0x08 and removes the field's bytes
        // entirely. A non-null value clears the flag and stores a relative reference.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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
        
        /*
         * Skip the first part.
         */
        int oldlen = 0;
        int fo = 0;
        // An absent field is made present by clearing 0x08. It starts with zero width, and oldlen
        // stays 0.
        if ((data[start + 1] & 8) != 0)
            /* Metadata is null. */
            data[start + 1] &= ~8;
        else {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            // The owner, parent and child-context references are stepped over.
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            // oldlen is the packed width of the existing metadata reference.
            oldlen = packedLongLen(data, fo);
        }
        // For null, the field is flagged absent again and its old bytes, if there were any, are
        // cut out.
        if(value == null) {
            int fs = start;
            fs++;
            data[fs] |= 8;
            if(oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }
        // The assertion rejects a self-reference, which would encode to zero.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // fo is still 0 only when the field was absent. Its offset is then computed, right after
        // the child-context reference.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        // The new reference's packed width decides whether the record shrinks or grows. A field
        // that was absent grows from width 0.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)
        ) {
            // The record moved during enlarge, so it is located again and fo is rebased.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                                         getClass().getName()
                                         + "("
                                         + getPageid()
                                         + ", "
                                         + getSlot()
                                         + ")");
            if (data[start] <= -127) {
                long refps;
                if(data[start] == -128) {
                    long v = unpackLong(data, start + 1);
                    long diff2 = getRelDiff(v);
                    refps = getPageAndSlot() + diff2;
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
        packLong(data, fo, d);
    }
    
    /**
     * Guarded read of the permissions entry.
     */
    private ShortMapEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }
    
    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        // Authority-free read of the permissions entry, used by addAllReferences.
        return getPermissionsInternalPrivate();
    }
    
    /**
     * Returns null when flag 0x04 is set. Otherwise it follows the relative reference stored after
     * the metadata reference, or after the child context when metadata is absent.
     */
    private ShortMapEntry getPermissionsInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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
        if ((data[start + 1] & 4) != 0)
            /* Permissions is null. */
            return null;
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The metadata reference is in the record, and so is skipped, only when 0x08 is clear.
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The entry is obtained through ShortMapEntry.of at the decoded page and slot.
        return ShortMapEntry.of(idpage, idslot);
    }
    
    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
        // Authority-free permissions setter, used during deserialization.
        setPermissionsInternalPrivate(value);
    }
    
    private void setPermissionsInternal(ShortMapEntry value) {
        // Guarded write of the permissions entry.
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }
    
    /**
     * Permissions are optional, like metadata. A null value sets flag 0x04 and removes the field.
     * A non-null value clears the flag and stores a relative reference.
     */
    private void setPermissionsInternalPrivate(ShortMapEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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
        
        /*
         * Skip the first part.
         */
        int oldlen = 0;
        int fo = 0;
        // Clearing 0x04 makes an absent field present with zero width, ready to be enlarged.
        if ((data[start + 1] & 4) != 0)
            /* Permissions is null. */
            data[start + 1] &= ~4;
        else {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            // The metadata reference is skipped only when it is present.
            if ((data[start + 1] & 8) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // For null, 0x04 is set and any old bytes are removed.
        if(value == null) {
            int fs = start;
            fs++;
            data[fs] |= 4;
            if(oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }
        // The reference is encoded as the difference from this object's page-and-slot, and the
        // assertion rules out a self-reference.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // fo is computed here only when the field was absent before.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start + 1] & 8) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        // The record is resized by the difference in packed widths before the reference is
        // written.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)
        ) {
            // The record moved during enlarge, so fo is rebased onto the new start.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                                         getClass().getName()
                                         + "("
                                         + getPageid()
                                         + ", "
                                         + getSlot()
                                         + ")");
            if (data[start] <= -127) {
                long refps;
                if(data[start] == -128) {
                    long v = unpackLong(data, start + 1);
                    long diff2 = getRelDiff(v);
                    refps = getPageAndSlot() + diff2;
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
        packLong(data, fo, d);
    }
    
    /**
     * The name base of this node.
     */
    private Namebase getNameBaseInternal() {
        // Guarded read of the name base.
        checkReadAuthority();
        return getNameBaseInternalPrivate();
    }
    
    /**
     * The name base of this node.
     */
    @Override
    protected Namebase getNameBaseInternalUnprotected() {
        // Authority-free read of the name base, used by addAllReferences.
        return getNameBaseInternalPrivate();
    }
    
    /**
     * Reads the name-base reference, a mandatory field after the optional metadata and
     * permissions. A stored 0 means there is no name base.
     */
    private Namebase getNameBaseInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Metadata and permissions are each skipped only when their flags are clear.
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start + 1] & 4) == 0)
            fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // 0 is the null marker for this mandatory reference.
        if (d == 0)
            return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Namebase.newNamebase(idpage, idslot);
    }
    
    /**
     * The name base of this node.
     */
    @Override
    protected void setNameBaseInternal(Namebase value) {
        // Guarded write of the name base.
        checkWriteAuthority();
        setNameBaseInternalPrivate(value);
    }
    
    private void setNameBaseInternalUnprotected(Namebase value) {
        setNameBaseInternalPrivate(value);
    }
    
    /**
     * The name base of this node.
     */
    private void setNameBaseInternalPrivate(Namebase value) {
        // Stores the name-base reference as a relative difference, with 0 for null. The field is
        // always present, so no flag bit changes.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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

        /*
         * Skip the first part.
         */
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Metadata and permissions are skipped only when present.
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start + 1] & 4) == 0)
            fs += packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long d;
        // A null name base is stored as 0, which the getter maps back to null.
        if (value == null)
            d = 0;
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // The record is resized by the change in packed width.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)
        ) {
            // The record moved during enlarge, so it is located again and fo is rebased.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                                         getClass().getName()
                                         + "("
                                         + getPageid()
                                         + ", "
                                         + getSlot()
                                         + ")");
            if (data[start] <= -127) {
                long refps;
                if(data[start] == -128) {
                    long v = unpackLong(data, start + 1);
                    long diff = getRelDiff(v);
                    refps = getPageAndSlot() + diff;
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
        packLong(data, fo, d);
    }
    
    /**
     * The first node of the first child for this node,
     * if this node has any children, null otherwise.
     */
    @Override
    protected DomNode getFirstChildRef() {
        // Guarded read of the first-child reference.
        checkReadAuthority();
        return getFirstChildRefPrivate();
    }
    
    /**
     * The first node of the first child for this node,
     * if this node has any children, null otherwise.
     */
    private DomNode getFirstChildRefUnprotected() {
        // Authority-free read of the first child, used by addAllReferences.
        return getFirstChildRefPrivate();
    }
    
    
    /**
     * The first node of the first child for this node,
     * if this node has any children, null otherwise.
     */
    private DomNode getFirstChildRefPrivate() {
        // Reads the first-child reference, stored right after the name base. A stored 0 means the
        // node has no children.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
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
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start + 1] & 4) == 0)
            fs += packedLongLen(data, fs);
        // Steps over the name-base reference.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        if (d == 0)
            return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The child is wrapped as a DomNode at the decoded page and slot.
        return DomNode.newDomNode(idpage, idslot);
    }
	/**
	 * Stores the first-child reference after the name base as a relative difference, with 0 for
	 * null.
	 */
	private void setFirstChildRefPrivate(DomNode value) {
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		// a[start] < -126 is the same forwarding-stub test as <= -127 elsewhere.
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		{
			int fs=start;
			// Here oldlen serves as a scratch width for each field the cursor steps over. Its
			// final value is replaced below by the width read at fo.
			oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&64)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&32)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			// This last step skips the name base, leaving fo at the first-child field.
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo=fs;
			assert fo<end;
		}
		// oldlen now becomes the packed width of the stored first-child reference itself.
		oldlen=packedLongLen(a,fo);
		long d;
		// No child is encoded as 0.
		if (value==null) d=0; 
		else {
			// The assertion rejects a reference from this node to itself.
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0: diff;
			d=getAbsDiff(diff);
		}
         
		int len=packedLongLen(d);
		// The record is resized by the difference between the new and old packed widths.
		if (len<oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
		} 
        
		else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
			// The record moved during enlarge, so fo is rebased from its distance to the old
			// start.
			int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			if (a[start]<-126) {
				long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
				slotpage=getPageFromPS(refps);
				a=slotpage.getDataReadWrite();
				slot=getSlotFromPS(refps);
				assert slot<Page.readUnsignedShort(a,27):slot;
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				assert end>start;
			}
			fo=start+relative;
		} 
		packLong(a,fo,d);
	}
	
	protected void setFirstChildRef(DomNode value) {
        // Guarded write of the first-child reference.
        checkWriteAuthority();
		setFirstChildRefPrivate(value);
		
	}
	private void setFirstChildRefUnprotected(DomNode value) {
		setFirstChildRefPrivate(value);
	}
	/**
	 * Reads the last-child reference, stored after the first-child reference. A stored 0 means
	 * there are no children.
	 */
	private DomNode getLastChildRefPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&64)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		if ((a[start+1]&32)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		if ((a[start+1]&8)==0) fs+=packedLongLen(a,fs);
		if ((a[start+1]&4)==0) fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		// The name base and the first child are skipped, in that order.
		fs += packedLongLen(a,fs);
		assert fs<end;
		long d=unpackLong(a,fs);
		if (d==0L) return null;
		long diff=getRelDiff(d);
		long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return DomNode.newDomNode(idpage,idslot);
	}
	protected DomNode getLastChildRef()
	{
		// Guarded read of the last-child reference.
		checkReadAuthority();
		return getLastChildRefPrivate();
	}
	private DomNode getLastChildRefUnprotected()
	{
		// Authority-free read of the last child, used by addAllReferences.
		return getLastChildRefPrivate();
	}
	
	/**
	 * Stores the last-child reference after the first child as a relative difference, with 0 for
	 * null.
	 */
	private void setLastChildRefPrivate(DomNode value) {
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		{
			int fs=start;
			oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&64)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&32)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			// Skipping the first-child reference leaves fo at the last-child field.
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo=fs;
			assert fo<end;
		}
		// oldlen is the packed width of the stored last-child reference.
		oldlen=packedLongLen(a,fo);
		long d;
		if (value==null) d=0; 
		else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0:diff;
			d=getAbsDiff(diff);
		}
		int len=packedLongLen(d);
		// The record is resized by the change in packed width before the new reference is written.
		if (len<oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
			}
			else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
				// The record moved during enlarge, so fo is rebased.
				int relative=fo-start;
				slotpage=getPage();
				a=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (a[start]<-126) {
					long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
					slotpage=getPageFromPS(refps);
					a=slotpage.getDataReadWrite();
					slot=getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(a,27):slot;
					offset=getOffset(a,slot);
					start=Page.readUnsignedShort(a,offset);
					end=Page.readUnsignedShort(a,offset-2);
					assert end>start;
				}
				fo=start+relative;
			} 
			packLong(a,fo,d);
			
	}
	
	
	protected void setLastChildRef(DomNode value) {
        // Guarded write of the last-child reference.
        checkWriteAuthority();
        setLastChildRefPrivate(value);
	}
	private void setLastChildRefUnprotected(DomNode value) {
        setLastChildRefPrivate(value);
	}
	/**
	 * Reads the index-list head, stored after the last-child reference. A stored 0 means the list
	 * is empty.
	 */
	private IndexListNode getIndexListHeadPrivate() {
		checkInterrupt();
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&64)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		if ((a[start+1]&32)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		if ((a[start+1]&8)==0) fs+=packedLongLen(a,fs);
		if ((a[start+1]&4)==0) fs+=packedLongLen(a,fs);
		// The name base, first child and last child are skipped.
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		assert fs<end;
		long d=unpackLong(a,fs);
		if (d==0L) return null;
		long diff=getRelDiff(d);
		long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		// The head node is wrapped as an IndexListNode at the decoded page and slot.
		return IndexListNode.newIndexListNode(idpage,idslot);
	}
	public IndexListNode getIndexListHead() {
		// Guarded read of the index-list head.
		checkReadAuthority();
		return getIndexListHeadPrivate();
	}
	private IndexListNode getIndexListHeadUnprotected() {
		// Authority-free read of the index-list head, used by addAllReferences and by the
		// deserialization step that fills the field.
		return getIndexListHeadPrivate();
	}
	/**
	 * Stores the index-list head after the last child as a relative difference, with 0 for null.
	 */
	private void setIndexListHeadPrivate(IndexListNode value) {
		Page slotpage = getPage();
        byte[] a = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] < -126) {
            long oid2 = (a[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(a, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(oid2);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(oid2);
            assert slot < Page.readUnsignedShort(a, 27): slot;
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset-2);
            assert end > start;
        }
		int oldlen = 0;
		int fo = 0;
		{
            
			int fs = start;
            oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
            if ((a[start+1] & 64) == 0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
            if ((a[start+1] & 32) == 0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
            if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
            if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
            oldlen=packedLongLen(a,fs);
            fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			// Skipping the last child leaves fo at the index-list head.
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo = fs;
			assert fo < end;
		}
		// oldlen is the width of the stored head reference.
		oldlen=packedLongLen(a,fo);
		long d;
        if (value == null) {
            d = 0L;
        } else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
            assert diff!=0 : diff;
			d = getAbsDiff(diff);
		}
         
		int len=packedLongLen(d);
        // The record is resized by the difference in packed widths.
        if (len < oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
		} 
        
		else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
			// The record moved during enlarge, so it is located again and fo is rebased.
			int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset - 2);
			if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
            if (a[start] < -126) {
                long oid2 = (a[start] == -128) ? (getPageAndSlot() +  getRelDiff(unpackLong(a, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(oid2);
                a = slotpage.getDataReadWrite();
                slot = getSlotFromPS(oid2);
                assert slot < Page.readUnsignedShort(a, 27): slot;
                offset = getOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset-2);
                assert end > start;
            }
			fo=start+relative;
		} 
		packLong(a,fo,d);
	}
	
	public void setIndexListHead(IndexListNode value) {
        // Guarded write of the index-list head.
        checkWriteAuthority();
        setIndexListHeadPrivate(value);
	}
	
	private void setIndexListHeadUnprotected(IndexListNode value) {
        setIndexListHeadPrivate(value);
    }
	
	/**
	 * Reads the database reference, stored after the index-list head. A stored 0 means there is
	 * none.
	 */
	private DatabaseImpl getDatabaseRefPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&64)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		if ((a[start+1]&32)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		if ((a[start+1]&8)==0) fs+=packedLongLen(a,fs);
		if ((a[start+1]&4)==0) fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		// Steps over the index-list head.
		fs+=packedLongLen(a,fs);
		assert fs<end;
		long d=unpackLong(a,fs);
		if (d==0L) return null;
		long diff=getRelDiff(d);
		long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		// The database object is built by DatabaseImpl.createAt at the decoded page and slot.
		return DatabaseImpl.createAt(idpage,idslot);
	}
	DatabaseImpl getDatabaseRef()
	{
		// Guarded read of the database reference.
		checkReadAuthority();
		return getDatabaseRefPrivate();
	}
	protected DatabaseImpl getDatabaseRefUnprotected()
	{
		// Authority-free read of the database reference, used by addAllReferences.
		return getDatabaseRefPrivate();
	}
	/**
	 * Stores the database reference after the index-list head as a relative difference, with 0 for
	 * null.
	 */
	private void setDatabaseRefPrivate(DatabaseImpl value) {
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		{
			int fs=start;
			oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&64)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&32)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			// Skipping the index-list head leaves fo at the database reference.
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo=fs;
			assert fo<end;
		}
		oldlen=packedLongLen(a,fo);
		long d;
		// A null database is stored as 0.
		if (value==null) d=0; 
		else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0:diff;
			d=getAbsDiff(diff);
		}
         
		int len=packedLongLen(d);
		// The record is resized by the change in packed width.
		if (len<oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
		} 
        
		else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
			// The record moved during enlarge, so fo is rebased.
			int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			if (a[start]<-126) {
				long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
				slotpage=getPageFromPS(refps);
				a=slotpage.getDataReadWrite();
				slot=getSlotFromPS(refps);
				assert slot<Page.readUnsignedShort(a,27):slot;
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				assert end>start;
			}
			fo=start+relative;
		} 
		packLong(a,fo,d);
	}

    @Override
    void setDatabaseRef(DatabaseImpl value) {
        // Guarded write of the database reference.
        checkWriteAuthority();
        setDatabaseRefPrivate(value);
    }

    @Override
    protected void setDatabaseRefUnprotected(DatabaseImpl value) {
        // Authority-free write of the database reference.
        setDatabaseRefPrivate(value);
    }

    /**
     * Reads lastId, a plain packed long stored after the database reference. It is a number rather
     * than a reference, so it is returned exactly as stored, 0 included.
     */
    private long getLastIdPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        // Steps over the database reference.
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        return unpackLong(bytes, fs);
    }

    @Override
    public long getLastId() {
        // Guarded read of lastId.
        checkReadAuthority();
        return getLastIdPrivate();
    }

    private long getLastIdUnprotected() {
        // Authority-free read of lastId.
        return getLastIdPrivate();
    }

    /**
     * Replaces lastId, resizing the record when the new value packs wider or narrower than the old
     * one.
     */
    private void setLastIdPrivate(long value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        // oldlen is the width of the stored lastId. For example, raising lastId from a value that
        // packs into one byte to one that packs into two grows the record by one byte at fo.
        oldlen = packedLongLen(bytes, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fo, len - oldlen)) {
                // The record moved during enlarge, so it is located again and fo is rebased.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                if (bytes[start] <= -127) {
                    long refps;
                    refps = (bytes[start] == -128) ? getPageAndSlot()
                            + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(bytes, fo, value);
    }

    @Override
    public void setLastId(long value) {
        // Guarded write of lastId.
        checkWriteAuthority();
        setLastIdPrivate(value);
    }

    @Override
    public void setLastIdUnprotected(long value) {
        // Authority-free write of lastId, used by the deserialization step for the index-list
        // head.
        setLastIdPrivate(value);
    }

    /**
     * Reads the catalog reference, stored after lastId. A stored 0 means there is none.
     */
    private DomCatalog getCatalogRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        // Steps over lastId to reach the catalog reference.
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        long otheref = unpackLong(bytes, fs);
        if (otheref == 0)
            return null;
        long diff = getRelDiff(otheref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The referenced catalog is wrapped through newDomCatalog at the decoded page and slot.
        return DomCatalog.newDomCatalog(idpage, idslot);
    }

    @Override
    DomCatalog getCatalogRef() {
        // Guarded read of the catalog reference.
        checkReadAuthority();
        return getCatalogRefPrivate();
    }

    /**
     * Authority-free read of the catalog reference, used by addAllReferences.
     */
    private DomCatalog getCatalogRefUnprotected() {
        return getCatalogRefPrivate();
    }

    /**
     * Stores the catalog reference after lastId as a relative difference, with 0 for null.
     */
    private void setCatalogRefPrivate(DomCatalog value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        // Skipping lastId leaves fo at the catalog reference.
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(bytes, fo);
        long otheref;
        // A null catalog is stored as 0. Otherwise the assertion rejects a self-reference before
        // the difference is encoded.
        if (value == null) {
            otheref = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            otheref = getAbsDiff(diff);
        }
        int len = packedLongLen(otheref);
        // The record is resized by the change in packed width.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fo, len - oldlen)) {
                // The record moved during enlarge, so fo is rebased.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                if (bytes[start] <= -127) {
                    long refps;
                    refps = (bytes[start] == -128) ? getPageAndSlot()
                            + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(bytes, fo, otheref);
    }

    @Override
    void setCatalogRef(DomCatalog value) {
        // Guarded write of the catalog reference.
        checkWriteAuthority();
        setCatalogRefPrivate(value);
    }

    @Override
    protected void setCatalogRefUnprotected(DomCatalog value) {
        setCatalogRefPrivate(value);
    }

    /**
     * Returns null when flag 0x10 is set. Otherwise it reads the child segment id after the
     * catalog reference, as a length-prefixed string that is either inline or an 8-byte big-string
     * id.
     */
    private String getChildSegmentIdInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 16) != 0)
            return null;
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        // Steps over the catalog reference.
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        // The length prefix is packed. fs moves past it by the prefix's own width, and stringend
        // marks the end of the stored bytes.
        int stringlength = unpackInt(bytes, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        String fieldValue;
        // A zero first byte in a non-empty field means the text is stored out of line under the id
        // that follows.
        if ((bytes[fs] == 0) && (stringend > fs)) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            fieldValue = unpackBigString(getSession(), stringId);
        } else {
            fieldValue = Page.decodeString(bytes, fs, stringend);
        }
        return fieldValue;
    }

    @Override
    protected String getChildSegmentIdInternal() {
        // Guarded read of the child segment id.
        checkReadAuthority();
        return getChildSegmentIdInternalPrivate();
    }

    private String getChildSegmentIdInternalUnprotected() {
        return getChildSegmentIdInternalPrivate();
    }

    /**
     * Writes the child segment id with the same inline or big-string rules as the name, using flag
     * 0x10 and the field after the catalog reference.
     */
    private void setChildSegmentIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // assume that it is not a big string
        long wasBigString = 0;
        // An absent id becomes present by clearing 0x10. Its field has zero width until enlarge
        // adds room.
        if ((bytes[start + 1] & 16) != 0) {
            bytes[start + 1] &= ~16;
        } else {
            int fs = start;
            fs += 3;
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 64) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            if ((bytes[start + 1] & 32) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if ((bytes[start + 1] & 8) == 0) {
                fs += packedLongLen(bytes, fs);
            }
            if ((bytes[start + 1] & 4) == 0) {
                fs += packedLongLen(bytes, fs);
            }
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            // Skipping the catalog reference leaves fo at the child-segment-id field.
            fs += packedLongLen(bytes, fs);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen is the prefix width plus the stored length. For example, a one-byte prefix
            // holding 12 gives 13.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // An 8-byte field starting with 0 holds a big-string id, which is remembered for the
            // update below.
            if ((bytes[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        // A null id sets 0x10 and removes the old field bytes.
        if (value == null) {
            bytes[start + 1] |= 16;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fo, oldlen);
            }
        } else {
            // fo is still 0 only when the id was absent before, so its offset is computed now.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += packedLongLen(bytes, fs);
                fs += packedIntLen(bytes, fs);
                if ((bytes[start + 1] & 64) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                if ((bytes[start + 1] & 32) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                if ((bytes[start + 1] & 8) == 0) {
                    fs += packedLongLen(bytes, fs);
                }
                if ((bytes[start + 1] & 4) == 0) {
                    fs += packedLongLen(bytes, fs);
                }
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fo = fs;
            }
            // Page.encodedLength gives the inline size, used to decide between inline and
            // out-of-line storage.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // The same one-fifth-of-page threshold as for the name decides between inline and
            // out-of-line storage.
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            // The prefix holds the stored width (8 for a big string), and the total field width
            // adds the prefix's packed size.
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The record is resized by the difference between the new and old field widths.
            if (len < oldlen) {
                shrinkObject(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(bytes, slot, fo, len - oldlen)) {
                    // The record moved during enlarge, so it is located again and fo is rebased.
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                                MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid() + ", "
                                        + getSlot() + ")");
                    if (bytes[start] <= -127) {
                        long refps;
                        refps = (bytes[start] == -128) ? getPageAndSlot()
                                + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readUnsignedShort(bytes, offset);
                        end = Page.readUnsignedShort(bytes, offset - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
            // pack the length prefix
            packInt(bytes, fo, stringlength);
            // fo moves past the prefix to the first text or id byte.
            fo += stringlengthlength;
            if (bigString) {
                // When replacing an existing big string, the id in the slot stays and the stored
                // text is rewritten.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // A new big string is packed first, then its id is written into a freshly
                    // fetched buffer.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    bytes = slotpage.getDataReadWrite();
                    setBigStringId(bytes, fo, stringId);
                }
            } else {
                // The old out-of-line string is deleted when the new value fits inline.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fo, value);
            }
        }
    }

    @Override
    protected void setChildSegmentIdInternal(String value) {
        // Guarded write of the child segment id.
        checkWriteAuthority();
        setChildSegmentIdInternalPrivate(value);
    }

    private void setChildSegmentIdInternalUnprotected(String value) {
        // Authority-free setter, used by the deserialization step for the index-list head.
        setChildSegmentIdInternalPrivate(value);
    }
    /**
     * Reads the version-spaces list head, stored after the optional child segment id. A stored 0
     * means the list is empty.
     */
    private com.minetra.dom.VersionSpacesListNode getVersionSpacesListHeadPrivate() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // the record may be forwarded to another page and slot
        if (data[start] <= (byte)0x81) {
            // The (byte)0x81 in the test above is -127, so it matches the same two stub markers as
            // the other accessors.
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip the fields stored before this one; flag bits in data[start+1] mark absent fields
        int fs;
        fs = start;
        fs += 3;
        int fo;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The child segment id is skipped, prefix plus stored length, only when 0x10 is clear.
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
        assert fo < end;
        long d = unpackLong(data, fo);
        // 0 is the null marker for this mandatory reference.
        if (d == 0) return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.dom.VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
    }
    @Override
    /*package*/ com.minetra.dom.VersionSpacesListNode getVersionSpacesListHead() {
        // Guarded read of the version-spaces head.
        checkReadAuthority();
        return getVersionSpacesListHeadPrivate();
    }
    private com.minetra.dom.VersionSpacesListNode getVersionSpacesListHeadUnprotected() {
        // Authority-free read, used by addAllReferences.
        return getVersionSpacesListHeadPrivate();
    }

    /**
     * Stores the version-spaces head after the child segment id as a relative difference, with 0
     * for null.
     */
    private void setVersionSpacesListHeadPrivate(com.minetra.dom.VersionSpacesListNode value) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        int fo = 0;
        int fs;
        fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The child segment id is skipped only when present, leaving fo at the version-spaces
        // head.
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
        assert fo < end;
        // oldlen is the width of the stored head reference.
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // The record is resized by the change in packed width.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // the record moved: locate it again and restore the field offset
                int relative = fo - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= (byte)0x81) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // The field keeps its distance from the record start, so the offset is reapplied
                // to the new start.
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
    }
    @Override
    /*package*/ void setVersionSpacesListHead(com.minetra.dom.VersionSpacesListNode value) {
        // Guarded write of the version-spaces head.
        checkWriteAuthority();
        setVersionSpacesListHeadPrivate(value);
    }
    private void setVersionSpacesListHeadUnprotected(com.minetra.dom.VersionSpacesListNode value) {
        // Authority-free write, used by the deserialization step that follows the index-list head.
        setVersionSpacesListHeadPrivate(value);
    }
    /**
     * Returns null when flag 0x02 is set. Otherwise it follows the relative reference after the
     * version-spaces head, without a 0 test, because absence is carried by the flag.
     */
    private com.minetra.dom.SegmentId getSegmentIdListHeadPrivate() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // flag 0x02 marks an absent segment id list head
        if ((data[start+1]&(byte)0x02) != 0) return null;
        // The walk below repeats the version-spaces getter's route and then skips that head too.
        int fs;
        fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // Steps over the version-spaces head.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.dom.SegmentId.newSegmentId(idpage, idslot);
    }
    @Override
    /*package*/ com.minetra.dom.SegmentId getSegmentIdListHead() {
        // Guarded read of the segment-id list head.
        checkReadAuthority();
        return getSegmentIdListHeadPrivate();
    }
    private com.minetra.dom.SegmentId getSegmentIdListHeadUnprotected() {
        // Authority-free read, used by addAllReferences.
        return getSegmentIdListHeadPrivate();
    }

    /**
     * Optional like metadata, under flag 0x02. A null value flags the field absent and removes it,
     * while a non-null value clears the flag and stores a relative reference.
     */
    private void setSegmentIdListHeadPrivate(com.minetra.dom.SegmentId value) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        int fo = 0;
        // An absent field becomes present by clearing 0x02, starting with zero width.
        if ((data[start+1]&(byte)0x02) != 0) {
            data[start+1] &= ~(byte)0x02;
        } else {
            int fs;
            fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start+1]&(byte)0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start+1]&(byte)0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x08) == 0)
                fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x04) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x10) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            // Skipping the version-spaces head leaves fo at this field.
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // For null, 0x02 is set and any old bytes are cut out.
        if (value == null) {
            int fs;
            fs = start+1;
            data[fs] |= (byte)0x02;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }
        // The reference is the encoded difference from this object's page-and-slot. The assertion
        // rejects a self-reference.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // fo is computed here only when the field was absent before.
        if (fo == 0) {
            int fs;
            fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start+1]&(byte)0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start+1]&(byte)0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x08) == 0)
                fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x04) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x10) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        // The record is resized by the change in packed width.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // the record moved: locate it again and restore the field offset
                int relative = fo - start;

                // The record moved during enlarge, so it is located again from this object's own
                // page and slot.
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= (byte)0x81) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
    }
    @Override
    /*package*/ void setSegmentIdListHead(com.minetra.dom.SegmentId value) {
        // Guarded write of the segment-id list head.
        checkWriteAuthority();
        setSegmentIdListHeadPrivate(value);
    }
    private void setSegmentIdListHeadUnprotected(com.minetra.dom.SegmentId value) {
        // Authority-free write, used by the deserialization step for the version-spaces head.
        setSegmentIdListHeadPrivate(value);
    }
    /**
     * Returns null when flag 0x01 is set. Otherwise it follows the reference after the segment-id
     * list head, or after the version-spaces head when that list head is absent.
     */
    private com.minetra.dom.SegmentId getDescendantSegmentIdListHeadPrivate() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // flag 0x01 marks an absent descendant segment id list head
        if ((data[start+1]&(byte)0x01) != 0) return null;
        int fs;
        fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        // The segment-id list head is skipped only when 0x02 is clear.
        if ((data[start+1]&(byte)0x02) == 0)
            fs += packedLongLen(data, fs);
        assert fs < end;
        // No 0 test is made, because absence is carried by flag 0x01.
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.dom.SegmentId.newSegmentId(idpage, idslot);
    }
    @Override
    /*package*/ com.minetra.dom.SegmentId getDescendantSegmentIdListHead() {
        // Guarded read of the descendant segment-id list head.
        checkReadAuthority();
        return getDescendantSegmentIdListHeadPrivate();
    }
    private com.minetra.dom.SegmentId getDescendantSegmentIdListHeadUnprotected() {
        // Authority-free read, used by addAllReferences.
        return getDescendantSegmentIdListHeadPrivate();
    }

    /**
     * Optional field under flag 0x01, handled like metadata. A null value sets the flag and
     * removes the bytes; a non-null value clears it and stores a relative reference.
     */
    private void setDescendantSegmentIdListHeadPrivate(SegmentId value) {
        /*
         * Slot data: descendantSegmentIdListHead(SegmentId)
         */
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // valueOffset stays 0 when the field was absent, which marks that its offset still has to
        // be computed.
        int oldlen = 0, valueOffset = 0;
        if ((data[start + 1] & 1) != 0)
            data[start + 1] &= ~1; /*
                                     * reset descendantSegmentIdListHead null
                                     * bit
                                     */
        else {
            int pos = start + 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 4) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            // Skips the segment-id list head when present. What remains is the descendant field.
            if ((data[start + 1] & 2) == 0)
                pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        // For null, the field is flagged absent and its bytes are removed.
        if (value == null) {
            data[start + 1] |= 1; /* set descendantSegmentIdListHead null bit */
            if (oldlen != 0)
                shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }
        // The difference to the target is encoded. A self-reference would be 0 and is rejected by
        // the assertion.
        long diff = (value.getPageAndSlot() - getPageAndSlot());
        assert (diff != 0) : diff;
        long absDiff = getAbsDiff(diff);
        // Offset computation for a field that was absent before this call.
        if (valueOffset == 0) {
            int pos = start + 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 4) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedLongLen(data, pos);
            valueOffset = pos;
        }
        int len = packedLongLen(absDiff);
        // The record is resized by the difference between new and old packed widths.
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen)) {
            // The record moved during enlarge, so valueOffset is rebased from its distance to the
            // start.
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        packLong(data, valueOffset, absDiff);
    }

    @Override
    void setDescendantSegmentIdListHead(SegmentId value) {

        // Guarded write of the descendant segment-id list head.
        checkWriteAuthority();
        setDescendantSegmentIdListHeadPrivate(value);
    }

    private void setDescendantSegmentIdListHeadUnprotected(SegmentId value) {

        // Authority-free write, used by the deserialization step for the segment-id list head.
        setDescendantSegmentIdListHeadPrivate(value);
    }

    /**
     * Returns null when flag 0x80 is set. The default catalog item is the last field and has no
     * length prefix: it runs from its offset to the record end, inline or as an 8-byte big-string
     * id.
     */
    private String getDefaultCatalogItemPrivate() {

        checkInterrupt();
        /*
         * Slot data: defaultCatalogItem(String)
         */
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 128) != 0)
            return null; /* defaultCatalogItem null? */
        int pos = start + 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 64) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 32) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 8) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 1] & 4) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 16) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 2) == 0)
            pos += packedLongLen(data, pos);
        // The descendant list head is skipped only when 0x01 is clear. pos is then the start of
        // the default item.
        if ((data[start + 1] & 1) == 0)
            pos += packedLongLen(data, pos);
        // With no length prefix, the record end is the string end. For example, a field at 250 in
        // a record ending at 262 holds 12 bytes.
        int stringend = end;
        assert (pos <= end);
        assert (stringend <= end);
        // A zero first byte in a non-empty field is a big-string id, as for the prefixed strings.
        if ((data[pos] == 0) && (stringend > pos)) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);

    }

    String getDefaultCatalogItem() {

        // Guarded read of the default catalog item.
        checkReadAuthority();
        return getDefaultCatalogItemPrivate();
    }

    private String getDefaultCatalogItemUnprotected() {

        // Authority-free read of the default catalog item.
        return getDefaultCatalogItemPrivate();
    }

    /**
     * Writes the default catalog item as the last field with no length prefix, inline or as an
     * 8-byte big-string id, and updates the big-string store the same way the name setter does.
     */
    private void setDefaultCatalogItemPrivate(String value) {
        /*
         * Slot data: defaultCatalogItem(String)
         */
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0, valueOffset = 0;
        long wasBigString = 0;

        // An absent item becomes present by clearing 0x80. Its field has zero width until enlarge
        // adds room.
        if ((data[start + 1] & 128) != 0)
            data[start + 1] &= ~128; /*
                                         * reset defaultCatalogItem null bit
                                         */
        else {
            int pos = start + 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 4) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 1) == 0)
                pos += packedLongLen(data, pos);
            valueOffset = pos;

            // oldlen is every byte from the field start to the record end. A field at 250 in a
            // record ending at 260 gives 10.
            int stringlength = end - valueOffset;
            int stringstart = valueOffset;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            // An 8-byte field starting with 0 is an existing big string, whose id is kept for the
            // update below.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null item sets 0x80 and removes everything from the field start to the record end.
        if (value == null) {
            data[start + 1] |= 128; /* set defaultCatalogItem null bit */
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
        } else {
            // The offset is computed here only when the item was absent before.
            if (valueOffset == 0) {
                int pos = start + 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 64) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 1] & 4) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 1] & 1) == 0)
                    pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            // With no prefix, the field width is just the encoded length, or 8 for a big string.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            // The record is resized by the difference between the new and old widths.
            if (len < oldlen)
                shrinkObject(data, slot, valueOffset, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen)) {
                // The record moved during enlarge, so valueOffset is rebased.
                int relative = valueOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                        + ", " + getSlot() + ")");

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
            if (bigString) {
                // An existing big string keeps its id in the slot, and only its stored text is
                // rewritten.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // A new big string's id is written into a freshly fetched page buffer.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                // The out-of-line string is deleted before the inline text is written.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    void setDefaultCatalogItem(String value) {

        // Guarded write of the default catalog item.
        checkWriteAuthority();
        setDefaultCatalogItemPrivate(value);
    }

    private void setDefaultCatalogItemUnprotected(String value) {

        // Authority-free setter, used by the final deserialization step.
        setDefaultCatalogItemPrivate(value);
    }

    /**
     * Makes a wrapper for the same record as seen from another session. The page is flushed, then
     * the same page id is fetched through the target session and wrapped at the same slot.
     */
    @Override
    public DomCatalog cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DomCatalog(clonePage, getSlot());
    }

    /**
     * Writes the segment id, then the record's fields in record order up to the metadata
     * reference, and returns a chain of frames that finish the remaining fields. Mandatory
     * references that are not written here are stepped over; deserializeFields reads no values for
     * them either.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {

        // The segment id goes first, because the reader needs the segment before it can allocate a
        // page for the new record.
        serializer.writeString(getSegmentRef().getId());
        // The record is located and any forwarding stub is followed, so the continuations read
        // from the page that actually holds the record.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The three header bytes are written raw. The flag byte among them tells the reader which
        // optional fields follow in the stream.
        int pos = start;
        int byte0 = data[pos];
        serializer.writeByte((byte) byte0);
        pos++;
        int byte1 = data[pos];
        serializer.writeByte((byte) byte1);
        pos++;
        int byte2 = data[pos];
        serializer.writeByte((byte) byte2);
        pos++;

        assert (pos < end);
        // The packed id is copied byte for byte, with its width taken from the page.
        int len = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, len);
        pos += len;

        assert (pos < end);
        // The packed options are copied the same way.
        len = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len);
        pos += len;

        // The name is written only when present: an out-of-line string is expanded through
        // serializeBigString, and inline text is written as its UTF-8 bytes.
        if ((data[start + 1] & 64) == 0) {
            assert (pos < end);
            len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if ((data[pos] == 0) && (len > 0)) /* database string? */{
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else
                serializer.writeUtf8Bytes(data, pos, len);
            pos += len;
        }

        // The description follows the same rule as the name, under flag 0x20.
        if ((data[start + 1] & 32) == 0) {
            assert (pos < end);
            len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if ((data[pos] == 0) && (len > 0)) /* database string? */{
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else
                serializer.writeUtf8Bytes(data, pos, len);
            pos += len;
        }

        // The owner, parent and child-context references are unpacked only to advance pos; none of
        // them is written to the stream.
        long v0 = unpackLong(data, pos);
        pos += packedLongLen(v0);

        long v1 = unpackLong(data, pos);
        pos += packedLongLen(v1);

        long v2 = unpackLong(data, pos);
        pos += packedLongLen(v2);

        // When metadata is present, a continuation for the rest of the record is created first and
        // the metadata object step is chained in front of it. That way the metadata is serialized
        // before the walk resumes at pos.
        if ((data[start + 1] & 8) == 0) {
            long ref3 = unpackLong(data, pos);
            pos += packedLongLen(ref3);
            long diff = getRelDiff(ref3);
            long ps3 = getPageAndSlot() + diff;
            Page page3 = getPageFromPS(ps3);
            int slot3 = getSlotFromPS(ps3);
            Metadata value3 = Metadata.newMetadata(page3, slot3);
            // The continuation captures the page, record bounds and the cursor just past the
            // metadata reference.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(value3, stack);
        } else
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
        return stack;
    }

    /**
     * Resumes after the metadata object and handles the permissions entry. It then hands the
     * cursor on to the continuation for the index-list head.
     */
    private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation {
        SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // Permissions are present only when 0x04 is clear. The entry's object step is chained
            // in front of the next continuation so that it runs first.
            if ((data[start + 1] & 4) == 0) {
                long d = unpackLong(data, fs);
                fs += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
            return stack;
        }
    }

    /**
     * Resumes after the permissions entry. It steps over the name base and the first- and
     * last-child references without writing them, then emits an object step for the index-list
     * head.
     */
    private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation {
        SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // The cursor fs, the page and the record bounds come from FieldSerializerContinuation,
            // as captured when this frame was built.
            long packed1 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed1);
            long packed2 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed2);
            long packed3 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed3);
            // packed4 is the index-list head reference.
            long packed4 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed4);
            IndexListNode value;
            // Unlike the flagged references, the index-list head always produces an object step,
            // with a null value when the stored reference is 0. The deserializer matches this by
            // always reading a type byte for it.
            if (packed4 == 0L) {
                value = null;
            } else {
                long diff = DomCatalogStore.getRelDiff(packed4);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                value = IndexListNode.newIndexListNode(idpage, idslot);
            }
            stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }
    }

    /**
     * Resumes after the index-list head. It steps over the database and catalog references, writes
     * lastId and the child segment id, and emits an object step for the version-spaces head.
     */
    private class SerializerContinuationIndexListHead extends FieldSerializerContinuation {
        SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // packed1 is the database reference, which is skipped.
            long packed1 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed1);
            assert fs < end;
            // lastId is copied raw from the page, with its packed width taken from the data.
            int len = DomCatalogStore.packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
            // packed2 is the catalog reference, which is skipped.
            long packed2 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed2);
            // The child segment id is written only when 0x10 is clear, expanded from the
            // big-string store when it is stored out of line.
            if ((data[start + 1] & 0x10) == 0) {
                assert fs < end;
                int len1 = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len1);
                assert fs <= end;
                if (data[fs] == 0 && len1 > 0) {
                    assert len1 == 8;
                    long stringId = DomCatalogStore.getBigStringId(data, fs);
                    DomCatalogStore.serializeBigString(serializer, DomCatalogStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len1);
                }
                fs += len1;
            }
            // packed3 is the version-spaces head. As with the index-list head, an object step is
            // always pushed, holding null when the stored value is 0.
            long packed3 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed3);
            VersionSpacesListNode value;
            if (packed3 == 0L) {
                value = null;
            } else {
                long diff = DomCatalogStore.getRelDiff(packed3);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                value = VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
            }
            stack = new SerializerContinuationVersionSpacesListHead(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }
    }

    /**
     * Resumes after the version-spaces head and handles the segment-id list head.
     */
    private class SerializerContinuationVersionSpacesListHead extends FieldSerializerContinuation {
        SerializerContinuationVersionSpacesListHead(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // The segment-id list head is in the record only when 0x02 is clear. Otherwise the
            // next continuation is chained without an object step.
            if ((data[start + 1] & 2) == 0) {
                long packed = StoredObject.unpackLong(data, fs);
                fs += StoredObject.packedLongLen(packed);
                long diff = DomCatalogStore.getRelDiff(packed);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                SegmentId value = SegmentId.newSegmentId(idpage, idslot);
                stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Resumes after the segment-id list head and handles the descendant segment-id list head.
     */
    private class SerializerContinuationSegmentIdListHead extends FieldSerializerContinuation {
        SerializerContinuationSegmentIdListHead(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // The descendant head is in the record only when 0x01 is clear.
            if ((data[start + 1] & 1) == 0) {
                long packed = StoredObject.unpackLong(data, fs);
                fs += StoredObject.packedLongLen(packed);
                long diff = DomCatalogStore.getRelDiff(packed);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                SegmentId value = SegmentId.newSegmentId(idpage, idslot);
                stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Last frame of the chain. It writes the default catalog item, if any, and then the
     * post-processing and owner fields.
     */
    private class SerializerContinuationDescendantSegmentIdListHead extends FieldSerializerContinuation {
        SerializerContinuationDescendantSegmentIdListHead(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            if ((data[start + 1] & 0x80) == 0) {
                // The default item has no length prefix, so its width is whatever remains up to
                // the record end.
                int len = end - fs;
                assert fs <= end;
                // A non-empty field with a zero first byte is a big-string id and is expanded from
                // the store. Otherwise the stored bytes are written as UTF-8.
                if (data[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = DomCatalogStore.getBigStringId(data, fs);
                    DomCatalogStore.serializeBigString(serializer, DomCatalogStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
            }
            // These two calls run only after every field of the record has been written.
            DomCatalogStore.this.serializePostProcess(serializer);
            DomCatalogStore.this.serializeOwnerFields(serializer);
            // Returns the frame that was next in the chain, so serialization continues with
            // whatever followed this object.
            return stack;
        }
    }

    /**
     * Rebuilds a catalog record from the stream. It reads the segment id and the three header
     * bytes, reserves one byte per field the flags declare present, and fills the fixed fields
     * directly. The reference fields are handed to chained DeserializeStep frames that mirror the
     * serializer's continuations.
     */
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // The segment id was written first by serializeFields and selects the segment that
        // supplies the new page.
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        // Three bytes follow: the type byte, the null-flag byte and the third header byte.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // len counts 3 header bytes plus one byte for each field present. With every optional flag
        // set that is 3 + 2 + 3 + 7 + 1 = 16, the size createDomCatalog gives. With all flags
        // clear except 0x80 it is 23. The default catalog item reserves no byte, because it has no
        // prefix.
        int len = 3;
        len++;
        len++;
        if ((flags[1] & 64) == 0) len++;
        if ((flags[1] & 32) == 0) len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 8) == 0) len++;
        if ((flags[1] & 4) == 0) len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 16) == 0) len++;
        len++;
        if ((flags[1] & 2) == 0) len++;
        if ((flags[1] & 1) == 0) len++;
        // Always page type 3, the value createDomCatalog uses for non-temporary catalogs.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        byte[] a = initializeOwnerPage(page, len, OWNERTYPE_DOMCATALOG);
        int offset = getOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        // The header is copied into the record before any setter runs, so every field walk skips
        // exactly the optional fields the stream will supply.
        for (int i = 0; i < numflags; i++) {
            a[start + i] = flags[i];
        }
        // Binds this object to the new record, so the Unprotected setters below write into it.
        setPageAndSlot(page, slot);
        // Makes this object the current owner in the deserializer. The final step pops it again.
        deserializer.pushOwner(this);
        // Id and options come first, matching the raw bytes written by serializeFields.
        long value = deserializer.readLong();
        setIdInternalUnprotected(value);
        int optionsValue = deserializer.readInt();
        setOptionsUnprotected(optionsValue);
        // Name and description are read only when their flags say they were written.
        if ((flags[1] & 64) == 0) {
            String nameValue = deserializer.readString();
            setNameInternalUnprotected(nameValue);
        }
        if ((flags[1] & 32) == 0) {
            String descriptionValue = deserializer.readString();
            setDescriptionUnprotected(descriptionValue);
        }
        // The metadata reference is preceded by a type byte when present.
        if ((flags[1] & 8) == 0) {
            int type = deserializer.readByte();
            // A type byte of (byte)0x80, that is -128, means the reference was null.
            if (type == (byte)0x80) {
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                // A placeholder with no page is created from the type. Its object step is chained
                // in front of the continuation, so it runs first.
                Metadata metadataValue = Metadata.newMetadata(null, 0, type);
                stack = new DeserializerContinuationMetadataInternal(metadataValue, flags, stack);
                stack = new ObjectDeserializeStep(metadataValue, stack);
            }
        } else {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
        }
        return stack;
    }

    /**
     * Runs after the metadata object and stores the metadata reference, then reads the permissions
     * entry the same way.
     */
    private class DeserializerContinuationMetadataInternal extends DeserializeStep {
        private final Metadata value;
        private final byte[] flags;

        DeserializerContinuationMetadataInternal(Metadata value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // value is null when the stream carried no metadata object. Otherwise the reference is
            // stored before the next field is read.
            if (value != null) DomCatalogStore.this.setMetadataInternalUnprotected(value);
            if ((flags[1] & 4) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                } else {
                    // This local shadows the field of the same name, which has already been used
                    // above.
                    ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the permissions entry, then always reads a type byte for the index-list head,
     * matching the serializer, which always emits one.
     */
    private class DeserializerContinuationPermissionsInternal extends DeserializeStep {
        private final ShortMapEntry value;
        private final byte[] flags;

        DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) DomCatalogStore.this.setPermissionsInternalUnprotected(value);
            // No flag guards the index-list head, so its type byte is always present in the
            // stream.
            int type = deserializer.readByte();
            if (type == (byte)0x80) {
                stack = new DeserializerContinuationIndexListHead(null, flags, stack);
            } else {
                IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
                stack = new DeserializerContinuationIndexListHead(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the index-list head, then reads lastId and the optional child segment id, and starts
     * on the version-spaces head.
     */
    private class DeserializerContinuationIndexListHead extends DeserializeStep {
        private final IndexListNode value;
        private final byte[] flags;

        DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) DomCatalogStore.this.setIndexListHeadUnprotected(value);
            // lastId is read as a long and written through the unprotected setter.
            long lastId = deserializer.readLong();
            DomCatalogStore.this.setLastIdUnprotected(lastId);
            // The child segment id is in the stream only when 0x10 is clear.
            if ((flags[1] & 16) == 0) {
                String childSegmentId = deserializer.readString();
                DomCatalogStore.this.setChildSegmentIdInternalUnprotected(childSegmentId);
            }
            // The version-spaces head always carries a type byte, with 0x80 standing for null.
            int type = deserializer.readByte();
            if (type == (byte)0x80) {
                stack = new DeserializerContinuationVersionSpacesListHead(null, flags, stack);
            } else {
                VersionSpacesListNode value = VersionSpacesListNode.newVersionSpacesListNode(null, 0, type);
                stack = new DeserializerContinuationVersionSpacesListHead(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the version-spaces head, then handles the segment-id list head when 0x02 is clear.
     */
    private class DeserializerContinuationVersionSpacesListHead extends DeserializeStep {
        private final VersionSpacesListNode value;
        private final byte[] flags;

        DeserializerContinuationVersionSpacesListHead(VersionSpacesListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) DomCatalogStore.this.setVersionSpacesListHeadUnprotected(value);
            // With 0x02 set, no type byte was written, and the next step is chained with a null
            // value.
            if ((flags[1] & 2) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new DeserializerContinuationSegmentIdListHead(null, flags, stack);
                } else {
                    SegmentId value = SegmentId.newSegmentId(null, 0, type);
                    stack = new DeserializerContinuationSegmentIdListHead(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationSegmentIdListHead(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the segment-id list head, then handles the descendant list head when 0x01 is clear.
     */
    private class DeserializerContinuationSegmentIdListHead extends DeserializeStep {
        private final SegmentId value;
        private final byte[] flags;

        DeserializerContinuationSegmentIdListHead(SegmentId value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) DomCatalogStore.this.setSegmentIdListHeadUnprotected(value);
            if ((flags[1] & 1) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, stack);
                } else {
                    SegmentId value = SegmentId.newSegmentId(null, 0, type);
                    stack = new DeserializerContinuationDescendantSegmentIdListHead(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final step. It stores the descendant list head, reads the default catalog item when 0x80 is
     * clear, and runs post-processing and the owner fields.
     */
    private class DeserializerContinuationDescendantSegmentIdListHead extends DeserializeStep {
        private final SegmentId value;
        private final byte[] flags;

        DeserializerContinuationDescendantSegmentIdListHead(SegmentId value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) DomCatalogStore.this.setDescendantSegmentIdListHeadUnprotected(value);
            if ((flags[1] & 128) == 0) {
                String defaultCatalogItem = deserializer.readString();
                DomCatalogStore.this.setDefaultCatalogItemUnprotected(defaultCatalogItem);
            }
            // Post-processing and owner fields are read only after all record fields are in place,
            // mirroring the order of the serializer's last frame.
            DomCatalogStore.this.deserializePostProcess(deserializer);
            DomCatalogStore.this.deserializeOwnerFields(deserializer);
            // Pops the owner pushed in deserializeFields, so the deserializer's owner stack is
            // balanced once this record is complete.
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Collects every object this catalog references, using the Unprotected getters so that no
     * authority check applies. Each getter's result, null included, is passed to addReference
     * together with the seen set and the work collection.
     */
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The special owner objects are registered in seen before any field reference is followed.
        addSpecialOwnerObjects(seen);
        final DomLibrary ownerLibrary = getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, ownerLibrary);
        final DomLibrary parentLibrary = getParentLibraryRefUnprotected();
        addReference(seen, objectsToProcess, parentLibrary);
        final DomLibraryChildContext libraryChildContext = getLibraryChildContextUnprotected();
        addReference(seen, objectsToProcess, libraryChildContext);
        // Metadata, permissions and the two segment-id list heads come back as null when their
        // flag bits mark them absent.
        final Metadata metadata = getMetadataInternalUnprotected();
        addReference(seen, objectsToProcess, metadata);
        final ShortMapEntry permissions = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions);
        final Namebase nameBase = getNameBaseInternalUnprotected();
        addReference(seen, objectsToProcess, nameBase);
        final DomNode firstChild = getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, firstChild);
        final DomNode lastChild = getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, lastChild);
        final IndexListNode indexListHead = getIndexListHeadUnprotected();
        addReference(seen, objectsToProcess, indexListHead);
        final DatabaseImpl databaseRef = getDatabaseRefUnprotected();
        addReference(seen, objectsToProcess, databaseRef);
        final DomCatalog catalogRef = getCatalogRefUnprotected();
        addReference(seen, objectsToProcess, catalogRef);
        final VersionSpacesListNode versionSpacesListHead = getVersionSpacesListHeadUnprotected();
        addReference(seen, objectsToProcess, versionSpacesListHead);
        final SegmentId segmentIdListHead = getSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, segmentIdListHead);
        final SegmentId descendantSegmentIdListHead = getDescendantSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, descendantSegmentIdListHead);
        // Non-field references are added last, after every stored reference field has been passed
        // on.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
