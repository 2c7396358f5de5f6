package com.minetra.dom.storage;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.XodObject;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.Doctype;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.LibraryContextNode;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.HashMapImpl;
import com.minetra.xDB_10_5_11.NameBase;
import com.minetra.xDB_10_5_11.Version2;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class PagedDocument extends DomDocument {

    /**
     * Write authority is checked before the record is changed. setStringUnchecked skips that
     * check.
     */
    void setString(String theString) {
        checkWriteAuthority();
        setStoredString2(theString);
    }

    private void setStringUnchecked(String theString) {
        setStoredString2(theString);
    }

    /**
     * Stores theString in the node's record, or removes it when theString is null. Long strings
     * are kept out of line, and the record is shrunk or enlarged to the new size.
     */
    private void setStoredString2(String theString) {
        // Set/change the stored string
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int ofs = getOffset(data, slot);
        int pos = Page.readUnsignedShort(data, ofs);
        int end = Page.readUnsignedShort(data, ofs - 2);

        // An empty or inverted record range is reported as error 104, with the class, page id and
        // slot.
        if (end <= pos) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // If forwarded, then follow the forward pointer
        if (data[pos] <= (byte) (0x81)) {
            long overpos;

            if (data[pos] == (byte) 0x80) {
                // With 0x80 the packed long is a relative difference added to this node's own
                // page-and-slot. Otherwise the forwarded oid is used as is.
                long toid = getRelDiff(unpackLong(data, pos + 1));
                overpos = getPageAndSlot() + toid;
            } else {
                overpos = getForwardedOid();
            }

            page = getPageFromPS(overpos);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(overpos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            ofs = getOffset(data, slot);
            pos = Page.readUnsignedShort(data, ofs);
            end = Page.readUnsignedShort(data, ofs - 2);
            assert end > pos;
        }

        // Pos now points to start of value, slot points to current slot
        // Find the old string value
        int valueSize = 0;
        int valuePos = 0;
        long storedId = 0;

        // This walk runs only for an unversioned record whose value flag bit 8 is clear. It must
        // skip the fields in exactly the stored order. The same sequence appears again below, in
        // serializeFields and in the arraylen count of deserializeFields, so a layout change must
        // be made in every copy.
        if ((!isVersioned(data, pos))
                    && (data[pos + valueOffset(data, pos)] & 8) == 0) {
            int p = pos;
            p += headerSize(data, pos);
            p += packedLongLen(data, p);
            p += packedIntLen(data, p);

            // A clear flag bit means the field is present. Such a field is a packed length
            // followed by that many bytes, so both are skipped.
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x10) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 8) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x20) == 0) {
                p += packedLongLen(data, p);
            }
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x10) == 0) {
                p += packedLongLen(data, p);
            }
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 2) == 0) {
                p += packedIntLen(data, p);
            }

            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);

            if (!isExtended(data, pos) && (data[pos + lengthOffset(data, pos)] & 0x80) == 0) {
                p += packedLongLen(data, p);
            }
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x20) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            p += packedIntLen(data, p);

            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 4) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 2) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            p += packedLongLen(data, p);
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x40) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 4) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x80) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            p += packedLongLen(data, p);
            p += packedIntLen(data, p);

            // Get value
            valuePos = p;
            // The string is the last field, so it runs to the record end. For example, valuePos
            // 140 and end 152 give a 12-byte value.
            valueSize = end - valuePos;
            assert valueSize >= 0;
            assert valuePos <= end;
            if ((data[valuePos] == 0) && (valueSize > 0)) { // big string if the first byte is 0
                assert valueSize == 8 : valueSize;
                storedId = getBigStringId(data, valuePos);
            }
        } else {
            // In the branch without a walk, the node is located and forwarding is followed again
            // when hasPrefix() is true.
            if (hasPrefix()) { // Check for forwarding once more
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                ofs = getOffset(data, slot);
                pos = Page.readUnsignedShort(data, ofs);
                end = Page.readUnsignedShort(data, ofs - 2);
                if (end <= pos) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[pos] <= (byte) (0x81)) {
                    long overpos;

                    if (data[pos] == (byte) 0x80) {
                        long diff = getRelDiff(unpackLong(data, pos + 1));
                        overpos = getPageAndSlot() + diff;
                    } else {
                        overpos = getForwardedOid();
                    }

                    page = getPageFromPS(overpos);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(overpos);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    ofs = getOffset(data, slot);
                    pos = Page.readUnsignedShort(data, ofs);
                    end = Page.readUnsignedShort(data, ofs - 2);
                    assert end > pos;
                }
            }
            // Bit 8 is cleared here, so the string counts as present. The null branch below sets
            // it again, so the bit ends up set only when no string is stored.
            data[pos + valueOffset(data, pos)] &= ~8;
        }

        // Allocate room and remove old object if there is a new string
        if (theString == null) {
            // Remove string
            data[pos + valueOffset(data, pos)] |= 8;
            // valueSize is non-zero only when an old value was found by the walk above. Otherwise
            // there is nothing to remove.
            if (valueSize != 0) {
                shrinkObject(data, slot, valuePos, valueSize);
            }
        } else {
            // A zero valuePos means no old value was found, because the record was versioned or
            // flagged empty. The insertion point is found with the same walk. valueSize stays 0,
            // so the enlarge grows by the full stringSize.
            if (valuePos == 0) {
                // There is no previous string, find where it goes
                int p = pos;
                p += headerSize(data, pos);
                p += packedLongLen(data, p);
                p += packedIntLen(data, p);

                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x10) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 8) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);

                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x20) == 0) {
                    p += packedLongLen(data, p);
                }
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x10) == 0) {
                    p += packedLongLen(data, p);
                }
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 2) == 0) {
                    p += packedIntLen(data, p);
                }

                p += packedLongLen(data, p);
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);

                if (!isExtended(data, pos) && (data[pos + lengthOffset(data, pos)] & 0x80) == 0) {
                    p += packedLongLen(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x20) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedIntLen(data, p);
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 4) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 2) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedLongLen(data, p);
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x40) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 4) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x80) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedLongLen(data, p);
                p += packedIntLen(data, p);

                valuePos = p;
            }
            int stringSize;
            // Strings longer than a tenth of the page go out of line. For example, a page size of
            // 8192 gives 819, so an 820-byte encoding keeps only its 8-byte id in the record.
            int maxInlineStringLength = (getPageSize() / 10);
            boolean isBigObject = false;
            stringSize = Page.encodedLength(theString);
            // Long strings are stored apart; only their 8-byte id is kept inline
            if (stringSize > maxInlineStringLength) {
                isBigObject = true;
                stringSize = 8;
            }
            // When the sizes are equal nothing moves. For example, an old size of 20 and a new
            // size of 12 shrink the record by 8 bytes at valuePos.
            if (stringSize < valueSize) {
                // Shrink the value
                shrinkObject(data, slot, valuePos, valueSize - stringSize);
            } else if (stringSize > valueSize) {
                // Enlarge the value
                if (enlarge(data, slot, valuePos, stringSize - valueSize)) {
                    // The object may have moved; locate it again
                    int relative = valuePos - pos;
                    page = getPage();
                    data = page.getDataReadWrite();
                    slot = getSlot();
                    ofs = getOffset(data, slot);
                    pos = Page.readUnsignedShort(data, ofs);
                    end = Page.readUnsignedShort(data, ofs - 2);
                    if (end <= pos) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[pos] <= (byte) (0x81)) {
                        long overpos;

                        if (data[pos] == (byte) 0x80) {
                            long diff = getRelDiff(unpackLong(data, pos + 1));
                            overpos = getPageAndSlot() + diff;
                        } else {
                            overpos = getForwardedOid();
                        }

                        page = getPageFromPS(overpos);
                        data = page.getDataReadWrite();
                        slot = getSlotFromPS(overpos);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        ofs = getOffset(data, slot);
                        pos = Page.readUnsignedShort(data, ofs);
                        end = Page.readUnsignedShort(data, ofs - 2);
                        assert end > pos;
                    }
                    valuePos = pos + relative;
                }
            }
            // Old value correctly sized, write string to buffer.
            if (isBigObject) {
                // A non-zero storedId means the old value was already an out-of-line string, so
                // its content is replaced rather than a new one being created.
                if (storedId != 0) {
                    // already is bigobject, change content of this one
                    repackBigString(getSession(), getOwnerId(), storedId, theString);
                } else {
                    // not already a bigobject, create new one
                    long bigStringId = packBigString(getSession(), getOwnerId(), theString);
                    // The page buffer is fetched again after packBigString before the id is
                    // written inline.
                    setBigStringId(page.getDataReadWrite(), valuePos, bigStringId);
                }
            } else {
                // Not a bigobject, just store the string
                if (storedId != 0) {
                    // An old out-of-line string is deleted before the inline write, and the buffer
                    // is fetched again afterwards. Keep this order.
                    deleteBigString(getSession(), getOwnerId(), storedId);
                    data = page.getDataReadWrite();
                }
                Page.writeString(data, valuePos, theString);
            }
        }
    }

    /**
     * Opens this document on the same page id and slot in newSession.
     */
    public DtdDocument copyToSession(Session newSession) {
        Page origPage = getPage();
        // The page is flushed before the new session fetches the same page id. A versioned
        // document is reopened with its version.
        origPage.flush();
        Page newPage = newSession.getPage(origPage.getPageId());
        DtdDocument newDocument;

        if (getVersion() != null) {
            newDocument = openPageVersioned(newPage, getSlot(), getVersion());
        } else {
            newDocument = openPage(newPage, getSlot());
        }
        return newDocument;
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter output, SerialFrame stack) throws IOException {
        // The segment id is written first, and deserializeFields reads it first to find the
        // segment.
        output.writeString(getSegmentRef().getId());

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int ofs = getOffset(data, slot);
        int pos = Page.readUnsignedShort(data, ofs); // start of serialized node
        int end = Page.readUnsignedShort(data, ofs - 2);

        if (end <= pos) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[pos] <= (byte) (0x81)) { // Handle forwards
            long overpos;

            if (data[pos] == (byte) 0x80) {
                long diff = getRelDiff(unpackLong(data, pos + 1));
                overpos = getPageAndSlot() + diff;
            } else {
                overpos = getForwardedOid();
            }
            page = getPageFromPS(overpos);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(overpos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            ofs = getOffset(data, slot);
            pos = Page.readUnsignedShort(data, ofs);
            end = Page.readUnsignedShort(data, ofs - 2);
            assert end > pos;
        }
        int p = pos;

        // Only the flag bytes present in the record are written, in stored order.
        if (!hasOverflow(data, pos)) {
            int overflow = data[p];
            output.writeByte((byte) overflow);
            p++;
        }
        if (!isForwarded(data, pos)) {
            int forwarded = data[p];
            output.writeByte((byte) forwarded);
            p++;
        }
        if (!isVersioned(data, pos)) {
            int versioned = data[p];
            // In the written copy of this flag byte, bit 8 is always set. The stored byte is
            // unchanged.
            versioned |= 8;
            output.writeByte((byte) versioned);
            p++;
        }
        if (!isExtended(data, pos)) {
            int extended = data[p];
            output.writeByte((byte) extended);
            p++;
        }
        assert p < end;

        int len = packedLongLen(data, p);
        output.writeRawBytes(data, p, len);
        p += len;

        assert p < end;
        len = packedIntLen(data, p);
        output.writeRawBytes(data, p, len);
        p += len;

        if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x10) == 0) {
            assert p < end;
            len = unpackInt(data, p);
            p += packedIntLen(len);
            assert p <= end;
            // An out-of-line string is written by content through serializeBigString, not by its
            // 8-byte id.
            if ((data[p] == 0) && (len > 0)) { // big string if the first byte is 0
                assert len == 8;
                long oid = getBigStringId(data, p);
                serializeBigString(output, getSession(), oid);
            } else {
                output.writeUtf8Bytes(data, p, len);
            }
            p += len;
        }
        if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 8) == 0) {
            assert p < end;
            len = unpackInt(data, p);
            p += packedIntLen(len);
            assert p <= end;
            if (data[p] == 0 && len > 0) { // big string if the first byte is 0
                assert len == 8;
                long oid = getBigStringId(data, p);
                serializeBigString(output, getSession(), oid);
            } else {
                output.writeUtf8Bytes(data, p, len);
            }
            p += len;
        }

        // These three packed longs are passed over here and not written.
        long packedLong = unpackLong(data, p);
        p += packedLongLen(packedLong);

        packedLong = unpackLong(data, p);
        p += packedLongLen(packedLong);

        packedLong = unpackLong(data, p);
        p += packedLongLen(packedLong);

        // When bit 0x20 is clear, a next reference follows. It is relative to this node's
        // page-and-slot, and the object it points to is pushed above the LinkSerializer.
        if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x20) == 0) {
            long nextRef = unpackLong(data, p);
            p += packedLongLen(nextRef);
            long relPos = getRelDiff(nextRef);
            long nextPos = getPageAndSlot() + relPos;
            Page nextPage = getPageFromPS(nextPos);
            int nextSlot = getSlotFromPS(nextPos);
            HashMapImpl next = HashMapImpl.open(nextPage, nextSlot);
            stack = new LinkSerializer(page, pos, end, p, stack);
            stack = new ObjectSerializeStep(next, stack);
        } else {
            stack = new LinkSerializer(page, pos, end, p, stack);
        }
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer input, DeserializeStep stack) throws IOException {
        String segname = input.readString();
        SegmentBase segment = input.getNodeById(segname);
        int nflagunits = 0;
        byte[] flagunits = new byte[4];
        int[] flagpos = new int[4];

        // The first three flag bytes are always read. A fourth is read only when the lowest bit of
        // the third is clear.
        byte b = input.readByte();
        flagpos[0] = 0;
        flagunits[0] = b;
        nflagunits++;
        b = input.readByte();
        flagpos[1] = 1;
        flagunits[1] = b;
        nflagunits++;
        b = input.readByte();
        // The lowest bit of the third flag byte tells that there is no fourth one
        boolean noFourthUnit = (b & 1) != 0;
        flagpos[2] = 2;
        flagunits[2] = b;
        nflagunits++;
        // Without a fourth unit, flagpos[3] stays 0, so every test on flagpos[3] reads the first
        // flag byte.
        if (!noFourthUnit) {
            b = input.readByte();
            flagpos[3] = 3;
            flagunits[3] = b;
            nflagunits++;
        }

        Session session = input.getSession();

        // There is one slot per flag unit, 13 fixed fields, and one for each optional field whose
        // flag bit is clear. With four units and every optional bit set, this gives 17. With all
        // 12 optional fields present it gives 29. The conditions must match the write walk.
        int arraylen = nflagunits;
        arraylen++;
        arraylen++;
        if ((flagunits[flagpos[1]] & 0x10) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 8) == 0) {
            arraylen++;
        }
        arraylen++;
        arraylen++;
        arraylen++;
        if ((flagunits[flagpos[2]] & 0x20) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[2]] & 0x10) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[2]] & 2) == 0) {
            arraylen++;
        }
        arraylen++;
        arraylen++;
        arraylen++;
        arraylen++;
        if ((flagunits[flagpos[3]] & 0x80) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 0x20) == 0) {
            arraylen++;
        }
        arraylen++;
        if ((flagunits[flagpos[1]] & 4) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 2) == 0) {
            arraylen++;
        }
        arraylen++;
        if ((flagunits[flagpos[2]] & 0x40) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[2]] & 4) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 0x80) == 0) {
            arraylen++;
        }
        arraylen++;
        arraylen++;

        // Create and initialize a new, empty node to be filled from the input stream
        Page thePage = session.getFreePage(segment, 3);
        byte[] data = initializeOwnerPage(thePage, arraylen, 5);
        int ofs = getOffset(data, 0);
        int pos = Page.readUnsignedShort(data, ofs);

        for (int i = 0; i < nflagunits; i++) {
            data[pos + i] = flagunits[i];
        }

        // The page and slot are bound and the owner pushed before the setters run, because the
        // setters write through this node's page.
        setPageAndSlot(thePage, 0);
        input.pushOwner(this);

        // Read rest of stream
        long packedLong = input.readLong();
        setLongUnchecked(packedLong);
        int packedInt = input.readInt();
        setIntValue(packedInt);

        if ((flagunits[flagpos[1]] & 0x10) == 0) {
            String xercesParent = input.readString();
            setXercesParentUnchecked(xercesParent);
        }
        if ((flagunits[flagpos[1]] & 8) == 0) {
            String xercesNext = input.readString();
            setXercesNextUnchecked(xercesNext);
        }

        if ((flagunits[flagpos[2]] & 0x20) == 0) {
            // A type byte of (byte) 0x80 (-128) means no next object follows, so NextDeserializer
            // gets null. Any other value creates the object, which is deserialized before
            // NextDeserializer runs.
            int type = input.readByte();
            if (type == (byte) (0x80)) {
                stack = new NextDeserializer(null, flagunits, flagpos, stack);
            } else {
                HashMapImpl n = HashMapImpl.newInstance(null, 0, type);
                stack = new NextDeserializer(n, flagunits, flagpos, stack);
                stack = new ObjectDeserializeStep(n, stack);
            }
        } else {
            stack = new NextDeserializer(null, flagunits, flagpos, stack);
        }
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<XodObject> objectsToProcess) {
        addSpecialOwnerObjects(seen);
        DomLibrary library = getLibrary();
        addReference(seen, objectsToProcess, library);
        DomLibrary parentLibrary = getParentLibrary();
        addReference(seen, objectsToProcess, parentLibrary);
        LibraryContextNode contextNode = getLibraryContextNode();
        addReference(seen, objectsToProcess, contextNode);
        HashMapImpl hashMap = getHashMap();
        addReference(seen, objectsToProcess, hashMap);
        ShortMapEntry permissions = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions);
        NameBase nameBase = getNameBase();
        addReference(seen, objectsToProcess, nameBase);
        DomNode firstNode = getFirstNode();
        addReference(seen, objectsToProcess, firstNode);
        DomNode secondNode = getSecondNode();
        addReference(seen, objectsToProcess, secondNode);
        IndexLeafNode indexEntry = getIndexEntry();
        addReference(seen, objectsToProcess, indexEntry);
        VersionRootList versionRootList = getVersionRootList();
        addReference(seen, objectsToProcess, versionRootList);
        Version2 version2 = getVersion2();
        addReference(seen, objectsToProcess, version2);
        Doctype doctype = getDoctype();
        addReference(seen, objectsToProcess, doctype);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public DomDocument copyDocumentToSession(Session newSession) {
        return copyToSession(newSession);
    }

    @Override
    public XodObject cloneObjectTo(Session newSession) {
        return copyToSession(newSession);
    }

    /**
     * Applies permissions, reads the packed int when bit 2 of the third unit is clear, then reads
     * the index leaf node or the (byte) 0x80 marker for none.
     */
    private class HeaderReader extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flagunits;
        private final int[] flagpos;

        HeaderReader(ShortMapEntry permissions, byte[] flagunits, int[] flagpos, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flagunits = flagunits;
            this.flagpos = flagpos;
        }

        @Override
        protected DeserializeStep execute(Deserializer input, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                PagedDocument.this.setPermissionsInternalUnprotected(permissions);
            }

            if ((flagunits[flagpos[2]] & 2) == 0) {
                int id = input.readInt();
                PagedDocument.this.setPackedIntInternal(id);
            }
            int ref = input.readByte();
            if (ref == (byte) (0x80)) {
                stack = new ValueFrame(null, flagunits, flagpos, stack);
            } else {
                IndexLeafNode n = IndexLeafNode.newInstance(null, 0, ref);
                stack = new ValueFrame(n, flagunits, flagpos, stack);
                stack = new ObjectDeserializeStep(n, stack);
            }
            return stack;
        }
    }

    /**
     * Installs the index entry that was read, then handles the version root list when bit 0x80 of
     * the fourth unit is clear.
     */
    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode next;
        private final byte[] flagunits;
        private final int[] flagpos;

        ValueFrame(IndexLeafNode next, byte[] flagunits, int[] flagpos, DeserializeStep stack) {
            super(stack);
            this.next = next;
            this.flagunits = flagunits;
            this.flagpos = flagpos;
        }

        @Override
        protected DeserializeStep execute(Deserializer input, DeserializeStep stack) throws IOException {
            if (this.next != null) {
                PagedDocument.this.writeIndexEntryUnchecked(this.next);
            }

            if ((flagunits[flagpos[3]] & 0x80) == 0) {
                int typec = input.readByte();
                if (typec == (byte) (0x80)) {
                    stack = new ElementDeserializer(null, flagunits, flagpos, stack);
                } else {
                    VersionRootList n = VersionRootList.newInstance(null, 0, typec);
                    stack = new ElementDeserializer(n, flagunits, flagpos, stack);
                    stack = new ObjectDeserializeStep(n, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flagunits, flagpos, stack);
            }
            return stack;
        }
    }
}
