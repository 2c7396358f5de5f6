/*
 * Keeps a metadata record in a slot of a paged store. The record is a flag byte, then a packed
 * table length, a packed entry count, a packed capacity and a packed relative reference to the
 * root of a packed array whose entries point at MetadataEntry records. Each accessor first
 * resolves the slot to its live bytes, following a forwarding record when the flag byte is -128 or
 * -127, then walks the packed fields in layout order to reach its own. Setters shrink or enlarge
 * the record when a value's packed length changes, and re-resolve it when enlarging moves it. The
 * same layout drives table growth in steps of 32, serialization, deserialization, node deletion
 * and reference walking.
 */
package com.minetra.dom.metadata;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no Java fields of its own; all state lives in the page bytes at the page and slot given
 * to the constructor.
 */
abstract class MetadataStore extends StoredObject {
    MetadataStore (Page page, int slot) {
	super (page, slot);
    }
    
    public static Metadata newMetadata(Page page, int slot) {
        return new Metadata(page, slot);
    }
    
    /**
     * Ignores type and returns a Metadata, the same as the two-argument overload.
     */
    public static Metadata newMetadata(Page page, int slot, int type) {
        return new Metadata(page, slot);
    }
    
    /**
     * Allocates a fresh record next to nothing but the owner's page id and returns it wrapped as
     * Metadata; the owner is used only for its session and page id.
     */
    public static Metadata createMetadata(DomBasicLibraryChild owner) {
	Session session = owner.getSession();
	// Five bytes in all: the flag byte, one byte each for table length and entry count, and two
	// for the capacity and root pair, all starting out zero-sized.
	int len = 1;
	int offsetTableLength = len;
	len += 1;
	int offsetNumEntries = len;
	len += 1;
	len += 2;
	// Passes the owner's page id to allocateObject; the returned value packs page and slot
	// together and is split apart on the next two lines.
	long ps = allocateObject(session, owner.getPageid(), len);
	Page page = getPageFromPS(session, ps);
	int slot = getSlotFromPS(ps);
	byte[] bytes = page.getDataReadWrite();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	// 127 lies above the -127 and -128 flag values that every accessor treats as forwarding, so a
	// new record is always read in place.
	bytes[start] = 127;
	return new Metadata(page, slot);
    }
    
    /**
     * The owner is rebuilt from its id at slot 0 of its page, so this only finds the right object
     * when the owner record sits in slot 0.
     */
    DomBasicLibraryChild getOwnerObject() {
	long id = getOwnerId();
	Page page = getSession().getPage(id);
	return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }
    
    /**
     * Returns the first packed int after the flag byte, following at most one forwarding hop to
     * reach the live record.
     */
    private int getTableLengthPrivate() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	// The slot table keeps the record's end two bytes before its start; an end at or before the
	// start means the slot no longer holds a live record.
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	// A flag of -128 or -127 marks this slot as a forwarding stub, and the real fields live at
	// another page and slot.
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		// With -128 the target is stored after the flag as a packed difference relative to this
		// object's own page-and-slot value.
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	// Skips the flag byte; the table length is the first field after it.
	pos++;
	assert pos < end;
	return unpackInt(bytes, pos);
    }

    /**
     * Public-facing read that checks read authority before decoding; the private form skips that
     * check.
     */
    int getTableLength() {
	checkReadAuthority();
	return getTableLengthPrivate();
    }

    private int getTableLengthUnprotected() {
	return getTableLengthPrivate();
    }

    /**
     * Rewrites the table length in place, resizing the record first when the new value packs to a
     * different number of bytes than the old one.
     */
    private void setTableLengthPrivate(int value) {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int oldlen = 0;
	int valuePos = 0;
	int pos = start;
	pos++;
	valuePos = pos;
	assert valuePos < end;
	// Old and new packed sizes decide the resize; for example, an old value taking 1 byte and a
	// new one taking 3 enlarges the record by 2 bytes at valuePos, while the reverse shrinks it by
	// 2.
	oldlen = packedIntLen(bytes, valuePos);
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(bytes, slot, valuePos, oldlen - len);
	} else if (len > oldlen) {
	    // A true result means the record was moved to make room, so the cached bytes, slot and
	    // start are stale and must be looked up again.
	    if (enlarge(bytes, slot, valuePos, len - oldlen)) {
		// The field's distance from the record start survives the move and is added to the new
		// start below.
		int relative = valuePos - start;
		slotpage = getPage();
		bytes = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
		    long refps;
		    if (bytes[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    bytes = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);
		    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
		    offset = getOffset(bytes, slot);
		    start = Page.readUnsignedShort(bytes, offset);
		    end = Page.readUnsignedShort(bytes, offset - 2);
		    assert end > start;
		}
		valuePos = start + relative;
	    }
	}
	// Written only after the space is the exact packed size of value, so the following fields are
	// not overwritten.
	packInt(bytes, valuePos, value);
    }

    /**
     * Checks write authority; deserialization uses the unprotected form because it writes into a
     * record it has just allocated.
     */
    void setTableLength(int value) {
	checkWriteAuthority();
	setTableLengthPrivate(value);
    }

    private void setTableLengthUnprotected(int value) {
	setTableLengthPrivate(value);
    }

    /**
     * Returns the second packed field, found by stepping over the flag byte and the
     * variable-length table length.
     */
    private int getNumEntriesPrivate() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	// The table length's packed size varies, so this position must be computed from the stored
	// bytes rather than fixed.
	pos += packedIntLen(bytes, pos);
	assert pos < end;
	return unpackInt(bytes, pos);
    }

    int getNumEntries() {
	checkReadAuthority();
	return getNumEntriesPrivate();
    }

    private int getNumEntriesUnprotected() {
	return getNumEntriesPrivate();
    }

    /**
     * Same resize-then-pack steps as setTableLengthPrivate, aimed at the entry count; its position
     * depends on the current packed size of the table length.
     */
    private void setNumEntriesPrivate(int value) {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int oldlen = 0;
	int valuePos = 0;
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	valuePos = pos;
	assert valuePos < end;
	oldlen = packedIntLen(bytes, valuePos);
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(bytes, slot, valuePos, oldlen - len);
	} else if (len > oldlen) {
	    if (enlarge(bytes, slot, valuePos, len - oldlen)) {
		int relative = valuePos - start;
		slotpage = getPage();
		bytes = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
		    long refps;
		    if (bytes[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    bytes = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);
		    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
		    offset = getOffset(bytes, slot);
		    start = Page.readUnsignedShort(bytes, offset);
		    end = Page.readUnsignedShort(bytes, offset - 2);
		    assert end > start;
		}
		valuePos = start + relative;
	    }
	}
	packInt(bytes, valuePos, value);
    }

    void setNumEntries(int value) {
	checkWriteAuthority();
	setNumEntriesPrivate(value);
    }

    private void setNumEntriesUnprotected(int value) {
	setNumEntriesPrivate(value);
    }

    /**
     * Reads the third packed field; unlike the length and count getters it makes no authority or
     * interrupt check.
     */
    int getTableCapacity() {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	pos += packedIntLen(bytes, pos);
	return unpackInt(bytes, pos);
    }

    /**
     * Grows the backing packed array by 32 slots and rewrites the capacity and root fields, which
     * are resized together as one span.
     */
    private void extendTableCapacity() {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	pos += packedIntLen(bytes, pos);
	int capacity = unpackInt(bytes, pos);
	// Capacity and root are adjacent, so the root diff starts right after the capacity's packed
	// bytes.
	int capacitylen = packedIntLen(bytes, pos);
	long rootdiff = unpackLong(bytes, pos+capacitylen);
	// A stored diff of 0 means no array nodes exist yet; otherwise the root is stored relative to
	// this record.
	long root = (rootdiff == 0) ? 0 : (getPageAndSlot() + getRelDiff(rootdiff));
	int newcapacity = capacity + 32;
	// Saved before extendArrayCapacity, which may allocate and move records, so the field can be
	// found again in the re-resolved bytes.
	int rel = pos - start;
	long newroot = extendArrayCapacity(capacity, root);
	// The array growth may have changed this page's layout, so the record is resolved afresh
	// before writing.
	slotpage = getPage();
	bytes = slotpage.getDataReadWrite();
	slot = getSlot();
	offset = getOffset(bytes, slot);
	start = Page.readUnsignedShort(bytes, offset);
	end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	pos = start + rel;
	// The new root is stored relative to this record, like the old one.
	long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
	// The old span is the capacity's packed bytes plus the root diff's; the new span is measured
	// the same way from the new values.
	int oldlen = capacitylen + packedLongLen(rootdiff);
	int newcapacitylen = packedLongLen(newcapacity);
	int len = newcapacitylen + packedLongLen(newrootdiff);
	if (len < oldlen) {
	    shrinkObject(bytes, slot, pos, oldlen - len);
	} else if (len > oldlen) {
	    if (enlarge(bytes, slot, pos, len - oldlen)) {
		int relative = pos - start;
		slotpage = getPage();
		bytes = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
		    long refps;
		    if (bytes[start] == -128) {
			refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
		    } else {
			refps = getForwardedOid();
		    }
		    slotpage = getPageFromPS(refps);
		    bytes = slotpage.getDataReadWrite();
		    slot = getSlotFromPS(refps);
		    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
		    offset = getOffset(bytes, slot);
		    start = Page.readUnsignedShort(bytes, offset);
		    end = Page.readUnsignedShort(bytes, offset - 2);
		    assert end > start;
		}
		pos = start + relative;
	    }
	}
	packInt(bytes, pos, newcapacity);
	// The root diff follows the new capacity directly, at the offset given by the capacity's new
	// packed size.
	packLong(bytes, pos+newcapacitylen, newrootdiff);
    }

    /**
     * Grows in whole steps of 32 until the target is reached; for example, capacity 0 and a
     * request of 70 extend three times, to 32, 64 and 96.
     */
    void ensureTableCapacity(int capacity) {
	while (getTableCapacity() < capacity) {
	    extendTableCapacity();
	}
    }

    /**
     * Looks up slot index of the packed array and wraps the stored page-and-slot as a
     * MetadataEntry, returning null for an empty slot.
     */
    MetadataEntry getTable(int index) {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	pos += packedIntLen(bytes, pos);
	int capacity = unpackInt(bytes, pos);
	pos += packedIntLen(bytes, pos);
	// Position now sits on the root diff, after the flag byte and the three packed ints.
	assert pos < end;
	long root = unpackLong(bytes, pos);
	if (root != 0) root = getPageAndSlot() + getRelDiff(root);
	// The array is addressed through its capacity and absolute root; a root of 0 stands for an
	// array with no nodes.
	long id = getPackedArrayEntry(capacity, root, index);
	if (id == 0) return null;
	Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	return MetadataEntry.newMetadataEntry(idpage, idslot);
    }

    /**
     * Reads the record only to find capacity and root; the write goes to the array nodes, so
     * read-only page bytes are enough here.
     */
    void setTable(int index, MetadataEntry value) {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	pos += packedIntLen(bytes, pos);
	int capacity = unpackInt(bytes, pos);
	pos += packedIntLen(bytes, pos);
	assert pos < end;
	long root = unpackLong(bytes, pos);
	if (root != 0) root = getPageAndSlot() + getRelDiff(root);
	// A null value is stored as 0, which getTable reads back as null.
	long id = (value == null) ? 0 : value.getPageAndSlot();
	setPackedArrayEntry(capacity, root, index, id);
    }

    /**
     * Finds the array root the same way as getTable and frees every array node under it; the
     * record itself is left in place.
     */
    private void deleteArrayNodesOfTable() {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	pos += packedIntLen(bytes, pos);
	int capacity = unpackInt(bytes, pos);
	pos += packedIntLen(bytes, pos);
	assert pos < end;
	long root = unpackLong(bytes, pos);
	if (root != 0) root = getPageAndSlot() + getRelDiff(root);
	deleteArrayNodes(capacity, root);
    }

    @Override
    protected void deleteAnyArrayNodes() {
	deleteArrayNodesOfTable();
    }

    @Override
    public Metadata cloneObjectTo(Session session) {
	Page origPage = getPage();
	origPage.flush ();
	Page clonePage = session.getPage(origPage.getPageId ());
	return new Metadata(clonePage, getSlot());
    }
    
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	// The flag byte is written first so that deserializeFields can read it back before allocating.
	int value = bytes[pos];
	serializer.writeByte((byte)value);
	pos++;
	assert pos < end;
	int len = packedIntLen(bytes, pos);
	// Copies the packed bytes as stored, without decoding the value.
	serializer.writeRawBytes(bytes, pos, len);
	pos += len;
	assert pos < end;
	int len1 = packedIntLen(bytes, pos);
	serializer.writeRawBytes(bytes, pos, len1);
	pos += len1;
	int capacity = unpackInt(bytes, pos);
	// Steps over the capacity using its recomputed packed size, which matches the stored one for
	// the same value.
	pos += packedIntLen(capacity);
	long rootdiff = unpackLong(bytes, pos);
	pos += packedLongLen(rootdiff);
	long root = (rootdiff == 0) ? 0 : (getPageAndSlot() + getRelDiff(rootdiff));
	serializer.writeInt(capacity);
	// Every slot up to capacity is written, empty ones as null, so the reader can rebuild the
	// table slot by slot.
	for (int i=0; i<capacity; i++) {
	    long id = getPackedArrayEntry(capacity, root, i);
	    MetadataEntry object;
	    if (id == 0) {
		object = null;
	    } else {
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		object = MetadataEntry.newMetadataEntry(idpage, idslot);
	    }
	    serializer.writeObject(object);
	}
	// Runs only after all entries are written.
	serializePostProcess(serializer);
	return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
	int numflags = 1;
	byte[] flags = new byte[numflags];
	for (int i=0; i<numflags; i++) {
	    flags[i] = deserializer.readByte();
	}
	Session session = deserializer.getSession();
	// The same five-byte zero-sized layout as createMetadata; the setters below enlarge it as
	// values are written.
	int len = 1;
	len += 1;
	len += 1;
	len += 2;
	// The new record is placed using the page id of the object currently being deserialized as
	// owner.
	StoredObject owner = deserializer.currentOwner();
	long ps = allocateObject(session, owner.getPageid(), len);
	Page page = getPageFromPS(session, ps);
	int slot = getSlotFromPS(ps);
	byte[] bytes = page.getDataReadWrite();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	for (int i=0; i<numflags; i++) {
	    bytes[start + i] = flags[i];
	}
	// Must come before the setters, since they find the record through this object's page and
	// slot.
	setPageAndSlot(page, slot);
	int value = deserializer.readInt();
	// Unprotected setters skip the authority checks for a record this call has just created.
	setTableLengthUnprotected(value);
	int value1 = deserializer.readInt();
	setNumEntriesUnprotected(value1);
	int capacity = deserializer.readInt();
	// Capacity only grows in steps of 32, so a serialized capacity of 40 yields 64 slots here, and
	// the loop fills just the first 40.
	ensureTableCapacity(capacity);
	for (int i=0; i<capacity; i++) {
	    int type = deserializer.readByte();
	    // A type byte of -128 leaves the slot empty, so it stays 0 in the array.
	    if (type != -128) {
		// Created with no page so that readObject can fill it in before setTable stores its page
		// and slot.
		MetadataEntry object = MetadataEntry.newMetadataEntry(null, 0, type);
		deserializer.readObject(object);
		setTable(i, object);
	    }
	}
	deserializePostProcess(deserializer);
	return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
	Page slotpage = getPage();
	byte[] bytes = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(bytes, slot);
	int start = Page.readUnsignedShort(bytes, offset);
	int end = Page.readUnsignedShort(bytes, offset - 2);
	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if (bytes[start] <= -127) {
	    long refps;
	    if (bytes[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1));
	    } else {
		refps = getForwardedOid();
	    }
	    slotpage = getPageFromPS(refps);
	    bytes = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
	    offset = getOffset(bytes, slot);
	    start = Page.readUnsignedShort(bytes, offset);
	    end = Page.readUnsignedShort(bytes, offset - 2);
	    assert end > start;
	}
	int pos = start;
	pos++;
	pos += packedIntLen(bytes, pos);
	pos += packedIntLen(bytes, pos);
	int capacity = unpackInt(bytes, pos);
	pos += packedIntLen(bytes, pos);
	assert pos < end;
	long root = unpackLong(bytes, pos);
	if (root != 0) root = getPageAndSlot() + getRelDiff(root);
	// The array nodes are records of their own and must be reported alongside the entries they
	// hold.
	addPackedArrayNodes(seen, capacity, root);
	for (int i=0; i<capacity; i++) {
	    // getTable resolves the record again on each pass, so this loop costs one record lookup
	    // per slot; null entries are passed on as they are.
	    MetadataEntry object = getTable(i);
	    addReference(seen, objectsToProcess, object);
	}
	addNonXodObjectReferences(seen, objectsToProcess);
    }
}
