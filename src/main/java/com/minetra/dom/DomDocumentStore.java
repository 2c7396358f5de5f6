/*
 * Stores a DOM document's fields inside one slot of a storage page and reads and writes them in
 * place. createDomDocument lays out a new slot as three header bytes followed by packed fields in
 * a fixed order. Every accessor first resolves the slot, following a forward when the first header
 * byte is 0x80 or 0x81. It then skips the fields in front of its own, using the absence flags in
 * header bytes 1 and 2 to pass over optional fields that take no bytes. Setters resize the slot
 * through shrinkObject or enlarge when a value's encoded length changes, and strings longer than
 * an eighth of a page move to a separate big string store. serializeFields and deserializeFields
 * stream the document through a chain of continuation steps, so nested metadata, permissions and
 * index list objects are handled between the document's own fields.
 */
package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.core.ShortMapEntry;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.core.index.IndexListNode;
import com.minetra.versioning.Version;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import java.io.IOException;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.StoredObject;
import java.util.Collection;
import java.util.Set;

/**
 * Slot layout after the three header bytes, in order: id (packed long), options (packed int), name
 * and description (optional strings), owner library, parent library and child context (relative
 * references), metadata and permissions (optional references), name base, first child, last child
 * and index list head (references), encoding (optional string), configuration settings (packed
 * int), schema location and schema id (optional strings), version (reference), input encoding
 * (optional string) and document URI (optional string with no length prefix, running to the slot
 * end). Every accessor and both stream methods recompute positions from this order, so a change to
 * it must be made in all of them together.
 */
abstract class DomDocumentStore extends DomLibraryChild {

    /**
     * The accessors detect a dead slot, not this constructor: each one throws OBJECT_DEAD when the
     * slot's end offset is not past its start.
     */
    DomDocumentStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an already stored document at the given page and slot in a DomDocument handle. In this
     * class, createDomDocument and deserializeFields are the paths that lay out slot bytes.
     */
    public static DomDocument newDomDocument(Page page, int slot) {
        return new DomDocument(page, slot);
    }

    /**
     * Builds the same handle from page and slot as the two-argument factory does, so callers that
     * pass a type value get an identical result.
     */
    public static DomDocument newDomDocument(Page page, int slot, int type) {
        return new DomDocument(page, slot);
    }

    /**
     * Allocates a fresh page from the segment's session, claims slot 0 on it and writes a minimal
     * document. It writes three header bytes, the packed id and options, and one byte for each of
     * the eight mandatory references and the configuration int that follow. It also sets absence
     * flags for all nine optional fields. Example: an id whose packed form takes 2 bytes and
     * options taking 1 byte give len = 3 + 2 + 1 + 9 = 15 bytes.
     */
    public static DomDocument createDomDocument(SegmentBase segment, boolean temporary, int Type, int NodeType,
            long IdInternal, int Options, boolean IsVersion10) {
        // The session supplies the free page, so the document lands in the segment this session
        // belongs to.
        Session session = segment.getSession();

        // serialize data and calculate length of slot
        int len = 3;
        // Offsets are counted from the slot start; the first three bytes are header bytes, so the
        // id always begins at offset 3.
        final int offsetIdInternal = len;
        {
            // packedLongLen gives the byte count of the id's variable-length encoding, so the id's
            // size depends on its value and every later offset shifts with it.
            len += packedLongLen(IdInternal);
        }
        final int offsetOptions = len;
        {
            len += packedIntLen(Options);
        }
        // Name and description start absent and take no bytes, which is why their offsets equal
        // the owner library offset. The same zero width explains the other shared offsets below,
        // for metadata, permissions, encoding, the schema fields, input encoding and document URI.
        final int offsetNameInternal = len;
        final int offsetDescription = len;
        final int offsetOwnerDomLibrary = len;
        // Each len++ reserves one byte for a mandatory field. Here it is the owner library
        // reference; the following steps cover, in turn, the parent library, child context, name
        // base, first child, last child, index list head, configuration settings and version.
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
        // The document URI would be the last field, with no length prefix, running to the slot
        // end. It starts absent, so nothing is added to len for it.
        final int offsetDocumentUriInternal = len;

        // allocate free page
        final int pagetype = temporary ? 1 : 3;
        // Temporary documents request page type 1 and persistent ones type 3. The new document
        // takes slot 0 of whichever page is returned.
        Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;

        // allocate and claim slot
        byte[] data = initializeOwnerPage(page, len, OWNERTYPE_DOMDOCUMENT);
        // initializeOwnerPage hands back the page array after claiming a slot of len bytes with
        // the DOM document owner type. getOffset then finds slot 0's directory entry, whose
        // unsigned short gives the slot's start in that array.
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);

        // initialize header
        data[start] = (byte) 0;
        {
            // Header byte 0 packs Type into bits 6-7 and NodeType into bits 0-5, and the masks
            // drop any higher bits. Example: Type=1 and NodeType=9 give 0x40 | 0x09 = 0x49, while
            // Type=5 would be stored as 1.
            data[start] |= ((Type & 3) << 6);
            data[start] |= ((NodeType & 0x3f) << 0);
        }

        // initialize library child flags
        data[start + 1] = (byte) 1;
        {
            // Byte 1 starts at 1, with bit 0 set, and takes IsVersion10 in bit 1. Bit 2, read by
            // getNodesNotInDocOrder, starts clear, and bits 3 to 7 are the string absence flags
            // set below.
            data[start + 1] |= (IsVersion10 ? 1 : 0) << 1;
        }

        // initialize slotflags
        data[start + 2] = (byte) 15;

        // serialize data
        packLong(data, start + offsetIdInternal, IdInternal);
        // The id goes at offset 3 and options right after the id's packed bytes. These are the
        // same positions that getIdInternalPrivate and getOptionsPrivate reach by skipping.
        packInt(data, start + offsetOptions, Options);

        // flag the optional fields as absent
        data[start + 1] |= 0x40;
        // Absence flags: byte 1 uses 0x40 for name, 0x20 description, 0x80 encoding, 0x10 schema
        // location and 0x08 schema id; byte 2 uses 0x40 for metadata, 0x20 permissions, 0x80 input
        // encoding and 0x10 document URI. While a flag is set, its getter returns null and every
        // skip step passes over zero bytes, which keeps this short slot readable.
        data[start + 1] |= 0x20;
        data[start + 2] |= 0x40;
        data[start + 2] |= 0x20;
        data[start + 1] |= 0x80;
        data[start + 1] |= 0x10;
        data[start + 1] |= 8;
        data[start + 2] |= 0x80;
        data[start + 2] |= 0x10;

        // The returned handle addresses slot 0 of the newly allocated page.
        return new DomDocument(page, slot);
    }

    /**
     * Reads bit 0x04 of header byte 1 of the resolved slot. Unlike the field getters, it neither
     * checks read authority nor calls checkInterrupt.
     */
    public boolean getNodesNotInDocOrder() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        // The slot directory entry at offset holds the slot's start, and the two bytes before it
        // hold the end. An end at or before the start means the slot no longer holds an object.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            // The message names the class and the handle's own page id and slot, not the position
            // of any forwarded target.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }

        // read out of line field
        int pos;
        // A first header byte of -128 (0x80) or -127 (0x81) marks an object whose data lives in
        // another slot. For 0x80, a packed relative difference follows the marker and is added to
        // this handle's page-and-slot value; for 0x81, the target comes from getForwardedOid.
        // Everything below then reads the target slot's bytes.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // With assertions enabled, the target slot number is checked against the unsigned
            // short at byte 27 of the target page before its directory entry is read.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // pos moves from start to start + 1, header byte 1 of the resolved slot, which holds the
        // document's boolean flags and several absence flags.
        pos = start;
        pos++;

        return (data[pos] & 4) != 0;
    }

    /**
     * Sets or clears bit 0x04 in place. A flag change never alters the slot size, so no shrink or
     * enlarge step is needed, and no write authority check is made here.
     */
    protected void setNodesNotInDocOrder(boolean value) {
        Page slotpage = getPage();
        // The read-write array is taken before the forward check, and the forward target is also
        // opened read-write, so the bit changes on the page that actually holds the object.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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
        // Only bit 0x04 changes; the OR and the AND with ~4 leave the absence flags that share
        // this byte untouched.
        if (value) {
            data[pos] |= 4;
        } else {
            data[pos] &= ~4;
        }
    }

    /**
     * Reads bit 0x02 of header byte 1, which createDomDocument sets from its IsVersion10 argument.
     * No authority check is made.
     */
    protected boolean getIsVersion10() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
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

        return (data[pos] & 2) != 0;
    }

    /**
     * Toggles bit 0x02 of header byte 1 in the resolved slot, leaving the neighbouring flag bits
     * and the slot size unchanged.
     */
    protected void setIsVersion10(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

    /**
     * The id is the first field after the three header bytes, so its position needs no skipping.
     * checkInterrupt is called before any page is touched, as in the other field getters.
     */
    private long getIdInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

        // Asserts that the id starts before the slot end before unpackLong decodes it.
        assert pos < end;
        return unpackLong(data, pos);
    }

    /**
     * Authority-checked read of the id. The Unprotected override below skips the check and is used
     * where this class reads or writes without authority.
     */
    private long getIdInternal() {
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    @Override
    protected long getIdInternalUnprotected() {
        return getIdInternalPrivate();
    }

    /**
     * Rewrites the id in place, resizing the slot when the packed length changes. Example: if the
     * old id packs into 1 byte and the new one into 3, enlarge is asked for 2 more bytes at the
     * field. On a false result the code keeps writing through the same array and offset; on a true
     * result it resolves the slot again from the handle before writing.
     */
    private void setIdInternalPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

        // offset$ will hold the id's position and oldlen the byte count of its current packed
        // form.
        int oldlen = 0;
        int offset$ = 0;

        pos = start;
        pos += (1 + 2);

        offset$ = pos;
        assert offset$ < end;
        oldlen = packedLongLen(data, offset$);

        // When the old and new packed lengths match, neither shrink nor enlarge runs, and packLong
        // overwrites the old bytes exactly.
        int len = packedLongLen(value);
        if (len < oldlen) {
            // shrinkObject takes oldlen - len bytes out at the field's position, so the fields
            // behind it close up before the shorter value is packed.
            shrinkObject(data, slot, offset$, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, offset$, len - oldlen)) {
                // relative is the field's distance from the slot start. After a move, the field is
                // found again at the new start plus this distance, so the code relies on enlarge
                // keeping the slot's internal layout intact.
                int relative = offset$ - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                // get offset
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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
        // The final write happens only after any resize, so packLong always has exactly
        // packedLongLen(value) bytes to fill.
        packLong(data, offset$, value);
    }

    /**
     * Write-checked entry point. deserializeFields calls the Unprotected form instead, because it
     * fills a slot it has just created.
     */
    @Override
    protected void setIdInternal(long value) {
        checkWriteAuthority();
        setIdInternalPrivate(value);
    }

    @Override
    protected void setIdInternalUnprotected(long value) {
        setIdInternalPrivate(value);
    }

    /**
     * Options follow the id, so the getter steps over the id's stored packed length before
     * unpacking the int.
     */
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

        // The id is skipped by reading its encoded length from the stored bytes, so options sit at
        // start + 3 + that length. For example, a 4-byte id puts options at start + 7.
        pos += packedLongLen(data, pos);

        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Read-checked public access to the options int; getOptionsUnprotected returns the same value
     * without the check.
     */
    @Override
    public int getOptions() {
        checkReadAuthority();
        return getOptionsPrivate();
    }

    protected int getOptionsUnprotected() {
        return getOptionsPrivate();
    }

    /**
     * Same resize-then-write sequence as setIdInternalPrivate, but for a packed int placed after
     * the id. A larger options value can need more bytes and trigger enlarge.
     */
    private void setOptionsPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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
        // oldlen is measured from the bytes currently stored, not from the old value, so the
        // resize reflects exactly what occupies the slot.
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
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

    /**
     * Reads the name that follows id and options. It returns null when flag 0x40 of header byte 1
     * is set, and otherwise decodes a length-prefixed string that is either inline or stored as a
     * big string.
     */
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

        // Absence is decided by flag 0x40 alone. A present but empty name is decoded from a
        // zero-length range instead of returning null.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }

        pos = start;
        pos += (1 + 2);

        // Both earlier fields are skipped by their own stored lengths, so the name's position
        // depends on the actual id and options values.
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        assert pos < end;
        // Each string is a packed int length followed by that many bytes, and pos then moves past
        // the length's own encoding.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A non-empty payload whose first byte is 0 is an 8-byte big string id, and the text is
        // fetched from the session's big string store. A zero-length name never takes this path,
        // because stringend equals pos.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Read-checked form used inside this class; the protected Unprotected override exposes the
     * same value without the check.
     */
    private String getNameInternal() {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    @Override
    protected String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    /**
     * Replaces the name, handling four cases: absent to absent, absent to present, present to
     * absent, and present to present. In each case the field's bytes are resized to fit the new
     * value, and a separately stored big string is reused, created or deleted as the new length
     * requires.
     */
    private void setNameInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // get offset
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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

        // oldlen stays 0 when the field was absent, and offset$ stays 0 until the position is
        // known; a real field is never at 0, since it follows start and three header bytes.
        // wasBigString keeps the id of a big string the old value used.
        int oldlen = 0;
        int offset$ = 0;
        long wasBigString = 0;

        // An absent name has its flag cleared at once, with nothing read. If the new value is
        // null, the flag is set again straight after, so a null-to-null call leaves the slot
        // unchanged.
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
            // oldlen covers the length prefix plus the payload, which is the whole span resized or
            // removed below. For a big string the payload is the 8-byte id.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The old value is recognised as a big string by the same test the getter uses: a zero
            // first byte and a non-zero length.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        // Setting null marks the field absent and removes all of its bytes, so an absent name
        // occupies no space in the slot.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, offset$, oldlen);
            }
        } else {
            // offset$ is still 0 only if the field was absent. The position is then computed here,
            // after the flag was cleared, for the bytes enlarge will insert.
            if (offset$ == 0) {
                pos = start;
                pos += (1 + 2);

                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                offset$ = pos;
            }

            int len = Page.encodedLength(value);
            boolean bigString = false;

            // Example: with a page size of 4096 the limit is 512, so a string whose encoding takes
            // 600 bytes is stored elsewhere and the slot keeps only a length of 8 followed by its
            // 8-byte id.
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);

            // The new field size is the payload plus its packed length. If packedIntLen(5) is 1, a
            // 5-byte name needs 6 bytes, and replacing an 11-byte field shrinks the slot by 5.
            len += stringlengthlength;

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
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ")");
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
            // The length is written first; for a big string it is 8, the size of the id that
            // follows.
            packInt(data, offset$, stringlength);
            offset$ += stringlengthlength;
            // If the old and new values are both big, the lengths match, no resize happens, the id
            // bytes stay in place, and repackBigString rewrites the stored text under the old id.
            // If only the new value is big, packBigString stores the text, and its new id is
            // written through a freshly fetched read-write array.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), offset$, stringId);
                }
            } else {
                // If the new value is small but the old one was big, the separately stored text is
                // deleted first, and data is fetched again so that writeString goes through the
                // page's current read-write array.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, offset$, value);
            }
        }
    }

    /**
     * Write-checked override. The private Unprotected variant is what deserializeFields uses to
     * restore the name.
     */
    @Override
    protected void setNameInternal(String value) {
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    /**
     * Used during deserialization, where the document slot was just created by this object and no
     * authority check applies.
     */
    private void setNameInternalUnprotected(String value) {
        setNameInternalPrivate(value);
    }


	/**
	 * Reads the description, which follows the name. It returns null when flag 0x20 of header byte
	 * 1 is set; otherwise it skips id, options and, only if present, the name.
	 */
	private String getDescriptionPrivate() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		// follow a forwarded or copied object to its actual slot
		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		if ((data[start + 1] & 0x20) != 0)
			return null;

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		// The name is skipped only when present, by its prefix bytes plus its payload length. For
		// example, a 5-byte name with a 1-byte prefix moves fieldPos by 6.
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}

		assert fieldPos < end;
		int stringlength = unpackInt(data, fieldPos);
		fieldPos += packedIntLen(stringlength);
		int stringend = fieldPos + stringlength;
		assert fieldPos <= end;
		assert stringend <= end;

		// a leading zero byte marks a reference to a separately stored big string
		if (data[fieldPos] == 0 && stringend > fieldPos) {
			assert stringend - fieldPos == 8;
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		}

		// An inline description is decoded from the bytes between fieldPos and stringend.
		return Page.decodeString(data, fieldPos, stringend);

	}

	/**
	 * Public read with an authority check, delegating to the shared decoder.
	 */
	@Override
	public String getDescription() {
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private String getDescriptionUnprotected() {
		return getDescriptionPrivate();
	}

	/**
	 * Replaces the description, following the same absent/present and inline/big-string cases as
	 * setNameInternalPrivate, but with flag 0x20 and a position one optional field further on.
	 */
	private void setDescriptionPrivate(String value) {

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();

		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int valueOffset = 0;
		long wasBigString = 0;

		// An absent description only has its flag cleared, which leaves oldlen 0 and valueOffset
		// unset.
		if ((data[start + 1] & 0x20) != 0) {
			data[start + 1] &= ~0x20;
		}
		else {
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			valueOffset = fieldPos;

			assert valueOffset < end;
			int stringlength = unpackInt(data, valueOffset);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valueOffset + stringlengthlength;
			oldlen = stringlengthlength + stringlength;

			assert stringlength >= 0;
			assert stringstart <= end;

			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		// A null value restores the absence flag and removes the old bytes, then returns before
		// any position or length work.
		if (value == null) {
			data[start + 1] |= 0x20;
			if (oldlen != 0)
				shrinkObject(data, slot, valueOffset, oldlen);
			return;
		}

		// The position is computed here only when the field was absent. The name's presence flag
		// decides whether its bytes are skipped.
		if (valueOffset == 0) {
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			valueOffset = fieldPos;
		}

		int len = Page.encodedLength(value);
		boolean bigString = false;
		// strings larger than an eighth of a page are stored separately
		if (len > getPageSize() / 8) {
			bigString = true;
			len = 8;
		}
		int stringlength = len;
		int stringlengthlength = packedIntLen(stringlength);

		len += stringlengthlength;
		// Equal lengths skip both resize calls; the else branch enlarges only when the new field
		// is longer.
		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		}
		else {
			if (len > oldlen) {

				if (enlarge(data, slot, valueOffset, len - oldlen)) {

					int relative = valueOffset - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();

					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");

					if (data[start] <= -127) {

						long ps = (data[start] == -128) ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

						slotPage = getPageFromPS(ps);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					valueOffset = start + relative; // update pointer
				}
			}
		}

		packInt(data, valueOffset, stringlength);
		valueOffset += stringlengthlength;

		// The big string handling matches the name setter: reuse the old id, create a new one, or
		// delete the old text before an inline write.
		if (bigString) {

			if (wasBigString != 0) {
				repackBigString(getSession(), getOwnerId(), wasBigString,
						value);
			} else {
				long stringId = packBigString(getSession(), getOwnerId(),
						value);
				setBigStringId(slotPage.getDataReadWrite(), valueOffset,
						stringId);
			}
		} else {
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotPage.getDataReadWrite();
			}
			Page.writeString(data, valueOffset, value);
		}
	}

	@Override
	public void setDescription(String value) {
		checkWriteAuthority();
		setDescriptionPrivate(value);
	}

	private void setDescriptionUnprotected(String value) {
		setDescriptionPrivate(value);
	}

	/**
	 * Decodes the owner library reference that follows the two optional strings. A stored 0 gives
	 * null; any other value is a relative difference added to this handle's own page-and-slot
	 * value.
	 */
	private DomLibrary getOwnerDomLibraryPrivate() {

		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}
		// The description is skipped only when flag 0x20 is clear, so this mandatory field's
		// position moves as optional strings are added or removed.
		if ((data[start + 1] & 0x20) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // description
		}

		assert fieldPos < end;
		long rel = unpackLong(data, fieldPos);
		// A 0 here means no owner library. The field is mandatory and keeps its encoded bytes even
		// then, unlike the metadata and permissions references, which disappear when absent.
		if (rel == 0)
			return null;

		// Example: if getRelDiff turns the stored value into -3 and this handle's page-and-slot
		// value is 1000, the library handle is built for 997, split into page and slot by
		// getPageFromPS and getSlotFromPS.
		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomLibrary.newDomLibrary(idPage, idSlot);
	}

	/**
	 * Public read with an authority check, while the public Unprotected override skips it for
	 * internal traversal such as addAllReferences.
	 */
	public DomLibrary getOwnerDomLibrary() {
		checkReadAuthority();
		return getOwnerDomLibraryPrivate();
	}

	@Override
	public DomLibrary getOwnerDomLibraryUnprotected() {
		return getOwnerDomLibraryPrivate();
	}

	/**
	 * Stores a reference to the owner library as an encoded difference from this handle's
	 * page-and-slot value. Null is stored as 0, and the field is resized when the encoded
	 * difference needs a different number of bytes.
	 */
	private void setOwnerDomLibraryPrivate(DomLibrary value) {

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int valueOffset = 0;

		{
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			if ((data[start + 1] & 0x20) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // description
			}

			valueOffset = fieldPos;

		}

		assert valueOffset < end;
		oldlen = packedLongLen(data, valueOffset);

		long rel;
		if (value == null) {
			rel = 0;
		}
		else {
			long diff;
			// The difference is taken against this handle's own position, the same base the getter
			// adds it back to. The assert rules out a library at this handle's own position.
			diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			rel = getAbsDiff(diff);
		}

		// The encoded size depends on the difference, so pointing at a more distant library can
		// make the field grow and trigger enlarge.
		int len = packedLongLen(rel);

		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		}
		else {
			if (len > oldlen) {

				if (enlarge(data, slot, valueOffset, len - oldlen)) {

					int relative = valueOffset - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();

					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");

					if (data[start] <= -127) {

						long ps = (data[start] == -128) ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

						slotPage = getPageFromPS(ps);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					valueOffset = start + relative; // update pointer
				}
			}
		}

		packLong(data, valueOffset, rel);
	}

	@Override
	protected void setOwnerDomLibrary(DomLibrary value) {
		checkWriteAuthority();
		setOwnerDomLibraryPrivate(value);
	}

	public void setOwnerDomLibraryUnprotected(DomLibrary value) {
		setOwnerDomLibraryPrivate(value);
	}

	/**
	 * Same decoding as the owner library, one field further on. Position and count: the owner
	 * library reference is skipped by its packed length before this one is read.
	 */
	private DomLibrary getParentLibraryRefPrivate() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}
		if ((data[start + 1] & 0x20) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // description
		}
		// The owner library reference is skipped by its stored length alone; as a mandatory field
		// it is present whether or not it names a library.
		fieldPos += packedLongLen(data, fieldPos); // ownerLibraryref
		assert fieldPos < end;
		long rel = unpackLong(data, fieldPos);
		if (rel == 0)
			return null;

		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomLibrary.newDomLibrary(idPage, idSlot);
	}

	private DomLibrary getParentLibraryRef() {
		checkReadAuthority();
		return getParentLibraryRefPrivate();
	}

	@Override
	protected DomLibrary getParentLibraryRefUnprotected() {
		return getParentLibraryRefPrivate();
	}

	/**
	 * Writes the parent library reference with the same encoded-difference and resize steps as
	 * setOwnerDomLibraryPrivate, placed after the owner field.
	 */
	private void setParentLibraryRefPrivate(DomLibrary value) {

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();

		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int valueOffset = 0;

		{
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			if ((data[start + 1] & 0x20) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // description
			}
			fieldPos += packedLongLen(data, fieldPos); // ownerLibraryref

			valueOffset = fieldPos;
		}

		assert valueOffset < end;
		oldlen = packedLongLen(data, valueOffset);

		long rel;
		if (value == null) {
			rel = 0;
		}
		else {
			long diff;
			diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			rel = getAbsDiff(diff);
		}
		int len = packedLongLen(rel);

		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		}
		else {
			if (len > oldlen) {

				if (enlarge(data, slot, valueOffset, len - oldlen)) {

					int relative = valueOffset - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();

					slot = getSlot();

					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");

					if (data[start] <= -127) {

						long ps = (data[start] == -128) ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

						slotPage = getPageFromPS(ps);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					valueOffset = start + relative; // update pointer
				}
			}
		}
		packLong(data, valueOffset, rel);
	}

	@Override
	protected void setParentLibraryRef(DomLibrary value) {
		checkWriteAuthority();
		setParentLibraryRefPrivate(value);
	}

	private void setParentLibraryRefUnprotected(DomLibrary value) {
		setParentLibraryRefPrivate(value);
	}

	/**
	 * Decodes the child context reference stored right after the owner and parent library
	 * references. A stored 0 returns null.
	 */
	private DomLibraryChildContext getLibraryChildContextPrivate() {

		checkInterrupt();

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}
		if ((data[start + 1] & 0x20) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // description
		}
		fieldPos += packedLongLen(data, fieldPos); // ownerLibraryref
		fieldPos += packedLongLen(data, fieldPos); // parentLibraryref

		assert fieldPos < end;
		long rel = unpackLong(data, fieldPos);
		if (rel == 0)
			return null;

		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		// The handle is built by DomLibraryChildContext's own factory from the decoded page and
		// slot.
		return DomLibraryChildContext.newDomLibraryChildContext(idPage, idSlot);
	}

	private DomLibraryChildContext getLibraryChildContext() {
		checkReadAuthority();
		return getLibraryChildContextPrivate();
	}

	@Override
	protected DomLibraryChildContext getLibraryChildContextUnprotected() {
		return getLibraryChildContextPrivate();
	}

    /**
     * Writes the child context reference after the owner and parent references. It uses byte-cast
     * literals for the forward test but the same resize and re-resolve sequence as the other
     * reference setters.
     */
    private void setLibraryChildContextPrivate(DomLibraryChildContext value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            // (byte) 0x81 is -127 and (byte) 0x80 is -128, so this is the same forward test that
            // the other accessors write with negative literals.
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(data, valueOffset);

        long packed;
        if (value == null)
        {
            packed = 0L;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0L) : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        // The short-circuit && calls enlarge only when the field must grow. The re-resolve block
        // runs only when enlarge returns true.
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }

    /**
     * Sets the context object of this object.
     * @param value is the Context object of this object.
     */
    @Override
    protected void setLibraryChildContext(DomLibraryChildContext value) {
        // Write-checked override; the private Unprotected variant skips the check.
        checkWriteAuthority();
        setLibraryChildContextPrivate(value);
    }

    /**
     * Sets the context object of this object without the write authority check.
     * @param value is the Context object of this object.
     */
    private void setLibraryChildContextUnprotected(DomLibraryChildContext value) {
        // Skips the write authority check; no caller of this variant appears in this class.
        setLibraryChildContextPrivate(value);
    }

    /**
     * Gets the metadata of this object.
     * @return the Metadata object, or null if none is set.
     */
    private Metadata getMetadataInternalPrivate() {

        // Metadata follows the child context and is optional; flag 0x40 of header byte 2 marks it
        // absent. A present field is decoded without a zero check, so a null result comes only
        // from the flag.
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // null ?
        if ((data[start + 2] & 0x40) != 0)
            return null;

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        assert (pos < end);

        // The reference is decoded relative to this handle's page-and-slot value, even when the
        // slot bytes came from a forwarded location.
        long packed = unpackLong(data, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return Metadata.newMetadata(idpage, idslot);
    }

    /**
     * Gets the metadata of this object after checking read authority.
     * @return the Metadata object, or null if none is set.
     */
    @Override
    public Metadata getMetadataInternal() {
        // Public read with authority check; addAllReferences uses the private unchecked form.
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }

    /**
     * Gets the metadata of this object without the read authority check.
     * @return the Metadata object, or null if none is set.
     */
    private Metadata getMetadataInternalUnprotected() {
        return getMetadataInternalPrivate();
    }

    /**
     * Writes or removes the optional metadata reference. Setting null sets flag 0x40 of byte 2 and
     * removes the field's bytes. Setting a value clears the flag and inserts or resizes the packed
     * difference at the position after the child context.
     */
    private void setMetadataInternalPrivate(Metadata value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int valueOffset = 0;

        // Clearing the flag before the position is known is harmless here, because the metadata
        // flag only affects fields after the metadata itself.
        if ((data[start + 2] & 0x40) != 0)
        {
            // remove flag from storage
            data[start + 2] &= ~0x40;
        }
        else
        {
            // skip to the metadata field
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            valueOffset = pos;
            assert (valueOffset < end);
            oldlen = packedLongLen(data, valueOffset);
        }

        // A null metadata value leaves no bytes behind, which is why the permissions and later
        // skip steps test flag 0x40 before stepping over a metadata field.
        if (value == null)
        {
            // set flag
            data[start + 2] |= 0x40;
            if (oldlen != 0)
                shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }

        // ensure that valueOffset is set

        long diff = value.getPageAndSlot() - getPageAndSlot();
        // The assert rules out metadata at this handle's own position before the difference is
        // encoded.
        assert (diff != 0L) : diff;
        long packed = getAbsDiff(diff);

        // valueOffset is 0 only when the field was absent, and then it is placed after the child
        // context with the same skip sequence the getter uses.
        if (valueOffset == 0)
        {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            valueOffset = pos;
        }

        // oldlen is 0 for a newly added field, so enlarge is asked for the full encoded length.
        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }

    /**
     * Sets the metadata of this object after checking write authority.
     * @param value is the Metadata object, or null to remove it.
     */
    @Override
    public void setMetadataInternal(Metadata value) {
        // Public write with authority check. Deserialization uses setMetadataInternalUnprotected
        // once the nested metadata object has been read.
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }

    /**
     * Sets the metadata of this object without the write authority check.
     * @param value is the Metadata object, or null to remove it.
     */
    private void setMetadataInternalUnprotected(Metadata value) {
        // Called from the metadata deserialization continuation after the nested Metadata object
        // has been filled.
        setMetadataInternalPrivate(value);
    }

    /**
     * Decodes the optional permissions reference, which follows metadata. Flag 0x20 of header byte
     * 2 marks it absent, and the metadata field is skipped only when its own flag 0x40 is clear.
     */
    private ShortMapEntry getPermissionsInternalPrivate() {

        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // null ?
        if ((data[start + 2] & 0x20) != 0)
            return null;

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        // The skip depends on metadata being present; an absent metadata field contributes zero
        // bytes.
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos); // skip metadata
        assert (pos < end);

        long packed = unpackLong(data, pos);

        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        // ShortMapEntry.of builds the permissions handle for the decoded page and slot.
        return ShortMapEntry.of(idpage, idslot);
    }

    /**
     * Read-checked form used inside this class.
     */
    private ShortMapEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    /**
     * Unchecked access, used by addAllReferences when collecting references.
     */
    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        return getPermissionsInternalPrivate();
    }

    /**
     * Writes or removes the optional permissions reference. It follows the metadata setter's
     * pattern with flag 0x20 of byte 2 and a position that skips metadata only when present.
     */
    private void setPermissionsInternalPrivate(ShortMapEntry value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int valueOffset = 0;

        // As with metadata, the flag is cleared before positions are computed; that is safe
        // because permissions is not among the fields skipped on the way to itself.
        if ((data[start + 2] & 0x20) != 0)
        {
            // remove flag from storage
            data[start + 2] &= ~0x20;
        }
        else
        {
            // skip to the permissions field
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0)
                pos += packedLongLen(data, pos);

            valueOffset = pos;
            assert (valueOffset < end);
            oldlen = packedLongLen(data, valueOffset);
        }

        // Null sets the flag and removes every byte of the old reference, returning before any
        // encoding work.
        if (value == null)
        {
            // set flag
            data[start + 2] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }

        // ensure that valueOffset is set

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0L) : diff;
        long packed = getAbsDiff(diff);

        // For a newly added permissions field, the position is computed after clearing the flag,
        // which does not affect this offset.
        if (valueOffset == 0)
        {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0)
                pos += packedLongLen(data, pos);

            valueOffset = pos;
        }

        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }

    /**
     * Write-checked form used inside this class.
     */
    private void setPermissionsInternal(ShortMapEntry value) {
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }

    /**
     * Deserialization calls this after the nested permissions object has been read.
     */
    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
        setPermissionsInternalPrivate(value);
    }

    /**
     * Decodes the name base reference, which is mandatory and sits after the optional metadata and
     * permissions fields. A stored 0 returns null.
     */
    private Namebase getNameBaseInternalPrivate() {

        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos); // skip metadata
        // Both optional references are skipped only when present, so the name base's offset shifts
        // as they are added or removed.
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos); // skip permissions
        assert (pos < end);

        long packed = unpackLong(data, pos);
        // Unlike metadata and permissions, the name base has no absence flag, so its emptiness is
        // encoded as 0.
        if (packed == 0L)
            return null;

        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        // Namebase.newNamebase builds the handle for the decoded page and slot.
        return Namebase.newNamebase(idpage, idslot);
    }

    /**
     * Read-checked form used inside this class.
     */
    private Namebase getNameBaseInternal() {
        checkReadAuthority();
        return getNameBaseInternalPrivate();
    }

    /**
     * Unchecked override used by addAllReferences.
     */
    @Override
    protected Namebase getNameBaseInternalUnprotected() {
        return getNameBaseInternalPrivate();
    }

    /**
     * Writes the name base reference, storing null as 0. The field keeps at least its encoded
     * zero, and shrink or enlarge runs only when the encoded length changes.
     */
    private void setNameBaseInternalPrivate(Namebase value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int valueOffset = 0;

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos); // skip metadata
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos); // skip permissions

        valueOffset = pos;
        assert (valueOffset < end);
        oldlen = packedLongLen(data, valueOffset);

        // Null is stored as 0 instead of setting a flag, so the field never disappears from the
        // slot.
        long packed;
        if (value == null)
        {
            packed = 0L;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0L) : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }
	/**
	 * Write-checked override; deserialization does not restore the name base, since it is not
	 * serialized.
	 */
	@Override
	protected void setNameBaseInternal(Namebase value) {
		checkWriteAuthority();
		setNameBaseInternalPrivate(value);
	}

	/**
	 * Unchecked variant of the name base write.
	 */
	private void setNameBaseInternalUnprotected(Namebase value) {
		setNameBaseInternalPrivate(value);
	}

	/**
	 * Decodes the first child node reference, which follows the name base. A stored 0 returns
	 * null, and any other value becomes a DomNode handle.
	 */
	private DomNode getFirstChildRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		// follow a forwarded object to its actual location
		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the first child reference
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		// This step skips the name base, the last mandatory field before the first child.
		pos += packedLongLen(data, pos);
		assert pos < end;
		long value = unpackLong(data, pos);

		if (value == 0L) {
			return null;
		}

		long newdiff = getRelDiff(value);
		long oid = getPageAndSlot() + newdiff;
		Page otherPage = getPageFromPS(oid);
		int otherSlot = getSlotFromPS(oid);
		// DomNode.newDomNode builds the node handle, so the result's concrete type is decided by
		// that factory.
		return DomNode.newDomNode(otherPage, otherSlot);
	}

	/**
	 * Read-checked access to the first child reference.
	 */
	protected DomNode getFirstChildRef(
	) {
		checkReadAuthority();
		return getFirstChildRefPrivate();
	}

	/**
	 * Unchecked form used by addAllReferences.
	 */
	private DomNode getFirstChildRefUnprotected() {
		return getFirstChildRefPrivate();
	}

	/**
	 * Writes the first child reference with the encoded-difference scheme. Null is stored as 0,
	 * and the field is resized only when the packed length changes.
	 */
	private void setFirstChildRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldSize = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldSize = packedLongLen(data, fieldPos);
		long slotdiff;
		if (value == null) {
			slotdiff = 0L;
		}
		else {
			long newdiff = value.getPageAndSlot() - getPageAndSlot();
			assert newdiff != 0L : newdiff;
			slotdiff = getAbsDiff(newdiff);
		}
		// Comparing newSize with oldSize decides between shrink, enlarge or a plain overwrite;
		// equal sizes touch nothing but the field bytes.
		int newSize = packedLongLen(slotdiff);
		if (newSize < oldSize) {
			shrinkObject(data, slot, fieldPos, oldSize - newSize);
		}
		else if (newSize > oldSize && enlarge(data, slot, fieldPos, newSize - oldSize)) {
			// the object was moved; locate it again
			int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			if (data[start] <= -127) {
				long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, slotdiff);
	}

	/**
	 * Write-checked entry point for the first child reference.
	 */
	protected void setFirstChildRef(
		DomNode value
	) {
		checkWriteAuthority();
		setFirstChildRefPrivate(value);
	}

	/**
	 * Unchecked variant of the first child write.
	 */
	private void setFirstChildRefUnprotected(DomNode value) {
		setFirstChildRefPrivate(value);
	}

	/**
	 * Decodes the last child node reference, which follows the first child reference.
	 */
	private DomNode getLastChildRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		// These two steps skip the name base and the first child to reach the last child.
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long value = unpackLong(data, pos);

		if (value == 0L) {
			return null;
		}

		long newdiff = getRelDiff(value);
		long oid = getPageAndSlot() + newdiff;
		Page otherPage = getPageFromPS(oid);
		int otherSlot = getSlotFromPS(oid);
		return DomNode.newDomNode(otherPage, otherSlot);
	}

	/**
	 * Read-checked access to the last child reference.
	 */
	protected DomNode getLastChildRef(
	) {
		checkReadAuthority();
		return getLastChildRefPrivate();
	}

	/**
	 * Unchecked form used by addAllReferences.
	 */
	private DomNode getLastChildRefUnprotected() {
		return getLastChildRefPrivate();
	}

	/**
	 * Writes the last child reference, storing null as 0 and resizing when the encoded difference
	 * changes length.
	 */
	private void setLastChildRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldSize = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldSize = packedLongLen(data, fieldPos);
		long slotdiff;
		if (value == null) {
			slotdiff = 0L;
		}
		else {
			long newdiff = value.getPageAndSlot() - getPageAndSlot();
			assert newdiff != 0L : newdiff;
			slotdiff = getAbsDiff(newdiff);
		}
		int newSize = packedLongLen(slotdiff);
		if (newSize < oldSize) {
			shrinkObject(data, slot, fieldPos, oldSize - newSize);
		}
		else if (newSize > oldSize && enlarge(data, slot, fieldPos, newSize - oldSize)) {
			int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			if (data[start] <= -127) {
				long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, slotdiff);
	}

	protected void setLastChildRef(
		DomNode value
	) {
		checkWriteAuthority();
		setLastChildRefPrivate(value);
	}

	private void setLastChildRefUnprotected(DomNode value) {
		setLastChildRefPrivate(value);
	}

	/**
	 * Decodes the index list head, the last of the four mandatory references after permissions. A
	 * stored 0 returns null.
	 */
	private IndexListNode getIndexListHeadPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The three skips pass the name base, first child and last child references.
		pos += packedLongLen(data, pos);
		assert pos < end;
		long value = unpackLong(data, pos);

		if (value == 0L) {
			return null;
		}

		long newdiff = getRelDiff(value);
		long oid = getPageAndSlot() + newdiff;
		Page otherPage = getPageFromPS(oid);
		int otherSlot = getSlotFromPS(oid);
		// IndexListNode.newIndexListNode builds the head handle for the decoded page and slot.
		return IndexListNode.newIndexListNode(otherPage, otherSlot);
	}

	/**
	 * Public read with authority check.
	 */
	@Override
	public IndexListNode getIndexListHead(
	) {
		checkReadAuthority();
		return getIndexListHeadPrivate();
	}

	/**
	 * Unchecked read used by addAllReferences.
	 */
	private IndexListNode getIndexListHeadUnprotected() {
		return getIndexListHeadPrivate();
	}

	/**
	 * Writes the index list head reference with the shared encoded-difference and resize sequence.
	 */
	private void setIndexListHeadPrivate(IndexListNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldSize = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldSize = packedLongLen(data, fieldPos);
		long slotdiff;
		if (value == null) {
			slotdiff = 0L;
		}
		else {
			long newdiff = value.getPageAndSlot() - getPageAndSlot();
			assert newdiff != 0L : newdiff;
			slotdiff = getAbsDiff(newdiff);
		}
		int newSize = packedLongLen(slotdiff);
		if (newSize < oldSize) {
			shrinkObject(data, slot, fieldPos, oldSize - newSize);
		}
		else if (newSize > oldSize && enlarge(data, slot, fieldPos, newSize - oldSize)) {
			int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			if (data[start] <= -127) {
				long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, slotdiff);
	}

	/**
	 * Public write with authority check. Deserialization restores the head through the private
	 * unchecked form.
	 */
	@Override
	public void setIndexListHead(
		IndexListNode value
	) {
		checkWriteAuthority();
		setIndexListHeadPrivate(value);
	}

	/**
	 * Called from the index list head continuation once the nested node has been read.
	 */
	private void setIndexListHeadUnprotected(IndexListNode value) {
		setIndexListHeadPrivate(value);
	}

	/**
	 * Reads the optional encoding string after the index list head. It returns null when flag 0x80
	 * of header byte 1 is set.
	 */
	private String getEncodingPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// 0x80 of byte 1 is the encoding's absence flag; when set, the field takes no bytes.
		if ((data[start + 1] & 0x80) != 0) {
			return null;
		}
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		// These four skips pass the name base, first child, last child and index list head
		// references.
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		// The encoding uses the same length-prefixed layout as the other strings, including the
		// 8-byte big string id case.
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		final int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		String value;
		if (data[pos] == 0 && stringend > pos) {
			assert (stringend - pos) == 8;
			// an 8-byte value starting with 0 refers to a big string stored elsewhere
			long stringId = getBigStringId(data, pos);
			value = unpackBigString(getSession(), stringId);
		} else {
			value = Page.decodeString(data, pos, stringend);
		}
		return value;
	}

	/**
	 * Public read with authority check.
	 */
	@Override
	public String getEncoding() {
		checkReadAuthority();
		return getEncodingPrivate();
	}

	/**
	 * Unchecked form for internal use.
	 */
	private String getEncodingUnprotected() {
		return getEncodingPrivate();
	}

    /**
     * Replaces the optional encoding string, using flag 0x80 of byte 1, with the same resize and
     * big-string steps as the name setter.
     */
    private void setEncodingPrivate(String value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        // An absent encoding only has its flag cleared; the field is created through enlarge
        // later.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        }
        else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x20) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = unpackInt(data, valueOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }

        }
        if (value == null) {
            // set noValue flag
            data[start + 1] |= 0x80;
            if (oldlen != 0)
                // remove prior encoding by deallocating prior value
                shrinkObject(data, slot, valueOffset, oldlen);
        }
        else {
            if (valueOffset == 0) {
                // compute offset to string
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x40) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x20) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // The big string threshold is an eighth of the page size, the same rule as for name
            // and description.
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                // still fits in prior space; release diff
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen) {
                // try to enlarge existing room
                if (enlarge(data, slot, valueOffset, len - oldlen)) {
                    // Save this stuff over the enlarge action, may
                    // have lead to a new allocation whereby all
                    // pointers are reset to their original values.
                    int relative = valueOffset - start;
                    page = getPage();
                    data = page.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        page = getPageFromPS(refps);
                        data = page.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            }
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            // If the old value was also big, lengths match and no resize occurred, so only the
            // stored text behind the old id is replaced.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(page.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else {
                // out with the old (big string)
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = page.getDataReadWrite(); // In case deleteBigString
                    // gave us a new page...
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    /**
     * Public write with authority check.
     */
    public void setEncoding(String value) {
        checkWriteAuthority();
        setEncodingPrivate(value);
    }

    /**
     * Used by deserialization to restore the encoding.
     */
    private void setEncodingUnprotected(String value) {
        setEncodingPrivate(value);
    }

    /**
     * Reads the configuration settings int, which follows the optional encoding string.
     */
    private int getConfigurationSettingsPrivate() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // skip the encoding string when present
        if ((data[start + 1] & 0x80) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        // The encoding is skipped only when flag 0x80 is clear, so this int sits right after the
        // index list head when no encoding is stored.
        assert pos < end;
        // Configuration settings are a packed int, so their byte count depends on the value, as
        // with options.
        return unpackInt(data, pos);
    }

    /**
     * Public read with authority check.
     */
    public int getConfigurationSettings() {
        checkReadAuthority();
        return getConfigurationSettingsPrivate();
    }

    /**
     * Unchecked form for internal use.
     */
    private int getConfigurationSettingsUnprotected() {
        return getConfigurationSettingsPrivate();
    }

    /**
     * Rewrites the configuration settings int, resizing only when its packed length changes.
     */
    private void setConfigurationSettingsPrivate(int value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;

        // compute offset to settings int
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        valueOffset = pos;

        assert valueOffset < end;
        oldlen = packedIntLen(data, valueOffset);

        // Example: replacing a value whose packed form takes 1 byte with one taking 2 makes
        // enlarge insert 1 byte at valueOffset.
        int len = packedIntLen(value);
        if (len < oldlen) {
            // still fits in prior space; release diff
            shrinkObject(data, slot, valueOffset, oldlen - len);
        }
        else if (len > oldlen) {
            // try to enlarge existing room
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // Save this stuff over the enlarge action, may
                // have lead to a new allocation whereby all
                // pointers are reset to their original values.
                int relative = valueOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                            + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        packInt(data, valueOffset, value);
    }

    /**
     * Set the configuration settings.
     * 
     * @see #getConfigurationSettings()
     */
    protected void setConfigurationSettings(int value) {
        // Write-checked entry point.
        checkWriteAuthority();
        setConfigurationSettingsPrivate(value);
    }

    /**
     * Used by deserialization to restore the settings value.
     */
    private void setConfigurationSettingsUnprotected(int value) {
        setConfigurationSettingsPrivate(value);
    }

    /**
     * Reads the optional schema location string after the configuration int. It returns null when
     * flag 0x10 of header byte 1 is set.
     */
    private String getSchemaLocationInternalPrivate() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // 0x10 of byte 1 is the schema location's absence flag.
        if ((data[start + 1] & 0x10) != 0)
            return null;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        // The configuration int is skipped by its stored packed length before the string's length
        // prefix is read.
        pos += packedIntLen(data, pos);
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Read-checked access.
     */
    protected String getSchemaLocationInternal() {
        checkReadAuthority();
        return getSchemaLocationInternalPrivate();
    }

    /**
     * Unchecked variant.
     */
    private String getSchemaLocationInternalUnprotected() {
        return getSchemaLocationInternalPrivate();
    }

    /**
     * Replaces the optional schema location string, using flag 0x10 of byte 1, with the shared
     * resize and big-string handling.
     */
    private void setSchemaLocationInternalPrivate(String value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        // An absent value only clears the flag here; the bytes are inserted by enlarge once the
        // new length is known.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        }
        else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x20) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            // The configuration int is always present, so it is skipped unconditionally.
            pos += packedIntLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = unpackInt(data, valueOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // set noValue flag
            data[start + 1] |= 0x10;
            if (oldlen != 0)
                // remove prior schema location by deallocating prior value
                shrinkObject(data, slot, valueOffset, oldlen);
        }
        else {
            if (valueOffset == 0) {
                // compute offset to string
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x40) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x20) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                valueOffset = pos;
            }
            // The encoded length decides between an inline string and an 8-byte big string id.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                // still fits in prior space; release diff
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen) {
                // try to enlarge existing room
                if (enlarge(data, slot, valueOffset, len - oldlen)) {
                    // Save this stuff over the enlarge action, may
                    // have lead to a new allocation whereby all
                    // pointers are reset to their original values.
                    int relative = valueOffset - start;
                    page = getPage();
                    data = page.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        page = getPageFromPS(refps);
                        data = page.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            }
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(page.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else {
                // out with the old (big string)
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = page.getDataReadWrite(); // In case deleteBigString
                    // gave us a new page...
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    /**
     * Write-checked entry point.
     */
    protected void setSchemaLocationInternal(String value) {
        checkWriteAuthority();
        setSchemaLocationInternalPrivate(value);
    }

    /**
     * Used by deserialization.
     */
    private void setSchemaLocationInternalUnprotected(String value) {
        setSchemaLocationInternalPrivate(value);
    }

    /**
     * This is the implementation of {@link #getSchemaIdInternal}.
     */
    private String getSchemaIdInternalPrivate() {
        // Reads the optional schema id, which follows the schema location. It returns null when
        // flag 0x08 of header byte 1 is set.
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        // Flag 0x08 of byte 1 marks the schema id absent.
        if ((data[start + 1] & 8) != 0)
            return null;

        // skip the fields stored before the schema id
        int o;
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);
        // This step skips the configuration settings int.
        o += packedIntLen(data, o);

        // The schema location is skipped by its prefix plus its payload length only when present.
        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        assert o < end;

        // The schema id uses the same length-prefixed, big-string-aware layout.
        int stringlength = unpackInt(data, o);
        o += packedIntLen(stringlength);
        int stringend = o + stringlength;
        assert o <= end;

        assert stringend <= end;

        // a leading zero byte marks a string kept in the big string store
        if (data[o] == 0 && stringend > o) {
            assert stringend - o == 8;
            long stringId = getBigStringId(data, o);
            return unpackBigString(getSession(), stringId);
        }
        else {
            String s = Page.decodeString(data, o, stringend);

            return s;
        }
    }

    /**
     * Gets the schema id of this document,
     * or returns <code>null</code> if document has no schema.
     *
     */
    protected String getSchemaIdInternal() {
        // Read-checked access.
        this.checkReadAuthority();
        return this.getSchemaIdInternalPrivate();
    }

    /**
     * Unchecked variant.
     */
    private String getSchemaIdInternalUnprotected() {
        return this.getSchemaIdInternalPrivate();
    }

    /**
     * This is the actual implementation of
     * {@link #setSchemaIdInternal}.
     */
    private void setSchemaIdInternalPrivate(String value) {
        // Replaces the optional schema id string, with flag 0x08 of byte 1 and a position after
        // the optional schema location.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        int o;

        int oldlen = 0;
        // fo plays the role of offset$ in the other string setters: 0 until the field position is
        // known.
        int fo = 0;
        long wasBigString = 0;
        // An absent schema id only has its flag cleared.
        if ((data[start + 1] & 8) != 0) {

            data[start + 1] &= ~8;
        } else {
            // skip the fields stored before the schema id
            o = start;
            o += 3;

            o += packedLongLen(data, o);

            o += packedIntLen(data, o);
            if ((data[start + 1] & 0x40) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            if ((data[start + 1] & 0x20) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);

            if ((data[start + 2] & 0x40) == 0)
                o += packedLongLen(data, o);

            if ((data[start + 2] & 0x20) == 0)
                o += packedLongLen(data, o);

            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);

            if ((data[start + 1] & 0x80) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            o += packedIntLen(data, o);

            if ((data[start + 1] & 0x10) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            fo = o;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;

            assert stringstart <= end;

            if (data[stringstart] == 0 &&
                stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null value sets flag 0x08 again and removes all old bytes of the field.
        if (value == null) {
            data[start + 1] |= 8;

            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // The position is computed here only when the field was absent before this call.
            if (fo == 0) {
                // skip the fields stored before the schema id
                o = start;
                o += 3;

                o += packedLongLen(data, o);

                o += packedIntLen(data, o);
                if ((data[start + 1] & 0x40) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                if ((data[start + 1] & 0x20) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);

                if ((data[start + 2] & 0x40) == 0)
                    o += packedLongLen(data, o);

                if ((data[start + 2] & 0x20) == 0)
                    o += packedLongLen(data, o);

                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);

                if ((data[start + 1] & 0x80) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                o += packedIntLen(data, o);

                if ((data[start + 1] & 0x10) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                fo = o;
            }

            int len = Page.encodedLength(value);
            boolean bigString = false;
            // long strings go to the big string store; only their id is kept here
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            // Equal lengths skip both resize calls, leaving the bytes to be overwritten in place.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    // the object was relocated: look it up again
                    int relative = fo - start;

                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                 getClass().getName() + "(" +
                                                 getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else {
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

                    fo = start + relative;
                }
            }

            // The length is written before the payload; for a big string it is 8.
            packInt(data, fo, stringlength);

            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(),
                                    wasBigString, value);
                }
                else {
                    // set string id as string
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Sets the schema id of this document.
     *
     */
    protected void setSchemaIdInternal(String value) {
        // Write-checked entry point.
        this.checkWriteAuthority();
        this.setSchemaIdInternalPrivate(value);
    }

    /**
     * Used by deserialization.
     */
    private void setSchemaIdInternalUnprotected(String value) {
        this.setSchemaIdInternalPrivate(value);
    }

    /**
     * This is the implementation of {@link #getVersionInternal}.
     */
    private Version getVersionInternalPrivate()
    {
        // Decodes the version reference, which follows the optional schema id. A stored 0 returns
        // null.
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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


        // skip the fields stored before the version
        int o;
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // schema id
        if ((data[start + 1] & 8) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        assert o < end;

        // The version is a mandatory reference, so emptiness is encoded as 0 rather than by a
        // flag.
        long encodedDiff = unpackLong(data, o);

        if (encodedDiff == 0)
            return null;

        long diff = getRelDiff(encodedDiff);
        long id = getPageAndSlot() + diff;

        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        // Version.newVersion builds the handle for the decoded page and slot.
        return Version.newVersion(idpage, idslot);
    }

    /**
     * Returns the version of this object if this object is versioned, or
     * <code>null</code> if it isn't.
     *
     */
    @Override
    public Version getVersionInternal() {
        // Public read with authority check.
        this.checkReadAuthority();
        return this.getVersionInternalPrivate();
    }

    /**
     * Unchecked variant used by addAllReferences.
     */
    private Version getVersionInternalUnprotected() {
        return this.getVersionInternalPrivate();
    }

    /**
     * This is the actual implementation of {@link #setVersionInternal}.
     */
    private void setVersionInternalPrivate(Version value) {
        // Writes the version reference as an encoded difference, with null stored as 0, resizing
        // when the packed length changes.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        int o;

        int oldlen = 0;
        int fo = 0;

        // skip the fields stored before the version
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // schema id
        if ((data[start + 1] & 8) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        fo = o;
        assert fo < end;
        oldlen = packedLongLen(data, fo);

        // The difference is against this handle's page-and-slot value, matching the base the
        // getter adds it back to.
        long encodedDiff;
        if (value == null) {
            encodedDiff = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;

            encodedDiff = getAbsDiff(diff);
        }

        // The new encoded length is compared with the stored one to decide whether the slot must
        // shrink or grow.
        int len = packedLongLen(encodedDiff);

        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // the object was relocated: look it up again
                int relative = fo - start;

                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);

                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                                             getClass().getName() + "(" +
                                             getPageid() + ", " + getSlot() + ")");

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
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

                fo = start + relative;
            }
        }

        packLong(data, fo, encodedDiff);
    }

    /**
     * Sets the version id of this document.
     *
     */
    @Override
    protected void setVersionInternal(Version value) {
        // Write-checked override.
        this.checkWriteAuthority();
        this.setVersionInternalPrivate(value);
    }

    /**
     * Sets the version id of this document without checking write authority.
     *
     */
    @Override
    public void setVersionInternalUnprotected(Version value) {
        // Public unchecked write of the version reference.
        this.setVersionInternalPrivate(value);
    }

    /**
     * This is the implementation of {@link #getInputEncodingInternal}.
     */
    private String getInputEncodingInternalPrivate() {
        // Reads the optional input encoding string, which follows the version reference. It
        // returns null when flag 0x80 of header byte 2 is set.
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        // Flag 0x80 of byte 2 marks the input encoding absent.
        if ((data[start + 2] & 0x80) != 0)
            return null;

        // skip the fields stored before the input encoding
        int o;
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // schema id
        if ((data[start + 1] & 8) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // version
        o += packedLongLen(data, o);

        // Asserts that the field starts inside the slot before its length is read.
        assert o < end;

        // The input encoding uses the same length-prefixed, big-string-aware layout.
        int stringlength = unpackInt(data, o);
        o += packedIntLen(stringlength);
        int stringend = o + stringlength;
        assert o <= end;

        assert stringend <= end;

        // a leading zero byte marks a string kept in the big string store
        if (data[o] == 0 && stringend > o) {
            assert stringend - o == 8;
            long stringId = getBigStringId(data, o);

            return unpackBigString(getSession(), stringId);
        }
        else {
            return Page.decodeString(data, o, stringend);

        }
    }

    /**
     * Gets the input encoding of this document.
     */
    protected String getInputEncodingInternal() {
        // Read-checked access.
        this.checkReadAuthority();
        return this.getInputEncodingInternalPrivate();
    }

    /**
     * Gets the input encoding of this document without checking read authority.
     */
    private String getInputEncodingInternalUnprotected() {
        // Unchecked variant.
        return this.getInputEncodingInternalPrivate();
    }
    /**
     * The internal setInputEncoding method without the authority check.
     * 
     * @param value New value for 'inputEncoding' (String).
     */
    private void setInputEncodingInternalPrivate(String value) {
        // Replaces the optional input encoding string, with flag 0x80 of byte 2 and a position
        // after the version reference.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            // the object has been forwarded to another slot
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOff = 0;
        long wasBigString = 0L;
        // An absent value only clears its flag here.
        if ((data[start + 2] & 0x80) != 0) { // the current value is 'null'
            data[start + 2] = (byte)(data[start + 2] & ~0x80);
        } else {
            // skip the fields in front of 'inputEncoding'
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            // valueOff is now at 'inputEncoding'
            valueOff = pos;
            // check that the value is not 'null'
            assert valueOff < end;
            int stringlength = unpackInt(data, valueOff);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOff + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                // Remember the old value:
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null value sets flag 0x80 of byte 2 and removes all old bytes of the field.
        if (value == null) {
            data[start + 2] = (byte)(data[start + 2] | 0x80);
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOff, oldlen);
            }
        } else {
            if (valueOff == 0) {
                // skip the fields in front of 'inputEncoding'
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                // valueOff is now at 'inputEncoding'
                valueOff = pos;
            }
            // The encoded length decides between an inline string and a big string id.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                // shrink the field
                shrinkObject(data, slot, valueOff, (oldlen - len));
            } else if (len > oldlen) {
                // enlarge the field
                if (enlarge(data, slot, valueOff, (len - oldlen))) {
                    int relative = valueOff - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data,
                                                                                                    start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOff = start + relative;
                }
            }
            // The length prefix is written first; the payload goes after it.
            packInt(data, valueOff, stringlength);
            valueOff += stringlengthlength;
            if (bigString) {
                // pack a 'bigString'
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOff, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // if it used to be a bigstring, delete it
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOff, value);
            }
        }
    }

    /**
     * The internal setInputEncoding method.
     * 
     * @param value New value for 'inputEncoding' (String).
     */
    protected void setInputEncodingInternal(String value) {
        // Write-checked entry point.
        checkWriteAuthority();
        setInputEncodingInternalPrivate(value);
    }

    /**
     * The internal setInputEncoding method without the authority check.
     * 
     * @param value New value for 'inputEncoding' (String).
     */
    private void setInputEncodingInternalUnprotected(String value) {
        // Used by deserialization.
        setInputEncodingInternalPrivate(value);
    }

    /**
     * The internal getDocumentUri method without the authority check.
     * 
     * @return Current value of 'documentUri' (String).
     */
    private String getDocumentUriInternalPrivate() {
        // Reads the optional document URI. It returns null when flag 0x10 of header byte 2 is set.
        // Otherwise it takes the bytes from its position to the slot end, with no length prefix.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x10 of byte 2 marks the document URI absent.
        if ((data[start + 2] & 0x10) != 0) { // the current value is 'null'
            return null;
        }
        // skip the fields in front of 'documentUri'
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        // The input encoding is skipped only when its flag 0x80 of byte 2 is clear.
        if ((data[start + 2] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip
                                                                                                  // 'inputEncoding'
        // 'documentUri' is in pos..end now:
        int stringend = end;
        // Example: a URI that starts at offset 120 of a slot ending at 150 is 30 bytes long.
        assert pos <= end;
        assert stringend <= end;
        // A URI spanning exactly 8 bytes whose first byte is 0 is treated as a big string id.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * The internal getDocumentUri method.
     * 
     * @return Current value of 'documentUri' (String).
     */
    protected String getDocumentUriInternal() {
        // Read-checked access.
        checkReadAuthority();
        return getDocumentUriInternalPrivate();
    }

    /**
     * The internal getDocumentUri method without the authority check.
     * 
     * @return Current value of 'documentUri' (String).
     */
    private String getDocumentUriInternalUnprotected() {
        // Unchecked variant.
        return getDocumentUriInternalPrivate();
    }

    /**
     * The internal setDocumentUri method without the authority check.
     * 
     * @param value New value for 'documentUri' (String).
     */
    private void setDocumentUriInternalPrivate(String value) {
        // Replaces the optional document URI. The field has no length prefix, so its old size is
        // end - valueOff, and the new size is just the encoded length, or 8 for a big string.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOff = 0;
        long wasBigString = 0L;
        // An absent URI only has its flag cleared here.
        if ((data[start + 2] & 0x10) != 0) { // the current value is 'null'
            data[start + 2] = (byte)(data[start + 2] & ~0x10);
        } else {
            // skip the fields in front of 'documentUri'
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip
                                                                                                      // 'inputEncoding'
            // valueOff is now at 'documentUri'
            valueOff = pos;
            // oldlen is the whole remainder of the slot, since the URI is the last field.
            int stringlength = end - valueOff;
            int stringstart = valueOff;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                // Remember the old value:
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null value sets flag 0x10 of byte 2 and removes the remaining bytes of the slot.
        if (value == null) {
            data[start + 2] = (byte)(data[start + 2] | 0x10);
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOff, oldlen);
            }
        } else {
            if (valueOff == 0) {
                // skip the fields in front of 'documentUri'
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip
                                                                                                          // 'inputEncoding'
                // valueOff is now at 'documentUri'
                valueOff = pos;
            }
            // The URI has no length prefix, so the new size is the payload length alone.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            // Equal lengths skip both resize calls, leaving the bytes to be overwritten in place.
            if (len < oldlen) {
                // shrink the field
                shrinkObject(data, slot, valueOff, (oldlen - len));
            } else if (len > oldlen) {
                // enlarge the field
                if (enlarge(data, slot, valueOff, (len - oldlen))) {
                    int relative = valueOff - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data,
                                                                                                    start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOff = start + relative;
                }
            }
            // The same big string handling applies as for the length-prefixed string fields.
            if (bigString) {
                // pack a 'bigString'
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOff, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // if it used to be a bigstring, delete it
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valueOff, value);
            }
        }
    }

    /**
     * The internal setDocumentUri method.
     * 
     * @param value New value for 'documentUri' (String).
     */
    protected void setDocumentUriInternal(String value) {
        // Write-checked entry point.
        checkWriteAuthority();
        setDocumentUriInternalPrivate(value);
    }

    /**
     * The internal setDocumentUri method without the authority check.
     * 
     * @param value New value for 'documentUri' (String).
     */
    private void setDocumentUriInternalUnprotected(String value) {
        // Used by deserialization.
        setDocumentUriInternalPrivate(value);
    }

    // ----------------------------------------------------------
    // internals
    // ----------------------------------------------------------

    @Override
	public DomDocument cloneObjectTo(Session session) {
        // Flushes the original page, loads the page with the same id in the target session, and
        // wraps the same slot number there.
        Page origPage = getPage();
        // The flush happens before the target session fetches the page by id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The clone keeps the original's slot number.
        return new DomDocument(clonePage, getSlot());
    }

    /**
     * Writes the document to the stream in slot order. The segment id comes first and the header
     * bytes next. Nested metadata, permissions and index list objects are handled by continuation
     * steps pushed onto the stack.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // The segment id comes first, so deserializeFields can resolve the segment before
        // allocating a page.
        serializer.writeString(getSegmentRef().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // the three header bytes
        int tag0 = data[pos];
        // All three header bytes are written raw, including byte 0 with the type and node type.
        serializer.writeByte((byte)tag0);
        pos++;
        int tag1 = data[pos];
        serializer.writeByte((byte)tag1);
        pos++;
        int tag2 = data[pos];
        serializer.writeByte((byte)tag2);
        pos++;
        assert pos < end;
        // The id and options are copied as raw packed bytes, so the stream carries the slot's
        // variable-length encoding.
        int len = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, len);
        pos += len;
        assert pos < end;
        int len1 = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len1);
        pos += len1;
        // Name and description are written only when present. Each goes out as its UTF-8 bytes,
        // or, for an 8-byte big string id, as the big string's content via serializeBigString.
        if ((data[start + 1] & 0x40) == 0) {
            assert pos < end;
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            assert pos <= end;
            // A zero first byte with a non-zero length marks a big string id, so the stream gets
            // the text and not the id.
            if (data[pos] == 0 && len2 > 0) {
                assert len2 == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len2);
            }
            pos += len2;
        }
        if ((data[start + 1] & 0x20) == 0) {
            assert pos < end;
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            assert pos <= end;
            if (data[pos] == 0 && len2 > 0) {
                assert len2 == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len2);
            }
            pos += len2;
        }
        // The owner, parent and child context references are stepped over without being written;
        // deserializeFields reads nothing for them either.
        long d = unpackLong(data, pos);
        pos += packedLongLen(d);
        long d1 = unpackLong(data, pos);
        pos += packedLongLen(d1);
        long d2 = unpackLong(data, pos);
        pos += packedLongLen(d2);
        // metadata reference
        if ((data[start + 2] & 0x40) == 0) {
            // Present metadata is decoded into a handle. Its ObjectSerializeStep is pushed above
            // the continuation, so the metadata object is written before the continuation resumes
            // at pos with the permissions field.
            long d3 = unpackLong(data, pos);
            pos += packedLongLen(d3);
            long diff = getRelDiff(d3);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            Metadata metadata = Metadata.newMetadata(idpage, idslot);
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(metadata, stack);
        } else {
            // Absent metadata writes nothing; deserializeFields reads a metadata type byte only
            // when flag 0x40 of byte 2 is clear.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
        }
        return stack;
    }

  /**
   * Resumes serialization after the metadata field: it writes the permissions object when present
   * and hands on to the permissions continuation with fs advanced past that field. start, end and
   * fs were captured from the slot earlier, so they stay valid only while the slot keeps its
   * position and size.
   */
  private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation {

    SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs,
        SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
        throws IOException {
      // The page array is fetched again when the step runs, because other steps may have run since
      // the continuation was created.
      byte[] data = slotpage.getDataReadOnly();
      // Permissions are decoded and pushed only when flag 0x20 of byte 2 is clear; otherwise fs
      // stays where it is.
      if ((data[start + 2] & 0x20) == 0) {
        long packed = StoredObject.unpackLong(data, fs);

        fs += StoredObject.packedLongLen(packed);

        long diff = DomDocumentStore.getRelDiff(packed);
        long id = DomDocumentStore.this.getPageAndSlot() + diff;

        Page idpage = DomDocumentStore.this.getPageFromPS(id);
        int idslot = StoredObject.getSlotFromPS(id);
        ShortMapEntry value = ShortMapEntry.of(idpage, idslot);

        // The continuation is pushed first and the object step on top, so the permissions object
        // is written before the continuation runs.
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
        stack = new ObjectSerializeStep(value, stack);
      } else {
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
      }

      return stack;
    }
  }

  /**
   * Resumes after the permissions field. It steps over the name base and child references and
   * writes the index list head as a nested object.
   */
  private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation {

    SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs,
        SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
        throws IOException {
      byte[] data = slotpage.getDataReadOnly();
      // fs arrives at the name base field. The first three unpacks step over the name base, first
      // child and last child references, which are not serialized, and the fourth yields the index
      // list head.
      long packed = StoredObject.unpackLong(data, fs);

      fs += StoredObject.packedLongLen(packed);
      packed = StoredObject.unpackLong(data, fs);

      fs += StoredObject.packedLongLen(packed);
      packed = StoredObject.unpackLong(data, fs);

      fs += StoredObject.packedLongLen(packed);
      packed = StoredObject.unpackLong(data, fs);

      fs += StoredObject.packedLongLen(packed);

      IndexListNode value;
      // The index list head has no absence flag. A stored 0 becomes a null value that still gets
      // its own ObjectSerializeStep, and deserialization reads its type byte unconditionally.
      if (packed == 0) {
        value = null;
      } else {
        long diff = DomDocumentStore.getRelDiff(packed);
        long id = DomDocumentStore.this.getPageAndSlot() + diff;

        Page idpage = DomDocumentStore.this.getPageFromPS(id);
        int idslot = StoredObject.getSlotFromPS(id);
        value = IndexListNode.newIndexListNode(idpage, idslot);
      }

      // The continuation is pushed under the head's step, so the remaining fields are written
      // after the index list head object.
      stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
      stack = new ObjectSerializeStep(value, stack);

      return stack;
    }
  }

  /**
   * Writes the fields after the index list head in slot order: encoding, configuration settings,
   * schema location, schema id, input encoding and document URI. Each optional string is written
   * only when its absence flag is clear.
   */
  private class SerializerContinuationIndexListHead extends FieldSerializerContinuation {

    SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs,
        SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
        throws IOException {
      byte[] data = slotpage.getDataReadOnly();
      // The encoding is written only when flag 0x80 of byte 1 is clear; inline and big strings are
      // handled as in serializeFields.
      if ((data[start + 1] & 0x80) == 0) {
        assert fs < end;
        int len = StoredObject.unpackInt(data, fs);

        fs += StoredObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeUtf8Bytes(data, fs, len);
        }

        fs += len;
      }

      assert fs < end;

      // Configuration settings are copied as raw packed bytes, like the id and options.
      int arrayLen = packedIntLen(data, fs);
      serializer.writeRawBytes(data, fs, arrayLen);
      fs += arrayLen;

      if ((data[start + 1] & 0x10) == 0) {
        assert fs < end;
        int len = StoredObject.unpackInt(data, fs);

        fs += StoredObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeUtf8Bytes(data, fs, len);
        }

        fs += len;
      }

      // The schema id, flag 0x08 of byte 1, follows the schema location in both the slot and the
      // stream.
      if ((data[start + 1] & 0x08) == 0) {
        assert fs < end;
        int len = StoredObject.unpackInt(data, fs);

        fs += StoredObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeUtf8Bytes(data, fs, len);
        }

        fs += len;
      }

      // The version reference is skipped and not written; the deserializer has no step for it.
      long packed = StoredObject.unpackLong(data, fs);

      fs += StoredObject.packedLongLen(packed);
      // The input encoding is written only when flag 0x80 of byte 2 is clear.
      if ((data[start + 2] & 0x80) == 0) {
        assert fs < end;
        int len = StoredObject.unpackInt(data, fs);

        fs += StoredObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeUtf8Bytes(data, fs, len);
        }

        fs += len;
      }

      // The document URI is the last field and has no length prefix, so its length is end - fs.
      if ((data[start + 2] & 0x10) == 0) {
        // the last field takes the rest of the slot
        int len = end - fs;

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeUtf8Bytes(data, fs, len);
        }

        fs += len;
      }

      // Post-processing and owner fields come after every document field, the point at which the
      // deserializer calls deserializePostProcess and deserializeOwnerFields.
      serializePostProcess(serializer);
      serializeOwnerFields(serializer);

      return stack;
    }

  }

  /**
   * Reads back what serializeFields wrote and rebuilds the document in a new slot. The segment id,
   * header bytes, id, options, name and description are handled here. Continuation steps then take
   * over for metadata, permissions, the index list head and the remaining fields, with nested
   * objects read between them.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer,
      DeserializeStep stack) throws IOException {
    String segmentId = deserializer.readString();

    // The segment id written first selects the segment whose session supplies the new page.
    SegmentBase segment = deserializer.getNodeById(segmentId);

    // The three header bytes include byte 0, with type and node type, which is copied unchanged
    // into the new slot.
    int numflags = 3;
    byte[] flags = new byte[numflags];

    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }

    Session session = deserializer.getSession();

    // count the slot fields; an optional field counts only when its null flag is clear
    int len = 3;
    // Example: with every optional flag set, the count is 3 + 11 = 14, covering the id, options,
    // three library references, name base, first and last child, index list head, configuration
    // settings and version. Each present optional field adds 1, so with all present the count is
    // 22, and the setters grow the slot as each value needs.
    len++; // id

    len++;
    // name may be null
    if ((flags[1] & 0x40) == 0) {
      len++;
    }

    if ((flags[1] & 0x20) == 0) {
      len++;
    }

    len++;
    len++;
    len++;

    if ((flags[2] & 0x40) == 0) {
      len++;
    }

    if ((flags[2] & 0x20) == 0) {
      len++;
    }

    len++;

    len++;
    len++;
    len++;

    if ((flags[1] & 0x80) == 0) {
      len++; // encoding
    }

    len++;
    if ((flags[1] & 0x10) == 0) {
      len++; // schemalocationinternal
    }

    if ((flags[1] & 0x08) == 0) {
      len++; // schemaidinternal
    }

    len++; // versionref
    if ((flags[2] & 0x80) == 0) {
      len++; // docinputencoding
    }

    // Deserialized documents go on a type 3 page, the type createDomDocument uses for
    // non-temporary documents.
    int pagetype = 3;
    Page page = session.getFreePage(segment, pagetype);

    int slot = 0;
    // The new document takes slot 0 of the free page, as in createDomDocument.
    byte[] data = initializeOwnerPage(page, len, OWNERTYPE_DOMDOCUMENT);

    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    // The flags are copied before any setter runs. Every setter locates its field by walking the
    // flag-dependent layout, so the header must already state which optional fields exist.
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }

    // setPageAndSlot binds this object to the new slot, which the setters resolve through getPage
    // and getSlot.
    setPageAndSlot(page, slot);

    // The owner stays pushed while nested metadata, permissions and index list objects are read;
    // the last continuation pops it.
    deserializer.pushOwner(this);

    // Fields are restored in slot order, because each setter finds its position by skipping the
    // fields written before it.
    long id = deserializer.readLong();

    setIdInternalUnprotected(id);

    int options = deserializer.readInt();
    setOptionsUnprotected(options);

    // Name and description are read only when their absence flags are clear, mirroring
    // serializeFields.
    if ((flags[1] & 0x40) == 0) {
      String name = deserializer.readString();
      setNameInternalUnprotected(name);
    }

    if ((flags[1] & 0x20) == 0) {
      String description = deserializer.readString();
      setDescriptionUnprotected(description);
    }

    // When present, metadata is read as a type byte, then a nested object, before the continuation
    // stores it.
    if ((flags[2] & 0x40) == 0) {
      int type = deserializer.readByte();
      // A type byte of -128 marks a null object. Any other value selects what to create; its
      // contents are read by the ObjectDeserializeStep pushed above it.
      if (type == -128) {
        stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
      } else {
        Metadata metadata = Metadata.newMetadata(null, 0, type);
        stack = new DeserializerContinuationMetadataInternal(metadata, flags, stack);
        stack = new ObjectDeserializeStep(metadata, stack);
      }
    } else {
      stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
    }

    return stack;
  }

  /**
   * Stores the deserialized metadata, then reads the permissions object when present, and hands on
   * to the permissions continuation.
   */
  private class DeserializerContinuationMetadataInternal extends DeserializeStep {

    private final Metadata value;

    private final byte[] flags;

    DeserializerContinuationMetadataInternal(Metadata value, byte[] flags,
        DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer,
        DeserializeStep stack) throws IOException {
      // A null value, which comes from an absent flag or a type byte of -128, leaves the metadata
      // field unset.
      if (value != null) {
        setMetadataInternalUnprotected(value);
      }

      // Permissions are read only when flag 0x20 of byte 2 is clear. A type byte of -128 again
      // stands for a null object.
      if ((flags[2] & 0x20) == 0) {
        int type = deserializer.readByte();
        if (type == -128) {
          stack =
              new DeserializerContinuationPermissionsInternal(null, flags, stack);
        } else {
          ShortMapEntry permissions = ShortMapEntry.ofTyped(null, 0, type);
          stack =
              new DeserializerContinuationPermissionsInternal(permissions, flags, stack);
          stack = new ObjectDeserializeStep(permissions, stack);
        }
      } else {
        stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
      }

      return stack;
    }
  }

  /**
   * Stores the deserialized permissions, then reads the index list head object, which is not
   * optional.
   */
  private class DeserializerContinuationPermissionsInternal extends DeserializeStep {

    private final ShortMapEntry value;

    private final byte[] flags;

    DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags,
        DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer,
        DeserializeStep stack) throws IOException {
      if (value != null) {
        setPermissionsInternalUnprotected(value);
      }

      // The index list head's type byte is read unconditionally, since serializeFields pushes a
      // step for the head even when it is null.
      int type = deserializer.readByte();
      if (type == -128) {
        stack = new DeserializerContinuationIndexListHead(null, flags, stack);
      } else {
        IndexListNode indexlisthead = IndexListNode.newIndexListNode(null, 0, type);
        stack = new DeserializerContinuationIndexListHead(indexlisthead, flags, stack);
        stack = new ObjectDeserializeStep(indexlisthead, stack);
      }

      return stack;
    }
  }

  /**
   * Stores the index list head, then reads the remaining scalar and string fields, finishes
   * post-processing and pops the owner pushed in deserializeFields.
   */
  private class DeserializerContinuationIndexListHead extends DeserializeStep {

    private final IndexListNode value;

    private final byte[] flags;

    DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags,
        DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer,
        DeserializeStep stack) throws IOException {
      if (value != null) {
        setIndexListHeadUnprotected(value);
      }

      // The encoding is read only when flag 0x80 of byte 1 is clear.
      if ((flags[1] & 0x80) == 0) {
        String encoding = deserializer.readString();
        setEncodingUnprotected(encoding);
      }

      // Configuration settings are mandatory and are always read.
      int configurationsettings = deserializer.readInt();
      setConfigurationSettingsUnprotected(configurationsettings);

      if ((flags[1] & 0x10) == 0) {
        String schemalocationinternal = deserializer.readString();
        setSchemaLocationInternalUnprotected(schemalocationinternal);
      }

      if ((flags[1] & 0x08) == 0) {
        String schemaidinternal = deserializer.readString();
        setSchemaIdInternalUnprotected(schemaidinternal);
      }

      if ((flags[2] & 0x80) == 0) {
        String inputEncoding = deserializer.readString();

        setInputEncodingInternalUnprotected(inputEncoding);
      }

      if ((flags[2] & 0x10) == 0) {
        String documentUri = deserializer.readString();

        setDocumentUriInternalUnprotected(documentUri);
      }

      // Post-processing and owner fields are read in the same position where serializeFields wrote
      // them.
      deserializePostProcess(deserializer);
      deserializeOwnerFields(deserializer);

      // popOwner balances the pushOwner in deserializeFields, closing the owner scope after all
      // nested objects have been read.
      deserializer.popOwner();

      return stack;
    }
  }

  /**
   * Collects every stored object this document references: owner and parent library, child
   * context, metadata, permissions, name base, first and last child, index list head and version.
   * It uses the unchecked getters, so no authority checks run during the walk.
   */
  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    DomLibrary object;
    DomLibrary object1;
    DomLibraryChildContext object2;
    Metadata object3;
    ShortMapEntry object4;
    Namebase object5;
    DomNode object6;
    DomNode object7;
    IndexListNode object8;
    Version object9;

    // Special owner objects are added first, before the ten field references.
    addSpecialOwnerObjects(seen);

    // The references are read through the Unprotected getters, so the walk does not depend on the
    // caller's read authority.
    object = getOwnerDomLibraryUnprotected();
    addReference(seen, objectsToProcess, object);

    object1 = getParentLibraryRefUnprotected();
    addReference(seen, objectsToProcess, object1);

    object2 = getLibraryChildContextUnprotected();
    addReference(seen, objectsToProcess, object2);

    object3 = getMetadataInternalUnprotected();
    addReference(seen, objectsToProcess, object3);

    object4 = getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, object4);

    object5 = getNameBaseInternalUnprotected();
    addReference(seen, objectsToProcess, object5);

    object6 = getFirstChildRefUnprotected();
    addReference(seen, objectsToProcess, object6);

    object7 = getLastChildRefUnprotected();
    addReference(seen, objectsToProcess, object7);

    object8 = getIndexListHeadUnprotected();
    addReference(seen, objectsToProcess, object8);

    object9 = getVersionInternalUnprotected();
    addReference(seen, objectsToProcess, object9);

    // Non-XOD object references are added last, after all stored field references.
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
