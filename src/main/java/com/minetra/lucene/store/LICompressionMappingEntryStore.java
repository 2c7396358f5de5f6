/*
 * Keeps one entry as a slotted record on a page: a flag byte followed by four variable-length
 * packed longs, which are two id halves and two relative references to Namebase objects. Every
 * accessor first resolves the slot to its bytes, following one forwarding hop when the flag byte
 * says so, then walks the packed fields in order to reach the one it wants. Setters resize the
 * record in place when a field's packed length changes. The authority-checked accessors delegate
 * to private variants, and the Unprotected wrappers skip the check for deserialization and
 * reference walking.
 */
package com.minetra.lucene.store;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

/**
 * Base for LICompressionMappingEntry; the factories below construct that subclass directly, bound
 * to a page and slot.
 */
abstract class LICompressionMappingEntryStore extends StoredObject
{
    LICompressionMappingEntryStore(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps an existing record at the given page and slot without reading it, so a dead slot is
     * only detected on the first field access.
     */
    public static LICompressionMappingEntry newLICompressionMappingEntry(Page page, int slot)
    {
        return new LICompressionMappingEntry(page, slot);
    }

    public static LICompressionMappingEntry newLICompressionMappingEntry(Page page, int slot, int type)
    {
        return new LICompressionMappingEntry(page, slot);
    }

    /**
     * Allocates a new entry on a free page of the segment and returns it bound to slot 0; a
     * temporary entry gets page type 1 and a persistent one page type 3.
     */
    public static LICompressionMappingEntry createLICompressionMappingEntry(SegmentBase segment, boolean temporary)
    {
        final Session session = segment.getSession();
        // len starts at 1 for the flag byte and is incremented once per field, so it reaches 5
        // before being passed to initializeOwnerPage; adding a field needs another increment here
        // and in deserializeFields.
        int len = 1;
        final int offsetIdMSB = len++;
        final int offsetIdLSB = len++;
        final int offsetPathMapping = len++;
        final int offsetValueMapping = len++;
        final int pagetype = (temporary ? 1 : 3);
        final Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;
        final byte[] data = initializeOwnerPage(page, len, OWNERTYPE_LICOMPRESSIONMAPPINGENTRY);
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // 127 lies above the -127 threshold the accessors test, so the new record is read in place
        // rather than as forwarded.
        data[start] = 127;
        return new LICompressionMappingEntry(page, slot);
    }

    /**
     * Reads the first packed field, which starts one byte past the flag, and throws OBJECT_DEAD
     * when the slot's end offset does not exceed its start, meaning the record holds no bytes.
     */
    private long getIdMSBPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot table gives the record start at offset and its end two bytes earlier, both read
        // as unsigned 16-bit page positions.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A flag of -128 or -127 marks a forwarded record: -128 stores the target as a packed
        // relative difference right after the flag, and -127 takes it from getForwardedOid. Only
        // one hop is followed, and the asserts expect the target to hold a non-empty record.
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
            {
                // Example: if getRelDiff of the stored value yields 3, the target is this object's
                // page-and-slot value plus 3, later split by getPageFromPS and getSlotFromPS.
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
        int fs = start;
        fs++;
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * Checks read authority and then delegates; internal callers that must bypass the check use
     * getIdMSBUnprotected.
     */
    long getIdMSB()
    {
        checkReadAuthority();
        return getIdMSBPrivate();
    }

    private long getIdMSBUnprotected()
    {
        return getIdMSBPrivate();
    }

    /**
     * Rewrites the first packed field in place, resolving the slot and any forwarding as the
     * getter does, but through writable page data.
     */
    private void setIdMSBPrivate(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int oldlen = 0;
        int fieldPos = 0;
        int fs = start;
        fs++;
        fieldPos = fs;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
        int len = packedLongLen(value);
        // Example: an old value packed in 1 byte replaced by one needing 3 asks enlarge for 2 more
        // bytes at fieldPos; with equal lengths the bytes are simply overwritten without resizing.
        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        }
        else if (len > oldlen)
        {
            // When enlarge returns true, the cached data, slot, start and end are discarded and
            // resolved again from scratch, forwarding included, and fieldPos is rebased at the
            // same distance from the new start, so the write follows the record if its position
            // changed.
            if (enlarge(data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -(0x80 - 1))
                {
                    long refps;
                    if (data[start] == -0x80)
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
                fieldPos = start + relative;
            }
        }
        // The space at fieldPos has by now been sized to packedLongLen(value) bytes.
        packLong(data, fieldPos, value);
    }

    /**
     * Checks write authority and then delegates; deserializeFields uses the unprotected variant
     * instead.
     */
    void setIdMSB(long value)
    {
        checkWriteAuthority();
        setIdMSBPrivate(value);
    }

    private void setIdMSBUnprotected(long value)
    {
        setIdMSBPrivate(value);
    }

    /**
     * Reads the second field by skipping the flag and the encoded length of the first; because
     * fields vary in length, every field position depends on the values of all earlier fields.
     */
    private long getIdLSBPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int fs = start;
        fs++;
        // packedLongLen(data, fs) measures the encoded length at fs, letting the walk skip the
        // first field.
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    long getIdLSB()
    {
        checkReadAuthority();
        return getIdLSBPrivate();
    }

    private long getIdLSBUnprotected()
    {
        return getIdLSBPrivate();
    }

    /**
     * Same resize-and-rebase procedure as setIdMSBPrivate applied to the second field; a length
     * change here moves the positions of both reference fields after it, which is why every
     * accessor recomputes offsets instead of caching them.
     */
    private void setIdLSBPrivate(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int oldlen = 0;
        int fieldPos = 0;
        int fs = start;
        fs++;
        fs += packedLongLen(data, fs);
        fieldPos = fs;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
        int len = packedLongLen(value);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -(0x80 - 1))
                {
                    long refps;
                    if (data[start] == -0x80)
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
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, value);
    }

    void setIdLSB(long value)
    {
        checkWriteAuthority();
        setIdLSBPrivate(value);
    }

    private void setIdLSBUnprotected(long value)
    {
        setIdLSBPrivate(value);
    }

    /**
     * Reads the third field as a reference: a stored 0 yields null, otherwise getRelDiff turns the
     * stored value into a signed difference added to this object's page-and-slot, and a Namebase
     * is wrapped at the result.
     */
    private Namebase getPathMappingPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int fs = start;
        fs++;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // 0 is reserved for null; the setters assert that a real reference never has a zero
        // difference, which would point at this object itself.
        if (d == 0)
        {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Namebase.newNamebase(idpage, idslot);
    }

    /**
     * Returns null when no path mapping is stored.
     */
    public Namebase getPathMapping()
    {
        checkReadAuthority();
        return getPathMappingPrivate();
    }

    private Namebase getPathMappingUnprotected()
    {
        return getPathMappingPrivate();
    }

    /**
     * Encodes null as 0 and any other Namebase as getAbsDiff of its page-and-slot minus this
     * object's; getPathMappingPrivate reverses this with getRelDiff, so the stored value is only
     * meaningful relative to this object's location.
     */
    private void setPathMappingPrivate(Namebase value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int oldlen = 0;
        int fieldPos = 0;
        int fs = start;
        fs++;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fieldPos = fs;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
        long encoded;
        if (value == null)
        {
            encoded = 0;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference would be a self-reference and would collide with the null
            // encoding.
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        // The resize is measured on the encoded difference, not on the referenced object.
        int len = packedLongLen(encoded);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -(0x80 - 1))
                {
                    long refps;
                    if (data[start] == -0x80)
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
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, encoded);
    }

    /**
     * Passing null clears the reference by storing 0.
     */
    public void setPathMapping(Namebase value)
    {
        checkWriteAuthority();
        setPathMappingPrivate(value);
    }

    private void setPathMappingUnprotected(Namebase value)
    {
        setPathMappingPrivate(value);
    }

    /**
     * Decodes the fourth and last field as getPathMappingPrivate decodes the third, reaching it by
     * skipping the flag and three packed fields.
     */
    private Namebase getValueMappingPrivate()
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int fs = start;
        fs++;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        if (d == 0)
        {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Namebase.newNamebase(idpage, idslot);
    }

    public Namebase getValueMapping()
    {
        checkReadAuthority();
        return getValueMappingPrivate();
    }

    private Namebase getValueMappingUnprotected()
    {
        return getValueMappingPrivate();
    }

    /**
     * Encodes the fourth field as setPathMappingPrivate encodes the third, with the same resize
     * and rebase steps.
     */
    private void setValueMappingPrivate(Namebase value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int oldlen = 0;
        int fieldPos = 0;
        int fs = start;
        fs++;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fieldPos = fs;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
        long encoded;
        if (value == null)
        {
            encoded = 0;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen)
        {
            shrinkObject(data, slot, fieldPos, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -(0x80 - 1))
                {
                    long refps;
                    if (data[start] == -0x80)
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
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, encoded);
    }

    public void setValueMapping(Namebase value)
    {
        checkWriteAuthority();
        setValueMappingPrivate(value);
    }

    private void setValueMappingUnprotected(Namebase value)
    {
        setValueMappingPrivate(value);
    }

    /**
     * Flushes the page before loading the same page id through the given session, then returns a
     * second view of the same record at the same slot; no record bytes are copied by this method.
     */
    public LICompressionMappingEntry cloneObjectTo(Session session)
    {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new LICompressionMappingEntry(clonePage, getSlot());
    }

    /**
     * Writes the segment id, the raw flag byte, then the two id fields copied as raw packed bytes
     * from the page. The path and value mapping fields are only decoded to advance fs and are not
     * written here; serializePostProcess and serializeOwnerFields then append their own data and
     * the stack is returned unchanged.
     */
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException
    {
        serializer.writeString(getSegmentRef().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -(0x80 - 1))
        {
            long refps;
            if (data[start] == -0x80)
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
        int fs = start;
        int flag = data[fs];
        serializer.writeByte((byte) flag);
        fs += 1;
        assert fs < end;
        // Copying the packed bytes raw keeps the page's variable-length encoding instead of
        // writing fixed-width longs.
        int len = packedLongLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert fs < end;
        len = packedLongLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        long encoded = unpackLong(data, fs);
        fs += packedLongLen(encoded);
        encoded = unpackLong(data, fs);
        fs += packedLongLen(encoded);
        serializePostProcess(serializer);
        serializeOwnerFields(serializer);
        return stack;
    }

    /**
     * Reads the segment id and flag in the order serializeFields writes them, builds a fresh
     * persistent record on a free page of that segment, copies the flag in, binds this object to
     * the new page and slot, and restores the ids through the unprotected setters, so write
     * authority is not checked.
     */
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws java.io.IOException
    {
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        // One flag byte, and the length count below repeats createLICompressionMappingEntry so the
        // new record starts with the same shape.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        final Session session = deserializer.getSession();
        int len = 1;
        final int offsetIdMSB = len++;
        final int offsetIdLSB = len++;
        final int offsetPathMapping = len++;
        final int offsetValueMapping = len++;
        // Always page type 3, the persistent type createLICompressionMappingEntry uses when
        // temporary is false.
        final int pagetype = 3;
        final Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;
        final byte[] data = initializeOwnerPage(page, len, OWNERTYPE_LICOMPRESSIONMAPPINGENTRY);
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
        {
            data[start + i] = flags[i];
        }
        // Must precede the setters, which locate the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        // pushOwner and popOwner bracket the remaining reads, so deserializePostProcess and
        // deserializeOwnerFields run while this object is pushed on the deserializer as owner.
        deserializer.pushOwner(this);
        long idMSB = deserializer.readLong();
        setIdMSBUnprotected(idMSB);
        long idLSB = deserializer.readLong();
        setIdLSBUnprotected(idLSB);
        deserializePostProcess(deserializer);
        deserializeOwnerFields(deserializer);
        deserializer.popOwner();
        return stack;
    }

    /**
     * Passes the path and value mappings to addReference through the unprotected getters, so
     * walking references needs no read authority; either may be null when its field stores 0.
     */
    public void addAllReferences(java.util.Set<Long> seen, java.util.Collection<StoredObject> objectsToProcess)
    {
        addSpecialOwnerObjects(seen);
        Namebase pathMapping = getPathMappingUnprotected();
        addReference(seen, objectsToProcess, pathMapping);
        Namebase valueMapping = getValueMappingUnprotected();
        addReference(seen, objectsToProcess, valueMapping);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
