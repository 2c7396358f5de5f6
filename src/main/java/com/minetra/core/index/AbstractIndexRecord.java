/*
 * Stores an index node as a variable-length record inside a page slot, and reads and rewrites its
 * fields in place. The record begins with three header bytes: the type, the flags, and a byte set
 * to -1. After them come three packed relative references, a length-prefixed filter class name, an
 * optional name, an optional description and a final packed reference to a document node; flag
 * bits 5 and 6 mark the name and the description as absent. Every accessor first resolves the slot
 * to the record's current bytes, following a forwarding marker if the record has moved, then walks
 * the fields in this fixed order to its target. Writers resize the record and look up its location
 * again whenever it may have moved, and strings longer than a quarter page live in a separate
 * big-string object referenced by an 8-byte id.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Relies on inherited helpers for page access, packed encoding, resizing and big-string storage.
 * Each factory here returns a CharacteristicIndex wrapper, not an instance of this class.
 */
abstract class AbstractIndexRecord extends BaseIndex2 {
    /**
     * Only binds the page and slot; no record bytes are read here, so a dead or moved slot is
     * first noticed on the first field access.
     */
    AbstractIndexRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps a record that already exists at the given page and slot; nothing is allocated or
     * written. copyRecord uses this to rebind a slot in another session.
     */
    public static CharacteristicIndex create(Page page, int slot) {
        return new CharacteristicIndex(page, slot);
    }

    /**
     * Builds the same wrapper as create, without reading or writing any page bytes.
     */
    public static CharacteristicIndex createTyped(Page page, int slot, int type) {
        return new CharacteristicIndex(page, slot);
    }

    /**
     * Creates a new record in the owner's page space and returns a wrapper for it. The filter
     * class name is written, the name is written only if non-null, and the description is marked
     * absent. The whole size is computed first so one allocateObject call fits every field. A
     * string whose encoded length exceeds a quarter of the page size costs only 8 bytes in the
     * record, because an id of a separate big-string object is stored instead.
     */
    public static CharacteristicIndex allocate(DomLibraryChild owner, final int type, final String nameInternal, final String nodeFilterClassName) {
        final Session session = owner.getSession();
        boolean bigstring_nodeFilterClassName = false;
        int length_nodeFilterClassName = Page.encodedLength(nodeFilterClassName);
        // Example: with a page size of 4096 the limit is 1024 encoded bytes, so a 1025-byte class
        // name is stored as an 8-byte id while a 1024-byte one stays inline.
        if (length_nodeFilterClassName > session.getPageSize() / 4) {
            bigstring_nodeFilterClassName = true;
            length_nodeFilterClassName = 8;
        }
        // three header bytes followed by three empty references
        int offset = 6 + packedIntLen(length_nodeFilterClassName); //offset into record
        int offset_nodeFilterClassName = offset;
        offset += length_nodeFilterClassName;
        int offset_nameInternal = offset;
        int length_nameInternal = 0;
        boolean bigstring_nameInternal = false;
        // The name's length prefix starts where the filter class name ends, and
        // offset_nameInternal then moves past that prefix. With a null name no prefix is reserved,
        // which matches flag bit 5 that readers use to skip the field.
        int offset_length_nameInternal = offset;
        if (nameInternal != null) {
            length_nameInternal = Page.encodedLength(nameInternal);
            if (length_nameInternal > session.getPageSize() / 4) {
                bigstring_nameInternal = true;
                length_nameInternal = 8;
            }
            offset += packedIntLen(length_nameInternal);
            offset_nameInternal = offset;
            offset += length_nameInternal;
        }
        // Reserves one byte for the trailing node reference; the description takes no space
        // because bit 6 is set below. Continuing the example with a null name, the record needs 28
        // bytes.
        ++offset;
        // allocateObject returns one combined page-and-slot value, which the next two calls split
        // into the page and the slot index.
        long ps = allocateObject(session, owner.getPageid(), offset);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] buf = page.getDataReadWrite();
        // The slot-table entry at this position holds the record's start within the page buffer,
        // and the two bytes before it hold its end.
        int bufStart = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, bufStart);

        //object header
        buf[start] = 0;
        // Only the low seven bits of type are kept, so this byte is never negative. It therefore
        // can never match the -128 or -127 forwarding markers that every accessor tests for.
        buf[start] |= (type & 0x7f);
        // Flags start as 31, which sets bits 0 to 4 and leaves bits 5 and 6 clear; the
        // absent-field bits are added further down.
        buf[(start) + flagsOffset(buf, start)] = 31;
        // The third header byte is set to -1, and valueOffset places the first field right after
        // it, at offset 3.
        buf[(start) + terminatorOffset(buf, start)] = -1;

        // The stored length is either the encoded string length or 8 for a big-string id. Readers
        // pick the id form when the first stored byte is zero and the length is nonzero.
        packInt(buf, start + 6, length_nodeFilterClassName);
        if (bigstring_nodeFilterClassName) {
            long ownerId = owner.getPageid();
            // packBigString creates a separate object, and the page's read-write buffer is fetched
            // again before the id is written into this record.
            long bigstring_id = packBigString(session, ownerId, nodeFilterClassName);
            buf = page.getDataReadWrite();
            setBigStringId(buf, start + offset_nodeFilterClassName, bigstring_id);
        } else
            Page.writeString(buf, start + offset_nodeFilterClassName, nodeFilterClassName);
        // With no name, the flag records its absence, so every later walk skips the field instead
        // of reading a length prefix that was never reserved.
        if (nameInternal == null) {
            buf[(start) + flagsOffset(buf, start)] |= 1 << 5;//do not store the name
        } else {
            packInt(buf, start + offset_length_nameInternal, length_nameInternal);
            if (bigstring_nameInternal) {
                long ownerId = owner.getPageid();
                long bigstring_id = packBigString(session, ownerId, nameInternal);
                buf = page.getDataReadWrite();
                setBigStringId(buf, start + offset_nameInternal, bigstring_id);
            } else
                Page.writeString(buf, start + offset_nameInternal, nameInternal);
        }
        buf[(start) + flagsOffset(buf, start)] |= 1 << 6;//do not store the description

        // The wrapper is bound to the slot just allocated, so its accessors resolve and walk the
        // bytes laid out above.
        return new CharacteristicIndex(page, slot);
    }

    @Override
    DomLibraryChild newDocumentNode() {
        // Derives the document node from the owner's page id, always at slot 0 of that page,
        // rather than from the stored node reference that getOwnerDocument decodes.
        long id = getOwnerId();
        return DomLibraryChild.newDomLibraryChild(getSession().getPage(id), 0);
    }

    private static int headerOffset(byte[] buf, int start) {
        return 0;
    }

    private static boolean isLegacyLayout(byte[] buf, int start) {
        return false;
    }

    private boolean isReadOnlyRecord() {
        return false;
    }

    /**
     * The flags byte sits one byte after the record start. Bit 5 marks the name absent and bit 6
     * marks the description absent.
     */
    private static int flagsOffset(byte[] buf, int start) {
        return 1;
    }

    /**
     * Returns false, so every field-presence test in this class is decided by flag bits 5 and 6
     * alone.
     */
    private static boolean isCompactLayout(byte[] buf, int start) {
        return false;
    }

    /**
     * Returns false, so the name and description writers never enter the re-lookup block guarded
     * by this test.
     */
    private boolean needsRelocation() {
        return false;
    }

    /**
     * Offset of the header byte that allocate sets to -1.
     */
    private static int terminatorOffset(byte[] buf, int start) {
        return 2;
    }

    /**
     * Returns false, like isLegacyLayout and isCompactLayout, so serializeFields copies all three
     * header bytes to the stream.
     */
    private static boolean isExtendedLayout(byte[] buf, int start) {
        return false;
    }

    private boolean hasSpareSlot() {
        return false;
    }

    /**
     * Fields begin right after the three header bytes. The parent reference is at start + 3,
     * followed by sibling, child, filter class name, optional name, optional description and the
     * node reference.
     */
    private static int valueOffset(byte[] buf, int start) {
        return 3;
    }

    /**
     * Resolves the record's current bytes, then decodes the first packed reference. A stored 0
     * means no parent and yields null; any other value encodes a distance from this record's own
     * page-and-slot value.
     */
    private BTreeIndex readParentRef() {
        Page tmpPage;
        byte[] buf;
        // Each reader calls checkInterrupt before touching the page; the writers in this class do
        // not.
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        // getOffset gives the slot-table position for this slot. The record start is read there
        // and the record end two bytes earlier.
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        // An end that is not past the start means the slot no longer holds a live record.
        // OBJECT_DEAD is then thrown with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            // -128 is followed by a packed distance from this record's page-and-slot value to the
            // new location, while -127 takes the location from getForwardedOid. Any header byte
            // above -127 means the record is stored right here.
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            // The forwarded location is read directly as the record, with its liveness only
            // asserted. From here on, page, slot, start and end refer to the record's actual
            // bytes.
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        assert (offset < end);
        // unpackLong reads a variable-length value. A zero here is the null marker that
        // writeParentRef stores for a null argument.
        long encoded = unpackLong(buf, offset);
        if (encoded == 0) {
            return null;
        }
        // Example: if getRelDiff yields -3 and this record's page-and-slot value is 100, the
        // parent is taken from page-and-slot 97.
        long diff = getRelDiff(encoded);
        ps = getPageAndSlot() + diff;
        Page tmpp = getPageFromPS(ps);
        int tmps = getSlotFromPS(ps);
        // The target's page and slot are passed to BTreeIndex.fromPageSlot as computed, without
        // checking that slot for a forwarding marker here.
        return BTreeIndex.fromPageSlot(tmpp, tmps);
    }

    /**
     * Checks read authority before decoding. The unchecked variant below does the same read
     * without the check.
     */
    BTreeIndex getParentIndex() {
        checkReadAuthority();
        return readParentRef();
    }

    /**
     * Used by addAllReferences, which collects references without authority checks.
     */
    private BTreeIndex getParentUnchecked() {
        return readParentRef();
    }

    /**
     * Rewrites the parent reference in place. References are packed with variable length, so a new
     * value of a different packed size would overlap or leave a gap before the sibling reference.
     * The record is therefore shrunk or enlarged at this offset before packLong writes the new
     * bytes.
     */
    private void writeParentRef(BTreeIndex value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        int encoded_offset = offset;
        assert (encoded_offset < end);
        // Measures the existing packed length in place, so the size difference against the new
        // encoding is known before anything is written.
        int encoded_length = packedLongLen(buf, encoded_offset);
        long encoded;
        if (value_Field == null) {
            encoded = 0;
        } else {
            // The distance is the target minus this record, the inverse of what readParentRef adds
            // back. The assertion rules out a zero distance, which a record pointing at its own
            // page-and-slot value would produce.
            long diff = value_Field.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        int newPackedLength = packedLongLen(encoded);
        // Example: replacing a one-byte packed value with a three-byte one enlarges the record by
        // 2 at this offset; going from three bytes to one shrinks it by 2 there instead.
        if (newPackedLength < encoded_length) {
            shrinkObject(buf, slot, encoded_offset, encoded_length - newPackedLength);
        } else if (newPackedLength > encoded_length) {
            // The distance from the record start is saved because enlarge may move the record,
            // after which only start + relativeOffset still points at the reference.
            int relativeOffset = encoded_offset - start;
            // A true result from enlarge triggers a fresh lookup of page, buffer, slot, start and
            // end, including any forwarding marker, so the write goes to the record's new bytes.
            if (enlarge(buf, slot, encoded_offset, newPackedLength - encoded_length)) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
                encoded_offset = start + relativeOffset;
            }
        }
        // Writes the packed value at the final offset, into exactly the space that was just
        // resized.
        packLong(buf, encoded_offset, encoded);
    }

    /**
     * Checks write authority, then delegates to the shared writer; setParentUnchecked is the same
     * write without the check.
     */
    void setParent(BTreeIndex value) {
        checkWriteAuthority();
        writeParentRef(value);
    }

    private void setParentUnchecked(BTreeIndex value) {
        writeParentRef(value);
    }

    /**
     * Uses the same lookup as readParentRef, but first steps over the parent reference by its
     * packed length to decode the second reference.
     */
    private BTreeIndex readSiblingRef() {
        Page tmpPage;
        byte[] buf;
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        // Each step uses the packed length found at the current offset, so no reference can be
        // located without reading every field before it.
        offset += packedLongLen(buf, offset);
        assert (offset < end);
        long encoded = unpackLong(buf, offset);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        ps = getPageAndSlot() + diff;
        Page tmpp = getPageFromPS(ps);
        int tmps = getSlotFromPS(ps);
        return BTreeIndex.fromPageSlot(tmpp, tmps);
    }

    /**
     * Authority-checked read of the sibling reference; the unchecked twin is used during reference
     * collection.
     */
    BTreeIndex getSiblingIndex() {
        checkReadAuthority();
        return readSiblingRef();
    }

    private BTreeIndex getSiblingUnchecked() {
        return readSiblingRef();
    }

    /**
     * Applies the resize-and-write scheme of writeParentRef to the second packed reference. A size
     * change here shifts the child reference and every field after it.
     */
    private void writeSiblingRef(BTreeIndex value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        int encoded_offset = offset;
        assert (encoded_offset < end);
        int encoded_length = packedLongLen(buf, encoded_offset);
        long encoded;
        if (value_Field == null) {
            encoded = 0;
        } else {
            // Encoding is again relative to this record, so a value written here stays valid only
            // while both records keep their page-and-slot values.
            long diff = value_Field.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        int newPackedLength = packedLongLen(encoded);
        if (newPackedLength < encoded_length) {
            shrinkObject(buf, slot, encoded_offset, encoded_length - newPackedLength);
        } else if (newPackedLength > encoded_length) {
            int relativeOffset = encoded_offset - start;
            if (enlarge(buf, slot, encoded_offset, newPackedLength - encoded_length)) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
                encoded_offset = start + relativeOffset;
            }
        }
        packLong(buf, encoded_offset, encoded);
    }

    /**
     * Write-authority check, then the shared sibling writer.
     */
    void setSibling(BTreeIndex value) {
        checkWriteAuthority();
        writeSiblingRef(value);
    }

    private void setSiblingUnchecked(BTreeIndex value) {
        writeSiblingRef(value);
    }

    /**
     * Decodes the third packed reference after stepping over parent and sibling; a stored zero
     * yields null.
     */
    private BTreeIndex readChildRef() {
        Page tmpPage;
        byte[] buf;
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        assert (offset < end);
        long encoded = unpackLong(buf, offset);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        ps = getPageAndSlot() + diff;
        Page tmpp = getPageFromPS(ps);
        int tmps = getSlotFromPS(ps);
        return BTreeIndex.fromPageSlot(tmpp, tmps);
    }

    /**
     * Authority-checked read of the child reference.
     */
    BTreeIndex getChildIndex() {
        checkReadAuthority();
        return readChildRef();
    }

    private BTreeIndex getChildUnchecked() {
        return readChildRef();
    }

    /**
     * Rewrites the third reference. A size change shifts the filter class name and later fields,
     * but every accessor recomputes offsets from the packed lengths on each call, so no stored
     * offsets need updating.
     */
    private void writeChildRef(BTreeIndex value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        int encoded_offset = offset;
        assert (encoded_offset < end);
        int encoded_length = packedLongLen(buf, encoded_offset);
        long encoded;
        if (value_Field == null) {
            encoded = 0;
        } else {
            long diff = value_Field.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        int newPackedLength = packedLongLen(encoded);
        if (newPackedLength < encoded_length) {
            shrinkObject(buf, slot, encoded_offset, encoded_length - newPackedLength);
        } else if (newPackedLength > encoded_length) {
            int relativeOffset = encoded_offset - start;
            if (enlarge(buf, slot, encoded_offset, newPackedLength - encoded_length)) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
                encoded_offset = start + relativeOffset;
            }
        }
        packLong(buf, encoded_offset, encoded);
    }

    /**
     * Write-authority check, then the shared child writer.
     */
    void setChild(BTreeIndex value) {
        checkWriteAuthority();
        writeChildRef(value);
    }

    private void setChildUnchecked(BTreeIndex value) {
        writeChildRef(value);
    }

    /**
     * Reads the first string field, which allocate always writes. Its packed length follows the
     * three references, and the bytes after it are either the encoded string or an 8-byte
     * big-string id.
     */
    private String readNodeFilterClassName() {
        Page tmpPage;
        byte[] buf;
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        assert (offset < end);
        // stringValue_Length counts stored bytes, not characters, and is 8 when a big-string id is
        // stored.
        int stringValue_Length = unpackInt(buf, offset);
        offset += packedIntLen(stringValue_Length);
        int newoffset = offset + stringValue_Length;
        assert (offset <= end);
        assert (newoffset <= end);
        // A leading zero byte with a nonzero length selects the big-string form. The assertion
        // expects exactly 8 bytes, and the full text is loaded from the separate object through
        // the session. An empty string has length 0 and goes to the inline decoder.
        if (buf[offset] == 0 && newoffset > offset) {
            assert (newoffset - offset == 8);
            long id = getBigStringId(buf, offset);
            return unpackBigString(getSession(), id);
        } else
            return Page.decodeString(buf, offset, newoffset);
    }

    /**
     * Public, authority-checked read of the filter class name.
     */
    public String getNodeFilterClassName() {
        checkReadAuthority();
        return readNodeFilterClassName();
    }

    private String getNodeFilterClassNameUnchecked() {
        return readNodeFilterClassName();
    }

    /**
     * Replaces the filter class name. It measures the old field (prefix plus bytes) and notes any
     * old big-string id, then sizes the new field and resizes the record by the difference. Last,
     * it writes the new length and then either the inline bytes or a big-string id.
     */
    private void writeNodeFilterClassName(String value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        // Stays 0 when the old value was inline. A nonzero id means a separate big-string object
        // exists, which is reused or deleted below.
        long old_bigstring_id = 0;
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        int stringvalue_offset = offset;
        assert (stringvalue_offset < end);
        int oldStringLength = unpackInt(buf, stringvalue_offset);
        int oldLengthLength = packedIntLen(oldStringLength);
        int value_Offset = stringvalue_offset + oldLengthLength;
        // oldLength includes the prefix, so it compares directly with the new total. Example: an
        // inline 3-byte value with a one-byte prefix gives oldLength 4.
        int oldLength = oldLengthLength + oldStringLength;
        assert (oldStringLength >= 0);
        assert (value_Offset <= end);
        if (buf[value_Offset] == 0 && oldStringLength > 0) {
            assert (oldStringLength == 8) : oldStringLength;
            old_bigstring_id = getBigStringId(buf, value_Offset);
        }
        int newLength = Page.encodedLength(value_Field);
        boolean needs_bigstring = false;
        if (newLength > getPageSize() / 4) {
            //value_Field is too big, store the string in a different object,
            //and store a reference to that object instead of the string itself.
            needs_bigstring = true;
            newLength = 8;
        }
        int newStringLength = newLength;
        int newLengthLength = packedIntLen(newStringLength);
        // The new total adds the size of the new length prefix. Continuing the example, a 10-byte
        // value with a one-byte prefix gives 11, so the record grows by 7 at the field's offset.
        newLength += newLengthLength;
        if (newLength < oldLength) {
            shrinkObject(buf, slot, stringvalue_offset, oldLength - newLength);
        } else if (newLength > oldLength) {
            int relativeOffset = stringvalue_offset - start;
            if (enlarge(buf, slot, stringvalue_offset, newLength - oldLength)) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
                stringvalue_offset = start + relativeOffset;
            }
        }
        // The prefix is written after resizing, at the possibly rebased offset, and the value
        // bytes follow it directly.
        packInt(buf, stringvalue_offset, newStringLength);
        stringvalue_offset += newLengthLength;
        if (needs_bigstring) {
            // An existing big string is rewritten through repackBigString, so the id stored in the
            // record stays the same and is not written again.
            if (old_bigstring_id != 0) {
                repackBigString(getSession(), getOwnerId(), old_bigstring_id, value_Field);
            } else {
                long bigstring_id = packBigString(getSession(), getOwnerId(), value_Field);
                // A new big string's id is written through a freshly fetched read-write buffer,
                // because packBigString allocated another object first.
                setBigStringId(tmpPage.getDataReadWrite(), stringvalue_offset, bigstring_id);
            }
        } else {
            if (old_bigstring_id != 0) {
                // Going from a big string to an inline value deletes the separate object first,
                // then fetches the buffer again before writing the inline bytes.
                deleteBigString(getSession(), getOwnerId(), old_bigstring_id);
                buf = tmpPage.getDataReadWrite();
            }
            Page.writeString(buf, stringvalue_offset, value_Field);
        }
    }

    /**
     * Write-authority check, then the shared filter class name writer.
     */
    void setNodeFilterClassName(String value) {
        checkWriteAuthority();
        writeNodeFilterClassName(value);
    }

    private void setNodeFilterClassNameUnchecked(String value) {
        writeNodeFilterClassName(value);
    }

    /**
     * Returns null when flag bit 5 marks the name absent. Otherwise it steps over the three
     * references and the whole filter class name field to reach the name's length prefix.
     */
    private String readNameInternal() {
        Page tmpPage;
        byte[] buf;
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        if (isCompactLayout(buf, start) || (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) != 0) {
            return null;
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        // packedIntLen(buf, offset) measures the prefix in place and unpackInt gives the byte
        // count, so their sum steps over the whole preceding field, inline or big-string.
        offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        assert (offset < end);
        int stringValue_Length = unpackInt(buf, offset);
        offset += packedIntLen(stringValue_Length);
        int newoffset = offset + stringValue_Length;
        assert (offset <= end);
        assert (newoffset <= end);
        if (buf[offset] == 0 && newoffset > offset) {
            assert (newoffset - offset == 8);
            long id = getBigStringId(buf, offset);
            return unpackBigString(getSession(), id);
        } else
            return Page.decodeString(buf, offset, newoffset);
    }

    /**
     * Overrides the base name accessor with an authority-checked read of the name field; null
     * means bit 5 is set.
     */
    @Override
    String fetchName() {
        checkReadAuthority();
        return readNameInternal();
    }

    private String getNameInternalUnchecked() {
        return readNameInternal();
    }

    /**
     * Sets or clears the optional name. An absent name has no bytes in the record, so setting one
     * inserts a new field after the filter class name. Clearing one sets bit 5 again and removes
     * the whole field, prefix included.
     */
    private void writeNameInternal(String value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        // stringvalue_offset 0 and oldLength 0 stand for no stored field. A real field offset is
        // at least start + 3, so 0 can never be confused with one.
        int stringvalue_offset = 0;
        int oldLength = 0;
        long old_bigstring_id = 0;
        // For an absent name, bit 5 is cleared so the insertion below treats the field as present.
        // If the new value is null the bit is set again right after, leaving the record unchanged.
        if (isCompactLayout(buf, start) || (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) != 0) {
            if (needsRelocation()) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
            }
            buf[(start) + flagsOffset(buf, start)] &= ~(1 << 5);
        } else {
            // For a stored name, the old size and any big-string id are gathered as in
            // writeNodeFilterClassName, one field further along.
            offset = start;
            offset += valueOffset(buf, start);
            offset += packedLongLen(buf, offset);
            offset += packedLongLen(buf, offset);
            offset += packedLongLen(buf, offset);
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
            stringvalue_offset = offset;
            assert (stringvalue_offset < end);
            int oldStringLength = unpackInt(buf, stringvalue_offset);
            int oldLengthLength = packedIntLen(oldStringLength);
            int value_Offset = stringvalue_offset + oldLengthLength;
            oldLength = oldLengthLength + oldStringLength;
            assert (oldStringLength >= 0);
            assert (value_Offset <= end);
            if (buf[value_Offset] == 0 && oldStringLength > 0) {
                assert (oldStringLength == 8) : oldStringLength;
                old_bigstring_id = getBigStringId(buf, value_Offset);
            }
        }
        // A null value restores the absence flag. oldLength is nonzero only when a name was
        // stored, so the shrink then removes exactly the old prefix and bytes.
        if (value_Field == null) {
            buf[(start) + flagsOffset(buf, start)] |= 1 << 5;
            if (oldLength != 0) {
                shrinkObject(buf, slot, stringvalue_offset, oldLength);
            }
        } else {
            // Locates the insertion point for a previously absent name: directly after the filter
            // class name field, where the description or the node reference currently begins.
            if (stringvalue_offset == 0) {
                offset = start;
                offset += valueOffset(buf, start);
                offset += packedLongLen(buf, offset);
                offset += packedLongLen(buf, offset);
                offset += packedLongLen(buf, offset);
                offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
                stringvalue_offset = offset;
            }
            int newLength = Page.encodedLength(value_Field);
            boolean needs_bigstring = false;
            if (newLength > getPageSize() / 4) {
                //value_Field is too big, store the string in a different object,
                //and store a reference to that object instead of the string itself.
                needs_bigstring = true;
                newLength = 8;
            }
            int newStringLength = newLength;
            int newLengthLength = packedIntLen(newStringLength);
            newLength += newLengthLength;
            // With oldLength 0, the enlarge call inserts the whole field. Example: a 5-byte name
            // with a one-byte prefix grows the record by 6.
            if (newLength < oldLength) {
                shrinkObject(buf, slot, stringvalue_offset, oldLength - newLength);
            } else if (newLength > oldLength) {
                int relativeOffset = stringvalue_offset - start;
                if (enlarge(buf, slot, stringvalue_offset, newLength - oldLength)) {
                    tmpPage = getPage();
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (buf[start] <= -127) { //value is record id of moved object
                        if (buf[start] == -128) {
                            long pid = getPageAndSlot();
                            ps = pid + getRelDiff(unpackLong(buf, start + 1));
                        } else {
                            ps = getForwardedOid();
                        }
                        tmpPage = getPageFromPS(ps);
                        buf = tmpPage.getDataReadWrite();
                        slot = getSlotFromPS(ps);
                        assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                        offset = getOffset(buf, slot);
                        start = Page.readUnsignedShort(buf, offset);
                        end = Page.readUnsignedShort(buf, offset - 2);
                        assert (end > start);
                    }
                    stringvalue_offset = start + relativeOffset;
                }
            }
            packInt(buf, stringvalue_offset, newStringLength);
            stringvalue_offset += newLengthLength;
            // The rest follows the filter class name writer: reuse, create or delete a big string
            // as the old and new forms require.
            if (needs_bigstring) {
                if (old_bigstring_id != 0) {
                    repackBigString(getSession(), getOwnerId(), old_bigstring_id, value_Field);
                } else {
                    long bigstring_id = packBigString(getSession(), getOwnerId(), value_Field);
                    setBigStringId(tmpPage.getDataReadWrite(), stringvalue_offset, bigstring_id);
                }
            } else {
                if (old_bigstring_id != 0) {
                    deleteBigString(getSession(), getOwnerId(), old_bigstring_id);
                    buf = tmpPage.getDataReadWrite();
                }
                Page.writeString(buf, stringvalue_offset, value_Field);
            }
        }
    }

    /**
     * Authority-checked override that sets the name; null marks it absent and removes its bytes.
     */
    @Override
    void storeName(String value) {
        checkWriteAuthority();
        writeNameInternal(value);
    }

    private void setNameInternalUnchecked(String value) {
        writeNameInternal(value);
    }

    /**
     * Returns null when bit 6 marks the description absent. Otherwise it steps over the
     * references, the filter class name and, only when bit 5 is clear, the name, then decodes the
     * description like the other strings.
     */
    private String readDescription() {
        Page tmpPage;
        byte[] buf;
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        if (isCompactLayout(buf, start) || (buf[(start) + flagsOffset(buf, start)] & (1 << 6)) != 0) {
            return null;
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        // The name is skipped only if it is stored, so the flag bits must match the bytes actually
        // present for every later field to be found.
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        }
        assert (offset < end);
        int stringValue_Length = unpackInt(buf, offset);
        offset += packedIntLen(stringValue_Length);
        int newoffset = offset + stringValue_Length;
        assert (offset <= end);
        assert (newoffset <= end);
        if (buf[offset] == 0 && newoffset > offset) {
            assert (newoffset - offset == 8);
            long id = getBigStringId(buf, offset);
            return unpackBigString(getSession(), id);
        } else
            return Page.decodeString(buf, offset, newoffset);
    }

    /**
     * Authority-checked read of the description; null means bit 6 is set.
     */
    @Override
    public String getDescription() {
        checkReadAuthority();
        return readDescription();
    }

    private String getDescriptionUnchecked() {
        return readDescription();
    }

    /**
     * Mirrors writeNameInternal for the description, keyed on bit 6, with the field located after
     * the optional name. Inserting or removing it shifts only the trailing node reference.
     */
    private void writeDescription(String value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        int stringvalue_offset = 0;
        int oldLength = 0;
        long old_bigstring_id = 0;
        // An absent description is treated like an absent name: bit 6 is cleared so the field can
        // be inserted, or set again on a null value.
        if (isCompactLayout(buf, start) || (buf[(start) + flagsOffset(buf, start)] & (1 << 6)) != 0) {
            if (needsRelocation()) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
            }
            buf[(start) + flagsOffset(buf, start)] &= ~(1 << 6);
        } else {
            offset = start;
            offset += valueOffset(buf, start);
            offset += packedLongLen(buf, offset);
            offset += packedLongLen(buf, offset);
            offset += packedLongLen(buf, offset);
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
            if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
                offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
            }
            stringvalue_offset = offset;
            assert (stringvalue_offset < end);
            int oldStringLength = unpackInt(buf, stringvalue_offset);
            int oldLengthLength = packedIntLen(oldStringLength);
            int value_Offset = stringvalue_offset + oldLengthLength;
            oldLength = oldLengthLength + oldStringLength;
            assert (oldStringLength >= 0);
            assert (value_Offset <= end);
            if (buf[value_Offset] == 0 && oldStringLength > 0) {
                assert (oldStringLength == 8) : oldStringLength;
                old_bigstring_id = getBigStringId(buf, value_Offset);
            }
        }
        if (value_Field == null) {
            buf[(start) + flagsOffset(buf, start)] |= 1 << 6;
            if (oldLength != 0) {
                shrinkObject(buf, slot, stringvalue_offset, oldLength);
            }
        } else {
            // A new description goes after the name when one is stored, otherwise directly after
            // the filter class name.
            if (stringvalue_offset == 0) {
                offset = start;
                offset += valueOffset(buf, start);
                offset += packedLongLen(buf, offset);
                offset += packedLongLen(buf, offset);
                offset += packedLongLen(buf, offset);
                offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
                if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
                    offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
                }
                stringvalue_offset = offset;
            }
            int newLength = Page.encodedLength(value_Field);
            boolean needs_bigstring = false;
            // The quarter-page rule applies here as for the other strings; an oversized
            // description costs only its prefix and 8 bytes in the record.
            if (newLength > getPageSize() / 4) {
                //value_Field is too big, store the string in a different object,
                //and store a reference to that object instead of the string itself.
                needs_bigstring = true;
                newLength = 8;
            }
            int newStringLength = newLength;
            int newLengthLength = packedIntLen(newStringLength);
            newLength += newLengthLength;
            if (newLength < oldLength) {
                shrinkObject(buf, slot, stringvalue_offset, oldLength - newLength);
            } else if (newLength > oldLength) {
                int relativeOffset = stringvalue_offset - start;
                if (enlarge(buf, slot, stringvalue_offset, newLength - oldLength)) {
                    tmpPage = getPage();
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (buf[start] <= -127) { //value is record id of moved object
                        if (buf[start] == -128) {
                            long pid = getPageAndSlot();
                            ps = pid + getRelDiff(unpackLong(buf, start + 1));
                        } else {
                            ps = getForwardedOid();
                        }
                        tmpPage = getPageFromPS(ps);
                        buf = tmpPage.getDataReadWrite();
                        slot = getSlotFromPS(ps);
                        assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                        offset = getOffset(buf, slot);
                        start = Page.readUnsignedShort(buf, offset);
                        end = Page.readUnsignedShort(buf, offset - 2);
                        assert (end > start);
                    }
                    stringvalue_offset = start + relativeOffset;
                }
            }
            packInt(buf, stringvalue_offset, newStringLength);
            stringvalue_offset += newLengthLength;
            if (needs_bigstring) {
                if (old_bigstring_id != 0) {
                    repackBigString(getSession(), getOwnerId(), old_bigstring_id, value_Field);
                } else {
                    long bigstring_id = packBigString(getSession(), getOwnerId(), value_Field);
                    setBigStringId(tmpPage.getDataReadWrite(), stringvalue_offset, bigstring_id);
                }
            } else {
                if (old_bigstring_id != 0) {
                    deleteBigString(getSession(), getOwnerId(), old_bigstring_id);
                    buf = tmpPage.getDataReadWrite();
                }
                Page.writeString(buf, stringvalue_offset, value_Field);
            }
        }
    }

    /**
     * Authority-checked override that sets the description; null marks it absent.
     */
    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        writeDescription(value);
    }

    private void setDescriptionUnchecked(String value) {
        writeDescription(value);
    }

    /**
     * Walks past every earlier field, honouring both absence flags, to decode the last packed
     * reference. A stored zero yields null.
     */
    private DomLibraryChild readNodeRef() {
        Page tmpPage;
        byte[] buf;
        checkInterrupt();
        int slot;
        long ps;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        }
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 6)) == 0) {
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        }
        assert (offset < end);
        long encoded = unpackLong(buf, offset);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        ps = getPageAndSlot() + diff;
        Page tmpp = getPageFromPS(ps);
        int tmps = getSlotFromPS(ps);
        // The computed slot is wrapped directly as a DomLibraryChild, without checking it for a
        // forwarding marker.
        return DomLibraryChild.newDomLibraryChild(tmpp, tmps);
    }

    @Override
    public DomLibraryChild getOwnerDocument() {
        checkReadAuthority();
        return readNodeRef();
    }

    private DomLibraryChild getNodeUnchecked() {
        return readNodeRef();
    }

    /**
     * Writes the last reference with the same resize-and-write scheme. Since no field follows it,
     * a size change only moves the record's end.
     */
    private void writeNodeRef(DomLibraryChild value_Field) {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        offset += valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        }
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 6)) == 0) {
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        }
        int encoded_offset = offset;
        assert (encoded_offset < end);
        int encoded_length = packedLongLen(buf, encoded_offset);
        long encoded;
        if (value_Field == null) {
            encoded = 0;
        } else {
            long diff = value_Field.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        int newPackedLength = packedLongLen(encoded);
        if (newPackedLength < encoded_length) {
            shrinkObject(buf, slot, encoded_offset, encoded_length - newPackedLength);
        } else if (newPackedLength > encoded_length) {
            int relativeOffset = encoded_offset - start;
            if (enlarge(buf, slot, encoded_offset, newPackedLength - encoded_length)) {
                tmpPage = getPage();
                buf = tmpPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) { //value is record id of moved object
                    if (buf[start] == -128) {
                        long pid = getPageAndSlot();
                        ps = pid + getRelDiff(unpackLong(buf, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    tmpPage = getPageFromPS(ps);
                    buf = tmpPage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert (end > start);
                }
                encoded_offset = start + relativeOffset;
            }
        }
        packLong(buf, encoded_offset, encoded);
    }

    /**
     * Authority-checked override that stores the node reference; a null argument stores 0.
     */
    @Override
    void attach(DomLibraryChild value) {
        checkWriteAuthority();
        writeNodeRef(value);
    }

    private void setNodeUnchecked(DomLibraryChild value) {
        writeNodeRef(value);
    }

    /**
     * Walks the string fields in stored order and deletes every separate big-string object they
     * reference, so those objects go along with the record. Inline strings need nothing. The
     * record bytes themselves are only read here.
     */
    @Override
    protected void deleteAnyBigStrings() {
        byte[] buf;
        int slot;
        long ps;
        Page tmpPage;
        int offset, start, end;
        tmpPage = getPage();
        buf = tmpPage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            tmpPage = getPageFromPS(ps);
            buf = tmpPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        // The walk starts past the header and the three references, at the filter class name
        // field, which is always present.
        offset = start + valueOffset(buf, start);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        offset += packedLongLen(buf, offset);
        {
            int value_Offset = offset;
            assert (offset < end);
            int oldLength = unpackInt(buf, offset);
            value_Offset += packedIntLen(oldLength);
            assert (value_Offset <= end);
            // The same zero-first-byte and nonzero-length test as the readers decides whether an
            // id is stored; an 8-byte length is asserted.
            if (buf[value_Offset] == 0 && oldLength > 0) {
                assert (oldLength == 8) : oldLength;
                long old_bigstring_id = getBigStringId(buf, value_Offset);
                deleteBigString(getSession(), getOwnerId(), old_bigstring_id);
            }
        }
        // Steps over the whole filter class name field to reach the optional name.
        offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        {
            if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
                int value_Offset = offset;
                assert (offset < end);
                int oldLength = unpackInt(buf, offset);
                value_Offset += packedIntLen(oldLength);
                assert (value_Offset <= end);
                if (buf[value_Offset] == 0 && oldLength > 0) {
                    assert (oldLength == 8) : oldLength;
                    long old_bigstring_id = getBigStringId(buf, value_Offset);
                    deleteBigString(getSession(), getOwnerId(), old_bigstring_id);
                }
            }
        }
        // Stepping over the name uses the same bit 5 test, so the description check below starts
        // at the right field whether or not a name is stored.
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
            offset += packedIntLen(buf, offset) + unpackInt(buf, offset);
        }
        {
            if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 6)) == 0) {
                int value_Offset = offset;
                assert (offset < end);
                int oldLength = unpackInt(buf, offset);
                value_Offset += packedIntLen(oldLength);
                assert (value_Offset <= end);
                if (buf[value_Offset] == 0 && oldLength > 0) {
                    assert (oldLength == 8) : oldLength;
                    long old_bigstring_id = getBigStringId(buf, value_Offset);
                    deleteBigString(getSession(), getOwnerId(), old_bigstring_id);
                }
            }
        }
    }

    /**
     * Flushes the current page, then fetches the page with the same id through the given session
     * and wraps this object's own slot there. The slot used is the one this object holds, not a
     * forwarded location.
     */
    public CharacteristicIndex copyRecord(Session session) {
        Page ppage = getPage();
        ppage.flush();
        // No record bytes are duplicated here; the result is a wrapper over the page of that id as
        // the given session sees it.
        Page cpage = session.getPage(ppage.getPageId());
        return create(cpage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter out, SerialFrame stack) throws IOException {
        Page page;
        byte[] buf;
        int slot;
        int offset;
        long ps;
        page = getPage();
        buf = page.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(buf, slot);
        ps = 0;
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) { //value is record id of moved object
            if (buf[start] == -128) {
                long pid = getPageAndSlot();
                ps = pid + getRelDiff(unpackLong(buf, start + 1));
            } else {
                ps = getForwardedOid();
            }
            page = getPageFromPS(ps);
            buf = page.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(buf, 27)) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert (end > start);
        }
        offset = start;
        // All three layout tests return false, so the type, flags and -1 bytes are each written,
        // and deserializeFields reads back exactly three.
        if (!isLegacyLayout(buf, start)) {
            out.writeByte(buf[offset]);
            ++offset;
        }
        if (!isCompactLayout(buf, start)) {
            out.writeByte(buf[offset]);
            ++offset;
        }
        if (!isExtendedLayout(buf, start)) {
            out.writeByte(buf[offset]);
            ++offset;
        }
        {
            // Each reference is decoded only to learn its packed length; the value itself is
            // discarded.
            long l = unpackLong(buf, offset);
            offset += packedLongLen(l);
        }
        {
            long l = unpackLong(buf, offset);
            offset += packedLongLen(l);
        }
        {
            long l = unpackLong(buf, offset);
            offset += packedLongLen(l);
        }
        assert (offset < end);
        int stringlength = unpackInt(buf, offset);
        offset += packedIntLen(stringlength);
        assert (offset <= end);
        if (buf[offset] == 0 && stringlength > 0) {
            assert (stringlength == 8);
            long id = getBigStringId(buf, offset);
            serializeBigString(out, getSession(), id);
        } else {
            // The inline bytes are passed through with their stored length, without decoding them
            // into a String first.
            out.writeUtf8Bytes(buf, offset, stringlength);
        }
        offset += stringlength;
        // The name and description are written only when their flag bit is clear, the same test
        // deserializeFields applies to the flags it receives.
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 5)) == 0) {
            assert (offset < end);
            int stringlength1 = unpackInt(buf, offset);
            offset += packedIntLen(stringlength1);
            assert (offset <= end);
            if (buf[offset] == 0 && stringlength1 > 0) {
                assert (stringlength1 == 8);
                long id = getBigStringId(buf, offset);
                serializeBigString(out, getSession(), id);
            } else {
                out.writeUtf8Bytes(buf, offset, stringlength1);
            }
            offset += stringlength1;
        }
        if (!isCompactLayout(buf, start) && (buf[(start) + flagsOffset(buf, start)] & (1 << 6)) == 0) {
            assert (offset < end);
            int stringlength1 = unpackInt(buf, offset);
            offset += packedIntLen(stringlength1);
            assert (offset <= end);
            if (buf[offset] == 0 && stringlength1 > 0) {
                assert (stringlength1 == 8);
                long id = getBigStringId(buf, offset);
                serializeBigString(out, getSession(), id);
            } else {
                out.writeUtf8Bytes(buf, offset, stringlength1);
            }
            offset += stringlength1;
        }
        {
            // The node reference is stepped over like the others before serializePostProcess
            // finishes the object.
            long l = unpackLong(buf, offset);
            offset += packedLongLen(l);
        }
        serializePostProcess(out);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer in, DeserializeStep stack) throws IOException {
        Page page;
        byte[] buf;
        int slot;
        int offset;
        long ps;
        int buf_len;
        byte[] buf_flags = new byte[3];
        // buf_bytepos maps each header position to its array index, here 0, 1 and 2, so
        // buf_flags[buf_bytepos[1]] is the received flags byte.
        int[] buf_bytepos = new int[3];
        byte flag0 = in.readByte();
        buf_bytepos[0] = 0;
        buf_flags[0] = flag0;
        byte flag1 = in.readByte();
        buf_bytepos[1] = 1;
        buf_flags[1] = flag1;
        byte flag2 = in.readByte();
        buf_bytepos[2] = 2;
        buf_flags[2] = flag2;
        Session session;
        session = in.getSession();
        // header bytes, three references, the filter class name length and the node reference
        buf_len = 3;
        ++buf_len;
        ++buf_len;
        ++buf_len;
        ++buf_len;
        // A received name adds one byte for its length prefix, and so does a received description.
        // Example: name present and description absent gives 3 + 4 + 1 + 1 = 9 bytes.
        if ((buf_flags[buf_bytepos[1]] & (1 << 5)) == 0) {
            ++buf_len;
        }
        if ((buf_flags[buf_bytepos[1]] & (1 << 6)) == 0) {
            ++buf_len;
        }
        ++buf_len;
        StoredObject owner = in.currentOwner();
        // Space is allocated next to the owner object that the deserializer reports as current.
        ps = allocateObject(session, owner.getPageid(), buf_len);
        page = getPageFromPS(session, ps);
        slot = getSlotFromPS(ps);
        buf = page.getDataReadWrite();
        offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        // The flags must be in place before the setters run, because the setters read bits 5 and 6
        // to locate or insert the name and description fields.
        for (int i = 0; i < 3; i++) {
            buf[start + i] = buf_flags[i];
        }
        // Binds this object to the new slot, so the setters below resolve and resize this record.
        setPageAndSlot(page, slot);
        // Strings are read in the order serializeFields wrote them: the filter class name first,
        // then the name and the description when their bits are clear.
        String object = in.readString();
        // The unchecked setter is used during reconstruction; it resizes the field from its
        // reserved prefix to fit the full value.
        setNodeFilterClassNameUnchecked(object);
        if ((buf_flags[buf_bytepos[1]] & (1 << 5)) == 0) {
            String object1 = in.readString();
            setNameInternalUnchecked(object1);
        }
        if ((buf_flags[buf_bytepos[1]] & (1 << 6)) == 0) {
            String object1 = in.readString();
            setDescriptionUnchecked(object1);
        }
        deserializePostProcess(in);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        BTreeIndex parent = getParentUnchecked();
        addReference(seen, objectsToProcess, parent);
        BTreeIndex sibling = getSiblingUnchecked();
        addReference(seen, objectsToProcess, sibling);
        BTreeIndex child = getChildUnchecked();
        addReference(seen, objectsToProcess, child);
        DomLibraryChild node = getNodeUnchecked();
        addReference(seen, objectsToProcess, node);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session clonedSession) {
        return copyRecord(clonedSession);
    }

}
