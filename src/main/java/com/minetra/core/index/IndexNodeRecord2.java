/*
 * Stores and edits one index's metadata record inside a slotted page. The record is laid out as
 * three flag bytes followed by variable-length packed fields: key type, depth, root page, key
 * count, node count and indexed-node count, then an optional key-type-list-head reference, a
 * containing-index reference and an optional permissions reference. Every accessor first finds the
 * slot's start and end offsets, follows a forward reference when the first byte marks the record
 * as moved, and then walks the packed fields in that fixed order to reach its own field. Writers
 * resize a field in place with shrinkObject or enlarge and find the location again when enlarge
 * reports true. References are stored as differences from this record's own page-and-slot, and two
 * bits of flag byte 1 mark the optional references as absent. Serialization and deserialization
 * run as chains of steps that handle the referenced objects between the fields, in the same order
 * on both sides.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent metadata record of an index: flags, key type, depth, root page,
 * counters and references to the key type list head, the containing index and
 * the permissions.
 */
abstract class IndexNodeRecord2 extends BTreeIndexBase {

    /**
     * Passes the page and slot straight to the base class; no record bytes are read or written
     * here.
     */
    IndexNodeRecord2(Page pge, int sl) {
        super(pge, sl);
    }

    /**
     * Returns an instance for the on disk record at the given page/slot
     */
    public static IndexNodeRecord2Impl forSlot(Page pge, int sl) {
        // Wraps an existing record without checking it; a slot whose end offset is not past its
        // start is only reported on the first accessor call, as MinetraException 104.
        return new IndexNodeRecord2Impl(pge, sl);
    }

    /** Create a new record on a fresh page. */
    public static IndexNodeRecord2Impl create(SegmentBase seg, boolean temporary, int Type, int Keytype, boolean HasPosition, boolean HasTextLength) {
        // Builds the record on slot 0 of a newly obtained page. The running length len counts
        // bytes: three flag bytes, the packed key type, then one byte each for depth, root page,
        // the three counters and the containing index. The head and permissions fields get no byte
        // because their null bits are set below. Example: a key type that packs to 2 bytes gives
        // len = 3 + 2 + 6 = 11.
        final Session session = seg.getSession();
        /*# the flags */
        /*# The type of this index */
        /*# The type of the keys in this index */
        int len = 3;
        // The key type is the only field sized from its real value here, because it is the only
        // one packed at creation time.
        int offsetKeytype = len;
        len += StoredObject.packedIntLen(Keytype);
        /* the depth of this index */
        int offsetDepth = len;
        // Depth, root page and the counters each start at one reserved byte; the setters later
        // resize each field to the packed length of the value they store.
        len++;
        /* the root page of this index */
        int offsetRootpage = len;
        len++;
        /* the number of keys in this index */
        int offsetNumberOfKeys = len;
        len++;
        /* the number of nodes in this index */
        int offsetNumberOfNodes = len;
        len++;
        /* the number of indexed nodes */
        int offsetNumberOfIndexedNodes = len;
        len++;
        /* the head of the key type list, maybe null */
        int offsetKeyTypeListHead = len;
        /*# The containing index, maybe null */
        int offsetContainingIndex = len;
        // Only the containing index takes a byte. The head offset equals this offset because no
        // head byte exists while its null bit is set, and permissions likewise reserve nothing.
        len++;
        /*# The permissions, maybe null */
        int offsetPermissionsInternal = len;
        // Temporary indexes get page type 1 and others get 3; deserializeFields always uses 3.
        final int pagetype = temporary ? 1 : 3;
        final Page page = session.getFreePage(seg, pagetype);
        final int slot = 0;
        // initializeOwnerPage sizes slot 0 to len bytes. The record's start offset is then read
        // from the slot directory entry at offset, and the accessors read the end offset from the
        // two bytes before it.
        final byte data[] = StoredObject.initializeOwnerPage(page, len, 9);
        final int offset = StoredObject.getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Masking with 0x7f keeps the type in 0..127, so the first byte is never negative and
        // cannot equal the -128 or -127 forward markers the accessors test for. Example: Type 0x85
        // is stored as 0x05.
        data[start] |= (Type & 0x7f) << 0;
        // Byte 1 holds the boolean bits: 0x20 has-position, 0x10 has-text-length, 0x40 no
        // key-type-list head, 0x80 no permissions. The base value 15 only occupies the low four
        // bits, so 0x10 starts clear. Example: HasPosition true and HasTextLength false end as
        // 0x0F | 0x20 | 0x40 | 0x80 = 0xEF.
        data[start + 1] = 15;
        data[start + 1] |= (HasPosition ? 1 : 0) << 5;
        data[start + 1] |= (HasTextLength ? 1 : 0) << 4;
        data[start + 2] = -1;
        // Only the key type is written here; the depth, root page, counter and containing-index
        // bytes keep whatever initializeOwnerPage put there.
        packInt(data, start + offsetKeytype, Keytype );
        // key type list head is null
        data[start + 1] |= 0x40;
        // permissions are null
        data[start + 1] |= 0x80;
        return new IndexNodeRecord2Impl(page, slot);
    }


    /** Is the has-position flag set */
    public boolean hasPosition() {
        // Reads bit 0x20 of flag byte 1. There is no authority check and no interrupt check,
        // unlike the field readers below.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end offset is not past its start is rejected, and every accessor stops here
        // with MinetraException 104 carrying the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        // the record has been moved: follow the forward reference
        if (data[start] <= -127) {
            // A first byte of -128 means the target is stored as a packed relative difference
            // right after it, added to this record's page-and-slot; the other marker, -127, takes
            // the target from getForwardedOid. Only one hop is followed, and the target is then
            // read from its own page and slot.
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot is bounded by the unsigned short at offset 27 of the target page,
            // but only when assertions are enabled.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Byte 1 of the record, after the type byte, holds the bit flags.
        int fs = start;
        fs++; //flags0
        return (data[fs] & 0x20) != 0;
    }


    /** Is the has-text-length flag set */
    public boolean hasTextLength() {
        // Uses the same slot resolution and forward handling as hasPosition, and tests bit 0x10
        // instead of 0x20.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        // The forward check must run before the flag byte is read, because a forwarding stub's
        // byte 1 is part of the stored difference, not a flag.
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs++; //flags0
        return (data[fs] & 0x10) != 0;
    }


    private int readKeytype() {
        // Field readers check for interruption before touching the page. The key type is the first
        // packed field, found right after the three flag bytes.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        // The bound is checked only with assertions enabled; otherwise unpackInt trusts that the
        // record is long enough.
        assert fs < end;
        return unpackInt(data, fs);
    }

    /**
     * The type of the keys in this index
     */
    @Override
    int getKeytype() {
        // Public getters go through checkReadAuthority; the private read methods skip it and are
        // reached directly only where that check is not wanted.
        checkReadAuthority();
        return readKeytype();
    }

    private void writeKeytype(int value) {
        Page slotpage = getPage();
        // Opens the page with getDataReadWrite before any byte moves, and the forward target is
        // opened read-write as well.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen is the byte length of the value now stored at fo; it decides whether the field
        // shrinks, grows or stays the same size.
        int oldlen = 0;
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fo=fs;
        assert fo < end;
        // Only a change in packed length moves the record's later bytes. Example: replacing a
        // value packed in 1 byte with one needing 3 calls enlarge for 2 bytes at fo; one needing 1
        // byte leaves everything in place.
        oldlen = packedIntLen(data, fo);
        int len = StoredObject.packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the data array and offsets fetched earlier are discarded.
            // Page, slot, start and end are resolved again, including any new forward reference,
            // and fo is rebuilt from its distance to the old start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Example: a field 3 bytes past the old start is written 3 bytes past the new
                // start.
                fo = start + relative;
            }
        }

        // By this point the gap at fo has been resized to StoredObject.packedIntLen(value) bytes.
        StoredObject.packInt(data, fo, value);
    }

    private void restoreKeytype(int value) {
        // Used by deserialization; it writes without the write-authority check that the public
        // setters apply.
        writeKeytype(value);
    }


    private int readDepth() {
        // Depth is the second packed field, so the walk skips the flags and the key type's stored
        // length.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        // packedIntLen(data, fs) measures the encoding stored at fs. Each later field's offset
        // therefore depends on every value before it, and a resize of an earlier field shifts all
        // later ones.
        fs += packedIntLen(data, fs);
        assert fs < end;
        return unpackInt(data, fs);
    }

    /**
     * The depth of this index
     */
    @Override
    int getDepth() {
        checkReadAuthority();
        // Read authority is checked before the record is touched.
        return readDepth();
    }

    private void writeDepth(int value) {
        // Same resize-then-pack steps as writeKeytype, with the field found one packed int further
        // on.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fo=fs;
        assert fo < end;
        oldlen = packedIntLen(data, fo);
        int len = StoredObject.packedIntLen(value);
        // Example: if the stored depth packs to 1 byte and the new one also packs to 1 byte,
        // neither shrinkObject nor enlarge runs and the byte is overwritten in place.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packInt(data, fo, value);
    }

    /**
     * The depth of this index
     */
    @Override
    void setDepth(int value) {
        // Write authority is checked first, before any byte changes.
        checkWriteAuthority();
        writeDepth(value);
    }

    private void restoreDepth(int value) {
        // Deserialization path without an authority check.
        writeDepth(value);
    }


    private long readRootpage() {
        // The root page is the first packed long, after the key type and depth.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        // The depth is still a packed int, so its length is taken with packedIntLen before reading
        // the long that follows.
        fs += packedIntLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * The root page of this index
     */
    @Override
    long getRootPage() {
        checkReadAuthority();
        return readRootpage();
    }

    private void writeRootpage(long value) {
        // Like writeDepth, but both the old and new lengths use the long encoding, since the root
        // page is stored as a long.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fo=fs;
        assert fo < end;
        // packedLongLen(data, fo) reads the stored encoding's length;
        // StoredObject.packedLongLen(value) below computes it for the new value.
        oldlen = packedLongLen(data, fo);
        int len = StoredObject.packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, value);
    }

    /**
     * The root page of this index
     */
    @Override
    void setRootPage(long value) {
        // Write authority is checked before the root page is replaced.
        checkWriteAuthority();
        writeRootpage(value);
    }

    private void restoreRootpage(long value) {
        writeRootpage(value);
    }


    private long readNumberOfKeys() {
        // The key count follows the flags, key type, depth and root page.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        // The root page is skipped by its stored long length, so it must hold a valid packed long.
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * The number of keys in this index
     */
    @Override
    long getNumberOfKeys() {
        checkReadAuthority();
        return readNumberOfKeys();
    }

    private void writeNumberOfKeys(long value) {
        // Same long resize pattern as writeRootpage, one field further on.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fo=fs;
        assert fo < end;
        // Example: growing the count from a 1-byte to a 2-byte encoding inserts one byte at fo and
        // shifts the node count, indexed-node count and all references by one.
        oldlen = packedLongLen(data, fo);
        int len = StoredObject.packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, value);
    }

    /**
     * The number of keys in this index
     */
    @Override
    void setNumberOfKeys(long value) {
        checkWriteAuthority();
        // Write authority is checked before the key count changes.
        writeNumberOfKeys(value);
    }

    private void restoreNumberOfKeys(long value) {
        writeNumberOfKeys(value);
    }


    private long readNumberOfNodes() {
        // The node count follows the key count.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * The number of nodes in this index
     */
    @Override
    long getNumberOfNodes() {
        checkReadAuthority();
        return readNumberOfNodes();
    }

    private void writeNumberOfNodes(long value) {
        // Resizes and packs the node count; all fields after it move with any size change.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo=fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        int len = StoredObject.packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, value);
    }

    /**
     * The number of nodes in this index
     */
    @Override
    void setNumberOfPages(long value) {
        // Stores into the node-count field, the same field getNumberOfNodes returns.
        checkWriteAuthority();
        writeNumberOfNodes(value);
    }

    private void restoreNumberOfNodes(long value) {
        // Deserialization path without an authority check.
        writeNumberOfNodes(value);
    }


    private long readNumberOfIndexedNodes() {
        // The indexed-node count is the last of the fixed fields; everything after it is a
        // reference whose presence depends on the flag bits.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * The number of nodes indexed by this index
     */
    @Override
    public long getNumberOfIndexedNodes() {
        // Public read of the indexed-node count, guarded by the read-authority check.
        checkReadAuthority();
        return readNumberOfIndexedNodes();
    }

    private void writeNumberOfIndexedNodes(long value) {
        // Same resize pattern; the field sits after the five earlier packed fields.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Five packed lengths are skipped: key type, depth, root page, key count and node count.
        fs += packedLongLen(data, fs);
        fo=fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        int len = StoredObject.packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, value);
    }

    /**
     * The number of nodes indexed by this index
     */
    @Override
    void setNumberOfIndexedNodes(long value) {
        checkWriteAuthority();
        writeNumberOfIndexedNodes(value);
    }

    private void restoreNumberOfIndexedNodes(long value) {
        writeNumberOfIndexedNodes(value);
    }


    private LeafIndex readKeyTypeListHead() {
        // Returns null from the 0x40 bit alone, before any field walk, because no head field is
        // stored in that case.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //null flag set: there is no head
        if ((data[start+1] & 0x40)!=0){
            return null;
        }

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        // The writer stored getAbsDiff of the difference between the head and this record;
        // getRelDiff turns it back, and adding this record's page-and-slot gives the head's id,
        // which is then split into page and slot.
        final long d = unpackLong(data, fs);
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return LeafIndex.forSlot(idpage, idslot);
    }

    /**
     * The head of the key type list, may be null
     */
    @Override
    LeafIndex getKeyTypeListHead() {
        checkReadAuthority();
        return readKeyTypeListHead();
    }

    private LeafIndex peekKeyTypeListHead() {
        // Reads without checkReadAuthority; addAllReferences uses it to collect references.
        return readKeyTypeListHead();
    }

    private void writeKeyTypeListHead(LeafIndex value) {
        // Handles four transitions: null to null, null to a head, a head to another head, and a
        // head to null. The 0x40 bit and the presence of stored bytes change together.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and fo stay 0 when no head was stored; fo == 0 later means the head offset has
        // not been computed yet.
        int oldlen = 0;
        int fo=0;

        //null flag set: no value is stored yet
        if ((data[start + 1] & 0x40)!=0) {
            //only clear the flag
            data[start + 1] &= (~0x40);
        } else {
            // With the bit clear, the packed head sits right after the six fixed fields, and its
            // stored length becomes oldlen so it can be resized or removed.
            int fs = start;
            fs+=3;
        //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo=fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        }
        // From null, the bit cleared above is set again and no bytes change. From a stored head,
        // the bit is set and all oldlen bytes are removed. Example: a head stored in 2 bytes is
        // removed by shrinkObject(data, slot, fo, 2).
        if (value == null) {
            //mark it is null
            int fs = start;
            fs++;
            data[fs] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // The head's position is stored relative to this record. A zero difference would point at
        // the record itself, and the assert rejects it only when assertions are enabled.
        final long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // Reached only when the bit was set on entry. The offset is computed now, oldlen is 0, and
        // enlarge inserts the full packed length of d at fo.
        if (fo == 0) {
            int fs = start;
            fs+=3;
            //flags
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo=fs;
        }
        int len = StoredObject.packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Same relocation handling as the scalar writers, keeping fo's distance from start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, d);
    }

    /**
     * The head of the key type list, may be null
     */
    @Override
    void setKeyTypeListHead(LeafIndex value) {
        // Write authority is checked before the head reference and its null bit change.
        checkWriteAuthority();
        writeKeyTypeListHead(value);
    }

    private void restoreKeyTypeListHead(LeafIndex value) {
        // Used by KeyTypeListHeadRestorer during deserialization; no authority check is made.
        writeKeyTypeListHead(value);
    }


    private MinetraIndex readIndex() {
        // The containing index is always stored. Its position depends on the 0x40 bit, which
        // decides whether a head field sits before it.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & 0x40)==0) {
            //has keytypelistHead
            fs += packedLongLen(data, fs);
        }

        assert fs < end;
        long d = unpackLong(data, fs);
        // A stored 0 means there is no containing index; writeIndex packs 0 for null.
        if (d == 0L) {
            return null;
        }
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return MinetraIndex.load2(idpage, idslot);
    }

    /**
     * The index this index belongs to
     */
    @Override
    public MinetraIndex getContainingIndex() {
        checkReadAuthority();
        return readIndex();
    }

    /**
     * Reads without checkReadAuthority, for reference collection.
     */
    private MinetraIndex peekIndex() {
        return readIndex();
    }

    private void writeIndex(MinetraIndex value) {
        // The containing index has no null bit. Null is written as a packed 0, so the field is
        // resized like a scalar and never removed.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo=0;

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs); //keytype
        fs += packedIntLen(data, fs); //depth
        fs += packedLongLen(data, fs); //rootpage
        fs += packedLongLen(data, fs); //number of keys
        fs += packedLongLen(data, fs); //number of nodes
        fs += packedLongLen(data, fs); //number of indexed nodes
        if ((data[start + 1] & 0x40)==0) {
            //has keytypelistHead
            fs += packedLongLen(data, fs);
        }

        fo=fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        final long d;
        // Example: replacing a stored index with null packs 0L; if 0L packs shorter than the old
        // difference, the field shrinks by the difference in length.
        if (value == null) {
            d = 0L;
        } else {
            final long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        int len = StoredObject.packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, d);
    }

    /**
     * The index this index belongs to
     */
    void setIndex(MinetraIndex value) {
        // Write authority is checked before the containing-index reference is replaced.
        checkWriteAuthority();
        writeIndex(value);
    }

    private void restoreIndex(MinetraIndex value) {
        // Used by IndexRestorer during deserialization, without an authority check.
        writeIndex(value);
    }


    private PermissionEntry readPermissions() {
        // Permissions come last: after the fixed fields, the optional head and the containing
        // index.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //null flag set: there are no permissions
        if ((data[start+1] & 0x80)!=0){
            return null;
        }

        int fs = start;
        fs+=3; //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The head's presence must be tested from the flag byte to know whether a packed long has
        // to be skipped before the containing index.
        if ((data[start + 1] & 0x40)==0) {
            //has keytypelistHead
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs); //containing index
        assert fs < end;
        final long d = unpackLong(data, fs);
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return PermissionEntry.forSlot(idpage, idslot);
    }

    @Override
    protected PermissionEntry getPermissionsInternalUnprotected() {
        // Reads with no authority check; addAllReferences uses it as well.
        return readPermissions();
    }

    private void writePermissions(PermissionEntry value) {
        // Mirrors writeKeyTypeListHead with bit 0x80, with the field placed after the containing
        // index.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        long refps;
        if (data[start] <= -127) {
            refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen 0 and fo 0 both mean no permissions field existed on entry.
        int oldlen = 0;
        int fo=0;

        //null flag set: no value is stored yet
        if ((data[start + 1] & 0x80)!=0) {
            //only clear the flag
            data[start + 1] &= (~0x80);
        } else {
            int fs = start;
            fs+=3;
        //flags
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & 0x40)==0) {
            //has keytypelistHead
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs); //containing index
        fo=fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        }
        // Null with nothing stored only sets the 0x80 bit again; null over a stored entry also
        // removes its bytes. Because permissions are the last field, that shrink takes bytes from
        // the record's tail.
        if (value == null) {
            //mark it is null
            int fs = start;
            fs++;
            data[fs] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // Stored relative to this record; the assert rejects a zero difference only when
        // assertions are enabled.
        final long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // fo 0 means the permissions bit was set on entry, so the new field is inserted after the
        // containing index, at the end of the record.
        if (fo == 0) {
            int fs = start;
            fs+=3;
            //flags
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start + 1] & 0x40)==0) {
                //has keytypelistHead
                fs += packedLongLen(data, fs);
            }
            // The containing index is skipped by its stored length; it is always present, even
            // when it holds 0.
            fs += packedLongLen(data, fs); //containing index
            fo=fs;
        }
        int len = StoredObject.packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104, getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data,
                                    start + 1)) : getForwardedOid();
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

        StoredObject.packLong(data, fo, d);
    }

    @Override
    protected void setPermissionsInternalUnprotected(PermissionEntry value) {
        // Writes directly with no write-authority check; deserialization reaches it through
        // PermissionsRestorer.
        writePermissions(value);
    }

    @Override
    public IndexNodeRecord2Impl cloneObjectTo(Session session) {
        // Flushes this session's page before the other session fetches the same page id; the clone
        // keeps this record's slot number.
        final Page origPage = getPage();
        origPage.flush();
        final Page clonePage  = session.getPage(origPage.getPageId());
        return new IndexNodeRecord2Impl(clonePage, getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        // The segment id goes first so deserializeFields can look up the segment before it
        // allocates a page.
        serializer.writeString(getSegmentRef().getId());

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot   = getSlot();
        int offset = getOffset(data, slot);
        int start  = Page.readUnsignedShort(data, offset);
        int end    = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        // Serialization also follows one forward hop, so the fields are read from the record's
        // current location, not from the forwarding stub.
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                                   : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data     = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start  = Page.readUnsignedShort(data, offset);
            end    = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The three flag bytes are written unchanged, including the 0x40 and 0x80 null bits the
        // reader uses to know which references follow.
        int fs = start;
        final int header0=data[fs];
        serializer.writeByte((byte)header0);
        fs++;
        final int header1=data[fs];
        serializer.writeByte((byte)header1);
        fs++;
        final int header2=data[fs];
        serializer.writeByte((byte)header2);
        fs++;

        assert fs < end;
        // Scalar fields are copied as their stored packed bytes, in record order, without
        // decoding; deserializeFields reads them back with readInt and readLong in the same order.
        final int keytypeLen = packedIntLen(data, fs);
        serializer.writeBytes(data, fs, keytypeLen);
        fs += keytypeLen;

        assert fs < end;
        final int depthLen = packedIntLen(data, fs);
        serializer.writeBytes(data, fs, depthLen);
        fs += depthLen;

        assert fs < end;
        final int rootPageLen = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, rootPageLen);
        fs += rootPageLen;

        assert fs < end;
        final int numberOfKeysLen = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, numberOfKeysLen);
        fs += numberOfKeysLen;

        assert fs < end;
        final int numberOfNodesLen = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, numberOfNodesLen);
        fs += numberOfNodesLen;

        assert fs < end;
        final int numberOfIndexedNodesLen = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, numberOfIndexedNodesLen);
        fs += numberOfIndexedNodesLen;

        // When a head exists, its stored difference is decoded and fs moved past it. The head's
        // serialization step wraps IndexRefFrame, so the head comes before the containing index in
        // the chain.
        if((data[start + 1] & 0x40)==0) {

            final long d = unpackLong(data, fs);
            // fs advances by the packed length of the decoded value, which matches the number of
            // bytes it was stored in.
            fs +=packedLongLen(d);
            final long diff = getRelDiff(d);
            final long id = getPageAndSlot() + diff;
            final Page idpage = getPageFromPS(id);
            final int idslot = getSlotFromPS(id);
            final LeafIndex keyTypeListHead = LeafIndex.forSlot(idpage, idslot);
            // The page, start, end and current fs are handed on so the next step resumes parsing
            // right after the head field.
            stack = new IndexRefFrame(slotpage, start, end, fs, stack);
            stack = new SerializeObjectStep(keyTypeListHead, stack);
        } else {
            // Without a head, only the frame for the containing index is queued, starting at the
            // same fs.
            stack = new IndexRefFrame(slotpage, start, end, fs, stack);
        }

        return stack;
    }

    /**
     * Continues serialization at the containing-index field. It decodes the stored difference at
     * freeSpace, turns 0 into null, and queues the index's serialization ahead of
     * PermissionsFrame, even when index is null.
     */
    private class IndexRefFrame  extends SlotPageStep {

        IndexRefFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The data is fetched again when the step runs, but the offsets carried in the frame
            // were computed earlier, so the record must not be resized before the chain finishes.
            final byte[] data = slotPage.getDataReadOnly();

            final long d1 = unpackLong(data, freeSpace);
            freeSpace +=packedLongLen(d1);
            final MinetraIndex index;
            if(d1==0L) {
                index=null;
            } else {
                final long diff = getRelDiff(d1);
                final long id = getPageAndSlot() + diff;
                final Page idpage = getPageFromPS(id);
                final int idslot = getSlotFromPS(id);
                index = MinetraIndex.load2(idpage, idslot);
            }

            // PermissionsFrame receives freeSpace already advanced past the containing-index
            // field.
            stack = new PermissionsFrame(slotPage, start, end, freeSpace, stack);
            stack = new SerializeObjectStep(index, stack);
            return stack;
        }

    }


    /**
     * Reads the permissions reference only when bit 0x80 is clear, since otherwise no field
     * exists; in both cases OwnerFieldsFrame follows.
     */
    private class PermissionsFrame  extends SlotPageStep {

        PermissionsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly();
            // The same bit that writePermissions keeps is read here, and it decides whether a
            // permissions object appears in the stream.
            if((data[start + 1] & 0x80)==0) {
                final long d1 = unpackLong(data, freeSpace);
                freeSpace +=packedLongLen(d1);
                final long diff = getRelDiff(d1);
                final long id = getPageAndSlot() + diff;
                final Page idpage = getPageFromPS(id);
                final int idslot = getSlotFromPS(id);
                final PermissionEntry value = PermissionEntry.forSlot(idpage, idslot);
                stack = new OwnerFieldsFrame(slotPage, start, end, freeSpace, stack);
                stack = new SerializeObjectStep(value, stack);
            } else {
                stack = new OwnerFieldsFrame(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }

    }

    /**
     * Final serialization step for this record: it writes post-process data and owner fields after
     * all referenced objects.
     */
    private class OwnerFieldsFrame extends SlotPageStep {

        OwnerFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            slotPage.getDataReadOnly();
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);
           return stack;
        }

    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Reads in the order serializeFields wrote: segment id, three flag bytes, the six scalar
        // fields, then each referenced object through a chain of restorer steps.
        final String segmentId = deserializer.readString();
        final SegmentBase seg = deserializer.getNodeById(segmentId);

        final byte[] flags = new byte[3];
        for(int i=0; i<flags.length; i++) {
            flags[i] = deserializer.readByte();
        }

        final Session session = deserializer.getSession();
        // Every packed field is reserved as one byte here, and the restore calls below resize each
        // one to its real value. Example: with both null bits clear, len = 3 + 6 + 1 + 1 + 1 = 12;
        // with both set, it is 10.
        int len = 3; //flags
        len++; //keytype
        len++; //depth
        len++; //rootpage
        len++; //number of keys
        len++; //number of nodes
        len++; //number of indexed nodes
        // A head byte is reserved only when the serialized flags say a head follows, matching
        // where writeIndex and writePermissions expect it.
        if((flags[1] & 0x40)==0) {
            len++; //keytypelistHead
        }
        len++; //containing index
        if((flags[1] & 0x80)==0) {
            len++; //permissions
        }

        // Always page type 3, whatever kind of page the serialized record came from.
        final int pagetype = 3;
        final Page page = session.getFreePage(seg, pagetype);
        final int slot = 0;
        final byte[] data = initializeOwnerPage(page, len, 9);
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // The flags are copied first so the writers can find the optional fields. With 0x40 clear,
        // writeIndex and writePermissions skip the reserved head byte.
        for(int i=0; i<flags.length; i++) {
            data[start + i] = flags[i];
        }
        // Binds this object to the new page and slot before the restore calls below write into the
        // record.
        setPageAndSlot(page, slot);

        // Matched by popOwner in PermissionsRestorer, the last step of the chain.
        deserializer.pushOwner(this);

        // Scalars are restored in record order. Each writer finds its field by walking the earlier
        // ones, so the earlier fields must already hold valid packed values.
        final int keytype = deserializer.readInt();
        restoreKeytype(keytype);
        final int depth = deserializer.readInt();
        restoreDepth(depth);
        final long rootPage = deserializer.readLong();
        restoreRootpage(rootPage);
        final long numberOfKeys = deserializer.readLong();
        restoreNumberOfKeys(numberOfKeys);
        final long numberOfNodes = deserializer.readLong();
        restoreNumberOfNodes(numberOfNodes);
        final long numberOfIndexedNodes = deserializer.readLong();
        restoreNumberOfIndexedNodes(numberOfIndexedNodes);

        // A head field exists only if bit 0x40 is clear.
        if((flags[1] & 0x40)==0) {
            final int type = deserializer.readByte();

            // A type byte of -128 means no object follows. Otherwise an empty LeafIndex of that
            // type is created, filled by DeserializeObjectStep, and then linked by
            // KeyTypeListHeadRestorer, which sits under it in the chain.
            if(type == -128) {
                stack= new KeyTypeListHeadRestorer(null, flags,stack);
            } else {
                final LeafIndex keyTypeListHead = LeafIndex.forType(null, 0, type);
                stack= new KeyTypeListHeadRestorer(keyTypeListHead, flags, stack);
                stack= new DeserializeObjectStep(keyTypeListHead, stack);
            }

        } else {
            stack= new KeyTypeListHeadRestorer(null, flags, stack);
        }

        return stack;
    }

    /**
     * Writes the head reference once the head object is complete, then reads the type byte for the
     * containing index, which, unlike the head, is read whatever the flags say.
     */
    private class KeyTypeListHeadRestorer extends DeserializeStep {

        private final LeafIndex keyTypeListHead;
        private final byte[] flags;

        KeyTypeListHeadRestorer(LeafIndex keyTypeListHead, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.keyTypeListHead = keyTypeListHead;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // With no head object, the head field keeps the byte reserved for it in
            // deserializeFields.
            if(keyTypeListHead != null)
                restoreKeyTypeListHead(keyTypeListHead);

            // The containing index's type byte follows the head's data in the stream, in the same
            // order IndexRefFrame wrote it.
            final int type = deserializer.readByte();
            if(type == -128) {
                stack= new IndexRestorer(null, flags, stack);
            } else {
                final MinetraIndex index = MinetraIndex.loadTyped(null, 0, type);
                stack= new IndexRestorer(index, flags, stack);
                stack = new DeserializeObjectStep(index, stack);
            }

            return stack;
        }

    }

    /**
     * Writes the containing-index reference, then decides on permissions from bit 0x80 the same
     * way the head was decided from 0x40.
     */
    private class IndexRestorer extends DeserializeStep {

        private final MinetraIndex index;
        private final byte[] flags;

        IndexRestorer(MinetraIndex index, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if(index != null)
                restoreIndex(index);

            // The permissions type byte is read only when the flags show a permissions field,
            // keeping stream position in step with serializeFields.
            if((flags[1] & 0x80)==0) {
                final int type = deserializer.readByte();

                if(type == -128) {
                    stack= new PermissionsRestorer(null, flags, stack);
                } else {
                    final PermissionEntry permissions = PermissionEntry.forType(null, 0, type);
                    stack= new PermissionsRestorer(permissions, flags, stack);
                    stack= new DeserializeObjectStep(permissions, stack);
                }

            } else {
                stack= new PermissionsRestorer(null, flags, stack);
            }

            return stack;
        }

    }

    /**
     * Last restorer: it writes the permissions reference, reads post-process data and owner fields
     * in the order OwnerFieldsFrame wrote them, and pops the owner pushed in deserializeFields.
     */
    private class PermissionsRestorer extends DeserializeStep {

        private final PermissionEntry permissions;
        private final byte[] flags;

        PermissionsRestorer(PermissionEntry permissions, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Goes through the unprotected setter, so restoring does not need write authority.
            if(permissions!=null) setPermissionsInternalUnprotected(permissions);

            // Post-process data is read before the owner fields, in the same order
            // OwnerFieldsFrame wrote them.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            deserializer.popOwner();

            return stack;
        }

    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Uses the peek readers and the unprotected permissions getter, so reference collection
        // does not call checkReadAuthority. Each reference, possibly null, is passed to
        // addReference with the shared seen set.
        addSpecialOwnerObjects(seen);
        LeafIndex keyTypeListHead = peekKeyTypeListHead();
        addReference(seen, objectsToProcess, keyTypeListHead);
        MinetraIndex index = peekIndex();
        addReference(seen, objectsToProcess, index);
        // Permissions are collected last, after the head and the containing index.
        PermissionEntry permissions = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions);

         addNonXodObjectReferences(seen,objectsToProcess);
    }


}
