package com.minetra.dom.storage;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.Page;
import com.minetra.kernel.AbstractSegment;

/**
 * Document whose fields are stored in a slot of a page.
 */
abstract class StoredDocument extends DomDocument {
    StoredDocument(Page pg, int slot) {
        super(pg, slot);
    }

    /**
     * wraps the document stored in the given slot
     * @param page the page on which the document lives
     * @param slot the slot used for this document
     */
    public static DocumentNode wrapPage(Page page, int slot) {
        return new DocumentNode(page, slot);
    }

    /**
     * wraps the document stored in the given slot
     * @param page the page on which the document lives
     * @param slot the slot used for this document
     */
    public static DocumentNode wrapPageWithType(Page page, int slot, int type) {
        return new DocumentNode(page, slot);
    }

    /**
     * Builds a new document record in slot 0 of a free page of the segment. It writes the header,
     * id, options and content type, and marks every other field null.
     */
    static public DocumentNode createInSegment(AbstractSegment segment, boolean temporary, int Type, int NodeType,long IdInternal,int Options,int ContentType,boolean IsVersion10) {
        Session session=segment.getSession();
        // Worked layout: if IdInternal packs to 2 bytes and Options and ContentType to 1 each, id
        // sits at 3, options at 5, the one-byte fields at 6 to 15, content type at 16, and len
        // ends at 17.
        int len=3;               // type byte and two flag bytes
        int offsetIdInternal=len;
        len+=packedLongLen(IdInternal);
        int offsetOptions=len;
        len+=packedIntLen(Options);
        // Several offsets share one position because those fields start out null and take no
        // bytes. Only the one-byte fields and the packed values add to len.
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
        // Temporary documents get page type 1 and all others get 3.
        int pagetype=(temporary ? 1 : 3);
        Page page=session.getFreePage(segment,pagetype);
        int slot=0;
        byte[] data=initializeOwnerPage(page,len,5);
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        data[start]=0;
        // The header byte holds Type in its top two bits and NodeType in its low six.
        data[start]|=((Type       & 3) << 6);
        data[start]|=((NodeType   & 63) << 0);
        data[start+1]=0;
        // Byte 2 starts with bits 0 and 1 set. Bit 7 carries IsVersion10 and is the bit
        // getFlagsByte2Bit7 reads.
        data[start+2]=3;
        data[start+2]|=((IsVersion10 ? 1 : 0) << 7);
        packLong(data, start + offsetIdInternal,IdInternal);
        packInt(data,start+offsetOptions,Options);
        // Each field given no bytes in len is marked null by its flag bit. In this class only bit
        // 4 of byte 1 is read, by the string accessors.
        data[start+1] |=(1 << 4); // string field starts out null
        data[start+1] |=(1 << 3);
        data[start+2] |=(1 << 5);
        data[start+2] |=(1 << 4);
        data[start+1] |=(1 << 5);
        data[start+1] |=(1 << 2);
        data[start+1] |=(1 << 1);
        data[start+2] |=(1 << 6);
        data[start+2] |=(1 << 2);
        // Bits 0 and 6 of byte 1 stay clear, so a new document starts with getFlagsByte1Bit0 and
        // isReadOnlyFlag both false.
        data[start+1] |=(1 << 7);
        packInt(data,start+offsetContentType,ContentType);
        data[start+2] |=(1 << 3);
        return new DocumentNode(page,slot);
    }

    boolean isReadOnlyFlag() {
        Page slotpage=getPage(); byte[] data=slotpage.getDataReadOnly(); int slot=getSlot();
        // The slot table holds the record start at offset and its end two bytes before. An end not
        // past the start means the slot holds no record, and error 104 is raised.
        int offset=getOffset(data,slot); int start=Page.readUnsignedShort(data,offset); int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // A first byte of -128 or -127 marks a forwarding stub, not the record. For -128 the
        // target is this node's page-and-slot plus a relative distance unpacked after that byte;
        // for -127 it is the stored forwarded oid. Every accessor follows the stub once and then
        // works on the target record.
        if (data[start]<=-127) {
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadOnly(); slot=getSlotFromPS(ps);
            // The forwarded slot must be below the unsigned short kept at byte 27 of the target
            // page.
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        // The read-only state is bit 0x40 of flag byte 1.
        return (data[start + 1] & (0x40)) != 0;
    }

    void setReadOnlyFlag(boolean v) {
        Page slotpage=getPage();
        byte[] data=slotpage.getDataReadWrite();
        int slot=getSlot(); int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if ((data[start])<=-127) { // forwarding oid
            long ps=(((data[start])) == -128 ? getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : getForwardedOid());
            // Setters follow the stub with a writable array, so the bit is changed in the target
            // record and not in the stub.
            slotpage=getPageFromPS(ps); data=slotpage.getDataReadWrite(); slot=getSlotFromPS(ps);
            assert(slot<Page.readUnsignedShort(data,27)): slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset); end=Page.readUnsignedShort(data,offset-2);
            assert(end>start);
        }
        if (v) {
            data[start + 1] |= (0x40);
        } else {
            data[start + 1] &= (~(0x40));
        }
    }

    @Override
    public boolean getFlagsByte1Bit0()  {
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
        return (data[start + 1] & (1)) != 0;
    }

    @Override
    protected void setFlagsByte1Bit0(boolean v)  {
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
            data[start + 1] |= (1);
        } else {
            data[start + 1] &= (~(1));
        }
    }

    @Override
    protected boolean getFlagsByte2Bit7() {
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
        return (data[start + 2] & (0x80)) != 0;
    }

    @Override
    protected void setFlagsByte2Bit7(boolean v)  {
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
        // The id is the first field after the three header bytes.
        pos+=3;
        assert(pos<end);
        return unpackLong(data,pos);
    }
    @Override
    protected long getIdInternal() {
        return readId();
    }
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
        fieldPos=pos; assert(fieldPos<end); oldlen=packedLongLen(data,fieldPos);
        int len=packedLongLen(value);
        // A shorter encoding gives the spare bytes back. A longer one asks enlarge for room, which
        // may move the record.
        if (len<oldlen) {
            shrinkObject(data,slot,fieldPos,oldlen-len);
        } else if (len>oldlen && enlarge(data,slot,fieldPos,len-oldlen)) {
            // The field's distance from the record start stays the same when the whole record
            // moves, so it gives the field position in the relocated record.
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
        packLong(data,fieldPos,value);
    }
    @Override
    protected void setIdInternal(long value)  {
        // Checked setters test write authority before writing. The Unchecked variants write
        // directly.
        checkWriteAuthority();
        writeId(value);
    }

    @Override
    protected void setIdInternalUnchecked(long value) {
        writeId(value);
    }

    //
    // options
    //
    private int readOptions() {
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
        // Options follow the packed id, so the id's encoded length is skipped first.
        pos+=packedLongLen(data,pos);
        assert(pos<end);
        return unpackInt(data,pos);
    }
    @Override
    public int getOptions()  {
        // getOptions tests read authority, but getOptionsUnchecked and getIdInternal read without
        // a check.
        checkReadAuthority();
        return readOptions();
    }
    @Override
    protected int getOptionsUnchecked() {
        return readOptions();
    }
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
        fieldPos=pos; assert(fieldPos<end); oldlen=packedIntLen(data,fieldPos);
        int len=packedIntLen(value);
        if (len<oldlen) {
            shrinkObject(data,slot,fieldPos,oldlen-len);
        } else if (len>oldlen && enlarge(data,slot,fieldPos,len-oldlen)) {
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
        packInt(data,fieldPos,value);
    }

    @Override
    protected void setOptionsInternal(int value) {
        checkWriteAuthority();
        writeOptions(value);
    }

    @Override
    protected void setOptionsUnchecked(int value) {
        writeOptions(value);
    }

    //
    // string field, null when flag 0x10 of the second byte is set
    //
    private String readContent() {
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
        if ((data[start + 1] & (1 << 4)) != 0) {
            return null;
        }
        int pos=start;
        pos+=3;
        // The string starts after the packed id and options. It is stored as a packed length
        // followed by that many bytes.
        pos+=packedLongLen(data,pos);
        pos+=packedIntLen(data,pos);
        assert(pos<end);
        int stringlength=unpackInt(data,pos);
        // Skip the length prefix using the encoded size of the value just read, which equals the
        // prefix length.
        pos+=packedIntLen(stringlength);
        int stringend=pos+stringlength;
        assert(pos<=end);
        assert(stringend<=end);
        // A non-empty payload whose first byte is 0 is not text but an 8-byte big string id. Any
        // other first byte, or an empty payload, is decoded inline.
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
        return readContent();
    }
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
        // A null string occupies no bytes. Clearing the flag leaves oldlen and fieldPos at 0, so
        // the field is inserted fresh below.
        if ((data[start + 1] & (1 << 4)) != 0) {
            data[start + 1] &= (~(1 << 4));
        } else {
            int pos=start; pos+=3; pos+=packedLongLen(data,pos); pos+=packedIntLen(data,pos);
            fieldPos=pos; assert(fieldPos<end);
            int stringlength=unpackInt(data,fieldPos);
            int stringlengthlength=packedIntLen(stringlength);
            int stringstart=fieldPos+stringlengthlength;
            oldlen=stringlengthlength+stringlength;
            assert(stringlength>=0); assert(stringstart<=end);
            // This follows the reader's rule. The old big string id is kept so it can be rewritten
            // in place, or deleted when the new value fits inline.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert(stringlength == 8): stringlength;
                wasBigString=getBigStringId(data,stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= (1 << 4);
            if (oldlen != 0) shrinkObject(data,slot,fieldPos,oldlen);
        } else {
            // fieldPos is still 0 only when the field was null. The field then goes right after
            // the packed id and options.
            if (fieldPos == 0) {
                int pos=start; pos+=3; pos+=packedLongLen(data,pos); pos+=packedIntLen(data,pos);
                fieldPos=pos;
            }
            int len=Page.utfLength(value);
            boolean bigString=false;
            // Values whose encoded length exceeds a tenth of the page size are stored out of line,
            // and only their 8-byte id is kept in the record. With a 4096-byte page, 410 bytes and
            // more go out of line.
            if (len>getPageSize()/10) { // store as a big string
                bigString=true;
                len=8;
            }
            int stringlength=len;
            int stringlengthlength=packedIntLen(stringlength);
            len+=stringlengthlength;
            // The size counted here is the packed length plus the payload. The record is shrunk or
            // grown by the difference, as for id and options.
            if (len<oldlen) {
                shrinkObject(data,slot,fieldPos,oldlen-len);
            } else if (len>oldlen && enlarge(data,slot,fieldPos,len-oldlen)) {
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
            packInt(data,fieldPos,stringlength);
            fieldPos+=stringlengthlength;
            // The length and room for the id are written before the big string is stored. An
            // existing big string is rewritten under its old id, so the 8 bytes already in the
            // record stay valid.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString,value);
                } else {
                    long stringId=packBigString(getSession(), getOwnerId(),value);
                    // The id is written through a freshly fetched writable array and not through
                    // data, because packBigString does its own page work in between.
                    setBigStringId(slotpage.getDataReadWrite(),fieldPos,stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // The array is fetched again after deleteBigString before the inline text is
                    // written.
                    data=slotpage.getDataReadWrite();
                }
                Page.writeString(data,fieldPos,value);
            }
        }
    }
    @Override
    protected void setContentInternal(String value) {
        checkWriteAuthority();
        writeContent(value);
    }

    private void writeContentUnchecked(String value) {
        writeContent(value);
    }
}
