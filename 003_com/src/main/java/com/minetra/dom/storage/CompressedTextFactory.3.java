package com.minetra.dom.storage;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Reads and writes string fields packed into this node's slotted-page record, and supplies
 * deserialize steps that rebuild related objects from a stream.
 */
abstract class CompressedTextFactory extends DomDocument {

    /**
     * Deserialize step that stores an index entry, then optionally reads a VersionRootList before
     * handing off to ElementDeserializer.
     */
    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame(IndexLeafNode value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.index != null) {
                CompressedTextFactory.this.writeIndexEntryUnchecked(this.index);
            }
            // Bit 128 of the flag byte at bytePositions[3] means no VersionRootList follows in the
            // stream, so no type byte is read.
            if ((this.flags[this.bytePositions[3]] & 128) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 marks an absent object; ElementDeserializer then gets null.
                if (type == -128) {
                    stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new ElementDeserializer(value, this.flags, this.bytePositions, stack);
                    // Pushed after the ElementDeserializer so it is on top and fills the
                    // VersionRootList before that deserializer uses it.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else
                stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
            return stack;
        }
    }

    /**
     * Deserialize step that applies permissions and the optional packed int, then reads the
     * IndexLeafNode that ValueFrame will store.
     */
    private class HeaderReader extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader(ShortMapEntry value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.permissions != null)
                CompressedTextFactory.this.setPermissionsInternalUnprotected(this.permissions);
            // Bit 2 of the flag byte at bytePositions[2] means the int is absent from the stream.
            if ((this.flags[this.bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                CompressedTextFactory.this.setPackedIntInternal(value);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new ValueFrame(null, this.flags, this.bytePositions, stack);
            } else {
                IndexLeafNode value = IndexLeafNode.create(null, 0, type);
                stack = new ValueFrame(value, this.flags, this.bytePositions, stack);
                // Same ordering as in ValueFrame: the object step sits on top so the node is
                // filled before ValueFrame stores it.
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Returns the main string of the record, or null when the record is versioned or flagged as
     * holding no string. Long strings are stored out of page and fetched by id.
     */
    private String readStoredString() {
        checkInterrupt();
        Page page2 = this.getPage();
        byte[] data = page2.getDataReadOnly();
        int slot = getSlot();
        int off = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, off);
        int end = Page.readUnsignedShort(data, off - 2);
        // A slot whose end is not past its start is unusable; this is reported as error 104 with
        // the page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // a forwarded record is read from the slot it points to
        if (data[start] <= Byte.MIN_VALUE + 1) {
            // A marker of -128 is followed by a packed offset relative to this node's
            // page-and-slot; -127 uses the forwarded oid. Only one hop is followed.
            long refps = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page2 = this.getPageFromPS(refps);
            data = page2.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            off = getOffset(data, slot);
            start = Page.readUnsignedShort(data, off);
            end = Page.readUnsignedShort(data, off - 2);
            assert end > start;
        }
        // Bit 4 of the value flags is set by writeStoredString when the string is null, so it
        // means no string bytes are stored.
        if (isVersioned(data, start) || ((data[start + this.valueOffset(data, start)] & 4) != 0)) {
            return null;
        }
        // skip the fields stored before the string
        int cursor = start;
        cursor += this.headerSize(data, start);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && ((data[start + flagsOffset(data, start)] & 16) == 0)) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && ((data[start + flagsOffset(data, start)] & 8) == 0)) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 32) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 16) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isExtended(data, start) && ((data[start + lengthOffset(data, start)] & 128) == 0)) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 64) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        assert cursor < end;
        // The string is a packed length followed by its bytes.
        final int stringlength = unpackInt(data, cursor);
        cursor += packedIntLen(stringlength);
        final int stringend = cursor + stringlength;
        assert cursor <= end;
        assert stringend <= end;
        // A leading zero byte in non-empty content means the 8 bytes are an id of a big string
        // stored elsewhere, not inline text.
        if (data[cursor] == 0 && stringend > cursor) {
            assert (stringend - cursor) == 8;
            final long stringId = getBigStringId(data, cursor);
            return unpackBigString(this.getSession(), stringId);
        } else
            return Page.decodeString(data, cursor, stringend);
    }

    @Override
    protected String getStringContent() {
        // Read access is checked here; readStringUnchecked skips this check.
        this.checkReadAuthority();
        return this.readStoredString();
    }

    private String readStringUnchecked() {
        return this.readStoredString();
    }

    /**
     * Replaces the main string of the record, or marks it absent when value is null. The record is
     * resized in place; if enlarge moves it, it is located again.
     */
    private void writeStoredString(String value) {
        Page page2 = this.getPage();
        byte[] data = page2.getDataReadWrite();
        int slot = getSlot();
        int off = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, off);
        int end = Page.readUnsignedShort(data, off - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page2 = this.getPageFromPS(refps);
            data = page2.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            off = getOffset(data, slot);
            start = Page.readUnsignedShort(data, off);
            end = Page.readUnsignedShort(data, off - 2);
            assert end > start;
        }
        // oldlen stays 0 and contentstart stays 0 when the record currently holds no string; both
        // are used below as "nothing to remove".
        int oldlen = 0;
        int contentstart = 0;
        long wasBigString = 0;
        if (isVersioned(data, start) || ((data[start + this.valueOffset(data, start)] & 4) != 0)) {
            // The record found through the forwarding above is replaced by the one reached from
            // this node's own page and slot.
            if (this.hasPrefix()) {
                page2 = this.getPage();
                data = page2.getDataReadWrite();
                slot = this.getSlot();
                off = getOffset(data, slot);
                start = Page.readUnsignedShort(data, off);
                end = Page.readUnsignedShort(data, off - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    page2 = this.getPageFromPS(refps);
                    data = page2.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    off = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, off);
                    end = Page.readUnsignedShort(data, off - 2);
                    assert end > start;
                }
            }
            // Cleared before the null check; for a null value it is set again below.
            data[start + this.valueOffset(data, start)] &= ~4;
        } else {
            // skip the fields stored before the string
            int cursor = start;
            cursor += this.headerSize(data, start);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 16) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 32) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 16) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 2) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 32) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedIntLen(data, cursor);
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 64) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // Start of the length prefix. oldlen covers both the prefix and the payload, so
            // shrinking removes the whole field.
            contentstart = cursor;
            assert contentstart < end;
            final int stringlength = unpackInt(data, cursor);
            final int stringlengthlength = packedIntLen(stringlength);
            cursor += stringlengthlength;
            final int stringstart = cursor;
            oldlen = stringlength + stringlengthlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // Remembered so the out-of-page copy can be reused or deleted once the new size is
            // known.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // if oldlen is 0, we will be changing nothing to nothing, that's ok
            // contentstart will be 0
            data[start + this.valueOffset(data, start)] |= 4;
            if (oldlen != 0)
                this.shrinkObject(data, slot, contentstart, oldlen);
        } else {
            // No string was present, so the insertion point is found by the same field walk.
            if (contentstart == 0) {
                int cursor = start;
                cursor += this.headerSize(data, start);
                cursor += packedLongLen(data, cursor);
                cursor += packedIntLen(data, cursor);
                if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 16) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                if (!isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 32) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 16) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 2) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 32) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedIntLen(data, cursor);
                if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 64) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                contentstart = cursor;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Strings encoding to more than a tenth of a page go out of page and leave an 8-byte
            // id. For example, with a page size of 8192, anything over 819 bytes is stored out of
            // page.
            if (len > this.getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The record is resized by the difference only. Replacing a big string with another
            // big string keeps the same size, so the stored id bytes stay unchanged.
            if (len < oldlen) {
                this.shrinkObject(data, slot, contentstart, oldlen - len);
            } else if (len > oldlen) {
                // enlarge returning true means the record moved. Offsets into the old array are
                // then stale, and only the distance from the record start still holds.
                if (this.enlarge(data, slot, contentstart, len - oldlen)) {
                    // the record moved; locate it again and keep the relative position
                    final int relative = contentstart - start;
                    page2 = this.getPage();
                    data = page2.getDataReadWrite();
                    slot = this.getSlot();
                    off = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, off);
                    end = Page.readUnsignedShort(data, off - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        page2 = this.getPageFromPS(refps);
                        data = page2.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        off = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, off);
                        end = Page.readUnsignedShort(data, off - 2);
                        assert end > start;
                    }
                    contentstart = start + relative;
                }
            }
            // The length is written before the content, so contentstart is advanced past the
            // prefix size computed above.
            packInt(data, contentstart, stringlength);
            contentstart += stringlengthlength;
            if (bigString) {
                // The existing id stays valid: its stored bytes are updated in place and the id in
                // the record is not rewritten.
                if (wasBigString != 0)
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                else {
                    final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    // The array is fetched again from page2 after packBigString instead of reusing
                    // data.
                    setBigStringId(page2.getDataReadWrite(), contentstart, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    // The array is fetched again after the delete and before the inline text is
                    // written.
                    data = page2.getDataReadWrite();
                }
                Page.writeString(data, contentstart, value);
            }
        }
    }

    @Override
    protected void setStringContent(String value) {
        // Write access is checked here; writeStringUnchecked skips this check.
        this.checkWriteAuthority();
        this.writeStoredString(value);
    }

    private void writeStringUnchecked(String value) {
        this.writeStoredString(value);
    }

    /**
     * Returns the optional string stored after the main string, or null when the record is
     * forwarded or bit 128 of its flags is set.
     */
    private String readOptionalString() {
        checkInterrupt();
        Page page2 = this.getPage();
        byte[] data = page2.getDataReadOnly();
        int slot = getSlot();
        int off = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, off);
        int end = Page.readUnsignedShort(data, off - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page2 = this.getPageFromPS(refps);
            data = page2.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            off = getOffset(data, slot);
            start = Page.readUnsignedShort(data, off);
            end = Page.readUnsignedShort(data, off - 2);
            assert end > start;
        }
        if (isForwarded(data, start) || ((data[start + flagsOffset(data, start)] & 128) != 0)) {
            return null;
        }
        // skip the fields stored before the string
        int cursor = start;
        cursor += this.headerSize(data, start);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 16) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 32) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 16) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isExtended(data, start) && ((data[start + lengthOffset(data, start)] & 128) == 0)) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 64) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // This skips the main string itself, which is present unless bit 4 marks it null. The
        // optional string comes right after it.
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 4) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        assert cursor < end;
        final int stringlength = unpackInt(data, cursor);
        cursor += packedIntLen(stringlength);
        final int stringend = cursor + stringlength;
        assert cursor <= end;
        assert stringend <= end;
        if (data[cursor] == 0 && stringend > cursor) {
            assert (stringend - cursor) == 8;
            final long stringId = getBigStringId(data, cursor);
            return unpackBigString(this.getSession(), stringId);
        } else
            return Page.decodeString(data, cursor, stringend);
    }

    String getOptionalString() {
        // Read access is checked here; readOptionalStringUnchecked skips this check.
        this.checkReadAuthority();
        return this.readOptionalString();
    }

    private String readOptionalStringUnchecked() {
        return this.readOptionalString();
    }

}
