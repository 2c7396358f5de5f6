package com.minetra.dom.storage;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * Document node whose fields are stored in a slot of a page.
 */
abstract class StoredDocument extends DomDocument {

    /**
     * Deserialization step that restores this document's permissions and then queues the steps
     * that read its name and optional child index node. The flags array is passed on unchanged to
     * the NameStep.
     */
    private class Frame extends DeserializeStep {

        private final PermissionEntry permissions;

        private final byte[] flags;

        Frame(com.minetra.core.PermissionEntry permissions, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer us, com.minetra.core.DeserializeStep stack) throws IOException {
            // Permissions are applied before any further bytes are read. A null entry leaves the
            // current permissions untouched.
            if (permissions != null) {
                StoredDocument.this.setPermissionsInternalUnprotected(permissions);
            }
            int type = us.readByte();
            // A type byte of -128 means no child index node is stored, so only the name step is
            // queued, with a null node.
            if (type == -128) {
                stack = new com.minetra.dom.storage.StoredDocument.NameStep(null, flags, stack);
            } else {
                // The node is created empty here and filled by the DeserializeObjectStep.
                ChildIndexNode node = ChildIndexNode.create(null, 0, type);
                stack = new com.minetra.dom.storage.StoredDocument.NameStep(node, flags, stack);
                // The object step is pushed last, so it sits on top of the returned stack above
                // the NameStep that receives the same node.
                stack = new com.minetra.core.DeserializeObjectStep(node, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the reference as a packed long holding the distance between the target's
     * page-and-slot and this document's own. A null value is stored as 0. The field's byte length
     * may change, so the record is shrunk or enlarged before the new value is packed in.
     */
    private void writeReference(com.minetra.dom.DocumentTypeImpl2 value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.getShort(data, offset);
        int end = Page.getShort(data, offset - 2);
        // A slot whose end does not lie beyond its start holds no record, and the call fails with
        // error 104 naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding stub rather than the record. With -128
        // the target is this document's page-and-slot plus a packed relative distance stored right
        // after the marker. With -127 it comes from getForwardedOid. All reads and writes below
        // then use the target slot.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.getShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen;
        int valuePos;
        int pos = start;
        // The walk skips the three header bytes (a marker and two flag bytes at start+1 and
        // start+2), then every field in stored order. This sequence is repeated in every accessor
        // and must match the record layout exactly, field by field. Otherwise later fields are
        // read at the wrong offset.
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // A set flag bit means the field is absent. A clear bit means a packed length followed by
        // that many bytes.
        if ((data[start + 1] & 16) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // Flags in the second flag byte (start+2) guard optional packed longs, which carry no
        // length prefix.
        if ((data[start + 2] & 32) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & -128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The reference is the first field after all flagged fields. The int and the string follow
        // it.
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);
        long absDiff;
        // 0 is reserved for null, which is why a real reference may never point at this document
        // itself (see the assert).
        if (value == null) {
            absDiff = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            absDiff = getAbsDiff(diff);
        }
        int len = packedLongLen(absDiff);
        // The record is resized before packing, because the packed encoding of the new value may
        // be shorter or longer than the old one.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            // Example: valuePos 120 with start 100 gives relative 20. If the record now starts at
            // 40, the value is written at 60.
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset);
                end = Page.getShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packLong(data, valuePos, absDiff);
    }

    /**
     * Checks write authority before writing. setReference below writes without that check.
     */
    void setReferenceChecked(com.minetra.dom.DocumentTypeImpl2 value) {
        checkWriteAuthority();
        writeReference(value);
    }

    public void setReference(com.minetra.dom.DocumentTypeImpl2 value) {
        writeReference(value);
    }

    /**
     * Reads the int stored directly after the reference field. No authority check is made here;
     * getInt adds it.
     */
    private int readInt() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.getShort(data, offset);
        int end = Page.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.getShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & -128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the reference field, which precedes the int.
        pos += packedLongLen(data, pos);
        assert pos < end;
        return unpackInt(data, pos);
    }

    int getInt() {
        checkReadAuthority();
        return readInt();
    }

    /**
     * Rewrites the int after the reference field, resizing the record when the packed length of
     * the value changes. It follows the same relocation rules as writeReference.
     */
    private void writeInt(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.getShort(data, offset);
        int end = Page.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.getShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen;
        int valuePos;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & -128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset);
                end = Page.getShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        // packInt runs only after the resize, so the new bytes fit exactly between valuePos and
        // the next field.
        packInt(data, valuePos, value);
    }

    private void storeInt(int value) {
        writeInt(value);
    }

    /**
     * Reads the string that forms the last field of the record, so it runs from its start up to
     * the slot end. The string is null when bit 8 of the second flag byte is set.
     */
    private String readString2() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.getShort(data, offset);
        int end = Page.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.getShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 2] & 8) != 0) {
            return null;
        } else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 2] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 2) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 2] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & -128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // Skips the reference and the int, which come before the string.
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            // The string has no length prefix. Its extent is whatever remains of the slot.
            int stringEnd = end;
            assert pos <= end;
            assert stringEnd <= end;
            // a zero first byte followed by data marks a reference to a separately stored big string
            if ((data[pos] == 0) && (stringEnd > pos)) {
                assert (stringEnd - pos) == 8;
                long stringId = getBigStringId(data, pos);
                return unpackBigString(this.getSession(), stringId);
            }
            return Page.getString(data, pos, stringEnd);
        }
    }

    String getString2() {
        checkReadAuthority();
        return readString2();
    }

    /**
     * Replaces the trailing string field. A null value sets flag bit 8 and drops the field's
     * bytes. Long strings are stored apart, with an 8-byte id kept in the slot. An existing
     * separate string is rewritten under the same id, or deleted when the new value fits inline.
     */
    private void writeString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.getShort(data, offset);
        int end = Page.getShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.getShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        // 0 stands for "the old value was not a separately stored string".
        long wasBigString = 0;
        if ((data[start + 2] & 8) != 0) {
            // -9 clears only bit 8. The old value was null, so oldlen and valuePos stay 0 and the
            // position is computed further down. Clearing this bit first does not disturb the
            // walk, which never tests it.
            data[start + 2] &= -9;
        } else {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 2] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 2) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 2] & 4) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & -128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            valuePos = pos;
            int stringlength = end - pos;
            int stringstart = pos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // An 8-byte value starting with a zero byte is the id of a separately stored string.
            // Its id is kept so the stored string can be reused or deleted.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // Only the inline bytes are removed. oldlen is 0 when the previous value was already
            // null.
            data[start + 2] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // A valuePos of 0 means the old value was null and the walk was skipped, so the field
            // position is found now.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 8) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 32) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 2] & 16) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 32) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 4) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 2) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 64) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 2] & 4) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & -128) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                valuePos = pos;
            }
            int len = Page.stringLength(value);
            boolean bigString = false;
            // strings longer than a tenth of a page are stored apart; the slot keeps an 8-byte id
            if (len > (getPageSize() / 10)) {
                // For a page size of 8192, the threshold is 819, so any longer string keeps only
                // its 8-byte id in the slot.
                bigString = true;
                len = 8;
            }
            // The record must be resized before any bytes are written at valuePos, because
            // putString and setBigStringId write in place.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset);
                end = Page.getShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.getShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.getShort(data, offset);
                    end = Page.getShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
            if (bigString) {
                // The old id is reused, so the slot already holds the right 8 bytes and needs no
                // rewrite.
                if (wasBigString != 0) {
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                // The new value fits inline, so the separately stored old string is deleted before
                // the inline bytes are written.
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.putString(data, valuePos, value);
            }
        }
    }

    void setString2(String value) {
        checkWriteAuthority();
        writeString(value);
    }

    /**
     * The clone reads the same page id and slot through the given session. The original page is
     * prepared for cloning before that session fetches it.
     */
    @Override
    public DocumentNode cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.prepareForClone();
        Page clonePage = session.getPage(origPage.getPageId());
        return new DocumentNode(clonePage, getSlot());
    }
}
