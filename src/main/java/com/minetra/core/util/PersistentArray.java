/*
 * Keeps a growable array of long entries, a size counter and a trailing byte blob together in one
 * variable-length record in a page slot. Each accessor first resolves the record: it reads start
 * and end from the slot directory, and if the flag byte is one of two redirect markers it follows
 * a tentative reference or a forwarding pointer to the slot that holds the data. The record holds
 * a flag byte, then a packed size, a packed capacity, a packed relative root and the blob, so each
 * field is found by skipping the packed lengths before it. Writers that change a field's width
 * shrink or enlarge the record, and they resolve it again if enlarging forwarded it.
 */
package com.minetra.core.util;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class PersistentArray extends PersistentArrayBase {
	PersistentArray(Page page, int slot) {
		super(page, slot);
	}

	public static PersistentLongArray fromPage(Page page, int slot) {
		return new PersistentLongArray(page, slot);
	}

	public static PersistentLongArray fromPageTyped(Page page, int slot, int type) {
		return new PersistentLongArray(page, slot);
	}


	public static PersistentLongArray allocate(StoredObject owner) {
		Session session = owner.getSession();
		// The initial record is 4 bytes: one flag byte, one for the size, and two for capacity and
		// root.
		int len = 1 /* tentative flag byte */;
		int offsetSize = len;
		len += 1; // size
		len += 2; // capacity and root
		int offsetTail = len;

		// The returned ps combines page and slot, and the two helpers below split it back apart.
		long ps = allocateObject(session, owner.getPageid(), len);

		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);

		byte[] a = page.getDataReadWrite();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		// Only the flag byte is set here. 0x7f is neither redirect marker (0x80 or 0x81), so
		// accessors read the data from this slot directly.
		a[start] = 0x7f;

		return new PersistentLongArray(page, slot);
	}

	/**
	 * Reads the packed size, which is the first field after the flag byte. Unlike the other
	 * readers in this file, it calls checkInterrupt first.
	 */
	private long readSize() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		// Each directory entry gives the record start at offset, and the end is the unsigned short
		// two bytes lower. An empty or inverted range raises error 104.
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		// (byte)0x81 is -127, so this test is true only for flag bytes 0x80 and 0x81. Any other
		// flag means the data lies in this slot.
		if(a[start] <= (byte)0x81) {
			long refps;
			// For 0x80, the packed difference after the flag byte is added to this record's own
			// page-and-slot. For 0x81, getForwardedOid supplies the target.
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// A page's slot count is the unsigned short at byte 27, and the target slot must be
			// below it.
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		// After resolution, start points at the flag byte of the record that really holds the
		// data, so the size begins one byte later.
		int fs = start;
		fs++;				// tentative flag
		assert fs<end;
		return unpackLong(a, fs);
	}

	@Override
	public long getSize() {
		checkReadAuthority();
		return readSize();
	}


	/**
	 * Rewrites the packed size in place. The new value can need more or fewer bytes than the old
	 * one, so the record is resized at the size field first. For example, an old 1-byte encoding
	 * and a new 3-byte one enlarge the record by 2 bytes at fo.
	 */
	private void writeSize(long value) {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		// Same redirect handling as readSize, except the target page is opened read-write.
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs++;				// tentative flag
		fo = fs;
		assert fo<end;

		oldlen = packedLongLen(a, fo);
		int len=packedLongLen(value);
		if(len<oldlen) {
			// Removes the surplus bytes at fo, which leaves capacity, root and blob directly after
			// the shorter size.
			shrinkObject(a, slot, fo, (oldlen-len));
		} else if(len>oldlen) {
			if(enlarge(a, slot, fo, (len-oldlen))) {
				// we have been enlarged by a forwarding pointer,
				// so set up our pointers to the data again
				int relative = fo-start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset-2);
				if(end<=start) {
					throw new MinetraException(
						104,
						this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
					);
				}
				if(a[start] <= (byte)0x81) {
					long refps;
					if(a[start] == (byte)0x80) {
						// special tentative reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					} else {
						// this is a forwarding pointer
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(a, 27) : slot;

					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset-2);
					assert end>start;
				}
				// Reapplies the field's distance from the record start. For example, start 40 and
				// fo 41 before the move and a new start of 200 give fo 201.
				fo = start + relative;
			}
		}
		// Packing runs only after the resize, so exactly len bytes are reserved at fo.
		packLong(a, fo, value);
	}

	@Override
	public void setSize(long value) {
		checkWriteAuthority();
		writeSize(value);
	}

	/**
	 * Skips the write authority check that setSize makes. deserializeFields uses it while
	 * rebuilding a record.
	 */
	private void storeSize(long value) {
		writeSize(value);
	}

	/**
	 * Reads the packed capacity that follows the size. ensureCapacity calls it before each growth
	 * step.
	 */
	int readCapacity() {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		return unpackInt(a, fs);	// capacity
	}

	/**
	 * Adds 32 to the capacity. extendArrayCapacity receives the old capacity and root and returns
	 * the new root. The new capacity and the root's relative difference are then written back,
	 * resizing the record if their packed widths changed.
	 */
	private void growCapacity() {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		// fs now points to capacity

		int capacity = unpackInt(a, fs);
		int capacitylen = packedIntLen(a, fs);
		long rootdiff = unpackLong(a, fs + capacitylen);
		// A stored difference of 0 means there is no root node, so root stays 0 rather than
		// becoming an absolute page-and-slot.
		long root = rootdiff==0 ? 0 : (getPageAndSlot() + getRelDiff(rootdiff));

		// now resize 
		int newcapacity = capacity + 32;

		// Keeps the capacity field's distance from start, because the record is resolved again
		// after extendArrayCapacity and fs is rebuilt from the new start.
		int rel = fs-start;
		long newroot = extendArrayCapacity(capacity, root);		
		slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		// Second resolution: extendArrayCapacity ran in between, so the earlier a, slot and start
		// are not reused.
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}
		fs = start + rel;

		// Stores the new root as a difference from this record's own page-and-slot, the inverse of
		// how readers add getRelDiff back.
		long newrootdiff = getAbsDiff(newroot-getPageAndSlot());

		// oldlen covers both capacity and root, so a single shrink or enlarge at fs adjusts the
		// two fields together. For example, 1+1 old bytes and 2+1 new bytes enlarge by 1.
		int oldlen = capacitylen + packedLongLen(rootdiff);
		int newcapacitylen = packedLongLen(newcapacity);
		int len = newcapacitylen + packedLongLen(newrootdiff);
		if(len<oldlen) {
			shrinkObject(a, slot, fs, (oldlen-len));
		} else if(len>oldlen) {
			if(enlarge(a, slot, fs, (len-oldlen))) {
				// we have been enlarged by a forwarding pointer,
				// so set up our pointers to the data again
				int relative = fs-start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset-2);
				if(end<=start) {
					throw new MinetraException(
						104,
						this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
					);
				}
				if(a[start] <= (byte)0x81) {
					long refps;
					if(a[start] == (byte)0x80) {
						// special tentative reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					} else {
						// this is a forwarding pointer
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(a, 27) : slot;

					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset-2);
					assert end>start;
				}
				fs = start + relative;
			}
		}
		// Capacity is packed first and the root difference right after it, the same order in which
		// every reader skips them.
		packInt(a, fs, newcapacity);
		fs += newcapacitylen;
		packLong(a, fs, newrootdiff);
	}

	/**
	 *  Increases the capacity of this array, if necessary, 
	 *  to ensure that it can hold at least the number of entries specified by 
	 *  the minimum capacity argument.
	 *
	 *  @param      mincapacity   the desired minimum capacity.
	 */
	@Override
	public void ensureCapacity(int mincapacity) {
		// Each growth step adds 32. For example, capacity 0 with mincapacity 70 grows to 32, then
		// 64, then 96, in three calls. A mincapacity at or below the current capacity changes
		// nothing.
		while(readCapacity()<mincapacity) {
			growCapacity();
		}
	}

	/**
	 * Reads capacity and root from the record and lets getPackedArrayEntry find the entry at index
	 * among the nodes reached from that root.
	 */
	@Override
	public long getEntry(int index) {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		// fs now points to capacity

		int capacity = unpackInt(a, fs);
		fs += packedIntLen(a, fs);
		assert fs<end;
		long root = unpackLong(a, fs);
		// The root is made absolute only when it is nonzero, so an array without nodes passes root
		// 0 to the helper.
		if(root!=0) root = getPageAndSlot() + getRelDiff(root);
		long id = getPackedArrayEntry(capacity, root, index);
		return id;
	}

	/**
	 * This record is only read here: capacity and root locate the nodes, and setPackedArrayEntry
	 * stores oid there. The stored size is not changed.
	 */
	@Override
	public void setEntry(int index, long oid) {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		// fs now points to capacity

		int capacity = unpackInt(a, fs);
		fs += packedIntLen(a, fs);
		assert fs<end;
		long root = unpackLong(a, fs);
		if(root!=0) root = getPageAndSlot() + getRelDiff(root);
		long id = oid;
		setPackedArrayEntry(capacity, root, index, id);
	}

	/**
	 * Hands capacity and root to deleteArrayNodes. The record's own size, capacity and root bytes
	 * are not rewritten here.
	 */
	private void clearArray() {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		// fs now points to capacity

		int capacity = unpackInt(a, fs);
		fs += packedIntLen(a, fs);
		assert fs<end;
		long root = unpackLong(a, fs);
		if(root!=0) root = getPageAndSlot() + getRelDiff(root);
		deleteArrayNodes(capacity, root);
	}

	/**
	 * The blob is everything from after the root field up to end. For example, start 100, end 120
	 * and four 1-byte header fields give a 16-byte blob.
	 */
	@Override
	public int getBlobLength() {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		fs += packedIntLen(a, fs); // capacity
		fs += packedLongLen(a, fs); // root
		// fs now points to the byte array of this blob
		int bloblength = end-fs;
		return bloblength;
	}

	/**
	 * Copies at most len bytes, starting srcPos bytes into the blob, and returns the count. For
	 * example, a 10-byte blob with srcPos 4 and len 20 copies 6.
	 */
	@Override
	public int readBlob(int srcPos, byte[] dst, int dstPos, int len) {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		fs += packedIntLen(a, fs); // capacity
		fs += packedLongLen(a, fs); // root
		// fs now points to the byte array of this blob
		assert fs<=end;
		int copystart = fs+srcPos;
		// srcPos must not exceed the blob length. Otherwise copylen is negative and
		// System.arraycopy throws IndexOutOfBoundsException.
		int copylen = Math.min(end-copystart, len);
		System.arraycopy(a, fs+srcPos, dst, dstPos, copylen);
		return copylen;
	}

	@Override
	public int getFreeSpace() {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		// Measured on the page the record resolved to. The slot count at byte 27 locates the
		// directory position one past the last slot, and the result is that position minus the
		// unsigned short stored there.
		int nslots = Page.readUnsignedShort(a, 27);
		int endoffset = getOffset(a, nslots);
		int freespace = Page.readUnsignedShort(a, endoffset);
		return endoffset-freespace;
	}

	@Override
	public void writeBlob(byte[] src, int srcPos, int len) {
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadWrite();

		int slot = getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size
		fs += packedIntLen(a, fs); // capacity
		fs += packedLongLen(a, fs); // root
		// fs now points to the byte array of this blob

		int oldlen = end-fs;
		// Resizes the blob to exactly len bytes before copying. For example, an 8-byte blob
		// written with len 5 shrinks by 3, so no old bytes remain beyond len.
		if(len<oldlen) {
			shrinkObject(a, slot, fs, (oldlen-len));
		} else if(len>oldlen) {
			if(enlarge(a, slot, fs, (len-oldlen))) {
				// we have been enlarged by a forwarding pointer,
				// so set up our pointers to the data again
				int relative = fs-start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset-2);
				if(end<=start) {
					throw new MinetraException(
						104,
						this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
					);
				}
				if(a[start] <= (byte)0x81) {
					long refps;
					if(a[start] == (byte)0x80) {
						// special tentative reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					} else {
						// this is a forwarding pointer
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(a, 27) : slot;

					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset-2);
					assert end>start;
				}
				// As in writeSize, the blob's offset from start is reapplied to the record's new
				// location.
				fs = start + relative;
			}
		}
		// src must hold len bytes from srcPos, and they fill the whole resized blob.
		System.arraycopy(src, srcPos, a, fs, len);
	}

	@Override
	protected void deleteAnyArrayNodes() {
		clearArray();
	}

	@Override
	public PersistentLongArray cloneObjectTo(Session session) {
		// Flushes this page before the target session fetches the page with the same id, then
		// wraps the same slot there. No new record is allocated.
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new PersistentLongArray(clonePage, getSlot());
	}


	/**
	 * Writes only the flag byte and the stored packed size bytes. Capacity and root are stepped
	 * over, and nothing after them is written here.
	 */
	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
		Page slotpage = this.getPage();
		byte[] a = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		// Reads from the resolved slot, so a forwarded record still writes its real flag and size.
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		// write flags, which are compacted into a single byte
		int fs = start;
		{
			int value = a[fs];
			serializer.writeByte((byte) value);
		}
		// write size (compacted)
		fs++;
		assert fs<end;
		{
			int len =packedLongLen(a, fs); 
			serializer.writeBytes(a, fs, len);
			fs+= len;
		}
		// skip capacity
		{
			int capacity = unpackInt(a, fs);
			fs += packedIntLen(capacity);
		}
		// skip root
		{
			long rootdiff = unpackLong(a, fs);
			fs += packedLongLen(rootdiff);
		}
		serializePostProcess(serializer);
		return stack;
	}


	/**
	 * Rebuilds a record in the deserializer's session. It reads one flag byte, allocates a record
	 * on the current owner's page, copies the flag in, binds this object to the new page and slot,
	 * then reads the size and stores it.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// read the flags for each of these objects
		byte[] flags = new byte[1];
		for(int i=0; i<flags.length; i++) {
			flags[i] = deserializer.readByte();
		}
		// create all necessary entries
		Session session = deserializer.getSession();
		// Same 4-byte initial length as allocate: flags, size, capacity and root.
		int len =
			1 + // flags
			1 /*size*/ + 
			2 /*capacity and root*/;

		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);

		Page page = getPageFromPS(session, ps);
		int slot= getSlotFromPS(ps);

		{
			byte[] a = page.getDataReadWrite();
			int offset = getOffset(a, slot);
			int start = Page.readUnsignedShort(a, offset);
			// set the byte[] flags to the flags read from the input stream
			for(int i=0; i<flags.length; i++) {
				a[start+i]=flags[i];
			}
		}
		// Binding must happen before storeSize, because writeSize resolves the record through
		// getPage and getSlot.
		setPageAndSlot(page, slot);
		long value=deserializer.readLong();
		// storeSize enlarges the record if the size needs more packed bytes than the one reserved.
		storeSize(value);
		deserializePostProcess(deserializer);
		return stack;
	}


	/**
	 * Passes seen, the capacity and the absolute root to addPackedArrayNodes to walk the array
	 * nodes. It then calls addNonXodObjectReferences, which is the only call that receives
	 * objectsToProcess.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		Page slotpage = this.getPage();
		byte[] a = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset-2);
		if(end<=start) {
			throw new MinetraException(
				104,
				this.getClass().getName()+"("+this.getPageid()+", "+this.getSlot()+")"
			);
		}
		if(a[start] <= (byte)0x81) {
			long refps;
			if(a[start] == (byte)0x80) {
				// special tentative reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			} else {
				// this is a forwarding pointer
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a, 27) : slot;

			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset-2);
			assert end>start;
		}

		int fs = start;
		fs++;				// tentative flag
		fs += packedLongLen(a, fs); // size

		// now the capacity and the root node
		int capacity = unpackInt(a, fs);
		fs += packedIntLen(a, fs);
		assert fs<end;
		long root = unpackLong(a, fs);
		// Same rule as the other readers: a stored 0 stays 0, meaning no root node.
		if(root!=0) root = getPageAndSlot() + getRelDiff(root);

		// use the capacity and the root node to traverse all the referenced objects
		addPackedArrayNodes(seen, capacity, root);

		// traverse other auxiliary objects
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
