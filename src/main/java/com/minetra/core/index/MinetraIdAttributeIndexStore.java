/*
 * Stores one index record as a variable-length byte record inside a page slot, and reads and
 * rewrites its fields in place without keeping a decoded copy. The record is three header bytes
 * (object type, null flags, a preset byte), then the optional NameInternal and Description
 * strings, two packed relative references (IndexImpl, then DomContext), and a packed
 * OptionsInternal int. Each accessor finds the record through the slot directory, follows a
 * forwarding marker if one is present, and walks past the earlier fields using the null flags and
 * packed lengths before it reads, shrinks, enlarges or overwrites its own field. Strings whose
 * encoded length is more than a third of the page size are stored out of line as big strings, and
 * the slot keeps only an 8-byte id. The field order used by the creator, the accessors,
 * deleteAnyBigStrings and the serializer must stay the same, because each one finds a field only
 * by skipping the fields before it.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Holds all the field decoding and encoding for MinetraIdAttributeIndex records. It declares no
 * fields of its own, so every value comes from the page bytes of the slot held by the superclass,
 * and every change is written straight back into those bytes.
 */
abstract class MinetraIdAttributeIndexStore extends MinetraElementIndex
{
    /**
     * Only records the page and slot through the superclass; no bytes are read or checked here, so
     * a bad slot shows up on the first field access.
     */
    MinetraIdAttributeIndexStore( Page page, int slot )
    {
        super( page, slot );
    }

    /**
     * Creates a new MinetraIdAttributeIndex for the existing StoredObject(page, slot).
     * @param page the page holding the object
     * @param slot must already have been allocated in page
     * @return a fresh MinetraIdAttributeIndex
     */
    public static MinetraIdAttributeIndex newMinetraIdAttributeIndex( Page page, int slot )
    {
        // Wraps an existing slot without reading or checking its bytes; the caller must pass a
        // slot that already holds a record in this layout.
        return new MinetraIdAttributeIndex( page, slot );
    }

    /**
     * Builds the same wrapper as the two-argument overload over the given page and slot.
     */
    public static MinetraIdAttributeIndex newMinetraIdAttributeIndex( Page page, int slot, int type )
    {
        return new MinetraIdAttributeIndex( page, slot );
    }

    /**
     * Creates a new MinetraIdAttributeIndex, allocating a new slot for it near its owner.
     * @param owner the object that will own the new index
     * @return a fresh MinetraIdAttributeIndex
     */
    public static MinetraIdAttributeIndex createMinetraIdAttributeIndex( DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal )
    {
        // The session supplies the page size, which sets the big-string threshold, and it is also
        // the target of the allocation below.
        Session session = owner.getSession();
        // first, calculate exact size
        int len = 3;

        // Without a name these offsets stay at 3, the end of the header, and the name takes no
        // bytes at all.
        int offsetNameInternal = len;

        int lengthNameInternal = 0;

        boolean bigNameInternal = false;
        // The packed length prefix of the name starts right after the three header bytes, and the
        // string body follows that prefix.
        int offsetlengthNameInternal = len;
        if ( NameInternal != null )
        {
            lengthNameInternal = Page.encodedLength(NameInternal);

            // Example: with a page size of 4096 the threshold is 1365, so a name whose encoded
            // length is 2000 is stored out of line, and the slot keeps the length 8 and an 8-byte
            // id instead of the text.
            if (lengthNameInternal > (session.getPageSize() / 3))
            {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The field size is the packed prefix plus the body, so a 3-byte inline name adds
            // packedIntLen(3) + 3 bytes to len.
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }

        // Description takes no bytes on creation, so its offset is simply where the name ended.
        int offsetDescription = len;

        int offsetIndexImpl = len;
        // One byte is reserved for each reference. This method never writes either byte, so
        // IndexImpl and DomContext start with whatever allocateObject leaves there; the readers
        // treat a packed value of 0 as null.
        len += 1; // long ref;

        int offsetDomContext = len;
        len += 1; // long ref;

        int offsetOptionsInternal = len;
        // OptionsInternal is sized for its actual value, so the packInt call below fills exactly
        // the space that was allocated.
        len += packedIntLen( OptionsInternal );

        // The record is allocated near the owner's page. The returned value combines page and
        // slot, and the two helpers that follow split it apart.
        long ps = allocateObject( session, owner.getPageid(), len );
        Page page = getPageFromPS( session, ps );
        int slot = getSlotFromPS( ps );

        // A writable buffer is needed because the header and the fields are written directly into
        // the page array.
        byte data[] = page.getDataReadWrite();
        // getOffset gives this slot's entry in the slot directory; the record's start position is
        // read from that entry.
        int offset = getOffset( data, slot );
        // byte offset points to (short)starti, (short)endi

        int start = Page.readUnsignedShort( data, offset );

        /*
         **************************************************
         * header: byte[0] byte[1] byte[2]
         *
         * byte[0]: bit 0-6: objectType
         * byte[1]: bit 6: NameInternal is null, bit 7: Description is null
         * byte[2]: preset to 0xff
         **************************************************
         * Fields:
         * NameInternal: packed length, then either the string bytes or,
         *   if the length is 8 and the first byte is 0, a big string reference
         * Description: same layout as NameInternal
         * IndexImpl: packed long relative reference (0 is null)
         * DomContext: packed long relative reference (0 is null)
         * OptionsInternal: packed int
         **************************************************
         */

        // write static header: type, preset-bits

        data[start+0] = 0;

        // Masking to seven bits keeps byte 0 in the range 0..127, so a new record can never look
        // like the forwarding bytes 0x80 or 0x81 that every accessor checks for.
        data[start+0] |= (Type & 0x7f) << 0;

        // preset the low bits of byte 1, the null flags start cleared
        data[start+1] = 0x3f;

        // Byte 2 is not read by any accessor here; serializeFields copies it out unchanged along
        // with the other two header bytes.
        data[start+2] = (byte) 0xff;

        // assign Field: name
        if (NameInternal == null)
        {
            // No bytes were reserved for a null name, so readers see this flag and go straight to
            // the next field.
            data[start+1] |= 0x40; // set null flag
        }
        else
        {
            // The prefix holds the body length, which is 8 for a big string because the body is
            // then just the id.
            packInt( data, start + offsetlengthNameInternal, lengthNameInternal );

            if (bigNameInternal)
            {
                long ownerId = owner.getPageid();
                // The text is stored out of line under the owner's page id, and only the returned
                // id goes into this record.
                long stringId = packBigString(session, ownerId, NameInternal);
                // The page array is fetched again after packBigString, so the id is written into
                // the page's current array and not into one obtained before the call.
                data = page.getDataReadWrite();
                // The 8 bytes reserved for the body take the id, which matches the length of 8
                // written into the prefix.
                setBigStringId(data, start + offsetNameInternal, stringId);
            }
            else
            {
                // Short strings are written inline, right after the length prefix.
                Page.writeString(data, start + offsetNameInternal, NameInternal);
            }
        }

        // assign Field: Description, always null on creation
        data[start+1] |= 0x80;

        // assign Field: OptionsInternal

        packInt( data, start + offsetOptionsInternal, OptionsInternal );

        // The wrapper reads all of its data back from the slot that was just filled in.
        return new MinetraIdAttributeIndex( page, slot );
    }

    /**
     * @return the persistent object that contains this MinetraIdAttributeIndex.
     */
    @Override
    DomLibraryChild getOwnerObject()
    {
        // The owner id is used as a page id, and the owner is wrapped at slot 0 of that page.
        long id = getOwnerId();
        Page page = getSession().getPage( id );
        return DomLibraryChild.newDomLibraryChild( page, 0 );
    }


    /**
     * Returns null when the null flag is set. Otherwise it decodes the inline string, or loads the
     * out-of-line text when the body holds a big-string id.
     */
    private String getNameInternalPrivate()
    {
        checkInterrupt();

        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        // The slot directory entry holds the start offset, and the end offset is two bytes before
        // it, so a record spans [start, end).
        int offset = getOffset( data, slot );

        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        // An empty or inverted range means the slot holds no valid record; exception 104 reports
        // the class name and the page and slot.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // The signed values -128 and -127 are the bytes 0x80 and 0x81. For 0x80, a packed relative
        // reference follows the type byte and is added to this object's page-and-slot value;
        // otherwise getForwardedOid gives the target. All later reads use the target's buffer,
        // slot and range.
        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            // Checks that the forwarded slot is below a bound read from a fixed position in the
            // target page.
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // Bit 0x40 of byte 1 is the NameInternal null flag.
        if ((data[start+1] & 0x40) != 0)
        {
            return null;
        }

        int pos = start;

        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        // read Field: NameInternal
        assert pos < end;
        // The length is packed, so the body starts after however many bytes its packed form takes.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;

        assert pos <= end;
        assert stringend <= end;

        // A 0 first byte with a non-zero length marks a big-string id. An empty inline string has
        // stringend == pos and falls through to a decode of zero bytes.
        if (data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            // Only the 8-byte id is in the slot; the full text is loaded from the session.
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            // Decodes the inline bytes [pos, stringend).
            return Page.decodeString(data, pos, stringend);
        }
    }

    @Override
    String getNameInternal()
    {
        // The authority check runs before any page bytes are read.
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    /**
     * Same read as getNameInternal without the authority check.
     */
    private String getNameInternalUnprotected()
    {
        return getNameInternalPrivate();
    }

    /**
     * Locates the record, measures the old name field and remembers any big-string id it holds,
     * then resizes the slot by the size difference and writes the new prefix and body. The old big
     * string is reused, deleted or left alone depending on whether the new value is big.
     */
    private void setNameInternalPrivate(String value)
    {
        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // bytes in old size
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // A null name takes no bytes, so clearing the flag here and leaving oldlen at 0 makes the
        // code below insert a new field instead of replacing one.
        if ((data[start+1] & 0x40) != 0)
        {
            // previous NameInternal is null. set flag to 0
            data[start + 1] &= (byte)(~0x40);
        }
        else
        {
            int pos = start;
            pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */
            // NameInternal is the first field, so it always begins right after the three header
            // bytes.
            fieldOffset = pos;

            assert fieldOffset < end;

            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;

            // oldlen is the whole space of the old field, prefix plus body, which is what must be
            // removed or replaced.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            // The old id is kept so a new big value can reuse it and a new inline value can delete
            // it.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        // Setting the name to null sets the flag and removes every byte of the old field.
        if (null == value)
        {
            // set flag to 1
            data[start + 1] |= (byte) 0x40;

            if (oldlen != 0)
            {
                // When the name was already null, oldlen is 0 and nothing is removed.
                shrinkObject( data, slot, fieldOffset, oldlen );
            }
        }
        else
        {
            // non-null value

            if (fieldOffset == 0)
            {
                // previous NameInternal was null. set offset anyway
                int pos = start;
                pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */
                // A name that was null is inserted right after the header, where readers expect
                // it.
                fieldOffset = pos;
            }

            int len = Page.encodedLength(value);

            boolean bigString = false;

            // The same one-third-of-page threshold as at creation, so a value is big or inline by
            // the same rule in both places.
            if (len > getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }

            // pack length
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len is now the full new field size. Example: an old field of 6 bytes and a new one
            // of 4 shrink the slot by 2 at fieldOffset; a new one of 9 enlarges it by 3.
            len += stringlengthlength;

            if (len < oldlen)
            {
                // The surplus bytes are removed at the field position, so the later fields move
                // back to follow the new, shorter field.
                shrinkObject( data, slot, fieldOffset, oldlen - len );
            }
            else if (len > oldlen && enlarge( data, slot, fieldOffset, len - oldlen ))
            {
                // struct has changed, update starti/endi
                int relative = fieldOffset - start;
                // get the object info again
                slotpage = getPage();
                // When enlarge reports a change, the object may no longer be where the old array
                // and offsets say. The page, slot and range are read again from scratch, including
                // the forwarding check, and the field is found again from its saved distance to
                // start.
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );

                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127)
                { // type >= 129 reserved for forwarding pointers
                    long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                    slotpage = getPageFromPS( refps );
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS( refps );
                    assert slot < Page.readUnsignedShort( data, 27) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );

                    assert end > start;
                }

                // relative was taken before enlarging, so the field keeps the same distance from
                // the new start.
                fieldOffset = start + relative;
            }

            // write NameInternal
            packInt(data, fieldOffset, stringlength);
            // fieldOffset now points at the body, just past the freshly written prefix.
            fieldOffset += stringlengthlength;

            if (bigString)
            {
                // When the old and new values are both big, both fields are 8 bytes plus the same
                // prefix, so no resize happened and the old id is still in place; repackBigString
                // replaces the text under that id.
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The array is fetched again after packBigString, so the id goes into the
                    // page's current array.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    // The out-of-line copy is deleted when the new value fits inline, and the
                    // array is fetched again before the inline write.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }

                // Inline text overwrites the bytes that held the old body or the old id.
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    // the write access wrapper
    @Override
    void setNameInternal(String value)
    {
        // Write access is checked before any page bytes are changed.
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    private void setNameInternalUnprotected(String value)
    {
        // Same write without the authority check; deserializeFields uses it while it rebuilds a
        // record.
        setNameInternalPrivate(value);
    }




    /**
     * Same decoding as the name getter, except that Description is found after NameInternal and
     * uses null bit 0x80.
     */
    private String getDescriptionPrivate()
    {
        checkInterrupt();

        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset( data, slot );

        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        if ((data[start+1] & 0x80) != 0)
        {
            return null;
        }

        int pos = start;

        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        // A present name is skipped by its prefix size plus its length: a 1-byte prefix and a
        // length of 5 move pos forward by 6.
        if ((data[start+1] & 0x40) == 0)
        {
            // skip Field: NameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        // read Field: Description
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;

        assert pos <= end;
        assert stringend <= end;

        // The same big-string marker test as for the name: a 0 first byte with a non-zero length.
        if (data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, pos, stringend);
        }
    }

    @Override
    public String getDescription()
    {
        // The authority check comes before the private read.
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    private String getDescriptionUnprotected()
    {
        // Same read without the authority check.
        return getDescriptionPrivate();
    }

    /**
     * Same steps as the name setter; the only difference is that the field position is found past
     * a present NameInternal.
     */
    private void setDescriptionPrivate(String value)
    {
        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // bytes in old size
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing the flag and leaving oldlen at 0 turns the write below into an insert.
        if ((data[start + 1] & 0x80) != 0)
        {
            // set flag to 0
            data[start + 1] &= (byte)(~0x80);
        }
        else
        {
            // locate Description
            int pos = start;
            pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

            if ((data[start+1] & 0x40) == 0)
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            // fieldOffset is where the old Description starts, after any name.
            fieldOffset = pos;

            assert fieldOffset < end;

            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;

            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            // The old id is remembered for reuse or deletion below.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        // Sets the null flag and removes the whole old field, or nothing when oldlen is 0.
        if (null == value)
        {
            // set flag to 1
            data[start + 1] |= (byte) 0x80;

            if (oldlen != 0)
            {
                shrinkObject( data, slot, fieldOffset, oldlen );
            }
        }
        else
        {
            // non-null value

            if (fieldOffset == 0)
            {
                // previous Description was null. set offset anyway
                int pos = start;
                pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

                // A new Description is inserted after a present name, so the field order that
                // readers rely on is kept.
                if ((data[start+1] & 0x40) == 0)
                {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                fieldOffset = pos;
            }

            int len = Page.encodedLength(value);

            boolean bigString = false;

            // Values over a third of the page size are stored out of line with an 8-byte body.
            if (len > (getPageSize() / 3))
            {
                bigString = true;
                len = 8;
            }

            // pack length
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            // The slot shrinks or grows only by the difference between the old and new field
            // sizes.
            if (len < oldlen)
            {
                shrinkObject( data, slot, fieldOffset, oldlen - len );
            }
            else if (len > oldlen && enlarge( data, slot, fieldOffset, len - oldlen ))
            {
                // struct has changed, update starti/endi
                int relative = fieldOffset - start;
                // get the object info again
                slotpage = getPage();
                // After enlarge reports a change, the buffer, slot and range are read again, and
                // forwarding is followed again, before the write.
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );

                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127)
                { // type >= 129 reserved for forwarding pointers
                    long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                    slotpage = getPageFromPS( refps );
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS( refps );
                    assert slot < Page.readUnsignedShort( data, 27) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );

                    assert end > start;
                }

                // The field is placed again at the same distance from the new start.
                fieldOffset = start + relative;
            }

            // pack Description
            // write { length, data[0]...data[n-1] }
            packInt(data, fieldOffset, stringlength);
            // The body starts after the prefix that was just written.
            fieldOffset += stringlengthlength;

            if (bigString)
            {
                if (wasBigString != 0)
                {
                    // A big-to-big update keeps the stored id and replaces the text behind it.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    // A big-to-inline update deletes the old out-of-line text before the inline
                    // bytes are written.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }

                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    // the write access wrapper
    @Override
    public void setDescription(String value)
    {
        // Write access is checked first.
        checkWriteAuthority();
        setDescriptionPrivate(value);
    }

    private void setDescriptionUnprotected(String value)
    {
        // Same write without the authority check, for deserializeFields.
        setDescriptionPrivate(value);
    }




    /**
     * The plain read path passes lock type 0, and getIndexImplUpdateLocked passes 2.
     */
    private IndexBase getIndexImplPrivate()
    {
        return getIndexImplPrivate(0);
    }

    /**
     * Skips any present strings, reads the packed reference, and resolves it against this object's
     * page-and-slot value. The target's page data is requested with the given lock type before it
     * is wrapped.
     */
    private IndexBase getIndexImplPrivate(int lockType)
    {
        checkInterrupt();

        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset( data, slot );

        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        int pos = start;

        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        // Each string is skipped only when its null flag is clear, because a null string takes no
        // bytes.
        if ((data[start+1] & 0x40) == 0)
        {
            // skip Field: NameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start+1] & 0x80) == 0)
        {
            // skip Field: Description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }


        // read Field: IndexImpl

        assert pos < end;

        // A stored reference of 0 means no IndexImpl.
        long ref = unpackLong( data, pos );

        if (ref == 0)
        {
            return null;
        }

        // getRelDiff turns the stored value into a signed distance. Example: with a page-and-slot
        // value of 5000 and a decoded distance of 12, the target is 5012.
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;

        Page idpage = getPageFromPS( id );
        int idslot = getSlotFromPS( id );

        // The lock request goes to the referenced object's page, not to this record's page.
        idpage.getDataWithLock(lockType);

        return IndexBase.newIndexBase( idpage, idslot );
    }

    // the read access wrapper
    @Override
    public IndexBase getIndexImpl()
    {
        // Read authority is checked before the reference is followed.
        checkReadAuthority();
        return getIndexImplPrivate();
    }

    private IndexBase getIndexImplUnprotected()
    {
        // Same read without the authority check; addAllReferences uses it.
        return getIndexImplPrivate();
    }

    /**
     * Variant of getIndexImplPrivate which obtains an update lock
     * on the page of the returned IndexBase object.
     */
    @Override
    IndexBase getIndexImplUpdateLocked()
    {
        return getIndexImplPrivate(2);
    }

    /**
     * Encodes the new reference as a distance from this object, resizes the slot when the packed
     * size changes, and writes it at the IndexImpl position. A null value is stored as 0.
     */
    private void setIndexImplPrivate(IndexBase value)
    {
        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // bytes in old size
        int oldlen = 0;
        int fieldOffset = 0;

        int pos = start;
        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        if ((data[start+1] & 0x40) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start+1] & 0x80) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        // IndexImpl comes right after the optional strings.
        fieldOffset = pos;

        assert fieldOffset < end; // must be (short)starti, (short)endi

        // The old size is read from the packed bytes already in place, not worked out from the old
        // value.
        oldlen = packedLongLen( data, fieldOffset );

        long ref;

        if (null == value)
        {
            ref = 0;
        }
        else
        {
            // References are stored relative to this object; getAbsDiff gives the stored form that
            // getRelDiff reverses when reading.
            long diff = value.getPageAndSlot() - getPageAndSlot();

            // The assertion rejects a reference whose page and slot equal this object's own.
            assert diff != 0 : diff;

            ref = getAbsDiff(diff);
        }

        // The slot is resized only when the packed encoding changes length; a same-length value is
        // overwritten in place.
        int len = packedLongLen( ref );

        if (len < oldlen)
        {
            shrinkObject( data, slot, fieldOffset, oldlen - len );
        }
        else if (len > oldlen && enlarge( data, slot, fieldOffset, len - oldlen ))
        {
            // struct has changed, update starti/endi
            int relative = fieldOffset - start;
            // get the object info again
            slotpage = getPage();
            // After a structural change from enlarge, the record is located again, with forwarding
            // followed, before the write.
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
            }

            if (data[start] <= -127)
            { // type >= 129 reserved for forwarding pointers
                long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                slotpage = getPageFromPS( refps );
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS( refps );
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );

                assert end > start;
            }

            // The reference position is placed again at the same distance from start.
            fieldOffset = start + relative;
        }

        // Writes exactly len bytes, the space made by the resize above.
        packLong( data, fieldOffset, ref );
    }

    // the write access wrapper
    @Override
    void setIndexImpl(IndexBase value)
    {
        // Write authority is checked before the change.
        checkWriteAuthority();
        setIndexImplPrivate(value);
    }

    private void setIndexImplUnprotected(IndexBase value)
    {
        // Same write without the authority check.
        setIndexImplPrivate(value);
    }




    /**
     * Reads the second reference, found after both optional strings and the packed IndexImpl.
     * Unlike the IndexImpl read, no lock is requested on the target page.
     */
    private DomLibraryChild getDomContextPrivate()
    {
        checkInterrupt();

        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset( data, slot );

        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        int pos = start;

        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        if ((data[start+1] & 0x40) == 0)
        {
            // skip Field: NameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start+1] & 0x80) == 0)
        {
            // skip Field: Description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }


        // skip Field: IndexImpl
        pos += packedLongLen( data, pos );

        // read Field: DomContext
        assert pos < end;


        // A stored value of 0 means no DomContext.
        long ref = unpackLong( data, pos );

        if (ref == 0)
        {
            return null;
        }

        // Resolved the same way as IndexImpl: the decoded distance is added to this object's
        // page-and-slot value.
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS( id );
        int idslot = getSlotFromPS( id );

        return DomLibraryChild.newDomLibraryChild( idpage, idslot );
    }

    // the read access wrapper
    @Override
    public DomLibraryChild getDomContext()
    {
        // Read authority is checked first.
        checkReadAuthority();
        return getDomContextPrivate();
    }

    private DomLibraryChild getDomContextUnprotected()
    {
        // Same read without the authority check; addAllReferences uses it.
        return getDomContextPrivate();
    }

    /**
     * Same steps as setIndexImplPrivate, with the field position one packed long further on, past
     * IndexImpl.
     */
    private void setDomContextPrivate(DomLibraryChild value)
    {
        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // bytes in old size
        int oldlen = 0;
        int fieldOffset = 0;

        int pos = start;
        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        if ((data[start+1] & 0x40) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start+1] & 0x80) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        // skip IndexImpl
        pos += packedLongLen( data, pos );
        // DomContext starts where the IndexImpl encoding ends.
        fieldOffset = pos;

        assert fieldOffset < end; // must be (short)starti, (short)endi

        // The current packed size sets how far the slot must shrink or grow.
        oldlen = packedLongLen( data, fieldOffset );

        long ref;

        if (null == value)
        {
            ref = 0;
        }
        else
        {
            // Stored relative to this object; the assertion rejects a reference to the object's
            // own page and slot.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }

        // A change in packed size is the only case that resizes the slot.
        int len = packedLongLen( ref );

        if (len < oldlen)
        {
            shrinkObject( data, slot, fieldOffset, oldlen - len );
        }
        else if (len > oldlen && enlarge( data, slot, fieldOffset, len - oldlen ))
        {
            // struct has changed, update starti/endi
            int relative = fieldOffset - start;
            // get the object info again
            slotpage = getPage();
            // The record is read again after enlarge reports a structural change.
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
            }

            if (data[start] <= -127)
            { // type >= 129 reserved for forwarding pointers
                long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                slotpage = getPageFromPS( refps );
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS( refps );
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );

                assert end > start;
            }

            // The DomContext position is placed again from its saved distance to start.
            fieldOffset = start + relative;
        }

        // The new packed reference fills the field exactly.
        packLong( data, fieldOffset, ref );
    }

    // the write access wrapper
    @Override
    void setDomContext(DomLibraryChild value)
    {
        // Write authority is checked first.
        checkWriteAuthority();
        setDomContextPrivate(value);
    }

    private void setDomContextUnprotected(DomLibraryChild value)
    {
        // Same write without the authority check.
        setDomContextPrivate(value);
    }




    /**
     * OptionsInternal has no null flag, so it is always present and is found after the two
     * optional strings and the two packed references.
     */
    private int getOptionsInternalPrivate()
    {
        checkInterrupt();

        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset( data, slot );

        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        int pos = start;

        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        if ((data[start+1] & 0x40) == 0)
        {
            // skip Field: NameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start+1] & 0x80) == 0)
        {
            // skip Field: Description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }


        // skip Field: IndexImpl
        pos += packedLongLen( data, pos );
        // skip Field: DomContext
        pos += packedLongLen( data, pos );

        // able to read integer field

        assert pos < end;
        // The packed int is decoded at its position.
        return unpackInt( data, pos );
    }

    // the read access wrapper
    @Override
    int getOptionsInternal()
    {
        // Read authority is checked first.
        checkReadAuthority();
        return getOptionsInternalPrivate();
    }

    private int getOptionsInternalUnprotected()
    {
        // Same read without the authority check.
        return getOptionsInternalPrivate();
    }

    /**
     * Finds OptionsInternal after both strings and both references, then resizes the slot when the
     * packed size of the new value differs from the old one.
     */
    private void setOptionsInternalPrivate(int value)
    {
        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // bytes in old size
        int oldlen = 0;
        int fieldOffset = 0;

        int pos = start;
        pos += 3; /* byte data[start + 0] + byte data[start + 1] + byte data[start + 2] */

        if ((data[start+1] & 0x40) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start+1] & 0x80) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        // skip IndexImpl and DomContext
        pos += packedLongLen( data, pos );
        // Both references are always present, so each is skipped by its packed length.
        pos += packedLongLen( data, pos );
        fieldOffset = pos;

        assert fieldOffset < end; // must be (short)starti, (short)endi

        // The old encoded size is read from the bytes in place.
        oldlen = packedIntLen( data, fieldOffset );

        // Example: if the new value packs into more bytes than the old one, enlarge adds the
        // difference at fieldOffset before the write.
        int len = packedIntLen( value );

        if (len < oldlen)
        {
            shrinkObject( data, slot, fieldOffset, oldlen - len );
        }
        else if (len > oldlen && enlarge( data, slot, fieldOffset, len - oldlen ))
        {
            // struct has changed, update starti/endi
            int relative = fieldOffset - start;
            // get the object info again
            slotpage = getPage();
            // After enlarge reports a change, the record is read again with forwarding followed,
            // and the field offset is placed again.
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
            }

            if (data[start] <= -127)
            { // type >= 129 reserved for forwarding pointers
                long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                slotpage = getPageFromPS( refps );
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS( refps );
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );

                assert end > start;
            }

            fieldOffset = start + relative;
        }

        // The new value is written into space that now matches its packed size.
        packInt( data, fieldOffset, value );
    }

    // the write access wrapper
    private void setOptionsInternal(int value)
    {
        // The authority check comes before the private write.
        checkWriteAuthority();
        setOptionsInternalPrivate(value);
    }

    private void setOptionsInternalUnprotected(int value)
    {
        // Same write without the authority check; deserializeFields uses it.
        setOptionsInternalPrivate(value);
    }

    /**
     * Deletes any BigString objects that this node may be using
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        // Only big-string ids are read, so the read-only buffer is enough; the deletion goes
        // through the session.
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        // pos starts at NameInternal, the first field after the header.
        int pos = start + 3; // skip the three header bytes

        if ((data[start + 1] & 0x40) == 0)
        {
            /* Field: NameInternal: String */
            {
                int stringstart = pos;

                assert pos < end;
                int stringlength = unpackInt(data, pos);
                stringstart += packedIntLen(stringlength);

                assert stringstart <= end;

                // Only a field with a 0 first byte and a non-zero length holds a big-string id;
                // inline strings are left alone.
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert stringlength == 8 : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }

        // Skipping the name is a separate step, so pos reaches Description by the same
        // prefix-plus-length rule whether the name was inline or big.
        if ((data[start + 1] & 0x40) == 0)
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        if ((data[start + 1] & 0x80) == 0)
        {
            /* Field: Description: String */
            {
                int stringstart = pos;

                assert pos < end;
                int stringlength = unpackInt(data, pos);
                stringstart += packedIntLen(stringlength);

                assert stringstart <= end;

                // Description is checked for an out-of-line id the same way.
                if (data[stringstart] == 0 && stringlength > 0)
                {
                    assert stringlength == 8 : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
    }

    /**
     * Creates a copy of the object in the given session, on the same page number and slot.
     * @param session the target session for the clone
     * @return the copy
     */
    @Override
    public MinetraIdAttributeIndex cloneObjectTo(Session session)
    {
        // This page is flushed before the target session fetches the same page id.
        Page origPage = this.getPage();
        origPage.flush();
        // The clone wraps the same page id and slot in the other session, so it sees the record at
        // the same position.
        Page clonePage = session.getPage(origPage.getPageId());

        return new MinetraIdAttributeIndex( clonePage, this.getSlot() );
    }

    /**
     * where the real object subclasses serialize themselves
     */
    @Override
    protected SerialFrame serializeFields( final DataStreamWriter serializer, SerialFrame stack ) throws IOException
    {
        // byte offset points to (short)starti, (short)endi

        Page slotpage = getPage();
        // Writes the header bytes, then each present string, then the raw OptionsInternal bytes;
        // the two references are stepped over and not written.
        byte data[] = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );

        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()
                                     + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127)
        { // type >= 129 reserved for forwarding pointers
            long refps = (data[start] == (byte) 0x80)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            assert end > start;
        }

        int pos = start;

        /* header byte 0: type */
        int byte0 = data[pos];

        // The header bytes are copied unchanged, so the null flags tell deserializeFields which
        // strings follow.
        serializer.writeByte( (byte) byte0 );

        pos++;

        /* header byte 1: flags */
        int byte1 = data[pos];

        serializer.writeByte( (byte) byte1 );

        pos++;

        /* header byte 2 */
        int byte2 = data[pos];

        serializer.writeByte( (byte) byte2 );

        pos++;

        /* Field: NameInternal: String */

        if ((data[start + 1] & 0x40) == 0)
        {
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);

            assert pos <= end;
            // A big string is written out as its full text, not as its id.
            if (data[pos] == 0 && len > 0)
            {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                // The inline string's bytes are passed on as stored in the page.
                serializer.writeUtf8Bytes(data, pos, len);
            }

            // pos moves by the stored length, which is 8 for a big string, to reach the next
            // field.
            pos += len;
        }

        /* Field: Description: String */

        if ((data[start + 1] & 0x80) == 0)
        {
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);

            assert pos <= end;
            if (data[pos] == 0 && len > 0)
            {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }

        /* Field: IndexImpl, not serialized */
        long first = unpackLong( data, pos );
        // The reference is decoded only so its packed size can be skipped.
        pos += packedLongLen( first );

        /* Field: DomContext, not serialized */
        long second = unpackLong( data, pos );
        pos += packedLongLen( second );

        /* Field: OptionsInternal: packed int */
        assert pos < end;
        // OptionsInternal is copied as its raw packed bytes, without decoding.
        int len = packedIntLen( data, pos );
        serializer.writeRawBytes( data, pos, len);
        pos += len;
        // Post-processing runs after every field has been written.
        serializePostProcess( serializer );

        return stack;
    }

    /**
     * where the real object subclasses deserialize themselves
     */
    @Override
    protected DeserializeStep deserializeFields( final Deserializer deserializer, DeserializeStep stack ) throws IOException
    {
        // The three header bytes come first in the stream, in the order serializeFields wrote
        // them.
        int numflags = 3;
        byte flags[] = new byte[ numflags ];

        for (int i = 0; i < numflags; ++i)
        {
            flags[i] = deserializer.readByte();
        }

        final Session session = deserializer.getSession();

        // The first size counts the header plus one byte for each present string and one byte each
        // for IndexImpl, DomContext and OptionsInternal. The setters below then resize each field
        // to its real size, and they need a byte in place to read as the old field.
        int len = 3;

        if ( (flags[1] & 0x40) == 0)
            len++;

        if ( (flags[1] & 0x80) == 0)
            len++;

        // one byte each for IndexImpl, DomContext and OptionsInternal
        len++;
        len++;
        len++;

        // The new record is allocated near the deserializer's current owner.
        StoredObject owner = deserializer.currentOwner();

        long ps = allocateObject( session, owner.getPageid(), len );
        Page page = getPageFromPS( session, ps );
        int slot = getSlotFromPS( ps );

        byte data[] = page.getDataReadWrite();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        // byte offset points to (short)starti, (short)endi

        for (int i = 0; i < numflags; ++i)
        {
            // The null flags are copied as read, so they match the strings that follow in the
            // stream.
            data[start + i] = flags[i];
        }

        // This must come before the setters, because they find the record through getPage and
        // getSlot.
        setPageAndSlot(page, slot);

        /* Field: NameInternal: String */
        if ((flags[1] & 0x40) == 0)
        {
            String value = deserializer.readString();
            // The unprotected setter skips the write authority check while rebuilding the record.
            setNameInternalUnprotected( value );
        }


        /* Field: Description: String */

        if ((flags[1] & 0x80) == 0)
        {
            String value = deserializer.readString();
            // Description is read second, matching the order of serializeFields.
            setDescriptionUnprotected( value );
        }

        /* Field: OptionsInternal */
        int value = deserializer.readInt();
        // OptionsInternal is read last and written through the resize path.
        setOptionsInternalUnprotected( value );
        // Post-processing runs after all fields are restored.
        deserializePostProcess( deserializer );

        return stack;
    }

    @Override
    public  void addAllReferences( final Set<Long> seen, final Collection<StoredObject> objectsToProcess )
    {
        // Unprotected getters skip the read authority checks during the traversal. Each referenced
        // object is handed to addReference together with the seen set.
        IndexBase indexImpl = getIndexImplUnprotected();
        addReference(seen, objectsToProcess, indexImpl);
        DomLibraryChild domContext = getDomContextUnprotected();
        addReference(seen, objectsToProcess, domContext);

        // Other references are added after the two stored object references.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
