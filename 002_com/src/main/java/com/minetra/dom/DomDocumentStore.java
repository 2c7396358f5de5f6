package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;

/**
 * Base for the stored document record. Each accessor finds the slot's byte range on its page. If
 * the slot has been moved it follows the forward first. It then decodes fields in a fixed order:
 * three header bytes, packed IdInternal, packed Options, then optional fields.
 */
abstract class DomDocumentStore extends DomLibraryChild {

    DomDocumentStore(Page page, int slot) {
        super(page, slot);
    }

    public static DomDocument newDomDocument(Page page, int slot) {
        return new DomDocument(page, slot);
    }

    public static DomDocument newDomDocument(Page page, int slot, int type) {
        return new DomDocument(page, slot);
    }

    /**
     * Type keeps only its low 2 bits and NodeType its low 6, so they must fit 0..3 and 0..63. If
     * IdInternal and Options each pack into one byte, len = 3 + 1 + 1 + 7 = 12.
     */
    public static DomDocument createDomDocument(SegmentRef segment, boolean temporary, int Type, int NodeType,
            long IdInternal, int Options, boolean IsVersion10) {
        Session session = segment.getSession();

        // serialize data and calculate length of slot
        int len = 3;
        final int offsetIdInternal = len;
        {
            len += packedLongLen(IdInternal);
        }
        final int offsetOptions = len;
        {
            len += packedIntLen(Options);
        }
        // Offsets that repeat the previous value belong to fields that take no bytes at creation.
        // Each len++ reserves one byte for the group before it.
        final int offsetNameInternal = len;
        final int offsetDescription = len;
        final int offsetOwnerDomLibrary = len;
        len++;
        final int offsetParentLibraryRef = len;
        len++;
        final int offsetLibraryChildContext = len;
        len++;
        final int offsetMetadataInternal = len;
        final int offsetPermissionsInternal = len;
        final int offsetNameBaseInternal = len;
        len++;
        final int offsetFirstChildRef = len;
        len++;
        final int offsetLastChildRef = len;
        len++;
        final int offsetIndexListHead = len;
        len++;
        final int offsetEncoding = len;
        final int offsetConfigurationSettings = len;
        len++;
        final int offsetSchemaLocationInternal = len;
        final int offsetSchemaIdInternal = len;
        final int offsetVersionInternal = len;
        len++;
        final int offsetInputEncodingInternal = len;
        final int offsetDocumentUriInternal = len;

        // allocate free page
        final int pagetype = temporary ? 1 : 3;
        // Temporary documents get page type 1, persistent ones type 3. The record is the first
        // slot on a fresh page, so slot 0 is claimed.
        Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;

        // allocate and claim slot
        byte[] data = initializeOwnerPage(page, len, 4);
        final int offset = getOffset(data, slot);
        // The slot directory entry holds the record's start. The two bytes before it hold its end,
        // so the record spans [start, end).
        final int start = Page.readUnsignedShort(data, offset);

        // initialize header
        data[start] = (byte) 0;
        {
            // The accessors read a header byte of -128 or -127 as a forwarding marker rather than
            // as Type and NodeType.
            data[start] |= ((Type & 3) << 6);
            data[start] |= ((NodeType & 0x3f) << 0);
        }

        // initialize library child flags
        data[start + 1] = (byte) 1;
        {
            // Bit 2 (0x04) is NodesNotInDocOrder and stays clear here. Bit 1 is IsVersion10.
            data[start + 1] |= (IsVersion10 ? 1 : 0) << 1;
        }

        // initialize slotflags
        data[start + 2] = (byte) 15;

        // serialize data
        packLong(data, start + offsetIdInternal, IdInternal);
        packInt(data, start + offsetOptions, Options);

        // flag the optional fields as absent
        data[start + 1] |= 0x40;
        // Each set bit marks one optional field as absent, so it takes no bytes. 0x40 in byte 1 is
        // the name, which setNameInternalPrivate clears when a value is written.
        data[start + 1] |= 0x20;
        data[start + 2] |= 0x40;
        data[start + 2] |= 0x20;
        data[start + 1] |= 0x80;
        data[start + 1] |= 0x10;
        data[start + 1] |= 8;
        data[start + 2] |= 0x80;
        data[start + 2] |= 0x10;

        return new DomDocument(page, slot);
    }

    public boolean getNodesNotInDocOrder() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Every accessor rejects an empty or inverted range with error 104, naming the class, page
        // id and slot.
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }

        // read out of line field
        int pos;
        // -128 means the record lives elsewhere at a page-and-slot offset stored as a packed long
        // after the marker. -127 means the forwarded oid is used instead. All later reads use the
        // target slot.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot must be below the slot count kept as a 2-byte value at page offset
            // 27.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        pos = start;
        pos++;

        // Flags live in byte start + 1, the library child flags byte. Bit 4 (0x04) here is
        // NodesNotInDocOrder.
        return (data[pos] & 4) != 0;
    }

    protected void setNodesNotInDocOrder(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        pos = start;
        pos++;
        if (value) {
            data[pos] |= 4;
        } else {
            data[pos] &= ~4;
        }
    }

    protected boolean getIsVersion10() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        pos = start;
        pos++;

        // Bit 2 (0x02) of the library child flags byte, set at creation from IsVersion10.
        return (data[pos] & 2) != 0;
    }

    protected void setIsVersion10(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        pos = start;
        pos++;
        if (value) {
            data[pos] |= 2;
        } else {
            data[pos] &= ~2;
        }
    }

    private long getIdInternalPrivate() {
        // Only getters call checkInterrupt. Setters go straight to the page.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        pos = start;
        // Skip the three header bytes, since IdInternal is the first packed field.
        pos += (1 + 2);

        assert pos < end;
        return unpackLong(data, pos);
    }

    /**
     * The plain variants check read or write authority before delegating. The Unprotected variants
     * skip that check.
     */
    private long getIdInternal() {
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    @Override
    protected long getIdInternalUnprotected() {
        return getIdInternalPrivate();
    }

    private void setIdInternalPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int offset$ = 0;

        pos = start;
        pos += (1 + 2);

        offset$ = pos;
        assert offset$ < end;
        // Packed values vary in length, so a changed value may need more or fewer bytes than the
        // one in place.
        oldlen = packedLongLen(data, offset$);

        int len = packedLongLen(value);
        // Shrinking or enlarging the slot shifts every later field, so the new value is written
        // only after the slot has its new size.
        if (len < oldlen) {
            shrinkObject(data, slot, offset$, oldlen - len);
        } else if (len > oldlen) {
            // A true result means the record may now sit on another page or slot. Page, slot,
            // start and end are therefore resolved again, including any forward.
            if (enlarge(data, slot, offset$, len - oldlen)) {
                // Taken before start is reloaded, because only the position relative to the record
                // start survives the move.
                int relative = offset$ - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                // get offset
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
                }

                // read out of line field
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                offset$ = start + relative;
            }
        }
        // offset$ points at the field in the current buffer, whether or not the record moved.
        packLong(data, offset$, value);
    }

    @Override
    protected void setIdInternal(long value) {
        checkWriteAuthority();
        setIdInternalPrivate(value);
    }

    @Override
    protected void setIdInternalUnprotected(long value) {
        setIdInternalPrivate(value);
    }

    private int getOptionsPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        pos = start;
        pos += (1 + 2);

        // Options follows IdInternal directly, so its position depends on IdInternal's packed
        // length.
        pos += packedLongLen(data, pos);

        assert pos < end;
        return unpackInt(data, pos);
    }

    @Override
    public int getOptions() {
        checkReadAuthority();
        return getOptionsPrivate();
    }

    protected int getOptionsUnprotected() {
        return getOptionsPrivate();
    }

    private void setOptionsPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int offset$ = 0;

        pos = start;
        pos += (1 + 2);

        pos += packedLongLen(data, pos);

        offset$ = pos;
        assert offset$ < end;
        oldlen = packedIntLen(data, offset$);

        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, offset$, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, offset$, len - oldlen)) {
                int relative = offset$ - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                // get offset
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
                }

                // read out of line field
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                offset$ = start + relative;
            }
        }
        packInt(data, offset$, value);
    }

    @Override
    protected void setOptions(int value) {
        checkWriteAuthority();
        setOptionsPrivate(value);
    }

    protected void setOptionsUnprotected(int value) {
        setOptionsPrivate(value);
    }

    private String getNameInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Bit 0x40 set means no name is stored, so null is returned without reading the packed
        // fields.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }

        pos = start;
        pos += (1 + 2);

        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        assert pos < end;
        // The name is stored as a packed length followed by that many bytes.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A nonempty value starting with byte 0 is an 8-byte big-string id rather than inline
        // text. An empty name takes the inline branch.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.unpackString(data, pos, stringend);
        }
    }

    private String getNameInternal() {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    @Override
    protected String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    private void setNameInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
        }

        // read out of line field
        int pos;
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int offset$ = 0;
        // Nonzero when the old name was held as a big string, so that string can be reused or
        // deleted below.
        long wasBigString = 0;

        // An absent name occupies no bytes. Clearing the flag leaves oldlen at 0 and offset$ at 0,
        // which means the position still has to be computed.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            pos = start;
            pos += (1 + 2);

            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            offset$ = pos;
            assert offset$ < end;
            int stringlength = unpackInt(data, offset$);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = offset$ + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        // Setting null marks the field absent and releases all bytes it held inline, both the
        // length and the text.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, offset$, oldlen);
            }
        } else {
            // offset$ is never 0 for a present field, because every field lies at least three
            // bytes past start.
            if (offset$ == 0) {
                pos = start;
                pos += (1 + 2);

                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                offset$ = pos;
            }

            int len = Page.packedLength(value);
            boolean bigString = false;

            // Names longer than an eighth of the page go out of line and keep only an 8-byte id in
            // the slot. With an 8192-byte page that means more than 1024 bytes.
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);

            len += stringlengthlength;

            // len and oldlen both count the packed length prefix as well as the payload, so the
            // resize covers the whole field.
            if (len < oldlen) {
                shrinkObject(data, slot, offset$, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, offset$, len - oldlen)) {
                    int relative = offset$ - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();

                    // get offset
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
                    }

                    // read out of line field
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    offset$ = start + relative;
                }
            }
            // The length is written first, and offset$ then moves past it to where the text or id
            // starts.
            packInt(data, offset$, stringlength);
            offset$ += stringlengthlength;
            if (bigString) {
                // An existing big string is rewritten under its old id, so the id stored in the
                // slot stays as it is.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The page buffer is obtained again after the big-string store call, and the
                    // id is written into that buffer.
                    setBigStringId(slotpage.getDataReadWrite(), offset$, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // The buffer is fetched again after the delete, and the inline text is written
                    // into the buffer current at that point.
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, offset$, value);
            }
        }
    }

    @Override
    protected void setNameInternal(String value) {
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    private void setNameInternalUnprotected(String value) {
        setNameInternalPrivate(value);
    }
}
