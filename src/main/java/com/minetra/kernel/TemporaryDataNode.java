/*
 * Keeps one owner record in a page slot and gives read and write access to its four fields: a
 * name, a root library reference, an optional temporary data segment name and a user document
 * reference. Each accessor finds the record's bytes, follows a forwarding marker if the record has
 * moved, skips the earlier variable-length fields, and then reads or rewrites its own field in
 * place. The page resizes the record when needed. Serialization and deserialization walk the
 * fields in the same order through chains of step objects, so nested library and document objects
 * are processed between this record's fields. The owner is pushed onto the deserializer when a
 * record is rebuilt and popped once its last field is done.
 */
package com.minetra.kernel;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout after the slot's start offset: two flag bytes, then the name as a packed length
 * and its bytes, then the root library as a packed relative long, then the temporary data segment
 * name (present only while bit 0x40 of the first flag byte is clear), then the user document as a
 * packed relative long. A string whose first content byte is 0 and whose length is 8 holds a
 * big-string id, not text.
 */
abstract class TemporaryDataNode extends StoredObject
{
    //
    // constructors
    //
    TemporaryDataNode(Page p, int slot)
    {
        super(p, slot);
    }

    /**
     * Only wraps the page and slot in a new Database object; no record bytes are read or written
     * here.
     */
    public static Database forPage(Page p, int s)
    {
        return new Database(p, s);
    }

    /**
     * Builds a fresh owner record in slot 0 of a new page from the segment's session. The initial
     * record has the two flag bytes plus one byte each for name, root library and user document.
     * The temporary data segment name is absent and marked null.
     */
    public static Database allocate(SegmentBase segment, boolean temporary)
    {
        Session session = segment.getSession();

        int len;
        // Running total: 2 flag bytes, +1 name, +1 root library, +1 user document gives 5 bytes.
        // The offsets of each field are noted along the way.
        len = 2; // Two bytes for the flags
        int offsetNameInternal = len;
        len++; // One byte for the name
        int offsetRootLibrary = len;
        len++; // One byte for the root library
        // The temporary data segment name starts out null and takes no space
        int offsetTemporaryDataSegment = len;
        int offsetUserDoc = len;
        len++; // One byte for the user document
        // The page type requested from the session depends on the temporary argument: 1 when true,
        // 3 otherwise.
        int pagetype = (temporary ? 1 : 3);
        Page p = session.getFreePage(segment, pagetype);
        int slot = 0;// this will be the slot of the owner
        // Sets up the page with room for a record of len bytes, in the slot count given by the
        // last argument (one slot here).
        byte[] data = initializeOwnerPage(p, len, 0 + 1);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Writes the starting values of both flag bytes; the slot's start offset is read back from
        // the slot table at getOffset.
        data[start] = (byte) 0x1F;
        data[start + 1] = (byte) 0xFF;
        // Flag 0x40 marks the temporary data segment name as null
        data[start] |= 0x40;
        return forPage(p, slot);
    }

    /**
     * Rewrites the field right after the flags (the name, where deserializeFields puts it). The
     * method measures the old encoding, resizes the record by the difference, then writes the
     * packed length followed by either the text or a big-string id. When the object had to be
     * enlarged, its position is looked up again before writing.
     */
    private void writeStringValue(String value)
    {
        Page p = this.getPage();
        byte[] data = p.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end offset is not past its start holds no record, so any access fails with
        // error 104 naming the class, page id and slot.
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // Bytes are signed here, so only 0x80 (-128) and 0x81 (-127) pass this test. With 0x80,
        // the packed long after it is a relative offset from this object's page-and-slot. With
        // 0x81, getForwardedOid gives the new location. Either way page, data, slot, start and end
        // are reloaded from there.
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // Guards against a forwarded slot number outside the range that the target page
            // records in its header.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // local_oldlen is the old field's full byte count (length prefix plus content).
        // wasBigString holds the old big-string id, with 0 meaning the field held plain text.
        int local_oldlen = 0;
        int offset_stringfield = 0;
        long wasBigString = 0;
        {
            //first, advance to the start of the string field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Now we're at field0
            offset_stringfield = fieldPos;
            // Apply string decompression if neccessary
            assert offset_stringfield < end;
            // The field begins with a packed int giving the content length; packedIntLen gives how
            // many bytes that prefix took.
            int stringlength = unpackInt(data, offset_stringfield);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = offset_stringfield + stringlengthlength;
            // For example, a 5-byte name whose length prefix packs into 1 byte gives local_oldlen
            // = 6.
            local_oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first content byte with non-zero length marks a big string; the assert
            // expects exactly the 8-byte id stored in its place.
            if (data[stringstart] == (byte) 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        {
            // Byte length of the value in the page's string encoding, used to size the field
            // before writing it.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Values longer than a third of the page are moved out to a big string and only an
            // 8-byte id stays in the record. With a 4096-byte page, anything over 1365 encoded
            // bytes goes out.
            if (len > getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int local_len = len;
            int local_lenlen = StoredObject.packedIntLen(local_len);
            // len now covers prefix plus content, matching local_oldlen's measure so the two can
            // be compared directly.
            len += local_lenlen;
            //First, shrink or expand the object if necessary
            if (len < local_oldlen)
            {
                // Removes the surplus bytes at the field's position so the following fields close
                // up behind the shorter value.
                shrinkObject(data, slot, offset_stringfield, local_oldlen - len);
            }
            else if (len > local_oldlen && enlarge(data, slot, offset_stringfield, len - local_oldlen))
            {
                // Ensure everything is still valid after enlarge
                int relative = offset_stringfield - start;
                // The enlarge returned true, so the record may now sit elsewhere. The page, slot
                // and start are fetched again (including the forwarding check), and the field
                // offset is rebuilt from its distance to the old start.
                p = getPage();
                data = p.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= (byte) 0x81)
                {
                    // Not yet resolved (or moved)
                    long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // The field keeps its distance from the record start. If it was 2 bytes past start
                // before the move, it is 2 bytes past the new start now.
                offset_stringfield = start + relative;
            }
            // Here the field can hold the new String
            // So write it there
            int off = offset_stringfield;
            // The length written is 8 for big strings, not the text length, which is what readers
            // test when they find a zero first byte.
            packInt(data, off, local_len);
            off += local_lenlen;
            if (bigString)
            {
                // An existing big string is rewritten under its old id, so the id bytes in the
                // record stay as they are.
                if (wasBigString != 0)
                {
                    //A bigstring is already there,
                    //Just write it again
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    // Stores the new big-string id just after the length prefix, writing through
                    // the page's current writable buffer.
                    setBigStringId(p.getDataReadWrite(), off, stringId);
                }
            }
            else
            {
                // Delete a bigstring if it was a bigstring
                if (wasBigString != 0)
                {
                    // Switching from a big string back to inline text releases the out-of-page
                    // storage first. The writable buffer is then fetched again before the text is
                    // written.
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                Page.writeString(data, off, value);
            }
        }
    }

    /**
     * Name-field writer without an authority check; deserialization uses it to fill in the name of
     * a freshly built record.
     */
    private void writeStringField(String value)
    {
        writeStringValue(value);
    }// String

    /**
     * Reads the root library field (after the flags and name). A stored 0 gives null. Any other
     * value is a relative diff from this object's page-and-slot that locates the library, and a
     * new DomLibrary wrapper is built for that page and slot.
     */
    private DomLibrary readReference()
    {
        this.checkInterrupt();
        Page p = this.getPage();
        byte[] data = p.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // Same forwarding resolution as in the writers, but on the read-only buffer since this
        // path never modifies the page.
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int offset_reffield = 0;
        {
            //first, advance to the start of the ref field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Skip the name (internal or external)
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            // Now we're at field1
            offset_reffield = fieldPos;
            assert offset_reffield < end;
            // The reference is stored packed, so its byte count varies with the size of the diff.
            long ref = unpackLong(data, offset_reffield);
            // 0 is reserved for "no library"; writeReference asserts a real diff is never 0, so
            // the two cannot be confused.
            if (ref == 0)
            {
                return null;
            }
            long diff = getRelDiff(ref);
            // Example: this object at page-and-slot 990 and a stored diff decoding to 10 gives id
            // 1000, split into page and slot by the helpers.
            long id = this.getPageAndSlot() + diff;
            Page idpage = this.getPageFromPS(id);
            int idslot = this.getSlotFromPS(id);
            return DomLibrary.newDomLibrary(idpage, idslot);
        }
    }

    /**
     * Read access for callers in the package, checking read authority before decoding the field.
     */
    DomLibrary getReference()
    {
        this.checkReadAuthority();
        return readReference();
    }

    /**
     * Skips the authority check; addAllReferences uses it while gathering references.
     */
    private DomLibrary readReferenceUnchecked()
    {
        return readReference();
    }

    /**
     * Replaces the root library field with a packed relative reference, or with 0 for null. The
     * record is shrunk or enlarged by the change in packed length, and after an enlarge it is
     * located again before the new value is packed in.
     */
    private void writeReference(DomLibrary value)
    {
        Page p = this.getPage();
        byte[] data = p.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int offset_reffield = 0;
        int local_oldlen = 0;
        {
            //first, advance to the start of the ref field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Skip the name (internal or external)
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            // Now we're at field1
            offset_reffield = fieldPos;
            // Apply integer decompression if neccessary
            assert offset_reffield < end;
            // Byte count of the current packed reference, needed to know how much the record must
            // grow or shrink.
            local_oldlen = packedLongLen(data, offset_reffield);
        }
        long ref;
        if (value == null)
        {
            ref = 0;
        }
        else
        {
            // References are stored relative to this object. A library at 1000 referenced from 990
            // gives diff 10, which getRelDiff later turns back into 10.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            // A zero diff would encode as the null marker, so a record may not reference itself
            // here.
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }
        // Size of the new packed value. Comparing it with local_oldlen decides between shrinking,
        // enlarging or writing in place.
        int len = StoredObject.packedLongLen(ref);
        if (len < local_oldlen)
        {
            shrinkObject(data, slot, offset_reffield, local_oldlen - len);
        }
        else if (len > local_oldlen && enlarge(data, slot, offset_reffield, len - local_oldlen))
        {
            // Ensure everything is still valid after enlarge
            int relative = offset_reffield - start;
            // The record may have moved during the enlarge, so the forwarding lookup is repeated
            // and the field offset is rebuilt from its distance to start.
            p = getPage();
            data = p.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= (byte) 0x81)
            {
                // Not yet resolved (or moved)
                long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
                p = getPageFromPS(refps);
                data = p.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // Keeps the field at the same distance from the record start as before the move.
            offset_reffield = start + relative;
        }
        // Here the field can hold the new reference
        // So write reference there
        packLong(data, offset_reffield, ref);
    }

    /**
     * Package-level setter that checks write authority before changing the root library.
     */
    void setReference(DomLibrary value)
    {
        this.checkWriteAuthority();
        writeReference(value);
    }

    /**
     * Write path without authority checks, used when deserialization has rebuilt the referenced
     * library.
     */
    private void storeReference(DomLibrary value)
    {
        writeReference(value);
    }

    /**
     * Returns the temporary data segment name, or null when bit 0x40 of the first flag byte is
     * set. Otherwise the field position is found by skipping flags, name and root library. The
     * method then decodes either inline text or a big string fetched through the session.
     */
    private String readStringValue()
    {
        this.checkInterrupt();
        Page p = this.getPage();
        byte[] data = p.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The null flag is tested before any field skipping, because a null field occupies no
        // bytes at all.
        if ((data[start] & 0x40) != 0)
        {
            return null;
        }
        int offset_stringfield = 0;
        {
            //first, advance to the start of the string field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Skip the name (internal or external)
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            // Skip the root library
            fieldPos += packedLongLen(data, fieldPos);
            // Now we're at field2
            offset_stringfield = fieldPos;
            // Apply string decompression if neccesary
            assert offset_stringfield < end;
            // The content starts after the packed length prefix; stringend marks one past its last
            // byte.
            int stringlength = unpackInt(data, offset_stringfield);
            fieldPos += packedIntLen(stringlength);
            int stringend = fieldPos + stringlength;
            assert fieldPos <= end;
            assert stringend <= end;
            // Same big-string test as the writers: a zero first byte with non-empty content means
            // the 8 bytes are an id, not text.
            if (data[fieldPos] == (byte) 0 && stringend > fieldPos)
            {
                assert stringend - fieldPos == 8;
                long stringId = getBigStringId(data, fieldPos);
                return unpackBigString(this.getSession(), stringId);
            }
            else
            {
                // Inline text is decoded directly from the page bytes between fieldPos and
                // stringend.
                return Page.decodeString(data, fieldPos, stringend);
            }
        }
    }

    /**
     * Public read access with a read-authority check.
     */
    public String getTemporaryDataSegment()
    {
        this.checkReadAuthority();
        return readStringValue();
    }

    /**
     * Sets or clears the temporary data segment name. Null sets the 0x40 flag and removes the
     * field's bytes. A non-null value clears the flag, locates or first computes the field
     * position, resizes the record, and writes the length prefix and text or big-string id.
     */
    private void writeString(String value)
    {
        Page p = this.getPage();
        byte[] data = p.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int local_oldlen = 0;
        int offset_stringfield = 0;
        long wasBigString = 0;
        // When the flag is set the field is absent. local_oldlen stays 0, offset_stringfield stays
        // 0 and no old big string can exist; the flag is cleared here.
        if ((data[start] & 0x40) != 0)
        {
            // We previously used the null flag for this string field,
            // the field takes no space yet
            data[start] &= ~0x40;
        }
        else
        {
            //first, advance to the start of the string field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Skip the name (internal or external)
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            // Skip the root library
            fieldPos += packedLongLen(data, fieldPos);
            // Now we're at field2
            offset_stringfield = fieldPos;
            // Apply string decompression if neccessary
            assert offset_stringfield < end;
            int stringlength = unpackInt(data, offset_stringfield);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = offset_stringfield + stringlengthlength;
            local_oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == (byte) 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // For a null value the flag is set again. If the field was already null this undoes the
        // clear above and nothing changes size.
        if (value == null)
        {
            // The flag is set before the shrink, so readDocument-style skipping already treats the
            // field as absent.
            data[start] |= 0x40;
            // Write null-value for field
            if (local_oldlen != 0)
            {
                // Removes the whole old field (prefix plus content), so the user document
                // reference moves up to follow the root library.
                shrinkObject(data, slot, offset_stringfield, local_oldlen);
            }
        }
        else
        {
            // 0 here means the field was absent, so its position was not computed above; it is
            // found now by skipping flags, name and root library.
            if (offset_stringfield == 0)
            {
                int fieldPos = start;
                // Skip the flags
                fieldPos += 2;
                // Skip the name (internal or external)
                fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
                // Skip the root library
                fieldPos += packedLongLen(data, fieldPos);
                offset_stringfield = fieldPos;
            }
            // From here the steps match writeStringValue. Growing from an absent field enlarges by
            // the full new length, since local_oldlen is 0.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Same one-third-of-page threshold for moving text out to a big string.
            if (len > getPageSize() / 3)
            {
                bigString = true;
                len = 8;
            }
            int local_len = len;
            int local_lenlen = StoredObject.packedIntLen(local_len);
            len += local_lenlen;
            //First, shrink or expand the object if necessary
            if (len < local_oldlen)
            {
                shrinkObject(data, slot, offset_stringfield, local_oldlen - len);
            }
            else if (len > local_oldlen && enlarge(data, slot, offset_stringfield, len - local_oldlen))
            {
                // Ensure everything is still valid after enlarge
                int relative = offset_stringfield - start;
                p = getPage();
                data = p.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= (byte) 0x81)
                {
                    // Not yet resolved (or moved)
                    long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // The field offset is rebuilt from its distance to the record start after a
                // possible move.
                offset_stringfield = start + relative;
            }
            // Here the field can hold the new String
            // So write it there
            int off = offset_stringfield;
            // The prefix holds 8 for a big string or the encoded text length otherwise.
            packInt(data, off, local_len);
            off += local_lenlen;
            if (bigString)
            {
                if (wasBigString != 0)
                {
                    //A bigstring is already there,
                    //Just write it again
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    setBigStringId(p.getDataReadWrite(), off, stringId);
                }
            }
            else
            {
                // Delete a bigstring if it was a bigstring
                if (wasBigString != 0)
                {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                Page.writeString(data, off, value);
            }
        }
    }

    /**
     * Public setter with a write-authority check; null is allowed and marks the field absent.
     */
    public void setTemporaryDataSegment(String value)
    {
        this.checkWriteAuthority();
        writeString(value);
    }

    /**
     * Unchecked setter used by deserialization once the segment name has been read from the
     * stream.
     */
    private void setStringValue(String value)
    {
        writeString(value);
    }

    /**
     * Reads the user document field, the last one in the record. The position is found by skipping
     * flags, name, root library and, only when the null flag is clear, the segment-name string. 0
     * gives null; any other value is a relative diff resolved like the library reference.
     */
    private DomDocument readDocument()
    {
        this.checkInterrupt();
        Page p = this.getPage();
        byte[] data = p.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int offset_userdoc = 0;
        {
            //first, advance to the start of the userdoc field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Skip the name (internal or external)
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            // Skip the root library
            fieldPos += packedLongLen(data, fieldPos);
            // Skip the temporary data segment name (only if not null)
            if ((data[start] & 0x40) == 0)
            {
                // Skips the segment name's length prefix and content; when the flag is set the
                // field has no bytes to skip.
                fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            }
            // Now we're at field3
            offset_userdoc = fieldPos;
            assert offset_userdoc < end;
            // Packed relative reference; 0 means no document.
            long ref = unpackLong(data, offset_userdoc);
            if (ref == 0)
            {
                return null;
            }
            long diff = getRelDiff(ref);
            long id = this.getPageAndSlot() + diff;
            Page idpage = this.getPageFromPS(id);
            int idslot = this.getSlotFromPS(id);
            // Builds a DomDocument wrapper over the page and slot computed from this object's
            // position plus the diff.
            return DomDocument.newDomDocument(idpage, idslot);
        }
    }

    /**
     * Read access with a read-authority check.
     */
    DomDocument getDocument()
    {
        this.checkReadAuthority();
        return readDocument();
    }

    /**
     * No authority check; addAllReferences uses it to collect the document reference.
     */
    DomDocument readDocumentUnchecked()
    {
        return readDocument();
    }

    /**
     * Replaces the user document reference with the same relative encoding, resize and relocate
     * steps as writeReference, after finding the field past the optional segment name.
     */
    private void writeDocument(DomDocument value)
    {
        Page p = this.getPage();
        byte[] data = p.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= (byte) 0x81)
        {
            // Not yet resolved (or moved)
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int offset_userdoc = 0;
        int local_oldlen = 0;
        {
            //first, advance to the start of the userdoc field
            int fieldPos = start;
            // Skip the flags
            fieldPos += 2;
            // Skip the name (internal or external)
            fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            // Skip the root library
            fieldPos += packedLongLen(data, fieldPos);
            // Skip the temporary data segment name (only if not null-field)
            if ((data[start] & 0x40) == 0)
            {
                // The segment name is skipped only when present, so the document field offset
                // depends on the 0x40 flag bit.
                fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
            }
            // Now we're at field3
            offset_userdoc = fieldPos;
            // Apply integer decompression if neccessary
            assert offset_userdoc < end;
            // Old packed length of the reference, used below to decide how much to shrink or
            // enlarge.
            local_oldlen = packedLongLen(data, offset_userdoc);
        }
        long ref;
        if (value == null)
        {
            ref = 0;
        }
        else
        {
            // Relative diff to the document. The assert keeps 0 reserved for null.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0 : diff;
            ref = getAbsDiff(diff);
        }
        int len = StoredObject.packedLongLen(ref);
        if (len < local_oldlen)
        {
            shrinkObject(data, slot, offset_userdoc, local_oldlen - len);
        }
        else if (len > local_oldlen && enlarge(data, slot, offset_userdoc, len - local_oldlen))
        {
            // Ensure everything is still valid after enlarge
            int relative = offset_userdoc - start;
            p = getPage();
            data = p.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= (byte) 0x81)
            {
                // Not yet resolved (or moved)
                long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
                p = getPageFromPS(refps);
                data = p.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // Keeps the field at the same distance from the record start after a possible move.
            offset_userdoc = start + relative;
        }
        // Here the field can hold the new reference
        // So write reference there
        packLong(data, offset_userdoc, ref);
    }

    /**
     * Package-level setter with a write-authority check.
     */
    void setDocument(DomDocument value_arg1)
    {
        this.checkWriteAuthority();
        writeDocument(value_arg1);
    }

    /**
     * Unchecked setter used by deserialization after the document has been rebuilt.
     */
    void storeDocument(DomDocument value_arg)
    {
        writeDocument(value_arg);
    }

    /**
     * Flushes this page so its current bytes are available, then wraps the page with the same id
     * as seen from the other session at the same slot.
     */
    @Override
    public Database cloneObjectTo(Session ses)
    {
        Page origPage = this.getPage();
        // The flush happens before the other session fetches the page, so that session works from
        // the flushed state.
        origPage.flush();
        Page p = ses.getPage(origPage.getPageId());
        return forPage(p, this.getSlot());
    }

    /**
     * Writes the segment id, both flag bytes and the name, then decodes the root library
     * reference. Two steps are chained onto the task stack: the library's own serialization ahead
     * of a frame that resumes at the current field position for the remaining fields.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException
    {
        // The segment id comes first so deserializeFields can find the segment before it allocates
        // a page.
        serializer.writeString(this.getSegmentRef().getId());
        Page p = this.getPage();
        byte[] data = p.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid());
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;
        {
            // Both flag bytes are copied raw. The deserializer reads bit 0x40 from the first one
            // to know whether a segment name follows.
            int tmp = data[fieldPos];
            serializer.writeByte((byte) tmp);
            fieldPos++;
        }
        {
            int tmp = data[fieldPos];
            serializer.writeByte((byte) tmp);
            fieldPos++;
        }
        {
            assert fieldPos < end;
            // The name is the string right after the flags. A big string is written out through
            // its id; inline text is copied as UTF-8 bytes.
            int len = unpackInt(data, fieldPos);
            fieldPos += packedIntLen(len);
            assert fieldPos <= end;
            if (data[fieldPos] == (byte) 0 && len > 0)
            {
                assert len == 8;
                long stringId = getBigStringId(data, fieldPos);
                serializeBigString(serializer, this.getSession(), stringId);
            }
            else
            {
                serializer.writeUtf8Bytes(data, fieldPos, len);
            }
            // Moves past the name content, either the inline text or the 8-byte id, to reach the
            // root library field.
            fieldPos += len;
        }
        // Decodes the root library reference. 0 means no library; otherwise it is resolved
        // relative to this object.
        long ref = unpackLong(data, fieldPos);
        fieldPos += packedLongLen(ref);
        DomLibrary owner;
        if (ref == 0)
        {
            owner = null;
        }
        else
        {
            long diff = getRelDiff(ref);
            long id = this.getPageAndSlot() + diff;
            Page idpage = this.getPageFromPS(id);
            int idslot = this.getSlotFromPS(id);
            owner = DomLibrary.newDomLibrary(idpage, idslot);
        }
        // Saves page, bounds and the cursor so the next frame can continue reading the record
        // after the library is written.
        stack = new SerializeValueFrame(p, start, end, fieldPos, stack);
        // Pushed last, so the library step sits at the head of the returned chain, ahead of the
        // value frame.
        stack = new SerializeObjectStep(owner, stack);
        return stack;
    }

    /**
     * Continues serialization after the root library: writes the segment name only if the null
     * flag is clear, then chains the document's serialization ahead of the owner frame, mirroring
     * the order DeserializeValueFrame reads.
     */
    private class SerializeValueFrame extends SlotPageStep
    {
        SerializeValueFrame(Page slotpage, int start, int end, int fieldPos, WriteTask next)
        {
            super(slotpage, start, end, fieldPos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            // The page buffer is fetched again rather than kept from serializeFields, because this
            // step runs later in the chain.
            byte[] data = slotPage.getDataReadOnly();
            {
                // A null segment name writes nothing to the stream. The reader learns this from
                // the flag byte already sent.
                boolean is_null = ((data[start] & 0x40) != 0);
                if (!is_null)
                {
                    assert freeSpace < end;
                    int len = unpackInt(data, freeSpace);
                    freeSpace += packedIntLen(len);
                    assert freeSpace <= end;
                    if (data[freeSpace] == (byte) 0 && len > 0)
                    {
                        assert len == 8;
                        long stringId = getBigStringId(data, freeSpace);
                        serializeBigString(serializer, TemporaryDataNode.this.getSession(), stringId);
                    }
                    else
                    {
                        serializer.writeUtf8Bytes(data, freeSpace, len);
                    }
                    freeSpace += len;
                }
            }
            // freeSpace serves as the read cursor, now at the user document reference.
            long ref = unpackLong(data, freeSpace);
            freeSpace += packedLongLen(ref);
            DomDocument value;
            if (ref == 0)
            {
                value = null;
            }
            else
            {
                long diff = getRelDiff(ref);
                long id = TemporaryDataNode.this.getPageAndSlot() + diff;
                Page idpage = TemporaryDataNode.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                value = DomDocument.newDomDocument(idpage, idslot);
            }
            // The owner frame gets the advanced cursor and goes under the document's serialization
            // step.
            stack = new SerializeOwnerFrame(slotPage, start, end, freeSpace, stack);
            stack = new SerializeObjectStep(value, stack);
            return stack;
        }
    }

    /**
     * Last serialization step for this record: after both nested objects are written, it runs the
     * post-processing hook and writes the owner-level fields.
     */
    private class SerializeOwnerFrame extends SlotPageStep
    {
        SerializeOwnerFrame(Page slotpage, int start, int end, int fieldPos, WriteTask next)
        {
            super(slotpage, start, end, fieldPos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            // The returned buffer is not used.
            slotPage.getDataReadOnly();
            // Post-processing runs before the owner fields, and deserialization calls its matching
            // hooks in the same order.
            TemporaryDataNode.this.serializePostProcess(serializer);
            TemporaryDataNode.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Reads the segment id and flag bytes, builds a new record in slot 0 of a free type-3 page
     * with minimum-size fields, and fills in the name. A DeserializeValueFrame is chained for the
     * remaining fields, preceded by the library's own deserialization step when the stream holds
     * one.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        // Looks up the segment by the id written first by serializeFields.
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        // Two flag bytes, matching the two raw bytes written by serializeFields.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        //add space for the flags
        int len = 2;
        //add space for name
        len++;
        //add space for rootLibrary
        len++;
        // Room for the segment name's one-byte size is reserved only when the flag says the field
        // is present; otherwise the field has no bytes.
        if ((flags[0] & 0x40) == 0)
        { //it isn't null?
            len++; // string size byte
        }
        //add space for userDoc
        len++;
        // Rebuilt records always use page type 3, whatever type the source page had.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        final int ownerslot = 0; // this will be the slot of the owner
        // One slot, slot 0, holds the owner, as in allocate.
        byte[] data = initializeOwnerPage(page, len, 0 + 1);
        int offset = getOffset(data, ownerslot);
        int start = Page.readUnsignedShort(data, offset);
        // Copying the flags first sets the 0x40 bit before any field writes, so writeString later
        // finds the segment-name field present or absent to match the stream.
        for (int i = 0; i < numflags; i++)
        {
            data[start + i] = flags[i];
        }
        // Binds this object to the new page and slot so the write methods below operate on the new
        // record.
        setPageAndSlot(page, ownerslot);
        // Matched by popOwner in DeserializeOwnerFrame once every field is restored.
        deserializer.pushOwner(this);
        String value = deserializer.readString();
        // Writes the name at the field right after the flags, growing the record from its one
        // reserved byte as needed.
        writeStringField(value);
        int type = deserializer.readByte();
        // -128 marks a null reference in the stream
        if (type == -128)
        {
            // No library follows in the stream, so the value frame is chained directly with
            // nothing to store.
            stack = new DeserializeValueFrame(null, flags, stack);
        }
        else
        {
            // A placeholder library of the given type. Its contents come from the
            // DeserializeObjectStep chained ahead of the value frame.
            DomLibrary node = DomLibrary.newInstance(null, 0, type);
            stack = new DeserializeValueFrame(node, flags, stack);
            stack = new DeserializeObjectStep(node, stack);
        }
        return stack;
    }

    /**
     * Second deserialization step. It stores the now-built root library, reads the segment name if
     * the flags say it is present, and then sets up the user document the same way as the library.
     */
    private class DeserializeValueFrame extends DeserializeStep
    {
        private final DomLibrary value;
        private final byte[] flags;

        DeserializeValueFrame(DomLibrary value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // The library's own step ran first and gave it a location, so the relative reference
            // can now be computed.
            if (value != null)
            {
                storeReference(value);
            }
            // The same flag bytes copied into the page decide whether a segment name follows in
            // the stream, keeping reader and writer in step.
            if ((flags[0] & 0x40) == 0)
            {
                //it isn't null
                String value = deserializer.readString();
                // Inside this block the local String value hides the DomLibrary field of the same
                // name.
                setStringValue(value);
            }
            // Type byte for the document; -128 again means null.
            int type = deserializer.readByte();
            if (type == -128)
            {
                stack = new DeserializeOwnerFrame(null, flags, stack);
            }
            else
            {
                // Placeholder document of the given type, filled in by the object step chained
                // ahead of the owner frame.
                DomDocument value = DomDocument.newInstance(null, 0, type);
                stack = new DeserializeOwnerFrame(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization step. It stores the document reference, runs the post-processing and
     * owner-field hooks in the order serialization wrote them, and releases the owner pushed in
     * deserializeFields.
     */
    private class DeserializeOwnerFrame extends DeserializeStep
    {
        private final DomDocument document;
        private final byte[] flags;

        DeserializeOwnerFrame(DomDocument value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.document = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // The document has been deserialized by now, so its page-and-slot is known for the
            // relative reference.
            if (document != null)
            {
                storeDocument(document);
            }
            // Must stay in the same order as serializePostProcess and serializeOwnerFields in
            // SerializeOwnerFrame, since both read the stream sequentially.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            // Balances pushOwner from deserializeFields; after this the deserializer no longer
            // treats this record as the current owner.
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Collects every object this record points to: owner-level special objects, the root library,
     * the user document and other references. The unchecked readers are used, so gathering needs
     * no read authority.
     */
    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess)
    {
        // Owner-level special objects are added before the field references.
        addSpecialOwnerObjects(seen);
        {
            // A null library (stored 0) is passed through as null to addReference.
            DomLibrary object = readReferenceUnchecked();
            addReference(seen, objectsToProcess, object);
        }
        {
            // Reads the document reference past the optional segment name, without an authority
            // check.
            DomDocument object = readDocumentUnchecked();
            addReference(seen, objectsToProcess, object);
        }
        // Adds the last group of references once both field references are in.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
