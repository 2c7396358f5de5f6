package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Reads and writes fields kept in a page slot. Each field is found by walking every field stored
 * before it, after following a forwarded slot, and a packed field is resized in place when its
 * width changes.
 */
abstract class AbstractSlottedNode extends IndexedDomNode {

    /**
     * Returns the long value field. Checks for interruption but not read authority.
     */
    private long readLongValue() {
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // The slot entry holds the start index at offset and the end index just before it. An
        // empty or inverted range raises error 104 naming the class, page and slot.
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A forwarded object keeps its data in another slot
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        // Skip the fields stored before this one
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            // Length-prefixed block: a packed int length followed by that many bytes, so both are
            // skipped.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Five packed longs precede the long value, and the fifth is the one writeRelativeRef
        // writes. Adding a field here means changing the skip counts in every accessor.
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * Checks read authority; readLongValueUnchecked skips the check.
     */
    public long getLongValue() {
        checkReadAuthority();
        return this.readLongValue();
    }

    private long readLongValueUnchecked() {
        return this.readLongValue();
    }

    /**
     * Packs val into the long value field, resizing the object when the packed width changes. No
     * authority check is made here.
     */
    private void writeLongValue(long val) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        int oldIvalLen = packedLongLen(data, fs);
        int ivalLen = packedLongLen(val);
        // The packed width depends on the value, so the stored field is shrunk or grown by the
        // difference before packing. For example, an old width of 2 bytes and a new one of 3
        // enlarges by 1. Equal widths overwrite in place.
        if (ivalLen < oldIvalLen)
            shrinkObject(data, slot, fs, oldIvalLen - ivalLen);
        else if (ivalLen > oldIvalLen) {
            // Saved before enlarging because the field's distance from the object start stays the
            // same even if the object moves.
            int relOffset = fs - si;
            // Enlarging may move the object, so its position is looked up again
            if (enlarge(data, slot, fs, ivalLen - oldIvalLen)) {
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                si = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= si)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[si] <= -127) {
                    long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    si = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > si);
                }
                fs = si + relOffset;
            }
        }
        packLong(data, fs, val);
    }

    public void setLongValue(long value) {
        checkWriteAuthority();
        this.writeLongValue(value);
    }

    /**
     * Same as setLongValue without the write authority check.
     */
    public void setLongValueUnchecked(long value) {
        this.writeLongValue(value);
    }

    /**
     * Returns the referenced catalog, or null when the stored reference is zero.
     */
    private DomCatalog readNodeRef() {
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The node reference is the packed long right after the long value, six longs in.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long key = unpackLong(data, fs);
        // Zero encodes a null reference, which is why writeNodeRef never stores a zero difference.
        if (key == 0) {
            return null;
        } else {
            // The reference is stored relative to this object's page and slot
            key = getRelDiff(key);
            long ps = getPageAndSlot() + key;
            p = getPageFromPS(ps);
            slot = getSlotFromPS(ps);
            return DomCatalog.forSlot(p, slot);
        }
    }

    DomCatalog getNodeRef() {
        checkReadAuthority();
        return this.readNodeRef();
    }

    private DomCatalog readNodeRefUnchecked() {
        return this.readNodeRef();
    }

    /**
     * Stores val as a difference from this object's page and slot, or zero for null.
     */
    private void writeNodeRef(DomCatalog val) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        int oldIvalLen = packedLongLen(data, fs);
        long val2 = 0;
        if (val != null) {
            long diff2 = val.getPageAndSlot() - getPageAndSlot();
            // A zero difference would read back as null, so an object may not refer to itself.
            assert diff2 != 0 : diff2;
            val2 = getAbsDiff(diff2);
        }
        int ivalLen = packedLongLen(val2);
        if (ivalLen < oldIvalLen)
            shrinkObject(data, slot, fs, oldIvalLen - ivalLen);
        else if (ivalLen > oldIvalLen) {
            int relOffset = fs - si;
            if (enlarge(data, slot, fs, ivalLen - oldIvalLen)) {
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                si = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= si)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[si] <= -127) {
                    long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    si = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > si);
                }
                fs = si + relOffset;
            }
        }
        packLong(data, fs, val2);
    }

    void setNodeRef(DomCatalog val) {
        checkWriteAuthority();
        this.writeNodeRef(val);
    }

    protected void setNodeRefUnchecked(DomCatalog val) {
        this.writeNodeRef(val);
    }

    /**
     * Returns null when the string field is absent, loads a big string when the field holds a
     * reference, and otherwise decodes the inline bytes.
     */
    private String readStringValue() {
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        // Bit 32 of the searchable byte clear means a string is stored. Large objects and objects
        // with the bit set return null.
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 32) == 0) {
            int fs = si;
            fs += getIdOffset(data, si);
            if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
                fs += packedLongLen(data, fs);
            }
            if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }
            if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
                fs += packedIntLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            assert fs < end;
            // The string follows the node reference as a packed int byte length and then the
            // bytes.
            int ivalLen = unpackInt(data, fs);
            fs += packedIntLen(ivalLen);
            int dataEndIdx = fs + ivalLen;
            assert fs <= end;
            assert dataEndIdx <= end;
            // A leading zero byte marks a reference to a separately stored big string
            if (data[fs] == 0 && dataEndIdx > fs) {
                assert dataEndIdx - fs == 8;

                long bigid = getBigStringId(data, fs);
                return unpackBigString(getSession(), bigid);
            } else {
                return Page.decodeString(data, fs, dataEndIdx);
            }
        } else {
            return null;
        }
    }

    /**
     * Final deserialization step for this node. It runs after the node's fields have been read.
     */
    private class DeserializeBlockFrame extends DeserializeStep {
        private final PageSlotText os;
        private final byte[] b;
        private final int[] is;

        DeserializeBlockFrame(PageSlotText owner, byte[] data, int[] idx, DeserializeStep stack) {
            super(stack);
            os = owner;
            b = data;
            is = idx;
        }

        @Override
        protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
            // Order matters: the owner reference is set first, then post-processing, then owner
            // fields. popOwner runs last.
            if (os != null)
                AbstractSlottedNode.this.setOwnerRefInternal(os);
            AbstractSlottedNode.this.deserializePostProcess(s);
            AbstractSlottedNode.this.deserializeOwnerFields(s);
            s.popOwner();
            return stack;
        }
    }

    /**
     * Deserialization step for a child reference, which queues the child object's own steps when
     * the stream holds one.
     */
    private class ChildRefDeserializeFrame extends DeserializeStep {
        private final VersionNode os;
        private final byte[] b;
        private final int[] is;

        ChildRefDeserializeFrame(VersionNode owner, byte[] data, int[] idx, DeserializeStep stack) {
            super(stack);
            os = owner;
            b = data;
            is = idx;
        }

        @Override
        protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
            // The child reference is stored before the child's type code is read.
            if (os != null)
                AbstractSlottedNode.this.storeChildRefDirect(os);
            // Bit 4 of the flag byte set means no type code follows in the stream, so the head
            // gets no object.
            if ((b[is[1]] & 4) == 0) {
                int typeCode = s.readByte();
                // -128 marks an absent object
                if (typeCode == -128)
                    stack = new DeserializeHead(null, b, is, stack);
                else {
                    PageSlotText n = PageSlotText.create(null, 0, typeCode);
                    stack = new DeserializeHead(n, b, is, stack);
                    // Pushed after the head so the child object is deserialized before the head
                    // step runs.
                    stack = new ObjectDeserializeStep(n, stack);
                }
            } else
                stack = new DeserializeHead(null, b, is, stack);
            return stack;
        }
    }

    /**
     * Final serialization frame for this node.
     */
    private class FinishSerialize extends PageSlotBase {
        FinishSerialize(Page p, int start, int end, int fieldStart, SerialFrame nextFrame) {
            super(p, start, end, fieldStart, nextFrame);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
            slotPage.getDataReadOnly();
            // Post-processing data is written before the owner fields, the same order
            // DeserializeBlockFrame reads them back.
            AbstractSlottedNode.this.serializePostProcess(s);
            AbstractSlottedNode.this.serializeOwnerFields(s);
            return stack;
        }
    }

    /**
     * Stores db as a difference from this object's page and slot in the fifth packed long, or zero
     * for null.
     */
    private void writeRelativeRef(DatabaseImpl db) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Four packed longs precede the relative reference, which sits just before the long value.
        assert fs < end;
        int oldIvalLen = packedLongLen(data, fs);
        long val = 0;
        // The difference must not be zero, since zero means no database.
        if (db != null) {
            long diff = db.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            val = getAbsDiff(diff);
        }
        int ivalLen = packedLongLen(val);
        if (ivalLen < oldIvalLen)
            shrinkObject(data, slot, fs, oldIvalLen - ivalLen);
        else if (ivalLen > oldIvalLen) {
            int relOffset = fs - si;
            if (enlarge(data, slot, fs, ivalLen - oldIvalLen)) {
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                si = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= si)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[si] <= -127) {
                    long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    si = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > si);
                }
                fs = si + relOffset;
            }
        }
        packLong(data, fs, val);
    }

    /**
     * Checks write authority; setRelativeRefUnchecked skips the check.
     */
    void setRelativeRef(DatabaseImpl db) {
        checkWriteAuthority();
        this.writeRelativeRef(db);
    }

    protected void setRelativeRefUnchecked(DatabaseImpl db) {
        this.writeRelativeRef(db);
    }
}
