package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

// Reads and writes the integer and string fields of a stored record by walking the record's
// header bytes to find each field.
abstract class DataFile extends RangePathExpr {

    /**
     * Deserialization step that restores the index reference and then decides from the flag byte
     * whether a VersionRootList value follows in the stream; the owner's remaining fields are read
     * by OwnerFieldsReader in either case.
     */
    private class IndexEntryStep extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        IndexEntryStep(final IndexLeafNode value, final byte[] flags, final int[] bytePos,
                       final DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
            this.bytePositions = bytePos;
        }

        @Override
        protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack)
            throws IOException {
            // A null index leaves the current index reference as it is.
            if (index != null)
                setIndexRefUnchecked(index);
            // Bit 4 of the flag byte at bytePositions[2] set means no value was written, so
            // nothing is read from the stream for it.
            if ((flags[bytePositions[2]] & 4) == 0) {
                final int type = deserializer.readByte();
                // A type byte of -128 marks an absent value even though the bit was clear.
                if (type == -128) {
                    stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
                } else {
                    final VersionRootList value = VersionRootList.create(null,
                                                                         0,
                                                                         type);
                    stack = new OwnerFieldsReader(value, flags, bytePositions, stack);
                    // Pushed after the OwnerFieldsReader that holds value, so the value's own
                    // contents are read before the owner fields that use it.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else
                stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
            return stack;
        }
    }

    /**
     * Read the value of a integer field.
     * @return the value.
     */
    private int readIntFieldOffset() {
        checkInterrupt();
        Page slotpage = getPage();
        byte [] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot entry stores the record start at offset and the record end two bytes before it;
        // both are unsigned shorts.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted range means the slot holds no valid record, reported with the class
        // name, page id and slot.
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() +
                                     "(" + getPageid() + ", " + getSlot() + ")");
        // Only the byte values -128 and -127 pass this test; they mark a record that lives
        // elsewhere, and the real one is resolved before any field is read.
        if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -128) {
                long pageslot = getPageAndSlot();
                // With -128 the packed long after the marker is a difference relative to this
                // object's own page-and-slot value; -127 takes the forwarded oid instead.
                refps = pageslot + getRelDiff(unpackLong(data, start + 1));
            } else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot must be below the unsigned short stored at byte 0x1b of the target
            // page.
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The walk below must skip the fields in exactly their stored order; adding or reordering
        // a stored field means changing every copy of this walk in this class.
        int fo = start;
        fo += dataOffset(data, start);
        fo += packedLongLen(data, fo);
        fo += packedIntLen(data, fo);
        // A clear flag bit means the length-prefixed field is present. It is skipped as prefix
        // plus length, e.g. a 1-byte prefix holding 5 skips 6 bytes. When isLongValue is true
        // these fields are never stored.
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x40) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x20) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        // When hasNoChildren is true the option-gated fields are never stored; otherwise a clear
        // option bit means the field is present.
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 0x40) == 0) {
            fo += packedLongLen(data, fo);
        }
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 0x20) == 0) {
            fo += packedLongLen(data, fo);
        }
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 8) == 0) {
            fo += packedIntLen(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 4) == 0) {
            fo += packedLongLen(data, fo);
        }
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x80) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        // The int field must begin inside the record.
        assert fo < end;
        return unpackInt(data, fo);
    }

    /**
     * Read the value of a integer field.
     * @return the value.
     */
    public int getIntField() {
        checkReadAuthority();
        return readIntFieldOffset();
    }

    /**
     * Read the value of a integer field. The current Object
     * is not checked.
     * @return the value.
     */
    private int getIntFieldUnchecked() {
        // Skips the read-authority check but still checks for interrupts.
        return readIntFieldOffset();
    }

    /**
     * Update the value of a integer field.
     * @param newValue the new value.
     */
    private void writeIntField(final int newValue) {
        Page slotpage = getPage();
        byte [] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() +
                                     "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -128) {
                long pageslot = getPageAndSlot();
                refps = pageslot + getRelDiff(unpackLong(data, start + 1));
            } else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = start;
        fo += dataOffset(data, start);
        fo += packedLongLen(data, fo);
        fo += packedIntLen(data, fo);
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x40) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x20) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 0x40) == 0) {
            fo += packedLongLen(data, fo);
        }
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 0x20) == 0) {
            fo += packedLongLen(data, fo);
        }
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 8) == 0) {
            fo += packedIntLen(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        if (!hasNoChildren(data, start) &&
            (data[start + optionsOffset(data, start)] & 4) == 0) {
            fo += packedLongLen(data, fo);
        }
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x80) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        assert fo < end;
        // The field is resized only when the packed width changes, e.g. an old 1-byte encoding
        // replaced by a 2-byte one enlarges the record by 1 byte.
        final int oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(newValue);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            // A true result from enlarge means the record moved, so page, slot and start are
            // resolved again and fo is rebuilt at the same distance from the new start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                // Taken before re-resolving, while fo and start still refer to the old location.
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() +
                                             "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -0x7f) {
                    long refps;
                    if (data[start] == -128) {
                        long pageslot = getPageAndSlot();
                        refps = pageslot + getRelDiff(unpackLong(data, start + 1));
                    } else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // Written only after any resize, so the new encoding fits exactly in the field.
        packInt(data, fo, newValue);
    }

    /**
     * Update the value of a integer field.
     * @param newValue the new value.
     */
    protected void setIntField(final int newValue) {
        checkWriteAuthority();
        writeIntField(newValue);
    }

    /**
     * Update the value of a integer field. The current Object is not
     * checked.
     * @param newValue the new value.
     */
    private void setIntFieldUnchecked(final int newValue) {
        writeIntField(newValue);
    }

    /**
     * Read the value of a string field.
     * @return the value.
     */
    private String readStringField() {
        checkInterrupt();
        Page slotpage = getPage();
        byte [] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() +
                                     "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -128) {
                long pageslot = getPageAndSlot();
                refps = pageslot + getRelDiff(unpackLong(data, start + 1));
            } else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag bit 0x10 set means the string field is null; it then occupies no bytes and the
        // method returns null.
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            int fo = start;
            fo += dataOffset(data, start);
            fo += packedLongLen(data, fo);
            fo += packedIntLen(data, fo);
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 8) == 0) {
                fo += packedIntLen(data, fo);
            }
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 4) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            // Skips the int field, which is stored directly before the string.
            fo += packedIntLen(data, fo);
            assert fo < end;
            final int stringlength = unpackInt(data, fo);
            fo += packedIntLen(stringlength);
            final int stringend = fo + stringlength;
            assert fo <= end;
            assert stringend <= end;
            // A zero first byte with a nonzero length marks an 8-byte id of a string stored
            // outside the record. An empty string decodes inline even if the byte at fo is zero.
            if (data[fo] == 0 && stringend > fo) {
                assert stringend - fo == 8;
                final long stringId = getBigStringId(data, fo);
                return unpackBigString(getSession(), stringId);
            }
            return Page.decodeString(data, fo, stringend);
        }
        return null;
    }

    /**
     * Read the value of a string field.
     * @return the value.
     */
    protected String getStringField() {
        checkReadAuthority();
        return readStringField();
    }

    /**
     * Read the value of a string field. The Object is not checked.
     * @return the value.
     */
    private String getStringFieldUnchecked() {
        return readStringField();
    }

    /**
     * Update the value of a string field.
     * @param newValue the new value.
     */
    private void writeStringField(final String newValue) {
        Page slotpage = getPage();
        byte [] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() +
                                     "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -128) {
                long pageslot = getPageAndSlot();
                refps = pageslot + getRelDiff(unpackLong(data, start + 1));
            } else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Defaults for an absent field: oldlen 0 means no old bytes to remove, fs 0 means the
        // position must still be computed, and wasBigString 0 means no out-of-record string to
        // reuse or delete.
        int oldlen = 0;
        int fs = 0;
        long wasBigString = 0;
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            int fo = start;
            fo += dataOffset(data, start);
            fo += packedLongLen(data, fo);
            fo += packedIntLen(data, fo);
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 8) == 0) {
                fo += packedIntLen(data, fo);
            }
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 4) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            fo += packedIntLen(data, fo);
            fs = fo;
            assert fs < end;
            final int stringlength = unpackInt(data, fs);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = fs + stringlengthlength;
            // oldlen counts the length prefix plus the stored bytes, matching how len is counted
            // below.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A big string is recorded so it can be rewritten in place or deleted once the new
            // value is known.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // For a relocated object the record is resolved again from the object's page and slot
            // before its flag byte is changed.
            if (isRelocated()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() +
                                             "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -0x7f) {
                    long refps;
                    if (data[start] == -128) {
                        long pageslot = getPageAndSlot();
                        refps = pageslot + getRelDiff(unpackLong(data, start + 1));
                    } else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Clearing bit 0x10 marks the string field as present. On the null path it is set
            // again immediately below.
            data[start + flagsOffset(data, start)] &= ~0x10;
        }
        if (newValue == null) {
            data[start + flagsOffset(data, start)] |= 0x10;
            // oldlen is nonzero only when the field was present, and then both the prefix and the
            // bytes are removed.
            if (oldlen != 0)
                shrinkObject(data, slot, fs, oldlen);
        } else {
            // fs 0 means the field was absent, so its position is computed here with the same walk
            // as the readers; enlarge then inserts the whole field because oldlen is 0.
            if (fs == 0) {
                int fo = start;
                fo += dataOffset(data, start);
                fo += packedLongLen(data, fo);
                fo += packedIntLen(data, fo);
                if (!isLongValue(data, start) &&
                    (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                    fo += packedIntLen(data, fo) + unpackInt(data, fo);
                }
                if (!isLongValue(data, start) &&
                    (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                    fo += packedIntLen(data, fo) + unpackInt(data, fo);
                }
                fo += packedLongLen(data, fo);
                fo += packedLongLen(data, fo);
                fo += packedLongLen(data, fo);
                if (!hasNoChildren(data, start) &&
                    (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                    fo += packedLongLen(data, fo);
                }
                if (!hasNoChildren(data, start) &&
                    (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                    fo += packedLongLen(data, fo);
                }
                if (!hasNoChildren(data, start) &&
                    (data[start + optionsOffset(data, start)] & 8) == 0) {
                    fo += packedIntLen(data, fo);
                }
                fo += packedLongLen(data, fo);
                fo += packedLongLen(data, fo);
                fo += packedLongLen(data, fo);
                fo += packedLongLen(data, fo);
                if (!hasNoChildren(data, start) &&
                    (data[start + optionsOffset(data, start)] & 4) == 0) {
                    fo += packedLongLen(data, fo);
                }
                if (!isLongValue(data, start) &&
                    (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                    fo += packedIntLen(data, fo) + unpackInt(data, fo);
                }
                fo += packedIntLen(data, fo);
                fs = fo;
            }
            int len = Page.encodedLength(newValue);
            boolean bigString = false;
            // Encodings longer than an eighth of the page are stored outside the record and
            // replaced by an 8-byte id, e.g. with an 8192-byte page any encoding over 1024 bytes
            // keeps only 8 bytes inline.
            if (len > getPageSize()/8) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // When an old big string is replaced by a new one, len equals oldlen and the record is
            // not resized.
            if (len < oldlen)
                shrinkObject(data, slot, fs, oldlen - len);
            else if (len > oldlen) {
                // As for the int field, a true result means the record moved, so fs is rebuilt at
                // the same distance from the new start.
                if (enlarge(data, slot, fs, len - oldlen)) {
                    final int relative = fs - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                                 getClass().getName() +
                                                 "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -0x7f) {
                        long refps;
                        if (data[start] == -128) {
                            long pageslot = getPageAndSlot();
                            refps = pageslot + getRelDiff(unpackLong(data, start + 1));
                        } else
                            refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fs = start + relative;
                }
            }
            // The length prefix is written first and fs advanced past it, so fs then points at the
            // string bytes or the id.
            packInt(data, fs, stringlength);
            fs += stringlengthlength;
            if (bigString) {
                // Repacking keeps the existing id, so the 8 id bytes already in the record stay
                // valid and are not rewritten.
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, newValue);
                else {
                    final long stringId = packBigString(getSession(), getOwnerId(), newValue);
                    // Writes into a freshly fetched writable buffer rather than data, since
                    // packBigString ran in between.
                    setBigStringId(slotpage.getDataReadWrite(), fs, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // The out-of-record string is deleted before the inline value overwrites its
                    // id; the buffer is then fetched again before writing.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fs, newValue);
            }
        }
    }

    /**
     * Update the value of a string field.
     * @param newValue the new value.
     */
    protected void setStringField(final String newValue) {
        checkWriteAuthority();
        // The write-authority check comes before any record bytes are changed.
        writeStringField(newValue);
    }

    /**
     * Update the value of a string field. The Object is not checked.
     * @param newValue the new value.
     */
    private void setStringFieldUnchecked(final String newValue) {
        // Skips the write-authority check only; the record update is the same.
        writeStringField(newValue);
    }

    /**
     * Read the value of a nullable string field.
     * @return the value.
     */
    private String readNullableStringField() {
        checkInterrupt();
        Page slotpage = getPage();
        byte [] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() +
                                     "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -128) {
                long pageslot = getPageAndSlot();
                refps = pageslot + getRelDiff(unpackLong(data, start + 1));
            } else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag bit 8 set means the nullable string is null and the method returns null without
        // walking the record.
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 8) == 0) {
            int fo = start;
            fo += dataOffset(data, start);
            fo += packedLongLen(data, fo);
            fo += packedIntLen(data, fo);
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x40) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x20) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 0x40) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 0x20) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 8) == 0) {
                fo += packedIntLen(data, fo);
            }
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!hasNoChildren(data, start) &&
                (data[start + optionsOffset(data, start)] & 4) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x80) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            // Skips the int field.
            fo += packedIntLen(data, fo);
            // Skips the plain string field as prefix plus length, but only when bit 0x10 says it
            // is present, since a null string occupies no bytes.
            if (!isLongValue(data, start) &&
                (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                fo += packedIntLen(data, fo) + unpackInt(data, fo);
            }
            assert fo < end;
            final int stringlength = unpackInt(data, fo);
            fo += packedIntLen(stringlength);
            final int stringend = fo + stringlength;
            assert fo <= end;
            assert stringend <= end;
            // Same big-string marker as the plain string field: a zero first byte with a nonzero
            // length means an 8-byte id; an empty string decodes inline.
            if (data[fo] == 0 && stringend > fo) {
                assert stringend - fo == 8;
                final long stringId = getBigStringId(data, fo);
                return unpackBigString(getSession(), stringId);
            }
            return Page.decodeString(data, fo, stringend);
        }
        return null;
    }

    /**
     * Read the value of a nullable string field.
     * @return the value.
     */
    protected String getNullableStringField() {
        checkReadAuthority();
        return readNullableStringField();
    }
}
