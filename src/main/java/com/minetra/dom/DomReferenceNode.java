/*
 * Gives a DOM node two object references stored inside its own page slot: a first ref and a next
 * ref. The slot is a first flag byte (two type bits and six node-type bits), then a second flag
 * byte whose 0x40, 0x20 and 0x10 bits mark the first ref null, the first ref implied as the next
 * slot, and the next ref null. After those bytes come packed relative diffs for whichever refs are
 * stored explicitly. Every reader and writer first resolves a forwarding pointer to reach the live
 * slot. Serialization and deserialization run as chains of frames and steps that handle each ref
 * in order and end with the post-process hook.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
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
 * Abstract superclass of DOM nodes that store a first and a next reference.
 */
abstract class DomReferenceNode extends DomNode {

    /**
     * Wraps an existing slot on the given page as an unversioned node.
     */
    DomReferenceNode(Page pg, int slot) {
	super(pg, slot);
    }

    /**
     * Wraps an existing slot bound to a version context, so ref lookups return versioned nodes.
     */
    DomReferenceNode(Page pg, int slot, VersionContext versionContext) {
	super(pg, slot, versionContext);
    }

    /**
     * Wrap a database node.
     */
    public static DomReferenceNodeImpl wrap(Page pg, int slot) {
        // Returns a wrapper over an existing slot; no page bytes are read or written here.
        return new DomReferenceNodeImpl(pg, slot);
    }

    /**
     * Wrap a database node.
     */
    public static DomReferenceNodeImpl wrapTyped(Page pg, int slot, int type) {
        return new DomReferenceNodeImpl(pg, slot);
    }

    /**
     * Wrap a database node.
     */
    public static DomReferenceNodeImpl wrapVersioned(Page pg, int slot, VersionContext versionContext) {
        // Keeps the version context so that getRef and getNextRef later resolve through
        // getNodeVersioned.
        return new DomReferenceNodeImpl(pg, slot, versionContext);
    }

    /**
     * Create new reference node object.
     *
     * @param docOwnerNodex the document we are adding this node to
     * @param Type          the type stored in the top two flag bits
     * @param NodeType      the type of node being stored
     */
    public static DomReferenceNodeImpl create(DomDocument docOwnerNodex, int Type, int NodeType) {
        // Allocates a two-byte slot (one byte per flag) on the owner document's page. The result
        // is versioned only when the document has a version context.
        Session sess = docOwnerNodex.getSession();
        // The returned long packs page and slot together; the next two calls split it apart.
        long ps = allocateObject(sess, docOwnerNodex.getPageid(), 2);
        Page pg = getPageFromPS(sess, ps);
        int slot = getSlotFromPS(ps);
        // Set flags
        byte[] data = pg.getDataReadWrite();
        // The slot table entry at offset holds the slot's start; the unsigned short two bytes
        // before it holds the end.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Type goes into the top two bits, the node type into the lower six.
        data[start] |= (Type & 0x3) << 6;
        data[start] |= (NodeType & 0x3f) << 0;
        // Second flag byte: both references start out null.
        data[start + flagsSize(data, start)] = 15;
        data[start + flagsSize(data, start)] |= 0x40;
        data[start + flagsSize(data, start)] |= 0x10;
        // if versioned, return versioned node
        if (docOwnerNodex.getVersionContext() != null) {
            return new DomReferenceNodeImpl(pg, slot, docOwnerNodex.getVersionContext());
        } else
            return new DomReferenceNodeImpl(pg, slot);
    }

    /**
     * Loads the page named by the owner id and opens the document stored in slot 0 of that page,
     * using the versioned form when this node has a context.
     */
    DomDocument ownerDocument() {
        long id = getOwnerId();
        Page pg = getSession().getPage(id);
        if (getVersionContext() != null) {
            return DomDocument.openVersioned(pg, 0, getVersionContext());
        } else {
            return DomDocument.newDomDocument(pg, 0);
        }
    }

    /**
     * Every offset below is computed without adding any attribute bytes.
     */
    private static int attrSize(byte[] data, int start) {
        return 0;
    }

    private static boolean isNullFlagSet(byte[] data, int start) {
        return false;
    }

    private boolean isFlagSet() {
        return false;
    }

    /**
     * Constant 1, so the second flag byte sits at start + 1 wherever data[start + flagsSize(...)]
     * is used.
     */
    private static int flagsSize(byte[] data, int start) {
        return 1;
    }

    /**
     * Returning false makes every "hasNoFlags(...) ||" test defer to the second flag byte.
     */
    private static boolean hasNoFlags(byte[] data, int start) {
        return false;
    }

    private boolean hasPendingRef() {
        return false;
    }

    /**
     * Constant 2: a first packed ref, if one is stored, begins just past both flag bytes, and the
     * next ref follows it.
     */
    private static int refOffset(byte[] data, int start) {
        return 2;
    }

    /**
     * Resolves the first ref without an authority check. It decodes the stored diff relative to
     * this node's page-and-slot and returns a versioned or base node to match this node.
     */
    private DomNode findRef() {
        checkInterrupt();

        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot end is read from two bytes before the start entry. A slot whose end is not past
        // its start has no bytes and is reported as an exception.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // If this is a forwarding pointer, relocate to the forwarding slot.
        if (data[start] <= -127) {
            long refps;
            // A first byte of -128 holds a packed relative diff at start + 1. Any other forwarding
            // value resolves through getForwardedOid.
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }

            // After this, data, slot, start and end describe the forwarded slot, and later flag
            // and field reads use it. Diffs are still taken from this node's own page-and-slot.
            pg = getPageFromPS(refps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }

        // If the null flag is set, there is no reference.
        if (hasNoFlags(data, start)
            || (data[start + flagsSize(data, start)] & 0x40) != 0) {
            // A null first ref stores no bytes, so nothing past the flags is read.
            return null;
        }

        long diff;

        // Bit 0x20 means the reference is the next slot.
        if (hasNoFlags(data, start)
            || (data[start + flagsSize(data, start)] & 0x20) != 0) {
            // An implied ref costs no field bytes: the target is this node's page-and-slot plus
            // one.
            diff = 1;

            // Otherwise the id is stored separately as a packed value.
        } else {
            int pos = start;
            pos += refOffset(data, start);
            assert(pos < end);
            // The packed diff is decoded with getRelDiff, which mirrors the getAbsDiff encoding
            // used in writeRef.
            long d = unpackLong(data, pos);
            diff = getRelDiff(d);
        }

        // Get the OID slot id from the diff.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Get node version or base version depending on what we are.
        if (getVersionContext() != null) {
            return getNodeVersioned(idpage, idslot, getVersionContext());
        } else {
            return getNode(idpage, idslot);
        }
    }

    /**
     * Public read path: the read authority check comes before decoding. addAllReferences uses the
     * unchecked variant instead.
     */
    DomNode getRef() {
        checkReadAuthority();
        return findRef();
    }

    /**
     * Skips the authority check, for graph traversal in addAllReferences.
     */
    private DomNode getRefUnchecked() {
        return findRef();
    }

    /**
     * Stores the first ref in three forms: null sets 0x40, a target at page-and-slot + 1 sets 0x20
     * with no field, and any other target is a packed diff at start + 2. The existing field is
     * shrunk or enlarged to the new packed length. Because the next ref's bytes follow, a resize
     * shifts them too.
     */
    private void writeRef(DomNode value) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // If this is a forwarding pointer, relocate to the forwarding slot.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            pg = getPageFromPS(refps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }

        // fieldOffset 0 means no first-ref field exists yet. A real field starts at start + 2 or
        // later, so it can never be 0.
        int fieldOffset = 0, oldlen = 0;

        // Three prior states are possible: explicit field, implied, or null. Each branch clears
        // its state bit, so the code further down sets exactly one new state.
        if (!hasNoFlags(data, start)
            && (data[start + flagsSize(data, start)] & 0x40) == 0) {
            if (!hasNoFlags(data, start)
                && (data[start + flagsSize(data, start)] & 0x20) == 0) {
                // The reference is stored separately; remember where and how long.
                int pos = start;
                pos += refOffset(data, start);
                fieldOffset = pos;
                assert(fieldOffset < end);
                // The old field length is recorded so a null or implied value can release exactly
                // those bytes.
                oldlen = packedLongLen(data, fieldOffset);
            } else {
                if (hasPendingRef()) {
                    pg = getPage();
                    data = pg.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // If this is a forwarding pointer, relocate to the forwarding slot.
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        pg = getPageFromPS(refps);
                        data = pg.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                }
                // Clears the implied bit. There is no field to remove in this case, so oldlen
                // stays 0.
                data[start + flagsSize(data, start)] &= ~0x20;
            }
        } else {
            if (hasPendingRef()) {
                pg = getPage();
                data = pg.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // If this is a forwarding pointer, relocate to the forwarding slot.
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    pg = getPageFromPS(refps);
                    data = pg.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
            }
            // Clears the null bit. A non-null value then gets a new field inserted at start + 2,
            // ahead of any next-ref bytes.
            data[start + flagsSize(data, start)] &= ~0x40;
        }

        // If we're storing null, indicate it and deallocate any storage.
        if (value == null) {
            int pos = start;
            pos += flagsSize(data, start);
            // Marks the first ref null. Any old explicit field is then removed so the next ref
            // moves back to start + 2.
            data[pos] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }

        // The diff is relative to this node. A diff of 0 would point at itself, which the assert
        // rules out.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert(diff != 0) : diff;

        // If the reference is the next slot, store a bit specifying
        // this and release any separately stored encoding.
        if (diff == 1) {
            int pos = start;
            pos += flagsSize(data, start);
            // Set flag meaning the ref is the next slot.
            data[pos] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }

        // Compute the diff to the object referenced.
        long d = getAbsDiff(diff);

        // The first ref was null or implied before, so its new field goes right after the flag
        // bytes.
        if (fieldOffset == 0) {
            int pos = start;
            pos += refOffset(data, start);
            fieldOffset = pos;
        }
        // Resize the field if the encoded length changed.
        int len = packedLongLen(d);
        // Example: replacing a two-byte encoding with a one-byte one removes one byte at
        // fieldOffset. Growing from 0 (no field) to 2 inserts two bytes.
        if (len < oldlen) {
            // Space used diminished.
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } 
        else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // The object may have moved; locate it again.
            int relative = fieldOffset - start;
            pg = getPage();
            data = pg.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                pg = getPageFromPS(refps);
                data = pg.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
            // Rebuilds the field position inside the possibly moved slot, so packLong writes into
            // the current bytes.
            fieldOffset = start + relative;
        }
        // Writes the encoded diff into a field whose size now equals packedLongLen(d).
        packLong(data, fieldOffset, d);
    }

    /**
     * Public write path: the write authority check runs before any page bytes change.
     */
    void setRef(DomNode value) {
        checkWriteAuthority();
        writeRef(value);
    }

    /**
     * Used by deserialization to set the ref without the write authority check.
     */
    private void restoreRef(DomNode value) {
        writeRef(value);
    }

    /**
     * Resolves the next ref. Unlike the first ref it has no implied form, so when 0x10 is clear a
     * packed diff is always read.
     */
    private DomNode findNextRef() {
        checkInterrupt();
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;

            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            pg = getPageFromPS(refps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // Bit 0x10 marks the next ref null, so it returns without touching field bytes.
        if (hasNoFlags(data, start) 
            || (data[start + flagsSize(data, start)] & 0x10) != 0) {
            return null;
        }
        /* skip over previous refs */
        int pos = start;
        pos += refOffset(data, start);
        if (!hasNoFlags(data, start)
            && (data[start + flagsSize(data, start)] & 0x40) == 0) {
            if (!hasNoFlags(data, start)
                && ((data[start + flagsSize(data, start)] & 0x20) == 0)) {
                // The next ref's field follows the first ref's only when the first is stored
                // explicitly; otherwise it starts at start + 2.
                pos += packedLongLen(data, pos);
            }
        }
        /* get next ref */
        assert(pos < end);
        // Same decoding as findRef: the relative diff is added to this node's page-and-slot.
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        // Get node version or base version depending on what we are.
        if (getVersionContext() != null) {
            return getNodeVersioned(idpage, idslot, getVersionContext());
        } else {
            return getNode(idpage, idslot);
        }
    }

    /**
     * Read-authority-checked accessor for the next ref.
     */
    DomNode getNextRef() {
        checkReadAuthority();
        return findNextRef();
    }

    /**
     * Unchecked accessor used when collecting references.
     */
    private DomNode getNextRefUnchecked() {
        return findNextRef();
    }

    /**
     * Stores the next ref as null (0x10) or as a packed diff placed after any explicit first-ref
     * field. It resizes in the same way as writeRef. No implied form exists, so a diff of 1 is
     * also stored as a packed field.
     */
    private void writeNextRef(DomNode value) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // If this is a forwarding pointer, relocate to the forwarding slot.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            pg = getPageFromPS(refps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // As in writeRef, 0 means no next-ref field is present yet.
        int fieldOffset = 0, oldlen = 0;

        if (!hasNoFlags(data, start)
            && (data[start + flagsSize(data, start)] & 0x10) == 0) {
            // The next ref is stored after the first ref, if that one is stored.
            int pos = start;
            pos += refOffset(data, start);
            if (!hasNoFlags(data, start) && (data[start + flagsSize(data, start)] & 0x40) == 0
                && !hasNoFlags(data, start) && (data[start + flagsSize(data, start)] & 0x20) == 0) {
                pos += packedLongLen(data, pos);
            }
            fieldOffset = pos;
            assert(fieldOffset < end);
            // The existing field's length is what shrinkObject releases, or the base for resizing.
            oldlen = packedLongLen(data, fieldOffset);
        }
        else {
            if (hasPendingRef()) {
                pg = getPage();
                data = pg.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // If this is a forwarding pointer, relocate to the forwarding slot.
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    pg = getPageFromPS(refps);
                    data = pg.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
            }
            // Clears the null bit; a new field will be inserted after the first ref's bytes.
            data[start + flagsSize(data, start)] &= ~0x10;
        }

        // If we're storing null, indicate it and deallocate any storage.
        if (value == null) {
            int pos = start;
            pos += flagsSize(data, start);
            // Marks the next ref null and releases its field, if one existed.
            data[pos] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        // Example: this node at P and value at P + 1 give diff 1, which is still encoded and
        // packed here.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert(diff != 0) : diff;

        // Compute the diff to the object referenced.
        long d = getAbsDiff(diff);

        // Computes the insertion point for a new field: start + 2, plus the first ref's packed
        // length when that ref is explicit.
        if (fieldOffset == 0) {
            int pos = start;
            pos += refOffset(data, start);
            if (!hasNoFlags(data, start) && (data[start + flagsSize(data, start)] & 0x40) == 0
                && !hasNoFlags(data, start) && (data[start + flagsSize(data, start)] & 0x20) == 0) {
                pos += packedLongLen(data, pos);
            }
            fieldOffset = pos;
        }
        // Resize the field if the encoded length changed.
        int len = packedLongLen(d);
        if (len < oldlen) {
            // Space used diminished.
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } 
        else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // The object may have moved; locate it again.
            int relative = fieldOffset - start;
            pg = getPage();
            data = pg.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                pg = getPageFromPS(refps);
                data = pg.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
            fieldOffset = start + relative;
        }
        // Writes the packed next-ref diff at its final, possibly relocated, position.
        packLong(data, fieldOffset, d);
    }

    /**
     * Checked public setter for the next ref.
     */
    void setNextRef(DomNode value) {
        checkWriteAuthority();
        writeNextRef(value);
    }

    /**
     * Unchecked setter used by SecondRefReader during deserialization.
     */
    private void restoreNextRef(DomNode value) {
        writeNextRef(value);
    }

    /**
     * Flushes this node's page, loads the page with the same id from the target session, and wraps
     * the same slot there. The version context is kept when present.
     */
    public DomReferenceNodeImpl copyTo(Session sess) {
        Page origPage = getPage();
        // Flushing first lets the other session's getPage see this page's current bytes.
        origPage.flush();

        Page clonePage = sess.getPage(origPage.getPageId());
        if (getVersionContext() != null) {
            return DomReferenceNode.wrapVersioned(clonePage, getSlot(), getVersionContext());
        }
        return DomReferenceNode.wrap(clonePage, getSlot());
    }

    /**
     * Writes the flag bytes, then builds frames for the refs. The returned frame handles the first
     * ref when it is explicit; a SerializeRefWalker then handles the next ref, and a
     * SerializePostWalker runs the post-process hook.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter w, SerialFrame stack) throws IOException {
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // If this is a forwarding pointer, relocate to the forwarding slot.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            pg = getPageFromPS(refps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }

        // Serialize the flags.

        int pos = start;

        // With isNullFlagSet returning false, the first flag byte is always written.
        if (!isNullFlagSet(data, start)) {
            int value = data[pos];

            w.writeByte((byte) value);
            pos++;
        }

        // The second flag byte is always written too, so the stream always starts with two flag
        // bytes, as deserializeFields expects.
        if (!hasNoFlags(data, start)) {
            int value = data[pos];

            w.writeByte((byte) value);
            pos++;
        }

        // Only an explicit first ref has bytes to decode. The null and implied cases still need
        // the walker, so the next ref is reached.
        if (!hasNoFlags(data, start)
            && ((data[start + flagsSize(data, start)] & 0x40) == 0)) {

            // A first ref. Is it implied?
            if (!hasNoFlags(data, start)
                && ((data[start + flagsSize(data, start)] & 0x20) == 0)) {

                // pos moves past the first ref's field so the walker starts at the next ref's
                // bytes.
                long d = unpackLong(data, pos);
                pos += packedLongLen(d);

                // Get the OID slot id from the diff.
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);

                // Make the node.
                DomNode value = getNode(idpage, idslot);

                // The walker is passed the slot bounds and the position of the next-ref field.
                stack = new SerializeRefWalker(pg, start, end, pos, stack);
                // The object step is linked in front of the walker, so the referenced node comes
                // first in the returned chain.
                stack = new ObjectSerializeStep(value, stack);
            }
            else {
                // Implied ref.  Still need this for walking to next ref
                stack = new SerializeRefWalker(pg, start, end, pos, stack);
            }
        }
        else {
            // No first ref.  Still need this for walking to next ref
            stack = new SerializeRefWalker(pg, start, end, pos, stack);
        }

        // Returns the head of the chain; this method writes no ref bytes itself.
        return stack;
    }

    /**
     * Rebuilds a node from the stream. It reads two flag bytes, sizes a new slot on the current
     * owner's page, copies the flags into it, and sets this node's page-and-slot. It then chains
     * steps that read each stored ref and write it back with restoreRef or restoreNextRef.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer r, DeserializeStep stack) throws IOException {
        // Read flags.
        byte[] flags = new byte[2];
        // Index of each flag byte within flags, shared with the reader steps, which test the
        // second byte through bytepos[1].
        final int[] bytepos = { 0, 1 };

        byte flag0 = r.readByte();
        bytepos[0] = 0;
        flags[0] = flag0;

        byte flag1 = r.readByte();
        bytepos[1] = 1;
        flags[1] = flag1;

        Session sess = r.getSession();

        // Two bytes for the flags plus one per explicitly stored ref. Example: a second flag byte
        // of 0x00 gives 4, 0x50 gives 2, and 0x20 (implied first, stored next) gives 3.
        int len = 2;
        // Only a first ref that is neither null (0x40) nor implied (0x20) gets a byte reserved.
        if (((flags[bytepos[1]] & 0x40) == 0)
            && ((flags[bytepos[1]] & 0x20) == 0)) {
            len += 1;
        }
        if (((flags[bytepos[1]] & 0x10) == 0)) {
            len += 1;
        }

        // Allocate storage with the proper size and the same owner page.
        StoredObject owner = r.currentOwner();
        // The initial one-byte field per ref is a placeholder; writeRef later resizes it to the
        // real packed length.
        long ps = allocateObject(sess, owner.getPageid(), len);
        Page pg = getPageFromPS(sess, ps);
        int slot = getSlotFromPS(ps);

        // Copy flags into place.
        byte[] data = pg.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The copied flags keep a slot with the 0x40, 0x20 or 0x10 bits of the source. Setting
        // this node's page-and-slot next gives restoreRef a base for its diffs.
        for (int i = 0; i < 2; i++) {
            data[start+i] = flags[i];
        }

        // Set our OID.
        setPageAndSlot(pg, slot);

        // The first ref. Is it implied?
        if (((flags[bytepos[1]] & 0x40) == 0)
            && ((flags[bytepos[1]] & 0x20) == 0)) {

            // Read the node type.
            final int type = r.readByte();

            // A type of -128 marks a null reference.
            if (type == -128) {
                // No node is created, so FirstRefReader skips restoreRef for the first ref.
                stack = new FirstRefReader(null, flags, bytepos, stack);
            } else {
                // Creates an unplaced node of the stream's type; the object step fills it in and
                // gives it a location.
                final DomNode value = DomNode.newDomNode(null, 0, type);
                stack = new FirstRefReader(value, flags, bytepos, stack);
                // The object step is linked in front, so by the time FirstRefReader runs, value
                // has the page-and-slot that writeRef reads.
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            // The first ref is implied or null, so no type byte is read for it.
            stack = new FirstRefReader(null, flags, bytepos, stack);
        }

        // Returns the head of the step chain; the refs are restored as the chain runs.
        return stack;
    }

    /**
     * Collects the first and next refs, then the remaining object references, through the
     * unchecked accessors so traversal needs no read authority.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The first ref may be null here when the null flag is set.
        DomNode object = getRefUnchecked();
        addReference( seen, objectsToProcess, object);
        object = getNextRefUnchecked();
        addReference( seen, objectsToProcess, object);
        // Adds references held elsewhere in the object beyond the two DOM refs.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Cloning shares the same page id in the target session through copyTo.
     */
    @Override
    public StoredObject cloneObjectTo(Session sess) {
        return copyTo(sess);
    }

    // ---------------------------------------------------------------------------

    private class SerializeRefWalker extends PageSlotBase {

        /**
         * Holds the page, slot bounds and the position just past the first ref's field, which the
         * base class keeps as offset.
         */
        SerializeRefWalker(Page pg, int start, int end, int pos, SerialFrame next) {
            super(pg, start, end, pos, next);
        }

        /**
         * Emits the next ref when 0x10 is clear, decoding its packed diff at offset. It always
         * chains a SerializePostWalker, so the post-process hook runs last.
         */
        @Override
        protected SerialFrame serializeStep(DataStreamWriter w, SerialFrame stack) throws IOException {
            byte[] data = pg.getDataReadOnly();

            // Serialize the next ref unless it is null.
            if (!DomReferenceNode.hasNoFlags(data, start)
                && ((data[start + DomReferenceNode.flagsSize(data, start)] & 0x10) == 0)) {

                // Extract the long
                long d = StoredObject.unpackLong(data, offset);
                // Advances offset past the decoded field using the length of its encoding.
                offset += StoredObject.packedLongLen(d);

                long diff = DomReferenceNode.getRelDiff(d);
                long id = DomReferenceNode.this.getPageAndSlot() + diff;
                Page idpage = DomReferenceNode.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);

                // Make the node.
                DomNode value = DomNode.newDomNode(idpage, idslot);
                // The post walker receives the advanced offset, and the next node's object step is
                // linked ahead of it.
                stack = new SerializePostWalker(pg, start, end, offset, stack);
                stack = new ObjectSerializeStep(value, stack);
            }
            else {
                // Nothing further to do
                stack = new SerializePostWalker(pg, start, end, offset, stack);
            }

            return stack;
        }
    }

    private class SerializePostWalker extends PageSlotBase {

        /**
         * Final frame in a node's serialize chain; it only triggers the outer node's
         * post-processing.
         */
        SerializePostWalker(Page pg, int start, int end, int pos, SerialFrame next) {
            super(pg, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter w, SerialFrame stack) throws IOException {
            pg.getDataReadOnly();

            // Runs after both refs have been handled by the frames ahead of this one.
            DomReferenceNode.this.serializePostProcess(w);

            return stack;
        }
    }

    private class FirstRefReader extends DeserializeStep {

        private final DomNode value;
        private final byte[] flags;
        private final int[] bytepos;

        /**
         * Carries the restored first-ref node (or null) plus the shared flag bytes, so the
         * next-ref decision uses the same flags that sized the slot.
         */
        FirstRefReader(DomNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer r, DeserializeStep stack) throws IOException {
            // The first ref. Is it implied?
            if (value != null) {
                // Writes the first ref into the slot through the unchecked path. A null value
                // leaves the copied flags unchanged.
                DomReferenceNode.this.restoreRef(value);
            }

            // Is a next ref stored?
            if ((flags[bytepos[1]] & 0x10) == 0) {

                // Read the node type.
                final int type = r.readByte();

                // No node stored.
                if (type == -128) {
                    // The next ref is null; only the post-process step remains.
                    stack = new SecondRefReader(null, flags, bytepos, stack);
                } else {
                    // Read the object.
                    final DomNode value = DomNode.newDomNode(null, 0, type);
                    // Creates an unplaced node for the next ref; its object step is linked in
                    // front, so it is placed before SecondRefReader uses it.
                    stack = new SecondRefReader(value, flags, bytepos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                // The 0x10 flag says no next ref was written, so no type byte is consumed.
                stack = new SecondRefReader(null, flags, bytepos, stack);
            }

            return stack;
        }
    }

    /**
     * Last deserialize step for a reference node: restores the next ref, then runs the
     * post-process hook.
     */
    private class SecondRefReader extends DeserializeStep {

        private final DomNode value;
        private final byte[] flags;
        private final int[] bytepos;

        SecondRefReader(DomNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer r, DeserializeStep stack) throws IOException {
            // The second ref. Is it implied?
            if (value != null) {
                // restoreNextRef sizes the field and packs the diff against the page-and-slot set
                // in deserializeFields.
                DomReferenceNode.this.restoreNextRef(value);
            }
            // Post-processing runs only after both refs are in place in the slot.
            DomReferenceNode.this.deserializePostProcess(r);

            return stack;
        }
    }
}
