/*
 * Keeps a growable array of element references inside one stored record, laid out as a flag byte,
 * a packed capacity, a packed root diff for the array nodes and a packed size. Most accessors
 * first resolve the record: they read the slot's start and end offsets and throw OBJECT_DEAD when
 * end is not past start. When the first byte is -127 or -128, they follow a forward to another
 * page and slot. Element reads and writes pass the decoded capacity and absolute root to
 * getPackedArrayEntry or setPackedArrayEntry, and ensureCapacity repeats resize until the capacity
 * is large enough. A field whose packed width changes is shrunk or enlarged in place, and after an
 * enlarge the record is resolved again.
 */
package com.minetra.lucene.store;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for the array types; its static factories return FileTable objects bound to a page and
 * slot.
 */
abstract class PackedObjectArray extends StoredObject {
    PackedObjectArray(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Binds a FileTable to the given page and slot; cloneTo uses this to rebind the same slot on a
     * page loaded by another session.
     */
    public static FileTable wrapAt(Page page, int slot) {
        return new FileTable(page, slot);
    }

    /**
     * Returns the same result as wrapAt; the type argument plays no part in it.
     */
    public static FileTable wrapTyped(Page page, int slot, int type) {
        return new FileTable(page, slot);
    }

    /**
     * Takes a free page from the segment's session and places the new record at slot 0 of it.
     * Temporary arrays ask for page type 1 and persistent ones for page type 3.
     */
    public static FileTable createInSegment(SegmentBase segment, boolean temporary) {
        Session session = segment.getSession();
        byte pageType;
        if (temporary) {
            pageType = 1;
        } else {
            pageType = 3;
        }

        Page page = session.getFreePage(segment, pageType);
        byte[] data = initializeOwnerPage(page, 4, 11);
        // The offset for slot 0 leads to the record's start, and that first byte becomes the flag
        // byte.
        int offset = getOffset(data, 0);
        int start = Page.readUnsignedShort(data, offset);
        // The flag is set to 127, which is above the -127 forward threshold, so readers treat the
        // new record as local.
        data[start] = Byte.MAX_VALUE;
        return new FileTable(page, 0);
    }

    private static int headerZero(byte[] data, int start) {
        return 0;
    }

    /**
     * Always false, so serializeFields always writes the flag byte.
     */
    private static boolean hasNoFlagByte(byte[] data, int start) {
        return false;
    }

    private boolean isModified() {
        return false;
    }

    /**
     * Every record starts with exactly one flag byte, so the packed fields begin at start + 1.
     */
    private static int headerLength(byte[] data, int start) {
        return 1;
    }

    /**
     * Returns the first packed int after the flag byte of the resolved record, without any
     * authority check.
     */
    int getCapacity() {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot directory holds the record's start at offset and its end two bytes before it,
        // both as unsigned 16-bit values.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            // a marker byte of -127 or -128 means the record lives at another page and slot
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    // Marker -128 stores the target as a packed relative diff right after the
                    // marker, which is added to this object's own page-and-slot. Marker -127 takes
                    // the target from getForwardedOid.
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                // The target slot must be below the unsigned short at byte 27 of the target page;
                // this is checked only when assertions are enabled.
                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                // Only one forward is followed; the target record's first byte is not tested
                // again.
                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            return unpackInt(data, pos);
        } else {
            // The message names the concrete class with this object's page id and slot, not the
            // forwarded target.
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Grows the array by one step. extendArrayCapacity builds the larger node structure, then the
     * capacity field and root diff are rewritten in place. The stored capacity rises by 32 on each
     * call; for example, 64 becomes 96.
     */
    private void resize() {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            int capacity = unpackInt(data, pos);
            int capacityLen = packedIntLen(data, pos);
            // The root is kept relative to this object's page-and-slot. A stored 0 means no root,
            // and it stays 0 instead of being turned into an absolute position.
            long rootDiff = unpackLong(data, pos + capacityLen);
            long root = rootDiff == 0L ? 0L : this.getPageAndSlot() + getRelDiff(rootDiff);
            int newCapacity = capacity + 32;
            // Saved relative to start because the record may sit at a different start once it has
            // been located again.
            int relativePos = pos - start;
            // Receives the old capacity and the absolute root, and returns the new absolute root.
            long newRoot = this.extendArrayCapacity(capacity, root);
            // extending the array may have moved this record, so locate it again
            slotPage = this.getPage();
            data = slotPage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end > start) {
                if (data[start] <= -127) {
                    long forwardedPs;
                    if (data[start] == -128) {
                        forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        forwardedPs = this.getForwardedOid();
                    }

                    slotPage = getPageFromPS(forwardedPs);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(forwardedPs);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert end > start;
                }

                pos = start + relativePos;
                // The new root is stored relative again through getAbsDiff, matching the
                // getRelDiff decoding used on reads.
                long newRootDiff = getAbsDiff(newRoot - this.getPageAndSlot());
                // Capacity and root diff are rewritten together, so their combined packed width
                // decides the size change. For example, old widths 1 + 2 and new widths 2 + 2
                // enlarge the record by one byte at pos.
                int oldLen = capacityLen + packedLongLen(rootDiff);
                int newCapacityLen = packedLongLen(newCapacity);
                int newLen = newCapacityLen + packedLongLen(newRootDiff);
                // No second resolution follows shrinkObject; data and pos are used as they are.
                if (newLen < oldLen) {
                    shrinkObject(data, slot, pos, oldLen - newLen);
                } else if (newLen > oldLen && enlarge(data, slot, pos, newLen - oldLen)) {
                    int relative = pos - start;
                    slotPage = this.getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end > start) {
                        if (data[start] <= -127) {
                            long forwardedPs;
                            if (data[start] == -128) {
                                forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                            } else {
                                forwardedPs = this.getForwardedOid();
                            }

                            slotPage = getPageFromPS(forwardedPs);
                            data = slotPage.getDataReadWrite();
                            slot = getSlotFromPS(forwardedPs);

                            assert slot < Page.readUnsignedShort(data, 27) : slot;

                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);

                            assert end > start;
                        }

                        pos = start + relative;
                    } else {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                }

                // Written only after the width change, so the new packed bytes fill exactly the
                // space at pos.
                packInt(data, pos, newCapacity);
                packLong(data, pos + newCapacityLen, newRootDiff);
            } else {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Calls resize until the stored capacity reaches the request, reading the capacity again on
     * each pass. Asking for 100 from 64 takes two steps: 64 to 96, then 96 to 128. A request at or
     * below the current capacity changes nothing.
     */
    void ensureCapacity(int capacity) {
        while (this.getCapacity() < capacity) {
            this.resize();
        }

    }

    /**
     * Decodes the capacity and root from the header, then asks getPackedArrayEntry for the
     * page-and-slot stored at index. An entry of 0 yields null; any other id is split into a page
     * and a slot for a new ElementRef. The index is passed on here without a bound check.
     */
    ElementRef getElement(int index) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            int capacity = unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            // The root diff must begin inside the record.
            assert pos < end;

            long root = unpackLong(data, pos);
            if (root != 0L) {
                root = this.getPageAndSlot() + getRelDiff(root);
            }

            long id = this.getPackedArrayEntry(capacity, root, index);
            return id == 0L ? null : ElementRef.atSlot(getPageFromPS(id), getSlotFromPS(id));
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Stores value's page-and-slot at index through setPackedArrayEntry. A null value is stored as
     * 0, which getElement turns back into null. This method only reads the header; any change to
     * the nodes is made by setPackedArrayEntry.
     */
    void setElement(int index, ElementRef value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            int capacity = unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            assert pos < end;

            long root = unpackLong(data, pos);
            if (root != 0L) {
                root = this.getPageAndSlot() + getRelDiff(root);
            }

            long id = value == null ? 0L : value.getPageAndSlot();
            this.setPackedArrayEntry(capacity, root, index, id);
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Decodes the capacity and absolute root the same way getElement does, and hands them to
     * deleteArrayNodes.
     */
    private void deleteElements() {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            int capacity = unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            assert pos < end;

            long root = unpackLong(data, pos);
            if (root != 0L) {
                root = this.getPageAndSlot() + getRelDiff(root);
            }

            this.deleteArrayNodes(capacity, root);
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * The size is the third packed field, after the flag byte, capacity and root diff. Both
     * skipped widths are measured from the bytes rather than from decoded values.
     */
    private int readSize() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            assert pos < end;

            return unpackInt(data, pos);
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Checks read authority before reading; readSizeDirect reads the same value without that
     * check.
     */
    int getSize() {
        this.checkReadAuthority();
        return this.readSize();
    }

    private int readSizeDirect() {
        return this.readSize();
    }

    /**
     * Rewrites the packed size in place, shrinking or enlarging the record by the change in packed
     * width. For example, if the old value packs in one byte and the new one needs two, the record
     * is enlarged by one byte at sizePos before packInt runs.
     */
    private void writeSize(int value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            int sizePos = pos;
            assert sizePos < end;

            int oldLen = packedIntLen(data, sizePos);
            int newLen = packedIntLen(value);
            if (newLen < oldLen) {
                shrinkObject(data, slot, sizePos, oldLen - newLen);
            } else if (newLen > oldLen && enlarge(data, slot, sizePos, newLen - oldLen)) {
                // Saved relative to start so sizePos can be rebuilt after the record is resolved
                // again.
                int relative = sizePos - start;
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end > start) {
                    if (data[start] <= -127) {
                        long forwardedPs;
                        if (data[start] == -128) {
                            forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            forwardedPs = this.getForwardedOid();
                        }

                        slotPage = getPageFromPS(forwardedPs);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(forwardedPs);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);

                        assert end > start;
                    }

                    sizePos = start + relative;
                } else {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
            }

            // Reached with the width already matched, so packInt overwrites exactly the old
            // field's span.
            packInt(data, sizePos, value);
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Checks write authority first; restoreSize writes the same field without the check, and
     * deserializeFields uses it during rebuilding.
     */
    void setSize(int value) {
        this.checkWriteAuthority();
        this.writeSize(value);
    }

    private void restoreSize(int value) {
        this.writeSize(value);
    }

    /**
     * Flushes this page before the other session loads the same page id, then wraps the same slot
     * there. The result keeps this object's page id and slot.
     */
    public FileTable cloneTo(Session session) {
        Page origPage = this.getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return wrapAt(clonePage, this.getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // Output order is the segment id, the flag byte, the raw size bytes, then the post-process
        // and owner fields. deserializeFields reads them back in that order.
        serializer.writeString(this.getSegmentRef().getId());
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            // hasNoFlagByte always returns false, so the flag byte is always written here.
            if (!hasNoFlagByte(data, start)) {
                int flag = data[pos];
                serializer.writeByte((byte) flag);
                ++pos;
            }

            int capacity = unpackInt(data, pos);
            // Here the skipped widths come from the decoded values, whereas other methods measure
            // them from the bytes. Capacity and root diff are read only to step past them and are
            // not written.
            pos += packedIntLen(capacity);
            long rootDiff = unpackLong(data, pos);
            pos += packedLongLen(rootDiff);
            assert pos < end;

            int sizeLen = packedIntLen(data, pos);
            // The size is copied in its packed form, byte for byte.
            serializer.writeRawBytes(data, pos, sizeLen);
            this.serializePostProcess(serializer);
            this.serializeOwnerFields(serializer);
            return stack;
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Reads the segment id and flag byte and places the record at slot 0 of a fresh owner page
        // in that segment. It writes the flag as the record's first byte, then restores the size.
        // The owner is pushed before the nested reads and popped after them, so those reads run
        // with this array as the current owner.
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        byte[] flags = new byte[1];
        int[] bytePos = new int[1];
        byte flag = deserializer.readByte();

        bytePos[0] = 0;
        flags[0] = flag;
        Session session = deserializer.getSession();
        Page page = session.getFreePage(segment, Session.PAGETYPE_OBJECTOWNER);
        // Uses the same layout call as createInSegment, but with page type PAGETYPE_OBJECTOWNER.
        byte[] data = initializeOwnerPage(page, 4, 11);
        int offset = getOffset(data, 0);
        int start = Page.readUnsignedShort(data, offset);

        // Copies the single flag byte into the record's first byte.
        for (int i = 0; i < 1; ++i) {
            data[start + i] = flags[i];
        }

        // Must come before restoreSize, which locates the record through this object's page and
        // slot.
        this.setPageAndSlot(page, 0);
        deserializer.pushOwner(this);
        // The size was written in packed form, and here it is read with readInt before being
        // packed again by restoreSize.
        int size = deserializer.readInt();
        this.restoreSize(size);
        this.deserializePostProcess(deserializer);
        this.deserializeOwnerFields(deserializer);
        deserializer.popOwner();
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        this.addSpecialOwnerObjects(seen);
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long forwardedPs;
                if (data[start] == -128) {
                    forwardedPs = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    forwardedPs = this.getForwardedOid();
                }

                slotPage = getPageFromPS(forwardedPs);
                data = slotPage.getDataReadOnly();
                slot = getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += headerLength(data, start);
            int capacity = unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            assert pos < end;

            long root = unpackLong(data, pos);
            if (root != 0L) {
                root = this.getPageAndSlot() + getRelDiff(root);
            }

            this.addPackedArrayNodes(seen, capacity, root);
            // Walks the full capacity, not the size, and each getElement call resolves the record
            // again. For example, capacity 96 with size 10 makes 96 lookups.
            for (int i = 0; i < capacity; ++i) {
                ElementRef element = this.getElement(i);
                this.addReference(seen, objectsToProcess, element);
            }

            this.addNonXodObjectReferences(seen, objectsToProcess);
        } else {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        return this.cloneTo(session);
    }

}
