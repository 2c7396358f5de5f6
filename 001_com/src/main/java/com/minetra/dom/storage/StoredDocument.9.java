package com.minetra.dom.storage;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.SerialWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.NodeBase;
import com.minetra.dom.LibraryContext;
import com.minetra.dom.DomNode;
import com.minetra.dom.DocumentTypeImpl2;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.Page;
import com.minetra.kernel.AbstractSegment;
import com.minetra.xDB_10_3_0.LibraryChildVersion;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class StoredDocument
	extends DomDocument

{
	
	/**
	 * Writes the record in the order deserializeFields reads it back: segment id, three flag
	 * bytes, id, options, content, description, then refTarget, permissions and otherRef as nested
	 * objects, then the FieldsStep values. A set flag bit means that field is absent from both the
	 * stored record and the stream.
	 */
	@Override
	protected WriteTask serializeFields(SerialWriter serializer, WriteTask stack) throws IOException {
		serializer.writeString(getSegmentRef().getId());
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readShortAt(data, offset);
		int end = Page.readShortAt(data, offset - 2);
		if (end <= start) {
			// If we encounter a bogus slot, stop serializing
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		// A first byte of -127 or -128 means this slot only points to the real record. With -128
		// the pointer is relative to this object's page and slot; with -127 the forwarded oid is
		// used. After this block, start and end bound the real record.
		if (data[start] <= -127) {
			// Follow the page/slot pointer
			long refps = (data[start]==-128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readShortAt(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readShortAt(data, offset);
			end = Page.readShortAt(data, offset - 2);
			assert end > start;
		}

		// Flags (3 bytes)
		int fs = start;
		int flag0 = data[fs];
		serializer.writeByte((byte) flag0);
		fs++;
		int flag1 = data[fs];
		serializer.writeByte((byte) flag1);
		fs++;
		int flag2 = data[fs];

		// The trailing custom fields are not written, so mark them as absent
		flag2 |= 8;

		// deserializeFields never reserves a slot for custom fields, so this bit must stay set in
		// the written flags.
		serializer.writeByte((byte) flag2);
		fs++;

		assert fs < end;

		// The id and options are copied in their packed form; deserializeFields reads them back
		// with readLong and readInt.
		int len = packedLongLen(data, fs);
		serializer.writeBytes(data, fs, len);
		fs += len;

		assert fs < end;

		len = packedIntLen(data, fs);
		serializer.writeBytes(data, fs, len);
		fs += len;

		// content
		if ((data[start+1] & 0x10) == 0) {
			assert fs < end;
			int len2 = unpackInt(data, fs);
			fs += packedIntLen(len2);
			assert fs <= end;
			// A non-empty value starting with a zero byte holds an 8-byte big-string id instead of
			// the text. The string itself is written, so the reader gets text through readString
			// either way.
			if (data[fs] ==  0 && len2 > 0) {
				assert len2 == 8;
				// it's id
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeLengthPrefixedBytes(data, fs, len2);
			}
			fs += len2;
		}

		// description
		if ((data[start+1] & 8) == 0) {
			assert fs < end;
			int len2 = unpackInt(data, fs);
			fs += packedIntLen(len2);
			assert fs <= end;
			if (data[fs] ==  0 && len2 > 0) {
				assert len2 == 8;
				// it's id
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeLengthPrefixedBytes(data, fs, len2);
			}
			fs += len2;
		}

		long packedRef;
		long diff;

		// Three packed longs that are skipped
		packedRef = unpackLong(data, fs);
		fs += packedLongLen(packedRef);

		packedRef = unpackLong(data, fs);
		fs += packedLongLen(packedRef);

		packedRef = unpackLong(data, fs);
		fs += packedLongLen(packedRef);

		if ((data[start+2] & 0x20) == 0) {

			// Serialize refTarget
			packedRef = unpackLong(data, fs);
			fs += packedLongLen(packedRef);
			// Stored references are relative: the target is this object's page-and-slot plus the
			// decoded difference.
			diff = getRelDiff(packedRef);
			long refTargetId = getPageAndSlot()+diff;
			Page refTargetPage = getPageFromPS(refTargetId);
			int refTargetSlot = getSlotFromPS(refTargetId);
			ObjectHashTable refTarget = ObjectHashTable.fromSlot(refTargetPage, refTargetSlot);
			// The object step is pushed last so it runs first. The referenced object is written
			// before the stream goes on to permissions, which is the order NodeFrame expects.
			stack = new ReferenceStepOne(slotpage, start, end, fs, stack);
			stack = new SerializeObjectStep(refTarget, stack);
		} else {
			stack = new ReferenceStepOne(slotpage, start, end, fs, stack);
		}
		
		return stack;

	}

	/**
	 * Resumes at freeSpace after refTarget has been written. The page data is fetched again
	 * because this step runs only after other objects are serialized.
	 */
	private class ReferenceStepOne
	extends SlotPageStep
	{

		ReferenceStepOne(Page slotpage, int start, int end, int fs, WriteTask next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();

			if ((data[start+2] & 0x10) == 0) {

				// Serialize permissions
				long packedRef = unpackLong(data, freeSpace);
				freeSpace += packedLongLen(packedRef);

				long diff = getRelDiff(packedRef);
				long feedRefId = getPageAndSlot()+diff;
				Page feedRefPage = getPageFromPS(feedRefId);
				int feedRefSlot = getSlotFromPS(feedRefId);
				PermissionEntry feedRef = PermissionEntry.wrap(feedRefPage, feedRefSlot);
				stack = new ReferenceStepTwo(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(feedRef, stack);

			} else {
				stack = new ReferenceStepTwo(slotPage, start, end, freeSpace, stack);
			}

			return stack;
		}

	}

	private class ReferenceStepTwo
	extends SlotPageStep
	{

		ReferenceStepTwo(Page slotpage, int start, int end, int fs, WriteTask next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {

			byte[] data = slotPage.getDataReadOnly();

			// Three more stored references are skipped. deserializeFields counts their slots, but
			// nothing is written for them.
			long packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			// Serialize otherRef
			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			long diff;
			ChildIndexNode index;
			// A packed value of zero means there is no otherRef.
			if (packedRef == 0L) {
				index = null;
			} else {
				diff = getRelDiff(packedRef);
				long orRefId = getPageAndSlot()+diff;
				Page orRefPage = getPageFromPS(orRefId);
				int orRefSlot = getSlotFromPS(orRefId);
				index = ChildIndexNode.fromSlot(orRefPage, orRefSlot);
			}
			stack = new FieldsStep(slotPage, start, end, freeSpace, stack);
			// Pushed even when index is null, because Frame always reads a type byte for otherRef.
			stack = new SerializeObjectStep(index, stack);
			return stack;
		}

	}

	/**
	 * Writes the remaining scalar fields and ends the record. The order must match NameStep
	 * exactly.
	 */
	private class FieldsStep
	extends SlotPageStep
	{
		FieldsStep(Page slotpage, int start, int end, int fs, WriteTask next) {
			super(slotpage, start, end, fs, next);
		}
		@Override
		protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {

			byte[] data = slotPage.getDataReadOnly();

			// encoding
			if ((data[start+1] & 0x20) == 0) {
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);

					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len2);
				}
				freeSpace += len2;

			}			

			// index
			assert freeSpace < end;
			int len = packedIntLen(data, freeSpace);
			serializer.writeBytes(data, freeSpace, len);
			freeSpace += len;

			// text
			if ((data[start+1] & 4) == 0) {
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}

			// string
			if ((data[start+1] & 2) == 0) {
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}

			// Skipped and not written; its slot is counted by deserializeFields after the string
			// field.
			long packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);
			// stringValue
			if ((data[start+2] & 0x40) == 0) {
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}
			// stringField
			if ((data[start+2] & 4) == 0) {
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}
			// optionalField
			if ((data[start+1] & 0x80) == 0) {
				assert freeSpace < end;
				int len2 = unpackInt(data, freeSpace);
				freeSpace += packedIntLen(len2);
				assert freeSpace <= end;
				if (data[freeSpace] ==  0 && len2 > 0) {
					assert len2 == 8;
					// it's id
					long stringId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeLengthPrefixedBytes(data, freeSpace, len2);
				}
				freeSpace += len2;
			}

			// Skipped and not written; its slot is counted by deserializeFields before
			// integerField.
			packedRef = unpackLong(data, freeSpace);
			freeSpace += packedLongLen(packedRef);

			// integerField
			assert freeSpace < end;
			len = packedIntLen(data, freeSpace);
			serializer.writeBytes(data, freeSpace, len);
			freeSpace += len;

			// Custom fields are skipped, not written
			if ((data[start+2] & 8) == 0) {
				// Custom fields fill the rest of the record up to end. Only the position moves
				// past them, and flag2 bit 8 in the stream marks them absent.
				int len2 = end - freeSpace;
				assert freeSpace <= end;
				freeSpace += len2;
			}

			// Post-process and owner fields follow the record body. NameStep reads them back at
			// the same point.
			serializePostProcess(serializer);
			serializeOwnerFields(serializer);

			return stack;
		}
	}

	/**
	 * Reads the stream written by serializeFields. len counts the field slots of the new record,
	 * including the skipped references that get no stream data. With every optional flag bit set,
	 * len is 3 + 2 + 3 + 4 + 1 + 1 + 2 = 16. With every optional field present, the ten optional
	 * fields make it 26.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		String segmentId = deserializer.readString();
		AbstractSegment segment = deserializer.getNodeById(segmentId);

		int numflags = 3;
		final byte[] flags = new byte[numflags];
		for (int i = 0;i<numflags;i++) {
			flags[i] = deserializer.readByte();
		}

		Session session=deserializer.getSession();

		int len = 3; // number of flags

		len++;
		len++;

		if ((flags[1] & 0x10) == 0) {
			len++; // content
		}
		if ((flags[1] & 8) == 0) {
			len++; // description
		}
		len++;
		len++;
		len++;

		if ((flags[2] & 0x20) == 0) {
			len++;
		}
		if ((flags[2] & 0x10) == 0) { 
			len++;
		}

		len++;
		len++;
		len++;
		len++;

		if ((flags[1] & 0x20) == 0) {
			len++; // encoding
		}

		len++; // index 

		if ((flags[1] & 4) == 0) {
			len++; // text
		}

		if ((flags[1] & 2) == 0) {
			len++; // string
		}

		len++;

		if ((flags[2] & 0x40) == 0) {
			len++; // stringValue 
		}

		if ((flags[2] & 4) == 0) {
			len++; // stringField 
		}

		if ((flags[1] & 0x80) == 0) {
			len++; // optionalField 
		}

		len++;
		len++; // integerField

		int pagetype = 3;
		Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		// The record goes into slot 0 of a fresh page with room for len fields. The flags are
		// copied in before any field is set, and setPageAndSlot then binds this object to that
		// slot.
		byte[] data = initializeOwnerPage(page, len, 5);
		int offset = getOffset(data, slot);
		int start = Page.readShortAt(data, offset);
		for (int i = 0; i < numflags; i++) {
			data[start+i] = flags[i];
		}
		setPageAndSlot(page, slot);

		// Matched by popOwner at the end of NameStep. Every path through the frames below reaches
		// it.
		deserializer.pushOwner(this);

		long idValue=deserializer.readLong();
		setIdInternal(idValue);
		int options=deserializer.readInt();
		setOptions(options);

		// content
		if ((flags[1] & 0x10) == 0) {
			String content = deserializer.readString();
			writeContentUnchecked(content);
		}

		// description
		if ((flags[1] & 8) == 0) {
			String content = deserializer.readString();
			storeDescription(content);
		}

		// refTarget
		if ((flags[2] & 0x20) == 0) {
			int nextType = deserializer.readByte();
			// A type byte of -128 marks an absent object. The next frame is still pushed so the
			// later fields get read.
			if (nextType == -128) {
				stack = new NodeFrame(null, flags, stack);
			} else {
				ObjectHashTable node = ObjectHashTable.fromSlotWithType(null, 0, nextType);
				stack = new NodeFrame(node, flags, stack);
				// The object step sits on top, so refTarget is fully read before NodeFrame stores
				// it.
				stack = new DeserializeObjectStep(node, stack);
			}
		} else {
			stack = new NodeFrame(null, flags, stack);
		}
		
		return stack;
	}

	/**
	 * Runs after refTarget has been read. It stores refTarget, then reads permissions the same
	 * way.
	 */
	private class NodeFrame
	extends DeserializeStep
	{
		private final ObjectHashTable node;
		private final byte[] flags;

		NodeFrame(ObjectHashTable node, byte flags[], DeserializeStep stack) {
			super(stack);
			this.node = node;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (node != null) {
				storeRefTarget(node);
			}

			// permissions
			if ((flags[2] & 0x10) == 0) {

				int nextType = deserializer.readByte();
				if (nextType == -128) {
					stack = new Frame(null, flags, stack);
				} else {
					PermissionEntry feedRef = PermissionEntry.wrapTyped(null, 0, nextType);
					stack = new Frame(feedRef, flags, stack);
					stack = new DeserializeObjectStep(feedRef, stack);
				}
			} else {
				stack = new Frame(null, flags, stack);
			}
			return stack;
		}
	}

	/**
	 * Stores the permissions. Unlike the earlier references, the otherRef type byte is read with
	 * no flag check.
	 */
	private class Frame
	extends DeserializeStep
	{
		private final PermissionEntry permissions;
		private final byte[] flags;

		Frame(PermissionEntry permissions, byte flags[], DeserializeStep stack) {
			super(stack);
			this.permissions = permissions;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (permissions != null) {
				setPermissionsInternalUnprotected(permissions);
			}

			int nextType = deserializer.readByte();

			if (nextType == -128) {
				stack = new NameStep(null, flags, stack);
			} else {
				// otherRef
				ChildIndexNode otherRef = ChildIndexNode.fromSlotWithType(null, 0, nextType);
				stack = new NameStep(otherRef, flags, stack);
				stack = new DeserializeObjectStep(otherRef, stack);
			}

			return stack;
		}
	}

	/**
	 * Stores otherRef, then reads the scalar fields in FieldsStep order and finishes the owner.
	 */
	private class NameStep
	extends DeserializeStep
	{

		private final ChildIndexNode index;
		private final byte[] flags;

		NameStep(ChildIndexNode index, byte flags[], DeserializeStep stack) {
			super(stack);
			this.index = index;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {

			if (index != null) {
				writeOtherReferenceUnchecked(index);
			}

			// encoding
			if ((flags[1] & 0x20) == 0) {
				String encoding = deserializer.readString();
				writeEncodingUnchecked(encoding);
			}

			// index
			int index = deserializer.readInt();
			writeIndexUnchecked(index);

			// text
			if ((flags[1] & 4) == 0) {
				String text = deserializer.readString();
				writeTextUnchecked(text);
			}

			// string
			if ((flags[1] & 2) == 0) {
				String string = deserializer.readString();
				setString(string);
			}
			// stringValue
			if ((flags[2] & 0x40) == 0) {
				String stringValue = deserializer.readString();
				setStringValue(stringValue);
			}

			// stringField
			if ((flags[2] & 4) == 0) {
				String stringField = deserializer.readString();
				setStringFieldInternal(stringField);
			}

			// optionalField
			if ((flags[1] & 0x80) == 0) {
				String optionalField = deserializer.readString();
				setOptionalFieldInternal(optionalField);
			}

			// integerField
			int integerField = deserializer.readInt();
			storeInt(integerField);

			deserializePostProcess(deserializer);
			deserializeOwnerFields(deserializer);

			deserializer.popOwner();
			return stack;
		}
	}

	/**
	 * Reports every persistent object this document refers to, following the reference fields of
	 * the record and the owner's extra objects.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<PersistentObject> objectsToProcess) {
		addSpecialOwnerObjects(seen);

		NodeBase parentRef = getParentRef();
		addReference(seen, objectsToProcess, parentRef);
		NodeBase sibling = getSiblingRef();
		addReference(seen, objectsToProcess, sibling);
		LibraryContext context = getLibraryContext();
		addReference(seen, objectsToProcess, context);

		ObjectHashTable refTarget = readRefTargetInternal();
		addReference(seen, objectsToProcess, refTarget);
		PermissionEntry feedRef = getPermissionsInternalUnprotected();
		addReference(seen, objectsToProcess, feedRef);
		Namebase version = getVersionRef();
		addReference(seen, objectsToProcess, version);

		DomNode node1 = readNodeRefInternal();
		addReference(seen, objectsToProcess, node1);
		DomNode node2 = readReferenceUnchecked2();
		addReference(seen, objectsToProcess, node2);
		ChildIndexNode otherRef = readOtherReferenceUnchecked();
		addReference(seen, objectsToProcess, otherRef);
		LibraryChildVersion node = readReferenceUnchecked();
		addReference(seen, objectsToProcess, node);
		DocumentTypeImpl2 node10 = getReferenceFieldInternal();
		addReference(seen, objectsToProcess, node10);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
