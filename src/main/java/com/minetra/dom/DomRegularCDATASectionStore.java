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

/**
 * Record layout in the slot: one flag byte, then an optional packed parent reference, an optional
 * next-sibling reference, an optional prev-sibling reference, and the content running to the end
 * of the slot. Every accessor finds a field by skipping the stored fields before it, so this order
 * must stay fixed. Flag bits are: 0x01 parent is the id just before this one and has no field,
 * 0x02 no prev sibling, 0x04 next sibling is the id just after this one and has no field, 0x08 no
 * next sibling, 0x10 read-only, and bits 5 to 7 the node type.
 */
abstract class DomRegularCDATASectionStore extends DomCDATASection {
    DomRegularCDATASectionStore(Page page, int slot) {
        super(page, slot);
    }

    public static DomRegularCDATASection newDomRegularCDATASection(Page page, int slot) {
        return (new DomRegularCDATASection(page, slot));
    }

    public static DomRegularCDATASection newDomRegularCDATASection(Page page, int slot, int type) {
        return (new DomRegularCDATASection(page, slot));
    }

    /**
     * Allocates a record in the owner's page area and writes the flags and content. Content is
     * stored inline or, above the threshold, as an 8-byte big-string id.
     */
    public static DomRegularCDATASection createDomRegularCDATASection(DomDocument owner, int Type, String Content) {
        Session session = owner.getSession();
        int len = 1; // flags
        // The parent field gets one byte. The sibling fields get none because the flags below mark
        // both siblings absent, so content starts at offset 2.
        int offsetParentRef = len++;
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetContent = len;
        int lengthContent = 0;
        boolean bigContent = false;
        // Content: String content
        {
            lengthContent = Page.encodedLength(Content);
            // Example: with a page size of 8192, content packing to more than 4096 bytes goes to a
            // big string.
            if (lengthContent > session.getPageSize() / 2) { // Heuristic
                bigContent = true;
                lengthContent = 8;   // Length of string id is always 8
            }
            // Example: inline content packing to 10 bytes gives len = 1 + 1 + 10 = 12.
            len += lengthContent;
        }
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Only the low three bits of Type are kept. For example, Type 3 gives 0x60, and with 0x08
        // and 0x02 the flag byte becomes 0x6A.
        data[start] |= (byte) ((Type & 0x07) << 5);
        // The new node starts with no siblings. Parent bit 0x01 is clear, so the parent is read
        // from the one-byte field.
        data[start] |= 0x08;
        data[start] |= 0x02;
        // Strings
        {
            // content
            if (bigContent) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, Content);
                // fetch the page data again after packBigString
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetContent, stringId);
            } else {
                Page.writeString(data, start + offsetContent, Content);
            }
        }
        return (new DomRegularCDATASection(page, slot));
    }

    DomDocument getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        // The owner document is built from slot 0 of the owner's page.
        return (DomDocument.newDomDocument(page, 0));
    }

    public boolean getReadOnly() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The record's end offset sits in the slot directory two bytes before its start offset. If
        // end <= start the slot holds no record, which is reported as error 104.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        // A flag byte of -128 or -127 marks a forwarded record. With -128 a packed relative id
        // follows the flag byte; the other form is resolved by getForwardedOid. Only one hop is
        // followed, and the target record is asserted to be non-empty.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int flagPos = start;
        // Read-only is bit 0x10, independent of the reference flags.
        return ((data[flagPos] & 0x10) != 0);
    }

    public void setReadOnly(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int flagPos = start;
        if (value) {
            data[flagPos] |= 0x10;
        } else {
            // Only bit 0x10 is cleared; the other flags are kept.
            data[flagPos] &= (byte) (0xff - 0x10);
        }
    }

    private DomNode getParentRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        // A parent at id-1 is kept as flag 0x01 with no bytes stored.
        if ((data[start] & 0x01) != 0) {
            diff = -1L;
        } else {
            int pos = start + 1;
            assert pos < end;
            long rel = unpackLong(data, pos);
            // A stored relative value of 0 encodes a null parent. The parent has no absent flag,
            // unlike the siblings.
            if (rel == 0) {
                return (null);
            }
            diff = getRelDiff(rel);
        }
        // References are stored relative to this object's id. For example, diff -1 from id X gives
        //
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return (DomNode.newDomNode(idpage, idslot));
    }

    /**
     * Checks read authority before reading; the unprotected variant below skips that check.
     */
    DomNode getParentRef() {
        checkReadAuthority();
        return (getParentRefPrivate());
    }

    private DomNode getParentRefUnprotected() {
        return (getParentRefPrivate());
    }

    private void setParentRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int oldLength = 0;
        int fieldOffset = 0;
        // Clearing the adjacency bit leaves oldLength at 0, so a field is inserted below unless
        // the new parent is adjacent again.
        if ((data[start] & 0x01) != 0) {
            data[start] &= (byte) (0xff - 0x01);
        } else {
            int pos = start + 1;
            fieldOffset = pos;
            assert fieldOffset < end;
            oldLength = packedLongLen(data, fieldOffset);
        }
        long rel;
        if (value == null) {
            rel = 0;
        } else {
            // An assertion rules out diff 0, which would be a reference to itself.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            // For an adjacent parent, the flag is set and any old field bytes are removed, so the
            // later fields move down.
            if (diff == -1L) {
                int pos = start;
                data[pos] |= 0x01;
                if (oldLength != 0) {
                    shrinkObject(data, slot, fieldOffset, oldLength);
                }
                return;
            }
            rel = getAbsDiff(diff);
        }
        // If no field existed, it is inserted directly after the flag byte, ahead of the sibling
        // fields and the content.
        if (fieldOffset == 0) { // Used for expand
            int pos = start + 1; // Skip flag byte
            fieldOffset = pos;
        }
        // The field is resized to the exact packed length of the new value. shrinkObject and
        // enlarge shift the sibling and content bytes after it.
        int len = packedLongLen(rel);
        if (len < oldLength) {
            shrinkObject(data, slot, fieldOffset, oldLength - len);
        } else if (len > oldLength) {
            // A true result means the record was relocated, so the page, slot and forwarding are
            // resolved again. The field keeps its distance from the flag byte: a field at start+1
            // is at newStart+1 afterwards.
            if (enlarge(data, slot, fieldOffset, len - oldLength)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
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
        // The value is written only after the resize, so it cannot overwrite the bytes of the
        // following fields.
        packLong(data, fieldOffset, rel);
    }

    void setParentRef(DomNode value) {
        checkWriteAuthority();
        setParentRefPrivate(value);
    }

    private void setParentRefUnprotected(DomNode value) {
        setParentRefPrivate(value);
    }

    private DomNode getNextSiblingRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        // 0x08 is tested before 0x04, so "absent" takes priority over "adjacent".
        if ((data[start] & 0x08) != 0) {
            return (null);
        }
        long diff;
        if ((data[start] & 0x04) != 0) {
            diff = +1L;
        } else {
            int pos = start + 1;
            // The parent field is skipped unless the parent is adjacent.
            if ((data[start] & 0x01) == 0) {
                pos += packedLongLen(data, pos);
            }
            assert pos < end;
            long rel = unpackLong(data, pos);
            diff = getRelDiff(rel);
        }
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return (DomNode.newDomNode(idpage, idslot));
    }

    DomNode getNextSiblingRef() {
        checkReadAuthority();
        return (getNextSiblingRefPrivate());
    }

    private DomNode getNextSiblingRefUnprotected() {
        return (getNextSiblingRefPrivate());
    }

    private void setNextSiblingRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int oldLength = 0;
        int fieldOffset = 0;
        // Both the absent form and the adjacent form take no bytes. Clearing the flag leaves
        // oldLength at 0, so a field is inserted if one is needed.
        if ((data[start] & 0x08) != 0) {
            data[start] &= (byte) (0xff - 0x08);
        } else if ((data[start] & 0x04) != 0) {
            data[start] &= (byte) (0xff - 0x04);
        } else {
            int pos = start + 1;
            if ((data[start] & 0x01) == 0) {
                pos += packedLongLen(data, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end;
            oldLength = packedLongLen(data, fieldOffset);
        }
        // A null next sibling sets flag 0x08 and removes any stored field.
        if (value == null) {
            int pos = start;
            data[pos] |= 0x08;
            if (oldLength != 0) {
                shrinkObject(data, slot, fieldOffset, oldLength);
            }
            return;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            // A next sibling at the following id is kept as flag 0x04 only.
            if (diff == +1L) {
                int pos = start;
                data[pos] |= 0x04;
                if (oldLength != 0) {
                    shrinkObject(data, slot, fieldOffset, oldLength);
                }
                return;
            }
            long rel = getAbsDiff(diff);
            // Insertion point is after the parent field, if stored, and before the prev-sibling
            // field.
            if (fieldOffset == 0) { // Used for expand
                int pos = start + 1;
                if ((data[start] & 0x01) == 0) {
                    pos += packedLongLen(data, pos);
                }
                fieldOffset = pos;
            }
            int len = packedLongLen(rel);
            if (len < oldLength) {
                shrinkObject(data, slot, fieldOffset, oldLength - len);
            } else if (len > oldLength) {
                if (enlarge(data, slot, fieldOffset, len - oldLength)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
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
            packLong(data, fieldOffset, rel);
        }
    }

    void setNextSiblingRef(DomNode value) {
        checkWriteAuthority();
        setNextSiblingRefPrivate(value);
    }

    private void setNextSiblingRefUnprotected(DomNode value) {
        setNextSiblingRefPrivate(value);
    }

    private DomNode getPrevSiblingRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        // The prev sibling has no adjacency shortcut: it is either absent through 0x02 or a stored
        // field.
        if ((data[start] & 0x02) != 0) {
            return (null);
        }
        // The prev-sibling field comes after the parent and next-sibling fields, and each of those
        // is skipped only when it takes bytes.
        int pos = start + 1;
        if ((data[start] & 0x01) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert pos < end;
        long rel = unpackLong(data, pos);
        long diff = getRelDiff(rel);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return (DomNode.newDomNode(idpage, idslot));
    }

    DomNode getPrevSiblingRef() {
        checkReadAuthority();
        return (getPrevSiblingRefPrivate());
    }

    private DomNode getPrevSiblingRefUnprotected() {
        return (getPrevSiblingRefPrivate());
    }

    private void setPrevSiblingRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int oldLength = 0;
        int fieldOffset = 0;
        if ((data[start] & 0x02) != 0) {
            data[start] &= (byte) (0xff - 0x02);
        } else {
            int pos = start + 1;
            if ((data[start] & 0x01) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
                pos += packedLongLen(data, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end;
            oldLength = packedLongLen(data, fieldOffset);
        }
        if (value == null) {
            int pos = start;
            data[pos] |= 0x02;
            if (oldLength != 0) {
                shrinkObject(data, slot, fieldOffset, oldLength);
            }
            return;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            long rel = getAbsDiff(diff);
            if (fieldOffset == 0) { // Used for expand
                int pos = start + 1;
                if ((data[start] & 0x01) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
                    pos += packedLongLen(data, pos);
                }
                fieldOffset = pos;
            }
            int len = packedLongLen(rel);
            if (len < oldLength) {
                shrinkObject(data, slot, fieldOffset, oldLength - len);
            } else if (len > oldLength) {
                if (enlarge(data, slot, fieldOffset, len - oldLength)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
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
            packLong(data, fieldOffset, rel);
        }
    }

    void setPrevSiblingRef(DomNode value) {
        checkWriteAuthority();
        setPrevSiblingRefPrivate(value);
    }

    private void setPrevSiblingRefUnprotected(DomNode value) {
        setPrevSiblingRefPrivate(value);
    }

    private String getContentPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        // Content starts after whichever of the three reference fields are stored.
        int pos = start + 1;
        if ((data[start] & 0x01) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x02) == 0) {
            pos += packedLongLen(data, pos);
        }
        int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte with a non-empty area means the content is an 8-byte big-string id and
        // not inline packed text.
        if (data[pos] == 0 && (stringend > pos)) {
            assert (stringend - pos) == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    String getContent() {
        checkReadAuthority();
        return (getContentPrivate());
    }

    private String getContentUnprotected() {
        return (getContentPrivate());
    }

    String getContentSubstring(int resultOffset, int resultLength) {
        checkReadAuthority();
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int pos = start + 1;
        if ((data[start] & 0x01) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x02) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert pos <= end;
        if (data[pos] == 0 && (end > pos)) {
            assert (end - pos) == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId, resultOffset, resultLength);
        } else {
            return Page.decodeSubstring(data, pos, end, resultOffset, resultLength);
        }
    }

    private void setContentPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int oldLength = 0;
        int stringstart;
        int stringlength;
        int fieldOffset = 0;
        // Holds the id of the existing big string, if any, so it can be reused or deleted.
        long wasBigString = 0L;
        int pos = start + 1;
        if ((data[start] & 0x01) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x02) == 0) {
            pos += packedLongLen(data, pos);
        }
        fieldOffset = pos;
        stringlength = end - fieldOffset;
        stringstart = fieldOffset;
        oldLength = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && (stringlength > 0)) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Same threshold as at creation: content packing to more than half a page is stored as an
        // 8-byte big-string id.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;  //  Length of string id is always 8
        }
        // The content area is resized before writing. A big-string area is always 8 bytes, so big
        // to big needs no resize.
        if (len < oldLength) {
            shrinkObject(data, slot, fieldOffset, oldLength - len);
        } else if (len > oldLength) {
            if (enlarge(data, slot, fieldOffset, len - oldLength)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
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
        if (bigString) {
            // The existing big-string id is reused, so the 8-byte id in the record stays the same.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // packBigString may replace the page's data array, so the id is written into an
                // array fetched after the call.
                byte[] newdata = slotpage.getDataReadWrite();
                setBigStringId(newdata, fieldOffset, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // Switching from big to inline frees the external string first. The data array is
                // then fetched again for the same reason as above.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fieldOffset, value);
        }
    }

    void setContent(String value) {
        checkWriteAuthority();
        setContentPrivate(value);
    }

    private void setContentUnprotected(String value) {
        setContentPrivate(value);
    }

    /**
     * Only the content can hold a big string. Inline content leaves nothing to delete.
     */
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int pos = start + 1;
        if ((data[start] & 0x01) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start] & 0x02) == 0) {
            pos += packedLongLen(data, pos);
        }
        int stringstart = pos;
        int stringlength = end - stringstart;
        assert stringstart <= end;
        if (data[stringstart] == 0 && (stringlength > 0)) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Returns a clone of the given object.
     *
     * @param session the session the cloned object should live in.
     * @return a clone of <code>this</code>, in the given session.
     */
    public DomRegularCDATASection cloneObjectTo(Session session) {
        Page origPage = getPage();
        // Pending changes to the page are written first, so the other session reads its current
        // bytes. The clone keeps the same page number and slot.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DomRegularCDATASection(clonePage, getSlot());
    }

    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"));
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        {
            int pos = start;
            // The serialized flag byte keeps the type and read-only bits, marks both siblings
            // absent and makes the parent a stored field. No references are written, only the
            // content.
            int value = data[pos];
            value |= 0x08;  // no next sibling
            value &= ~0x04; // next sibling not adjacent
            value |= 0x02;  // no prev sibling
            value &= ~0x01; // parent stored as field
            serializer.writeByte((byte) value);
            pos++;
            // Skip the stored references.
            if ((data[start] & 0x01) == 0) {
                long rel = unpackLong(data, pos);
                pos += packedLongLen(rel);
            }
            if ((data[start] & 0x08) == 0 && (data[start] & 0x04) == 0) {
                long rel = unpackLong(data, pos);
                pos += packedLongLen(rel);
            }
            if ((data[start] & 0x02) == 0) {
                long rel = unpackLong(data, pos);
                pos += packedLongLen(rel);
            }
            // Content.
            int len = end - pos;
            assert pos <= end;
            // A big string is written as its text, so the reader receives it as an ordinary
            // string.
            if (data[pos] == 0 && (len > 0)) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        // Post processing.
        serializePostProcess(serializer);
        return stack;
    }

    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // One flag byte, as written by serializeFields.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        {
            Session session = deserializer.getSession();
            // One byte per stored reference field. With serialized flags only the parent field is
            // present, so len is 2; setContentUnprotected later enlarges the record for the
            // content.
            int len = 1;
            if ((flags[0] & 0x01) == 0) {
                len++; // parent
            }
            if ((flags[0] & 0x08) == 0 && (flags[0] & 0x04) == 0) {
                len++;
            }
            if ((flags[0] & 0x02) == 0) {
                len++;
            }
            StoredObject owner = deserializer.currentOwner();
            long ps = allocateObject(session, owner.getPageid(), len);
            Page page = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] data = page.getDataReadWrite();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            for (int i = 0; i < numflags; i++) {
                data[start + i] = flags[i];
            }
            // This must come before setContentUnprotected, which resolves the record through
            // getPage and getSlot.
            setPageAndSlot(page, slot);
            // Content
            {
                String value = deserializer.readString();
                // Chooses inline or big-string storage by the same half-page threshold.
                setContentUnprotected(value);
            }
        }
        // Post processing.
        deserializePostProcess(deserializer);
        return stack;
    }

    /**
     * Uses the unprotected getters, so no read-authority check is made. A null reference is passed
     * to addReference as returned.
     */
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // - parent
        {
            DomNode object = getParentRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        // - next sibling
        {
            DomNode object = getNextSiblingRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        // - prev sibling
        {
            DomNode object = getPrevSiblingRefUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
