/*
 * Reads and rewrites one DOM node record kept in a slot of a page: a flags byte (type in the top
 * three bits, a read-only bit 0x10 and four link bits), then up to three packed relative
 * references to the parent, next sibling and previous sibling, and finally the content string,
 * stored inline or as the 8-byte id of a separately stored big string. Every accessor first finds
 * the record through the page's slot directory and follows at most one forwarding marker. It then
 * walks past the references whose flag bits say they are stored, so the flag byte must always
 * match the bytes that follow it. Writers resize the record in place with shrinkObject or enlarge
 * and, when enlarge returns true, locate the record again before writing. Public getters and
 * setters check authority and delegate to private read and write methods, which the unchecked
 * variants, addAllReferences and deserializeFields call directly.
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
 * Internal class, not part of the public API.
 */
abstract class StoredNode3 extends DomCoreNode {

    // flag bits used with parent, previoussibling, nextsibling of nodes
    private static final int      LINK_SET           = 0x01;

    /**
     * When set, the next sibling is null and no next-sibling bytes are stored. LINK_SET (0x01) is
     * similar for the parent: when set, the parent is the object whose page-and-slot is one less
     * than this node's, and no parent bytes are stored.
     */
    private static final int      LINK_UNSET         = 0x08;

    /**
     * When set, readPrevSibling returns null and no previous-sibling bytes are stored; create sets
     * it, so a new node starts with no previous sibling.
     */
    private static final int      LINK_IMPLICIT_PREV = 0x02;

    /**
     * When set, the next sibling is the object whose page-and-slot is one more than this node's,
     * and no next-sibling bytes are stored.
     */
    private static final int      LINK_IMPLICIT_NEXT = 0x04;

    /**
     * Wraps the record already at the given slot of the page; unlike create and deserializeFields
     * it allocates nothing.
     */
    StoredNode3(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a new node record in the owner document's page and returns a StoredNode wrapping
     * it. The record starts with no next or previous sibling. The content is written inline unless
     * its encoded length exceeds half the session's page size; in that case it is stored through
     * packBigString and only its 8-byte id goes into the record.
     */
    public static StoredNode create(DomDocument owner, int type, String content) {
        Session session = owner.getSession();

        // The length is the flags byte plus one byte for the parent reference plus the content
        // area, so the content starts at offset 2; for example, a 10-byte encoded string gives a
        // 12-byte record.
        int objectLength = 1; // for flags
        // one byte for an empty parent reference; both siblings are unset
        objectLength++;

        // offset for the content
        final int contentOffset = objectLength;
        // the last part stored is the string
        boolean bigString = false;
        int strlen = 0;
        strlen = Page.encodedLength(content);
        // The threshold is strictly more than half a page: with a page size of 4096, 2048 encoded
        // bytes stay inline, while 2049 bytes switch to an 8-byte big-string id and a 10-byte
        // record.
        if (strlen > (session.getPageSize() / 2)) {
            bigString = true;
            strlen = 8;
        }
        objectLength += strlen;

        // The returned value packs page and slot together; both are split out of it below.
        long ps = allocateObject(session, owner.getPageid(), objectLength);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);

        // initialize all the new fields
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot directory entry at offset holds the record's start; the other methods read the
        // record's end from the two bytes before it.
        int start = Page.readUnsignedShort(data, offset);

        // initialize flags
        data[start] = 0;
        // Only the low three bits of type are kept, placed in bits 5 to 7; a type of 9, for
        // example, is stored as 1, giving 0x20.
        data[start] |= (type & 0x7) << 5;
        // With LINK_UNSET and LINK_IMPLICIT_PREV set and LINK_SET clear, readers skip no sibling
        // bytes but do read byte start+1 as the packed parent. create does not write that byte
        // itself, and readParent returns null only when it unpacks to 0.
        data[start] |= LINK_UNSET;
        data[start] |= LINK_IMPLICIT_PREV;

        if (bigString) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, content);
            // The buffer is fetched again after packBigString before the id is stored at the
            // content offset, the same way writeContent fetches it again after deleteBigString.
            data = page.getDataReadWrite();
            setBigStringId(data, start + contentOffset, stringId);
        } else {
            // Inline content fills the area up to the record's end; readers take that end from the
            // slot directory, not from a stored length.
            Page.writeString(data, start + contentOffset, content);
        }
        
        return new StoredNode(page, slot);
    }

    /**
     * The owning document is the object at slot 0 of the page named by getOwnerId.
     */
    @Override
    DomDocument getOwnerDocument() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        int slot = 0;
        return DomDocument.newDomDocument(page, slot);
    }

    /**
     * Returns bit 0x10 of the flags byte, read from the forwarded record when this slot holds a
     * forwarding marker. No authority check is made.
     */
    @Override
    public boolean getReadOnly() {
        // no read authority check here: this is a property of this node only.
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // A record whose end is not past its start has no flags byte to read, so error 104 is
        // thrown with the class name, page id and slot.
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            // The byte comparison is signed, so only flag values 0x80 and 0x81 count as forwarding
            // markers. After 0x80 comes a packed relative distance, added to this node's
            // page-and-slot; 0x81 uses getForwardedOid. The target record is then located the same
            // way as this one.
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
                refps = getForwardedOid();
            }
            // Only one hop is followed: the target's first byte is used as its flags without being
            // tested for another marker.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;

        // Bit 0x10 lies between the link bits (0x01 to 0x08) and the type bits (0xE0), so it never
        // overlaps either.
        return (data[fs] & 0x10) != 0;
    }

    /**
     * Sets or clears bit 0x10 in place. The record's length never changes, so no resize or
     * relocation is needed. Like getReadOnly, it makes no authority check.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        // no write authority check here: this is a property of this node only.
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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

        int fs = start;

        // Only bit 0x10 changes, so the type bits, the link bits and every stored reference stay
        // valid.
        if (readOnly) {
            data[fs] |= 0x10;
        } else {
            data[fs] &= ~0x10;
        }
    }

    /*
     * Called from getParent() and readParentUnchecked().
     */
    private DomNode readParent() {
        // Returns the parent, or null when the stored value is 0. checkInterrupt runs before any
        // page access; the read authority check is left to the caller.
        checkInterrupt();

        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        // With LINK_SET, the parent is the object one page-and-slot before this node and no bytes
        // are stored. Otherwise a packed value follows the flags byte: 0 means no parent, and any
        // other value is decoded by getRelDiff.
        if ((data[start] & LINK_SET) != 0) {
            diff = -1;
        } else {
            int fs = start + 1;
            assert (fs) < end;
            long d = unpackLong(data, fs);
            if (d == 0) {
                return null;
            }
            diff = getRelDiff(d);
        }

        // The difference is applied to this node's own page-and-slot, not the forwarded record's.
        // For example, a node at page-and-slot P with LINK_SET set has its parent at P - 1.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority, then reads the parent.
     */
    @Override
    DomNode getParent() {
        checkReadAuthority();
        return readParent();
    }

    /**
     * Reads the parent without the read authority check; addAllReferences uses it.
     */
    private DomNode readParentUnchecked() {
        DomNode parent = readParent();
        return parent;
    }

    /*
     * Called from setParent().
     */
    private void writeParent(DomNode value) {
        // get datastart
        Page slotpage = this.getPage();
        // Stores value as the parent using the shortest encoding. Null is packed as 0. A parent at
        // page-and-slot one less than this node sets LINK_SET and removes the stored bytes. Any
        // other parent is stored as a packed getAbsDiff value right after the flags byte, after
        // the record is resized to the new packed length. No authority is checked.
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        int fs = 0;
        int oldlen = 0;
        // oldlen counts the parent bytes stored now. When LINK_SET was set there are none, so the
        // flag is cleared and fs stays 0 until the new encoding is chosen.
        if ((data[start] & LINK_SET) != 0) {
            // remove the flag and we know the length of this value.
            data[start] &= ~LINK_SET;
        } else {
            fs = start + 1;
            assert fs < end;
            oldlen = packedLongLen(data, fs);
        }

        long d;
        // A null parent leaves LINK_SET clear and stores the packed value 0, which readParent
        // turns back into null.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0 : diff;

            // The parent bytes begin at start+1, so the oldlen old bytes are removed there; for
            // example, a stored 2-byte parent reference is dropped and the record becomes 2 bytes
            // shorter.
            if (diff == -1) {
                // we've got a special, small value
                fs = start;
                data[fs] |= LINK_SET;
                // remove the number, if any
                if (oldlen != 0) {
                    shrinkObject(data, slot, fs + 1, oldlen);
                }
                return;
            } else {
                d = getAbsDiff(diff);
            }
        }
        // find offset
        if (fs == 0) {
            // fs is still 0 only when LINK_SET was set before; the new value then goes right after
            // the flags byte.
            fs = start + 1;
        }

        // The stored reference is resized at fs by the difference between the new and old packed
        // lengths; for example, replacing a 1-byte value with a 3-byte one enlarges by 2.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the record is located again from this node's slot,
            // following a forwarding marker as before, instead of using the buffer and start
            // offset read earlier.
            if (enlarge(data, slot, fs, len - oldlen)) {
                int relative = fs - start;
                // almost same as above, but now we need to get new data pointer
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // check if the object is forwarded
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        // relative diff
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // long forward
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

                // fs keeps the same distance from the flags byte as before the enlargement, so it
                // again points at the reference's bytes.
                fs = start + relative;
            }
        }
        // The space at fs now holds packedLongLen(d) bytes for the packed value.
        packLong(data, fs, d);
    }

    /**
     * Checks write authority before writing the parent.
     */
    @Override
    void setParent(DomNode value) {
        checkWriteAuthority();
        writeParent(value);
    }

    /*
     * Called from getNextSibling() and readNextSiblingUnchecked().
     */
    private DomNode readNextSibling() {
        // Returns the next sibling or null. The next reference follows the parent reference, so
        // the parent's packed length is skipped whenever parent bytes are stored.
        checkInterrupt();

        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        // LINK_UNSET is tested first, so it takes precedence if LINK_IMPLICIT_NEXT were also set.
        if ((data[start] & LINK_UNSET) != 0) {
            return null;
        }
        long diff;
        // LINK_IMPLICIT_NEXT means the sibling is the object at this node's page-and-slot plus
        // one, with no bytes stored.
        if ((data[start] & LINK_IMPLICIT_NEXT) != 0) {
            diff = 1;
        } else {
            int fs = start + 1;
            if ((data[start] & LINK_SET) == 0) {
                // skip parent value
                fs += packedLongLen(data, fs);
            }
            assert fs < end;
            long d = unpackLong(data, fs);
            diff = getRelDiff(d);
        }

        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority, then reads the next sibling.
     */
    @Override
    DomNode getNextSibling() {
        checkReadAuthority();
        return readNextSibling();
    }

    /**
     * Reads the next sibling without the read authority check, for addAllReferences.
     */
    private DomNode readNextSiblingUnchecked() {
        DomNode nextSibling = readNextSibling();
        return nextSibling;
    }

    /*
     * Called from setNextSibling().
     */
    private void writeNextSibling(DomNode value) {
        // get datastart
        Page slotpage = this.getPage();
        // Stores value as the next sibling. Null sets LINK_UNSET, and a sibling at page-and-slot
        // one more sets LINK_IMPLICIT_NEXT; both drop any stored bytes. Any other sibling is
        // stored as a packed getAbsDiff value placed after the parent reference. No authority is
        // checked.
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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

        int fs = 0;
        int oldlen = 0;
        // The encoding in use is undone first: either its flag is cleared, or fs and oldlen record
        // where the stored reference is and how long it is. The branches below then only add the
        // new encoding.
        if ((data[start] & LINK_UNSET) != 0) {
            // remove the flag and we know the length of this value.
            data[start] &= ~LINK_UNSET;
        } else if ((data[start] & LINK_IMPLICIT_NEXT) != 0) {
            data[start] &= ~LINK_IMPLICIT_NEXT;
        } else {
            fs = start + 1;
            if ((data[start] & LINK_SET) == 0) {
                // skip parent value
                fs += packedLongLen(data, fs);
            }
            assert fs < end;
            oldlen = packedLongLen(data, fs);
        }
        if (value == null) {
            data[start] |= LINK_UNSET;
            // remove the number, if any
            if (oldlen != 0) {
                shrinkObject(data, slot, fs, oldlen);
            }
            return;
        } else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0 : diff;

            // For a node at P whose next sibling is at P + 1, only the flag changes and any bytes
            // previously stored at fs are removed.
            if (diff == 1) {
                // we've got a special, small value
                data[start] |= LINK_IMPLICIT_NEXT;
                // remove the number, if any
                if (oldlen != 0) {
                    shrinkObject(data, slot, fs, oldlen);
                }
                return;
            }
            // find offset
            long d = getAbsDiff(diff);
            // fs is 0 when a flag encoding was in use. The new reference then goes after the flags
            // byte and, unless LINK_SET is set, after the packed parent.
            if (fs == 0) {
                fs = start + 1;
                if ((data[start] & LINK_SET) == 0) {
                    // skip parent value
                    fs += packedLongLen(data, fs);
                }
            }
            // The stored bytes are resized to the new packed length, for example from none to 2
            // bytes after LINK_UNSET was cleared.
            int len = packedLongLen(d);
            if (len < oldlen) {
                shrinkObject(data, slot, fs, oldlen - len);
            } else if (len > oldlen) {
                // As in writeParent, a true result from enlarge makes the code locate the record
                // again and rebuild fs from its distance to start.
                if (enlarge(data, slot, fs, len - oldlen)) {
                    int relative = fs - start;
                    // almost same as above, but now we need to get new data pointer
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // check if the object is forwarded
                    if (data[start] <= (byte) 0x81) {
                        long refps;
                        if (data[start] == (byte) 0x80) {
                            // relative diff
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            // long forward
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

                    fs = start + relative;
                }
            }
            packLong(data, fs, d);
        }
    }

    /**
     * Checks write authority before writing the next sibling.
     */
    @Override
    void setNextSibling(DomNode value) {
        checkWriteAuthority();
        writeNextSibling(value);
    }

    /*
     * Called from getPrevSibling() and readPrevSiblingUnchecked().
     */
    private DomNode readPrevSibling() {
        // Returns the previous sibling or null. Its reference is the last of the three, so both
        // the parent and next-sibling references are skipped when stored. Unlike the next sibling,
        // there is no encoding for an adjacent object.
        checkInterrupt();

        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        if ((data[start] & LINK_IMPLICIT_PREV) != 0) {
            return null;
        }

        int fs = start + 1;
        if ((data[start] & LINK_SET) == 0) {
            // skip parent value
            fs += packedLongLen(data, fs);
        }
        // A next reference is stored only when neither LINK_UNSET nor LINK_IMPLICIT_NEXT is set;
        // the same test appears wherever the record is walked.
        if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
            // skip nextsibling value
            fs += packedLongLen(data, fs);
        }
        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);

        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority, then reads the previous sibling.
     */
    @Override
    DomNode getPrevSibling() {
        checkReadAuthority();
        return readPrevSibling();
    }

    /**
     * Reads the previous sibling without the read authority check, for addAllReferences.
     */
    private DomNode readPrevSiblingUnchecked() {
        DomNode prevSibling = readPrevSibling();
        return prevSibling;
    }

    /*
     * Called from setPrevSibling().
     */
    private void writePrevSibling(DomNode value) {
        // get datastart
        Page slotpage = this.getPage();
        // Stores value as the previous sibling. Null sets LINK_IMPLICIT_PREV and drops any stored
        // bytes. Any other node, even an adjacent one, is stored as a packed getAbsDiff value
        // after the parent and next references. No authority is checked.
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        int fs = 0;
        int oldlen = 0;
        // Clearing LINK_IMPLICIT_PREV leaves fs and oldlen at 0, since no bytes were stored under
        // that flag.
        if ((data[start] & LINK_IMPLICIT_PREV) != 0) {
            // remove the flag and we know the length of this value.
            data[start] &= ~LINK_IMPLICIT_PREV;
        } else {
            fs = start + 1;
            if ((data[start] & LINK_SET) == 0) {
                // skip parent value
                fs += packedLongLen(data, fs);
            }
            if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
                // skip nextsibling value
                fs += packedLongLen(data, fs);
            }
            assert fs < end;
            oldlen = packedLongLen(data, fs);
        }
        if (value == null) {
            data[start] |= LINK_IMPLICIT_PREV;
            // remove the number, if any
            if (oldlen != 0) {
                shrinkObject(data, slot, fs, oldlen);
            }
            return;
        } else {
            // No difference has a shortcut here, so a previous sibling at P - 1 still takes a
            // packed value.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0 : diff;

            // find offset
            long d = getAbsDiff(diff);
            if (fs == 0) {
                fs = start + 1;
                if ((data[start] & LINK_SET) == 0) {
                    // skip parent value
                    fs += packedLongLen(data, fs);
                }
                if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
                    // skip nextsibling value
                    fs += packedLongLen(data, fs);
                }
            }
            // The stored bytes are grown or shrunk by len - oldlen at fs, the same way writeParent
            // does it.
            int len = packedLongLen(d);
            if (len < oldlen) {
                shrinkObject(data, slot, fs, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fs, len - oldlen)) {
                    int relative = fs - start;
                    // almost same as above, but now we need to get new data pointer
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // check if the object is forwarded
                    if (data[start] <= (byte) 0x81) {
                        long refps;
                        if (data[start] == (byte) 0x80) {
                            // relative diff
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            // long forward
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

                    fs = start + relative;
                }
            }
            // Writes the packed difference into the space prepared at fs.
            packLong(data, fs, d);
        }
    }

    /**
     * Checks write authority before writing the previous sibling.
     */
    @Override
    void setPrevSibling(DomNode value) {
        checkWriteAuthority();
        writePrevSibling(value);
    }

    /*
     * Called from getContent().
     */
    private String readContent() {
        // Returns the content string. The content area runs from after the stored references to
        // the record's end.
        checkInterrupt();

        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        // first skip the flags
        int fs = start + 1;
        // skip all references (depending on the reference-bits)
        if ((data[start] & LINK_SET) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if ((data[start] & LINK_IMPLICIT_PREV) == 0) {
            fs += packedLongLen(data, fs);
        }
        // The content has no stored length; its end is the record end from the slot directory.
        int stringend = end;

        // Now we have to read the string, big or small
        assert fs <= end;
        assert stringend <= end;

        // A non-empty content area that starts with byte 0 is read as an 8-byte big-string id; an
        // area with fs equal to end is an empty inline string.
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            // Get the long value, this should be the id of the string
            long stringId = getBigStringId(data, fs);
            // read the big string
            return unpackBigString(getSession(), stringId);
        }

        // Otherwise the bytes from fs to end are decoded as the inline string.
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Checks read authority, then reads the content.
     */
    @Override
    String getContent() {
        checkReadAuthority();
        return readContent();
    }

    /**
     * Returns the part of the content selected by resultOffset and resultLength, found the same
     * way as readContent. For a big string the range is passed to unpackBigString; for an inline
     * one, to Page.decodeSubstring.
     */
    @Override
    String getContentRange(int resultOffset, int resultLength) {
        checkReadAuthority();
        checkInterrupt();

        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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

        // first skip the flags
        int fs = start + 1;
        // skip all references (depending on the reference-bits)
        if ((data[start] & LINK_SET) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if ((data[start] & LINK_IMPLICIT_PREV) == 0) {
            fs += packedLongLen(data, fs);
        }

        // Now we have to read the string, big or small
        assert fs <= end;

        if (data[fs] == 0 && end > fs) {
            assert (end - fs == 8);
            // Get the long value, this should be the id of the string
            long stringId = getBigStringId(data, fs);
            // read the requested part of the big string
            return unpackBigString(getSession(), stringId, resultOffset, resultLength);
        }

        return Page.decodeSubstring(data, fs, end, resultOffset, resultLength);

    }

    /*
     * Called from setContent() and writeContentUnchecked().
     */
    private void writeContent(String value) {
        // get datastart
        Page slotpage = this.getPage();
        // Replaces the content in three steps. First the old content area is measured. Then the
        // record is resized to the new area's size: the encoded length, or 8 when the new value is
        // big. Only then is a big string repacked, created or deleted and the new bytes written.
        // No authority is checked.
        byte data[] = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        int fs = 0;
        int oldlen = 0;
        long wasBigString = 0;
        // first skip the flags
        fs = start + 1;
        // skip all references (depending on the reference-bits)
        if ((data[start] & LINK_SET) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if ((data[start] & LINK_IMPLICIT_PREV) == 0) {
            fs += packedLongLen(data, fs);
        }

        // Get the old length of the string
        int stringlength = end - fs;
        int stringstart = fs;
        // oldlen is the size of the whole content area, whether inline bytes or the 8-byte id.
        oldlen = stringlength;

        assert stringlength >= 0;
        assert stringstart <= end;

        // check if it was a big string
        if (data[stringstart] == 0 && stringlength > 0) {
            // wasBigString holds the old id; 0 stands for no old big string in the branches below.
            assert stringlength == 8 : stringlength;
            // It was a bigstring, get the id of it
            wasBigString = getBigStringId(data, stringstart);
        }

        // Now we have to store the string, we will have to check if the new string will also become a big string
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // This is the same rule as create, but using getPageSize(). For example, with 4096-byte
        // pages, replacing a 10-byte inline string with a 3000-byte one makes len 8, so the area
        // shrinks by 2 bytes to hold the id.
        if (len > (getPageSize() / 2)) {
            bigString = true;
            len = 8;
        }

        // Another example: an old big string (oldlen 8) replaced by 100 encoded bytes inline
        // enlarges the area by 92 at fs.
        if (len < oldlen) {
            shrinkObject(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fs, len - oldlen)) {
                int relative = fs - start;
                // almost same as above, but now we need to get new data pointer
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // check if the object is forwarded
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        // relative diff
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // long forward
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
                fs = start + relative;
            }
        }
        // If we had a bigString, repack or delete this bigstring, otherwise just replace the string
        if (bigString) {
            // Big to big keeps the 8-byte id and the area size (8 equals 8), so only the string
            // behind the id is replaced. Inline to big stores a new big string and writes its id
            // into a buffer fetched again after packBigString.
            if (wasBigString != 0) {
                // We already had a bigstring, so just replace the contents
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // It wasn't a bigstring so we will have to store this one in a bigstring container
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // store the id where the string itself would be stored
                setBigStringId(slotpage.getDataReadWrite(), fs, stringId);
            }
        } else {
            // Big to inline: the old big string is deleted and the buffer fetched again, then the
            // inline bytes are written into the area already sized for them.
            if (wasBigString != 0) {
                // It used to be a bigstring, but now it is a normal string, so we will remove the previous bigstring
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite(); // position may have changed
            }
            Page.writeString(data, fs, value);
        }
    }

    /**
     * Checks write authority before writing the content.
     */
    @Override
    void setContent(String value) {
        checkWriteAuthority();
        writeContent(value);
    }

    /**
     * Writes content without the write authority check; deserializeFields uses it to fill a
     * freshly allocated record.
     */
    private void writeContentUnchecked(String value) {
        writeContent(value);
    }

    /**
     * Deletes the big string this node's content points to, if there is one. The record itself is
     * not changed, so the 8-byte id stays in the content area afterwards.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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

        // get to the start of the string and its length
        int fs = start + 1;
        if ((data[start] & LINK_SET) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
            fs += packedLongLen(data, fs);
        }
        if ((data[start] & LINK_IMPLICIT_PREV) == 0) {
            fs += packedLongLen(data, fs);
        }
        int stringstart = fs;
        int stringlength = end - stringstart;

        // check if it was a big string
        assert stringstart <= end;
        // Same test as readContent: a non-empty area starting with byte 0 holds a big-string id.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            // It was a bigstring, get the id of it
            long stringId = getBigStringId(data, stringstart);

            // remove the bigstring
            deleteBigString(getSession(), getOwnerId(), stringId);

        }

    }

    /**
     * This method clones the StoredNode to the given session.
     */
    @Override
    public StoredNode cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The page is flushed before the other session looks up the same page id. The result wraps
        // that session's page at the same slot; no record bytes are copied here.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new StoredNode(clonePage, getSlot());
    }

    /**
     * Writes one flags byte followed by the content. The written flags keep the type and read-only
     * bits but mark both siblings as null and the parent as stored, so the written node carries no
     * links; the stored references are only skipped. Inline content is written as its raw bytes
     * with writeUtf8Bytes, and big content through serializeBigString.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        // get datastart
        Page slotpage = this.getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // check if the object is forwarded
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                // relative diff
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // long forward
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
        int fs = start;
        // f is the sign-extended int of the flags byte, and the later cast keeps its low eight
        // bits. For example, stored flags 0x25 (type 1, LINK_SET, LINK_IMPLICIT_NEXT) become 0x2D,
        // then 0x29, then 0x2B and finally 0x2A, which is written.
        int f = data[fs];

        // the next sibling is written as unset
        f |= LINK_UNSET;
        f &= ~LINK_IMPLICIT_NEXT;

        // the previous sibling is written as unset, the parent as a stored reference
        f |= LINK_IMPLICIT_PREV;
        f &= ~LINK_SET;

        serializer.writeByte((byte)f);

        // skip all references (depending on the reference-bits)
        fs++;
        // The references are skipped according to the stored flags in data[start], not the
        // rewritten f.
        if ((data[start] & LINK_SET) == 0) {
            long d = unpackLong(data, fs);
            fs += packedLongLen(d);
        }
        if (((data[start] & LINK_UNSET) == 0) && ((data[start] & LINK_IMPLICIT_NEXT) == 0)) {
            long d = unpackLong(data, fs);
            fs += packedLongLen(d);
        }
        if ((data[start] & LINK_IMPLICIT_PREV) == 0) {
            long d = unpackLong(data, fs);
            fs += packedLongLen(d);
        }

        // Now get the content of the string, big or small
        int len = end - fs;
        assert fs <= end;

        // As in readContent, a non-empty area starting with byte 0 is a big-string id; len is then
        // 8.
        if (data[fs] == 0 && len > 0) {
            assert len == 8;
            // Get the long value, this should be the id of the string
            long stringId = getBigStringId(data, fs);

            serializeBigString(serializer, getSession(), stringId);

        } else {
            // If not big, write the string
            serializer.writeUtf8Bytes(data, fs, len);

        }
        fs += len;
        // serializePostProcess runs after the content is written; the stack is returned unchanged.
        serializePostProcess(serializer);
        return stack;
    }

    /**
     * Reads the flags byte, then allocates a record in the current owner's page with one byte for
     * each reference the flags say is stored. It copies the flags in, binds this object to the new
     * slot, and then writes the content read from the stream through writeContentUnchecked, which
     * grows the record to fit it.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        Session session = deserializer.getSession();
        // For flags produced by serializeFields, only the parent counts (LINK_SET clear,
        // LINK_UNSET and LINK_IMPLICIT_PREV set), so len is 2, the size create uses before
        // content.
        int len = 1; // flags

        if ((flags[0] & LINK_SET) == 0) {
            ++len;
        }
        if (((flags[0] & LINK_UNSET) == 0) && ((flags[0] & LINK_IMPLICIT_NEXT) == 0)) {
            ++len;
        }
        if ((flags[0] & LINK_IMPLICIT_PREV) == 0) {
            ++len;
        }
        StoredObject owner = deserializer.currentOwner();
        // The new record is placed in the page of the object the deserializer currently reports as
        // owner.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);

        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // First we set all the flags, then the content.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // The page and slot must be bound before writeContentUnchecked, which locates the record
        // through this object's getPage and getSlot.
        setPageAndSlot(page, slot);

        String value = deserializer.readString();
        // The allocation reserved nothing for content, so writeContent grows the record from the
        // area after the reference bytes to the new area's size, or to 8 bytes for a big string.
        writeContentUnchecked(value);

        // deserializePostProcess runs after the content is in place; the stack is returned
        // unchanged.
        deserializePostProcess(deserializer);

        return stack;
    }

    /**
     * Add all the objects referenced by this object to the given collection.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Reads the parent and both siblings without authority checks, though still with
        // checkInterrupt. Each one, null included, is passed to addReference, and then
        // addNonXodObjectReferences adds the remaining references.
        DomNode object = readParentUnchecked();
        addReference(seen, objectsToProcess, object);
        // read the next and previous sibling without authority checks.
        DomNode object1 = readNextSiblingUnchecked();
        addReference(seen, objectsToProcess, object1);
        DomNode object2 = readPrevSiblingUnchecked();
        addReference(seen, objectsToProcess, object2);

        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
