/*
 * Manages one slotted-page record made of a flags byte, a length-prefixed string field and a
 * packed relative node reference, and reads, rewrites, serializes and rebuilds it. createRecord
 * allocates a new record and fills it. Each accessor first resolves the slot's start and end
 * offsets, follows a forwarding marker to where the record really lives, and then walks the fields
 * in order. A string whose encoding exceeds half the page size is kept out of line, and its field
 * holds an 8-byte id that the write, delete and serialize paths create, reuse or free.
 * Serialization and deserialization push steps onto a task stack so the referenced node is handled
 * before the frame that finishes this record.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for stored objects holding a string and a node reference.
 */
abstract class StoredObject2 extends StoredObject {

    StoredObject2(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a record in the owner's session and writes its flags byte and string field, then
     * wraps the slot as an InsertAppend. The length is built field by field: one flags byte, the
     * packed length prefix, the string payload, and one byte reserved for the node reference,
     * which is not written here.
     */
    public static InsertAppend createRecord(DomDocument owner, int type,
                                            String select) {
        Session session = owner.getSession();
        int len = 1, offsetSelect = len, lengthSelect = 0;
        boolean bigSelect = false;
        int offsetlengthSelect = len;
        lengthSelect = Page.encodedLength(select);
        // A string whose encoding exceeds half the page size goes out of line and the field keeps
        // only an 8-byte id. For example, with a 4096-byte page a 3000-byte encoding exceeds 2048,
        // so lengthSelect becomes 8.
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8; /*- sizeof(int64) */
        }
        // The payload offset is fixed only after the prefix is sized, because packedIntLen depends
        // on the value being packed.
        len += packedIntLen(lengthSelect);
        offsetSelect = len;
        len += lengthSelect;
        int offsetInsertNode = len;

        len++;

        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Only the low seven bits of type are kept, so the flags byte lands in 0..127 and never
        // equals the negative values that readers treat as a forwarding marker.
        data[start] = (byte) 0;
        data[start] |= ((type & 0x0000007F) << 0);

        /*-
         * write field 'select'
         * */
        packInt(data, start + offsetlengthSelect, lengthSelect);
        // The page buffer is fetched again after packBigString, and the id is written into that
        // fresh array rather than the earlier one.
        if (bigSelect) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, select);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetSelect, stringId);

        } else
            Page.writeString(data, start + offsetSelect, select);

        return new InsertAppend(page, slot);
    }

    /**
     * Read stored string, if it is stored elsewhere handle that as well.
     *
     * @return string value
     */
    private String readStringValue() {

        // Resolves the record's extent, follows forwarding if present, then skips the flags byte
        // and decodes the length-prefixed string, fetching it from the big-string store when it is
        // held out of line.
        checkInterrupt();
        Page slotpage = getPage();

        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // An empty or inverted extent means the slot holds no usable record, and this is reported
        // as an error that names this object's page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }

        /* follow forwarded objects */
        if (data[start] <= -127) {
            // A flags byte of -128 or -127 marks a forwarded record. With -128 the target is a
            // packed relative offset from this object's page-slot; the other form is resolved
            // through getForwardedOid. After the hop, start and end are read again from the target
            // slot.
            long refps = 0; /* forw. ptr loc */
            if (data[start] == -128) {
                /* ptr offset forward */
                refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
            } else {
                /* old ptr struct forward */
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start; /* set dataptr to start of data */
        /* skip flags byte */
        pos += 1;
        assert (pos < end);
        /* read selectField */
        int sellen = unpackInt(data, pos);
        pos += packedIntLen(sellen);
        int selend = pos + sellen;
        assert (pos <= end);
        assert (selend <= end);
        // A zero first payload byte together with a nonzero length marks an out-of-line string,
        // and the 8 bytes hold its id; otherwise the bytes from pos to selend are decoded in
        // place.
        if (data[pos] == 0 && selend > pos) {
            /* held elsewhere */
            assert (selend - pos == 8); /* value field should hold an int64 */
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, selend);
    }

    String getStringValue() {
        // Read authority is checked before any page data is touched.
        checkReadAuthority();
        return readStringValue();
    }

    /**
     * Set string value, a big string is allocated if new string doesn't fit.
     *
     * @param value new string value
     */
    private void writeStringValue(String value) {
        // Rewrites the string field in place. It measures the old field, sizes the new one,
        // resizes the record at the field position, and then writes the prefix followed by either
        // the inline bytes or a big-string id.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }

        /* follow forwarded objects */
        if (data[start] <= -127) {
            long refps = 0; /* forw. ptr loc */
            if (data[start] == -128) {
                /* ptr offset forward */
                refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
            } else {
                /* old ptr struct forward */
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // oldlen covers the prefix plus the payload, so an out-of-line field counts as its prefix
        // plus 8 bytes; wasBigString keeps the old id, or 0 when the field was inline.
        int oldlen = 0, fieldPos = 0;

        long wasBigString = 0;
        {
            int pos = start;
            /* skip flags byte */
            pos += 1;
            fieldPos = pos;
            assert (fieldPos < end);
            /* handle field selectField */
            int stringlength = unpackInt(data, fieldPos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                /* held elsewhere */
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(
                        data, stringstart);
            }
        }
        /* handle field selectField */
        {
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 2) {
                bigString = true;
                len = 8; /*-  sizeof(int64) */
            }
            int newStringLength = len;
            int newLengthLength = packedIntLen(newStringLength);
            len += newLengthLength;
            // The record is resized by the difference at fieldPos. For example, if oldlen is 11
            // and the new field needs 21, the record is enlarged by 10 bytes starting at the
            // field.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen) {
                // When enlarge returns true the record's bytes may have moved. fieldPos is
                // therefore saved relative to start, the location is resolved again with the same
                // forwarding rules, and fieldPos is rebuilt from the new start.
                if (enlarge(data, slot, fieldPos, len - oldlen)) {
                    /* reload pointers */
                    int relative = (int) (fieldPos - start);
                    /* after modify, pointers become stale */
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                getClass().getName() + "("
                                + getPageid()
                                + ", "
                                + getSlot() + ")");
                    }
                    /* follow forwarded objects */
                    if (data[start] <= -127) {
                        long refps = 0; /* forw. ptr loc */
                        if (data[start] == -128) {
                            /* ptr offset forward */
                            refps = getPageAndSlot()
                                    + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            /* old ptr
                             * struct
                             * forward */
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldPos = start + relative;
                }
            }
            packInt(data, fieldPos, newStringLength);
            fieldPos += newLengthLength;

            // Big replacing big keeps the old id. Both fields are prefix plus 8 bytes, so no
            // resize took place, the stored id is still valid, and only the out-of-line value is
            // repacked.
            if (bigString) {
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(),
                            wasBigString, value);
                else {
                    long stringId = packBigString(getSession(), getOwnerId(),
                            value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos,
                            stringId);
                }
            } else {
                // Going from out of line to inline deletes the old big string first, then
                // refetches the buffer before the inline bytes are written.
                if (wasBigString != 0) {
                    /* delete old */
                    deleteBigString(getSession(), getOwnerId(),
                            wasBigString); /* delete old value */
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    /**
     * @param value new string value
     */
    private void setStringValue(String value) {
        // Writes without any authority check; deserializeFields relies on this while filling a
        // freshly allocated record.
        writeStringValue(value);
    }

    /**
     * Read stored node ref, if it is stored elsewhere handle that as well.
     *
     * @return node
     */
    private DomNode readNodeRef() {
        // Locates the record as readStringValue does, skips the flags byte and the whole string
        // field (prefix plus payload, which is 8 bytes for an out-of-line string), then reads the
        // packed reference.
        checkInterrupt();
        Page slotpage = getPage();

        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot()
                    + ")");

        /* follow forwarded objects */
        if (data[start] <= -127) {
            long refps = 0; /* forw. ptr loc */
            if (data[start] == -128) {
                /* ptr offset forward */
                refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
            } else {
                /* old ptr struct forward */
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;
        pos += 1;          /* skip flags byte */
        pos += packedIntLen(data, pos) + unpackInt(data, pos); /* skip string field */

        assert (pos < end);

        long encoded = unpackLong(data, pos);
        // An encoded value of 0 stands for no reference; writeNodeRef stores 0 for null.
        if (encoded == 0) {
            return null;
        }
        /* resolve the relative reference */
        long diff = getRelDiff(encoded);
        // A non-zero value decodes to a signed offset, and adding it to this object's own
        // page-slot yields the target's page and slot.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    @Override
    DomNode getNodeRef() {
        // Checks read authority; getNodeRefUnchecked skips the check and is used by
        // addAllReferences.
        checkReadAuthority();
        return readNodeRef();
    }

    private DomNode getNodeRefUnchecked() {
        return readNodeRef();
    }

    /**
     * @param value new node value
     */
    private void writeNodeRef(DomNode value) {
        // Stores value as an offset relative to this record, resizing the reference field when the
        // packed width changes, and stores 0 for null.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot()
                    + ")");

        /* follow forwarded objects */
        if (data[start] <= -127) {
            long refps = 0; /* forw. ptr loc */
            if (data[start] == -128) {
                /* ptr offset forward */
                refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
            } else {
                /* old ptr struct forward */
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;
        pos += 1;          /* skip flags byte */
        pos += packedIntLen(data, pos) + unpackInt(data, pos); /* skip string field */
        int fieldPos = pos;
        assert (fieldPos < end);
        /* handle node ref */
        int oldlen = packedLongLen(data, fieldPos);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            // The difference between the target's and this object's page-slot is stored, so the
            // reference stays valid for any pair at the same distance; the assertion rules out a
            // zero difference, that is a reference to itself.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        // The packed width depends on the encoded value. The field is shrunk or enlarged by the
        // difference in width before packLong writes it, so replacing a null with a distant target
        // can grow the record.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            // The same relocation handling as in writeStringValue applies: fieldPos is kept
            // relative to start across the move.
            if (enlarge(data, slot, fieldPos, len - oldlen)) {
                /* reload pointers */
                int relative = (int) (fieldPos - start);
                /* after modify, pointers become stale */
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "("
                            + getPageid()
                            + ", "
                            + getSlot() + ")");
                }
                /* follow forwarded objects */
                if (data[start] <= -127) {
                    long refps = 0; /* forw. ptr loc */
                    if (data[start] == -128) {
                        /* ptr offset forward */
                        refps = getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        /* old ptr
                         * struct
                         * forward */
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, encoded);
    }

    void setNodeRef(DomNode value) {
        // Checks write authority; writeNodeRefUnchecked bypasses it for the deserialization frame.
        checkWriteAuthority();
        writeNodeRef(value);
    }

    private void writeNodeRefUnchecked(DomNode value) {
        writeNodeRef(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        // Frees the out-of-line string, if there is one, using the same
        // zero-byte-plus-nonzero-length test as the readers; the record itself and its node
        // reference are left as they are.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }

        /* follow forwarded objects */
        if (data[start] <= -127) {
            long refps = 0; /* forw. ptr loc */
            if (data[start] == -128) {
                /* ptr offset forward */
                refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
            } else {
                /* old ptr struct forward */
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start + 1;
        /* skip flags byte */
        int stringstart = pos;
        assert (pos < end);
        /* read selectField */
        int sellen = unpackInt(data, pos);
        stringstart += packedIntLen(sellen);
        assert (stringstart <= end);
        if (data[stringstart] == 0 && sellen > 0) {
            /* held elsewhere */
            assert (sellen == 8) : sellen;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    @Override
    public InsertAppend cloneObjectTo(Session session) {
        // Flushes this session's page before the page with the same id is fetched through the
        // target session, and returns a wrapper for the same slot number there.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new InsertAppend(clonePage, this.getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer,
                                        WriteTask stack) throws IOException {
        // Writes the flags byte and the string, streamed from its out-of-line store when big or
        // copied as raw UTF-8 bytes otherwise. It then decodes the node reference and returns a
        // stack with the reference's step on top of the end frame.
        Page slotpage = getPage();

        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        /* follow forwarded objects */
        if (data[start] <= -127) {
            long refps = 0; /* forw. ptr loc */
            if (data[start] == -128) {
                /* ptr offset forward */
                refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
            } else {
                /* old ptr struct forward */
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        int marker = data[pos];
        serializer.writeByte((byte) marker);
        pos += 1;

        assert (pos < end);
        /* read nodestring */
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        assert (pos <= end);
        if (data[pos] == 0 && len > 0) {
            /* held elsewhere */
            assert (len == 8); /* value field should hold an int64 */
            long stringId = getBigStringId(data, pos);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, pos, len);
        }
        // pos moves past the payload, which is 8 bytes for an out-of-line string, to reach the
        // packed reference; after the reference it marks where the known fields end, and it is
        // passed to the end frame.
        pos += len;
        long encoded = unpackLong(data, pos);
        pos += packedLongLen(encoded);
        DomNode ref;
        if (encoded == 0) {
            ref = null;
        } else {
            /* resolve the relative reference */
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ref = DomNode.newDomNode(idpage, idslot);
        }
        stack = new SerializeEndFrame(slotpage, start, end, pos, stack);
        // Pushed last, the object step sits above SerializeEndFrame, so the referenced node is
        // written before this record's post-processing runs.
        stack = new SerializeObjectStep(ref, stack);
        return stack;
    }

    /**
     * Final step for this record: it reads the slot page and then hands off to
     * serializePostProcess, returning the rest of the stack unchanged.
     */
    private class SerializeEndFrame extends SlotPageStep {
        SerializeEndFrame(Page slotpage, int s, int end, int pos,
                          WriteTask stack) {
            super(slotpage, s, end, pos, stack);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack)
                throws IOException {
            slotPage.getDataReadOnly();
            StoredObject2.this.serializePostProcess(serializer);
            return stack;
        }

    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer d,
                                                DeserializeStep stack) throws IOException {
        // Rebuilds the record under the deserializer's current owner. It copies the flag bytes,
        // allocates a minimal record of three bytes (flags, one for the string field, one for the
        // reference), and then grows the string field through setStringValue.
        int numflags = 1;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            byte f = d.readByte();
            flags[i] = f;
        }
        Session session = d.getSession();
        int len = 1;
        len++;
        len++;
        StoredObject owner = d.currentOwner();
        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // The object must be bound to the new slot before setStringValue, because writeStringValue
        // locates the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        String value = d.readString();
        setStringValue(value);
        int type = d.readByte();
        // A type byte of -128 means there is no reference. Otherwise a node of that type is
        // created and its DeserializeObjectStep is pushed above the frame, so the node is read
        // before the frame stores the reference to it.
        if (type == -128) {
            stack = new DeserializeFlagsFrame(null, flags, stack);
        } else {
            DomNode ref = DomNode.create(null, 0, type);
            stack = new DeserializeFlagsFrame(ref, flags, stack);
            stack = new DeserializeObjectStep(ref, stack);
        }

        return stack;
    }

    private class DeserializeFlagsFrame extends DeserializeStep {

        /**
         * The node to store as the reference, or null when the stream carried none; flags holds
         * the copied flag bytes.
         */
        private final DomNode value;
        private final byte[] flags;

        DeserializeFlagsFrame(DomNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException {
            // Writes the reference without the write-authority check and then lets the base class
            // finish; when value is null the reference field stays as it was allocated.
            if (value != null) {
                StoredObject2.this.writeNodeRefUnchecked(value);
            }
            StoredObject2.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Uses the unchecked read so that collecting references does not depend on read authority,
        // then adds the base class's remaining references.
        DomNode object = getNodeRefUnchecked();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
