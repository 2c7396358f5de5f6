/*
 * Reads and writes the fields of a document record kept in one slot of a storage page, and also
 * creates, serializes and rebuilds such records. Each accessor finds the record from the slot's
 * start and end offsets, follows a forwarding marker in the first byte to the record's current
 * location, then walks the variable-length fields in a fixed order. While walking, it skips the
 * optional strings and references whose absence bits are set in header bytes 1 and 2. Writers
 * resize a field in place with shrinkObject or enlarge; when enlarge reports that the record
 * moved, they locate it again and keep the field's distance from the record start. Strings whose
 * encoding exceeds a tenth of the page size are stored apart, and the record keeps only an 8-byte
 * id for them. serializeFields and deserializeFields stream the fields through chains of WriteTask
 * and DeserializeStep objects, which interleave the referenced objects between fields in the same
 * order on both sides.
 */
package com.minetra.dom.storage;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.PermissionEntry;
import com.minetra.dom.LibraryContext;
import com.minetra.dom.DomLibrary;
import com.minetra.xDB_10_3_0.ObjectHashTable;
import java.io.IOException;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_3_0.LibraryChildVersion;
import com.minetra.dom.DocumentTypeImpl2;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import java.util.Collection;
import java.util.Set;

/**
 * Document whose fields are stored in a slot of a page.
 */
abstract class StoredDocument extends DomDocument {
    /**
     * Passes page and slot straight to DomDocument. Every accessor below calls getPage and getSlot
     * again and recomputes all offsets on each call rather than caching them, because any write
     * can shift later fields or move the whole record.
     */
    StoredDocument(Page pg, int slot) {
        super(pg, slot);
    }

    /**
     * wraps the document stored in the given slot
     * @param page the page on which the document lives
     * @param slot the slot used for this document
     */
    public static DocumentNode wrapPage(Page page, int slot) {
        // Only constructs the wrapper over the given page and slot. A forwarding marker in the
        // stored record is not followed here; the accessors in this class follow it on each call.
        return new DocumentNode(page, slot);
    }

    /**
     * wraps the document stored in the given slot
     * @param page the page on which the document lives
     * @param slot the slot used for this document
     */
    public static DocumentNode wrapPageWithType(Page page, int slot, int type) {
        // Constructs a DocumentNode over page and slot in exactly the same way as wrapPage.
        return new DocumentNode(page, slot);
    }

    /**
     * Allocates a fresh page of the segment and lays a new minimal record into slot 0. The record
     * length is the three header bytes, plus the packed id and options, plus ten single-byte
     * places for the fixed reference and number fields that have no absence bit, plus the packed
     * content type. Every optional string and reference starts absent, so no bytes are reserved
     * for them. For example, an id, options and content type that each pack into one byte give 3 +
     * 1 + 1 + 10 + 1 = 16 bytes.
     */
    static public DocumentNode createInSegment(SegmentBase segment, boolean temporary, int Type, int NodeType,long IdInternal,int Options,int ContentType,boolean IsVersion10) {
        Session session=segment.getSession();
        int len=3;               // type byte and two flag bytes
        // offsetIdInternal is fixed at 3, right after the header. packedLongLen(IdInternal) sizes
        // the id to its encoded form, so a small id costs fewer bytes than a large one and every
        // later offset depends on it.
        int offsetIdInternal=len;
        len+=packedLongLen(IdInternal);
        int offsetOptions=len;
        len+=packedIntLen(Options);
        int offsetNameInternal=len;
        int offsetDescription=len;
        int offsetOwnerDomLibrary=len;
        len++;      //owner_dom_libref
        int offsetParentLibraryRef=len;
        len++;      //parent_library_ref
        int offsetLibraryChildContext=len;
        len++;      //library childcontext
        int offsetMetadataInternal=len;
        int offsetPermissionsInternal=len;
        int offsetNameBaseInternal=len;
        len++;
        int offsetFirstChildRef=len;
        len++;      //first_child_ref
        int offsetLastChildRef=len;
        len++;      //last_child_ref
        int offsetIndexListHead=len;
        len++;      //index list head
        int offsetEncoding=len;
        int offsetConfigurationSettings=len;
        len++;
        int offsetSchemaLocationInternal=len;
        int offsetSchemaIdInternal=len;
        int offsetVersionInternal=len;
        len++;      //Version_ref
        int offsetInputEncodingInternal=len;
        int offsetDocumentUriInternal=len;
        int offsetSystemIdInternal=len;
        int offsetDocumentTypeParent=len;
        len++;      //DocType_parent
        int offsetContentType=len; //ContentType;
        len+=packedIntLen(ContentType);
        int offsetCachedDtdString=len; //CachedDtdString
        // Page type 1 is used when temporary is true, otherwise page type 3. deserializeFields
        // always asks for type 3 when it rebuilds a record.
        int pagetype=(temporary ? 1 : 3);
        Page page=session.getFreePage(segment,pagetype);
        int slot=0;
        // initializeOwnerPage gives slot 0 a record of len bytes. The record start is then read
        // back from the slot directory entry that getOffset locates, exactly as every accessor
        // does later.
        byte[] data=initializeOwnerPage(page,len,5);
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        // Byte 0 packs Type into its top two bits and NodeType into its low six bits; for example,
        // Type 1 and NodeType 9 give 0x40 | 0x09 = 0x49. All accessors treat a value of -127 or
        // less in this byte as a forwarding marker rather than a type.
        data[start]=0;
        data[start]|=((Type       & 3) << 6);
        data[start]|=((NodeType   & 63) << 0);
        // Byte 1 starts at zero and byte 2 starts at 3. Bit 7 of byte 2 carries IsVersion10, which
        // getFlagsByte2Bit7 reads back. The absence bits of the optional fields are ORed in below.
        data[start+1]=0;
        data[start+2]=3;
        data[start+2]|=((IsVersion10 ? 1 : 0) << 7);
        // The id and options are written at offsets counted from the record start. Nothing else is
        // written between the header and them, so they directly follow the three header bytes.
        packLong(data, start + offsetIdInternal,IdInternal);
        packInt(data,start+offsetOptions,Options);
        data[start+1] |=(1 << 4); // string field starts out null
        // The lines below mark the remaining optional fields absent. In byte 1, bits 3, 5, 2, 1
        // and 7 cover description, encoding, text, label and the string read by readStringField.
        // In byte 2, bits 5, 4, 6, 2 and 3 cover ref target, permissions, the string read by
        // readString, the string read by readOptionalString and the trailing string read by
        // readString2.
        data[start+1] |=(1 << 3);
        data[start+2] |=(1 << 5);
        data[start+2] |=(1 << 4);
        data[start+1] |=(1 << 5);
        data[start+1] |=(1 << 2);
        data[start+1] |=(1 << 1);
        data[start+2] |=(1 << 6);
        data[start+2] |=(1 << 2);
        data[start+1] |=(1 << 7);
        // The content type is packed after the ten reserved bytes. With every absence bit set,
        // that position is the packed int field that readInt and writeInt address, so the content
        // type is what getInt returns for a new document.
        packInt(data,start+offsetContentType,ContentType);
        data[start+2] |=(1 << 3);
        // The returned node wraps slot 0 of the new page. The record there starts with a type byte
        // and not a forwarding marker, so accessors read it in place.
        return new DocumentNode(page,slot);
    }

    /**
     * Resolves the record and tests bit 0x40 of header byte 1. createInSegment never sets this
     * bit, so a new document reads false until setReadOnlyFlag(true) is called.
     */
    boolean isReadOnlyFlag() {
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadOnly(); int slot=getSlot();
        // The slot directory holds two unsigned shorts: the record start at offset and the record
        // end at offset - 2. An end at or before the start is an empty or inverted range; it
        // raises MinetraException 104, naming the class, page id and slot.
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // A first byte of -128 means the record sits at a packed relative distance stored at start
        // + 1, so the target is this object's page-and-slot plus getRelDiff of that value. A first
        // byte of -127 defers to getForwardedOid. Only one hop is followed, and the asserts expect
        // the target slot to be below the value at byte 27 of its page and to hold a non-empty
        // range.
        if (data[start]<=-127) {
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadOnly(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // start now refers to the resolved record, so the flag is read where the data actually
        // lives and not from the forwarding marker left in the original slot.
        return (data[start + 1] & (0x40)) != 0;
    }

    /**
     * Sets or clears bit 0x40 of header byte 1 in the resolved record. The read-write buffer is
     * taken before resolving so the change goes into writable page data. Only a header bit
     * changes, so the record is never resized or moved. No authority check is made here.
     */
    void setReadOnlyFlag(boolean v) {
        Page slotpage=getPage();
        byte[] data=slotpage.getDataReadWrite();
        int slot=getSlot(); int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if ((data[start])<=-127) { // forwarding oid
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // OR with the mask sets the bit, and AND with its complement clears it. The other seven
        // bits of byte 1 keep their values, including the absence bits of the optional strings.
        if (v) {
            data[start + 1] |= (0x40);
        } else {
            data[start + 1] &= (~(0x40));
        }
    }

    @Override
    public boolean getFlagsByte1Bit0()  {
        // Reads bit 0 of header byte 1 from the resolved record. createInSegment leaves this bit
        // clear, so a new document reports false.
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadOnly(); int slot=getSlot();
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadOnly(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // Bit 0 is tested on byte 1 of the resolved record; the absence bits held in the higher
        // bits of the same byte have no effect on the result.
        return (data[start + 1] & (1)) != 0;
    }

    @Override
    protected void setFlagsByte1Bit0(boolean v)  {
        // Writes bit 0 of header byte 1 in place. The record length does not change, so no enlarge
        // or relocation can happen here, and later field offsets stay valid.
        Page slotpage=getPage();
        byte[] data=slotpage.getDataReadWrite();
        int slot=getSlot(); int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if ((data[start])<=-127) { // forwarding oid
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // Only bit 0 is touched. Clearing it with & ~1 leaves the absence bits of byte 1
        // untouched, so the field layout seen by every other accessor is unchanged.
        if (v) {
            data[start + 1] |= (1);
        } else {
            data[start + 1] &= (~(1));
        }
    }

    @Override
    protected boolean getFlagsByte2Bit7() {
        // Reads bit 7 of header byte 2, which createInSegment seeds from IsVersion10. The mask
        // test works on the signed byte; for example, a stored byte of -1 still gives 0x80 and so
        // returns true.
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadOnly(); int slot=getSlot();
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadOnly(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // This result depends only on bit 7. The absence bits for ref target, permissions and the
        // optional strings in the lower bits of byte 2 have no effect on it.
        return (data[start + 2] & (0x80)) != 0;
    }

    @Override
    protected void setFlagsByte2Bit7(boolean v)  {
        // Flips bit 7 of header byte 2 in place, with no resizing. Once the bit is set the byte is
        // negative as a Java byte, but every reader here tests it with masks and not with numeric
        // comparisons.
        Page slotpage=getPage();
        byte[] data=slotpage.getDataReadWrite();
        int slot=getSlot(); int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if ((data[start])<=-127) { // forwarding oid
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        if (v) {
            data[start + 2] |= (0x80);
        } else {
            data[start + 2] &= (~(0x80));
        }
    }

    //
    // id
    //
    private long readId() {
        // The id is the first field after the three header bytes, so it is unpacked at start + 3
        // without skipping anything. checkInterrupt is called first, as in every reader in this
        // class.
        checkInterrupt();
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadOnly(); int slot=getSlot();
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadOnly(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)):slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        int pos=start;
        pos+=3;
        // The assert only requires the id's first byte to lie inside the record. The packed length
        // is taken from the stored bytes themselves.
        assert(pos<end);
        return unpackLong(data,pos);
    }
    @Override
    protected long getIdInternal() {
        return readId();
    }
    /**
     * Replaces the packed id in place. The stored and new packed lengths are compared: a shorter
     * value shrinks the record at the field, a longer one enlarges it, and an equal length is
     * overwritten directly. For example, going from a one-byte to a three-byte encoding asks
     * enlarge for 2 more bytes at fieldPos, which pushes every later field 2 bytes further on.
     */
    private void writeId(long value) {
        int oldlen=0; int fieldPos=0;
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadWrite(); int slot=getSlot();
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        int pos=start;pos+=3;
        // oldlen is measured from the bytes now stored and len from the new value, so their
        // difference is exactly what shrinkObject removes or enlarge inserts.
        fieldPos=pos; assert(fieldPos<end); oldlen=packedLongLen(data,fieldPos);
        int len=packedLongLen(value);
        if (len<oldlen) {
            shrinkObject(data,slot,fieldPos,oldlen-len);
        } else if (len>oldlen && enlarge(data,slot,fieldPos,len-oldlen)) {
            // enlarge returning true means the record was moved. page, slot, start and end are
            // then stale, so the record is located again. relative, taken before the move, is the
            // field's distance from the record start, and that distance does not change.
            int relative=fieldPos-start;
            // getPage and getSlot are asked again instead of reusing slotpage, because after the
            // move the home slot may hold a forwarding marker that has to be followed.
            slotpage=getPage(); data=slotpage.getDataReadWrite(); slot=getSlot(); offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
            if (data[start]<=-127) {
                long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
                slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
                assert(slot<Page.readUnsignedShort(data,27)): slot;
                offset=getOffset(data,slot);
                start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
                assert(end>start);
            }
            fieldPos=start+relative;
        }
        // packLong writes into the buffer of the record's current location. When the lengths were
        // equal nothing moved, and fieldPos is still the position from the first resolution.
        packLong(data,fieldPos,value);
    }
    @Override
    protected void setIdInternal(long value)  {
        // Checks write authority and then writes. setIdInternalUnchecked does the same write
        // without the check. deserializeFields calls this checked path when it restores the id.
        checkWriteAuthority();
        writeId(value);
    }

    @Override
    protected void setIdInternalUnchecked(long value) {
        // Same in-place write as setIdInternal but without checkWriteAuthority.
        writeId(value);
    }

    //
    // options
    //
    private int readOptions() {
        // The options field follows the id, so the cursor skips the three header bytes and then
        // the id's own packed length. For example, an id stored in two bytes puts the options at
        // start + 5.
        checkInterrupt();
        Page slotpage=getPage();
        byte[] data=slotpage.getDataReadOnly();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
            slotpage=getPageFromPS(ps);
            data=slotpage.getDataReadOnly();
            slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        int pos=start;
        pos+=3;
        pos+=packedLongLen(data,pos);
        assert(pos<end);
        return unpackInt(data,pos);
    }
    @Override
    public int getOptions()  {
        // Public read of the options, guarded by checkReadAuthority. getOptionsUnchecked reads the
        // same bytes without the guard.
        checkReadAuthority();
        return readOptions();
    }
    @Override
    protected int getOptionsUnchecked() {
        return readOptions();
    }
    /**
     * Resizes the options field in place, in the same way writeId resizes the id, locating it
     * after the header and the id. A change in its packed length shifts every later field, which
     * is why no accessor caches an offset.
     */
    private void writeOptions(int value) {
        int oldlen=0; int fieldPos=0;
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadWrite(); int slot=getSlot();
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        int pos=start;pos+=3;
        pos+=packedLongLen(data,pos);
        // packedIntLen(data, fieldPos) measures the stored encoding and packedIntLen(value)
        // measures the replacement. For example, an old length of 1 and a new length of 2 means
        // enlarge by one byte.
        fieldPos=pos; assert(fieldPos<end); oldlen=packedIntLen(data,fieldPos);
        int len=packedIntLen(value);
        if (len<oldlen) {
            shrinkObject(data,slot,fieldPos,oldlen-len);
        } else if (len>oldlen && enlarge(data,slot,fieldPos,len-oldlen)) {
            // A true result from enlarge means the record now lives elsewhere, so the position is
            // rebuilt from the start of the record as located again.
            int relative=fieldPos-start;
            slotpage=getPage(); data=slotpage.getDataReadWrite(); slot=getSlot(); offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
            if (data[start]<=-127) {
                long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
                slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
                assert(slot<Page.readUnsignedShort(data,27)): slot;
                offset=getOffset(data,slot);
                start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
                assert(end>start);
            }
            fieldPos=start+relative;
        }
        // The new options are packed at the final position, whether that is the original place or
        // the relocated one.
        packInt(data,fieldPos,value);
    }

    @Override
    protected void setOptionsInternal(int value) {
        // Checked setter for the options. It calls the same writeOptions as setOptionsUnchecked.
        checkWriteAuthority();
        writeOptions(value);
    }

    @Override
    protected void setOptionsUnchecked(int value) {
        // Options write without an authority check.
        writeOptions(value);
    }

    //
    // string field, null when flag 0x10 of the second byte is set
    //
    private String readContent() {
        // Present content sits right after the id and options as a packed length followed by that
        // many bytes. A separately stored big string is represented by an 8-byte id in place of
        // the bytes.
        checkInterrupt();
        Page slotpage=getPage();
        byte[] data=slotpage.getDataReadOnly();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
            slotpage=getPageFromPS(ps);
            data=slotpage.getDataReadOnly();
            slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // The absence bit is tested before any field is skipped, so an absent content costs only
        // the header read.
        if ((data[start + 1] & (1 << 4)) != 0) {
            return null;
        }
        int pos=start;
        pos+=3;
        pos+=packedLongLen(data,pos);
        pos+=packedIntLen(data,pos);
        assert(pos<end);
        // stringlength counts the encoded bytes after the length prefix. pos moves past the prefix
        // by measuring the decoded length, and stringend marks where the next field begins.
        int stringlength=unpackInt(data,pos);
        pos+=packedIntLen(stringlength);
        int stringend=pos+stringlength;
        assert(pos<=end);
        assert(stringend<=end);
        // A non-zero first byte, or an empty string, is decoded inline. The stringend <= pos test
        // keeps an empty string from being misread when the byte after it, which belongs to the
        // next field, happens to be zero. Otherwise the eight bytes are a big-string id, fetched
        // through the session.
        if (data[pos] != 0 || stringend <= pos)  {
            return Page.decodeString(data,pos,stringend);
        } else {
            assert(stringend-pos == 8);
            long stringId = getBigStringId(data,pos);
            Session session=getSession();
            return unpackBigString(session,stringId);
        }
    }
    @Override
    protected String getContentInternal()  {
        // Reads the content without any authority check.
        return readContent();
    }
    /**
     * Stores, replaces or removes the content string. An absent field is made present by clearing
     * bit 0x10, which leaves oldlen at 0 so the string is inserted later. For a present field, its
     * old length including the prefix is measured, and any big-string id is kept so the separate
     * copy is reused or deleted. Null sets the bit and removes the old bytes. A non-null value is
     * resized in place, then the prefix is written, followed by the inline bytes or a big-string
     * id.
     */
    private void writeContent(String value) {
        int oldlen=0; int fieldPos=0; long wasBigString=0;
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadWrite(); int slot=getSlot();
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127) {
            long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)):slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // Clearing the absence bit first is safe: the content's position depends only on the id
        // and options before it, not on this bit.
        if ((data[start + 1] & (1 << 4)) != 0) {
            data[start + 1] &= (~(1 << 4));
        } else {
            int pos=start; pos+=3; pos+=packedLongLen(data,pos); pos+=packedIntLen(data,pos);
            fieldPos=pos; assert(fieldPos<end);
            int stringlength=unpackInt(data,fieldPos);
            int stringlengthlength=packedIntLen(stringlength);
            int stringstart=fieldPos+stringlengthlength;
            // oldlen covers the prefix and the payload, which is what has to be removed or
            // resized. For example, a 5-byte string with a 1-byte prefix gives 6.
            oldlen=stringlengthlength+stringlength;
            assert(stringlength>=0); assert(stringstart<=end);
            // A zero first byte in a non-empty field means the payload is a big-string id. It is
            // kept in wasBigString so the separate string is repacked or deleted rather than left
            // behind.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert(stringlength == 8): stringlength;
                wasBigString=getBigStringId(data,stringstart);
            }
        }
        // A null value makes the field absent again. The bit is set before the shrink, and the
        // shrink removes exactly the oldlen bytes measured above.
        if (value == null) {
            data[start + 1] |= (1 << 4);
            // Only a field that held bytes is shrunk. When the field was absent, oldlen is 0 and
            // nothing is removed.
            if (oldlen != 0) shrinkObject(data,slot,fieldPos,oldlen);
        } else {
            // fieldPos is still 0 only when the field was absent. Its insert position is computed
            // now, after the absence bit was cleared.
            if (fieldPos == 0) {
                int pos=start; pos+=3; pos+=packedLongLen(data,pos); pos+=packedIntLen(data,pos);
                fieldPos=pos;
            }
            // len is the encoded byte count. Above a tenth of the page size only an 8-byte id
            // stays in the record; for example, with a 4096-byte page anything encoding to more
            // than 409 bytes is stored apart.
            int len=Page.encodedLength(value);
            boolean bigString=false;
            if (len>getPageSize()/10) { // store as a big string
                bigString=true;
                len=8;
            }
            // The prefix length is then added so that len and oldlen measure the same thing:
            // prefix plus payload.
            int stringlength=len;
            int stringlengthlength=packedIntLen(stringlength);
            len+=stringlengthlength;
            // Equal lengths skip both branches, and the new bytes overwrite the old ones in place.
            if (len<oldlen) {
                shrinkObject(data,slot,fieldPos,oldlen-len);
            } else if (len>oldlen && enlarge(data,slot,fieldPos,len-oldlen)) {
                // The record moved during enlarge. The field keeps its distance from the record
                // start, so the new position is rebuilt from the located record.
                int relative=fieldPos-start;
                slotpage=getPage(); data=slotpage.getDataReadWrite(); slot=getSlot(); offset=getOffset(data,slot);
                start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
                if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start]<=-127) {
                    long ps=((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid();
                    slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
                    assert(slot<Page.readUnsignedShort(data,27)): slot;
                    offset=getOffset(data,slot);
                    start=Page.readUnsignedShort(data,offset);end=Page.readUnsignedShort(data,offset-2);
                    assert(end>start);
                }
                fieldPos=start+relative;
            }
            // The prefix is written at the final position. Then fieldPos moves past it to where
            // the bytes or the id go.
            packInt(data,fieldPos,stringlength);
            fieldPos+=stringlengthlength;
            if (bigString) {
                // An existing big string is rewritten under its old id. Both the old and new sizes
                // are the prefix plus 8, so no resize happened and the id bytes already in the
                // record remain correct.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString,value);
                } else {
                    // A new big string gets its id from packBigString. The id is written into a
                    // buffer fetched after that call rather than into data, which was taken before
                    // it.
                    long stringId=packBigString(getSession(), getOwnerId(),value);
                    setBigStringId(slotpage.getDataReadWrite(),fieldPos,stringId);
                }
            } else {
                // Going from a big string to an inline one deletes the separate copy first. The
                // buffer is then fetched again before writeString copies the bytes.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data=slotpage.getDataReadWrite();
                }
                Page.writeString(data,fieldPos,value);
            }
        }
    }
    @Override
    protected void setContentInternal(String value) {
        // Checked setter for the content. deserializeFields restores content through
        // writeContentUnchecked instead.
        checkWriteAuthority();
        writeContent(value);
    }

    /**
     * Content write without an authority check, used by deserializeFields.
     */
    private void writeContentUnchecked(String value) {
        writeContent(value);
    }


    /**
     * Deserialization step that first applies a pending ref-target object to this document. It
     * then reads a permissions entry when the flags say one was serialized, and queues an
     * EntryFrame holding that entry.
     */
    private class Frame extends DeserializeStep
    {
        /**
         * The ref-target object filled by the preceding object step, or null when none was
         * serialized.
         */
        private final ObjectHashTable owner;
        /**
         * The three header flag bytes read at the start of deserialization. Each step in the chain
         * uses them to decide which items come next in the stream.
         */
        private final byte[] flags;

        /**
         * Links this step ahead of stack and stores the object and flags unchanged.
         */
        Frame(ObjectHashTable value, byte[] flags,
              DeserializeStep stack)
        {
            super(stack);
            owner = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer,
                                          DeserializeStep stack)
            throws IOException
        {
            // The ref target is stored through storeRefTarget, which makes no authority check,
            // before any further bytes are read.
            if (owner != null)
                StoredDocument.this.storeRefTarget(owner);
            // When bit 0x10 of flag byte 2 is clear, a permissions entry was written, so its type
            // byte is read. Otherwise no byte is consumed and EntryFrame gets null.
            if ((flags[2] & 0x10) == 0)
            {
                int type = deserializer.readByte();
                // -128 marks an absent entry
                if (type == -128)
                    stack = new EntryFrame(null, flags, stack);
                else
                {
                    // The entry is created empty with the type that was read. The
                    // DeserializeObjectStep pushed above EntryFrame fills it, and EntryFrame,
                    // which holds the same instance, runs after that.
                    PermissionEntry value
                        = PermissionEntry.create(null, 0, type);
                    stack = new EntryFrame(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            }
            else
                stack = new EntryFrame(null, flags, stack);

            return stack;
        }
    }
 // end class Frame

    /**
     * Returns the String value of the description of this node.
     * 
     * @return String
     */
    private String readDescription()
    {
        // Returns null when bit 8 of byte 1 marks the description absent. Otherwise the
        // description follows the content, so the cursor skips the id, the options and, when bit
        // 0x10 shows content present, the content's prefix and bytes. For example, 4 content bytes
        // with a one-byte prefix move the cursor 5 bytes further.
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        // the record may have been moved elsewhere; follow the reference
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The description's own bit is tested before any skipping, so an absent description is
        // reported without walking the record.
        if ((data[start + 1] & 8) != 0)
            return null;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
        {
            // packedIntLen(data, fs) + unpackInt(data, fs) jumps over a whole string field: its
            // prefix plus the byte count the prefix holds.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        assert fs < end;

        // The same prefix-and-payload layout as the content is read here. stringend marks the end
        // of the description and the start of the parent reference.
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;

        assert fs <= end;
        assert stringend <= end;

        // a leading zero byte means the string is stored separately by id
        if (data[fs] == 0 && stringend > fs)
        {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(data, fs, stringend);
    }

    @Override
    public String getDescription()
    {
        // Public getter for the description, guarded by checkReadAuthority.
        checkReadAuthority();
        return readDescription();
    }

    /**
     * Mirrors writeContent for the description, with bit 8 of byte 1 as its absence bit and its
     * position after the content when the content is present. Because it follows the content, any
     * change in the content's length moves this field, so the position is recomputed on every
     * call.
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
        // oldlen and fo stay 0 for a field that was absent. The later branches use that to choose
        // between inserting and resizing.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 8) != 0)
        {
            // Clearing bit 8 first is safe: the description's position depends on the content bit,
            // not on its own bit.
            data[start + 1] &= ~8;
        }
        else
        {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 0x10) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fo = fs;

            assert fo < end;

            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the prefix plus the payload. For a big string that is the prefix plus
            // 8, as the assert below expects.
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= end;

            // A leading zero byte in a non-empty field identifies a stored big-string id, kept so
            // the separate string is reused or deleted later.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null)
        {
            // Null marks the field absent and removes the bytes it held. An absent field has
            // oldlen 0, and nothing is removed.
            data[start + 1] |= 8;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            // A field that was absent gets its insert position here, computed with its bit already
            // cleared.
            if (fo == 0)
            {
                int fs = start;
                fs += 3;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x10) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fo = fs;
            }
            // Long descriptions are stored apart and the record keeps only the 8-byte id, as in
            // the other string writers.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings larger than a tenth of a page are stored separately
            if (len > getPageSize() / 10)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // A shorter new form shrinks the record, a longer one enlarges it, and an equal length
            // is overwritten in place.
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                // The record moved during enlarge. The field's distance from the record start is
                // kept, and the record is located again below.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", "
                                             + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                               : getForwardedOid());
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
            // The length prefix goes first, so readers can find the field end and recognise the
            // big-string case by its length of 8.
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                // An existing big string is rewritten under the same id, and the id bytes already
                // in the record stay as they are.
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    // A new big string has its id written into the buffer as fetched after
                    // packBigString.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                // The separate copy of the old big string is deleted, and the buffer is fetched
                // again before the inline bytes are copied.
                if (wasBigString != 0)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    public void setDescription(String value)
    {
        // Checked setter for the description.
        checkWriteAuthority();
        writeDescription(value);
    }

    private void storeDescription(String value)
    {
        // Description write without an authority check, used by deserializeFields.
        writeDescription(value);
    }

    /**
     * Returns the DomLibrary that the first fixed reference after the two optional strings points
     * to, or null when the stored packed value is 0. The stored value is a distance, not an
     * address. For example, a parent at page-and-slot 1000 written from 990 is stored as
     * getAbsDiff(10) and read back as 990 + getRelDiff of that value, which is 1000.
     */
    private DomLibrary readParentRef()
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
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
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // An absent string contributes nothing to the walk, and a present one contributes its
        // prefix plus bytes, so the reference's position depends on both flags.
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);

        assert fs < end;

        // The parent field always exists: no flag guards it, so it is read directly at the cursor.
        long packed = unpackLong(data, fs);
        // 0 means no parent. writeParentRef stores 0 for null and asserts that a real target is
        // never at distance 0.
        if (packed == 0)
            return null;

        // The distance is added to this object's own page-and-slot, not to the forwarded location,
        // which matches how the writer computes it.
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);

        int idslot = getSlotFromPS(id);
        // The page and slot are split out of the absolute id and passed to newDomLibrary.
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    @Override
    public DomLibrary getParent()
    {
        // No read-authority check is made for the parent, unlike getOptions or getDescription.
        return readParentRef();
    }

    /**
     * Stores the parent as a packed distance from this object's own page-and-slot, or 0 for null.
     * The field is resized when the new packed length differs from the stored one.
     */
    private void writeParentRef(DomLibrary value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
        // The parent field has no absence bit, so it is always present and only ever resized,
        // never inserted or removed.
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;

        assert fo < end;

        // oldlen is the packed size currently stored, and len below is the size of the new
        // distance.
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null)
            d = 0;
        else
        {
            // The distance is measured from getPageAndSlot even when the record is forwarded, the
            // same base that readParentRef adds the distance back to.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        // A change of null to a far target, for example, can grow the field from the size of the
        // encoded 0 to several bytes and enlarge the record.
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            // After a relocating enlarge, the field is found again at the same distance from the
            // new record start.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " +
                                         getSlot() + ")");
            }
            if (data[start] <= -127)
            {
                long refps = (data[start] == -128
                           ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                           : getForwardedOid());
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
        // The distance is written at the field's current position, in whichever buffer the record
        // now lives.
        packLong(data, fo, d);
    }

    @Override
    protected void setParentChecked(DomLibrary value)
    {
        // Checked parent write.
        checkWriteAuthority();
        writeParentRef(value);
    }

    @Override
    public void setParent(DomLibrary value)
    {
        // Public parent write without an authority check.
        writeParentRef(value);
    }

    /**
     * Same encoding as the parent, one packed long further on: the cursor also skips the parent's
     * stored length. A stored 0 yields null.
     */
    private DomLibrary readSiblingRef()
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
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
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // The parent field is skipped by its actual packed length, which varies with the distance
        // it holds.
        fs += packedLongLen(data, fs);

        assert fs < end;

        // 0 is the stored form of no sibling, and writeSiblingRef produces it for null.
        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    @Override
    protected DomLibrary getSibling()
    {
        // Sibling read without any authority check.
        return readSiblingRef();
    }

    /**
     * Stores the sibling distance, or 0 for null, at the position after the parent field. The
     * field is resized and the record located again on growth, as in writeParentRef.
     */
    private void writeSiblingRef(DomLibrary value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;

        assert fo < end;

        // The old and new packed lengths decide between shrink, enlarge or overwrite in place.
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null)
            d = 0;
        else
        {
            // The distance is measured from this object's own page-and-slot. A target in this very
            // slot would give 0, which readers treat as null, so the assert rules it out.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            // The record moved, so the field is found again from its distance to the record start.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " +
                                         getSlot() + ")");
            }
            if (data[start] <= -127)
            {
                long refps = (data[start] == -128
                           ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                           : getForwardedOid());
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
        packLong(data, fo, d);
    }

    @Override
    protected void setSiblingChecked(DomLibrary value)
    {
        // Checked sibling write.
        checkWriteAuthority();
        writeSiblingRef(value);
    }

    /**
     * Third fixed reference, after parent and sibling. It is resolved through
     * LibraryContext.fromPageSlot, and 0 means null.
     */
    private LibraryContext readChildRef()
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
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
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // The parent and sibling are both skipped by their actual packed lengths.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);

        assert fs < end;

        // A packed value of 0 returns null before any page lookup.
        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The child is resolved as a LibraryContext, not a plain DomLibrary like the parent and
        // sibling.
        return LibraryContext.fromPageSlot(idpage, idslot);
    }

    @Override
    protected LibraryContext getChild()
    {
        // Child read without any authority check.
        return readChildRef();
    }

    /**
     * Writes the child distance, or 0 for null, two packed longs after the description. The field
     * is resized, and the record located again when enlarge moves it.
     */
    private void writeChildRef(LibraryContext value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;

        assert fo < end;

        // oldlen is the packed length of the distance now stored.
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null)
            d = 0;
        else
        {
            // The distance is measured from this object's page-and-slot and must not be 0 for a
            // real target.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            // Relocation during enlarge: the field is found again from its distance to the record
            // start.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " +
                                         getSlot() + ")");
            }
            if (data[start] <= -127)
            {
                long refps = (data[start] == -128
                           ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                           : getForwardedOid());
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
        packLong(data, fo, d);
    }

    @Override
    protected void setChild(LibraryContext value)
    {
        // Checked child write.
        checkWriteAuthority();
        writeChildRef(value);
    }
    /**
     * Deserialization step like Frame, but it continues with Frame3. It applies a pending ref
     * target, then reads a permissions entry when bit 0x10 of flag byte 2 is clear.
     */
    private class NodeFrame extends DeserializeStep {

        /**
         * Ref target filled by the preceding object step, or null.
         */
        private final ObjectHashTable refTarget;
        /**
         * Header flag bytes shared along the chain of steps.
         */
        private final byte[] flags;

        /**
         * Links this step ahead of stack.
         */
        NodeFrame(ObjectHashTable value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            refTarget = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deser, DeserializeStep stack)
            throws IOException
        {
            // The ref target is stored first, matching the order in which it appears in the
            // stream.
            if (refTarget != null) {
                StoredDocument.this.storeRefTarget(refTarget);
            }

            // flag 0x10 of the third header byte: no permissions stored
            if ((flags[2] & 0x10) == 0) {
                // One type byte is consumed only when the flags say permissions were written.
                int type = deser.readByte();
                // -128 stands for an entry that was not written. Frame3 then gets null and sets
                // nothing.
                if (type == -128) {
                    stack = new Frame3(null, flags, stack);
                } else {
                    // The entry is created empty with the type read and is filled by the
                    // DeserializeObjectStep pushed above Frame3.
                    PermissionEntry val = PermissionEntry.create(null, 0, type);
                    stack = new Frame3(val, flags, stack);
                    stack = new DeserializeObjectStep(val, stack);
                }
            } else {
                stack = new Frame3(null, flags, stack);
            }

            return stack;
        }
    }
    
    /**
     * Step after permissions: applies the permissions entry, then reads the type byte of the
     * ChildIndexNode reference and queues NameStep with it.
     */
    private class Frame3 extends DeserializeStep {

        /**
         * Permissions entry filled by the preceding object step, or null.
         */
        private final PermissionEntry permissions;
        private final byte[] flags;

        /**
         * Links this step ahead of stack.
         */
        Frame3(PermissionEntry value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            permissions = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deser, DeserializeStep stack)
            throws IOException
        {
            // The permissions are applied through the unprotected setter, so no authority check is
            // made during deserialization.
            if (permissions != null) {
                StoredDocument.this.setPermissionsInternalUnprotected(permissions);
            }

            // No flag guards this byte: the ChildIndexNode reference always has a type byte in the
            // stream.
            int type = deser.readByte();
            if (type == -128) {
                stack = new NameStep(null, flags, stack);
            } else {
                // The node is created empty and filled by the object step pushed on top, before
                // NameStep stores it.
                ChildIndexNode val = ChildIndexNode.create(null, 0, type);
                stack = new NameStep(val, flags, stack);
                stack = new DeserializeObjectStep(val, stack);
            }

            return stack;
        }
    }

    /**
     * Returns the ObjectHashTable that the ref-target field points to, or null when bit 0x20 of
     * byte 2 marks it absent. The field lies after the three fixed references, so the cursor skips
     * the id, the options, any present strings and three packed longs. A present field is decoded
     * as a distance from this object's page-and-slot.
     */
    private ObjectHashTable readRefTarget()
    {
        checkInterrupt();
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag 0x20 of the third header byte: no ref target stored
        if ((data[start + 2] & 0x20) != 0) return null;

        // skip the header and the fields stored before the ref target
        int fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        // These three skips pass over parent, sibling and child, each by its own packed length.
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        assert fieldOffset < end;
       
        // The stored value is passed to getRelDiff to recover the distance the writer encoded.
        long pos = unpackLong(data, fieldOffset);
        long rel = getRelDiff(pos);
       
        // The base is this object's own page-and-slot, not the forwarded location, which matches
        // writeRefTarget.
        long pgslt = getPageAndSlot() + rel;
        
        Page slotpg = getPageFromPS(pgslt);
        int slt = getSlotFromPS(pgslt);
         
        // forSlot wraps the target page and slot that were split out of the absolute id.
        return ObjectHashTable.forSlot(slotpg, slt);
    }

    @Override
    public ObjectHashTable getDocumentRef()
    {
        // Checked public getter for the ref target.
        checkReadAuthority();
        return readRefTarget();
    }

    private ObjectHashTable readRefTargetInternal() 
    {
        // Unchecked read, used by addAllReferences.
        return readRefTarget();
    }


    /**
     * Adds, replaces or removes the ref-target distance. Absence is recorded by bit 0x20 of byte 2
     * rather than by a stored 0. So null sets the bit and deletes the field's bytes, while a value
     * clears the bit and inserts or resizes the field.
     */
    private void writeRefTarget(ObjectHashTable value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // oldlen stays 0 unless the field already existed. valueOffset is likewise 0 until a
        // position is known.
        int oldlen = 0;
        
        int fieldOffset;
        int valueOffset = 0;
        
        // flag 0x20 of the third header byte: no ref target stored
        if ((data[start + 2] & 0x20) != 0) {
            
            // Clearing the bit before inserting is safe, because the field's position depends only
            // on fields before it, and their flags are in byte 1.
            data[start + 2] &= ~0x20;

        } else {

            fieldOffset = start;
            fieldOffset += 3;
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedIntLen(data, fieldOffset);
            if ((data[start + 1] & 0x10) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            if ((data[start + 1] & 8) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            
            valueOffset = fieldOffset;
            assert valueOffset < end;
           
            // oldlen is the stored packed length. It stays 0 for a field that was absent, so the
            // whole new length is inserted.
            oldlen = packedLongLen(data, valueOffset);
        }
        
        if (value == null) {
            // Bit 0x20 of byte 2 is set at start + 2, and the field's bytes are removed only if
            // they existed.
            fieldOffset = start;
            fieldOffset += 2; 
            data[fieldOffset] |= 0x20;
            if (oldlen != 0) shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }
        
        // The distance is taken from this object's page-and-slot, which the reader adds back. A
        // zero distance would point at the object itself, which the assert rules out.
        long rel = value.getPageAndSlot() - getPageAndSlot(); 
        
        assert rel != 0 : rel;
        
        long diff = getAbsDiff(rel);
        
        // valueOffset is still 0 only when the field was just made present, so the insert position
        // is computed now.
        if (valueOffset == 0) {
        
            fieldOffset = start;
            fieldOffset += 3;
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedIntLen(data, fieldOffset);
            if ((data[start + 1] & 0x10) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            if ((data[start + 1] & 8) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            
            valueOffset = fieldOffset;
        }
        
        // For example, a field that was absent has oldlen 0, so a 2-byte distance enlarges the
        // record by 2 at valueOffset.
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen
            && enlarge(data, slot, valueOffset, len - oldlen)) {
            // the object was moved while enlarging it, so locate it again
            int relative = valueOffset - start;
            // The home slot may now hold a forwarding marker, so the record is found again through
            // getPage and getSlot.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
    
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid()
                                             + ", " + getSlot() + ")");
    
    
            // if this element is a forwarding object, we have to retry at the other location
            if (data[start] <= -127) { 
                
                long ps;
                
                // case of moved object
                if (data[start] == -128) {
                    ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                // case of forwarded object (relocated object)
                else {
                    ps = getForwardedOid();
                }
                
                slotpage = getPageFromPS(ps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(ps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
    
            // The field keeps its distance from the record start, so start + relative is its
            // position in the moved record.
            valueOffset = start + relative;
        }
        
        packLong(data, valueOffset, diff);
    }


    @Override
    public void setRefTarget(ObjectHashTable value)
    {
        // Checked public setter for the ref target.
        checkWriteAuthority();
        
        writeRefTarget(value);
    }


    // does not use authority check
    private void storeRefTarget(ObjectHashTable value)
    {
        // Called by the deserialization steps to apply a ref target read from the stream.
        writeRefTarget(value);
    }

	// does not use authority check
	private PermissionEntry readPermissionsInternal() {
		// Returns null when bit 0x10 of byte 2 marks the permissions absent. Otherwise the field
		// comes after the three fixed references and, when bit 0x20 is clear, after the ref
		// target. Its value is decoded as a distance and wrapped as a PermissionEntry.
		checkInterrupt();

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		int offset;
		int start;
		int end;

		// get data for this slot
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", "
							+ getSlot() + ")");
		}

		// if this element is a forwarding object, we have to retry at the
		// other location
		if (data[start] <= -127) {

			long pgslt;

			// case of moved object
			if (data[start] == -128) {
				pgslt = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			}
			// case of forwarded object (relocated object)
			else {
				pgslt = getForwardedOid();
			}

			slotpage = getPageFromPS(pgslt);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(pgslt);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// flag 0x10 of the third header byte: no permissions stored
		if ((data[start + 2] & 0x10) != 0)
			return null;

		// The walk is the same as for the ref target, with one extra conditional skip for the ref
		// target itself.
		int fieldOffset = start;
		fieldOffset += 3;
		fieldOffset += packedLongLen(data, fieldOffset);
		fieldOffset += packedIntLen(data, fieldOffset);
		if ((data[start + 1] & 0x10) == 0) {
			fieldOffset += packedIntLen(data, fieldOffset)
					+ unpackInt(data, fieldOffset);
		}
		if ((data[start + 1] & 8) == 0) {
			fieldOffset += packedIntLen(data, fieldOffset)
					+ unpackInt(data, fieldOffset);
		}
		fieldOffset += packedLongLen(data, fieldOffset);
		fieldOffset += packedLongLen(data, fieldOffset);
		fieldOffset += packedLongLen(data, fieldOffset);

		// skip the ref target, if stored
		if ((data[start + 2] & 0x20) == 0)
			fieldOffset += packedLongLen(data, fieldOffset);

		assert fieldOffset < end;

		// A present field is always decoded as a distance. Absence is carried by the header bit
		// and not by a zero value.
		long pos = unpackLong(data, fieldOffset);
		long rel = getRelDiff(pos);

		long pgslt = getPageAndSlot() + rel;

		Page slotpg = getPageFromPS(pgslt);
		int slt = getSlotFromPS(pgslt);

		return PermissionEntry.forSlot(slotpg, slt);
	}

	@Override
	protected PermissionEntry getPermissionsInternalUnprotected() {
		// Permissions reader without a read-authority check.
		return readPermissionsInternal();
	}

	/**
	 * Same scheme as writeRefTarget, with bit 0x10 of byte 2 as the absence bit and the field one
	 * position later. The ref-target bit decides whether a packed long is skipped first. Because
	 * permissions follow the ref target, a change in the ref target's length moves this field, so
	 * the offset is rebuilt on each call.
	 */
	private void writePermissions(PermissionEntry value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		int offset;
		int start;
		int end;

		// get data for this slot
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", "
							+ getSlot() + ")");

		// if this element is a forwarding object, we have to retry at the
		// other location
		if (data[start] <= -127) {

			long pgslt;

			// case of moved object
			if (data[start] == -128) {
				pgslt = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			}
			// case of forwarded object (relocated object)
			else {
				pgslt = getForwardedOid();
			}

			slotpage = getPageFromPS(pgslt);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(pgslt);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;

		int fieldOffset;
		int valueOffset = 0;

		// flag 0x10 of the third header byte: no permissions stored
		if ((data[start + 2] & 0x10) != 0) {

			// Clearing bit 0x10 moves nothing before this field, so the offset computed later is
			// still correct.
			data[start + 2] &= ~0x10;

		} else {

			fieldOffset = start;
			fieldOffset += 3;
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedIntLen(data, fieldOffset);
			if ((data[start + 1] & 0x10) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			if ((data[start + 1] & 8) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);

			// The ref target is skipped only when present, otherwise the permissions start right
			// after the child reference.
			if ((data[start + 2] & 0x20) == 0)
				fieldOffset += packedLongLen(data, fieldOffset);

			valueOffset = fieldOffset;
			assert valueOffset < end;

			oldlen = packedLongLen(data, valueOffset);
		}

		// Null sets the absence bit and removes any stored bytes, then returns without computing a
		// distance.
		if (value == null) {
			fieldOffset = start;
			fieldOffset += 2;
			// Byte 2 is reached at start + 2, and bit 0x10 there is the one
			// readPermissionsInternal tests.
			data[fieldOffset] |= 0x10;
			if (oldlen != 0)
				shrinkObject(data, slot, valueOffset, oldlen);
			return;
		}

		// The distance from this object's page-and-slot must not be 0, which the assert checks.
		long rel = value.getPageAndSlot() - getPageAndSlot();
		assert rel != 0 : rel;
		long diff = getAbsDiff(rel);

		// A position is computed here only for a field that was absent before this call.
		if (valueOffset == 0) {

			fieldOffset = start;
			fieldOffset += 3;
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedIntLen(data, fieldOffset);
			if ((data[start + 1] & 0x10) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			if ((data[start + 1] & 8) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);

			if ((data[start + 2] & 0x20) == 0)
				fieldOffset += packedLongLen(data, fieldOffset);

			valueOffset = fieldOffset;
		}

		// The new packed length is compared with the old one to decide whether to shrink, enlarge
		// or overwrite in place.
		int len = packedLongLen(diff);
		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		} else if (len > oldlen
				&& enlarge(data, slot, valueOffset, len - oldlen)) {
			// the object was moved while enlarging it, so locate it again
			int relative = valueOffset - start;
			// After a relocating enlarge the record is located again and the field position
			// rebuilt from its relative offset.
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			if (end <= start)
				throw new MinetraException(104,
						getClass().getName() + "(" + getPageid() + ", "
								+ getSlot() + ")");

			// if this element is a forwarding object, we have to retry at the
			// other location
			if (data[start] <= -127) {

				long ps;

				// case of moved object
				if (data[start] == -128) {
					ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				}
				// case of forwarded object (relocated object)
				else {
					ps = getForwardedOid();
				}

				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}

			valueOffset = start + relative;
		}

		packLong(data, valueOffset, diff);
	}

	@Override
	protected void setPermissionsInternalUnprotected(PermissionEntry value) {
		// Write used by the deserialization steps; no authority check is made here.
		writePermissions(value);
	}

    private Namebase readVersionRef()
    {
        // Reads the first field after the optional ref target and permissions. It is a packed
        // distance where 0 means null, and a non-zero value is wrapped as a Namebase.
        checkInterrupt();
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the ref target and the permissions, if stored
        if ((data[start+2] & 0x20) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        // Each of the two optional references is skipped only when its absence bit is clear; for
        // example, with both present, two packed longs are passed over.
        if ((data[start+2] & 0x10) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        
        assert fieldOffset < end;
       
        // Unlike ref target and permissions, this field has no absence bit, and null is
        // represented by the stored value 0.
        long pos = unpackLong(data, fieldOffset);
        
        // a zero entry means no version reference
        if (pos == 0) return null;
        
        long rel = getRelDiff(pos);
        
        long pgslt = getPageAndSlot() + rel;
        
        Page slotpg = getPageFromPS(pgslt);
        int slt = getSlotFromPS(pgslt);
        
        return Namebase.forSlot(slotpg, slt);
    }


    @Override
    protected Namebase getVersionRef()
    {
        // Returns the version reference without an authority check.
        return readVersionRef();
    }


    @Override
    protected void setVersionRef(Namebase value)
    {
        // Checked setter for the version reference.
        checkWriteAuthority();

        writeVersionRef(value);
    }
    
    /**
     * This field has no absence bit and is always present, so null is stored as 0. The field is
     * only resized, never inserted or removed entirely.
     */
    private void writeVersionRef(Namebase value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        
        int fieldOffset;
        int valueOffset = 0;
        
        // The walk stops at the version field after the two optional references.
        fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the ref target and the permissions, if stored
        if ((data[start+2] & 0x20) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        if ((data[start+2] & 0x10) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        
        valueOffset = fieldOffset;
        assert valueOffset < end;
       
        // oldlen is the stored packed length of the current distance or of 0.
        oldlen = packedLongLen(data, valueOffset);
        
        // null is stored as a zero entry
        long rel = (value == null) ? 0 : value.getPageAndSlot() - getPageAndSlot(); 
        
        // The assert allows a zero distance only for null.
        assert value == null || rel != 0 : rel;
        
        // For null, 0 is stored directly, so the reader's zero test returns null.
        long diff = (value == null) ? 0 : getAbsDiff(rel);
        
        // The field shrinks or grows when the packed size of the new distance differs from the
        // old.
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen
            && enlarge(data, slot, valueOffset, len - oldlen)) {
            // the object was moved while enlarging it, so locate it again
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
    
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid()
                                             + ", " + getSlot() + ")");
    
    
            // if this element is a forwarding object, we have to retry at the other location
            if (data[start] <= -127) { 
                
                long ps;
                
                // case of moved object
                if (data[start] == -128) {
                    ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                // case of forwarded object (relocated object)
                else {
                    ps = getForwardedOid();
                }
                
                slotpage = getPageFromPS(ps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(ps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
    
            valueOffset = start + relative;
        }
        
        packLong(data, valueOffset, diff);
    }
    
    private DomNode readNodeRef()
    {
        // Reads the packed distance after the version reference and wraps it with
        // DomNode.newDomNode, returning null when it is 0.
        checkInterrupt();
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the ref target and the permissions, if stored
        if ((data[start+2] & 0x20) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        if ((data[start+2] & 0x10) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the version reference, which is always stored
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // The version reference is always present, so the skip just above needs no flag test.
        assert fieldOffset < end;
       
        long pos = unpackLong(data, fieldOffset);
        
        // A stored 0 is the null marker, so no page is looked up.
        if (pos == 0) return null;
        
        long rel = getRelDiff(pos);
        
        long pgslt = getPageAndSlot() + rel;
        
        Page slotpg = getPageFromPS(pgslt);
        int slt = getSlotFromPS(pgslt);
        
        return DomNode.newDomNode(slotpg, slt);
    }

    @Override
    protected DomNode getNodeRef()
    {
        // Checked getter. readNodeRefInternal gives the same value without the check.
        checkReadAuthority();
        return readNodeRef();
    }
    
    private DomNode readNodeRefInternal() 
    {
        // Unchecked read, used by addAllReferences.
        return readNodeRef();
    }
	
	/**
	 * Writes the node reference that readNodeRef reads. Its position is after the version
	 * reference, reached by the extra packedLongLen after the optional ref target and permissions.
	 * Null is stored as 0.
	 */
	private void writeReference(DomNode value)
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			// The condition assigns slot and data while it tests the slot against the bound at
			// byte 27. The assert inside reports an out-of-range slot when assertions are enabled.
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// oldlen and fo start at 0, and fs walks from the record start.
		int oldlen = 0, fo = 0, fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		// Skips the version reference, which has no absence bit.
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		// oldlen is the stored packed length of the current distance.
		oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
			packed = 0;
		else {
			// The distance is measured from this object's page-and-slot. The assert excludes a
			// self reference, which would be indistinguishable from null.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		// The packed size of the new value decides between shrink, enlarge or overwrite.
		int len = packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// Relocation during enlarge: the field is found again at the same distance from the
			// record start.
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarded record
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotPage = getPageFromPS(refps);
				if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
					assert slot < Page.readUnsignedShort(data, 27) : slot;
				}
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, packed);
	}

	@Override
	protected void setReferenceChecked(DomNode value)
	{
		// Checked setter for the node reference.
		checkWriteAuthority();
		writeReference(value);
	}

	private DomNode readReference2()
	{
		// Reads the second DomNode reference, one packed long after the node reference, and
		// returns null when it holds 0.
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadOnly(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		// This skip and the one above pass over the version reference and the first node
		// reference.
		fs += packedLongLen(data, fs);
		assert fs < end;
		// The stored value is unpacked and tested for the null marker before any page lookup.
		long packed = unpackLong(data, fs);
		if (packed == 0)
			return null;
		else {
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	@Override
	protected DomNode getReferenceChecked()
	{
		// Checked getter for the second node reference.
		checkReadAuthority();
		return readReference2();
	}

	private DomNode readReferenceUnchecked2()
	{
		// Unchecked read, used by addAllReferences.
		return readReference2();
	}

	private void writeReferenceValue(DomNode value)
	{
		// Writes the second DomNode reference, found by skipping the version reference and the
		// first node reference. Null is stored as 0.
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0, fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		// fo now points at the second node reference.
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
			packed = 0;
		else {
			// The distance is measured from this object's page-and-slot and must not be 0.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarded record
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotPage = getPageFromPS(refps);
				if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
					assert slot < Page.readUnsignedShort(data, 27) : slot;
				}
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, packed);
	}

	@Override
	protected void setReferenceValueChecked(DomNode value)
	{
		// Checked setter for the second node reference.
		checkWriteAuthority();
		writeReferenceValue(value);
	}

	private ChildIndexNode readOtherReference()
	{
		// Reads the ChildIndexNode reference, the last of the four fixed references after the
		// optional permissions. A stored 0 gives null.
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadOnly(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		// The third skip after the version field lands on the ChildIndexNode reference.
		fs += packedLongLen(data, fs);
		assert fs < end;
		long packed = unpackLong(data, fs);
		if (packed == 0)
			return null;
		else {
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return ChildIndexNode.fromPageSlot(idpage, idslot);
		}
	}

	@Override
	public ChildIndexNode getOtherReference()
	{
		// Checked getter for the ChildIndexNode reference.
		checkReadAuthority();
		return readOtherReference();
	}

	private ChildIndexNode readOtherReferenceUnchecked()
	{
		// Unchecked read, used by addAllReferences.
		return readOtherReference();
	}

	private void writeOtherReference(ChildIndexNode value)
	{
		// Writes the ChildIndexNode distance three packed longs past the permissions area.
		// NameStep calls the unchecked form during deserialization.
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0, fo = 0, fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		// fo is the start of the ChildIndexNode reference field.
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long packed;
		if (value == null)
			packed = 0;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			// The distance is measured from this object's page-and-slot. Zero is reserved for
			// null.
			packed = getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarded record
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotPage = getPageFromPS(refps);
				if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
					assert slot < Page.readUnsignedShort(data, 27) : slot;
				}
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, packed);
	}

	@Override
	public void setOtherReference(ChildIndexNode value)
	{
		checkWriteAuthority();
		// Checked setter for the ChildIndexNode reference.
		writeOtherReference(value);
	}

	private void writeOtherReferenceUnchecked(ChildIndexNode value)
	{
		// Unchecked write, used by NameStep.
		writeOtherReference(value);
	}

	private String readEncoding()
	{
		// Returns null when bit 0x20 of byte 1 is set. Otherwise it reads the string after the
		// four fixed references that follow the permissions, either inline or through a big-string
		// id.
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadOnly(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & 32) != 0) // flag: isNullEncoding
			return null;
		int fs = start;
		// skip the fields stored before this one
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 16) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 32) == 0)
			fs += packedLongLen(data, fs);
		if ((data[start + 2] & 16) == 0)
			fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		// The fourth skip passes over the ChildIndexNode reference, so fs reaches the encoding
		// string.
		fs += packedLongLen(data, fs);
		assert fs < end;
		// The prefix holds the payload length, and stringend marks the end of the encoding.
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// A zero first byte with a non-empty payload is an 8-byte big-string id. An empty encoding
		// is decoded inline even when the next byte is zero.
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, fs, stringend);
	}

	@Override
	public String getEncoding()
	{
		// Checked getter for the encoding.
		checkReadAuthority();
		return readEncoding();
	}

	/**
	 * Same insert, resize and big-string handling as writeContent, for the encoding string with
	 * bit 0x20 of byte 1 as its absence bit. Its position depends on every earlier field, so a
	 * length change in any of them moves it.
	 */
	private void writeEncoding(String value)
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarded record
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotPage = getPageFromPS(refps);
			if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
				assert slot < Page.readUnsignedShort(data, 27) : slot;
			}
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// oldlen and fo stay 0 if the field was absent, and wasBigString stays 0 unless the old
		// value was stored apart.
		int oldlen = 0, fo = 0;
		long wasBigString = 0;
		if ((data[start + 1] & 32) != 0) // flag: isNullEncoding
			data[start + 1] &= ~32;
		else {
			int fs = start;
			// skip the fields stored before this one
			fs += 3;
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if ((data[start + 1] & 16) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if ((data[start + 1] & 8) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if ((data[start + 2] & 32) == 0)
				fs += packedLongLen(data, fs);
			if ((data[start + 2] & 16) == 0)
				fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			// oldlen is the prefix plus the payload of the stored encoding.
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// A stored big-string id is remembered so it can be repacked or deleted rather than
			// left orphaned.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Null marks the encoding absent and removes its bytes only if it had any.
		if (value == null) {
			data[start + 1] |= 32; // flag: isNullEncoding
			if (oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
			// A field that was absent gets its insert position here, with its bit already cleared.
			if (fo == 0) {
				int fs = start;
				// skip the fields stored before this one
				fs += 3;
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				if ((data[start + 1] & 16) == 0)
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				if ((data[start + 1] & 8) == 0)
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if ((data[start + 2] & 32) == 0)
					fs += packedLongLen(data, fs);
				if ((data[start + 2] & 16) == 0)
					fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fo = fs;
			}
			// The encoded length decides whether the string stays inline or is replaced by an
			// 8-byte id.
			int len = Page.encodedLength(value);
			boolean bigString = false;
			if (len > getPageSize() / 10) { // long values are stored apart as a big string
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// The new prefix-plus-payload length is compared with oldlen to decide on shrink or
			// enlarge.
			if (len < oldlen)
				shrinkObject(data, slot, fo, oldlen - len);
			else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				// The record moved. The field is found again at its distance from the record
				// start.
				int relative = fo - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) { // forwarded record
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotPage = getPageFromPS(refps);
					if ((slot = getSlotFromPS(refps)) >= Page.readUnsignedShort(data = slotPage.getDataReadWrite(), 27)) {
						assert slot < Page.readUnsignedShort(data, 27) : slot;
					}
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
			// The prefix is written before the payload, at the position valid after any move.
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			// For a big string, the old id is reused if there was one; otherwise a new one is made
			// and its id stored.
			if (bigString) {
				if (wasBigString != 0)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					// A new big string's id goes into the buffer as fetched after packBigString.
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// An old big string is deleted before the inline write, and the buffer is fetched
				// again because of that call.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotPage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	@Override
	public void setEncoding(String value)
	{
		// Checked setter for the encoding.
		checkWriteAuthority();
		writeEncoding(value);
	}

	private void writeEncodingUnchecked(String value)
	{
		// Unchecked write, used by NameStep.
		writeEncoding(value);
	}

    /**
     * Reads the packed index that follows the uri field. Throws MinetraException 104, naming the
     * class, page id and slot, when the slot holds no valid record range.
     */
    private int readIndex() {
        // The index has no absence bit, so a packed int is always read. Its position moves
        // whenever any earlier optional field appears, disappears or changes length.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset), end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps;
            if (data[start]==-128) { // offsetforwarder
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start; /* field offset */
        fs += 3;
        fs += packedLongLen(data, fs); /* superclust */
        fs += packedIntLen(data, fs); /*  sequence   */

        /* handle name if not shared by owner */
        if ((data[start+1] & 0x10) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);}

        /* handle version if not shared by owner */
        if ((data[start+1] & 8) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);}

        fs += packedLongLen(data, fs); /* version put on disk */
        fs += packedLongLen(data, fs); /* oid of owner/cache  */
        fs += packedLongLen(data, fs); /* docid               */

        /* skip the previous version if present */
        if ((data[start+2] & 0x20) == 0) {
            fs += /* prev-version */
                packedLongLen(data, fs);
        }

        /* skip the next version if present */
        if ((data[start+2] & 0x10) == 0) {
            fs += /* next-version */
                packedLongLen(data, fs);
        }

        fs += packedLongLen(data, fs); /* allocated size */
        fs += packedLongLen(data, fs); /* xkeysused */
        fs += packedLongLen(data, fs); /* totalsize */
        fs += packedLongLen(data, fs); /* lockinfo */

        /* handle uri if not shared by owner */
        if ((data[start+1] & 0x20) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        /* this is the field we are looking for */
        assert fs < end;
        // The stored value is returned as it is; no range check is made here.
        return unpackInt(data, fs);
    }

    /**
     * Returns the index (in the ordered collection of children)
     * of this document.
     *
     * @return the index.
     */
    @Override
    public int getIndex()
        {
            // Checked getter for the index.
            checkReadAuthority();
            return readIndex();
        }

    /**
     * Resizes the packed int in place when its encoded length changes, then writes it. For
     * example, a new index whose encoding is one byte longer enlarges the record by one byte,
     * which may move it.
     */
    private void writeIndex(int index)
        {
            int relative;
            int oldlen, len, slot, offset, start, end, fo;
            long refps;
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            // oldlen and fo are reset; since the index always exists, fo is always set by the
            // walk.
            oldlen = 0;
            fo = 0;
            int fs = start; /* field offset */
            fs += 3;
            fs += packedLongLen(data, fs); /* superclust */
            fs += packedIntLen(data, fs); /*  sequence   */

            /* handle name if not shared by owner */
            if ((data[start+1] & 0x10) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            /* handle version if not shared by owner */
            if ((data[start+1] & 8) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            fs += packedLongLen(data, fs); /* version put on disk */
            fs += packedLongLen(data, fs); /* oid of owner/cache  */
            fs += packedLongLen(data, fs); /* docid               */

            /* skip the previous version if present */
            if ((data[start+2] & 0x20) == 0) {
                fs += /* prev-version */
                    packedLongLen(data, fs);
            }

            /* skip the next version if present */
            if ((data[start+2] & 0x10) == 0) {
                fs += /* next-version */
                    packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs); /* allocated size */
            fs += packedLongLen(data, fs); /* xkeysused */
            fs += packedLongLen(data, fs); /* totalsize */
            fs += packedLongLen(data, fs); /* lockinfo */

            /* handle uri if not shared by owner */
            if ((data[start+1] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fo = fs; /* this field...*/
            assert fo < end;
            {
                // oldlen measures the stored int and len the new one. Equal lengths overwrite
                // without moving anything.
                oldlen = packedIntLen(data, fo);
                len = packedIntLen(index);
                if (len < oldlen)
                    shrinkObject(data, slot, fo, oldlen-len);
                else if (len > oldlen) {
                    // enlarge returning true means the record moved, so the field position is
                    // rebuilt below.
                    if (enlarge(data, slot, fo, len-oldlen)) {
                        /* refs need update */
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            if (data[start]==-128) {
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                            } else {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
            }
            // The index is packed at the field's current position.
            packInt(data, fo, index);
        }

    /**
     * Sets the index (in the ordered collection of children)
     * of this document.
     *
     * @param index - the index to set
     */
    @Override
    protected void setIndex(int index)
        {
            // Checked setter for the index.
            checkWriteAuthority();
            writeIndex(index);
        }

    private void writeIndexUnchecked(int index)
        {
            // Unchecked write, used by NameStep.
            writeIndex(index);
        }

    private String readText()
        {
            // Returns null when bit 4 of byte 1 is set. Otherwise the text string sits right after
            // the index, either inline or as a big-string id.
            checkInterrupt();
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadOnly();
            int slot = getSlot();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset), end = Page.readUnsignedShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps;
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            // Text absence is checked before any skipping, so an absent field costs no parsing.
            if ((data[start+1] & 4) != 0) return null;
            int fs = start; /* field offset */
            fs += 3;
            fs += packedLongLen(data, fs); /* superclust */
            fs += packedIntLen(data, fs); /*  sequence   */

            /* handle name if not shared by owner */
            if ((data[start+1] & 0x10) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            /* handle version if not shared by owner */
            if ((data[start+1] & 8) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            fs += packedLongLen(data, fs); /* version put on disk */
            fs += packedLongLen(data, fs); /* oid of owner/cache  */
            fs += packedLongLen(data, fs); /* docid               */

            /* skip the previous version if present */
            if ((data[start+2] & 0x20) == 0) {
                fs += /* prev-version */
                    packedLongLen(data, fs);
            }

            /* skip the next version if present */
            if ((data[start+2] & 0x10) == 0) {
                fs += /* next-version */
                    packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs); /* allocated size */
            fs += packedLongLen(data, fs); /* xkeysused */
            fs += packedLongLen(data, fs); /* totalsize */
            fs += packedLongLen(data, fs); /* lockinfo */

            /* handle uri if not shared by owner */
            if ((data[start+1] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            // The index is skipped by its packed length; it is always present.
            fs += packedIntLen(data, fs); /*index*/
            /* this is the field we are looking for */
            assert fs < end;
            {
                // The payload length is read from the prefix, and the cursor moves past the prefix
                // to the bytes.
                int stringlength = unpackInt(data, fs);
                fs += packedIntLen(stringlength);
                int stringend = fs + stringlength;
                assert fs <= end;
                assert stringend <= end;

                if (data[fs] == 0 && stringend > fs)
                {
                    // This must be a "large" string
                    assert stringend - fs == 8;
                    long stringId = getBigStringId(data, fs);
                    return unpackBigString(getSession(),stringId);
                }
                else
                {
                    return Page.decodeString(data, fs, stringend);
                }
            }
        }

    /**
     * Returns the text of this document.
     *
     * @return the text, or null.
     */
    @Override
    protected String getText()
        {
            // Checked getter for the text.
            checkReadAuthority();
            return readText();
        }

    /**
     * Inserts, replaces or removes the text after the index, with bit 4 of byte 1 as its absence
     * bit. Strings above a tenth of the page go to a separate big string; an existing one is
     * reused or deleted so that no separate copy is left behind.
     */
    private void writeText(String text)
        {
            int relative;
            int oldlen, len, slot, offset, start, end, fo;
            long refps;
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            oldlen = 0;
            fo = 0;
            long wasBigString = 0; // the String ID if the old string was a BigString or 0 if not
            // An absent text is made present by clearing bit 4. Its position depends only on
            // earlier flags, so this does not move it.
            if ((data[start+1] & 4) != 0) {
                data[start+1] &= ~4;
            }
            else {
                int fs = start; /* field offset */
                fs += 3;
                fs += packedLongLen(data, fs); /* superclust */
                fs += packedIntLen(data, fs); /*  sequence   */

                /* handle name if not shared by owner */
                if ((data[start+1] & 0x10) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                /* handle version if not shared by owner */
                if ((data[start+1] & 8) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                fs += packedLongLen(data, fs); /* version put on disk */
                fs += packedLongLen(data, fs); /* oid of owner/cache  */
                fs += packedLongLen(data, fs); /* docid               */

                /* skip the previous version if present */
                if ((data[start+2] & 0x20) == 0) {
                    fs += /* prev-version */
                        packedLongLen(data, fs);
                }

                /* skip the next version if present */
                if ((data[start+2] & 0x10) == 0) {
                    fs += /* next-version */
                        packedLongLen(data, fs);
                }

                fs += packedLongLen(data, fs); /* allocated size */
                fs += packedLongLen(data, fs); /* xkeysused */
                fs += packedLongLen(data, fs); /* totalsize */
                fs += packedLongLen(data, fs); /* lockinfo */

                /* handle uri if not shared by owner */
                if ((data[start+1] & 0x20) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fs += packedIntLen(data, fs); /*index*/
                fo = fs; /* this field...*/
                assert fo < end;

                {
                    int stringlength = unpackInt(data, fo);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = fo+stringlengthlength;
                    // oldlen is the prefix plus the payload; a big string shows a payload of 8, as
                    // the assert demands.
                    oldlen = stringlengthlength+stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;
                    // A zero first byte with a non-empty payload marks an id, kept in
                    // wasBigString.
                    if (data[stringstart] == 0 && stringlength > 0)
                    {
                        assert stringlength == 8:
                            stringlength;
                        wasBigString = getBigStringId(data, stringstart);
                    }
                }
            }
            // Null sets bit 4 so readers return null, and removes stored bytes only when there
            // were any.
            if (text==null) {
                data[start+1] |= 4;
                if (oldlen !=0) shrinkObject(data, slot, fo, oldlen);
            }
            else {
                // The field was absent, so the insert position is computed now.
                if (fo == 0) {
                    int fs = start; /* field offset */
                    fs += 3;
                    fs += packedLongLen(data, fs); /* superclust */
                    fs += packedIntLen(data, fs); /*  sequence   */

                    /* handle name if not shared by owner */
                    if ((data[start+1] & 0x10) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    /* handle version if not shared by owner */
                    if ((data[start+1] & 8) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    fs += packedLongLen(data, fs); /* version put on disk */
                    fs += packedLongLen(data, fs); /* oid of owner/cache  */
                    fs += packedLongLen(data, fs); /* docid               */

                    /* skip the previous version if present */
                    if ((data[start+2] & 0x20) == 0) {
                        fs += /* prev-version */
                            packedLongLen(data, fs);
                    }

                    /* skip the next version if present */
                    if ((data[start+2] & 0x10) == 0) {
                        fs += /* next-version */
                            packedLongLen(data, fs);
                    }

                    fs += packedLongLen(data, fs); /* allocated size */
                    fs += packedLongLen(data, fs); /* xkeysused */
                    fs += packedLongLen(data, fs); /* totalsize */
                    fs += packedLongLen(data, fs); /* lockinfo */

                    /* handle uri if not shared by owner */
                    if ((data[start+1] & 0x20) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    fs += packedIntLen(data, fs); /*index*/
                    fo = fs; /* this field...*/
                }
                // len starts as the encoded byte count of the text.
                len = Page.encodedLength(text);
                boolean bigString = false;

                // For example, with 8192-byte pages anything encoding to more than 819 bytes is
                // stored apart and only its 8-byte id kept.
                if (len>getPageSize()/10)
                {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = packedIntLen(stringlength);
                len += stringlengthlength;
                // The field shrinks, grows or is overwritten depending on the old and new
                // prefix-plus-payload sizes.
                if (len < oldlen)
                    shrinkObject(data, slot, fo, oldlen-len);
                else if (len > oldlen) {
                    // A true result from enlarge means the record moved, and the field is found
                    // again from its relative offset.
                    if (enlarge(data, slot, fo, len-oldlen)) {
                        /* refs need update */
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            if (data[start]==-128) {
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                            } else {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                // The prefix is written first, then fo moves to the payload position.
                packInt(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString)
                {
                    if ( wasBigString != 0 )
                    {
                        // had a bigstring before and have one after
                        repackBigString(getSession(),getOwnerId(),wasBigString, text);
                    }
                    else
                    {
                        // had no bigstring before but one after
                        long stringId = packBigString(getSession(),
                                                      getOwnerId(),
                                                      text);
                        // The new id is written into a buffer fetched after packBigString.
                        setBigStringId(slotpage.getDataReadWrite(),
                                       fo,
                                       stringId);
                    }
                }
                else
                {
                    if ( wasBigString != 0)
                    {
                        // had bigstring before noone after
                        deleteBigString(getSession(),getOwnerId(),wasBigString);
                        // The buffer is fetched again after deleteBigString, before the inline
                        // text is copied.
                        data=slotpage.getDataReadWrite();
                    }
                    Page.writeString(data, fo, text);
                }
            }
        }

    /**
     * Set the text of this document.
     *
     * <p>Setting the text to null means that this node has no text.
     * An empty string is stored as the empty string.
     * </p>
     *
     * @param text the textual value of the node, or null
     */
    @Override
    protected void setText(String text)
        {
            // Checks write authority first. writeTextUnchecked skips the check and is used by
            // NameStep.
            checkWriteAuthority();
            writeText(text);
        }

    private void writeTextUnchecked(String text)
        {
            // Unchecked text write, used by NameStep.
            writeText(text);
        }

    private String readLabel()
        {
            // Returns null when bit 2 of byte 1 is set. Otherwise it reads the string after the
            // index and any text, either inline or as a big-string id.
            checkInterrupt();
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadOnly();
            int slot = getSlot();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset), end = Page.readUnsignedShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps;
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            // The label's own absence bit is tested before the walk.
            if ((data[start+1] & 2) != 0) return null;
            int fs = start; /* field offset */
            fs += 3;
            fs += packedLongLen(data, fs); /* superclust */
            fs += packedIntLen(data, fs); /*  sequence   */

            /* handle name if not shared by owner */
            if ((data[start+1] & 0x10) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            /* handle version if not shared by owner */
            if ((data[start+1] & 8) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            fs += packedLongLen(data, fs); /* version put on disk */
            fs += packedLongLen(data, fs); /* oid of owner/cache  */
            fs += packedLongLen(data, fs); /* docid               */

            /* skip the previous version if present */
            if ((data[start+2] & 0x20) == 0) {
                fs += /* prev-version */
                    packedLongLen(data, fs);
            }

            /* skip the next version if present */
            if ((data[start+2] & 0x10) == 0) {
                fs += /* next-version */
                    packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs); /* allocated size */
            fs += packedLongLen(data, fs); /* xkeysused */
            fs += packedLongLen(data, fs); /* totalsize */
            fs += packedLongLen(data, fs); /* lockinfo */

            /* handle uri if not shared by owner */
            if ((data[start+1] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            fs += packedIntLen(data, fs); /*index*/
            /* skip the text field if present */
            if ((data[start+1] & 4) == 0) {                      /* text field */
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}
            /* this is the field we are looking for */
            assert fs < end;
            // The prefix gives the payload length, and stringend marks the start of the next
            // field.
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;

            // A zero first byte with payload is read as an 8-byte big-string id.
            if (data[fs] == 0 && stringend > fs)
            {
                // This is a BigString
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(),stringId);
            }
            else
            {
                return Page.decodeString(data, fs, stringend);
            }
        }

    /**
     * Returns the label of this document.
     *
     * @return the label, or null.
     */
    @Override
    protected String getLabel()
        {
            // Checked getter for the label.
            checkReadAuthority();
            return readLabel();
        }

    /**
     * Same pattern as writeText, for the string after the text field, with bit 2 of byte 1 as the
     * absence bit. setStringChecked and setString both route here.
     */
    private void writeLabel(String label)
        {
            int relative;
            int oldlen, len, slot, offset, start, end, fo;
            long refps;
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            oldlen = 0;
            fo = 0;
            long wasBigString = 0; // the String ID if the old string was a BigString or 0 if not
            // Clearing bit 2 first does not move this field, because its position depends only on
            // flags of earlier fields.
            if ((data[start+1] & 2) != 0) {
                data[start+1] &= ~2;
            }
            else {
                int fs = start; /* field offset */
                fs += 3;
                fs += packedLongLen(data, fs); /* superclust */
                fs += packedIntLen(data, fs); /*  sequence   */

                /* handle name if not shared by owner */
                if ((data[start+1] & 0x10) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                /* handle version if not shared by owner */
                if ((data[start+1] & 8) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                fs += packedLongLen(data, fs); /* version put on disk */
                fs += packedLongLen(data, fs); /* oid of owner/cache  */
                fs += packedLongLen(data, fs); /* docid               */

                /* skip the previous version if present */
                if ((data[start+2] & 0x20) == 0) {
                    fs += /* prev-version */
                        packedLongLen(data, fs);
                }

                /* skip the next version if present */
                if ((data[start+2] & 0x10) == 0) {
                    fs += /* next-version */
                        packedLongLen(data, fs);
                }

                fs += packedLongLen(data, fs); /* allocated size */
                fs += packedLongLen(data, fs); /* xkeysused */
                fs += packedLongLen(data, fs); /* totalsize */
                fs += packedLongLen(data, fs); /* lockinfo */

                /* handle uri if not shared by owner */
                if ((data[start+1] & 0x20) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }

                fs += packedIntLen(data, fs); /*index*/
                /* skip the text field if present */
                if ((data[start+1] & 4) == 0) {                      /* text field */
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}
                fo = fs; /* this field...*/
                assert fo < end;

                {
                    int stringlength = unpackInt(data, fo);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = fo+stringlengthlength;
                    // oldlen covers the prefix and the payload of the stored label.
                    oldlen = stringlengthlength+stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;

                    if (data[stringstart] == 0 && stringlength > 0)
                    {
                        assert stringlength == 8: stringlength;
                        wasBigString = getBigStringId(data, stringstart);
                    }
                }
            }
            // Null sets bit 2 and removes the stored bytes, if any.
            if (label==null) {
                data[start+1] |= 2;
                if (oldlen !=0) shrinkObject(data, slot, fo, oldlen);
            }
            else {
                // A field that was absent gets its insert position computed here.
                if (fo == 0) {
                    int fs = start; /* field offset */
                    fs += 3;
                    fs += packedLongLen(data, fs); /* superclust */
                    fs += packedIntLen(data, fs); /*  sequence   */

                    /* handle name if not shared by owner */
                    if ((data[start+1] & 0x10) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    /* handle version if not shared by owner */
                    if ((data[start+1] & 8) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    fs += packedLongLen(data, fs); /* version put on disk */
                    fs += packedLongLen(data, fs); /* oid of owner/cache  */
                    fs += packedLongLen(data, fs); /* docid               */

                    /* skip the previous version if present */
                    if ((data[start+2] & 0x20) == 0) {
                        fs += /* prev-version */
                            packedLongLen(data, fs);
                    }

                    /* skip the next version if present */
                    if ((data[start+2] & 0x10) == 0) {
                        fs += /* next-version */
                            packedLongLen(data, fs);
                    }

                    fs += packedLongLen(data, fs); /* allocated size */
                    fs += packedLongLen(data, fs); /* xkeysused */
                    fs += packedLongLen(data, fs); /* totalsize */
                    fs += packedLongLen(data, fs); /* lockinfo */

                    /* handle uri if not shared by owner */
                    if ((data[start+1] & 0x20) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }

                    fs += packedIntLen(data, fs); /*index*/
                    /* skip the text field if present */
                    if ((data[start+1] & 4) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }

                    fo = fs; /* this field...*/
                }
                // The encoded length is compared with a tenth of the page size to decide between
                // inline and separate storage.
                len = Page.encodedLength(label);
                boolean bigString = false;

                if (len>getPageSize()/10)
                {
                    bigString = true;
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = packedIntLen(stringlength);
                len += stringlengthlength;
                // Shrink or enlarge by the difference between new and old sizes; equal sizes are
                // overwritten in place.
                if (len < oldlen)
                    shrinkObject(data, slot, fo, oldlen-len);
                else if (len > oldlen) {
                    // Relocation during enlarge: the field position is rebuilt from its distance
                    // to the record start.
                    if (enlarge(data, slot, fo, len-oldlen)) {
                        /* refs need update */
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            if (data[start]==-128) {
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                            } else {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                // The prefix is written first, then fo moves past it to the payload.
                packInt(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString)
                {
                    if  ( wasBigString != 0 )
                    {
                        // had a bigstring before and have one after
                        repackBigString(getSession(),getOwnerId(),wasBigString, label);
                    }
                    else
                    {
                        // had no bigstring before but one after
                        long stringId = packBigString(getSession(),
                                                      getOwnerId(),
                                                      label);
                        // The new id goes into the buffer as it stands after packBigString.
                        setBigStringId(slotpage.getDataReadWrite(),
                                       fo,
                                       stringId);
                    }
                }
                else
                {
                    if ( wasBigString != 0)
                    {
                        deleteBigString(getSession(),getOwnerId(),wasBigString);
                        // The buffer is fetched again after deleting the separate copy.
                        data=slotpage.getDataReadWrite();
                    }
                    Page.writeString(data, fo, label); // copy string
                }
            }
        }

	/**
	 * Deserialization step like NodeFrame9: it applies a pending ref target, then reads the
	 * permissions entry if bit 0x10 of flag byte 2 is clear, and queues Frame with it. Its fields
	 * are declared after advance but are ordinary final fields set in the constructor.
	 */
	private class NodeFrame6 extends DeserializeStep
	{

		/**
		 * Links this step ahead of next and stores the object and flags.
		 */
		NodeFrame6(ObjectHashTable value, byte flagBytes[],
				DeserializeStep next)
		{
			super(next);
			owner = value;
			flags = flagBytes;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer,
				DeserializeStep stack) throws IOException
		{
			// The ref target is applied through storeRefTarget, without an authority check.
			if (owner != null)
				storeRefTarget(owner);
			// When permissions were not serialized no byte is read, and Frame gets null.
			if ((flags[2] & 0x10) != 0)
				stack = new Frame(null, flags, stack);
			else
			{
				// A type byte of -128 means the entry is absent even though the flag allowed one.
				int type = deserializer.readByte();
				if (type == -128)
					stack = new Frame(null, flags, stack);
				else
				{
					// The entry is created empty and filled by the DeserializeObjectStep pushed
					// above Frame.
					PermissionEntry entry = PermissionEntry.create(null,
							0, type);
					stack = new Frame(entry, flags,
							stack);
					stack = new DeserializeObjectStep(entry,
							stack);
				}
			}
			return stack;
		}

		/**
		 * Ref-target object filled by the preceding step, or null.
		 */
		private final ObjectHashTable owner;
		/**
		 * The three header flag bytes from the stream.
		 */
		private final byte flags[];

	}

	@Override
	protected void setStringChecked(String value)
	{
		// Checked setter that writes the label field through writeLabel.
		checkWriteAuthority();
		writeLabel(value);
	}

	private void setString(String value)
	{
		// Unchecked label write, used by NameStep.
		writeLabel(value);
	}

	private LibraryChildVersion readReference()
	{
		// Reads the LibraryChildVersion reference, the fixed packed long right after the label; a
		// stored 0 gives null. Reaching it requires skipping every optional string before it, each
		// decided by its own bit in byte 1.
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		// A forwarded record is read from the location it points to
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Skip the fields stored before the reference
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x10) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 8) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x20) == 0)
			pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x10) == 0)
			pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The encoding string is skipped only when bit 0x20 shows it present.
		if ((data[start + 1] & 0x20) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		// The index is always present and skipped by its packed length.
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 4) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		// The label is skipped only when bit 2 shows it present.
		if ((data[start + 1] & 2) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert pos < end;
		// A stored 0 stands for no reference.
		long packed = unpackLong(data, pos);
		if (packed == 0L)
		{
			return null;
		}
		else
		{
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idPage = getPageFromPS(id);
			int idSlot = getSlotFromPS(id);
			return LibraryChildVersion.fromPageSlot(idPage, idSlot);
		}
	}

	@Override
	public LibraryChildVersion getReference()
	{
		// Checked getter for the LibraryChildVersion reference.
		checkReadAuthority();
		return readReference();
	}

	private LibraryChildVersion readReferenceUnchecked()
	{
		// Unchecked read, used by addAllReferences.
		return readReference();
	}

	/**
	 * Writes the LibraryChildVersion distance after the label field. Null is stored as 0. The
	 * field is resized, and the record located again when its packed length grows and enlarge
	 * moves it.
	 */
	private void storeReference(LibraryChildVersion libchild)
	{
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldLength = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x10) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 8) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x20) == 0)
			pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x10) == 0)
			pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 0x20) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 4) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 2) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		// fo is the start of the LibraryChildVersion reference field.
		fo = pos;
		assert fo < end;
		// oldLength is the stored packed length of the current distance.
		oldLength = packedLongLen(data, fo);
		long packed;
		if (libchild == null)
		{
			packed = 0L;
		}
		else
		{
			// The distance is measured from this object's own page-and-slot, and the assert
			// excludes 0.
			long diff = libchild.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			packed = getAbsDiff(diff);
		}
		// For example, replacing a one-byte 0 with a three-byte distance enlarges the record by 2.
		int length = packedLongLen(packed);
		if (length < oldLength)
			shrinkObject(data, slot, fo, oldLength - length);
		else if (length > oldLength)
			if (enlarge(data, slot, fo, length - oldLength))
			{
				// The record moved; locate it again
				int relative = fo - start;
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, (new StringBuilder())
							.append(getClass().getName()).append("(").append(
									getPageid()).append(", ").append(getSlot())
							.append(")").toString());
				if (data[start] <= -127)
				{
					long ref;
					if (data[start] == -128)
					{
						ref = unpackLong(data, start + 1);
						ref = getPageAndSlot() + getRelDiff(ref);
					}
					else
						ref = getForwardedOid();
					page = getPageFromPS(ref);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(ref);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		// The distance is packed at the field's current position.
		packLong(data, fo, packed);
	}

	@Override
	protected void setReferenceChecked(LibraryChildVersion libchild)
	{
		// Checked setter for the LibraryChildVersion reference.
		checkWriteAuthority();
		storeReference(libchild);
	}

	@Override
	public void setReference(LibraryChildVersion libchild)
	{
		// Public setter for the same field, without an authority check.
		storeReference(libchild);
	}

	private String readString()
	{
		// Returns null when bit 0x40 of byte 2 is set. Otherwise it reads the string after the
		// LibraryChildVersion reference.
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The absence test comes before the walk, so an absent string is reported without parsing
		// the record.
		if ((data[start + 2] & 0x40) != 0)
		{
			return null;
		}
		else
		{
			int pos = start;
			pos += 3;
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 0x10) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 8) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x20) == 0)
				pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x10) == 0)
				pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 0x20) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 4) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 2) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			// Skips the LibraryChildVersion reference, which is always present.
			pos += packedLongLen(data, pos);
			assert pos < end;
			// The prefix gives the payload length, and stringEnd marks where the next field
			// begins.
			int stringLength = unpackInt(data, pos);
			pos += packedIntLen(stringLength);
			int stringEnd = pos + stringLength;
			assert pos <= end;
			assert stringEnd <= end;
			// A leading zero byte marks the id of a string stored elsewhere
			if (data[pos] == 0 && stringEnd > pos)
			{
				assert stringEnd - pos == 8;
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			}
			else
			{
				return Page.decodeString(data, pos, stringEnd);
			}
		}
	}

	@Override
	protected String getString()
	{
		// Checked getter for this string.
		checkReadAuthority();
		return readString();
	}

	/**
	 * Same insert, resize and big-string handling as the other string writers, for the field after
	 * the LibraryChildVersion reference. The field is absent when bit 0x40 of byte 2 is set.
	 */
	private void storeString(String s)
	{
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldLength = 0;
		long oldBigStringId = 0L;
		// Clearing bit 0x40 does not move the field, because its position depends only on earlier
		// flags.
		if ((data[start + 2] & 0x40) != 0)
		{
			data[start + 2] &= ~0x40;
		}
		else
		{
			int pos = start;
			pos += 3;
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 0x10) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 8) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x20) == 0)
				pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x10) == 0)
				pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 0x20) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 4) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 2) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			fo = pos;
			assert fo < end;
			// The stored prefix and payload are measured to give oldLength.
			int oldStringLength = unpackInt(data, fo);
			int oldLengthLength = packedIntLen(oldStringLength);
			int stringStart = fo + oldLengthLength;
			oldLength = oldLengthLength + oldStringLength;
			assert oldStringLength >= 0;
			assert stringStart <= end;
			// A zero first byte with a non-empty payload marks a big-string id, kept for reuse or
			// deletion.
			if (data[stringStart] == 0 && oldStringLength > 0)
			{
				assert oldStringLength == 8 : oldStringLength;
				oldBigStringId = getBigStringId(data, stringStart);
			}
		}
		// Null sets bit 0x40 and removes the stored bytes, if any.
		if (s == null)
		{
			data[start + 2] |= 0x40;
			if (oldLength != 0)
				shrinkObject(data, slot, fo, oldLength);
		}
		else
		{
			// A field that was absent gets its insert position here.
			if (fo == 0)
			{
				int pos = start;
				pos += 3;
				pos += packedLongLen(data, pos);
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & 0x10) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				if ((data[start + 1] & 8) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				if ((data[start + 2] & 0x20) == 0)
					pos += packedLongLen(data, pos);
				if ((data[start + 2] & 0x10) == 0)
					pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & 4) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				if ((data[start + 1] & 2) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				fo = pos;
			}
			// length is the encoded byte count, later replaced by 8 for a big string.
			int length = Page.encodedLength(s);
			boolean bigString = false;
			// Long strings are stored apart; the record keeps only their 8-byte id
			if (length > getPageSize() / 10)
			{
				bigString = true;
				length = 8;
			}
			int stringlength = length;
			int lengthLength = packedIntLen(stringlength);
			length += lengthLength;
			// The new prefix-plus-payload size is compared with oldLength.
			if (length < oldLength)
				shrinkObject(data, slot, fo, oldLength - length);
			else if (length > oldLength)
				if (enlarge(data, slot, fo, length - oldLength))
				{
					// The record moved, so the field is found again at its distance from the
					// record start.
					int relative = fo - start;
					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(104, (new StringBuilder())
								.append(getClass().getName()).append("(")
								.append(getPageid()).append(", ").append(
										getSlot()).append(")").toString());
					if (data[start] <= -127)
					{
						long ref;
						if (data[start] == -128)
						{
							ref = unpackLong(data, start + 1);
							ref = getPageAndSlot() + getRelDiff(ref);
						}
						else
							ref = getForwardedOid();
						page = getPageFromPS(ref);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(ref);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fo = start + relative;
				}
			// The prefix is written first, then fo moves to the payload.
			packInt(data, fo, stringlength);
			fo += lengthLength;
			if (bigString)
				if (oldBigStringId != 0L)
				{
					// An old big string is rewritten under the same id; the id bytes in the record
					// stay.
					repackBigString(getSession(), getOwnerId(), oldBigStringId, s);
				}
				else
				{
					// A new id goes into a buffer fetched after packBigString.
					long stringId = packBigString(getSession(), getOwnerId(), s);
					setBigStringId(page.getDataReadWrite(), fo, stringId);
				}
			else
			{
				// The separate copy is deleted and the buffer fetched again before the inline
				// copy.
				if (oldBigStringId != 0L)
				{
					deleteBigString(getSession(), getOwnerId(), oldBigStringId);
					data = page.getDataReadWrite();
				}
				Page.writeString(data, fo, s);
			}
		}
	}

	@Override
	protected void setStringValueChecked(String s)
	{
		// Checked setter for this string.
		checkWriteAuthority();
		storeString(s);
	}

	private void setStringValue(String s)
	{
		// Unchecked write, used by NameStep.
		storeString(s);
	}

	private String readOptionalString()
	{
		// Returns null when bit 4 of byte 2 is set. Otherwise it reads the string that follows the
		// readString field, skipping that field when bit 0x40 shows it present.
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Bit 4 of byte 2 is tested first, so an absent string returns null without walking.
		if ((data[start + 2] & 4) != 0)
		{
			return null;
		}
		else
		{
			int pos = start;
			pos += 3;
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 0x10) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 8) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x20) == 0)
				pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x10) == 0)
				pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 0x20) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 4) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 2) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			// The preceding string is skipped only when present.
			if ((data[start + 2] & 0x40) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			assert pos < end;
			// stringLength is the payload size after the prefix.
			int stringLength = unpackInt(data, pos);
			pos += packedIntLen(stringLength);
			int stringEnd = pos + stringLength;
			assert pos <= end;
			assert stringEnd <= end;
			if (data[pos] == 0 && stringEnd > pos)
			{
				assert stringEnd - pos == 8;
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			}
			else
			{
				return Page.decodeString(data, pos, stringEnd);
			}
		}
	}

	@Override
	protected String getOptionalString()
	{
		// Checked getter for this string.
		checkReadAuthority();
		return readOptionalString();
	}
    /**
     * Writes the string absent under bit 4 of byte 2, the same field that readOptionalString
     * reads. Shrink, enlarge and the big-string cases follow the other string writers.
     */
    private void writeStringField (String value)
    {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
	int fo = 0;
	long wasBigString = 0;
	// Clearing bit 4 of byte 2 first leaves the position unchanged, because the walk depends only
	// on earlier bits.
	if ((data[start + 2] & 4) != 0)
	{
	    data[start + 2] &= ~4;
	}
	else
	{
	    // skip the fields stored before this one
	    int fs = start;
	    fs += 3;
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);

	    // The string before this one is skipped when bit 0x40 shows it present.
	    if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fo = fs;
	    
	    assert fo < end;
	    
	    {
		// The stored prefix and payload give oldlen, and a leading zero in a non-empty payload
		// marks a big-string id.
		int stringlength = unpackInt(data, fo);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = fo + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		if (data[stringstart] == 0 && stringlength > 0)
		{
		    assert stringlength == 8 : stringlength;
		    wasBigString = getBigStringId(data, stringstart);
		}
	    }
	}
	// Null sets bit 4 of byte 2 and removes the stored bytes.
	if (value == null)
	{		/* it is not String */
	    // The absence bit is set before the shrink, and the shrink removes prefix plus payload.
	    data[start + 2] |= 4;
	    // oldlen refers to length of packed length + data
	    if (oldlen != 0)
	    {
		// shrink the old, no longer needed part
		shrinkObject(data, slot, fo, oldlen);
	    }
	}
	else
	{
	    /* it is a String */
	    if (fo == 0)
	    {
		// skip the fields stored before this one
		int fs = start;
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		
		if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		
		fo = fs;
	    }
	    // The encoded length is compared with a tenth of the page size.
	    int len = Page.encodedLength(value);
	    boolean bigString = false;
	    if (len > getPageSize()/10)
	    {
		bigString = true;
		len = 8;
	    }
	    int stringlength = len;
	    int stringlengthlength = packedIntLen(stringlength);
	    len += stringlengthlength;
	    // The field is resized by the difference between new and old sizes.
	    if (len < oldlen)
	    {
		// shrink the no longer needed part
		shrinkObject(data, slot, fo, oldlen - len);
	    }
	    else if (len > oldlen)
	    {
		// enlarge returning true means the record moved and must be located again.
		if (enlarge(data, slot, fo, len - oldlen))
		{
		    // this change may have invalidaded slotpage and offset
		    int relative = fo - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();
		    offset = getOffset(data, slot);
		    start = Page.readUnsignedShort(data, offset);
		    end = Page.readUnsignedShort(data, offset - 2);
		    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		    if ((data[start]) <= -127)
		    {
			long refps = (data[start] == -128) ?
			    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
	    // The prefix is written first, then the payload or the big-string id.
	    packInt(data, fo, stringlength);
	    fo += stringlengthlength;
	    if (bigString)
	    {
		if (wasBigString != 0)
		{
		    repackBigString(getSession(), getOwnerId(), wasBigString, value);
		}
		else
		{
		    // A new big string's id goes into the buffer as fetched after packBigString.
		    long stringId = packBigString(getSession(), getOwnerId(), value);
		    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
		}
	    }
	    else
	    {
		if (wasBigString != 0)
		{
		    // The old separate copy is deleted before the inline write.
		    deleteBigString(getSession(), getOwnerId(), wasBigString);
		    // this may have moved some things around...
		    data = slotpage.getDataReadWrite();
		}
		Page.writeString(data, fo, value);
	    }
	}
    }

    /**
     * This method is called to set the value of an optional String
     * field of this object. 
     *
     * @param value The new String value. 
     **/

    @Override
    protected void setStringField (String value) { checkWriteAuthority(); writeStringField (value); }
    /**
     * Unchecked write, used by NameStep to restore this field.
     */
    private void setStringFieldInternal (String value) { writeStringField (value); }

    /**
     * Returns null when bit 0x80 of byte 1 is set. Otherwise it reads the string after the field
     * that readOptionalString reads, skipping that field and the one before it when they are
     * present.
     */
    private String readStringField ()
    {
	checkInterrupt();

	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}
	// The top bit of the signed byte is tested with the 0x80 mask, so a negative byte value still
	// gives the right answer.
	if ((data[start + 1 ] & 0x80) != 0)
	{
	    /* it is not String */
	    return null;
	}
	else
	{
	    /* it is a String */
	    // skip the fields stored before this one
	    int fs = start;
	    fs += 3;
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);

	    // Each of the two preceding optional strings is skipped only when its own bit is clear.
	    if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    assert fs < end;
	    // The prefix gives the payload length of this string.
	    int stringlength = unpackInt(data, fs);
	    fs += packedIntLen(stringlength);
	    int stringend = fs + stringlength;
	    assert fs <= end;
	    assert stringend <= end;
	    if (data[fs] == 0 && stringend > fs)
	    {
		assert (stringend - fs == 8);
		long stringId = getBigStringId(data, fs);
		return unpackBigString(getSession(), stringId);
	    }
	    else
	    {
		return Page.decodeString(data, fs, stringend);
	    }
	}
    }

    /**
     * This method is called to get an optional String field of
     * this object.
     *
     * @return The String field this object may or may not have, or
     * null when this object has no such String field.
     **/

    String getStringField () { checkReadAuthority(); return readStringField(); }

    /**
     * Writes the string that readStringField reads, absent under bit 0x80 of byte 1. The sign of
     * the byte does not matter, because the masks only test or flip that bit.
     */
    private void writeOptionalField (String value)
    {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
	int fo = 0;
	long wasBigString = 0;
	// An absent field is made present by clearing bit 0x80.
	if ((data[start + 1] & 0x80) != 0)
	{
	    data[start + 1] &= ~0x80;
	}
	else
	{
	    // skip the fields stored before this one
	    int fs = start;
	    fs += 3;
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	    if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedIntLen(data, fs);
	    if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    fs += packedLongLen(data, fs);

	    if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    // The two preceding optional strings are skipped when present, which puts fs at this
	    // field.
	    if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	    
	    fo = fs;

	    assert fo < end;

	    {
		int stringlength = unpackInt(data, fo);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = fo + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		if (data[stringstart] == 0 && stringlength > 0)
		{
		    assert stringlength == 8 : stringlength;
		    wasBigString = getBigStringId(data, stringstart);
		}
	    }
	}
	// Null sets bit 0x80 and removes any stored bytes.
	if (value == null)
	{		/* it is not String */
	    // The bit is set before shrinking, as in the other string writers.
	    data[start + 1] |= 0x80;
	    // oldlen refers to length of packed length + data
	    if (oldlen != 0)
	    {
		// shrink the old, no longer needed part
		shrinkObject(data, slot, fo, oldlen);
	    }
	}
	else
	{
	    /* it is a String */
	    if (fo == 0)
	    {
		// skip the fields stored before this one
		int fs = start;
		fs += 3;
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
		if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		
		if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
		// The same two conditional skips as above locate the insert point for a field that was
		// absent.
		if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
				
		fo = fs;
	    }
	    // The encoded length decides between inline storage and an 8-byte id.
	    int len = Page.encodedLength(value);
	    boolean bigString = false;
	    if (len > getPageSize()/10)
	    {
		bigString = true;
		len = 8;
	    }
	    int stringlength = len;
	    int stringlengthlength = packedIntLen(stringlength);
	    len += stringlengthlength;
	    if (len < oldlen)
	    {
		// shrink the no longer needed part
		shrinkObject(data, slot, fo, oldlen - len);
	    }
	    else if (len > oldlen)
	    {
		// A relocating enlarge requires the field to be found again from its relative offset.
		if (enlarge(data, slot, fo, len - oldlen))
		{
		    // this change may have invalidaded slotpage and offset
		    int relative = fo - start;
		    slotpage = getPage();
		    data = slotpage.getDataReadWrite();
		    slot = getSlot();
		    offset = getOffset(data, slot);
		    start = Page.readUnsignedShort(data, offset);
		    end = Page.readUnsignedShort(data, offset - 2);
		    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		    if ((data[start]) <= -127)
		    {
			long refps = (data[start] == -128) ?
			    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
	    packInt(data, fo, stringlength);
	    fo += stringlengthlength;
	    if (bigString)
	    {
		if (wasBigString != 0)
		{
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
		    deleteBigString(getSession(), getOwnerId(), wasBigString);
		    // this may have moved some things around...
		    data = slotpage.getDataReadWrite();
		}
		Page.writeString(data, fo, value);
	    }
	}
    }

    /**
     * Checked setter for the field read by readStringField.
     */
    void setOptionalField (String value) { checkWriteAuthority(); writeOptionalField (value); }
    /**
     * Unchecked form, used by NameStep.
     */
    private void setOptionalFieldInternal (String value) { writeOptionalField (value); }
    
    private DocumentTypeImpl2 readReferenceField ()
    {
	// Reads the DocumentTypeImpl2 reference after the last optional string and loads it through
	// DocumentTypeImpl2.load. A stored 0 gives null.
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset = getOffset(data, slot);
	int start = Page.readUnsignedShort(data, offset);
	int end = Page.readUnsignedShort(data, offset - 2);
	if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	if ((data[start]) <= -127)
	{
	    long refps = (data[start] == -128) ?
		getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
	    slotpage = getPageFromPS(refps);
	    data = slotpage.getDataReadOnly();
	    slot = getSlotFromPS(refps);
	    assert slot < Page.readUnsignedShort(data, 27) : slot;
	    offset = getOffset(data, slot);
	    start = Page.readUnsignedShort(data, offset);
	    end = Page.readUnsignedShort(data, offset - 2);
	    assert end > start;
	}
	// skip the fields stored before this one
	int fs = start;
	fs += 3;
	fs += packedLongLen(data, fs);
	fs += packedIntLen(data, fs);
	if ((data[start + 1] & 0x10) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	if ((data[start + 1] & 8) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	if ((data[start + 2] & 0x20) == 0) fs += packedLongLen(data, fs);
	if ((data[start + 2] & 0x10) == 0) fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	fs += packedLongLen(data, fs);
	if ((data[start + 1] & 0x20) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	fs += packedIntLen(data, fs);
	if ((data[start + 1] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	if ((data[start + 1] & 2) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	fs += packedLongLen(data, fs);
	if ((data[start + 2] & 0x40) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	if ((data[start + 2] & 4) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	// The 0x80 test on byte 1 checks the top bit of the signed byte.
	if ((data[start + 1] & 0x80) == 0) fs += packedIntLen(data, fs) + unpackInt(data, fs);
	assert fs < end;
	// A stored 0 is the null marker.
	long d = unpackLong(data, fs);
	if (d == 0) 
	{
	    return null;
	}
	else
	{
	    long diff = getRelDiff(d);
	    long id = getPageAndSlot() + diff;

	    Page idpage = getPageFromPS(id);
	    int idslot = getSlotFromPS(id);

	    return DocumentTypeImpl2.load(idpage, idslot);
	}
    }


    /**
     * This method is called to get a reference field of
     * this object.
     *
     * @return The reference field this object may or may not have, or
     * null when this object has no such reference field.
     **/

    DocumentTypeImpl2 getReferenceField () { checkReadAuthority(); return readReferenceField(); }
    /**
     * Unchecked read, used by addAllReferences.
     */
    private DocumentTypeImpl2 getReferenceFieldInternal () { return readReferenceField(); }

    /**
     * Deserialization step with the same behaviour as Frame3. It applies a permissions entry,
     * reads the ChildIndexNode type byte and queues NameStep, with an object step on top when an
     * entry follows.
     */
    private class Frame8 extends DeserializeStep {

        /**
         * Permissions entry filled by the preceding step, or null.
         */
        private final PermissionEntry permissions;

        /**
         * Header flag bytes from the stream.
         */
        private final byte[] flags;

        /**
         * Links this step ahead of stack.
         */
        Frame8(com.minetra.core.PermissionEntry permissions, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer us, com.minetra.core.DeserializeStep stack) throws IOException {
            if (permissions != null) {
                StoredDocument.this.setPermissionsInternalUnprotected(permissions);
            }
            // One type byte is always read, since the ChildIndexNode reference has no flag in the
            // stream.
            int type = us.readByte();
            if (type == -128) {
                stack = new com.minetra.dom.storage.StoredDocument.NameStep(null, flags, stack);
            } else {
                // The node is created empty and filled by the object step pushed above NameStep.
                ChildIndexNode node = ChildIndexNode.create(null, 0, type);
                stack = new com.minetra.dom.storage.StoredDocument.NameStep(node, flags, stack);
                stack = new com.minetra.core.DeserializeObjectStep(node, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the DocumentTypeImpl2 distance into the field that readReferenceField reads; null is
     * stored as 0. The -128 mask on byte 1 is the same bit as 0x80, written as a signed byte.
     */
    private void writeReference(com.minetra.dom.DocumentTypeImpl2 value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen;
        int valuePos;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // & -128 tests the top bit, the same as & 0x80.
        if ((data[start + 1] & -128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the stored packed length of the current distance.
        oldlen = packedLongLen(data, valuePos);
        long absDiff;
        if (value == null) {
            absDiff = 0;
        } else {
            // The distance is measured from this object's page-and-slot and must not be 0.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            absDiff = getAbsDiff(diff);
        }
        // The field shrinks or grows when the packed size of the new distance differs.
        int len = packedLongLen(absDiff);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            // After a relocating enlarge, the field is found again at the same distance from the
            // record start.
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packLong(data, valuePos, absDiff);
    }

    void setReferenceChecked(com.minetra.dom.DocumentTypeImpl2 value) {
        // Checked setter for the DocumentTypeImpl2 reference.
        checkWriteAuthority();
        writeReference(value);
    }

    public void setReference(com.minetra.dom.DocumentTypeImpl2 value) {
        // Public setter for the same field, without an authority check.
        writeReference(value);
    }

    private int readInt() {
        // Reads the packed int after the DocumentTypeImpl2 reference. createInSegment seeds this
        // field with the content type, and it has no absence bit.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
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
        if ((data[start + 1] & 16) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & -128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the DocumentTypeImpl2 reference, which is always present.
        pos += packedLongLen(data, pos);
        assert pos < end;
        // The int is returned as stored.
        return unpackInt(data, pos);
    }

    int getInt() {
        // Checked getter for the int field.
        checkReadAuthority();
        return readInt();
    }

    /**
     * Resizes and rewrites the packed int after the DocumentTypeImpl2 reference.
     */
    private void writeInt(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen;
        int valuePos;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & -128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The DocumentTypeImpl2 reference is skipped to reach the int field.
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        // oldlen measures the stored int and len the new one; equal lengths overwrite in place.
        oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            // The record moved during enlarge, and the field position is rebuilt below.
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packInt(data, valuePos, value);
    }

    private void storeInt(int value) {
        // Unchecked write, used by NameStep.
        writeInt(value);
    }

    private String readString2() {
        // Returns null when bit 8 of byte 2 is set. Otherwise the string has no length prefix of
        // its own: it starts after the packed int field and runs to the record end, so it has to
        // stay the last field. A zero first byte with data after it marks an 8-byte big-string id.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The absence bit is checked before the walk.
        if ((data[start + 2] & 8) != 0) {
            return null;
        } else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 2] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 2) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 2] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & -128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            // Skips the int field, after which only this string remains.
            pos += packedIntLen(data, pos);
            // The record end also serves as the string end.
            int stringEnd = end;
            assert pos <= end;
            assert stringEnd <= end;
            // a zero first byte followed by data marks a reference to a separately stored big string
            if ((data[pos] == 0) && (stringEnd > pos)) {
                assert (stringEnd - pos) == 8;
                long stringId = getBigStringId(data, pos);
                return unpackBigString(this.getSession(), stringId);
            }
            return Page.decodeString(data, pos, stringEnd);
        }
    }

    String getString2() {
        // Checked getter for the trailing string.
        checkReadAuthority();
        return readString2();
    }

    /**
     * Writes the trailing string. Because it runs to the record end, its old size is end minus its
     * start, and the new size is the encoded length or 8, with no prefix. For example, replacing a
     * 10-byte tail with a 4-byte one shrinks the record by 6.
     */
    private void writeString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valuePos = 0;
        long wasBigString = 0;
        // An absent field is made present by clearing bit 8.
        if ((data[start + 2] & 8) != 0) {
            // & -9 clears bit 8 and keeps the rest, because -9 is the same as ~8.
            data[start + 2] &= -9;
        } else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 2] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 2) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 2] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & -128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            valuePos = pos;
            // Without a prefix, the old size is the distance from the field start to the record
            // end.
            int stringlength = end - pos;
            int stringstart = pos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte in a non-empty tail marks a stored big-string id.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Null sets bit 8 and removes the whole tail, if any.
        if (value == null) {
            data[start + 2] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // A field that was absent starts after the int field.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 8) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 2] & 16) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 2) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 64) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 2] & 4) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & -128) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                valuePos = pos;
            }
            // No prefix is added here, unlike the other string writers.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings longer than a tenth of a page are stored apart; the slot keeps an 8-byte id
            if (len > (getPageSize() / 10)) {
                bigString = true;
                len = 8;
            }
            // The tail shrinks, grows or is overwritten depending on its old and new sizes.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
            // For a big string, the old id is reused if there was one; otherwise a new id is
            // written.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    void setString2(String value) {
        // Checked setter for the trailing string.
        checkWriteAuthority();
        writeString(value);
    }

    /**
     * Produces a wrapper over the same slot in another session. The page is flushed first, then
     * the page with the same id is fetched from the target session and the same slot is wrapped.
     */
    @Override
    public DocumentNode cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The flush comes before the lookup, so the target session fetches the page after this
        // page's flush.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DocumentNode(clonePage, getSlot());
    }
	
	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
		// The segment id is written first, and deserializeFields reads it first to choose the
		// segment for the new page.
		serializer.writeString(getSegmentRef().getId());
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			// If we encounter a bogus slot, stop serializing
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			// Follow the page/slot pointer
			long refps = (data[start]==-128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// Flags (3 bytes)
		int fs = start;
		// The header bytes are sent as stored, except for flag byte 2 below.
		int flag0 = data[fs];
		serializer.writeByte((byte) flag0);
		fs++;
		int flag1 = data[fs];
		serializer.writeByte((byte) flag1);
		fs++;
		int flag2 = data[fs];

		// The trailing custom fields are not written, so mark them as absent
		flag2 |= 8;

		// Setting bit 8 on the copy sent tells the reader that the trailing string is absent,
		// matching its omission at the end of FieldsStep.
		serializer.writeByte((byte) flag2);
		fs++;

		assert fs < end;

		// The id and options are copied as their packed bytes, and the cursor moves by their
		// stored lengths.
		int len = packedLongLen(data, fs);
		serializer.writeBytes(data, fs, len);
		fs += len;

		assert fs < end;

		len = packedIntLen(data, fs);
		serializer.writeBytes(data, fs, len);
		fs += len;

		// content
		if ((data[start+1] & 0x10) == 0) {
			// The content is written only when present. A big string is expanded from its id, so
			// the stream carries the text itself.
			assert fs < end;
			int len2 = unpackInt(data, fs);
			fs += packedIntLen(len2);
			assert fs <= end;
			if (data[fs] ==  0 && len2 > 0) {
				assert len2 == 8;
				// it's id
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len2);
			}
			fs += len2;
		}

		// description
		if ((data[start+1] & 8) == 0) {
			// The description follows the same rule: written only when present, and big strings
			// expanded.
			assert fs < end;
			int len2 = unpackInt(data, fs);
			fs += packedIntLen(len2);
			assert fs <= end;
			if (data[fs] ==  0 && len2 > 0) {
				assert len2 == 8;
				// it's id
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len2);
			}
			fs += len2;
		}

		// The three fixed references after the description are stepped over without being written.
		long packedRef;
		long diff;

		// Three packed longs that are skipped
		packedRef = unpackLong(data, fs);
		fs += packedLongLen(packedRef);

		packedRef = unpackLong(data, fs);
		fs += packedLongLen(packedRef);

		packedRef = unpackLong(data, fs);
		fs += packedLongLen(packedRef);

		// When a ref target is present, its object is pushed on top of ReferenceStepOne so it is
		// serialized before the rest of the fields. Otherwise ReferenceStepOne is queued alone and
		// the stream carries no object for it.
		if ((data[start+2] & 0x20) == 0) {

			// Serialize refTarget
			packedRef = unpackLong(data, fs);
			fs += packedLongLen(packedRef);
			diff = getRelDiff(packedRef);
			long refTargetId = getPageAndSlot()+diff;
			Page refTargetPage = getPageFromPS(refTargetId);
			int refTargetSlot = getSlotFromPS(refTargetId);
			ObjectHashTable refTarget = ObjectHashTable.fromSlot(refTargetPage, refTargetSlot);
			// ReferenceStepOne resumes at fs, which is now past the ref target.
			stack = new ReferenceStepOne(slotpage, start, end, fs, stack);
			stack = new SerializeObjectStep(refTarget, stack);
		} else {
			// Without a ref target the cursor stays where the three fixed references ended.
			stack = new ReferenceStepOne(slotpage, start, end, fs, stack);
		}
		
		return stack;

	}

	/**
	 * Second stage of serialization. It resumes at the saved cursor and, when bit 0x10 of byte 2
	 * shows permissions present, pushes the PermissionEntry for serialization ahead of
	 * ReferenceStepTwo.
	 */
	private class ReferenceStepOne
	extends SlotPageStep
	{

		ReferenceStepOne(Page slotpage, int start, int end, int fs, WriteTask next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
			// Each stage fetches the page buffer afresh instead of carrying one over from the
			// previous stage.
			byte[] data = slotPage.getDataReadOnly();

			// The permissions object is written only when its absence bit is clear, matching the
			// flag test in NodeFrame9.
			if ((data[start+2] & 0x10) == 0) {

				// Serialize permissions
				long packedRef = unpackLong(data, freeSpace);
				freeSpace += packedLongLen(packedRef);

				// The distance is added to this object's page-and-slot to find the entry.
				long diff = getRelDiff(packedRef);
				long feedRefId = getPageAndSlot()+diff;
				Page feedRefPage = getPageFromPS(feedRefId);
				int feedRefSlot = getSlotFromPS(feedRefId);
				PermissionEntry feedRef = PermissionEntry.wrap(feedRefPage, feedRefSlot);
				// ReferenceStepTwo resumes after the permissions field.
				stack = new ReferenceStepTwo(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(feedRef, stack);

			} else {
				stack = new ReferenceStepTwo(slotPage, start, end, freeSpace, stack);
			}

			return stack;
		}

	}

	/**
	 * Third stage. It steps over the version reference and the two DomNode references, then always
	 * queues the ChildIndexNode reference for serialization, as null when the stored distance is
	 * 0, ahead of FieldsStep.
	 */
	private class ReferenceStepTwo
	extends SlotPageStep
	{

		ReferenceStepTwo(Page slotpage, int start, int end, int fs, WriteTask next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {

			byte[] data = slotPage.getDataReadOnly();

			// These three reads move past the version reference and the two DomNode references
			// without writing them.
			long packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			// Serialize otherRef
			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			long diff;
			ChildIndexNode index;
			// 0 means no reference, but the object step is still pushed with null, matching
			// Frame9, which always reads a type byte.
			if (packedRef == 0L) {
				index = null;
			} else {
				diff = getRelDiff(packedRef);
				long orRefId = getPageAndSlot()+diff;
				Page orRefPage = getPageFromPS(orRefId);
				int orRefSlot = getSlotFromPS(orRefId);
				index = ChildIndexNode.fromSlot(orRefPage, orRefSlot);
			}
			// FieldsStep is queued below the object step, so the ChildIndexNode is written before
			// the remaining fields.
			stack = new FieldsStep(slotPage, start, end, freeSpace, stack);
			stack = new SerializeObjectStep(index, stack);
			return stack;
		}

	}

	/**
	 * Last stage. It writes encoding, index, text, label, the string after the LibraryChildVersion
	 * reference, the two optional strings and the int field. It skips the LibraryChildVersion and
	 * DocumentTypeImpl2 references and the trailing string, then writes the post-process and owner
	 * fields.
	 */
	private class FieldsStep
	extends SlotPageStep
	{
		FieldsStep(Page slotpage, int start, int end, int fs, WriteTask next) {
			super(slotpage, start, end, fs, next);
		}
		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {

			byte[] data = slotPage.getDataReadOnly();

			// encoding
			if ((data[start+1] & 0x20) == 0) {
				// Each optional string is sent only when its absence bit is clear, matching the
				// tests NameStep makes on the same flag bytes.
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);

					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len2);
				}
				freeSpace += len2;

			}			

			// index
			assert freeSpace < end;
			// The index is copied as its packed bytes.
			int len = packedIntLen(data, freeSpace);
			serializer.writeBytes(data, freeSpace, len);
			freeSpace += len;

			// text
			if ((data[start+1] & 4) == 0) {
				// The text is written when bit 4 of byte 1 is clear.
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}

			// string
			if ((data[start+1] & 2) == 0) {
				// The label is written when bit 2 of byte 1 is clear.
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}

			// The LibraryChildVersion reference is skipped, not sent.
			long packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);
			// stringValue
			if ((data[start+2] & 0x40) == 0) {
				// The string after it is written when bit 0x40 of byte 2 is clear.
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}
			// stringField
			if ((data[start+2] & 4) == 0) {
				// The next string is written when bit 4 of byte 2 is clear.
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}
			// optionalField
			if ((data[start+1] & 0x80) == 0) {
				// The string guarded by bit 0x80 of byte 1 is written when that bit is clear.
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}

			// The DocumentTypeImpl2 reference is skipped as well.
			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			// integerField
			assert freeSpace < end;
			// The int field goes out as packed bytes, and NameStep reads it with readInt.
			len = packedIntLen(data, freeSpace);
			serializer.writeBytes(data, freeSpace, len);
			freeSpace += len;

			// Custom fields are skipped, not written
			if ((data[start+2] & 8) == 0) {
				// The cursor moves to the end of the record without writing. The flag byte already
				// sent tells the reader the field is absent.
				int len2 = end - freeSpace;
				assert freeSpace <= end;
				freeSpace += len2;
			}

			// The post-process and owner fields come after every record field, and NameStep reads
			// them in the same order.
			serializePostProcess(serializer);
			serializeOwnerFields(serializer);

			return stack;
		}
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// Rebuilds a record from the stream. It reads the segment id and flags, allocates a new
		// slot sized at one byte per field that will be present, copies the flags, binds this
		// object to the slot, pushes it as owner, and writes id, options, content and description.
		// The remaining fields go to NodeFrame9, Frame9 and NameStep, and NameStep pops the owner
		// at the end.
		String segmentId = deserializer.readString();
		SegmentBase segment = deserializer.getNodeById(segmentId);

		int numflags = 3;
		final byte[] flags = new byte[numflags];
		for (int i = 0;i<numflags;i++) {
			flags[i] = deserializer.readByte();
		}

		Session session=deserializer.getSession();

		// len counts three header bytes plus one placeholder byte per field that will be present.
		// For example, with every optional field absent that is 3 + 13 = 16, and each writer later
		// grows its field to its real size.
		int len = 3; // number of flags

		len++;
		len++;

		if ((flags[1] & 0x10) == 0) {
			len++; // content
		}
		if ((flags[1] & 8) == 0) {
			len++; // description
		}
		len++;
		len++;
		len++;

		if ((flags[2] & 0x20) == 0) {
			len++;
		}
		if ((flags[2] & 0x10) == 0) { 
			len++;
		}

		len++;
		len++;
		len++;
		len++;

		if ((flags[1] & 0x20) == 0) {
			len++; // encoding
		}

		len++; // index 

		if ((flags[1] & 4) == 0) {
			len++; // text
		}

		if ((flags[1] & 2) == 0) {
			len++; // string
		}

		len++;

		if ((flags[2] & 0x40) == 0) {
			len++; // stringValue 
		}

		if ((flags[2] & 4) == 0) {
			len++; // stringField 
		}

		if ((flags[1] & 0x80) == 0) {
			len++; // optionalField 
		}

		len++;
		len++; // integerField

		// Always a type-3 page, the same type createInSegment uses when temporary is false.
		int pagetype = 3;
		Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		// The slot is sized from len, and its start is read back from the slot directory.
		byte[] data = initializeOwnerPage(page, len, 5);
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The received flags go straight into the header, so the absence bits are in force before
		// any field is written and each writer finds its field where the flags say.
		for (int i = 0; i < numflags; i++) {
			data[start+i] = flags[i];
		}
		// setPageAndSlot binds this object to the new slot before any setter runs, because every
		// setter resolves the record through getPage and getSlot.
		setPageAndSlot(page, slot);

		// pushOwner is balanced by popOwner at the end of NameStep, after all queued object steps.
		deserializer.pushOwner(this);

		long idValue=deserializer.readLong();
		// setIdInternal checks write authority, unlike the unchecked writers used for the later
		// fields.
		setIdInternal(idValue);
		int options=deserializer.readInt();
		setOptions(options);

		// content
		if ((flags[1] & 0x10) == 0) {
			String content = deserializer.readString();
			// The content is read only when its bit is clear, the same test serializeFields used
			// when writing it.
			writeContentUnchecked(content);
		}

		// description
		if ((flags[1] & 8) == 0) {
			String content = deserializer.readString();
			// The description is restored through the unchecked writer.
			storeDescription(content);
		}

		// refTarget
		if ((flags[2] & 0x20) == 0) {
			// A type byte of -128 means no object follows. Otherwise an empty ObjectHashTable of
			// that type is created and filled by the object step pushed on top of NodeFrame9.
			int nextType = deserializer.readByte();
			if (nextType == -128) {
				stack = new NodeFrame9(null, flags, stack);
			} else {
				ObjectHashTable node = ObjectHashTable.fromSlotWithType(null, 0, nextType);
				stack = new NodeFrame9(node, flags, stack);
				stack = new DeserializeObjectStep(node, stack);
			}
		} else {
			// With the ref-target bit set nothing is read, NodeFrame9 gets null, and the field
			// stays absent.
			stack = new NodeFrame9(null, flags, stack);
		}
		
		return stack;
	}

	/**
	 * First queued step. It applies the ref target, then reads the permissions type byte when bit
	 * 0x10 of flag byte 2 is clear, and queues Frame9.
	 */
	private class NodeFrame9
	extends DeserializeStep
	{
		/**
		 * Ref-target object filled by the preceding object step, or null.
		 */
		private final ObjectHashTable node;
		/**
		 * Header flag bytes from the stream.
		 */
		private final byte[] flags;

		/**
		 * Links this step ahead of stack.
		 */
		NodeFrame9(ObjectHashTable node, byte flags[], DeserializeStep stack) {
			super(stack);
			this.node = node;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			// writeRefTarget replaces the one-byte placeholder reserved for this field, resizing
			// it as needed.
			if (node != null) {
				storeRefTarget(node);
			}

			// permissions
			if ((flags[2] & 0x10) == 0) {

				// -128 again marks an entry that was not written.
				int nextType = deserializer.readByte();
				if (nextType == -128) {
					stack = new Frame9(null, flags, stack);
				} else {
					// wrapTyped is given no page, slot 0 and the type read, and the object step
					// pushed above Frame9 fills it.
					PermissionEntry feedRef = PermissionEntry.wrapTyped(null, 0, nextType);
					stack = new Frame9(feedRef, flags, stack);
					stack = new DeserializeObjectStep(feedRef, stack);
				}
			} else {
				stack = new Frame9(null, flags, stack);
			}
			return stack;
		}
	}

	/**
	 * Second queued step. It applies the permissions entry, then always reads the type byte for
	 * the ChildIndexNode reference and queues NameStep.
	 */
	private class Frame9
	extends DeserializeStep
	{
		/**
		 * Permissions entry filled by the preceding object step, or null.
		 */
		private final PermissionEntry permissions;
		/**
		 * Header flag bytes from the stream.
		 */
		private final byte[] flags;

		/**
		 * Links this step ahead of stack.
		 */
		Frame9(PermissionEntry permissions, byte flags[], DeserializeStep stack) {
			super(stack);
			this.permissions = permissions;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (permissions != null) {
				// Permissions are written through the unprotected setter, without an authority
				// check.
				setPermissionsInternalUnprotected(permissions);
			}

			// No flag guards this byte, matching ReferenceStepTwo, which always queues this
			// object.
			int nextType = deserializer.readByte();

			if (nextType == -128) {
				stack = new NameStep(null, flags, stack);
			} else {
				// otherRef
				ChildIndexNode otherRef = ChildIndexNode.fromSlotWithType(null, 0, nextType);
				// The node is filled by the object step pushed on top, before NameStep stores it.
				stack = new NameStep(otherRef, flags, stack);
				stack = new DeserializeObjectStep(otherRef, stack);
			}

			return stack;
		}
	}

	/**
	 * Final step. It applies the ChildIndexNode reference, then reads the remaining scalar and
	 * string fields in layout order, each through its unchecked writer. It finishes with the
	 * post-process and owner fields before popping the owner.
	 */
	private class NameStep
	extends DeserializeStep
	{

		/**
		 * ChildIndexNode filled by the preceding object step, or null.
		 */
		private final ChildIndexNode index;
		/**
		 * Header flag bytes from the stream.
		 */
		private final byte[] flags;

		/**
		 * Links this step ahead of stack.
		 */
		NameStep(ChildIndexNode index, byte flags[], DeserializeStep stack) {
			super(stack);
			this.index = index;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {

			// The ChildIndexNode reference is applied first, replacing its placeholder byte.
			if (index != null) {
				writeOtherReferenceUnchecked(index);
			}

			// encoding
			if ((flags[1] & 0x20) == 0) {
				// Strings are read only when their absence bit is clear, in the same order
				// FieldsStep wrote them.
				String encoding = deserializer.readString();
				writeEncodingUnchecked(encoding);
			}

			// index
			int index = deserializer.readInt();
			// The local int named index shadows the field; the field holding the ChildIndexNode
			// was already used above.
			writeIndexUnchecked(index);

			// text
			if ((flags[1] & 4) == 0) {
				String text = deserializer.readString();
				writeTextUnchecked(text);
			}

			// string
			if ((flags[1] & 2) == 0) {
				String string = deserializer.readString();
				// The label is restored through setString, which writes without an authority
				// check.
				setString(string);
			}
			// stringValue
			if ((flags[2] & 0x40) == 0) {
				String stringValue = deserializer.readString();
				setStringValue(stringValue);
			}

			// stringField
			if ((flags[2] & 4) == 0) {
				String stringField = deserializer.readString();
				setStringFieldInternal(stringField);
			}

			// optionalField
			if ((flags[1] & 0x80) == 0) {
				String optionalField = deserializer.readString();
				setOptionalFieldInternal(optionalField);
			}

			// integerField
			int integerField = deserializer.readInt();
			// The int field, seeded with the content type in createInSegment, is the last record
			// field restored.
			storeInt(integerField);

			// The post-process and owner fields are read after the record fields, in the order
			// FieldsStep wrote them.
			deserializePostProcess(deserializer);
			deserializeOwnerFields(deserializer);

			// popOwner closes the pushOwner made in deserializeFields.
			deserializer.popOwner();
			return stack;
		}
	}

	/**
	 * Gathers the objects this document refers to. It adds the special owner objects first, then
	 * the results of getParentRef, getSiblingRef and getLibraryContext, then each reference field
	 * of the record read without authority checks. addNonXodObjectReferences is called last. Each
	 * reference goes through addReference with the shared seen set, including null results as
	 * read.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		addSpecialOwnerObjects(seen);

		DomLibrary parentRef = getParentRef();
		addReference(seen, objectsToProcess, parentRef);
		DomLibrary sibling = getSiblingRef();
		addReference(seen, objectsToProcess, sibling);
		LibraryContext context = getLibraryContext();
		addReference(seen, objectsToProcess, context);

		// This ref-target read is the unchecked one. It yields null when bit 0x20 of byte 2 is
		// set.
		ObjectHashTable refTarget = readRefTargetInternal();
		addReference(seen, objectsToProcess, refTarget);
		// Permissions come through the unprotected getter, so no read authority is needed here.
		PermissionEntry feedRef = getPermissionsInternalUnprotected();
		addReference(seen, objectsToProcess, feedRef);
		Namebase version = getVersionRef();
		addReference(seen, objectsToProcess, version);

		// Both DomNode references and the ChildIndexNode reference are read with the unchecked
		// readers and may be null when their field holds 0.
		DomNode node1 = readNodeRefInternal();
		addReference(seen, objectsToProcess, node1);
		DomNode node2 = readReferenceUnchecked2();
		addReference(seen, objectsToProcess, node2);
		ChildIndexNode otherRef = readOtherReferenceUnchecked();
		addReference(seen, objectsToProcess, otherRef);
		LibraryChildVersion node = readReferenceUnchecked();
		addReference(seen, objectsToProcess, node);
		DocumentTypeImpl2 node10 = getReferenceFieldInternal();
		addReference(seen, objectsToProcess, node10);
		// Non-Xod object references are added after all record fields.
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
