/*
 * Keeps one persistent node's fields packed into a slot of a kernel page: a three-byte header, an
 * optional relative reference, a packed long value and packed options. Every accessor first finds
 * the record, following a forward stub if it has moved, then walks the variable-length fields from
 * the fourth byte onward, because each field's position depends on the lengths before it. Writers
 * resize the record in place with shrinkObject or enlarge, and find it again when enlarge reports
 * a move. Public accessors check authority before calling a private worker. The nested steps
 * rebuild a node from a Deserializer one field at a time, each step storing the object read before
 * it and returning the next step.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.core.index.IndexTreeNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * Persistent node whose fields are packed into a slot of a kernel page.
 */
abstract class SegmentBackedNode extends DomLibrary {
    SegmentBackedNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The type argument is not used. Every slot is read as a DomLibrary.
     */
    public static DomLibrary fromSlot(Page page, int slot, int type) {
        return new DomLibrary(page, slot);
    }

    /**
     * Allocates a free page from the segment's session and lays out a new record in slot 0 of it.
     * The record holds the header, idInternal as a packed long and options as a packed int, and
     * the reference starts out absent. The size is added up first so the slot is sized once: len
     * starts at the three header bytes, then adds the packed lengths of idInternal and options,
     * then one byte for each of eleven further fields. For example, if packedLongLen gives 2 and
     * packedIntLen gives 1, len is 3 + 2 + 1 + 11 = 17.
     */
    public static DomLibrary createNode(SegmentBase segment, boolean temporary, int type, int nodeType,
            long idInternal, int options, boolean searchable) {
        Session session = segment.getSession();
        int len = 3;
        final int offsetIndexInConstructionListHead = len;
        final int offsetIdInternal = len;
        // Each offset is taken from len before that field's length is added, so it gives the
        // field's distance from the record start.
        len += packedLongLen(idInternal);
        final int offsetOptions = len;
        len += packedIntLen(options);
        final int offsetNameInternal = len;
        final int offsetDescription = len;
        final int offsetOwnerDomLibrary = len;
        len++;
        final int offsetParentLibraryRef = len;
        len++;
        final int offsetLibraryChildContext = len;
        len++;
        final int offsetMetadataInternal = len;
        final int offsetPermissionsInternal = len;
        final int offsetNameBaseInternal = len;
        len++;
        final int offsetFirstChildRef = len;
        len++;
        final int offsetLastChildRef = len;
        len++;
        final int offsetIndexListHead = len;
        len++;
        final int offsetDatabaseRef = len;
        len++;
        final int offsetLastId = len;
        len++;
        final int offsetCatalogRef = len;
        len++;
        final int offsetChildSegmentIdInternal = len;
        final int offsetVersionSpacesListHead = len;
        len++;
        final int offsetSegmentIdListHead = len;
        final int offsetDescendantSegmentIdListHead = len;
        // A temporary node asks the session for page type 1, and any other node asks for type 3.
        final int pagetype = temporary ? 1 : 3;
        final Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;
        final byte[] data = initializeOwnerPage(page, len, 2);
        // The slot's offset entry holds the record start as an unsigned short, and the two bytes
        // below it hold the end.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // header bytes: type and node type, flag bits, and null markers for absent fields
        data[start] = 0;
        // Type keeps only its low two bits, in bits 6 and 7. Node type keeps its low six bits, in
        // bits 0 to 5, so larger values are cut off silently.
        data[start] |= (type & 3) << 6;
        data[start] |= (nodeType & 63) << 0;
        data[start + 1] = 0;
        data[start + 1] |= (searchable ? 1 : 0) << 0;
        data[start + 2] = -65;
        // Bit 6 of the third header byte is the reference's null marker. Setting it means no
        // reference bytes are stored, so idInternal sits right after the header at offset 3, where
        // readLongValue looks for it when the marker is set.
        data[start + 2] |= 1 << 6;
        {
            packLong(data, start + offsetIdInternal, idInternal);
        }
        {
            packInt(data, start + offsetOptions, options);
        }
        // Bits 1 to 7 of the second header byte are set here, next to the searchable bit 0. The
        // deserialize steps test bits 5 and 1 of a flags byte to decide whether a string and a
        // back link follow in the stream.
        data[start + 1] |= 1 << 7;
        data[start + 1] |= 1 << 6;
        data[start + 1] |= 1 << 4;
        data[start + 1] |= 1 << 3;
        data[start + 1] |= 1 << 5;
        data[start + 1] |= 1 << 2;
        data[start + 1] |= 1 << 1;
        return new DomLibrary(page, slot);
    }

    /**
     * Reads bit 0 of the second header byte. Unlike the other readers it calls neither
     * checkInterrupt nor an authority check.
     */
    boolean getSearchable() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end not greater than the start means the slot holds no record, so it fails with
        // MinetraException 104, naming the class, page id and slot.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // the record was moved: follow the forward reference
        if (data[start] <= -127) {
            long ps;
            // A first byte of -128 means the forward target is stored as a packed relative
            // difference after the marker and added to this object's own page-and-slot. A first
            // byte of -127 takes the target from getForwardedOid instead.
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            // The check only runs with assertions enabled. It compares the forwarded slot against
            // the unsigned short at byte 27 of the target page.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        pos++;
        return (data[pos] & 1) != 0;
    }

    /**
     * Sets or clears bit 0 of the second header byte in place. The record's length never changes,
     * so no resizing is needed.
     */
    void setSearchable(boolean searchable) {
        Page slotpage = getPage();
        // The writable buffer is requested both here and for a forwarded page, so the change lands
        // on the page that really holds the fields.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        pos++;
        if (searchable)
            data[pos] |= 1;
        else
            data[pos] &= ~1;
    }


    /**
     * Decodes the optional reference into an IndexTreeNode, or returns null when the null marker
     * is set. The stored value is a packed difference, and adding it to this object's own
     * page-and-slot gives the target. That base is the original id, not the forwarded location, so
     * a moved record still decodes to the same target.
     */
    private com.minetra.core.index.IndexTreeNode readReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // null marker set: the reference is absent
        if ((data[start + 2] & 1 << 6) != 0)
            return null;
        int pos = start;
        // The reference, when present, is always the first field after the three header bytes.
        pos += 3;
        assert (pos < end);
        long packed = unpackLong(data, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.core.index.IndexTreeNode.fromSlot(idpage, idslot);
    }

    /**
     * Checks read authority, then decodes the reference. readReferenceUnchecked does the same
     * without the check.
     */
    public com.minetra.core.index.IndexTreeNode getReference() {
        checkReadAuthority();
        return readReference();
    }

    private com.minetra.core.index.IndexTreeNode readReferenceUnchecked() {
        return readReference();
    }

    /**
     * Replaces, adds or removes the reference and resizes the record so later fields stay packed
     * right behind it. The null marker is cleared first when no reference was stored. In that case
     * oldlen stays 0 and fieldAt stays 0, which later means "no bytes to reuse".
     */
    private void writeReference(com.minetra.core.index.IndexTreeNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldAt = 0;
        // A set marker means there are no old bytes. Clearing it here is undone below if the new
        // value is null.
        if ((data[start + 2] & 1 << 6) != 0) {
            data[start + 2] &= ~(1 << 6);
        } else {
            int pos = start;
            pos += 3;
            fieldAt = pos;
            assert (fieldAt < end);
            oldlen = packedLongLen(data, fieldAt);
        }
        // Writing null sets the marker again and removes the old packed bytes, if any, so the long
        // value moves back to offset 3.
        if (value == null) {
            int pos = start;
            pos += 2;
            data[pos] |= 1 << 6;
            if (oldlen != 0)
                shrinkObject(data, slot, fieldAt, oldlen);
            return;
        } else {
            // The target is stored as a difference from this object's own page-and-slot, the same
            // base readReference adds it back to. A difference of 0 would point at itself, and the
            // assertion rules it out.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            long packed = getAbsDiff(diff);
            // fieldAt is 0 only when no reference existed, so the new field is placed at start +
            // 3.
            if (fieldAt == 0) {
                int pos = start;
                pos += 3;
                fieldAt = pos;
            }
            // Only the difference in packed length is removed or inserted. For example, if the old
            // reference packed into 3 bytes and the new one packs into 2, one byte is removed at
            // fieldAt.
            int len = packedLongLen(packed);
            if (len < oldlen)
                shrinkObject(data, slot, fieldAt, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fieldAt, len - oldlen)) {
                // the record may have moved while growing: locate it again
                int relative = fieldAt - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128)
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        ps = getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldAt = start + relative;
            }
            // The bytes are written only after the resize, so the field exactly fills its space
            // and the long value and options right after it stay intact.
            packLong(data, fieldAt, packed);
        }
    }

    public void setReference(com.minetra.core.index.IndexTreeNode value) {
        checkWriteAuthority();
        writeReference(value);
    }

    /**
     * Finds the packed long value by stepping over the reference's packed bytes when the null
     * marker is clear, then unpacks it. createNode puts idInternal here.
     */
    private long readLongValue() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        pos += 3;
        if ((data[start + 2] & 1 << 6) == 0)
            pos += packedLongLen(data, pos);
        assert (pos < end);
        return unpackLong(data, pos);
    }

    @Override
    protected long getLongValue() {
        // Performs no authority check, unlike getOptions.
        return readLongValue();
    }

    /**
     * Rewrites the packed long value in place. Its start depends on whether a reference is stored,
     * so the same skip as in readLongValue is repeated here. The old and new packed lengths decide
     * whether bytes are removed or inserted before packLong writes.
     */
    private void writeLongValue(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldAt = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 1 << 6) == 0)
                pos += packedLongLen(data, pos);
            fieldAt = pos;
            assert (fieldAt < end);
            oldlen = packedLongLen(data, fieldAt);
            // For example, if the old value packed into 2 bytes and the new one needs 4, enlarge
            // inserts 2 bytes at fieldAt. The options that follow are pushed back and stay
            // readable.
            int len = packedLongLen(value);
            if (len < oldlen)
                shrinkObject(data, slot, fieldAt, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fieldAt, len - oldlen)) {
                int relative = fieldAt - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128)
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        ps = getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                // The record may now sit somewhere else, so fieldAt is rebuilt from the new start
                // and the saved relative offset.
                fieldAt = start + relative;
            }
            packLong(data, fieldAt, value);
        }
    }

    @Override
    protected void setLongValue(long value) {
        checkWriteAuthority();
        writeLongValue(value);
    }

    /**
     * Writes the long value with no write-authority check. setLongValue is the checked path.
     */
    @Override
    protected void setLongValueUnchecked(long value) {
        writeLongValue(value);
    }

    /**
     * Finds options by skipping the optional reference and then the packed long value, which
     * always precedes them. A change in either length moves this field, which is why the offset is
     * never cached.
     */
    private int readOptions() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        pos += 3;
        if ((data[start + 2] & 1 << 6) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert (pos < end);
        return unpackInt(data, pos);
    }

    @Override
    public int getOptions() {
        checkReadAuthority();
        return readOptions();
    }

    /**
     * Reads options without the authority check that getOptions performs.
     */
    protected int readOptionsUnchecked() {
        return readOptions();
    }

    /**
     * Rewrites the packed options, using the same two-field skip as readOptions. Options are the
     * last field these accessors resize, so a length change only moves the bytes behind it.
     */
    private void writeOptions(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128)
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                ps = getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldAt = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 1 << 6) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            fieldAt = pos;
            assert (fieldAt < end);
            // packedIntLen is used here because options are packed as an int, while the earlier
            // fields are measured as packed longs.
            oldlen = packedIntLen(data, fieldAt);
            int len = packedIntLen(value);
            if (len < oldlen)
                shrinkObject(data, slot, fieldAt, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fieldAt, len - oldlen)) {
                int relative = fieldAt - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128)
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        ps = getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldAt = start + relative;
            }
            packInt(data, fieldAt, value);
        }
    }

    @Override
    protected void setOptions(int value) {
        checkWriteAuthority();
        writeOptions(value);
    }

    /**
     * Holds the index node that the step before it read, or null. When advanced, it stores that
     * node, then reads the packed long value, an optional string, and a type byte that announces a
     * version list.
     */
    private class IdStep extends DeserializeStep {
        private final ChildIndexNode index;

        private final byte[] flags;

        IdStep(ChildIndexNode index, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (index != null) {
                // writeIndexRefUnchecked skips the authority check, as expected while the node is
                // still being filled from the stream.
                SegmentBackedNode.this.writeIndexRefUnchecked(index);
            }
            long idValue = deserializer.readLong();
            SegmentBackedNode.this.setPackedLong(idValue);

            // The string is present in the stream only when bit 5 of flags[1] is clear. Reading it
            // anyway when the bit is set would shift every later read.
            if ((flags[1] & 1 << 5) == 0) {
                String stringValue = deserializer.readString();
                SegmentBackedNode.this.setStringValueInternal(stringValue);
            }
            int type = deserializer.readByte();
            // A type byte of -128 marks a missing object, so the next step gets null and nothing
            // more is read for it.
            if (type == -128) {
                stack = new AttributeDeserializeStep(null, flags, stack);
            } else {
                // A placeholder is made with a null page and slot 0 from the type byte. The
                // DeserializeObjectStep pushed last is returned first and fills it before the
                // attribute step beneath it stores it.
                VersionListNode versionList = VersionListNode.fromSlot(null, 0, type);
                stack = new AttributeDeserializeStep(versionList, flags, stack);
                stack = new DeserializeObjectStep(versionList, stack);
            }

            return stack;
        }

    }
    
    /**
     * Stores the back link read before it as the parent reference, then decides whether another
     * back link follows for the content step.
     */
    private class AttributeStep extends DeserializeStep {
        private final BackLink child;
        
        private final byte[] flags;

        AttributeStep(BackLink child, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.child = child;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (child != null) {
                SegmentBackedNode.this.setParentRefInternal(child);
            }
            
            // A back link is in the stream only when bit 1 of flags[1] is clear. When the bit is
            // set, no byte is read and the content step gets null.
            if ((flags[1] & 1 << 1) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ContentDeserializeStep(null, flags, stack);
                } else {
                    // As with the other steps, the placeholder is filled by the
                    // DeserializeObjectStep before the ContentDeserializeStep beneath it stores it
                    // as the value.
                    BackLink backLink = BackLink.fromSlot(null, 0, type);
                    stack = new ContentDeserializeStep(backLink, flags, stack);
                    stack = new DeserializeObjectStep(backLink, stack);
                }
            } else {
                stack = new ContentDeserializeStep(null, flags, stack);
            }
            
            return stack;
        }

    }
    
    /**
     * Stores the permission entry read before it, then reads a type byte for the child index node
     * that IdStep will store.
     */
    private class ContentStep extends DeserializeStep {
        private final PermissionEntry permissions;
        private final byte[] flags;

        ContentStep(PermissionEntry permissions, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                SegmentBackedNode.this.setPermissionsInternalUnprotected(permissions);
            }

            int type = deserializer.readByte();
            if (type == -128) {
                stack = new IdStep(null, flags, stack);
            } else {
                // The child index placeholder is built from the type byte alone, and its fields
                // are read by the DeserializeObjectStep returned on top of the IdStep.
                ChildIndexNode child = ChildIndexNode.fromSlot(null, 0, type);
                stack = new IdStep(child, flags, stack);
                stack = new DeserializeObjectStep(child, stack);
            }

            return stack;
        }
    }

    /**
     * The last step for this node: stores the back link as the value, then lets the node finish
     * reading and release the deserializer's current owner.
     */
    private class ContentDeserializeStep extends DeserializeStep {
        private final BackLink valueRef;

        private final byte[] flags;

        ContentDeserializeStep(BackLink valueRef, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.valueRef = valueRef;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (valueRef != null) {
                SegmentBackedNode.this.setValueUnchecked(valueRef);
            }

            // Post-processing runs before the owner fields are read, and popOwner comes last.
            // Later reads in the stream then no longer go to this node.
            SegmentBackedNode.this.deserializePostProcess(deserializer);
            SegmentBackedNode.this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();

            return stack;
        }
    }
}
