package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

abstract class DataFile extends StoredObject {

    /**
     * This step sets the index reference and then queues the steps that read the optional version
     * root list and the owner fields.
     */
    private class IndexEntryStep extends DeserializeStep {

        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        IndexEntryStep(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // A null index leaves the existing index reference untouched.
            if (index != null) {
                DataFile.this.setIndexRefUnchecked(index);
            }
            // Bit 4 of the byte at flags[bytePositions[2]] decides whether a type byte follows in
            // the stream. When the bit is set, no byte is consumed and the owner fields are read
            // with a null list.
            if ((flags[bytePositions[2]] & 4) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 marks an absent version root list. Any other value is passed
                // to VersionRootList.create as the list type.
                if (-128 == type) {
                    stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new OwnerFieldsReader(value, flags, bytePositions, stack);
                    // The object step is pushed last, so it is returned as the top step, with the
                    // owner-fields reader beneath it. The list is filled from the stream before
                    // the reader receives it.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }

    // Stores the length-prefixed string field; long values are moved to a separate big string.
    private void setStoredString(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The object's start offset is stored in the slot entry, and its end offset in the two
        // bytes before it. A slot whose end is not beyond its start raises error 104.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded object. -128 stores a packed relative
        // difference to add to this object's page-and-slot; -127 takes the location from
        // getForwardedOid. Only one hop is followed.
        if (data[start] <= -127) {
            // the object has been moved: follow the forward reference
            final long refps =
                ((-128 == data[start])
                 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                 : getForwardedOid());
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // The slot must be below the unsigned short at offset 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27)
                : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int stringOffset = 0;
        long wasBigString = 0;
        // This walk must skip exactly the same fields, in the same order, as the walks in
        // readStoredString, setOptionalString and the insertion-point walk below. A field added to
        // or removed from the layout has to change every copy, or the string offset lands inside
        // another field.
        if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
            int cursor = start;
            cursor += dataOffset(data, start);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            // A clear flag bit means this length-prefixed field is present. Both its prefix and
            // its payload are skipped; fixed packed fields only skip their own encoded length.
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedIntLen(data, cursor);
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            stringOffset = cursor;
            assert stringOffset < end;
            int stringlength = unpackInt(data, stringOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = stringOffset + stringlengthlength;
            // The old length covers the length prefix as well as the payload, so a later shrink or
            // enlarge also accounts for a prefix that changes size.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte in a non-empty value marks an 8-byte big-string id rather than
            // inline text. The id is kept so that it can be reused or deleted below.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // For a sealed object, the location is read again before the option bit is changed,
            // including one forward hop.
            if (isSealed()) {
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    // Error 104 is raised with the class name, page id and slot whenever the end
                    // offset does not exceed the start.
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refps =
                        ((-128 == data[start])
                         ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                         : getForwardedOid());
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27)
                        : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // When the field was absent, its option bit is cleared first and stringOffset stays 0.
            // The insertion point is then computed by the walk below.
            data[start + optionsOffset(data, start)] &= ~0x80;
        }
        // Null sets the absent bit and removes the whole old field, prefix included. When no
        // string was stored, nothing is removed.
        if (value == null) {
            data[start + optionsOffset(data, start)] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, stringOffset, oldlen);
            }
        } else {
            // An offset of 0 means no string was stored yet. The insertion point is found with the
            // same walk, which stops before the string.
            if (stringOffset == 0) {
                int cursor = start;
                cursor += dataOffset(data, start);
                cursor += packedLongLen(data, cursor);
                cursor += packedIntLen(data, cursor);
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedIntLen(data, cursor);
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                stringOffset = cursor;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings longer than an eighth of a page are stored as a big string id of 8 bytes
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Only the difference is inserted or removed at the string offset. Equal lengths keep
            // the layout, and the new bytes overwrite the old ones in place.
            if (len < oldlen) {
                shrinkObject(data, slot, stringOffset, oldlen - len);
            } else if (len > oldlen) {
                // A true result means the object moved during enlarging. The distance from the
                // object start to the string is unchanged, so it is reapplied to the new start.
                if (enlarge(data, slot, stringOffset, len - oldlen)) {
                    // the object was moved while enlarging: locate it again
                    final int relative = stringOffset - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        final long refps =
                            ((-128 == data[start])
                             ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                             : getForwardedOid());
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27)
                            : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    stringOffset = start + relative;
                }
            }
            // The prefix records the stored byte count, which is 8 for a big string, not the
            // length of the text.
            packInt(data, stringOffset, stringlength);
            stringOffset += stringlengthlength;
            if (bigString) {
                // Repacking keeps the existing id. The id bytes already in the page stay valid,
                // and the size is unchanged because both old and new hold 8 bytes plus the same
                // prefix.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId =
                        packBigString(getSession(), getOwnerId(), value);
                    // The id is written into the array returned by getDataReadWrite after packing,
                    // not into the earlier local array.
                    setBigStringId(slotPage.getDataReadWrite(), stringOffset, stringId);
                }
            } else {
                // Going from a big string back to inline text deletes the old big string first.
                // The page data is then fetched again before the inline bytes are written.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, stringOffset, value);
            }
        }
    }

    /**
     * The write authority check runs before any page is changed. The internal variant below skips
     * it.
     */
    protected void setStringChecked2(String value) {
        checkWriteAuthority();
        setStoredString(value);
    }

    private void setStringInternal(String value) {
        setStoredString(value);
    }

    // Reads the trailing string field, which runs up to the end of the object.
    private String readStoredString() {
        // The interrupt check runs before any page is touched.
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the object has been moved: follow the forward reference
            final long refps =
                ((-128 == data[start])
                 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                 : getForwardedOid());
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27)
                : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Null is returned when the object has no children or option bit 0x10 is set. No bytes are
        // read past the header in that case.
        if (hasNoChildren(data, start) || (data[start + optionsOffset(data, start)] & 0x10) != 0) {
            return null;
        } else {
            int cursor = start;
            cursor += dataOffset(data, start);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedIntLen(data, cursor);
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);

            // The length-prefixed string guarded by option bit 0x80 lies just before the trailing
            // string. It is skipped when present.
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // The trailing string has no length prefix and ends at the object's end offset.
            int stringend = end;
            assert cursor <= end;
            assert stringend <= end;
            // A zero first byte with bytes remaining marks an 8-byte big-string id, which is
            // resolved through the session.
            if (data[cursor] == 0 && stringend > cursor) {
                assert stringend - cursor == 8;
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    /**
     * The read authority check runs before the page is read. readStringInternal skips it.
     */
    protected String readStringChecked2() {
        checkReadAuthority();
        return readStoredString();
    }

    private String readStringInternal() {
        return readStoredString();
    }

    // Stores the trailing string field, which runs up to the end of the object without a length prefix.
    private void setOptionalString(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the object has been moved: follow the forward reference
            final long refps =
                ((-128 == data[start])
                 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                 : getForwardedOid());
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27)
                : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int stringOffset = 0;
        long wasBigString = 0;
        // A clear option bit 0x10 means the trailing string is present. The same bit is tested by
        // readStoredString.
        if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x10) == 0) {
            int cursor = start;
            cursor += dataOffset(data, start);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedIntLen(data, cursor);
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            stringOffset = cursor;
            // With no prefix, the old length is exactly the number of payload bytes up to the
            // object end.
            int stringlength = end - stringOffset;
            int stringstart = stringOffset;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            if (isSealed()) {
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refps =
                        ((-128 == data[start])
                         ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                         : getForwardedOid());
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27)
                        : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // A previously absent string gets its option bit cleared here. Its insertion point is
            // found by the walk below, because stringOffset stays 0.
            data[start + optionsOffset(data, start)] &= ~0x10;
        }
        if (value == null) {
            // Null marks the trailing string absent and removes its bytes, if any.
            data[start + optionsOffset(data, start)] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, stringOffset, oldlen);
            }
        } else {
            if (stringOffset == 0) {
                int cursor = start;
                cursor += dataOffset(data, start);
                cursor += packedLongLen(data, cursor);
                cursor += packedIntLen(data, cursor);
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedIntLen(data, cursor);
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                stringOffset = cursor;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings longer than an eighth of a page are stored as a big string id of 8 bytes
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            // No prefix is written, so the payload length is compared directly with the old
            // length. A big string occupies exactly 8 bytes.
            if (len < oldlen) {
                shrinkObject(data, slot, stringOffset, oldlen - len);
            } else if (len > oldlen) {
                // When the object moved, the string is found again at the same distance from the
                // new start.
                if (enlarge(data, slot, stringOffset, len - oldlen)) {
                    // the object was moved while enlarging: locate it again
                    final int relative = stringOffset - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        final long refps =
                            ((-128 == data[start])
                             ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                             : getForwardedOid());
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27)
                            : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    stringOffset = start + relative;
                }
            }
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId =
                        packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), stringOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, stringOffset, value);
            }
        }

    }
}
