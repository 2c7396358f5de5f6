/*
 * Keeps an index's descriptive record as one variable-length entry in a page slot, and reads or
 * rewrites each of its fields in place. The entry starts with three header bytes; the second is a
 * flags byte whose bits mark which optional strings are absent. The fields follow in a fixed
 * order: name, description, index reference, owner reference, options, key name, serialized
 * configuration, and an analyzer class name that runs to the end of the slot. Every accessor
 * resolves the slot's byte range, follows a stored reference when the header says the contents
 * live in another slot, then walks past the earlier fields to reach its own. Strings longer than a
 * sixth of the page size are stored outside the slot and replaced by an 8-byte id, and writers
 * grow or shrink the entry before writing; serialization copies the same layout to a stream and
 * rebuilds it field by field.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Persistent slot layout of an index: name, description, index, owner,
 * options, key name, serialized configuration and analyzer class name.
 *
 */
abstract class PersistentIndex extends MetadataKeyIndex
{
    /**
     * Only passes the page and slot on to the superclass; nothing in the slot is read or checked
     * when the object is built, so a bad slot shows up on the first accessor call.
     */
    PersistentIndex(Page page, int slot)
    {
        super(page, slot);
    }
    
    /**
     * Create the disk structure
     *
     */
    public static MetadataFullTextIndex createMetadataFullTextIndex(SegmentBackedNode owner, int type, String name, int options, String keyName, String analyzerClassName, String serializedConfiguration)
    {
        // Builds a new entry in two passes: it first adds up the size and the offset of every
        // field from the arguments, then allocates that many bytes near the owner's page and
        // writes each field at its precomputed offset. The description is always created absent,
        // and the analyzer class name gets no length prefix because readers take it to run to the
        // slot end.
        Session session = owner.getSession();

        int offsetNameInternal;
        // len starts at 3 to cover the three header bytes; every offset variable below is relative
        // to the start of the entry, not to the page.
        int len = 3;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        final int offsetlengthNameInternal = len;
        if (name != null)
        {
            // A name whose encoded length is above a sixth of the page size is kept outside the
            // slot and only its 8-byte id is reserved here. With an 8192-byte page the limit is
            // 8192 / 6 = 1365, so a name of 1366 encoded bytes takes this path and reserves 8
            // bytes plus the packed length of 8.
            lengthNameInternal = Page.encodedLength(name);
            if (lengthNameInternal > session.getPageSize() / 6)
            {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The packed length is written first, so the string itself starts after the length
            // bytes and its offset is taken only once those bytes are counted.
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        else
        {
            // With no name nothing is reserved; the name's offset equals the current end, and the
            // next field begins right after the header.
            offsetNameInternal = len;
        }
        int offsetDescription;
        // The description gets no bytes and shares its offset with the index reference, because a
        // new entry never has one; its absent bit 0x80 is set unconditionally further down.
        offsetDescription = len;
        int offsetIndexImpl;
        offsetIndexImpl = len;
        // One byte is reserved for the index reference and, just after, one for the owner
        // reference. Neither byte is written in this method, and the readers treat a stored
        // reference of 0 as no index or no owner.
        len++;
        int offsetDomContext;
        offsetDomContext = len;
        len++;
        int offsetOptionsInternal;
        offsetOptionsInternal = len;
        // Options are a packed int, so the space they take depends on the value; it is counted
        // here and written at this offset below.
        len += packedIntLen(options);

        int offsetKeyName;
        int lengthKeyName = 0;
        boolean bigKeyName = false;
        // The key name and the serialized configuration follow the same pattern as the name:
        // packed length first, then either the encoded text or, above the size limit, an 8-byte
        // big-string id with a stored length of 8.
        final int offsetlengthKeyName = len;
        if (keyName != null)
        {
            lengthKeyName = Page.encodedLength(keyName);
            if (lengthKeyName > session.getPageSize() / 6)
            {
                bigKeyName = true;
                lengthKeyName = 8;
            }
            len += packedIntLen(lengthKeyName);
            offsetKeyName = len;
            len += lengthKeyName;
        }
        else
        {
            offsetKeyName = len;
        }
        int offsetSerializedConfiguration;
        int lengthSerializedConfiguration = 0;
        boolean bigSerializedConfiguration = false;
        final int offsetlengthSerializedConfiguration = len;
        if (serializedConfiguration != null)
        {
            lengthSerializedConfiguration = Page.encodedLength(serializedConfiguration);
            if (lengthSerializedConfiguration > session.getPageSize() / 6)
            {
                bigSerializedConfiguration = true;
                lengthSerializedConfiguration = 8;
            }
            len += packedIntLen(lengthSerializedConfiguration);
            offsetSerializedConfiguration = len;
            len += lengthSerializedConfiguration;
        }
        else
        {
            offsetSerializedConfiguration = len;
        }
        // The analyzer class name comes last and has no length prefix, so only its own bytes (or 8
        // for a big one) are added; every reader takes the bytes from its offset up to the slot
        // end.
        int offsetAnalyzerClassName = len;
        int lengthAnalyzerClassName = 0;
        boolean bigAnalyzerClassName;
        bigAnalyzerClassName = false;
        if (analyzerClassName != null)
        {
            lengthAnalyzerClassName = Page.encodedLength(analyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 6)
            {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            len += lengthAnalyzerClassName;
        }
        // allocateObject returns page and slot packed into one long, which the next two calls
        // split apart. The entry's start is the unsigned short stored at the slot's offset entry;
        // elsewhere the end is the unsigned short two bytes before that.
        long ps = allocateObject(session, owner.getPageid(), len);

        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // The first header byte keeps the low 7 bits of type, the second starts with its low three
        // bits set, and the third is set to -1; the absent bits for missing strings are ORed into
        // the second byte below.
        data[start] = 0;
        data[start] |= (type & 0x7f) << 0;
        data[start+1] = 7;
        data[start+2] = -1;
        
        /*
         * Store the name
         */
        if (name == null)
        {
            // Each optional string has its own absent bit in the second header byte: 0x40 name,
            // 0x80 description, 0x20 key name, 8 serialized configuration and 0x10 analyzer class
            // name.
            data[start+1] |= 0x40;
        }
        else
        {
            // The length is written before the string; for a big name it is 8, the size of the id
            // stored after it, which is how readers later tell the stored size.
            packInt(data, start+offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal)
            {
                long ownerId = owner.getPageid();
                // packBigString stores the text under the owner's page id and returns the id. data
                // is fetched again from the page after that call, so the id and every later field
                // are written into the array the page currently holds.
                long stringId = packBigString(session, ownerId, name);
                data = page.getDataReadWrite();
                setBigStringId(data, start+offsetNameInternal, stringId);
            }
            else
            {
                Page.writeString(data, start+offsetNameInternal, name);
            }
        }
        
        /*
         * Store the description
         */
        data[start+1] |= 0x80;

        /*
         * Store the options
         */
        packInt(data, start+offsetOptionsInternal, options);

        /*
         * Store the keyName
         */
        if (keyName == null)
        {
            // A missing key name sets bit 0x20 and writes nothing at its offset, which equals the
            // offset of the serialized configuration computed above.
            data[start+1] |= 0x20;
        }
        else
        {
            packInt(data, start+offsetlengthKeyName, lengthKeyName);
            if (bigKeyName)
            {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, keyName);
                data = page.getDataReadWrite();
                setBigStringId(data, start+offsetKeyName, stringId);
            }
            else
            {
                Page.writeString(data, start+offsetKeyName, keyName);
            }
        }

        /*
         * Store the serialized configuration
         */
        if (serializedConfiguration == null)
        {
            // A missing serialized configuration sets bit 8; the analyzer class name then starts
            // where the configuration would have.
            data[start+1] |= 8;
        }
        else
        {
            packInt(data, start+offsetlengthSerializedConfiguration, lengthSerializedConfiguration);
            if (bigSerializedConfiguration)
            {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, serializedConfiguration);
                data = page.getDataReadWrite();
                setBigStringId(data, start+offsetSerializedConfiguration, stringId);
            }
            else
            {
                Page.writeString(data, start+offsetSerializedConfiguration, serializedConfiguration);
            }
        }

    	/*
         * Store the analyzerClassName
         */
        if (analyzerClassName == null)
        {
            // A missing analyzer class name sets bit 0x10; since it was counted with no bytes, the
            // entry then ends right after the last length-prefixed field.
            data[start+1] |= 0x10;
        }
        else if (bigAnalyzerClassName)
        {
            // Unlike the other strings no length is packed first: the id or the text goes straight
            // to its offset, and its size is later taken as the distance to the slot end.
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, analyzerClassName);
            data = page.getDataReadWrite();
            setBigStringId(data, start+offsetAnalyzerClassName, stringId);
        }
        else 
        {
            Page.writeString(data, start+offsetAnalyzerClassName, analyzerClassName);
        }
        
        // The returned object wraps the new page and slot; index and owner references are left as
        // allocated and are set later through setIndex and detach.
        return new MetadataFullTextIndex(page, slot);        
    }

    /**
     * Returns the node stored in slot 0 of the owner's page.
     */
    @Override
    SegmentBackedNode resolveOwner()
    {
        // Unlike readOwner, which follows the relative owner reference stored in the entry, this
        // asks getOwnerId for a page id, fetches that page through the session and always wraps
        // its slot 0.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.wrap(page, 0);
    }

    /**
     * Read the name attribute.
     *
     */
    private String readName() { 
        // Each reader begins with checkInterrupt and then locates the entry before decoding
        // anything; the locate sequence below is repeated unchanged in every accessor of this
        // class.
        checkInterrupt();
    
        int flags, start, end, stringlength, stringend;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        // The entry runs from start, read at the slot's offset entry, to end, read from the two
        // bytes before it. An end that is not beyond start raises MinetraException 104 with the
        // class name, page id and slot.
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // A first header byte of -128 or -127 means the contents sit in another slot. For -128 the
        // target is this object's page-and-slot plus getRelDiff of the long packed right after
        // that byte; for -127 it is getForwardedOid. Page, array, slot, start and end are all
        // re-read from the target before any field is decoded.
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        flags = data[start+1];
        // The flags byte decides presence; with bit 0x40 set there is no name and null is returned
        // without touching the following bytes.
        if ((flags & 0x40) != 0) return null;

        int fs = start;

        // The XdbObject flags
        fs += 3;

        assert fs < end;
        // The stored length counts only the string bytes. The packed length itself takes
        // packedIntLen of that value, so the text runs from fs to fs plus the length, and both
        // ends are asserted to stay within the entry.
        stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A nonzero length whose first byte is 0 is taken as an 8-byte big-string id and the text
        // is loaded through unpackBigString; anything else is decoded in place between fs and
        // stringend.
        if (data[fs] == 0 && stringend > fs)
        {
            // this is a big string
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, fs, stringend);
        }
    }

    /**
     * Get the internal name so it can be compare with the name from another object.
     */
    @Override
    String getStoredName()
    {
        // Read authority is checked here; readName itself checks only for interruption, so
        // internal callers that skip the authority check call readName directly.
        checkReadAuthority();  
        return readName();
    }

    /**
     * Write the name attribute
     *
     */
    private void writeName(String value) { 
        // Rewrites the name in place: it measures the old name field, decides whether the new text
        // goes out of line, resizes the entry at the name's offset by the difference in bytes,
        // then writes the packed length and the text or id. The old big string, if any, is reused,
        // replaced or deleted to match the new value.
        int len, oldlen;

        int start, end, stringlength, stringlengthlength, stringstart;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Writers follow the same reference as readers, but take a read-write array from the
        // target page, so the edits land in the slot that actually holds the data.
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }


        // The flags are captured once; if the name was absent its bit is cleared in the array
        // right away, and a null value below sets it again, so the bit ends up matching the new
        // value.
        int flags = data[start+1];
        oldlen = 0;
        
        /*
         * The start of the stringlength
         */
        int fo = 0;
        
        /*
         * Is the current string big?
         */
        long wasBigString = 0;

        /*
         * Calculate and remember where the content of the name starts
         */
        if ((flags & 0x40) != 0)
        {
            // With the bit cleared and no old field, fo stays 0 and oldlen stays 0; fo of 0 is the
            // marker for no existing name, since a real field offset is never 0.
            data[start+1] = (byte)(data[start+1] & ~0x40);
        }
        else
        {
            int fs = start;
            fs += 3; // skip over the Xdbobject Flags
            
            fo = fs;
            assert fo < end;

            // oldlen is the whole old field, packed length plus string bytes: a 10-byte name whose
            // length packs into one byte gives oldlen 11, and a big name gives 8 plus the packed
            // size of 8.
            stringlength = unpackInt(data, fo);
            stringlengthlength = packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= end;
            // An old big name is remembered by id, because later steps either hand that id to
            // repackBigString, delete it, or leave the slot's id bytes as they are.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        /* 
         * Write the new name
         */
        if (value == null)
        {
            // remove the name
            data[start+1] |= 0x40;
            // we must delete (see above) the old string
            if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
        }
        else
        {

            // When no name existed, the new one is placed right after the three header bytes;
            // oldlen is 0 there, so the full new size is inserted by enlarge.
            if (fo == 0)
            {
                int fs = start;
                fs += 3; // skip over xdb objects flags

                
                fo = fs;
            }
        
            /*
             * Calculate the length and the length of the length.
             * Do the evenual shrinking and/or enlarging and leave
             * sufficient room.
             */
            len = Page.encodedLength(value);
            // The same size limit as at creation applies: text above a sixth of the page size is
            // stored out of line and the slot holds only the 8-byte id.
            boolean bigString = false;
            if (len > getPageSize() / 6)
            {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
        
            // len now counts length bytes plus string bytes, matching how oldlen was counted. With
            // oldlen 11 and a new 4-byte name whose length packs into one byte, len is 5 and
            // shrinkObject removes 6 bytes at fo; equal sizes overwrite in place.
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen)
            {
                // enlarge returns true when the entry had to be moved; then page, array, slot,
                // start and end read earlier are out of date and are looked up again, following
                // any stored reference, before fo is rebuilt.
                if (enlarge(data, slot, fo, len - oldlen))
                {
                    // reget the slot data
                    int rfo, roffset;
                    // The name's position is kept relative to the old start so that it can be
                    // turned back into an absolute offset inside the relocated entry.
                    rfo = fo - start; // relative fo
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        roffset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, roffset);
                        end = Page.readUnsignedShort(data, roffset - 2);
                        assert end > start;
                    }
                    // determine the absolute addresses
                    fo = start + rfo;
                }
            }
                
            /*
             * Write the stringlength and the string
             */
            packInt(data, fo, stringlength);
            // fo now points just past the packed length, where the text or the big-string id
            // begins.
            fo += stringlengthlength;
            if (bigString)
            {
                // When both old and new names are big, the stored length stays 8 and no resize
                // happened, so the id bytes already in the slot are left untouched and
                // repackBigString replaces the text under that same id.
                if (wasBigString != 0)
                {
                    // repacking the string that was there (if any)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    // A newly stored big string gets a new id, written into an array fetched again
                    // from slotPage after packBigString returns rather than into the array held
                    // before the call.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    // A big name replaced by a short one has its out-of-line copy deleted first;
                    // the array is fetched again after deleteBigString and the short text is then
                    // written in place.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Replace the name attribute. <b>Not for API users.</b>
     *
     * @param value
     *                   the new name for this object
     *
     */
    @Override
    void storeName(String value)
    {
        // Write authority is checked before the name is changed; writeNameRaw does the same write
        // without this check.
        checkWriteAuthority();  
        writeName(value);
    }

    /**
     * Replace the name attribute.
     *
     */
    private void writeNameRaw(String value) 
    {
        // Writes the name with no authority check; deserializeFields uses it while rebuilding an
        // entry from a stream.
        writeName(value);
    }



    /**
     * Read the description attribute.
     *
     */
    private String readDescription() { 
        // Works like readName except that it returns null on bit 0x80 and first steps past the
        // name, when present, by its packed-length size plus its stored length.
        checkInterrupt();
        
        int flags, start, end, stringlength, stringend;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        flags = data[start+1];
        if ((flags & 0x80) !=0) return null;

        /*
         * Skip over the stuff in front
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((flags & 0x40) == 0)
        {
            // For a big name the stored length is 8, so this skip covers the id in the slot, not
            // the out-of-line text.
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        assert fs < end;
        stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // The same big-string test as for the name: nonzero length and a first byte of 0 mean the
        // 8 bytes are an id to load through unpackBigString.
        if (data[fs] == 0 && stringend > fs)
        {
            // this is a big string
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, fs, stringend);
        }
    }

    /**
     * Returns the value of the description attribute.
     * @return the description attribute
     */
    @Override
    public String getDescription()
    {
        // Read authority is checked here; readDescription itself checks only for interruption.
        checkReadAuthority();  
        return readDescription();
    }

    /**
     * Write the description.
     *
     */
    private void writeDescription(String value) { 
        // Follows writeName step for step; the only difference is that the description's position
        // is found by skipping the name first, when the name's absent bit is clear.
        int len, oldlen;

        int start, end, stringlength, stringlengthlength, stringstart;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        
        int flags = data[start+1];
        oldlen = 0;

        /*
         * The start of the stringlength of the description (if any)
         */
        int fo = 0;

        /*
         * Is the current description a big string?
         */
        long wasBigString = 0;

        /*
         * Calculate and remember where the description starts (if any)
         */
        if ((flags & 0x80) != 0)
        {
            // Clearing 0x80 here and setting it again for a null value keeps the bit in step with
            // the value actually written.
            data[start+1] = (byte)(data[start+1] & ~0x80);
        }
        else
        {
            int fs = start;
            fs += 3; // skip over xdb objects flags

            /*
             * Skip over the name
             */
            if ((flags & 0x40) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            // fo marks the start of the description's packed length; everything from fo over
            // oldlen bytes is the old description field.
            fo = fs;
            assert fo < end;

            stringlength = unpackInt(data, fo);
            stringlengthlength = packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= end;
            // An old big description is remembered by id so it can be repacked, deleted or left in
            // place, depending on the size of the new text.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        /*
         * Write the new description
         */    
        if (value == null)
        {
            // remove the description
            data[start+1] |= 0x80;
            // we must delete (see above) the old string
            if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            /*
             * Determine where the description goes
             */
            if (fo == 0)
            {
                // With no old description, the new one is inserted right after the name, or right
                // after the header when there is no name either.
                int fs = start;
                fs += 3; // skip over xdb objects flags

                /*
                 * Skip over the name
                 */
                if ((flags & 0x40) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                fo = fs;
            }

            /*
             * Calculate the length and the length of the length.
             * Do the evenual shrinking and/or enlarging and leave
             * sufficient room.
             */
            len = Page.encodedLength(value);
            // The size limit decides between in-slot text and an 8-byte id; len then adds the
            // packed-length bytes so it can be compared with oldlen.
            boolean bigString = false;
            if (len > getPageSize() / 6)
            {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen)
            {
                int rfo, roffset;
                // When enlarge reports a move, the entry is looked up again and fo is rebuilt from
                // its offset relative to the old start, as in writeName.
                if (enlarge(data, slot, fo, len - oldlen))
                {
                    // reget the slot data
                    rfo = fo - start; // relative fo
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        roffset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, roffset);
                        end = Page.readUnsignedShort(data, roffset - 2);
                        assert end > start;
                    }
                    // determine the absolute addresses
                    fo = start + rfo;
                }
            }

            /*
             * Write the stringlength and the string
             */
            packInt(data, fo, stringlength);
            // fo now points at the text or id, just past the packed length written on the line
            // before.
            fo += stringlengthlength;
            if (bigString)
            {
                // Old and new both big: the slot keeps its 8 id bytes and repackBigString stores
                // the new text under the existing id.
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    // A big description replaced by a short one has its out-of-line copy deleted,
                    // and the array is fetched again before the short text is written.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Set the description.
     * @param value the new description
     */
    @Override
    public void setDescription(String value)
    {
        // Write authority is checked before the description is changed; setDescriptionRaw performs
        // the same write without it.
        checkWriteAuthority();  
        writeDescription(value);
    }

    /**
     * Set the description.
     *
     */
    private void setDescriptionRaw(String value)
    {
        // Writes the description with no authority check; deserializeFields uses it when
        // rebuilding an entry.
        writeDescription(value);
    }



    /**
     * Read and access the Index (of IndexElements).
     *
     */

    private IndexBase readIndex()
    {
        // Plain reads pass lock type 0; getIndexBaseForRebuild passes 2 instead, and
        // readIndexLocked hands the value on to the page.
        return readIndexLocked(0);
    }

    /**
     * Reads the packed index reference that follows the optional name and description, and wraps
     * the slot it points at; a stored 0 gives null.
     */
    private IndexBase readIndexLocked(int lockType)
    {
        checkInterrupt();

        int start, end;
        long ref;

        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        /*
         * Skip to the index reference
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        assert fs < end;
        // The reference is a packed long; 0 stands for no index and returns null before any page
        // is fetched or locked.
        ref = unpackLong(data, fs);
        if (ref == 0L)
        {
            return null;
        }
        
        // The target is this object's own page-and-slot plus getRelDiff of the stored value, which
        // is the reverse of the getAbsDiff step in writeIndex.
        long id = getPageAndSlot() + getRelDiff(ref);
        slot = getSlotFromPS(id);
        slotPage = getPageFromPS(id);

        // The target page's data is fetched with the requested lock type before the IndexBase is
        // built; the returned array is not used here.
        slotPage.getDataWithLock(lockType);
        
        return IndexBase.newIndexBase(slotPage, slot);
    }

    /**
     * Retrieves the Index for this PersistentIndex.
     * @return the Index  object
     */
    @Override
    public IndexBase getIndexBase()
    {
        // Read authority is checked, then the index is read with lock type 0.
        checkReadAuthority();  
        return readIndex();
    }


    
    /**
     * Retrieves the Index for this PersistentIndex without an authority check.
     * @return the Index  object
     */
    private IndexBase readIndexUnchecked()
    {
        // Same as getIndexBase but without the authority check; addAllReferences uses it to
        // collect references.
        return readIndex();
    }

    @Override
    IndexBase getIndexBaseForRebuild()
    {
        // Skips the authority check and reads the index with lock type 2 rather than 0.
        return readIndexLocked(2);
    }


    
    /**
     * Write the index.
     *
     */
    private void writeIndex(IndexBase value) { 
        // Replaces the packed index reference in place, resizing the entry when the packed form of
        // the new value is longer or shorter than the old one; null stores 0.
        int len, oldlen;

        int start, end;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        // Unlike the string writers there is no absent bit to clear: the index reference is always
        // present, and only its value and packed size change.
        oldlen = 0;

        /*
         * The start of the index reference
         */
        int fo = 0;

        /*
         * Skip to the index reference
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Determine the length of the index
         */
        fo = fs;
        assert fo < end;

        // oldlen is the packed size of the current reference, so changing to a value with a larger
        // or smaller packed form triggers enlarge or shrinkObject just as strings do.
        oldlen =  packedLongLen(data, fo);

        /*
         * Write the index
         */
        long ref;
        if (value == null)
        {
            ref = 0L;
        }
        else
        {
            // The stored value is getAbsDiff of the difference between the new index's
            // page-and-slot and this object's; readIndexLocked adds getRelDiff of it back. A zero
            // difference is asserted against.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            ref = getAbsDiff(diff);
        }
        // len is the packed size of the new reference; an unchanged size means the new value
        // simply overwrites the old bytes at fo.
        len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            int rfo, roffset;
            // A move reported by enlarge invalidates the earlier page, array and offsets, so they
            // are looked up again and fo is rebuilt from its relative offset.
            if (enlarge(data, slot, fo, len - oldlen))
            {
                // reget the slot data
                rfo = fo - start; // relative fo
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                roffset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, roffset);
                end = Page.readUnsignedShort(data, roffset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                    {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    assert end > start;
                }
                // determine the absolute addresses
                fo = start + rfo;
            }
        }
        // The reference is written after any resize, at the possibly rebuilt fo.
        packLong(data, fo, ref);
    }

    /**
     * Set the Index.
     *
     */
    @Override
    void setIndex(IndexBase value)
    {
        // Write authority is checked before the index reference is replaced.
        checkWriteAuthority();  
        writeIndex(value);
    }



    /**
     * Read and access the owner  ( or null when detached).
     *
     */

    private SegmentBackedNode readOwner()
    {
        // Reads the packed owner reference that follows the index reference and wraps the slot it
        // points at; a stored 0 means detached and gives null.
        checkInterrupt();
        
        int start, end;
        long ref;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        /*
         * Skip over the description, name and index
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the index
         */
        fs += packedLongLen(data, fs);                    // skip over index ref
        
        /*
         * Read the owner and retrieve the page and slot
         */
        assert fs < end;
        // The index reference is skipped by its packed length whatever it holds, so the owner is
        // found even when there is no index.
        ref = unpackLong(data, fs);
        if (ref == 0L)
        {
            return null;
        }

        long id = getPageAndSlot() + getRelDiff(ref);
        slot = getSlotFromPS(id);
        slotPage = getPageFromPS(id);

        // The owner is resolved relative to this object's page-and-slot, the same way as the
        // index, and wrapped as a node at the target slot.
        return SegmentBackedNode.wrap(slotPage, slot);
    }
    /**
     * Retrieves the node to which this index is attached.
     * @return the owner node, or null when detached
     */
    @Override
    public SegmentBackedNode getOwnerNode()
    {
        // Read authority is checked here; readOwnerUnchecked reads the same value without it.
        checkReadAuthority();  
        return readOwner();
    }
    private SegmentBackedNode readOwnerUnchecked()
    {
        // Reads the owner without an authority check; addAllReferences uses it to collect
        // references.
        return readOwner();
    }



    /**
     * Write the owner (or detach from one).
     *
     */
    private void writeOwner(SegmentBackedNode value) { 
        // Replaces the packed owner reference in place, in the same way writeIndex handles the
        // index reference; a null value writes 0, which readOwner reports as detached.
        int len, oldlen;

        int start, end;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        oldlen = 0;

        /*
         * The start of the owner
         */
        int fo = 0;

        /*
         * Skip to the owner reference
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }

        /*
         * Skip over the index
         */
        fs += packedLongLen(data, fs);                    // skip over index ref

        /*
         * Determine the length of the owner
         */
        fo = fs;
        assert fo < end;
        // oldlen is the packed size of the current owner reference, found after skipping name,
        // description and index reference.
        oldlen =  packedLongLen(data, fo);

        /*
         * Write the owner
         */
        long ref;
        if (value == null)
        {
            ref = 0L;
        }
        else
        {
            // The stored value is getAbsDiff of the owner's page-and-slot minus this object's; a
            // zero difference is asserted against.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            ref = getAbsDiff(diff);
        }
        len = packedLongLen(ref);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            int rfo, roffset;
            if (enlarge(data, slot, fo, len - oldlen))
            {
                // reget the slot data
                rfo = fo - start; // relative fo
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                roffset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, roffset);
                end = Page.readUnsignedShort(data, roffset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                    {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    assert end > start;
                }
                // determine the absolute addresses
                fo = start + rfo;
            }
        }
        packLong(data, fo, ref);
    }

    /**
     * Detach from the owner (or set the owner to null)
     *
     */
    @Override
    void detach(SegmentBackedNode value)
    {
        // Write authority is checked, then the given node is stored as the owner, or 0 for null,
        // which readOwner then reports as detached.
        checkWriteAuthority();  
        writeOwner(value);
    }



    /**
     * Read the options.
     *
     */
    private int readOptions() {
        // Options come after both references, which are skipped by their packed lengths whatever
        // values they hold.
        checkInterrupt();
        
        int start, end;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        /*
         * Skip over the name, description, index and owner
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }

        /*
         * Skip over the index
         */
        fs += packedLongLen(data, fs);                    // skip over index ref

        /*
         * Skip over the owner
         */
        fs += packedLongLen(data, fs);                    // skip over owner ref

        /*
         * Read and return the options
         */
        assert fs < end;
        // No flag bit guards the options, so a packed int is always expected at this position once
        // the earlier fields are skipped.
        return unpackInt(data, fs);
    }

    /**
     * Returns the value of the option attribute.
     * @return the options attribute
     */
    @Override
    int getOptionsValue()
    {
        // Read authority is checked before the options are read.
        checkReadAuthority();
        return readOptions();
    }


    /**
     * Write the options.
     *
     */
    private void writeOptions(int value) { 
        // Options are a packed int, so a new value whose packed form is longer or shorter than the
        // old one resizes the entry at that position; equal sizes overwrite in place.
        int len, oldlen;

        int start, end;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        oldlen = 0;

        /*
         * The start of the options
         */
        int fo = 0;

        /*
         * Go back to the old options and determine the end of the options
         * (for the purpose of overwriting them).
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over index
         */
        fs += packedLongLen(data, fs); // skip over index ref

        /*
         * Skip over the owner
         */
        fs += packedLongLen(data, fs); // skip over owner ref

        /*
         * Determine the length of the options
         */
        fo = fs;
        assert fo < end;
        // oldlen is the size of the current packed options, measured from the bytes at fo rather
        // than from the decoded value.
        oldlen = packedIntLen(data, fo);

        /*
         * Write the options
         */
        len = packedIntLen(value);
        // Only the size difference is inserted or removed at fo; the fields after the options keep
        // their contents.
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fo, len - oldlen))
            {
                // reget the slot data
                int rfo = fo - start; // relative fo
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                int roffset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, roffset);
                end = Page.readUnsignedShort(data, roffset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                    {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    assert end > start;
                }
                // determine the absolute addresses
                fo = start + rfo;
            }
        }
        // The new value is packed at fo after any resize, so it fits exactly into len bytes.
        packInt(data, fo, value);
    }

    private void writeOptionsRaw(int value) 
    {
        // Writes the options with no authority check; deserializeFields uses it when rebuilding an
        // entry.
        writeOptions(value);
    }
    


    /**
     * Read the keyName.
     *
     */
    private String readKeyName()
    {
        // Reads the key name, which follows the options and is guarded by absent bit 0x20.
        checkInterrupt();
        
        int flags, start, end, stringlength, stringend;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        flags = data[start+1];
        // With bit 0x20 set there is no key name and null is returned before any fields are
        // skipped.
        if ((flags & 0x20) !=0) return null;

        /*
         * Skip over the stuff in front
         */
        int fs = start;
        fs += 3; // skip over xdb objects flags

        /*
         * Skip over the name
         */
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the description
         */
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
        }
        
        /*
         * Skip over the index, owner and options
         */
        fs += packedLongLen(data, fs); // skip over the index
        fs += packedLongLen(data, fs); // skip over the owner
        fs += packedIntLen(data, fs); // skip over the options

        /*
         * Read and return the string
         */
        assert fs < end;
        // As with the name, the stored length counts only the string bytes; the text runs from
        // just after the packed length to stringend.
        stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A nonzero length whose first byte is 0 is read as an 8-byte big-string id; other content
        // is decoded in place.
        if (data[fs] == 0 && stringend > fs)
        {
            // this is a big string
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(data, fs, stringend);
        }

    }

    /**
     * Get the storedKeyName attribute of the MetadataKeyIndex object
     * @return the storedKeyName attribute of the MetadataKeyIndex object
     */
    @Override
    String getKeyName()
    {
        // Read authority is checked before the key name is read.
        checkReadAuthority();  
        return readKeyName();
    }


    /**
     * Write the keyName.
     *
     */

    private void writeKeyName(String value)
    {
        // Follows writeName step for step, except that the key name's position is found by
        // skipping name, description, both references and the options.
        int len, oldlen;

        int start, end, stringlength, stringlengthlength, stringstart;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        
        int flags = data[start+1];
        oldlen = 0;

        /*
         * The start of the stringlength of the keyName (if any)
         */
        int fo = 0;

        /*
         * Is the current keyName a big string?
         */
        long wasBigString = 0;

        /*
         * Calculate and remember where the keyName starts (if any)
         */
        if ((flags & 0x20) != 0)
        {
            // Clearing 0x20 here and setting it again for a null value keeps the bit in step with
            // what is written.
            data[start+1] = (byte)(data[start+1] & ~0x20);
        }
        else
        {
            int fs = start;
            fs += 3; // skip over xdb objects flags

            /*
             * Skip over the name
             */
            if ((data[start+1] & 0x40) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the description
             */
            if ((data[start+1] & 0x80) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the index, owner and options
             */
            fs += packedLongLen(data, fs); // skip over the index
            fs += packedLongLen(data, fs); // skip over the owner
            fs += packedIntLen(data, fs); // skip over the options

            // fo marks the start of the key name's packed length; oldlen below covers that length
            // plus the string bytes.
            fo = fs;
            assert fo < end;

            stringlength = unpackInt(data, fo);
            stringlengthlength = packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= end;
            // An old big key name is remembered by id so it can be repacked, deleted or left in
            // place.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        /*
         * Write the new keyName
         */
        if (value == null)
        {
            // remove the keyName
            data[start+1] |= 0x20;
            // we must delete (see above) the old string
            if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            /*
             * Determine where the keyName goes
             */
            if (fo == 0)
            {
                // With no old key name, the new one goes right after the options, since any absent
                // name or description contributes no bytes.
                int fs = start;
                fs += 3; // skip over xdb objects flags

                /*
                 * Skip over the name
                 */
                if ((data[start+1] & 0x40) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the description
                 */
                if ((data[start+1] & 0x80) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the index, owner and options
                 */
                fs += packedLongLen(data, fs); // skip over the index
                fs += packedLongLen(data, fs); // skip over the owner
                fs += packedIntLen(data, fs); // skip over the options

                fo = fs;
            }

            /*
             * Calculate the length and the length of the length.
             * Do the evenual shrinking and/or enlarging and leave sufficient room.
             */
            len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 6)
            {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // len and oldlen both count length bytes plus string bytes, so their difference is
            // exactly the number of bytes to remove or insert at fo.
            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen)
            {
                if (enlarge(data, slot, fo, len - oldlen))
                {
                    // reget the slot data
                    int rfo = fo - start; // relative fo
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    int roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        roffset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, roffset);
                        end = Page.readUnsignedShort(data, roffset - 2);
                        assert end > start;
                    }
                    // determine the absolute addresses
                    fo = start + rfo;
                }
            }

            /*
             * Write the stringlength and the string
             */
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            // A big key name reuses the old id when there was one, so the slot's 8 id bytes stay
            // in place; otherwise a new id is stored into a freshly fetched array.
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void writeKeyNameRaw(String keyName)
    {
        // Writes the key name with no authority check; deserializeFields uses it when rebuilding
        // an entry.
        writeKeyName(keyName);
    }


    /**
     * Store the serialized configuration.
     *
     */
    private void writeSerializedConfiguration(String value)
    {
        // Follows writeName step for step for the serialized configuration, which sits after the
        // key name and is guarded by absent bit 8.
        int len, oldlen;

        int start, end, stringlength, stringlengthlength, stringstart;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                


        int flags = data[start+1];
        oldlen = 0;

        /*
         * The start of the stringlength of the serialized configuration (if any)
         */
        int fo = 0;

        /*
         * Is the current serialized configuration a big string?
         */
        long wasBigString = 0;

        /*
         * Calculate and remember where the serialized configuration starts (if any)
         */
        if ((flags & 8) != 0)
        {
            // Clearing bit 8 here and setting it again for a null value keeps the flag matching
            // the value actually written.
            data[start+1] = (byte)(data[start+1] & ~8);
        }
        else
        {
            int fs = start;
            fs += 3; // skip over xdb objects flags

            /*
             * Skip over the name
             */
            if ((data[start+1] & 0x40) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the description
             */
            if ((data[start+1] & 0x80) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the index, owner and options
             */
            fs += packedLongLen(data, fs); // skip over the index
            fs += packedLongLen(data, fs); // skip over the owner
            fs += packedIntLen(data, fs); // skip over the options
            
            /*
             * Skip over the keyname
             */
            if ((data[start+1] & 0x20) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            // fo marks the start of the configuration's packed length, found after skipping every
            // earlier field including any key name.
            fo = fs;
            assert fo < end;

            stringlength = unpackInt(data, fo);
            stringlengthlength = packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        /*
         * Write the new serialized configuration
         */
        if (value == null)
        {
            // remove the serialized configuration
            data[start+1] |= 8;
            // we must delete (see above) the old string
            if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            /*
             * Determine where the serialized configuration goes
             */
            if (fo == 0)
            {
                // With no old configuration, the new one goes right after the key name, or right
                // after the options when there is no key name.
                int fs = start;
                fs += 3; // skip over xdb objects flags

                /*
                 * Skip over the name
                 */
                if ((data[start+1] & 0x40) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the description
                 */
                if ((data[start+1] & 0x80) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the index, owner and options
                 */
                fs += packedLongLen(data, fs); // skip over the index
                fs += packedLongLen(data, fs); // skip over the owner
                fs += packedIntLen(data, fs); // skip over the options
                
                // The key name is skipped only when its absent bit is clear, because an absent key
                // name occupies no bytes.
                if ((data[start+1] & 0x20) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }                
                fo = fs;
            }

            /*
             * Calculate the length and the length of the length.
             * Do the evenual shrinking and/or enlarging and leave sufficient room.
             */
            len = Page.encodedLength(value);
            boolean bigString = false;
            // The size limit decides between in-slot text and an 8-byte id; a configuration of
            // more than a sixth of the page size is stored out of line.
            if (len > getPageSize() / 6)
            {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen)
            {
                // A move reported by enlarge makes the earlier offsets invalid, so the entry is
                // looked up again and fo is rebuilt from its relative position.
                if (enlarge(data, slot, fo, len - oldlen))
                {
                    // reget the slot data
                    int rfo = fo - start; // relative fo 
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    int roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        roffset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, roffset);
                        end = Page.readUnsignedShort(data, roffset - 2);
                        assert end > start;
                    }
                    // determine the absolute addresses
                    fo = start + rfo;
                }
            }

            /*
             * Write the stringlength and the string
             */
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            // Old and new both big: the id bytes stay in the slot and repackBigString replaces the
            // text under that id; otherwise a new id or the in-slot text is written at fo.
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }


    private void writeSerializedConfigurationRaw(String serializedConfiguration)
    {
        // Writes the serialized configuration with no authority check; deserializeFields uses it
        // when rebuilding an entry.
        writeSerializedConfiguration(serializedConfiguration);
    }


    /**
     * Read and return the analyzerClassName.
     *
     */
    private String readAnalyzerClassName()
    {
        // Reads the analyzer class name, the last field, which has no length prefix and is guarded
        // by absent bit 0x10.
        checkInterrupt();
        
        int start, end;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                


        /*
         * Return null when there is no analyzerClassName
         */
        int flags = data[start+1];
        // With bit 0x10 set there is no analyzer class name; otherwise every earlier field is
        // skipped to reach it.
        if ((flags & 0x10) != 0)
        {
            return null;
        }
        else
        {
            /*
             * Skip over the fields in front of the analyzerClassName
             */
            int fs = start;
            fs += 3; // skip over xdb objects flags

            /*
             * Skip over the name
             */
            if ((data[start+1] & 0x40) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the description
             */
            if ((data[start+1] & 0x80) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the index, owner and options
             */
            fs += packedLongLen(data, fs); // skip over the index
            fs += packedLongLen(data, fs); // skip over the owner
            fs += packedIntLen(data, fs); // skip over the options
            
            /*
             * Skip over the keyname
             */
            if ((data[start+1] & 0x20) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            } 
            
            /*
             * Skip over the serialized configuration
             */
            if ((data[start+1] & 8) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * The analyzerClassName runs to the end of the slot
             */
            int stringend = end;

            // Because no length is stored, the field's size is simply end minus fs, and it may be
            // 0 when only an empty name was written.
            assert fs <= end;
            assert stringend <= end;
            // The big-string test uses that size: a nonzero size whose first byte is 0 is read as
            // the 8-byte id, and the assertion checks that exactly 8 bytes remain.
            if (data[fs] == 0 && stringend > fs)
            {
                // this is a big string
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            }
            else
            {
                return Page.decodeString(data, fs, stringend);
            }
        }
    }

    /**
     * Returns the value of the analyzerClassName attribute.
     * @return the analyzerClassName attribute
     */
    @Override
    public String getAnalyzerClassName()
    {
        // Read authority is checked before the analyzer class name is read.
        checkReadAuthority();  
        return readAnalyzerClassName();
    }
    


    /**
     * Store the analyzerClassName.
     *
     */
    private void writeAnalyzerClassName(String value)
    {
        // Rewrites the last field; since it has no length prefix, its old size is the distance
        // from its offset to the slot end and only the text or id is written.
        int len, oldlen;

        int start, end, stringstart;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                


        int flags = data[start+1];
        oldlen = 0;

        /*
         * The start of the analyzerClassName (if any)
         */
        int fo = 0;

        /*
         * Is the current analyzerClassName a big string?
         */
        long wasBigString = 0;

        /*
         * Calculate and remember where the analyzerClassName starts (if any)
         */
        if ((flags & 0x10) != 0)
        {
            data[start+1] = (byte)(data[start+1] & ~0x10);
        }
        else
        {
            int fs = start;
            fs += 3; // skip over xdb objects flags

            /*
             * Skip over the name
             */
            if ((data[start+1] & 0x40) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the description
             */
            if ((data[start+1] & 0x80) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the index, owner and options
             */
            fs += packedLongLen(data, fs); // skip over the index
            fs += packedLongLen(data, fs); // skip over the owner
            fs += packedIntLen(data, fs); // skip over the options
            
            /*
             * Skip over the keyname
             */
            if ((data[start+1] & 0x20) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            /*
             * Skip over the serialized configuration
             */
            if ((data[start+1] & 8) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
            }
            
            
            fo = fs;
            // oldlen is everything from fo to the slot end; a 20-byte class name gives oldlen 20
            // with no extra length bytes.
            int stringlength = end - fo;
            stringstart = fo;
            oldlen = stringlength;
            
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big string
                assert stringlength == 8 : stringlength;
                // An old big class name is remembered by id so it can be repacked, deleted or left
                // in place.
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        /*
         * Write the new analyzerClassName
         */
        if (value == null)
        {
            // remove the analyzerClassName
            data[start+1] |= 0x10;
            // we must delete (see above) the old string
            if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            /*
             * Determine where the analyzerClassName goes
             */
            if (fo == 0)
            {
                // With no old class name, the new one starts right after the last present
                // length-prefixed field, which is the current end of the entry.
                int fs = start;
                fs += 3; // skip over xdb objects flags

                /*
                 * Skip over the name
                 */
                if ((data[start+1] & 0x40) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the description
                 */
                if ((data[start+1] & 0x80) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the index, owner and options
                 */
                fs += packedLongLen(data, fs); // skip over the index
                fs += packedLongLen(data, fs); // skip over the owner
                fs += packedIntLen(data, fs); // skip over the options
                
                /*
                 * Skip over the keyname
                 */
                if ((data[start+1] & 0x20) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                
                /*
                 * Skip over the serialized configuration
                 */
                if ((data[start+1] & 8) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over the string
                }
                    
                
                // fo now marks where the class name begins; there is no length field in front of
                // it.
                fo = fs;
            }

            /*
             * Calculate the length.
             * Do the evenual shrinking and/or enlarging and leave sufficient room.
             */
            len = Page.encodedLength(value);
            boolean bigString = false;
            // The same size limit as for the other strings decides whether the text is stored out
            // of line as an 8-byte id.
            if (len > getPageSize() / 6)
            {
                bigString = true;
                len = 8;
            }
            // len is just the text or id size; an old 20-byte name replaced by a 12-byte one
            // shrinks the entry by 8 at fo, and a growing name inserts the difference.
            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen)
            {
                // A move reported by enlarge invalidates the earlier offsets, so the entry is
                // looked up again and fo is rebuilt from its position relative to the old start.
                if (enlarge(data, slot, fo, len - oldlen))
                {
                    // reget the slot data
                    int rfo = fo - start; // relative fo 
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    int roffset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, roffset);
                    end = Page.readUnsignedShort(data, roffset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127)
                    {
                        long refps;
                        if (data[start] == -128)
                        {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        roffset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, roffset);
                        end = Page.readUnsignedShort(data, roffset - 2);
                        assert end > start;
                    }
                    // determine the absolute addresses
                    fo = start + rfo;
                }
            }

            /*
             * Write the string; it runs to the end of the slot, so no length is stored
             */
            if (bigString)
            {
                // Old and new both big: the id bytes already at fo stay and repackBigString
                // replaces the text; otherwise a new id is written into a freshly fetched array.
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
    
                // The short text fills the bytes from fo to the slot end, which the resize above
                // made exactly as long as the encoded text.
                Page.writeString(data, fo, value);
            }
        }
    }
    
    
    private void writeAnalyzerClassNameRaw(String analyzerClassName)
    {
        // Writes the analyzer class name with no authority check; deserializeFields uses it when
        // rebuilding an entry.
        writeAnalyzerClassName(analyzerClassName);
    }
    

    @Override
    protected void deleteAnyBigStrings()
    {
        // Walks the entry once and, for each present string whose stored length is nonzero and
        // whose first byte is 0, deletes the out-of-line copy by its id. The slot bytes and flags
        // are left unchanged.
        int start, end, stringlength, stringstart;
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The walk order matches the layout: header, name, description, index, owner, options, key
        // name, serialized configuration, analyzer class name.
        int fs = start + 3; // skip over xobject flags

        if ((data[start+1] & 0x40) == 0)
        {
            stringstart = fs;
            assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big name string
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        
        // The skip is separate from the check, so fs moves past the name by its stored length
        // whether or not the name was big.
        if ((data[start+1] & 0x40) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over
        }
        
        if ((data[start+1] & 0x80) == 0)
        {
            stringstart = fs;
            assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big description string
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        
        if ((data[start+1] & 0x80) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over
        }
        
        // The index, owner and options hold no strings and are stepped over by their packed sizes.
        fs += packedLongLen(data, fs);  // skip over the index
        fs += packedLongLen(data, fs); // skip over the owner
        fs += packedIntLen(data, fs); // skip over the options
        
        if ((data[start+1] & 0x20) == 0)
        {
            stringstart = fs;
            assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big keyname string
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        
        if ((data[start+1] & 0x20) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over keyname
        }

        // A present serialized configuration is checked for an id the same way as the key name
        // before fs moves past it.
        if ((data[start+1] & 8) == 0)
        {
            stringstart = fs;
            assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big serialized configuration string
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }

        if ((data[start+1] & 8) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs); // skip over serialized configuration
        }

        // The class name has no length prefix, so its size is end minus its offset, and a big one
        // must be exactly the 8-byte id.
        if ((data[start+1] & 0x10) == 0)
        {
            stringstart = fs; 
            stringlength = end - stringstart;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                // this is a big analyzerClassName string
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Returns the object in the same slot, seen from the given session.
     */
    @Override
    public MetadataFullTextIndex cloneObjectTo(Session session)
    {
        // The page is flushed before the same page id is fetched through the given session, and
        // the new object wraps that page at this object's slot.
        Page origPage = getPage();
        origPage.flush();

        // The clone reuses the page id unchanged, so both objects describe the same slot seen from
        // different sessions.
        long newPageOid = origPage.getPageId();

        Page clonePage = session.getPage(newPageOid);
        return new MetadataFullTextIndex(clonePage, getSlot());
    }
    
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask task) throws IOException
    {
        /*
         * Get access to the objects data
         */
        Page slotPage = getPage();
        // Writes the entry's fields to the stream in slot order: the three header bytes, then each
        // present string in text form, the options as raw packed bytes and the analyzer class
        // name; the index and owner references are not written.
        byte[] data = slotPage.getDataReadOnly();
        int slot;
        slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }                

        int fs = start;

        {
            /*
             * Write the header and advance the cursors
             */
            int header0 = data[fs];
            // The header bytes are copied unchanged, so the stream carries the same flags that
            // tell deserializeFields which fields follow.
            serializer.writeByte( (byte) header0);
            fs++;
            int header1 = data[fs];
            serializer.writeByte( (byte) header1);
            fs++;
            int header2 = data[fs];
            serializer.writeByte( (byte) header2);
            fs++;
    
            if ((data[start+1] & 0x40) == 0)
            {
                /*
                 * Write the name
                 */
                assert fs < end;
                int len = unpackInt(data, fs);
                fs += packedIntLen(len);
                assert fs <= end;

                // A big name is written through serializeBigString using its id, so the stream
                // gets the text rather than the in-slot id bytes.
                if (data[fs] == 0 && len > 0)
                {
                    // this is a big string
                    assert len == 8;
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, getSession(), stringId);
                }
                else
                {
                    // A short name is copied as the UTF-8 bytes stored in the slot, and fs then
                    // moves past them by the stored length.
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
            }
    
            if ((data[start+1] & 0x80) == 0)
            {
                /*
                 * Write the description
                 */
                assert fs < end;
                int len = unpackInt(data, fs);
                fs += packedIntLen(len);
                assert fs <= end;
                
                if (data[fs] == 0 && len > 0)
                {
                    // this is a big string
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
        }
                
        // skip over the index reference
        {
            // The index and owner references are decoded only to step past them by their packed
            // sizes; neither is written to the stream.
            long ref = unpackLong(data, fs);
            fs += packedLongLen(ref);
        }

        // skip over the owner reference
        {
            long ref = unpackLong(data, fs);
            fs += packedLongLen(ref);
        }
        
        // write the options (an integer, packed)
        {
            assert fs < end;
            // Options are copied as their raw packed bytes, measured with packedIntLen at fs.
            int len = packedIntLen(data, fs);
            serializer.writeBytes(data, fs, len);
            fs += len;
        }        
        
        if ((data[start+1] & 0x20) == 0)
        {
            /*
             * Write the keyName
             */
            assert fs < end;
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            
            if (data[fs] == 0 && len > 0)
            {
                // this is a big string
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
                
        if ((data[start+1] & 8) == 0)
        {
            /*
             * Write the serialized configuration
             */
            assert fs < end;
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            
            if (data[fs] == 0 && len > 0)
            {
                // this is a big string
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
                
        if ((data[start+1] & 0x10) == 0)
        {
            /*
             * Write the analyzer class name, which runs to the end of the slot
             */
            int len = end - fs;
            assert fs <= end;
            
            // The class name's size is end minus fs since no length is stored; a nonzero size
            // starting with 0 is treated as a big-string id.
            if (data[fs] == 0 && len > 0)
            {
                // this is a big string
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
                
        // serializePostProcess runs after every field, and the task passed in is returned
        // unchanged.
        serializePostProcess(serializer);
        return task;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep step) throws IOException
    {
        /*
         * Read the flags first because they determine the structure of this object
         */
        int numflags = 3;
        // Rebuilds an entry from the stream: it reads the three header bytes, allocates a minimal
        // entry from the flags, stores the flags, binds this object to the new slot, then writes
        // each present field through the unchecked writers in slot order.
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }

        /*
         * Allocate a persistent object
         */
        Session session = deserializer.getSession();
        // Initial size: 3 header bytes plus one byte each for index reference, owner reference and
        // options, plus one byte per present length-prefixed string, which that string's writer
        // reads as its old field before enlarging. With name and key name present the total is 3 +
        // 3 + 2 = 8; the analyzer class name needs none since it runs to the slot end.
        int len = 3 + 1 + 1 + 1;
        if ((flags[1] & 0x40) == 0)
        {
            // name is present
            len += 1;
        }
        if ((flags[1] & 0x80) == 0)
        {
            // description is present
            len += 1;
        }
        if ((flags[1] & 0x20) == 0)
        {
            // keyname is present
            len += 1;
        }
        if ((flags[1] & 8) == 0)
        {
            // serialized configuration is present
            len += 1;
        }

        // The new entry is allocated near the current owner's page, taken from the deserializer.
        StoredObject owner = deserializer.currentOwner();

        // allocateObject returns page and slot packed into one long, split by the next two calls
        // as in createMetadataFullTextIndex.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        /*
         * Store the flags in the slot
         */
        for (int i = 0; i < numflags; i++)
        {
            // The flags must be in place and the object bound to the new slot before any writer
            // runs, because every writer finds its field through these flags and through getPage
            // and getSlot.
            data[start + i] = flags[i];
        }
        
        /*
         * Bind this object to the new slot
         */
        setPageAndSlot(page, slot);

        /*
         * Read and store its elements
         */
        if ((flags[1] & 0x40) == 0)
        {
            // The writers run in slot order: each one finds its position by skipping the fields in
            // front of it, which by then hold their final values.
            String value = deserializer.readString();
            writeNameRaw(value);
        }
        
        if ((flags[1] & 0x80) == 0)
        {
            String value = deserializer.readString();
            setDescriptionRaw(value);
        }
        
        // Options are read unconditionally, since no flag bit marks them absent.
        int value = deserializer.readInt();
        writeOptionsRaw(value);
        
        if ((flags[1] & 0x20) == 0)
        {
            String text = deserializer.readString();
            writeKeyNameRaw(text);
        }

        if ((flags[1] & 8) == 0)
        {
            String text = deserializer.readString();
            writeSerializedConfigurationRaw(text);
        }
        
        // The analyzer class name is written last; its writer finds no bytes reserved, takes
        // oldlen as 0 and enlarges by the full size.
        if ((flags[1] & 0x10) == 0)
        {
            String text = deserializer.readString();
            writeAnalyzerClassNameRaw(text);
        }
        
        // deserializePostProcess runs once every field is written, and the step passed in is
        // returned unchanged.
        deserializePostProcess(deserializer);
        
        return step;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        // index
        {
            // References are collected through the unchecked readers, so no authority checks run;
            // a null index or owner is passed to addReference as it is.
            IndexBase object = readIndexUnchecked();
            addReference(seen, objectsToProcess, object);
        }
        
        // owner
        {
            SegmentBackedNode object = readOwnerUnchecked();
            addReference(seen, objectsToProcess, object);
        }
        
        // After the index and owner references, addNonXodObjectReferences adds any further
        // references handled outside this layout.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
