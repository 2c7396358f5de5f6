package com.minetra.lucene.store;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.util.PagedBlob;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for storage classes
 */
abstract class LuceneStoreObject extends PagedBlob
{
	/**
	 * Creates an instance of LuceneStoreObject.
	 * @param page page
	 * @param id slot id within the page
	 */
	LuceneStoreObject(Page page, int id)
	{
		super(page, id);
	}

	/**
	 * Returns a wrapper for the blob node at the given page and slot id.
	 * @param page page
	 * @param id slot id within the page
	 * @return blob node
	 */
	public static Blob forPage(Page page, int id)
	{
		return new Blob(page, id);
	}

	/**
	 * Returns a wrapper for the blob node at the given page and slot id.
	 * @param page page
	 * @param id slot id within the page
	 * @param type object type (unused)
	 * @return blob node
	 */
	public static Blob forPageWithType(Page page, int id, int type)
	{
		// type is ignored, so this returns the same wrapper as forPage.
		return new Blob(page, id);
	}

	/**
	 * Creates a blob node.
	 * @param ref segment the node is created in
	 * @param isTransient whether the node is placed on a temporary page
	 * @return new blob node
	 */
	public static Blob create(SegmentBase ref, boolean isTransient)
	{
		Session session = ref.getSession();
		// Transient nodes get page type 1, and all others get type 3.
		int pagetype = isTransient ? 1 : 3;
		Page page = session.getFreePage(ref, pagetype);
		// The new record is always slot 0 on the fresh page, and the returned Blob is built for
		// that slot.
		byte[] data = initializeOwnerPage(page, 5, 15);
		int pos = getOffset(data, 0);
		pos = Page.readUnsignedShort(data, pos);
		// The first byte is set to 127, which is neither of the forwarding markers -128 and -127.
		data[pos] = 127;
		return new Blob(page, 0);
	}

	/**
	 * Returns the header length.
	 * @param data byte array representing the page
	 * @param pos object position
	 * @return array header length
	 */
	private static int headerLen(byte[] data, int pos)
	{
		return 0;
	}

	/**
	 * Tests whether instance is null-flagged.
	 * @param data byte array representing the page
	 * @param pos object position
	 * @return true if object is null-flagged
	 */
	private static boolean hasNullFlag(byte[] data, int pos)
	{
		return false;
	}

	/**
	 * Tests whether instance is null-flagged.
	 * @return true if object is null-flagged
	 */
	private boolean isFlagged()
	{
		return false;
	}

	/**
	 * Returns the field length for the type byte field value.
	 * @param data byte array representing the page
	 * @param pos object position
	 * @return field length in bytes
	 */
	private static int typeByteLen(byte[] data, int pos)
	{
		return 1;
	}

	/**
	 * Returns the field value for the size field.
	 * @return field value
	 */
	private long readSizeValue()
	{
		// Only the size and refCount readers call checkInterrupt. The other accessors do not.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// The slot's end offset is read two bytes before its start offset. An empty or inverted
		// range means the slot holds no record, and it is reported as error 104 with the class,
		// page id and slot.
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A first byte of -128 or -127 marks a record that lives in another slot. With -128 the
		// target is this object's page-and-slot plus the relative difference packed right after
		// the marker. With -127 the target comes from getForwardedOid. Every accessor below
		// repeats this resolution and then works only on the target record, so a change to the
		// marker rule must be made in all of them.
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// In a forward target, the slot must be below the count read at offset 27 of that
			// page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Record layout from start: one type byte, size as a packed long, refCount as a packed
		// int, capacity as a packed int, root difference as a packed long, then the blob tail up
		// to end. Each field is found by skipping the packed lengths before it, so the fields must
		// keep this order.
		int fs = start;
		fs += typeByteLen(data, start);
		assert fs < end;
		return unpackLong(data, fs);
	}

	/**
	 * Returns the field value for the size field.
	 * @return field value
	 */
	@Override
	public long getSize()
	{
		// getSize checks read authority. sizeValue reads the same value without that check.
		checkReadAuthority();
		return readSizeValue();
	}

	/**
	 * Returns the field value for the size field without checking the authority.
	 * @return field value
	 */
	private long sizeValue()
	{
		return readSizeValue();
	}

	/**
	 * Sets the field value for the size field.
	 * @param value new field value
	 */
	private void writeSize(long value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += typeByteLen(data, start);
		int fo = fs;
		assert fo < end;
		int oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		// Packed values vary in length, so the record is resized by the difference first and only
		// then is the new value packed in place. For example, an old length of 3 and a new length
		// of 1 shrinks the record by 2 bytes at the field offset.
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen)
		{
			// When enlarge reports true, every offset taken earlier is dropped. The record is
			// resolved again from this object's page and slot, possibly through a forward, and the
			// field is located at the same distance from the new record start. When it reports
			// false, the old data array and offset are kept.
			if (enlarge(data, slot, fo, len - oldlen))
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
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		}
		packLong(data, fo, value);
	}

	/**
	 * Sets the field value for the size field.
	 * @param value new field value
	 */
	@Override
	public void setSize(long value)
	{
		checkWriteAuthority();
		writeSize(value);
	}

	/**
	 * Sets the field value for the size field without checking the authority.
	 * @param value new field value
	 */
	private void setSizeUnchecked(long value)
	{
		writeSize(value);
	}

	/**
	 * Returns the field value for the refCount field.
	 * @return field value
	 */
	private int readRefCount()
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
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		assert fs < end;
		return unpackInt(data, fs);
	}

	/**
	 * Returns the field value for the refCount field.
	 * @return field value
	 */
	public int getRefCount()
	{
		checkReadAuthority();
		return readRefCount();
	}

	/**
	 * Returns the field value for the refCount field without checking the authority.
	 * @return field value
	 */
	private int refCountValue()
	{
		return readRefCount();
	}

	/**
	 * Sets the field value for the refCount field.
	 * @param value new field value
	 */
	private void writeRefCount(int value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		int fo = fs;
		assert fo < end;
		int oldlen = packedIntLen(data, fo);
		int len = packedIntLen(value);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fo, len - oldlen))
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
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		}
		packInt(data, fo, value);
	}

	/**
	 * Sets the field value for the refCount field.
	 * @param value new field value
	 */
	public void setRefCount(int value)
	{
		checkWriteAuthority();
		writeRefCount(value);
	}

	/**
	 * Sets the field value for the refCount field without checking the authority.
	 * @param value new field value
	 */
	private void setRefCountUnchecked(int value)
	{
		writeRefCount(value);
	}

	/**
	 * Returns the capacity of the packed array.
	 * @return field value
	 */
	int readCapacity()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		return unpackInt(data, fs);
	}

	/**
	 * Grows the capacity of the packed array by 32 entries and stores
	 * the new capacity and root.
	 */
	private void writeCapacity()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		int capacitylen = packedIntLen(data, fs);
		long rootdiff = unpackLong(data, fs + capacitylen);
		// A stored root difference of 0 means the array has no root node. Any other value is a
		// difference from this object's page-and-slot.
		long root = rootdiff == 0L ? 0L : getPageAndSlot() + getRelDiff(rootdiff);
		// Each call grows the capacity by exactly 32 entries, so 32 becomes 64.
		int newcapacity = capacity + 32;
		int rel = fs - start;
		// extendArrayCapacity runs between the two resolutions, so the record is resolved again
		// afterwards. rel keeps the capacity field's distance from the record start across that
		// call.
		long newroot = extendArrayCapacity(capacity, root);
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		fs = start + rel;
		// The new root is stored as a difference from this object's page-and-slot, which the
		// readers turn back into a position with getRelDiff.
		long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
		// Capacity and root difference are adjacent and both change, so they are resized as one
		// span. The old length is both packed lengths together, and the new length is computed
		// from the new values.
		int oldlen = capacitylen + packedLongLen(rootdiff);
		int newcapacitylen = packedLongLen(newcapacity);
		int len = newcapacitylen + packedLongLen(newrootdiff);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fs, oldlen - len);
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fs, len - oldlen))
			{
				int relative = fs - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127)
				{
					long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fs = start + relative;
			}
		}
		packInt(data, fs, newcapacity);
		packLong(data, fs + newcapacitylen, newrootdiff);
	}

	/**
	 * Extends the capacity until it is at least the given value.
	 */
	@Override
	public void ensureCapacity(int minimumcapacity)
	{
		// Capacity grows in steps of 32 until it reaches the minimum. With capacity 0 and a
		// minimum of 70 this takes three calls and ends at 96. A minimum at or below the current
		// capacity changes nothing.
		while (readCapacity() < minimumcapacity)
		{
			writeCapacity();
		}
	}

	/**
	 * Returns the entry at the given position of the packed array.
	 * @param pos position of the entry
	 * @return entry value
	 */
	@Override
	public long getRootPage(int pos)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0L)
		{
			root = getPageAndSlot() + getRelDiff(root);
		}
		// Capacity and root are read fresh on every call, so growth made by ensureCapacity is
		// seen immediately.
		return getPackedArrayEntry(capacity, root, pos);
	}

	/**
	 * Sets the entry at the given position of the packed array.
	 * @param pos position of the entry
	 * @param rootPage new entry value
	 */
	@Override
	public void setRootPage(int pos, long rootPage)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0L)
		{
			root = getPageAndSlot() + getRelDiff(root);
		}
		// This method does not change the record's bytes itself. Any change goes through
		// setPackedArrayEntry.
		setPackedArrayEntry(capacity, root, pos, rootPage);
	}

	/**
	 * Deletes the nodes of the packed array.
	 */
	private void deleteNodes()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0L)
		{
			root = getPageAndSlot() + getRelDiff(root);
		}
		// deleteArrayNodes receives root 0 when the array has no root node.
		deleteArrayNodes(capacity, root);
	}

	/**
	 * Returns the byte size of the blob part
	 * of this object. The size is the total number of bytes
	 * stored in this object minus the bytes needed for the
	 * fixed fields that appear before the blob field.
	 * @return blob length
	 */
	@Override
	public int getTailSize()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		// The tail length is what remains of the record after the five fixed fields. For example,
		// a 20-byte record whose fields take 8 bytes has a 12-byte tail.
		return end - fs;
	}

	/**
	 * Reads blob data.
	 * @param pos position in the blob data where reading starts
	 * @param buf byte array used for storing the data read
	 * @param start position in the destination buffer where storing started
	 * @param n number of bytes to be read
	 * @return The actual number of bytes read;
	 * if the end of the blob has been reached, the value 0 is returned.
	 */
	@Override
	public int readTail(int pos, byte buf[], int start, int n)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start1 = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start1)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start1] <= -127)
		{
			long refps = data[start1] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start1 + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start1 = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start1;
		}
		int fs = start1;
		fs += typeByteLen(data, start1);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs <= end;
		// pos is an offset into the tail, not into the record. Fewer than n bytes are copied when
		// the tail ends first. With a 100-byte tail, pos 90 and n 20, 10 bytes are copied. With
		// pos equal to the tail size, 0 is returned.
		int copystart = fs + pos;
		int copylen = Math.min(end - copystart, n);
		System.arraycopy(data, fs + pos, buf, start, copylen);
		return copylen;
	}

	/**
	 * Returns the free space left on the page of this object.
	 * @return blob capacity
	 */
	@Override
	public int getTailCapacity()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The result describes the page holding the record (the forward target if forwarded), not
		// the record itself. It is the gap between the offset entry for slot nslots and the short
		// stored at that entry.
		int nslots = Page.readUnsignedShort(data, 27);
		int endoffset = getOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		return endoffset - freespace;
	}

	/**
	 * Stores blob data.
	 * @param buf byte array holding the data to be stored
	 * @param start position in the byte array where storing starts
	 * @param n number of bytes to be written
	 */
	@Override
	public void writeTail(byte buf[], int start, int n)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start1 = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start1)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start1] <= -127)
		{
			long refps = data[start1] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start1 + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start1 = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start1;
		}
		int fs = start1;
		fs += typeByteLen(data, start1);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		// The whole tail is replaced by n bytes, and nothing after fs is kept. A 100-byte tail
		// written with n = 40 first shrinks by 60, then the 40 bytes are copied.
		int oldlen = end - fs;
		int len = n;
		if (len < oldlen)
		{
			shrinkObject(data, slot, fs, oldlen - len);
		}
		else if (len > oldlen)
		{
			if (enlarge(data, slot, fs, len - oldlen))
			{
				int relative = fs - start1;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start1 = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start1)
				{
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start1] <= -127)
				{
					long refps = data[start1] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start1 + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start1 = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start1;
				}
				fs = start1 + relative;
			}
		}
		System.arraycopy(buf, start, data, fs, len);
	}

	/**
	 * Clones instance while setting its session to {@code newSession}.
	 * @param newSession session to which instance is cloned
	 * @return (clone of) the given instance now part of {@code newSession}
	 */
	public Blob cloneTo(final Session newSession)
	{
		Page origPage = getPage();
		// The page is flushed before newSession fetches the same page id. The clone keeps the
		// original page id and slot.
		origPage.flush();
		Page clonePage = newSession.getPage(origPage.getPageId());
		return forPage(clonePage, getSlot());
	}

	/**
	 * @param serializer the serializer
	 * @param stack the current serial frame stack
	 * @return the (updated) serial frame stack for further serialization
	 * @throws java.io.IOException if writing fails
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
		serializer.writeString(getSegmentRef().getId());
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		// hasNullFlag always returns false, so the type byte is always written.
		if (!hasNullFlag(data, start))
		{
			// The write order is segment id, type byte, packed size bytes, packed refCount bytes,
			// post-process data, then owner fields. deserializeFields reads the same order back,
			// so both must change together. Capacity and root are not written.
			int value = data[fs];
			serializer.writeByte((byte) value);
			fs++;
		}
		assert fs < end;
		int len = packedLongLen(data, fs);
		serializer.writeRawBytes(data, fs, len);
		fs += len;
		assert fs < end;
		len = packedIntLen(data, fs);
		serializer.writeRawBytes(data, fs, len);
		fs += len;
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(capacity);
		long rootdiff = unpackLong(data, fs);
		packedLongLen(rootdiff);
		serializePostProcess(serializer);
		serializeOwnerFields(serializer);
		return stack;
	}

	/**
	 * @param deserializer the deserializer
	 * @param stack the current deserialize steps stack
	 * @return the (updated) deserialize steps stack for further deserialization
	 * @throws java.io.IOException if reading fails
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
	{
		String refId = deserializer.readString();
		SegmentBase ref = deserializer.getNodeById(refId);
		byte[] settings_flags = new byte[1];
		int[] settingsbytepos = new int[1];
		byte value = deserializer.readByte();
		settingsbytepos[0] = 0;
		settings_flags[0] = value;
		Session session = deserializer.getSession();
		// A deserialized object always gets a page of type 3, the same type create uses when
		// isTransient is false.
		Page page = session.getFreePage(ref, Session.PAGETYPE_OBJECTOWNER);
		byte[] data = initializeOwnerPage(page, 5, 15);
		int pos = getOffset(data, 0);
		pos = Page.readUnsignedShort(data, pos);
		for (int i = 0; i < 1; i++)
		{
			// The loop runs once and overwrites the record's first byte with the byte read from
			// the stream.
			data[pos + settingsbytepos[i]] = settings_flags[i];
		}
		// The new page and slot must be bound before size and refCount are set, because the
		// writers locate the record through getPage and getSlot.
		setPageAndSlot(page, 0);
		// pushOwner and popOwner bracket every field read for this object, including the
		// post-process and owner fields.
		deserializer.pushOwner(this);
		long size = deserializer.readLong();
		// The unchecked writers skip the authority check while the object is being rebuilt.
		setSizeUnchecked(size);
		int refCount = deserializer.readInt();
		setRefCountUnchecked(refCount);
		deserializePostProcess(deserializer);
		deserializeOwnerFields(deserializer);
		deserializer.popOwner();
		return stack;
	}

	/**
	 * Add all references to other objects in the data store.
	 * @param references set of long ids to add our references to
	 * @param stack collection of objects still to be processed
	 */
	@Override
	public void addAllReferences(Set<Long> references, Collection<StoredObject> stack)
	{
		// Special owner objects are added first, then every node of the packed array, then
		// addNonXodObjectReferences runs. Only that last call receives stack.
		addSpecialOwnerObjects(references);
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += typeByteLen(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0L)
		{
			root = getPageAndSlot() + getRelDiff(root);
		}
		// A stored root difference of 0 is passed on as root 0.
		addPackedArrayNodes(references, capacity, root);
		addNonXodObjectReferences(references, stack);
	}

	/**
	 * Clones instance while setting its session to {@code newSession}.
	 * @param newSession session to which instance is cloned
	 * @return (clone of) the given instance now part of {@code newSession}
	 */
	@Override
	public StoredObject cloneObjectTo(Session newSession)
	{
		return cloneTo(newSession);
	}
}
