/*
 * Stores a DOM node with a target string and a value string as one variable-length object in a
 * page slot, and reads and rewrites those fields in place in the page bytes. The object starts
 * with two flag bytes. The first holds a two-bit type and a six-bit node type. The second holds a
 * read-only bit and bits that mark the parent as the preceding slot, the next sibling as null or
 * as the following slot, and the previous sibling as null. Any reference the flags do not cover
 * follows as a packed difference, in the order parent, next, previous, then a packed target length
 * with the target bytes, then the value bytes up to the object's end. Field readers and writers
 * first resolve the slot, following a forward if there is one, and strings longer than a third of
 * the page size are kept elsewhere as big strings with only an 8-byte id in the object.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Node base whose constructor only hands page and slot to DomNode; every field accessor below goes
 * back to the page bytes for that slot rather than keeping copies.
 */
abstract class PageNode extends DomNode {
    PageNode(Page p, int s) {
        super(p, s);
    }

    /**
     * Allocates and initializes a new node with the given target and value.
     */
    public static PageNodeImpl createNode(DomDocument owner, int type, int nodeType,
                                        String target, String value) {

        // Builds a new object under the owner document's page id and returns a PageNodeImpl view
        // over its slot; the size is worked out first, because the allocation needs the full
        // length up front.
        Session session = owner.getSession();
        // Length starts at the two flag bytes, then reserves one byte at offset 2 for the stored
        // parent reference; no sibling bytes are counted, because the flags set below mark both
        // siblings null.
        int len = 2;
        final int offsetParentRef = len;
        len++; /* parent */
        final int offsetNextSiblingRef = len;
        final int offsetPrevSiblingRef = len;
        int offsetTarget = len;
        int lengthTarget = 0;
        boolean bigTarget = false;
        final int offsetlengthTarget = len;
        // A target whose encoding is longer than a third of the page size is stored as an 8-byte
        // big-string id instead; with a 4096-byte page the limit is 1365, so a 2000-byte target
        // counts as 8 here.
        lengthTarget = Page.encodedLength(target);
        if (lengthTarget > session.getPageSize() / 3) {
            bigTarget = true;
            lengthTarget = 8;
        }
        // The packed length field holds lengthTarget after that swap, so a big target records 8;
        // the target bytes then start right after this field.
        len += packedIntLen(lengthTarget); /* target length */
        offsetTarget = len;
        len += lengthTarget; /* target */
        final int offsetValue = len;
        boolean bigvalue = false;
        int valuelength = 0;
        valuelength = Page.encodedLength(value);
        if (valuelength > session.getPageSize() / 3) {
            bigvalue = true;
            valuelength = 8;
        }
        // The value gets no length prefix: it runs to the end of the allocated object, which is
        // how readValue and writeValue find where it stops.
        len += valuelength; /* value */

        // allocateObject returns a combined page-and-slot value, which is split into page and
        // slot; the slot's offset entry gives the start of the object's bytes.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page p = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] buf = p.getDataReadWrite();
        int o = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, o);
        // First flag byte: type & 3 in the top two bits and nodeType & 0x3f in the low six, so
        // type 5 is stored as 1 and nodeType 65 as 1.
        buf[start] = 0;
        buf[start] |= (byte) ((type & 3) << 6); /* top two bits: type */
        buf[start] |= (byte) ((nodeType & 0x3f) << 0); /* low six bits: node type */
        // Second flag byte: 7 sets bits 0 to 2, bits 6 and 4 mark both siblings null, bit 3 stays
        // clear so the parent is read from the reserved byte, and bit 7 stays clear so the node
        // starts writable.
        buf[start + 1] = 7;
        buf[start + 1] |= (byte) (1 << 6); /* next sibling is null */
        buf[start + 1] |= (byte) (1 << 4); /* previous sibling is null */
        // The target length lands at start + 3, after the two flags and the parent byte, matching
        // where readTarget looks when both siblings are flagged null.
        packInt(buf, start + offsetlengthTarget, lengthTarget); /* target length */
        if (bigTarget) {
            // The page buffer is fetched again after packBigString, which works through the
            // session on pages, before the id is written into the 8 bytes counted for the target.
            long ownerId = owner.getPageid();
            long bigstringid = packBigString(session, ownerId, target);
            buf = p.getDataReadWrite();
            setBigStringId(buf, start + offsetTarget, bigstringid);
        } else {
            Page.writeString(buf, start + offsetTarget, target);
        }
        // The value follows the same rule as the target, with its id or text written at
        // offsetValue, right after the target bytes.
        if (bigvalue) {
            long ownerId = owner.getPageid();
            long bigstringid = packBigString(session, ownerId, value);
            buf = p.getDataReadWrite();
            setBigStringId(buf, start + offsetValue, bigstringid);
        } else {
            Page.writeString(buf, start + offsetValue, value);
        }
        return new PageNodeImpl(p, slot);
    }
    /**
     * Get the owner document of this node.
     */
    DomDocument getOwnerDomDocument() {
        // The owner id names a page, and the owner document view is always built on slot 0 of that
        // page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }
    /** Get the readonly flag for this node.  */
    @Override
    public boolean getReadOnly() {
        // Resolves the slot: its offset entry gives the object's start, and the entry two bytes
        // before it gives the end; an empty or inverted range throws error 104 naming the class,
        // page and slot.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forward. With -128 a packed relative difference
        // follows that byte; with -127 getForwardedOid supplies the target. The real bytes are
        // then read at that page and slot, which is asserted against the page header value at
        // offset 27.
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        // The read-only flag is bit 7 of the second flag byte; it is separate from the reference
        // bits, so changing it never resizes the object.
        int fs = start;
        fs++; /* skip the first flag byte */
        return (buf[fs] & (1 << 7)) != 0;
    }
    /** Set the readonly flag for this node. */
    @Override
    public void setReadOnly(boolean readOnly) {
        // Same slot and forward resolution as getReadOnly, but through the writable buffer,
        // because the flag byte is changed in place, at the forward target when there is one.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++; /* skip the first flag byte */
        if (readOnly) {
            buf[fs] |= (1 << 7); /* set the readonly bit */
        } else {
            buf[fs] &= ~(1 << 7); /* clear the readonly bit */
        }
    }
    /** Read the parent node.*/
    private DomNode readParentNode() {
        // Checks for interruption before touching any page, as each reader here does.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        final long diff;
        // Bit 3 means the parent is the slot just before this node, so no bytes are stored; a node
        // at page-and-slot P then has parent P - 1.
        if ((buf[start + 1] & (1 << 3)) != 0) {
            /* parent is the preceding slot */
            diff = -1L;
        } else {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            assert fs < end;
            // A stored 0 means no parent. Any other value is turned into a signed difference by
            // getRelDiff and added to this node's page-and-slot.
            long d = unpackLong(buf, fs);
            if (d == 0) {
                return null;
            }
            /* parent has some other value */
            diff = getRelDiff(d);
        }
        // The base is this node's own getPageAndSlot, even when the flag bytes were read through a
        // forward.
        long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
    /** Get the parent node.*/
    DomNode getParentDomNode() {
        // The package-level getters check read authority and then read; the Direct variants skip
        // that check.
        checkReadAuthority();
        return readParentNode();
    }
    /** Read the parent node without an authority check.*/
    private DomNode readParentNodeDirect() {
        // Called by addAllReferences, which walks references without a read authority check.
        return readParentNode();
    }
    /**Write the parent node.*/
    private void writeParentNode(final DomNode value) {
        // Rewrites the parent reference in place: it first finds where the old field sits and how
        // many bytes it takes, then stores the new value either as a flag or as packed bytes.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        final long d;
        int oldlen = 0;
        int fo = 0;
        // If bit 3 was set there are no old bytes, so oldlen stays 0. The bit is cleared now and
        // set again below only if the new parent is again the preceding slot.
        if ((buf[start + 1] & (1 << 3)) != 0) {
            /* parent was the preceding slot */
            buf[start + 1] &= ~(1 << 3); /* clear bit 3 */
        } else {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            fo = fs;
            assert fo < end;
            // Otherwise the old packed difference starts right after the flags, and oldlen is its
            // byte count, which the resize below replaces.
            oldlen = packedLongLen(buf, fo);
        }
        // Null is stored as packed 0 rather than as a flag, which matches readParentNode returning
        // null on 0.
        if (value == null) {
            /* set parent to null */
            d = 0;
        } else {
            final long diff = (value.getPageAndSlot() - getPageAndSlot());
            // A difference of 0 would point at the node itself and would also collide with the 0
            // that means no parent.
            assert diff != 0 : diff;
            // The preceding slot needs no bytes: bit 3 is set, any old packed bytes at fo are cut
            // out, and nothing more is written.
            if (diff == -1) {
                /* set parent to -1 */
                int fs = start;
                fs++; /* skip the first flag byte */
                buf[fs] |= (1 << 3); /* set bit 3 */
                if (oldlen != 0) {
                    shrinkObject(buf, slot, fo, oldlen);
                }
                return;
            }
            // getAbsDiff turns the signed difference into the stored form that readParentNode
            // turns back with getRelDiff.
            d = getAbsDiff(diff);
        }
        // fo is still 0 only when the old parent was the bit-3 shortcut; the new bytes then go
        // right after the flags, where the parent field always sits.
        if (fo == 0) {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            fo = fs;
        }
        // The object is resized by the difference between the old and new field sizes; for
        // example, if the old field took 1 byte and packedLongLen(d) is 3, the object grows by 2
        // bytes at fo.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(buf, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the buffer, slot and start read earlier are not reused.
            // The slot is resolved again, including any forward, and fo is rebuilt from its offset
            // relative to the old start, so packLong writes into the current bytes.
            if (enlarge(buf, slot, fo, len - oldlen)) {
                int relative = (int) (fo - start);
                slotpage = getPage();
                buf = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) {
                    long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    buf = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buf, 27) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(buf, fo, d);
    }
    /** Set the parent node.  */
    void setParentNode(final DomNode value) {
        checkWriteAuthority();
        writeParentNode(value);
    }
    /** Read the next sibling node.  */
    private DomNode readNextSibling() {
        // Reads the next-sibling reference with the same slot and forward resolution as
        // readParentNode.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        // Bit 6 is tested first and means no next sibling.
        if ((buf[start + 1] & (1 << 6)) != 0) {
            /* next sibling is null */
            return null;
        }
        final long diff;
        // Bit 5 means the next sibling is the following slot, P + 1, so nothing is stored.
        if ((buf[start + 1] & (1 << 5)) != 0) {
            /* next sibling is +1 */
            diff = +1L;
        } else {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            // The next-sibling difference comes after the parent field, so the parent bytes are
            // skipped unless bit 3 says there are none.
            if ((buf[start + 1] & (1 << 3)) == 0) {
                /* parent ref is stored */
                fs += packedLongLen(buf, fs);
            }
            assert fs < end;
            // writeNextSibling keeps a null next sibling in bit 6, so a stored value is read as a
            // difference without a test for 0.
            long d = unpackLong(buf, fs);
            /* next sibling has some other value */
            diff = getRelDiff(d);
        }
        long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
    /** Get the next sibling node.  */
    DomNode getNextSiblingDomNode() {
        checkReadAuthority();
        return readNextSibling();
    }
    /** Read the next sibling node without an authority check.  */
    private DomNode readNextSiblingDirect() {
        return readNextSibling();
    }
    /** Write the next sibling node.  */
    private void writeNextSibling(final DomNode value) {
        // Rewrites the next-sibling reference, which has two shortcut flags (null and +1) besides
        // the packed form.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Whichever shortcut flag was set is cleared, and the one that fits the new value is set
        // again below. Old bytes exist only when neither flag was set.
        if ((buf[start + 1] & (1 << 6)) != 0) {
            /* next sibling is null */
            buf[start + 1] &= ~(1 << 6); /* clear bit 6 */
        } else if ((buf[start + 1] & (1 << 5)) != 0) {
            /* next sibling is +1 */
            buf[start + 1] &= ~(1 << 5); /* clear bit 5 */
        } else {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            if ((buf[start + 1] & (1 << 3)) == 0) {
                /* parent ref is stored */
                fs += packedLongLen(buf, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(buf, fo);
        }
        // Null is kept as bit 6 only, so any old packed difference is cut out of the object.
        if (value == null) {
            /* set next sibling to null */
            int fs = start;
            fs++; /* skip the first flag byte */
            buf[fs] |= (1 << 6); /* set bit 6 */
            if (oldlen != 0) {
                shrinkObject(buf, slot, fo, oldlen);
            }
            return;
        }
        final long diff = (value.getPageAndSlot() - getPageAndSlot());
        assert diff != 0 : diff;
        // The following slot is kept as bit 5 only, and old bytes are removed in the same way.
        if (diff == +1) {
            /* set next sibling to +1 */
            int fs = start;
            fs++; /* skip the first flag byte */
            buf[fs] |= (1 << 5); /* set bit 5 */
            if (oldlen != 0) {
                shrinkObject(buf, slot, fo, oldlen);
            }
            return;
        }
        final long d = getAbsDiff(diff);
        // fo is still 0 when the old value was a shortcut flag; the new field goes after the
        // parent field, whose presence depends on bit 3.
        if (fo == 0) {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            if ((buf[start + 1] & (1 << 3)) == 0) {
                /* parent ref is stored */
                fs += packedLongLen(buf, fs);
            }
            fo = fs;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(buf, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the slot is re-resolved and fo rebuilt from its relative
            // offset, as in writeParentNode.
            if (enlarge(buf, slot, fo, len - oldlen)) {
                int relative = (int) (fo - start);
                slotpage = getPage();
                buf = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) {
                    long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    buf = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buf, 27) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(buf, fo, d);
    }
    /** Set the next sibling node.*/
    void setNextSibling(final DomNode value) {
        checkWriteAuthority();
        writeNextSibling(value);
    }
    /** Read the previous sibling node. */
    private DomNode readPreviousSibling() {
        // Reads the previous-sibling reference, which is the third reference field.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        // Bit 4 marks no previous sibling. There is no shortcut for an adjacent slot, so any other
        // value is read from packed bytes.
        if ((buf[start + 1] & (1 << 4)) != 0) {
            /* previous sibling is null */
            return null;
        }
        // The field sits after the parent bytes (absent when bit 3 is set) and the next-sibling
        // bytes (absent when bit 6 or bit 5 is set).
        int fs = start;
        fs += 2; /* skip the flag bytes */
        if ((buf[start + 1] & (1 << 3)) == 0) {
            /* parent ref is stored */
            fs += packedLongLen(buf, fs);
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                /* no null or +1 next sibling */
                fs += packedLongLen(buf, fs);
            }
        }
        assert fs < end;
        long d = unpackLong(buf, fs);
        /* previous sibling has some other value */
        final long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
    /** Get the previous sibling node.*/
    DomNode getPreviousSiblingDomNode() {
        checkReadAuthority();
        return readPreviousSibling();
    }
    /** Read the previous sibling node without an authority check.*/
    private DomNode readPreviousSiblingDirect() {
        return readPreviousSibling();
    }
    /** Write the previous sibling node.*/
    private void writePreviousSibling(final DomNode value) {
        // Rewrites the previous-sibling reference; its only shortcut is the null flag, bit 4.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Old bytes exist exactly when bit 4 was clear; clearing it here means the flag is set
        // again below only for a null value.
        if ((buf[start + 1] & (1 << 4)) != 0) {
            /* previous sibling is null */
            buf[start + 1] &= ~(1 << 4); /* clear bit 4 */
        } else {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            if ((buf[start + 1] & (1 << 3)) == 0) {
                /* parent ref is stored */
                fs += packedLongLen(buf, fs);
            }
            if ((buf[start + 1] & (1 << 6)) == 0) {
                if ((buf[start + 1] & (1 << 5)) == 0) {/* no null or +1 next sibling*/
                    fs += packedLongLen(buf, fs);
                }
            }
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(buf, fo);
        }
        if (value == null) {
            /* set previous sibling to null */
            int fs = start;
            fs++; /* skip the first flag byte */
            buf[fs] |= (1 << 4); /* set bit 4 */
            if (oldlen != 0) {
                shrinkObject(buf, slot, fo, oldlen);
            }
            return;
        }
        // Unlike the parent and next-sibling fields, a difference of -1 or +1 is stored as packed
        // bytes here.
        final long diff = (value.getPageAndSlot() - getPageAndSlot());
        assert diff != 0 : diff;
        final long d = getAbsDiff(diff);
        // fo is still 0 when the old value was null; the position is found by skipping the parent
        // and next-sibling fields.
        if (fo == 0) {
            int fs = start;
            fs += 2; /* skip the flag bytes */
            if ((buf[start + 1] & (1 << 3)) == 0) {
                /* parent ref is stored */
                fs += packedLongLen(buf, fs);
            }
            if ((buf[start + 1] & (1 << 6)) == 0) {
                if ((buf[start + 1] & (1 << 5)) == 0) {
                    /* no null or +1 next sibling*/
                    fs += packedLongLen(buf, fs);
                }
            }
            fo = fs;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(buf, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the slot is re-resolved and fo rebuilt from its offset
            // relative to the old start before packLong writes.
            if (enlarge(buf, slot, fo, len - oldlen)) {
                int relative = (int) (fo - start);
                slotpage = getPage();
                buf = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) {
                    long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    buf = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buf, 27) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(buf, fo, d);
    }
    /** Set the previous sibling node.*/
    void setPreviousSibling(final DomNode value) {
        checkWriteAuthority();
        writePreviousSibling(value);
    }
    /**  Read the target string. */
    private String readTarget() {
        // Reads the target string, either from inline bytes or through its big-string id.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        // Walks past whichever references the flags say are stored, in the order parent, next,
        // previous, to reach the packed target length.
        int fs = start;
        fs += 2; /* skip the flag bytes */
        if ((buf[start + 1] & (1 << 3)) == 0) {
            /* parent ref is stored */
            fs += packedLongLen(buf, fs);
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                /* no null or +1 next sibling */
                fs += packedLongLen(buf, fs);
            }
        }
        if ((buf[start + 1] & (1 << 4)) == 0) {
            /* no null previous sibling */
            fs += packedLongLen(buf, fs);
        }
        assert fs < end;
        // The length counts the stored bytes: the encoded text, or 8 for a big-string id. For
        // example, if the parent difference takes one byte and both siblings are flagged null, the
        // length sits at start + 3.
        int stringlength = unpackInt(buf, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A nonzero first byte means inline text. An empty target has no bytes of its own, so the
        // length test stops the value's first byte from being taken as a big-string marker;
        // otherwise the 8 bytes are an id read back through the session.
        if (buf[fs] != 0 || stringend <= fs) {
            /* not a big string */
            return Page.decodeString(buf, fs, stringend);
        }
        /* it's a big string */
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
    }
    /**
     * Get the target value.
     */
    public String getTarget() {
        checkReadAuthority();
        return readTarget();
    }
    /**
     * Write the target string, convert to a big string if necessary
     */
    private void writeTarget(String value) {
        // Replaces the target field, which is the packed length plus the bytes it counts, moving
        // the value bytes by resizing at the field's start.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        // wasBigString holds the old big-string id, or 0 for an inline target, so the old stored
        // copy can be rewritten or deleted below.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int fs = start;
        fs += 2; /*skip the first 2 flags*/
        if ((buf[start + 1] & (1 << 3)) == 0) {
            fs += packedLongLen(buf, fs); /*skip the parentref */
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                fs += packedLongLen(buf, fs); /*skip the nextSibling*/
            }
        }
        if ((buf[start + 1] & (1 << 4)) == 0) {
            fs += packedLongLen(buf, fs); /*skip the previousSibling*/
        }
        // fo is the start of the whole target field, and oldlen covers both the packed length and
        // the bytes it counts.
        fo = fs;
        assert fo < end;
        int stringlength = unpackInt(buf, fo);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (buf[stringstart] == 0 && stringlength > 0) {
            /* it's a big string */
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(buf, stringstart);
        }
        /* pack the string */
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 3) {
            /* BIG strings are more than a third of the page size */
            bigString = true;
            len = 8; /* packed with a long */
        }
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;
        // Resizes at fo by the change in field size. When enlarge returns true, the slot and
        // forward are resolved again and fo is rebuilt from its relative offset.
        if (len < oldlen) {
            shrinkObject(buf, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(buf, slot, fo, len - oldlen)) {
                int relative = (int) (fo - start);
                slotpage = getPage();
                buf = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) {
                    long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    buf = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buf, 27) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // The length is written first and fo moves past it, so the text or id lands right after
        // the length.
        packInt(buf, fo, stringlength1);
        fo += stringlengthlength1;
        if (bigString) {
            // A big target replacing a big target keeps its id: the field size is unchanged, so
            // the 8 id bytes are already in place and only the stored string is rewritten.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long bigStringId = packBigString(getSession(), getOwnerId(), value);
                // The buffer is fetched from slotpage again after packBigString before the new id
                // is written.
                byte[] b = slotpage.getDataReadWrite();
                setBigStringId(b, fo, bigStringId);
            }
        } else {
            // Going from a big target to an inline one deletes the old stored string and
            // re-fetches the buffer before the text is written over the old id bytes.
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                buf = slotpage.getDataReadWrite();
            }
            Page.writeString(buf, fo, value);
        }
    }
    /**
     * Set the target.
     */
    void setTarget(String value) {
        checkWriteAuthority();
        writeTarget(value);
    }
    /**
     * Write the target for a deserializing node.
     */
    private void writeTargetDirect(String value) {
        // Used by deserializeFields while the node is being built, so no write authority check is
        // made.
        writeTarget(value);
    }
    /**
     * Read the value of this node.
     * Big strings are handled transparently.
     */
    private String readValue() {
        // Reads the value, which starts after the target field and ends at the object's end.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 2; /* skip the flag bytes */
        if ((buf[start + 1] & (1 << 3)) == 0) {
            /* parent ref is stored */
            fs += packedLongLen(buf, fs);
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                /* no null or +1 next sibling */
                fs += packedLongLen(buf, fs);
            }
        }
        if ((buf[start + 1] & (1 << 4)) == 0) {
            /* no null previous sibling */
            fs += packedLongLen(buf, fs);
        }
        // The target field is skipped as its packed length plus the count that length holds.
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs); /* skip the target */
        // The value has no length field; its end is the object's end.
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // Same big-string test as readTarget: an empty value is read inline, and a zero first byte
        // with 8 bytes is an id.
        if (buf[fs] != 0 || stringend <= fs) {
            /* not a big string */
            return Page.decodeString(buf, fs, stringend);
        }
        /* it's a big string */
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
    }
    /**
     * Get the value of this node.
     */
    String getValue() {
        checkReadAuthority();
        return readValue();
    }
    /**
     * Write the value of this node, which runs to the end of the object.
     * If the new length is smaller than the old length, the object is shrunk.
     * If it is larger, the object is enlarged. If the value string is
     * too large, it is stored as a big string.
     */
    private void writeValue(String value) {
        // Replaces the value bytes at the end of the object, resolving the slot the same way as
        // the other writers.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int fs = start;
        fs += 2; /*skip the first 2 flags*/
        if ((buf[start + 1] & (1 << 3)) == 0) {
            fs += packedLongLen(buf, fs); /*skip the parentref */
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                fs += packedLongLen(buf, fs); /*skip the nextSibling*/
            }
        }
        if ((buf[start + 1] & (1 << 4)) == 0) {
            fs += packedLongLen(buf, fs); /*skip the previousSibling*/
        }
        // Skips the flags, the stored references and the target field to reach where the value
        // starts.
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs); /* skip the target */
        fo = fs;
        // oldlen is every remaining byte, so there is no length prefix to update; only the
        // object's size changes.
        int stringlength = end - fo;
        int stringstart = fo;
        oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (buf[stringstart] == 0 && stringlength > 0) {
            /* it's a big string */
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(buf, stringstart);
        }
        /* pack the string */
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Same one-third-of-page limit as for the target; a big value takes exactly 8 bytes.
        if (len > getPageSize() / 3) {
            /* BIG strings are more than a third of the page size */
            bigString = true;
            len = 8; /* packed with a long */
        }
        // Resizes at fo. When enlarge returns true, the slot is re-resolved and fo rebuilt from
        // its relative offset.
        if (len < oldlen) {
            shrinkObject(buf, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(buf, slot, fo, len - oldlen)) {
                int relative = (int) (fo - start);
                slotpage = getPage();
                buf = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                start = Page.readUnsignedShort(buf, offset);
                end = Page.readUnsignedShort(buf, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buf[start] <= -127) {
                    long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    buf = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buf, 27) : slot;
                    offset = getOffset(buf, slot);
                    start = Page.readUnsignedShort(buf, offset);
                    end = Page.readUnsignedShort(buf, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // Big-to-big keeps the same id and its 8 bytes; a new big value gets a fresh id;
        // big-to-inline deletes the old stored string before writing text.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long bigstringid = packBigString(getSession(), getOwnerId(), value);
                byte[] b = slotpage.getDataReadWrite();
                setBigStringId(b, fo, bigstringid);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                buf = slotpage.getDataReadWrite();
            }
            Page.writeString(buf, fo, value);
        }
    }
    /**
     * Set the value of this node.
     */
    void setValue(String value) {
        checkWriteAuthority();
        writeValue(value);
    }
    /**
     * Write the value of this node, for a deserialized node.
     */
    private void writeValueDirect(String value) {
        // Used by deserializeFields only after the target is written, because the value's position
        // depends on the target's stored length.
        writeValue(value);
    }
    /**
     * Delete the big strings referenced by the target and value of this node.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // Walks to the target and then to the value, and deletes each one whose field holds a
        // big-string id, using the same zero-first-byte test as the readers.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        int fs = start + 2; /* skip the flag bytes */
        if ((buf[start + 1] & (1 << 3)) == 0) {
            /* there is a parentref */
            fs += packedLongLen(buf, fs); /* skip parentref */
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                /* there is a next sibling ref */
                fs += packedLongLen(buf, fs); /* skip nextsibling */
            }
        }
        if ((buf[start + 1] & (1 << 4)) == 0) {
            /* there is a previous sibling ref */
            fs += packedLongLen(buf, fs); /* skip prevsibling */
        }
        int stringstart = fs;
        assert fs < end;
        int stringlength = unpackInt(buf, fs);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if (buf[stringstart] == 0 && stringlength > 0) {
            /* it's a big string */
            assert stringlength == 8 : stringlength;
            long bigstringid = getBigStringId(buf, stringstart);
            deleteBigString(getSession(), getOwnerId(), bigstringid);
        }
        /* skip the target */
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        // The value field starts after the target and runs to the object's end, so its length is
        // end minus its start.
        stringstart = fs;
        stringlength = end - stringstart;
        assert stringstart <= end;
        if (buf[stringstart] == 0 && stringlength > 0) {
            /* it's a big string */
            assert stringlength == 8 : stringlength;
            long bigstringid = getBigStringId(buf, stringstart);
            deleteBigString(getSession(), getOwnerId(), bigstringid);
        }
    }
    /**
     * Flushes the original page before the other session fetches the page with the same id, then
     * returns a view over the same slot in that session.
     */
    @Override
    public PageNodeImpl cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new PageNodeImpl(clonePage, getSlot());
    }

    /** Serialize the fields of this DomNode.*/
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack)
                               throws IOException {
        // Writes the two flag bytes and then the target and value. The packed reference
        // differences are skipped and not written.
        Page slotpage = getPage();
        byte[] buf = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, offset);
        int end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buf[start] <= -127) {
            long refps = (buf[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            buf = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buf, 27) : slot;
            offset = getOffset(buf, slot);
            start = Page.readUnsignedShort(buf, offset);
            end = Page.readUnsignedShort(buf, offset - 2);
            assert end > start;
        }
        /* first byte of two byte flags */
        int fs = start;
        // The first flag byte, type and node type, is copied as is.
        int firstByte = (int) buf[fs];
        serializer.writeByte((byte) firstByte);
        fs++;
        /* the sibling references are written as null, the parent as a stored ref */
        int secondByte = (int) buf[fs];
        // The second byte keeps bit 7 (read-only) and bits 0 to 2, and always marks both siblings
        // null (bits 6 and 4 set, bit 5 clear) and the parent as stored (bit 3 clear).
        secondByte |= (1 << 6); /* set bit 6 */
        secondByte &= ~(1 << 5); /* clear bit 5 */
        secondByte |= (1 << 4); /* set bit 4 */
        secondByte &= ~(1 << 3); /* clear bit 3 */
        serializer.writeByte((byte) secondByte);
        fs++;
        // The original flags in buf, not secondByte, decide which packed differences are present
        // and must be skipped to reach the target.
        if ((buf[start + 1] & (1 << 3)) == 0) {
            /* parent ref is stored */
            long d = unpackLong(buf, fs);
            fs += packedLongLen(d);
        }
        if ((buf[start + 1] & (1 << 6)) == 0) {
            if ((buf[start + 1] & (1 << 5)) == 0) {
                /* no null or +1 nextsibling */
                long d = unpackLong(buf, fs);
                fs += packedLongLen(d);
            }
        }
        if ((buf[start + 1] & (1 << 4)) == 0) {
            /* no null previoussibling */
            long d = unpackLong(buf, fs);
            fs += packedLongLen(d);
        }
        assert fs < end;
        int len = unpackInt(buf, fs);
        fs += packedIntLen(len);
        assert fs <= end;
        // A big string is written in full through serializeBigString, so the stream gets the
        // string's contents rather than the 8-byte id.
        if (buf[fs] == 0 && len > 0) {
            /* it's a big string */
            assert len == 8;
            long stringId = getBigStringId(buf, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(buf, fs, len);
        }
        fs += len;
        // The value takes all bytes left after the target, matching readValue.
        int len1 = end - fs;
        assert fs <= end;
        if (buf[fs] == 0 && len1 > 0) {
            /* it's a big string */
            assert len1 == 8;
            long stringId = getBigStringId(buf, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(buf, fs, len1);
        }
        fs += len1;
        serializePostProcess(serializer);
        return stack;
    }
    /** Deserialize the fields of this DomNode.*/
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,
                                       DeserializeStep stack)
                                throws IOException {
        // Reads the two flag bytes written by serializeFields and sizes a fresh object from them.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        // Each stored reference and the target length get one byte. With the flags serializeFields
        // writes, that is 2 + 1 for the parent + 1 for the target length = 4; the target and value
        // writers enlarge the object as needed.
        int len = 2; /* the two flag bytes */
        Session session = deserializer.getSession();
        if ((flags[1] & (1 << 3)) == 0) {
            /* parent ref is stored */
            len++;
        }
        if ((flags[1] & (1 << 6)) == 0) {
            if ((flags[1] & (1 << 5)) == 0) {
                /* no null or +1 nextsibling */
                len++;
            }
        }
        if ((flags[1] & (1 << 4)) == 0) {
            /* no null previoussibling */
            len++;
        }
        len++; /* target length */
        // The new object is allocated under the deserializer's current owner, which also owns any
        // big strings created by the writers below.
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] buf = page.getDataReadWrite();
        int o = getOffset(buf, slot);
        int start = Page.readUnsignedShort(buf, o);
        for (int i = 0; i < numflags; i++) {
            buf[start + i] = flags[i];
        }
        // Rebinds this node to the new slot before the writers run, since they find their fields
        // through getPage and getSlot.
        setPageAndSlot(page, slot);
        // The target is written before the value, because the value's start follows from the
        // target's stored length.
        String value = deserializer.readString();
        writeTargetDirect(value);
        String value2 = deserializer.readString();
        writeValueDirect(value2);
        deserializePostProcess(deserializer);
        return stack;
    }
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Collects parent, next and previous sibling through the Direct readers, so no read
        // authority check is made; each may be null and is passed to addReference as is, before
        // the other references are added.
        DomNode parent = readParentNodeDirect();
        addReference(seen, objectsToProcess, parent);
        DomNode nextSibling = readNextSiblingDirect();
        addReference(seen, objectsToProcess, nextSibling);
        DomNode previousSibling = readPreviousSiblingDirect();
        addReference(seen, objectsToProcess, previousSibling);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
