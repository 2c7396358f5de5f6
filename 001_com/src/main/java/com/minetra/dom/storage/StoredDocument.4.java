package com.minetra.dom.storage;

import com.minetra.core.index.ChildIndexNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Document record kept in a slotted page. Each accessor finds the record through its slot, follows
 * one level of forwarding, walks the packed fields in a fixed order and reads or rewrites one
 * field in place.
 */
abstract class StoredDocument extends DomDocument
{	
	/**
	 * Writes the reference field as a packed distance from this node's page-slot, resizing the
	 * record when the packed length changes.
	 */
	private void writeReference(DomNode value)
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A record whose end is not after its start is damaged, and error 104 names the class,
		// page id and slot.
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// Tag -128 stores the target as a packed relative difference from this node's own
		// page-slot; the other forwarding tag uses getForwardedOid. All reads and writes below go
		// to the target record.
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The skip must match the record layout exactly. Byte 1 bits 16 and 8 and byte 2 bits 32
		// and 16 mark optional fields that are absent when set, and the two byte-1 fields carry a
		// length prefix followed by that many bytes.
		int oldlen = 0, fo = 0, fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		// Packed 0 stands for null and is read back as null. Otherwise the stored value is derived
		// from the signed distance between the target's page-slot and this node's own page-slot,
		// so it is small when both are close. A node may not refer to itself.
		long packed;
		if (value == null)
			packed = 0;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		// The field is resized in place to the new packed length before it is written; an equal
		// length needs no resize.
		int len = packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarded record
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotPage = getPageFromPS(refps);
				if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
					assert slot < Page.readUnsignedShort(data, 27) : slot;
				}
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, packed);
	}

	/**
	 * The write check happens before any page data is fetched for writing.
	 */
	@Override
	protected void setReferenceChecked(DomNode value)
	{
		checkWriteAuthority();
		writeReference(value);
	}

	/**
	 * Reads the reference field and turns the stored distance back into a node. Zero yields null.
	 */
	private DomNode readReference2()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadOnly(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs < end;
		// The target's page-slot is this node's page-slot plus the decoded difference.
		long packed = unpackLong(data, fs);
		if (packed == 0)
			return null;
		else {
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.fromPageSlot(idpage, idslot);
		}
	}

	@Override
	protected DomNode getReferenceChecked()
	{
		checkReadAuthority();
		return readReference2();
	}

	/**
	 * Reads without checkReadAuthority.
	 */
	private DomNode readReferenceUnchecked2()
	{
		return readReference2();
	}

	/**
	 * Same encoding as writeReference, with the field located one packed long further into the
	 * record.
	 */
	private void writeReferenceValue(DomNode value)
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0, fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
			packed = 0;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarded record
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotPage = getPageFromPS(refps);
				if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
					assert slot < Page.readUnsignedShort(data, 27) : slot;
				}
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, packed);
	}

	@Override
	protected void setReferenceValueChecked(DomNode value)
	{
		checkWriteAuthority();
		writeReferenceValue(value);
	}

	/**
	 * Reads the child-index reference, three packed longs after the last optional field. Zero
	 * yields null.
	 */
	private ChildIndexNode readOtherReference()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadOnly(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs < end;
		long packed = unpackLong(data, fs);
		if (packed == 0)
			return null;
		else {
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return ChildIndexNode.fromPageSlot(idpage, idslot);
		}
	}

	@Override
	public ChildIndexNode getOtherReference()
	{
		checkReadAuthority();
		return readOtherReference();
	}

	/**
	 * Reads without checkReadAuthority.
	 */
	private ChildIndexNode readOtherReferenceUnchecked()
	{
		return readOtherReference();
	}

	/**
	 * Writes the child-index reference at the same position readOtherReference reads it from.
	 */
	private void writeOtherReference(ChildIndexNode value)
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0, fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
			packed = 0;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarded record
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotPage = getPageFromPS(refps);
				if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
					assert slot < Page.readUnsignedShort(data, 27) : slot;
				}
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, packed);
	}

	@Override
	public void setOtherReference(ChildIndexNode value)
	{
		checkWriteAuthority();
		writeOtherReference(value);
	}

	/**
	 * Writes without checkWriteAuthority.
	 */
	private void writeOtherReferenceUnchecked(ChildIndexNode value)
	{
		writeOtherReference(value);
	}

	/**
	 * Returns the encoding: null when the flag is set, otherwise the text stored inline or as a
	 * big string.
	 */
	private String readEncoding()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadOnly(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Null encoding is kept only as this flag bit and has no bytes in the record.
		if ((data[start + 1] & 32) != 0) // flag: isNullEncoding
			return null;
		int fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// A leading zero byte with a non-empty payload means the field holds an 8-byte big-string
		// id instead of inline text. An empty value has stringend == fs and is decoded inline.
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, fs, stringend);
	}

	@Override
	public String getEncoding()
	{
		checkReadAuthority();
		return readEncoding();
	}

	/**
	 * Replaces the encoding. The field is absent when null, length-prefixed inline text when
	 * short, and a length-prefixed 8-byte big-string id when long.
	 */
	private void writeEncoding(String value)
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0;
		long wasBigString = 0;
		// With the null flag set the encoding field takes no bytes, so fo and oldlen stay 0. The
		// flag is cleared here; the skip below reads only the other flag bits, so the field
		// position is unaffected.
		if ((data[start + 1] & 32) != 0) // flag: isNullEncoding
			data[start + 1] &= ~32;
		else {
			int fs = start;
			// skip the fields stored before this one
			fs += 3;
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if ((data[start + 1] & 16) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if ((data[start + 1] & 8) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if ((data[start + 2] & 32) == 0)
				fs += packedLongLen(data, fs);
			if ((data[start + 2] & 16) == 0)
				fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// A zero first byte with a non-empty payload marks an 8-byte big-string id. The id is
			// remembered so it can be reused, repacked or deleted below.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Null is stored only as the flag, so any existing field bytes are removed entirely.
		if (value == null) {
			data[start + 1] |= 32; // flag: isNullEncoding
			if (oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
			// fo is still 0 only if the field was absent (null before). Its insert position is
			// computed here, and with oldlen 0 the whole field is added by enlarge.
			if (fo == 0) {
				int fs = start;
				// skip the fields stored before this one
				fs += 3;
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				if ((data[start + 1] & 16) == 0)
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				if ((data[start + 1] & 8) == 0)
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if ((data[start + 2] & 32) == 0)
					fs += packedLongLen(data, fs);
				if ((data[start + 2] & 16) == 0)
					fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fo = fs;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			// Values whose encoded length is over a tenth of the page size are kept outside the
			// record and the field holds only an 8-byte id. For example, with a page size of 8192
			// the limit is 819, so a 1000-byte value takes the length prefix plus 8 bytes.
			if (len > getPageSize() / 10) { // long values are stored apart as a big string
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if (len < oldlen)
				shrinkObject(data, slot, fo, oldlen - len);
			else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) { // forwarded record
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotPage = getPageFromPS(refps);
					if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
						assert slot < Page.readUnsignedShort(data, 27) : slot;
					}
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			// For a big string the 8 bytes after the length hold an id. If the old value was
			// already big, those bytes still hold the old id (the field length did not change), so
			// the stored string is repacked under that id. Otherwise a new id is allocated and
			// written into the field.
			if (bigString) {
				if (wasBigString != 0)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// A short value replacing a big one deletes the stored big string first. The
				// buffer is then fetched again from slotPage so the inline text goes to the
				// current page data.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotPage.getDataReadWrite();
				}
				Page.encodeString(data, fo, value);
			}
		}
	}

	@Override
	public void setEncoding(String value)
	{
		checkWriteAuthority();
		writeEncoding(value);
	}

	/**
	 * Writes without checkWriteAuthority.
	 */
	private void writeEncodingUnchecked(String value)
	{
		writeEncoding(value);
	}
}
