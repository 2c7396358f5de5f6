/*
 * Stores a DomBlobNode's persistent fields as one variable-length record in a page slot and reads
 * and writes them in place. The record starts with three flag bytes, followed by packed values in
 * a fixed order: id, options, optional name and description strings, three library references,
 * optional metadata and permissions references, a blob reference and an optional version
 * reference. Each accessor first resolves the slot to its current bytes, following a forwarding
 * marker if the record was moved, then walks past the earlier fields to the one it needs. Setters
 * resize the record in place and locate it again when enlarging moved it. Serialization and
 * deserialization walk the same layout and hand nested objects to a stack of step frames.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.MinetraBlob;
import com.minetra.dom.metadata.Metadata;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.versioning.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for DomBlobNode that holds the slot-layout code. Each field has a private worker that
 * does the byte work, a checked variant that calls checkReadAuthority or checkWriteAuthority
 * first, and an Unprotected variant that skips the check. Later fields are found by skipping
 * earlier ones. Any change to one field's encoding or position must therefore be made in every
 * accessor, in createDomBlobNode and in both serialization paths.
 */
abstract class DomBlobNodeStore extends DomBasicLibraryChild
{
    DomBlobNodeStore( Page p, int slot )
    {
        super(p, slot);
    }
  
    /**
     * Creates a new DomBlobNode object.
     */
    public static DomBlobNode newDomBlobNode(Page p, int slot)
    { 
        // Only wraps the page and slot; no bytes are read here. A dead or moved record is noticed
        // later, by the first accessor call, which either throws OBJECT_DEAD or follows the
        // forwarding marker.
        return new DomBlobNode(p, slot);
    } 

    public static DomBlobNode newDomBlobNode(Page p, int slot, int type)
    { 
        return new DomBlobNode(p, slot);
    } 


    /**
     * Create a persistent object of the type DomBlobNode on segment.
     */
    public static DomBlobNode createDomBlobNode(SegmentBase segment, boolean temporary,
                              int Type,
                              int NodeType,
                              long IdInternal,
                              int Options)
    {
        // Builds a fresh record on a free page and returns a wrapper for slot 0 of it. len starts
        // at 3 for the flag bytes and then adds each field's size in layout order. Only id and
        // options carry caller values; the name, description, metadata, permissions and version
        // fields start out null through their flag bits and take no bytes.
        Session session = segment.getSession();
        // node type start
        int len = 3;
        // node type end
        // field offsets start
        int offsetIdInternal = len;
        // The packed encoding has variable length, so the options offset depends on IdInternal's
        // packed size. A small id packs shorter than a large one, and every later offset shifts
        // with it.
        len += packedLongLen(IdInternal);
        int offsetOptions = len;
        len += packedIntLen(Options);
        // NameInternal and Description get no bytes because their null bits are set below, so
        // their offsets coincide with OwnerDomLibrary's.
        int offsetNameInternal = len;
        int offsetDescription = len;
        int offsetOwnerDomLibrary = len;
        // One byte each is reserved for OwnerDomLibrary, ParentLibraryRef and LibraryChildContext.
        // These fields have no null bit and must occupy space in the record, because every reader
        // skips them unconditionally.
        ++len;
        int offsetParentLibraryRef = len;
        ++len;
        int offsetLibraryChildContext = len;
        ++len;
        // MetadataInternal and PermissionsInternal are flagged null and take no bytes, so they
        // share Blob's offset. Blob, like the three library references, has no null bit and gets
        // its one byte. VersionInternal is flagged null as well, and the record ends at len.
        // Example: if id and options each pack into one byte, len = 3 + 1 + 1 + 4 = 9.
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        int offsetBlob = len;
        ++len;
        int offsetVersionInternal = len;
        // field offsets end
        int pagetype = temporary ? 1 : 3;
        // Temporary and non-temporary objects ask the session for different page types;
        // deserializeFields uses the non-temporary type.
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // The record is placed in slot 0 of the fresh page. initializeOwnerPage is given len for
        // that slot and returns the page's byte array, and the slot table entry read through
        // getOffset gives the record's start.
        byte[] data = initializeOwnerPage(page, len, OWNERTYPE_DOMBLOBNODE);
        int offset = getOffset(data, slot);
        // Flag byte 0 packs Type into bits 7-6 and NodeType into bits 5-0, with excess bits masked
        // off; for example, Type 1 and NodeType 5 give 64 | 5 = 69. Flag byte 1 starts with bits
        // 0-2 set, and flag byte 2 with all bits set.
        int start = Page.readUnsignedShort(data, offset);
        // persistent flag byte 0
        data[start] = (byte)0;
        // type
        data[start] |= (Type & 0x3) << 6;
        // node type
        data[start] |= (NodeType & 0x3f) << 0;
        // persistent flag byte 1
        data[start + 1] = (byte)((1 << 0) | (1 << 1) | (1 << 2));
        // persistent flag byte 2
        data[start + 2] = -1;
        // initialize fields
        packLong(data, start + offsetIdInternal, IdInternal);
        // Only id and options are written at their computed offsets; the bytes reserved for the
        // four references are left as initializeOwnerPage produced them.
        packInt(data, start + offsetOptions, Options);
        // Setting bits 7 to 3 of flag byte 1 marks NameInternal, Description, MetadataInternal,
        // PermissionsInternal and VersionInternal as null, which matches the zero bytes reserved
        // for them above. With bits 0-2 already set, the byte ends up with all eight bits set.
        data[start + 1] |= (1 << 7);
        data[start + 1] |= (1 << 6);
        data[start + 1] |= (1 << 5);
        data[start + 1] |= (1 << 4);
        data[start + 1] |= (1 << 3);
        return new DomBlobNode(page, slot);
    }

    /**
    * Private unprotected method for read access to the IdInternal field.
    */
    private long getIdInternalPrivate()
    {
        // Each field getter starts with the same resolution: checkInterrupt, then the slot table
        // lookup, then the OBJECT_DEAD check and forward-following, and only then the walk to the
        // field. Getters use getDataReadOnly; setters do the same steps through getDataReadWrite
        // and without checkInterrupt.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot table stores a record's start at the slot's offset and its end two bytes before
        // it. An end at or below the start means the slot holds no bytes, and that is reported as
        // a dead object.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the object has been moved: follow the reference to its current location
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Assertions only: the forwarded slot is checked against a bound read from the target
            // page, and the target must be non-empty. A second forward is not followed.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // IdInternal is the first field, right after the three flag bytes, so no other field has
        // to be skipped to reach it.
        int pos = start;
        // persistent flags
        pos += 3;
        assert pos < end;
        return unpackLong(data, pos);
    }

    /**
    * Protected read access to the IdInternal field.
    */
    private long getIdInternal()
    {
        // Runs checkReadAuthority before the shared read; getIdInternalUnprotected reads the same
        // bytes without that check.
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    /**
    * @see #getIdInternal
    */
    @Override
    protected long getIdInternalUnprotected()
    {
        return getIdInternalPrivate();
    }

    /**
    * Private unprotected method for write access to the IdInternal field.
    */
    private void setIdInternalPrivate(long value)
    {
        // Setters resolve the record exactly as getters do, then compare the field's old and new
        // packed lengths and resize the record in place before writing.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        // persistent flags
        pos += 3;
        valuePos = pos;
        assert valuePos < end;
        // oldlen is measured from the stored bytes and len from the new value; their difference
        // decides between shrinking, enlarging or overwriting in place. Example: replacing an id
        // whose packing took 3 bytes with one that takes 1 byte shrinks the record by 2 bytes at
        // valuePos, and then packLong writes the single byte.
        oldlen = packedLongLen(data, valuePos);
        int len = packedLongLen(value);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            // the object may have been moved by enlarging it: locate it again
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                // When enlarge reports a move, the field's offset inside the record is kept in
                // relative. The record is then found again through getPage, getSlot and any
                // forward, and valuePos = start + relative points at the same field. Example: a
                // value at start + 9 before the move is written at the new start + 9.
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // After any resize, exactly len bytes are available at valuePos, so packLong overwrites
        // only this field and leaves the following fields in place.
        packLong(data, valuePos, value);
    }

    /**
    * Protected write access to the IdInternal field.
    */
    @Override
    protected void setIdInternal(long value)
    {
        // The write-authority check comes before any resize. The Unprotected override is the one
        // deserializeFields calls while it fills a new record.
        checkWriteAuthority();
        setIdInternalPrivate(value);
    }

    /**
    * @see #setIdInternal
    */
    @Override
    protected void setIdInternalUnprotected(long value)
    {
        setIdInternalPrivate(value);
    }

    /**
    * Private unprotected method for read access to the Options field.
    */
    private int getOptionsPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        // Options follows IdInternal, so the read skips IdInternal by the length its packed bytes
        // declare. IdInternal has no null bit and is always present.
        pos += packedLongLen(data, pos);// idInternal
        assert pos < end;
        return unpackInt(data, pos);
    }

    @Override
    public int getOptions()
    {
        checkReadAuthority();
        return getOptionsPrivate();
    }

    /**
     * Unchecked read, used by callers that must not trigger checkReadAuthority.
     */
    protected int getOptionsUnprotected()
    {
        return getOptionsPrivate();
    }

    /**
    * Private unprotected method for write access to the Options field.
    */
    private void setOptionsPrivate(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        valuePos = pos;
        assert valuePos < end;
        // Same resize rule as for IdInternal, using the int packing; IdInternal is skipped first
        // so that valuePos lands on Options.
        oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packInt(data, valuePos, value);
    }

    /**
     * Write-checked variant; deserializeFields calls setOptionsUnprotected instead.
     */
    protected void setOptions(int value)
    {
        checkWriteAuthority();
        setOptionsPrivate(value);
    }

    /**
    * @see #setOptions
    */
    protected void setOptionsUnprotected(int value)
    {
        setOptionsPrivate(value);
    }

    /**
     * Private unprotected method for read access to the NameInternal field.
     */
    private String getNameInternalPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // When bit 7 of flag byte 1 is set, NameInternal is null and has no bytes in the record,
        // so the getter returns before walking the layout.
        if ((data[start + 1] & (1 << 7)) != 0) // NameInternal flag is bit 7
        {
            return null;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        assert pos < end;
        // A string is stored as a packed int length followed by that many bytes. pos moves past
        // the length prefix by the packed size of the decoded length itself.
        int stringlength =  unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // Content whose first byte is nonzero, or whose length is zero, is decoded inline from the
        // record. Otherwise the 8 content bytes hold the id of a separately stored big string,
        // which unpackBigString reads back. A zero-length string is always decoded inline because
        // the length test routes it there whatever the byte at pos.
        if (data[pos] != 0 || stringend <= pos ) {
            return Page.decodeString(data, pos, stringend);
        }
        else
        {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
    }

    private String getNameInternal()
    {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    @Override
    protected String getNameInternalUnprotected()
    {
        return getNameInternalPrivate();
    }

    /**
     * Private unprotected method for write access to the NameInternal field.
     */
    private void setNameInternalPrivate(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        long wasBigString = 0;
        // If the name was null, the flag is cleared now and valuePos stays 0, which later tells
        // the code to compute the field's position. Otherwise the current length prefix is
        // decoded, so that oldlen covers prefix plus content, and any big-string id is kept for
        // reuse or deletion.
        if ((data[start + 1] & (1 << 7)) != 0) // NameInternal flag is bit 7
        {
            data[start + 1] &= ~(1 << 7);
        }
        else
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            valuePos = pos;
            assert valuePos < end;
            int stringlength =  unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            // Example: a 5-byte inline name whose prefix packs into 1 byte gives oldlen 6, the
            // full span that a resize or removal has to cover.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte in non-empty content marks a big-string reference, whose stored
            // length must be 8.
            if (data[stringstart] == 0 && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } // oldlen != 0 if NameInternal flag is not NULL

        // new name
        if (value == null)
        {
            // Setting null raises the flag, removes the whole old field including its prefix, and
            // deletes the separately stored big string if there was one. If the name was already
            // null, oldlen and wasBigString are 0: the flag is cleared and set again, and nothing
            // else changes.
            data[start + 1] |= (1 << 7);
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            if (wasBigString != 0)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // valuePos is position of value length
            if (valuePos == 0)
            {
                // valuePos 0 means the name was null before the call. The position is then found
                // by skipping IdInternal and Options, and because oldlen is 0, enlarge inserts the
                // whole field there.
                int pos = start;
                // persistent flags
                pos += 3;
                pos += packedLongLen(data, pos);// idInternal
                pos += packedIntLen(data, pos);// options
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // long strings are stored separately, only their 8-byte id is kept here
            if (len > getPageSize() / 3) {
                // The limit is the page size divided by 3 in integer arithmetic. With a 4096-byte
                // page it is 1365: a value encoding to 2000 bytes stores length 8 plus an id,
                // while one encoding to 1000 bytes is written inline.
                bigString = true;
                len = 8;
            }
            // stringlength is the value the prefix records (8 for a big string). len becomes
            // prefix plus content so it can be compared with oldlen, which is measured the same
            // way.
            int stringlength = len; 
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrinkObject(data, slot, valuePos, oldlen - len);
            }
            else if (len > oldlen)
            {
                if (enlarge(data, slot, valuePos, len - oldlen))
                {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                    {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127)
                    {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The length prefix is written first and valuePos moves past it, so the content or id
            // follows directly.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) 
            {
                if (wasBigString != 0) 
                {
                    // An old big string is passed to repackBigString under its existing id, and
                    // the 8 id bytes already in the record are left as they are.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    // A new big string gets its id from packBigString. The page's writable array
                    // is fetched again after that call, before the id is written into it.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    data = slotpage.getDataReadWrite();
                    setBigStringId(data, valuePos, stringId);
                }
            }
            else
            {
                if (wasBigString != 0) 
                {
                    // Going from a big string to an inline one deletes the old separately stored
                    // value. The writable array is then fetched again before the inline bytes are
                    // written.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        } // if name is != NULL
    }

    /**
     * Protected write access to the NameInternal field.
     */
    @Override
    protected void setNameInternal(String value)
    {
        // Write-checked variant. deserializeFields uses the private Unprotected form, which skips
        // checkWriteAuthority.
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    private void setNameInternalUnprotected(String value)
    {
        setNameInternalPrivate(value);
    }

    /**
     * Private unprotected method for read access to the Description field.
     */
    private String getDescriptionPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // Description's null bit is bit 6 of flag byte 1; when it is set, the getter returns null
        // without walking the record.
        if ((data[start + 1] & (1 << 6)) != 0) // Description flag is bit 6
        {
            return null;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        // Description follows NameInternal, so a present name is skipped by its prefix length plus
        // its stored content length; a big-string name counts as 8 content bytes. Example: a
        // 5-byte name with a 1-byte prefix moves pos by 6.
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        assert pos < end;
        int stringlength =  unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] != 0 || stringend <= pos ) 
        {
            return Page.decodeString(data, pos, stringend);
        }
        else 
        {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
    }

    @Override
    public String getDescription()
    {
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    private String getDescriptionUnprotected()
    {
        return getDescriptionPrivate();
    }

    /**
     * Private unprotected method for write access to the Description field.
     */
    private void setDescriptionPrivate(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        long wasBigString = 0;
        // Uses the same null-flag, old-length and big-string handling as NameInternal, but on bit
        // 6, and the position is found after skipping IdInternal, Options and any present name.
        if ((data[start + 1] & (1 << 6)) != 0) // Description flag is bit 6
        {
            data[start + 1] &= ~(1 << 6);
        }
        else
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            valuePos = pos;
            assert valuePos < end;
            int stringlength =  unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // oldlen != 0 if Description flag is not NULL
        // new Description
        if (value == null)
        {
            // The null path removes the field's bytes and any big string exactly as for the name,
            // here under bit 6.
            data[start + 1] |= (1 << 6);
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            if (wasBigString != 0)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // valuePos is position of value length
            if (valuePos == 0)
            {
                int pos = start;
                // persistent flags
                pos += 3;
                pos += packedLongLen(data, pos);// idInternal
                pos += packedIntLen(data, pos);// options
                if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
                {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
                }
                valuePos = pos;
            }
            // Descriptions use the same threshold of a third of the page size and the same 8-byte
            // id substitution as names.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len; 
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrinkObject(data, slot, valuePos, oldlen - len);
            }
            else if (len > oldlen)
            {
                if (enlarge(data, slot, valuePos, len - oldlen))
                {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                    {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127)
                    {
                        long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) 
            {
                if (wasBigString != 0) 
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    data = slotpage.getDataReadWrite();
                    setBigStringId(data, valuePos, stringId);
                }
            }
            else
            {
                if (wasBigString != 0) 
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        } 
    }

    @Override
    public void setDescription(String value)
    {
        checkWriteAuthority();
        setDescriptionPrivate(value);
    }

    private void setDescriptionUnprotected(String value)
    {
        setDescriptionPrivate(value);
    }

    /**
    * Private unprotected method for read access to the OwnerDomLibrary field.
    */
    private DomLibrary getOwnerDomLibraryPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        assert pos < end;
        // OwnerDomLibrary has no null bit; a stored value of 0 stands for no library and gives
        // null.
        long ref = unpackLong(data, pos);
        if (ref == 0L)
        {
            return null;
        }
        // Any other stored value is turned into a signed page-and-slot difference by getRelDiff.
        // Adding it to this object's own page-and-slot gives the target, which is split into page
        // and slot for the DomLibrary wrapper. Example: self at 1000 with a stored difference
        // decoding to 5 gives target 1005.
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    public DomLibrary getOwnerDomLibrary()
    {
        checkReadAuthority();
        return getOwnerDomLibraryPrivate();
    }

    @Override
    public DomLibrary getOwnerDomLibraryUnprotected()
    {
        return getOwnerDomLibraryPrivate();
    }
    /**
    * Private unprotected method for write access to the OwnerDomLibrary field.
    */
    private void setOwnerDomLibraryPrivate(DomLibrary value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);
        // a null reference is stored as 0
        long ref;
        if (value == null)
        {
            ref = 0;
        }
        else
        {
            // The reference is stored relative to this object: the target's page-and-slot minus
            // this object's, encoded with getAbsDiff. Example: target 1005 and self 1000 give diff
            // 5; the getter reverses this with getRelDiff and adds it back to 1000.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference would be a reference to this object itself; the assertion excludes
            // it.
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }
        // The packed size of the new reference can differ from the old one, for example when
        // switching between null and a distant target, so the same shrink or enlarge step comes
        // before the write.
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, ref);
    }

    /**
    * Protected write access to the OwnerDomLibrary field.
    */
    @Override
    protected void setOwnerDomLibrary(DomLibrary value)
    {
        checkWriteAuthority();
        setOwnerDomLibraryPrivate(value);
    }


    public void setOwnerDomLibraryUnprotected(DomLibrary value)
    {
        setOwnerDomLibraryPrivate(value);
    }
    /**
    * Private unprotected method for read access to the ParentLibraryRef field.
    */
    private DomLibrary getParentLibraryRefPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        // ParentLibraryRef comes right after OwnerDomLibrary, which always has bytes, so that
        // field is skipped unconditionally.
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        assert pos < end;
        long ref = unpackLong(data, pos);
        if (ref == 0L)
        {
            return null;
        }
        // Decoded the same way as OwnerDomLibrary, with a stored 0 meaning null.
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    private DomLibrary getParentLibraryRef()
    {
        checkReadAuthority();
        return getParentLibraryRefPrivate();
    }

    @Override
    protected DomLibrary getParentLibraryRefUnprotected()
    {
        return getParentLibraryRefPrivate();
    }
    /**
    * Private unprotected method for write access to the ParentLibraryRef field.
    */
    private void setParentLibraryRefPrivate(DomLibrary value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        // The position is found as in the getter. Null is again stored as 0, and the resize
        // follows the packed length of the new reference.
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);
        long ref;
        if (value == null)
        {
            ref = 0;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, ref);
    }

    @Override
    protected void setParentLibraryRef(DomLibrary value)
    {
        checkWriteAuthority();
        setParentLibraryRefPrivate(value);
    }

    /**
    * @see #setParentLibraryRef
    */
    private void setParentLibraryRefUnprotected(DomLibrary value)
    {
        setParentLibraryRefPrivate(value);
    }

    /**
    * Private unprotected method for read access to the LibraryChildContext field.
    */
    private DomLibraryChildContext getLibraryChildContextPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        // LibraryChildContext follows the two library references, which are both always present.
        pos += packedLongLen(data, pos);// ParentLibraryRef
        assert pos < end;
        long ref = unpackLong(data, pos);
        if (ref == 0L)
        {
            return null;
        }
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target is wrapped through the DomLibraryChildContext factory, which is given only
        // the page and slot.
        return DomLibraryChildContext.newDomLibraryChildContext(idpage, idslot);
    }

    private DomLibraryChildContext getLibraryChildContext()
    {
        checkReadAuthority();
        return getLibraryChildContextPrivate();
    }

    @Override
    protected DomLibraryChildContext getLibraryChildContextUnprotected()
    {
        return getLibraryChildContextPrivate();
    }

    /**
    * Private unprotected method for write access to the LibraryChildContext field.
    */
    private void setLibraryChildContextPrivate(DomLibraryChildContext value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        pos += packedLongLen(data, pos);// ParentLibraryRef
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);
        long ref;
        if (value == null)
        {
            ref = 0;
        }
        else
        {
            // The relative encoding and the self-reference assertion match the library-reference
            // setters.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, ref);
    }

    @Override
    protected void setLibraryChildContext(DomLibraryChildContext value)
    {
        checkWriteAuthority();
        setLibraryChildContextPrivate(value);
    }

    private void setLibraryChildContextUnprotected(DomLibraryChildContext value)
    {
        setLibraryChildContextPrivate(value);
    }

    /**
    * Private unprotected method for read access to the MetadataInternal field.
    */
    private Metadata getMetadataInternalPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // MetadataInternal uses bit 5 of flag byte 1 to mean null, not a zero value; when the bit
        // is clear, the stored reference is decoded with no zero check.
        if ((data[start + 1] & (1 << 5)) != 0) // MetadataInternal flag is bit 5
        {
            return null;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        pos += packedLongLen(data, pos);// ParentLibraryRef
        pos += packedLongLen(data, pos);// LibraryChildContext
        assert pos < end;
        // Unlike the library references, a stored 0 here is decoded as a real difference, so null
        // can only be expressed through bit 5.
        long ref = unpackLong(data, pos);
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Metadata.newMetadata(idpage, idslot);
    }

    @Override
    public Metadata getMetadataInternal()
    {
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }

    private Metadata getMetadataInternalUnprotected()
    {
        return getMetadataInternalPrivate();
    }

    /**
    * Private unprotected method for write access to the MetadataInternal field.
    */
    private void setMetadataInternalPrivate(Metadata value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // A null-flagged MetadataInternal has no bytes. Clearing the flag and leaving oldlen and
        // valuePos at 0 makes the code below insert the reference at its computed position.
        if ((data[start + 1] & (1 << 5)) != 0) // MetadataInternal flag is bit 5
        {
            data[start + 1] &= ~(1 << 5);
        }
        else
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
            }
            pos += packedLongLen(data, pos);// OwnerDomLibrary
            pos += packedLongLen(data, pos);// ParentLibraryRef
            pos += packedLongLen(data, pos);// LibraryChildContext
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        } // oldlen != 0 if MetadataInternal flag is not NULL

        // Setting null raises bit 5 and removes the old bytes if there were any. If the field was
        // already null, the flag is simply cleared and set again.
        if (value == null)
        {
            {
                // pos = start + 1 addresses flag byte 1, which holds every null bit of this
                // record.
                int pos = start;
                // persistent flag byte 1
                pos++;
                data[pos] |= (1 << 5);
            }
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }
        // For a non-null value the same relative encoding as the other references is used, and it
        // is computed only after the flag has been handled.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long ref = getAbsDiff(diff);
        // valuePos is position of value
        if (valuePos == 0)
        {
            // When the field was null before, its position is found by skipping every earlier
            // field, including the optional name and description.
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
            }
            pos += packedLongLen(data, pos);// OwnerDomLibrary
            pos += packedLongLen(data, pos);// ParentLibraryRef
            pos += packedLongLen(data, pos);// LibraryChildContext
            valuePos = pos;
        }
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, ref);
    }

    @Override
    public void setMetadataInternal(Metadata value)
    {
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }

    private void setMetadataInternalUnprotected(Metadata value)
    {
        setMetadataInternalPrivate(value);
    }

    /**
    * Private unprotected method for read access to the PermissionsInternal field.
    */
    private ShortMapEntry getPermissionsInternalPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        if ((data[start + 1] & (1 << 4)) != 0) // PermissionsInternal flag is bit 4
        {
            return null;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        pos += packedLongLen(data, pos);// ParentLibraryRef
        pos += packedLongLen(data, pos);// LibraryChildContext
        // skip optional fields
        if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            pos += packedLongLen(data, pos);// MetadataInternal
        }
        assert pos < end;
        long ref = unpackLong(data, pos);
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target is handed to ShortMapEntry.of as page and slot. As with MetadataInternal,
        // null is signalled only by bit 4.
        return ShortMapEntry.of(idpage, idslot);
    }

    private ShortMapEntry getPermissionsInternal()
    {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected()
    {
        return getPermissionsInternalPrivate();
    }

    /**
    * Private unprotected method for write access to the PermissionsInternal field.
    */
    private void setPermissionsInternalPrivate(ShortMapEntry value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // Bit 4 of flag byte 1 is PermissionsInternal's null flag. The handling follows
        // MetadataInternal's setter, with the metadata field skipped when it is present.
        if ((data[start + 1] & (1 << 4)) != 0) // PermissionsInternal flag is bit 4
        {
            data[start + 1] &= ~(1 << 4);
        }
        else
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
            }
            pos += packedLongLen(data, pos);// OwnerDomLibrary
            pos += packedLongLen(data, pos);// ParentLibraryRef
            pos += packedLongLen(data, pos);// LibraryChildContext
            // skip optional fields
            if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
            {
                pos += packedLongLen(data, pos);// MetadataInternal
            }
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        } // oldlen != 0 if PermissionsInternal flag is not NULL

        // Null raises bit 4 and removes the reference bytes; a non-null value is inserted or
        // resized in the same way as for MetadataInternal.
        if (value == null)
        {
            {
                int pos = start;
                // persistent flag byte 1
                pos++;
                data[pos] |= (1 << 4);
            }
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long ref = getAbsDiff(diff);
        // valuePos is position of value
        if (valuePos == 0)
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
            }
            pos += packedLongLen(data, pos);// OwnerDomLibrary
            pos += packedLongLen(data, pos);// ParentLibraryRef
            pos += packedLongLen(data, pos);// LibraryChildContext
            // skip optional fields
            if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
            {
                pos += packedLongLen(data, pos);// MetadataInternal
            }
            valuePos = pos;
        }
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, ref);
    }

    private void setPermissionsInternal(ShortMapEntry value)
    {
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }

    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry value)
    {
        setPermissionsInternalPrivate(value);
    }

    /**
    * Private unprotected method for read access to the Blob field.
    */
    private MinetraBlob getBlobPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        pos += packedLongLen(data, pos);// ParentLibraryRef
        pos += packedLongLen(data, pos);// LibraryChildContext
        // skip optional fields
        if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            pos += packedLongLen(data, pos);// MetadataInternal
        }
        // Blob sits after the optional metadata and permissions fields, so both flags are checked
        // before it is read.
        if ( (data[start + 1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
        {
            pos += packedLongLen(data, pos);// PermissionsInternal
        }
        assert pos < end;
        // Blob has no null bit; a stored 0 means no blob and gives null.
        long ref = unpackLong(data, pos);
        if (ref == 0L)
        {
            return null;
        }
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return MinetraBlob.newMinetraBlob(idpage, idslot);
    }

    public MinetraBlob getBlob()
    {
        checkReadAuthority();
        return getBlobPrivate();
    }

    private MinetraBlob getBlobUnprotected()
    {
        return getBlobPrivate();
    }

    /**
    * Private unprotected method for write access to the Blob field.
    */
    private void setBlobPrivate(MinetraBlob value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        pos += packedLongLen(data, pos);// ParentLibraryRef
        pos += packedLongLen(data, pos);// LibraryChildContext
        // skip optional fields
        if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            pos += packedLongLen(data, pos);// MetadataInternal
        }
        if ( (data[start + 1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
        {
            pos += packedLongLen(data, pos);// PermissionsInternal
        }
        // Blob always has bytes, so valuePos is always found by walking. Null is stored as 0,
        // which can change the packed size.
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);
        long ref;
        if (value == null)
        {
            ref = 0;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, ref);
    }

    public void setBlob(MinetraBlob value)
    {
        checkWriteAuthority();
        setBlobPrivate(value);
    }

    private void setBlobUnprotected(MinetraBlob value)
    {
        setBlobPrivate(value);
    }

    /**
     * Private unprotected method for read access to the VersionInternal field.
     */
    private Version getVersionInternalPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // VersionInternal is the last field; bit 3 of flag byte 1 marks it null.
        if ((data[start + 1] & (1 << 3)) != 0) // VersionInternal flag is bit 3
        {
            return null;
        }
        int pos = start;
        // persistent flags
        pos += 3;
        pos += packedLongLen(data, pos);// idInternal
        pos += packedIntLen(data, pos);// options
        if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
        }
        if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
        }
        pos += packedLongLen(data, pos);// OwnerDomLibrary
        pos += packedLongLen(data, pos);// ParentLibraryRef
        pos += packedLongLen(data, pos);// LibraryChildContext
        // skip optional fields
        if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            pos += packedLongLen(data, pos);// MetadataInternal
        }
        if ( (data[start + 1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
        {
            pos += packedLongLen(data, pos);// PermissionsInternal
        }
        // Blob always has bytes and is skipped unconditionally before the version reference is
        // read.
        pos += packedLongLen(data, pos);// Blob
        assert pos < end;
        long ref = unpackLong(data, pos);
        long diff = getRelDiff(ref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Version.newVersion(idpage, idslot);
    }

    @Override
    public Version getVersionInternal()
    {
        checkReadAuthority();
        return getVersionInternalPrivate();
    }

    private Version getVersionInternalUnprotected()
    {
        return getVersionInternalPrivate();
    }

    /**
     * Private unprotected method for write access to the VersionInternal field.
     */
    private void setVersionInternalPrivate(Version value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        // Bit 3 is handled like MetadataInternal's flag: a null version has no bytes, and clearing
        // the flag makes the code below insert the reference after Blob.
        if ((data[start + 1] & (1 << 3)) != 0) // VersionInternal flag is bit 3
        {
            data[start + 1] &= ~(1 << 3);
        }
        else
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
            }
            pos += packedLongLen(data, pos);// OwnerDomLibrary
            pos += packedLongLen(data, pos);// ParentLibraryRef
            pos += packedLongLen(data, pos);// LibraryChildContext
            // skip optional fields
            if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
            {
                pos += packedLongLen(data, pos);// MetadataInternal
            }
            if ( (data[start + 1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
            {
                pos += packedLongLen(data, pos);// PermissionsInternal
            }
            pos += packedLongLen(data, pos);// Blob
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        } // oldlen != 0 if VersionInternal flag is not NULL

        // Setting null raises bit 3 and removes the version reference bytes if they existed.
        if (value == null)
        {
            {
                int pos = start;
                // persistent flag byte 1
                pos++;
                data[pos] |= (1 << 3);
            }
            if (oldlen != 0)
            {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long ref = getAbsDiff(diff);
        // valuePos is position of value
        if (valuePos == 0)
        {
            int pos = start;
            // persistent flags
            pos += 3;
            pos += packedLongLen(data, pos);// idInternal
            pos += packedIntLen(data, pos);// options
            if ((data[start + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// NameInternal
            }
            if ((data[start + 1] & (1 << 6)) == 0) // Description flag is bit 6
            {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);// Description
            }
            pos += packedLongLen(data, pos);// OwnerDomLibrary
            pos += packedLongLen(data, pos);// ParentLibraryRef
            pos += packedLongLen(data, pos);// LibraryChildContext
            // skip optional fields
            if ( (data[start + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
            {
                pos += packedLongLen(data, pos);// MetadataInternal
            }
            if ( (data[start + 1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
            {
                pos += packedLongLen(data, pos);// PermissionsInternal
            }
            pos += packedLongLen(data, pos);// Blob
            valuePos = pos;
        }
        int len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, valuePos, len - oldlen))
            {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        packLong(data, valuePos, ref);
    }

    @Override
    protected void setVersionInternal(Version value)
    {
        checkWriteAuthority();
        setVersionInternalPrivate(value);
    }

    @Override
    public void setVersionInternalUnprotected(Version value)
    {
        setVersionInternalPrivate(value);
    }

    /**
    * Clone this persistent object to the other session.
    */
    @Override
    public DomBlobNode cloneObjectTo(Session session)
    {
        // flush runs before the other session loads the page with the same id, and the clone wraps
        // that page at this object's slot number.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DomBlobNode(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
        // The output order is: segment id, the three flag bytes, the raw packed id and options,
        // then each present string, either as UTF-8 bytes or through serializeBigString. Metadata
        // and permissions references are handed to the frame stack.
        serializer.writeString(getSegmentRef().getId());
        Page slotpage;
        byte[] data;
        int pos;
        int end;
        int pos2;
        int stringLength;
        {
            slotpage = getPage();
            data = slotpage.getDataReadOnly();
            {
                int offset = getOffset(data, getSlot());
                pos = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= pos)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // Same forwarding resolution as in the accessors, with pos serving as the record
                // start.
                if (data[pos] <= -127)
                {
                    long refps = (data[pos] == -128)
                        ? (getPageAndSlot() + getRelDiff(unpackLong(data, pos + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadOnly();
                    int slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    pos = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > pos;
                }
            }
        }
        pos2 = pos;
        // Flag bytes 0 and 2 are written as stored. The forced bit 3 in byte 1 means
        // deserializeFields neither reserves a byte for the version nor sets it.
        int headerType = data[pos2];
        serializer.writeByte((byte)headerType);
        pos2++;
        int headerFlags = data[pos2];
        // the version is not serialized: mark it as null
        headerFlags |= (1 << 3);
        serializer.writeByte((byte)headerFlags);
        pos2++;
        int headerExtra = data[pos2];
        serializer.writeByte((byte)headerExtra);
        pos2++;
        assert pos2 < end;
        {
            // Id and options are copied as their stored packed bytes rather than decoded and
            // re-encoded.
            int idLen = packedLongLen(data, pos2);
            serializer.writeRawBytes(data, pos2, idLen);
            pos2 += idLen;
        }
        assert pos2 < end;
        {
            int optionsLen = packedIntLen(data, pos2);
            serializer.writeRawBytes(data, pos2, optionsLen);
            pos2 += optionsLen;
        }
        // Strings follow the getter's rule: a zero first byte in non-empty content marks an 8-byte
        // big-string id whose value goes out through serializeBigString; otherwise the stored
        // bytes go out as UTF-8. In both cases pos2 moves past the stored content, which is 8
        // bytes for a big string.
        if ((data[pos + 1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            assert pos2 < end;
            stringLength =  unpackInt(data, pos2);
            pos2 += packedIntLen(stringLength);
            assert pos2 <= end;
            if (data[pos2] == 0 && stringLength > 0) {
                assert stringLength == 8;
                long stringId = getBigStringId(data, pos2);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos2, stringLength);
            }
            pos2 += stringLength;
        }
        // Description is handled like the name, under bit 6.
        if ((data[pos + 1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            assert pos2 < end;
            stringLength =  unpackInt(data, pos2);
            pos2 += packedIntLen(stringLength);
            assert pos2 <= end;
            if (data[pos2] == 0 && stringLength > 0) {
                assert stringLength == 8;
                long stringId = getBigStringId(data, pos2);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, pos2, stringLength);
            }
            pos2 += stringLength;
        }
        // The OwnerDomLibrary, ParentLibraryRef and LibraryChildContext references are decoded
        // only to move pos2 past them; nothing is written for them here.
        long first = unpackLong(data, pos2);
        pos2 += packedLongLen(first);
        long second = unpackLong(data, pos2);
        pos2 += packedLongLen(second);
        long third = unpackLong(data, pos2);
        pos2 += packedLongLen(third);
        // When metadata is present, the continuation that resumes at the permissions field is
        // linked first, and a step for the referenced Metadata is linked in front of it; otherwise
        // only the continuation is linked. pos2 already points past the metadata bytes when the
        // continuation is created.
        if ((data[pos + 1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            long ref = unpackLong(data, pos2);
            pos2 += packedLongLen(ref);
            long diff = getRelDiff(ref);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            Metadata metadata = Metadata.newMetadata(idpage, idslot);
            stack = 
                new SerializerContinuationMetadataInternal(slotpage, pos, end, pos2, stack);
            stack = new ObjectSerializeStep(metadata, stack);
        }
        else
        {
            stack = 
                new SerializerContinuationMetadataInternal(slotpage, pos, end, pos2, stack);
        }
        return stack;
    }

    /**
     * Frame that resumes after MetadataInternal. It keeps the record's page, start, end and resume
     * position fs, and reads the page's array again when it runs.
     */
    private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation
    {
        SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int pos, SerialFrame next)
        {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();
            if ((data[start + 1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
            {
                // The permissions reference is decoded relative to the outer object, using its
                // getPageAndSlot, and is handed on through an ObjectSerializeStep linked in front
                // of the final continuation.
                long ref = StoredObject.unpackLong(data, fs);
                fs += StoredObject.packedLongLen(ref);
                long diff = DomBlobNodeStore.getRelDiff(ref);
                long id = DomBlobNodeStore.this.getPageAndSlot() + diff;
                Page idpage = DomBlobNodeStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                ShortMapEntry permissions = ShortMapEntry.of(idpage, idslot);
                stack = 
                    new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(permissions, stack);
            }
            else
            {
                stack = 
                    new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Final frame: it steps past the Blob reference and, when present, the version reference, then
     * calls serializePostProcess and serializeOwnerFields on the outer object and returns the
     * remaining stack.
     */
    private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation
    {
        SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int pos, SerialFrame next)
        {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();
            // Blob has no null bit, so its reference is always skipped. Version bytes exist only
            // when bit 3 is clear in the stored record; the serialized copy of the flags has that
            // bit set in any case.
            long ref = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(ref);
            if ((data[start + 1] & (1 << 3)) == 0) // VersionInternal flag is bit 3
            {
                long ref1 = StoredObject.unpackLong(data, fs);
                fs += StoredObject.packedLongLen(ref1);
            }
            DomBlobNodeStore.this.serializePostProcess(serializer);
            DomBlobNodeStore.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        // Reverses serializeFields. It reads the segment id and resolves the segment, reads the
        // three flag bytes, sizes and allocates a new record, then fills it through the
        // Unprotected setters. Metadata and permissions are left to DeserializeStep frames.
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i)
        {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // len reserves the 3 flag bytes and one byte for each field the flags mark present; the
        // setters called below resize each field to its real packed size. Example: flags with a
        // name present and description, metadata, permissions and version null give 3 + 1 + 1 + 1
        // + 3 + 1 = 10.
        int len = 3;
        len += 1;
        len += 1;
        if ((flags[1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            len += 1;
        }
        if ((flags[1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            len += 1;
        }
        len += 1;
        len += 1;
        len += 1;
        if ((flags[1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            len += 1;
        }
        if ((flags[1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
        {
            len += 1;
        }
        len += 1;
        if ((flags[1] & (1 << 3)) == 0) // VersionInternal flag is bit 3
        {
            len += 1;
        }
        // Uses the page type that createDomBlobNode uses for non-temporary objects, and the record
        // again goes into slot 0.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        byte[] data = initializeOwnerPage(page, len, OWNERTYPE_DOMBLOBNODE);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags are copied unchanged, so the setters below and later readers see which
        // optional fields have bytes.
        for (int i = 0; i < numflags; ++i)
        {
            data[start + i] = flags[i];
        }
        // setPageAndSlot binds this object to the new record before any setter runs, because each
        // setter finds the record through getPage and getSlot. pushOwner is matched by popOwner in
        // the final permissions step.
        setPageAndSlot(page, slot);
        deserializer.pushOwner(this);
        // Id and options are read in layout order, and each setter resizes its reserved one-byte
        // slot to the value's packed size.
        long id = deserializer.readLong();
        setIdInternalUnprotected(id);
        int options = deserializer.readInt();
        setOptionsUnprotected(options);
        // Strings are read only for fields the flags mark present, in layout order, matching the
        // order in which serializeFields wrote them.
        if ((flags[1] & (1 << 7)) == 0) // NameInternal flag is bit 7
        {
            String name = deserializer.readString();
            setNameInternalUnprotected(name);
        }
        if ((flags[1] & (1 << 6)) == 0) // Description flag is bit 6
        {
            String description = deserializer.readString();
            setDescriptionUnprotected(description);
        }
        if ((flags[1] & (1 << 5)) == 0) // MetadataInternal flag is bit 5
        {
            // For present metadata a type byte is read. -128 means no object follows, and the
            // continuation receives null. Otherwise a Metadata of that type is created without a
            // page, and an ObjectDeserializeStep for it is linked in front of the continuation.
            int type = deserializer.readByte();
            if (type == -128)
            {
                stack = 
                    new DeserializerContinuationMetadataInternal(null, flags, stack);
            }
            else
            {
            Metadata metadata = Metadata.newMetadata(null, 0, type);
                stack = 
                    new DeserializerContinuationMetadataInternal(metadata, flags, stack);
                stack = new ObjectDeserializeStep(metadata, stack);
            }
        }
        else
        {
            // With bit 5 set there is nothing to read, and the continuation only carries the flags
            // on to the permissions field.
            stack = 
                new DeserializerContinuationMetadataInternal(null, flags, stack);
        }
        return stack;
    }

    /**
     * Continuation that stores the deserialized metadata reference into the new record, then reads
     * the permissions field the same way and links the final continuation.
     */
    private class DeserializerContinuationMetadataInternal extends DeserializeStep
    {
        private final Metadata value;
        private final byte[] flags;
        DeserializerContinuationMetadataInternal(Metadata value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // A null value means no metadata object was read, and the field keeps the state that
            // the copied flags gave it.
            if (value != null)
            {
                DomBlobNodeStore.this.setMetadataInternalUnprotected(value);
            }
            if ((flags[1] & (1 << 4)) == 0) // PermissionsInternal flag is bit 4
            {
                int type = deserializer.readByte();
                if (type == -128)
                {
                    stack = 
                        new DeserializerContinuationPermissionsInternal(null, flags, stack);
                }
                else
                {
                // ShortMapEntry.ofTyped creates the permissions object from the type byte, in the
                // same way Metadata.newMetadata does for metadata.
                ShortMapEntry permissions = ShortMapEntry.ofTyped(null, 0, type);
                    stack = 
                        new DeserializerContinuationPermissionsInternal(permissions, flags, stack);
                    stack = new ObjectDeserializeStep(permissions, stack);
                }
            }
            else
            {
                stack = 
                    new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final continuation: it stores the permissions if any were read, runs deserializePostProcess
     * and deserializeOwnerFields, and pops the owner pushed in deserializeFields, which closes
     * that pairing.
     */
    private class DeserializerContinuationPermissionsInternal extends DeserializeStep
    {
        private final ShortMapEntry value;
        private final byte[] flags;
        DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (value != null)
            {
                DomBlobNodeStore.this.setPermissionsInternalUnprotected(value);
            }
            DomBlobNodeStore.this.deserializePostProcess(deserializer);
            DomBlobNodeStore.this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    /**
    * Adds the references to the set and stack.
    */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        // Collects each object this record points to, reading through the Unprotected getters so
        // that no authority check is made. Null results from flagged or zero references are passed
        // to addReference unchanged.
        addSpecialOwnerObjects(seen);
        {
            DomLibrary OwnerDomLibrary = getOwnerDomLibraryUnprotected();
            addReference(seen, objectsToProcess, OwnerDomLibrary);
        }
        {
            DomLibrary ParentLibraryRef = getParentLibraryRefUnprotected();
            addReference(seen, objectsToProcess, ParentLibraryRef);
        }
        {
            DomLibraryChildContext LibraryChildContext = getLibraryChildContextUnprotected();
            addReference(seen, objectsToProcess, LibraryChildContext);
        }
        {
            Metadata MetadataInternal = getMetadataInternalUnprotected();
            addReference(seen, objectsToProcess, MetadataInternal);
        }
        {
            ShortMapEntry PermissionsInternal = getPermissionsInternalUnprotected();
            addReference(seen, objectsToProcess, PermissionsInternal);
        }
        {
            MinetraBlob Blob = getBlobUnprotected();
            addReference(seen, objectsToProcess, Blob);
        }
        {
            Version VersionInternal = getVersionInternalUnprotected();
            addReference(seen, objectsToProcess, VersionInternal);
        }
        // References outside the field layout are added last, through addNonXodObjectReferences.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
