/*
 * Stores and edits one attribute record inside a slotted page as a compact byte layout: two flag
 * bytes, then packed numbers for an owner reference, an optional next-attribute reference, a name
 * postfix code and up to five more optional codes, and finally the string values. createDomAttr
 * sizes and writes a new record. The field getters and setters find the record through the page's
 * slot entry, follow a forward marker when the record has moved, and walk past the fields that
 * come before the one they need, using flag bits to skip absent ones. Setters resize a field in
 * place through shrinkObject or enlarge, and re-resolve the record's position when enlarge returns
 * true. Public accessors run an authority check before delegating to private helpers, while the
 * Unprotected variants skip it and are what this class calls during deserialization and reference
 * walking.
 */
package com.minetra.dom;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;

import java.util.Collection;
import java.util.Set;

/**
 * Abstract base holding the record accessors for attribute nodes, built on the name-base node
 * class. Flag layout used throughout: first byte 0x40 ReadOnly, 0x20 NamespacesNode, 0x10
 * Specified, 0x8 no NextAttr, 0x4 no namespace code, 0x2 no prefix code; second byte 0x80 no
 * primitive type code, 0x40 no type code, 0x20 no PSVI value, and the low four bits hold
 * AttrTypeInternal. The bits set by this class stay within 0x7F, so a live record created here
 * never begins with the forward markers -128 or -127.
 */
abstract class DomAttrStore extends com.minetra.dom.DomNameBaseUserNode {

    DomAttrStore(com.minetra.kernel.Page page, int slot) {
	super(page, slot);
    }

    /**
     * Factory used by the reference getters and serializeFields to wrap a page-and-slot address as
     * a DomAttr.
     */
    public static com.minetra.dom.DomAttr newDomAttr(com.minetra.kernel.Page page, int slot) {
	return new com.minetra.dom.DomAttr(page, slot);
    }

    /**
     * Same result as the two-argument factory: type is accepted but not passed on, so every record
     * gets the same DomAttr wrapper.
     */
    public static com.minetra.dom.DomAttr newDomAttr(com.minetra.kernel.Page page, int slot, int type) {
	return new com.minetra.dom.DomAttr(page, slot);
    }

    /**
     * Allocates and fills a new attribute record in the owner document's space and returns a
     * wrapper for it. The record is first sized from the arguments, then written at the offsets
     * found while sizing. A -1 for any of the four optional codes means absent: no bytes are
     * reserved and the matching flag bit is set. The new record has no NextAttr and no PSVI value.
     * AttrValue is stored inline unless its encoded length exceeds half a page, in which case only
     * an 8-byte big-string id is kept in the record.
     */
    public static com.minetra.dom.DomAttr createDomAttr(com.minetra.dom.DomDocument owner, boolean NamespacesNode, boolean Specified, int AttrTypeInternal, int NameBasePostfixCode, int NameBaseNamespaceURICode, int NameBasePrefixCode, int PrimitiveTypeNameCode, int TypeNameCode, String[] AttrValue) {
	com.minetra.kernel.Session session = owner.getSession();

	// Running length in bytes; the two flag bytes come first and every offset below is relative to
	// the record start.
	int len = 2/*firstpart*/;
	// One byte is reserved for the owner reference; setOwnerDomElement later resizes it to
	// whatever packed length a real reference needs.
	int offsetOwnerDomElement = len; len++; // OwnerDomElement
	// NextAttr gets no bytes because the new record starts without a successor; bit 0x8 is set
	// below to say so.
	int offsetNextAttr = len;
	// The postfix code is mandatory; each optional code after it takes space only when it is not
	// -1, which shifts the later offsets. For example a 2-byte postfix with an absent namespace
	// code puts the prefix code at offset 5 (2 flag bytes, 1 owner byte, 2 postfix bytes).
	int offsetNameBasePostfixCode = len; len += packedIntLen(NameBasePostfixCode);
	int offsetNameBaseNamespaceURICode = len; if (NameBaseNamespaceURICode != -1) len += packedIntLen(NameBaseNamespaceURICode);
	int offsetNameBasePrefixCode = len; if (NameBasePrefixCode != -1) len += packedIntLen(NameBasePrefixCode);
	int offsetPrimitiveTypeNameCode = len; if (PrimitiveTypeNameCode != -1) len += packedIntLen(PrimitiveTypeNameCode);
	int offsetTypeNameCode = len; if (TypeNameCode != -1) len += packedIntLen(TypeNameCode);
	// PSVIProperties is created absent (bit 0x20 of the second byte), so AttrValue follows the
	// last present code directly.
	int offsetPSVIProperties = len; // PSVIProperties
	int offsetAttrValue = len;
	int lengthAttrValue = 0;
	boolean bigAttrValue = false;
	// Chooses inline or big-string storage by encoded size: with a 4096-byte page the limit is
	// 2048, so a 3000-byte encoding goes out of the record and only 8 bytes stay.
	lengthAttrValue = com.minetra.kernel.Page.encodedStringsLength(AttrValue);
	if (lengthAttrValue > session.getPageSize()/2) {
	    bigAttrValue = true;
	    lengthAttrValue = 8; // bigstring
	}
	len += lengthAttrValue;

	// Requests exactly len bytes near the owner document's page; the returned page-and-slot value
	// is split into page and slot below.
	long ps = allocateObject(session, owner.getPageid(), len);
	com.minetra.kernel.Page page = getPageFromPS(session, ps);
	int slot = getSlotFromPS(ps);

	// The slot entry at offset holds the record's start; the entry two bytes before it holds the
	// end, as the accessors below also read it.
	byte data[] = page.getDataReadWrite();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	// Assigning rather than OR-ing resets the whole first flag byte, so ReadOnly and the absent
	// bits begin cleared before the needed ones are set.
	data[start] = 1;
	data[start] |= (NamespacesNode ? (byte)1 : (byte)0) << 5;
	data[start] |= (Specified ? (byte)1 : (byte)0) << 4;
	// The second byte starts as 0x10 and its low nibble then takes AttrTypeInternal; masking with
	// 0xf means a type of 18 is stored as 2.
	data[start+1] = (byte)0x10;
	data[start+1] |= (AttrTypeInternal & 0xf) << 0;
	// Marks NextAttr absent, matching the zero bytes reserved for it.
	data[start] |= 8; // NextAttr

	// Writes must use the same -1 tests as the sizing pass, since each offset was computed from
	// them.
	packInt(data, start + offsetNameBasePostfixCode, NameBasePostfixCode);
	// An absent namespace code sets bit 0x4 instead of writing bytes; the getter then returns -1
	// without reading any field.
	if (NameBaseNamespaceURICode == -1) {
	    data[start] |= 4;
	} else {
	    packInt(data, start + offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
	}
	if (NameBasePrefixCode == -1) {
	    data[start] |= 2;
	} else {
	    packInt(data, start + offsetNameBasePrefixCode, NameBasePrefixCode);
	}
	// The absent bits for the two type codes live in the second flag byte, unlike the name codes'
	// bits in the first.
	if (PrimitiveTypeNameCode == -1) {
	    data[start+1] |= 0x80;
	} else {
	    packInt(data, start + offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
	}
	if (TypeNameCode == -1) {
	    data[start+1] |= 0x40;
	} else {
	    packInt(data, start + offsetTypeNameCode, TypeNameCode);
	}
	// PSVIProperties starts absent on creation, so getPSVIProperties reports 0 for a new record.
	data[start+1] |= 0x20; // PSVIProperties
	// Big values are stored through packBigStringList under the owner page id, and only the
	// returned id goes into the 8 reserved bytes.
	if (bigAttrValue) {
	    long ownerId = owner.getPageid();
	    long stringId = packBigStringList(session, ownerId, AttrValue);
	    // The writable array is fetched again after packBigStringList so the id is written into
	    // the page's current buffer rather than through the reference taken before that call.
	    data = page.getDataReadWrite();
	    setBigStringId(data, start + offsetAttrValue, stringId);
	} else {
	    // Small values are encoded straight into the record and fill it up to its end, since
	    // AttrValue is the last field sized.
	    com.minetra.kernel.Page.writeStrings(data, start + offsetAttrValue, AttrValue);
	}
	return new com.minetra.dom.DomAttr(page, slot);
    }

    /**
     * The owner is the document on the page whose id getOwnerId returns; the document object is
     * taken from slot 0 of that page.
     */
    @Override
    DomDocument getOwnerObject() {
	long id = getOwnerId();
	Page page = getSession().getPage(id);
	return DomDocument.newDomDocument(page, 0);
    }

    /**
     * Reads bit 0x40 of the first flag byte. Each field getter and setter below starts the same
     * way: the slot entry gives start and end, an end not after start means the slot is dead and
     * OBJECT_DEAD is thrown, and a first byte of -128 or -127 means the record has moved, so the
     * real record is reached before any field is read.
     */
    @Override
    public boolean getReadOnly() {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // The end offset sits in the slot entry two bytes before the start offset.
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        // A dead slot is reported with the class name and the page and slot, identifying which
        // object is gone.
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	// Only the byte values -128 and -127 pass this test, and both mark a forwarded record.
	if (data[start] <= -127) {
	    // For -128 the target is a packed relative difference stored right after the marker, added
	    // to this object's own page-and-slot; for -127 getForwardedOid supplies the target.
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    // With assertions enabled, checks that the forwarded slot is below the unsigned short
	    // stored at that fixed position in the page header.
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    // Asserts the forward target is itself live; a second forward marker is not followed.
	    assert (end > start);
	}
	int pos = start;
	// Flag reads need only the first byte, so no field walking happens.
	return (data[pos] & (byte)0x40) != 0;
    }
    @Override
    public void setReadOnly(boolean v) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	// Only this one bit changes; the record's length and the other flags are untouched, so no
	// resize is needed.
	if (v) {
	    data[pos] |= (byte)0x40;
	} else {
	    data[pos] &= (byte)~0x40;
	}
    }
    @Override
    boolean getNamespacesNode() {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	return (data[pos] & (byte)0x20) != 0;
    }
    /**
     * Writes bit 0x20 of the first flag byte; it has no authority-checked wrapper and does no
     * check itself.
     */
    void setNamespacesNode(boolean v) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	if (v) {
	    data[pos] |= (byte)0x20;
	} else {
	    data[pos] &= (byte)~0x20;
	}
    }public boolean getSpecified() {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	return (data[pos] & (byte)0x10) != 0;
    }
    /**
     * Flips bit 0x10 in place; the masks leave alone the bits such as 0x8 and 0x4 that steer field
     * walking.
     */
    public void setSpecified(boolean v) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	if (v) {
	    data[pos] |= (byte)0x10;
	} else {
	    data[pos] &= (byte)~0x10;
	}
    }
    /**
     * Returns the low four bits of the second flag byte, so the result is always in 0..15.
     */
    int getAttrTypeInternal() {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	// The type nibble is in the second flag byte, one past start.
	pos += 1;
	return (data[pos] >>> 0) & 0xf;
    }void setAttrTypeInternal(int v) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	pos += 1;
	// Worked case: a byte of 0x90 with v 5 becomes (0x90 & 0xF0) | 5 = 0x95; a v of 17 is cut to
	// 1.
	data[pos] = (byte)((data[pos] & (byte)~0xf) | ((v << 0) & 0xf));
    }
    /**
     * Reads the owner reference, which always follows the two flag bytes, and turns it back into a
     * DomElement. References are stored as a packed distance from this object's own page-and-slot,
     * and a stored 0 means no owner.
     */
    private DomElement getOwnerDomElementPrivate() {
	
	// Lets a pending interrupt stop the read before the page is touched.
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	pos += 2; // firstpart
	// OwnerDomElement
	assert (pos < end);
        long packed = unpackLong(data, pos);
	if (packed == 0) {
	    return null;
	}
	// Example: with this object at page-and-slot P and a decoded distance of -3, the owner is at
	// P-3, which is then split into its page and slot.
	long diff = getRelDiff(packed);
	long id = getPageAndSlot() + diff;
	com.minetra.kernel.Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	return DomElement.newDomElement(idpage, idslot);
    }
    /**
     * Authority-checked entry; the unprotected twin is used when walking references.
     */
    DomElement getOwnerDomElement() {
	checkReadAuthority();
	return getOwnerDomElementPrivate();
    }
    private DomElement getOwnerDomElementUnprotected() { return getOwnerDomElementPrivate(); }
    /**
     * Stores value as a packed distance from this object, or 0 for null, resizing the owner field
     * in place. This field precedes all others, so any change in its packed length shifts every
     * later field, which is why the size change goes through shrinkObject or enlarge instead of a
     * plain overwrite.
     */
    private void setOwnerDomElementPrivate(DomElement value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	int pos = start;
	pos += 2; // firstpart
	// OwnerDomElement
	valOffset = pos;
	assert (valOffset < end);
	// Length of the packed value currently stored, measured from the bytes themselves.
	oldlen = packedLongLen(data, valOffset);
	long packed;
	if (value == null) {
	    packed = 0;
	} else {
	    long diff = value.getPageAndSlot() - getPageAndSlot();
	    // A self reference would give a distance of 0; the assertion rules it out.
	    assert (diff != 0) : diff;
	    packed = getAbsDiff(diff);
	}
	// Only the difference in packed lengths is removed or added: going from a 1-byte to a 3-byte
	// encoding asks enlarge for 2 more bytes at valOffset.
	int len = packedLongLen(packed);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    // Saves the field's distance from the record start so it can be rebuilt after
	    // re-resolving: a field at start+2 in a record that now begins at 500 is written at 502.
	    int relative = valOffset - start;
	    // Re-resolves from this object's own slot, with the same dead check and single forward hop
	    // as at entry.
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	// Writes the new packed value into the space just sized for it.
	packLong(data, valOffset, packed);
    }
    /**
     * Checks write authority, then stores; null clears the owner to 0.
     */
    void setOwnerDomElement(DomElement value) {
	checkWriteAuthority();
	setOwnerDomElementPrivate(value);
    }void setOwnerDomElementUnprotected(DomElement value) {setOwnerDomElementPrivate(value);}
    /**
     * Follows the optional link to the next attribute in the chain, or returns null when bit 0x8
     * marks the field absent. The field sits directly after the owner reference, whose variable
     * length is skipped first.
     */
    private DomAttr getNextAttrPrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	// Absence is decided from the flag alone, without reading any field bytes.
	if ((data[start] & (byte)0x8) != 0) {
	    return null; // NextAttr
	}
	int pos = start;
	pos += 2; // firstpart
	// The owner field's width is measured in place, since a packed long can take more than one
	// byte.
	pos += packedLongLen(data, pos); // OwnerDomElement
	// NextAttr
	assert (pos < end);
        long packed = unpackLong(data, pos);
	// The stored value is a distance, resolved against this object's page-and-slot in the same way
	// as the owner reference.
	long diff = getRelDiff(packed);
	long id = getPageAndSlot() + diff;
	com.minetra.kernel.Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	return DomAttr.newDomAttr(idpage, idslot);
    }
    /**
     * Public read of the link, guarded by the read-authority check.
     */
    public DomAttr getNextAttr() {
	checkReadAuthority();
	return getNextAttrPrivate();
    }
    private DomAttr getNextAttrUnprotected() { return getNextAttrPrivate(); }
    /**
     * Links this attribute to value, or unlinks it for null. The field may be absent or present on
     * entry: present to null removes its bytes, absent to null only sets bit 0x8 again, and either
     * state to non-null sizes the field to the new packed distance and writes it.
     */
    private void setNextAttrPrivate(DomAttr value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	// Clearing bit 0x8 makes the field count as present with zero stored bytes; oldlen stays 0 and
	// valOffset stays 0 until its position is computed.
	if ((data[start] & (byte)0x8) != 0) {
	    data[start] &= (byte)~0x8; // NextAttr
	} else {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    // NextAttr
	    valOffset = pos;
	    assert (valOffset < end);
	    oldlen = packedLongLen(data, valOffset);
	}
	// Null sets bit 0x8, and a field that had bytes has them cut; oldlen 0 skips the shrink.
	if (value == null) {
	    int pos = start;
	    data[pos] |= 8;
	    if (oldlen != 0) {
		shrinkObject(data, slot, valOffset, oldlen);
	    }
	    return;
	}
	long diff = value.getPageAndSlot() - getPageAndSlot();
	assert (diff != 0) : diff;
	long packed = getAbsDiff(diff);
	// valOffset 0 means not yet located: a real field position is at least start plus 2, so it is
	// never 0.
	if (valOffset == 0) {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    valOffset = pos;
	}
	// An absent field grows from 0 to the full packed length; for a 2-byte encoding enlarge is
	// asked for 2 bytes.
	int len = packedLongLen(packed);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	// Written only after the field has its new size.
	packLong(data, valOffset, packed);
    }
    /**
     * Write-checked entry for the chain link.
     */
    void setNextAttr(DomAttr value) {
	checkWriteAuthority();
	setNextAttrPrivate(value);
    }private void setNextAttrUnprotected(DomAttr value) {setNextAttrPrivate(value);}
    /**
     * Reads the name postfix code, the one code field with no absent bit, located after the owner
     * reference and, when bit 0x8 is clear, the next-attribute link.
     */
    private int getNameBasePostfixCodePrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	// Link bytes are skipped only when present; with a 1-byte owner and a 3-byte link the postfix
	// code starts at start+6.
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	// (null case not allowed for) NameBasePostfixCode
	assert (pos < end);
        // Decoded as a packed int; no -1 sentinel applies to this field.
        return unpackInt(data, pos);
    }
    /**
     * Public read guarded by the read-authority check.
     */
    @Override
    public int getNameBasePostfixCode() {
	checkReadAuthority();
	return getNameBasePostfixCodePrivate();
    }
    /**
     * Same read without the authority check.
     */
    @Override
    int getNameBasePostfixCodeUnprotected() { return getNameBasePostfixCodePrivate(); }
    /**
     * Overwrites the postfix code after resizing its packed bytes; with no absent bit, -1 is
     * stored like any other value.
     */
    private void setNameBasePostfixCodePrivate(int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	// (null case not allowed for) NameBasePostfixCode
	valOffset = pos;
	assert (valOffset < end);
	// Old and new encodings are compared: if the old value packs into 1 byte and the new into 2,
	// enlarge adds one byte.
	oldlen = packedIntLen(data, valOffset);
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    // Rebuilt from the saved distance because start may differ after enlarge.
	    valOffset = start + relative;
	}
	packInt(data, valOffset, value);
    }
    /**
     * Write-checked entry for the postfix code.
     */
    @Override
    public void setNameBasePostfixCode(int value) {
	checkWriteAuthority();
	setNameBasePostfixCodePrivate(value);
    }
    /**
     * Unchecked write, used by the deserializer continuation.
     */
    @Override
    void setNameBasePostfixCodeUnprotected(int value) {setNameBasePostfixCodePrivate(value);}
    /**
     * Returns the namespace URI code, or -1 when bit 0x4 marks it absent. Its position depends on
     * the widths of the owner reference, the optional link and the postfix code before it.
     */
    private int getNameBaseNamespaceURICodePrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	if ((data[start] & (byte)0x4) != 0) {
	    return -1; // NameBaseNamespaceURICode
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	// The postfix code is mandatory, so its width is skipped unconditionally.
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	assert (pos < end);
        return unpackInt(data, pos);
    }
    /**
     * Public reader; after the authority check an absent namespace code comes back as -1.
     */
    @Override
    public int getNameBaseNamespaceURICode() {
	checkReadAuthority();
	return getNameBaseNamespaceURICodePrivate();
    }
    @Override
    int getNameBaseNamespaceURICodeUnprotected() { return getNameBaseNamespaceURICodePrivate(); }
    /**
     * Sets the namespace code, with -1 meaning remove the field. An absent field is treated as
     * present with length 0, so one resize path covers insert and update alike.
     */
    private void setNameBaseNamespaceURICodePrivate(int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	// Clearing bit 0x4 before locating the field makes later walks count the bytes about to be
	// inserted.
	if ((data[start] & (byte)0x4) != 0) {
	    data[start] &= (byte)~0x4; // NameBaseNamespaceURICode
	} else {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    valOffset = pos;
	    assert (valOffset < end);
	    oldlen = packedIntLen(data, valOffset);
	}
	// Removal: the absent bit is set and any old bytes are cut, so the next read returns -1 from
	// the flag.
	if (value == -1) {
	    data[start] |= 4;
	    if (oldlen != 0) {
		shrinkObject(data, slot, valOffset, oldlen);
	    }
	    return;
	}
	// For an insert the position is computed now; the fields before it do not depend on bit 0x4.
	if (valOffset == 0) {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    valOffset = pos;
	}
	// Insert example: an absent field with 0 bytes and a value packing into 2 bytes gives len 2
	// and oldlen 0, so enlarge adds 2 bytes at valOffset.
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	packInt(data, valOffset, value);
    }
    @Override
    public void setNameBaseNamespaceURICode(int value) {
	checkWriteAuthority();
	setNameBaseNamespaceURICodePrivate(value);
    }
    @Override
    void setNameBaseNamespaceURICodeUnprotected(int value) {setNameBaseNamespaceURICodePrivate(value);}
    /**
     * Returns the prefix code, or -1 when bit 0x2 is set; the namespace code before it is skipped
     * only when present.
     */
    private int getNameBasePrefixCodePrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	if ((data[start] & (byte)0x2) != 0) {
	    return -1; // NameBasePrefixCode
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	// Example walk: with 0x8 and 0x4 both set, the prefix code starts right after the postfix
	// code.
	if ((data[start] & (byte)0x4) == 0) {
	    pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	}
	assert (pos < end);
        return unpackInt(data, pos);
    }
    @Override
    public int getNameBasePrefixCode() {
	checkReadAuthority();
	return getNameBasePrefixCodePrivate();
    }
    @Override
    int getNameBasePrefixCodeUnprotected() { return getNameBasePrefixCodePrivate(); }
    /**
     * Same insert, update and remove rules as the namespace setter, keyed on bit 0x2 of the first
     * flag byte.
     */
    private void setNameBasePrefixCodePrivate(int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	// Inserting clears 0x2 so the bytes about to be added are counted by later readers.
	if ((data[start] & (byte)0x2) != 0) {
	    data[start] &= (byte)~0x2; // NameBasePrefixCode
	} else {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    valOffset = pos;
	    assert (valOffset < end);
	    oldlen = packedIntLen(data, valOffset);
	}
	// A value of -1 is never stored; it restores the absent bit instead.
	if (value == -1) {
	    data[start] |= 2;
	    if (oldlen != 0) {
		shrinkObject(data, slot, valOffset, oldlen);
	    }
	    return;
	}
	// Places the new field after the optional namespace code, whose width counts only when bit 0x4
	// is clear.
	if (valOffset == 0) {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    valOffset = pos;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	packInt(data, valOffset, value);
    }
    @Override
    public void setNameBasePrefixCode(int value) {
	checkWriteAuthority();
	setNameBasePrefixCodePrivate(value);
    }
    @Override
    void setNameBasePrefixCodeUnprotected(int value) {setNameBasePrefixCodePrivate(value);}
    /**
     * Returns the primitive type name code, or -1 when bit 0x80 of the second flag byte is set;
     * the three optional fields before it are skipped according to the first byte.
     */
    private int getPrimitiveTypeNameCodePrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	// The mask is cast to byte so both sides sign-extend alike, and the test is true exactly when
	// the top bit of the second flag byte is set.
	if ((data[start + 1] & (byte)0x80) != 0) {
	    return -1; // PrimitiveTypeNameCode
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	if ((data[start] & (byte)0x4) == 0) {
	    pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	}
	if ((data[start] & (byte)0x2) == 0) {
	    pos += packedIntLen(data, pos); // NameBasePrefixCode
	}
	assert (pos < end);
        return unpackInt(data, pos);
    }
    /**
     * Read-checked package-level entry for the primitive type name code.
     */
    @Override
    int getPrimitiveTypeNameCode() {
	checkReadAuthority();
	return getPrimitiveTypeNameCodePrivate();
    }
    private int getPrimitiveTypeNameCodeUnprotected() { return getPrimitiveTypeNameCodePrivate(); }
    /**
     * Sets or removes the primitive type name code, with bit 0x80 of the second flag byte as its
     * absent marker.
     */
    private void setPrimitiveTypeNameCodePrivate(int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	// Clearing uses the byte-cast complement, so AttrTypeInternal in the low nibble and the other
	// bits stay as they were.
	if ((data[start + 1] & (byte)0x80) != 0) {
	    data[start + 1] &= (byte)~0x80; // PrimitiveTypeNameCode
	} else {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    if ((data[start] & (byte)0x2) == 0) {
		pos += packedIntLen(data, pos); // NameBasePrefixCode
	    }
	    valOffset = pos;
	    assert (valOffset < end);
	    oldlen = packedIntLen(data, valOffset);
	}
	// -1 sets the absent bit back and drops the stored bytes, as with the name codes.
	if (value == -1) {
	    data[start + 1] |= 0x80;
	    if (oldlen != 0) {
		shrinkObject(data, slot, valOffset, oldlen);
	    }
	    return;
	}
	if (valOffset == 0) {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    if ((data[start] & (byte)0x2) == 0) {
		pos += packedIntLen(data, pos); // NameBasePrefixCode
	    }
	    valOffset = pos;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	packInt(data, valOffset, value);
    }
    /**
     * Write-checked entry for the primitive type name code.
     */
    @Override
    void setPrimitiveTypeNameCode(int value) {
	checkWriteAuthority();
	setPrimitiveTypeNameCodePrivate(value);
    }private void setPrimitiveTypeNameCodeUnprotected(int value) {setPrimitiveTypeNameCodePrivate(value);}
    /**
     * Returns the type name code, or -1 when bit 0x40 of the second flag byte is set; it follows
     * the primitive type code, so every earlier optional field is skipped first.
     */
    private int getTypeNameCodePrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	if ((data[start + 1] & (byte)0x40) != 0) {
	    return -1; // TypeNameCode
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	if ((data[start] & (byte)0x4) == 0) {
	    pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	}
	if ((data[start] & (byte)0x2) == 0) {
	    pos += packedIntLen(data, pos); // NameBasePrefixCode
	}
	// The primitive type code's bytes are skipped only when bit 0x80 is clear.
	if ((data[start + 1] & (byte)0x80) == 0) {
	    pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	}
	assert (pos < end);
        return unpackInt(data, pos);
    }
    /**
     * Read-checked entry for the type name code.
     */
    @Override
    int getTypeNameCode() {
	checkReadAuthority();
	return getTypeNameCodePrivate();
    }
    @Override
    int getTypeNameCodeUnprotected() { return getTypeNameCodePrivate(); }
    /**
     * Inserts, updates or removes the type name code, keyed on bit 0x40 of the second byte; the
     * same bit in the first byte is ReadOnly, so the byte index matters.
     */
    private void setTypeNameCodePrivate(int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	// Clearing the absent bit first turns an insert into a resize from zero bytes.
	if ((data[start + 1] & (byte)0x40) != 0) {
	    data[start + 1] &= (byte)~0x40; // TypeNameCode
	} else {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    if ((data[start] & (byte)0x2) == 0) {
		pos += packedIntLen(data, pos); // NameBasePrefixCode
	    }
	    if ((data[start + 1] & (byte)0x80) == 0) {
		pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	    }
	    valOffset = pos;
	    assert (valOffset < end);
	    oldlen = packedIntLen(data, valOffset);
	}
	// Removal marks the field absent in byte start+1 and cuts the old bytes.
	if (value == -1) {
	    data[start + 1] |= 0x40;
	    if (oldlen != 0) {
		shrinkObject(data, slot, valOffset, oldlen);
	    }
	    return;
	}
	if (valOffset == 0) {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    if ((data[start] & (byte)0x2) == 0) {
		pos += packedIntLen(data, pos); // NameBasePrefixCode
	    }
	    if ((data[start + 1] & (byte)0x80) == 0) {
		pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	    }
	    valOffset = pos;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	packInt(data, valOffset, value);
    }
    /**
     * Write-checked entry for the type name code.
     */
    @Override
    void setTypeNameCode(int value) {
	checkWriteAuthority();
	setTypeNameCodePrivate(value);
    }
    @Override
    void setTypeNameCodeUnprotected(int value) {setTypeNameCodePrivate(value);}
    /**
     * Returns the PSVI value, the last numeric field before the strings, or 0 when bit 0x20 of the
     * second byte is set. Unlike the code fields, its absence is reported as 0, not -1.
     */
    private int getPSVIPropertiesPrivate() {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	if ((data[start + 1] & (byte)0x20) != 0) {
	    // 0 stands for absent here, which is also what new records report, since createDomAttr
	    // sets this bit.
	    return 0; // PSVIProperties
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	if ((data[start] & (byte)0x4) == 0) {
	    pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	}
	if ((data[start] & (byte)0x2) == 0) {
	    pos += packedIntLen(data, pos); // NameBasePrefixCode
	}
	if ((data[start + 1] & (byte)0x80) == 0) {
	    pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	}
	if ((data[start + 1] & (byte)0x40) == 0) {
	    pos += packedIntLen(data, pos); // TypeNameCode
	}
	assert (pos < end);
        return unpackInt(data, pos);
    }
    /**
     * Read-checked entry for the PSVI value.
     */
    @Override
    int getPSVIProperties() {
	checkReadAuthority();
	return getPSVIPropertiesPrivate();
    }
    private int getPSVIPropertiesUnprotected() { return getPSVIPropertiesPrivate(); }
    /**
     * Stores the PSVI value with 0 meaning remove, so 0 is never written as bytes; any other
     * value, -1 included, is stored.
     */
    private void setPSVIPropertiesPrivate(int value) {
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int oldlen = 0;
	int valOffset = 0;
	if ((data[start + 1] & (byte)0x20) != 0) {
	    data[start + 1] &= (byte)~0x20; // PSVIProperties
	} else {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    if ((data[start] & (byte)0x2) == 0) {
		pos += packedIntLen(data, pos); // NameBasePrefixCode
	    }
	    if ((data[start + 1] & (byte)0x80) == 0) {
		pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	    }
	    if ((data[start + 1] & (byte)0x40) == 0) {
		pos += packedIntLen(data, pos); // TypeNameCode
	    }
	    valOffset = pos;
	    assert (valOffset < end);
	    oldlen = packedIntLen(data, valOffset);
	}
	// Example: setting 0 on a record holding a 2-byte value sets bit 0x20 and shrinks the record
	// by 2.
	if (value == 0) {
	    data[start + 1] |= 0x20;
	    if (oldlen != 0) {
		shrinkObject(data, slot, valOffset, oldlen);
	    }
	    return;
	}
	if (valOffset == 0) {
	    int pos = start;
	    pos += 2; // firstpart
	    pos += packedLongLen(data, pos); // OwnerDomElement
	    if ((data[start] & (byte)0x8) == 0) {
		pos += packedLongLen(data, pos); // NextAttr
	    }
	    pos += packedIntLen(data, pos); // NameBasePostfixCode
	    if ((data[start] & (byte)0x4) == 0) {
		pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	    }
	    if ((data[start] & (byte)0x2) == 0) {
		pos += packedIntLen(data, pos); // NameBasePrefixCode
	    }
	    if ((data[start + 1] & (byte)0x80) == 0) {
		pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	    }
	    if ((data[start + 1] & (byte)0x40) == 0) {
		pos += packedIntLen(data, pos); // TypeNameCode
	    }
	    valOffset = pos;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
	    shrinkObject(data, slot, valOffset, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, valOffset, len - oldlen)) {
	    int relative = valOffset - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    valOffset = start + relative;
	}
	packInt(data, valOffset, value);
    }
    /**
     * Write-checked entry for the PSVI value.
     */
    @Override
    void setPSVIProperties(int value) {
	checkWriteAuthority();
	setPSVIPropertiesPrivate(value);
    }private void setPSVIPropertiesUnprotected(int value) {setPSVIPropertiesPrivate(value);}
    /**
     * Returns one entry of the stored string list by index. It walks past every numeric field to
     * where the string data starts, then reads either the inline encoding up to the record's end
     * or, when that region is an 8-byte big-string id, the matching entry of the list stored
     * outside the record.
     */
    private String getAttrValuePrivate(int index) {
	
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	if ((data[start] & (byte)0x4) == 0) {
	    pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	}
	if ((data[start] & (byte)0x2) == 0) {
	    pos += packedIntLen(data, pos); // NameBasePrefixCode
	}
	if ((data[start + 1] & (byte)0x80) == 0) {
	    pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	}
	if ((data[start + 1] & (byte)0x40) == 0) {
	    pos += packedIntLen(data, pos); // TypeNameCode
	}
	if ((data[start + 1] & (byte)0x20) == 0) {
	    pos += packedIntLen(data, pos); // PSVIProperties
	}
	// AttrValue
	if (data[pos] == 0 && end > pos) {
	    // A region starting with a 0 byte is read as a big-string id, and the assertion checks
	    // that it is 8 bytes long.
	    assert (end - pos == 8);
	    // Only the requested index is unpacked from the list the id names.
	    long pageid = getBigStringId(data, pos);
	    return unpackBigStringListPart(getSession(), pageid, index);
	}
	// Inline case: the strings are encoded between pos and end, and readStringByIndex picks the
	// entry at index.
	return com.minetra.kernel.Page.readStringByIndex(data, pos, end, index);
    }
    /**
     * Read-checked access to one value entry.
     */
    String getAttrValue(int index) {
	checkReadAuthority();
	return getAttrValuePrivate(index);
    }private String getAttrValueUnprotected(int index) { return getAttrValuePrivate(index); }
    /**
     * Replaces the whole string list. Any existing big-string storage is deleted first, the value
     * region is resized from its old length (everything up to the record end) to the new encoded
     * length or to 8 bytes, and then the strings or a fresh big-string id are written.
     */
    private void setAttrValuePrivate(String[] values) {
	// The interrupt check runs before the record or any big-string storage is changed.
	checkInterrupt();
	com.minetra.kernel.Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadWrite();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	int pos = start;
	pos += 2; // firstpart
	pos += packedLongLen(data, pos); // OwnerDomElement
	if ((data[start] & (byte)0x8) == 0) {
	    pos += packedLongLen(data, pos); // NextAttr
	}
	pos += packedIntLen(data, pos); // NameBasePostfixCode
	if ((data[start] & (byte)0x4) == 0) {
	    pos += packedIntLen(data, pos); // NameBaseNamespaceURICode
	}
	if ((data[start] & (byte)0x2) == 0) {
	    pos += packedIntLen(data, pos); // NameBasePrefixCode
	}
	if ((data[start + 1] & (byte)0x80) == 0) {
	    pos += packedIntLen(data, pos); // PrimitiveTypeNameCode
	}
	if ((data[start + 1] & (byte)0x40) == 0) {
	    pos += packedIntLen(data, pos); // TypeNameCode
	}
	if ((data[start + 1] & (byte)0x20) == 0) {
	    pos += packedIntLen(data, pos); // PSVIProperties
	}
	// AttrValue
	int oldlen = end - pos;
	// The current value region runs from pos to the record end; a leading 0 with data present
	// marks a big-string id to free.
	if (data[pos] == 0 && oldlen > 0) {
	    assert (oldlen == 8) : oldlen;
	    long pageid = getBigStringId(data, pos);
	    // Freed before the resize, because the id bytes are cut or overwritten below.
	    deleteBigString(getSession(), getOwnerId(), pageid);
	}
	// Same half-page rule as createDomAttr: with a 4096-byte page, 2100 encoded bytes become an
	// 8-byte id.
	int len = com.minetra.kernel.Page.encodedStringsLength(values);
	boolean bigString = len > getPageSize()/2;
	if (bigString) {
	    len = 8; // bigstring
	}
	// Resize example: 40 inline bytes replaced by 25 shrink by 15; replaced by an 8-byte id they
	// shrink by 32.
	if (len < oldlen) {
	    shrinkObject(data, slot, pos, oldlen - len);
	} else if (len > oldlen && enlarge(data, slot, pos, len - oldlen)) {
	    int relative = pos - start;
	    slotpage = getPage();
	    data = slotpage.getDataReadWrite();
	    slot = getSlot();
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    if (end <= start) {
	        throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    }
	    if (data[start] <= -127) {
	        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	        assert (end > start);
	    }
	    // pos is rebuilt from its distance to start after re-resolving the record.
	    pos = start + relative;
	}
	if (bigString) {
	    long stringId = packBigStringList(getSession(), getOwnerId(), values);
	    // The array is fetched again from slotpage after packBigStringList, before the id is
	    // written.
	    data = slotpage.getDataReadWrite();
	    this.setBigStringId(data, pos, stringId);
	} else {
	    // Inline strings are encoded at pos and fill the len bytes sized above.
	    com.minetra.kernel.Page.writeStrings(data, pos, values);
	}
    }
    /**
     * Write-checked replacement of the whole value list.
     */
    void setAttrValue(String[] values) {
	checkWriteAuthority();
	setAttrValuePrivate(values);
    }private void setAttrValueUnprotected(String[] values) {setAttrValuePrivate(values);}

    /**
     * Builds a view of this same record for another session: the page is flushed, the page with
     * the same id is opened in session, and a DomAttr is made on the same slot. No record bytes
     * are copied here.
     */
    @Override
    public DomAttr cloneObjectTo(com.minetra.kernel.Session session) {
	com.minetra.kernel.Page origPage = getPage();
	origPage.flush();
	com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
	return new DomAttr(clonePage, getSlot());
    }

    /**
     * Resumes serializing a record after its NextAttr field, writing the remaining numeric fields
     * as raw packed bytes and then the values. It works on the resolved page and on the start, end
     * and resume position captured by serializeFields.
     */
    private class SerializerContinuationNextAttr extends com.minetra.core.FieldSerializerContinuation {
	SerializerContinuationNextAttr(com.minetra.kernel.Page slotpage, int start, int end, int pos, com.minetra.core.SerialFrame next) {
	    super(slotpage, start, end, pos, next);
	}
	@Override
	protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws java.io.IOException {
	    // The byte array is taken from slotpage when this step runs, not when the frame was built.
	    byte data[] = slotpage.getDataReadOnly();
	    assert (fs < end);
	    // The postfix code has no absent bit, so its packed bytes are always copied.
	    int len = packedIntLen(data, fs);
	    serializer.writeRawBytes(data, fs, len);
	    fs += len;
	    // Each optional field is copied only when its absent bit is clear, in layout order, so the
	    // reader can follow the flag bytes written earlier.
	    if ((data[start] & (byte)0x4) == 0) { // NameBaseNamespaceURICode
	        assert (fs < end);
	        int len1 = packedIntLen(data, fs);
	        serializer.writeRawBytes(data, fs, len1);
	        fs += len1;
	    }
	    if ((data[start] & (byte)0x2) == 0) { // NameBasePrefixCode
	        assert (fs < end);
	        int len1 = packedIntLen(data, fs);
	        serializer.writeRawBytes(data, fs, len1);
	        fs += len1;
	    }
	    // PrimitiveTypeNameCode
	    if ((data[start + 1] & (byte)0x80) == 0) { // PrimitiveTypeNameCode
	        assert (fs < end);
	        int len1 = packedIntLen(data, fs);
	        serializer.writeRawBytes(data, fs, len1);
	        fs += len1;
	    }
	    // TypeNameCode
	    if ((data[start + 1] & (byte)0x40) == 0) { // TypeNameCode
	        assert (fs < end);
	        int len1 = packedIntLen(data, fs);
	        serializer.writeRawBytes(data, fs, len1);
	        fs += len1;
	    }
	    // PSVIProperties
	    if ((data[start + 1] & (byte)0x20) == 0) { // PSVIProperties
	        assert (fs < end);
	        int len1 = packedIntLen(data, fs);
	        serializer.writeRawBytes(data, fs, len1);
	        fs += len1;
	    }
	    // AttrValue
	    int len1 = end - fs;
	    // A 0 first byte with data present is an 8-byte big-string id; the whole list behind it is
	    // written in place of the id, while inline strings go out through writeBytes.
	    if (data[fs] == 0 && len1 > 0) {
		assert (len1 == 8) : len1;
		long pageid = getBigStringId(data, fs);
		serializeBigStringList(getSession(), serializer, pageid);
	    } else {
		serializer.writeBytes(data, fs, len1);
	    }
	    fs += len1;
	    // After this record's bytes are out, serializePostProcess runs and the stack is returned
	    // unchanged.
	    serializePostProcess(serializer);
	    return stack;
	}
    }
    /**
     * Starts serializing this record: both flag bytes are written, the owner reference is skipped
     * without being written, and a continuation for the rest is pushed. When a next attribute
     * exists, an ObjectSerializeStep for it is pushed above that continuation.
     */
    @Override
    protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws java.io.IOException {
	com.minetra.kernel.Page slotpage = getPage();
	byte data[] = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
	if (data[start] <= -127) {
	    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
	    offset = getOffset(data, slot);
	    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
	    assert (end > start);
	}
	// The flag bytes are written verbatim, so the reader gets the absent bits that decide which
	// later fields follow.
	int pos = start;
	// firstpart
	int flag = data[pos]; serializer.writeByte((byte)flag); pos++;
	// firstpart
	flag = data[pos]; serializer.writeByte((byte)flag); pos++;
	// OwnerDomElement
	{ long packed = unpackLong(data, pos); pos += packedLongLen(packed); }
	// NextAttr
	if ((data[start] & (byte)0x8) == 0) {
	    // The link is decoded and its width skipped so the continuation resumes at the postfix
	    // code.
	    long packed = unpackLong(data, pos); pos += packedLongLen(packed);
	    {
	        long diff = getRelDiff(packed);
	        long id = getPageAndSlot() + diff;
	        com.minetra.kernel.Page idpage = getPageFromPS(id);
	        int idslot = getSlotFromPS(id);
	        DomAttr attrValue = DomAttr.newDomAttr(idpage, idslot);
	        // The continuation is pushed first and the step for the linked attribute after it,
	        // putting the linked attribute on top of the stack.
	        stack = new SerializerContinuationNextAttr(slotpage, start, end, pos, stack);
	        stack = new com.minetra.core.ObjectSerializeStep(attrValue, stack);
	    }
	} else {
	    // Without a link only the continuation is pushed, resuming right after the owner
	    // reference.
	    stack = new SerializerContinuationNextAttr(slotpage, start, end, pos, stack);
	}
	return stack;
    }

    /**
     * Finishes a record created by deserializeFields: it sets the next-attribute link if one was
     * read, then reads the postfix code, each optional code whose absent bit is clear in flags,
     * and the string list, storing each through the unprotected setters.
     */
    private class DeserializerContinuationNextAttr extends com.minetra.core.DeserializeStep {
	/**
	 * The DomAttr filled by the ObjectDeserializeStep above this frame, or null when there is
	 * nothing to link.
	 */
	private final DomAttr value;
	/**
	 * The two flag bytes as read from the stream; they decide which optional codes are read.
	 */
	private final byte[] flags;
	DeserializerContinuationNextAttr(DomAttr value, byte flags[], com.minetra.core.DeserializeStep stack) {
	    super(stack);
	    this.value = value;
	    this.flags = flags;
	}
	@Override
	protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws java.io.IOException {
	    // The link is set before the later fields are written.
	    if (value != null) {
		setNextAttrUnprotected(value);
	    }
	    { int value = deserializer.readInt(); setNameBasePostfixCodeUnprotected(value); }
	    // Reads follow the record's field order, and each setter resizes the one byte reserved for
	    // its field.
	    if ((flags[0] & (byte)0x4) == 0) { // NameBaseNamespaceURICode
		{ int other = deserializer.readInt(); setNameBaseNamespaceURICodeUnprotected(other); }
	    }
	    if ((flags[0] & (byte)0x2) == 0) { // NameBasePrefixCode
		{ int other = deserializer.readInt(); setNameBasePrefixCodeUnprotected(other); }
	    }
	    if ((flags[1] & (byte)0x80) == 0) { // PrimitiveTypeNameCode
		{ int other = deserializer.readInt(); setPrimitiveTypeNameCodeUnprotected(other); }
	    }
	    if ((flags[1] & (byte)0x40) == 0) { // TypeNameCode
		{ int other = deserializer.readInt(); setTypeNameCodeUnprotected(other); }
	    }
	    if ((flags[1] & (byte)0x20) == 0) { // PSVIProperties
		{ int other = deserializer.readInt(); setPSVIPropertiesUnprotected(other); }
	    }
	    { String values[] = deserializer.readStringArray(); setAttrValueUnprotected(values); }
	    // Post-processing runs once every field is stored.
	    deserializePostProcess(deserializer);
	    return stack;
	}
    }
    /**
     * Reads the two flag bytes, allocates a record with one reserved byte per present field,
     * copies the flags in, and binds this object to the new page and slot. Field values are filled
     * in later by the continuation, and a linked next attribute, when present, is read through an
     * ObjectDeserializeStep pushed on top.
     */
    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws java.io.IOException {
	// Two flag bytes, matching the two serializeFields writes first.
	int numflags = 2;
	byte[] flags = new byte[numflags];
	for (int i = 0; i < numflags; i++){ flags[i] = deserializer.readByte(); }
	com.minetra.kernel.Session session = deserializer.getSession();
	// Minimum size: the flags plus one byte per present field. For example NextAttr, namespace and
	// prefix present with both type codes and PSVI absent give 2+1+1+1+1+1 = 7; the string region
	// starts empty.
	int len = 2/*firstpart*/;
	len += 1; // OwnerDomElement
	if ((flags[0] & (byte)0x8) == 0) { // NextAttr
	    len += 1; // NextAttr
	}
	len += 1; // NameBasePostfixCode
	if ((flags[0] & (byte)0x4) == 0) { // NameBaseNamespaceURICode
	    len += 1; // NameBaseNamespaceURICode
	}
	if ((flags[0] & (byte)0x2) == 0) { // NameBasePrefixCode
	    len += 1; // NameBasePrefixCode
	}
	if ((flags[1] & (byte)0x80) == 0) { // PrimitiveTypeNameCode
	    len += 1; // PrimitiveTypeNameCode
	}
	if ((flags[1] & (byte)0x40) == 0) { // TypeNameCode
	    len += 1; // TypeNameCode
	}
	if ((flags[1] & (byte)0x20) == 0) { // PSVIProperties
	    len += 1; // PSVIProperties
	}
	// The new record goes into the page space of the deserializer's current owner.
	com.minetra.core.StoredObject owner = deserializer.currentOwner();
	long ps = allocateObject(session, owner.getPageid(), len);
	com.minetra.kernel.Page page = getPageFromPS(session, ps);
	int slot = getSlotFromPS(ps);
	byte data[] = page.getDataReadWrite();
	int offset = getOffset(data, slot);
	int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
	// Copying the flags first makes every present field count as present, so the later setters
	// resize the reserved bytes instead of inserting fields.
	for (int i=0; i<numflags; i++){ data[start + i] = flags[i]; }
	// Binds this object to the new record so the continuation's setters write into it.
	setPageAndSlot(page, slot);
	if ((flags[0] & (byte)0x8) == 0) { // NextAttr
	    // A type byte precedes the linked object; -128 leads to a continuation with nothing to
	    // link.
	    int type = deserializer.readByte();
	    if (type == -128) {
		stack = new DeserializerContinuationNextAttr(null, flags, stack);
	    } else {
		DomAttr value = null;
		// newDomAttr ignores both type and the null page. The returned object is handed to the
		// ObjectDeserializeStep pushed on top.
		value = newDomAttr(null, 0, type);
		// The object step goes on top of the continuation that later links this DomAttr into the
		// record.
		stack = new DeserializerContinuationNextAttr(value, flags, stack);
		stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
	    }
	} else {
	    // No NextAttr in the flags: only the continuation is pushed and the field stays absent.
	    stack = new DeserializerContinuationNextAttr(null, flags, stack);
	}
	return stack;
    }
    /**
     * Adds the two object references held in the record, the owner element and the next attribute,
     * through addReference, then lets addNonXodObjectReferences add any others. The numeric codes
     * and string values are not references.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {

        // field OwnerDomElement
        {
            // The unprotected getter skips the read-authority check during the walk; a stored 0
            // comes back as null.
            final DomElement object = getOwnerDomElementUnprotected();
            addReference(seen, objectsToProcess, object);
        }

        // field NextAttr
        {
            // Null when bit 0x8 marks the link absent.
            final DomAttr object = getNextAttrUnprotected();
            addReference(seen, objectsToProcess, object);
        }

        // NameBasePostfixCode NameBaseNamespaceURICode NameBasePrefixCode PrimitiveTypeNameCode TypeNameCode PSVIProperties
        // are not references.

        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
