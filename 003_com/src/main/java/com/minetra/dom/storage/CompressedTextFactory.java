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

abstract class CompressedTextFactory
extends DomDocument
{
    /**
     * Deserialization step for the fixed part of the record. It applies any permissions, then
     * reads the packed int and the first class-indexed value from the stream.
     */
    private class HeaderReader extends DeserializeStep {

        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;
        
        HeaderReader(ShortMapEntry permissions, byte[] flags, int[] bytePositions, DeserializeStep next) {
            super(next);
            this.permissions = permissions;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer def, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                setPermissionsInternalUnprotected(permissions);
            }
            // The packed int is in the stream only when bit 2 of the flags byte chosen by
            // bytePositions[2] is clear.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int packedInt = def.readInt();
                setPackedIntInternal(packedInt);
            }
            // A class index byte of -128 means no object follows, so the next frame gets a null
            // node.
            int clsindex = def.readByte();
            if (clsindex == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                IndexLeafNode index = IndexLeafNode.create(null, 0, clsindex);
                stack = new ValueFrame(index, flags, bytePositions, stack);
                // The object step is pushed last, so it runs before ValueFrame, which then stores
                // the node that was filled.
                stack = new ObjectDeserializeStep(index, stack);
            }
            return stack;
        }
    }
    
    /**
     * Deserialization step that stores the node read by HeaderReader, then reads the next optional
     * class-indexed value for ElementDeserializer.
     */
    private class ValueFrame extends DeserializeStep {

        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;
        
        ValueFrame(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep next) {
            super(next);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer def, DeserializeStep stack) throws IOException {
            if (index != null) {
                writeIndexEntryUnchecked(index);
            }
            // Bit 0x80 of the flags byte chosen by bytePositions[3] set means no class index byte
            // is present in the stream.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int clsindex = def.readByte();
                if (clsindex == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    VersionRootList index = VersionRootList.create(null, 0, clsindex);
                    stack = new ElementDeserializer(index, flags, bytePositions, stack);
                    stack = new ObjectDeserializeStep(index, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }
    

    // property:   encoding
    
    private String readText()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // A slot's end offset is stored two bytes before its start offset. A record whose end does
        // not lie past its start is reported as error 104 with the class, page id and slot.
        int end = Page.readUnsignedShort(bytes, offset-2);

        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // A first byte of -128 or -127 marks a forwarded record. With -128, a packed relative
        // difference follows the marker and is added to this object's own page-and-slot. With
        // -127, the stored forward oid is used. The data is then read from the target slot.
        if (bytes[start] <= -127) {
            long pageAndSlot;

            if (bytes[start] == -128) {
                long rawDiff = unpackLong(bytes, start + 1);
                pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
            } else {
                pageAndSlot = getForwardedOid();
            }
            slotpage = getPageFromPS(pageAndSlot);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            // The target slot must be below the value stored at byte 27 of the target page.
            assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
            offset = getOffset(bytes, slot);

            start = Page.readUnsignedShort(bytes, offset);
            end   = Page.readUnsignedShort(bytes, offset-2);
            assert (end > start);
        }

        // Bit 0x20 of the first flags byte set, or no first flags byte at all, means the encoding
        // field is not stored. In that case readText returns null without walking the record.
        if (isFlags1Absent(bytes, start) || ((bytes[start + flags1Offset(bytes, start)] & 0x20) != 0)) {
            return null;                          // has no encoding field
        }
        
        // This walk must match the field order used by every other accessor here. In order:
        // header, packed long, packed int, two optional length-prefixed fields, three packed
        // longs, optional fields governed by the second flags byte, four packed longs, an optional
        // field governed by the third flags byte, then the encoding. Changing the order or a flag
        // test in one place misplaces every later field.
        int fs = start;
        
        // skip leading fields
        fs += headerLength(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);

        // skip optional length-prefixed fields
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        // skip 3 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);

        // skip optional packed fields
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x10) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 2) == 0) {
            fs += packedIntLen(bytes, fs);
        }
        
        // skip 4 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        
        if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        assert(fs < end);

        // read the encoding field
        int stringlength = unpackInt(bytes, fs);
        int stringstart = fs + packedIntLen(stringlength);
        int stringend = stringstart + stringlength;

        assert(stringstart <= end);
        assert(stringend <= end);

        // A zero first byte in a non-empty payload marks a big-string reference, an 8-byte id
        // resolved through the session. An empty string skips this check and decodes inline.
        if (bytes[stringstart] == 0 && stringend > stringstart) {
            assert (stringend - stringstart == 8);
            long stringId = getBigStringId(bytes, stringstart);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(bytes, stringstart, stringend);
        }
    }    

    @Override
    public String getEncoding()
    {
        // The public getter checks read authority. The Internal variants read without that check.
        checkReadAuthority();
        return readText();
    }
    

    private String readTextInternal()
    {
        return readText();
    }
    
    private void writeText(String value)
    {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset-2);

        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
            long pageAndSlot;

            if (bytes[start] == -128) {
                long rawDiff = unpackLong(bytes, start + 1);
                pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
            } else {
                pageAndSlot = getForwardedOid();
            }
            slotpage = getPageFromPS(pageAndSlot);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
            offset = getOffset(bytes, slot);

            start = Page.readUnsignedShort(bytes, offset);
            end   = Page.readUnsignedShort(bytes, offset-2);
            assert (end > start);
        }

        int oldlen = 0;
        // fo stays 0 only when the encoding field was absent, because a real field position always
        // lies past the record header. The branch for a non-null value uses this to know it must
        // find the insertion point itself.
        int fo = 0;
        // A non-zero value holds the id of the big string the field referenced, so its out-of-line
        // copy can be reused or released.
        long wasBigString = 0;
        
        // The encoding field is absent here, so nothing is removed and oldlen stays 0.
        // makeWritable may move the record, so the slot is resolved again before any byte is
        // changed.
        if (isFlags1Absent(bytes, start) || ((bytes[start + flags1Offset(bytes, start)] & 0x20) != 0)) { 
            if (makeWritable()) {
                // reload the slot location
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long pageAndSlot;
                    
                    if (bytes[start] == -128) {
                        long rawDiff = unpackLong(bytes, start + 1);
                        pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
                    } else {
                        pageAndSlot = getForwardedOid();
                    }
                    slotpage = getPageFromPS(pageAndSlot);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(pageAndSlot);
                    assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
                    offset = getOffset(bytes, slot);
                    
                    start = Page.readUnsignedShort(bytes, offset);
                    end   = Page.readUnsignedShort(bytes, offset-2);
                    assert (end > start);
                }
            }
            // clear the "no encoding field" flag
            bytes[start + flags1Offset(bytes, start)] &= ~0x20;
        } else {
            int fs = start;
            
            // skip leading fields
            fs += headerLength(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            
            // skip optional length-prefixed fields
            if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            
            if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            
            // skip 3 packed longs
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);

            // skip optional packed fields
            if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
                fs += packedLongLen(bytes, fs);
            }
            
            if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x10) == 0) {
                fs += packedLongLen(bytes, fs);
            }
            
            if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 2) == 0) {
                fs += packedIntLen(bytes, fs);
            }
            
            // skip 4 packed longs
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            
            if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
                fs += packedLongLen(bytes, fs);
            }

            fo = fs;
            
            assert(fo < end);
            
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers both the length prefix and the payload, so shrinking by it removes the
            // whole field.
            oldlen = stringlength + stringlengthlength;
            
            assert(stringlength >= 0);
            assert(stringstart <= end);

            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert(stringlength == 8) : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }

        // A null value sets the absent bit and drops the old field bytes, if there were any.
        if (value == null) {
            bytes[start + flags1Offset(bytes, start)] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fo, oldlen);
            }
        } else {
            boolean bigString;
            // For a previously absent field, the insertion point comes after the same fields that
            // precede it in the read path.
            if (fo == 0) {
                int fs = start;
            
                // skip leading fields
                fs += headerLength(bytes, start);
                fs += packedLongLen(bytes, fs);
                fs += packedIntLen(bytes, fs);
                
                // skip optional length-prefixed fields
                if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                
                if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                
                // skip 3 packed longs
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                
                // skip optional packed fields
                if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
                    fs += packedLongLen(bytes, fs);
                } 
                
                if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x10) == 0) {
                    fs += packedLongLen(bytes, fs);
                }
                
                if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 2) == 0) {
                    fs += packedIntLen(bytes, fs);
                }
                
                // skip 4 packed longs
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                
                if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
                    fs += packedLongLen(bytes, fs);
                }
                
                // new field goes here
                fo = fs;
            }

            int stringlength = Page.encodedLength(value);

            // Values longer than a tenth of the page size are stored out of line. For example, a
            // page size of 8192 makes any encoding over 819 bytes a big string. The field then
            // holds only an 8-byte id, so its length is forced to 8.
            if (stringlength > getPageSize()/10) {
                bigString = true;
                stringlength = 8;
            } else {
                bigString = false;
            }
            
            int stringlengthlength = packedIntLen(stringlength);
            
            // The field is resized in place by the difference between the new and old total
            // length. For example, an old field of 3 bytes and a new one of 7 bytes enlarge the
            // record by 4 bytes at fo.
            int len = stringlength+stringlengthlength;
            if (len < oldlen) {
                shrinkObject(bytes, slot, fo, oldlen-len);
            } else if (len > oldlen) {
                // A true result from enlarge means the record was moved to make room, so every
                // cached position is stale. The field's offset from the record start is saved, the
                // slot is located again (following a forward if needed), and fo is rebuilt from
                // that offset. For example, with start 100 and fo 140, relative is 40, and a new
                // start of 300 gives fo 340.
                if (enlarge(bytes, slot, fo, len-oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= -127) {
                        long pageAndSlot;
                        
                        if (bytes[start] == -128) {
                            long rawDiff = unpackLong(bytes, start + 1);
                            pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
                        } else {
                            pageAndSlot = getForwardedOid();
                        }
                        slotpage = getPageFromPS(pageAndSlot);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(pageAndSlot);
                        assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
                        offset = getOffset(bytes, slot);
                        
                        start = Page.readUnsignedShort(bytes, offset);
                        end   = Page.readUnsignedShort(bytes, offset-2);
                        assert (end > start);
                    }
                    fo = start + relative;
                }
            }
            // The length prefix is written first, and fo then moves to the payload start.
            packInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString){
                // If the field already held a big string, repacking under the old id keeps its 8
                // id bytes valid. If not, a new id is allocated and written. The buffer is fetched
                // again for that write because the big-string store runs first.
                if (wasBigString != 0){
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // When a big string becomes a small one, the out-of-line copy is released, and the
                // page buffer is fetched again before the inline write.
                if (wasBigString != 0){
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fo, value);
            }
        }
    }
    
    @Override
    public void setEncoding(String encoding)
    {
        // A null encoding removes the field from the record, and a non-null one inserts or
        // replaces it.
        checkWriteAuthority();
        writeText(encoding);
    }
    

    private void writeTextInternal(String value)
    {
        writeText(value);
    }
    

    private int readInt()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset-2);

        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
            long pageAndSlot;

            if (bytes[start] == -128) {
                long rawDiff = unpackLong(bytes, start + 1);
                pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
            } else {
                pageAndSlot = getForwardedOid();
            }
            slotpage = getPageFromPS(pageAndSlot);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
            offset = getOffset(bytes, slot);

            start = Page.readUnsignedShort(bytes, offset);
            end   = Page.readUnsignedShort(bytes, offset-2);
            assert (end > start);
        }

        int fs = start;
            
        // skip leading fields
        fs += headerLength(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
            
        // skip optional length-prefixed fields
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        // skip 3 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);

        // skip optional packed fields
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
            fs += packedLongLen(bytes, fs);
        } 

        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x10) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 2) == 0) {
            fs += packedIntLen(bytes, fs);
        }
        
        // skip 4 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);

        if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        // skip encoding info
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x20) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        assert(fs < end);

        return unpackInt(bytes, fs);
    }
    
    @Override
    public int getIntValue()
    {
        checkReadAuthority();
        return readInt();
    }

    
    private int readIntInternal()
    {
        return readInt();
    }

    
    private void writePackedIntField(int value)
    {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset-2);

        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
            long pageAndSlot;

            if (bytes[start] == -128) {
                long rawDiff = unpackLong(bytes, start + 1);
                pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
            } else {
                pageAndSlot = getForwardedOid();
            }
            slotpage = getPageFromPS(pageAndSlot);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
            offset = getOffset(bytes, slot);

            start = Page.readUnsignedShort(bytes, offset);
            end   = Page.readUnsignedShort(bytes, offset-2);
            assert (end > start);
        }

        int fs = start;
            
        // skip leading fields
        fs += headerLength(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
            
        // skip optional length-prefixed fields
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        // skip 3 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);

        // skip optional packed fields
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x10) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 2) == 0) {
            fs += packedIntLen(bytes, fs);
        }
        
        // skip 4 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        
        if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        
        // skip encoding info
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x20) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        // position of the packed int
        int fo = fs;
        
        assert(fo < end);
        
        // The packed int may need a different number of bytes for the new value. For example, if
        // the old value used 1 byte and the new one needs 3, the record grows by 2 at fo.
        int oldlen = packedIntLen(bytes, fo);
        int len = packedIntLen(value);
        
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen-len);
        } else if (len > oldlen) {
            // A true result means the record moved while growing. Re-resolve the slot and rebuild
            // fo from its distance to start, as writeText does, before packing the new value.
            if(enlarge(bytes, slot, fo, len-oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long pageAndSlot;
                    
                    if (bytes[start] == -128) {
                        long rawDiff = unpackLong(bytes, start + 1);
                        pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
                    } else {
                        pageAndSlot = getForwardedOid();
                    }
                    
                    slotpage = getPageFromPS(pageAndSlot);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(pageAndSlot);
                    assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
                    offset = getOffset(bytes, slot);
                    
                    start = Page.readUnsignedShort(bytes, offset);
                    end   = Page.readUnsignedShort(bytes, offset-2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        packInt(bytes, fo, value);
    }
    
    @Override
    protected void setPackedIntValue(int value)
    {
        // The public setter checks write authority. setPackedIntValueInternal writes without that
        // check.
        checkWriteAuthority();
        writePackedIntField(value);
    }
        
    private void setPackedIntValueInternal(int value)
    {
        writePackedIntField(value);
    }

    
    private String readFlaggedText()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset-2);

        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
            long pageAndSlot;

            if (bytes[start] == -128) {
                long rawDiff = unpackLong(bytes, start + 1);
                pageAndSlot = getPageAndSlot() + getRelDiff(rawDiff);
            } else {
                pageAndSlot = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pageAndSlot);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
            offset = getOffset(bytes, slot);
            
            start = Page.readUnsignedShort(bytes, offset);
            end   = Page.readUnsignedShort(bytes, offset-2);
            assert (end > start);
        }

        // Bit 4 of the first flags byte set, or no first flags byte at all, means this string
        // field is absent, and null is returned. The field follows the encoding and the packed
        // int.
        if (isFlags1Absent(bytes, start) || ((bytes[start + flags1Offset(bytes, start)] & 4) != 0)) {
            return null;                          // has no string field
        }
        
        int fs = start;
        
        // skip leading fields
        fs += headerLength(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);

        // skip optional length-prefixed fields
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        // skip 3 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);

        // skip optional packed fields
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x10) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 2) == 0) {
            fs += packedIntLen(bytes, fs);
        }
        
        // skip 4 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        
        if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        
        // skip encoding info
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x20) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        // skip packed int
        fs += packedIntLen(bytes, fs);
        
        assert(fs < end);

        // read the string field
        int stringlength = unpackInt(bytes, fs);
        int stringstart = fs + packedIntLen(stringlength);
        int stringend = stringstart + stringlength;

        assert(stringstart <= end);
        assert(stringend <= end);

        // The same big-string rule applies as for the encoding field. A zero first byte with a
        // non-zero length means an 8-byte out-of-line id.
        if (bytes[stringstart] == 0 && stringend > stringstart) {
            assert (stringend - stringstart == 8);
            long stringId = getBigStringId(bytes, stringstart);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(bytes, stringstart, stringend);
            
        }
    }

    
    @Override
    protected String readFlaggedTextValue()
    {
        checkReadAuthority();
        return readFlaggedText();
    }

    
    private String readFlaggedTextInternal()
    {
        return readFlaggedText();
    }

    
}
