/*
 * Keeps two references in one page slot: a header byte whose 0x40 bit marks the first reference as
 * null, an optional packed relative reference to a VersionNode, then a packed relative reference
 * to a Version2 where 0 means null. Each reader and writer first resolves the slot's start and
 * end, following a forwarded slot (header -128 or -127) to where the data lives, then walks this
 * same layout. Writers resize the slot in place, and they resolve it again when enlarging moves
 * the object. Serialization and deserialization push stack steps so that each referenced object is
 * handled before the frame that reads or restores the next field.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Subclasses share this slot layout; offsets are always derived from the header, because whether
 * the first reference is present shifts where the second one starts.
 */
abstract class SlotRef2 extends ListNode<Version2>
{
	// set in the header byte when the reference field holds null
	private static final int flagBit1 = 0x40;

	SlotRef2(Page page, int slot)
	{
		super(page, slot);
	}

	public static VersionNode ofPage(Page page, int slot)
	{
		return new VersionNode(page, slot);
	}

	public static VersionNode ofPageTyped(Page page, int slot, int type)
	{
		return new VersionNode(page, slot);
	}

	/**
	 * Allocates a new object on the owner's page with its first reference marked null and returns
	 * a node for the new slot.
	 */
	public static VersionNode create(DomBasicLibraryChild owner)
	{
		Session session = owner.getSession();
		// Size 2 covers the one-byte header plus one byte for the second reference; no
		// first-reference bytes are stored while the null flag is set.
		long ps = allocateObject(session, owner.getPageid(), 2);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);

		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);

		// initial header byte, with the null reference flag set
		bytes[start] = (byte) 0x3f;
		// 0x3f | 0x40 gives 0x7f, which lies outside the -128/-127 range that readers treat as a
		// forwarding marker.
		bytes[start] |= flagBit1;

		return new VersionNode(page, slot);
	}

	/**
	 * Resolves the owner id to a page in this object's session and wraps slot 0 of that page as
	 * the parent.
	 */
	DomBasicLibraryChild getParent()
	{
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	}

	private static boolean isInline(byte[] bytes, int start)
	{
		return false;
	}

	private static int getLengthPrefix(byte[] bytes, int start)
	{
		return 0;
	}

	private static int headerLength(byte[] bytes, int start)
	{
		return 1;
	}

	/**
	 * Returns null when the header's 0x40 bit is set; otherwise decodes the packed relative offset
	 * right after the header and adds it to this object's own page-and-slot, so the target is
	 * located relative to this object's id even when the data was forwarded.
	 */
	private VersionNode readRef()
	{
		checkInterrupt();

		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		// The slot's end is read from the two bytes before its start entry; end <= start means the
		// slot holds no data, which raises error 104.
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// follow a forwarded object to where its data now lives
		if (bytes[start] <= -127)
		{
			// -128 keeps a packed relative offset after the marker byte, and -127 takes the id
			// from getForwardedOid(); after this block bytes, slot, start and end describe the
			// forwarded location.
			long refps = (bytes[start] == -128)
				? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		// skip the header, if any
		if (!isInline(bytes, start) && (bytes[start] & flagBit1) == 0)
			start += headerLength(bytes, start);
		else
			return null;  // There was a null reference

		// read the relative reference
		assert start < end;

		// The first reference has no zero sentinel, because the header flag alone signals whether
		// it is present.
		long d = unpackLong(bytes, start);
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return VersionNode.ofPage(idpage, idslot);
	}

	/**
	 * Rewrites the first reference in place: the old packed length is measured only when a
	 * reference exists, then the slot is shrunk or enlarged at fo before the new value is packed.
	 * Example: going from null to a target whose packed diff takes 3 bytes, oldlen is 0, fo
	 * becomes start + 1, and the slot grows by 3 bytes at that point.
	 */
	private void writeRef(VersionNode value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			long refps = (bytes[start] == -128)
				? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		// skip the header, if any
		int oldlen = 0;
		// fo stays 0 when no reference exists and is filled in below, after the header length is
		// known.
		int fo = 0;
		if (!isInline(bytes, start) && (bytes[start] & flagBit1) == 0)
		{
			fo = start + headerLength(bytes, start);
			assert fo < end;
			// calculate space used for the old reference
			oldlen = packedLongLen(bytes, fo);
		}
		else
		{
			if (needsRelocation())
			{
				// locate the object's data again
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
				{
					throw new MinetraException(104,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127)
				{
					long refps = (bytes[start] == -128)
						? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
			}
			// clear the null reference flag
			bytes[start] = (byte) (bytes[start] & ~flagBit1);
		}

		// Set the null reference flag if we are writing null
		if (value == null)
		{
			// Setting the flag after clearing it above leaves a null field null; when a reference
			// existed, its oldlen bytes at fo are removed, so the second reference follows the
			// header directly.
			bytes[start] |= flagBit1;
			// If we had a reference, remove its bytes
			if (oldlen != 0)
			{
				shrinkObject(bytes, slot, fo, oldlen);
			}
			return;
		}

		// The stored diff is relative to this object's id, which matches how readRef decodes it.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long d = getAbsDiff(diff);
		if (fo == 0)
		{
			fo = start + headerLength(bytes, start);
		}
		// Resizing only by the length difference keeps the second reference right after the new
		// bytes; for example, oldlen 2 and len 1 removes one byte at fo.
		int len = packedLongLen(d);
		if (len < oldlen)
			shrinkObject(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
		{
			// the object moved while enlarging it
			int relative = fo - start;
			// Because the header length is unchanged, fo is restored from its offset relative to
			// the new start once the slot has been resolved again.
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
			{
				throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127)
			{
				long refps = (bytes[start] == -128)
					? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
					: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		// Packing happens last, after all resizing, so the bytes land in the slot's final
		// position.
		packLong(bytes, fo, d);
	}

	private boolean needsRelocation()
	{
		return false;
	}

	/**
	 * Checks read authority before decoding; internal callers use getRefInternal to skip the
	 * check.
	 */
	VersionNode getRef()
	{
		// Check access
		checkReadAuthority();
		return readRef();
	}

	/**
	 * Used while collecting references, where no authority check is made.
	 */
	private VersionNode getRefInternal()
	{
		return readRef();
	}

	/**
	 * Checks write authority before rewriting; the deserialization steps use setRefInternal
	 * instead.
	 */
	void setRef(VersionNode value)
	{
		// Check access
		checkWriteAuthority();

		writeRef(value);
	}

	private void setRefInternal(VersionNode value)
	{
		writeRef(value);
	}

	/**
	 * Finds the second reference by skipping the one-byte header and, when the flag is clear, the
	 * packed first reference; unlike the first field, this one is always stored and uses 0 for
	 * null.
	 */
	private Version2 readValue()
	{
		checkInterrupt();

		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			long refps = (bytes[start] == -128)
				? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		// skip the header
		int fs = start;
		fs += headerLength(bytes, start);

		// skip the first reference, if present
		if (!isInline(bytes, start) && (bytes[start] & flagBit1) == 0)
			fs += packedLongLen(bytes, fs);

		// read the relative reference; 0 means null
		assert fs < end;

		long d = unpackLong(bytes, fs);
		if (d == 0)
			return null;

		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return Version2.loadVersion(idpage, idslot);
	}

	/**
	 * Null is written as 0, which still takes packedLongLen(0) bytes, so this field never
	 * disappears; otherwise it uses the same relative-diff encoding as writeRef and resizes the
	 * slot at fo before packing.
	 */
	private void writeValue(Version2 value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			long refps = (bytes[start] == -128)
				? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		// skip the header
		int fs = start;
		fs += headerLength(bytes, start);

		// skip the first reference, if present
		if (!isInline(bytes, start) && (bytes[start] & flagBit1) == 0)
			fs += packedLongLen(bytes, fs);

		int fo = fs;
		assert fo < end;
		int oldlen = packedLongLen(bytes, fo);

		long d;
		if (value == null)
		{
			d = 0;
		}
		else
		{
			long diff = (((Version2) value).getPageAndSlot() - getPageAndSlot());
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		int len = packedLongLen(d);
		if (len < oldlen)
			shrinkObject(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
		{
			// the object moved while enlarging it
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
			{
				throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127)
			{
				long refps = (bytes[start] == -128)
					? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
					: getForwardedOid();
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			// Only the slot's location changed, so fo keeps its distance from the start.
			fo = start + relative;
		}
		packLong(bytes, fo, d);
	}

	Version2 getValue()
	{
		// Check access
		checkReadAuthority();
		return readValue();
	}

	void setValue(Version2 value)
	{
		// Check access
		checkWriteAuthority();

		writeValue(value);
	}

	private Version2 getValueInternal()
	{
		return readValue();
	}

	private void setValueInternal(Version2 value)
	{
		writeValue(value);
	}

	/**
	 * Flushes the original page before the other session fetches the same page id, then wraps the
	 * same slot there.
	 */
	public VersionNode cloneRef(Session session)
	{
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return ofPage(clonePage, getSlot());
	}

	/**
	 * Writes only the header byte directly. When a first reference exists, its node is decoded and
	 * pushed as an ObjectSerializeStep above a SerializeFrame positioned at fs, the offset of the
	 * second reference; otherwise only the frame is pushed. Example: header 0x3f with a 2-byte
	 * reference gives fs = start + 3 for the frame.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			long refps = (bytes[start] == -128)
				? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		// Write the flag byte
		int fs = start;
		if (!isInline(bytes, start))
		{
			int value = bytes[fs];
			serializer.writeByte((byte) value);
			fs++;
		}
		// the referenced objects are written by the stacked steps
		if (!isInline(bytes, start) && (bytes[start] & flagBit1) == 0)
		{
			long d = unpackLong(bytes, fs);
			fs += packedLongLen(d);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			VersionNode value = VersionNode.ofPage(idpage, idslot);
			stack = new SerializeFrame(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(value, stack);
		}
		else
		{
			stack = new SerializeFrame(slotpage, start, end, fs, stack);
		}
		return stack;
	}

	/**
	 * Reads the header byte and allocates a fresh object on the current owner's page, sized as one
	 * header byte, one placeholder byte for the first reference when the flag is clear, and one
	 * byte for the second: 3 bytes for header 0x3f and 2 for 0x7f. The header is copied in and
	 * this object is bound to the new slot before any restore step runs, because those steps write
	 * through it.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
		throws IOException
	{
		// Single-element arrays let the restore steps share the header and the position with this
		// frame.
		byte[] flags = new byte[1];
		int[] bytepos = new int[1];
		byte header = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = header;
		Session session = deserializer.getSession();
		int len = 1;
		if ((flags[bytepos[0]] & flagBit1) == 0)
		{
			len++;
		}
		len++;
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		for (int i = 0; i < 1; i++)
		{
			bytes[start + 0] = flags[0];
		}
		setPageAndSlot(page, slot);
		// the referenced objects are restored by the stacked steps
		if ((flags[bytepos[0]] & flagBit1) == 0)
		{
			// A type byte of -128 means a null node; any other value creates a placeholder node,
			// which the ObjectDeserializeStep pushed above PendingRefRestore fills in.
			int type = deserializer.readByte();
			if (type == -128)
			{
				stack = new PendingRefRestore(null, flags, bytepos, stack);
			}
			else
			{
				VersionNode value = VersionNode.ofPageTyped(null, 0, type);
				stack = new PendingRefRestore(value, flags, bytepos, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
		}
		else
		{
			// With the flag set, no first-reference bytes follow, but PendingRefRestore still runs
			// to read the second reference's type byte.
			stack = new PendingRefRestore(null, flags, bytepos, stack);
		}
		return stack;
	}

	/**
	 * Reads both references through the internal paths without authority checks and passes each
	 * one, even when null, to addReference before the remaining references are added.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
	{
		VersionNode ref = getRefInternal();
		addReference(seen, objectsToProcess, ref);
		Version2 value = getValueInternal();
		addReference(seen, objectsToProcess, value);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Cloning delegates to cloneRef, so the copy is the same slot seen from the target session.
	 */
	@Override
	public StoredObject cloneObjectTo(Session session)
	{
		return cloneRef(session);
	}

	/**
	 * Last restore step: it stores the deserialized second reference, if there is one, and only
	 * then runs deserializePostProcess, so post-processing sees both fields set.
	 */
	private class PendingValueRestore extends DeserializeStep
	{
		private final Version2 value;
		private final byte[] flags;
		private final int[] bytepos;

		PendingValueRestore(Version2 value, byte[] flags, int[] bytepos, DeserializeStep stack)
		{
			super(stack);
			this.value = value;
			this.flags = flags;
			this.bytepos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
			throws IOException
		{
			if (value != null)
				SlotRef2.this.setValueInternal(value);
			SlotRef2.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Runs after the first reference's node has been read: it stores that node, then reads the
	 * second reference's type byte and schedules that object's read with PendingValueRestore
	 * beneath it. This fixes the stream order as header, first node, then the second type byte and
	 * node.
	 */
	private class PendingRefRestore extends DeserializeStep
	{
		private final VersionNode value;
		private final byte[] flags;
		private final int[] bytepos;

		PendingRefRestore(VersionNode value, byte[] flags, int[] bytepos, DeserializeStep stack)
		{
			super(stack);
			this.value = value;
			this.flags = flags;
			this.bytepos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
			throws IOException
		{
			if (value != null)
				SlotRef2.this.setRefInternal(value);
			int type = deserializer.readByte();
			if (type == -128)
			{
				// a null reference
				stack = new PendingValueRestore(null, flags, bytepos, stack);
			}
			else
			{
				Version2 value = Version2.loadVersionOfType(null, 0, type);
				stack = new PendingValueRestore(value, flags, bytepos, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Bottom frame of a serialized object, which runs serializePostProcess after the second
	 * reference's object step has been scheduled above it.
	 */
	private class PostSerializeFrame extends PageSlotBase
	{
		PostSerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			slotPage.getDataReadOnly();
			SlotRef2.this.serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Reads the second reference at freeSlots and advances it past the packed bytes; a 0 yields a
	 * null value that is still passed to ObjectSerializeStep, with PostSerializeFrame queued
	 * beneath it.
	 */
	private class SerializeFrame extends PageSlotBase
	{
		SerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			byte[] bytes = slotPage.getDataReadOnly();
			// read the second reference; 0 means null
			long d1 = StoredObject.unpackLong(bytes, freeSlots);
			freeSlots += StoredObject.packedLongLen(d1);
			Version2 value;
			if (d1 == 0)
			{
				value = null;
			}
			else
			{
				long diff = SlotRef2.getRelDiff(d1);
				// The diff is added to this SlotRef2's id, as in readValue, and not to the
				// forwarded slot's id.
				long id = SlotRef2.this.getPageAndSlot() + diff;
				Page idpage = SlotRef2.this.getPageFromPS(id);
				int idslot = StoredObject.getSlotFromPS(id);
				value = Version2.loadVersion(idpage, idslot);
			}
			stack = new PostSerializeFrame(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}
}
