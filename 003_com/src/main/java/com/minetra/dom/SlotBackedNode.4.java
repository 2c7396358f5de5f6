package com.minetra.dom;

import com.minetra.error.MinetraException;

import java.io.IOException;

abstract class SlotBackedNode extends DomLibrary {

    private class DeserializeFinisher extends com.minetra.core.DeserializeStep {
        private final PageSlotText owner;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFinisher(PageSlotText pageslot, byte[] aflags, int[] abytePos, com.minetra.core.DeserializeStep next) {
            super(next);
            owner = pageslot;
            flags = aflags;
            bytePos = abytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer input, com.minetra.core.DeserializeStep stack) throws IOException {
            if (owner != null)
                updateReference(owner);
            // flags and bytePos are shared arrays, so the byte tested is the one present when this
            // step runs, not when it was created.
            if ((flags[bytePos[1]] & 0x80) == 0) {
                String internalName = input.readString();
                setInternalName(internalName);
            }
            deserializePostProcess(input);
            deserializeOwnerFields(input);
            // The owner is popped only after its own fields are read, so the nested reads above
            // still see it as current.
            input.popOwner();
            return stack;
        }
    }

    private class ChildDeserializeStep extends com.minetra.core.DeserializeStep {
        private final VersionNode owner;
        private final byte[] flags;
        private final int[] bytePos;

        ChildDeserializeStep(VersionNode p, byte[] aflags, int[] abytePos, com.minetra.core.DeserializeStep st) {
            super(st);
            owner = p;
            flags = aflags;
            bytePos = abytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer input, com.minetra.core.DeserializeStep stack) throws IOException {
            if (owner != null)
                setRefUnchecked(owner);
            // With bit 2 clear, a single byte follows. -128 means there is no text object, and any
            // other value creates one from that byte.
            if ((flags[bytePos[1]] & 2) == 0) {
                int b = input.readByte();
                if (b == -128)
                    stack = new CbRefReader(null, flags, bytePos, stack);
                else {
                    PageSlotText p = PageSlotText.create(null, 0, b);
                    stack = new CbRefReader(p, flags, bytePos, stack);
                    // The returned chain starts with the object step for p. It links to the
                    // CbRefReader that was built with the same p.
                    stack = new com.minetra.core.ObjectDeserializeStep(p, stack);
                }
            } else
                stack = new CbRefReader(null, flags, bytePos, stack);
            return stack;
        }
    }

    private class SerializeFrame extends com.minetra.core.PageSlotBase {
        SerializeFrame(com.minetra.kernel.Page page, int s, int l, int data, com.minetra.core.SerialFrame next) {
            super(page, s, l, data, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter output, com.minetra.core.SerialFrame stack) throws IOException {
            byte[] sbuf = slotPage.getDataReadOnly();
            // Text is stored only for non-null fields with bit 0x80 of the flags clear.
            // DeserializeFinisher tests the same bit before reading a string, so both sides must
            // agree on it.
            if (!isNullField(sbuf, start) && (sbuf[start + getFlagsOffset(sbuf, start)] & 0x80) == 0) { // has text
                int l = end - freeSlots;
                assert (freeSlots <= end);
                // A leading zero byte in a non-empty text area marks an 8-byte big string id
                // rather than inline UTF-8. Empty text (l == 0) falls through and writes zero
                // bytes.
                if (sbuf[freeSlots] == 0 && l > 0) { // stored as a big string id
                    assert (l == 8);
                    long stringId = getBigStringId(sbuf, freeSlots);
                    serializeBigString(output, getSession(), stringId);
                } else
                    output.writeUtf8Bytes(sbuf, freeSlots, l);
                // Advancing the cursor past the text keeps later steps from reading it again.
                freeSlots += l;
            }
            // The order here is text, post-process data, then owner fields. DeserializeFinisher
            // reads them back in exactly this order.
            serializePostProcess(output);
            serializeOwnerFields(output);
            return stack;
        }
    }

    @Override
    protected void setPermissionsInternalUnprotected(com.minetra.core.ShortMapEntry s) {
        writePermissions(s);
    }

    /**
     * Returns the node's stored int, or -1 when none is stored. The walk is shared with
     * writeSlotInt, so both must change together if the record layout changes.
     */
    private int readSlotInt() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        // An end offset not past the start means the slot is empty or corrupt, so the node cannot
        // be read.
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        // A first byte of -128 or -127 marks a forwarded record. -128 carries a packed relative
        // offset to the real location right after it, while -127 takes the location from
        // getForwardedOid. The lookup is then repeated on the target page, and every reader and
        // writer below does the same.
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            // The resolved slot must lie below the slot bound read from byte 27 of the target
            // page.
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        // The optional int sits after a fixed run of fields. A cleared flag bit means the optional
        // field is present: 0x40 and 0x20 each guard a length-prefixed block, and 8 and 4 each
        // guard a packed long. Every reader and writer must walk this sequence in the same order,
        // or it lands on the wrong bytes.
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0) {
            // skip the preceding fields up to the stored int
            int offs = ns;
            offs += getDataOffset(sbuf, ns);
            offs += packedLongLen(sbuf, offs);
            offs += packedIntLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
                offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
                offs += packedLongLen(sbuf, offs);
            assert (offs < ne);
            return unpackInt(sbuf, offs);
        }
        // With the terminator bit set, no int is stored.
        return -1;
    }

    @Override
    public int getSlotInt() {
        // The unchecked variant skips only this authority check; both read the same field.
        checkReadAuthority();
        return readSlotInt();
    }

    @Override
    int getSlotIntUnchecked() {
        return readSlotInt();
    }

    private void writeSlotInt(int ps) {
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps2 = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps2);
            sbuf = p.getDataReadWrite();
            slot = getSlotFromPS(ps2);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = 0;
        int ol = 0;
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0) {
            offs = ns;
            offs += getDataOffset(sbuf, ns);
            offs += packedLongLen(sbuf, offs);
            offs += packedIntLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
                offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
                offs += packedLongLen(sbuf, offs);
            assert (offs < ne);
            ol = packedIntLen(sbuf, offs);
        } else {
            // Before the terminator bit is changed, a locked node re-resolves its page and slot
            // for writing. The same forwarding rules as above apply.
            if (isLocked()) {
                p = getPage();
                sbuf = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(sbuf, slot);
                ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
                ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
                if (ne <= ns)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                              + getSlot() + ')');
                if (sbuf[ns] <= -127) {
                    long ps2 = sbuf[ns] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                                : getForwardedOid();
                    p = getPageFromPS(ps2);
                    sbuf = p.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
                    offset = getOffset(sbuf, slot);
                    ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
                    ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
                    assert (ne > ns);
                }
            }
            // Clearing the terminator bit marks the int as present before it is written. The ps ==
            // -1 branch below sets it again.
            sbuf[ns + getTerminatorOffset(sbuf, ns)] &= ~0x80;
        }
        // -1 is the "no value" marker: the terminator bit is set again and any stored bytes are
        // cut out, so a later read gives -1. An int of -1 therefore cannot be stored as a value.
        // If the field was already absent, ol is 0 and nothing is shrunk.
        if (ps == -1) {
            sbuf[ns + getTerminatorOffset(sbuf, ns)] |= 0x80;
            if (ol != 0)
                shrinkObject(sbuf, slot, offs, ol);
        } else {
            // offs is still 0 only when the field was absent. In that case the insertion point is
            // found by the same walk, which stops just before the name base reference.
            if (offs == 0) {
                offs = ns;
                offs += getDataOffset(sbuf, ns);
                offs += packedLongLen(sbuf, offs);
                offs += packedIntLen(sbuf, offs);
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
                    offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
                }
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
                    offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
                }
                offs += packedLongLen(sbuf, offs);
                offs += packedLongLen(sbuf, offs);
                offs += packedLongLen(sbuf, offs);
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
                    offs += packedLongLen(sbuf, offs);
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
                    offs += packedLongLen(sbuf, offs);
            }
            // The field is resized in place to the packed length of the new value. For example,
            // going from a 1-byte to a 3-byte encoding enlarges it by 2 bytes. Going the other way
            // shrinks it, and an equal length writes over the old bytes.
            int il = packedIntLen(ps);
            byte[] buf = sbuf;
            if (il < ol)
                shrinkObject(buf, slot, offs, ol - il);
            else if (il > ol)
                if (enlarge(buf, slot, offs, il - ol)) {
                    int diff = offs - ns;
                    p = getPage();
                    buf = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buf, slot);
                    ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                    ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                    if (ne <= ns)
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                                  + getSlot() + ')');
                    if (buf[ns] <= -127) {
                        long ps2 = buf[ns] == -128
                                    ? getPageAndSlot() + getRelDiff(unpackLong(buf, ns + 1))
                                    : getForwardedOid();
                        p = getPageFromPS(ps2);
                        buf = p.getDataReadWrite();
                        slot = getSlotFromPS(ps2);
                        assert (slot < com.minetra.kernel.Page.readUnsignedShort(buf, 27)) : slot;
                        offset = getOffset(buf, slot);
                        ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                        ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                        assert (ne > ns);
                    }
                    offs = ns + diff;
                }
            packInt(buf, offs, ps);
        }
    }

    @Override
    public void setSlotInt(int i) {
        // The unchecked variant skips only this authority check; both write the same field.
        checkWriteAuthority();
        writeSlotInt(i);
    }

    @Override
    void setSlotIntUnchecked(int i) {
        writeSlotInt(i);
    }

    private com.minetra.xDB_10_5_11.NameBase readReference() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = ns;
        offs += getDataOffset(sbuf, ns);
        offs += packedLongLen(sbuf, offs);
        offs += packedIntLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
            offs += packedLongLen(sbuf, offs);
        // The slot int is optional and precedes the name base reference, so it is skipped only
        // when present.
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0)
            offs += packedIntLen(sbuf, offs);
        assert (offs < ne);
        long n = unpackLong(sbuf, offs);
        if (n == 0)
            return null;
        // Non-zero values are relative: getRelDiff of the stored value is added to this node's own
        // page-and-slot.
        long ps = getPageAndSlot() + getRelDiff(n);
        p = getPageFromPS(ps);
        int s = getSlotFromPS(ps);
        return com.minetra.xDB_10_5_11.NameBase.forSlot(p, s);
    }

    private com.minetra.xDB_10_5_11.NameBase readReferenceChecked() {
        checkReadAuthority();
        return readReference();
    }

    @Override
    protected com.minetra.xDB_10_5_11.NameBase getNameBaseUnchecked() {
        return readReference();
    }

    private void writeReference(com.minetra.xDB_10_5_11.NameBase n) {
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = ns;
        offs += getDataOffset(sbuf, ns);
        offs += packedLongLen(sbuf, offs);
        offs += packedIntLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0)
            offs += packedIntLen(sbuf, offs);
        assert (offs < ne);
        int ol = packedLongLen(sbuf, offs);
        long ps;
        // A null reference is stored as 0. readReference turns 0 back into null.
        if (n == null)
            ps = 0;
        else {
            // The stored value is derived from the target's page-and-slot minus this node's own.
            long diff = n.getPageAndSlot() - getPageAndSlot();
            // A diff of 0 would encode the same as the 0 that stands for null, so a node must
            // never reference itself.
            assert (diff != 0) : diff;
            ps = getAbsDiff(diff);
        }
        int nl = packedLongLen(ps);
        byte[] buf = sbuf;
        if (nl < ol)
            shrinkObject(buf, slot, offs, ol - nl);
        else if (nl > ol)
            if (enlarge(buf, slot, offs, nl - ol)) {
                int diff = offs - ns;
                p = getPage();
                buf = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                if (ne <= ns)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                              + getSlot() + ')');
                if (buf[ns] <= -127) {
                    long ps2 = buf[ns] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(buf, ns + 1))
                                : getForwardedOid();
                    p = getPageFromPS(ps2);
                    buf = p.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                    ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                    assert (ne > ns);
                }
                offs = ns + diff;
            }
        // The reference is written as a packed long whose length can vary, hence the resize above.
        packLong(buf, offs, ps);
    }

    @Override
    protected void setNameBase(com.minetra.xDB_10_5_11.NameBase nameBase) {
        checkWriteAuthority();
        writeReference(nameBase);
    }

    private void writeReferenceUnchecked(com.minetra.xDB_10_5_11.NameBase nameBase) {
        writeReference(nameBase);
    }

    /**
     * This reference is stored right after the name base reference and is encoded the same way: 0
     * means null, and otherwise the value is relative to this node.
     */
    private DomNode readAxReference() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = ns;
        offs += getDataOffset(sbuf, ns);
        offs += packedLongLen(sbuf, offs);
        offs += packedIntLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0)
            offs += packedIntLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs); // skip the name base reference
        assert (offs < ne);
        long n = unpackLong(sbuf, offs);
        if (n == 0)
            return null;
        long ps = getPageAndSlot() + getRelDiff(n);
        p = getPageFromPS(ps);
        int s = getSlotFromPS(ps);
        return DomNode.forPageSlot(p, s);
    }

    @Override
    protected DomNode getDomNode() {
        checkReadAuthority();
        return readAxReference();
    }

    private DomNode readAxReferenceUnchecked() {
        return readAxReference();
    }
}
