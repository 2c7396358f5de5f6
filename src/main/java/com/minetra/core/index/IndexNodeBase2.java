/*
 * Stores and edits the fields of a concurrent-index record packed into one slot of a page. The
 * record holds a type byte and a flag byte, then variable-length packed fields in fixed order:
 * rootpage, keytype, valuetype and valuesize, followed by the optional numberOfKeys,
 * numberOfNodes, numberOfIndexedNodes and keyTypeListHead. Each accessor first resolves the slot
 * to its record, following one forwarding stub when the first byte is -128 or -127, then walks
 * past the earlier fields by their packed lengths to find its own. An optional field takes no
 * bytes while its flag bit is set and reads back as -1 or null; writers insert or remove bytes
 * with enlarge and shrinkObject, and re-resolve the record when enlarge returns true. Public
 * getters and setters check read or write authority before the private routines, while the restore
 * methods skip that check and serve deserializeFields, which rebuilds a record from a stream that
 * serializeFields writes in the same order.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.ReadTask;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for ConcurrentIndex records: it wraps a page and slot and turns each logical field into
 * byte edits on that slot, and create builds a new record and returns a ConcurrentIndex over it.
 */
abstract class IndexNodeBase2 extends IndexBase {
    IndexNodeBase2(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Sizes the record before allocating: two header bytes, the packed lengths of rootPage,
     * keyType and valueSize, and one byte each for valuetype and the three counters; the list head
     * adds nothing since it starts null. Example: if rootPage packs to 3 bytes and keyType and
     * valueSize to 1 each, the offsets come out as rootpage 2, keytype 5, valuetype 6, valuesize
     * 7, counters 8, 9 and 10, and 11 bytes are requested, which is also where the head would
     * begin.
     */
    public static ConcurrentIndex create(SegmentBackedNode owner, int type, long rootPage, int keyType, int valueSize) {
        final Session session = owner.getSession();
        int len = 2;
        final int offsetRootpage = len;
        len += packedLongLen(rootPage);
        final int offsetKeytype = len;
        len += packedIntLen(keyType);
        final int offsetValuetype = len;
        len += 1;
        final int offsetValuesize = len;
        len += packedIntLen(valueSize);
        final int offsetNumberOfKeys = len;
        len += 1;
        final int offsetNumberOfNodes = len;
        len += 1;
        final int offsetNumberOfIndexedNodes = len;
        len += 1;
        final int offsetKeyTypeListHead = len;
        // The record is allocated with the owner's page id as input, and the returned
        // page-and-slot value is split into page and slot by the two helpers below.
        final long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = getOffset(data, slot);
        // The slot table entry at offset gives the record's start within the page data.
        int start = Page.readUnsignedShort(data, offset);
        // Only the low seven bits of type are kept, so the first byte is never negative; readers
        // treat -128 and -127 in that byte as forwarding stubs, which a freshly created record
        // therefore never matches.
        data[start] = 0;
        data[start] |= (type & 0x7f);
        // Flag byte: 0x40, 0x20 and 0x10 mark numberOfKeys, numberOfNodes and numberOfIndexedNodes
        // absent, and 0x80 marks the list head null. Starting at 15 leaves the three counter bits
        // clear, so readers treat the counter bytes reserved above as stored values.
        data[start + 1] = 15;
        // Fields are written at the offsets computed above, relative to start; valuetype and the
        // counter bytes are not written here.
        packLong(data, start + offsetRootpage, rootPage);
        packInt(data, start + offsetKeytype, keyType);
        packInt(data, start + offsetValuesize, valueSize);
        // the key type list head starts out as null
        data[start + 1] |= 0x80;
        return new ConcurrentIndex(page, slot);
    }
    
    /**
     * Looks up the page whose id getOwnerId returns in this object's session and wraps slot 0 of
     * it as a SegmentBackedNode.
     */
    SegmentBackedNode getOwner2() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.wrap(page, 0);
    }
    
    /** Virtual field rootpage */
    private long readRootpage() {
        // Reads begin with checkInterrupt and use the read-only page view; the write routines
        // below use the read-write view and skip checkInterrupt.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot table keeps the record's start at offset and its end two bytes below; an end
        // not past the start means the slot is empty, reported as error 104 with the class name,
        // page id and slot.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            // As signed bytes, -128 and -127 are the only values at or below (byte)0x81, so this
            // catches both kinds of forwarding stub. With -128 the stub carries a packed relative
            // difference added to this object's page-and-slot; otherwise getForwardedOid supplies
            // the target. Only one hop is followed, and the target's start and end replace the
            // stub's.
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // The first two bytes are the type and flag bytes, so rootpage always begins at start
            // + 2; the assert checks that it lies inside the record.
            int fs = start;
            fs += 2;
            assert fs < end;
            return unpackLong(data, fs);
        }
    }
    /**
     * Public read of rootpage: read authority is checked before the raw read.
     */
    long getRootpage() {
        checkReadAuthority();
        return readRootpage();
    }
    /** Virtual field rootpage */
    private void writeRootpage(long value) {
        // Resolution of the slot and any forwarding stub matches the reader, but every page is
        // taken through the read-write view because bytes are changed in place.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 2;
            fo = fs;
            assert fo < end;
            // Fields are packed with variable length, so a new value may need fewer or more bytes
            // than the old one: fewer bytes are cut out at fo with shrinkObject, more are opened
            // with enlarge, and an equal length is overwritten in place. Example: replacing a
            // value that packs to 2 bytes with one that packs to 4 enlarges by 2.
            oldlen = packedLongLen(data, fo);
            final int len = packedLongLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // A true result from enlarge is handled as the record having moved: the distance
                // of fo from start is kept, the slot is resolved again from getPage and getSlot,
                // including any forwarding stub, and fo is rebuilt from the new start. Without
                // this, packLong would write at the old position.
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    } else {
                        if (data[start] <= (byte)0x81) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);;
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                    }
                    // Example: if fo was start + 2 and the record now starts at 300, the field is
                    // written at 302.
                    fo = start + relative;
                }
            }
            // The space at fo now matches the packed length of value exactly, so packing cannot
            // overrun the next field.
            packLong(data, fo, value);
        }
    }
    /**
     * Write authority is checked before the byte edit.
     */
    void setRootpage(long value) {
        checkWriteAuthority();
        writeRootpage(value);
    }
    /**
     * Restore skips the authority check; deserializeFields calls it while rebuilding a record.
     */
    private void restoreRootpage(long value) {
        writeRootpage(value);
    }
    
    /** Virtual field keytype */
    private int readKeytype() {
        // keytype follows rootpage, so its offset is start + 2 plus rootpage's packed length,
        // measured from the stored bytes themselves.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            fs += 2;
            fs += packedLongLen(data, fs);
            assert fs < end;
            return unpackInt(data, fs);
        }
    }
    /**
     * Read authority is checked, then keytype is decoded as a packed int.
     */
    @Override
    int getKeytype() {
        checkReadAuthority();
        return readKeytype();
    }
    /** Virtual field keytype */
    private void writeKeytype(int value) {
        // Same resize-and-relocate sequence as writeRootpage, with fo placed after rootpage and
        // the old and new lengths measured as packed ints.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 2;
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedIntLen(data, fo);
            final int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    } else {
                        if (data[start] <= (byte)0x81) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);;
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                    }
                    fo = start + relative;
                }
            }
            packInt(data, fo, value);
        }
    }
    /**
     * Called only from deserializeFields in this class, without the authority check.
     */
    private void restoreKeytype(int value) {
        writeKeytype(value);
    }
    /** Virtual field valuetype */
    private void writeValuetype(int value) {
        // valuetype is the third field, after rootpage and keytype. It is stored as a packed int
        // even though create counted a single byte for it; enlarge widens the record when the
        // packed form is longer.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 2;
            fs += packedLongLen(data, fs);
            // Skipping keytype by its own packed length keeps this offset right whatever value
            // keytype holds.
            fs += packedIntLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedIntLen(data, fo);
            final int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    } else {
                        if (data[start] <= (byte)0x81) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);;
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                    }
                    fo = start + relative;
                }
            }
            packInt(data, fo, value);
        }
    }
    /**
     * Used by deserializeFields, which has no authority check on this path.
     */
    private void restoreValuetype(int value) {
        writeValuetype(value);
    }
    
    /** Virtual field valuesize */
    private int readValuesize() {
        // valuesize sits after rootpage, keytype and valuetype, and each of these is skipped by
        // its packed length.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            fs += 2;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            assert fs < end;
            return unpackInt(data, fs);
        }
    }
    /**
     * Public read of valuesize, guarded by read authority.
     */
    int getValuesize() {
        checkReadAuthority();
        return readValuesize();
    }
    /** Virtual field valuesize */
    private void writeValuesize(int value) {
        // Fourth fixed field; resized in place like the other fixed fields, with the record
        // re-resolved if enlarge returns true.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            int fs = start;
            fs += 2;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedIntLen(data, fo);
            final int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    } else {
                        if (data[start] <= (byte)0x81) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);;
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                    }
                    fo = start + relative;
                }
            }
            packInt(data, fo, value);
        }
    }
    private void restoreValuesize(int value) {
        writeValuesize(value);
    }
    
    /** Virtual field numberOfKeys */
    private long readNumberOfKeys() {
        // numberOfKeys is the first optional field: with flag bit 0x40 set no bytes are stored and
        // -1 is returned, so -1 cannot be kept as a real count.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            if ((data[start + 1] & 0x40) != 0) {
                return -1L;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                assert fs < end;
                // When stored, it follows the four fixed fields as a packed long.
                return unpackLong(data, fs);
            }
        }
    }
    /**
     * Read authority first; a result of -1 means the count is absent.
     */
    @Override
    long getNumberOfKeys() {
        checkReadAuthority();
        return readNumberOfKeys();
    }
    /** Virtual field numberOfKeys */
    private void writeNumberOfKeys(long value) {
        // Four cases. Absent to -1: the bit is cleared and then set again, and nothing is resized.
        // Absent to a value: the bit is cleared, fo stays 0 so the offset is computed below,
        // oldlen is 0 and enlarge inserts the whole packed length. Present to -1: the bit is set
        // and all oldlen bytes are cut out. Present to a value: an ordinary resize.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            // Clearing the bit before the new value is examined is harmless, because the -1 branch
            // below sets it again and every other branch stores bytes.
            if ((data[start + 1] & 0x40) != 0) {
                data[start + 1] &= ~0x40;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fo = fs;
                assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            // -1 is the absent marker, so it is never packed; any stored bytes are removed and
            // later fields close up behind it.
            if (value == -1L) {
                data[start + 1] |= 0x40;
                if (oldlen != 0) {
                    shrinkObject(data, slot, fo, oldlen);
                }
            } else {
                // fo is still 0 only when the field was absent, since a real offset is at least
                // start + 2 and so never 0.
                if (fo == 0) {
                    int fs = start;
                    fs += 2;
                    fs += packedLongLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fo = fs;
                }
                // Example: an absent count set to a value that packs to 1 byte has oldlen 0 and
                // len 1, so enlarge opens 1 byte at fo.
                final int len = packedLongLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                        } else {
                            if (data[start] <= (byte)0x81) {
                                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                                slotpage = getPageFromPS(refps);;
                                data = slotpage.getDataReadWrite();
                                slot = getSlotFromPS(refps);
                                assert slot < Page.readUnsignedShort(data, 27) : slot;
                                offset = getOffset(data, slot);
                                start = Page.readUnsignedShort(data, offset);
                                end = Page.readUnsignedShort(data, offset - 2);
                                assert end > start;
                            }
                        }
                        fo = start + relative;
                    }
                }
                packLong(data, fo, value);
            }
        }
    }
    /**
     * Setting -1 through here removes the count from the record.
     */
    void setNumberOfKeys(long value) {
        checkWriteAuthority();
        writeNumberOfKeys(value);
    }
    private void restoreNumberOfKeys(long value) {
        writeNumberOfKeys(value);
    }
    
    /** Virtual field numberOfNodes */
    private long readNumberOfNodes() {
        // numberOfNodes uses bit 0x20 for absence, and its position depends on whether
        // numberOfKeys is stored: with bit 0x40 clear, numberOfKeys' packed length is skipped too.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            if ((data[start + 1] & 0x20) != 0) {
                return -1L;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                // Example: with numberOfKeys absent the count starts right after valuesize; with
                // it stored and packing to 2 bytes, it starts two bytes later.
                if ((data[start + 1] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                assert fs < end;
                return unpackLong(data, fs);
            }
        }
    }
    /**
     * Read authority first; -1 reports an absent count.
     */
    @Override
    long getNumberOfNodes() {
        checkReadAuthority();
        return readNumberOfNodes();
    }
    /** Virtual field numberOfNodes */
    private void writeNumberOfNodes(long value) {
        // Same four-case pattern as writeNumberOfKeys under bit 0x20. The offset skips
        // numberOfKeys only while bit 0x40 is clear, so both flags are read from the record as it
        // stands.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            if ((data[start + 1] & 0x20) != 0) {
                data[start + 1] &= ~0x20;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                fo = fs;
                assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            // Dropping the bytes keeps numberOfIndexedNodes and the list head directly after the
            // previous stored field, which their readers rely on when skipping.
            if (value == -1L) {
                data[start + 1] |= 0x20;
                if (oldlen != 0) {
                    shrinkObject(data, slot, fo, oldlen);
                }
            } else {
                // Recomputed from the current flags; bit 0x20, cleared above, plays no part in
                // this walk.
                if (fo == 0) {
                    int fs = start;
                    fs += 2;
                    fs += packedLongLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += packedLongLen(data, fs);
                    }
                    fo = fs;
                }
                final int len = packedLongLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                        } else {
                            if (data[start] <= (byte)0x81) {
                                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                                slotpage = getPageFromPS(refps);;
                                data = slotpage.getDataReadWrite();
                                slot = getSlotFromPS(refps);
                                assert slot < Page.readUnsignedShort(data, 27) : slot;
                                offset = getOffset(data, slot);
                                start = Page.readUnsignedShort(data, offset);
                                end = Page.readUnsignedShort(data, offset - 2);
                                assert end > start;
                            }
                        }
                        fo = start + relative;
                    }
                }
                packLong(data, fo, value);
            }
        }
    }
    /**
     * Write authority first; -1 marks the count absent.
     */
    void setNumberOfNodes(long value) {
        checkWriteAuthority();
        writeNumberOfNodes(value);
    }
    /**
     * Deserialization path, without an authority check.
     */
    private void restoreNumberOfNodes(long value) {
        writeNumberOfNodes(value);
    }
    
    /** Virtual field numberOfIndexedNodes */
    private long readNumberOfIndexedNodes() {
        // numberOfIndexedNodes, flagged by 0x10, comes after whichever of numberOfKeys and
        // numberOfNodes are stored.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            if ((data[start + 1] & 0x10) != 0) {
                return -1L;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                // numberOfNodes is skipped only when bit 0x20 is clear, in the same way
                // numberOfKeys was skipped above.
                if ((data[start + 1] & 0x20) == 0) {
                    fs += packedLongLen(data, fs);
                }
                assert fs < end;
                return unpackLong(data, fs);
            }
        }
    }
    /**
     * Read authority first; -1 reports an absent count.
     */
    @Override
    long getNumberOfIndexedNodes() {
        checkReadAuthority();
        return readNumberOfIndexedNodes();
    }
    /** Virtual field numberOfIndexedNodes */
    private void writeNumberOfIndexedNodes(long value) {
        // Same four-case pattern under bit 0x10, skipping both earlier optional counters when they
        // are stored.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            if ((data[start + 1] & 0x10) != 0) {
                data[start + 1] &= ~0x10;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += packedLongLen(data, fs);
                }
                fo = fs;
                assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            // Removing these bytes leaves the list head reference, if any, right after the last
            // stored counter.
            if (value == -1L) {
                data[start + 1] |= 0x10;
                if (oldlen != 0) {
                    shrinkObject(data, slot, fo, oldlen);
                }
            } else {
                if (fo == 0) {
                    int fs = start;
                    fs += 2;
                    fs += packedLongLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += packedLongLen(data, fs);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                        fs += packedLongLen(data, fs);
                    }
                    fo = fs;
                }
                final int len = packedLongLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                        } else {
                            if (data[start] <= (byte)0x81) {
                                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                                slotpage = getPageFromPS(refps);;
                                data = slotpage.getDataReadWrite();
                                slot = getSlotFromPS(refps);
                                assert slot < Page.readUnsignedShort(data, 27) : slot;
                                offset = getOffset(data, slot);
                                start = Page.readUnsignedShort(data, offset);
                                end = Page.readUnsignedShort(data, offset - 2);
                                assert end > start;
                            }
                        }
                        fo = start + relative;
                    }
                }
                packLong(data, fo, value);
            }
        }
    }
    void setNumberOfIndexedNodes(long value) {
        checkWriteAuthority();
        writeNumberOfIndexedNodes(value);
    }
    /**
     * Deserialization path, without an authority check.
     */
    private void restoreNumberOfIndexedNodes(long value) {
        writeNumberOfIndexedNodes(value);
    }
    
    /** Virtual field keyTypeListHead */
    private KeyTypeListNode readKeyTypeListHead() {
        // The list head is the last field and is null when bit 0x80 is set; create sets that bit,
        // so a new record starts with no head.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            if ((data[start + 1] & 0x80) != 0) {
                return null;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += packedLongLen(data, fs);
                }
                // All three optional counters are skipped when stored, leaving fs at the head's
                // packed reference.
                if ((data[start + 1] & 0x10) == 0) {
                    fs += packedLongLen(data, fs);
                }
                assert fs < end;
                // getRelDiff turns the stored number into a difference from this object's
                // page-and-slot; adding the two gives the head's page-and-slot, which is split and
                // wrapped. Example: with this object at P and a difference of 7, the head is
                // wrapped at P + 7.
                long d = unpackLong(data, fs);
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);;
                int idslot = getSlotFromPS(id);
                return KeyTypeListNode.wrap(idpage, idslot);
            }
        }
    }
    /**
     * Read authority first; null means no head is stored.
     */
    @Override
    KeyTypeListNode getKeyTypeListHead() {
        checkReadAuthority();
        return readKeyTypeListHead();
    }
    /**
     * Reads without the read authority check; addAllReferences uses it.
     */
    private KeyTypeListNode peekKeyTypeListHead() {
        return readKeyTypeListHead();
    }
    /** Virtual field keyTypeListHead */
    private void writeKeyTypeListHead(KeyTypeListNode value) {
        // Same pattern as the counters, with bit 0x80 standing for null and a relative reference
        // as the stored value.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);;
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fo = 0;
            if ((data[start + 1] & 0x80) != 0) {
                data[start + 1] &= ~0x80;
            } else {
                int fs = start;
                fs += 2;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    fs += packedLongLen(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += packedLongLen(data, fs);
                }
                fo = fs;
                assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            // Null sets bit 0x80 through fs = start + 1, which is the flag byte, and removes any
            // stored reference bytes.
            if (value == null) {
                int fs = start; fs += 1;
                data[fs] |= 0x80;
                if (oldlen != 0) {
                    shrinkObject(data, slot, fo, oldlen);
                }
            } else {
                // The reference is stored as the difference between the head's page-and-slot and
                // this object's, encoded with getAbsDiff; the reader decodes it with getRelDiff.
                // Example: this object at P and the head at P - 4 give a diff of -4.
                long diff = value.getPageAndSlot() - getPageAndSlot();
                //A reference pointing to itself is not allowed;
                assert diff != 0 : diff;
                long d = getAbsDiff(diff);
                if (fo == 0) {
                    int fs = start;
                    fs += 2;
                    fs += packedLongLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    fs += packedIntLen(data, fs);
                    if ((data[start + 1] & 0x40) == 0) {
                        fs += packedLongLen(data, fs);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                        fs += packedLongLen(data, fs);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                        fs += packedLongLen(data, fs);
                    }
                    fo = fs;
                }
                // The length compared is that of the encoded difference d, not of the head's own
                // page-and-slot.
                final int len = packedLongLen(d);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                        } else {
                            if (data[start] <= (byte)0x81) {
                                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                                slotpage = getPageFromPS(refps);;
                                data = slotpage.getDataReadWrite();
                                slot = getSlotFromPS(refps);
                                assert slot < Page.readUnsignedShort(data, 27) : slot;
                                offset = getOffset(data, slot);
                                start = Page.readUnsignedShort(data, offset);
                                end = Page.readUnsignedShort(data, offset - 2);
                                assert end > start;
                            }
                        }
                        fo = start + relative;
                    }
                }
                // The encoded difference fills exactly the bytes reserved at fo.
                packLong(data, fo, d);
            }
        }
    }
    /**
     * Write authority first; null clears the head.
     */
    void setKeyTypeListHead(KeyTypeListNode value) {
        checkWriteAuthority();
        writeKeyTypeListHead(value);
    }
    /**
     * Used by DeserializeStep to set the head after the node, if any, has been read.
     */
    private void restoreKeyTypeListHead(KeyTypeListNode value) {
        writeKeyTypeListHead(value);
    }
    
    
    /** Returns a clone of this object in another session. */
    @Override
    public ConcurrentIndex cloneObjectTo(final Session session) {
        // The object is identified only by page id and slot, so the clone wraps the page with the
        // same id, fetched from the target session, at the same slot; this session's page is
        // flushed before that lookup.
        final Page origPage = getPage();
        origPage.flush();
        final Page clonePage = session.getPage(origPage.getPageId());
        return new ConcurrentIndex(clonePage, getSlot());
    }
    
    /**
     * Writes the record in layout order: both header bytes, then each stored field's packed bytes
     * copied as they are, skipping the optional counters whose flag bits are set. The head's
     * reference bytes are not written; the head is pushed as its own SerializeObjectStep. Returns
     * the new top of the write-task stack.
     */
    @Override
    protected WriteTask serializeFields(final DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        } else {
            if (data[start] <= (byte)0x81) {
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
            // The type and flag bytes go out first, so whoever reads the stream knows which
            // optional fields follow.
            byte value = (byte)data[fs];
            serializer.writeByte((byte)value);
            fs++;
            value = (byte)data[fs];
            serializer.writeByte((byte)value);
            fs++;
            assert fs < end;
            //rootpage;
            int len = packedLongLen(data, fs);
            // Raw packed bytes are copied, with packedLongLen giving how many belong to rootpage.
            serializer.writeBytes(data, fs, len);
            fs += len;
            assert fs < end;
            //keytype;
            len = packedIntLen(data, fs);
            serializer.writeBytes(data, fs, len);
            fs += len;
            assert fs < end;
            //valuetype;
            len = packedIntLen(data, fs);
            serializer.writeBytes(data, fs, len);
            fs += len;
            assert fs < end;
            //valuesize;
            len = packedIntLen(data, fs);
            serializer.writeBytes(data, fs, len);
            fs += len;
            //numberOfKeys;
            if ((data[start + 1] & 0x40) == 0) {
                // Each optional counter is copied only when its flag bit is clear, matching the
                // bytes the record actually holds.
                assert fs < end;
                len = packedLongLen(data, fs);
                serializer.writeBytes(data, fs, len);
                fs += len;
            }
            //numberOfNodes;
            if ((data[start + 1] & 0x20) == 0) {
                assert fs < end;
                len = packedLongLen(data, fs);
                serializer.writeBytes(data, fs, len);
                fs += len;
            }
            //numberOfIndexedNodes;
            if ((data[start + 1] & 0x10) == 0) {
                assert fs < end;
                len = packedLongLen(data, fs);
                serializer.writeBytes(data, fs, len);
                fs += len;
            }
            //keyTypeListHead;
            if ((data[start + 1] & 0x80) == 0) {
                // fs is moved past the head's reference before SerializeStep captures it, so the
                // captured position is the end of this record's fields.
                long d = unpackLong(data, fs);
                fs += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);;
                slot = getSlotFromPS(id);
                final KeyTypeListNode listHead = KeyTypeListNode.wrap(idpage, slot);
                // The head's SerializeObjectStep is pushed last, so it sits above this record's
                // SerializeStep on the task stack.
                stack = new SerializeStep(slotpage, start, end, fs, stack);
                stack = new SerializeObjectStep(listHead, stack);
            } else {
                // With no head, only the record's own final step is pushed.
                stack = new SerializeStep(slotpage, start, end, fs, stack);
            }
        }
        return stack;
    }
    
    /**
     * Final task for this record: its write calls serializePostProcess on the enclosing object and
     * returns the stack unchanged.
     */
    private class SerializeStep extends SlotPageStep {
        SerializeStep(Page slotpage, int start, int end, int fs, WriteTask next) {
            super(slotpage, start, end, fs, next);
        }
        @Override
        protected WriteTask write(final DataStreamWriter serializer, WriteTask stack) throws IOException {
            slotPage.getDataReadOnly();
            IndexNodeBase2.this.serializePostProcess(serializer);
            return stack;
        }
    }
    
    /**
     * Rebuilds a record from a stream in the order serializeFields writes it: reads both header
     * bytes, allocates a record under the deserializer's current owner, copies the flags in and
     * restores each field through the restore methods, which resize the record as needed. The
     * head, when present, is set by a DeserializeStep pushed onto the read-task stack.
     */
    @Override
    protected ReadTask deserializeFields(final Deserializer deserializer, ReadTask stack) throws IOException {
        int len;
        // The two header bytes are read first because the flag byte decides which optional fields
        // follow in the stream.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i1 = 0; i1 < numflags; i1++) {
            flags[i1] = deserializer.readByte();
        }
        final Session session = deserializer.getSession();
        // The first size counts one byte per stored field after the header; the restore calls then
        // resize each field to its packed length. Example: flags with all four optional bits clear
        // give 2 + 4 + 4 = 10 bytes.
        len = 2;
        //rootpage;
        len += 1;
        //keytype;
        len += 1;
        //valuetype;
        len += 1;
        //valuesize;
        len += 1;
        //numberOfKeys;
        if ((flags[1] & 0x40) == 0) {
            len += 1;
        }
        //numberOfNodes;
        if ((flags[1] & 0x20) == 0) {
            len += 1;
        }
        //numberOfIndexedNodes;
        if ((flags[1] & 0x10) == 0) {
            len += 1;
        }
        //keyTypeListHead;
        if ((flags[1] & 0x80) == 0) {
            len += 1;
        }
        final StoredObject owner = deserializer.currentOwner();
        final long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // The flags must be in place before any restore call, because the writers read them to
        // find offsets and to tell whether an optional field is stored.
        for (int i1 = 0; i1 < numflags; i1++) {
            data[start + i1] = flags[i1];
        }
        // Binds this object to the new page and slot so that the restore calls edit the new
        // record.
        setPageAndSlot(page, slot);
        // Fixed fields are read and restored in layout order; each writer finds its field by
        // skipping the ones before it, which earlier restores have already sized.
        long value = deserializer.readLong();
        restoreRootpage(value);
        int value2 = deserializer.readInt();
        restoreKeytype(value2);
        int value3 = deserializer.readInt();
        restoreValuetype(value3);
        int value4 = deserializer.readInt();
        restoreValuesize(value4);
        //numberOfKeys;
        if ((flags[1] & 0x40) == 0) {
            long v = deserializer.readLong();
            restoreNumberOfKeys(v);
        }
        //numberOfNodes;
        if ((flags[1] & 0x20) == 0) {
            long v = deserializer.readLong();
            restoreNumberOfNodes(v);
        }
        //numberOfIndexedNodes;
        if ((flags[1] & 0x10) == 0) {
            long v = deserializer.readLong();
            restoreNumberOfIndexedNodes(v);
        }
        //keyTypeListHead;
        if ((flags[1] & 0x80) == 0) {
            // A type byte of -128 means the head is restored as null; any other value creates a
            // KeyTypeListNode of that type, and its DeserializeObjectStep is pushed above the
            // DeserializeStep that will store it as the head.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializeStep(null, flags, stack);
            } else {
                final KeyTypeListNode node = KeyTypeListNode.newInstance(null, 0, type);
                stack = new DeserializeStep(node, flags, stack);
                stack = new DeserializeObjectStep(node, stack);
            }
        } else {
            // Flag 0x80 set: the head stays null, restored as such by the DeserializeStep.
            stack = new DeserializeStep(null, flags, stack);
        }
        return stack;
    }
    
    /**
     * Carries the head node, or null, along with the flag bytes until the head's own data has been
     * read.
     */
    private class DeserializeStep extends ReadTask {
        private final KeyTypeListNode keyTypeListHead;
        private final byte[] flags;
        DeserializeStep(KeyTypeListNode value, byte[] flags, ReadTask stack) {
            super(stack);
            keyTypeListHead = value;
            this.flags = flags;
        }
        @Override
        protected ReadTask advance(Deserializer deserializer, ReadTask stack) throws IOException {
            // With no node, the head is restored as null, which marks it absent.
            IndexNodeBase2.this.restoreKeyTypeListHead(keyTypeListHead);
            // deserializePostProcess runs only after the head has been stored.
            IndexNodeBase2.this.deserializePostProcess(deserializer);
            return stack;
        }
    }
    
    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        final KeyTypeListNode object;
        object = peekKeyTypeListHead();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
