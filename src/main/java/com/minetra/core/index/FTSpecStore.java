/*
 * Stores a full-text index spec, an int of options plus an optional analyzer class name, as one
 * variable-length record in a page slot, and reads and rewrites its bytes in place. Each accessor
 * first resolves the slot to its record, following a stub to the record's current place, then
 * skips the two FLAGS bytes and the packed int to reach the string, which runs to the record end.
 * Setters resize the record with shrinkObject or enlarge; when enlarge moves it, the field offset
 * is rebuilt from its distance to the record start. A name whose encoding exceeds half the page
 * size is kept as a big string, referenced by an 8-byte id. Serialization writes the flags, the
 * packed int and the string; deserialization allocates a small record holding only the flags, then
 * rebuilds the fields through the unprotected setters.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent internal object to store information about a full text index. It
 * represents an analyzer class name and full text options.
 */
abstract class FTSpecStore extends StoredObject{
    /* Layout: two FLAGS bytes, a packed int FullTextOptions, then either a byte (== 0)
       followed by a big string id or the string AnalyzerClassName; if bit 0x40 of the
       first FLAGS byte is set, there is no AnalyzerClassName */
    
    FTSpecStore(Page thePage,int theSlot) {super(thePage,theSlot);}
    
    /**
     * Wraps an already stored record at this page and slot; nothing is read or checked until an
     * accessor runs.
     */
    public static FTSpec newFTSpec(Page thePage,int theSlot) {
        return new FTSpec(thePage,theSlot);}
    
    public static FTSpec newFTSpec(Page thePage,int theSlot,int type) {
        return new FTSpec(thePage,theSlot);}
    
    /** Constructor: allocate and initialize a new object */
    public static FTSpec createFTSpec(DomLibraryChild owner, int FullTextOptions,
            String AnalyzerClassName) {
        final Session session=owner.getSession();
        // The record begins with the two FLAGS bytes, so the packed int sits at offset 2.
        int len=2;
        
        final int offsetFullTextOptions=len;
        // The packed int takes a variable number of bytes, so the string offset depends on the
        // options value.
        len+=packedIntLen(FullTextOptions);
        boolean bigAnalyzerClassName=false;
        final int offsetAnalyzerClassName=len;
        int lengthAnalyzerClassName=0;
        // A null name adds no bytes, so the record is just the flags plus the packed int.
        if (AnalyzerClassName != null) {
            lengthAnalyzerClassName=Page.encodedLength(AnalyzerClassName);
            // Example: with a 4096-byte page, a name encoding to 2049 bytes or more becomes a big
            // string, and the record reserves only 8 bytes for its id.
            if (lengthAnalyzerClassName > session.getPageSize()/2) {
                bigAnalyzerClassName=true;
                lengthAnalyzerClassName=8;
            }
            len+=lengthAnalyzerClassName;
        }
        
        
        // The record is allocated with respect to the owner's page; the returned value packs the
        // page and slot together and is split by the next two calls.
        final long ps=allocateObject(session,owner.getPageid(),len);
        Page page=getPageFromPS(session,ps);
        final int slot=getSlotFromPS(ps);
        
        byte []data=page.getDataReadWrite();
        final int offset=getOffset(data,slot);
        // The slot table entry gives the record's start offset within the page array.
        final int start=Page.readUnsignedShort(data,offset);
        // Initial FLAGS value; bit 0x40 of the first byte is clear here, meaning a name is
        // present, and it is set just below when the name is null.
        data[start]=0x3F;
        data[start+1]=(byte)0xFF;
        packInt(data,start+offsetFullTextOptions,FullTextOptions);
        if (AnalyzerClassName == null) data[start] |= 0x40;
        else if (bigAnalyzerClassName) {
            // packBigString can move the owner or reallocate pages, so the owner id is read fresh
            // instead of reusing an earlier one.
            long ownerId=owner.getPageid();// may have changed!
            long stringId=packBigString(session,ownerId,AnalyzerClassName);
            // The page array may have been replaced while packing the big string, so writing
            // through the old reference could be lost.
            data=page.getDataReadWrite();// may have changed!
            setBigStringId(data,start+offsetAnalyzerClassName,stringId);
        }
        else Page.writeString(data,start+offsetAnalyzerClassName,AnalyzerClassName);
        
        
        // The returned object addresses the new record by the page and slot chosen at allocation.
        return new FTSpec(page,slot);
    }
    
    
    /** Return the container object */
    DomLibraryChild getOwnerObject(){
        // The owner is wrapped as slot 0 of the owner's page.
        long id=getOwnerId();
        Page page=getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page,0);
    }
    
    
    /** FullTextOptions methods */
    private int getFullTextOptionsPrivate(){
        // Reads poll for interruption first, so a long scan over many objects can be stopped here.
        checkInterrupt();
        Page slotpage=getPage();
        byte []data=slotpage.getDataReadOnly();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        // The record's end offset sits two bytes before its start entry in the slot table; the
        // record spans start up to end.
        int end=Page.readUnsignedShort(data,offset-2);
        // A record with no bytes has been deleted, so any access fails with OBJECT_DEAD rather
        // than reading stale bytes.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // A first byte of -128 or -127 marks a stub: -128 is followed by an 8-byte relative
        // difference added to this object's page-and-slot, while -127 takes the forwarded oid; the
        // data is then read from that target record.
        if (data[start] <= -127) { // it may have been replaced by a stub
            long refps= data[start]==-128 ?
            getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
            getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadOnly();
            slot=getSlotFromPS(refps);
            // The target slot must be below the slot count stored at byte 27 of the target page.
            assert (slot < Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert (end > start);
        }
        int fieldStart=start;
        {
            int ffieldStart=fieldStart;
            ffieldStart+=2; // skip the two FLAGS bytes
            assert (ffieldStart < end);
            fieldStart=ffieldStart;
        }
        
        // The options int is decoded from the bytes right after the two FLAGS bytes.
        return unpackInt(data,fieldStart);
    } //getFullTextOptionsPrivate
    
    /**
     * Public read path checks read authority before decoding; the private method holds the
     * decoding.
     */
    int getFullTextOptions(){
        checkReadAuthority();
        return getFullTextOptionsPrivate();
    }
    
    private int getFullTextOptionsUnprotected(){
        return getFullTextOptionsPrivate();
    }
    
    
    private void setFullTextOptionsPrivate(int value){
        
        Page slotpage=getPage();
        // A writable array is fetched up front because the field is rewritten in place below.
        byte []data=slotpage.getDataReadWrite();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127) { // it may have been replaced by a stub
            long refps= data[start]==-128 ?
            getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
            getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadWrite();
            slot=getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert (end > start);
        }
        int oldlen=0, fieldOffset=0;
        
        {
            int fieldStart=start;
            {
                int ffieldStart=fieldStart;
                ffieldStart+=2; // skip the two FLAGS bytes
                fieldOffset=ffieldStart;
                assert (fieldOffset < end);
                // The current packed width is measured so the record can be resized by exactly the
                // difference.
                oldlen=packedIntLen(data,fieldOffset);
            }
        }
        // Example: if the old value packs into 1 byte and the new one into 3, the record is
        // enlarged by 2 bytes at the field offset; a narrower value shrinks it instead.
        int len=packedIntLen(value); // new length
        if (len < oldlen) shrinkObject(data,slot,fieldOffset,oldlen-len);
        else if (len > oldlen &&
            // enlarge may reallocate the page, so we cannot use PageSlotRef and must remember the relative offset
            // of the field in the page
        enlarge(data,slot,fieldOffset,len-oldlen)) {
            int relative=fieldOffset-start;
            slotpage=getPage();
            data=slotpage.getDataReadWrite();
            // one move is allowed by enlarge
            slot=getSlot();
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
            if (data[start] <= -127) { // it may have been replaced by a stub
                long refps= data[start]==-128 ?
                getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
                getForwardedOid();
                slotpage=getPageFromPS(refps);
                data=slotpage.getDataReadWrite();
                slot=getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data,27)) : slot;
                offset=getOffset(data,slot);
                start=Page.readUnsignedShort(data,offset);
                end=Page.readUnsignedShort(data,offset-2);
                assert (end > start);
            }
            fieldOffset=start+relative;
        }
        // The space at fieldOffset now matches the new packed width exactly.
        packInt(data,fieldOffset,value);
        
        
    } //setFullTextOptionsPrivate
    
    /**
     * Public write path checks write authority first; deserialization calls the unprotected
     * variant instead.
     */
    void setFullTextOptions(int value){
        checkWriteAuthority();
        setFullTextOptionsPrivate(value);
    }
    
    private void setFullTextOptionsUnprotected(int value){
        setFullTextOptionsPrivate(value);
    }
    
    /** AnalyzerClassName methods */
    private String getAnalyzerClassNamePrivate(){
        checkInterrupt();
        Page slotpage=getPage();
        byte []data=slotpage.getDataReadOnly();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127) { // it may have been replaced by a stub
            long refps= data[start]==-128 ?
            getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
            getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadOnly();
            slot=getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert (end > start);
        }
        // Bit 0x40 of the first FLAGS byte means no name is stored, so null is returned without
        // reading further.
        if ((data[start]&0x40) != 0) return null;
        
        int fieldStart=start;
        {
            int ffieldStart=fieldStart;
            ffieldStart+=2; // skip the two FLAGS bytes
            {
                // The packed int is skipped by measuring its own encoded width.
                int len=packedIntLen(data,ffieldStart); // skip FullTextOptions
                ffieldStart+=len;
                assert (ffieldStart <= end);
                fieldStart=ffieldStart;
            }
        }
        
        // The string has no length prefix; it ends where the record ends.
        int stringend=end;
        {
            assert (fieldStart <= end);
            assert (stringend <= end);
            // A zero first byte with at least one byte left marks an 8-byte big string id; an
            // empty inline string has fieldStart equal to end and is decoded as empty.
            if (data[fieldStart] == 0 && stringend > fieldStart) {
                assert (stringend - fieldStart == 8);
                long stringId=getBigStringId(data,fieldStart);
                // The text is fetched from big string storage using the session.
                return unpackBigString(getSession(),stringId);
            }
            else return Page.decodeString(data,fieldStart,stringend);
        }
    } //getAnalyzerClassNamePrivate
    
    String getAnalyzerClassName(){
        checkReadAuthority();
        return getAnalyzerClassNamePrivate();
    }
    
    private String getAnalyzerClassNameUnprotected(){
        return getAnalyzerClassNamePrivate();
    }
    
    private void setAnalyzerClassNamePrivate(String value){
        
        Page slotpage=getPage();
        byte []data=slotpage.getDataReadWrite();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127) { // it may have been replaced by a stub
            long refps= data[start]==-128 ?
            getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
            getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadWrite();
            slot=getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert (end > start);
        }
        // Both stay 0 when no name is stored; a fieldOffset of 0 later signals that the offset
        // must still be computed.
        int oldlen=0, fieldOffset=0;
        // A nonzero value holds the id of the big string currently referenced, so it can be reused
        // or removed.
        long wasBigString=0;
        
        // When no name was stored, the absent flag is cleared now and the old length stays 0, so
        // the new string is inserted by enlarging.
        if ((data[start]&0x40) != 0) data[start]&=~0x40;
        else {
            int fieldStart=start;
            {
                int ffieldStart=fieldStart;
                ffieldStart+=2; // skip the two FLAGS bytes
                {
                    int len=packedIntLen(data,ffieldStart); // skip FullTextOptions
                    ffieldStart+=len;
                    assert (ffieldStart <= end);
                    fieldStart=ffieldStart;
                }
            }
            fieldOffset=fieldStart;
            {
                // The old string length is the bytes from the field to the record end, 8 when it
                // is a big string id.
                int stringlength=end-fieldOffset;
                int stringstart=fieldOffset;
                oldlen=stringlength;
                assert (stringlength >= 0);
                assert (stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert (stringlength == 8) : stringlength;
                    wasBigString=getBigStringId(data,stringstart);
                }
            }
        }
        // Setting null marks the name absent and removes every old string byte.
        if (value == null) {
            data[start] |= 0x40;
            if (oldlen != 0) shrinkObject(data,slot,fieldOffset,oldlen);
        }
        else {
            // Only reached when no name was stored before, since otherwise fieldOffset was set
            // above.
            if (fieldOffset == 0) {
                int fieldStart=start;
                {
                    int ffieldStart=fieldStart;
                    ffieldStart+=2; // skip the two FLAGS bytes
                    {
                        int len=packedIntLen(data,ffieldStart); // skip FullTextOptions
                        ffieldStart+=len;
                        assert (ffieldStart <= end);
                        fieldStart=ffieldStart;
                    }
                }
                fieldOffset=fieldStart;
            }
            int len=Page.encodedLength(value); // new length
            boolean bigString=false;
            {
                // Same threshold as createFTSpec: an encoding over half the page size is stored as
                // an 8-byte big string id.
                if (len > getPageSize()/2) {
                    bigString=true;
                    len=8;
                }
            }
            // Resizes by the difference, as in setFullTextOptionsPrivate; going from one big
            // string to another leaves the length at 8 and skips both branches.
            if (len < oldlen) shrinkObject(data,slot,fieldOffset,oldlen-len);
            else if (len > oldlen &&
                // enlarge may reallocate the page, so we cannot use PageSlotRef and must remember the relative offset
                // of the field in the page
            enlarge(data,slot,fieldOffset,len-oldlen)) {
                int relative=fieldOffset-start;
                slotpage=getPage();
                data=slotpage.getDataReadWrite();
                // one move is allowed by enlarge
                slot=getSlot();
                offset=getOffset(data,slot);
                start=Page.readUnsignedShort(data,offset);
                end=Page.readUnsignedShort(data,offset-2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127) { // it may have been replaced by a stub
                    long refps= data[start]==-128 ?
                    getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
                    getForwardedOid();
                    slotpage=getPageFromPS(refps);
                    data=slotpage.getDataReadWrite();
                    slot=getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data,27)) : slot;
                    offset=getOffset(data,slot);
                    start=Page.readUnsignedShort(data,offset);
                    end=Page.readUnsignedShort(data,offset-2);
                    assert (end > start);
                }
                fieldOffset=start+relative;
            }
            // An existing big string id is reused, so its 8 record bytes stay as they are and only
            // the stored text changes.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(),getOwnerId(),wasBigString,value);
                }
                else {
                    long stringId=packBigString(getSession(),getOwnerId(),value);
                    // The array is fetched again from slotpage because packing may have replaced
                    // it.
                    setBigStringId(slotpage.getDataReadWrite(),fieldOffset,stringId);
                }
            }
            else {
                // Going from a big string back to an inline one removes the old big string before
                // writing the inline bytes.
                if (wasBigString != 0) {
                    deleteBigString(getSession(),getOwnerId(),wasBigString);
                    // may have reallocated the page
                    data=slotpage.getDataReadWrite();
                }
                // Inline strings are written over exactly the bytes sized for them above.
                Page.writeString(data,fieldOffset,value);
            }
        }
        
        
    } //setAnalyzerClassNamePrivate
    
    /**
     * Public write path that checks write authority before changing the name.
     */
    void setAnalyzerClassName(String value){
        checkWriteAuthority();
        setAnalyzerClassNamePrivate(value);
    }
    
    private void setAnalyzerClassNameUnprotected(String value){
        setAnalyzerClassNamePrivate(value);
    }
    
    /** Delete any big strings */
    @Override
    protected void deleteAnyBigStrings(){
        // Called when the object is removed, so a big string it references is released too.
        Page slotpage=getPage();
        byte []data=slotpage.getDataReadOnly();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127) { // it may have been replaced by a stub
            long refps= data[start]==-128 ?
            getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
            getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadOnly();
            slot=getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert (end > start);
        }
        
        int fieldStart=start;
        {
            int ffieldStart=fieldStart;
            ffieldStart+=2; // skip the two FLAGS bytes
            {
                int len=packedIntLen(data,ffieldStart); // skip FullTextOptions
                ffieldStart+=len;
                fieldStart=ffieldStart;
            }
        }
        // With no name stored there is nothing to release.
        if ((data[start]&0x40) != 0) return;
        
        {
            int stringstart=fieldStart;
            int stringlength=end-stringstart;
            
            assert (stringstart <= end);
            // Only an 8-byte id with a zero first byte refers to a big string; an inline name
            // needs no cleanup.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId=getBigStringId(data,stringstart);
                deleteBigString(getSession(),getOwnerId(),stringId);
            }
            
        }
        
    } //deleteAnyBigStrings
    
    @Override
    public FTSpec cloneObjectTo(Session session){
        // The page is flushed first so the other session reads its current bytes, then the same
        // page id and slot are wrapped in that session.
        Page origPage=getPage();
        origPage.flush();
        Page clonePage=session.getPage(origPage.getPageId());
        return new FTSpec(clonePage,getSlot());
    } //cloneObjectTo
    
    /** Serialize the fields of this object */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)throws IOException {
        Page slotpage=getPage();
        byte []data=slotpage.getDataReadOnly();
        int slot=getSlot();
        int offset=getOffset(data,slot);
        int start=Page.readUnsignedShort(data,offset);
        int end=Page.readUnsignedShort(data,offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127) { // it may have been replaced by a stub
            long refps= data[start]==-128 ?
            getPageAndSlot()+getRelDiff(unpackLong(data,start+1)) : // at most one inter-page move
            getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadOnly();
            slot=getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data,27)) : slot;
            offset=getOffset(data,slot);
            start=Page.readUnsignedShort(data,offset);
            end=Page.readUnsignedShort(data,offset-2);
            assert (end > start);
        }
        
        // FLAGS
        {
            // Each FLAGS byte is written unchanged, so the absent-name bit travels with the
            // stream.
            int flags=0;
            flags |= data[start+0];
            serializer.writeByte((byte) flags);// => value
        }
        // FLAGS
        {
            int flags=0;
            flags |= data[start+1];
            serializer.writeByte((byte) flags);// => value
        }
        int fieldStart=start;
        {
            int ffieldStart=fieldStart;
            ffieldStart+=2; // skip the two FLAGS bytes
            {
                assert (ffieldStart < end);
                int len=packedIntLen(data,ffieldStart);
                // The packed int is copied as its raw packed bytes rather than decoded.
                serializer.writeRawBytes(data,ffieldStart,len);
                ffieldStart+=len;
            }
            fieldStart=ffieldStart;
        }
        
        // The string is written only when bit 0x40 is clear, matching the check in
        // deserializeFields.
        if ((data[start]&0x40) == 0) {
            int stringlength=end-fieldStart;
            
            assert (fieldStart <= end);
            if (data[fieldStart] == 0 && stringlength > 0) {
                assert (stringlength == 8);
                long stringId=getBigStringId(data,fieldStart);
                // A big string is written out as its text, so the stream does not carry the big
                // string id.
                serializeBigString(serializer,getSession(),stringId);
            }
            else serializer.writeUtf8Bytes(data,fieldStart,stringlength);
            fieldStart+=stringlength;
        }
        
        
        // The base class finishes the frame; the stack is passed back unchanged.
        serializePostProcess(serializer);
        return stack;
        
    } //serializeFields
    
    /** Deserialize the fields of this object */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)throws IOException {
        // The two FLAGS bytes come first, as written by serializeFields.
        int numflags=2;
        byte []flags=new byte[numflags];
        for (int i=0; i < numflags; ++i) flags[i]=deserializer.readByte();
        
        {
            Session session=deserializer.getSession();
            int len=2;
            {
                StoredObject owner=deserializer.currentOwner();
                // A small record of len plus one bytes is allocated under the current owner; the
                // setters below grow it to fit each field.
                long ps=allocateObject(session,owner.getPageid(),len+1);
                Page page=getPageFromPS(session,ps);
                int slot=getSlotFromPS(ps);
                byte []data=page.getDataReadWrite();
                int offset=getOffset(data,slot);
                int start=Page.readUnsignedShort(data,offset);
                for (int i=0; i < numflags; ++i)
                    data[start+i]=flags[i];
                // Binds this object to the new record, so the following setters write into it.
                setPageAndSlot(page,slot);
            }
        }
        {
            int fullTextOptions=deserializer.readInt();
            // The unprotected setters skip authority checks while rebuilding the fields.
            setFullTextOptionsUnprotected(fullTextOptions);
        }
        // The name is read only when bit 0x40 of the first FLAGS byte is clear, the same condition
        // serializeFields used when writing it.
        if ((flags[0]&0x40) == 0) {
            String analyzerClassName=deserializer.readString();
            setAnalyzerClassNameUnprotected(analyzerClassName);
        }
        deserializePostProcess(deserializer);
        return stack;
        
    } //deserializeFields
    
    /** For the kernel: garbage collection */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Delegates to addNonXodObjectReferences; no field of this record is walked here.
        addNonXodObjectReferences(seen, objectsToProcess);
    } // addAllReferences
    
} // FTSpecStore
