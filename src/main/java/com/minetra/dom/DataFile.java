/*
 * Reads and writes one record held in a page slot: each accessor resolves the slot, following any
 * forward marker, then walks the fields in one fixed order to reach its own. A type byte, a flags
 * byte and an options byte open the record; bits in the last two mark optional fields absent, so
 * every walk must test the same bits in the same order the writers use. Writers resize fields in
 * place and locate the record again when enlarge moves it. serializeFields and deserializeFields
 * stream the record through chained frames and steps that hand off at each referenced object.
 */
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
import com.minetra.core.DeserializationStep;
import com.minetra.core.ObjectReadStep;
import com.minetra.core.Permissions;
import com.minetra.core.index.IndexEntry;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.PersistentHashMap;
import com.minetra.xDB_10_5_11.Version2;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.xDB_10_5_11.DocumentExtension;
import com.minetra.xDB_10_5_11.DocumentRecord;
import java.util.Collection;
import java.util.Set;

/**
 * Field order after the three header bytes: packed long id; packed int options; label (absent when
 * flags 0x40); description (flags 0x20); three packed longs; a long absent when options 0x40; a
 * long absent when options 0x20; a packed int absent when options 0x08; four packed longs; a long
 * absent when options 0x04; a string absent when flags 0x80; a packed int; strings absent when
 * flags 0x10 and flags 0x08; a packed long; a string absent when options 0x80; and a last string,
 * absent when options 0x10, that runs to the record end. Other strings carry a packed length
 * prefix.
 */
abstract class DataFile extends DomLibraryChild {

    /**
     * Deserialization step that runs once the index leaf object of a record has been read. It
     * stores that object, then uses options bit 0x04 to decide whether the stream holds a type
     * byte for the object getReference2 reads, and leaves OwnerFieldsReader on the stack to read
     * the fields that come after it.
     */
    private class IndexEntryStep extends DeserializeStep {

        /**
         * Index leaf object built by ObjectReadFrame from the streamed type code, or null when the
         * stream carried the -128 marker instead.
         */
        private final IndexLeafNode index;

        /**
         * The three header bytes read by deserializeFields; every step of one record shares this
         * same array and tests its absence bits.
         */
        private final byte[] flags;

        /**
         * Indexes into flags; deserializeFields fills them with 0, 1 and 2, so
         * flags[bytePositions[2]] is the options byte and flags[bytePositions[1]] the flags byte.
         */
        private final int[] bytePositions;

        IndexEntryStep(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        /**
         * Stores the object read by the previous step, then builds the steps for the next field
         * group and returns them as the new top of the stack.
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Stored through setIndexRefUnchecked, which writes the packed distance without
            // calling checkWriteAuthority while the record is being rebuilt.
            if (index != null) {
                DataFile.this.setIndexRefUnchecked(index);
            }

            // Options bit 0x04 clear means the record carries the reference getReference2 reads,
            // so a type byte for it follows in the stream; when the bit is set nothing is read and
            // OwnerFieldsReader receives null.
            if ((flags[bytePositions[2]] & 4) == 0) {
                int type = deserializer.readByte();
                // -128 marks an absent value
                if (type == -128) {
                    stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
                } else {
                    // The object is created from the streamed type code without a page;
                    // ObjectDeserializeStep is placed above OwnerFieldsReader on the returned
                    // stack, and OwnerFieldsReader later stores this same object through
                    // storeReference.
                    VersionRootList value = VersionRootList.createForType(null, 0, type);
                    stack = new OwnerFieldsReader(value, flags, bytePositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                // With options bit 0x04 set the stream holds no type byte here, so reading one
                // would shift every later field.
                stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
            }

            return stack;
        }
    }

    /**
     * Wraps the record in the given page slot; every accessor below reads the page again through
     * getPage and getSlot on each call.
     */
    DataFile(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Same, also handing a VersionContext to the superclass.
     */
    DataFile(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    /**
     * Returns a DomDocument over the slot, since DataFile itself is abstract; cloneIntoSession
     * uses this form when no version is set.
     */
    public static DomDocument forPage(Page pg, int s) {
        return new DomDocument(pg, s);
    }

    /**
     * Yields the same DomDocument that forPage gives for pg and s.
     */
    public static DomDocument forPageTyped(Page pg, int s, int typ) {
        return new DomDocument(pg, s);
    }

    /**
     * Keeps the version context on the new wrapper; cloneIntoSession picks this form when
     * getVersion is not null.
     */
    public static DomDocument forPageVersion(Page pg, int s, VersionContext versionContext) {
        return new DomDocument(pg, s, versionContext);
    }

    /**
     * Allocates a fresh page and lays out a minimal record in slot 0: the id and options are
     * packed, the stored int is written unless NameBaseContentTypeCode is -1, one byte is counted
     * for each fixed reference and int field, and every optional string and optional reference is
     * marked absent in the flags and options bytes.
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

        // The size is counted field by field in layout order: the 3 header bytes plus the packed
        // id. offsetOptions records where the options int starts, measured from the record start.
        int len = 3 + packedLongLen(IdInternal);
        int offsetOptions = len;
        // The options int's packed size depends on its value, so it is measured with packedIntLen
        // rather than fixed.
        len += packedIntLen(Options);
        // One byte each for the three fixed packed longs after the options int; the label and
        // description add nothing because their absence bits are set further down.
        len++;
        len++;
        len++;
        // offsetMetadataInternal is where the stored int goes; the sibling and node-link
        // references that come before it in the layout are marked absent, so nothing sits between
        // the three fixed longs and this position.
        int offsetMetadataInternal = len;
        // -1 stands for no stored int: options bit 0x08 is set later and no bytes are counted for
        // it, the same convention writeIntField2 and readStoredInt follow.
        if (NameBaseContentTypeCode != -1) {
            len += packedIntLen(NameBaseContentTypeCode);
        }
        // Six more bytes: the four fixed longs after the stored int, the fixed packed int, and the
        // fixed packed long after the flags-0x08 string. Example: with an id and options each
        // packing into one byte and code -1, the record is 3 + 1 + 1 + 3 + 6 = 14 bytes.
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;

        // Page type 1 for temporary records and 3 otherwise; deserializeFields also asks for type
        // 3 when it rebuilds a record.
        int pagetype = isTemporary ? 1 : 3;
        Page pg = session.getFreePage(seg, pagetype);
        // initializeOwnerPage receives the counted length; the record start is then read through
        // slot 0's offset entry, the slot the returned DomDocument points at.
        byte[] pageBody = initializeOwnerPage(pg, len, 4);

        int slotOT = getOffset(pageBody, 0);
        int start = Page.readUnsignedShort(pageBody, slotOT);

        // first byte: type in the top two bits, node type in the low six
        pageBody[start] = 0;
        // Example: Type 1 and NodeType 5 give (1 << 6) | 5 = 0x45; the masks keep Type to two bits
        // and NodeType to six, so neither can spill into the other.
        pageBody[start] |= (Type & 0x03) << 6;
        pageBody[start] |= (NodeType & 0x3F) << 0;

        // The flags byte starts as 0x01; bit 0x02 carries IsVersion10 and is the bit isFlag2 and
        // setFlag2 read and change later.
        pageBody[start + flagsOffset(pageBody, start)] = 0x01;
        pageBody[start + flagsOffset(pageBody, start)] |= (IsVersion10 ? 1 : 0) << 1;

        // The options byte starts as 0x03; the id is packed at start + 3, the first field after
        // the header, and the options int at the offset counted for it above.
        pageBody[start + optionsOffset(pageBody, start)] = 0x03;
        packLong(pageBody, start + 3, IdInternal);
        packInt(pageBody, start + offsetOptions, Options);

        // Label (0x40) and description (0x20) are marked absent in the flags byte, and the sibling
        // (0x40) and node-link (0x20) references in the options byte, which is why len counted no
        // bytes for any of them.
        pageBody[start + flagsOffset(pageBody, start)] |= 0x40;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x20;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x40;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x20;

        // Either the stored int is marked absent or it is packed at the position len reserved for
        // it; the two branches match the two ways len was counted.
        if (NameBaseContentTypeCode == -1) {
            pageBody[start + optionsOffset(pageBody, start)] |= 0x08;
        } else {
            packInt(pageBody, start + offsetMetadataInternal, NameBaseContentTypeCode);
        }

        // The last absence bits: options 0x04, 0x80 and 0x10 and flags 0x80, 0x10 and 0x08, so the
        // record holds exactly the fields len counted and every accessor walk lands on them.
        pageBody[start + optionsOffset(pageBody, start)] |= 0x04;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x80;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x10;
        pageBody[start + flagsOffset(pageBody, start)] |= 0x08;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x80;
        pageBody[start + optionsOffset(pageBody, start)] |= 0x10;

        // The returned wrapper points at slot 0 of the new page, the slot the record was written
        // into.
        return new DomDocument(pg, 0);
    }

    private static int zeroOffset(byte[] pageBody, int ss) {
        return 0;
    }

    /**
     * Returns false for any record, so each hasNoChildren test in the walkers leaves the decision
     * to the options bit it is paired with.
     */
    private static boolean hasNoChildren(byte[] pageBody, int ss) {
        return false;
    }

    private boolean isReady() {
        return false;
    }

    /**
     * The flags byte sits at offset 1 of every record; the arguments are not consulted.
     */
    private static int flagsOffset(byte[] pageBody, int ss) {
        return 1;
    }

    /**
     * Returns false for any record, so each test that pairs it with a flags bit depends on that
     * bit alone.
     */
    private static boolean isLongValue(byte[] pageBody, int ss) {
        return false;
    }

    /**
     * Returns false; the writers that ask it keep the record position they resolved before.
     */
    private boolean isRelocated() {
        return false;
    }

    /**
     * The options byte sits at offset 2 of every record.
     */
    private static int optionsOffset(byte[] pageBody, int ss) {
        return 2;
    }

    /**
     * Returns false, so serializeFields always copies the leading type byte to the stream.
     */
    private static boolean isCompact(byte[] pageBody, int ss) {
        return false;
    }

    private boolean isCompacted() {
        return false;
    }

    /**
     * Fields start right after the three header bytes, at offset 3, where create packs the id.
     */
    private static int dataOffset(byte[] pageBody, int ss) {
        return 3;
    }

    /**
     * Reads flags bit 0x04 of the resolved record; the read-only buffer is enough since nothing is
     * changed.
     */
    public boolean isFlag4() {
        Page pg = getPage();
        byte[] pageBody = pg.getDataReadOnly();
        int slot = getSlot();
        // The slot's offset entry holds the record start and the unsigned short two bytes before
        // it holds the end, so the record spans ss up to but not including se.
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
            // Only -128 and -127 are at most -127 in a signed byte: -128 is followed by a packed
            // value that getRelDiff decodes into a distance added to this object's page-and-slot,
            // and -127 takes the target from getForwardedOid. Example: a decoded distance of 3
            // from page-and-slot 100 resolves to 103.
            long refps = pageBody[ss] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(pageBody, ss + 1))
                    : getForwardedOid();
            // The start and end are read again on the target page, and all later reads in this
            // method use those values.
            pg = getPageFromPS(refps);
            pageBody = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Asserts that the target slot is below the unsigned short stored at byte 27 of the
            // target page.
            assert slot < Page.readUnsignedShort(pageBody, 27) : slot;
            slotOT = getOffset(pageBody, slot);
            ss = Page.readUnsignedShort(pageBody, slotOT);
            se = Page.readUnsignedShort(pageBody, slotOT - 2);
            assert se > ss;
        }
        int start = ss;
        // The flags byte is found relative to the resolved start, never the forward marker's slot.
        start += flagsOffset(pageBody, ss);
        return (pageBody[start] & 4) != 0;
    }

    /**
     * Sets or clears flags bit 0x04 in place on the writable buffer; a single bit changes, so the
     * record is not resized and no later field moves.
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
        // When isRelocated reports true the record is resolved again from getPage and getSlot,
        // forward included, before the bit is changed.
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
     * Reads flags bit 0x02, the bit create sets from IsVersion10.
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

    /**
     * Sets or clears flags bit 0x02 in place; a single bit needs no resize, so no other field is
     * touched.
     */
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
        // Reads the packed id, the first field after the header; checkInterrupt runs before the
        // page is touched.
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
        // The id is always present, so no absence bit is tested before reaching it.
        start += dataOffset(pageBody, ss);
        assert start < se;
        return unpackLong(pageBody, start);
    }

    /**
     * Checks read authority, then reads the id through the unchecked reader.
     */
    private long readLongChecked() {
        checkReadAuthority();
        return readLong();
    }

    /**
     * Returns the id without the read-authority check readLongChecked adds.
     */
    @Override
    protected long getIdInternal() {
        return readLong();
    }

    /**
     * Rewrites the packed id. Its packed size depends on the value, so the field is shrunk or
     * grown first and every later field moves with it, keeping the record contiguous.
     */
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
        // oldlen is measured from the stored bytes and len from the new value. Example: an old id
        // packed in 2 bytes and a new one needing 4 make enlarge insert 2 bytes at start2; writing
        // the smaller id back later makes shrinkObject remove those 2 bytes again.
        int oldlen = packedLongLen(pageBody, start2);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(pageBody, slot, start2, oldlen - len);
        } else if (len > oldlen && enlarge(pageBody, slot, start2, len - oldlen)) {
            // the object moved while growing: locate it again
            int relative = start2 - ss;
            // The record is resolved again from getPage and getSlot, forward included, because
            // enlarge reported that it was moved and the old buffer and start no longer apply.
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
            // relative was taken against the old start, so the field keeps the same place inside
            // the moved record.
            start2 = ss + relative;
        }
        // The value is packed only after the space matches its new packed length, so no later
        // field is overwritten.
        packLong(pageBody, start2, value);
    }

    /**
     * Checked write of the id; deserializeFields uses this form for the streamed id.
     */
    @Override
    protected void setIdInternal(long value) {
        checkWriteAuthority();
        writeLong(value);
    }

    /**
     * Writes the id without checking write authority.
     */
    @Override
    protected void setIdInternalUnchecked(long value) {
        writeLong(value);
    }

    /**
     * Reads the packed options int that follows the id; the id's length is measured from its
     * stored bytes to find where the int begins.
     */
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
        start += packedLongLen(pageBody, start);
        assert start < se;
        return unpackInt(pageBody, start);
    }

    @Override
    public int getOptions() {
        checkReadAuthority();
        return readInt();
    }

    /**
     * Reads the options int without the read-authority check getOptions adds.
     */
    protected int readIntInternal() {
        return readInt();
    }

    /**
     * Resizes and rewrites the options int; deserializeFields stores the streamed type code here
     * through writeIntValue.
     */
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
        // Example: an options value packed in 1 byte replaced by one packed in 3 makes enlarge
        // insert 2 bytes at start2, shifting the label and every later field by 2.
        int oldlen = packedIntLen(pageBody, start2);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(pageBody, slot, start2, oldlen - len);
        } else if (len > oldlen && enlarge(pageBody, slot, start2, len - oldlen)) {
            // the object moved while growing: locate it again
            int relative = start2 - ss;
            // Resolved again after enlarge reported a move; relative keeps the field's distance
            // from the record start.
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
        // The packed int is written only after its space has been sized.
        packInt(pageBody, start2, value);
    }

    @Override
    protected void setOptions(int value) {
        // Checked write of the options int.
        checkWriteAuthority();
        writeInt(value);
    }

    /**
     * Unchecked write of the options int; deserializeFields uses it for the streamed type code.
     */
    protected void writeIntValue(int value) {
        writeInt(value);
    }

    /**
     * Reads the label: null when flags bit 0x40 marks it absent, otherwise the length-prefixed
     * string after the id and options, loaded from the big-string store when the payload is an id.
     */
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

        // An absent label is reported as null before any field is walked.
        if (isLongValue(pageBody, ss) || (pageBody[ss + flagsOffset(pageBody, ss)] & 0x40) != 0) {
            return null;
        }

        int start = ss;
        start += dataOffset(pageBody, ss);
        // Skips the id and the options int by their stored packed lengths.
        start += packedLongLen(pageBody, start);
        start += packedIntLen(pageBody, start);
        assert start < se;

        // The length prefix gives the payload size; the payload begins right after the prefix's
        // own packed bytes, which packedIntLen measures from the value.
        int stringlength = unpackInt(pageBody, start);
        start += packedIntLen(stringlength);

        int stringend = start + stringlength;

        assert start <= se;
        assert stringend <= se;

        // a leading zero byte means the text is kept apart as a big string
        if (pageBody[start] == 0 && stringend > start) {
            // A big-string payload is exactly the 8-byte id; unpackBigString loads the text
            // through the session.
            assert stringend - start == 8;
            long stringId = getBigStringId(pageBody, start);
            return unpackBigString(getSession(), stringId);
        }

        // Inline text is decoded from start up to stringend.
        return Page.decodeString(pageBody, start, stringend);
    }

    private String readStringChecked() {
        // Read authority is checked before the unchecked read.
        checkReadAuthority();
        return readString();
    }

    @Override
    protected String getStringValue() {
        // Exposes the label without a read-authority check.
        return readString();
    }

    // from the piece DataFile.2.java
    private void writeLabel(String label) {
        // Replaces the label: null sets flags bit 0x40 and removes its bytes, other values are
        // written inline with a length prefix or, above an eighth of the page, as an 8-byte
        // big-string id. A previous big string is reused, replaced or deleted to match the new
        // value.
        Page page = getPage();
        byte data[] = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset);  // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        // An empty slot range fails with MinetraException 104 naming the class, page and slot.
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj = (data[dataStart] == -128)
              ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
              : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Deal with the label null flag
        int oldlen = 0;
        // dataoffset stays 0 while the label is absent; later code tests it to know the insertion
        // point still has to be found.
        int dataoffset = 0;
        // oldbigstring keeps the previous big-string id so it can be reused or deleted; 0 means
        // the old label was inline or absent.
        long oldbigstring = 0;
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)] & 0x40)
          == 0) {
            // The label follows the packed id and options int, whose lengths are measured from
            // their stored bytes.
            int curPos = dataStart;
            curPos += dataOffset(data, dataStart);
            curPos += packedLongLen(data, curPos);
            curPos += packedIntLen(data, curPos);
            dataoffset = curPos;
            assert dataoffset < dataLimit;
            // Measure the current label
            int stringlength = unpackInt(data, dataoffset);
            int lengthlen = packedIntLen(stringlength);
            int stringoffset = dataoffset + lengthlen;
            // oldlen counts prefix and payload, the bytes a new value must replace. Example: a
            // 10-byte label with a 1-byte prefix gives 11.
            oldlen = lengthlen + stringlength;
            assert stringlength >= 0;
            assert stringoffset <= dataLimit;
            // A zero first payload byte with a positive length marks a stored big-string id rather
            // than text.
            if (data[stringoffset] == 0 && stringlength > 0) {
                // old label is a big string
                assert stringlength == 8 : stringlength;
                oldbigstring = getBigStringId(data, stringoffset);
            }
        } else {
            // Label is null
            if (isRelocated()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset); // data start
                dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      (data[dataStart] == -128)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset); // data start
                    dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                    assert dataLimit > dataStart;
                }
            }
            // Reset the label null flag
            data[dataStart + flagsOffset(data, dataStart)] &= ~0x40;
        }
        // The absence bit is clear at this point; a null label sets it again and removes the old
        // bytes, so null over null leaves the size unchanged.
        if (label == null) {
            // New label is null
            data[dataStart + flagsOffset(data, dataStart)] |= 0x40;
            // oldlen is 0 when there was no label, so nothing is removed.
            if (oldlen != 0)
                shrinkObject(data, slot, dataoffset, oldlen);
        } else {
            // New label is not null
            if (dataoffset == 0) {
                // previous label was null
                int curPos = dataStart;
                // For a label that was absent, the insertion point is right after the packed id
                // and options int.
                curPos += dataOffset(data, dataStart);
                curPos += packedLongLen(data, curPos);
                curPos += packedIntLen(data, curPos);
                dataoffset = curPos;
            }
            // Page.encodedLength gives the number of bytes the label takes inline.
            int newlen = Page.encodedLength(label);
            boolean isbigstring = false;
            // Example: with an 8192-byte page the limit is 8192 / 8 = 1024; a label encoding to
            // 1025 bytes becomes a big string with an 8-byte payload, while one of exactly 1024
            // bytes stays inline.
            if (newlen > getPageSize() / 8) {
                isbigstring = true;
                newlen = 8;
            }
            int stringlength = newlen;
            int lengthlen = packedIntLen(stringlength);
            // newlen now includes the length prefix, so it compares directly with oldlen.
            newlen += lengthlen;
            // From an absent label oldlen is 0, so enlarge inserts all newlen bytes at dataoffset.
            if (newlen < oldlen) {
                shrinkObject(data, slot, dataoffset, oldlen - newlen);
            } else if (newlen > oldlen
              && enlarge(data, slot, dataoffset, newlen - oldlen)) {
                // The label's distance from the record start is kept, then the record is resolved
                // again because enlarge reported a move.
                int relpos = dataoffset - dataStart;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset);
                dataLimit = Page.readUnsignedShort(data, offset - 2);
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      data[dataStart] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset);
                    dataLimit = Page.readUnsignedShort(data, offset - 2);
                    assert dataLimit > dataStart;
                }
                dataoffset = dataStart + relpos;
            }
            // For a big string the stored length is 8, the size readers check before calling
            // getBigStringId.
            packInt(data, dataoffset, stringlength);
            dataoffset += lengthlen;
            if (isbigstring) {
                // new label is a big string
                if (oldbigstring != 0) {
                    // reuse previous big string data
                    repackBigString(getSession(), getOwnerId(), oldbigstring, label);
                } else {
                    // write new big string data
                    long newbigstring =
                      packBigString(
                        getSession(),
                        getOwnerId(),
                        label);
                    // The writable buffer is requested again from page after packBigString, and
                    // the new id goes right after the length prefix.
                    setBigStringId(page.getDataReadWrite(), dataoffset, newbigstring);
                }
            } else {
                // New label is a small string
                if (oldbigstring != 0) {
                    // Old data was a big string, so cleanup old big string data
                    deleteBigString(getSession(), getOwnerId(), oldbigstring);
                    // The buffer is requested again after deleteBigString, before the inline text
                    // is written.
                    data = page.getDataReadWrite();
                }
                Page.writeString(data, dataoffset, label);
            }
        }
    }

    @Override
    protected void setLabel(final String label) {
        // Write authority is checked before the label changes.
        this.checkWriteAuthority();
        this.writeLabel(label);
    }

    private void setLabelUnchecked(final String label) {
        writeLabel(label);
    }

    private String readDescription() {
        // Reads the description: null when flags bit 0x20 is set; otherwise it skips the id, the
        // options int and the label when present, then reads a length-prefixed string or
        // big-string id.
        this.checkInterrupt();
        Page page = getPage();
        byte data[] = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Deal with the description null flag
        if (isLongValue(data, dataStart)
          || ((data[dataStart + flagsOffset(data, dataStart)] & 0x20)
          != 0))
            return null;
        int curPos = dataStart;
        // The same fixed fields as for the label: header, packed id, options int.
        curPos += dataOffset(data, dataStart);
        curPos += packedLongLen(data, curPos);
        curPos += packedIntLen(data, curPos);
        // The label is skipped only when bit 0x40 is clear, by its prefix length plus the value
        // that prefix holds. Example: a prefix holding 6 in one byte moves curPos by 7.
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos); // advance past label
        // Read the description
        assert curPos < dataLimit;
        // The description's own prefix gives its payload size.
        int stringlength = unpackInt(data, curPos);
        curPos += packedIntLen(stringlength);
        int stringend = curPos + stringlength;

        assert curPos <= dataLimit;
        assert stringend <= dataLimit;
        // A zero first byte with a positive length marks a big-string id, as for the label.
        if (data[curPos] == 0 && stringend > curPos) {
            // big string description
            assert stringend - curPos == 8;
            long bigstring = getBigStringId(data, curPos);
            return unpackBigString(getSession(), bigstring);
        }
        // small string description
        return Page.decodeString(data, curPos, stringend);
    }

    /**
     * Get the description string for this node.
     *
     * @return The description of this node, or null if none is set.
     */
    @Override
    public String getDescription() {
        this.checkReadAuthority();
        return readDescription();
    }

    private String getDescriptionUnchecked() {
        return readDescription();
    }

    private void writeDescription(String desc) {
        // Replaces the description with the same null, inline and big-string rules as writeLabel;
        // its position depends on whether a label is stored before it.
        Page page = getPage();
        byte data[] = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Deal with the description null flag
        int oldlen = 0;
        // dataoffset 0 marks an absent description; oldbigstring keeps a previous big-string id
        // for reuse or deletion.
        int dataoffset = 0;
        long oldbigstring = 0;
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)] & 0x20)
          == 0) {
            int curPos = dataStart;
            curPos += dataOffset(data, dataStart);
            curPos += packedLongLen(data, curPos);
            curPos += packedIntLen(data, curPos);
            // Skipping the label here keeps the description's offset right whenever a label
            // exists.
            if (!isLongValue(data, dataStart)
              && (data[dataStart + flagsOffset(data, dataStart)]
              & 0x40)
              == 0)
                curPos += packedIntLen(data, curPos) + unpackInt(data, curPos); // advance past label
            dataoffset = curPos;
            assert dataoffset < dataLimit;
            // Measure the current description
            int stringlength = unpackInt(data, dataoffset);
            int lengthlen = packedIntLen(stringlength);
            int stringoffset = dataoffset + lengthlen;
            // oldlen is the number of bytes a null description removes or a new value replaces.
            oldlen = lengthlen + stringlength;
            assert stringlength >= 0;
            assert stringoffset <= dataLimit;
            // A zero first payload byte with a positive length marks a big-string id.
            if (data[stringoffset] == 0 && stringlength > 0) {
                // old description is a big string
                assert stringlength == 8 : stringlength;
                oldbigstring = getBigStringId(data, stringoffset);
            }
        } else {
            // Description is null
            if (isRelocated()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset); // data start
                dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      data[dataStart] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset); // data start
                    dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                    assert dataLimit > dataStart;
                }
            }
            // Reset the description null flag
            data[dataStart + flagsOffset(data, dataStart)] &= ~0x20;
        }
        // The absence bit is clear here; a null description sets it again and removes any old
        // bytes.
        if (desc == null) {
            // New description is null
            data[dataStart + flagsOffset(data, dataStart)] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, dataoffset, oldlen);
        } else {
            // New description is not null
            if (dataoffset == 0) {
                // previous description was null
                int curPos = dataStart;
                // Insertion point for a description that was absent: after the options int and,
                // when stored, the label.
                curPos += dataOffset(data, dataStart);
                curPos += packedLongLen(data, curPos);
                curPos += packedIntLen(data, curPos);
                if (!isLongValue(data, dataStart)
                  && (data[dataStart + flagsOffset(data, dataStart)]
                  & 0x40)
                  == 0)
                    curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);
                dataoffset = curPos;
            }
            // Inline byte count of the new text.
            int newlen = Page.encodedLength(desc);
            boolean isbigstring = false;
            // Same eighth-of-a-page limit as the label. Example: 4096 / 8 = 512, so 513 bytes
            // becomes a big string and 512 stays inline.
            if (newlen > getPageSize() / 8) {
                isbigstring = true;
                newlen = 8;
            }
            int stringlength = newlen;
            int lengthlen = packedIntLen(stringlength);
            // newlen includes the prefix so it compares directly with oldlen.
            newlen += lengthlen;
            if (newlen < oldlen) {
                shrinkObject(data, slot, dataoffset, oldlen - newlen);
            } else if (newlen > oldlen
              && enlarge(data, slot, dataoffset, newlen - oldlen)) {
                // Keeps the field's distance from the record start before resolving the record
                // again after a move.
                int relpos = dataoffset - dataStart;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset);
                dataLimit = Page.readUnsignedShort(data, offset - 2);
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      data[dataStart] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset);
                    dataLimit = Page.readUnsignedShort(data, offset - 2);
                    assert dataLimit > dataStart;
                }
                dataoffset = dataStart + relpos;
            }
            // For a big string the stored length is 8.
            packInt(data, dataoffset, stringlength);
            dataoffset += lengthlen;
            if (isbigstring) {
                // new description is a big string
                if (oldbigstring != 0) {
                    // reuse previous big string data
                    repackBigString(getSession(), getOwnerId(), oldbigstring, desc);
                } else {
                    // write new big string data
                    long newbigstring =
                      packBigString(
                        getSession(),
                        getOwnerId(),
                        desc);
                    // The new id is stored right after the length prefix in the freshly requested
                    // buffer.
                    setBigStringId(page.getDataReadWrite(), dataoffset, newbigstring);
                }
            } else {
                // New description is a small string
                if (oldbigstring != 0) {
                    // Old data was a big string, so cleanup old big string data
                    deleteBigString(getSession(), getOwnerId(), oldbigstring);
                    // Buffer requested again after the old big string is deleted.
                    data = page.getDataReadWrite();
                }
                Page.writeString(data, dataoffset, desc);
            }
        }
    }

    /**
     * Set the description string for this node.
     *
     * @param desc The description value to apply to this node (null to clear).
     */
    @Override
    public void setDescription(final String desc) {
        this.checkWriteAuthority();
        writeDescription(desc);
    }

    private void setDescriptionUnchecked(final String desc) {
        writeDescription(desc);
    }

    private LatchManager readOwner() {
        // Reads the first of the three fixed packed longs after the description and turns the
        // stored distance into a LatchManager for that page slot; a stored 0 yields null.
        this.checkInterrupt();
        Page page = getPage();
        byte data[] = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Skip the label and the description
        int curPos = dataStart;
        curPos += dataOffset(data, dataStart);
        curPos += packedLongLen(data, curPos);
        curPos += packedIntLen(data, curPos);
        // Label and description are skipped only when their bits are clear, so the owner sits
        // right after whichever of them exists.
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x20)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);

        // The owner field must start inside the record.
        assert curPos < dataLimit;

        long ud = unpackLong(data, curPos);
        // 0 is kept for no owner; writeOwnerReference asserts that a real owner is never at
        // distance 0 from this object.
        if (ud == 0) return null;
        // getRelDiff decodes the stored value into the distance that, added to this object's
        // page-and-slot, gives the target.
        long obj = getRelDiff(ud);
        long target = getPageAndSlot() + obj;
        Page destPage = getPageFromPS(target);
        int destSlot = getSlotFromPS(target);
        // The combined page-and-slot value is split into page and slot before wrapping.
        return LatchManager.fromPageSlot(destPage, destSlot);
    }

    /**
     * Checks read authority; getOwnerUnchecked reads the same field without it.
     */
    public LatchManager getOwner() {
        this.checkReadAuthority();
        return readOwner();
    }

    @Override
    public LatchManager getOwnerUnchecked() {
        return readOwner();
    }

    private void writeOwnerReference(LatchManager owner) {
        // Stores owner as an encoded distance from this object, resizing the packed long when its
        // length changes; null is stored as 0.
        Page page = getPage();
        byte data[] = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset);
            dataLimit = Page.readUnsignedShort(data, offset - 2);
            assert dataLimit > dataStart;
        }
        // Skip the label and the description
        int off = dataStart;
        off += dataOffset(data, dataStart);
        off += packedLongLen(data, off);
        off += packedIntLen(data, off);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            off += packedIntLen(data, off) + unpackInt(data, off);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x20)
          == 0)
            off += packedIntLen(data, off) + unpackInt(data, off);
        // dataoffset is the owner field; its old length comes from the stored bytes.
        int dataoffset = off;
        assert dataoffset < dataLimit;

        int oldlen = packedLongLen(data, dataoffset);
        long ol;
        if (owner == null)
            ol = 0;
        else {
            // Example: owner at page-and-slot 1005 and this object at 1000 give distance 5, which
            // getAbsDiff encodes before packing.
            long dist = owner.getPageAndSlot() - getPageAndSlot();
            // Distance 0 would read back as null, so an owner at this object's own position is
            // asserted against.
            assert dist != 0 : dist;
            ol = getAbsDiff(dist);
        }
        int newlen = packedLongLen(ol);
        // Shrinks when the new value packs shorter, enlarges when longer; equal lengths are
        // overwritten in place.
        if (newlen < oldlen)
            shrinkObject(data, slot, dataoffset, oldlen - newlen);
        else if (newlen > oldlen
          && enlarge(data, slot, dataoffset, newlen -
          oldlen)) {
            // Keeps the field's distance from the record start, then resolves the record again
            // after the move.
            int relstart = dataoffset - dataStart;
            page = getPage();
            data = page.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset);
            dataLimit = Page.readUnsignedShort(data, offset - 2);
            if (dataLimit <= dataStart)
                throw new MinetraException(
                  104,
                  getClass().getName() + "(" + getPageid()
                  + ", " + getSlot()
                  + ")");
            if (data[dataStart] <= -127) {
                // it's a relocated data node
                long obj =
                  data[dataStart] == -128
                    ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, dataStart + 1))
                    : getForwardedOid();
                page = getPageFromPS(obj);
                data = page.getDataReadWrite();
                slot = getSlotFromPS(obj);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset);
                dataLimit = Page.readUnsignedShort(data, offset - 2);
                assert dataLimit > dataStart;
            }
            dataoffset = dataStart + relstart;
        }
        packLong(data, dataoffset, ol);
    }

    @Override
    protected void setOwnerChecked(LatchManager owner) {
        // Checks write authority before storing the owner.
        this.checkWriteAuthority();
        writeOwnerReference(owner);
    }

    /**
     * Stores the owner without a write-authority check.
     */
    public void setOwner(LatchManager owner) {
        writeOwnerReference(owner);
    }

    private LatchManager readSecondReference() {
        // Reads the second fixed packed long after the description, with the same 0-is-null
        // distance encoding as the owner; writeParentLink writes this same position.
        this.checkInterrupt();
        Page page = getPage();
        byte data[] = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Skip the label and the description
        int curPos = dataStart;
        curPos += dataOffset(data, dataStart);
        curPos += packedLongLen(data, curPos);
        curPos += packedIntLen(data, curPos);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x20)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);

        curPos += packedLongLen(data, curPos); // advance past owner ref
        // The field after the owner must lie inside the record.
        assert curPos < dataLimit;

        long ud = unpackLong(data, curPos);
        // A stored 0 means no reference.
        if (ud == 0) return null;
        long obj = getRelDiff(ud);
        long target = getPageAndSlot() + obj;
        Page destPage = getPageFromPS(target);
        int destSlot = getSlotFromPS(target);
        return LatchManager.fromPageSlot(destPage, destSlot);
    }

    private LatchManager getSecondReference() {
        // Checked form; getSecondReferenceUnchecked skips the authority check.
        this.checkReadAuthority();
        return readSecondReference();
    }

    @Override
    protected LatchManager getSecondReferenceUnchecked() {
        return readSecondReference();
    }

    // from the piece DataFile.3.java
	private class IndexReadStep extends DeserializationStep {
		/**
		 * Object read by the step above this one, or null when the stream held no object here;
		 * readNext stores it through storeIndex first.
		 */
		private final IndexEntry index;
		/**
		 * Header bytes shared by the steps of one record.
		 */
		private final byte[] flags;
		/**
		 * Positions of the header bytes within flags.
		 */
		private final int[] bytePositions;

		IndexReadStep(IndexEntry value, byte[] flags, int[] bytepos, DeserializationStep stack) {
			super(stack);
			index = value;
			this.flags = flags;
			bytePositions = bytepos;
		}

		/**
		 * Like IndexEntryStep but with TypedValue, ObjectReadStep and ValueReadStep: bit 0x04 of
		 * flags[bytePositions[2]] clear means a type byte follows, and -128 then means no object.
		 */
		@Override
		protected DeserializationStep readNext(Deserializer deserializer, DeserializationStep stack) throws IOException {
			if (index != null) {
				DataFile.this.storeIndex(index);
			}
			if ((flags[bytePositions[2]] & 4) == 0) {
				int type = deserializer.readByte();
				// -128 marks a missing value
				if (type == -128) {
					stack = new ValueReadStep(null, flags, bytePositions, stack);
				}
				else {
					// TypedValue.create builds the object from the type code; ObjectReadStep is
					// placed above ValueReadStep on the returned stack.
					TypedValue value = TypedValue.create(null, 0, type);
					stack = new ValueReadStep(value, flags, bytePositions, stack);
					stack = new ObjectReadStep(value, stack);
				}
			}
			else {
				stack = new ValueReadStep(null, flags, bytePositions, stack);
			}
			return stack;
		}
	}

	private void writeParentLink(DomLibrary value) {
		// Stores value as an encoded distance in the packed long right after the owner, the
		// position readSecondReference reads; null stores 0.
		Page objpage = getPage();
		byte[] buffer = objpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = Page.readUnsignedShort(buffer, offset);
		int end = Page.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadWrite();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < Page.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		// Skips the owner reference; the link is the next packed long.
		fs += packedLongLen(buffer, fs);
		int fo = fs;
		assert fo < end;
		// Old size from the stored bytes, so the resize below matches what is there.
		int oldbytelen = packedLongLen(buffer, fo);// old space taken by value
		// new value
		long parentRef;
		if (value == null) {
			parentRef = 0L;
		}
		else {
			// Example: parent at 2000 and this object at 2010 give distance -10, which getAbsDiff
			// encodes.
			long parentDiff = (value.getPageAndSlot() - getPageAndSlot());
			// Distance 0 would read back as null.
			assert (parentDiff != 0) : parentDiff;
			parentRef = getAbsDiff(parentDiff);
		}
		int newbytelen = packedLongLen(parentRef);// new space needed
		// shrink old piece if necessary
		if (newbytelen < oldbytelen) {
			// Fields after the link move left by the difference.
			shrinkObject(buffer, slot, fo, oldbytelen - newbytelen);
		}
		else if (newbytelen > oldbytelen && enlarge(buffer, slot, fo, newbytelen - oldbytelen)) {
			// the object moved; locate it again
			int relative = fo - start;
			// Resolved again from getPage and getSlot after enlarge reported a move; relative
			// restores the field position.
			objpage = getPage();
			buffer = objpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			// check 'inconsistent slot' error
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (buffer[start] <= -127) {
				// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
				long pageAndSlot;
				if (buffer[start] == -128) {
					pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
				}
				else {
					pageAndSlot = getForwardedOid();
				}
				objpage = getPageFromPS(pageAndSlot);
				buffer = objpage.getDataReadWrite();
				slot = getSlotFromPS(pageAndSlot);
				assert slot < Page.readUnsignedShort(buffer, 27) : slot;
				offset = getOffset(buffer, slot);
				start = Page.readUnsignedShort(buffer, offset);
				end = Page.readUnsignedShort(buffer, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(buffer, fo, parentRef);
	}

	@Override
	public void setParentLinkChecked(DomLibrary parent) {
		// Checks write authority before writing the link.
		checkWriteAuthority();
		writeParentLink(parent);
	}

	private void setParentLink(DomLibrary value) {
		writeParentLink(value);
	}

	private LibraryContextNode readParentRef() {
		// Reads the packed long writeParentLink stores and wraps its target as a
		// LibraryContextNode; 0 yields null.
		checkInterrupt();
		Page objpage = getPage();
		byte[] buffer = objpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = Page.readUnsignedShort(buffer, offset);
		int end = Page.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadOnly();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < Page.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		// Skips the owner reference.
		fs += packedLongLen(buffer, fs);
		assert fs < end;
		long ppp = unpackLong(buffer, fs);
		if (ppp == 0) {
			return null;
		}
		long pref = getRelDiff(ppp);
		long ps2 = getPageAndSlot() + pref;
		Page p2 = getPageFromPS(ps2);
		int s2 = getSlotFromPS(ps2);
		return LibraryContextNode.fromSlot(p2, s2);
	}

	public LibraryContextNode getParentRef() {
		// Checked read; getParentRefUnprotected skips the authority check.
		checkReadAuthority();
		return readParentRef();
	}

	@Override
	protected LibraryContextNode getParentRefUnprotected() {
		return readParentRef();
	}

	private void writeNextRef(LibraryContextNode value) {
		// Writes the third fixed packed long after the description, after skipping the owner and
		// the link writeParentLink stores; null stores 0.
		Page objpage = getPage();
		byte[] buffer = objpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = Page.readUnsignedShort(buffer, offset);
		int end = Page.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadWrite();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < Page.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		fs += packedLongLen(buffer, fs);
		// The second skip passes the link written by writeParentLink.
		fs += packedLongLen(buffer, fs);
		int fo = fs;
		assert fo < end;
		int oldbytelen = packedLongLen(buffer, fo);// old space taken by value
		// new value
		long siblingRef;
		if (value == null) {
			siblingRef = 0L;
		}
		else {
			// Example: target at 3001 and this object at 3000 give distance 1 for getAbsDiff.
			long siblingDiff = (value.getPageAndSlot() - getPageAndSlot());
			assert (siblingDiff != 0) : siblingDiff;
			siblingRef = getAbsDiff(siblingDiff);
		}
		// New packed size, compared with the old one to shrink or enlarge the field.
		int newbytelen = packedLongLen(siblingRef);// new space needed
		// shrink old piece if necessary
		if (newbytelen < oldbytelen) {
			shrinkObject(buffer, slot, fo, oldbytelen - newbytelen);
		}
		else if (newbytelen > oldbytelen && enlarge(buffer, slot, fo, newbytelen - oldbytelen)) {
			// the object moved; locate it again
			int relative = fo - start;
			// Resolved again after enlarge reported a move.
			objpage = getPage();
			buffer = objpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			// check 'inconsistent slot' error
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (buffer[start] <= -127) {
				// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
				long pageAndSlot;
				if (buffer[start] == -128) {
					pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
				}
				else {
					pageAndSlot = getForwardedOid();
				}
				objpage = getPageFromPS(pageAndSlot);
				buffer = objpage.getDataReadWrite();
				slot = getSlotFromPS(pageAndSlot);
				assert slot < Page.readUnsignedShort(buffer, 27) : slot;
				offset = getOffset(buffer, slot);
				start = Page.readUnsignedShort(buffer, offset);
				end = Page.readUnsignedShort(buffer, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(buffer, fo, siblingRef);
	}

	@Override
	public void setNextRefChecked(LibraryContextNode next) {
		// Checks write authority first.
		checkWriteAuthority();
		writeNextRef(next);
	}

	private void setNextRef(LibraryContextNode value) {
		writeNextRef(value);
	}

	private PersistentHashMap readSiblingRef() {
		// Reads the optional sibling map: null when options bit 0x40 marks it absent, otherwise
		// the packed long after the three fixed longs, resolved with this object's version context
		// when one is set.
		checkInterrupt();
		Page objpage = getPage();
		byte[] buffer = objpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = Page.readUnsignedShort(buffer, offset);
		int end = Page.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadOnly();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < Page.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// An absent reference returns before any field is walked.
		if (hasNoChildren(buffer, start) || ((buffer[start + optionsOffset(buffer, start)] & 0x40) != 0)) {
			// no children or no siblings
			return null;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		fs += packedLongLen(buffer, fs);
		fs += packedLongLen(buffer, fs);
		// The third fixed long is skipped; the sibling comes directly after it.
		fs += packedLongLen(buffer, fs);
		assert fs < end;
		// Presence comes from the options bit, so the stored value is resolved without a 0 check.
		long nnn = unpackLong(buffer, fs);
		long nref = getRelDiff(nnn);
		long ps2 = getPageAndSlot() + nref;
		Page p2 = getPageFromPS(ps2);
		int s2 = getSlotFromPS(ps2);
		// A versioned object yields a versioned map over the same slot.
		if (getVersion() != null) {
			return PersistentHashMap.ofVersioned(p2, s2, getVersion());
		}
		return PersistentHashMap.of(p2, s2);
	}

	@Override
	public PersistentHashMap getSiblingRef() {
		// Checked read of the sibling map.
		checkReadAuthority();
		return readSiblingRef();
	}

	private PersistentHashMap getSiblingRefUnchecked() {
		return readSiblingRef();
	}

	private void writeSiblingRef(PersistentHashMap next) {
		// Writes or removes the optional sibling reference: unlike the fixed links, null removes
		// its bytes and sets options bit 0x40 instead of storing 0.
		Page objpage = getPage();
		byte[] buffer = objpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = Page.readUnsignedShort(buffer, offset);
		int end = Page.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadWrite();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < Page.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// oldbytelen and fo stay 0 when the reference is absent; fo 0 later tells the code to
		// compute the insertion point.
		int oldbytelen = 0;
		int fo = 0;
		if (!hasNoChildren(buffer, start) && ((buffer[start + optionsOffset(buffer, start)] & 0x40) == 0)) {
			// skip the fields stored before the reference
			int fs = start;
			fs += dataOffset(buffer, start);
			fs += packedLongLen(buffer, fs);
			fs += packedIntLen(buffer, fs);
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fo = fs;
			assert fo < end;
			// Old size of the stored reference.
			oldbytelen = packedLongLen(buffer, fo);// old space taken by sibling reference
		}
		else {
			// node doesn't have a sibling yet
			if (isSealed()) {
				// object has been written out, locate it again
				objpage = getPage();
				// When isSealed reports true the record is resolved again from getPage and getSlot
				// before the options byte is changed.
				buffer = objpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(buffer, slot);
				start = Page.readUnsignedShort(buffer, offset);
				end = Page.readUnsignedShort(buffer, offset - 2);
				// check 'inconsistent slot' error
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (buffer[start] <= -127) {
					// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
					long pageAndSlot;
					if (buffer[start] == -128) {
						pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
					}
					else {
						pageAndSlot = getForwardedOid();
					}
					objpage = getPageFromPS(pageAndSlot);
					buffer = objpage.getDataReadWrite();
					slot = getSlotFromPS(pageAndSlot);
					assert slot < Page.readUnsignedShort(buffer, 27) : slot;
					offset = getOffset(buffer, slot);
					start = Page.readUnsignedShort(buffer, offset);
					end = Page.readUnsignedShort(buffer, offset - 2);
					assert end > start;
				}
			}
			// Clears the absence bit; a null value sets it again below.
			buffer[start + optionsOffset(buffer, start)] &= ~0x40;
		}
		// set the flag if sibling reference will be null
		// otherwise encode sibling
		if (next == null) {
			int fs = start;
			fs += optionsOffset(buffer, start);
			// Sets options bit 0x40 and removes the old bytes when there were any; nothing more is
			// written for null.
			buffer[fs] |= 0x40;
			if (oldbytelen != 0) {
				shrinkObject(buffer, slot, fo, oldbytelen);
			}
			return;
		}
		// Example: sibling at 4010 and this object at 4000 give distance 10 for getAbsDiff;
		// distance 0 is asserted against.
		long siblingDiff = next.getPageAndSlot() - getPageAndSlot();
		assert (siblingDiff != 0) : siblingDiff;
		long nnn = getAbsDiff(siblingDiff);
		if (fo == 0) {
			// no sibling reference stored yet
			int fs = start;
			// Insertion point after the three fixed longs.
			fs += dataOffset(buffer, start);
			fs += packedLongLen(buffer, fs);
			fs += packedIntLen(buffer, fs);
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fo = fs;
		}
		// From an absent reference oldbytelen is 0, so enlarge inserts all newbytelen bytes at fo.
		int newbytelen = packedLongLen(nnn);// new space needed
		// shrink old piece if necessary
		if (newbytelen < oldbytelen) {
			shrinkObject(buffer, slot, fo, oldbytelen - newbytelen);
		}
		else if (newbytelen > oldbytelen && enlarge(buffer, slot, fo, newbytelen - oldbytelen)) {
			// the object moved; locate it again
			int relative = fo - start;
			// Resolved again after enlarge reported a move; relative restores the field offset.
			objpage = getPage();
			buffer = objpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			// check 'inconsistent slot' error
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (buffer[start] <= -127) {
				// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
				long pageAndSlot;
				if (buffer[start] == -128) {
					pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
				}
				else {
					pageAndSlot = getForwardedOid();
				}
				objpage = getPageFromPS(pageAndSlot);
				buffer = objpage.getDataReadWrite();
				slot = getSlotFromPS(pageAndSlot);
				assert slot < Page.readUnsignedShort(buffer, 27) : slot;
				offset = getOffset(buffer, slot);
				start = Page.readUnsignedShort(buffer, offset);
				end = Page.readUnsignedShort(buffer, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(buffer, fo, nnn);
	}

	@Override
	public void setSiblingRefChecked(PersistentHashMap sibling) {
		// Checks write authority first.
		checkWriteAuthority();
		writeSiblingRef(sibling);
	}

	private void setSiblingRef(PersistentHashMap next) {
		// Unchecked; ReferenceLinkReader stores the streamed map here.
		writeSiblingRef(next);
	}

	private Permissions readPermissions() {
		// Returns the node-link object as Permissions: null when options bit 0x20 is set,
		// otherwise the packed long after the three fixed longs and the sibling reference when
		// present.
		checkInterrupt();
		Page objpage = getPage();
		byte[] buffer = objpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = Page.readUnsignedShort(buffer, offset);
		int end = Page.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadOnly();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < Page.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = Page.readUnsignedShort(buffer, offset);
			end = Page.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		if (!hasNoChildren(buffer, start) && ((buffer[start + optionsOffset(buffer, start)] & 0x20) == 0)) {
			// skip the fields stored before the reference
			int fs = start;
			fs += dataOffset(buffer, start);
			fs += packedLongLen(buffer, fs);
			fs += packedIntLen(buffer, fs);
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			if ((!hasNoChildren(buffer, start)) && ((buffer[start + optionsOffset(buffer, start)] & 0x40) == 0)) {
				// a sibling reference is present, skip it
				fs += packedLongLen(buffer, fs);
			}
			assert fs < end;
			// Presence is given by the options bit, so no 0 check is made.
			long nnn = unpackLong(buffer, fs);
			long nref = getRelDiff(nnn);
			long ps2 = getPageAndSlot() + nref;
			Page p2 = getPageFromPS(ps2);
			int s2 = getSlotFromPS(ps2);
			return Permissions.fromSlot(p2, s2);
		}
		return null;
	}

	private Permissions getPermissionsInternal() {
		checkReadAuthority();
		return readPermissions();
	}

	@Override
	protected Permissions getPermissionsInternalUnprotected() {
		return readPermissions();
	}

    // from the piece DataFile.4.java
    // Stores the link as a packed difference to this node's page and slot; a null link sets flag 0x20.
    private void writeNodeLink(com.minetra.core.ShortMapEntry value)
    {
        // Locates the node-link field, which follows the sibling reference when present; options
        // bit 0x20 tells whether bytes already exist for it.
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        // Follow a forwarded record to the slot that holds the data.
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // oldlen and fo stay 0 while the field is absent.
        int oldlen = 0;
        int fo = 0;
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
        {
            int fs;
            fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            // The sibling is skipped only when options bit 0x40 says it is stored.
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(bytes, fo);
        } else
        {
            // When isSealed reports true the record is resolved again before the options byte is
            // changed.
            if(isSealed())
            {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                if(end <= start)
                {
                    int cid = 104;
                    String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                    throw new MinetraException(cid, sysGen0Smg);
                }
                if(bytes[start] <= -127)
                {
                    long refps;
                    if(bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }
            // 0xffffffdf is ~0x20 as an int; the compound assignment narrows back to a byte and
            // clears only bit 0x20.
            bytes[start + optionsOffset(bytes, start)] &= 0xffffffdf;
        }
        if(value == null)
        {
            int fs = start;
            fs += optionsOffset(bytes, start);
            // Sets options bit 0x20 and removes the old bytes if any; nothing else is written for
            // null.
            bytes[fs] |= 0x20;
            if(oldlen != 0)
                shrinkObject(bytes, slot, fo, oldlen);
            return;
        }
        // Example: link target at 6000 and this object at 5990 give distance 10 for getAbsDiff.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // fo 0 means the field was absent; the insertion point is recomputed after the sibling
        // reference, which may itself be absent.
        if(fo == 0)
        {
            int fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            fo = fs;
        }
        // From an absent field oldlen is 0, so enlarge inserts all len bytes.
        int len = packedLongLen(d);
        if(len < oldlen)
        {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else
        if(len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
        {
            // The record moved while growing; locate it again.
            int relative = fo - start;
            // Resolved again from getPage and getSlot; relative restores the field's place.
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
            {
                int cid = 104;
                String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                throw new MinetraException(cid, sysGen0Smg);
            }
            if(bytes[start] <= -127)
            {
                long refps;
                if(bytes[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(bytes, fo, d);
    }

    private void checkAndWriteNodeLink(com.minetra.core.ShortMapEntry value)
    {
        // Checks write authority first.
        checkWriteAuthority();
        writeNodeLink(value);
    }

    @Override
    protected void setPermissionsInternalUnprotected(com.minetra.core.ShortMapEntry value)
    {
        // Unchecked; ObjectReadFrame stores the streamed object here.
        writeNodeLink(value);
    }

    // Returns the stored int, or -1 when flag 8 marks it as absent.
    private int readStoredInt()
    {
        // The stored int follows the sibling and node-link references, each skipped only when its
        // options bit says it is stored.
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Options bit 0x08 clear means the int is stored.
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
        {
            int fs;
            fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
                fs += packedLongLen(bytes, fs);
            assert fs < end;
            // Packed int read at the computed position.
            return unpackInt(bytes, fs);
        } else
        {
            return -1;
        }
    }

    @Override
    public int getStoredInt()
    {
        checkReadAuthority();
        return readStoredInt();
    }

    int readStoredIntUnchecked()
    {
        // Unchecked read of the stored int.
        return readStoredInt();
    }

    // Stores the int; -1 removes it and sets flag 8.
    private void writeIntField2(int value)
    {
        // Resizes the optional packed int in place; create packs its first value at this same
        // position.
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
        {
            int fs;
            fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
                fs += packedLongLen(bytes, fs);
            fo = fs;
            assert fo < end;
            // Old packed size of the stored int.
            oldlen = packedIntLen(bytes, fo);
        } else
        {
            // When isSealed reports true the record is resolved again before the options byte
            // changes.
            if(isSealed())
            {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                if(end <= start)
                {
                    int cid = 104;
                    String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                    throw new MinetraException(cid, sysGen0Smg);
                }
                if(bytes[start] <= -127)
                {
                    long refps;
                    if(bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }
            // 0xfffffff7 is ~0x08 as an int; narrowing back to a byte clears only bit 0x08.
            bytes[start + optionsOffset(bytes, start)] &= 0xfffffff7;
        }
        // -1 cannot be stored as a value: it always becomes the absence bit, which readStoredInt
        // turns back into -1.
        if(value == -1)
        {
            bytes[start + optionsOffset(bytes, start)] |= 8;
            if(oldlen != 0)
                shrinkObject(bytes, slot, fo, oldlen);
        } else
        {
            // fo 0 means the int was absent; its insertion point follows the sibling and node-link
            // references when present.
            if(fo == 0)
            {
                int fs = start;
                fs += dataOffset(bytes, start);
                fs += packedLongLen(bytes, fs);
                fs += packedIntLen(bytes, fs);
                if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                    fs += packedLongLen(bytes, fs);
                if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
                    fs += packedLongLen(bytes, fs);
                fo = fs;
            }
            // Example: from absent, oldlen is 0, so storing a value that packs into 2 bytes
            // inserts 2 bytes at fo.
            int len = packedIntLen(value);
            if(len < oldlen)
            {
                shrinkObject(bytes, slot, fo, oldlen - len);
            } else
            if(len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
            {
                // Resolved again after enlarge reported a move, keeping the field's distance from
                // start.
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                if(end <= start)
                {
                    int cid = 104;
                    String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                    throw new MinetraException(cid, sysGen0Smg);
                }
                if(bytes[start] <= -127)
                {
                    long refps;
                    if(bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(bytes, fo, value);
        }
    }

    @Override
    public void setStoredInt(int value)
    {
        // Checks write authority first.
        checkWriteAuthority();
        writeIntField2(value);
    }

    /**
     * Unchecked; ObjectReadFrame stores the streamed int here.
     */
    void setIntField2(int value)
    {
        writeIntField2(value);
    }

    // Resolves the stored reference; a packed 0 means no reference.
    private com.minetra.dom.namebase.Namebase readReferenceTarget()
    {
        // The Namebase reference is the first of the four fixed packed longs after the stored int.
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs;
        fs = start;
        fs += dataOffset(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
            fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
            fs += packedLongLen(bytes, fs);
        // The stored int is skipped only when options bit 0x08 says it exists.
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
            fs += packedIntLen(bytes, fs);
        assert fs < end;
        long d = unpackLong(bytes, fs);
        if(d == 0L)
        {
            return null;
        } else
        {
            // The distance is decoded and added to this object's page-and-slot to find the target.
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return com.minetra.dom.namebase.Namebase.newNamebase(idpage, idslot);
        }
    }

    private com.minetra.dom.namebase.Namebase readReferenceChecked()
    {
        // Checked read.
        checkReadAuthority();
        return readReferenceTarget();
    }

    @Override
    protected com.minetra.dom.namebase.Namebase getReferenceTarget()
    {
        // Reads without an authority check.
        return readReferenceTarget();
    }

    // Stores the reference as a packed difference; null is stored as 0.
    private void writeReference(com.minetra.dom.namebase.Namebase value)
    {
        // Walks to the packed long readReferenceTarget reads and resizes it to the new encoded
        // distance.
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs;
        fs = start;
        fs += dataOffset(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
            fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
            fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
            fs += packedIntLen(bytes, fs);
        int fo = fs;
        assert fo < end;
        // Old size from the stored bytes.
        int oldlen = packedLongLen(bytes, fo);
        long d;
        if(value == null)
        {
            d = 0L;
        } else
        {
            // Example: target at 7100 and this object at 7000 give distance 100 for getAbsDiff.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        // Shrink, enlarge or overwrite in place depending on the packed sizes.
        int len = packedLongLen(d);
        if(len < oldlen)
        {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else
        if(len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
        {
            // The field's distance from start is kept across the new lookup.
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
            {
                int cid = 104;
                String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                throw new MinetraException(cid, sysGen0Smg);
            }
            if(bytes[start] <= -127)
            {
                long refps;
                if(bytes[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(bytes, fo, d);
    }

    @Override
    protected void setReferenceTarget(com.minetra.dom.namebase.Namebase value)
    {
        // Checks write authority first.
        checkWriteAuthority();
        writeReference(value);
    }

    private void writeReferenceDirect(com.minetra.dom.namebase.Namebase value)
    {
        writeReference(value);
    }

    // from the piece DataFile.5.java
    // Restores the index reference, then queues the steps that read the node's value.
    private class IndexRefStep extends DeserializeStep {
        /**
         * Index leaf object read by the step above, or null when none was streamed; deserialize
         * stores it before reading on.
         */
        private final IndexLeafNode indexRef;
        /**
         * Header bytes shared across the record's steps.
         */
        private final byte[] flags;
        /**
         * Positions of the header bytes within flags.
         */
        private final int[] bytepos;

        IndexRefStep(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            indexRef = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        /**
         * Bit 0x04 of flags[bytepos[2]] clear means a type byte follows; -128 then means no
         * object.
         */
        @Override
        protected DeserializeStep deserialize(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (indexRef != null) {
                DataFile.this.setIndexRefUnchecked(indexRef);
            }
            if ((flags[bytepos[2]] & 4) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ValueStep(null, flags, bytepos, stack);
                } else {
                    // NodeValue.create builds the object from the type code; ObjectDeserializeStep
                    // is placed above ValueStep on the returned stack.
                    NodeValue value = NodeValue.create(null, 0, type);
                    stack = new ValueStep(value, flags, bytepos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ValueStep(null, flags, bytepos, stack);
            }
            return stack;
        }
    }

    protected DomNode getRef() {
        // Checked read of the field readRef reads.
        checkReadAuthority();
        return readRef();
    }

    private DomNode getRefUnchecked() {
        return readRef();
    }

    private DomNode readRef() {
        // Reads the second fixed packed long after the stored int as a DomNode; 0 yields null.
        checkInterrupt();
        byte[] data = getPage().getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            // (byte) 0x80 equals -128, the marker for a packed relative distance.
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadOnly();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        // The label is skipped in two steps: its prefix, then the payload length that prefix
        // holds.
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // Skips the Namebase reference read by readReferenceTarget.
        field += packedLongLen(data, field);

        assert (field < valueEnd);
        long relLocation = unpackLong(data, field);
        // A stored 0 means no reference.
        if (relLocation == 0)
            return null;
        relLocation = getRelDiff(relLocation);
        relLocation += this.getPageAndSlot();
        Page ppage = this.getPageFromPS(relLocation);
        int refSlot = this.getSlotFromPS(relLocation);

        return DomNode.newDomNode(ppage, refSlot);
    }

    protected void setRef(DomNode ref) {
        // Checks write authority first.
        checkWriteAuthority();
        writeRef(ref);
    }

    private void setRefUnchecked(DomNode ref) {
        writeRef(ref);
    }

    private void writeRef(DomNode ref) {
        // Rewrites the packed long readRef reads; null stores 0.
        byte[] data = getPage().getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadWrite();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        field += packedLongLen(data, field);

        // fieldStart keeps the absolute position; field is reused below for the distance from
        // valueStart.
        int fieldStart = field;

        assert (field < valueEnd);
        int oldLen = packedLongLen(data, field);

        final long newValue;
        if (ref == null) {
            newValue = 0;
        } else {
            long relLocation = ref.getPageAndSlot() - this.getPageAndSlot();
            // Distance 0 would read back as null.
            assert relLocation != 0 : relLocation;
            newValue = getAbsDiff(relLocation);
        }
        int newLen = packedLongLen(newValue);
        // Equal packed sizes are overwritten in place.
        if (newLen < oldLen) {
            shrinkObject(data, slot, fieldStart, oldLen - newLen);
        } else if (newLen > oldLen && enlarge(data, slot, fieldStart, newLen - oldLen)) {
            // Enlarging may have moved the object: locate it again
            field = fieldStart - valueStart;
            // Resolved again after enlarge reported a move, forward included.
            data = getPage().getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            if (valueEnd <= valueStart) {
                throw new MinetraException(104, this.getClass().getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[valueStart] <= -127) {
                long relLocation2;
                if (data[valueStart] == (byte) 0x80) {
                    relLocation2 = unpackLong(data, valueStart + 1);
                    relLocation2 = getRelDiff(relLocation2);
                    relLocation2 += this.getPageAndSlot();
                } else {
                    relLocation2 = this.getForwardedOid();
                }
                Page ppage = this.getPageFromPS(relLocation2);
                data = ppage.getDataReadWrite();
                slot = this.getSlotFromPS(relLocation2);
                assert (slot) < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                valueStart = Page.readUnsignedShort(data, offset);
                valueEnd = Page.readUnsignedShort(data, offset - 2);
                assert (valueEnd) > valueStart;
            }
            // Field position restored from the saved distance.
            fieldStart = valueStart + field;
        }
        packLong(data, fieldStart, newValue);
    }

    protected DomNode getNextRef() {
        // Checked read of the field readNextRef reads.
        checkReadAuthority();
        return readNextRef();
    }

    private DomNode getNextRefUnchecked() {
        return readNextRef();
    }

    private DomNode readNextRef() {
        // Reads the third fixed packed long after the stored int as a DomNode; 0 yields null.
        checkInterrupt();
        byte[] data = getPage().getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadOnly();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // Skips the Namebase reference and the field readRef reads.
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        assert (field < valueEnd);
        long relLocation = unpackLong(data, field);
        if (relLocation == 0)
            return null;
        relLocation = getRelDiff(relLocation);
        relLocation += this.getPageAndSlot();
        Page ppage = this.getPageFromPS(relLocation);
        int refSlot = this.getSlotFromPS(relLocation);

        return DomNode.newDomNode(ppage, refSlot);
    }

    private void setNextRefUnchecked(DomNode ref) {
        writeNextRef(ref);
    }

    @Override
    public IndexLeafNode getIndexRef() {
        // Checked read of the index reference.
        checkReadAuthority();
        return readIndexRef();
    }

    private IndexLeafNode getIndexRefUnchecked() {
        return readIndexRef();
    }

    private IndexLeafNode readIndexRef() {
        // Reads the fourth fixed packed long after the stored int as an IndexLeafNode; 0 yields
        // null. IndexLinkWriter serializes the object found here.
        checkInterrupt();
        byte[] data = getPage().getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadOnly();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // Skips the Namebase reference and the fields readRef and readNextRef read.
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        assert (field < valueEnd);
        long relLocation = unpackLong(data, field);
        if (relLocation == 0)
            return null;
        relLocation = getRelDiff(relLocation);
        relLocation += this.getPageAndSlot();
        Page ppage = this.getPageFromPS(relLocation);
        int refSlot = this.getSlotFromPS(relLocation);

        return IndexLeafNode.fromSlot(ppage, refSlot);
    }

    @Override
    public void setIndexRef(IndexLeafNode iref) {
        // Checks write authority first.
        checkWriteAuthority();
        writeIndexRef(iref);
    }

    /**
     * Unchecked; IndexEntryStep and IndexRefStep store the streamed object here.
     */
    private void setIndexRefUnchecked(IndexLeafNode iref) {
        writeIndexRef(iref);
    }

    private void writeIndexRef(IndexLeafNode iref) {
        // Rewrites the packed long readIndexRef reads; null stores 0.
        byte[] data = getPage().getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadWrite();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // Three fixed longs are skipped to reach the index reference.
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        int fieldStart = field;

        assert (field < valueEnd);
        int oldLen = packedLongLen(data, field);

        final long newValue;
        if (iref == null) {
            newValue = 0;
        } else {
            // Example: index node at 9000 and this object at 9010 give distance -10 for
            // getAbsDiff.
            long relLocation = iref.getPageAndSlot() - this.getPageAndSlot();
            assert relLocation != 0 : relLocation;
            newValue = getAbsDiff(relLocation);
        }
        int newLen = packedLongLen(newValue);
        if (newLen < oldLen) {
            shrinkObject(data, slot, fieldStart, oldLen - newLen);
        } else if (newLen > oldLen && enlarge(data, slot, fieldStart, newLen - oldLen)) {
            // Enlarging may have moved the object: locate it again
            field = fieldStart - valueStart;
            data = getPage().getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            if (valueEnd <= valueStart) {
                throw new MinetraException(104, this.getClass().getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[valueStart] <= -127) {
                long relLocation2;
                if (data[valueStart] == (byte) 0x80) {
                    relLocation2 = unpackLong(data, valueStart + 1);
                    relLocation2 = getRelDiff(relLocation2);
                    relLocation2 += this.getPageAndSlot();
                } else {
                    relLocation2 = this.getForwardedOid();
                }
                Page ppage = this.getPageFromPS(relLocation2);
                data = ppage.getDataReadWrite();
                slot = this.getSlotFromPS(relLocation2);
                assert (slot) < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                valueStart = Page.readUnsignedShort(data, offset);
                valueEnd = Page.readUnsignedShort(data, offset - 2);
                assert (valueEnd) > valueStart;
            }
            // Field position restored from the saved distance.
            fieldStart = valueStart + field;
        }
        packLong(data, fieldStart, newValue);
    }

    // from the piece DataFile.6.java
	//
	// FLAT FILE REPRESENTATION
	//

	private VersionRootList readReference2()
	{
		// Returns the VersionRootList behind the optional long that follows the four fixed longs;
		// null when options bit 0x04 marks it absent.
		checkInterrupt();

		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(x);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}
		// An absent reference returns before the walk.
		if (hasNoChildren(data, first) || (data[first + optionsOffset(data, first)] & 4) != 0)
			return null;
		// skip the fields stored before the reference
		int offset = first;
		offset += dataOffset(data, first);
		offset += packedLongLen(data,offset);
		offset += packedIntLen(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0)
			offset += packedIntLen(data,offset);
		// Four fixed longs: the Namebase reference, the fields readRef and readNextRef read, and
		// the index reference.
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		assert offset<last;
		// Presence comes from the options bit, so the value is resolved without a 0 check.
		long unpacked = unpackLong(data,offset);
		long relative = getRelDiff(unpacked);
		long x = relative + getPageAndSlot();
		Page xpage = getPageFromPS(x);
		int xslot = getSlotFromPS(x);
		return VersionRootList.fromSlot(xpage, xslot);
	}

	@Override
	public VersionRootList getReference2()
	{
		// Checked read.
		checkReadAuthority();
		return readReference2();
	}

	private VersionRootList getReferenceUnchecked() {
		return readReference2();
	}

	@Override
	public void setReference(VersionRootList ref)
	{
		// Checks write authority before writeReference stores ref.
		checkWriteAuthority();
		writeReference( ref );
	}

	public void storeReference(VersionRootList ref_DataFile)
	{
		// Unchecked; OwnerFieldsReader stores the streamed object here.
		writeReference( ref_DataFile );
	}

	private String readString2()
	{
		// Reads the string getEncoding exposes: null when flags bit 0x80 is set, otherwise the
		// length-prefixed string after the optional getReference2 long.
		checkInterrupt();

		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(x);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}

		// An absent string returns before any field is walked.
		if (isLongValue(data, first) || (data[first + flagsOffset(data, first)] & 0x80) != 0) {
			return null;
		}
		// skip the fields stored before the string
		int offset = first;
		offset += dataOffset(data, first);
		offset += packedLongLen(data, offset);
		offset += packedIntLen(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0)
			offset += packedIntLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		// The getReference2 long is skipped only when options bit 0x04 says it is stored.
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0)
			offset += packedLongLen(data,offset); // offset of reference2
		assert offset<last;
		int stringlength = unpackInt(data,offset);
		offset += packedIntLen(stringlength);
		int stringend = offset + stringlength;
		assert offset <= last;
		assert stringend <= last;
		// A zero first byte with a positive length marks a big-string id.
		if (data[offset] == 0 && stringend > offset) {
			assert stringend - offset == 8;
			long bid = getBigStringId(data, offset);
			return unpackBigString(getSession(), bid);
		}

		return Page.decodeString(data, offset, stringend);
	}

	@Override
	public String getEncoding()
	{
		// Checks read authority first.
		checkReadAuthority();
		return readString2();
	}

	private String readStringUnchecked()
	{
		return readString2();
	}

	private void writeString(String value)
	{
		// Replaces the flags-0x80 string with the same null, inline and big-string rules as
		// writeLabel; it sits after the optional getReference2 long.
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(x);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}
		// offset of the stored string, 0 while it is not located
		int offset = 0;
		// oldlen 0 and offset 0 mark an absent string; bigString keeps a previous big-string id.
		int oldlen = 0;
		// id of the big string stored so far, 0 if none
		long bigString = 0;


		// Flags bit 0x80 clear means old bytes exist and must be measured.
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x80) == 0) {
			offset = first;
			offset += dataOffset(data, first);
			offset += packedLongLen(data, offset);
			offset += packedIntLen(data,offset);
			if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0) {
				offset += packedIntLen(data,offset) + unpackInt(data,offset);
			}

			if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0) {
				offset += packedIntLen(data,offset) + unpackInt(data,offset);
			}
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0) {
				offset += packedLongLen(data,offset);
			}
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0) {
				offset += packedLongLen(data,offset);
			}
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0) {
				offset += packedIntLen(data,offset);
			}
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0) {
				offset += packedLongLen(data,offset);// offset of reference2
			}
			int stringlengthlength;
			assert offset<last;
			int stringlength = unpackInt(data,offset);
			int stringstart = offset + (stringlengthlength = packedIntLen(stringlength));
			// oldlen covers prefix and payload.
			oldlen = stringlengthlength + stringlength;
			assert stringlength>=0;
			assert stringstart <= last;
			// A zero first byte with a positive length marks a big-string id of exactly 8 bytes.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				bigString = getBigStringId(data, stringstart);
			}
		} else {
			// When isRelocated reports true the record is resolved again before the bit is
			// cleared.
			if (isRelocated()) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				o = getOffset(data, slot);
				first = Page.readUnsignedShort(data, o);
				last = Page.readUnsignedShort(data, o - 2);
				if (last <= first) {
					throw new MinetraException(104, getClass().getName()+"("+ getPageid()+", "+getSlot()+")");
				}
				if (data[first] <= -127) {
					// not on the correct page, fetch original
					long x = ( data[first] == -128)
					       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
					       : getForwardedOid();
					page = getPageFromPS(x);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(x);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					o = getOffset(data, slot);
					first = Page.readUnsignedShort(data, o);
					last = Page.readUnsignedShort(data, o - 2);
					assert last > first;
				}
			}
			data[first + flagsOffset(data, first)] &= ~0x80;   // make it non-null
		}
		// The bit is clear here; a null value sets it again and removes the old bytes.
		if (value == null) {
			// Set the flag indicating that the string is null
			data[first + flagsOffset(data, first)] |= 0x80;

			if (oldlen != 0) {
				shrinkObject(data, slot, offset, oldlen);
			}
		} else {
			// offset 0 means the string was absent; the walk repeats from the record start to find
			// where it goes.
			if (offset == 0) {
				offset = first;
				offset += dataOffset(data, first);
				offset += packedLongLen(data, offset);
				offset += packedIntLen(data,offset);
				if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0) {
					offset += packedIntLen(data,offset) + unpackInt(data,offset);
				}

				if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0) {
					offset += packedIntLen(data,offset) + unpackInt(data,offset);
				}
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0) {
					offset += packedLongLen(data,offset);
				}
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0) {
					offset += packedLongLen(data,offset);
				}
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0) {
					offset += packedIntLen(data,offset);
				}
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0) {
					// offset of reference2
					offset += packedLongLen(data,offset);
				}
			}
			int len;
			len = Page.encodedLength(value);
			// strings longer than an eighth of a page are stored as big strings
			boolean isBigString = false;
			// Example: a page size of 4096 gives 512; 600 encoded bytes become a big string with
			// an 8-byte payload.
			if (len > getPageSize() / 8) {
				isBigString = true;
				len = 8;
			}
			int stringlength = len;
			int intlen = packedIntLen(stringlength);
			// len now includes the prefix and compares directly with oldlen.
			len += intlen;
			if (len < oldlen) {
				shrinkObject(data, slot, offset, oldlen - len);
			} else if (len > oldlen) {
				// When enlarge returns true the record is located again and the saved distance
				// restores the offset.
				if (enlarge(data, slot, offset, len - oldlen)) {
					int o_aps = offset - first;           // save relative offset
					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					o = getOffset(data, slot);
					first = Page.readUnsignedShort(data, o);
					last = Page.readUnsignedShort(data, o - 2);
					if (last <= first)
					{
						throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
					}
					if (data[first] <= -127) {
						// not on the correct page, fetch original
						long x = ( data[first] == -128)
						       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
						       : getForwardedOid();
						page = getPageFromPS(x);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(x);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						o = getOffset(data, slot);
						first = Page.readUnsignedShort(data, o);
						last = Page.readUnsignedShort(data, o - 2);
						assert last > first;
					}
					offset = first + o_aps;
				}
			}
			// For a big string the stored length is 8.
			packInt(data, offset, stringlength);
			offset += intlen;
			if (isBigString) {
				if (bigString != 0) {
					// We want a big string, and there was one.
					repackBigString(getSession(), getOwnerId(), bigString, value);
				} else {
					// We want a big string, but there wasn't one.
					long id = packBigString(getSession(), getOwnerId(), value);
					// The writable buffer is requested again from page before the new id is
					// stored.
					setBigStringId(page.getDataReadWrite(), offset, id);
				}
			} else {
				if (bigString != 0) {
					// We didn't want a big string, but there was one.
					deleteBigString(getSession(), getOwnerId(), bigString);
					// Buffer requested again after the big string is deleted.
					data = page.getDataReadWrite();
				}
				Page.writeString(data, offset, value);
			}
		}
	}

	public void setEncoding(String value)
	{
		// Checks write authority first.
		checkWriteAuthority();
		writeString( value );
	}

	private void writeStringUnchecked(String value)
	{
		writeString( value );
	}

    // from the piece DataFile.7.java
    /**
     * Read the value of a integer field.
     * @return the value.
     */
    private int readIntFieldOffset() {
        // The int is always present, right after the flags-0x80 string when that string is stored.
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
        // -0x7f is -127, so this is the same forward test as elsewhere; 0x1b below is 27.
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
        // The flags-0x80 string is skipped only when stored.
        if (!isLongValue(data, start) &&
            (data[start + flagsOffset(data, start)] & 0x80) == 0) {
            fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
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
        return readIntFieldOffset();
    }

    /**
     * Update the value of a integer field.
     * @param newValue the new value.
     */
    private void writeIntField(final int newValue) {
        // Walks to the same fixed int as readIntFieldOffset and resizes it; OwnerFieldsReader
        // writes the streamed int here through setIntFieldUnchecked.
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
        // Old and new packed sizes decide shrink, enlarge or in-place overwrite.
        final int oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(newValue);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // The distance from start is kept across the new lookup after a move.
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
        packInt(data, fo, newValue);
    }

    /**
     * Update the value of a integer field.
     * @param newValue the new value.
     */
    protected void setIntField(final int newValue) {
        // Checks write authority first.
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
        // Null when flags bit 0x10 is set; otherwise skips past the fixed int and reads the
        // length-prefixed string after it.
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
            // Skips the fixed int read by readIntFieldOffset.
            fo += packedIntLen(data, fo);
            assert fo < end;
            final int stringlength = unpackInt(data, fo);
            fo += packedIntLen(stringlength);
            final int stringend = fo + stringlength;
            assert fo <= end;
            assert stringend <= end;
            // A zero first byte with a positive length marks a big-string id.
            if (data[fo] == 0 && stringend > fo) {
                assert stringend - fo == 8;
                final long stringId = getBigStringId(data, fo);
                return unpackBigString(getSession(), stringId);
            }
            return Page.decodeString(data, fo, stringend);
        }
        // Absent string.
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
        // Replaces the flags-0x10 string, which follows the fixed int, with the same null, inline
        // and big-string rules as writeLabel.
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
        // fs 0 marks an absent string; wasBigString keeps a previous big-string id.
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
            // Skips the fixed int; fs is the string's length prefix.
            fo += packedIntLen(data, fo);
            fs = fo;
            assert fs < end;
            final int stringlength = unpackInt(data, fs);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = fs + stringlengthlength;
            // oldlen covers prefix and payload.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // When isRelocated reports true the record is resolved again before the bit is
            // cleared.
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
            // Clears flags bit 0x10; a null value sets it again below.
            data[start + flagsOffset(data, start)] &= ~0x10;
        }
        if (newValue == null) {
            // Null leaves only the bit set; the old bytes are removed.
            data[start + flagsOffset(data, start)] |= 0x10;
            if (oldlen != 0)
                shrinkObject(data, slot, fs, oldlen);
        } else {
            // fs 0 means the string was absent; the walk repeats to find its insertion point.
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
            // Example: a page size of 2048 gives 256; a 300-byte string becomes a big string.
            if (len > getPageSize()/8) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
                shrinkObject(data, slot, fs, oldlen - len);
            else if (len > oldlen) {
                // When enlarge returns true the record is located again and relative restores fs.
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
            // For a big string the stored length is 8.
            packInt(data, fs, stringlength);
            fs += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, newValue);
                else {
                    final long stringId = packBigString(getSession(), getOwnerId(), newValue);
                    // The new id goes right after the prefix in the freshly requested buffer.
                    setBigStringId(slotpage.getDataReadWrite(), fs, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Buffer requested again after deletion.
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
        writeStringField(newValue);
    }

    /**
     * Update the value of a string field. The Object is not checked.
     * @param newValue the new value.
     */
    private void setStringFieldUnchecked(final String newValue) {
        writeStringField(newValue);
    }

    /**
     * Read the value of a nullable string field.
     * @return the value.
     */
    private String readNullableStringField() {
        // Null when flags bit 0x08 is set; otherwise skips the fixed int and the flags-0x10 string
        // when stored, and reads the string after them.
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
            // Skips the fixed int.
            fo += packedIntLen(data, fo);
            // Skips the flags-0x10 string only when stored.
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
            // A zero first byte with a positive length marks a big-string id.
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
        // Checks read authority first.
        checkReadAuthority();
        return readNullableStringField();
    }

    // from the piece DataFile.8.java
  private String getValueText() {

    // Reads without an authority check.
    return readNullableStringField();
  }

	private void writeStringValue(final String value) {

			// Writes the flags-0x08 string with the same null, inline and big-string rules as the
			// other string writers; OwnerFieldsReader calls it directly with a streamed value.
			Page slotpage = getPage();
			byte data[] = slotpage.getDataReadWrite();
			int slot = getSlot();
			int offset = getOffset(data, slot);
			int start = Page.readUnsignedShort(data, offset);
			int end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			// The object has been forwarded to another slot.
			if (data[start] <= -127) {
				final long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				}
				else {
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
			// fo 0 marks an absent string; wasBigString keeps a previous big-string id.
			int oldlen = 0;
			int fo = 0;
			long wasBigString = 0;
			// Flags bit 0x08 clear means bytes exist to be measured.
			if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
				// Skip the fields stored before the string.
				int fs = start;
				fs += dataOffset(data, start);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
					fs += packedIntLen(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedIntLen(data, fs);
				// Skips the flags-0x10 string when stored.
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}

				fo = fs;
				assert fo < end;

				//String
				final int stringlength = unpackInt(data,  fo);
				final int stringlengthlength = packedIntLen(stringlength);
				final int stringstart = fo + stringlengthlength;
				// oldlen covers prefix and payload.
				oldlen = stringlengthlength + stringlength;
				assert stringlength >= 0;
				assert stringstart <= end;
				// A zero first byte with a positive length marks a big-string id of 8 bytes.
				if (data[stringstart] == 0 && stringlength > 0) {
					assert stringlength == 8 : stringlength;
					wasBigString = getBigStringId(data, stringstart);
				}
			}
			else {
				// When isRelocated reports true the record is resolved again before the bit is
				// cleared.
				if (isRelocated()) {
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if (data[start] <= -127) {
						final long refps;
						if (data[start] == -128) {
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						}
						else {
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
				}
				// Clears flags bit 0x08; a null value sets it again below.
				data[start + flagsOffset(data, start)] &= ~8;
			}
			if (value == null) {
				data[start + flagsOffset(data, start)] |= 8;
				if (oldlen != 0) {
					shrinkObject(data, slot, fo, oldlen);
				}
			}
			else {
				// fo 0 means the string was absent; the walk repeats to find where it goes.
				if (fo == 0) {
					// Skip the fields stored before the string.
					int fs = start;
					fs += dataOffset(data, start);
					fs += packedLongLen(data, fs);
					fs += packedIntLen(data, fs);
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
						fs += packedLongLen(data, fs);
					}
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
						fs += packedLongLen(data, fs);
					}
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
						fs += packedIntLen(data, fs);
					}
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
						fs += packedLongLen(data, fs);
					}
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					fs += packedIntLen(data, fs);
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					fo = fs;
				}
				int len = Page.encodedLength(value);
				boolean bigString = false;
				if (len > getPageSize() / 8) {
					// Large strings are stored apart; only their 8-byte id is kept inline.
					bigString = true;
					len = 8;
				}
				final int stringlength = len;
				final int stringlengthlength = packedIntLen(stringlength);
				// newlen includes the prefix so it compares with oldlen.
				final int newlen = len + stringlengthlength;
				if (newlen < oldlen) {
					shrinkObject(data, slot, fo, oldlen - newlen);
				}
				else {
					if (newlen > oldlen) {
						// When enlarge returns true the record is located again and relative
						// restores fo.
						if (enlarge(data, slot, fo, newlen - oldlen)) {
							final int relative = fo - start;
							// The object was moved while enlarging; locate it again.
							slotpage = getPage();
							data = slotpage.getDataReadWrite();
							slot = getSlot();
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							if (end <= start) {
								throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
							}
							if (data[start] <= -127) {
								final long refps;
								if (data[start] == -128) {
									refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
								}
								else {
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
				}
				// For a big string the stored length is 8.
				packInt(data,  fo, stringlength);
				fo += stringlengthlength;
				if (bigString) {
					if (wasBigString != 0) {
						repackBigString(getSession(), getOwnerId(), wasBigString, value);
					}
					else {
						final long stringId = packBigString(getSession(), getOwnerId(), value);
						// The new id goes right after the prefix.
						setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
					}
				}
				else {
					if (wasBigString != 0) {
						deleteBigString(getSession(), getOwnerId(), wasBigString);
						// Buffer requested again after the old big string is deleted.
						data = slotpage.getDataReadWrite();
					}
					Page.writeString(data, fo, value);
				}
			}
		}

  protected void setStringChecked(final String value) {
    // Checks write authority first.
    checkWriteAuthority();
    writeStringValue(value);
  }

	private Version2 readReference() {
		
		// Reads the fixed packed long after the flags-0x08 string as a Version2; 0 yields null.
		checkInterrupt();

		byte data[];
		int start, end;
		Page slotpage = getPage();
		int slot;

		data = slotpage.getDataReadOnly();
		slot = getSlot();
		int offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// The object has been forwarded to another slot.
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			}
			else {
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
		// Skip the fields stored before the reference.
		int fs = start;
		fs += dataOffset(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
			fs += packedIntLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		// Skips the flags-0x10 string when stored; the flags-0x08 string is skipped next in the
		// same way.
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		//strings.
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		//objectReference.
		assert fs < end;
		// The distance is stored as a packed long; 0 means no reference.
		final long d = unpackLong(data, fs);
		if (d == 0) {
			return null;
		}
		else {
			final long diff = getRelDiff(d);
			final long id = getPageAndSlot() + diff;
			final Page idpage = getPageFromPS(id);
			final int idslot = getSlotFromPS(id);
			return Version2.loadVersion(idpage, idslot);
		}
	}

	/**
	 * Get the value of the node  as a Version reference.
	 */
	@Override
	public Version2 getReference() {

		checkReadAuthority();
		return readReference();
	}

	private Version2 getReferenceInternal() {

		return readReference();
	}

	/**
	 * Set the value of the node as a reference
 	 * @param value Value to set.
	 */
	@Override
	protected void setReferenceChecked(final Version2 value) {

		checkWriteAuthority();
		// Checks write authority before writeReference stores value.
		writeReference(value);
	}

  private String readStringValue() {

		// Null when options bit 0x80 is set; otherwise reads the length-prefixed string after the
		// Version2 long.
		checkInterrupt();

		byte data[];
		int start, end;
		Page slotpage = getPage();
		int slot;

		data = slotpage.getDataReadOnly();
		slot = getSlot();
		int offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// The object has been forwarded to another slot.
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			}
			else {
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
		// Options bit 0x80 clear means the string is stored.
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
			// Skip the fields stored before the string.
			int fs = start;
			fs += dataOffset(data, start);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
				fs += packedIntLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
				fs += packedLongLen(data, fs);
			}
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedIntLen(data, fs);
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			//strings.
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			//objectReference.
			fs += packedLongLen(data, fs);

			assert fs < end;
			
			//String
			final int stringlength = unpackInt(data,  fs);
			// The payload starts after the prefix's packed bytes.
			fs += packedIntLen(stringlength);
			final int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if (data[fs] == 0 && stringend > fs) {
				// Large strings are stored apart; only their 8-byte id is kept inline.
				assert stringend - fs == 8;
				final long stringId = getBigStringId(data, fs);
				final String string = unpackBigString(getSession(), stringId);
				return string;
			}

			final String value = Page.decodeString(data, fs, stringend);
			return value;
		}
		else {
			// Absent string.
			return null;
		}
	}

  /**
   * Get the value of the node as a string.
   *
   * @return the string value, possibly null
   */
  protected String getString() {

    checkReadAuthority();
    return readStringValue();
  }

	private String getStringInternal() {

		return readStringValue();
	}

    // from the piece DataFile.9.java
    // Stores the length-prefixed string field; long values are moved to a separate big string.
    private void setStoredString(String value) {
        // Writes the options-0x80 string, which follows the Version2 long, with the same null,
        // inline and big-string rules; setStringInternal passes OwnerFieldsReader's streamed value
        // here.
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
        // oldlen and stringOffset 0 mark an absent string; wasBigString keeps a previous id.
        int oldlen = 0;
        int stringOffset = 0;
        long wasBigString = 0;
        if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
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
            // Skips the Version2 long; the string's prefix comes next.
            cursor += packedLongLen(data, cursor);
            stringOffset = cursor;
            assert stringOffset < end;
            int stringlength = unpackInt(data, stringOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = stringOffset + stringlengthlength;
            // oldlen covers prefix and payload.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte with a positive length marks a big-string id.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // When isSealed reports true the record is resolved again before the options byte
            // changes.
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
            // Clears options bit 0x80; a null value sets it again below.
            data[start + optionsOffset(data, start)] &= ~0x80;
        }
        if (value == null) {
            // Null leaves only the absence bit; any old bytes are removed.
            data[start + optionsOffset(data, start)] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, stringOffset, oldlen);
            }
        } else {
            // stringOffset 0 means the string was absent; the walk repeats to find its insertion
            // point.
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
                // Example: a page size of 4096 gives 512; a 513-byte string stores 8 payload bytes
                // inline.
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len now includes the prefix.
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, stringOffset, oldlen - len);
            } else if (len > oldlen) {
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
            // For a big string the stored length is 8.
            packInt(data, stringOffset, stringlength);
            stringOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId =
                        packBigString(getSession(), getOwnerId(), value);
                    // The new id is stored after the prefix.
                    setBigStringId(slotPage.getDataReadWrite(), stringOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Buffer requested again after deletion.
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, stringOffset, value);
            }
        }
    }

    protected void setStringChecked2(String value) {
        // Checks write authority first.
        checkWriteAuthority();
        setStoredString(value);
    }

    private void setStringInternal(String value) {
        // Unchecked; OwnerFieldsReader uses this form.
        setStoredString(value);
    }

    // Reads the trailing string field, which runs up to the end of the object.
    private String readStoredString() {
        // Null when options bit 0x10 is set; otherwise walks every earlier field, including the
        // options-0x80 string when stored, and takes the rest of the record as the string.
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
            // Skips the Version2 long.
            cursor += packedLongLen(data, cursor);

            // Skips the options-0x80 string when stored.
            if (!hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // No prefix: the string's length is the record end minus cursor.
            int stringend = end;
            assert cursor <= end;
            assert stringend <= end;
            // Exactly 8 bytes starting with zero are read as a big-string id.
            if (data[cursor] == 0 && stringend > cursor) {
                assert stringend - cursor == 8;
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    protected String readStringChecked2() {
        // Checks read authority first.
        checkReadAuthority();
        return readStoredString();
    }

    private String readStringInternal() {
        return readStoredString();
    }

    // Stores the trailing string field, which runs up to the end of the object without a length prefix.
    private void setOptionalString(String value) {
        // Replaces the trailing string: its old length is the record end minus its start and the
        // new one has no prefix, so shrinkObject and enlarge act on payload bytes only.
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
        // oldlen and stringOffset 0 mark an absent string.
        int oldlen = 0;
        int stringOffset = 0;
        long wasBigString = 0;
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
            // The length is taken from the record end, not from a prefix.
            int stringlength = end - stringOffset;
            int stringstart = stringOffset;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte with a positive length marks a big-string id.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // When isSealed reports true the record is resolved again before the options byte
            // changes.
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
            // Clears options bit 0x10; a null value sets it again below.
            data[start + optionsOffset(data, start)] &= ~0x10;
        }
        if (value == null) {
            data[start + optionsOffset(data, start)] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, stringOffset, oldlen);
            }
        } else {
            // stringOffset 0 means the string was absent; the walk repeats to find where it
            // starts.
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
            // Example: an old payload of 20 bytes and a new one of 12 make shrinkObject remove 8
            // at stringOffset; there is no prefix to adjust.
            if (len < oldlen) {
                shrinkObject(data, slot, stringOffset, oldlen - len);
            } else if (len > oldlen) {
                // When enlarge returns true the record is located again and relative restores
                // stringOffset.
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
            // Nothing is packed before the payload: the record end marks where it stops.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    final long stringId =
                        packBigString(getSession(), getOwnerId(), value);
                    // The id is stored directly at stringOffset.
                    setBigStringId(slotPage.getDataReadWrite(), stringOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Buffer requested again after deletion.
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, stringOffset, value);
            }
        }

    }

    // from the piece DataFile.10.java
  protected void setValueChecked(String s)
  {
    // Checks write authority before setting the trailing string.
    checkWriteAuthority();
    setOptionalString(s);
  }

  private void assignValue(String value)
  {
    // Unchecked; OwnerFieldsReader uses this form.
    setOptionalString(value);
  }

  public DomDocument cloneIntoSession(Session session)
  {
    // Flushes this page, then opens the same page id in session and wraps the same slot there.
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());

    // A version context set on this object carries over to the clone.
    if(getVersion() != null)
    {
      return forPageVersion(clonePage, getSlot(), getVersion());
    }
    return forPage(clonePage, getSlot());
  }

  /**
   * Writes the stored record of this object; the fields behind the first
   * referenced object are written by the chain of frames pushed on the stack.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
  {
    // The segment id goes first; deserializeFields reads it back to choose the segment for the new
    // page.
    java_serializer.writeString(getSegmentRef().getId());


    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int prev = Page.readUnsignedShort(bytes, offset - 2);
    int end = prev;
    if(end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // the record was moved: follow the forward reference
    if(bytes[start] <= -127)
    {
      long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refPS);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPS);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      prev = Page.readUnsignedShort(bytes, offset - 2);
      end = prev;
      assert end > start;
    }

    // j walks the record in layout order; each field below is either copied out or stepped over.
    int j = start;

    // The header bytes go out unchanged; deserializeFields reads them to learn which fields
    // follow.
    if(!isCompact(bytes, start))
    {
      int i1 = bytes[j];
      java_serializer.writeByte((byte)i1);
      j++;
    }

    if(!isLongValue(bytes, start))
    {
      int k1 = bytes[j];
      java_serializer.writeByte((byte)k1);
      j++;
    }

    if(!hasNoChildren(bytes, start))
    {
      int l1 = bytes[j];
      java_serializer.writeByte((byte)l1);
      j++;
    }

    {
      // The id is copied as raw packed bytes.
      assert j < end;
      int l1 = packedLongLen(bytes, j);
      java_serializer.writeRawBytes(bytes, j, l1);
      j += l1;
    }

    {
      // The options int is copied as raw packed bytes.
      assert j < end;
      int i2 = packedIntLen(bytes, j);
      java_serializer.writeRawBytes(bytes, j, i2);
      j += i2;
    }

    // Label and description go out as UTF-8 bytes or, for big strings, through serializeBigString.
    if(!isLongValue(bytes, start))
    {
      if((bytes[start + flagsOffset(bytes, start)] & 64) == 0)
      {
        assert j < end;
        int i2 = unpackInt(bytes, j);
        j += packedIntLen(i2);
        assert j <= end;
        // A zero first byte with a positive length marks a big-string id.
        if(bytes[j] == 0 && i2 > 0)
        {
          assert i2 == 8;
          long symbolid = getBigStringId(bytes, j);
          serializeBigString(java_serializer, getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, j, i2);
        }
        // j moves past the payload either way, 8 bytes for a big-string id.
        j += i2;
      }

      // The description is left out of the stream when flags bit 0x20 is set.
      if((bytes[start + flagsOffset(bytes, start)] & 32) == 0)
      {
        assert j < end;
        int i2 = unpackInt(bytes, j);
        j += packedIntLen(i2);
        assert j <= end;
        if(bytes[j] == 0 && i2 > 0)
        {
          assert i2 == 8;
          long symbolid = getBigStringId(bytes, j);
          serializeBigString(java_serializer, getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, j, i2);
        }
        j += i2;
      }
    }

    {
      // The three fixed longs are stepped over and not written; deserializeFields does not read
      // them either.
      long longBoolean1 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean1);

      long longBoolean2 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean2);

      long longBoolean3 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean3);
    }

    // When the sibling reference exists its map object goes out before the remaining fields:
    // ObjectSerializeStep is placed above CollectionReadFrame, which resumes at j.
    if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 64) == 0)
    {
      long longBoolean1 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean1);
      long diff = getRelDiff(longBoolean1);
      long ps = getPageAndSlot() + diff;
      Page page = getPageFromPS(ps);
      int slot_nr = getSlotFromPS(ps);
      PersistentHashMap aProxy = PersistentHashMap.forSlot(page, slot_nr);

      stack = new CollectionReadFrame(slotpage, start, end, j, stack);

      stack = new ObjectSerializeStep(aProxy, stack);
    }
    else
    {
      // No sibling: CollectionReadFrame resumes directly.
      stack = new CollectionReadFrame(slotpage, start, end, j, stack);
    }
    return stack;
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
  {
    // addSpecialOwnerObjects runs first, then each referenced object is passed to addReference
    // with the shared seen set and work collection, and addNonXodObjectReferences runs last.
    addSpecialOwnerObjects(seen);
    ChildNodeRef object = getFirstChildRef();
    addReference(seen, objectsToProcess, object);
    ChildNodeRef object1 = getLastChildRef();
    addReference(seen, objectsToProcess, object1);
    ParentRef object2 = getParentRef();
    addReference(seen, objectsToProcess, object2);
    PersistentHashMap object3 = getSiblingRef();
    addReference(seen, objectsToProcess, object3);
    ShortMapEntry object4 = getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, object4);
    DocumentRecord object5 = getDocumentRecord();
    addReference(seen, objectsToProcess, object5);
    LinkedNodeRef object6 = getNextLinkRef();
    addReference(seen, objectsToProcess, object6);
    LinkedNodeRef object7 = getPreviousLinkRef();
    addReference(seen, objectsToProcess, object7);
    IndexLeafNode object8 = getIndexRef();
    addReference(seen, objectsToProcess, object8);
    VersionRootList object9 = getStoredReference();
    addReference(seen, objectsToProcess, object9);
    DocumentExtension object10 = getExtension();
    addReference(seen, objectsToProcess, object10);
    addNonXodObjectReferences(seen, objectsToProcess);
  }

  @Override
  public StoredObject cloneObjectTo(Session session)
  {
    // Cloning delegates to cloneIntoSession.
    return cloneIntoSession(session);
  }

  /**
   * Second serialization stage: resumes at the position handed in, kept in freeSlots, and
   * serializes the node-link object when options bit 0x20 is clear.
   */
  private class CollectionReadFrame extends PageSlotBase
  {
    CollectionReadFrame(Page slotpage, int start, int end, int j, SerialFrame stack)
    {
      super(slotpage, start, end, j, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      // The buffer is read afresh from slotPage at each stage.
      byte[] bytes = slotPage.getDataReadOnly();
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 32) == 0)
      {
        {
          // The distance is decoded against the enclosing object's page-and-slot.
          long longBoolean1 = unpackLong(bytes, freeSlots);
          freeSlots += packedLongLen(longBoolean1);
          long diff = getRelDiff(longBoolean1);
          long ps = DataFile.this.getPageAndSlot() + diff;
          Page page = DataFile.this.getPageFromPS(ps);
          int slot_nr = getSlotFromPS(ps);
          ShortMapEntry aProxy = ShortMapEntry.of(page, slot_nr);

          // ObjectSerializeStep is placed above IndexLinkWriter, which resumes after the link.
          stack = new IndexLinkWriter(slotPage, start, end, freeSlots, stack);
          stack = new ObjectSerializeStep(aProxy, stack);
        }
      }
      else
      {
        // No node link: IndexLinkWriter resumes directly.
        stack = new IndexLinkWriter(slotPage, start, end, freeSlots, stack);
      }
      return stack;
    }
  }

  /**
   * Third stage: copies the stored int raw when present, steps over the four fixed longs, and
   * serializes the object behind the fourth, the index reference.
   */
  private class IndexLinkWriter extends PageSlotBase
  {
    IndexLinkWriter(Page slotpage, int start, int end, int j, SerialFrame stack)
    {
      super(slotpage, start, end, j, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();
      // Options bit 0x08 clear means the stored int is present.
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
      {
        {
          assert freeSlots < end;
          int i3 = packedIntLen(bytes, freeSlots);
          java_serializer.writeRawBytes(bytes, freeSlots, i3);
          freeSlots += i3;
        }
      }

      {
        // The first three of the four fixed longs are stepped over without being written.
        long longBoolean1 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean1);

        long longBoolean2 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean2);

        long longBoolean3 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean3);

        long longBoolean4 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean4);

        IndexLeafNode value;
        // 0 means no index reference; a null value still goes to ObjectSerializeStep, and
        // ObjectReadFrame always reads a type byte at this point, treating -128 as none.
        if(longBoolean4 != 0)
        {
          long diff = getRelDiff(longBoolean4);
          long ps = DataFile.this.getPageAndSlot() + diff;
          Page page = DataFile.this.getPageFromPS(ps);
         int slot_nr = getSlotFromPS(ps);
          value = IndexLeafNode.forSlot(page, slot_nr);
        }
        else
        {
          value = null;
        }

        // ListReadFrame resumes after the four longs.
        stack = new ListReadFrame(slotPage, start, end, freeSlots, stack);
        stack = new ObjectSerializeStep(value, stack);
      }

      return stack;
    }
  }

  /**
   * Fourth stage: serializes the getReference2 object when options bit 0x04 is clear, then hands
   * on to FieldsWriter.
   */
  private class ListReadFrame extends PageSlotBase
  {
    ListReadFrame(Page slotpage, int start, int end, int j, SerialFrame stack)
    {
      super(slotpage, start, end, j, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();

      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 4) == 0)
      {
        {
          long longBoolean1 = unpackLong(bytes, freeSlots);
          freeSlots += packedLongLen(longBoolean1);
          long diff = getRelDiff(longBoolean1);
          long ps = DataFile.this.getPageAndSlot() + diff;
          Page page = DataFile.this.getPageFromPS(ps);
          int slot_nr = getSlotFromPS(ps);
          VersionRootList aProxy = VersionRootList.forSlot(page, slot_nr);

          // ObjectSerializeStep is placed above FieldsWriter.
          stack = new FieldsWriter(slotPage, start, end, freeSlots, stack);
          stack = new ObjectSerializeStep(aProxy, stack);
        }
      }
      else
      {
        stack = new FieldsWriter(slotPage, start, end, freeSlots, stack);
      }
      return stack;

    }
  }

  /**
   * Last stage: writes the remaining strings and the fixed int in layout order, skips the Version2
   * long, then runs serializePostProcess and serializeOwnerFields.
   */
  private class FieldsWriter extends PageSlotBase
  {
    FieldsWriter(Page slotpage, int start, int end, int freeSlots, SerialFrame stack )
    {
      super(slotpage, start, end, freeSlots, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();

      // The flags-0x80 string.
      if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 128) == 0)
      {
        assert freeSlots < end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        // A zero first byte with a positive length marks a big-string id.
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // The fixed int is copied as raw packed bytes.
      assert freeSlots < end;
      int intSize = packedIntLen(bytes, freeSlots);
      java_serializer.writeRawBytes(bytes, freeSlots, intSize);
      freeSlots += intSize;

      // The flags-0x10 string.
      if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 16) == 0)
      {
        assert freeSlots < end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // The flags-0x08 string.
      if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0)
      {
        assert freeSlots <  end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // The Version2 long is stepped over, not written.
      long intSize2 = unpackLong(bytes, freeSlots);
      freeSlots += packedLongLen(intSize2);

      // The options-0x80 string.
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 128) == 0)
      {
        assert freeSlots < end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // the last string field runs up to the end of the record
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 16) == 0)
      {
        // The length is the record end minus the position, as in readStoredString.
        int stringSize = end - freeSlots;
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // Owner-level data follows the record's own fields in the stream.
      DataFile.this.serializePostProcess(java_serializer);
      DataFile.this.serializeOwnerFields(java_serializer);

      return stack;
    }
  }

  /**
   * Rebuilds the stored record from the stream; the fields behind the first
   * referenced object are read by the chain of steps pushed on the stack.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
          throws IOException
  {
    // Reads back what serializeFields wrote, in the same order: segment id, header bytes, id,
    // options, label and description, then a chain of steps for the fields behind each referenced
    // object. Fields that serializeFields steps over are not read.
    String seg_id = deserializer.readString();
    SegmentBase segment = deserializer.getNodeById(seg_id);

    // sflags holds the type, flags and options bytes; every later step shares it and bytepos.
    byte[] sflags = new byte[3];
    int[] bytepos = new int[3];


    // bytepos ends as {0, 1, 2}, so index 1 is the flags byte and index 2 the options byte in
    // every later test.
    sflags[bytepos[0] = 0] = deserializer.readByte();
    sflags[bytepos[1] = 1] = deserializer.readByte();
    sflags[bytepos[2] = 2] = deserializer.readByte();

    // number of fields present in the record, as given by the flags
    int byteSize = 3;
    // One byte per field: unconditional for fixed fields, conditional on a clear absence bit for
    // ten optional ones. Example: all ten bits set gives 3 + 11 = 14, the size create gives with
    // one-byte id and options and no stored int; all clear gives 24.
    byteSize++;
    byteSize++;
    byteSize += (sflags[bytepos[1]] & 64) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[1]] & 32) == 0 ? 1 : 0;
    byteSize++;
    byteSize++;
    byteSize++;
    byteSize += (sflags[bytepos[2]] & 64) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[2]] & 32) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[2]] & 8) == 0 ? 1 : 0;
    byteSize++;
    byteSize++;
    byteSize++;
    byteSize++;
    byteSize += (sflags[bytepos[2]] & 4) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[1]] & 128) == 0 ? 1 : 0;
    byteSize++;
    byteSize += (sflags[bytepos[1]] & 16) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[1]] & 8) == 0 ? 1 : 0;
    byteSize++;
    byteSize += (sflags[bytepos[2]] & 128) == 0 ? 1 : 0;

    Session session = deserializer.getSession();
    // Page type 3, as create uses for non-temporary records.
    Page page = session.getFreePage(segment, 3);
    byte[] bytes = initializeOwnerPage(page, byteSize, 4);
    int offset = getOffset(bytes, 0);
    int pos = Page.readUnsignedShort(bytes, offset);

    // The header bytes are copied before any setter runs, so the writers see which fields are
    // absent.
    for(int i = 0; i < 3; i++)
    {
      bytes[pos + i] = sflags[i];
    }

    // This object now points at slot 0 of the new page; every writer below locates the record
    // through it.
    setPageAndSlot(page, 0);


    // pushOwner here pairs with popOwner at the end of OwnerFieldsReader.
    deserializer.pushOwner(this);

    long segmentRefOid = deserializer.readLong();
    // The id is written with the checked setter.
    this.setIdInternal(segmentRefOid);

    int type_code = deserializer.readInt();
    // The streamed type code is written to the options int.
    writeIntValue(type_code);

    // The label is read only when flags bit 0x40 was clear on the sending side.
    if((sflags[bytepos[1]] & 64) == 0)
    {
      String name = deserializer.readString();
      writeStringUnchecked2(name);
    }

    if((sflags[bytepos[1]] & 32) == 0)
    {
      String value = deserializer.readString();
      writeNodeValueUnchecked(value);
    }

    // Sibling map: options bit 0x40 clear means a type byte follows; -128 then means none.
    if((sflags[bytepos[2]] & 64) == 0)
    {
      int typecode = deserializer.readByte();
      if(typecode == -128)
      {
        stack = new ReferenceLinkReader(null, sflags, bytepos, stack);
      }
      else
      {
        // A placeholder map is built from the type code; ObjectDeserializeStep is placed above
        // ReferenceLinkReader, which later stores it with setSiblingRef.
        PersistentHashMap nl = PersistentHashMap.forDeserialization(null, 0, typecode);
        stack = new ReferenceLinkReader(nl, sflags, bytepos, stack);
        stack = new ObjectDeserializeStep(nl, stack);
      }
    }
    else
    {
      // Bit set: the stream holds no type byte here.
      stack = new ReferenceLinkReader(null, sflags, bytepos, stack);
    }
    return stack;
  }

  /**
   * Runs after the node-link object: stores it, reads the stored int when options bit 0x08 is
   * clear, then always reads a type byte for the index leaf object.
   */
  private class ObjectReadFrame extends DeserializeStep
  {
    /**
     * The node-link object, or null when none was streamed.
     */
    private final ShortMapEntry permissionsValue;
    private final byte[] flags;
    private final int[] bytePos;

    ObjectReadFrame(ShortMapEntry permlist, byte[] sflags, int [] bytepos, DeserializeStep stack)
    {
      super(stack);
      permissionsValue = permlist;
      flags = sflags;
      bytePos = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (permissionsValue != null)
      {
        DataFile.this.setPermissionsInternalUnprotected(permissionsValue);
      }

      // Options bit 0x08 clear means the stream carries the stored int.
      if ((flags[bytePos[2]] & 8) == 0)
      {
        int ival = deserializer.readInt();
        DataFile.this.setIntField2(ival);
      }

      // Read unconditionally, matching IndexLinkWriter, which always hands an index object or null
      // to ObjectSerializeStep.
      int typecode = deserializer.readByte();
      if(typecode == -128)
      {
        stack = new IndexEntryStep(null, flags, bytePos, stack);
      }
      else
      {
        // A placeholder is built from the type code; ObjectDeserializeStep is placed above
        // IndexEntryStep, which stores it.
        IndexLeafNode lnode = IndexLeafNode.forDeserialization(null, 0, typecode);
        stack = new IndexEntryStep(lnode, flags, bytePos, stack);
        stack = new ObjectDeserializeStep(lnode, stack);
      }
      return stack;
    }
  }

  /**
   * Runs after the sibling map: stores it with setSiblingRef, then reads the node-link type byte
   * when options bit 0x20 is clear.
   */
  private class ReferenceLinkReader extends DeserializeStep
  {
    /**
     * The sibling map, or null when none was streamed.
     */
    private final PersistentHashMap refValue;
    private final byte[] flags;
    private final int[] bytePos;

    ReferenceLinkReader(PersistentHashMap nl, byte[] sflags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      refValue = nl;
      flags = sflags;
      bytePos = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (refValue != null)
      {
        DataFile.this.setSiblingRef(refValue);
      }

      if ((flags[bytePos[2]] & 32) == 0)
      {
        int typecode = deserializer.readByte();
        if(typecode == -128)
        {
          stack = new ObjectReadFrame(null, flags, bytePos, stack);
        }
        else
        {
          // A placeholder is built from the type code; ObjectDeserializeStep is placed above
          // ObjectReadFrame.
          ShortMapEntry permList = ShortMapEntry.ofTyped(null, 0, typecode);
          stack = new ObjectReadFrame(permList, flags, bytePos, stack);
          stack = new ObjectDeserializeStep(permList, stack);
        }
      }
      else
      {
        stack = new ObjectReadFrame(null, flags, bytePos, stack);
      }
      return stack;
    }
  }

  /**
   * Final step: stores the getReference2 object, reads the remaining strings and the fixed int in
   * the order FieldsWriter wrote them, runs the owner post-processing and pops the owner pushed by
   * deserializeFields.
   */
  private class OwnerFieldsReader extends DeserializeStep
  {
    /**
     * The getReference2 object, or null when none was streamed.
     */
    private final VersionRootList linkedValue;
    private final byte[] flags;
    private final int[] bytePos;

    OwnerFieldsReader(VersionRootList lnode, byte[] sflags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      linkedValue = lnode;
      flags = sflags;
      bytePos = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (linkedValue != null)
      {
        DataFile.this.storeReference(linkedValue);
      }

      // The flags-0x80 string, present only when that bit was clear.
      if ((flags[bytePos[1]] & 128) == 0)
      {
        String prefix = deserializer.readString();
        DataFile.this.writePrefixUnchecked(prefix);
      }

      // The fixed int is always in the stream.
      int ival = deserializer.readInt();
      DataFile.this.setIntFieldUnchecked(ival);

      if ((flags[bytePos[1]] & 16) == 0)
      {
        String localName = deserializer.readString();
        DataFile.this.setStringFieldUnchecked(localName);
      }

      if ((flags[bytePos[1]] & 8) == 0)
      {
        String uri = deserializer.readString();
        DataFile.this.writeStringValue(uri);
      }

      // The options-0x80 string, stored through setStringInternal.
      if ((flags[bytePos[2]] & 128) == 0)
      {
        String systemId = deserializer.readString();
        DataFile.this.setStringInternal(systemId);
      }

      // The trailing string, stored through assignValue.
      if ((flags[bytePos[2]] & 16) == 0)
      {
        String publicId = deserializer.readString();
        DataFile.this.assignValue(publicId);
      }

      DataFile.this.deserializePostProcess(deserializer);
      DataFile.this.deserializeOwnerFields(deserializer);
      // Ends the pushOwner from deserializeFields.
      deserializer.popOwner();
      return stack;
    }
  }
}
