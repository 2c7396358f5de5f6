package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Node whose description and node references live in one slotted page record. Each accessor first
 * resolves the record and follows a redirect when the first byte asks for one. It then walks the
 * packed fields in this order: the data part, a packed long, a packed int, an optional
 * length-prefixed field, the optional description, then the first, second and third references.
 * Changing one field's encoding shifts every later field's offset, so every walker here must
 * change with it.
 */
abstract class SlotBackedNode extends DomLibrary {

    // Get node description.
    @Override
    public String getDescription() {
        // The authority check runs before the record is read, so a denied caller never reaches the
        // page.
        checkReadAuthority();
        return loadDescription();
    }

    // Description without authority check.
    private String peekDescription() {
        // Same read as getDescription, but checkReadAuthority is skipped.
        return loadDescription();
    }
    
    // Set (or remove) the description text.

    private void writeDescription( String description )
    {
        // The offset table entry at os holds the record start, and the entry two bytes before it
        // holds the record end. Both are unsigned shorts.
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadWrite();
        int slot = getSlot();
        int os = getOffset(objs, slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        // A record whose end is not past its start fails with error 104, naming the class, page
        // and slot.
        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        // A first byte of -128 or -127 marks a redirected record. For -128 a packed relative
        // offset follows; -127 uses the forwarded oid. All later offsets are taken on the target
        // page.
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                // The offset is relative to this node's own page-and-slot, not to the page just
                // read.
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }
        int len = 0;
        
        int textstart = 0;
        long wasBigString = 0;
        
        // Bit 0x20 in the flags byte marks the description as absent, and a null field counts as
        // absent too. An absent description takes no bytes, so len stays 0 and textstart stays 0.
        boolean removed = isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0;
        if (removed)
        {
            // The record is resolved again, redirects included, so the absent bit is cleared in
            // the copy that is current now.
            if (hasPendingValue())
            {
                // re-read slot info after pending
                oldpage = getPage();
                objs = oldpage.getDataReadWrite();
                slot = getSlot();
                os = getOffset(objs, slot);
                stringfstart = Page.readUnsignedShort(objs, os);
                end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                byte ind = objs[stringfstart];
                if( ind <= -127 )
                {
                    long refps;
                    if( ind==-128 )
                    {
                        // backward ref
                        long offs = unpackLong(objs, stringfstart+1);
                        offs = getRelDiff(offs);
                        refps = getPageAndSlot() + offs;
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    oldpage = getPageFromPS(refps);
                    objs = oldpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(objs, 27): slot;
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                    assert end > stringfstart;
                }
            }
            // The absent bit is cleared even when description is null; the null branch below sets
            // it again.
            objs[stringfstart+getFlagsOffset(objs, stringfstart)] &= ~0x20;
        }
        else
        {
            // start of description field
            int fs = stringfstart;
            fs+= getDataOffset(objs,stringfstart);
            
            fs+= packedLongLen(objs, fs);

            fs+= packedIntLen(objs, fs);

            // The optional field before the description exists only when the record is non-null
            // and bit 0x40 is clear. It is skipped as its packed length plus that many bytes.
            if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
                fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
            }
            
            // start of the length-prefixed string
            textstart= fs;

            assert textstart < end;
            
            // len covers the length prefix plus the content, e.g. 5 content bytes with a 1-byte
            // prefix give len 6. Any resize below is measured against it.
            int oldlen = unpackInt(objs, textstart);
            int gotlen = packedIntLen(oldlen);
            int stringstart = textstart + gotlen;
            len = gotlen + oldlen;
            assert oldlen >= 0;
            assert stringstart <= end;
            // A first content byte of 0 with a nonzero length means the content is an 8-byte
            // big-string id, not text. The id is kept so the stored string can be rewritten or
            // deleted.
            if( objs[stringstart]==0 && oldlen > 0 )
            {
                assert oldlen==8: oldlen;
                wasBigString = getBigStringId(objs, stringstart);
            }
        }

        // remove string value
        if (description == null) {
            // With the absent bit set, every reader skips the field. Its bytes are then removed so
            // the references that follow move up.
            objs[stringfstart+getFlagsOffset(objs, stringfstart)] |= 0x20;
            // Remove value field
            if( len != 0 ) shrinkObject(objs, slot, textstart, len);
        } else {
            // textstart 0 means the field was absent, so its position is found with the same walk
            // used above.
            if (textstart == 0) {
                // No value field yet: locate where it goes
                int fs = stringfstart;
                fs+= getDataOffset(objs,stringfstart);
                fs+= packedLongLen(objs, fs);
                fs+= packedIntLen(objs, fs);
                if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
                    fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
                }
                textstart= fs;
            }
            
            int utflen = Page.encodedLength(description);
            
            boolean bigString = false;
            // Text longer than a fifth of the page size is stored outside the record, e.g. with a
            // 4096-byte page anything over 819 encoded bytes. Only its 8-byte id stays in place.
            if( utflen > getPageSize()/5 )
            {
                // too big to store in the object: store it separately and keep its 8-byte id in place of the text.
                bigString = true;
                utflen = 8;
            }
            
            // stringfilledstart is the content length written as the prefix. utflen then becomes
            // prefix plus content, so it can be compared with len.
            int stringfilledstart = utflen;
            int tmplen = packedIntLen(stringfilledstart);
            
            utflen+= tmplen;
            
            if (utflen < len) { // Make a smaller object
                shrinkObject(objs, slot, textstart, len - utflen);
            } else if (utflen > len) { // Make a bigger object
                    
                // Now try to enlarge. If moved to another page, data pointer has changed.
                if( enlarge(objs, slot, textstart, utflen-len) )
                {
                    // enlarge returned true, so the record moved and objs, slot and the offsets
                    // are stale. The field's distance from the record start is kept to rebuild
                    // textstart at the new location.
                    int tmpNewOffset = textstart - stringfstart;	// offset of the field within the object
                    // get pointers to the new page
                    oldpage = getPage();
                    objs = oldpage.getDataReadWrite();
                    slot = getSlot();
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                    if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    byte ind = objs[stringfstart];
                    if( ind <= -127 )
                    {
                        long refps;
                        if( ind==-128 )
                        {
                            // backward ref
                            long offs = unpackLong(objs, stringfstart+1);
                            offs = getRelDiff(offs);
                            refps = getPageAndSlot() + offs;
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        oldpage = getPageFromPS(refps);
                        objs = oldpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(objs, 27): slot;
                        os = getOffset(objs, slot);
                        stringfstart = Page.readUnsignedShort(objs, os);
                        end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                        assert end > stringfstart;
                    }
                    textstart = stringfstart + tmpNewOffset;
                }
                
            }
            // The prefix is written first, then textstart moves past it to where the text or the
            // id goes.
            packInt(objs, textstart, stringfilledstart);
            textstart+= tmplen;


            if( bigString )
            {
                // An existing big string is rewritten under its old id, so the 8 bytes in the
                // record stay as they are.
                if( wasBigString!=0 )
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, description);
                }
                else
                {
                    long bigStringId = packBigString(getSession(), getOwnerId(), description);

                    // A new id fills the 8 bytes reserved after the prefix.
                    setBigStringId(oldpage.getDataReadWrite(), textstart, bigStringId);
                }
            }
            else
            {
                if( wasBigString!=0 )
                {
                    // Switching from a big string to inline text frees the separately stored
                    // string.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // objs is fetched again after deleteBigString, before the text overwrites the
                    // bytes that held the old id.
                    objs = oldpage.getDataReadWrite();
                }
                Page.writeString(objs, textstart, description);
            }
        }
    }

    // Set (or remove) the description text.
    @Override
    public void setDescription( String description ) {
        checkWriteAuthority();
        writeDescription(description);
    }

    // Set (or remove) the description text unchecked.

    private void setDescriptionUnchecked(String description) {
        writeDescription(description);
    }
 
    /**
     * Reads the first node reference, which follows the description. Returns null when the stored
     * offset is 0.
     */
    private DomLibrary readNodeRef() {
        checkInterrupt();
        
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadOnly();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator= objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        
        // The description is skipped only when present. An absent one leaves no bytes, so the
        // reference then starts right after the optional field.
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip description string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        
        // Now the node ref.
        assert fs < end;

        // References are stored as packed offsets from this node's page-and-slot, and 0 means no
        // reference.
        long d = unpackLong(objs, fs);
        if(d==0)
        {
            return null;
        }	
        else
        {
            d = getRelDiff(d);
        }
        long id = getPageAndSlot() + d;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.load(idpage, idslot);
    }

    // Return the reference to some other Node, if any
    @Override
    public DomLibrary getReferencedNode()
    {
        checkReadAuthority();
        return readNodeRef();
    }

    // Return the reference, or null if missing; no checks.
    @Override
    public DomLibrary peekReferencedNode()
    {
        return readNodeRef();
    }

    //set reference to some other node.

    private void writeNodeRef(DomLibrary r) {
        // Writes the first reference as a packed offset from this node, resizing the record in
        // place when the encoded width changes. A null r stores 0.
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadWrite();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

	  
        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs+= getDataOffset(objs,stringfstart);
        fs+= packedLongLen(objs, fs);
        fs+= packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }

        // Now the node ref.
        int fo = fs;

        assert fo < end;

        // A packed offset's width depends on its value, so the old width decides whether the
        // record shrinks or grows.
        int oldlen = packedLongLen(objs, fo);
        
        long d;
        if(r==null)
        {
            d=0;
        }
        else
        {	d = r.getPageAndSlot() - getPageAndSlot();
            // A self-reference would encode as 0 and read back as null.
            assert d != 0: d;	// Quick check for self-reference
            d = getAbsDiff(d);
        }
        int len=packedLongLen(d);
        // The resize happens at fo, so the references after it shift together with the rest of the
        // record.
        if (len < oldlen) { // Make a smaller object
            shrinkObject(objs, slot, fo, oldlen-len);
        } else if (len > oldlen) { // Make larger object
            // enlarge
            if( enlarge(objs, slot, fo, len-oldlen) )
            {
                // If enlarge moved the record, fo is rebuilt from its distance to the record
                // start.
                int tmpNewOffset = fo - stringfstart;
                oldpage = getPage();
                objs = oldpage.getDataReadWrite();
                slot = getSlot();
                os = getOffset(objs, slot);
                stringfstart = Page.readUnsignedShort(objs, os);
                end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                byte ind = objs[stringfstart];
                if( ind <= -127 )
                {
                    long refps;
                    if( ind==-128 )
                    {
                        // backward ref
                        long offs = unpackLong(objs, stringfstart+1);
                        offs = getRelDiff(offs);
                        refps = getPageAndSlot() + offs;
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    oldpage = getPageFromPS(refps);
                    objs = oldpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(objs, 27): slot;
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                    assert end > stringfstart;
                }
                fo = stringfstart + tmpNewOffset;
            }
        }
        // The space at fo now matches packedLongLen(d), so the new value overwrites exactly the
        // old field.
        packLong(objs, fo, d);
    }	

    @Override
    protected void setReference(DomLibrary r) {
        checkWriteAuthority();
        writeNodeRef(r);
    }
    
    @Override
    public void setReferenceUnchecked(DomLibrary d) {
        writeNodeRef(d);	  
    }
 
    /**
     * Second reference: the same walk, then the first reference is skipped by its packed width.
     * Offset 0 gives null.
     */
    private DomLibrary readSecondNodeRef() {
        checkInterrupt();
        
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadOnly();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }

        // Skip the first node ref.
        fs+=packedLongLen(objs,fs);
        assert fs < end;
        long d = unpackLong(objs, fs);
        if(d==0)
        {
            return null;
        }
        else
        {
            d = getRelDiff(d);
        }
        long id = getPageAndSlot() + d;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.load(idpage, idslot);
    }

    private DomLibrary readSecondNodeRefChecked() {
        checkReadAuthority();
        return readSecondNodeRef();
    }
    
    @Override
    protected DomLibrary peekSecondNodeRef() {
        return readSecondNodeRef();
    }

    //set second reference to some other node.

    private void writeSecondNodeRef(DomLibrary r) {
        // Writes the second reference, with the same rules as writeNodeRef: null stores 0, and the
        // record is resized at the field when the width changes.
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadWrite();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

	  
        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        
        // Now the first node ref. Skip that too
        fs+=packedLongLen(objs,fs);
        
        // and finally the second node ref.
        int fo= fs;
        assert fo < end;

        // The old width is measured here, after both the description and the first reference have
        // been skipped.
        int oldlen = packedLongLen(objs, fo);
        
        long d;
        if(r==null)
        {
            d=0;
        }
        else
        {	d = r.getPageAndSlot() - getPageAndSlot();
            // A self-reference would encode as 0 and read back as null.
            assert d != 0: d;	// Quick check for self-reference
            d = getAbsDiff(d);
        }
        int len=packedLongLen(d);
        if (len < oldlen) { // Make a smaller object
            shrinkObject(objs, slot, fo, oldlen-len);
        } else if (len > oldlen) { // Make larger object
            // enlarge
            if( enlarge(objs, slot, fo, len-oldlen) )
            {
                // If enlarge moved the record, fo is rebuilt from its distance to the record
                // start.
                int tmpNewOffset = fo - stringfstart;
                oldpage = getPage();
                objs = oldpage.getDataReadWrite();
                slot = getSlot();
                os = getOffset(objs, slot);
                stringfstart = Page.readUnsignedShort(objs, os);
                end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                byte ind = objs[stringfstart];
                if( ind <= -127 )
                {
                    long refps;
                    if( ind==-128 )
                    {
                        // backward ref
                        long offs = unpackLong(objs, stringfstart+1);
                        offs = getRelDiff(offs);
                        refps = getPageAndSlot() + offs;
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    oldpage = getPageFromPS(refps);
                    objs = oldpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(objs, 27): slot;
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                    assert end > stringfstart;
                }
                fo = stringfstart + tmpNewOffset;
            }
        }
        packLong(objs, fo, d);
    }	


    // Set second reference after the write authority check.
    @Override
    public void setSecondReference(DomLibrary d) {
        checkWriteAuthority();
        writeSecondNodeRef(d);
    }
    
    private void setSecondReferenceUnchecked(DomLibrary d) {
        writeSecondNodeRef(d);	  
    }
  
    /**
     * The third reference sits after the first two and is loaded as a LibraryContextNode. Offset 0
     * gives null.
     */
    private LibraryContextNode readThirdNodeRef() {
        checkInterrupt();
        
        Page oldpage = getPage();
        byte[] objs = oldpage.getDataReadOnly();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps ;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }

        // Skip the first and second node refs.
        fs+=packedLongLen(objs,fs);
        // The second reference is skipped by its own packed width, which may differ from the
        // first's.
        fs+=packedLongLen(objs,fs);
        assert fs < end;
        long d = unpackLong(objs, fs);
        if(d==0)
        {
            return null;
        }
        else
        {
            d = getRelDiff(d);
        }
        long id = getPageAndSlot() + d;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContextNode.load(idpage,idslot);
    }

    @Override
    public LibraryContextNode getThirdNodeRef() {
        checkReadAuthority();
        return readThirdNodeRef();
    }
    
    @Override
    protected LibraryContextNode peekThirdNodeRef() {
        return readThirdNodeRef();	  
    }
    

    /**
     * Last deserialization step for a record. It links the owner, reads the description when
     * flagged, runs post-processing and the owner fields, and only then pops the owner, so every
     * field is read while this owner is current.
     */
    private class DeserializeFinisher extends com.minetra.core.DeserializeStep {
        private final PageSlotText owner;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFinisher(PageSlotText owner, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep next) {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep next) throws IOException {
            if (owner != null) {
                updateReference(owner);
            }

            // Bit 0x80 set means no description was written, so no string is read.
            if ((flags[bytePos[1]]&0x80) == 0) {
                // read the string field
                String m_description = deserializer.readString();
                setInternalName(m_description);
                
            }
            
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);

            deserializer.popOwner();
            
            return next;
        }
    }

    /**
     * Deserialization step that links the owner and then decides whether a message object precedes
     * the reference reader.
     */
    private class ChildDeserializeStep extends com.minetra.core.DeserializeStep {
        private final VersionNode owner;
        private final byte[] flags;
        private final int[] bytePos;

        ChildDeserializeStep(VersionNode owner, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep next) {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep next) throws IOException {
            if (owner != null) {
                setRefUnchecked(owner);
            }

            // With bit 2 clear, a marker byte follows; -128 in that byte means no message.
            if ((flags[bytePos[1]]&2) == 0) {
                int byt = deserializer.readByte();
                if (byt == -128) {
                    next = new CbRefReader(null, flags, bytePos, next);
                }
                else {
                    // The message is created from the byte, and its ObjectDeserializeStep is
                    // returned ahead of the CbRefReader, so the message is read before the
                    // reference reader runs.
                    PageSlotText message = PageSlotText.create(null, 0, byt);
                    next = new CbRefReader(message, flags, bytePos, next);
                    next = new com.minetra.core.ObjectDeserializeStep(message, next);
                }
            }
            else {
                // With bit 2 set, no marker byte was written, so nothing is read before the
                // reference reader.
                next = new CbRefReader(null, flags, bytePos, next);
            }

            return next;
        }
    }

    /**
     * Serializes the description field at freeSlots, then the post-process and owner fields. A
     * null field or bit 0x80 means nothing is written for the description.
     */
    private class SerializeFrame extends com.minetra.core.PageSlotBase {
        SerializeFrame(com.minetra.kernel.Page slotPage, int start, int end, int freeSlots, com.minetra.core.SerialFrame next) {
            super(slotPage, start, end, freeSlots, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame next) throws IOException {
            byte[] a = slotPage.getDataReadOnly();

            if (!(isNullField(a, start) || (a[start+getFlagsOffset(a, start)]&0x80) != 0)) {
                int len = end - freeSlots;
                assert freeSlots <= end; 
                // Same marker as in writeDescription: a leading 0 with length 8 is a big-string
                // id. The stored string is streamed in its place, not the 8 id bytes.
                if (a[freeSlots] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(a, freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                }
                else {
                    serializer.writeUtf8Bytes(a, freeSlots, len);
                }
                // freeSlots moves past the field, so later steps start after it.
                freeSlots += len;
            }

            serializePostProcess(serializer);
            serializeOwnerFields(serializer);

            return next;
        }
    }
}
