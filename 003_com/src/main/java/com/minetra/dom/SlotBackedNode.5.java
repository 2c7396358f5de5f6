package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * DOM node whose fields live in a record inside a page slot. Every accessor finds the record
 * afresh through the slot directory and a possible forward, then walks the packed fields in front
 * of the one it needs, so no record position is kept between calls.
 */
abstract class SlotBackedNode extends DomLibrary
{

    /**
     * Last of three chained read steps: installs the second text reference, reads the name, then
     * lets subclasses and the owner read their fields. The order must match SerializeFrame, which
     * writes the name, post-process data and owner fields in the same order.
     */
    private class DeserializeFinisher
        extends DeserializeStep
    {
        private final PageSlotText owner;
        /**
         * flags and bytePos are shared by every step of one read, so each step tests the flags
         * byte at bytePos[1] as it stands when the step runs.
         */
        private final byte [] flags;
        private final int [] bytePos;

        DeserializeFinisher(PageSlotText owner, byte[] flags, int [] bytePos, DeserializeStep next)
        {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
            throws IOException
        {
            if (owner != null) {
                SlotBackedNode.this.updateReference(owner);
            }
            // Bit 0x80 set means no name was written.
            if ((flags[bytePos[1]] & 0x80) == 0) {
                final String s = deserializer.readString();
                SlotBackedNode.this.setInternalName(s);
            }
            SlotBackedNode.this.deserializePostProcess(deserializer);
            SlotBackedNode.this.deserializeOwnerFields(deserializer);
            // Popped last, after every read that belongs to this node.
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Middle step: installs the primary text reference, then reads the optional second one.
     */
    private class CbRefReader
        extends DeserializeStep
    {
        private final PageSlotText cbValue;
        private final byte [] flags;
        private final int [] bytePos;

        CbRefReader(PageSlotText cbValue, byte [] flags, int[] bytePos, DeserializeStep next)
        {
            super(next);
            this.cbValue = cbValue;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
            throws IOException
        {
            if (cbValue != null) {
                SlotBackedNode.this.setPrimaryReferenceRaw(cbValue);
            }
            // Bit 1 set means the second reference was not written. Otherwise one signed byte
            // follows, where -128 stands for no reference and needs no object read.
            if ((flags[bytePos[1]] & 1) == 0) {
                final int diff = deserializer.readByte();
                if (diff == -128) {
                    stack = new DeserializeFinisher(null, flags, bytePos, stack);
                } else {
                    final PageSlotText cbSlot2 = PageSlotText.create(null, 0, diff);
                    stack = new DeserializeFinisher(cbSlot2, flags, bytePos, stack);
                    // Pushed after the finisher, so the referenced object is read first and is
                    // filled in when the finisher installs it.
                    stack = new ObjectDeserializeStep(cbSlot2, stack);
                }
            } else {
                stack = new DeserializeFinisher(null, flags, bytePos, stack);
            }
            return stack;
        }
    }

    /**
     * First step: installs the version node, then reads the optional primary text reference under
     * flag bit 2, with the same -128 rule as CbRefReader.
     */
    private class ChildDeserializeStep
        extends DeserializeStep
    {
        private final VersionNode owner;
        private final byte [] flags;
        private final int [] bytePos;

        ChildDeserializeStep(VersionNode owner, byte [] flags, int [] bytePos, DeserializeStep next)
        {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
            throws IOException
        {
            if (owner != null) {
                SlotBackedNode.this.setVersionNodeUnchecked(owner);
            }
            if ((flags[bytePos[1]] & 2) == 0) {
                final int diff = deserializer.readByte();
                if (diff == -128) {
                    stack = new CbRefReader(null, flags, bytePos, stack);
                } else {
                    final PageSlotText cbSlot = PageSlotText.create(null, 0, diff);
                    stack = new CbRefReader(cbSlot, flags, bytePos, stack);
                    // Pushed last, so the object is read before CbRefReader installs it.
                    stack = new ObjectDeserializeStep(cbSlot, stack);
                }
            } else {
                stack = new CbRefReader(null, flags, bytePos, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the name and trailing fields of a slot-backed node, in the order DeserializeFinisher
     * reads them back.
     */
    private class SerializeFrame extends PageSlotBase
    {
		SerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer,
				SerialFrame stack) throws IOException
		{
            byte[] src = slotPage.getDataReadOnly();
            // The name is written only for a non-null field with flag 0x80 clear, which matches
            // the read side.
            if (!SlotBackedNode.isNullField(src, start) && (src[start + SlotBackedNode.getFlagsOffset(src, start)] & 0x80) == 0) {
                final int len = end - pos;
                assert pos <= end;
                if (src[pos] == 0 && len > 0) {
                    // a zero lead byte marks a reference to a big string
                    assert len == 8;
                    final long oid = SlotBackedNode.getBigStringId(src, pos);
                    SlotBackedNode.serializeBigString(serializer, SlotBackedNode.this.getSession(), oid);
                } else {
                    // Other names are copied as their stored UTF-8 bytes, without decoding.
                    serializer.writeUtf8Bytes(src, pos, len);
                }
                pos += len;
            }
            // Post-process data and owner fields are always written, whether or not a name was.
            SlotBackedNode.this.serializePostProcess(serializer);
            SlotBackedNode.this.serializeOwnerFields(serializer);
			return stack;
		}
    }

    /**
     * Rewrites the reference field of this node's record in place, following a forward and
     * resizing the record when the packed value changes length. Write authority is checked by
     * setRef and skipped by setRefUnchecked.
     */
    private void packRef(DomNode newRef) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        // The slot directory keeps the record start at offset and its end two bytes below it.
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        // A slot whose end does not lie past its start holds no record; this fails with error 104,
        // naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            // A lead byte of -128 or -127 means the record lives in another slot. For -128 the
            // target is a packed difference from this node's own page-and-slot, read just after
            // the lead byte; for -127 getForwardedOid supplies it. Only one hop is followed: the
            // target record is used without checking its lead byte again.
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            // The unsigned short at byte 27 of the target page bounds valid slot numbers.
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // skip the fields stored in front of this reference
        int pos = start;
        // This walk must pass every field stored before the reference, in record order. Adding or
        // resizing any of these fields moves the reference and needs the same change in every walk
        // in this class.
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        // A set flag bit or a null field means this optional part is absent. A clear bit means a
        // length-prefixed run is present and is skipped whole: its packed length, then that many
        // bytes.
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        // This packed int is present only when the record is not special and its terminator byte
        // has 0x80 clear.
        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        pos += packedLongLen(bytes, pos);

        final int thisRef = pos;
        assert thisRef < end;
        final int oldRefLen = packedLongLen(bytes, thisRef);
        final long newDiff;
        // Null is stored as 0, which the read paths turn back into null.
        if (newRef == null) {
            newDiff = 0;
        } else {
            final long diff = newRef.getPageAndSlot() - getPageAndSlot();
            // A node may not refer to itself.
            assert diff != 0 : diff;
            newDiff = getAbsDiff(diff);
        }
        final int newRefLen = packedLongLen(newDiff);
        // A packed long takes fewer bytes for smaller values, so a new reference can change the
        // record length. After a shrink, or an enlarge that did not repack, the bytes stay in the
        // same array and pos still points at the field.
        if (newRefLen < oldRefLen) {
            shrinkObject(bytes, slot, thisRef, oldRefLen - newRefLen);
        } else if (newRefLen > oldRefLen) { // area is about to become bigger...
            // When enlarge returns true, growing the record made it repack, so the bytes, slot and
            // start held here can be stale. Nothing in front of the reference changed size, so its
            // distance from the record start still holds and the write position is rebuilt from
            // the fresh start. For example, a reference 14 bytes into a record that now starts at
            // 200 is written at 214.
            final boolean repackNeeded = enlarge(bytes, slot, thisRef, (newRefLen - oldRefLen));
            if (repackNeeded) {
                final int delta = thisRef - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                // The repacked record can itself be forwarded, so the forward is resolved again
                // before rebuilding pos.
                if (bytes[start] <= -127) {
                    final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                pos = start + delta;
            }
        }
        packLong(bytes, pos, newDiff);
    }

    @Override
    protected void setRef(DomNode newRef) {
        checkWriteAuthority();
        packRef(newRef);
    }

    /**
     * Skips the write-authority check that setRef performs.
     */
    private void setRefUnchecked(DomNode unread) {
        packRef(unread);
	}

    /**
     * Walks to the stored reference and resolves it relative to this node's page-and-slot; a
     * stored 0 returns null.
     */
    private DomNode unpackRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of this reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);

        pos += packedLongLen(bytes, pos);
        assert pos < end;

        final long packedRef = unpackLong(bytes, pos);
        if (packedRef == 0) return null;

        final long diff = getRelDiff(packedRef);
        // The stored value is a difference, not a position. For example, if getRelDiff yields 3
        // and this node is at page-and-slot 1000, the target is at 1003.
        final long ps = getPageAndSlot() + diff;
        slotpage = getPageFromPS(ps);
        slot = getSlotFromPS(ps);
        return DomNode.getFromPage(slotpage, slot);
    }

    @Override
    protected DomNode getRef2() {
        checkReadAuthority();
        return unpackRef();
    }

    /**
     * Skips the read-authority check that getRef2 performs.
     */
    private DomNode getRefUnchecked2() {
        return unpackRef();
    }

    /**
     * Same forwarding, skip, resize and repack rules as packRef, for the link field, which lies
     * one packed long further along.
     */
    private void packLink(DomNode newRef) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // skip the fields stored in front of this link
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        final int thisLink = pos;
        assert thisLink < end;

        final int oldLinkLen = packedLongLen(bytes, thisLink);
        final long newDiff;
        if (newRef == null) {
            newDiff = 0;
        } else {
            final long diff = newRef.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            newDiff = getAbsDiff(diff);
        }
        final int newLinkLen = packedLongLen(newDiff);
        if (newLinkLen < oldLinkLen) {
            shrinkObject(bytes, slot, thisLink, oldLinkLen - newLinkLen);
        } else if (newLinkLen > oldLinkLen) { // area is about to become bigger...
            final boolean repackNeeded = enlarge(bytes, slot, thisLink, (newLinkLen - oldLinkLen));
            if (repackNeeded) {
                final int delta = thisLink - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {
                    final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                pos = start + delta;
            }
        }
        packLong(bytes, pos, newDiff);
    }

    @Override
    protected void setLink(DomNode newLink) {
        checkWriteAuthority();
        packLink(newLink);
    }

    private void setLinkUnchecked(DomNode newLink) {
        packLink(newLink);
	}

    /**
     * Reads the index leaf reference, three packed longs past the optional int; a stored 0 returns
     * null.
     */
    private IndexLeafNode readIndexRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of the index reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);

        assert pos < end;

        final long packedRef = unpackLong(bytes, pos);
        if (packedRef == 0) return null;

        final long diff = getRelDiff(packedRef);
        final long ps = getPageAndSlot() + diff;
        slotpage = getPageFromPS(ps);
        slot = getSlotFromPS(ps);
        return IndexLeafNode.getFromPage(slotpage, slot);
    }

    @Override
    public IndexLeafNode getIndexRef() {
        checkReadAuthority();
        return readIndexRef();
    }

    private IndexLeafNode getIndexRefUnchecked() {
        return readIndexRef();
    }

    /**
     * Writes the index leaf reference with the same forwarding, resize and repack handling as
     * packRef.
     */
    private void packIndexRef(IndexLeafNode newRef) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // skip the fields stored in front of the index reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        final int thisIndexRef = pos;
        assert thisIndexRef < end;

        final int oldIndexRefLen = packedLongLen(bytes, thisIndexRef);
        final long newDiff;
        if (newRef == null) {
            newDiff = 0;
        } else {
            final long diff = newRef.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            newDiff = getAbsDiff(diff);
        }
        final int newIndexRefLen = packedLongLen(newDiff);
        if (newIndexRefLen < oldIndexRefLen) {
            shrinkObject(bytes, slot, thisIndexRef, oldIndexRefLen - newIndexRefLen);
        } else if (newIndexRefLen > oldIndexRefLen) { // area is about to become bigger...
            final boolean repackNeeded = enlarge(bytes, slot, thisIndexRef, (newIndexRefLen - oldIndexRefLen));
            if (repackNeeded) {
                final int delta = thisIndexRef - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {
                    final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                pos = start + delta;
            }
        }
        packLong(bytes, pos, newDiff);
    }

    @Override
    public void setIndexRef(IndexLeafNode newRef) {
        checkWriteAuthority();
        packIndexRef(newRef);
    }

    private void setIndexRefUnchecked(IndexLeafNode newRef) {
        packIndexRef(newRef);
	}
}
