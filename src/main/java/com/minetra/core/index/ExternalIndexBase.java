/*
 * Keeps an external index's record in one page slot and reads, rewrites, serializes and restores
 * its fields in place. create sizes and writes a new slot. Each reader finds the slot, follows a
 * forwarding marker in its first byte, then walks past every earlier field by decoding packed
 * lengths and the absence bits of the second byte. Writers walk the same way, shrink or enlarge
 * the slot by the size change, and locate the slot again when enlarge reports a move.
 * Serialization and deserialization run as chains of steps carrying the slot position, and
 * restores must follow layout order.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot layout: a type byte, a flags byte, Keytype, NameOnPlugin, Label, Alias,
 * KeyTypeListHead, ContainingIndex, PermissionsInternal, BlackLists, IndexInfoRecord,
 * CompressionMapping, ConfigDoc and finally Version up to the end of the slot.
 * A set bit in the flags byte (0x40, 0x80, 0x20, 0x10, 8, 4) marks the matching
 * optional field as absent.
 */
abstract class ExternalIndexBase extends IndexBase
{
    ExternalIndexBase( Page page, int slot )
    {
        // Only hands page and slot to IndexBase; no slot bytes are read or checked until an
        // accessor runs.
        super( page, slot );
    }

    public static ExternalIndex fromPage( Page page, int slot )
    {
        // Wraps a slot that already holds a record; unlike create it allocates nothing and writes
        // nothing.
        return new ExternalIndex( page, slot );
    }

    public static ExternalIndex create(
        SegmentBase segment, boolean temporary, int Type, int Keytype, String NameOnPlugin, long IndexInfoRecord, long BlackLists, long CompressionMapping, long ConfigDoc, String Version )
    {
        // Builds a new record in two passes. The first pass sums the byte size of every field in
        // layout order and remembers each field's offset from the slot start. The second pass
        // takes a free page, sets up slot 0 with that size and writes the bytes at those offsets.
        // Label and Alias get one byte each, KeyTypeListHead and PermissionsInternal start absent,
        // and each int64 argument equal to 0 is stored as absent with no bytes at all.
        Session session = segment.getSession();
        // The type byte and the flags byte come first, so every field offset is counted from 2.
        int len = 2;
        // Keytype: int32
        int offsetKeytype = len;
        // Keytype takes only as many bytes as its packed form needs, so the offsets of all later
        // fields depend on its value.
        len += packedIntLen(Keytype);
        // NameOnPlugin: String
        int offsetNameOnPlugin = len;
        int lengthNameOnPlugin = 0;
        boolean bigNameOnPlugin = false;
        int offsetlengthNameOnPlugin = len;
        // The length prefix holds the encoded byte length of the name, not its character count.
        lengthNameOnPlugin = Page.encodedLength( NameOnPlugin );
        // Strings larger than a fifth of the page go out of line. Example: with a page size of
        // 4096 the limit is 4096/5 = 819, so a name that encodes to 820 bytes is stored as a big
        // string, and the slot keeps only an 8-byte id with 8 as its length prefix.
        if (lengthNameOnPlugin > session.getPageSize()/5)
        {
            bigNameOnPlugin = true;
            lengthNameOnPlugin = 8;
        }
        // The prefix size is taken from the final length, so for a big string the prefix always
        // encodes 8, never the real text length.
        len += packedIntLen(lengthNameOnPlugin);
        // The name's payload starts right after its prefix; offsetNameOnPlugin is moved here once
        // the prefix size is known.
        offsetNameOnPlugin = len;
        len += lengthNameOnPlugin;
        // Label and Alias have no create argument, so each is counted as a single byte that stands
        // for its length prefix.
        int offsetDummy1 = len;  // not used while creating
        len += 1;
        int offsetDummy2 = len;  // not used while creating
        len += 1;
        // KeyTypeListHead
        int offsetKeyTypeListHead = len;  // not used while creating
        // ContainingIndex
        int offsetContainingIndex = len;  // not used while creating
        // KeyTypeListHead adds nothing because it starts absent. The one byte counted here belongs
        // to ContainingIndex, which has no absence bit and so always has bytes.
        // PermissionsInternal also starts absent and adds nothing.
        len += 1;
        // PermissionsInternal
        int offsetPermissionsInternal = len;  // not used while creating
        // BlackLists: int64
        int offsetBlackLists = len;
        // An int64 of 0 is not stored: its absence bit is set in the write pass and no bytes are
        // counted. A nonzero value counts only the length of its packed form.
        if (BlackLists == 0)
        {
            // offset not used while creating
        }
        else
        {
            len += packedLongLen( BlackLists );
        }

        // IndexInfoRecord: int64
        int offsetIndexInfoRecord = len;
        // IndexInfoRecord follows the same zero-as-absent rule; its bit is 0x10.
        if (IndexInfoRecord == 0)
        {
            // offset not used while creating
        }
        else
        {
            len += packedLongLen( IndexInfoRecord );
        }

        // CompressionMapping: int64
        int offsetCompressionMapping = len;
        // CompressionMapping follows the same rule with bit 8.
        if (CompressionMapping == 0)
        {
            // offset not used while creating
        }
        else
        {
            len += packedLongLen( CompressionMapping );
        }

        // ConfigDoc: int64
        int offsetConfigDoc = len;
        // ConfigDoc follows the same rule with bit 4. These four zero checks must agree with the
        // matching checks in the write pass below, or the counted size and the bytes written
        // differ.
        if (ConfigDoc == 0)
        {
            // offset not used while creating
        }
        else
        {
            len += packedLongLen( ConfigDoc );
        }

        // Version: String
        int offsetVersion = len;
        int lengthVersion = 0;
        boolean bigVersion = false;
        // Version has no length prefix; readers take it to run from its offset to the slot end, so
        // only its payload bytes are counted.
        lengthVersion = Page.encodedLength( Version );
        // Same fifth-of-a-page rule as NameOnPlugin; a big Version leaves an 8-byte id as the
        // slot's last bytes.
        if (lengthVersion > session.getPageSize()/5)
        {
            bigVersion = true;
            lengthVersion = 8;
        }
        // len is now the whole record size. Nothing may be placed after Version, because its end
        // is defined as the slot end.
        len += lengthVersion;

        // The page type depends only on temporary; deserializeFields always uses 3.
        final int pagetype = temporary ? 1 : 3;
        // Each created index takes a free page from the segment, and the record always goes into
        // slot 0 of it.
        Page page = session.getFreePage( segment, pagetype );
        int slot = 0;
        byte[] data = initializeOwnerPage( page, len, 10 );
        // The slot's start is read back through getOffset rather than computed here, so the field
        // offsets above are added to it.
        final int offset = getOffset( data, slot );
        final int start = Page.readUnsignedShort( data, offset );

        // Type: int8
        data[start+0] = 0;
        // Masking with 0x7f keeps the type byte in 0..127, so it can never be -128 or -127, the
        // values every reader treats as forwarding markers.
        data[start+0] |= (Type & 0x7f) << 0;
        // The flags byte starts with its two low bits set to 3 and all higher bits clear; the
        // absence bits are OR-ed in below.
        data[start+1] = (byte)(
              ((3 & 3) << 0)
            | ((0 & 3) << 2) 
            | ((0 & 3) << 4) 
            | ((0 & 3) << 6) 
        );
        // Keytype: int32
        packInt( data, start+offsetKeytype,  Keytype );
        // NameOnPlugin: String
        packInt( data, start+offsetlengthNameOnPlugin, lengthNameOnPlugin );
        {
            // A big name is stored through packBigString, keyed by this page's id, and the slot
            // receives only the returned id.
            if (bigNameOnPlugin)
            {
                // Too large for the slot: store it as a big string.
                final long oid = page.getPageId();
                final long id = packBigString( session, oid, NameOnPlugin );
                // The writable buffer is fetched again after packBigString, before the id is
                // written into it.
                data =  page.getDataReadWrite( );
                setBigStringId( data, start+offsetNameOnPlugin, id );
            }
            else
            {
                // A short name is written inline right after its length prefix, filling exactly
                // the counted length.
                Page.writeString( data, start+offsetNameOnPlugin, NameOnPlugin );
            }
        }
        // KeyTypeListHead and PermissionsInternal start out null.
        data[start+1] |= 0x40;
        // Both reference bits are set because no bytes were counted for those references. Readers
        // skip a reference only when its bit is clear, so a clear bit here would shift every later
        // field.
        data[start+1] |= 0x80;
        // BlackLists
        if ( BlackLists==0 )
        {
            // With bit 0x20 set, readBlackLists returns 0 without touching any bytes, so an
            // argument of 0 reads back as 0.
            data[start+1] |= 0x20;
        }
        else
        {
            // A nonzero value goes at the offset that the sizing pass counted for it.
            packLong( data, start+offsetBlackLists, BlackLists );
        }
        // IndexInfoRecord
        if ( IndexInfoRecord==0 )
        {
            // The remaining int64 fields repeat the BlackLists pattern with bits 0x10, 8 and 4, in
            // that layout order.
            data[start+1] |= 0x10;
        }
        else
        {
            packLong( data, start+offsetIndexInfoRecord, IndexInfoRecord );
        }
        // CompressionMapping
        if ( CompressionMapping==0 )
        {
            data[start+1] |= 8;
        }
        else
        {
            packLong( data, start+offsetCompressionMapping, CompressionMapping );
        }
        // ConfigDoc
        if ( ConfigDoc==0 )
        {
            data[start+1] |= 4;
        }
        else
        {
            packLong( data, start+offsetConfigDoc, ConfigDoc );
        }
        // Version: String
        {
            // Version uses the same big-string choice, but its text or 8-byte id ends the slot.
            if (bigVersion)
            {
                // Too large for the slot: store it as a big string.
                final long oid = page.getPageId();
                // As for NameOnPlugin, the big string is keyed by the page id and the buffer is
                // fetched again before the id goes in.
                final long id = packBigString( session, oid, Version );
                data =  page.getDataReadWrite( );
                setBigStringId( data, start+offsetVersion, id );
            }
            else
            {
                // Written with no prefix; its length is implied by the slot end.
                Page.writeString( data, start+offsetVersion, Version );
            }
        }
        // The result addresses slot 0 of the new page, just as fromPage would for that page.
        return new ExternalIndex( page, slot );
    }


    //---------------------------------------------------------------------
    // Keytype (int32) accessors
    //---------------------------------------------------------------------
    private int readKeytype( )
    {
        // Reads Keytype without an authority check; getKeytype adds the check. Like every reader
        // here it first resolves the slot, following a forwarding marker when the first byte holds
        // one.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        // getOffset gives the slot's entry in the page's slot table. The slot's start sits at that
        // entry and its end two bytes before it, both as unsigned 16-bit values.
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            // The exception carries the class name, page id and slot, so the bad record can be
            // found from the message.
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            // A first byte of -128 marks a forward stored as a packed value right after it; adding
            // getRelDiff of that value to this object's page-and-slot id gives the target. -127
            // takes the target from getForwardedOid instead.
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            // From here on slotPage, data, slot, start and end all describe the target slot, so
            // the rest of the method never mixes the two.
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        // Keytype is always the first field after the two header bytes, so no other field has to
        // be skipped.
        int i = start;
        i += 2;

        // Keytype: int32
        assert i<end;
        // Keytype has no absence bit; every record holds a packed value for it.
        return unpackInt( data, i );
    }
    //---------------------------------------------------------------------
    @Override
    int getKeytype()
    {
        // Authority is checked before any page access, so a refused caller reads no bytes.
        checkReadAuthority();
        return readKeytype();
    }

    private void writeKeytype(int newValue)
    {
        // Rewrites Keytype in place. Its packed size varies with the value, so the new value may
        // need fewer or more bytes than the old one. The slot is first shrunk or enlarged by the
        // difference at the field's position, and only then are the new bytes packed. No authority
        // check is made here; restoreKeytype calls it directly.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        i = start;
        i += 2;

        // Keytype: int32
        assert i<end;
        // oldlen is the size of the value currently stored, measured from the bytes themselves.
        oldlen = packedIntLen( data, i );
        int len = packedIntLen(newValue);
        // Example: if the old value packs into 1 byte and the new one needs 3, lengthDiff is 2 and
        // enlarge opens 2 bytes at i. In the reverse case shrinkObject removes 2 bytes. Equal
        // sizes leave the layout unchanged.
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            // enlarge returns true when the record had to move. The data, start and slot held so
            // far then describe the old place and must not be used.
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                // The slot is looked up again from this object, and forwarding is followed again,
                // so the new location is used even when it is reached through a forward.
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                // i is rebuilt from the new start plus the saved distance.
                i = start + pos;
            }
        }
        // Packing happens only after resizing, so the value fills exactly the bytes made for it.
        packInt( data, i, newValue );
        
    }
    /**
     * Used by deserialization; like writeKeytype it skips the authority check.
     */
    private void restoreKeytype(int value) { writeKeytype(value); }

    //---------------------------------------------------------------------
    // NameOnPlugin (String) accessors
    //---------------------------------------------------------------------
    private String readNameOnPlugin( )
    {
        // Reads NameOnPlugin after skipping Keytype. The stored length is either the byte length
        // of the inline text or 8 when the slot holds a big-string id.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );

        // NameOnPlugin: String
        assert i<end;
        // The prefix is decoded at i and its own size is computed again from the value, so i lands
        // on the first payload byte.
        final int stringlength = unpackInt( data, i );
        i += packedIntLen( stringlength );
        final int stringend = i+stringlength;
        assert i<=end;
        assert stringend <= end;
        // A first payload byte of 0 with a nonzero length marks a big-string id. An empty name has
        // length 0 and goes on to decodeString with an empty range.
        if (data[i] == 0 && stringend > i)
        {
            assert stringend - i == 8;
            final long stringid = getBigStringId( data, i );
            return unpackBigString( getSession(), stringid );
        }
        // Inline text is decoded from exactly the range the prefix gives.
        return Page.decodeString(data,i,stringend);
    }
    //---------------------------------------------------------------------
    public String getNameOnPlugin()
    {
        // Public read path; the authority check runs before the slot is read.
        checkReadAuthority();
        return readNameOnPlugin();
    }

    private void writeNameOnPlugin(String newValue)
    {
        // Replaces NameOnPlugin and switches between inline text and a big string as the new
        // value's size needs. The prefix and the payload are treated as one unit when the size
        // change is computed, because a new length may also change the prefix size.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        long stringId = 0;
        i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );

        // NameOnPlugin: String
        assert i<end;
        final int stringlength = unpackInt( data, i );
        final int stringlengthlength = packedIntLen( stringlength );
        final int si = i+stringlengthlength;
        // oldlen counts the prefix too. Example: a 5-byte inline name whose prefix takes 1 byte
        // gives oldlen 6.
        oldlen = stringlengthlength + stringlength;
        assert stringlength>=0;
        assert si<=end;
        // An existing big string is recorded by its id, so it can be reused or deleted below;
        // stringId stays 0 for inline text.
        if (data[si] == 0 && stringlength>0)
        {
            assert stringlength == 8 : stringlength;
            stringId = getBigStringId( data, si );
        }
        int len = Page.encodedLength( newValue );
        // The new value goes out of line when its encoded size is larger than a fifth of
        // getPageSize.
        final boolean bigNameOnPlugin = len > (getPageSize()/5);
        if (bigNameOnPlugin)
        {
             len = 8;
        }

        final int newStringlength = len;
        final int newStringlengthlength = packedIntLen( newStringlength );
        // len now includes the new prefix as well, so it compares with oldlen like for like.
        // Example: a 5-byte name replaced by a 3-byte one, both with 1-byte prefixes, gives len 4
        // against oldlen 6, so 2 bytes are removed at i.
        len += newStringlengthlength;
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            // Same handling of a moved record as in writeKeytype: the field's distance from start
            // is kept and the slot is found again.
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        // Pack this value where it fits, but make sure
        // that the bigStrings are written using their own
        // storage mechanism.
        packInt( data, i, newStringlength );
        // i moves past the new prefix to where the text or the 8-byte id belongs.
        i += newStringlengthlength;

        // There are four cases. Big to big rewrites the stored string under its existing id.
        // Inline to big stores a new big string and writes its id. Big to inline deletes the old
        // big string and then writes the text. Inline to inline only writes the text.
        if (bigNameOnPlugin)
        {
            if (stringId !=0)
            {
                // The id in the slot stays the same, so no slot bytes need to change.
                repackBigString( getSession(), getOwnerId(), stringId, newValue );
            }
            else
            {
                // The new big string is keyed by the owner id, and its id fills the 8 bytes made
                // above.
                long id = packBigString( getSession(), getOwnerId(), newValue );
                data = slotPage.getDataReadWrite();
                setBigStringId( data, i, id );
            }
        }
        else
        {
            if (stringId !=0)
            {
                // The old big string is deleted before the inline text overwrites the bytes that
                // held its id, and the buffer is fetched again before that write.
                deleteBigString( getSession(), getOwnerId(), stringId );
                data = slotPage.getDataReadWrite();
            }
            Page.writeString( data, i, newValue);
        }
    }
    /**
     * Used by deserialization; writes without an authority check.
     */
    private void restoreNameOnPlugin(String value) { writeNameOnPlugin(value); }
    //---------------------------------------------------------------------
    // Label (String) accessors
    //---------------------------------------------------------------------
    private void writeLabel(String newValue)
    {
        // Same replacement logic as writeNameOnPlugin, for Label, which follows NameOnPlugin. The
        // class has no reader or setter for Label; it is written only through restoreLabel during
        // deserialization.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        long stringId = 0;
        i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );

        // Label: String
        assert i<end;
        // NameOnPlugin has just been skipped as its prefix size plus stored length, which is 8 for
        // a big string, so i points at Label's prefix whichever form the name has.
        final int stringlength = unpackInt( data, i );
        final int stringlengthlength = packedIntLen( stringlength );
        final int si = i+stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength>=0;
        assert si<=end;
        if (data[si] == 0 && stringlength>0)
        {
            assert stringlength == 8 : stringlength;
            stringId = getBigStringId( data, si );
        }
        // Example: with a page size of 4096, a label that encodes to 900 bytes is larger than 819,
        // so it becomes a big string and len becomes 8 before the prefix size is added.
        int len = Page.encodedLength( newValue );
        final boolean bigLabel = len > (getPageSize()/5);
        if (bigLabel)
        {
             len = 8;
        }

        final int newStringlength = len;
        final int newStringlengthlength = packedIntLen( newStringlength );
        len += newStringlengthlength;
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            // Handling of a moved record is the same as in the other writers.
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        // Pack this value where it fits, but make sure
        // that the bigStrings are written using their own
        // storage mechanism.
        packInt( data, i, newStringlength );
        i += newStringlengthlength;

        // Label's big string is kept, created or deleted by the same four-way rule as
        // NameOnPlugin.
        if (bigLabel)
        {
            if (stringId !=0)
            {
                repackBigString( getSession(), getOwnerId(), stringId, newValue );
            }
            else
            {
                long id = packBigString( getSession(), getOwnerId(), newValue );
                data = slotPage.getDataReadWrite();
                setBigStringId( data, i, id );
            }
        }
        else
        {
            if (stringId !=0)
            {
                deleteBigString( getSession(), getOwnerId(), stringId );
                data = slotPage.getDataReadWrite();
            }
            Page.writeString( data, i, newValue);
        }
    }

    /**
     * The only caller is deserializeFields.
     */
    private void restoreLabel(String value) { writeLabel(value); }
    //---------------------------------------------------------------------
    // Alias (String) accessors
    //---------------------------------------------------------------------
    private void writeAlias(String newValue)
    {
        // Same as writeLabel one field further on: Alias follows Label, and both earlier strings
        // are skipped as prefix size plus stored length. It is written only through restoreAlias.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        long stringId = 0;
        i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );

        // Alias: String
        assert i<end;
        final int stringlength = unpackInt( data, i );
        final int stringlengthlength = packedIntLen( stringlength );
        final int si = i+stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength>=0;
        assert si<=end;
        // A big-string id for Alias is detected the same way; the assertion requires such a value
        // to be exactly 8 bytes.
        if (data[si] == 0 && stringlength>0)
        {
            assert stringlength == 8 : stringlength;
            stringId = getBigStringId( data, si );
        }
        int len = Page.encodedLength( newValue );
        // The same fifth-of-a-page limit applies to Alias.
        final boolean bigAlias = len > (getPageSize()/5);
        if (bigAlias)
        {
             len = 8;
        }

        final int newStringlength = len;
        final int newStringlengthlength = packedIntLen( newStringlength );
        len += newStringlengthlength;
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        // Pack this value where it fits, but make sure
        // that the bigStrings are written using their own
        // storage mechanism.
        packInt( data, i, newStringlength );
        i += newStringlengthlength;

        // Same four cases as NameOnPlugin, applied to the Alias bytes.
        if (bigAlias)
        {
            if (stringId !=0)
            {
                repackBigString( getSession(), getOwnerId(), stringId, newValue );
            }
            else
            {
                long id = packBigString( getSession(), getOwnerId(), newValue );
                data = slotPage.getDataReadWrite();
                setBigStringId( data, i, id );
            }
        }
        else
        {
            if (stringId !=0)
            {
                deleteBigString( getSession(), getOwnerId(), stringId );
                data = slotPage.getDataReadWrite();
            }
            Page.writeString( data, i, newValue);
        }
    }

    /**
     * The only caller is deserializeFields.
     */
    private void restoreAlias(String value) { writeAlias(value); }
    //---------------------------------------------------------------------
    // KeyTypeListHead (LeafIndex) accessors
    //---------------------------------------------------------------------
    private LeafIndex readKeyTypeListHead( )
    {
        // Returns the LeafIndex that KeyTypeListHead points to, or null when bit 0x40 of the flags
        // byte is set. The stored value is a packed relative difference, not an absolute id.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        // The absence test reads the flags of the slot reached after forwarding.
        if ((data[start+1]&0x40) != 0) return null;
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );

        // KeyTypeListHead: Reference
        assert i<end;
        // writeKeyTypeListHead stores getAbsDiff of the target's id minus this object's id, and
        // this read adds getRelDiff of the stored value back onto this object's id. The two
        // helpers must stay paired. Example: with this object at id 1000 and the target at 1003,
        // the difference 3 goes through getAbsDiff on write and comes back through getRelDiff on
        // read, giving 1003.
        final long reference = unpackLong( data, i );
        final long id = getPageAndSlot() + getRelDiff( reference );
        final Page page = getPageFromPS( id );
        final int slotnr = getSlotFromPS( id );
        return LeafIndex.fromPage( page, slotnr);
    }

    @Override
    LeafIndex getKeyTypeListHead()
    {
        // Public path for KeyTypeListHead; checks read authority first.
        checkReadAuthority();
        return readKeyTypeListHead();
    }

    private LeafIndex readKeyTypeListHeadRaw()
    {
        // Reads without any authority check; addAllReferences uses it.
        return readKeyTypeListHead();
    }

    private void writeKeyTypeListHead(LeafIndex newValue)
    {
        // Sets or clears the optional KeyTypeListHead reference. When the field is absent it takes
        // no bytes, so setting it inserts bytes after Alias, and clearing it sets bit 0x40 and
        // removes them. When the field was absent, oldlen and i both stay 0. i == 0 then means the
        // position is not yet computed, which works because a real position is always at least
        // start plus 2.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        // The bit is cleared first. If newValue is null it is set again below, so an absent field
        // set to null stays absent and no bytes change.
        if ((data[start+1]&0x40) != 0)
        {
            data[start+1] &= ~0x40;
        }
        else
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );

            // KeyTypeListHead: Reference
            assert i<end;
            oldlen =
                packedLongLen( data, i );
        }
        long ref = 0;
        // When clearing, only a reference that already had bytes has anything to remove: all
        // oldlen bytes at i.
        if (newValue==null)
        {
            data[start+1] |= 0x40;
            if (oldlen != 0)
            {
                shrinkObject( data, slot, i, oldlen );
            }
            return;
        }
        // The stored value is getAbsDiff of the target's id minus this object's id. A reference to
        // the object itself would give 0, which the assertion rules out.
        ref = newValue.getPageAndSlot();
        ref -= getPageAndSlot();
        assert ref != 0: ref;
        ref = getAbsDiff( ref );

        // Only the was-absent case arrives here with i == 0; walking to the end of Alias gives the
        // insert position.
        if (i==0)
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
        }

        // Example: filling an absent field has oldlen 0, so enlarge opens the full packed length
        // of ref. Replacing one reference with another only changes the slot by the size
        // difference.
        int len = packedLongLen( ref );
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        // The relative value is packed into the bytes now set aside for it.
        packLong( data, i, ref );
        
    }
    void setKeyTypeListHead(LeafIndex newValue)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeKeyTypeListHead( newValue);
    }

    private void restoreKeyTypeListHead(LeafIndex value)
    {
        // Used by KeyTypeListHeadDeserializer once the referenced object has been read.
        writeKeyTypeListHead( value );
    }

    //---------------------------------------------------------------------
    // ContainingIndex (AbstractIndex) accessors
    //---------------------------------------------------------------------
    private AbstractIndex readContainingIndex( )
    {
        // Reads ContainingIndex, which has no absence bit: the field always has bytes, and a
        // stored 0 means null. To reach it, the walk skips KeyTypeListHead only when bit 0x40 is
        // clear.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }

        // ContainingIndex: Reference, 0 means null
        assert i<end;
        final long reference = unpackLong( data, i );
        // The null check runs on the raw stored value, before getRelDiff is applied.
        if (reference == 0) return null;
        final long id = getPageAndSlot() + getRelDiff( reference );
        final Page page = getPageFromPS( id );
        final int slotnr = getSlotFromPS( id );
        return AbstractIndex.fromPage( page, slotnr);
    }

    public AbstractIndex getContainingIndex()
    {
        // Public path; checks read authority first.
        checkReadAuthority();
        return readContainingIndex();
    }

    private AbstractIndex readContainingIndexRaw()
    {
        // Reads without an authority check, for addAllReferences.
        return readContainingIndex();
    }

    private void writeContainingIndex(AbstractIndex newValue)
    {
        // Rewrites ContainingIndex. Unlike the optional references it never touches flag bits:
        // null is written as the packed value 0, so the field always keeps some bytes.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }

        // ContainingIndex: Reference
        assert i<end;
        // oldlen is always read from bytes that exist, since this field cannot be absent.
        oldlen =
            packedLongLen( data, i );
        long ref = 0;
        if (newValue==null)
        {
            // null is stored as 0
            ref = 0;
        }
        else
        {
            ref = newValue.getPageAndSlot();
            ref -= getPageAndSlot();
            assert ref != 0: ref;
            ref = getAbsDiff( ref );
        }

        // Example: going from null to a reference whose packed form is longer than that of 0 grows
        // the slot by the difference; going back to null shrinks it again.
        int len = packedLongLen( ref );
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        packLong( data, i, ref );
        
    }
    void setContainingIndex(AbstractIndex value)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeContainingIndex(value);
    }
    /**
     * Used by ContainingIndexDeserializer.
     */
    private void restoreContainingIndex(AbstractIndex value) { writeContainingIndex(value); }

    //---------------------------------------------------------------------
    // PermissionsInternal (PermissionEntry) accessors
    //---------------------------------------------------------------------
    private PermissionEntry readPermissions( )
    {
        // Reads PermissionsInternal, which is optional through bit 0x80 and stored after
        // ContainingIndex as a relative reference, like KeyTypeListHead. No authority check is
        // made; getPermissionsInternalUnprotected returns its result as is.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        if ((data[start+1]&0x80) != 0) return null;
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );

        // PermissionsInternal: Reference
        assert i<end;
        // By now the walk has passed KeyTypeListHead only if it is present, and ContainingIndex
        // always.
        final long reference = unpackLong( data, i );
        final long id = getPageAndSlot() + getRelDiff( reference );
        final Page page = getPageFromPS( id );
        final int slotnr = getSlotFromPS( id );
        return PermissionEntry.fromPage( page, slotnr);
    }

    /**
     * Overrides the unprotected accessor of IndexBase; it reads the reference without a read
     * authority check.
     */
    @Override
    protected PermissionEntry getPermissionsInternalUnprotected()
    {
        return readPermissions();
    }

    private void writePermissions(PermissionEntry newValue)
    {
        // Mirrors writeKeyTypeListHead for bit 0x80, except that the walk to the field also passes
        // the optional KeyTypeListHead and the always-present ContainingIndex.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        if ((data[start+1]&0x80) != 0)
        {
            // The absence bit is cleared first; a null newValue sets it again below.
            data[start+1] &= ~0x80;
        }
        else
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip KeyTypeListHead: Reference
            if ((data[start+1]&0x40) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip ContainingIndex: Reference
            i += packedLongLen( data, i );

            // PermissionsInternal: Reference
            assert i<end;
            oldlen =
                packedLongLen( data, i );
        }
        long ref = 0;
        // Clearing sets the bit and removes the field's bytes, if it had any.
        if (newValue==null)
        {
            data[start+1] |= 0x80;
            if (oldlen != 0)
            {
                shrinkObject( data, slot, i, oldlen );
            }
            return;
        }
        // Stored as a relative difference, the same way as KeyTypeListHead; a self-reference is
        // ruled out by the assertion.
        ref = newValue.getPageAndSlot();
        ref -= getPageAndSlot();
        assert ref != 0: ref;
        ref = getAbsDiff( ref );

        // i == 0 only when the field was absent, so its insert position after ContainingIndex is
        // computed here.
        if (i==0)
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip KeyTypeListHead: Reference
            if ((data[start+1]&0x40) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip ContainingIndex: Reference
            i += packedLongLen( data, i );
        }

        int len = packedLongLen( ref );
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        packLong( data, i, ref );
        
    }

    @Override
    protected void setPermissionsInternalUnprotected(PermissionEntry value)
    {
        // No write authority check; PermissionsDeserializer restores the reference through this
        // method.
        writePermissions( value );
    }

    //---------------------------------------------------------------------
    // BlackLists (int64) accessors
    //---------------------------------------------------------------------
    private long readBlackLists( )
    {
        // Reads BlackLists. When bit 0x20 is set no bytes exist and 0 is returned, which is how
        // writeBlackLists stores 0.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        if ((data[start+1]&0x20) != 0) return 0L;
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );
        // Skip PermissionsInternal: Reference
        if ((data[start+1]&0x80) == 0)
        {
            i += packedLongLen( data, i );
        }

        // BlackLists: int64
        assert i<end;
        // The walk has passed every earlier field: the fixed ones by their packed sizes, and the
        // optional references only when their bits are clear.
        return unpackLong( data, i );
    }
    public long getBlackLists()
    {
        // Public path; checks read authority first.
        checkReadAuthority();
        return readBlackLists();
    }

    private void writeBlackLists(long newValue)
    {
        // Stores BlackLists. A value of 0 is stored by setting bit 0x20 and removing the bytes;
        // any other value is stored as its packed bytes. Example: writing 0 over a value whose
        // packed form takes 3 bytes sets the bit and removes those 3 bytes. Writing a nonzero
        // value into an absent field clears the bit and opens the value's full packed length.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        // When the field was absent, oldlen and i stay 0 and only the bit is cleared here.
        if ((data[start+1]&0x20) != 0)
        {
            data[start+1] &= ~0x20;
        }
        else
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip KeyTypeListHead: Reference
            if ((data[start+1]&0x40) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip ContainingIndex: Reference
            i += packedLongLen( data, i );
            // Skip PermissionsInternal: Reference
            if ((data[start+1]&0x80) == 0)
            {
                i += packedLongLen( data, i );
            }

            // BlackLists: int64
            assert i<end;
            oldlen =
                packedLongLen( data, i );
        }
        // ref only mirrors newValue; unlike the reference writers, no difference is taken.
        long ref = newValue;
        if (newValue == 0)
        {
            data[start+1] |= 0x20;
            if (oldlen != 0)
            {
                shrinkObject( data, slot, i, oldlen );
            }
        }
        else
        {
            // Reached with i == 0 only when the field was absent, so the insert position is found
            // by walking over all earlier fields.
            if (i==0)
            {
                i = start;
                i += 2;

                // Skip Keytype: int32
                i += packedIntLen( data, i );
                // Skip NameOnPlugin: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Label: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Alias: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip KeyTypeListHead: Reference
                if ((data[start+1]&0x40) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip ContainingIndex: Reference
                i += packedLongLen( data, i );
                // Skip PermissionsInternal: Reference
                if ((data[start+1]&0x80) == 0)
                {
                    i += packedLongLen( data, i );
                }
            }

            // The size change is the difference between packed lengths; equal lengths overwrite in
            // place.
            int len = packedLongLen( newValue );
            if (len < oldlen)
            {
                lengthDiff = oldlen-len;
                shrinkObject( data, slot, i, lengthDiff );
            }
            else if (len > oldlen)
            {
                lengthDiff = len-oldlen;
                if ( enlarge( data, slot, i, lengthDiff ))
                {
                    // NB Relocated object.
                    // get back the new data
                    int pos = i-start;
                    slotPage = getPage( );
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );

                    // Check for corrupted database.
                    if (end <= start)
                    {
                        throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                    }

                    // Handle forwarding
                    if (data[start] <= -127)
                    {
                        long id = data[start] == -128
                            ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                            : getForwardedOid();
                        slotPage = getPageFromPS( id );
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS( id );
                        assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                        offset = getOffset( data, slot );
                        start = Page.readUnsignedShort( data, offset );
                        end = Page.readUnsignedShort( data, offset-2 );
                        assert end > start;
                    }
                    i = start + pos;
                }
            }
            packLong( data, i, ref );
        }
    }
    public void setBlackLists(long newValue)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeBlackLists( newValue);
    }

    /**
     * Used by PermissionsDeserializer when bit 0x20 of the restored flags is clear.
     */
    private void restoreBlackLists(long value) { writeBlackLists( value); }

    //---------------------------------------------------------------------
    // IndexInfoRecord (int64) accessors
    //---------------------------------------------------------------------
    private long readIndexInfoRecord( )
    {
        // Same pattern as readBlackLists with bit 0x10, one field further on, so BlackLists is
        // skipped only when its bit 0x20 is clear.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        if ((data[start+1]&0x10) != 0) return 0L;
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );
        // Skip PermissionsInternal: Reference
        if ((data[start+1]&0x80) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip BlackLists: int64
        if ((data[start+1]&0x20) == 0)
        {
            i += packedLongLen( data, i );
        }

        // IndexInfoRecord: int64
        assert i<end;
        // A nonzero value was present, since absence returned 0 above.
        return unpackLong( data, i );
    }
    public long getIndexInfoRecord()
    {
        checkReadAuthority();
        return readIndexInfoRecord();
    }

    private void writeIndexInfoRecord(long newValue)
    {
        // Same zero-as-absent storage as writeBlackLists, tied to bit 0x10; the walk also passes
        // BlackLists when it is present.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        if ((data[start+1]&0x10) != 0)
        {
            data[start+1] &= ~0x10;
        }
        else
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip KeyTypeListHead: Reference
            if ((data[start+1]&0x40) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip ContainingIndex: Reference
            i += packedLongLen( data, i );
            // Skip PermissionsInternal: Reference
            if ((data[start+1]&0x80) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip BlackLists: int64
            if ((data[start+1]&0x20) == 0)
            {
                i += packedLongLen( data, i );
            }

            // IndexInfoRecord: int64
            assert i<end;
            oldlen =
                packedLongLen( data, i );
        }
        long ref = newValue;
        // Writing 0 sets bit 0x10 and removes whatever bytes the field had.
        if (newValue == 0)
        {
            data[start+1] |= 0x10;
            if (oldlen != 0)
            {
                shrinkObject( data, slot, i, oldlen );
            }
        }
        else
        {
            if (i==0)
            {
                i = start;
                i += 2;

                // Skip Keytype: int32
                i += packedIntLen( data, i );
                // Skip NameOnPlugin: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Label: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Alias: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip KeyTypeListHead: Reference
                if ((data[start+1]&0x40) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip ContainingIndex: Reference
                i += packedLongLen( data, i );
                // Skip PermissionsInternal: Reference
                if ((data[start+1]&0x80) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip BlackLists: int64
                if ((data[start+1]&0x20) == 0)
                {
                    i += packedLongLen( data, i );
                }
            }

            // Example: a value whose packed form takes 2 bytes replacing one that takes 4 removes
            // 2 bytes at i before packing.
            int len = packedLongLen( newValue );
            if (len < oldlen)
            {
                lengthDiff = oldlen-len;
                shrinkObject( data, slot, i, lengthDiff );
            }
            else if (len > oldlen)
            {
                lengthDiff = len-oldlen;
                if ( enlarge( data, slot, i, lengthDiff ))
                {
                    // NB Relocated object.
                    // get back the new data
                    int pos = i-start;
                    slotPage = getPage( );
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );

                    // Check for corrupted database.
                    if (end <= start)
                    {
                        throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                    }

                    // Handle forwarding
                    if (data[start] <= -127)
                    {
                        long id = data[start] == -128
                            ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                            : getForwardedOid();
                        slotPage = getPageFromPS( id );
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS( id );
                        assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                        offset = getOffset( data, slot );
                        start = Page.readUnsignedShort( data, offset );
                        end = Page.readUnsignedShort( data, offset-2 );
                        assert end > start;
                    }
                    i = start + pos;
                }
            }
            packLong( data, i, ref );
        }
    }
    public void setIndexInfoRecord(long newValue)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeIndexInfoRecord( newValue);
    }

    private void restoreIndexInfoRecord(long value) { writeIndexInfoRecord( value); }

    //---------------------------------------------------------------------
    // CompressionMapping (int64) accessors
    //---------------------------------------------------------------------
    private long readCompressionMapping( )
    {
        // Same pattern with bit 8 for CompressionMapping; the walk also passes BlackLists and
        // IndexInfoRecord when they are present.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        if ((data[start+1]&8) != 0) return 0L;
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );
        // Skip PermissionsInternal: Reference
        if ((data[start+1]&0x80) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip BlackLists: int64
        if ((data[start+1]&0x20) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip IndexInfoRecord: int64
        if ((data[start+1]&0x10) == 0)
        {
            i += packedLongLen( data, i );
        }

        // CompressionMapping: int64
        assert i<end;
        return unpackLong( data, i );
    }
    public long getCompressionMapping()
    {
        checkReadAuthority();
        return readCompressionMapping();
    }

    private void writeCompressionMapping(long newValue)
    {
        // Same zero-as-absent storage, tied to bit 8.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        if ((data[start+1]&8) != 0)
        {
            data[start+1] &= ~8;
        }
        else
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip KeyTypeListHead: Reference
            if ((data[start+1]&0x40) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip ContainingIndex: Reference
            i += packedLongLen( data, i );
            // Skip PermissionsInternal: Reference
            if ((data[start+1]&0x80) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip BlackLists: int64
            if ((data[start+1]&0x20) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip IndexInfoRecord: int64
            if ((data[start+1]&0x10) == 0)
            {
                i += packedLongLen( data, i );
            }

            // CompressionMapping: int64
            assert i<end;
            oldlen =
                packedLongLen( data, i );
        }
        long ref = newValue;
        // Writing 0 sets bit 8 and removes whatever bytes the field had.
        if (newValue == 0)
        {
            data[start+1] |= 8;
            if (oldlen != 0)
            {
                shrinkObject( data, slot, i, oldlen );
            }
        }
        else
        {
            if (i==0)
            {
                i = start;
                i += 2;

                // Skip Keytype: int32
                i += packedIntLen( data, i );
                // Skip NameOnPlugin: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Label: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Alias: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip KeyTypeListHead: Reference
                if ((data[start+1]&0x40) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip ContainingIndex: Reference
                i += packedLongLen( data, i );
                // Skip PermissionsInternal: Reference
                if ((data[start+1]&0x80) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip BlackLists: int64
                if ((data[start+1]&0x20) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip IndexInfoRecord: int64
                if ((data[start+1]&0x10) == 0)
                {
                    i += packedLongLen( data, i );
                }
            }

            int len = packedLongLen( newValue );
            if (len < oldlen)
            {
                lengthDiff = oldlen-len;
                shrinkObject( data, slot, i, lengthDiff );
            }
            else if (len > oldlen)
            {
                lengthDiff = len-oldlen;
                if ( enlarge( data, slot, i, lengthDiff ))
                {
                    // NB Relocated object.
                    // get back the new data
                    int pos = i-start;
                    slotPage = getPage( );
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );

                    // Check for corrupted database.
                    if (end <= start)
                    {
                        throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                    }

                    // Handle forwarding
                    if (data[start] <= -127)
                    {
                        long id = data[start] == -128
                            ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                            : getForwardedOid();
                        slotPage = getPageFromPS( id );
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS( id );
                        assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                        offset = getOffset( data, slot );
                        start = Page.readUnsignedShort( data, offset );
                        end = Page.readUnsignedShort( data, offset-2 );
                        assert end > start;
                    }
                    i = start + pos;
                }
            }
            packLong( data, i, ref );
        }
    }
    public void setCompressionMapping(long newValue)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeCompressionMapping( newValue);
    }

    private void restoreCompressionMapping(long value) { writeCompressionMapping( value); }

    //---------------------------------------------------------------------
    // ConfigDoc (int64) accessors
    //---------------------------------------------------------------------
    private long readConfigDoc( )
    {
        // Same pattern with bit 4 for ConfigDoc, the last int64 field before Version.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        if ((data[start+1]&4) != 0) return 0L;
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );
        // Skip PermissionsInternal: Reference
        if ((data[start+1]&0x80) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip BlackLists: int64
        if ((data[start+1]&0x20) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip IndexInfoRecord: int64
        if ((data[start+1]&0x10) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip CompressionMapping: int64
        if ((data[start+1]&8) == 0)
        {
            i += packedLongLen( data, i );
        }

        // ConfigDoc: int64
        assert i<end;
        return unpackLong( data, i );
    }
    public long getConfigDoc()
    {
        checkReadAuthority();
        return readConfigDoc();
    }

    /**
     * Same zero-as-absent storage, tied to bit 4; the walk passes every optional int64 field that
     * is present.
     */
    private void writeConfigDoc(long newValue)
    {
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        if ((data[start+1]&4) != 0)
        {
            data[start+1] &= ~4;
        }
        else
        {
            i = start;
            i += 2;

            // Skip Keytype: int32
            i += packedIntLen( data, i );
            // Skip NameOnPlugin: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Label: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip Alias: String
            i += packedIntLen( data, i ) + unpackInt( data, i );
            // Skip KeyTypeListHead: Reference
            if ((data[start+1]&0x40) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip ContainingIndex: Reference
            i += packedLongLen( data, i );
            // Skip PermissionsInternal: Reference
            if ((data[start+1]&0x80) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip BlackLists: int64
            if ((data[start+1]&0x20) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip IndexInfoRecord: int64
            if ((data[start+1]&0x10) == 0)
            {
                i += packedLongLen( data, i );
            }
            // Skip CompressionMapping: int64
            if ((data[start+1]&8) == 0)
            {
                i += packedLongLen( data, i );
            }

            // ConfigDoc: int64
            assert i<end;
            oldlen =
                packedLongLen( data, i );
        }
        long ref = newValue;
        // Writing 0 sets bit 4 and removes the field's bytes, which shortens the distance to
        // Version.
        if (newValue == 0)
        {
            data[start+1] |= 4;
            if (oldlen != 0)
            {
                shrinkObject( data, slot, i, oldlen );
            }
        }
        else
        {
            if (i==0)
            {
                i = start;
                i += 2;

                // Skip Keytype: int32
                i += packedIntLen( data, i );
                // Skip NameOnPlugin: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Label: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip Alias: String
                i += packedIntLen( data, i ) + unpackInt( data, i );
                // Skip KeyTypeListHead: Reference
                if ((data[start+1]&0x40) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip ContainingIndex: Reference
                i += packedLongLen( data, i );
                // Skip PermissionsInternal: Reference
                if ((data[start+1]&0x80) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip BlackLists: int64
                if ((data[start+1]&0x20) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip IndexInfoRecord: int64
                if ((data[start+1]&0x10) == 0)
                {
                    i += packedLongLen( data, i );
                }
                // Skip CompressionMapping: int64
                if ((data[start+1]&8) == 0)
                {
                    i += packedLongLen( data, i );
                }
            }

            int len = packedLongLen( newValue );
            if (len < oldlen)
            {
                lengthDiff = oldlen-len;
                shrinkObject( data, slot, i, lengthDiff );
            }
            else if (len > oldlen)
            {
                lengthDiff = len-oldlen;
                if ( enlarge( data, slot, i, lengthDiff ))
                {
                    // NB Relocated object.
                    // get back the new data
                    int pos = i-start;
                    slotPage = getPage( );
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );

                    // Check for corrupted database.
                    if (end <= start)
                    {
                        throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                    }

                    // Handle forwarding
                    if (data[start] <= -127)
                    {
                        long id = data[start] == -128
                            ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                            : getForwardedOid();
                        slotPage = getPageFromPS( id );
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS( id );
                        assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                        offset = getOffset( data, slot );
                        start = Page.readUnsignedShort( data, offset );
                        end = Page.readUnsignedShort( data, offset-2 );
                        assert end > start;
                    }
                    i = start + pos;
                }
            }
            packLong( data, i, ref );
        }
    }
    public void setConfigDoc(long newValue)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeConfigDoc( newValue);
    }

    private void restoreConfigDoc(long value) { writeConfigDoc( value); }

    //---------------------------------------------------------------------
    // Version (String) accessors
    //---------------------------------------------------------------------
    private String readVersion( )
    {
        // Reads Version, the last field. Its text or 8-byte big-string id runs from the end of the
        // walk to the slot end, so there is no prefix to read.
        checkInterrupt( );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );
        // Skip PermissionsInternal: Reference
        if ((data[start+1]&0x80) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip BlackLists: int64
        if ((data[start+1]&0x20) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip IndexInfoRecord: int64
        if ((data[start+1]&0x10) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip CompressionMapping: int64
        if ((data[start+1]&8) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ConfigDoc: int64
        if ((data[start+1]&4) == 0)
        {
            i += packedLongLen( data, i );
        }

        // Version: String, runs up to the end of the slot
        final int stringend = end;
        assert i<=end;
        assert stringend <= end;
        // An empty Version gives stringend == i and decodes to an empty range. A non-empty value
        // with a first byte of 0 is taken as a big-string id.
        if (data[i] == 0 && stringend > i)
        {
            assert stringend - i == 8;
            final long stringid = getBigStringId( data, i );
            return unpackBigString( getSession(), stringid );
        }
        return Page.decodeString(data,i,stringend);
    }
    public String getVersion()
    {
        // Public path; checks read authority first.
        checkReadAuthority();
        return readVersion();
    }

    private void writeVersion(String newValue)
    {
        // Replaces Version with the same inline or big-string choice as the other strings, but
        // without a prefix: oldlen is simply the byte count from i to the slot end. Example: an
        // inline version of 5 bytes replaced by one of 7 bytes gives len 7 against oldlen 5, so
        // enlarge opens 2 bytes at i.
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset-2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset-2 );
            assert end > start;
        }
        int lengthDiff = 0;
        int oldlen = 0;
        int i = 0;
        long stringId = 0;
        i = start;
        i += 2;

        // Skip Keytype: int32
        i += packedIntLen( data, i );
        // Skip NameOnPlugin: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Label: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip Alias: String
        i += packedIntLen( data, i ) + unpackInt( data, i );
        // Skip KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ContainingIndex: Reference
        i += packedLongLen( data, i );
        // Skip PermissionsInternal: Reference
        if ((data[start+1]&0x80) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip BlackLists: int64
        if ((data[start+1]&0x20) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip IndexInfoRecord: int64
        if ((data[start+1]&0x10) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip CompressionMapping: int64
        if ((data[start+1]&8) == 0)
        {
            i += packedLongLen( data, i );
        }
        // Skip ConfigDoc: int64
        if ((data[start+1]&4) == 0)
        {
            i += packedLongLen( data, i );
        }

        // Version: String, no length prefix
        final int stringlength = end-i;
        final int stringlengthlength = 0;
        final int si = i+stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength>=0;
        assert si<=end;
        if (data[si] == 0 && stringlength>0)
        {
            assert stringlength == 8 : stringlength;
            stringId = getBigStringId( data, si );
        }
        int len = Page.encodedLength( newValue );
        final boolean bigVersion = len > (getPageSize()/5);
        if (bigVersion)
        {
             len = 8;
        }

        // No prefix size is added to len here, unlike the other string writers, so it compares
        // with oldlen directly.
        if (len < oldlen)
        {
            lengthDiff = oldlen-len;
            shrinkObject( data, slot, i, lengthDiff );
        }
        else if (len > oldlen)
        {
            lengthDiff = len-oldlen;
            if ( enlarge( data, slot, i, lengthDiff ))
            {
                // NB Relocated object.
                // get back the new data
                int pos = i-start;
                slotPage = getPage( );
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset-2 );

                // Check for corrupted database.
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
                }

                // Handle forwarding
                if (data[start] <= -127)
                {
                    long id = data[start] == -128
                        ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                        : getForwardedOid();
                    slotPage = getPageFromPS( id );
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS( id );
                    assert slot<Page.readUnsignedShort( data, 27 ) : slot;
                    offset = getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset-2 );
                    assert end > start;
                }
                i = start + pos;
            }
        }
        // Pack this value where it fits, but make sure
        // that the bigStrings are written using their own
        // storage mechanism.
        if (bigVersion)
        {
            // Same four cases as the other strings; after this the slot ends exactly where the
            // text or id ends.
            if (stringId !=0)
            {
                repackBigString( getSession(), getOwnerId(), stringId, newValue );
            }
            else
            {
                long id = packBigString( getSession(), getOwnerId(), newValue );
                data = slotPage.getDataReadWrite();
                setBigStringId( data, i, id );
            }
        }
        else
        {
            if (stringId !=0)
            {
                deleteBigString( getSession(), getOwnerId(), stringId );
                data = slotPage.getDataReadWrite();
            }
            Page.writeString( data, i, newValue);
        }
    }
    public void setVersion(String newValue)
    {
        // Write authority is checked before the slot is touched.
        checkWriteAuthority();
        writeVersion( newValue);
    }

    /**
     * Used by PermissionsDeserializer as the last field restore.
     */
    private void restoreVersion(String value) { writeVersion( value); }

    @Override
    public ExternalIndex cloneObjectTo(Session targetSession)
    {
        // Returns an object for the same page id and slot as seen through targetSession. This
        // session's page is flushed before the target session fetches that page id.
        Page page = getPage();
        page.flush();
        page = targetSession.getPage(page.getPageId());
        return new ExternalIndex(page, getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException
    {
        // Writes the segment id, then the record in layout order: both header bytes unchanged,
        // Keytype's packed bytes, and the three leading strings, with big strings written through
        // serializeBigString. The rest goes to a chain of steps. Each step carries the page, the
        // slot's start and end, and the position reached so far, so it continues where the
        // previous one stopped.
        serializer.writeString( getSegmentRef().getId() );
        Page slotPage = getPage( );
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset -2 );

        // Check for corrupted database.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName()+"("+getPageid( )+", "+getSlot()+")");
        }

        // Handle forwarding
        if (data[start] <= -127)
        {
            long id = data[start] == -128
                ? getPageAndSlot() + getRelDiff( unpackLong(data, start+1) )
                : getForwardedOid();
            slotPage = getPageFromPS( id );
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS( id );
            assert slot<Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset -2 );
            assert end > start;
        }
        int i = start;
        // Serialize header flags
        // Serialize Type: int8
        int flag0 = data[i];
        // Both header bytes are copied as they are. deserializeFields reads them back as flags and
        // copies them into the new slot, so the absence bits travel with the record.
        serializer.writeByte( (byte) flag0 );
        i++;
        // Serialize Flags
        int flag1 = data[i];
        serializer.writeByte( (byte) flag1 );
        i++;
        assert i<end;
        // Serialize Keytype: int32
        int len0 = packedIntLen( data, i );
        // Keytype is copied as its packed bytes, without being decoded.
        serializer.writeBytes( data, i, len0 );
        i += len0;
        // Serialize NameOnPlugin: String
        assert i<end;
        final int stringlength0 = unpackInt( data, i );
        i += packedIntLen( stringlength0 );
        assert i<=end;
        // A string's prefix is not copied here; only the content goes out, either the inline UTF-8
        // bytes or the full text of a big string.
        if (data[i] == 0 && stringlength0>0)
        {
            assert stringlength0 == 8;
            final long id = getBigStringId( data, i );
            serializeBigString( serializer, getSession(), id );
        }
        else
        {
            serializer.writeUtf8Bytes( data, i, stringlength0 );
        }
        // i moves forward by the stored length, which is 8 for a big string, to reach the next
        // prefix.
        i += stringlength0;
        // Serialize Label: String
        assert i<end;
        final int stringlength1 = unpackInt( data, i );
        i += packedIntLen( stringlength1 );
        assert i<=end;
        if (data[i] == 0 && stringlength1>0)
        {
            assert stringlength1 == 8;
            final long id = getBigStringId( data, i );
            serializeBigString( serializer, getSession(), id );
        }
        else
        {
            serializer.writeUtf8Bytes( data, i, stringlength1 );
        }
        i += stringlength1;
        // Serialize Alias: String
        assert i<end;
        final int stringlength2 = unpackInt( data, i );
        i += packedIntLen( stringlength2 );
        assert i<=end;
        if (data[i] == 0 && stringlength2>0)
        {
            assert stringlength2 == 8;
            final long id = getBigStringId( data, i );
            serializeBigString( serializer, getSession(), id );
        }
        else
        {
            serializer.writeUtf8Bytes( data, i, stringlength2 );
        }
        i += stringlength2;
        // KeyTypeListHead: Reference
        if ((data[start+1]&0x40) == 0)
        {
            // When KeyTypeListHead is present, its bytes are stepped over, a step for the
            // remaining fields is placed on the chain, and the step that serializes the referenced
            // LeafIndex goes on top of it. When it is absent, nothing is written for it and only
            // the continuation is placed.
            final long reference = unpackLong( data, i );
            i += packedLongLen( reference );
            final long id = getPageAndSlot() + getRelDiff( reference );
            Page refpage = getPageFromPS( id );
            final int refslot = getSlotFromPS( id );
            final LeafIndex ref = LeafIndex.fromPage( refpage, refslot);
            // The continuation is given i after KeyTypeListHead, so it starts at ContainingIndex.
            stack = new ContainingIndexFields( slotPage, start, end, i, stack);
            stack = new SerializeObjectStep( ref, stack );
        }
        else
        {
            stack = new ContainingIndexFields( slotPage, start, end, i, stack);
        }
        // Everything after KeyTypeListHead is written only when the steps on this chain run.
        return stack;
    }
    /**
     * Continues serialization at ContainingIndex. It decodes the reference at the saved offset,
     * where 0 means null, and always places an object step for it, with a null object when the
     * value is 0, on top of a PermissionsFields step that starts after it.
     */
    private class ContainingIndexFields extends SlotPageStep
    {
        ContainingIndexFields( Page slotPage, int start, int end, int offset, WriteTask stack)
        {
            super( slotPage, start, end, offset, stack);
        }
        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            // The bytes are fetched from slotPage when the step runs, not when it was created.
            byte[] data = slotPage.getDataReadOnly();
            // ContainingIndex: Reference, 0 means null
            final long reference = StoredObject.unpackLong( data, offset );
            offset += StoredObject.packedLongLen( reference );
            AbstractIndex ref;
            if (reference == 0)
            {
                ref = null;
            }
            else
            {
                // The relative value is resolved against the outer object's own id, as
                // readContainingIndex does.
                final long id = ExternalIndexBase.this.getPageAndSlot() + ExternalIndexBase.getRelDiff( reference );
                Page refpage = ExternalIndexBase.this.getPageFromPS( id );
                final int refslot = StoredObject.getSlotFromPS( id );
                ref = AbstractIndex.fromPage( refpage, refslot);
            }
            // PermissionsFields is placed below the object step, so the permissions come after the
            // containing index in the stream.
            stack = new PermissionsFields( slotPage, start, end, offset, stack);
            stack = new SerializeObjectStep( ref, stack );
            return stack;
        }
    }

    /**
     * Continues at PermissionsInternal. When bit 0x80 is clear it resolves the reference and
     * places its object step on top of a TrailingFields step. When the bit is set, only
     * TrailingFields is placed and nothing is written for the field.
     */
    private class PermissionsFields extends SlotPageStep
    {
        PermissionsFields( Page slotPage, int start, int end, int offset, WriteTask stack)
        {
            super( slotPage, start, end, offset, stack);
        }
        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            // PermissionsInternal: Reference
            if ((data[start+1]&0x80) == 0)
            {
                // The packed reference is stepped over before the trailing fields' position is
                // passed on.
                final long reference = StoredObject.unpackLong( data, offset );
                offset += StoredObject.packedLongLen( reference );
                final long id = ExternalIndexBase.this.getPageAndSlot() + ExternalIndexBase.getRelDiff( reference );
                Page refpage = ExternalIndexBase.this.getPageFromPS( id );
                final int refslot = StoredObject.getSlotFromPS( id );
                final PermissionEntry ref = PermissionEntry.fromPage( refpage, refslot);
                stack = new TrailingFields( slotPage, start, end, offset, stack);
                stack = new SerializeObjectStep( ref, stack );
            }
            else
            {
                stack = new TrailingFields( slotPage, start, end, offset, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the rest of the record, which holds no further object references: each present int64
     * field as its packed bytes, then Version, then the subclass hooks serializePostProcess and
     * serializeOwnerFields in that order. It returns the stack it was given, which ends this
     * object's part of the chain.
     */
    private class TrailingFields extends SlotPageStep
    {
        TrailingFields( Page slotPage, int start, int end, int offset, WriteTask stack)
        {
            super( slotPage, start, end, offset, stack);
        }
        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            // Serialize BlackLists: int64
            if ((data[start+1]&0x20) == 0)
            {
                assert offset<end;
                // Each present field is copied as raw packed bytes. Absent ones add nothing to the
                // stream, since their bits already went out with the header byte.
                int len = ExternalIndexBase.packedLongLen( data, offset );
                serializer.writeBytes( data, offset, len );
                offset += len;
            }
            // Serialize IndexInfoRecord: int64
            if ((data[start+1]&0x10) == 0)
            {
                assert offset<end;
                int len = ExternalIndexBase.packedLongLen( data, offset );
                serializer.writeBytes( data, offset, len );
                offset += len;
            }
            // Serialize CompressionMapping: int64
            if ((data[start+1]&8) == 0)
            {
                assert offset<end;
                int len = ExternalIndexBase.packedLongLen( data, offset );
                serializer.writeBytes( data, offset, len );
                offset += len;
            }
            // Serialize ConfigDoc: int64
            if ((data[start+1]&4) == 0)
            {
                assert offset<end;
                int len = ExternalIndexBase.packedLongLen( data, offset );
                serializer.writeBytes( data, offset, len );
                offset += len;
            }
            // Serialize Version: String
            final int stringlength0 = end-offset;
            assert offset<=end;
            if(data[offset] == 0 && stringlength0>0)
            {
                assert stringlength0 == 8;
                final long id = ExternalIndexBase.getBigStringId( data, offset );
                ExternalIndexBase.serializeBigString( serializer, ExternalIndexBase.this.getSession(), id );
            }
            else
            {
                // The slot stores no length for Version, so writeLengthPrefixedBytes is used to
                // give the stream one.
                serializer.writeLengthPrefixedBytes( data, offset, stringlength0 );
            }
            offset += stringlength0;
            // subclass specific bits.
            ExternalIndexBase.this.serializePostProcess( serializer );

            // even more subclass specific bits.
            ExternalIndexBase.this.serializeOwnerFields( serializer );
            // The received stack is returned, so whatever was pending before this object continues
            // next.
            return stack;
        }
    }
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        // Rebuilds the record in a new slot from the stream, in the order serializeFields writes
        // it. It reads the segment id and the two header bytes, then restores Keytype and the
        // three strings directly. The references and the trailing fields are handed to a chain of
        // steps. The slot starts small and each restore call grows it to the real size of its
        // field.
        final String segmentId = deserializer.readString();
        // The new page is taken from the segment that the stream's id names.
        final SegmentBase locSegmentRef = deserializer.getNodeById( segmentId );

        // The two bytes are the type byte and the flags byte, in the order they were written.
        final int numflags = 2;
        final byte[] flags = new byte[ numflags ];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        final Session session = deserializer.getSession();
        // Reserve one byte per stored field; the restore calls below
        // grow the slot to the real sizes.
        int len = 2;
        // Keytype, NameOnPlugin, Label, Alias
        len++;
        // Example: with only 0x40 and 0x80 set in the flags byte, len is 2 + 4 + 1 + 4 = 11: the
        // header, the four leading fields, ContainingIndex and the four int64 fields. Version gets
        // no byte because it may be empty and runs to the slot end.
        len++;
        len++;
        len++;
        // KeyTypeListHead
        if ((flags[1] & 0x40) == 0)
        {
            len++;
        }
        // ContainingIndex
        len++;
        // PermissionsInternal
        if ((flags[1] & 0x80) == 0)
        {
            len++;
        }
        // BlackLists
        if ((flags[1] & 0x20) == 0)
        {
            len++;
        }
        // IndexInfoRecord
        if ((flags[1] & 0x10) == 0)
        {
            len++;
        }
        // CompressionMapping
        if ((flags[1] & 8) == 0)
        {
            len++;
        }
        // ConfigDoc
        if ((flags[1] & 4) == 0)
        {
            len++;
        }

        // The rebuilt record always uses page type 3, whatever the source record used.
        final int pagetype = 3;
        final Page page = session.getFreePage( locSegmentRef, pagetype);
        final int slot = 0;
        // As in create, the record goes into slot 0 of a free page, and its start is read back
        // from the slot table.
        final byte[] data = initializeOwnerPage( page, len, 10 );
        final int offset = getOffset( data, slot );
        final int start = Page.readUnsignedShort( data, offset);

        // Restore header flags
        for (int i = 0; i < numflags; i++)
        {
            // The flags go in before any restore. The writers read the absence bits to decide
            // whether a field already has bytes and whether to skip optional references.
            data[start+i] = flags[i];
        }
        // This must come before the restore calls, because every writer finds the slot through
        // getPage and getSlot.
        setPageAndSlot( page, slot );
        // The owner stays pushed for the whole chain; PermissionsDeserializer pops it after the
        // last field.
        deserializer.pushOwner(this);
        // Restores run in layout order, because each writer walks past the fields before its own,
        // and those must already hold real values.
        restoreKeytype( deserializer.readInt() );
        restoreNameOnPlugin( deserializer.readString() );
        restoreLabel( deserializer.readString() );
        restoreAlias( deserializer.readString() );
        // The stream holds a type byte for KeyTypeListHead only when its absence bit is clear,
        // matching serializeFields.
        if ((flags[1] & 0x40) == 0)
        {
            // Type id -128 stands for a null reference.
            final int typeId = deserializer.readByte();
            if (typeId == -128)
            {
                stack = new KeyTypeListHeadDeserializer( null, flags, stack );
            }
            else
            {
                // Only need the skeleton Object here.
                final LeafIndex skeleton = LeafIndex.createSkeleton( null, 0, typeId );
                // The skeleton is filled by DeserializeObjectStep, which is placed on top of
                // KeyTypeListHeadDeserializer; that deserializer then writes the reference.
                stack = 
                    new KeyTypeListHeadDeserializer( 
                        skeleton, flags, stack );
                stack = new DeserializeObjectStep( skeleton, stack );
            }
        }
        else
        {
            // For an absent field, a step with a null object is still placed, so ContainingIndex
            // is read next either way.
            stack = new KeyTypeListHeadDeserializer( null, flags, stack );
        }
        return stack;
    }

    /**
     * Stores the KeyTypeListHead reference once its object has been read, then starts
     * ContainingIndex. The type byte for ContainingIndex is always read, since that field has no
     * absence bit.
     */
    private class KeyTypeListHeadDeserializer extends DeserializeStep
    {
        private final LeafIndex obj;
        private final byte[] flags;

        KeyTypeListHeadDeserializer( LeafIndex obj, byte[] flags, DeserializeStep stack )
        {
            super( stack );
            this.obj = obj;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // obj is null when the field is absent or the stream held -128; then nothing is
            // written.
            if (obj != null)
            {
                ExternalIndexBase.this.restoreKeyTypeListHead( obj );
            }
            final int typeId = deserializer.readByte();
            if (typeId == -128)
            {
                 // A type id of -128 gives a null ContainingIndex, and no object step is placed.
                 stack = new ContainingIndexDeserializer( null, flags, stack );
            }
            else
            {
                // Only need the skeleton Object here.
                final AbstractIndex skeleton = AbstractIndex.createSkeleton( null, 0, typeId );
                stack = 
                    new ContainingIndexDeserializer( 
                        skeleton, flags, stack );
                // The containing index object is read first, then ContainingIndexDeserializer
                // stores the reference to it.
                stack = new DeserializeObjectStep( skeleton, stack );
            }
            return stack;
        }
    }

    /**
     * Stores ContainingIndex, then reads a type byte for PermissionsInternal only when bit 0x80 is
     * clear, matching what PermissionsFields writes.
     */
    private class ContainingIndexDeserializer extends DeserializeStep
    {
        private final AbstractIndex obj;
        private final byte[] flags;

        ContainingIndexDeserializer( AbstractIndex obj, byte[] flags, DeserializeStep stack )
        {
            super( stack );
            this.obj = obj;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (obj != null)
            {
                ExternalIndexBase.this.restoreContainingIndex( obj );
            }
            // The flags captured at the start decide the path, not the slot's current bits.
            if ((flags[1] & 0x80) == 0)
            {
                final int typeId = deserializer.readByte();
                if (typeId == -128)
                {
                     stack = new PermissionsDeserializer( null, flags, stack );
                }
                else
                {
                    // Only need the skeleton Object here.
                    final PermissionEntry skeleton = PermissionEntry.createSkeleton( null, 0, typeId );
                    stack = 
                        new PermissionsDeserializer( 
                            skeleton, flags, stack );
                    stack = new DeserializeObjectStep( skeleton, stack );
                }
            }
            else
            {
                stack = new PermissionsDeserializer( null, flags, stack );
            }
            return stack;
        }
    }

    /**
     * Final step for this object. It stores the permissions reference without an authority check,
     * restores the present int64 fields and Version in layout order, runs the subclass hooks in
     * the same order as serialization, and pops the owner pushed in deserializeFields.
     */
    private class PermissionsDeserializer extends DeserializeStep
    {
        private final PermissionEntry obj;
        private final byte[] flags;

        PermissionsDeserializer( PermissionEntry obj, byte[] flags, DeserializeStep stack )
        {
            super( stack );
            this.obj = obj;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (obj != null)
            {
                // Goes through setPermissionsInternalUnprotected, so no write authority check
                // applies during restore.
                ExternalIndexBase.this.setPermissionsInternalUnprotected( obj );
            }
            // BlackLists: int64
            if ( ( flags[1] & 0x20 ) == 0) ExternalIndexBase.this.restoreBlackLists( deserializer.readLong() );
            // IndexInfoRecord: int64
            if ( ( flags[1] & 0x10 ) == 0) ExternalIndexBase.this.restoreIndexInfoRecord( deserializer.readLong() );
            // CompressionMapping: int64
            if ( ( flags[1] & 8 ) == 0) ExternalIndexBase.this.restoreCompressionMapping( deserializer.readLong() );
            // ConfigDoc: int64
            if ( ( flags[1] & 4 ) == 0) ExternalIndexBase.this.restoreConfigDoc( deserializer.readLong() );
            // Version is restored last, so its bytes extend to the slot end left by the earlier
            // restores.
            ExternalIndexBase.this.restoreVersion( deserializer.readString() );
            ExternalIndexBase.this.deserializePostProcess( deserializer );

            ExternalIndexBase.this.deserializeOwnerFields( deserializer );

            // This pairs with pushOwner in deserializeFields.
            deserializer.popOwner();
            return stack;
        }
    }

    @Override
    public void addAllReferences( Set<Long> processed, Collection<StoredObject> roots )
    {
        // Collects this object's outgoing references into processed and roots. Special owner
        // objects come first, then KeyTypeListHead, ContainingIndex and PermissionsInternal, all
        // read without authority checks, and then addNonXodObjectReferences. A reference that is
        // absent or 0 is passed to addReference as null.
        addSpecialOwnerObjects( processed );
        LeafIndex _KeyTypeListHead = readKeyTypeListHeadRaw();
        addReference( processed, roots, _KeyTypeListHead );
        AbstractIndex _ContainingIndex = readContainingIndexRaw();
        addReference( processed, roots, _ContainingIndex );
        PermissionEntry _PermissionsInternal = getPermissionsInternalUnprotected();
        addReference( processed, roots, _PermissionsInternal );
        addNonXodObjectReferences( processed, roots );
    }

}
