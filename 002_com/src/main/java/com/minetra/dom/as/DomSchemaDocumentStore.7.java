package com.minetra.dom.as;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.versioning.Version;

/**
 * Persistent implementation of a schema document.
 */ 
abstract class DomSchemaDocumentStore extends DomDocument {

	/**
	 * Sets the version, with 'write' authority check.
	 */
	@Override
	protected void setVersionInternal(Version value)
	{
		checkWriteAuthority();

		setVersionInternalPrivate(value);
	}

	/**
	 * Sets the version without authority checks.
	 */
	@Override
	public void setVersionInternalUnprotected(Version value)
	{
		// No authority check is made here, so callers are responsible for any access control.
		setVersionInternalPrivate(value);
	}

	/**
	 * Returns the input encoding, with 'read' authority check.
	 */
	@Override
	protected String getInputEncodingInternal() 
	{
		checkReadAuthority();

		return getInputEncodingInternalPrivate();
	}	

    /**
     * Reads the input encoding from this record, following a forward if there is one. Returns null
     * when the field is absent.
     */
    private String getInputEncodingInternalPrivate() 
	{
		checkInterrupt();
		Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot entry holds the record start, and the two bytes before it hold the end. An
        // empty or inverted range raises error 104 naming the class, page id and slot.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            // Only -128 and -127 match. With -128 the target is this page-and-slot plus a relative
            // difference packed after the marker byte; otherwise it comes from getForwardedOid.
            // Only the asserts check the target record, and it is not followed further.
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The two bytes at offset 27 of the target page bound the slot numbers it holds.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        // Bit 64 of start+2 set means the input encoding is null and no bytes are stored for it.
        if ((data[start + 2] & 64) != 0) {
            return null;
        } else {    
            // Walks the fields in stored order after the 3 header bytes. Optional fields occur
            // only when their flag bit is clear, and string fields are skipped as prefix plus
            // content. The walk must match the one in the setter exactly.
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);         // Skip oid.
            pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);    // Skip document id.
            pos += packedLongLen(data, pos);    // Skip next sibling.
            pos += packedLongLen(data, pos);    // Skip first child.
            if ((data[start + 2] & 32) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 2] & 16) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);    // Skip attributes.
            pos += packedLongLen(data, pos);    // Skip id index key.
            pos += packedLongLen(data, pos);    // Skip local index key.
            pos += packedLongLen(data, pos);    // Skip nsp index key.
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);    // Skip nsp ref.
            if ((data[start + 1] & 4) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos); // Skip DTD.
            assert pos < end;
            // The prefix size is derived from the decoded length, which assumes the stored prefix
            // uses the shortest packing.
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert pos <= end;
            assert stringend <= end;
            // A first content byte of 0 with a nonzero length marks an 8-byte big string id. An
            // empty string is read inline even if the byte at pos happens to be 0.
            if (data[pos] == 0 && stringend > pos) {
                assert stringend - pos == 8;
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.unpackString(data, pos, stringend);
            }
        }
	}

    private String getInputEncodingInternalUnprotected() 
    {
        return getInputEncodingInternalPrivate();
    }

	/**
	 * Sets the input encoding, with 'write' authority check.
	 */
	@Override
	protected void setInputEncodingInternal(String value)
	{
		checkWriteAuthority();
		
		setInputEncodingInternalPrivate(value);
	}

    /**
     * Rewrites the input encoding in place. The record is shrunk or enlarged to fit, and a big
     * string is used when the value is long.
     */
    private void setInputEncodingInternalPrivate(String value) 
	{
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            // Only -128 and -127 match. With -128 the target is this page-and-slot plus a relative
            // difference packed after the marker byte; otherwise it comes from getForwardedOid.
            // The target page is fetched read-write as well.
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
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
        int fieldOffset = 0;
        long wasBigString = 0;
        if ((data[start + 2] & 64) != 0) {
            // The absent flag is cleared first and fieldOffset stays 0. If value is null the flag
            // is set again below, and oldlen 0 means nothing is shrunk. Otherwise the position is
            // computed afterwards and the field is inserted.
            data[start + 2] &= ~64;
        } else {
        	
	        {
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                
	            fieldOffset = pos;
	        }
            assert fieldOffset < end;
            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            // The field size counts the length prefix as well as the content.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The old big string id is kept so it can be repacked or deleted once the new value is
            // written.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] |= 64;
            // oldlen covers both the prefix and the content, so the whole field is cut out of the
            // record.
            if (oldlen != 0)
                shrinkObject(data, slot, fieldOffset, oldlen);
        } else {
        	// A fieldOffset of 0 means the field was absent and has not been located. A located
        	// field is never at 0, since the walk starts at start + 3.
        	if (fieldOffset == 0) {
	            int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                
                fieldOffset = pos;
        	}
            int len = Page.packedLength(value);
            boolean bigString = false;
            // Long values go out of the page as a big string, and only an 8-byte id is stored.
            // With a page size of 4096 the limit is 409, so a value packing to 410 bytes is stored
            // as a big string.
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // The record change is the difference in total field size, counting the length prefix.
            // For example, an old field of 10 bytes replaced by one of 6 shrinks the record by 4
            // at fieldOffset. The reverse grows it by 4.
            len += stringlengthlength;
            // Adjust size of record
            if (len < oldlen)
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            else if (len > oldlen) {
                // Enlarge object. It may have been relocated.
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    // Taken before start is re-read. After relocation the field keeps the same
                    // distance from the record start, so its new position is the new start plus
                    // this distance; the old fieldOffset would point into the previous page data.
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    // Check for forwarding, must be resolved.
                    if (data[start] <= (byte) -127) {
                        // The relocated record may itself be forwarded, so it is resolved the same
                        // way as on entry.
                        long refps = 
                        	data[start] == (byte) -128 
                        	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
                        		: getForwardedOid();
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
            packInt(data, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            if (bigString) {
                // Repacking reuses the id already stored at fieldOffset, so the page bytes after
                // the length prefix are left as they are.
                if (wasBigString != 0) {
                    // Repack the bigstring.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Pack a new bigstring.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The id is written through page data fetched after packBigString, not through
                    // data, the same way the delete path refetches.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Delete old bigstring.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Fetch the page data again after deleting the bigstring.
                    data = slotpage.getDataReadWrite();
                }
                // Pack string contents.
                Page.packString(data, fieldOffset, value);
            }
        }
	}
     
    private void setInputEncodingInternalUnprotected(String value) 
    {
        setInputEncodingInternalPrivate(value);
    }
	
	/**
	 * Returns the document URI, with 'read' authority check.
	 */
	@Override
	protected String getDocumentUriInternal() 
	{
		checkReadAuthority();

		return getDocumentUriInternalPrivate();
	}
	
	/**
	 * Reads the document URI from this record, following a forward if there is one. Returns null
	 * when the field is absent.
	 */
	private String getDocumentUriInternalPrivate() 
	{
		checkInterrupt();
		Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        // Bit 4 of start+2 set means the document URI is null and no bytes are stored for it.
        if ((data[start + 2] & 4) != 0) {
            return null;
        } else {    
            // Walks the fields in stored order after the 3 header bytes. Optional fields occur
            // only when their flag bit is clear, and string fields are skipped as prefix plus
            // content. The walk must match the one in the setter exactly.
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);         // Skip oid.
            pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);    // Skip document id.
            pos += packedLongLen(data, pos);    // Skip next sibling.
            pos += packedLongLen(data, pos);    // Skip first child.
            if ((data[start + 2] & 32) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 2] & 16) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);    // Skip attributes.
            pos += packedLongLen(data, pos);    // Skip id index key.
            pos += packedLongLen(data, pos);    // Skip local index key.
            pos += packedLongLen(data, pos);    // Skip nsp index key.
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);    // Skip nsp ref.
            if ((data[start + 1] & 4) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos); // Skip DTD.
            // The document URI follows the input encoding, whose bytes exist only while bit 64 of
            // start+2 is clear. This skip must agree with how the input encoding setter sets and
            // clears that bit.
            if ((data[start + 2] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            assert pos < end;
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert pos <= end;
            assert stringend <= end;
            // A first content byte of 0 with a nonzero length marks an 8-byte big string id. An
            // empty string is read inline even if the byte at pos happens to be 0.
            if (data[pos] == 0 && stringend > pos) {
                assert stringend - pos == 8;
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.unpackString(data, pos, stringend);
            }
        }
	}

    private String getDocumentUriInternalUnprotected() 
    {
        return getDocumentUriInternalPrivate();
    }
  
	/**
	 * Sets the document URI, with 'write' authority check.
	 */
	@Override
	protected void setDocumentUriInternal(String value) 
	{
		checkWriteAuthority();

		setDocumentUriInternalPrivate(value);
	}
    
    /**
     * Rewrites the document URI in place. The record is shrunk or enlarged to fit, and a big
     * string is used when the value is long.
     */
    private void setDocumentUriInternalPrivate(String value) 
	{
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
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
        int fieldOffset = 0;
        long wasBigString = 0;
        if ((data[start + 2] & 4) != 0) {
            // The absent flag is cleared first and fieldOffset stays 0. If value is null the flag
            // is set again below, and oldlen 0 means nothing is shrunk. Otherwise the position is
            // computed afterwards and the field is inserted.
            data[start + 2] &= ~4;
        } else {
        	
	        {
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                // The input encoding field lies before the URI only while bit 64 of start+2 is
                // clear, so it is skipped just in that case.
                if ((data[start + 2] & 64) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                
	            fieldOffset = pos;
	        }
            assert fieldOffset < end;
            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The old big string id is kept so it can be repacked or deleted once the new value is
            // written.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] |= 4;
            // oldlen covers both the prefix and the content, so the whole field is cut out of the
            // record.
            if (oldlen != 0)
                shrinkObject(data, slot, fieldOffset, oldlen);
        } else {
        	// A fieldOffset of 0 means the field was absent and has not been located. A located
        	// field is never at 0, since the walk starts at start + 3.
        	if (fieldOffset == 0) {
	            int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                if ((data[start + 2] & 64) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                
	            fieldOffset = pos;
        	}
            int len = Page.packedLength(value);
            boolean bigString = false;
            // Long values go out of the page as a big string, and only an 8-byte id is stored.
            // With a page size of 4096 the limit is 409, so a value packing to 410 bytes is stored
            // as a big string.
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // The record change is the difference in total field size, counting the length prefix.
            // For example, an old field of 10 bytes replaced by one of 6 shrinks the record by 4
            // at fieldOffset. The reverse grows it by 4.
            len += stringlengthlength;
            // Adjust size of record
            if (len < oldlen)
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            else if (len > oldlen) {
                // Enlarge object. It may have been relocated.
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    // Taken before start is re-read. After relocation the field keeps the same
                    // distance from the record start, so its new position is the new start plus
                    // this distance; the old fieldOffset would point into the previous page data.
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    // Check for forwarding, must be resolved.
                    if (data[start] <= (byte) -127) {
                        long refps = 
                        	data[start] == (byte) -128 
                        	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
                        		: getForwardedOid();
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
            packInt(data, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            if (bigString) {
                // Repacking reuses the id already stored at fieldOffset, so the page bytes after
                // the length prefix are left as they are.
                if (wasBigString != 0) {
                    // Repack the bigstring.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Pack a new bigstring.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The id is written through page data fetched after packBigString, not through
                    // data, the same way the delete path refetches.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Delete old bigstring.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Fetch the page data again after deleting the bigstring.
                    data = slotpage.getDataReadWrite();
                }
                // Pack string contents.
                Page.packString(data, fieldOffset, value);
            }
        }
	}
    
    private void setDocumentUriInternalUnprotected(String value) 
    {
        setDocumentUriInternalPrivate(value);
    }
}
