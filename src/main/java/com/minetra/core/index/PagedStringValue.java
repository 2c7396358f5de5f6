/*
 * Keeps, in one slot of a paged store, an object made of a flags byte, an optional packed
 * reference to another stored object and a name string that sits inline or, when its encoded
 * length is over half the page size, is moved to a separate big-string store and replaced by an
 * 8-byte id. Every accessor first finds the slot's start and end through the page's offset table
 * and follows a forwarding marker (flags byte of -128 or -127) to the slot that really holds the
 * bytes. Bit 0x40 of the flags byte means no reference field is present, and the name always
 * begins after the flags byte and any packed reference. Serialization writes the flags byte, then
 * the referenced object, then the string; deserialization reads them back in that order through a
 * chain of steps that fill in a newly allocated slot.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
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
 * Subclasses share one byte layout: flags at the slot's start, then an optional packed relative
 * reference, then the name up to the slot's end.
 */
abstract class PagedStringValue extends StoredObject {

    PagedStringValue(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Only wraps the page and slot; nothing is read from the page here.
     */
    public static PageDatafileRef forSlot(final Page page, final int slot) {
        return new PageDatafileRef(page, slot);
    }

    public static PageDatafileRef forSlotTyped(final Page page, final int slot, final int header) {
        return new PageDatafileRef(page, slot);
    }

    /**
     * Allocates a slot of one flags byte plus the encoded name length, or plus 8 when the name
     * goes to the big-string store, and returns a reference to it. The new object never has a
     * value reference, so the name is written directly after the flags byte.
     */
    public static PageDatafileRef createNamed(final SegmentBackedNode node, final String name) {
        final Session session = node.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetName = len;
        boolean bigName = false;
        int lengthName = 0;
        lengthName = Page.encodedLength(name);
        // Example: with a page size of 4096 the limit is 2048, so a name encoding to 3000 bytes
        // reserves only 8 bytes for its big-string id, giving len = 9.
        if (lengthName > session.getPageSize() / 2) {
            bigName = true;
            lengthName = 8;
        }
        len += lengthName;
        // The slot is allocated using the owner node's page id, and the returned page-slot is
        // split into its page and slot.
        final long pageSlot = StoredObject.allocateObject(session, node.getPageid(), len);
        final Page page = StoredObject.getPageFromPS(session, pageSlot);
        final int slot = StoredObject.getSlotFromPS(pageSlot);

        byte[] data = page.getDataReadWrite();
        final int offset = StoredObject.getOffset(data, slot);
        // The offset table entry for the slot holds the unsigned short start position of the
        // slot's bytes in the page array.
        final int start = Page.readUnsignedShort(data, offset);

        data[start] = 63;
        // Setting 0x40 marks the reference as absent, which is why the name offset is 1, right
        // after the flags byte.
        data[start] |= 0x40;
        if (bigName) {
            final long ownerId = node.getPageid();
            final long stringId = PagedStringValue.packBigString(session, ownerId, name);
            // The writable array is fetched again after the big-string store has been written and
            // before the 8-byte id is placed at the name offset.
            data = page.getDataReadWrite();
            PagedStringValue.setBigStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, name);
        }
        
        return new PageDatafileRef(page, slot);
    }

    /**
     * Returns the object named by the stored reference, or null when the 0x40 flag is set; the
     * reference is kept as a packed difference from this object's own page-slot.
     */
    private PageDatafileRef resolveValue() {
        // Reads the referenced value, following a forwarded slot if needed.
        checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot's end is read from the two bytes just before its offset entry, so the slot
        // spans start up to end.
        int end = Page.readUnsignedShort(data, offset - 2);

        // An empty or inverted range means the slot holds no valid object and fails with the
        // store's error instead of reading garbage.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // A flags byte of -128 or -127 marks a forwarded slot: -128 keeps the target as a packed
        // relative difference after the marker, the other case takes it from getForwardedOid;
        // start and end are then re-read from the target slot.
        if (data[start] <= -127) {
            long refPageSlot;
            if (data[start] == -128) {
                refPageSlot = getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
                refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // With the 0x40 flag set there is no reference field to decode.
        if ((data[start] & 0x40) != 0) {
            return null;
        }

        int fieldStart = start + 1;
        assert fieldStart < end;
        long packed = unpackLong(data, fieldStart);
        long diff = this.getRelDiff(packed);
        // Example: if this object's page-slot is 1000 and the decoded difference is 5, the
        // referenced object is at page-slot 1005.
        long id = this.getPageAndSlot() + diff;

        Page idpage = getPageFromPS(id);
        int idslot = StoredObject.getSlotFromPS(id);
        return PageDatafileRef.forSlot(idpage, idslot);
    }

    /**
     * Public read path; checks read authority before resolving, while readValue resolves without
     * that check.
     */
    PageDatafileRef getValue() {
        checkReadAuthority();
        return resolveValue();
    }

    private PageDatafileRef readValue() {
        return resolveValue();
    }

    /*
     * If value is null, the stored reference is removed and the null flag set;
     * otherwise the reference is stored, resizing the object as needed.
     */
    private void writeValue(PageDatafileRef value) {
        // Stores a reference as its packed difference from this object, growing or shrinking the
        // slot so the name bytes that follow stay directly after it.
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageSlot;
            if (data[start] == -128) {
                refPageSlot = getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
                refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0;
        // If the old state had no reference, there are no old field bytes (oldlen 0); the flag is
        // cleared here and set again below when the new value is null too.
        if ((data[start] & 0x40) != 0) {
            // previous value was null, clear the null flag
            data[start] &= ~0x40;
        } else {
            fieldOffset = start + 1;
            assert fieldOffset < end;
            // The old field's length is taken from its packed encoding so only those bytes are
            // replaced.
            oldlen = this.packedLongLen(data, fieldOffset);
        }
        
        // A null value sets the flag and removes the old field bytes, if any, so the name moves up
        // to start + 1.
        if (value == null) {
            data[start] |= 0x40;
            if (oldlen != 0) {                
                shrinkObject(data, slot, fieldOffset, oldlen);
            }    
            return;
        }

        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        // A zero difference would mean the object refers to itself.
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);
        if (fieldOffset == 0) {
            fieldOffset = start + 1;
        }
        // Example: an old 2-byte packed value replaced by a 3-byte one enlarges the slot by 1 at
        // fieldOffset; a 1-byte one shrinks it by 1.
        int len = this.packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && this.enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            // re-read the page (it may have been reallocated)
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if (data[start] <= -127) {
                long refPageSlot;
                if (data[start] == -128) {
                    refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refPageSlot = this.getForwardedOid();
                }
                slotpage = getPageFromPS(refPageSlot);
                data = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refPageSlot);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        // Written only after resizing so the packed bytes fit exactly between the flags byte and
        // the name.
        packLong(data, fieldOffset, packed);
    }

    /**
     * Public write path; checks write authority before storing.
     */
    void setValue(PageDatafileRef value) {
        checkWriteAuthority();
        writeValue(value);
    }

    /**
     * Used by the deserialization step, which stores the value without a write-authority check.
     */
    private void writeValueRaw(PageDatafileRef value) {
        writeValue(value);
    }

    /**
     * Returns the name from the slot, reading it from the big-string store when the field holds an
     * id.
     */
    private String readName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageSlot;
            if (data[start] == -128) {
                refPageSlot = getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
                refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldStart = start + 1;
        if ((data[start] & 0x40) == 0) {
            // The name starts after the flags byte and, when a reference is present, after the
            // packed reference's length.
            fieldStart += this.packedLongLen(data, fieldStart);
        }
        int stringend = end;
        assert fieldStart <= end;
        assert stringend <= end;
        // A non-empty field whose first byte is zero holds an 8-byte big-string id; any other
        // field is the inline encoded string up to the slot's end.
        if (data[fieldStart] == 0 && stringend > fieldStart) {
            assert stringend - fieldStart == 8;
            // string is stored in bigstring file
            long stringId = getBigStringId(data, fieldStart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fieldStart, stringend);
    }

    /**
     * Public read path for the name; checks read authority first.
     */
    String getName() {
        checkReadAuthority();
        return readName();
    }

    /**
     * The old name's length is end minus its start, and a big-string id is recognised the same way
     * readName does.
     */
    private void writeName(String value) {
        // Stores the name, resizing the object and moving the string to or
        // from the bigstring file as needed.
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageSlot;
            if (data[start] == -128) {
                refPageSlot = getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
                refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0;
        int stringlength;
        int stringstart;
        long wasBigString = 0;
        int fieldStart = start + 1;
        if ((data[start] & 0x40) == 0) {
            fieldStart += this.packedLongLen(data, fieldStart);
        }
        fieldOffset = fieldStart;
        stringlength = end - fieldOffset;
        stringstart = fieldOffset;
        oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            // string is stored in bigstring file
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        // Same half-page limit as createNamed; a longer name keeps only an 8-byte id in the slot.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            // string too long to store inline
            bigString = true;
            // store an 8-byte bigstring id instead
            len = 8;
        }

        // Resizes the name field from its old length to the new one; if enlarge moved the object
        // the location is resolved again exactly as in writeValue.
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && this.enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            // re-read the page (it may have been reallocated)
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if (data[start] <= -127) {
                long refPageSlot;
                if (data[start] == -128) {
                    refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refPageSlot = this.getForwardedOid();
                }
                slotpage = getPageFromPS(refPageSlot);
                data = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refPageSlot);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        if (bigString) {
            // An existing big-string entry is repacked under the same id, so the 8 id bytes
            // already in the slot are left as they are.
            if (wasBigString != 0) {
                // resize bigstring file entry
                repackBigString(getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                // create new bigstring file entry
                long stringId = packBigString(getSession(), this.getOwnerId(), value);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, fieldOffset, stringId);
            }
        } else {
            // A name that was big but now fits inline loses its big-string entry before the inline
            // bytes overwrite the old id.
            if (wasBigString != 0) {
                // string no longer big, delete bigstring entry
                deleteBigString(getSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            // create regular entry
            Page.writeString(data, fieldOffset, value);
        }
    }

    /**
     * Used by the deserialization step, which stores the name without a write-authority check.
     */
    private void writeNameRaw(String name) {
        writeName(name);
    }

    /**
     * Finds the name field as readName does and removes its big-string entry when the name is
     * stored there; inline names need no action.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // delete any bigstring entry
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageSlot;
            if (data[start] == -128) {
                refPageSlot = getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
                refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int stringlength;
        int stringstart;
        int fieldStart = start + 1;
        if ((data[start] & 0x40) == 0) {
            fieldStart += this.packedLongLen(data, fieldStart);
        }
        stringstart = fieldStart;
        stringlength = end - stringstart;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            // string is stored in bigstring file
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), this.getOwnerId(), stringId);
        }
    }

    /**
     * Flushes the original page first, then builds a reference with the same page id and slot,
     * taken from the destination session.
     */
    @Override
    public PageDatafileRef cloneObjectTo(final Session destinationSession) {
        final Page origPage = getPage();
        origPage.flush();
        final Page clonePage = destinationSession.getPage(origPage.getPageId());
        return new PageDatafileRef(clonePage, this.getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageSlot;
            if (data[start] == -128) {
                refPageSlot = getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
                refPageSlot = this.getForwardedOid();
            }

            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldStart = start;
        // The raw flags byte goes into the stream unchanged, so the reader knows whether a
        // reference follows.
        final int value = data[fieldStart]; // flags byte
        serializer.writeByte((byte) value);
        
        fieldStart++;
        if ((data[start] & 0x40) == 0) {
            // a value reference is present
            long packed = unpackLong(data, fieldStart);
            // The packed reference bytes are not written; fieldStart is moved past them so the
            // string writer starts at the name.
            fieldStart += this.packedLongLen(packed);
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = StoredObject.getSlotFromPS(id);
            PageDatafileRef ref = PageDatafileRef.forSlot(idpage, idslot);
            stack = new StringValueWriter(slotpage, start, end, fieldStart, stack);
            // Each step wraps the previous one, so this step heads the returned chain and the
            // referenced object is written before the string.
            stack = new SerializeObjectStep(ref, stack);
        } else {
            stack = new StringValueWriter(slotpage, start, end, fieldStart, stack);
        }
        return stack;
    }
    
    /**
     * Writes the name bytes of a slot, from the position held in freeSpace up to end, into the
     * stream.
     */
    private class StringValueWriter extends SlotPageStep {
        
        StringValueWriter(final Page slotPage, final int start, final int end,
                final int fieldStart, final WriteTask next) {
            super(slotPage, start, end, fieldStart, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The page array is read when the step runs, not when it was created.
            byte[] data = slotPage.getDataReadOnly();
            int len = end - freeSpace;
            assert freeSpace <= end;
            // A big-string id is replaced by the string's contents so the stream carries text
            // rather than a store-local id; inline names are copied as UTF-8 bytes.
            if (data[freeSpace] == 0 && len > 0) {
                // string is in big-string file, serialize its contents into the stream
                assert len == 8;
                long stringId = PagedStringValue.getBigStringId(data, freeSpace);
                PagedStringValue.serializeBigString(serializer, PagedStringValue.this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, freeSpace, len);
            }
            freeSpace += len;
            // The post-process hook runs only after the last field is written.
            PagedStringValue.this.serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // read flags, create new object
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        int len = 1;
        if ((flags[0] & 0x40) == 0) {
            len++;
        }
        StoredObject owner = deserializer.currentOwner();
        long pageSlot = StoredObject.allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, pageSlot);
        int slot = StoredObject.getSlotFromPS(pageSlot);
        byte[] pageData = page.getDataReadWrite();
        int offset = StoredObject.getOffset(pageData, slot);
        int start = Page.readUnsignedShort(pageData, offset);
        for (int i = 0; i < numflags; i++) {
            pageData[start + i] = flags[i];
        }
        // Binding happens before any step runs, because the reader's writeValueRaw and
        // writeNameRaw resize this object's slot.
        setPageAndSlot(page, slot);
        // the rest of the data (a PageDatafileRef and a name string)
        // is deserialized in several steps and then set into the new object
        if ((flags[0] & 0x40) == 0) {
            // A type byte of -128 leaves the value unset; the reader then writes null, which sets
            // the 0x40 flag and removes the placeholder byte.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new StringValueReader(null, flags, stack);
            } else {
                // Any other type byte creates an unplaced reference, filled by the
                // DeserializeObjectStep that heads the chain before the reader stores it.
                PageDatafileRef value = PageDatafileRef.forSlotTyped(null, 0, type);
                stack = new StringValueReader(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new StringValueReader(null, flags, stack);
        }
        return stack;
    }
    
    /**
     * Final deserialization step: stores the reference, then reads the name from the stream, in
     * the order serializeFields wrote them.
     */
    private class StringValueReader extends DeserializeStep {

        private final PageDatafileRef value;

        private final byte[] flags;

        StringValueReader(final PageDatafileRef value, final byte[] flags, 
                final DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
                throws IOException {
            // With the 0x40 flag set in the stream and no value, the slot already holds only the
            // flags byte, so nothing is written.
            if (value != null) {
                PagedStringValue.this.writeValueRaw(value);
            } else if ((flags[0] & 0x40) == 0) {
                PagedStringValue.this.writeValueRaw(null);
            }
            String name = deserializer.readString();
            // Storing the name after the reference keeps it after the packed reference bytes, and
            // writeName moves a long name to the big-string store again.
            PagedStringValue.this.writeNameRaw(name);
            PagedStringValue.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        PageDatafileRef object = readValue();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
