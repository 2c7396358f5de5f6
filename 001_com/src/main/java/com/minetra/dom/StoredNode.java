/*
 * Gives typed access to the fields of a node record kept in one page slot. Each reader and writer
 * finds the slot's byte range, follows one redirect if the slot holds a stub, and then walks the
 * variable-length fields in layout order to reach its own field. Optional fields hold bytes only
 * while their bit in the second header byte is clear, so every walk must test the same bits in the
 * same order as the layout comment. Writers resize the record through shrinkObject or enlarge, and
 * when enlarge reports a move they find the record again before writing. Serialization writes the
 * header and inline fields and then passes metadata and permissions through chained step objects;
 * deserialization allocates one byte per present field and lets the setters grow the record.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.core.util.SecondaryRef;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.LibraryChildVersion;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/*
 * Slot layout: three header bytes (type and node type, null flags, status byte), id internal,
 * options, name internal (null if flag 128), description (null if flag 64), owner dom library,
 * parent library ref, library child context, metadata internal (null if flag 32),
 * permissions internal (null if flag 16), blob, version internal (null if flag 8).
 */
abstract class StoredNode extends DomBasicLibraryChild
{
    /**
     * Binds this wrapper to a page and slot. Every accessor below calls getPage and getSlot again
     * and reads the slot table afresh, so no record bytes are cached between calls.
     */
    StoredNode(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps an existing slot as the concrete blob-node type without reading or checking any of its
     * bytes.
     */
    public static DomBlobNode fromPage(Page page, int slot)
    {
        return new DomBlobNode(page, slot);
    }
    
    /**
     * Allocates a new record with id and options set and all five optional fields marked null. The
     * length adds the three header bytes, the packed sizes of id and options, and one byte each
     * for owner library, parent ref, context and blob. The null fields take no bytes, which is why
     * their offsets equal the next field's. For example, if id and options each pack into one
     * byte, len is 3 + 1 + 1 + 4 = 9.
     */
    public static DomBlobNode create(SegmentBase segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options)
    {
        Session session = segment.getSession();
        int len = 3;
        final int offsetIdInternal = len;
        len += packedLongLen(IdInternal);
        final int offsetOptions = len;
        len += packedIntLen(Options);
        final int offsetNameInternal = len;
        final int offsetDescription = len;
        final int offsetOwnerDomLibrary = len; len += 1;
        final int offsetParentLibraryRef = len; len += 1;
        final int offsetLibraryChildContext = len; len += 1;
        final int offsetMetadataInternal = len;
        final int offsetPermissionsInternal = len;
        final int offsetBlob = len; len += 1;
        final int offsetVersionInternal = len;
        // The temporary flag only chooses which page type the session is asked for; the record
        // layout is the same either way.
        int pagetype = temporary ? 1 : 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // The record goes into slot 0 of the fresh page, and its start offset is read back from
        // the slot table rather than assumed.
        byte[] data = initializeOwnerPage(page, len, 6);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Type keeps its low two bits in bits 6 and 7 and NodeType its low six bits in bits 0 to
        // 5, and higher input bits are dropped by the masks. For Type 1 and NodeType 5 the byte is
        // 64 + 5 = 69.
        data[start] = 0;
        data[start] |= (Type & 3) << 6;
        data[start] |= (NodeType & 63) << 0;
        // The flag byte starts with its three low bits set. The five null bits are OR'd in below,
        // so the final byte has all eight bits set and reads as -1.
        data[start + 1] = 7;
        data[start + 2] = -1;
        // Only id and options are written at their precomputed offsets. The four one-byte
        // reference fields after them are not written here.
        packLong(data, start + offsetIdInternal, IdInternal);
        packInt(data, start + offsetOptions, Options);
        // mark name, description, metadata, permissions and version as null
        data[start + 1] |= 128;
        data[start + 1] |= 64;
        data[start + 1] |= 32;
        data[start + 1] |= 16;
        data[start + 1] |= 8;
        return new DomBlobNode(page, slot);
    }

    /**
     * Reads the packed id. It is the first field after the three header bytes, so it is found
     * without walking over any other field.
     */
    private long readIdInternal()
    {
        // Each reader in this class calls checkInterrupt before touching the page; the private
        // writers do not.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot table entry at offset gives the record's first byte, and the unsigned short two
        // bytes before it gives the end bound. The asserts below treat that end as exclusive.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not lie past its start holds no record, and every accessor rejects
        // it with error 104 carrying class name, page id and slot.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
            {
                long refps;
                // A first byte of -128 marks a stub whose packed relative reference at start + 1
                // points to the real record. A first byte of -127 takes the target from
                // getForwardedOid instead. Only one hop is taken, so the target must itself be a
                // full record.
                if (data[start] == -128)
                {
                    // A relative reference is decoded with getRelDiff and added to this wrapper's
                    // own page-and-slot value. Every reference field in the layout uses the same
                    // rule.
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                else
                {
                    refps = getForwardedOid();
                }
                // From here on slotpage, data, slot, start and end all describe the target record,
                // so the field walk below runs over its bytes and not the stub's.
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                // The asserts run only when assertions are enabled, so with them off a bad target
                // slot is not caught at this point.
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        // The id begins right after the header. A record starting at byte 200 has its id at 203.
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        assert fs < end;
        return unpackLong(data, fs);
    }
    
    /**
     * Hands the id to the base class with no read-authority check, unlike getOptions.
     */
    @Override
    protected long getIdInternal()
    {
        return readIdInternal();
    }
    
    /**
     * Replaces the packed id in place and resizes the record when the new packing has a different
     * length. It uses the same locate-and-redirect preamble as the reader, but takes
     * getDataReadWrite arrays so that the bytes can be changed.
     */
    private void writeIdInternal(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fo = fs;
        assert fo < end;
        // oldlen is the byte count of the id now stored. Comparing it with the packed length of
        // the new value decides whether to shrink, grow or overwrite the same bytes.
        oldlen = packedLongLen(data, fo);
        int len = packedLongLen(value);
        if (len < oldlen)
        {
            // shrinkObject is given the field position and the surplus oldlen - len. Going from a
            // 3-byte to a 1-byte packing passes 2, and the fields after the id stay contiguous, as
            // the readers require.
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            // When enlarge returns true the record was relocated while growing, so every cached
            // position is stale. The field's distance from the record start is kept, and the
            // record is located and redirected again before fo is rebuilt. If the old id packed
            // into 2 bytes and the new one needs 4, enlarge is asked for 2 more bytes at fo. When
            // enlarge returns false, fo is used unchanged.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            // Rebuilding fo from the new start is valid because the fields before it were not
            // changed by the resize.
            fo = start + relative;
        }
        // The field now has exactly packedLongLen(value) bytes, which is the room packLong fills.
        // When the lengths were equal, no resize happened and the old bytes are overwritten.
        packLong(data, fo, value);
    }
    
    /**
     * Write path guarded by checkWriteAuthority. setIdInternalUnprotected below skips the check
     * and is the variant deserializeFields calls.
     */
    @Override
    protected void setIdInternal(long value)
    {
        checkWriteAuthority();
        writeIdInternal(value);
    }
    
    @Override
    protected void setIdInternalUnprotected(long value)
    {
        writeIdInternal(value);
    }
    
    /**
     * Reads the packed options int, which directly follows the id, so the walk skips only the id's
     * packed length.
     */
    private int readOptions()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        assert fs < end;
        // With a 1-byte id at start + 3, the options start at start + 4.
        return unpackInt(data, fs);
    }
    
    /**
     * Public read path that requires read authority before decoding.
     */
    @Override
    public int getOptions()
    {
        checkReadAuthority();
        return readOptions();
    }
    
    /**
     * Applies the same resize-then-pack procedure as writeIdInternal to the packed int that
     * follows the id. The id's length is measured from the stored bytes, so only the options field
     * moves.
     */
    private void writeOptions(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fo = fs;
        assert fo < end;
        // The old length comes from the stored bytes and the new one from the value, so replacing
        // an option with a value that packs larger triggers enlarge.
        oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        packInt(data, fo, value);
    }
    
    /**
     * Checked setter for options, guarded by checkWriteAuthority.
     */
    protected void setOptions(int value)
    {
        checkWriteAuthority();
        writeOptions(value);
    }
    
    /**
     * Unchecked setter that deserializeFields uses while it rebuilds a record.
     */
    protected void setOptionsInternal(int value)
    {
        writeOptions(value);
    }
    
    /**
     * Returns null when bit 128 of the flag byte is set. Otherwise it reads a packed length and
     * that many bytes, which hold either the encoded string or an 8-byte id of a string stored
     * outside the slot.
     */
    private String readName()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        // The null test reads the flag byte of the redirect target when there is one, because
        // start was moved there above.
        if ((data[start + 1] & 128) != 0)
        {
            return null;
        }
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal: length int followed by the string
        assert fs < end;
        // The length prefix counts only the string bytes that follow it, not its own packed size.
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A non-empty body whose first byte is 0 is taken as a big-string id, so an inline
        // encoding must never start with a 0 byte. An empty string, length 0, falls through to
        // decodeString and yields the empty value, not null.
        if (data[fs] == 0 && stringend > fs)
        {
            assert stringend - fs == 8;
            // The 8-byte id is resolved through the session, so reading a long name may touch
            // pages other than this record's.
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }
    
    @Override
    protected String getNameInternal()
    {
        return readName();
    }
    
    /**
     * Stores, replaces or removes the name. A null value sets bit 128 and deletes the field's
     * bytes. A non-null value clears the bit and writes a length prefix plus either the encoded
     * text or an 8-byte big-string id, and it reuses, replaces or deletes any big string the old
     * value referred to.
     */
    private void writeName(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        // wasBigString stays 0 unless the current value lives outside the slot. Its id later
        // decides between reusing and deleting that external string.
        long wasBigString = 0;
        // When the name was null, the bit is cleared at once and fo stays 0, which marks a field
        // that has no bytes yet. fo cannot be 0 otherwise, because every field starts at least
        // three bytes into the record.
        if ((data[start + 1] & 128) != 0)
        {
            data[start + 1] &= ~128;
        }
        else
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers prefix and body together. A 10-byte string whose prefix packs into 1
            // byte occupies 11 bytes.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The same zero-first-byte test as readName identifies a value already stored
            // externally.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null)
        {
            // Setting null removes the whole prefix-plus-body run. When the field was already
            // null, oldlen is 0 and nothing is shrunk.
            data[start + 1] |= 128;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else
        {
            // The field was null, so its position is computed now. It sits where the next field
            // currently begins, and growing from oldlen 0 inserts the new bytes there.
            if (fo == 0)
            {
                int fs = start;
                // header bytes
                fs += 3;
                // id internal
                fs += packedLongLen(data, fs);

                // options
                fs += packedIntLen(data, fs);

                // name internal
                fo = fs;
            }
            // len starts as the encoded byte length of the value, which can differ from its
            // character count.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings longer than a third of a page are stored separately
            if (len > getPageSize() / 3)
            {
                // Values whose encoded length exceeds a third of the page size keep only an 8-byte
                // id inline. With a 4096-byte page the limit is 1365, so a 2000-byte encoding is
                // stored as prefix 8 plus the id.
                bigString = true;
                len = 8;
            }
            // stringlength is what the prefix records, either the encoded length or 8, and len
            // then adds the prefix's own packed size to give the field's total.
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            // Replacing one big string with another gives len equal to oldlen, so neither shrink
            // nor enlarge runs and the existing 8 inline bytes are kept.
            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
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
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // After a relocation, fo points into the record's new location, and the prefix and
                // body are written there.
                fo = start + relative;
            }
            // The prefix is written first, and fo then moves past it so that it points at the
            // body.
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                // An existing external string is rewritten under its old id by repackBigString, so
                // the inline id bytes stay valid and are not rewritten.
                if (wasBigString != 0)
                {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    // A new external string is created under the owner id, and its id is written
                    // into freshly fetched read-write data of slotpage rather than into the local
                    // array.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    // A value that now fits inline first frees the external string the old value
                    // used.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Get new writable page in case page data changed
                    data = slotpage.getDataReadWrite();
                }
                // The body is written after the prefix already sized for it, so the two must
                // agree: encodedLength must match what writeString emits.
                Page.writeString(data, fo, value);
            }
        }
    }
    
    /**
     * Checked setter for the name, guarded by checkWriteAuthority.
     */
    @Override
    protected void setNameInternal(String value)
    {
        checkWriteAuthority();
        writeName(value);
    }
    
    /**
     * Unchecked setter for the name, used by deserializeFields.
     */
    private void setNameInternalUnprotected(String value)
    {
        writeName(value);
    }
    
    /**
     * Reads the description with the same encoding as the name, gated by bit 64. It lies after the
     * name, whose bytes are skipped only when bit 128 is clear.
     */
    private String readDescription()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        // A null description is reported before any walking, so the name's state does not matter
        // for this case.
        if ((data[start + 1] & 64) != 0)
        {
            return null;
        }
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            // The name is skipped by adding its prefix size to the length stored in the prefix. A
            // 1-byte prefix holding 10 advances fs by 11.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description: length int followed by the string
        assert fs < end;
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // The big-string test and the inline decode work exactly as for the name.
        if (data[fs] == 0 && stringend > fs)
        {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }
    
    /**
     * Public read path that requires read authority.
     */
    @Override
    public String getDescription()
    {
        checkReadAuthority();
        return readDescription();
    }
    
    /**
     * Mirror of writeName for the description, using bit 64 and a position found after the
     * optional name. Null handling, the pageSize / 3 threshold and the reuse or deletion of
     * external strings follow the same steps.
     */
    private void writeDescription(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // A description that was null gets its bit cleared here and fo 0, so its position is
        // computed once the value is known to be non-null.
        if ((data[start + 1] & 64) != 0)
        {
            data[start + 1] &= ~64;
        }
        else
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen is prefix plus body, as for the name, so a shrink to null removes both.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null)
        {
            // Only the description's bytes are removed, and the name before it is left as it is.
            data[start + 1] |= 64;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else
        {
            // The position of a formerly null description is where the owner library reference
            // begins now.
            if (fo == 0)
            {
                int fs = start;
                // header bytes
                fs += 3;
                // id internal
                fs += packedLongLen(data, fs);

                // options
                fs += packedIntLen(data, fs);

                // name internal (optional): length int and string
                if ((data[start + 1] & 128) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }

                // description
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings longer than a third of a page are stored separately
            if (len > getPageSize() / 3)
            {
                // A long description is stored externally under the same threshold and 8-byte id
                // scheme as the name.
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            if (len < oldlen)
            {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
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
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                fo = start + relative;
            }
            // The prefix is written before fo advances to the body, as in writeName.
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    // An existing external description is rewritten under its old id, so the
                    // inline bytes keep their value.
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
                    // The old external description is freed before the short value is written
                    // inline.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Get new writable page in case page data changed
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }
    
    /**
     * Public checked setter for the description.
     */
    @Override
    public void setDescription(String value)
    {
        checkWriteAuthority();
        writeDescription(value);
    }
    
    /**
     * Unchecked setter used by deserializeFields.
     */
    private void setDescriptionUnprotected(String value)
    {
        writeDescription(value);
    }
    
    /**
     * Decodes the owner library reference, which is always present in the layout. A packed 0 means
     * no owner.
     */
    private DomLibraryNode readOwnerDomLibrary()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            // Both optional strings before this field are skipped only when their null bits are
            // clear; each skip is prefix size plus stored length.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library: relative reference, 0 means null
        assert fs < end;
        // The packed value is tested against 0 before getRelDiff is applied, so null never becomes
        // a page-and-slot.
        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        // The target id is computed from this wrapper's page-and-slot, also when the bytes came
        // from a redirect target. Example: a diff of 5 from a base of 1000 gives 1005, which is
        // then split into page and slot.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibraryNode.wrap(idpage, idslot);
    }
    
    /**
     * Public read of the owner, guarded by checkReadAuthority.
     */
    public DomLibraryNode getOwnerDomLibrary()
    {
        checkReadAuthority();
        return readOwnerDomLibrary();
    }
    
    /**
     * Unchecked read of the owner, used by addAllReferences.
     */
    @Override
    public DomLibraryNode getOwnerDomLibraryUnprotected()
    {
        return readOwnerDomLibrary();
    }
    
    /**
     * Stores the owner as a relative diff packed by getAbsDiff, or 0 for null. A reference to this
     * object itself is ruled out by the assert, because a diff of 0 would pack like null.
     */
    private void writeOwnerDomLibrary(DomLibraryNode value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fo = fs;
        assert fo < end;
        // oldlen is measured on the stored packed bytes. A change from null to a distant owner can
        // therefore grow the field even though it always exists.
        oldlen = packedLongLen(data, fo);
        long packed;
        if (value == null)
        {
            packed = 0;
        }
        else
        {
            // The diff is taken between the two wrappers' page-and-slot values, so it is the same
            // quantity readOwnerDomLibrary adds back.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        // The field's bytes are written at fo, which was rebuilt when enlarge moved the record.
        packLong(data, fo, packed);
    }
    
    /**
     * Checked setter for the owner, guarded by checkWriteAuthority.
     */
    @Override
    protected void setOwnerDomLibraryChecked(DomLibraryNode value)
    {
        checkWriteAuthority();
        writeOwnerDomLibrary(value);
    }
    
    /**
     * Public setter that writes the owner without an authority check.
     */
    public void setOwnerDomLibrary(DomLibraryNode value)
    {
        writeOwnerDomLibrary(value);
    }
    
    /**
     * Decodes the parent library reference that follows the owner. It uses the same relative
     * encoding, with 0 for null.
     */
    private DomLibraryNode readParentLibraryRef()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref: relative reference, 0 means null
        assert fs < end;
        // A packed 0 returns null before getRelDiff is applied, as for the owner.
        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibraryNode.wrap(idpage, idslot);
    }
    
    /**
     * Returns the parent without an authority check, and addAllReferences calls it.
     */
    @Override
    protected DomLibraryNode getParentLibraryRef()
    {
        return readParentLibraryRef();
    }
    
    /**
     * Stores the parent as a packed relative diff, or 0 for null, with the same shrink-or-enlarge
     * handling as the owner writer.
     */
    private void writeParentLibraryRef(DomLibraryNode value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long packed;
        if (value == null)
        {
            packed = 0;
        }
        else
        {
            // The diff is measured from this wrapper, so moving the parent's slot requires
            // rewriting this field.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        packLong(data, fo, packed);
    }
    
    /**
     * Checked setter for the parent reference.
     */
    @Override
    protected void setParentLibraryRef(DomLibraryNode value)
    {
        checkWriteAuthority();
        writeParentLibraryRef(value);
    }
    
    /**
     * Decodes the library child context, the third always-present reference. It sits after owner
     * and parent and uses the same 0-means-null rule.
     */
    private LibraryChildContext readLibraryChildContext()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context: relative reference, 0 means null
        assert fs < end;
        // When the context is absent the stored packed value is 0, and null is returned without a
        // page lookup.
        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryChildContext.wrap(idpage, idslot);
    }
    
    /**
     * Unchecked read of the context, used by addAllReferences.
     */
    @Override
    protected LibraryChildContext getLibraryChildContext()
    {
        return readLibraryChildContext();
    }
    
    /**
     * Stores the context as a packed relative diff, or 0 for null, after skipping the optional
     * strings and the two earlier references.
     */
    private void writeLibraryChildContext(LibraryChildContext value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long packed;
        if (value == null)
        {
            packed = 0;
        }
        else
        {
            // The assert rules out a context at this record's own page-and-slot, which would pack
            // as 0 and read back as null.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        packLong(data, fo, packed);
    }
    
    /**
     * Checked setter for the context.
     */
    @Override
    protected void setLibraryChildContext(LibraryChildContext value)
    {
        checkWriteAuthority();
        writeLibraryChildContext(value);
    }
    
    /**
     * Returns the metadata table, or null when bit 32 is set. Unlike the always-present
     * references, absence is kept in the flag byte, so when the bit is clear the packed value is
     * decoded as a reference with no zero check.
     */
    private ObjectHashTable readMetadataInternal()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        // The null test comes first and is the only null path for this field.
        if ((data[start + 1] & 32) != 0)
        {
            return null;
        }
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context
        fs += packedLongLen(data, fs);
        // metadata internal
        assert fs < end;
        // The packed diff follows the three always-present references, so for a record whose name
        // and description are null it begins right after those three.
        long packed = unpackLong(data, fs);
        {
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return ObjectHashTable.wrap(idpage, idslot);
        }
    }
    
    /**
     * Public read of the metadata, guarded by checkReadAuthority.
     */
    @Override
    public ObjectHashTable getMetadata()
    {
        checkReadAuthority();
        return readMetadataInternal();
    }
    
    /**
     * Unchecked read used by addAllReferences.
     */
    private ObjectHashTable readMetadata()
    {
        return readMetadataInternal();
    }

    /**
     * Sets or clears the metadata reference. Like the string writers, it toggles a null bit (32)
     * and uses fo 0 for a field that has no bytes yet, but the body is a packed relative diff
     * instead of a string.
     */
    private void writeMetadata(ObjectHashTable value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        // A field that was null has its bit cleared here, before the value is checked, and the
        // null branch below sets the bit again.
        if ((data[start + 1] & 32) != 0)
        {
            data[start + 1] &= ~32;
        }
        else
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description (optional): length int and string
            if ((data[start + 1] & 64) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // owner dom library
            fs += packedLongLen(data, fs);
            // parent library ref
            fs += packedLongLen(data, fs);
            // library child context
            fs += packedLongLen(data, fs);
            // metadata internal
            fo = fs;
            assert fo < end;
            // oldlen records the bytes to remove or resize, and it stays 0 when the field was
            // null.
            oldlen = packedLongLen(data, fo);
        }

        if (value == null)
        {
            // After fs++, fs points at the flag byte start + 1, so this sets bit 32 in the same
            // byte the readers test.
            int fs = start;
            fs++;
            data[fs] |= 32;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // The diff is relative to this wrapper's page-and-slot, matching readMetadataInternal.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);
        // A formerly null field is inserted right after the context reference and before any
        // permissions bytes.
        if (fo == 0)
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description (optional): length int and string
            if ((data[start + 1] & 64) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // owner dom library
            fs += packedLongLen(data, fs);
            // parent library ref
            fs += packedLongLen(data, fs);
            // library child context
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        // Growing from oldlen 0 inserts len bytes at fo. Changing between two present values
        // resizes by the difference of their packed lengths.
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        // The bytes written here fill exactly the room the resize left for the packed diff.
        packLong(data, fo, packed);
    }

    /**
     * Public checked setter for metadata.
     */
    @Override
    public void setMetadata(ObjectHashTable value)
    {
        checkWriteAuthority();
        writeMetadata(value);
    }

    /**
     * Unchecked setter that MetadataDeserializeStep calls once the metadata object has been read.
     */
    private void setMetadataInternal(ObjectHashTable value)
    {
        writeMetadata(value);
    }

    /**
     * Returns the permission entry, or null when bit 16 is set. When the bit is clear the packed
     * value is always decoded as a relative reference.
     */
    private PermissionEntry readPermissions()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        // The null test uses bit 16 of the resolved record's flag byte.
        if ((data[start + 1] & 16) != 0)
        {
            return null;
        }
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context
        fs += packedLongLen(data, fs);
        // metadata internal (optional)
        if ((data[start + 1] & 32) == 0)
        {
            // Metadata bytes are skipped only when bit 32 is clear, because a null metadata field
            // takes no space.
            fs += packedLongLen(data, fs);
        }
        // permissions internal
        assert fs < end;
        // Permissions come right after the optional metadata, so their position depends on all
        // four optional bits before them.
        long packed = unpackLong(data, fs);
        {
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return PermissionEntry.wrap(idpage, idslot);
        }
    }

    /**
     * Read of the permissions with no authority check, and addAllReferences calls it.
     */
    @Override
    protected PermissionEntry getPermissionsInternalUnprotected()
    {
        return readPermissions();
    }

    /**
     * Sets or clears the permissions reference with the same toggle, fo 0 and resize procedure as
     * writeMetadata, using bit 16.
     */
    private void writePermissions(PermissionEntry value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        // A formerly null field has its bit cleared here, and the null branch below sets it again
        // if value is null.
        if ((data[start + 1] & 16) != 0)
        {
            data[start + 1] &= ~16;
        }
        else
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description (optional): length int and string
            if ((data[start + 1] & 64) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // owner dom library
            fs += packedLongLen(data, fs);
            // parent library ref
            fs += packedLongLen(data, fs);
            // library child context
            fs += packedLongLen(data, fs);
            // metadata internal (optional)
            if ((data[start + 1] & 32) == 0)
            {
                fs += packedLongLen(data, fs);
            }
            // permissions internal
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }

        if (value == null)
        {
            int fs = start;
            fs++;
            // fs is start + 1 here, so this sets bit 16 in the flag byte.
            data[fs] |= 16;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);
        // A formerly null field is placed after the optional metadata, or directly after the
        // context when metadata is also null.
        if (fo == 0)
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description (optional): length int and string
            if ((data[start + 1] & 64) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // owner dom library
            fs += packedLongLen(data, fs);
            // parent library ref
            fs += packedLongLen(data, fs);
            // library child context
            fs += packedLongLen(data, fs);
            // metadata internal (optional)
            if ((data[start + 1] & 32) == 0)
            {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
        }
        // The new packed length drives the same shrink-or-enlarge choice as in every other writer.
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        packLong(data, fo, packed);
    }

    /**
     * Unchecked setter that PermissionsDeserializeStep calls.
     */
    @Override
    protected void setPermissionsInternalUnprotected(PermissionEntry value)
    {
        writePermissions(value);
    }
    
    /**
     * Decodes the blob reference, which is always present and holds 0 for null. Its position
     * depends on every optional field before it.
     */
    private SecondaryRef readBlob()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context
        fs += packedLongLen(data, fs);
        // metadata internal (optional)
        if ((data[start + 1] & 32) == 0)
        {
            fs += packedLongLen(data, fs);
        }
        // permissions internal (optional)
        if ((data[start + 1] & 16) == 0)
        {
            // The permissions bytes are skipped only when bit 16 is clear.
            fs += packedLongLen(data, fs);
        }
        // blob: relative reference, 0 means null
        assert fs < end;
        // A packed 0 returns null with no page lookup.
        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return SecondaryRef.wrap(idpage, idslot);
    }
    
    /**
     * Public read of the blob, guarded by checkReadAuthority.
     */
    public SecondaryRef getBlob()
    {
        checkReadAuthority();
        return readBlob();
    }
    
    /**
     * Unchecked read used by addAllReferences.
     */
    private SecondaryRef readBlobInternal()
    {
        return readBlob();
    }
    
    /**
     * Stores the blob as a packed relative diff, or 0 for null, after walking past all optional
     * fields before it.
     */
    private void writeBlob(SecondaryRef value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context
        fs += packedLongLen(data, fs);
        // metadata internal (optional)
        if ((data[start + 1] & 32) == 0)
        {
            fs += packedLongLen(data, fs);
        }
        // permissions internal (optional)
        if ((data[start + 1] & 16) == 0)
        {
            fs += packedLongLen(data, fs);
        }
        // blob
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long packed;
        if (value == null)
        {
            packed = 0;
        }
        else
        {
            // The assert excludes a blob at this record's own page-and-slot, since its diff of 0
            // would read back as null.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        packLong(data, fo, packed);
    }
    
    /**
     * Public checked setter for the blob.
     */
    public void setBlob(SecondaryRef value)
    {
        checkWriteAuthority();
        writeBlob(value);
    }
    
    /**
     * Returns the version reference, or null when bit 8 is set. It is the last field, so reaching
     * it needs the full walk, including the blob.
     */
    private LibraryChildVersion readVersion()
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
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        // Serialized records always have bit 8 set, so after deserialization this returns null
        // until a version is written.
        if ((data[start + 1] & 8) != 0)
        {
            return null;
        }
        int fs = start;
        // header bytes
        fs += 3;
        // id internal
        fs += packedLongLen(data, fs);

        // options
        fs += packedIntLen(data, fs);

        // name internal (optional): length int and string
        if ((data[start + 1] & 128) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // description (optional): length int and string
        if ((data[start + 1] & 64) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // owner dom library
        fs += packedLongLen(data, fs);
        // parent library ref
        fs += packedLongLen(data, fs);
        // library child context
        fs += packedLongLen(data, fs);
        // metadata internal (optional)
        if ((data[start + 1] & 32) == 0)
        {
            fs += packedLongLen(data, fs);
        }
        // permissions internal (optional)
        if ((data[start + 1] & 16) == 0)
        {
            fs += packedLongLen(data, fs);
        }
        // blob
        fs += packedLongLen(data, fs);
        // version internal
        assert fs < end;
        // When bit 8 is clear the packed value is decoded as a relative reference with no zero
        // check.
        long packed = unpackLong(data, fs);
        {
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return LibraryChildVersion.wrap(idpage, idslot);
        }
    }
 
    /**
     * Public read of the version, guarded by checkReadAuthority.
     */
    @Override
    public LibraryChildVersion getVersion()
    {
        checkReadAuthority();
        return readVersion();
    }

    /**
     * Unchecked read used by addAllReferences.
     */
    private LibraryChildVersion readVersionInternal()
    {
        return readVersion();
    }
    
    /**
     * Sets or clears the version reference with the same toggle, fo 0 and resize procedure as
     * writeMetadata, using bit 8.
     */
    private void writeVersion(LibraryChildVersion value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
        if (data[start] <= -127)
        {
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
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }

        int oldlen = 0;
        int fo = 0;
        // A formerly null version has its bit cleared here, and the null branch sets it again.
        if ((data[start + 1] & 8) != 0)
        {
            data[start + 1] &= ~8;
        }
        else
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description (optional): length int and string
            if ((data[start + 1] & 64) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // owner dom library
            fs += packedLongLen(data, fs);
            // parent library ref
            fs += packedLongLen(data, fs);
            // library child context
            fs += packedLongLen(data, fs);
            // metadata internal (optional)
            if ((data[start + 1] & 32) == 0)
            {
                fs += packedLongLen(data, fs);
            }
            // permissions internal (optional)
            if ((data[start + 1] & 16) == 0)
            {
                fs += packedLongLen(data, fs);
            }
            // blob
            fs += packedLongLen(data, fs);
            // version internal
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }

        if (value == null)
        {
            int fs = start;
            fs++;
            // fs is start + 1 here, so this sets bit 8 in the flag byte.
            data[fs] |= 8;
            if (oldlen != 0)
            {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);
        // A formerly null version is appended after the blob, which is the end of the walk.
        if (fo == 0)
        {
            int fs = start;
            // header bytes
            fs += 3;
            // id internal
            fs += packedLongLen(data, fs);

            // options
            fs += packedIntLen(data, fs);

            // name internal (optional): length int and string
            if ((data[start + 1] & 128) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // description (optional): length int and string
            if ((data[start + 1] & 64) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // owner dom library
            fs += packedLongLen(data, fs);
            // parent library ref
            fs += packedLongLen(data, fs);
            // library child context
            fs += packedLongLen(data, fs);
            // metadata internal (optional)
            if ((data[start + 1] & 32) == 0)
            {
                fs += packedLongLen(data, fs);
            }
            // permissions internal (optional)
            if ((data[start + 1] & 16) == 0)
            {
                fs += packedLongLen(data, fs);
            }
            // blob
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        // The resize works the same way as for the other reference fields.
        int len = packedLongLen(packed);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            {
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
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            fo = start + relative;
        }
        packLong(data, fo, packed);
    }

    /**
     * Checked setter for the version.
     */
    @Override
    protected void setVersion(LibraryChildVersion value)
    {
        checkWriteAuthority();
        writeVersion(value);
    }
        
    /**
     * Public setter that writes the version without an authority check.
     */
    @Override
    public void setVersionUnprotected(LibraryChildVersion value)
    {
        writeVersion(value);
    }
    
    /**
     * Calls prepareCopy on this object's page, then fetches the page with the same id from the
     * given session and wraps the same slot number there. This method copies no record bytes
     * itself.
     */
    @Override
    public DomBlobNode cloneObjectTo(Session session)
    {
        Page origPage = getPage();
        origPage.prepareCopy();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DomBlobNode(clonePage, getSlot());
    }

    /**
     * Second serialization stage. It resumes the field walk at the cursor saved after metadata,
     * writes the permission entry when there is one, and always queues OwnerFieldsSerializeStep to
     * finish.
     */
    private class PermissionsSerializeStep extends SlotPageStep
    {
        PermissionsSerializeStep(Page slotpage, int start, int end, int fs, WriteTask next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            // The page is read again when the step runs, using the start and cursor captured
            // earlier, so the record must not move between serializeFields and this step.
            byte[] data = slotPage.getDataReadOnly();
            // permissions internal (optional)
            if ((data[start + 1] & 16) == 0)
            {
                // freeSpace serves as the read cursor, and it advances past the permissions bytes
                // before the entry is wrapped.
                long packed = StoredObject.unpackLong(data, freeSpace);
                freeSpace += StoredObject.packedLongLen(packed);
                long diff = StoredNode.getRelDiff(packed);
                long id = StoredNode.this.getPageAndSlot() + diff;
                Page idpage = StoredNode.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                PermissionEntry value = PermissionEntry.wrap(idpage, idslot);
                // OwnerFieldsSerializeStep is pushed first and the entry's SerializeObjectStep
                // goes on top of it, so the returned stack begins with the entry step.
                stack = new OwnerFieldsSerializeStep(slotPage, start, end, freeSpace, stack);
                stack = new SerializeObjectStep(value, stack);
            }
            else
            {
                // Without permissions, only the final step is queued, starting from the same
                // cursor.
                stack = new OwnerFieldsSerializeStep(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }

    /**
     * Final serialization stage. It advances the cursor past the blob and the optional version,
     * neither of which is written, then calls serializePostProcess and serializeOwnerFields in
     * that order.
     */
    private class OwnerFieldsSerializeStep extends SlotPageStep
    {
        OwnerFieldsSerializeStep(Page slotpage, int start, int end, int fs, WriteTask next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            // blob: skipped
            long packed = StoredObject.unpackLong(data, freeSpace);
            freeSpace += StoredObject.packedLongLen(packed);

            // version internal (optional): skipped
            if ((data[start + 1] & 8) == 0)
            {
                // The version is skipped only when bit 8 of the stored flags is clear, because a
                // stored record may have a version even though the stream marks it null.
                packed = StoredObject.unpackLong(data, freeSpace);
                freeSpace += StoredObject.packedLongLen(packed);
            }
            // Post-processing runs before the owner fields are written, and deserialization keeps
            // the same order in PermissionsDeserializeStep.
            StoredNode.this.serializePostProcess(serializer);
            StoredNode.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Writes the record to the stream in the order deserializeFields reads it. The order is
     * segment id, three header bytes, id, options, and the optional name and description, followed
     * by the metadata object. The owner, parent, context, blob and version are not written here.
     * Permissions and the owner fields follow through the step chain returned on the stack.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException
    {
        // The segment id goes first, because deserializeFields reads it to find the segment before
        // it allocates a page.
        serializer.writeString(getSegmentRef().getId());

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a moved or forwarded object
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
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Bytes are read from the redirect target when there is one, since data and start were
        // switched above.
        int fs = start;
        // type and node type
        int value =  data[fs];
        // The type byte is written unchanged.
        serializer.writeByte((byte) value);
        fs++;
        // null flags; the version is not serialized, so it is marked as null
        int value1 =  data[fs];
        // OR with 0x8 sets bit 8, so the reader allocates no version byte and never expects a
        // version value.
        value1 = value1 | 0x8;
        serializer.writeByte((byte) value1);
        fs++;
        // The third header byte is copied verbatim.
        int value2 =  data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        // id internal
        assert fs < end;
        // Id and options are copied as their raw packed bytes, while deserializeFields reads them
        // back with readLong and readInt, so the stream writer and reader must agree on this
        // packing.
        int len = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        // options
        assert fs < end;
        int len1 = packedIntLen(data, fs);
        serializer.writeBytes(data, fs, len1);
        fs += len1;
        // name internal (optional)
        if ((data[start + 1] & 128) == 0)
        {
            assert fs < end;
            // Inline strings are written length-prefixed straight from the slot bytes. Big strings
            // are written by serializeBigString from the session, and the reader takes both with
            // readString.
            int len2 = unpackInt(data, fs);
            fs += packedIntLen(len2);
            assert fs <= end;
            if (data[fs] == 0 && len2 > 0)
            {
                assert len2 == 8;
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeLengthPrefixedBytes(data, fs, len2);
            }
            // fs advances by the stored length, which is 8 for a big string and not the length of
            // the expanded text.
            fs += len2;
        }
        // description (optional)
        if ((data[start + 1] & 64) == 0)
        {
            assert fs < end;
            int len2 = unpackInt(data, fs);
            fs += packedIntLen(len2);
            assert fs <= end;
            if (data[fs] == 0 && len2 > 0)
            {
                assert len2 == 8;
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            }
            else
            {
                serializer.writeLengthPrefixedBytes(data, fs, len2);
            }
            fs += len2;
        }
        // owner dom library: skipped
        long packed = unpackLong(data, fs);
        fs += packedLongLen(packed);
        // parent library ref: skipped
        long packed1 = unpackLong(data, fs);
        fs += packedLongLen(packed1);
        // library child context: skipped
        long packed2 = unpackLong(data, fs);
        fs += packedLongLen(packed2);
        // metadata internal (optional)
        if ((data[start + 1] & 32) == 0)
        {
            // With metadata present, the permissions step is pushed first and the metadata
            // object's step is pushed on top, so the returned stack begins with the metadata step.
            long packed3 = unpackLong(data, fs);
            fs += packedLongLen(packed3);
            long diff = getRelDiff(packed3);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ObjectHashTable value3 = ObjectHashTable.wrap(idpage, idslot);
            stack = new PermissionsSerializeStep(slotpage, start, end, fs, stack);
            stack = new SerializeObjectStep(value3, stack);
        }
        else
        {
            // Without metadata, the permissions step is returned directly and continues the walk
            // from the same cursor.
            return new PermissionsSerializeStep(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    /**
     * Runs after the metadata object, if any, has been read. It attaches that object, then reads
     * the permissions marker and queues the final step.
     */
    private class MetadataDeserializeStep extends DeserializeStep
    {
        private final ObjectHashTable metadataValue;
        /**
         * The three header bytes read from the stream; only flags[1] is consulted, for the null
         * bits.
         */
        private final byte[] flags;
        
        MetadataDeserializeStep(ObjectHashTable value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            metadataValue = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // A null metadataValue means either that the flag marked metadata absent or that the
            // stream held the -128 marker.
            if (metadataValue != null)
            {
                StoredNode.this.setMetadataInternal(metadataValue);
            }
            // permissions internal (optional)
            if ((flags[1] & 16) == 0)
            {
                // A type byte of -128 means no object. Any other value builds a typed placeholder
                // with no page, and the DeserializeObjectStep pushed on top of the permissions
                // step receives it.
                int type = deserializer.readByte();
                if (type == -128)
                {
                    // No complex reference
                    stack = new PermissionsDeserializeStep(null, flags, stack);
                }
                else
                {
                    PermissionEntry value = PermissionEntry.wrapTyped(null, 0, type);
                    stack = new PermissionsDeserializeStep(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            }
            else
            {
                stack = new PermissionsDeserializeStep(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization step. It attaches the permissions, runs deserializePostProcess and
     * deserializeOwnerFields, and pops the owner pushed in deserializeFields.
     */
    private class PermissionsDeserializeStep extends DeserializeStep
    {
        private final PermissionEntry permissionsValue;
        private final byte[] flags;
        
        PermissionsDeserializeStep(PermissionEntry value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            permissionsValue = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (permissionsValue != null)
            {
                StoredNode.this.setPermissionsInternalUnprotected(permissionsValue);
            }
            StoredNode.this.deserializePostProcess(deserializer);
            StoredNode.this.deserializeOwnerFields(deserializer);
            // popOwner balances the pushOwner in deserializeFields, and it runs only on this path,
            // after every other field step.
            deserializer.popOwner();
            return stack;
        }
    }
    
    /**
     * Rebuilds a record from the stream. It allocates a slot with one placeholder byte per field
     * the flags mark present, copies the header, and then fills id, options, name and description
     * through the unchecked setters, which grow the slot as needed. Metadata and permissions are
     * read later by the returned step chain.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        String segmentId = deserializer.readString();
        // The segment is resolved from the id written by serializeFields and chooses where the new
        // page is taken from.
        SegmentBase segment = deserializer.getNodeById(segmentId);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // header bytes plus one byte for each stored field
        int len = 3;
        // id internal
        len += 1;
        // options
        len += 1;
        // name internal (optional)
        if ((flags[1] & 128) == 0)
        {
            // The name and description each get one placeholder byte only if their null bit is
            // clear.
            len += 1;
        }
        // description (optional)
        if ((flags[1] & 64) == 0)
        {
            len += 1;
        }
        // owner dom library
        len += 1;
        // parent library ref
        len += 1;
        // library child context
        len += 1;
        // metadata internal (optional)
        if ((flags[1] & 32) == 0)
        {
            len += 1;
        }
        // permissions internal (optional)
        if ((flags[1] & 16) == 0)
        {
            len += 1;
        }
        // blob
        len += 1;
        // version internal (optional)
        if ((flags[1] & 8) == 0)
        {
            len += 1;
        }
        // With every field present the length is 3 + 11 = 14; serialized records always have bit 8
        // set, so it is at most 13 here. With all five optional fields null it is 3 + 6 = 9, the
        // same as create for one-byte id and options.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // Each placeholder byte must read back as a complete one-byte packed value, because the
        // setters below measure the old field length from it.
        byte[] data = initializeOwnerPage(page, len, 6);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // copy the header bytes
        for (int i = 0; i < numflags; i++)
        {
            // The flags are copied before any setter runs. The setters walk the layout from these
            // bits, and since the present fields' bits are already clear, the writers resize the
            // placeholders instead of inserting new bytes.
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot so that the setters below act on it.
        setPageAndSlot(page, slot);

        // pushOwner is paired with the popOwner in PermissionsDeserializeStep, which runs after
        // the metadata and permissions objects are read.
        deserializer.pushOwner(this);
        // id internal
        long value = deserializer.readLong();
        // Fields are read in the order serializeFields wrote them: id, options, name, description,
        // then metadata.
        setIdInternalUnprotected(value);
        // options
        int value1 = deserializer.readInt();
        setOptionsInternal(value1);
        // name internal (optional)
        if ((flags[1] & 128) == 0)
        {
            String value2 = deserializer.readString();
            setNameInternalUnprotected(value2);
        }
        // description (optional)
        if ((flags[1] & 64) == 0)
        {
            String value2 = deserializer.readString();
            setDescriptionUnprotected(value2);
        }
        // metadata internal (optional)
        if ((flags[1] & 32) == 0)
        {
            // The same -128 marker convention as for permissions decides whether a metadata object
            // follows in the stream.
            int type = deserializer.readByte();
            if (type == -128)
            {
                // No complex reference
                stack = new MetadataDeserializeStep(null, flags, stack);
            }
            else
            {
                // The placeholder metadata table is attached only later, by
                // MetadataDeserializeStep, after the DeserializeObjectStep on top of it has run.
                ObjectHashTable value2 = ObjectHashTable.wrapTyped(null, 0, type);
                stack = new MetadataDeserializeStep(value2, flags, stack);
                stack = new DeserializeObjectStep(value2, stack);
            }
        }
        else
        {
            // Without metadata, the metadata step still runs so that the permissions handling and
            // the final step are reached.
            stack = new MetadataDeserializeStep(null, flags, stack);
        }
        return stack;
    }

    /**
     * Passes every object this record refers to, each read through an unprotected accessor so no
     * authority checks run, to addReference in layout order. This happens between the
     * addSpecialOwnerObjects and addNonXodObjectReferences calls. Fields that are null yield null
     * and are passed on as such.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        addSpecialOwnerObjects(seen);
        DomLibraryNode object = getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, object);
        DomLibraryNode object1 = getParentLibraryRef();
        addReference(seen, objectsToProcess, object1);
        LibraryChildContext object2 = getLibraryChildContext();
        addReference(seen, objectsToProcess, object2);
        ObjectHashTable object3 = readMetadata();
        addReference(seen, objectsToProcess, object3);
        PermissionEntry object4 = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, object4);
        SecondaryRef object5 = readBlobInternal();
        addReference(seen, objectsToProcess, object5);
        LibraryChildVersion object6 = readVersionInternal();
        addReference(seen, objectsToProcess, object6);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
