/*
 * Reads and writes the fields of one node record held in a page slot: five node references, an
 * attribute reference and six packed ints, behind a type byte and a flags byte. Each accessor
 * first finds the record through the page's slot directory and follows one forwarding hop when the
 * type byte marks a forwarding record. It then walks past the fields in front of the one it wants,
 * using the presence bits to skip fields that take no bytes. References are stored as packed
 * differences from this handle's page-and-slot. Writers resize the slot with shrinkObject or
 * enlarge when a packed length changes, and find the record again when enlarge returns true.
 * Public getters and setters check read or write authority, while the peek and store variants skip
 * that check; serializeFields, deserializeFields and their two stack classes carry the ints and
 * the attribute but no node references.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stores the fields of a node record in a page slot.
 * <p>
 * The record starts with a type byte and a flags byte, followed by the fields in this order:
 * the first reference, the second reference (absent if flag 128 is set), the third reference
 * (absent if flag 64 is set), the fourth reference (absent if type bit 8 is set, a difference of one
 * if type bit 4 is set), the fifth reference (absent if type bit 2 is set), the first int, the second
 * int (absent if flag 32 is set), the third int (absent if flag 16 is set), the attribute reference
 * (absent if type bit 1 is set), the fourth int (absent if flag 8 is set), the fifth int (absent if
 * flag 4 is set) and the sixth int (absent if flag 2 is set).
 */
abstract class NodeRecordBase extends DomNameBaseUserNode {

    /**
     * Constructor for an existing object on disk.
     *
     * @param page the page in which this object resides
     * @param slot the slot of the page that hosts this object
     */
    NodeRecordBase(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    /**
     * Works like the page-and-slot constructor but also keeps a version context. Every reference
     * reader in this class passes that context on to the handles it builds.
     */
    NodeRecordBase(com.minetra.kernel.Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    /**
     * Wraps an existing page slot as a DomElement handle without reading the record. The handle
     * has no version context, so references read through it come back without one as well.
     */
    public static DomElement ofPageSlot(com.minetra.kernel.Page page, int slot) {
        return new DomElement(page, slot);
    }

    public static DomElement ofPageSlotType(com.minetra.kernel.Page page, int slot, int type) {
        return new DomElement(page, slot);
    }

    /**
     * Wraps an existing page slot as a DomElement handle bound to the given version context.
     * duplicate uses this form so that a copy made for another session keeps the context.
     */
    public static DomElement ofPageSlotVersion(com.minetra.kernel.Page page, int slot, com.minetra.core.VersionContext versionContext) {
        return new DomElement(page, slot, versionContext);
    }

    /**
     * Allocates a new record on disk near the owner document and writes its header and name codes.
     * A code of -1 leaves the corresponding field out.
     */
    public static DomElement createNode(DomDocument owner, int Type, boolean NamespacesNode, int NameBasePostfixCode, int NameBaseNamespaceURICode,
            int NameBasePrefixCode, int PrimitiveTypeNameCode, int TypeNameCode) {
        // this calculates the number of bytes to allocate
        // for creating a new element object on disk

        Session session = owner.getSession();
        // Three fixed bytes come first: the type byte, the flags byte and the byte at start + 2
        // where the first reference sits, which this method does not write. The first int, the
        // postfix code, is always present, so its packed length is always counted; with all four
        // other codes -1, len is just 3 plus that length.
        int len = 3 + packedIntLen(NameBasePostfixCode);

        // Each offset is taken before its own length is added, so it is the byte just past the
        // fields in front of it. A code of -1 adds nothing, and the next offset then equals this
        // one. packedIntLen must agree with what packInt writes later, because every offset is
        // fixed before the slot exists.
        int offsetNameBaseNamespaceURICode = len;
        if (NameBaseNamespaceURICode != -1) {
            len += packedIntLen(NameBaseNamespaceURICode);
        }

        int offsetNameBasePrefixCode = len;
        if (NameBasePrefixCode != -1) {
            len += packedIntLen(NameBasePrefixCode);
        }

        // No bytes are counted for the attribute reference, which in the layout sits between the
        // third int and the fourth, because type bit 1 is set below. The primitive type code
        // therefore follows the prefix code directly.
        int offsetPrimitiveTypeNameCode = len;
        if (PrimitiveTypeNameCode != -1) {
            len += packedIntLen(PrimitiveTypeNameCode);
        }
        int offsetTypeNameCode = len;
        if (TypeNameCode != -1) {
            len += packedIntLen(TypeNameCode);
        }

        // Asks for a slot of exactly len bytes near the owner document's page. The single long
        // that comes back packs page and slot together, and the next two calls split it.
        long pageAndSlot = allocateObject(session, owner.getPageid(), len);
        com.minetra.kernel.Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);

        // Read-write access is needed because the header and every present code are written
        // straight into the page bytes.
        byte[] data = page.getDataReadWrite();

        // The slot directory entry at offset holds the record's start as an unsigned short, and
        // every write below is relative to it.
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

        // type byte

        data[start] = 0;
        // Only the two low bits of Type are kept, shifted into bits 64 and 128 of the type byte.
        // NamespacesNode goes into bit 16, the bit hasNamespacePrefixFlag reports later. Bit 32,
        // the read-only bit, starts clear because the byte was zeroed first.
        data[start] |= (Type & 3) << 6;
        data[start] |= ((NamespacesNode) ? 1 : 0) << 4;

        // flags byte; the optional references start out absent

        data[start + getFlagsOffset(data, start)] = 1;
        // Flags 128 and 64 mark the second and third references absent, and type bits 8 and 2 mark
        // the fourth and fifth absent. A new node therefore carries no node reference besides the
        // first, and len counted no bytes for the others.
        data[start + getFlagsOffset(data, start)] |= 128;
        data[start + getFlagsOffset(data, start)] |= 64;
        data[start] |= 8;
        data[start] |= 2;

        // The postfix code always goes at offset 3, right behind the single byte reserved for the
        // first reference.
        packInt(data, start + 3, NameBasePostfixCode);

        // A -1 namespace URI code sets flag 32, so readSecondInt returns -1, and no bytes are
        // written. Otherwise the code is packed at the offset computed before allocation. The
        // prefix and type codes below follow the same rule with flags 16, 8 and 4.
        if (NameBaseNamespaceURICode == -1) {
            data[start + getFlagsOffset(data, start)] |= 32;
        } else {
            packInt(data, start + offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
        }

        if (NameBasePrefixCode == -1) {
            data[start + getFlagsOffset(data, start)] |= 16;
        } else {
            packInt(data, start + offsetNameBasePrefixCode, NameBasePrefixCode);
        }

        // Setting type bit 1 matches the offsets computed earlier: readers skip an attribute field
        // only when this bit is clear, so the fourth and fifth ints are found right after the
        // third.
        data[start] |= 1;

        if (PrimitiveTypeNameCode == -1) {
            data[start + getFlagsOffset(data, start)] |= 8;
        } else {
            packInt(data, start + offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
        }

        if (TypeNameCode == -1) {
            data[start + getFlagsOffset(data, start)] |= 4;
        } else {
            packInt(data, start + offsetTypeNameCode, TypeNameCode);
        }

        // Flag 2 marks the sixth int absent, so readSixthInt returns 0 for a new node until
        // writeSixthInt stores a nonzero value.
        data[start + getFlagsOffset(data, start)] |= 2;

        // The handle takes the owner's version context when the owner has one, so references read
        // through the new node carry the same context.
        if (owner.getVersionContext() != null)
            return new DomElement(page, slot, owner.getVersionContext());
        else
            return new DomElement(page, slot);
    }

    @Override
    DomDocument getOwnerDocument() {
        // The owner id serves directly as a page id, and the document is always taken from slot 0
        // of that page. The document handle gets this node's version context when there is one.
        long id = getOwnerId();
        com.minetra.kernel.Page page = getSession().getPage(id);
        if (getVersionContext() != null) {
            return DomDocument.ofPageSlotVersion(page, 0, getVersionContext());
        } else {
            return DomDocument.newDomDocument(page, 0);
        }
    }

    private static int getFixedOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Returns false for every record. Each isShortFormat test in this class therefore leaves the
     * decision to the type-byte bit it is paired with.
     */
    private static boolean isShortFormat(byte[] data, int start) {
        return false;
    }

    /**
     * Returns false for every record of this class. The setters resolve the slot a second time
     * only when it returns true.
     */
    private boolean hasRedirect() {
        return false;
    }

    /**
     * The flags byte always sits one byte after the type byte, so every flag test reads data[start
     * + 1].
     */
    private static int getFlagsOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Returns false for every record, so the flags byte alone decides whether the second and third
     * references and the optional ints are present.
     */
    private static boolean isCompactFormat(byte[] data, int start) {
        return false;
    }

    /**
     * Returns false for every record. The writers of flag-controlled fields consult it before
     * clearing an absence bit.
     */
    private boolean hasPendingRedirect() {
        return false;
    }

    /**
     * The header is the type byte plus the flags byte, so the first reference begins at start + 2
     * in every reader and writer.
     */
    private static int getHeaderSize(byte[] data, int start) {
        return 2;
    }

    /**
     * Returns whether the read-only bit of the type byte is set.
     *
     * @return true if the element is read-only
     */
    @Override
    public boolean getReadOnly() {
        // The page is taken read-only because a bit is only tested. The slot directory gives the
        // record's start at offset and its end two bytes below. An end that is not past the start
        // means the slot holds no record, and this is reported as MinetraException 104 with the
        // class name, page id and slot.
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // A type byte of -128 or -127 marks a forwarding record. For -128 the target is this
        // handle's page-and-slot plus the difference packed at start + 1; otherwise
        // getForwardedOid supplies it. Exactly one hop is followed: the target slot's data, start
        // and end replace the local ones, and the target's type byte is not tested again.
        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            // Only assertions guard the target: its slot is checked against the unsigned short at
            // that fixed page position, and its record must be non-empty. The check on this
            // handle's own slot, by contrast, throws even with assertions off.
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int cursor = start;

        // Bit 32 is read from the resolved record, so a forwarded node reports the bit held by its
        // target rather than by the forwarding record.
        return (data[cursor] & 32) != 0;
    }

    /**
     * Sets or clears the read-only bit of the type byte.
     *
     * @param b whether the element is to be considered as read-only
     */
    @Override
    public void setReadOnly(boolean b) {
        // Read-write page access is taken before resolution, and the forwarding path takes it
        // again on the target page. The bit is flipped in whichever record the slot resolves to.
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // if this node is forwarded, get to the real thing:

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // When hasRedirect reports true, the slot is resolved a second time from this handle's own
        // page, again following at most one forwarding hop, and the bit is then changed in that
        // result.
        boolean hasRedirect = hasRedirect();
        if (hasRedirect) {
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            // if this node is forwarded, get to the real thing:

            boolean isForwarded2 = data[start] <= -127;
            if (isForwarded2) {
                long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                assert (end > start);
            }
        }

        int cursor = start;

        // Only bit 32 of the type byte changes, so the record length stays the same and no shrink
        // or enlarge is needed. All other header bits are kept.
        if (b)
            data[cursor] |= 32;
        else
            data[cursor] &= ~32;
    }

    /**
     * Returns whether bit 16 of the type byte is set.
     */
    @Override
    boolean hasNamespacePrefixFlag() {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int cursor = start;

        // Bit 16 here belongs to the type byte and is the bit createNode fills from
        // NamespacesNode. In the flags byte, bit 16 has a different meaning: it marks the third
        // int absent.
        return (data[cursor] & 16) != 0;
    }

    /**
     * Sets or clears bit 16 of the type byte.
     *
     * @param b the new value of the bit
     */
    void setNamespacePrefixFlag(boolean b) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        boolean hasRedirect = hasRedirect();
        if (hasRedirect) {
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            boolean isForwarded2 = data[start] <= -127;
            if (isForwarded2) {
                long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                assert (end > start);
            }
        }

        int cursor = start;

        // Only bit 16 of the resolved type byte changes. The presence bits 8, 4, 2 and 1 in the
        // same byte and the record length stay as they were.
        if (b)
            data[cursor] |= 16;
        else
            data[cursor] &= ~16;
    }

    /**
     * Reads the first reference, which is always present.
     *
     * @return the referenced node or null if the stored difference is 0
     */
    private NodeRecord readFirstReference() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int cursor = start;
        // The first reference has no presence bit and always starts right after the two header
        // bytes, so no flag is tested before it is read.
        cursor += getHeaderSize(data, start);

        assert (cursor < end);
        long s = unpackLong(data, cursor);

        // A stored 0 stands for no reference; writeFirstReference stores 0 for null.
        if (s == 0) {
            return null;
        } else {
            // getRelDiff turns the stored value back into the signed difference that getAbsDiff
            // encoded in the writers. It is added to this handle's page-and-slot, not the
            // forwarding target's; for example, a difference of -3 from P names P - 3, the same
            // base the writers subtract.
            long diff = getRelDiff(s);
            long id = this.getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = this.getPageFromPS(id);
            int idslot = this.getSlotFromPS(id);
            // The new NodeRecord handle keeps this handle's version context when it has one.
            if (getVersionContext() != null)
                return NodeRecord.ofPageSlotVersion(idpage, idslot, this.getVersionContext());
            else
                return NodeRecord.ofPageSlot(idpage, idslot);
        }
    }

    /**
     * Checks read authority, then reads. peekFirstReference reads without the check, and
     * addAllReferences calls that variant.
     */
    NodeRecord getFirstReference() {
        this.checkReadAuthority();
        return this.readFirstReference();
    }

    /**
     * Reads without the read authority check.
     */
    private NodeRecord peekFirstReference() {
        return readFirstReference();
    }

    /**
     * Writes the first reference; null is stored as a difference of 0.
     */
    private void writeFirstReference(NodeRecord handle) {
        // Resolution mirrors the reader but with read-write page data, so the new value lands in
        // the target record when this slot is forwarded.
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int cursor = start;
        // The field always exists at start + 2, so its current packed length can be measured
        // directly before the new value is encoded.
        cursor += getHeaderSize(data, start);

        int fieldPos = cursor;

        assert (fieldPos < end);
        int oldlen = packedLongLen(data, fieldPos);

        long packedVal;
        // null is stored as 0, which readFirstReference maps back to null. A handle is stored as
        // the getAbsDiff encoding of its page-and-slot minus this handle's.
        if (handle == null) {
            packedVal = 0;
        } else {
            long diff = handle.getPageAndSlot() - this.getPageAndSlot();
            assert (diff != 0) : diff;
            packedVal = getAbsDiff(diff);
        }

        // The slot is resized by the change in packed length before writing. For example, an old
        // 1-byte value replaced by a 3-byte one makes enlarge insert 2 bytes at fieldPos, the
        // reverse makes shrinkObject drop 2 bytes there, and equal lengths overwrite in place.
        int len = packedLongLen(packedVal);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
            // A true result from enlarge is treated as a possible move of the record. The field's
            // offset within the record is saved, the slot is resolved again from this handle with
            // one forwarding hop, and fieldPos is rebuilt from the new start. On false, fieldPos
            // is used unchanged.
            int relative = fieldPos - start;

            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            // if this node is forwarded, get to the real thing:

            isForwarded = data[start] <= -127;
            if (isForwarded) {
                long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                assert (end > start);
            }
            fieldPos = start + relative;
        }

        // The write comes after any resize, so the packed bytes fill exactly the space sized for
        // them and do not reach the field that follows.
        packLong(data, fieldPos, packedVal);
    }

    /**
     * Checks write authority, then writes. storeFirstReference does the same write without the
     * check.
     */
    void setFirstReference(NodeRecord handle) {
        this.checkWriteAuthority();
        this.writeFirstReference(handle);
    }

    /**
     * Writes without the write authority check.
     */
    private void storeFirstReference(NodeRecord handle) {
        writeFirstReference(handle);
    }

    /**
     * Reads the second reference.
     *
     * @return the referenced node or null if the field is absent
     */
    private NodeRecord readSecondReference() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if the second reference is not present return null

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 128) != 0) {
            return null;
        }

        // The second reference exists only when flag 128 is clear. It sits right after the first
        // reference, whose variable length is skipped by measuring its packed bytes.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // skip the ref1 field

        cursor += packedLongLen(data, cursor);

        assert (cursor < end);
        // There is no zero check here: absence is carried by flag 128 alone, so any stored value
        // is decoded as a difference from this handle's page-and-slot.
        long s = unpackLong(data, cursor);

        long diff = getRelDiff(s);
        long id = this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);
        if (getVersionContext() != null)
            return NodeRecord.ofPageSlotVersion(idpage, idslot, this.getVersionContext());
        else
            return NodeRecord.ofPageSlot(idpage, idslot);
    }

    /**
     * Checks read authority, then reads. The peek variant skips the check.
     */
    NodeRecord getSecondReference() {
        this.checkReadAuthority();
        return this.readSecondReference();
    }

    /**
     * Reads without the authority check, for addAllReferences.
     */
    private NodeRecord peekSecondReference() {
        return readSecondReference();
    }

    /**
     * Writes the second reference; null removes the field.
     */
    private void writeSecondReference(NodeRecord handle) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // oldlen and fieldPos stay 0 while the field is absent. Later, oldlen != 0 decides whether
        // old bytes must be removed, and fieldPos == 0 decides whether the insert position still
        // has to be found.
        int oldlen = 0;
        int fieldPos = 0;

        boolean hasSecondRef = true;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 128) != 0) {
            hasSecondRef = false;
        }

        // When the field is present, fieldPos becomes the byte after the first reference and
        // oldlen the packed length stored there.
        if (hasSecondRef) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // skip the ref1 field

            cursor += packedLongLen(data, cursor);

            // this points to the first byte of the ref2 field

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedLongLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                // When hasPendingRedirect reports true, data, slot, start and end are taken again
                // from this handle's own slot, with one forwarding hop, before the flag is
                // touched.
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 128 is cleared before the value is decided. The null branch sets it again, so a
            // field that was absent and is set to null ends unchanged.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 128);
        }

        // null sets flag 128 and removes the old bytes only if the field had them. A field that
        // was already absent has oldlen 0 and loses nothing.
        if (handle == null) {
            int cursor = start;
            cursor += getFlagsOffset(data, start);
            data[cursor] |= (byte) 128;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // The difference is taken against this handle's page-and-slot, the base
            // readSecondReference adds back, and is stored in the getAbsDiff encoding.
            long diff = handle.getPageAndSlot() - this.getPageAndSlot();
            assert (diff != 0) : diff;
            long packedVal = getAbsDiff(diff);

            // fieldPos 0 means the field was absent. Its place is recomputed as just after the
            // first reference, and because oldlen is 0 the resize below inserts the whole packed
            // length there, ahead of any third reference.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the ref1 field

                cursor += packedLongLen(data, cursor);

                fieldPos = cursor;
            }

            // With oldlen 0, a new value of, say, 2 packed bytes makes enlarge insert 2 bytes. A
            // present field of 3 bytes replaced by a 1-byte value makes shrinkObject remove 2.
            int len = packedLongLen(packedVal);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                // For example, if the field was at start + 5 and the record is found again at a
                // new start S, the value is written at S + 5.
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packLong(data, fieldPos, packedVal);
        }
    }

    /**
     * Checks write authority. storeSecondReference writes without it.
     */
    void setSecondReference(NodeRecord handle) {
        this.checkWriteAuthority();
        this.writeSecondReference(handle);
    }

    /**
     * Writes without the write authority check.
     */
    private void storeSecondReference(NodeRecord handle) {
        writeSecondReference(handle);
    }

    /**
     * Reads the third reference.
     *
     * @return the referenced node or null if the field is absent
     */
    private NodeRecord readThirdReference() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if the third reference is not present return null

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 64) != 0) {
            return null;
        }

        // The third reference follows the first and, when flag 128 is clear, the second. Flag 64
        // alone says whether the third reference exists.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // skip the ref1 and ref2 field

        cursor += packedLongLen(data, cursor);
        // The second reference's bytes are skipped only when flag 128 is clear. For example, with
        // 128 set, the third reference starts immediately after the first.
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        assert (cursor < end);
        long s = unpackLong(data, cursor);

        // As with the second reference, any stored value is decoded relative to this handle's
        // page-and-slot, with no zero check.
        long diff = getRelDiff(s);
        long id = this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);

        if (getVersionContext() != null)
            return NodeRecord.ofPageSlotVersion(idpage, idslot, this.getVersionContext());
        else
            return NodeRecord.ofPageSlot(idpage, idslot);
    }

    /**
     * Checks read authority before reading.
     */
    NodeRecord getThirdReference() {
        this.checkReadAuthority();
        return this.readThirdReference();
    }

    /**
     * Reads without the authority check, for addAllReferences.
     */
    private NodeRecord peekThirdReference() {
        return readThirdReference();
    }

    /**
     * Writes the third reference; null removes the field.
     */
    private void writeThirdReference(NodeRecord handle) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        boolean hasThirdRef = true;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 64) != 0) {
            hasThirdRef = false;
        }

        // Locating the field also needs flag 128, because the second reference's bytes, if any,
        // lie between the first reference and this one.
        if (hasThirdRef) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // skip the ref1 field

            cursor += packedLongLen(data, cursor);

            // skip the ref2 field when present

            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedLongLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 64 is cleared before the position is computed. The position depends only on the
            // first and second references, so the change does not move it.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 64);
        }

        // null sets flag 64 again and removes the stored bytes when oldlen shows there were some.
        if (handle == null) {
            int cursor = start;
            cursor += getFlagsOffset(data, start);
            data[cursor] |= (byte) 64;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // The stored difference is relative to this handle, matching readThirdReference. The
            // assertion rules out a zero difference, which would point the node at its own slot.
            long diff = handle.getPageAndSlot() - this.getPageAndSlot();

            assert (diff != 0) : diff;

            long packedVal = getAbsDiff(diff);

            // For a field that was absent, the insert position is found by the same walk: past the
            // first reference and, if flag 128 is clear, the second.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the ref1 and ref2 field

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Bytes are added or removed at fieldPos, in front of the fourth and fifth references
            // and all ints, so every reader's walk past this field sees the new length.
            int len = packedLongLen(packedVal);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                // The field's offset from the record start is kept across the possible move made
                // by enlarge.
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packLong(data, fieldPos, packedVal);
        }
    }

    /**
     * Checks write authority before writing.
     */
    void setThirdReference(NodeRecord handle) {
        this.checkWriteAuthority();
        this.writeThirdReference(handle);
    }

    /**
     * Writes without the write authority check.
     */
    private void storeThirdReference(NodeRecord handle) {
        writeThirdReference(handle);
    }

    /**
     * Reads the fourth reference. Type bit 8 marks it absent; type bit 4 marks a difference of one,
     * which is then not stored as a field.
     *
     * @return the referenced node or null if absent
     */
    private NodeRecord readFourthReference() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // The fourth reference's absence bit is bit 8 of the type byte. In the flags byte, bit 8
        // instead marks the fourth int absent.
        if (isShortFormat(data, start) || (data[start] & 8) != 0) {
            return null;
        }

        long diff;
        // A stored field exists only when bits 8 and 4 are both clear. Bit 4 alone means the
        // target is this handle's page-and-slot plus one, with no bytes stored; for example, a
        // node at P whose fourth reference is at P + 1 spends nothing on it.
        if (!isShortFormat(data, start) && (data[start] & 4) == 0) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // skip the ref1, ref2 and ref3 field

            cursor += packedLongLen(data, cursor);
            // Skipping the second and third references depends on flags 128 and 64 respectively.
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            assert (cursor < end);
            long s = unpackLong(data, cursor);
            diff = getRelDiff(s);
        } else {
            diff = 1;
        }

        // Both encodings end here: the difference, stored or implied, is added to this handle's
        // page-and-slot.
        long id = this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);

        if (getVersionContext() != null)
            return NodeRecord.ofPageSlotVersion(idpage, idslot, this.getVersionContext());
        else
            return NodeRecord.ofPageSlot(idpage, idslot);
    }

    /**
     * Checks read authority before reading.
     */
    NodeRecord getFourthReference() {
        this.checkReadAuthority();
        return this.readFourthReference();
    }

    /**
     * Reads without the authority check, for addAllReferences.
     */
    private NodeRecord peekFourthReference() {
        return readFourthReference();
    }

    /**
     * Writes the fourth reference; null sets type bit 8 and a difference of one sets type bit 4,
     * both removing the field.
     */
    private void writeFourthReference(NodeRecord handle) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        // There are three states. In the first, the field is stored (bits 8 and 4 clear), and its
        // position and length are measured. In the second, bit 4 is set and gets cleared; in the
        // third, bit 8 is set and gets cleared. In the last two, oldlen and fieldPos remain 0.
        if (!isShortFormat(data, start) && (data[start] & 8) == 0) {
            if (!isShortFormat(data, start) && (data[start] & 4) == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the ref1, ref2 and ref3 field

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                // fieldPos is the byte after the first three references, and oldlen is the packed
                // length found there.
                fieldPos = cursor;
                assert (fieldPos < end);
                oldlen = packedLongLen(data, fieldPos);
            } else {

                // first see if there is a redirect pending

                if (hasRedirect()) {

                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    // if this node is forwarded, get to the real thing:

                    boolean isForwarded2 = data[start] <= -127;
                    if (isForwarded2) {
                        long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                        assert (end > start);
                    }
                }

                // Clearing bit 4 drops the implied difference of one. The code below either sets
                // it again or stores a real field.
                data[start] &= ~4;
            }
        } else {

            // first see if there is a redirect pending

            if (hasRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Clearing bit 8 marks the reference present before the value is examined. The null
            // branch below sets it back.
            data[start] &= ~8;
        }

        // handle the cases of null references

        if (handle == null) {
            // null sets bit 8 and removes a stored field if there was one, then returns, so no
            // insert position is computed.
            int cursor = start;
            data[cursor] |= 8;

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
            return;
        }

        long diff = handle.getPageAndSlot() - this.getPageAndSlot();

        assert (diff != 0) : diff;

        // A difference of exactly 1 is carried by bit 4, and any stored field is removed: with
        // this at P and the handle at P + 1, nothing is stored. A difference of -1 or 2 takes the
        // general path and is stored.
        if (diff == 1) {
            int cursor = start;
            data[cursor] |= 4;

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }

            return;
        }

        // Every other nonzero difference is stored in the getAbsDiff encoding.
        long packedVal = getAbsDiff(diff);

        // For a field that was absent or implied, the insert position is after the first reference
        // and after whichever of the second and third references are present.
        if (fieldPos == 0) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // skip the ref1, ref2 and ref3 field

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            fieldPos = cursor;
        }

        // Replacing an implied or absent reference means oldlen is 0, so enlarge inserts the full
        // packed length. A stored field is resized by the difference in length.
        int len = packedLongLen(packedVal);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
            // The field's offset from the record start survives a move reported by enlarge, as in
            // the other writers.
            int relative = fieldPos - start;

            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            // if this node is forwarded, get to the real thing:

            isForwarded = data[start] <= -127;
            if (isForwarded) {
                long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                assert (end > start);
            }
            fieldPos = start + relative;
        }

        packLong(data, fieldPos, packedVal);
    }

    /**
     * Checks write authority before writing.
     */
    void setFourthReference(NodeRecord handle) {
        this.checkWriteAuthority();
        this.writeFourthReference(handle);
    }

    /**
     * Writes without the write authority check.
     */
    private void storeFourthReference(NodeRecord handle) {
        writeFourthReference(handle);
    }

    /**
     * Reads the fifth reference.
     *
     * @return the referenced node or null if the field is absent
     */
    private NodeRecord readFifthReference() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // Type bit 2 marks the fifth reference absent.
        if (isShortFormat(data, start) || (data[start] & 2) != 0) {
            return null;
        }

        int cursor = start;
        cursor += getHeaderSize(data, start);

        // skip the ref1 to ref4 field

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        // The fourth reference takes bytes only when type bits 8 and 4 are both clear. An implied
        // difference of one takes no room and is not skipped.
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        assert (cursor < end);
        long s = unpackLong(data, cursor);

        // Decoded against this handle's page-and-slot, like the other references.
        long diff = getRelDiff(s);
        long id = this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);
        if (getVersionContext() != null)
            return NodeRecord.ofPageSlotVersion(idpage, idslot, this.getVersionContext());
        else
            return NodeRecord.ofPageSlot(idpage, idslot);
    }

    /**
     * Checks read authority before reading.
     */
    NodeRecord getFifthReference() {
        this.checkReadAuthority();
        return this.readFifthReference();
    }

    /**
     * Reads without the authority check, for addAllReferences.
     */
    private NodeRecord peekFifthReference() {
        return readFifthReference();
    }

    /**
     * Writes the fifth reference; null removes the field.
     */
    private void writeFifthReference(NodeRecord handle) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        // The field is stored when type bit 2 is clear. Its position is after the first reference
        // and after whichever of the second, third and fourth take bytes.
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // skip the ref1 to ref4 field

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedLongLen(data, fieldPos);
        } else {

            // first see if there is a redirect pending

            if (hasRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Bit 2 is cleared first, marking the reference present. A null handle below sets it
            // again.
            data[start] &= ~2;
        }

        // handle the cases of null references

        if (handle == null) {
            // null sets type bit 2 and drops the old bytes if there were any.
            int cursor = start;
            data[cursor] |= 2;

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            long diff = handle.getPageAndSlot() - this.getPageAndSlot();

            assert (diff != 0) : diff;

            long packedVal = getAbsDiff(diff);

            // For a newly present field, the insert position is recomputed past the four preceding
            // references, each counted only when its presence bits say it takes bytes.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the ref1 to ref4 field

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Growing the fifth reference inserts bytes in front of the first int, and shrinking
            // removes them at the same place.
            int len = packedLongLen(packedVal);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                // Kept relative to the record start, so the write lands on the field even if
                // enlarge moved the record.
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packLong(data, fieldPos, packedVal);
        }
    }

    /**
     * Checks write authority before writing.
     */
    void setFifthReference(NodeRecord handle) {
        this.checkWriteAuthority();
        this.writeFifthReference(handle);
    }

    /**
     * Writes without the write authority check.
     */
    private void storeFifthReference(NodeRecord handle) {
        writeFifthReference(handle);
    }

    /**
     * Reads the first int field, which is always present.
     */
    private int readFirstInt() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int cursor = start;
        // The int section starts after every reference that takes bytes. Each reference is counted
        // by its own presence test, in record order, before the first int is reached.
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        assert (cursor < end);
        // The first int is always present, so it has no absence value. unpackInt decodes the
        // packed bytes at cursor.
        return unpackInt(data, cursor);
    }

    @Override
    public int getFirstInt() {
        this.checkReadAuthority();
        return this.readFirstInt();
    }

    /**
     * Reads without the read authority check.
     */
    @Override
    int peekFirstInt() {
        return readFirstInt();
    }

    /**
     * Writes the first int field.
     */
    private void writeFirstInt(int i) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int cursor = start;
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // The first int is always stored, so only its length can change. Unlike the optional ints,
        // it has no absence bit to update.
        int fieldPos = cursor;

        assert (fieldPos < end);
        // oldlen is measured from the stored bytes and len from the new value. For example, going
        // from 1 byte to 2 makes enlarge add 1 byte at fieldPos, in front of the later fields.
        int oldlen = packedIntLen(data, fieldPos);
        int len = packedIntLen(i);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
            // After a move reported by enlarge, the field is found again at the same distance from
            // the new start.
            int relative = fieldPos - start;

            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            // if this node is forwarded, get to the real thing:

            isForwarded = data[start] <= -127;
            if (isForwarded) {
                long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                assert (end > start);
            }
            fieldPos = start + relative;
        }

        packInt(data, fieldPos, i);
    }

    @Override
    public void setFirstInt(int i) {
        this.checkWriteAuthority();
        this.writeFirstInt(i);
    }

    /**
     * Writes without the write authority check. deserializeFields calls it while the new record is
     * still being filled.
     */
    @Override
    void storeFirstInt(int i) {
        writeFirstInt(i);
    }

    /**
     * Reads the second int field.
     *
     * @return the value or -1 if the field is absent
     */
    private int readSecondInt() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if this int is uninitialized

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 32) != 0) {
            return -1;
        }

        // Flag 32 marks the second int absent, and absence is reported as -1. writeSecondInt turns
        // a -1 into absence rather than storing it.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // skip the first int

        cursor += packedIntLen(data, cursor);

        assert (cursor < end);
        return unpackInt(data, cursor);
    }

    /**
     * Checks read authority. peekSecondInt reads without it.
     */
    @Override
    public int getSecondInt() {
        this.checkReadAuthority();
        return this.readSecondInt();
    }

    @Override
    int peekSecondInt() {
        return readSecondInt();
    }

    /**
     * Writes the second int field; -1 removes the field.
     */
    private void writeSecondInt(int i) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // Zeros mean no field is stored yet. oldlen then stays 0, so nothing is removed, and
        // fieldPos 0 starts the position walk before inserting.
        int oldlen = 0;
        int fieldPos = 0;

        // if this int is uninitialized

        boolean isUninitialized = false;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 32) != 0) {
            isUninitialized = true;
        }

        // A stored second int is located after all present references and the first int.
        if (!isUninitialized) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // First skip the pageslot references

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            // skip the first int

            cursor += packedIntLen(data, cursor);
            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedIntLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 32 is cleared first. A -1 below sets it again, so an absent field stays absent.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 32);
        }

        // -1 sets flag 32 and removes any stored bytes, so a later readSecondInt returns -1 with
        // no field stored.
        if (i == -1) {
            data[start + getFlagsOffset(data, start)] |= (byte) 32;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // The insert position for a second int that was absent is directly after the first
            // int.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the pageslot references

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                // skip the first int

                cursor += packedIntLen(data, cursor);
                fieldPos = cursor;
            }

            // The new value's packed length, compared with 0 for an absent field or with the old
            // length, decides between inserting, removing or overwriting in place.
            int len = packedIntLen(i);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packInt(data, fieldPos, i);
        }
    }

    /**
     * Checks write authority before writing.
     */
    @Override
    public void setSecondInt(int i) {
        this.checkWriteAuthority();
        this.writeSecondInt(i);
    }

    /**
     * Writes without the write authority check, for deserialization.
     */
    @Override
    void storeSecondInt(int i) {
        writeSecondInt(i);
    }

    /**
     * Reads the third int field.
     *
     * @return the value or -1 if the field is absent
     */
    private int readThirdInt() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if this int is uninitialized

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 16) != 0) {
            return -1;
        }

        // The third int is absent when flag 16 is set, which is reported as -1. Otherwise it
        // follows the first int and, when flag 32 is clear, the second.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // The first int is always present and always skipped.
        cursor += packedIntLen(data, cursor);

        // skip the second int when present

        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        assert (cursor < end);
        return unpackInt(data, cursor);
    }

    /**
     * Checks read authority before reading.
     */
    @Override
    public int getThirdInt() {
        this.checkReadAuthority();
        return this.readThirdInt();
    }

    @Override
    int peekThirdInt() {
        return readThirdInt();
    }

    /**
     * Writes the third int field; -1 removes the field.
     */
    private void writeThirdInt(int i) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        // if this int is uninitialized

        boolean isUninitialized = false;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 16) != 0) {
            isUninitialized = true;
        }

        // When stored, the third int follows the references, the first int and any second int.
        if (!isUninitialized) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // First skip the pageslot references

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            cursor += packedIntLen(data, cursor);

            // skip the second int when present

            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                cursor += packedIntLen(data, cursor);
            }

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedIntLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 16 is cleared before the value is decided, and a -1 below sets it back.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 16);
        }

        // -1 sets flag 16 and deletes any stored bytes, so readThirdInt then returns -1.
        if (i == -1) {
            data[start + getFlagsOffset(data, start)] |= (byte) 16;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // A newly present third int is inserted right after the first int and any second int;
            // flag 32 decides whether the second is skipped.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the pageslot references

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                cursor += packedIntLen(data, cursor);

                // skip the second int when present

                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                    cursor += packedIntLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Bytes added or removed here sit in front of the attribute reference and the last
            // three ints.
            int len = packedIntLen(i);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                // The offset from start is carried across a possible move by enlarge.
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packInt(data, fieldPos, i);
        }
    }

    /**
     * Checks write authority before writing.
     */
    @Override
    public void setThirdInt(int i) {
        this.checkWriteAuthority();
        this.writeThirdInt(i);
    }

    @Override
    void storeThirdInt(int i) {
        writeThirdInt(i);
    }

    /**
     * Reads the fourth int field.
     *
     * @return the value or -1 if the field is absent
     */
    private int readFourthInt() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if this int is uninitialized

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 8) != 0) {
            return -1;
        }

        // The fourth int sits past the attribute reference. The walk therefore covers all
        // references, the first three ints and, when type bit 1 is clear, the attribute.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // skip the first, second and third int

        cursor += packedIntLen(data, cursor);
        // Flags 32 and 16 decide whether the second and third ints are skipped.
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        // skip the attribute reference when present

        if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        assert (cursor < end);
        // Decodes the packed int at the resolved position; absence was already reported above as
        // -1.
        return unpackInt(data, cursor);
    }

    /**
     * Checks read authority before reading.
     */
    @Override
    int getFourthInt() {
        this.checkReadAuthority();
        return readFourthInt();
    }

    private int peekFourthInt() {
        return readFourthInt();
    }

    /**
     * Writes the fourth int field; -1 removes the field.
     */
    private void writeFourthInt(int i) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        boolean isUninitialized = false;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 8) != 0) {
            isUninitialized = true;
        }

        // When the field is stored, its position is found by the full walk up to and including the
        // attribute reference.
        if (!isUninitialized) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // First skip the pageslot references

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            // skip the first, second and third int

            cursor += packedIntLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                cursor += packedIntLen(data, cursor);
            }

            // skip the attribute reference when present

            if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            // fieldPos and oldlen come from the bytes stored after the attribute reference.
            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedIntLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 8 of the flags byte is cleared first. The type byte's bit 8 belongs to the
            // fourth reference and is left alone.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 8);
        }

        // -1 sets flag 8 again and removes the stored bytes if there were any.
        if (i == -1) {
            data[start + getFlagsOffset(data, start)] |= (byte) 8;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // A newly present fourth int is inserted right after the attribute reference. When the
            // attribute is absent, it goes after the last present int before it.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the pageslot references

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                // skip the first, second and third int

                cursor += packedIntLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                    cursor += packedIntLen(data, cursor);
                }

                // skip the attribute reference when present

                if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Resizing here changes only the bytes in front of the fifth and sixth ints.
            int len = packedIntLen(i);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packInt(data, fieldPos, i);
        }
    }

    /**
     * Checks write authority before writing.
     */
    @Override
    void setFourthInt(int i) {
        this.checkWriteAuthority();
        this.writeFourthInt(i);
    }

    /**
     * Writes without the authority check; DeserializeTail calls it.
     */
    private void storeFourthInt(int i) {
        writeFourthInt(i);
    }

    /**
     * Reads the fifth int field.
     *
     * @return the value or -1 if the field is absent
     */
    private int readFifthInt() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if this int is uninitialized

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 4) != 0) {
            return -1;
        }

        // The fifth int, absent when flag 4 is set, lies after every earlier field, including the
        // attribute and the fourth int when they are present.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // skip the first, second and third int

        cursor += packedIntLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        // skip the attribute reference and the fourth int when present

        if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        // This 8 is the flags-byte bit for the fourth int. The type byte's bit 8, tested above,
        // belongs to the fourth reference.
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        assert (cursor < end);
        return unpackInt(data, cursor);
    }

    /**
     * Checks read authority. peekFifthInt reads without it.
     */
    @Override
    int getFifthInt() {
        this.checkReadAuthority();
        return readFifthInt();
    }

    @Override
    int peekFifthInt() {
        return readFifthInt();
    }

    /**
     * Writes the fifth int field; -1 removes the field.
     */
    private void writeFifthInt(int i) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        boolean isUninitialized = false;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 4) != 0) {
            isUninitialized = true;
        }

        // When the field is stored, its position is after the attribute and any fourth int, and
        // oldlen is the packed length found there.
        if (!isUninitialized) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // First skip the pageslot references

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            // skip the first, second and third int

            cursor += packedIntLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                cursor += packedIntLen(data, cursor);
            }

            // skip the attribute reference and the fourth int when present

            if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor);
            }

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedIntLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 4 of the flags byte is cleared before the value is examined. The type byte's
            // bit 4, the implied fourth reference, is a different bit.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 4);
        }

        // -1 sets flag 4 and removes any stored bytes.
        if (i == -1) {
            data[start + getFlagsOffset(data, start)] |= (byte) 4;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // A newly present fifth int goes after the fourth int if it is present, otherwise
            // after the attribute or the last present earlier int.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the pageslot references

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                // skip the first, second and third int

                cursor += packedIntLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                    cursor += packedIntLen(data, cursor);
                }

                // skip the attribute reference and the fourth int when present

                if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Bytes are added or removed just in front of the sixth int.
            int len = packedIntLen(i);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packInt(data, fieldPos, i);
        }
    }

    @Override
    void setFifthInt(int i) {
        this.checkWriteAuthority();
        this.writeFifthInt(i);
    }

    /**
     * Writes without the authority check; DeserializeTail calls it.
     */
    @Override
    void storeFifthInt(int i) {
        writeFifthInt(i);
    }

    /**
     * Reads the sixth int field.
     *
     * @return the value or 0 if the field is absent
     */
    private int readSixthInt() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if this int is uninitialized

        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 2) != 0) {
            return 0;
        }

        // The sixth int reports 0 when flag 2 is set, not -1 like the other optional ints. This
        // matches writeSixthInt, which treats 0 as removal, so a -1 is stored here as an ordinary
        // value.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // First skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // skip the first, second and third int

        cursor += packedIntLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        // skip the attribute reference, the fourth and the fifth int when present

        if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        // The fifth int is skipped only when flag 4 is clear. After it, cursor is at the sixth
        // int, the last field in the layout.
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        assert (cursor < end);
        return unpackInt(data, cursor);
    }

    /**
     * Checks read authority before reading.
     */
    @Override
    int getSixthInt() {
        this.checkReadAuthority();
        return readSixthInt();
    }

    private int peekSixthInt() {
        return readSixthInt();
    }

    /**
     * Writes the sixth int field; 0 removes the field.
     */
    private void writeSixthInt(int i) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        boolean isUninitialized = false;
        if (isCompactFormat(data, start) || (data[start + getFlagsOffset(data, start)] & 2) != 0) {
            isUninitialized = true;
        }

        // When stored, the sixth int is found after every other field that takes bytes.
        if (!isUninitialized) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // First skip the pageslot references

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            // The first int is always skipped; the other fields in this walk are skipped only when
            // their presence bits say they take bytes.
            cursor += packedIntLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
                cursor += packedIntLen(data, cursor);
            }

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedIntLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasPendingRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Flag 2 is cleared before the value is examined, and a 0 below sets it again.
            data[start + getFlagsOffset(data, start)] &= (byte) (255 - 2);
        }

        // 0 sets flag 2 and removes any stored bytes, so zero takes no room. For example, writing
        // 0 over a 2-byte value shrinks the slot by 2.
        if (i == 0) {
            data[start + getFlagsOffset(data, start)] |= (byte) 2;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // A newly present sixth int goes after the last field that takes bytes, which is the
            // fifth int when that is present.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                // skip the pageslot references

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                cursor += packedIntLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
                    cursor += packedIntLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Since the sixth int is last in the layout, resizing here changes only the end of the
            // record.
            int len = packedIntLen(i);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packInt(data, fieldPos, i);
        }
    }

    /**
     * Checks write authority before writing.
     */
    @Override
    void setSixthInt(int i) {
        this.checkWriteAuthority();
        this.writeSixthInt(i);
    }

    /**
     * Writes without the authority check; DeserializeTail calls it.
     */
    private void storeSixthInt(int i) {
        writeSixthInt(i);
    }

    /**
     * Reads the attribute reference.
     *
     * @return the referenced attribute or null if the field is absent
     */
    private com.minetra.dom.DomAttr readNodeReference() {
        // since this is a deeply embedded read, test interrupt

        checkInterrupt();

        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // if the attribute link is not present return null

        if (isShortFormat(data, start) || (data[start] & 1) != 0) {
            return null;
        }

        // Type bit 1 set means no attribute. Otherwise the field follows the third int, or the
        // last present int before it.
        int cursor = start;
        cursor += getHeaderSize(data, start);

        // skip the pageslot references

        cursor += packedLongLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        // skip the first, second and third int

        cursor += packedIntLen(data, cursor);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
            cursor += packedIntLen(data, cursor);
        }

        assert (cursor < end);

        // The difference is relative to this handle's page-and-slot, as for the node references.
        // The result is a DomAttr, built with newDomAttr when there is no version context.
        long s = unpackLong(data, cursor);
        long diff = getRelDiff(s);
        long id = this.getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = this.getPageFromPS(id);
        int idslot = this.getSlotFromPS(id);
        if (getVersionContext() != null)
            return com.minetra.dom.DomAttr.ofPageSlotVersion(idpage, idslot, this.getVersionContext());
        else
            return com.minetra.dom.DomAttr.newDomAttr(idpage, idslot);
    }

    /**
     * Checks read authority. peekNodeReference reads without it.
     */
    public com.minetra.dom.DomAttr getNodeReference() {
        this.checkReadAuthority();
        return this.readNodeReference();
    }

    private com.minetra.dom.DomAttr peekNodeReference() {
        return readNodeReference();
    }

    /**
     * Writes the attribute reference; null removes the field.
     */
    private void writeNodeReference(com.minetra.dom.DomAttr attribute) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        int oldlen = 0;
        int fieldPos = 0;

        // When type bit 1 is clear, the field is stored after the first three ints. Its length is
        // measured with packedLongLen because it is a reference placed among ints.
        if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
            int cursor = start;
            cursor += getHeaderSize(data, start);

            // First skip the pageslot references

            cursor += packedLongLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                cursor += packedLongLen(data, cursor);
            }

            // skip the first, second and third int

            cursor += packedIntLen(data, cursor);
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                cursor += packedIntLen(data, cursor);
            }

            fieldPos = cursor;
            assert (fieldPos < end);
            oldlen = packedLongLen(data, fieldPos);
        } else {

            // handle objects with deferred writes

            if (hasRedirect()) {

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                boolean isForwarded2 = data[start] <= -127;
                if (isForwarded2) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
            }

            // Bit 1 is cleared first, and a null attribute below sets it again.
            data[start] &= (byte) (255 - 1);
        }

        // null sets bit 1 and removes the stored reference if there was one.
        if (attribute == null) {
            int cursor = start;
            data[cursor] |= (byte) 1;

            // eliminate the field if present

            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // The difference from this handle's page-and-slot is stored in the getAbsDiff
            // encoding, which readNodeReference decodes.
            long diff = attribute.getPageAndSlot() - this.getPageAndSlot();

            assert (diff != 0) : diff;

            long packedVal = getAbsDiff(diff);

            // For a newly present attribute, the insert position is after the references and the
            // first three ints, in front of the fourth int.
            if (fieldPos == 0) {
                int cursor = start;
                cursor += getHeaderSize(data, start);

                cursor += packedLongLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
                    cursor += packedLongLen(data, cursor);
                }
                if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
                    cursor += packedLongLen(data, cursor);
                }

                // skip the first, second and third int

                cursor += packedIntLen(data, cursor);
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
                    cursor += packedIntLen(data, cursor);
                }
                if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
                    cursor += packedIntLen(data, cursor);
                }

                fieldPos = cursor;
            }

            // Bytes are inserted or removed ahead of the fourth to sixth ints.
            int len = packedLongLen(packedVal);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // if this node is forwarded, get to the real thing:

                isForwarded = data[start] <= -127;
                if (isForwarded) {
                    long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);
                }
                fieldPos = start + relative;
            }

            packLong(data, fieldPos, packedVal);
        }
    }

    /**
     * Checks write authority. storeNodeReference is the unchecked form that DeserializeTail uses.
     */
    void setNodeReference(com.minetra.dom.DomAttr handle) {
        this.checkWriteAuthority();
        this.writeNodeReference(handle);
    }

    private void storeNodeReference(com.minetra.dom.DomAttr handle) {
        writeNodeReference(handle);
    }

    /**
     * Returns a handle to the same page slot as seen from the given session.
     *
     * @param session the session that gets the handle
     * @return a new handle on the page of the given session
     */
    public DomElement duplicate(Session session) {
        // The page is flushed before the other session loads the page with the same id. The new
        // handle keeps this handle's slot and version context.
        com.minetra.kernel.Page origPage = this.getPage();
        origPage.flush();
        com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
        if (this.getVersionContext() != null)
            return ofPageSlotVersion(clonePage, this.getSlot(), this.getVersionContext());
        else
            return ofPageSlot(clonePage, this.getSlot());
    }

    @Override
    protected com.minetra.core.SerializeStack serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerializeStack stack) throws IOException {
        // Serialization reads the resolved record read-only, with the same empty-slot check and
        // forwarding hop as the readers.
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        boolean isForwarded = data[start] <= -127;
        if (isForwarded) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);

            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            assert (end > start);
        }

        // The cursor walks the source record, while the two header bytes are written with adjusted
        // bits.
        int cursor = start;

        // the node references are not written; the header bytes mark the optional ones absent

        if (!isShortFormat(data, start)) {
            // The type byte is written with bit 8 set and bit 4 cleared, so the fourth reference
            // reads as absent, and with bit 2 set for the fifth. All other bits, including
            // attribute bit 1 and read-only bit 32, pass through unchanged.
            int value = data[cursor];
            value |= 8;
            value &= ~4;
            value |= 2;
            serializer.writeByte((byte) value);
            cursor++;
        }
        if (!isCompactFormat(data, start)) {
            // The flags byte is written with 128 and 64 set, so the receiver sees no second or
            // third reference. The int absence bits are copied as they are.
            int value = data[cursor];
            value |= 128;
            value |= 64;
            serializer.writeByte((byte) value);
            cursor++;
        }

        // Every present reference is skipped without being written. Each one is decoded and its
        // value's packed length added, using the source record's real presence bits rather than
        // the adjusted bytes just written.
        long d = unpackLong(data, cursor);
        cursor += packedLongLen(d);
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 128) == 0) {
            long d1 = unpackLong(data, cursor);
            cursor += packedLongLen(d1);
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 64) == 0) {
            long d1 = unpackLong(data, cursor);
            cursor += packedLongLen(d1);
        }
        if (!isShortFormat(data, start) && (data[start] & 8) == 0 && !isShortFormat(data, start) && (data[start] & 4) == 0) {
            long d1 = unpackLong(data, cursor);
            cursor += packedLongLen(d1);
        }
        if (!isShortFormat(data, start) && (data[start] & 2) == 0) {
            long d1 = unpackLong(data, cursor);
            cursor += packedLongLen(d1);
        }

        assert (cursor < end);
        // The first int is copied as its raw packed bytes without decoding. The second and third
        // ints follow the same way when their flags are clear.
        int len = packedIntLen(data, cursor);
        serializer.writeRawBytes(data, cursor, len);
        cursor += len;
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 32) == 0) {
            assert (cursor < end);
            int len1 = packedIntLen(data, cursor);
            serializer.writeRawBytes(data, cursor, len1);
            cursor += len1;
        }
        if (!isCompactFormat(data, start) && (data[start + getFlagsOffset(data, start)] & 16) == 0) {
            assert (cursor < end);
            int len1 = packedIntLen(data, cursor);
            serializer.writeRawBytes(data, cursor, len1);
            cursor += len1;
        }

        // the attribute is serialized before the remaining int fields

        if (!isShortFormat(data, start) && (data[start] & 1) == 0) {
            // A present attribute is decoded against this handle's page-and-slot and wrapped as a
            // DomAttr with no version context, and cursor moves past it.
            long d1 = unpackLong(data, cursor);
            cursor += packedLongLen(d1);
            long diff = getRelDiff(d1);
            long id = this.getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = this.getPageFromPS(id);
            int idslot = this.getSlotFromPS(id);
            com.minetra.dom.DomAttr value = com.minetra.dom.DomAttr.newDomAttr(idpage, idslot);
            // The tail goes on the stack first and the attribute's ObjectSerializeStack on top of
            // it. The tail keeps page, start, end and cursor so that it can continue from the
            // fourth int.
            stack = new SerializeTail(slotpage, start, end, cursor, stack);
            stack = new com.minetra.core.ObjectSerializeStack(value, stack);
        } else {
            // Without an attribute, only the tail is pushed, and cursor already points at the
            // fourth int.
            stack = new SerializeTail(slotpage, start, end, cursor, stack);
        }
        return stack;
    }

    @Override
    protected com.minetra.core.DeserializeStack deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStack stack)
            throws IOException {
        // flags holds the two header bytes, the type byte at index 0 and the flags byte at index
        // 1, and bytepos names each index. DeserializeTail receives both arrays so it can test the
        // same bits later.
        byte[] flags = new byte[2];
        int[] bytepos = new int[2];
        byte b1 = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = b1;
        byte b2 = deserializer.readByte();
        bytepos[1] = 1;
        flags[1] = b2;
        Session session = deserializer.getSession();

        // reserve the header bytes and one byte for each field present

        int len = 2;
        // One byte is reserved for the first reference and, further down, one for the first int,
        // since both are always present. A header with every optional bit set gives len = 2 + 1 +
        // 1 = 4; with every int and the attribute present but no optional references, len is 10.
        len++;
        if ((flags[bytepos[1]] & 128) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 64) == 0) {
            len++;
        }
        // The fourth reference counts only when type bits 8 and 4 are both clear, the same rule
        // the readers use. serializeFields always sends bit 8 set, so for its output this adds
        // nothing.
        if ((flags[bytepos[0]] & 8) == 0 && (flags[bytepos[0]] & 4) == 0) {
            len++;
        }
        if ((flags[bytepos[0]] & 2) == 0) {
            len++;
        }
        len++;
        if ((flags[bytepos[1]] & 32) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 16) == 0) {
            len++;
        }
        if ((flags[bytepos[0]] & 1) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 8) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 4) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 2) == 0) {
            len++;
        }

        // The record is allocated near the page of the deserializer's current owner, with one
        // reserved byte per present field; the store calls later resize those bytes.
        com.minetra.core.StoredObject owner = deserializer.currentOwner();
        long pageAndSlot = allocateObject(session, owner.getPageid(), len);
        com.minetra.kernel.Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // Only the two header bytes are copied in. setPageAndSlot then binds this handle to the
        // new slot, which the store calls below need because they resolve the record through this
        // handle.
        for (int i = 0; i < 2; i++) {
            data[start + i] = flags[i];
        }
        setPageAndSlot(page, slot);

        // The first three ints are read and stored at once, in record order. Each store walks the
        // record using the header bits just copied and resizes its reserved byte to the value's
        // packed length.
        int value = deserializer.readInt();
        storeFirstInt(value);
        if ((flags[bytepos[1]] & 32) == 0) {
            int value1 = deserializer.readInt();
            storeSecondInt(value1);
        }
        if ((flags[bytepos[1]] & 16) == 0) {
            int value1 = deserializer.readInt();
            storeThirdInt(value1);
        }
        if ((flags[bytepos[0]] & 1) == 0) {
            // When type bit 1 is clear, a type byte comes first. A value of -128 means no
            // attribute object follows, so the tail is pushed with null and storeNodeReference is
            // not called.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializeTail(null, flags, bytepos, stack);
            } else {
                // Otherwise a DomAttr is created with no page, slot 0 and the type just read. Its
                // ObjectDeserializeStack entry sits on top of the tail, so the attribute is read
                // before the reference to it is stored.
                com.minetra.dom.DomAttr value1 = com.minetra.dom.DomAttr.ofPageSlotType(null, 0, type);
                stack = new DeserializeTail(value1, flags, bytepos, stack);
                stack = new com.minetra.core.ObjectDeserializeStack(value1, stack);
            }
        } else {
            // Without an attribute, the tail is still pushed so that the fourth to sixth ints are
            // read after this method returns.
            stack = new DeserializeTail(null, flags, bytepos, stack);
        }
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {
        // Uses the peek readers, which skip the read authority check, to collect the five node
        // references and the attribute. Absent fields come back null and are passed on as
        // returned.
        NodeRecord object = peekFirstReference();
        addReference(seen, objectsToProcess, object);
        NodeRecord object1 = peekSecondReference();
        addReference(seen, objectsToProcess, object1);
        NodeRecord object2 = peekThirdReference();
        addReference(seen, objectsToProcess, object2);
        NodeRecord object3 = peekFourthReference();
        addReference(seen, objectsToProcess, object3);
        NodeRecord object4 = peekFifthReference();
        addReference(seen, objectsToProcess, object4);
        com.minetra.dom.DomAttr object5 = peekNodeReference();
        addReference(seen, objectsToProcess, object5);
        // addNonXodObjectReferences then adds its own references after the six fields of this
        // record.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public com.minetra.core.StoredObject cloneObjectTo(Session session) {
        // Cloning to another session does the same as duplicate.
        return duplicate(session);
    }

    /**
     * Restores the attribute reference and the int fields that follow it once the attribute is deserialized.
     */
    private class DeserializeTail extends com.minetra.core.DeserializeStack {
        /**
         * The DomAttr filled by the stack entry above this one, or null when no attribute was
         * sent.
         */
        private final com.minetra.dom.DomAttr attribute;
        /**
         * The header bytes as read by deserializeFields; only the flags-byte bits 8, 4 and 2 are
         * tested here.
         */
        private final byte[] flags;
        private final int[] bytepos;

        DeserializeTail(com.minetra.dom.DomAttr value, byte[] flags, int[] bytepos, com.minetra.core.DeserializeStack stack) {
            super(stack);
            attribute = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected com.minetra.core.DeserializeStack process(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStack stack) throws IOException {
            // storeNodeReference encodes the difference to the attribute's page-and-slot, taken
            // after the ObjectDeserializeStack entry above this one has run.
            if (attribute != null) {
                NodeRecordBase.this.storeNodeReference(attribute);
            }
            // The fourth to sixth ints are read in record order, each only when its flags-byte bit
            // is clear, the same tests SerializeTail uses when writing them.
            if ((flags[bytepos[1]] & 8) == 0) {
                int value = deserializer.readInt();
                NodeRecordBase.this.storeFourthInt(value);
            }
            if ((flags[bytepos[1]] & 4) == 0) {
                int value = deserializer.readInt();
                NodeRecordBase.this.storeFifthInt(value);
            }
            if ((flags[bytepos[1]] & 2) == 0) {
                int value = deserializer.readInt();
                NodeRecordBase.this.storeSixthInt(value);
            }
            // deserializePostProcess runs only after every field has been stored.
            NodeRecordBase.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Writes the int fields that follow the attribute reference.
     */
    private class SerializeTail extends com.minetra.core.FieldSerializeStack {
        /**
         * Page, start, end and cursor come from serializeFields; cursor points at the fourth int
         * when the entry is created.
         */
        SerializeTail(com.minetra.kernel.Page slotpage, int start, int end, int cursor, com.minetra.core.SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        protected com.minetra.core.SerializeStack process(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerializeStack stack) throws IOException {
            // The page data is fetched again when the entry runs. Bits are tested at start, and
            // raw bytes are copied from cursor onward.
            byte[] data = page.getDataReadOnly();
            if (!NodeRecordBase.isCompactFormat(data, start) && (data[start + NodeRecordBase.getFlagsOffset(data, start)] & 8) == 0) {
                assert cursor < end;
                int len = NodeRecordBase.packedIntLen(data, cursor);
                serializer.writeRawBytes(data, cursor, len);
                cursor += len;
            }
            if (!NodeRecordBase.isCompactFormat(data, start) && (data[start + NodeRecordBase.getFlagsOffset(data, start)] & 4) == 0) {
                assert cursor < end;
                int len = NodeRecordBase.packedIntLen(data, cursor);
                serializer.writeRawBytes(data, cursor, len);
                cursor += len;
            }
            if (!NodeRecordBase.isCompactFormat(data, start) && (data[start + NodeRecordBase.getFlagsOffset(data, start)] & 2) == 0) {
                assert cursor < end;
                int len = NodeRecordBase.packedIntLen(data, cursor);
                serializer.writeRawBytes(data, cursor, len);
                cursor += len;
            }
            // serializePostProcess runs after the last int is written.
            NodeRecordBase.this.serializePostProcess(serializer);
            return stack;
        }
    }
}
