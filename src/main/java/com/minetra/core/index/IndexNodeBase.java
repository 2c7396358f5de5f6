/*
 * Maps a stored object's slot bytes onto typed fields: a three-byte header, an optional packed
 * int, two packed longs, and two packed relative references, one to a MinetraIndex and one to a
 * DomLibrary. The int field has no bytes when header bit 0x40 is set, and it then reads as 8. Each
 * accessor first finds the slot's start and end in the page's offset table and follows one forward
 * when the header byte is -128 or -127. It then steps past earlier fields by their packed lengths.
 * Writers resize their field in place with shrinkObject or enlarge and locate the slot again when
 * enlarge reports a move. Public getters and package setters add authority checks; peek and
 * restore variants skip them, for reference walking and for deserializeFields, which rebuilds a
 * slot field by field.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.PageSlotBase;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Instances keep only a page and slot from StoredObject, so every accessor rereads the page bytes
 * instead of caching field values.
 */
abstract class IndexNodeBase extends StoredObject
{
	IndexNodeBase(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Wraps an existing slot without touching its bytes; copyInConstruction uses it to rebind the
	 * same slot number on a page fetched through another session.
	 */
	public static MinetraIndexInConstruction createInConstruction(Page page, int slot)
	{
		return new MinetraIndexInConstruction(page, slot);
	}

	public static MinetraIndexInConstruction createTypedInConstruction(Page page, int slot, int type)
	{
		return new MinetraIndexInConstruction(page, slot);
	}

	/**
	 * Allocates an 8-byte slot on the owner's page in the owner's session and writes its header.
	 * The length matches what deserializeFields computes when the int field is present: 3 header
	 * bytes plus 1 for the int and 4 for the longs and references.
	 */
	public static MinetraIndexInConstruction createForOwner(final DomLibrary owner)
	{
		Session session = owner.getSession();
		// allocateObject returns one combined page-and-slot value, which the next two calls split
		// into a Page and a slot number.
		long ps = allocateObject(session, owner.getPageid(), 8);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The offset-table entry at offset holds the slot's start; readers below take the slot's
		// end from offset - 2.
		int start = Page.readUnsignedShort(data, offset);

		// initialise the three flag bytes at the start of the new slot
		data[start] = 63;
		// The second and third header bytes are set to -1. The first, 63, has bit 0x40 clear, so
		// readPackedInt treats the int field as stored at start + 3 instead of returning the
		// default 8.
		data[start + sizeOfOne(data, start)] = (byte) -1;
		data[start + sizeOfTwo(data, start)] = (byte) -1;

		return new MinetraIndexInConstruction(page, slot);
	}

	/**
	 * Opens a DomLibrary at slot 0 of the page that getOwnerId names, fetched through this
	 * object's session.
	 */
	DomLibrary loadOwner()
	{
		long id = this.getOwnerId();
		Page page = getSession().getPage(id);
		return DomLibrary.newDomLibrary(page, 0);
	}

	/**
	 * sizeOfNone, sizeOfOne and sizeOfTwo give the offsets of the first, second and third header
	 * bytes from start. sizeOfThree gives the header length, which is where the first packed field
	 * begins.
	 */
	private static int sizeOfNone(byte[] data, int start)
	{
		return 0;
	}

	/**
	 * hasFirstFlag, hasSecondFlag and hasThirdFlag return false for any input. Every "hasFirstFlag
	 * || bit 0x40" test below therefore depends only on bit 0x40, and serializeFields copies all
	 * three header bytes.
	 */
	private static boolean hasFirstFlag(byte[] data, int start)
	{
		return false;
	}

	private boolean needsRefetch()
	{
		return false;
	}

	private static int sizeOfOne(byte[] data, int start)
	{
		return 1;
	}

	private static boolean hasSecondFlag(byte[] data, int start)
	{
		return false;
	}

	private boolean hasPendingLock()
	{
		return false;
	}

	private static int sizeOfTwo(byte[] data, int start)
	{
		return 2;
	}

	private static boolean hasThirdFlag(byte[] data, int start)
	{
		return false;
	}

	private boolean hasExtraFlag()
	{
		return false;
	}

	private static int sizeOfThree(byte[] data, int start)
	{
		return 3;
	}

	/**
	 * Reads the optional int field. It finds the slot, follows a forward once, then returns 8 if
	 * header bit 0x40 is set and otherwise unpacks the field at start + 3.
	 */
	private int readPackedInt()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// end <= start means the slot holds no bytes, and the object is reported as OBJECT_DEAD
		// with its class name and page and slot.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// a first byte of -128 or -127 marks a forwarded object: follow it
		if (data[start] <= -127)
		{
			// For -128, the packed long after the header byte is a relative diff added to this
			// object's page-and-slot; for -127, the target comes from getForwardedOid. Only one
			// hop is followed.
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The unsigned short at page offset 27 bounds the slot numbers; the forwarded slot
			// must be below it.
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		// flag 0x40 means the int field is not stored; 8 is its default
		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
			return 8;
		}

		int fs = start;

		// Packed fields start right after the three header bytes.
		fs += sizeOfThree(data, start);

		assert (fs < end);

		return unpackInt(data, fs);
	}

	public int getIntValue()
	{
		checkReadAuthority();
		return readPackedInt();
	}

	/**
	 * Same result as getIntValue but without checkReadAuthority.
	 */
	private int peekPackedInt()
	{
		return readPackedInt();
	}

	/**
	 * Stores value in the optional int field and keeps 8 as a header flag with no bytes. Writing 8
	 * over a stored field sets 0x40 and removes the field's oldlen bytes. Writing 300 while the
	 * flag is set clears it, inserts packedIntLen(300) bytes at start + 3 and packs 300 there.
	 */
	private void writePackedInt(int value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// A forwarded object is written at its target slot, whose page is fetched read-write so
		// the change lands there and not in the forwarding stub.
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;
		int oldlen = 0;
		// fo stays 0 while no int field is stored. A real field offset is at least start + 3, so 0
		// cannot clash with one.
		int fo = 0;

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
			if (this.needsRefetch())
			{
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
			}

			// The flag is cleared here so that the header matches a stored field. If value is 8
			// the next branch sets the flag again, and because oldlen is still 0 nothing is
			// removed.
			data[start] &= ~0x40;
		}
		else
		{
			fs += sizeOfThree(data, start);

			assert (fs < end);

			fo = fs;
			// oldlen is the current encoded length, so the field only needs to grow or shrink by
			// the difference to fit the new value.
			oldlen = packedIntLen(data, fo);
		}
		// Example: if the stored int is 8 and another 8 is written, the flag is cleared and set
		// again with no byte change.
		if (value == 8)
		{
			// the default value is kept as a flag instead of a stored field
			data[start] |= 0x40;
			if (oldlen != 0)
			{
				shrinkObject(data, slot, fo, oldlen);
			}
		}
		else
		{
			if (fo == 0)
			{
				// The field was absent, so the new bytes go in at start + 3, directly after the
				// header.
				fs = start;
				fs += sizeOfThree(data, start);

				fo = fs;
			}

			int len = packedIntLen(value);
			if (len < oldlen)
			{
				shrinkObject(data, slot, fo, (oldlen - len));
			}
			else if (len > oldlen)
			{
				// When enlarge returns true the slot's bytes were moved. The page, start and any
				// forward are found again, and fo is rebuilt from its distance to start, which the
				// move keeps.
				if (enlarge(data, slot, fo, (len - oldlen)))
				{
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
					{
						throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
					}
					if (data[start] <= -127)
					{
						long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert (slot < Page.readUnsignedShort(data, 27)) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert (end > start);
					}

					fo = start + relative;
				}
			}

			// The field now has exactly packedIntLen(value) bytes at fo, so packing cannot overrun
			// the next field.
			packInt(data, fo, value);
		}
	}

	/**
	 * Package-private writer that enforces checkWriteAuthority before changing the page bytes.
	 */
	void setIntValue(int value)
	{
		checkWriteAuthority();
		writePackedInt(value);
	}

	/**
	 * Used by deserializeFields on a newly allocated slot, without the write-authority check.
	 */
	private void restoreIntValue(int value)
	{
		writePackedInt(value);
	}

	/**
	 * The first long follows the header and, unless bit 0x40 is set, the packed int. For example,
	 * with a 2-byte int the long begins at start + 5; with the flag set it begins at start + 3.
	 */
	private long readPackedLong()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		assert (fs < end);

		return unpackLong(data, fs);
	}

	public long getLongValue()
	{
		checkReadAuthority();
		return readPackedLong();
	}

	/**
	 * Same result as getLongValue but without checkReadAuthority.
	 */
	private long peekPackedLong()
	{
		return readPackedLong();
	}

	/**
	 * Resizes the first long field to packedLongLen(value) bytes and packs value into it. Unlike
	 * the int field it has no default flag, so its bytes are present whatever the value.
	 */
	private void writePackedLong(long value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		int fo = fs;

		assert (fo < end);

		// The old and new encoded lengths decide between shrinking, enlarging and overwriting in
		// place. Later fields keep their relative order because only this field's span changes.
		int oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, (oldlen - len));
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, (len - oldlen)))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}

				fo = start + relative;
			}
		}

		packLong(data, fo, value);
	}

	void setLongValue(long value)
	{
		checkWriteAuthority();
		writePackedLong(value);
	}

	private void restoreLongValue(long value)
	{
		writePackedLong(value);
	}

	/**
	 * Reads the second long by stepping past the header, the optional int and the first long, each
	 * by its own encoded length.
	 */
	private long readSecondPackedLong()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		fs += packedLongLen(data, fs);

		assert (fs < end);

		return unpackLong(data, fs);
	}

	public long getSecondLongValue()
	{
		checkReadAuthority();
		return readSecondPackedLong();
	}

	private long peekSecondPackedLong()
	{
		return readSecondPackedLong();
	}

	/**
	 * Same resize-then-pack sequence as writePackedLong, one field further on. Shrinking or
	 * enlarging here shifts only the references that follow.
	 */
	private void writeSecondPackedLong(long value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		fs += packedLongLen(data, fs);

		int fo = fs;

		assert (fo < end);

		int oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, (oldlen - len));
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, (len - oldlen)))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}

				fo = start + relative;
			}
		}

		packLong(data, fo, value);
	}

	void setSecondLongValue(long value)
	{
		checkWriteAuthority();
		writeSecondPackedLong(value);
	}

	private void restoreSecondLongValue(long value)
	{
		writeSecondPackedLong(value);
	}

	/**
	 * Lock type 0 is the plain read path used by getIndex and peekIndex.
	 */
	private MinetraIndex readIndexRef()
	{
		return readIndexRefLocked(0);
	}

	/**
	 * Reads the index reference, the field after the two longs, and opens the MinetraIndex it
	 * points to, fetching that page with lockType first.
	 */
	private MinetraIndex readIndexRefLocked(int lockType)
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		assert (fs < end);

		// 0 encodes a null reference. Any other value is turned by getRelDiff into a signed
		// distance from this object's own page-and-slot.
		long d = unpackLong(data, fs);
		if (d == 0)
		{
			return null;
		}
		long diff = this.getRelDiff(d);
		long id = this.getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The index page's data is fetched with the requested lock before MinetraIndex.openIndex
		// is given the page.
		idpage.getDataWithLock(lockType);
		return MinetraIndex.openIndex(idpage, idslot);
	}

	public MinetraIndex getIndex()
	{
		checkReadAuthority();
		return readIndexRef();
	}

	private MinetraIndex peekIndex()
	{
		return readIndexRef();
	}

	/**
	 * Same as getIndex but fetches the index page with lock type 2 and skips the read-authority
	 * check.
	 */
	MinetraIndex getIndexLocked()
	{
		return readIndexRefLocked(2);
	}

	/**
	 * Stores the index as a relative reference: an index whose page-and-slot exceeds this object's
	 * by 5 is stored as getAbsDiff(5), and null is stored as 0. The field is resized to the new
	 * encoded length first.
	 */
	private void writeIndexRef(MinetraIndex value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		int fo = fs;

		assert (fo < end);

		int oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
		{
			packed = 0;
		}
		else
		{
			long diff = value.getPageAndSlot() - this.getPageAndSlot();
			// A zero distance would read back as the null marker, so the referenced index must
			// occupy a different page-and-slot than this object.
			assert (diff != 0) : diff;
			packed = this.getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, (oldlen - len));
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, (len - oldlen)))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}

				fo = start + relative;
			}
		}

		packLong(data, fo, packed);
	}

	void setIndex(MinetraIndex value)
	{
		checkWriteAuthority();
		writeIndexRef(value);
	}

	private void restoreIndex(MinetraIndex value)
	{
		writeIndexRef(value);
	}

	/**
	 * The target node reference is the field after the index reference, found by stepping past the
	 * optional int and three packed longs.
	 */
	private DomLibrary readTargetNode()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		assert (fs < end);

		long d = unpackLong(data, fs);
		if (d == 0)
		{
			return null;
		}
		long diff = this.getRelDiff(d);
		long id = this.getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// Unlike readIndexRefLocked, no lock is requested on the target page before the DomLibrary
		// is opened.
		return DomLibrary.newDomLibrary(idpage, idslot);
	}

	public DomLibrary getTargetNode()
	{
		checkReadAuthority();
		return readTargetNode();
	}

	private DomLibrary peekTargetNode()
	{
		return readTargetNode();
	}

	/**
	 * Writes the target reference with the same relative encoding as writeIndexRef, in the last
	 * field of the slot.
	 */
	private void writeTargetNode(DomLibrary value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		fs += sizeOfThree(data, start);

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{

			fs += packedIntLen(data, fs);
		}

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		int fo = fs;

		assert (fo < end);

		int oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
		{
			packed = 0;
		}
		else
		{
			long diff = value.getPageAndSlot() - this.getPageAndSlot();
			assert (diff != 0) : diff;
			packed = this.getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, (oldlen - len));
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, (len - oldlen)))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}

				fo = start + relative;
			}
		}

		packLong(data, fo, packed);
	}

	void setTargetNode(DomLibrary value)
	{
		checkWriteAuthority();
		writeTargetNode(value);
	}

	private void restoreTargetNode(DomLibrary value)
	{
		writeTargetNode(value);
	}

	/**
	 * The page is flushed before the same page id is fetched through session, so pending writes
	 * are pushed out before the other session reads the page. The copy wraps the same slot number.
	 */
	public MinetraIndexInConstruction copyInConstruction(Session session)
	{
		Page origPage = this.getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return createInConstruction(clonePage, this.getSlot());
	}

	/**
	 * Writes the header bytes, then the int (if stored) and both longs as raw packed bytes, so the
	 * stream keeps the page encoding. It steps over the index reference and pushes the target node
	 * to be serialized as its own object.
	 */
	@Override
	protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = (data[start] == -128) ? (this.getPageAndSlot() + this.getRelDiff(this.unpackLong(data, start + 1))) : this.getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int fs = start;

		int value;
		// The header bytes are copied one at a time, and fs advances past each one that is
		// written.
		if (!hasFirstFlag(data, start))
		{
			value = data[fs];
			serializer.writeByte((byte) value);
			fs += 1;
		}
		if (!hasSecondFlag(data, start))
		{
			value = data[fs];
			serializer.writeByte((byte) value);
			fs += 1;
		}
		if (!hasThirdFlag(data, start))
		{
			value = data[fs];
			serializer.writeByte((byte) value);
			fs += 1;
		}

		if (this.hasFirstFlag(data, start) || ((data[start] & 0x40) != 0))
		{
		}
		else
		{
			assert (fs < end);

			// Each field's length comes from its own encoded bytes, so fs stays aligned to the
			// next field.
			int len = packedIntLen(data, fs);
			serializer.writeRawBytes(data, fs, len);
			fs += len;
		}

		assert (fs < end);

		int len = packedLongLen(data, fs);
		serializer.writeRawBytes(data, fs, len);
		fs += len;

		assert (fs < end);

		int len1 = packedLongLen(data, fs);
		serializer.writeRawBytes(data, fs, len1);
		fs += len1;

		long packed;

		// fs is moved past the index reference by its packed length before the target reference
		// after it is unpacked.
		packed = unpackLong(data, fs);
		fs += packedLongLen(packed);

		long packed1;

		packed1 = unpackLong(data, fs);
		fs += packedLongLen(packed1);

		DomLibrary value1;

		// A target reference of 0 leaves value1 null, which is what the pushed ObjectSerializeStep
		// receives.
		if (packed1 == 0)
		{
			value1 = null;
		}
		else
		{
			long diff = this.getRelDiff(packed1);
			long id = this.getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			value1 = DomLibrary.newDomLibrary(idpage, idslot);
		}

		// The returned stack has the target node's step above this object's frame, which carries
		// the slot bounds and the final fs.
		stack = new SerializeFieldsFrame(slotpage, start, end, fs, stack);
		stack = new ObjectSerializeStep(value1, stack);
		return stack;
	}

	/**
	 * Rebuilds a slot from the stream in the order serializeFields wrote it: three header bytes,
	 * the int if stored, two longs, then a byte giving the target node's type or -128 for none.
	 */
	@Override
	protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack) throws IOException
	{
		byte[] flags = new byte[3];
		// bytepos maps each header index to its position among the flags, here 0, 1 and 2 in
		// order.
		int[] bytepos = new int[3];

		byte b0 = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = b0;
		byte b1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = b1;
		byte b2 = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = b2;

		Session session = deserializer.getSession();

		// One byte is reserved per field: 3 for the header, 1 for the int only when bit 0x40 of
		// the first header byte is clear, and 4 for the longs and references. Header byte 63 gives
		// 8; a first byte with 0x40 set gives 7.
		int len = 3;

		if ((flags[bytepos[0]] & 0x40) == 0)
		{
			len++;
		}
		len++;
		len++;
		len++;
		len++;

		StoredObject owner = deserializer.currentOwner();

		// The new slot is allocated on the page of the deserializer's current owner, not on the
		// page the object came from.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] pageData = page.getDataReadWrite();

		int offset = getOffset(pageData, slot);
		int start = Page.readUnsignedShort(pageData, offset);

		for (int i = 0; i < 3; i++)
		{
			pageData[start + i] = flags[i];
		}
		// This object is bound to the new slot before the restore calls, because they find their
		// fields through getPage and getSlot.
		setPageAndSlot(page, slot);

		// The int is read only when the restored header says it is stored, matching the condition
		// serializeFields used when writing it.
		if ((flags[bytepos[0]] & 0x40) == 0)
		{
			int value;

			value = deserializer.readInt();
			restoreIntValue(value);
		}

		long value1;

		value1 = deserializer.readLong();
		restoreLongValue(value1);

		long value2;

		value2 = deserializer.readLong();
		restoreSecondLongValue(value2);

		DomLibrary value3;

		// A type byte of -128 means no target node. Otherwise an unbound DomLibrary of that type
		// is created and its own deserialize step is pushed above the frame that later stores the
		// reference.
		int type = deserializer.readByte();
		if (type == -128)
		{
			stack = new DeserializeFieldsFrame(null, flags, bytepos, stack);
		}
		else
		{
			value3 = DomLibrary.newDomLibrary(null, 0, type);
			stack = new DeserializeFieldsFrame(value3, flags, bytepos, stack);
			stack = new ObjectDeserializeStep(value3, stack);
		}
		return stack;
	}

	/**
	 * Pushed below the target node's step. It writes the target reference only when one was read,
	 * then runs deserializePostProcess for this object.
	 */
	private class DeserializeFieldsFrame extends DeserializeStep
	{
		private final DomLibrary target;
		private final byte[] flags;
		private final int[] bytePositions;

		DeserializeFieldsFrame(DomLibrary value, byte[] flags, int[] bytepos, DeserializeStep stack)
		{
			super(stack);
			this.target = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
		{
			if (target != null)
			{
				restoreTargetNode(target);
			}
			deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Final serialization step for this object, placed below the target node's step. It reads the
	 * slot's page read-only and then runs serializePostProcess.
	 */
	private class SerializeFieldsFrame extends PageSlotBase
	{
		SerializeFieldsFrame(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			slotPage.getDataReadOnly();
			serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Uses the peek readers, which skip the read-authority check, to add the index and target
	 * references. Null results from a 0 reference are passed to addReference as they are, followed
	 * by addNonXodObjectReferences.
	 */
	@Override
	public void addAllReferences(final Set<Long> seen, Collection<StoredObject> objectsToProcess)
	{
		MinetraIndex object = peekIndex();
		addReference(seen, objectsToProcess, object);
		DomLibrary object1 = peekTargetNode();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Cloning rebinds the same slot on the page fetched through session, as copyInConstruction
	 * does after flushing.
	 */
	@Override
	public StoredObject cloneObjectTo(Session session)
	{
		return this.copyInConstruction(session);
	}

}
