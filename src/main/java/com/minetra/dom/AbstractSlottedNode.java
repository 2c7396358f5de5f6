/*
 * Stores a node's fields in one variable-length record inside a slotted page, and reads, writes
 * and serializes those fields in place. Each field accessor finds the record through the slot
 * directory, follows a forwarding marker to the slot that really holds the bytes, then walks the
 * fields in a fixed order. Optional fields are skipped according to flag bits in the searchable
 * and reference-flag header bytes. Writers of variable-length fields resize with shrinkObject or
 * enlarge, and look the slot up again when enlarge reports that the record moved. Most fields have
 * one private read or write worker plus thin wrappers that add or leave out checkReadAuthority or
 * checkWriteAuthority. serializeFields and deserializeFields stream the same field order through
 * chains of stack frames, where each frame handles one field, may push an object step for a
 * referenced object, and hands on to the next frame.
 */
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
import com.minetra.core.SerializeStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotSerializeStep;
import com.minetra.xDB_10_5_11.ChildNode;
import com.minetra.core.DeserializationFrame;
import com.minetra.core.NodePermissions;
import com.minetra.core.ObjectDeserializationFrame;
import com.minetra.core.PageSerializationFrame;
import com.minetra.core.SerializationFrame;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.PersistentNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.kernel.DatabaseImpl;
import java.util.Collection;
import java.util.Set;

/**
 * After the three header bytes, the accessors walk the fields in this order: the reference (absent
 * when ref-flag bit 0x40 is set), a packed long, the options int, the string value (absent on
 * searchable bit 0x80), the description (0x40), three packed longs, the child ref (0x10), the
 * permissions ref (0x08), a packed int (absent on ref-flag 0x20), seven packed longs, a
 * length-prefixed text (0x20), one more packed long, the target ref (0x04) and the owner ref
 * (0x02). Inserting or moving a field changes the offset that every later accessor computes.
 */
abstract class AbstractSlottedNode extends DomLibraryChild {
	/*
		Node layout:
			status byte: type (bits 6-7), node type (bits 0-5)
			searchable byte: searchable (bit 0) and further flags
			reference-flag byte: bit 6 set when the node has no reference
			optional reference (packed long), then a packed long, then the options (packed int)
		A status byte of -128 or -127 marks a forwarded node.
	*/
	AbstractSlottedNode(final Page slotpage, final int slot) {
		// Only binds the wrapper to a page and slot. No record bytes are read until an accessor
		// runs, so a bad slot is reported at the first field access.
		super(slotpage, slot);
	}

	/**
	 * Wraps an existing slot without looking at its content. A slot with no record fails later,
	 * when an accessor checks its end against its start.
	 */
	public static DomLibrary createNode(final Page slotpage, final int slot) {
		return new DomLibrary(slotpage, slot);
	}

	// Reconstructs a node instance on the given slot; the type is not used.
	public static DomLibrary createTyped(final Page slotpage, final int slot, final int type) {
		return new DomLibrary(slotpage, slot);
	}

	/**
	 * Creates a new page in the segment and formats slot 0 as a minimal record: the header bytes,
	 * IdInternal as the packed long, the options, and NameBaseContentTypeCode in the packed-int
	 * position unless it is -1. The flags mark the reference, string, description, child,
	 * permissions, text, target and owner fields absent, so only one reserved byte for each
	 * mandatory packed long follows. The length computed below must match the field walk exactly,
	 * or the readers land on the wrong bytes.
	 */
	public static DomLibrary allocateInSegment(final SegmentBase segment, final boolean temporary, int Type, int NodeType, long IdInternal, int Options, boolean Searchable, int NameBaseContentTypeCode)
	{
		final Session session = segment.getSession();
		// compute node length
		int len = 3 + packedLongLen(IdInternal);

		// The options start right after the id. readPackedInt finds them there because the
		// reference is flagged absent. If IdInternal packs into 2 bytes, len is 3 + 2 = 5 at this
		// point, and the options sit at offset 5.
		final int offsetOptions = len;
		// Room for the options in their packed form. With one-byte options the running length in
		// the example becomes 6.
		len += packedIntLen(Options);
		// One byte each for the three mandatory packed longs that follow the options while the
		// string value and description are absent. In the example len reaches 9.
		len++;
		len++;
		len++;

		// The packed int goes right after those three bytes. This is the position readCount and
		// setPackedIntValue compute once the child and permissions refs are flagged absent: offset
		// 9 in the example.
		final int offsetMetadataInternal = len;
		// When the code is -1 no bytes are reserved here. That matches ref-flag bit 0x20, which is
		// set further down to mark the int absent.
		if (NameBaseContentTypeCode != -1) len += packedIntLen(NameBaseContentTypeCode);

		// Eight one-byte positions: the seven packed longs after the int and the one after the
		// absent text field. Without a code the example record is 9 + 8 = 17 bytes long.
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
		// Type 1 pages are requested for temporary nodes and type 3 otherwise. deserializeFields
		// also asks for type 3.
		final Page page = session.getFreePage(segment, pagetype);
		// The record for slot 0 is then located the same way every accessor does it: getOffset
		// gives the directory position, and the unsigned short stored there gives the record
		// start.
		byte[] data = initializeOwnerPage(page, len, 2);
		int offset = getOffset(data, 0);
		int start = Page.readUnsignedShort(data, offset);

		// fill in the header bytes of the node
		data[start] = (byte) 0;
		// Type fills bits 6-7 and NodeType bits 0-5 of the status byte. For example, Type 1 and
		// NodeType 5 give 0x40 | 0x05 = 0x45.
		data[start] |= (Type & 0x3) << 6;
		data[start] |= (NodeType & 0x3F) << 0;
		// Searchable is bit 0 of the second header byte, which getSearchable reads back. The byte
		// is zeroed first so that only the flags set below are on.
		data[start + getSearchableOffset(data, start)] = (byte) 0;
		data[start + getSearchableOffset(data, start)] |= (Searchable ? 1 : 0) << 0;

		// 0x9F sets bits 7, 4, 3, 2, 1 and 0 of the reference-flag byte, and the next line adds
		// 0x40. With 0x40 set, readers skip no reference bytes and treat the value packed at start
		// + 3 as the packed long.
		data[start + getRefFlagOffset(data, start)] = (byte) 0x9F;
		data[start + getRefFlagOffset(data, start)] |= (1 << 6); // no reference
		// IdInternal is written at the position getIdOffset reports. Because the reference is
		// flagged absent, readPackedLong returns exactly this value.
		packLong(data, start + 3, IdInternal);

		// Options are packed at the offset computed before allocation. That offset must equal 3
		// plus the packed length of IdInternal, which is what readPackedInt skips.
		packInt(data, (start + offsetOptions), Options);
		// Bits 7, 6, 4 and 3 mark the string value, description, child ref and permissions ref
		// absent. Readers skip them, so the three reserved bytes after the options line up with
		// the mandatory longs.
		data[start + getSearchableOffset(data, start)] |= (1 << 7);
		data[start + getSearchableOffset(data, start)] |= (1 << 6);
		data[start + getSearchableOffset(data, start)] |= (1 << 4);
		data[start + getSearchableOffset(data, start)] |= (1 << 3);
		// With no code, bit 5 of the reference-flag byte marks the packed int absent, and
		// readCount then returns -1. Otherwise the code fills the bytes reserved at
		// offsetMetadataInternal.
		if (NameBaseContentTypeCode == -1) {
			data[start + getRefFlagOffset(data, start)] |= (0x01 << 5);
		}
		else {
			// packInt writes into the space reserved by packedIntLen(NameBaseContentTypeCode)
			// during the length computation, so no resize is needed.
			packInt(data, start + offsetMetadataInternal, NameBaseContentTypeCode);
		}
		// Bits 5, 2 and 1 mark the text, target ref and owner ref absent. Readers therefore stop
		// after the eight reserved packed-long positions.
		data[start + getSearchableOffset(data, start)] |= (1 << 5);
		data[start + getSearchableOffset(data, start)] |= (1 << 2);
		data[start + getSearchableOffset(data, start)] |= (1 << 1);

		// The new node is always slot 0 of the page just obtained from the session.
		return new DomLibrary(page, 0);
	}

	/**
	 * The status byte is at record offset 0. The helpers below return fixed offsets or fixed
	 * answers, and the field walks depend on them.
	 */
	private static int getTypeOffset(byte[] data, int start) {
		return 0;
	}

	/**
	 * Always false, so serializeFields always writes the status byte.
	 */
	private static boolean isCompact(byte[] data, int start) {
		return false;
	}

	/**
	 * Always returns false.
	 */
	private boolean isReadOnly() {
		return false;
	}

	/**
	 * The searchable byte is at record offset 1. Bit 0 is the searchable flag; bits 0x80 down to
	 * 0x02 mark optional fields absent.
	 */
	private static int getSearchableOffset(byte[] data, int start) {
		return 1;
	}

	/**
	 * Always false. Every "isLarge(...) ||" or "!isLarge(...) &&" test below therefore depends
	 * only on its flag bit.
	 */
	private static boolean isLarge(byte[] data, int start) {
		return false;
	}

	/**
	 * Always false, so the slot re-resolution blocks guarded by this method are skipped, and the
	 * record found first is the one written.
	 */
	private boolean needsSearchableCopy() {
		return false;
	}

	/**
	 * The reference-flag byte is at record offset 2. Bit 0x40 means no reference is stored, and
	 * bit 0x20 means no packed int is stored.
	 */
	private static int getRefFlagOffset(byte[] data, int start) {
		return 2;
	}

	/**
	 * Always false. The reference and the packed int are therefore governed only by their
	 * reference-flag bits.
	 */
	private static boolean isDetached(byte[] data, int start) {
		return false;
	}

	/**
	 * Always false. The re-lookup guarded by it in writeReference and setPackedIntValue does not
	 * change the slot found first.
	 */
	private boolean needsRelocation() {
		return false;
	}

	/**
	 * The first field after the three header bytes starts at record offset 3.
	 */
	private static int getIdOffset(byte[] data, int start) {
		return 3;
	}

	/**
	 * Returns bit 0 of the searchable byte of the record this slot resolves to. The method follows
	 * a forwarding marker first, because the marker slot holds no flags.
	 */
	boolean getSearchable() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		// getOffset gives the slot directory position. The unsigned short there is the record
		// start, and the unsigned short two bytes earlier is the record end.
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An end that is not above the start means the slot holds no record. The exception message
		// carries the node's class, page id and slot.
		if (end <= start)
			throw new MinetraException(104, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		// A -128 status byte carries a packed relative difference right after it, which is added
		// to this node's page-and-slot. A -127 status byte takes the target from getForwardedOid
		// instead. For example, an own page-and-slot of 1000 and a decoded difference of 4
		// redirect to 1004.
		if (data[start] <= -127) { // forwarding
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			// From here on, page, bytes, slot, start and end all refer to the forwarded copy.
			// Reading the flags from the original slot would return the marker byte and its packed
			// difference instead.
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Assertions only: the forwarded slot index must be below the unsigned short at byte
			// 27 of the target page, and the target record must not be empty.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The flag byte sits at a fixed offset, so no field walk is needed.
		int fs = start;
		fs += getSearchableOffset(data, start);
		return (data[fs] & 1) != 0;
	}

	/**
	 * Sets or clears bit 0 of the searchable byte in the resolved record. The record length never
	 * changes, so no shrink, enlarge or re-lookup follows.
	 */
	void setSearchable(boolean value) {
		Page slotpage = getPage();
		// Writable page bytes are taken here and for the forwarded page, because the flag byte is
		// changed in place below.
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
		// When needsSearchableCopy reports true, the slot is resolved again from this node's own
		// page and slot, including forwarding, before the flag is touched.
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
		// The offset of the flag byte is computed from the final start, so it points into
		// whichever record was resolved last.
		int fs = start;
		fs += getSearchableOffset(data, start);
		// Only bit 0 changes. The other bits of the byte keep their meaning as absence flags for
		// the field walks.
		if (value)
			data[fs] |= 1;
		else
			data[fs] &= ~1;
	}

	/**
	 * Returns the index construction node referenced from the first optional field. It returns
	 * null when reference-flag bit 0x40 says no reference is stored.
	 */
	private IndexConstructionNode readReference() {
		// checkInterrupt runs before any page access, as in the other readers of this class.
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
		// The reference starts directly at offset 3. Its packed value is a difference relative to
		// this node, which getRelDiff decodes before it is added to the node's own page-and-slot.
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			int fs = start;
			fs += getIdOffset(data, start);
			assert fs < end;
			final long d = unpackLong(data, fs);
			final long diff = getRelDiff(d);
			// For example, this node at 2000 and a decoded difference of -5 give 1995.
			// getPageFromPS and getSlotFromPS then split that value into the target page and slot.
			final long id = getPageAndSlot() + diff;
			final Page idpage = getPageFromPS(id);
			final int idslot = getSlotFromPS(id);
			return IndexConstructionNode.forSlot(idpage, idslot);
		}
		// Reached only when bit 0x40 marks the field absent. No bytes are read past the header.
		return null;
	}

	/**
	 * Checks read authority first. readReferenceUnchecked performs the same read without the
	 * check.
	 */
	public IndexConstructionNode getReference() {
		checkReadAuthority();
		return readReference();
	}

	/**
	 * Same read as getReference without the authority check.
	 */
	private IndexConstructionNode readReferenceUnchecked() {
		return readReference();
	}

	/**
	 * Stores value as a relative difference in the reference field. The field is created when the
	 * flag says none exists and its bytes are removed for null. The old packed length decides how
	 * many bytes are inserted or removed, so later fields shift but keep their order.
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
		// oldlen and fo stay 0 on the absent path. The null branch then removes nothing, and the
		// insert branch knows it must compute the position itself.
		int oldlen = 0;
		int fo = 0;
		// With a reference present, only its old byte length is recorded here. The bytes are
		// overwritten or resized below.
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			int fs = start;
			fs += getIdOffset(data, start);
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		} else {
			// If needsRelocation reports true, the slot is resolved afresh, forwarding included,
			// before its flag byte is changed.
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
			// Clearing 0x40 declares a reference present before its bytes exist. The insert below
			// must follow, or readers would treat the next field's bytes as the reference.
			data[start + getRefFlagOffset(data, start)] &= ~0x40;
		}
		// Null sets 0x40 again and deletes the old bytes. When none existed (oldlen 0), nothing is
		// shrunk and the record size stays the same.
		if (value == null) {
			int fs = start;
			fs += getRefFlagOffset(data, start);
			data[fs] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
		// The stored value is the target minus this node, encoded by getAbsDiff. For example,
		// target 1010 and this node 1000 give a difference of 10.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		// A zero difference would point the node at itself, and the assertion forbids it.
		assert diff != 0L : diff;
		final long d = getAbsDiff(diff);
		// When the field was absent, the insert point is the reference position right after the
		// header bytes.
		if (fo == 0) {
			int fs = start;
			fs += getIdOffset(data, start);
			fo = fs;
		}
		// New and old packed lengths decide the resize. Going from absent (0 bytes) to a 2-byte
		// encoding inserts 2 bytes at fo, while a shorter encoding removes the surplus.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// A true result from enlarge means the record may have moved. The field's distance
			// from the record start is saved, the slot is resolved again with forwarding, and fo
			// is rebuilt from the new start.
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
		// Packing last means the value lands in space of exactly its packed length.
		packLong(data, fo, d);
	}

	/**
	 * Write path with checkWriteAuthority. storeReference performs the same write without the
	 * check.
	 */
	public void setReference(final IndexConstructionNode value) {
		checkWriteAuthority();
		writeReference(value);
	}

	/**
	 * Same write as setReference without the authority check.
	 */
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
		// The long follows the reference when one is present. With bit 0x40 set it starts at
		// offset 3, where allocateInSegment packed IdInternal.
		int fs = start;
		fs += getIdOffset(data, start);
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		// The assertion only checks that the position is still inside the record before decoding.
		return unpackLong(data, fs);
	}

	/**
	 * Checked variant. getLong reads the same value without the authority check.
	 */
	private long readPackedLongChecked() {
		checkReadAuthority();
		return readPackedLong();
	}

	@Override
	protected long getLong() {
		// Unchecked read, used as the inherited accessor.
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

		// The position is computed exactly as in readPackedLong, so reader and writer agree on
		// where the long starts.
		int fs = start;
		fs += getIdOffset(data, start);
		if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		int fo = fs;
		assert fo < end;
		// Compare the stored length with the new one. Replacing a 1-byte value with a 3-byte one
		// enlarges the record by 2 at fo, shifting every later field.
		int oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// Keeping fo relative to the record start lets it be rebuilt after enlarge has moved
			// the record.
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
		// The value is written into a field that now has exactly its packed length.
		packLong(data, fo, value);
	}

	/**
	 * Authority-checked write of the packed long.
	 */
	@Override
	protected void setLongChecked(long value) {
		checkWriteAuthority();
		writePackedLong(value);
	}

	/**
	 * Unchecked write. deserializeFields uses it to fill a freshly formatted record.
	 */
	@Override
	protected void writeLongUnchecked(final long value) {
		writePackedLong(value);
	}

	// reads the packed options int that follows the packed long
	private int readPackedInt() {
		// Reads the options int that follows the optional reference and the packed long.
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
		// The optional reference is skipped first, then the packed long. The options int starts
		// right after them.
		fs += packedLongLen(data, fs);
		assert fs < end;
		// Options are a packed int, decoded with unpackInt rather than unpackLong.
		return unpackInt(data, fs);
	}

	/**
	 * Read-authority check, then the same read as getOptionsUnchecked.
	 */
	@Override
	public int getOptions() {
		checkReadAuthority();
		return readPackedInt();
	}

	/**
	 * Unchecked read of the options.
	 */
	protected int getOptionsUnchecked() {
		return readPackedInt();
	}

	/**
	 * Final serialization frame. It lets the node add its post-processing output and owner fields,
	 * then returns the remaining stack unchanged.
	 */
	private class FinishSerialize extends PageSlotBase
	{
		/**
		 * The slot, record bounds and cursor are handed to the base frame like every other frame
		 * in the serialize chain.
		 */
		FinishSerialize(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			slotPage.getDataReadOnly();
			// Post-processing is written before the owner fields. The deserialize side calls
			// deserializePostProcess before deserializeOwnerFields in the same order.
			AbstractSlottedNode.this.serializePostProcess(serializer);
			AbstractSlottedNode.this.serializeOwnerFields(serializer);
			return stack;
		}
	} // end of FinishSerialize

	/**
	 * Last step of the deserialize chain started in deserializeFields. It stores the owner ref if
	 * one was read, runs post-processing and the owner fields, then pops this node from the
	 * deserializer's owner stack.
	 */
	private class DeserializeBlockFrame extends DeserializeStep {
		private final PageSlotText entry;
		private final byte[] flags;
		private final int[] bytePos;

		/**
		 * Constructed by DeserializeHead with either a placeholder filled by an object step, or
		 * null.
		 */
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
			// A null entry means the stream carried -128 or the flag marked the owner ref absent.
			// The field is then left as formatted.
			if (entry != null) {
				AbstractSlottedNode.this.setOwnerRefInternal(entry);
			}
			// Runs only after every field of the record has been stored, so post-processing sees
			// the complete node.
			AbstractSlottedNode.this.deserializePostProcess(deserializer);
			AbstractSlottedNode.this.deserializeOwnerFields(deserializer);
			// Pairs with the pushOwner call in deserializeFields. Skipping it would leave this
			// node as the owner for whatever the deserializer reads next.
			deserializer.popOwner();
			return stack;
		}
	}

	/**
	 * Stores the target ref, then reads the owner ref only when bit 0x02 of the second flag byte
	 * is clear.
	 */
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

		/**
		 * Each deserialize frame consumes its own part of the stream and returns the stack of
		 * frames still to run.
		 */
		@Override
		protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException
		{
			// The continuation frame is pushed first and the object step on top of it. The
			// placeholder is therefore filled before the continuation stores it.
			DeserializeStep deflate = stack;
			if (entry != null)
				AbstractSlottedNode.this.setTargetRefInternal(entry);

			// The 0x02 test mirrors SerializeRefFrame2, which writes the owner ref only under the
			// same condition.
			if ((flags[bytePos[1]] & 2) == 0)
			{
				// Each referenced object is preceded by a type byte. A value of -128 stands for
				// null, and nothing more is read for that object.
				final int code = deserializer.readByte();
				if (code == -128) // null reference
				{
					deflate = new DeserializeBlockFrame(null, flags, bytePos, deflate);
				}
				else
				{
					// The placeholder is created with page null and slot 0 from the type code.
					// ObjectDeserializeStep fills it, and DeserializeBlockFrame then stores it as
					// the owner ref.
					final PageSlotText ref = PageSlotText.newTyped(null, 0, code);
					deflate = new DeserializeBlockFrame(ref, flags, bytePos, deflate);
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

	/**
	 * Stores the VersionNode read by LongFieldFrame. It then handles the target ref, present
	 * unless bit 0x04 of the second flag byte is set, and chains to DeserializeHead.
	 */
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
			// Null means the stream carried -128 for the version reference, so nothing is stored.
			if (childRef != null) {
				AbstractSlottedNode.this.storeChildRefDirect(childRef);
			}

			DeserializeStep deflate = stack;
			// The 0x04 test mirrors SerializeRefFrame4, which skips the target ref under the same
			// bit.
			if ((flags[bytePos[1]] & 4) == 0) {
				final int code = deserializer.readByte();
				if (code == -128) { // null reference
					deflate = new DeserializeHead(null, flags, bytePos, deflate);
				} else {
					final PageSlotText ref = PageSlotText.newTyped(null, 0, code);
					deflate = new DeserializeHead(ref, flags, bytePos, deflate);
					deflate = new ObjectDeserializeStep(ref, deflate);
				}
			} else {
				deflate = new DeserializeHead(null, flags, bytePos, deflate);
			}
			return deflate;
		}
	} // end of ChildRefDeserializeFrame


    // from the piece AbstractSlottedNode.2.java
    /*** Option access **********************************************************************/

    /**
     * Writes the packed options value into this node's slot.
     */
    private void writeOptions(final int options) {
        // Rewrites the options int in place, resizing the field when the new value packs into a
        // different number of bytes.
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // The "-= 2" also changes offset, but every later use reassigns offset from getOffset
        // first.
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // Forwarding is followed the same way as elsewhere: -128 decodes a relative difference,
        // and -127 uses getForwardedOid.
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // Walk to the options: skip the header, the optional reference and the packed long.
        int pos = start;
        pos += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        // The options must start inside the record, which the assertion checks.
        int oPos = pos; // position of options out of data[start,limit-1]
        assert oPos < limit;
        // The old size comes from the stored bytes and the new size from the value. Replacing
        // options stored in 1 byte with a value needing 2 bytes inserts one byte at oPos.
        final int oldlen = packedIntLen(data, oPos);
        final int len = packedIntLen(options);
        if (len < oldlen) {
            shrinkObject(data, slotIndex, oPos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slotIndex, oPos, len - oldlen)) {
                // pos is reused to hold the distance from the record start, so oPos can be rebuilt
                // after a move.
                pos = oPos - start; // save position relative to this object's start
                p = getPage();
                data = p.getDataReadWrite();
                slotIndex = getSlot();
                offset = getOffset(data, slotIndex);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                if (limit <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128) {
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slotIndex = getSlotFromPS(ps);
                    assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    assert limit > start;
                }
                oPos = start + pos;
            }
        }
        // packInt fills the field, which now has exactly the new packed length.
        packInt(data, oPos, options);
    }

    /**
     * Write-authority check, then the shared worker.
     */
    @Override
    protected void setOptions(final int options) {
        checkWriteAuthority();
        writeOptions(options);
    }

    /**
     * Unchecked write, used by deserializeFields after it has formatted a new record.
     */
    protected void writeOptionsUnchecked(final int options) {
        writeOptions(options);
    }

    /**** String Value *************************************************************************/

    private String readStringValue() {
        // Returns the string value, or null when searchable bit 0x80 marks it absent. Long strings
        // are stored out of line and fetched by their id.
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // no string value stored
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x80) != 0) {
            return null;
        }
        // The string value is the first optional field after the options.
        int pos = start;
        pos += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos); // skip options
        assert pos < limit;
        // The value is a packed length followed by that many encoded bytes. With a length of 5
        // packed in one byte, the text occupies the five bytes after that length byte.
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringEnd = pos + stringlength;
        assert pos <= limit;
        assert stringEnd <= limit;
        // A first payload byte of 0 with a non-empty payload marks an 8-byte big-string id instead
        // of inline text. writeStringValue chooses that form for strings longer than a quarter of
        // a page.
        if (data[pos] == 0 && stringEnd > pos) {
            // this is a big string
            assert stringEnd - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        // Inline text is decoded straight from the page bytes between pos and stringEnd.
        return com.minetra.kernel.Page.decodeString(data, pos, stringEnd);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    private String readStringChecked() {
        checkReadAuthority();
        return readStringValue();
    }

    /**
     * Unchecked read, used where authority has already been settled.
     */
    @Override
    protected String readStringUnchecked() {
        return readStringValue();
    }

    /**
     * Replaces the string value in place. It handles absent to present, present to absent, and
     * changes between the inline and big-string forms, creating, rewriting or deleting the
     * out-of-line string as needed.
     */
    private void writeStringValue(final String s) {
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // oSS is the offset of the length field, oldlen the total old bytes (length prefix plus
        // payload), and wasBigString the id of an old out-of-line string. Each is 0 when not
        // applicable.
        int oSS = 0, oldlen = 0;
        long wasBigString = 0;
        // For an absent value, 0x80 is cleared below to declare it present. oldlen stays 0, so all
        // of the new bytes count as growth and are inserted at oSS.
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x80) != 0) {
            // no value stored yet
            if (needsSearchableCopy()) {
                p = getPage();
                data = p.getDataReadWrite();
                slotIndex = getSlot();
                offset = getOffset(data, slotIndex);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                if (limit <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128) {
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slotIndex = getSlotFromPS(ps);
                    assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    assert limit > start;
                }
            }
            data[start + getSearchableOffset(data, start)] &= ~0x80; // set 'has value'
        } else { // read old string length
            // For a present value, the walk stops at its length prefix, right after the options.
            int pos = start;
            pos += getIdOffset(data, start);
            if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos); // skip options
            oSS = pos;
            assert oSS < limit;
            final int stringlength = unpackInt(data, oSS);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = oSS + stringlengthlength;
            // For example, a 20-byte payload with a 1-byte length prefix gives oldlen 21. That is
            // the number of bytes removed if s is null.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= limit;
            // Recording the old big-string id lets the write below replace or delete the
            // out-of-line copy.
            if (data[stringstart] == 0 && stringlength > 0) { // old string was a bigString
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Null flags the value absent and deletes the whole old field, prefix included. An already
        // absent value only has its flag set again.
        if (s == null) {
            data[start + getSearchableOffset(data, start)] |= 0x80; // set 'has no value'
            if (oldlen != 0) {
                shrinkObject(data, slotIndex, oSS, oldlen);
            }
        } else {
            // Only a previously absent value still needs its position computed. It is the same
            // spot the reader uses.
            if (oSS == 0) { // compute oSS
                int pos = start;
                pos += getIdOffset(data, start);
                if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos); // skip options
                oSS = pos;
            }
            // set new string length
            int len = com.minetra.kernel.Page.encodedLength(s);
            // Strings whose encoded length exceeds a quarter of the page size keep only an 8-byte
            // id in the record. With 8192-byte pages, anything over 2048 encoded bytes goes out of
            // line.
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Resize by the difference between the new and old totals. Replacing 21 bytes with a
            // 3-byte string plus a 1-byte prefix shrinks the field by 17.
            if (len < oldlen) {
                shrinkObject(data, slotIndex, oSS, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slotIndex, oSS, len - oldlen)) {
                    // oSS becomes relative to the record start while the slot is resolved again,
                    // then absolute again below.
                    oSS -= start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slotIndex = getSlot();
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    if (limit <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long ps;
                        if (data[start] == -128) {
                            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            ps = getForwardedOid();
                        }
                        p = getPageFromPS(ps);
                        data = p.getDataReadWrite();
                        slotIndex = getSlotFromPS(ps);
                        assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                        offset = getOffset(data, slotIndex);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                        assert limit > start;
                    }
                    oSS += start;
                }
            }
            // The length prefix is written first. oSS then advances to the payload position.
            packInt(data, oSS, stringlength);
            oSS += stringlengthlength;
            if (bigString) {
                // An existing out-of-line string is rewritten under its old id. The id bytes
                // already in the record stay as they are.
                if (wasBigString != 0) { // replace old big string
                    repackBigString(getSession(), getOwnerId(), wasBigString, s);
                } else { // create new big string
                    // A new out-of-line string is created, and its id goes into the 8 payload
                    // bytes reserved above.
                    long stringId = packBigString(getSession(), getOwnerId(), s);
                    setBigStringId(p.getDataReadWrite(), oSS, stringId);
                }
            } else {
                // Switching from out-of-line to inline deletes the old string first, and then
                // takes the page bytes from p again before writing.
                if (wasBigString != 0) { // remove old big string
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                // Inline text is written at the payload position. Its length was already reserved
                // by the resize.
                com.minetra.kernel.Page.writeString(data, oSS, s);
            }
        }
    }

    /**
     * Write-authority check, then the shared worker.
     */
    @Override
    protected void setStringValue(final String s) {
        checkWriteAuthority();
        writeStringValue(s);
    }

    /**
     * Unchecked write, used by deserializeFields.
     */
    private void writeStringUnchecked(final String s) {
        writeStringValue(s);
    }

    /**** Description string access ***************************/

    private String readDescriptionValue() {
        // Reads the description the way readStringValue reads the string value, but its presence
        // bit is 0x40 and it follows the string value.
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // no description stored
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x40) != 0) {
            return null;
        }
        // The walk passes the header, the optional reference, the packed long and the options
        // before the optional string value.
        int pos = start;
        pos += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos); // skip options
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            // A present string value is skipped by its prefix length plus its payload. A 1-byte
            // prefix and a length of 12 skip 13 bytes.
            pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip string value and its length
        }
        assert pos < limit;
        // The description length prefix starts here, and the payload follows it.
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringEnd = pos + stringlength;
        assert pos <= limit;
        assert stringEnd <= limit;
        // The same big-string test as for the string value: a zero first byte with an 8-byte
        // payload holds an id.
        if (data[pos] == 0 && stringEnd > pos) { // this is a big string
            assert stringEnd - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return com.minetra.kernel.Page.decodeString(data, pos, stringEnd);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    @Override
    public String getDescription() {
        checkReadAuthority();
        return readDescriptionValue();
    }

    /**
     * Same read without the authority check.
     */
    private String readDescriptionUnchecked() {
        return readDescriptionValue();
    }

    /**
     * Applies the algorithm of writeStringValue to the description field. Its presence bit is
     * 0x40, and its position follows any string value.
     */
    private void writeDescriptionValue(final String s) {
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // Same bookkeeping as writeStringValue: length offset, old total length and old big-string
        // id, each 0 when unused.
        int oSS = 0, oldlen = 0;
        long wasBigString = 0;
        // An absent description has its 0x40 flag cleared. Its bytes are inserted later, at the
        // end of the string value.
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x40) != 0) {
            // no description stored yet
            if (needsSearchableCopy()) {
                p = getPage();
                data = p.getDataReadWrite();
                slotIndex = getSlot();
                offset = getOffset(data, slotIndex);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                if (limit <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128) {
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slotIndex = getSlotFromPS(ps);
                    assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    assert limit > start;
                }
            }
            data[start + getSearchableOffset(data, start)] &= ~0x40; // set 'has description'
        } else { // read old string length
            // For a present description, the walk stops at its length prefix after the optional
            // string value.
            int pos = start;
            pos += getIdOffset(data, start);
            if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos); // skip options
            if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip string value and its length
            }
            // oSS now marks the old description prefix. Its old total and any big-string id are
            // recorded next.
            oSS = pos;
            assert oSS < limit;
            final int stringlength = unpackInt(data, oSS);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = oSS + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= limit;
            if (data[stringstart] == 0 && stringlength > 0) { // old string was a bigString
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Null flags the description absent and removes its old prefix and payload.
        if (s == null) {
            data[start + getSearchableOffset(data, start)] |= 0x40; // set 'has no value'
            if (oldlen != 0) {
                shrinkObject(data, slotIndex, oSS, oldlen);
            }
        } else {
            // A previously absent description is inserted right after the string value, found with
            // the same walk as the reader.
            if (oSS == 0) { // compute oSS
                int pos = start;
                pos += getIdOffset(data, start);
                if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos); // skip options
                if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip string value and its length
                }
                oSS = pos;
            }
            // set new string length
            int len = com.minetra.kernel.Page.encodedLength(s);
            boolean bigString = false;
            // Same quarter-page threshold as for the string value, so the same 8-byte id form is
            // used.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Resize by the change in total length, then pack the new length prefix.
            if (len < oldlen) {
                shrinkObject(data, slotIndex, oSS, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slotIndex, oSS, len - oldlen)) {
                    oSS -= start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slotIndex = getSlot();
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    if (limit <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long ps;
                        if (data[start] == -128) {
                            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            ps = getForwardedOid();
                        }
                        p = getPageFromPS(ps);
                        data = p.getDataReadWrite();
                        slotIndex = getSlotFromPS(ps);
                        assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                        offset = getOffset(data, slotIndex);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                        assert limit > start;
                    }
                    oSS += start;
                }
            }
            // The length prefix comes first, then the payload position follows.
            packInt(data, oSS, stringlength);
            oSS += stringlengthlength;
            // Big strings are created, rewritten or deleted exactly as in writeStringValue.
            if (bigString) {
                if (wasBigString != 0) { // replace old big string
                    repackBigString(getSession(), getOwnerId(), wasBigString, s);
                } else { // create new big string
                    long stringId = packBigString(getSession(), getOwnerId(), s);
                    setBigStringId(p.getDataReadWrite(), oSS, stringId);
                }
            } else {
                // The old out-of-line description is deleted before the inline bytes are written.
                if (wasBigString != 0) { // remove old big string
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                com.minetra.kernel.Page.writeString(data, oSS, s);
            }
        }
    }

    /**
     * Write-authority check, then the shared worker.
     */
    @Override
    public void setDescription(final String s) {
        checkWriteAuthority();
        writeDescriptionValue(s);
    }

    /**
     * Unchecked write, used by deserializeFields.
     */
    private void writeDescriptionUnchecked(final String s) {
        writeDescriptionValue(s);
    }

    // from the piece AbstractSlottedNode.3.java
	private class SerializeBlockFrame extends SlotSerializeStep {
        /**
         * Final frame built on SlotSerializeStep. It writes post-processing output and owner
         * fields like FinishSerialize, then returns the remaining stack unchanged.
         */
        SerializeBlockFrame(Page slotpage, int start, int end, int fs, SerializeStep next) {
            super(slotpage, start, end, fs, next);
        }

		@Override
		protected SerializeStep serialize(DataStreamWriter serializer, SerializeStep stack) throws IOException {
            // The page bytes are fetched for the frame's slot page before the owner output is
            // written.
            page.getDataReadOnly();
            AbstractSlottedNode.this.serializePostProcess(serializer);
            AbstractSlottedNode.this.serializeOwnerFields(serializer);
            return stack;
        }
	}

    /**
     * Reads the first of the three mandatory packed longs after the description as a relative
     * reference to a DomLibrary. A stored value of 0 means null.
     */
    private DomLibrary readLibraryRef() {
        // Interrupt check before touching the page, as in the other readers.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        // Skip the header, the optional reference, the packed long, the options, and the two
        // optional length-prefixed strings.
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // The assertion only checks that the field starts inside the record.
        assert fieldStart < end;
        long encoded = unpackLong(data, fieldStart);
        // A stored 0 stands for null. Any other value is a difference to this node, decoded with
        // getRelDiff.
        if (encoded == 0) {
            return null;
        }
        // For example, a decoded difference of 7 from this node at 500 points to page-and-slot
        // 507.
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target page and slot are wrapped as a DomLibrary.
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    public DomLibrary getLibraryRef() {
        checkReadAuthority();
        return readLibraryRef();
    }

    /**
     * Reads without an authority check.
     */
    @Override
	public DomLibrary getLibraryValue() {
        return readLibraryRef();
    }

	/**
	 * Writes the first library ref. The field always has bytes, so null is stored as the value 0
	 * rather than through a flag.
	 */
	private void writeLibraryRef(DomLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        // Same walk as readLibraryRef, so both sides agree on the field position.
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        int fieldOffset = fieldStart;
        assert fieldOffset < end;
        // The old length is taken from the stored bytes. A shorter new encoding shrinks the field,
        // and a longer one enlarges it.
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        // Null becomes 0, which the reader turns back into null.
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        // Compare the packed lengths to decide between shrink, enlarge or an in-place overwrite.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // The field's distance from the record start survives a move caused by enlarge.
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            fieldOffset = start + relative;
        }
        // The encoded value now fills a field of exactly its packed length.
        packLong(data, fieldOffset, encoded);
    }

	/**
	 * Write-authority check, then the shared worker.
	 */
	@Override
	protected void setLibraryValue(DomLibrary value) {
        checkWriteAuthority();
        writeLibraryRef(value);
    }

    /**
     * Public write without an authority check.
     */
    public void setLibraryRefRaw(DomLibrary value) {
        writeLibraryRef(value);
    }

    /**
     * Reads the second mandatory long after the description as a DomLibrary reference. The
     * decoding is the same as in readLibraryRef, after one more long is skipped.
     */
    private DomLibrary readLibraryRefSkipLen() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        // The walk matches readLibraryRef up to the description.
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // This extra skip passes over the first library ref.
        fieldStart += packedLongLen(data, fieldStart);
        assert fieldStart < end;
        // A value of 0 decodes to null, and anything else to a relative difference.
        long encoded = unpackLong(data, fieldStart);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    private DomLibrary getLibraryRefSkipLen() {
        checkReadAuthority();
        return readLibraryRefSkipLen();
    }

	/**
	 * Reads without an authority check.
	 */
	@Override
	protected DomLibrary getLibraryRefSkipLenValue() {
		return readLibraryRefSkipLen();
	}

	/**
	 * Writes the second library ref, using 0 for null and resizing the field by the change in
	 * packed length.
	 */
	private void writeLibraryRefSkipLen(DomLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // The first library ref is skipped to reach the second.
        fieldStart += packedLongLen(data, fieldStart);
        int fieldOffset = fieldStart;
        assert fieldOffset < end;
        // The old length is measured from the stored bytes before the resize.
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, encoded);
    }

	/**
	 * Write-authority check, then the shared worker.
	 */
	@Override
	public void setLibraryRefSkipLenValue(DomLibrary value) {
        checkWriteAuthority();
        writeLibraryRefSkipLen(value);
    }

    /**
     * Same write without the authority check.
     */
    private void writeLibraryRefSkipLenRaw(DomLibrary value) {
        writeLibraryRefSkipLen(value);
    }

    /**
     * Reads the third mandatory long, a relative reference to a LibraryContextNode. A value of 0
     * means null.
     */
    private LibraryContextNode readNodeRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // Both library refs are skipped to reach the third long.
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedLongLen(data, fieldStart);
        assert fieldStart < end;
        // Zero returns null before any page lookup.
        long encoded = unpackLong(data, fieldStart);
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target page and slot become a LibraryContextNode.
        return LibraryContextNode.get(idpage, idslot);
    }

	/**
	 * Read-authority check, then the shared reader.
	 */
	public LibraryContextNode getNodeRef() {
		checkReadAuthority();
		return readNodeRef();
	}

	/**
	 * Reads without an authority check.
	 */
	@Override
	protected LibraryContextNode getNodeRefValue() {
		return readNodeRef();
	}

	/**
	 * Writes the third mandatory long. Null is stored as 0, and other values as a getAbsDiff
	 * difference.
	 */
	private void writeNodeRef(LibraryContextNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        int fieldStart = start;
        fieldStart += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedIntLen(data, fieldStart);
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
            fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        }
        // Two skips bring the position past both library refs.
        fieldStart += packedLongLen(data, fieldStart);
        fieldStart += packedLongLen(data, fieldStart);
        int fieldOffset = fieldStart;
        assert fieldOffset < end;
        // Measure the old encoding before deciding how to resize.
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, encoded);
    }

	/**
	 * Write-authority check, then the shared worker.
	 */
	@Override
	public void setNodeRefValue(LibraryContextNode value) {
        checkWriteAuthority();
        writeNodeRef(value);
    }

    /**
     * Same write without the authority check.
     */
    private void writeNodeRefRaw(LibraryContextNode value) {
        writeNodeRef(value);
    }

    /**
     * Returns the child node referenced from the optional field after the three mandatory longs.
     * It returns null when searchable bit 0x10 marks the field absent. A present value is decoded
     * without a 0 check.
     */
    private ChildNode readChildRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        // Only the flag decides presence. The whole walk and decode happen inside this branch.
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0) {
            int fieldStart = start;
            fieldStart += getIdOffset(data, start);
            if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                fieldStart += packedLongLen(data, fieldStart);
            }
            fieldStart += packedLongLen(data, fieldStart);
            fieldStart += packedIntLen(data, fieldStart);
            if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
                fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
            }
            if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0) {
                fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
            }
            // The three mandatory longs are skipped to reach the child ref.
            fieldStart += packedLongLen(data, fieldStart);
            fieldStart += packedLongLen(data, fieldStart);
            fieldStart += packedLongLen(data, fieldStart);
            assert fieldStart < end;
            // The stored difference is decoded relative to this node.
            long encoded = unpackLong(data, fieldStart);
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // When a node context is set, the child is obtained within that context. Otherwise a
            // plain lookup by page and slot is used.
            if (getNodeContext() != null) {
                return ChildNode.getInContext(idpage, idslot, getNodeContext());
            } else {
                return ChildNode.get(idpage, idslot);
            }
        }
        return null;
    }

    /**
     * Read-authority check, then the shared reader.
     */
    @Override
	public ChildNode getChildRef() {
        checkReadAuthority();
        return readChildRef();
    }

	/**
	 * Same read without the authority check.
	 */
	private ChildNode getChildRefValue() {
        return readChildRef();
	}

    // from the piece AbstractSlottedNode.4.java
    
    @Override
    public void setReferenceWithAuth(PersistentNode value) {
        // Checks write authority, after which setReference checks it again before writing.
        checkWriteAuthority();
        setReference(value);
    }

    /**
     * Used by FirstRefFrame during deserialization. It goes through setReference and therefore
     * through its authority check.
     */
    private void setReferenceInternal(PersistentNode value) {
        setReference(value);
    }

    /**
     * Returns the permissions object from the optional field after the child ref. It returns null
     * when searchable bit 0x08 is set.
     */
    private NodePermissions readPermissions() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // fs first holds the record start so the status byte can be tested for a forwarding
        // marker.
        int fs = start;
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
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

        if (isLarge(data, start) || ((data[start + getSearchableOffset(data, start)] & 8) != 0)) { // isNull|isLarge
            return null;
        }

        // skip the preceding fields to reach the permissions reference
        fs = start;
        // The walk passes the header, the optional reference, the packed long, the options, both
        // optional strings and the three mandatory longs.
        fs += getIdOffset(data, start);
        if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The child ref is skipped only when present, that is, when bit 0x10 is clear.
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
            fs += packedLongLen(data, fs);
        }

        // fs now points at the permissions difference.
        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The decoded page and slot are wrapped as NodePermissions.
        return NodePermissions.of(idpage, idslot);

    }

    /**
     * Read-authority check, then the shared reader.
     */
    private NodePermissions readPermissionsWithAuth() {
        checkReadAuthority();
        return readPermissions();
    }

    /**
     * Unprotected read, used by addAllReferences.
     */
    @Override
    protected NodePermissions getPermissionsInternalUnprotected() {
        return readPermissions();
    }

    /**
     * Sets or clears the permissions ref with the same flag-then-resize steps as writeReference.
     * Searchable bit 0x08 serves as the absence flag.
     */
    private void writePermissions(NodePermissions value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int fs = start;
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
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

        // Both values stay 0 while the field is absent, so the null path removes nothing and the
        // insert path computes the position itself.
        int oldlen = 0;
        int fo = 0;
        // An absent field gets its 0x08 flag cleared first. The encoding is then inserted in full
        // below.
        if (isLarge(data, start) || ((data[start + getSearchableOffset(data, start)] & 8) != 0)) { // isNull|isLarge
            if (needsSearchableCopy()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                fs = start;
                if (data[fs] <= -127) {
                    // this node is forwarded, use to forwarded page
                    long refps;
                    if (data[fs] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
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
            }
            // clear the flag isNull
            data[start + getSearchableOffset(data, start)] &= ~8;
        } else {

            // skip the preceding fields to reach the permissions reference
            fs = start;
            fs += getIdOffset(data, start);
            if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
                fs += packedLongLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
                fs += packedLongLen(data, fs); // reference
            }
            // For a present field, its position and old length are recorded for resizing.
            fo = fs;
            assert fo < end;
            // oldlen is the byte length of the old packed difference.
            oldlen = packedLongLen(data, fo);
        }
        // A null value sets the absence flag and deletes the old bytes, if there were any.
        if (value == null) {
            // store null reference
            fs = start;
            fs += getSearchableOffset(data, start);
            // Bit 0x08 is set in the searchable byte, which readPermissions then reports as null.
            data[fs] |= 8;
            if (oldlen != 0) {
                // remove value
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // determine difference
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A self-reference is excluded by the assertion.
        assert diff != 0 : diff;

        // The getAbsDiff form is what readPermissions decodes with getRelDiff.
        long d = getAbsDiff(diff);

        // get offset fo of the permissions reference
        if (fo == 0) {
            fs = start;
            fs += getIdOffset(data, start);
            if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
                fs += packedLongLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
                fs += packedLongLen(data, fs); // reference
            }
            fo = fs;
        }
        // Resize by the difference in packed length. An absent field grows from 0 to len bytes.
        int len = packedLongLen(d);
        if (len < oldlen) {
            // shrink
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge
            if (enlarge(data, slot, fo, len - oldlen)) {
                // reget offset of 'permissions':
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                fs = start;
                if (data[fs] <= -127) {
                    // this node is forwarded, use to forwarded page
                    long refps;
                    if (data[fs] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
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
        // store difference as AbsDiff with sign-bit:
        packLong(data, fo, d);
    }

    /**
     * Write-authority check, then the shared worker.
     */
    private void writePermissionsWithAuth(NodePermissions value) {
        checkWriteAuthority();
        writePermissions(value);
    }

    /**
     * Unprotected write, used by PermissionsFrame during deserialization.
     */
    @Override
    protected void setPermissionsInternalUnprotected(NodePermissions value) {
        writePermissions(value);
    }

    
    /**
     * Returns the packed int after the permissions ref, or -1 when reference-flag bit 0x20 marks
     * it absent. setPackedIntValue also treats -1 as absent, so -1 means absent in both
     * directions.
     */
    private int readCount() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // fs starts at the record start so the status byte can be checked for forwarding.
        int fs = start;
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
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

        // no count stored
        if (isDetached(data, start) || ((data[start + getRefFlagOffset(data, start)] & 32) != 0)) {
            // Absence is reported as -1 without walking the fields.
            return -1;
        }

        // skip the preceding fields to reach the count
        fs = start;
        // The walk passes everything up to and including the optional permissions ref.
        fs += getIdOffset(data, start);
        if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
            fs += packedLongLen(data, fs);
        }
        // The permissions ref, when present, is the last field before the int.
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 8) == 0)) {
            fs += packedLongLen(data, fs);
        }
        assert fs < end;
        // The int is decoded in place. Its packed length is not needed here.
        return unpackInt(data, fs);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    @Override
    public int getCount() {
        checkReadAuthority();
        return readCount();
    }

    /**
     * Same read without the authority check.
     */
    int getCountInternal() {
        return readCount();
    }

    // from the piece AbstractSlottedNode.5.java
  private void setPackedIntValue(int value) {
    // Writes the packed int that readCount reads. -1 deletes it and sets 0x20, and any other value
    // creates or resizes the field.
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // oldvalue holds the old field's byte length, not its value. It stays 0 while the field is
    // absent.
    int oldvalue = 0;
    int fo = 0;
    // When bit 0x20 is clear the int exists. Its position and length are found by the same walk
    // readCount uses.
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value; skip the fields stored before it
      fo = start;
      fo += this.getIdOffset(data, start);
      if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
        fo += packedLongLen(data, fo);
      }
      fo += packedLongLen(data, fo);
      fo += packedIntLen(data, fo);
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
        fo += packedIntLen(data, fo) + unpackInt(data, fo);
      }
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
        fo += packedIntLen(data, fo) + unpackInt(data, fo);
      }
      fo += packedLongLen(data, fo);
      fo += packedLongLen(data, fo);
      fo += packedLongLen(data, fo);
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
        fo += packedLongLen(data, fo);
      }
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
        fo += packedLongLen(data, fo);
      }
      // fo is at int
      assert (fo < end);
      // The length of the stored int decides how much to shrink or grow later.
      oldvalue = packedIntLen(data, fo);
    } else {
      // If needsRelocation reports true, the slot is resolved afresh before the presence flag is
      // changed.
      if (this.needsRelocation()) {
        // re-read the slot location
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset  = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else if (data[start] <= -127) {
          long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      // Clearing 0x20 declares the int present before its bytes are inserted at fo below.
      data[start + this.getRefFlagOffset(data, start)] &= ~0x20;
    }
    // -1 restores the absence flag and removes any old bytes.
    if (value == -1) {
      // delete
      data[start + this.getRefFlagOffset(data, start)] |= 0x20;
      // Only a field that existed has bytes to delete.
      if (oldvalue != 0) {
        // delete the old int from the data
        this.shrinkObject(data, slot, fo, oldvalue);
      }
    } else {
      // A previously absent int is placed after the optional permissions ref.
      if (fo == 0) {
        // locate the position for the value
        fo = start;
        fo += this.getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
          fo += packedLongLen(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedIntLen(data, fo);
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
          fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
          fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
          fo += packedLongLen(data, fo);
        }
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
          fo += packedLongLen(data, fo);
        }
        // add the int at fo
      }
      // Growing from absent (length 0) to a value that packs into 2 bytes inserts 2 bytes at fo.
      final int len = packedIntLen(value);
      // Shrink, enlarge or overwrite, depending on the old and new packed lengths.
      if (len < oldvalue) {
        this.shrinkObject(data, slot, fo, oldvalue - len);
      } else if (len > oldvalue) {
        if (this.enlarge(data, slot, fo, len - oldvalue)) {
          final int relative = fo - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset  = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
          } else if (data[start] <= -127) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          fo = start + relative;
        }
      }
      // The value is packed into a field of exactly its packed length.
      packInt(data, fo, value);
    }
  }

  
  /**
   * Write-authority check, then the shared worker.
   */
  @Override
public void setPackedIntChecked(int value) {
    checkWriteAuthority();
    setPackedIntValue(value);
  }

  /**
   * Unchecked write, used by PermissionsFrame.
   */
  void setPackedIntUnchecked(int value) {
    setPackedIntValue(value);
  }

  /**
   * Reads the first of the seven packed longs after the int as a relative reference to a Namebase.
   * A value of 0 means null.
   */
  private Namebase readNodeRef2() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // skip the fields stored before the reference
    int fo = start;
    // The walk passes everything up to and including the optional int.
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    // The int is skipped only when bit 0x20 says it is present.
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    assert (fo < end);
    // The first of the seven longs is decoded at fo.
    long d = unpackLong(data, fo);
    // Zero is the null encoding for this mandatory field.
    if (d == 0L) {
      return null;
    }
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = this.getPageFromPS(id);
    int idslot = this.getSlotFromPS(id);
    return Namebase.newNamebase(idpage, idslot);
  }

  /**
   * Read-authority check, then the shared reader.
   */
  private Namebase readNodeRefChecked() {
    checkReadAuthority();
    return readNodeRef2();
  }

  
  /**
   * Reads without an authority check, as used by addAllReferences.
   */
  @Override
  protected Namebase readNodeRefDirect() {
    return readNodeRef2();
  }

  /**
   * Writes the Namebase ref, using 0 for null, and resizes by the change in packed length.
   */
  private void setNodeRef(Namebase value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // fo should be at refdiff
    assert (fo < end);
    // The old length comes from the stored encoding.
    int oldlen = packedLongLen(data, fo);
    long d;
    // Null is stored as 0, so the field keeps at least its minimal packed size.
    if (value == null) {
      d = 0L;
    } else {
      long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0L): diff;
      d = this.getAbsDiff(diff);
    }
    // The new length decides whether bytes are removed or inserted at fo.
    int len = packedLongLen(d);
    if (len < oldlen) {
      this.shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (this.enlarge(data, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset  = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else if (data[start] <= -127) {
          long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, d);
  }

  /**
   * Write-authority check, then the shared worker.
   */
  @Override
  protected void setNodeRefChecked(Namebase value) {
    checkWriteAuthority();
    setNodeRef(value);
  }

  /**
   * Same write without the authority check.
   */
  private void setNodeRefUnchecked(Namebase value) {
    setNodeRef(value);
  }

  /**
   * Reads the second of the seven longs as a DomNode reference, using 0 for null.
   */
  private DomNode readAxRef() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // The extra skip passes the Namebase ref.
    fo += packedLongLen(data, fo); // skip the first reference
    assert (fo < end);
    // The stored difference is decoded relative to this node.
    long d = unpackLong(data, fo);
    if (d == 0L) {
      return null;
    }
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = this.getPageFromPS(id);
    int idslot = this.getSlotFromPS(id);
    return DomNode.nodeAt(idpage, idslot);
  }

  /**
   * Read-authority check, then the shared reader.
   */
  protected DomNode readAxRefChecked() {
    checkReadAuthority();
    return readAxRef();
  }

  
  /**
   * Same read without the check. addAllReferences uses this variant.
   */
  private DomNode readAxRefUnchecked() {
    return readAxRef();
  }

  
  /**
   * Writes the second of the seven longs as a DomNode reference, using 0 for null.
   */
  private void setAxRef(DomNode value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // fo should be at 1st ref
    fo += packedLongLen(data, fo); // skip the first reference
    // fo should be at refdiff
    assert (fo < end);
    // Measure the old encoding before the resize.
    int oldlen = packedLongLen(data, fo);
    long d;
    if (value == null) {
      d = 0L;
    } else {
      long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0L): diff;
      d = this.getAbsDiff(diff);
    }
    // Compare the new and old packed lengths to pick shrink, enlarge or overwrite.
    int len = packedLongLen(d);
    if (len < oldlen) {
      this.shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (this.enlarge(data, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset  = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else if (data[start] <= -127) {
          long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, d);
  }

  /**
   * Write-authority check, then the shared worker.
   */
  protected void setAxRefChecked(DomNode value) {
    checkWriteAuthority();
    setAxRef(value);
  }

  
  /**
   * Same write without the authority check.
   */
  private void setAxRefUnchecked(DomNode value) {
    setAxRef(value);
  }

    // from the piece AbstractSlottedNode.6.java
  /**
   * Last deserialization step: stores the second value and finishes the object.
   */
  private class FinishDeserialize extends DeserializeStep
  {
    /**
     * The value filled by the preceding object step, or null when the stream carried none.
     */
    private final TypedValue value;
    private final byte[] flags;
    private final int[] bytePositions;

    /**
     * The flags and their byte positions are handed along the chain unchanged.
     */
    FinishDeserialize(TypedValue value, byte[] flags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      this.value = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    /**
     * Runs after the object step above it, so value is already filled when it is stored.
     */
    @Override
    protected DeserializeStep deserializeStep(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      // A null value leaves the second value as it was.
      if (value != null)
      {
        AbstractSlottedNode.this.setSecondValueRaw(value);
      }
      // Post-processing and owner fields follow the last value, then the deserializer's owner
      // entry is popped.
      AbstractSlottedNode.this.deserializePostProcess(deserializer);
      AbstractSlottedNode.this.deserializeOwnerFields(deserializer);
      deserializer.popOwner();
      return stack;
    }
  }

  /**
   * Stores the first value and schedules reading of the second one.
   */
  private class FirstValueStep extends DeserializeStep
  {
    /**
     * The first value, filled by its object step, or null.
     */
    private final TypedValue value;
    private final byte[] flags;
    private final int[] bytePositions;

    FirstValueStep(TypedValue value, byte[] flags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      this.value = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep deserializeStep(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      // A null first value means the stream carried -128 or the flag excluded it.
      if (value != null)
      {
        AbstractSlottedNode.this.setFirstValueRaw(value);
      }
      // Bit 0x02 of the second flag byte decides whether a second value follows in the stream.
      // When it is clear, a type byte is read, where -128 means none.
      if ((flags[bytePositions[1]] & 2) == 0)
      {
        // The type byte selects which kind of placeholder to create.
        int type = deserializer.readByte();
        // -128 marks an absent value
        if (type == -128)
        {
          stack = new FinishDeserialize(null, flags, bytePositions, stack);
        }
        else
        {
          // Placeholder created with page null and slot 0. The object step pushed above
          // FinishDeserialize fills it before FinishDeserialize stores it.
          TypedValue next = TypedValue.create(null, 0, type);
          stack = new FinishDeserialize(next, flags, bytePositions, stack);
          stack = new ObjectDeserializeStep(next, stack);
        }
      }
      else
      {
        stack = new FinishDeserialize(null, flags, bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Stores the attachment and schedules reading of the first value.
   */
  private class AttachmentStep extends DeserializeStep
  {
    /**
     * The attachment filled by its object step, or null.
     */
    private final NodeAttachment attachment;
    private final byte[] flags;
    private final int[] bytePositions;

    AttachmentStep(NodeAttachment value, byte[] flags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      this.attachment = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep deserializeStep(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      // A null attachment leaves the field untouched.
      if (attachment != null)
      {
        AbstractSlottedNode.this.setAttachmentRaw(attachment);
      }
      // Bit 0x04 of the second flag byte gates the first value in the same way.
      if ((flags[bytePositions[1]] & 4) == 0)
      {
        // A type byte of -128 stands for an absent first value.
        int type = deserializer.readByte();
        // -128 marks an absent value
        if (type == -128)
        {
          stack = new FirstValueStep(null, flags, bytePositions, stack);
        }
        else
        {
          // The object step sits on top, so the placeholder is filled before FirstValueStep runs.
          TypedValue next = TypedValue.create(null, 0, type);
          stack = new FirstValueStep(next, flags, bytePositions, stack);
          stack = new ObjectDeserializeStep(next, stack);
        }
      }
      else
      {
        stack = new FirstValueStep(null, flags, bytePositions, stack);
      }
      return stack;
    }
  }

  /** 
   * Reads a <code>DomNode</code> reference.
   */
  private DomNode decodeRef()
  {
    // Interrupt check before any page access.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // The walk passes everything up to the seven longs after the optional int.
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    // Skipping the Namebase and ax refs leaves the third of the seven longs, which is this DomNode
    // ref.
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    assert fs < end;
    // A value of 0 returns null, and anything else decodes to a relative difference.
    long encoded = unpackLong(data, fs);
    if (encoded == 0)
      return null;

    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage, idslot);
  }

  /**
   * Checked read. peekRef skips the check and is the variant addAllReferences uses.
   */
  protected DomNode getRef()
  {
    checkReadAuthority();
    return decodeRef();
  }

  private DomNode peekRef()
  {
    // Does not check authority;
    return decodeRef();
  }

  /** 
   * Writes a <code>DomNode</code> reference.
   */
  private void writeRef(DomNode value)
  {
    // Writes the third of the seven longs, using 0 for null and resizing by the change in packed
    // length.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    // fo is the position decodeRef reads from.
    int fo = fs;
    assert fo < end;
    // The old length is measured from the stored bytes.
    final int oldlen = packedLongLen(data, fo);
    final long packed;
    // Null is stored as 0, so the field shrinks or grows but never disappears.
    if (value == null)
    {
      packed = 0;
    }
    else
    {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      packed = getAbsDiff(diff);
    }

    // Compare the new and old packed lengths.
    final int len = packedLongLen(packed);
    if (len < oldlen)
    {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      // enlarge() may move this slot, so be prepared for this.
      if (enlarge(data, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        // re-aquire new postion
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        // fo is rebuilt from the new record start plus the saved distance.
        fo = start + relative;
      }
    }
    // Pack the value into its exactly sized field.
    packLong(data, fo, packed);
  }

  /**
   * Write-authority check, then the shared worker.
   */
  protected void setRef(DomNode value)
  {
    checkWriteAuthority();
    writeRef(value);
  }

  /**
   * Same write without the authority check.
   */
  private void setRefRaw(DomNode value)
  {
    writeRef(value);
  }

  // -------------------------
  // IndexLeafNode reference
  // -------------------------

  /** 
   * Reads an <code>IndexLeafNode</code> reference.
   */
  private IndexLeafNode decodeIndexRef()
  {
    // Interrupt check before any page access.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    // Three of the seven longs are skipped, and the fourth is the index leaf ref.
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    assert fs < end;
    // Zero means null.
    long encoded = unpackLong(data, fs);
    if (encoded == 0)
      return null;

    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return IndexLeafNode.fromSlot(idpage, idslot);
  }

  /**
   * Read-authority check, then the shared decoder.
   */
  @Override
  public IndexLeafNode getIndexRef()
  {
    checkReadAuthority();
    return decodeIndexRef();
  }

  /**
   * Same read without the check, used by addAllReferences.
   */
  private IndexLeafNode peekIndexRef()
  {
    // Does not check authority;
    return decodeIndexRef();
  }

  /** 
   * Writes an <code>IndexLeafNode</code> reference.
   */
  private void writeIndexRef(IndexLeafNode value)
  {
    // Writes the fourth long as an IndexLeafNode reference, using 0 for null.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    // The position is computed exactly as in decodeIndexRef.
    int fo = fs;
    assert fo < end;
    final int oldlen = packedLongLen(data, fo);
    final long packed;
    if (value == null)
    {
      packed = 0;
    }
    else
    {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      packed = getAbsDiff(diff);
    }

    // Shrink, enlarge or overwrite, according to the change in packed length.
    final int len = packedLongLen(packed);
    if (len < oldlen)
    {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      // enlarge() may move this slot, so be prepared for this.
      if (enlarge(data, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        // re-aquire new postion
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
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

  /**
   * Write-authority check, then the shared worker.
   */
  @Override
  public void setIndexRef(IndexLeafNode value)
  {
    checkWriteAuthority();
    writeIndexRef(value);
  }

  /**
   * Unchecked write, used by LongFieldFrame.
   */
  private void writeIndexRefRaw(IndexLeafNode value)
  {
    writeIndexRef(value);
  }

  /** 
   * Reads a <code>DatabaseImpl</code> reference.
   */
  private DatabaseImpl decodeKernelRef()
  {
    // Interrupt check before any page access.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    // Four skips reach the fifth of the seven longs, the same position writeRelativeRef writes.
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    assert fs < end;
    // Zero means null.
    long encoded = unpackLong(data, fs);
    if (encoded == 0)
      return null;

    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DatabaseImpl.fromSlot(idpage, idslot);
  }

  /**
   * Read-authority check, then the shared decoder.
   */
  DatabaseImpl getKernelRef()
  {
    checkReadAuthority();
    return decodeKernelRef();
  }

  /**
   * Same read without the check, used by addAllReferences.
   */
  protected DatabaseImpl peekKernelRef()
  {
    // Does not check authority;
    return decodeKernelRef();
  }

    // from the piece AbstractSlottedNode.7.java
    private long readLongValue() {
        // Reads the sixth of the seven longs after the int as a plain number, not as a reference.
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A forwarded object keeps its data in another slot
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        // Skip the fields stored before this one
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        // Five longs are skipped, so the value read is the sixth.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The assertion only checks that the position is inside the record.
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    public long getLongValue() {
        checkReadAuthority();
        return this.readLongValue();
    }

    /**
     * Same read without the authority check.
     */
    private long readLongValueUnchecked() {
        return this.readLongValue();
    }

    /**
     * Writes the plain long at the sixth position, resizing by packed length. Going from 1 byte to
     * 4 bytes inserts 3 bytes at fs.
     */
    private void writeLongValue(long val) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        // Same walk as readLongValue.
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        // Lengths of the stored and the new encoding.
        int oldIvalLen = packedLongLen(data, fs);
        int ivalLen = packedLongLen(val);
        if (ivalLen < oldIvalLen)
            shrinkObject(data, slot, fs, oldIvalLen - ivalLen);
        else if (ivalLen > oldIvalLen) {
            // relOffset is taken before enlarge so fs can be rebuilt after a move.
            int relOffset = fs - si;
            // Enlarging may move the object, so its position is looked up again
            if (enlarge(data, slot, fs, ivalLen - oldIvalLen)) {
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                si = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= si)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[si] <= -127) {
                    long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    si = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > si);
                }
                fs = si + relOffset;
            }
        }
        // The value is stored as a raw packed long, not as a difference.
        packLong(data, fs, val);
    }

    /**
     * Write-authority check, then the shared worker.
     */
    public void setLongValue(long value) {
        checkWriteAuthority();
        this.writeLongValue(value);
    }

    /**
     * Unchecked write, used by LongFieldFrame.
     */
    public void setLongValueUnchecked(long value) {
        this.writeLongValue(value);
    }

    private DomCatalog readNodeRefUnchecked() {
        return this.readNodeRef();
    }

    /**
     * Stores db as a relative reference in the fifth long after the int, the field decodeKernelRef
     * reads. Null becomes 0.
     */
    private void writeRelativeRef(DatabaseImpl db) {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int si = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= si)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[si] <= -127) {
            long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            si = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > si);
        }
        int fs = si;
        fs += getIdOffset(data, si);
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 64) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 128) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 64) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 16) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isLarge(data, si) && (data[si + getSearchableOffset(data, si)] & 8) == 0) {
            fs += packedLongLen(data, fs);
        }
        if (!isDetached(data, si) && (data[si + getRefFlagOffset(data, si)] & 32) == 0) {
            fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // fs points at the fifth long.
        assert fs < end;
        int oldIvalLen = packedLongLen(data, fs);
        // val stays 0 for null. Otherwise it holds the getAbsDiff of the difference to this node.
        long val = 0;
        if (db != null) {
            long diff = db.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            val = getAbsDiff(diff);
        }
        // Resize by the change in packed length, then pack.
        int ivalLen = packedLongLen(val);
        if (ivalLen < oldIvalLen)
            shrinkObject(data, slot, fs, oldIvalLen - ivalLen);
        else if (ivalLen > oldIvalLen) {
            int relOffset = fs - si;
            if (enlarge(data, slot, fs, ivalLen - oldIvalLen)) {
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                si = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= si)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[si] <= -127) {
                    long ps = data[si] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, si + 1)) : getForwardedOid();
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    si = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > si);
                }
                fs = si + relOffset;
            }
        }
        packLong(data, fs, val);
    }

    /**
     * Write-authority check, then the shared worker.
     */
    void setRelativeRef(DatabaseImpl db) {
        checkWriteAuthority();
        this.writeRelativeRef(db);
    }

    /**
     * Same write without the authority check.
     */
    protected void setRelativeRefUnchecked(DatabaseImpl db) {
        this.writeRelativeRef(db);
    }

    // from the piece AbstractSlottedNode.8.java
    private void setTargetRef(PageSlotText value) {
        // Sets the optional target ref, searchable bit 0x04, which follows the text field and one
        // more packed long. Like writePermissions, it flags, resizes and packs a getAbsDiff
        // difference.
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // offset_ is the record start and offset1_ its end, playing the roles that start and end
        // play elsewhere.
        int offset_ = Page.readUnsignedShort(data, offset);
        int offset1_ = Page.readUnsignedShort(data, offset - 2);
        if (offset1_ <= offset_) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[offset_] <= -127) {
            long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
            page = getPageFromPS(lpage);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(lpage);
            assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
            offset = getOffset(data, slot);
            offset_ = Page.readUnsignedShort(data, offset);
            offset1_ = Page.readUnsignedShort(data, offset - 2);
            assert (offset1_ > offset_);
        }
        // ownerpageOffset and oldlen stay 0 while the target ref is absent.
        int ownerpageOffset = 0, oldlen = 0;
        // Present target ref: walk to it and record its old length.
        if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            // The seven longs are passed before this point. Next come the text when 0x20 is clear,
            // then one more long, and then the target ref.
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // The text is skipped by its length prefix plus its payload.
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            // This long precedes the target ref. The serialize side sends it as the version
            // reference.
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // We are at the targetref
            assert (ownerpageOffset < offset1_);
            oldlen = packedLongLen(data, ownerpageOffset);
        } else {
            // If needsSearchableCopy reports true, the slot is resolved again before the flag is
            // cleared.
            if (needsSearchableCopy()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
            }
            // Clearing 0x04 declares the target ref present before its bytes are inserted.
            data[offset_ + getSearchableOffset(data, offset_)] &= ~4;
        }
        // Null sets 0x04 and removes any old bytes.
        if (value == null) {
            int flagsOffset = offset_;
            flagsOffset += getSearchableOffset(data, offset_);
            data[flagsOffset] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, ownerpageOffset, oldlen);
            }
            return;
        }
        // A self-reference is ruled out by the assertion.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0) : (diff);
        // From here on, diff holds the encoded form.
        diff = getAbsDiff(diff);
        // An absent field is inserted after the long that follows the text.
        if (ownerpageOffset == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
        }
        // Compare packed lengths. An absent field grows from 0 bytes.
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, ownerpageOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, ownerpageOffset, len - oldlen)) {
                int recordRelOffset = ownerpageOffset - offset_;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
                ownerpageOffset = offset_ + recordRelOffset;
            }
        }
        // The encoded difference is packed into the resized field.
        packLong(data, ownerpageOffset, diff);
    }

    /**
     * Write-authority check, then the shared worker.
     */
    void setTargetRefChecked(PageSlotText value) {
        checkWriteAuthority();
        setTargetRef(value);
    }

    /**
     * Unchecked write, used by DeserializeHead.
     */
    private void setTargetRefInternal(PageSlotText value) {
        setTargetRef(value);
    }

    /**
     * Returns the owner ref, the last field. It returns null when searchable bit 0x02 is set. The
     * target ref before it is skipped only when present.
     */
    private PageSlotText readOwnerRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int offset_ = Page.readUnsignedShort(data, offset);
        int offset1_ = Page.readUnsignedShort(data, offset - 2);
        if (offset1_ <= offset_) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[offset_] <= -127) {
            long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
            page = getPageFromPS(lpage);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(lpage);
            assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
            offset = getOffset(data, slot);
            offset_ = Page.readUnsignedShort(data, offset);
            offset1_ = Page.readUnsignedShort(data, offset - 2);
            assert (offset1_ > offset_);
        }

        // 0 until the walk reaches the owner ref.
        int ownerpageOffset = 0;
        // Only a clear 0x02 bit leads into the walk.
        if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 2) == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            // This long precedes the target ref.
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // Target ref
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
        } else {
            // An absent owner ref returns null without a walk.
            return null;
        }
        assert (ownerpageOffset < offset1_);
        // There is no 0 check here: presence is decided by the flag alone.
        long d = unpackLong(data, ownerpageOffset);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return PageSlotText.of(idpage, idslot);
    }

    /**
     * Read-authority check, then the shared reader.
     */
    PageSlotText getOwnerRef() {
        checkReadAuthority();
        return readOwnerRef();
    }

    /**
     * Same read without the check, used by addAllReferences.
     */
    private PageSlotText getOwnerRefInternal() {
        return readOwnerRef();
    }

    /**
     * Sets or clears the owner ref, searchable bit 0x02, with the same flag-then-resize steps as
     * setTargetRef.
     */
    private void setOwnerRef(PageSlotText value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int offset_ = Page.readUnsignedShort(data, offset);
        int offset1_ = Page.readUnsignedShort(data, offset - 2);
        if (offset1_ <= offset_) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[offset_] <= -127) {
            long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
            page = getPageFromPS(lpage);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(lpage);
            assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
            offset = getOffset(data, slot);
            offset_ = Page.readUnsignedShort(data, offset);
            offset1_ = Page.readUnsignedShort(data, offset - 2);
            assert (offset1_ > offset_);
        }
        // 0 while the owner ref is absent.
        int ownerpageOffset = 0, oldlen = 0;
        if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 2) == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // Target ref
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            // We are at the ownerref
            assert (ownerpageOffset < offset1_);
            oldlen = packedLongLen(data, ownerpageOffset);
        } else {
            if (needsSearchableCopy()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
            }
            // Clearing 0x02 declares the owner ref present before its bytes are inserted.
            data[offset_ + getSearchableOffset(data, offset_)] &= ~2;
        }
        // Null sets 0x02 and removes any old bytes.
        if (value == null) {
            int flagsOffset = offset_;
            flagsOffset += getSearchableOffset(data, offset_);
            data[flagsOffset] |= 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, ownerpageOffset, oldlen);
            }
            return;
        }
        // A self-reference is ruled out by the assertion.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0) : (diff);
        diff = getAbsDiff(diff);
        // An absent owner ref is inserted after the target ref, or in its place when the target
        // ref is absent.
        if (ownerpageOffset == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // Target ref
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
        }
        // Compare packed lengths to resize.
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, ownerpageOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, ownerpageOffset, len - oldlen)) {
                int recordRelOffset = ownerpageOffset - offset_;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
                ownerpageOffset = offset_ + recordRelOffset;
            }
        }
        // The encoded difference is packed into the resized field.
        packLong(data, ownerpageOffset, diff);
    }

    /**
     * Write-authority check, then the shared worker.
     */
    void setOwnerRefChecked(PageSlotText value) {
        checkWriteAuthority();
        setOwnerRef(value);
    }

    /**
     * Unchecked write, used by DeserializeBlockFrame.
     */
    private void setOwnerRefInternal(PageSlotText value) {
        setOwnerRef(value);
    }

    /**
     * Returns a node at the same slot of the same page id, opened through the given session.
     */
    public DomNode copyForSession(Session session) {
        Page origPage = getPage();
        // The flush runs before the other session opens the page by its id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return fromPage(clonePage, getSlot());
    }

    // from the piece AbstractSlottedNode.9.java
	private class SerializeRefFrame8 extends com.minetra.core.PageSlotBase {
		/**
		 * Serialization frame for the permissions ref. When searchable bit 0x08 is clear, it
		 * decodes the difference at freeSlots, pushes an object step for that target on top of
		 * SerializeIntFrame, and advances freeSlots past the field.
		 */
		SerializeRefFrame8(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			// Reads from the page held by the frame, which serializeFields set to the resolved
			// record.
			final byte[] adata = slotPage.getDataReadOnly();
			// Absent field: continue with SerializeIntFrame with the cursor unchanged.
			if (isLarge(adata, start) || (adata[start + getSearchableOffset(adata, start)] & 0x08) != 0) 
				return new SerializeIntFrame(slotPage, start, end, freeSlots, stack);
			// freeSlots is the running byte cursor handed over by the previous frame, and each
			// frame advances it past what it consumed.
			final long adiff = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(adiff);
			final long adiff2 = getRelDiff(adiff);
			final long aps2 = AbstractSlottedNode.this.getPageAndSlot() + adiff2;
			final com.minetra.kernel.Page apage2 = AbstractSlottedNode.this.getPageFromPS(aps2);
			final int aslot2 = com.minetra.core.StoredObject.getSlotFromPS(aps2);
			final com.minetra.core.ShortMapEntry permissions = com.minetra.core.ShortMapEntry.of(apage2, aslot2);
			// The continuation is pushed first and the object step on top, so the referenced
			// object is handled before SerializeIntFrame continues.
			stack = new SerializeIntFrame(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(permissions, stack);
			return stack;
		}
	}

	
	/**
	 * Copies the packed int raw when it is present and skips three packed longs without writing
	 * them. It then pushes the index leaf ref (the fourth long) as an object step followed by
	 * SerializeLongFrame; a stored 0 yields a null object.
	 */
	private class SerializeIntFrame extends com.minetra.core.PageSlotBase {
		SerializeIntFrame(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			// Same record bytes as the previous frame.
			final byte[] adata = slotPage.getDataReadOnly();
			// Bit 0x20 of the reference-flag byte gates the int, as in readCount.
			if (!(isDetached(adata, start)) && (adata[start + getRefFlagOffset(adata, start)] & 0x20) == 0) {
				assert freeSlots < end;
				final int alen = packedIntLen(adata, freeSlots);
				serializer.writeRawBytes(adata, freeSlots, alen);
				freeSlots += alen;
			}
			// These three longs are decoded only to advance the cursor.
			final long skipped1 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(skipped1);
			final long skipped2 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(skipped2);
			final long iid = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(iid);
			// The index leaf ref is the fourth of the seven longs.
			final long indexRef = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(indexRef);
			final com.minetra.core.index.IndexLeafNode indexNode;
			if (indexRef == 0L) indexNode = null;
			else {
				final long indexDiff = getRelDiff(indexRef);
				final long indexPs = AbstractSlottedNode.this.getPageAndSlot() + indexDiff;
				final com.minetra.kernel.Page indexPage = AbstractSlottedNode.this.getPageFromPS(indexPs);
				final int indexSlot = com.minetra.core.StoredObject.getSlotFromPS(indexPs);
				indexNode = com.minetra.core.index.IndexLeafNode.fromPageSlot(indexPage, indexSlot);
			}
			// The object step is on top, so the index leaf object is handled before
			// SerializeLongFrame.
			stack = new SerializeLongFrame(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(indexNode, stack);
			return stack;
		}
	}

	
	/**
	 * Skips the fifth long, copies the sixth (plain long) raw, and skips the seventh. It then
	 * writes the optional text when bit 0x20 is clear and pushes the long after it as a
	 * VersionNode object step followed by SerializeRefFrame4.
	 */
	private class SerializeLongFrame extends com.minetra.core.PageSlotBase {
		SerializeLongFrame(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			// The fifth long is decoded only to move past it.
			final long atime1 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(atime1);
			assert freeSlots < end;
			// The plain long is copied in its packed form.
			final int alen = packedLongLen(adata, freeSlots);
			serializer.writeRawBytes(adata, freeSlots, alen);
			freeSlots += alen;
			final long atime2 = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(atime2);
			// Searchable bit 0x20 gates the text, as in setTargetRef's walk.
			if (!isLarge(adata, start) && (adata[start + getSearchableOffset(adata, start)] & 0x20) == 0) {
				assert freeSlots < end;
				final int alen3 = com.minetra.core.StoredObject.unpackInt(adata, freeSlots);
				freeSlots += com.minetra.core.StoredObject.packedIntLen(alen3);
				assert freeSlots <= end;
				// A zero first byte with a positive length marks an 8-byte big-string id. The
				// string behind the id is written instead of the id.
				if (adata[freeSlots] == 0 && alen3 > 0) {
					assert alen3 == 8;
					final long id = getBigStringId(adata, freeSlots);
					serializeBigString(serializer, AbstractSlottedNode.this.getSession(), id);
				} else {
					serializer.writeUtf8Bytes(adata, freeSlots, alen3);
				}
				// Both forms advance by the stored length, which is 8 for an id.
				freeSlots += alen3;
			}
			// This long precedes the target ref and is sent as a VersionNode reference, where 0
			// means null.
			final long diff = com.minetra.core.StoredObject.unpackLong(adata, freeSlots);
			freeSlots += com.minetra.core.StoredObject.packedLongLen(diff);
			final VersionNode version;
			if (diff == 0L) version = null;
			else {
				final long diff2 = getRelDiff(diff);
				final long ps2 = AbstractSlottedNode.this.getPageAndSlot() + diff2;
				final com.minetra.kernel.Page page2 = AbstractSlottedNode.this.getPageFromPS(ps2);
				final int slot2 = com.minetra.core.StoredObject.getSlotFromPS(ps2);
				version = VersionNode.fromPageSlot(page2, slot2);
			}
			// SerializeRefFrame4 is below the object step, so the version object is handled first.
			stack = new SerializeRefFrame4(slotPage, start, end, freeSlots, stack);
			stack = new com.minetra.core.ObjectSerializeStep(version, stack);
			return stack;
		}
	}

	
	/**
	 * Target-ref frame, controlled by searchable bit 0x04. It pushes the PageSlotText target when
	 * present and chains to SerializeRefFrame2.
	 */
	private class SerializeRefFrame4 extends com.minetra.core.PageSlotBase {
		SerializeRefFrame4(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			// Absent target ref: continue with the owner-ref frame at the same cursor.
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
	 * Owner-ref frame, controlled by searchable bit 0x02. It pushes the PageSlotText owner when
	 * present and chains to FinishSerialize.
	 */
	private class SerializeRefFrame2 extends com.minetra.core.PageSlotBase {
		SerializeRefFrame2(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		} 
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			final byte[] adata = slotPage.getDataReadOnly();
			// Absent owner ref: go straight to FinishSerialize.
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
	 * Starts serialization. It writes the segment id, the header bytes with the reference forced
	 * absent, the packed long, the options and both strings, then pushes the child ref and the
	 * frame chain for the rest of the record.
	 */
	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
		// The segment id comes first, and deserializeFields reads it back to choose the segment
		// for the new page.
		serializer.writeString(getSegmentRef().getId());
		com.minetra.kernel.Page asharedSlotPage = getPage();
		byte[] adataUsed = asharedSlotPage.getDataReadOnly();
		int aslot = getSlot();
		// his1 is the record end and his2 the record start, which is the reverse of the usual
		// start/end naming.
		int his1 = com.minetra.kernel.Page.readUnsignedShort(adataUsed, getOffset(adataUsed, aslot) - 2);
		int his2 = com.minetra.kernel.Page.readUnsignedShort(adataUsed, getOffset(adataUsed, aslot));
		// An empty slot fails here before anything else is written.
		if (his1 <= his2) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		int fs = his2;
		// The record may live elsewhere: follow a relative reference or a forwarded id
		if (adataUsed[fs] <= -127) {
			long ps;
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
		// isCompact, isLarge and isDetached all return false, so the three header bytes are
		// written in order.
		if (!isCompact(adataUsed, his2)) {
			serializer.writeByte(adataUsed[fs]);
			fs++;
		}
		if (!isLarge(adataUsed, his2)) {
			serializer.writeByte(adataUsed[fs]);
			fs++;
		}
		// The reference-flag byte is written with bit 0x40 set.
		if (!isDetached(adataUsed, his2)) {
			// deserializeFields copies these bytes into the new record, so the rebuilt node has no
			// reference field.
			serializer.writeByte((byte) (adataUsed[fs] | 0x40));
			fs++;
		}
		if (!isDetached(adataUsed, his2) && (adataUsed[his2 + getRefFlagOffset(adataUsed, his2)] & 0x40) == 0) {
			// Skipped: the flag byte written above has 0x40 set, so the reader expects no value here
			long td2 = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedLongLen(td2);
		}
		// The cursor must still be inside the record before the packed long is copied.
		assert fs < his1;
		// The packed long and then the options are copied raw. deserializeFields reads them back
		// with readLong and readInt.
		int slen = packedLongLen(adataUsed, fs);
		serializer.writeRawBytes(adataUsed, fs, slen);
		fs += slen;
		assert fs < his1;
		slen = packedIntLen(adataUsed, fs);
		serializer.writeRawBytes(adataUsed, fs, slen);
		fs += slen;		

		// The string value is written when searchable bit 0x80 is clear, either as inline UTF-8
		// bytes or as the big string behind an id.
		if (!isLarge(adataUsed, his2) && (adataUsed[his2 + getSearchableOffset(adataUsed, his2)] & 0x80) == 0) {
			assert fs < his1;
			int tmpLen = unpackInt(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedIntLen(tmpLen);
			assert fs <= his1;
			// An 8-byte payload starting with 0 holds a big-string id.
			if (adataUsed[fs] == 0 && tmpLen > 0) {
				assert (tmpLen == 8);
				long atmpId = getBigStringId(adataUsed, fs);
				serializeBigString(serializer, getSession(), atmpId);
			} else {
				serializer.writeUtf8Bytes(adataUsed, fs, tmpLen);
			}
			fs += tmpLen;
		}
		// The description is written the same way under bit 0x40.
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

		// The two library refs and the context-node ref are decoded only to advance fs. Nothing is
		// written for them.
		final long ava = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
		fs += com.minetra.core.StoredObject.packedLongLen(ava);
		final long avi = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
		fs += com.minetra.core.StoredObject.packedLongLen(avi);
		final long ai = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
		fs += com.minetra.core.StoredObject.packedLongLen(ai);
		// A present child ref is pushed as an object step above SerializeRefFrame8.
		if (!isLarge(adataUsed, his2) && (adataUsed[his2 + getSearchableOffset(adataUsed, his2)] & 0x10) == 0) {
			final long refDiff = com.minetra.core.StoredObject.unpackLong(adataUsed, fs);
			fs += com.minetra.core.StoredObject.packedLongLen(refDiff);
			final long adiff = getRelDiff(refDiff);
			final long aps = getPageAndSlot() + adiff;
			final com.minetra.kernel.Page apage = getPageFromPS(aps);
			final int aslot2 = com.minetra.core.StoredObject.getSlotFromPS(aps);
			// The target is looked up as a map at the decoded page and slot.
			final com.minetra.xDB_10_5_11.PersistentHashMap map = com.minetra.xDB_10_5_11.PersistentHashMap.fromPageSlot(apage, aslot2);
			stack = new SerializeRefFrame8(asharedSlotPage, his2, his1, fs, stack);
			stack = new com.minetra.core.ObjectSerializeStep(map, stack);
		} else {
			// Absent child ref: continue directly with the permissions frame at the same cursor.
			stack = new SerializeRefFrame8(asharedSlotPage, his2, his1, fs, stack);
		}
		// The frames on the returned stack carry on from the cursor left in fs.
		return stack;
	}

	/**
	 * Deserialize step after the index leaf object. It stores that object, reads the plain long
	 * and the optional text, then reads the version type byte and chains to
	 * ChildRefDeserializeFrame.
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
			// A null index reference means -128 was read, and the field keeps its formatted value.
			if (indexReference != null) {
				AbstractSlottedNode.this.writeIndexRefRaw(indexReference);
			}
			// Matches the raw long copied by SerializeLongFrame.
			long i3 = deserializer.readLong();
			AbstractSlottedNode.this.setLongValueUnchecked(i3);
			// The text is read only when bit 0x20 of the second flag byte is clear, matching
			// SerializeLongFrame.
			if ((flags[bytepos[1]] & 0x20) == 0) {
				String text = deserializer.readString();
				AbstractSlottedNode.this.storeTextDirect(text);
			}
			// No flag gates this byte: the version reference is read in every case, with -128
			// meaning null.
			int i4 = deserializer.readByte();
			if (i4 == -128) {
				ChildRefDeserializeFrame childRefFrame = new ChildRefDeserializeFrame(null, flags, bytepos, stack);
				stack = childRefFrame;
			} else {
				// Placeholder created with page null and slot 0. The object step above the
				// ChildRefDeserializeFrame fills it.
				VersionNode version = VersionNode.createForType(null, 0, i4);
				stack = new ChildRefDeserializeFrame(version, flags, bytepos, stack);
				stack = new com.minetra.core.ObjectDeserializeStep(version, stack);
			}
			return stack;
		}
	}

	
	/**
	 * Stores the permissions object and reads the packed int when bit 0x20 of the third flag byte
	 * is clear. It then reads the index-leaf type byte, where -128 gives a null index ref.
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
			// bytepos[2] selects the third flag byte, the copy of the reference-flag byte, whose
			// 0x20 bit also gates the int in readCount.
			if ((flags[bytepos[2]] & 0x20) == 0) {
				int i2 = deserializer.readInt();
				AbstractSlottedNode.this.setPackedIntUnchecked(i2);
			}
			// The index leaf type byte is read whether or not the int was present.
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
	 * Stores the object read for the child ref through setReferenceInternal. It then reads the
	 * permissions type byte when bit 0x08 of the second flag byte is clear.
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
			// Null means -128 or an absent child ref.
			if (qReference != null) {
				AbstractSlottedNode.this.setReferenceInternal(qReference);
			}
			// Bit 0x08 mirrors SerializeRefFrame8, which skips the permissions ref under the same
			// bit.
			if ((flags[bytepos[1]] & 8) == 0) {
				int i4 = deserializer.readByte();
				if (i4 == -128) {		 
					PermissionsFrame permissionsFrame = new PermissionsFrame(null, flags, bytepos, stack);
					stack = permissionsFrame;
				} else {		
					com.minetra.core.ShortMapEntry permissions = com.minetra.core.ShortMapEntry.ofTyped(null, 0, i4);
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
	 * Rebuilds a node from the stream in the order serializeFields wrote it: segment id, three
	 * flag bytes, then the fields. A fresh page is allocated and its slot 0 formatted before any
	 * field is written.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
		// The segment id selects where the new page is allocated.
		String segmentId = deserializer.readString();
		com.minetra.kernel.SegmentBase segment = deserializer.getNodeById(segmentId);
		// flags holds the three header bytes and bytepos their indexes 0, 1 and 2. The frames read
		// the flags through bytepos.
		byte[] flags = new byte[3];
		int[] bytepos = new int[3];

		// The status byte is stored unchanged as the first header byte.
		byte bp = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = bp;

		byte bp1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = bp1;

		byte bp2 = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = bp2;

		// The deserializer's session provides the free page.
		Session nodeSession = deserializer.getSession();
		// Size of the record: one unit per field present according to the flag bytes
		int len = 3;
		// With every absence bit set, len comes to 16: three header bytes, the long, the options,
		// three longs, seven longs and the long after the text.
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

		// Page type 3, as allocateInSegment uses for non-temporary nodes. Each field later grows
		// in place through its write method.
		com.minetra.kernel.Page page = nodeSession.getFreePage(segment, 3);
		// The record for slot 0 is sized from len and located through the slot directory below.
		byte[] data = initializeOwnerPage(page, len, 2);
		int slot = 0;
		
		int offset = getOffset(data, slot);
		final int his1 = com.minetra.kernel.Page.readUnsignedShort(data, offset); 
		

		// The received flag bytes become the new record's header, so each write below finds its
		// field where the stream's flags place it.
		for (int i = 0; i < 3; i++) {
			data[his1 + i] = flags[i];
		}
		// Rebinds this node to the new page and slot 0 before any field write resolves the slot.
		setPageAndSlot(page, slot);

		// Pushed here and popped by DeserializeBlockFrame at the end of the chain.
		deserializer.pushOwner(this);

		// The packed long, then the options, in the order serializeFields copied them.
		long time1 = deserializer.readLong();
		writeLongUnchecked(time1);

		int ver1 = deserializer.readInt();
		writeOptionsUnchecked(ver1);

		// The string value and description are read only when their flags say they are present.
		if ((flags[bytepos[1]] & 0x80) == 0) {
			String value = deserializer.readString();
			writeStringUnchecked(value);
		}

		if ((flags[bytepos[1]] & 0x40) == 0) {
			String value = deserializer.readString();
			writeDescriptionUnchecked(value);
		}

		// Only the child ref's object step is pushed here. FirstRefFrame continues the chain after
		// that object has been read.
		if ((flags[bytepos[1]] & 0x10) == 0) { 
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
	 * Offers each reference field of this node to addReference, read through the variants without
	 * authority checks, together with the special owner objects and the non-node references.
	 */
	@Override
	public void addAllReferences(Set<Long> alreadyEvaluated, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		// Add the references to possible special object refs
		addSpecialOwnerObjects(alreadyEvaluated);
		// The reference in the first optional field.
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
		NodePermissions a5 = getPermissionsInternalUnprotected();
		addReference(alreadyEvaluated, objectsToProcess, a5);
		com.minetra.dom.namebase.Namebase a6 = readNodeRefDirect();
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
		// References outside the record fields are added last.
		addNonXodObjectReferences(alreadyEvaluated, objectsToProcess);
	}

	
	/**
	 * Delegates to copyForSession, so the copy uses this node's page id and slot in the
	 * destination session.
	 */
	@Override
	public com.minetra.core.StoredObject cloneObjectTo(Session destSession2) {
		return copyForSession(destSession2);
	}
}
