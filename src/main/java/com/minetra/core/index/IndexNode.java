/*
 * Keeps a B-tree index header as a variable-length record in a page slot, and reads or rewrites
 * each of its fields in place. Every accessor first resolves the slot to the record bytes,
 * following one forwarding or nonlocal pointer when byte 0 is -128 or -127. It then walks the
 * packed fields in a fixed order from offset 3 to reach its own field. Writers resize the record
 * through shrinkObject or enlarge when a value's packed length changes, and resolve the record
 * again if enlarge reports that it moved. Flag bits 0x40 and 0x80 decide whether the child
 * reference and the permissions fields exist at all. Serialization and deserialization are split
 * into chained frames, so the child, owner and permissions objects are streamed between this
 * record's own steps, in the same order on both sides.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout read by every accessor below: byte 0 type, byte 1 flags, byte 2, then packed key
 * type and depth ints, four packed longs, an optional child reference (only while flag 0x40 is
 * clear), the owner diff, and optional permissions (only while flag 0x80 is clear). Because the
 * fields are packed and contiguous, each position is found by adding up the encoded lengths of all
 * earlier fields, so changing the width of one field moves every later field.
 */
abstract class IndexNode extends BTreeIndex2 {

	IndexNode(Page slotPage, int slot) {
		super(slotPage, slot);
	}

	/**
	 * Returns a LeafIndex view on an existing slot; cloneInSession uses it to open the same slot
	 * in another session's copy of the page.
	 */
	public static LeafIndex createAt(Page slotPage, int slot) {
		return new LeafIndex(slotPage, slot);
	}

	/**
	 * The type argument is not consulted, so the result is the same as createAt for the same page
	 * and slot.
	 */
	public static LeafIndex createTyped(Page slotPage, int slot, int type) {
		return new LeafIndex(slotPage, slot);
	}

	/**
	 * Builds a fresh header record in slot 0 of a newly obtained page of seg and returns a view on
	 * it. The key type is stored at once; the other always-present fields only get one-byte
	 * placeholders in the size. The child and permissions fields start out absent, marked by their
	 * flag bits.
	 */
	public static LeafIndex createInSegment(SegmentBase seg,
			boolean isTransientSegment, int Type, int Keytype,
			boolean HasPosition, boolean HasTextLength,
			boolean NoVersioningInfo) {
		Session session = seg.getSession();
		// three header bytes, the key type and one byte per remaining field
		int len = 3 + packedIntLen(Keytype);
		// The six increments reserve the depth, the four packed longs and the owner field; the
		// child and permissions fields get no bytes, because their presence bits are set further
		// down.
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		// Only isTransientSegment decides which of the two page types is requested from
		// getFreePage.
		int pagetype = isTransientSegment ? 1 : 3;
		Page page = session.getFreePage(seg, pagetype);
		// Sets up slot 0 of the fresh page to hold len bytes; the returned array is the page
		// content that the header writes below go into.
		byte[] bytes = initializeOwnerPage(page, len, 9);
		int offset = getOffset(bytes, 0);
		// The slot directory entry at offset holds the record start; the accessors read the record
		// end from the two bytes just before it.
		int start = Page.readUnsignedShort(bytes, offset);
		bytes[start] = 0;
		// Only the low seven bits of Type are kept, so byte 0 stays within 0..127 and can't be
		// -128 or -127, the values the accessors treat as redirect markers.
		bytes[start] |= (Type & 0x7f) << 0;
		// The flags byte starts at 7, and bits 0x20, 0x10 and 0x08 then record HasPosition,
		// HasTextLength and NoVersioningInfo for the three flag readers. Example: only HasPosition
		// true gives 7 | 0x20 = 0x27, and the two presence bits below raise it to 0xE7.
		bytes[start + flagsOffset(bytes, start)] = 7;
		bytes[start + flagsOffset(bytes, start)] |= (HasPosition ? 1 : 0) << 5;
		bytes[start + flagsOffset(bytes, start)] |= (HasTextLength ? 1 : 0) << 4;
		bytes[start + flagsOffset(bytes, start)] |= (NoVersioningInfo ? 1 : 0) << 3;
		bytes[start + pointerOffset(bytes, start)] = -1;
		// The key type goes at offset 3, the keyOffset that every field walk starts from.
		packInt(bytes, start + 3, Keytype);
		// child reference and permissions start out as null
		bytes[start + flagsOffset(bytes, start)] |= 0x40;
		bytes[start + flagsOffset(bytes, start)] |= 0x80;
		// The record was placed in slot 0 of the new page, so the returned view uses slot 0.
		return new LeafIndex(page, 0);
	}

	/**
	 * Byte 0 holds the type in every record; both arguments are ignored.
	 */
	private static int typeOffset(byte[] bytes, int start) {
		return 0;
	}

	/**
	 * Returns false for every record, so serializeFields writes byte 0 each time.
	 */
	private static boolean omitsByte0(byte[] bytes, int start) {
		return false;
	}

	private boolean isUnusedFlag() {
		return false;
	}

	/**
	 * The flags byte is at offset 1 in every record; both arguments are ignored. All flag tests
	 * and flag writes in this class go through it.
	 */
	private static int flagsOffset(byte[] bytes, int start) {
		return 1;
	}

	/**
	 * Returns false for every record, so each presence test in this class is decided by flag bit
	 * 0x40 or 0x80 alone.
	 */
	private static boolean omitsByte1(byte[] bytes, int start) {
		return false;
	}

	private boolean hasForwarding() {
		return false;
	}

	/**
	 * Byte 2 is at offset 2; createInSession uses it to write the initial -1 there.
	 */
	private static int pointerOffset(byte[] bytes, int start) {
		return 2;
	}

	/**
	 * Returns false for every record, so serializeFields writes byte 2 each time.
	 */
	private static boolean omitsByte2(byte[] bytes, int start) {
		return false;
	}

	private boolean isRelocatable() {
		return false;
	}

	/**
	 * The first packed field begins at offset 3, right after the three header bytes; every field
	 * position is found by walking forward from here.
	 */
	private static int keyOffset(byte[] bytes, int start) {
		return 3;
	}

	/**
	 * Resolves the record in the same way as every accessor here, then tests bit 0x20 of its flags
	 * byte, which createInSession sets from HasPosition.
	 */
	public boolean hasPosition() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		// Each slot directory entry stores the record start at offset and the record end two bytes
		// before it.
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An empty or inverted range means the slot holds no live object, so OBJECT_DEAD is
		// thrown, naming the class and the page and slot, instead of reading stale bytes.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// createInSession keeps byte 0 within 0..127, so -128 and -127 mark a redirect: -128
		// carries a packed relative diff right after it, and -127 is resolved through
		// getForwardedOid.
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Only one redirect is followed; the asserts expect the target to be a live record
			// with a slot below the count read from the target page, and they run only when
			// assertions are enabled.
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += flagsOffset(bytes, start);
		// Flags are read at the resolved record, so a forwarded object reports the target's bit,
		// not the pointer stub's.
		return (bytes[fs] & 0x20) != 0;
	}

	/**
	 * Resolves with getDataReadWrite instead of getDataReadOnly because it changes a byte; only
	 * the flags byte is touched, so the record length stays the same and no resize is needed.
	 */
	private void setHasPosition(boolean val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if (hasForwarding()) {
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
		}
		int fs = start;
		fs += flagsOffset(bytes, start);
		// Only bit 0x20 changes; the other flag bits, including the presence bits 0x40 and 0x80,
		// keep their values.
		if (val) {
			bytes[fs] |= 0x20;
		} else {
			bytes[fs] &= ~0x20;
		}
	}

	/**
	 * Same resolution as hasPosition, testing bit 0x10, which createInSession sets from
	 * HasTextLength.
	 */
	public boolean hasTextLength() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += flagsOffset(bytes, start);
		return (bytes[fs] & 0x10) != 0;
	}

	/**
	 * Sets or clears bit 0x10 only; the record length never changes, so, unlike the field writers,
	 * it needs no shrink, enlarge or second resolve.
	 */
	private void setHasTextLength(boolean val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if (hasForwarding()) {
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
		}
		int fs = start;
		fs += flagsOffset(bytes, start);
		// The OR and the AND-NOT each change only 0x10, so calling this twice with the same value
		// leaves the byte as it was after the first call.
		if (val) {
			bytes[fs] |= 0x10;
		} else {
			bytes[fs] &= ~0x10;
		}
	}

	/**
	 * Same resolution as hasPosition, testing bit 0x08, which createInSession sets from
	 * NoVersioningInfo.
	 */
	protected boolean hasNoVersioningInfo() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += flagsOffset(bytes, start);
		return (bytes[fs] & 8) != 0;
	}

	/**
	 * Sets or clears bit 0x08 in the resolved record's flags byte; no field moves, since the flags
	 * byte has a fixed offset.
	 */
	private void setNoVersioningInfo(boolean val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if (hasForwarding()) {
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
		}
		int fs = start;
		fs += flagsOffset(bytes, start);
		if (val) {
			bytes[fs] |= 8;
		} else {
			bytes[fs] &= ~8;
		}
	}

	/**
	 * Every field reader calls checkInterrupt before touching the page; the key type needs no
	 * skipping, since it is the first packed field at offset 3.
	 */
	private int readKeyType() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		assert fs < end;
		// The value is decoded from its packed form, so a key type of any width is read from the
		// same position.
		return unpackInt(bytes, fs);
	}

	/**
	 * Returns the type of the keys stored in this index.
	 */
	@Override
	int getKeytype() {
		checkReadAuthority();
		return readKeyType();
	}

	private int readKeyTypeUnchecked() {
		return readKeyType();
	}

	/**
	 * Rewrites the key type in place; since it is the first packed field, a change in its encoded
	 * length shifts every later field, which is why the record is resized here instead of the
	 * value being overwritten.
	 */
	private void writeKeyType(int val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		int npos = fs;
		assert npos < end;
		// oldlen is the encoded length currently stored at npos, and len is the length that val
		// needs; they differ whenever val's packed form is shorter or longer.
		int oldlen = packedIntLen(bytes, npos);
		int len = packedIntLen(val);
		// A shorter encoding cuts the surplus bytes at npos so later fields move left and stay
		// contiguous; the value is then still written at npos, so shrinkObject must leave the
		// record where it was.
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			// The field's distance from the record start survives a move. Example: start 200 and
			// npos 210 give 10, so after a move to start 64 the value goes to 74.
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		// Written only after any resize, so the packed value fills exactly the bytes reserved for
		// it and the next field begins right after it.
		packInt(bytes, npos, val);
	}

	/**
	 * Sets the type of the keys stored in this index. Checks for write
	 * authority.
	 */
	private void writeKeyTypeChecked(int val) {
		checkWriteAuthority();
		writeKeyType(val);
	}

	/**
	 * Skips checkWriteAuthority; deserializeFields uses it while rebuilding a record, before the
	 * object is fully restored.
	 */
	private void writeKeyTypeUnchecked(int val) {
		writeKeyType(val);
	}

	/**
	 * The depth is the second packed int, reached by skipping the key type's encoded length.
	 */
	private int readDepth() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		// packedIntLen reads the length encoded at fs, so a key type of any width is skipped
		// correctly.
		fs += packedIntLen(bytes, fs);
		assert fs < end;
		return unpackInt(bytes, fs);
	}

	/**
	 * Returns the depth of the tree. Checks for read authority.
	 */
	@Override
	int getDepth() {
		checkReadAuthority();
		return readDepth();
	}

	private int readDepthUnchecked() {
		return readDepth();
	}

	/**
	 * Same resize-then-write procedure as writeKeyType, applied at the position after the key
	 * type; a wider depth pushes the four longs and everything after them to the right.
	 */
	private void writeDepth(int val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		int npos = fs;
		assert npos < end;
		int oldlen = packedIntLen(bytes, npos);
		int len = packedIntLen(val);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packInt(bytes, npos, val);
	}

	@Override
	void setDepth(int val) {
		// Write authority is checked before any byte is resolved or resized, so a refused call
		// leaves the record unchanged.
		checkWriteAuthority();
		writeDepth(val);
	}

	/**
	 * Used by deserializeFields to replace the depth placeholder; no authority check.
	 */
	private void writeDepthUnchecked(int val) {
		writeDepth(val);
	}

	/**
	 * The first packed long follows the two packed ints; getRootPageNumber returns it.
	 */
	private long readFirstLong() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		// Two packedIntLen steps skip the key type and the depth, in that order.
		fs += packedIntLen(bytes, fs);
		assert fs < end;
		return unpackLong(bytes, fs);
	}

	/**
	 * Returns the page number of the root page of the index. Checks for read
	 * authority.
	 */
	@Override
	long getRootPageNumber() {
		checkReadAuthority();
		return readFirstLong();
	}

	private long readFirstLongUnchecked() {
		return readFirstLong();
	}

	/**
	 * Same procedure as the int writers but measured with packedLongLen, because this field holds
	 * a packed long.
	 */
	private void writeFirstLong(long val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		int npos = fs;
		assert npos < end;
		// Both lengths must use the long encoding; mixing the int and long length functions would
		// misplace every later field.
		int oldlen = packedLongLen(bytes, npos);
		int len = packedLongLen(val);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, val);
	}

	/**
	 * Sets the page number of the root page. Checks for write authority.
	 */
	@Override
	void setRootPageNumber(long val) {
		checkWriteAuthority();
		writeFirstLong(val);
	}

	/**
	 * deserializeFields fills the root page number through this, with no authority check.
	 */
	private void writeFirstLongUnchecked(long val) {
		writeFirstLong(val);
	}

	/**
	 * The second packed long; getNumberOfKeys reads it and setFirstPageNumber writes it.
	 */
	private long readSecondLong() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		// The root page number is skipped with packedLongLen after the two ints.
		fs += packedLongLen(bytes, fs);
		assert fs < end;
		return unpackLong(bytes, fs);
	}

	/**
	 * Returns the total number of key entries in the index. Checks for read
	 * authority.
	 */
	@Override
	long getNumberOfKeys() {
		checkReadAuthority();
		return readSecondLong();
	}

	private long readSecondLongUnchecked() {
		return readSecondLong();
	}

	/**
	 * Rewrites the second packed long, resizing it just as writeFirstLong does for the first.
	 */
	private void writeSecondLong(long val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		int npos = fs;
		assert npos < end;
		int oldlen = packedLongLen(bytes, npos);
		int len = packedLongLen(val);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, val);
	}

	/**
	 * Sets the total number of key entries in the index. Checks for write
	 * authority.
	 */
	@Override
	void setFirstPageNumber(long val) {
		// Writes the same field that getNumberOfKeys returns.
		checkWriteAuthority();
		writeSecondLong(val);
	}

	/**
	 * deserializeFields fills the second long through this, with no authority check.
	 */
	private void writeSecondLongUnchecked(long val) {
		writeSecondLong(val);
	}

	/**
	 * The third packed long, shared by getNumberOfNodes and setNodeTotal; its position is the sum
	 * of five earlier encoded lengths.
	 */
	private long readThirdLong() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		assert fs < end;
		return unpackLong(bytes, fs);
	}

	/**
	 * Returns the third packed long after a read authority check.
	 */
	@Override
	long getNumberOfNodes() {
		checkReadAuthority();
		return readThirdLong();
	}

	private long readThirdLongUnchecked() {
		return readThirdLong();
	}

	/**
	 * Rewrites the third packed long with the same resize-and-reresolve steps as the other long
	 * writers.
	 */
	private void writeThirdLong(long val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		int npos = fs;
		assert npos < end;
		int oldlen = packedLongLen(bytes, npos);
		int len = packedLongLen(val);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, val);
	}

	/**
	 * Writes the third packed long after a write authority check; getNumberOfNodes reads it back.
	 */
	@Override
	void setNodeTotal(long val) {
		checkWriteAuthority();
		writeThirdLong(val);
	}

	/**
	 * Used by deserializeFields; no authority check.
	 */
	private void writeThirdLongUnchecked(long val) {
		writeThirdLong(val);
	}

	/**
	 * The fourth long is the last of the always-present counters; the optional child reference, if
	 * any, begins right after it.
	 */
	private long readFourthLong() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		assert fs < end;
		return unpackLong(bytes, fs);
	}

	/**
	 * Returns number of nodes indexed by this index.
	 */
	@Override
	public long getNumberOfIndexedNodes() {
		checkReadAuthority();
		return readFourthLong();
	}

	private long readFourthLongUnchecked() {
		return readFourthLong();
	}

	/**
	 * Resizing this field shifts only the optional child, the owner and the optional permissions,
	 * since these are the fields after it.
	 */
	private void writeFourthLong(long val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		int npos = fs;
		assert npos < end;
		int oldlen = packedLongLen(bytes, npos);
		int len = packedLongLen(val);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, val);
	}

	/**
	 * Sets number of nodes indexed by this index.
	 */
	@Override
	void setNumberOfIndexedNodes(long val) {
		checkWriteAuthority();
		writeFourthLong(val);
	}

	/**
	 * Used by deserializeFields; no authority check.
	 */
	private void writeFourthLongUnchecked(long val) {
		writeFourthLong(val);
	}

	// A set 0x40 bit in the flags byte marks an absent child reference
	private ElementIndexLeaf readChildReference() {
		// Returns null when bit 0x40 is set, since the field then has no bytes; otherwise it reads
		// the stored diff right after the fourth long.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// With 0x40 clear, the child sits right after the fourth long; the stored value is turned
		// back into a distance with getRelDiff and added to this object's own page-and-slot.
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
			int fs = start;
			fs += keyOffset(bytes, start);
			fs += packedIntLen(bytes, fs);
			fs += packedIntLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			assert fs < end;
			long d = unpackLong(bytes, fs);
			long diff = getRelDiff(d);
			// Example: an own page-and-slot of 1000 and a getRelDiff result of -4 give 996, which
			// getPageFromPS and getSlotFromPS then split.
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			// The view is built from the target page and slot through ElementIndexLeaf.create each
			// time the field is read.
			return ElementIndexLeaf.create(idpage, idslot);
		}
		return null;
	}

	/**
	 * Package-visible read with a read authority check; getKeyTypeListHead returns through it.
	 */
	ElementIndexLeaf readChildReferenceChecked() {
		checkReadAuthority();
		return readChildReference();
	}

	/**
	 * No authority check; addAllReferences uses it while collecting references.
	 */
	private ElementIndexLeaf readChildReferenceUnchecked() {
		return readChildReference();
	}

	/**
	 * Handles four cases: replace a present child, insert an absent one, remove a present one, or
	 * leave an absent one absent when val is null. Insertion and removal change the record length,
	 * so the owner and permissions fields move with them.
	 */
	private void writeChildReference(ElementIndexLeaf val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// npos 0 means the field has not been located: a located field lies at least three bytes
		// past the record start, so it can't be 0.
		int oldlen = 0;
		int npos = 0;
		// If the field exists, its position and current encoded length are taken, so that it can
		// be resized or removed in place.
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
			int fs = start;
			fs += keyOffset(bytes, start);
			fs += packedIntLen(bytes, fs);
			fs += packedIntLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			npos = fs;
			assert npos < end;
			oldlen = packedLongLen(bytes, npos);
		} else {
			if (hasForwarding()) {
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
							: getForwardedOid();
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
			}
			// Clearing 0x40 marks the field present ahead of inserting its bytes; if val is null,
			// the next branch sets the bit again, leaving an absent field as it was.
			bytes[start + flagsOffset(bytes, start)] &= ~0x40;
		}
		// Null removes the field: the bit is set and, if bytes existed, all oldlen of them are cut
		// out, so the owner field moves up to where readers now look for it.
		if (val == null) {
			int fs = start;
			fs += flagsOffset(bytes, start);
			bytes[fs] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(bytes, slot, npos, oldlen);
			}
			return;
		}
		// The child is stored as getAbsDiff of its distance from this record; the assert rules out
		// a reference to the record itself. Example: child 1010 and own 1000 give a diff of 10.
		long diff = val.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		long d = getAbsDiff(diff);
		// Reached when the field was absent: the position is where the fourth long ends, which is
		// where the owner field begins now, so the new bytes go in before the owner.
		if (npos == 0) {
			int fs = start;
			fs += keyOffset(bytes, start);
			fs += packedIntLen(bytes, fs);
			fs += packedIntLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			npos = fs;
		}
		// For an absent field oldlen is 0, so len is larger and enlarge inserts the whole packed
		// length at npos.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, d);
	}

	/**
	 * Writes the child reference field, the one getKeyTypeListHead reads, after a write authority
	 * check.
	 */
	@Override
	void setKeyTypeListHead(ElementIndexLeaf val) {
		checkWriteAuthority();
		writeChildReference(val);
	}

	/**
	 * ChildRestoreFrame stores the restored child through this, with no authority check.
	 */
	private void writeChildReferenceUnchecked(ElementIndexLeaf val) {
		writeChildReference(val);
	}

	// A stored value of 0 means there is no owner index
	private MinetraIndex readOwnerIndex() {
		// The owner field exists in every record; only its position changes, depending on whether
		// a child field precedes it.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		// The child's bytes lie before the owner only while 0x40 is clear, so they are skipped
		// only then.
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
			fs += packedLongLen(bytes, fs);
		}
		assert fs < end;
		long d = unpackLong(bytes, fs);
		// 0 marks no owner, and the method returns null without resolving any page.
		if (d == 0L) {
			return null;
		}
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// Otherwise the diff is added to this object's page-and-slot, as for the child, and the
		// index is opened at the resulting page and slot.
		return MinetraIndex.openIndex(idpage, idslot);
	}

	/**
	 * Gets the MinetraIndex that owns this index.
	 */
	public MinetraIndex getOwnerIndex() {
		checkReadAuthority();
		return readOwnerIndex();
	}

	private MinetraIndex readOwnerIndexUnchecked() {
		return readOwnerIndex();
	}

	/**
	 * Unlike the child and the permissions, the owner field is kept even when empty: null is
	 * stored as 0 instead of being removed, so no presence bit is involved.
	 */
	private void writeOwnerIndex(MinetraIndex val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += keyOffset(bytes, start);
		fs += packedIntLen(bytes, fs);
		fs += packedIntLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		fs += packedLongLen(bytes, fs);
		// The same 0x40 test as readOwnerIndex, so writer and reader agree on where the owner
		// sits.
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
			fs += packedLongLen(bytes, fs);
		}
		int npos = fs;
		assert npos < end;
		int oldlen = packedLongLen(bytes, npos);
		long d;
		// Null becomes 0, the value readOwnerIndex maps back to null.
		if (val == null) {
			d = 0L;
		} else {
			long diff = val.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			d = getAbsDiff(diff);
		}
		// Replacing 0 with a real diff usually widens the field, which enlarge handles exactly as
		// in the other writers.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, d);
	}

	/**
	 * Sets the MinetraIndex that owns this index. Checks for write authority.
	 */
	void setOwnerIndex(MinetraIndex val) {
		checkWriteAuthority();
		writeOwnerIndex(val);
	}

	/**
	 * OwnerRestoreFrame stores the restored owner through this, with no authority check.
	 */
	private void writeOwnerIndexUnchecked(MinetraIndex val) {
		writeOwnerIndex(val);
	}

	// A set 0x80 bit in the flags byte marks absent permissions
	private ShortMapEntry readPermissions() {
		// Returns null when bit 0x80 is set; otherwise the permissions value is found after the
		// owner field.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x80) == 0) {
			int fs = start;
			fs += keyOffset(bytes, start);
			fs += packedIntLen(bytes, fs);
			fs += packedIntLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			// Permissions come after the owner, so the walk first skips the optional child, which
			// is present only while 0x40 is clear.
			if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
				fs += packedLongLen(bytes, fs);
			}
			// This step skips the owner field, which every record has.
			fs += packedLongLen(bytes, fs);
			assert fs < end;
			long d = unpackLong(bytes, fs);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			// The resolved target is opened through ShortMapEntry.of.
			return ShortMapEntry.of(idpage, idslot);
		}
		return null;
	}

	private ShortMapEntry readPermissionsChecked() {
		checkReadAuthority();
		return readPermissions();
	}

	/**
	 * Reads the permissions with no authority check; addAllReferences relies on it, as does any
	 * caller that must reach the permissions without passing a check.
	 */
	@Override
	protected ShortMapEntry getPermissionsInternalUnprotected() {
		return readPermissions();
	}

	/**
	 * Same add, replace and remove scheme as writeChildReference, but gated by bit 0x80 and placed
	 * after the owner field.
	 */
	private void writePermissions(ShortMapEntry val) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
		int npos = 0;
		// If the permissions exist, their position and current encoded length are taken for an
		// in-place resize or removal.
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x80) == 0) {
			int fs = start;
			fs += keyOffset(bytes, start);
			fs += packedIntLen(bytes, fs);
			fs += packedIntLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
				fs += packedLongLen(bytes, fs);
			}
			fs += packedLongLen(bytes, fs);
			npos = fs;
			assert npos < end;
			oldlen = packedLongLen(bytes, npos);
		} else {
			if (hasForwarding()) {
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
							: getForwardedOid();
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
			}
			// Marks the field present ahead of inserting it; if val turns out to be null, the bit
			// is set again just below.
			bytes[start + flagsOffset(bytes, start)] &= ~0x80;
		}
		if (val == null) {
			int fs = start;
			fs += flagsOffset(bytes, start);
			// Removal cuts the oldlen bytes at npos and leaves the bit set, so readers skip the
			// field from then on.
			bytes[fs] |= 0x80;
			if (oldlen != 0) {
				shrinkObject(bytes, slot, npos, oldlen);
			}
			return;
		}
		long diff = val.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		long d = getAbsDiff(diff);
		// When absent, the field goes where the owner value ends, reached by skipping the optional
		// child and then the owner.
		if (npos == 0) {
			int fs = start;
			fs += keyOffset(bytes, start);
			fs += packedIntLen(bytes, fs);
			fs += packedIntLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			fs += packedLongLen(bytes, fs);
			if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
				fs += packedLongLen(bytes, fs);
			}
			fs += packedLongLen(bytes, fs);
			npos = fs;
		}
		// For an insertion oldlen is 0, so enlarge adds the full packed length of d at npos.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(bytes, slot, npos, oldlen - len);
		} else if (len > oldlen && enlarge(bytes, slot, npos, len - oldlen)) {
			int relativePos = npos - start;
			// Page might be moved !
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			npos = start + relativePos;
		}
		packLong(bytes, npos, d);
	}

	private void writePermissionsChecked(ShortMapEntry val) {
		checkWriteAuthority();
		writePermissions(val);
	}

	/**
	 * No authority check; PermissionRestoreFrame stores the restored permissions through this.
	 */
	@Override
	protected void setPermissionsInternalUnprotected(ShortMapEntry val) {
		writePermissions(val);
	}

	/**
	 * Clone the LeafIndex, but attach it to another session.
	 */
	public LeafIndex cloneInSession(Session other) {
		Page origPage = getPage();
		// The page is flushed before the other session fetches the same page id, so the pending
		// changes of this session are written first.
		origPage.flush();
		Page clonePage = other.getPage(origPage.getPageId());
		// The same slot number is reused because the page id is the same; the result is a view on
		// that slot, not a copy of the record.
		return createAt(clonePage, getSlot());
	}

	/**
	 * Writes the segment id, the three header bytes and the always-present fields, then hands over
	 * to frames for the child, owner and permissions. A cursor into the record is passed from
	 * frame to frame, so each one continues where the previous one stopped.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter ostr, SerialFrame stack) throws IOException {
		// The segment id goes first; deserializeFields reads it with readString and looks up the
		// segment before allocating a page.
		ostr.writeString(getSegmentRef().getId());
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// It's a forwarding or a nonlocal pointer
			long refps = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// freeSlots is a read cursor through the record; it is handed to the frames so that each
		// picks up where the previous one stopped.
		int freeSlots = start;
		// The three header bytes are written one by one, including the flags byte whose 0x40 and
		// 0x80 bits tell the reader which optional fields follow.
		if (!omitsByte0(bytes, start)) {
			int value = bytes[freeSlots];
			ostr.writeByte((byte) value);
			freeSlots++;
		}
		if (!omitsByte1(bytes, start)) {
			int value = bytes[freeSlots];
			ostr.writeByte((byte) value);
			freeSlots++;
		}
		if (!omitsByte2(bytes, start)) {
			int value = bytes[freeSlots];
			ostr.writeByte((byte) value);
			freeSlots++;
		}
		assert freeSlots < end;
		// The key type, depth and four longs are copied in their stored packed encoding;
		// deserializeFields reads them back in the same order with two readInt and four readLong
		// calls.
		int len = packedIntLen(bytes, freeSlots);
		ostr.writeRawBytes(bytes, freeSlots, len);
		freeSlots += len;
		assert freeSlots < end;
		int len1 = packedIntLen(bytes, freeSlots);
		ostr.writeRawBytes(bytes, freeSlots, len1);
		freeSlots += len1;
		assert freeSlots < end;
		int len2 = packedLongLen(bytes, freeSlots);
		ostr.writeRawBytes(bytes, freeSlots, len2);
		freeSlots += len2;
		assert freeSlots < end;
		int len3 = packedLongLen(bytes, freeSlots);
		ostr.writeRawBytes(bytes, freeSlots, len3);
		freeSlots += len3;
		assert freeSlots < end;
		int len4 = packedLongLen(bytes, freeSlots);
		ostr.writeRawBytes(bytes, freeSlots, len4);
		freeSlots += len4;
		assert freeSlots < end;
		int len5 = packedLongLen(bytes, freeSlots);
		ostr.writeRawBytes(bytes, freeSlots, len5);
		freeSlots += len5;
		// If a child exists, its diff is consumed from the cursor and resolved to an
		// ElementIndexLeaf, whose serialize step is pushed on top of OwnerSaveFrame, so the child
		// is written before the owner step runs.
		if (!omitsByte1(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0) {
			long d = unpackLong(bytes, freeSlots);
			freeSlots += packedLongLen(d);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page somePage = getPageFromPS(id);
			int someSlot = getSlotFromPS(id);
			ElementIndexLeaf value = ElementIndexLeaf.create(somePage, someSlot);
			// The frame keeps the page together with start, end and the cursor; these offsets are
			// reused after the child has been written, so the record must not move in between.
			stack = new OwnerSaveFrame(slotpage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
		} else {
			// Without a child, nothing is written for it; the reader learns this from the 0x40 bit
			// and reads no type byte for it.
			stack = new OwnerSaveFrame(slotpage, start, end, freeSlots, stack);
		}
		return stack;
	}

	/**
	 * Rebuilds a record in a new page from the stream in the order serializeFields wrote it. The
	 * fixed fields are restored at once, and the child, owner and permissions are deferred to
	 * chained frames, because each object must be read before its reference can be stored.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer istr, DeserializeStep stack)
			throws IOException {
		String segmentId = istr.readString();
		SegmentBase seg = istr.getNodeById(segmentId);
		// The three header bytes are kept in flags; bytePositions is always 0, 1, 2, so
		// flags[bytePositions[1]] is the flags byte.
		byte[] flags = new byte[3];
		int[] bytePositions = new int[3];
		byte b1 = istr.readByte();
		bytePositions[0] = 0;
		flags[0] = b1;
		byte b2 = istr.readByte();
		bytePositions[1] = 1;
		flags[1] = b2;
		byte b3 = istr.readByte();
		bytePositions[2] = 2;
		flags[2] = b3;
		Session session = istr.getSession();
		// Initial size: three header bytes, six one-byte placeholders for the key type, depth and
		// four longs, one for the owner, plus one each for the child and the permissions when
		// their bits are clear. Example: both bits clear gives 3 + 6 + 1 + 1 + 1 = 12; both set
		// gives 10.
		int len = 3;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		if ((flags[bytePositions[1]] & 0x40) == 0) {
			len++;
		}
		len++;
		if ((flags[bytePositions[1]] & 0x80) == 0) {
			len++;
		}
		// The rebuilt record lives in slot 0 of a page newly obtained from the segment named in
		// the stream.
		Page page = session.getFreePage(seg, Session.PAGETYPE_OBJECTOWNER);
		byte[] bytes = initializeOwnerPage(page, len, 9);
		int offset = getOffset(bytes, 0);
		int start = Page.readUnsignedShort(bytes, offset);
		// The header bytes must be in place before the writers below run, because the owner and
		// permissions positions depend on bit 0x40 and the redirect test reads byte 0.
		for (int i = 0; i < 3; i++) {
			bytes[start + i] = flags[i];
		}
		// This has to come before the writers, which find the record through getPage and getSlot.
		setPageAndSlot(page, 0);
		// pushOwner here is balanced by popOwner in PermissionRestoreFrame, the last frame in this
		// chain.
		istr.pushOwner(this);
		// Each unchecked writer resizes its placeholder to the value's packed length, so fields
		// are restored strictly in layout order.
		int keyType = istr.readInt();
		writeKeyTypeUnchecked(keyType);
		int depth = istr.readInt();
		writeDepthUnchecked(depth);
		long rootPageNumber = istr.readLong();
		writeFirstLongUnchecked(rootPageNumber);
		long numberOfKeys = istr.readLong();
		writeSecondLongUnchecked(numberOfKeys);
		long nodeTotal = istr.readLong();
		writeThirdLongUnchecked(nodeTotal);
		long numberOfIndexedNodes = istr.readLong();
		writeFourthLongUnchecked(numberOfIndexedNodes);
		// A type byte precedes the child only when 0x40 is clear; -128 stands for a null
		// reference, and any other value is the type used to create an empty ElementIndexLeaf that
		// ObjectDeserializeStep fills before ChildRestoreFrame stores it.
		if ((flags[bytePositions[1]] & 0x40) == 0) {
			int refId = istr.readByte();
			if (refId == -128) {
				stack = new ChildRestoreFrame(null, flags, bytePositions, stack);
			} else {
				ElementIndexLeaf theRef = ElementIndexLeaf.createTyped(null, 0, refId);
				stack = new ChildRestoreFrame(theRef, flags, bytePositions, stack);
				stack = new ObjectDeserializeStep(theRef, stack);
			}
		} else {
			stack = new ChildRestoreFrame(null, flags, bytePositions, stack);
		}
		// The returned chain runs the child object first (if any), then ChildRestoreFrame, which
		// goes on to the owner and then the permissions.
		return stack;
	}

	/**
	 * Collects this record's outgoing references through unchecked readers, so no read authority
	 * is needed: special owner objects, the child, the owner, the permissions, then those added by
	 * addNonXodObjectReferences. Null results are passed to addReference as they are.
	 */
	@Override
	public void addAllReferences(Set<Long> refs, Collection<StoredObject> nextRound) {
		addSpecialOwnerObjects(refs);
		ElementIndexLeaf child = readChildReferenceUnchecked();
		addReference(refs, nextRound, child);
		MinetraIndex owner = readOwnerIndexUnchecked();
		addReference(refs, nextRound, owner);
		ShortMapEntry permissions = getPermissionsInternalUnprotected();
		addReference(refs, nextRound, permissions);
		addNonXodObjectReferences(refs, nextRound);
	}

	/**
	 * Goes through getOwnerIndex, so it performs a read authority check.
	 */
	@Override
	public BaseIndex2 getContainingIndex() {
		return getOwnerIndex();
	}

	/**
	 * Returns the child reference field, after a read authority check.
	 */
	@Override
	KeyNode getKeyTypeListHead() {
		return readChildReferenceChecked();
	}

	/**
	 * Delegates to cloneInSession, which opens the same page id and slot in newSession.
	 */
	@Override
	public StoredObject cloneObjectTo(Session newSession) {
		return cloneInSession(newSession);
	}

	/**
	 * Last frame of the restore chain: stores the permissions if one was read, runs
	 * post-processing and owner fields after every reference is in place, and releases the owner
	 * pushed in deserializeFields.
	 */
	private class PermissionRestoreFrame extends DeserializeStep {

		private final ShortMapEntry theRef;

		private final byte[] flags;

		private final int[] bytePositions;

		PermissionRestoreFrame(ShortMapEntry theRef, byte[] flags, int[] bytePositions, DeserializeStep stack) {
			super(stack);
			this.theRef = theRef;
			this.flags = flags;
			this.bytePositions = bytePositions;
		}

		@Override
		protected DeserializeStep execute(Deserializer istr, DeserializeStep stack) throws IOException {
			if (theRef != null) {
				IndexNode.this.setPermissionsInternalUnprotected(theRef);
			}
			// Runs only after the child, owner and permissions writes, so post-processing sees the
			// complete record.
			IndexNode.this.deserializePostProcess(istr);
			IndexNode.this.deserializeOwnerFields(istr);
			istr.popOwner();
			return stack;
		}
	}

	/**
	 * Stores the owner restored by the previous step, then reads the permissions type byte only if
	 * bit 0x80 is clear, placing PermissionRestoreFrame behind the permissions object's own
	 * deserialization.
	 */
	private class OwnerRestoreFrame extends DeserializeStep {

		private final MinetraIndex theRef;

		private final byte[] flags;

		private final int[] bytePositions;

		OwnerRestoreFrame(MinetraIndex theRef, byte[] flags, int[] bytePositions, DeserializeStep stack) {
			super(stack);
			this.theRef = theRef;
			this.flags = flags;
			this.bytePositions = bytePositions;
		}

		@Override
		protected DeserializeStep execute(Deserializer istr, DeserializeStep stack) throws IOException {
			// A null owner leaves the one-byte placeholder reserved in deserializeFields
			// untouched.
			if (theRef != null) {
				IndexNode.this.writeOwnerIndexUnchecked(theRef);
			}
			if ((flags[bytePositions[1]] & 0x80) == 0) {
				int tid = istr.readByte();
				// -128 means no permissions; any other value is the type passed to
				// ShortMapEntry.ofTyped to create the object that ObjectDeserializeStep fills.
				if (tid == -128) {
					stack = new PermissionRestoreFrame(null, flags, bytePositions, stack);
				} else {
					ShortMapEntry permissions = ShortMapEntry.ofTyped(null, 0, tid);
					stack = new PermissionRestoreFrame(permissions, flags, bytePositions, stack);
					stack = new ObjectDeserializeStep(permissions, stack);
				}
			} else {
				stack = new PermissionRestoreFrame(null, flags, bytePositions, stack);
			}
			return stack;
		}
	}

	/**
	 * Runs once the child object has been read: stores it, then reads one type byte for the owner
	 * in every case, because every record has an owner field and OwnerSaveFrame pushes a serialize
	 * step even for a null owner.
	 */
	private class ChildRestoreFrame extends DeserializeStep {

		private final ElementIndexLeaf theRef;

		private final byte[] flags;

		private final int[] bytePositions;

		ChildRestoreFrame(ElementIndexLeaf theRef, byte[] flags, int[] bytePositions, DeserializeStep stack) {
			super(stack);
			this.theRef = theRef;
			this.flags = flags;
			this.bytePositions = bytePositions;
		}

		@Override
		protected DeserializeStep execute(Deserializer istr, DeserializeStep stack) throws IOException {
			if (theRef != null) {
				IndexNode.this.writeChildReferenceUnchecked(theRef);
			}
			// -128 means no owner; any other value is the type passed to openIndexOfType to create
			// the instance that the next ObjectDeserializeStep fills.
			int tid = istr.readByte();
			if (tid == -128) {
				stack = new OwnerRestoreFrame(null, flags, bytePositions, stack);
			} else {
				MinetraIndex owner = MinetraIndex.openIndexOfType(null, 0, tid);
				stack = new OwnerRestoreFrame(owner, flags, bytePositions, stack);
				stack = new ObjectDeserializeStep(owner, stack);
			}
			return stack;
		}
	}

	/**
	 * Final serialize step, reached after the permissions object (if any) has been written;
	 * appends post-process and owner-field data, matching PermissionRestoreFrame on the read side.
	 */
	private class PostSaveFrame extends PageSlotBase {
		PostSaveFrame(Page slotpage, int start, int end, int freeSlots, SerialFrame next) {
			super(slotpage, start, end, freeSlots, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter ostr, SerialFrame stack) throws IOException {
			slotPage.getDataReadOnly();
			IndexNode.this.serializePostProcess(ostr);
			IndexNode.this.serializeOwnerFields(ostr);
			return stack;
		}
	}

	/**
	 * Reads the permissions at the cursor only when 0x80 is clear and pushes the permissions
	 * object's serialize step above PostSaveFrame; with the bit set nothing is written, and
	 * OwnerRestoreFrame then reads no type byte.
	 */
	private class PermissionSaveFrame extends PageSlotBase {
		PermissionSaveFrame(Page slotpage, int start, int end, int freeSlots, SerialFrame next) {
			super(slotpage, start, end, freeSlots, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter ostr, SerialFrame stack) throws IOException {
			byte[] bytes = slotPage.getDataReadOnly();
			if (!IndexNode.omitsByte1(bytes, start) && (bytes[start + IndexNode.flagsOffset(bytes, start)] & 0x80) == 0) {
				long d1 = StoredObject.unpackLong(bytes, freeSlots);
				// Advancing past the permissions diff keeps the cursor consistent for
				// PostSaveFrame, although the record has no later fields for it to read.
				freeSlots += StoredObject.packedLongLen(d1);
				long diff = IndexNode.getRelDiff(d1);
				long id = IndexNode.this.getPageAndSlot() + diff;
				Page somePage = IndexNode.this.getPageFromPS(id);
				int someSlot = StoredObject.getSlotFromPS(id);
				ShortMapEntry value = ShortMapEntry.of(somePage, someSlot);
				stack = new PostSaveFrame(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new PostSaveFrame(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Reads the owner diff at the cursor left by serializeFields, which is past the child if there
	 * is one; 0 becomes a null value, but a serialize step is still pushed, matching
	 * ChildRestoreFrame, which always reads an owner type byte.
	 */
	private class OwnerSaveFrame extends PageSlotBase {
		OwnerSaveFrame(Page slotpage, int start, int end, int freeSlots, SerialFrame next) {
			super(slotpage, start, end, freeSlots, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter ostr, SerialFrame stack) throws IOException {
			byte[] bytes = slotPage.getDataReadOnly();
			long d1 = StoredObject.unpackLong(bytes, freeSlots);
			// Moving past the owner leaves the cursor on the permissions field for
			// PermissionSaveFrame.
			freeSlots += StoredObject.packedLongLen(d1);
			MinetraIndex value;
			if (d1 == 0L) {
				value = null;
			} else {
				// A nonzero diff is resolved against this object's page-and-slot, as in
				// readOwnerIndex, and opened with MinetraIndex.openIndex.
				long diff = IndexNode.getRelDiff(d1);
				long id = IndexNode.this.getPageAndSlot() + diff;
				Page somePage = IndexNode.this.getPageFromPS(id);
				int someSlot = StoredObject.getSlotFromPS(id);
				value = MinetraIndex.openIndex(somePage, someSlot);
			}
			stack = new PermissionSaveFrame(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}
}
