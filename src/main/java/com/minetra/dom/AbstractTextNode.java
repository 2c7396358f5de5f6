/*
 * Stores a DOM text node as one variable-length record in a page slot, and reads and writes its
 * fields in place. The record is a flag byte, then up to three packed relative links (next
 * sibling, previous sibling, parent) whose presence the flag bits decide, then the content running
 * to the record's end. The content is held inline, or as an 8-byte big-string id when it is over
 * half a page. Each accessor of the flag byte or fields first resolves the slot's start and end,
 * following a forwarding marker to the record that holds the data, then walks the flag-controlled
 * fields in that fixed order. Setters grow or shrink the record by the change in a field's width
 * and resolve the record again when enlarging reports a move. Public getters and setters check
 * read or write authority and delegate to private loaders and storers, which the reference walk
 * and deserialization call directly.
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
 * Abstract base whose record-level accessors back TextNode; every factory below builds TextNode
 * instances.
 */
abstract class AbstractTextNode extends DomText  {

/**
 * Binds to an existing record by page and slot with no version context, so nodes and documents
 * loaded from here are unversioned too.
 */
AbstractTextNode(Page slotpage, int i)
{ super(slotpage, i); }

/**
 * Binds with a version context; each loader below passes it on to the node or document it loads.
 */
AbstractTextNode(Page slotpage, int slot, VersionContext versionContext)
{ super(slotpage, slot, versionContext); }

/**
 * Wraps an existing slot without a version context; cloneToSession uses this when the node has
 * none.
 */
public static TextNode fromSlot(Page slotpage, int i) {
    return new TextNode(slotpage, i);
}

/**
 * Builds the same unversioned TextNode as fromSlot for the given page and slot.
 */
public static TextNode fromSlotTyped(Page slotpage, int i, int type) {
    return new TextNode(slotpage, i);
}

/**
 * Wraps an existing slot with a version context, as cloneToSession does for versioned nodes.
 */
public static TextNode fromSlotVersioned(Page slotpage, int i, VersionContext versionContext) {
    return new TextNode(slotpage, i, versionContext);
}

/**
 * Allocates a new text record near the owner document and writes its flag byte and content. The
 * new node has no previous sibling and no parent and keeps a one-byte next-sibling field. type
 * keeps only its two low bits, and notElementContentWhitespace sets the flag bit of value 1 that
 * hasNonWhitespace reads. The result is versioned when the owner has a version context.
 */
public static TextNode create(DomDocument owner, int type, boolean notElementContentWhitespace, String content) {
    Session session = owner.getSession();
    boolean bigContent = false;
    // The encoded byte length of content decides between inline and out-of-line storage.
    int lengthContent = Page.encodedLength(content);
    // Content larger than half a page is stored out of line as a big string id
    if (lengthContent > session.getPageSize() / 2) {
        bigContent = true;
        lengthContent = 8;
    }
    // Two bytes come before the content: the flag byte and the next-sibling field. Flags 0x10 and
    // 4 below mark the previous sibling and the parent as absent, so those fields take no space.
    // Example: 10 bytes of inline content give a 12-byte record.
    int len = 2 + lengthContent;
    // Allocation is requested near the owner's page id; the packed result holds both page and
    // slot, which the two calls below split apart.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    // The slot directory entry gives the record's start offset, where the flag byte lives.
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The flag byte is rebuilt from zero. Example: type 2 with notElementContentWhitespace true
    // gives 0x80 | 0x10 | 4 | 1 = 0x95. Because 0x10 and 4 are set here, the byte can never equal
    // 0x80 or 0x81, the forwarding markers tested by every accessor.
    data[start] = 0;
    data[start] |= (type & 3) << 6;
    data[start] |= (notElementContentWhitespace ? 1 : 0) << 0;
    data[start] |= 0x10;
    data[start] |= 4;
    // Content starts at start + 2, after the flag byte and the next-sibling byte.
    if (bigContent) {
        long ownerId = owner.getPageid();
        // The page buffer is fetched again after packBigString, which goes through the session,
        // and only then is the 8-byte id written at start + 2.
        long stringId = packBigString(session, ownerId, content);
        data = page.getDataReadWrite();
        setBigStringId(data, start + 2, stringId);
    } else {
        Page.writeString(data, start + 2, content);
    }
    if (owner.getVersionContext() != null)
        return new TextNode(page, slot, owner.getVersionContext());
    else
        return new TextNode(page, slot);
}

@Override
DomDocument getOwnerDocument() {
    // The owner is loaded by id, and its document record is taken as slot 0 of that page,
    // versioned when this node is.
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    if (getVersionContext() != null)
        return DomDocument.loadDocumentVersioned(page, 0, getVersionContext());
    else
        return DomDocument.newDomDocument(page, 0);
}

private static int getLeadingSize(byte[] data, int start) {
    return 0;
}

/**
 * Returns false, so every layout test of the form hasInlineHeader(...) || flag comes down to the
 * flag bit alone.
 */
private static boolean hasInlineHeader(byte[] data, int start) {
    return false;
}

private boolean needsReload() {
    return false;
}

/**
 * The header is just the flag byte, so the first link field, when present, starts at start + 1.
 */
private static int getHeaderSize(byte[] data, int start) {
    return 1;
}

@Override
public boolean getReadOnly() {
    // Resolves the record, following any forwarding marker, and reports flag bit 0x20 of the
    // record that holds the data.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // An empty or inverted range means the slot holds no record; the exception carries the class
    // name, page id and slot.
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // A flag byte of -128 or -127 marks a record forwarded to another slot
    if (data[start] <= -127) {
        // For -128 a packed relative diff follows the flag byte and is added to this node's
        // page-and-slot; for -127 the target comes from getForwardedOid. Example: a node at 5000
        // whose diff decodes to 3 resolves to 5003.
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        // start and end are re-read on the target page, so all later offsets refer to the
        // forwarded record.
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    int pos = start;
    return (data[pos] & 0x20) != 0;
}

@Override
public void setReadOnly(boolean value) {
    // Sets or clears bit 0x20 on the resolved record; only the flag byte changes, so the record
    // size stays the same.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        // The forwarded page is also opened for writing, since the flag change lands there and not
        // in the forwarding stub.
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    if (needsReload()) {
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
    }
    int pos = start;
    if (value)
        data[pos] |= 0x20;
    else
        data[pos] &= ~0x20;
}

@Override
boolean hasNonWhitespace() {
    // Reads the flag bit of value 1, the notElementContentWhitespace bit written by create, from
    // the resolved record.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    int pos = start;
    return (data[pos] & 1) != 0;
}

@Override
void setIgnorableFlag(boolean nonws) {
    // nonws true sets the low flag bit, which hasNonWhitespace then reports as true; the record
    // length does not change.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    if (needsReload()) {
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
    }
    int pos = start;
    if (nonws)
        data[pos] |= 1;
    else
        data[pos] &= ~1;
}

private DomNode loadNextSibling() {
    // checkInterrupt runs before any page is read. The next-sibling link is either the adjacency
    // flag (value 2) or a packed relative diff right after the flag byte, where a packed 0 means
    // no sibling.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
    // Flag bit 2 means the node sits directly before this one, so no field is stored
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0) {
        int pos = start;
        // The field sits immediately after the one-byte header.
        pos += getHeaderSize(data, start);
        assert pos < end;
        long packed = unpackLong(data, pos);
        // A packed 0 is how storeNextSibling records a null sibling.
        if (packed == 0L)
            return null;
        diff = getRelDiff(packed);
    } else {
        diff = -1;
    }
    // Links are relative: the target is this node's page-and-slot plus diff. Example: a node at
    // 1000 with diff 5 loads 1005, and the flag case with diff -1 loads 999.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    // The loaded sibling shares this node's version context when there is one.
    if (getVersionContext() != null)
        return DomNode.loadNodeVersioned(idpage, idslot, getVersionContext());
    else
        return DomNode.newDomNode(idpage, idslot);
}

@Override
DomNode getNextSibling() {
    // Read authority is checked here; internal callers use getNextSiblingInternal to skip the
    // check.
    checkReadAuthority();
    return loadNextSibling();
}

private DomNode getNextSiblingInternal() {
    // Used by addAllReferences, which walks links without an authority check.
    return loadNextSibling();
}

/**
 * Rewrites the next-sibling link in place using the smallest encoding: flag 2 with no field when
 * value sits one page-and-slot before this node, otherwise a packed field whose width may change,
 * with a packed 0 for null.
 */
private void storeNextSibling(DomNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
    int fieldPos = 0;
    // When the field exists, its position and current packed width are kept so the record can be
    // resized by the difference.
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
    } else {
        if (needsReload()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }
        // The adjacency flag is cleared up front and set again below only if the new target is
        // again one slot before; otherwise a field is inserted at fieldPos.
        data[start] &= ~2;
    }
    long packed;
    // null keeps an explicit field holding 0 rather than a flag, matching the zero test in
    // loadNextSibling.
    if (value == null) {
        packed = 0L;
    } else {
        // diff is the target minus this node, the inverse of the addition in loadNextSibling; 0
        // would point at the node itself and is asserted out.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        // Adjacent case: the flag is set and the old field bytes are dropped entirely, so a 3-byte
        // field shrinks the record by 3.
        if (diff == -1) {
            int pos = start;
            data[pos] |= 2;
            if (oldlen != 0)
                shrinkObject(data, slot, fieldPos, oldlen);
            return;
        }
        packed = getAbsDiff(diff);
    }
    // An absent field is inserted right after the header.
    if (fieldPos == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        fieldPos = pos;
    }
    // The record is resized by the width change only. Example: an old 1-byte field and a value
    // needing 3 bytes enlarge the record by 2 at fieldPos, while a value needing 1 byte leaves the
    // size as it is.
    int len = packedLongLen(packed);
    if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
        // When enlarge returns true, the record is resolved again from scratch and fieldPos is
        // rebuilt from its offset relative to start, so the write below lands in the record's
        // current location.
        if (enlarge(data, slot, fieldPos, len - oldlen)) {
            int relative = fieldPos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
    }
    // Written last, after every resize, so the bytes go to the field's final position.
    packLong(data, fieldPos, packed);
}

@Override
void setNextSibling(DomNode value) {
    // Write authority is checked before the record is touched.
    checkWriteAuthority();
    storeNextSibling(value);
}

private void storeNextSiblingUnchecked(DomNode value) {
    // Same store as setNextSibling, without the authority check.
    storeNextSibling(value);
}

private DomNode loadPreviousSibling() {
    // The previous-sibling link has three states: flag 0x10 for none, flag 8 for the object at
    // this node's page-and-slot plus 1, or a packed relative diff stored after the next-sibling
    // field.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    if (hasInlineHeader(data, start) || (data[start] & 0x10) != 0)
        return null;
    long diff;
    if (!hasInlineHeader(data, start) && (data[start] & 8) == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        // The next-sibling field, when present, comes before this one, so its packed width is
        // skipped first.
        if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
            pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        diff = getRelDiff(packed);
    } else {
        // Example: a node at 1000 with flag 8 resolves to 1001.
        diff = 1;
    }
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    if (getVersionContext() != null)
        return DomNode.loadNodeVersioned(idpage, idslot, getVersionContext());
    else
        return DomNode.newDomNode(idpage, idslot);
}

@Override
DomNode getPreviousSibling() {
    // Read authority is checked here; getPreviousSiblingInternal skips it.
    checkReadAuthority();
    return loadPreviousSibling();
}

private DomNode getPreviousSiblingInternal() {
    return loadPreviousSibling();
}

/**
 * Rewrites the previous-sibling link. null sets flag 0x10 and a target at page-and-slot plus 1
 * sets flag 8, both with no field; any other target gets a packed field placed after the
 * next-sibling field.
 */
private void storePreviousSibling(DomNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
    int fieldPos = 0;
    // The flag or field found is cleared or measured first, before the new state is chosen below.
    if (hasInlineHeader(data, start) || (data[start] & 0x10) != 0) {
        if (needsReload()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }
        data[start] &= ~0x10;
    } else if (!hasInlineHeader(data, start) && (data[start] & 8) == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
            pos += packedLongLen(data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
    } else {
        if (needsReload()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }
        data[start] &= ~8;
    }
    // null: the none flag is set and the old field bytes, if any, are removed.
    if (value == null) {
        int pos = start;
        data[pos] |= 0x10;
        if (oldlen != 0)
            shrinkObject(data, slot, fieldPos, oldlen);
        return;
    }
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0L : diff;
    // Adjacent case, for example this node at 1000 and value at 1001: only flag 8 is set and any
    // old field is removed.
    if (diff == 1) {
        int pos = start;
        data[pos] |= 8;
        if (oldlen != 0)
            shrinkObject(data, slot, fieldPos, oldlen);
        return;
    }
    long packed = getAbsDiff(diff);
    // An absent field is inserted after the header and any next-sibling field.
    if (fieldPos == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
            pos += packedLongLen(data, pos);
        fieldPos = pos;
    }
    // Resized by the width change as in storeNextSibling, with the same re-resolution when enlarge
    // reports a move.
    int len = packedLongLen(packed);
    if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
        if (enlarge(data, slot, fieldPos, len - oldlen)) {
            int relative = fieldPos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
    }
    packLong(data, fieldPos, packed);
}

@Override
void setPreviousSibling(DomNode value) {
    // Write authority is checked before the link is stored.
    checkWriteAuthority();
    storePreviousSibling(value);
}

private void storePreviousSiblingUnchecked(DomNode value) {
    // Same store as setPreviousSibling, without the authority check.
    storePreviousSibling(value);
}

private DomNode loadParent() {
    // The parent link is either absent (flag 4) or a packed relative diff after both sibling
    // fields; unlike the siblings it has no adjacency shortcut.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    if (hasInlineHeader(data, start) || (data[start] & 4) != 0)
        return null;
    int pos = start;
    pos += getHeaderSize(data, start);
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
        pos += packedLongLen(data, pos);
    // The previous-sibling field exists only when neither 0x10 nor 8 is set.
    if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
        pos += packedLongLen(data, pos);
    assert pos < end;
    long packed = unpackLong(data, pos);
    long diff = getRelDiff(packed);
    // Example: a node at 1000 whose field decodes to -40 has its parent at 960.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    if (getVersionContext() != null)
        return DomNode.loadNodeVersioned(idpage, idslot, getVersionContext());
    else
        return DomNode.newDomNode(idpage, idslot);
}

@Override
DomNode getParent() {
    // Read authority is checked here; getParentInternal skips it.
    checkReadAuthority();
    return loadParent();
}

private DomNode getParentInternal() {
    return loadParent();
}

/**
 * Rewrites the parent link: null sets flag 4 and removes the field, and any other value gets a
 * packed field after both sibling fields, resized to its new width.
 */
private void storeParent(DomNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
    int fieldPos = 0;
    if (!hasInlineHeader(data, start) && (data[start] & 4) == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
            pos += packedLongLen(data, pos);
        if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
            pos += packedLongLen(data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
    } else {
        if (needsReload()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }
        // The absent flag is cleared because a field will be inserted, unless value is null, which
        // sets the flag again below.
        data[start] &= ~4;
    }
    if (value == null) {
        int pos = start;
        data[pos] |= 4;
        if (oldlen != 0)
            shrinkObject(data, slot, fieldPos, oldlen);
        return;
    }
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0L : diff;
    // Even a target one slot away is stored as a field, since the parent has no adjacency flag.
    long packed = getAbsDiff(diff);
    if (fieldPos == 0) {
        int pos = start;
        pos += getHeaderSize(data, start);
        if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
            pos += packedLongLen(data, pos);
        if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
            pos += packedLongLen(data, pos);
        fieldPos = pos;
    }
    int len = packedLongLen(packed);
    if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
        if (enlarge(data, slot, fieldPos, len - oldlen)) {
            int relative = fieldPos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
    }
    packLong(data, fieldPos, packed);
}

@Override
void setParent(DomNode value) {
    // Write authority is checked before the parent link is stored.
    checkWriteAuthority();
    storeParent(value);
}

private void storeParentUnchecked(DomNode value) {
    // Same store as setParent, without the authority check.
    storeParent(value);
}

private String loadContent() {
    // Content occupies everything from the end of the last link field to the record's end, so its
    // length is never stored. It is read inline or fetched by big-string id.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    int pos = start;
    pos += getHeaderSize(data, start);
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
        pos += packedLongLen(data, pos);
    // All three link fields are skipped in their fixed order: next, previous, parent.
    if (!hasInlineHeader(data, start) && (data[start] & 4) == 0)
        pos += packedLongLen(data, pos);
    int stringend = end;
    assert pos <= end;
    assert stringend <= end;
    // A leading zero byte marks an out-of-line big string id
    if (data[pos] == 0 && stringend > pos) {
        // An out-of-line string is exactly its 8-byte id, as written by create and storeContent.
        assert stringend - pos == 8;
        long stringId = getBigStringId(data, pos);
        return unpackBigString(getSession(), stringId);
    } else {
        // Inline text is decoded from the bytes between pos and the record's end.
        return Page.decodeString(data, pos, stringend);
    }
}

@Override
String getContent() {
    // Read authority is checked here; getContentInternal skips it.
    checkReadAuthority();
    return loadContent();
}

private String getContentInternal() {
    return loadContent();
}

@Override
String getContentRange(int resultOffset, int resultLength) {
    checkReadAuthority();
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    int pos = start;
    pos += getHeaderSize(data, start);
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 4) == 0)
        pos += packedLongLen(data, pos);
    assert pos <= end;
    if (data[pos] == 0 && end > pos) {
        assert end - pos == 8;
        long stringId = getBigStringId(data, pos);
        return unpackBigString(getSession(), stringId, resultOffset, resultLength);
    } else {
        return Page.decodeSubstring(data, pos, end, resultOffset, resultLength);
    }
}

/**
 * Replaces the content in place. The old field is measured, the record is resized to the new
 * encoded length (8 when the text goes out of line), and the big string is created, rewritten or
 * deleted to match.
 */
private void storeContent(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    long wasBigString = 0L;
    int pos = start;
    pos += getHeaderSize(data, start);
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 4) == 0)
        pos += packedLongLen(data, pos);
    // The content field starts after the link fields and runs to end, so its old length is end -
    // fieldPos.
    int fieldPos = pos;
    int stringlength = end - fieldPos;
    int stringstart = fieldPos;
    int oldlen = stringlength;
    assert stringlength >= 0;
    assert stringstart <= end;
    // A leading zero byte in a non-empty field marks an existing big string; its id is kept for
    // reuse or deletion below.
    if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
    }
    int len = Page.encodedLength(value);
    boolean bigString = false;
    // Same half-page limit as create. Example: 4096-byte pages, a 30-byte inline field and new
    // text encoding to 3000 bytes give len 8, the record shrinks by 22, and a new big-string id is
    // written.
    if (len > getPageSize() / 2) {
        bigString = true;
        len = 8;
    }
    if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
        // If enlarge reports a move, fieldPos is rebuilt from its offset relative to the
        // re-resolved start.
        if (enlarge(data, slot, fieldPos, len - oldlen)) {
            int relative = fieldPos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
    }
    if (bigString) {
        // Big to big: the field is already 8 bytes holding the id, so the string is rewritten
        // under the same id and the record bytes are left as they are.
        if (wasBigString != 0L) {
            repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
            // Inline to big: a new big string is created under the owner, and its id is written
            // into the 8-byte field after the buffer is fetched again.
            long stringId = packBigString(getSession(), getOwnerId(), value);
            data = slotpage.getDataReadWrite();
            setBigStringId(data, fieldPos, stringId);
        }
    } else {
        // Big to inline: the old big string is deleted before the inline bytes overwrite its id.
        if (wasBigString != 0L) {
            deleteBigString(getSession(), getOwnerId(), wasBigString);
            data = slotpage.getDataReadWrite();
        }
        // After the resize the field is exactly Page.encodedLength(value) bytes long.
        Page.writeString(data, fieldPos, value);
    }
}

@Override
void setContent(String value) {
    // Write authority is checked before the content is replaced.
    checkWriteAuthority();
    storeContent(value);
}

private void setContentInternal(String value) {
    // Used by deserializeFields, which binds this object to a fresh record before storing the
    // content.
    storeContent(value);
}

@Override
protected void deleteAnyBigStrings() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    int pos = start + getHeaderSize(data, start);
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0)
        pos += packedLongLen(data, pos);
    if (!hasInlineHeader(data, start) && (data[start] & 4) == 0)
        pos += packedLongLen(data, pos);
    int stringstart = pos;
    int stringlength = end - stringstart;
    assert stringstart <= end;
    // Same marker test as loadContent: a zero first byte in a non-empty field, which must be 8
    // bytes long.
    if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
    }
}

public TextNode cloneToSession(Session session) {
    // Opens the same page id and slot in another session and keeps the version context; the
    // original page is flushed first, before the target session opens the page by that id.
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    if (getVersionContext() != null)
        return fromSlotVersioned(clonePage, getSlot(), getVersionContext());
    else
        return fromSlot(clonePage, getSlot());
}

@Override
protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
    // Writes the record as one flag byte followed by the content; the three link fields are
    // skipped and not written.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
    }
    int pos = start;
    if (!hasInlineHeader(data, start)) {
        // Link fields are not written; the flags are adjusted accordingly
        int flagByte = data[pos];
        // Resulting flags: no previous sibling (0x10 set, 8 cleared), no parent (4 set), and the
        // next sibling as an explicit field (2 cleared), which is the layout deserializeFields
        // allocates. The type, read-only and whitespace bits are kept, and with 0x10 set the byte
        // can never be a forwarding marker.
        flagByte |= 0x10;
        flagByte &= ~8;
        flagByte |= 4;
        flagByte &= ~2;
        serializer.writeByte((byte) flagByte);
        pos++;
    }
    // Link fields are skipped using the flags of the stored record, not the adjusted copy written
    // above.
    if (!hasInlineHeader(data, start) && (data[start] & 2) == 0) {
        long packed = unpackLong(data, pos);
        pos += packedLongLen(packed);
    }
    if (!hasInlineHeader(data, start) && (data[start] & 0x10) == 0 && !hasInlineHeader(data, start) && (data[start] & 8) == 0) {
        long packed = unpackLong(data, pos);
        pos += packedLongLen(packed);
    }
    if (!hasInlineHeader(data, start) && (data[start] & 4) == 0) {
        long packed = unpackLong(data, pos);
        pos += packedLongLen(packed);
    }
    int len = end - pos;
    assert pos <= end;
    // Out-of-line content is expanded through the session; inline content is copied as its raw
    // stored bytes.
    if (data[pos] == 0 && len > 0) {
        assert len == 8;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
    } else
        serializer.writeUtf8Bytes(data, pos, len);
    serializePostProcess(serializer);
    return stack;
}

@Override
protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    // Reads the flag byte and allocates a record with one byte for each link field the flags mark
    // as present. It then binds this object to that record and stores the content through
    // setContentInternal, which grows the record.
    byte[] flags = new byte[1];
    int[] bytepos = new int[1];
    byte b = deserializer.readByte();
    bytepos[0] = 0;
    flags[0] = b;
    Session session = deserializer.getSession();
    // Example: with the flags produced by serializeFields only the next-sibling test adds a byte,
    // so len is 2, the flag byte plus a one-byte next-sibling field.
    int len = 1;
    if ((flags[bytepos[0]] & 2) == 0)
        len++;
    if ((flags[bytepos[0]] & 0x10) == 0 && (flags[bytepos[0]] & 8) == 0)
        len++;
    if ((flags[bytepos[0]] & 4) == 0)
        len++;
    // The new record is allocated near the deserializer's current owner.
    StoredObject owner = deserializer.currentOwner();
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    for (int i = 0; i < 1; i++)
        data[start + i] = flags[i];
    // Binding must come before setContentInternal, which finds the record through getPage and
    // getSlot.
    setPageAndSlot(page, slot);
    // The allocation left no room for content, so storeContent enlarges the record by the encoded
    // length, or by 8 for a big string.
    String value = deserializer.readString();
    setContentInternal(value);
    deserializePostProcess(deserializer);
    return stack;
}

@Override
public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
{
    // Adds the three linked nodes (next, previous, parent) through the unchecked loaders, so the
    // walk does not depend on read authority, then any further references from
    // addNonXodObjectReferences. A missing link passes null to addReference.
    DomNode object;
    object = getNextSiblingInternal();
    addReference(seen, objectsToProcess, object);
    object = getPreviousSiblingInternal();
    addReference(seen, objectsToProcess, object);
    object = getParentInternal();
    addReference(seen, objectsToProcess, object);
    addNonXodObjectReferences(seen, objectsToProcess);
}

@Override
public StoredObject cloneObjectTo(Session targetSession)
{
    // Delegates to cloneToSession, which returns the node at the same slot in the target session.
    return cloneToSession(targetSession);
}

}
