/*
 * Stores an index-definition record as a variable-length byte object in a page slot, and reads and
 * rewrites each of its fields in place. The object starts with three header bytes. The first holds
 * a type code or a forwarding marker, and the second holds null flags 0x40, 0x80 and 0x20 for the
 * name, description and key name. Then come a length-prefixed name, a length-prefixed description,
 * packed relative references to an index and a node, a packed options integer, and a key name
 * running to the object's end. Every accessor resolves forwarding and skips earlier fields, so
 * create, the accessors and (de)serialization must agree on this order.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot-stored object with the fields NameInternal, Description, Index, Node, OptionsInternal and KeyName.
 */
abstract class IndexDefinition3 extends MetadataKeyIndex
{

    /**
     * Only records where the object lives; every accessor below reads its fields from the page
     * bytes again on each call.
     */
    IndexDefinition3(Page page, int first) {
        super(page, first);
    }

    /**
     * Allocates and fills a new object in two passes: the first sums the byte size and each
     * field's offset, the second writes the header, name, options and key name into the allocated
     * slot. Example: for a name of encoded length 5 whose length packs into one byte, and no key
     * name, len goes 3, 4, 9, then 10 and 11 for the two reference bytes, plus the packed width of
     * OptionsInternal.
     */
    public static MetadataValueIndex create(SegmentBackedNode owner, int Type, String NameInternal, int OptionsInternal, String KeyName)
    {
        Session session=owner.getSession();
        // Three header bytes come first: the type byte, the null-flag byte, and a third byte set
        // further down.
        int len=3;
        int offsetNameInternal=len, lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // The name's length prefix always sits right after the header, at offset 3, whether or not
        // the string turns out big.
        int offsetlengthNameInternal=len;
        if (NameInternal != null) { 
            lengthNameInternal = Page.encodedLength(NameInternal);
             // A name longer than a quarter of the page is kept outside the object; only an 8-byte
             // id stays in place, so its stored length becomes 8. With a 4096-byte page the
             // threshold is 1024, so a 1500-byte name is big and a 1000-byte one is inline.
             if (lengthNameInternal > session.getPageSize()/4) {
                 bigNameInternal = true;
                 lengthNameInternal = 8;
             }
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // Description and the index reference share an offset because the description takes no
        // bytes here: a new object always starts with it null.
        int offsetDescription = len;       // Field Description, type String;
        int offsetIndexImpl = len;          // Field IndexRef, type IndexBase;
        // One byte is reserved for each of the index and node references.
        len ++;  
        int offsetDomContext = len;        // Field Node, type SegmentBackedNode;
        len ++;  
        int offsetOptionsInternal = len;      len+=packedIntLen(OptionsInternal);
        // The key name has no length prefix; readers take it as everything up to the object's end,
        // so it must remain the last field.
        int offsetKeyName=len, lengthKeyName=0; boolean bigKeyName=false;
        if (KeyName!=null) {
            lengthKeyName=Page.encodedLength(KeyName);
            if (lengthKeyName>session.getPageSize()/4) {
                bigKeyName=true;
                lengthKeyName=8;
            }
            len+=lengthKeyName;
        }
         
        // allocateObject returns page and slot packed in one long, which the two helpers below
        // split apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        // The slot's offset entry holds the object's start position within the page bytes.
        int start = Page.readUnsignedShort(bytes, offset);
        bytes[start] = (byte) 0;
        // Only the low seven bits of Type are kept, so the first byte is 0 to 127 and never equals
        // the forwarding markers -128 or -127 that every accessor tests for.
        bytes[start]|=(Type & 0x7F)<<0;
        // The flag byte starts at 0x1F, with the three null bits 0x20, 0x40 and 0x80 clear; each
        // is then set per field below.
        bytes[start+1]=(byte) 0x1F;
        bytes[start+2]=(byte) 0xFF;
        // A null name sets flag 0x40 and occupies no bytes, matching the size pass, which added
        // nothing for it.
        if (NameInternal == null)
            bytes[start + 1] |= 0x40;
        else
        {
            packInt(bytes, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal)
            {
                long ownerId = owner.getPageid();
                // packBigString stores the string under the owner's page id and returns the id
                // that is written into the 8-byte field.
                long stringId = packBigString(session, ownerId, NameInternal);
                // The byte array is fetched again after packBigString, so the id goes into the
                // page's current buffer rather than the one taken before the call.
                bytes = page.getDataReadWrite();
                setBigStringId(bytes, start + offsetNameInternal, stringId);
            }
            else
                Page.writeString(bytes, start + offsetNameInternal, NameInternal);
        }
        // Flag 0x80 marks the description null, since every new object starts without one.
        bytes[start + 1] |= 0x80;
        packInt(bytes, start + offsetOptionsInternal, OptionsInternal);
        // A null key name sets flag 0x20; a non-null one is written at its offset with no length
        // prefix.
        if (KeyName == null)
            bytes[start + 1] |= 0x20;
        else if (bigKeyName)
        {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, KeyName);
            bytes = page.getDataReadWrite();
            setBigStringId(bytes, start+offsetKeyName, stringId);
        }
        else
            Page.writeString(bytes, start+offsetKeyName, KeyName);
        // The result wraps the allocated page and slot as the concrete MetadataValueIndex type.
        return new MetadataValueIndex(page, slot);
    }

    /** Resolve the owner of this object. */
    @Override
    SegmentBackedNode resolveOwner() {
        // The owner is taken to be the object at slot 0 of the page whose id getOwnerId returns.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.wrap(page, 0);
    }

    /** Read the NameInternal field. */
    private String readName() {
	    // Checks for interruption before the page is touched, as every read accessor here does.
	    checkInterrupt();
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    // start and end bound the object's bytes: the offset entry gives the start, and the two
	    // bytes just before it give the end.
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    // An object whose end does not lie past its start is reported as a MinetraException naming
	    // the class, page and slot.
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    // A first byte of -128 or -127 marks a forwarded object. With -128 a packed relative
	    // distance follows the marker and is added to this object's page-and-slot. With -127 the
	    // target comes from getForwardedOid. Everything after this block reads the target slot
	    // instead.
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        bytes = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        // The assertion bounds the target slot by the unsigned short stored at byte 27 of the
	        // target page.
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    // Flag 0x40 set means the name is null and has no bytes stored.
	    if ((bytes[start + 1] & 0x40) != 0)
	        return null;
	    int fs = start;
	    fs += 3;
	    assert fs < end;
	    // The name is stored as a packed length followed by that many bytes; fs is moved past the
	    // prefix to the string's first byte.
	    int stringlength = unpackInt(bytes, fs);
	    fs += packedIntLen(stringlength);
	    int stringend = fs + stringlength;
	    assert fs <= end;
	    assert stringend <= end;
	    // A zero first byte with a nonzero length marks a big string: the 8 bytes hold an id
	    // resolved through unpackBigString. Otherwise the bytes are decoded in place from fs up to
	    // stringend.
	    if (bytes[fs] == 0 && stringend > fs)
	    {
	        assert stringend - fs == 8;
	        long stringId = getBigStringId(bytes, fs);
	        return unpackBigString(getSession(), stringId);
	    }
	    return Page.decodeString(bytes, fs, stringend);
	}

    /** Get the name. */
    @Override
    String getStoredName()
    {
        // Read authority is checked here; the private readName itself makes no check.
        checkReadAuthority();
        return readName();
    }

    /** Write the NameInternal field. */
    private void writeName(String value) {
	    // Rewrites the name in place and resizes the object when the stored size changes. A null
	    // value drops the field and sets flag 0x40. A short value is written with its length
	    // prefix, and a long one becomes an 8-byte big-string id. A previous big string is
	    // repacked, deleted or left alone to match the new form.
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadWrite();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        // Read-write bytes are taken from the target page, because the rewrite happens where
	        // the object actually lives.
	        bytes = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    // oldlen is the number of bytes the current name takes, prefix included, and fo its
	    // offset; both stay 0 when the name is currently null.
	    int oldlen = 0, fo = 0;
	    long wasBigString = 0;
	    // A currently null name only has its flag cleared here; if the new value is null too, the
	    // flag is set again below.
	    if ((bytes[start + 1] & 0x40) != 0)
	        bytes[start + 1] &= (byte) ~0x40;
	    else
	    {
	        int fs = start;
	        fs += 3;
	        fo = fs;
	        assert fo < end;
	        int stringlength = unpackInt(bytes, fo);
	        int stringlengthlength = packedIntLen(stringlength);
	        int stringstart = fo + stringlengthlength;
	        // Example: a stored 10-byte name with a one-byte length prefix gives oldlen 11.
	        oldlen = stringlengthlength + stringlength;
	        assert stringlength >= 0;
	        assert stringstart <= end;
	        // The old big-string id is kept so it can be repacked or deleted once the new value's
	        // form is known.
	        if (bytes[stringstart] == 0 && stringlength > 0)
	        {
	            assert stringlength == 8 : stringlength;
	            wasBigString = getBigStringId(bytes, stringstart);
	        }
	    }
	    if (value == null)
	    {
	        bytes[start + 1] |= 0x40;
	        // Dropping a present field removes its prefix and bytes, and the later fields move
	        // down by oldlen.
	        if (oldlen != 0)
	            shrinkObject(bytes, slot, fo, oldlen);
	    }
	    else
	    {
	        // fo of 0 cannot be a real field offset, since every field lies past the three header
	        // bytes, so it marks "no old field". The insertion point is then right after the
	        // header.
	        if (fo == 0)
	        {
	            int fs = start;
	            fs += 3;
	            fo = fs;
	        }
	        int len = Page.encodedLength(value);
	        boolean bigString = false;
	        // Same quarter-page threshold as create, so all writers agree on which strings are
	        // big.
	        if (len > getPageSize()/4)
	        {
	            bigString = true;
	            len = 8;
	        }
	        int stringlength = len;
	        int stringlengthlength = packedIntLen(stringlength);
	        len += stringlengthlength;
	        // Only the size difference is removed or inserted at fo. For example, replacing an
	        // 11-byte field with a 6-byte one shrinks the object by 5.
	        if (len < oldlen)
	            shrinkObject(bytes, slot, fo, oldlen - len);
	        else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
	        {
	            int relative = fo - start;
	            slotpage = getPage();
	            bytes = slotpage.getDataReadWrite();
	            slot = getSlot();
	            offset = getOffset(bytes, slot);
	            start = Page.readUnsignedShort(bytes, offset);
	            end = Page.readUnsignedShort(bytes, offset - 2);
	            if (end <= start)
	                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	            if (bytes[start] <= -127)
	            {
	                long refps;
	                if (bytes[start] == -128)
	                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	                else
	                    refps = getForwardedOid();
	                slotpage = getPageFromPS(refps);
	                bytes = slotpage.getDataReadWrite();
	                slot = getSlotFromPS(refps);
	                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	                offset = getOffset(bytes, slot);
	                start = Page.readUnsignedShort(bytes, offset);
	                end = Page.readUnsignedShort(bytes, offset - 2);
	                assert end > start;
	            }
	            fo = start + relative;
	        }
	        // The new length prefix is written first, and the inline bytes or the big-string id
	        // follow immediately after it.
	        packInt(bytes, fo, stringlength);
	        fo += stringlengthlength;
	        if (bigString)
	            if (wasBigString != 0)
	                repackBigString(getSession(), getOwnerId(), wasBigString, value);
	            else
	            {
	                long stringId = packBigString(getSession(), getOwnerId(), value);
	                // The page bytes are fetched anew after packBigString before the new id is
	                // stored at fo.
	                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
	            }
	        else
	        {
	            if (wasBigString != 0)
	            {
	                // Switching from a big string to an inline value deletes the external copy,
	                // then refetches the bytes before writing inline.
	                deleteBigString(getSession(), getOwnerId(), wasBigString);
	                bytes = slotpage.getDataReadWrite();
	            }
	            Page.writeString(bytes, fo, value);
	        }
	    }
	}

    /** Set the name. */
    @Override
    void storeName(String value)
    {
        // Write authority is checked here; restoreName reaches writeName without this check.
        checkWriteAuthority();
        writeName(value);
    }

    /** Set the value on restore. */
    private void restoreName(String value)
    {
        // Used while deserializing, where the object is being rebuilt and no authority check is
        // made.
        writeName(value);
    }

    /** Read the Description field. */
    private String readDescription() {
        // Interruption is checked before reading, as in readName.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarded objects are followed exactly as in readName before any field is located.
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Flag 0x80 set means the description is null.
        if ((bytes[start + 1] & 0x80) != 0)
            return null;
        int fs = start;
        fs += 3;
        // A non-null name is skipped by its packed prefix plus its length; a null name takes no
        // bytes. Example: a 10-byte name with a one-byte prefix moves fs from start+3 to start+14.
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        assert fs < end;
        int stringlength = unpackInt(bytes, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // Same big-string test as for the name: a zero first byte with a nonzero length means an
        // 8-byte id.
        if (bytes[fs] == 0 && stringend > fs)
        {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(bytes, fs, stringend);
    }

    /** Get the description. */
    @Override
    public String getDescription()
    {
        // Read authority is checked before the unchecked readDescription runs.
        checkReadAuthority();
        return readDescription();
    }

    /** Write the Description field. */
    private void writeDescription(String value) {
        // Follows the same rewrite steps as writeName, but the field starts after the name. The
        // name's bytes are skipped when flag 0x40 is clear, and this field's null flag is 0x80.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        long wasBigString = 0;
        // A null description only has its flag cleared here; its insertion point is computed
        // later, while fo is still 0.
        if ((bytes[start + 1] & 0x80) != 0)
            bytes[start + 1] &= (byte) ~0x80;
        else
        {
            int fs = start;
            fs += 3;
            if ((bytes[start + 1] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the prefix and the stored bytes, so removing or replacing the field
            // accounts for both.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        if (value == null)
        {
            bytes[start + 1] |= 0x80;
            if (oldlen != 0)
                shrinkObject(bytes, slot, fo, oldlen);
        }
        else
        {
            // With no old description, the insertion point is right after the name, or right after
            // the header if the name is null.
            if (fo == 0)
            {
                int fs = start;
                fs += 3;
                if ((bytes[start + 1] & 0x40) == 0)
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize()/4)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The size difference is applied at fo, pushing the references, options and key name
            // along with it.
            if (len < oldlen)
                shrinkObject(bytes, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127)
                {
                    long refps;
                    if (bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // The length prefix comes before the value or the 8-byte id.
            packInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fo, value);
            }
        }
    }

    /** Set the description. */
    @Override
    public void setDescription(String value)
    {
        // Write authority is checked before the shared writeDescription runs.
        checkWriteAuthority();
        writeDescription(value);
    }

    /** Set the value on restore. */
    private void restoreDescription(String value)
    {
        // Restores the description during deserialization without an authority check.
        writeDescription(value);
    }

    /** Read the Index field. */
    private IndexBase readIndexRef() {
        // Reads with lock type 0; getIndexBaseForRebuild passes 2 instead.
        return readIndex(0);
    }

    /**
     * Locates the index reference after the name and description, turns the stored relative
     * distance into a page-and-slot, and wraps it. The target page's data is fetched with
     * getDataWithLock using the given lock type before the wrapper is built.
     */
    private IndexBase readIndex(int lockType) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        // Each present string is skipped by prefix plus length, in layout order: name, then
        // description.
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        assert fs < end;
        // A reference field holds a packed long, and 0 means no index is referenced.
        long encoded = unpackLong(bytes, fs);
        if (encoded == 0)
            return null;
        else
        {
            // getRelDiff decodes the stored value into a signed distance, and adding it to this
            // object's page-and-slot gives the target.
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The returned data is ignored; only the effect of this call on the target page is
            // used.
            idpage.getDataWithLock(lockType);
            return IndexBase.newIndexBase(idpage, idslot);
        }
    }

    /** Get the index. */
    @Override
    public IndexBase getIndexBase()
    {
        // Read authority is checked before the index is read with lock type 0.
        checkReadAuthority();
        return readIndexRef();
    }

    /** Get the index without an authority check. */
    private IndexBase getIndexRef() {
        // Same as getIndexBase without the authority check; addAllReferences uses it.
        return readIndexRef();
    }

    /** Get the index, locking its page with lock type 2. */
    @Override
    IndexBase getIndexBaseForRebuild()
    {
        // No authority check is made here, and the target page is taken with lock type 2.
        return readIndex(2);
    }

    /** Write the Index field. */
    private void writeReference(IndexBase value) {
        // Stores a reference to value as a packed distance from this object, or 0 for null, and
        // resizes the field when the packed width changes.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        fo = fs;
        assert fo < end;
        // oldlen is the current packed width of the reference, so even a stored 0 occupies bytes
        // that may need resizing.
        oldlen = packedLongLen(bytes, fo);
        long encoded;
        if (value == null)
            encoded = 0L;
        else
        {
            // diff is target minus self. getAbsDiff encodes it, and getRelDiff in readIndex
            // reverses it. A zero diff would point at this object itself and is excluded by the
            // assertion; 0 is the null encoding.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        // The field grows or shrinks only by the difference between the old and new packed widths.
        if (len < oldlen)
            shrinkObject(bytes, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (bytes[start] <= -127)
            {
                long refps;
                if (bytes[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        // The packed value is written at fo, which has been rebased if the object moved.
        packLong(bytes, fo, encoded);
    }

    /** Set the index. */
    @Override
    void setIndex(IndexBase value)
    {
        // Write authority is checked, then the reference is stored or cleared.
        checkWriteAuthority();
        writeReference(value);
    }

    /** Read the Node field. */
    private SegmentBackedNode readNodeRef() {
        // The node reference follows the index reference. It is skipped by the index reference's
        // packed width and decoded the same way, but wrapped without taking any page lock.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        // Skips the index reference's packed long to reach the node reference.
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        long encoded = unpackLong(bytes, fs);
        // A stored 0 means no node is referenced.
        if (encoded == 0)
            return null;
        else
        {
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return SegmentBackedNode.wrap(idpage, idslot);
        }
    }

    /**
     * Returns the referenced node after a read authority check, or null when none is stored.
     */
    @Override
    public SegmentBackedNode getOwnerNode()
    {
        checkReadAuthority();
        return readNodeRef();
    }

    /**
     * Unchecked read of the node reference, used by addAllReferences.
     */
    private SegmentBackedNode readNode()
    {
        return readNodeRef();
    }

    /** Write the Node field. */
    private void writeNode(SegmentBackedNode value) {
        // Same rewrite as writeReference, applied one packed long further along, after the index
        // reference.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        // The index reference's packed width is skipped so that fo lands on the node reference.
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(bytes, fo);
        long encoded;
        if (value == null)
            encoded = 0L;
        else
        {
            // As with the index reference, the distance is stored relative to this object, and a
            // zero distance is excluded by the assertion.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen)
            shrinkObject(bytes, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (bytes[start] <= -127)
            {
                long refps;
                if (bytes[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(bytes, fo, encoded);
    }

    /** Set the node. */
    @Override
    void detach(SegmentBackedNode value)
    {
        // Stores value, including null, as the node reference after a write authority check.
        checkWriteAuthority();
        writeNode(value);
    }

    /** Read the OptionsInternal field. */
    private int readSequence() {
	    // Reads the options integer that follows both reference fields. Unlike the strings, it has
	    // no null flag and is always present.
	    checkInterrupt();
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        bytes = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    int fs = start;
	    fs += 3;
	    if ((bytes[start + 1] & 0x40) == 0)
	        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	    if ((bytes[start + 1] & 0x80) == 0)
	        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	    // The two packed longs skipped here are the index and node references.
	    fs += packedLongLen(bytes, fs);
	    fs += packedLongLen(bytes, fs);
	    assert fs < end;
	    return unpackInt(bytes, fs);
	}

    /** Get the options value. */
    @Override
    int getOptionsValue()
    {
        // Read authority is checked before the options integer is read.
        checkReadAuthority();
        return readSequence();
    }

    /** Write the OptionsInternal field. */
    private void writeSequence(int value) {
	    // Rewrites the options integer and resizes only when its packed width changes. If the new
	    // value packs into more bytes than the old, the difference is inserted at fo before
	    // packInt writes it, pushing the key name along.
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadWrite();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        bytes = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    int oldlen = 0, fo = 0;
	    int fs = start;
	    fs += 3;
	    if ((bytes[start + 1] & 0x40) == 0)
	        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	    if ((bytes[start + 1] & 0x80) == 0)
	        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	    fs += packedLongLen(bytes, fs);
	    fs += packedLongLen(bytes, fs);
	    fo = fs;
	    assert fo < end;
	    // oldlen is measured from the stored bytes and len from the new value, so equal widths
	    // overwrite in place.
	    oldlen = packedIntLen(bytes, fo);
	    int len = packedIntLen(value);
	    if (len < oldlen)
	        shrinkObject(bytes, slot, fo, oldlen - len);
	    else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
	    {
	        int relative = fo - start;
	        slotpage = getPage();
	        bytes = slotpage.getDataReadWrite();
	        slot = getSlot();
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        if (end <= start)
	            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	        if (bytes[start] <= -127)
	        {
	            long refps;
	            if (bytes[start] == -128)
	                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	            else
	                refps = getForwardedOid();
	            slotpage = getPageFromPS(refps);
	            bytes = slotpage.getDataReadWrite();
	            slot = getSlotFromPS(refps);
	            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	            offset = getOffset(bytes, slot);
	            start = Page.readUnsignedShort(bytes, offset);
	            end = Page.readUnsignedShort(bytes, offset - 2);
	            assert end > start;
	        }
	        fo = start + relative;
	    }
	    packInt(bytes, fo, value);
	}

    /** Set the value on restore. */
    private void restoreSequence(int value)
    {
        // Restores the options integer during deserialization without an authority check.
        writeSequence(value);
    }

    /** Read the KeyName field. */
    private String readKeyName()
    {
	    // Reads the key name, which has no length prefix and runs from just after the options
	    // integer to the object's end.
	    checkInterrupt();
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        bytes = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    // Flag 0x20 set means the key name is null.
	    if ((bytes[start + 1] & 0x20) != 0)
	        return null;
	    int fs = start;
	    fs += 3;
	    if ((bytes[start + 1] & 0x40) == 0)
	        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	    if ((bytes[start + 1] & 0x80) == 0)
	        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	    fs += packedLongLen(bytes, fs);
	    fs += packedLongLen(bytes, fs);
	    // Skips the options integer; fs now points at the key name's first byte.
	    fs += packedIntLen(bytes, fs);
	    // The object's end is the key name's end, so its length is end minus fs.
	    int stringend = end;
	    assert fs <= end;
	    assert stringend <= end;
	    // As with the other strings, a zero first byte with bytes remaining marks an 8-byte
	    // big-string id.
	    if (bytes[fs] == 0 && stringend > fs)
	    {
	        assert stringend - fs == 8;
	        long stringId = getBigStringId(bytes, fs);
	        return unpackBigString(getSession(), stringId);
	    }
	    return Page.decodeString(bytes, fs, stringend);
	}
    
    /** Get the KeyName. */
    @Override
    String getKeyName()
    {
        // Read authority is checked before the key name is read.
        checkReadAuthority();
        return readKeyName();
    }

    /** Write the KeyName field. */
    private void writeKeyName(String value)
    {
	    // Rewrites the key name like writeName, but with no length prefix. The stored size is just
	    // the encoded length, or 8 for a big string, and the old size is whatever lies between the
	    // field's start and the object's end.
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadWrite();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        bytes = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    int oldlen = 0, fo = 0;
	    long wasBigString = 0;
	    // A null key name only has its flag cleared here; fo stays 0 and the insertion point is
	    // computed below.
	    if ((bytes[start + 1] & 0x20) != 0)
	        bytes[start + 1] &= (byte) ~0x20;
	    else
	    {
	        int fs = start;
	        fs += 3;
	        if ((bytes[start + 1] & 0x40) == 0)
	            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	        if ((bytes[start + 1] & 0x80) == 0)
	            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	        fs += packedLongLen(bytes, fs);
	        fs += packedLongLen(bytes, fs);
	        fs += packedIntLen(bytes, fs);
	        fo = fs;
	        // Example: with fo at start+20 and end at start+27, the old key name is 7 bytes.
	        int stringlength = end - fo;
	        int stringstart = fo;
	        oldlen = stringlength;
	        assert stringlength >= 0;
	        assert stringstart <= end;
	        // Big-string detection matches readKeyName, so a stored id is recognised and can be
	        // reused or deleted.
	        if (bytes[stringstart] == 0 && stringlength > 0)
	        {
	            assert stringlength == 8 : stringlength;
	            wasBigString = getBigStringId(bytes, stringstart);
	        }
	    }
	    if (value == null)
	    {
	        bytes[start + 1] |= 0x20;
	        if (oldlen != 0)
	            shrinkObject(bytes, slot, fo, oldlen);
	    }
	    else
	    {
	        // With no old key name the insertion point lies after every other field, which is the
	        // object's end.
	        if (fo == 0)
	        {
	            int fs = start;
	            fs += 3;
	            if ((bytes[start + 1] & 0x40) == 0)
	                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	            if ((bytes[start + 1] & 0x80) == 0)
	                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
	            fs += packedLongLen(bytes, fs);
	            fs += packedLongLen(bytes, fs);
	            fs += packedIntLen(bytes, fs);
	            fo = fs;
	        }
	        int len = Page.encodedLength(value);
	        boolean bigString = false;
	        if (len > getPageSize()/4)
	        {
	            bigString = true;
	            len = 8;
	        }
	        // Since no prefix is written, the size change equals the change in encoded length. For
	        // example, going from 7 bytes to 4 shrinks the object by 3.
	        if (len < oldlen)
	            shrinkObject(bytes, slot, fo, oldlen - len);
	        else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
	        {
	            // If enlarge moved the object, the location and fo are recomputed exactly as in
	            // the other writers.
	            int relative = fo - start;
	            slotpage = getPage();
	            bytes = slotpage.getDataReadWrite();
	            slot = getSlot();
	            offset = getOffset(bytes, slot);
	            start = Page.readUnsignedShort(bytes, offset);
	            end = Page.readUnsignedShort(bytes, offset - 2);
	            if (end <= start)
	                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	            if (bytes[start] <= -127)
	            {
	                long refps;
	                if (bytes[start] == -128)
	                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	                else
	                    refps = getForwardedOid();
	                slotpage = getPageFromPS(refps);
	                bytes = slotpage.getDataReadWrite();
	                slot = getSlotFromPS(refps);
	                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	                offset = getOffset(bytes, slot);
	                start = Page.readUnsignedShort(bytes, offset);
	                end = Page.readUnsignedShort(bytes, offset - 2);
	                assert end > start;
	            }
	            fo = start + relative;
	        }
	        // After resizing, the field spans exactly len bytes up to end, so readKeyName recovers
	        // the whole value without a prefix.
	        if (bigString)
	            if (wasBigString != 0)
	                repackBigString(getSession(), getOwnerId(), wasBigString, value);
	            else
	            {
	                long stringId = packBigString(getSession(), getOwnerId(), value);
	                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
	            }
	        else
	        {
	            if (wasBigString != 0)
	            {
	                // The external copy is deleted before the inline write, and the page bytes are
	                // fetched again afterwards.
	                deleteBigString(getSession(), getOwnerId(), wasBigString);
	                bytes = slotpage.getDataReadWrite();
	            }
	            Page.writeString(bytes, fo, value);
	        }
	    }
	}

    /** Set the value on restore. */
    private void restoreKeyName(String value)
    {
        // Restores the key name during deserialization without an authority check.
        writeKeyName(value);
    }

    /**
     * Deletes the external copy of every string field stored as a big string. It walks name,
     * description and key name in layout order and skips null fields. Inline strings and the
     * object's own bytes are left untouched.
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127)
        {
            long refps;
            if (bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // fs walks the fields in the same order the accessors use; each string is examined before
        // fs is moved past it.
        int fs = start + 3;
        if ((bytes[start + 1] & 0x40) == 0)
        {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(bytes, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // The name is skipped only after the check above has read it at its starting offset.
        if ((bytes[start + 1] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if ((bytes[start + 1] & 0x80) == 0)
        {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(bytes, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // The description is skipped in the same way, and only when it is present.
        if ((bytes[start + 1] & 0x80) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        // Skips the two references and the options integer to reach the key name.
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 0x20) == 0)
        {
            int stringstart = fs;
            // The key name's length is the remainder up to end, as in readKeyName.
            int stringlength = end - stringstart;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Returns a wrapper for the same page id and slot in the given session. The original page is
     * flushed before the other session fetches that page id.
     */
    @Override
    public MetadataValueIndex cloneObjectTo(Session session)
    {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new MetadataValueIndex(clonePage, getSlot());
    }
    
    /** {@inheritDoc} */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
	    // Writes the object to the stream in the order deserializeFields reads it: the three
	    // header bytes, each present string, the options integer, then the key name if present.
	    // The index and node references are not written. Big strings go through
	    // serializeBigString, inline ones as their UTF-8 bytes.
	    Page slotpage = getPage();
	    byte[] bytes = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    int end = Page.readUnsignedShort(bytes, offset - 2);
	    if (end <= start)
	        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	    if (bytes[start] <= -127)
	    {
	        long refps;
	        if (bytes[start] == -128)
	            refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
	        else
	            refps = getForwardedOid();
	        slotpage = getPageFromPS(refps);
	        bytes = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
	        offset = getOffset(bytes, slot);
	        start = Page.readUnsignedShort(bytes, offset);
	        end = Page.readUnsignedShort(bytes, offset - 2);
	        assert end > start;
	    }
	    int fs = start;
	    // Header bytes are copied as stored, so the null flags in the second byte tell the reader
	    // which strings follow.
	    int flag0 = bytes[fs];
	    serializer.writeByte((byte) flag0);
	    fs++;
	    int flag1 = bytes[fs];
	    serializer.writeByte((byte) flag1);
	    fs++;
	    int flag2 = bytes[fs];
	    serializer.writeByte((byte) flag2);
	    fs++;
	    if ((bytes[start + 1] & 0x40) == 0)
	    {
	        assert fs < end;
	        int len = unpackInt(bytes, fs);
	        fs += packedIntLen(len);
	        assert fs <= end;
	        // A big name is written as its full string read through the id, not as the 8-byte id
	        // itself.
	        if (bytes[fs] == 0 && len > 0)
	        {
	            assert len == 8;
	            long stringId = getBigStringId(bytes, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        }
	        else
	            serializer.writeUtf8Bytes(bytes, fs, len);
	        fs += len;
	    }
	    if ((bytes[start + 1] & 0x80) == 0)
	    {
	        assert fs < end;
	        int len = unpackInt(bytes, fs);
	        fs += packedIntLen(len);
	        assert fs <= end;
	        // The description uses the same big-string test and writing rule as the name.
	        if (bytes[fs] == 0 && len > 0)
	        {
	            assert len == 8;
	            long stringId = getBigStringId(bytes, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        }
	        else
	            serializer.writeUtf8Bytes(bytes, fs, len);
	        fs += len;
	    }
	    // The two packed references are read only to advance fs past them.
	    long first = unpackLong(bytes, fs);
	    fs += packedLongLen(first);
	    long second = unpackLong(bytes, fs);
	    fs += packedLongLen(second);
	    assert fs < end;
	    // The options integer is copied in its stored packed form rather than decoded.
	    int len = packedIntLen(bytes, fs);
	    serializer.writeBytes(bytes, fs, len);
	    fs += len;
	    if ((bytes[start + 1] & 0x20) == 0)
	    {
	        // The key name spans the rest of the object, so its length comes from end rather than
	        // from a prefix.
	        int len1 = end - fs;
	        assert fs <= end;
	        if (bytes[fs] == 0 && len1 > 0)
	        {
	            assert len1 == 8;
	            long stringId = getBigStringId(bytes, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        }
	        else
	            serializer.writeUtf8Bytes(bytes, fs, len1);
	        fs += len1;
	    }
	    serializePostProcess(serializer);
	    return stack;
	}
    
    /** {@inheritDoc} */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
	    // Rebuilds an object from the stream. It reads the three flag bytes, allocates a small
	    // object, copies in the flags, then restores each field in layout order through the
	    // restore methods, which resize the object as each value is written.
	    int numflags = 3;
	    byte[] flags = new byte[numflags];
	    for (int i = 0; i < numflags; i++)
	        flags[i] = deserializer.readByte();
	    Session session = deserializer.getSession();
	    // Initial size: three header bytes, one byte per present string, and one byte each for the
	    // two references and the options integer. The key name gets none. Example: a present name
	    // and a null description give 3+1+3 = 7.
	    int len = 3;
	    if ((flags[1] & 0x40) == 0)
	        len++;
	    if ((flags[1] & 0x80) == 0)
	        len++;
	    len++;
	    len++;
	    len++;
	    StoredObject owner = deserializer.currentOwner();
	    long ps = allocateObject(session, owner.getPageid(), len);
	    Page page = getPageFromPS(session, ps);
	    int slot = getSlotFromPS(ps);
	    byte[] bytes = page.getDataReadWrite();
	    int offset = getOffset(bytes, slot);
	    int start = Page.readUnsignedShort(bytes, offset);
	    for (int i = 0; i < numflags; i++)
	        bytes[start + i] = flags[i];
	    // The new slot becomes this object's location before any restore call, because those calls
	    // find the object through getPage and getSlot.
	    setPageAndSlot(page, slot);
	    // The flags decide which strings serializeFields wrote, so each read stays aligned with
	    // the stream.
	    if ((flags[1] & 0x40) == 0)
	    {
	        String value = deserializer.readString();
	        restoreName(value);
	    }
	    if ((flags[1] & 0x80) == 0)
	    {
	        String value = deserializer.readString();
	        restoreDescription(value);
	    }
	    // The options value is always present; no reference fields are read, matching the writer,
	    // which skips them.
	    int value = deserializer.readInt();
	    restoreSequence(value);
	    // With no key-name bytes allocated, writeKeyName finds an old length of end minus fo and
	    // enlarges the object to fit the value.
	    if ((flags[1] & 0x20) == 0)
	    {
	        String keyName = deserializer.readString();
	        restoreKeyName(keyName);
	    }
	    deserializePostProcess(deserializer);
	    return stack;
	}

    /**
     * Adds the index and node objects this record refers to, then any further references through
     * addNonXodObjectReferences. Both are read through private accessors without authority checks.
     * A null reference is passed to addReference unchanged.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        IndexBase indexRef = getIndexRef();
        addReference(seen, objectsToProcess, indexRef);
        SegmentBackedNode nodeRef = readNode();
        addReference(seen, objectsToProcess, nodeRef);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
