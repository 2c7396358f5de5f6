/*
 * Stores a DOM text node as one variable-length record in a page slot and reads and writes its
 * fields directly in the page bytes. createDomRegularText and deserializeFields allocate the
 * record, and every accessor first finds the record's bytes through the slot directory, following
 * one forward hop if the slot has been moved. The first record byte holds flags; these flags also
 * decide which packed reference fields (parent, next sibling, prev sibling) are present, so each
 * reader and writer recomputes a field's offset from them. Content longer than half a page lives
 * in a separate big string whose 8-byte id sits in the record.
 */
package com.minetra.dom;

import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout: byte 0 is flags (bits 7-6 type, bit 5 read-only, bit 4 next sibling null, bit 3
 * next sibling is the adjacent slot +1, bit 2 prev sibling null, bit 1 parent is the adjacent slot
 * -1, bit 0 not-element-content-whitespace). After it come the packed parent diff (only when bit 1
 * is clear), the packed next diff (only when bits 4 and 3 are clear), the packed prev diff (only
 * when bit 2 is clear), and then the content up to the slot's end.
 */
abstract class DomRegularTextStore
    extends DomTextImpl

{
	DomRegularTextStore(Page p, int s) {
		super(p, s);
	}

	/**
	 * Wraps an existing slot without reading or writing any record bytes.
	 */
	public static DomRegularText newDomRegularText(com.minetra.kernel.Page p, int s)
	{
		return new DomRegularText(p, s);
	}

	/**
	 * Builds the same view as the two-argument form; the subtype argument does not affect the
	 * result.
	 */
	public static DomRegularText newDomRegularText(com.minetra.kernel.Page p, int s, int subtype)
	{
		return new DomRegularText(p, s);
	}

	/**
	 * Allocates a new record in the owner document's page, writes its flag byte, and writes the
	 * content inline or as a big-string id. The new node starts with no siblings, and it has a
	 * one-byte parent field.
	 */
	public static DomRegularText createDomRegularText(final DomDocument owner, int _type, boolean _notElementContentWhitespace, String _content) 	{
				final Session session = owner.getSession();
int len = 1;

		// The parent field takes one byte at offset 1. Next, prev and content all start at offset
		// 2 because the flags set below mark both siblings null, so neither sibling field exists.
		final int offsetParentRef = len;
		len++;
		final int offsetNextSiblingRef = len;
		final int offsetPrevSiblingRef = len;
		final int offsetContent = len;
		int lengthContent = 0;
		boolean bigContent = false;
		lengthContent = Page.encodedLength(_content);
		// content larger than half a page is stored separately; the slot keeps only its 8-byte id
		if (lengthContent > session.getPageSize() / 2) {
			// For example, with a 4096-byte page, an encoded length of 3000 exceeds 2048 and only
			// 8 bytes are reserved; a length of exactly 2048 stays inline.
			bigContent = true;
			lengthContent = 8;
		}
		len += lengthContent;

		// The record is requested on the owner's page, and the packed page-and-slot result is
		// split into page and slot below.
		final long ps = allocateObject(session, owner.getPageid(), len);
		final com.minetra.kernel.Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();

		// The slot's directory entry holds the record's start offset within the page array.
		final int a_offset = getOffset(data, slot);
		final int itemstart = Page.readUnsignedShort(data, a_offset);

		// Worked example: type 1 and notElementContentWhitespace true give 0x40 | 0x01, plus bit 4
		// (next null) and bit 2 (prev null), for a flag byte of 0x55.
		data[itemstart] = 0;
		data[itemstart] = (byte)(data[itemstart] & ~(3 << 6));
		data[itemstart] |= ((_type & 3) << 6);
		data[itemstart] = (byte)(data[itemstart] & ~(1 << 0));
		data[itemstart] |= ((_notElementContentWhitespace ? 1 : 0) << 0);
		data[itemstart] |= (1 << 4);
		data[itemstart] |= (1 << 2);


		if (bigContent)
		{
			final long ownerId = owner.getPageid();
			// packBigString may change page state, so the array is fetched again before the id is
			// written into the record.
			final long stringId = packBigString(session, ownerId, _content);
			data = page.getDataReadWrite();
			setBigStringId(data, itemstart + offsetContent, stringId);
		}
		else
		{
			Page.writeString(data, itemstart + offsetContent, _content);
		}

		// The returned view refers to the freshly allocated slot on the owner's page.
		return new DomRegularText(page, slot);
	}
	/**
	 * The owning document is taken from slot 0 of the page named by the owner id.
	 */
	DomDocument getOwnerObject() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}
	/**
	 * Reads flag bit 5 from the record's first byte, after resolving any forward.
	 */
	public boolean getReadOnly()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The directory entry two bytes earlier gives the record's end offset. An end not beyond
		// the start marks a dead slot, which is reported as OBJECT_DEAD.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		final int fs = start;
// fs is the flag byte of the resolved record, which may be on the forward target's page, not the
// original one.
return (data[fs] & (1 << 5)) != 0;
	}

	/**
	 * Sets or clears flag bit 5 in place. A forward is resolved with writable data, so the change
	 * lands on the page that actually holds the record.
	 */
	public void setReadOnly(boolean value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		final int fs = start;
if ((value))
		{
			data[fs] |= (1 << 5);
		} 
		else
		{
			data[fs] = (byte)(data[fs] & ~(1 << 5));
		} 
	}

	/**
	 * Reads flag bit 0, which createDomRegularText sets from its _notElementContentWhitespace
	 * argument.
	 */
	boolean getNotElementContentWhitespace()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		final int fs = start;
return (data[fs] & (1 << 0)) != 0;
	}

	/**
	 * Toggles flag bit 0 in place; the record length does not change.
	 */
	void setNotElementContentWhitespace(boolean value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		final int fs = start;
if ((value))
		{
			data[fs] |= (1 << 0);
		} 
		else
		{
			data[fs] = (byte)(data[fs] & ~(1 << 0));
		} 
	}

	/**
	 * Finds the parent in one of two ways. If flag bit 1 is set, the parent is the slot
	 * immediately before this object (diff -1). Otherwise, the packed field right after the flag
	 * byte is unpacked, where 0 means no parent. checkInterrupt runs before any page is touched.
	 */
	private DomNode getParentRefPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		long diff;
		if ((data[start] & (1 << 1)) != 0)
		{
			diff = -1;
		} 
		else
		{
			int fs = start;
fs++;

			assert fs < end;


			final long d = unpackLong(data, fs);
// An explicit zero, which setParentRefPrivate writes for a null parent, is returned as no parent.
if (d == 0)
			{
				return null;

			} 
			diff = getRelDiff(d);
		}


			// The absolute page-and-slot is this object's page-and-slot plus the diff. For
			// example, bit 1 set gives the slot just below this one.
			final long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			return DomNode.newDomNode(idpage, getSlotFromPS(id));
	}

	/**
	 * Checks read authority before reading. The Unprotected variant below skips the check and is
	 * used by addAllReferences.
	 */
	DomNode getParentRef()
	{
		checkReadAuthority();
		return getParentRefPrivate();
	}

	private DomNode getParentRefUnprotected()
	{
		return getParentRefPrivate();
	}

	/**
	 * Rewrites the parent link. It first measures the old parent field (0 bytes when bit 1 implied
	 * it), then either sets bit 1 and drops the field, or resizes the field in place to fit the
	 * new packed value.
	 */
	private void setParentRefPrivate(final DomNode _value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int oldlen = 0;
		int fo = 0;
// Clearing bit 1 here means the field is currently absent, so oldlen stays 0 and fo is computed
// later.
if ((data[start] & (1 << 1)) != 0)
		{
			data[start] &= ~(1 << 1);
		} 
		else
		{
			int fs = start;
fs++;

fo = fs;

			assert fo < end;

			oldlen = packedLongLen(data, fs);

		}


		final long d;
		// Unlike the sibling links, a null parent is stored as an explicit packed 0, not as a
		// flag.
		if (_value == null)
		{
			d = 0;
		} 
		else
		{
			final long diff = _value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0: diff;

			// A parent in the immediately preceding slot needs no field. Bit 1 is set and any old
			// field bytes are removed.
			if (diff == -1)
			{
				int fs = start;
data[fs] |= (1 << 1);
				if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
				return;
			} 

			d = getAbsDiff(diff);
		} 


		// If the old link was implied by the flag, the new field goes directly after the flag
		// byte.
		if (fo == 0) {
			int fs = start;
fs++;

fo = fs;
		}



		// The field is resized by the difference in packed lengths. For example, an old 1-byte
		// field with a new value needing 3 bytes enlarges by 2, and the reverse shrinks by 2.
		final int len = packedLongLen(d);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, oldlen - len);
		} 
		else if (len > oldlen)
		{
			// When enlarge returns true, the record is looked up again through the slot and any
			// forward. fo is then rebuilt from its distance to the flag byte, so the final write
			// uses the record's current position.
			if (enlarge(data, slot, fo, len - oldlen))
			{
				final int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				} 
// forward or overflow
				if (data[start] <= -1-126 /* 0x81 */)
				{
					long ps;
					if ((data[start] == -1-127 /* 0x80 */))
					{
						ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					} 
					else
					{
						ps = getForwardedOid();
					}
					slotpage = getPageFromPS(ps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				} 

				fo = start + relative;
			} 

		} 


		// The new packed diff is written at fo, into space that now matches its length exactly.
		packLong(data, fo, d);
	}

	void setParentRef(final DomNode _value)
	{
		checkWriteAuthority();
		setParentRefPrivate(_value);
	}

	private void setParentRefUnprotected(final DomNode _value)
	{
		setParentRefPrivate(_value);
	}

	/**
	 * Bit 4 means no next sibling, and bit 3 means the next sibling is the slot immediately after
	 * (diff +1). Otherwise, the packed field is read after the parent field.
	 */
	private DomNode getNextSiblingRefPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		if ((data[start] & (1 << 4)) != 0)
		{
			return null;
		} 

		long diff;
		if ((data[start] & (1 << 3)) != 0)
		{
			diff = 1;
		} 
		else
		{
			int fs = start;
fs++;
// The parent field is skipped only when it is present, meaning bit 1 is clear.
if ((data[start] & (1 << 1)) == 0) 			{
				fs += packedLongLen(data, fs);
			}

			assert fs < end;




			final long d = unpackLong(data, fs);
			diff = getRelDiff(d);
		}


			final long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			return DomNode.newDomNode(idpage, getSlotFromPS(id));
	}

	DomNode getNextSiblingRef()
	{
		checkReadAuthority();
		return getNextSiblingRefPrivate();
	}

	private DomNode getNextSiblingRefUnprotected()
	{
		return getNextSiblingRefPrivate();
	}

	/**
	 * Rewrites the next-sibling link using the same measure-then-resize scheme as the parent.
	 * Here, however, both null and an adjacent +1 sibling are encoded as flags with no field
	 * bytes.
	 */
	private void setNextSiblingRefPrivate(final DomNode _value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int oldlen = 0;
		int fo = 0;
// Either flag being set means no field exists yet. Clearing it here lets the branches below set
// exactly one representation.
if ((data[start] & (1 << 4)) != 0)
		{
			data[start] &= ~(1 << 4);
		} 
		else if ((data[start] & (1 << 3)) != 0)
		{
			data[start] &= ~(1 << 3);
		} 
		else
		{
			int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 			{
				fs += packedLongLen(data, fs);
			}

fo = fs;

			assert fo < end;

			oldlen = packedLongLen(data, fs);

		}


		// A null next sibling sets bit 4 and removes any old field bytes.
		if (_value == null)
		{
			int fs = start;
data[fs] |= (1 << 4);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		} 

		final long diff = _value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0: diff;

		// A sibling in the immediately following slot sets bit 3 and removes any old field bytes.
		if (diff == 1)
		{
			int fs = start;
data[fs] |= (1 << 3);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		} 


		final long d = getAbsDiff(diff);


		// With no previous field, the new one starts after the flag byte and any parent field.
		if (fo == 0) {
			int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 			{
				fs += packedLongLen(data, fs);
			}


fo = fs;
		}

		final int len = packedLongLen(d);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, oldlen - len);
		} 
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, len - oldlen))
			{
				final int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				} 
// forward or overflow
				if (data[start] <= -1-126 /* 0x81 */)
				{
					long ps;
					if ((data[start] == -1-127 /* 0x80 */))
					{
						ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					} 
					else
					{
						ps = getForwardedOid();
					}
					slotpage = getPageFromPS(ps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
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

	void setNextSiblingRef(final DomNode _value)
	{
		checkWriteAuthority();
		setNextSiblingRefPrivate(_value);
	}

	private void setNextSiblingRefUnprotected(final DomNode _value)
	{
		setNextSiblingRefPrivate(_value);
	}

	/**
	 * Bit 2 means no prev sibling. Otherwise, the packed field follows the parent and next fields,
	 * and each of these is skipped only when its own flags say it is present. There is no
	 * adjacent-slot shortcut for prev.
	 */
	private DomNode getPrevSiblingRefPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
{
				ps = getForwardedOid();
			}

			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		if ((data[start] & (1 << 2)) != 0)
		{
			return null;
		} 

		int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

if ((data[start] & (1 << 4)) == 0 && 		 (data[start] & (1 << 3)) == 0)
		{
			fs += packedLongLen(data, fs);
		}

		assert fs < end;




			final long d = unpackLong(data, fs);
			final long diff = getRelDiff(d);
			final long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			return DomNode.newDomNode(idpage, getSlotFromPS(id));
	}

	DomNode getPrevSiblingRef()
	{
		checkReadAuthority();
		return getPrevSiblingRefPrivate();
	}

	private DomNode getPrevSiblingRefUnprotected()
	{
		return getPrevSiblingRefPrivate();
	}

	/**
	 * Rewrites the prev-sibling link. Null sets bit 2 and removes the field; any other value is
	 * stored as a packed diff, even if it is adjacent.
	 */
	private void setPrevSiblingRefPrivate(final DomNode _value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
{
				ps = getForwardedOid();
			}

			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int oldlen = 0;
		int fo = 0;
if ((data[start] & (1 << 2)) != 0)
		{
			data[start] &= ~(1 << 2);
		} 
		else
		{
			int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 			{
				fs += packedLongLen(data, fs);
			}

if ((data[start] & (1 << 4)) == 0 && 			 (data[start] & (1 << 3)) == 0)
			{
				fs += packedLongLen(data, fs);
			}

fo = fs;

			assert fo < end;


			oldlen = packedLongLen(data, fs);

		}


		if (_value == null)
		{
			int fs = start;
data[fs] |= (1 << 2);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		} 

		final long diff = _value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0: diff;

		final long d = getAbsDiff(diff);


		// The field position is recomputed from the current flags. Bit 2 has already been cleared,
		// so only the parent and next fields are skipped.
		if (fo == 0) {
			int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 			{
				fs += packedLongLen(data, fs);
			}

if ((data[start] & (1 << 4)) == 0 && 			 (data[start] & (1 << 3)) == 0)
			{
				fs += packedLongLen(data, fs);
			}

fo = fs;
		}

		final int len = packedLongLen(d);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, oldlen - len);
		} 
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, len - oldlen))
			{
				final int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				} 
// forward or overflow
				if (data[start] <= -1-126 /* 0x81 */)
				{
					long ps;
					if ((data[start] == -1-127 /* 0x80 */))
					{
						ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					} 
					else
					{
						ps = getForwardedOid();
					}
					slotpage = getPageFromPS(ps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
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

	void setPrevSiblingRef(final DomNode _value)
	{
		checkWriteAuthority();
		setPrevSiblingRefPrivate(_value);
	}

	private void setPrevSiblingRefUnprotected(final DomNode _value)
	{
		setPrevSiblingRefPrivate(_value);
	}

	/**
	 * Content starts after every reference field that is present and runs to the record's end. An
	 * empty record tail yields the empty decoding.
	 */
	private String getContentPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

if ((data[start] & (1 << 4)) == 0 && 		 (data[start] & (1 << 3)) == 0)
		{
			fs += packedLongLen(data, fs);
		}

if ((data[start] & (1 << 2)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

		final int stringstart = fs;
		final int stringend = end;
		assert stringstart  <= end;
		assert stringend  <= end;

		// A non-empty content area whose first byte is 0 is read as an 8-byte big-string id, and
		// the text is loaded from the big string.
		if (data[stringstart] == 0 && (stringend  > stringstart))
		{
			assert (stringend  - stringstart == 8);
			final long stringId = getBigStringId(data, stringstart);
			return unpackBigString(getSession(), stringId);
		} 
		return Page.decodeString(data, stringstart, stringend);
	}

	String getContent()
	{
		checkReadAuthority();
		return getContentPrivate();
	}

	private String getContentUnprotected()
	{
		return getContentPrivate();
	}

	/**
	 * Returns part of the content, selected by _offset and _length. A big string is read through
	 * its range-aware unpack call, and inline text through Page.decodeSubstring. This method
	 * checks read authority itself.
	 */
	String getContentSubstring(int _offset, int _length)
	{
		checkReadAuthority();
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int fs = start;
fs++;
if ((data[start] & (1 << 1)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

if ((data[start] & (1 << 4)) == 0 && 		 (data[start] & (1 << 3)) == 0)
		{
			fs += packedLongLen(data, fs);
		}

if ((data[start] & (1 << 2)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

		final int stringstart = fs;
		final int stringend = end;
		assert stringstart  <= stringend;

		if (data[stringstart] == 0 && (stringend  > stringstart))
		{
			assert (stringend  - stringstart == 8);
			final long stringId = getBigStringId(data, stringstart);
			return unpackBigString(getSession(), stringId, _offset, _length);
		} 
		return Page.decodeSubstring(data, stringstart, stringend, _offset, _length);
	}

	/**
	 * Replaces the content. It measures the old content area and notes whether it held a nonzero
	 * big-string id. It then resizes the area to the new inline length or to 8 bytes, and finally
	 * repacks, creates, deletes or skips the big string as needed.
	 */
	private void setContentPrivate(final String _value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int oldlen = 0;
		int fo = 0;
		boolean wasBigString = false;
		long stringId = 0;
int fs = start;
		fs++;
		if ((data[start] & (1 << 1)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

		if ((data[start] & (1 << 4)) == 0 && 		 (data[start] & (1 << 3)) == 0)
		{
			fs += packedLongLen(data, fs);
		}

		if ((data[start] & (1 << 2)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

		fo = fs;
		final int stringlength = end - fo;
		final int stringstart = fo;
		// The old content length is everything from fo to the slot end, because content is always
		// the last part of the record.
		oldlen = end - fo;
		assert stringlength >= 0;
		assert stringstart <= end;

		if (data[stringstart] == 0 && stringlength > 0)
		{
			assert (stringlength == 8): stringlength;
			stringId = getBigStringId(data, stringstart);
			wasBigString = (stringId != 0);
		} 

		int len;
		boolean bigString;


		len = Page.encodedLength(_value);
		// The same half-page threshold as createDomRegularText decides between inline text and an
		// 8-byte id.
		bigString = (len > (getPageSize() / 2));
		if (bigString) {
			len = 8;
		}

		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, oldlen - len);
		} 
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, len - oldlen))
			{
				final int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				} 
// forward or overflow
				if (data[start] <= -1-126 /* 0x81 */)
				{
					long ps;
					if ((data[start] == -1-127 /* 0x80 */))
					{
						ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					} 
					else
					{
						ps = getForwardedOid();
					}
					slotpage = getPageFromPS(ps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				} 

				fo = start + relative;
			} 

		} 


		// Four cases: big to big reuses the id via repack; inline to big packs a new string and
		// stores its id; big to inline deletes the old string; inline to inline just writes the
		// text.
		if (bigString)
		{
			if (wasBigString)
			{
				repackBigString(getSession(), getOwnerId(), stringId, _value);
			} 
			else
			{
				stringId = packBigString(getSession(), getOwnerId(), _value);

				// The array is refetched after packBigString so the id is written into the page's
				// current data.
				data = slotpage.getDataReadWrite();
				setBigStringId(data, fo,  stringId);

			}
		} 
		else
		{
			if (wasBigString)
			{
				// The old big string is deleted before the inline text is written, and the array
				// is refetched because the call may touch page state.
				deleteBigString(getSession(), getOwnerId(), stringId);
				data = slotpage.getDataReadWrite();
			} 
			Page.writeString(data, fo,  _value);

		}
	}

	/**
	 * Checks write authority first. deserializeFields calls the Unprotected variant instead.
	 */
	void setContent(final String _value)
	{
		checkWriteAuthority();
		setContentPrivate(_value);
	}

	private void setContentUnprotected(final String _value)
	{
		setContentPrivate(_value);
	}

	/**
	 * Finds the content area in the same way as getContentPrivate. If that area holds a big-string
	 * id, the separately stored string is deleted; inline content is left as it is.
	 */
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		final int stringstart;
		final int stringlength;
		long stringId;
int fs = start + 1;

		if ((data[start] & (1 << 1)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

		if ((data[start] & (1 << 4)) == 0 && 		 (data[start] & (1 << 3)) == 0)
		{
			fs += packedLongLen(data, fs);
		}

		if ((data[start] & (1 << 2)) == 0) 		{
			fs += packedLongLen(data, fs);
		}

		stringstart = fs;
		stringlength = end - fs;
		assert stringstart  <= end;

		if (data[stringstart] == 0 && stringlength > 0)
		{
			assert (stringlength == 8): stringlength;
			stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		} 
	}

	/**
	 * Flushes this page first, then opens the same page id in the given session and wraps the same
	 * slot there.
	 */
	public DomRegularText cloneObjectTo(final com.minetra.kernel.Session session)
	{
		com.minetra.kernel.Page origPage = getPage();
		origPage.flush();
		com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
		return new DomRegularText(clonePage, getSlot());
	}

/**
 * Writes one flag byte followed by the content. The packed reference fields are stepped over and
 * are not written.
 */
protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack)
		throws IOException
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		} 
// forward or overflow
		if (data[start] <= -1-126 /* 0x81 */)
		{
			long ps;
			if ((data[start] == -1-127 /* 0x80 */))
			{
				ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} 
			else
			{
				ps = getForwardedOid();
			}
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		} 


		int fs = start;
// Flags.
	int l = data[fs]; 		l |= (1 << 4);
		l &= ~(1 << 3); 		l |= (1 << 2);
		l &= ~(1 << 1); 		serializer.writeByte((byte)l);
fs++;
// The skips test the stored flags at data[start], not the rewritten copy l, so fs moves over the
// fields that actually exist.
if ((data[start] & (1 << 1)) == 0) 		{
			final long d = unpackLong(data, fs);
			fs += packedLongLen(d);
		}

if ((data[start] & (1 << 4)) == 0 && 		 (data[start] & (1 << 3)) == 0)
		{
			final long d = unpackLong(data, fs);
			fs += packedLongLen(d);
		}

if ((data[start] & (1 << 2)) == 0) 		{
			final long d = unpackLong(data, fs);
			fs += packedLongLen(d);
		}

		final int stringstart = fs;
		final int stringlength = end - fs;
		assert stringstart  <= end;

		// A big string is serialized from its store. Inline content is copied as its stored bytes.
		if (data[stringstart] == 0 && stringlength > 0)
		{
			assert (stringlength == 8);
			final long stringId = getBigStringId(data, stringstart);
			serializeBigString(serializer, getSession(), stringId);
		} 
		else
		{
			serializer.writeUtf8Bytes(data, stringstart, stringlength);
		} 

		fs += stringlength;
serializePostProcess(serializer);
		return stack;
	}

/**
 * Reads the flag byte and allocates a record sized for it, with one byte for each reference field
 * the flags say is present. It copies the flags in and binds this object to the new slot. Finally
 * it reads the content string and stores it through the setter, which grows the record.
 */
protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
		throws IOException
	{
		// flags.
		final int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i=0; i<numflags; i++) {
			flags[i] = deserializer.readByte();
		}

		final Session session = deserializer.getSession();
		// With the flags written by serializeFields, only the parent field is counted, so len is
		// 2.
		int len = 1;
		if ((flags[0] & (1 << 1)) == 0) {
			len++;
		}
		if ((flags[0] & (1 << 4)) == 0 && 		((flags[0] & (1 << 3)) == 0)) {
			len++;
		}
		if ((flags[0] & (1 << 2)) == 0) {
			len++;
		}

		final com.minetra.core.StoredObject owner = deserializer.currentOwner();
		final long ps = allocateObject(session, 
			owner.getPageid(), len);
		final Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();

		final int a_offset = getOffset(data, slot);
		final int itemstart = Page.readUnsignedShort(data, a_offset);

		for (int i=0; i<numflags; i++) {
			data[itemstart + i] = flags[i];
		}

		// This object must be bound to the new slot before setContentUnprotected runs, because
		// that setter locates the record through getPage and getSlot.
		setPageAndSlot(page, slot);

		final String value = deserializer.readString();
		setContentUnprotected(value);
		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * Reports the parent, next and prev siblings through the Unprotected getters, so the traversal
	 * runs without read-authority checks. Other references are then added by
	 * addNonXodObjectReferences.
	 */
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		final DomNode object = getParentRefUnprotected();
		addReference(seen, objectsToProcess, object);
		final DomNode object1 = getNextSiblingRefUnprotected();
		addReference(seen, objectsToProcess, object1);
		final DomNode object2 = getPrevSiblingRefUnprotected();
		addReference(seen, objectsToProcess, object2);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

}
