/*
 * Reads and writes one variable-length record in a slotted page, laid out as three flag bytes,
 * three packed references to BTreeIndex records, a length-prefixed class-name string, an optional
 * name string, an optional description string and a packed reference to a SegmentBackedNode. Each
 * accessor finds the record's start through the slot table, follows a forwarding stub when the
 * first byte marks one, and walks the fields in order to reach its own. Setters resize the field
 * in place with shrinkObject or enlarge and locate the record again if enlarging moved it. Strings
 * longer than a quarter page go to a separate big-string store and leave an 8-byte id in the
 * record. Bits 0x20 and 0x40 of the second flag byte decide whether the name and description
 * fields exist at all, so every walk past them must test those bits first.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no fields of its own: every value lives in the page bytes at the page and slot given to
 * the constructor. Getters and setters check read or write authority and then delegate to private
 * read and write methods. The peek and restore methods skip those checks and are used by reference
 * collection and deserialization.
 */
abstract class IndexDefinition extends AbstractIndex {

    IndexDefinition(Page p, int slot) {
        super(p, slot);
    }

    /**
     * Allocates a new record next to the owner's page and fills in its header and strings,
     * returning it wrapped as a DocumentIndex. The three references and the document reference
     * each get one byte, and the description gets no bytes because its absence bit is set. For
     * example, with a null name and an inline class name of encoded length L, the record size is 3
     * + 3 + packedIntLen(L) + L + 1. The class name is passed straight to Page.encodedLength and
     * Page.writeString without a null test, unlike the name.
     */
    public static DocumentIndex create(SegmentBackedNode owner,
            int type,
            String nameInternal,
            String nodeFilterClassName) {
        Session session = owner.getSession();

        // three flag bytes precede the fields
        int len = 3;
        // Reserves one byte each for the first, second and third references, which come straight
        // after the three flag bytes at offsets 3, 4 and 5. These bytes are never written here.
        int offsetKeyNodeMap = len;
        len += 1;
        int offsetDocumentTimeMap = len;
        len += 1;
        int offsetDocumentKeyMap = len;
        len += 1;
        // Set when the class name is too long to keep inline; the field then holds only an 8-byte
        // big-string id.
        boolean bigNodeFilterClassName;
        int offsetNodeFilterClassName = len;
        int offsetlengthNodeFilterClassName;
        int lengthNodeFilterClassName = 0;
        {
            bigNodeFilterClassName = false;
            offsetlengthNodeFilterClassName = len;
            // The encoded byte length, not the character count, decides both the inline size and
            // whether the big-string path is taken.
            lengthNodeFilterClassName = Page.encodedLength(
                    nodeFilterClassName);
            // With a page size of 4096 the limit is 1024, so a 1500-byte encoding is stored out of
            // line and only 8 bytes are reserved for its id.
            if (lengthNodeFilterClassName > session.getPageSize() / 4) {
                bigNodeFilterClassName = true;
                lengthNodeFilterClassName = 8;
            }
            // The length prefix comes first, and its own size depends on the value it encodes, so
            // it is sized from the final length (8 for a big string).
            len += packedIntLen(lengthNodeFilterClassName);
            offsetNodeFilterClassName = len;
            len += lengthNodeFilterClassName;
        }
        boolean bigNameInternal;
        int offsetNameInternal;
        int offsetlengthNameInternal;
        int lengthNameInternal = 0;
        {
            bigNameInternal = false;
            // When nameInternal is null both offsets stay at len and no bytes are reserved, so the
            // description and document fields follow the class name directly.
            offsetNameInternal = len;
            offsetlengthNameInternal = len;
            if (nameInternal != null) {
                lengthNameInternal = Page.encodedLength(
                        nameInternal);
                // Uses the same quarter-page limit as the class name, so each string field decides
                // on its own whether to go out of line.
                if (lengthNameInternal > session.getPageSize() / 4) {
                    bigNameInternal = true;
                    lengthNameInternal = 8;
                }
                len += packedIntLen(lengthNameInternal);
                offsetNameInternal = len;
                len += lengthNameInternal;
            }
        }
        // No bytes are set aside for the description, so this offset equals the document offset.
        // The 0x40 bit set below tells every reader to skip the description.
        int offsetDescription = len;
        int offsetDomContext = len;
        // One byte for the document reference, the last field of the record.
        len += 1;
        // The new record is placed using the owner's page id. Its packed slot address is split
        // into page and slot on the next lines.
        long pageAndSlot = allocateObject(session, owner.getPageid(),
                len);

        Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        // Translates the slot entry into the byte index where the record's data begins; all field
        // offsets computed above are relative to it.
        int start = Page.readSlotOffset(bytes, offset);
        {
            bytes[start] = 0;
            // The first flag byte keeps only the low seven bits of type, so a type of 0x85 would
            // be stored as 0x05. The top bit stays clear, which keeps the byte above the negative
            // forwarding markers -128 and -127 for any type.
            bytes[start] |= (type & 0x7f) << 0;
            // Starts the second flag byte with the 0x20 and 0x40 bits clear; they are ORed in
            // below only for fields that are absent.
            bytes[start + 1] = 31;
            bytes[start + 2] = -1;
            // The length prefix is written before the string body, matching the order in which the
            // read methods unpack it.
            packInt(bytes, start + offsetlengthNodeFilterClassName, lengthNodeFilterClassName);
            if (bigNodeFilterClassName) {
                long ownerId = owner.getPageid();
                // packBigString may change the page buffer, so the array is fetched again before
                // the id is written into it.
                long stringId = packBigString(session, ownerId, nodeFilterClassName);
                bytes = page.getDataReadWrite();
                setBigStringId(bytes, start + offsetNodeFilterClassName, stringId);
            } else {
                Page.writeString(bytes, start + offsetNodeFilterClassName,
                        nodeFilterClassName);
            }
            if (nameInternal == null) {
                // 0x20 in the second flag byte: no name stored
                bytes[start + 1] |= 0x20;
            } else {
                // Written only when a name exists; an absent name has no length prefix or body at
                // all, just the 0x20 bit.
                packInt(bytes, start + offsetlengthNameInternal, lengthNameInternal);
                if (bigNameInternal) {
                    long ownerId = owner.getPageid();
                    long stringId = packBigString(session, ownerId, nameInternal);
                    bytes = page.getDataReadWrite();
                    // Uses the same refetch-after-pack order as the class-name branch, since
                    // packBigString runs between the two buffer reads.
                    setBigStringId(bytes, start + offsetNameInternal, stringId);
                } else {
                    Page.writeString(bytes, start + offsetNameInternal,
                            nameInternal);
                }
            }

            // 0x40 in the second flag byte: no description stored
            bytes[start + 1] |= 0x40;
        }
        // The returned object wraps the same page and slot that were just filled.
        return new DocumentIndex(page, slot);
    }

    @Override
    com.minetra.dom.SegmentBackedNode resolveOwner() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.wrap(page, 0);
    }

    /**
     * Walks to the first reference field and turns its stored delta back into an absolute
     * page-and-slot address. A stored value of 0 means no reference and gives null. checkInterrupt
     * runs first, so long scans that read many records can be stopped here.
     */
    private com.minetra.core.index.BTreeIndex readFirstRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        // The end of the record's data is read from the slot entry just below, so end minus start
        // is the record length.
        int end = Page.readSlotOffset(bytes, offset - 2);
        // A record with no bytes is treated as corrupt and raises error 104, with this class name,
        // page id and slot in the message.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        // Byte values -128 and -127 mark a forwarding stub, meaning the record was moved. With
        // -128 a packed relative delta follows the marker byte; with -127 the target comes from
        // getForwardedOid(). The bytes, slot, start and end are then all taken from the target
        // record.
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Asserts that the forwarded slot is below the bound read from the target page's
            // header.
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The three flag bytes come first, so the first reference always starts at start + 3.
        pos += 3;
        assert pos < end;
        long ref = unpackLong(bytes, pos);
        // Zero is kept for null, because the write side asserts that a real delta is never zero.
        if (ref == 0) {
            return null;
        }
        long diff = getRelDiff(ref);

        // The delta is relative to this object's own page-and-slot address, not to the forwarded
        // location the bytes were read from.
        long id = getPageAndSlot() + diff;
        slotpage = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return com.minetra.core.index.BTreeIndex.wrap(slotpage, slot);
    }

    /**
     * Adds a read-authority check on top of readFirstRef.
     */
    com.minetra.core.index.BTreeIndex getFirstRef() {
        checkReadAuthority();
        return readFirstRef();
    }

    /**
     * Same as getFirstRef without the authority check; addAllReferences uses it.
     */
    private com.minetra.core.index.BTreeIndex peekFirstRef() {
        return readFirstRef();
    }

    /**
     * Replaces the first reference with a delta to value, or 0 when value is null. The packed
     * length can change, so the field is resized first. If enlarging moved the record, the
     * forwarding walk is repeated to find the new field position before the new value is packed.
     */
    private void writeFirstRef(com.minetra.core.index.BTreeIndex value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            // A writable buffer is taken from the forwarded page as well, since the bytes are
            // changed in place.
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;

        int pos = start;
        pos += 3;
        fieldPos = pos;
        assert fieldPos < end;
        // The current packed size of the field, needed to know how many bytes to add or remove.
        oldlen = packedLongLen(bytes, fieldPos);

        long ref;
        {
            // A null value is stored as 0, the same value readFirstRef turns back into null.
            if (value == null) {
                ref = 0;
            } else {
                // The delta is taken between value and this object's own address, matching how the
                // read methods add it back.
                long diff = ((value.getPageAndSlot()) -
                        getPageAndSlot());
                // A zero delta would mean a self-reference and would be read back as null, so it
                // is not allowed.
                assert diff != 0 : diff;
                // getAbsDiff encodes the signed delta as the value to pack, and the read methods
                // turn it back with getRelDiff.
                ref = getAbsDiff(diff);
            }

        }
        // Check that there is enough room
        int len = packedLongLen(ref);
        // Shrinking works on the same buffer and slot, so fieldPos stays valid and no new lookup
        // is needed.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge means the record may now sit elsewhere. Every position
            // has to be looked up again from the slot table, and the forwarding stub followed if
            // there is one.
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                // Keeps the field's distance from the record start, because the field sits at the
                // same distance in the moved record.
                int relative = fieldPos - start;
                // pos inside referenced object has possibly changed
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotOffset(bytes, offset);
                end = Page.readSlotOffset(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                            + "");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                            : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readSlotOffset(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    assert end > start;
                }
                // For example, a field at start + 3 before the move is at newStart + 3 after it.
                fieldPos = start + relative;
            }
        }
        // Written last, once the field has exactly len bytes; writing earlier would overwrite the
        // next field.
        packLong(bytes, fieldPos, ref);
    }

    /**
     * Write-authority check, then the unchecked write.
     */
    void setFirstRef(com.minetra.core.index.BTreeIndex value) {
        checkWriteAuthority();
        writeFirstRef(value);
    }

    /**
     * Same as readFirstRef, except that it first skips the packed first reference to reach the
     * second.
     */
    private com.minetra.core.index.BTreeIndex readSecondRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        // The skip reads the packed length at pos, because the first reference can take a
        // different number of bytes in each record.
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long ref = unpackLong(bytes, pos);
        if (ref == 0) {
            return null;
        }
        long diff = getRelDiff(ref);

        long id = getPageAndSlot() + diff;
        slotpage = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return com.minetra.core.index.BTreeIndex.wrap(slotpage, slot);
    }

    com.minetra.core.index.BTreeIndex getSecondRef() {
        checkReadAuthority();
        return readSecondRef();
    }

    private com.minetra.core.index.BTreeIndex peekSecondRef() {
        return readSecondRef();
    }

    /**
     * Same resizing update as writeFirstRef, applied to the second reference field.
     */
    private void writeSecondRef(com.minetra.core.index.BTreeIndex value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;

        int pos = start;
        pos += 3;
        // Must skip the first reference by its current packed length; a fixed offset would break
        // once that reference grows.
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);

        long ref;
        {
            if (value == null) {
                ref = 0;
            } else {
                long diff = ((value.getPageAndSlot()) -
                        getPageAndSlot());
                assert diff != 0 : diff;
                ref = getAbsDiff(diff);
            }

        }
        // Check that there is enough room
        int len = packedLongLen(ref);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                // pos inside referenced object has possibly changed
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotOffset(bytes, offset);
                end = Page.readSlotOffset(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                            + "");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                            : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readSlotOffset(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        packLong(bytes, fieldPos, ref);
    }

    /**
     * Write-authority check, then the unchecked write of the second reference.
     */
    void setSecondRef(com.minetra.core.index.BTreeIndex value) {
        checkWriteAuthority();
        writeSecondRef(value);
    }

    /**
     * Reads the third reference, located after the first two packed references.
     */
    private com.minetra.core.index.BTreeIndex readThirdRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        // Each earlier reference is skipped by the packed length read at its own position, in
        // order.
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long ref = unpackLong(bytes, pos);
        if (ref == 0) {
            return null;
        }
        long diff = getRelDiff(ref);

        long id = getPageAndSlot() + diff;
        slotpage = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return com.minetra.core.index.BTreeIndex.wrap(slotpage, slot);
    }

    com.minetra.core.index.BTreeIndex getThirdRef() {
        checkReadAuthority();
        return readThirdRef();
    }

    private com.minetra.core.index.BTreeIndex peekThirdRef() {
        return readThirdRef();
    }

    /**
     * Resizes and rewrites the third reference in the same way as the other reference setters.
     */
    private void writeThirdRef(com.minetra.core.index.BTreeIndex value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;

        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        // The third field starts after both earlier packed references, whatever sizes they have
        // now.
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);

        long ref;
        {
            if (value == null) {
                ref = 0;
            } else {
                long diff = ((value.getPageAndSlot()) -
                        getPageAndSlot());
                assert diff != 0 : diff;
                ref = getAbsDiff(diff);
            }

        }
        // Check that there is enough room
        int len = packedLongLen(ref);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                // pos inside referenced object has possibly changed
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotOffset(bytes, offset);
                end = Page.readSlotOffset(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                            + "");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                            : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readSlotOffset(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        packLong(bytes, fieldPos, ref);
    }

    /**
     * Write-authority check, then the unchecked write of the third reference.
     */
    void setThirdRef(com.minetra.core.index.BTreeIndex value) {
        checkWriteAuthority();
        writeThirdRef(value);
    }

    /**
     * Returns the class-name string, either decoded from the record or loaded from the big-string
     * store when the field holds an id. This field is always present; no flag bit guards it.
     */
    private String readNodeFilterClassName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // Skips all three references to reach the class name's length prefix.
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        // The prefix gives the number of body bytes: the encoded string length inline, or 8 for a
        // big-string id.
        int stringlength = unpackInt(bytes, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A non-empty body whose first byte is 0 is read as a big-string id. An empty body never
        // takes this branch, so bytes[pos] is tested but its value does not matter there.
        if (bytes[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            // Inline strings are decoded from exactly the bytes between pos and stringend.
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    /**
     * Public getter with a read-authority check.
     */
    public String getNodeFilterClassName() {
        checkReadAuthority();
        return readNodeFilterClassName();
    }

    /**
     * Rewrites the class-name field. It notes any existing big-string id, resizes the field to fit
     * the new prefix and body, then packs the length and either stores the text inline or keeps an
     * id. The old big string is reused, created or deleted depending on which form the old and new
     * values take.
     */
    private void writeNodeFilterClassName(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // Zero means the current value is inline; any other value is the id of the existing
        // out-of-line string.
        long wasBigString = 0L;

        int stringstart;
        int stringlength;
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        // oldlen includes the prefix size. For example, a 5-byte inline body with a 1-byte prefix
        // gives oldlen 6.
        stringlength = unpackInt(bytes, fieldPos);
        int stringlengthlength = packedIntLen(stringlength);
        stringstart = fieldPos + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // Uses the same leading-zero marker test as readNodeFilterClassName to find an existing
        // big string.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(bytes, stringstart);
        }

        // Check that there is enough room
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Over a quarter page the body becomes an 8-byte id, so len is fixed at 8 whatever the
        // text length is.
        if (len > getPageSize() / 4) {
            bigString = true;
            len = 8;
        }
        int valueLength = len;
        int valueLengthLength = packedIntLen(valueLength);
        // The new total is the body plus its own prefix size, which can be compared directly with
        // oldlen.
        len += valueLengthLength;
        // Resizing happens at fieldPos, so bytes after the field move along and the walks in the
        // other accessors still find them.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                // pos inside referenced object has possibly changed
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotOffset(bytes, offset);
                end = Page.readSlotOffset(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                            + "");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                            : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readSlotOffset(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        // The prefix always goes at the start of the field and the body right after it.
        packInt(bytes, fieldPos, valueLength);
        fieldPos += valueLengthLength;
        if (bigString) {
            if (wasBigString != 0) {
                // Big to big keeps the existing id, so the 8 id bytes already in the field are
                // left as they are and only the stored text is replaced.
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // Inline to big needs a new id. The buffer is fetched again because packBigString
                // may have changed it.
                setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // Big to inline frees the old out-of-line string first. The buffer is refetched
                // before the inline text is written over the old id bytes.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, fieldPos, value);
        }
    }

    /**
     * Unchecked write used while deserializing, where no authority check is made.
     */
    private void restoreNodeFilterClassName(String value) {
        writeNodeFilterClassName(value);
    }

    /**
     * Returns null when the 0x20 bit marks the name as absent. Otherwise it reads the name field,
     * which follows the class name.
     */
    private String readName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 0x20) != 0) {
            // Unnamed
            return null;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // Skips the class name as prefix size plus body length, which works for inline text and
        // big-string ids alike.
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        assert pos < end;
        int stringlength = unpackInt(bytes, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (bytes[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    @Override
    String getStoredName() {
        checkReadAuthority();
        return readName();
    }

    /**
     * Sets or clears the optional name. When the field is absent it is inserted at its place after
     * the class name. When value is null the field is removed and the 0x20 bit set, and otherwise
     * it is resized and written as in writeNodeFilterClassName.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;

        int stringstart;
        int stringlength;
        // When the name is absent the bit is cleared for now, with fieldPos and oldlen left at 0.
        // That zero fieldPos later tells the code the field still has to be inserted.
        if ((bytes[start + 1] & 0x20) != 0) {
            // Unnamed
            bytes[start + 1] &= ~0x20;
        } else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(bytes, pos);
            pos += packedLongLen(bytes, pos);
            pos += packedLongLen(bytes, pos);
            // The class name is skipped to reach the name, since the name always follows it
            // directly.
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
            fieldPos = pos;
            assert fieldPos < end;
            stringlength = unpackInt(bytes, fieldPos);
            int stringlengthlength = packedIntLen(stringlength);
            stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        // For a null value the bit is set again. If a field existed, all oldlen bytes are removed;
        // for example, a 4-byte body with a 1-byte prefix removes 5 bytes.
        if (value == null) {
            bytes[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fieldPos, oldlen);
            }
        } else {
            // fieldPos 0 can only mean the field was absent, because a real field starts at least
            // 3 bytes after start. The position where the new field goes is then computed.
            if (fieldPos == 0) {
                int pos = start;
                pos += 3;
                pos += packedLongLen(bytes, pos);
                pos += packedLongLen(bytes, pos);
                pos += packedLongLen(bytes, pos);
                pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
                fieldPos = pos;
            }

            // Check that there is enough room
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlengthlength;
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(bytes, slot, fieldPos, oldlen - len);
            } else if (len > oldlen) {
                // When inserting, oldlen is 0, so enlarge opens the whole prefix-plus-body gap at
                // fieldPos.
                if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    // pos inside referenced object has possibly changed
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" + "");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                                : getForwardedOid());
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readSlotOffset(bytes, 27) : slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readSlotOffset(bytes, offset);
                        end = Page.readSlotOffset(bytes, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
            packInt(bytes, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fieldPos, value);
            }
        }
    }

    /**
     * Stores the name with a write-authority check; null removes the field.
     */
    @Override
    void storeName(String value) {
        checkWriteAuthority();
        writeName(value);
    }

    /**
     * Unchecked name write used by deserializeFields.
     */
    private void restoreName(String value) {
        writeName(value);
    }

    /**
     * Returns null when the 0x40 bit marks the description as absent. Otherwise it skips the class
     * name, then the name when present, and reads the field after them.
     */
    private String readDescription() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 0x40) != 0) {
            // Undescribed
            return null;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        // The name is skipped only when its absence bit is clear; otherwise there are no bytes to
        // skip.
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        assert pos < end;
        int stringlength = unpackInt(bytes, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (bytes[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    @Override
    public String getDescription() {
        checkReadAuthority();
        return readDescription();
    }

    /**
     * Inserts, replaces or removes the description with the same steps as writeName, using the
     * 0x40 bit and a position after the optional name.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;

        int stringstart;
        int stringlength;
        // The cleared bit is set again in the null branch below, so a null write to an absent
        // description leaves the flags unchanged.
        if ((bytes[start + 1] & 0x40) != 0) {
            // Undescribed
            bytes[start + 1] &= ~0x40;
        } else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(bytes, pos);
            pos += packedLongLen(bytes, pos);
            pos += packedLongLen(bytes, pos);
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
            // Whether the name exists must be read from the flags before the description position
            // is known.
            if ((bytes[start + 1] & 0x20) == 0) {
                pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
            }
            fieldPos = pos;
            assert fieldPos < end;
            stringlength = unpackInt(bytes, fieldPos);
            int stringlengthlength = packedIntLen(stringlength);
            stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        // Removing the description also drops its bytes from the record, so the document reference
        // moves up directly behind the name or class name.
        if (value == null) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fieldPos, oldlen);
            }
        } else {
            // Computes the insert position when the field was absent, using the same walk as the
            // read path.
            if (fieldPos == 0) {
                int pos = start;
                pos += 3;
                pos += packedLongLen(bytes, pos);
                pos += packedLongLen(bytes, pos);
                pos += packedLongLen(bytes, pos);
                pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
                if ((bytes[start + 1] & 0x20) == 0) {
                    pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
                }
                fieldPos = pos;
            }

            // Check that there is enough room
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlengthlength;
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(bytes, slot, fieldPos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    // pos inside referenced object has possibly changed
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" + "");
                    }
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                                : getForwardedOid());
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readSlotOffset(bytes, 27) : slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readSlotOffset(bytes, offset);
                        end = Page.readSlotOffset(bytes, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
            packInt(bytes, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fieldPos, value);
            }
        }
    }

    /**
     * Public setter with a write-authority check; a null value removes the description.
     */
    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        writeDescription(value);
    }

    /**
     * Unchecked description write used by deserializeFields.
     */
    private void restoreDescription(String value) {
        writeDescription(value);
    }

    /**
     * Reads the last field, a packed delta to a SegmentBackedNode, or null when it is 0. Every
     * earlier field has to be walked over first, including the optional ones their flag bits
     * allow.
     */
    private com.minetra.dom.SegmentBackedNode readDocument() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        // The optional strings are skipped only when their absence bits are clear, the name first
        // and then the description.
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        assert pos < end;
        long ref = unpackLong(bytes, pos);
        if (ref == 0) {
            return null;
        }
        long diff = getRelDiff(ref);

        long id = getPageAndSlot() + diff;
        slotpage = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return com.minetra.dom.SegmentBackedNode.wrap(slotpage, slot);
    }

    /**
     * Read-authority check, then returns the node referenced by the document field.
     */
    @Override
    public com.minetra.dom.SegmentBackedNode getOwnerNode() {
        checkReadAuthority();
        return readDocument();
    }

    /**
     * Unchecked read of the document reference, used by addAllReferences.
     */
    private com.minetra.dom.SegmentBackedNode peekDocument() {
        return readDocument();
    }

    /**
     * Replaces the document reference with a delta to value, or 0 for null, resizing it like the
     * other reference setters.
     */
    private void writeDocument(com.minetra.dom.SegmentBackedNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;

        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // The document field sits after every present string, so its position moves whenever an
        // earlier string changes length.
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);

        long ref;
        {
            if (value == null) {
                ref = 0;
            } else {
                long diff = ((value.getPageAndSlot()) -
                        getPageAndSlot());
                assert diff != 0 : diff;
                ref = getAbsDiff(diff);
            }

        }
        // Check that there is enough room
        int len = packedLongLen(ref);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                // pos inside referenced object has possibly changed
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotOffset(bytes, offset);
                end = Page.readSlotOffset(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                            + "");
                }
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                            : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readSlotOffset(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotOffset(bytes, offset);
                    end = Page.readSlotOffset(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        packLong(bytes, fieldPos, ref);
    }

    /**
     * Despite its name this only stores value, which may be null, as the document reference, after
     * a write-authority check.
     */
    @Override
    void detach(com.minetra.dom.SegmentBackedNode value) {
        checkWriteAuthority();
        writeDocument(value);
    }

    /**
     * Frees every out-of-line string this record points to: the class name, and the name and
     * description when their bits show they exist. It reads through a read-only buffer and does
     * not change the record's own bytes.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }
        // Jumps over the three flag bytes and then the three references, ending at the class-name
        // prefix.
        int pos = start + 3;
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(bytes, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            // Uses the same leading-zero, non-empty test as the read methods to tell a big-string
            // id from inline text.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // Moves past the class name so that pos points at the name field when one exists.
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        // Only a present name can hold a big-string id. pos is not moved inside this block, so the
        // next check does the advance.
        if ((bytes[start + 1] & 0x20) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(bytes, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // Advances past the name so the description check below reads from the right position.
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // The description is the last string field; the document reference after it needs no
        // cleanup.
        if ((bytes[start + 1] & 0x40) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(bytes, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Marks the page for cloning and then wraps the same page number and slot taken from the
     * target session. No record bytes are copied here.
     */
    @Override
    public com.minetra.core.index.DocumentIndex cloneObjectTo(Session session) {

        Page origPage = getPage();
        // Called on the original page before the target session's page is fetched.
        origPage.prepareToClone();

        // The clone uses the original's page number and slot, so the record is expected at the
        // same address in the other session.
        Page clonePage = session.getPage(origPage.getPageNumber());
        return new DocumentIndex(clonePage, getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        //
        // Get current state
        //
        Page slotpage = getPage();
        // The state is read from a read-only buffer, since serializing does not change the record.
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        int end = Page.readSlotOffset(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    + "");
        }
        // A forwarded record is serialized from its target, so the output always holds real field
        // data and never the stub.
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
                    : getForwardedOid());
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readSlotOffset(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotOffset(bytes, offset);
            end = Page.readSlotOffset(bytes, offset - 2);
            assert end > start;
        }

        // Writes the three flag bytes first, so the reader knows which optional strings follow
        // before reading them.
        int pos = start;

        // FLAG0
        int flag0 = bytes[pos];

        // Serialize
        serializer.writeByte((byte) flag0);

        ++pos;

        // FLAG1
        int flag1 = bytes[pos];

        // Serialize
        serializer.writeByte((byte) flag1);

        ++pos;

        // FLAG2
        int flag2 = bytes[pos];

        // Serialize
        serializer.writeByte((byte) flag2);

        ++pos;

        // firstRef
        long firstRef = unpackLong(bytes, pos);

        // The three references are unpacked only to move pos forward and are not written to the
        // serializer.
        pos += packedLongLen(firstRef);

        // secondRef
        long secondRef = unpackLong(bytes, pos);

        pos += packedLongLen(secondRef);

        // thirdRef
        long thirdRef = unpackLong(bytes, pos);

        pos += packedLongLen(thirdRef);

        // nodeFilterClassName
        assert pos < end;
        // The class name is always present, so it is written without checking any flag.
        final int stringlength = unpackInt(bytes, pos);

        pos += packedIntLen(stringlength);
        assert pos <= end;
        // A big string is written through serializeBigString, which takes the id and a session.
        // Inline text is written as its raw length-prefixed bytes.
        if (bytes[pos] == 0 && stringlength > 0) {
            assert stringlength == 8;
            long stringId = getBigStringId(bytes, pos);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeLengthPrefixedBytes(bytes, pos, stringlength);
        }
        // Adds the body length to move past either form; for a big string this skips the 8 id
        // bytes.
        pos += stringlength;

        // name
        if ((bytes[start + 1] & 0x20) == 0) {
            // Runs only when the 0x20 bit is clear, matching the name check in deserializeFields.
            assert pos < end;
            final int stringlength2 = unpackInt(bytes, pos);

            pos += packedIntLen(stringlength2);
            assert pos <= end;
            if (bytes[pos] == 0 && stringlength2 > 0) {
                assert stringlength2 == 8;
                long stringId2 = getBigStringId(bytes, pos);
                serializeBigString(serializer, getSession(), stringId2);
            } else {
                serializer.writeLengthPrefixedBytes(bytes, pos, stringlength2);
            }
            pos += stringlength2;
        }

        // description
        if ((bytes[start + 1] & 0x40) == 0) {
            // Runs only when the 0x40 bit is clear, the same test deserializeFields uses before
            // reading a description.
            assert pos < end;
            final int stringlength3 = unpackInt(bytes, pos);

            pos += packedIntLen(stringlength3);
            assert pos <= end;
            if (bytes[pos] == 0 && stringlength3 > 0) {
                assert stringlength3 == 8;
                long stringId3 = getBigStringId(bytes, pos);
                serializeBigString(serializer, getSession(), stringId3);
            } else {
                serializer.writeLengthPrefixedBytes(bytes, pos, stringlength3);
            }
            pos += stringlength3;
        }

        // document
        long document = unpackLong(bytes, pos);

        // The document reference is read to move past it but is not written. It, like the three
        // index references, is left for the surrounding serialization to handle.
        pos += packedLongLen(document);
        // Extra output from the base class follows the fields; the task stack is returned
        // unchanged.
        serializePostProcess(serializer);
        return stack;

    }

    /**
     * Rebuilds a record from the stream written by serializeFields. It reads the flags, allocates
     * a small record with a placeholder byte for each field and binds this object to the new slot.
     * Each string is then written through the restore methods, which grow their fields as needed.
     * The references are not restored here.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int len;

        // First deserialize the header fields
        int numflags = 3;
        // The flags have to be read first, because bits 0x20 and 0x40 decide how many placeholders
        // to allocate and which strings to read next.
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        Session session = deserializer.getSession();

        // Now allocate data chunk
        len = 3;
        // One byte each for the three references and one for the class-name prefix, giving 7 bytes
        // so far with the flags. The write methods read the current length at each field before
        // resizing, so each placeholder must decode as a packed value.
        len += 1;
        len += 1;
        len += 1;
        len += 1;

        // Placeholders for the name and description are allocated only when their fields are
        // marked present, matching the layout the read methods expect.
        if ((flags[1] & 0x20) == 0) {
            len += 1;
        }
        if ((flags[1] & 0x40) == 0) {
            len += 1;
        }
        // The final byte is the document reference.
        len += 1;
        // The new record goes next to the owner that the deserializer currently holds.
        com.minetra.core.StoredObject owner = deserializer.peekOwner();
        long pageAndSlot = allocateObject(session, owner.getPageid(), len);

        Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);

        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotOffset(bytes, offset);
        // Write header
        for (int i = 0; i < numflags; i++) {
            // The flags are copied as they were serialized, including the type bits and the
            // absence bits.
            bytes[start + i] = flags[i];
        }
        // This object must point at the new slot before the restore calls, because they find the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);

        // Strings are read in the order serializeFields wrote them: class name, then name, then
        // description.
        String nodeFilterClassName = deserializer.readString();

        // Replaces the one-byte placeholder with the real prefix and body, enlarging the record as
        // needed.
        restoreNodeFilterClassName(nodeFilterClassName);

        // deserialize name
        if ((flags[1] & 0x20) == 0) {
            // Since this bit is clear, writeName treats the placeholder as an existing field and
            // resizes it instead of inserting.
            String name = deserializer.readString();

            restoreName(name);
        }

        // deserialize description
        if ((flags[1] & 0x40) == 0) {
            String description = deserializer.readString();

            restoreDescription(description);
        }

        // Base-class post-processing runs after all fields are restored.
        deserializePostProcess(deserializer);
        return stack;
    }

    /**
     * Passes each referenced BTreeIndex and the document node to addReference, using the peek
     * methods so that no authority check is made. A zero field gives null, and that null is passed
     * on as it is.
     */
    @Override
    public void addAllReferences(final Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        com.minetra.core.index.BTreeIndex firstRef = peekFirstRef();

        addReference(seen, objectsToProcess, firstRef);
        com.minetra.core.index.BTreeIndex secondRef = peekSecondRef();

        addReference(seen, objectsToProcess, secondRef);
        com.minetra.core.index.BTreeIndex thirdRef = peekThirdRef();

        addReference(seen, objectsToProcess, thirdRef);
        com.minetra.dom.SegmentBackedNode document = peekDocument();

        addReference(seen, objectsToProcess, document);
        // References held outside these fields are added last by the base-class helper.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
