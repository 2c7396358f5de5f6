/*
 * Persistent slot made of a flag byte, an optional packed relative reference to a VersionListNode,
 * and a packed relative reference to a VersionSpace. The node reference is absent when bit 0x40 of
 * the flag byte is set, and a version-space value of 0 means none. Every reader and writer first
 * locates the slot bytes, following a redirect when the first byte is 0x80 or 0x81, and stores
 * each reference as a difference from this object's page-and-slot, converted with getAbsDiff and
 * getRelDiff. Checked entry points add an authority check before the shared private helpers.
 * Serialization and deserialization push step objects onto a stack, so the referenced node is
 * handled as a separate object.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.core.util.DomSlotField2;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.VersionSpace;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent slot holding an optional reference to a {@link VersionListNode}, followed by a
 * reference to a {@link VersionSpace}.
 */
abstract class ReferenceSlotField extends com.minetra.core.StoredObject {
	ReferenceSlotField(final Page database, final int slot) {
		super(database, slot);
	}

	/**
	 * Allocates a new slot on or near the page of the given owner, holding a null node reference.
	 * 
	 * @param obj
	 *        owner whose page is used for the allocation.
	 * @return allocated {@link VersionListNode}.
	 */
	public static VersionListNode allocate(final DomLibrary obj) {
		// Two bytes are allocated on or near the owner's page. The flag byte ends as 0x7F, and its
		// 0x40 bit marks the node reference as null, so only the version-space byte follows.
		final Session session = obj.getSession();
		final int offsetNext = 1;
		final int size = 1 + offsetNext;
		final long ps = allocateObject(session, obj.getPageid(), size);
		final Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		final byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		final int start = Page.readUnsignedShort(data, offset);
		data[start] = 0x3F;
		data[start] |= 0x40;
		return new VersionListNode(page, slot);
	}

	/**
	 * Wraps an existing slot without reading or checking its bytes.
	 */
	public static VersionListNode wrapSlot(final Page page, final int slot) {
		return new VersionListNode(page, slot);
	}

	public static VersionListNode wrapTypedSlot(final Page page, final int slot, final int type) {
		return new VersionListNode(page, slot);
	}

	/**
	 * Resolves the slot, returns null when the null bit is set, and otherwise decodes the packed
	 * difference after the flag byte and adds it to this object's page-and-slot.
	 */
	private VersionListNode readReference() {
		checkInterrupt();
		Page database = getPage();
		byte[] data = database.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An end offset not beyond the start means the slot has no bytes, which is reported as
		// error 104.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// (byte) 0x81 is -127, so only first bytes 0x80 (-128) and 0x81 pass. With 0x80 the target
		// comes from the packed relative value after it, and with 0x81 from getForwardedOid(). Any
		// other first byte, such as 0x7F, is the flag byte itself.
		if (data[start] <= (byte) 0x81) {
			final long refPs = data[start] == (byte) 0x80
					? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
					: getForwardedOid();
			database = getPageFromPS(refPs);
			data = database.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start] & 0x40) != 0) {
			return null; // null reference
		}
		int pos = start;
		pos++;
		assert pos < end;
		// For example, with this object at page-and-slot P and a decoded difference of -5, the
		// target is P - 5.
		final long value = unpackLong(data, pos);
		final long diff = getRelDiff(value);
		final long ps = getPageAndSlot() + diff;
		final Page destPage = getPageFromPS(ps);
		final int destSlot = getSlotFromPS(ps);
		return VersionListNode.wrapSlot(destPage, destSlot);
	}

	VersionListNode readReferenceChecked() {
		checkReadAuthority();
		return readReference();
	}

	private VersionListNode readReferenceUnchecked() {
		return readReference();
	}

	/**
	 * Handles four cases. Null over null clears and then resets the null bit. Non-null over null
	 * grows the slot by the new packed length. Null over non-null sets the bit and removes the old
	 * bytes. Non-null over non-null resizes by the length difference before packing.
	 */
	private void writeReference(final VersionListNode node) {
		Page database = getPage();
		byte[] data = database.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			final long refPs = data[start] == (byte) 0x80
					? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
					: getForwardedOid();
			database = getPageFromPS(refPs);
			data = database.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = 0;
		int oldl = 0;
		// The bit is cleared up front; if node is null it is set again just below.
		if ((data[start] & 0x40) != 0) { // this is a null reference
			data[start] &= (byte) ~0x40;
		}
		else {
			pos = start;
			pos++;
			assert pos < end;
			oldl = packedLongLen(data, pos);
		}
		if (node == null) {
			data[start] |= 0x40;
			if (oldl != 0) {
				shrinkObject(data, slot, pos, oldl);
			}
			return;
		}

		// A zero difference would point the slot at itself, which the assertion rules out.
		final long diff = node.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		final long value = getAbsDiff(diff);

		if (pos == 0) {
			pos = start;
			pos++;
		}
		final int packed = packedLongLen(value);
		// Old and new packed lengths are compared so that exactly the bytes the new value needs
		// remain at pos.
		if (packed < oldl) {
			shrinkObject(data, slot, pos, oldl - packed);
		}
		else if (packed > oldl) {
			// When enlarge returns true the code stops trusting the byte array and offsets it
			// holds and resolves the slot again. pos is kept relative to start so it can be
			// rebased; for example, start 100 and pos 101 give 1, and a new start of 40 gives pos
			// 41.
			if (enlarge(data, slot, pos, packed - oldl)) {
				pos -= start;
				database = getPage();
				data = database.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= (byte) 0x81) {
					final long refPs = data[start] == (byte) 0x80
							? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
							: getForwardedOid();
					database = getPageFromPS(refPs);
					data = database.getDataReadWrite();
					slot = getSlotFromPS(refPs);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				pos += start;
			}
		}
		packLong(data, pos, value);
	}

	/**
	 * Checks write authority first; applyReference skips that check and is used when rebuilding
	 * during deserialization.
	 */
	void setReference(final VersionListNode node) {
		checkWriteAuthority();
		writeReference(node);
	}

	private void applyReference(final VersionListNode node) {
		writeReference(node);
	}

	/**
	 * Skips the node reference when present, then decodes the version-space value; 0 returns null
	 * instead of a VersionSpace.
	 */
	private VersionSpace readVersionSpace() {
		checkInterrupt();
		Page database = getPage();
		byte[] data = database.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			final long refPs = data[start] == (byte) 0x80
					? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
					: getForwardedOid();
			database = getPageFromPS(refPs);
			data = database.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos++;
		if ((data[start] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		assert pos < end;
		final long value = unpackLong(data, pos);
		if (value == 0) {
			return null;
		}
		final long diff = getRelDiff(value);
		final long ps = getPageAndSlot() + diff;
		final Page destPage = getPageFromPS(ps);
		final int destSlot = getSlotFromPS(ps);
		return VersionSpace.fromSlot(destPage, destSlot);
	}

	VersionSpace readVersionSpaceChecked() {
		checkReadAuthority();
		return readVersionSpace();
	}

	private VersionSpace readVersionSpaceUnchecked() {
		return readVersionSpace();
	}

	/**
	 * A null VersionSpace is stored as 0, matching readVersionSpace. The slot is resized by the
	 * difference between the old and new packed lengths.
	 */
	private void writeVersionSpace(final VersionSpace node) {
		Page database = getPage();
		byte[] data = database.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			final long refPs = data[start] == (byte) 0x80
					? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
					: getForwardedOid();
			database = getPageFromPS(refPs);
			data = database.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = 0;
		pos = start;
		pos++;
		int oldl = 0;
		// The version-space value starts right after the node reference when that reference
		// exists, and right after the flag byte otherwise.
		if ((data[start] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		assert pos < end;
		oldl = packedLongLen(data, pos);
		final long value;
		final long diff;
		if (node == null) {
			value = 0;
		}
		else {
			diff = node.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			value = getAbsDiff(diff);
		}

		final int packed = packedLongLen(value);
		if (packed < oldl) {
			shrinkObject(data, slot, pos, oldl - packed);
		}
		else if (packed > oldl) {
			// The same reload-and-rebase logic as in writeReference keeps pos pointing at the
			// version-space value.
			if (enlarge(data, slot, pos, packed - oldl)) {
				pos -= start;
				database = getPage();
				data = database.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= (byte) 0x81) {
					final long refPs = data[start] == (byte) 0x80
							? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
							: getForwardedOid();
					database = getPageFromPS(refPs);
					data = database.getDataReadWrite();
					slot = getSlotFromPS(refPs);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				pos += start;
			}
		}
		packLong(data, pos, value);
	}

	/**
	 * Checks write authority before writing; applyVersionSpace writes without that check.
	 */
	void setVersionSpace(final VersionSpace node) {
		checkWriteAuthority();
		writeVersionSpace(node);
	}

	void applyVersionSpace(final VersionSpace node) {
		writeVersionSpace(node);
	}

	@Override
	public VersionListNode cloneObjectTo(final Session session) {
		final Page database = getPage();
		// This page is flushed before the target session fetches the page with the same id, and
		// the clone keeps the same slot number.
		database.flush();

		final Page destPage = session.getPage(database.getPageId());
		final VersionListNode obj = new VersionListNode(destPage, this.getSlot());
		return obj;
	}

	/**
	 * Pushed beneath the referenced node's SerializeObjectStep, or alone when the reference is
	 * null. It moves freeSpace past the packed version-space value, then calls
	 * serializePostProcess.
	 */
	private class ReferenceSerializeTail extends SlotPageStep {
		ReferenceSerializeTail(final Page database, final int start, final int end, final int free, final WriteTask tail) {
			super(database, start, end, free, tail);
		}

		@Override
		protected WriteTask write(final DataStreamWriter serializer, final WriteTask stack) throws IOException {
			final byte[] data = slotPage.getDataReadOnly();
			final long value = StoredObject.unpackLong(data, freeSpace);
			freeSpace += StoredObject.packedLongLen(value);

			ReferenceSlotField.this.serializePostProcess(serializer);
			return stack;
		}
	}

	@Override
	protected WriteTask serializeFields(final DataStreamWriter serializer, WriteTask stack) throws IOException {
		Page database = getPage();
		byte[] data = database.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= (byte) 0x81) {
			final long refPs = data[start] == (byte) 0x80
					? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
					: getForwardedOid();
			database = getPageFromPS(refPs);
			data = database.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		// Only the flag byte is copied raw; a non-null node reference is emitted as a serialized
		// object step rather than as packed bytes.
		serializer.writeByte(data[pos]);
		pos++;
		if ((data[start] & 0x40) == 0) {
			final long value = unpackLong(data, pos);
			pos += packedLongLen(value);

			final long diff = getRelDiff(value);
			final long ps = getPageAndSlot() + diff;
			final Page destPage = getPageFromPS(ps);
			final int destSlot = getSlotFromPS(ps);
			final VersionListNode node = VersionListNode.wrapSlot(destPage, destSlot);

			stack = new ReferenceSerializeTail(database, start, end, pos, stack);
			stack = new SerializeObjectStep(node, stack);
		}
		else {
			stack = new ReferenceSerializeTail(database, start, end, pos, stack);
		}
		return stack;
	}

	/**
	 * Applies the rebuilt node reference without an authority check when one was read, then runs
	 * deserializePostProcess.
	 */
	private class ReferenceDeserializeTail extends DeserializeStep {
		private final VersionListNode node;
		private final byte[] flags;

		ReferenceDeserializeTail(final VersionListNode node, final byte[] flags, final DeserializeStep tail) {
			super(tail);
			this.node = node;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(
				final Deserializer deserializer,
				final DeserializeStep stack) throws IOException {
			if (node != null) {
				ReferenceSlotField.this.applyReference(node);
			}
			ReferenceSlotField.this.deserializePostProcess(deserializer);

			return stack;
		}
	}

	@Override
	protected DeserializeStep deserializeFields(
			final Deserializer deserializer,
			DeserializeStep stack) throws IOException {

		// Exactly one flag byte is read.
		final byte[] flags = new byte[1];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = deserializer.readByte();
		}

		final Session session = deserializer.getSession();
		// The initial size is the flag byte, one byte for the node reference when the 0x40 bit is
		// clear, and one byte for the version space. For example, flags 0x7F give 2 and 0x3F give
		// 3. writeReference enlarges the slot later if a packed value needs more bytes.
		int pos = 1;
		if ((flags[0] & 0x40) == 0) {
			pos++;
		}
		pos++;
		final int size = pos;
		final StoredObject owner = deserializer.currentOwner();
		final long ps = allocateObject(session, owner.getPageid(), size);
		final Page database = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		final byte[] data = database.getDataReadWrite();
		pos = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, pos);
		for (int i = 0; i < flags.length; i++) {
			data[start + i] = flags[i];
		}

		// Rebinds this object to the newly allocated slot, so later reference writes land there.
		setPageAndSlot(database, slot);

		if ((flags[0] & 0x40) == 0) {
			// A type byte of 0x80 means no nested object follows. Any other value gets a node with
			// no page yet, handled by the DeserializeObjectStep pushed above the tail.
			final int type = deserializer.readByte();
			if (type == (byte) 0x80) {
				stack = new ReferenceDeserializeTail(null, flags, stack);
			}
			else {
				final VersionListNode node = VersionListNode.wrapTypedSlot(null, 0, type);

				stack = new ReferenceDeserializeTail(node, flags, stack);
				stack = new DeserializeObjectStep(node, stack);
			}
		}
		else {
			stack = new ReferenceDeserializeTail(null, flags, stack);
		}

		return stack;
	}

	@Override
	public void addAllReferences(final Set<Long> addedObjects, final Collection<StoredObject> oidList) {
		// The reads skip authority checks, and either reference may be null when it is passed to
		// addReference.
		final VersionListNode handle = readReferenceUnchecked();
		addReference(addedObjects, oidList, handle);
		final VersionSpace versionSpace = readVersionSpaceUnchecked();
		addReference(addedObjects, oidList, versionSpace);
		addNonXodObjectReferences(addedObjects, oidList);
	}
}
