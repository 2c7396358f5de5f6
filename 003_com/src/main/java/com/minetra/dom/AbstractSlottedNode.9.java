package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Writes and reads the packed fields of a slotted node. The frame classes below carry the
// remaining steps on the stack, one referenced object at a time.
abstract class AbstractSlottedNode extends IndexedDomNode {
	/**
	 * Runs after the optional map. It writes the permissions reference unless the node is large or
	 * bit 0x08 is set, then hands on to SerializeIntFrame. In every frame, start and end bound the
	 * record and freeSlots is the read position within it.
	 */
	private class SerializeRefFrame8 extends com.minetra.core.PageSlotBase {
		SerializeRefFrame8(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			if (isLarge(adata, start) || (adata[start + getSearchableOffset(adata, start)] & 0x08) != 0) 
				return new SerializeIntFrame(slotPage, start, end, freeSlots, stack);
			final long adiff = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(adiff);
			final long adiff2 = getRelDiff(adiff);
			final long aps2 = AbstractSlottedNode.this.getPageAndSlot() + adiff2;
			final com.minetra.kernel.Page apage2 = AbstractSlottedNode.this.getPageFromPS(aps2);
			final int aslot2 = com.minetra.core.StoredObject.getSlotFromPS(aps2);
			final com.minetra.core.ShortMapEntry permissions = com.minetra.core.ShortMapEntry.fromPageSlot(apage2, aslot2);
			// The continuation goes on the stack before the object step, so the permissions object
			// is written first.
			stack = new SerializeIntFrame(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(permissions, stack);
			return stack;
		}
	}

	
	/**
	 * Writes the packed int unless the node is detached or ref bit 0x20 is set. It then skips
	 * three longs and schedules the index leaf node.
	 */
	private class SerializeIntFrame extends com.minetra.core.PageSlotBase {
		SerializeIntFrame(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			if (!(isDetached(adata, start)) && (adata[start + getRefFlagOffset(adata, start)] & 0x20) == 0) {
				assert freeSlots < end;
				final int alen = packedIntLen(adata, freeSlots);
				serializer.writeRawBytes(adata, freeSlots, alen);
				freeSlots += alen;
			}
			final long skipped1 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(skipped1);
			final long skipped2 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(skipped2);
			final long iid = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(iid);
			final long indexRef = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(indexRef);
			final com.minetra.core.index.IndexLeafNode indexNode;
			// A stored 0 means no index node. The step is still pushed with null, because
			// PermissionsFrame reads a type byte here in every case.
			if (indexRef == 0L) indexNode = null;
			else {
				final long indexDiff = getRelDiff(indexRef);
				final long indexPs = AbstractSlottedNode.this.getPageAndSlot() + indexDiff;
				final com.minetra.kernel.Page indexPage = AbstractSlottedNode.this.getPageFromPS(indexPs);
				final int indexSlot = com.minetra.core.StoredObject.getSlotFromPS(indexPs);
				indexNode = com.minetra.core.index.IndexLeafNode.fromPageSlot(indexPage, indexSlot);
			}
			stack = new SerializeLongFrame(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(indexNode, stack);
			return stack;
		}
	}

	
	/**
	 * Skips one long, copies the next packed long raw and skips another. It then writes the
	 * optional string under the same big-string rule as serializeFields and schedules the version
	 * node.
	 */
	private class SerializeLongFrame extends com.minetra.core.PageSlotBase {
		SerializeLongFrame(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			final long atime1 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(atime1);
			assert freeSlots < end;
			final int alen = packedLongLen(adata, freeSlots);
			serializer.writeRawBytes(adata, freeSlots, alen);
			freeSlots += alen;
			final long atime2 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(atime2);
			if (!isLarge(adata, start) && (adata[start + getSearchableOffset(adata, start)] & 0x20) == 0) {
				assert freeSlots < end;
				final int alen3 = com.minetra.core.StoredObject.unpackInt(adata, freeSlots);
				freeSlots += com.minetra.core.StoredObject.packedIntLen(alen3);
				assert freeSlots <= end;
				if (adata[freeSlots] == 0 && alen3 > 0) {
					assert alen3 == 8;
					final long id = getBigStringId(adata, freeSlots);
					serializeBigString(serializer, AbstractSlottedNode.this.getSession(), id);
				} else {
					serializer.writeUtf8Bytes(adata, freeSlots, alen3);
				}
				freeSlots += alen3;
			}
			final long diff = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(diff);
			final VersionNode version;
			// A stored 0 means no version node. The step is pushed either way, because
			// LongFieldFrame reads this type byte unconditionally.
			if (diff == 0L) version = null;
			else {
				final long diff2 = getRelDiff(diff);
				final long ps2 = AbstractSlottedNode.this.getPageAndSlot() + diff2;
				final com.minetra.kernel.Page page2 = AbstractSlottedNode.this.getPageFromPS(ps2);
				final int slot2 = com.minetra.core.StoredObject.getSlotFromPS(ps2);
				version = VersionNode.fromPageSlot(page2, slot2);
			}
			stack = new SerializeRefFrame4(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(version, stack);
			return stack;
		}
	}

	
	/**
	 * Writes the first text reference unless the node is large or bit 0x04 is set.
	 * ChildRefDeserializeFrame tests 0x04 of the second flag byte for it.
	 */
	private class SerializeRefFrame4 extends com.minetra.core.PageSlotBase {
		SerializeRefFrame4(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			if (isLarge(adata, start) || (adata[start + getSearchableOffset(adata, start)] & 0x04) != 0) {	
				return new SerializeRefFrame2(slotPage, start, end, freeSlots, stack);
			}
			final long adiff = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(adiff);
			final long adiff2 = getRelDiff(adiff);
			final long aps2 = AbstractSlottedNode.this.getPageAndSlot() + adiff2;
			final com.minetra.kernel.Page apage2 = AbstractSlottedNode.this.getPageFromPS(aps2);
			final int aslot2 = com.minetra.core.StoredObject.getSlotFromPS(aps2);
			final PageSlotText text = PageSlotText.fromPageSlot(apage2, aslot2);
			stack = new SerializeRefFrame2(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(text, stack);
			return stack;
		}
	}

	
	/**
	 * Writes the second text reference unless the node is large or bit 0x02 is set.
	 * DeserializeHead tests 0x02 of the second flag byte for it.
	 */
	private class SerializeRefFrame2 extends com.minetra.core.PageSlotBase {
		SerializeRefFrame2(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			if (isLarge(adata, start) || (adata[start + getSearchableOffset(adata, start)] & 0x02) != 0) {
				return new FinishSerialize(slotPage, start, end, freeSlots, stack);
			}
			final long adiff = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(adiff);
			final long adiff2 = getRelDiff(adiff);
			final long aps2 = AbstractSlottedNode.this.getPageAndSlot() + adiff2;
			final com.minetra.kernel.Page apage2 = AbstractSlottedNode.this.getPageFromPS(aps2);
			final int aslot2 = com.minetra.core.StoredObject.getSlotFromPS(aps2);
			final PageSlotText text = PageSlotText.fromPageSlot(apage2, aslot2);
			stack = new FinishSerialize(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(text, stack);
			return stack;
		}
	}

	
	/**
	 * Last serialize frame. Post-processing and owner fields come after every referenced object,
	 * in the same order DeserializeBlockFrame reads them.
	 */
	private class FinishSerialize extends com.minetra.core.PageSlotBase {
		FinishSerialize(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			slotPage.getDataReadOnly();
			AbstractSlottedNode.this.serializePostProcess(serializer);
			AbstractSlottedNode.this.serializeOwnerFields(serializer);
			return stack;
		}
	}

	
	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
		serializer.writeString(getSegmentRef().getId());
		com.minetra.kernel.Page asharedSlotPage = getPage();
		byte[] adataUsed = asharedSlotPage.getDataReadOnly();
		int aslot = getSlot();
		int his1 = com.minetra.kernel.Page.readUnsignedShort(adataUsed, getOffset(adataUsed, aslot) - 2);
		int his2 = com.minetra.kernel.Page.readUnsignedShort(adataUsed, getOffset(adataUsed, aslot));
		// The slot table holds the record's end two bytes before its start offset. An end at or
		// below the start fails with error 104, which names the class, page id and slot.
		if (his1 <= his2) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		int fs = his2;
		// The record may live elsewhere: follow a relative reference or a forwarded id
		if (adataUsed[fs] <= -127) {
			long ps;
			// A signed lead byte of -128 is followed by a packed relative diff, and -127 means the
			// id was forwarded. Only one hop is followed: the target record is not checked for
			// another marker, only asserted to have a valid slot and bounds.
			if (adataUsed[fs] == -128) 
				ps = getPageAndSlot() + getRelDiff(com.minetra.core.StoredObject.unpackLong(adataUsed, fs + 1));
			else
				ps = getForwardedOid();
			asharedSlotPage = getPageFromPS(ps);
			adataUsed = asharedSlotPage.getDataReadOnly();
			aslot = getSlotFromPS(ps);
			assert aslot < com.minetra.kernel.Page.readUnsignedShort(adataUsed, 27) : aslot;
			his1 = com.minetra.kernel.Page.readUnsignedShort(adataUsed, getOffset(adataUsed, aslot) - 2);
			his2 = com.minetra.kernel.Page.readUnsignedShort(adataUsed, getOffset(adataUsed, aslot));
			assert his1 > his2;
			fs = his2;
		}
		if (!isCompact(adataUsed, his2)) {
			serializer.writeByte(adataUsed[fs]);
			fs++;
		}
		if (!isLarge(adataUsed, his2)) {
			serializer.writeByte(adataUsed[fs]);
			fs++;
		}
		if (!isDetached(adataUsed, his2)) {
			// The copy always has 0x40 set, whatever the source had. The long dropped just below
			// relies on that bit to stay absent for the reader.
			serializer.writeByte((byte) (adataUsed[fs] | 0x40));
			fs++;
		}
		if (!isDetached(adataUsed, his2) && (adataUsed[his2 + getRefFlagOffset(adataUsed, his2)] & 0x40) == 0) {
			// Skipped: the flag byte written above has 0x40 set, so the reader expects no value here
			long td2 = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedLongLen(td2);
		}
		assert fs < his1;
		// The packed long and packed int are copied byte for byte. The reader takes them with
		// readLong and then readInt, so this order must hold.
		int slen = packedLongLen(adataUsed, fs);
		serializer.writeRawBytes(adataUsed, fs, slen);
		fs += slen;
		assert fs < his1;
		slen = packedIntLen(adataUsed, fs);
		serializer.writeRawBytes(adataUsed, fs, slen);
		fs += slen;		

		if (!isLarge(adataUsed, his2) && (adataUsed[his2 + getSearchableOffset(adataUsed, his2)] & 0x80) == 0) {
			assert fs < his1;
			int tmpLen = unpackInt(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedIntLen(tmpLen);
			assert fs <= his1;
			// A zero first byte with a positive length means the eight bytes hold a big-string id,
			// not UTF-8 text. A zero length always goes to writeUtf8Bytes, even when the byte at
			// fs is 0.
			if (adataUsed[fs] == 0 && tmpLen > 0) {
				assert (tmpLen == 8);
				long atmpId = getBigStringId(adataUsed, fs);
				serializeBigString(serializer, getSession(), atmpId);
			} else {
				serializer.writeUtf8Bytes(adataUsed, fs, tmpLen);
			}
			fs += tmpLen;
		}
		// Same layout and big-string rule as the string above, gated by 0x40 instead of 0x80.
		if (!isLarge(adataUsed, his2) && (adataUsed[his2 + getSearchableOffset(adataUsed, his2)] & 0x40) == 0) {
			assert fs < his1;		
			int tmpLen = unpackInt(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedIntLen(tmpLen);
			assert fs <= his1;
			if (adataUsed[fs] == 0 && tmpLen > 0) {
				assert (tmpLen == 8);
				long atmpId = getBigStringId(adataUsed, fs);
				serializeBigString(serializer, getSession(), atmpId);
			} else {
				serializer.writeUtf8Bytes(adataUsed, fs, tmpLen);
			}
			fs += tmpLen;
		}

		// These three longs are read only to step past them; none of them reaches the stream.
		final long ava = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
		fs += com.minetra.core.StoredObject.packedLongLen(ava);
		final long avi = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
		fs += com.minetra.core.StoredObject.packedLongLen(avi);
		final long ai = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
		fs += com.minetra.core.StoredObject.packedLongLen(ai);
		// Bit 0x10 clear means a map reference follows. The map step is pushed last, so it sits on
		// top and the map is written before SerializeRefFrame8 resumes at fs.
		if (!isLarge(adataUsed, his2) && (adataUsed[his2 + getSearchableOffset(adataUsed, his2)] & 0x10) == 0) {
			final long refDiff = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedLongLen(refDiff);
			final long adiff = getRelDiff(refDiff);
			final long aps = getPageAndSlot() + adiff;
			final com.minetra.kernel.Page apage = getPageFromPS(aps);
			final int aslot2 = com.minetra.core.StoredObject.getSlotFromPS(aps);
			final com.minetra.xDB_10_5_11.PersistentHashMap map = com.minetra.xDB_10_5_11.PersistentHashMap.fromPageSlot(apage, aslot2);
			stack = new SerializeRefFrame8(asharedSlotPage, his2, his1, fs, stack);
			stack = new com.minetra.core.ObjectSerializeStep(map, stack);
		} else {
			// No map reference: go straight on. deserializeFields tests 0x10 of the second flag
			// byte for this same reference, so it reads no type byte here.
			stack = new SerializeRefFrame8(asharedSlotPage, his2, his1, fs, stack);
		}
		return stack;
	}

	/**
	 * Last frame of the read chain. It stores the owner text if one was read, finishes the owner
	 * fields and pops the owner pushed in deserializeFields. Every path through the frames ends
	 * here, so pushOwner and popOwner stay paired.
	 */
	private class DeserializeBlockFrame extends com.minetra.core.DeserializeStep {
		private final PageSlotText entry;
		private final byte[] flags;
		private final int[] bytePos;
		
		DeserializeBlockFrame(PageSlotText entry, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.entry = entry;
			this.flags = flags;
			this.bytePos = bytePos;
		}
		
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (entry != null) {
				AbstractSlottedNode.this.setOwnerRefInternal(entry);
			}
			AbstractSlottedNode.this.deserializePostProcess(deserializer);
			AbstractSlottedNode.this.deserializeOwnerFields(deserializer);
			deserializer.popOwner();
			return stack;
		}
	}
		
	/**
	 * Stores the target text. It then reads the owner text unless bit 0x02 of the second flag byte
	 * is set; -128 means no object.
	 */
	private class DeserializeHead extends com.minetra.core.DeserializeStep {
		private final PageSlotText entry;
		private final byte[] flags;
		private final int[] bytePos;
		
		DeserializeHead(PageSlotText entry, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.entry = entry;
			this.flags = flags;
			this.bytePos = bytePos; 		
		}
		
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (entry != null) {
				AbstractSlottedNode.this.setTargetRefInternal(entry);
			}
			if ((flags[bytePos[1]] & 2) == 0) {
				int i5 = deserializer.readByte();
				if (i5 == -128) {
					DeserializeBlockFrame d3 = new DeserializeBlockFrame(null, flags, bytePos, stack);
					stack = d3;
				} else {			
					PageSlotText ownerText = PageSlotText.createForType(null, 0, i5);
					stack = new DeserializeBlockFrame(ownerText, flags, bytePos, stack);
					stack = new com.minetra.core.ObjectDeserializeStep(ownerText, stack);
				}
			} else {
				DeserializeBlockFrame d3 = new DeserializeBlockFrame(null, flags, bytePos, stack);
				stack = d3;
			}
			return stack;
		}	
	}
			
	/**
	 * Stores the version node. It then reads the first text reference unless bit 0x04 of the
	 * second flag byte is set.
	 */
	private class ChildRefDeserializeFrame extends com.minetra.core.DeserializeStep {
		private final VersionNode childRef;
		private final byte[] flags;
		private final int[] bytePos;
	
		ChildRefDeserializeFrame(VersionNode childRef, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.childRef = childRef;
			this.flags = flags;
			this.bytePos = bytePos;
		}
		
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (childRef != null) {
				AbstractSlottedNode.this.storeChildRefDirect(childRef);
			}
			if ((flags[bytePos[1]] & 4) == 0) {
				int i4 = deserializer.readByte();
				if (i4 == -128) {
					DeserializeHead d2 = new DeserializeHead(null, flags, bytePos, stack);
					stack = d2;
				} else {
					PageSlotText targetText = PageSlotText.createForType(null, 0, i4);
					stack = new DeserializeHead(targetText, flags, bytePos, stack);
					stack = new com.minetra.core.ObjectDeserializeStep(targetText, stack);
				} 
			} else {
				DeserializeHead d2 = new DeserializeHead(null, flags, bytePos, stack);
				stack = d2;
			}
			return stack;
		}
	}

	/**
	 * Stores the index node, then reads the long value. The string is read only when 0x20 of the
	 * second flag byte is clear, and the version type byte is always read.
	 */
	private class LongFieldFrame extends com.minetra.core.DeserializeStep {
		private final com.minetra.core.index.IndexLeafNode indexReference;
		private final byte[] flags;
		private final int[] bytepos;
		
		LongFieldFrame(com.minetra.core.index.IndexLeafNode indexReference, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.indexReference = indexReference;
			this.flags = flags;
			this.bytepos = bytePos;
		}
		
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (indexReference != null) {
				AbstractSlottedNode.this.writeIndexRefRaw(indexReference);
			}
			long i3 = deserializer.readLong();
			AbstractSlottedNode.this.setLongValueUnchecked(i3);
			if ((flags[bytepos[1]] & 0x20) == 0) {
				String text = deserializer.readString();
				AbstractSlottedNode.this.storeTextDirect(text);
			}
			int i4 = deserializer.readByte();
			if (i4 == -128) {
				ChildRefDeserializeFrame childRefFrame = new ChildRefDeserializeFrame(null, flags, bytepos, stack);
				stack = childRefFrame;
			} else {
				VersionNode version = VersionNode.createForType(null, 0, i4);
				stack = new ChildRefDeserializeFrame(version, flags, bytepos, stack);
				stack = new com.minetra.core.ObjectDeserializeStep(version, stack);
			}
			return stack;
		}
	}
	
	/**
	 * Stores the permissions entry. The packed int is present only when 0x20 of the third flag
	 * byte is clear, and the index type byte follows in every case.
	 */
	private class PermissionsFrame extends com.minetra.core.DeserializeStep {
		private final com.minetra.core.ShortMapEntry permissionsReference;
		private final byte[] flags;
		private final int[] bytepos;
		
		PermissionsFrame(com.minetra.core.ShortMapEntry permissionsReference, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.permissionsReference = permissionsReference;
			this.flags = flags;
			this.bytepos = bytePos;
		}
		
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (permissionsReference != null) {
				AbstractSlottedNode.this.setPermissionsInternalUnprotected(permissionsReference);
			}
			if ((flags[bytepos[2]] & 0x20) == 0) {
				int i2 = deserializer.readInt();
				AbstractSlottedNode.this.setPackedIntUnchecked(i2);
			}
			int i4 = deserializer.readByte();
			if (i4 == -128) {
				LongFieldFrame longFieldFrame = new LongFieldFrame(null, flags, bytepos, stack);
				stack = longFieldFrame;
			} else {
				com.minetra.core.index.IndexLeafNode indexNode = com.minetra.core.index.IndexLeafNode.createForType(null, 0, i4);
				stack = new LongFieldFrame(indexNode, flags, bytepos, stack);
				stack = new com.minetra.core.ObjectDeserializeStep(indexNode, stack);
			}
			return stack;
		}
	}
			
	/**
	 * Stores the map if one was read. It then reads the permissions type byte unless bit 0x08 of
	 * the second flag byte is set.
	 */
	private class FirstRefFrame extends com.minetra.core.DeserializeStep {
		private final com.minetra.xDB_10_5_11.PersistentHashMap qReference;
		private final byte[] flags;
		private final int[] bytepos;
				
		FirstRefFrame(com.minetra.xDB_10_5_11.PersistentHashMap qReference, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.qReference = qReference;
			this.flags = flags;
			this.bytepos = bytePos;
		}
		
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			if (qReference != null) {
				AbstractSlottedNode.this.setReferenceInternal(qReference);
			}
			if ((flags[bytepos[1]] & 8) == 0) {
				int i4 = deserializer.readByte();
				if (i4 == -128) {		 
					PermissionsFrame permissionsFrame = new PermissionsFrame(null, flags, bytepos, stack);
					stack = permissionsFrame;
				} else {		
					com.minetra.core.ShortMapEntry permissions = com.minetra.core.ShortMapEntry.createForType(null, 0, i4);
					stack = new PermissionsFrame(permissions, flags, bytepos, stack);	
					stack = new com.minetra.core.ObjectDeserializeStep(permissions, stack);
				}
			} else {
				PermissionsFrame permissionsFrame = new PermissionsFrame(null, flags, bytepos, stack);
				stack = permissionsFrame;
			}
			return stack;
		}
	}
			

	/**
	 * Rebuilds the node in a fresh slot. The three flag bytes come first and decide which fields
	 * follow, and the fields are read in the order serializeFields writes them. References are
	 * resolved by the chain FirstRefFrame, PermissionsFrame, LongFieldFrame,
	 * ChildRefDeserializeFrame, DeserializeHead, DeserializeBlockFrame.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
		String segmentId = deserializer.readString();
		com.minetra.kernel.SegmentBase segment = deserializer.getNodeById(segmentId);
		byte[] flags = new byte[3];
		int[] bytepos = new int[3];

		byte bp = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = bp;

		byte bp1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = bp1;

		byte bp2 = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = bp2;

		Session nodeSession = deserializer.getSession();
		// Size of the record: one unit per field present according to the flag bytes
		int len = 3;
		if ((flags[bytepos[2]] & 0x40) == 0) len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & 0x80) == 0) len++;
		if ((flags[bytepos[1]] & 0x40) == 0) len++;
		len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & 0x10) == 0) len++;
		if ((flags[bytepos[1]] & 8) == 0) len++;
		if ((flags[bytepos[2]] & 0x20) == 0) len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & 0x20) == 0) len++;
		len++;
		if ((flags[bytepos[1]] & 4) == 0) len++;
		if ((flags[bytepos[1]] & 2) == 0) len++;

		com.minetra.kernel.Page page = nodeSession.getFreePage(segment, 3);
		byte[] data = initializeOwnerPage(page, len, 2);
		int slot = 0;
		
		int offset = getOffset(data, slot);
		final int his1 = com.minetra.kernel.Page.readUnsignedShort(data, offset); 
		

		for (int i = 0; i < 3; i++) {
			// The flag bytes go to the start of slot 0 before setPageAndSlot and the write calls
			// that follow, which store into this slot.
			data[his1 + i] = flags[i];
		}
		setPageAndSlot(page, slot);

		// Popped only in DeserializeBlockFrame, so this node stays the current owner while every
		// referenced object below is read.
		deserializer.pushOwner(this);

		long time1 = deserializer.readLong();
		writeLongUnchecked(time1);

		int ver1 = deserializer.readInt();
		writeOptionsUnchecked(ver1);

		if ((flags[bytepos[1]] & 0x80) == 0) {
			String value = deserializer.readString();
			writeStringUnchecked(value);
		}

		if ((flags[bytepos[1]] & 0x40) == 0) {
			String value = deserializer.readString();
			writeDescriptionUnchecked(value);
		}

		if ((flags[bytepos[1]] & 0x10) == 0) { 
			// A type byte of -128 marks no map; any other value is the type to create. The object
			// step is pushed last, so the map is read before FirstRefFrame stores it.
			final int i2 = deserializer.readByte();
			if (i2 == -128) {
				FirstRefFrame firstRefFrame = new FirstRefFrame(null, flags, bytepos, stack);
				stack = firstRefFrame;
			} else {
				final com.minetra.xDB_10_5_11.PersistentHashMap pHashMap = com.minetra.xDB_10_5_11.PersistentHashMap.createForType(null, 0, i2);
				FirstRefFrame firstRefFrame = new FirstRefFrame(pHashMap, flags, bytepos, stack);
				stack = firstRefFrame;
				stack = new com.minetra.core.ObjectDeserializeStep(pHashMap, stack);
			}
		} else {
			FirstRefFrame firstRefFrame = new FirstRefFrame(null, flags, bytepos, stack);
			stack = firstRefFrame;
		}
		return stack;
	}

	/**
	 * Passes every object this node refers to through addReference with the shared
	 * alreadyEvaluated set. A new reference field needs its own call here to be processed.
	 */
	@Override
	public void addAllReferences(Set<Long> alreadyEvaluated, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		// Add the references to possible special object refs
		addSpecialOwnerObjects(alreadyEvaluated);
		com.minetra.core.index.IndexConstructionNode indexCNode = peekReference();
		addReference(alreadyEvaluated, objectsToProcess, indexCNode);
		DomLibrary a = getAmValue();
		addReference(alreadyEvaluated, objectsToProcess, a);
		DomLibrary a2 = getAmRefSkipLenValue();
		addReference(alreadyEvaluated, objectsToProcess, a2);
		LibraryContextNode a3 = getNodeRefValue();
		addReference(alreadyEvaluated, objectsToProcess, a3);
		com.minetra.xDB_10_5_11.PersistentHashMap a4 = getChildRefValue();
		addReference(alreadyEvaluated, objectsToProcess, a4);
		com.minetra.core.ShortMapEntry a5 = getPermissionsInternalUnprotected();
		addReference(alreadyEvaluated, objectsToProcess, a5);
		com.minetra.xDB_10_5_11.NameBase a6 = readNodeRefDirect();
		addReference(alreadyEvaluated, objectsToProcess, a6);
		DomNode a7 = readAxRefUnchecked();
		addReference(alreadyEvaluated, objectsToProcess, a7);
		DomNode a8 = peekRef();
		addReference(alreadyEvaluated, objectsToProcess, a8);
		com.minetra.core.index.IndexLeafNode a9 = peekIndexRef();
		addReference(alreadyEvaluated, objectsToProcess, a9);
		com.minetra.kernel.DatabaseImpl a10 = peekKernelRef();
		addReference(alreadyEvaluated, objectsToProcess, a10);
		DomCatalog a11 = readNodeRefUnchecked();
		addReference(alreadyEvaluated, objectsToProcess, a11);
		VersionNode a12 = readChildRefDirect();
		addReference(alreadyEvaluated, objectsToProcess, a12);
		PageSlotText a13 = readParentRefDirect();
		addReference(alreadyEvaluated, objectsToProcess, a13);
		PageSlotText a14 = getOwnerRefInternal();
		addReference(alreadyEvaluated, objectsToProcess, a14);
		addNonXodObjectReferences(alreadyEvaluated, objectsToProcess);
	}
	
	@Override
	public com.minetra.core.StoredObject cloneObjectTo(Session destSession2) {
		return copyForSession(destSession2);
	}	
}
