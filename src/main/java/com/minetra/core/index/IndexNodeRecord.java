/*
 * Reads and writes the fields of one index record held in a page slot; each field is packed to a
 * variable length and found by adding up the packed lengths of the fields before it. Every
 * accessor first resolves the slot, following a forward pointer when the slot's first byte marks
 * one. It then walks a fixed order: four ints, a long, three optional longs, an int, an optional
 * reference, a link and optional permissions. Bits of the flags byte mark optional fields unset,
 * and writers grow or shrink the slot when a bit or a packed length changes. Serialization and
 * deserialization keep the same order and pass referenced objects through chains of stacked
 * frames.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stores the fields of an index record in a page slot.
 * Optional fields are marked as not set by bits in the flags byte
 * and take no space in the slot while unset.
 */
abstract class IndexNodeRecord extends com.minetra.core.index.BTreeIndex2 {


    /**
     * Binds this handle to a page and slot without reading or writing any bytes, so every accessor
     * assumes the slot already holds a record laid out in the field order used throughout this
     * class.
     */
    IndexNodeRecord(com.minetra.kernel.Page slotpage, int slot) {
	super(slotpage, slot);
    }



    // -- connecting slot and page --



    public static com.minetra.core.index.BTreeIndex createAt(com.minetra.kernel.Page page,
			int slot) {
	// Wraps an existing slot without touching the page; copyTo uses it to give another session a
	// handle on the same page id and slot.
	return new com.minetra.core.index.BTreeIndex(page, slot);
    }



    public static com.minetra.core.index.BTreeIndex createTyped(com.minetra.kernel.Page page,
			  int slot, int type) {
	// Returns the same kind of handle as createAt for the given page and slot; what is read later
	// depends only on the bytes in that slot.
	return new com.minetra.core.index.BTreeIndex(page, slot);
    }



    // -- initializing pages --



    public static com.minetra.core.index.BTreeIndex create(com.minetra.kernel.SegmentBase segment, boolean temporary,
		 int type, int keyType, int valueSize) {

	// Builds a fresh record in slot 0 of a newly obtained page in three steps: size the slot, get
	// and prepare the page, then write the header and the initial values. Only the key type and
	// value size are packed explicitly here; the other mandatory fields get no value from this
	// method.
	com.minetra.kernel.Session session = segment.getSession();

	// init required length
	int len = 2;
	// The length starts at 2 for the type byte and flags byte, then adds the packed size of the
	// key type; a key type that packs into one byte brings len to 3.
	len += packedIntLen(keyType);
	// One more byte is counted before the value size offset is taken, so valueSizeOffset below is
	// measured from start past the header, the key type and this byte.
	len += 1;
	//remember offset of a field
	int valueSizeOffset = len;
	// The packed size of the value size is added to the length after its offset has been
	// remembered.
	len += packedIntLen(valueSize);
	// Seven more single bytes follow; with a key type and value size that each pack into one byte,
	// the total is 2 + 1 + 1 + 1 + 7 = 12.
	len += 1;
	len += 1;
	len += 1;
	len += 1;
	len += 1;
	len += 1;
	len += 1;

	// page type
	int pageType = temporary ? 1 : 3;

	// temporary selects page type 1, otherwise 3; the session supplies a free page of that type
	// from the given segment.
	com.minetra.kernel.Page page = session.getFreePage(segment, pageType);

	// Prepares the page to hold an owner slot of len bytes and returns the page bytes that the
	// header writes below go into.
	byte[] data = initializeOwnerPage(page, len, 8);

	// write header
	int offset = getOffset(data, 0);
	// start comes from the offset entry for slot 0, the same lookup every accessor uses to find
	// where a slot begins.
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	data[start] = 0;
	// Masking with 0x7f keeps the type byte in 0..127, so it never equals -127 or -128, the
	// first-byte values that accessors treat as a forward pointer.
	data[start] |= (type & 0x7f);
	// 0x7 leaves bits 0x20, 0x10 and 0x08 clear, so all three optional long counters start out
	// marked present.
	short flags = 0x7;
	data[start + flagsOffset(data, start)] = (byte) flags;

	// write initial values
	packInt(data, start + 2, keyType);	
	// The value size is packed at the offset remembered while the length was counted, measured
	// from start.
	packInt(data, start + valueSizeOffset, valueSize);	

	// Setting 0x40 marks the reference field unset, and setting 0x80 next marks the permissions
	// unset, leaving the flags byte at 0xC7; neither field then occupies any bytes in the slot.
	data[start + flagsOffset(data, start)] |= 0x40;

	data[start + flagsOffset(data, start)] |= 0x80;

	// The new record always lives in slot 0 of the page obtained above.
	return new com.minetra.core.index.BTreeIndex(page, 0);
    }



    // -- getter for fields --



    private static int getLeadingOffset(byte[] data, int start) {
	// Field data begins at the slot's first byte; serializeFields adds this offset to start before
	// copying the header, so with 0 it copies from the type byte.
	return 0;
    }



    private static boolean hasTypeByte(byte[] data, int start) {
	// Always false, so serializeFields always copies the type byte as the first header byte it
	// writes after the segment id.
	return false;
    }



    private boolean isUnused() {
	return false;
    }



    private static int flagsOffset(byte[] data, int start) {
	// The flags byte sits right after the type byte, so every optional-field test in this class
	// reads data[start + 1].
	return 1;
    }



    private static boolean hasExtendedFlags(byte[] data, int start) {
        // Always false, so each test of the form hasExtendedFlags(...) || bit comes down to that
        // bit being set in the flags byte, and each !hasExtendedFlags(...) && bit test to the bit
        // being clear.
        return false;
    }



    private boolean isOverflowed() {
	// Always false, so writers that mark an optional field present keep the slot they already
	// resolved instead of resolving it again.
	return false;
    }



    private static int getHeaderSize(byte[] data, int start) {
	// The fixed header is the type byte plus the flags byte, so the first field, the key type,
	// starts at start + 2.
	return 2;
    }



    // -- getters and setters for special fields in the slot --



    private int readKeytype() {

	// Reads the first packed int after the header. Like every reader here it checks for
	// interruption, resolves the slot, possibly through a forward pointer, and decodes in place
	// without changing the page.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	// Read-only access is enough because readers never resize or rewrite the slot.
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	// The directory entry for the slot gives its start offset, and the entry two bytes below it
	// gives its end, so the record spans the bytes from start up to end.
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	// A slot whose end is not past its start holds no record, so the object is reported dead with
	// its class name, page id and slot in the message.
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	// A first byte of -127 or -128 marks the slot as a forward pointer to where the record's bytes
	// now are; create writes a type byte masked to 0..127 there, which never matches.
	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    // With -128 the target is a packed long right after the marker, stored relative to this
	    // object's own page-and-slot value and turned back into an absolute value by adding
	    // getRelDiff's result; with -127 the target comes from getForwardedOid instead.
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    // From here on data, slot, start and end describe the target slot, so all field offsets
	    // are computed on the target page.
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    // The assertion above bounds the slot by the unsigned short at byte 27 of the target page;
	    // the slot bounds are then read exactly as for the original slot.
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	// Skipping the two-byte header lands on the key type, the first field, so no packed lengths
	// need to be decoded for it.
	pos += getHeaderSize(data, start);

	// compute field offset

	assert (pos < end);
	// unpackInt decodes the packed int in place; if the slot starts at byte 100, the key type is
	// read from byte 102.
	return unpackInt(data, pos);
    }



    @Override
    int getKeytype() {

	// Checks read authority and then reads the key type; peekKeytype gives the same result without
	// the authority check.
	checkReadAuthority();
	return readKeytype();

    }



    private int peekKeytype() {
	// Reads the key type without any authority check, for internal callers.
	return readKeytype();
    }



    private void writeKeytypeImpl(int value) {

	// Writes the key type. Every writer here follows the same sequence: resolve the slot for
	// writing, find the field, compare the old packed length with the new one, shrink or enlarge
	// the slot by the difference, and pack the value. Writers never call checkInterrupt, and the
	// authority check is left to the caller.
	com.minetra.kernel.Page slotpage = getPage();
	// Read-write access is requested at once because the slot may be resized and then overwritten.
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	// A dead slot is rejected before anything is written, so a write to a removed record fails
	// without touching the page.
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	// The forward-pointer branch fetches the target page for writing as well, so the resize and
	// the store happen in the slot that actually holds the bytes.
	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// adjust length of object if necessary
	int oldLen = packedIntLen(data, valuePos);
	// oldLen is decoded from the bytes now in the slot and len from the new value, so going from a
	// one-byte to a two-byte packing needs one extra byte; equal lengths are overwritten in place.
	int len = packedIntLen(value);
	if (len < oldLen) {
	    // shrinkObject is given oldLen - len bytes to drop at valuePos; the fields after this one
	    // move toward the start, and no position past valuePos computed earlier stays valid.
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    // enlarge is asked for len - oldLen extra bytes at valuePos; when it returns true this
	    // method discards data, slot and start and resolves the record again from this object's
	    // own page and slot, forward pointer included.
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		// relative is taken before the lookup and keeps the field's distance from the slot start,
		// which the added bytes do not change because only bytes from valuePos on are affected.
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		// The field position is rebased on the new start; a field 7 bytes into a slot that now
		// starts at 340 is packed at byte 347.
		valuePos = relative + start;
	    }
	}

	// store value
	packInt(data, valuePos, value);
    }



    private void setKeytype(int value) {
	// Checks write authority before any byte is changed, then writes the key type.
	checkWriteAuthority();
	writeKeytypeImpl(value);
    }



    private void setKeytypeUnchecked(int value) {
	// Writes the key type with no authority check; deserializeFields uses it while it rebuilds a
	// record.
	writeKeytypeImpl(value);
    }



    private int readValueSize() {

	// Reads the second field, the value size, which follows the key type directly after the
	// header.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	// Earlier fields are skipped by decoding each one's packed length from the slot itself, since
	// lengths vary with the stored values; a key type taking 2 bytes puts the value size at start
	// + 4.
	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);

	// compute field offset

	assert (pos < end);
	// The value size is decoded as a packed int at the computed position.
	return unpackInt(data, pos);
    }



    private int getValueSize() {
	// Checks read authority, then returns the value size.
	checkReadAuthority();
	return readValueSize();
    }



    private int peekValueSize() {
	// Returns the value size without an authority check.
	return readValueSize();
    }



    private void writeValueSizeImpl(int value) {

	// Writes the value size with the same resolve, locate, resize and store sequence as the key
	// type, one field further on; a resize here shifts every field from the child count onward.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// adjust length of object if necessary
	int oldLen = packedIntLen(data, valuePos);
	int len = packedIntLen(value);
	if (len < oldLen) {
	    // A value that packs shorter gives bytes back; with oldLen 3 and len 1, two bytes are
	    // removed at valuePos.
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    // After enlarge returns true, the full slot resolution below runs again, including the
	    // forward-pointer branch, before valuePos is rebased.
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		// The value size keeps its distance from the slot start, so adding that distance to the
		// new start finds it again.
		valuePos = relative + start;
	    }
	}

	// store value
	packInt(data, valuePos, value);
    }



    private void setValueSize(int value) {
	// Checks write authority, then writes the value size.
	checkWriteAuthority();
	writeValueSizeImpl(value);
    }



    private void setValueSizeUnchecked(int value) {
	// Writes the value size with no authority check; deserializeFields uses it.
	writeValueSizeImpl(value);
    }



    private int readChildCount() {

	// Reads the third field, the child count, found after the header and the packed key type and
	// value size.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	// One skip per earlier int field; with one-byte packings the child count sits at start + 4.
	pos += packedIntLen(data, pos);

	// compute field offset

	assert (pos < end);
	// The child count is decoded as a packed int at that position.
	return unpackInt(data, pos);
    }



    int getChildCount() {

	// Checks read authority, then returns the child count.
	checkReadAuthority();
	return readChildCount();

    }



    private int peekChildCount() {
	// Returns the child count without an authority check.
	return readChildCount();
    }



    private void writeChildCountImpl(int value) {

	// Writes the child count; its position is found with the same two skips as readChildCount, and
	// the two must stay in step or reads and writes touch different bytes.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	// Both earlier int fields are skipped by their current packed lengths, which the write below
	// does not change.
	pos += packedIntLen(data, pos);

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// adjust length of object if necessary
	int oldLen = packedIntLen(data, valuePos);
	int len = packedIntLen(value);
	// Only the child count's own length changes; the key type and value size before it stay where
	// they are.
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		valuePos = relative + start;
	    }
	}

	// store value
	packInt(data, valuePos, value);
    }



    private void setChildCount(int value) {
	// Checks write authority, then writes the child count.
	checkWriteAuthority();
	writeChildCountImpl(value);
    }



    private void setChildCountUnchecked(int value) {
	// Writes the child count with no authority check; deserializeFields uses it.
	writeChildCountImpl(value);
    }



    private int readDepth() {

	// Reads the fourth int field, the depth, reached by skipping three packed ints after the
	// header.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	// With packed lengths 1, 2 and 1 for key type, value size and child count, the depth sits at
	// start + 6.
	pos += packedIntLen(data, pos);

	// compute field offset

	assert (pos < end);
	// The depth is decoded as a packed int.
	return unpackInt(data, pos);
    }



    @Override
    int getDepth() {

	// Checks read authority, then returns the depth.
	checkReadAuthority();
	return readDepth();

    }



    private int peekDepth() {
	// Returns the depth without an authority check.
	return readDepth();
    }



    private void writeDepthImpl(int value) {

	// Writes the depth with the shared resolve, locate, resize and store sequence; a change in its
	// packed length moves every field from the fifth, long field onward.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	// Third skip: past the child count to the depth.
	pos += packedIntLen(data, pos);

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// adjust length of object if necessary
	int oldLen = packedIntLen(data, valuePos);
	int len = packedIntLen(value);
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    // A growing depth value gets the extra bytes inserted at its own position, so fields
	    // before it keep their offsets from start.
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		// Rebased on the start found by the new lookup.
		valuePos = relative + start;
	    }
	}

	// store value
	packInt(data, valuePos, value);
    }



    @Override
    void setDepth(int value) {
	// Checks write authority before the slot is touched, then writes the depth.
	checkWriteAuthority();
	writeDepthImpl(value);
    }



    private void setDepthUnchecked(int value) {
	// Writes the depth with no authority check; deserializeFields uses it.
	writeDepthImpl(value);
    }



    private long readRevision() {

	// Reads the fifth field, the only mandatory packed long, found after the four packed ints.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	// Four skips, one per packed int field before it; with one-byte packings this field is at
	// start + 6.
	pos += packedIntLen(data, pos);

	// compute field offset

	assert (pos < end);
	// Decoded as a long, unlike the four int fields before it.
	return unpackLong(data, pos);
    }



    @Override
    long getRootPageNumber() {

	// Checks read authority and returns the fifth field, the packed long that readRevision
	// decodes.
	checkReadAuthority();
	return readRevision();

    }



    private long peekRevision() {
	// Returns the fifth field without an authority check.
	return readRevision();
    }



    private void writeRevisionImpl(long value) {

	// Writes the fifth field; the sequence matches the int writers, but lengths come from
	// packedLongLen, so a long that needs more bytes than the stored one grows the slot.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// adjust length of object if necessary
	int oldLen = packedLongLen(data, valuePos);
	// The packed long length of the new value against the length now in the slot decides whether
	// the slot shrinks, grows or stays the same.
	int len = packedLongLen(value);
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    // Extra bytes go in at this field's position, so the optional fields after it move and
	    // must be found again by their readers.
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		// Rebased on the start found by the new lookup.
		valuePos = relative + start;
	    }
	}

	// store value
	packLong(data, valuePos, value);
    }



    @Override
    void setRootPageNumber(long value) {
	// Checks write authority and writes the fifth field through writeRevisionImpl.
	checkWriteAuthority();
	writeRevisionImpl(value);
    }



    private void setRevisionUnchecked(long value) {
	// Writes the fifth field with no authority check; deserializeFields uses it.
	writeRevisionImpl(value);
    }



    private long readNumberOfKeys() {

	// Reads the first optional long, present while bit 0x20 of the flags byte is clear; an unset
	// field takes no bytes and reads as -1.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// check if this field is unused
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x20) != 0) {
	    // -1 is the unset marker, so a stored -1 cannot be told apart from a missing value; the
	    // writer treats a -1 argument as clearing the field.
	    return -1;
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	// Skips the four ints and the fifth long; with one-byte packings everywhere this field starts
	// at start + 7.
	pos += packedLongLen(data, pos);

	// compute field offset

	assert (pos < end);
	// Decoded as a packed long.
	return unpackLong(data, pos);
    }



    @Override
    long getNumberOfKeys() {

	// Checks read authority, then returns the first optional long or -1 when it is unset.
	checkReadAuthority();
	return readNumberOfKeys();

    }



    private long peekNumberOfKeys() {
	// Returns the first optional long without an authority check.
	return readNumberOfKeys();
    }



    private void writeNumberOfKeysImpl(long value) {

	// Writes the first optional long. An unset field is first marked present with zero length and
	// its position left to be found later; a value of -1 then marks it unset again and removes any
	// bytes it had, while any other value is inserted or resized in place.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// pos, valuePos and oldLen are filled in differently by the unset and set branches below.
	int pos;
	int valuePos;
	int oldLen;

	// Unset field: nothing is stored yet, so oldLen becomes 0 and valuePos 0 marks the position as
	// not yet found; a real position is never 0 because it lies past the two-byte header.
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x20) != 0) {

	    if (isOverflowed()) {

		// look up the slot again
		valuePos = 0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

	    }
	    // clear unused flag
	    data[start + flagsOffset(data, start)] = (byte)(data[start + flagsOffset(data, start)] & ~0x20);
	    // Clearing bit 0x20 does not move this field, because its own offset depends only on the
	    // fields before it and their bits.
	    oldLen = 0;
	    valuePos = 0;
	} else {
	    // Set field: its offset is found the same way as in readNumberOfKeys, and its current
	    // packed length is measured so it can be resized or removed.
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);

	    // compute field offset

	    valuePos = pos;
	    assert (valuePos < end);

	    // oldLen is the number of bytes to give back if the field is cleared, or the base for a
	    // resize otherwise.
	    oldLen = packedLongLen(data, valuePos);
	}

	// Writing -1 marks the field unset again; when it held bytes they are all removed, so a
	// three-byte value shrinks the slot by 3. When it was unset already, the bit cleared above is
	// simply set again and the slot is unchanged.
	if (value == -1) {
	    // set field to unused
	    data[start + flagsOffset(data, start)] |= 0x20;
	    if (oldLen != 0) {
		shrinkObject(data, slot, valuePos, oldLen);
	    }
	} else {

	    // A position still at 0 means the field was unset, so it is computed now and the new bytes
	    // go exactly where readers will look for them.
	    if (valuePos == 0) {
		pos = start;

		pos += getHeaderSize(data, start);

		// compute base field offset
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);

		// compute field offset

		valuePos = pos;
	    }

	    // adjust length of object if necessary
	    int len = packedLongLen(value);
	    if (len < oldLen) {
		shrinkObject(data, slot, valuePos, oldLen-len);
	    } else if (len > oldLen) {
		// For a newly present field oldLen is 0, so enlarge is asked for the whole packed length,
		// for example 2 bytes for a value that packs into two.
		if (enlarge(data, slot, valuePos, len-oldLen)) {

		    // recompute value position
		    int relative = valuePos - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();

		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,
				getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		    }

		    if (data[start] <= -127) {

			// follow forward pointer
			long refps;
			if (data[start] == -128) {
			    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
			    refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);

			// recompute slot bounds
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			    : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		    }

		    // Rebased on the start found by the new lookup.
		    valuePos = relative + start;
		}
	    }

	    // store value
	    packLong(data, valuePos, value);
	}
    }



    @Override
    void setFirstPageNumber(long value) {
	// Checks write authority and writes the first optional long through writeNumberOfKeysImpl; -1
	// clears the field.
	checkWriteAuthority();
	writeNumberOfKeysImpl(value);
    }



    private void setNumberOfKeysUnchecked(long value) {
	// Writes the first optional long with no authority check; deserializeFields calls it only when
	// the flags byte marks that field present.
	writeNumberOfKeysImpl(value);
    }



    private long readNumberOfNodes() {

	// Reads the second optional long, present while bit 0x10 is clear; unset reads as -1.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// check if this field is unused
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x10) != 0) {
	    // Unset returns -1 before any offsets are computed.
	    return -1;
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	// The preceding optional long is skipped only when present; with bit 0x20 set this field
	// begins right after the fifth long.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}

	// compute field offset

	assert (pos < end);
	// Decoded as a packed long.
	return unpackLong(data, pos);
    }



    @Override
    long getNumberOfNodes() {

	// Checks read authority, then returns the second optional long or -1 when unset.
	checkReadAuthority();
	return readNumberOfNodes();

    }



    private long peekNumberOfNodes() {
	// Returns the second optional long without an authority check.
	return readNumberOfNodes();
    }



    private void writeNumberOfNodesImpl(long value) {

	// Writes the second optional long with the same handling of -1, unset and resize as
	// writeNumberOfKeysImpl, keyed on bit 0x10; its offset also depends on whether the 0x20 field
	// is present.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos;
	int valuePos;
	int oldLen;

	// Bit 0x10 set means there are no bytes to replace; the bit is cleared and the position left
	// for later.
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x10) != 0) {

	    if (isOverflowed()) {

		// look up the slot again
		valuePos = 0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

	    }
	    // clear unused flag
	    data[start + flagsOffset(data, start)] = (byte)(data[start + flagsOffset(data, start)] & ~0x10);
	    oldLen = 0;
	    valuePos = 0;
	} else {
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);
	    // The skip must test the same bit as the readers do, or the inserted bytes would land
	    // inside the previous field.
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		pos += packedLongLen(data, pos);
	    }

	    // compute field offset

	    valuePos = pos;
	    assert (valuePos < end);

	    oldLen = packedLongLen(data, valuePos);
	}

	// -1 sets bit 0x10 again and removes the field's bytes if it had any.
	if (value == -1) {
	    // set field to unused
	    data[start + flagsOffset(data, start)] |= 0x10;
	    if (oldLen != 0) {
		shrinkObject(data, slot, valuePos, oldLen);
	    }
	} else {

	    // Position still unknown means the field is being added, so it is computed with the 0x20
	    // test applied.
	    if (valuePos == 0) {
		pos = start;

		pos += getHeaderSize(data, start);

		// compute base field offset
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		    pos += packedLongLen(data, pos);
		}

		// compute field offset

		valuePos = pos;
	    }

	    // adjust length of object if necessary
	    int len = packedLongLen(value);
	    if (len < oldLen) {
		shrinkObject(data, slot, valuePos, oldLen-len);
	    } else if (len > oldLen) {
		// A newly added field asks enlarge for its whole packed length, since oldLen is 0.
		if (enlarge(data, slot, valuePos, len-oldLen)) {

		    // recompute value position
		    int relative = valuePos - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();

		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,
				getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		    }

		    if (data[start] <= -127) {

			// follow forward pointer
			long refps;
			if (data[start] == -128) {
			    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
			    refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);

			// recompute slot bounds
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			    : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		    }

		    valuePos = relative + start;
		}
	    }

	    // store value
	    packLong(data, valuePos, value);
	}
    }



    @Override
    void setNodeTotal(long value) {
	// Checks write authority and writes the second optional long; -1 clears it.
	checkWriteAuthority();
	writeNumberOfNodesImpl(value);
    }



    private void setNumberOfNodesUnchecked(long value) {
	// Writes the second optional long with no authority check; deserializeFields uses it.
	writeNumberOfNodesImpl(value);
    }



    private long readNumberOfIndexedNodes() {

	// Reads the third optional long, present while bit 0x08 is clear; its offset depends on both
	// earlier optional fields being present or not.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// check if this field is unused
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 8) != 0) {
	    // Unset returns -1.
	    return -1;
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	// With all three optional fields present and one-byte packings, this field sits at start + 9.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}

	// compute field offset

	assert (pos < end);
	// Decoded as a packed long.
	return unpackLong(data, pos);
    }



    @Override
    public long getNumberOfIndexedNodes() {

	// Checks read authority, then returns the third optional long or -1 when unset.
	checkReadAuthority();
	return readNumberOfIndexedNodes();

    }



    private long peekNumberOfIndexedNodes() {
	// Returns the third optional long without an authority check.
	return readNumberOfIndexedNodes();
    }



    private void writeNumberOfIndexedNodesImpl(long value) {

	// Writes the third optional long with the same -1, unset and resize handling, keyed on bit
	// 0x08; both earlier optional bits are checked when its position is computed.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos;
	int valuePos;
	int oldLen;

	// Bit 0x08 set: no bytes to replace, so the bit is cleared and oldLen and valuePos start at 0.
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 8) != 0) {

	    if (isOverflowed()) {

		// look up the slot again
		valuePos = 0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

	    }
	    // clear unused flag
	    data[start + flagsOffset(data, start)] = (byte)(data[start + flagsOffset(data, start)] & ~8);
	    oldLen = 0;
	    valuePos = 0;
	} else {
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		pos += packedLongLen(data, pos);
	    }
	    // Skips the 0x10 field only when present, in the same order the readers use.
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
		pos += packedLongLen(data, pos);
	    }

	    // compute field offset

	    valuePos = pos;
	    assert (valuePos < end);

	    oldLen = packedLongLen(data, valuePos);
	}

	// -1 sets bit 0x08 again and removes the field's bytes if it had any.
	if (value == -1) {
	    // set field to unused
	    data[start + flagsOffset(data, start)] |= 8;
	    if (oldLen != 0) {
		shrinkObject(data, slot, valuePos, oldLen);
	    }
	} else {

	    if (valuePos == 0) {
		pos = start;

		pos += getHeaderSize(data, start);

		// compute base field offset
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		    pos += packedLongLen(data, pos);
		}
		if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
		    pos += packedLongLen(data, pos);
		}

		// compute field offset

		valuePos = pos;
	    }

	    // adjust length of object if necessary
	    int len = packedLongLen(value);
	    if (len < oldLen) {
		shrinkObject(data, slot, valuePos, oldLen-len);
	    } else if (len > oldLen) {
		// The new field's bytes are inserted only once its position is known.
		if (enlarge(data, slot, valuePos, len-oldLen)) {

		    // recompute value position
		    int relative = valuePos - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();

		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD,
				getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		    }

		    if (data[start] <= -127) {

			// follow forward pointer
			long refps;
			if (data[start] == -128) {
			    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
			    refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);

			// recompute slot bounds
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			    : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		    }

		    valuePos = relative + start;
		}
	    }

	    // store value
	    packLong(data, valuePos, value);
	}
    }



    @Override
    void setNumberOfIndexedNodes(long value) {
	// Checks write authority and writes the third optional long; -1 clears it.
	checkWriteAuthority();
	writeNumberOfIndexedNodesImpl(value);
    }



    private void setNumberOfIndexedNodesUnchecked(long value) {
	// Writes the third optional long with no authority check; deserializeFields uses it.
	writeNumberOfIndexedNodesImpl(value);
    }



    private int readGeneration() {

	// Reads the generation, a mandatory int after the three optional longs, so its offset shifts
	// whenever one of them is set or cleared.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}
	// With the first and third optional longs present, the second unset and one-byte packings, the
	// generation sits at start + 9.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    pos += packedLongLen(data, pos);
	}

	// compute field offset

	assert (pos < end);
	// Decoded as a packed int.
	return unpackInt(data, pos);
    }



    @Override
    int getGeneration() {

	// Checks read authority, then returns the generation.
	checkReadAuthority();
	return readGeneration();

    }



    private int peekGeneration() {
	// Returns the generation without an authority check.
	return readGeneration();
    }



    private void writeGenerationImpl(int value) {

	// Writes the generation with the shared resolve, locate, resize and store sequence; its
	// position is computed with all three optional-field tests.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}
	// The last optional skip; the generation follows directly after it.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    pos += packedLongLen(data, pos);
	}

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// adjust length of object if necessary
	int oldLen = packedIntLen(data, valuePos);
	// The new length is that of the packed int, compared with the length of the one stored now.
	int len = packedIntLen(value);
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    // Growth is inserted at the generation's position, which moves the reference, link and
	    // permissions fields after it.
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		valuePos = relative + start;
	    }
	}

	// store value
	packInt(data, valuePos, value);
    }



    void setGeneration(int value) {
	// Checks write authority, then writes the generation.
	checkWriteAuthority();
	writeGenerationImpl(value);
    }



    private void setGenerationUnchecked(int value) {
	// Writes the generation with no authority check; deserializeFields uses it.
	writeGenerationImpl(value);
    }



    private com.minetra.core.index.ElementIndexLeaf readReference() {

	// Reads the optional reference to an ElementIndexLeaf, present while bit 0x40 is clear and
	// stored as a packed long relative to this object's page-and-slot value.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// check if this field is unused
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x40) != 0) {
	    // Unset reads as null rather than -1.
	    return null;
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    pos += packedLongLen(data, pos);
	}
	// Skips the generation, the last mandatory int before this field.
	pos += packedIntLen(data, pos);

	// compute field offset

	assert (pos < end);
	// getRelDiff decodes the stored value and adding this object's own page-and-slot value gives
	// the target's; getPageFromPS and getSlotFromPS then split it into a page and a slot.
	long ps = getPageAndSlot() + getRelDiff(unpackLong(data, pos));
	com.minetra.kernel.Page page = getPageFromPS(ps);
	int s = getSlotFromPS(ps);

	// A leaf handle is built for that page and slot.
	return com.minetra.core.index.ElementIndexLeaf.create(page, s);
    }



    com.minetra.core.index.ElementIndexLeaf getReference() {

	// Checks read authority, then returns the reference; getKeyTypeListHead near the end of the
	// class returns this.
	checkReadAuthority();
	return readReference();

    }



    private com.minetra.core.index.ElementIndexLeaf peekReference() {
	// Returns the reference without an authority check; addAllReferences uses it.
	return readReference();
    }



    private void writeReferenceImpl(com.minetra.core.index.ElementIndexLeaf value) {

	// Writes the optional reference: null marks it unset and removes its bytes, otherwise the
	// target's page-and-slot value is stored relative to this object's, inserting the field first
	// when it was unset.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos;
	int valuePos;
	int oldLen;

	// Bit 0x40 set means no bytes are stored yet; the bit is cleared and the position is found
	// later.
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x40) != 0) {

	    if (isOverflowed()) {

		// look up the slot again
		valuePos = 0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

	    }
	    // clear unused flag
	    data[start + flagsOffset(data, start)] = (byte)(data[start + flagsOffset(data, start)] & ~0x40);
	    oldLen = 0;
	    valuePos = 0;
	} else {
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
		pos += packedLongLen(data, pos);
	    }
	    // Skips the generation to reach the reference's offset.
	    pos += packedIntLen(data, pos);

	    // compute field offset

	    valuePos = pos;
	    assert (valuePos < end);

	    // oldLen is the packed length of the stored relative value.
	    oldLen = packedLongLen(data, valuePos);
	}

	// Null clears the field; returning here skips the relative-value computation, which needs a
	// target.
	if (value == null) {
	    // set field to unused
	    data[start + flagsOffset(data, start)] |= 0x40;
	    if (oldLen != 0) {
		shrinkObject(data, slot, valuePos, oldLen);
	    }
	    return;
	}

	// store value
	long ps = value.getPageAndSlot();
	// rel is the target's page-and-slot value minus this object's; getAbsDiff encodes it for
	// storage, and readers undo that with getRelDiff.
	long rel = ps - getPageAndSlot();
	// A zero difference would mean the record refers to itself; the assertion rules that out.
	assert (rel != 0) : rel;
	// The encoded value, not the raw page-and-slot value, is what gets stored and sized.
	long ref = getAbsDiff(rel);

	// The position is computed here only when the field was unset before this call.
	if (valuePos == 0) {
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
		pos += packedLongLen(data, pos);
	    }
	    pos += packedIntLen(data, pos);

	    // compute field offset

	    valuePos = pos;
	}

	// adjust length of object if necessary
	int len = packedLongLen(ref);
	// The resize is based on the packed length of the encoded ref.
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		// Rebased on the start found by the new lookup.
		valuePos = relative + start;
	    }
	}

	// store value
	packLong(data, valuePos, ref);
    }



    @Override
    void setKeyTypeListHead(com.minetra.core.index.ElementIndexLeaf value) {
	// Checks write authority and stores the reference field; null clears it.
	checkWriteAuthority();
	writeReferenceImpl(value);
    }



    private void setReferenceUnchecked(com.minetra.core.index.ElementIndexLeaf value) {
	// Stores the reference with no authority check; ReferenceRestoreFrame uses it once the
	// referenced object is restored.
	writeReferenceImpl(value);
    }



    private BaseIndex2 readLink() {

	// Reads the mandatory link to an index record, stored as a relative packed long where zero
	// stands for no link, so it has no flag bit.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    pos += packedLongLen(data, pos);
	}
	pos += packedIntLen(data, pos);
	// The reference field before it is skipped only when bit 0x40 says it is present.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x40)==0) {
	    pos += packedLongLen(data, pos);
	}

	// compute field offset

	assert (pos < end);
	// The stored relative value is decoded before being checked for zero.
	long value = unpackLong(data, pos);
	// a zero reference means no link
	if (value == 0) {
	    // Zero returns null before any page lookup.
	    return null;
	}

	// The target's page-and-slot value is rebuilt from this object's own value plus the decoded
	// difference.
	long ps = getPageAndSlot() + getRelDiff(value);
	com.minetra.kernel.Page page = getPageFromPS(ps);
	int s = getSlotFromPS(ps);

	// BaseIndex2.loadIndex builds the handle for the target slot.
	return BaseIndex2.loadIndex(page, s);
    }



    @Override
    public BaseIndex2 getContainingIndex() {

	// Checks read authority and returns the link, or null when it is zero.
	checkReadAuthority();
	return readLink();

    }



    private BaseIndex2 peekLink() {
	// Returns the link without an authority check; addAllReferences uses it.
	return readLink();
    }



    private void writeLinkImpl(BaseIndex2 value) {

	// Writes the link; unlike the optional fields no bit changes, and null is stored as the value
	// 0 with its own packed length like any other value.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    pos += packedLongLen(data, pos);
	}
	pos += packedIntLen(data, pos);
	// Skips the reference only when present, the same test the link reader uses.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x40)==0) {
	    pos += packedLongLen(data, pos);
	}

	// compute field offset

	int valuePos = pos;
	assert (valuePos < end);

	// store value
	int oldLen = packedLongLen(data, valuePos);
	// ref is 0 for null; otherwise it is this object's relative difference encoded by getAbsDiff.
	long ref;
	if (value == null) {
	    ref = 0;
	} else {
	    long ps = value.getPageAndSlot();
	    long rel = ps - getPageAndSlot();
	    // A link to the record itself is ruled out by the assertion.
	    assert (rel != 0) : rel;
	    ref = getAbsDiff(rel);
	}

	// adjust length of object if necessary
	int len = packedLongLen(ref);
	// Switching between null and a target can change the packed length, so the slot is resized
	// like for any other value.
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		valuePos = relative + start;
	    }
	}

	// store value
	packLong(data, valuePos, ref);
    }



    void setOwnerIndex(BaseIndex2 value) {
	// Checks write authority and writes the link; null stores 0.
	checkWriteAuthority();
	writeLinkImpl(value);
    }



    private void setLinkUnchecked(BaseIndex2 value) {
	// Writes the link with no authority check; LinkRestoreFrame uses it.
	writeLinkImpl(value);
    }



    private com.minetra.core.ShortMapEntry readPermissions() {

	// Reads the last field, an optional ShortMapEntry reference present while bit 0x80 is clear,
	// stored relative to this object.
	checkInterrupt();

	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// check if this field is unused
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x80) != 0) {
	    // Unset returns null.
	    return null;
	}

	int pos = start;

	pos += getHeaderSize(data, start);

	// compute base field offset
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    pos += packedLongLen(data, pos);
	}
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    pos += packedLongLen(data, pos);
	}
	pos += packedIntLen(data, pos);
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x40)==0) {
	    pos += packedLongLen(data, pos);
	}
	// The link is always present, so its packed length is skipped unconditionally.
	pos += packedLongLen(data, pos);

	// compute field offset

	assert (pos < end);
	// The absolute page-and-slot value is rebuilt from this object's own value plus the decoded
	// difference.
	long ps = getPageAndSlot() + getRelDiff(unpackLong(data, pos));
	com.minetra.kernel.Page page = getPageFromPS(ps);
	int s = getSlotFromPS(ps);

	// A ShortMapEntry handle is built for the target page and slot.
	return com.minetra.core.ShortMapEntry.of(page, s);
    }



    private com.minetra.core.ShortMapEntry getPermissionsChecked() {

	// Checks read authority, then returns the permissions.
	checkReadAuthority();
	return readPermissions();

    }



    @Override
    protected com.minetra.core.ShortMapEntry getPermissionsInternalUnprotected() {
	// Reads the permissions with no authority check; addAllReferences calls it.
	return readPermissions();
    }



    private void writePermissionsImpl(com.minetra.core.ShortMapEntry value) {

	// Writes the optional permissions with the same handling as the reference field, keyed on bit
	// 0x80: null clears it, any other value is stored relative to this object.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	int pos;
	int valuePos;
	int oldLen;

	// Bit 0x80 set: no bytes to replace, so the bit is cleared and the position found later.
	if (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x80) != 0) {

	    if (isOverflowed()) {

		// look up the slot again
		valuePos = 0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

	    }
	    // clear unused flag
	    data[start + flagsOffset(data, start)] = (byte)(data[start + flagsOffset(data, start)] & ~0x80);
	    oldLen = 0;
	    valuePos = 0;
	} else {
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
		pos += packedLongLen(data, pos);
	    }
	    pos += packedIntLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x40)==0) {
		pos += packedLongLen(data, pos);
	    }
	    // The link is skipped unconditionally to reach the permissions.
	    pos += packedLongLen(data, pos);

	    // compute field offset

	    valuePos = pos;
	    assert (valuePos < end);

	    oldLen = packedLongLen(data, valuePos);
	}

	// Null sets bit 0x80 again, removes any bytes and returns before any relative value is
	// computed.
	if (value == null) {
	    // set field to unused
	    data[start + flagsOffset(data, start)] |= 0x80;
	    if (oldLen != 0) {
		shrinkObject(data, slot, valuePos, oldLen);
	    }
	    return;
	}

	// store value
	long ps = value.getPageAndSlot();
	// The stored value is the difference from this object's page-and-slot value, encoded by
	// getAbsDiff.
	long rel = ps - getPageAndSlot();
	// A reference from the record to itself is ruled out.
	assert (rel != 0) : rel;
	long ref = getAbsDiff(rel);

	// The position is computed only when the field was unset before.
	if (valuePos == 0) {
	    pos = start;

	    pos += getHeaderSize(data, start);

	    // compute base field offset
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedIntLen(data, pos);
	    pos += packedLongLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
		pos += packedLongLen(data, pos);
	    }
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
		pos += packedLongLen(data, pos);
	    }
	    pos += packedIntLen(data, pos);
	    if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x40)==0) {
		pos += packedLongLen(data, pos);
	    }
	    pos += packedLongLen(data, pos);

	    // compute field offset

	    valuePos = pos;
	}

	// adjust length of object if necessary
	int len = packedLongLen(ref);
	// The resize is based on the packed length of the encoded ref.
	if (len < oldLen) {
	    shrinkObject(data, slot, valuePos, oldLen-len);
	} else if (len > oldLen) {
	    if (enlarge(data, slot, valuePos, len-oldLen)) {

		// recompute value position
		int relative = valuePos - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();

		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
		    throw new MinetraException(MinetraException.OBJECT_DEAD,
			    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}

		if (data[start] <= -127) {

		    // follow forward pointer
		    long refps;
		    if (data[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    data = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);

		    // recompute slot bounds
		    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
			: slot;
		    offset = getOffset(data, slot);
		    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		    assert (end > start);
		}

		valuePos = relative + start;
	    }
	}

	// store value
	packLong(data, valuePos, ref);
    }



    private void setPermissionsChecked(com.minetra.core.ShortMapEntry value) {

	// Checks write authority, then writes the permissions.
	checkWriteAuthority();
	writePermissionsImpl(value);

    }



    @Override
    protected void setPermissionsInternalUnprotected(com.minetra.core.ShortMapEntry value) {

	// Writes the permissions with no authority check; PermissionsRestoreFrame uses it.
	writePermissionsImpl(value);

    }



    // -- copying --



    public com.minetra.core.index.BTreeIndex copyTo(Session session) {

	// Gives the other session a handle on the same page id and slot, not a new slot; the returned
	// object reads the same stored record through that session's page.
	com.minetra.kernel.Page origPage = getPage();
	// The page is flushed before the other session fetches it by id.
	origPage.flush();
	com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());

	// The slot number is reused as it is.
	return IndexNodeRecord.createAt(clonePage, getSlot());
    }



    // -- serialization and deserialization --



    @Override
    protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter ds, com.minetra.core.SerialFrame stack)
							    throws IOException {

	// Writes this record in field order: the segment id, the type and flags bytes, then the raw
	// packed bytes of every field up to the generation. The reference, link and permissions are
	// not copied as bytes; frames pushed on the returned stack emit them, each one continuing from
	// the read position where the previous stopped.
	ds.writeString(getSegmentRef().getId());

	// The slot is resolved through a forward pointer exactly as in the readers, so the serialized
	// bytes come from where the record's bytes now are.
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();

	// find slot
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD,
		    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}

	if (data[start] <= -127) {

	    // follow forward pointer
	    long refps;
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // recompute slot bounds
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) 
		: slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}

	// getLeadingOffset is 0, so copying starts at the type byte.
	int pos = start + getLeadingOffset(data, start);
	// write flags for fields

	int len;
	// hasTypeByte is false, so the type byte is always written; deserializeFields reads it back as
	// flags[0].
	if (!hasTypeByte(data, start)) {
	    int flags = (int) data[pos];
	    ds.writeByte((byte) flags);
	    ++pos;
	}

	// The flags byte is written next; deserializeFields reads it as flags[1] and uses it to decide
	// which optional fields follow in the stream.
	if (!hasExtendedFlags(data, start)) {
	    int flags = (int) data[pos];
	    ds.writeByte((byte) flags);
	    ++pos;
	}

	// write fields

	assert (pos < end);
	// Fields are copied as raw bytes with lengths decoded from the slot, so the stream holds the
	// same packed form as the page.
	len = packedIntLen(data, pos);
	ds.writeRawBytes(data, pos, len);
	pos += len;

	assert (pos < end);
	len = packedIntLen(data, pos);
	ds.writeRawBytes(data, pos, len);
	pos += len;

	assert (pos < end);
	len = packedIntLen(data, pos);
	ds.writeRawBytes(data, pos, len);
	pos += len;

	assert (pos < end);
	len = packedIntLen(data, pos);
	ds.writeRawBytes(data, pos, len);
	pos += len;

	assert (pos < end);
	// The fifth field is a long, measured with packedLongLen.
	len = packedLongLen(data, pos);
	ds.writeRawBytes(data, pos, len);
	pos += len;

	// Optional longs are written only when present, so the stream layout depends on the flags byte
	// written above.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x20)==0) {
	    assert (pos < end);
	    len = packedLongLen(data, pos);
	    ds.writeRawBytes(data, pos, len);
	    pos += len;
	}

	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x10)==0) {
	    assert (pos < end);
	    len = packedLongLen(data, pos);
	    ds.writeRawBytes(data, pos, len);
	    pos += len;
	}

	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 8)==0) {
	    assert (pos < end);
	    len = packedLongLen(data, pos);
	    ds.writeRawBytes(data, pos, len);
	    pos += len;
	}

	// The generation is always written.
	assert (pos < end);
	len = packedIntLen(data, pos);
	ds.writeRawBytes(data, pos, len);
	pos += len;

	// A present reference is not copied as bytes; it is decoded to a leaf handle and pos moves
	// past it, so the link frame starts at the link field.
	if (!hasExtendedFlags(data, start) && (data[start + flagsOffset(data, start)] & 0x40)==0) {
	    long value = unpackLong(data, pos);
	    // pos advances by the packed length of the decoded value, the same length the field takes
	    // in the slot.
	    pos += packedLongLen(value);

	    // The reference target is rebuilt from this object's page-and-slot value plus the decoded
	    // difference.
	    long ps = getPageAndSlot() + getRelDiff(value);
	    com.minetra.kernel.Page page = getPageFromPS(ps);
	    int s = getSlotFromPS(ps);

	    com.minetra.core.index.ElementIndexLeaf objToSerialize = com.minetra.core.index.ElementIndexLeaf.create(page, s);

	    // The link frame carries the page, the slot bounds and the read position so it can
	    // continue after this method returns.
	    stack = new SerializeLinkFrame(slotpage, start, end, pos, stack);

	    // The reference step is pushed last, so it sits on top of the link frame.
	    stack = new com.minetra.core.ObjectSerializeStep(objToSerialize, stack);
	} else {
	    // With no reference, only the link frame is pushed, starting right after the generation.
	    stack = new SerializeLinkFrame(slotpage, start, end, pos, stack);
	}
	// The caller gets the stack with the new frames on top.
	return stack;
    }



    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer ds, com.minetra.core.DeserializeStep stack)
							    throws IOException {

	// Rebuilds a record from the stream written by serializeFields: reads the segment id and the
	// type and flags bytes, sizes and allocates slot 0 on a new page, then restores the fields in
	// serialization order through unchecked setters. The references are restored by frames pushed
	// on the returned stack, and pushOwner here is matched by popOwner in PermissionsRestoreFrame.
	String segmentId = ds.readString();
	// The segment for the new page is looked up by the id written first.
	com.minetra.kernel.SegmentBase segment = ds.getNodeById(segmentId);

	// flags[0] holds the type byte and flags[1] the flags byte; bytePositions maps onto them and
	// is handed to every restore frame.
	byte[] flags = new byte[2];
	int[] bytePositions = new int[2];

	int len;
	// The two header bytes are read in the order serializeFields wrote them.
	byte readFlags = ds.readByte();
	bytePositions[0] = 0;
	flags[0] = readFlags;
	readFlags = ds.readByte();
	bytePositions[1] = 1;
	flags[1] = readFlags;
	Session session = ds.getSession();

	// compute required length
	len = 2;

	// One byte is counted for each field the flags say is present, and the unchecked setters
	// enlarge the slot as needed. With flags byte 0xC7 the three optional longs and the link are
	// present and the reference and permissions are unset: 2 + 5 + 3 + 1 + 1 = 12.
	len += 1;
	len += 1;
	len += 1;
	len += 1;
	len += 1;
	// Each optional long gets its byte only when its bit is clear.
	if ((flags[bytePositions[1]] & 0x20)==0) len += 1;
	if ((flags[bytePositions[1]] & 0x10)==0) len += 1;
	if ((flags[bytePositions[1]] & 8)==0) len += 1;
	len += 1;
	if ((flags[bytePositions[1]] & 0x40)==0) len += 1;
	len += 1;
	if ((flags[bytePositions[1]] & 0x80)==0) len += 1;

	// get page and slot for object
	com.minetra.kernel.Page page = session.getFreePage(segment, Session.PAGETYPE_OBJECTOWNER);
	// A new owner page from the segment gets one slot of len bytes.
	byte[] data = initializeOwnerPage(page, len, 8);
	int offset = getOffset(data, 0);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

	// The type and flags bytes go into the header before any setter runs, since the setters read
	// the flags to find each field.
	for (int i = 0; i < 2; ++i) {
	    data[start+i] = flags[i];
	}

	// Binds this object to slot 0 of the new page; every setter below resolves the slot through
	// this binding.
	setPageAndSlot(page, 0);

	// The owner stays pushed until the last restore frame pops it.
	ds.pushOwner(this);

	// Fields are read in exactly the order serializeFields wrote them; a change to either side
	// misplaces every later field.
	int keytype = ds.readInt();
	setKeytypeUnchecked(keytype);

	int valueSize = ds.readInt();
	setValueSizeUnchecked(valueSize);

	int childCount = ds.readInt();
	setChildCountUnchecked(childCount);

	int depth = ds.readInt();
	setDepthUnchecked(depth);

	// The fifth field is read as a long.
	long revision = ds.readLong();
	setRevisionUnchecked(revision);

	// Optional longs are read only when the flags byte says they were written; an unset one keeps
	// its bit in the header and gets no bytes.
	if ((flags[bytePositions[1]] & 0x20)==0) {
	    long numberOfKeys = ds.readLong();
	    setNumberOfKeysUnchecked(numberOfKeys);
	}

	if ((flags[bytePositions[1]] & 0x10)==0) {
	    long numberOfNodes = ds.readLong();
	    setNumberOfNodesUnchecked(numberOfNodes);
	}

	if ((flags[bytePositions[1]] & 8)==0) {
	    long numberOfIndexedNodes = ds.readLong();
	    setNumberOfIndexedNodesUnchecked(numberOfIndexedNodes);
	}

	// The generation is always present.
	int generation = ds.readInt();
	setGenerationUnchecked(generation);

	// A present reference is followed in the stream by a type byte, with -128 treated as no
	// object.
	if ((flags[bytePositions[1]] & 0x40)==0) {
	    int type = ds.readByte();
	    // No object: the restore frame is pushed with null, so no reference is stored.
	    if (type == -128) {
		stack = new ReferenceRestoreFrame(null, flags, bytePositions, stack);
	    } else {
		// A typed placeholder with no page is created, and its own deserialization step is pushed
		// above the restore frame, so the placeholder is filled in before the frame stores it.
		com.minetra.core.index.ElementIndexLeaf obj = com.minetra.core.index.ElementIndexLeaf.createTyped(null, 0, type);
		stack = new ReferenceRestoreFrame(obj,
		    flags, bytePositions, stack);
		stack = new com.minetra.core.ObjectDeserializeStep(obj, stack);
	    }
	} else {
	    // No reference: the restore frame is still pushed because it carries the chain on to the
	    // link.
	    stack = new ReferenceRestoreFrame(null, flags, bytePositions, stack);
	}

	// The returned stack holds the restore frames, topped by the reference's step when there is
	// one.
	return stack;
    }



    @Override
    public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {

	// Collects the objects this record refers to: owner-specific objects, then the reference, the
	// link and the permissions, then other references. Peek and unprotected reads are used, so no
	// authority checks apply, and a null reference is passed to addReference as it is.
	addSpecialOwnerObjects(seen);

	// The reference may be null when bit 0x40 is set.
	com.minetra.core.index.ElementIndexLeaf ref = peekReference();
	addReference(seen, objectsToProcess, ref);

	// The link is null when its stored value is zero.
	BaseIndex2 reference = peekLink();
	addReference(seen, objectsToProcess, reference);

	// The permissions may be null when bit 0x80 is set.
	com.minetra.core.ShortMapEntry p = getPermissionsInternalUnprotected();
	addReference(seen, objectsToProcess, p);
	// Other references are added after the three fields.
	addNonXodObjectReferences(seen, objectsToProcess);

    }



    // -- restorers --



    private class SerializeOwnerFieldsFrame extends com.minetra.core.PageSlotBase {

	/**
	 * Last serialization frame, left under the permissions step; it writes the post-processing
	 * data and the owner fields.
	 */
	SerializeOwnerFieldsFrame(com.minetra.kernel.Page slotpage, int start, int end,
		int fs, com.minetra.core.SerialFrame next) {
	    super(slotpage, start, end, fs, next);
	}



	@Override
	protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter ds,
		com.minetra.core.SerialFrame stack) throws IOException {

	    slotPage.getDataReadOnly();

	    // now write special fields
	    serializePostProcess(ds);
	    // The owner fields follow the post-processing output.
	    serializeOwnerFields(ds);

	    // Nothing new is pushed, so the chain for this record ends here.
	    return stack;
	}

    }



    private class SerializeReferenceFrame extends com.minetra.core.PageSlotBase {

	/**
	 * Serializes the permissions reference at the saved read position, then leaves
	 * SerializeOwnerFieldsFrame below it.
	 */
	SerializeReferenceFrame(com.minetra.kernel.Page slotpage, int start, int end,
		int fs, com.minetra.core.SerialFrame next) {
	    super(slotpage, start, end, fs, next);
	}



	@Override
	protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter ds,
		com.minetra.core.SerialFrame stack) throws IOException {

	    byte[] data = slotPage.getDataReadOnly();

	    // the permissions reference, if set
	    com.minetra.core.ShortMapEntry permissions;
	    // Bit 0x80 clear means permissions are present; the value at freeSlots is their relative
	    // packed long.
	    if (! (hasExtendedFlags(data, start) || (data[start + flagsOffset(data, start)] & 0x80) != 0)) {
		// freeSlots is advanced past the permissions so the next frame starts after them.
		long ref = com.minetra.core.StoredObject.unpackLong(data, freeSlots);
		freeSlots += com.minetra.core.StoredObject.packedLongLen(ref);
		long ps = getPageAndSlot() + getRelDiff(ref);
		com.minetra.kernel.Page page = getPageFromPS(ps);
		int s = com.minetra.core.StoredObject.getSlotFromPS(ps);
		permissions = com.minetra.core.ShortMapEntry.of(page, s);

		// The owner-fields frame is pushed first and the permissions step returned above it.
		stack = new SerializeOwnerFieldsFrame(slotPage, start, end, freeSlots, stack);
		return new com.minetra.core.ObjectSerializeStep(permissions, stack);

	    } else {
		// No permissions: only the owner-fields frame continues.
		return new SerializeOwnerFieldsFrame(slotPage, start, end, freeSlots, stack);
	    }
	}

    }



    private class SerializeLinkFrame extends com.minetra.core.PageSlotBase {

	/**
	 * Reads the link at the saved position, serializes the linked index even when it is null, then
	 * continues with SerializeReferenceFrame.
	 */
	SerializeLinkFrame(com.minetra.kernel.Page slotpage, int start, int end,
		int fs, com.minetra.core.SerialFrame next) {
	    super(slotpage, start, end, fs, next);
	}



	@Override
	protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter ds,
		com.minetra.core.SerialFrame stack) throws IOException {

	    byte[] data = slotPage.getDataReadOnly();

	    // the link reference; zero means no link
	    BaseIndex2 reference;
	    // The link is always present, so it is decoded without a flag test.
	    long ref = com.minetra.core.StoredObject.unpackLong(data, freeSlots);
	    freeSlots += com.minetra.core.StoredObject.packedLongLen(ref);
	    // Zero is passed on as null; ReferenceRestoreFrame reads the link's type byte
	    // unconditionally, matching a step pushed even for a null link.
	    if (ref == 0) {
		reference = null;
	    } else {
		long ps = getPageAndSlot() + getRelDiff(ref);
		com.minetra.kernel.Page page = getPageFromPS(ps);
		int s  = com.minetra.core.StoredObject.getSlotFromPS(ps);
		reference = BaseIndex2.loadIndex(page, s);
	    }

	    // The permissions frame starts right after the link.
	    stack = new SerializeReferenceFrame(slotPage, start, end, freeSlots, stack);
	    // The link step is returned on top of the permissions frame.
	    return new com.minetra.core.ObjectSerializeStep(reference, stack);
	}

    }



    private class ReferenceRestoreFrame extends com.minetra.core.DeserializeStep {

	/**
	 * The deserialized placeholder for the reference, or null when there is none.
	 */
	private final com.minetra.core.index.ElementIndexLeaf reference;
	/**
	 * The header bytes read in deserializeFields, passed along the chain so later frames can test
	 * bit 0x80.
	 */
	private final byte[] flags;
	/**
	 * Index into flags, passed along with it; flags[bytePositions[1]] is the flags byte.
	 */
	private final int[] bytePositions;

	ReferenceRestoreFrame(com.minetra.core.index.ElementIndexLeaf ref,
		byte[] fs, int[] bps, com.minetra.core.DeserializeStep next) {
	    super(next);
	    reference = ref;
	    flags = fs;
	    bytePositions = bps;
	}



	@Override
	protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer ds,
		com.minetra.core.DeserializeStep stack) throws IOException {
	    // Runs after the placeholder's own deserialization, so it now has a page and slot to store
	    // relative to this record.
	    if (reference != null) {
		setReferenceUnchecked(reference);
	    }
	    // The link's type byte is read unconditionally, matching serializeFields, which always
	    // pushes a step for the link.
	    int type = ds.readByte();
	    if (type == -128) {
		stack = new LinkRestoreFrame(null, flags, bytePositions, stack);
	    } else {
		// A typed placeholder index is created with no page, and its own step is pushed above the
		// link frame so it is filled in first.
		BaseIndex2 obj = BaseIndex2.createIndex(null, 0, type);
		stack = new LinkRestoreFrame(obj, flags, bytePositions, stack);
		// The link frame sits below the link object's step.
		stack = new com.minetra.core.ObjectDeserializeStep(obj, stack);
	    }
	    return stack;
	}

    }

    private class LinkRestoreFrame extends com.minetra.core.DeserializeStep {

	/**
	 * The deserialized link target, or null when the stream had none.
	 */
	private final BaseIndex2 link;
	private final byte[] flags;
	private final int[] bytePositions;

	LinkRestoreFrame(BaseIndex2 li, byte[] fs, int[] bps, com.minetra.core.DeserializeStep next) {
	    super(next);
	    link = li;
	    flags = fs;
	    bytePositions = bps;
	}



	@Override
	protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer ds,
		com.minetra.core.DeserializeStep stack) throws IOException {

	    // A null link leaves the link field as the slot holds it.
	    if (link != null) {
		setLinkUnchecked(link);
	    }

	    // The permissions are read only when bit 0x80 was clear at serialization.
	    if ((flags[bytePositions[1]] & 0x80) == 0) {
		int type = ds.readByte();
		if (type == -128) {
		    stack = new PermissionsRestoreFrame(null, flags, bytePositions, stack);
		} else {
		    // A typed placeholder is created and its step pushed above the permissions frame so it
		    // is filled in first.
		    com.minetra.core.ShortMapEntry obj = com.minetra.core.ShortMapEntry.ofTyped(null, 0, type);
		    stack = new PermissionsRestoreFrame(obj, flags, bytePositions, stack);
		    stack = new com.minetra.core.ObjectDeserializeStep(obj, stack);
		}
	    } else {
		// No permissions: the frame is still pushed because it finishes the record.
		stack = new PermissionsRestoreFrame(null, flags, bytePositions, stack);
	    }

	    return stack;
	}

    }



    private class PermissionsRestoreFrame extends com.minetra.core.DeserializeStep {

	/**
	 * The deserialized permissions, or null when there were none.
	 */
	private final com.minetra.core.ShortMapEntry permissions;
	private final byte[] flags;
	private final int[] bytePositions;

	PermissionsRestoreFrame(com.minetra.core.ShortMapEntry p, byte[] fs, int[] bps, com.minetra.core.DeserializeStep next) {
	    super(next);
	    permissions = p;
	    flags = fs;
	    bytePositions = bps;
	}



	@Override
	protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer ds,
		com.minetra.core.DeserializeStep stack) throws IOException {
	    // set the permissions after
	    if (permissions != null) {
		// The permissions are stored only once their object has been restored.
		setPermissionsInternalUnprotected(permissions);
	    }

	    // now restore special fields
	    deserializePostProcess(ds);
	    // The owner fields are restored after the post-processing data, the same order
	    // serialization wrote them.
	    deserializeOwnerFields(ds);

	    // Balances the pushOwner in deserializeFields; this is the last frame of the chain.
	    ds.popOwner();

	    return stack;
	}

    }

    @Override
    KeyNode getKeyTypeListHead() {
	// Returns the reference field through the read-authority-checked getter.
	return getReference();
    }

    @Override
    public com.minetra.core.StoredObject cloneObjectTo(Session session) {
	// A clone is the handle from copyTo on the same page id and slot in the given session.
	return copyTo(session);
    }

}
