/*
 * Stores a name-base record as one packed byte record in a page slot and reads and writes its
 * fields in place. The record holds a flags byte, a packed int size, two growable arrays of
 * NamebaseEntry references (codes, then names), and a packed parent reference, in that order. Each
 * array is stored as a capacity and the relative diff of a root node that the inherited
 * packed-array helpers manage. Every accessor first resolves the slot, following a forwarding
 * marker when the record has moved, and then skips the earlier fields to reach its own field.
 * Writers that change a field's encoded length shrink or enlarge the record in place and resolve
 * it again before writing.
 */
package com.minetra.dom.namebase;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Field accessors for a name-base record kept in raw page bytes. Nothing is cached in Java fields,
 * so each call re-reads page and slot, and values written through one instance are seen by any
 * other instance on the same slot.
 */
abstract class RegularNamebaseStore extends Namebase {
    // Length of the leading flags byte
    private static final int F_SIZE = 1;

    RegularNamebaseStore(Page page, int slot) {
	super(page, slot);
    }

    /**
     * Wraps an existing slot without touching its bytes, so the slot must already hold a record of
     * this layout.
     */
    public static RegularNamebase newRegularNamebase(Page page, int slot) {
	return new RegularNamebase(page, slot);
    }

    public static RegularNamebase newRegularNamebase(Page page, int slot, int type) {
	return new RegularNamebase(page, slot);
    }

    /**
     * Allocates a fresh page in the segment and builds the record in slot 0. The initial length
     * adds up to 7 bytes, one byte each for flags, size and parent and two for each array's
     * capacity and root, which matches the seven fields in layout order. The offsets kept along
     * the way are not read afterwards.
     */
    public static RegularNamebase createRegularNamebase(SegmentBase segment, boolean temporary, boolean Type) {
	Session session = segment.getSession();
	int len = 1;
	int offsetSize = len;
	len++;
	len += 2;
	len += 2;
	int offsetParent = len;
	len++;
	int pagetype = temporary ? 1 : 3;

	Page page = session.getFreePage(segment, pagetype);
	int slot = 0;
	byte[] data = initializeOwnerPage(page, len, OWNERTYPE_REGULARNAMEBASE);

	// Sets the flags byte to its starting pattern, then ORs the Type flag into bit 6. For example,
	// Type true gives 63 | 64 = 127, which stays above the forwarding range checked by the
	// readers.
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	data[start] = 63;
	data[start] |= (Type ? 1 : 0) << 6;

	return new RegularNamebase(page, slot);
    }

    /**
     * Reads the size, the first packed int after the flags byte, from the resolved record.
     */
    private int getSizePrivate() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	// A slot whose end is not past its start holds no live record, so the read fails with
	// OBJECT_DEAD and does not return garbage.
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	// A first byte of -128 or -127 means the slot holds only a pointer to where the record now
	// lives, so the reader switches to that page and slot before reading any field.
	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	// Field positions are found by walking from the record start, because every field before the
	// one wanted is variable-length.
	int pos = start;
	pos += F_SIZE;
	assert pos < end;
	return unpackInt(data, pos);
    }

    /**
     * Checks read authority before reading. The Unprotected variant below skips that check and is
     * meant for internal callers.
     */
    private int getSize() {
	checkReadAuthority();
	return getSizePrivate();
    }

    int getSizeUnprotected() {
	return getSizePrivate();
    }

    /**
     * Rewrites the packed size in place. A new value may take more or fewer bytes than the old
     * one, so the record is resized at the field's position before the value is packed.
     */
    private void setSizePrivate(int value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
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
	int valuePos = 0;
	int pos = start;
	pos += F_SIZE;
	valuePos = pos;
	assert valuePos < end;
	// Measures the length of the old encoding from the bytes already stored, because the old value
	// is not known here.
	oldlen = packedIntLen(data, valuePos);

	int len = packedIntLen(value);
	// When the new encoding is shorter, the surplus bytes at the field are removed, so later
	// fields move down and stay contiguous.
	if (len < oldlen) {
	    shrinkObject(data, slot, valuePos, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
	    int relative = valuePos - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }

	    if (data[start] <= -127) {
		long refps = ((data[start] == -128)
			? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert slot < Page.readUnsignedShort(data, 27) : slot;
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		assert end > start;
	    }

	    valuePos = start + relative;
	}
	// By this point there is exactly room for len bytes at valuePos, whether the record shrank,
	// grew or kept its size.
	packInt(data, valuePos, value);
    }

    /**
     * Checks write authority first. deserializeFields calls setSizeUnprotected to skip this check
     * while it rebuilds a record.
     */
    private void setSize(int value) {
	checkWriteAuthority();
	setSizePrivate(value);
    }

    void setSizeUnprotected(int value) {
	setSizePrivate(value);
    }

    /**
     * Skips the flags byte and the packed size to read the capacity of the codes array.
     */
    int getCodesCapacity() {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	return unpackInt(data, pos);
    }

    /**
     * Adds 32 slots to the codes array. extendArrayCapacity gets the old capacity and root and
     * returns a new root, and then both fields are rewritten together.
     */
    private void extendCodesCapacity() {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);

	int capacity = unpackInt(data, pos);
	int capacitylen = packedIntLen(data, pos);
	long rootdiff = unpackLong(data, pos + capacitylen);
	// A stored diff of 0 means the array has no root node yet, so root stays 0 and is not turned
	// into a page-and-slot.
	long root = ((rootdiff == 0) ? 0 : getPageAndSlot() + getRelDiff(rootdiff));

	int newcapacity = capacity + 32;

	// Keeps the field position relative to the record start, because the record is located again
	// after extendArrayCapacity.
	int relStart = pos - start;

	long newroot = extendArrayCapacity(capacity, root);

	// The record is resolved again after extendArrayCapacity instead of reusing data and start, so
	// the write goes to wherever the record is located afterwards.
	slotpage = getPage();
	data = slotpage.getDataReadWrite();
	slot = getSlot();
	offset = getOffset(data, slot);
	start = Page.readUnsignedShort(data, offset);
	end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	pos = start + relStart;

	// The new root is stored like the other references, as an encoded diff from this object's own
	// page-and-slot.
	long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
	// Capacity and root are resized as one span, so a single shrink or enlarge covers a change in
	// either field's encoded length.
	int oldlen = capacitylen + packedLongLen(rootdiff);
	int newcapacitylen = packedLongLen(newcapacity);
	int len = newcapacitylen + packedLongLen(newrootdiff);
	if (len < oldlen) {
	    shrinkObject(data, slot, pos, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, pos, len - oldlen)) {
	    int relative = pos - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }

	    if (data[start] <= -127) {
		long refps = ((data[start] == -128)
			? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert slot < Page.readUnsignedShort(data, 27) : slot;
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		assert end > start;
	    }

	    pos = start + relative;
	}
	// The root diff is packed directly after the new capacity, using the capacity length measured
	// above.
	packInt(data, pos, newcapacity);
	packLong(data, pos + newcapacitylen, newrootdiff);
    }

    /**
     * Grows in steps of 32 until the requested size is reached. For example, capacity 0 and a
     * request of 70 calls extendCodesCapacity three times, to 32, 64 and 96. A request at or below
     * the current capacity does nothing.
     */
    void ensureCodesCapacity(int capacity) {
	while (getCodesCapacity() < capacity) {
	    extendCodesCapacity();
	}
    }

    /**
     * Returns the codes entry at index, or null when the stored id is 0. Capacity and root are
     * read from the record and passed to getPackedArrayEntry, which does the node lookup.
     */
    NamebaseEntry getCodes(int index) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);

	assert pos < end;
	long root = unpackLong(data, pos);
	// Root 0 is passed on unchanged, meaning no nodes; any other value is a diff that is turned
	// back into a page-and-slot.
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}

	// The array stores absolute page-and-slot ids, unlike the record's own fields, so the id is
	// split directly into page and slot.
	long id = getPackedArrayEntry(capacity, root, index);
	if (id == 0) {
	    return null;
	}
	Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	return NamebaseEntry.newNamebaseEntry(idpage, idslot);
    }

    /**
     * Stores value's page-and-slot at index, or 0 for null, so a cleared slot reads back as null
     * from getCodes. deserializeFields calls ensureCodesCapacity before any setCodes, so the index
     * is within capacity.
     */
    void setCodes(int index, NamebaseEntry value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);

	assert pos < end;
	long root = unpackLong(data, pos);
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}

	// Only the reference is stored. The entry object itself is not written here.
	long id = (value == null) ? 0 : value.getPageAndSlot();

	setPackedArrayEntry(capacity, root, index, id);
    }

    /**
     * Reads the codes array's capacity and root and hands them to deleteArrayNodes. This method
     * only reads the record.
     */
    private void deleteArrayNodesOfCodes() {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);

	assert pos < end;
	long root = unpackLong(data, pos);
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}

	deleteArrayNodes(capacity, root);
    }

    /**
     * Skips flags, size, codes capacity and codes root to reach the names capacity. A change in
     * the length of any earlier field moves this position.
     */
    int getNamesCapacity() {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	return unpackInt(data, pos);
    }

    /**
     * Same steps as extendCodesCapacity, but for the names capacity and root, which come after the
     * codes fields. Growing the codes fields first moves these bytes, which is why the position is
     * found again from the start every time.
     */
    private void extendNamesCapacity() {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);

	int capacity = unpackInt(data, pos);
	int capacitylen = packedIntLen(data, pos);
	long rootdiff = unpackLong(data, pos + capacitylen);
	long root = ((rootdiff == 0) ? 0 : getPageAndSlot() + getRelDiff(rootdiff));

	// The names array also grows by a fixed 32 per call.
	int newcapacity = capacity + 32;

	int relStart = pos - start;

	// Record bytes are resolved again after this call for the same reason as in
	// extendCodesCapacity.
	long newroot = extendArrayCapacity(capacity, root);

	slotpage = getPage();
	data = slotpage.getDataReadWrite();
	slot = getSlot();
	offset = getOffset(data, slot);
	start = Page.readUnsignedShort(data, offset);
	end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	pos = start + relStart;

	long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
	int oldlen = capacitylen + packedLongLen(rootdiff);
	int newcapacitylen = packedLongLen(newcapacity);
	int len = newcapacitylen + packedLongLen(newrootdiff);
	if (len < oldlen) {
	    shrinkObject(data, slot, pos, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, pos, len - oldlen)) {
	    int relative = pos - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }

	    if (data[start] <= -127) {
		long refps = ((data[start] == -128)
			? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert slot < Page.readUnsignedShort(data, 27) : slot;
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		assert end > start;
	    }

	    pos = start + relative;
	}
	packInt(data, pos, newcapacity);
	packLong(data, pos + newcapacitylen, newrootdiff);
    }

    /**
     * Loops in steps of 32, like ensureCodesCapacity. For example, capacity 32 and a request of 33
     * gives one extension, to 64.
     */
    void ensureNamesCapacity(int capacity) {
	while (getNamesCapacity() < capacity) {
	    extendNamesCapacity();
	}
    }

    /**
     * Reads the names entry at index in the same way getCodes does, after skipping the three
     * codes-related fields. An id of 0 gives null.
     */
    NamebaseEntry getNames(int index) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);

	assert pos < end;
	long root = unpackLong(data, pos);
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}

	long id = getPackedArrayEntry(capacity, root, index);
	if (id == 0) {
	    return null;
	}
	Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	return NamebaseEntry.newNamebaseEntry(idpage, idslot);
    }

    /**
     * Sets the names entry at index to value's page-and-slot, or to 0 for null. Callers grow the
     * array first with ensureNamesCapacity.
     */
    void setNames(int index, NamebaseEntry value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);

	assert pos < end;
	long root = unpackLong(data, pos);
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}

	long id = (value == null) ? 0 : value.getPageAndSlot();

	setPackedArrayEntry(capacity, root, index, id);
    }

    /**
     * Reads the names capacity and root and passes them to deleteArrayNodes, the same way the
     * codes version does.
     */
    private void deleteArrayNodesOfNames() {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);

	assert pos < end;
	long root = unpackLong(data, pos);
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}

	deleteArrayNodes(capacity, root);
    }

    /*
     * Returns the parent, or null if none is set.
     */
    private DomLibraryChild getParentPrivate() {
	// The parent is the last field, so all six fields before it are skipped.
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

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);

	assert pos < end;
	long encoded = unpackLong(data, pos);
	// An encoded value of 0 means no parent was set.
	if (encoded == 0) {
	    return null;
	}

	// The stored value is a diff from this object's own page-and-slot, so it is decoded and added
	// to that position to get the parent's id.
	long diff = getRelDiff(encoded);
	long id = getPageAndSlot() + diff;
	Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }

    /**
     * Checks read authority first. getParentUnprotected skips the check and is used by
     * addAllReferences.
     */
    private DomLibraryChild getParent() {
	checkReadAuthority();
	return getParentPrivate();
    }

    public DomLibraryChild getParentUnprotected() {
	return getParentPrivate();
    }

    /*
     * Sets the parent
     */
    private void setParentPrivate(DomLibraryChild value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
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
	int valuePos = 0;
	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);
	pos += packedIntLen(data, pos);
	pos += packedLongLen(data, pos);

	valuePos = pos;
	assert valuePos < end;
	// The current parent's encoded length is measured so the record can be resized to fit the new
	// one.
	oldlen = packedLongLen(data, valuePos);

	long encoded;
	// null is stored as 0, the value getParentPrivate treats as no parent.
	if (value == null) {
	    encoded = 0;
	} else {
	    long diff = value.getPageAndSlot() - getPageAndSlot();
	    // The assert rejects the object as its own parent, since a self-reference would give a
	    // zero diff.
	    assert diff != 0 : diff;
	    encoded = getAbsDiff(diff);
	}

	int len = packedLongLen(encoded);

	// Resizing here follows the same rule as setSizePrivate: shrink in place, or enlarge and find
	// the field again if the record moved.
	if (len < oldlen) {
	    shrinkObject(data, slot, valuePos, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
	    int relative = valuePos - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    if (end <= start) {
		throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }

	    if (data[start] <= -127) {
		long refps = ((data[start] == -128)
			? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert slot < Page.readUnsignedShort(data, 27) : slot;
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		assert end > start;
	    }

	    valuePos = start + relative;
	}
	packLong(data, valuePos, encoded);
    }

    private void setParent(DomLibraryChild value) {
	checkWriteAuthority();
	setParentPrivate(value);
    }

    void setParentUnprotected(DomLibraryChild value) {
	setParentPrivate(value);
    }

    @Override
    public RegularNamebase cloneObjectTo(Session session) {
	Page origPage = getPage();
	origPage.flush();
	Page clonePage = session.getPage(origPage.getPageId());
	return new RegularNamebase(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
	    throws IOException {
	// The segment id goes first so the reader can look up the owning segment before it allocates a
	// page.
	serializer.writeString(getSegmentRef().getId());
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	// The flags byte is written as raw bytes, so the reader can copy it straight back into a new
	// record.
	int value = data[pos];
	serializer.writeByte((byte) value);
	pos += F_SIZE;

	assert pos < end;
	// The size is written as its packed bytes as stored, not as a decoded int.
	int len = packedIntLen(data, pos);
	serializer.writeRawBytes(data, pos, len);
	pos += len;

	int capacity = unpackInt(data, pos);
	pos += packedIntLen(capacity);

	final long rootdiff = unpackLong(data, pos);
	pos += packedLongLen(rootdiff);

	long root = (rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff));

	// Writes the capacity, then one object per index, including nulls for empty slots, so the
	// reader can rebuild the array with each entry at its original index.
	serializer.writeInt(capacity);
	for (int i = 0; i < capacity; i++) {
	    final long id = getPackedArrayEntry(capacity, root, i);
	    NamebaseEntry object;
	    if (id == 0) {
		object = null;
	    } else {
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		object = NamebaseEntry.newNamebaseEntry(idpage, idslot);
	    }
	    serializer.writeObject(object);
	}

	// pos is now past the codes root, so the names capacity and root follow at once.
	int capacity1 = unpackInt(data, pos);
	pos += packedIntLen(capacity1);

	final long rootdiff1 = unpackLong(data, pos);
	pos += packedLongLen(rootdiff1);

	long root1 = (rootdiff1 == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff1));

	serializer.writeInt(capacity1);
	for (int i = 0; i < capacity1; i++) {
	    final long id = getPackedArrayEntry(capacity1, root1, i);
	    NamebaseEntry object;
	    if (id == 0) {
		object = null;
	    } else {
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		object = NamebaseEntry.newNamebaseEntry(idpage, idslot);
	    }
	    serializer.writeObject(object);
	}

	long encoded = unpackLong(data, pos);
	pos += packedLongLen(encoded);

	// The post-processing and owner fields come after the arrays, and deserializeFields reads them
	// in the same order.
	serializePostProcess(serializer);
	serializeOwnerFields(serializer);
	return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
	    throws IOException {
	String segmentId = deserializer.readString();
	SegmentBase segment = deserializer.getNodeById(segmentId);
	// The number of flag bytes read here must match the one flag byte that serializeFields writes.
	int numflags = 1;
	byte[] flags = new byte[numflags];
	for (int i = 0; i < numflags; i++) {
	    flags[i] = deserializer.readByte();
	}
	Session session = deserializer.getSession();
	// The record size adds up to the same 7 bytes as in createRegularNamebase, so the layout
	// starts out identical.
	int len = 1;
	len++;
	len += 2;
	len += 2;
	len++;
	int pagetype = 3;
	Page page = session.getFreePage(segment, pagetype);
	int slot = 0;
	byte[] data = initializeOwnerPage(page, len, OWNERTYPE_REGULARNAMEBASE);

	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	// Copies the saved flags over the starting flags byte.
	for (int i = 0; i < numflags; i++) {
	    data[start + i] = flags[i];
	}

	setPageAndSlot(page, slot);
	// This object stays pushed as owner while the nested entries are read, and popOwner after the
	// owner fields ends that scope.
	deserializer.pushOwner(this);
	int value = deserializer.readInt();
	// The Unprotected setter is used so that no write-authority check applies while the record is
	// rebuilt.
	setSizeUnprotected(value);
	int capacity = deserializer.readInt();
	// The array must be grown before setCodes is called with indices up to capacity - 1. The
	// capacity comes out rounded up to a multiple of 32 from 0.
	ensureCodesCapacity(capacity);
	for (int i = 0; i < capacity; i++) {
	    int type = deserializer.readByte();
	    // -128 marks a null entry
	    if (type == -128) {
		continue;
	    }
	    // The entry is created with a null page and filled in by readObject; its own
	    // deserialization gives it storage before setCodes reads its page-and-slot.
	    NamebaseEntry object = NamebaseEntry.newNamebaseEntry(null, 0, type);
	    deserializer.readObject(object);
	    setCodes(i, object);
	}
	int capacity1 = deserializer.readInt();
	// The names array is grown and filled only after the codes array, because that is the order
	// the stream holds.
	ensureNamesCapacity(capacity1);
	for (int i = 0; i < capacity1; i++) {
	    int type = deserializer.readByte();
	    if (type == -128) {
		continue;
	    }
	    NamebaseEntry object = NamebaseEntry.newNamebaseEntry(null, 0, type);
	    deserializer.readObject(object);
	    setNames(i, object);
	}

	deserializePostProcess(deserializer);
	deserializeOwnerFields(deserializer);
	deserializer.popOwner();
	return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
	addSpecialOwnerObjects(seen);
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps = ((data[start] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}

	int pos = start;
	pos += F_SIZE;
	pos += packedIntLen(data, pos);
	final int capacity = unpackInt(data, pos);
	pos += packedIntLen(data, pos);
	assert pos < end;
	long root = unpackLong(data, pos);
	if (root != 0) {
	    root = getPageAndSlot() + getRelDiff(root);
	}
	// The array's own node pages are recorded before its entries, so the array storage is counted
	// as well as what it points to.
	addPackedArrayNodes(seen, capacity, root);
	// Every index up to capacity is visited, so an empty slot passes a null from getCodes to
	// addReference.
	for (int i = 0; i < capacity; i++) {
	    NamebaseEntry object = getCodes(i);
	    addReference(seen, objectsToProcess, object);
	}

	// The record is resolved again from scratch for the names array instead of reusing the codes
	// pass's position.
	Page slotpage1 = getPage();
	byte[] data1 = slotpage1.getDataReadOnly();
	int slot1 = getSlot();
	int offset1 = getOffset(data1, slot1);
	int start1 = Page.readUnsignedShort(data1, offset1);
	int end1 = Page.readUnsignedShort(data1, offset1 - 2);
	if (end1 <= start1) {
	    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data1[start1] <= -127) {
	    long refps = ((data1[start1] == -128)
		    ? getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1)) : getForwardedOid());
	    slotpage1 = getPageFromPS(refps);
	    data1 = slotpage1.getDataReadOnly();
	    slot1 = getSlotFromPS(refps);
	    assert slot1 < Page.readUnsignedShort(data1, 27) : slot1;
	    offset1 = getOffset(data1, slot1);
	    start1 = Page.readUnsignedShort(data1, offset1);
	    end1 = Page.readUnsignedShort(data1, offset1 - 2);
	    assert end1 > start1;
	}

	int pos1 = start1;
	pos1 += F_SIZE;
	pos1 += packedIntLen(data1, pos1);
	pos1 += packedIntLen(data1, pos1);
	pos1 += packedLongLen(data1, pos1);
	final int capacity1 = unpackInt(data1, pos1);
	pos1 += packedIntLen(data1, pos1);
	assert pos1 < end1;
	long root1 = unpackLong(data1, pos1);
	if (root1 != 0) {
	    root1 = getPageAndSlot() + getRelDiff(root1);
	}
	addPackedArrayNodes(seen, capacity1, root1);
	for (int i = 0; i < capacity1; i++) {
	    NamebaseEntry object = getNames(i);
	    addReference(seen, objectsToProcess, object);
	}

	// The parent is read without an authority check.
	DomLibraryChild object = getParentUnprotected();
	addReference(seen, objectsToProcess, object);

	addNonXodObjectReferences(seen, objectsToProcess);
    }
}
