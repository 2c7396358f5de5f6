/*
 * Stores and edits a persistent object made of one header byte holding a 7-bit type, followed by a
 * string, kept in a page slot. Strings whose encoding exceeds half the page size are kept outside
 * the page, with only an 8-byte big-string id in the slot, marked by a leading zero byte. Reading,
 * writing, deleting and serializing all first look up the slot's byte range. If the header byte is
 * a reference marker, they follow it to the forwarded object before touching the string. Writing
 * resizes the object in place and looks up its location again when enlarging may have moved it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Subclasses reach the string through the getPosition and setPosition overrides, which check read
 * or write authority before delegating to the private readers and writers.
 */
abstract class StringFieldBase extends EditOperation {

    StringFieldBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or changing its bytes; cloneTo uses it to open the
     * same slot in another session.
     */
    public static RemoveEditOperation openSlot(Page page, int slot) {
        return new RemoveEditOperation(page, slot);
    }

    public static RemoveEditOperation openSlotTyped(Page page, int slot, int type) {
        return new RemoveEditOperation(page, slot);
    }

    /*########################################
     ##       Creating and Writing          ##
     ########################################*/
    /**
     Creates a new persistent object holding the given type and select string.
     Select strings longer than half a page are stored as a big string.
     */
    public static RemoveEditOperation createStringValue(DomDocument owner, int type, String select) {
        Session session = owner.getSession();
        boolean bigSelect = false;
        // With a 4096-byte page the limit is 2048: a select encoding to 3000 bytes goes external
        // and takes 8 bytes in the slot, while one of 100 bytes stays inline.
        int lengthSelect = Page.encodedLength(select);
        if (lengthSelect > session.getPageSize()/2) {
            bigSelect = true;
            lengthSelect = 8;
        }
        // One header byte plus the string part, so 9 bytes for a big string and 101 for the
        // 100-byte inline example.
        int len = 1 + lengthSelect;
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset, start;
        offset = getOffset(bytes, slot);
        // The slot's directory entry at offset gives the object's first byte, and the unsigned
        // short two bytes before it gives its end.
        start = Page.readUnsignedShort(bytes , offset);
        bytes[start] = 0;
        // Masking to 7 bits keeps the header byte between 0 and 127, so it can never equal the
        // reference markers -128 and -127 that readers test for; a type of 0x85 is stored as 0x05.
        bytes[start] |= ((type & 0x7F) << 0);
        if (bigSelect) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, select);
            // The writable array is taken again after the big string is packed, and the id is
            // written into that array just after the header byte.
            bytes = page.getDataReadWrite();
            setBigStringId(bytes, start+1, stringId);
        } else {
            Page.writeString(bytes, start+1, select);
        }
        return new RemoveEditOperation(page, slot);
    }

    /**
     Get the owner document of this edit operation.
     */
    DomDocument getOwnerDocument() {
        // Loads the page of the owner id and wraps its slot 0 as the document.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }



    /*########################################
     ##        Reading String1               ##
     ########################################*/

    private static int getBaseHeaderLength(byte[] data, int start) {
        return 0;
    }

    private static boolean hasTypeByte(byte[] data, int start) {
        return false;
    }

    private boolean isDeferred() {
        return false;
    }

    /**
     * Because hasTypeByte returns false, this yields 1: the string always begins right after the
     * single type byte.
     */
    private static int getHeaderLength(byte[] data, int start) {
        return (hasTypeByte(data, start))? 2 : 1;
    }

    /**
     * Returns the stored string, either decoding the inline bytes or fetching the external big
     * string by its id; checkInterrupt runs before any page is read.
     */
    private String readString() {
        checkInterrupt();

        // Find page and offset
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset, start, end;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        // A slot whose end is not past its start holds no live object, so the call fails with
        // OBJECT_DEAD naming the class, page id and slot.
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD,(getClass().getName()) + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // A byte can only be -128 or -127 here. With -128 the target is this object's
        // page-and-slot plus a relative difference decoded from the long after the marker; with
        // -127 it is the forwarded oid. The range lookup is then repeated on the target.
        if (bytes[start] <= -127 /*isReference*/) {
            long refps = (bytes[start] == -128)? // PS or FO?
            getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1)) : getForwardedOid();

            // Get page, offset and length for forwared object
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getHeaderLength(bytes, start);
        final int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // A zero first string byte marks an external string whose 8-byte id fills the rest. For an
        // empty string fs equals end, and the length test keeps the byte at fs from being read as
        // that marker. Example: start 100 and end 109 give fs 101 and exactly 8 id bytes.
        if (bytes[fs] == 0 && stringend > fs) { // big string, extern representation
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            return unpackBigString(getSession(), stringId);
        }
        else {
            // Inline strings occupy every byte from fs up to end, so the object's end bound is
            // also the string's end.
            return Page.decodeString(bytes, fs, stringend);
        }
    }

    /**
     * Checks read authority before any page bytes are read.
     */
    @Override
    String getPosition() {
        checkReadAuthority();
        return readString();
    }

    private String readPlainString() {
        return readString();
    }

    /*########################################
     ##        Writing String1               ##
     ########################################*/

    private void writeString(String value) {
        // Find page and offset
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset, start, end;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset-2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD,(getClass().getName()) + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127 /*isReference*/) {
            long refps = (bytes[start] == -128)? // PS or FO?
            getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1)) : getForwardedOid();

            // Get page, offset and length for forwared object
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset-2);
            assert end > start;
        }

        // Zero stands for no previous external string; otherwise it holds the id found in the
        // slot, so the old string can be reused or deleted below.
        long wasBigString = 0;
        int fs = start;
        fs += getHeaderLength(bytes, start);
        int fo = fs;
        int stringlength = end - fo;
        int stringstart = fo;
        // oldlen is the byte count now taken by the string part, which is 8 when the slot holds a
        // big-string id.
        int oldlen = end - stringstart;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (bytes[stringstart] == 0 && stringlength > 0) { // big string? extern representation
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(bytes, stringstart);
        }

        int len = Page.encodedLength(value);
        boolean bigString = false;
        // This is the same half-page rule as createStringValue: a value over the limit needs only
        // 8 slot bytes for its id.
        if (len > this.getPageSize()/2) {
            bigString = true;
            len = 8;
        }
        // The string part is resized at fo by the difference; for example, an inline 50-byte value
        // replaced by a big string shrinks by 42 bytes.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen) {
            // When enlarge reports true, the object's bytes may now be elsewhere, so the slot and
            // any forwarding are looked up again before writing. When it reports false, the
            // earlier bytes and fo stay valid.
            boolean gotEnlarged = enlarge(bytes, slot, fo, len-oldlen);
            if (gotEnlarged) {
                // The string's distance from the object start is kept so that fo can be rebuilt
                // from the new start once the object has been found again.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset-2);
                if (end <= start) {
                    throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD,(getClass().getName()) + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127 /*isReference*/) {
                    long refps = (bytes[start] == -128)? // PS or FO?
                    getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1)) : getForwardedOid();

                    // Get page, offset and length for forwared object
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // There are four cases. External to external reuses the old id through repackBigString and
        // leaves the slot bytes as they are. Inline to external packs a new string and stores its
        // id. External to inline deletes the old string before writing. Inline to inline writes
        // directly.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), this.getOwnerId(), value);
                bytes = slotpage.getDataReadWrite();
                setBigStringId(bytes, fo, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // The old external string is removed before its id bytes are overwritten, and the
                // array is fetched again afterwards.
                deleteBigString(getSession(), this.getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, fo , value);
        }
    }

    /**
     * Checks write authority before the slot is resized or written.
     */
    @Override
    void setPosition(String value) {
        checkWriteAuthority();
        writeString(value);
    }

    private void writeStringValue(String value) {
        writeString(value);
    }

    /**
     * Frees the external string, if any, that the slot refers to; inline strings need nothing,
     * since their bytes live in the slot itself.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // Find page and offset
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset, start, end;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset-2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127 /*isReference*/) {
            long refps = (bytes[start] == -128)? // PS or FO?
            getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1)) : getForwardedOid();

            // Get page, offset and length for forwared object
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset-2);
            assert end > start;
        }

        int fs = start;
        fs += getHeaderLength(bytes, start);
        int stringstart = fs;
        int stringlength = end-stringstart;
        assert stringstart <= end;
        // This uses the same marker test as readString; only the external id is deleted, and the
        // slot bytes are left unchanged.
        if (bytes[stringstart] == 0 && stringlength > 0) { // big string? extern representation
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(bytes, stringstart);
            deleteBigString(getSession(), this.getOwnerId(), stringId);
        }
    }

    public RemoveEditOperation cloneTo(Session session) {
        Page origPage = getPage();
        // The original page is flushed before the target session fetches the page with the same
        // id; the clone then opens the same slot there without copying any bytes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return openSlot(clonePage, this.getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer,SerialFrame stack) throws IOException {
        // Find page and offset
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset, start, end;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset-2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127 /*isReference*/) {
            long refps = (bytes[start] == -128)? // PS or FO?
            getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1)) : getForwardedOid();

            // Get page, offset and length for forwared object
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset-2);
            assert end > start;
        }

        int fs = start;
        // Since hasTypeByte returns false, the header byte is always written first as one byte,
        // and fs then moves past it.
        if (!hasTypeByte(bytes, start)) {
            int value = bytes[fs];
            serializer.writeByte((byte)value);
            fs++;
        }
        final int len = end - fs;
        assert fs <= end;
        // An external string is written through serializeBigString from its id; an inline one
        // passes its len bytes straight to writeUtf8Bytes.
        if (bytes[fs] == 0 && len > 0) { // big string, extern representation
            assert len == 8;
            long stringId = getBigStringId(bytes, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(bytes,fs,len);
        }
        serializePostProcess(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,DeserializeStep stack) throws IOException {
        // Mirrors serializeFields: the header byte is read first, then the string.
        byte[] flags = new byte[1];
        int[] bytepos = new int[1];
        byte flag;
        flag = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = flag;
        final Session session = deserializer.getSession();
        final StoredObject owner = deserializer.currentOwner();
        // Only the header byte is allocated at first, under the deserializer's current owner; the
        // string is added afterwards by enlarging the object.
        long ps = allocateObject(session, owner.getPageid(), 1);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset, start;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        for(int i=0; i<1; i++) {
            bytes[start+i] = flags[i];
        }
        // Binding this operation to the new slot must come before writeStringValue, which finds
        // its bytes through getPage and getSlot. With oldlen 0, that write enlarges the object by
        // the encoded length, or by 8 for a big string.
        setPageAndSlot(page, slot);
        String value = deserializer.readString();
        writeStringValue(value);
        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> ids, Collection<StoredObject> objects) {
        // Delegates all reference collection to addNonXodObjectReferences.
        addNonXodObjectReferences(ids, objects);
        return;
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        // Cloning across sessions goes through cloneTo, which shares the page by its id.
        return cloneTo(session);
    }

}
