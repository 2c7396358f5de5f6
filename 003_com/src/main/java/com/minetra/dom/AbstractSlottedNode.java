package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.index.IndexConstructionNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;

abstract class AbstractSlottedNode extends IndexedDomNode {
	/*
		Node layout:
			status byte: type (bits 6-7), node type (bits 0-5)
			searchable byte: searchable (bit 0) and further flags
			reference-flag byte: bit 6 set when the node has no reference
			optional reference (packed long), then a packed long, then the options (packed int)
		A status byte of -128 or -127 marks a forwarded node.
	*/
	AbstractSlottedNode(final Page slotpage, final int slot) {
		super(slotpage, slot);
	}

	public static DomLibrary createNode(final Page slotpage, final int slot) {
		return new DomLibrary(slotpage, slot);
	}

	// Reconstructs a node instance on the given slot; the type is not used.
	public static DomLibrary createTyped(final Page slotpage, final int slot, final int type) {
		return new DomLibrary(slotpage, slot);
	}

	/**
	 * Allocates a new page in the segment and formats it with a single node on slot 0. The node
	 * starts with no reference, so IdInternal sits at offset 3 as the packed long that follows the
	 * optional reference.
	 */
	public static DomLibrary allocateInSegment(final SegmentBase segment, final boolean temporary, int Type, int NodeType, long IdInternal, int Options, boolean Searchable, int NameBaseContentTypeCode)
	{
		final Session session = segment.getSession();
		// compute node length
		int len = 3 + packedLongLen(IdInternal);

		final int offsetOptions = len;
		len += packedIntLen(Options);
		len++;
		len++;
		len++;

		final int offsetMetadataInternal = len;
		if (NameBaseContentTypeCode != -1) len += packedIntLen(NameBaseContentTypeCode);

		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;

		// allocate and format page
		final int pagetype = (temporary) ? 1 : 3;
		final Page page = session.getFreePage(segment, pagetype);
		byte[] data = initializeOwnerPage(page, len, 2);
		int offset = getOffset(data, 0);
		int start = Page.readUnsignedShort(data, offset);

		// fill in the header bytes of the node
		data[start] = (byte) 0;
		// The byte is zeroed first so the ORs only set the masked fields: Type keeps 2 bits,
		// NodeType keeps 6. Type 2 with node type 0 or 1 gives -128 or -127, which every reader
		// takes as a forwarding marker, so those combinations must not be written here.
		data[start] |= (Type & 0x3) << 6;
		data[start] |= (NodeType & 0x3F) << 0;
		data[start + getSearchableOffset(data, start)] = (byte) 0;
		data[start + getSearchableOffset(data, start)] |= (Searchable ? 1 : 0) << 0;

		data[start + getRefFlagOffset(data, start)] = (byte) 0x9F;
		// After this the ref-flag byte is 0x9F | 0x40 = 0xDF.
		data[start + getRefFlagOffset(data, start)] |= (1 << 6); // no reference
		packLong(data, start + 3, IdInternal);

		packInt(data, (start + offsetOptions), Options);
		// Bits 1 to 7 all end up set, so the searchable byte is 0xFF when Searchable is true and
		// 0xFE when it is false.
		data[start + getSearchableOffset(data, start)] |= (1 << 7);
		data[start + getSearchableOffset(data, start)] |= (1 << 6);
		data[start + getSearchableOffset(data, start)] |= (1 << 4);
		data[start + getSearchableOffset(data, start)] |= (1 << 3);
		// Bit 5 of the ref-flag byte marks that no content type code was stored, giving 0xDF |
		// 0x20 = 0xFF. With a code the byte stays 0xDF and the code is packed after the options.
		if (NameBaseContentTypeCode == -1) {
			data[start + getRefFlagOffset(data, start)] |= (0x01 << 5);
		}
		else {
			packInt(data, start + offsetMetadataInternal, NameBaseContentTypeCode);
		}
		data[start + getSearchableOffset(data, start)] |= (1 << 5);
		data[start + getSearchableOffset(data, start)] |= (1 << 2);
		data[start + getSearchableOffset(data, start)] |= (1 << 1);

		return new DomLibrary(page, 0);
	}

	/**
	 * Field offsets are fixed by the node layout; the arguments are not consulted.
	 */
	private static int getTypeOffset(byte[] data, int start) {
		return 0;
	}

	private static boolean isCompact(byte[] data, int start) {
		return false;
	}

	private boolean isReadOnly() {
		return false;
	}

	private static int getSearchableOffset(byte[] data, int start) {
		return 1;
	}

	private static boolean isLarge(byte[] data, int start) {
		return false;
	}

	private boolean needsSearchableCopy() {
		return false;
	}

	private static int getRefFlagOffset(byte[] data, int start) {
		return 2;
	}

	private static boolean isDetached(byte[] data, int start) {
		return false;
	}

	private boolean needsRelocation() {
		return false;
	}

	private static int getIdOffset(byte[] data, int start) {
		return 3;
	}

	boolean getSearchable() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A slot whose end is not past its start holds no node and is rejected with error 104,
		// which names the class, page id and slot.
		if (end <= start)
			throw new MinetraException(104, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		// A status byte of -128 stores a packed relative diff from this node's own page-and-slot
		// right after it; -127 takes the target from getForwardedOid. The fields are then read
		// from the forward target's slot.
		if (data[start] <= -127) { // forwarding
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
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
		fs += getSearchableOffset(data, start);
		// Only bit 0 of the searchable byte is the searchable flag; the other bits are flags
		// written at allocation.
		return (data[fs] & 1) != 0;
	}

	void setSearchable(boolean value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarding
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if (needsSearchableCopy()) {
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName()
						+ "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarding
				long refps = (data[start] == -128) ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
		}
		int fs = start;
		fs += getSearchableOffset(data, start);
		// Only bit 0 changes, so the other flags in the same byte stay as they are.
		if (value)
			data[fs] |= 1;
		else
			data[fs] &= ~1;
	}

	private IndexConstructionNode readReference() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarding
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// A reference is present only while bit 6 of the ref-flag byte is clear. It is stored as a
		// packed diff relative to this node's own page-and-slot, even when the node itself is
		// forwarded.
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			int fs = start;
			fs += getIdOffset(data, start);
			assert fs < end;
			final long d = unpackLong(data, fs);
			final long diff = getRelDiff(d);
			final long id = getPageAndSlot() + diff;
			final Page idpage = getPageFromPS(id);
			final int idslot = getSlotFromPS(id);
			return IndexConstructionNode.forSlot(idpage, idslot);
		}
		// A node without a reference yields null.
		return null;
	}

	public IndexConstructionNode getReference() {
		checkReadAuthority();
		return readReference();
	}

	private IndexConstructionNode readReferenceUnchecked() {
		return readReference();
	}

	/**
	 * Keeps the reference field sized to its packed value. The bytes after it are shifted by
	 * shrinkObject or enlarge, so the packed long and options that follow stay in place relative
	 * to it.
	 */
	private void writeReference(final IndexConstructionNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarding
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		// With an existing reference, its offset and packed length are kept so it can be resized
		// or removed.
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			int fs = start;
			fs += getIdOffset(data, start);
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		} else {
			if (needsRelocation()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", "
									+ getSlot() + ")");
				if (data[start] <= -127) { // forwarding
					final long refps = (data[start] == -128) ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
			}
			// The no-reference flag is cleared ahead of the null check; a null value sets it
			// again, so a node that had no reference is left unchanged.
			data[start + getRefFlagOffset(data, start)] &= ~0x40;
		}
		if (value == null) {
			int fs = start;
			fs += getRefFlagOffset(data, start);
			data[fs] |= 0x40;
			// The old reference bytes are removed only when there were some; clearing an absent
			// reference just keeps the flag set.
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		// A node never references itself: the stored diff must be nonzero.
		assert diff != 0L : diff;
		final long d = getAbsDiff(diff);
		if (fo == 0) {
			int fs = start;
			fs += getIdOffset(data, start);
			fo = fs;
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			final int relative = (fo - start);
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104,
						getClass().getName() + "(" + getPageid()
								+ ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarding
				final long refps = (data[start] == -128) ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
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
		// For a new reference, fo is the id offset, and enlarge has opened len bytes there ahead
		// of the existing packed long.
		packLong(data, fo, d);
	}

	public void setReference(final IndexConstructionNode value) {
		checkWriteAuthority();
		writeReference(value);
	}

	private void storeReference(final IndexConstructionNode value) {
		writeReference(value);
	}

	// reads the packed long that follows the optional reference
	private long readPackedLong() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarding
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += getIdOffset(data, start);
		// The packed long follows the reference when one is present; otherwise it starts at the id
		// offset.
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		return unpackLong(data, fs);
	}

	private long readPackedLongChecked() {
		checkReadAuthority();
		return readPackedLong();
	}

	@Override
	protected long getLong() {
		return readPackedLong();
	}

	// writes the packed long that follows the optional reference
	private void writePackedLong(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarding
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start;
		fs += getIdOffset(data, start);
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		int fo = fs;
		assert fo < end;
		int oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		// Resizing happens before packing so the new encoding fits exactly. A larger value that
		// moves the node is handled as in writeReference.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			final int relative = (fo - start);
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // forwarding
				final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		packLong(data, fo, value);
	}

	@Override
	protected void setLongChecked(long value) {
		checkWriteAuthority();
		writePackedLong(value);
	}

	@Override
	protected void writeLongUnchecked(final long value) {
		writePackedLong(value);
	}

	// reads the packed options int that follows the packed long
	private int readPackedInt() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // forwarding
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
		fs += getIdOffset(data, start);
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		// Options come after the optional reference and the packed long, so both lengths are
		// skipped.
		fs += packedLongLen(data, fs);
		assert fs < end;
		return unpackInt(data, fs);
	}

	@Override
	public int getOptions() {
		checkReadAuthority();
		return readPackedInt();
	}

	protected int getOptionsUnchecked() {
		return readPackedInt();
	}

	private class FinishSerialize extends PageSlotBase
	{
		FinishSerialize(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			// Post-processing is written before the owner fields; deserialization reads them back
			// in the same order in DeserializeBlockFrame.
			slotPage.getDataReadOnly();
			AbstractSlottedNode.this.serializePostProcess(serializer);
			AbstractSlottedNode.this.serializeOwnerFields(serializer);
			return stack;
		}
	} // end of FinishSerialize

	private class DeserializeBlockFrame extends DeserializeStep {
		private final PageSlotText entry;
		private final byte[] flags;
		private final int[] bytePos;

		DeserializeBlockFrame(final PageSlotText entry, final byte[] flags, final int[] bytePos, final DeserializeStep stack)
		{
			super(stack);
			this.entry = entry;
			this.flags = flags;
			this.bytePos = bytePos;
		}

		@Override
		protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException
		{
			// The owner reference, when one was read, is set before post-processing and owner
			// fields. endObject then closes the node, and this is the last step of the chain.
			if (entry != null) {
				AbstractSlottedNode.this.setOwnerRefInternal(entry);
			}
			AbstractSlottedNode.this.deserializePostProcess(deserializer);
			AbstractSlottedNode.this.deserializeOwnerFields(deserializer);
			deserializer.endObject();
			return stack;
		}
	}

	private class DeserializeHead extends DeserializeStep
	{
		private final PageSlotText entry;
		private final byte[] flags;
		private final int[] bytePos;

		DeserializeHead(final PageSlotText entry, final byte[] flags, final int[] bytePos, final DeserializeStep stack)
		{
			super(stack);
			this.entry = entry;
			this.flags = flags;
			this.bytePos = bytePos;
		}

		@Override
		protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException
		{
			DeserializeStep deflate = stack;
			if (entry != null)
				AbstractSlottedNode.this.setTargetRefInternal(entry);

			// Flag value 2 in flags[bytePos[1]] means no owner reference was written, so no code
			// byte is read. Otherwise a code of -128 stands for a null reference.
			if ((flags[bytePos[1]] & 2) == 0)
			{
				final int code = deserializer.readByte();
				if (code == -128) // null reference
				{
					deflate = new DeserializeBlockFrame(null, flags, bytePos, deflate);
				}
				else
				{
					final PageSlotText ref = PageSlotText.newTyped(null, 0, code);
					deflate = new DeserializeBlockFrame(ref, flags, bytePos, deflate);
					// The object step wraps the block frame, so the referenced object is read
					// before DeserializeBlockFrame stores it as owner.
					deflate = new ObjectDeserializeStep(ref, deflate);
				}
			}
			else
			{
				deflate = new DeserializeBlockFrame(null, flags, bytePos, deflate);
			}
			return deflate;
		}
	} // end of DeserializeHead

	private class ChildRefDeserializeFrame extends DeserializeStep {
		private final VersionNode childRef;
		private final byte[] flags;
		private final int[] bytePos;

		ChildRefDeserializeFrame(final VersionNode childRef, final byte[] flags, final int[] bytePos, final DeserializeStep stack) {
			super(stack);
			this.childRef = childRef;
			this.flags = flags;
			this.bytePos = bytePos;
		}

		@Override
		protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException
		{
			if (childRef != null) {
				AbstractSlottedNode.this.storeChildRefDirect(childRef);
			}

			DeserializeStep deflate = stack;
			// Flag value 4 means no target reference code byte is in the stream. The chain runs
			// child ref, then target ref in DeserializeHead, then owner ref in
			// DeserializeBlockFrame.
			if ((flags[bytePos[1]] & 4) == 0) {
				final int code = deserializer.readByte();
				if (code == -128) { // null reference
					deflate = new DeserializeHead(null, flags, bytePos, deflate);
				} else {
					final PageSlotText ref = PageSlotText.newTyped(null, 0, code);
					deflate = new DeserializeHead(ref, flags, bytePos, deflate);
					// The referenced object is read first; DeserializeHead then stores it as the
					// target.
					deflate = new ObjectDeserializeStep(ref, deflate);
				}
			} else {
				deflate = new DeserializeHead(null, flags, bytePos, deflate);
			}
			return deflate;
		}
	} // end of ChildRefDeserializeFrame

}
