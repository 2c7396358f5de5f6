/*
 * Stores one persistent object in a single page slot with this layout: a flag byte, an optional
 * packed reference to another stored object, a packed int, and a string. The string runs to the
 * end of the slot and is either inline or an 8-byte id of a big string kept elsewhere. Each
 * accessor first resolves the slot, following a forward when the flag byte marks the slot as
 * moved, and then skips the fields before its own. Setters resize the slot at their field and,
 * when enlarge reports a move, resolve the object again. Serialization emits the flag byte, the
 * referenced object, the int and the string through chained steps. Deserialization allocates a
 * minimal slot and fills it field by field through the setters.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/** Persistent object holding an optional object reference, an int and a string, packed into one slot */
abstract class StoredObject3 extends StoredObject {

	/**
	 * Binds this instance to an existing page and slot; no slot bytes are read or written here.
	 */
	StoredObject3(Page p, int s) {
		super(p, s);
	}

	/** wraps the existing object at the given page and slot */
	public static StoredObject fromPageSlot(Page p, int sl) {
		return new StoredObject(p, sl);
	}


	/** same as fromPageSlot; the type is not used */
	public static StoredObject fromPageSlotType(Page p, int sl, int t) {
		return new StoredObject(p, sl);
	}

	/** allocates a new object next to the owner and stores code & classname in it */
	public static StoredObject create(PersistentNameTable pNameTable, int code, String classname) {
		Session session = pNameTable.getSession();
		// len starts at 1 to reserve the flag byte, so the code follows it directly and offsetNext
		// and offsetCode are both 1.
		int len = 1;
		final int offsetNext = len;
		final int offsetCode = len;
		len += packedIntLen(code);
		/* If the name doesn't fit into roughly half a page, we store it as a big string */
		boolean bigName = false;
		final int offsetName = len;
		int lengthName = Page.encodedLength(classname);
		// Example: with a 4096-byte page the limit is 2048, so a name encoding to 3000 bytes is
		// kept as an 8-byte big-string id and the slot needs 1 + packedIntLen(code) + 8 bytes.
		if (lengthName > session.getPageSize() / 2) {
			bigName = true;
			lengthName = 8;
		}
		len += lengthName;
		// The returned value packs page and slot together; the next two calls split it.
		long ps = allocateObject(session, pNameTable.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The flag byte ends as 0x7f; its bit 0x40 is set, meaning no reference is stored, so
		// readers find the code right after the flag byte.
		data[start] = (byte) 0x3f;
		data[start] |= (byte) 0x40;
		packInt(data, start + offsetCode, code);
		if (bigName) {
			long pNameTablePageId = pNameTable.getPageid();
			// The big string is owned by the name table's page; the writable buffer is fetched
			// again before the id goes into the slot.
			long stringid = packBigString(session, pNameTablePageId, classname);
			data = page.getDataReadWrite();
			setBigStringId(data, start + offsetName, stringid);
		} else
			Page.writeString(data, start + offsetName, classname);
		return new StoredObject(page, slot);
	}
	/**
	 * Returns null when bit 0x40 of the flag byte is set; otherwise it decodes the packed relative
	 * difference and adds it to this object's own page-and-slot value, not to the forwarded
	 * location.
	 */
	private StoredObject readReference() {
		checkInterrupt();
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadOnly();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		// The slot's start and end come from two unsigned shorts in the slot directory, with the
		// end stored two bytes before the start.
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		// A slot with no bytes is reported as an exception carrying the class name, page id and
		// slot.
		if (end1 <= start1)
			throw new MinetraException(104,
				getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		// the slot only holds a forward to the real object location
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadOnly();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		if ((data1[start1] & 0x40) != 0)
			return null;
		// The packed reference starts right after the flag byte.
		start1++;
		assert start1 < end1;
		ps = unpackLong(data1, start1);
		long diff = getRelDiff(ps);
		ps = getPageAndSlot() + diff;
		Page p2 = getPageFromPS(ps);
		int s2 = getSlotFromPS(ps);
		return StoredObject.fromPageSlot(p2, s2);
	}
	/** field getter */
	StoredObject getReference() {
		return (readReference());
	}
	/**
	 * Rewrites the reference between the flag byte and the packed int, growing or shrinking the
	 * slot so the int and string behind it move along and stay readable.
	 */
	private void writeReference(StoredObject field) {
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadWrite();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadWrite();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		int oldlen = 0;
		int offset2 = 0;
		// If no reference was stored, the flag bit is cleared and oldlen stays 0, so the new value
		// is inserted after the flag byte. Otherwise oldlen is the size of the packed value
		// already there.
		if ((data1[start1] & 0x40) != 0)
			data1[start1] &= (byte) ~0x40;
		else {
			offset2 = start1;
			offset2++;
			assert offset2 < end1;
			oldlen = packedLongLen(data1, offset2);
		}
		// A null field sets the flag again and removes any old bytes, so the int again sits right
		// after the flag byte.
		if (field == null) {
			data1[start1] |= (byte) 0x40;
			if (oldlen != 0)
				shrinkObject(data1, s1, offset2, oldlen);
			return;
		}
		// The reference is kept as a difference from this object, so an object can't refer to
		// itself (see the assert). getAbsDiff gives the packed form that readReference turns back
		// with getRelDiff.
		long diff = field.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		ps = getAbsDiff(diff);
		// offset2 is still 0 only when no reference was stored before.
		if (offset2 == 0) {
			offset2 = start1;
			offset2++;
		}
		int len = packedLongLen(ps);
		// The slot is resized at offset2 by exactly the length difference. Example: an old packed
		// length of 2 and a new one of 4 enlarge the slot by 2 bytes there.
		if (len < oldlen) {
			shrinkObject(data1, s1, offset2, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data1, s1, offset2, len - oldlen)) {
				// the object maybe has changed pages because of moving. Redo everything. :(
				int offset3 = offset2 - start1;	// rember relative offset to start of object
				p1 = getPage();
				data1 = p1.getDataReadWrite();
				s1 = getSlot();
				offset1 = getOffset(data1, s1);
				start1 = Page.readUnsignedShort(data1, offset1);
				end1 = Page.readUnsignedShort(data1, offset1-2);
				if (end1 <= start1)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				if (data1[start1] <= (byte) 0x81) {
					long refps;
					if (data1[start1] == (byte) 0x80)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
					 else
						refps = getForwardedOid();
					p1 = getPageFromPS(refps);
					data1 = p1.getDataReadWrite();
					s1 = getSlotFromPS(refps);
					assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
					offset1 = getOffset(data1, s1);
					start1 = Page.readUnsignedShort(data1, offset1);
					end1 = Page.readUnsignedShort(data1, offset1-2);
					assert end1 > start1;
				}
				offset2 = start1 + offset3;
			}
		}
		// The value is packed only after the resize, into a gap of exactly len bytes.
		packLong(data1, offset2, ps);
	}
	/** field setter */
	void setReference(StoredObject field) {
		writeReference(field);
	}
	/**
	 * Skips the flag byte and, when bit 0x40 is clear, the packed reference, then unpacks the int
	 * that follows.
	 */
	private int readInt() {
		checkInterrupt();
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadOnly();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104,
				getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadOnly();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		start1++;
		if ((data1[start1 - 1] & 0x40) == 0)
			start1 += packedLongLen(data1, start1);
		assert start1 < end1;
		int ival = com.minetra.core.StoredObject.unpackInt(data1, start1);
		return ival;
	}
	/** field getter */
	int getInt() {
		return (readInt());
	}
	/**
	 * Finds the int the same way readInt does, resizes the slot by the change in packed length and
	 * then packs the value; the string behind it shifts with the resize.
	 */
	private void writeInt(int field) {
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadWrite();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadWrite();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		int oldlen = 0;
		// Both the reference skip and the int's old length are measured from offset2.
		int offset2 = start1 + 1;
		if ((data1[start1] & 0x40) == 0)
			offset2 += packedLongLen(data1, offset2);
		assert offset2 < end1;
		oldlen = packedIntLen(data1, offset2);
		int len = packedIntLen(field);
		if (len < oldlen) {
			shrinkObject(data1, s1, offset2, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data1, s1, offset2, len - oldlen)) {
				// the object maybe has changed pages because of moving. Redo everything. :(
				int offset3 = offset2 - start1;	// rember relative offset to start of object
				p1 = getPage();
				data1 = p1.getDataReadWrite();
				s1 = getSlot();
				offset1 = getOffset(data1, s1);
				start1 = Page.readUnsignedShort(data1, offset1);
				end1 = Page.readUnsignedShort(data1, offset1-2);
				if (end1 <= start1)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				if (data1[start1] <= (byte) 0x81) {
					if (data1[start1] == (byte) 0x80)
						ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
					 else
						ps = getForwardedOid();
					p1 = getPageFromPS(ps);
					data1 = p1.getDataReadWrite();
					s1 = getSlotFromPS(ps);
					assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
					offset1 = getOffset(data1, s1);
					start1 = Page.readUnsignedShort(data1, offset1);
					end1 = Page.readUnsignedShort(data1, offset1-2);
					assert end1 > start1;
				}
				offset2 = start1 + offset3;
			}
		}
		com.minetra.core.StoredObject.packInt(data1, offset2, field);
	}
	/** field setter */
	private void setInt(int field) {
		writeInt(field);
	}
	/**
	 * The string fills everything from after the int to the slot end, so its length is not stored
	 * in the slot.
	 */
	private String readString() {
		checkInterrupt();
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadOnly();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104,
				getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadOnly();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		start1++;
		if ((data1[start1 - 1] & 0x40) == 0)
			start1 += packedLongLen(data1, start1);
		start1 += packedIntLen(data1, start1);
		int offset2 = end1;
		assert start1 <= offset2;
		assert offset2 <= end1;
		// A leading zero byte in a non-empty string area marks an 8-byte big-string id; an empty
		// area decodes as inline text over an empty range.
		if (data1[start1] == 0 && offset2 > start1) {
			final int BIGLENGTH = 8;
			assert offset2 - start1 == BIGLENGTH;
			final long stringid = getBigStringId(data1, start1);
			return unpackBigString(getSession(), stringid);

		} else {
			String sval = Page.decodeString(data1, start1, offset2);
			return sval;
		}
	}
	/** field getter */
	String getString() {
		return (readString());
	}
	/**
	 * Replaces the string area at the slot end, switching between inline text and a big-string id
	 * by encoded length and reusing or releasing any old big string.
	 */
	private void writeString(String field) {
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadWrite();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadWrite();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		int oldlen = 0;
		long oldstringid = 0;
		int offset2 = start1 + 1;
		if ((data1[start1] & 0x40) == 0)
			offset2 += packedLongLen(data1, offset2);
		offset2 += packedIntLen(data1, offset2);
		// The old length is the whole area from after the int to the slot end.
		int offset3 = end1 - offset2;
		int offset4 = offset2;
		oldlen = offset3;
		assert offset3 >= 0;
		assert offset4 <= end1;
		// The old big-string id is captured before the resize so it can be reused or deleted
		// afterwards.
		if (data1[offset4] == 0 && offset3 > 0) {
			final int BIGLENGTH = 8;
			assert offset3 == BIGLENGTH : offset3;
			oldstringid = getBigStringId(data1, offset4);
		}
		int len = Page.encodedLength(field);
		boolean bigstring = false;
		// This is the same half-page limit as create, checked against this object's page size.
		if (len > getPageSize() / 2) {
			bigstring = true;
			len = 8;
		}
		// Example: replacing 5 inline bytes with a big string (len 8) enlarges the area by 3
		// bytes.
		if (len < oldlen) {
			shrinkObject(data1, s1, offset2, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data1, s1, offset2, len - oldlen)) {
				// the object maybe has changed pages because of moving. Redo everything. :(
				int offset5 = offset2 - start1;	// rember relative offset to start of object
				p1 = getPage();
				data1 = p1.getDataReadWrite();
				s1 = getSlot();
				offset1 = getOffset(data1, s1);
				start1 = Page.readUnsignedShort(data1, offset1);
				end1 = Page.readUnsignedShort(data1, offset1-2);
				if (end1 <= start1)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				if (data1[start1] <= (byte) 0x81) {
					if (data1[start1] == (byte) 0x80)
						ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
					 else
						ps = getForwardedOid();
					p1 = getPageFromPS(ps);
					data1 = p1.getDataReadWrite();
					s1 = getSlotFromPS(ps);
					assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
					offset1 = getOffset(data1, s1);
					start1 = Page.readUnsignedShort(data1, offset1);
					end1 = Page.readUnsignedShort(data1, offset1-2);
					assert end1 > start1;
				}
				offset2 = start1 + offset5;
			}
		}
		// If the old string was big too, repackBigString reuses the old id, whose 8 bytes in the
		// slot stay as they are. A new big string gets its id written into the area. Inline text
		// that replaces a big string deletes the big string first.
		if (bigstring) {
			if (oldstringid != 0)
				repackBigString(getSession(), getOwnerId(), oldstringid, field);
			 else {
				long stringid = packBigString(getSession(), getOwnerId(), field);
				data1 = p1.getDataReadWrite();
				setBigStringId(data1, offset2, stringid);
			}
		} else {
			if (oldstringid != 0) {
				deleteBigString(getSession(), getOwnerId(), oldstringid);
				data1 = p1.getDataReadWrite();
			}
			Page.writeString(data1, offset2, field);
		}
	}
	/** field setter */
	private void setString(String field) {
		writeString(field);
	}
	@Override
	protected void deleteAnyBigStrings() {
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadOnly();	// don't need write access here
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104,
				getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadOnly();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		int offset2 = start1;
		offset2++;
		if ((data1[start1] & 0x40) == 0)
			offset2 += packedLongLen(data1, offset2);
		offset2 += packedIntLen(data1, offset2);
		int offset3 = offset2;
		int len = end1 - offset3;
		assert offset3 <= end1;
		if (data1[offset3] == 0 && len > 0) {
			final int BIGLENGTH = 8;
			assert len == BIGLENGTH : len;
			long oldstringid = getBigStringId(data1, offset3);
			deleteBigString(getSession(), getOwnerId(), oldstringid);
		}
	}
	@Override
	public StoredObject cloneObjectTo(Session session) {
		Page orgPage = getPage();
		// The original page is flushed before the given session fetches the page with the same id;
		// the clone keeps the same slot number.
		orgPage.flush();
		Page newPage = session.getPage(orgPage.getPageId());
		StoredObject clone_desc = new StoredObject(newPage, getSlot());
		return (StoredObject) clone_desc;
	}
	////////////////////////////////////////////////////////////////////////////////////
	// Object Serialization
	@Override
	protected WriteTask serializeFields(DataStreamWriter out, WriteTask parent) throws IOException {
		Page p1 = getPage();
		byte[] data1 = p1.getDataReadOnly();
		int s1 = getSlot();
		int offset1 = getOffset(data1, s1);
		int start1 = Page.readUnsignedShort(data1, offset1);
		int end1 = Page.readUnsignedShort(data1, offset1-2);
		if (end1 <= start1)
			throw new MinetraException(104,
				getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		long ps;
		if (data1[start1] <= (byte) 0x81) {
			if (data1[start1] == (byte) 0x80)
				ps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1));
			 else
				ps = getForwardedOid();
			p1 = getPageFromPS(ps);
			data1 = p1.getDataReadOnly();
			s1 = getSlotFromPS(ps);
			assert s1 < Page.readUnsignedShort(data1, 0x1b) : s1;
			offset1 = getOffset(data1, s1);
			start1 = Page.readUnsignedShort(data1, offset1);
			end1 = Page.readUnsignedShort(data1, offset1-2);
			assert end1 > start1;
		}
		int offset2 = start1;
		// The flag byte goes out first; deserializeFields reads it first to learn whether a
		// reference follows.
		int qfval = data1[start1];
		out.writeByte((byte) qfval);
		start1++;
		// The reference's packed bytes are not written. A field step for the int and string is
		// chained first, and the step for the referenced object is placed on top of it and
		// returned.
		if ((data1[start1 - 1] & 0x40) == 0) {
			long diff = unpackLong(data1, start1);
			start1 += packedLongLen(diff);
			ps = getPageAndSlot() + getRelDiff(diff);
			Page p2 = getPageFromPS(ps);
			int s2 = getSlotFromPS(ps);
			// The step gets the slot's page, the flag byte's position, the slot end and the
			// position of the packed int.
			parent = new FieldSerializer(p1, offset2, end1, start1, parent);
			StoredObject field = StoredObject.fromPageSlot(p2, s2);
			parent = new SerializeObjectStep(field, parent);
		} else
			parent = new FieldSerializer(p1, offset2, end1, start1, parent);
		return parent;
	}
	/**
	 * Writes the int's packed bytes as stored, then the string, either as big-string content or as
	 * the inline bytes.
	 */
	private class FieldSerializer extends SlotPageStep {
		FieldSerializer(Page p1, int offset1, int end, int offset2, WriteTask parent) {
			super(p1, offset1, end, offset2, parent);
		}
		@Override
		protected WriteTask write(DataStreamWriter out, WriteTask parent) throws IOException {
			// freeSpace serves here as the read cursor; it starts at the packed int and ends at
			// the slot end.
			byte[] data1 = slotPage.getDataReadOnly();
			assert freeSpace < end;
			int saveint1 = packedIntLen(data1, freeSpace);
			int saveint2 = saveint1;
			out.writeBytes(data1, freeSpace, saveint2);
			freeSpace += saveint1;
			saveint1 = freeSpace;
			int offset2 = end - saveint1;
			assert saveint1 <= end;
			// A zero first byte with 8 bytes left is a big-string id, and serializeBigString
			// writes the string it names; otherwise the inline bytes are written as they are.
			if (data1[saveint1] == 0 && offset2 > 0) {
				final int BIGLENGTH = 8;
				assert offset2 == BIGLENGTH;
				long oldstringid = StoredObject3.getBigStringId(data1, saveint1);
				StoredObject3.serializeBigString(out, StoredObject3.this.getSession(), oldstringid);
			} else
				out.writeUtf8Bytes(data1, saveint1, offset2);
			saveint1 += offset2;
			freeSpace = saveint1;
			StoredObject3.this.serializePostProcess(out);
			return parent;
		}
	}
	@Override
	protected DeserializeStep deserializeFields(Deserializer in, DeserializeStep parent)
		throws IOException
	{
		// Only one fixed byte is read here: the flag byte.
		byte[] data1 = new byte[1];
		final int nflds = 1;
		for (int i=0; i < nflds; i++)
			data1[i] = in.readByte();
		Session session = in.getSession();
		// Minimal size: the flag byte, one placeholder byte for the reference when the flag says
		// one is present, and one byte for the int, with the string empty. The setters in
		// FieldDeserializer enlarge the slot as needed.
		int len = 1;
		if ((data1[0] & 0x40) == 0)
			len += 1;
		int dynslen = 0;
		dynslen += 1;
		len += dynslen;
		StoredObject pobj = in.currentOwner();
		// The slot is allocated near the page of the deserializer's current owner.
		long ps = allocateObject(session, pobj.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i=0; i < nflds; i++)
			data[start + i] = data1[i];
		// This instance is rebound to the new slot so that the later setters write into it.
		setPageAndSlot(page, slot);
		if ((data1[0] & 0x40) == 0) {
			// A type byte follows when a reference is present. With 0x80 no object is read and no
			// reference is set. Otherwise an unbound object of that type is created, and its
			// DeserializeObjectStep is placed on top of the field step.
			int tval = in.readByte();
			if (tval == (byte) 0x80) {
				parent = new FieldDeserializer(null, data1, parent);
			} else {
				StoredObject field = StoredObject.fromPageSlotType(null, 0, tval);
				parent = new FieldDeserializer(field, data1, parent);
				parent = new DeserializeObjectStep(field, parent);
			}
		} else
			parent = new FieldDeserializer(null, data1, parent);
		return parent;
	}
	/**
	 * Sets the fields in slot order (reference, int, string) because each setter finds its field
	 * by skipping the ones before it.
	 */
	private class FieldDeserializer extends DeserializeStep {
		private final StoredObject field;
		private final byte[] qfield;
		FieldDeserializer(StoredObject field, byte[] qfield, DeserializeStep parent) {
			super(parent);
			this.field = field;
			this.qfield = qfield;
		}
		@Override
		protected DeserializeStep advance(Deserializer in, DeserializeStep parent) throws IOException {
			if (field != null)
				setReference(field);
			// The int and the string are read in the order FieldSerializer wrote them.
			int ival = in.readInt();
			setInt(ival);
			String sval = in.readString();
			setString(sval);
			StoredObject3.this.deserializePostProcess(in);
			return parent;
		}
	}
	@Override
	public void addAllReferences(Set<Long> visited, Collection<StoredObject> queue) {
		StoredObject field;
		{
			// The reference is null when the flag byte marks it absent; it is passed on as it is.
			field = getReference();
			addReference(visited, queue, field);
		}
		addNonXodObjectReferences(visited, queue);
	}
}
