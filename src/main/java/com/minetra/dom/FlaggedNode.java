package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored node laid out as a type byte, a flags byte, up to three packed relative
 * references, a packed long value and a trailing blob.
 */ 
abstract class FlaggedNode extends CDataNode  {

    /**
     * Both constructors pass the page and slot, plus the version context in the second, straight
     * to CDataNode, and read no slot bytes.
     */
    FlaggedNode(Page p, int s) {
        super(p,s);
    }

    FlaggedNode(Page p, int s, VersionContext d) {
        super(p,s,d);
    }

	/**
	 * Wraps an existing slot as a PagedNode3 with no version context; cloneInSession uses this
	 * when the source node has none.
	 */
	public static PagedNode3 fromSlot(Page p, int s) {
       return new PagedNode3(p,s);
    }

	public static PagedNode3 fromSlotTyped(Page p, int s, int o) {
       return new PagedNode3(p,s);
    }

	/**
	 * Wraps an existing slot together with a version context; cloneInSession passes the source
	 * node's context through here.
	 */
	public static PagedNode3 fromVersionedSlot(Page p, int s, VersionContext d) {
       return new PagedNode3(p,s,d);
    }

    /**
     * Allocates a four-byte slot using the owner document's page id and writes a fresh header. The
     * type byte takes the low two bits of Type into bits 6 and 7 and the low six bits of NodeType
     * into bits 0 to 5, so Type 1 and NodeType 3 give 0x40 | 0x03 = 0x43. The flags mark the
     * second and third references as null, so only the first reference and the packed long take
     * space after the two header bytes.
     */
    public static PagedNode3 createNode(DomDocument Owner, int Type, int NodeType) {
       Session MySession = Owner.getSession();
       // The allocation returns one combined page-and-slot id, which the two helpers below split
       // into the page to write and the slot index within it.
       long createdOid = allocateObject(MySession, Owner.getPageid(),4);
       Page p = FlaggedNode.getPageFromPS(MySession, createdOid);
       int s = FlaggedNode.getSlotFromPS(createdOid);            
       byte[] MyData = p.getDataReadWrite();
       int MyOffset = getOffset(MyData, s);
       // The two bytes at the slot's table entry give where this slot's bytes begin in the page
       // array.
       int coff = Page.readUnsignedShort(MyData,MyOffset);
       // The byte is zeroed first because the next two lines only OR bits into it.
       MyData[coff]  = 0;
         MyData[coff] |= (Type & 3)<<6;
         MyData[coff] |= (NodeType & 63)<<0;
       // The plain assignment also clears bits 3 to 7, so the first reference starts out explicit
       // and the node starts writable; bits 0 to 2 start set and nothing in this class reads them.
       MyData[coff+FlaggedNode.flagsByteOffset(MyData, coff)] = 7;
       // the second and third references start out null
       MyData[coff+FlaggedNode.flagsByteOffset(MyData, coff)] |= (1)<<6;
       MyData[coff+FlaggedNode.flagsByteOffset(MyData, coff)] |= (1)<<4;
       // The returned wrapper carries the owner's version context when the owner has one, and
       // otherwise none.
       if (Owner.getVersionContext()!=null)
           return new PagedNode3(p,s, Owner.getVersionContext());
       else
           return new PagedNode3(p,s);
    }

    /**
     * Loads the page named by getOwnerId and wraps slot 0 of that page as the owning document, so
     * the document record is expected at slot 0. It uses the versioned loader when this node has a
     * version context.
     */
    @Override
    DomDocument getOwnerDocument() {
            Page p=null;
            long id = getOwnerId();
            p=getSession().getPage(id);
                if (getVersionContext() != null) {
                    return DomDocument.loadVersionedDocument(p, 0, getVersionContext());
                }
                else {
                    return DomDocument.newDomDocument(p, 0);
                }
            }

    // offset of the type byte within the slot
    private static int typeByteOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Returns false, so serializeFields always writes the type byte.
     */
    private static boolean isTypeByteOmitted(byte[] data, int start) {
        return false;
    }

    private boolean isTypeByteIndirect() {
        return false;
    }

    // offset of the flags byte within the slot
    private static int flagsByteOffset(byte[] data, int start) {
        // Returns slot offset 1 whatever the arguments are; every flag test adds this value to the
        // slot start coff.
        return 1;
    }

    /**
     * Returns false, so every test written as this guard OR a flag bit reduces to the bit test
     * alone, and serializeFields always writes the flags byte.
     */
    private static boolean isFlagsByteOmitted_guard(byte[] data, int start) {
        return false;
    }

    private boolean isIndirect() {
        return false;
    }

    // offset of the first packed field after the type and flags bytes
    private static int getDataOffset(byte[] data, int start) {
        // Returns slot offset 2, which is where the first field that has bytes begins; that is the
        // first reference unless flag bit 3 is set.
        return 2;
    }

/**
 * Returns bit 7 of the flags byte, taken from the forwarding target when there is one. Unlike the
 * reference getters, it makes no authority or interrupt check.
 */
@Override
public boolean getReadOnly() {
        // The slot's table entry is at getOffset(slot). The two bytes there give the slot's start,
        // and the two bytes stored two positions earlier give its exclusive end.
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        // A slot whose end is not past its start has no type byte to read, so the call stops with
        // error 104, naming the class, page and slot.
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // As a signed byte, only -128 (0x80) and -127 (0x81) pass this test, and they mark a
        // forwarding record whose real data is in another slot. For 0x80, a packed difference
        // follows; getRelDiff turns it into a slot difference, which is added to this node's own
        // page-and-slot id. For 0x81, the id comes from getForwardedOid. The page, slot, start and
        // end are then reloaded from the target.
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            // Checks, only when assertions are enabled, that the target slot index is below the
            // two-byte value at page offset 27 (which getSlotDataSize reads as the slot count) and
            // that the target's end is past its start.
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int MyOff = coff;
        // The flag is read from the resolved slot, so a forwarded node reports the bit stored in
        // its target.
        MyOff += flagsByteOffset(MyData, coff);
        boolean retval = (0 != (MyData[MyOff] & (1<<7)));
        return retval;
        }

/**
 * Sets or clears bit 7 of the flags byte in place and touches no other bit. The slot length does
 * not change, so no shrink or enlarge is needed, and no authority check is made.
 */
@Override
public void setReadOnly(boolean value) {
        Page p = getPage();
        // The writable array is requested here and again after forwarding, so the byte that
        // changes is in the target page when the node is forwarded.
        byte[] MyData = p.getDataReadWrite();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadWrite();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        if (isIndirect()) {
                p = getPage();
                MyData = p.getDataReadWrite();
                MySlot = getSlot();
                MyOffset = getOffset(MyData, MySlot);
                coff = Page.readUnsignedShort(MyData,MyOffset);
                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                    long T_PS = 0;
                    if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                            T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                    } else {
                            T_PS = getForwardedOid(); // large encoded reference
                    }
                    p=getPageFromPS(T_PS);
                    MyData = p.getDataReadWrite();
                    MySlot = getSlotFromPS(T_PS);
                    assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                    MyOffset = getOffset(MyData, MySlot);
                    coff = Page.readUnsignedShort(MyData,MyOffset);
                    noff = Page.readUnsignedShort(MyData,MyOffset-2);
                    assert (noff > coff);
                }

        }
        int MyOff = coff;
        MyOff += flagsByteOffset(MyData, coff);
        if(value)
        MyData[MyOff] |= (1)<<7; else MyData[MyOff] &= ~(1<<7);
        return;
    }

    /**
     * When bit 3 is set, no bytes are stored and the reference is the slot directly before this
     * node (difference -1). Otherwise a stored packed 0 means null, and any other value is turned
     * into a signed slot difference by getRelDiff and added to this node's id; a difference of 5
     * from id 1000 gives id 1005, whose page and slot are wrapped as a DomNode.
     */
    private DomNode readFirstRef() {
        checkInterrupt();
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarding is resolved as in getReadOnly, and all offsets below are taken from the
        // target slot.
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        long encoded = 0;
        // Bit 3 set means the first reference has no bytes and stands for the previous slot.
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
                int MyOff = coff;
                MyOff += getDataOffset(MyData, coff);
                assert (MyOff < noff);
                encoded = unpackLong(MyData, MyOff);
                // A packed 0 is the null marker that writeFirstRef stores for a null value.
                if (encoded == 0) return null;
        }
        // The difference is added to this node's own id even when the data sits in a forwarding
        // target, so stored differences stay relative to the node's own slot.
        long diff = (encodedz) ? -1 : getRelDiff(encoded);
        long T_PS = getPageAndSlot()+diff;
        p = getPageFromPS(T_PS);
        MySlot = getSlotFromPS(T_PS);
        // The wrapper follows this node's version context: versioned loading when one is set,
        // plain wrapping when not.
        if (getVersionContext() != null) {
            return DomNode.loadVersioned(p, MySlot, getVersionContext());
        }
        else {
            return DomNode.newDomNode(p, MySlot);
        }
    }

    /**
     * Checks read authority, then reads; peekFirstRef does the same read without the check and is
     * used by addAllReferences.
     */
    @Override
    DomNode getFirstRef() {
        checkReadAuthority();
        return readFirstRef();
    }

    private DomNode peekFirstRef() {
        return readFirstRef();
    }

    /**
     * Rewrites the first reference in place and resizes the slot when the packed length changes. A
     * target exactly one slot before this node is stored as flag bit 3 with no bytes, null as
     * packed 0, and any other target as getAbsDiff of the slot difference. For example, going from
     * the implied previous slot to null clears bit 3, leaves oldlen at 0, inserts packedLongLen(0)
     * bytes at data offset 2 and then writes the zero there.
     */
    private void writeFirstRef(DomNode value) {
        Page p = getPage();
        byte[] MyData = p.getDataReadWrite();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadWrite();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int oldlen = 0;
        int MyOff = 0;
        // When the reference was implied, oldlen stays 0 and MyOff stays 0, which later means
        // bytes must be inserted rather than overwritten.
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
                MyOff = coff;
                MyOff += getDataOffset(MyData, coff);
                assert (MyOff < noff);
                oldlen = packedLongLen(MyData, MyOff);
            }
        else {
            if (isIndirect()) {
                p = getPage();
                MyData = p.getDataReadWrite();
                MySlot = getSlot();
                MyOffset = getOffset(MyData, MySlot);
                coff = Page.readUnsignedShort(MyData,MyOffset);
                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                        long T_PS = 0;
                        if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                        } else {
                                T_PS = getForwardedOid(); // large encoded reference
                        }
                        p=getPageFromPS(T_PS);
                        MyData = p.getDataReadWrite();
                        MySlot = getSlotFromPS(T_PS);
                        assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                        MyOffset = getOffset(MyData, MySlot);
                        coff = Page.readUnsignedShort(MyData,MyOffset);
                        noff = Page.readUnsignedShort(MyData,MyOffset-2);
                        assert (noff > coff);
                }
            }
            // Bit 3 is cleared before the new value is known. The code below either sets it again
            // for a previous-slot target or writes packed bytes at the field position, so the flag
            // and the bytes agree when the method returns.
            MyData[coff + flagsByteOffset(MyData, coff)] &= ~(1<<3);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        }
        else {
            // Both ids are combined page-and-slot values, so the difference can cross pages. A
            // zero difference, meaning the node points at itself, is ruled out only by the
            // assertion.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            // A target in the slot directly before is stored as bit 3 alone, and any bytes the
            // explicit form used are removed; with oldlen 2 at data offset 2, the slot shrinks by
            // 2 there.
            if (diff == -1) {
                int FlagOff = coff;
                FlagOff += flagsByteOffset(MyData, coff);
                MyData[FlagOff] |= (1)<<3;
                if (oldlen != 0) {
                        shrinkObject(MyData, MySlot, MyOff, oldlen);
                }
                return;
            }
            else {
                encoded = getAbsDiff(diff);
            }
        }
        // MyOff is still 0 only when the field had no bytes, so the insertion point is set to just
        // after the header, because the first reference is the first field.
        if (0==MyOff) {
                MyOff = coff;
                MyOff += getDataOffset(MyData, coff);
        }
        // The slot is shrunk or enlarged at this field's position by exactly the difference
        // between the old and new packed lengths, so the value written next fits; equal lengths
        // are overwritten without resizing.
        int wantedlen = packedLongLen(encoded);
        if (wantedlen < oldlen) {
            shrinkObject(MyData, MySlot, MyOff, oldlen - wantedlen);
        }
        else if (wantedlen > oldlen) {
            // A true result from enlarge is taken to mean the slot data moved. The array, slot and
            // start are reloaded, forwarding included, and the field position is rebuilt from its
            // offset relative to the old start.
            if (enlarge(MyData, MySlot, MyOff, wantedlen - oldlen)) {
                int myrel = MyOff - coff; // relative offset
                p = getPage();
                MyData = p.getDataReadWrite();
                MySlot = getSlot();
                MyOffset = getOffset(MyData, MySlot);
                coff = Page.readUnsignedShort(MyData,MyOffset);
                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                     long T_PS = 0;
                     if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                             T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                    } else {
                            T_PS = getForwardedOid(); // large encoded reference
                    }
                    p=getPageFromPS(T_PS);
                    MyData = p.getDataReadWrite();
                    MySlot = getSlotFromPS(T_PS);
                    assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                    MyOffset = getOffset(MyData, MySlot);
                    coff = Page.readUnsignedShort(MyData,MyOffset);
                    noff = Page.readUnsignedShort(MyData,MyOffset-2);
                    assert (noff > coff);
                }
                MyOff = coff + myrel;
            }
        }
        // The value is packed into the array as reloaded after any move, at the recomputed field
        // position.
        packLong(MyData, MyOff, encoded);
    }

    /**
     * Write authority is checked before any page is opened for writing.
     */
    @Override
    void setFirstRef(DomNode value) {
        checkWriteAuthority();
        writeFirstRef(value);
    }

    private void storeFirstRef(DomNode value) {
        writeFirstRef(value);
    }

    /**
     * Bit 6 set means null, and bit 5 set means the slot right after this node (difference +1).
     * Only when both are clear is a packed difference stored, placed after the first reference if
     * that one has bytes. Unlike the first reference, a stored value here is never read as null.
     */
    private DomNode readSecondRef() {
        checkInterrupt();
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarding is resolved as in getReadOnly.
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (encodedz) return null;
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5))));
        long diff;
        if (!encodedz) {
                int MyOff = coff;
                MyOff += getDataOffset(MyData, coff);
                encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
                if (!encodedz) {
                    // The first reference's packed length is skipped only when it has bytes, that
                    // is, when bit 3 is clear.
                    MyOff += packedLongLen(MyData, MyOff);
                }
                assert (MyOff < noff);
                long encoded = unpackLong(MyData, MyOff);
                diff = getRelDiff(encoded);
            }
        else {
                diff = 1; // implied reference to the next slot
        }
        long T_PS = getPageAndSlot()+diff;
        p = getPageFromPS(T_PS);
        MySlot = getSlotFromPS(T_PS);
        if (getVersionContext() != null) {
            return DomNode.loadVersioned(p, MySlot, getVersionContext());
        }
        else {
            return DomNode.newDomNode(p, MySlot);
        }
    }

    /**
     * Checks read authority, then reads; peekSecondRef is the unchecked read used by
     * addAllReferences.
     */
    @Override
    DomNode getSecondRef() {
        checkReadAuthority();
        return readSecondRef();
    }

    private DomNode peekSecondRef() {
        return readSecondRef();
    }

    /**
     * Works like writeFirstRef but has two byte-free forms: null sets bit 6 and the next slot sets
     * bit 5. Whichever of the two bits was set is cleared first, so at most one is set on return.
     * For example, switching from an explicit difference to the next slot clears neither bit, sets
     * bit 5 and removes the oldlen stored bytes.
     */
    private void writeSecondRef(DomNode value) {
        Page p = getPage();
        byte[] MyData = p.getDataReadWrite();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadWrite();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int oldlen = 0;
        int MyOff = 0;
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz) {
                // With bits 6 and 5 both clear, the value has bytes; they follow the first
                // reference, whose length is skipped only when bit 3 is clear.
                encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5))));
                if (!encodedz) {
                        MyOff = coff;
                        MyOff += getDataOffset(MyData, coff);
                        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
                        if (!encodedz) {
                            MyOff += packedLongLen(MyData, MyOff);
                        }
                        assert (MyOff < noff);
                oldlen = packedLongLen(MyData, MyOff);
                }
            else {
                if (isIndirect()) {
                    p = getPage();
                    MyData = p.getDataReadWrite();
                    MySlot = getSlot();
                    MyOffset = getOffset(MyData, MySlot);
                    coff = Page.readUnsignedShort(MyData,MyOffset);
                    noff = Page.readUnsignedShort(MyData,MyOffset-2);
                    if (noff <= coff)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (MyData[coff] <= -127) {
                            long T_PS = 0;
                            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                            } else {
                                    T_PS = getForwardedOid(); // large encoded reference
                            }
                            p=getPageFromPS(T_PS);
                            MyData = p.getDataReadWrite();
                            MySlot = getSlotFromPS(T_PS);
                            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                            MyOffset = getOffset(MyData, MySlot);
                            coff = Page.readUnsignedShort(MyData,MyOffset);
                            noff = Page.readUnsignedShort(MyData,MyOffset-2);
                            assert (noff > coff);
                    }
                }
                // The old next-slot marker is dropped. oldlen stays 0 because that form stored no
                // bytes.
                MyData[coff + flagsByteOffset(MyData, coff)] &= ~(1<<5);
            }
            }
        else {
            if (isIndirect()) {
                p = getPage();
                MyData = p.getDataReadWrite();
                MySlot = getSlot();
                MyOffset = getOffset(MyData, MySlot);
                coff = Page.readUnsignedShort(MyData,MyOffset);
                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                        long T_PS = 0;
                        if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                        } else {
                                T_PS = getForwardedOid(); // large encoded reference
                        }
                        p=getPageFromPS(T_PS);
                        MyData = p.getDataReadWrite();
                        MySlot = getSlotFromPS(T_PS);
                        assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                        MyOffset = getOffset(MyData, MySlot);
                        coff = Page.readUnsignedShort(MyData,MyOffset);
                        noff = Page.readUnsignedShort(MyData,MyOffset-2);
                        assert (noff > coff);
                }
            }
            // The old null marker is dropped; that form stored no bytes either.
            MyData[coff + flagsByteOffset(MyData, coff)] &= ~(1<<6);
        }
        // Null needs no bytes, so bit 6 is set and any explicit bytes are removed from the slot.
        if (value == null) {
                int FlagOff = coff;
                FlagOff += flagsByteOffset(MyData, coff);
                MyData[FlagOff] |= (1)<<6;
                if (oldlen != 0) {
                        shrinkObject(MyData, MySlot, MyOff, oldlen);
                }
                return;
            }
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            // A target one slot ahead is stored as bit 5 alone, with any old bytes removed.
            if (diff == 1) {
                int FlagOff = coff;
                FlagOff += flagsByteOffset(MyData, coff);
                MyData[FlagOff] |= (1)<<5;
                if (oldlen != 0) {
                        shrinkObject(MyData, MySlot, MyOff, oldlen);
                }
                return;
            }
            else {
                long encoded = getAbsDiff(diff);
                // With no old bytes, the insertion point is right after the first reference, or
                // right after the header when bit 3 says the first reference has no bytes.
                if (0==MyOff) {
                        MyOff = coff;
                        MyOff += getDataOffset(MyData, coff);
                        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
                        if (!encodedz) {
                            MyOff += packedLongLen(MyData, MyOff);
                        }
                    }
                int wantedlen = packedLongLen(encoded);
                if (wantedlen < oldlen) {
                    shrinkObject(MyData, MySlot, MyOff, oldlen - wantedlen);
                }
                else if (wantedlen > oldlen) {
                    // The slot is reloaded after a moving enlarge, as in writeFirstRef.
                    if (enlarge(MyData, MySlot, MyOff, wantedlen - oldlen)) {
                        int myrel = MyOff - coff; // relative offset
                        p = getPage();
                        MyData = p.getDataReadWrite();
                        MySlot = getSlot();
                        MyOffset = getOffset(MyData, MySlot);
                        coff = Page.readUnsignedShort(MyData,MyOffset);
                        noff = Page.readUnsignedShort(MyData,MyOffset-2);
                        if (noff <= coff)
                                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (MyData[coff] <= -127) {
                                long T_PS = 0;
                                if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                        T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                                } else {
                                        T_PS = getForwardedOid(); // large encoded reference
                                }
                                p=getPageFromPS(T_PS);
                                MyData = p.getDataReadWrite();
                                MySlot = getSlotFromPS(T_PS);
                                assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                                MyOffset = getOffset(MyData, MySlot);
                                coff = Page.readUnsignedShort(MyData,MyOffset);
                                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                                assert (noff > coff);
                        }
                        MyOff = coff + myrel;
                    }
                }
                packLong(MyData, MyOff, encoded);
                return;
            }
        }
    }

    /**
     * Write authority is checked before writing.
     */
    @Override
    void setSecondRef(DomNode value) {
        checkWriteAuthority();
        writeSecondRef(value);
    }

    private void storeSecondRef(DomNode value) {
        writeSecondRef(value);
    }

    /**
     * Bit 4 set means null. Otherwise the packed difference sits after whichever of the first two
     * references have bytes. This field has no implied-neighbour form and no zero-as-null check.
     */
    private DomNode readThirdRef() {
        checkInterrupt();
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarding is resolved as in getReadOnly.
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (encodedz) return null;
        int MyOff = coff;
        MyOff += getDataOffset(MyData, coff);
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        // The second reference has bytes only when both bit 6 and bit 5 are clear, so both bits
        // are tested before its length is skipped.
        if (!encodedz) {
            encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5))));
            if (!encodedz) {
                MyOff += packedLongLen(MyData, MyOff);
            }
        }
        assert (MyOff < noff);
        long encoded = unpackLong(MyData, MyOff);
        long diff = getRelDiff(encoded);

        long T_PS = getPageAndSlot()+diff;
        p = getPageFromPS(T_PS);
        MySlot = getSlotFromPS(T_PS);
        if (getVersionContext() != null) {
            return DomNode.loadVersioned(p, MySlot, getVersionContext());
        }
        else {
            return DomNode.newDomNode(p, MySlot);
        }
    }

    /**
     * Checks read authority, then reads; peekThirdRef is the unchecked read used by
     * addAllReferences.
     */
    @Override
    DomNode getThirdRef() {
        checkReadAuthority();
        return readThirdRef();
    }

    private DomNode peekThirdRef() {
        return readThirdRef();
    }

    /**
     * Works like writeSecondRef but has only one byte-free form, null, which sets bit 4. Any other
     * target, even a direct neighbour, is stored as getAbsDiff of the difference. For example,
     * switching from null to a node three slots ahead clears bit 4, finds the position after the
     * first two references and inserts packedLongLen of that encoded value.
     */
    private void writeThirdRef(DomNode value) {
        Page p = getPage();
        byte[] MyData = p.getDataReadWrite();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadWrite();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int oldlen = 0;
        int MyOff = 0;
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
                MyOff = coff;
                MyOff += getDataOffset(MyData, coff);
                encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
                if (!encodedz) {
                    MyOff += packedLongLen(MyData, MyOff);
                }
                encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
                if (!encodedz) {
                    encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5))));
                    if (!encodedz) {
                        MyOff += packedLongLen(MyData, MyOff);
                    }
                }
                assert (MyOff < noff);
                oldlen = packedLongLen(MyData, MyOff);
            }
        else {
            if (isIndirect()) {
                p = getPage();
                MyData = p.getDataReadWrite();
                MySlot = getSlot();
                MyOffset = getOffset(MyData, MySlot);
                coff = Page.readUnsignedShort(MyData,MyOffset);
                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                        long T_PS = 0;
                        if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                        } else {
                                T_PS = getForwardedOid(); // large encoded reference
                        }
                        p=getPageFromPS(T_PS);
                        MyData = p.getDataReadWrite();
                        MySlot = getSlotFromPS(T_PS);
                        assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                        MyOffset = getOffset(MyData, MySlot);
                        coff = Page.readUnsignedShort(MyData,MyOffset);
                        noff = Page.readUnsignedShort(MyData,MyOffset-2);
                        assert (noff > coff);
                }
            }
            // Bit 4 is cleared before the value is known; the null branch below sets it again.
            MyData[coff + flagsByteOffset(MyData, coff)] &= ~(1<<4);
        }
        if (value == null) {
               int FlagOff = coff;
                FlagOff += flagsByteOffset(MyData, coff);
                MyData[FlagOff] |= (1)<<4;
                if (oldlen != 0) {
                        shrinkObject(MyData, MySlot, MyOff, oldlen);
                }
                return;
            }
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
                long encoded = getAbsDiff(diff);
                // MyOff is 0 whenever the field had no bytes, so the position after the stored
                // first and second references is computed here.
                if (0==MyOff) {
                        MyOff = coff;
                        MyOff += getDataOffset(MyData, coff);
                        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
                        if (!encodedz) {
                            MyOff += packedLongLen(MyData, MyOff);
                        }
                        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
                        if (!encodedz) {
                            encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5))));
                            if (!encodedz) {
                                MyOff += packedLongLen(MyData, MyOff);
                            }
                        }
                    }
                int wantedlen = packedLongLen(encoded);
                if (wantedlen < oldlen) {
                    shrinkObject(MyData, MySlot, MyOff, oldlen - wantedlen);
                }
                else if (wantedlen > oldlen) {
                    if (enlarge(MyData, MySlot, MyOff, wantedlen - oldlen)) {
                        int myrel = MyOff - coff; // relative offset
                        p = getPage();
                        MyData = p.getDataReadWrite();
                        MySlot = getSlot();
                        MyOffset = getOffset(MyData, MySlot);
                        coff = Page.readUnsignedShort(MyData,MyOffset);
                        noff = Page.readUnsignedShort(MyData,MyOffset-2);
                        if (noff <= coff)
                                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (MyData[coff] <= -127) {
                                long T_PS = 0;
                                if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                        T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                                } else {
                                        T_PS = getForwardedOid(); // large encoded reference
                                }
                                p=getPageFromPS(T_PS);
                                MyData = p.getDataReadWrite();
                                MySlot = getSlotFromPS(T_PS);
                                assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                                MyOffset = getOffset(MyData, MySlot);
                                coff = Page.readUnsignedShort(MyData,MyOffset);
                                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                                assert (noff > coff);
                        }
                        MyOff = coff + myrel;
                    }
                }
                packLong(MyData, MyOff, encoded);
                return;
            }

        }

    /**
     * Write authority is checked before writing.
     */
    @Override
    void setThirdRef(DomNode value) {
        checkWriteAuthority();
        writeThirdRef(value);
    }

    private void storeThirdRef(DomNode value) {
        writeThirdRef(value);
    }

    /**
     * The packed long has no flag and is always read, right after the three references. Its offset
     * adds the lengths of the references that have bytes; for example, with bit 3 clear, bit 6 set
     * and bit 4 clear, it is coff + 2 + length of the first reference + length of the third.
     */
    private long readPackedLong() {
        checkInterrupt();
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int MyOff = coff;
        MyOff += getDataOffset(MyData, coff);
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz) {
            encodedz = isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5)));
            if (!encodedz) {
                MyOff += packedLongLen(MyData, MyOff);
            }
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        assert (MyOff < noff);
        long T_PS = unpackLong(MyData, MyOff);
        return T_PS;
    }

    /**
     * Checks read authority, then reads the packed long.
     */
    public long getPackedLong() {
        checkReadAuthority();
        return readPackedLong();
    }

   private long peekPackedLong() {
        return readPackedLong();
    }

    /**
     * Replaces the packed long and resizes the slot by the difference between the new and stored
     * packed lengths, with the same reload after a moving enlarge as the reference writers.
     */
    private void writePackedLong(long value) {
        Page p = getPage();
        byte[] MyData = p.getDataReadWrite();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadWrite();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int MyOff = coff;
        MyOff += getDataOffset(MyData, coff);
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz) {
            encodedz = isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5)));
            if (!encodedz) {
                MyOff += packedLongLen(MyData, MyOff);
            }
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
                assert (MyOff < noff);
                // oldlen is measured from the stored bytes and needed from the new value;
                // replacing a value that packs into 1 byte with one that packs into 3 enlarges the
                // slot by 2 at this offset.
                int oldlen = packedLongLen(MyData, MyOff);
                int needed = packedLongLen(value);
                if (needed < oldlen) {
                    shrinkObject(MyData, MySlot, MyOff, oldlen-needed);
                }
                else if (needed > oldlen) {
                    if (enlarge(MyData, MySlot, MyOff, needed-oldlen)) {
                        int myrel = MyOff - coff; // relative offset
                        p = getPage();
                        MyData = p.getDataReadWrite();
                        MySlot = getSlot();
                        MyOffset = getOffset(MyData, MySlot);
                        coff = Page.readUnsignedShort(MyData,MyOffset);
                        noff = Page.readUnsignedShort(MyData,MyOffset-2);
                        if (noff <= coff)
                                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (MyData[coff] <= -127) {
                                long T_PS = 0;
                                if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                        T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                                } else {
                                        T_PS = getForwardedOid(); // large encoded reference
                                }
                                p=getPageFromPS(T_PS);
                                MyData = p.getDataReadWrite();
                                MySlot = getSlotFromPS(T_PS);
                                assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                                MyOffset = getOffset(MyData, MySlot);
                                coff = Page.readUnsignedShort(MyData,MyOffset);
                                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                                assert (noff > coff);
                        }
                        MyOff = coff + myrel;
                        }
                    }
                packLong(MyData, MyOff, value);
        }

    /**
     * Checks write authority, then writes the packed long.
     */
    public void setPackedLong(long value) {
        checkWriteAuthority();
        writePackedLong(value);
    }

    private void storePackedLong(long value) {
        writePackedLong(value);
    }

    /**
     * The blob is everything between the end of the packed long and the slot's end, so its length
     * is noff minus that offset; a record ending right after the packed long gives 0. No authority
     * check is made.
     */
    public int getBlobLength() {
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int MyOff = coff;
        MyOff += getDataOffset(MyData, coff);
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz) {
            encodedz = isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5)));
            if (!encodedz) {
                MyOff += packedLongLen(MyData, MyOff);
            }
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
                // This skips the packed long itself, which every record has.
                MyOff += packedLongLen(MyData, MyOff);
                return (noff - MyOff);
    }

    /**
     * Copies up to len bytes, starting src_pos bytes into the blob, and returns how many it
     * copied: the lesser of len and what is left before the slot's end. A 10-byte blob read from
     * src_pos 4 with len 8 copies 6. A src_pos past the blob's end makes the count negative, and
     * System.arraycopy then throws IndexOutOfBoundsException.
     */
    public int readBlob(int src_pos, byte[] dest, int dest_pos, int len) {
        Page p = getPage();
        byte[] MyData = p.getDataReadOnly();
        int MySlot = getSlot();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset); 
        int noff = Page.readUnsignedShort(MyData,MyOffset-2);
        if (noff <= coff)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (MyData[coff] <= -127) {
            long T_PS = 0;
            if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                    T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
            } else {
                    T_PS = getForwardedOid(); // large encoded reference
            }
            p=getPageFromPS(T_PS);
            MyData = p.getDataReadOnly();
            MySlot = getSlotFromPS(T_PS);
            assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
            MyOffset = getOffset(MyData, MySlot);
            coff = Page.readUnsignedShort(MyData,MyOffset);
            noff = Page.readUnsignedShort(MyData,MyOffset-2);
            assert (noff > coff);
        }
        int MyOff = coff;
        MyOff += getDataOffset(MyData, coff);
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz) {
            encodedz = isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5)));
            if (!encodedz) {
                MyOff += packedLongLen(MyData, MyOff);
            }
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
                MyOff += packedLongLen(MyData, MyOff);
                // When assertions are enabled, this confirms the walk ended inside the slot before
                // src_pos is added.
                assert (MyOff <= noff);
                MyOff += src_pos;
                int retval = Math.min(noff - MyOff, len);
                System.arraycopy(MyData, MyOff, dest, dest_pos, retval);

        return retval;
    }

 /**
  * Resolves forwarding for this node and then reads the count at page offset 27. It takes the
  * table position for the index equal to that count, reads the two bytes there and returns the
  * position minus that value, so the result depends on the whole page and not on this node's
  * fields.
  */
 public int getSlotDataSize() {
                Page p = getPage();
                byte[] MyData = p.getDataReadOnly();
                int MySlot = getSlot();
                int MyOffset = getOffset(MyData, MySlot);
                int coff = Page.readUnsignedShort(MyData,MyOffset);
                int noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                    long T_PS = 0;
                    if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                            T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                    } else {
                            T_PS = getForwardedOid(); // large encoded reference
                    }
                    p=getPageFromPS(T_PS);
                    MyData = p.getDataReadOnly();
                    MySlot = getSlotFromPS(T_PS);
                    assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                    MyOffset = getOffset(MyData, MySlot);
                    coff = Page.readUnsignedShort(MyData,MyOffset);
                    noff = Page.readUnsignedShort(MyData,MyOffset-2);
                    assert (noff > coff);
                }
                // The count comes from the resolved page, which is the forwarding target when the
                // node is forwarded.
                int nslots=Page.readUnsignedShort(MyData,27);
                int endoffset = getOffset(MyData, nslots);
                int freespace=Page.readUnsignedShort(MyData,endoffset);
                return endoffset-freespace;
  }

     /**
      * Replaces the whole blob with len bytes from src, starting at srcPos. The slot is shrunk or
      * enlarged by the difference from the current blob length and then overwritten; replacing a
      * 10-byte blob with 4 bytes shrinks the slot by 6 at the blob's start. No authority check is
      * made, and if src holds fewer than srcPos + len bytes, System.arraycopy throws after the
      * resize has already happened.
      */
     public void writeBlob(byte[] src, int srcPos, int len) {
                Page p = getPage();
                byte[] MyData = p.getDataReadWrite();
                int MySlot = getSlot();
                int MyOffset = getOffset(MyData, MySlot);
                int coff = Page.readUnsignedShort(MyData,MyOffset);
                int noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                    long T_PS = 0;
                    if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                            T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                    } else {
                            T_PS = getForwardedOid(); // large encoded reference
                    }
                    p=getPageFromPS(T_PS);
                    MyData = p.getDataReadWrite();
                    MySlot = getSlotFromPS(T_PS);
                    assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                    MyOffset = getOffset(MyData, MySlot);
                    coff = Page.readUnsignedShort(MyData,MyOffset);
                    noff = Page.readUnsignedShort(MyData,MyOffset-2);
                    assert (noff > coff);
                }
                int MyOff = coff;
        MyOff += getDataOffset(MyData, coff);
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz) {
            encodedz = isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5)));
            if (!encodedz) {
                MyOff += packedLongLen(MyData, MyOff);
            }
        }
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
            MyOff += packedLongLen(MyData, MyOff);
        }
            MyOff += packedLongLen(MyData, MyOff);
                // The current blob length is the slot's end minus the blob's start, the same value
                // getBlobLength returns.
                int oldlen = noff - MyOff;
                    if (len < oldlen)
                        shrinkObject(MyData, MySlot, MyOff, oldlen-len);
                    else if (len > oldlen) {
                        // The slot is reloaded after a moving enlarge, as in the other writers,
                        // before the copy.
                        if (enlarge(MyData, MySlot, MyOff, len-oldlen)) {
                            int myrel = MyOff - coff; // relative offset
                            p = getPage();
                            MyData = p.getDataReadWrite();
                            MySlot = getSlot();
                            MyOffset = getOffset(MyData, MySlot);
                            coff = Page.readUnsignedShort(MyData,MyOffset);
                            noff = Page.readUnsignedShort(MyData,MyOffset-2);
                            if (noff <= coff)
                                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                            if (MyData[coff] <= -127) {
                                 long T_PS = 0;
                                 if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                                         T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                                } else {
                                        T_PS = getForwardedOid(); // large encoded reference
                                }
                                p=getPageFromPS(T_PS);
                                MyData = p.getDataReadWrite();
                                MySlot = getSlotFromPS(T_PS);
                                assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                                MyOffset = getOffset(MyData, MySlot);
                                coff = Page.readUnsignedShort(MyData,MyOffset);
                                noff = Page.readUnsignedShort(MyData,MyOffset-2);
                                assert (noff > coff);
                            }
                            MyOff = coff + myrel;
                        }
                    }
                // The copy goes into the array as reloaded after any move, so it lands at the
                // slot's current location.
                System.arraycopy(src, srcPos, MyData, MyOff, len);
            }



    /**
     * Flushes this node's page, then has the given session load the page with the same id and
     * wraps the same slot there. This node's version context is passed along when it has one.
     */
    public PagedNode3 cloneInSession(Session session) {
        Page MyPage2 = this.getPage();
        MyPage2.flush();
        Page MyClonedPage = session.getPage(MyPage2.getPageId());
        if (getVersionContext() != null) {
            return FlaggedNode.fromVersionedSlot(MyClonedPage, getSlot(), getVersionContext());
        }
        else {
            return FlaggedNode.fromSlot(MyClonedPage, getSlot());
        }
    }

    /**
     * Writes only two bytes to the stream: the type byte unchanged, and the flags byte with bits 6
     * and 4 set and bits 5 and 3 cleared, that is, second and third references null and the first
     * explicit. Bit 7 and the low bits are copied; stored flags 0x8F become 0x80 | 0x40 | 0x10 |
     * 0x07 = 0xD7.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter stream, SerialFrame stack) throws IOException {
                Page p = getPage();
                byte[] MyData = p.getDataReadOnly();
                int MySlot = getSlot();
                int MyOffset = getOffset(MyData, MySlot);
                int coff = Page.readUnsignedShort(MyData,MyOffset); 
                int noff = Page.readUnsignedShort(MyData,MyOffset-2);
                if (noff <= coff)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (MyData[coff] <= -127) {
                    long T_PS = 0;
                    if (MyData[coff]==(byte) 0x80)  { // short encoded reference?
                            T_PS = getPageAndSlot() + getRelDiff(unpackLong(MyData, coff+1));
                    } else {
                            T_PS = getForwardedOid(); // large encoded reference
                    }
                    p=getPageFromPS(T_PS);
                    MyData = p.getDataReadOnly();
                    MySlot = getSlotFromPS(T_PS);
                    assert MySlot < Page.readUnsignedShort(MyData,27) : MySlot;
                    MyOffset = getOffset(MyData, MySlot);
                    coff = Page.readUnsignedShort(MyData,MyOffset);
                    noff = Page.readUnsignedShort(MyData,MyOffset-2);
                    assert (noff > coff);
                }
        int MyOff = coff;
        //the TypeByte
        if (!isTypeByteOmitted(MyData, coff)) {
            // The byte reaches the stream with the same value, since widening and narrowing back
            // keeps all eight bits.
            int val = (byte)(MyData[MyOff]);
            stream.writeByte((byte)val);
            MyOff++;
        }
        //the FlagsByte
        if (!isFlagsByteOmitted_guard(MyData, coff)) {
            int val = (byte)(MyData[MyOff]);
                // These changes apply only to the local copy sent to the stream; the flags byte in
                // the page is not modified.
                val |= (1)<<6;
                val &= ~(1<<5);
                val |= (1)<<4;
                val &= ~(1<<3);
            stream.writeByte((byte)val);
            MyOff++;
        }
                //Ref1
        boolean encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<3))));
        if (!encodedz) {
             long encoded = unpackLong(MyData, MyOff);
             MyOff += packedLongLen(encoded);
        }
                //Ref2
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<6))));
        if (!encodedz)
             {
            encodedz = isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<5)));
            if (!encodedz) {
                     long encoded = unpackLong(MyData, MyOff);
                     MyOff += packedLongLen(encoded);// read 'Ref2'
            }
        }
                //Ref3
        encodedz = (isFlagsByteOmitted_guard(MyData, coff) || (0 != (MyData[coff + flagsByteOffset(MyData, coff)] & (1<<4))));
        if (!encodedz) {
             long encoded = unpackLong(MyData, MyOff);
             MyOff += packedLongLen(encoded);// read 'Ref3'
        }
       assert (MyOff < noff);
         packedLongLen(MyData, MyOff);
        serializePostProcess(stream);
        return stack;
        }

    /**
     * Reads the two header bytes written by serializeFields and allocates a slot sized from their
     * flags: 2 header bytes, 1 byte for each reference the flags say is stored, and 1 for the
     * packed long. For the flags serializeFields produces (bit 3 clear, bits 6 and 4 set), the
     * size is 2 + 1 + 0 + 0 + 1 = 4. Only the two header bytes are copied into the new slot.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,DeserializeStep stack) throws IOException {
       byte[] buffer=new byte[2];
       // buffy maps a field index to a buffer index, here 0 to 0 and 1 to 1, so buffer[buffy[1]]
       // below is the flags byte.
       int[] buffy=new int[2];
       int MyOff = 0;
       byte MyByte = deserializer.readByte();
       buffy[MyOff] = 0;
       buffer[MyOff]=(byte)MyByte;
       MyOff++;
       MyByte = deserializer.readByte();
       buffy[MyOff] = 1;
       buffer[MyOff]=(byte)MyByte;
       MyOff++;
       Session session = deserializer.getSession();
       int overall_size = 2;
       if (0 == (buffer[buffy[1]] & (1<<3))) overall_size += 1;
       // The second reference takes a byte only when neither the null bit 6 nor the next-slot bit
       // 5 is set.
       if ((0 == (buffer[buffy[1]] & (1<<6))) && (0 == (buffer[buffy[1]] & (1<<5)))) overall_size += 1;
       if (0 == (buffer[buffy[1]] & (1<<4))) overall_size += 1;
        // The packed long has no flag, so its byte is always counted.
        overall_size += 1;
        StoredObject Temp = deserializer.currentOwner();
        // The slot is allocated with the page id of the deserializer's current owner object.
        long createdOid = allocateObject(session, Temp.getPageid(),overall_size);
        Page p = getPageFromPS(session, createdOid);
        int MySlot = getSlotFromPS(createdOid);
        byte[] MyData = p.getDataReadWrite();
        int MyOffset = getOffset(MyData, MySlot);
        int coff = Page.readUnsignedShort(MyData,MyOffset);
        MyOff = coff;
        for (int i=0;i<2;i++) {
           MyData[MyOff]=buffer[i];
           MyOff++;
        }
        // This object is bound to the new slot after the header bytes are in place and before
        // deserializePostProcess runs.
        setPageAndSlot(p, MySlot);
        deserializePostProcess(deserializer);
        return stack;
        }

    /**
     * Collects the three references through the peek readers, which skip checkReadAuthority, and
     * passes each to addReference, including null ones. addNonXodObjectReferences then runs last
     * with the same set and collection.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {

        DomNode firstRef = peekFirstRef();
        addReference(seen, objectsToProcess, firstRef);

        DomNode secondRef = peekSecondRef();
        addReference(seen, objectsToProcess, secondRef);

        DomNode thirdRef = peekThirdRef();
        addReference(seen, objectsToProcess, thirdRef);        

        addNonXodObjectReferences(seen, objectsToProcess);
    }


    /**
     * Delegates to cloneInSession, so the clone has the same page id and slot but belongs to the
     * given session.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return cloneInSession(session);
    }


}
