/*
 * Stores a node made of a name, an optional system id and an optional public id as one
 * variable-length record in a page slot, and reads, rewrites, frees and serializes those fields in
 * place. create lays the record out as a type byte, then a flags byte, then a length-prefixed
 * name, then a length-prefixed system id unless flag 128 is set, then a public id that runs to the
 * record's end unless flag 64 is set. Any string whose encoded length exceeds a quarter page is
 * stored out of line, and the record holds only its 8-byte id. Every accessor first resolves the
 * slot and follows a forwarding marker to the record's real location, then walks the fields in
 * that order. Setters shrink or enlarge the field where it lies and re-resolve the record when
 * enlarging reports a move. deserializeFields binds the node to a fresh slot, then reads the
 * fields back through the unchecked setters in the order serializeFields wrote them.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base holding the record layout logic; its static factories and cloneForSession return
 * DomNotation instances, built plain or with a VersionContext.
 */
abstract class DocumentTypeNode2 extends DomNode {

    DocumentTypeNode2(Page p, int s) {
        super(p, s);
    }

    /**
     * Same binding, but the VersionContext is passed to DomNode and later copied into nodes
     * derived from this one, such as the owner document and session clones.
     */
    DocumentTypeNode2(Page p, int s, VersionContext v) {
        super(p, s, v);
    }

    public static DomNotation forSlot(Page p, int s) {

        return new DomNotation(p, s);

    }

    public static DomNotation forSlotTyped(Page p, int s, int type) {

        return new DomNotation(p, s);

    }

    /**
     * Used by create and cloneForSession whenever a VersionContext is present, so derived nodes
     * keep the same context.
     */
    public static DomNotation forSlotVersioned(Page p, int s, VersionContext v) {

        return new DomNotation(p, s, v);

    }

    /**
     * Allocates a new record holding the name, the optional system id and the optional public id.
     * A missing system id is marked by flag 0x80, a missing public id by flag 0x40 in the second header byte.
     */
    public static DomNotation create(DomDocument owner, int Type, int NodeType, String Name, String SystemId, String PublicId) {

        // The session supplies the page size that decides which strings are stored out of line.
        Session session = owner.getSession();

        // A string whose encoded length exceeds a quarter of the page size is stored as a big
        // string, and only its 8-byte id sits in the record. With an 8192-byte page the limit is
        // 2048, so a 3000-byte name takes 8 bytes plus its length prefix here.
        boolean bigName = false;
        int lengthName = Page.encodedLength(Name);
        if (lengthName > session.getPageSize() / 4) {
            bigName = true;
            lengthName = 8;
        }

        // Offsets are relative to the record start: two header bytes, then the name's packed
        // length, then the name, so offsetName points just past the length prefix.
        int len = (2) + DomNode.packedIntLen(lengthName);
        int offsetName = len;
        len += lengthName;
        // offsetlengthSystemId marks where the system id's packed length goes; offsetSystemId is
        // moved past that prefix once the length is known.
        int offsetSystemId = len;

        int lengthSystemId = 0;
        boolean bigSystemId = false;
        int offsetlengthSystemId = len;
        if (SystemId != null) {
            lengthSystemId = Page.encodedLength(SystemId);
            if (lengthSystemId > session.getPageSize() / 4) {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += DomNode.packedIntLen(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }

        // The public id gets no length prefix. It fills the record from offsetPublicId to the end,
        // so readers derive its length from the slot's end offset.
        int offsetPublicId = len;
        boolean bigPublicId = false;
        if (PublicId != null) {
            int lengthPublicId = Page.encodedLength(PublicId);
            if (lengthPublicId > session.getPageSize() / 4) {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            len += lengthPublicId;
        }

        // The record is allocated with the owner's page id, and the returned page-and-slot value
        // is split into the page and slot used below.
        long ps = DomNode.allocateObject(session, owner.getPageid(), len);

        Page page = DomNode.getPageFromPS(session, ps);
        int slot = DomNode.getSlotFromPS(ps);

        byte[] bytes = page.getDataReadWrite();
        int offset = DomNode.getOffset(bytes, slot);
        // The slot entry at offset holds the record's start; the readers below take the record's
        // end from the unsigned short two bytes before it.
        int start = Page.readUnsignedShort(bytes, offset);

        // First header byte: the low two bits of Type go in bits 7-6 and the low six bits of
        // NodeType below them. Type 1 with NodeType 12 gives 0x40 | 0x0C = 0x4C.
        bytes[start] = (byte) 0;
        bytes[start] |= (Type & 0x3) << 6;
        bytes[start] |= (NodeType & 0x3f) << 0;

        // The flags byte is set to its initial value here, before the absence flags 128 and 64 are
        // ORed in further down.
        bytes[start + getFlagSize(bytes, start)] = (byte) 63;

        // The length written is the in-record size, so a big name records 8, the size of its id.
        DomNode.packInt(bytes, start + 2, lengthName);

        long stringId;
        if (bigName) {
            long ownerId = owner.getPageid();
            stringId = DomNode.packBigString(session, ownerId, Name);
            // The buffer is fetched again after packBigString, so the id is written into the array
            // the page returns at that point.
            bytes = page.getDataReadWrite();
            DomNode.setBigStringId(bytes, start + offsetName, stringId);
        } else {
            Page.writeString(bytes, start + offsetName, Name);
        }

        // Absence is recorded only in the flags byte. No bytes were reserved for a missing system
        // id, so the public id then starts right after the name.
        if (SystemId == null) {
            bytes[start + getFlagSize(bytes, start)] |= 128;
        } else {
            DomNode.packInt(bytes, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) {
                long ownerId = owner.getPageid();
                stringId = DomNode.packBigString(session, ownerId, SystemId);
                bytes = page.getDataReadWrite();
                DomNode.setBigStringId(bytes, start + offsetSystemId, stringId);
            } else {
                Page.writeString(bytes, start + offsetSystemId, SystemId);
            }
        }
        if (PublicId == null) {
            bytes[start + getFlagSize(bytes, start)] |= 64;
        } else {
            if (bigPublicId) {
                long ownerId = owner.getPageid();
                stringId = DomNode.packBigString(session, ownerId, PublicId);
                bytes = page.getDataReadWrite();
                DomNode.setBigStringId(bytes, start + offsetPublicId, stringId);
            } else {
                Page.writeString(bytes, start + offsetPublicId, PublicId);
            }
        }

        // The returned node carries the owner's VersionContext when it has one.
        if (owner.getVersionContext() != null) {
            return new DomNotation(page, slot, owner.getVersionContext());
        } else {
            return new DomNotation(page, slot);
        }
    }

    /**
     * The owning document is the record in slot 0 of the page named by getOwnerId, opened with
     * this node's VersionContext if set.
     */
    DomDocument getOwnerDocument() {
        long id = this.getOwnerId();
        Page page = this.getSession().getPage(id);
        if (this.getVersionContext() != null) {
            return DomDocument.forSlotVersioned(page, 0, this.getVersionContext());
        } else {
            return DomDocument.newDomDocument(page, 0);
        }
    }

    private static int getPrefixSize(byte[] bytes, int offset) {
        int n = 0;
        return n;
    }

    private static boolean hasTypeFlagAbsent(byte[] bytes, int offset) {
        return false;
    }

    private boolean isReadOnly() {
        return false;
    }

    /**
     * The flags byte sits one byte after the record start, right after the type byte.
     */
    private static int getFlagSize(byte[] bytes, int offset) {
        int n = 1;
        return n;
    }

    /**
     * This returns false, so every isExtended(...) || flag test below reduces to the flag test
     * alone.
     */
    private static boolean isExtended(byte[] bytes, int offset) {
        return false;
    }

    private boolean needsRefresh() {
        return false;
    }

    /**
     * Fields begin two bytes into the record, after the type byte and the flags byte.
     */
    private static int getHeaderSize(byte[] bytes, int offset) {
        int n = 2;
        return n;
    }

    /**
     * Reads the first field: resolves the slot to its record bounds, follows a forward if present,
     * skips the two-byte header, reads the packed length, and then either decodes that many bytes
     * or fetches the big string whose id they hold.
     */
    private String readName() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // The record spans [start, end), and end is the unsigned short stored just before the slot
        // entry.
        int end = Page.readUnsignedShort(bytes, offset - 2);

        // An empty or inverted span is reported as MinetraException code 104, carrying the class
        // name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Java bytes are signed, so (byte) 0x80 is -128 and (byte) 0x81 is -127. This test
        // therefore matches only those two first-byte values, which are handled as forwarding
        // markers instead of a header.
        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            // After 0x80 comes a packed relative delta, which is added to this node's
            // page-and-slot value; for 0x81 the target comes from getForwardedOid.
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }

            // From here on every offset refers to the target record, whose start and end are read
            // from its own slot entry.
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }
        int fs, stringlength, stringend;
        fs = start;
        fs += getHeaderSize(bytes, start);

        assert (fs < end);
        // A big-string field stores length 8, the size of its id, so stringend minus fs is 8 in
        // that case.
        stringlength = unpackInt(bytes, fs);
        fs += DomNode.packedIntLen(stringlength);
        stringend = fs + stringlength;
        assert (fs <= end);

        assert (stringend <= end);

        // A field with positive length whose first byte is zero is read as an 8-byte big-string
        // id. Any other field, including an empty one, is decoded in place.
        if (bytes[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = getBigStringId(bytes, fs - (0));
            return unpackBigString(this.getSession(), stringId);
        } else {
            return Page.decodeString(bytes, fs - (0), stringend - (0));
        }

    }

    /**
     * <p>Gives the stored name.</p>
     * @return the name
     */
    String getName() {
        this.checkReadAuthority();
        return this.readName();
    }

    private String readNameUnchecked() {
        return this.readName();
    }

    /**
     * Rewrites the name in place. It measures the old field (prefix plus bytes) and computes the
     * new one, shrinks or enlarges the record at the field's offset, then writes the new length
     * and either inline bytes or a big-string id.
     */
    private void writeName(String value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }
        // wasBigString keeps the old name's big-string id, or 0 when it was inline, so the
        // out-of-line string can be reused or freed.
        long wasBigString = 0;

        int fs = start;
        fs += getHeaderSize(bytes, start);
        int oldlen;

        int fo = fs;
        assert (fo < end);

        // The length prefix at fo gives the old name's in-record size, which is 8 when it is a big
        // string.
        int stringlength = unpackInt(bytes, fo);
        int stringlengthlength = DomNode.packedIntLen(stringlength);
        int stringstart = fo + stringlengthlength;
        // oldlen includes the length prefix, because the prefix width can change along with the
        // length.
        oldlen = stringlengthlength + stringlength;
        assert (stringlength >= 0);

        assert (stringstart <= end);

        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            wasBigString = getBigStringId(bytes, stringstart - (0));
        }

        int len;
        len = Page.encodedLength(value);
        boolean bigString = false;
        // Same quarter-page rule as create: above it, the field becomes an 8-byte id.
        if (len > this.getPageSize() / 4) {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;
        int stringlengthlength1 = DomNode.packedIntLen(stringlength1);
        len += stringlengthlength1;

        // If both prefixes take one byte, an inline 5-byte name has oldlen 6, and a new 3-byte
        // name makes len 4, so 2 bytes are removed at fo.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge is handled as a relocation. The slot is resolved again
            // from scratch, and fo is rebuilt from its distance to the old start, because the
            // bytes, slot and start held here no longer apply.
            if (enlarge(bytes, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = DomNode.getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (bytes[start] <= ((byte) 0x81)) {
                    long refps;
                    if (bytes[start] == ((byte) 0x80)) {
                        refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
                    } else {
                        refps = this.getForwardedOid();
                    }

                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = DomNode.getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

                    offset = DomNode.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert (end > start);

                }
                fo = start + relative;
            }
        }

        int pos = fo;
        long stringId;
        // The new length is written first. In the big case it is 8, and the id bytes follow at
        // pos.
        DomNode.packInt(bytes, pos - (0), stringlength1);
        pos += stringlengthlength1;
        if (bigString) {
            // An existing big string is rewritten under its old id with repackBigString, so the id
            // bytes already in the record are left as they are.
            if (wasBigString != 0) {
                repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                DomNode.setBigStringId(slotpage.getDataReadWrite(), pos - (0), stringId);
            }
        } else {
            // Going from big to inline frees the old out-of-line string before the inline bytes
            // overwrite its id. The buffer is fetched again after that call.
            if (wasBigString != 0) {
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, pos - (0), value);
        }
    }

    /**
     * <p>Sets the stored name.</p>
     * @param value the new name
     */
    void setName(String value) {
        // checkWriteAuthority runs before any byte is touched; setNameUnchecked skips it for
        // internal callers such as deserializeFields.
        this.checkWriteAuthority();
        this.writeName(value);
    }

    private void setNameUnchecked(String value) {
        this.writeName(value);
    }

    /**
     * Uses the same resolution as readName, then returns null if flag 128 is set. Otherwise it
     * skips the name field (prefix width plus length) and decodes the system id's length-prefixed
     * field.
     */
    private String readSystemId() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }

        // A set flag 128 means create or writeSystemId left no bytes for this field, so there is
        // nothing to decode.
        if (isExtended(bytes, start) || (bytes[start + getFlagSize(bytes, start)] & 128) != 0) {
            return null;
        }

        int fs, stringlength, stringend;
        fs = start;
        fs += getHeaderSize(bytes, start);

        // skip the name
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);

        assert (fs < end);
        stringlength = unpackInt(bytes, fs);
        fs += DomNode.packedIntLen(stringlength);
        stringend = fs + stringlength;
        assert (fs <= end);

        assert (stringend <= end);

        if (bytes[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = getBigStringId(bytes, fs - (0));
            return unpackBigString(this.getSession(), stringId);
        } else {
            return Page.decodeString(bytes, fs - (0), stringend - (0));
        }

    }

    /**
     * <p>Gives the system id.</p>
     * @return the system id, or null if none is stored
     */
    public String getSystemId() {
        this.checkReadAuthority();
        return this.readSystemId();
    }

    private String readSystemIdUnchecked() {
        return this.readSystemId();
    }

    /**
     * Handles four cases. Present to present resizes the field; present to null removes it and
     * sets flag 128; absent to present clears the flag and inserts a field after the name; absent
     * to null leaves the record as it was after clearing and resetting the flag.
     */
    private void writeSystemId(String value) {

        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }
        long wasBigString = 0;

        int oldlen;
        int fs, fo, stringlength, stringlengthlength, stringstart;
        // fo and oldlen start at 0. fo stays 0 only when no system id field exists, which the
        // insertion branch below uses as its signal.
        fo = 0;
        oldlen = fo;

        if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {

            fs = start;
            fs += getHeaderSize(bytes, start);
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);

            fo = fs;

            assert (fo < end);
            stringlength = unpackInt(bytes, fo);
            stringlengthlength = DomNode.packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);

            assert (stringstart <= end);

            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(bytes, stringstart - (0));
            }

        } else {
            if (this.needsRefresh()) {
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = DomNode.getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (bytes[start] <= ((byte) 0x81)) {
                    long refps;
                    if (bytes[start] == ((byte) 0x80)) {
                        refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
                    } else {
                        refps = this.getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = DomNode.getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

                    offset = DomNode.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert (end > start);

                }
            }
            // The absence flag is cleared up front, and the null branch sets it again.
            bytes[start + getFlagSize(bytes, start)] &= ~128;
        }

        if (value == null) {

            bytes[start + getFlagSize(bytes, start)] |= 128;
            // oldlen is 0 when no field existed, so nothing is removed in that case.
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fo, oldlen);
            }
        } else {

            // With no existing field, the insertion point is right after the name, and with oldlen
            // 0 enlarge adds the whole prefixed field there. A 10-byte inline value with a
            // one-byte prefix adds 11 bytes.
            if (fo == 0) {
                fs = start;
                fs += getHeaderSize(bytes, start);
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                fo = fs;
            }

            int len;
            len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            stringlengthlength = DomNode.packedIntLen(stringlength);
            len += stringlengthlength;

            if (len < oldlen) {
                shrinkObject(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(bytes, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = this.getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = DomNode.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (bytes[start] <= ((byte) 0x81)) {
                        long refps;
                        if (bytes[start] == ((byte) 0x80)) {
                            refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = DomNode.getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

                        offset = DomNode.getOffset(bytes, slot);
                        start = Page.readUnsignedShort(bytes, offset);
                        end = Page.readUnsignedShort(bytes, offset - 2);
                        assert (end > start);

                    }
                    fo = start + relative;
                }
            }

            int pos = fo;
            long stringId;
            DomNode.packInt(bytes, pos - (0), stringlength);
            pos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                    DomNode.setBigStringId(slotpage.getDataReadWrite(), pos - (0), stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, pos - (0), value);
            }
        }
    }

    /**
     * <p>Sets the system id; null removes it.</p>
     * @param value the new system id
     */
    void setSystemId(String value) {
        this.checkWriteAuthority();
        this.writeSystemId(value);
    }

    private void setSystemIdUnchecked(String value) {
        this.writeSystemId(value);
    }

    /**
     * Returns null if flag 64 is set. Otherwise it skips the name and, unless flag 128 is set, the
     * system id, then treats everything up to the record end as the public id, since that field
     * has no length prefix.
     */
    private String readPublicId() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }

        if (isExtended(bytes, start) || (bytes[start + getFlagSize(bytes, start)] & 64) != 0) {
            return null;
        }

        int fs, stringend;

        fs = start;

        fs += getHeaderSize(bytes, start);

        // skip the name
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);

        // Flag 128 decides whether a length-prefixed system id sits between the name and the
        // public id.
        if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {
            // skip the system id
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        // the public id runs to the end of the record
        stringend = end;

        assert (fs <= end);

        assert (stringend <= end);

        // For a big public id, the remaining span is exactly the 8-byte id.
        if (bytes[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = getBigStringId(bytes, fs - (0));
            return unpackBigString(this.getSession(), stringId);
        } else {
            return Page.decodeString(bytes, fs - (0), stringend - (0));
        }
    }

    /**
     * <p>Gives the public id.</p>
     * @return the public id, or null if none is stored
     */
    public String getPublicId() {
        this.checkReadAuthority();
        return this.readPublicId();
    }

    private String readPublicIdUnchecked() {
        return this.readPublicId();
    }

    /**
     * Mirrors writeSystemId with flag 64, but this field has no prefix. Its old size is end minus
     * its start, and its new size is the encoded length alone, or 8 for a big string.
     */
    private void writePublicId(String value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }
        long wasBigString = 0;

        int fs, fo, stringlength, stringstart, oldlen;
        fo = 0;
        oldlen = fo;

        if (isExtended(bytes, start) || (bytes[start + getFlagSize(bytes, start)] & 64) != 0) {

            if (this.needsRefresh()) {
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = DomNode.getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (bytes[start] <= ((byte) 0x81)) {
                    long refps;
                    if (bytes[start] == ((byte) 0x80)) {
                        refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
                    } else {
                        refps = this.getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = DomNode.getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

                    offset = DomNode.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert (end > start);

                }
            }
            bytes[start + getFlagSize(bytes, start)] &= ~64;
        } else {

            fs = start;
            fs += getHeaderSize(bytes, start);
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);

            if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }

            fo = fs;
            // The old size comes from the record end: a record ending at 120 with the public id
            // starting at 100 gives oldlen 20.
            stringlength = end - fo;
            stringstart = fo;
            oldlen = stringlength;
            assert (stringlength >= 0);

            assert (stringstart <= end);

            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(bytes, stringstart - (0));
            }

        }

        if (value == null) {

            bytes[start + getFlagSize(bytes, start)] |= 64;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fo, oldlen);
            }
        } else {

            if (fo == 0) {
                fs = start;
                fs += getHeaderSize(bytes, start);
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                fo = fs;
            }

            int len;
            len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 4) {
                bigString = true;
                len = 8;
            }

            // No prefix width is added to len here, unlike the name and system id, because the
            // public id's length is implied by the record end.
            if (len < oldlen) {
                shrinkObject(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(bytes, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = this.getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = DomNode.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (bytes[start] <= ((byte) 0x81)) {
                        long refps;
                        if (bytes[start] == ((byte) 0x80)) {
                            refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = DomNode.getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

                        offset = DomNode.getOffset(bytes, slot);
                        start = Page.readUnsignedShort(bytes, offset);
                        end = Page.readUnsignedShort(bytes, offset - 2);
                        assert (end > start);

                    }
                    fo = start + relative;
                }
            }

            int pos = fo;
            long stringId;
            // No length is written before the value; its bytes start directly at fo.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    stringId = DomNode.packBigString(this.getSession(), this.getOwnerId(), value);
                    DomNode.setBigStringId(slotpage.getDataReadWrite(), pos - (0), stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, pos - (0), value);
            }
        }
    }

    /**
     * <p>Sets the public id; null removes it.</p>
     * @param value the new public id
     */
    void setPublicId(String value) {
        this.checkWriteAuthority();
        this.writePublicId(value);
    }

    private void setPublicIdUnchecked(String value) {
        this.writePublicId(value);
    }

    /**
     * Frees every out-of-line string the record references. It walks the name, then the system id
     * when flag 128 is clear, then the public id when flag 64 is clear, using the same big-string
     * test as the readers, and leaves the record bytes unchanged.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        if (bytes[start] <= ((byte) 0x81)) {
            long refps;

            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = DomNode.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;

            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }
        int fs, stringlength, stringstart;
        fs = start + getHeaderSize(bytes, start);

        stringstart = fs;
        assert (fs < end);
        stringlength = unpackInt(bytes, fs);
        stringstart += DomNode.packedIntLen(stringlength);
        assert (stringstart <= end);

        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = getBigStringId(bytes, stringstart - (0));
            deleteBigString(this.getSession(), this.getOwnerId(), stringId);
        }

        // fs moves past the name only after its id has been checked, taking the next field's
        // offset from the unchanged length prefix.
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);

        if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {
            stringstart = fs;
            assert (fs < end);
            stringlength = unpackInt(bytes, fs);
            stringstart += DomNode.packedIntLen(stringlength);
            assert (stringstart <= end);

            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = getBigStringId(bytes, stringstart - (0));
                deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }

        // The system id presence test is repeated here to step fs past that field before the
        // public id is examined.
        if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }

        if (isExtended(bytes, start) || (bytes[start + getFlagSize(bytes, start)] & 64) != 0) {
            return;
        }

        stringstart = fs;
        // The public id's length is whatever remains up to end.
        stringlength = end - stringstart;

        assert (stringstart <= end);

        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = getBigStringId(bytes, stringstart - (0));
            deleteBigString(this.getSession(), this.getOwnerId(), stringId);
        }
    }

    /**
     * Returns a node for the same page and slot, opened in the given session.
     */
    public DomNotation cloneForSession(Session session) {
        Page origPage = this.getPage();
        // The page is flushed before the other session loads the same page id, and the new node
        // uses the same slot and VersionContext.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        if (this.getVersionContext() != null) {
            return forSlotVersioned(clonePage, this.getSlot(), this.getVersionContext());
        } else {
            return forSlot(clonePage, this.getSlot());
        }
    }

    /**
     * Writes the two header bytes as stored, then the name, the system id when flag 128 is clear
     * and the public id when flag 64 is clear. Each string goes out either through
     * serializeBigString or as its stored UTF-8 bytes, and the stack frame is returned unchanged.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        int len;
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= ((byte) 0x81)) {
            long refps;
            if (bytes[start] == ((byte) 0x80)) {
                refps = this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + (1 - 0)));
            } else {
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = DomNode.getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
            offset = DomNode.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert (end > start);

        }

        int fs;
        fs = start;

        // hasTypeFlagAbsent and isExtended return false, so both header bytes are written, type
        // byte first.
        if (!hasTypeFlagAbsent(bytes, start)) {
            int value = bytes[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        if (!isExtended(bytes, start)) {
            int value = bytes[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        assert (fs < end);
        len = unpackInt(bytes, fs);
        fs += DomNode.packedIntLen(len);
        assert (fs <= end);

        if (bytes[fs] == 0 && len > 0) {
            assert (len == 8);
            long stringId = getBigStringId(bytes, fs - (0));
            serializeBigString(serializer, this.getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(bytes, fs - (0), len);
        }
        // fs advances by the in-record length, which is 8 for a big string, to reach the next
        // field.
        fs += len;

        if (!isExtended(bytes, start) && (bytes[start + getFlagSize(bytes, start)] & 128) == 0) {
            assert (fs < end);
            len = unpackInt(bytes, fs);
            fs += DomNode.packedIntLen(len);
            assert (fs <= end);

            if (bytes[fs] == 0 && len > 0) {
                assert (len == 8);
                long stringId = getBigStringId(bytes, fs - (0));
                serializeBigString(serializer, this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(bytes, fs - (0), len);
            }
            fs += len;
        }

        // A missing public id ends serialization early, but serializePostProcess still runs on
        // both paths.
        if (isExtended(bytes, start) || (bytes[start + getFlagSize(bytes, start)] & 64) != 0) {
            this.serializePostProcess(serializer);
            return stack;
        }
        // The public id's length is the rest of the record, matching how readPublicId finds it.
        len = end - fs;

        assert (fs <= end);

        if (bytes[fs] == 0 && len > 0) {
            assert (len == 8);
            long stringId = getBigStringId(bytes, fs - 0);
            serializeBigString(serializer, this.getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(bytes, fs - 0, len);
        }
        this.serializePostProcess(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream. It reads the two header bytes, allocates a small record
     * for them and binds this node to that slot, then reads the strings in the order
     * serializeFields wrote them and stores each through an unchecked setter, which grows the
     * record as needed.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {

        byte readByte;

        final byte[] flags = new byte[2];
        final int[] bytepos = new int[2];

        readByte = deserializer.readByte();
        {
            bytepos[0] = 0;
            flags[0] = readByte;
        }
        {
            readByte = deserializer.readByte();
            bytepos[1] = 1;
            flags[1] = readByte;
        }
        Session session = deserializer.getSession();
        int len;
        // The starting size is the two header bytes plus one byte for the name's length field,
        // plus one more for the system id's when flag 128 is clear. The public id needs none,
        // since it has no prefix. Flags with 128 clear give 4; with it set, 3.
        int headersize = 2;
        len = headersize;
        ++len;
        if ((flags[bytepos[1]] & 128) == 0) {
            ++len;
        }

        // The record is allocated with the page id of deserializer.currentOwner(), then split into
        // page and slot as in create.
        long ps = DomNode.allocateObject(session, deserializer.currentOwner().getPageid(), len);

        Page page = DomNode.getPageFromPS(session, ps);
        int slot = DomNode.getSlotFromPS(ps);

        byte[] bytes = page.getDataReadWrite();
        int offset = DomNode.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // Both header bytes are copied as read, so the absence flags are in place before the
        // setters inspect them.
        for (int p = 0; p < 2; p++) {
            bytes[start + p] = flags[p];
        }
        // The node must point at the new slot before the setters run, because they locate the
        // record through getPage and getSlot.
        this.setPageAndSlot(page, slot);

        String nameValue;
        nameValue = deserializer.readString();
        // The unchecked setters skip checkWriteAuthority while the record is being rebuilt.
        this.setNameUnchecked(nameValue);

        // The stream holds a system id only when flag 128 is clear, matching what serializeFields
        // wrote.
        if ((flags[bytepos[1]] & 128) == 0) {
            String SystemIdValue;

            SystemIdValue = deserializer.readString();
            this.setSystemIdUnchecked(SystemIdValue);
        }

        // With flag 64 clear, the record ends right after the preceding fields, so writePublicId
        // measures oldlen 0 and enlarges by the value's full length.
        if ((flags[bytepos[1]] & 64) == 0) {
            String PublicIdValue;

            PublicIdValue = deserializer.readString();
            this.setPublicIdUnchecked(PublicIdValue);
        }
        this.deserializePostProcess(deserializer);
        return stack;
    }

    /**
     * Only delegates to addNonXodObjectReferences; no references are taken from the string fields
     * here.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        this.addNonXodObjectReferences(seen, objectsToProcess);

    }

    /**
     * Cloning for another session goes through cloneForSession, so the page is flushed first.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return this.cloneForSession(session);
    }

}
