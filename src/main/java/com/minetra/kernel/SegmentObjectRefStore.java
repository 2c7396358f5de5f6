/*
 * Stores a segment object reference as a slotted record on a page: two flag bytes, then four
 * variable-length packed fields, which are luceneIndexesList and detachableLibrary as packed
 * longs, then parentRefCount and deletedLMPI as packed ints. Every accessor first finds the record
 * through the slot table, fails with OBJECT_DEAD when the slot holds no bytes, and follows a
 * forwarding stub to the real slot when there is one. Getters reach a field by skipping the
 * earlier fields by their packed lengths. Setters resize the record in place before writing, so
 * creation, serialization and deserialization all share one field order. Public accessors add read
 * or write authority checks over private implementations, and the Unprotected variants skip those
 * checks for use during deserialization.
 */
package com.minetra.kernel;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base that holds the storage logic; the factories below build each instance as a
 * SegmentObjectRef.
 */
abstract class SegmentObjectRefStore extends StoredObject {

    SegmentObjectRefStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing record at the given page and slot without reading or writing any of its
     * bytes.
     */
    public static SegmentObjectRef newSegmentObjectRef(Page page, int slot) {
        return new SegmentObjectRef(page, slot);
    }

    public static SegmentObjectRef newSegmentObjectRef(Page page, int slot, int type) {
        return new SegmentObjectRef(page, slot);
    }

    /**
     * Allocates a fresh page from the segment's session and lays out a new record in slot 0. The
     * size handed to initializeOwnerPage counts 2 flag bytes plus one for each of the four fields,
     * so 2 + 4 = 6. The offset locals record where each field's byte was counted.
     */
    public static SegmentObjectRef createSegmentObjectRef(SegmentBase segment, boolean temporary) {
        Session session = segment.getSession();
        /* INITIALIZE NUMFLAGS */
        int len = 2;
        /* INITIALIZE OFFSET LUCENEINDEXESLIST */
        int offsetLuceneIndexesList = len;
        len++;
        /* INITIALIZE OFFSET DETACHABLELIBRARY */
        int offsetDetachableLibrary = len;
        len++;
        /* INITIALIZE OFFSET PARENTREFCOUNT */
        int offsetParentRefCount = len;
        len++;
        /* INITIALIZE OFFSET DELETEDLMPI */
        int offsetDeletedLMPI = len;
        len++;
        // The temporary argument selects one of two page types for the allocation;
        // deserializeFields always uses 3.
        int pagetype = temporary? 1 : 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // initializeOwnerPage returns the page bytes already prepared for this owner type, and
        // slot 0's table entry then gives where the record starts.
        byte[] data = initializeOwnerPage(page, len, OWNERTYPE_SEGMENTOBJECTREF);
        int offset = getOffset(data, slot);
        // start is the record's first byte, read as an unsigned 16-bit value from the slot table
        // entry.
        int start = Page.readUnsignedShort(data, offset);
        /* INITIALIZE FLAGS */
        data[start++] = (byte) 0x7F;
        // Only the two flag bytes are set here; none of the four field values is written by this
        // method.
        data[start++] = (byte) 0xFF;
        return new SegmentObjectRef(page, slot);
    }

    /* GSLUCENEINDEXESLIST - start */
    private long getLuceneIndexesListPrivate() {
        // Reads use the read-only page buffer, and checkInterrupt runs before any page access.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // end comes from the two bytes just before the start entry in the slot table; a record
        // whose end is not past its start has no bytes and is reported as dead, naming the class,
        // page id and slot.
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            // Only a first byte of -128 (0x80) or -127 (0x81) passes the check above, so the two
            // branches below cover both stub kinds.
            long refps;
            // A 0x80 stub stores a packed long after the marker byte; getRelDiff turns it into a
            // delta that is added to this object's own page-and-slot value to get the target.
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // A 0x81 stub carries no target in these bytes; the target comes from
                // getForwardedOid.
                refps = getForwardedOid();
            }
            // From here on data, slot, start and end all describe the target record, so the field
            // reads below see the forwarded bytes and not the stub.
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
        // Skips the two flag bytes; luceneIndexesList is the first packed field, at start + 2.
        fs += 2;
        assert fs < end;
        // The packed long is decoded in place. Its byte length varies with the value, which is why
        // every later field is found by walking over the earlier ones.
        return unpackLong(data, fs);
    }

    /**
     * Public reader: checkReadAuthority runs before any page bytes are touched.
     */
    public long getLuceneIndexesList() {
        checkReadAuthority();
        return getLuceneIndexesListPrivate();
    }

    private long getLuceneIndexesListUnprotected() {
        return getLuceneIndexesListPrivate();
    }

    /**
     * Mirrors the getter, but takes the read-write buffer because the same bytes are rewritten at
     * the end.
     */
    private void setLuceneIndexesListPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 2;
        fo = fs;
        assert fo < end;
        // oldlen is the byte count of the packed value now stored and len the count the new value
        // needs. For example, if oldlen is 1 and len is 3, the record grows by 2 bytes at fo
        // before the new value is packed.
        oldlen = packedLongLen(data, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            // Shrinking removes the surplus bytes at fo and leaves fo pointing at the field, so
            // this path needs no re-resolve.
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the record's bytes are treated as possibly moved. The
            // code re-reads page and slot, re-resolves any forwarding stub, and rebases fo by its
            // distance from the old start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                // relative is the field's offset inside the record, which is 2 for this first
                // field; it does not change wherever the record lands.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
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
        // Equal lengths skip both branches and overwrite in place. In every case the value is
        // packed at the final fo.
        packLong(data, fo, value);
    }

    /**
     * Public writer: checkWriteAuthority runs before the page is fetched for writing.
     */
    public void setLuceneIndexesList(long value) {
        checkWriteAuthority();
        setLuceneIndexesListPrivate(value);
    }

    /**
     * Called by deserializeFields, which writes into a record it has just created.
     */
    private void setLuceneIndexesListUnprotected(long value) {
        setLuceneIndexesListPrivate(value);
    }

/* GSLUCENEINDEXESLIST - end */

    /* GSDETACHABLELIBRARY - start */
    private long getDetachableLibraryPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        fs += 2;
        // Skips the flags and then luceneIndexesList by its stored packed length. For example, a
        // 1-byte luceneIndexesList puts this field at start + 3.
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    public long getDetachableLibrary() {
        checkReadAuthority();
        return getDetachableLibraryPrivate();
    }

    private long getDetachableLibraryUnprotected() {
        return getDetachableLibraryPrivate();
    }

    private void setDetachableLibraryPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 2;
        // The walk is the same as in the getter, so resizing luceneIndexesList moves where this
        // field sits without needing any change here.
        fs += packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // relative includes the current length of luceneIndexesList, measured before the
                // enlarge.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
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
        packLong(data, fo, value);
    }

    public void setDetachableLibrary(long value) {
        checkWriteAuthority();
        setDetachableLibraryPrivate(value);
    }

    private void setDetachableLibraryUnprotected(long value) {
        setDetachableLibraryPrivate(value);
    }

/* GSDETACHABLELIBRARY - end */

    /* GSPARENTREFCOUNT - start */
    private int getParentRefCountPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        fs += 2;
        fs += packedLongLen(data, fs);
        // Both packed longs are skipped here. This field and the next are packed ints, so their
        // lengths come from packedIntLen rather than packedLongLen.
        fs += packedLongLen(data, fs);
        assert fs < end;
        // unpackInt decodes the same variable-length form that the setter writes with packInt.
        return unpackInt(data, fs);
    }

    public int getParentRefCount() {
        checkReadAuthority();
        return getParentRefCountPrivate();
    }

    private int getParentRefCountUnprotected() {
        return getParentRefCountPrivate();
    }

    private void setParentRefCountPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 2;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        // The shrink and grow amounts below are differences between int-packed lengths.
        oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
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
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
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
        packInt(data, fo, value);
    }

    public void setParentRefCount(int value) {
        checkWriteAuthority();
        setParentRefCountPrivate(value);
    }

    private void setParentRefCountUnprotected(int value) {
        setParentRefCountPrivate(value);
    }

/* GSPARENTREFCOUNT -end */

    /* GSDELETEDLMPI - start */
    private int getDeletedLMPIPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        fs += 2;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // deletedLMPI is the last field and follows parentRefCount, so the walk needs the lengths
        // of all three earlier fields.
        fs += packedIntLen(data, fs);
        assert fs < end;
        return unpackInt(data, fs);
    }

    public int getDeletedLMPI() {
        checkReadAuthority();
        return getDeletedLMPIPrivate();
    }

    private int getDeletedLMPIUnprotected() {
        return getDeletedLMPIPrivate();
    }

    private void setDeletedLMPIPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 2;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        fo = fs;
        assert fo < end;
        // Growing this last field still goes through enlarge, because the record's end is fixed by
        // the slot table and not by the field.
        oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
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
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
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
        packInt(data, fo, value);
    }

    public void setDeletedLMPI(int value) {
        checkWriteAuthority();
        setDeletedLMPIPrivate(value);
    }

    private void setDeletedLMPIUnprotected(int value) {
        setDeletedLMPIPrivate(value);
    }

/* GSDELETEDLMPI */


    @Override
    public SegmentObjectRef cloneObjectTo(Session session) {
        // The original page is flushed before the target session fetches the page with the same
        // id. The clone keeps the original slot number on that page.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new SegmentObjectRef(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        /* serialize referenced segment id */
        serializer.writeString(getSegmentRef().getId());
        // After the segment id, the record is located exactly as in the getters, following a
        // forwarding stub, so the stream reflects the target record's bytes.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // forwarded object: follow the reference to its real slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        /* serialize flags */
        {
            {
                // The two flag bytes are copied one at a time, exactly as stored.
                int value = data[fs];
                serializer.writeByte((byte) value);
                fs++;
            }
            {
                int value = data[fs];
                serializer.writeByte((byte) value);
                fs++;
            }
        }
        assert fs < end;
        int len;
        /* serialize luceneIndexesList */
        {
            // Each field is measured by its packed length and copied as raw bytes, so the stream
            // carries the stored packed encoding in the fixed field order.
            len = packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        assert fs < end;


        /* serialize detachableLibrary */
        {
            len = packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        assert fs < end;
        /* serialize parentRefCount */
        {
            // The two int fields use packedIntLen to find how many raw bytes to copy.
            len = packedIntLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        assert fs < end;
        /* serialize deletedLMPI */
        {
            len = packedIntLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
            // Post-processing and owner fields come after the four values; deserializeFields reads
            // them back in the same order.
            serializePostProcess(serializer);
        serializeOwnerFields(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        /* deserialize referenced segment id */
           String segmentId = deserializer.readString();
            // The segment is looked up by the id that serializeFields writes first, and it
            // supplies the page for the rebuilt record.
            SegmentBase segment = deserializer.getNodeById(segmentId);
        /* INITIALIZE NUMFLAGS */
        int numflags = 2;
        // The two flag bytes come straight from the stream and replace the fixed pair that
        // createSegmentObjectRef writes.
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();
        Session session = deserializer.getSession();
        /* INITIALIZE NUMFLAGS */
        int len = numflags;
        /* INITIALIZE OFFSET LUCENEINDEXESLIST */
        len++;
        /* INITIALIZE OFFSET DETACHABLELIBRARY */
        len++;
        /* INITIALIZE OFFSET PARENTREFCOUNT */
        len++;
        /* INITIALIZE OFFSET DELETEDLMPI */
        len++;
        // A rebuilt record always uses page type 3, the type createSegmentObjectRef picks when
        // temporary is false.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // The size is counted the same way as in createSegmentObjectRef: 2 flag bytes plus one per
        // field, 6 in all.
        byte[] data = initializeOwnerPage(page, len, OWNERTYPE_SEGMENTOBJECTREF);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        /* INITIALIZE NUMFLAGS */
        for (int i = 0; i < numflags; i++)
            data[start + i] = flags[i];
        // Binding this object to the new page and slot must come before the setters, which find
        // the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        // pushOwner and popOwner bracket every read that belongs to this owner, including the
        // owner fields at the end.
        deserializer.pushOwner(this);
        /* deserialize luceneIndexesList */
        {
            // Fields are set in storage order. Each setter finds its field by skipping the earlier
            // ones by their packed lengths, so the earlier values must already be in place.
            long value = deserializer.readLong();
            // The Unprotected setters skip the write-authority check during this rebuild.
            setLuceneIndexesListUnprotected(value);
        }

        /* deserialize detachableLibrary */
        {
            long value = deserializer.readLong();
            setDetachableLibraryUnprotected(value);
        }
        /* deserialize parentRefCount */
        {
            int value = deserializer.readInt();
            setParentRefCountUnprotected(value);
        }
        /* deserialize deletedLMPI */
        {
            int value = deserializer.readInt();
            setDeletedLMPIUnprotected(value);
        }
            // Post-processing and owner fields are read after the four values, matching the order
            // serializeFields writes them.
            deserializePostProcess(deserializer);
        deserializeOwnerFields(deserializer);
        deserializer.popOwner();
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Both inherited helpers add to the same seen set; only the second also receives the
        // collection of objects to process.
        addSpecialOwnerObjects(seen);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
