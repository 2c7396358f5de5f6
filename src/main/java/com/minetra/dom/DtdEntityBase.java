/*
 * Stores a DTD entity node as one variable-length record in a page slot, and reads and rewrites
 * its fields in place. createEntity and deserializeFields allocate the record. Every accessor
 * resolves the slot through the page's slot table, follows a forwarding header to the moved record
 * when there is one, and walks the layout: two header bytes, optional packed first- and last-child
 * distances, a length-prefixed name, optional length-prefixed system and public ids, and a
 * notation that runs to the record end. Bits in the second header byte mark absent fields, and a
 * string longer than a fifth of the page size is kept as the 8-byte id of a separately stored big
 * string. Writers shrink or enlarge the record around the field they change, and they resolve the
 * slot again when an enlargement reports that it moved the record.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no Java fields of its own: all entity state lives in the page bytes at the bound slot.
 * Every getter and setter finds the record again on each call instead of caching offsets, because
 * any write can resize or move it.
 */
abstract class DtdEntityBase extends DomNode {
    DtdEntityBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Returns a new DtdEntity handle for an existing record at the given page and slot.
     */
    public static DtdEntity wrap(Page page, int slot) {
        return new DtdEntity(page, slot);
    }

    /**
     * Builds the handle from page and slot alone, the same way wrap does.
     */
    public static DtdEntity fromPageTyped(Page page, int slot, int type) {
        return new DtdEntity(page, slot);
    }

    /**
     * Allocates and fills a new entity record with no children under the owner document's page. It
     * first sums the record length field by field and notes where each prefix and payload goes,
     * then allocates and writes each field at those offsets. A string whose encoded length is
     * above pageSize/5 counts as 8 bytes, the size of a big-string id. With a 4096-byte page the
     * limit is 819, so a 1000-byte system id takes its packed prefix plus 8 bytes.
     */
    public static DtdEntity createEntity(DomDocument owner, int Type, int NodeType, String Name, String SystemId, String PublicId, String Notation) {
        Session session = owner.getSession();
        // Offsets below are relative to the record start, and the first two bytes are the header;
        // a new record has no child distances, so the name follows directly.
        int len = 2;
        int offsetFirstChildRef;
        int offsetLastChildRef;
        // The child-reference offsets coincide with the name's because the new record stores no
        // child bytes; they are not used again.
        int offsetName = offsetLastChildRef = offsetFirstChildRef = len;
        int lengthName = 0;
        boolean bigName = false;
        // offsetlengthName is where the packed length prefix goes; offsetName is set after the
        // prefix size is added and is where the string bytes begin.
        int offsetlengthName = len;
        lengthName = Page.encodedLength(Name);
        // Over the threshold, the field holds only the 8-byte id of a big string, and the prefix
        // records 8 instead of the real length.
        if (lengthName > session.getPageSize()/5) {
            bigName = true;
            lengthName = 8;
        }
        len += DomNode.packedIntLen(lengthName);
        offsetName = len;
        len += lengthName;
        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        // A null system id adds nothing to len; the absence bit set later tells readers to skip
        // it.
        int offsetlengthSystemId = len;
        if (SystemId != null) {
            lengthSystemId = Page.encodedLength(SystemId);
            if (lengthSystemId > session.getPageSize()/5) {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += DomNode.packedIntLen(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }
        int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        int offsetlengthPublicId = len;
        if (PublicId != null) {
            lengthPublicId = Page.encodedLength(PublicId);
            if (lengthPublicId > session.getPageSize()/5) {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            len += DomNode.packedIntLen(lengthPublicId);
            offsetPublicId = len;
            len += lengthPublicId;
        }
        int offsetNotation = len;
        int lengthNotation = 0;
        boolean bigNotation = false;
        // The notation adds only its payload bytes. Readers take it to run to the record end, so
        // no prefix is counted.
        if (Notation != null) {
            lengthNotation = Page.encodedLength(Notation);
            if (lengthNotation > session.getPageSize()/5) {
                bigNotation = true;
                lengthNotation = 8;
            }
            len += lengthNotation;
        }
        // readNotation treats every byte up to the slot's end as notation, so len must be the
        // exact total of the fields written below. The returned long carries page and slot, which
        // the next two calls take apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = DomNode.getPageFromPS(session, ps);
        int slot = DomNode.getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = DomNode.getOffset(data, slot);
        // The slot table entry at offset gives the record start, and the entry two bytes before it
        // gives the record end.
        int start = Page.readUnsignedShort(data, offset);
        // Type fills the top two bits and NodeType the low six; for Type 1 and NodeType 6 the byte
        // is 64 | 6 = 70.
        data[start] = 0;
        data[start] |= (Type & 3) << 6;
        data[start] |= (NodeType & 63) << 0;
        // second header byte: 0x40 no first child, 0x10 no last child, 8/4/2 mark an absent system id, public id or notation
        data[start + 1] = 1;
        data[start + 1] |= 0x40;
        data[start + 1] |= 0x10;
        // Each field is written at start plus the relative offset computed above, in the same
        // order the readers skip them.
        DomNode.packInt(data, start + offsetlengthName, lengthName);
        if (bigName) {
            // packBigString stores the string under the owner's page and returns its id. The
            // read-write buffer is fetched again after that call, before the id is written into
            // the record.
            long ownerId = owner.getPageid();
            long stringId = DomNode.packBigString(session, ownerId, Name);
            data = page.getDataReadWrite();
            DomNode.setBigStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, Name);
        }
        // A null optional string sets its absence bit instead of writing bytes, since its space
        // was never counted in len.
        if (SystemId == null) {
            data[start + 1] |= 8;
        } else {
            DomNode.packInt(data, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) {
                long ownerId = owner.getPageid();
                long stringId = DomNode.packBigString(session, ownerId, SystemId);
                data = page.getDataReadWrite();
                DomNode.setBigStringId(data, start + offsetSystemId, stringId);
            } else {
                Page.writeString(data, start + offsetSystemId, SystemId);
            }
        }
        if (PublicId == null) {
            data[start + 1] |= 4;
        } else {
            DomNode.packInt(data, start + offsetlengthPublicId, lengthPublicId);
            if (bigPublicId) {
                long ownerId = owner.getPageid();
                long stringId = DomNode.packBigString(session, ownerId, PublicId);
                data = page.getDataReadWrite();
                DomNode.setBigStringId(data, start + offsetPublicId, stringId);
            } else {
                Page.writeString(data, start + offsetPublicId, PublicId);
            }
        }
        // The notation is written at its offset with no length prefix, whether it is an inline
        // string or a big-string id.
        if (Notation == null) {
            data[start + 1] |= 2;
        } else if (bigNotation) {
            long ownerId = owner.getPageid();
            long stringId = DomNode.packBigString(session, ownerId, Notation);
            data = page.getDataReadWrite();
            DomNode.setBigStringId(data, start + offsetNotation, stringId);
        } else {
            Page.writeString(data, start + offsetNotation, Notation);
        }
        return new DtdEntity(page, slot);
    }

    /**
     * Loads the page named by this node's owner id and reads the document stored at slot 0 of that
     * page.
     */
    DomDocument findOwnerDocument() {
        long id = this.getOwnerId();
        Page page = this.getSession().getPage(id);
        return DomDocument.fromDocumentPage(page, 0);
    }

    /**
     * Reads bit 128 of the second header byte. It follows a forward reference first, so the flag
     * comes from the record that holds the data and not from the forwarding stub.
     */
    @Override
    public boolean getReadOnly() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // When a slot's end does not lie past its start, the slot holds no record. Every accessor
        // rejects that case with MinetraException code 104, naming the class, page and slot.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // the record may have been moved; follow the forward reference
        if (data[start] <= -127) {
            long refps;
            // Header -128 means a packed forward distance follows the header byte and is added to
            // this node's getPageAndSlot value; -127 means getForwardedOid supplies the target
            // instead.
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        ++pos;
        return (data[pos] & 128) != 0;
    }

    /**
     * Sets or clears only bit 128 of the second header byte in the resolved record; masking with
     * 127 keeps every other flag bit. No authority check is made here.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        ++pos;
        if (readOnly) {
            data[pos] |= 128;
        } else {
            data[pos] &= 127;
        }
    }

    /**
     * Bit 64 means there is no child, so the method returns null. Bit 32 means the child is this
     * node's getPageAndSlot value plus 1, stored with no bytes. Otherwise the packed long after
     * the header is decoded by getRelDiff into a signed distance that is added to this node's
     * value. For example, a distance decoding to -3 from 100 gives 97.
     */
    private DomNode readFirstChildRef() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 64) != 0) {
            return null;
        }
        long diff;
        if ((data[start + 1] & 32) != 0) {
            diff = 1L;
        } else {
            int pos = start;
            pos += 2;
            assert (pos < end);
            long encoded = DomNode.unpackLong(data, pos);
            diff = DomNode.getRelDiff(encoded);
        }
        // The result is a new node handle made by newDomNode from the target page and slot; no
        // check is made here that the target record exists.
        long id = this.getPageAndSlot() + diff;
        Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority, then decodes the stored reference.
     */
    DomNode getFirstChildRef() {
        this.checkReadAuthority();
        return this.readFirstChildRef();
    }

    /**
     * Reads without the authority check; addAllReferences uses this path when it collects
     * references.
     */
    private DomNode peekFirstChildRef() {
        return this.readFirstChildRef();
    }

    /**
     * Replaces the first-child field with one of three encodings: bit 64 for null, bit 32 for a
     * child exactly one getPageAndSlot value after this node, or a packed distance after the
     * header. It first clears the bit that marked the old value, or measures the old packed
     * distance as oldlen. It then shrinks or enlarges the record so the new encoding fits at the
     * same place.
     */
    private void writeFirstChildRef(DomNode value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // oldlen stays 0 when the old value was a flag, which tells the code below there are no
        // old bytes to remove.
        int oldlen = 0;
        int valueOffset = 0;
        // Every path below either sets a flag again or writes a distance, so clearing the old flag
        // first still leaves the field described when the method returns.
        if ((data[start + 1] & 64) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -65);
        } else if ((data[start + 1] & 32) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -33);
        } else {
            valueOffset = start;
            valueOffset += 2;
            assert (valueOffset < end);
            oldlen = DomNode.packedLongLen(data, valueOffset);
        }
        // A null child removes any stored distance bytes and marks the field absent.
        if (value == null) {
            data[start + 1] |= 64;
            if (oldlen != 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen);
            }
            return;
        }
        // The distance is taken between getPageAndSlot values, the same form readFirstChildRef
        // adds back.
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert (diff != 0L) : diff;
        // an adjacent object is stored as a flag only
        if (diff == 1L) {
            data[start + 1] |= 32;
            if (oldlen != 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen);
            }
            return;
        }
        // getAbsDiff produces the stored form of the signed distance, and readFirstChildRef turns
        // it back with getRelDiff.
        long encoded = DomNode.getAbsDiff(diff);
        // If the old value was a flag, no field exists yet, so the new distance goes directly
        // after the two header bytes, which is where readers look for it.
        if (valueOffset == 0) {
            valueOffset = start;
            valueOffset += 2;
        }
        int len = DomNode.packedLongLen(encoded);
        // relative is -1, 0 or 1 from comparing the new and old byte counts. If the old distance
        // took 1 byte and the new one takes 3, the record grows by 2. The reverse shrinks it by 2,
        // and equal sizes are overwritten in place.
        int relative = len < oldlen ? -1 : (len > oldlen ? 1 : 0);
        if (relative < 0) {
            DomNode.shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (relative > 0 && DomNode.enlarge(data, slot, valueOffset, len - oldlen)) {
            relative = valueOffset - start;
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    long diff2 = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                    refps = this.getPageAndSlot() + diff2;
                } else {
                    refps = this.getForwardedOid();
                }
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = DomNode.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            valueOffset = start + relative;
        }
        // The packed distance is written last, once the field has exactly len bytes.
        DomNode.packLong(data, valueOffset, encoded);
    }

    /**
     * Checks write authority before changing the stored child.
     */
    void setFirstChildRef(DomNode value) {
        this.checkWriteAuthority();
        this.writeFirstChildRef(value);
    }

    /**
     * Returns null when bit 16 is set. Otherwise the last-child distance follows the first-child
     * field, so the first child's packed bytes are skipped only when neither bit 64 nor bit 32
     * says it is stored as a flag. The last child has no adjacency shortcut and is always a packed
     * distance.
     */
    private DomNode readLastChildRef() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        if ((data[start + 1] & 16) != 0) {
            return null;
        }
        pos += 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        assert (pos < end);
        long encoded = DomNode.unpackLong(data, pos);
        long diff = DomNode.getRelDiff(encoded);
        long id = this.getPageAndSlot() + diff;
        Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    DomNode getLastChildRef() {
        this.checkReadAuthority();
        return this.readLastChildRef();
    }

    private DomNode peekLastChildRef() {
        return this.readLastChildRef();
    }

    /**
     * Follows the same steps as writeFirstChildRef for the second reference field, with bit 16 as
     * the only flag. The field is found by skipping any stored first-child distance, and a null
     * value sets bit 16 and removes the stored bytes.
     */
    private void writeLastChildRef(DomNode value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        // Clearing bit 16 here means the field is about to hold bytes; the null case below sets
        // the bit again.
        if ((data[start + 1] & 16) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -17);
        } else {
            valueOffset = start;
            valueOffset += 2;
            if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                valueOffset += DomNode.packedLongLen(data, valueOffset);
            }
            assert (valueOffset < end);
            oldlen = DomNode.packedLongLen(data, valueOffset);
        }
        if (value == null) {
            data[start + 1] |= 16;
            if (oldlen != 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert (diff != 0L) : diff;
        long encoded = DomNode.getAbsDiff(diff);
        // With no previous field, the new distance goes after the header and any first-child
        // bytes, which is where readLastChildRef looks for it.
        if (valueOffset == 0) {
            valueOffset = start;
            valueOffset += 2;
            if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                valueOffset += DomNode.packedLongLen(data, valueOffset);
            }
        }
        int len = DomNode.packedLongLen(encoded);
        int relative = len < oldlen ? -1 : (len > oldlen ? 1 : 0);
        if (relative < 0) {
            DomNode.shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (relative > 0 && DomNode.enlarge(data, slot, valueOffset, len - oldlen)) {
            relative = valueOffset - start;
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    long diff2 = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                    refps = this.getPageAndSlot() + diff2;
                } else {
                    refps = this.getForwardedOid();
                }
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = DomNode.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            valueOffset = start + relative;
        }
        DomNode.packLong(data, valueOffset, encoded);
    }

    void setLastChildRef(DomNode value) {
        this.checkWriteAuthority();
        this.writeLastChildRef(value);
    }

    /**
     * Finds the name after the header and any stored child distances and reads its packed length.
     * It returns the inline bytes decoded by Page.decodeString, or, when the first byte is 0 and
     * the length is not zero, the big string whose 8-byte id is stored there. The name has no
     * absence bit, so this field is always present.
     */
    private String readName() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        if ((data[start + 1] & 16) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        assert (pos < end);
        int stringlength = DomNode.unpackInt(data, pos);
        pos += DomNode.packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert (pos <= end);
        assert (stringend <= end);
        // A zero first byte counts as a big-string id only when the length is not zero, so a
        // zero-length name never takes the big-string branch.
        if (data[pos] == 0 && stringend > pos) {
            assert (stringend - pos == 8);
            long stringId = DomNode.getBigStringId(data, pos);
            return DomNode.unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Checks read authority, then reads the stored name.
     */
    String getName() {
        this.checkReadAuthority();
        return this.readName();
    }

    /**
     * Rewrites the name field in place. It finds the field as readName does and records the old
     * field size (prefix plus payload) and any big-string id already there. It then sizes the new
     * field, resizes the record by the difference, and writes the prefix followed by the string or
     * a big-string id. With one-byte prefixes, a 3-byte name replacing a 10-byte one shrinks the
     * record by 7.
     */
    private void writeName(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        if ((data[start + 1] & 16) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        valueOffset = pos;
        assert (valueOffset < end);
        int stringlength = DomNode.unpackInt(data, valueOffset);
        int stringlengthlength = DomNode.packedIntLen(stringlength);
        int stringstart = valueOffset + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert (stringlength >= 0);
        assert (stringstart <= end);
        // An existing big-string id is kept so that big string can be updated or freed after the
        // resize.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            wasBigString = DomNode.getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // A name longer than a fifth of the page size is stored as an 8-byte id; for a 4096-byte
        // page that means anything above 819 encoded bytes.
        if (len > this.getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        int newStringLength = len;
        int newLengthSize = DomNode.packedIntLen(newStringLength);
        len += newLengthSize;
        // len now counts prefix plus payload, the same unit as oldlen, so the comparison gives the
        // exact resize.
        int relative = len < oldlen ? -1 : (len > oldlen ? 1 : 0);
        if (relative < 0) {
            DomNode.shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (relative > 0 && DomNode.enlarge(data, slot, valueOffset, len - oldlen)) {
            relative = valueOffset - start;
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                    refps = this.getPageAndSlot() + diff;
                } else {
                    refps = this.getForwardedOid();
                }
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = DomNode.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            valueOffset = start + relative;
        }
        // The prefix is written first, and valueOffset then moves to the start of the payload.
        DomNode.packInt(data, valueOffset, newStringLength);
        valueOffset += newLengthSize;
        if (bigString) {
            // When the old value was already big, repackBigString updates that stored string under
            // the same id. The field size is unchanged, so the 8 id bytes in the record stay as
            // they are.
            if (wasBigString != 0L) {
                DomNode.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                long stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                DomNode.setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
            }
        } else {
            // When a big name is replaced by an inline one, the old big string is freed first. The
            // read-write buffer is fetched again after that call, before the inline bytes are
            // written.
            if (wasBigString != 0L) {
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, valueOffset, value);
        }
    }

    /**
     * Private entry point with no authority check; deserializeFields uses it to fill a newly
     * allocated record.
     */
    private void setName(String value) {
        this.writeName(value);
    }

    /**
     * Returns null when bit 8 is set. Otherwise it skips the header, the child distances and the
     * length-prefixed name, then decodes the system id the same way readName decodes the name.
     */
    private String readSystemId() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 8) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        if ((data[start + 1] & 16) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        // Skipping a length-prefixed field adds the size of its prefix plus the length that prefix
        // holds.
        pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        assert (pos < end);
        int stringlength = DomNode.unpackInt(data, pos);
        pos += DomNode.packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert (pos <= end);
        assert (stringend <= end);
        if (data[pos] == 0 && stringend > pos) {
            assert (stringend - pos == 8);
            long stringId = DomNode.getBigStringId(data, pos);
            return DomNode.unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    public String getSystemId() {
        this.checkReadAuthority();
        return this.readSystemId();
    }

    /**
     * Handles insertion and removal as well as replacement. An absent field (bit 8 set) has the
     * bit cleared and oldlen 0, so a non-null value enlarges the record by the whole new field. A
     * null value sets bit 8, removes the old field's bytes and deletes any big string the field
     * held.
     */
    private void writeSystemId(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -9);
        } else {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                pos += DomNode.packedLongLen(data, pos);
            }
            if ((data[start + 1] & 16) == 0) {
                pos += DomNode.packedLongLen(data, pos);
            }
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
            valueOffset = pos;
            assert (valueOffset < end);
            int stringlength = DomNode.unpackInt(data, valueOffset);
            int stringlengthlength = DomNode.packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = DomNode.getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 8;
            if (oldlen != 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen);
            }
            if (wasBigString != 0) {
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            // A field that was absent has no position yet. It is inserted directly after the name,
            // which is where readSystemId and the later fields' readers expect it.
            if (valueOffset == 0) {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                    pos += DomNode.packedLongLen(data, pos);
                }
                if ((data[start + 1] & 16) == 0) {
                    pos += DomNode.packedLongLen(data, pos);
                }
                pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
                valueOffset = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = DomNode.packedIntLen(stringlength);
            len += stringlengthlength;
            // The new size includes the prefix, so with one-byte prefixes an inline id growing
            // from 5 to 9 bytes enlarges the record by 4.
            int relative = len < oldlen ? -1 : (len > oldlen ? 1 : 0);
            if (relative < 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen - len);
            } else if (relative > 0 && DomNode.enlarge(data, slot, valueOffset, len - oldlen)) {
                relative = valueOffset - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = DomNode.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                        refps = this.getPageAndSlot() + diff;
                    } else {
                        refps = this.getForwardedOid();
                    }
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = DomNode.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                valueOffset = start + relative;
            }
            DomNode.packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                // Big and inline values move between each other the same way they do in writeName:
                // update under the same id, store a new id, or free the old one before writing
                // inline bytes.
                if (wasBigString != 0L) {
                    DomNode.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                    DomNode.setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    /**
     * Private entry point with no authority check; deserializeFields uses it.
     */
    private void setSystemId(String value) {
        this.writeSystemId(value);
    }

    /**
     * Returns null when bit 4 is set. Otherwise it skips the header, the child distances, the name
     * and, when bit 8 is clear, the system id, then decodes the public id like the other
     * length-prefixed strings.
     */
    private String readPublicId() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 4) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        if ((data[start + 1] & 16) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        if ((data[start + 1] & 8) == 0) {
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        }
        assert (pos < end);
        int stringlength = DomNode.unpackInt(data, pos);
        pos += DomNode.packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert (pos <= end);
        assert (stringend <= end);
        if (data[pos] == 0 && stringend > pos) {
            assert (stringend - pos == 8);
            long stringId = DomNode.getBigStringId(data, pos);
            return DomNode.unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    public String getPublicId() {
        this.checkReadAuthority();
        return this.readPublicId();
    }

    /**
     * Uses the same replacement, insertion and removal steps as writeSystemId, with bit 4 as the
     * absence flag and the field placed after the name and any system id.
     */
    private void writePublicId(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 4) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -5);
        } else {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                pos += DomNode.packedLongLen(data, pos);
            }
            if ((data[start + 1] & 16) == 0) {
                pos += DomNode.packedLongLen(data, pos);
            }
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0) {
                pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
            }
            valueOffset = pos;
            assert (valueOffset < end);
            int stringlength = DomNode.unpackInt(data, valueOffset);
            int stringlengthlength = DomNode.packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = DomNode.getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 4;
            if (oldlen != 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen);
            }
            if (wasBigString != 0) {
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            // An inserted public id goes after the name and any system id, so an entity with no
            // system id gets it directly after the name.
            if (valueOffset == 0) {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                    pos += DomNode.packedLongLen(data, pos);
                }
                if ((data[start + 1] & 16) == 0) {
                    pos += DomNode.packedLongLen(data, pos);
                }
                pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0) {
                    pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
                }
                valueOffset = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = DomNode.packedIntLen(stringlength);
            len += stringlengthlength;
            // For example, on a 4096-byte page with one-byte prefixes, replacing a 12-byte inline
            // id (13 bytes in all) with a 2000-byte one stores an 8-byte id, and the field shrinks
            // from 13 to 9 bytes.
            int relative = len < oldlen ? -1 : (len > oldlen ? 1 : 0);
            if (relative < 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen - len);
            } else if (relative > 0 && DomNode.enlarge(data, slot, valueOffset, len - oldlen)) {
                relative = valueOffset - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = DomNode.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                        refps = this.getPageAndSlot() + diff;
                    } else {
                        refps = this.getForwardedOid();
                    }
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = DomNode.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                valueOffset = start + relative;
            }
            DomNode.packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    DomNode.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                    DomNode.setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    private void setPublicId(String value) {
        this.writePublicId(value);
    }

    /**
     * Returns null when bit 2 is set. Otherwise it skips every earlier field, including the system
     * and public ids when their bits are clear, and reads from there to the record end.
     */
    private String readNotation() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 2) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        if ((data[start + 1] & 16) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        if ((data[start + 1] & 8) == 0) {
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        }
        if ((data[start + 1] & 4) == 0) {
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        }
        // the notation has no length prefix; it fills the rest of the record
        int stringend = end;
        assert (pos <= end);
        assert (stringend <= end);
        // The big-string test uses the record end, so a notation stored as an id must leave
        // exactly 8 bytes before the end.
        if (data[pos] == 0 && stringend > pos) {
            assert (stringend - pos == 8);
            long stringId = DomNode.getBigStringId(data, pos);
            return DomNode.unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    String getNotation() {
        this.checkReadAuthority();
        return this.readNotation();
    }

    /**
     * Rewrites the last field, which has no length prefix. Its old size is end minus its offset,
     * and its new size is just the encoded length, or 8 for a big string. A notation inserted into
     * an entity that had none goes after every other field.
     */
    private void writeNotation(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 2) != 0) {
            data[start + 1] = (byte)(data[start + 1] & -3);
        } else {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                pos += DomNode.packedLongLen(data, pos);
            }
            if ((data[start + 1] & 16) == 0) {
                pos += DomNode.packedLongLen(data, pos);
            }
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0) {
                pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
            }
            if ((data[start + 1] & 4) == 0) {
                pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
            }
            valueOffset = pos;
            // The old size is everything from here to the record end; for a 4-byte inline notation
            // that is 4.
            int stringlength = end - valueOffset;
            int stringstart = valueOffset;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = DomNode.getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 2;
            if (oldlen != 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen);
            }
            if (wasBigString != 0) {
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            if (valueOffset == 0) {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
                    pos += DomNode.packedLongLen(data, pos);
                }
                if ((data[start + 1] & 16) == 0) {
                    pos += DomNode.packedLongLen(data, pos);
                }
                pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0) {
                    pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
                }
                if ((data[start + 1] & 4) == 0) {
                    pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
                }
                valueOffset = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            // No prefix is added to len, which matches how oldlen was measured.
            int relative = len < oldlen ? -1 : (len > oldlen ? 1 : 0);
            if (relative < 0) {
                DomNode.shrinkObject(data, slot, valueOffset, oldlen - len);
            } else if (relative > 0 && DomNode.enlarge(data, slot, valueOffset, len - oldlen)) {
                relative = valueOffset - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = DomNode.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                        refps = this.getPageAndSlot() + diff;
                    } else {
                        refps = this.getForwardedOid();
                    }
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = DomNode.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                valueOffset = start + relative;
            }
            // The id or string is written at valueOffset itself, because there is no prefix to
            // step over.
            if (bigString) {
                if (wasBigString != 0L) {
                    DomNode.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                    DomNode.setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                // When a big notation is replaced by an inline one, the old big string is freed
                // and the read-write buffer fetched again before the bytes are written.
                if (wasBigString != 0L) {
                    DomNode.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    /**
     * Private entry point with no authority check; deserializeFields uses it.
     */
    private void setNotation(String value) {
        this.writeNotation(value);
    }

    /**
     * Frees each big string the record refers to, walking the fields in layout order: always the
     * name, the system and public ids when bits 8 and 4 are clear, and the notation when bit 2 is
     * clear. A field counts as a big-string id when its first payload byte is 0 and its length is
     * not zero, the same test the readers use. The record bytes are only read here.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start + 2;
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        if ((data[start + 1] & 16) == 0) {
            pos += DomNode.packedLongLen(data, pos);
        }
        int stringstart = pos;
        assert (pos < end);
        int stringlength = DomNode.unpackInt(data, pos);
        stringstart += DomNode.packedIntLen(stringlength);
        assert (stringstart <= end);
        if (data[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = DomNode.getBigStringId(data, stringstart);
            DomNode.deleteBigString(this.getSession(), this.getOwnerId(), stringId);
        }
        // pos moves past the name only after the name's id has been checked, so it then points at
        // the next field.
        pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        if ((data[start + 1] & 8) == 0) {
            stringstart = pos;
            assert (stringstart < end);
            stringlength = DomNode.unpackInt(data, stringstart);
            stringstart += DomNode.packedIntLen(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = DomNode.getBigStringId(data, stringstart);
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
        // The system id is skipped in a separate step after its check, so pos stays on the field's
        // prefix while the field is inspected.
        if ((data[start + 1] & 8) == 0) {
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        }
        if ((data[start + 1] & 4) == 0) {
            stringstart = pos;
            assert (stringstart < end);
            stringlength = DomNode.unpackInt(data, stringstart);
            stringstart += DomNode.packedIntLen(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = DomNode.getBigStringId(data, stringstart);
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 4) == 0) {
            pos += DomNode.packedIntLen(data, pos) + DomNode.unpackInt(data, pos);
        }
        // The notation's length is the distance to the record end, as in readNotation.
        if ((data[start + 1] & 2) == 0) {
            stringstart = pos;
            stringlength = end - stringstart;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = DomNode.getBigStringId(data, stringstart);
                DomNode.deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
    }

    /**
     * Flushes this node's page, then fetches the page with the same id through the target session
     * and returns a handle on the same slot. No record bytes are copied by this method.
     */
    @Override
    public DtdEntity cloneObjectTo(Session session) {
        Page origPage = this.getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DtdEntity(clonePage, this.getSlot());
    }

    /**
     * Writes the header byte, the flag byte, then each present string in layout order. Child
     * distances are skipped in the source and not written. Big strings go out through
     * serializeBigString and inline ones through writeUtf8Bytes with their stored length. The
     * returned stack is the one passed in.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                long diff = DomNode.getRelDiff(DomNode.unpackLong(data, start + 1));
                refps = this.getPageAndSlot() + diff;
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = DomNode.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        int header = data[pos];
        // The first header byte, holding the Type and NodeType bits, is copied unchanged.
        serializer.writeByte((byte)header);
        ++pos;
        // child references are not serialized, so the copy is written as having none
        int flags = data[pos];
        flags |= 64;
        flags &= -33;
        flags |= 16;
        serializer.writeByte((byte)flags);
        ++pos;
        // The written flags describe the copy, but skipping the source's distances must use the
        // source's own flags at data[start + 1].
        if ((data[start + 1] & 64) == 0 && (data[start + 1] & 32) == 0) {
            long encoded = DomNode.unpackLong(data, pos);
            pos += DomNode.packedLongLen(encoded);
        }
        if ((data[start + 1] & 16) == 0) {
            long encoded = DomNode.unpackLong(data, pos);
            pos += DomNode.packedLongLen(encoded);
        }
        assert (pos < end);
        int len = DomNode.unpackInt(data, pos);
        pos += DomNode.packedIntLen(len);
        assert (pos <= end);
        if (data[pos] == 0 && len > 0) {
            assert (len == 8);
            long stringId = DomNode.getBigStringId(data, pos);
            DomNode.serializeBigString(serializer, this.getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, pos, len);
        }
        // pos moves by the stored length, which is 8 for a big-string id, so it reaches the next
        // field in either branch.
        pos += len;
        if ((data[start + 1] & 8) == 0) {
            assert (pos < end);
            len = DomNode.unpackInt(data, pos);
            pos += DomNode.packedIntLen(len);
            assert (pos <= end);
            if (data[pos] == 0 && len > 0) {
                assert (len == 8);
                long stringId = DomNode.getBigStringId(data, pos);
                DomNode.serializeBigString(serializer, this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        if ((data[start + 1] & 4) == 0) {
            assert (pos < end);
            len = DomNode.unpackInt(data, pos);
            pos += DomNode.packedIntLen(len);
            assert (pos <= end);
            if (data[pos] == 0 && len > 0) {
                assert (len == 8);
                long stringId = DomNode.getBigStringId(data, pos);
                DomNode.serializeBigString(serializer, this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        // The notation has no prefix; its length is whatever remains up to the record end.
        if ((data[start + 1] & 2) == 0) {
            len = end - pos;
            assert (pos <= end);
            if (data[pos] == 0 && len > 0) {
                assert (len == 8);
                long stringId = DomNode.getBigStringId(data, pos);
                DomNode.serializeBigString(serializer, this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        this.serializePostProcess(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream that serializeFields writes. It reads the two header bytes
     * and allocates a small record under the current owner's page. It then copies those bytes into
     * the record, binds this node to the new page and slot, reads each present string and stores
     * it through the private setters, which grow the record to fit.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int i;
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // The first size is 2 header bytes plus one byte for each prefixed or packed field the
        // flags mark present; the notation gets none because it has no prefix. For a stream with
        // both child bits set and all strings present, that is 2 + 1 + 1 + 1 = 5.
        int len = 2;
        if ((flags[1] & 64) == 0 && (flags[1] & 32) == 0) {
            ++len;
        }
        if ((flags[1] & 16) == 0) {
            ++len;
        }
        ++len;
        if ((flags[1] & 8) == 0) {
            ++len;
        }
        if ((flags[1] & 4) == 0) {
            ++len;
        }
        StoredObject owner = deserializer.currentOwner();
        long ps = DomNode.allocateObject(session, owner.getPageid(), len);
        Page page = DomNode.getPageFromPS(session, ps);
        int slot = DomNode.getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = DomNode.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }
        // The node must be bound to the new slot before the setters run, because each setter finds
        // the record through this node's page and slot.
        this.setPageAndSlot(page, slot);
        // Fields are set in layout order because each setter finds its field by skipping the ones
        // before it.
        String name = deserializer.readString();
        this.setName(name);
        if ((flags[1] & 8) == 0) {
            String systemId = deserializer.readString();
            this.setSystemId(systemId);
        }
        if ((flags[1] & 4) == 0) {
            String publicId = deserializer.readString();
            this.setPublicId(publicId);
        }
        if ((flags[1] & 2) == 0) {
            String notation = deserializer.readString();
            this.setNotation(notation);
        }
        this.deserializePostProcess(deserializer);
        return stack;
    }

    /**
     * Passes the first and last child, read without an authority check, to addReference, then adds
     * the references held outside the record through addNonXodObjectReferences. A missing child
     * reaches addReference as null.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        DomNode firstChild = this.peekFirstChildRef();
        this.addReference(seen, objectsToProcess, firstChild);
        DomNode lastChild = this.peekLastChildRef();
        this.addReference(seen, objectsToProcess, lastChild);
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }
}
