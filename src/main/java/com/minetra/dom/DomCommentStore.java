/*
 * Reads and writes the attributes of a DOM comment node directly in its record inside a slotted
 * page, packing them into few bytes. Each record starts with one flags byte holding the Type, the
 * readonly bit and bits that stand for common reference values. After it come the ParentRef,
 * NextSiblingRef and PrevSiblingRef packed diffs, but only those the flags leave stored, and then
 * the Content bytes up to the record end. Every accessor first finds the record, following a
 * forwarding record if there is one, then skips the fields that come before the one it wants.
 * Authority-checking accessors wrap private versions, which deserialization and the reference walk
 * reach through unprotected wrappers.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Attribute accessors
abstract class DomCommentStore extends DomCharacterData {

    DomCommentStore(Page page, int slot) {
        super(page, slot);
    }

    // Allocates a new complex object with eager attributes on a specific page and slot.
    public static DomComment newDomComment(Page page, int slot) {
        return new DomComment(page, slot);
    }

    // Allocates a new complex object on a specific page and slot; the type id is not used.
    public static DomComment newDomComment(Page page, int slot, int typeId) {
        return new DomComment(page, slot);
    }

    public static DomComment createDomComment(DomDocument owner, int Type, String Content) {
        Session session = owner.getSession();
        // The record length is built field by field. There is one flags byte, then one byte for
        // ParentRef, which starts out with no parent. The two sibling references take no bytes,
        // because the flags set below mark them null. The Content comes last.
        int len = 1;
        int offsetParentRef = len;
        len += 1;
        int offsetNextSiblingRef = len;
        // Both sibling offsets equal the Content offset, because neither sibling field is stored
        // while its null flag is set.
        int offsetPrevSiblingRef = len;
        int offsetContent = len;
        boolean bigContent = false;
        int lengthContent = Page.encodedLength(Content);        // packed string
        // Content whose encoding takes more than half a page is kept outside the record, and only
        // an 8-byte big-string id is stored. With a page size of 8192, a 5000-byte encoding sets
        // bigContent and gives a record length of 1 + 1 + 8 = 10. A 3-byte encoding would give 1 +
        // 1 + 3 = 5.
        if (lengthContent > session.getPageSize() / 2) {
            bigContent = true;
            lengthContent = 8;
        }
        len += lengthContent;
        // allocateObject is given the owner document's page id and returns one combined
        // page-and-slot value, which is split into page and slot on the next two lines.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot's directory entry holds the record's start offset, and all fields are written
        // relative to that start.
        int start = Page.readUnsignedShort(data, offset);
        // Flags byte layout: readonly bit 0x10 is clear, Type goes in the top three bits, and 0x08
        // and 0x02 mark NextSiblingRef and PrevSiblingRef as null. Bit 0x01 stays clear, so
        // ParentRef is a packed field at start + 1, and getParentRefPrivate reads a packed delta
        // of 0 there as null.
        data[start] = 0;                                 // readonly default false
        // Only the low three bits of Type are kept, so a Type of 9 is stored the same as 1, as
        // 0x20.
        data[start] |= (Type & 0x07) << 5;               // Type
        data[start] |= 0x08;                             // null next sibling OID
        data[start] |= 0x02;                             // null prev sibling OID
        if (bigContent) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, Content);
            // The page buffer is fetched again after packBigString has run through the session,
            // and the id is written into that buffer.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetContent, stringId);
        }
        else {
            Page.writeString(data, start + offsetContent, Content);
        }
        return new DomComment(page, slot);
    }

    // This method returns the fully typed object that is the parent of this content.
    @Override DomDocument getOwnerObject() {
        // The owner id serves as a page id, and the owning document is taken to be the object in
        // slot 0 of that page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    // This method returns the value of the readonly flag
    @Override public boolean getReadOnly() {
    
        // This is a non interruptable function
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // getOffset gives the position of the slot's directory entry. The record start is the
        // unsigned short stored there, and the record end is the unsigned short two bytes before
        // it.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not lie past its start holds no record, so an MinetraException is
        // thrown instead of reading it.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding record instead of a flags byte. -128 is
        // followed by a packed diff relative to this object's page-and-slot value, and -127 takes
        // the target from getForwardedOid. The lookup is then repeated on the target's page, and
        // from here on data, slot, start and end all describe the target record.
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
        int fieldStart = start;
        // Bit 0x10 is the readonly flag. It has no field of its own, so nothing after the flags
        // byte is read.
        return 0 != (data[fieldStart] & 0x10);
    }

    // This method updates the readonly flag
    @Override public void setReadOnly(boolean flag) {
    
// This is a non interruptable function
    
        Page slotpage = getPage();
        // The write buffer is taken here, and on the forwarding path as well, because the flags
        // byte of the real record is changed in place.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        int fieldStart = start;
        // Only bit 0x10 changes. The Type bits and reference flags keep their values, so the
        // record length and the positions of all fields stay the same.
        if (flag) {
            data[fieldStart] |= 0x10;
        }
        else {
            data[fieldStart] &= ~0x10;
        }
    }

   // Interruptable access method for attribute ParentRef
    private DomNode getParentRefPrivate() {
        DomNode temp = null;
// check for interrupt
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // Same record lookup and forwarding as in getReadOnly. Every accessor below repeats it
        // before touching any field.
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
        long diff;
        // Bit 0x01 means the parent is the object whose page-and-slot value is one below this one,
        // and no ParentRef bytes are stored. For example, at 1000 the parent is 999.
        if (0 != (data[start] & 0x01)) {
            diff = -1;                // value == getPageAndSlot() -1
        }
        else {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            assert fieldStart < end;
            // Otherwise the packed delta right after the flags is read. A delta of 0 is the stored
            // form of null, and any other delta is turned into a signed diff by getRelDiff.
            long delta = unpackLong(data, fieldStart);
            if (delta == 0) {
                return null;
            }
            diff = getRelDiff(delta);
        }
        // The diff is added to this object's own page-and-slot value, not to the location of a
        // forwarded record, so moving the record does not change the stored references.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        temp = DomNode.newDomNode(idpage, idslot);
        return temp;
    }

    // Interruptable access method for attribute ParentRef
    @Override DomNode getParentRef() {
        // Read authority is checked before the field is read. getParentRefUnprotected reaches the
        // same code without that check.
        checkReadAuthority();
        return getParentRefPrivate();
    }

    // Library access method. No access right checks here!
    private DomNode getParentRefUnprotected() {
        return getParentRefPrivate();
    }

        // Store method for attribute ParentRef.
    private void setParentRefPrivate(DomNode value) {
// Stored as a packed relative diff; a diff of -1 is kept in the flags only.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        // oldlen and fieldOffset stay 0 when no ParentRef bytes exist. A fieldOffset of 0 can mean
        // "no field" because a real field always begins after the flags byte, at start + 1 or
        // later.
        int oldlen = 0;
        int fieldOffset = 0;
        if (0 != (data[start] & 0x01)) {
            // The -1 flag is cleared first, and the branch below sets it again if the new parent
            // is still at diff -1.
            data[start] &= ~0x01;                  // reset1;
        }
        else {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            fieldOffset = fieldStart;
            assert fieldOffset < end;
            // oldlen is the byte length of the packed delta already stored, so the field can be
            // resized in place instead of rebuilt.
            oldlen = packedLongLen(data, fieldOffset);
        }
        long delta;
        if (value == null) {
            // Unlike the sibling references, a null parent has no flag bit. It is stored as a
            // packed delta of 0, which the getter turns back into null.
            delta = 0;
        }
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A diff of 0 would point the reference at this object itself.
            assert diff != 0 : diff;
            // A parent at diff -1 needs only the flag, so any old packed bytes are cut out of the
            // record. With oldlen 2, the record shrinks by 2 bytes and nothing is written.
            if (diff == -1) {
                int fieldStart = start;
                data[fieldStart] |= 0x01;          // set1;
                if (oldlen != 0) {
                    shrinkObject(data, slot, fieldOffset, oldlen);
                }
                return;
            }
            delta = getAbsDiff(diff);
        }
        // When no field existed, it is created directly after the flags byte, which is where
        // getParentRefPrivate reads it.
        if (fieldOffset == 0) {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            fieldOffset = fieldStart;
        }
        // The record is resized by the difference between the new and old packed lengths. For
        // example, an old 1-byte delta replaced by a 3-byte one enlarges the record by 2 at
        // fieldOffset, and a 3-byte delta replaced by a 1-byte one shrinks it by 2.
        int len = packedLongLen(delta);
        if (len < oldlen) {            
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen) {
            // A true result from enlarge makes the code look the record up again, forwarding
            // included, before writing. The field's distance from the old record start is kept in
            // relative and added to the new start.
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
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
                fieldOffset = start + relative;
            }
        }
        // The delta is written last, after any resize, so packLong fills exactly len bytes at the
        // field's final position.
        packLong(data, fieldOffset, delta);
    }

    // Interruptable store method for attribute ParentRef.
    @Override void setParentRef(DomNode value) {
        checkWriteAuthority();
        setParentRefPrivate(value);
    }

    // Library store method for attribute ParentRef.
    private void setParentRefUnprotected(DomNode value) {
        setParentRefPrivate(value);
    }

   // Interruptable access method for attribute NextSiblingRef
    private DomNode getNextSiblingRefPrivate() {
        DomNode temp = null;
// check for interrupt
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        // Bit 0x08 means null. Bit 0x04 means the next sibling is at this page-and-slot value plus
        // 1. In both cases no NextSiblingRef bytes are stored.
        if (0 != (data[start] & 0x08)) {
            return null;
        }
        long diff;
        if (0 != (data[start] & 0x04)) {
            diff = 1;                 // value == getPageAndSlot() +1
        }
        else {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            // NextSiblingRef is stored after ParentRef, so the ParentRef delta is skipped whenever
            // bit 0x01 is clear and those bytes therefore exist.
            if (0 == (data[start] & 0x01)) {
                fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
            }
            assert fieldStart < end;
            long delta = unpackLong(data, fieldStart);
            // There is no check for a delta of 0 here, as there is for ParentRef, because this
            // reference records null through bit 0x08.
            diff = getRelDiff(delta);
        }
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        temp = DomNode.newDomNode(idpage, idslot);
        return temp;
    }

    // Interruptable access method for attribute NextSiblingRef
    @Override DomNode getNextSiblingRef() {
        checkReadAuthority();
        return getNextSiblingRefPrivate();
    }

    // Library access method. No access right checks here!
    private DomNode getNextSiblingRefUnprotected() {
        return getNextSiblingRefPrivate();
    }

        // Store method for attribute NextSiblingRef.
    private void setNextSiblingRefPrivate(DomNode value) {
// Stored as a packed relative diff; null and a diff of +1 are kept in the flags only.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        int oldlen = 0;
        int fieldOffset = 0;
        // Bits 0x08 and 0x04 are treated as exclusive, and whichever one is set is cleared. Only
        // when neither is set do stored bytes exist, and their length becomes oldlen.
        if (0 != (data[start] & 0x08)) {
            data[start] &= ~0x08;                  // reset4;
        }
        else if (0 != (data[start] & 0x04)) {
            data[start] &= ~0x04;                  // reset3;
        }
        else {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            if (0 == (data[start] & 0x01)) {
                fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
            }
            fieldOffset = fieldStart;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        if (value == null) {
            int fieldStart = start;
            // Null is recorded by bit 0x08 alone, so any previously stored delta bytes are removed
            // from the record.
            data[fieldStart] |= 0x08;          // set4;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        // A next sibling one above this object, for example 1001 for 1000, is kept as bit 0x04
        // with no bytes, and any old delta bytes are removed.
        if (diff == 1) {
            int fieldStart = start;
            data[fieldStart] |= 0x04;          // set3;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        long delta = getAbsDiff(diff);
        // A new field is placed after the ParentRef bytes if they exist, which matches where
        // getNextSiblingRefPrivate reads it.
        if (fieldOffset == 0) {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            if (0 == (data[start] & 0x01)) {
                fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
            }
            fieldOffset = fieldStart;
        }
        int len = packedLongLen(delta);
        if (len < oldlen) {            
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen) {
            // As in setParentRefPrivate, a true result from enlarge forces a fresh record lookup,
            // and the field position is rebuilt from its offset relative to the record start.
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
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
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, delta);
    }

    // Interruptable store method for attribute NextSiblingRef.
    @Override void setNextSiblingRef(DomNode value) {
        checkWriteAuthority();
        setNextSiblingRefPrivate(value);
    }

    // Library store method for attribute NextSiblingRef.
    private void setNextSiblingRefUnprotected(DomNode value) {
        setNextSiblingRefPrivate(value);
    }

   // Interruptable access method for attribute PrevSiblingRef
    private DomNode getPrevSiblingRefPrivate() {
        DomNode temp = null;
// check for interrupt
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        // Bit 0x02 is the only flag shortcut for this reference and means null. Every other value,
        // including an adjacent one, is stored as a packed delta.
        if (0 != (data[start] & 0x02)) {
            return null;
        }
        int fieldStart = start;
        fieldStart += 1;          // for the flags
        // PrevSiblingRef follows both other references, so ParentRef and NextSiblingRef bytes are
        // skipped whenever their flags show they are stored.
        if (0 == (data[start] & 0x01)) {
            fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
        }
        if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
            fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
        }
        assert fieldStart < end;
        long delta = unpackLong(data, fieldStart);
        long diff = getRelDiff(delta);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        temp = DomNode.newDomNode(idpage, idslot);
        return temp;
    }

    // Interruptable access method for attribute PrevSiblingRef
    @Override DomNode getPrevSiblingRef() {
        checkReadAuthority();
        return getPrevSiblingRefPrivate();
    }

    // Library access method. No access right checks here!
    private DomNode getPrevSiblingRefUnprotected() {
        return getPrevSiblingRefPrivate();
    }

        // Store method for attribute PrevSiblingRef.
    private void setPrevSiblingRefPrivate(DomNode value) {
// Stored as a packed relative diff; null is kept in the flags only.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        int oldlen = 0;
        int fieldOffset = 0;
        // When 0x02 was set, no bytes exist. The bit is cleared here and set again below if value
        // is null.
        if (0 != (data[start] & 0x02)) {
            data[start] &= ~0x02;                  // reset2;
        }
        else {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            if (0 == (data[start] & 0x01)) {
                fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
            }
            if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
                fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
            }
            fieldOffset = fieldStart;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        if (value == null) {
            int fieldStart = start;
            data[fieldStart] |= 0x02;          // set2;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        // Even a diff of +1 or -1 is stored as packed bytes, since no flag bit covers it for this
        // reference.
        long delta = getAbsDiff(diff);
        // A new field goes after any stored ParentRef and NextSiblingRef bytes, in the same order
        // the getter walks.
        if (fieldOffset == 0) {
            int fieldStart = start;
            fieldStart += 1;          // for the flags
            if (0 == (data[start] & 0x01)) {
                fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
            }
            if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
                fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
            }
            fieldOffset = fieldStart;
        }
        int len = packedLongLen(delta);
        if (len < oldlen) {            
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen) {
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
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
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, delta);
    }

    // Interruptable store method for attribute PrevSiblingRef.
    @Override void setPrevSiblingRef(DomNode value) {
        checkWriteAuthority();
        setPrevSiblingRefPrivate(value);
    }

    // Library store method for attribute PrevSiblingRef.
    private void setPrevSiblingRefUnprotected(DomNode value) {
        setPrevSiblingRefPrivate(value);
    }

   // Interruptable access method for attribute Content
    private String getContentPrivate() {
// check for interrupt
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        // Content begins after the flags and whichever of the three packed references are stored.
        // It runs to the record end, so it needs no length prefix.
        int fieldStart = start;
        fieldStart += 1;          // for the flags
        if (0 == (data[start] & 0x01)) {
            fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
        }
        if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
            fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
        }
        if (0 == (data[start] & 0x02)) {
            fieldStart += packedLongLen(data, fieldStart); // skip PrevSiblingRef
        }
        int stringend = end;
        assert fieldStart <= end;
        assert stringend <= end;
        // A non-empty Content field whose first byte is 0 is read as the 8-byte id of a big
        // string, which is loaded through the session. Otherwise the bytes from fieldStart to end
        // are decoded in place.
        if (data[fieldStart] == 0 && stringend > fieldStart) {
            assert stringend - fieldStart == 8;
            long stringId = getBigStringId(data, fieldStart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fieldStart, stringend);
    }

    // Interruptable access method for attribute Content
    @Override String getContent() {
        checkReadAuthority();
        return getContentPrivate();
    }

    // Library access method. No access right checks here!
    private String getContentUnprotected() {
        return getContentPrivate();
    }

    // Interruptable access method for the substring of attribute Content
    @Override String getContentSubstring(int resultOffset, int resultLength) {
        // This method does its own lookup instead of calling getContentPrivate, so that the
        // offsets reach the decoder directly.
        checkReadAuthority();
// check for interrupt
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        int fieldStart = start;
        fieldStart += 1;          // for the flags
        if (0 == (data[start] & 0x01)) {
            fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
        }
        if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
            fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
        }
        if (0 == (data[start] & 0x02)) {
            fieldStart += packedLongLen(data, fieldStart); // skip PrevSiblingRef
        }
        assert fieldStart <= end;
        // resultOffset and resultLength are passed unchanged to unpackBigString or
        // Page.decodeSubstring, depending on whether the Content is a big string or inline bytes.
        if (data[fieldStart] == 0 && end > fieldStart) {
            assert end - fieldStart == 8;
            long stringId = getBigStringId(data, fieldStart);
            return unpackBigString(getSession(), stringId, resultOffset, resultLength);
        }
        return Page.decodeSubstring(data, fieldStart, end, resultOffset, resultLength);
    }

        // Store method for attribute Content.
    private void setContentPrivate(String value) {
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;
        int fieldStart = start;
        fieldStart += 1;          // for the flags
        if (0 == (data[start] & 0x01)) {
            fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
        }
        if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
            fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
        }
        if (0 == (data[start] & 0x02)) {
            fieldStart += packedLongLen(data, fieldStart); // skip PrevSiblingRef
        }
        // oldlen is the current Content length up to the record end. wasBigString keeps the old
        // big-string id, or stays 0 when the Content is inline.
        fieldOffset = fieldStart;
        int stringlength = end - fieldOffset;
        int stringstart = fieldOffset;
        oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        // The same half-page threshold as in createDomComment applies, and a big value takes 8
        // record bytes. With a page size of 4096, a value encoding to 3000 bytes becomes big, and
        // an old 20-byte inline Content shrinks the record by 12.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        // The record is resized before anything is written, so the value written below fills the
        // field exactly.
        if (len < oldlen) {            
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        }
        else if (len > oldlen) {
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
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
                fieldOffset = start + relative;
            }
        }
        // Four cases. Big to big reuses the old id through repackBigString and leaves the 8 stored
        // bytes alone. Inline to big stores the id of a new big string. Big to inline deletes the
        // old big string and refetches the buffer before writing. Inline to inline writes the
        // encoded string directly.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            }
            else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // The buffer is requested again after packBigString, instead of reusing data,
                // before the id is written at fieldOffset.
                setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
            }
        }
        else {
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fieldOffset, value);
        }
    }

    // Interruptable store method for attribute Content.
    @Override void setContent(String value) {
        checkWriteAuthority();
        setContentPrivate(value);
    }

    // Library store method for attribute Content.
    private void setContentUnprotected(String value) {
        setContentPrivate(value);
    }

    // Deletes the big string holding the Content, if there is one.
    @Override protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        // Finds Content the same way getContentPrivate does. Inline Content needs no cleanup, so
        // deleteBigString runs only for a non-empty field whose first byte is 0.
        int fieldStart = start;
        fieldStart += 1;               // for the flags
        if (0 == (data[start] & 0x01)) {
            fieldStart += packedLongLen(data, fieldStart); // skip ParentRef
        }
        if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
            fieldStart += packedLongLen(data, fieldStart); // skip NextSiblingRef
        }
        if (0 == (data[start] & 0x02)) {
            fieldStart += packedLongLen(data, fieldStart); // skip PrevSiblingRef
        }
        int stringstart = fieldStart;
        int stringlength = end - stringstart;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    // Clones this DomComment to the specified session.
    @Override public DomComment cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The original page is flushed first, and only then does the other session load the page
        // with the same id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The clone has the same page id and slot and differs only in its session.
        return new DomComment(clonePage, getSlot());
    }

    // Save this object's fields in the specified DataStreamWriter.
    @Override protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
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
        int fieldStart = start;
    
        // First write out our flags.
        // The sibling references are written as null and the parent
        // reference as a regular packed field.
        int value = data[fieldStart];
        value |= 0x08;
        value &= ~0x04;
        value |= 0x02;
        value &= ~0x01;
        // The Type and readonly bits pass through unchanged. No reference delta is written to the
        // stream, so only the flags and the Content describe the node, and deserializeFields
        // reserves one ParentRef byte and no sibling bytes.
        serializer.writeByte((byte)value);
        ++fieldStart;         // for the flags
        
        // Skip the references, then write out the content.
        if (0 == (data[start] & 0x01)) {
            long delta = unpackLong(data, fieldStart); // skip ParentRef
            fieldStart += packedLongLen(delta);
        }
        if (0 == (data[start] & 0x08) && 0 == (data[start] & 0x04)) {
            long delta = unpackLong(data, fieldStart); // skip NextSiblingRef
            fieldStart += packedLongLen(delta);
        }
        if (0 == (data[start] & 0x02)) {
            long delta = unpackLong(data, fieldStart); // skip PrevSiblingRef
            fieldStart += packedLongLen(delta);
        }
        int len = end - fieldStart;
        assert fieldStart <= end;
        // A big-string Content is handed to serializeBigString with the session, instead of
        // writing the 8 stored id bytes. Inline bytes are copied as they stand.
        if (data[fieldStart] == 0 && len > 0) {
            assert len == 8;
            long stringId = getBigStringId(data, fieldStart);
            serializeBigString(serializer, getSession(), stringId);
        }
        else {
            serializer.writeUtf8Bytes(data, fieldStart, len);
        }
        fieldStart += len;
    
        // Don't advance our continuation since we have saved all state.
        serializePostProcess(serializer);
        return stack;
    }

    // Load this object's fields from the specified Deserializer.
    @Override protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    
        // Start by reading the flags
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        
        Session session = deserializer.getSession();
        
        // Allocate a slot for this object
        int len = 1;
        // Check flags and make room for those fields
        if (0 == (flags[0] & 0x01)) {
            // Room is reserved only for the references the flags say are stored. Content is not
            // counted, because setContentUnprotected grows the record to fit it. With flags from
            // serializeFields, 0x01 is clear and 0x08 and 0x02 are set, so len is 1 + 1 = 2.
            len += 1;         // for ParentRef
        }
        if (0 == (flags[0] & 0x08) && 0 == (flags[0] & 0x04)) {
            len += 1;         // for NextSiblingRef
        }
        if (0 == (flags[0] & 0x02)) {
            len += 1;         // for PrevSiblingRef
        }
        StoredObject owner = deserializer.currentOwner();
        // The new record is placed using the page id of the deserializer's current owner.
        long ps = allocateObject(session, owner.getPageid(), len);
        
        // Initialize the new location
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
    
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        
        // Now copy over the saved flags
        for (int i = 0; i < numflags; i++) {
            // The saved flags byte is copied unchanged, so its Type, readonly and null bits decide
            // how the later accessors walk the record.
            data[start + i] = flags[i];
        }
        
        // And set ourselves to this new page,slot
        setPageAndSlot(page, slot);
    
        // Now read and set all non-transient attributes.
        String value = deserializer.readString();
        // The unprotected setter skips the write authority check. It enlarges the record from zero
        // Content bytes to the length needed, or stores a big-string id.
        setContentUnprotected(value);
        
        // Don't advance our continuation since we have loaded all state.
        deserializePostProcess(deserializer);
        return stack;
    }

    // Add all of this object's references to the two collections.
    @Override public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Unprotected getters are used, so collecting references does not check read authority.
        // Each result, including null, is passed to addReference together with the two
        // collections.
        DomNode object = getParentRefUnprotected();
        addReference(seen, objectsToProcess, object);
        DomNode object1 = getNextSiblingRefUnprotected();
        addReference(seen, objectsToProcess, object1);
        DomNode object2 = getPrevSiblingRefUnprotected();
        addReference(seen, objectsToProcess, object2);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
