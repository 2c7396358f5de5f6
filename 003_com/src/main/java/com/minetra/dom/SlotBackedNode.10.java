package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.xDB_10_5_11.NameBase;
import com.minetra.xDB_10_5_11.PersistentHashMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * DOM node stored in a page slot; its fields are serialized and
 * deserialized as a chain of steps.
 */
abstract class SlotBackedNode extends DomLibrary {

	/**
	 * Re-opens this node in the specified Session. The returned
	 * node is bound to the page and slot number of this node in the
	 * specified session.
	 */
	public DomCatalog cloneInSession(Session session) {
		Page origPage = getPage();
		// The page is flushed before the other session fetches the same page id, so the clone is
		// opened on what this session has written.
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return create(clonePage, getSlot());
	}

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		serializer.writeString(getSegmentRef().getId());
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		// The slot entry gives the record's start at offset and its end two bytes before it.
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A slot whose end does not lie past its start holds no record and fails with error 104
		// naming the class, page and slot.
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// Follow a forwarded record to the slot that holds the data.
		if (data[start] <= -127) {
			// A first byte of -128 marks a moved record with a packed offset, relative to this
			// node's own page-and-slot, after it; -127 takes the target from getForwardedOid. The
			// rest is read from the target slot, while references further down stay relative to
			// this node.
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();

			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;

		// Each leading flag byte is copied only when its test finds it present; the tests look at
		// the record's start, not at pos.
		if (!isLeadingNull(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isNullField(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isSpecialFlag(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		assert pos < end;
		// The packed long and packed int are copied raw with their encoded length rather than
		// decoded and rewritten.
		int len = packedLongLen(data, pos);
		serializer.writeRawBytes(data, pos, len);
		pos += len;

		assert pos < end;
		int intLen = packedIntLen(data, pos);
		serializer.writeRawBytes(data, pos, intLen);
		pos += intLen;

		// An optional field is present when its bit in the flags byte is clear, and a record
		// marked by isNullField has none of them. Bit 6 guards this string and bit 5 the next.
		if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) {
			assert pos < end;
			int strLen = unpackInt(data, pos);
			pos += packedIntLen(strLen);
			assert pos <= end;
			// A string whose first stored byte is 0 and whose length is positive is kept out of
			// line: its 8 bytes hold an id and serializeBigString writes the text in their place.
			if (data[pos] == 0 && strLen > 0) {
				assert strLen == 8;
				long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, pos, strLen);
			}
			pos += strLen;
		}
		if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) {
			assert pos < end;
			int strLen = unpackInt(data, pos);
			pos += packedIntLen(strLen);
			assert pos <= end;
			if (data[pos] == 0 && strLen > 0) {
				assert strLen == 8;
				long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, pos, strLen);
			}
			pos += strLen;
		}

		// These three packed longs are read only to move pos past them; nothing is written for
		// them.
		long first = unpackLong(data, pos);
		pos += packedLongLen(first);
		long second = unpackLong(data, pos);
		pos += packedLongLen(second);
		long third = unpackLong(data, pos);
		pos += packedLongLen(third);

		if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 3)) == 0) {
			long fourth = unpackLong(data, pos);
			pos += packedLongLen(fourth);

			// Stored references are offsets from this node's own page-and-slot, not absolute ids.
			long diff = getRelDiff(fourth);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			PersistentHashMap value = PersistentHashMap.fromPage(idpage, idslot);
			// The continuation is pushed before the referenced object's step, so the map is
			// serialized first and PermissionsSerializer then resumes at pos. The serialize chain
			// runs map, permissions, index, mixed, secondary link, primary link, trailing string;
			// deserializeFields and its readers must consume fields in the same sequence.
			stack = this.new PermissionsSerializer(slotpage, start, end, pos, stack);
			stack = new ObjectSerializeStep(value, stack);
		} else {
			stack = this.new PermissionsSerializer(slotpage, start, end, pos, stack);
		}
		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		String segmentId = deserializer.readString();
		SegmentBase segment = deserializer.getNodeById(segmentId);
		// The three flag bytes decide which optional fields follow; bytepos maps each flag byte to
		// its index in flags, here 0, 1 and 2. Both arrays are handed on to every later step, not
		// copied.
		byte[] flags = new byte[3];
		int[] bytepos = new int[3];

		byte flag0 = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = flag0;

		byte flag1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = flag1;

		byte flag2 = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = flag2;

		Session session = deserializer.getSession();

		// Count of the fields present, given the flags.
		int len = 3;
		// With every optional bit set the count is 16: three flag bytes and thirteen fixed fields.
		// Each cleared bit adds one, up to 24 when all eight optional fields are present.
		len++;
		len++;
		if ((flags[bytepos[1]] & (1 << 6)) == 0) {
			len++;
		}
		if ((flags[bytepos[1]] & (1 << 5)) == 0) {
			len++;
		}
		len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & (1 << 3)) == 0) {
			len++;
		}
		if ((flags[bytepos[1]] & (1 << 2)) == 0) {
			len++;
		}
		if ((flags[bytepos[2]] & (1 << 7)) == 0) {
			len++;
		}
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & (1 << 4)) == 0) {
			len++;
		}
		len++;
		if ((flags[bytepos[1]] & (1 << 1)) == 0) {
			len++;
		}
		if ((flags[bytepos[1]] & (1 << 0)) == 0) {
			len++;
		}
		// The record is built in slot 0 of a fresh page from the node's segment, and
		// setPageAndSlot binds this node to it before any setter runs.
		Page page = session.getFreePage(segment, 3);
		byte[] data = initializeOwnerPage(page, len, 3);
		int offset = getOffset(data, 0);
		int start = Page.readUnsignedShort(data, offset);
		// The flag bytes go to the start of the new record before any setter, since the positions
		// of the later fields depend on them.
		for (int i = 0; i < 3; i++) {
			data[start + i] = flags[i];
		}
		setPageAndSlot(page, 0);
		// The owner pushed here stays pushed across all the chained steps; only
		// DeserializeFinisher pops it, and every branch below ends there.
		deserializer.pushOwner(this);
		long value = deserializer.readLong();
		setLongUnchecked(value);
		int value1 = deserializer.readInt();
		setIntValue(value1);
		if ((flags[bytepos[1]] & (1 << 6)) == 0) {
			String stringValue = deserializer.readString();
			setStringUnchecked2(stringValue);
		}
		if ((flags[bytepos[1]] & (1 << 5)) == 0) {
			String descriptionValue = deserializer.readString();
			setDescriptionUnchecked(descriptionValue);
		}
		if ((flags[bytepos[1]] & (1 << 3)) == 0) {
			int type = deserializer.readByte();
			// A type byte of -128 means no object follows; otherwise it names the type to create,
			// and that object's step is pushed on top so it is read before MapRefReader stores it.
			if (type == -128) {
				stack = this.new MapRefReader(null, flags, bytepos, stack);
			} else {
				PersistentHashMap mapValue = PersistentHashMap.fromPageTyped(null, 0, type);
				stack = this.new MapRefReader(mapValue, flags, bytepos, stack);
				stack = new ObjectDeserializeStep(mapValue, stack);
			}
		} else {
			stack = this.new MapRefReader(null, flags, bytepos, stack);
		}
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// A new reference field needs a line here as well as a step in both the serialize and the
		// deserialize chains.
		addSpecialOwnerObjects(seen);

		DomLibrary object = peekReferencedNode();
		addReference(seen, objectsToProcess, object);
		DomLibrary object1 = peekSecondNodeRef();
		addReference(seen, objectsToProcess, object1);
		LibraryContextNode object2 = peekThirdNodeRef();
		addReference(seen, objectsToProcess, object2);
		PersistentHashMap object3 = readLinkUnchecked();
		addReference(seen, objectsToProcess, object3);
		ShortMapEntry object4 = getPermissionsInternalUnprotected();
		addReference(seen, objectsToProcess, object4);
		NameBase object5 = peekNameBase();
		addReference(seen, objectsToProcess, object5);
		DomNode object6 = readDomNodeReferenceUnchecked();
		addReference(seen, objectsToProcess, object6);
		DomNode object7 = getRefUnchecked2();
		addReference(seen, objectsToProcess, object7);
		IndexLeafNode object8 = getIndexRefUnchecked();
		addReference(seen, objectsToProcess, object8);
		DatabaseImpl object9 = peekReference();
		addReference(seen, objectsToProcess, object9);
		DomCatalog object10 = peekNode();
		addReference(seen, objectsToProcess, object10);
		VersionNode object11 = getRefUnchecked();
		addReference(seen, objectsToProcess, object11);
		PageSlotText object12 = readPrimaryReferenceRaw();
		addReference(seen, objectsToProcess, object12);
		PageSlotText object13 = readAltReferenceRaw();
		addReference(seen, objectsToProcess, object13);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public DomLibrary cloneDom(Session session) {
		return cloneInSession(session);
	}


	@Override
	public StoredObject cloneObjectTo(Session session) {
		return cloneInSession(session);
	}

	/**
	 * Runs after the map, if any, has been read; stores it as the link, then reads the permissions
	 * entry under bit 2.
	 */
	private class MapRefReader extends DeserializeStep {
		private final PersistentHashMap ownerRef;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		MapRefReader(PersistentHashMap value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			ownerRef = value;
			flagBytes = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (ownerRef != null) {
				storeLink(ownerRef);
			}
			if ((flagBytes[bytePositions[1]] & (1 << 2)) == 0) {
				int type = deserializer.readByte();
				if (type == -128) {
					stack = new PermissionsRefReader(null, flagBytes, bytePositions, stack);
				} else {
					ShortMapEntry value = ShortMapEntry.fromPageTyped(null, 0, type);
					stack = new PermissionsRefReader(value, flagBytes, bytePositions, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new PermissionsRefReader(null, flagBytes, bytePositions, stack);
			}
			return stack;
		}
	}

	/**
	 * Last serialize step: the optional name under bit 7, then the post-process and owner fields.
	 */
	private class SerializeFrame extends PageSlotBase {
		SerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) {
				// The trailing string has no length prefix; it runs from freeSlots to the end of
				// the record.
				int len = end - freeSlots;
				assert freeSlots <= end;
				if (data[freeSlots] == 0 && len > 0) {
					assert len == 8;
					long stringId = getBigStringId(data, freeSlots);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSlots, len);
				}
				freeSlots += len;
			}
			serializePostProcess(serializer);
			serializeOwnerFields(serializer);
			return stack;
		}
	}

	/**
	 * Stores the index leaf, reads a long, the optional string under bit 4 and the version node's
	 * type byte, which is always present.
	 */
	private class IndexRefReader extends DeserializeStep {
		private final IndexLeafNode ownerRef;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		IndexRefReader(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			ownerRef = value;
			flagBytes = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (ownerRef != null) {
				setIndexRefUnchecked(ownerRef);
			}
			long value = deserializer.readLong();
			storeLongValue(value);
			if ((flagBytes[bytePositions[1]] & (1 << 4)) == 0) {
				String stringValue = deserializer.readString();
				setStringUnchecked(stringValue);
			}
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new ChildDeserializeStep(null, flagBytes, bytePositions, stack);
			} else {
				VersionNode childValue = VersionNode.fromPageTyped(null, 0, type);
				stack = new ChildDeserializeStep(childValue, flagBytes, bytePositions, stack);
				stack = new ObjectDeserializeStep(childValue, stack);
			}
			return stack;
		}
	}

	/**
	 * Stores the permissions entry, reads the optional int under bit 7 of the third flag byte,
	 * then the index leaf's type byte, which is always present.
	 */
	private class PermissionsRefReader extends DeserializeStep {
		private final ShortMapEntry ownerRef;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		PermissionsRefReader(ShortMapEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			ownerRef = value;
			flagBytes = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (ownerRef != null) {
				setPermissionsInternalUnprotected(ownerRef);
			}
			if ((flagBytes[bytePositions[2]] & (1 << 7)) == 0) {
				int value = deserializer.readInt();
				setOptionalIntUnchecked(value);
			}
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new IndexRefReader(null, flagBytes, bytePositions, stack);
			} else {
				IndexLeafNode value = IndexLeafNode.fromPageTyped(null, 0, type);
				stack = new IndexRefReader(value, flagBytes, bytePositions, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Follows the text reference under bit 0, then hands over to SerializeFrame.
	 */
	private class PrimaryLinkSerializer extends PageSlotBase {
		PrimaryLinkSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 0)) == 0) {
				long first = unpackLong(data, freeSlots);
				freeSlots += packedLongLen(first);
				long diff = getRelDiff(first);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				PageSlotText value = PageSlotText.fromPage(idpage, idslot);
				stack = new SerializeFrame(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new SerializeFrame(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Follows the permissions entry under bit 2, then hands over to IndexSerializer.
	 */
	private class PermissionsSerializer extends PageSlotBase {
		PermissionsSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 2)) == 0) {
				long first = unpackLong(data, freeSlots);
				freeSlots += packedLongLen(first);
				long diff = getRelDiff(first);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				ShortMapEntry value = ShortMapEntry.fromPage(idpage, idslot);
				stack = new IndexSerializer(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new IndexSerializer(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Follows the text reference under bit 1, then hands over to PrimaryLinkSerializer.
	 */
	private class SecondaryLinkSerializer extends PageSlotBase {
		SecondaryLinkSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 1)) == 0) {
				long first = unpackLong(data, freeSlots);
				freeSlots += packedLongLen(first);
				long diff = getRelDiff(first);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				PageSlotText value = PageSlotText.fromPage(idpage, idslot);
				stack = new PrimaryLinkSerializer(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new PrimaryLinkSerializer(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Skips a packed long, copies the next raw, skips another, writes the optional string under
	 * bit 4 and follows the version node reference.
	 */
	private class MixedSerializer extends PageSlotBase {
		MixedSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			VersionNode value;
			byte[] data = slotPage.getDataReadOnly();
			long first = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(first);
			assert freeSlots < end;
			int len = packedLongLen(data, freeSlots);
			serializer.writeRawBytes(data, freeSlots, len);
			freeSlots += len;
			long second = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(second);
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) {
				assert freeSlots < end;
				int intLen = unpackInt(data, freeSlots);
				freeSlots += packedIntLen(intLen);
				assert freeSlots <= end;
				if (data[freeSlots] == 0 && intLen > 0) {
					assert intLen == 8;
					long stringId = getBigStringId(data, freeSlots);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSlots, intLen);
				}
				freeSlots += intLen;
			}
			long third = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(third);
			// A stored 0 means no version node; the object step is still pushed, with null.
			if (third == 0) {
				value = null;
			} else {
				long diff = getRelDiff(third);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				value = VersionNode.fromPage(idpage, idslot);
			}
			stack = new SecondaryLinkSerializer(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	/**
	 * Stores the text reference read before it, then reads the one under bit 0.
	 */
	private class TextRefReader extends DeserializeStep {
		private final PageSlotText textValue;
		private final byte[] flags;
		private final int[] bytePos;

		TextRefReader(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			textValue = value;
			this.flags = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (textValue != null) {
				setPrimaryReferenceRaw(textValue);
			}
			if ((flags[bytePos[1]] & (1 << 0)) == 0) {
				int type = deserializer.readByte();
				if (type == -128) {
					stack = new DeserializeFinisher(null, flags, bytePos, stack);
				} else {
					PageSlotText value = PageSlotText.fromPageTyped(null, 0, type);
					stack = new DeserializeFinisher(value, flags, bytePos, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new DeserializeFinisher(null, flags, bytePos, stack);
			}
			return stack;
		}
	}

	/**
	 * Stores the version node, then reads the text reference under bit 1.
	 */
	private class ChildDeserializeStep extends DeserializeStep {
		private final VersionNode owner;
		private final byte[] flags;
		private final int[] bytePos;

		ChildDeserializeStep(VersionNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			owner = value;
			this.flags = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (owner != null) {
				setRefUnchecked(owner);
			}
			if ((flags[bytePos[1]] & (1 << 1)) == 0) {
				int type = deserializer.readByte();
				if (type == -128) {
					stack = new TextRefReader(null, flags, bytePos, stack);
				} else {
					PageSlotText value = PageSlotText.fromPageTyped(null, 0, type);
					stack = new TextRefReader(value, flags, bytePos, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new TextRefReader(null, flags, bytePos, stack);
			}
			return stack;
		}
	}

	/**
	 * The optional int is tested at getTerminatorOffset and only when isSpecialFlag is false, and
	 * is copied raw. Of the four packed longs after it only the fourth is used, as the index leaf
	 * reference, with 0 meaning none.
	 */
	private class IndexSerializer extends PageSlotBase {
		IndexSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			IndexLeafNode value;
			byte[] data = slotPage.getDataReadOnly();
			if (!isSpecialFlag(data, start) && (data[start + getTerminatorOffset(data, start)] & (1 << 7)) == 0) {
				assert freeSlots < end;
				int len = packedIntLen(data, freeSlots);
				serializer.writeRawBytes(data, freeSlots, len);
				freeSlots += len;
			}
			long first = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(first);
			long second = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(second);
			long third = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(third);
			long fourth = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(fourth);
			if (fourth == 0) {
				value = null;
			} else {
				long diff = getRelDiff(fourth);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				value = IndexLeafNode.fromPage(idpage, idslot);
			}
			stack = new MixedSerializer(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	/**
	 * Final step: stores the last text reference, reads the optional name under bit 7 and pops the
	 * owner pushed in deserializeFields.
	 */
	private class DeserializeFinisher extends DeserializeStep {
		private final PageSlotText owner;
		private final byte[] flags;
		private final int[] bytePos;

		DeserializeFinisher(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			owner = value;
			this.flags = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (owner != null) {
				updateReference(owner);
			}
			if ((flags[bytePos[1]] & (1 << 7)) == 0) {
				String value = deserializer.readString();
				setInternalName(value);
			}
			deserializePostProcess(deserializer);
			deserializeOwnerFields(deserializer);
			deserializer.popOwner();
			return stack;
		}
	}
}
