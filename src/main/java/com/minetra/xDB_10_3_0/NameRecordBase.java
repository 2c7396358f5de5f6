/*
 * Stores a name record as one slot inside a page: a flag byte, an optional length-prefixed name,
 * then two packed relative references, one to a BranchNode and one to an AttrRef. A name whose
 * encoding exceeds half a page is held out of line, with an 8-byte big-string id in its place.
 * Every accessor first resolves the slot, following a forwarding marker (-128 or -127 in the first
 * byte) to where the bytes actually live. It then walks the fields in that fixed order, so each
 * field's offset depends on the lengths of the fields before it. Writers resize the record in
 * place and locate it again when enlarging moved it.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class NameRecordBase extends StoredObject {
	NameRecordBase(Page page, int slot) {
		super(page, slot);
	}

	public static VersionSpace attach(Page page, int slot) {
		return new VersionSpace(page, slot);
	}

	public static VersionSpace attachTyped(Page page, int slot, int type) {
		return new VersionSpace(page, slot);
	}

	/**
	 * Sizes the record before allocating it: one flag byte, then for a non-null name its packed
	 * length plus its bytes (or 8 for a big-string id), then one byte each for the two reference
	 * fields. For example, a name whose encoding is 10 bytes and whose packed length fits in 1
	 * byte gives len = 1 + 1 + 10 + 1 + 1 = 14.
	 */
	public static VersionSpace create(DomBasicLibraryChild _owner, String _Name) {
		Session session = _owner.getSession();
		int len = 1;
		int offsetName = len;
		int lengthName = 0;
		boolean bigName = false;
		// The packed name length always sits right after the flag byte, at offset 1 from the
		// record start.
		int offsetlengthName = len;
		if (_Name != null) {
			lengthName = Page.encodedLength(_Name);
			// names larger than half a page are stored out of line as a big string id
			if (lengthName > session.getPageSize() / 2) {
				bigName = true;
				lengthName = 8;
			}
			len += packedIntLen(lengthName);
			offsetName = len;
			len += lengthName;
		}
		int offsetBranchListHead = len;
		len++;
		int offsetVersionListHead = len;
		len++;
		// ps packs a page and a slot into one long; it is split into its page and slot just below.
		long ps = allocateObject(session, _owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// start is the record's first byte within the page, read from the slot's offset entry.
		int start = Page.readUnsignedShort(data, offset);
		// The flag byte starts as 0x3f; being positive, it can never equal the -128 or -127
		// forwarding markers that the readers test for.
		data[start] = 0x3f;
		if (_Name == null) {
			// 0x40 in the flag byte marks a null name
			data[start] |= 0x40;
		} else {
			packInt(data, start + offsetlengthName, lengthName);
			// Readers recognise the out-of-line form by a zero first byte in a name field of
			// nonzero length, so the field then holds exactly the 8-byte id.
			if (bigName) {
				long ownerId = _owner.getPageid();
				long stringId = packBigString(session, ownerId, _Name);
				// The writable buffer is fetched again after packBigString, so that the id is
				// written into the page's current array.
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetName, stringId);
			} else {
				Page.writeString(data, start + offsetName, _Name);
			}
		}
		return new VersionSpace(page, slot);
	}

	/**
	 * Opens the owner from the page named by the stored owner id, always at slot 0.
	 */
	DomBasicLibraryChild getOwner() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	}

	/**
	 * Returns null when the 0x40 flag is set; otherwise it decodes the inline bytes, or fetches
	 * the out-of-line string when the field holds a big-string id.
	 */
	private String readName() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// end is read from the two bytes before the start entry; end <= start means the slot holds
		// no bytes and raises error 104 naming the class, page and slot.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		// the slot only holds a reference: follow it to the actual object data
		if (data[start] <= -127) {
			long refps;
			// With -128 the target is stored as a packed relative distance from this object's own
			// page-and-slot value; otherwise (-127) the base class supplies the forwarded id.
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		if ((data[start] & 0x40) != 0) {
			return null;
		}
		int fs = start;
		++fs;
		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// A zero first byte with a nonzero length marks the big-string id form; an empty name
		// (length 0) skips this test and decodes an empty range.
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	/**
	 * Checks read authority first; readName itself only checks for interruption.
	 */
	public String getName() {
		checkReadAuthority();
		return readName();
	}

	/**
	 * Rewrites the name field in place. The record is resized by the difference between the old
	 * field size (packed length plus bytes, 0 when the name was null) and the new one. The
	 * out-of-line string is kept, replaced or deleted as needed.
	 */
	private void writeName(String _Name) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		// A null name occupies no bytes, so oldlen stays 0 and the flag is cleared here; it is set
		// again below if the new name is null too.
		if ((data[start] & 0x40) != 0) {
			data[start] &= ~0x40;
		} else {
			int fs = start;
			++fs;
			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			// oldlen counts the length prefix as well: a 6-byte name with a 1-byte prefix gives
			// oldlen 7.
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		if (_Name == null) {
			data[start] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
		} else {
			// After a null name there is no field yet, so the new one is inserted right after the
			// flag byte.
			if (fo == 0) {
				int fs = start;
				++fs;
				fo = fs;
			}
			int len = Page.encodedLength(_Name);
			boolean bigString = false;
			if (len > getPageSize() / 2) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// Example: an old field of 7 bytes and a new len of 4 shrink the record by 3 at fo,
			// while a new len of 9 enlarges it by 2.
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				// the object moved while enlarging: locate it again
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if (bigString) {
				// When both the old and the new name are out of line, the existing id is reused
				// through repackBigString, so the id bytes in the record stay unchanged.
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, _Name);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), _Name);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// Switching from out of line to inline frees the old string; the buffer is fetched
				// again after the delete, before the name bytes are written.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, _Name);
			}
		}
	}

	/**
	 * Writes with no authority check; deserializeFields uses it on a freshly allocated record.
	 */
	private void storeName(String _Name) {
		writeName(_Name);
	}

	/**
	 * Skips the flag byte and, unless the name is null, the name's packed length and bytes, then
	 * reads the packed reference. 0 means no branch; otherwise the decoded difference is added to
	 * this object's page-and-slot. For example, an own value of 1000 and a difference of -4 open
	 * the object at 996.
	 */
	private BranchNode readElementRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		++fs;
		if ((data[start] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		assert fs < end;
		long encoded = unpackLong(data, fs);
		if (encoded == 0) {
			return null;
		}
		long diff = getRelDiff(encoded);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return BranchNode.openBranch(idpage, idslot);
	}

	/**
	 * Checks read authority before reading the reference.
	 */
	BranchNode getElementRef() {
		checkReadAuthority();
		return readElementRef();
	}

	/**
	 * Skips the read-authority check; addAllReferences uses it while collecting references.
	 */
	private BranchNode peekElementRef() {
		return readElementRef();
	}

	/**
	 * Stores the target as an encoded difference from this object's page-and-slot, or 0 for null.
	 * The field is resized when the new packed form is longer or shorter than the old one.
	 */
	private void writeElementRef(BranchNode _value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		int fs = start;
		++fs;
		if ((data[start] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long encoded;
		if (_value == null) {
			encoded = 0;
		} else {
			long diff = _value.getPageAndSlot() - getPageAndSlot();
			// The target must differ from this object; the readers reserve an encoded 0 for null.
			assert diff != 0 : diff;
			encoded = getAbsDiff(diff);
		}
		int len = packedLongLen(encoded);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// If enlarging moved the record, it is located again exactly as in writeName, keeping
			// fo as a distance from start.
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		packLong(data, fo, encoded);
	}

	void setElementRef(BranchNode _value) {
		checkWriteAuthority();
		writeElementRef(_value);
	}

	/**
	 * Same walk as readElementRef, plus one more packed long (the element reference) skipped
	 * before reading the attribute reference.
	 */
	private AttrRef readAttrRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		++fs;
		if ((data[start] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		assert fs < end;
		long encoded = unpackLong(data, fs);
		if (encoded == 0) {
			return null;
		}
		long diff = getRelDiff(encoded);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return AttrRef.openAttrRef(idpage, idslot);
	}

	AttrRef getAttrRef() {
		checkReadAuthority();
		return readAttrRef();
	}

	private AttrRef peekAttrRef() {
		return readAttrRef();
	}

	/**
	 * Works like writeElementRef on the second reference field, which is found by also skipping
	 * the element reference's packed bytes.
	 */
	private void writeAttrRef(AttrRef _value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		int fs = start;
		++fs;
		if ((data[start] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long encoded;
		if (_value == null) {
			encoded = 0;
		} else {
			long diff = _value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			encoded = getAbsDiff(diff);
		}
		int len = packedLongLen(encoded);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		packLong(data, fo, encoded);
	}

	void setAttrRef(AttrRef _value) {
		checkWriteAuthority();
		writeAttrRef(_value);
	}

	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		int fs = start + 1;
		if ((data[start] & 0x40) == 0) {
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

	@Override
	public VersionSpace cloneObjectTo(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new VersionSpace(clonePage, getSlot());
	}

	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
		int value = data[fs];
		// The flag byte goes first because deserializeFields reads it back to learn whether a name
		// follows.
		serializer.writeByte((byte) value);
		++fs;
		if ((data[start] & 0x40) == 0) {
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
		long encoded = unpackLong(data, fs);
		fs += packedLongLen(encoded);
		long encoded1 = unpackLong(data, fs);
		fs += packedLongLen(encoded1);
		serializePostProcess(serializer);
		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; ++i) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		int len = 1;
		if ((flags[0] & 0x40) == 0) {
			len += 1;
		}
		len += 1;
		len += 1;
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; ++i) {
			data[start + i] = flags[i];
		}
		// Must run before storeName, which locates the record through getPage and getSlot.
		setPageAndSlot(page, slot);
		if ((flags[0] & 0x40) == 0) {
			String value = deserializer.readString();
			storeName(value);
		}
		deserializePostProcess(deserializer);
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		BranchNode object = peekElementRef();
		addReference(seen, objectsToProcess, object);
		AttrRef object1 = peekAttrRef();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
