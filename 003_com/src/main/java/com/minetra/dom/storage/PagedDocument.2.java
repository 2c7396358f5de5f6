package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Record layout after the header: a packed long, a packed int, an optional string (absent when
 * flag 0x10 is set or the record is forwarded), then an optional description (absent when flag
 * 0x08 is set). Each accessor finds its field by skipping the earlier ones, so the field order
 * must not change.
 */
abstract class PagedDocument extends DomDocument {

	/**
	 * Deserialization step that runs after the header. It stores the index entry read for it, if
	 * any, then schedules the element body.
	 */
	private class ValueFrame extends DeserializeStep {
	
		private final IndexLeafNode index;
		private final byte[] flags;
		private final int[] bytePositions;
	
		ValueFrame(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			index = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}	

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (index != null)
				PagedDocument.this.writeIndexEntryUnchecked(index);
			// The type byte is only present when bit 0x80 of this flag byte is clear; otherwise
			// the element body follows at once.
			if ((flags[bytePositions[3]] & 0x80) == 0) {
				int type = deserializer.readByte();
				// A type byte of -128 means no object was written, so no value is created.
				if (type == -128) 
					stack = new ElementDeserializer(null, flags, bytePositions, stack);
				else {
					VersionRootList value = VersionRootList.create(null, 0, type);
					stack = new ElementDeserializer(value, flags, bytePositions, stack);
					// Pushed on top of the frame that consumes value, so value is filled in before
					// the ElementDeserializer receives it.
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else
				stack = new ElementDeserializer(null, flags, bytePositions, stack);
			return stack;
		}
	}

	/**
	 * First deserialization step for a document. It applies the permissions read before it, then
	 * the packed int, then the index object.
	 */
	private class HeaderReader extends DeserializeStep {
	
		private final ShortMapEntry permissions;
		private final byte[] flags;
		private final int[] bytePositions;

		HeaderReader(ShortMapEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			permissions = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}	

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (permissions != null)
				PagedDocument.this.setPermissionsInternalUnprotected(permissions);
			// The int is only stored when bit 0x2 is clear; otherwise setPackedIntInternal is not
			// called and the stored value is kept.
			if ((flags[bytePositions[2]] & 0x2) == 0) {
				int value = deserializer.readInt();
				PagedDocument.this.setPackedIntInternal(value);
			}
			int type = deserializer.readByte();
			if (type == -128) 
				stack = new ValueFrame(null, flags, bytePositions, stack);
			else {
				IndexLeafNode value = IndexLeafNode.create(null, 0, type);
				stack = new ValueFrame(value, flags, bytePositions, stack);
				// Pushed last so the index object is read before the ValueFrame that passes it to
				// writeIndexEntryUnchecked runs.
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Sets or clears bit 0x80 of the byte at lengthOffset in the record, following a chain to the
	 * record that holds the data.
	 */
	void setDeleted(boolean v) {
		
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadWrite();
		int slot = getSlot(); // All operations are relative to this slot index.
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		// The slot's end offset is stored two bytes before its start offset in the slot directory.
		// An empty or inverted extent means the slot no longer holds a record.
		int end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// A first byte of -128 holds a packed page-and-slot difference relative to this object. A
		// first byte of -127 means the target comes from getForwardedOid.
		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}

		// When the object may have moved, every position found above is stale, so the slot is
		// resolved again from the current page.
		if (isRelocateIfNeeded()) {
			
			slotpage = getPage();
			a = slotpage.getDataReadWrite();
			slot = getSlot(); // All operations are relative to this slot index.
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

			if (a[start] <= -127) { // Is chained?
				long refps;
				if (a[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
				else
					refps = getForwardedOid();
				slotpage = getPageFromPS(refps);
				a = slotpage.getDataReadWrite();

				slot = getSlotFromPS(refps); // All operations are relative to this slot index.
				assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				assert end > start;		
			}	
		}
		int fs = start;
		fs += lengthOffset(a, start);
		if (v)
			a[fs] |= 0x80;
		else
			a[fs] &= ~(0x80);
	}

	/**
	 * The long is the first field after the header, so no other field has to be skipped.
	 */
	private long readLong() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int fs = start;
		fs += headerSize(a, start);
		assert fs < end;
		return unpackLong(a, fs);
	}
	
	private long readLongChecked() {
		checkReadAuthority();
		return readLong();
	}
	
	@Override
	protected long getLongValue() {
		return readLong();
	}
	
	private void writeLong(long value) {

		int offset;
		int start;
		int end;
		byte[] a;
		int slot;

		Page slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int fs = start;
		fs += headerSize(a, start);
		int fo = fs;
		assert fo < end;

		// The packed form has a variable length, so the record is resized in place before the new
		// value is written.
		int oldlen = packedLongLen(a, fo);
		int len = packedLongLen(value);
		if (len < oldlen)
			shrinkObject(a, slot, fo, oldlen - len);
		else if (len > oldlen) {
			// Only a true result from enlarge makes the code reload the page. A true result means
			// the record was moved, so the field is found again by its distance from the record
			// start. For example, a field 5 bytes in, with a new start of 300, is at 305.
			if (enlarge(a, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot(); // All operations are relative to this slot index.
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				if (a[start] <= -127) { // Is chained?
					long refps;
					if (a[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps); // All operations are relative to this slot index.
					assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;		
				}	

				fo = start + relative;
			}
		}
		packLong(a, fo, value);
	}
	
	@Override
	protected void setLongValue(long value) {
		checkWriteAuthority();
		writeLong(value);
	}
	
	@Override
	protected void setLongUnchecked(long value) {
		writeLong(value);
	}

	private int readInt() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int fs = start;
		fs += headerSize(a, start);
		// The int follows the packed long, so its position depends on the long's current packed
		// length.
		fs += packedLongLen(a, fs);
		assert fs < end;
		return unpackInt(a, fs);
	}
	
	@Override
	public int getOptions() {
		checkReadAuthority();
		return readInt();
	}
	
	@Override
	protected int getIntValue() {
		return readInt();
	}
	
	private void writeInt(int value) {
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int fs = start;
		fs += headerSize(a, start);
		fs += packedLongLen(a, fs);
		int fo = fs;
		assert fo < end;

		int oldlen = packedIntLen(a, fo);
		int len = packedIntLen(value);
		if (len < oldlen)
			shrinkObject(a, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(a, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot(); // All operations are relative to this slot index.
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				if (a[start] <= -127) { // Is chained?
					long refps;
					if (a[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps); // All operations are relative to this slot index.
					assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;		
				}	

				fo = start + relative;
			}
		}
		packInt(a, fo, value);
	}
	
	@Override
	protected void setOptions(int v) {
		checkWriteAuthority();
		writeInt(v);
	}
	
	@Override
	protected void setIntValue(int value) {
		writeInt(value);
	}

	private String readString() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		// A missing string reads as null. This is distinct from an empty string, which decodes
		// from a zero-length range.
		if (isForwarded(a, start) || (a[start+flagsOffset(a, start)] & 0x10) != 0)
			return null;

		int fs = start;
		fs += headerSize(a, start);
		fs += packedLongLen(a, fs);
		fs += packedIntLen(a, fs);

		// Read the packed string length, then the string bytes.
		assert fs < end;
		int stringlength = unpackInt(a, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// The length is checked because with a zero length a[fs] is the first byte of the next
		// field, not part of this string.
		if ((a[fs] == (byte)0) && stringend > fs) { // A leading NUL byte marks a big string reference
			assert (stringend - fs) == 8; // A big string is stored as its 8-byte id
			long stringId = getBigStringId(a, fs);
			return unpackBigString(getSession(), stringId);
		}
		else
			return Page.decodeString(a, fs, stringend);
	}
	
	private String readStringChecked() {
		checkReadAuthority();
		return readString();
	}
	
	@Override
	protected String getStringValue() {
		return readString();
	}
	
	private void writeString(String s) {
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int oldlen = 0;
		int fs = 0;
		int fo = 0;
		long wasBigString = 0;
		// No string is stored yet. After any relocation, the absent flag is cleared so that the
		// offset computation below treats the string slot as present.
		if (isForwarded(a, start)
				|| (a[start+flagsOffset(a, start)] & 0x10) != 0) {
			if (relocateIfNeeded()) {
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot(); // All operations are relative to this slot index.
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				if (a[start] <= -127) { // Is chained?
					long refps;
					if (a[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps); // All operations are relative to this slot index.
					assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;		
				}	

			}
			// oldlen stays 0 here, so the whole new field, length prefix included, is inserted by
			// enlarge.
			a[start+flagsOffset(a, start)] &= ~(0x10);
		} else {
			fs = start;
			fs += headerSize(a, start);
			fs += packedLongLen(a, fs);
			fs += packedIntLen(a, fs);
			fo = fs;
			assert fo < end;
	
			// Test for an existing big string
			int stringlength = unpackInt(a, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength; 
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// Remembers the old big string id so its external copy can be reused or deleted below.
			if (a[stringstart] == (byte)0 && stringlength > 0) { // A leading NUL byte marks a big string reference
				assert stringlength == 8 : stringlength; // A big string is stored as its 8-byte id
				wasBigString = getBigStringId(a, stringstart);
			}
		}
		if (s == null) {
			// Setting flag 0x10 makes the field absent. The shrink removes the old length prefix
			// and bytes, if there were any.
			a[start+flagsOffset(a, start)] |= 0x10;
			if (oldlen != 0) 
				shrinkObject(a, slot, fo, oldlen);
		} else {
			// A fo of 0 marks that the field position was not computed because the string was
			// absent. It is computed now that flag 0x10 is clear.
			if (fo == 0) {
				fs = start;
				fs += headerSize(a, start);
				fs += packedLongLen(a, fs);
				fs += packedIntLen(a, fs);
				fo = fs;
			}
	
			// Write new string, check for max string length 	
			int len = Page.encodedLength(s);
			boolean bigString = false;
			// Long strings are stored outside the record, and only an 8-byte id is kept inline.
			// For example, with a page size of 8192, any encoded length above 819 bytes takes this
			// path.
			if (len > (getPageSize() / 10)) { // greater than 10% of Page size
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
	
			// Resize space 	
			if (len < oldlen) 
				shrinkObject(a, slot, fo, oldlen - len);
			else if (len > oldlen) {
				if (enlarge(a, slot, fo, len - oldlen)) {
					int relative = fo - start;
					slotpage = getPage();
					a = slotpage.getDataReadWrite();
					slot = getSlot(); // All operations are relative to this slot index.
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					if (end <= start)
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

					if (a[start] <= -127) { // Is chained?
						long refps;
						if (a[start] == -128)
							refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						a = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps); // All operations are relative to this slot index.
						assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
						offset = getOffset(a, slot);
						start = Page.readUnsignedShort(a, offset);
						end = Page.readUnsignedShort(a, offset - 2);
						assert end > start;		
					}	

					fo = start + relative;
				}
			}
	
			// Write the length and the string bytes
			packInt(a, fo, stringlength);
			fo += stringlengthlength;
	
			if (bigString) {
				// The existing id is reused. The inline bytes are already that id, so nothing is
				// written to the page.
				if (wasBigString != 0)
					repackBigString(getSession(), this.getOwnerId(), wasBigString, s);
				else {
					long stringId = packBigString(getSession(), this.getOwnerId(), s);
					// The array is fetched again because packBigString may have changed the page's
					// data array.
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				if (wasBigString != 0) { 
					// Switching from a big string to an inline one frees the external copy first.
					deleteBigString(getSession(), this.getOwnerId(), wasBigString);
					a = slotpage.getDataReadWrite(); // Array may be changed after deleting a big String 
				}
				Page.writeString(a, fo, s);
			}
		}
	}
	
	@Override
	protected void setStringValue(String v) {
		checkWriteAuthority();
		writeString(v);
	}
	
	private void writeStringUnchecked(String v) {
		writeString(v);
	}
	
	/**
	 * The description is the last field. Its offset depends on whether the string before it is
	 * present and on that string's length.
	 */
	private String readDescription() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		if (isForwarded(a, start)
				|| (a[start+flagsOffset(a, start)] & 8) != 0)
			return null;

		int fs = start;
		fs += headerSize(a, start);
		fs += packedLongLen(a, fs);
		fs += packedIntLen(a, fs);
		// Skip the preceding string field when it is present
		if (!isForwarded(a, start) && (a[start+flagsOffset(a, start)] & 0x10) == 0)
			fs += packedIntLen(a, fs) + unpackInt(a, fs);

		// Read the packed string length, then the string bytes.
		assert fs < end;
		int stringlength = unpackInt(a, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if ((a[fs] == (byte)0) && stringend > fs) { // A leading NUL byte marks a big string reference
			assert (stringend - fs) == 8; // A big string is stored as its 8-byte id
			long stringId = getBigStringId(a, fs);
			return unpackBigString(getSession(), stringId);
		}
		else
			return Page.decodeString(a, fs, stringend);
	}
	
	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}
	
	private String readDescriptionUnchecked() {
		return readDescription();
	}
	
}
