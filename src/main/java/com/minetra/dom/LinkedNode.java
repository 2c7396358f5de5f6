/*
 * Keeps a node record with two optional links to other nodes inside a page slot, and reads,
 * rewrites, copies and streams that record. The record is a header byte, a flag byte, then up to
 * two packed relative offsets, first link before second. Flag 0x40 marks the first link as absent,
 * 0x20 marks it as the next page-and-slot with no offset stored, and 0x10 marks the second link as
 * absent. Every accessor first resolves the slot, following a forwarding marker to the slot that
 * holds the bytes, then walks the fields from the flag byte. Serialization and deserialization
 * build chains of stacked steps, where each frame pushes the step for a linked node above the
 * frame that continues after it.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no instance fields of its own; all link state lives in the page bytes addressed by this
 * node's page and slot.
 */
abstract class LinkedNode extends DomNode {
	
	LinkedNode(Page page, int slot) {
		
		super(page, slot);
	}

	/**
	 * Allocates a two-byte record in the owner's page and wraps it in a BackupFile; no offsets are
	 * stored because both links start absent. For example, type 1 and nodeType 5 give a header
	 * byte of (1 << 6) | 5 = 0x45; higher bits of type beyond two and of nodeType beyond six are
	 * dropped.
	 */
	public static BackupFile createNode(DomDocument owner,
																			int type, int nodeType) {

		Session session = owner.getSession();
		int len = 2;
		int offsetFirstChildRef =  len;
		int offsetLastChildRef = len;
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		// The slot's directory entry holds the position where the record's bytes begin.
		int start = Page.readUnsignedShort(bytes, offset);
		int fs = start;
		bytes[fs] = (byte) 0;
		bytes[fs] |= (type & 0x3) << 6;
		bytes[fs] |= (nodeType & 0x3F) << 0;
		fs++;
		// both references start out as null
		bytes[fs] = (byte) (15);
		// 0x40 is the absent-first bit and 0x10 the absent-second bit tested by readFirst and
		// readSecond, so this byte ends as 0x5F.
		bytes[fs] |= 0x40;
		bytes[fs] |= 0x10;
		return new BackupFile(page, slot);

	}

	
	
		/**
		 * The document is always taken from slot 0 of the page whose id is the owner id.
		 */
		DomDocument getOwnerDocument() {

		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}

		/**
		 * Returns the first linked node or null, without any authority check; getFirst adds the
		 * check and reference collection calls this directly.
		 */
		private DomNode readFirst() {

		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An empty or inverted byte range means the slot holds no usable record, reported as error
		// 104.
		if (end <= start)
			throw new MinetraException(104,
																getClass().getName() + "("	+ getPageid() + ", "	+ getSlot() + ")");

		// In a signed comparison only the bytes 0x80 and 0x81 are at or below (byte) 0x81, and
		// either marks a forwarded record. With 0x80 the target is this node's page-and-slot plus
		// the packed offset after the marker; otherwise getForwardedOid supplies it. Everything
		// below then reads the target slot.
		if (bytes[start] <= (byte) 0x81) {
			long refps = (bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		if (((bytes[start + 1] & 0x40) != 0))
			return null;

		long diff;
		// With flag 0x20 no offset is stored: a node at page-and-slot N links to N + 1.
		if ((bytes[start + 1] & 0x20) != 0)
			diff = 1;
		else {
			int fs = start;
			fs += 2;
			assert (fs < end);
			long d = unpackLong(bytes, fs);
			diff = getRelDiff(d);
		}
		// The base is this node's own page-and-slot, not the forwarded slot's, and the writers use
		// the same base, so stored offsets stay consistent with reads.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}
	DomNode getFirst() {

		checkReadAuthority();

		return readFirst();
	}

		private DomNode getFirstForReferences() {

		return readFirst();
	}

		/**
		 * Rewrites the first link in place in the shortest form: flag 0x40 for null, flag 0x20 for
		 * the adjacent slot, or otherwise a packed offset whose field is grown or shrunk at its
		 * own position, ahead of any second-link field.
		 */
		private void writeFirst(DomNode value) {

		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(104,
																getClass().getName() + "("
																+ getPageid() + ", " + getSlot()
																+ ")");

		if (bytes[start] <= (byte) 0x81) {
			long refps = (bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))	: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		// Both shortcut flags are cleared first, so exactly one form is recorded at the end;
		// oldlen stays 0 when no offset was stored, meaning there are no old bytes to remove.
		int oldlen = 0;
		int fo = 0;
		if ((bytes[start + 1] & 0x40) != 0)
			bytes[start + 1] &= ~0x40;
		else if ((bytes[start + 1] & 0x20) != 0)
			bytes[start + 1] &= ~0x20;
		else {
			int fs = start;
			fs += 2;
			fo = fs;
			assert (fo < end);
			oldlen = packedLongLen(bytes, fo);
		}
		if (value == null) {
			int fs = start;
			fs++;
			bytes[fs] |= 0x40;
			if (oldlen != 0)
				shrinkObject(bytes, slot, fo, oldlen);
			return;
		}
		// The difference between the target's page-and-slot and this node's; zero would be a
		// self-link, which the assertion rules out.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0) : diff;
		if (diff == 1) {
			int fs = start;
			fs++;
			bytes[fs] |= 0x20;
			if (oldlen != 0)
				shrinkObject(bytes, slot, fo, oldlen);
			return;
		}
		// getAbsDiff turns the signed difference into the value packLong stores, and readFirst
		// reverses it with getRelDiff after unpacking.
		long d = getAbsDiff(diff);
		if (fo == 0) {
			int fs = start;
			fs += 2;
			fo = fs;
		}
		// For example, an old offset of 3 packed bytes replaced by one needing 1 byte removes 2
		// bytes at fo, while the reverse case asks enlarge for 2 more bytes.
		int len = packedLongLen(d);
		if (len < oldlen)
			shrinkObject(bytes, slot, fo, oldlen - len);
		else {
			if (len > oldlen)
				if (enlarge(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(104,
																		getClass().getName() + "("
																		+ getPageid() + ", " + getSlot()
																		+ ")");

				if (bytes[start] <= (byte) 0x81) {
					long refps = (bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))	: getForwardedOid();
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert (end > start);
				}
				fo = start + relative;
			}
		}
		packLong(bytes, fo, d);
	}
	void setFirst(DomNode value) {

		checkWriteAuthority();
		writeFirst(value);
	}

		private void setFirstUnchecked(DomNode value) {

		writeFirst(value);
	}

		/**
		 * Returns the second linked node or null. Unlike the first link, it has no adjacent-slot
		 * shortcut, so an offset is always stored when 0x10 is clear.
		 */
		private DomNode readSecond() {

		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(104,
																getClass().getName() + "("
																+ getPageid() + ", " + getSlot()
																+ ")");

		if (bytes[start] <= (byte) 0x81) {
			long refps =	(bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))	: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		if (((bytes[start + 1] & 0x10) != 0))
			return null;

		// The second field starts after the two header bytes, plus the first field's packed length
		// when the first link is stored as an offset; with 0x40 or 0x20 set, the first link takes
		// no bytes.
		int fs = start;
		fs += 2;
		if (((bytes[start + 1] & 0x40) == 0)
	      &&	 ((bytes[start + 1] & 0x20) == 0))
			fs += packedLongLen(bytes, fs);
		assert (fs < end);
		long d = unpackLong(bytes, fs);
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}
	DomNode getSecond() {

		checkReadAuthority();

		return readSecond();
	}

		private DomNode getSecondForReferences() {

		return readSecond();
	}

		/**
		 * Follows the same resizing scheme as writeFirst, applied to the field after the first
		 * link; null sets 0x10 and any other target is stored as a packed offset.
		 */
		private void writeSecond(DomNode value) {

		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(104,
																getClass().getName() + "("
																+ getPageid() + ", " + getSlot()
																+ ")");

		if (bytes[start] <= (byte) 0x81) {
			long refps =	(bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		int oldlen = 0;
		int fo = 0;
		// Clearing 0x10 leaves oldlen at 0, so a previously absent link gets a new field inserted
		// at the position computed below.
		if ((bytes[start + 1] & 0x10) != 0)
			bytes[start + 1] &= ~0x10;
		else {
			int fs = start;
			fs += 2;
			if (((bytes[start + 1] & 0x40) == 0)
		      &&	 ((bytes[start + 1] & 0x20) == 0))
				fs += packedLongLen(bytes, fs);
			fo = fs;
			assert (fo < end);
			oldlen = packedLongLen(bytes, fo);
		}
		if (value == null) {
			int fs = start;
			fs++;
			bytes[fs] |= 0x10;
			if (oldlen != 0)
				shrinkObject(bytes, slot, fo, oldlen);
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0) : diff;
		long d = getAbsDiff(diff);
		if (fo == 0) {
			int fs = start;
			fs += 2;
			if (((bytes[start + 1] & 0x40) == 0)
		      &&	 ((bytes[start + 1] & 0x20) == 0))
				fs += packedLongLen(bytes, fs);
			fo = fs;
		}
		int len = packedLongLen(d);
		if (len < oldlen)
			shrinkObject(bytes, slot, fo, oldlen - len);
		else {
			if (len > oldlen)
				if (enlarge(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(104,
																		getClass().getName() + "(" + getPageid() + ", "	+ getSlot() + ")");

				if (bytes[start] <= (byte) 0x81) {
					long refps =	(bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))	: getForwardedOid();
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert (end > start);
				}
				fo = start + relative;
			}
		}
		packLong(bytes, fo, d);
	}
	void setSecond(DomNode value) {

		checkWriteAuthority();
		writeSecond(value);
	}

		private void setSecondUnchecked(DomNode value){

		writeSecond(value);
	}
	/**
	 * Flushes this node's page before fetching the same page id through the given session; the
	 * copy keeps the same slot number.
	 */
	@Override
	public BackupFile cloneObjectTo(Session session) {

		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new BackupFile(clonePage, getSlot());
	}

		/**
		 * Emits the header and flag bytes as stored. If the first link is an offset, it decodes
		 * the target and pushes a step to serialize it above a WriteFrame that resumes at fs. A
		 * null or adjacent first link pushes nothing, so the flag byte alone tells the reader how
		 * to rebuild it.
		 */
		@Override
		protected WriteTask serializeFields(DataStreamWriter serializer,
																				WriteTask	stack) throws IOException {

		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(104,
																getClass().getName() + "(" + getPageid() + ", "	+ getSlot() + ")");

		if (bytes[start] <= (byte) 0x81) {
			long refps = (bytes[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		int fs = start;
		int v = bytes[fs];
		serializer.writeByte((byte) v);
		fs++;
		v = bytes[fs];
		serializer.writeByte((byte) v);
		fs++;
		if (((bytes[start + 1] & 0x40) == 0)
      &&	 ((bytes[start + 1] & 0x20) == 0))
		{
			long d = unpackLong(bytes, fs);
			// Moving fs past the first field makes the WriteFrame start on the second link's
			// bytes.
			fs += packedLongLen(d);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			DomNode value = DomNode.newDomNode(idpage, idslot);

			stack = new WriteFrame(slotpage, start, end, fs, stack);
			stack = new SerializeObjectStep(value, stack);
		} else {
			stack = new WriteFrame(slotpage, start, end, fs, stack);
		}
		return stack;
	}

    /**
     * Continues at freeSpace, where the second link's offset sits when 0x10 is clear; it reuses
     * the page and bounds captured in serializeFields.
     */
    private class WriteFrame extends SlotPageStep {

        WriteFrame(Page slotpage, int start, int end, int fs, WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer,
																	WriteTask stack)	throws IOException {

					byte[] bytes = slotPage.getDataReadOnly();
					if (((bytes[start + 1] & 0x10) == 0)) {
						long d = unpackLong(bytes, freeSpace);
						freeSpace += packedLongLen(d);
						long diff = getRelDiff(d);
						long id = getPageAndSlot() + diff;
						Page idpage = getPageFromPS(id);
						int idslot = getSlotFromPS(id);
						DomNode value = DomNode.newDomNode(idpage, idslot);
						stack = new PostProcessFrame(slotPage, start, end,	freeSpace,	stack);
						stack = new SerializeObjectStep(value, stack);
					} else {
						stack = new PostProcessFrame(slotPage, start, end, freeSpace, stack);
					}
					return stack;
      }
    }

    /**
     * The final frame of the chain, which calls serializePostProcess after both links have been
     * handled.
     */
    private class PostProcessFrame extends SlotPageStep {

        PostProcessFrame(Page slotpage, int start, int end, int fs, WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {

	          slotPage.getDataReadOnly();
	          serializePostProcess(serializer);
            return stack;
        }
    }

		/**
		 * Reads the two flag bytes and then the first and second linked nodes in turn, matching
		 * the order serializeFields writes them. The new record is sized at two bytes plus one per
		 * stored offset, so flags with only 0x10 set give 3 bytes; larger offsets are grown later
		 * by the writers.
		 */
		@Override
		protected DeserializeStep deserializeFields(Deserializer deserializer,
																									DeserializeStep stack) throws IOException {

		int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++)
			flags[i] = deserializer.readByte();
		Session session = deserializer.getSession();
		int len = 2;
		if (((flags[1] & 0x40) == 0)
	      &&	 ((flags[1] & 0x20) == 0))
			len++;
		if ((flags[1] & 0x10) == 0)
			len++;
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int i = 0;
		int fs = start;
		for (; i < numflags; i++, fs++)
			bytes[fs] = flags[i];
		// This node is rebound to the new slot before any link is written, because the writers
		// compute offsets from getPageAndSlot.
		setPageAndSlot(page, slot);
		if (((flags[1] & 0x40) == 0)
	      && ((flags[1] & 0x20) == 0) ) {
			int type = deserializer.readByte();
			// A type byte of 0x80 yields no node, so no first link is set. Any other type creates
			// an unbound node, pushes its DeserializeObjectStep above the frame, and the frame
			// links it when it advances.
			if (type == (byte) 0x80) {
				stack = new ReadFirstFrame(null, flags, stack);
			} else {
				DomNode value = DomNode.newDomNode(null, 0, type);
				stack = new ReadFirstFrame(value, flags, stack);
				stack = new DeserializeObjectStep(value, stack);
			}
		} else {
			stack = new ReadFirstFrame(null, flags, stack);
		}
		return stack;
	}

    /**
     * Sets the first link without an authority check, then reads the second link's type byte the
     * same way when the copied flags show a second offset.
     */
    private class ReadFirstFrame extends DeserializeStep {

        private final DomNode value;
				private final byte[] flags;

        ReadFirstFrame(DomNode value, byte[] flags,
				               DeserializeStep stack) {
						super(stack);
						this.value = value;
						this.flags = flags;
        }

				@Override
				protected DeserializeStep advance(Deserializer deserializer,
																					DeserializeStep stack) throws IOException {
					if (value != null) {
						setFirstUnchecked(value);
					}
					if ((flags[1] & 0x10) == 0) {
						int type = deserializer.readByte();
						if (type == (byte) 0x80) {
							stack = new ReadSecondFrame(null, flags, stack);
						} else {
							DomNode value = DomNode.newDomNode(null, 0, type);
							stack = new ReadSecondFrame(value, flags, stack);
							stack = new DeserializeObjectStep(value, stack);
        		}
					} else {
						stack = new ReadSecondFrame(null, flags, stack);
					}
					return stack;
        }
    }

    /**
     * Sets the second link, then runs deserializePostProcess as the last step for this node.
     */
    private class ReadSecondFrame extends DeserializeStep {

        private final DomNode value;
				private final byte[] flags;

        ReadSecondFrame(DomNode value, byte[] flags,
				                DeserializeStep stack) {
						super(stack);
						this.value = value;
						this.flags = flags;

        }

				@Override
				protected DeserializeStep advance(Deserializer deserializer,
																					DeserializeStep stack)
						throws IOException {
					if (value != null) {
						setSecondUnchecked(value);
					}
					deserializePostProcess(deserializer);
					return stack;
        }
    }
	/**
	 * Collects both linked nodes without the read authority check, then the references added by
	 * addNonXodObjectReferences; a null link is passed to addReference as it is.
	 */
	@Override
	public void addAllReferences(Set<Long> seen,
															 Collection<StoredObject> objectsToProcess) {

		DomNode object = getFirstForReferences();
		addReference(seen, objectsToProcess, object);
		DomNode object1 = getSecondForReferences();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess);
	}


}
