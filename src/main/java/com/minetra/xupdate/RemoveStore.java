/*
 * Stores a Remove edit operation as a slotted page record: one flag byte holding the operation
 * type, followed by the select expression, either written inline or replaced by an 8-byte
 * big-string id when its encoded form exceeds half a page. Every accessor first resolves the
 * slot's start and end offsets and follows a forward marker if the record has moved, then reads or
 * rewrites the select field. setSelectPrivate resizes the record in place and must re-resolve the
 * record when enlarging may have moved it. serializeFields writes the flag byte and then the
 * select string, and deserializeFields reads them back in that same order.
 */
package com.minetra.xupdate;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A class that defines an XUpdate remove operation.
 *
 * @x.exclude
 */
abstract class RemoveStore extends EditOperation {
    /**
     * Binds this wrapper to an existing record at the given slot of the page; no storage is
     * allocated here.
     */
    RemoveStore(Page delegated, int index) {
        super(delegated, index);
    }

    /**
     * Creates a new <code>Remove</code> edit operation.
     *
     * @param page  the page where the edit operation will be situated in.
     * @param index the index of the bytearray reference in the page.
     * @return a newly-created <code>Remove</code> edit operation.
     */
    public static Remove newRemove(Page page, int index) {
        return new Remove(page, index);
    }

    /**
     * Creates a new <code>Remove</code> edit operation.
     *
     * @param page  the page where the edit operation will be situated in.
     * @param index the index of the bytearray reference in the page.
     * @param Type  the type of the operation (not used).
     * @return a newly-created <code>Remove</code> edit operation.
     */
    public static Remove newRemove(Page page, int index, int Type) {
        // Type is ignored; the type byte is whatever the stored record already holds.
        return new Remove(page, index);
    }

    /**
     * Creates a new <code>Remove</code> object in the storage of <code>owner</code>.
     *
     * @param owner  the document owning the new object.
     * @param Type   the type of the operation.
     * @param Select select query.
     * @return a newly-created <code>Remove</code> edit operation.
     */
    @SuppressWarnings("ConstantConditions")
    public static Remove createRemove(DomDocument owner, int Type, String Select) {
        // Allocates a record sized for the flag byte plus the select field and fills both.
        // Example: with an 8192-byte page, a select encoding to 5000 bytes exceeds 4096, so
        // lengthSelect becomes 8 and the record is 9 bytes, the text going to a separate big
        // string.
        Session session = owner.getSession();
        int offsetSelect = 1;
        int len;
        int lengthSelect = 0;
        boolean bigSelect = false;

        len = offsetSelect;
        lengthSelect = Page.encodedLength(Select);
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8;
        }
        len += lengthSelect;
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Only the low 7 bits of Type are kept, so the stored byte is 0..127 and can never equal
        // the forward markers -128 or -127 that readers test for; Type 130 would be stored as 2.
        data[start] = (byte) 0;
        data[start] |= ((Type & 127) << 0);
        if (bigSelect) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, Select);
            // The buffer is fetched again after packBigString, which allocates storage, so the id
            // is written into the page's current data array.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetSelect, stringId);
        } else {
            Page.writeString(data, start + offsetSelect, Select);
        }
        // The returned wrapper addresses the slot that allocateObject assigned.
        return new Remove(page, slot);
    }

    /**
     * Loads the page named by the owner id and wraps it as a document at slot 0.
     */
    DomDocument getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    /**
     * Reads the select field, following a forward reference if the record has moved, and returns
     * either the inline string or the big string it points to.
     */
    @SuppressWarnings("ConstantConditions")
    private String getSelectPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not lie past its start holds no live record, so reading it is an
        // error.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 marks a forward with a short, relative reference stored after it;
        // -127 marks one whose full target comes from getForwardedOid. Either way start and end
        // are recomputed from the target record.
        if (data[start] <= -127) {
            // forward object
            long refps = (data[start] == -128)                      // short reference
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                    : (getForwardedOid());                          // long reference
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        int stringend = end;
        assert (fs <= end);
        assert (stringend <= end);
        // A zero first byte in a non-empty field is taken as a big-string id, which always
        // occupies exactly 8 bytes; any other content is decoded inline up to the record end.
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, fs, stringend);
        }
    }

    /**
     * Returns the value of <b>select</b>
     *
     * @return the value of select.
     */
    @Override
    @SuppressWarnings("RedundantThrows")
    String getSelect() {
        // Checks read authority before reading; getSelectUnprotected performs the same read
        // without this check.
        checkReadAuthority();
        return getSelectPrivate();
    }

    private String getSelectUnprotected() {
        return getSelectPrivate();
    }

    /**
     * Sets the value of <b>select</b>
     *
     * @param value the value to set.
     */
    @SuppressWarnings("ConstantConditions")
    private void setSelectPrivate(String value) {
        // Rewrites the select field, resizing the record and moving the value between inline and
        // big-string storage as its new length requires.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int len;
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // forward object
            long refps = (data[start] == -128)                      // short reference
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                    : (getForwardedOid());                          // long reference
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // get old length
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int fs = start;
        fs++;
        fo = fs;
        {
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // get new length.
        len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        // sufficient space?
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // pages are possibly refetched
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                // forward object
                long refps = (data[start] == -128)                      // short reference
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : (getForwardedOid());                          // long reference
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fo = start + relative;
        }
        // Big-to-big repacks under the existing id, whose 8 bytes stay unchanged; inline-to-big
        // packs a new string and writes its id. Example: replacing a big string by a 3-byte
        // encoding shrinks the field from 8 to 3, deletes the big string, then writes the text
        // inline.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, fo, stringId);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    /**
     * Sets the value of <b>select</b>
     *
     * @param value the value to set.
     */
    @Override
    @SuppressWarnings("RedundantThrows")
    void setSelect(String value) {
        // Checks write authority; deserialization uses setSelectUnprotected to skip this check.
        checkWriteAuthority();
        setSelectPrivate(value);
    }

    private void setSelectUnprotected(String value) {
        setSelectPrivate(value);
    }

    // EditOperation

    /**
     * Deletes any bigstrings attached when any.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void deleteAnyBigStrings() {
        // Frees the select's big string when the field holds an id, so its storage is released
        // along with the operation; an inline select needs nothing.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // forward object
            long refps = (data[start] == -128)                      // short reference
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                    : (getForwardedOid());                          // long reference
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        {
            int stringstart = fs;
            int stringlength = end - stringstart;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Clones this object into <code>session</code>.
     *
     * @param session the session the object will be cloned to.
     */
    @Override
    public Remove cloneObjectTo(Session session) {
        // copy fields
        Page origPage = getPage();
        // The original page is flushed before the target session loads the same page id, so the
        // clone wraps that page's stored content at the same slot.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new Remove(clonePage, getSlot());
    }

    /**
     * Serializes the fields that are unique to this particular persistent database object.
     *
     * @param serializer   the serializer that will serialize the fields.
     * @param continuation the serializer continuation.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame continuation) throws IOException {
        // fields
        Page slotpage = getPage();
        // Writes the record in the layout deserializeFields reads: the flag byte first, then the
        // select text.
        byte[] data = slotpage.getDataReadOnly();
        int len;
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // forward object
            long refps = (data[start] == -128)                      // short reference
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                    : (getForwardedOid());                          // long reference
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        {
            int fs = start;
            int value = data[fs];
            serializer.writeByte((byte) (value));
            fs++;
        }
        {
            int fs = start + 1;
            {
                len = end - fs;
                assert (fs <= end);
                // A big string is written out as its full content rather than its id, so the
                // receiving side does not depend on the id.
                if (data[fs] == 0 && len > 0) {
                    assert (len == 8);
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, getSession(), stringId);
                    fs += len;
                } else {
                    // An inline select is copied as its stored bytes from after the flag byte to
                    // the record end.
                    serializer.writeUtf8Bytes(data, fs, len);
                    fs += len;
                }
            }
        }
        // Runs after the fields, mirroring deserializePostProcess on the reading side.
        serializePostProcess(serializer);
        return continuation;
    }

    /**
     * Deserializes the fields that are unique to this particular persistent database object from the specified
     * <code>Deserializer</code>.
     *
     * @param deserializer the deserializer to deserialize from.
     * @param continuation the DeserializeStep.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep continuation) throws IOException {
        // bitfields
        {
            // Rebuilds the record from the stream: the flag byte goes into a fresh 1-byte record
            // allocated under the deserializer's current owner, which is then bound to this
            // object.
            int numflags = 1;
            byte[] flags = new byte[numflags];
            for (int i = 0; i < numflags; i++) {
                flags[i] = deserializer.readByte();
            }
            Session session = deserializer.getSession();
            int len;
            StoredObject owner = deserializer.currentOwner();
            len = 1;
            long ps = allocateObject(session, owner.getPageid(), len);
            Page page = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] data = page.getDataReadWrite();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            for (int i = 0; i < numflags; i++) {
                data[start + i] = flags[i];
            }
            // The object must point at its new slot before the select is set, since
            // setSelectUnprotected locates the record through getPage and getSlot.
            setPageAndSlot(page, slot);
        }
        // fields
        {
            String value = deserializer.readString();
            // The record has no select bytes yet, so the old length is 0 and the field is enlarged
            // to fit the value, or to 8 bytes if it becomes a big string.
            setSelectUnprotected(value);
        }
        deserializePostProcess(deserializer);
        return continuation;
    }

    /**
     * Only references to non-Xod objects are collected, through addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
