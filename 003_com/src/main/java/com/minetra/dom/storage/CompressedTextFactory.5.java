package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

// Reads and writes the packed integer and string fields of a stored slot, and holds the
// deserializer steps for these records.
abstract class CompressedTextFactory extends DomDocument {

    /**
     * Checks read authority, then reads the packed int field of this object.
     */
    int getIntField() {
        checkReadAuthority();
        return readIntField();
    }

    private int readIntField() {
        // Reads check for interruption before touching the page; writeIntField does not.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot entry holds the record start at offset and its end two bytes before it. An end
        // not after start means there is no record, reported as error 104.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }

        //
        // follow relocation links to correct object
        //
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            // The unsigned short at offset 27 of the target page must exceed every valid slot
            // index there.
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
        }

        int fs = start; //fs = field start

        // skip the fields stored before the wanted one
        fs += headerSize(data, start);
        // This skip sequence is the stored field order. It must stay identical in readIntField,
        // writeIntField and readStringField, or one of them reads the wrong bytes.
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // A length-prefixed field is present only when the record is not forwarded and its flag
        // bit is clear. Skipping it adds the prefix length plus the byte count it holds, so a
        // one-byte prefix holding 5 advances fs by 6.
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x10) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 8) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // These optional packed values are gated by valueOffset bits and are skipped only for
        // records that are not versioned. They have no length prefix.
        if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 0x20) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 0x10) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 2) == 0)) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // This long is present only when the record is not extended and bit 0x80 at lengthOffset
        // is clear.
        if ((!isExtended(data, start)) && ((data[start + lengthOffset(data, start)] & 0x80) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x20) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedIntLen(data, fs);
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 4) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 2) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 0x40) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 4) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x80) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);

        assert (fs < end); //no serious overflow
        // The wanted int is the packed value right after the last skipped long.
        return unpackInt(data, fs);
    }

    /**
     * Same as readIntField; no authority check is made here either.
     */
    private int readIntFieldUnchecked() {
        return readIntField();
    }

    private void writeIntField(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }

        //
        // follow relocation links to correct object
        //
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
        }

        int fs = start; //fs = field start

        // skip the fields stored before the wanted one
        fs += headerSize(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x10) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 8) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 0x20) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 0x10) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 2) == 0)) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((!isExtended(data, start)) && ((data[start + lengthOffset(data, start)] & 0x80) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x20) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedIntLen(data, fs);
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 4) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 2) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 0x40) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 4) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x80) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);

        // fo is measured on the current page, which may be the relocation target rather than this
        // object's own slot.
        int fo = fs; //fo = field offset
        assert (fo < end); //no serious overflow
        int oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        // The packed new value can take more or fewer bytes than the old one, so the record is
        // first shrunk or enlarged by the difference and packInt then fills exactly len bytes.
        // Equal lengths are overwritten in place.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge can move objects on the page. When it returns true, data, slot and start are
            // stale, so the slot is resolved again, relocation link included, before the value is
            // written.
            if (enlarge(data, slot, fo, len - oldlen)) {
                //
                // enlarging moves objects, so must update offsets:
                //
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                //
                // follow relocation links to correct object
                //
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }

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
        }
        packInt(data, fo, value);
    }

    /**
     * Checks write authority before the packed int field is rewritten.
     */
    private void setIntField(int value) {
        checkWriteAuthority();
        writeIntField(value);
    }

    /**
     * Writes without the write authority check.
     */
    private void writeIntFieldUnchecked(int value) {
        writeIntField(value);
    }

    private String readStringField() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }
        //
        // follow relocation links to correct object
        //
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
        }
        // The string exists only for records that are not versioned and have value bit 8 clear.
        // Otherwise null is returned, not an empty string.
        if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 8) == 0)) {
            int fs = start; //fs = field start

            // skip the fields stored before the string
            fs += headerSize(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x10) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 8) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);

            if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 0x20) == 0)) {
                fs += packedLongLen(data, fs);
            }
            if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 0x10) == 0)) {
                fs += packedLongLen(data, fs);
            }
            if (!isVersioned(data, start) && ((data[start + valueOffset(data, start)] & 2)
                == 0)) {
                fs += packedIntLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((!isExtended(data, start)) && ((data[start + lengthOffset(data, start)] & 0x80) == 0)) {
                fs += packedLongLen(data, fs);
            }
            if ((!isForwarded(data, start)) &&
                ((data[start + flagsOffset(data, start)] & 0x20) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedIntLen(data, fs);
            if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 4) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 2) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 0x40) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((!isVersioned(data, start)) && ((data[start + valueOffset(data, start)] & 4) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((!isForwarded(data, start)) && ((data[start + flagsOffset(data, start)] & 0x80) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            // This skips the int field that readIntField returns; the string follows it and runs
            // to the slot end.
            fs += packedIntLen(data, fs);

            int stringend = end;
            assert (fs <= end); //no serious overflow
            assert (stringend <= end); //no serious overflow
            // a leading zero byte marks a reference to a separately stored big string
            if ((data[fs] == 0) && stringend > fs) {
                // A big string reference always fills exactly the 8 bytes up to the slot end.
                assert ((stringend - fs) == 8);
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            } else {
                // Otherwise the bytes from fs to the slot end are decoded inline; fs equal to end
                // gives an empty range.
                return Page.decodeString(data, fs, stringend);
            }
        }
        return null;
    }

    String getStringField() {
        checkReadAuthority();
        return readStringField();
    }

    /**
     * Same as getStringField without the read authority check.
     */
    private String readStringFieldUnchecked() {
        return readStringField();
    }

    /**
     * First deserializer step for these records: restores permissions and the optional packed int,
     * then queues the index value step.
     */
    private class HeaderReader extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final int[] bytePositions;
        private final byte[] flags;

        HeaderReader(ShortMapEntry permissions, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer ds, DeserializeStep stack) throws IOException {
            // Permissions are applied only when given; null leaves them as they are.
            if (permissions != null) {
                CompressedTextFactory.this.setPermissionsInternalUnprotected(permissions);
            }
            // The int is in the stream only when bit 2 of this flags byte is clear, so no bytes
            // are consumed otherwise.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int defNS = ds.readInt();
                CompressedTextFactory.this.setPackedIntInternal(defNS);
            }
            int type = ds.readByte();
            // A type byte of -128 means no index leaf node was stored, and ValueFrame gets null.
            if (type == -128) {
                // nothing stored, go on with the next step
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                final IndexLeafNode value = IndexLeafNode.create(null, 0, type);
                stack = new ValueFrame(value, flags, bytePositions, stack);
                // The object step is returned on top of ValueFrame, so value is filled before
                // ValueFrame stores it.
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the deserialized index entry, then reads the optional version root list and hands
     * over to ElementDeserializer.
     */
    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode index;
        private final int[] bytePositions;
        private final byte[] flags;

        ValueFrame(IndexLeafNode index, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer ds, DeserializeStep stack) throws IOException {
            // A null index means none was stored, and the index entry is left untouched.
            if (index != null) {
                CompressedTextFactory.this.writeIndexEntryUnchecked(index);
            }
            // The type byte is in the stream only when bit 0x80 of this flags byte is clear;
            // otherwise nothing is read and the list is null.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = ds.readByte();
                // As with the index, -128 marks an absent list.
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    final VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            }
            else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }
}
