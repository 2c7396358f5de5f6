/*
 * Stores a text value plus an optional DOM node reference in one page slot, laid out as a type
 * byte, a packed text length, the text bytes and a packed node reference. createValue builds the
 * record; each read or write locates it afresh, follows a forwarding marker in the first byte to
 * the slot holding the data, and resizes it when a new value needs a different byte count. Text
 * encoded longer than half a page lives elsewhere, leaving an 8-byte id in the record marked by a
 * leading zero byte. Serialization streams these fields and pushes frames for the node.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class StoredValueNode extends NodeEditOperation {
    StoredValueNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing page slot as a handle; no bytes are read or checked here.
     */
    public static StoredValueHandle openSlot(Page page, int slot) {
        return new StoredValueHandle(page, slot);
    }

    public static StoredValueHandle openSlotOfType(Page page, int slot, int type) {
        return new StoredValueHandle(page, slot);
    }

    /**
     * Allocates and fills a new record under owner. Example: with a 4096-byte page, a select
     * encoding to 3000 bytes exceeds 2048, so only an 8-byte big-string id is stored and the
     * record needs 1 + packedIntLen(8) + 8 + 1 bytes. A 100-byte select is stored inline in 1 +
     * packedIntLen(100) + 100 + 1 bytes.
     */
    public static StoredValueHandle createValue(DomDocument owner, int type, String select) {
        Session session = owner.getSession();
        boolean bigSelect = false;
        int lengthSelect = Page.encodedLength(select);
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8;
        }
        // The leading 1 is the type byte; offsetSelect marks where the text bytes begin, right
        // after the packed length.
        int len = 1 + packedIntLen(lengthSelect);
        int offsetSelect = len;
        len += lengthSelect;
        // One more byte is reserved for the packed node reference that readNode reads after the
        // text.
        len++;
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Only the low seven bits of type are kept, so the header byte stays non-negative and
        // cannot be mistaken for the -128 or -127 forwarding markers that the readers test for.
        data[start] = 0;
        data[start] |= (type & 0x7f) << 0;
        packInt(data, start + 1, lengthSelect);
        if (bigSelect) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, select);
            // The writable array is fetched again after packBigString before the id is written at
            // the text position, rather than reusing the array obtained before that call.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetSelect, stringId);
        } else {
            Page.writeString(data, start + offsetSelect, select);
        }
        return new StoredValueHandle(page, slot);
    }

    /**
     * The owner document is rebuilt from slot 0 of the owner's page on each call; no instance is
     * cached here.
     */
    DomDocument getOwnerDocument() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    private static int getLeadingSkip(byte[] data, int start) {
        return 0;
    }

    private static boolean isFlagless(byte[] data, int start) {
        return false;
    }

    private boolean isInlineOnly() {
        return false;
    }

    /**
     * The header is the single type byte that createValue writes, so the field offsets below start
     * one byte after start.
     */
    private static int getHeaderSize(byte[] data, int start) {
        return 1;
    }

    /**
     * Reads the stored text after resolving where the record's bytes currently live; the same
     * lookup opens every accessor below.
     */
    private String readText() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end is not past its start marks a deleted object, and any access raises
        // OBJECT_DEAD.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 means the data sits in another slot, found by adding a relative
        // difference packed after that byte to this object's page-and-slot; -127 takes the target
        // from getForwardedOid instead.
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? 
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                    getForwardedOid());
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
        fs += getHeaderSize(data, start);
        assert fs < end;
        // The packed length is decoded first and its own encoded size skipped, so stringend is the
        // exclusive end of the text bytes.
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A zero first byte with a non-empty length marks an 8-byte big-string id instead of
        // inline text, loaded through unpackBigString; an empty string has length 0 and decodes
        // inline.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, fs, stringend);
        }
    }

    /**
     * Checks read authority before reading; getTextUnchecked skips that check.
     */
    @Override
    String getPosition() {
        checkReadAuthority();
        return readText();
    }

    private String getTextUnchecked() {
        return readText();
    }

    /**
     * Replaces the stored text, resizing the record so the packed length plus text bytes fit
     * exactly. Example: replacing 10 inline bytes with 4 shrinks the field by 6 bytes when both
     * lengths pack into the same number of bytes; text over half a page stores 8 id bytes instead.
     */
    private void writeText(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? 
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                    getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // wasBigString keeps the id of any existing out-of-page text so it can be reused or freed
        // below; 0 means the old text was inline.
        long wasBigString = 0L;
        int fs = start;
        fs += getHeaderSize(data, start);
        int fo = fs;
        assert fo < end;
        int stringlength = unpackInt(data, fo);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fo + stringlengthlength;
        int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        // The new size is worked out as in createValue, including the switch to an 8-byte id above
        // half a page.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;
        // oldlen and len both cover the packed length plus text bytes; equal sizes need no resize.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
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
                long refps = (data[start] == -128 ? 
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                        getForwardedOid());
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
        packInt(data, fo, stringlength1);
        fo += stringlengthlength1;
        // An existing big-string id is kept and its contents replaced; otherwise a new external
        // string is created and its id written at fo.
        if (bigString) {
            if (wasBigString != 0L) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else {
            // Going from big to inline text frees the old external string first, and the writable
            // array is fetched again after deleteBigString before the inline write.
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    @Override
    void setPosition(String value) {
        checkWriteAuthority();
        writeText(value);
    }

    private void writeTextDirect(String value) {
        writeText(value);
    }

    /**
     * Reads the node reference that follows the text, skipping the header and the whole text
     * field, packed length plus its bytes.
     */
    private DomNode readNode() {
        checkInterrupt();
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
            long refps = (data[start] == -128 ? 
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                    getForwardedOid());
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
        fs += getHeaderSize(data, start);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // A stored 0 means no node, so null is returned.
        if (d == 0L) {
            return null;
        }
        // Any other value is relative: the decoded difference is added to this object's own
        // page-and-slot to find the node's slot.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    @Override
    DomNode getNode() {
        checkReadAuthority();
        return readNode();
    }

    private DomNode readNodeUnchecked() {
        return readNode();
    }

    /**
     * Stores value as a packed difference from this object's page-and-slot, or 0 for null,
     * resizing the field when the packed length changes, the same way writeText does.
     */
    private void writeNode(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? 
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                    getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderSize(data, start);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // The referenced node may not share this record's page-and-slot; the assertion rules
            // out a zero difference.
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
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
                long refps = (data[start] == -128 ? 
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                        getForwardedOid());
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
        // After the resize above, the field at fo is exactly packedLongLen(encoded) bytes long.
        packLong(data, fo, encoded);
    }

    void setNode(DomNode value) {
        checkWriteAuthority();
        writeNode(value);
    }

    private void writeNodeDirect(DomNode value) {
        writeNode(value);
    }

    /**
     * Frees the out-of-page text, if any, using the same zero-byte test as readText; inline text
     * needs nothing freed.
     */
    @Override
    protected void deleteAnyBigStrings() {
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
            long refps = (data[start] == -128 ? 
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                    getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start + getHeaderSize(data, start);
        int stringstart = fs;
        assert fs < end;
        int stringlength = unpackInt(data, fs);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : 
                stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * The source page is flushed before the same page id is fetched through the target session,
     * and the returned handle points at the same slot on that page.
     */
    public StoredValueHandle copyTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return openSlot(clonePage, getSlot());
    }

    /**
     * Writes the flag byte, then the text (inline bytes or the big string's contents), then
     * decodes the node reference. The remaining work is pushed as frames: SerializeStringStep
     * first, then an ObjectSerializeStep for the node on top of it, whose node is null when the
     * stored reference is 0.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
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
            long refps = (data[start] == -128 ? 
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : 
                    getForwardedOid());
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
        // The header byte is written and skipped only when isFlagless is false for this record.
        if (!isFlagless(data, start)) {
            int flag = data[fs];
            serializer.writeByte((byte)flag);
            fs++;
        }
        assert fs < end;
        int len = unpackInt(data, fs);
        fs += packedIntLen(len);
        assert fs <= end;
        if (data[fs] == 0 && len > 0) {
            assert len == 8;
            long stringId = getBigStringId(data, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, fs, len);
        }
        fs += len;
        // fs now points past the text at the packed node reference and is advanced past it, so the
        // frame below receives the end of the parsed fields.
        long ref = unpackLong(data, fs);
        fs += packedLongLen(ref);
        DomNode node;
        if (ref == 0L) {
            node = null;
        } else {
            long diff = getRelDiff(ref);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            node = DomNode.newDomNode(idpage, idslot);
        }
        stack = new SerializeStringStep(slotpage, start, end, fs, stack);
        stack = new ObjectSerializeStep(node, stack);
        return stack;
    }

    /**
     * Rebuilds a record from the stream in the order serializeFields writes it: flag byte, text,
     * then the reference. A small object is allocated under the deserializer's current owner, this
     * instance is bound to it, and writeTextDirect then grows it to fit the text.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        byte[] flags = new byte[1];
        int[] bytepos = new int[1];
        byte flag = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = flag;
        Session session = deserializer.getSession();
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), 3);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < 1; i++) {
            data[start + 0] = flags[0];
        }
        // Binding must happen before writeTextDirect, which locates the record through getPage and
        // getSlot.
        setPageAndSlot(page, slot);
        String text = deserializer.readString();
        writeTextDirect(text);
        int type = deserializer.readByte();
        // The next byte says whether a node follows: -128 means none, so only the post-process
        // step is pushed; any other value is the node's type, used to create an unplaced node.
        if (type == -128) {
            stack = new DeserializeValueStep(null, flags, bytepos, stack);
        } else {
            DomNode node = DomNode.newDomNode(null, 0, type);
            stack = new DeserializeValueStep(node, flags, bytepos, stack);
            // The ObjectDeserializeStep for the node is pushed on top of DeserializeValueStep,
            // which writes the reference to that node when it runs.
            stack = new ObjectDeserializeStep(node, stack);
        }
        return stack;
    }

    /**
     * Reads the reference without an authority check so traversal can follow it; addReference
     * receives null when no node is stored.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        DomNode object = readNodeUnchecked();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Frame pushed by serializeFields; when it runs it only calls serializePostProcess and returns
     * the remaining stack.
     */
    private class SerializeStringStep extends PageSlotBase {
        SerializeStringStep(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            slotPage.getDataReadOnly();
            serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Frame pushed by deserializeFields holding the node created there and the shared one-element
     * flag and position arrays.
     */
    private class DeserializeValueStep extends DeserializeStep {
        private final DomNode value;
        private final byte[] flags;
        private final int[] bytePositions;

        DeserializeValueStep(DomNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        /**
         * The node reference is written only when a node was read; with none, the reference is
         * left as deserializeFields wrote it before post-processing.
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) {
                writeNodeDirect(value);
            }
            deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Cloning goes through copyTo's flush-and-reopen path, returning a handle to the same slot in
     * session.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return copyTo(session);
    }
}
