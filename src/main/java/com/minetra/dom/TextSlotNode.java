/*
 * Reads and writes three variable-length fields of a node record kept in a slotted page: a text
 * value, a relative reference to a child node and a relative reference to a parent. Each accessor
 * first resolves the record: it reads the slot's start and end offsets, follows a 0x80 or 0x81
 * marker to the record's real slot on another page, and then walks past the packed fields in front
 * of the wanted one, using flag bits in the record to tell which optional fields are present.
 * Writers resize the field in place with shrinkObject or enlarge, and resolve the record again
 * when enlarge reports that it moved. The getters and setters check read or write authority and
 * then delegate to private methods that do not, and the inner classes are steps run by the
 * stack-driven deserializer and serializer.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.DataStreamWriter;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

abstract class TextSlotNode extends SlotNode
{




    /**
     * Checks read authority first, then decodes the text through the inherited readStringValue2.
     */
    protected String getText()
    {
        checkReadAuthority();
        return readStringValue2();
    }
    

    /**
     * Same read as getText without the authority check.
     */
    private String readText()
    {
        return readStringValue2();
    }

    /**
     * Finds the string field, noting its old encoded length (oldlen) and any big-string id already
     * stored there, then either clears the field for null or resizes it and writes the new value
     * inline or as a big-string id. Offsets computed before a resize are only valid for the page
     * they were taken from, so after a move they are recomputed from the start of the record.
     */
    private void storeText( String value )
    {
        // note that this may cause big strings to be created
        Page slotpage = getPage();
        // The read-write buffer is taken because this method changes the record.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        // A slot whose end is not after its start holds no record, so error 104 is raised, naming
        // the class, page id and slot.
        if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // The comparison is on signed bytes: (byte)0x81 is -127, so only 0x80 (-128) and 0x81
        // (-127) pass. Either byte means the record's data lives in another slot, which is
        // resolved before any field is read.
        if ((data[start]) <= (byte)0x81)
        {
            long refps;
            // With 0x80, a packed relative distance follows the marker and is added to this node's
            // own page-and-slot. With 0x81, the forwarded oid gives the target directly.
            if ((data[start]) == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        // idno stays 0 unless the old value is a big-string reference. oldlen stays 0 when there
        // is no string, so the resize step below treats the field as newly inserted.
        long idno = 0;
        int fs, fo = 0, stringlength = 0, stringstart = 0, stringlengthlength = 0, oldlen =0;
        // The string field only exists when the record is not large and the searchable-flag bit
        // 0x20 (the "no string" flag) is clear.
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data,start)] & 0x20) == 0 ))
        {
            // Walks from the record start past the id, then past a packed long that is present
            // only when the record is not detached and ref-flag bit 0x40 is clear.
            fs = start;
            fs += getIdOffset( data, start );
            if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x40) == 0) fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            // When searchable bit 0x80 is clear, a length-prefixed block is present, and both its
            // prefix and its bytes are skipped. Bit 0x40 guards a second block of the same shape.
            if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x80) == 0  ))
            {
                int length = unpackInt(data, fs);
                fs += packedIntLen(data, fs);
                fs += length;
            }
            if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x40) == 0  ))
            {
                int length = unpackInt(data, fs);
                fs += packedIntLen(data, fs);
                fs += length;
            }
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            // Searchable bits 0x10 and 8 and ref-flag bit 0x20 each guard one optional packed
            // field. The seven packed longs after them are skipped without any condition.
            if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x10) == 0  )) fs += packedLongLen(data, fs);
            if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 8) == 0  )) fs += packedLongLen(data, fs);
            if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x20) == 0) fs += packedIntLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            // then a string or long, depending on stringtype
            fo = fs;
            assert( fo < end );
            // The field is a packed length followed by the payload. For example, a 1-byte prefix
            // with a 5-byte payload gives oldlen 6, which is the number of bytes the resize step
            // replaces.
            stringlength = unpackInt( data, fo );
            stringlengthlength = packedIntLen( stringlength );
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A non-empty payload whose first byte is zero holds an 8-byte big-string id instead
            // of inline text, as the assertion expects.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8:""+stringlength;
                idno = getBigStringId(data, stringstart);
            }
        }
        else
        {
            // No string is stored here. If needsSearchableCopy returns true, the record is
            // resolved again from getPage(), so that the flag write below lands on the record's
            // current location.
            if ( needsSearchableCopy() )
            {
                // new slotpage
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );
                if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if ((data[start]) <= (byte)0x81)
                {
                    long refps;
                    if ((data[start]) == (byte)0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );
                    assert end > start;
                }
            }
            // clear the "no string" flag
            data[ start + getSearchableOffset(data, start) ] &= ~0x20;
        }
        // For null, the "no string" flag is set again, the old field bytes are removed if there
        // were any, and a stored big string is deleted. When no string existed, nothing is shrunk.
        if ( value == null )
        {
            data[ start + getSearchableOffset(data, start) ] |= 0x20;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (idno != 0L)
            {
                // there was a bigstring
                deleteBigString(getSession(), getOwnerId(), idno);
            }
            return;
        }
        // fo is still 0 only when no string field existed. The same walk is repeated to find the
        // offset where the new field will be inserted.
        if (fo == 0)
        {
            fs = start;
            fs += getIdOffset( data, start );
            if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x40) == 0) fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x80) == 0  ))
            {
                int length = unpackInt(data, fs);
                fs += packedIntLen(data, fs);
                fs += length;
            }
            if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x40) == 0  ))
            {
                int length = unpackInt(data, fs);
                fs += packedIntLen(data, fs);
                fs += length;
            }
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x10) == 0  )) fs += packedLongLen(data, fs);
            if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 8) == 0  )) fs += packedLongLen(data, fs);
            if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x20) == 0) fs += packedIntLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            fs+=packedLongLen(data, fs);
            // then a string or long, depending on stringtype
            fo = fs;
        }
        
        // Values whose encoded length is above a quarter of the page size go out of line. With a
        // 4096-byte page, 1024 encoded bytes stay inline, while 1025 become a big string whose
        // slot field holds only an 8-byte id.
        int len = Page.encodedLength( value );
        boolean bigString = false;
        if ( len > getPageSize()/4 )
        {
            bigString = true;
            len = 8;
        }
        stringlength = len;
        stringlengthlength = packedIntLen( stringlength );

        len += stringlengthlength;

        // len now counts the prefix plus the payload. Only the difference from oldlen is shrunk or
        // inserted at fo, so the fields after it keep their contents.
        if ( len < oldlen )
        {
            // it is now smaller
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else
        {
            // it is now bigger
            if ( len > oldlen )
            {
                // enlarge returning true means the record now sits in another page. The offset of
                // the field from the record start is kept in relative, and the record is resolved
                // again through the same 0x80/0x81 rule.
                if ( enlarge(data, slot, fo, len - oldlen) )
                {
                    // in a different page now. Old pointers are now invalid
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );
                    if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start]) <= (byte)0x81)
                    {
                        long refps;
                        if ((data[start]) == (byte)0x80) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
                        } else {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
                        offset = getOffset( data, slot );
                        start = Page.readUnsignedShort( data, offset );
                        end = Page.readUnsignedShort( data, offset - 2);
                        assert end > start;
                    }
                    // The field's new position is the relocated record start plus its old distance
                    // from the start.
                    fo = start + relative;
                }
            }
        }
        // fo may have changed
        // now copy the string contents
        packInt( data, fo, stringlength );
        // fo now points past the length prefix, at the payload.
        fo+= stringlengthlength;
        if ( bigString )
        {
            // An existing big string is rewritten under the same id. The slot field then keeps its
            // 8-byte size, so no resize took place above.
            if ( idno != 0L )
            {
                // there exists a big string already
                repackBigString( getSession(), getOwnerId(), idno, value );
            }
            else
            {
                // A new big string is stored, and its id is written at the payload offset in the
                // slot page's read-write buffer.
                idno = packBigString( getSession(), getOwnerId(), value );
                setBigStringId( slotpage.getDataReadWrite(), fo, idno );
            }
        }
        else
        {
            // Going from a big string to inline text deletes the out-of-line copy first, then
            // fetches the buffer again before writing.
            if (idno != 0L)
            {
                // there was a bigstring
                deleteBigString(getSession(), getOwnerId(), idno);
                // refetch data for writing
                data = slotpage.getDataReadWrite();
            }
            // we know it is going to fit...
            Page.writeString( data, fo, value );
        }
    }
    

    /**
     * The public write path: checks write authority before storing.
     */
    protected void setText( String text )
    {
        checkWriteAuthority();
        storeText(  text );
    }


    /**
     * Stores text without the authority check.
     */
    private void storeTextDirect( String text )
    {
        storeText(text);
    }
    
    /**
     * Resolves the record the same way as storeText, using the read-only buffer. It skips the
     * string field too when the "no string" bit is clear, then reads the packed child reference.
     */
    private VersionNode readChildRef2()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start]) <= (byte)0x81)
        {
            long refps;
            if ((data[start]) == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += getIdOffset( data, start );
        if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x40) == 0) fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x80) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x40) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x10) == 0  )) fs += packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 8) == 0  )) fs += packedLongLen(data, fs);
        if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x20) == 0) fs += packedIntLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x20) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        assert fs < end;
        // A stored 0 encodes "no child". Any other value is turned into a signed distance by
        // getRelDiff and added to this node's page-and-slot to find the child's slot.
        long d = unpackLong( data, fs );
        if (d == 0) return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS( id );
        int idslot = getSlotFromPS( id );
        return VersionNode.fromPageSlot(idpage, idslot);
    }
    
    
    /**
     * Checks read authority, then reads the child reference.
     */
    VersionNode getChildRef2()
    {
        checkReadAuthority();

        return readChildRef2();
    }

    /**
     * Reads the child reference without the authority check.
     */
    private VersionNode readChildRefDirect()
    {
        return readChildRef2();
    }


    /**
     * Reaches the child-reference field with the same walk as readChildRef2, then replaces its
     * packed value. The resize and relocation handling match storeText.
     */
    private void storeChildRef( VersionNode newChild )
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start]) <= (byte)0x81)
        {
            long refps;
            if ((data[start]) == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += getIdOffset( data, start );
        if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x40) == 0) fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x80) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x40) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x10) == 0  )) fs += packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 8) == 0  )) fs += packedLongLen(data, fs);
        if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x20) == 0) fs += packedIntLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x20) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        // now pointing at relative pointer
        int fo = fs;
        assert fo < end;
        // oldlen is the byte count of the packed value now stored, so only the size difference is
        // shrunk or inserted.
        int oldlen = packedLongLen(data, fo);

        long d;
        // Null is written as 0, which readChildRef2 turns back into null. A real child is stored
        // as its distance from this node, and the assertion keeps that distance from being 0.
        if (newChild == null)
        {
            d = 0L;
        }
        else
        {
            long diff = newChild.getPageAndSlot() - getPageAndSlot();
            assert diff != 0:""+diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen)
        {
            // it is now smaller
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else
        {
            // it is now bigger
            if (len > oldlen)
            {
                // If the record moved while growing, fo is rebuilt from the new record start plus
                // its previous offset within the record, as in storeText.
                if (enlarge(data, slot, fo, len - oldlen))
                {
                    // in a different page now. Old pointers are now invalid
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );
                    if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start]) <= (byte)0x81 )
                    {
                        long refps;
                        if ((data[start]) == (byte)0x80) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
                        } else {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
                        offset = getOffset( data, slot );
                        start = Page.readUnsignedShort( data, offset );
                        end = Page.readUnsignedShort( data, offset - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
        }
        // now write the relative pointer
        packLong( data, fo, d );
    }
    

    /**
     * Checks write authority, then stores the child reference.
     */
    void setChildRef( VersionNode newChild )
    {
        checkWriteAuthority();
        storeChildRef( newChild );
    }

    /**
     * Stores the child reference without the authority check. ChildRefDeserializeFrame uses it to
     * restore a child read from a stream.
     */
    private void storeChildRefDirect( VersionNode newChild )
    {
        storeChildRef( newChild );
    }

    /**
     * Returns null for large records and for records whose searchable bit 4 is set. Otherwise it
     * skips every field up to and including the child reference and decodes the parent's relative
     * position.
     */
    private PageSlotText readParentRef()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start]) <= (byte)0x81)
        {
            long refps;
            if ((data[start]) == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( data, 27) : ""+slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        // This early exit means a record with bit 4 set has no parent field to read.
        if ( isLarge(data, start)  || ( (data[start+getSearchableOffset(data, start)] & 4) != 0  ) ) return null;
        int fs = start;
        fs += getIdOffset( data, start );
        if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x40) == 0) fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x80) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        if ( !isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x40) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x10) == 0  )) fs += packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 8) == 0  )) fs += packedLongLen(data, fs);
        if (!isDetached(data, start) && (data[start+getRefFlagOffset(data,start)] & 0x20) == 0) fs += packedIntLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        fs+=packedLongLen(data, fs);
        if (!isLarge(data, start)  && ( (data[start+getSearchableOffset(data, start)] & 0x20) == 0  ))
        {
            int length = unpackInt(data, fs);
            fs += packedIntLen(data, fs);
            fs += length;
        }
        // Skips the child reference, because the parent field comes right after it.
        fs+= packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong( data, fs );
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS( id );
        int idslot = getSlotFromPS( id );
        return PageSlotText.fromPageSlot(idpage, idslot);
    }
    
    
    /**
     * Checks read authority, then reads the parent reference.
     */
    PageSlotText getParentRef()
    {
        checkReadAuthority();

        return readParentRef();
    }

    

    /**
     * Reads the parent reference without the authority check.
     */
    private PageSlotText readParentRefDirect()
    {

        return readParentRef();
    }
    
    /**
     * The last deserialization step for a node: applies the owner reference read earlier, if one
     * was read, then runs post-processing and the owner's fields, and pops the owner so later
     * steps work on the enclosing object.
     */
    private class DeserializeBlockFrame extends DeserializeStep
    {
        DeserializeBlockFrame(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack)
        {
            super(stack);
            entry = value;
            this.flags = flags;
            this.bytePos = bytepos;
        }        
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // A null entry means no parent was present in the stream, so the owner reference is
            // left as it is.
            if( entry != null )
            {
                setOwnerRefInternal(entry);
            }
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            // Returning the saved stack hands control back to the frame below this one.
            deserializer.popOwner();
            return stack;
        }   
        private final PageSlotText entry;
        private final byte[] flags;
        private final int[] bytePos;
    }

    /**
     * Restores the child reference, then reads the parent. Frames are pushed in reverse order of
     * running: the DeserializeHead is pushed first so it runs only after the parent value's own
     * ObjectDeserializeStep has finished.
     */
    private class ChildRefDeserializeFrame extends DeserializeStep
    {
        ChildRefDeserializeFrame(VersionNode value, byte[] flags, int[] bytepos, DeserializeStep stack)
        {
            super(stack);
            childRef = value;
            this.flags = flags;
            this.bytePos = bytepos;
        }        
        @Override
        protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException
        {
            if (childRef != null)
            {
                // A null child is skipped rather than stored, which leaves the field as it is.
                storeChildRefDirect(childRef);
            }
            // When bit 4 of the flag byte at bytePos[1] is set, no type byte follows in the
            // stream, and a head frame with a null value is pushed instead.
            if ((flags[bytePos[1]] & 4)==0)
            {
                int type = s.readByte();
                // -128 marks an absent value
                if (type == -128)
                {
                    stack = new DeserializeHead(null,flags,bytePos, stack);
                }
                else
                {
                    // The parent object is created from the type byte just read. Its contents are
                    // filled by the ObjectDeserializeStep pushed above it.
                    PageSlotText value = PageSlotText.create(null,0,type);
                    stack = new DeserializeHead(value,flags,bytePos,stack);
                    // runs first: deserializes value
                    stack = new ObjectDeserializeStep(value,stack);
                }
            }
            else
            {
                stack = new DeserializeHead(null,flags,bytePos,stack);
            }
            return stack;
        }          
        private final VersionNode childRef;
        private final byte[] flags;
        private final int[] bytePos;
    }
    
    /**
     * The final serialization step for a node: writes the post-processed data and then the owner's
     * fields to the stream, and returns the stack below unchanged.
     */
    private class FinishSerialize extends PageSlotBase
    {
        FinishSerialize(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }
        @Override
        protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException
        {
            slotPage.getDataReadOnly();
            serializePostProcess(s);
            serializeOwnerFields(s);
            return stack;
        }
    }
}
