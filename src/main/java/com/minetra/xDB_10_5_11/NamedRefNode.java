/*
 * Reads and rewrites a persisted record that sits in one page slot as a header byte, an optional
 * packed reference kept as a page-and-slot difference, a packed integer code, and a name that runs
 * to the slot's end. Each accessor locates the slot and, when the header byte is -128 or -127,
 * follows the forwarding to the slot that really holds the data. It then skips the header, the
 * reference and the code to reach its field. Writers resize the record in place with enlarge and
 * shrinkObject, and recompute page, slot and offsets whenever enlarge reports that the record
 * moved. Names longer than half a page live out of line as big strings, and serialization and
 * deserialization hand the referenced object off to separate stacked steps between the header and
 * the remaining fields.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract stored object holding an optional reference, an integer code and a
 * name string.
 */
abstract class NamedRefNode extends com.minetra.core.StoredObject {

    /**
     * @param page Page that holds this object
     * @param slot Slot that holds this object on this page
     */
    NamedRefNode(final com.minetra.kernel.Page page, final int slot) {
        super(page, slot);
    }

    public static ObjectRef createRef(final com.minetra.kernel.Page page,
            final int slot) {
        return new ObjectRef(page, slot);
    }

    public static ObjectRef createTypedRef(final com.minetra.kernel.Page page,
            final int slot, final int type) {
        return new ObjectRef(page, slot);
    }

    /** Create persistent object. */
    public static ObjectRef create(final NameCodeTable owner, final int Code,
                            final String Name) {
        Session session = owner.getSession();
        // The initial size is one header byte plus the packed width of Code, with no bytes for a
        // reference, because the header is marked below as holding none. The name therefore starts
        // at this offset from the record start.
        int len = 1 + packedIntLen(Code); // header and code
        // decide if Name needs packBigString
        int offsetName = len;
        // A name whose encoded length exceeds half the page size is kept out of line, and only its
        // 8-byte big-string id is reserved here. For example, with a 4096-byte page, a name
        // encoding to 2049 bytes or more takes this path.
        boolean bigName = false;
        int lengthName = com.minetra.kernel.Page.encodedLength(Name);
        if (lengthName > session.getPageSize() / 2) {
            bigName = true;
            lengthName = 8;
        }
        len += lengthName;
        // allocate the object's slot
        long ps = allocateObject(session, owner.getPageid(), len);
        // allocateObject returns page and slot packed into one long, and the two helpers split it.
        // The new record is placed relative to the owner's page id.
        com.minetra.kernel.Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        // write the header, code and name
        byte[] data = page.getDataReadWrite();
        // The slot table entry at offset gives the record's start, so every later write is
        // addressed from start.
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // The no-reference bit is OR'd into the header, so readRef returns null and every parse
        // skips the reference until setRef stores one.
        data[start] = 0x3F;
        data[start] |= HasSystemIdBit;
        // The code goes right after the single header byte, matching the layout that len was sized
        // for.
        packInt(data, start + 1, Code);
        if (bigName) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, Name);
            // reacquire because packBigString may have moved stuff
            data = page.getDataReadWrite();
            // The id fills the 8 reserved bytes at the name position. Readers recognise this case
            // by a zero first byte there with bytes remaining before the end.
            setBigStringId(data, start + offsetName, stringId);
        } else {
            // An inline name fills the rest of the slot, and no length is stored, so readers take
            // the record end as the name's end.
            com.minetra.kernel.Page.writeString(data, start + offsetName, Name);
        }
        return new ObjectRef(page, slot);
    }

    /**
     * Returns the owning NameCodeTable.
     */
    NameCodeTable getOwner8() {
        // The owner is found by its page id, and the table object is taken from slot 0 of that
        // page.
        long id = getOwnerId();
        com.minetra.kernel.Page page = getSession().getPage(id);
        return NameCodeTable.createForOwner(page, 0);
    }

    /** Flag bit that is set when the object holds no reference. */
    private static final byte HasSystemIdBit = 0x40;

    /** Length of an absent header; always 0. */
    private static int zeroHeaderLen(final byte[] data, final int start) {
        return 0;
    }

    /** Whether the object has no header byte; always false. */
    private static boolean hasNoHeader(final byte[] data, final int start) {
        // Because this returns false, every test of the form hasNoHeader(...) || flag check
        // decides on HasSystemIdBit alone, and the header byte is read in every case.
        return false;
    }

    /** Whether fields must be reacquired before the flag is cleared; always false. */
    private boolean needsRelocation() {
        // writeRef consults this before clearing the no-reference flag; with false, the flag is
        // cleared on the slot already located.
        return false;
    }

    /** Length of the header; always 1. */
    private static int oneHeaderLen(final byte[] data, final int start) {
        // Every field position is computed as start plus this one header byte.
        return 1;
    }

    /** Read Ref. */
    private ObjectRef readRef() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        // Read-only page data is enough here, since nothing in the record changes.
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot table entry at offset holds the record start, and the two bytes just before it
        // hold the end, so the record spans start up to end.
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        // A span whose end is not after its start is rejected with a MinetraException that names
        // the class, page id and slot.
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // For header byte -128, the target is this object's page-and-slot plus the relative
            // difference unpacked after the header. Otherwise getForwardedOid supplies it, and all
            // later reads use the target slot's bytes.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // With the flag set, no reference bytes exist, so null is returned before anything past
        // the header is read.
        if (hasNoHeader(data, start) || (data[start] & HasSystemIdBit) != 0) {
            return null;
        }
        int fs = start;
        // The reference, when present, is a packed long immediately after the header byte.
        fs += oneHeaderLen(data, start);
        assert fs < end;
        final long d = unpackLong(data, fs);
        // The stored value is turned into a signed difference with getRelDiff and added to this
        // object's own page-and-slot. It pairs with writeRef, which stores getAbsDiff of target
        // minus self; for a target 3 slots on, the result is this page-and-slot plus 3.
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return ObjectRef.createRef(idpage, idslot);
    }

    /** Read Ref Checked. */
    private ObjectRef readRefChecked() {
        // Read authority is checked before any page bytes are touched.
        checkReadAuthority();
        return readRef();
    }

    /** Read Ref Unchecked. */
    ObjectRef getRef() {
        // This skips checkReadAuthority; addAllReferences reaches the reference through it.
        return readRef();
    }

    /** Write Ref. */
    private void writeRef(final ObjectRef value) {
        com.minetra.kernel.Page slotpage = getPage();
        // Writable data is taken up front because the record may be resized and rewritten below.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs;
        int oldlen = 0;
        // fo stays 0 and oldlen stays 0 when no reference is stored yet, so the non-null branch
        // inserts the reference bytes fresh.
        int fo = 0;
        // When the flag shows no reference, it is cleared first so that later parsing expects a
        // packed reference after the header.
        if (hasNoHeader(data, start) || (data[start] & HasSystemIdBit) != 0) {
            if (needsRelocation()) {
                // reacquire fields after possible move.
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page
                        .readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "(" + this.getPageid() + ", "
                                    + this.getSlot() + ")");
                } else if (data[start] <= -127) {
                    // forwarded, follow to the real slot
                    final long refps = data[start] == -128? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                            27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data,
                            offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data,
                            offset - 2);
                    assert end > start;
                }
            }
            // reset the no-reference flag
            data[start] &= ~HasSystemIdBit;
        } else {
            // An existing reference is located, and its packed length becomes oldlen, so that the
            // record can be resized by the difference.
            fs = start;
            fs += oneHeaderLen(data, start);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // A null value sets the flag again. If no reference existed, clearing the flag above and
        // setting it here leave the header unchanged.
        if (value == null) {
            fs = start;
            data[fs] |= HasSystemIdBit;
            // shrinkObject removes the old reference's bytes at fo, so the code and the name move
            // back to right after the header.
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            // diff must be nonzero
            final long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference would make the record refer to its own page and slot, which the
            // assert excludes.
            assert diff != 0 : diff;
            // getAbsDiff gives the value that packLong stores, and its packed width is what drives
            // the resize below.
            final long d = getAbsDiff(diff);
            // fo of 0 means no reference existed, so the insertion point is right after the
            // header.
            if (fo == 0) {
                fs = start;
                fs += oneHeaderLen(data, start);
                fo = fs;
            }
            // adjust reference if needed
            final int len = packedLongLen(d);
            if (len < oldlen) { // ghost space
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) { // enlarge by pushing
                // When enlarge returns true the record may have moved, so every earlier offset is
                // stale. The slot is located again, and the forwarding check is repeated.
                if (enlarge(data, slot, fo, len - oldlen)) {
                    // reacquire fields after possible move.
                    final int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data,
                            offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data,
                            offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                getClass().getName() + "(" + this.getPageid()
                                        + ", " + this.getSlot() + ")");
                    } else if (data[start] <= -127) {
                        // forwarded, follow to the real slot
                        final long refps = data[start] == -128? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                                27) : slot;
                        offset = getOffset(data, slot);
                        start = com.minetra.kernel.Page.readUnsignedShort(data,
                                offset);
                        end = com.minetra.kernel.Page
                                .readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    // fo is restored from its distance to start, which stays the same when the
                    // record is relocated.
                    fo = start + relative;
                }
            }
            // The packed reference is written into exactly the len bytes now available at fo.
            packLong(data, fo, d);
        }
    }

    /** Write Ref Checked. */
    private void setRefChecked(final ObjectRef value) {
        // Write authority is checked before the record is changed.
        checkWriteAuthority();
        writeRef(value);
    }

    /**
     * Write ref Unchecked.
     */
    void setRef(final ObjectRef value) {
        // This skips checkWriteAuthority; DeserializeFrame uses it to store the rebuilt reference.
        writeRef(value);
    }

    /** Read Code Raw. */
    private int readCodeRaw() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The code follows the header and, only when the no-reference bit is clear, the packed
        // reference. packedLongLen reads that reference's width, so the skip works for any width.
        int fs = start;
        fs += oneHeaderLen(data, start);
        if (!hasNoHeader(data, start) && (data[start] & HasSystemIdBit) == 0) {
            fs += packedLongLen(data, fs);
        }
        assert fs < end;
        // The code is decoded from its packed form at the computed offset.
        return unpackInt(data, fs);
    }

    /** Read Code Checked. */
    private int getCode() {
        checkReadAuthority();
        return readCodeRaw();
    }

    /** Read Code Unchecked. */
    int readCodeUnchecked() {
        // This skips checkReadAuthority and returns the same value as getCode.
        return readCodeRaw();
    }

    /** Write Code Raw. */
    private void writeCodeRaw(final int value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += oneHeaderLen(data, start);
        if (!hasNoHeader(data, start) && (data[start] & HasSystemIdBit) == 0) {
            fs += packedLongLen(data, fs);
        }
        int fo = fs;
        assert fo < end;
        // Comparing the old and new packed widths decides whether the record shrinks or grows at
        // fo. The name bytes that follow the code therefore shift instead of being overwritten: a
        // code whose packed form grows from 1 to 2 bytes enlarges the record by 1.
        final int oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);
        if (len < oldlen) { // ghost space
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) { // enlarge by pushing
            // As in writeRef, a true result from enlarge forces the slot to be located again, and
            // fo is restored from its offset relative to start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                // reacquire fields after possible move.
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page
                        .readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "(" + this.getPageid() + ", "
                                    + this.getSlot() + ")");
                } else if (data[start] <= -127) {
                    // forwarded, follow to the real slot
                    final long refps = data[start] == -128? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                            27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data,
                            offset);
                    end = com.minetra.kernel.Page
                            .readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // packInt writes the code into exactly the width made available above.
        packInt(data, fo, value);
    }

    /** Write Code Checked. */
    private void setCode(final int value) {
        // Write authority is checked before the code is changed.
        checkWriteAuthority();
        writeCodeRaw(value);
    }

    /** Write Code Unchecked. */
    private void writeCodeUnchecked(final int value) {
        // This skips checkWriteAuthority; DeserializeFrame uses it to store the deserialized code.
        writeCodeRaw(value);
    }

    /** Read String Raw. */
    private String readNameRaw() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += oneHeaderLen(data, start);
        if (!hasNoHeader(data, start) && (data[start] & HasSystemIdBit) == 0) {
            fs += packedLongLen(data, fs);
        }
        // Skipping the code's packed width leaves fs at the first name byte.
        fs += packedIntLen(data, fs);
        // The name has no stored length; it runs from fs to the record end.
        final int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // A zero first byte with bytes remaining marks an 8-byte big-string id. When fs equals
        // end, the name is empty, and decodeString gets an empty range.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = getBigStringId(data, fs);
            // The out-of-line string is loaded through the session by its id.
            return unpackBigString(getSession(), stringId);
        }
        // An inline name is decoded from the bytes between fs and the record end.
        return com.minetra.kernel.Page.decodeString(data, fs, stringend);
    }

    /** Read String Checked. */
    private String getName() {
        checkReadAuthority();
        return readNameRaw();
    }

    /** Read String Unchecked. */
    String readNameUnchecked() {
        // This skips checkReadAuthority and returns the same value as getName.
        return readNameRaw();
    }

    /** Write String Raw. */
    private void writeNameRaw(final String value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip header, reference and code
        long wasBigString = 0L;
        // wasBigString stays 0 unless the current name is found to be stored out of line, and it
        // selects between repacking, deleting or doing neither below.
        int stringlength, stringstart;
        int fs = start;
        fs += oneHeaderLen(data, start);
        if (!hasNoHeader(data, start) && (data[start] & HasSystemIdBit) == 0) {
            fs += packedLongLen(data, fs);
        }
        fs += packedIntLen(data, fs);
        int oldlen;
        int fo = fs;
        // determine if bigString
        stringlength = end - fo;
        // The old length is everything from the name start to the record end, which is 8 for a
        // big-string id.
        stringstart = fo;
        oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // The current name's form is detected here by the same zero-first-byte test that
        // readNameRaw uses.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        // The half-page rule from create picks the new form, and an out-of-line name needs only
        // the 8 id bytes in the record.
        int len = com.minetra.kernel.Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        // The record is resized by the difference between the new and old name lengths. For a big
        // string replacing a big string, both are 8, and nothing moves.
        if (len < oldlen) { // ghost space
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) { // enlarge by pushing
            // A move reported by enlarge requires locating the slot again and recomputing fo
            // before the name is written.
            if (enlarge(data, slot, fo, len - oldlen)) {
                // reacquire fields after possible move.
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page
                        .readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "(" + this.getPageid() + ", "
                                    + this.getSlot() + ")");
                } else if (data[start] <= -127) {
                    // forwarded, follow to the real slot
                    final long refps = data[start] == -128? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                            27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data,
                            offset);
                    end = com.minetra.kernel.Page
                            .readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        if (bigString) {
            // An existing big string is repacked under its current id, so the 8 id bytes in the
            // record stay valid and are not rewritten.
            if (wasBigString != 0) {
                // repack big string
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // A new big string's id is written at fo into page data fetched again after
                // packBigString, as create also does.
                long stringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else { // not a bigString
            // When an inline name replaces a big string, the old string is deleted first, and the
            // page data is fetched again before the inline bytes are written.
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            // The inline name fills the bytes from fo to the record end, which the resize has made
            // exactly len long.
            com.minetra.kernel.Page.writeString(data, fo, value);
        }
    }

    /** Write String Checked. */
    private void setName(final String value) {
        // Write authority is checked before the name is changed.
        checkWriteAuthority();
        this.writeNameRaw(value);
    }

    /** Write String Unchecked. */
    private void writeNameUnchecked(final String value) {
        writeNameRaw(value);
    }

    /** Delete BigStrings that may be part of this object */
    @Override
    protected void deleteAnyBigStrings() {
        // The name field is located the same way the readers find it. Only an out-of-line name
        // needs work, since an inline name's bytes live in the slot itself.
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs;
        // skip header, reference and code
        int stringlength, stringstart;
        // The header, the reference when the flag is clear, and the code are skipped to reach the
        // name.
        fs = start + oneHeaderLen(data, start);
        if (!hasNoHeader(data, start) && (data[start] & HasSystemIdBit) == 0) {
            fs += packedLongLen(data, fs);
        }
        fs += packedIntLen(data, fs);
        stringstart = fs;
        stringlength = end - stringstart;
        assert stringstart <= end;
        // Only a big-string id in the name position triggers deleteBigString on the owner's id.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Returns this object as seen from another session, after flushing its
     * page.
     *
     * @param session session to read object from
     * @return the same object in another session.
     */
    public ObjectRef cloneTo(final Session session) {
        // The page is flushed before the other session fetches the page with the same page id.
        final com.minetra.kernel.Page origPage = getPage();
        origPage.flush();
        final com.minetra.kernel.Page clonePage = session.getPage(origPage
                .getPageId());
        // The slot number is reused unchanged, so the result addresses the same slot in the other
        // session's copy of the page.
        return createRef(clonePage, getSlot());
    }

    @Override
    protected com.minetra.core.SerialFrame serializeFields(final com.minetra.core.DataStreamWriter serializer,
                                            com.minetra.core.SerialFrame stack) throws IOException {
        int fs;
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + this.getPageid() + ", "
                            + this.getSlot() + ")");
        } else if (data[start] <= -127) {
            // forwarded, follow to the real slot
            final long refps = data[start] == -128? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data,
                    27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // write header
        fs = start;
        // The header byte is written as stored, including the no-reference flag, which
        // deserializeFields reads back first.
        if (!hasNoHeader(data, start)) {
            final int value = data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        // get Reference
        if (!hasNoHeader(data, start)
                && (data[start] & HasSystemIdBit) == 0) {
            // The reference is decoded as in readRef, and fs moves past its packed bytes so that
            // the frame starts reading at the code.
            final long d = unpackLong(data, fs);
            fs += packedLongLen(d);
            final long diff = getRelDiff(d);
            final long id = getPageAndSlot() + diff;
            final com.minetra.kernel.Page idpage = getPageFromPS(id);
            final int idslot = getSlotFromPS(id);
            final ObjectRef value = ObjectRef.createRef(idpage, idslot);
            // The frame for the code and the name records the slot's start, end and current
            // position for later use.
            stack = new NamedRefNode.ValueSerializeFrame(slotpage,
                    start, end, fs,
                    stack);
            // The referenced object's serialize step is pushed on top of the frame for the code
            // and the name.
            stack = new com.minetra.core.ObjectSerializeStep(value, stack);
        } else {
            // Without a reference, only the frame for the code and the name is pushed.
            stack = new NamedRefNode.ValueSerializeFrame(slotpage, start,
                    end, fs, stack);
        }
        return stack;
    }

    /**
     * Continuation frame to finish serialization.
     */
    private class ValueSerializeFrame extends com.minetra.core.PageSlotBase {
        ValueSerializeFrame(final com.minetra.kernel.Page slotpage,
                final int start, final int end, final int fs,
                final com.minetra.core.SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(final com.minetra.core.DataStreamWriter serializer,
                                               final com.minetra.core.SerialFrame stack) throws IOException {
            // The page data is read again when the step runs.
            byte[] data = slotPage.getDataReadOnly();
            // code
            assert freeSlots < end;
            // freeSlots serves as the read cursor, and the code's packed bytes are copied raw, not
            // decoded.
            int len = NamedRefNode.packedIntLen(data, freeSlots);
            serializer.writeRawBytes(data, freeSlots, len);
            freeSlots += len;
            // now add stuff for value
            final int valuestart = freeSlots;
            // The name length is everything from the cursor to the record end.
            int valuelength = end - valuestart;
            assert valuestart <= end;
            // A big-string id is expanded to the string's content through serializeBigString, so
            // the stream carries the name and not the id.
            if (data[valuestart] == 0 && valuelength > 0) {
                assert valuelength == 8;
                final long stringId = NamedRefNode.getBigStringId(data, valuestart);
                NamedRefNode.serializeBigString(serializer, NamedRefNode.this.getSession(), stringId);
            } else {// not big string
                // An inline name's stored bytes are written directly, without decoding.
                serializer.writeUtf8Bytes(data, valuestart, valuelength);
            }
            freeSlots += valuelength;
            // The post-processing hook runs after the last field, once the cursor has passed the
            // whole record.
            NamedRefNode.this.serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(final com.minetra.core.Deserializer deserializer,
                                               com.minetra.core.DeserializeStep stack)
            throws IOException {
        // These one-element arrays are shared with DeserializeFrame, so the frame can test the
        // header flag after this method returns.
        byte[] flags = new byte[1];
        int[] bytePos = new int[1];
        final byte flagByte = deserializer.readByte();
        bytePos[0] = 0;
        flags[0] = flagByte;
        Session session = deserializer.getSession();
        // The initial allocation covers the header, one byte for a reference when the flag is
        // clear, and one for the code. A header with the flag clear gives 3 bytes, and one with
        // the flag set gives 2.
        int len = 1; // header
        if ((flags[bytePos[0]] & HasSystemIdBit) == 0) {
            len += 1; // reserve enough for Short DiffId
        }
        // The name gets no space here; the writers in DeserializeFrame grow the record to fit the
        // code and the name.
        len += 1; // code
        final com.minetra.core.StoredObject owner = deserializer.currentOwner();
        // The new record is allocated relative to the page id of the deserializer's current owner.
        long ps = allocateObject(session, owner.getPageid(), len);
        com.minetra.kernel.Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // The header byte read from the stream is copied into the record's first byte.
        for (int i = 0; i < 1; i++) {
            data[start + 0] = flags[0];
        }
        // Binding this object to the new slot makes the later setRef and write calls in
        // DeserializeFrame update this record.
        setPageAndSlot(page, slot);
        if ((flags[bytePos[0]] & HasSystemIdBit) == 0) {
            // A type byte of -128 marks a null reference in the stream, and the frame then stores
            // no reference.
            final int type = deserializer.readByte();
            if (type == -128) {
                stack = new NamedRefNode.DeserializeFrame(null,
                        flags,
                        bytePos, stack);
            } else {
                // A reference value is created for the type byte read from the stream.
                final ObjectRef value = ObjectRef.createTypedRef(null, 0,
                        type);
                stack = new NamedRefNode.DeserializeFrame(value,
                        flags, bytePos,
                        stack);
                // An ObjectDeserializeStep for the same value is pushed above the frame.
                stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
            }
        } else {
            // With the flag set, the stream carries no reference type byte, and only the frame is
            // pushed.
            stack = new NamedRefNode.DeserializeFrame(null, flags, bytePos,
                    stack);
        }
        return stack;
    }

    /**
     * Continuation frame to finish deserialization.
     */
    private class DeserializeFrame extends com.minetra.core.DeserializeStep {
        /**
         * reference is null either when the flag is set or when the stream marked a null
         * reference.
         */
        private final ObjectRef reference;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFrame(final ObjectRef value, final byte[] flags,
                final int[] bytePos, final com.minetra.core.DeserializeStep stack) {
            super(stack);
            reference = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(final com.minetra.core.Deserializer deserializer,
                                             final com.minetra.core.DeserializeStep stack) throws IOException {
            // setRef runs when a reference exists or the flag is clear. With a null reference and
            // the flag clear, it sets the no-reference bit and removes the bytes parsed as a
            // reference.
            if (reference != null || (flags[bytePos[0]] & HasSystemIdBit) == 0) {
                NamedRefNode.this.setRef(reference);
            }
            // The code and the name are read in the order that serializeStep wrote them, and each
            // writer resizes the record to fit.
            final int value = deserializer.readInt();
            NamedRefNode.this.writeCodeUnchecked(value);
            // readString returns the full name, so writeNameUnchecked decides again between inline
            // and big-string storage.
            final String name = deserializer.readString();
            NamedRefNode.this.writeNameUnchecked(name);
            // The post-processing hook runs after every field has been stored.
            NamedRefNode.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    @Override
    public void addAllReferences(final Set<Long> seen,
        final Collection<com.minetra.core.StoredObject> objectsToProcess)
    {

        // getRef skips the authority check and gives null when the no-reference bit is set. That
        // value is passed to addReference together with the seen set.
        final ObjectRef object = this.getRef();
        addReference(seen, objectsToProcess, object);

        // References beyond this record's own field are added through addNonXodObjectReferences.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public com.minetra.core.StoredObject cloneObjectTo(final Session s) {
        // This delegates to cloneTo, so the same page flush and slot reuse apply.
        return this.cloneTo(s);
    }
}
