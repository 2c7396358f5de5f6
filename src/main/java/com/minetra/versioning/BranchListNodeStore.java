/*
 * Stores a singly linked list node inside a slotted page record made of one flag byte, an optional
 * packed relative reference to the next node, and a packed relative reference to a Branch. Each
 * accessor first finds the record's bytes, following a redirect when the first byte is -128 or
 * -127. It then decodes or rewrites the packed fields in place, growing or shrinking the record
 * when the encoded length changes. Package-level getters and setters check read or write authority
 * and then call private versions. Serialization and deserialization walk the same two fields
 * through a chain of continuation steps and end with the post-process hooks.
 */
package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class BranchListNodeStore extends ListNode<Branch> {
	BranchListNodeStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a node object for a record that already exists at the given page and slot.
	 */
	public static BranchListNode newBranchListNode(Page page, int slot) {
		return new BranchListNode(page, slot);
	}

	/**
	 * Variant called during deserialization with a type byte; it builds the node from page and
	 * slot alone, like the two-argument factory.
	 */
	public static BranchListNode newBranchListNode(Page page, int slot, int type) {
		return new BranchListNode(page, slot);
	}

	/**
	 * Allocates a two-byte record on the owner's page: len starts at 1 and is incremented once. It
	 * holds one flag byte and one byte for the branch field, with no next field because the flag
	 * byte gets the null marker bit 64.
	 */
	public static BranchListNode createBranchListNode(DomBasicLibraryChild owner) {
		Session session = owner.getSession();
		int len = 1;
		int offsetNext = len;
		int offsetBranch = len;
		len++;
		// allocateObject returns page and slot packed into one long, which the next two calls
		// split apart.
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The flag byte is assigned first and bit 64 is then ORed in, so a new node starts with a
		// null next reference.
		data[start] = 63;
		data[start] |= 64;
		return new BranchListNode(page, slot);
	}

	DomBasicLibraryChild getOwnerObject() {
		// The owner is looked up by its page id and always built at slot 0 of that page.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	}

	private BranchListNode getNextPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		// The slot entry holds the record's start offset, and the two bytes before it hold its end
		// offset. An end not past the start means the record is gone.
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A first byte of -128 or -127 means the record lives elsewhere: -128 stores a packed
		// relative offset to it right after the marker, and -127 uses getForwardedOid. The
		// redirected record is then located the same way.
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
		// test for null
		if ((data[start] & 64) != 0)
			return null;
		// When bit 64 is clear, the next reference is the packed long directly after the flag
		// byte.
		int fs = start;
		fs++;
		assert fs < end;
		long packed = unpackLong(data, fs);
		long diff = getRelDiff(packed);
		// Stored references are relative: the target's page-and-slot is this node's value plus the
		// decoded difference, e.g. 1000 plus a difference of -5 gives 995.
		long id = (getPageAndSlot() + diff);
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return BranchListNode.newBranchListNode(idpage, idslot);
	}

	/**
	 * Checks read authority before decoding; internal callers use the unprotected variant to skip
	 * the check.
	 */
	BranchListNode getNext() {
		checkReadAuthority();
		return getNextPrivate();
	}

	private BranchListNode getNextUnprotected() {
		return getNextPrivate();
	}

	/**
	 * Rewrites the next reference in place. It measures the old field's encoded length first, then
	 * shrinks or enlarges the record by the difference so the branch field stays right after it.
	 */
	private void setNextPrivate(BranchListNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
		// oldlen stays 0 when the field was absent, so clearing a null reference never shrinks
		// anything.
		int oldlen = 0;
		int fo = 0;
		// check for null
		if ((data[start] & 64) != 0) {
			data[start] &= -65; // erase the null marker
		} else {
			int fs = start;
			fs++;
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		}
		// Setting null restores the marker and removes the old bytes entirely. If the field was
		// already null, oldlen is 0 and nothing moves.
		if (value == null) {
			int fs = start;
			data[fs] |= 64; // set the null marker
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
		// References are stored as differences from this node, so a node pointing to itself would
		// give 0, which the assert rules out.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long packed = getAbsDiff(diff);
		// If the field was absent, fo is still 0 here. It is set to just after the flag byte,
		// where the new bytes get inserted.
		if (fo == 0) {
			int fs = start;
			fs++;
			fo = fs;
		}
		int len = packedLongLen(packed);
		// Example: an old value taking 1 byte, replaced by one needing 3, grows the record by 2 at
		// fo before packing.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// When enlarge returns true the record has moved. The page, slot and any redirect are
			// resolved again, and fo is rebuilt from its saved distance to the record start.
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128) {
						refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
				fo = start + relative;
			}
		}
		// Written last, once the space at fo matches the new encoded length exactly.
		packLong(data, fo, packed);
	}

	void setNext(BranchListNode value) {
		checkWriteAuthority();
		setNextPrivate(value);
	}

	private void setNextUnprotected(BranchListNode value) {
		setNextPrivate(value);
	}

	/**
	 * Finds the branch field by skipping the flag byte and, when present, the next reference's
	 * packed bytes.
	 */
	private Branch getBranchPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
		int fs = start;
		fs++;
		if ((data[start] & 64) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		long packed = unpackLong(data, fs);
		// Unlike the next field, the branch field is always present, and a packed value of 0
		// stands for null.
		if (packed == 0) {
			return null;
		}
		long diff = getRelDiff(packed);
		long id = (getPageAndSlot() + diff);
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return Branch.newBranch(idpage, idslot);
	}

	Branch getBranch() {
		checkReadAuthority();
		return getBranchPrivate();
	}

	private Branch getBranchUnprotected() {
		return getBranchPrivate();
	}

	/**
	 * Stores null as a packed 0 instead of removing bytes, since readers always expect the branch
	 * field after the optional next field.
	 */
	private void setBranchPrivate(Branch value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
		long packed;
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs++;
		if ((data[start] & 64) == 0) {
			fs += packedLongLen(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		if (value == null) { // remove the reference by filling in a 0
			packed = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			packed = getAbsDiff(diff);
		}
		// Same resize-and-relocate sequence as the next setter: the field is resized to the new
		// encoded length, and fo is recomputed if enlarging moved the record.
		int len = packedLongLen(packed);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128) {
						refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
				fo = start + relative;
			}
		}
		packLong(data, fo, packed);
	}

	void setBranch(Branch value) {
		checkWriteAuthority();
		setBranchPrivate(value);
	}

	private void setBranchUnprotected(Branch value) {
		setBranchPrivate(value);
	}

	/**
	 * Flushes the original page first so the other session reads current bytes; the clone reuses
	 * the same page id and slot.
	 */
	public BranchListNode cloneObjectTo(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new BranchListNode(clonePage, getSlot());
	}

	/**
	 * Writes the stored flag byte, then returns a stack of steps. If the next reference exists, an
	 * object step for the next node sits above a continuation that resumes at the branch field's
	 * offset. Otherwise only the continuation is pushed.
	 */
	protected SerialFrame serializeFields(DataStreamWriter out, SerialFrame stack) throws IOException {
		byte value;
		long packed;
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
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
		int fs = start;
		(out).writeByte(value = data[fs]);
		fs++;
		// check for null
		if ((data[start] & 64) == 0) {
			packed = unpackLong(data, fs);
			// Advances fs past the next reference so the continuation starts reading at the branch
			// field.
			fs += packedLongLen(packed);
			long diff = getRelDiff(packed);
			long id = (getPageAndSlot() + diff);
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			BranchListNode value1 = BranchListNode.newBranchListNode(idpage, idslot);
			stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(value1, stack);
		} else {
			stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
		}
		return stack;
	}

	/**
	 * Second serialization step: decodes the branch field at the saved offset. It then pushes the
	 * final continuation and an object step for the branch, which is null when the packed value is
	 * 0.
	 */
	private class SerializerContinuationNext extends FieldSerializerContinuation {
		SerializerContinuationNext(Page ipage, int istart, int iend, int ifs, SerialFrame next) {
			super(ipage, istart, iend, ifs, next);
		}

		protected SerialFrame serializeStep(DataStreamWriter out, SerialFrame stack) throws IOException {
			long packed;
			byte[] data = slotpage.getDataReadOnly();
			packed = StoredObject.unpackLong(data, fs);
			fs += StoredObject.packedLongLen(packed);
			Branch value;
			if (packed == 0L) {
				value = null;
			} else {
				long diff = BranchListNodeStore.getRelDiff(packed);
				long id = (BranchListNodeStore.this.getPageAndSlot() + diff);
				Page idpage = BranchListNodeStore.this.getPageFromPS(id);
				int idslot = StoredObject.getSlotFromPS(id);
				value = Branch.newBranch(idpage, idslot);
			}
			stack = new SerializerContinuationBranch(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	/**
	 * Last serialization step: hands off to serializePostProcess for data kept outside the packed
	 * fields.
	 */
	private class SerializerContinuationBranch extends FieldSerializerContinuation {
		SerializerContinuationBranch(Page ipage, int istart, int iend, int ifs, SerialFrame next) {
			super(ipage, istart, iend, ifs, next);
		}

		protected SerialFrame serializeStep(DataStreamWriter out, SerialFrame stack) throws IOException {
			slotpage.getDataReadOnly();
			BranchListNodeStore.this.serializePostProcess(out);
			return stack;
		}
	}

	/**
	 * Reads the flag byte, allocates a record sized from it, and binds this object to the new slot
	 * before any field is restored. Example: with bit 64 clear len becomes 3 (flag, next, branch);
	 * with it set len is 2. Fields start one byte wide and the setters enlarge them later.
	 */
	protected DeserializeStep deserializeFields(Deserializer in, DeserializeStep stack) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = (in).readByte();
		}
		Session session = in.getSession();
		int len = 1;
		if ((flags[0] & 64) == 0) {
			len++;
		}
		len++;
		StoredObject owner = in.currentOwner();
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		// This must happen before the continuations run, because they call the unprotected setters
		// on this object's slot.
		setPageAndSlot(page, slot);
		// check for null
		if ((flags[0] & 64) == 0) {
			int type = (in.readByte());
			// A type byte of -128 means no next node follows in the stream, so the continuation
			// carries no value. Otherwise an object step fills a placeholder node that has no
			// page, and the continuation then links it.
			if (type == -128) {
				stack = new DeserializerContinuationNext(null, flags, stack);
			} else {
				BranchListNode value1 = BranchListNode.newBranchListNode(null, 0, type);
				stack = new DeserializerContinuationNext(value1, flags, stack);
				stack = new ObjectDeserializeStep(value1, stack);
			}
		} else {
			stack = new DeserializerContinuationNext(null, flags, stack);
		}
		return stack;
	}

	/**
	 * Runs after the next node has been read. It links that node, then reads the branch's type
	 * byte and queues the same pair of steps for the branch.
	 */
	private class DeserializerContinuationNext extends DeserializeStep {
		private final byte[] flags;
		private final BranchListNode value;

		DeserializerContinuationNext(BranchListNode value, byte[] flags, DeserializeStep next) {
			super(next);
			this.value = value;
			this.flags = flags;
		}

		protected DeserializeStep execute(Deserializer in, DeserializeStep stack) throws IOException {
			if (this.value != null) {
				BranchListNodeStore.this.setNextUnprotected(this.value);
			}
			int type = (in.readByte());
			if (type == -128) {
				stack = new DeserializerContinuationBranch(null, flags, stack);
			} else {
				Branch value = Branch.newBranch(null, 0, type);
				stack = new DeserializerContinuationBranch(value, flags, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Final deserialization step: stores the branch reference, then lets deserializePostProcess
	 * read any trailing data.
	 */
	private class DeserializerContinuationBranch extends DeserializeStep {
		private final byte[] flags;
		private final Branch value;

		DeserializerContinuationBranch(Branch value, byte[] flags, DeserializeStep next) {
			super(next);
			this.value = value;
			this.flags = flags;
		}

		protected DeserializeStep execute(Deserializer in, DeserializeStep stack) throws IOException {
			if (this.value != null) {
				BranchListNodeStore.this.setBranchUnprotected(this.value);
			}
			BranchListNodeStore.this.deserializePostProcess(in);
			return stack;
		}
	}

	/**
	 * Uses the unprotected getters, so collecting references needs no read authority; a null next
	 * or branch is passed to addReference as is.
	 */
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		BranchListNode branchListNode = getNextUnprotected();
		addReference(seen, objectsToProcess, branchListNode);
		Branch branch = getBranchUnprotected();
		addReference(seen, objectsToProcess, branch);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

}
