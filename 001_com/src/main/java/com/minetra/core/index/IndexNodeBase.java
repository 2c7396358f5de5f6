/*
 * Keeps the header record of a B-tree index in one page slot as two flag bytes followed by
 * variable-length packed fields, and reads, resizes, serializes and rebuilds those fields in
 * place. Each read and store method first resolves the slot, following a forward marker when the
 * record has moved. It then walks the packed fields in one fixed order to reach its own, using
 * bits of the second flag byte to skip optional fields that hold no bytes. Public getters and
 * setters add authority checks, while the private write variants skip them and serve
 * deserialization. Serializing and deserializing run as chained steps, so referenced objects are
 * handled between raw fields.
 */
package com.minetra.core.index;

import com.minetra.core.PermissionEntry;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot layout, in order. Byte 0 holds the type in its low seven bits and byte 1 holds presence
 * bits. Then come packed Keytype, Valuetype, Valuesize and Depth as ints, and Rootpage as a long.
 * NumberOfKeys, NumberOfNodes and NumberOfIndexedNodes are longs, omitted when bit 0x20, 0x10 or 8
 * of byte 1 is set. Generation is an int. KeyTypeListHead is omitted when 0x40 is set. The
 * containing index is always present, with 0 meaning null. The permissions reference is omitted
 * when 0x80 is set. Offsets are found by walking, so any length change shifts every later field,
 * and every walk, serializeFields and deserializeFields must agree on this order.
 */
abstract class IndexNodeBase extends BTreeIndexBase {

    IndexNodeBase(final com.minetra.kernel.Page page, final int slot) {
        super(page, slot);
    }

    /** Creates a handle for the given slot in the given page. */
    public static BTreeIndex handleAt(final com.minetra.kernel.Page page, final int slot) {
        // Only wraps the given page and slot. Unlike createNode, it allocates nothing and writes
        // no bytes, so the slot is expected to already hold a formatted record or a forward marker
        // before any accessor on the returned handle runs.
        return new BTreeIndex(page, slot);
    }

    /**
     * Create a new BTree node. 
     * */
    public static BTreeIndex createNode(final com.minetra.kernel.SegmentBase segment, final boolean temporary,
				  final int Type, final int Keytype, final int Valuesize) {
        // Allocates a fresh page, formats slot 0 with a record sized for the initial fields and
        // returns a handle to it. The len walk below must follow the same field order the
        // accessors walk. A field given no space here has to be flagged absent in byte 1, or every
        // later walk would read the wrong bytes.
        int pagetype;
        final Session session = segment.getSession();
  	// len starts at 2 for the two flag bytes. Keytype and Valuesize get their exact packed lengths
  	// because they are packed below. Every other present field gets a single byte. Example: if
  	// both packed lengths are 1, len ends at 2 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 = 12, the
  	// same size deserializeFields computes for these flags.
  	int len = 2;

	final int offsetKeytype = len;
	len += packedIntLen(Keytype);
	final int offsetValuetype = len;
	// Valuetype is given one byte here, but this method writes no value into it.
	len++;
	final int offsetValuesize = len;
	len += packedIntLen(Valuesize);
	final int offsetDepth = len;
	len++;
	final int offsetRootpage = len;
	len++;
	final int offsetNumberOfKeys = len;
	len++;
	final int offsetNumberOfNodes = len;
	len++;
	final int offsetNumberOfIndexedNodes = len;
	len++;
	final int offsetGeneration = len;
	len++;
	// the key type list head and the permissions start out null and take no space
	final int offsetKeyTypeListHead = len;
	// The containing index has no presence bit in byte 1, so it always takes space, even though
	// nothing is stored into it here.
	final int offsetContainingIndex = len;
	len++;
	final int offsetPermissionsInternal = len;

        // The page type handed to getFreePage depends only on the temporary argument.
        // deserializeFields always passes the non-temporary value.
        pagetype = temporary ? 1 : 3;
	com.minetra.kernel.Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // The record lives in slot 0 of the new page. start is read back from the slot's offset
        // entry instead of being assumed, because initializeOwnerPage places the len bytes.
        byte[] data = initializeOwnerPage(page, len, 8);
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

	// initialize flags
	data[start] = 0;
	// Masking Type to seven bits keeps byte 0 in 0..127. It can then never equal -128 or -127, the
	// two values every accessor treats as a forward marker.
	data[start] |= ((Type & 0x7F) << 0);

	// initialize INDEX
	data[start + 1] = 7;
        // Only Keytype and Valuesize are packed here, at the offsets computed above. The other
        // reserved bytes keep whatever initializeOwnerPage left in them.
        packInt(data, start + offsetKeytype, Keytype);
        packInt(data, start + offsetValuesize, Valuesize);
        // Byte 1 started as 7, with bits 0x20, 0x10 and 8 clear, so the three counts are present,
        // matching the bytes reserved in len. Setting 0x40 and 0x80 marks the key type list head
        // and the permissions as absent, which is why no space was reserved for them. The byte
        // ends as 0xC7.
        data[start + 1] |= (0x40);
        data[start + 1] |= (0x80);

	// construct the index object
	final BTreeIndex tree = new BTreeIndex(page, slot);
        return tree;
    }

    /**
     * Resolves the record and unpacks Keytype, the first packed field, which always sits two bytes
     * past start. checkInterrupt runs before any page access. The resolution steps below recur
     * unchanged in every read method of this class.
     */
    private int readKeytype() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	// The unsigned short just below the slot's offset entry is taken as the record's end. The
 	// record occupies the bytes from start up to end.
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	// An end not beyond start means the slot holds no record. This is reported as MinetraException
	// 104, with the class name, page id and slot in the message.
	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	// A first byte of -128 or -127 marks a moved record. The byte comparison covers exactly those
	// two values, and ordinary records cannot start with them because createNode masks byte 0 to
	// seven bits.
	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		// For the -128 marker, the new location is stored right after the marker as a packed
		// relative value. getRelDiff turns it into a difference that is added to this handle's own
		// page/slot number.
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        // For the -127 marker, the location comes from getForwardedOid instead of from the
  	        // record bytes.
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    // From here on, data, slot, start and end all describe the target record, and no further
	    // marker check is made on it.
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    // Asserts the target slot is below the unsigned short stored at byte 27 of the target
	    // page, before its offset entry is read.
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        // Skips the two flag bytes only. Keytype needs no flag test because it is never omitted.
        int fs = start; // free space pointer
	fs += 2;
        assert(fs < end);

	return unpackInt(data, fs);
    }

    /**
     * The read authority check runs before any page bytes are read. readKeytype itself does no
     * authority check.
     */
    @Override
    int getKeytype() {
        checkReadAuthority();
	return readKeytype();
    }

    /**
     * Rewrites Keytype in place, resizing the record when the new packed length differs. Every
     * store method follows this pattern: resolve the record with read-write data, locate the field
     * by walking, compare old and new packed lengths, shrink or enlarge by the difference at the
     * field offset, and pack the value last, once the field has the right size.
     */
    private void storeKeytype(final int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
        fo = fs;
        assert(fo < end);

        // oldlen is measured from the bytes already on the page, and len from the new value. Equal
        // lengths skip resizing, and the new value is packed over the old bytes. Example: oldlen 1
        // and len 3 enlarges by 2; oldlen 3 and len 1 shrinks by 2.
        oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);

        // shrink field?
        if (len < oldlen) {
            // No re-resolution follows a shrink. Only the enlarge branch treats the held data
            // array and offsets as stale.
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            // When enlarge returns true, the data array, slot, start and end held here are no
            // longer trusted. They are all read again from getPage below, including a fresh
            // forward-marker check, before the value is packed.
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                // fo was saved as a distance from the old start, so it can be rebuilt against the
                // reloaded one. Example: start 100 and fo 102 give relative 2; if the reloaded
                // start is 300, fo becomes 302.
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                // The record may now be reached through a forward marker, so the same -128/-127
                // handling as at the top is repeated on the reloaded bytes.
                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packInt(data, fo, value);
    }

    /**
     * Stores without the write authority check. deserializeFields calls it while rebuilding a
     * record.
     */
    private void writeKeytype(final int value) {
	storeKeytype(value);
    }

    /**
     * Uses the storeKeytype resize pattern for Valuetype, the second field. The walk skips the two
     * flag bytes and then however many bytes Keytype currently takes.
     */
    private void storeValuetype(final int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
	// Keytype's length is measured on the page at each call, so the offset stays correct after
	// Keytype itself has been resized.
	fs += packedIntLen(data, fs);
        fo = fs;
        assert(fo < end);

        oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packInt(data, fo, value);
    }

    /**
     * Check-free store, used only by deserializeFields.
     */
    private void writeValuetype(final int value) {
	storeValuetype(value);
    }

    /**
     * Reads Valuesize, the third field, by skipping the flags, Keytype and Valuetype. A length
     * change in either earlier field moves this offset, which is why it is recomputed on each
     * call.
     */
    private int readValuesize() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
        assert(fs < end);

	return unpackInt(data, fs);
    }

    /**
     * Read authority check first, then the unchecked read.
     */
    int getValuesize() {
        checkReadAuthority();
	return readValuesize();
    }

    /**
     * Resizes and rewrites Valuesize. Its walk matches readValuesize exactly, and the two must
     * stay in step, or reads and writes would address different bytes.
     */
    private void storeValuesize(final int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
        fo = fs;
        assert(fo < end);

        oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packInt(data, fo, value);
    }

    /**
     * Unchecked store, called while deserializing.
     */
    private void writeValuesize(final int value) {
	storeValuesize(value);
    }

    /**
     * Reads Depth, the fourth field and the last int before Rootpage. It is reached by skipping
     * three packed ints after the flags.
     */
    private int readDepth() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
        assert(fs < end);

	return unpackInt(data, fs);
    }

    /**
     * Read authority check, then readDepth.
     */
    @Override
    int getDepth() {
        checkReadAuthority();
	return readDepth();
    }

    /**
     * Rewrites Depth with the shared resize pattern, after walking past Keytype, Valuetype and
     * Valuesize.
     */
    private void storeDepth(final int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
        fo = fs;
        assert(fo < end);

        oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packInt(data, fo, value);
    }

    /**
     * The write authority check runs before any byte of the record changes.
     */
    @Override
    void setDepth(final int value) {
	checkWriteAuthority();
 	storeDepth(value);
    }

    /**
     * Same store without the authority check. deserializeFields uses it.
     */
    private void writeDepth(final int value) {
	storeDepth(value);
    }

    /**
     * Reads Rootpage, the first long field, after four packed ints. From here on the code uses
     * unpackLong and packedLongLen, so any walk past Rootpage has to measure it with the long
     * length function.
     */
    private long readRootPage() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
        assert(fs < end);

	// Decoding uses the long unpacker, matching packLong in storeRootPage.
	return unpackLong(data, fs);
    }

    /**
     * Read authority check, then readRootPage.
     */
    @Override
    long getRootPage() {
        checkReadAuthority();
	return readRootPage();
    }

    /**
     * Rewrites Rootpage. Old and new lengths are both measured with packedLongLen, and the value
     * is written with packLong, matching how readRootPage decodes it.
     */
    private void storeRootPage(final long value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
        fo = fs;
        assert(fo < end);

        // oldlen uses the long length function to measure the bytes currently on the page.
        oldlen = packedLongLen(data, fo);
        final int len = packedLongLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packLong(data, fo, value);
    }

    /**
     * Write authority check, then storeRootPage.
     */
    @Override
    void setRootPage(final long value) {
	checkWriteAuthority();
 	storeRootPage(value);
    }

    /**
     * Unchecked store, called from deserializeFields.
     */
    private void writeRootPage(final long value) {
	storeRootPage(value);
    }

    /**
     * Returns -1 when bit 0x20 of byte 1 is set; in that case the field has no bytes at all.
     * Otherwise it reads the long after Rootpage. A stored value is never -1, because
     * storeNumberOfKeys turns -1 into the flag.
     */
    private long readNumberOfKeys() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        // The flag is tested before walking. When the field is absent, the bytes at its position
        // belong to the next field.
        if ((data[start + 1] & 0x20) != 0) {
            return -1;
        }

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	// packedLongLen skips Rootpage, the only long field ahead of this one.
	fs += packedLongLen(data, fs);
        assert(fs < end);

	return unpackLong(data, fs);
    }

    /**
     * Read authority check, then readNumberOfKeys; -1 stands for an absent count.
     */
    @Override
    long getNumberOfKeys() {
        checkReadAuthority();
	return readNumberOfKeys();
    }

    /**
     * Stores a count that may be absent. -1 is kept as bit 0x20 with zero bytes, and any other
     * value as a packed long right after Rootpage. fo and oldlen stay 0 whenever the field
     * currently has no bytes, and later branches rely on that.
     */
    private void storeNumberOfKeys(final long value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset

        // If the field is absent, the flag is cleared now and nothing is measured. The flag is set
        // again below when the new value is -1, so storing -1 over an absent field leaves the
        // record as it was.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        }
        else {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert(fo < end);

            oldlen = packedLongLen(data, fo);
        }

        // Storing -1 sets the flag and removes the old bytes. oldlen is 0 when the field had none,
        // which also keeps shrinkObject from being called with fo 0.
        if (value == -1) {
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // fo 0 means the field had no bytes, so its insertion point is found by walking to the
        // position right after Rootpage.
        if (fo == 0) {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }

        // Example: the field is absent and the value is 5. oldlen is 0 and len is positive, so
        // enlarge opens len bytes at fo and packLong fills them.
        final int len = packedLongLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packLong(data, fo, value);
    }

    /**
     * Write authority check, then the store. Passing -1 marks the count absent.
     */
    @Override
    void setNumberOfKeys(final long value) {
	checkWriteAuthority();
 	storeNumberOfKeys(value);
    }

    /**
     * Unchecked store. deserializeFields calls it only when bit 0x20 of the incoming flags is
     * clear.
     */
    private void writeNumberOfKeys(final long value) {
	storeNumberOfKeys(value);
    }

    /**
     * Returns -1 when bit 0x10 is set. Otherwise it walks past the fixed fields and, only when bit
     * 0x20 is clear, past NumberOfKeys too.
     */
    private long readNumberOfNodes() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        // Its own flag is checked first, before any walking.
        if ((data[start + 1] & 0x10) != 0) {
            return -1;
        }

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        // NumberOfKeys holds bytes only when its flag is clear, so it is skipped only in that
        // case. Skipping it regardless would land inside this field or the next.
        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        assert(fs < end);

	return unpackLong(data, fs);
    }

    /**
     * Read authority check, then readNumberOfNodes.
     */
    @Override
    long getNumberOfNodes() {
        checkReadAuthority();
	return readNumberOfNodes();
    }

    /**
     * Same absent-or-present handling as storeNumberOfKeys, but with bit 0x10. Locating the field
     * depends on the 0x20 bit, not on its own bit.
     */
    private void storeNumberOfNodes(final long value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset

        // Clearing 0x10 first does not disturb the walk, which reads only the 0x20 bit.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        }
        else {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            fo = fs;
            assert(fo < end);

            oldlen = packedLongLen(data, fo);
        }

        // -1 sets bit 0x10 and drops any bytes the field had.
        if (value == -1) {
            data[start + 1] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // Insertion point for a field that had no bytes: after Rootpage, and after NumberOfKeys
        // when that count is present.
        if (fo == 0) {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            fo = fs;
        }

        final int len = packedLongLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packLong(data, fo, value);
    }

    /**
     * Write authority check, then storeNumberOfNodes. This writes the same field that
     * getNumberOfNodes reads back.
     */
    @Override
    void setNumberOfPages(final long value) {
	checkWriteAuthority();
 	storeNumberOfNodes(value);
    }

    /**
     * Unchecked store. deserializeFields calls it only when bit 0x10 of the incoming flags is
     * clear.
     */
    private void writeNumberOfNodes(final long value) {
	storeNumberOfNodes(value);
    }

    /**
     * Returns -1 when bit 8 is set. Otherwise it skips each earlier count whose flag is clear
     * before reading.
     */
    private long readNumberOfIndexedNodes() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        // Flag 8 is tested first. The two earlier count flags then decide how many long fields,
        // from zero to two, precede this one.
        if ((data[start + 1] & 8) != 0) {
            return -1;
        }

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        assert(fs < end);

	return unpackLong(data, fs);
    }

    /**
     * Read authority check, then readNumberOfIndexedNodes; -1 stands for absent.
     */
    @Override
    public long getNumberOfIndexedNodes() {
        checkReadAuthority();
	return readNumberOfIndexedNodes();
    }

    /**
     * Uses bit 8 to mark absence. Finding the field depends on both earlier count flags, so its
     * offset moves whenever either count is added or removed.
     */
    private void storeNumberOfIndexedNodes(final long value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset

        // Bit 8 is cleared before deciding, and it is set again below if the value is -1.
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= ~8;
        }
        else {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 0x10) == 0) {
                fs += packedLongLen(data, fs);
            }

            fo = fs;
            assert(fo < end);

            oldlen = packedLongLen(data, fo);
        }

        // -1 sets bit 8 and removes any bytes the field had, leaving Generation directly after the
        // earlier fields.
        if (value == -1) {
            data[start + 1] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // Insertion point after Rootpage and any earlier counts that are present.
        if (fo == 0) {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 0x10) == 0) {
                fs += packedLongLen(data, fs);
            }

            fo = fs;
        }

        final int len = packedLongLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packLong(data, fo, value);
    }

    /**
     * Write authority check, then storeNumberOfIndexedNodes.
     */
    @Override
    void setNumberOfIndexedNodes(final long value) {
	checkWriteAuthority();
 	storeNumberOfIndexedNodes(value);
    }

    /**
     * Unchecked store, used only when bit 8 of the incoming flags is clear.
     */
    private void writeNumberOfIndexedNodes(final long value) {
	storeNumberOfIndexedNodes(value);
    }

    /**
     * Reads Generation, an int that is always present, after the three optional counts. Each count
     * adds bytes only when its flag is clear, so with all three absent, Generation directly
     * follows Rootpage.
     */
    private int readGeneration() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        // The last optional count is skipped the same way, after which fs points at Generation.
        if ((data[start + 1] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }

        assert(fs < end);

	return unpackInt(data, fs);
    }

    /**
     * Read authority check, then readGeneration.
     */
    int getGeneration() {
        checkReadAuthority();
	return readGeneration();
    }

    /**
     * Resizes Generation in place. It is an int, so its lengths use packedIntLen, even though the
     * fields walked past just before it are longs.
     */
    private void storeGeneration(final int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }

        fo = fs;
        assert(fo < end);

        // Int length functions are used for both the old and the new value.
        oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packInt(data, fo, value);
    }

    /**
     * Write authority check, then storeGeneration.
     */
    void setGeneration(final int value) {
	checkWriteAuthority();
 	storeGeneration(value);
    }

    /**
     * Unchecked store, called from deserializeFields.
     */
    private void writeGeneration(final int value) {
	storeGeneration(value);
    }

    /**
     * Returns null when bit 0x40 is set. Otherwise the stored long is a relative reference:
     * getRelDiff turns it back into a page/slot difference, that difference is added to this
     * handle's own page/slot, and LeafIndex.load opens the object found there.
     */
    private com.minetra.core.index.LeafIndex readKeyTypeListHead() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        // When the list head is absent, no bytes exist for it, so the walk is not attempted.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }

	// Skips Generation, the last field before the list head.
	fs += packedIntLen(data, fs);
        assert(fs < end);

	// Example: if this handle's page/slot value is P and the decoded difference is d, the list
	// head is loaded from P + d, which getPageFromPS and getSlotFromPS split into a page and a
	// slot.
	final long encoded = unpackLong(data, fs);
        final long diff = getRelDiff(encoded);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return LeafIndex.load(idpage, idslot);
    }

    /**
     * Read authority check, then readKeyTypeListHead.
     */
    @Override com.minetra.core.index.LeafIndex getKeyTypeListHead() {
        checkReadAuthority();
	return readKeyTypeListHead();
    }

    /**
     * Check-free read, used by addAllReferences.
     */
    private com.minetra.core.index.LeafIndex readKeyTypeListHeadUnchecked() {
	return readKeyTypeListHead();
    }

    /**
     * Null is kept as bit 0x40 with no bytes. A non-null value is stored as getAbsDiff of its
     * page/slot minus this handle's, so the stored reference depends on where this record lives.
     */
    private void storeKeyTypeListHead(final com.minetra.core.index.LeafIndex value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset

        // An absent list head has its flag cleared here, leaving fo and oldlen at 0. The null
        // branch below sets the flag again.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        }
        else {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 0x10) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }

            fs += packedIntLen(data, fs);
            fo = fs;
            assert(fo < end);

            oldlen = packedLongLen(data, fo);
        }

        // Null sets bit 0x40 and drops any old bytes. Returning here skips the difference
        // computation, which reads the value's page/slot.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // calculate relative difference between page/slots
        final long diff = value.getPageAndSlot() - getPageAndSlot();
        // A zero difference would mean the list head is this record itself, which the assertion
        // rules out.
        assert diff != 0 : diff;
        final long encoded = getAbsDiff(diff);

        // Insertion point for a list head that had no bytes: right after Generation.
        if (fo == 0) {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 0x10) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }

            fs += packedIntLen(data, fs);
            fo = fs;
        }

        // The length is taken from the encoded form, because the encoded form is what gets packed.
        final int len = packedLongLen(encoded);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
	packLong(data, fo, encoded);
    }

    /**
     * Write authority check, then the store. Null removes the reference and its bytes.
     */
    @Override void setKeyTypeListHead(final com.minetra.core.index.LeafIndex value) {
	checkWriteAuthority();
 	storeKeyTypeListHead(value);
    }

    /**
     * Unchecked store, used by ListHeadRestorer.
     */
    private void writeKeyTypeListHead(final com.minetra.core.index.LeafIndex value) {
	storeKeyTypeListHead(value);
    }

    /**
     * Reads the containing-index reference. It has no presence bit and always occupies bytes; a
     * stored 0 means null. Non-zero values are decoded relative to this handle, like the list
     * head, and loaded through AbstractIndex.load.
     */
    private AbstractIndex readOwner() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }

	fs += packedIntLen(data, fs);

        // The list head is skipped only when present; it is the last optional field before the
        // owner.
        if ((data[start + 1] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }

        assert(fs < end);

	final long encoded = unpackLong(data, fs);
        // 0 is the null encoding written by storeOwner.
        if (encoded == 0) {
            return null;
        }

        final long diff = getRelDiff(encoded);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return AbstractIndex.load(idpage, idslot);
    }

    /**
     * Public, checked read of the field that storeOwner writes.
     */
    @Override public AbstractIndex getContainingIndex() {
        checkReadAuthority();
	return readOwner();
    }

    /**
     * Unchecked read, used by addAllReferences.
     */
    private AbstractIndex readOwnerUnchecked() {
	return readOwner();
    }

    /**
     * Writes the containing-index reference, always in place. Null is packed as the value 0
     * instead of being removed, so this field never changes the presence bits.
     */
    private void storeOwner(final AbstractIndex value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset
        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }

	fs += packedIntLen(data, fs);

        if ((data[start + 1] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }

        // The owner is never omitted, so the walk always finds fo, and there is no insertion case
        // like the optional fields have.
        fo = fs;
        assert(fo < end);

        oldlen = packedLongLen(data, fo);

        // 0 is the encoding readOwner maps back to null.
        long encoded;
        if (value == null) {
            encoded = 0L;
        }
        else {
            // calculate relative difference between page/slots
            final long diff = value.getPageAndSlot() - getPageAndSlot();
            // Asserts that the owner is not this record itself.
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }

        final int len = packedLongLen(encoded);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
	packLong(data, fo, encoded);
    }

    /**
     * Write authority check, then storeOwner.
     */
    void setOwner(final AbstractIndex value) {
	checkWriteAuthority();
 	storeOwner(value);
    }

    /**
     * Unchecked store, called by OwnerRestorer.
     */
    private void writeOwner(final AbstractIndex value) {
	storeOwner(value);
    }

    /**
     * Returns null when bit 0x80 is set. Otherwise the permissions reference is the last field,
     * after the always-present owner, and it is decoded relative to this handle and loaded through
     * PermissionEntry.load.
     */
    private com.minetra.core.PermissionEntry readPermissions() {
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);

	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        // No bytes exist for absent permissions, so the method returns before walking.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }

        int fs = start; // free space pointer
	fs += 2;
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedIntLen(data, fs);
	fs += packedLongLen(data, fs);

        if ((data[start + 1] & 0x20) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 0x10) == 0) {
            fs += packedLongLen(data, fs);
        }

        if ((data[start + 1] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }

	fs += packedIntLen(data, fs);

        if ((data[start + 1] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }

	// The owner is skipped unconditionally because it has no presence bit.
	fs += packedLongLen(data, fs);
        assert(fs < end);

	final long encoded = unpackLong(data, fs);
        final long diff = getRelDiff(encoded);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return PermissionEntry.load(idpage, idslot);
    }

    // These operations are NOT security protected!
    @Override protected com.minetra.core.PermissionEntry getPermissionsInternalUnprotected() {
	// No authority check is made on this path. addAllReferences reaches the permissions through
	// it.
	return readPermissions();
    }

  /**
   * Collects every object this record points to. It starts with the special owner objects, then
   * adds the list head, containing index and permissions, read through paths that make no
   * authority check. References handled by the base class come last. Absent fields yield null,
   * which is handed to addReference as is.
   */
  @Override public void addAllReferences(final Set<Long> seen,
                                         final Collection<com.minetra.core.StoredObject> objectsToProcess) {
    addSpecialOwnerObjects(seen);

    //refs of concrete class
    final com.minetra.core.index.LeafIndex keyTypeListHead = readKeyTypeListHeadUnchecked();
    // The list head comes from the unchecked read, so collecting references does not depend on the
    // caller's read authority.
    addReference(seen, objectsToProcess, keyTypeListHead);

    final com.minetra.core.index.AbstractIndex containingIndex = readOwnerUnchecked();
    addReference(seen, objectsToProcess, containingIndex);

    // Permissions are read through the unprotected getter for the same reason.
    final com.minetra.core.PermissionEntry permissions = this.getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, permissions);

    //refs of base class
    addNonXodObjectReferences(seen, objectsToProcess);
  }

    /**
     * Follows the storeKeyTypeListHead scheme, with bit 0x80. The insertion point for an absent
     * value is after the owner, the last field of the layout.
     */
    private void storePermissions(final com.minetra.core.PermissionEntry value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
 	int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

	if (end <= start) {
	    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	}

	if (data[start] <= -127) {
	    long refps;

	    // first bytes starts with FORWARD_BIT
	    if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
	    }
	    else {
  	        refps = getForwardedOid();
	    }

	    // we have a forward pointer
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
	    assert(end > start);
	}

        int oldlen = 0; // length of field to overwrite
        int fo = 0; // field offset

        // Absent permissions have their flag cleared here, and it is set again below if the value
        // is null.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        }
        else {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 0x10) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }

            fs += packedIntLen(data, fs);

            if ((data[start + 1] & 0x40) == 0) {
                fs += packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs);
            fo = fs;
            assert(fo < end);

            oldlen = packedLongLen(data, fo);
        }

        // Null sets bit 0x80 and drops any bytes the field held.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // calculate relative difference between page/slots
        final long diff = value.getPageAndSlot() - getPageAndSlot();
        // Asserts the permissions entry is not this record itself.
        assert diff != 0 : diff;
        final long encoded = getAbsDiff(diff);

        // Insertion point for permissions that had no bytes: after Generation, the list head when
        // present, and the owner.
        if (fo == 0) {
            int fs = start; // free space pointer
            fs += 2;
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);

            if ((data[start + 1] & 0x20) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 0x10) == 0) {
                fs += packedLongLen(data, fs);
            }

            if ((data[start + 1] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }

            fs += packedIntLen(data, fs);

            if ((data[start + 1] & 0x40) == 0) {
                fs += packedLongLen(data, fs);
            }

            // The owner is skipped without a flag test because it always has bytes.
            fs += packedLongLen(data, fs);
            fo = fs;
        }

        final int len = packedLongLen(encoded);

        // shrink field?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }

        // enlarge field?
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {

                // references are invalidated
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;

                    // first bytes starts with FORWARD_BIT
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        refps = getForwardedOid();
                    }

                    // we have a forward pointer
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }

                // update fo; it was invalidated by enlarge
                fo = start + relative;
            }
        }

	// and fill field
        packLong(data, fo, encoded);
    }

    // These operations are NOT security protected!
    @Override protected void setPermissionsInternalUnprotected(final com.minetra.core.PermissionEntry value) {
	// Delegates to storePermissions with no authority check, which is what lets
	// PermissionsRestorer call it during deserialization.
	storePermissions(value);
    }

  /**
   * Returns a handle with the same page id and slot in targetSession. prepareForClone is called on
   * the source page before the target session fetches the page by id.
   */
  @Override public BTreeIndex cloneObjectTo(Session targetSession) {
    // create cloned page and slot object
    final com.minetra.kernel.Page inPage = getPage();
    // Runs on the source page before the lookup in the target session.
    inPage.prepareForClone();
    final com.minetra.kernel.Page page = targetSession.getPage(inPage.getPageId());
    return new BTreeIndex(page, getSlot());
  }

  /**
   * Writes the segment id, the two flag bytes and each present packed field as raw bytes, stopping
   * before the list head. The list head, owner and permissions refer to other objects, so they go
   * to chained WriteTask steps. These steps carry the resolved page, the record bounds and the
   * current read position forward.
   */
  @Override
  protected WriteTask serializeFields(final com.minetra.core.DataStreamWriter serializer, WriteTask stack) throws IOException {
    // The segment id comes first, and deserializeFields reads it first to find the target segment.
    serializer.writeString(getSegmentRef().getId());

    com.minetra.kernel.Page slotpage;
    byte[] data;
    int offset, start, end, slot;

    slotpage = getPage();
    data = slotpage.getDataReadOnly();
    slot = getSlot();
    offset = getOffset(data, slot);
    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // Forward resolution as in the accessors. The slotpage, start and end handed to later steps
    // are those of the resolved record, not of this handle's own slot.
    if (data[start] <= -127) {      // Check FORWARD_BIT
      final long refps;
      if (data[start] == -128) { // RELATIVE_SHIFTED or NOT_RELATIVE_SHIFTED?
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }

      // we have a forward pointer
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert(slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert(end > start);
    }

    // start writing
    int fs = start; // free space pointer

    // write FLAGS
    final int flag0 = data[fs];
    // Both flag bytes are copied unchanged, so the reader learns which optional fields follow
    // before it reaches them.
    serializer.writeByte((byte) flag0);
    fs++;
    final int flag1 = data[fs];
    serializer.writeByte((byte) flag1);
    fs++;

    // write field Keytype
    assert(fs < end);
    // Each field is copied as its packed bytes, with lengths measured on the page; nothing is
    // decoded or re-encoded.
    int tmplen = packedIntLen(data, fs);
    serializer.writeBytes(data, fs, tmplen);
    fs += tmplen;

    // write field Valuetype
    assert(fs < end);
    tmplen = packedIntLen(data, fs);
    serializer.writeBytes(data, fs, tmplen);
    fs += tmplen;

    // write field Valuesize
    assert(fs < end);
    tmplen = packedIntLen(data, fs);
    serializer.writeBytes(data, fs, tmplen);
    fs += tmplen;

    // write field Depth
    assert(fs < end);
    tmplen = packedIntLen(data, fs);
    serializer.writeBytes(data, fs, tmplen);
    fs += tmplen;

    // write field Rootpage
    assert(fs < end);
    tmplen = packedLongLen(data, fs);
    serializer.writeBytes(data, fs, tmplen);
    fs += tmplen;

    // write field NumberOfKeys
    if ((data[start + 1] & 0x20) == 0) {
      // Absent counts contribute no bytes to the stream, following the layout.
      assert(fs < end);
      tmplen = packedLongLen(data, fs);
      serializer.writeBytes(data, fs, tmplen);
      fs += tmplen;
    }

    // write field NumberOfNodes
    if ((data[start + 1] & 0x10) == 0) {
      assert(fs < end);
      tmplen = packedLongLen(data, fs);
      serializer.writeBytes(data, fs, tmplen);
      fs += tmplen;
    }

    // write field NumberOfIndexedNodes
    if ((data[start + 1] & 8) == 0) {
      assert(fs < end);
      tmplen = packedLongLen(data, fs);
      serializer.writeBytes(data, fs, tmplen);
      fs += tmplen;
    }

    // write field Generation
    assert(fs < end);
    tmplen = packedIntLen(data, fs);
    serializer.writeBytes(data, fs, tmplen);
    fs += tmplen;

    // For a present list head, fs is moved past it here, so the owner step starts at the right
    // byte. The list head's object step is then linked in front of OwnerRefReader.
    if ((data[start + 1] & 0x40) == 0) {
      // write field KeyTypeListHead
      long encoded = unpackLong(data, fs);
      // The length is measured from the decoded value, not from the page bytes.
      fs += packedLongLen(encoded);
      long diff = getRelDiff(encoded);
      final long id = getPageAndSlot() + diff;
      com.minetra.kernel.Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      LeafIndex listHead = LeafIndex.load(idpage, idslot);

      stack = new OwnerRefReader(slotpage, start, end, fs, stack);
      stack = new com.minetra.core.SerializeObjectStep(listHead, stack);
    }
    else {
      // Without a list head, the owner step starts at the current position.
      stack = new OwnerRefReader(slotpage, start, end, fs, stack);
    }
    return stack;
  }

  /**
   * Continues serialization at the owner field. It decodes the owner at freeSpace, moves freeSpace
   * past it, and links an object step for the owner, possibly null, in front of a
   * PermissionsRefReader that starts right after the owner.
   */
  private class OwnerRefReader extends com.minetra.core.SlotPageStep {

    OwnerRefReader(com.minetra.kernel.Page page, int startInSlotPage, int endInSlotPage, int freeSpace, WriteTask stack) {
      super(page, startInSlotPage, endInSlotPage, freeSpace, stack);
    }

    @Override
    protected WriteTask write(com.minetra.core.DataStreamWriter serializer, WriteTask stack) throws IOException {
      // write field Owner
      byte[] data = slotPage.getDataReadOnly();
      // The page bytes are fetched again from slotPage, since this step runs apart from
      // serializeFields.
      final long encoded = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
      freeSpace += com.minetra.core.StoredObject.packedLongLen(encoded);
      AbstractIndex owner;

      // 0 encodes a null owner, matching storeOwner.
      if (encoded == 0) {
        owner = null;
      } else {
        final long diff = IndexNodeBase.getRelDiff(encoded);
        long id = IndexNodeBase.this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = IndexNodeBase.this.getPageFromPS(id);
        int idslot = com.minetra.core.StoredObject.getSlotFromPS(id);
        owner = AbstractIndex.load(idpage, idslot);
      }

      // The updated freeSpace is handed on, so the permissions step reads the field that follows
      // the owner.
      stack = new PermissionsRefReader(slotPage, start, end, freeSpace, stack);
      stack = new com.minetra.core.SerializeObjectStep(owner, stack);
      return stack;
    }
  }

  /**
   * Handles the last reference field, present only when bit 0x80 of byte 1 is clear, then links
   * FieldsTail. The flag is read from the slot page instead of being carried along.
   */
  private class PermissionsRefReader extends com.minetra.core.SlotPageStep {

    PermissionsRefReader(com.minetra.kernel.Page page, int startInSlotPage, int endInSlotPage, int freeSpace, WriteTask stack) {
      super(page, startInSlotPage, endInSlotPage, freeSpace, stack);
    }

    @Override
    protected WriteTask write(com.minetra.core.DataStreamWriter serializer, WriteTask stack) throws IOException {
      // write field PermissionsInternal
      byte[] data = slotPage.getDataReadOnly();
      // With bit 0x80 set there are no permission bytes, so freeSpace is passed on unchanged.
      if ((data[start + 1] & 0x80) == 0) {
        final long encoded = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
        freeSpace += com.minetra.core.StoredObject.packedLongLen(encoded);
        final long diff = IndexNodeBase.getRelDiff(encoded);
        final long id = IndexNodeBase.this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = IndexNodeBase.this.getPageFromPS(id);
        int idslot = com.minetra.core.StoredObject.getSlotFromPS(id);
        final PermissionEntry permissions = PermissionEntry.load(idpage, idslot);
        // FieldsTail is linked behind the permissions object step.
        stack = new FieldsTail(slotPage, start, end, freeSpace, stack);
        stack = new com.minetra.core.SerializeObjectStep(permissions, stack);
      } else {
        stack = new FieldsTail(slotPage, start, end, freeSpace, stack);
      }

      return stack;
    }
  }

  /**
   * Final step. After the reference fields have been queued, it runs serializePostProcess and then
   * serializeOwnerFields, in that order, and returns the chain unchanged.
   */
  private class FieldsTail extends com.minetra.core.SlotPageStep {

    FieldsTail(com.minetra.kernel.Page page, int startInSlotPage, int endInSlotPage, int freeSpace, WriteTask stack) {
      super(page, startInSlotPage, endInSlotPage, freeSpace, stack);
    }

    @Override
    protected WriteTask write(com.minetra.core.DataStreamWriter serializer, WriteTask stack) throws IOException {
      slotPage.getDataReadOnly();
      // Post-processing runs before the owner-class fields are written.
      IndexNodeBase.this.serializePostProcess(serializer);

      // write fields related to owner class
      IndexNodeBase.this.serializeOwnerFields(serializer);
      return stack;
    }
  }

  /**
   * Rebuilds a record from the stream in the order serializeFields wrote it: segment id, flag
   * bytes, packed fields, then the list head, owner and permissions through chained steps. The
   * record is allocated with one placeholder byte per present field, and each write call resizes
   * its field to the value's real length.
   */
  @Override
  protected com.minetra.core.DeserializeStep deserializeFields(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
          throws IOException {

    final String segmentId = deserializer.readString();
    // The segment for the new page is looked up by the id just read.
    final com.minetra.kernel.SegmentBase segment = deserializer.getNodeById(segmentId);

    // start de-serializing
    final byte[] flags = new byte[2];
    // Both flag bytes are read before anything is allocated, because byte 1 decides which optional
    // fields take space.
    for (int i = 0; i < flags.length; i++) {
      flags[i] = deserializer.readByte();
    }

    final Session session = deserializer.getSession();

    // calculate packed fields initial space needed
    int len = 2;

    // Example: with byte 1 as createNode leaves it (0x40 and 0x80 set, the three count bits
    // clear), len comes to 2 + 5 + 3 + 1 + 1 = 12. That is the flags, the five fixed fields, three
    // counts, Generation and the owner.
    len++; // Keytype
    len++; // Valuetype
    len++; // Valuesize
    len++; // Depth
    len++; // Rootpage
    if ((flags[1] & 0x20) == 0) {
      len++; // NumberOfKeys
    }
    if ((flags[1] & 0x10) == 0) {
      len++; // NumberOfNodes
    }
    if ((flags[1] & 8) == 0) {
      len++; // NumberOfIndexedNodes
    }
    len++; // Generation
    if ((flags[1] & 0x40) == 0) {
      len++; // KeyTypeListHead
    }
    len++; // Owner
    if ((flags[1] & 0x80) == 0) {
      len++; // PermissionsInternal
    }

    // allocate page
    final int pagetype = 3;
    // Always the non-temporary page type, unlike createNode.
    final com.minetra.kernel.Page page = session.getFreePage(segment, pagetype);
    final int slot = 0;
    final byte[] data = initializeOwnerPage(page, len, 8);
    final int offset = getOffset(data, slot);
    final int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

    // copy flags
    for (int i = 0; i < flags.length; i++) {
      // Flags are copied before any field is written, since each store walks the layout using byte
      // 1.
      data[i + start] = flags[i];
    }
    // Binds this handle to the new page and slot; the writes below resolve the record through it.
    setPageAndSlot(page, slot);
    // Pushed here and popped by PermissionsRestorer at the end of the chain.
    deserializer.pushOwner(this);

    // set field Keytype
    final int keytype = deserializer.readInt();
    // Fields are written in layout order through the unchecked writers, reading values in the
    // order serializeFields emitted them.
    writeKeytype(keytype);

    // set field Valuetype
    final int valuetype = deserializer.readInt();
    writeValuetype(valuetype);

    // set field Valuesize
    final int valuesize = deserializer.readInt();
    writeValuesize(valuesize);

    // set field Depth
    final int depth = deserializer.readInt();
    writeDepth(depth);

    // set field Rootpage
    final long rootPage = deserializer.readLong();
    writeRootPage(rootPage);

    // set field NumberOfKeys
    if ((flags[1] & 0x20) == 0) {
      final long numberOfKeys = deserializer.readLong();
      writeNumberOfKeys(numberOfKeys);
    }

    // set field NumberOfNodes
    if ((flags[1] & 0x10) == 0) {
      final long numberOfNodes = deserializer.readLong();
      writeNumberOfNodes(numberOfNodes);
    }

    // set field NumberOfIndexedNodes
    if ((flags[1] & 8) == 0) {
      final long numberOfIndexedNodes = deserializer.readLong();
      writeNumberOfIndexedNodes(numberOfIndexedNodes);
    }

    // set field Generation
    final int generation = deserializer.readInt();
    writeGeneration(generation);

    if ((flags[1] & 0x40) == 0) {
      // set field KeyTypeListHead
      final int type = deserializer.readByte();
      // A type byte of -128 stands for a null list head; any other value gives the type to create.
      if (type == -128) { // null
        stack = new ListHeadRestorer(null, flags, stack);
      } else {
        // An empty LeafIndex of that type is filled by a DeserializeObjectStep linked in front of
        // ListHeadRestorer. The restorer stores the reference afterwards, using the object's
        // page/slot.
        final LeafIndex listHead = LeafIndex.create(null, 0, type);
        stack = new ListHeadRestorer(listHead, flags, stack);
        stack = new com.minetra.core.DeserializeObjectStep(listHead, stack);
      }
    } else {
      // When flagged absent, no type byte is read and the restorer stores nothing.
      stack = new ListHeadRestorer(null, flags, stack);
    }
    return stack;
  }

  /**
   * Stores the list head reference once the object has been rebuilt, then reads the owner's type
   * byte and queues the owner the same way.
   */
  private class ListHeadRestorer extends com.minetra.core.DeserializeStep {

    private final LeafIndex listHead;
    private final byte[] flags;

    ListHeadRestorer(final LeafIndex value, final byte[] flags, final com.minetra.core.DeserializeStep stack) {
      super(stack);
      this.listHead = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
      // Null leaves the field as allocated. For an absent list head, bit 0x40 is set and no bytes
      // exist; for a serialized null, the placeholder byte stays.
      if (listHead != null) {
        writeKeyTypeListHead(listHead);
      }

      // set field Owner
      final int type = deserializer.readByte();
      // -128 marks a null owner, and the owner's placeholder byte is then left as written at
      // allocation.
      if (type == -128) { // null
        stack = new OwnerRestorer(null, flags, stack);
      } else {
        final AbstractIndex value = AbstractIndex.create(null, 0, type);
        stack = new OwnerRestorer(value, flags, stack);
        stack = new com.minetra.core.DeserializeObjectStep(value, stack);
      }
      return stack;
    }
  }

  /**
   * Stores the owner reference after its object step, then reads the permissions type byte when
   * the flags say one follows.
   */
  private class OwnerRestorer extends com.minetra.core.DeserializeStep {

    private final AbstractIndex owner;
    private final byte[] flags;

    OwnerRestorer(final AbstractIndex value, final byte[] flags, final com.minetra.core.DeserializeStep stack) {
      super(stack);
      this.owner = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
      // A non-null owner is written through the unchecked store, replacing the placeholder.
      if (owner != null) {
        writeOwner(owner);
      }

      // The permissions type byte is in the stream only when bit 0x80 was clear.
      if ((flags[1] & 0x80) == 0) {
        // set field PermissionsInternal
        final int type = deserializer.readByte();
        // -128 means null permissions, and nothing is created.
        if (type == -128) { // null
          stack = new PermissionsRestorer(null, flags, stack);
        } else {
          final PermissionEntry value = PermissionEntry.create(null, 0, type);
          stack = new PermissionsRestorer(value, flags, stack);
          stack = new com.minetra.core.DeserializeObjectStep(value, stack);
        }
      } else {
        stack = new PermissionsRestorer(null, flags, stack);
      }
      return stack;
    }
  }

  /**
   * Last step. It stores the permissions, runs deserializePostProcess and then
   * deserializeOwnerFields, and pops the owner pushed in deserializeFields, so the push and the
   * pop enclose all the nested object steps.
   */
  private class PermissionsRestorer extends com.minetra.core.DeserializeStep {

    private final PermissionEntry permissions;
    private final byte[] flags;

    PermissionsRestorer(final PermissionEntry value, final byte[] flags, final com.minetra.core.DeserializeStep stack) {
      super(stack);
      this.permissions = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
      // Uses the unprotected setter, so no write authority is needed while rebuilding.
      if (permissions != null) {
        setPermissionsInternalUnprotected(permissions);
      }

      // Post-processing runs only after all three reference fields are in place.
      deserializePostProcess(deserializer);

      // finally, add refs of owner class
      deserializeOwnerFields(deserializer);
      // Pairs with the pushOwner call in deserializeFields.
      deserializer.popOwner();
      return stack;
    }
  }
}
