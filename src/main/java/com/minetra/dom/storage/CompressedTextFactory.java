/*
 * Reads and writes the packed fields of a node record held in a page slot, and links
 * deserialization steps that restore a node's permissions, packed int and child objects from a
 * stream. Every accessor finds the record through its slot entry and follows a forwarding link
 * when the first byte is -128 or -127. It then walks the fields in one fixed order, skipping
 * optional ones whose flag bit is set. Writers resize the record at the field and, when enlarge
 * returns true, locate it again before writing. String values longer than a tenth of the page size
 * are stored apart under an 8-byte id.
 */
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
import com.minetra.dom.DomDocumentType;

/**
 * Abstract node type whose accessors work on the record bytes reached through getPage, getSlot and
 * getOffset, using inherited helpers to decode packed numbers, flag bytes and big-string ids. Two
 * helper families describe the flag bytes. The first group of accessors uses isFlags1Absent and
 * flags1Offset with their flags2 and flags3 siblings. The rest use isForwarded with flagsOffset,
 * isVersioned with valueOffset, and isExtended with lengthOffset. In both families a set bit marks
 * an optional field as not stored, and a guard helper returning true makes every field it governs
 * count as not stored.
 */
abstract class CompressedTextFactory
extends DomDocument
{
    /**
     * First step of a node's deserialization chain. It installs permissions and, unless a flag bit
     * says otherwise, a packed int. It then reads a type byte that decides whether an
     * IndexLeafNode is built. The returned step is the new head of the chain: steps linked here
     * are placed ahead of the stack it received.
     */
    private class HeaderReader extends DeserializeStep {

        /**
         * Permissions to install before any stream byte is read; null leaves the node's
         * permissions untouched by this step.
         */
        private final ShortMapEntry permissions;
        /**
         * Flag bytes handed down unchanged to every step this one links; bytePositions chooses
         * which entry each step tests.
         */
        private final byte[] flags;
        /**
         * Indexes into flags: entry 2 selects the byte whose bit 2 gates the packed int here, and
         * entry 3 selects the byte whose bit 0x80 gates the second type byte in ValueFrame.
         */
        private final int[] bytePositions;
        
        HeaderReader(ShortMapEntry permissions, byte[] flags, int[] bytePositions, DeserializeStep next) {
            super(next);
            this.permissions = permissions;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer def, DeserializeStep stack) throws IOException {
            // Permissions are applied first, so they are in place whatever the later reads do or
            // throw.
            if (permissions != null) {
                setPermissionsInternalUnprotected(permissions);
            }
            // Bit 2 set means the stream holds no int at this point; when clear, an int is read
            // and handed to setPackedIntInternal before the type byte.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int packedInt = def.readInt();
                setPackedIntInternal(packedInt);
            }
            // The type byte -128 means no object follows; any other value is passed to
            // IndexLeafNode.create as its third argument. Example: a byte of 5 builds a node with
            // that argument and links two steps, while -128 links only a ValueFrame holding null.
            int clsindex = def.readByte();
            if (clsindex == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                IndexLeafNode index = IndexLeafNode.create(null, 0, clsindex);
                stack = new ValueFrame(index, flags, bytePositions, stack);
                // ObjectDeserializeStep is linked last, so it is the step returned and sits ahead
                // of the ValueFrame that later receives the same node.
                stack = new ObjectDeserializeStep(index, stack);
            }
            return stack;
        }
    }
    
    /**
     * Second step of the chain. It records the node HeaderReader built, then applies the same
     * type-byte rule to an optional VersionRootList before handing off to ElementDeserializer.
     */
    private class ValueFrame extends DeserializeStep {

        /**
         * Node built by HeaderReader, or null when its type byte was -128.
         */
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
            // Null means no IndexLeafNode was built, so there is nothing to record with
            // writeIndexEntryUnchecked.
            if (index != null) {
                writeIndexEntryUnchecked(index);
            }
            // With bit 0x80 of flags[bytePositions[3]] set, no type byte is read and
            // ElementDeserializer gets null, the same outcome as reading -128. The stream position
            // therefore only moves when the bit is clear.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int clsindex = def.readByte();
                if (clsindex == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    // VersionRootList.create receives the type byte as its third argument,
                    // mirroring the IndexLeafNode case in HeaderReader.
                    VersionRootList index = VersionRootList.create(null, 0, clsindex);
                    stack = new ElementDeserializer(index, flags, bytePositions, stack);
                    // Linked after the ElementDeserializer, so the object step is returned at the
                    // head and the element step follows it with the same value.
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
        // Returns the text field gated by flag1 bit 0x20, or null when it is not stored. Only
        // getDataReadOnly is used, and checkInterrupt runs before any page is touched.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot's directory entry sits at offset: the unsigned short there is the record start
        // and the unsigned short two bytes earlier is its end.
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset-2);

        // A record whose end does not exceed its start cannot hold even its first byte, so
        // MinetraException 104 is raised with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // A first byte of -128 or -127 marks a forwarding record. With -128 a packed long follows
        // the byte, and getRelDiff of it is added to this node's page-and-slot. With -127
        // getForwardedOid supplies the target. Only one link is followed; the target's first byte
        // is not tested again.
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
            // The slot is asserted to be below the unsigned short at page offset 27; with
            // assertions off no such check is made.
            assert(slot < Page.readUnsignedShort(bytes,27)) : slot;
            offset = getOffset(bytes, slot);

            start = Page.readUnsignedShort(bytes, offset);
            end   = Page.readUnsignedShort(bytes, offset-2);
            assert (end > start);
        }

        // An absent flag1 byte or a set bit 0x20 means the field is not stored, so null is
        // returned without walking the record.
        if (isFlags1Absent(bytes, start) || ((bytes[start + flags1Offset(bytes, start)] & 0x20) != 0)) {
            return null;                          // has no encoding field
        }
        
        // fs walks forward from the record start; each step adds the encoded size of one field, so
        // the fields must be skipped in exactly their stored order.
        int fs = start;
        
        // skip leading fields
        fs += headerLength(bytes, start);
        // After headerLength, one packed long and one packed int are always present and are
        // skipped by their encoded width.
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);

        // skip optional length-prefixed fields
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x10) == 0) {
            // A length-prefixed field is skipped by the prefix width plus the length it holds.
            // Example: if the prefix encodes 12 in one byte, fs moves by 13.
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        // Flag1 bit 0x08 gates a second length-prefixed field, skipped the same way as the 0x10
        // one.
        if (!isFlags1Absent(bytes,start) && (bytes[start + flags1Offset(bytes, start)] & 0x08) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        // skip 3 packed longs
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);

        // skip optional packed fields
        if (!isFlags2Absent(bytes, start) && (bytes[start + flags2Offset(bytes, start)] & 0x20) == 0) {
            // Flag2 bits 0x20 and 0x10 each gate one packed long, and bit 2 gates one packed int.
            // These are skipped by their own width only, with no length prefix.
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
        
        // Bit 0x80 of the third flag byte gates the last packed long before the wanted field.
        if (!isFlags3Absent(bytes,start) && (bytes[start + flags3Offset(bytes, start)] & 0x80) == 0) {
            fs += packedLongLen(bytes, fs);
        }

        // The walk never compares with end as it goes; this assertion is the only bound check, and
        // it runs only with assertions on.
        assert(fs < end);

        // read the encoding field
        int stringlength = unpackInt(bytes, fs);
        // The content begins after the prefix, whose width is recomputed from the decoded length
        // with packedIntLen(int).
        int stringstart = fs + packedIntLen(stringlength);
        int stringend = stringstart + stringlength;

        assert(stringstart <= end);
        assert(stringend <= end);

        // Non-empty content whose first byte is 0 is an 8-byte big-string id, resolved with
        // unpackBigString. Empty content always goes to decodeString, even if the byte at
        // stringstart is 0.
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
        // Read authority is checked before the record is touched; readTextInternal runs the same
        // read without this check.
        checkReadAuthority();
        return readText();
    }
    

    /**
     * Same read as getEncoding with no checkReadAuthority call.
     */
    private String readTextInternal()
    {
        return readText();
    }
    
    /**
     * Stores, replaces or removes the text field gated by flag1 bit 0x20. It locates the record,
     * learns whether the field exists and how long it is, updates the flag bit, resizes the record
     * at the field, and then packs the new length and content. Null marks the field absent and
     * removes its old bytes.
     */
    private void writeText(String value)
    {
        Page slotpage = getPage();
        // Read-write data is taken from the start because the flag byte and the field bytes change
        // in place.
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

        // When the field is absent, oldlen and fo stay 0 and wasBigString stays 0. fo == 0 later
        // signals that the field position still has to be found.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        
        // Absent field: when makeWritable returns true, the page, slot, bounds and forwarding link
        // are resolved again, so the flag byte is cleared in the data current after that call.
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
            // Present field: walk to it, measure prefix plus content, and keep any big-string id
            // so the separate copy can be reused or freed below.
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

            // fo marks the start of the length prefix, so a later shrink or enlarge covers prefix
            // and content together.
            fo = fs;
            
            assert(fo < end);
            
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts prefix plus content. Example: a 5-byte string with a one-byte prefix
            // gives oldlen 6.
            oldlen = stringlength + stringlengthlength;
            
            assert(stringlength >= 0);
            assert(stringstart <= end);

            // Content that starts with 0 and is non-empty is a big-string reference; its id is
            // kept for repackBigString or deleteBigString.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert(stringlength == 8) : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }

        // Null sets bit 0x20 and removes all oldlen bytes at fo. If the field was already absent,
        // oldlen is 0 and only the bit is set.
        if (value == null) {
            bytes[start + flags1Offset(bytes, start)] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fo, oldlen);
            }
        } else {
            boolean bigString;
            // The field was absent, so the walk runs once more to find where it goes. It stops
            // after the flag3-gated long and never skips the field itself, so clearing bit 0x20
            // earlier does not move the result.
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

            // The encoded byte length of the new value, not its character count, decides the
            // stored form and size.
            int stringlength = Page.encodedLength(value);

            // Above a tenth of the page size the value is kept apart and only an 8-byte id stays
            // in the record. Example: with a page size of 8192 the limit is 819 by integer
            // division, so a 900-byte encoding goes apart and an 819-byte one stays inline.
            if (stringlength > getPageSize()/10) {
                bigString = true;
                stringlength = 8;
            } else {
                bigString = false;
            }
            
            int stringlengthlength = packedIntLen(stringlength);
            
            // len is the full new field size, prefix plus content, compared with oldlen to choose
            // shrink, enlarge or neither. Example: oldlen 6 and len 10 asks enlarge for 4 more
            // bytes at fo.
            int len = stringlength+stringlengthlength;
            if (len < oldlen) {
                // Shrinking by oldlen - len at fo leaves no stale bytes between this field and the
                // next one.
                shrinkObject(bytes, slot, fo, oldlen-len);
            } else if (len > oldlen) {
                // A true result from enlarge makes the code resolve the record again. fo is saved
                // as an offset from start, the page, slot and bounds are reread, the forwarding
                // link is followed, and fo is rebuilt. Example: fo 140 with start 100 gives
                // relative 40; if start becomes 512, fo becomes 552.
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
            // The prefix holds 8 for a big string, otherwise the encoded length; the content or id
            // follows it directly.
            packInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString){
                // Old and new both big: the 8-byte id already in the record stays, and
                // repackBigString replaces the stored text under that id.
                if (wasBigString != 0){
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // New big string where none was before: packBigString yields an id that is
                    // written into page data fetched again through getDataReadWrite.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // Going from a big string to an inline one frees the separate copy first and
                // refetches the data array before writeString.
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
        // Write authority is checked first; a null argument removes the field through writeText.
        checkWriteAuthority();
        writeText(encoding);
    }
    

    /**
     * Same write as setEncoding with no checkWriteAuthority call.
     */
    private void writeTextInternal(String value)
    {
        writeText(value);
    }
    

    /**
     * Reads the packed int that follows the flag1-0x20 text field. It walks readText's order and
     * then skips that text by its length prefix when present. There is no null case: the int is
     * always decoded.
     */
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

        // The walk repeats readText's up to the text field, so a change to the field order must be
        // made in every walker alike.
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
            // The text field, when stored, is skipped by prefix width plus length. Example: a
            // one-byte prefix holding 3 moves fs by 4.
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        assert(fs < end);

        // The int is decoded at fs with no bound check against end beyond the assertion.
        return unpackInt(bytes, fs);
    }
    
    @Override
    public int getIntValue()
    {
        // Read authority first; readIntInternal is the unchecked twin.
        checkReadAuthority();
        return readInt();
    }

    
    private int readIntInternal()
    {
        // Same read as getIntValue with no checkReadAuthority call.
        return readInt();
    }

    
    /**
     * Rewrites the packed int found by readInt's walk and resizes the record when the new value
     * packs to a different width. Example: if the old value packed into one byte and the new one
     * needs three, enlarge is asked for two bytes at fo before packInt writes.
     */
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
            // The flag1-0x20 text is skipped by its prefix when present, so fo lands on the packed
            // int that readInt decodes.
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        
        // position of the packed int
        int fo = fs;
        
        assert(fo < end);
        
        // oldlen is the width of the current encoding read from the bytes, while len is the width
        // the new value needs.
        int oldlen = packedIntLen(bytes, fo);
        int len = packedIntLen(value);
        
        if (len < oldlen) {
            // A narrower encoding shrinks the record at fo, so the next field starts right after
            // the rewritten int.
            shrinkObject(bytes, slot, fo, oldlen-len);
        } else if (len > oldlen) {
            // On a true result from enlarge the record is located again and fo rebuilt from its
            // offset to start, as in writeText.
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
        // After the resize, exactly len bytes are available at fo for packInt.
        packInt(bytes, fo, value);
    }
    
    @Override
    protected void setPackedIntValue(int value)
    {
        // Write authority first; setPackedIntValueInternal skips the check.
        checkWriteAuthority();
        writePackedIntField(value);
    }
        
    private void setPackedIntValueInternal(int value)
    {
        // Same write as setPackedIntValue with no checkWriteAuthority call.
        writePackedIntField(value);
    }

    
    /**
     * Reads the length-prefixed text after the packed int, returning null when flag1 is absent or
     * its bit 4 is set. Its walk is readInt's plus the int itself, and it treats a zero first byte
     * as a big-string id, as readText does.
     */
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

        // Flag1 bit 4 is this field's absence marker, separate from bit 0x20 used for the text
        // field before it.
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
        
        // With assertions on, fs must point inside the record before the prefix is decoded.
        assert(fs < end);

        // read the string field
        int stringlength = unpackInt(bytes, fs);
        int stringstart = fs + packedIntLen(stringlength);
        int stringend = stringstart + stringlength;

        assert(stringstart <= end);
        assert(stringend <= end);

        // A zero first byte in non-empty content selects the big-string path, with the id asserted
        // to be exactly 8 bytes.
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
        // Read authority first; readFlaggedTextInternal is the unchecked twin.
        checkReadAuthority();
        return readFlaggedText();
    }

    
    private String readFlaggedTextInternal()
    {
        // Same read as readFlaggedTextValue with no checkReadAuthority call.
        return readFlaggedText();
    }

    


  /**
   * Variant of ValueFrame that tests bit 0x80 before reading anything and builds the
   * VersionRootList through createForType instead of create; the steps it links are otherwise the
   * same.
   */
  private class ValueFrame2 extends DeserializeStep {

    private final IndexLeafNode index;
    private final byte[] flags;
    private final int[] bytePositions;

    ValueFrame2(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
      super(stack);
      this.index = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
      // A null index means no IndexLeafNode was built upstream, so nothing is recorded.
      if (this.index != null) {
        writeIndexEntryUnchecked(this.index);
      }

      // Bit 0x80 set: no type byte is consumed and the element step receives null.
      if ((this.flags[this.bytePositions[3]] & 128) != 0) {
        stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
      } else {
        final int type = deserializer.readByte();
        // A type byte of -128 also leaves the element value null, linking only
        // ElementDeserializer.
        if (type == -128) {
          stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
        } else {
          // Any other type byte becomes the third argument of createForType; the object step
          // linked after the element step is returned at the head.
          final VersionRootList value = VersionRootList.createForType(null, 0, type);
          stack = new ElementDeserializer(value, this.flags, this.bytePositions, stack);
          stack = new ObjectDeserializeStep(value, stack);
        }
      }
      return stack;
    }

  }

  /**
   * Variant of HeaderReader whose IndexLeafNode comes from createForType and whose follow-up step
   * is ValueFrame2.
   */
  private class HeaderReader2 extends DeserializeStep {

    private final ShortMapEntry permissions;
    private final byte[] flags;
    private final int[] bytePositions;

    HeaderReader2(ShortMapEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
      super(stack);
      this.permissions = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
      // Permissions are installed before any stream byte is read.
      if (this.permissions != null) {
        setPermissionsInternalUnprotected(this.permissions);
      }

      // Bit 2 of flags[bytePositions[2]] clear means an int is present and is stored with
      // setPackedIntInternal.
      if ((this.flags[this.bytePositions[2]] & 2) == 0) {
        final int value = deserializer.readInt();
        setPackedIntInternal(value);
      }

      // -128 means no IndexLeafNode; ValueFrame2 then gets null and no object step is linked.
      final int type = deserializer.readByte();
      if (type == -128) {
        stack = new ValueFrame2(null, this.flags, this.bytePositions, stack);
      } else {
        final IndexLeafNode value = IndexLeafNode.createForType(null, 0, type);
        stack = new ValueFrame2(value, this.flags, this.bytePositions, stack);
        stack = new ObjectDeserializeStep(value, stack);
      }
      return stack;
    }

  }

  /**
   * Writes the length-prefixed text right after the packed int, using the second helper family,
   * where flagsOffset bit 4 set means null. The steps match writeText: resolve the record, detect
   * the old field and any big string, update the bit, resize at the field, then write prefix and
   * content.
   */
  private void writeTextRaw(String value) {
    // locate the node's data, following a forwarding reference if there is one
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = this.getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass()
          .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      // -128 takes the relative link packed after the first byte; -127 uses getForwardedOid
      // instead.
      final long refps = data[start] == -128 ? this.getPageAndSlot()
          + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps); // dereference right away
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      // The slot is asserted to be below the unsigned short at page offset 0x1b, the same check
      // the other accessors write as 27.
      assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    // Absent field: there is nothing to measure, so oldlen and fo stay 0. When isIndirect returns
    // true, the record is resolved again before its flag byte changes.
    if (isForwarded(data, start) || (data[start + flagsOffset(data, start)] & 4) != 0) {
      //the text is marked as null: clear that mark
      if (this.isIndirect()) {
      // the node may have moved: locate it again
      slotpage = this.getPage();
      data = slotpage.getDataReadWrite();
      slot = this.getSlot();
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        final long refps = data[start] == -128
            ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
            : this.getForwardedOid();
        slotpage = this.getPageFromPS(refps); // dereference right away
        data = slotpage.getDataReadWrite();
        slot = this.getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
        offset = this.getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      }
      // Masking with 0xFB keeps every bit but 4, so only this field's null marker is cleared.
      data[start + flagsOffset(data, start)] &= (byte) 0xFB;
    } else {
      //we have a value here:
      //find the string's offset and length by traversing the rest of the header.
      //walk along the header data, starting with the header size
      int fs = start;
      // Second-family walk: headerSize, then one packed long and one packed int, and then the same
      // optional groups as in the first family.
      fs += headerSize(data,start);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      // isVersioned guards the valueOffset byte; its bits 0x20, 0x10 and 0x02 gate two packed
      // longs and a packed int.
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
        fs += packedIntLen(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      // The lengthOffset byte's bit 0x80 gates one more packed long. After it come the
      // flagsOffset-0x20 text and a packed int, the last fields before this one.
      if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedIntLen(data, fs);
      //End of Header
      fo = fs;
      assert fo < end;
      // oldlen is prefix plus content, so a later shrink with oldlen removes the whole field.
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // a big string is stored apart and referenced by its 8-byte id
      if (data[stringstart] == 0 && stringlength > 0) {
        // A big-string reference is asserted to be exactly 8 bytes; its id is kept so it can be
        // reused or freed.
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      // Null sets bit 4 and removes the old field's bytes; an already-absent field has oldlen 0,
      // so only the bit changes.
      data[start + flagsOffset(data, start)] |= 4;
      if (oldlen != 0) {
        shrinkObject(data, slot, fo, oldlen);
      }
    } else {
      // The field was absent, so the same walk finds the insertion point right after the packed
      // int.
      if (fo == 0) {
        //walk along the header data to find where the string goes
        int fs = start;
        fs += headerSize(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
          fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedIntLen(data, fs);
        fo = fs;
      }
      final int len = Page.encodedLength(value);
      boolean bigString = false;
      int stringlength = len;
      // Example: with a page size of 4096 the limit is 409, so a 410-byte encoding is replaced by
      // an 8-byte big-string id.
      if (stringlength > this.getPageSize()/10) {
        bigString = true;
        stringlength = 8; // only the id of the separately stored string is kept
      }
      final int stringlengthlength = packedIntLen(stringlength);
      final int newlength = stringlength + stringlengthlength;
      if (newlength < oldlen) {
        // Shrinking by oldlen - newlength at fo keeps the following fields directly behind the new
        // content.
        shrinkObject(data, slot, fo, oldlen - newlength);
      } //if the new string is shorter, just shrink in place.
      else if (newlength > oldlen) {
        // if enlarging moved the node, locate it again
        if (enlarge(data, slot, fo, newlength - oldlen)) {
          // fo is kept as a distance from start. Example: fo 150 with start 120 gives relative 30,
          // and a new start of 300 restores fo to 330.
          final int relative = fo - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = this.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            final long refps = data[start] == -128
                ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
                : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps); // dereference right away
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = this.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
      //write it out
      packInt(data, fo, stringlength);
      // fo now points at the content; for a big string this is where the 8-byte id sits.
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0) {
          // Both old and new are big strings: the id in the record stays, and repackBigString
          // replaces the stored value under it.
          repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
        } else {
          final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
          // A new big string gets a fresh id from packBigString, written into page data fetched
          // again through getDataReadWrite.
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          // The old big string is freed before the inline value is written, and the data array is
          // refetched first.
          deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  @Override
  protected void setText(String value) {
    // Write authority first; setTextUnchecked is the unchecked twin.
    this.checkWriteAuthority();
    this.writeTextRaw(value);
  }

  private void setTextUnchecked(String value) {
    // Same write as setText with no checkWriteAuthority call.
    this.writeTextRaw(value);
  }

  /**
   * Reads the field that comes after the bit-4 text written by writeTextRaw, returning null when
   * isForwarded is true or flagsOffset bit 2 is set. The bit-4 text is skipped by its length
   * prefix when present.
   */
  private String readTextRaw() {
    this.checkInterrupt();
    // locate the node's data, following a forwarding reference if there is one
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = this.getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass()
          .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? this.getPageAndSlot()
          + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      // dereference right away
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // Bit 2 is this field's null marker, tested before any walking.
    if (isForwarded(data, start) || (data[start + flagsOffset(data, start)] & 2) != 0) {
      //marked as having no value
      return null;
    }
    //walk along the header data, starting with the header size
    int fs = start;
    fs += headerSize(data,start);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 16) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 32) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 16) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 128) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 32) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    // This skips the packed int that precedes the bit-4 text.
    fs += packedIntLen(data, fs);
    // skip the plain text field if present
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    //End of Header
    assert fs < end;
    // The length prefix is decoded, and fs then moves past it using the width recomputed from the
    // decoded value.
    final int stringlength = unpackInt(data, fs);
    fs += packedIntLen(stringlength);
    //read a big string or an ordinary string depending on the data
    final int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;
    // Non-empty content starting with 0 is a big-string id, asserted to be 8 bytes; everything
    // else is decoded inline.
    if (data[fs] == 0 && stringend > fs) {
      assert stringend - fs == 8;
      final long stringId = getBigStringId(data, fs);
      return unpackBigString(this.getSession(), stringId);
    } else {
      return Page.decodeString(data, fs, stringend);
    }
  }

  @Override
  protected String getText() {
    // Read authority first; readTextUnchecked is the unchecked twin.
    this.checkReadAuthority();
    return this.readTextRaw();
  }

  private String readTextUnchecked() {
    // Same read as getText with no checkReadAuthority call.
    return this.readTextRaw();
  }

  /**
   * Writes the field that readTextRaw reads: it sits after the bit-4 text, and flagsOffset bit 2
   * marks it null. Apart from that gate and one extra skip, it follows writeTextRaw step for step,
   * including the big-string handling and relocation after enlarge.
   */
  private void writeFlaggedText(String value) {
    // locate the node's data, following a forwarding reference if there is one
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = this.getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass()
          .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? this.getPageAndSlot()
          + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps); // dereference right away
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    // Absent field: oldlen and fo stay 0, and when isIndirect returns true the record is resolved
    // again before the bit changes.
    if (isForwarded(data, start) || (data[start + flagsOffset(data, start)] & 2) != 0) {
      //the text is marked as null: clear that mark
      if (this.isIndirect()) {
      // the node may have moved: locate it again
      slotpage = this.getPage();
      data = slotpage.getDataReadWrite();
      slot = this.getSlot();
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        final long refps = data[start] == -128
            ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
            : this.getForwardedOid();
        slotpage = this.getPageFromPS(refps); // dereference right away
        data = slotpage.getDataReadWrite();
        slot = this.getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
        offset = this.getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      }
      // Masking with 0xFD clears only bit 2, the marker this field uses.
      data[start + flagsOffset(data, start)] &= (byte) 0xFD;
    } else {
      //we have a value here:
      //find the string's offset and length by traversing the rest of the header.
      //walk along the header data, starting with the header size
      int fs = start;
      fs += headerSize(data,start);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
        fs += packedIntLen(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedIntLen(data, fs);
      // skip the plain text field if present
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 4) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      //End of Header
      fo = fs;
      assert fo < end;
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // a big string is stored apart and referenced by its 8-byte id
      if (data[stringstart] == 0 && stringlength > 0) {
        // A big-string reference must be exactly 8 bytes; its id decides between repack, fresh
        // pack or delete below.
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      // Null sets bit 2 and removes prefix and content; when the field was absent, oldlen is 0 and
      // nothing is shrunk.
      data[start + flagsOffset(data, start)] |= 2;
      if (oldlen != 0) {
        shrinkObject(data, slot, fo, oldlen);
      }
    } else {
      // Absent before: walk again to the point right after the bit-4 text, where the new field is
      // inserted.
      if (fo == 0) {
        //walk along the header data to find where the string goes
        int fs = start;
        fs += headerSize(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
          fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedIntLen(data, fs);
        // skip the plain text field if present
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 4) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fo = fs;
      }
      final int len = Page.encodedLength(value);
      boolean bigString = false;
      int stringlength = len;
      // Values longer than getPageSize()/10 bytes are stored apart, and stringlength becomes the
      // 8-byte id size.
      if (stringlength > this.getPageSize()/10) {
        bigString = true;
        stringlength = 8; // only the id of the separately stored string is kept
      }
      final int stringlengthlength = packedIntLen(stringlength);
      // newlength is compared with oldlen to shrink, enlarge or keep the record size. Example:
      // oldlen 0 and a 7-byte value with a one-byte prefix means enlarging by 8.
      final int newlength = stringlength + stringlengthlength;
      if (newlength < oldlen) {
        shrinkObject(data, slot, fo, oldlen - newlength);
      } //if the new string is shorter, just shrink in place.
      else if (newlength > oldlen) {
        // if enlarging moved the node, locate it again
        if (enlarge(data, slot, fo, newlength - oldlen)) {
          // Offset from start survives a move: fo is rebuilt as the new start plus this distance.
          final int relative = fo - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = this.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            final long refps = data[start] == -128
                ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
                : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps); // dereference right away
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = this.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
      //write it out
      packInt(data, fo, stringlength);
      // After the prefix, fo addresses the content bytes or the big-string id.
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
        } else {
          final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          // Freeing the old big string comes before writeString, and the data array is fetched
          // again in between.
          deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  @Override
  protected void setFlaggedText(String value) {
    // Write authority first; setFlaggedTextUnchecked is the unchecked twin.
    this.checkWriteAuthority();
    this.writeFlaggedText(value);
  }

  private void setFlaggedTextUnchecked(String value) {
    // Same write as setFlaggedText with no checkWriteAuthority call.
    this.writeFlaggedText(value);
  }

    /**
     * Same chain logic as ValueFrame: record the upstream node, then read an optional type byte
     * for a VersionRootList built with create.
     */
    private class ValueFrame3 extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame3(IndexLeafNode value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.index != null) {
                // Qualified with the outer instance, so the node is recorded on this document
                // object.
                CompressedTextFactory.this.writeIndexEntryUnchecked(this.index);
            }
            // Bit 0x80 clear means a type byte follows; when set, nothing is read and the element
            // step gets null.
            if ((this.flags[this.bytePositions[3]] & 128) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new ElementDeserializer(value, this.flags, this.bytePositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else
                stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
            return stack;
        }
    }

    /**
     * Same chain logic as HeaderReader, linking ValueFrame3 as its follow-up step.
     */
    private class HeaderReader3 extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader3(ShortMapEntry value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.permissions != null)
                CompressedTextFactory.this.setPermissionsInternalUnprotected(this.permissions);
            // Bit 2 clear: an int is read from the stream and stored with setPackedIntInternal.
            if ((this.flags[this.bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                CompressedTextFactory.this.setPackedIntInternal(value);
            }
            // -128 links only a ValueFrame3 with null; any other byte builds an IndexLeafNode and
            // puts its object step at the head.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new ValueFrame3(null, this.flags, this.bytePositions, stack);
            } else {
                IndexLeafNode value = IndexLeafNode.create(null, 0, type);
                stack = new ValueFrame3(value, this.flags, this.bytePositions, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Reads the string after the valueOffset-0x40 field, returning null when isVersioned is true
     * or valueOffset bit 4 is set. The walk passes both second-family texts, a packed long and the
     * optional 0x40 field before decoding.
     */
    private String readStoredString() {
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
        // a forwarded record is read from the slot it points to
        if (data[start] <= Byte.MIN_VALUE + 1) {
            // Byte.MIN_VALUE is -128, so this is the same forwarding test written with constants.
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
        // This null check uses the valueOffset byte, not flagsOffset, so its guard is isVersioned.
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
        // The bit-2 text read by readTextRaw is skipped by its prefix when present.
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // One packed long always follows the two texts.
        cursor += packedLongLen(data, cursor);
        // valueOffset bit 0x40 clear means a length-prefixed field precedes the wanted string.
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 64) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        assert cursor < end;
        final int stringlength = unpackInt(data, cursor);
        cursor += packedIntLen(stringlength);
        final int stringend = cursor + stringlength;
        assert cursor <= end;
        assert stringend <= end;
        // A zero first byte in non-empty content selects unpackBigString; the id is asserted to
        // take exactly 8 bytes.
        if (data[cursor] == 0 && stringend > cursor) {
            assert (stringend - cursor) == 8;
            final long stringId = getBigStringId(data, cursor);
            return unpackBigString(this.getSession(), stringId);
        } else
            return Page.decodeString(data, cursor, stringend);
    }

    @Override
    protected String getStringContent() {
        // Read authority first; readStringUnchecked is the unchecked twin.
        this.checkReadAuthority();
        return this.readStoredString();
    }

    private String readStringUnchecked() {
        // Same read as getStringContent with no checkReadAuthority call.
        return this.readStoredString();
    }

    /**
     * Writes the string that readStoredString reads, marking null with valueOffset bit 4. It
     * follows the same sequence as the other writers: resolve, measure, update the bit, resize at
     * contentstart, then pack the length and write the content or a big-string id.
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
        int oldlen = 0;
        int contentstart = 0;
        long wasBigString = 0;
        // Absent field: when hasPrefix returns true, the record is resolved again before bit 4 of
        // the valueOffset byte is cleared.
        if (isVersioned(data, start) || ((data[start + this.valueOffset(data, start)] & 4) != 0)) {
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
            // ~4 clears only bit 4 of the valueOffset byte, the marker for this field.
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
            // contentstart points at the length prefix, so both prefix and content fall in the
            // resize range.
            contentstart = cursor;
            assert contentstart < end;
            final int stringlength = unpackInt(data, cursor);
            final int stringlengthlength = packedIntLen(stringlength);
            cursor += stringlengthlength;
            final int stringstart = cursor;
            // oldlen is prefix plus content. Example: a 12-byte value with a one-byte prefix gives
            // 13.
            oldlen = stringlength + stringlengthlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // if oldlen is 0, we will be changing nothing to nothing, that's ok
            // contentstart will be 0
            data[start + this.valueOffset(data, start)] |= 4;
            // With a previous value, all oldlen bytes at contentstart are removed so the next
            // field moves up.
            if (oldlen != 0)
                this.shrinkObject(data, slot, contentstart, oldlen);
        } else {
            // contentstart 0 means the field was absent; the walk finds its insertion point after
            // the 0x40 field.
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
            // Over a tenth of the page size, len becomes 8 because only the big-string id is kept
            // inline.
            if (len > this.getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            // len now includes the prefix width, matching how oldlen was measured.
            len += stringlengthlength;
            if (len < oldlen) {
                this.shrinkObject(data, slot, contentstart, oldlen - len);
            } else if (len > oldlen) {
                // enlarge is asked for len - oldlen more bytes at contentstart. Example: oldlen 4
                // and len 9 asks for 5.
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
            // The prefix is written at contentstart, which then moves past it to the content.
            packInt(data, contentstart, stringlength);
            contentstart += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0)
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                else {
                    final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    // The fresh id is written into data fetched again through getDataReadWrite.
                    setBigStringId(page2.getDataReadWrite(), contentstart, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // The old big string is freed and the data array refetched before the inline
                    // value is written.
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = page2.getDataReadWrite();
                }
                Page.writeString(data, contentstart, value);
            }
        }
    }

    @Override
    protected void setStringContent(String value) {
        // Write authority first; writeStringUnchecked is the unchecked twin.
        this.checkWriteAuthority();
        this.writeStoredString(value);
    }

    private void writeStringUnchecked(String value) {
        // Same write as setStringContent with no checkWriteAuthority call.
        this.writeStoredString(value);
    }

    /**
     * Reads the string after the valueOffset-4 field, returning null when isForwarded is true or
     * flagsOffset bit 0x80 is set. The walk skips every field readStoredString skips, plus that
     * string itself.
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
        // flagsOffset bit 0x80 is this field's null marker.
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
        // The valueOffset-4 string read by readStoredString is skipped by its prefix when present.
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 4) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        assert cursor < end;
        final int stringlength = unpackInt(data, cursor);
        cursor += packedIntLen(stringlength);
        final int stringend = cursor + stringlength;
        assert cursor <= end;
        assert stringend <= end;
        // Big-string path when the content is non-empty and starts with 0; otherwise decodeString
        // reads the range inline.
        if (data[cursor] == 0 && stringend > cursor) {
            assert (stringend - cursor) == 8;
            final long stringId = getBigStringId(data, cursor);
            return unpackBigString(this.getSession(), stringId);
        } else
            return Page.decodeString(data, cursor, stringend);
    }

    String getOptionalString() {
        this.checkReadAuthority();
        // Read authority first; readOptionalStringUnchecked is the unchecked twin.
        return this.readOptionalString();
    }

    private String readOptionalStringUnchecked() {
        // Same read as getOptionalString with no checkReadAuthority call.
        return this.readOptionalString();
    }
	/**
	 * Same chain logic as ValueFrame: record the upstream node, then read an optional
	 * VersionRootList type byte gated by bit 0x80.
	 */
	private class ValueFrame4 extends DeserializeStep {

		private final IndexLeafNode index;

		private final byte[] flags;

		private final int[] bytePositions;

		ValueFrame4(final IndexLeafNode value, final byte[] flags, final int[] bytepos,
				final DeserializeStep stack) {
			super(stack);
			this.index = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack)
				throws IOException {
			if (this.index != null)
				writeIndexEntryUnchecked(this.index);

			// Bit 0x80 of flags[bytePositions[3]] clear means a type byte follows in the stream.
			if ((this.flags[this.bytePositions[3]] & 0x80) == 0) {
				final int type = deserializer.readByte();
				// a type byte of -128 means there is no stored value
				if (type == -128) {
					stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
				} else {
					// Any type byte other than -128 becomes the third argument to
					// VersionRootList.create.
					final VersionRootList value = VersionRootList.create(null, 0, type);
					stack = new ElementDeserializer(value, this.flags, this.bytePositions, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else
				stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);

			return stack;
		}
	}

	/**
	 * Same chain logic as HeaderReader, with ValueFrame4 as the follow-up step.
	 */
	private class HeaderReader4 extends DeserializeStep {
		private final ShortMapEntry permissions;

		private final byte[] flags;

		private final int[] bytePositions;

		HeaderReader4(final ShortMapEntry value, final byte[] flags, final int[] bytepos,
				final DeserializeStep stack) {
			super(stack);
			this.permissions = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack)
				throws IOException {
			if (this.permissions != null)
				setPermissionsInternalUnprotected(this.permissions);

			// Bit 2 clear: an int is read and stored with setPackedIntInternal before the type
			// byte.
			if ((this.flags[this.bytePositions[2]] & 2) == 0) {
				final int value = deserializer.readInt();
				setPackedIntInternal(value);
			}

			final int type = deserializer.readByte();

			// a type byte of -128 means there is no stored value
			if (type == -128)
				stack = new ValueFrame4(null, this.flags, this.bytePositions, stack);
			else {
				// The built node goes both to ValueFrame4 and to ObjectDeserializeStep, which is
				// linked last and returned.
				final IndexLeafNode value = IndexLeafNode.create(null, 0, type);

				stack = new ValueFrame4(value, this.flags, this.bytePositions, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}

			return stack;
		}
	}

	/**
	 * Writes the string that readOptionalString reads, using flagsOffset bit 0x80 as its null
	 * marker. It measures any old field and big string, updates the bit, resizes at fo, and then
	 * writes the length prefix and the content or a big-string id.
	 */
	private void storeString(String value) {
		Page slotpage = this.getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
					+ this.getSlot() + ")");
		if (data[start] <= -127) {
			// forwarded
			final long refps = (data[start] == -128) ? this.getPageAndSlot()
					+ this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
			slotpage = this.getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// Absent field: when isIndirect returns true, the record is resolved again before bit 0x80
		// is cleared.
		if (this.isForwarded(data, start) || (data[start + this.flagsOffset(data, start)] & 0x80) != 0) {
			if (this.isIndirect()) {
				slotpage = this.getPage();
				data = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid()
							+ ", " + this.getSlot() + ")");
				if (data[start] <= -127) {
					// forwarded
					final long refps = (data[start] == -128) ? this.getPageAndSlot()
							+ this.getRelDiff(unpackLong(data, start + 1))
							: this.getForwardedOid();
					slotpage = this.getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
			}
			// ~0x80 clears only this field's marker bit in the flagsOffset byte.
			data[start + this.flagsOffset(data, start)] &= ~0x80;
		} else {
			int fs = start;
			fs += this.headerSize(data, start);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
				fs += packedIntLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (!this.isExtended(data, start)
					&& (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedIntLen(data, fs);
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			// fo is the start of the old length prefix; oldlen below covers prefix and content.
			fo = fs;
			assert (fo < end);
			final int stringlength = unpackInt(data, fo);
			final int stringlengthlength = packedIntLen(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert (stringlength >= 0);
			assert (stringstart <= end);
			// A non-empty value starting with 0 is an 8-byte big-string id, kept for repack or
			// delete.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert (stringlength == 8) : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Null sets bit 0x80 and removes any old bytes; an absent field has oldlen 0 and is left
		// as is.
		if (value == null) {
			data[start + this.flagsOffset(data, start)] |= 0x80;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
		} else {
			// Absent before: walk again to find the insertion point after the valueOffset-4 field.
			if (fo == 0) {
				int fs = start;
				fs += this.headerSize(data, start);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
					fs += packedIntLen(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (!this.isExtended(data, start)
						&& (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedIntLen(data, fs);
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedLongLen(data, fs);
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fo = fs;
			}

			int len = Page.encodedLength(value);

			// bigstring support
			boolean bigString = false;
			// Example: with a page size of 16384 the limit is 1638, so a 2000-byte encoding is
			// replaced by an 8-byte id.
			if (len > this.getPageSize() / 10) {
				bigString = true;
				len = 8;
			}

			final int stringlength = len;
			final int stringlengthlength = packedIntLen(stringlength);

			len += stringlengthlength;
			// enlarge is only called when the field grows, and relocation happens only when it
			// returns true; otherwise fo stays valid.
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				// the object may have moved: locate it again and keep fo
				// at the same distance from its start
				final int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid()
							+ ", " + this.getSlot() + ")");
				if (data[start] <= -127) {
					// forwarded
					final long refps = (data[start] == -128) ? this.getPageAndSlot()
							+ this.getRelDiff(unpackLong(data, start + 1))
							: this.getForwardedOid();
					slotpage = this.getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				fo = start + relative;
			}

			// The prefix holds the inline length, or 8 for a big-string id.
			packInt(data, fo, stringlength);

			fo += stringlengthlength;

			if (bigString) {
				if (wasBigString != 0) {
					// Old and new are both big: repackBigString replaces the value behind the
					// existing id, so the record bytes stay.
					repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
				} else {
					final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// remove a big string first
				if (wasBigString != 0) {
					deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				// The inline value is written directly after the prefix, into exactly stringlength
				// bytes.
				Page.writeString(data, fo, value);
			}
		}
	}

	void setStoredString(final String value) {
		// Write authority first; putString is the unchecked twin.
		this.checkWriteAuthority();
		this.storeString(value);
	}

	private void putString(final String value) {
		// Same write as setStoredString with no checkWriteAuthority call.
		this.storeString(value);
	}

	/**
	 * Reads the reference field from the slot and resolves it to a DomDocumentType, or returns null when
	 * none is stored.
	 */
	private DomDocumentType readReference2() {
		// The walk passes every field up to and including the flagsOffset-0x80 string, then
		// decodes a packed long.
		this.checkInterrupt();
		Page slotpage = this.getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
					+ this.getSlot() + ")");
		if (data[start] <= -127) {
			// forwarded
			final long refps = (data[start] == -128) ? this.getPageAndSlot()
					+ this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
			slotpage = this.getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int fs = start;
		fs += this.headerSize(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start)
				&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isExtended(data, start) && (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		// The flagsOffset-0x80 string is the last field skipped; the reference follows it as a
		// packed long.
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		assert (fs < end);
		final long d = unpackLong(data, fs);
		// A stored 0 means no reference, so null is returned without touching another page.
		if (d == 0)
			return null;

		// The stored value is a packed difference: getRelDiff turns it into an offset added to
		// this node's page-and-slot, the same arithmetic the -128 forwarding link uses. Page and
		// slot are then split from that id to build the DomDocumentType.
		final long diff = this.getRelDiff(d);
		final long id = this.getPageAndSlot() + diff;
		final Page idpage = this.getPageFromPS(id);
		final int idslot = this.getSlotFromPS(id);
		return DomDocumentType.newDomDocumentType(idpage, idslot);
	}

	DomDocumentType getReference2() {
		// Read authority first; peekReference is the unchecked twin.
		this.checkReadAuthority();
		return this.readReference2();
	}

	private DomDocumentType peekReference() {
		// Same read as getReference2 with no checkReadAuthority call.
		return this.readReference2();
	}

	/**
	 * Stores a reference to another node as a packed difference between page-and-slot values at
	 * the position readReference2 reads, resizing the record when the packed width changes.
	 */
	private void writeReference(final DomDocumentType value) {
		Page slotpage = this.getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
					+ this.getSlot() + ")");
		if (data[start] <= -127) {
			// forwarded
			final long refps = (data[start] == -128) ? this.getPageAndSlot()
					+ this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
			slotpage = this.getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int fs = start;
		fs += this.headerSize(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start)
				&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isExtended(data, start) && (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		int fo = fs;
		assert (fo < end);
		// oldlen is the width of the current packed long, read from the bytes at fo.
		final int oldlen = packedLongLen(data, fo);
		long d;
		// Null stores 0, which readReference2 turns back into null.
		if (value == null)
			d = 0;
		else {
			// The difference runs from this node to the target and is packed with getAbsDiff; the
			// assertion rules out a zero difference, that is a reference to this node's own
			// page-and-slot.
			final long diff = value.getPageAndSlot() - this.getPageAndSlot();
			assert (diff != 0) : diff;
			d = getAbsDiff(diff);
		}
		// Example: if the old value packed into two bytes and the new one needs four, enlarge is
		// asked for two more bytes at fo.
		final int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// the object may have moved: locate it again and keep fo
			// at the same distance from its start
			final int relative = fo - start;
			slotpage = this.getPage();
			data = slotpage.getDataReadWrite();
			slot = this.getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
						+ this.getSlot() + ")");
			if (data[start] <= -127) {
				// forwarded
				final long refps = (data[start] == -128) ? this.getPageAndSlot()
						+ this.getRelDiff(unpackLong(data, start + 1))
						: this.getForwardedOid();
				slotpage = this.getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = this.getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
			fo = start + relative;
		}

		// After any resize, exactly len bytes at fo receive the packed long.
		packLong(data, fo, d);
	}

	void setReference(final DomDocumentType value) {
		// Write authority first; setReferenceUnchecked is the unchecked twin.
		this.checkWriteAuthority();
		this.writeReference(value);
	}

	public void setReferenceUnchecked(final DomDocumentType value) {
		// Same write as setReference with no checkWriteAuthority call.
		this.writeReference(value);
	}

    int getIntField() {
        // Read authority first; readIntFieldUnchecked is the unchecked twin.
        checkReadAuthority();
        return readIntField();
    }

    /**
     * Decodes the packed int right after the reference long. It uses the same walk as
     * readReference2 plus one packed long, and it has no null case.
     */
    private int readIntField() {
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
        // This skips the reference long, leaving fs on the int.
        fs += packedLongLen(data, fs);

        assert (fs < end); //no serious overflow
        // Decoded with no bound check beyond the assertion.
        return unpackInt(data, fs);
    }

    private int readIntFieldUnchecked() {
        // Same read as getIntField with no checkReadAuthority call.
        return readIntField();
    }

    /**
     * Rewrites the packed int after the reference long, shrinking or enlarging the record when the
     * new value's width differs from the stored one.
     */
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

        int fo = fs; //fo = field offset
        assert (fo < end); //no serious overflow
        // The old width comes from the bytes and the new width from the value. Example: old 1 and
        // new 2 asks enlarge for 1 byte at fo.
        int oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true the record is resolved again and fo is rebuilt from its
            // offset to start.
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
        // packInt writes at fo, which now has exactly len bytes for the value.
        packInt(data, fo, value);
    }

    private void setIntField(int value) {
        // Write authority first; writeIntFieldUnchecked is the unchecked twin.
        checkWriteAuthority();
        writeIntField(value);
    }

    private void writeIntFieldUnchecked(int value) {
        // Same write as setIntField with no checkWriteAuthority call.
        writeIntField(value);
    }

    /**
     * Reads the string that fills the record after the int field, returning null when isVersioned
     * is true or valueOffset bit 8 is set.
     */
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
        // Bit 8 clear means the string is present; otherwise control falls to the final return of
        // null.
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
            // These two steps skip the reference long and the int field.
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);

            // No length prefix is decoded here: the content runs from fs to the record end.
            int stringend = end;
            assert (fs <= end); //no serious overflow
            assert (stringend <= end); //no serious overflow
            // a leading zero byte marks a reference to a separately stored big string
            if ((data[fs] == 0) && stringend > fs) {
                // A big-string reference must then take exactly the 8 bytes left in the record.
                assert ((stringend - fs) == 8);
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, fs, stringend);
            }
        }
        // Reached only when isVersioned is true or bit 8 marks the string as not stored.
        return null;
    }

    String getStringField() {
        // Read authority first; readStringFieldUnchecked is the unchecked twin.
        checkReadAuthority();
        return readStringField();
    }

    private String readStringFieldUnchecked() {
        // Same read as getStringField with no checkReadAuthority call.
        return readStringField();
    }

    /**
     * Same chain logic as HeaderReader, with ValueFrame5 as the follow-up step and calls qualified
     * with the outer instance.
     */
    private class HeaderReader5 extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final int[] bytePositions;
        private final byte[] flags;

        HeaderReader5(ShortMapEntry permissions, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer ds, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                CompressedTextFactory.this.setPermissionsInternalUnprotected(permissions);
            }
            // Bit 2 clear: the int is read from the stream and stored with setPackedIntInternal.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int defNS = ds.readInt();
                CompressedTextFactory.this.setPackedIntInternal(defNS);
            }
            int type = ds.readByte();
            if (type == -128) {
                // nothing stored, go on with the next step
                stack = new ValueFrame5(null, flags, bytePositions, stack);
            } else {
                // Any type byte other than -128 builds an IndexLeafNode; its object step is linked
                // last and returned.
                final IndexLeafNode value = IndexLeafNode.create(null, 0, type);
                stack = new ValueFrame5(value, flags, bytePositions, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Same chain logic as ValueFrame, with calls qualified with the outer instance.
     */
    private class ValueFrame5 extends DeserializeStep {
        private final IndexLeafNode index;
        private final int[] bytePositions;
        private final byte[] flags;

        ValueFrame5(IndexLeafNode index, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer ds, DeserializeStep stack) throws IOException {
            if (index != null) {
                CompressedTextFactory.this.writeIndexEntryUnchecked(index);
            }
            // Bit 0x80 clear means a type byte follows; when set, the element step gets null and
            // no byte is consumed.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = ds.readByte();
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    // VersionRootList.create receives the type byte; the object step linked after
                    // the element step heads the returned chain.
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
