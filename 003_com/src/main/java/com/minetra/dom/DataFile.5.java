package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * A DOM node whose record stores three references, the ref, the next ref and the index ref, as
 * packed values relative to the node's own page-and-slot. Each accessor walks the record to its
 * field on every call, rather than caching positions.
 */
abstract class DataFile extends IndexedDomNode {

    // Restores the index reference, then queues the steps that read the node's value.
    private class IndexRefStep extends DeserializeStep {
        private final IndexLeafNode indexRef;
        private final byte[] flags;
        private final int[] bytepos;

        /**
         * The flags and bytepos arrays are passed on unchanged to the ValueStep, so both steps
         * read the same flags byte.
         */
        IndexRefStep(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            indexRef = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializeStep deserialize(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (indexRef != null) {
                // The reference is restored without an authority check. A null reference leaves
                // the stored field untouched.
                DataFile.this.setIndexRefUnchecked(indexRef);
            }
            // When bit 4 of the selected flags byte is set, no type byte is read and the value
            // step gets no value.
            if ((flags[bytepos[2]] & 4) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 means the node has no value object.
                if (type == -128) {
                    stack = new ValueStep(null, flags, bytepos, stack);
                } else {
                    NodeValue value = NodeValue.create(null, 0, type);
                    stack = new ValueStep(value, flags, bytepos, stack);
                    // This is pushed after the ValueStep, so it sits on top of the ValueStep that
                    // receives the same value object.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ValueStep(null, flags, bytepos, stack);
            }
            return stack;
        }
    }

    /**
     * Checked accessors verify authority and then delegate. The *Unchecked variants skip that
     * check and are meant for internal restore paths such as IndexRefStep.
     */
    protected DomNode getRef() {
        checkReadAuthority();
        return readRef();
    }

    private DomNode getRefUnchecked() {
        return readRef();
    }

    private DomNode readRef() {
        // Readers check for interruption before touching the page. The writers do not.
        checkInterrupt();
        byte[] data = getPage().getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            // An empty or inverted value range in the slot is reported as error 104, with the
            // class name and page/slot.
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            // The marker 0x80 (-128) means the forward location follows as a packed relative
            // value. The other marker value, -127, takes the location from getForwardedOid().
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadOnly();
            slot = this.getSlotFromPS(relLocation);
            // The redirected slot must lie below the value held at byte 27 of the target page.
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        // These two flag bits mark optional parts, which are present only when the bit is clear.
        // Long values never carry them. Each part is skipped as a packed int followed by a
        // variable amount given by the next packed int.
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        // The options bits mark further optional fields: clear 0x40 and 0x20 each add a packed
        // long, and clear 0x08 adds a packed int. These fields exist only for nodes that have
        // children.
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // The ref field is the first packed long after this shared prefix. readNextRef skips one
        // more packed long, and readIndexRef skips two more. Any change to the record layout must
        // be mirrored in all six read and write walkers, or they will decode the wrong field.
        field += packedLongLen(data, field);

        assert (field < valueEnd);
        long relLocation = unpackLong(data, field);
        // A stored zero means no reference. The writers store zero for a null argument.
        if (relLocation == 0)
            return null;
        // The stored value is a difference from this node's own page-and-slot, even when the
        // record was forwarded to another page. writeRef encodes against the same base, so both
        // sides must keep using getPageAndSlot() of this node and not the forwarded location.
        relLocation = getRelDiff(relLocation);
        relLocation += this.getPageAndSlot();
        Page ppage = this.getPageFromPS(relLocation);
        int refSlot = this.getSlotFromPS(relLocation);

        return DomNode.fromSlot(ppage, refSlot);
    }

    /**
     * Storing null clears the reference by writing zero. A non-null target must be a different
     * node.
     */
    protected void setRef(DomNode ref) {
        checkWriteAuthority();
        writeRef(ref);
    }

    private void setRefUnchecked(DomNode ref) {
        writeRef(ref);
    }

    private void writeRef(DomNode ref) {
        // Writers use read-write buffers throughout, including the forwarded page, because
        // shrinkObject, enlarge and packLong modify the bytes in place.
        byte[] data = getPage().getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadWrite();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        field += packedLongLen(data, field);

        int fieldStart = field;

        assert (field < valueEnd);
        int oldLen = packedLongLen(data, field);

        final long newValue;
        if (ref == null) {
            newValue = 0;
        } else {
            // This encodes the target as a difference from this node, e.g. 5003 - 5000 = 3 before
            // getAbsDiff.
            long relLocation = ref.getPageAndSlot() - this.getPageAndSlot();
            // A difference of zero would make the node point at itself. That case is ruled out
            // here.
            assert relLocation != 0 : relLocation;
            newValue = getAbsDiff(relLocation);
        }
        int newLen = packedLongLen(newValue);
        // The packed length depends on the value. The field is shrunk or grown by the exact
        // difference first, so that packLong fills it exactly. When the length is unchanged, the
        // value is overwritten in place.
        if (newLen < oldLen) {
            shrinkObject(data, slot, fieldStart, oldLen - newLen);
        } else if (newLen > oldLen && enlarge(data, slot, fieldStart, newLen - oldLen)) {
            // Enlarging may have moved the object: locate it again
            field = fieldStart - valueStart;
            // The field position is kept as an offset from valueStart. It must be computed before
            // valueStart is reloaded. E.g. the field at 137 with valueStart 100 gives 37; if the
            // record now starts at 200, the value is written at 237.
            data = getPage().getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            if (valueEnd <= valueStart) {
                throw new MinetraException(104, this.getClass().getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[valueStart] <= -127) {
                long relLocation2;
                if (data[valueStart] == (byte) 0x80) {
                    relLocation2 = unpackLong(data, valueStart + 1);
                    relLocation2 = getRelDiff(relLocation2);
                    relLocation2 += this.getPageAndSlot();
                } else {
                    relLocation2 = this.getForwardedOid();
                }
                Page ppage = this.getPageFromPS(relLocation2);
                data = ppage.getDataReadWrite();
                slot = this.getSlotFromPS(relLocation2);
                assert (slot) < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                valueStart = Page.readUnsignedShort(data, offset);
                valueEnd = Page.readUnsignedShort(data, offset - 2);
                assert (valueEnd) > valueStart;
            }
            // The position is rebuilt from the saved offset. The bytes before the field did not
            // change length, so the offset still holds.
            fieldStart = valueStart + field;
        }
        // If enlarge returned false, the record stayed where it was, and the original fieldStart
        // is still valid.
        packLong(data, fieldStart, newValue);
    }

    protected DomNode getNextRef() {
        checkReadAuthority();
        return readNextRef();
    }

    private DomNode getNextRefUnchecked() {
        return readNextRef();
    }

    private DomNode readNextRef() {
        checkInterrupt();
        byte[] data = getPage().getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadOnly();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        field += packedLongLen(data, field);
        // The next ref sits one packed long after the ref field.
        field += packedLongLen(data, field);

        assert (field < valueEnd);
        // Zero means no next node, the same as for the ref.
        long relLocation = unpackLong(data, field);
        if (relLocation == 0)
            return null;
        relLocation = getRelDiff(relLocation);
        relLocation += this.getPageAndSlot();
        Page ppage = this.getPageFromPS(relLocation);
        int refSlot = this.getSlotFromPS(relLocation);

        return DomNode.fromSlot(ppage, refSlot);
    }

    protected void setNextRef(DomNode ref) {
        checkWriteAuthority();
        writeNextRef(ref);
    }

    private void setNextRefUnchecked(DomNode ref) {
        writeNextRef(ref);
    }

    private void writeNextRef(DomNode ref) {
        byte[] data = getPage().getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadWrite();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // This skips the ref field so that the write lands on the next-ref field that readNextRef
        // reads.
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        int fieldStart = field;

        assert (field < valueEnd);
        int oldLen = packedLongLen(data, field);

        final long newValue;
        if (ref == null) {
            newValue = 0;
        } else {
            // This uses the same relative encoding and self-reference rule as writeRef.
            long relLocation = ref.getPageAndSlot() - this.getPageAndSlot();
            assert relLocation != 0 : relLocation;
            newValue = getAbsDiff(relLocation);
        }
        int newLen = packedLongLen(newValue);
        // This is the same resize-and-relocate sequence as in writeRef. The saved offset must
        // again be taken before valueStart is reloaded.
        if (newLen < oldLen) {
            shrinkObject(data, slot, fieldStart, oldLen - newLen);
        } else if (newLen > oldLen && enlarge(data, slot, fieldStart, newLen - oldLen)) {
            // Enlarging may have moved the object: locate it again
            field = fieldStart - valueStart;
            data = getPage().getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            if (valueEnd <= valueStart) {
                throw new MinetraException(104, this.getClass().getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[valueStart] <= -127) {
                long relLocation2;
                if (data[valueStart] == (byte) 0x80) {
                    relLocation2 = unpackLong(data, valueStart + 1);
                    relLocation2 = getRelDiff(relLocation2);
                    relLocation2 += this.getPageAndSlot();
                } else {
                    relLocation2 = this.getForwardedOid();
                }
                Page ppage = this.getPageFromPS(relLocation2);
                data = ppage.getDataReadWrite();
                slot = this.getSlotFromPS(relLocation2);
                assert (slot) < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                valueStart = Page.readUnsignedShort(data, offset);
                valueEnd = Page.readUnsignedShort(data, offset - 2);
                assert (valueEnd) > valueStart;
            }
            fieldStart = valueStart + field;
        }
        packLong(data, fieldStart, newValue);
    }

    @Override
    public IndexLeafNode getIndexRef() {
        checkReadAuthority();
        return readIndexRef();
    }

    private IndexLeafNode getIndexRefUnchecked() {
        return readIndexRef();
    }

    private IndexLeafNode readIndexRef() {
        checkInterrupt();
        byte[] data = getPage().getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadOnly();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        field += packedLongLen(data, field);
        // The index ref is the third packed long after the shared prefix, after the ref and the
        // next ref.
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        assert (field < valueEnd);
        long relLocation = unpackLong(data, field);
        if (relLocation == 0)
            return null;
        relLocation = getRelDiff(relLocation);
        relLocation += this.getPageAndSlot();
        Page ppage = this.getPageFromPS(relLocation);
        int refSlot = this.getSlotFromPS(relLocation);

        // The target slot is read as an index leaf node rather than a DOM node.
        return IndexLeafNode.fromSlot(ppage, refSlot);
    }

    @Override
    public void setIndexRef(IndexLeafNode iref) {
        checkWriteAuthority();
        writeIndexRef(iref);
    }

    private void setIndexRefUnchecked(IndexLeafNode iref) {
        writeIndexRef(iref);
    }

    private void writeIndexRef(IndexLeafNode iref) {
        byte[] data = getPage().getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int valueStart = Page.readUnsignedShort(data, offset);
        int valueEnd = Page.readUnsignedShort(data, offset - 2);
        if (valueEnd <= valueStart) {
            throw new MinetraException(104, this.getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // The object was moved: follow the forward reference
        if (data[valueStart] <= -127) {
            long relLocation;
            if (data[valueStart] == (byte) 0x80) {
                relLocation = unpackLong(data, valueStart + 1);
                relLocation = getRelDiff(relLocation);
                relLocation += this.getPageAndSlot();
            } else {
                relLocation = this.getForwardedOid();
            }

            Page ppage = this.getPageFromPS(relLocation);
            data = ppage.getDataReadWrite();
            slot = this.getSlotFromPS(relLocation);
            assert (slot) < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            assert (valueEnd) > valueStart;
        }
        // Skip the fields that precede the reference
        int field = valueStart;

        field += dataOffset(data, valueStart);
        field += packedLongLen(data, field);
        field += packedIntLen(data, field);

        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }
        if (!isLongValue(data, valueStart) && (data[valueStart + flagsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedIntLen(data, field);
            field += unpackInt(data, field);
        }

        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x40) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x20) == 0) {
            field += packedLongLen(data, field);
        }
        if (!hasNoChildren(data, valueStart)
                && (data[valueStart + optionsOffset(data, valueStart)] & 0x08) == 0) {
            field += packedIntLen(data, field);
        }

        // These skip the two preceding packed longs, matching readIndexRef, so the write and the
        // read agree on the field position.
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);
        field += packedLongLen(data, field);

        int fieldStart = field;

        assert (field < valueEnd);
        int oldLen = packedLongLen(data, field);

        final long newValue;
        if (iref == null) {
            newValue = 0;
        } else {
            // The index leaf is encoded relative to this node, like the DOM references.
            long relLocation = iref.getPageAndSlot() - this.getPageAndSlot();
            assert relLocation != 0 : relLocation;
            newValue = getAbsDiff(relLocation);
        }
        int newLen = packedLongLen(newValue);
        // This is the same resize-and-relocate sequence as in writeRef.
        if (newLen < oldLen) {
            shrinkObject(data, slot, fieldStart, oldLen - newLen);
        } else if (newLen > oldLen && enlarge(data, slot, fieldStart, newLen - oldLen)) {
            // Enlarging may have moved the object: locate it again
            field = fieldStart - valueStart;
            data = getPage().getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            valueStart = Page.readUnsignedShort(data, offset);
            valueEnd = Page.readUnsignedShort(data, offset - 2);
            if (valueEnd <= valueStart) {
                throw new MinetraException(104, this.getClass().getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[valueStart] <= -127) {
                long relLocation2;
                if (data[valueStart] == (byte) 0x80) {
                    relLocation2 = unpackLong(data, valueStart + 1);
                    relLocation2 = getRelDiff(relLocation2);
                    relLocation2 += this.getPageAndSlot();
                } else {
                    relLocation2 = this.getForwardedOid();
                }
                Page ppage = this.getPageFromPS(relLocation2);
                data = ppage.getDataReadWrite();
                slot = this.getSlotFromPS(relLocation2);
                assert (slot) < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                valueStart = Page.readUnsignedShort(data, offset);
                valueEnd = Page.readUnsignedShort(data, offset - 2);
                assert (valueEnd) > valueStart;
            }
            fieldStart = valueStart + field;
        }
        packLong(data, fieldStart, newValue);
    }

}
