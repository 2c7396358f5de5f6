package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

abstract class AbstractNode extends SegmentBackedNode {

    private class ContentStep extends DeserializeStep {
        private final PermissionEntry permissions;
        private final byte[] flags;

        ContentStep(PermissionEntry v, byte[] f, DeserializeStep next) {
            super(next);
            permissions = v;
            flags = f;
        }

        @Override
        protected DeserializeStep advance(Deserializer in, DeserializeStep self) throws IOException {
            if (permissions != null) {
                setPermissionsInternalUnprotected(permissions);
            }
            // A type byte of -128 means no child index was written; otherwise the object is
            // created and its own DeserializeObjectStep runs before IdStep, so IdStep receives a
            // filled object.
            int type = in.readByte();
            DeserializeStep next;
            if (type == -128) {
                next = new IdStep(null, flags, self);
            } else {
                ChildIndexNode id = ChildIndexNode.create(null, 0, type);
                next = new IdStep(id, flags, self);
                next = new DeserializeObjectStep(id, next);
            }
            return next;
        }
    }

    /**
     * First step of a node's deserialization chain: HeaderReader, then ContentStep, then IdStep,
     * then VersionListStep, each reading its part of the stream in that order.
     */
    private class HeaderReader extends DeserializeStep {
        private final ObjectHashTable owner;
        private final byte[] flags;

        HeaderReader(ObjectHashTable o, byte[] f, DeserializeStep next) {
            super(next);
            owner = o;
            flags = f;
        }

        @Override
        protected DeserializeStep advance(Deserializer in, DeserializeStep self) throws IOException {
            if (owner != null) {
                setHashTableUnchecked(owner);
            }
            DeserializeStep next;
            // Bit 8 of the second flag byte means no permission entry was written, so no type byte
            // is read for it either.
            if ((flags[1] & 8) == 0) {
                int type = in.readByte();
                if (type == -128) {
                    next = new ContentStep(null, flags, self);
                } else {
                    PermissionEntry perm = PermissionEntry.create(null, 0, type);
                    next = new ContentStep(perm, flags, self);
                    next = new DeserializeObjectStep(perm, next);
                }
            } else {
                next = new ContentStep(null, flags, self);
            }
            return next;
        }
    }

    private class IdStep extends DeserializeStep {
        private final ChildIndexNode childIndex;
        private final byte[] flags;

        IdStep(ChildIndexNode c, byte[] f, DeserializeStep next) {
            super(next);
            childIndex = c;
            flags = f;
        }

        @Override
        protected DeserializeStep advance(Deserializer in, DeserializeStep self) throws IOException {
            if (childIndex != null) {
                setChildIndexUnchecked(childIndex);
            }
            long packedValue = in.readLong();
            // The string is written through the unchecked path because authority checks do not
            // apply while a node is being rebuilt.
            setPackedLong(packedValue);
            // the string value is only present when the null flag is not set
            if ((flags[1] & 0x20) == 0) {
                String text = in.readString();
                setStringValueInternal(text);
            }
            // Same rule as the earlier steps: -128 means no version list follows in the stream.
            int type = in.readByte();
            DeserializeStep next;
            if (type == -128) {
                next = new VersionListStep(null, flags, self);
            } else {
                VersionListNode versions = VersionListNode.create(null, 0, type);
                next = new VersionListStep(versions, flags, self);
                next = new DeserializeObjectStep(versions, next);
            }
            return next;
        }
    }

    /**
     * Last step of the chain; it returns itself after popping the owner, so the post-processing
     * and owner fields have to be read before popOwner.
     */
    private class ContentDeserializeStep extends DeserializeStep {

        private final BackLink valueRef;
        private final byte[] flags;

        ContentDeserializeStep(BackLink valueRef, byte[] flags, DeserializeStep next) {
            super(next);
            this.valueRef = valueRef;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer in, DeserializeStep self) throws IOException {
            if (valueRef != null) {
                setValueUnchecked(valueRef);
            }
            deserializePostProcess(in);
            deserializeOwnerFields(in);
            in.popOwner();
            return self;
        }

    }

    /**
     * Checks write authority before linking; attachNode links without the check.
     */
    void addChecked(NodeHandle2 nh) {
        checkWriteAuthority();
        setLinkedDomNode(nh);
    }

    protected void attachNode(NodeHandle2 nh) {
        setLinkedDomNode(nh);
    }

    private String readStringValue() {
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        // An end offset not past the start means an empty or broken slot, reported as error 104
        // with the node's page and slot.
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the slot may hold a forward pointer to the real record
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(next);
            // The target slot has to be below the short held at offset 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        if ((data[startOffset2 + 1] & 0x20) != 0) {
            return null;
        }
        // skip the fields stored before the string value
        int o = startOffset2;
        o += 3;
        if ((data[startOffset2 + 2] & 0x40) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedIntLen(data, o);
        if ((data[startOffset2 + 1] & 0x80) == 0) {
            // Bits 0x80 and 0x40 of byte 1, when clear, mean a length-prefixed field is present,
            // so both the prefix and its payload are skipped.
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        if ((data[startOffset2 + 1] & 0x40) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x10) == 0) {
            o += packedLongLen(data, o);
        }
        if ((data[startOffset2 + 1] & 8) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        assert o < endOffset;
        int stringlength = unpackInt(data, o);
        o += packedIntLen(stringlength);
        int stringend = o + stringlength;
        assert o <= endOffset;
        assert stringend <= endOffset;
        // a leading zero byte marks a string stored out of line
        if (data[o] == 0 && stringend > o) {
            assert stringend - o == 8;
            long stringId = getBigStringId(data, o);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, o, stringend);
    }

    /**
     * Read-authority check wraps readStringValue; null means the null flag is set.
     */
    protected String getStringValue() {
        checkReadAuthority();
        return readStringValue();
    }

    private void writeStringValue(String value) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        int oldlen = 0;
        int o = 0;
        long wasBigString = 0;
        // Clearing the null flag here is undone by the null branch below, so a null stays null
        // while a new value gets a field inserted at o.
        if ((data[startOffset2 + 1] & 0x20) != 0) {
            data[startOffset2 + 1] &= ~0x20;
        } else {
            o = startOffset2;
            o += 3;
            if ((data[startOffset2 + 2] & 0x40) == 0) {
                o += packedLongLen(data, o);
            }
            o += packedLongLen(data, o);
            o += packedIntLen(data, o);
            if ((data[startOffset2 + 1] & 0x80) == 0) {
                o += packedIntLen(data, o) + unpackInt(data, o);
            }
            if ((data[startOffset2 + 1] & 0x40) == 0) {
                o += packedIntLen(data, o) + unpackInt(data, o);
            }
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            if ((data[startOffset2 + 1] & 0x10) == 0) {
                o += packedLongLen(data, o);
            }
            if ((data[startOffset2 + 1] & 8) == 0) {
                o += packedLongLen(data, o);
            }
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            assert o < endOffset;

            int stringlength = unpackInt(data, o);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = o + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= endOffset;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            data[startOffset2 + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, o, oldlen);
            }
        } else {

            // o is still 0 only when the null flag was set, so there is no old string field and
            // oldlen stays 0; a real offset is always at least startOffset2 + 3.
            if (o == 0) {
                o = startOffset2;
                o += 3;
                if ((data[startOffset2 + 2] & 0x40) == 0) {
                    o += packedLongLen(data, o);
                }
                o += packedLongLen(data, o);
                o += packedIntLen(data, o);
                if ((data[startOffset2 + 1] & 0x80) == 0) {
                    o += packedIntLen(data, o) + unpackInt(data, o);
                }
                if ((data[startOffset2 + 1] & 0x40) == 0) {
                    o += packedIntLen(data, o) + unpackInt(data, o);
                }
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                if ((data[startOffset2 + 1] & 0x10) == 0) {
                    o += packedLongLen(data, o);
                }
                if ((data[startOffset2 + 1] & 8) == 0) {
                    o += packedLongLen(data, o);
                }
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings larger than a quarter page are stored out of line
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, o, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, o, len - oldlen)) {
                    // A true result from enlarge means the record may now live elsewhere, so page,
                    // slot and offsets are fetched again and the write position is rebuilt from
                    // its distance to the record start.
                    int relative = o - startOffset2;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    startOffset = getOffset(data, slot);
                    startOffset2 = Page.readUnsignedShort(data, startOffset);
                    endOffset = Page.readUnsignedShort(data, startOffset - 2);
                    if (endOffset <= startOffset2) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[startOffset2] <= -127) {
                        long next;
                        if (data[startOffset2] == -128) {
                            next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
                        } else {
                            next = getForwardedOid();
                        }
                        p = getPageFromPS(next);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(next);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        startOffset = getOffset(data, slot);
                        startOffset2 = Page.readUnsignedShort(data, startOffset);
                        endOffset = Page.readUnsignedShort(data, startOffset - 2);
                        assert endOffset > startOffset2;
                    }
                    o = startOffset2 + relative;
                }
            }
            packInt(data, o, stringlength);
            o += stringlengthlength;
            if (bigString) {
                // The existing id is reused, so the 8 bytes in the record stay valid and only the
                // stored text is replaced.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The page buffer is fetched again because storing the big string may have
                    // touched pages after data was taken.
                    setBigStringId(p.getDataReadWrite(), o, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Deleting the big string may touch pages, so the buffer is refetched before
                    // encoding inline.
                    data = p.getDataReadWrite();
                }
                Page.writeString(data, o, value);
            }
        }
    }

    /**
     * Null clears the string and frees its bytes; the big-string cleanup of an old out-of-line
     * value happens only on the non-null path.
     */
    protected void setStringValue(String value) {
        checkWriteAuthority();
        writeStringValue(value);
    }

    /**
     * Same write without the authority check, used during deserialization.
     */
    private void setStringValueInternal(String value) {
        writeStringValue(value);
    }

    private VersionListNode readReferenceValue() {
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        int o = startOffset2;
        o += 3;
        if ((data[startOffset2 + 2] & 0x40) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedIntLen(data, o);
        if ((data[startOffset2 + 1] & 0x80) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        if ((data[startOffset2 + 1] & 0x40) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x10) == 0) {
            o += packedLongLen(data, o);
        }
        if ((data[startOffset2 + 1] & 8) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        // The string field sits just before the reference and is absent when the null flag 0x20 is
        // set.
        if ((data[startOffset2 + 1] & 0x20) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        assert o < endOffset;
        // the reference is stored as a packed difference to this node's page and slot
        long packed = unpackLong(data, o);
        // Zero is reserved for "no reference", which is why writeReferenceValue asserts that a
        // node never refers to itself.
        if (packed == 0) {
            return null;
        }
        long ps = getRelDiff(packed);
        long id = getPageAndSlot() + ps;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionListNode.fromSlot(idpage, idslot);
    }

    /**
     * Returns null when no reference is stored.
     */
    VersionListNode getReference() {
        checkReadAuthority();
        return readReferenceValue();
    }

    /**
     * Reads the reference without the read-authority check.
     */
    private VersionListNode getReferenceUnchecked() {
        return readReferenceValue();
    }

    private void writeReferenceValue(VersionListNode value) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        int oldlen = 0;
        int o = 0;
        o = startOffset2;
        o += 3;
        if ((data[startOffset2 + 2] & 0x40) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedIntLen(data, o);
        if ((data[startOffset2 + 1] & 0x80) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        if ((data[startOffset2 + 1] & 0x40) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x10) == 0) {
            o += packedLongLen(data, o);
        }
        if ((data[startOffset2 + 1] & 8) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x20) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        assert o < endOffset;
        // The old field length is the size of the packed long currently stored, so a shorter or
        // longer encoding shrinks or grows the record in place.
        oldlen = packedLongLen(data, o);
        long packed;
        if (value == null) {
            packed = 0;
        } else {
            // The target is stored as a signed distance from this node's page and slot; getAbsDiff
            // and getRelDiff must stay inverse so readReferenceValue rebuilds the same id.
            long ps = value.getPageAndSlot() - getPageAndSlot();
            assert ps != 0 : ps;
            packed = getAbsDiff(ps);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, o, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, o, len - oldlen)) {
                int relative = o - startOffset2;
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                startOffset = getOffset(data, slot);
                startOffset2 = Page.readUnsignedShort(data, startOffset);
                endOffset = Page.readUnsignedShort(data, startOffset - 2);
                if (endOffset <= startOffset2) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[startOffset2] <= -127) {
                    long next;
                    if (data[startOffset2] == -128) {
                        next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
                    } else {
                        next = getForwardedOid();
                    }
                    p = getPageFromPS(next);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(next);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    startOffset = getOffset(data, slot);
                    startOffset2 = Page.readUnsignedShort(data, startOffset);
                    endOffset = Page.readUnsignedShort(data, startOffset - 2);
                    assert endOffset > startOffset2;
                }

                o = startOffset2 + relative;
            }
        }
        packLong(data, o, packed);
    }

    /**
     * Null stores 0, which readReferenceValue returns as null.
     */
    void setReference(VersionListNode value) {
        checkWriteAuthority();
        writeReferenceValue(value);
    }

    /**
     * Same write without the write-authority check.
     */
    private void setReferenceInternal(VersionListNode value) {
        writeReferenceValue(value);
    }
}
