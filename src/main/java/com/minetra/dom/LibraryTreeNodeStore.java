/*
 * Stores a tree node record inside a page slot as a flags byte, then optional parent, next and
 * previous references, then a packed integer refCount. Each reference is kept as a packed
 * difference from this node's own page-and-slot. Every getter and setter resolves the slot to its
 * byte range and follows a redirect when the first byte marks one. It then walks the fields in a
 * fixed order, skipping any reference whose null bit is set. Setters resize the record in place
 * with shrinkObject or enlarge, and re-resolve their offsets when enlarge moves it. Serialization
 * and deserialization run as chains of stack steps: one continuation per field, with the
 * referenced node's step pushed above each continuation.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * The record layout is: a flags byte; parentRef, nextRef and previousRef as packed longs, each
 * present only while its null bit (0x40, 0x20, 0x10) is clear; then refCount as a packed int.
 * Every accessor reaches its field by walking this order from the flags byte.
 */
abstract class LibraryTreeNodeStore extends StoredObject {

    LibraryTreeNodeStore(Page p, int slot) {
        super(p, slot);
    }

    /**
      * Obtain an object with the specified identity
      * 
      */
    public static LibraryTreeNode newLibraryTreeNode(Page p, int slot) {
        return new LibraryTreeNode(p, slot);
    }


    /**
     * Called from the deserialization steps with the type byte read from the stream. typeID is not
     * used, so the result is the same as from the two-argument form.
     */
    public static LibraryTreeNode newLibraryTreeNode(Page p, int slot, int typeID) {
        return new LibraryTreeNode(p, slot);
    }


    /**
     * Allocates a two-byte record with all three references null and returns a LibraryTreeNode
     * wrapping the new slot.
     */
    public static LibraryTreeNode createLibraryTreeNode(DomBasicLibraryChild ownerObject) {
        Session session = ownerObject.getSession();
        int parentRef;
        int nextRef;
        int previousRef;
        int refCount;
        
        {
            int len;

            // len counts bytes: 1 for the flags byte, and the increment below adds one for
            // refCount, giving 2. No reference bytes are reserved because all three references
            // start null.
            len = 1;
            parentRef = len;
            nextRef = len;
            previousRef = len;
            refCount = len;

            // refCount
            len++;
        
            // Passes the owner's page id to allocateObject, which returns a combined page-and-slot
            // value that the next two calls split apart.
            long ps = StoredObject.allocateObject(session, ownerObject.getPageid(), len);
            Page p = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] d = p.getDataReadWrite();
            int offset = StoredObject.getOffset(d, slot);
            // start is the first data byte of the slot. After the assignment and the three ORs
            // below, the flags byte is 0x0f | 0x40 | 0x20 | 0x10 = 0x7f, so every reference reads
            // as null and getRefCount finds refCount at start + 1.
            int start = Page.readUnsignedShort(d, offset);
    
            // 0: flags
            d[start] =  (byte) 0x0f; // defaults
    
            // 1: parentRef
            d[start] |= (byte) 0x40; // null
    
            // 2: nextRef
            d[start] |= (byte) 0x20; // null
    
            // 3: previousRef
            d[start] |= (byte) 0x10; // null
    
            return new LibraryTreeNode(p, slot);
        }
    }

    /**
     * Reads the owner id, loads that page from this node's session and wraps slot 0 of it as a
     * DomBasicLibraryChild.
     */
    DomBasicLibraryChild getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }




    /**
     * Resolves the live record and returns null when the 0x40 bit is set. Otherwise it decodes the
     * packed long right after the flags byte as a difference from this node's page-and-slot and
     * wraps the node found there.
     */
    private LibraryTreeNode getParentPrivate() {
        checkInterrupt();

        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        // start and end come from the slot table: the data runs from start up to end. A record
        // with no bytes (end <= start) is reported as OBJECT_DEAD.
        int end   = Page.readUnsignedShort(d, offset - 2);

        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // A first byte of -128 or -127 marks a redirect. For -128 the target is this node's
        // page-and-slot plus the packed difference stored after that byte; for -127 it comes from
        // getForwardedOid(). Flag bytes made by createLibraryTreeNode start at 0x7f, and the
        // setters here only flip 0x40, 0x20 and 0x10, so such bytes stay non-negative.
        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }

        if ((d[start] & 0x40) != 0) return null; 
        
        // 0: flags
        int fs = start;
        fs++;

        assert fs < end;
        // Example: if getRelDiff yields -3, the parent is the node whose combined page-and-slot is
        // three below this node's. The base is this node's own id even when the data was read from
        // a redirect target.
        long d0 = StoredObject.unpackLong(d, fs);
        long diff = getRelDiff(d0);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
    }

    /**
      * get Parent
      */
    LibraryTreeNode getParent() {
        // Public path: checks read authority first. addAllReferences uses the unprotected twin,
        // which skips that check.
        checkReadAuthority();

        return getParentPrivate();
    }

    private LibraryTreeNode getParentUnprotected() {
        return getParentPrivate();
    }
        
    /**
     * Rewrites parentRef in place. oldlen is the byte length of the current value (0 when the
     * field was null) and fo is its offset. A null value sets 0x40 and removes the old bytes. Any
     * other value is stored as getAbsDiff of the page-and-slot difference, after the field has
     * been resized to the new packed length.
     */
    private void setParentPrivate(LibraryTreeNode value) {
        Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);


        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }


        // fo == 0 is used as "not yet located", which is safe because a field always lies at least
        // one byte past start.
        int oldlen = 0;
        int fo = 0;

        // Clearing the bit first makes the field count as present while it has no bytes yet.
        // oldlen stays 0, so the resize below inserts the whole new value at the offset computed
        // later.
        if ((d[start] & 0x40) != 0) {
            // Clear the null flag.

            d[start] &= ~0x40;
        } else {
            // 0: flags
            int fs = start;
            fs++;

            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen(d, fo);
        }

        if (value == null) {
            // Mark as null.

            d[start] |= 0x40;
            // If the field was already null, the flag was cleared and set again and oldlen is 0,
            // so nothing is removed. Setting null on a present field deletes its oldlen bytes at
            // fo.
            if (oldlen != 0) shrinkObject(d, slot, fo, oldlen);
            return;
        }

        // diff = difference in page and slot. 

        long diff = value.getPageAndSlot() - getPageAndSlot();

        // A node referencing itself would give a zero difference; the assertion rejects that when
        // assertions are enabled.
        assert diff != 0L : diff;

        // getParentPrivate reads this value back through getRelDiff and adds the result to this
        // node's page-and-slot.
        long d0 = getAbsDiff(diff);

        if (fo == 0) {
            // 0: flags
            int fs = start;
            fs++;

            fo = fs;
        }
        // Example: replacing a value with packed length 1 by one with packedLongLen 3 enlarges the
        // record by 2 bytes at fo. A shorter value shrinks it by the difference, and equal lengths
        // are overwritten in place.
        int len = StoredObject.packedLongLen(d0);

        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // The offset from start survives a move because the bytes before fo keep their layout,
            // so fo can be rebuilt from the new start.
            int relative = fo - start; 

            if (enlarge(d, slot, fo, len - oldlen)) {
                // The record was compressed or moved while enlarging.
                // We need to update the offsets and pointers.

                p = getPage();
                d = p.getDataReadWrite();
                slot = getSlot();
                offset = StoredObject.getOffset(d, slot);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                // After a move the slot may now hold a redirect, so the same -128/-127 check runs
                // again on the fresh bytes before fo is rebuilt.
                if (d[start] <= -127) {
                    long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
                    p = getPageFromPS(refps);
                    d = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    offset = StoredObject.getOffset(d, slot);
                    start = Page.readUnsignedShort(d, offset);
                    end   = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }

                fo = start + relative;
            }
        }

        // Writes the encoded difference into the space sized above from packedLongLen(d0).
        packLong(d, fo, d0);
    }

    /**
      * set Parent
      */
    void setParent(LibraryTreeNode value) {
        checkWriteAuthority();

        setParentPrivate(value);
    }

    /**
     * Used by the deserialization continuation to fill a freshly allocated record without the
     * write-authority check.
     */
    private void setParentUnprotected(LibraryTreeNode value) {
        setParentPrivate(value);
    }
        
    /**
     * Same resolution as getParentPrivate, but nextRef sits after parentRef. The parent's packed
     * length is skipped only when 0x40 is clear.
     */
    private LibraryTreeNode getNextPrivate() {
        checkInterrupt();

        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);

        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }

        if ((d[start] & 0x20) != 0) return null; 
        
        // 0: flags
        int fs = start;
        fs++;

        // skip parentRef
        if ((d[start] & 0x40) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        assert fs < end;
        long d0 = StoredObject.unpackLong(d, fs);
        long diff = getRelDiff(d0);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
    }

    /**
      * get Next
      */
    LibraryTreeNode getNext() {
        checkReadAuthority();

        return getNextPrivate();
    }

    private LibraryTreeNode getNextUnprotected() {
        return getNextPrivate();
    }
        
    /**
     * Same steps as setParentPrivate, applied to bit 0x20. The offset of nextRef depends on
     * whether parentRef is present, so both places that compute fo skip it first.
     */
    private void setNextPrivate(LibraryTreeNode value) {
        Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);


        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }


        int oldlen = 0;
        int fo = 0;

        if ((d[start] & 0x20) != 0) {
            // Clear the null flag.

            d[start] &= ~0x20;
        } else {
            // 0: flags
            int fs = start;
            fs++;

            // skip parentRef
            if ((d[start] & 0x40) == 0) {
                fs += StoredObject.packedLongLen(d, fs);
            }

            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen(d, fo);
        }

        if (value == null) {
            // Mark as null.

            d[start] |= 0x20;
            if (oldlen != 0) shrinkObject(d, slot, fo, oldlen);
            return;
        }

        // diff = difference in page and slot. 

        long diff = value.getPageAndSlot() - getPageAndSlot();

        assert diff != 0L : diff;

        long d0 = getAbsDiff(diff);

        // Computed here because fo stays 0 when the field was null. parentRef's length is read
        // from the record as it stands now.
        if (fo == 0) {
            // 0: flags
            int fs = start;
            fs++;

            // skip parentRef
            if ((d[start] & 0x40) == 0) {
                fs += StoredObject.packedLongLen(d, fs);
            }

            fo = fs;
        }
        int len = StoredObject.packedLongLen(d0);

        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            int relative = fo - start; 

            if (enlarge(d, slot, fo, len - oldlen)) {
                // The record was compressed or moved while enlarging.
                // We need to update the offsets and pointers.

                p = getPage();
                d = p.getDataReadWrite();
                slot = getSlot();
                offset = StoredObject.getOffset(d, slot);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (d[start] <= -127) {
                    long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
                    p = getPageFromPS(refps);
                    d = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    offset = StoredObject.getOffset(d, slot);
                    start = Page.readUnsignedShort(d, offset);
                    end   = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }

                fo = start + relative;
            }
        }

        packLong(d, fo, d0);
    }

    /**
      * set Next
      */
    void setNext(LibraryTreeNode value) {
        checkWriteAuthority();

        setNextPrivate(value);
    }

    private void setNextUnprotected(LibraryTreeNode value) {
        setNextPrivate(value);
    }
        
    /**
     * Example: flags 0x2f mean parent present, next null and previous present. fs becomes start +
     * 1 + the parent's packed length, and the nextRef skip adds nothing.
     */
    private LibraryTreeNode getPreviousPrivate() {
        checkInterrupt();

        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);

        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }

        if ((d[start] & 0x10) != 0) return null; 
        
        // 0: flags
        int fs = start;
        fs++;

        // skip parentRef
        if ((d[start] & 0x40) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        // skip nextRef
        if ((d[start] & 0x20) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        assert fs < end;
        long d0 = StoredObject.unpackLong(d, fs);
        long diff = getRelDiff(d0);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
    }

    /**
      * get Previous
      */
    LibraryTreeNode getPrevious() {
        checkReadAuthority();

        return getPreviousPrivate();
    }

    private LibraryTreeNode getPreviousUnprotected() {
        return getPreviousPrivate();
    }
        
    /**
     * Mirrors setNextPrivate for bit 0x10, skipping both parentRef and nextRef to reach
     * previousRef.
     */
    private void setPreviousPrivate(LibraryTreeNode value) {
        Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);


        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }


        int oldlen = 0;
        int fo = 0;

        if ((d[start] & 0x10) != 0) {
            // Clear the null flag.

            d[start] &= ~0x10;
        } else {
            // 0: flags
            int fs = start;
            fs++;

            // skip parentRef
            if ((d[start] & 0x40) == 0) {
                fs += StoredObject.packedLongLen(d, fs);
            }

            // skip nextRef
            if ((d[start] & 0x20) == 0) {
                fs += StoredObject.packedLongLen(d, fs);
            }

            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen(d, fo);
        }

        if (value == null) {
            // Mark as null.

            d[start] |= 0x10;
            if (oldlen != 0) shrinkObject(d, slot, fo, oldlen);
            return;
        }

        // diff = difference in page and slot. 

        long diff = value.getPageAndSlot() - getPageAndSlot();

        assert diff != 0L : diff;

        long d0 = getAbsDiff(diff);

        if (fo == 0) {
            // 0: flags
            int fs = start;
            fs++;

            // skip parentRef
            if ((d[start] & 0x40) == 0) {
                fs += StoredObject.packedLongLen(d, fs);
            }

            // skip nextRef
            if ((d[start] & 0x20) == 0) {
                fs += StoredObject.packedLongLen(d, fs);
            }

            fo = fs;
        }
        int len = StoredObject.packedLongLen(d0);

        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            int relative = fo - start; 

            if (enlarge(d, slot, fo, len - oldlen)) {
                // The record was compressed or moved while enlarging.
                // We need to update the offsets and pointers.

                p = getPage();
                d = p.getDataReadWrite();
                slot = getSlot();
                offset = StoredObject.getOffset(d, slot);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (d[start] <= -127) {
                    long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
                    p = getPageFromPS(refps);
                    d = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    offset = StoredObject.getOffset(d, slot);
                    start = Page.readUnsignedShort(d, offset);
                    end   = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }

                fo = start + relative;
            }
        }

        packLong(d, fo, d0);
    }

    /**
      * set Previous
      */
    void setPrevious(LibraryTreeNode value) {
        checkWriteAuthority();

        setPreviousPrivate(value);
    }

    private void setPreviousUnprotected(LibraryTreeNode value) {
        setPreviousPrivate(value);
    }
        
    /**
     * refCount has no null bit and comes after the references. Its offset is one past the flags
     * byte plus the lengths of whichever references are present.
     */
    private int getRefCountPrivate() {
        checkInterrupt();

        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);

        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }

        // 0: flags
        int fs = start;
        fs++;

        // skip parentRef
        if ((d[start] & 0x40) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        // skip nextRef
        if ((d[start] & 0x20) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        // skip previousRef
        if ((d[start] & 0x10) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        assert fs < end;
        // Example: with flags 0x7f from createLibraryTreeNode nothing is skipped, so the count is
        // unpacked from start + 1.
        return unpackInt(d, fs);
    }

    /**
      * get RefCount
      */
    int getRefCount() {
        checkReadAuthority();

        return getRefCountPrivate();
    }

    private int getRefCountUnprotected() {
        return getRefCountPrivate();
    }
        
    /**
     * Uses the same resize-then-write scheme as the reference setters, with packedIntLen and
     * packInt. There is no null flag to change, so fo is computed directly by walking past the
     * present references.
     */
    private void setRefCountPrivate(int value) {
        Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);

        // 0: flags

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
            p = getPageFromPS(refps);
            d = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end   = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }


        int oldlen = 0;
        int fo = 0;

        // 0: flags
        int fs = start;
        fs++;

        // skip parentRef
        if ((d[start] & 0x40) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        // skip nextRef
        if ((d[start] & 0x20) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        // skip previousRef
        if ((d[start] & 0x10) == 0) {
            fs += StoredObject.packedLongLen(d, fs);
        }

        fo = fs;
        assert fo < end;
        oldlen = StoredObject.packedIntLen(d, fo);

        int len = StoredObject.packedIntLen(value);

        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            int relative = fo - start; 

            if (enlarge(d, slot, fo, len - oldlen)) {
                // The record was compressed or moved while enlarging.
                // We need to update the offsets and pointers.

                p = getPage();
                d = p.getDataReadWrite();
                slot = getSlot();
                offset = StoredObject.getOffset(d, slot);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (d[start] <= -127) {
                    long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start+1)) : getForwardedOid();
                    p = getPageFromPS(refps);
                    d = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    offset = StoredObject.getOffset(d, slot);
                    start = Page.readUnsignedShort(d, offset);
                    end   = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }

                fo = start + relative;
            }
        }

        packInt(d, fo, value);
    }

    /**
      * set RefCount
      */
    void setRefCount(int value) {
        checkWriteAuthority();

        setRefCountPrivate(value);
    }

    private void setRefCountUnprotected(int value) {
        setRefCountPrivate(value);
    }
        
        


    // This method is needed for cloning
    @Override
    public LibraryTreeNode cloneObjectTo(Session session) {
        // Flushes this page before the target session loads the same page id, then wraps the same
        // slot there. This method copies no record bytes.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new LibraryTreeNode(clonePage, this.getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter s, SerialFrame stack)
            throws IOException {
        // Writes the flags byte as it is, then hands off to a chain of continuations, one per
        // field. Each carries the record page, start, end and the current read position fs to the
        // next step.
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset(d, slot);
        int start = Page.readUnsignedShort(d, offset);
        int end = Page.readUnsignedShort(d, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (d[start] <= -127) {
            long refps = (d[start] == -128) ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(d, start + 1))
                    : getForwardedOid();
            // The continuations receive the redirect target's page together with its start and
            // end, so later steps read the actual data bytes.
            p = getPageFromPS(refps);
            d = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            offset = StoredObject.getOffset(d, slot);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);
            assert end > start;
        }
        int fs = start;
        {
            int value;
            value = d[fs];
            s.writeByte((byte) value);
            fs++;
        }
        // When parentRef is present, fs is moved past it before the continuation captures fs, so
        // the next step starts at nextRef.
        if ((d[start] & 0x40) == 0) {
            long d0 = StoredObject.unpackLong(d, fs);
            fs += StoredObject.packedLongLen(d0);
            long diff = getRelDiff(d0);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);

            LibraryTreeNode value = LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
            stack = new SerializerContinuationParent(p, start, end, fs, stack);
            // Pushed after the continuation, so the parent's object step sits above it on the
            // stack.
            stack = new ObjectSerializeStep(value, stack);
        } else {
            stack = new SerializerContinuationParent(p, start, end, fs, stack);
        }
        return stack;
    }

    /**
     * Handles nextRef using the page, start, end and fs held by the base class. The difference is
     * anchored at the outer node's getPageAndSlot(), as in the getters.
     */
    private class SerializerContinuationParent extends FieldSerializerContinuation {
        SerializerContinuationParent(Page p, int start, int end, int fs, SerialFrame next) {
            super(p, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
            // Reads from slotpage, the page captured when the chain started; fs already points
            // past parentRef.
            byte[] d = slotpage.getDataReadOnly();

            // nextRef
            if ((d[start] & 0x20) == 0) {
                long d0 = StoredObject.unpackLong(d, fs);
                fs += StoredObject.packedLongLen(d0);
                long diff = getRelDiff(d0);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);

                LibraryTreeNode value = LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
                stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Does the same as the previous step, but for previousRef and bit 0x10, then hands on to the
     * refCount step.
     */
    private class SerializerContinuationNext extends FieldSerializerContinuation {
        SerializerContinuationNext(Page p, int start, int end, int fs, SerialFrame next) {
            super(p, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
            byte[] d = slotpage.getDataReadOnly();

            // previousRef
            if ((d[start] & 0x10) == 0) {
                long d0 = StoredObject.unpackLong(d, fs);
                fs += StoredObject.packedLongLen(d0);
                long diff = getRelDiff(d0);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);

                LibraryTreeNode value = LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
                stack = new SerializerContinuationPrevious(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new SerializerContinuationPrevious(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Last step: copies refCount's packed bytes verbatim rather than decoding them, runs
     * serializePostProcess and returns the stack without pushing another step.
     */
    private class SerializerContinuationPrevious extends FieldSerializerContinuation {
        SerializerContinuationPrevious(Page p, int start, int end, int fs, SerialFrame next) {
            super(p, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
            byte[] d = slotpage.getDataReadOnly();

            // refCount
            assert fs < end;
            // len is measured from the stored bytes, so the stream gets exactly the packed form
            // the record holds.
            int len = StoredObject.packedIntLen(d, fs);
            s.writeRawBytes(d, fs, len);
            fs += len;
            serializePostProcess(s);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(
            Deserializer deserializer, DeserializeStep stack)
            throws IOException {
        // The flags byte is read first because it decides how many reference fields follow in the
        // stream and how large the new record must be.
        final byte[] flags;
        final int numflags = 1;

        {
            flags = new byte[numflags];
            for (int i = 0; i < numflags; i++) {
                flags[i] = deserializer.readByte();
            }
        }

        Session session = deserializer.getSession();

        {
            // Reserves one byte per present reference plus one for refCount. For example, flags
            // 0x3f (only parent present) give 1 + 1 + 1 = 3 bytes. The setters later measure each
            // reserved byte as an old value and resize it.
            int len;

            // 0: flags
            len = 1;
            if ((flags[0] & 0x40) == 0) {
                // size of parentRef
                len++;
            }
            if ((flags[0] & 0x20) == 0) {
                // size of nextRef
                len++;
            }
            if ((flags[0] & 0x10) == 0) {
                // size of previousRef
                len++;
            }

            // refCount
            len++;

            // The new record is allocated using the page id of the deserializer's current owner.
            StoredObject ownerObject = deserializer.currentOwner();

            // allocate new object
            long ps = StoredObject.allocateObject(session, ownerObject.getPageid(), len);
            Page p = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] d = p.getDataReadWrite();
            int offset = StoredObject.getOffset(d, slot);
            int start = Page.readUnsignedShort(d, offset);

            // Copies the flags unchanged, so the null bits read from the stream govern the layout
            // that the setters walk.
            for (int i = 0; i < numflags; i++) d[start+i] = flags[i];

            // Binds this wrapper to the new slot; the continuations below call the unprotected
            // setters on it.
            setPageAndSlot(p, slot);
        }

        if ((flags[0] & 0x40) == 0) {
            final LibraryTreeNode value;
            int fieldTypeId = deserializer.readByte();
            // A type byte of -128 gives a null value, and the continuation then skips the setter
            // for this field.
            if (fieldTypeId == -128) {
                value = null;
                stack = new DeserializerContinuationParent(value, flags, stack);
            } else {
                // The placeholder has no page yet. It gets its identity only once
                // ObjectDeserializeStep has read it.
                value = LibraryTreeNode.newLibraryTreeNode(null, 0, fieldTypeId);
                stack = new DeserializerContinuationParent(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            stack = new DeserializerContinuationParent(null, flags, stack);
        }

        return stack;
    }

    /**
     * Runs after any ObjectDeserializeStep pushed above it. It stores the parent, then reads the
     * type byte for nextRef if its bit is clear and pushes the next continuation.
     */
    private class DeserializerContinuationParent extends DeserializeStep {
        private final LibraryTreeNode value;
        private final byte[] flags;

        DeserializerContinuationParent(LibraryTreeNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
                throws IOException {
            // The parent is written before nextRef is touched, following the field order that the
            // serializer wrote and that the setters walk.
            if (this.value != null) setParentUnprotected(this.value);
            if ((flags[0] & 0x20) == 0) {
                final LibraryTreeNode value;
                int fieldTypeId = deserializer.readByte();
                if (fieldTypeId == -128) {
                    value = null;
                    stack = new DeserializerContinuationNext(value, flags, stack);
                } else {
                    value = LibraryTreeNode.newLibraryTreeNode(null, 0, fieldTypeId);
                    stack = new DeserializerContinuationNext(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationNext(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Stores nextRef, then reads the type byte for previousRef if bit 0x10 is clear and pushes the
     * final continuation.
     */
    private class DeserializerContinuationNext extends DeserializeStep {
        private final LibraryTreeNode value;
        private final byte[] flags;

        DeserializerContinuationNext(LibraryTreeNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
                throws IOException {
            if (this.value != null) setNextUnprotected(this.value);
            if ((flags[0] & 0x10) == 0) {
                final LibraryTreeNode value;
                int fieldTypeId = deserializer.readByte();
                if (fieldTypeId == -128) {
                    value = null;
                    stack = new DeserializerContinuationPrevious(value, flags, stack);
                } else {
                    value = LibraryTreeNode.newLibraryTreeNode(null, 0, fieldTypeId);
                    stack = new DeserializerContinuationPrevious(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationPrevious(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final step: writes previousRef, then reads and stores refCount before post-processing.
     */
    private class DeserializerContinuationPrevious extends DeserializeStep {
        private final LibraryTreeNode value;
        private final byte[] flags;

        DeserializerContinuationPrevious(LibraryTreeNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
                throws IOException {
            if (this.value != null) setPreviousUnprotected(this.value);
            // refCount is read as an int and stored through the setter, which resizes the reserved
            // byte to the packed length of the value.
            int value = deserializer.readInt();
            setRefCountUnprotected(value);
            deserializePostProcess(deserializer);
            return stack;
        }
    }



    /**
     * Collects the three reference targets through the unprotected getters, so no read-authority
     * check runs. A null result for an absent reference is passed to addReference as it is.
     */
    @Override
    public void addAllReferences(Set<Long> dst, Collection<StoredObject> objectsToProcess) {
        final LibraryTreeNode object;
        object = getParentUnprotected();
        addReference(dst, objectsToProcess, object);
        final LibraryTreeNode object0;
        object0 = getNextUnprotected();
        addReference(dst, objectsToProcess, object0);
        final LibraryTreeNode object1;
        object1 = getPreviousUnprotected();
        addReference(dst, objectsToProcess, object1);

        addNonXodObjectReferences(dst, objectsToProcess);
    }
}
