/*
 * Stores a DOM content node as one variable-length record on a page and reads and rewrites its
 * fields in place. The record is a flag byte, then up to three packed relative references (parent,
 * next sibling, previous sibling), then the text, or an 8-byte id when the text lives in a
 * separately stored big string. Every accessor first resolves the slot and follows a moved-object
 * marker. Each field's position is worked out by skipping the references that the flags say are
 * present. Writers resize the record with shrinkObject or enlarge and re-resolve the position when
 * enlarge reports a move. Serialization drops all sibling links, and deserialization rebuilds a
 * record with only a parent slot before writing the text through the normal content writer.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Flag bits used throughout: 1 means the parent is the adjacent preceding object and no parent
 * bytes are stored; 2 means no previous sibling; 4 means the next sibling is the adjacent
 * following object; 8 means no next sibling; 16 is the read-only bit; the top three bits hold the
 * node type. Reference bytes appear in the order parent, next, previous, and each one is present
 * only when its flag condition leaves it stored.
 */
abstract class ContentNode2 extends DomCdataSection {
    ContentNode2(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a fresh record for a node with no siblings, under the document's page id, and
     * fills in its flags and text; the returned handle points at the new page and slot.
     */
    public static NodeHandle create(DomDocument doc, int nodeType, String text) {
        Session session = doc.getSession();
        // Layout sizing: byte 0 is the flags, byte 1 is reserved for the parent reference, and no
        // sibling bytes are reserved because flags 8 and 2 mark both siblings absent, so the next,
        // previous and content positions all equal 2.
        int len = 1;
        int relParentRef = len;
        len++;
        int relNextRef = len;
        int relPrevRef = len;
        int relContent = len;
        int contentLen = 0;
        boolean bigString = false;
        // Example with a page size of 4096: text encoding to 10 bytes stays inline and gives len
        // 12; text encoding to 3000 bytes exceeds 2048, so only its 8-byte id is stored and len
        // becomes 10.
        contentLen = Page.encodedLength(text);
        // large strings are stored separately; only their 8-byte id is kept inline
        if (contentLen > session.getPageSize() / 2) {
            bigString = true;
            contentLen = 8;
        }
        len += contentLen;
        // Only the size is chosen here; the slot's start offset is read back from the page through
        // the slot's offset entry.
        long id = allocateObject(session, doc.getPageid(), len);
        Page page = getPageFromPS(session, id);
        int slot = getSlotFromPS(id);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int off = Page.readUnsignedShort(data, offset);
        // flags: node type in the top three bits, no next and no previous sibling
        data[off] = 0;
        // nodeType is masked to three bits before the shift, so, for example, type 3 gives 96 and,
        // with bits 8 and 2 added below, a flag byte of 106.
        data[off] = (byte) (data[off] | ((nodeType & 7) << 5));
        data[off] = (byte) (data[off] | 8);
        data[off] = (byte) (data[off] | 2);
        // The big string is packed after allocation, and the buffer is fetched again before its id
        // is written so that the write goes to the page's current byte array.
        if (bigString) {
            long bigStringId = packBigString(session, doc.getPageid(), text);
            data = page.getDataReadWrite();
            setBigStringId(data, off + relContent, bigStringId);
        } else {
            // The inline text starts at offset 2, right after the flags and the reserved parent
            // byte, and fills the rest of the record.
            Page.writeString(data, off + relContent, text);
        }
        return new NodeHandle(page, slot);
    }

    @Override
    DomDocument getOwnerDocument() {
        // The owner id names the document's page; the document object itself always sits at slot 0
        // of that page.
        long doc = getOwnerId();
        Page page = getSession().getPage(doc);
        return DomDocument.newDomDocument(page, 0);
    }

    @Override
    public boolean getReadOnly() {
        // Resolves the slot's start offset and, for a moved object, the final location, the same
        // way every accessor in this class does, then tests flag bit 16.
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        // The end offset is read from the two bytes before the slot's start entry; an empty or
        // inverted range means the slot holds no live object, and error 104 is raised with the
        // class, page id and slot.
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // a moved object leaves a relative (-128) or forwarded (-127) reference behind
        if (data[start] <= -127) {
            // Byte.MIN_VALUE (-128) is followed by a packed relative offset from this object's own
            // id; -127 uses the id returned by getForwardedOid. After this, page, data, s, start
            // and offset_of_end all describe the destination record.
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            // Debug check that the destination slot index is below the count read from offset 27
            // of the destination page.
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int off = start;
        return (data[off] & 16) != 0;
    }

    /**
     * Sets or clears bit 16 on the resolved record; the mask -17 is every bit except 16, so the
     * type and link flags stay unchanged.
     */
    @Override
    public void setReadOnly(boolean ro) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadWrite();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int off = start;
        if (ro) {
            data[off] = (byte) (data[off] | 16);
        } else {
            data[off] = (byte) (data[off] & (-17));
        }
    }

    /**
     * Returns the parent node, or null when the stored parent reference is zero. checkInterrupt
     * runs before any page access, so a long traversal can be stopped between reads.
     */
    private DomNode readParentRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        // flag 1: the parent is the directly preceding object
        long relDiff;
        if ((data[start] & 1) != 0) {
            // Example: a node at id 1000 with flag 1 set has its parent at id 999, and no parent
            // bytes are read.
            relDiff = -1;
        } else {
            int pos = start + 1;
            assert pos < offset_of_end;
            long encRel = unpackLong(data, pos);
            // A packed value of zero is the null marker; writeParentRef stores exactly zero when
            // the parent is cleared.
            if (encRel == 0) {
                return null;
            }
            relDiff = getRelDiff(encRel);
        }
        // Stored references are relative: the decoded difference is added to this object's own
        // page-and-slot id, so a difference of +5 from id 1000 gives 1005.
        long parentId = getPageAndSlot() + relDiff;
        Page parentPage = getPageFromPS(parentId);
        int parentSlot = getSlotFromPS(parentId);
        return DomNode.newDomNode(parentPage, parentSlot);
    }

    /**
     * Public entry point that checks read authority; the unchecked variant below is used for
     * reference collection.
     */
    @Override
    DomNode getParentNode() {
        checkReadAuthority();
        return readParentRef();
    }

    private DomNode readParentRefUnchecked() {
        return readParentRef();
    }

    /**
     * Rewrites the parent reference in place and resizes the record by the change in packed
     * length. A null parent is stored as packed zero, and a parent at id minus one is stored as
     * flag 1 with no bytes.
     */
    private void writeParentRef(DomNode n) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadWrite();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        // oldRelOffset 0 and len 0 mean no parent bytes are currently stored, which happens when
        // flag 1 was set; the flag is cleared first and re-set below only if the new parent is
        // again adjacent.
        int oldRelOffset = 0;
        int len = 0;
        if ((data[start] & 1) != 0) {
            data[start] = (byte) (data[start] & (-2));
        } else {
            // The parent reference, when present, always starts right after the flag byte.
            int pos = start + 1;
            oldRelOffset = pos;
            assert oldRelOffset < offset_of_end;
            len = packedLongLen(data, oldRelOffset);
        }
        long newRel;
        if (n == null) {
            newRel = 0;
        } else {
            long eid = n.getPageAndSlot();
            // A difference of zero would mean the node is its own parent, which the assertion
            // rejects.
            long relDiff = eid - getPageAndSlot();
            assert relDiff != 0 : relDiff;
            // Adjacent parent: setting flag 1 and removing the old packed bytes leaves the
            // reference implied, so later field offsets shift left by len.
            if (relDiff == -1) {
                data[start] = (byte) (data[start] | 1);
                if (len != 0) {
                    shrinkObject(data, s, oldRelOffset, len);
                    return;
                }
                return;
            }
            // getAbsDiff produces the stored form of the difference, which readParentRef turns
            // back with getRelDiff.
            newRel = getAbsDiff(relDiff);
        }
        // When no parent bytes existed, the new reference is inserted directly after the flag
        // byte.
        if (oldRelOffset == 0) {
            oldRelOffset = start + 1;
        }
        int nlen = packedLongLen(newRel);
        // Example: an old 3-byte reference replaced by a 1-byte one shrinks the record by 2 at the
        // reference's start; equal lengths need no resize and are overwritten in place.
        if (nlen < len) {
            shrinkObject(data, s, oldRelOffset, len - nlen);
        } else {
            // When enlarge returns true, the cached page, buffer, slot and start are no longer
            // valid, so they are read again and the moved-object marker is followed again before
            // writing.
            if (nlen > len && enlarge(data, s, oldRelOffset, nlen - len)) {
                // The insert point is kept as a distance from the record start, so it can be
                // rebased onto the new start; for example, 1 stays 1 after the move.
                int diff = oldRelOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                s = getSlot();
                offset = getOffset(data, s);
                start = Page.readUnsignedShort(data, offset);
                offset_of_end = Page.readUnsignedShort(data, offset - 2);
                if (offset_of_end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    page = getPageFromPS(dest);
                    data = page.getDataReadWrite();
                    s = getSlotFromPS(dest);
                    assert s < Page.readUnsignedShort(data, 27) : s;
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    offset_of_end = Page.readUnsignedShort(data, offset - 2);
                    assert offset_of_end > start;
                }
                oldRelOffset = start + diff;
            }
        }
        // Writes the packed value over the space that was sized exactly to packedLongLen(newRel)
        // above.
        packLong(data, oldRelOffset, newRel);
    }

    @Override
    void setParentNode(DomNode parentNode) {
        checkWriteAuthority();
        writeParentRef(parentNode);
    }

    /**
     * Returns the next sibling: null when flag 8 is set, the adjacent following object when flag 4
     * is set, otherwise the object at the decoded relative difference.
     */
    private DomNode readNextSiblingRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        // flag 8: no next sibling; flag 4: the next sibling is the directly following object
        if ((data[start] & 8) != 0) {
            return null;
        }
        long relDiff;
        if ((data[start] & 4) != 0) {
            relDiff = 1;
        } else {
            int pos = start + 1;
            // The next reference follows the parent reference, whose bytes are skipped only when
            // flag 1 shows they are stored.
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            assert pos < offset_of_end;
            long encRel = unpackLong(data, pos);
            relDiff = getRelDiff(encRel);
        }
        // Example: id 1000 with a decoded difference of -3 gives a next sibling at 997.
        long nextId = getPageAndSlot() + relDiff;
        Page nextPage = getPageFromPS(nextId);
        int nextSlot = getSlotFromPS(nextId);
        return DomNode.newDomNode(nextPage, nextSlot);
    }

    @Override
    DomNode getNextSibling() {
        checkReadAuthority();
        return readNextSiblingRef();
    }

    private DomNode readNextSiblingRefUnchecked() {
        return readNextSiblingRef();
    }

    /**
     * Rewrites the next-sibling reference in place and resizes the record by the change in packed
     * length. Null becomes flag 8 and an adjacent following object becomes flag 4, and neither
     * stores bytes. Bits 8 and 4 are cleared first, so exactly one form is recorded afterwards.
     */
    private void writeNextSiblingRef(DomNode n) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadWrite();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int oldRelOffset = 0;
        int len = 0;
        // A record with flag 8 or 4 holds no next-sibling bytes, so len stays 0 and the new value,
        // if it needs bytes, is inserted.
        if ((data[start] & 8) != 0) {
            data[start] = (byte) (data[start] & (-9));
        } else if ((data[start] & 4) != 0) {
            data[start] = (byte) (data[start] & (-5));
        } else {
            int pos = start + 1;
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            oldRelOffset = pos;
            assert oldRelOffset < offset_of_end;
            len = packedLongLen(data, oldRelOffset);
        }
        // Clearing the sibling: bit 8 marks it absent and any old packed bytes are cut out, so the
        // previous reference and the content shift left.
        if (n == null) {
            data[start] = (byte) (data[start] | 8);
            if (len != 0) {
                shrinkObject(data, s, oldRelOffset, len);
                return;
            }
            return;
        }
        long eid = n.getPageAndSlot();
        long relDiff = eid - getPageAndSlot();
        assert relDiff != 0 : relDiff;
        // A sibling at id plus one is implied by bit 4, so it costs no bytes; for example, 1000
        // followed by 1001.
        if (relDiff == 1) {
            data[start] = (byte) (data[start] | 4);
            if (len != 0) {
                shrinkObject(data, s, oldRelOffset, len);
                return;
            }
            return;
        }
        long newRel = getAbsDiff(relDiff);
        // The insertion point is recomputed after the parent reference, because no next bytes
        // existed to locate.
        if (oldRelOffset == 0) {
            int pos = start + 1;
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            oldRelOffset = pos;
        }
        int nlen = packedLongLen(newRel);
        if (nlen < len) {
            shrinkObject(data, s, oldRelOffset, len - nlen);
        } else {
            // As in writeParentRef, when enlarge returns true the location is re-resolved and the
            // insertion point is rebased by its distance from start.
            if (nlen > len && enlarge(data, s, oldRelOffset, nlen - len)) {
                int diff = oldRelOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                s = getSlot();
                offset = getOffset(data, s);
                start = Page.readUnsignedShort(data, offset);
                offset_of_end = Page.readUnsignedShort(data, offset - 2);
                if (offset_of_end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    page = getPageFromPS(dest);
                    data = page.getDataReadWrite();
                    s = getSlotFromPS(dest);
                    assert s < Page.readUnsignedShort(data, 27) : s;
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    offset_of_end = Page.readUnsignedShort(data, offset - 2);
                    assert offset_of_end > start;
                }
                oldRelOffset = start + diff;
            }
        }
        packLong(data, oldRelOffset, newRel);
    }

    @Override
    void setNextSibling(DomNode n) {
        checkWriteAuthority();
        writeNextSiblingRef(n);
    }

    /**
     * Returns the previous sibling, or null when flag 2 is set. There is no adjacency shortcut, so
     * a present reference is always stored as packed bytes.
     */
    private DomNode readPreviousSiblingRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        // flag 2: no previous sibling
        if ((data[start] & 2) != 0) {
            return null;
        }
        // Skips the parent bytes (present when flag 1 is clear) and the next bytes (present when
        // neither 8 nor 4 is set) to reach the previous reference.
        int pos = start + 1;
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert pos < offset_of_end;
        long encRel = unpackLong(data, pos);
        long relDiff = getRelDiff(encRel);
        long prevId = getPageAndSlot() + relDiff;
        Page prevPage = getPageFromPS(prevId);
        int prevSlot = getSlotFromPS(prevId);
        return DomNode.newDomNode(prevPage, prevSlot);
    }

    @Override
    DomNode getPreviousSibling() {
        checkReadAuthority();
        return readPreviousSiblingRef();
    }

    private DomNode readPreviousSiblingRefUnchecked() {
        return readPreviousSiblingRef();
    }

    /**
     * Rewrites the previous-sibling reference and resizes the record. Null becomes flag 2 with no
     * bytes; any other node is stored as a packed difference, even an adjacent one.
     */
    private void writePreviousSiblingRef(DomNode n) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadWrite();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int oldRelOffset = 0;
        int len = 0;
        // Flag 2 means no bytes are stored; it is cleared here and set again below only for a null
        // argument.
        if ((data[start] & 2) != 0) {
            data[start] = (byte) (data[start] & (-3));
        } else {
            int pos = start + 1;
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            oldRelOffset = pos;
            assert oldRelOffset < offset_of_end;
            len = packedLongLen(data, oldRelOffset);
        }
        // Removing the reference also removes its bytes, so the content that follows moves left by
        // len.
        if (n == null) {
            data[start] = (byte) (data[start] | 2);
            if (len != 0) {
                shrinkObject(data, s, oldRelOffset, len);
                return;
            }
            return;
        }
        long eid = n.getPageAndSlot();
        long relDiff = eid - getPageAndSlot();
        assert relDiff != 0 : relDiff;
        long newRel = getAbsDiff(relDiff);
        // With no previous bytes yet, the new ones go after the parent and next references, which
        // is also the current start of the content.
        if (oldRelOffset == 0) {
            int pos = start + 1;
            if ((data[start] & 1) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            oldRelOffset = pos;
        }
        int nlen = packedLongLen(newRel);
        if (nlen < len) {
            shrinkObject(data, s, oldRelOffset, len - nlen);
        } else {
            // When enlarge reports a move, the buffer and start are re-read and forwarding is
            // followed again; the saved distance from start keeps the insertion point correct.
            if (nlen > len && enlarge(data, s, oldRelOffset, nlen - len)) {
                int diff = oldRelOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                s = getSlot();
                offset = getOffset(data, s);
                start = Page.readUnsignedShort(data, offset);
                offset_of_end = Page.readUnsignedShort(data, offset - 2);
                if (offset_of_end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    page = getPageFromPS(dest);
                    data = page.getDataReadWrite();
                    s = getSlotFromPS(dest);
                    assert s < Page.readUnsignedShort(data, 27) : s;
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    offset_of_end = Page.readUnsignedShort(data, offset - 2);
                    assert offset_of_end > start;
                }
                oldRelOffset = start + diff;
            }
        }
        packLong(data, oldRelOffset, newRel);
    }

    @Override
    void setPreviousSibling(DomNode n) {
        checkWriteAuthority();
        writePreviousSiblingRef(n);
    }

    /**
     * Returns the node's full text, reading it inline or loading the big string whose id is stored
     * in place of the text.
     */
    private String readContent() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        // The content offset is found by skipping each reference that the flags say is stored; the
        // content runs to the record end.
        int pos = start + 1;
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        // Empty content is possible: contentOffset equals offset_of_end, and the inline decode
        // below then gets an empty range.
        int contentOffset = pos;
        int contentOffset_of_end = offset_of_end;
        assert contentOffset <= offset_of_end;
        assert contentOffset_of_end <= offset_of_end;
        // a leading zero byte marks the id of a separately stored string
        if (data[contentOffset] == 0 && contentOffset_of_end > contentOffset) {
            // A big-string record holds exactly the 8-byte id, which is what create and
            // writeContent store when the text exceeds half a page.
            assert contentOffset_of_end - contentOffset == 8;
            long bigStringId = getBigStringId(data, contentOffset);
            return unpackBigString(getSession(), bigStringId);
        }
        // Inline text occupies every byte from the content offset to the record end.
        return Page.decodeString(data, contentOffset, contentOffset_of_end);
    }

    @Override
    String getContent() {
        checkReadAuthority();
        return readContent();
    }

    /**
     * Returns part of the text, starting at resultOffset with resultLength characters; for a big
     * string both values are passed to unpackBigString, so the whole text does not have to be read
     * through this record.
     */
    @Override
    String getContentRange(int resultOffset, int resultLength) {
        checkReadAuthority();
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int pos = start + 1;
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert pos <= offset_of_end;
        // Same test as readContent: a leading zero byte in a non-empty content area means the area
        // holds a big-string id.
        if (data[pos] == 0 && offset_of_end > pos) {
            assert offset_of_end - pos == 8;
            long bigStringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), bigStringId, resultOffset, resultLength);
        }
        return Page.decodeSubstring(data, pos, offset_of_end, resultOffset, resultLength);
    }

    /**
     * Replaces the text. The content area is resized to the new inline length or to 8 bytes, and
     * the external big string is reused, created or deleted to match. The old id is captured
     * before any resize, because shrinking or enlarging can overwrite the bytes that hold it.
     */
    private void writeContent(String value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadWrite();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int oldLen = 0;
        int contentOffset = 0;
        long oldBigStringId = 0;
        int pos = start + 1;
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        contentOffset = pos;
        // The old content length is everything after the references; for a big string it is 8.
        int contentLen = offset_of_end - contentOffset;
        int contentStart = contentOffset;
        oldLen = contentLen;
        assert contentLen >= 0;
        assert contentStart <= offset_of_end;
        if (data[contentStart] == 0 && contentLen > 0) {
            assert contentLen == 8 : contentLen;
            oldBigStringId = getBigStringId(data, contentStart);
        }
        // The threshold is half the page size, the same rule create uses, so a given text lands in
        // the same form either way.
        int newLen = Page.encodedLength(value);
        boolean bigString = false;
        if (newLen > getPageSize() / 2) {
            bigString = true;
            newLen = 8;
        }
        // Example: 20 inline bytes replaced by 5 shrinks the area by 15; an 8-byte big-string id
        // replaced by 30 inline bytes enlarges it by 22.
        if (newLen < oldLen) {
            shrinkObject(data, s, contentOffset, oldLen - newLen);
        } else {
            // After a move, the content offset is rebased by its distance from the record start,
            // the same way the reference writers do it.
            if (newLen > oldLen && enlarge(data, s, contentOffset, newLen - oldLen)) {
                int relContentOffset = contentOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                s = getSlot();
                offset = getOffset(data, s);
                start = Page.readUnsignedShort(data, offset);
                offset_of_end = Page.readUnsignedShort(data, offset - 2);
                if (offset_of_end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    page = getPageFromPS(dest);
                    data = page.getDataReadWrite();
                    s = getSlotFromPS(dest);
                    assert s < Page.readUnsignedShort(data, 27) : s;
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    offset_of_end = Page.readUnsignedShort(data, offset - 2);
                    assert offset_of_end > start;
                }
                contentOffset = start + relContentOffset;
            }
        }
        if (bigString) {
            // When both old and new text are big strings, the area stays 8 bytes and
            // repackBigString writes the new text under the existing id, so the stored id bytes
            // need no rewrite.
            if (oldBigStringId != 0) {
                repackBigString(getSession(), getOwnerId(), oldBigStringId, value);
            } else {
                long bigStringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(page.getDataReadWrite(), contentOffset, bigStringId);
            }
        } else {
            // Going from a big string to inline text: the external string is deleted under the
            // owner id, and the buffer is fetched again before the inline write.
            if (oldBigStringId != 0) {
                deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                data = page.getDataReadWrite();
            }
            // The area was sized to Page.encodedLength(value) above, so the string fills it
            // exactly.
            Page.writeString(data, contentOffset, value);
        }
    }

    @Override
    void setContent(String data) {
        checkWriteAuthority();
        writeContent(data);
    }

    private void writeContentUnchecked(String value) {
        writeContent(value);
    }

    /**
     * Deletes the external big string this record points to, if there is one; the record's own
     * bytes are not changed.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int pos = start + 1;
        if ((data[start] & 1) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += packedLongLen(data, pos);
        }
        int contentOffset = pos;
        int contentLen = offset_of_end - contentOffset;
        assert contentOffset <= offset_of_end;
        if (data[contentOffset] == 0 && contentLen > 0) {
            assert contentLen == 8 : contentLen;
            long bigStringId = getBigStringId(data, contentOffset);
            deleteBigString(getSession(), getOwnerId(), bigStringId);
        }
    }

    /**
     * Copies no data: it flushes this node's page and returns a handle to the same page id and
     * slot as loaded through session s.
     */
    @Override
    public NodeHandle cloneObjectTo(Session s) {
        Page thisPage = getPage();
        thisPage.flush();
        Page clonePage = s.getPage(thisPage.getPageId());
        return new NodeHandle(clonePage, getSlot());
    }

    /**
     * Writes one flag byte followed by the text. Sibling and parent references are left out, since
     * they are relative ids that only hold in this store.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter out, WriteTask task) throws IOException {
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int offset_of_end = Page.readUnsignedShort(data, offset - 2);
        if (offset_of_end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long dest = data[start] == Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(dest);
            data = page.getDataReadOnly();
            s = getSlotFromPS(dest);
            assert s < Page.readUnsignedShort(data, 27) : s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            offset_of_end = Page.readUnsignedShort(data, offset - 2);
            assert offset_of_end > start;
        }
        int off = start;
        // the serialized flags carry no sibling references
        int value = data[off];
        // Forces no next sibling (set 8, clear 4), no previous sibling (set 2), and a stored
        // parent slot (clear 1); the type and read-only bits pass through. Example: 0x45 becomes
        // 0x4A.
        value |= 8;
        value &= -5;
        value |= 2;
        value &= -2;
        out.writeByte((byte) value);
        // The references are skipped by decoding each stored value and measuring its packed
        // length, using the original flags from data[start] and not the rewritten value.
        int pos = off + 1;
        if ((data[start] & 1) == 0) {
            long rel = unpackLong(data, pos);
            pos += packedLongLen(rel);
        }
        if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
            long rel = unpackLong(data, pos);
            pos += packedLongLen(rel);
        }
        if ((data[start] & 2) == 0) {
            long rel = unpackLong(data, pos);
            pos += packedLongLen(rel);
        }
        int contentLen = offset_of_end - pos;
        assert pos <= offset_of_end;
        // A big string is written out through serializeBigString, so the output carries the text
        // itself and not the local 8-byte id.
        if (data[pos] == 0 && contentLen > 0) {
            assert contentLen == 8;
            long bigStringId = getBigStringId(data, pos);
            serializeBigString(out, getSession(), bigStringId);
        } else {
            out.writeUtf8Bytes(data, pos, contentLen);
        }
        pos += contentLen;
        // serializePostProcess runs after the content, so anything it writes follows the text in
        // the stream.
        serializePostProcess(out);
        return task;
    }

    /**
     * Reads the flag byte and reserves one byte for each reference slot those flags leave stored,
     * then binds this object to the new slot and writes the text. Text that exceeds half a page
     * becomes a big string under the owner's id.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer in, DeserializeStep step) throws IOException {
        int numFlags = 1;
        byte[] flags = new byte[numFlags];
        for (int i = 0; i < numFlags; i++) {
            flags[i] = in.readByte();
        }
        Session session = in.getSession();
        // With flags produced by serializeFields (8 and 2 set, 1 clear), len is 2: the flag byte
        // plus the reserved parent byte.
        int len = 1;
        if ((flags[0] & 1) == 0) {
            len++;
        }
        if ((flags[0] & 8) == 0 && (flags[0] & 4) == 0) {
            len++;
        }
        if ((flags[0] & 2) == 0) {
            len++;
        }
        StoredObject owner = in.currentOwner();
        // The record is allocated under the page id of the deserializer's current owner, not under
        // a page id taken from the stream.
        long id = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, id);
        int slot = getSlotFromPS(id);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int off = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numFlags; i++) {
            data[off + i] = flags[i];
        }
        // The object must be bound to its new page and slot before writeContentUnchecked, because
        // that method locates the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        String value = in.readString();
        // The content area starts empty at the record end, so this write enlarges it by the text's
        // encoded length, or by 8 for a big string.
        writeContentUnchecked(value);
        deserializePostProcess(in);
        return step;
    }

    /**
     * Adds the parent and both siblings through the unchecked readers, so no read-authority check
     * is made while collecting references; a missing link comes back as null and is passed to
     * addReference as is.
     */
    @Override
    public void addAllReferences(Set<Long> referenced, Collection<StoredObject> objectsLeftToProcess) {
        DomNode parent = readParentRefUnchecked();
        addReference(referenced, objectsLeftToProcess, parent);
        DomNode nextSibling = readNextSiblingRefUnchecked();
        addReference(referenced, objectsLeftToProcess, nextSibling);
        DomNode previousSibling = readPreviousSiblingRefUnchecked();
        addReference(referenced, objectsLeftToProcess, previousSibling);
        // Runs after the three node links, so the node links are added first.
        addNonXodObjectReferences(referenced, objectsLeftToProcess);
    }
}
