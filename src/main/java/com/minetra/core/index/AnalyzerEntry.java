/*
 * Stores one record in a page slot: two flag bytes, a packed int of full-text options, and an
 * analyzer class name. The name is null, inline encoded text, or an 8-byte id of a separately
 * packed big string when its encoded length exceeds half the page size. Each field reader and
 * writer first resolves the slot and throws OBJECT_DEAD when the slot's end does not lie past its
 * start. When the first byte is -128 or -127 it follows one redirect to another page and slot.
 * Writers shrink or enlarge the slot in place and re-resolve the record when enlarge returns true.
 * serializeFields and deserializeFields share one order: flag bytes, the int, then the string only
 * when bit 64 of the first flag is clear.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class AnalyzerEntry extends StoredObject 
{    
    AnalyzerEntry(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or validating it; field reads throw OBJECT_DEAD later
     * if the slot holds no record.
     */
    public static DefaultIndexEntry wrap(Page page, int slot)
    {
        return new DefaultIndexEntry(page, slot);
    }

    /**
     * Builds the same wrapper as wrap over the given page and slot.
     */
    public static DefaultIndexEntry wrapTyped(Page page, int slot, int type)
    {
        return new DefaultIndexEntry(page, slot);
    }    

    /**
     * Allocates a record under the owner's page and writes its fields in layout order. The size is
     * 2 flag bytes plus the packed options, plus either the encoded name or 8 bytes for a
     * big-string id. With a 4096-byte page, a name encoding to 3000 bytes exceeds 2048 and is
     * stored as an id. A null name adds no bytes and is marked only by the flag bit.
     */
    public static DefaultIndexEntry create(DomLibraryChild owner, int FullTextOptions, String AnalyzerClassName)
    {
        Session session = owner.getSession();
        int len = 2 + packedIntLen(FullTextOptions);
        // The name bytes begin right after the flags and packed int, which is the position
        // readStringValue reaches by adding getHeaderLength and packedIntLen.
        int offsetAnalyzerClassName = len;
        boolean bigAnalyzerClassName = false;
        if (AnalyzerClassName != null) 
        {
            int lengthAnalyzerClassName = Page.encodedLength(AnalyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 2) 
            {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            len += lengthAnalyzerClassName;
        }
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        // start is read from the slot's offset entry; the record's first byte is the first flag
        // byte.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = (byte) 63;
        // getFlagsLength returns 1, so this sets the second flag byte, at start + 1, to all ones.
        data[start + getFlagsLength(data, start)] = (byte) (~0);
        // The options int begins at start + 2, matching getHeaderLength.
        packInt(data, (start + 2), FullTextOptions);
        if (AnalyzerClassName == null) 
        {
            // flag 0x40 marks a null analyzer class name
            data[start] |= 64;   
        }
        else 
        {
            if (bigAnalyzerClassName) 
            {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, AnalyzerClassName);
                // The writable buffer is fetched again after packBigString, which also allocates
                // in the session, so the id is written through the page's current buffer.
                data = page.getDataReadWrite();
                setBigStringId(data, (start + offsetAnalyzerClassName), stringId);
            }
            else 
            {
                Page.writeString(data, (start + offsetAnalyzerClassName), AnalyzerClassName);
            }
        }
        return new DefaultIndexEntry(page, slot);
    }
    
    /**
     * Loads the page of getOwnerId through this object's session and wraps it as a
     * DomLibraryChild.
     */
    DomLibraryChild getOwnerNode()
    {
        long id = this.getOwnerId();
        Page page = this.getSession().getPage(id);
        /* The owner node is looked up at slot 0 of the owner page. */
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    private static int getNoPrefixLength(byte[] data, int start) 
    {
        return 0;
    }

    /**
     * Returns false, so a null name is recognized only by bit 64 of the first flag byte.
     */
    private static boolean isNullFlagSet(byte[] data, int start) 
    {
        return false;
    }

    private boolean isBigValueStored() 
    {
        return false;
    }   

    private static int getFlagsLength(byte[] data, int start) 
    {
        return 1;
    }

    /**
     * Returns false, so serializeFields writes the second flag byte as well.
     */
    private static boolean hasExtraFlag(byte[] data, int start) 
    {
        return false;
    }

    private boolean isFlagSet() 
    {
        return false;
    }

    /**
     * Two flag bytes precede the options int, so the int is found at start + 2. create, the int
     * accessors and the string accessors all rely on this fixed length.
     */
    private static int getHeaderLength(byte[] data, int start) 
    {
        return 2;
    }

    /**
     * Returns the options int after checking for interruption. The end offset comes from the slot
     * entry two bytes before the start entry. A record whose end is not past its start raises
     * OBJECT_DEAD.
     */
    private int readIntValue() 
    {
        checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, (offset - 2));
        if (end <= start) 
        { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) 
        {
            // A first byte of -128 adds the relative diff packed at start + 1 to this object's
            // page-and-slot; -127 takes getForwardedOid. Only one hop is followed, and the target
            // is asserted to hold a live record.
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, (offset - 2));
            assert end > start;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        assert fs < end;
        return unpackInt(data, fs);
    }

    /**
     * Checks read authority, then reads the options int from the resolved record.
     */
    int getFullTextOptions()
    {
        this.checkReadAuthority();
        return readIntValue();
    }       

    private int readIntValueUnchecked()
    {
        return readIntValue();
    }

    /**
     * Overwrites the packed options int in place. Packed ints vary in length, so the field is
     * resized first. If the old value packs to 1 byte and the new one to 3, enlarge adds 2 bytes
     * at fo. A shorter encoding shrinks the record, so the name bytes stay directly after the int.
     */
    private void writeIntValue(int value)
    {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, (offset - 2));
        if (end <= start) 
        { 
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) 
        {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, (offset - 2));
            assert end > start;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        int fo = fs;
        assert fo < end;
        int oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        if (len < oldlen) 
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen) 
        {
            // When enlarge returns true, the earlier buffer, slot and start are not reused. The
            // record is resolved again from this object, including the redirect, and fo is rebuilt
            // from its distance to start so the int lands at the same field position.
            if (enlarge(data, slot, fo, len - oldlen)) 
            {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, (offset - 2));
                if (end <= start) 
                { 
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) 
                {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, (offset - 2));
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packInt(data, fo, value);
    }

    /**
     * Checks write authority before writing; deserializeFields uses writeIntValueUnchecked, which
     * skips the check.
     */
    void setIntValue(int value)
    {
        this.checkWriteAuthority();
        writeIntValue(value);
    }          

    private void writeIntValueUnchecked(int value)
    {
        writeIntValue(value);
    }

    /**
     * Returns null when the null flag or bit 64 of the first flag byte is set. Otherwise the name
     * spans from after the packed int up to end. A zero first byte with content marks an 8-byte
     * big-string id, which is resolved through the session; anything else is decoded inline. A
     * name stored empty gives fs equal to end and decodes from an empty range.
     */
    private String readStringValue()
    {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, (offset - 2));
        if (end <= start) 
        { 
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) 
        {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, (offset - 2));
            assert end > start;
        }
        if (isNullFlagSet(data, start) || ((data[start] & 64) != 0))
        {
            return null;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        fs += packedIntLen(data, fs);
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        if ((data[fs] == 0) && (stringend > fs)) 
        {
            assert (stringend - fs == 8);
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Checks read authority, then reads the name from the resolved record.
     */
    String getAnalyzerClassName()
    {
        this.checkReadAuthority();
        return readStringValue();
    }       

    private String readStringValueUnchecked()
    {
        return readStringValue();
    }

    /**
     * Replaces the name and leaves the options int in place. oldlen counts the bytes the current
     * name occupies: 8 for a big-string id, 0 for null. The field is therefore shrunk or enlarged
     * only by the difference. Going from one big name to another keeps the 8 bytes and reuses the
     * id through repackBigString.
     */
    private void writeStringValue(String value)
    {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, (offset - 2));
        if (end <= start) 
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) 
        {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, (offset - 2));
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // For a present name, fo and oldlen are taken from the record. A zero first byte with
        // content records the existing big-string id, so it can be repacked or deleted below.
        if (!(isNullFlagSet(data, start) || ((data[start] & 64) != 0))) 
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            fs += packedIntLen(data, fs);
            fo = fs;
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if ((data[stringstart] == 0) && (stringlength > 0)) 
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }   
        }
        else 
        {
            if (isBigValueStored()) 
            {
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, (offset - 2));
                if (end <= start) 
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) 
                {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, (offset - 2));
                    assert end > start;
                }
            }
            // A null name occupied no bytes, so oldlen and fo stay 0. The cleared bit is set again
            // below if the new value is also null.
            data[start] &= (byte) ~64;
        }
        if (value == null) 
        {
            // Setting null marks bit 64 and removes all oldlen bytes, so the record ends right
            // after the packed int.
            data[start] |= 64;
            if (oldlen != 0) 
            {
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else 
        {
            // fo is still 0 only when the previous name was null; its position is then computed as
            // just after the packed int.
            if (fo == 0) 
            {
                int fs = start;
                fs += getHeaderLength(data, start);
                fs += packedIntLen(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Same threshold as create: on a 4096-byte page, 2049 encoded bytes or more are stored
            // as an 8-byte id.
            if (len > this.getPageSize() / 2) 
            {
                bigString = true;
                len = 8;
            }
            if (len < oldlen) 
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen) 
            {
                // As in writeIntValue, a true result re-resolves the record and rebuilds fo from
                // its offset to start.
                if (enlarge(data, slot, fo, len - oldlen)) 
                {                
                    int relative = fo - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, (offset - 2));
                    if (end <= start) 
                    { 
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                    if (data[start] <= -127) 
                    {
                        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, (offset - 2));
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
            if (bigString) 
            {
                if (wasBigString != 0) 
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else 
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The writable buffer is taken from slotpage again when the new id is stored.
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else 
            {
                // Going from a big name to an inline one releases the stored big string before
                // writing inline, and data is fetched again after the deletion.
                if (wasBigString != 0) 
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Checks write authority; deserializeFields calls writeStringValueUnchecked, which skips the
     * check.
     */
    void setAnalyzerClassName(String value)
    {
        this.checkWriteAuthority();
        writeStringValue(value);
    }       

    private void writeStringValueUnchecked(String value)
    {
        writeStringValue(value);
    }
    
    /**
     * Releases the name's separately stored big string, if one exists; a null or inline name
     * leaves nothing to delete.
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, (offset - 2));
        if (end <= start) 
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) 
        {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, (offset - 2));
            assert end > start;
        }
        int fs = start + getHeaderLength(data, start);
        fs += packedIntLen(data, fs);
        if (isNullFlagSet(data, start) || ((data[start] & 64) != 0)) return;
        int stringstart = fs;
        int stringlength = end - stringstart;
        assert stringstart <= end;
        if ((data[stringstart] == 0) && (stringlength > 0)) 
        {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }   
    }

    /**
     * Returns a wrapper over the same page id and slot in another session. The original page is
     * flushed before the other session loads that page id.
     */
    public DefaultIndexEntry copyTo(Session session)
    {
        Page origPage = this.getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return wrap(clonePage, this.getSlot());
    }

    /**
     * Writes the record without page positions. Both flag bytes are written, since isNullFlagSet
     * and hasExtraFlag return false, followed by the packed int as raw bytes. The name follows
     * unless bit 64 of the first flag is set. A big name goes through serializeBigString from its
     * stored id; an inline one is written as raw UTF-8 bytes up to end.
     */
    @Override
    protected SerialFrame serializeFields(final DataStreamWriter serializer, final SerialFrame stack) throws IOException 
    {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, (offset - 2));
        if (end <= start) 
        { 
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) 
        {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, (offset - 2));
            assert end > start;
        }
        int fs = start;

        if (!isNullFlagSet(data, start)) 
        {
            {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
            }
        }

        if (!hasExtraFlag(data, start)) 
        {
            {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
            }
        }
        assert fs < end;

        int len = packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;

        // A null name writes nothing, and deserializeFields skips reading the string by checking
        // the same bit.
        if (isNullFlagSet(data, start) || ((data[start] & 64) != 0)) 
        {
            
        }
        else 
        {
            int len1 = end - fs;
            assert fs <= end;

            if ((data[fs] == 0) && (len1 > 0)) 
            {
                assert len1 == 8;
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            }
            else 
            {
                serializer.writeUtf8Bytes(data, fs, len1);
            }
        }

        serializePostProcess(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream in the order serializeFields writes it. A 3-byte object is
     * allocated under the deserializer's current owner and the two flag bytes are copied in. Only
     * then is this object bound to the page and slot, because the unchecked writers locate the
     * record through getPage and getSlot.
     */
    @Override
    protected DeserializeStep deserializeFields(final Deserializer deserializer, final DeserializeStep stack) throws IOException 
    {
        final byte[] flags = new byte[2];
        final int[] bytepos = new int[2];
        {
            byte flag = deserializer.readByte();
            bytepos[0] = 0;
            flags[0] = flag;
        }
        {
        byte flag = deserializer.readByte();
        bytepos[1] = 1;
        flags[1] = flag;
        }
        Session session = deserializer.getSession();
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), 3);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        for (int i = 0; i < 2; i++)
        {
            data[start + i] = flags[i];
        }
        this.setPageAndSlot(page, slot);

        {
        // The int writer resizes the field to the new value's packed length before the string is
        // written after it.
        int value = deserializer.readInt();
        this.writeIntValueUnchecked(value);
        }
        // If bit 64 was set in the first flag, no string is read and the copied bit leaves the
        // name null.
        if ((flags[bytepos[0]] & 64) == 0) 
        {
            String value = deserializer.readString();
            this.writeStringValueUnchecked(value);
        }

        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Cloning into another session uses copyTo, giving a wrapper over the same page id and slot
     * there.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) 
    {
        return this.copyTo(session);
    } 
}
