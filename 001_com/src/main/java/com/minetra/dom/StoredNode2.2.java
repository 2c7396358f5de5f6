package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Stored node: deserialize steps and page-level accessors for the description and the link fields.
 */
abstract class StoredNode2 extends NodeBase {
    /** Applies the pending first reference, then reads the type of the second one unless flagged absent. */
    private class BigValueStage extends DeserializeStep {
        private final VersionListNode firstRef;
        private final byte[] flags;

        BigValueStage(VersionListNode firstRef, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.firstRef = firstRef;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The reference read by the previous step is stored before anything more is read, so
            // fields are applied in stream order.
            if (this.firstRef != null) {
                StoredNode2.this.writeReferenceDirect(this.firstRef);
            }

            // Bit 0x02 of flags[1] marks the second reference as absent from the stream; no type
            // byte follows then.
            if ((this.flags[1] & 2) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 stands for a null reference in the stream.
                if (type == -128) {
                    stack = new SecondRefStep(null, this.flags, stack);
                } else {
                    BackLink link = BackLink.fromType(null, 0, type);
                    stack = new SecondRefStep(link, this.flags, stack);
                    // Pushed last so it runs first: the link is filled from the stream before
                    // SecondRefStep applies it.
                    stack = new DeserializeObjectStep(link, stack);
                }
            } else {
                stack = new SecondRefStep(null, this.flags, stack);
            }

            return stack;
        }
    }

    /** Applies the pending second reference, then reads the type of the third one unless flagged absent. */
    private class SecondRefStep extends DeserializeStep {
        private final BackLink pendingType;
        private final byte[] flags;

        SecondRefStep(BackLink pendingType, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.pendingType = pendingType;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.pendingType != null) {
                StoredNode2.this.writeOwnerRefDirect(this.pendingType);
            }

            // Bit 0x01 of flags[1] marks the third reference as absent; no type byte follows then.
            if ((this.flags[1] & 1) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new FinishStep(null, this.flags, stack);
                } else {
                    BackLink link = BackLink.fromType(null, 0, type);
                    stack = new FinishStep(link, this.flags, stack);
                    stack = new DeserializeObjectStep(link, stack);
                }
            } else {
                stack = new FinishStep(null, this.flags, stack);
            }

            return stack;
        }
    }

    /** Applies the last reference, reads the optional string and finishes the node. */
    private class FinishStep extends DeserializeStep {
        private final BackLink content;
        private final byte[] flags;

        FinishStep(BackLink content, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.content = content;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.content != null) {
                StoredNode2.this.writeReferenceUnchecked(this.content);
            }

            // Byte.MIN_VALUE masks bit 0x80 of flags[1], which marks the string as absent.
            if ((this.flags[1] & Byte.MIN_VALUE) == 0) {
                String text = deserializer.readString();
                StoredNode2.this.writeStringUnchecked(text);
            }

            // Post-processing and owner fields run only after every field is written; popOwner is
            // the final action.
            StoredNode2.this.deserializePostProcess(deserializer);
            StoredNode2.this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Replaces the description field in place. Record layout: three header bytes, a packed long, a
     * packed int, then an optional length-prefixed field present only while flag 0x40 is clear,
     * then the length-prefixed description present only while flag 0x20 is clear. A null value
     * sets flag 0x20 and removes the field. Any other value clears the flag and rewrites the field
     * at the same position.
     */
    private void setTextInternal(String value) {
        Page page = this.getPage();
        byte[] data = page.getDataReadWrite();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A record whose end word is not above its start word is reported as error 104 with class
        // name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            // follow a forwarded record
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadWrite();
                slot = this.getSlotFromPS(forwardedPs);

                // The forwarded slot must be below the word at offset 27 of the target page.
                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long wasBigString = 0L;
            int pos;
            // flag 0x20 marks the description as absent
            if ((data[start + 1] & 32) != 0) {
                // The flag is cleared before the value is inspected. The null branch sets it
                // again, so clearing an already absent description leaves the record as it was.
                data[start + 1] &= -33;
            } else {
                pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 64) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                fieldOffset = pos;

                assert fieldOffset < end;

                int stringLength = unpackInt(data, fieldOffset);
                int lengthLength = packedIntLen(stringLength);
                pos = fieldOffset + lengthLength;
                oldLength = lengthLength + stringLength;

                assert stringLength >= 0;

                assert pos <= end;

                // A stored length of 8 whose first content byte is 0 is read as a big-string id
                // rather than inline text. Remembering it lets the stored string be reused or
                // deleted below.
                if (data[pos] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;

                    wasBigString = getBigStringId(data, pos);
                }
            }

            if (value == null) {
                data[start + 1] |= 32;
                if (oldLength != 0) {
                    this.shrinkObject(data, slot, fieldOffset, oldLength);
                }
            } else {
                // fieldOffset is still 0 only when the description was absent. The position is
                // computed here, and the whole new field, length prefix included, is inserted with
                // oldLength 0.
                if (fieldOffset == 0) {
                    pos = start;
                    pos += 3;
                    pos += packedLongLen(data, pos);
                    pos += packedIntLen(data, pos);
                    if ((data[start + 1] & 64) == 0) {
                        pos += packedIntLen(data, pos) + unpackInt(data, pos);
                    }

                    fieldOffset = pos;
                }

                int newLength = Page.encodedLength(value);
                boolean bigString = false;
                // long strings are stored apart and referenced by an 8-byte id
                if (newLength > this.getPageSize() / 5) {
                    bigString = true;
                    newLength = 8;
                }

                int newStringLength = newLength;
                int newLengthLength = packedIntLen(newLength);
                // newLength now includes the length prefix, matching the way oldLength was
                // measured.
                newLength += newLengthLength;
                if (newLength < oldLength) {
                    this.shrinkObject(data, slot, fieldOffset, oldLength - newLength);
                } else if (newLength > oldLength && this.enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                    // the record moved: locate it again
                    pos = fieldOffset - start;
                    page = this.getPage();
                    data = page.getDataReadWrite();
                    slot = this.getSlot();
                    offset = this.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long movedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                        page = this.getPageFromPS(movedPs);
                        data = page.getDataReadWrite();
                        slot = this.getSlotFromPS(movedPs);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = this.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);

                        assert end > start;
                    }

                    fieldOffset = start + pos;
                }

                // The stored length is newStringLength, which is 8 for a big string, not the text
                // length.
                packInt(data, fieldOffset, newStringLength);
                fieldOffset += newLengthLength;
                if (bigString) {
                    if (wasBigString != 0L) {
                        // An existing big string is rewritten under its old id, so the 8 bytes in
                        // the record stay as they are.
                        this.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                    } else {
                        long bigStringOid = this.packBigString(this.getSession(), this.getOwnerId(), value);
                        // The buffer is taken from the page again after the big-string call,
                        // before the id is written into it.
                        data = page.getDataReadWrite();
                        setBigStringId(data, fieldOffset, bigStringOid);
                    }
                } else {
                    if (wasBigString != 0L) {
                        // Going from a big string to inline text deletes the stored string first,
                        // then takes the buffer again before writing.
                        this.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                        data = page.getDataReadWrite();
                    }

                    Page.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    @Override
    public void setDescription(String value) {
        this.checkWriteAuthority();
        this.setTextInternal(value);
    }

    /**
     * Same as setDescription without the write-authority check.
     */
    private void writeTextNoCheck(String value) {
        this.setTextInternal(value);
    }

    /**
     * Reads the first reference field, which follows the description, or the optional field when
     * the description is absent. A stored 0 means no reference. Any other value is a difference
     * from this node's page-and-slot, decoded with getRelDiff.
     */
    private NodeBase readPreviousRef() {
        this.checkInterrupt();
        Page page = this.getPage();
        byte[] data = page.getDataReadOnly();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadOnly();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            // The description is skipped only when present; with flag 0x20 set it takes no bytes.
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            assert pos < end;

            long encoded = unpackLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                long id = this.getRelDiff(encoded);
                id += this.getPageAndSlot();
                Page idPage = this.getPageFromPS(id);
                slot = this.getSlotFromPS(id);
                return NodeBase.nodeAt(idPage, slot);
            }
        }
    }

    @Override
    public NodeBase getPreviousChecked() {
        this.checkReadAuthority();
        return this.readPreviousRef();
    }

    @Override
    public NodeBase getPreviousRef() {
        return this.readPreviousRef();
    }

    /**
     * Rewrites the first reference field. Its packed size depends on the value, so the record is
     * shrunk or enlarged to fit before packing.
     */
    private void writePreviousRef(NodeBase value) {
        Page page = this.getPage();
        byte[] data = page.getDataReadWrite();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadWrite();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int oldLength = 0;
            int fieldOffset = 0;
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            fieldOffset = pos;

            assert fieldOffset < end;

            // oldLength is the packed size of the current value, measured before anything moves.
            oldLength = packedLongLen(data, fieldOffset);
            long encodedDiff;
            if (value == null) {
                encodedDiff = 0L;
            } else {
                encodedDiff = value.getPageAndSlot() - this.getPageAndSlot();

                // A node referring to itself would give a difference of 0, which is the encoding
                // for null.
                assert encodedDiff != 0L : encodedDiff;

                encodedDiff = getAbsDiff(encodedDiff);
            }

            int newLength = packedLongLen(encodedDiff);
            if (newLength < oldLength) {
                this.shrinkObject(data, slot, fieldOffset, oldLength - newLength);
            } else if (newLength > oldLength && this.enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                // As in setTextInternal, the offset is kept relative to the record start across a
                // move.
                pos = fieldOffset - start;
                page = this.getPage();
                data = page.getDataReadWrite();
                slot = this.getSlot();
                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    page = this.getPageFromPS(forwardedPs);
                    data = page.getDataReadWrite();
                    slot = this.getSlotFromPS(forwardedPs);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = this.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert end > start;
                }

                fieldOffset = start + pos;
            }

            packLong(data, fieldOffset, encodedDiff);
        }
    }

    @Override
    protected void setPreviousChecked(NodeBase value) {
        this.checkWriteAuthority();
        this.writePreviousRef(value);
    }

    @Override
    public void setPrevious(NodeBase value) {
        this.writePreviousRef(value);
    }

    /**
     * Reads the second reference field, one packed long past the first.
     */
    private NodeBase readNextRef() {
        this.checkInterrupt();
        Page page = this.getPage();
        byte[] data = page.getDataReadOnly();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadOnly();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);

            assert pos < end;

            long encoded = unpackLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                long id = this.getRelDiff(encoded);
                id += this.getPageAndSlot();
                Page idPage = this.getPageFromPS(id);
                slot = this.getSlotFromPS(id);
                return NodeBase.nodeAt(idPage, slot);
            }
        }
    }

    @Override
    protected NodeBase getNextRef() {
        return this.readNextRef();
    }

    /**
     * Writes the second reference field, the one readNextRef reads, with the same resize rules as
     * writePreviousRef.
     */
    private void writeSecondRef(NodeBase value) {
        Page page = this.getPage();
        byte[] data = page.getDataReadWrite();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadWrite();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int oldLength = 0;
            int fieldOffset = 0;
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            fieldOffset = pos;

            assert fieldOffset < end;

            oldLength = packedLongLen(data, fieldOffset);
            long encodedDiff;
            if (value == null) {
                encodedDiff = 0L;
            } else {
                encodedDiff = value.getPageAndSlot() - this.getPageAndSlot();

                assert encodedDiff != 0L : encodedDiff;

                encodedDiff = getAbsDiff(encodedDiff);
            }

            int newLength = packedLongLen(encodedDiff);
            if (newLength < oldLength) {
                this.shrinkObject(data, slot, fieldOffset, oldLength - newLength);
            } else if (newLength > oldLength && this.enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                pos = fieldOffset - start;
                page = this.getPage();
                data = page.getDataReadWrite();
                slot = this.getSlot();
                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    page = this.getPageFromPS(forwardedPs);
                    data = page.getDataReadWrite();
                    slot = this.getSlotFromPS(forwardedPs);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = this.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert end > start;
                }

                fieldOffset = start + pos;
            }

            packLong(data, fieldOffset, encodedDiff);
        }
    }

    @Override
    protected void setSecondRef(NodeBase value) {
        this.checkWriteAuthority();
        this.writeSecondRef(value);
    }

    /**
     * Reads the third reference field, two packed longs past the description, and resolves it as a
     * LibraryContext rather than a node.
     */
    private LibraryContext readThirdRef() {
        this.checkInterrupt();
        Page page = this.getPage();
        byte[] data = page.getDataReadOnly();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadOnly();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            assert pos < end;

            long encoded = unpackLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                long id = this.getRelDiff(encoded);
                id += this.getPageAndSlot();
                Page idPage = this.getPageFromPS(id);
                slot = this.getSlotFromPS(id);
                return LibraryContext.libraryAt(idPage, slot);
            }
        }
    }

    @Override
    protected LibraryContext getThirdRef() {
        return this.readThirdRef();
    }

}
