package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.VersionContext;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * Base for records that live in one slot of a page. The slot's bytes are: byte 0 holding type and
 * node type, a flags byte at 1, an options byte at 2, then from 3 a packed id, a packed options
 * int and a length-prefixed string. Every accessor first resolves a forwarded slot to where the
 * record currently lives.
 */
abstract class DataFile extends IndexedDomNode {

    /**
     * Deserialization step that restores the index reference and then queues the readers for the
     * remaining fields. It indexes flags by bytePositions[2], so bytePositions needs at least
     * three entries.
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
            if (index != null) {
                DataFile.this.setIndexRefUnchecked(index);
            }

            // A type byte is read from the stream only while bit 4 of that flags byte is clear.
            // When the bit is set the stream must not hold that byte, or every later field would
            // be read one byte off.
            if ((flags[bytePositions[2]] & 4) == 0) {
                int type = deserializer.readByte();
                // -128 marks an absent value
                if (type == -128) {
                    stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.createForType(null, 0, type);
                    stack = new OwnerFieldsReader(value, flags, bytePositions, stack);
                    // Pushed after the OwnerFieldsReader, so the value's own step is the top of
                    // the returned stack and the reader lies beneath it.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
            }

            return stack;
        }
    }

    DataFile(Page page, int slot) {
        super(page, slot);
    }

    DataFile(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    public static DomDocument forPage(Page pg, int s) {
        return new DomDocument(pg, s);
    }

    public static DomDocument forPageTyped(Page pg, int s, int typ) {
        return new DomDocument(pg, s);
    }

    public static DomDocument forPageVersion(Page pg, int s, VersionContext versionContext) {
        return new DomDocument(pg, s, versionContext);
    }

    /**
     * Builds a new record in slot 0 of a fresh page and returns a DomDocument for that same slot.
     * Temporary records take page type 1, others page type 3.
     */
    public static DomDocument create(SegmentBase seg,
                                      boolean isTemporary,
                                      int Type,
                                      int NodeType,
                                      long IdInternal,
                                      int Options,
                                      boolean IsVersion10,
                                      int NameBaseContentTypeCode) {
        Session session = seg.getSession();

        // Byte count for the record: 3 fixed bytes, the packed id, the packed Options, 3 bytes,
        // the packed NameBaseContentTypeCode (skipped when it is -1), then 6 more bytes. If every
        // packed value fits in one byte and the code is -1, that is 3+1+1+3+6 = 14.
        int len = 3 + packedLongLen(IdInternal);
        int offsetOptions = len;
        len += packedIntLen(Options);
        len++;
        len++;
        len++;
        int offsetMetadataInternal = len;
        if (NameBaseContentTypeCode != -1) {
            len += packedIntLen(NameBaseContentTypeCode);
        }
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;

        int pagetype = isTemporary ? 1 : 3;
        Page pg = session.getFreePage(seg, pagetype);
        byte[] pageBody = initializeOwnerPage(pg, len, 4);

        int slotOT = getOffset(pageBody, 0);
        int start = Page.readUnsignedShort(pageBody, slotOT);

        // first byte: type in the top two bits, node type in the low six
        pageBody[start] = 0;
        // Only the low 2 bits of Type and the low 6 bits of NodeType are kept, so wider values are
        // cut without error. Type 5 is stored as 1.
        pageBody[start] |= (Type & 0x03) << 6;
        pageBody[start] |= (NodeType & 0x3F) << 0;

        // This is a plain assignment, so it has to come before every OR into the flags byte, or
        // the bits OR'd earlier would be erased.
        pageBody[start + flagsOffset(pageBody, start)] = 0x01;
        pageBody[start + flagsOffset(pageBody, start)] |= (IsVersion10 ? 1 : 0) << 1;

        // Same rule as the flags byte: assign first, then OR in the other bits.
        pageBody[start + optionsOffset(pageBody, start)] = 0x03;
        packLong(pageBody, start + 3, IdInternal);
        packInt(pageBody, start + offsetOptions, Options);

        // With bit 0x40 set, readString returns null, so a newly created record has no string
        // value.
        pageBody[start + flagsOffset(pageBody, start)] |= 0x40;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x20;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x40;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x20;

        if (NameBaseContentTypeCode == -1) {
            // With no code, no bytes are reserved for it, and this options bit records its
            // absence.
            pageBody[start + optionsOffset(pageBody, start)] |= 0x08;
        } else {
            packInt(pageBody, start + offsetMetadataInternal, NameBaseContentTypeCode);
        }

        pageBody[start + optionsOffset(pageBody, start)] |= 0x04;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x80;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x10;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x08;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x80;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x10;

        return new DomDocument(pg, 0);
    }

    private static int zeroOffset(byte[] pageBody, int ss) {
        return 0;
    }

    private static boolean hasNoChildren(byte[] pageBody, int ss) {
        return false;
    }

    private boolean isReady() {
        return false;
    }

    private static int flagsOffset(byte[] pageBody, int ss) {
        return 1;
    }

    private static boolean isLongValue(byte[] pageBody, int ss) {
        return false;
    }

    private boolean isRelocated() {
        return false;
    }

    private static int optionsOffset(byte[] pageBody, int ss) {
        return 2;
    }

    private static boolean isCompact(byte[] pageBody, int ss) {
        return false;
    }

    private boolean isCompacted() {
        return false;
    }

    private static int dataOffset(byte[] pageBody, int ss) {
        return 3;
    }

    /**
     * Tests bit 4 of the flags byte of the record's current location.
     */
    public boolean isFlag4() {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadOnly();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        // A slot whose end offset is not past its start holds no record, so it fails with
        // MinetraException 104 instead of reading stray bytes.
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a forwarded object to its current location
        if (pageBody[ss] <= -127) {
            // A first byte of -128 or -127 marks a forwarded slot. For -128 the packed long after
            // it is a relative distance from this object's own page-and-slot. For -127 the target
            // comes from getForwardedOid.
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The forwarded slot number must be below the count read at offset 27 of the target
            // page.
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        start += flagsOffset(pageBody, ss);
        return (pageBody[start] & 4) != 0;
    }

    /**
     * Sets or clears bit 4 of the flags byte. Pages are opened read-write before the flag is
     * changed, including the forwarded target page.
     */
    protected void setFlag4(boolean value) {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadWrite();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        if (isRelocated()) {
            pg = getPage();
            pageBody = pg.getDataReadWrite();
            slot = getSlot();
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            if (se <= ss) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (pageBody[ss] <= -127) {
                long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                        : getForwardedOid();
                pg = getPageFromPS(refps);
                pageBody = pg.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
                slotOT = getOffset(pageBody, slot);
                ss = Page.readUnsignedShort(pageBody, slotOT);
                se = Page.readUnsignedShort(pageBody, slotOT - 2);
                assert se > ss;
            }
        }
        int start = ss;
        start += flagsOffset(pageBody, ss);
        if (value) {
            pageBody[start] |= 4;
        } else {
            pageBody[start] &= ~4;
        }
    }

    /**
     * Tests bit 2 of the flags byte, which create sets from IsVersion10.
     */
    protected boolean isFlag2() {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadOnly();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        start += flagsOffset(pageBody, ss);
        return (pageBody[start] & 2) != 0;
    }

    protected void setFlag2(boolean value) {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadWrite();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        if (isRelocated()) {
            pg = getPage();
            pageBody = pg.getDataReadWrite();
            slot = getSlot();
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            if (se <= ss) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (pageBody[ss] <= -127) {
                long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                        : getForwardedOid();
                pg = getPageFromPS(refps);
                pageBody = pg.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
                slotOT = getOffset(pageBody, slot);
                ss = Page.readUnsignedShort(pageBody, slotOT);
                se = Page.readUnsignedShort(pageBody, slotOT - 2);
                assert se > ss;
            }
        }
        int start = ss;
        start += flagsOffset(pageBody, ss);
        if (value) {
            pageBody[start] |= 2;
        } else {
            pageBody[start] &= ~2;
        }
    }

    //
    // primitive readers - no translation
    //
    private long readLong() {
        // Reads the packed id at dataOffset. Interruption is checked before the page is touched;
        // the write paths skip this check.
        checkInterrupt();
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadOnly();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        start += dataOffset(pageBody, ss);
        assert start < se;
        return unpackLong(pageBody, start);
    }

    private long readLongChecked() {
        // The authority check comes before the read; getIdInternal calls readLong directly and
        // skips it.
        checkReadAuthority();
        return readLong();
    }

    @Override
    protected long getIdInternal() {
        return readLong();
    }

    private void writeLong(long value) {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadWrite();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        start += dataOffset(pageBody, ss);
        int start2 = start;
        assert start2 < se;
        int oldlen = packedLongLen(pageBody, start2);
        int len = packedLongLen(value);
        // A packed long takes a variable number of bytes, so the slot is resized before packing.
        // Without that, a longer value would overwrite the options field that follows. A shrink
        // stays in place; an enlarge may move the record.
        if (len < oldlen) {
            shrinkObject(pageBody, slot, start2, oldlen - len);
        } else if (len > oldlen && enlarge(pageBody, slot, start2, len - oldlen)) {
            // the object moved while growing: locate it again
            int relative = start2 - ss;
            pg = getPage();
            pageBody = pg.getDataReadWrite();
            slot = getSlot();
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            if (se <= ss) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (pageBody[ss] <= -127) {
                long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                        : getForwardedOid();
                pg = getPageFromPS(refps);
                pageBody = pg.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
                slotOT = getOffset(pageBody, slot);
                ss = Page.readUnsignedShort(pageBody, slotOT);
                se = Page.readUnsignedShort(pageBody, slotOT - 2);
                assert se > ss;
            }
            // Reapply the field's offset within the record to the record's new start, since the
            // old pageBody and ss no longer describe it.
            start2 = ss + relative;
        }
        packLong(pageBody, start2, value);
    }

    @Override
    protected void setIdInternal(long value) {
        checkWriteAuthority();
        writeLong(value);
    }

    @Override
    protected void setIdInternalUnchecked(long value) {
        writeLong(value);
    }

    private int readInt() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadOnly();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        start += dataOffset(pageBody, ss);
        // Options follows the variable-length id, so the id's packed length must be skipped to
        // reach it.
        start += packedLongLen(pageBody, start);
        assert start < se;
        return unpackInt(pageBody, start);
    }

    @Override
    public int getOptions() {
        // Checks read authority; readIntInternal returns the same value without the check.
        checkReadAuthority();
        return readInt();
    }

    protected int readIntInternal() {
        return readInt();
    }

    private void writeInt(int value) {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadWrite();
        int slot = getSlot();
        int slotOT = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOT);
        int se = Page.readUnsignedShort(pageBody, slotOT - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        start += dataOffset(pageBody, ss);
        start += packedLongLen(pageBody, start);
        int start2 = start;
        assert start2 < se;
        int oldlen = packedIntLen(pageBody, start2);
        int len = packedIntLen(value);
        // Resizing Options shifts the string that follows it. For example, growing from one packed
        // byte to two moves the length prefix and the text one byte later.
        if (len < oldlen) {
            shrinkObject(pageBody, slot, start2, oldlen - len);
        } else if (len > oldlen && enlarge(pageBody, slot, start2, len - oldlen)) {
            // the object moved while growing: locate it again
            int relative = start2 - ss;
            pg = getPage();
            pageBody = pg.getDataReadWrite();
            slot = getSlot();
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            if (se <= ss) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (pageBody[ss] <= -127) {
                long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                        : getForwardedOid();
                pg = getPageFromPS(refps);
                pageBody = pg.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
                slotOT = getOffset(pageBody, slot);
                ss = Page.readUnsignedShort(pageBody, slotOT);
                se = Page.readUnsignedShort(pageBody, slotOT - 2);
                assert se > ss;
            }
            start2 = ss + relative;
        }
        packInt(pageBody, start2, value);
    }

    @Override
    protected void setOptions(int value) {
        checkWriteAuthority();
        writeInt(value);
    }

    protected void writeIntValue(int value) {
        writeInt(value);
    }

    private String readString() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadOnly();
        int slot = getSlot();
        int slotOffset = getOffset(pageBody, slot);
        int ss = Page.readUnsignedShort(pageBody, slotOffset);
        int se = Page.readUnsignedShort(pageBody, slotOffset - 2);
        if (se <= ss) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (pageBody[ss] <= -127) {
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOffset = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOffset);
            se = Page.readUnsignedShort(pageBody, slotOffset - 2);
            assert se > ss;
        }

        // When flags bit 0x40 is set, the record has no string value and null is returned.
        if (isLongValue(pageBody, ss) || (pageBody[ss + flagsOffset(pageBody, ss)] & 0x40) != 0) {
            return null;
        }

        int start = ss;
        start += dataOffset(pageBody, ss);
        // The string starts after both variable-length fields, so the id and the Options must be
        // skipped, in that order.
        start += packedLongLen(pageBody, start);
        start += packedIntLen(pageBody, start);
        assert start < se;

        int stringlength = unpackInt(pageBody, start);
        // Advances by the packed width of the length just read, so the text starts right after its
        // prefix.
        start += packedIntLen(stringlength);

        int stringend = start + stringlength;

        assert start <= se;
        assert stringend <= se;

        // a leading zero byte means the text is kept apart as a big string
        if (pageBody[start] == 0 && stringend > start) {
            // The stringend > start guard stops an empty string from being read as a reference. A
            // reference always spans 8 bytes, which hold the big-string id.
            assert stringend - start == 8;
            long stringId = getBigStringId(pageBody, start);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(pageBody, start, stringend);
    }

    private String readStringChecked() {
        checkReadAuthority();
        return readString();
    }

    @Override
    protected String getStringValue() {
        return readString();
    }
}
