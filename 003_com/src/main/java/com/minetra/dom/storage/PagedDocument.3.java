package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.LibraryContextNode;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * A Document whose description and references are stored in its own page slot.
 */
abstract class PagedDocument extends DomDocument {

    /**
     * Deserialization step that installs the index leaf read by the previous step, then reads the
     * optional version root list and queues the element step.
     */
    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;
        ValueFrame(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException
        {
            if (index != null) writeIndexEntryUnchecked(index);
            // A type byte follows only when bit 0x80 is clear in the flag byte at
            // bytePositions[3]. Otherwise there is no value, and the element step gets null.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 means no object was stored.
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.createForType(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    // Pushed last, so the object is filled from the stream before the
                    // ElementDeserializer that receives it runs.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }

    /**
     * Deserialization step that applies the permissions read earlier, reads the optional packed
     * int, then reads the index leaf and queues ValueFrame.
     */
    private class PermissionsFrame extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;
        PermissionsFrame(ShortMapEntry permissions, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException
        {
            if (permissions != null) setPermissionsInternalUnprotected(permissions);
            // The int is present only when bit 0x02 is clear in the flag byte at bytePositions[2].
            if ((flags[bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                setPackedIntInternal(value);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                IndexLeafNode value = IndexLeafNode.createForType(null, 0, type);
                stack = new ValueFrame(value, flags, bytePositions, stack);
                // Pushed on top, so the index leaf is read before ValueFrame installs it.
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    @Override
    public void setDescription(String description) {
        // Public setters check write authority before touching the page. The internal write
        // methods do no check.
        checkWriteAuthority();
        writeStringValue(description);
    }
    private void writeStringValueUnchecked(String description) {
        writeStringValue(description);
    }

    @Override
    public DomLibrary readNodeReferenceChecked() {
        checkReadAuthority();
        return readNodeReference();
    }
    @Override
    public DomLibrary readNodeReferenceInternal() {
        return readNodeReference();
    }
    @Override
    public void setNodeReference(DomLibrary libns) {
        writeNodeReference(libns);
    }
    @Override
    protected void setNodeReferenceChecked(DomLibrary libns) {
        checkWriteAuthority();
        writeNodeReference(libns);
    }

    @Override
    public void setOwnerReference(DomLibrary owner) {
        checkWriteAuthority();
        writeOwnerReference(owner);
    }
    private void writeOwnerReferenceUnchecked(DomLibrary owner) {
        writeOwnerReference(owner);
    }

    @Override
    public LibraryContextNode readDocumentReferenceChecked() {
        checkReadAuthority();
        return readDocumentReference();
    }
    private DomLibrary readOwnerReferenceChecked() {
        checkReadAuthority();
        return readOwnerReference();
    }
    @Override
    protected DomLibrary readOwnerReferenceInternal() {
        return readOwnerReference();
    }
    @Override
    protected LibraryContextNode readDocumentReferenceInternal() {
        return readDocumentReference();
    }

    /**
     * Writes the description of this Document.
     *
     * @param value the new description, or null to clear it
     */
    private void writeStringValue(String value) {
        // Rewrites the description in place. The record layout is: header, packed long, packed
        // int, an optional length-prefixed field, the description, then the node, owner and
        // document references as packed longs. A set 0x08 flag bit means the description is null
        // and takes no bytes.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        // The slot entry holds the record start at offset and its end two bytes before it. An
        // empty or inverted range makes the record unreadable, so it is reported as error 104 with
        // the class, page and slot.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0L;
        // With no old description there is nothing to measure. oldlen stays 0 and fieldOffset
        // stays 0, which tells the code below to work out the position once the flag has been
        // cleared.
        if (isForwarded(data, start) || (data[start+flagsOffset(data, start)] & 8) != 0) {
            // object is forwarded or its description is already null
            if (isIndirect()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " +
                                             getSlot() + ")");
                // follow a forwarded object
                if ((int)data[start] <= -127) {
                    long refps = data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                               : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            // Clearing the null bit first makes the position computed below treat the description
            // as present. A null value sets the bit again at the next step.
            data[start+flagsOffset(data, start)] &= ~8;
            // fieldOffset = 0 -> find offset in next block
        } else {
            // skip header and leading fields
            int pos = start;
            pos += headerSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            // The field after the packed int is present only when the record is not forwarded and
            // flag 0x10 is clear. It is skipped as its length prefix plus that many bytes.
            if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end;
            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            // oldlen covers the length prefix and the payload, so a shrink or enlarge by the
            // difference keeps every later field aligned.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A stored payload whose first byte is zero, with a nonzero length, holds an 8-byte
            // bigstring id rather than text. Its id is kept so the bigstring can be reused or
            // deleted.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                // this string was already stored as bigstring
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value==null) {
            data[start+flagsOffset(data, start)] |= 8;
            // Going to null removes the whole old field, prefix included. If the description was
            // already null, oldlen is 0 and only the flag is set.
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            if (fieldOffset == 0) {
                int pos = start;
                pos += headerSize(data, start);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                fieldOffset = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Strings longer than a tenth of the page are moved out of the record. With an
            // 8192-byte page, an encoding of 820 bytes or more is stored as an 8-byte bigstring id
            // and its length prefix.
            if (len > getPageSize()/10) {
                // store as a bigstring
                bigString = true;
                // store the 8 byte bigstring id
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen((int)stringlength);
            len += stringlengthlength;
            // len and oldlen both include the prefix. The record grows or shrinks by their
            // difference at fieldOffset, so the following references shift with it.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen-len);
            } else if (len > oldlen) {
                // enlarge returning true means the record moved. page, data, slot and start must
                // all be reloaded, and fieldOffset rebuilt from its offset within the record.
                if (enlarge(data, slot, fieldOffset, len-oldlen)) {
                    // start still holds the pre-move value here, so this is the field's offset
                    // inside the record.
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if (end <= start)
                        throw new MinetraException(104,
                                                 getClass().getName() + "(" + getPageid() + ", " +
                                                 getSlot() + ")");
                    // follow a forwarded object
                    if ((int)data[start] <= -127) {
                        long refps = data[start] == -128
                                   ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                                   : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    fieldOffset = start + relative;
                }
            }
            packInt(data, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            // note that slotpage and data may be refreshed after enlarge object,
            // therefore don't assume that they point to the right page/data
            if (bigString) {
                // An existing bigstring is refilled in place, and its id in the record stays
                // valid.
                if (wasBigString != 0L) {
                    // old string was a bigstring, reuse its objects
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // old string was stored inline, create a new bigstring
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The buffer is fetched from slotpage again, not taken from data, because
                    // enlarge may have moved the record to another page.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // old string was a bigstring, delete its objects
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                    // continue with fieldOffset, no need to recalculate fieldOffset
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Reads the node reference, which follows the description. The stored value is a relative
     * difference from this object's page-and-slot, and 0 means no reference.
     */
    private DomLibrary readNodeReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // skip header and leading fields
        int pos = start;
        pos += headerSize(data, start);
        int o1 = packedLongLen(data, pos);
        pos += o1;
        o1 = packedIntLen(data, pos);
        pos += o1;
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        assert pos < end;
        long encoded = unpackLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.fromPageAndSlot(idpage, idslot);
    }

    private void writeNodeReference(DomLibrary libns) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        pos += headerSize(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        int fieldOffset = pos;
        assert fieldOffset < end;
        // The old width of the packed value decides whether the record must shrink or grow before
        // the new value is packed.
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (libns==null) {
            // encoded offset is zero
            encoded = 0L;
        } else {
            // References are kept as differences to this object's own page-and-slot. A zero
            // difference would encode the same as null, which is why a self-reference is ruled
            // out.
            long diff = libns.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen-len);
        } else if (len > oldlen) {
            // If enlarging moved the record, the position is rebuilt from the relative offset, as
            // in writeStringValue.
            if (enlarge(data, slot, fieldOffset, len-oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                // follow a forwarded object
                if ((int)data[start] <= -127) {
                    long refps = data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                               : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Same scheme as writeNodeReference, but for the owner reference, the packed long that comes
     * right after the node reference.
     */
    private void writeOwnerReference(DomLibrary owner) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        pos += headerSize(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the node reference to reach the owner reference.
        pos += packedLongLen(data, pos);
        int fieldOffset = pos;
        assert fieldOffset < end;
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (owner==null) {
            // encoded offset is zero
            encoded = 0L;
        } else {
            long diff = owner.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen-len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fieldOffset, len-oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                // follow a forwarded object
                if ((int)data[start] <= -127) {
                    long refps = data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                               : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Reads the owner reference, the second packed long after the description. A stored 0 gives
     * null.
     */
    private DomLibrary readOwnerReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // skip header and leading fields
        int pos = start;
        pos += headerSize(data, start);
        int o1 = packedLongLen(data, pos);
        pos += o1;
        o1 = packedIntLen(data, pos);
        pos += o1;
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.fromPageAndSlot(idpage, idslot);
    }

    /**
     * Reads the document reference, the third packed long after the description. It is reached by
     * skipping the node and owner references. A stored 0 gives null.
     */
    private LibraryContextNode readDocumentReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // skip header and leading fields
        int pos = start;
        pos += headerSize(data, start);
        int o1 = packedLongLen(data, pos);
        pos += o1;
        o1 = packedIntLen(data, pos);
        pos += o1;
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContextNode.fromPageAndSlot(idpage, idslot);
    }


}
