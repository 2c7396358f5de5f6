/*
 * Reads and writes a DOM node whose fields live in one slot of a storage page, decoding them from
 * the page bytes on every call instead of caching them. Each accessor first resolves the slot: it
 * reads the start and end offsets from the slot table, rejects a deleted slot with error 104, and
 * follows a forwarding record to the slot that now holds the bytes. After the two flag bytes it
 * walks the optional packed parent, next-sibling and first-child links, whose presence the flag
 * bits decide, then the packed long value, and treats everything up to the slot end as the blob.
 * Writers resize the slot with shrinkObject or enlarge before packing a new value, and resolve the
 * slot again when enlarge reports a move. Public getters and setters check read or write authority
 * and delegate to private read and write methods, while the peek variants used by addAllReferences
 * skip that check.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Node stored in a page slot. The slot holds two flag bytes, packed links to the parent, the next sibling
 * and the first child, a packed long value and a blob.
 * <p>
 * Bits of the second flag byte: 0x80 read-only, 0x40 no next sibling, 0x20 next sibling is the next slot,
 * 0x10 no first child, 0x08 parent is the previous slot, 0x04 not element-content whitespace.
 */
abstract class PageBackedNode extends DomText {

    PageBackedNode(Page p, int s) {
        super(p, s);
    }

    /**
     * When a version context is given, getVersionContext returns it, and every link read and the
     * owner-document read wrap their result with it.
     */
    PageBackedNode(Page p, int s, VersionContext access) {
        super(p, s, access);
    }

    public static PagedNode forSlot(Page p, int s) {
        return new PagedNode(p, s);
    }

    public static PagedNode forSlotTyped(Page p, int s, int node_type) {
        return new PagedNode(p, s);
    }

    public static PagedNode forSlotWithContext(Page p, int s, VersionContext access) {
        return new PagedNode(p, s, access);
    }

    /**
     * Allocates a four-byte slot on the document's page through its session, writes both flag
     * bytes, and returns an accessor bound to the document's version context when it has one. Only
     * the two flag bytes are written here; the new node starts with no next sibling and no first
     * child, while bit 0x08 stays clear, so readers expect a stored parent link followed by the
     * long value.
     */
    public static PagedNode allocate(DomDocument document, int type,
                                     int nodeType, boolean notElementContentWhitespace)
    {
        Session ses = document.getSession();
        // allocateObject returns one long combining page and slot; getPageFromPS and getSlotFromPS
        // split it into the page object and the slot index.
        final long ps = allocateObject(ses, document.getPageid(), 4);
        Page p = getPageFromPS(ses, ps);
        final int s = getSlotFromPS(ps);
        byte[] data = p.getDataReadWrite();
        int offset = getOffset(data, s);
        // getOffset gives the slot-table entry; the unsigned short there is the first byte of this
        // slot's data, and the one two bytes before it is the slot end, exclusive.
        int start = Page.readUnsignedShort(data, offset);
        // initialize the first flags-byte
        data[start] = 0;
        // type in the top two bits
        data[start] |= (type & 0x03) << 6;
        // node-type in the low six bits
        data[start] |= (nodeType & 0x3f) << 0;
        // second flags-byte: no next sibling and no first child
        data[start + flagsOffset(data, start)] = 3;
        // Bit 0x04 records notElementContentWhitespace; it is the same bit hasNonWhitespace reads
        // and setIgnorableFlag writes later.
        data[start + flagsOffset(data, start)] |= (notElementContentWhitespace ? 1 : 0) << 2;
        data[start + flagsOffset(data, start)] |= 0x40;
        data[start + flagsOffset(data, start)] |= 0x10;
        // build an accessor and return it
        if (document.getVersionContext() != null) {
            return new PagedNode(p, s, document.getVersionContext());
        }
        return new PagedNode(p, s);
    }

    @Override
    DomDocument readOwnerDocument() {
        // The owner id names a page, and the document object is read from slot 0 of that page,
        // wrapped with this node's version context when one is set.
        final long id = getOwnerId();
        Page p = getSession().getPage(id);
        if (getVersionContext() != null) {
            return DomDocument.versionedDocumentAt(p, 0, getVersionContext());
        }
        return DomDocument.newDomDocument(p, 0);
    }

    private static int headerOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Returns false, so serializeFields always writes the first flag byte.
     */
    private static boolean isHeaderOmitted(byte[] data, int start) {
        return false;
    }

    private boolean isOrphaned() {
        return false;
    }

    /**
     * Offset of the second flag byte from the slot start; every flag test and update in this class
     * reads or edits data[start + 1] through it.
     */
    private static int flagsOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Returns false, so each test of the form isCompactLayout(...) || flag, or
     * !isCompactLayout(...) && flag, comes down to the flag bit alone.
     */
    private static boolean isCompactLayout(byte[] data, int start) {
        return false;
    }

    /**
     * Returns false, so the blocks guarded by it keep the slot position resolved at the start of
     * the method.
     */
    private boolean isRelocated() {
        return false;
    }

    /**
     * The stored fields begin directly after the two flag bytes, so the first optional link, when
     * present, starts at start + 2.
     */
    private static int dataOffset(byte[] data, int start) {
        return 2;
    }

    @Override
    public boolean getReadOnly() {
        // Returns bit 0x80 of the second flag byte, read after resolving the slot and one
        // forwarding step.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Start and end sit two bytes apart in the slot table; a slot whose end is not past its
        // start has been deleted, and every accessor in this class throws error 104 naming the
        // class, page id and slot in that case.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            // A first byte of -128 or -127 marks a forwarding record. For -128 a packed relative
            // difference follows at start + 1 and getRelDiff's result is added to this node's
            // page-and-slot; for -127 getForwardedOid supplies the target. Example: this node at
            // 200 and a difference decoding to 3 lead to page-and-slot 203.
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // getUsedSize treats the unsigned short at byte 27 of the page as the slot count, so
            // this asserts the forwarded slot index lies inside the target page's slot table.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            // The target is checked only by assertion, and a single forwarding hop is followed;
            // the fields are then read from the target slot.
            assert (end > start);
        }
        int pos = start;

        pos += flagsOffset(data, start);


        return (data[pos] & 0x80) != 0;
    }

    @Override
    public void setReadOnly(boolean value) {
        // Same resolution as getReadOnly, but every page, the home page and any forwarded page, is
        // taken with getDataReadWrite because the flag byte is edited in place.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        // get node-data
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // deleted check
        if (end <= start) {
            // Tried to read from deleted node.
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        // renew after a possible forwarding
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // When the node may have moved, the slot is resolved again from getPage and getSlot,
        // repeating the deletion check and the forwarding step before the byte is edited.
        if (isRelocated()) {
            /* --- Expensive: Reread to determine location of the data of this field */
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                /* --- Tried to read from deleted node. */
                throw new MinetraException(104,
                                         getClass().getName()
                                                 + "(" + getPageid()
                                                 + ", " + getSlot() + ")");
            }
            /* --- Follow a forwarded object */
            if (data[start] <= -127) {
                long refps = data[start] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }
        /* --- Mangle flags-byte */
        int pos = start;

        pos += flagsOffset(data, start);


        // Only bit 0x80 changes; the link and whitespace bits in the same byte keep their values,
        // so no field positions shift and no resize is needed.
        if (value) {
            data[pos] |= 0x80;
        } else {
            data[pos] &= ~0x80;
        }
    }

    /**
     * Gets whether the not-element-content-whitespace flag of this node is set.
     *
     * @return <code>true</code> if the flag is set, <code>false</code> otherwise.
     */
    @Override
    boolean hasNonWhitespace() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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

        pos += flagsOffset(data, start);


        // Bit 0x04 is set at allocation when notElementContentWhitespace was true and can be
        // changed later with setIgnorableFlag.
        return (data[pos] & 4) != 0;
    }

    @Override
    void setIgnorableFlag(boolean value) {
        // Sets or clears bit 0x04 of the second flag byte, the bit hasNonWhitespace reports; the
        // slot size and the other fields stay as they are.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        // get node-data
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // deleted check
        if (end <= start) {
            // Tried to read from deleted node.
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        // renew after a possible forwarding
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if (isRelocated()) {
            /* --- Expensive: Reread to determine location of the data of this field */
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                /* --- Tried to read from deleted node. */
                throw new MinetraException(104,
                                         getClass().getName()
                                                 + "(" + getPageid()
                                                 + ", " + getSlot() + ")");
            }
            /* --- Follow a forwarded object */
            if (data[start] <= -127) {
                long refps = data[start] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }
        /* --- Mangle flags-byte */
        int pos = start;

        pos += flagsOffset(data, start);

        // Passing true sets the bit, so hasNonWhitespace returns true afterwards; false clears it.
        if (value) {
            data[pos] |= 4;
        } else {
            data[pos] &= ~4;
        }
    }

    /**
     * Returns the parent: the previous slot when bit 0x08 is set, null when the stored value is
     * zero, and otherwise the node at this page-and-slot plus the stored relative difference.
     */
    private DomNode readParentLink() {
        // checkInterrupt runs once per link read, before the page is touched, so each step of a
        // walk over links passes through it.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        long diff;
        /* --- Unless the parent is the previous slot, the link is stored in the data */
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)]
                                                      & 8) == 0) {
            int pos = start;
            pos += dataOffset(data, start);
            assert (pos < end);
            long d = unpackLong(data, pos);
            // A stored zero is the null parent: writeParentLink packs 0 for null instead of using
            // a flag.
            if (d == 0) {
                return null;
            }
            // getRelDiff turns the stored form back into the signed slot distance that
            // writeParentLink encoded with getAbsDiff.
            diff = getRelDiff(d);
        } else {
            // With bit 0x08 the parent is the slot just before this one and no bytes are stored;
            // e.g. a node at page-and-slot 1000 then has its parent at 999.
            diff = -1;
        }
        // Page and slot form one long, so the target is this node's value plus the difference,
        // split again with getPageFromPS and getSlotFromPS.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The returned node carries this node's version context, so a walk that starts versioned
        // stays versioned.
        if (getVersionContext() != null) {
            return DomNode.versionedNodeAt(idpage, idslot, getVersionContext());
        } else {
            return DomNode.newDomNode(idpage, idslot);
        }
    }

    /**
     * Provides direct access to the parent of this node.
     *
     * @return The parent of this node. If the parent link is null, it returns <code>null</code>.
     */
    @Override
    DomNode getDirectParent() {
        // Authority is checked before reading; peekParentLink performs the same read without the
        // check.
        checkReadAuthority();
        Object returnValue = readParentLink();
        return (DomNode) returnValue;
    }

    /**
     * Reads the parent of this node without an authority check.
     *
     * @return The parent of this node. If the parent link is null, it returns <code>null</code>.
     */
    private DomNode peekParentLink() {
        // Used by addAllReferences, so collecting references does not pass through
        // checkReadAuthority.
        Object returnValue = readParentLink();
        return (DomNode) returnValue;
    }

    /**
     * Stores the parent link in the smallest encoding: bit 0x08 and no bytes when the parent is
     * the previous slot, otherwise a packed difference at the data offset, with the slot shrunk or
     * enlarged to the new length.
     */
    private void writeParentLink(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // oldlen is the size of the currently stored link and fo its position; both stay 0 when no
        // link bytes are stored.
        int oldlen = 0;
        int fo = 0;
        /* --- Unless the parent is the previous slot, the link is stored in the data */
        if (!isCompactLayout(data, start)
                && (data[start + flagsOffset(data, start)]
                    & 8) == 0)
        {
            int pos = start;
            pos += dataOffset(data, start);
            fo = pos;
            assert (fo < end);
            // Measuring the stored packed value lets the slot be resized by the difference in
            // length instead of rewritten.
            oldlen = packedLongLen(data, fo);
        } else {
            /* --- Re-read the slot if the node may have moved */
            if (isRelocated()) {
                /* --- Expensive: Reread to determine location of the data of this field */
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }
            // Clearing bit 0x08 makes the slot describe a stored parent link; the code below
            // either sets it again or inserts the link bytes at the data offset.
            data[start + flagsOffset(data, start)] &= ~8;
        }
        long d;
        /* --- Analysis of input, trying to be clear-ish the different cases
         *     (diff = 0 is ill-balanced and fails the assertion)
         */
        if (value == null) {
            // Null is stored as a packed zero, which readParentLink turns back into null.
            d = 0;
        } else {
            // Example: this node at 1005 and its parent at 1000 give diff -5, which is stored; a
            // parent at 1004 gives -1 and takes the flag path.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            /* --- If diff == -1, we'll use a flag instead of writing the value */
            if (diff == -1) {
                int pos = start;

                pos += flagsOffset(data, start);


                // Setting the flag and removing the old packed bytes keeps every later field where
                // readers compute it from the flags.
                data[pos] |= 8;
                if (oldlen != 0) {
                    // shrinkObject removes oldlen bytes at fo, so the sibling, child, long value
                    // and blob move up behind the flag bytes.
                    shrinkObject(data, slot, fo, oldlen);
                }
                return;
            }
            /* --- Real diff needs to be stored */
            d = getAbsDiff(diff);
        }
        // fo is still 0 when the link was flagged, so the new bytes go at the data offset, in
        // front of every other stored field.
        if (fo == 0) {
            int pos = start;
            pos += dataOffset(data, start);
            fo = pos;
        }
        // The slot changes only by the difference in encoded length; equal lengths are overwritten
        // in place.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge returning true means the slot data now lives elsewhere, so the position is
            // kept as an offset from start and rebuilt after the slot is resolved again.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                // fo is rebuilt from the new start, so packLong writes into the moved slot rather
                // than the old location.
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
        return;
    }

    /**
     * Sets the parent of this node.
     *
     * @param value The parent of this node.
     */
    @Override
    void setDirectParent(DomNode value) {
        // Write authority is checked first; writeParentLinkUnchecked performs the same write
        // without it.
        checkWriteAuthority();
        writeParentLink(value);
        return;
    }

    /**
     * Sets the parent of this node without an authority check.
     *
     * @param value The parent of this node.
     */
    private void writeParentLinkUnchecked(DomNode value) {
        writeParentLink(value);
        return;
    }

    /**
     * Returns the next sibling: null under bit 0x40, the following slot under bit 0x20, otherwise
     * this page-and-slot plus the stored difference that sits after the optional parent link.
     */
    private DomNode readNextSibling() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        /* --- No next sibling */
        if (isCompactLayout(data, start)
                || (data[start + flagsOffset(data, start)]
                            & 0x40) != 0)
        {
            // Absence is recorded only by the 0x40 flag; any stored value is turned into a node,
            // with no zero-means-null rule as for the parent.
            return null;
        }
        long diff;
        if (isCompactLayout(data, start)
                || (data[start + flagsOffset(data, start)]
                            & 0x20) != 0)
        {
            // An adjacent sibling, e.g. this node at 500 and its sibling at 501, needs no stored
            // bytes.
            diff = 1;
        } else {
            int pos = start;
            pos += dataOffset(data, start);
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    8) == 0) {
                // The parent link comes first in the slot, so its packed length is skipped
                // whenever bit 0x08 is clear.
                pos += packedLongLen(data, pos);
            }
            assert (pos < end);
            long d = unpackLong(data, pos);
            diff = getRelDiff(d);
        }
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        if (getVersionContext() != null) {
            return DomNode.versionedNodeAt(idpage, idslot, getVersionContext());
        } else {
            return DomNode.newDomNode(idpage, idslot);
        }
    }

    /**
     * Provides direct access to the next sibling of this node.
     *
     * @return The next sibling of this node. If the next sibling link is null, this method returns
     *         <code>null</code>.
     */
    @Override
    DomNode getDirectNextSibling() {
        // Authority is checked before reading; peekNextSibling performs the same read without the
        // check.
        checkReadAuthority();
        Object returnValue = readNextSibling();
        return (DomNode) returnValue;
    }

    /**
     * Reads the next sibling of this node without an authority check.
     *
     * @return The next sibling of this node. If the next sibling link is null, this method returns
     *         <code>null</code>.
     * @see #getDirectNextSibling
     */
    private DomNode peekNextSibling() {
        // Used by addAllReferences, so collecting references does not pass through
        // checkReadAuthority.
        Object returnValue = readNextSibling();
        return (DomNode) returnValue;
    }

    /**
     * Writes the next-sibling link in one of the three encodings readNextSibling understands: 0x40
     * for none, 0x20 for the following slot, and a packed difference after the parent link
     * otherwise.
     */
    private void writeNextSibling(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo = 0;
        /* --- Clear the no-next-sibling flag */
        if (isCompactLayout(data, start)
                || (data[start + flagsOffset(data, start)]
                            & 0x40) != 0)
        {
            /* --- Re-read the slot if the node may have moved */
            if (isRelocated()) {
                /* --- Expensive: Reread to determine location of the data of this field */
                slotpage = getPage();
                // When the node may have moved, the slot is resolved again before the flag is
                // edited, so the change goes to the slot as it is located now.
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }
            // Clearing 0x40 leaves oldlen at 0 because no bytes were stored; unless a flag path
            // below returns first, the packed link is inserted rather than resized.
            data[start + flagsOffset(data, start)] &= ~0x40;
        } else if (isCompactLayout(data, start)
                || (data[start + flagsOffset(data, start)]
                            & 0x20) != 0)
        {
            /* --- Re-read the slot if the node may have moved */
            if (isRelocated()) {
                /* --- Expensive: Reread to determine location of the data of this field */
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }
            // Clearing 0x20 likewise means no bytes are stored yet; with both flags clear readers
            // expect a stored link, so every path below either sets a flag again or inserts the
            // bytes.
            data[start + flagsOffset(data, start)] &= ~0x20;
        } else {
            int pos = start;
            pos += dataOffset(data, start);
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    8) == 0) {
                // The stored sibling link sits directly behind the parent link when that one is
                // stored.
                pos += packedLongLen(data, pos);
            }
            fo = pos;
            assert (fo < end);
            oldlen = packedLongLen(data, fo);
        }
        long d;
        /* --- If value is null, we simply call shrinkObject and set the no-next-sibling flag */
        if (value == null) {
            int pos = start;
            pos += flagsOffset(data, start);
            // Readers test 0x40 before 0x20, so setting 0x40 makes the sibling null whatever 0x20
            // holds.
            data[pos] |= 0x40;
            if (oldlen != 0) {
                // Removing the stored bytes keeps the first-child link, long value and blob where
                // readers compute them from the flags.
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        /* --- Analysis of input, trying to be clear-ish the different cases
         *     (diff = 0 is ill-balanced and fails the assertion)
         */
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0) : diff;
        /* --- If diff == 1, we'll use a flag instead of writing the value */
        if (diff == 1) {
            int pos = start;

            pos += flagsOffset(data, start);

            data[pos] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        /* --- Real diff needs to be stored */
        d = getAbsDiff(diff);
        // fo is still 0 after a flag was cleared; the link goes after the stored parent link and
        // before the first-child link.
        if (fo == 0) {
            int pos = start;
            pos += dataOffset(data, start);
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    8) == 0) {
                pos += packedLongLen(data, pos);
            }
            fo = pos;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // After a move the slot is resolved again and fo rebuilt from its offset relative to
            // start, as in writeParentLink.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
        return;
    }

    /**
     * Sets the next sibling of this node.
     *
     * @param value The next sibling of this node.
     * @see #getDirectNextSibling
     */
    @Override
    void setDirectNextSibling(DomNode value) {
        // Write authority is checked first; writeNextSiblingUnchecked performs the same write
        // without it.
        checkWriteAuthority();
        writeNextSibling(value);
        return;
    }

    /**
     * Sets the next sibling of this node without an authority check.
     *
     * @param value The next sibling of this node.
     */
    private void writeNextSiblingUnchecked(DomNode value) {
        writeNextSibling(value);
        return;
    }

    /**
     * Returns the first child: null under bit 0x10, otherwise from a packed difference stored
     * after the parent and next-sibling links; children have no adjacent-slot flag.
     */
    private DomNode readFirstChild() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if (isCompactLayout(data, start)
                || (data[start + flagsOffset(data, start)]
                            & 0x10) != 0)
        {
            return null;
        }
        int pos = start;
        pos += dataOffset(data, start);
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The sibling link is stored only when neither 0x40 nor 0x20 is set, so it is skipped
        // under exactly that condition.
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(
                        data, start)] & 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert (pos < end);
        // Example: this node at 300 with a stored difference decoding to 4 yields the child at
        // 304.
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        if (getVersionContext() != null) {
            return DomNode.versionedNodeAt(idpage, idslot, getVersionContext());
        } else {
            return DomNode.newDomNode(idpage, idslot);
        }
    }

    /**
     * Returns the first child of this node.
     *
     * @return the first child of this node, or <code>null</code> if there is none.
     */
    @Override
    DomNode getDirectFirstChild() {
        // Authority is checked before reading; peekFirstChild performs the same read without the
        // check.
        checkReadAuthority();
        Object returnValue = readFirstChild();
        return (DomNode) returnValue;
    }

    /**
     * Reads the first child of this node without an authority check.
     *
     * @return The first child of this node. If first child is not set, this is returned as a null-reference.
     * @see #getDirectFirstChild
     */
    private DomNode peekFirstChild() {
        // Used by addAllReferences, so collecting references does not pass through
        // checkReadAuthority.
        Object returnValue = readFirstChild();
        return (DomNode) returnValue;
    }

    /**
     * Writes the first-child link: bit 0x10 and no bytes for none, otherwise a packed difference;
     * even a child in the next slot is stored as a difference.
     */
    private void writeFirstChild(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fo = 0;
        /* --- Clear the no-child flag */
        if (isCompactLayout(data, start)
                || (data[start + flagsOffset(data, start)] &
                0x10) != 0)
        {
            /* --- Re-read the slot if the node may have moved */
            if (isRelocated()) {
                /* --- Expensive: Reread to determine location of the data of this field */
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }
            // Clearing 0x10 tells readers a child link is stored; the null path sets it again, and
            // otherwise the bytes are inserted below.
            data[start + flagsOffset(data, start)] &= ~0x10;
        } else {
            int pos = start;
            pos += dataOffset(data, start);
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    8) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                    flagsOffset(
                            data, start)] & 0x20) == 0) {
                // Skipping both preceding links leaves pos on the stored child link, whose length
                // is then measured as oldlen.
                pos += packedLongLen(data, pos);
            }
            fo = pos;
            assert (fo < end);
            oldlen = packedLongLen(data, fo);
        }
        long d;
        /* --- If value is null, we simply call shrinkObject and set the no-child flag */
        if (value == null) {
            int pos = start;

            pos += flagsOffset(data, start);

            data[pos] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        /* --- Analysis of input, trying to be clear-ish the different cases
         *     (diff = 0 is ill-balanced and fails the assertion)
         */
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0) : diff;
        /* --- Real diff needs to be stored */
        d = getAbsDiff(diff);
        if (fo == 0) {
            int pos = start;
            pos += dataOffset(data, start);
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    8) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                    0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                    flagsOffset(
                            data, start)] & 0x20) == 0) {
                // The new child link goes after the stored parent and sibling links and directly
                // before the long value.
                pos += packedLongLen(data, pos);
            }
            fo = pos;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A longer encoding may not fit in place; when enlarge moves the slot, fo is
            // recomputed from its offset to start before packing.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
        return;
    }

    /**
     * Sets the first child of this node.
     *
     * @param value The first child of this node.
     */
    @Override
    void setDirectFirstChild(DomNode value) {
        // Write authority is checked first; writeFirstChildUnchecked performs the same write
        // without it.
        checkWriteAuthority();
        writeFirstChild(value);
        return;
    }

    /**
     * Sets the first child of this node without an authority check.
     *
     * @param value The first child of this node.
     * @see #getDirectFirstChild
     */
    private void writeFirstChildUnchecked(DomNode value) {
        writeFirstChild(value);
        return;
    }

    /**
     * The long value is always stored; its position is the data offset plus the packed lengths of
     * whichever links the flags mark as stored. Example: a parent link packed in one byte, a
     * flagged sibling and no child put the value at start + 3.
     */
    private long readLongValue() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        pos += dataOffset(data, start);
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(data, start)] &
                0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The child link is last among the links; skipping it leaves pos on the long value.
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert (pos < end);
        return unpackLong(data, pos);
    }

    public long getLongValue() {
        // Read authority is checked before the value is decoded; peekLongValue skips that check.
        checkReadAuthority();
        return readLongValue();
    }

    /**
     * Reads the long value of this node without an authority check.
     *
     * @return The long value of this node.
     * @see #getLongValue
     */
    private long peekLongValue() {
        return readLongValue();
    }

    /**
     * Finds the long value behind the stored links and rewrites it, resizing the slot at the
     * value's position, which lies ahead of the blob.
     */
    private void writeLongValue(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        pos += dataOffset(data, start);
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(data, start)] &
                0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        int fo = pos;
        assert (fo < end);
        // oldlen and len compare the stored and new encodings; e.g. if the old value took one byte
        // and the new one three, enlarge inserts two bytes at fo.
        int oldlen = packedLongLen(data, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // As in the link writers, a true result from enlarge means the slot moved, so fo is
            // rebuilt from its offset relative to start.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        packLong(data, fo, value);
        return;
    }

    public void setLongValue(long value) {
        // Write authority is checked before the value is rewritten; writeLongValueUnchecked skips
        // that check.
        checkWriteAuthority();
        writeLongValue(value);
        return;
    }

    /**
     * Sets the long value of this node without an authority check.
     *
     * @param value The long value of this node.
     * @see #setLongValue
     */
    private void writeLongValueUnchecked(long value) {
        writeLongValue(value);
        return;
    }

/* ---------------------------------------------------------------------------------------------------------
 * blob
 * ---------------------------------------------------------------------------------------------------------*/

    /**
     * @return Number of bytes in the blob value
     */
    public int getBlobLength() {
        // The blob has no stored length: it runs from the end of the packed long value to the slot
        // end. Example: a slot from 100 to 130 whose fields before the blob take 12 bytes has an
        // 18-byte blob.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        // search for blob start
        pos += dataOffset(data, start);
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(data, start)] &
                0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        // pos now points at the packed long value
        pos += packedLongLen(data, pos);
        int bloblength = end - pos;
        return bloblength;
    }

    /**
     * Copies the blob data into the given byte-array
     *
     * @param srcPos  Position to start copying in the blob data
     * @param dest    Array to copy into
     * @param destPos Position to start copying in the dest array
     * @param length  Max. number of bytes to copy
     * @return Number of bytes actually copied
     */
    public int copyBlob(int srcPos, byte[] dest, int destPos, int length) {
        // Copies from the blob starting srcPos bytes into it, at most length bytes, and never past
        // the slot end.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        // search for blob start
        pos += dataOffset(data, start);
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(data, start)] &
                0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        // pos now points at the packed long value
        pos += packedLongLen(data, pos);
        // pos equals end when the blob is empty; then srcPos 0 yields a copy of 0 bytes.
        assert (pos <= end);
        int copystart = pos + srcPos;
        // Example: an 18-byte blob with srcPos 5 and length 100 copies 13 bytes; with length 4 it
        // copies 4.
        int copylen = Math.min(end - copystart, length);
        System.arraycopy(data, pos + srcPos, dest, destPos, copylen);
        return copylen;
    }

    /**
     * Returns the number of bytes in use on the page that holds this node.
     *
     * @return The number of used bytes on the page.
     */
    public int getUsedSize() {
        // Although resolved through this node's slot, the result describes the whole page that
        // holds the node, or the forwarded page when the node was forwarded.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // The slot count at byte 27 locates the table entry one past the last slot; the result is
        // that entry's offset minus the unsigned short stored there.
        int nslots = Page.readUnsignedShort(data, 27);
        int endoffset = getOffset(data, nslots);
        int freespace = Page.readUnsignedShort(data, endoffset);
        return (endoffset - freespace);
    }

    /**
     * Changes the blob-value of this node
     *
     * @param src    The blob value
     * @param srcPos offset in src to start at
     * @param len    the number of bytes to store
     */
    public void setBlob(byte[] src, int srcPos, int len) {
        // Replaces the whole blob with len bytes from src starting at srcPos, resizing the tail of
        // the slot so it ends right after the new blob.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int pos = start;
        // search for blob start
        pos += dataOffset(data, start);
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(data, start)] &
                0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        // pos now points at the packed long value
        pos += packedLongLen(data, pos);
        // oldlen is everything after the long value; e.g. replacing an 18-byte blob with 10 bytes
        // shrinks the slot by 8 at pos, and len 0 removes the blob.
        int oldlen = end - pos;
        if (len < oldlen) {
            shrinkObject(data, slot, pos, oldlen - len);
        } else if (len > oldlen) {
            // The blob is resized at its first byte; when enlarge moves the slot, pos is rebuilt
            // after the re-resolution below.
            if (enlarge(data, slot, pos, len - oldlen)) {
                int relative = pos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    /* --- Tried to read from deleted node. */
                    throw new MinetraException(104,
                                             getClass().getName()
                                                     + "(" + getPageid()
                                                     + ", " + getSlot() + ")");
                }
                /* --- Follow a forwarded object */
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                pos = start + relative;
            }
        }
        // The copy follows the resize, so exactly len bytes fill the space between the long value
        // and the slot end.
        System.arraycopy(src, srcPos, data, pos, len);
    }

    /**
     * clones the current node to the other session
     */
    public PagedNode cloneToSession(Session session) {
        // The clone keeps the slot index and version context but reads pages through the given
        // session, so it addresses the same stored node there.
        Page origPage = getPage();
        // The page is flushed before the other session fetches the page with the same id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        if (getVersionContext() != null) {
            return forSlotWithContext(clonePage, getSlot(), getVersionContext());
        }
        return forSlot(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // Writes only the two flag bytes of this node to the stream, then calls
        // serializePostProcess; the links are stepped over and not written here.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            /* --- Tried to read from deleted node. */
            throw new MinetraException(104,
                                     getClass().getName()
                                             + "(" + getPageid()
                                             + ", " + getSlot() + ")");
        }
        /* --- Follow a forwarded object */
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        // write the two flags-bytes
        if (!isHeaderOmitted(data, start)) {
            int value = data[pos];
            serializer.writeByte((byte) value);
            pos++;
        }
        // The read-only and whitespace bits pass through unchanged; only the four link bits are
        // rewritten below, and deserializeFields sizes the new slot from them.
        if (!isCompactLayout(data, start)) {
            int value = data[pos];
            // no next sibling, no first child, parent stored explicitly
            value |= 0x40;
            value &= ~0x20;
            value |= 0x10;
            value &= ~8;
            serializer.writeByte((byte) value);
            pos++;
        }
        // the following code advances the position past the stored links
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                8) == 0) {
            // The flag tests read the page byte, not the rewritten value, so pos follows the
            // layout actually stored.
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x40) == 0 && !isCompactLayout(data, start) && (data[start +
                flagsOffset(data, start)] &
                0x20) == 0) {
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
        }
        if (!isCompactLayout(data, start) && (data[start + flagsOffset(data, start)] &
                0x10) == 0) {
            long d = unpackLong(data, pos);

            pos += packedLongLen(d);
        }
        assert (pos < end);
        packedLongLen(data, pos);
        serializePostProcess(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
            throws IOException {
        // Rebuilds the node in a fresh slot on the current owner's page from the two flag bytes,
        // reserving one byte for each stored link and one for the long value.
        byte[] flags = new byte[2];
        int[] bytepos = new int[2];
        bytepos[0] = 0;
        flags[0] = deserializer.readByte();
        bytepos[1] = 1;
        flags[1] = deserializer.readByte();
        Session session = deserializer.getSession();
        // calculate extra space needed
        int len = 2;
        // With the flags serializeFields writes, only the parent link counts as stored, so len
        // ends at 2 + 1 + 1 = 4, the same size allocate requests.
        if ((flags[bytepos[1]] & 8) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 0x40) == 0 && (flags[bytepos[1]] &
                0x20) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 0x10) == 0) {
            len++;
        }
        // One more byte for the long value, which every slot holds.
        len++;
        StoredObject owner = deserializer.currentOwner();
        final long ps = allocateObject(session,
                                       owner.getPageid(),
                                       len);
        Page p = getPageFromPS(session, ps);
        final int s = getSlotFromPS(ps);
        byte[] data = p.getDataReadWrite();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        // Only the flag bytes are copied into the slot; the remaining bytes are left as
        // allocateObject returned them.
        for (int i = 0; i < 2; i++) {
            data[start + i] = flags[i];
        }
        // Rebinding this accessor to the new slot makes deserializePostProcess and later calls
        // work on the new node.
        setPageAndSlot(p, s);
        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject>
            objectsToProcess) {
        // Collects the parent, next sibling and first child through the peek readers, which skip
        // authority checks; null links are passed to addReference as well.
        DomNode node;
        node = peekParentLink();
        addReference(seen, objectsToProcess, node);
        node = peekNextSibling();
        addReference(seen, objectsToProcess, node);
        node = peekFirstChild();
        addReference(seen, objectsToProcess, node);
        // References held outside the three links are added after them.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        // Delegates to cloneToSession, so the copy keeps this node's slot index and version
        // context.
        return cloneToSession(session);
    }

}
