package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

abstract class StoredNode2 extends NodeBase
{
  
    /**
     * First step of a chain. Each step stores the value the previous step read, then reads the
     * next one.
     */
    private class PermissionStep extends DeserializeStep
    {
        private final PermissionEntry permissions;
        private final byte[] flags;
        PermissionStep( PermissionEntry value, byte[] flags, DeserializeStep stack )
        {
            super( stack );
            this.permissions = value;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep advance( Deserializer deserializer,
                                           DeserializeStep stack )
            throws IOException
        {
            // The permissions read by the earlier step are applied before the next value is read.
            if ( permissions != null ) {
                setPermissionsInternalUnprotected(permissions);
            }
            int type = deserializer.readByte();

            if ( type == -128 ) {
                // A type byte of -128 means no object follows in the stream.
                stack = new IdFrame( null, flags, stack );
            } else {
                ChildIndexNode value = ChildIndexNode.create( null, 0, type );
                // The consumer is pushed before the object step, so the object is fully read
                // before IdFrame receives it.
                stack = new IdFrame( value, flags, stack );
                stack = new DeserializeObjectStep( value, stack );
            }
            return stack;
        }        
    } //  PermissionStep

    private class BigValueStage extends DeserializeStep
    {
        private final VersionListNode firstRef;
        private final byte[] flags;
        BigValueStage( VersionListNode firstRef,
                       byte[] flags,
                       DeserializeStep stack )
        {
            super( stack );
            this.firstRef = firstRef;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep advance( Deserializer deserializer,
                                           DeserializeStep stack )
            throws IOException
        {
            if ( firstRef != null ) {
                writeReferenceDirect( firstRef );
            }
            // When a bit of flags[1] is set, nothing was written for that value, so no type byte
            // is read. Bit 2 governs this value, bit 1 the next one, and 0x80 the string.
            if ( ( flags[1] & 2 ) == 0 ) {
                int type = deserializer.readByte();
                if ( type == -128 ) {
                    stack = new SecondRefStep( null, flags, stack );
                } else {
                    BackLink value = BackLink.create( null, 0, type );
                    stack = new SecondRefStep( value, flags, stack );
                    stack = new DeserializeObjectStep( value, stack );
                }
            } else {
                stack = new SecondRefStep( null, flags, stack );
            }
            return stack;
        }
        
    } //  BigValueStage
    
    private class SecondRefStep extends DeserializeStep
    {
        private final BackLink pendingType;
        private final byte[] flags;
        SecondRefStep( BackLink pendingType,
                       byte[] flags,
                       DeserializeStep stack )
        {
            super( stack );
            this.pendingType = pendingType;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep advance( Deserializer deserializer,
                                           DeserializeStep stack )
            throws IOException
        {
            if ( pendingType != null ) {
                writeOwnerRefDirect( pendingType );
            }
            if ( ( flags[1] & 1 ) == 0 ) {
                int type = deserializer.readByte();
                if ( type == -128 ) {
                    stack = new FinishStep( null, flags, stack );
                } else {
                    BackLink value = BackLink.create( null, 0, type );
                    stack = new FinishStep( value, flags, stack );
                    stack = new DeserializeObjectStep( value, stack );
                }
            } else {
                stack = new FinishStep( null, flags, stack );
            }
            return stack;
        }
    }

    /**
     * Last step of the chain. It stores the final reference and the string, then finishes the
     * node.
     */
    private class FinishStep extends DeserializeStep
    {
        private final BackLink content;
        private final byte[] flags;
        FinishStep( BackLink content,
                    byte[] flags,
                       DeserializeStep stack )
        {
            super( stack );
            this.content = content;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep advance( Deserializer deserializer,
                                           DeserializeStep stack )
            throws IOException
        {
            if ( content != null ) {
                // The unchecked writer is used here, so loading skips the write authority check.
                writeReferenceUnchecked( content );
            }            
            // When the 0x80 bit is set, no string is in the stream and the node keeps its string
            // absent.
            if ( ( flags[1] & 0x80 ) == 0 ) {
                String value = deserializer.readString();
                writeStringUnchecked( value );
            }

            // These reads follow the string to match the stream order. popOwner comes only after
            // every field of this node has been read.
            deserializePostProcess( deserializer );

            deserializeOwnerFields( deserializer );
            deserializer.popOwner();
            return stack;
        }
    } //  FinishStep
    
    /**
     * Stores or clears this node's reference in its slot, following a forward first. The flag bit
     * 1 at bottom+1 means the reference is absent.
     */
    private void writeReference( BackLink value )
    {
        Page slotpage  = getPage();
        byte[] bytebuf = slotpage.getDataReadWrite();
        int slot       = getSlot();
        int offset     = getOffset( bytebuf, slot );
        int bottom     = Page.readUnsignedShort( bytebuf, offset     );
        int top        = Page.readUnsignedShort( bytebuf, offset - 2 );
        // A slot whose top is not above its bottom holds no object, so it fails with an error
        // instead of being parsed.
        if (top <= bottom) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        
        // The object has been forwarded to another slot.
        if (bytebuf[bottom] <= -127) {
            long refps;
            // A marker of -128 means the target is stored as a packed relative distance right
            // after it. A marker of -127 means getForwardedOid supplies the target.
            if (bytebuf[bottom] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage  = getPageFromPS(refps);
            bytebuf   = slotpage.getDataReadWrite();
            slot      = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
            offset    = getOffset( bytebuf, slot );
            bottom    = Page.readUnsignedShort( bytebuf, offset     );
            top       = Page.readUnsignedShort( bytebuf, offset - 2 );
            assert top > bottom;
        }

        int oldlen = 0;
        int fo = 0;
        if ((bytebuf[bottom+1] & 1) != 0) {
            // A set bit 1 means the reference takes no bytes, so oldlen stays 0 and fo stays 0
            // until the field is located below.
            bytebuf[bottom+1] &= ~1; // Clear flag.
        } else {
            // Skip the header and the fields stored before the reference.
            int fs = bottom;
            // These are the 3 fixed header bytes. The byte at bottom is the forward marker and the
            // byte at bottom+1 holds the presence flags.
            fs += 3;
            fs += packedLongLen(bytebuf, fs );
            fs += packedIntLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x40) == 0) {
                // A length-prefixed block is skipped whole, prefix plus payload. For example, a
                // 1-byte prefix holding 5 skips 6 bytes.
                fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 0x20) == 0) {
                fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 8) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 4) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x10) == 0) {
                fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 2) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            fo = fs;
            assert fo < top;
            oldlen = packedLongLen( bytebuf, fo );
        }

        if (value == null) {
            // Setting the flag marks the reference absent, and its packed bytes are removed.
            bytebuf[bottom+1] |= 1;
            if (oldlen != 0) {
                shrinkObject(bytebuf, slot, fo, oldlen);
            }
            return;
        }
        // The reference is stored as a distance from this node's page and slot. It is never 0,
        // because a node does not reference itself.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        diff = getAbsDiff(diff);
        // This walk runs only when the reference was absent. It stops just before the spot where
        // the reference goes.
        if (fo == 0) {
            // Skip the header and the fields stored before the reference.
            int fs = bottom;
            fs += 3;
            fs += packedLongLen(bytebuf, fs );
            fs += packedIntLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x40) == 0) {
                fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 0x20) == 0) {
                fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 8) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 4) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x10) == 0) {
                fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 2) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            fo = fs;
        }

        // The field grows or shrinks only by the difference between the new and old packed
        // lengths, so the bytes that follow stay contiguous.
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(bytebuf, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytebuf, slot, fo, len - oldlen)) {
                int relative = fo - bottom;
                slotpage  = getPage();
                bytebuf   = slotpage.getDataReadWrite();
                slot      = getSlot();
                offset    = getOffset( bytebuf, slot );
                bottom    = Page.readUnsignedShort( bytebuf, offset     );
                top       = Page.readUnsignedShort( bytebuf, offset - 2 );
                if (top <= bottom) {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }
                
                if (bytebuf[bottom] <= -127) {
                    long refps;
                    if (bytebuf[bottom] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage  = getPageFromPS(refps);
                    bytebuf   = slotpage.getDataReadWrite();
                    slot      = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
                    offset    = getOffset( bytebuf, slot );
                    bottom    = Page.readUnsignedShort( bytebuf, offset     );
                    top       = Page.readUnsignedShort( bytebuf, offset - 2 );
                    assert top > bottom;
                }
                // This relies on the reference keeping its distance from the object start when the
                // object moves. For example, with bottom 100 and fo 140, the new fo is the new
                // bottom plus 40.
                fo = bottom + relative;
            }
        }
        packLong(bytebuf, fo, diff);
    }


    @Override
	void setReference( BackLink newReference )
    {
        checkWriteAuthority();
        writeReference( newReference );
    }

    private void writeReferenceUnchecked( BackLink newReference )
    {
        writeReference( newReference );
    }
    
    /**
     * Reads the string that ends this node's slot. It returns null when flag 0x80 is set, and
     * loads the value from big string storage when the slot holds an id.
     */
    private String readStringInternal()
    {
        // An interrupt is checked before any page access.
        checkInterrupt();
        Page slotpage   = getPage();
        byte[] bytebuf  = slotpage.getDataReadOnly();
        int    slot     = getSlot();
        int    offset   = getOffset( bytebuf, slot );
        int    bottom   = Page.readUnsignedShort( bytebuf, offset     );
        int    top      = Page.readUnsignedShort( bytebuf, offset - 2 );

        if (top <= bottom) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        
        if (bytebuf[bottom] <= -127) {
            long refps;
            if (bytebuf[bottom] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage  = getPageFromPS(refps);
            bytebuf   = slotpage.getDataReadOnly();
            slot      = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
            offset    = getOffset( bytebuf, slot );
            bottom    = Page.readUnsignedShort( bytebuf, offset     );
            top       = Page.readUnsignedShort( bytebuf, offset - 2 );
            assert top > bottom;
        }
        if ((bytebuf[bottom+1] & 0x80) != 0) {
            return null;
        }

        // Skip the header and the fields stored before the string.
        int fs = bottom;
        fs += 3;
        fs += packedLongLen(bytebuf, fs );
        fs += packedIntLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 0x40) == 0) {
            fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
        }
        if ((bytebuf[bottom+1] & 0x20) == 0) {
            fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
        }
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 8) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }
        if ((bytebuf[bottom+1] & 4) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 0x10) == 0) {
            fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
        }
        fs += packedLongLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 2) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }
        if ((bytebuf[bottom+1] & 1) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }

        // The string runs to the end of the slot, so its length is implied by top.
        int stringend = top;
        assert fs <= top;
        assert stringend <= top;
        
        // A leading zero byte marks the id of a big string stored elsewhere.
        if (bytebuf[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId( bytebuf, fs );
            return unpackBigString( getSession(), stringId);
        }
        return Page.decodeString(bytebuf, fs, stringend);
    }

    String readString()
    {
        checkReadAuthority();
        return readStringInternal();
    }

    /**
     * Replaces the string at the end of the slot and resizes the slot to fit. Storage for an old
     * big string is repacked or deleted as needed.
     */
    private void writeStringInternal( String value )
    {
        Page slotpage   = getPage();
        byte[] bytebuf  = slotpage.getDataReadWrite();
        int    slot     = getSlot();
        int    offset   = getOffset( bytebuf, slot );
        int    bottom   = Page.readUnsignedShort( bytebuf, offset     );
        int    top      = Page.readUnsignedShort( bytebuf, offset - 2 );
        if (top <= bottom) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        if (bytebuf[bottom] <= -127) {
            long refps;
            if (bytebuf[bottom] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage  = getPageFromPS(refps);
            bytebuf   = slotpage.getDataReadWrite();
            slot      = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
            offset    = getOffset( bytebuf, slot );
            bottom    = Page.readUnsignedShort( bytebuf, offset     );
            top       = Page.readUnsignedShort( bytebuf, offset - 2 );
            assert top > bottom;
        }

        int oldlen = 0;
        // fo is the offset of the string; 0 means it still has to be located.
        int fo = 0;
        long wasBigString = 0; // was there a bigstring before for which we have to cleanup later.
        if ((bytebuf[bottom+1] & 0x80) != 0) {
            // A set 0x80 bit means no string bytes exist, so oldlen stays 0 and fo stays 0 until
            // the string is located below.
            bytebuf[bottom+1] &= ~0x80; // Clear flag.
        } else {
            // Skip the header and the fields stored before the string.
            int fs = bottom;
            fs += 3;
            fs += packedLongLen(bytebuf, fs );
            fs += packedIntLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x40) == 0) {
                fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 0x20) == 0) {
                fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 8) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 4) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x10) == 0) {
                fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 2) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 1) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            
            fo = fs;
            // The string has no length prefix. It runs from fo to the end of the slot, so it must
            // stay the last field, and resizing at fo moves top.
            int stringlength = top - fo;
            int stringstart = fo;
            
            oldlen = stringlength;

            assert stringlength >= 0;
            assert stringstart <= top;
            // An empty string occupies no bytes, so the zero test also needs a length above 0;
            // otherwise it would read the first byte after the slot. A stored big string id is
            // always exactly 8 bytes.
            if (bytebuf[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId( bytebuf, stringstart );
            }
        }
        
        if (value == null) {
            // Setting the flag marks the string absent, and all of its old bytes are removed. No
            // bytes are removed when it was absent already.
            bytebuf[bottom+1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(bytebuf, slot, fo, oldlen);
            }
        } else {
            // This walk runs only when the string was absent. It stops after the reference field,
            // and the string starts there.
            if (fo == 0) {
                // Skip the header and the fields stored before the string.
                int fs = bottom;
                fs += 3;
                fs += packedLongLen(bytebuf, fs );
                fs += packedIntLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 0x40) == 0) {
                    fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
                }
                if ((bytebuf[bottom+1] & 0x20) == 0) {
                    fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
                }
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 8) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                if ((bytebuf[bottom+1] & 4) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 0x10) == 0) {
                    fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
                }
                fs += packedLongLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 2) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                if ((bytebuf[bottom+1] & 1) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                fo = fs;
            }
            int len = Page.stringLength( value );
            boolean bigString = false;
            // Values longer than a fifth of a page go to big string storage, and only their 8-byte
            // id stays in the slot. With a page size of 8192, any encoded length above 1638 takes
            // this path.
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8; // 8 bytes for the id of the big string
            }
            if (len < oldlen) {
                shrinkObject(bytebuf, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // When enlarge returns true, the page, buffer, slot and bounds held here are
                // stale. They are read again and any forward is followed, exactly as at the start.
                if (enlarge(bytebuf, slot, fo, len - oldlen)) {
                    int relative = fo - bottom;
                    slotpage  = getPage();
                    bytebuf   = slotpage.getDataReadWrite();
                    slot      = getSlot();
                    offset    = getOffset( bytebuf, slot );
                    bottom    = Page.readUnsignedShort( bytebuf, offset     );
                    top       = Page.readUnsignedShort( bytebuf, offset - 2 );
                    if (top <= bottom) {
                                throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                                }
                    
                    if (bytebuf[bottom] <= -127) {
                        long refps;
                        if (bytebuf[bottom] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
                        } else {
                            refps = getForwardedOid();
                        }
                        slotpage  = getPageFromPS(refps);
                        bytebuf   = slotpage.getDataReadWrite();
                        slot      = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
                        offset    = getOffset( bytebuf, slot );
                        bottom    = Page.readUnsignedShort( bytebuf, offset     );
                        top       = Page.readUnsignedShort( bytebuf, offset - 2 );
                        assert top > bottom;
                    }
                    // The string keeps its distance from the object start across the move. For
                    // example, with bottom 100 and fo 140, relative is 40, and a new bottom of 300
                    // gives fo 340.
                    fo = bottom + relative;
                }
            }

            if (bigString) {
                // The old value was also an 8-byte id, so no resize took place and the id already
                // in the slot stays valid for the repacked value.
                if ( wasBigString != 0 ) {
                    // There was an old bigstring, so it is repacked under its id
                    repackBigString( getSession(), getOwnerId(), wasBigString, value );
                } else {
                    long stringId = packBigString( getSession(), getOwnerId(), value );
                    // The buffer is fetched again after packBigString, before the id is stored at
                    // fo.
                    setBigStringId( slotpage.getDataReadWrite(), fo, stringId );
                }
            } else {
                if ( wasBigString != 0 ) {
                    deleteBigString( getSession(), getOwnerId(), wasBigString );
                    // The buffer is fetched from the page again after deleteBigString, so
                    // putString writes into the array the page hands out now.
                    bytebuf = slotpage.getDataReadWrite();
                } // else no bigstring yet
                Page.writeString( bytebuf, fo, value );
            }
        }
    }

	void writeString( String value )
    {
        checkWriteAuthority();
        writeStringInternal( value );
    }

    private void writeStringUnchecked( String value )
    {
        writeStringInternal( value );
    }

    @Override
    public NodeHandle2 cloneObjectTo( Session s )
    {
        final Page origPage = getPage(); // the page the original node resides on
        // The original page is prepared before the other session fetches the same page number. The
        // clone uses the same page number and slot.
        origPage.prepareForClone();
        final Page clonePage = s.getPage( origPage.getPageNumber() );
        return new NodeHandle2( clonePage, getSlot() );
    }

} //  StoredNode2
