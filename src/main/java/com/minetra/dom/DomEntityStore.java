/*
 * Stores an entity node as a byte record in a page slot and reads and edits its fields in place.
 * The record holds a type byte, a flag byte, optional packed distances to the first and last
 * child, then the name, system id, public id and notation strings. Accessors locate the record
 * through the slot table and follow at most one forwarding hop. They then walk the fields in
 * layout order, using the flag bits to skip absent ones. Setters resize the record with
 * shrinkObject or enlarge and locate it again when enlarge reports that it moved. Strings longer
 * than a fifth of the page size live outside the record and are referenced by an 8-byte big-string
 * id. Serialization writes the strings but drops the child distances. Deserialization allocates a
 * small stub and fills it through the field setters in layout order.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 ******************************************************************************
 Persistent storage of an entity node: two flag bytes, the optional first and
 last child references, the name and the optional system id, public id and
 notation strings.
 *****************************************************************************/
abstract class DomEntityStore extends DomNode
{
    /**
     *
     **************************************************************************
     * Create a new reference to the DomEntity instance at (Page, slot).
     *
     * @param Page p - page on which instance is stored.
     * @param int slot - slot where instance is stored.
     * @see Page
     **************************************************************************
     */

    DomEntityStore(Page p, int slot)
    {
        // Only records the page and slot; no bytes are read here, so a deleted or forwarded slot
        // is noticed later, by the first accessor that resolves the record.
        super(p, slot);
    }

    static public DomEntity newDomEntity(Page p, int slot)
    {
        // Wraps an existing page and slot as a DomEntity handle; nothing is read, checked or
        // allocated.
        return new DomEntity(p, slot);
    }

    static public DomEntity newDomEntity(Page p, int slot, int type)
    {
        return new DomEntity(p, slot);
    }

    /**
     *
     **************************************************************************
     * Allocates and initialises a new DomEntity object. Strings longer than a
     * fifth of the page size are stored as big strings, of which only the
     * 8 byte id is kept in the object.
     **************************************************************************
     */

    public static DomEntity createDomEntity(DomDocument owner,
                                            int Type,
                                            int NodeType,
                                            String Name,
                                            String SystemId,
                                            String PublicId,
                                            String Notation)
    {
        // The first pass only sizes the record. len starts at 2 for the type and flag bytes, and
        // each offset variable remembers where its field will begin, so the second pass can write
        // at start plus that offset without walking the fields again.
        Session session = owner.getSession();
        int len = 2;
        // Both child references are created absent (flags 0x40 and 0x10 below), so they take no
        // bytes and every later field starts straight after the two header bytes.
        int offsetFirstChildRef = len;
        int offsetLastChildRef = len;
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        int offsetlengthName = len;

        // The name has no absent flag, so it always takes a packed length prefix plus its body.
        // Above a fifth of the page size the body is replaced by an 8-byte big-string id. For
        // example, with a 4096-byte page the limit is 4096 / 5 = 819, so a 1000-byte name reserves
        // the prefix for the value 8 and then 8 bytes.
        lengthName = Page.encodedLength(Name);
        if (lengthName > session.getPageSize() / 5)
        {
            bigName = true;
            lengthName = 8;
        }
        // The prefix is sized from the stored length, which is 8 for a big string, because that is
        // the number packInt writes below, not the text's real length.
        len += packedIntLen(lengthName);
        offsetName = len;
        len += lengthName;

        // System id and public id take space only when non-null. When null, their offset stays at
        // the current len and their absent bit (8 or 4) is set in the second pass, so readers
        // never look for their bytes.
        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        int offsetlengthSystemId = len;
        if (SystemId != null)
        {
            lengthSystemId = Page.encodedLength(SystemId);
            if (lengthSystemId > session.getPageSize() / 5)
            {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += packedIntLen(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }


        int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        int offsetlengthPublicId = len;
        if (PublicId != null)
        {
            lengthPublicId = Page.encodedLength(PublicId);
            if (lengthPublicId > session.getPageSize() / 5)
            {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            len += packedIntLen(lengthPublicId);
            offsetPublicId = len;
            len += lengthPublicId;
        }

        // The notation is the last field and has no length prefix. Readers take its extent from
        // the record end, so only its body, or the 8-byte id, is added to len.
        int offsetNotation = len;
        int lengthNotation = 0;
        boolean bigNotation = false;
        if (Notation != null)
        {
            lengthNotation = Page.encodedLength(Notation);
            if (lengthNotation > session.getPageSize() / 5)
            {
                bigNotation = true;
                lengthNotation = 8;
            }
            len += lengthNotation;
        }
        // Allocates a record of exactly len bytes, passing the owner document's page id. The
        // packed page-and-slot result is split into the page and slot that every following write
        // goes to.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot table entry at offset holds the record's start position within the page array;
        // all field offsets computed above are relative to it.
        int start = Page.readUnsignedShort(data, offset);
        // Byte 0 packs the two low bits of Type into bits 6 and 7 and the six low bits of NodeType
        // into bits 0 to 5. For example, Type 1 and NodeType 6 give 0x40 | 0x06 = 0x46.
        data[start] = 0;
        data[start] |=
            (Type & 3) << 6;
        data[start] |= (NodeType & 0x3f)
            << 0;
        // Starts the flag byte at 1, then marks the first child absent (0x40) and the last child
        // absent (0x10), matching the zero bytes reserved for them. The bits 8, 4 and 2 for the
        // optional strings are added below as each turns out null.
        data[start + 1] = 1;
        data[start + 1] |= 0x40;
        data[start + 1] |= 0x10;
        // The prefix is written before the body. For a big string it is 8; readers treat a
        // non-empty field whose first byte is zero as an id rather than text.
        packInt(data, start + offsetlengthName, lengthName);
        if (bigName)
        {
            long ownerId = owner.getPageid();
            // packBigString stores the text outside this record and can allocate. The writable
            // array is fetched again afterwards, so the id goes into the array the page hands out
            // now.
            long stringId = packBigString(session, ownerId, Name);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetName, stringId);
        }
        else
        {
            Page.writeString(data, start + offsetName, Name);
        }
        // A null system id only sets flag 8. The sizing pass reserved no bytes for it, so the
        // public id and notation offsets already sit where the system id would have been.
        if (SystemId == null)
        {
            data[start + 1] |= 8;
        }
        else
        {
            // Same pattern as the name: the prefix at its own offset, then either the id of an
            // external copy or the inline bytes.
            packInt(data, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId)
            {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, SystemId);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetSystemId, stringId);
            }
            else
                Page.writeString(data, start + offsetSystemId, SystemId);
        }
        // A null public id sets flag 4 and, like the system id, occupies no bytes.
        if (PublicId == null)
        {
            data[start + 1] |= 4;
        }
        else
        {
            // Both prefix and body positions come from the sizing pass, which placed them after
            // the name and any system id.
            packInt(data, start + offsetlengthPublicId, lengthPublicId);
            if (bigPublicId)
            {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, PublicId);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetPublicId, stringId);
            }
            else
                Page.writeString(data, start + offsetPublicId, PublicId);
        }

        // A null notation sets flag 2. Otherwise the body is written with no prefix and runs to
        // the record end, which the allocation made exactly len bytes.
        if (Notation == null)
        {
            data[start + 1] |= 2;
        }
        else
        {
            if (bigNotation)
            {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, Notation);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetNotation, stringId);
            }
            else
                Page.writeString(data, start + offsetNotation, Notation);
        }
        // The returned handle addresses the freshly written slot directly; no forward exists yet
        // for a new record.
        return new DomEntity(page, slot);
    }

    /**
      ************************************************************************************
      * Get owner of this node
      ************************************************************************************
      */
    DomDocument getOwnerObject()
    {
        // Loads the page named by the owner id and wraps slot 0 of it as the owning document, so
        // the document record is expected at slot 0 of its page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);

    }

    @Override
    public boolean getReadOnly()
    {
        // The read-only state is bit 0x80 of the flag byte at start + 1, taken from the record the
        // forward leads to, if any.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot entry gives the start at offset and the end at offset - 2. An empty or inverted
        // range means the object is gone, reported as OBJECT_DEAD with class, page and slot.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // A type byte of -128 or -127 marks a forwarding stub instead of the record. With -128 the
        // target is this object's own page-and-slot plus a packed distance stored right after the
        // marker; with -127 the target comes from getForwardedOid. Only one hop is followed, then
        // start and end are read again at the target.
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // These asserts run only with assertions enabled and check that the forward target is
            // a valid, live record.
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int flagPos = start;
        flagPos += 1;
        // Bit 0x80 only; the other flag bits describe the layout and are not touched.
        return (data[flagPos] & 0x80) != 0;
    }

    @Override
    public void setReadOnly(boolean v)
    {
        // Takes the writable array from the start because the flag byte is edited in place, in the
        // forwarded record when there is one.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int flagPos = start;
        flagPos += 1;
        // Setting or clearing 0x80 leaves the record length and every field offset unchanged, so
        // no resize or second lookup is needed.
        if (v)
        {
            data[flagPos] |= 0x80;
        }
        else
        {
            data[flagPos] &= ~0x80;
        }
    }

    private DomNode getFirstChildRefPrivate()
    {
        // Each field reader calls checkInterrupt before touching the page.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // Three encodings exist: 0x40 means no first child; 0x20 means the child sits at distance
        // 1 and stores no bytes; otherwise a packed distance follows the flag byte at start + 2,
        // and getRelDiff turns it back into a signed offset.
        if ((data[start + 1] & 0x40) != 0)
        {
            return null;
        }
        else
        {
            long diff;
            if ((data[start + 1] & 0x20) != 0)
            {
                diff = 1;
            }
            else
            {
                int pos = start;
                pos += 2;
                // The packed distance is the first variable-length field, so it is read directly
                // at start + 2 with no skipping.
                assert(pos < end);
                long packedDiff = unpackLong(data, pos);
                diff = getRelDiff(packedDiff);
            }
            // The distance is added to this handle's own page-and-slot, even when the record was
            // reached through a forward. For example, own value 1000 and distance 5 give 1005,
            // which is split into page and slot for newDomNode.
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return newDomNode(idpage, idslot);
        }
    }
    /**

    * Reads the first child reference instance variable.

      *
    * @return DomNode The first child reference.
    * @see DomNode
    */
    DomNode getFirstChildRef()
	{
	    // Checked entry point: read authority is verified before the shared reader runs.
	    checkReadAuthority();
	    return getFirstChildRefPrivate();
	}

    private DomNode getFirstChildRefUnprotected()
    {
        // Skips the authority check. addAllReferences uses this to walk children without requiring
        // read permission.
        return getFirstChildRefPrivate();
    }

    private void setFirstChildRefPrivate(final DomNode value)
    {
        // Rewrites the first-child field in place and resizes the record whenever the new encoding
        // has a different byte length.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // The old encoding is removed first. oldlen stays 0 unless a packed distance was stored,
        // and valueOffset 0 means no bytes are present for this field yet.
        int oldlen = 0;
        int valueOffset = 0;
        if ((data[start + 1] & 0x40) != 0)
        {
            data[start + 1] &= ~0x40;
        }
        else if ((data[start + 1] & 0x20) != 0)
        {
            data[start + 1] &= ~0x20;
        }
        else
        {
            int pos = start;
            pos += 2;
            valueOffset = pos;
            assert(valueOffset < end);
            oldlen = packedLongLen(data, valueOffset);
        }
        // Null sets 0x40 and cuts out any stored distance, so the last-child distance and the
        // strings slide back to start + 2.
        if (value == null)
        {
            data[start + 1] |= 0x40;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
        }
        else
        {
            // The distance is measured from this handle's page-and-slot, the same base the getter
            // adds it to. A distance of 0 would point at the object itself and is asserted
            // against.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0) : diff;
            // A distance of exactly 1 uses the adjacent flag and frees any stored bytes. For
            // example, this object at 700 and the child at 701 costs no record bytes.
            if (diff == 1)
            {
                data[start + 1] |= 0x20;
                if (oldlen != 0)
                {
                    shrinkObject(data, slot, valueOffset, oldlen);
                }
            }
            else
            {
                // Any other distance is stored in packed form. If nothing was stored before, the
                // insertion point is start + 2, ahead of every later field.
                long absDiff = getAbsDiff(diff);

                if (valueOffset == 0)
                {
                    int pos = start;
                    pos += 2;
                    valueOffset = pos;
                }
                int len = packedLongLen(absDiff);
                // Shrinks by the surplus or grows by the shortfall at valueOffset; equal lengths
                // are simply overwritten.
                if (len < oldlen)
                {
                    shrinkObject(data, slot, valueOffset, oldlen - len);
                }
                else if (len > oldlen)
                {
                    // relative keeps the field's position within the record, because enlarge can
                    // move the record. When it returns true, the full lookup, including a forward,
                    // is repeated and valueOffset is rebuilt from the new start.
                    int relative = valueOffset - start;
                    if (enlarge(data, slot, valueOffset, len - oldlen))
                    {
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start)
                            throw new MinetraException(
                                MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                        if (data[start] <= -127)
                        {
                            long refps;
                            if (data[start] == -128)
                            {
                                refps = getPageAndSlot();
                                refps += getRelDiff(unpackLong(data, start + 1));
                            }
                            else
                            {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert(end > start);
                        }
                        valueOffset = start + relative;
                    }
                }
                // Written only after all resizing, so the packed bytes land in the final array at
                // the final position.
                packLong(data, valueOffset, absDiff);
            }
        }
    }

    /**

    * Sets the first child reference instance variable.
      *
    * @param value The first child reference.
    */
    void setFirstChildRef(DomNode value)
	{
	    // Checks write authority before editing.
	    checkWriteAuthority();
	    setFirstChildRefPrivate(value);
	}

    private void setFirstChildRefUnprotected(DomNode value)
    {
        // Edits without the authority check.
        setFirstChildRefPrivate(value);
    }

	/**
	* Reads the last child reference instance variable.
      *
	* @return DomNode The last child reference.
	* @see DomNode
	*/

	private DomNode getLastChildRefPrivate()
	{
        // Reads the last child. 0x10 means there is none. Otherwise its packed distance follows
        // the first-child bytes, which exist only when neither 0x40 nor 0x20 is set.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        if ((data[start + 1] & 0x10) != 0)
        {
            return null;
        }

        else
        {
            // Unlike the first child, the last child has no distance-1 shortcut, so a packed
            // distance is always present when 0x10 is clear.
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            assert(pos < end);
            long packedDiff = unpackLong(data, pos);
            long diff = getRelDiff(packedDiff);
            {
                // As with the first child, the distance is relative to this handle's own
                // page-and-slot, not to the forwarded record's location.
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                return newDomNode(idpage, idslot);
            }
        }
    }

    DomNode getLastChildRef()
	{
	    // Read authority is checked here; getLastChildRefUnprotected skips it.
	    checkReadAuthority();
	    return getLastChildRefPrivate();
	}

    private DomNode getLastChildRefUnprotected()
    {
        return getLastChildRefPrivate();
    }

	/**
	* Sets the last child reference instance variable.
      *
	* @param value The last child reference.
	*/

	private void setLastChildRefPrivate(final DomNode value)
	{
        // Uses the same resize-and-repack scheme as setFirstChildRefPrivate, with two encodings
        // only: absent (0x10) or a packed distance placed after the first-child field.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        // When a distance is stored, its position is found by skipping the first-child field, and
        // oldlen is its packed size. When absent, clearing 0x10 here is undone below if the new
        // value is null.
        if ((data[start + 1] & 0x10) != 0)
        {
            data[start + 1] &= ~0x10;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            valueOffset = pos;
            assert(valueOffset < end);
            oldlen = packedLongLen(data, valueOffset);
        }
        // Null restores 0x10 and removes the stored distance, so the strings move back by oldlen.
        if (value == null)
        {
            data[start + 1] |= 0x10;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
        }
        else
        {
            // Even a distance of 1 is stored in packed form here; only the first child has an
            // adjacent flag.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0) : diff;
            long absDiff = getAbsDiff(diff);

            // A previously absent field has no offset yet. The insertion point depends on the
            // first-child encoding, so it is computed from the current flags.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 0x40) != 0)
                {
                }
                else if ((data[start + 1] & 0x20) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                valueOffset = pos;
            }
            int len = packedLongLen(absDiff);
            if (len < oldlen)
            {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen)
            {
                // Same relocation as for the first child: if enlarge moved the record, the lookup
                // is redone and the field is found again at start + relative.
                int relative = valueOffset - start;
                if (enlarge(data, slot, valueOffset, len - oldlen))
                {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot();
                            refps += getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    valueOffset = start + relative;
                }
            }
            // The packed distance is written after resizing, into the current array.
            packLong(data, valueOffset, absDiff);
        }
    }

	void setLastChildRef(DomNode value)
	{
	    // Checks write authority before editing.
	    checkWriteAuthority();
	    setLastChildRefPrivate(value);
	}

    private void setLastChildRefUnprotected(DomNode value)
    {
        setLastChildRefPrivate(value);
    }

    private String getNamePrivate()
    {
        // The name is always present. It follows the two optional child distances and is stored as
        // a packed length and then that many bytes.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 0x40) != 0)
        {
        }
        else if ((data[start + 1] & 0x20) != 0)
        {
        }
        else
        {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x10) != 0)
        {
        }
        else
        {
            pos += packedLongLen(data, pos);
        }
        assert(pos < end);
        // For example, a length of 5 whose prefix takes one byte at position 10 puts the body at
        // 11 and sets stringend to 16.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert(pos <= end);
        assert(stringend <= end);
        // A zero first byte in a non-empty field marks an 8-byte big-string id, fetched through
        // the session; an empty name is never taken as an id because stringend equals pos.
        if (data[pos] == 0 && stringend > pos)
        {
            assert(stringend - pos == 8);
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, pos, stringend);
        }
    }
    /**
    * Reads the name instance variable.
      *
    * @return String  The name.
    */
    String getName()
    {
        // Read authority is checked before decoding.
        checkReadAuthority();
        return getNamePrivate();
    }

    private String getNameUnprotected()
    {
        return getNamePrivate();
    }

    private void setNamePrivate(final String value)
    {
        // Replaces the name in place. oldlen covers the prefix and body of the current value, and
        // wasBigString keeps its id so the external copy can be reused, replaced or deleted.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        // The name's position depends only on the two child-reference encodings, which are skipped
        // in order.
        int pos = start;
        pos += 2;
        if ((data[start + 1] & 0x40) != 0)
        {
        }
        else if ((data[start + 1] & 0x20) != 0)
        {
        }
        else
        {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x10) != 0)
        {
        }
        else
        {
            pos += packedLongLen(data, pos);
        }
        valueOffset = pos;
        assert(valueOffset < end);

        {
            int stringlength = unpackInt(data, valueOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert(stringlength >= 0);
            assert(stringstart <= end);
            // An old id is recognised exactly as the reader does: a non-empty field whose first
            // byte is zero.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert(stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        {
            // The new size is the encoded length, or 8 above the page-size / 5 limit, plus the
            // width of its prefix. For example, replacing a 3-byte name with a 10-byte one grows
            // the record by 7 plus any growth in the prefix width.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }
            int newStringLength = len;
            int newStringLengthLength = packedIntLen(newStringLength);
            len += newStringLengthLength;

            if (len < oldlen)
            {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen)
            {
                // If enlarge moved the record, the lookup and forward are redone and valueOffset
                // is rebuilt from the saved relative position.
                int relative = valueOffset - start;
                if (enlarge(data, slot, valueOffset, len - oldlen))
                {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot();
                            refps += getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    valueOffset = start + relative;
                }
            }
            // The prefix is written first; valueOffset then moves to the body.
            packInt(data, valueOffset, newStringLength);
            valueOffset += newStringLengthLength;
            // Four cases. Big to big reuses the id through repackBigString, and the stored 8 bytes
            // stay unchanged. Small to big packs a new external string and writes its id into a
            // freshly fetched array. Big to small deletes the external copy before writing inline.
            // Small to small just writes.
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // The array is fetched again after the delete, before the inline write.
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }
    /**
    * Sets the name instance variable.
      *
    * @param value The name.
    */
    void setName(String value)
    {
        // Write authority is checked first.
        checkWriteAuthority();
        setNamePrivate(value);
    }
    private void setNameUnprotected(String value)
    {
        setNamePrivate(value);
    }

    private String getSystemIdPrivate()
    {
        // Flag 8 means no system id. Otherwise the field follows the name. The name is skipped by
        // adding its prefix width to the length unpackInt reads there.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        if ((data[start + 1] & 8) != 0)
        {
           return null;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x10) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            // Prefix plus body of the name. For example, a 20-byte name with a one-byte prefix
            // advances pos by 21.
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            assert(pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert(pos <= end);
            assert(stringend <= end);
            // Same id test as for the name: non-empty with a leading zero byte.
            if (data[pos] == 0 && stringend > pos)
            {
                assert(stringend - pos == 8);
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            }
            else
            {
                return Page.decodeString(data, pos, stringend);
            }
        }
    }

    public String getSystemId()
    {
        // Read authority is checked before decoding.
        checkReadAuthority();
        return getSystemIdPrivate();
    }

    private String getSystemIdUnprotected()
    {
        return getSystemIdPrivate();
    }

    private void setSystemIdPrivate(String value)
    {
        // Works like setNamePrivate, but the field may be absent. The absent bit 8 is cleared on
        // entry and set again below if the new value is null.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 8) != 0)
        {
            data[start + 1] &= ~8;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x10) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            // The system id sits right after the name, so only the name's prefix and body are
            // skipped.
            pos += packedIntLen(data, pos) + unpackInt(data, pos);

            valueOffset = pos;
            assert(valueOffset < end);

            {
                int stringlength = unpackInt(data, valueOffset);
                int stringlengthlength = packedIntLen(stringlength);
                int stringstart = valueOffset + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                assert(stringlength >= 0);
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert(stringlength == 8) : stringlength;
                    wasBigString = getBigStringId(data, stringstart);
                }
            }
        }
        // Null restores flag 8 and removes prefix and body. The external copy is deleted only
        // after the resize, which needs just the in-record bytes.
        if (value == null)
        {
            data[start + 1] |= 8;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
            if (wasBigString != 0)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {

            // A previously absent field has no offset yet. It is inserted right after the name,
            // and because oldlen is 0, enlarge opens a gap for the whole prefix and body.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 0x40) != 0)
                {
                }
                else if ((data[start + 1] & 0x20) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x10) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos) + unpackInt(data, pos);

                valueOffset = pos;
            }
            // Sized as for the name: encoded length or 8, plus the prefix width.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            if (len < oldlen)
            {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen)
            {
                // Relocation after a moving enlarge, as in the other setters.
                int relative = valueOffset - start;
                if (enlarge(data, slot, valueOffset, len - oldlen))
                {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot();
                            refps += getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    valueOffset = start + relative;
                }
            }
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            // Same four cases as for the name: reuse, create, delete then write inline, or plain
            // inline write.
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }


    void setSystemId(String value)
    {
        // Write authority is checked first.
        checkWriteAuthority();
        setSystemIdPrivate(value);
    }
    private void setSystemIdUnprotected(String value)
    {
        setSystemIdPrivate(value);
    }

    private String getPublicIdPrivate()
    {
        // Flag 4 means no public id. Otherwise the field follows the name and, when flag 8 is
        // clear, the system id; both are skipped by prefix plus length.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        if ((data[start + 1] & 4) != 0)
        {
           return null;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x10) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) != 0)
            {}
            else
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // From here on the read matches the name and system id: a prefix, then a body or an
            // 8-byte id.
            assert(pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert(pos <= end);
            assert(stringend <= end);
            if (data[pos] == 0 && stringend > pos)
            {
                assert(stringend - pos == 8);
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            }
            else
            {
                return Page.decodeString(data, pos, stringend);
            }
        }
    }

    public String getPublicId()
    {
        // Read authority is checked before decoding.
        checkReadAuthority();
        return getPublicIdPrivate();
    }

    private String getPublicIdUnprotected()
    {
        return getPublicIdPrivate();
    }
    private void setPublicIdPrivate(String value)
    {
        // Same scheme as setSystemIdPrivate, using flag 4. Its position also depends on whether a
        // system id is present.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 4) != 0)
        {
            data[start + 1] &= ~4;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x10) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) != 0)
            {
            }
            else
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            valueOffset = pos;
            assert(valueOffset < end);

            {
                int stringlength = unpackInt(data, valueOffset);
                int stringlengthlength = packedIntLen(stringlength);
                int stringstart = valueOffset + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                assert(stringlength >= 0);
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert(stringlength == 8) : stringlength;
                    wasBigString = getBigStringId(data, stringstart);
                }
            }
        }
        // Null restores flag 4, removes the field's bytes and then deletes any external copy.
        if (value == null)
        {
            data[start + 1] |= 4;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
            if (wasBigString != 0)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // An absent field is inserted after the name and any system id, which is where the
            // notation begins.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 0x40) != 0)
                {
                }
                else if ((data[start + 1] & 0x20) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x10) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) != 0)
                {
                }
                else
                {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                valueOffset = pos;
            }
            // Sized as for the other prefixed strings.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            if (len < oldlen)
            {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen)
            {
                // Same relocation after a moving enlarge.
                int relative = valueOffset - start;
                if (enlarge(data, slot, valueOffset, len - oldlen))
                {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot();
                            refps += getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    valueOffset = start + relative;
                }
            }
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            // Same four big/small cases as for the name.
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
       }
    }

    void setPublicId(String value)
    {
        // Write authority is checked first.
        checkWriteAuthority();
        setPublicIdPrivate(value);
    }

    private void setPublicIdUnprotected(String value)
    {
        setPublicIdPrivate(value);
    }

    private String getNotationPrivate()
    {
        // Flag 2 means no notation. The notation has no prefix: after the name and any system id
        // and public id are skipped, everything up to the record end is the notation.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        if ((data[start + 1] & 2) != 0)
        {
           return null;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x10) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) != 0)
            {}
            else
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 4) != 0)
            {}
            else
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // The field ends where the record ends. For example, a record ending at 120 with pos
            // at 112 gives an 8-byte field, read as an id when its first byte is zero.
            int stringend = end;

            assert(pos <= end);
            assert(stringend <= end);

            if (data[pos] == 0 && stringend > pos)
            {
                assert(stringend - pos == 8);
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            }
            else
            {
                return Page.decodeString(data, pos, stringend);
            }
        }
    }

    String getNotation()
    {
        // Read authority is checked before decoding.
        checkReadAuthority();
        return getNotationPrivate();
    }

    private String getNotationUnprotected()
    {
        return getNotationPrivate();
    }

    private void setNotationPrivate(String value)
    {
        // Edits the last field. With no prefix, oldlen is the whole tail from valueOffset to end,
        // and the new size is just the body length or 8.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 2) != 0)
        {
            data[start + 1] &= ~2;
        }
        else
        {
            int pos = start;
            pos += 2;
            if ((data[start + 1] & 0x40) != 0)
            {
            }
            else if ((data[start + 1] & 0x20) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x10) != 0)
            {
            }
            else
            {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) != 0)
            {
            }
            else
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 4) != 0)
            {
            }
            else
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }


            // The notation starts after every prefixed string present.
            valueOffset = pos;

            {
                int stringlength = end - valueOffset;
                int stringstart = valueOffset;
                oldlen = stringlength;
                assert(stringlength >= 0);
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert(stringlength == 8) : stringlength;
                    wasBigString = getBigStringId(data, stringstart);
                }
            }
        }
        // Null sets flag 2, cuts the tail off the record and deletes any external copy.
        if (value == null)
        {
            data[start + 1] |= 2;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
            if (wasBigString != 0)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // An absent notation is appended after the last prefixed field, which is the current
            // record end.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                if ((data[start + 1] & 0x40) != 0)
                {
                }
                else if ((data[start + 1] & 0x20) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x10) != 0)
                {
                }
                else
                {
                    pos += packedLongLen(data, pos);
                }
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) != 0)
                {
                }
                else
                {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 4) != 0)
                {
                }
                else
                {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                valueOffset = pos;
            }
            // No prefix is added to len here, unlike the other strings, so growth equals the
            // body-size difference. For example, "gif" replaced by "jpeg" grows the record by one
            // byte.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }

            if (len < oldlen)
            {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen)
            {
                // Same relocation after a moving enlarge.
                int relative = valueOffset - start;
                if (enlarge(data, slot, valueOffset, len - oldlen))
                {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                            MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot();
                            refps += getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    valueOffset = start + relative;
                }
            }
            // The body is written straight at valueOffset, since there is no prefix to step over.
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    void setNotation(String value)
    {
        // Write authority is checked first.
        checkWriteAuthority();
        setNotationPrivate(value);
    }

    private void setNotationUnprotected(String value)
    {
        setNotationPrivate(value);
    }

    @Override
    protected void deleteAnyBigStrings()
    {
        // Walks the record in layout order and deletes the external copy of each string stored as
        // an id. The record bytes are only read, through the read-only array.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // The child distances are skipped with the same flag rules as the getters, to reach the
        // name.
        int pos = start + 2;
        if ((data[start + 1] & 0x40) != 0)
        {
        }
        else if ((data[start + 1] & 0x20) != 0)
        {
        }
        else
        {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x10) != 0)
        {
        }
        else
        {
            pos += packedLongLen(data, pos);
        }
        {

            int stringstart = pos;
            assert(pos < end);

            int stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert(stringstart <= end);
            // Only a non-empty field with a leading zero byte holds an id; inline strings are left
            // alone.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert(stringlength == 8) : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // pos moves past the name only after its check, since the check reads at the name's
        // position.
        pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        // The system id is checked at pos and then skipped in a separate step that uses the same
        // flag 8 test.
        if ((data[start + 1] & 8) != 0)
        {
        }
        else
        {
            {

                int stringstart = pos;
                assert(pos < end);
                int stringlength = unpackInt(data, pos);
                stringstart += packedIntLen(stringlength);
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert(stringlength == 8) : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
        if ((data[start + 1] & 8) != 0)
        {
        }
        else
        {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }

        // The public id is handled the same way, with flag 4.
        if ((data[start + 1] & 4) != 0)
        {
        }
        else
        {
            {

                int stringstart = pos;
                assert(pos < end);
                int stringlength = unpackInt(data, pos);
                stringstart += packedIntLen(stringlength);
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert(stringlength == 8) : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
        if ((data[start + 1] & 4) != 0)
        {
        }
        else
        {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }

        if ((data[start + 1] & 2) != 0)
        {
        }
        else
        {
            {
                // The notation has no prefix and runs to end, as in its getter.
                int stringstart = pos;
                int stringlength = end - stringstart;
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert(stringlength == 8) : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
    }

    @Override
    public DomEntity cloneObjectTo(Session session)
    {
        // Flushes the original page, then opens the page with the same id in the given session.
        // The clone is a handle to the same slot in that session.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DomEntity(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
        throws IOException
    {
        // Writes the type byte, a flag byte, and then each present string in layout order. Big
        // strings are written through serializeBigString rather than as their 8-byte id.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot();
                refps += getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        int typeByte = data[pos];
        serializer.writeByte((byte)typeByte);
        pos += 1;
        // The child references are not serialized: mark them as absent.
        int flagValue = data[pos];
        // 0x40 and 0x10 mark both children absent and 0x20 is cleared so no adjacent encoding is
        // claimed; the other bits, including read-only, pass through unchanged.
        flagValue |= 0x40;
        flagValue &=~ 0x20;
        flagValue |= 0x10;
        serializer.writeByte((byte)flagValue);
        pos += 1;
        // Skipping uses the stored flags in data[start + 1], not the edited flagValue, because the
        // child distance bytes are still in the record and must be stepped over.
        if ((data[start + 1] & 0x40) != 0)
        {
        }
        else if ((data[start + 1] & 0x20) != 0)
        {
        }
        else
        {
            // The width is derived from the unpacked value instead of being read at pos; either
            // way the distance bytes are passed over unwritten.
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
        }
        if ((data[start + 1] & 0x10) != 0)
        {
        }
        else
        {
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
        }
        {
            assert(pos < end);
            // The name is always written: its id is expanded through serializeBigString, otherwise
            // its len stored bytes are copied out.
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert(pos <= end);
            if (data[pos] == 0 && len > 0)
            {
                assert(len == 8);
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        // The system id is written only when flag 8 is clear, so the reader must apply the same
        // flag test to stay in step with the stream.
        if ((data[start + 1] & 8) != 0)
        {
        }
        else
        {
            assert(pos < end);
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert(pos <= end);
            if (data[pos] == 0 && len > 0)
            {
                assert(len == 8);
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        // The public id follows, gated by flag 4.
        if ((data[start + 1] & 4) != 0)
        {
        }
        else
        {
            assert(pos < end);
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert(pos <= end);
            if (data[pos] == 0 && len > 0)
            {
                assert(len == 8);
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        if ((data[start + 1] & 2) != 0)
        {
        }
        else
        {
            // The notation's length is the remaining record bytes, as it has no prefix.
            int len = end - pos;
            assert(pos <= end);
            if (data[pos] == 0 && len > 0)
            {
                assert(len == 8);
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        serializePostProcess(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(
        Deserializer deserializer,
        DeserializeStep stack)
        throws IOException
    {
        // Reads the type byte and the flag byte in the order serializeFields wrote them, so
        // flags[1] holds the layout bits.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();
        Session session = deserializer.getSession();
        // Sizes a stub of 2 plus one byte per present prefixed field; the setters later grow each
        // field to its real size.
        int len = 2;
        // Streams from serializeFields always mark both children absent, so for them these
        // branches add nothing and no child distance is reserved.
        if ((flags[1] & 0x40) != 0)
        {
        }
        else if ((flags[1] & 0x20) != 0)
        {
        }
        else
        {
            ++len;
        }
        if ((flags[1] & 0x10) != 0)
        {
        }
        else
        {
            ++len;
        }
        // The name always gets one byte, which setNamePrivate later reads as the field's current
        // length prefix.
        ++len;
        // The system id and public id each get one byte when present; the notation gets none,
        // because its extent is the record end.
        if ((flags[1] & 8) != 0)
        {
        }
        else
        {
            ++len;
        }
        if ((flags[1] & 4) != 0)
        {
        }
        else
        {
            ++len;
        }
        StoredObject owner = deserializer.currentOwner();
        // The stub is allocated with the page id of the object currently being deserialized as its
        // owner.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The header must be in place before any setter runs, since every setter locates its field
        // by these flags.
        for (int i = 0; i < numflags; i++)
            data[start + i] = flags[i];
        // Binds this instance to the new slot so the setters below edit it.
        setPageAndSlot(page, slot);
        {
            // Order matters: each setter walks the earlier fields to find its own, and the stream
            // holds the strings in the order serializeFields wrote them. The unprotected setters
            // skip authority checks.
            String value = deserializer.readString();
            setNameUnprotected(value);
        }
        // The flag tests mirror those in serializeFields, so a field absent there is neither read
        // from the stream nor set here.
        if ((flags[1] & 8) != 0)
        {
        }
        else
        {
            String value = deserializer.readString();
            setSystemIdUnprotected(value);
        }
        if ((flags[1] & 4) != 0)
        {
        }
        else
        {
            String value = deserializer.readString();
            setPublicIdUnprotected(value);
        }
        if ((flags[1] & 2) != 0)
        {
        }
        else
        {
            String value = deserializer.readString();
            setNotationUnprotected(value);
        }
        // Runs after every field is filled, mirroring serializePostProcess at the end of
        // serializeFields.
        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen,
        Collection<StoredObject> objectsToProcess)
    {
        // Passes the first and last children to the traversal through the unprotected getters, so
        // collecting references needs no read authority. An absent child is passed as null.
        DomNode object = getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, object);
        object = getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, object);
        // Other references are added last, after both child links.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
