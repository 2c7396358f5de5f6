/*
 * Stores an index node as one variable-length record in a page slot, and reads, rewrites and
 * streams its fields in place. createNode sizes and writes a new record. Each load method finds
 * the record, following one forwarding hop if the record has moved. It then walks the two flag
 * bytes and the packed fields before its own field and decodes that field. Each write method does
 * the same walk, then shrinks or enlarges the record by the change in encoded size, and re-reads
 * its position when enlarge reports a move. serializeFields and deserializeFields split the record
 * around its two object references into chained steps, so the referenced objects are streamed in
 * between.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored node persistent object.
 * <p/>
 * The data in this object starts with two flag bytes, followed by the packed fields. A flag bit
 * marks a field that has its zero or null value and is therefore not stored.
 */
abstract class StoredNodeBase extends StoredObject {
    /**
     * Passes the page and slot straight to StoredObject. No record bytes are read or written when
     * an instance is built this way.
     */
    StoredNodeBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps a page and slot in a NodeRef without reading the record stored there.
     */
    public static NodeRef refOf(Page page, int slot) {return new NodeRef(page, slot);}

    /**
     * Builds the same NodeRef as refOf; the type argument does not enter the result.
     * deserializeFields calls it with a null page and slot 0 to get a placeholder that the nested
     * object step is then given.
     */
    public static NodeRef refOfTyped(Page page, int slot, int type) {return new NodeRef(page, slot);}

    /**
     * Allocate a Stored node persistent object and save the passed values into it.
     *
     * @param owner              the object near whose page this object is allocated
     * @param IsDescendant       flag stored in the first flag byte
     * @param IsSelfAxis         flag stored in the first flag byte
     * @param IsAttribute        flag stored in the first flag byte
     * @param IsMetadata         flag stored in the second flag byte
     * @param FirstChildValue    value (offset) of first child, 0 if zero value
     * @param NextSiblingValue   value (offset) of next sibling, 0 if zero value
     * @param FirstChildStep     step value (offset) of first child, 0 if zero value
     * @param NextSiblingStep    step value (offset) of next sibling, 0 if zero value
     * @param NumNextInStorage   number of consecutive siblings, is always written
     * @param Type               type value, 0 if zero value
     * @param Cardinality        cardinality value, 0 if zero value
     * @param URI                namespace uri (null if not stored here)
     * @param Localname          local name (null if not stored here)
     * @return the newly created stored node object
     */
    public static NodeRef createNode(SegmentBackedNode owner, boolean IsDescendant, boolean IsSelfAxis,
                                         boolean IsAttribute, boolean IsMetadata, int FirstChildValue,
                                         int NextSiblingValue, int FirstChildStep, int NextSiblingStep,
                                         int NumNextInStorage, int Type, int Cardinality, String URI,
                                         String Localname) {
        // The session supplies the page size, which decides whether each string is kept inline or
        // moved out as a big string.
        final Session session = owner.getSession();

        // determine size
        int len = 2;  // two flag bytes
        // Each offset is taken before its field's length is added, so it is the field's position
        // relative to start. A zero-valued optional field adds nothing, so its offset equals the
        // next one. Example, assuming each packed int here fits in one byte: FirstChildValue 5,
        // NextSiblingValue 0, FirstChildStep 0, NextSiblingStep 3 and NumNextInStorage 2 give
        // offsets 2, 3, 3, 3 and 4, and len is 5 before Type is considered.
        int offsetFirstChildValue = len;
        if (FirstChildValue != 0) len += packedIntLen(FirstChildValue);
        int offsetNextSiblingValue = len;
        if (NextSiblingValue != 0) len += packedIntLen(NextSiblingValue);
        int offsetFirstChildStep = len;
        if (FirstChildStep != 0) len += packedIntLen(FirstChildStep);
        int offsetNextSiblingStep = len;
        if (NextSiblingStep != 0) len += packedIntLen(NextSiblingStep);
        int offsetNumNextInStorage = len;
        // NumNextInStorage has no flag bit and is always encoded, even when it is zero. Every
        // reader therefore skips it unconditionally.
        len += packedIntLen(NumNextInStorage);
        int offsetNextInStorage = len;
        int offsetType = len;
        if (Type != 0) len += packedIntLen(Type);
        int offsetFullTextInfo = len;
        int offsetCardinality = len;
        if (Cardinality != 0) len += packedIntLen(Cardinality);
        // offsetURI starts at the prefix position and is moved past the prefix only when a URI is
        // present. offsetlengthURI keeps the prefix position for the packInt call below.
        int offsetURI = len;
        boolean bigURI = false;
        int offsetlengthURI = len;
        int lengthURI = 0;
        if (URI != null) {
            lengthURI = Page.encodedLength(URI);
            // A string whose encoding exceeds a third of the page size is kept outside the record,
            // and only an 8-byte id is stored in its place. With an 8192-byte page the limit is
            // 8192 / 3 = 2730, so a URI encoding to 3000 bytes takes 8 bytes here plus its length
            // prefix.
            if (lengthURI > session.getPageSize() / 3) {
                bigURI = true;
                lengthURI = 8; // id of the big string
            }
            // The prefix records the inline byte count, which is 8 for a big string. Readers use
            // it to find where Localname begins.
            len += packedIntLen(lengthURI);
            offsetURI = len;
            len += lengthURI;
        }
        int offsetLocalname = len;
        boolean bigLocalname = false;
        int lengthLocalname = 0;
        if (Localname != null) {
            // Localname is the last field and gets no length prefix. Readers take every byte from
            // its position to the end of the record, so it has to stay last in the layout.
            lengthLocalname = Page.encodedLength(Localname);
            if (lengthLocalname > session.getPageSize() / 3) {
                bigLocalname = true;
                lengthLocalname = 8; // id of the big string
            }
            len += lengthLocalname;
        }

        // allocateObject returns a combined page-and-slot value for a record of len bytes placed
        // near the owner's page. The record's first byte is found through the slot's offset entry.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte data[] = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The first flag byte is cleared before the bits are ORed in. createNode sets no bit above
        // 0x40 here, so the byte stays in 0..127 and never equals -128 or -127, the values readers
        // take as a forwarding marker.
        data[start] = 0;
        data[start] |= (IsDescendant ? 1 : 0) << 6;
        data[start] |= (IsSelfAxis ? 1 : 0) << 5;
        data[start] |= (IsAttribute ? 1 : 0) << 4;
        // The second flag byte starts at 1, so its bit 0x01 is set in every record written here.
        data[start + 1] = 1;
        data[start + 1] |= (IsMetadata ? 1 : 0) << 3;
        // In the first byte, bits 0x08, 0x04, 0x02 and 0x01 mark FirstChildValue,
        // NextSiblingValue, FirstChildStep and NextSiblingStep as zero. A set bit means no bytes
        // are stored for that field at its offset.
        if (FirstChildValue == 0) data[start] |= 8;
        else packInt(data, start + offsetFirstChildValue, FirstChildValue);
        if (NextSiblingValue == 0) data[start] |= 4;
        else packInt(data, start + offsetNextSiblingValue, NextSiblingValue);
        if (FirstChildStep == 0) data[start] |= 2;
        else packInt(data, start + offsetFirstChildStep, FirstChildStep);
        if (NextSiblingStep == 0) data[start] |= 1;
        else packInt(data, start + offsetNextSiblingStep, NextSiblingStep);
        packInt(data, start + offsetNumNextInStorage, NumNextInStorage);
        // A new record holds neither the node reference nor the sibling reference. Bits 0x80 and
        // 0x04 of the second byte mark both as null, and the size pass reserved no bytes for them;
        // setNodeRef and setSiblingRef can add them later.
        data[start + 1] |= 0x80;
        // Bit 0x40 of the second byte marks Type as zero and not stored.
        if (Type == 0) data[start + 1] |= 0x40; else packInt(data, start + offsetType, Type);
        data[start + 1] |= 0x04;
        // Bit 0x02 marks Cardinality as zero. Bits 0x20 and 0x10 below mark URI and Localname as
        // null.
        if (Cardinality == 0) data[start + 1] |= 0x02; else packInt(data, start + offsetCardinality, Cardinality);
        if (URI == null) data[start + 1] |= 0x20;
        else {
            // The prefix goes to offsetlengthURI and the string bytes to offsetURI, which the size
            // pass placed directly after the prefix.
            packInt(data, start + offsetlengthURI, lengthURI);

            if (bigURI) {
                long ownerId = owner.getPageid();
                // The page's read-write array is fetched again after packBigString, so the 8-byte
                // id is written through the current array rather than the one taken before the big
                // string was stored.
                long stringId = packBigString(session, ownerId, URI);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetURI, stringId);
            }
            else {
                Page.writeString(data, start + offsetURI, URI);
            }

        }
        if (Localname == null) data[start + 1] |= 0x10;
        else {
            // Same big-string handling as for the URI. The 8-byte id then fills the whole
            // Localname tail up to the record end, which is the 8-byte tail loadLocalname expects.
            if (bigLocalname) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, Localname);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetLocalname, stringId);
            }
            else {
                Page.writeString(data, start + offsetLocalname, Localname);
            }
        }
        // The NodeRef names the allocated page and slot, which need not be the owner's page.
        return new NodeRef(page, slot);
    }

    /**
     * Reports bit 0x40 of the first flag byte, the bit that createNode fills from IsDescendant.
     * The record is found the same way as in every accessor below: slot offset, deletion check,
     * then at most one forwarding hop.
     */
    boolean isDocumentNode() {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        // A record whose end offset is not past its start has no bytes. It is treated as deleted
        // and reported as error 104, with the class name, page id and slot.
        if (end <= start) throw new MinetraException(104, getClass().getName() + '(' +
                                                   getPageid() + ", " + getSlot() + ')');

        // A first byte of -128 or -127 is a forwarding marker, not flags. With -128 a packed long
        // diff follows, resolved against this object's own page-and-slot; with -127 the target
        // comes from getForwardedOid. Only one hop is followed, and the target's start and end
        // replace the local ones.
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            // The assertion bounds the target slot by the unsigned short stored at byte 27 of the
            // target page.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fieldPos = start;
        return (data[fieldPos] & 0x0040) != 0;
    }

    /**
     * Reports bit 0x20 of the first flag byte, the bit that createNode fills from IsSelfAxis. The
     * record is found as in isDocumentNode.
     */
    boolean isEntity() {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + '(' +
                                                   getPageid() + ", " + getSlot() + ')');

        // For a moved record, the flag is read from the forwarded copy on the target page, not
        // from the marker bytes.
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fieldPos = start;
        return (data[fieldPos] & 0x0020) != 0;
    }

    /**
     * Reports bit 0x10 of the first flag byte, the bit that createNode fills from IsAttribute.
     */
    boolean isElement() {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + '(' +
                                                   getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fieldPos = start;
        return (data[fieldPos] & 0x0010) != 0;
    }

    /**
     * Reports bit 0x08 of the second flag byte, the bit that createNode fills from IsMetadata.
     */
    boolean isMetadata() {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + '(' +
                                                   getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fieldPos = start;
        // Moves from the first flag byte to the second. Bit 0x08 of the first byte belongs to
        // FirstChildValue instead.
        fieldPos++;
        return (data[fieldPos] & 0x0008) != 0;
    }

    /**
     * Decodes FirstChildValue, the first packed field, found directly after the two flag bytes. It
     * returns 0 when bit 0x08 says no value is stored. checkInterrupt is called first, as in every
     * load method here.
     */
    private int loadFirstChild() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // The zero flag must be tested before reading. When it is set there are no bytes for this
        // field at start + 2, and whatever lies there belongs to the next stored field.
        if ((data[start] & 0x0008) != 0) return 0;
        int fieldPos = start;
        fieldPos += 2;
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Checks read authority before decoding, like every get method in this class. The private load
     * methods have no check of their own.
     */
    int getFirstChild() {
        checkReadAuthority();
        return loadFirstChild();
    }

    /**
     * Rewrites FirstChildValue in place. It finds the current encoding or notes that none exists,
     * then either cuts it out for 0 or resizes it to the new packed length and writes the value.
     * Example: going from 0 to a nonzero value clears bit 0x08, leaves oldlen at 0, puts valuePos
     * at start + 2, and enlarges the record by the full packed length of the new value.
     */
    private void writeFirstChild(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        // Clearing the flag here is undone below when the new value is also 0. The record then
        // ends up unchanged, because oldlen stays 0 and nothing is cut.
        if ((data[start] & 0x0008) != 0) {
            // already a 0 value set, so clear the bit indicating this
            data[start] &= ~0x0008;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        // A zero is kept only as the flag bit, so a previously stored value is cut out of the
        // record completely.
        if (value == 0) {
            // special value 0 for the field
            data[start] |= 0x0008;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                // valuePos 0 means no value was stored. No field can start at 0, because every
                // field lies at least two bytes past start, so 0 can serve as that marker.
                int fieldPos = start;
                fieldPos += 2;
                valuePos = fieldPos;
            }
            // The old and new encodings can differ in length. The record is shrunk or enlarged at
            // valuePos by the difference before packInt overwrites the bytes there; equal lengths
            // need neither.
            int len = packedIntLen(value);
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // enlarge returned true, so the record may have moved. The page, slot, start
                    // and end are read again, any new forwarding is followed, and valuePos is
                    // rebuilt from its distance to start.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    // The recomputation depends on the value keeping the same distance from the
                    // record start across the move.
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, value);
        }
    }

    /**
     * Writes without an authority check. Only deserializeFields calls it.
     */
    private void setFirstChild(int value) {
        writeFirstChild(value);
    }

    /**
     * Decodes NextSiblingValue, which follows FirstChildValue. The FirstChildValue encoding is
     * skipped only when bit 0x08 says one is stored.
     */
    private int loadNextSibling() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x04 of the first byte means NextSiblingValue is zero and not stored.
        if ((data[start] & 0x0004) != 0) return 0;
        int fieldPos = start;
        fieldPos += 2;
        // Example: if FirstChildValue is stored in two bytes, this value starts at start + 4; if
        // FirstChildValue is zero, it starts at start + 2.
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Read-authority check, then decode.
     */
    int getNextSibling() {
        checkReadAuthority();
        return loadNextSibling();
    }

    /**
     * Uses the same rewrite scheme as writeFirstChild, for NextSiblingValue under bit 0x04. Its
     * position depends on whether FirstChildValue is stored, so the 0x08 bit is consulted both
     * when reading the old value and when placing a new one.
     */
    private void writeNextSibling(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        // Clearing bit 0x04 before the position walk does not disturb the walk, because the walk
        // only consults the bits of earlier fields.
        if ((data[start] & 0x0004) != 0) {
            // already a 0 value set, so clear the bit indicating this
            data[start] &= ~0x0004;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        if (value == 0) {
            // special value 0 for the field
            data[start] |= 0x0004;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                // When no value was stored, the position is worked out from the flags: it is where
                // this field belongs between FirstChildValue and the later fields. enlarge inserts
                // the bytes for the new value at this position.
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            // When the old and new lengths match, neither shrinkObject nor enlarge runs, and
            // packInt simply overwrites the old bytes.
            int len = packedIntLen(value);
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // Same reload after a move as in writeFirstChild, keeping the value's offset
                    // relative to start.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, value);
        }
    }

    /**
     * Unchecked write, used only by deserializeFields.
     */
    private void setNextSibling(int value) {
        writeNextSibling(value);
    }

    /**
     * Decodes FirstChildStep, the third optional int. It skips whichever of FirstChildValue and
     * NextSiblingValue are stored; bit 0x02 set means the value is zero.
     */
    private int loadFirstChildStep() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start] & 0x0002) != 0) return 0;
        int fieldPos = start;
        fieldPos += 2;
        // Each skip adds the packed length of the bytes actually stored, as read from the record,
        // so the walk does not depend on the sizes of the values.
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Read-authority check, then decode.
     */
    int getFirstChildStep() {
        checkReadAuthority();
        return loadFirstChildStep();
    }

    /**
     * Rewrites FirstChildStep under bit 0x02. It is located past whichever of FirstChildValue and
     * NextSiblingValue are stored.
     */
    private void writeFirstChildStep(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        if ((data[start] & 0x0002) != 0) {
            // already a 0 value set, so clear the bit indicating this
            data[start] &= ~0x0002;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        // A zero value leaves only the flag. oldlen is 0 when nothing was stored before, and
        // shrinkObject is then skipped.
        if (value == 0) {
            // special value 0 for the field
            data[start] |= 0x0002;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                // Computes the slot the field would occupy. It lies after the two earlier optional
                // ints, each counted only if its zero bit is clear.
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0004) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            int len = packedIntLen(value);
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // Reload after a move, as in the other writers.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, value);
        }
    }

    /**
     * Unchecked write, used only by deserializeFields.
     */
    private void setFirstChildStep(int value) {
        writeFirstChildStep(value);
    }

    /**
     * Decodes NextSiblingStep, the last of the four optional ints, after skipping whichever of the
     * three before it are stored. Bit 0x01 marks it as zero.
     */
    private int loadNextSiblingStep() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x01 of the first byte is this field's zero flag. It is the lowest of the four field
        // bits in that byte.
        if ((data[start] & 0x0001) != 0) return 0;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Read-authority check, then decode.
     */
    int getNextSiblingStep() {
        checkReadAuthority();
        return loadNextSiblingStep();
    }

    /**
     * Rewrites NextSiblingStep under bit 0x01, after the three earlier optional ints.
     * NumNextInStorage and everything after it are moved by the resize.
     */
    private void writeNextSiblingStep(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        // Only the bits of the three earlier fields take part in the position walk, so clearing
        // this one first is harmless.
        if ((data[start] & 0x0001) != 0) {
            // already a 0 value set, so clear the bit indicating this
            data[start] &= ~0x0001;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        if (value == 0) {
            // special value 0 for the field
            data[start] |= 0x0001;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                // Example: with FirstChildValue and FirstChildStep stored in one byte each and
                // NextSiblingValue zero, the new value goes at start + 4.
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0004) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            int len = packedIntLen(value);
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // The object may now live elsewhere. Re-reading start and end through getPage
                    // and getSlot brings the following code back in step with the record.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, value);
        }
    }

    /**
     * Unchecked write, used only by deserializeFields.
     */
    private void setNextSiblingStep(int value) {
        writeNextSiblingStep(value);
    }

    /**
     * Decodes NumNextInStorage, which has no flag and always follows the four optional ints, so
     * there is no early return for zero. Example: with FirstChildValue and NextSiblingStep stored
     * in one byte each and the other two zero, it starts at start + 4.
     */
    private int loadNumNextInStorage() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // The walk starts past both flag bytes and skips each optional int whose zero bit is
        // clear.
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Read-authority check, then decode.
     */
    int getNumNextInStorage() {
        checkReadAuthority();
        return loadNumNextInStorage();
    }

    /**
     * Rewrites the always-present NumNextInStorage. There is no flag to toggle and no removal
     * path, so a zero is stored as a packed value and only the size difference is resized.
     */
    private void writeNumNextInStorage(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        // This block always runs because the field always exists. oldlen is therefore the real
        // current length, and valuePos is never left at 0.
        int fieldPos = start;
        {
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        // Sizing is driven only by the packed lengths of the old and new counts.
        int len = packedIntLen(value);
        // will value size change?
        if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
        else if (len > oldlen) {
            // only after enlargements the slotpage and offsets can change:
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                // save current position within this object:
                int relative = valuePos - start;
                // reload page and slot:
                slotpage = getPage();
                // After a move, the count is found again at the same distance from the record
                // start.
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' +
                                             getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    // check forwarding
                    long refps = (data[start] == -128)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);

                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                valuePos = start + relative;
            }
        }
        packInt(data, valuePos, value);
    }

    /**
     * Unchecked write, used only by deserializeFields.
     */
    private void setNumNextInStorage(int value) {
        writeNumNextInStorage(value);
    }

    /**
     * Decodes the node reference, a packed long after NumNextInStorage; bit 0x80 of the second
     * flag byte set means null. The stored value is turned back into a difference by getRelDiff
     * and added to this object's own page-and-slot. The reference is therefore relative to this
     * object, not to the page where a forwarded record now sits.
     */
    private NodeRef loadNodeRef() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x80 of the second byte is the reference's null flag. createNode sets it, so a fresh
        // record returns null here.
        if ((data[start + 1] & 0x0080) != 0) return null;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        // NumNextInStorage is skipped unconditionally because it has no flag.
        fieldPos += packedIntLen(data, fieldPos);
        assert (fieldPos < end);
        // Example: if this object is at page-and-slot P and the target at P + 5, writeNodeRef
        // stored getAbsDiff(5). This read expects getRelDiff to give back 5 from that, so id
        // becomes P + 5.
        long rel = unpackLong(data, fieldPos);
        long diff = getRelDiff(rel);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return NodeRef.refOf(idpage, idslot);
    }

    /**
     * Read-authority check, then decode.
     */
    NodeRef getNodeRef() {
        checkReadAuthority();
        return loadNodeRef();
    }

    /**
     * Reads the reference without a read-authority check. addAllReferences uses it when collecting
     * reachable objects.
     */
    private NodeRef loadNodeRefUnchecked() {
        return loadNodeRef();
    }

    /**
     * Rewrites the node reference as a packed long of getAbsDiff(target minus this object's
     * page-and-slot). Null is kept only as bit 0x80 of the second byte. Lengths are measured with
     * packedLongLen, both for the old encoding and for the new one.
     */
    private void writeNodeRef(NodeRef value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of long value was;
        int valuePos = 0;    // offset to start of value
        // The null flag sits in the second byte, so both the test and the clear index start + 1.
        if ((data[start + 1] & 0x0080) != 0) {
            // already a null ref set, so clear the bit indicating this
            data[start + 1] &= ~0x0080;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            // NumNextInStorage always lies before the reference and has no flag, so its encoding
            // is always skipped.
            fieldPos += packedIntLen(data, fieldPos);
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedLongLen(data, valuePos);
        }
        // For null, the early return skips the resize path. A previously stored reference is cut
        // out, so the following fields start where it began.
        if (value == null) {
            // special value null for the field
            int fieldPos = start;
            fieldPos++;
            data[fieldPos] |= 0x0080;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
            return;
        }
        // The difference uses the target's and this object's logical page-and-slot, the same base
        // that loadNodeRef adds back.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // null is kept in a flag bit, so a stored difference is never zero
        assert (diff != 0) : diff;
        long rel = getAbsDiff(diff);

        // if unset, set valuePos to start of value:
        if (valuePos == 0) {
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            valuePos = fieldPos;
        }
        // The resize uses the length of the packed relative value, so retargeting the reference
        // changes the record size only through that encoding length.
        int len = packedLongLen(rel);
        // will value size change?
        if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
        else if (len > oldlen) {
            // only after enlargements the slotpage and offsets can change:
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                // save current position within this object:
                int relative = valuePos - start;
                // reload page and slot:
                slotpage = getPage();
                // Reload after a move. The reference keeps its offset from start, so valuePos is
                // rebuilt from relative.
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' +
                                             getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    // check forwarding
                    long refps = (data[start] == -128)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);

                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, rel);
    }

    /**
     * Public write path: checks write authority, then rewrites. restoreNodeRef performs the same
     * write without the check.
     */
    void setNodeRef(NodeRef value) {
        checkWriteAuthority();
        writeNodeRef(value);
    }

    /**
     * Sets the field without checking write authority; used while deserializing.
     *
     * @param value initial value the field
     */
    private void restoreNodeRef(NodeRef value) {
        // Called by NodeRefDeserializer after the nested object step for the reference has run.
        writeNodeRef(value);
    }

    /**
     * Decodes Type, the packed int after the node reference; bit 0x40 of the second byte set means
     * zero. The walk skips the reference with packedLongLen, and only when bit 0x80 says it is
     * stored.
     */
    private int loadType() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Type's zero flag is bit 0x40 of the second byte, not bit 0x40 of the first byte that
        // isDocumentNode reads.
        if ((data[start + 1] & 0x0040) != 0) return 0;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        fieldPos += packedIntLen(data, fieldPos);
        // The reference is a long, so packedLongLen is used to step over it.
        if ((data[start + 1] & 0x0080) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Read-authority check, then decode.
     */
    int getType() {
        checkReadAuthority();
        return loadType();
    }

    /**
     * Rewrites Type under bit 0x40 of the second flag byte. It is found past the four optional
     * ints, NumNextInStorage and any stored node reference.
     */
    private void writeType(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        // Type's zero flag lives in the second byte, so both the test and the clear index start +
        // 1.
        if ((data[start + 1] & 0x0040) != 0) {
            // already a 0 value set, so clear the bit indicating this
            data[start + 1] &= ~0x0040;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            // Skipping the reference depends on bit 0x80. A null reference occupies no bytes, so
            // Type then directly follows NumNextInStorage.
            if ((data[start + 1] & 0x0080) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        if (value == 0) {
            // special value 0 for the field
            data[start + 1] |= 0x0040;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0004) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0001) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                fieldPos += packedIntLen(data, fieldPos);
                if ((data[start + 1] & 0x0080) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            int len = packedIntLen(value);
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // Reload after a move, as in the other writers.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, value);
        }
    }

    /**
     * Unchecked write; only NodeRefDeserializer calls it.
     */
    private void setType(int value) {
        writeType(value);
    }

    /**
     * Decodes the sibling reference, a packed long after Type, into a PageSlotNode; bit 0x04 of
     * the second byte set means null. As with the node reference, the stored difference is
     * resolved against this object's own page-and-slot.
     */
    private PageSlotNode loadSiblingRef() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x04 of the second byte is this reference's null flag. createNode sets it, so a
        // fresh record returns null.
        if ((data[start + 1] & 0x0004) != 0) return null;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        fieldPos += packedIntLen(data, fieldPos);
        // The walk skips the node reference, if stored, and then Type, if nonzero, to reach this
        // field.
        if ((data[start + 1] & 0x0080) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0040) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        assert (fieldPos < end);
        // The packed long is a relative value. It is turned into an absolute page-and-slot exactly
        // as in loadNodeRef.
        long rel = unpackLong(data, fieldPos);
        long diff = getRelDiff(rel);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return PageSlotNode.forPage(idpage, idslot);
    }

    /**
     * Read-authority check, then decode.
     */
    PageSlotNode getSiblingRef() {
        checkReadAuthority();
        return loadSiblingRef();
    }

    /**
     * Decodes without a read-authority check, for addAllReferences.
     */
    private PageSlotNode loadSiblingRefUnchecked() {
        return loadSiblingRef();
    }

    /**
     * Rewrites the sibling reference under bit 0x04 of the second byte, using the same relative
     * long encoding as writeNodeRef. It sits after Type, so the walk first skips a stored node
     * reference and a stored Type.
     */
    private void writeSiblingRef(PageSlotNode value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of long value was;
        int valuePos = 0;    // offset to start of value
        // Bit 0x04 of the second byte is a different bit from bit 0x04 of the first byte, which
        // belongs to NextSiblingValue. The byte index decides which field is meant.
        if ((data[start + 1] & 0x0004) != 0) {
            // already a null ref set, so clear the bit indicating this
            data[start + 1] &= ~0x0004;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            if ((data[start + 1] & 0x0080) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0040) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedLongLen(data, valuePos);
        }
        if (value == null) {
            // special value null for the field
            int fieldPos = start;
            fieldPos++;
            data[fieldPos] |= 0x0004;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
            return;
        }
        // The difference is taken against this object's logical page-and-slot. A reference to
        // itself would give 0, which the flag scheme cannot store.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // null is kept in a flag bit, so a stored difference is never zero
        assert (diff != 0) : diff;
        long rel = getAbsDiff(diff);

        // if unset, set valuePos to start of value:
        if (valuePos == 0) {
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            if ((data[start + 1] & 0x0080) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0040) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            valuePos = fieldPos;
        }
        // The new encoding length comes from the relative value. If it matches oldlen, packLong
        // overwrites in place.
        int len = packedLongLen(rel);
        // will value size change?
        if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
        else if (len > oldlen) {
            // only after enlargements the slotpage and offsets can change:
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                // save current position within this object:
                int relative = valuePos - start;
                // reload page and slot:
                slotpage = getPage();
                // Reload after a move, rebuilding valuePos from its distance to start.
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' +
                                             getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    // check forwarding
                    long refps = (data[start] == -128)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);

                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, rel);
    }

    /**
     * Public write path: checks write authority, then rewrites.
     */
    void setSiblingRef(PageSlotNode value) {
        checkWriteAuthority();
        writeSiblingRef(value);
    }

    /**
     * Sets the field without checking write authority; used while deserializing.
     *
     * @param value initial value the field
     */
    private void restoreSiblingRef(PageSlotNode value) {
        // Called by StringTailDeserializer once the nested sibling object step has run.
        writeSiblingRef(value);
    }

    /**
     * Decodes Cardinality, the last packed int, found after the sibling reference; bit 0x02 of the
     * second byte set means zero.
     */
    private int loadCardinality() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x02 of the second byte is Cardinality's zero flag.
        if ((data[start + 1] & 0x0002) != 0) return 0;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        fieldPos += packedIntLen(data, fieldPos);
        if ((data[start + 1] & 0x0080) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0040) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        // The sibling reference is a long, so it is skipped with packedLongLen. Using packedIntLen
        // here would misplace Cardinality whenever the two lengths differ.
        if ((data[start + 1] & 0x0004) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        assert (fieldPos < end);
        return unpackInt(data, fieldPos);
    }

    /**
     * Read-authority check, then decode.
     */
    int getCardinality() {
        checkReadAuthority();
        return loadCardinality();
    }

    /**
     * Rewrites Cardinality under bit 0x02 of the second byte. Only the URI and Localname that
     * follow it are moved by the resize.
     */
    private void writeCardinality(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of integer value was;
        int valuePos = 0;    // offset to start of value
        // If Cardinality was zero, clearing the bit here prepares for storing a value. A zero
        // value sets it again below.
        if ((data[start + 1] & 0x0002) != 0) {
            // already a 0 value set, so clear the bit indicating this
            data[start + 1] &= ~0x0002;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            if ((data[start + 1] & 0x0080) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0040) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            // A stored sibling reference precedes Cardinality and is skipped as a long.
            if ((data[start + 1] & 0x0004) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            valuePos = fieldPos;
            assert (valuePos < end);
            oldlen = packedIntLen(data, valuePos);
        }
        if (value == 0) {
            // special value 0 for the field
            data[start + 1] |= 0x0002;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0004) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0001) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                fieldPos += packedIntLen(data, fieldPos);
                if ((data[start + 1] & 0x0080) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0040) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0004) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            int len = packedIntLen(value);
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // Reload after a move, as in the other writers.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, value);
        }
    }

    /**
     * Unchecked write; only StringTailDeserializer calls it.
     */
    private void setCardinality(int value) {
        writeCardinality(value);
    }

    /**
     * Decodes the URI, stored as a packed byte length followed by that many bytes right after
     * Cardinality; bit 0x20 of the second byte set means null. When the first of those bytes is 0
     * and the length is not 0, the bytes are an 8-byte big-string id, and the text is fetched
     * through unpackBigString.
     */
    private String loadURI() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // A null URI has no prefix and no bytes, and loadLocalname skips nothing for it.
        if ((data[start + 1] & 0x0020) != 0) return null;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        fieldPos += packedIntLen(data, fieldPos);
        if ((data[start + 1] & 0x0080) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0040) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0004) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        assert (fieldPos < end);
        // Example: a prefix holding 12 means the string occupies the 12 bytes right after the
        // prefix, and Localname begins right after them.
        int stringlength = unpackInt(data, fieldPos);
        int stringstart;
        stringstart = fieldPos + packedIntLen(stringlength);
        int stringend = stringstart + stringlength;
        assert (stringstart <= end);
        assert (stringend <= end);
        // The length test keeps an empty URI, which has no string bytes, from being taken for a
        // big string.
        if ((data[stringstart] == 0) && (stringend > stringstart)) {
            // read a big string
            assert (stringend - stringstart == 8);
            long stringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, stringstart, stringend);
    }

    /**
     * Read-authority check, then decode.
     */
    String getURI() {
        checkReadAuthority();
        return loadURI();
    }

    /**
     * Rewrites the URI and its length prefix together and keeps any big string in step. An
     * existing big string is updated in place, replaced by a new one, or deleted when the new text
     * fits inline. oldlen and the new len both count the prefix plus the string bytes, so the
     * resize covers the whole field.
     */
    private void writeURI(String value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        // Holds the id of the big string the old value used, or 0 when the old value was inline or
        // absent. It decides below between repackBigString and packBigString, and whether
        // deleteBigString runs.
        long wasBigString = 0;
        if ((data[start + 1] & 0x0020) != 0) {
            // already a null value set, so clear the bit indicating this
            data[start + 1] &= ~0x0020;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            if ((data[start + 1] & 0x0080) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0040) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0004) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            // valuePos points at the URI's length prefix, not at its bytes.
            valuePos = fieldPos;
            assert (valuePos < end);
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            // Example: an old inline URI of 20 bytes whose prefix packs to one byte gives oldlen
            // 21. A new 5-byte value with a one-byte prefix gives len 6, so the record shrinks by
            // 15 at valuePos.
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                // old string was a big string
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null URI is kept as bit 0x20 alone, and its prefix and bytes are cut out.
        if (value == null) {
            // special value null for the field
            data[start + 1] |= 0x0020;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0004) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0001) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                fieldPos += packedIntLen(data, fieldPos);
                if ((data[start + 1] & 0x0080) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0040) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0004) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            // Uses the same one-third-of-page threshold as createNode, here with getPageSize.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8; // id of the big string
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len now counts the prefix too, matching how oldlen was measured.
            len += stringlengthlength;
            // will value size change?
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    // Reload after a move. The prefix keeps its distance from start, so valuePos
                    // is rebuilt from relative.
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            // The prefix is packed first and valuePos is moved past it, so the string bytes or
            // big-string id go directly after the prefix.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                // When both the old and new values are big, both fields hold an 8-byte id with the
                // same prefix. No resize happened, the old id stays in the record, and
                // repackBigString replaces the text behind it.
                if (wasBigString != 0) {
                    // update existing big string
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // put new big string
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The id is written through a freshly fetched array, since packBigString ran
                    // after data was last taken.
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // delete old big string
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // The array is fetched again after deleteBigString, before the inline text is
                    // written.
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Unchecked write; only StringTailDeserializer calls it.
     */
    private void setURI(String value) {
        writeURI(value);
    }

    /**
     * Decodes Localname, which has no length prefix and runs from the end of the URI field to the
     * record end; bit 0x10 of the second byte set means null. An 8-byte tail that starts with a
     * zero byte is a big-string id.
     */
    private String loadLocalname() {
        checkInterrupt();
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x10 of the second byte is Localname's null flag.
        if ((data[start + 1] & 0x0010) != 0) return null;
        int fieldPos = start;
        fieldPos += 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        fieldPos += packedIntLen(data, fieldPos);
        if ((data[start + 1] & 0x0080) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0040) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0004) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        // A stored URI is skipped as its prefix length plus the string length read from that
        // prefix.
        if ((data[start + 1] & 0x0020) == 0) {
            int lengthofstringlength = packedIntLen(data, fieldPos);
            int stringlength =
                unpackInt(data, fieldPos);             // read string length
            fieldPos = fieldPos + lengthofstringlength + stringlength;
        }
        int stringstart;
        stringstart = fieldPos;
        assert (fieldPos <= end);
        assert (end <= end);
        // The test end > stringstart keeps an empty tail from being treated as a big string.
        if ((data[stringstart] == 0) && (end > stringstart)) {
            // read a big string
            assert (end - stringstart == 8);
            long stringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, stringstart, end);
    }

    /**
     * Read-authority check, then decode.
     */
    String getLocalname() {
        checkReadAuthority();
        return loadLocalname();
    }

    /**
     * Rewrites the Localname tail. oldlen is everything from the field's start to the record end,
     * and the new len is the encoded length, or 8 for a big string, with no prefix. The big-string
     * handling covers the same three cases as writeURI.
     */
    private void writeLocalname(String value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0; // size of String value was
        int valuePos = 0;    // offset to start of value
        long wasBigString = 0;
        // The flag is cleared in the second byte, where Localname's bit 0x10 lives.
        if ((data[start + 1] & 0x0010) != 0) {
            // already a null ref set, so clear the bit indicating this
            data[start + 1] &= ~0x0010;
        } else {
            // we're dealing with an actual value
            int fieldPos = start;
            fieldPos += 2;
            if ((data[start] & 0x0008) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0004) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start] & 0x0001) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            fieldPos += packedIntLen(data, fieldPos);
            if ((data[start + 1] & 0x0080) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0040) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0004) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0002) == 0) {
                fieldPos += packedIntLen(data, fieldPos);
            }
            if ((data[start + 1] & 0x0020) == 0) {
                int lengthofstringlength = packedIntLen(data, fieldPos);
                int stringlength =
                    unpackInt(data, fieldPos);             // read string length
                fieldPos = fieldPos + lengthofstringlength + stringlength;
            }
            valuePos = fieldPos;
            // With no prefix, the old length is simply the distance to end. This is why Localname
            // has to remain the final field.
            int stringlength = end - valuePos;
            int stringstart = valuePos;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                // old string was a big string
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // special value null for the field
            data[start + 1] |= 0x0010;
            // clean up if needed
            if (oldlen != 0) shrinkObject(data, slot, valuePos, oldlen);
        } else {
            // if unset, set valuePos to start of value:
            if (valuePos == 0) {
                int fieldPos = start;
                fieldPos += 2;
                if ((data[start] & 0x0008) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0004) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start] & 0x0001) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                fieldPos += packedIntLen(data, fieldPos);
                if ((data[start + 1] & 0x0080) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0040) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0004) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0002) == 0) {
                    fieldPos += packedIntLen(data, fieldPos);
                }
                if ((data[start + 1] & 0x0020) == 0) {
                    int lengthofstringlength = packedIntLen(data, fieldPos);
                    int stringlength =
                        unpackInt(data, fieldPos);             // read string length
                    fieldPos = fieldPos + lengthofstringlength + stringlength;
                }
                valuePos = fieldPos;
            }
            // Example: replacing a 10-byte inline name with a 4-byte one gives oldlen 10 and len
            // 4, so the record shrinks by 6 at valuePos.
            int len = Page.encodedLength(value);
            // will value size change?
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8; // id of the big string
            }
            // No prefix is written afterwards, so the resize alone sets where the record ends, and
            // therefore the Localname length that readers derive.
            if (len < oldlen) shrinkObject(data, slot, valuePos, oldlen - len);
            else if (len > oldlen) {
                // only after enlargements the slotpage and offsets can change:
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    // save current position within this object:
                    int relative = valuePos - start;
                    // reload page and slot:
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' +
                                                 getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        // check forwarding
                        long refps = (data[start] == -128)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();

                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);

                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    valuePos = start + relative;
                }
            }
            // As in writeURI: repack an existing big string, store a new one, or drop the old one
            // before writing inline text.
            if (bigString) {
                if (wasBigString != 0) {
                    // update existing big string
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // put new big string
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The id goes through a freshly fetched array, as in writeURI.
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // delete old big string
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // The array is fetched again after deleteBigString, before the inline name is
                    // written.
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Unchecked write; only StringTailDeserializer calls it.
     */
    private void setLocalname(String value) {
        writeLocalname(value);
    }

    /**
     * Releases the big strings held by the URI and Localname fields, if any. It walks to the URI,
     * checks it, steps over it, then checks the Localname tail. It only reads the record; the id
     * bytes themselves stay in place.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding

            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // The walk starts past the two flag bytes and skips each stored field before the URI,
        // using the long length for both references.
        int fieldPos = start + 2;
        if ((data[start] & 0x0008) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0004) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start] & 0x0001) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        fieldPos += packedIntLen(data, fieldPos);
        if ((data[start + 1] & 0x0080) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0040) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0004) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        if ((data[start + 1] & 0x0002) == 0) {
            fieldPos += packedIntLen(data, fieldPos);
        }
        // A URI whose first string byte is 0 and whose length is nonzero holds an 8-byte id, and
        // that big string is deleted.
        if ((data[start + 1] & 0x0020) == 0) {
            int stringstart = fieldPos;
            assert (fieldPos < end);
            int stringlength = unpackInt(data, fieldPos);
            stringstart += packedIntLen(stringlength);
            assert (stringstart <= end);
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // This second test of bit 0x20 moves fieldPos past the URI prefix and bytes to reach
        // Localname. The block above only inspected the URI through its own local variable.
        if ((data[start + 1] & 0x0020) == 0) {
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
        }
        // Localname has no prefix, so its length is the distance from here to end.
        if ((data[start + 1] & 0x0010) == 0) {
            int stringstart = fieldPos;
            int stringlength = end - stringstart;
            assert (stringstart <= end);
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Gives another session a NodeRef to the same page id and slot. The page is flushed before the
     * other session fetches it by id.
     */
    @Override
    public NodeRef cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        // The slot number is reused unchanged, so the clone names the same record through the
        // other session's copy of the page.
        Page clonePage = session.getPage(origPage.getPageId());
        return new NodeRef(clonePage, getSlot());
    }

    /**
     * Streams the record in three steps, because its two object references are written as nested
     * objects rather than raw bytes. This step writes the flag bytes and the raw packed ints up to
     * NumNextInStorage. If a node reference is stored, it returns a SerializeObjectStep for that
     * object, chained to SiblingRefSerializer, which continues at fieldPos after the reference.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack)
        throws IOException {
        Page slotpage;
        byte data[];
        int offset;
        int start;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        int end;

        // if next marked offset is equal or less this offset, the object is deleted!
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() +
                                     ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            // check forwarding
            long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(
                unpackLong(data, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fieldPos = start;

        //Flag byte 1
        int flag0 = data[fieldPos];
        // The flag bytes are copied as stored, so the stream carries the same bits that decide
        // which fields follow.
        serializer.writeByte((byte) flag0);
        ++fieldPos;

        //Flag byte 2
        int flag1 = data[fieldPos];
        serializer.writeByte((byte) flag1);
        ++fieldPos;

        // Present ints are copied as their raw packed bytes, packedIntLen bytes each, without
        // being decoded.
        if ((data[start] & 0x0008) == 0) {
            assert (fieldPos < end);
            int len = packedIntLen(data, fieldPos);
            serializer.writeBytes(data, fieldPos, len);
            fieldPos += len;
        }
        if ((data[start] & 0x0004) == 0) {
            assert (fieldPos < end);
            int len = packedIntLen(data, fieldPos);
            serializer.writeBytes(data, fieldPos, len);
            fieldPos += len;
        }
        if ((data[start] & 0x0002) == 0) {
            assert (fieldPos < end);
            int len = packedIntLen(data, fieldPos);
            serializer.writeBytes(data, fieldPos, len);
            fieldPos += len;
        }
        if ((data[start] & 0x0001) == 0) {
            assert (fieldPos < end);
            int len = packedIntLen(data, fieldPos);
            serializer.writeBytes(data, fieldPos, len);
            fieldPos += len;
        }
        // NumNextInStorage is always copied, since it has no flag.
        assert (fieldPos < end);
        int len = packedIntLen(data, fieldPos);
        serializer.writeBytes(data, fieldPos, len);
        fieldPos += len;
        if ((data[start + 1] & 0x0080) == 0) {
            // The relative long itself is not written. It is only resolved to find the referenced
            // object, and fieldPos is moved past it.
            long rel = unpackLong(data, fieldPos);
            fieldPos += packedLongLen(rel);
            long diff = getRelDiff(rel);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            NodeRef nodeRef = NodeRef.refOf(idpage, idslot);

            stack = new SiblingRefSerializer(slotpage, start, end, fieldPos, stack);
            // The returned step is the referenced object's step, with SiblingRefSerializer as its
            // successor. The referenced object is therefore written before the remaining fields of
            // this record.
            stack = new SerializeObjectStep(nodeRef, stack);
        }
        else {
            // With no node reference, the remaining fields follow directly.
            stack = new SiblingRefSerializer(slotpage, start, end, fieldPos, stack);
        }
        return stack;
    }

    /**
     * Second serialization step. It copies Type if stored, then either schedules the sibling
     * object ahead of StringTailSerializer or goes straight on to it. It carries the page, the
     * record bounds and the read cursor freeSpace from the previous step.
     */
    private class SiblingRefSerializer extends SlotPageStep {
        SiblingRefSerializer(Page slotpage, int start, int end, int fs, WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The byte array is fetched again because this step runs after the nested object step.
            byte data[] = slotPage.getDataReadOnly();
            if ((data[start + 1] & 0x0040) == 0) {
                assert (freeSpace < end);
                int len = packedIntLen(data, freeSpace);
                serializer.writeBytes(data, freeSpace, len);
                freeSpace += len;
            }
            if ((data[start + 1] & 0x0004) == 0) {
                long rel = unpackLong(data, freeSpace);
                freeSpace += packedLongLen(rel);

                long diff = getRelDiff(rel);
                // The difference is resolved against the outer object's page-and-slot, as
                // loadSiblingRef does.
                long id = StoredNodeBase.this.getPageAndSlot() + diff;
                Page idpage = StoredNodeBase.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);

                PageSlotNode siblingRef = PageSlotNode.forPage(idpage, idslot);
                // StringTailSerializer is queued as the successor, so the sibling object lands
                // between Type and Cardinality in the stream.
                stack = new StringTailSerializer(slotPage, start, end, freeSpace, stack);
                stack = new SerializeObjectStep(siblingRef, stack);
            }
            else {
                stack = new StringTailSerializer(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }

    /**
     * Last serialization step. It copies Cardinality's packed bytes, then writes URI and Localname
     * as text, expanding any big string through serializeBigString, and ends with
     * serializePostProcess.
     */
    private class StringTailSerializer extends SlotPageStep {
        StringTailSerializer(Page slotpage, int start, int end, int fs, WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The cursor freeSpace now points at Cardinality, or at the URI if Cardinality is
            // zero.
            byte data[] = slotPage.getDataReadOnly();
            if ((data[start + 1] & 0x0002) == 0) {
                assert (freeSpace < end);
                int len = packedIntLen(data, freeSpace);
                serializer.writeBytes(data, freeSpace, len);
                freeSpace += len;
            }
            if ((data[start + 1] & 0x0020) == 0) {
                assert (freeSpace < end);
                // The URI's stored length prefix is consumed here rather than copied. The length
                // decides between inline bytes and a big-string id, and moves freeSpace past the
                // string.
                int len = unpackInt(data, freeSpace);
                freeSpace += packedIntLen(len);
                assert (freeSpace <= end);
                if ((data[freeSpace] == 0) && (len > 0)) {
                    // read a big string
                    assert (len == 8);
                    long stringId = getBigStringId(data, freeSpace);
                    serializeBigString(serializer, StoredNodeBase.this.getSession(), stringId);
                }
                else {
                    serializer.writeUtf8Bytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            if ((data[start + 1] & 0x0010) == 0) {
                // Localname runs to the end of the record, so its length is end minus the cursor.
                int len = end - freeSpace;
                assert (freeSpace <= end);
                if ((data[freeSpace] == 0) && (len > 0)) {
                    // read a big string
                    assert (len == 8);
                    long stringId = getBigStringId(data, freeSpace);
                    serializeBigString(serializer, StoredNodeBase.this.getSession(), stringId);
                }
                else {
                    serializer.writeUtf8Bytes(data, freeSpace, len);
                }
                freeSpace += len;
            }

            // Called once both strings have been written.
            StoredNodeBase.this.serializePostProcess(serializer);

            return stack;
        }
    }

    /**
     * Rebuilds a record from the stream in the same three stages as serializeFields. It reads the
     * two flag bytes, allocates a small record near the deserializer's current owner, binds this
     * instance to it, then sets the leading ints in layout order. The references and later fields
     * are restored by NodeRefDeserializer and StringTailDeserializer after any nested objects are
     * read.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
        // The stream starts with the two flag bytes, in the order serializeFields wrote them.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        int i = 0;
        for (i = 0; i < numflags; ++i)
            flags[i] = deserializer.readByte();

        Session session = deserializer.getSession();

        // Compute size of compound state.
        final int flagField = 2;
        // The initial size is only a starting point: two flag bytes plus one byte per present
        // field other than Localname. Each setter below resizes its field to the real encoding.
        // Example: flags with only FirstChildValue and URI present give 2 + 1 + 1 + 1 = 5 bytes,
        // counting NumNextInStorage.
        int len = flagField;
        if ((flags[0] & 0x0008) == 0) ++len;
        if ((flags[0] & 0x0004) == 0) ++len;
        if ((flags[0] & 0x0002) == 0) ++len;
        if ((flags[0] & 0x0001) == 0) ++len;
        ++len;
        if ((flags[1] & 0x0080) == 0) ++len;
        if ((flags[1] & 0x0040) == 0) ++len;
        if ((flags[1] & 0x0004) == 0) ++len;
        if ((flags[1] & 0x0002) == 0) ++len;
        if ((flags[1] & 0x0020) == 0) ++len;

        // Allocate space for the compound state.
        StoredObject owner = deserializer.currentOwner();
        // The record is allocated near the deserializer's current owner, the same placement input
        // that createNode takes from its owner argument.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte data[] = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // Write compound flag bits.
        for (i = 0; i < numflags; ++i)
            data[start + i] = flags[i];

        // Update the current instance.
        setPageAndSlot(page, slot);

        // The setters find the record through getPage and getSlot, which is why the instance was
        // bound to the new slot first. They run in layout order because each finds its field by
        // skipping the fields before it.
        if ((flags[0] & 0x0008) == 0) {
            int value = deserializer.readInt();
            setFirstChild(value);
        }
        if ((flags[0] & 0x0004) == 0) {
            int value = deserializer.readInt();
            setNextSibling(value);
        }
        if ((flags[0] & 0x0002) == 0) {
            int value = deserializer.readInt();
            setFirstChildStep(value);
        }
        if ((flags[0] & 0x0001) == 0) {
            int value = deserializer.readInt();
            setNextSiblingStep(value);
        }
        {
            int value = deserializer.readInt();
            setNumNextInStorage(value);
        }
        if ((flags[1] & 0x0080) == 0) {
            // Where a node reference is stored, the stream holds a type byte. -128 means no object
            // follows; otherwise a placeholder NodeRef is created, read by DeserializeObjectStep,
            // and then stored by NodeRefDeserializer.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new NodeRefDeserializer(null, flags, stack);
            }
            else {
                final NodeRef nodeRef = NodeRef.refOfTyped(null, 0, type);
                stack = new NodeRefDeserializer(nodeRef, flags, stack);
                stack = new DeserializeObjectStep(nodeRef, stack);
            }
        }
        else {
            // With the reference flagged as null, the next stage runs directly, with nothing to
            // restore.
            stack = new NodeRefDeserializer(null, flags, stack);
        }
        return stack;
    }

    /**
     * Second deserialization stage. It stores the node reference once its nested object has been
     * read, sets Type, then reads the sibling reference's type byte the same way deserializeFields
     * read the node reference's.
     */
    private class NodeRefDeserializer extends DeserializeStep {
        /**
         * Null when no reference is to be written.
         */
        private final NodeRef nodeRef;
        /**
         * The flag bytes read from the stream, passed on to the next stage to decide which fields
         * follow.
         */
        private final byte[] flags;

        NodeRefDeserializer(NodeRef value, byte[] flags, DeserializeStep stack) {
            super(stack);
            nodeRef = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
            throws IOException {

            // The reference is written before Type, because Type's position is found by skipping
            // the reference's encoding.
            if (nodeRef != null)
                StoredNodeBase.this.restoreNodeRef(nodeRef);

            // Type arrives as an int and is stored through setType, which resizes the byte
            // reserved for it.
            if ((flags[1] & 0x0040) == 0) {
                int value = deserializer.readInt();
                StoredNodeBase.this.setType(value);
            }
            // Same type-byte protocol as for the node reference: -128 means no sibling object
            // follows in the stream.
            if ((flags[1] & 0x0004) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new StringTailDeserializer(null, flags, stack);
                }
                else {
                    final PageSlotNode siblingRef = PageSlotNode.forPageWithType(null, 0, type);
                    stack = new StringTailDeserializer(siblingRef, flags, stack);
                    stack = new DeserializeObjectStep(siblingRef, stack);
                }
            }
            else {
                stack = new StringTailDeserializer(null, flags, stack);
            }
            return stack;
        }

    }

    /**
     * Last deserialization stage. It stores the sibling reference, then Cardinality, URI and
     * Localname in layout order, and finishes with deserializePostProcess.
     */
    private class StringTailDeserializer extends DeserializeStep {
        /**
         * Handed to the nested DeserializeObjectStep and written here by restoreSiblingRef
         * afterwards; null when nothing is to be written.
         */
        private final PageSlotNode siblingRef;
        private final byte[] flags;

        StringTailDeserializer(PageSlotNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            siblingRef = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
            throws IOException {

            // Restored first, so Cardinality and the strings, found by skipping the reference's
            // encoding, land after it.
            if (siblingRef != null)
                StoredNodeBase.this.restoreSiblingRef(siblingRef);

            if ((flags[1] & 0x0002) == 0) {
                int value = deserializer.readInt();
                StoredNodeBase.this.setCardinality(value);
            }
            // The URI and Localname arrive as whole strings. setURI and setLocalname decide
            // between inline and big-string storage from the current page size.
            if ((flags[1] & 0x0020) == 0) {
                String value = deserializer.readString();
                StoredNodeBase.this.setURI(value);
            }
            if ((flags[1] & 0x0010) == 0) {
                String value = deserializer.readString();
                StoredNodeBase.this.setLocalname(value);
            }

            StoredNodeBase.this.deserializePostProcess(deserializer);

            return stack;
        }
    }

    /**
     * Adds the node and sibling references to the traversal through addReference, then the other
     * references through addNonXodObjectReferences. Both loads skip the read-authority check, and
     * either can return null when its flag is set.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        NodeRef object = loadNodeRefUnchecked();
        addReference(seen, objectsToProcess, object);
        PageSlotNode siblingRef = loadSiblingRefUnchecked();
        addReference(seen, objectsToProcess, siblingRef);

        // The inherited addNonXodObjectReferences gathers whatever references the object holds
        // beyond these two fields.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
