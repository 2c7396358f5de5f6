package com.minetra.dom;

import com.minetra.error.MinetraException;

import java.io.IOException;

/*
 * Node stored in a slot of a page. Holds the nested deserialization steps and the accessors
 * that read and write the packed reference and long fields of the stored node.
 */
abstract class AbstractNode extends SegmentBackedNode {

    /**
     * Deserialization step that records the owner and then decides, from flags[1] and an optional
     * type byte, which steps read the node content.
     */
    private class HeaderReader extends com.minetra.core.DeserializeStep {

        private final com.minetra.xDB_10_3_0.ObjectHashTable owner;
        private final byte[] flags;

        HeaderReader(
                final com.minetra.xDB_10_3_0.ObjectHashTable owner,
                final byte[] flags,
                final com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.owner = owner;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(
                final com.minetra.core.Deserializer dser, final com.minetra.core.DeserializeStep stack) throws IOException {
            com.minetra.core.DeserializeStep _stack = stack;
            if (owner != null) {
                writeLReferenceDirect(owner);
            }
            // When bit 8 of flags[1] is set, no type byte is present in the stream, and the
            // content step runs with no entry.
            if ((flags[1] & 8) == 0) {
                final int v = dser.readByte();
                // A type byte of -128 means no entry was written for this node.
                if (v == -128) {
                    _stack = new ContentStep(null, flags, stack);
                } else {
                    final com.minetra.core.PermissionEntry pe = com.minetra.core.PermissionEntry.ofType(null, 0, v);
                    _stack = new ContentStep(pe, flags, stack);
                    // The object step is placed above the content step. It is advanced first and
                    // reads pe from the stream before the content step receives it.
                    _stack = new com.minetra.core.DeserializeObjectStep(pe, _stack);
                }
            } else {
                _stack = new ContentStep(null, flags, stack);
            }
            return _stack;
        }
    }

    /**
     * Deserialization step that reads the node id, an optional string value and an optional typed
     * entry.
     */
    private class IdStep extends com.minetra.core.DeserializeStep {

        private final com.minetra.core.index.ChildIndexNode index;
        private final byte[] flags;

        IdStep(
                final com.minetra.core.index.ChildIndexNode index,
                final byte[] flags,
                final com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(
                final com.minetra.core.Deserializer dser, final com.minetra.core.DeserializeStep stack) throws IOException {
            com.minetra.core.DeserializeStep _stack = stack;
            if (index != null) {
                writeIndexRefUnchecked(index);
            }
            // The reads must follow the stream order: the id, then an optional string, then a type
            // byte.
            final long id = dser.readLong();
            // The id goes straight to the page through setPackedLong, which performs no authority
            // check.
            setPackedLong(id);
            // The string is present only when bit 0x20 of flags[1] is clear.
            if ((flags[1] & 0x20) == 0) {
                final String val = dser.readString();
                setStringValueInternal(val);
            }
            final int v = dser.readByte();
            // As in HeaderReader, -128 means no entry follows. Otherwise the object step is
            // advanced before the attribute step.
            if (v == -128) {
                _stack = new AttributeDeserializeStep(null, flags, stack);
            } else {
                final com.minetra.dom.VersionListNode pe = com.minetra.dom.VersionListNode.ofType(null, 0, v);
                _stack = new AttributeDeserializeStep(pe, flags, stack);
                _stack = new com.minetra.core.DeserializeObjectStep(pe, _stack);
            }
            return _stack;
        }
    }

    /**
     * Final deserialization step for a node. It applies the value, finishes the node's fields and
     * releases the owner.
     */
    private class ContentDeserializeStep extends com.minetra.core.DeserializeStep {

        private final BackLink value;
        private final byte[] flags;

        ContentDeserializeStep(
                final BackLink value,
                final byte[] flags,
                final com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(
                final com.minetra.core.Deserializer dser, final com.minetra.core.DeserializeStep stack) throws IOException {
            if (value != null) {
                setValueUnchecked(value);
            }
            // Post-processing and the owner fields are read after the value is set and before the
            // owner is popped. popOwner must come last, because the fields read here still belong
            // to this owner.
            deserializePostProcess(dser);

            deserializeOwnerFields(dser);

            dser.popOwner();
            // This step pushes nothing new, so deserialization continues with whatever was below
            // it.
            return stack;
        }
    }

    /** Read the node reference stored in this node. */
    private com.minetra.kernel.DatabaseImpl readReferencedNode() {
        // Only the reading accessors call checkInterrupt before touching page data.
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        // A slot whose end does not lie after its start has no stored body. It is reported with
        // the class, page id and slot so the damaged entry can be located.
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // These assertions run only when assertions are enabled. Without them, a bad forward
            // reaches the array reads directly.
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        // Skip the header and the fields that precede the reference
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            // A length-prefixed block is skipped together with its prefix. For example, a prefix
            // of one byte holding 5 skips 6 bytes.
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        assert (fs < end);
        final long d;
        d = unpackLong(a, fs);
        // A stored zero means no reference, so the method returns null and never resolves a page.
        if (d == 0) {
            return null;
        }
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return com.minetra.kernel.DatabaseImpl.forPage(idpage, idslot);
    }

    /** Return the node reference stored in this node. */
    com.minetra.kernel.DatabaseImpl getReferencedNode() {
        // Read authority is checked before any page bytes are read. getReferencedNodeUnchecked
        // skips this check.
        checkReadAuthority();
        return readReferencedNode();
    }

    /** Return the node reference stored in this node, bypassing the security checks. */
    protected com.minetra.kernel.DatabaseImpl getReferencedNodeUnchecked() {
        return readReferencedNode();
    }

    /** Set the node reference stored in this node, without security checks. */
    private void setReference(final com.minetra.kernel.DatabaseImpl n) {
        com.minetra.kernel.Page slotpage = getPage();
        // Writers take the page data read-write from the start, and again for a forwarded target,
        // because the bytes found there are changed in place.
        byte[] a = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        int oldlen = 0;
        int fo = 0, fr = 0;
        // Skip the header and the fields that precede the reference
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        fo = fs;
        assert (fo < end);
        oldlen = packedLongLen(a, fo);

        final long d;
        // Null is written as zero, which the reader maps back to null.
        if (n == null) {
            d = 0;
        } else {
            final long diff = n.getPageAndSlot() - getPageAndSlot();
            // A difference of zero would encode the same as null. This is why a node must not
            // reference itself.
            assert (diff != 0) : diff;
            d = getAbsDiff(diff);
        }
        // The new encoding may be shorter or longer than the old one. The object is shrunk or
        // enlarged at fo by the difference, so the bytes after the field stay contiguous. When
        // both lengths are equal, the value is overwritten in place.
        final int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge means the stored object may have moved, so a, slot, start
            // and end are stale. The field is relocated by its distance from the object start:
            // with start 100 and fo 118, fr is 18, and if the object now starts at 240 the new fo
            // is 258. The forwarding check must run again because the node may now be forwarded.
            if (enlarge(a, slot, fo, len - oldlen)) {
             // We have to redo all the work since it enlarged
                fr = fo - start;
                slotpage = getPage();
                a = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(a, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException( 104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    final long refps;
                    if (a[start] == -128) {
                        final long refdiff = getRelDiff(unpackLong(a, start + 1));
                        refps = getPageAndSlot() + refdiff;
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
                    offset = getOffset(a, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                    assert(end > start);
                }
                fo = start + fr;
            }
        }
        // fo now points at a gap of exactly len bytes, whether the object was resized or not.
        packLong(a, fo, d);
    }

    /** Set the node reference stored in this node with security checks. */
    void setReferenceChecked(final com.minetra.kernel.DatabaseImpl n) {
        // Write authority is checked before the page is modified, so a refused caller leaves the
        // stored bytes unchanged.
        checkWriteAuthority();
        setReference(n);
    }

    /** Set the node reference stored in this node without security checks. */
    protected void setReferenceUnchecked(final com.minetra.kernel.DatabaseImpl n) {
        setReference(n);
    }

    /** Read the packed long in this node. */
    private long readPackedLong() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        // Skip the header and the fields that precede the packed long
        fs += 3;
        // The packed long follows the reference field, so this chain ends with one more skip (five
        // longs after the optional ones).
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        // This skips the reference field that precedes the packed long.
        fs += packedLongLen(a, fs);
        assert (fs < end);

        return unpackLong(a, fs);
    }

    /** Return the packed long in this node. */
    public long getPackedLong() {
        checkReadAuthority();
        return readPackedLong();
    }

    /** Set the packed long in this node. */
    private void writePackedLong(final long value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        int oldlen = 0;
        int fo = 0, fr = 0;
        // Skip the header and the fields that precede the packed long
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        fo = fs;
        assert (fo < end);
        // This uses the same resize-and-relocate sequence as setReference. The difference is that
        // the value is written as given, with no relative encoding.
        oldlen = packedLongLen(a, fo);
        final int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(a, slot, fo, len - oldlen)) {
             // We have to redo all the work since it enlarged
                fr = fo - start;
                slotpage = getPage();
                a = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(a, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException( 104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    final long refps;
                    if (a[start] == -128) {
                        final long refdiff = getRelDiff(unpackLong(a, start + 1));
                        refps = getPageAndSlot() + refdiff;
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
                    offset = getOffset(a, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                    assert(end > start);
                }
                fo = start + fr;
            }
        }
        // fo was recomputed if enlarge moved the object, so the write lands in the current copy.
        packLong(a, fo, value);
    }

    /** Set the packed long in this node. */
    public void setPackedLong(final long value) {
        writePackedLong(value);
    }

    /** Read the linked DOM node referred to by this node. */
    private com.minetra.dom.NodeHandle2 readLinkedDomNode() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        // Skip the header and the fields that precede the linked node
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        // The linked node follows the reference and the packed long, so six longs are skipped
        // after the optional ones.
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        assert (fs < end);
        final long d;
        d = unpackLong(a, fs);
        if (d == 0) {
            return null;
        }
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return NodeHandle2.ofPage(idpage, idslot);
    }

    /** Return the DOM node linked from this node. */
    com.minetra.dom.NodeHandle2 getLinkedDomNode() {
        checkReadAuthority();
        return readLinkedDomNode();
    }

    /** Return the linked DOM node ignoring the security settings. */
    private com.minetra.dom.NodeHandle2 getLinkedDomNodeUnchecked() {
        return readLinkedDomNode();
    }

    /** Set the linked DOM node reference in this node. */
    private void setLinkedDomNode(final com.minetra.dom.NodeHandle2 n) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        int oldlen = 0;
        int fo = 0, fr = 0;
        // Skip the header and the fields that precede the linked node
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        // These six skips match the six explicit skips in readLinkedDomNode.
        for (int i = 0; i < 6; i++) {
            fs += packedLongLen(a, fs);
        }
        fo = fs;
        assert (fo < end);
        oldlen = packedLongLen(a, fo);

        final long d;
        if (n == null) {
            d = 0;
        } else {
            // The link is stored relative to this node's page-and-slot, in the same way as the
            // reference field.
            final long diff = n.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            d = getAbsDiff(diff);
        }
        final int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(a, slot, fo, len - oldlen)) {
             // We have to redo all the work since it enlarged
                fr = fo - start;
                slotpage = getPage();
                a = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(a, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException( 104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    final long refps;
                    if (a[start] == -128) {
                        final long refdiff = getRelDiff(unpackLong(a, start + 1));
                        refps = getPageAndSlot() + refdiff;
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
                    offset = getOffset(a, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                    assert(end > start);
                }
                fo = start + fr;
            }
        }
        packLong(a, fo, d);
    }
}
