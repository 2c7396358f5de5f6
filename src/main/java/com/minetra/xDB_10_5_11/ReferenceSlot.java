/*
 * Reads and writes a stored record that holds two packed references, an optional attachment and a
 * target, inside a slotted page, and streams that record for serialization. Every accessor first
 * finds the record through the slot table. When the flag byte is -128 or -127, it follows a
 * forwarding address to the page that holds the record. Public getters and setters check read or
 * write authority, then call private methods that do the byte work; the peek and Raw variants skip
 * that check. Serialization and deserialization split the work into chained steps: flag byte
 * first, then attachment, then target.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Slot layout: a flag byte, then a packed attachment reference (left out while flag 0x40 is set),
// then a packed target reference (0 means no target).
abstract class ReferenceSlot extends com.minetra.core.util.ListNode<Label>
{
    ReferenceSlot(com.minetra.kernel.Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing page slot; nothing on the page is read or checked here.
     */
    public static com.minetra.xDB_10_5_11.BranchAttachment fromSlot(com.minetra.kernel.Page page, int slot) {
		return new com.minetra.xDB_10_5_11.BranchAttachment(page, slot);
	}

    /**
     * Builds the same wrapper as fromSlot. Deserialization calls it with a null page and slot 0
     * before the object's data has been read.
     */
    public static com.minetra.xDB_10_5_11.BranchAttachment fromSlotTyped(com.minetra.kernel.Page page, int slot, int tag) {
		return new com.minetra.xDB_10_5_11.BranchAttachment(page, slot);
	}

    /**
     * Reserves a 2-byte record on the owner's page and writes only its flag byte. The target bytes
     * are not written here.
     */
    public static com.minetra.xDB_10_5_11.BranchAttachment allocate(com.minetra.dom.DomBasicLibraryChild owner) {
        // The 0x40 flag marks the slot as holding no attachment reference.
        com.minetra.kernel.Session session=owner.getSession();
        // allocateObject returns a combined page-and-slot value, which the next two calls split
        // into a page and a slot number.
        long ps=StoredObject.allocateObject(session, owner.getPageid(), 2);
        com.minetra.kernel.Page page=ReferenceSlot.getPageFromPS(session, ps);
        int slot=ReferenceSlot.getSlotFromPS(ps);
        //write flags
        byte[] data=page.getDataReadWrite();
        // getOffset gives the slot-table entry. The unsigned short stored there is the record's
        // start offset, so len is a position in the page, not a length.
        int offset=ReferenceSlot.getOffset(data,slot);
        int len=com.minetra.kernel.Page.readUnsignedShort(data,offset);
        // 63 ORed with 0x40 gives 127, so the new record starts with the 0x40 flag set.
        data[len] = 63;
        data[len] |= 0x40;
        return new com.minetra.xDB_10_5_11.BranchAttachment(page,slot);
    }

    /**
     * Resolves the owner by id through the session and wraps slot 0 of that page as the owner
     * node.
     */
    com.minetra.dom.DomBasicLibraryChild getOwnerNode() {
        long id=getOwnerId();
        com.minetra.kernel.Page page=getSession().getPage(id);
        return com.minetra.dom.DomBasicLibraryChild.newDomBasicLibraryChild(page,0);
    }

    /**
     * Returns false on every call, so the reload branch in writeAttachment is not taken.
     */
    private boolean needsReload() {
        return false;
	}

    /**
     * Returns false for every input, so every test of the form !hasTypeByte(...) && flag check
     * depends only on the 0x40 bit of the flag byte.
     */
    private static boolean hasTypeByte(byte[] data,int base) {
        return false;
    }

    private static int headerSize(byte[] data,int base) {
        return 0;
    }

    /**
     * Always 1, so positions computed from it land on the byte just after the flag byte.
     */
    private static int typeByteLength(byte[] data, int base) {
        return 1;
    }

    /**
     * Reads without the authority check; addAllReferences relies on this.
     */
    private com.minetra.xDB_10_5_11.BranchAttachment peekAttachment() {
        return readAttachment();
    }

    /**
     * Returns the attachment the record points at, or null when the 0x40 flag is set. The packed
     * value after the flag byte is a relative difference: getRelDiff decodes it, and adding the
     * result to this object's page-and-slot gives the attachment's page-and-slot.
     */
    private com.minetra.xDB_10_5_11.BranchAttachment readAttachment() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage=getPage();
        byte[] pagedata=slotpage.getDataReadOnly();                     //use readable page
        int pageSlot=getSlot();
        int slotOffset = getOffset(pagedata, pageSlot);
        // A record runs from recordOffset up to the start offset stored in the slot-table entry
        // two bytes lower. If that end is not past the start, the record has no bytes, and error
        // 104 is raised with the class name, page id and slot.
        int recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
        int nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
        if (nextSlotOffset <= recordOffset)
        {
            throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }
        // For a signed byte, only -128 and -127 are at or below -127. With -128 the new location
        // is packed right after the flag byte as a relative difference; with -127 it comes from
        // getForwardedOid. The forwarding address is followed once, and the rest of the method
        // reads the record at the new location.
        if (pagedata[recordOffset] <= -127)                           //not resolved on the current page
        {
            //so follow the forwarding address
            long pointer=pagedata[recordOffset]==-128?//relative position
                getPageAndSlot()+getRelDiff(unpackLong(pagedata, recordOffset+1)):
                getForwardedOid();
            slotpage=getPageFromPS(pointer);
            pagedata=slotpage.getDataReadOnly();                        //reset read only
            pageSlot=getSlotFromPS(pointer);
            // Bounds the forwarded slot index by the unsigned short read at page offset 27.
            assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
            slotOffset=getOffset(pagedata,pageSlot);
            recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
            nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
            assert nextSlotOffset>recordOffset;
        }
        if (!hasTypeByte(pagedata,recordOffset)&&((pagedata[recordOffset] & 0x40)==0))
        {
            int pos=recordOffset;
            pos+=typeByteLength(pagedata,recordOffset); // skip flag byte
            assert pos<nextSlotOffset;
            long pointer=unpackLong(pagedata,pos);
            // Example: if getRelDiff yields 5 and this object sits at page-and-slot P, the
            // attachment is at P+5, which getPageFromPS and getSlotFromPS split into page and
            // slot.
            long r=getRelDiff(pointer);
            long ps=getPageAndSlot()+r;
            com.minetra.kernel.Page p=getPageFromPS(ps);
            int pslot=getSlotFromPS(ps);
            return com.minetra.xDB_10_5_11.BranchAttachment.fromSlot(p,pslot);
        }
        return null;                                                    //the 0x40 flag is set, no reference
    }

    /**
     * Public read path: an authority check, then the same byte-level read that peekAttachment
     * uses.
     */
    com.minetra.xDB_10_5_11.BranchAttachment getAttachment() {
        checkReadAuthority();
        return readAttachment();
    }

    /**
     * Stores value as the attachment reference and resizes the record in place. It first finds the
     * record, following a forwarding address if there is one. If a reference is already there, it
     * records where that reference starts and its packed length; otherwise it clears the 0x40
     * flag. A null value sets the flag again and removes the old bytes.
     */
    private void writeAttachment(com.minetra.xDB_10_5_11.BranchAttachment value) {
        int oldlen=0;
        int oldpos=0;
        com.minetra.kernel.Page slotpage=getPage();
        // Writable data is taken here and again after forwarding, so every later edit lands in the
        // page that owns the record.
        byte[] pagedata=slotpage.getDataReadWrite();                    //use writeable page
        int pageSlot=getSlot();
        int slotOffset = getOffset(pagedata, pageSlot);
        int recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
        int nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
        if (nextSlotOffset <= recordOffset)
        {
            throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }
        if (pagedata[recordOffset] <= -127)                           //not resolved on the current page
        {
            //so follow the forwarding address
            long pointer=pagedata[recordOffset]==-128?//relative position
                getPageAndSlot()+getRelDiff(unpackLong(pagedata, recordOffset+1)):
                getForwardedOid();
            slotpage=getPageFromPS(pointer);
            pagedata=slotpage.getDataReadWrite();                       //use writeable page
            pageSlot=getSlotFromPS(pointer);
            assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
            slotOffset=getOffset(pagedata,pageSlot);
            recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
            nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
            assert nextSlotOffset>recordOffset;
        }
        // When a reference is present, oldpos and oldlen describe its bytes so the new value can
        // replace them; when it is absent, both stay 0.
        if (!hasTypeByte(pagedata,recordOffset)&&((pagedata[recordOffset] & 0x40)==0))
        {
            int pos=recordOffset;
            pos+=typeByteLength(pagedata,recordOffset); // skip flag byte
            oldpos=pos;
            assert oldpos<nextSlotOffset;
            oldlen=packedLongLen(pagedata,oldpos);
        }
        else
        {
            if (needsReload()) //refresh page and slot position
            {
                slotpage=getPage();
                pagedata=slotpage.getDataReadWrite();           //use writable page
                pageSlot=getSlot();
                slotOffset = getOffset(pagedata, pageSlot);
                recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
                nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
                if (nextSlotOffset <= recordOffset)
                {
                    throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                        + getSlot() + ")");
                }
                if (pagedata[recordOffset] <= -127)                           //not resolved on the current page
                {
                    //so follow the forwarding address
                    long pointer=pagedata[recordOffset]==-128?//relative position
                        getPageAndSlot()+getRelDiff(unpackLong(pagedata, recordOffset+1)):
                        getForwardedOid();
                    slotpage=getPageFromPS(pointer);
                    pagedata=slotpage.getDataReadWrite();                    //use writable page
                    pageSlot=getSlotFromPS(pointer);
                    assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
                    slotOffset=getOffset(pagedata,pageSlot);
                    recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
                    nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
                    assert nextSlotOffset>recordOffset;
                }
            }
            pagedata[recordOffset]&=~0x40;       //now reinstate the reference
        }
        // The flag was cleared above, so an absent reference set to null ends up flagged again,
        // and with oldlen 0 nothing is shrunk.
        if (value==null)                                                //also allow setting the attachment to null
        {
            pagedata[recordOffset]|=0x40;        //and set the 0x40 flag
            if (oldlen!=0) shrinkObject(pagedata, pageSlot, oldpos, oldlen);
            return;
        }
        // The stored value is the difference between the two page-and-slot values, passed through
        // getAbsDiff; the assertion rules out a reference to itself.
        long reloffset=value.getPageAndSlot()-getPageAndSlot();
        assert reloffset!=0:reloffset;
        long pointer=getAbsDiff(reloffset);
        // With no previous reference, the new bytes go right after the flag byte.
        if (oldpos==0)
        {
            int pos=recordOffset;
            pos+=typeByteLength(pagedata,recordOffset); // skip flag byte
            oldpos=pos;
        }
        // Example: replacing a 1-byte packed value with a 3-byte one enlarges the record by 2 at
        // oldpos. Going from 3 bytes to 1 shrinks it by 2, and equal lengths are overwritten in
        // place.
        int newlen=packedLongLen(pointer);
        if (newlen<oldlen)
        {
            shrinkObject(pagedata, pageSlot, oldpos, oldlen-newlen);
        }
        else if (newlen>oldlen)
        {
            // A true result means the record may have moved, so every position read before is
            // stale. The write offset is kept relative to the record start and rebased after the
            // lookup is repeated.
            if (enlarge(pagedata, pageSlot, oldpos, newlen-oldlen))
            {
                //must refresh page before writing
                int startpos=oldpos-recordOffset;       //store offset relative to slot start
                slotpage=getPage();
                pagedata=slotpage.getDataReadWrite();
                pageSlot=getSlot();
                slotOffset = getOffset(pagedata, pageSlot);
                recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
                nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
                if (nextSlotOffset <= recordOffset)
                {
                    throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                        + getSlot() + ")");
                }
                if (pagedata[recordOffset]<=-127)
                {
                    long pointer2=pagedata[recordOffset]==-128?//relative position
                        getPageAndSlot()+getRelDiff(unpackLong(pagedata,recordOffset+1)):
                        getForwardedOid();                                  //get stored forwarded oid
                    slotpage=getPageFromPS(pointer2);
                    pagedata = slotpage.getDataReadWrite();                 //now use the destination page

                    pageSlot = getSlotFromPS(pointer2);
                    assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
                    slotOffset = getOffset(pagedata, pageSlot);
                    recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
                    nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
                    assert nextSlotOffset>recordOffset;
                }
                oldpos=startpos+recordOffset;           //set oldpos again
            }
        }
        // Writes the packed value at oldpos, which now has room for exactly newlen bytes.
        packLong(pagedata, oldpos, pointer);
    }

    /**
     * Public write path: checks write authority, then writes through writeAttachment.
     */
    void setAttachment(com.minetra.xDB_10_5_11.BranchAttachment value) {
        checkWriteAuthority();
        writeAttachment(value);
    }

    /**
     * Writes without the authority check; AttachmentDeserializeStep uses it to store a freshly
     * read attachment.
     */
    private void writeAttachmentRaw(com.minetra.xDB_10_5_11.BranchAttachment va) {
        writeAttachment(va);
    }

    /**
     * Reads without the authority check; addAllReferences relies on this.
     */
    private Label peekTarget() {
        return readTarget();
    }

    /**
     * Returns the target, or null when the packed target value is 0. The target follows the flag
     * byte and, when the 0x40 flag is clear, the attachment reference, which packedLongLen
     * measures so it can be skipped.
     */
    private Label readTarget() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage=getPage();
        byte[] pagedata=slotpage.getDataReadOnly();                     //use readable page
        int pageSlot=getSlot();
        int slotOffset = getOffset(pagedata, pageSlot);
        int recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
        int nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
        if (nextSlotOffset <= recordOffset)
        {
            throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }
        if (pagedata[recordOffset] <= -127)                           //not resolved on the current page
        {
            //so follow the forwarding address
            long pointer=pagedata[recordOffset]==-128?//relative position
                getPageAndSlot()+getRelDiff(unpackLong(pagedata, recordOffset+1)):
                getForwardedOid();
            slotpage=getPageFromPS(pointer);
            pagedata=slotpage.getDataReadOnly();                        //reset read only
            pageSlot=getSlotFromPS(pointer);
            assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
            slotOffset=getOffset(pagedata,pageSlot);
            recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
            nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
            assert nextSlotOffset>recordOffset;
        }
        // Example: with flag 0x00 and a 2-byte attachment reference at recordOffset+1, the target
        // starts at recordOffset+3; with the 0x40 flag set it starts at recordOffset+1.
        int pos=recordOffset;
        pos+=typeByteLength(pagedata,recordOffset); // skip flag byte
        if (!hasTypeByte(pagedata,recordOffset)&&((pagedata[recordOffset] & 0x40)==0))
            pos+=packedLongLen(pagedata,pos); // skip the attachment reference
        assert pos<nextSlotOffset;
        long pointer=unpackLong(pagedata,pos);
        if (pointer==0) return null;
        long r=getRelDiff(pointer);
        long ps=getPageAndSlot()+r;
        com.minetra.kernel.Page p=getPageFromPS(ps);
        int pslot=getSlotFromPS(ps);
        return com.minetra.xDB_10_5_11.Label.fromSlot(p,pslot);
    }

    /**
     * Public read path: an authority check, then readTarget.
     */
    Label getTarget() {
        checkReadAuthority();
        return readTarget();
    }

    /**
     * Replaces the target reference in place. Unlike the attachment, an absent target has no flag:
     * null is stored as the packed value 0, and target bytes are always present, so oldlen is read
     * from them.
     */
    private void writeTarget(Label target) {
        com.minetra.kernel.Page slotpage=getPage();
        byte[] pagedata=slotpage.getDataReadWrite();                    //use writeable page
        int pageSlot=getSlot();
        int slotOffset = getOffset(pagedata, pageSlot);
        int recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
        int nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
        if (nextSlotOffset <= recordOffset)
        {
            throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }
        if (pagedata[recordOffset] <= -127)                           //not resolved on the current page
        {
            //so follow the forwarding address
            long pointer=pagedata[recordOffset]==-128?//relative position
                getPageAndSlot()+getRelDiff(unpackLong(pagedata, recordOffset+1)):
                getForwardedOid();
            slotpage=getPageFromPS(pointer);
            pagedata=slotpage.getDataReadWrite();                       //use writeable page
            pageSlot=getSlotFromPS(pointer);
            assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
            slotOffset=getOffset(pagedata,pageSlot);
            recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
            nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
            assert nextSlotOffset>recordOffset;
        }
        int pos=recordOffset;
        pos+=typeByteLength(pagedata,recordOffset); // skip flag byte
        if (!hasTypeByte(pagedata,recordOffset)&&((pagedata[recordOffset] & 0x40)==0))
            pos+=packedLongLen(pagedata,pos); // skip the attachment reference
        int oldpos=pos;
        assert oldpos<nextSlotOffset;
        // Length of the current target value; the resize below uses the difference between this
        // and the new length.
        int oldlen=packedLongLen(pagedata,oldpos);
        long pointer;
        if (target==null)
            pointer=0L;                                 //also allow setting the target to null
        else
        {
            long reloffset=target.getPageAndSlot()-getPageAndSlot();
            assert reloffset!=0:reloffset;
            pointer=getAbsDiff(reloffset);
        }
        int newlen=packedLongLen(pointer);
        if (newlen<oldlen)
        {
            shrinkObject(pagedata, pageSlot, oldpos, oldlen-newlen);
        }
        else if (newlen>oldlen)
        {
            // Same relocation handling as writeAttachment: after finding the record again, oldpos
            // is rebased from its offset within the record.
            if (enlarge(pagedata, pageSlot, oldpos, newlen-oldlen))
            {
                //must refresh page before writing
                int startpos=oldpos-recordOffset;       //store offset relative to slot start
                slotpage=getPage();
                pagedata=slotpage.getDataReadWrite();
                pageSlot=getSlot();
                slotOffset = getOffset(pagedata, pageSlot);
                recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
                nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
                if (nextSlotOffset <= recordOffset)
                {
                    throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                        + getSlot() + ")");
                }
                if (pagedata[recordOffset]<=-127)
                {
                    long pointer2=pagedata[recordOffset]==-128?//relative position
                        getPageAndSlot()+getRelDiff(unpackLong(pagedata,recordOffset+1)):
                        getForwardedOid();
                    slotpage=getPageFromPS(pointer2);
                    pagedata=slotpage.getDataReadWrite();                   //reset read-write

                    pageSlot=getSlotFromPS(pointer2);
                    assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
                    slotOffset=getOffset(pagedata,pageSlot);
                    recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
                    nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
                    assert nextSlotOffset>recordOffset;
                }
                oldpos=startpos+recordOffset;           //set oldpos again
            }
        }
        packLong(pagedata, oldpos, pointer);
    }

    /**
     * Public write path: checks write authority, then writes through writeTarget.
     */
    void setTarget(Label target) {
        checkWriteAuthority();
        writeTarget(target);
    }

// used during deserialization, without the write authority check

    private void writeTargetRaw(Label target) {
        writeTarget(target);
    }

    /**
     * Flushes the current page so its bytes are written out before the given session opens the
     * same page id. It then wraps the same slot number in that session.
     */
    public com.minetra.xDB_10_5_11.BranchAttachment cloneReference(com.minetra.kernel.Session session) {
        com.minetra.kernel.Page origPage = getPage();
        origPage.flush();
        com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
        return com.minetra.xDB_10_5_11.BranchAttachment.fromSlot(clonePage,getSlot());
    }

    @Override
    protected com.minetra.core.SerialFrame serializeFields( com.minetra.core.DataStreamWriter serializer,  com.minetra.core.SerialFrame stack) throws IOException {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] pagedata = slotpage.getDataReadOnly();                   //use read-only page
        int pageSlot = getSlot();
        int slotOffset = getOffset(pagedata, pageSlot);
        int recordOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset);
        int nextSlotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, slotOffset - 2);
        if (nextSlotOffset <= recordOffset)
        {
            throw new com.minetra.error.MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");
        }
        if (pagedata[recordOffset] <= -127)                           //not resolved on the current page
        {
            //so follow the forwarding address
            long pointer=pagedata[recordOffset]==-128?//relative position
                getPageAndSlot()+getRelDiff(unpackLong(pagedata, recordOffset+1)):
                getForwardedOid();
            slotpage=getPageFromPS(pointer);
            pagedata=slotpage.getDataReadOnly();                        //reset read only
            pageSlot=getSlotFromPS(pointer);
            assert pageSlot<com.minetra.kernel.Page.readUnsignedShort(pagedata, 27):pageSlot;
            slotOffset=getOffset(pagedata,pageSlot);
            recordOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset);
            nextSlotOffset=com.minetra.kernel.Page.readUnsignedShort(pagedata,slotOffset-2);
            assert nextSlotOffset>recordOffset;
        }
        int pos=recordOffset;

        // hasTypeByte is false for every record, so the flag byte is always written and pos moves
        // past it.
        if (hasTypeByte(pagedata,recordOffset)==false)
        {
            int hdr=pagedata[pos];
            serializer.writeByte((byte)hdr);
            pos++;

        }

        if (!hasTypeByte(pagedata,recordOffset)&&((pagedata[recordOffset] & 0x40)==0))          // attachment reference present
        {
        // The attachment reference is unpacked and then skipped by the length of its packed form,
        // so pos lands on the target reference.
        long oidref=unpackLong(pagedata,pos);
            pos+=packedLongLen(oidref);                //skip attachment oid

        stack=new com.minetra.xDB_10_5_11.ReferenceSlot.TargetSerializeStep(slotpage,recordOffset,nextSlotOffset,pos,stack);

        long r=com.minetra.xDB_10_5_11.ReferenceSlot.getRelDiff(oidref);
        long ps=getPageAndSlot()+r;
        com.minetra.kernel.Page p=getPageFromPS(ps);
        int pslot=getSlotFromPS(ps);
        com.minetra.xDB_10_5_11.BranchAttachment fa=com.minetra.xDB_10_5_11.BranchAttachment.fromSlot(p,pslot);
        stack=new com.minetra.core.ObjectSerializeStep(fa,stack);
        }
        else stack=new com.minetra.xDB_10_5_11.ReferenceSlot.TargetSerializeStep(slotpage,recordOffset,nextSlotOffset,pos,stack);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields( com.minetra.core.Deserializer deser,  com.minetra.core.DeserializeStep st) throws IOException {
        // One-element arrays let the step objects share the header byte and an index into it.
        // bpos[0] is 0, so flags[bpos[0]] is the header byte just read.
        final byte[] flags=new byte[1];
        final int[] bpos=new int[1];
        //read the flag byte
        byte propagateMask=0;

        final byte hdr=deser.readByte();
        bpos[0]=0;
        propagateMask=hdr;
        flags[0]=hdr;

        com.minetra.kernel.Session session = deser.getSession();
        // Example: flag 0x00 gives 3 bytes (flag, attachment, target); flag 0x40 gives 2. Each
        // reference gets one byte here, and the write methods enlarge the record when a packed
        // value needs more.
        int objSize = 1; // the flags
        if ((flags[bpos[0]] & 0x40) == 0)
        {
            objSize++; // the typebyte of a following reference. Not set if deleted
        }
        objSize++; // the typebyte of the target

        StoredObject currentOwner = deser.currentOwner();
        final long ps=allocateObject(session, currentOwner.getPageid(), objSize);
        com.minetra.kernel.Page p=getPageFromPS(session,ps);
        int slot = getSlotFromPS(ps);
        byte[] pagedata = p.getDataReadWrite();
        int offset = getOffset(pagedata, slot);
        int slotOffset = com.minetra.kernel.Page.readUnsignedShort(pagedata, offset);

        // we always have a flag byte
        for (int i = 0; i < 1; i++)
        {
            // Copies the header byte into the first byte of the new record; the loop runs exactly
            // once.
            pagedata[slotOffset + 0] = propagateMask;
        }

        // Must happen before the steps run, because writeAttachmentRaw and writeTargetRaw find the
        // record through this object's page and slot.
        setPageAndSlot(p,slot);         //point this object at the new slot
        if ((flags[bpos[0]] & 0x40)==0)
        {
            final int type;
            type = deser.readByte();
            // A type byte of -128 means no attachment object follows in the stream.
            if (type==-128)
            {
                st=new AttachmentDeserializeStep(null,flags,bpos,st);

            }
			else
			{
                final com.minetra.xDB_10_5_11.BranchAttachment attachment;
                // The attachment starts without a page. The ObjectDeserializeStep linked in front
                // of the attachment step reads its object data, and AttachmentDeserializeStep then
                // stores the reference.
                attachment = com.minetra.xDB_10_5_11.BranchAttachment.fromSlotTyped(null, 0, type);
                st=new AttachmentDeserializeStep(attachment,flags,bpos,st);
                st=new com.minetra.core.ObjectDeserializeStep(attachment,st);
            }
        }
        else
        {
            // With the 0x40 flag set, the stream has no attachment type byte, so the next step
            // goes straight to the target.
            st=new AttachmentDeserializeStep(null,flags,bpos,st);
        }
        return st;
    }

    /**
     * Last step of the serialization chain: calls serializePostProcess once both references have
     * been emitted.
     */
    private class SerializeEndStep  extends com.minetra.core.PageSlotBase
    {
        SerializeEndStep(com.minetra.kernel.Page slotPage, int recordStart, int slotEnd, int freeBytes, SerialFrame next) {
            super(slotPage, recordStart, slotEnd, freeBytes, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer,  com.minetra.core.SerialFrame st) throws IOException
        {

            byte[] pagedata = slotPage.getDataReadOnly();
            ReferenceSlot.this.serializePostProcess(serializer);
            return st;
        }
    }

    /**
     * Reads the target reference at freeSlots, which serializeFields set to the target's position.
     * It then links the target's object step in front of SerializeEndStep.
     */
    private class TargetSerializeStep  extends com.minetra.core.PageSlotBase
    {
        TargetSerializeStep(com.minetra.kernel.Page slotPage, int recordStart, int slotEnd, int freeBytes, SerialFrame next) {
            super(slotPage, recordStart, slotEnd, freeBytes, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer,  com.minetra.core.SerialFrame st) throws IOException
        {
            byte[] pagedata = slotPage.getDataReadOnly();

            // Resolved as in readTarget: 0 means null; otherwise getRelDiff plus this object's
            // page-and-slot gives the target. freeSlots then moves just past the target and is
            // handed on to SerializeEndStep.
            long oid =StoredObject.unpackLong(pagedata,freeSlots);
            freeSlots+=StoredObject.packedLongLen(oid);                //skip target oid

            final Label target;
            if (oid == 0)
            {
                target=null;
            }
            else
            {
                long r = ReferenceSlot.getRelDiff(oid);
                long ps = ReferenceSlot.this.getPageAndSlot() + r;

                com.minetra.kernel.Page p = ReferenceSlot.this.getPageFromPS(ps);
                int pslot = StoredObject.getSlotFromPS(ps);
                target = com.minetra.xDB_10_5_11.Label.fromSlot(p, pslot);
            }
            st=new SerializeEndStep(slotPage,start,end,freeSlots,st);
            st=new com.minetra.core.ObjectSerializeStep(target,st);
            return st;
        }

    }

    /**
     * Stores the deserialized attachment, if any. It then reads the target's type byte and builds
     * the target steps the same way deserializeFields built the attachment steps.
     */
    private class AttachmentDeserializeStep extends com.minetra.core.DeserializeStep
    {
        private final com.minetra.xDB_10_5_11.BranchAttachment attachment;
        private final byte[] flags;
        private final int[] bpos;

        AttachmentDeserializeStep(final com.minetra.xDB_10_5_11.BranchAttachment attachment,final byte[] flags,final int[] bpos,DeserializeStep pnt)
        {
            super(pnt);
            this.attachment=attachment;
            this.flags=flags;
            this.bpos=bpos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute( com.minetra.core.Deserializer deser,  com.minetra.core.DeserializeStep st) throws IOException
        {
            // A null attachment means the stream carried no attachment object, and the record is
            // not touched here.
            if (!(attachment == null))
                writeAttachmentRaw(attachment);
            final int type;
            type = deser.readByte();
            //check for null tag
            if (type==-128)
            {
                st=new TargetDeserializeStep(null,flags,bpos,st);

            }
            else
            {
                final com.minetra.xDB_10_5_11.Label target;
                target = com.minetra.xDB_10_5_11.Label.fromSlotTyped(null, 0, type);
                st=new TargetDeserializeStep(target,flags,bpos,st);
                st=new com.minetra.core.ObjectDeserializeStep(target,st);
            }
            return st;
        }
    }

    /**
     * Final deserialization step: stores the target when one was read, then runs
     * deserializePostProcess.
     */
    private class TargetDeserializeStep extends com.minetra.core.DeserializeStep
    {
        private final com.minetra.xDB_10_5_11.Label target;
        private final byte[] flags;
        private final int[] bpos;

        TargetDeserializeStep(final com.minetra.xDB_10_5_11.Label target,final byte[] flags,final int[] bpos,DeserializeStep pnt)
        {
            super(pnt);
            this.target=target;
            this.flags=flags;
            this.bpos=bpos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute( com.minetra.core.Deserializer deser,  com.minetra.core.DeserializeStep st) throws IOException
        {
            if (!(target == null))
                writeTargetRaw(target);
            ReferenceSlot.this.deserializePostProcess(deser);
            return st;
        }
    }

    /**
     * Adds both references, read through the peek methods so no authority check runs, and then the
     * other references from addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences( Set<Long> processed, Collection<StoredObject> workqueue)
    {
        com.minetra.xDB_10_5_11.BranchAttachment r=peekAttachment();
        addReference(processed,workqueue, r);
        Label f=peekTarget();
        addReference(processed,workqueue, f);
        addNonXodObjectReferences(processed,workqueue);
    }

    @Override
    public StoredObject cloneObjectTo(final Session session) {
        return cloneReference(session);
    }
}
