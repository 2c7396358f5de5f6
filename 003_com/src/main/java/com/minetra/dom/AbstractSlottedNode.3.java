package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.SerializeStep;
import com.minetra.core.Serializer;
import com.minetra.core.SlotSerializeStep;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.ChildNode;

import java.io.IOException;

abstract class AbstractSlottedNode extends IndexedDomNode {
    /**
     * Restores the child reference and then reads the optional text entry that follows it in the
     * stream.
     */
    private class ChildRefDeserializeFrame extends DeserializeStep {
        private final VersionNode childRef;
        private final byte[] flags;
        private final int[] bytePos;


		ChildRefDeserializeFrame(VersionNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			childRef = value;
			this.flags = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
				throws IOException {
            // A null reference leaves the stored child untouched.
            if (childRef != null) {
                AbstractSlottedNode.this.storeChildRefDirect(childRef);
            }
			// When bit 4 of the flag byte at bytePos[1] is set, no type byte is in the stream and
			// the head step receives null.
			if ((flags[bytePos[1]] & 4) == 0) {
				int type = deserializer.readByte();
				// -128 marks a missing entry
				if (type == -128) {
					stack = new DeserializeHead(null, flags, bytePos, stack);
				} else {
					// The entry is created empty with only its type; the object step pushed above
					// the head fills it from the stream before the head receives it.
					PageSlotText value = PageSlotText.create(null, 0, type);
					stack = new DeserializeHead(value, flags, bytePos, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new DeserializeHead(null, flags, bytePos, stack);
            }
			return stack;
		}
	}

	/**
	 * Finishes deserialization of this node's block: owner link, post-processing, owner fields,
	 * then the owner is popped.
	 */
	private class DeserializeBlockFrame extends DeserializeStep {
        private final PageSlotText entry;
        private final byte[] flags;
        private final int[] bytePos;


        DeserializeBlockFrame(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
            entry = value;
            this.flags = flags;
            bytePos = bytepos;
        }

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
				throws IOException {
            // A null entry leaves the owner reference unchanged.
            if (entry != null) {
                AbstractSlottedNode.this.setOwnerRefInternal(entry);
            }
            AbstractSlottedNode.this.deserializePostProcess(deserializer);
			AbstractSlottedNode.this.deserializeOwnerFields(deserializer);
			// Popped last so the owner is still current while its fields are read.
			deserializer.popOwner();
			return stack;
		}
	}

	/**
	 * Serializes this node's slot range and then its post-processing and owner fields.
	 */
	private class SerializeBlockFrame extends SlotSerializeStep {
        SerializeBlockFrame(Page slotpage, int start, int end, int fs, SerializeStep next) {
            super(slotpage, start, end, fs, next);
        }

		@Override
		protected SerializeStep serialize(Serializer serializer, SerializeStep stack) throws IOException {
            page.getDataReadOnly();
            AbstractSlottedNode.this.serializePostProcess(serializer);
            AbstractSlottedNode.this.serializeOwnerFields(serializer);
            return stack;
        }
	}

    /**
     * Locates this node's record, following a forward if the slot holds one, then walks the packed
     * fields to the library reference.
     */
    private DomLibrary readLibraryRef() {
        // Checks for interruption before any page access.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted slot range means the record is unusable; error 104 reports the
        // class, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 (the only byte values at or below -127) means the record
        // lives in another slot: -128 is followed by a packed relative difference from this node,
        // and -127 uses the forwarded oid instead.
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
            // The resolved slot must be below the unsigned short stored at offset 27 of the target
            // page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The fields come in a fixed order: id, an optional packed long (skipped unless the record
        // is detached or the 0x40 ref flag is set), a packed long, a packed int, then two
        // length-prefixed blocks. The library reference follows them, and every reader and writer
        // must walk the same order.
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            // The length is read at the old position before the sum is added. For example, a
            // one-byte prefix holding 5 skips 6 bytes. The block is absent in large records or
            // when searchable bit 0x80 is set.
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            // Same skip for the second block, controlled by searchable bit 0x40.
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        assert fieldStart < end;
        long encoded = unpackLong(data, fieldStart);
        // An encoded value of zero stands for a null reference.
        if (encoded == 0) {
            return null;
        }
        // References are stored as a difference from this node's page-and-slot. For example, if
        // the target is 3 past this node, the writer stores getAbsDiff(3) and the reader adds
        // getRelDiff of that value back.
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.get(idpage, idslot);
    }

    /**
     * Checks read authority first; getLibraryValue reads the same field without that check.
     */
    public DomLibrary getLibraryRef() {
        checkReadAuthority();
        return readLibraryRef();
    }

    @Override
	public DomLibrary getLibraryValue() {
        return readLibraryRef();
    }

	private void writeLibraryRef(DomLibrary value) {
        Page slotpage = getPage();
        // Every page used on this path is fetched writable, because packLong, shrinkObject and
        // enlarge change the bytes.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        int fieldOffset = fieldStart;
        assert fieldOffset < end;
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A self-reference would give a zero difference, which the assert rules out because
            // zero is the null encoding.
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        // A shorter encoding is shrunk in place and an equal one is overwritten directly, so only
        // growth can relocate the record.
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // Taken before the buffer and start are reloaded, because only the distance from the
            // record start stays valid after the move.
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        packLong(data, fieldOffset, encoded);
    }

	@Override
	protected void setLibraryValue(DomLibrary value) {
        checkWriteAuthority();
        writeLibraryRef(value);
    }

    /**
     * Writes without the write-authority check that setLibraryValue makes.
     */
    public void setLibraryRefRaw(DomLibrary value) {
        writeLibraryRef(value);
    }

    /**
     * Same walk as readLibraryRef, plus one more packed long skipped before the field.
     */
    private DomLibrary readLibraryRefSkipLen() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // This reference sits one packed long after the library reference, so it is written and
        // read at that position.
        fieldStart += packedLongLen(data, fieldStart);
        assert fieldStart < end;
        long encoded = unpackLong(data, fieldStart);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.get(idpage, idslot);
    }

    private DomLibrary getLibraryRefSkipLen() {
        checkReadAuthority();
        return readLibraryRefSkipLen();
    }

	@Override
	protected DomLibrary getLibraryRefSkipLenValue() {
		return readLibraryRefSkipLen();
	}

	private void writeLibraryRefSkipLen(DomLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        int fieldOffset = fieldStart;
        assert fieldOffset < end;
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        packLong(data, fieldOffset, encoded);
    }

	@Override
	public void setLibraryRefSkipLenValue(DomLibrary value) {
        checkWriteAuthority();
        writeLibraryRefSkipLen(value);
    }

    private void writeLibraryRefSkipLenRaw(DomLibrary value) {
        writeLibraryRefSkipLen(value);
    }

    /**
     * Same walk as readLibraryRef, plus two more packed longs skipped before the field.
     */
    private LibraryContextNode readNodeRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // The node reference sits after both the library reference and the skip-len reference.
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedLongLen(data, fieldStart);
        assert fieldStart < end;
        long encoded = unpackLong(data, fieldStart);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContextNode.get(idpage, idslot);
    }

	public LibraryContextNode getNodeRef() {
		checkReadAuthority();
		return readNodeRef();
	}

	@Override
	protected LibraryContextNode getNodeRefValue() {
		return readNodeRef();
	}

	/**
	 * Same layout walk as readNodeRef; the rewrite steps match writeLibraryRef.
	 */
	private void writeNodeRef(LibraryContextNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedLongLen(data, fieldStart);
        int fieldOffset = fieldStart;
        assert fieldOffset < end;
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        packLong(data, fieldOffset, encoded);
    }

	@Override
	public void setNodeRefValue(LibraryContextNode value) {
        checkWriteAuthority();
        writeNodeRef(value);
    }

    private void writeNodeRefRaw(LibraryContextNode value) {
        writeNodeRef(value);
    }

    /**
     * Reads the child reference, which only exists for records that are not large and have
     * searchable bit 0x10 clear.
     */
    private ChildNode readChildRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // The child reference is present only in records that are not large and whose searchable
        // bit 0x10 is clear; otherwise the method returns null without reading. The stored value
        // is always decoded, so zero is not treated as null here.
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0) {
            int fieldStart = start;
            fieldStart += getIdOffset(data, start);
            if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                fieldStart += packedLongLen(data, fieldStart);
            }
            fieldStart += packedLongLen(data, fieldStart);
            fieldStart += packedIntLen(data, fieldStart);
            if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
                fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
            }
            if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
                fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
            }
            // This field lies past the library, skip-len and node references.
            fieldStart += packedLongLen(data, fieldStart);
            fieldStart += packedLongLen(data, fieldStart);
            fieldStart += packedLongLen(data, fieldStart);
            assert fieldStart < end;
            long encoded = unpackLong(data, fieldStart);
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // When a node context is set, the child is resolved within that context.
            if (getNodeContext() != null) {
                return ChildNode.getInContext(idpage, idslot, getNodeContext());
            } else {
                return ChildNode.get(idpage, idslot);
            }
        }
        return null;
    }

    @Override
	public ChildNode getChildRef() {
        checkReadAuthority();
        return readChildRef();
    }

	private ChildNode getChildRefValue() {
        return readChildRef();
	}

}
