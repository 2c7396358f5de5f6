package com.minetra.dom.storage;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DocumentTypeImpl2;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

abstract class StoredDocument extends DomDocument 
{
    private void writeStringField (String value)
    {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	// A slot whose end does not lie after its start cannot hold a record, so error 104 is raised,
	// naming the class, page and slot.
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	// A first byte of -128 or -127 marks a forwarding record. -128 holds a packed distance
	// relative to this object's own page and slot. -127 takes the target from getForwardedOid.
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
	int fo = 0;
	long wasBigString = 0;
	// Bit 4 of the second flag byte set means the string field is absent. It is cleared here
	// because the field is about to be written, and fo stays 0 so its position is found below.
	if ((data[start + 2] & 4) != 0)
	{
	    data[start + 2] &= ~4;
	}
	else
	{
	    // skip the fields stored before this one
	    int fs = start;
	    // The three leading bytes are a marker and two flag bytes. Fields follow in a fixed order,
	    // and a field guarded by a flag is present only while its bit is 0. Every skip sequence in
	    // this class must follow the same order and flags.
	    fs += 3;
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);

	    if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fo = fs;
	    
	    assert fo < end;
	    
	    {
		int stringlength = unpackInt(data, fo);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = fo + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// A non-empty value whose first byte is 0 marks an out-of-line string, and its 8 bytes are
		// the id. The length check keeps an empty value from reading the first byte of the next
		// field.
		if (data[stringstart] == 0 && stringlength > 0)
		{
		    assert stringlength == 8 : stringlength;
		    wasBigString = getBigStringId(data, stringstart);
		}
	    }
	}
	if (value == null)
	{		/* it is not String */
	    // For null, the absent flag is set and all old bytes, the length prefix included, are
	    // removed.
	    data[start + 2] |= 4;
	    // oldlen refers to length of packed length + data
	    if (oldlen != 0)
	    {
		// shrink the old, no longer needed part
		shrinkObject(data, slot, fo, oldlen);
	    }
	}
	else
	{
	    /* it is a String */
	    if (fo == 0)
	    {
		// skip the fields stored before this one
		int fs = start;
		// Reached only when the field was absent. oldlen is still 0, so the whole new field,
		// packed length plus bytes, is inserted at fo.
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		
		if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		
		fo = fs;
	    }
	    int len = Page.utf8Length(value);
	    boolean bigString = false;
	    // Values longer than a tenth of the page size are kept out of line, and the record then
	    // holds only an 8-byte id. With 8192-byte pages, any value over 819 UTF-8 bytes is stored
	    // this way.
	    if (len > getPageSize()/10)
	    {
		bigString = true;
		len = 8;
	    }
	    int stringlength = len;
	    int stringlengthlength = packedIntLen(stringlength);
	    len += stringlengthlength;
	    // The resize is by the difference in total size. If the old field took 4 bytes (1-byte
	    // length + "abc") and the new one needs 7, enlarge adds 3 bytes at fo.
	    if (len < oldlen)
	    {
		// shrink the no longer needed part
		shrinkObject(data, slot, fo, oldlen - len);
	    }
	    else if (len > oldlen)
	    {
		// When enlarge returns true the record may have moved or been forwarded, so page, data,
		// slot and bounds are all looked up again. When it returns false the current buffer and
		// offsets stay valid.
		if (enlarge(data, slot, fo, len - oldlen))
		{
		    // this change may have invalidaded slotpage and offset
		    int relative = fo - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();
		    offset = getOffset(data, slot);
		    start = Page.readUnsignedShort(data, offset);
		    end = Page.readUnsignedShort(data, offset - 2);
		    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		    if ((data[start]) <= -127)
		    {
			long refps = (data[start] == -128) ?
			    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		    }
		    fo = start + relative;
		}
	    }
	    // The length is written only after resizing, since fo must already point at space of the
	    // new size.
	    packInt(data, fo, stringlength);
	    fo += stringlengthlength;
	    if (bigString)
	    {
		// Old and new are both out of line. The id is reused, and the in-record size stays 8 bytes
		// plus its length, so no resize happened above.
		if (wasBigString != 0)
		{
		    repackBigString(getSession(), getOwnerId(), wasBigString, value);
		}
		else
		{
		    long stringId = packBigString(getSession(), getOwnerId(), value);
		    // The page buffer is fetched again after storing the big string, before the new id is
		    // written at fo.
		    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
		}
	    }
	    else
	    {
		// An out-of-line value that is replaced by an inline one has its separate storage deleted
		// first.
		if (wasBigString != 0)
		{
		    deleteBigString(getSession(), getOwnerId(), wasBigString);
		    // this may have moved some things around...
		    data = slotpage.getDataReadWrite();
		}
		Page.writeUtf8(data, fo, value);
	    }
	}
    }

    /**
     * This method is called to set the value of an optional String
     * field of this object. 
     *
     * @param value The new String value. 
     **/

    @Override
    protected void setStringField (String value) { checkWriteAuthority(); writeStringField (value); }
    /**
     * Skips checkWriteAuthority, unlike setStringField.
     */
    private void setStringFieldInternal (String value) { writeStringField (value); }

    private String readStringField ()
    {
	checkInterrupt();

	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}
	if ((data[start + 1 ] & 0x80) != 0)
	{
	    /* it is not String */
	    return null;
	}
	else
	{
	    /* it is a String */
	    // skip the fields stored before this one
	    int fs = start;
	    fs += 3;
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);

	    if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    assert fs < end;
	    int stringlength = unpackInt(data, fs);
	    fs += packedIntLen(stringlength);
	    int stringend = fs + stringlength;
	    assert fs <= end;
	    assert stringend <= end;
	    // The same out-of-line marker as on writing. The range must be non-empty before its first
	    // byte is tested, and a marked value is always 8 bytes.
	    if (data[fs] == 0 && stringend > fs)
	    {
		assert (stringend - fs == 8);
		long stringId = getBigStringId(data, fs);
		return unpackBigString(getSession(), stringId);
	    }
	    else
	    {
		// An inline value occupies exactly the bytes from fs up to stringend.
		return Page.readUtf8(data, fs, stringend);
	    }
	}
    }

    /**
     * This method is called to get an optional String field of
     * this object.
     *
     * @return The String field this object may or may not have, or
     * null when this object has no such String field.
     **/

    String getStringField () { checkReadAuthority(); return readStringField(); }

    private void writeOptionalField (String value)
    {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
	int fo = 0;
	long wasBigString = 0;
	// Bit 0x80 of the first flag byte set means the optional field is absent. It is cleared
	// because a value is about to be written.
	if ((data[start + 1] & 0x80) != 0)
	{
	    data[start + 1] &= ~0x80;
	}
	else
	{
	    // skip the fields stored before this one
	    int fs = start;
	    fs += 3;
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);

	    if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    // The optional field lies after the string field, so the string field is skipped when its
	    // absent bit is 0.
	    if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    
	    fo = fs;

	    assert fo < end;

	    {
		int stringlength = unpackInt(data, fo);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = fo + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		if (data[stringstart] == 0 && stringlength > 0)
		{
		    assert stringlength == 8 : stringlength;
		    wasBigString = getBigStringId(data, stringstart);
		}
	    }
	}
	// For null, the absent bit is set and the old field bytes are removed.
	if (value == null)
	{		/* it is not String */
	    data[start + 1] |= 0x80;
	    // oldlen refers to length of packed length + data
	    if (oldlen != 0)
	    {
		// shrink the old, no longer needed part
		shrinkObject(data, slot, fo, oldlen);
	    }
	}
	else
	{
	    /* it is a String */
	    if (fo == 0)
	    {
		// skip the fields stored before this one
		int fs = start;
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		
		if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
				
		fo = fs;
	    }
	    int len = Page.utf8Length(value);
	    boolean bigString = false;
	    // This uses the same out-of-line threshold as the string field.
	    if (len > getPageSize()/10)
	    {
		bigString = true;
		len = 8;
	    }
	    int stringlength = len;
	    int stringlengthlength = packedIntLen(stringlength);
	    len += stringlengthlength;
	    if (len < oldlen)
	    {
		// shrink the no longer needed part
		shrinkObject(data, slot, fo, oldlen - len);
	    }
	    else if (len > oldlen)
	    {
		// As with the string field, a true result means the record is resolved again and fo is
		// rebuilt from its relative offset.
		if (enlarge(data, slot, fo, len - oldlen))
		{
		    // this change may have invalidaded slotpage and offset
		    int relative = fo - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();
		    offset = getOffset(data, slot);
		    start = Page.readUnsignedShort(data, offset);
		    end = Page.readUnsignedShort(data, offset - 2);
		    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		    if ((data[start]) <= -127)
		    {
			long refps = (data[start] == -128) ?
			    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		    }
		    fo = start + relative;
		}
	    }
	    packInt(data, fo, stringlength);
	    fo += stringlengthlength;
	    if (bigString)
	    {
		if (wasBigString != 0)
		{
		    repackBigString(getSession(), getOwnerId(), wasBigString, value);
		}
		else
		{
		    long stringId = packBigString(getSession(), getOwnerId(), value);
		    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
		}
	    }
	    else
	    {
		if (wasBigString != 0)
		{
		    deleteBigString(getSession(), getOwnerId(), wasBigString);
		    // this may have moved some things around...
		    data = slotpage.getDataReadWrite();
		}
		Page.writeUtf8(data, fo, value);
	    }
	}
    }

    void setOptionalField (String value) { checkWriteAuthority(); writeOptionalField (value); }
    /**
     * Skips checkWriteAuthority, unlike setOptionalField.
     */
    private void setOptionalFieldInternal (String value) { writeOptionalField (value); }
    
    private DocumentTypeImpl2 readReferenceField ()
    {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}
	// skip the fields stored before this one
	int fs = start;
	fs += 3;
	fs += packedLongLen(data, fs);
	fs += packedIntLen(data, fs);
	if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	fs += packedIntLen(data, fs);
	if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	fs += packedLongLen(data, fs);
	if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	// The reference lies after the optional field, so a present optional field is skipped too.
	if ((data[start + 1] & 0x80) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	assert fs < end;
	long d = unpackLong(data, fs);
	// A stored value of 0 means this object holds no reference.
	if (d == 0) 
	{
	    return null;
	}
	else
	{
	    // The reference is stored as a distance from this object's own page and slot, which is
	    // added back to get the target.
	    long diff = getRelDiff(d);
	    long id = getPageAndSlot() + diff;

	    Page idpage = getPageFromPS(id);
	    int idslot = getSlotFromPS(id);

	    return DocumentTypeImpl2.load(idpage, idslot);
	}
    }


    /**
     * This method is called to get a reference field of
     * this object.
     *
     * @return The reference field this object may or may not have, or
     * null when this object has no such reference field.
     **/

    DocumentTypeImpl2 getReferenceField () { checkReadAuthority(); return readReferenceField(); }
    /**
     * Skips checkReadAuthority, unlike getReferenceField.
     */
    private DocumentTypeImpl2 getReferenceFieldInternal () { return readReferenceField(); }
}
