/*
 * Keeps a list node for indexes under construction in one page slot. The slot holds a type byte
 * whose 0x40 bit marks the reference field as absent, then a packed offset to another
 * IndexConstructionNode, then a packed offset to a MinetraIndexInConstruction, where a packed 0
 * means none. Both offsets are differences from this node's own page-and-slot. Every reader and
 * writer first resolves the slot, following a relocation or forwarding marker to where the bytes
 * really are, then reads or rewrites one field in place and grows or shrinks the slot to fit.
 * Serialising and deserialising are split into chained steps, so each referenced object is handled
 * before the field after it is finished.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class IndexReferenceNode extends ListNode<MinetraIndexInConstruction> {
	/**
	 * Create a reference node for the given page and slot
	 */

	IndexReferenceNode(Page page, int slotno) {
		super(page, slotno);
	}

	/**
	 * Create a reference node for the given page and slot
	 */

	public static IndexConstructionNode createRef(Page page, int slotno) {
		return new IndexConstructionNode(page, slotno);
	}


	/**
	 * deserializeFields calls this with a null page and slot 0 to get a node that is then handed
	 * to ObjectDeserializeStep.
	 */
	public static IndexConstructionNode createTypedRef(Page page, int slotno, int Type) {
		return new IndexConstructionNode(page, slotno);
	}

	/**
	 * Create a single reference
	 */
	public static IndexConstructionNode allocateRef(DomLibraryChild parent) {
		Session session = parent.getSession();
		// Reserves two bytes on the parent's page: the type byte and one byte for the packed value
		// field; writeValue enlarges the slot later if an offset needs more bytes.
		long ps = allocateObject(session, parent.getPageid(), 2);
		Page parentPage = getPageFromPS(session, ps);
		int reloc = getSlotFromPS(ps);
		byte[] data = parentPage.getDataReadWrite();
		int offset = getOffset(data, reloc);
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 63;
		// With the 0x40 bit set, readRef returns null and writeRef inserts the reference field on
		// its first non-null write.
		data[start] |= 0x40;
		return new IndexConstructionNode(parentPage, reloc);
	}

	DomLibraryChild getOwnerNode() {
		// The owner is always wrapped at slot 0 of the page whose id getOwnerId returns.
		long id = getOwnerId();
		Page ownerPage = getSession().getPage(id);
		return DomLibraryChild.newDomLibraryChild(ownerPage, 0);
	}

	private static int getInlineLength(byte[] data, int start) {
		return 0;
	}

	// fields of this node are never stored inline
	private static boolean isInlineStart(byte[] data, int start) {
		return false;
	}

	private boolean isRelocatable() {
		return false;
	}

	// the field data starts with a single type byte
	private static int getTypeLength(byte[] data, int start) {
		return 1;
	}

	/* Field definition */

	private IndexConstructionNode readRef() {
		// Called first so that a long reference walk can be stopped before any page is read.
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// end is read from the two bytes just before the slot-table entry that holds start; an
		// empty or inverted range means the object is dead, and a MinetraException is thrown.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
					+ getSlot() + ")");
		// A first byte of -128 means the slot holds a packed offset, relative to this node, to
		// where the object now lives; -127 takes that place from getForwardedOid. Either way all
		// later reads use the target slot's bytes.
		if (data[start] <= -127) {
			// relocated or relocatable
			long refPs;
			if (data[start] == -128)
				refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refPs = getForwardedOid();
			slotPage = getPageFromPS(refPs);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The 0x40 bit means no reference field is stored, so there is nothing after the type byte
		// to read as a reference.
		if (isInlineStart(data, start) || (data[start] & 0x40) != 0)
			return null;
		start += getTypeLength(data, start);
		assert start < end;
		// Example: if this node is at page-and-slot P and the field was written for a node at P +
		// 5, getRelDiff gives back 5 and the node at P + 5 is built. The base is always this
		// node's own position, even when the bytes live in a relocated slot.
		long packed = unpackLong(data, start);
		long diff = getRelDiff(packed);
		long ps = getPageAndSlot() + diff;
		Page targetPage = getPageFromPS(ps);
		int pos = getSlotFromPS(ps);
		return createRef(targetPage, pos);
	}

	/**
	 * Get the node referenced by this field.
	 */
	IndexConstructionNode readRefChecked() {
		// Read authority is checked here only; readRefUnchecked skips it for the deletion walk.
		checkReadAuthority();
		return readRef();
	}

	private IndexConstructionNode readRefUnchecked() {
		return readRef();
	}

	private void writeRef(IndexConstructionNode newValue) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
					+ getSlot() + ")");
		if (data[start] <= -127) {
			// relocated or relocatable
			long refPs;
			if (data[start] == -128)
				refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refPs = getForwardedOid();
			slotPage = getPageFromPS(refPs);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// pos 0 and oldlen 0 stand for a field that does not exist yet, so nothing has to be
		// shrunk and the full packed length must be inserted.
		int pos = 0, oldlen = 0;
		if (isInlineStart(data, start) || (data[start] & 0x40) != 0) {
			// first time ... field is still empty without endmark or
			// inlined fieldinfo
			if (isRelocatable()) {
				// re-read the slot position
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
							+ getSlot() + ")");
				if (data[start] <= -127) {
					// relocated or relocatable
					long refPs;
					if (data[start] == -128)
						refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refPs = getForwardedOid();
					slotPage = getPageFromPS(refPs);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refPs);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
			}
			// Clearing the bit before the value is written makes readers find a reference field
			// after the type byte from now on.
			data[start] &= ~0x40;
		}
		else {
			// skip the type byte
			pos = start + getTypeLength(data, start);
			assert pos < end;
			// oldlen is the size of the reference now stored, so the resize below only adds or
			// removes the difference in length.
			oldlen = packedLongLen(data, pos);
		}
		if (newValue == null) {
			// Writing null sets the bit again and removes the old packed bytes, so the value field
			// slides back to directly after the type byte.
			data[start] |= 0x40;
			if (oldlen != 0)
				shrinkObject(data, slot, pos, oldlen);
		}
		else {
			// The target must differ from this node; a difference of 0 would be read back as a
			// reference to itself.
			long diff = newValue.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			long packed = getAbsDiff(diff);
			if (pos == 0)
				pos = start + getTypeLength(data, start);
			int newlen = packedLongLen(packed);
			if (newlen < oldlen)
				shrinkObject(data, slot, pos, oldlen - newlen);
			else if (newlen > oldlen) {
				// When enlarge returns true, data, slot and start may no longer point at this
				// object, so the slot is resolved again from the start. pos is rebuilt from its
				// saved distance to start, which the insertion does not change.
				if (enlarge(data, slot, pos, newlen - oldlen)) {
					int relative = pos - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
								+ getPageid() + ", " + getSlot() + ")");
					if (data[start] <= -127) {
						// relocated or relocatable
						long refPs;
						if (data[start] == -128)
							refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refPs = getForwardedOid();
						slotPage = getPageFromPS(refPs);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(refPs);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					pos = start + relative;
				}
			}
			packLong(data, pos, packed);
		}
	}

	/**
	 * Set the reference to an other node.
	 */
	void setRef(IndexConstructionNode newValue) {
		// setRef checks write authority; applyRef writes the same bytes without that check and is
		// used while restoring a deserialized node.
		checkWriteAuthority();
		writeRef(newValue);
	}

	private void applyRef(IndexConstructionNode newValue) {
		writeRef(newValue);
	}

	private MinetraIndexInConstruction readValue() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
					+ getSlot() + ")");
		if (data[start] <= -127) {
			// relocated or relocatable
			long refPs;
			if (data[start] == -128)
				refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refPs = getForwardedOid();
			slotPage = getPageFromPS(refPs);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The value comes after the type byte and, only when the 0x40 bit is clear, after the
		// packed reference. Example: with a 2-byte packed reference the value starts at start + 3,
		// otherwise at start + 1.
		int fieldPos = start + getTypeLength(data, start);
		if (!isInlineStart(data, start) && (data[start] & 0x40) == 0)
			fieldPos += packedLongLen(data, fieldPos);
		assert fieldPos < end;

		long packed = unpackLong(data, fieldPos);
		// A packed 0 means no index in construction; writeValue writes 0 for null, and a real
		// target never has a difference of 0.
		if (packed == 0)
			return null;
		long diff = getRelDiff(packed);
		long ps = getPageAndSlot() + diff;
		Page targetPage = getPageFromPS(ps);
		int pos = getSlotFromPS(ps);
		return MinetraIndexInConstruction.createInConstruction(targetPage, pos);
	}

	/**
	 * Get the index in construction referenced by this field.
	 */
	MinetraIndexInConstruction readValueChecked() {
		checkReadAuthority();
		return readValue();
	}

	private MinetraIndexInConstruction readValueUnchecked() {
		return readValue();
	}

	private void writeValue(MinetraIndexInConstruction newValue) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
					+ getSlot() + ")");
		if (data[start] <= -127) {
			// relocated or relocatable
			long refPs;
			if (data[start] == -128)
				refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refPs = getForwardedOid();
			slotPage = getPageFromPS(refPs);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start + getTypeLength(data, start);
		if (!isInlineStart(data, start) && (data[start] & 0x40) == 0)
			pos += packedLongLen(data, pos);

		assert pos < end;
		// Unlike the reference, the value field is always present, so there is always an old
		// length. Null is stored as a packed 0, not by removing the field.
		int oldlen = packedLongLen(data, pos);
		long packed;
		if (newValue == null)
			packed = 0;
		else {
			long diff = newValue.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		int newlen = packedLongLen(packed);
		if (newlen < oldlen)
			shrinkObject(data, slot, pos, oldlen - newlen);
		else if (newlen > oldlen) {
			// Same re-resolution as in writeRef: after a true return from enlarge the slot is
			// looked up again and pos is rebuilt from its offset relative to start.
			if (enlarge(data, slot, pos, newlen - oldlen)) {
				int relative = pos - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
							+ getSlot() + ")");
				if (data[start] <= -127) {
					// relocated or relocatable
					long refPs;
					if (data[start] == -128)
						refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refPs = getForwardedOid();
					slotPage = getPageFromPS(refPs);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refPs);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				pos = start + relative;
			}
		}
		packLong(data, pos, packed);
	}

	/**
	 * Set the index in construction referenced by this field.
	 */
	void setValue(MinetraIndexInConstruction newValue) {
		checkWriteAuthority();
		writeValue(newValue);
	}

	private void applyValue(MinetraIndexInConstruction newValue) {
		writeValue(newValue);
	}

	/*------------------------ Cloning ------------------------*/

	/**
	 * Clone this reference to another session
	 */

	public IndexConstructionNode cloneToSession(Session toSession) {
		// The source page is flushed before toSession opens the same page id. The clone refers to
		// the same slot number on that page.
		Page fromPage = getPage();
		fromPage.flush();
		Page toPage = toSession.getPage(fromPage.getPageId());
		return createRef(toPage, getSlot());
	}

	/* Serialising */

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
					+ getSlot() + ")");
		if (data[start] <= -127) {
			// relocated or relocatable
			long refPs;
			if (data[start] == -128)
				refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refPs = getForwardedOid();
			slotPage = getPageFromPS(refPs);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Only the type byte is written directly; both references are written by the steps pushed
		// below.
		int pos = start;
		if (!isInlineStart(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		// With a reference present, its node's ObjectSerializeStep is pushed on top of
		// ValueSerializer, so the referenced node is serialised first. pos has already moved past
		// the packed reference to the value field.
		if (!isInlineStart(data, start) && (data[start] & 0x40) == 0) {
			long packed = unpackLong(data, pos);
			pos += packedLongLen(packed);
			long diff = getRelDiff(packed);
			long ps = getPageAndSlot() + diff;
			Page targetPage = getPageFromPS(ps);
			int idx = getSlotFromPS(ps);
			IndexConstructionNode value = createRef(targetPage, idx);
			stack = new ValueSerializer(slotPage, start, end, pos, stack);
			stack = new ObjectSerializeStep(value, stack);
		}
		else {
			// Without a reference field, pos is start + 1, which is the value field itself.
			stack = new ValueSerializer(slotPage, start, end, pos, stack);
		}
		return stack;
	}

	/**
	 * Second serialisation step. It reads the packed value at the saved position and pushes that
	 * value's ObjectSerializeStep above a SerializeFinisher, so the index in construction is
	 * written before post-processing.
	 */
	private class ValueSerializer extends PageSlotBase {
		ValueSerializer(Page slotPage, int start, int end, int pos, SerialFrame nextSlot) {
			super(slotPage, start, end, pos, nextSlot);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			// freeSlots carries the read position passed in as pos and is moved past the packed
			// value.
			long packed = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(packed);
			MinetraIndexInConstruction value;
			// A packed 0 goes to ObjectSerializeStep as null.
			if (packed == 0)
				value = null;
			else {
				long diff = getRelDiff(packed);
				long ps = IndexReferenceNode.this.getPageAndSlot() + diff;
				Page targetPage = IndexReferenceNode.this.getPageFromPS(ps);
				int idx = getSlotFromPS(ps);
				value = MinetraIndexInConstruction.createInConstruction(targetPage, idx);
			}

			stack = new SerializeFinisher(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	/**
	 * Last serialisation step: it runs serializePostProcess once both referenced objects have been
	 * handed on.
	 */
	private class SerializeFinisher extends PageSlotBase {
		SerializeFinisher(Page slotPage, int start, int end, int pos, SerialFrame nextSlot) {
			super(slotPage, start, end, pos, nextSlot);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			slotPage.getDataReadOnly();
			serializePostProcess(serializer);
			return stack;
		}
	}

	/* Deserialising */

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {

		// One-element arrays hold the type byte and a position. They are shared with RefRestorer
		// and ValueRestorer, although those steps only keep them.
		byte[] data = new byte[1];
		int[] pos = new int[1];
		byte val = deserializer.readByte();
		pos[0] = 0;
		data[pos[0]] = val;
		Session session = deserializer.getSession();
		// The size is one byte for the type, one for the reference only when the 0x40 bit is
		// clear, and one for the value. Example: a type byte with 0x40 clear gives 3, and one with
		// 0x40 set gives 2. writeRef and writeValue enlarge the slot when the offsets need more
		// bytes.
		int len = 1;
		if ((data[pos[0]] & 0x40) == 0)
			len++;
		len++;
		StoredObject owner = deserializer.currentOwner();
		// The new slot is placed by allocateObject using the page id of the deserializer's current
		// owner.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] ndata = page.getDataReadWrite();
		int offset = getOffset(ndata, slot);
		int start = Page.readUnsignedShort(ndata, offset);
		for (int i = 0; i < data.length; i++)
			ndata[start + i] = data[i];
		// This node is bound to the new slot before any restorer runs, so applyRef and applyValue
		// write into it.
		setPageAndSlot(page, slot);

		// A marker byte for the reference is read only when the type byte says the field exists;
		// -128 means a null reference.
		if ((data[pos[0]] & 0x40) == 0) {
			int intNul = deserializer.readByte();
			IndexConstructionNode value;
			if (intNul == -128) {
				value = null;
				stack = new RefRestorer(value, data, pos, stack);
			}
			else {
				value = createTypedRef(null, 0, intNul);
				stack = new RefRestorer(value, data, pos, stack);
				// The reference's ObjectDeserializeStep goes on top of RefRestorer, so the
				// referenced node is read before RefRestorer writes its offset.
				stack = new ObjectDeserializeStep(value, stack);
			}
		}
		else {
			// Without a reference field RefRestorer still runs, because it is the step that reads
			// the value marker.
			stack = new RefRestorer(null, data, pos, stack);
		}
		return stack;
	}

	/**
	 * Second deserialisation step. It writes the restored reference and then reads the marker byte
	 * for the value in the same way, with -128 meaning null.
	 */
	private class RefRestorer extends DeserializeStep {
		private final IndexConstructionNode refValue;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		RefRestorer(IndexConstructionNode value, byte[] data, int[] pos, DeserializeStep nextSlot) {
			super(nextSlot);
			refValue = value;
			flagBytes = data;
			bytePositions = pos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (refValue != null)
				applyRef(refValue);
			int intOwner = deserializer.readByte();
			MinetraIndexInConstruction value;
			if (intOwner == -128) {
				value = null;
				stack = new ValueRestorer(value, flagBytes, bytePositions, stack);
			}
			else {
				value = MinetraIndexInConstruction.createTypedInConstruction(null, 0, intOwner);
				stack = new ValueRestorer(value, flagBytes, bytePositions, stack);
				// As with the reference, the value's ObjectDeserializeStep runs before
				// ValueRestorer stores its offset.
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Final deserialisation step: it writes the value offset when there is one, then calls
	 * deserializePostProcess.
	 */
	private class ValueRestorer extends DeserializeStep {
		private final MinetraIndexInConstruction restoredValue;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		ValueRestorer(MinetraIndexInConstruction value, byte[] data, int[] pos, DeserializeStep nextSlot) {
			super(nextSlot);
			restoredValue = value;
			flagBytes = data;
			bytePositions = pos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (restoredValue != null)
				applyValue(restoredValue);
			deserializePostProcess(deserializer);
			return stack;
		}
	}

	/*------------------------ Methods related to Deletion  ------------------------*/

	@Override
	public void addAllReferences(Set<Long> result, Collection<StoredObject> toprocess) {
		// The unchecked readers are used here, so collecting references for deletion makes no
		// read-authority check. Both stored references and then addNonXodObjectReferences are
		// added to result and toprocess.
		IndexConstructionNode ref = readRefUnchecked();
		addReference(result, toprocess, ref);

		MinetraIndexInConstruction valueRef = readValueUnchecked();
		addReference(result, toprocess, valueRef);

		addNonXodObjectReferences(result, toprocess);
	}

	@Override
	public StoredObject cloneObjectTo(Session toSession) {
		// Delegates to cloneToSession, which flushes this node's page and returns a node at the
		// same slot in toSession.
		return cloneToSession(toSession);
	}
}
