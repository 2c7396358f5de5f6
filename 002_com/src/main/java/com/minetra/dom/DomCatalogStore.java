package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;

/*
 * Factory methods for catalogs and accessors for a catalog's id, options, name
 * and description, which read and write the catalog's slot in its page.
 */
abstract class DomCatalogStore extends DomLibrary {

	DomCatalogStore(Page page, int slot) {
		super(page, slot);
	}

	public static DomCatalog newDomCatalog(Page page, int slot) {
		return new DomCatalog(page, slot);
	}

	public static DomCatalog newDomCatalog(Page page, int slot, int type) {
		return new DomCatalog(page, slot);
	}

	/**
	 * Builds a new catalog record in slot 0 of a fresh page from the segment. The id and options
	 * are written, and name and description start as null.
	 */
	public static DomCatalog createDomCatalog(SegmentRef segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options) {
		Session session = segment.getSession();
		// The layout is a 3-byte header, then the packed id, then the packed options, then the
		// nullable fields. The order here must match the skip order used by every accessor below.
		int m = 3;
		int offsetIdInternal = m;
		m = m + packedLongLen(IdInternal); // packed long
		int offsetOptions = m;
		m = m + packedIntLen(Options); // packed int
		// Name and description take no bytes while their null flags are set, so they share one
		// offset.
		int offsetNameInternal = m;
		int offsetDescription = m;
		int offsetOwnerDomLibrary = m++; // byte
		int offsetParentLibraryRef = m++; // byte
		int offsetLibraryChildContext = m++; // byte
		int offsetMetadataInternal = m;
		int offsetPermissionsInternal = m;
		int offsetNameBaseInternal = m++; // byte
		int offsetFirstChildRef = m++; // byte
		int offsetLastChildRef = m++; // byte
		int offsetIndexListHead = m++; // byte
		int offsetDatabaseRef = m++; // byte
		int offsetLastId = m++; // byte
		int offsetCatalogRef = m++; // byte
		int offsetChildSegmentIdInternal = m;
		int offsetVersionSpacesListHead = m++; // byte
		int offsetSegmentIdListHead = m;
		int offsetDescendantSegmentIdListHead = m;
		int offsetDefaultCatalogItem = m;
		int pagetype = temporary ? 1 : 3;
		Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		// m is the record size: 3 + id length + options length + 11 one-byte fields. For example,
		// if the id and options each pack into one byte, m is 16.
		final byte[] data = initializeOwnerPage(page, m, 3);
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// Only the low 2 bits of Type and the low 6 bits of NodeType are kept. For example, Type 2
		// and NodeType 5 give 0x80 | 0x05 = 0x85.
		data[start] |= (Type & 3) << 6;
		data[start] |= (NodeType & 0x3f) << 0;
		data[start+1] = 0;
		data[start+2] = -1;
		packLong(data, start+offsetIdInternal, IdInternal);
		packInt(data, start+offsetOptions, Options);
		// These set all eight bits of byte 1. The getters read 0x40 as "name is null" and 0x20 as
		// "description is null".
		data[start+1] |= 0x40;
		data[start+1] |= 0x20;
		data[start+1] |= 0x08;
		data[start+1] |= 0x04;
		data[start+1] |= 0x10;
		data[start+1] |= 0x02;
		data[start+1] |= 0x01;
		data[start+1] |= 0x80;
		return new DomCatalog(page, slot);
	}

	private long getIdInternalPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		// A slot whose end does not exceed its start holds no record, so it is reported as error
		// 104 with the class, page id and slot.
		if (end <= start)
			throw new MinetraException(
					104,
					getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")"
			);
		// A first byte of Byte.MIN_VALUE or Byte.MIN_VALUE + 1 marks a forwarded record, and the
		// fields are read from the slot it points to.
		if (((int) data[start]) <= Byte.MIN_VALUE + 1) {
			long refps;
			// With Byte.MIN_VALUE, the packed long after the marker is a relative difference from
			// this record's own page-and-slot. Otherwise the forwarded oid is used.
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
		// The id always sits right after the 3 header bytes.
		int fs = start;
		fs += 3;
		assert fs < end;
		return unpackLong(data, fs);
	}

	/**
	 * Checks read authority before reading. The Unprotected variant reads without the check.
	 */
	private long getIdInternal() {
		checkReadAuthority();
		return getIdInternalPrivate();
	}

	@Override
	protected long getIdInternalUnprotected() {
		return getIdInternalPrivate();
	}

	private void setIdInternalPrivate(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					104,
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
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		// The field is packed with variable length, so the record is shrunk or enlarged by the
		// difference before the new value is written.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// A true result from enlarge means the record may have moved. The page, slot and
			// forwarding are resolved again, and the field position is rebuilt from its distance
			// to the record start.
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(
						104,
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
		packLong(data, fo, value);
	}

	@Override
	protected void setIdInternal(long value) {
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
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					104,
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
		// Options follow the id, so the id's packed length must be skipped first.
		fs += packedLongLen(data, fs); // packed long
		assert fs < end;
		return unpackInt(data, fs);
	}

	@Override
	public int getOptions() {
		checkReadAuthority();
		return getOptionsPrivate();
	}

	@Override
	protected int getOptionsUnprotected() {
		return getOptionsPrivate();
	}

	private void setOptionsPrivate(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					104,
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
		fs += packedLongLen(data, fs); // packed long
		fo = fs;
		assert fo < end;
		oldlen = packedIntLen(data, fo);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(
						104,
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
					104,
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
		// The name bytes exist only while flag 0x40 is clear.
		if ((data[start+1] & 0x40) != 0)
			return null;
		int fs = start;
		fs += 3;
		fs += packedLongLen(data, fs); // packed long
		fs += packedIntLen(data, fs); // packed int
		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength); // packed int
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// A non-empty string whose first byte is 0 holds an 8-byte big-string id instead of the
		// text. This means inline text never starts with a 0 byte when it is non-empty.
		if (((int) data[fs]) == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.unpackString(data, fs, stringend);
	}

	private String getNameInternal() {
		checkReadAuthority();
		return getNameInternalPrivate();
	}

	@Override
	protected String getNameInternalUnprotected() {
		return getNameInternalPrivate();
	}

	private void setNameInternalPrivate(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					104,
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
		long wasBigString = 0;
		// The null flag is cleared before any bytes are inserted. In that case fo and oldlen stay
		// 0, meaning the name currently occupies no bytes.
		if ((data[start+1] & 0x40) != 0)
			data[start+1] &= (0x40 ^ (-1));
		else {
			int fs = start;
			fs += 3;
			fs += packedLongLen(data, fs); // packed long
			fs += packedIntLen(data, fs); // packed int
			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// The old big-string id is remembered so it can be repacked or deleted once the new
			// value is known.
			if (((int) data[stringstart]) == 0 && stringlength > 0) {
				assert stringlength == 8: stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		if (value == null) {
			data[start+1] |= 0x40; // null String
			// The null flag is set and every old name byte is removed. When the name was already
			// null there is nothing to remove.
			if (oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
			// fo is 0 only when the name was null. The insertion point is then right after the
			// options.
			if (fo == 0) {
				int fs = start;
				fs += 3;
				fs += packedLongLen(data, fs); // packed long
				fs += packedIntLen(data, fs); // packed int
				fo = fs;
			}
			int len = Page.packedLength(value);
			boolean bigString = false;
			// Strings packing to more than a fifth of the page are stored out of line, leaving
			// only an 8-byte id in the record. For example, on a 4096-byte page anything over 819
			// bytes goes out of line.
			if (len > getPageSize() / 5) {
				bigString = true;
				len = 8; // storage of a long
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
							104,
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
			// The length prefix comes first. For a big string it is 8, which lets the readers
			// recognise the id.
			packInt(data, fo, stringlength); // packed int
			fo += stringlengthlength;
			if (bigString) {
				// An existing big string keeps its id and is repacked under it, so the record
				// needs no resize.
				if (wasBigString != 0)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// The buffer is fetched again after the big-string call instead of reusing
					// data, so the id is written into the current writable copy.
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// The buffer is fetched again after deleting the old big string, before the
					// inline text is written.
					data = slotpage.getDataReadWrite();
				}
				Page.packString(data, fo, value);
			}
		}
	}

	@Override
	protected void setNameInternal(String value) {
		checkWriteAuthority();
		setNameInternalPrivate(value);
	}

	private void setNameInternalUnprotected(String value) {
		setNameInternalPrivate(value);
	}

	/*
	 * public String getDescription()
	 * @return String
	 */

	private String getDescriptionPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(
					104,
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
		// The name is skipped only when present: its length prefix plus its payload.
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength); // packed int
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if (((int) data[fs]) == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.unpackString(data, fs, stringend);
	}

	@Override
	public String getDescription() {
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private String getDescriptionUnprotected() {
		return getDescriptionPrivate();
	}

}
