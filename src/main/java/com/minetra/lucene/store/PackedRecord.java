/*
 * Reads and writes the fields of a MappingEntry held in a page slot. Each accessor finds the
 * record's byte range through the slot table, follows a forwarding marker to the slot where the
 * record now lives, then steps past the flags byte and any earlier packed fields to reach its own.
 * Writers resize the field with shrinkObject or enlarge before packing the new value, and locate
 * the record again when enlarge returns true. The get and set methods check read or write
 * authority first, while the peek and put methods skip that check and serve reference collection
 * and deserialization.
 */
package com.minetra.lucene.store;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.dom.namebase.Namebase;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record stored in a page slot: a flags byte followed by two packed longs and two packed
 * relative references. A flags byte of -128 or -127 marks a record that was moved and must be
 * followed to its forwarded slot.
 */
abstract class PackedRecord extends StoredObject
{
	PackedRecord(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Wraps an existing slot without touching page bytes; copyForSession uses it to address the
	 * same slot on another session's page.
	 */
	public static MappingEntry ofPage(Page page, int slot)
	{
		return new MappingEntry(page, slot);
	}

	public static MappingEntry ofPageTyped(Page page, int slot, int type)
	{
		return new MappingEntry(page, slot);
	}

	/**
	 * Allocates a fresh owner page from the segment's session and places the new record in slot 0;
	 * temporary only changes the page type requested.
	 */
	public static MappingEntry create(SegmentBase segment, boolean temporary)
	{
		Session session = segment.getSession();
		final int wantedpt = temporary
				? 1
				: 3;
		final Page page = session.getFreePage(segment, wantedpt);
		final byte[] data = initializeOwnerPage(page, 5, 14);
		final int n = getOffset(data, 0);
		final int off1 = Page.readUnsignedShort(data, n);
		// The flags byte is set to 127, above the -127 threshold, so readers treat this record as
		// stored in place rather than forwarded.
		data[off1 + 0] = (byte) 127;
		return new MappingEntry(page, 0);
	}

	private static int getBaseOffset(byte[] data, int n)
	{
		return 0;
	}

	private static boolean isPrefixAbsent(byte[] data, int n)
	{
		return false;
	}

	private boolean isOverflow()
	{
		return false;
	}

	/**
	 * Fields begin right after a single flags byte, so every accessor adds 1 to the record start;
	 * for a record starting at 200 the first packed long starts at 201.
	 */
	private static int getPrefixLength(byte[] data, int n)
	{
		return 1;
	}

	/**
	 * checkInterrupt runs before any page access. The slot table entry at n holds the record start
	 * and the entry two bytes before it holds the end, so an end not past the start means an empty
	 * record, reported as OBJECT_DEAD.
	 */
	private long readFirstLong()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// Only -128 and -127 are byte values at or below -127. With -128 the packed long after the
		// flags goes through getRelDiff and is added to this object's own page-and-slot: a
		// difference of 12 from 5000 sends the read to 5012. With -127 the target comes from
		// getForwardedOid. The target slot's start and end then replace off1 and off2.
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			// The target slot is bounded by the unsigned short at position 27 of the target page.
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		assert fs < off2;
		return unpackLong(data, fs);
	}

	/**
	 * Public read path: the read-authority check, then the raw read; peekFirstValue does the same
	 * read without the check.
	 */
	long getFirstValue()
	{
		checkReadAuthority();
		return readFirstLong();
	}

	private long peekFirstValue()
	{
		return readFirstLong();
	}

	/**
	 * Packed longs vary in length, so the stored length is compared with the new value's length
	 * and the record is shrunk or enlarged by the difference at the field offset. Later fields are
	 * always found by walking packed lengths from the flags byte, so no stored field offset needs
	 * updating.
	 */
	private void writeFirstLong(long val)
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		final int fo = fs;
		assert fo < off2;
		final int oldlen = packedLongLen(data, fo);
		final int len = packedLongLen(val);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// off keeps the field's distance from the record start. A start of 200 and a field at
			// 203 give off 3, so after relocation to a start of 640 the value is packed at 643.
			// When enlarge returns false, fs still points at the field in the current buffer.
			if (enlarge(data, slot, fo, len - oldlen)) {
				// the record may have moved while enlarging, so locate it again
				final int off = fo - off1;
				// The lookup starts again from getPage and getSlot, not from the forwarded slot
				// found earlier, and repeats both the dead-record check and the forwarding check
				// on the current data.
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				final int n = getOffset(data, slot);
				off1 = Page.readUnsignedShort(data, n);
				off2 = Page.readUnsignedShort(data, n - 2);
				if (off2 <= off1)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[off1 + 0] <= -127) {
					final long refps;
					if (data[off1] == -128) {
						long pageandslot = getPageAndSlot();
						long num1 = unpackLong(data, off1 + 1);
						long relDiff = getRelDiff(num1);
						refps = pageandslot + relDiff;
					} else {
						refps = getForwardedOid();
					}
					page = getPageFromPS(refps);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(refps);
					final int nslots = Page.readUnsignedShort(data, 27);
					assert slot < nslots : slot;
					final int n2 = getOffset(data, slot);
					off1 = Page.readUnsignedShort(data, n2);
					off2 = Page.readUnsignedShort(data, n2 - 2);
					assert off2 > off1;
				}
				fs = off1 + off;
			}
		}
		packLong(data, fs, val);
	}

	void setFirstValue(long val)
	{
		checkWriteAuthority();
		writeFirstLong(val);
	}

	/**
	 * Unchecked write used by deserializeFields while the record is being rebuilt.
	 */
	private void putFirstValue(long val)
	{
		writeFirstLong(val);
	}

	/**
	 * Locates the record the same way as readFirstLong, then steps past the first packed long by
	 * its encoded length to reach the second.
	 */
	private long readSecondLong()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		fs += packedLongLen(data, fs);
		assert fs < off2;
		return unpackLong(data, fs);
	}

	long getSecondValue()
	{
		checkReadAuthority();
		return readSecondLong();
	}

	private long peekSecondValue()
	{
		return readSecondLong();
	}

	/**
	 * Same resize-then-pack steps as writeFirstLong, with the field offset taken after the first
	 * packed long.
	 */
	private void writeSecondLong(long val)
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		fs += packedLongLen(data, fs);
		final int fo = fs;
		assert fo < off2;
		final int oldlen = packedLongLen(data, fo);
		final int len = packedLongLen(val);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// off is measured from the record start, so it stays valid for the relocated record
			// just as in writeFirstLong.
			if (enlarge(data, slot, fo, len - oldlen)) {
				// the record may have moved while enlarging, so locate it again
				final int off = fo - off1;
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				final int n = getOffset(data, slot);
				off1 = Page.readUnsignedShort(data, n);
				off2 = Page.readUnsignedShort(data, n - 2);
				if (off2 <= off1)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[off1 + 0] <= -127) {
					final long refps;
					if (data[off1] == -128) {
						long pageandslot = getPageAndSlot();
						long num1 = unpackLong(data, off1 + 1);
						long relDiff = getRelDiff(num1);
						refps = pageandslot + relDiff;
					} else {
						refps = getForwardedOid();
					}
					page = getPageFromPS(refps);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(refps);
					final int nslots = Page.readUnsignedShort(data, 27);
					assert slot < nslots : slot;
					final int n2 = getOffset(data, slot);
					off1 = Page.readUnsignedShort(data, n2);
					off2 = Page.readUnsignedShort(data, n2 - 2);
					assert off2 > off1;
				}
				fs = off1 + off;
			}
		}
		packLong(data, fs, val);
	}

	void setSecondValue(long val)
	{
		checkWriteAuthority();
		writeSecondLong(val);
	}

	private void putSecondValue(long val)
	{
		writeSecondLong(val);
	}

	/**
	 * A stored 0 means no reference and yields null. Any other value goes through getRelDiff and
	 * is added to this object's own page-and-slot, not to the forwarded location. For a
	 * page-and-slot of 5000 and a difference of -8, the Namebase is built at 4992.
	 */
	private Namebase readFirstRef()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		// The flags byte and both packed longs are stepped over to reach the third field.
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs < off2;
		final long d = unpackLong(data, fs);
		if (d == 0L)
			return null;
		final long diff = getRelDiff(d);
		final long id = getPageAndSlot() + diff;
		final Page idPage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return Namebase.newNamebase(idPage, idslot);
	}

	public Namebase getFirstRef()
	{
		checkReadAuthority();
		return readFirstRef();
	}

	private Namebase peekFirstRef()
	{
		return readFirstRef();
	}

	/**
	 * null is stored as 0. Otherwise the target's page-and-slot minus this object's page-and-slot
	 * is encoded with getAbsDiff, and reading recovers the difference with getRelDiff. The assert
	 * rejects a zero difference, a reference to this very record, since 0 already stands for null.
	 */
	private void writeFirstRef(Namebase val)
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		final int fo = fs;
		assert fo < off2;
		final int oldlen = packedLongLen(data, fo);
		long d;
		if (val == null) {
			d = 0L;
		} else {
			final long diff = val.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			d = getAbsDiff(diff);
		}
		// The packed length of the encoded d, not of the raw difference, decides whether the field
		// shrinks or grows.
		final int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				// the record may have moved while enlarging, so locate it again
				final int off = fo - off1;
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				final int n = getOffset(data, slot);
				off1 = Page.readUnsignedShort(data, n);
				off2 = Page.readUnsignedShort(data, n - 2);
				if (off2 <= off1)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[off1 + 0] <= -127) {
					final long refps;
					if (data[off1] == -128) {
						long pageandslot = getPageAndSlot();
						long num1 = unpackLong(data, off1 + 1);
						long relDiff = getRelDiff(num1);
						refps = pageandslot + relDiff;
					} else {
						refps = getForwardedOid();
					}
					page = getPageFromPS(refps);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(refps);
					final int nslots = Page.readUnsignedShort(data, 27);
					assert slot < nslots : slot;
					final int n2 = getOffset(data, slot);
					off1 = Page.readUnsignedShort(data, n2);
					off2 = Page.readUnsignedShort(data, n2 - 2);
					assert off2 > off1;
				}
				// The reference is re-packed at the same distance from the relocated record start.
				fs = off1 + off;
			}
		}
		packLong(data, fs, d);
	}

	public void setFirstRef(Namebase val)
	{
		checkWriteAuthority();
		writeFirstRef(val);
	}

	private void putFirstRef(Namebase val)
	{
		writeFirstRef(val);
	}

	/**
	 * Steps past the flags byte, both longs and the first reference to reach the last field; null
	 * handling and relative decoding match readFirstRef.
	 */
	private Namebase readSecondRef()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs < off2;
		final long d = unpackLong(data, fs);
		if (d == 0L)
			return null;
		final long diff = getRelDiff(d);
		final long id = getPageAndSlot() + diff;
		final Page idPage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return Namebase.newNamebase(idPage, idslot);
	}

	public Namebase getSecondRef()
	{
		checkReadAuthority();
		return readSecondRef();
	}

	private Namebase peekSecondRef()
	{
		return readSecondRef();
	}

	/**
	 * Same encoding as writeFirstRef, placed after the first reference field, with the same resize
	 * and relocation steps.
	 */
	private void writeSecondRef(Namebase val)
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		final int n1 = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, n1);
		int off2 = Page.readUnsignedShort(data, n1 - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n2 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n2);
			off2 = Page.readUnsignedShort(data, n2 - 2);
			assert off2 > off1;
		}
		int fs = off1;
		fs += getPrefixLength(data, off1);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		final int fo = fs;
		assert fo < off2;
		final int oldlen = packedLongLen(data, fo);
		long d;
		if (val == null) {
			d = 0L;
		} else {
			// Differences are taken from this object's own page-and-slot, matching what
			// readSecondRef adds back.
			final long diff = val.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			d = getAbsDiff(diff);
		}
		final int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				// the record may have moved while enlarging, so locate it again
				final int off = fo - off1;
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				final int n = getOffset(data, slot);
				off1 = Page.readUnsignedShort(data, n);
				off2 = Page.readUnsignedShort(data, n - 2);
				if (off2 <= off1)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[off1 + 0] <= -127) {
					final long refps;
					if (data[off1] == -128) {
						long pageandslot = getPageAndSlot();
						long num1 = unpackLong(data, off1 + 1);
						long relDiff = getRelDiff(num1);
						refps = pageandslot + relDiff;
					} else {
						refps = getForwardedOid();
					}
					page = getPageFromPS(refps);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(refps);
					final int nslots = Page.readUnsignedShort(data, 27);
					assert slot < nslots : slot;
					final int n2 = getOffset(data, slot);
					off1 = Page.readUnsignedShort(data, n2);
					off2 = Page.readUnsignedShort(data, n2 - 2);
					assert off2 > off1;
				}
				fs = off1 + off;
			}
		}
		packLong(data, fs, d);
	}

	public void setSecondRef(Namebase val)
	{
		checkWriteAuthority();
		writeSecondRef(val);
	}

	private void putSecondRef(Namebase val)
	{
		writeSecondRef(val);
	}

	/**
	 * The page is flushed before the other session fetches the page with the same id. The slot
	 * number is reused unchanged, so the result addresses this record's slot in that session.
	 */
	public MappingEntry copyForSession(Session session)
	{
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return PackedRecord.ofPage(clonePage, getSlot());
	}

	/**
	 * Writes the segment id, the flags byte, then the raw packed bytes of the two longs; the two
	 * reference fields are stepped over and not written here.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
		serializer.writeString(getSegmentRef().getId());
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int off = getOffset(data, slot);
		int off1 = Page.readUnsignedShort(data, off);
		int off2 = Page.readUnsignedShort(data, off - 2);
		if (off2 <= off1)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[off1 + 0] <= -127) {
			final long refps;
			if (data[off1] == -128) {
				long pageandslot = getPageAndSlot();
				long num1 = unpackLong(data, off1 + 1);
				long relDiff = getRelDiff(num1);
				refps = pageandslot + relDiff;
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			final int nslots = Page.readUnsignedShort(data, 27);
			assert slot < nslots : slot;
			final int n1 = getOffset(data, slot);
			off1 = Page.readUnsignedShort(data, n1);
			off2 = Page.readUnsignedShort(data, n1 - 2);
			assert off2 > off1;
		}
		int fs = off1 + 0;
		// isPrefixAbsent returns false, so the flags byte is always written and deserializeFields
		// reads exactly one byte for it.
		if (!isPrefixAbsent(data, fs)) {
			int len = getPrefixLength(data, fs);
			byte v = data[fs];
			serializer.writeByte(v);
			fs += len;
		}
		assert fs < off2;
		int len1;
		long v1;
		len1 = packedLongLen(data, fs);
		// The bytes are copied in packed form, so the stream length of each value matches its
		// encoded length in the page.
		serializer.writeRawBytes(data, fs, len1);
		fs += len1;
		assert fs < off2;
		len1 = packedLongLen(data, fs);
		serializer.writeRawBytes(data, fs, len1);
		fs += len1;
		// Each reference is unpacked only to measure its length and advance fs.
		v1 = unpackLong(data, fs);
		len1 = packedLongLen(v1);
		fs += len1;
		v1 = unpackLong(data, fs);
		len1 = packedLongLen(v1);
		fs += len1;
		// Post-process and owner fields follow the record fields, and deserializeFields reads them
		// in the same order.
		serializePostProcess(serializer);
		serializeOwnerFields(serializer);
		return stack;
	}

	/**
	 * Rebuilds the record in slot 0 of a new owner page, reading the segment id, the flags byte
	 * and then the two longs in the order serializeFields wrote them.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
	{
		final String segmentId = deserializer.readString();
		final SegmentBase segment = deserializer.getNodeById(segmentId);
		final byte[] flags = new byte[1];
		final int[] bytepos = new int[1];
		byte b1 = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = b1;
		Session session = deserializer.getSession();
		final Page page = session.getFreePage(segment, Session.PAGETYPE_OBJECTOWNER);
		final byte[] data = initializeOwnerPage(page, 5, 14);
		final int dn = getOffset(data, 0);
		final int insflagstart = Page.readUnsignedShort(data, dn);
		// The single flags byte is copied to the start of slot 0's record.
		for (int i = 0; i < 1; ++i) {
			data[insflagstart + i] = flags[i];
		}
		// This must precede putFirstValue and putSecondValue, because those find the record
		// through getPage and getSlot.
		setPageAndSlot(page, 0);
		// pushOwner is paired with the popOwner call that follows the owner fields.
		deserializer.pushOwner(this);
		long v = deserializer.readLong();
		// The put variants skip the write-authority check.
		putFirstValue(v);
		v = deserializer.readLong();
		putSecondValue(v);
		deserializePostProcess(deserializer);
		deserializeOwnerFields(deserializer);
		deserializer.popOwner();
		return stack;
	}

	/**
	 * Uses the peek readers, which skip the read-authority check; a null reference read from a
	 * stored 0 is passed to addReference unchanged.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
	{
		addSpecialOwnerObjects(seen);
		Namebase object = peekFirstRef();
		addReference(seen, objectsToProcess, object);
		object = peekSecondRef();
		addReference(seen, objectsToProcess, object);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Delegates to copyForSession, so the clone wraps the same slot on the target session's copy
	 * of the page.
	 */
	@Override
	public StoredObject cloneObjectTo(Session session)
	{
		return copyForSession(session);
	}
}
