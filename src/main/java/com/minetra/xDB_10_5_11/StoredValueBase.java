/*
 * Stores an edit operation as a page record made of one flag-and-type byte, a length-prefixed
 * position string and a packed relative reference to a DOM node, and reads, rewrites, serializes
 * and rebuilds that record. The readers and writers first locate the handle's record through its
 * page and slot, follow a forwarding marker to the record's current location, and then walk the
 * fields in that order. A position whose encoded length exceeds half the page size is kept outside
 * the record, which then holds only its 8-byte id. Serialization and deserialization push step
 * frames, so that the referenced node is handled between this record's leading fields and its
 * finishing step.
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

abstract class StoredValueBase extends NodeEditOperation {

    StoredValueBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing record at the given page and slot without reading or checking it.
     */
    public static InsertAfterOperation wrap(final Page page, int slot) {
        return new InsertAfterOperation(page, slot);
    }

    public static InsertAfterOperation wrapTyped(final Page page, int slot, int type) {
        return new InsertAfterOperation(page, slot);
    }

    /**
     * Create a new edit operation.
     * 
     * @param owner owner document
     * @param type operation type
     * @param select selection criteria
     * @return new InsertAfterOperation
     */
    public static InsertAfterOperation createOperation(DomDocument owner, int type, String select) {
        Session session = owner.getSession();
        // we must fit the 1 byte type indicator plus length code
        boolean bigSelect = false;
        int lengthSelect = Page.encodedLength(select);
        // Positions longer than half the page size are stored as a separate big string, and only
        // its 8-byte id goes into the record. For example, with 4096-byte pages a 3000-byte
        // position takes 8 bytes here.
        if (lengthSelect > (session.getPageSize() / 2)) {
            bigSelect = true;
            lengthSelect = 8;
        }
        // The record size is the type byte, the length prefix, the position bytes (or id) and the
        // node reference. offsetSelect marks where the position starts, after the first two.
        int len = 1 + packedIntLen(lengthSelect);
        int offsetSelect = len;
        len += lengthSelect;
        // plus one byte for the empty node reference
        len++;
        // allocateObject returns the page and slot packed into one long, and the next two calls
        // split them apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        // locate the new record
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // mark as normal record
        data[start] = 0;
        // write type indicator
        data[start] |= (type & 0x7F) << 0;
        packInt(data, start + 1, lengthSelect);
        if (bigSelect) {
            long ownerId = owner.getPageid();
            // The big string is created under the owner document's id. The page's writable array
            // is fetched again before the id is stored.
            long stringId = packBigString(session, ownerId, select);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetSelect, stringId);
        } else {
            Page.writeString(data, start + offsetSelect, select);
        }
        return new InsertAfterOperation(page, slot);
    }

    /**
     * @return the owner document of this node.
     */
    DomDocument getOwnerDocument() {
        // Resolves the owner page through the session and wraps slot 0 of that page as the
        // document.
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

    private static int getHeaderSize(byte[] data, int start) {
        return 1;
    }

    /**
     * Reads the position string without any authority check, leaving that check to the callers.
     */
    private String readText() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The record's start and end offsets are two unsigned shorts at offset and offset - 2. An
        // end that is not beyond start means the record has been deleted.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // the object has been deleted.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 means this slot forwards to another record, which is then
        // read in its place.
        if (data[start] <= -127) {
            // possible forwarding object
            final long refps;
            // With -128 the target is a packed relative difference to this handle's page-and-slot,
            // stored right after the marker. With -127 it comes from getForwardedOid.
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Skips the one-byte header, then reads the packed length prefix of the position.
        int fs = start;
        fs += getHeaderSize(data, start);
        assert (fs < end);
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        final int stringend = fs + stringlength;
        assert fs <= end;
        assert (stringend <= end);
        // A zero first content byte together with a non-zero length marks an 8-byte big string id.
        // An empty position has length 0 and takes the inline path.
        if ((data[fs] == 0) && (stringend > fs)) {
            assert (stringend - fs == 8);
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, fs, stringend);
        }
    }

    @Override
    String getPosition() {
        checkReadAuthority();
        return readText();
    }

    private String getTextUnchecked() {
        return readText();
    }

    /**
     * Rewrites the position in place. The record is resized by the difference between the old and
     * new sizes of length prefix plus content, and a big string is moved into or out of separate
     * storage as needed.
     */
    private void writeText(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // the object has been deleted.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // possible forwarding object
            final long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // determine current data length
        long wasBigString = 0;
        int fs = start;
        fs += getHeaderSize(data, start);
        int fo = fs;
        assert (fo < end);
        int stringlength = unpackInt(data, fo);
        final int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fo + stringlengthlength;
        // oldlen counts the length prefix plus the content, so it can be compared with the new
        // len, which is built the same way below.
        int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert (stringstart <= end);
        // Keeps any existing big string id, so it can be reused or freed once the new size is
        // known.
        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert (stringlength == 8) : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        final int len0 = Page.encodedLength(value);
        int len = len0;
        boolean bigString = false;
        // Uses the same half-page threshold as createOperation. A big value occupies 8 bytes in
        // the record.
        if (len > (getPageSize() / 2)) {
            bigString = true;
            len = 8;
        }
        // determine new string length to be written
        int valueLength = len;
        final int valueLengthLength = packedIntLen(valueLength);
        len += valueLengthLength;
        // Only the difference is shrunk or enlarged at fo. For example, replacing a 10-byte inline
        // position with a big string shrinks the record by 2 bytes, as long as both length
        // prefixes take the same number of bytes.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true the record has been relocated. The page, slot and any
            // forward are then resolved again, and fo is rebuilt from its distance to the old
            // start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    // the object has been deleted.
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // possible forwarding object
                    final long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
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
        packInt(data, fo, valueLength);
        fo += valueLengthLength;
        if (bigString) {
            // When both the old and new values are big, the 8-byte id stays in place and only the
            // stored string is replaced.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // The id is written through a freshly fetched writable array after packBigString.
                setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
            }
        } else {
            // Switching from a big string to an inline value frees the old big string before the
            // text is written, then fetches the writable array again.
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotPage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    @Override
    void setPosition(String value) {
        checkWriteAuthority();
        writeText(value);
    }

    /**
     * Writes without the write-authority check. deserializeFields uses it while rebuilding a
     * record.
     */
    private void writeTextDirect(String value) {
        writeText(value);
    }

    /**
     * Returns the referenced node, or null when the stored reference is 0.
     */
    private DomNode readNode() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // the object has been deleted.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // possible forwarding object
            final long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderSize(data, start);
        // Skips the header and the whole position field (prefix bytes plus content length) to
        // reach the node reference.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        if (d == 0) {
            return null;
        } else {
            long diff = getRelDiff(d);
            // Stored references are relative to this handle's own page-and-slot, even when the
            // record itself was reached through a forward.
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return DomNode.newDomNode(idpage, idslot);
        }
    }

    @Override
    DomNode getNode() {
        checkReadAuthority();
        return readNode();
    }

    private DomNode readNodeUnchecked() {
        return readNode();
    }

    private void writeNode(DomNode value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // the object has been deleted.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // possible forwarding object
            final long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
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
        assert (fo < end);
        int oldlen = packedLongLen(data, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            // For example, a node at page-and-slot 1005 referenced from 1000 gives diff 5, which
            // getAbsDiff encodes and readNode turns back into 1000 + 5 through getRelDiff. A diff
            // of 0 is asserted away because 0 stands for no node.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // The packed reference can change width, so the record is resized at fo, just like the
        // position in writeText.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    // the object has been deleted.
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // possible forwarding object
                    final long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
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
        packLong(data, fo, d);
    }

    void setNode(DomNode value) {
        checkWriteAuthority();
        writeNode(value);
    }

    /**
     * Skips the write-authority check; DeserializeFinish uses it to store the rebuilt reference.
     */
    private void writeNodeDirect(DomNode value) {
        writeNode(value);
    }

    /**
     * Frees the separately stored position when the record holds a big string id. Inline positions
     * need nothing.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // the object has been deleted.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // possible forwarding object
            final long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start + getHeaderSize(data, start);
        int stringstart = fs;
        assert (fs < end);
        int stringlength = unpackInt(data, fs);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert (stringlength == 8) : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Flushes the current page, then wraps the same page id and slot as loaded by the target
     * session.
     */
    public InsertAfterOperation copyTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return wrap(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // the object has been deleted.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // possible forwarding object
            final long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // serialize flags
        if (!isFlagless(data, start)) {
            // The first record byte, holding flags and type, is written to the stream unchanged.
            int flags = data[fs];
            serializer.writeByte((byte) flags);
            fs++;
        }
        assert fs < end;
        // serialize position, including big string handling
        int len = unpackInt(data, fs);
        fs += packedIntLen(len);
        assert fs <= end;
        // A big string goes through serializeBigString, and an inline position is written as its
        // stored UTF-8 bytes.
        if ((data[fs] == 0) && (len > 0)) {
            assert (len == 8);
            long stringId = getBigStringId(data, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, fs, len);
        }
        // Moving by len skips the content (8 bytes for a big string id) and lands on the node
        // reference.
        fs += len;
        // calculate corresponding node
        DomNode value;
        long d = unpackLong(data, fs);
        fs += packedLongLen(d);
        if (d == 0) {
            value = null;
        } else {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = DomNode.newDomNode(idpage, idslot);
        }
        // serialize the referenced node, then finish this record
        stack = new SerializeFinish(slotPage, start, end, fs, stack);
        stack = new ObjectSerializeStep(value, stack);
        return stack;
    }

    /**
     * Serialization final step.
     */
    private class SerializeFinish extends PageSlotBase {

        SerializeFinish(Page slotPage, int start, int end, int fs, SerialFrame next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(final DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(
            Deserializer deserializer,
            DeserializeStep stack
    ) throws IOException {
        // flags and bytepos are single-element arrays handed to DeserializeFinish, so that frame
        // shares them with this call.
        final byte[] flags = new byte[1];
        final int[] bytepos = new int[1];
        byte flag = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = flag;
        Session session = deserializer.getSession();
        StoredObject owner = deserializer.currentOwner();
        // A 3-byte record is allocated under the current owner. writeTextDirect later grows it to
        // fit the position.
        long ps = allocateObject(session, owner.getPageid(), 3);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < ((1)); i++) {
            // Copies the flag byte read from the stream into the first record byte.
            data[start + 0] = flags[0];
        }
        // This handle must be bound to the new record before writeTextDirect, which finds the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);
        String value = deserializer.readString();
        writeTextDirect(value);
        final int type = deserializer.readByte();
        // A type byte of -128 means there is no node. Otherwise an empty node of that type is
        // created and pushed for ObjectDeserializeStep after DeserializeFinish, and
        // DeserializeFinish later writes the reference to it.
        if (type == -128) {
            stack = new DeserializeFinish(null, flags, bytepos, stack);
        } else {
            DomNode node = DomNode.newDomNode(null, 0, type);
            stack = new DeserializeFinish(node, flags, bytepos, stack);
            stack = new ObjectDeserializeStep(node, stack);
        }
        return stack;
    }

    /**
     * Completes a deserialized record by storing its node reference, if there is one, and then
     * running deserializePostProcess.
     */
    private class DeserializeFinish extends DeserializeStep {

        private final DomNode value;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFinish(DomNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytepos;
        }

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
     * Adds the referenced node, read without an authority check, to the traversal, then adds the
     * references collected by addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        DomNode object = readNodeUnchecked();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        return copyTo(session);
    }

}
