/*
 * Stores one node of a path-index specification as a variable-length record in a page slot and
 * gives typed access to its fields. Two flag bytes head the record. They hold four booleans plus
 * one absence bit per optional field, and each accessor finds its field by walking the packed
 * fields in a fixed order and skipping the absent ones. Setters resize the record in place with
 * shrinkObject or enlarge, and resolve the slot again, including forwarding, whenever enlarge
 * returns true. References to other stored objects are kept as encoded page-and-slot differences
 * from this record. Strings longer than a third of a page live in separate big-string storage,
 * with only an 8-byte id kept inline. Serialization and deserialization walk the fields in the
 * same order through chained continuation steps, so a referenced object is handled before the
 * fields that follow it.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no fields of its own; an instance is a handle naming a page and slot through
 * StoredObject, and every accessor reads the record bytes again from the page, so no field value
 * is cached between calls.
 */
abstract class PISpecNodeStore extends StoredObject {
    /**
     * Construct a StoredObject by passing the corresponding Page and slot number.
     *
     * @param p    the page on which the slot is found.
     * @param slot the slot number within the page.
     */
    PISpecNodeStore(Page p, int slot) {
        super(p, slot);
    }

    /**
     * Construct (or make proxy for) a PISpecNode object that keeps its data on a specific page.
     *
     * @param p    the page on which the slot is found.
     * @param slot the slot number within the page.
     */
    public static PISpecNode newPISpecNode(Page p, int slot) {
        // Wraps the given page and slot without reading them; an empty record is only detected
        // when an accessor later throws OBJECT_DEAD.
        return new PISpecNode(p, slot);
    }

    /**
     * Construct (or make proxy for) a PISpecNode object that keeps its data on a specific page.
     *
     * @param p    the page on which the slot is found.
     * @param slot the slot number within the page.
     * @param type The expected type to be found in the slot.
     */
    public static PISpecNode newPISpecNode(Page p, int slot, int type) {
        // The deserializer calls this with a null page and slot 0 to get an unbound handle, which
        // deserializeFields later attaches to a newly allocated slot through setPageAndSlot; the
        // type argument does not affect the result.
        return new PISpecNode(p, slot);
    }

    /**
     * A factory method for creating a PISpecNode object.
     */
    public static PISpecNode createPISpecNode(DomLibraryChild owner, boolean IsDescendant, boolean IsSelfAxis, boolean IsAttribute, boolean IsMetadata, int FirstChildValue, int NextSiblingValue, int FirstChildStep, int NextSiblingStep, int NumNextInStorage, int Type, int Cardinality, String URI, String Localname) {

        // The owner's session supplies the page size that sets the big-string limit and is passed
        // on to allocateObject and packBigString.
        Session session = owner.getSession();

        // Compute length of object.

        int len = 2; // two flag bytes
        // Offsets are relative to the record start and follow the order the readers skip through;
        // for example, if FirstChildValue 7 packs into one byte and NextSiblingValue is 0,
        // offsetFirstChildValue is 2 and offsetNextSiblingValue and offsetFirstChildStep are both
        // 3, because a zero int takes no bytes.
        int offsetFirstChildValue = len;
        if (FirstChildValue != 0)
            len += packedIntLen(FirstChildValue);
        int offsetNextSiblingValue = len;
        if (NextSiblingValue != 0)
            len += packedIntLen(NextSiblingValue);
        int offsetFirstChildStep = len;
        if (FirstChildStep != 0)
            len += packedIntLen(FirstChildStep);
        int offsetNextSiblingStep = len;
        if (NextSiblingStep != 0)
            len += packedIntLen(NextSiblingStep);
        int offsetNumNextInStorage = len;
        // NumNextInStorage has no absence bit, so it is counted even when it is 0, and every
        // reader skips it without testing a flag.
        len += packedIntLen(NumNextInStorage);
        int offsetNextInStorage = len;
        // A new record never holds a NextInStorage reference, because its absence bit is set
        // below, so Type starts exactly where that reference would have been.
        int offsetType = len;
        if (Type != 0)
            len += packedIntLen(Type);
        int offsetFullTextInfo = len;
        // FullTextInfo is likewise absent in a new record, so Cardinality follows Type directly.
        int offsetCardinality = len;
        if (Cardinality != 0)
            len += packedIntLen(Cardinality);
        int offsetURI = len;
        int lengthURI = 0;
        boolean bigURI = false;
        int offsetlengthURI = len;
        // URI is laid out as a packed length followed by the body, so offsetlengthURI marks the
        // prefix and offsetURI is moved past it once the prefix width is known.
        if (URI != null) {
            lengthURI = Page.encodedLength(URI);
            // An encoded URI longer than a third of the page is replaced inline by an 8-byte
            // big-string id; with an 8192-byte page the limit is 2730, so a 3000-byte URI takes
            // only the prefix plus 8 bytes here.
            if (lengthURI > session.getPageSize() / 3) {
                bigURI = true;
                lengthURI = 8;
            }
            len += packedIntLen(lengthURI);
            offsetURI = len;
            len += lengthURI;
        }
        int offsetLocalname = len;
        int lengthLocalname = 0;
        boolean bigLocalname = false;
        // Localname has no length prefix: readers take everything from its offset to the record
        // end, so it must stay the last field of the record.
        if (Localname != null) {
            lengthLocalname = Page.encodedLength(Localname);
            if (lengthLocalname > session.getPageSize() / 3) {
                bigLocalname = true;
                lengthLocalname = 8;
            }
            // Only the body, or the 8-byte id for a big name, is counted for Localname; len is now
            // the exact size the record needs.
            len += lengthLocalname;
        }

        // allocateObject is given the owner's page id and the exact length, and returns one
        // combined page-and-slot value that the next two helpers split apart.
        long pageAndSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);
        byte[] bytes = page.getDataReadWrite();
        final int offset = getOffset(bytes, slot);
        // The slot directory entry at offset holds the record start, to which every offset
        // computed above is added.
        int start = Page.readUnsignedShort(bytes, offset);
        // Byte 0 starts from zero, so its top bit stays clear and a live record can never show the
        // negative forwarding markers -128 or -127 that the accessors test for.
        bytes[start + 0] = 0; // tag
        bytes[start + 0] |= (IsDescendant ? 1 : 0) << 6; // IsDescendant
        bytes[start + 0] |= (IsSelfAxis ? 1 : 0) << 5; // IsSelfAxis
        bytes[start + 0] |= (IsAttribute ? 1 : 0) << 4; // IsAttribute
        // Byte 1 holds the abstract-type tag in bit 0 and IsMetadata in bit 3; its other bits mark
        // NextInStorage (0x80), Type (0x40), URI (0x20), Localname (0x10), FullTextInfo (0x04) and
        // Cardinality (0x02) as absent.
        bytes[start + 1] = 0x01; // abstractType tag
        bytes[start + 1] |= (IsMetadata ? 1 : 0) << 3; // IsMetadata
        // Each zero int sets its absence bit in byte 0 (0x8, 0x4, 0x2, 0x1) instead of taking
        // bytes, which matches the length computed above; a nonzero value is packed at its
        // precomputed offset.
        if (FirstChildValue == 0) {
            bytes[start + 0] |= 8; // no data
        } else {
            packInt(bytes, start + offsetFirstChildValue, FirstChildValue);
        }
        if (NextSiblingValue == 0) {
            bytes[start + 0] |= 4; // no data
        } else {
            packInt(bytes, start + offsetNextSiblingValue, NextSiblingValue);
        }
        if (FirstChildStep == 0) {
            bytes[start + 0] |= 2; // no data
        } else {
            packInt(bytes, start + offsetFirstChildStep, FirstChildStep);
        }
        if (NextSiblingStep == 0) {
            bytes[start + 0] |= 1; // no data
        } else {
            packInt(bytes, start + offsetNextSiblingStep, NextSiblingStep);
        }
        // NumNextInStorage is packed at its offset whatever its value, since readers always expect
        // its bytes.
        packInt(bytes, start + offsetNumNextInStorage, NumNextInStorage);
        // Every new record starts without a NextInStorage reference; it can be added later through
        // setNextInStorage, which inserts the encoded difference and grows the record.
        bytes[start + 1] |= 0x80; // NextInStorage (empty value)
        if (Type == 0)
            bytes[start + 1] |= 0x40; // no data
        else
            packInt(bytes, start + offsetType, Type);
        // FullTextInfo is marked absent in the same way, so a full-text spec can only be attached
        // later through setFullTextInfo.
        bytes[start + 1] |= 0x04; // FullTextInfo (empty value)
        if (Cardinality == 0)
            bytes[start + 1] |= 0x02; // no data
        else
            packInt(bytes, start + offsetCardinality, Cardinality);
        // A null URI sets 0x20 and leaves no bytes, so Localname starts at offsetURI, which still
        // equals offsetlengthURI in that case.
        if (URI == null) {
            bytes[start + 1] |= 0x20; // no data
        } else {
            // The prefix is written before the body; for a big URI it holds 8, the size of the id
            // stored in place of the text.
            packInt(bytes, start + offsetlengthURI, lengthURI);
            if (bigURI) {
                long ownerId = owner.getPageid();
                // packBigString stores the text under the owner's page id and returns its id; the
                // page bytes are then fetched again so the id goes into the array the page now
                // returns, not one taken before that call.
                long stringId = packBigString(session, ownerId, URI);
                bytes = page.getDataReadWrite();
                setBigStringId(bytes, start + offsetURI, stringId);
            } else
                Page.writeString(bytes, start + offsetURI, URI);
        }
        if (Localname == null) {
            bytes[start + 1] |= 0x10; // no data
        } else {
            // A big Localname is stored like a big URI, as an 8-byte id whose first byte is zero,
            // which is how the readers tell an id from inline text.
            if (bigLocalname) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, Localname);
                bytes = page.getDataReadWrite();
                setBigStringId(bytes, start + offsetLocalname, stringId);
            } else
                Page.writeString(bytes, start + offsetLocalname, Localname);
        }

        // The returned handle points at the new slot; this method does not link the node to any
        // other node.
        return new PISpecNode(page, slot);
    }

    /**
     * The owner is taken to be slot 0 of the page whose id getOwnerId returns.
     */
    DomLibraryChild getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    // IsDescendant:boolean
    boolean getIsDescendant() {
        // Booleans take no bytes of their own: IsDescendant is bit 0x40 of flag byte 0, read once
        // the record has been located.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // The slot directory keeps the record end two bytes before the start entry; a record whose
        // end is not past its start is treated as deleted and reported as OBJECT_DEAD with the
        // class name, page id and slot.
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            // A -128 marker is followed by an encoded relative difference, decoded with getRelDiff
            // and added to this handle's own page-and-slot; the other marker, -127, takes the
            // target from getForwardedOid.
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            // The target record is read directly after this one hop; with assertions enabled, the
            // slot bound and end > start confirm that it is live.
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 0;
        // Returns whether bit 6 is set, as createPISpecNode wrote it from the IsDescendant
        // argument.
        return (bytes[fs] & 0x40) != 0;
    }

    /**
     * Changes only bit 0x40 in place; a boolean never alters the record length, so no shrinking,
     * enlarging or second lookup is needed.
     */
    private void setIsDescendant(final boolean value) {
        Page slotpage = getPage();
        // The read-write view is taken first because the same array, or the forwarded page's
        // array, is modified at the end.
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 0;
        // OR sets the bit and AND with the inverted mask clears it, leaving the other booleans and
        // the absence bits in byte 0 as they were.
        if (value) {
            bytes[fs] |= 0x40;
        } else {
            bytes[fs] &= ~0x40;
        }
    }

    // IsSelfAxis:boolean
    boolean getIsSelfAxis() {
        // IsSelfAxis is bit 0x20 of byte 0; the record lookup, including the forwarding hop, is
        // the same as for IsDescendant.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 0;
        // Returns true only when bit 5 of byte 0 is set.
        return (bytes[fs] & 0x20) != 0;
    }

    /**
     * Flips bit 0x20 of byte 0 in place without resizing, after following any forwarding to where
     * the data really lives.
     */
    private void setIsSelfAxis(final boolean value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 0;
        // Only 0x20 changes here; the absence bits in the low nibble must stay intact, because
        // they decide where every packed field lies.
        if (value) {
            bytes[fs] |= 0x20;
        } else {
            bytes[fs] &= ~0x20;
        }
    }

    // IsAttribute:boolean
    boolean getIsAttribute() {
        // IsAttribute is bit 0x10 of byte 0, the last boolean before the four absence bits of the
        // leading int fields.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 0;
        // Returns true only when bit 4 of byte 0 is set.
        return (bytes[fs] & 0x10) != 0;
    }

    /**
     * Flips bit 0x10 of byte 0 in place; as with the other boolean setters there is no authority
     * check here.
     */
    private void setIsAttribute(final boolean value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 0;
        // Setting or clearing 0x10 leaves bits 0x8 to 0x1 untouched, so the positions of
        // FirstChildValue through NextSiblingStep do not change.
        if (value) {
            bytes[fs] |= 0x10;
        } else {
            bytes[fs] &= ~0x10;
        }
    }

    // IsMetadata:boolean
    boolean getIsMetadata() {
        // IsMetadata lives in byte 1 (bit 0x08), sharing that byte with the absence bits of the
        // later fields.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // fs points at flag byte 1 rather than byte 0, unlike the other three booleans.
        int fs = start + 1;
        return (bytes[fs] & 0x08) != 0;
    }

    /**
     * Only 0x08 of byte 1 may change here; the bits 0x80, 0x40, 0x20, 0x10, 0x04 and 0x02 decide
     * which later fields exist and must keep their values.
     */
    private void setIsMetadata(final boolean value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 1;
        if (value) {
            bytes[fs] |= 0x08;
        } else {
            bytes[fs] &= ~0x08;
        }
    }

    // FirstChildValue:primitive int
    private int getFirstChildValuePrivate() {
        // Every field getter starts with checkInterrupt before touching the page; the setters and
        // the boolean getters do not.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // An absent field reads back as 0, which is also how the setter stores 0, so a stored zero
        // and an absent field cannot be told apart.
        if ((bytes[start + 0] & 0x8) != 0)
            return 0;
        // FirstChildValue comes first in the layout, straight after the two flag bytes, so nothing
        // needs to be skipped.
        int fs = start + 2;
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Package-visible reader that checks read authority before reading; the Unprotected variant
     * reads without the check.
     */
    int getFirstChildValue() {
        checkReadAuthority();
        return getFirstChildValuePrivate();
    }

    private int getFirstChildValueUnprotected() {
        return getFirstChildValuePrivate();
    }

    /**
     * Rewrites the field in place: it measures the old packed length, removes the bytes when the
     * value becomes 0, and otherwise shrinks or enlarges the record by the difference before
     * packing the new value.
     */
    private void setFirstChildValuePrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // oldlen and fieldOffset stay 0 while the field is absent; 0 can mark 'not located'
        // because any field lies at least two bytes past start.
        int oldlen = 0;
        int fieldOffset = 0;
        // The absence bit is cleared first; if the new value is 0 the next block sets it again, so
        // setting 0 on an absent field leaves the record unchanged.
        if ((bytes[start + 0] & 0x8) != 0) {
            bytes[start + 0] &= ~0x8;
        } else {
            int fs = 2;
            fs = fs + start;
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedIntLen(bytes, fieldOffset);
        }
        // For 0 the field's bytes are removed and the bit alone records the value; shrinkObject is
        // skipped when the field was already absent.
        if (value == 0) {
            bytes[start + 0] |= 0x8; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // For a field that was absent, the insertion point is computed here; FirstChildValue is
        // always inserted at start + 2.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            fieldOffset = fs;
        }
        int len = packedIntLen(value);
        // For example, replacing a 1-byte packing with a 3-byte one enlarges the record by 2 bytes
        // at fieldOffset, going from 3 bytes to 1 shrinks it by 2, and equal lengths are
        // overwritten in place.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge is handled as a possible move of the record, so the
            // bytes, start and end held so far are dropped and the slot is resolved again,
            // including a forwarding hop.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                // The field's distance from the record start is kept so the same position can be
                // found in the relocated copy.
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                // The position is rebuilt from the new start; the gap made by enlarge is already
                // there, so packInt writes into space reserved for it.
                fieldOffset = start + relative;
            }
        }
        // packInt fills exactly packedIntLen(value) bytes, which is the space now at fieldOffset
        // after the resize.
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Write-checked entry point; the Unprotected version skips checkWriteAuthority and is the one
     * the deserializer calls.
     */
    private void setFirstChildValue(final int value) {
        checkWriteAuthority();
        setFirstChildValuePrivate(value);
    }

    private void setFirstChildValueUnprotected(final int value) {
        setFirstChildValuePrivate(value);
    }

    // NextSiblingValue:primitive int
    private int getNextSiblingValuePrivate() {
        // Reads NextSiblingValue, the second optional int, with the same lookup and forwarding as
        // the other getters.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // 0x4 of byte 0 is this field's absence bit; when set the getter returns 0 without reading
        // further.
        if ((bytes[start + 0] & 0x4) != 0)
            return 0;
        int fs = 2;
        fs = fs + start;
        // The field is found by skipping FirstChildValue's packed bytes when it exists; with a
        // 2-byte FirstChildValue it starts at start + 4, and with none at start + 2.
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Checked reader used by code in this package; it differs from the Unprotected variant only by
     * checkReadAuthority.
     */
    int getNextSiblingValue() {
        checkReadAuthority();
        return getNextSiblingValuePrivate();
    }

    private int getNextSiblingValueUnprotected() {
        return getNextSiblingValuePrivate();
    }

    /**
     * Uses the same resize procedure as setFirstChildValuePrivate; only the absence bit (0x4) and
     * the position after an existing FirstChildValue differ.
     */
    private void setNextSiblingValuePrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        if ((bytes[start + 0] & 0x4) != 0) {
            bytes[start + 0] &= ~0x4;
        } else {
            int fs = 2;
            fs = fs + start;
            // Because FirstChildValue comes before this field, a later change to FirstChildValue
            // shifts these bytes, which is why positions are recomputed on every call and never
            // kept.
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedIntLen(bytes, fieldOffset);
        }
        // Setting 0 removes the field's bytes and marks it absent; later fields move down by
        // oldlen bytes.
        if (value == 0) {
            bytes[start + 0] |= 0x4; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // An absent field is inserted right after FirstChildValue, or at start + 2 when that is
        // absent too.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
        }
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If the record moves while growing, the lookup is repeated and the field found again
            // by its distance from start.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Authority-checked setter; the deserializer uses setNextSiblingValueUnprotected instead.
     */
    private void setNextSiblingValue(final int value) {
        checkWriteAuthority();
        setNextSiblingValuePrivate(value);
    }

    private void setNextSiblingValueUnprotected(final int value) {
        setNextSiblingValuePrivate(value);
    }

    // FirstChildStep:primitive int
    private int getFirstChildStepPrivate() {
        // Reads FirstChildStep, the third optional int, after the usual lookup.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // 0x2 of byte 0 marks FirstChildStep absent, which reads as 0.
        if ((bytes[start + 0] & 0x2) != 0)
            return 0;
        int fs = 2;
        fs = fs + start;
        // Skips FirstChildValue and NextSiblingValue when present; with both present and one byte
        // each, FirstChildStep starts at start + 4.
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    int getFirstChildStep() {
        checkReadAuthority();
        return getFirstChildStepPrivate();
    }

    private int getFirstChildStepUnprotected() {
        return getFirstChildStepPrivate();
    }

    /**
     * Same procedure as the other int setters, with absence bit 0x2 and a position after the first
     * two ints.
     */
    private void setFirstChildStepPrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // A set 0x2 bit means there are no bytes to measure; clearing it prepares for insertion
        // unless the value turns out to be 0.
        if ((bytes[start + 0] & 0x2) != 0) {
            bytes[start + 0] &= ~0x2;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedIntLen(bytes, fieldOffset);
        }
        // A zero value removes the field, so NextSiblingStep and everything after it move down by
        // oldlen bytes.
        if (value == 0) {
            bytes[start + 0] |= 0x2; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // Insertion point for an absent FirstChildStep: after whichever of FirstChildValue and
        // NextSiblingValue exist.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
        }
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // Growing may move the record; the code then looks the slot up again and rebuilds
            // fieldOffset from the saved relative distance.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Write path checked by checkWriteAuthority.
     */
    private void setFirstChildStep(final int value) {
        checkWriteAuthority();
        setFirstChildStepPrivate(value);
    }

    private void setFirstChildStepUnprotected(final int value) {
        setFirstChildStepPrivate(value);
    }

    // NextSiblingStep:primitive int
    private int getNextSiblingStepPrivate() {
        // Reads NextSiblingStep, the last of the four optional ints in byte 0.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // 0x1 of byte 0 marks NextSiblingStep absent, which reads as 0.
        if ((bytes[start + 0] & 0x1) != 0)
            return 0;
        int fs = 2;
        fs = fs + start;
        // Three earlier ints may precede this field; for example, if all three are present with
        // packed lengths 1, 2 and 1, NextSiblingStep starts at start + 6.
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    int getNextSiblingStep() {
        checkReadAuthority();
        return getNextSiblingStepPrivate();
    }

    private int getNextSiblingStepUnprotected() {
        return getNextSiblingStepPrivate();
    }

    /**
     * Same resize procedure, with absence bit 0x1 and a position after the first three ints.
     */
    private void setNextSiblingStepPrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // Clearing 0x1 first and re-setting it for 0 keeps the bit consistent with whether bytes
        // exist.
        if ((bytes[start + 0] & 0x1) != 0) {
            bytes[start + 0] &= ~0x1;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedIntLen(bytes, fieldOffset);
        }
        // For 0, the field's bytes are removed and NumNextInStorage and later fields move down by
        // oldlen.
        if (value == 0) {
            bytes[start + 0] |= 0x1; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // An absent NextSiblingStep is inserted just before NumNextInStorage, after the earlier
        // ints that exist.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
        }
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // A possible move during enlarge is handled by looking the record up again and
            // rebuilding fieldOffset from the saved distance.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Write path checked by checkWriteAuthority.
     */
    private void setNextSiblingStep(final int value) {
        checkWriteAuthority();
        setNextSiblingStepPrivate(value);
    }

    private void setNextSiblingStepUnprotected(final int value) {
        setNextSiblingStepPrivate(value);
    }

    // NumNextInStorage:primitive int
    private int getNumNextInStoragePrivate() {
        // Reads NumNextInStorage, which unlike the four ints before it is always stored.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // No absence test: the position is start + 2 plus the lengths of whichever of the four
        // earlier ints exist, so with none present it is start + 2.
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    int getNumNextInStorage() {
        checkReadAuthority();
        return getNumNextInStoragePrivate();
    }

    private int getNumNextInStorageUnprotected() {
        return getNumNextInStoragePrivate();
    }

    /**
     * Unlike the other int setters there is no zero case: 0 is packed like any other value, and
     * the record is resized only when the packed length changes.
     */
    private void setNumNextInStoragePrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        // The field is always present, so its old length is read directly, without clearing a
        // flag.
        fieldOffset = fs;
        assert fieldOffset < end;
        oldlen = packedIntLen(bytes, fieldOffset);
        // Comparing packed lengths decides the resize; for example, going from a 1-byte to a
        // 2-byte packing enlarges the record by 1 byte.
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If enlarge reports a move, the slot is resolved again and the field found by its
            // distance from start.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Package-visible setter guarded by checkWriteAuthority.
     */
    void setNumNextInStorage(final int value) {
        checkWriteAuthority();
        setNumNextInStoragePrivate(value);
    }

    private void setNumNextInStorageUnprotected(final int value) {
        setNumNextInStoragePrivate(value);
    }


    // NextInStorage:PISpecNode
    private PISpecNode getNextInStoragePrivate() {
        // Reads the reference to another PISpecNode that follows NumNextInStorage in the record.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x80 of byte 1 set means no successor is stored; the getter then returns null
        // without decoding anything.
        if ((bytes[start + 1] & 0x80) != 0)
            return null;
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);

        // NumNextInStorage is always present, so its length is skipped without testing a flag,
        // leaving fs at the encoded difference.
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        assert fs < end;
        // Extract relative diff and calculate pageAndSlot of referenced object
        long d = unpackLong(bytes, fs);
        // The stored value is an encoded difference; getRelDiff turns it back into a signed offset
        // added to this handle's own page-and-slot, not to the forwarded copy's.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        // The target page is obtained through this handle's session; nothing checks that the
        // target slot is live until one of its accessors runs.
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Found relative referred object
        return PISpecNode.newPISpecNode(idpage, idslot);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority; addAllReferences uses the Unprotected
     * form.
     */
    PISpecNode getNextInStorage() {
        checkReadAuthority();
        return getNextInStoragePrivate();
    }

    private PISpecNode getNextInStorageUnprotected() {
        return getNextInStoragePrivate();
    }

    /**
     * Stores a reference as an encoded relative difference, so its size is measured with
     * packedLongLen rather than packedIntLen.
     */
    private void setNextInStoragePrivate(final PISpecNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // A set 0x80 bit means no difference bytes exist yet; clearing it prepares the slot for
        // insertion.
        if ((bytes[start + 1] & 0x80) != 0) {
            bytes[start + 1] &= ~0x80;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            fieldOffset = fs;
            assert fieldOffset < end;
            // The old length is measured as a packed long, matching how the difference was
            // written.
            oldlen = packedLongLen(bytes, fieldOffset);
        }
        // A null value clears the reference by setting 0x80 and removing any existing difference
        // bytes.
        if (value == null) {
            bytes[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            }
            return;
        }

        // This is the pageid,slot of the object to what this object will be pointing
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // The difference is taken between this handle's page-and-slot and the target's, so a node
        // cannot reference itself.
        assert diff != 0 : diff; // Self-referencing diff == 0 isn't allowed
        // getAbsDiff encodes the signed difference for packLong; for a target whose page-and-slot
        // value is 5 higher, diff is 5, and getRelDiff in the getter restores 5 from the stored
        // form.
        long packedDiff = getAbsDiff(diff);

        // If fieldOffset is 0, the field is absent; compute where it goes.
        if (fieldOffset == 0) {
            // An absent reference is inserted straight after NumNextInStorage, ahead of Type and
            // the later fields.
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            fieldOffset = fs;
        }
        // The new length comes from the encoded difference, so the bytes needed depend on the
        // target's page-and-slot relative to this one.
        int len = packedLongLen(packedDiff);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If the record moves while growing, the lookup is repeated and fieldOffset rebuilt
            // from the saved distance.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        // The encoded difference, not the target's absolute page-and-slot, is what stays in the
        // record.
        packLong(bytes, fieldOffset, packedDiff);
    }

    /**
     * Package-visible setter guarded by checkWriteAuthority.
     */
    void setNextInStorage(final PISpecNode value) {
        checkWriteAuthority();
        setNextInStoragePrivate(value);
    }

    private void setNextInStorageUnprotected(final PISpecNode value) {
        setNextInStoragePrivate(value);
    }

    // Type:primitive int
    private int getTypePrivate() {
        // Reads Type, the first field whose position depends on a packed long (the NextInStorage
        // difference) before it.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x40 of byte 1 set means Type is absent and reads as 0.
        if ((bytes[start + 1] & 0x40) != 0)
            return 0;
        // The walk skips the four optional ints, the always-present NumNextInStorage, and the
        // reference when 0x80 is clear.
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    int getType() {
        checkReadAuthority();
        return getTypePrivate();
    }

    private int getTypeUnprotected() {
        return getTypePrivate();
    }

    /**
     * Same int-setter procedure, but its absence bit (0x40) is in byte 1 and its position follows
     * the NextInStorage reference.
     */
    private void setTypePrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // Clearing 0x40 prepares for insertion; a zero value sets it again below.
        if ((bytes[start + 1] & 0x40) != 0) {
            bytes[start + 1] &= ~0x40;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedIntLen(bytes, fieldOffset);
        }
        // For 0, Type's bytes are removed, so FullTextInfo and the later fields move down by
        // oldlen.
        if (value == 0) {
            bytes[start + 1] |= 0x40; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // An absent Type is inserted after the reference, or directly after NumNextInStorage when
        // there is none.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            fieldOffset = fs;
        }
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // On a move reported by enlarge, the record is located again and the field found by
            // its saved distance from start.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Write path checked by checkWriteAuthority.
     */
    private void setType(final int value) {
        checkWriteAuthority();
        setTypePrivate(value);
    }

    private void setTypeUnprotected(final int value) {
        setTypePrivate(value);
    }

    // FullTextInfo:FTSpec
    private FTSpec getFullTextInfoPrivate() {
        // Reads the FullTextInfo reference, which follows Type and is stored like NextInStorage.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x04 of byte 1 set means no full-text spec is attached; the getter returns null.
        if ((bytes[start + 1] & 0x4) != 0)
            return null;
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
        // Type is skipped only when present, that is, when 0x40 is clear.
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs);

        assert fs < end;
        // Extract relative diff and calculate pageAndSlot of referenced object
        long d = unpackLong(bytes, fs);
        // The stored value is decoded relative to this handle's page-and-slot, as for
        // NextInStorage, giving an FTSpec handle.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Found relative referred object
        return FTSpec.newFTSpec(idpage, idslot);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    FTSpec getFullTextInfo() {
        checkReadAuthority();
        return getFullTextInfoPrivate();
    }

    private FTSpec getFullTextInfoUnprotected() {
        return getFullTextInfoPrivate();
    }

    /**
     * Matches setNextInStoragePrivate, differing only in the flag bit (0x04) and in the field's
     * position after Type.
     */
    private void setFullTextInfoPrivate(FTSpec value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // A set 0x04 bit means there are no difference bytes yet; clearing it prepares for
        // insertion.
        if ((bytes[start + 1] & 0x4) != 0) {
            bytes[start + 1] &= ~0x4;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedLongLen(bytes, fieldOffset);
        }
        // null detaches the spec: 0x04 is set and any stored difference bytes are removed.
        if (value == null) {
            bytes[start + 1] |= 0x4; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }

        // This is the pageid,slot of the object to what this object will be pointing
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // The target must be a different slot, since a zero difference is not allowed.
        assert diff != 0 : diff; // Self-referencing diff == 0 isn't allowed
        long packedDiff = getAbsDiff(diff);

        // If fieldOffset is 0, the field is absent; compute where it goes.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            fieldOffset = fs;
        }
        // The required length follows from the encoded difference; an unequal old length triggers
        // a shrink or an enlarge.
        int len = packedLongLen(packedDiff);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If enlarge moves the record, the slot is resolved again and fieldOffset rebuilt from
            // the saved distance.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packLong(bytes, fieldOffset, packedDiff);
    }

    /**
     * Package-visible setter guarded by checkWriteAuthority.
     */
    void setFullTextInfo(final FTSpec value) {
        checkWriteAuthority();
        setFullTextInfoPrivate(value);
    }

    private void setFullTextInfoUnprotected(final FTSpec value) {
        setFullTextInfoPrivate(value);
    }

    // Cardinality:primitive int
    private int getCardinalityPrivate() {
        // Reads Cardinality, the last int field, which sits after both references.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x02 of byte 1 set means Cardinality is absent and reads as 0.
        if ((bytes[start + 1] & 0x2) != 0)
            return 0;
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs);
        // The FullTextInfo difference is skipped as a packed long when 0x04 is clear, putting fs
        // at Cardinality.
        if ((bytes[start + 1] & 0x4) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
        assert fs < end;
        return unpackInt(bytes, fs);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    int getCardinality() {
        checkReadAuthority();
        return getCardinalityPrivate();
    }

    private int getCardinalityUnprotected() {
        return getCardinalityPrivate();
    }

    /**
     * Same int-setter procedure with absence bit 0x02 of byte 1; its position follows every field
     * except the two strings.
     */
    private void setCardinalityPrivate(final int value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // Clearing 0x02 prepares for insertion; for 0 it is set again.
        if ((bytes[start + 1] & 0x2) != 0) {
            bytes[start + 1] &= ~0x2;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 0x4) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
            fieldOffset = fs;
            assert fieldOffset < end;
            oldlen = packedIntLen(bytes, fieldOffset);
        }
        // For 0, Cardinality's bytes are removed and the URI and Localname bytes move down by
        // oldlen.
        if (value == 0) {
            bytes[start + 1] |= 0x2; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // An absent Cardinality is inserted just before the URI prefix, after whichever earlier
        // fields exist.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 0x4) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
            fieldOffset = fs;
        }
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // On a reported move, the record is looked up again and the field found by its saved
            // distance from start.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packInt(bytes, fieldOffset, value);
    }

    /**
     * Write path checked by checkWriteAuthority.
     */
    private void setCardinality(final int value) {
        checkWriteAuthority();
        setCardinalityPrivate(value);
    }

    private void setCardinalityUnprotected(final int value) {
        setCardinalityPrivate(value);
    }

    // URI:string
    private String getURIPrivate() {
        // Reads the URI, stored as a packed length followed by either inline text or a big-string
        // id.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x20 of byte 1 set means no URI is stored; the getter returns null, not an empty
        // string.
        if ((bytes[start + 1] & 0x20) != 0)
            return null;
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 0x4) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
        // After Cardinality the walk reaches the URI's length prefix.
        if ((bytes[start + 1] & 0x2) == 0)
            fs += packedIntLen(bytes, fs); // skip integer Cardinality
        assert fs < end;
        // The packed length gives the body size, and stringend marks where the body stops and
        // Localname begins.
        int stringlength = unpackInt(bytes, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A body of nonzero length starting with a zero byte is read as an 8-byte big-string id
        // and the text is fetched from big-string storage; an empty body or any other first byte
        // is decoded inline.
        if (bytes[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            return unpackBigString(getSession(), stringId);
        } else
            return Page.decodeString(bytes, fs, stringend);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    String getURI() {
        checkReadAuthority();
        return getURIPrivate();
    }

    private String getURIUnprotected() {
        return getURIPrivate();
    }

    /**
     * Handles four cases: inline to inline, inline to big (new id), big to big (repackBigString
     * under the existing id), and big to inline (deleteBigString before writing the text).
     */
    private void setURIPrivate(final String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        // wasBigString holds the id of an existing out-of-page URI, or 0 when the old URI was
        // inline or absent.
        long wasBigString = 0L;
        // A set 0x20 bit means no prefix or body exists yet; clearing it prepares for insertion.
        if ((bytes[start + 1] & 0x20) != 0) {
            bytes[start + 1] &= ~0x20;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 0x4) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
            if ((bytes[start + 1] & 0x2) == 0)
                fs += packedIntLen(bytes, fs); // skip integer Cardinality
            fieldOffset = fs;
            assert fieldOffset < end;
            int stringlength = unpackInt(bytes, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            // oldlen covers both prefix and body, so the resize below also accounts for a change
            // in prefix width.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The same zero-first-byte test as the getter decides whether the current body is an
            // id that may need to be reused or deleted.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        // A null value marks the URI absent and removes its prefix and body.
        if (value == null) {
            bytes[start + 1] |= 0x20; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // An absent URI is inserted after Cardinality, ahead of Localname, which keeps running to
        // the record end.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 0x4) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
            if ((bytes[start + 1] & 0x2) == 0)
                fs += packedIntLen(bytes, fs); // skip integer Cardinality
            fieldOffset = fs;
        }
        // len starts as the body size, becomes 8 for a big string, and then gains the prefix
        // width; for example, a 20-byte inline URI with a 1-byte prefix needs 21 bytes.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // The limit uses this session's page size, so text longer than a third of the page is
        // moved to big-string storage.
        if (len > getPageSize() / 3) {
            bigString = true;
            len = 8;
        }
        int stringlength = len;
        int stringlengthlength = packedIntLen(stringlength);
        len += stringlengthlength;
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If enlarge moves the record, the slot is resolved again and fieldOffset restored
            // from its distance to start.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        // The prefix is written first, and fieldOffset moves past it so the body or id lands right
        // after.
        packInt(bytes, fieldOffset, stringlength);
        fieldOffset += stringlengthlength;
        if (bigString) {
            // When the old URI was already big, the 8-byte id in the record stays as it is and
            // only the text behind it is replaced.
            if (wasBigString != 0L) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // A new id is needed when the old URI was inline or absent; the page bytes are
                // fetched again through slotpage before the id is written.
                long stringId = packBigString(getSession(), getOwnerId(), value);
                bytes = slotpage.getDataReadWrite();
                setBigStringId(bytes, fieldOffset, stringId);
            }
        } else {
            // An old out-of-page URI is released before the inline body overwrites its id.
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, fieldOffset, value);
        }
    }

    /**
     * Write path checked by checkWriteAuthority.
     */
    private void setURI(final String value) {
        checkWriteAuthority();
        setURIPrivate(value);
    }

    private void setURIUnprotected(final String value) {
        setURIPrivate(value);
    }

    // Localname:string
    private String getLocalnamePrivate() {
        // Reads Localname, the last field, which has no length prefix of its own.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x10 of byte 1 set means no Localname is stored; the getter returns null.
        if ((bytes[start + 1] & 0x10) != 0)
            return null;
        int fs = 2;
        fs = fs + start;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 0x4) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
        if ((bytes[start + 1] & 0x2) == 0)
            fs += packedIntLen(bytes, fs); // skip integer Cardinality
        // URI is skipped as prefix width plus the stored body length; for example, a 1-byte prefix
        // holding 12 moves fs on by 13.
        if ((bytes[start + 1] & 0x20) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs); // skip string URI
        // With no stored length, the name runs to the record end.
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // An 8-byte tail starting with zero is read as a big-string id; any other tail is decoded
        // as inline text up to end.
        if (bytes[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            return unpackBigString(getSession(), stringId);
        } else
            return Page.decodeString(bytes, fs, stringend);
    }

    /**
     * Package-visible reader guarded by checkReadAuthority.
     */
    String getLocalname() {
        checkReadAuthority();
        return getLocalnamePrivate();
    }

    private String getLocalnameUnprotected() {
        return getLocalnamePrivate();
    }

    /**
     * Localname takes end - fieldOffset as its old length and writes no prefix, so after any
     * change the record end still marks where the name stops.
     */
    private void setLocalnamePrivate(final String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0L;
        // Clearing 0x10 prepares for writing; a null value sets it again below.
        if ((bytes[start + 1] & 0x10) != 0) {
            bytes[start + 1] &= ~0x10;
        } else {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 0x4) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
            if ((bytes[start + 1] & 0x2) == 0)
                fs += packedIntLen(bytes, fs); // skip integer Cardinality
            if ((bytes[start + 1] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs); // skip string URI
            fieldOffset = fs;
            // The old length is everything up to the record end, with no prefix to skip.
            int stringlength = end - fieldOffset;
            int stringstart = fieldOffset;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte with a nonzero length marks the tail as a big-string id, which is
            // kept for reuse or deletion below.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        // null marks Localname absent and removes the whole tail, leaving the record ending after
        // URI or the last present field.
        if (value == null) {
            bytes[start + 1] |= 0x10; // no data
            if (oldlen != 0)
                shrinkObject(bytes, slot, fieldOffset, oldlen);
            return;
        }
        // An absent Localname is appended after the URI, which is the end of the record.
        if (fieldOffset == 0) {
            int fs = 2;
            fs = fs + start;
            if ((bytes[start + 0] & 0x8) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x4) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x2) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 0] & 0x1) == 0)
                fs += packedIntLen(bytes, fs);
            fs += packedIntLen(bytes, fs); // skip NumNextInStorage
            if ((bytes[start + 1] & 0x80) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 0x4) == 0)
                fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
            if ((bytes[start + 1] & 0x2) == 0)
                fs += packedIntLen(bytes, fs); // skip integer Cardinality
            if ((bytes[start + 1] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs); // skip string URI
            fieldOffset = fs;
        }
        // len is the body only: Localname has no prefix, and a big name takes the 8 bytes of its
        // id.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 3) {
            bigString = true;
            len = 8;
        }
        // The tail is resized to exactly len, so the record end lines up with the end of the new
        // name.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If enlarge moves the record, the slot is resolved again and fieldOffset restored
            // from its saved distance.
            if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) { // forwarded case
                    long refps;
                    if (bytes[start] == -128) { // simple forward - compute new page and slot
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        if (bigString) {
            // An existing big name keeps its id in the record; only the stored text behind it is
            // replaced.
            if (wasBigString != 0L) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // For a new big name, packBigString provides the id, written after the page bytes
                // are fetched again through slotpage.
                long stringId = packBigString(getSession(), getOwnerId(), value);
                bytes = slotpage.getDataReadWrite();
                setBigStringId(bytes, fieldOffset, stringId);
            }
        } else {
            // Switching from a big name to inline text releases the old out-of-page text before
            // the tail is overwritten.
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, fieldOffset, value);
        }
    }

    /**
     * Write path checked by checkWriteAuthority.
     */
    private void setLocalname(final String value) {
        checkWriteAuthority();
        setLocalnamePrivate(value);
    }

    private void setLocalnameUnprotected(final String value) {
        setLocalnamePrivate(value);
    }


    /**
     * Walks the record to its two string fields and releases any out-of-page text they reference;
     * the record bytes are only read here.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Same skip sequence as the readers, ending at the URI prefix.
        int fs = start + 2;
        if ((bytes[start + 0] & 0x8) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x4) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x2) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 0] & 0x1) == 0)
            fs += packedIntLen(bytes, fs);
        fs += packedIntLen(bytes, fs); // skip NumNextInStorage
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object NextInStorage
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 0x4) == 0)
            fs += packedLongLen(bytes, fs); // skip relative addressed object FullTextInfo
        if ((bytes[start + 1] & 0x2) == 0)
            fs += packedIntLen(bytes, fs); // skip integer Cardinality
        // Only a present URI whose body starts with zero and has nonzero length counts as an id to
        // delete.
        if ((bytes[start + 1] & 0x20) == 0) {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(bytes, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // fs is moved past the URI separately from the check above, so Localname is located
        // correctly whether or not the URI was big.
        if ((bytes[start + 1] & 0x20) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs); // skip string URI
        // A present Localname is checked the same way, with its length taken as the bytes left
        // before end.
        if ((bytes[start + 1] & 0x10) == 0) {
            int stringstart = fs;
            int stringlength = end - stringstart;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }



    /**
     * Gives a handle to the same page id and slot in another session; the page is flushed before
     * the target session looks that page up.
     */
    @Override
    public PISpecNode cloneObjectTo(Session session) {
        Page origPage = this.getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new PISpecNode(clonePage, this.getSlot());
    }

    /**
     * Writes the record in layout order, copying packed bytes directly, and hands the work after
     * each object reference to a continuation on the returned stack.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // If this object is forwarded, follow the forwarding chain to find
        // the page and bytes where the forwarded object is stored. Offset
        // and start will point to the data of the object that this object is
        // forwarded to.
        if (bytes[start] <= -127) { // forwarded case
            long refps;
            if (bytes[start] == -128) { // simple forward - compute new page and slot
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Both flag bytes are written unchanged, so the reader learns from them which fields
        // follow.
        int fs = start;
        int flags0 = bytes[fs];
        serializer.writeByte((byte) flags0); // KernelType and flags for members
        fs++;
        int flags1 = bytes[fs];
        serializer.writeByte((byte) flags1); // abstractType and flags for members
        fs++;
        // Int fields are copied as their packed bytes without decoding; the deserializer reads
        // each one with readInt.
        if ((bytes[start + 0] & 0x8) == 0) {
            assert fs < end;
            int len = packedIntLen(bytes, fs);
            serializer.writeRawBytes(bytes, fs, len); // FirstChildValue
            fs += len;
        }
        if ((bytes[start + 0] & 0x4) == 0) {
            assert fs < end;
            int len = packedIntLen(bytes, fs);
            serializer.writeRawBytes(bytes, fs, len); // NextSiblingValue
            fs += len;
        }
        if ((bytes[start + 0] & 0x2) == 0) {
            assert fs < end;
            int len = packedIntLen(bytes, fs);
            serializer.writeRawBytes(bytes, fs, len); // FirstChildStep
            fs += len;
        }
        if ((bytes[start + 0] & 0x1) == 0) {
            assert fs < end;
            int len = packedIntLen(bytes, fs);
            serializer.writeRawBytes(bytes, fs, len); // NextSiblingStep
            fs += len;
        }
        // NumNextInStorage
        assert fs < end;
        // NumNextInStorage is always written, with no flag test.
        int len = packedIntLen(bytes, fs);
        serializer.writeRawBytes(bytes, fs, len);
        fs += len;
        // A present reference is not written as a difference; the referenced node is pushed as an
        // ObjectSerializeStep on top of the continuation, so it is serialized first, then the
        // continuation resumes at fs.
        if ((bytes[start + 1] & 0x80) == 0) {
            // NextInStorage - inline reference within record
            long packedDiff = unpackLong(bytes, fs); // Unpack relative pageid,slot
            fs += packedLongLen(packedDiff);
            // Extract relative diff and calculate pageAndSlot of referenced object
            long diff = getRelDiff(packedDiff);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            PISpecNode nextNode = newPISpecNode(idpage, idslot);
            // The continuation keeps slotpage, start, end and fs and reads the bytes from slotpage
            // again later, so the record must not move or change while the referenced node is
            // written.
            stack = new SerializerContinuationNextInStorage(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(nextNode, stack);
        } else {
            // With no reference, nothing is written for NextInStorage and the continuation runs
            // next.
            stack = new SerializerContinuationNextInStorage(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    /**
     * Second stage: writes Type, then either schedules the FullTextInfo object ahead of the final
     * stage or goes straight to it.
     */
    private class SerializerContinuationNextInStorage extends FieldSerializerContinuation {
        SerializerContinuationNextInStorage(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The bytes are read again from the saved page, since this stage runs after other
            // objects may have been serialized.
            byte[] bytes = slotpage.getDataReadOnly();
            if ((bytes[start + 1] & 0x40) == 0) {
                assert fs < end;
                int len = PISpecNodeStore.packedIntLen(bytes, fs);
                serializer.writeRawBytes(bytes, fs, len); // Type
                fs += len;
            }
            // FullTextInfo is handled like NextInStorage: the FTSpec is serialized by its own step
            // before the last stage writes the remaining fields.
            if ((bytes[start + 1] & 0x4) == 0) {
                // FullTextInfo - inline reference within record
                long packedDiff = unpackLong(bytes, fs); // Unpack relative pageid,slot
                fs += packedLongLen(packedDiff);
                // Extract relative diff and calculate pageAndSlot of referenced object
                long diff = getRelDiff(packedDiff);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                FTSpec value = FTSpec.newFTSpec(idpage, idslot);
                stack = new SerializerContinuationFullTextInfo(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new SerializerContinuationFullTextInfo(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Final stage: writes Cardinality, URI and Localname, then runs the post-processing hook.
     */
    private class SerializerContinuationFullTextInfo extends FieldSerializerContinuation {
        SerializerContinuationFullTextInfo(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] bytes = slotpage.getDataReadOnly();
            if ((bytes[start + 1] & 0x2) == 0) {
                assert fs < end;
                int len = PISpecNodeStore.packedIntLen(bytes, fs);
                serializer.writeRawBytes(bytes, fs, len); // Cardinality
                fs += len;
            }
            // The URI is written without its prefix; a big URI is written as its full text through
            // serializeBigString rather than as the id.
            if ((bytes[start + 1] & 0x20) == 0) {
                assert fs < end;
                int len = unpackInt(bytes, fs);
                fs += packedIntLen(len);
                assert fs <= end;
                // The zero-first-byte test is the same one the getters use to tell an 8-byte id
                // from inline text.
                if (bytes[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(bytes, fs);
                    PISpecNodeStore.serializeBigString(serializer, PISpecNodeStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(bytes, fs, len); // URI
                }
                fs += len;
            }
            if ((bytes[start + 1] & 0x10) == 0) {
                // Localname takes all bytes left before end, as in the getter.
                int len = end - fs;
                assert fs <= end;
                if (bytes[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(bytes, fs);
                    PISpecNodeStore.serializeBigString(serializer, PISpecNodeStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(bytes, fs, len); // Localname
                }
                fs += len;
            }
            // serializePostProcess runs once, after the last field has been written.
            serializePostProcess(serializer);
            return stack;
        }

    }

    /**
     * Reads the two flag bytes, allocates a record with one placeholder byte per present field,
     * binds this handle to it, and fills the fields through the Unprotected setters in layout
     * order, with continuations taking over after each nested object.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        final int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // Compute initial record length; the setters below enlarge it as needed
        int len = 2; // kernelType tag abstractType BooleanFlagsAllInOne
        // Sizing example: if only FirstChildValue and NumNextInStorage are present, len is 2 + 1 +
        // 1 = 4, and the setters grow the record from there; Localname gets no placeholder byte
        // here.
        if ((flags[0] & 0x8) == 0)
            len++;
        if ((flags[0] & 0x4) == 0)
            len++;
        if ((flags[0] & 0x2) == 0)
            len++;
        if ((flags[0] & 0x1) == 0)
            len++;
        // NumNextInStorage has no absence bit and always gets a byte.
        len++;
        if ((flags[1] & 0x80) == 0)
            len++;
        if ((flags[1] & 0x40) == 0)
            len++;
        if ((flags[1] & 0x4) == 0)
            len++;
        if ((flags[1] & 0x2) == 0)
            len++;
        if ((flags[1] & 0x20) == 0)
            len++;
        // The record is allocated against the deserializer's current owner, as createPISpecNode
        // uses its owner's page id.
        StoredObject owner = deserializer.currentOwner();
        long pageAndSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // The flags are copied before any setter runs, so each present field already counts as
        // present and each setter resizes its placeholder instead of inserting new bytes.
        for (int i = 0; i < numflags; i++) {
            bytes[start + i] = flags[i];
        }
        // Binds this handle to the new slot so the setters, which resolve through getPage and
        // getSlot, write into it.
        this.setPageAndSlot(page, slot);
        // Fields must be set in layout order: each setter skips the earlier fields by their packed
        // lengths, which are right only once those fields have been written.
        if ((flags[0] & 0x8) == 0) {
            int value = deserializer.readInt();
            setFirstChildValueUnprotected(value);
        }
        if ((flags[0] & 0x4) == 0) {
            int value = deserializer.readInt();
            setNextSiblingValueUnprotected(value);
        }
        if ((flags[0] & 0x2) == 0) {
            int value = deserializer.readInt();
            setFirstChildStepUnprotected(value);
        }
        if ((flags[0] & 0x1) == 0) {
            int value = deserializer.readInt();
            setNextSiblingStepUnprotected(value);
        }
        int value = deserializer.readInt();
        setNumNextInStorageUnprotected(value);
        // A type byte of -128 stands for a null reference; otherwise an unbound handle is created,
        // and its ObjectDeserializeStep is pushed above the continuation so the node exists before
        // the reference to it is stored.
        if ((flags[1] & 0x80) == 0) {
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationNextInStorage(null, flags, stack);
            } else {
                // Read a nested object
                PISpecNode nextNode = newPISpecNode(null, 0, type);
                stack = new DeserializerContinuationNextInStorage(nextNode, flags, stack);
                stack = new ObjectDeserializeStep(nextNode, stack);
            }
        } else {
            stack = new DeserializerContinuationNextInStorage(null, flags, stack);
        }
        return stack;
    }

    /**
     * Resumes after the nested NextInStorage node: stores the reference, reads Type, and sets up
     * the FullTextInfo stage the same way.
     */
    private class DeserializerContinuationNextInStorage extends DeserializeStep {
        private final PISpecNode value;
        private final byte[] flags;

        DeserializerContinuationNextInStorage(PISpecNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Only a non-null node is stored; by now the step pushed above this one has attached
            // it to a slot, which setNextInStorageUnprotected needs in order to compute the
            // difference.
            if (value != null) {
                setNextInStorageUnprotected(value);
            }
            if ((flags[1] & 0x40) == 0) {
                // The value here is a local int that shadows the field of the same name.
                int value = deserializer.readInt();
                setTypeUnprotected(value);
            }
            // A type byte of -128 again means null; any other value starts a nested FTSpec whose
            // step runs before the final stage.
            if ((flags[1] & 0x4) == 0) {
                // Read a nested object
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationFullTextInfo(null, flags, stack);
                } else {
                    FTSpec value = FTSpec.newFTSpec(null, 0, type);
                    stack = new DeserializerContinuationFullTextInfo(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationFullTextInfo(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization stage: stores FullTextInfo, then reads Cardinality, URI and Localname,
     * in that order.
     */
    private class DeserializerContinuationFullTextInfo extends DeserializeStep {
        private final FTSpec value;
        private final byte[] flags;

        DeserializerContinuationFullTextInfo(FTSpec value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The FTSpec handle has been attached to its slot by the step that ran before this
            // one, so its difference can be computed.
            if (value != null) {
                setFullTextInfoUnprotected(value);
            }
            if ((flags[1] & 0x2) == 0) {
                int value = deserializer.readInt();
                setCardinalityUnprotected(value);
            }
            // URI has to be set before Localname, because Localname's setter finds its place by
            // skipping the URI and takes the rest of the record.
            if ((flags[1] & 0x20) == 0) {
                String value = deserializer.readString();
                setURIUnprotected(value);
            }
            if ((flags[1] & 0x10) == 0) {
                String value = deserializer.readString();
                setLocalnameUnprotected(value);
            }

            // deserializePostProcess runs after every field is in place.
            deserializePostProcess(deserializer);

            return stack;
        }
    }

    /**
     * Reports the NextInStorage and FullTextInfo references through addReference, then any
     * remaining references through addNonXodObjectReferences; the Unprotected getters are used, so
     * no read authority check applies.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // getNextInStorageUnprotected returns null when no successor is stored, and that null is
        // passed to addReference as is.
        PISpecNode object = getNextInStorageUnprotected();
        addReference(seen, objectsToProcess, object);
        FTSpec object1 = getFullTextInfoUnprotected();
        addReference(seen, objectsToProcess, object1);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
