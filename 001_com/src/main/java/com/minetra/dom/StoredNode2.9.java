package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.SerialWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.WriteTask;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.AbstractSegment;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Serialization of the slot record is split into a chain of steps; each step
 * handles the next part of the record and pushes the step that follows it.
 */
abstract class StoredNode2 extends NodeBase {

	/**
	 * The record is written partly here and partly by a chain of steps on a LIFO stack. A
	 * SerializeObjectStep pushed after a cursor runs before it, so the referenced object is
	 * written in full before the cursor resumes. The order of fields must match deserializeFields
	 * and its steps exactly.
	 */
	@Override
	protected WriteTask serializeFields(final SerialWriter serializer, WriteTask stack) throws IOException {
		serializer.writeString(getSegmentRef().getId());
		
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readOffsetAt(data, offset);
		int end = com.minetra.kernel.Page.readOffsetAt(data, offset - 2);
		// A record must span at least one byte. An empty or inverted range stops serialization
		// with error 104, naming the class, page id and slot.
		if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// A first byte of -128 or -127 marks this slot as a forward. With -128 the target is a
		// packed page-and-slot offset relative to this object; otherwise it comes from
		// getForwardedOid. From then on, every offset, including start and end passed to the
		// cursors, refers to the target record.
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readOffsetAt(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readOffsetAt(data, offset);
			end = com.minetra.kernel.Page.readOffsetAt(data, offset - 2);
			assert end > start;
		}
		int pos = start;

		// The three header bytes are copied verbatim and become the flags array on
		// deserialization. Bits of the second byte (data[start + 1]) decide which optional fields
		// follow. A clear bit means the field is present.
		for (int i = 0; i < 3; i++) {
			serializer.writeByte((byte) data[pos++]);
		}

		assert pos < end;
		// The id and options are copied in their packed form without decoding; pos advances by the
		// packed length.
		final int idLength = packedLongLen(data, pos);
		serializer.writeBytes(data, pos, idLength);
		pos += idLength;

		assert pos < end;
		final int optionsLength = packedIntLen(data, pos);
		serializer.writeBytes(data, pos, optionsLength);
		pos += optionsLength;

		// Bit 0x40 clear means a name string follows, and bit 0x20 clear means a description
		// follows. These are the same bits deserializeFields tests before setNameInternalUnchecked
		// and writeTextNoCheck.
		if ((data[start + 1] & 0x40) == 0) {
			assert pos < end;
			int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			// A non-empty string whose first stored byte is 0 is an 8-byte big-string id, written
			// through serializeBigString. Anything else, including a zero length, is copied as
			// length-prefixed bytes.
			if (data[pos] == 0 && len > 0) {
				assert len == 8;
				final long bigId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), bigId);
			}
			else {
				serializer.writeLengthPrefixedBytes(data, pos, len);
			}
			pos += len;
		}
		if ((data[start + 1] & 0x20) == 0) {
			assert pos < end;
			int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			if (data[pos] == 0 && len > 0) {
				assert len == 8;
				final long bigId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), bigId);
			}
			else {
				serializer.writeLengthPrefixedBytes(data, pos, len);
			}
			pos += len;
		}

		// These three packed longs are skipped and never written; the deserializer reads nothing
		// in their place.
		final long firstLong = unpackLong(data, pos);
		pos += packedLongLen(firstLong);
		
		final long secondLong = unpackLong(data, pos);
		pos += packedLongLen(secondLong);
		
		final long thirdLong = unpackLong(data, pos);
		pos += packedLongLen(thirdLong);

		// Bit 8 clear means a hash-table reference follows, stored as a packed offset relative to
		// this object's page and slot.
		if ((data[start + 1] & 8) == 0) {
			final long L = unpackLong(data, pos);
			pos += packedLongLen(L);
			final long DIFF = getRelDiff(L);
			final long ps = getPageAndSlot() + DIFF;
			final Page idxslot = getPageFromPS(ps);
			final int idxslotnr = getSlotFromPS(ps);
			final ObjectHashTable value = ObjectHashTable.fromSlot(idxslot, idxslotnr);
			// The cursor is pushed before the object step, so the hash table is written first and
			// the cursor then resumes at pos.
			stack = new ReferenceCursor(slotpage, start, end, pos, stack);
			stack = new SerializeObjectStep(value, stack);
		}
		else {
			stack = new ReferenceCursor(slotpage, start, end, pos, stack);
		}
		
		return stack;
	}

	/**
	 * Handles the permission entry, which is present only when bit 4 is clear; the deserializer
	 * pairs it with ChildLinkReader.
	 */
	private class ReferenceCursor extends com.minetra.core.SlotPageStep {
		
		ReferenceCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {	
			byte[] data = slotPage.getDataReadOnly();
			if ((data[start + 1] & 4) == 0) {
				long packed = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
				freeSpace += com.minetra.core.PersistentObject.packedLongLen(packed);
				long diff = StoredNode2.getRelDiff(packed);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = com.minetra.core.PersistentObject.getSlotFromPS(id);
				PermissionEntry value = PermissionEntry.wrap(idpage, idslot);
				stack = new IndexCursor(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(value, stack);
			}
			else {
				stack = new IndexCursor(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}

	}
	
	/**
	 * Skips three packed longs, then reads the index reference. A value of 0 means no index, and a
	 * step for null is still pushed. PermissionStep therefore always reads a type byte for the
	 * index, with no flag test.
	 */
	private class IndexCursor extends com.minetra.core.SlotPageStep {
		
		IndexCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			
			long L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);

			L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
			
			L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
			
			L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
			
			final ChildIndexNode value;
			if (L == 0) {
				value = null;
			}
			else {
				long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				Page page = getPageFromPS(ps);
				int slot = com.minetra.core.PersistentObject.getSlotFromPS(ps);
				value = ChildIndexNode.fromSlot(page, slot);
			}
			stack = new TextCursor(slotPage, start, end, freeSpace, stack);
			stack = new SerializeObjectStep(value, stack);
			return stack;
		}
		
	}
	
	/**
	 * Writes the packed id value raw, then the optional string under bit 0x10, then the
	 * version-list reference, where 0 means none. This matches IdFrame on the reading side.
	 */
	private class TextCursor extends com.minetra.core.SlotPageStep {
		
		TextCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {

			byte[] data = slotPage.getDataReadOnly();
			
			// --- Skip a packed long
			
			long L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
			
			// --- Serialize Value

			assert freeSpace < end;
			int firstWordLen = StoredNode2.packedLongLen(data, freeSpace);
			// Only the packed bytes of one long are written; IdFrame reads them back with
			// readLong.
			final int valueLen = firstWordLen;
			
			serializer.writeBytes(data, freeSpace, valueLen);
			freeSpace += valueLen;
			
			// --- Skip a packed long
			
			L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
			
			// --- Serialize optional string

			if ((data[start + 1] & 0x10) == 0) {
				assert freeSpace < end;
				int len = com.minetra.core.PersistentObject.unpackInt(data, freeSpace);
				freeSpace += com.minetra.core.PersistentObject.packedIntLen(len);
				assert freeSpace <= end;
				if (data[freeSpace] == 0 && len > 0) {
					assert len == 8;
					final long bigId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), bigId);
				}
				else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len);
				}
				freeSpace += len;
			}
			
			// --- Serialize FirstRef

			L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
			
			final VersionListNode value;
			if (L == 0) {
				value = null;
			}
			else {
				long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				Page page = getPageFromPS(ps);
				int slot = com.minetra.core.PersistentObject.getSlotFromPS(ps);
				value = VersionListNode.fromSlot(page, slot);
			}

			stack = new ValueCursor(slotPage, start, end, freeSpace, stack);
			stack = new SerializeObjectStep(value, stack);
			return stack;
		}

	}

	/**
	 * Handles the second reference, present only when bit 2 is clear, which SecondRefStep reads.
	 */
	private class ValueCursor extends com.minetra.core.SlotPageStep {
		
		ValueCursor(Page page, int start, int end, int pos, WriteTask next) {
			super(page, start, end, pos, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
			
			final byte[] data = slotPage.getDataReadOnly();
			
			if ((data[start + 1] & 2) == 0) {
				
				// --- Serialize SecondRef

				long L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
				freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
				
				final long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				final Page page = getPageFromPS(ps);
				final int slot = com.minetra.core.PersistentObject.getSlotFromPS(ps);
				final BackLink value = BackLink.fromSlot(page, slot);
				stack = new ConditionalCursor(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(value, stack);
			}
			else {
				stack = new ConditionalCursor(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}

	}

	/**
	 * Handles the third reference, present only when bit 1 is clear, which FinishStep attaches.
	 */
	private class ConditionalCursor extends com.minetra.core.SlotPageStep {
		
		ConditionalCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
			
			final byte[] data = slotPage.getDataReadOnly();
			
			if ((data[start + 1] & 1) == 0) {
				// --- Serialize ThirdRef

				long L = com.minetra.core.PersistentObject.unpackLong(data, freeSpace);
				freeSpace += com.minetra.core.PersistentObject.packedLongLen(L);
				
				final long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				final Page page = getPageFromPS(ps);
				final int slot = com.minetra.core.PersistentObject.getSlotFromPS(ps);
				final BackLink value = BackLink.fromSlot(page, slot);
				stack = new BytesSerializer(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(value, stack);
			}
			else {
				stack = new BytesSerializer(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}

	}

	private class BytesSerializer extends com.minetra.core.SlotPageStep {
		
		BytesSerializer(Page page, int start, int end, int pos, WriteTask next) {
			super(page, start, end, pos, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
			
			final byte[] data = slotPage.getDataReadOnly();
			
			if ((data[start + 1] & 0x80) == 0) {
				// The trailing field has no stored length and runs to the record end. For example,
				// with freeSpace 40 and end 52 it holds 12 bytes.
				int len = end - freeSpace;

				assert freeSpace <= end;
				if (data[freeSpace] == 0 && len > 0) {
					assert len == 8;
					final long bigId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), bigId);
				}
				else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len);
				}
				freeSpace += len;
			}
			
			// Post-processing and owner fields come last, in the same order FinishStep reads them.
			serializePostProcess(serializer);
			serializeOwnerFields(serializer);
			return stack;
		}

	}

	/**
	 * Rebuilds the record in a fresh slot 0 on a new page of type 3 in the segment named by the id
	 * string. Fields are consumed in the order serializeFields wrote them.
	 */
	@Override
	protected DeserializeStep deserializeFields(final Deserializer input, DeserializeStep stack) throws IOException {
		int i;
		long L;

		final String idstr = input.readString();
		final AbstractSegment segment = input.getNodeById(idstr);

		final byte[] flags = new byte[3];
		for (i = 0; i < flags.length; i++) {
			flags[i] = input.readByte();
		}
		
		final Session session = input.getSession();
		
		// The size counts one unit per stored field. With every optional bit set the result is 16;
		// with all seven tested bits clear it is 23. Bit 0x80 is not counted.
		int size = 3 + 1 + 1;
		if ((flags[1] & 0x40) == 0) {
			size += 1;
		}
		if ((flags[1] & 0x20) == 0) {
			size += 1;
		}
		size += 1;
		size += 1;
		size += 1;
		if ((flags[1] & 8) == 0) {
			size += 1;
		}
		if ((flags[1] & 4) == 0) {
			size += 1;
		}
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		if ((flags[1] & 0x10) == 0) {
			size += 1;
		}
		size += 1;
		if ((flags[1] & 2) == 0) {
			size += 1;
		}
		if ((flags[1] & 1) == 0) {
			size += 1;
		}
		
		final int pagetype = 3;
		final Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		final byte[] data = initializeOwnerPage(page, size, 3);
		int pos = getOffset(data, slot);
		int start = Page.readOffsetAt(data, pos);
		
		// The flags are stored at the record start, and the object is bound to its new slot before
		// any setter runs.
		for (i = 0; i < flags.length; i++) {
			data[start + i] = flags[i];
		}
		setPageAndSlot(page, slot);
		// Paired with popOwner in FinishStep. Every branch of the step chain reaches FinishStep,
		// so the push is always balanced.
		input.pushOwner(this);
		
		L = input.readLong();
		setIdInternalUnchecked(L);
		final int optionsV = input.readInt();
		setOptionsUnchecked(optionsV);
		if ((flags[1] & 0x40) == 0) {
			final String name = input.readString();
			setNameInternalUnchecked(name);
		}
		if ((flags[1] & 0x20) == 0) {
			final String description = input.readString();
			writeTextNoCheck(description);
		}
		if ((flags[1] & 8) == 0) {
			// A type byte of -128 means no object. Otherwise an empty object of that type is
			// created with no page, filled by DeserializeObjectStep, which runs first because it
			// is pushed last, and attached by the next step.
			int type = input.readByte();
			if (type == -128) {
				stack = new ChildLinkReader(null, flags, stack);
			}
			else {
				final ObjectHashTable linked = ObjectHashTable.fromSlotWithType(null, 0, type);
				stack = new ChildLinkReader(linked, flags, stack);
				stack = new DeserializeObjectStep(linked, stack);
			}
		}
		else {
			stack = new ChildLinkReader(null, flags, stack);
		}

		return stack;
	}
	
	private class ChildLinkReader extends DeserializeStep {
		private final ObjectHashTable linkedNode;
		private final byte[] flags;

		ChildLinkReader(ObjectHashTable linkedNode, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.linkedNode = linkedNode;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer input, DeserializeStep stack) throws IOException {
			
			if (linkedNode != null) {
				setLinkedNodeInternal(linkedNode);
			}
			
			if ((flags[1] & 4) == 0) {
				int type = input.readByte();
				if (type == -128) {
					stack = new PermissionStep(null, flags, stack);
				}
				else {
					final PermissionEntry value = PermissionEntry.wrapTyped(null, 0, type);
					stack = new PermissionStep(value, flags, stack);
					stack = new DeserializeObjectStep(value, stack);
				}
			}
			else {
				stack = new PermissionStep(null, flags, stack);
			}
			return stack;
		}
	}

	private class PermissionStep extends DeserializeStep {
		private final PermissionEntry permissions;
		private final byte[] flags;

		PermissionStep(PermissionEntry permissions, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.permissions = permissions;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer input, DeserializeStep stack) throws IOException {
		
			if (permissions != null) {
				setPermissionsInternalUnprotected(permissions);
			}
			
			// --- Deserialize index
			
			int type = input.readByte();
			// The index is read whatever the flags say, because IndexCursor always pushes a step
			// for it.
			if (type == -128) {
				stack = new IdFrame(null, flags, stack);
			}
			else {
				final ChildIndexNode index = ChildIndexNode.fromSlotWithType(null, 0, type);
				stack = new IdFrame(index, flags, stack);
				stack = new DeserializeObjectStep(index, stack);
			}
			return stack;
		}

	}

	private class IdFrame extends DeserializeStep {
		private final ChildIndexNode index;
		private final byte[] flags;

		IdFrame(ChildIndexNode index, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.index = index;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer input, DeserializeStep stack) throws IOException {
			
			if (index != null) {
				setOwnerLinkRaw(index);
			}
			
			// --- Deserialize idValue

			long idValue = input.readLong();
			setLongField(idValue);

			// --- Deserialize value

			if ((flags[1] & 0x10) == 0) {
				String value = input.readString();
				storeStringValue(value);
			}
			
			// --- Deserialize firstRef

			int type = input.readByte();
			if (type == -128) {
				stack = new BigValueStage(null, flags, stack);
			}
			else {
				final VersionListNode firstRef = VersionListNode.fromSlotWithType(null, 0, type);
				stack = new BigValueStage(firstRef, flags, stack);
				stack = new DeserializeObjectStep(firstRef, stack);
			}
			return stack;
		}

	}
	
	private class BigValueStage extends DeserializeStep {
		private final VersionListNode firstRef;
		private final byte[] flags;

		BigValueStage(VersionListNode firstRef, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.firstRef = firstRef;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer input, DeserializeStep stack) throws IOException {
	
			if (firstRef != null) {
				writeReferenceDirect(firstRef);
			}
			
			// --- Deserialize secondRef
			
			if ((flags[1] & 2) == 0) {
				int type = input.readByte();
				if (type == -128) {
					stack = new SecondRefStep(null, flags, stack);
				}
				else {
					final BackLink pendingType = BackLink.fromSlotWithType(null, 0, type);
					stack = new SecondRefStep(pendingType, flags, stack);
					stack = new DeserializeObjectStep(pendingType, stack);
				}
			}
			else {
				stack = new SecondRefStep(null, flags, stack);
			}
			return stack;
		}

	}
	
	private class SecondRefStep extends DeserializeStep {
		private final BackLink pendingType;
		private final byte[] flags;

		SecondRefStep(BackLink pendingType, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.pendingType = pendingType;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer input, DeserializeStep stack) throws IOException {
			
			if (pendingType != null) {
				writeOwnerRefDirect(pendingType);
			}
			
			// --- Deserialize thirdRef

			if ((flags[1] & 1) == 0) {
				int type = input.readByte();
				if (type == -128) {
					stack = new FinishStep(null, flags, stack);
				}
				else {
					final BackLink content = BackLink.fromSlotWithType(null, 0, type);
					stack = new FinishStep(content, flags, stack);
					stack = new DeserializeObjectStep(content, stack);
				}
			}
			else {
				stack = new FinishStep(null, flags, stack);
			}
			return stack;
		}

	}
	
	private class FinishStep extends DeserializeStep {
		private final BackLink content;
		private final byte[] flags;
		
		FinishStep(BackLink content, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.content = content;
			this.flags = flags;
		}
		
		@Override
		protected DeserializeStep advance(Deserializer input, DeserializeStep stack) throws IOException {
	
			if (content != null) {
				writeReferenceUnchecked(content);
			}
			
			// --- Deserialize bytes
			
			if ((flags[1] & 0x80) == 0) {
				// Bit 0x80 clear means the trailing field written by BytesSerializer follows.
				String bytes = input.readString();
				writeStringUnchecked(bytes);
			}

			deserializePostProcess(input);
			deserializeOwnerFields(input);
			input.popOwner();
			return stack;
		}
	}
	
	/**
	 * Must list every persistent object this record can reference. A new reference field needs a
	 * matching entry here, or it is left out of the collected set.
	 */
	@Override
	public void addAllReferences(Set<Long> done, Collection<PersistentObject> pending) {
		
		addSpecialOwnerObjects(done);
		
		NodeBase object = getPreviousRef();
		addReference(done, pending, object);
		
		object = getNextRef();
		addReference(done, pending, object);
		
		NodeRef thirdRef = getThirdRef();
		addReference(done, pending, thirdRef);
		
		ObjectHashTable object1 = readLinkedNodeUnchecked();
		addReference(done, pending, object1);
		
		PermissionEntry object2 = getPermissionsInternalUnprotected();
		addReference(done, pending, object2);
		
		Namebase object3 = getValue();
		addReference(done, pending, object3);
		
		DomNode object4 = peekReference();
		addReference(done, pending, object4);
		
		DomNode object5 = peekSecondReference();
		addReference(done, pending, object5);
		
		ChildIndexNode object6 = peekIndexReference();
		addReference(done, pending, object6);
		
		DatabaseImpl object7 = getOwnerRaw();
		addReference(done, pending, object7);
		
		NodeHandle2 object8 = readNodeReferenceRaw();
		addReference(done, pending, object8);
		
		VersionListNode object9 = readReferenceUnchecked();
		addReference(done, pending, object9);
		
		BackLink object10 = readOwnerRefUnchecked();
		addReference(done, pending, object10);
		
		BackLink object11 = readSiblingRefUnchecked();
		addReference(done, pending, object11);
		
		addNonXodObjectReferences(done, pending);
	}
}
