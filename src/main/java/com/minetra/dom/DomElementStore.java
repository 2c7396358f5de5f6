/*
 * Reads and writes the fields of a stored element directly in the byte array of a page. Every
 * accessor takes the same path: it reads the record's start and end from the slot entry and
 * follows one forwarding marker if byte 0 holds one. It then tests the header flags and steps over
 * the present fields that come before its target. Setters resize the record in place with
 * shrinkObject or enlarge, and they look the record up again when enlarge returns true.
 * Serialization writes the header and codes and hands the first attribute and the trailing codes
 * to continuations on a frame stack. Deserialization rebuilds a record from the same stream and
 * fills it through the Unprotected setters in the order it was written.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored form of an element node inside a page slot. The record starts with two flag bytes. After
 * them come variable-length fields in a fixed order: parent, next sibling, previous sibling, first
 * child and last child as packed longs; postfix code, namespace URI code and prefix code as packed
 * ints; first attribute as a packed long; then primitive type name code, type name code and PSVI
 * properties as packed ints. An optional field takes no bytes while its flag marks it absent, so
 * every accessor finds a field by skipping the present fields before it. Adding, removing or
 * reordering a field means changing every scan in this class and the serializer and deserializer
 * pair together.
 */
abstract class DomElementStore extends DomNameBaseUserNode {
    /**
     * Only the page and slot go to the base class. Each accessor below finds the record's bytes
     * again on every call, so a wrapper stays usable after the record has moved or been forwarded.
     */
    DomElementStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without looking at its bytes. Whether the slot holds a live element
     * is first checked when an accessor runs its dead-record test.
     */
    public static DomElement newDomElement(Page page, int slot) {
        return new DomElement(page, slot);
    }

    public static DomElement newDomElement(Page page, int slot, int type) {
        return new DomElement(page, slot);
    }

    /**
     * Allocates a record sized for exactly the fields that are present and fills its header. A
     * code of -1 means absent for the namespace URI, prefix, primitive type name and type name.
     * The postfix code is always stored, even when it is -1. The element starts with no parent,
     * siblings, children or attributes, and without PSVI properties.
     */
    public static DomElement createDomElement(DomDocument owner, int Type, boolean NamespacesNode,
                                              int NameBasePostfixCode, int NameBaseNamespaceURICode, int NameBasePrefixCode, int PrimitiveTypeNameCode,
                                              int TypeNameCode) {
        // The owner's session is used twice: to allocate the new record next to the owner's page,
        // and to fetch the page that allocation returns.
        Session session = owner.getSession();
        // For example, a postfix code that packs into 1 byte, a namespace URI code that packs into
        // 2 and all other codes -1 give len = 2 header + 1 parent + 1 + 2 = 6.
        int len = 2;
        // only the parent reference is stored initially, as a packed 0
        int offsetParentRef = len;
        len++;
        // Absent fields take no bytes, so their offsets equal the position of the next present
        // field. Only the offsets of fields written below are used.
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetFirstChildRef = len;
        int offsetLastChildRef = len;

        int offsetNameBasePostfixCode = len;
        // The postfix code is counted without any -1 test. This matches the unconditional packInt
        // below, so the reserved length and the bytes written stay equal.
        len += packedIntLen(NameBasePostfixCode);
        int offsetNameBaseNamespaceURICode = len;
        if (NameBaseNamespaceURICode != -1) {
            // Each optional code adds its packed length only when present. The header flags set
            // below must agree with these same tests, or getters would skip bytes that were never
            // reserved.
            len += packedIntLen(NameBaseNamespaceURICode);
        }
        int offsetNameBasePrefixCode = len;
        if (NameBasePrefixCode != -1) {
            len += packedIntLen(NameBasePrefixCode);
        }
        // No attribute exists yet, so the primitive type name code shares this offset.
        int offsetFirstAttr = len;
        int offsetPrimitiveTypeNameCode = len;
        if (PrimitiveTypeNameCode != -1) {
            len += packedIntLen(PrimitiveTypeNameCode);
        }
        int offsetTypeNameCode = len;
        if (TypeNameCode != -1) {
            len += packedIntLen(TypeNameCode);
        }
        // behind last field
        int offsetPSVIProperties = len;

        // len must equal the bytes written below. A shorter record would make packInt write past
        // end.
        long ps = allocateObject(session, owner.getPageid(), len);
        // The ps value from allocateObject is split with the same helpers every accessor uses, so
        // the new record is addressed exactly as later lookups will address it.
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();

        // header byte 0: type (bits 6-7), read-only 0x20, namespaces node 0x10, no first child 0x08,
        // first child directly follows 0x04, no last child 0x02, no first attribute 0x01
        // header byte 1: absent next sibling 0x80, prev sibling 0x40, namespace URI 0x20, prefix 0x10,
        // primitive type name 0x08, type name 0x04, PSVI properties 0x02
        int offset = getOffset(data, slot);
        // Only the start is read from the slot entry. The end is not needed, because the record
        // was just allocated with len bytes and every write below stays inside the offsets
        // computed above.
        int start = Page.readUnsignedShort(data, offset);
        // Both header bytes are built with |=, so byte 0 is zeroed first; byte 1 gets a fresh
        // value at the next assignment.
        data[start] = 0;
        // Only two bits hold the type. For example, Type 1 sets 0x40, and Type 5 is masked to 1 as
        // well.
        data[start] |= (Type & 3) << 6;
        // The namespaces-node flag takes bit 0x10, below the two type bits. A boolean therefore
        // never touches the type or the read-only bit 0x20, which stays clear on a new element.
        data[start] |= (NamespacesNode ? 1 : 0) << 4;
        // Byte 1 starts at 1, so its lowest bit is set on every new record; none of the accessors
        // here test that bit. The two ORs that follow then mark the next and previous sibling
        // absent.
        data[start + 1] = 1;
        data[start + 1] |= 0x80;
        data[start + 1] |= 0x40;
        // A new element has no children and no attributes. Flags 0x08, 0x02 and, further down,
        // 0x01 mark those fields absent, so no bytes were reserved for them.
        data[start] |= 8;
        data[start] |= 2;
        // Offsets are relative to the record start returned by the slot lookup just above.
        packInt(data, start + offsetNameBasePostfixCode, NameBasePostfixCode);
        // An absent code sets its flag and writes nothing. Its offset then equals that of the next
        // present field, and the getters, which skip by flags, land on the right byte.
        if (NameBaseNamespaceURICode == -1) {
            data[start + 1] |= 0x20;
        } else {
            packInt(data, start + offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
        }
        if (NameBasePrefixCode == -1) {
            data[start + 1] |= 0x10;
        } else {
            packInt(data, start + offsetNameBasePrefixCode, NameBasePrefixCode);
        }
        data[start] |= 1;
        // The primitive type name code is written at the same offset reserved for the first
        // attribute. That only works because flag 0x01 was set just above, so scans skip no
        // attribute bytes.
        if (PrimitiveTypeNameCode == -1) {
            data[start + 1] |= 8;
        } else {
            packInt(data, start + offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
        }
        // The type name code is the last field written. After it, the bytes reserved by len are
        // used up exactly, which the PSVI offset computed above confirms.
        if (TypeNameCode == -1) {
            data[start + 1] |= 4;
        } else {
            packInt(data, start + offsetTypeNameCode, TypeNameCode);
        }
        // PSVI properties start absent and read back as 0; offsetPSVIProperties only marks the end
        // of the record.
        data[start + 1] |= 2;
        return new DomElement(page, slot);
    }

    /**
     * The owning document is always taken from slot 0 of the page whose id getOwnerId returns.
     */
    DomDocument getOwnerObject() {
        // The value from getOwnerId is passed to getPage as a page id, not split into page and
        // slot like the field references.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    /**
     * Read-only is the 0x20 bit of header byte 0. It takes no field bytes, so toggling it never
     * resizes the record.
     */
    public boolean getReadOnly() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // The slot's record spans [start, end), with end read from the two bytes before the start
        // entry. An empty or inverted range means there is no readable record and raises error 104
        // naming the class, page and slot.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first header byte of -128 or -127 marks a forwarded record. With -128 the target is a
        // relative distance packed right after that byte; with -127 it comes from getForwardedOid.
        // All reads and writes then go to the target record, so a live element header must never
        // take either value.
        if (data[start] <= -127) {
            // With -128 the packed value after the marker is a stored distance. It is resolved
            // from this object's own page-and-slot, the same way field references are resolved.
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot is checked against the unsigned short at offset 27 of the target
            // page. This happens only with assertions enabled; without them an out-of-range slot
            // reaches getOffset unchecked.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // fs is the header position of the record that actually holds the fields. After a forward
        // this is the target record, never the marker record.
        final int fs = start;
        return (data[fs] & 0x20) != 0;
    }

    /**
     * Only the flag bit changes, after any forward is followed. With no size change, no re-lookup
     * is needed.
     */
    public void setReadOnly(boolean v) {
        // The data is fetched for writing from the start, because only the header byte changes and
        // it is changed in whichever record the forward leads to.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            // After a forward the target page is also fetched for writing. The marker record on
            // the original page is only read.
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        final int fs = start;
        if (v) {
            // Only bit 0x20 is set or cleared. The type bits, the namespaces flag and the child
            // and attribute flags in the same byte keep their values.
            data[fs] |= 0x20;
        } else {
            data[fs] &= ~0x20;
        }
    }

    /**
     * The namespaces-node marker is the 0x10 bit of header byte 0 and is never stored as a
     * separate field.
     */
    boolean getNamespacesNode() {
        // Unlike getReadOnly, this reader is package-private and makes no authority check and no
        // checkInterrupt call. It reads only the header flag after following any forward.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        final int fs = start;
        return (data[fs] & 0x10) != 0;
    }

    /**
     * The same single-bit update as setReadOnly, on bit 0x10. No authority check is made here, so
     * callers that need one must make it themselves.
     */
    void setNamespacesNode(boolean v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        final int fs = start;
        if (v) {
            // Setting or clearing the bit never changes the record length. No enlarge or re-lookup
            // is needed, and fs stays valid for the whole method.
            data[fs] |= 0x10;
        } else {
            data[fs] &= ~0x10;
        }
    }

    /**
     * The parent reference is the first field and is always present. A stored 0 stands for no
     * parent; any other value is a distance from this element. For example, an element at
     * page-and-slot 1000 with its parent at 995 stores the encoding of -5 and reads back 1000 +
     * (-5) = 995.
     */
    private DomNode getParentRefPrivate() {
        // Getters poll checkInterrupt before touching the page; setters do not.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // pos starts at the header of the record found above. After a forward the fields are read
        // from the target, while distances below are still taken from this element.
        int pos = start;
        // Skips the two header bytes; the parent field always starts here.
        pos += 2;

        assert pos < end;
        // A packed 0 is tested before getRelDiff runs, so a missing parent yields null without any
        // page lookup.
        long d = unpackLong(data, pos);
        if (d == 0) {
            return null;
        }
        // getRelDiff turns the stored form back into a signed distance. setParentRefPrivate
        // produces that form with getAbsDiff, so the two must stay inverse for references to
        // round-trip.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority before reading. The Unprotected variant skips that check but still
     * polls for interruption.
     */
    DomNode getParentRef() {
        // The authority check runs before the private reader. It therefore comes before
        // checkInterrupt and before any page is touched.
        checkReadAuthority();
        return getParentRefPrivate();
    }

    /**
     * Used by addAllReferences, which collects references without a read-authority check.
     */
    private DomNode getParentRefUnprotected() {
        return getParentRefPrivate();
    }

    /**
     * The parent field is always present, so there is no absent flag to clear. The old bytes are
     * measured and then resized to the length of the new packed value.
     */
    private void setParentRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;

            valuePos = pos;
            assert valuePos < end;
            // oldlen is the length of the stored value. The resize below changes the record only
            // by the difference between old and new lengths, so other fields are never rewritten.
            oldlen = packedLongLen(data, valuePos);
        }
        long d;
        // The parent has no absent flag, so null is stored as the value 0 rather than by removing
        // the field.
        if (value == null) {
            d = 0;
        } else {
            // Distances are taken from this element's own page-and-slot, not from the place a
            // forwarded record sits. The stored value therefore stays the same when the record is
            // forwarded.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // An element must not reference itself. This is checked only when assertions are
            // enabled.
            assert diff != 0 : diff;
            // getAbsDiff encodes the signed distance into the form packLong stores. For example, a
            // parent five slots below this element gives diff -5, and that encoding is what gets
            // packed.
            d = getAbsDiff(diff);
        }
        // Resizes in place before writing. Shrinking removes the surplus bytes at valuePos, and
        // enlarging inserts the shortfall there, so later fields keep their bytes and order.
        int len = packedLongLen(d);
        if (len < oldlen) {
            // No re-lookup follows shrinkObject, so the code relies on it working in place and
            // leaving data, slot and valuePos valid.
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge is treated as the record having moved, which makes page,
            // slot, start and end stale. The record is looked up again, following any new forward,
            // and valuePos is rebuilt from its offset within the record. For example, start 200
            // and valuePos 207 give relative 7, and a new start of 512 puts the value at 519.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                // The dead-record test is repeated, because the slot entry is read afresh after
                // the move and the record is checked again before any write.
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // Written last, after any resize, so the packed value exactly fills the bytes now reserved
        // for it and the fields behind it stay in place.
        packLong(data, valuePos, d);
    }

    /**
     * Checks write authority before changing the record. The Unprotected variant skips that check.
     */
    void setParentRef(DomNode value) {
        // Write authority is checked before the private setter fetches the page for writing, so a
        // caller is checked before any byte can change.
        checkWriteAuthority();
        setParentRefPrivate(value);
    }

    private void setParentRefUnprotected(DomNode value) {
        setParentRefPrivate(value);

    }

    /**
     * Flag 0x80 of byte 1 set means no next sibling; otherwise the field follows the parent
     * reference.
     */
    private DomNode getNextSiblingRefPrivate() {
        // The interrupt poll comes before the lookup, so a long traversal of siblings can be
        // stopped between steps.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The absence test must come before the scan, or the bytes of the following field would be
        // read as this one.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        // Only the parent precedes the next sibling. It is always present, so its length is
        // skipped without a flag test.
        pos += packedLongLen(data, pos);

        assert pos < end;
        // Unlike the parent, a present sibling value is not tested for 0. Absence is carried only
        // by the 0x80 flag checked above.
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    DomNode getNextSiblingRef() {
        checkReadAuthority();
        return getNextSiblingRefPrivate();
    }

    /**
     * Used by addAllReferences to reach the next sibling without a read-authority check.
     */
    private DomNode getNextSiblingRefUnprotected() {
        return getNextSiblingRefPrivate();
    }

    /**
     * Clearing the absent flag first makes the field present with zero stored bytes (oldlen 0).
     * The null branch sets the flag again, so storing null in an already absent field changes
     * nothing.
     */
    private void setNextSiblingRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        // valuePos 0 means "not located yet". A real position is never 0, since it lies at least
        // two bytes past start.
        int valuePos = 0;
        // For an absent field the flag is cleared at once, while oldlen and valuePos stay 0. The
        // position is then found by the later scan, and only if a value is stored.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int pos = start;
            pos += 2;
            // The parent is the only field before the next sibling, so one skip finds the value.
            pos += packedLongLen(data, pos);

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        }
        long d;
        // Null removes the field entirely: the flag is set and the old value's bytes, if any, are
        // cut out.
        if (value == null) {
            int pos = start;
            pos++;
            // pos is start + 1, the second header byte, which holds both sibling flags.
            data[pos] |= 0x80;
            if (oldlen != 0) {
                // The old value's bytes are cut at valuePos. The previous sibling, children, codes
                // and attribute behind it move up to close the gap.
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        } else {
            {
                long diff = value.getPageAndSlot() - getPageAndSlot();
                assert diff != 0 : diff;
                d = getAbsDiff(diff);
            }
        }
        // A previously absent field is located only now. The scan depends only on the flags of
        // earlier fields, so clearing this field's own flag does not move it.
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            // The parent length is read from the record as it is now. Nothing has been resized yet
            // on this path, so the scan is still valid.
            pos += packedLongLen(data, pos);
            valuePos = pos;
        }
        // For example, a field that was absent has oldlen 0. A value packing into 2 bytes then
        // makes enlarge insert 2 bytes at valuePos before packLong writes them.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // valuePos is either the original position or the one rebuilt after a move, so the value
        // always lands in the bytes just reserved.
        packLong(data, valuePos, d);
    }

    void setNextSiblingRef(DomNode value) {
        checkWriteAuthority();
        setNextSiblingRefPrivate(value);
    }

    private void setNextSiblingRefUnprotected(DomNode value) {
        setNextSiblingRefPrivate(value);

    }

    /**
     * Flag 0x40 of byte 1 set means no previous sibling. Otherwise it follows the parent and, if
     * present, the next sibling.
     */
    private DomNode getPrevSiblingRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The absence test comes before the scan. A set 0x40 flag means the bytes at the scan
        // position belong to a later field.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        // The next sibling takes bytes only when its 0x80 flag is clear, so it is skipped on that
        // condition alone.
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }

        assert pos < end;
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    DomNode getPrevSiblingRef() {
        checkReadAuthority();
        return getPrevSiblingRefPrivate();
    }

    /**
     * Used by addAllReferences to read the previous sibling without an authority check.
     */
    private DomNode getPrevSiblingRefUnprotected() {
        return getPrevSiblingRefPrivate();
    }

    /**
     * Same steps as setNextSiblingRefPrivate, with flag 0x40 and the next sibling added to the
     * fields to skip.
     */
    private void setPrevSiblingRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x40 first leaves the field present with zero bytes. The skip over the next
        // sibling below does not depend on this flag, so the later scan still finds the right
        // place.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        }
        long d;
        if (value == null) {
            int pos = start;
            pos++;
            // Bit 0x40 of byte 1 is set again, so a cleared absent flag is restored before any
            // bytes are cut.
            data[pos] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        } else {
            {
                long diff = value.getPageAndSlot() - getPageAndSlot();
                assert diff != 0 : diff;
                d = getAbsDiff(diff);
            }
        }
        // The scan skips the parent and, if its flag is clear, the next sibling. This puts the new
        // value directly before the first child field.
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, d);
    }

    void setPrevSiblingRef(DomNode value) {
        checkWriteAuthority();
        setPrevSiblingRefPrivate(value);
    }

    private void setPrevSiblingRefUnprotected(DomNode value) {
        setPrevSiblingRefPrivate(value);

    }

    /**
     * The first child has two shortcuts. Flag 0x08 means no first child. Flag 0x04 means the child
     * is the very next page-and-slot, distance 1, and no bytes are stored. A packed distance is
     * present only when both flags are clear.
     */
    private DomNode getFirstChildRefPrivate() {
        // Like the other getters, this polls for interruption before touching the page. Walking
        // down a tree therefore checks on each child step.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // 0x08 is tested before 0x04. The distance-1 shortcut is only consulted when a child
        // exists.
        if ((data[start] & 8) != 0) {
            return null;
        }
        long diff;
        if ((data[start] & 4) != 0) {
            // A diff of 1 resolves to this element's page-and-slot plus one. For example, an
            // element at 1000 yields the child at 1001 without reading any field bytes.
            diff = 1;
        } else {
            // The parent and any present siblings precede the child distance. Both sibling flags
            // decide how far to skip.
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }

            assert pos < end;
            long d = unpackLong(data, pos);
            diff = getRelDiff(d);
        }
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    DomNode getFirstChildRef() {
        checkReadAuthority();
        return getFirstChildRefPrivate();
    }

    /**
     * Used by addAllReferences, which also reaches the shortcut child at distance 1 through this
     * reader.
     */
    private DomNode getFirstChildRefUnprotected() {
        return getFirstChildRefPrivate();
    }

    /**
     * Either shortcut flag is cleared first, so the field counts as present with zero stored
     * bytes. A child at distance 1 returns to the 0x04 shortcut and drops any stored bytes. For
     * example, an element at 1000 stores nothing for a first child at 1001, and stores the
     * encoding of 3 for a child at 1003.
     */
    private void setFirstChildRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Both the absent state and the shortcut state store no bytes. In either case oldlen stays
        // 0, and the stored distance, if one is needed, is placed later by a scan.
        if ((data[start] & 8) != 0) {
            data[start] &= ~8;
        } else if ((data[start] & 4) != 0) {
            data[start] &= ~4;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        }
        long d;
        if (value == null) {
            int pos = start;
            // pos is start, header byte 0, where the child flags 0x08 and 0x04 live.
            data[pos] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        } else {
            {
                long diff = value.getPageAndSlot() - getPageAndSlot();
                assert diff != 0 : diff;
                if (diff == 1) {  // child directly follows: only a flag is stored
                    int pos = start;
                    // The shortcut needs no bytes, so any stored distance is cut out entirely
                    // after the flag is set.
                    data[pos] |= 4;
                    if (oldlen != 0) {
                        shrinkObject(data, slot, valuePos, oldlen);
                    }
                    return;
                }
                d = getAbsDiff(diff);
            }
        }
        // A field that was absent or in shortcut form is located only now. The scan skips the
        // parent and the present siblings, which are unchanged by the flag edits above.
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
        }
        // For example, moving a first child from 1001 to 1003 first clears 0x04 with oldlen 0. The
        // encoded distance 3 then gets as many bytes as it packs into.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, d);
    }

    void setFirstChildRef(DomNode value) {
        checkWriteAuthority();
        setFirstChildRefPrivate(value);
    }

    private void setFirstChildRefUnprotected(DomNode value) {
        setFirstChildRefPrivate(value);

    }

    /**
     * The last child has no distance-1 shortcut: flag 0x02 of byte 0 is its only absent marker.
     */
    private DomNode getLastChildRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x02 is the only marker for a missing last child. A set bit returns null before any
        // bytes are scanned.
        if ((data[start] & 2) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The first-child field holds bytes only when neither 0x08 nor 0x04 is set. Testing just
        // one flag would misplace every later field.
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }

        assert pos < end;
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    DomNode getLastChildRef() {
        checkReadAuthority();
        return getLastChildRefPrivate();
    }

    /**
     * Used by addAllReferences for the last child, without a read-authority check.
     */
    private DomNode getLastChildRefUnprotected() {
        return getLastChildRefPrivate();
    }

    /**
     * Same steps as the other reference setters, with flag 0x02 of byte 0. The skip over the first
     * child depends on both of its flags.
     */
    private void setLastChildRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x02 first makes the field present with zero bytes. The null branch below sets
        // it again if no child is stored.
        if ((data[start] & 2) != 0) {
            data[start] &= ~2;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            // This repeats the getter's rule for the first child: its bytes exist only when both
            // child flags are clear.
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        }
        long d;
        if (value == null) {
            int pos = start;
            // Bit 0x02 of header byte 0 is set again, and any stored distance is removed below, so
            // the codes that follow close up behind the first child.
            data[pos] |= 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        } else {
            {
                long diff = value.getPageAndSlot() - getPageAndSlot();
                assert diff != 0 : diff;
                d = getAbsDiff(diff);
            }
        }
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            // The skip over the first child is repeated here for the same reason as in the first
            // scan. In shortcut form it stores no bytes even though a child exists.
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, d);
    }

    void setLastChildRef(DomNode value) {
        checkWriteAuthority();
        setLastChildRefPrivate(value);
    }

    private void setLastChildRefUnprotected(DomNode value) {
        setLastChildRefPrivate(value);

    }

    /**
     * The postfix code has no absent flag and no sentinel; it always follows the five reference
     * fields.
     */
    private int getNameBasePostfixCodePrivate() {
        // The postfix code has no absent state, so the scan always runs. It skips the parent plus
        // the four optional references before unpacking.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The last child is the final reference before the codes begin. From the next position on,
        // fields are packed ints.
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }

        assert pos < end;
        // unpackInt reads the value written by packInt, either at creation or by the setter below.
        return unpackInt(data, pos);
    }

    /**
     * Public, like the other name-code readers. The read-authority check runs first, then the
     * private reader.
     */
    public int getNameBasePostfixCode() {
        checkReadAuthority();
        return getNameBasePostfixCodePrivate();
    }

    /**
     * Package-visible, so other classes here can read the code without an authority check.
     */
    int getNameBasePostfixCodeUnprotected() {
        return getNameBasePostfixCodePrivate();
    }

    /**
     * Always present, so the old value is measured directly and only resized. A value of -1 is
     * stored like any other.
     */
    private void setNameBasePostfixCodePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            // Codes are packed ints and references packed longs. Measuring with the wrong length
            // function would misplace every field that follows.
            oldlen = packedIntLen(data, valuePos);
        }
        // For example, changing a code that packs into 1 byte to one that packs into 3 makes
        // enlarge insert 2 bytes at valuePos. Going back makes shrinkObject remove 2.
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // packInt writes the same packed int form the getter unpacks, into bytes sized by
        // packedIntLen(value).
        packInt(data, valuePos, value);
    }

    public void setNameBasePostfixCode(int value) {
        checkWriteAuthority();
        setNameBasePostfixCodePrivate(value);
    }

    /**
     * deserializeFields uses this variant to fill a freshly allocated record without an authority
     * check.
     */
    void setNameBasePostfixCodeUnprotected(int value) {
        setNameBasePostfixCodePrivate(value);

    }

    /**
     * Flag 0x20 of byte 1 set means no namespace URI code and reads as -1.
     */
    private int getNameBaseNamespaceURICodePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // An absent field returns -1. That is the same value createDomElement and the setter treat
        // as absent, so a read-then-write round trip keeps the field absent.
        if ((data[start + 1] & 0x20) != 0) {
            return -1;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The postfix code is always present and is skipped with packedIntLen.
        pos += packedIntLen(data, pos);

        assert pos < end;
        // The namespace URI code comes directly after the postfix code when present.
        return unpackInt(data, pos);
    }

    public int getNameBaseNamespaceURICode() {
        checkReadAuthority();
        return getNameBaseNamespaceURICodePrivate();
    }

    int getNameBaseNamespaceURICodeUnprotected() {
        return getNameBaseNamespaceURICodePrivate();
    }

    /**
     * -1 removes the field, so a namespace URI code of -1 can never be stored. Any other value
     * makes the field present.
     */
    private void setNameBaseNamespaceURICodePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // A set 0x20 flag is cleared at once. oldlen stays 0, so a new value is inserted, and a -1
        // value restores the flag below with nothing to cut.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedIntLen(data, valuePos);
        }
        // With -1 the flag is set. Stored bytes are cut only if the field had a value, so clearing
        // an already absent code changes nothing.
        if (value == -1) {
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // valuePos 0 means the field was absent and never located. The scan is repeated to
            // find where the new value goes, just after the postfix code.
            if (valuePos == 0) {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos);

                valuePos = pos;
            }
            // The new packed length is compared with oldlen, which is 0 for a field that was
            // absent. Any stored value therefore makes enlarge insert its full length.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                            : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The value is written only after any resize and re-lookup, so it fills exactly the
            // bytes reserved for it.
            packInt(data, valuePos, value);
        }
    }

    public void setNameBaseNamespaceURICode(int value) {
        checkWriteAuthority();
        setNameBaseNamespaceURICodePrivate(value);
    }

    /**
     * deserializeFields calls this variant when the stream carries a namespace URI code.
     */
    void setNameBaseNamespaceURICodeUnprotected(int value) {
        setNameBaseNamespaceURICodePrivate(value);

    }

    /**
     * Flag 0x10 of byte 1 set means no prefix code and reads as -1.
     */
    private int getNameBasePrefixCodePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // An absent prefix returns -1 before the scan, which would otherwise read the next present
        // field's bytes.
        if ((data[start + 1] & 0x10) != 0) {
            return -1;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedIntLen(data, pos);
        // The namespace URI code takes bytes between the postfix and prefix codes only when its
        // 0x20 flag is clear.
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos);
        }

        assert pos < end;
        return unpackInt(data, pos);
    }

    public int getNameBasePrefixCode() {
        checkReadAuthority();
        return getNameBasePrefixCodePrivate();
    }

    int getNameBasePrefixCodeUnprotected() {
        return getNameBasePrefixCodePrivate();
    }

    /**
     * -1 removes the field; any other value stores it after the namespace URI code, or after the
     * postfix code when that is absent.
     */
    private void setNameBasePrefixCodePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x10 first leaves the field present with zero bytes. No field before it depends
        // on this flag, so its position is unchanged.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedIntLen(data, valuePos);
        }
        // -1 sets flag 0x10 again and removes any stored bytes. The attribute reference and later
        // codes then move up behind the namespace URI or postfix code.
        if (value == -1) {
            data[start + 1] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // The repeated scan finds the place for a prefix that was absent: after the postfix
            // code and, if present, the namespace URI code.
            if (valuePos == 0) {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x20) == 0) {
                    pos += packedIntLen(data, pos);
                }

                valuePos = pos;
            }
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                            : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The value is written at valuePos after any resize, so the first attribute and later
            // codes keep their bytes.
            packInt(data, valuePos, value);
        }
    }

    public void setNameBasePrefixCode(int value) {
        checkWriteAuthority();
        setNameBasePrefixCodePrivate(value);
    }

    /**
     * deserializeFields calls this variant when the stream carries a prefix code.
     */
    void setNameBasePrefixCodeUnprotected(int value) {
        setNameBasePrefixCodePrivate(value);

    }

    /**
     * Flag 0x01 of byte 0 set means no attributes. Otherwise the field holds a distance from this
     * element, like the node references, and resolves to a DomAttr.
     */
    private DomAttr getFirstAttrPrivate() {
        // Like the node references, the attribute reader polls for interruption first. A walk
        // along the attribute chain therefore checks on every step.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x01 is tested before the scan, so an element without attributes returns null
        // without unpacking anything.
        if ((data[start] & 1) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos);
        }
        // The prefix code is the last code before the attribute reference. It takes bytes only
        // when its 0x10 flag is clear.
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos);
        }

        assert pos < end;
        // The attribute field is a packed long like the node references, though it sits between
        // packed int codes.
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target is wrapped as a DomAttr rather than a generic DomNode.
        return DomAttr.newDomAttr(idpage, idslot);
    }

    public DomAttr getFirstAttr() {
        checkReadAuthority();
        return getFirstAttrPrivate();
    }

    /**
     * Used by addAllReferences so the first attribute is collected without an authority check.
     */
    private DomAttr getFirstAttrUnprotected() {
        return getFirstAttrPrivate();
    }

    /**
     * Same steps as the reference setters, with flag 0x01 of byte 0. Three reference fields and up
     * to three codes are skipped to reach the field.
     */
    private void setFirstAttrPrivate(DomAttr value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x01 first makes the field present with zero bytes. The codes before it do not
        // depend on this flag, so the later scan finds the right spot.
        if ((data[start] & 1) != 0) {
            data[start] &= ~1;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start + 1] & 0x10) == 0) {
                pos += packedIntLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            // The attribute is measured with packedLongLen because it is a reference, while its
            // neighbours are measured with packedIntLen.
            oldlen = packedLongLen(data, valuePos);
        }
        long d;
        if (value == null) {
            int pos = start;
            // pos is start, header byte 0, where bit 0x01 marks no attribute. Setting it before
            // the cut keeps flags and bytes consistent.
            data[pos] |= 1;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        } else {
            {
                // The distance runs from this element to the attribute, the same scheme the node
                // references use. The attribute's page-and-slot must already be final.
                long diff = value.getPageAndSlot() - getPageAndSlot();
                assert diff != 0 : diff;
                d = getAbsDiff(diff);
            }
        }
        // A field that was absent is placed after the prefix code, or after whichever of the
        // earlier codes is last present.
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start + 1] & 0x10) == 0) {
                pos += packedIntLen(data, pos);
            }

            valuePos = pos;
        }
        // For example, replacing a nearby attribute with a distant one can grow the packed
        // distance. enlarge then inserts the extra bytes at valuePos.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, d);
    }

    void setFirstAttr(DomAttr value) {
        checkWriteAuthority();
        setFirstAttrPrivate(value);
    }

    /**
     * deserializeFields links the first attribute through this variant once the attribute has its
     * own record.
     */
    private void setFirstAttrUnprotected(DomAttr value) {
        setFirstAttrPrivate(value);

    }

    /**
     * Flag 0x08 of byte 1 set means no primitive type name code and reads as -1.
     */
    private int getPrimitiveTypeNameCodePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x08 of byte 1 is tested first, and an absent code returns -1 without a scan.
        if ((data[start + 1] & 8) != 0) {
            return -1;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos);
        }
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos);
        }
        // The attribute reference precedes the type codes. It is a packed long and is skipped only
        // when bit 0x01 of byte 0 is clear.
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }

        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Package-private, with a read-authority check before the private reader.
     */
    int getPrimitiveTypeNameCode() {
        checkReadAuthority();
        return getPrimitiveTypeNameCodePrivate();
    }

    private int getPrimitiveTypeNameCodeUnprotected() {
        return getPrimitiveTypeNameCodePrivate();
    }

    /**
     * -1 removes the field; any other value is stored after the first attribute, if one is
     * present.
     */
    private void setPrimitiveTypeNameCodePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x08 first leaves the field present with zero bytes. A later -1 restores the
        // flag and finds no bytes to cut.
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= ~8;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start + 1] & 0x10) == 0) {
                pos += packedIntLen(data, pos);
            }
            // The attribute is the last field before this code, so its packed long must be skipped
            // whenever it exists.
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedIntLen(data, valuePos);
        }
        // -1 marks the code absent and removes any stored bytes. The type name and PSVI fields
        // behind it then close up.
        if (value == -1) {
            data[start + 1] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x20) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += packedLongLen(data, pos);
                }

                valuePos = pos;
            }
            // The new length is compared with oldlen, which is 0 for a field that was absent, so
            // the full packed length is inserted in that case.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                            : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The value is written after any resize and re-lookup, into exactly the bytes reserved
            // at valuePos.
            packInt(data, valuePos, value);
        }
    }

    void setPrimitiveTypeNameCode(int value) {
        checkWriteAuthority();
        setPrimitiveTypeNameCodePrivate(value);
    }

    /**
     * deserializeFields, through its continuation, calls this variant when the stream carries the
     * code.
     */
    private void setPrimitiveTypeNameCodeUnprotected(int value) {
        setPrimitiveTypeNameCodePrivate(value);

    }

    /**
     * Flag 0x04 of byte 1 set means no type name code and reads as -1.
     */
    private int getTypeNameCodePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x04 of byte 1 set returns -1 at once. The scan below would otherwise read whatever
        // field comes next.
        if ((data[start + 1] & 4) != 0) {
            return -1;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos);
        }
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The primitive type name code sits directly before this one, and takes bytes only when
        // its 0x08 flag is clear.
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos);
        }

        assert pos < end;
        return unpackInt(data, pos);
    }

    int getTypeNameCode() {
        checkReadAuthority();
        return getTypeNameCodePrivate();
    }

    /**
     * Package-visible, so other classes here can read the code without an authority check.
     */
    int getTypeNameCodeUnprotected() {
        return getTypeNameCodePrivate();
    }

    /**
     * -1 removes the field; any other value is stored just before the PSVI properties.
     */
    private void setTypeNameCodePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x04 first leaves the field present with zero bytes. The earlier fields do not
        // depend on it, so the scan below is not affected.
        if ((data[start + 1] & 4) != 0) {
            data[start + 1] &= ~4;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start + 1] & 0x10) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedIntLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedIntLen(data, valuePos);
        }
        // -1 marks the field absent again and removes any stored bytes, so only the PSVI field
        // behind it moves.
        if (value == -1) {
            data[start + 1] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // A code that was absent is placed after the primitive type name code, or after the
            // last present field before it.
            if (valuePos == 0) {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x20) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                valuePos = pos;
            }
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                            : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The value is written last, after any resize, into the bytes reserved at valuePos.
            packInt(data, valuePos, value);
        }
    }

    void setTypeNameCode(int value) {
        checkWriteAuthority();
        setTypeNameCodePrivate(value);
    }

    /**
     * Called through the deserialization continuation when the stream carries a type name code.
     */
    void setTypeNameCodeUnprotected(int value) {
        setTypeNameCodePrivate(value);

    }

    /**
     * Flag 0x02 of byte 1 set means no PSVI properties. An absent value reads as 0 rather than -1,
     * and since this is the last field, every other present field is skipped first.
     */
    private int getPSVIPropertiesPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // An absent PSVI field returns 0, not -1. That matches the setter below, where 0 is the
        // removal value.
        if ((data[start + 1] & 2) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos);
        }
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos);
        }
        // The type name code is the last field before PSVI properties, so every other present
        // field has been passed by here.
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos);
        }

        assert pos < end;
        // The packed int read here is the last field in the record.
        return unpackInt(data, pos);
    }

    int getPSVIProperties() {
        checkReadAuthority();
        return getPSVIPropertiesPrivate();
    }

    /**
     * Private and used by no shown caller. The continuation writes PSVI properties only through
     * the setter.
     */
    private int getPSVIPropertiesUnprotected() {
        return getPSVIPropertiesPrivate();
    }

    /**
     * Here 0 is the removal value: storing 0 drops the field instead of writing a zero.
     */
    private void setPSVIPropertiesPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing 0x02 first leaves the field present with zero bytes. Because it is the last
        // field, inserting a value here moves no other field.
        if ((data[start + 1] & 2) != 0) {
            data[start + 1] &= ~2;
        } else {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start + 1] & 0x10) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedIntLen(data, pos);
            }
            if ((data[start + 1] & 4) == 0) {
                pos += packedIntLen(data, pos);
            }

            valuePos = pos;
            assert valuePos < end;
            oldlen = packedIntLen(data, valuePos);
        }
        // 0 sets the flag and cuts any stored bytes. A PSVI value of 0 therefore reads back as 0
        // through the absent path.
        if (value == 0) {
            data[start + 1] |= 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x20) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }
                if ((data[start + 1] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                valuePos = pos;
            }
            // For example, a field that was absent gets its full packed length inserted at the end
            // of the record, right after the type name code.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                            : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The value is written after any resize. It fills the record's last bytes.
            packInt(data, valuePos, value);
        }
    }

    void setPSVIProperties(int value) {
        checkWriteAuthority();
        setPSVIPropertiesPrivate(value);
    }

    /**
     * deserialization calls this variant when the stream carries PSVI properties.
     */
    private void setPSVIPropertiesUnprotected(int value) {
        setPSVIPropertiesPrivate(value);

    }

    /**
     * The page is flushed before the other session fetches the same page number, so the clone sees
     * this session's writes. The clone keeps the slot number and therefore addresses the same
     * record.
     */
    public DomElement cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The flush comes before the other session's getPage. Without it the clone could read the
        // page without this session's pending writes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The clone is built on the other session's copy of the page, with the same slot number.
        return new DomElement(clonePage, getSlot());
    }

    /**
     * Writes the two header bytes, then the name codes as their stored packed bytes. The first
     * attribute and the remaining fields are handed to continuations. Parent, sibling and child
     * references are distances tied to page positions and are never written. The header written
     * out marks siblings and children absent, so the reader reserves nothing for them.
     */
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        {
            // child references are not written out
            int value = (int) data[pos];
            // Sets "no first child" and "no last child" and clears the distance-1 shortcut, so the
            // copy carries no child field at all.
            value |= 8;
            // For example, a stored byte 0 of 0x44, type 1 with the first child in shortcut form,
            // becomes 0x4A: 0x08 and 0x02 are set and 0x04 is cleared.
            value &= ~4;
            value |= 2;
            serializer.writeByte((byte) value);
        }
        pos++;
        {
            // sibling references are not written out
            int value = (int) data[pos];
            // The namespace URI, prefix, type-code and PSVI flags of byte 1 are kept, because
            // those fields are written to the stream.
            value |= 0x80;
            value |= 0x40;
            serializer.writeByte((byte) value);
        }
        pos++;

        {
            // Skipping goes by the stored record's flags at start and start + 1, not by the
            // rewritten ones just sent. Every present reference must be stepped over to reach the
            // name codes.
            long d = unpackLong(data, pos);
            // Each present reference is unpacked only to measure its length. Its value is dropped,
            // and pos moves to the next field.
            pos += packedLongLen(d);
            // don't write out diff
        }
        if ((data[start + 1] & 0x80) == 0) {
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
            // don't write out diff
        }
        if ((data[start + 1] & 0x40) == 0) {
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
            // don't write out diff
        }
        // A first child in shortcut form has no bytes, so only a child with both flags clear is
        // skipped. This is the same rule the getters use.
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
            // don't write out diff
        }
        if ((data[start] & 2) == 0) {
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
            // don't write out diff
        }

        {
            assert pos < end;
            // The postfix code is always present and is always the first value written after the
            // header.
            int len = packedIntLen(data, pos);
            // The stored packed bytes are copied as they are, and deserializeFields reads each one
            // back with readInt. Both sides must agree on that packed form.
            serializer.writeRawBytes(data, pos, len);
            pos += len;
        }
        // The namespace URI and prefix codes are copied only when present, matching the flags just
        // written. The reader then expects exactly these values.
        if ((data[start + 1] & 0x20) == 0) {
            assert pos < end;
            int len = packedIntLen(data, pos);
            serializer.writeRawBytes(data, pos, len);
            pos += len;
        }
        if ((data[start + 1] & 0x10) == 0) {
            assert pos < end;
            int len = packedIntLen(data, pos);
            serializer.writeRawBytes(data, pos, len);
            pos += len;
        }
        // The attribute's continuation is pushed above the one for the remaining fields. The
        // attribute is therefore written completely before primitive type name, type name and PSVI
        // properties, and deserializeFields consumes the stream in the same order.
        if ((data[start] & 1) == 0) {
            // Unlike the node references, the first attribute is resolved to an object so it can
            // be serialized in full ahead of the trailing codes.
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
            // The distance is taken from this element's page-and-slot, as in getFirstAttrPrivate,
            // even when the fields were read from a forwarded record.
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            DomAttr value = DomAttr.newDomAttr(idpage, idslot);
            // The continuation keeps start, end and the position after the first attribute, and
            // re-reads the page with those offsets. The record must not move or change size before
            // it runs.
            stack = new SerializerContinuationFirstAttr(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(value, stack);
        } else {
            // With no attribute the continuation is still pushed. The trailing codes and
            // serializePostProcess must run in either case.
            stack = new SerializerContinuationFirstAttr(slotpage, start, end, pos, stack);
        }
        // The caller runs the returned stack. Until then nothing after the prefix code has been
        // written.
        return stack;
    }

    /**
     * Writes the fields that follow the first attribute once that attribute has been serialized,
     * then runs serializePostProcess.
     */
    private class SerializerContinuationFirstAttr extends FieldSerializerContinuation {
        /**
         * The page and offsets passed here are read back in serializeStep as slotpage, start, end
         * and fs, which this class does not declare.
         */
        SerializerContinuationFirstAttr(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The bytes are read from the page again when the step runs, not copied when the
            // continuation was created.
            byte[] data = slotpage.getDataReadOnly();
            // Tests the stored flags, as serializeFields does. Primitive type name, type name and
            // PSVI properties are written only when present, in record order.
            if ((data[start + 1] & 8) == 0) {
                assert fs < end;
                int len = DomElementStore.packedIntLen(data, fs);
                serializer.writeRawBytes(data, fs, len);
                // fs advances past each written field, so the next present field is read from
                // where this one ends.
                fs += len;
            }
            if ((data[start + 1] & 4) == 0) {
                assert fs < end;
                int len = DomElementStore.packedIntLen(data, fs);
                serializer.writeRawBytes(data, fs, len);
                fs += len;
            }
            if ((data[start + 1] & 2) == 0) {
                assert fs < end;
                int len = DomElementStore.packedIntLen(data, fs);
                serializer.writeRawBytes(data, fs, len);
                fs += len;
            }
            // Post-processing runs only after the last field is written, so it follows this
            // element's entire field data in the stream.
            DomElementStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the two header bytes and allocates a record with one byte reserved for each present
     * field. The flags are copied into it, then the fields are filled through the Unprotected
     * setters in the order serializeFields wrote them.
     */
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            // The two flag bytes are read as serializeFields wrote them, with siblings and
            // children already marked absent.
            flags[i] = deserializer.readByte();
        }
        {
            Session session = deserializer.getSession();
            // one byte per present field; the setters below enlarge as needed
            int len = 2;
            // The parent field is always reserved, although its value is never part of the stream.
            len++;
            // The header written by serializeFields always marks siblings and children absent, so
            // for those streams these checks add nothing.
            if ((flags[1] & 0x80) == 0) {
                len++;
            }
            if ((flags[1] & 0x40) == 0) {
                len++;
            }
            if ((flags[0] & 8) == 0 && (flags[0] & 4) == 0) {
                len++;
            }
            if ((flags[0] & 2) == 0) {
                len++;
            }

            // The postfix code is always counted, since serializeFields always writes it.
            len++;
            if ((flags[1] & 0x20) == 0) {
                len++;
            }
            if ((flags[1] & 0x10) == 0) {
                len++;
            }
            if ((flags[0] & 1) == 0) {
                len++;
            }
            if ((flags[1] & 8) == 0) {
                len++;
            }
            if ((flags[1] & 4) == 0) {
                len++;
            }
            if ((flags[1] & 2) == 0) {
                len++;
            }
            // The new record is allocated with the page id of the deserializer's current owner.
            StoredObject owner = deserializer.currentOwner();
            // The record is sized from the flags alone, before any value is read. Each setter
            // later measures its reserved byte as the old value and resizes to the real packed
            // length.
            long ps = allocateObject(session, owner.getPageid(), len);
            Page page = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] data = page.getDataReadWrite();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            // The flags must be in the record before any setter runs, because every setter locates
            // its field by scanning them.
            for (int i = 0; i < numflags; i++) {
                // The flags are copied as read, so byte 0 keeps the serialized type, read-only and
                // namespaces bits.
                data[start + i] = flags[i];
            }
            // Binds this object to the new record, so getPage, getSlot and getPageAndSlot refer to
            // it inside the setters and in the distance calculation for the attribute.
            setPageAndSlot(page, slot);
            {
                // Values are consumed in the order they were written: postfix code, namespace URI
                // code, prefix code, then the first attribute.
                int value = deserializer.readInt();
                // The postfix code is read first because serializeFields wrote it first. Reading
                // out of order would give every later field the wrong value.
                setNameBasePostfixCodeUnprotected(value);
            }
            if ((flags[1] & 0x20) == 0) {
                int value = deserializer.readInt();
                // Each readInt consumes one packed int copied raw by serializeFields. The flag
                // test here matches the test used when writing.
                setNameBaseNamespaceURICodeUnprotected(value);
            }
            if ((flags[1] & 0x10) == 0) {
                int value = deserializer.readInt();
                setNameBasePrefixCodeUnprotected(value);
            }
            if ((flags[0] & 1) == 0) {
                // A type byte comes before the attribute data, and -128 is tested before anything
                // else for the attribute is read.
                final byte type = deserializer.readByte();
                if (type == -128) {
                    // -128 stands for a null reference
                    stack = new DeserializerContinuationFirstAttr(null, flags, stack);
                } else {
                    // The attribute is created without a page, using the type byte just read. It
                    // is filled by the ObjectDeserializeStep pushed on top, which
                    // therefore runs before DeserializerContinuationFirstAttr links it.
                    DomAttr value = DomAttr.newDomAttr(null, 0, type);
                    stack = new DeserializerContinuationFirstAttr(value, flags, stack);
                    // ObjectDeserializeStep is pushed last and sits on top of the stack, so the
                    // attribute is read before the continuation links it.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                // With no attribute in the stream, the continuation is still pushed, so the
                // trailing codes are read and deserializePostProcess runs.
                stack = new DeserializerContinuationFirstAttr(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Runs after the first attribute has been deserialized. It links the attribute, reads the
     * remaining optional codes in serialized order and runs deserializePostProcess.
     */
    private class DeserializerContinuationFirstAttr extends DeserializeStep {
        private final DomAttr value;
        /**
         * The flag bytes read at the start are kept here, so the trailing codes are read only when
         * the stream carries them.
         */
        private final byte[] flags;

        DeserializerContinuationFirstAttr(DomAttr value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) {
                // The attribute must have its page and slot by now, since the stored value is the
                // distance from this element to it.
                setFirstAttrUnprotected(value);
            }
            // The trailing codes are read in the order SerializerContinuationFirstAttr wrote them:
            // primitive type name, type name, then PSVI properties.
            if ((flags[1] & 8) == 0) {
                int value = deserializer.readInt();
                setPrimitiveTypeNameCodeUnprotected(value);
            }
            if ((flags[1] & 4) == 0) {
                int value = deserializer.readInt();
                setTypeNameCodeUnprotected(value);
            }
            if ((flags[1] & 2) == 0) {
                int value = deserializer.readInt();
                // setPSVIPropertiesUnprotected treats 0 as removal, so a 0 in the stream leaves
                // the field absent in the new record.
                setPSVIPropertiesUnprotected(value);
            }
            // Post-processing runs only after every field of this element has been read, mirroring
            // serializePostProcess on the writing side.
            DomElementStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Collects every referenced node through the Unprotected getters, so no read-authority check
     * is made. Absent references come back as null and are passed to addReference as they are.
     */
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        {
            // The parent comes first. Each getter follows any forward, polls checkInterrupt and
            // returns null for a missing reference.
            DomNode object = getParentRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        {
            DomNode object = getNextSiblingRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        {
            DomNode object = getPrevSiblingRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        {
            // The first-child getter also resolves the distance-1 shortcut, so a child stored only
            // as a flag is still collected.
            DomNode object = getFirstChildRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        {
            DomNode object = getLastChildRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        {
            DomAttr object = getFirstAttrUnprotected();
            // The first attribute is collected like a node reference. Only the first attribute is
            // read here; later attributes are not reached from this element's fields.
            addReference(seen, objectsToProcess, object);
        }
        // References that are not among the stored node fields are collected last.
        addNonXodObjectReferences(seen, objectsToProcess);
    }


}
