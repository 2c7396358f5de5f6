package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Each accessor finds this node's record on its page and follows a redirect if the first byte
 * marks one. It then walks the variable-length fields in a fixed order: parent reference, index
 * entry, child reference. Every reader and writer repeats the same walk, so adding or reordering a
 * field means changing each copy.
 */
abstract class PagedDocument extends DomDocument {
    /**
     * Second step. It stores the index entry read by the previous step, then reads the child
     * reference the same way and hands on to ElementDeserializer.
     */
    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (index != null) {
                // Stores the entry without the write-authority check that setIndexEntry makes.
                PagedDocument.this.writeIndexEntryUnchecked(index);
            }

            // When bit 0x80 of the flags byte at bytePositions[3] is set, no child type byte is in
            // the stream at all, and ElementDeserializer gets null.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.createForType(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    // Pushed after the ElementDeserializer so it runs first and fills the value
                    // before that step receives it.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }

            return stack;
        }
    }

    /**
     * First step when loading the header. It applies the permissions, reads the optional int, then
     * reads the index-entry type byte and pushes the steps that fill and store the entry. Steps
     * form a stack, so the one pushed last runs first.
     */
    private class HeaderReader extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader(ShortMapEntry permissions, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                PagedDocument.this.setPermissionsInternalUnprotected(permissions);
            }

            // The int is present in the stream only when bit 2 of the flags byte at
            // bytePositions[2] is clear.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                PagedDocument.this.setPackedIntInternal(value);
            }
            // -128 means no index entry follows in the stream. Any other byte is the type used to
            // create the entry, whose content ObjectDeserializeStep reads before ValueFrame stores
            // it.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                IndexLeafNode value = IndexLeafNode.newForType(null, 0, type);
                stack = new ValueFrame(value, flags, bytePositions, stack);
                // Pushed after ValueFrame so it runs first and fills the entry before ValueFrame
                // receives it.
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    private void writeParentRef(DomNode value) {
        Page page = getPage();
        // Writers fetch pages read-write and readers read-only; after a redirect, the target page
        // is fetched in the same mode.
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end not beyond start means the slot holds no record bytes. The error carries the
        // class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a redirect. With -128 the target is a packed distance
        // stored after that byte; with -127 it comes from getForwardedOid(). All later offsets
        // refer to the target record.
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Field walk: header, a packed long, a packed int, then two length-prefixed blocks present
        // unless the record is forwarded or their flag bit is set. Next come three packed longs
        // and up to three optional fields present only for unversioned records with the matching
        // bit clear. Two more packed longs precede the parent reference.
        int cursor = start;
        {
            cursor += headerSize(data, start);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedIntLen(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            // A length-prefixed block spans its packed int length plus that many bytes. Example:
            // if a length of 5 takes one byte, the cursor advances by 6.
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        // These three optional fields are tested in the value-flags byte, not the flags byte, and
        // are absent from versioned records.
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        int lenOffset = cursor;
        assert lenOffset < end;

        int oldlen = packedLongLen(data, lenOffset);
        long encoded;
        // null is stored as 0. A non-null value is stored as its distance from this node, so the
        // assert keeps a self-reference, which would collide with the null encoding, from being
        // written.
        if (value == null) {
            encoded = 0;
        } else {
            // Example: a target at page-and-slot 1000 and this node at 990 give diff 10, which
            // getAbsDiff encodes for packLong. Readers add getRelDiff of the stored value back to
            // getPageAndSlot().
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }

        int len = packedLongLen(encoded);
        // After shrinkObject, the offsets computed above are reused as they are. Only enlarge's
        // result triggers a new lookup.
        if (len < oldlen) {
            shrinkObject(data, slot, lenOffset, oldlen - len);
        } else if (len > oldlen) {
            // Same re-lookup as in writeChildRef: page, slot and start may all have changed, so
            // only the field's distance from start is carried over.
            if (enlarge(data, slot, lenOffset, len - oldlen)) { // reformat object
                int relative = lenOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                lenOffset = start + relative;
            }
        }
        // packLong runs last, once the field's space matches the new encoded length, so the new
        // value fits exactly in place.
        packLong(data, lenOffset, encoded);
    }

    @Override
    protected void setParent(DomNode value) {
        // Public setters check write authority first. The unchecked variants skip that check and
        // are otherwise identical.
        checkWriteAuthority();
        writeParentRef(value);
    }

    private void setParentUnchecked(DomNode value) {
        writeParentRef(value);
    }

    private IndexLeafNode readIndexEntry() {
        // Readers call checkInterrupt before touching the page; writers do not.
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int cursor = start;
        cursor += headerSize(data, start);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        // The index entry follows the parent reference, so three packed longs are skipped here
        // where writeParentRef skips two.
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        assert cursor < end;

        long d = unpackLong(data, cursor);

        // A stored 0 means no index entry; setIndexEntry(null) writes exactly that.
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        page = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return IndexLeafNode.atPageSlot(page, slot);
    }

    @Override
    public IndexLeafNode getIndexEntry() {
        checkReadAuthority();
        return readIndexEntry();
    }

    private IndexLeafNode getIndexEntryInternal() {
        return readIndexEntry();
    }

    private void writeIndexEntry(IndexLeafNode value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int cursor = start;
        {
            cursor += headerSize(data, start);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedIntLen(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        int lenOffset = cursor;
        assert lenOffset < end;

        int oldlen = packedLongLen(data, lenOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }

        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, lenOffset, oldlen - len);
        } else if (len > oldlen) {
            // Same re-lookup as in writeParentRef; the redirect is followed again because the
            // reformatted record may itself be forwarded.
            if (enlarge(data, slot, lenOffset, len - oldlen)) { // reformat object
                int relative = lenOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                lenOffset = start + relative;
            }
        }
        packLong(data, lenOffset, encoded);
    }

    @Override
    public void setIndexEntry(IndexLeafNode value) {
        checkWriteAuthority();
        writeIndexEntry(value);
    }

    private void writeIndexEntryUnchecked(IndexLeafNode value) {
        writeIndexEntry(value);
    }

    private VersionRootList readChildRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // the 0x80 flag marks that no reference is stored
        if (isExtended(data, start) || (data[start + lengthOffset(data, start)] & 0x80) != 0) {
            return null;
        }

        int cursor = start;
        cursor += headerSize(data, start);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        // The child reference sits one packed long past the index entry, hence four longs here.
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        assert cursor < end;

        // No zero check is made here. A missing child reference is signalled only by the flag
        // tested above, not by the stored value.
        long d = unpackLong(data, cursor);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        page = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return VersionRootList.fromPageSlot(page, slot);
    }

    @Override
    public VersionRootList getChildRef() {
        checkReadAuthority();
        return readChildRef();
    }

    private VersionRootList readChildRefUnchecked() {
        return readChildRef();
    }

    private void writeChildRef(VersionRootList value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int lenOffset = 0;
        if (isExtended(data, start) || (data[start + lengthOffset(data, start)] & 0x80) != 0) {
            // If relocateIfNeeded reports a move, page, data, slot and start are all looked up
            // again before the flag byte is changed, so the flag is cleared in the record's
            // current place.
            if (relocateIfNeeded()) { // reformat node
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // clear the no-reference flag
            data[start + lengthOffset(data, start)] &= ~0x80;
        } else {
            int cursor = start;
            {
                cursor += headerSize(data, start);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedIntLen(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }

            lenOffset = cursor;
            assert lenOffset < end;

            oldlen = packedLongLen(data, lenOffset);
        }

        // set the flag again
        if (value == null) {
            int cursor = start;
            cursor += lengthOffset(data, start);
            data[cursor] |= 0x80;

            if (oldlen != 0) {
                shrinkObject(data, slot, lenOffset, oldlen);
            }

            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long encoded = getAbsDiff(diff);

        // lenOffset is still 0 here when the no-reference branch ran. Then oldlen is 0, so the
        // field is located anew and enlarge below inserts its whole encoded length.
        if (lenOffset == 0) { // there was no Child record
            int cursor = start;
            {
                cursor += headerSize(data, start);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedIntLen(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }

            lenOffset = cursor;
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, lenOffset, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the object was reformatted and may have moved. The field
            // is found again from its distance to the record start, which survives the move.
            // Example: lenOffset 140 with start 100 gives relative 40; if the record now starts at
            // 300, the field is at 340.
            if (enlarge(data, slot, lenOffset, len - oldlen)) { // reformat object
                int relative = lenOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                lenOffset = start + relative;
            }
        }
        packLong(data, lenOffset, encoded);
    }

    @Override
    public void setChildRef(VersionRootList value) {
        checkWriteAuthority();
        writeChildRef(value);
    }

    @Override
    public void setChildRefUnchecked(VersionRootList value) {
        writeChildRef(value);
    }
}
