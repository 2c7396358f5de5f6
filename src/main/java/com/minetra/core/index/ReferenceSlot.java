/*
 * Keeps two object references in one persistent record: a leading flag byte whose 0x40 bit marks
 * the first reference as absent, an optional packed relative offset to the first object, and a
 * packed relative offset to the second, where zero means none. Every accessor first finds the
 * record's start and end in its page, following a redirect when the header byte is -128 or -127,
 * then walks the fields in that fixed order. Writers resize the record in place and find it again
 * if enlarging reports a move. Serialization and deserialization are split into chained steps so
 * each referenced object is handled between the two fields, with post-processing last.
 */
package com.minetra.core.index;

import com.minetra.core.StoredObject;
import com.minetra.core.util.PersistentSlotObject;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

/**
 * ReferenceSlot stores two references inside a single slot: a ChildIndexNode
 * and an AbstractIndex.
 */
abstract class ReferenceSlot extends PersistentSlotObject<AbstractIndex> {
	/**
	 * Create a ReferenceSlot in a slot.
	 * @param page a {@link Page} object
	 * @param slot an integer denoting the slot
	 */
	ReferenceSlot(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Get a new untyped ReferenceSlot from a given slot.
	 * @param page a {@link Page} object
	 * @param slot an integer denoting the slot
	 * @return a new ReferenceSlot instance
	 */
	public static ChildIndexNode fromSlot(Page page, int slot) {
		// Wraps an existing page and slot without reading them, so a bad slot only shows up on the
		// first field access.
		return new ChildIndexNode(page, slot);
	}

	/**
	 * Get a new typed ReferenceSlot from a given slot.
	 * @param page a {@link Page} object
	 * @param slot an integer denoting the slot
	 * @param type an integer representing a type
	 * @return the ReferenceSlot
	 */
	public static ChildIndexNode fromSlotWithType(Page page, int slot, int type) {
		return new ChildIndexNode(page, slot);
	}

	/**
	 * Allocates a new record near the owner's page with size 2, the flag byte plus room for the
	 * second field, and returns a node for the new page and slot, not for the owner.
	 */
	public static ChildIndexNode allocateFor(SegmentBackedNode owner) {
		Session session = owner.getSession();
		int clsSize = 1, offsetNext = clsSize, offsetIndex = clsSize;
		// second reference; the first one starts out empty
		++clsSize;
		long ps = allocateObject(session, owner.getPageid(), clsSize);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte data[] = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// start is the record's first byte, read as an unsigned short at the slot's offset.
		int start = Page.readUnsignedShort(data, offset);

		// The flag byte gets 0x40 or-ed in, so readFirst returns null and readSecond and
		// writeSecond skip no first field.
		data[start] = (byte) (0x3f);
		data[start] |= 0x40;
		return new ChildIndexNode(page, slot);
	}

	/**
	 * Finds the record, then decodes the first field as a packed relative page-and-slot value and
	 * adds it to this object's own page-and-slot to locate the child.
	 */
	private ChildIndexNode readFirst() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The end bound sits two bytes before the start entry; a record with end <= start is
		// rejected with a MinetraException.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A header byte of -128 or -127 means the data lives elsewhere: -128 carries a packed
		// relative offset right after the header, -127 uses getForwardedOid; page, slot and bounds
		// are then read again at the target.
		if (data[start] <= -127) {
			long refps = (data[start] == -128)
					? (getPageAndSlot() + getRelDiff(unpackLong(data,
							start + 1)))
					: getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// With the absent bit set no first field is stored, so there is nothing to decode.
		if ((data[start] & 0x40) != 0) {
			return null;
		}
		int fieldStart = start;
		++fieldStart;
		assert fieldStart < end;
		long packed = unpackLong(data, fieldStart);

		long diff = getRelDiff(packed);
		// Example: if this object's page-and-slot value is P and the decoded diff is -5, the child
		// is loaded from P - 5.
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return ChildIndexNode.fromSlot(idPage, idSlot);
	}

	/**
	 * Checks read authority first; internal callers such as addAllReferences use
	 * readFirstUnchecked instead.
	 */
	ChildIndexNode getFirst() {
		checkReadAuthority();
		return readFirst();
	}

	private ChildIndexNode readFirstUnchecked() {
		return readFirst();
	}

	private void writeFirst(ChildIndexNode value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128)
					? (getPageAndSlot() + getRelDiff(unpackLong(data,
							start + 1)))
					: getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fieldOffset = 0;
		int oldLen = 0;
		// Currently absent: the bit is cleared now and oldLen stays 0, so the new field is
		// inserted rather than replaced.
		if ((data[start] & 0x40) != 0) {
			data[start] &= ~0x40;
		} else {
			int fieldStart = start;
			++fieldStart;
			fieldOffset = fieldStart;
			assert fieldOffset < end;
			// Otherwise the existing packed bytes are measured so the record is resized only by
			// the difference.
			oldLen = packedLongLen(data, fieldOffset);
		}
		// Storing null sets the absent bit again and removes any old field bytes, leaving the
		// second field right after the header.
		if (value == null) {
			int fieldStart = start;
			data[fieldStart] |= 0x40;
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
			return;
		}
		// The stored value is the distance from this object to the target; the assert excludes a
		// zero distance, that is a node pointing at itself.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long packed = getAbsDiff(diff);
		if (fieldOffset == 0) {
			int fieldStart = start;
			++fieldStart;
			fieldOffset = fieldStart;
		}
		int len = packedLongLen(packed);
		// Example: replacing a 3-byte packed value with a 1-byte one shrinks by 2, replacing 1
		// byte with 3 enlarges by 2, and equal lengths are overwritten in place.
		if (len < oldLen) {
			shrinkObject(data, slot, fieldOffset, oldLen - len);
		} else if (len > oldLen) {
			// A true result means the record may have moved, so data, slot and bounds are looked
			// up again and fieldOffset is rebuilt from its saved distance to start.
			if (enlarge(data, slot, fieldOffset, len - oldLen)) {
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", "
									+ getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refps = (data[start] == -128)
							? (getPageAndSlot() + getRelDiff(unpackLong(data,
									start + 1)))
							: getForwardedOid();
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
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
		// Writes the packed value into space now sized exactly for it.
		packLong(data, fieldOffset, packed);
	}

	void setFirst(ChildIndexNode value) {
		checkWriteAuthority();
		writeFirst(value);
	}

	private void setFirstUnchecked(ChildIndexNode value) {
		writeFirst(value);
	}

	/**
	 * Skips the first field when present and reads the second packed value; a stored 0 means no
	 * reference, so null is returned.
	 */
	private AbstractIndex readSecond() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128)
					? (getPageAndSlot() + getRelDiff(unpackLong(data,
							start + 1)))
					: getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		++fieldStart;
		if ((data[start] & 0x40) == 0) {
			fieldStart += packedLongLen(data, fieldStart);
		}
		assert fieldStart < end;
		long packed = unpackLong(data, fieldStart);
		if (packed == 0) {
			return null;
		}

		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return AbstractIndex.load(idPage, idSlot);
	}

	AbstractIndex getSecond() {
		checkReadAuthority();
		return readSecond();
	}

	private AbstractIndex readSecondUnchecked() {
		return readSecond();
	}

	/**
	 * Unlike the first field, the second is always stored: null is written as packed 0 rather than
	 * removing bytes, and the field is resized to the new packed length as in writeFirst.
	 */
	private void writeSecond(AbstractIndex value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128)
					? (getPageAndSlot() + getRelDiff(unpackLong(data,
							start + 1)))
					: getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fieldOffset = 0;
		int oldLen = 0;
		int fieldStart = start;
		++fieldStart;
		// The second field's offset depends on whether the first field exists, so it is found by
		// skipping the first packed value's length.
		if ((data[start] & 0x40) == 0) {
			fieldStart += packedLongLen(data, fieldStart);
		}
		fieldOffset = fieldStart;
		assert fieldOffset < end;
		oldLen = packedLongLen(data, fieldOffset);
		long packed;
		if (value == null) {
			packed = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldLen) {
			shrinkObject(data, slot, fieldOffset, oldLen - len);
		} else if (len > oldLen) {
			// Same relocation handling as writeFirst: after the record is found again, fieldOffset
			// keeps its distance from start.
			if (enlarge(data, slot, fieldOffset, len - oldLen)) {
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", "
									+ getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refps = (data[start] == -128)
							? (getPageAndSlot() + getRelDiff(unpackLong(data,
									start + 1)))
							: getForwardedOid();
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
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
		packLong(data, fieldOffset, packed);
	}

	void setSecond(AbstractIndex value) {
		checkWriteAuthority();
		writeSecond(value);
	}

	private void setSecondUnchecked(AbstractIndex value) {
		writeSecond(value);
	}

	@Override
	public ChildIndexNode cloneObjectTo(com.minetra.kernel.Session sess) {
		// The original page is flushed before the other session fetches the page with the same id,
		// and the clone wraps the same slot number there.
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = sess.getPage(origPage.getPageId());
		return new ChildIndexNode(clonePage, getSlot());
	}

	/**
	 * Writes the flag byte; when the first reference is present, a step serializing the first
	 * object is linked ahead of SecondRefReader, which receives fieldStart already moved past the
	 * first field.
	 */
	@Override
	protected com.minetra.core.WriteTask serializeFields(
			com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack)
			throws java.io.IOException {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = (data[start] == -128)
					? (getPageAndSlot() + getRelDiff(unpackLong(data,
							start + 1)))
					: getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		serializer.writeByte((byte) data[fieldStart]);
		++fieldStart;
		long packed;
		if ((data[start] & 0x40) == 0) {
			packed = unpackLong(data, fieldStart);
			fieldStart += packedLongLen(packed);
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idPage = getPageFromPS(id);
			int idSlot = getSlotFromPS(id);
			ChildIndexNode value = ChildIndexNode.fromSlot(idPage, idSlot);
			stack = new SecondRefReader(slotPage, start, end, fieldStart, stack);
			stack = new com.minetra.core.SerializeObjectStep(value, stack);
		} else {
			stack = new SecondRefReader(slotPage, start, end, fieldStart, stack);
		}
		return stack;
	}

	/**
	 * Reads the second packed value at freeSpace, turns a non-zero value into an AbstractIndex
	 * relative to the outer object's page-and-slot, and links its serialization ahead of
	 * PostProcessStep; a zero value serializes null.
	 */
	private class SecondRefReader extends com.minetra.core.SlotPageStep {
		SecondRefReader(Page slotPage, int start, int end, int fieldStart,
				com.minetra.core.WriteTask next) {
			super(slotPage, start, end, fieldStart, next);
		}

		@Override
		protected com.minetra.core.WriteTask write(
				com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack)
				throws java.io.IOException {
			byte[] data = slotPage.getDataReadOnly();
			long packed = StoredObject.unpackLong(data, freeSpace);
			freeSpace += StoredObject.packedLongLen(packed);
			AbstractIndex value;
			if (packed == 0) {
				value = null;
			} else {
				long diff = ReferenceSlot.getRelDiff(packed);
				long id = ReferenceSlot.this.getPageAndSlot() + diff;
				Page idPage = ReferenceSlot.this.getPageFromPS(id);
				int idSlot = StoredObject.getSlotFromPS(id);
				value = AbstractIndex.load(idPage, idSlot);
			}
			stack = new PostProcessStep(slotPage, start, end, freeSpace, stack);
			stack = new com.minetra.core.SerializeObjectStep(value, stack);
			return stack;
		}
	}

	/**
	 * Last serialization step for this record, linked after both referenced objects; it hands off
	 * to serializePostProcess and returns the remaining stack unchanged.
	 */
	private class PostProcessStep extends com.minetra.core.SlotPageStep {
		PostProcessStep(Page slotPage, int start, int end, int fieldStart,
				com.minetra.core.WriteTask next) {
			super(slotPage, start, end, fieldStart, next);
		}

		@Override
		protected com.minetra.core.WriteTask write(
				com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack)
				throws java.io.IOException {
			slotPage.getDataReadOnly();
			ReferenceSlot.this.serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Rebuilds the record from the stream: reads the single flag byte, allocates a record sized
	 * for it, copies the flags in and binds this object to the new page and slot before any
	 * reference is read.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(
			com.minetra.core.Deserializer deserializer,
			com.minetra.core.DeserializeStep stack) throws java.io.IOException {
		byte[] flags = new byte[1];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		// Example: flags with 0x40 set give size 2 (header plus second field); with it clear the
		// size is 3.
		int clsSize = 1;

		// Add first slot if is not empty
		if ((flags[0] & 0x40) == 0) {
			++clsSize;
		}

		// Add second slot (always available)
		++clsSize;

		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), clsSize);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < flags.length; i++) {
			data[start + i] = flags[i];
		}
		// Binding here lets the loaders below call the unchecked setters, which compute offsets
		// relative to this object's page and slot.
		setPageAndSlot(page, slot);

		if ((flags[0] & 0x40) == 0) {
			int type = deserializer.readByte();
			// A type byte of -128 gives FirstRefLoader null, so no first reference is written.
			if (type == -128) {
				stack = new FirstRefLoader(null, flags, stack);
			} else {
				// Otherwise a node with no page is made and filled by DeserializeObjectStep,
				// linked ahead of FirstRefLoader, which stores it once loaded.
				ChildIndexNode value = ChildIndexNode.fromSlotWithType(null, 0, type);
				stack = new FirstRefLoader(value, flags, stack);
				stack = new com.minetra.core.DeserializeObjectStep(value, stack);
			}
		} else {
			stack = new FirstRefLoader(null, flags, stack);
		}
		return stack;
	}

	/**
	 * Runs after the first object is loaded: stores it without a write-authority check, then reads
	 * the second reference's type byte and queues its loading the same way, with -128 again
	 * meaning nothing to store.
	 */
	private class FirstRefLoader extends com.minetra.core.DeserializeStep {
		private final ChildIndexNode firstRef;
		private final byte[] flags;

		FirstRefLoader(ChildIndexNode value, byte[] flags,
				com.minetra.core.DeserializeStep stack) {
			super(stack);
			firstRef = value;
			this.flags = flags;
		}

		@Override
		protected com.minetra.core.DeserializeStep advance(
				com.minetra.core.Deserializer deserializer,
				com.minetra.core.DeserializeStep stack) throws java.io.IOException {
			if (firstRef != null) {
				ReferenceSlot.this.setFirstUnchecked(firstRef);
			}
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new SecondRefLoader(null, flags, stack);
			} else {
				AbstractIndex value = AbstractIndex.create(null, 0, type);
				stack = new SecondRefLoader(value,flags, stack);
				stack = new com.minetra.core.DeserializeObjectStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Stores the loaded second object, if any, without an authority check, then runs
	 * deserializePostProcess as the last step for this record.
	 */
	private class SecondRefLoader extends com.minetra.core.DeserializeStep {
		private final AbstractIndex secondRef;
		private final byte[] flags;

		SecondRefLoader(AbstractIndex value, byte[] flags,
				com.minetra.core.DeserializeStep stack) {
			super(stack);
			secondRef = value;
			this.flags = flags;
		}

		@Override
		protected com.minetra.core.DeserializeStep advance(
				com.minetra.core.Deserializer deserializer,
				com.minetra.core.DeserializeStep stack) throws java.io.IOException {
			if (secondRef != null) {
				ReferenceSlot.this.setSecondUnchecked(secondRef);
			}
			ReferenceSlot.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Passes both referenced objects to addReference with seen and objectsToProcess, reading them
	 * without authority checks, and then adds the references from addNonXodObjectReferences.
	 */
	@Override
	public void addAllReferences(java.util.Set<Long> seen,
			java.util.Collection<StoredObject> objectsToProcess) {
		ChildIndexNode object = readFirstUnchecked();
		addReference(seen, objectsToProcess, object);
		AbstractIndex object1 = readSecondUnchecked();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

}
