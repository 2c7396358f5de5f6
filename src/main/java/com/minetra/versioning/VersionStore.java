package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.MinetraBlob;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xupdate.MinetraXUpdateQuery;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent storage of the versioning and check-out related fields of a {@link Version}.
 * The fields are packed in a page slot: two flag bytes followed by the field values.
 *
 * @see Version
 */
abstract class VersionStore extends StoredObject
{
    /**
     * Creates a VersionStore object referencing the persistent object at PageAndSlot(page, slot).
     *
     * @param page
     * The Page on which the object resides.
     *
     * @param slot
     * The slot in the page at which the object resides.
     */
    VersionStore(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Creates a Version object referencing the persistent object at PageAndSlot(page, slot).
     *
     * @param page the Page on which the object resides
     * @param slot the slot in the page at which the object resides
     *
     * @return the Version object
     */
    public static Version newVersion(Page page, int slot)
    {
        // Both factory overloads build the concrete Version subclass, so every handle produced
        // here is a Version bound to the given page and slot.
        return new Version(page, slot);
    }

    /**
     * Creates a Version object referencing the persistent object at PageAndSlot(page, slot).
     *
     * @param page the Page on which the object resides
     * @param slot the slot in the page at which the object resides
     * @param type the serialized type (not used)
     *
     * @return the Version object
     */
    public static Version newVersion(Page page, int slot, int type)
    {
        // The type argument is accepted and ignored, so every serialized type code yields the same
        // plain Version handle as the two-argument overload.
        return new Version(page, slot);
    }

    /**
     * Creates a new Version object in the storage of the given owner.
     * The new Version object is initialized with the given parameters 
     * and its encoding will be <code>null</code> if the parameter is not set.
     * A newly created Version is not checked out and has no metadata edits and no blob version.
     * 
     * @param Master the owner of the new object
     * 
     * @param Visible whether the Version is visible
     * 
     * @param Id the name
     * 
     * @param DateInternal the creation date
     * 
     * @param CreatorUserId the user id of the creator
     * 
     * @param Encoding the encoding
     * 
     * @return the newly created object
     */
    public static Version createVersion(
        DomBasicLibraryChild Master, 
        boolean Visible,
        String Id,
        long DateInternal,
        int CreatorUserId,
        String Encoding)
    {
        // Computes the total slot size and each field's offset in one pass, in the same order the
        // accessors later walk. Because packed encodings vary in size, each offset depends on the
        // sizes of all earlier fields. MetadataEdits and BlobVersion get no bytes here because
        // their absence flags are set before returning; assigning them later enlarges the slot.
        Session session = Master.getSession();
        // The first two bytes are the flag bytes, so the Id length prefix always begins at offset
        // 2 from the record start.
        int len = 2;
        int offsetId = len;
        int lengthId = 0;
        boolean bigId = false;
        int offsetlengthId = len;
        // An Id whose encoded form is longer than a third of the page size is stored as a separate
        // big string and only an 8-byte id stays inline. With a page size of 4096 the limit is
        // 1365, so an Id encoding to 2000 bytes is stored big and takes packedIntLen(8) + 8 bytes
        // in the slot.
        lengthId = Page.encodedLength(Id);
        if(lengthId > session.getPageSize() / 3)
        {
            bigId = true;
            lengthId = 8;
        }
        // The length prefix is sized for what is stored inline, so a big Id records 8 rather than
        // its real encoded length.
        len += packedIntLen(lengthId);
        offsetId = len;
        len += lengthId;
        int offsetDateInternal = len;
        // Example: if the Id encodes to 10 bytes and packedIntLen(10) is 1, the Id occupies
        // offsets 2 to 12 and DateInternal starts at offset 13; its own size then comes from
        // packedLongLen of the actual date value.
        len += packedLongLen(DateInternal);
        int offsetCreatorUserId = len;
        len += packedIntLen(CreatorUserId);
        // XUpdateQuery, VSpace, BranchInternal, CheckedOutByUserId and PrevVersion each get
        // exactly one byte and are not written below; the readers decode whatever those reserved
        // bytes hold.
        int offsetXUpdateQuery = len++;
        int offsetVSpace = len++;
        int offsetBranchInternal = len++;
        int offsetCheckedOutByUserId = len++;
        int offsetPrevVersion = len++;
        // VersionLabelListHead also gets a single unwritten byte, and the post-increment leaves
        // len pointing at where Encoding would begin.
        int offsetVersionLabelListHead = len++;
        // If Encoding is null no bytes are reserved at all, so the Encoding offset coincides with
        // the CheckedOutDate offset and bit 0x20, set further down, tells every reader to skip the
        // field.
        int offsetEncoding = len;
        int lengthEncoding = 0;
        boolean bigEncoding = false;
        int offsetlengthEncoding = len;
        if(Encoding != null)
        {
            lengthEncoding = Page.encodedLength(Encoding);
            // Encoding uses the same one-third-of-page limit as the Id; past it only an 8-byte
            // big-string id is kept inline behind a prefix of 8.
            if(lengthEncoding > session.getPageSize() / 3)
            {
                bigEncoding = true;
                lengthEncoding = 8;
            }
            len += packedIntLen(lengthEncoding);
            offsetEncoding = len;
            len += lengthEncoding;
        }
        // CheckedOutDate gets one byte and is left unwritten here, like the reference fields
        // above.
        int offsetCheckedOutDate = len++;
        // Both trailing optional references start at the end of the record and occupy nothing,
        // matching the absence flags 8 and 4 written before returning.
        int offsetMetadataEdits = len;
        int offsetBlobVersion = len;
        // Allocation is given the owner's page id and the computed total length; the returned
        // combined value is then split into the page and the slot number.
        long ps = allocateObject(session, Master.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot directory entry at offset yields the record's start position inside the page
        // array; all field offsets computed above are relative to it.
        int start = Page.readUnsignedShort(data, offset);
        // Flag byte 0 starts as 1, with bit 1 carrying Visible. Every later flag change here sets
        // or clears bits no higher than 0x40, so the byte stays between 0 and 127 and is never
        // read as the forwarding markers -128 or -127.
        data[start] = 1;
        data[start] |= (Visible ? 1 : 0) << 1;  //bit 1 for Visible
        // The second flag byte is set to 0xFF; within this class it is only copied verbatim by
        // serialization and deserialization.
        data[start+1] = (byte)0xFF;

        // The Id length prefix is written before the body; for a big Id it holds 8, the size of
        // the inline id.
        packInt(data, start+offsetlengthId, lengthId);
        if(bigId)
        {
            long ownerId = Master.getPageid();
            // packBigString works through the session, so the page array is fetched again before
            // the 8-byte id is written into the slot.
            long stringId = packBigString(session, ownerId, Id);
            data = page.getDataReadWrite();
            setBigStringId(data, start+offsetId, stringId);
        } 
        else
        {
            // An inline Id is written as its encoded bytes directly after the prefix.
            Page.writeString(data, start+offsetId, Id);
        }
        // DateInternal and CreatorUserId are written at their precomputed offsets, whose sizes
        // were measured from these same values.
        packLong(data, start+offsetDateInternal, DateInternal);
        packInt(data, start+offsetCreatorUserId, CreatorUserId);
        // Bit 0x20 records a null Encoding; getEncoding then returns null and fields after
        // Encoding are located without skipping it.
        if (Encoding == null)
            data[start] |= 0x20;
        else
        {
            // The prefix for a present Encoding is written first, then its body or big-string id,
            // exactly as for the Id.
            packInt(data, start+offsetlengthEncoding, lengthEncoding);
            if(bigEncoding)
            {
                long ownerId = Master.getPageid();
                long stringId = packBigString(session, ownerId, Encoding);
                data = page.getDataReadWrite();
                setBigStringId(data, start+offsetEncoding, stringId);
            } 
            else
            {
                Page.writeString(data, start+offsetEncoding, Encoding);
            }
        }
        // Bits 8 and 4 mark MetadataEdits and BlobVersion absent, which is why no bytes were
        // reserved for them; a new Version thus starts with neither.
        data[start] |= 8;  //MetadataEdits is null
        data[start] |= 4;  //BlobVersion is null

        return newVersion(page, slot);
    }

    /**
     * Returns the owner object of the VersionStore object.
     * 
     * @return value
     */
    
    DomBasicLibraryChild getOwnerObject()
    {
        // The owner id is used directly as a page id, and the owner object is always taken from
        // slot 0 of that page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    /**
     * Gets whether modification operations are allowed.
     *
     * @see #setModificationAllowed
     * @see #setIsCheckedOut
     */
    
    boolean getModificationAllowed()
    {
        // Locates the record: the slot directory entry gives the start offset and the two bytes
        // just before it give the end offset. An end at or before start means the slot holds
        // nothing, and the object is reported dead.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // A first byte of -128 or -127 is a forwarding marker, not flags. With -128 a packed
        // relative distance follows the marker and is added to this object's page-and-slot; with
        // -127 the target comes from getForwardedOid(). The target slot is then located the same
        // way and its first byte is read as the flags.
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int flagPos = start;
        // Bit 0x40 holds the modification-allowed state; createVersion leaves it cleared because
        // it sets the flag byte to 1 plus the Visible bit only.
        return (data[flagPos] & 0x40) != 0;
    }

    /**
     * Sets whether modification operations are allowed.
     *
     * @param allowed Specifies whether modifications are allowed.
     * @see #getModificationAllowed
     * @see #setIsCheckedOut
     */
    
    void setModificationAllowed(boolean allowed)
    {
        // The array is fetched read-write because the flag byte is changed in place; toggling a
        // bit never changes the record's size, so no shrink or enlarge is needed. Neither an
        // authority check nor an interrupt check is made by the flag accessors.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // The forward must be followed before writing: setting a bit on the marker itself would
        // destroy it, since -128 | 0x40 is -64, which is no longer recognised as a forwarding
        // marker.
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int flagPos = start;
        // Setting or clearing only 0x40 leaves the other flags, including the absence markers
        // 0x20, 8 and 4, unchanged.
        if (allowed)
            data[flagPos] |= 0x40;
        else
            data[flagPos] &= ~0x40;
    }

    /**
     * Gets the CheckedOut/CheckedIn state.
     *
     * @see #setIsCheckedOut
     */
    
    boolean getIsCheckedOut()
    {
        // Bit 0x10 holds the checked-out state; new Versions start with it cleared.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int flagPos = start;
        return (data[flagPos] & 0x10) != 0;
    }

    /**
     * Sets the CheckedOut/CheckedIn state.
     *
     * @see #getIsCheckedOut
     * @see #setModificationAllowed
     */
    
    void setIsCheckedOut(boolean checkedOut)
    {
        // Only bit 0x10 changes here; CheckedOutByUserId and CheckedOutDate are separate fields
        // and must be set through their own setters.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int flagPos = start;
        if (checkedOut)
            data[flagPos] |= 0x10;
        else
            data[flagPos] &= ~0x10;
    }

    /**
     * Gets whether the Version object is visible in the Version history.
     * 
     * @see #setVisible
     */
    
    boolean getVisible()
    {
        // Bit 1, value 2, is the Visible flag that createVersion writes from its Visible argument.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int flagPos = start;
        return (data[flagPos] & 2) != 0;
    }

    /**
     * Sets whether the Version object is visible in the Version history.
     * 
     * @see #getVisible
     */
    
    void setVisible(boolean visible)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int flagPos = start;
        // Clearing uses ~2 so that every other flag bit keeps its value; e.g. a flag byte of 0x23
        // becomes 0x21, still marking a null Encoding.
        if (visible)
            data[flagPos] |= 2;
        else
            data[flagPos] &= ~2;
    }

    /**
     * Gets the name of this Version.
     * 
     * @return value the name of this Version
     * 
     * @see #setId
     */
    
    private String getIdPrivate()
    {
        // The private getters call checkInterrupt before touching the page; the private setters do
        // not.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        // Id is the first field, directly after the two flag bytes, so no other field needs to be
        // skipped.
        pos += 2;  //flags 
        assert(pos < end);
        // The prefix gives the stored byte count of the body, which is 8 when the Id lives in a
        // big string.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos+stringlength;
        assert(pos <= end);
        assert(stringend <= end);
        // A non-empty body starting with a zero byte is an 8-byte big-string id rather than inline
        // text, and the string is loaded through the session. An empty Id has stringend equal to
        // pos and always decodes inline.
        if(data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Gets the name of this Version.
     * 
     * @return value the name of this Version
     * 
     * @see #setId
     */
    
    public String getId()
    {
        // Checks read authority before delegating; getIdUnprotected reaches the same code without
        // the check.
        checkReadAuthority();
        return getIdPrivate();
    }

    /**
     * Gets the name of this Version.
     * 
     * @return value the name of this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setId
     */
    
    private String getIdUnprotected()
    {
        return getIdPrivate();
    }

    /**
     * Rewrites the Id in place. It measures the old prefix plus body, computes the new total,
     * resizes the slot at the field by the difference, then writes the new prefix and body. A
     * previous big string is repacked when the new value is also big, or deleted when the new
     * value fits inline.
     */
    private void setIdPrivate(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        // Stays zero when the old Id was inline; otherwise it holds the big-string id, which is
        // reused or deleted once the new value has been written.
        long wasBigString = 0;
        int pos = start;
        pos += 2;  //flags
        valuePos = pos;
        
        assert(valuePos < end);
        int stringlength = unpackInt(data, valuePos);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = valuePos+stringlengthlength;
        // oldlen covers prefix and body so the resize accounts for the whole field; e.g. a 10-byte
        // Id behind a 1-byte prefix gives oldlen 11.
        oldlen = stringlengthlength + stringlength;
        assert(stringlength >= 0);
        assert(stringstart <= end);
        if(data[stringstart] == 0 && stringlength > 0)
        {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
            //it will be deleted later
        }
        
        // Same threshold as createVersion: more than a third of the page size sends the value to a
        // big string and leaves 8 bytes inline.
        int len = Page.encodedLength(value);

        boolean bigString = false;
        if(len > getPageSize() / 3)
        {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        // len becomes the full new field size, prefix included, so it compares directly with
        // oldlen.
        len += stringlengthlength1;

        // shrinkObject is asked to drop oldlen-len bytes at valuePos; the code then keeps using
        // the same array and offsets, so later fields are expected to have moved up behind the
        // field.
        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            // enlarge is asked for len-oldlen extra bytes at valuePos. When it returns true the
            // record is located again from scratch, forwarding included, and valuePos is rebuilt
            // from its saved distance to start, since the record's array or position may now
            // differ.
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        // The new prefix is written first, then valuePos moves past it to where the body or
        // big-string id goes.
        packInt(data, valuePos, stringlength1);
        valuePos += stringlengthlength1;
        if(bigString)
        {
            if(wasBigString != 0)
            {
                // Reusing the existing big-string id keeps the same 8 inline bytes, so nothing
                // needs to be written into the slot in this branch.
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
                // A fresh big string's id is written into a newly fetched array because
                // packBigString goes through the session.
                long stringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
            }
        } 
        else
        {
            if(wasBigString != 0)
            {
                // The old big string is removed before the inline text is written, and the array
                // is fetched again after the deletion.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, valuePos, value);
        }
    }

    /**
     * Sets the name of this Version.
     * 
     * @param value the name of this Version
     * 
     * @see #getId
     */
    
    void setId(String value)
    {
        checkWriteAuthority();
        setIdPrivate(value);
    }

    /**
     * Sets the name of this Version.
     * 
     * @param value the name of this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getId
     */
    
    private void setIdUnprotected(String value)
    {
        setIdPrivate(value);
    }

    /**
     * Gets the date and time this Version was created.
     * 
     * @return value the date and time this Version was created
     * 
     * @see #setDateInternal
     */
    
    private long getDateInternalPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        // Skips the Id as its prefix length plus the stored body length; a big Id is skipped as
        // its 8 inline bytes, so the real string size never matters here.
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        assert(pos < end);
        return unpackLong(data, pos);
    }

    /**
     * Gets the date and time this Version was created.
     * 
     * @return value the date and time this Version was created
     * 
     * @see #setDateInternal
     */
    
    long getDateInternal()
    {
        // Checks read authority before delegating to the private reader.
        checkReadAuthority();
        return getDateInternalPrivate();
    }

    /**
     * Gets the date and time this Version was created.
     * 
     * @return value the date and time this Version was created
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setDateInternal
     */
    
    private long getDateInternalUnprotected()
    {
        return getDateInternalPrivate();
    }

    /**
     * Rewrites DateInternal with the same measure, resize and write sequence as the other fixed
     * fields; only the packed long size of old and new values decides whether the slot changes.
     */
    private void setDateInternalPrivate(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        // Example: if packedLongLen gives 3 for the stored date and 5 for the new one, enlarge is
        // asked for 2 more bytes; equal sizes leave the slot untouched and the value is
        // overwritten in place.
        oldlen = packedLongLen(data, valuePos);

        int len = packedLongLen(value);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, value);
    }

    /**
     * Sets the date and time this Version was created.
     * 
     * @param value the date and time this Version was created
     * 
     * @see #getDateInternal
     */
    
    void setDateInternal(long value)
    {
        // Checks write authority before delegating; the Unprotected twin, used while
        // deserializing, skips the check.
        checkWriteAuthority();
        setDateInternalPrivate(value);
    }

    /**
     * Sets the date and time this Version was created.
     * 
     * @param value the date and time this Version was created
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getDateInternal
     */
    
    private void setDateInternalUnprotected(long value)
    {
        setDateInternalPrivate(value);
    }

    /**
     * Gets the user id of the user that created this Version.
     * 
     * @return value the user id of the user that created this Version
     * 
     * @see #setCreatorUserId
     */
    
    private int getCreatorUserIdPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        // Skips DateInternal by its packed length to reach CreatorUserId.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        return unpackInt(data, pos);
    }

    /**
     * Gets the user id of the user that created this Version.
     * 
     * @return value the user id of the user that created this Version
     * 
     * @see #setCreatorUserId
     */
    
    int getCreatorUserId()
    {
        checkReadAuthority();
        return getCreatorUserIdPrivate();
    }

    /**
     * Gets the user id of the user that created this Version.
     * 
     * @return value the user id of the user that created this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setCreatorUserId
     */
    
    private int getCreatorUserIdUnprotected()
    {
        return getCreatorUserIdPrivate();
    }

    /**
     * Rewrites CreatorUserId; it uses the int packing, so both old and new sizes come from
     * packedIntLen rather than the long variant.
     */
    private void setCreatorUserIdPrivate(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        // The old size is read from the stored bytes, the new size from the value, and their
        // difference drives the resize below.
        oldlen = packedIntLen(data, valuePos);

        int len = packedIntLen(value);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packInt(data, valuePos, value);
    }

    /**
     * Sets the user id of the user that created this Version.
     * 
     * @param value the user id of the user that created this Version
     * 
     * @see #getCreatorUserId
     */
    
    void setCreatorUserId(int value)
    {
        checkWriteAuthority();
        setCreatorUserIdPrivate(value);
    }

    /**
     * Sets the user id of the user that created this Version.
     * 
     * @param value the user id of the user that created this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getCreatorUserId
     */
    
    private void setCreatorUserIdUnprotected(int value)
    {
        setCreatorUserIdPrivate(value);
    }

    /**
     * Gets a reference to the update query object of this Version.
     * 
     * @return value the update query, or null if there is none
     * 
     * @see #setXUpdateQuery
     */
    
    private MinetraXUpdateQuery getXUpdateQueryPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        // CreatorUserId is skipped to reach XUpdateQuery, the first reference field.
        pos += packedIntLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        // A stored zero means no query; any other value is turned by getRelDiff into a signed
        // distance from this record.
        if(d == 0) return null;

        long diff = getRelDiff(d);
        // Adding the distance to this object's own page-and-slot gives the target's combined id,
        // which is then split into page and slot. If this Version's combined id were 5000 and the
        // distance -3, the query would be read from 4997.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return MinetraXUpdateQuery.newMinetraXUpdateQuery(idpage, idslot);
    }

    /**
     * Gets a reference to the update query object of this Version.
     * 
     * @return value the update query, or null if there is none
     * 
     * @see #setXUpdateQuery
     */
    
    MinetraXUpdateQuery getXUpdateQuery()
    {
        // Checks read authority before returning the referenced query handle.
        checkReadAuthority();
        return getXUpdateQueryPrivate();
    }

    /**
     * Gets a reference to the update query object of this Version.
     * 
     * @return value the update query, or null if there is none
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setXUpdateQuery
     */
    
    private MinetraXUpdateQuery getXUpdateQueryUnprotected()
    {
        return getXUpdateQueryPrivate();
    }

    /**
     * Stores the XUpdateQuery reference as a packed distance from this record, zero meaning null,
     * resizing the field when the packed size changes.
     */
    private void setXUpdateQueryPrivate(MinetraXUpdateQuery value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        oldlen = packedLongLen(data, valuePos);
        long d;
        // Null is stored as zero. Otherwise the distance from this object to the target is passed
        // through getAbsDiff; the assertion rules out a zero distance, which would read back as
        // null.
        if(value == null) d = 0;
        else
        {
            long diff = (value.getPageAndSlot() - getPageAndSlot());
            assert(diff != 0) : diff;
            d = getAbsDiff(diff);
        }

        // The field size follows the encoded distance, so pointing at a far-away object can grow
        // the slot while a nearby one may shrink it.
        int len = packedLongLen(d);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets a reference to the update query object of this Version.
     * 
     * @param value the update query, or null
     * 
     * @see #getXUpdateQuery
     */
    
    void setXUpdateQuery(MinetraXUpdateQuery value)
    {
        checkWriteAuthority();
        setXUpdateQueryPrivate(value);
    }

    /**
     * Sets a reference to the update query object of this Version.
     * 
     * @param value the update query, or null
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getXUpdateQuery
     */
    
    private void setXUpdateQueryUnprotected(MinetraXUpdateQuery value)
    {
        setXUpdateQueryPrivate(value);
    }

    /**
     * Gets a reference to the version space this Version belongs to.
     * 
     * @return value the version space, or null if not part of a version space
     * 
     * @see #setVSpace
     */
    
    private VersionSpace getVSpacePrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // Skips XUpdateQuery to reach VSpace; every reference occupies its packed-long size even
        // when it is null.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        if(d == 0) return null;

        // As for the other references, the stored value is a distance relative to this record, not
        // an absolute page-and-slot.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionSpace.newVersionSpace(idpage, idslot);
    }

    /**
     * Gets a reference to the version space this Version belongs to.
     * 
     * @return value the version space, or null if not part of a version space
     * 
     * @see #setVSpace
     */
    
    VersionSpace getVSpace()
    {
        checkReadAuthority();
        return getVSpacePrivate();
    }

    /**
     * Gets a reference to the version space this Version belongs to.
     * 
     * @return value the version space, or null if not part of a version space
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setVSpace
     */
    
    private VersionSpace getVSpaceUnprotected()
    {
        return getVSpacePrivate();
    }

    /**
     * Writes the VSpace reference with the same relative-distance scheme as the other reference
     * setters, resizing the slot when the packed size of the new distance differs.
     */
    private void setVSpacePrivate(VersionSpace value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        oldlen = packedLongLen(data, valuePos);
        long d;
        if(value == null) d = 0;
        else
        {
            // Example: a VersionSpace three positions after this record gives diff 3, which
            // getAbsDiff turns into the stored value; a null VersionSpace stores zero.
            long diff = (value.getPageAndSlot() - getPageAndSlot());
            assert(diff != 0) : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets a reference to the version space this Version should belong to.
     * 
     * @param value the new version space this Version should belong to
     * 
     * @see #getVSpace
     */
    
    void setVSpace(VersionSpace value)
    {
        checkWriteAuthority();
        setVSpacePrivate(value);
    }

    /**
     * Sets a reference to the version space this Version should belong to.
     * 
     * @param value the new version space this Version should belong to
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getVSpace
     */
    
    void setVSpaceUnprotected(VersionSpace value)
    {
        // Unlike most Unprotected variants this one is package-visible, as are the BranchInternal
        // and PrevVersion ones, so callers in the package can change it without a write-authority
        // check.
        setVSpacePrivate(value);
    }

    /**
     * Gets a reference to the branch this Version belongs to.
     * 
     * @return value the branch, or null if not part of a branch
     * 
     * @see #setBranchInternal
     */
    
    private Branch getBranchInternalPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        // Skips XUpdateQuery and VSpace, both packed longs, to reach BranchInternal.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        // Zero yields null, so a Version outside any branch reads back null without touching
        // another page.
        if(d == 0) return null;

        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Branch.newBranch(idpage, idslot);
    }

    /**
     * Gets a reference to the branch this Version belongs to.
     * 
     * @return value the branch, or null if not part of a branch
     * 
     * @see #setBranchInternal
     */
    
    Branch getBranchInternal()
    {
        checkReadAuthority();
        return getBranchInternalPrivate();
    }

    /**
     * Gets a reference to the branch this Version belongs to.
     * 
     * @return value the branch, or null if not part of a branch
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setBranchInternal
     */
    
    private Branch getBranchInternalUnprotected()
    {
        return getBranchInternalPrivate();
    }

    /**
     * Writes the BranchInternal reference as a packed distance from this record; a null branch is
     * stored as zero and the field is resized to the packed size.
     */
    private void setBranchInternalPrivate(Branch value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        oldlen = packedLongLen(data, valuePos);
        long d;
        if(value == null) d = 0;
        else
        {
            // The assertion guards the encoding: a distance of zero would store 0 and read back as
            // no branch.
            long diff = (value.getPageAndSlot() - getPageAndSlot());
            assert(diff != 0) : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets a reference to the branch this Version should belong to.
     * 
     * @param value the new branch this Version should belong to
     * 
     * @see #getBranchInternal
     */
    
    void setBranchInternal(Branch value)
    {
        checkWriteAuthority();
        setBranchInternalPrivate(value);
    }

    /**
     * Sets a reference to the branch this Version should belong to.
     * 
     * @param value the new branch this Version should belong to
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getBranchInternal
     */
    
    void setBranchInternalUnprotected(Branch value)
    {
        // Package-visible setter without an authority check, reached by callers that manage
        // branches directly.
        setBranchInternalPrivate(value);
    }

    /**
     * Gets the user id of the user that has checked out the item that contains this Version.
     * 
     * @return value the user id of the user that has checked out the item that contains this Version
     * 
     * @see #setCheckedOutByUserId
     */
    
    private int getCheckedOutByUserIdPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // Skips the three reference fields before it; CheckedOutByUserId is an int field sitting
        // between references.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        return unpackInt(data, pos);
    }

    /**
     * Gets the user id of the user that has checked out the item that contains this Version.
     * 
     * @return value the user id of the user that has checked out the item that contains this Version
     * 
     * @see #setCheckedOutByUserId
     */
    
    int getCheckedOutByUserId()
    {
        // Checks read authority before returning the user id.
        checkReadAuthority();
        return getCheckedOutByUserIdPrivate();
    }

    /**
     * Gets the user id of the user that has checked out the item that contains this Version.
     * 
     * @return value the user id of the user that has checked out the item that contains this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setCheckedOutByUserId
     */
    
    private int getCheckedOutByUserIdUnprotected()
    {
        return getCheckedOutByUserIdPrivate();
    }

    /**
     * Rewrites CheckedOutByUserId using int packing; a shrink or grow here shifts PrevVersion and
     * every later field.
     */
    private void setCheckedOutByUserIdPrivate(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        // The stored size is measured before writing, since a different user id can pack to a
        // different number of bytes.
        oldlen = packedIntLen(data, valuePos);

        int len = packedIntLen(value);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packInt(data, valuePos, value);
    }

    /**
     * Sets the user id of the user that has checked out the item that contains this Version.
     * 
     * @param value the user id of the user that has checked out the item that contains this Version
     * 
     * @see #getCheckedOutByUserId
     */
    
    void setCheckedOutByUserId(int value)
    {
        checkWriteAuthority();
        setCheckedOutByUserIdPrivate(value);
    }

    /**
     * Sets the user id of the user that has checked out the item that contains this Version.
     * 
     * @param value the user id of the user that has checked out the item that contains this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getCheckedOutByUserId
     */
    
    private void setCheckedOutByUserIdUnprotected(int value)
    {
        setCheckedOutByUserIdPrivate(value);
    }

    /**
     * Gets a reference to the version immediately preceding this Version or null if no version precedes it.
     * 
     * @return value the version immediately preceding this Version or null if no version precedes it
     * 
     * @see #setPrevVersion
     */
    
    private Version getPrevVersionPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // Skips CheckedOutByUserId to reach PrevVersion, the first reference after it.
        pos += packedIntLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        // Zero marks the first Version in a chain, so walking predecessors ends when null comes
        // back.
        if(d == 0) return null;

        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // A new Version handle is created on each call for the target slot.
        return Version.newVersion(idpage, idslot);
    }

    /**
     * Gets a reference to the version immediately preceding this Version or null if no version precedes it.
     * 
     * @return value the version immediately preceding this Version or null if no version precedes it
     * 
     * @see #setPrevVersion
     */
    
    Version getPrevVersion()
    {
        checkReadAuthority();
        return getPrevVersionPrivate();
    }

    /**
     * Gets a reference to the version immediately preceding this Version or null if no version precedes it.
     * 
     * @return value the version immediately preceding this Version or null if no version precedes it
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setPrevVersion
     */
    
    private Version getPrevVersionUnprotected()
    {
        return getPrevVersionPrivate();
    }

    /**
     * Writes the predecessor reference as a packed distance from this record, storing zero for
     * null and resizing when the encoded size differs.
     */
    private void setPrevVersionPrivate(Version value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        oldlen = packedLongLen(data, valuePos);
        long d;
        if(value == null) d = 0;
        else
        {
            // A Version cannot name itself as predecessor: the distance would be zero and read
            // back as no predecessor, which the assertion forbids.
            long diff = (value.getPageAndSlot() - getPageAndSlot());
            assert(diff != 0) : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets a new predecessor Version.
     * 
     * @param value the (new) version immediately preceding this Version
     * 
     * @see #getPrevVersion
     */
    
    void setPrevVersion(Version value)
    {
        checkWriteAuthority();
        setPrevVersionPrivate(value);
    }

    /**
     * Sets a new predecessor Version.
     * 
     * @param value the (new) version immediately preceding this Version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getPrevVersion
     */
    
    void setPrevVersionUnprotected(Version value)
    {
        // Package-visible setter without an authority check, like the VSpace and BranchInternal
        // ones.
        setPrevVersionPrivate(value);
    }

    /**
     * Gets the head node of labels for this Version
     * 
     * @return value the head node of labels
     * 
     * @see #setVersionLabelListHead
     */
    
    private VersionLabelListNode getVersionLabelListHeadPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // Skips PrevVersion to reach VersionLabelListHead, the last field present in every record.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        if(d == 0) return null;

        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionLabelListNode.newVersionLabelListNode(idpage, idslot);
    }

    /**
     * Gets the head node of labels for this Version
     * 
     * @return value the head node of labels
     * 
     * @see #setVersionLabelListHead
     */
    
    public VersionLabelListNode getVersionLabelListHead()
    {
        // Public, and checks read authority before returning the head node.
        checkReadAuthority();
        return getVersionLabelListHeadPrivate();
    }

    /**
     * Gets the head node of labels for this Version
     * 
     * @return value the head node of labels
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setVersionLabelListHead
     */
    
    private VersionLabelListNode getVersionLabelListHeadUnprotected()
    {
        return getVersionLabelListHeadPrivate();
    }

    /**
     * Writes the head of the label list as a packed distance from this record, zero for null;
     * changing its size shifts Encoding and everything after it.
     */
    private void setVersionLabelListHeadPrivate(VersionLabelListNode value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        
        assert(valuePos < end);
        oldlen = packedLongLen(data, valuePos);
        long d;
        if(value == null) d = 0;
        else
        {
            // Example: a head node placed right before this record gives diff -1, stored through
            // getAbsDiff; null stores zero.
            long diff = (value.getPageAndSlot() - getPageAndSlot());
            assert(diff != 0) : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets the head node of labels for this Version
     * 
     * @param value the (new) head node of labels
     * 
     * @see #getVersionLabelListHead
     */
    
    public void setVersionLabelListHead(VersionLabelListNode value)
    {
        // Public, and checks write authority before changing the head reference.
        checkWriteAuthority();
        setVersionLabelListHeadPrivate(value);
    }

    /**
     * Sets the head node of labels for this Version
     * 
     * @param value the (new) head node of labels
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getVersionLabelListHead
     */
    
    private void setVersionLabelListHeadUnprotected(VersionLabelListNode value)
    {
        setVersionLabelListHeadPrivate(value);
    }

    /**
     * Gets the encoding of this Version.
     * 
     * @return value the encoding of this Version, or null if not set
     * 
     * @see #setEncoding
     */
    
    private String getEncodingPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        // Encoding is the first optional field; with bit 0x20 set it has no bytes, so null is
        // returned before any walking.
        if ((data[start] & 0x20) != 0)
            return null;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        // The nine always-present fields before it are skipped by their packed sizes to reach
        // Encoding's length prefix.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos+stringlength;
        assert(pos <= end);
        assert(stringend <= end);
        // Same big-string rule as the Id: a non-empty body starting with zero is an 8-byte id
        // loaded through the session.
        if(data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Gets the encoding of this Version.
     * 
     * @return value the encoding of this Version, or null if not set
     * 
     * @see #setEncoding
     */
    
    String getEncoding()
    {
        checkReadAuthority();
        return getEncodingPrivate();
    }

    /**
     * Gets the encoding of this Version.
     * 
     * @return value the encoding of this Version, or null if not set
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setEncoding
     */
    
    private String getEncodingUnprotected()
    {
        return getEncodingPrivate();
    }

    /**
     * Covers four cases. Null to null clears and resets the flag without resizing. Null to a value
     * inserts a field after the label head. A value to a value resizes in place as for the Id, and
     * a value to null sets the flag and removes the whole field.
     */
    private void setEncodingPrivate(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        long wasBigString = 0;
        // Clearing the flag first lets the later walk treat the field as present; valuePos stays 0
        // and oldlen 0 to record that no old bytes exist.
        if ((data[start] & 0x20) != 0)
        {
            data[start] &= ~0x20;
        } 
        else
        {
            int pos = start;
            pos += 2;  //flags 
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
            
            assert(valuePos < end);
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos+stringlengthlength;
            // oldlen covers prefix and body, so switching to null below removes the field
            // completely.
            oldlen = stringlengthlength + stringlength;
            assert(stringlength >= 0);
            assert(stringstart <= end);
            // An existing big string is remembered so it can be repacked or deleted after the new
            // value is placed.
            if(data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null)
        {
            // Setting 0x20 marks the field absent; removing oldlen bytes at valuePos pulls
            // CheckedOutDate up to where Encoding began.
            data[start] |= 0x20;
            if(oldlen != 0)
                shrinkObject(data, slot, valuePos, oldlen);
        }
        else
        {
            // A real field position is always at least two bytes past start, so valuePos 0 can
            // only mean the field is being inserted. Its position is found with the flag already
            // cleared, and with oldlen 0 the slot grows by the full prefix-plus-body length.
            if(valuePos == 0)
            {
                int pos = start;
                pos += 2;  //flags 
                pos += packedIntLen(data, pos)+unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                valuePos = pos;
            }
            int len = Page.encodedLength(value);

            boolean bigString = false;
            // Same one-third-of-page threshold as the Id; a big value keeps only an 8-byte id
            // inline.
            if(len > getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            if(len < oldlen)
            {
                shrinkObject(data, slot, valuePos, oldlen-len);
            }
            else if(len > oldlen)
            {
                // As in the other setters, if enlarge returns true the record is located again and
                // valuePos is rebuilt from its distance to start.
                if(enlarge(data, slot, valuePos, len-oldlen))
                {
                    int relative = valuePos-start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                            refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                        else
                            refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert(end > start);
                    }
                    valuePos = start+relative;
                }
            }

            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if(bigString)
            {
                if(wasBigString != 0)
                {
                    // An existing big string is repacked under its old id, so the 8 inline bytes
                    // already in place stay valid.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } 
            else
            {
                if(wasBigString != 0)
                {
                    // A previous big string is deleted when the new value fits inline, and the
                    // array is fetched again before writing the text.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Sets the encoding of this Version.
     * 
     * @param value the encoding of this Version, or null
     * 
     * @see #getEncoding
     */
    
    void setEncoding(String value)
    {
        checkWriteAuthority();
        setEncodingPrivate(value);
    }

    /**
     * Sets the encoding of this Version.
     * 
     * @param value the encoding of this Version, or null
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getEncoding
     */
    
    private void setEncodingUnprotected(String value)
    {
        setEncodingPrivate(value);
    }

    /**
     * Gets the check out date of the item that this Version is part of.
     * 
     * @return value the check out date of this version
     * 
     * @see #setCheckedOutDate
     */
    
    private long getCheckedOutDatePrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // Encoding is skipped only when bit 0x20 is clear, so CheckedOutDate's position depends on
        // that flag.
        if ((data[start] & 0x20) == 0)
        {
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
        }
        assert(pos < end);
        return unpackLong(data, pos);
    }

    /**
     * Gets the check out date of the item that this Version is part of.
     * 
     * @return value the check out date of this version
     * 
     * @see #setCheckedOutDate
     */
    
    long getCheckedOutDate()
    {
        // Checks read authority before returning the date.
        checkReadAuthority();
        return getCheckedOutDatePrivate();
    }

    /**
     * Gets the check out date of the item that this Version is part of.
     * 
     * @return value the check out date of this version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setCheckedOutDate
     */
    
    private long getCheckedOutDateUnprotected()
    {
        return getCheckedOutDatePrivate();
    }

    /**
     * Rewrites CheckedOutDate; its position shifts with the presence of Encoding, and its own size
     * change moves MetadataEdits and BlobVersion when they are present.
     */
    private void setCheckedOutDatePrivate(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start] & 0x20) == 0)
        {
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
        }
        valuePos = pos;
        
        assert(valuePos < end);
        // Old and new packed-long sizes decide the resize, e.g. a stored 1-byte value replaced by
        // one that packs to 4 bytes asks enlarge for 3 more.
        oldlen = packedLongLen(data, valuePos);

        int len = packedLongLen(value);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, value);
    }

    /**
     * Sets the check out date of the item this Version is part of.
     * 
     * @param value the check out date of this version
     * 
     * @see #getCheckedOutDate
     */
    
    void setCheckedOutDate(long value)
    {
        checkWriteAuthority();
        setCheckedOutDatePrivate(value);
    }

    /**
     * Sets the check out date of the item this Version is part of.
     * 
     * @param value the check out date of this version
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getCheckedOutDate
     */
    
    private void setCheckedOutDateUnprotected(long value)
    {
        setCheckedOutDatePrivate(value);
    }

    /**
     * Gets the metadata edits object of this Version.
     * 
     * @return value the metadata edits, or null
     * 
     * @see #setMetadataEdits
     */
    
    private MetadataEdit getMetadataEditsPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        // Bit 8 marks MetadataEdits absent. An absent value has no bytes at all, so null is
        // returned here and no zero check follows the read.
        if ((data[start] & 8) != 0)
            return null;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start] & 0x20) == 0)
        {
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
        }
        // Skips CheckedOutDate to reach MetadataEdits, after skipping Encoding when present.
        pos += packedLongLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return MetadataEdit.newMetadataEdit(idpage, idslot);
    }

    /**
     * Gets the metadata edits object of this Version.
     * 
     * @return value the metadata edits, or null
     * 
     * @see #setMetadataEdits
     */
    
    MetadataEdit getMetadataEdits()
    {
        // Checks read authority before returning the handle.
        checkReadAuthority();
        return getMetadataEditsPrivate();
    }

    /**
     * Gets the metadata edits object of this Version.
     * 
     * @return value the metadata edits, or null
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setMetadataEdits
     */
    
    private MetadataEdit getMetadataEditsUnprotected()
    {
        return getMetadataEditsPrivate();
    }

    /**
     * Adds, replaces or removes the MetadataEdits reference, switching bit 8 and inserting or
     * deleting the field's bytes as needed.
     */
    private void setMetadataEditsPrivate(MetadataEdit value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        // When the field is absent the flag is cleared and valuePos stays 0 as an insertion
        // marker; otherwise the existing packed length is measured.
        if ((data[start] & 8) != 0)
        {
            data[start] &= ~8;
        } 
        else
        {
            int pos = start;
            pos += 2;  //flags 
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start] & 0x20) == 0)
            {
                pos += packedIntLen(data, pos)+unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valuePos = pos;
            
            assert(valuePos < end);
            oldlen = packedLongLen(data, valuePos);
        }
        if (value == null)
        {
            // Null sets bit 8 again and removes any old bytes; the early return keeps a distance
            // from being computed for a null target.
            data[start] |= 8;
            if(oldlen != 0)
                shrinkObject(data, slot, valuePos, oldlen);
            return;
        }
        long diff = (value.getPageAndSlot() - getPageAndSlot());
        assert(diff != 0) : diff;
        long d = getAbsDiff(diff);
        // The insertion point is directly after CheckedOutDate, found while bit 8 is already
        // clear.
        if(valuePos == 0)
        {
            int pos = start;
            pos += 2;  //flags 
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start] & 0x20) == 0)
            {
                pos += packedIntLen(data, pos)+unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valuePos = pos;
        }
        int len = packedLongLen(d);

        // For an insertion oldlen is 0, so the slot grows by the full packed size of the distance.
        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets the metadata edits object of this Version.
     * 
     * @param value the metadata edits, or null
     * 
     * @see #getMetadataEdits
     */
    
    void setMetadataEdits(MetadataEdit value)
    {
        checkWriteAuthority();
        setMetadataEditsPrivate(value);
    }

    /**
     * Sets the metadata edits object of this Version.
     * 
     * @param value the metadata edits, or null
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getMetadataEdits
     */
    
    private void setMetadataEditsUnprotected(MetadataEdit value)
    {
        setMetadataEditsPrivate(value);
    }

    /**
     * Gets the blob version stored in this Version.
     * 
     * @return value the blob version, or null
     * 
     * @see #setBlobVersion
     */
    
    private MinetraBlob getBlobVersionPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        // Bit 4 marks BlobVersion absent, in which case it has no bytes and null is returned at
        // once.
        if ((data[start] & 4) != 0)
            return null;
        int pos = start;
        pos += 2;  //flags 
        pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start] & 0x20) == 0)
        {
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        // MetadataEdits sits before BlobVersion, so it is skipped only when present.
        if ((data[start] & 8) == 0)
            pos += packedLongLen(data, pos);
        assert(pos < end);
        long d = unpackLong(data, pos);

        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return MinetraBlob.newMinetraBlob(idpage, idslot);
    }

    /**
     * Gets the blob version stored in this Version.
     * 
     * @return value the blob version, or null
     * 
     * @see #setBlobVersion
     */
    
    MinetraBlob getBlobVersion()
    {
        // Checks read authority before returning the blob handle.
        checkReadAuthority();
        return getBlobVersionPrivate();
    }

    /**
     * Gets the blob version stored in this Version.
     * 
     * @return value the blob version, or null
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #setBlobVersion
     */
    
    private MinetraBlob getBlobVersionUnprotected()
    {
        return getBlobVersionPrivate();
    }

    /**
     * Adds, replaces or removes the BlobVersion reference, the last field of the record, using bit
     * 4 in the same way MetadataEdits uses bit 8.
     */
    private void setBlobVersionPrivate(MinetraBlob value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int oldlen = 0, valuePos = 0;
        // Clearing bit 4 marks the field present before its bytes exist; valuePos 0 then records
        // that it still has to be inserted.
        if ((data[start] & 4) != 0)
        {
            data[start] &= ~4;
        } 
        else
        {
            int pos = start;
            pos += 2;  //flags 
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start] & 0x20) == 0)
            {
                pos += packedIntLen(data, pos)+unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start] & 8) == 0)
                pos += packedLongLen(data, pos);
            valuePos = pos;
            
            assert(valuePos < end);
            oldlen = packedLongLen(data, valuePos);
        }
        if (value == null)
        {
            // Null sets bit 4 again and drops any stored bytes, shortening the record to end after
            // MetadataEdits or CheckedOutDate.
            data[start] |= 4;
            if(oldlen != 0)
                shrinkObject(data, slot, valuePos, oldlen);
            return;
        }
        long diff = (value.getPageAndSlot() - getPageAndSlot());
        assert(diff != 0) : diff;
        long d = getAbsDiff(diff);
        // The insertion point follows CheckedOutDate and, when present, MetadataEdits; both flags
        // are read as they now stand.
        if(valuePos == 0)
        {
            int pos = start;
            pos += 2;  //flags 
            pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start] & 0x20) == 0)
            {
                pos += packedIntLen(data, pos)+unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start] & 8) == 0)
                pos += packedLongLen(data, pos);
            valuePos = pos;
        }
        // An inserted BlobVersion grows the slot by the packed size of its distance, since oldlen
        // is 0.
        int len = packedLongLen(d);

        if(len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen-len);
        }
        else if(len > oldlen)
        {
            if(enlarge(data, slot, valuePos, len-oldlen))
            {
                int relative = valuePos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valuePos = start+relative;
            }
        }

        packLong(data, valuePos, d);
    }

    /**
     * Sets the blob version stored in this Version.
     * 
     * @param value the blob version, or null
     * 
     * @see #getBlobVersion
     */
    
    void setBlobVersion(MinetraBlob value)
    {
        checkWriteAuthority();
        setBlobVersionPrivate(value);
    }

    /**
     * Sets the blob version stored in this Version.
     * 
     * @param value the blob version, or null
     * 
     * <p><b>WARNING: This method is unprotected.</b></p>
     * 
     * @see #getBlobVersion
     */
    
    private void setBlobVersionUnprotected(MinetraBlob value)
    {
        setBlobVersionPrivate(value);
    }

    /**
     * Deletes any existing big strings.
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        // Frees the separately stored strings of this record, the Id and, when bit 0x20 is clear,
        // the Encoding; reference fields are only skipped, never followed.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        // The Id length prefix sits right after the two flag bytes.
        int pos = start+2;
        int stringstart = pos;
        assert(pos < end);
        int stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert(stringstart <= end);
        // Only a non-empty body starting with a zero byte holds a big-string id; inline Ids need
        // no cleanup.
        if(data[stringstart] == 0 && stringlength > 0)
        {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        pos += packedIntLen(data, pos)+unpackInt(data, pos); //Id
        pos += packedLongLen(data, pos); //DateInternal
        pos += packedIntLen(data, pos); //CreatorUserId
        pos += packedLongLen(data, pos); //XUpdateQuery
        pos += packedLongLen(data, pos); //VSpace
        pos += packedLongLen(data, pos); //Branch
        pos += packedIntLen(data, pos); //CheckedOutByUserId
        pos += packedLongLen(data, pos); //PrevVersion
        pos += packedLongLen(data, pos); //VersionLabelListHead
        // The Encoding is examined only when present; with bit 0x20 set there are no bytes to
        // read.
        if((data[start] & 0x20) == 0)
        {
            stringstart = pos;
            assert(pos < end);
            stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert(stringstart <= end);
            if(data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Clones the object into a given session and returns the clone.
     *
     * @param session the target session
     *
     * @return the clone
     */
    @Override
    public Version cloneObjectTo(Session session)
    {
        // The page is flushed before the target session fetches the same page id, and the clone
        // keeps the same slot number, so it addresses the same record position in that session.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return newVersion(clonePage, getSlot());
    }

    /**
    * Serializes the fields of this object.
    *
    * @param serializer the serializer to use 
    * @param stack the serializer continuation to execute when ready (or null)
    *
    * @return the serializer continuation that must be executed to actually serialize the object
    * @throws IOException
    */    
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
        throws IOException
    {
        // Writes fields in stored order up to the first reference, then hands off. The
        // XUpdateQuery object step is placed on top of a continuation that resumes at pos, so the
        // remaining fields are written only after that object.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        int pos = start;
        // Both flag bytes go out first and verbatim, since the reader needs them to know which
        // optional fields the stream contains.
        int flag0 = data[pos];
        serializer.writeByte((byte)flag0);
        pos++;
        int flag1 = data[pos];
        serializer.writeByte((byte)flag1);
        pos++;
        assert(pos < end);
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        assert(pos <= end);
        // A big Id is streamed through serializeBigString; an inline Id is written as its stored
        // UTF-8 bytes.
        if(data[pos] == 0 && len > 0)
        {
            assert len == 8;
            long stringId = getBigStringId(data, pos);
            serializeBigString(serializer, getSession(), stringId);
        } 
        else
        {
            serializer.writeUtf8Bytes(data, pos, len);
        }
        // pos advances by the stored length, which is 8 for a big Id, matching the slot rather
        // than the streamed text.
        pos += len;
        assert(pos < end);
        // DateInternal and CreatorUserId are copied as raw packed bytes, so the stream keeps their
        // packed form.
        int len1 = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, len1);
        pos += len1;
        assert(pos < end);
        int len2 = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len2);
        pos += len2;
        // XUpdateQuery is turned into an object handle, or null for zero, rather than copied,
        // because its distance is relative to this slot.
        long d = unpackLong(data, pos);
        pos += packedLongLen(d);
        MinetraXUpdateQuery xUpdate;
        if(d == 0) xUpdate = null;
        else
        {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            xUpdate = MinetraXUpdateQuery.newMinetraXUpdateQuery(idpage, idslot);
        }
        // The continuation keeps only the page and offsets; it fetches the array again when it
        // runs, so the record is expected to keep its position until the chain finishes.
        stack = new SerializerContinuationXUpdateQuery(slotpage,start,end,pos,stack);
        stack = new ObjectSerializeStep(xUpdate, stack);
        return stack;
    }

    /**
     * Second stage, resuming at VSpace once the XUpdateQuery object has been written.
     */
    private class SerializerContinuationXUpdateQuery extends FieldSerializerContinuation
    {
        SerializerContinuationXUpdateQuery(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();
            // VSpace, BranchInternal and later PrevVersion are read only to advance fs and are not
            // written; deserialization correspondingly reads nothing for them.
            long d = unpackLong(data, fs);
            fs += packedLongLen(d);
            long d1 = unpackLong(data, fs);
            fs += packedLongLen(d1);
            assert(fs < end);
            int len = packedIntLen(data, fs);
            // CheckedOutByUserId is copied in its packed form.
            serializer.writeRawBytes(data, fs, len);
            fs += len;
            long d2 = unpackLong(data, fs);
            fs += packedLongLen(d2);
            long d3 = unpackLong(data, fs);
            fs += packedLongLen(d3);
            // The label list head is decoded from its relative distance, with zero giving null,
            // and streamed as an object before the next stage runs.
            VersionLabelListNode value;
            if(d3 == 0) value = null;
            else
            {
                long diff = getRelDiff(d3);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                value = VersionLabelListNode.newVersionLabelListNode(idpage, idslot);
            }
            stack = new SerializerContinuationVersionLabelListHead(slotpage,start,end,fs,stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }

    }

    /**
     * Third stage: the optional Encoding, CheckedOutDate, and MetadataEdits when bit 8 is clear.
     */
    private class SerializerContinuationVersionLabelListHead extends FieldSerializerContinuation
    {
        SerializerContinuationVersionLabelListHead(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();
            // The Encoding is streamed only when bit 0x20 is clear, using the same big-string or
            // UTF-8 choice as the Id.
            if ((data[start] & 0x20) == 0)
            {
                assert(fs < end);
                int len = unpackInt(data, fs);
                fs += packedIntLen(len);
                assert(fs <= end);
                if(data[fs] == 0 && len > 0)
                {
                    assert len == 8;
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, getSession(), stringId);
                } 
                else
                {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
            }
            assert(fs < end);
            // CheckedOutDate is copied as raw packed bytes.
            int len = packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
            // When MetadataEdits is present its object step is pushed above the next continuation;
            // otherwise only the continuation is pushed so control still reaches BlobVersion.
            if ((data[start] & 8) == 0)
            {
                long d = unpackLong(data, fs);
                fs += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                MetadataEdit value = MetadataEdit.newMetadataEdit(idpage, idslot);
                stack = new SerializerContinuationMetadataEdits(slotpage,start,end,fs,stack);
                stack = new ObjectSerializeStep(value, stack);
            } 
            else
                stack = new SerializerContinuationMetadataEdits(slotpage,start,end,fs,stack);
            return stack;
        }

    }

    /**
     * Fourth stage: BlobVersion when bit 4 is clear, pushed as an object step above the final
     * continuation.
     */
    private class SerializerContinuationMetadataEdits extends FieldSerializerContinuation
    {
        SerializerContinuationMetadataEdits(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();
            if ((data[start] & 4) == 0)
            {
                long d = unpackLong(data, fs);
                fs += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                MinetraBlob value = MinetraBlob.newMinetraBlob(idpage, idslot);
                stack = new SerializerContinuationBlobVersion(slotpage,start,end,fs,stack);
                stack = new ObjectSerializeStep(value, stack);
            } 
            else
                stack = new SerializerContinuationBlobVersion(slotpage,start,end,fs,stack);
            return stack;
        }

    }

    /**
     * Final stage; every field has been written, so it ends with serializePostProcess and returns
     * the remaining stack.
     */
    private class SerializerContinuationBlobVersion extends FieldSerializerContinuation
    {
        SerializerContinuationBlobVersion(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            slotpage.getDataReadOnly();
            serializePostProcess(serializer);
            return stack;
        }

    }

    /**
     * Deserializes the persistent fields into a newly allocated object slot.
     *
     * @param deserializer the deserializer to use
     * @param stack the deserializer continuation to return to. Can be null.
     *
     * @throws IOException
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        // The two flag bytes come first in the stream and decide both which optional fields follow
        // and how large the initial slot must be.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for(int i = 0; i < numflags; i ++)
        {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // One byte is reserved per field present and the setters below grow each field to its real
        // size. Example: Encoding present, MetadataEdits absent, BlobVersion present gives 2 + 9 +
        // 1 + 1 + 1 = 14 bytes.
        int len = 2; //flags
        len++;  //length of ID
        len++;  //DateInternal
        len++;  //CreatorUserId
        len++;  //XUpdateQuery
        len++;  //VSpace
        len++;  //Branch
        len++;  //CheckedOutByUserId
        len++;  //PrevVersion
        len++;  //VersionLabelListHead
        if ((flags[0] & 0x20) == 0)
        {
            len++;  //Encoding
        }
        len++;  //CheckedOutDate
        if((flags[0] & 8) == 0)
        {
            len++;  //MetadataEdits
        }
        if((flags[0] & 4) == 0)
        {
            len++;  //BlobVersion
        }

        // The new slot is allocated using the page id of the deserializer's current owner.
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Flags are copied before any setter runs, because the setters use bits 0x20, 8 and 4 to
        // locate fields.
        for(int i = 0; i < numflags; i ++)
        {
            data[start+i] = flags[i];
        }
        // Binds this handle to the new slot so the Unprotected setters below write into it without
        // any authority check.
        setPageAndSlot(page, slot);
        String Id = deserializer.readString();
        setIdUnprotected(Id);
        long DateInternal = deserializer.readLong();
        setDateInternalUnprotected(DateInternal);
        int CreatorUserId = deserializer.readInt();
        setCreatorUserIdUnprotected(CreatorUserId);
        MinetraXUpdateQuery XUpdateQuery;
        // A type byte of -128 means the stream carries no XUpdateQuery. Any other value names the
        // type of an object that follows, read by an ObjectDeserializeStep placed above the
        // continuation.
        int type = deserializer.readByte();
        if(type == -128)
        {
            stack = new DeserializerContinuationXUpdateQuery(null, flags, stack);
        } 
        else
        {
            // The placeholder has no page yet; the continuation stores the reference only after
            // the object step has filled it in.
            XUpdateQuery = MinetraXUpdateQuery.newMinetraXUpdateQuery(null, 0, type);
            stack = new DeserializerContinuationXUpdateQuery(XUpdateQuery, flags, stack);
            stack = new ObjectDeserializeStep(XUpdateQuery, stack);
        }
        return stack;
    }

    /**
     * Resumes after the XUpdateQuery object: stores the reference, then reads CheckedOutByUserId
     * and the label list head's type byte, in the order the serializer wrote them.
     */
    private class DeserializerContinuationXUpdateQuery extends DeserializeStep
    {
        private final MinetraXUpdateQuery value;

        /**
         * The two flag bytes read at the start, passed down the chain so later steps know which
         * optional fields remain in the stream.
         */
        private final byte[] flags;

        DeserializerContinuationXUpdateQuery(MinetraXUpdateQuery value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // Null means the stream held no query, and the field keeps the byte reserved at
            // allocation.
            if(value != null)
            {
                setXUpdateQueryUnprotected(value);
            }
            // VSpace, BranchInternal and PrevVersion are absent from the stream, so the next value
            // read is CheckedOutByUserId.
            int CheckedOutByUserId = deserializer.readInt();
            setCheckedOutByUserIdUnprotected(CheckedOutByUserId);
            VersionLabelListNode VersionLabelListHead;
            // -128 again means no object follows; otherwise a placeholder head node is read before
            // the next continuation stores it.
            int type = deserializer.readByte();
            if(type == -128)
            {
                stack = new DeserializerContinuationVersionLabelListHead(null, flags, stack);
            } 
            else
            {
                VersionLabelListHead = VersionLabelListNode.newVersionLabelListNode(null, 0, type);
                stack = new DeserializerContinuationVersionLabelListHead(VersionLabelListHead, flags, stack);
                stack = new ObjectDeserializeStep(VersionLabelListHead, stack);
            }
            return stack;
        }

    }

    /**
     * Resumes after the label head: stores it, then reads the optional Encoding, CheckedOutDate
     * and the MetadataEdits type byte.
     */
    private class DeserializerContinuationVersionLabelListHead extends DeserializeStep
    {
        private final VersionLabelListNode value;

        private final byte[] flags;

        DeserializerContinuationVersionLabelListHead(VersionLabelListNode value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if(value != null)
            {
                setVersionLabelListHeadUnprotected(value);
            }
            // The Encoding string is present only when bit 0x20 is clear, matching the serializer;
            // it is written through the Unprotected setter, which checks the same bit.
            if ((flags[0] & 0x20) == 0)
            {
                String value = deserializer.readString();
                setEncodingUnprotected(value);
            }
            long CheckedOutDate = deserializer.readLong();
            setCheckedOutDateUnprotected(CheckedOutDate);
            MetadataEdit MetadataEdits;
            // The MetadataEdits type byte is read only when bit 8 is clear; otherwise the chain
            // moves on without reading.
            if((flags[0] & 8) == 0)
            {
                int type = deserializer.readByte();
                if(type == -128)
                {
                    stack = new DeserializerContinuationMetadataEdits(null, flags, stack);
                } 
                else
                {
                    MetadataEdits = MetadataEdit.newMetadataEdit(null, 0, type);
                    stack = new DeserializerContinuationMetadataEdits(MetadataEdits, flags, stack);
                    stack = new ObjectDeserializeStep(MetadataEdits, stack);
                }
            } 
            else
            {
                stack = new DeserializerContinuationMetadataEdits(null, flags, stack);
            }
            return stack;
        }

    }

    /**
     * Resumes after MetadataEdits: stores it when present, then reads the BlobVersion type byte
     * when bit 4 is clear.
     */
    private class DeserializerContinuationMetadataEdits extends DeserializeStep
    {
        private final MetadataEdit value;

        private final byte[] flags;

        DeserializerContinuationMetadataEdits(MetadataEdit value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if(value != null)
            {
                setMetadataEditsUnprotected(value);
            }
            MinetraBlob BlobVersion;
            if((flags[0] & 4) == 0)
            {
                int type = deserializer.readByte();
                if(type == -128)
                {
                    stack = new DeserializerContinuationBlobVersion(null, flags, stack);
                } 
                else
                {
                    BlobVersion = MinetraBlob.newMinetraBlob(null, 0, type);
                    stack = new DeserializerContinuationBlobVersion(BlobVersion, flags, stack);
                    stack = new ObjectDeserializeStep(BlobVersion, stack);
                }
            } 
            else
            {
                stack = new DeserializerContinuationBlobVersion(null, flags, stack);
            }
            return stack;
        }

    }

    /**
     * Last step: stores BlobVersion when one was read, then finishes with deserializePostProcess.
     */
    private class DeserializerContinuationBlobVersion extends DeserializeStep
    {
        private final MinetraBlob value;

        private final byte[] flags;

        DeserializerContinuationBlobVersion(MinetraBlob value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if(value != null)
            {
                setBlobVersionUnprotected(value);
            }
            deserializePostProcess(deserializer);
            return stack;
        }

    }

    /**
    * Adds all references of this object to the objects to process.
    *
    * @param seen the set of the dbref (page number, slotnumber pairs) of objects that have been handled
    * @param objectsToProcess the collections of objects to process. The next reference must be added in this list
    */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        {
            // The Unprotected getters are used, so gathering references needs no read authority;
            // each of the seven reference fields is passed to addReference, null values included.
            MinetraXUpdateQuery object = getXUpdateQueryUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        {
            VersionSpace object = getVSpaceUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        {
            Branch object = getBranchInternalUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        {
            Version object = getPrevVersionUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        {
            VersionLabelListNode object = getVersionLabelListHeadUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        {
            MetadataEdit object = getMetadataEditsUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        {
            MinetraBlob object = getBlobVersionUnprotected();
            addReference(seen,objectsToProcess, object);
        }
        // Runs after all seven field references have been offered.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
