package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent storage for a metadata edit: a key string, an optional value
 * string, a delete flag and a link to the next edit.
 */
abstract class MetadataEditStore extends StoredObject
{
    // ---------------------------- class constants ----------------

    static final byte CLEAR_NEXTLINK_FLAG            = (byte) 0x40; // set 6th
                                                                    // bit to
                                                                    // clear next
    static final byte CLEAR_VALUESTRING_FLAG         = (byte) 0x20; // set 5th
                                                                    // bit to
                                                                    // clear value
                                                                    // string
    static final byte REGULAR_DELETE_FLAG            = (byte) 0x10;

    // --------------------------- constructors/initliasation ---------------

    /**
     * Create a persistent object in a particular page at the specified slot.
     * 
     * @param p
     *            the page in which to create the object
     * @param s
     *            the slot at which to create the object
     * @exception MinetraException
     */
    MetadataEditStore(Page p, int s) {
        super(p, s);
    }

    // -------------------------- static methods --------------------------

    /**
     * Create a metadata edit link.
     * 
     * @param p
     *            the page where to create the object
     * @param s
     *            the slot on which to create the object
     * @return a new metadata edit link
     */
    public static MetadataEdit newMetadataEdit(Page p, int s)
    {
        return new MetadataEdit(p, s);
    }

    /**
     * Create a new MetadataEdit object.
     * 
     * @param p
     *            the page where to create the object
     * @param s
     *            the slot on which to create the object
     * @param type
     *            the type of the metadata edit link
     * @return a metadata edit
     */
    public static MetadataEdit newMetadataEdit(Page p, int s, int type)
    {
        return new MetadataEdit(p, s);
    }

    /**
     * Create a new (interconnected) metadata link.
     * 
     * @param parent
     *            the metadata owner objec the edit link belongs to
     * @param KeyString
     *            the key string of the metadata edit
     * @param ValueString
     *            the value string of the metadata edit
     * @param IsDelete
     *            boolean indication whether this link indicates the deletion of
     *            the named metadata item
     * @return an interconnected edit link
     */
    public static MetadataEdit createMetadataEdit(
        DomBasicLibraryChild parent,
        String KeyString,
        String ValueString,
        boolean IsDelete)
    {
        // Slot layout read by every accessor: one flag byte. Then, only while CLEAR_NEXTLINK_FLAG
        // is clear, a packed long holding the encoded distance to the next edit. Then a packed int
        // key length and the key bytes. Then, only while CLEAR_VALUESTRING_FLAG is clear, the
        // value bytes, which run to the end of the slot with no length prefix. A new edit is
        // allocated without the next-link field, so its key length starts at offset 1.
        Session session = parent.getSession();
        int len = 1; // length of the full metadata edit object

        /*
         * the offset of the next field
         */
        int offsetNext = len;
        int offsetKeyString = len;
        int lengthKeyString = 0;
        boolean bigKeyString = false;

        /*
         * First get the info on the key string
         */
        int offsetlengthKeyString = len;
        lengthKeyString = Page.encodedLength(KeyString);
        // A key whose packed form is longer than a third of the page is stored elsewhere as a big
        // string. The slot then keeps only an 8-byte reference; with a 4096-byte page, anything
        // over 1365 bytes goes out. The stored length then reads 8, and the reference's zero first
        // byte is how readers tell it from inline text.
        if (lengthKeyString > session.getPageSize() / 3)
        {
            bigKeyString = true;
            lengthKeyString = 1 + 5 + 2; // sizeof(packedInt(should_be_zero)) +
            // packedLong(oid_bigstring)
        }
        // The key carries a length prefix, counted here. The value gets none because its end is
        // the end of the slot.
        len += packedIntLen(lengthKeyString);
        offsetKeyString = len;
        len += lengthKeyString;
        // determine the size of the created object
        int offsetValueString = len;
        int lengthValueString = 0;
        boolean bigValueString = false;

        if (ValueString != null)
        {
            lengthValueString = Page.encodedLength(ValueString);
            if (lengthValueString > session.getPageSize() / 3)
            {
                bigValueString = true;
                lengthValueString = 1 + 5 + 2; // sizeof(packedInt(
                // should_be_zero)) +
                // packedLong(oid_bigstring)
            }
            // No length prefix is added for the value; readers take everything after the key as
            // the value.
            len += lengthValueString;
        }

        long ps = allocateObject(session, parent.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        /*
         * initial flags: delete flag if requested, no next link yet
         */
        data[start] = (byte) (15 | ((IsDelete
            ? REGULAR_DELETE_FLAG
            : 0) | CLEAR_NEXTLINK_FLAG));

        // Write the key
        packInt(data, start + offsetlengthKeyString, lengthKeyString);
        if (bigKeyString)
        {
            // Create big string and write out pointer
            long ownerId = parent.getPageid();
            long stringId = packBigString(session, ownerId, KeyString);
            // The page array is fetched again after packBigString, so the reference is written
            // into the current buffer.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetKeyString, stringId);
        }
        else Page.writeString(data, start + offsetKeyString, KeyString);

        // Write the value
        if (ValueString == null)
        {
            data[start] |= CLEAR_VALUESTRING_FLAG;
        }
        else
        {
            if (bigValueString)
            {
                // Create big string and write out pointer
                long ownerId = parent.getPageid();
                long stringId = packBigString(session, ownerId, ValueString);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetValueString, stringId);
            }
            else Page.writeString(data, start + offsetValueString, ValueString);
        }
        return new MetadataEdit(page, slot);
    }

    // -------------------------- public/protected methods -----------------

    /**
     * Get the owner object.
     * 
     * @return the owner object
     */
    DomBasicLibraryChild getOwnerObject()
    {
        // The owner is read as the object at slot 0 of the owner's page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    /**
     * Get the delete boolean of this metadata edit.
     * 
     * @return true if metadata item is to be deleted
     */
    boolean getIsDelete()
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // A slot whose end does not lie past its start holds no object. Every accessor refuses it
        // with error 104 before looking at the flag byte.
        if (end <= start) throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A flag byte at or below -127 is a forwarding marker, not edit flags. -128 is followed by
        // a packed pointer taken relative to this object's page-and-slot, and -127 defers to
        // getForwardedOid. Flags written by createMetadataEdit never reach these values: the
        // largest combination, 0x0F | 0x40 | 0x20 | 0x10 = 0x7F, leaves the sign bit clear. The
        // same check opens every accessor below, and all later offsets are taken from the
        // forwarded slot.
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128) refps = getPageAndSlot()
                + getRelDiff(unpackLong(data, start + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;

        /*
         * test on regular delete bit
         */
        return ((data[fs] & REGULAR_DELETE_FLAG) != 0);
    }

    void setIsDelete(boolean v)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;

        if (v)
        {
            /*
             * set
             */
            data[fs] |= REGULAR_DELETE_FLAG;
        }
        else
        {
            /*
             * clear
             */
            data[fs] &= ~REGULAR_DELETE_FLAG;
        }
    }

    /**
     * Get the next link in the metadata log.
     * 
     * @return the next link in the metadata log
     */
    private MetadataEdit getNextPrivate()
    {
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
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128) refps = getPageAndSlot()
                + getRelDiff(unpackLong(data, start + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // With CLEAR_NEXTLINK_FLAG set, the slot has no pointer field, so the chain ends here and
        // null is returned.
        if ((data[start] & CLEAR_NEXTLINK_FLAG) != 0) return null;
        int pos = start + 1;
        assert pos < end;
        // The pointer is decoded with getRelDiff and added to this object's own page-and-slot.
        // setNextPrivate writes it with getAbsDiff, so the two encodings must stay paired.
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return newMetadataEdit(idpage, idslot);
    }

    /**
     * Get the next link in the metadata log.
     * 
     * @return the next link in the metadata log
     */
    MetadataEdit getNext()
    {
        checkReadAuthority();
        return getNextPrivate();
    }

    /**
     * Get the next link in the metadata log.
     * 
     * @return the next link in the metadata log
     */
    private MetadataEdit getNextUnprotected() // for reference collection
    {
        // Skips checkReadAuthority for reference collection.
        return getNextPrivate();
    }

    /**
     * Private method that sets the next link in the metadata log.
     * 
     * @param value
     *            the next metadata edit link
     */
    private void setNextPrivate(MetadataEdit value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // oldlen stays 0 when no pointer field exists yet; the resize below then inserts the whole
        // field instead of replacing one.
        int oldlen = 0, fieldOffset = 0;

        /*
         * test if there is no nextpointer
         */
        if ((data[start] & CLEAR_NEXTLINK_FLAG) != 0)
        {
            /*
             * clear the indicator for lack of nextlink, as it is to be set now
             */
            data[start] &= ~CLEAR_NEXTLINK_FLAG;
        }
        else
        {
            int pos = start + 1;
            fieldOffset = pos;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }

        // Removing the link sets the flag and cuts out the old pointer bytes. Readers then find
        // the key length directly after the flag byte.
        if (value == null)
        {
            /*
             * mark the object as having no next link
             */
            data[start] |= CLEAR_NEXTLINK_FLAG;
            // delete stale data
            if (oldlen != 0) shrinkObject(data, slot, fieldOffset, oldlen);
            return;
        }
        // Only the distance to the target is stored. An edit linking to itself would give a
        // distance of 0, which the assertion rejects.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long encoded = getAbsDiff(diff);
        // With no previous field, the pointer goes directly after the flag byte, ahead of the key
        // length.
        if (fieldOffset == 0) fieldOffset = start + 1;
        /*
         * we need to count the size anew, and shrink or enlarge if necessary
         * also taking into account that value has not been set prior to this
         * call
         */
        int len = packedLongLen(encoded);
        // The packed width depends on the distance, so the field is resized to the new width
        // before writing. Going from 3 bytes to 1, for example, shrinks the slot by 2.
        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen)
        {
            // When enlarge returns true, the object's bytes may have moved. The page, slot and
            // start are read again, through a forwarding marker if one is now present. The field
            // offset is rebuilt from its distance to the old start, because offsets into the old
            // array no longer apply.
            if (enlarge(data, slot, fieldOffset, len - oldlen))
            {
                // Saved before the reload; only the offset relative to the flag byte stays
                // meaningful after a move.
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(
                        MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    // we've got a canonical forwarding point:
                    // fetch pointer to slot in next page and follow it
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(
                            data,
                            start + 1));
                    else refps = getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Set the next link in the metadata log.
     * 
     * @param value
     *            the next metadata edit link
     */
    void setNext(MetadataEdit value)
    {
        checkWriteAuthority();
        setNextPrivate(value);
    }

    /**
     * Set the next link in the metadata log.
     * 
     * @param value
     *            the next metadata edit link
     */
    private void setNextUnprotected(MetadataEdit value)
    { // for serialization
        setNextPrivate(value);
    }

    /**
     * Private method that retrieves the key string.
     * 
     * @return the Key String for the Metadata modification
     */
    private String getKeyStringPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // skip the next pointer, if it is part of the object
        int pos = start + 1;
        if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            pos += packedLongLen(data, pos);
        }
        assert pos < end;
        // find length of the string
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte with a nonzero length marks an 8-byte big-string reference. An empty
        // key, length 0, is read inline.
        if (data[pos] == 0 && stringend > pos)
        {
            // big string id
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Retrieves the key string
     * 
     * @return the Key String for the Metadata modification
     */
    String getKeyString()
    {
        checkReadAuthority();
        return getKeyStringPrivate();
    }

    private String getKeyStringUnprotected()
    {
        return getKeyStringPrivate();
    }

    /**
     * Private method that sets the key string of the metadata log.
     * 
     * @param value
     *            the key string to set
     */
    private void setKeyStringPrivate(String value)
    {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0, fieldOffset = 0;
        long wasBigString = 0;
        int pos = start + 1;
        if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            pos += packedLongLen(data, pos);
        }
        fieldOffset = pos;
        assert fieldOffset < end;
        int stringlength = unpackInt(data, fieldOffset);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fieldOffset + stringlengthlength;
        // oldlen covers the length prefix plus the bytes, and len below also adds the new prefix
        // width, so the resize replaces the whole field. A 1-byte prefix and 10 key bytes give
        // oldlen 11.
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // An existing big string is remembered so it can be rewritten under its id, or deleted
        // when the new key fits inline.
        if (data[stringstart] == 0 && stringlength > 0)
        {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;

        // Same cutoff as createMetadataEdit: over a third of the page goes to a big string, and
        // the field becomes an 8-byte reference.
        if (len > getPageSize() / 3)
        {
            bigString = true;
            len = 1 + 5 + 2; // sizeof(packedInt(
            // should_be_zero)) +
            // packedLong(oid_bigstring)
        }
        int newLength = len;
        int newLengthLength = packedIntLen(newLength);
        len += newLengthLength;

        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen)
        {
            // Same relocation handling as in setNextPrivate.
            if (enlarge(data, slot, fieldOffset, len - oldlen))
            {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(
                        MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    // we've got a canonical forwarding point:
                    // fetch pointer to slot in next page and follow it
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(
                            data,
                            start + 1));
                    else refps = getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }

        // Write the value
        packInt(data, fieldOffset, newLength);
        fieldOffset += newLengthLength;
        if (bigString)
        {
            // The old big string is overwritten under its existing id. The 8 reference bytes
            // already in the slot therefore stay as they are, and the field size is unchanged.
            if (wasBigString != 0)
            {
                // Overwrite big string Id
                repackBigString(
                    getSession(),
                    getOwnerId(),
                    wasBigString,
                    value);
            }
            else
            {
                // Create big string and write out pointer
                long stringId = packBigString(
                    getSession(),
                    getOwnerId(),
                    value);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, fieldOffset, stringId);
            }
        }
        else
        {
            if (wasBigString != 0)
            {
                // Switching from big to inline deletes the out-of-page string before the inline
                // bytes overwrite its reference.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite(); /*
                                                     * a big string may
                                                     * have been deleted and
                                                     * data may have become stale
                                                     */
            }
            Page.writeString(data, fieldOffset, value);
        }
    }

    /**
     * Set the key string of the metadata log.
     * 
     * @param value
     *            the key string to set
     */
    void setKeyString(String value)
    {
        checkWriteAuthority();
        setKeyStringPrivate(value);
    }

    /**
     * Set the key string of the metadata log.
     * 
     * @param value
     *            the key string to set
     */
    private void setKeyStringUnprotected(String value)
    { // for serialization
        setKeyStringPrivate(value);
    }

    /**
     * Private method that retrieves the value string.
     * 
     * @return the value string
     */
    private String getValueStringPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        /*
         * test if there is no valuestring
         */
        if ((data[start] & CLEAR_VALUESTRING_FLAG) != 0) return null;

        // skip the next pointer, if it is part of the object
        int pos = start + 1;
        if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            pos += packedLongLen(data, pos);
        }
        // skip over key string
        pos += packedIntLen(data, pos) + unpackInt(data, pos);

        // The value has no length prefix; it runs to the end of the slot.
        int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos)
        {
            // big string id
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Get the value string of the metadata log.
     * 
     * @return the value string
     */
    String getValueString()
    {
        checkReadAuthority();
        return getValueStringPrivate();
    }

    private String getValueStringUnprotected()
    {
        return getValueStringPrivate();
    }

    /**
     * Private method that sets the value string of the meta data log.
     * 
     * @param value
     *            the value string to set
     */
    private void setValueStringPrivate(String value)
    {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // oldlen stays 0 when there is no value field, so the new bytes are inserted rather than
        // replacing any.
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        /*
         * test if there is no valuestring
         */
        if ((data[start] & CLEAR_VALUESTRING_FLAG) != 0)
        {
            /*
             * clear the indicator for lack of valuestring as it is to be set
             * now
             */
            data[start] &= ~CLEAR_VALUESTRING_FLAG;
        }
        else
        {
            int pos = start + 1;
            if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
            {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            fieldOffset = pos;
            // The old value's size is whatever lies between the end of the key and the end of the
            // slot.
            int stringlength = end - fieldOffset;
            int stringstart = fieldOffset;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Clearing the value sets the flag again and removes the old bytes. If the value was
        // already absent, the flag was just cleared above and is restored here, and nothing is
        // shrunk.
        if (value == null)
        {
            if (wasBigString != 0)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            /*
             * mark the object as having no value string
             */
            data[start] |= CLEAR_VALUESTRING_FLAG;
            // free stale data
            if (oldlen != 0) shrinkObject(data, slot, fieldOffset, oldlen);
            return;
        }
        // When there was no value field, it goes right after the key, which is the end of the
        // slot.
        if (fieldOffset == 0)
        {
            int pos = start + 1;
            if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
            {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            fieldOffset = pos;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;

        if (len > getPageSize() / 3)
        {
            bigString = true;
            len = 1 + 5 + 2; // sizeof(packedInt(
            // should_be_zero)) +
            // packedLong(oid_bigstring)
        }
        // len has no prefix width added, unlike the key, because the value is unprefixed.
        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fieldOffset, len - oldlen))
            {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(
                        MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    // we've got a canonical forwarding point:
                    // fetch pointer to slot in next page and follow it
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(
                            data,
                            start + 1));
                    else refps = getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        if (bigString)
        {
            // As for the key: an existing big string is rewritten under its id, leaving the
            // reference in the slot valid.
            if (wasBigString != 0)
            {
                // Overwrite big string Id
                repackBigString(
                    getSession(),
                    getOwnerId(),
                    wasBigString,
                    value);
            }
            else
            {
                // Create big string and write out pointer
                long stringId = packBigString(
                    getSession(),
                    getOwnerId(),
                    value);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, fieldOffset, stringId);
            }
        }
        else
        {
            if (wasBigString != 0)
            {
                // The page array is fetched again after deleteBigString, so the inline bytes land
                // in the current buffer.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fieldOffset, value);
        }
    }

    /**
     * Set the value string of the metadata log.
     * 
     * @param value
     *            the value string to set
     */
    void setValueString(String value)
    {
        checkWriteAuthority();
        setValueStringPrivate(value);
    }

    private void setValueStringUnprotected(String value)
    { // for serialization
        setValueStringPrivate(value);
    }

    /**
     * Delete any Big strings.
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        // Parse the slot to see if there are any big strings (key or value)
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // skip the next pointer, if it is part of the object
        int pos = start + 1;
        if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            pos += packedLongLen(data, pos);
        }
        int stringstart = pos;
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;

        // The key and the value may each hold a big-string reference, and each is deleted
        // separately.
        if (data[stringstart] == 0 && stringlength > 0)
        {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        // skip over key string
        pos += packedIntLen(data, pos) + unpackInt(data, pos);

        // The value is examined only when present; otherwise the bytes after the key are not read.
        if (!((data[start] & CLEAR_VALUESTRING_FLAG) != 0))
        {
            int valueStart = pos;
            int valueLength = end - valueStart;
            assert valueStart <= end;
            if (data[valueStart] == 0 && valueLength > 0)
            {
                assert valueLength == 8 : valueLength;
                long stringId = getBigStringId(data, valueStart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Clone this object to create an object in session.
     * 
     * @param session
     *            the session to clone to
     * @return the cloned object
     */
    @Override
    public MetadataEdit cloneObjectTo(Session session)
    {
        Page origPage = getPage();
        // Pending writes on this page are flushed first, so the page fetched by number in the
        // target session reflects them.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The clone uses the same page number and slot, now in the target session.
        return newMetadataEdit(clonePage, getSlot());
    }

    /**
     * Serialize the fields of this metadata edit.
     * 
     * @param serializer
     *            the serializer that should receive data
     * @param stack
     *            the serializer continuation to continue work with
     * @return the serializer continuation after method completed
     */
    @Override
    protected SerialFrame serializeFields(
        DataStreamWriter serializer,
        SerialFrame stack) throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
        {
            throw new MinetraException(
                MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot()
                    + ")");
        }
        if (data[start] <= -127)
        {
            // we've got a canonical forwarding point:
            // fetch pointer to slot in next page and follow it
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start
                    + 1));
            else refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;

        // The flag byte is written unchanged, including the delete bit and both absence flags, so
        // the reader knows which fields follow.
        byte flagByte = data[fs];
        serializer.writeByte(flagByte);
        fs += 1;

        // Continue with next edit link
        if ((data[start] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            // The pointer bytes themselves are not written. The next edit goes out as an object of
            // its own, and the reader sets the link again with setNextUnprotected.
            long d = unpackLong(data, fs);
            fs += packedLongLen(d);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            MetadataEdit nextEdit = newMetadataEdit(idpage, idslot);
            // The field continuation is pushed first and the next edit's object continuation on
            // top of it, so the returned chain starts with the next edit. fs already points past
            // the pointer field, so the continuation resumes at the key length.
            stack = new SerializerContinuationNext(
                slotpage,
                start,
                end,
                fs,
                stack);
            stack = new ObjectSerializeStep(nextEdit, stack);
        }
        else
        {
            stack = new SerializerContinuationNext(
                slotpage,
                start,
                end,
                fs,
                stack);
        }
        return stack;
    }

    private class SerializerContinuationNext extends FieldSerializerContinuation
    {
        SerializerContinuationNext(
            Page slotpage,
            int start,
            int end,
            int fs,
            SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(
            DataStreamWriter serializer,
            SerialFrame stack) throws IOException
        {
            // The page array is fetched when the continuation runs, not when it was created.
            byte[] data = slotpage.getDataReadOnly();
            assert fs < end;
            int keyLen = unpackInt(data, fs);
            fs += packedIntLen(keyLen);
            assert fs <= end;
            // Big-string references are expanded, so the stream carries the string's text rather
            // than the 8-byte id.
            if (data[fs] == 0 && keyLen > 0)
            {
                // Serialize big string data instead
                assert keyLen == 8;
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, MetadataEditStore.this.getSession(), stringId);
            }
            else serializer.writeUtf8Bytes(data, fs, keyLen);
            fs += keyLen;
            if (!((data[start] & CLEAR_VALUESTRING_FLAG) != 0))
            {
                // The value length is everything left up to the end of the slot.
                int valueLen = end - fs;
                assert fs <= end;
                if (data[fs] == 0 && valueLen > 0)
                {
                    // Serialize big string data instead
                    assert valueLen == 8;
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(
                        serializer,
                        MetadataEditStore.this.getSession(),
                        stringId);
                }
                else serializer.writeUtf8Bytes(data, fs, valueLen);
                fs += valueLen;
            }
            MetadataEditStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Deserialize the fields of this metadata edit.
     * 
     * @param deserializer
     *            the deserializer to read data from
     * @param stack
     *            the deserializer continuation to continue work with
     * @return the deserializer continuation after method completed
     * @exception IOException
     *                if reading fails
     */
    @Override
    protected DeserializeStep deserializeFields(
        Deserializer deserializer,
        DeserializeStep stack) throws IOException
    {
        // Mirrors serializeFields, which writes exactly one flag byte first.
        final int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        // The slot is allocated at a small size decided by the flags alone. The setters in
        // DeserializerContinuationNext resize it as the link, key and value are written.
        int len = 1;
        Session session = deserializer.getSession();
        if ((flags[0] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            len++;
        }
        len++;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
        {
            data[start + i] = flags[i];
        }
        // This object must be bound to the new slot before any continuation runs, because the
        // setters find their bytes through getPage and getSlot.
        setPageAndSlot(page, slot);
        if ((flags[0] & CLEAR_NEXTLINK_FLAG) == 0)
        {
            // It is a regular edit link
            int type = deserializer.readByte();
            // A type byte of -128 is taken as no next object, so only the key and, if flagged, the
            // value follow.
            if (type == -128)
            {
                stack = new DeserializerContinuationNext(null, flags, stack);
            }
            else
            {
                // The next edit is created without a page. Its ObjectDeserializeStep is
                // pushed on top, so it heads the returned chain, matching the order
                // serializeFields produced.
                MetadataEdit value = newMetadataEdit(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        }
        else
        {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    private class DeserializerContinuationNext extends
            DeserializeStep
    {
        private final MetadataEdit value;
        private final byte[] flags;

        DeserializerContinuationNext(
            MetadataEdit value,
            byte flags[],
            DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(
            Deserializer deserializer,
            DeserializeStep stack) throws IOException
        {
            // The unprotected setters skip write-authority checks while the object is rebuilt from
            // the stream.
            if (value != null)
            {
                setNextUnprotected(value);
            }
            String keyString = deserializer.readString();
            setKeyStringUnprotected(keyString);
            // The value is read only when the flag says one was written, matching
            // SerializerContinuationNext.
            if (!((flags[0] & CLEAR_VALUESTRING_FLAG) != 0))
            {
                String valueString = deserializer.readString();
                setValueStringUnprotected(valueString);
            }
            MetadataEditStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    @Override
    public void addAllReferences(
        Set<Long> seen,
        Collection<StoredObject> objectsToProcess)
    {
        // The next link is read without an authority check, so reference collection can walk the
        // whole chain.
        MetadataEdit object = getNextUnprotected();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
