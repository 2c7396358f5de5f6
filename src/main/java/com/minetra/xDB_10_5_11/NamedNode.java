package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Class representing a version space object stored in the database.
 * Fields:
 * flags:      byte - bit 5 tells whether deltas are stored, bit 6 tells whether _name is null
 * _name:      String - The name of this version space
 * _firstRef:  BranchNode - The first reference of this version space
 * _secondRef: VersionNode - The second reference of this version space
 */
abstract class NamedNode extends StoredObject {

    // Proxy constructor for an existing object

    NamedNode(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Create a proxy object for an existing object.
     */
    public static VersionSpace fromPageSlot(Page page, int slot) {
        // Only a proxy is built; the slot's bytes are not read or checked here.
        return new VersionSpace(page, slot) ;
    }

    /**
     * Create a proxy object for an existing object where we already
     * know the class type (and can avoid a testdispatch).
     */
    public static VersionSpace fromPageSlotType(Page page, int slot, int type) {
        // The type argument is not consulted, so the result is the same as fromPageSlot.
        return new VersionSpace(page, slot);
    }

    /**
     * Creates a new NamedNode object.
     * All the non-base-type fields are initialized to null.
     *
     */
    public static VersionSpace create(DomBasicLibraryChild owner, String name, boolean storeDeltas)
    {
        Session s = owner.getSession() ;

        // Compute the length of the data for the allocation
        // data : FLAGS /NAME/ FIRSTREF SECONDREF
        // where
        //   FLAGS     - flags: 1 byte
        //   NAME      - name: packed length followed by the string (omitted if null)
        //   FIRSTREF  - firstRef: packed long
        //   SECONDREF - secondRef: packed long
        //
        int len = 1;
        
        int offsetName = 1;
        int lengthName = 0;
        boolean bigName = false;
        
        // The name's length is prepended to the name. If the name is null,
        // there is no length, so it does not add to the total length.
        if (name != null) {
            lengthName = Page.encodedLength(name);
            // Names whose encoded length is over half a page are stored out of line. With a
            // 4096-byte page, a 3000-byte name is replaced by an 8-byte big-string id, so the slot
            // holds only the packed length 8 and those 8 bytes.
            if (lengthName > s.getPageSize() / 2) {
                // too long: store a big string reference instead
                bigName = true;
                lengthName = 8;
            }
            len+=packedIntLen(lengthName);
            // The payload starts after the flag byte and the packed length. packInt below writes
            // that length at start+1, which matches this offset.
            offsetName = len;
            len+= lengthName;
        }

        // Allocate space for _firstRef.
        len+=1;

        // Allocate space for _secondRef.
        len+=1;
        
        byte data[];
        
        // The new object is allocated against the owner's page id, with len being the exact byte
        // count computed above.
        long packedSlot = allocateObject(s, owner.getPageid(), len);
        Page page = getPageFromPS(s, packedSlot);
        int slot = getSlotFromPS(packedSlot);

        data = page.getDataReadWrite();

        int offset = getOffset(data,slot);
        int start = Page.readUnsignedShort(data, offset);

        // Writing the type
        data[start] = 31; 

        // Writing the flags
        data[start] |= ((storeDeltas?1:0) << 5);
        
        // Writing the _name
        // Only if it is not null, write out the length of the name and the name itself
        if(name == null) data[start]|=0x40;
        else {
            packInt(data, start+1, lengthName);
            if (bigName) {
                long ownerId = owner.getPageid();
                long bigStringId = packBigString(s, ownerId, name);

                //Packing markers into the buffer
                data = page.getDataReadWrite();
                setBigStringId(data, start+offsetName, bigStringId);
            } else {
                Page.writeString(data, start+offsetName, name);
            }
        }

        return new VersionSpace(page, slot);
    }
    
    DomBasicLibraryChild getOwnerNode() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        // The owner node is taken to be slot 0 of the owner page.
        return DomBasicLibraryChild.newDomBasicLibraryChild(page,0) ;
    }

    /**
     * @return the length of the prefix field
     */
    private static int prefixLen(byte[] data, int start)
    {
        // There is no prefix field
        return 0;
    }

    /**
     * This method is only defined for classes with either reference or string
     * fields.
     * @return <code>true</code> if all reference or string fields are inline
     */
    private static boolean isInline(@SuppressWarnings("unused")
    byte[] data, @SuppressWarnings("unused")
    int start)
    {
        // There are no fields that depend on the length of the object.
        return false;
    }

    /**
     * @return <code>true</code> if and only if this object is permanently
     *         stored in another page. Objects are never forwarded
     */
    private boolean isForwarded()
    {
        return false;
    }
     
    /**
     * @return the length of the flags field, which is the first byte of the object.
     *
     * The flags field is a set of bits. 
     * Bit 5 (array value 32) tells whether deltas are stored.
     * Bit 6 (array value 64) tells whether the _name field is null.
     */
    private static int flagLen(@SuppressWarnings("unused")
    byte[] data, @SuppressWarnings("unused")
    int start)
    {
        return 1;
    }

    boolean getFlag()
    {
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end offset not past the start means the slot holds no object. This is reported as
        // error 104, with the class name and page and slot.
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forward stub rather than the object itself. After
        // -128 comes a packed distance, decoded by getRelDiff and added to this object's own
        // page-and-slot; -127 means a full OID is used. Only one hop is followed, to the real
        // object's page, slot, start and end.
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The unsigned short at byte 27 of the target page bounds the slot numbers; a forward
            // pointer must land below it.
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // Bit 0x20 is the storeDeltas flag set by create.
        return (data[pos] & 0x20) != 0;
    }
    
    void setFlag(boolean flag)
    {
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        if (this.isForwarded())
        {
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127)
            { // object has been forwarded
                long refps;
                if (data[start] == -128)
                { // relative forward pointer
                    refps = getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1));
                }
                else
                { // forward with full OID instead of small pointers
                    refps = this.getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
        }
        int pos = start;
        if (flag)
        {
            data[pos] |= 0x20;
        }
        else
        {
            data[pos] &= ~(0x20);
        }
    }

    /**
     * gets the value of the <code>_name</code> member of the object
     *
     * @return the value of <code>_name</code>
     */
    private String readNameRaw()
    {
        checkInterrupt();
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // isInline always returns false here, so bit 0x40 alone decides that the name is null and
        // has no bytes in the object.
        if (isInline(data, start) || (data[start] & 0x40) != 0) return null;
        int pos = start;
        pos+=flagLen(data,start);
        assert(pos < end);
        // data[pos] is a packedNumber with the length of the string
        int stringlength;
        stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert(pos <= end);
        assert(stringend <= end);
        // a zero first byte marks a big string reference
        if (data[pos] == 0 && stringend > pos) {
            assert(stringend - pos == 8);
            long bigStringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), bigStringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * @see #readNameRaw
     * Checks read authority for this VersionSpace and returns the result of readNameRaw.
     */
    public String getName()
    {
        // Only getName checks read authority; readNameRaw and readName do not.
        checkReadAuthority();
        return readNameRaw();
    }

    /**
     * @see #readNameRaw
     */
    private String  readName() {
        return readNameRaw();
    }

    /**
     * sets the object's <code>_name</code> member
     */
    private void writeName(String value)
    {   
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen;
        int fieldPos;
        oldlen = 0;
        fieldPos = 0;
        long wasBigString = 0;
        // oldlen counts the packed length prefix plus the payload; with a one-byte prefix, a
        // stored 3-byte name gives 4. An existing big-string id is kept so it can be reused or
        // deleted below.
        if (!isInline(data, start) && (data[start] & 0x40) == 0)
        {
            int pos = start;
            pos+=flagLen(data,start);
            fieldPos = pos;
            assert(fieldPos < end);
            // data[fieldPos] is a packedNumber with the length of the string
            int stringlength;
            stringlength = unpackInt(data, fieldPos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldPos+stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert(stringlength >= 0);
            assert(stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert(stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        { // fieldPos == 0
            if (this.isForwarded())
            {
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                { // object has been forwarded
                    long refps;
                    if (data[start] == -128)
                    { // relative forward pointer
                        refps = getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1));
                    }
                    else
                    { // forward with full OID instead of small pointers
                        refps = this.getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
            }
            // No name bytes exist yet, so fieldPos and oldlen stay 0. The null bit is cleared here
            // and set again below if value is null.
            data[start] &= ~0x40;
        }
        if (value == null) {
            data[start] |= 0x40;
            if (oldlen != 0)
                shrinkObject(data, slot, fieldPos, oldlen);
        }
        else
        {
            if (fieldPos == 0)
            {
                int pos = start;
                pos+=flagLen(data,start);
                fieldPos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // This is the same half-page threshold as create; above it, only an 8-byte id is kept
            // in the slot.
            if (len > getPageSize() / 2) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The field is resized in place before anything is written, so the two references
            // after it keep their bytes and only shift. For example, replacing a 4-byte field with
            // an 11-byte one enlarges it by 7; going back to null shrinks it by the whole oldlen.
            if (len < oldlen)
                shrinkObject(data, slot, fieldPos, oldlen - len);
            else if (len > oldlen)
            {
                // A true result from enlarge means the object's bytes were moved. Page, slot and
                // start are looked up again, and fieldPos is rebuilt from its offset relative to
                // the old start.
                if (enlarge(data, slot, fieldPos, len - oldlen))
                {
                    int relative = fieldPos - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                    {
                        throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127)
                    { // object has been forwarded
                        long refps;
                        if (data[start] == -128)
                        { // relative forward pointer
                            refps = getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1));
                        }
                        else
                        { // forward with full OID instead of small pointers
                            refps = this.getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    fieldPos = start + relative;
                }
            }
            packInt(data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            
            if (bigString) {
                // An existing big string is repacked under its old id, so the 8 id bytes already
                // in the slot stay as they are and are not rewritten.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long bigStringId = packBigString(getSession(), getOwnerId(), value);
                    // The id is written into the page's current buffer, taken after packBigString
                    // has run.
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, bigStringId);
                }
            } else {
                if (wasBigString != 0) {
                    // The old big string is deleted before the inline text goes in, and data is
                    // fetched again after that call.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    
    /**
     * Checks write authority and calls writeName for this VersionSpace.
     * @see #writeName
     */
    void setName(String value)
    {
        checkWriteAuthority();
        writeName(value);
    }

    /**
     * @see #writeName
     */
    private void  writeNameRaw(String value) {
        writeName(value);
    }
        
    /**
     * gets the value of the <code>_firstRef</code> member of the object
     * This assumes that the current transaction has 'permission' to do so.
     * The VersionSpace must be of a valid type, i.e. callers should make sure
     * the VersionSpace is not deleted or otherwise unusable.
     *
     * @return persistent object that represents the value of the <code>_firstRef</code> member of the object.
     */
    private BranchNode readFirstRef()
    {
        checkInterrupt();
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos+=flagLen(data,start);
        if (!(isInline(data, start) || (data[start] & 0x40) != 0)) {
            // This skips the name field, meaning the packed length prefix plus that many payload
            // bytes. A null name has no bytes to skip.
            pos+=packedIntLen(data,pos)+unpackInt(data,pos);
        }
        assert(pos < end);
        long encoded = unpackLong(data, pos);
        // An encoded 0 means null. Any other value is a distance from this object's own
        // page-and-slot, not an absolute location.
        if (encoded == 0)
            return null;
        long diff = getRelDiff(encoded);
        long ps = getPageAndSlot() + diff;
        Page p = this.getPageFromPS(ps);
        int s  = this.getSlotFromPS(ps);
        return BranchNode.fromPageSlot(p,s);
    }

    
    /**
     * @see #readFirstRef()
     * Checks read permission and returns readFirstRef of this VersionSpace.
     */
    BranchNode  getFirstRef() {
        checkReadAuthority();
        return readFirstRef();
    }

    
    /**
     * @see #readFirstRef()
     */
    private BranchNode  getFirstRefRaw() {
        return readFirstRef();
    }


    /**
     * sets the object's <code>_firstRef</code> member.
     * Assumes that the current transaction has the permission so to do
     */
    private void writeFirstRef(BranchNode value)
    {  
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos+=flagLen(data,start);
        if (!(isInline(data, start) || (data[start] & 0x40) != 0))
        {  
            pos+=packedIntLen(data,pos)+unpackInt(data,pos);
        }
        int fieldPos = pos;
        assert(fieldPos < end);
        int oldlen = packedLongLen(data, fieldPos);
        long encoded;
        if (value == null)
        {
            encoded = 0;
        }
        else
        {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            // A reference from this object to itself is ruled out, since on read an encoded 0
            // stands for null.
            assert(diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        // The packed size follows the distance, so a farther target can need more bytes than the
        // old value and a nearer one fewer.
        if (len < oldlen)
            shrinkObject(data, slot, fieldPos, oldlen - len);
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                { // object has been forwarded
                    long refps;
                    if (data[start] == -128)
                    { // relative forward pointer
                        refps = getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1));
                    }
                    else
                    { // forward with full OID instead of small pointers
                        refps = this.getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, encoded);
    }

    /**
     * checks write permission and calls writeFirstRef of this object
     * @see #writeFirstRef(BranchNode)
     */
    void setFirstRef(BranchNode value)
    {
        checkWriteAuthority();
        writeFirstRef(value);
    }

    /**
     * @MineTraInternal
     * @see #writeFirstRef(BranchNode)
     */
    private void setFirstRefRaw(BranchNode value)
    {  
        writeFirstRef(value);
    }


    /**
     * gets the value of the <code>_secondRef</code> member of the object
     * This assumes that the current transaction has 'permission' to do so.
     * The VersionSpace must be of a valid type, i.e. callers should make sure
     * the VersionSpace is not deleted or otherwise unusable.
     *
     * @return persistent object that represents the value of the <code>_secondRef</code> member of the object.
     */
    private VersionNode readSecondRef()
    {
        checkInterrupt();
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos+=flagLen(data,start);
        if (!(isInline(data, start) || (data[start] & 0x40) != 0)) {
            pos+=packedIntLen(data,pos)+unpackInt(data,pos);
        }
        // secondRef comes after firstRef, whose packed length is read from the data to step over
        // it.
        pos+=packedLongLen(data, pos);
        assert(pos < end);
        long encoded = unpackLong(data, pos);
        if (encoded == 0)
            return null;
        long diff = getRelDiff(encoded);
        long ps = getPageAndSlot() + diff;
        Page p = getPageFromPS(ps);
        int  s = getSlotFromPS(ps);
        return VersionNode.ofPage(p,s);
    }

    
    /**
     * @see #readSecondRef()
     * Checks read permission and returns readSecondRef of this VersionSpace.
     */
    VersionNode  getSecondRef() {
        checkReadAuthority();
        return readSecondRef();
    }

    
    /**
     * @see #readSecondRef()
     */
    private VersionNode  getSecondRefRaw() {
        return readSecondRef();
    }


    /**
     * sets the object's <code>_secondRef</code> member.
     * Assumes that the current transaction has the permission so to do
     */
    private void writeSecondRef(VersionNode value)
    {   
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos+=flagLen(data,start);
        if (!(isInline(data, start) || (data[start] & 0x40) != 0)) {
            pos+=packedIntLen(data,pos)+unpackInt(data,pos);
        }
        pos+=packedLongLen(data, pos);
        int fieldPos = pos;
        assert(fieldPos < end);
        int oldlen = packedLongLen(data, fieldPos);
        long encoded;
        if (value == null)
        {
            encoded = 0;
        }
        else
        {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert(diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen)
            shrinkObject(data, slot, fieldPos, oldlen - len);
        else if (len > oldlen)
        {
            if (enlarge(data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                { // object has been forwarded
                    long refps;
                    if (data[start] == -128)
                    { // relative forward pointer
                        refps = getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1));
                    }
                    else
                    { // forward with full OID instead of small pointers
                        refps = this.getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, encoded);
    }

    
    /**
     * Checks write permission and calls writeSecondRef of this VersionSpace.
     * @see #writeSecondRef(VersionNode)
     */
    void setSecondRef(VersionNode value)
    {  
        checkWriteAuthority();
        writeSecondRef(value);
    }

    
    /**
     * @see #writeSecondRef(VersionNode)
     */
    private void setSecondRefRaw(VersionNode value)
    {  
        writeSecondRef(value);
    }



    /**
     * deletes the big string of the name of this object, if any
     * @MineTraInternal
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // object has been forwarded
            long refps;
            if (data[start] == -128) { // relative forward pointer
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start + flagLen(data, start);
        if (!(isInline(data, start) || (data[start] & 0x40) != 0)) {        
            // data[pos] is a packedNumber with the length of the string
            int stringlength;
            int stringstart;
            stringstart = pos;
            assert(pos < end);
            stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert(stringstart <= end);
            // This is the same marker test as in readNameRaw: a zero first byte with a non-empty
            // payload.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert(stringlength == 8) : stringlength;
                long bigStringId = getBigStringId(data, stringstart);
                // Only an out-of-line name owns a big string; an inline or null name leaves
                // nothing to delete.
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
    }

    /**
     * Creates a clone of this VersionSpace in the given session.
     *
     * @param session the session where to create the clone
     *
     * @return the new, copied VersionSpace
     *
     * @MineTraInternal
     */
    public VersionSpace copyToSession(Session session) {
        Page origPage = this.getPage();
        // The original page is flushed first so the other session reads its current bytes. The
        // clone is the same slot on the same page id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return fromPageSlot(clonePage, getSlot());
    }

    /**
     * serializes all fields of this object to the DataStreamWriter
     * @param serializer the DataStreamWriter to be used
     * @return the given stack
     * @MineTraInternal
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer,SerialFrame stack) throws IOException
    {
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,this.getClass().getName()+"("+ getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        { // object has been forwarded
            long refps;
            if (data[start] == -128)
            { // relative forward pointer
                refps = getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1));
            }
            else
            { // forward with full OID instead of small pointers
                refps = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        int thepos;
        int len;
        
        // The flag byte is written first, with the type bits and the deltas bit as stored.
        // deserializeFields reads it back first to learn whether a name follows.
        if (!isInline(data, start))
        {
            int value = data[pos];
            serializer.writeByte((byte)value);
            pos++;
        }
        
        
        if (!(isInline(data, start) || (data[start] & 0x40) != 0)) {
            thepos = start;
            thepos += flagLen(data, start); // measure the length of the flags
            assert(thepos < end);
            len = unpackInt(data, thepos);
            thepos += packedIntLen(len); // skip the string length
            assert(thepos <= end);

            if (data[thepos] == 0 && len > 0) {
                assert(len == 8);
                long bigStringId = getBigStringId(data, thepos);
                // An out-of-line name is written to the stream in full rather than as its id.
                serializeBigString(serializer, getSession(), bigStringId);
            } else {
                serializer.writeUtf8Bytes(data,thepos,len);
            }
            pos = thepos + len;
        }
        // The two references are stepped over but not written to the stream, and deserializeFields
        // reads none back.
        long encoded = unpackLong(data, pos);
     
        pos += packedLongLen(encoded);
        encoded = unpackLong(data, pos);
        
        pos += packedLongLen(encoded);
        
        serializePostProcess(serializer);
        
        return stack;
    }

    /**
     * deserializes all fields of this object from the Deserializer
     * @param deserializer the Deserializer to be used
     * @return the given stack
     * @MineTraInternal
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,DeserializeStep stack) throws IOException
    {
        byte[] flags = new byte[1];
        int[] bytePos = new int[1];
        
        byte flag = deserializer.readByte();
        bytePos[0] = 0;
        flags[0] = flag;
        
        int len;
        
        Session session = deserializer.getSession();
        // Initial size: the flag byte, one byte for the name field if bit 0x40 is clear, and one
        // byte per reference. writeNameRaw then resizes the name field to its real length.
        len = 1;
        if((flags[bytePos[0]] & 0x40) == 0)
        {
            len+=1;
            
        }
        len++;
        len++;
        long packedSlot;
        
        StoredObject owner = deserializer.currentOwner();
        
        packedSlot = allocateObject(session,owner.getPageid(),len);
        
        Page page = getPageFromPS(session,packedSlot);
        int slot = getSlotFromPS(packedSlot);
        byte[] data = page.getDataReadWrite();        
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data,offset);
        int i;
        for (i = 0; i < 1; i++) {
            // The flag byte is stored before the name is written, because writeName reads bit 0x40
            // to decide whether a name field already exists.
            data[start+i]=flags[i];
        }        
        
        // The proxy must point at the new slot before writeNameRaw runs, because writeName finds
        // the object through getPage and getSlot.
        setPageAndSlot(page,slot);
        if((flags[bytePos[0]] & 0x40) == 0)
        {
            String value = deserializer.readString();
            writeNameRaw(value);
        }

        deserializePostProcess(deserializer);

        return stack;
    }

    /**
     * Adds all objects reached from this object as gray objects, you must try to mark all objects in this set as black
     * @param seen the Set with OIDs of objects currently known to be gray or black, all objects added to the objectsToProcess Set must also be added to this Set
     * @param objectsToProcess all objects in this set will be marked black soon, but it is up to you to make sure that all objects referenced from these objects have been marked too
     *
     * @MineTraInternal
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        // The raw getters skip the read authority checks that getFirstRef and getSecondRef make.
        BranchNode firstRef = getFirstRefRaw();
        addReference(seen,objectsToProcess,firstRef);
        VersionNode secondRef = getSecondRefRaw();
        addReference(seen,objectsToProcess,secondRef);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        // The result keeps the same page id and slot in the target session, as copyToSession does.
        return copyToSession(session);
    }
}
