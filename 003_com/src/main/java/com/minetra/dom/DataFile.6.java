package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Node whose record holds an optional reference to a VersionRootList and an optional string
 * exposed as the encoding. Both are read and written in place in the page data.
 */
abstract class DataFile extends IndexedDomNode {

	/**
	 * Deserialization step that attaches the index, if any, and pushes the readers for the owner
	 * fields and an optional first component.
	 */
	private class IndexEntryStep extends DeserializeStep {

		private final IndexLeafNode index;
		private final byte[] flags;
		private final int[] bytePositions;

		IndexEntryStep(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
			super(stack);
			this.index = index;
			this.flags = flags;
			this.bytePositions = bytePositions;
		}

		@Override
		protected DeserializeStep execute(Deserializer d, DeserializeStep stack) throws IOException {
			if (this.index != null) {
				setIndexRefUnchecked(this.index);
			}

			// without this flag a type byte announces an optional first component
			if ((this.flags[this.bytePositions[2]] & 4) != 0) {
				stack = new OwnerFieldsReader(null, this.flags, this.bytePositions, stack);
			} else {
				int t = d.readByte();
				// -128 means no first component follows.
				if (t == -128) {
					stack = new OwnerFieldsReader(null, this.flags, this.bytePositions, stack);
				} else {
					VersionRootList firstComponent = VersionRootList.createForType(null, 0, t);
					stack = new OwnerFieldsReader(firstComponent, this.flags, this.bytePositions, stack);
					// Pushed after the owner reader, so it sits above it on the stack and fills in
					// firstComponent, which the reader also holds.
					stack = new ObjectDeserializeStep(firstComponent, stack);
				}
			}

			return stack;
		}
	}


	//
	// FLAT FILE REPRESENTATION
	//

	private VersionRootList readReference2()
	{
		checkInterrupt();

		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			// Error 104 when the record's end offset is not past its start; the message names
			// class, page id and slot.
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		// A first byte of -128 or -127 marks a forwarding stub. -128 is followed by a packed
		// relative difference to the real record; -127 takes the target from getForwardedOid. Only
		// one hop is followed.
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(x);
			// The target slot must be below the value kept at byte 27 of the target page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}
		// Null reference: options bit 4 set, or no children at all.
		if (hasNoChildren(data, first) || (data[first + optionsOffset(data, first)] & 4) != 0)
			return null;
		// skip the fields stored before the reference
		int offset = first;
		// This skip sequence must match writeReference, readString2 and writeString field for
		// field. A clear flag or option bit means that optional field is present, and isLongValue
		// leaves out both length-prefixed blocks.
		offset += dataOffset(data, first);
		offset += packedLongLen(data,offset);
		offset += packedIntLen(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0)
			offset += packedIntLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		// The reference must start before the record end.
		assert offset<last;
		long unpacked = unpackLong(data,offset);
		long relative = getRelDiff(unpacked);
		long x = relative + getPageAndSlot();
		Page xpage = getPageFromPS(x);
		int xslot = getSlotFromPS(x);
		return VersionRootList.fromSlot(xpage, xslot);
	}


	/**
	 * Checks read authority first; getReferenceUnchecked is the same read without the check.
	 */
	@Override
	public VersionRootList getReference2()
	{
		checkReadAuthority();
		return readReference2();
	}

	private VersionRootList getReferenceUnchecked() {
		return readReference2();
	}

	private void writeReference(VersionRootList v)
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(x);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}
		// offset of the stored reference, 0 while it is not located
		int offset = 0;
		int oldlen = 0;
		// Options bit 4 set, or no children, means no reference is stored; offset and oldlen then
		// stay 0.
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0) {
			offset = first;
			offset += dataOffset(data, first);
			offset += packedLongLen(data, offset);
			offset += packedIntLen(data,offset);
			if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0) {
				offset += packedIntLen(data,offset) + unpackInt(data,offset);
			}
			if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0) {
				offset += packedIntLen(data,offset) + unpackInt(data,offset);
			}
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0) {
				offset += packedLongLen(data,offset);
			}
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0) {
				offset += packedLongLen(data,offset);
			}
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0) {
				offset += packedIntLen(data,offset);
			}
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);

			assert offset<last;
			oldlen = packedLongLen(data, offset);
		} else {
			// When isSealed is true, the record's location is read again before the null bit is
			// cleared.
			if (isSealed()) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				o = getOffset(data, slot);
				first = Page.readUnsignedShort(data, o);
				last = Page.readUnsignedShort(data, o - 2);
				if (last <= first)
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[first] <= -127) {
					// not on the correct page, fetch original
					long x = (data[first] == -128)
					  ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
					  : getForwardedOid();
					page = getPageFromPS(x);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(x);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					o = getOffset(data, slot);
					first = Page.readUnsignedShort(data, o);
					last = Page.readUnsignedShort(data, o - 2);
					assert last > first;
				}
			}
			// Readers and writeString skip a reference only while bit 4 is clear, so the bit is
			// cleared before the field is inserted. A null v sets it again below.
			data[first + optionsOffset(data, first)] &= ~4; // now it is not
		}
		if (v == null) {
			data[first + optionsOffset(data, first)] |= 4;

			if (oldlen != 0) {
				// Removes the stored packed value. When none was stored, oldlen is 0 and nothing
				// shrinks.
				shrinkObject(data, slot, offset, oldlen);
			}
		} else {

			long x = v.getPageAndSlot();
			// The reference is stored as a difference to this node's own page-and-slot. For
			// example, target 1000 and own 990 store getAbsDiff(10), and readReference2 adds
			// getPageAndSlot back to getRelDiff. A node may not refer to itself, since that would
			// give 0.
			long absolute = x - getPageAndSlot();
			assert absolute!=0 : absolute;
			long relative = getAbsDiff(absolute);
			if (offset == 0) {                             // fixed value was null,
				offset = first;
				offset += dataOffset(data, first);
				offset += packedLongLen(data,offset);
				offset += packedIntLen(data,offset);
				if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0)
					offset += packedIntLen(data,offset) + unpackInt(data,offset);
				if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0)
					offset += packedIntLen(data,offset) + unpackInt(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0)
					offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0)
					offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0)
					offset += packedIntLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
			}
			int newlen = packedLongLen(relative);
			if (newlen < oldlen) {
				shrinkObject(data, slot, offset, oldlen - newlen);
			} else if (newlen > oldlen) {
				// When enlarge returns true, the record's location must be read again. The offset
				// is kept as a distance from first: offset 40 with first 12 keeps 28, and a new
				// first of 300 then gives 328.
				if (enlarge(data, slot, offset, newlen - oldlen)) {

					// reinitialize
					int o_aps = offset - first;           // save relative offset
					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					o = getOffset(data, slot);
					first = Page.readUnsignedShort(data, o);
					last = Page.readUnsignedShort(data, o - 2);
					if (last <= first)
						throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
					if (data[first] <= -127) {
						// not on the correct page, fetch original
						x = (data[first] == -128)
						  ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
						  : getForwardedOid();
						page = getPageFromPS(x);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(x);
						assert slot < Page.readUnsignedShort(data,27) : slot;
						o = getOffset(data, slot);
						first = Page.readUnsignedShort(data, o);
						last = Page.readUnsignedShort(data, o - 2);
						assert last > first;
					}
					offset = first + o_aps;
				}
			}
			packLong(data, offset, relative);
		}
	}


	/**
	 * A null ref removes the stored reference and sets options bit 4.
	 */
	@Override
	public void setReference(VersionRootList ref)
	{
		checkWriteAuthority();
		writeReference( ref );
	}

	/**
	 * Writes without checking write authority, unlike setReference.
	 */
	public void storeReference(VersionRootList ref_DataFile)
	{
		writeReference( ref_DataFile );
	}


	private String readString2()
	{
		checkInterrupt();

		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(x);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}

		// A long value has no string field; flag bit 0x80 set means the string is null.
		if (isLongValue(data, first) || (data[first + flagsOffset(data, first)] & 0x80) != 0) {
			return null;
		}
		// skip the fields stored before the string
		int offset = first;
		offset += dataOffset(data, first);
		offset += packedLongLen(data, offset);
		offset += packedIntLen(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0)
			offset += packedIntLen(data,offset) + unpackInt(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0)
			offset += packedLongLen(data,offset);
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0)
			offset += packedIntLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		offset += packedLongLen(data,offset);
		// The reference is stored just before the string, so it is skipped only when present.
		if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0)
			offset += packedLongLen(data,offset); // offset of reference2
		assert offset<last;
		int stringlength = unpackInt(data,offset);
		offset += packedIntLen(stringlength);
		int stringend = offset + stringlength;
		assert offset <= last;
		assert stringend <= last;
		// stringend > offset keeps an empty string from being taken as a big-string id.
		if (data[offset] == 0 && stringend > offset) {
			assert stringend - offset == 8;
			long bid = getBigStringId(data, offset);
			return unpackBigString(getSession(), bid);
		}

		return Page.decodeString(data, offset, stringend);
	}

	/**
	 * Returns null when the string flag is set or the record is a long value.
	 */
	@Override
	public String getEncoding()
	{
		checkReadAuthority();
		return readString2();
	}

	private String readStringUnchecked()
	{
		return readString2();
	}

	private void writeString(String value)
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int o = getOffset(data, slot);
		int first = Page.readUnsignedShort(data, o);
		int last = Page.readUnsignedShort(data, o - 2);
		if (last <= first) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[first] <= -127) {
			// not on the correct page, fetch original
			long x = (data[first] == -128)
			       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
			       : getForwardedOid();
			page = getPageFromPS(x);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(x);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			o = getOffset(data, slot);
			first = Page.readUnsignedShort(data, o);
			last = Page.readUnsignedShort(data, o - 2);
			assert last > first;
		}
		// offset of the stored string, 0 while it is not located
		int offset = 0;
		int oldlen = 0;
		// id of the big string stored so far, 0 if none
		long bigString = 0;


		if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x80) == 0) {
			offset = first;
			offset += dataOffset(data, first);
			offset += packedLongLen(data, offset);
			offset += packedIntLen(data,offset);
			if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0) {
				offset += packedIntLen(data,offset) + unpackInt(data,offset);
			}

			if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0) {
				offset += packedIntLen(data,offset) + unpackInt(data,offset);
			}
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0) {
				offset += packedLongLen(data,offset);
			}
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0) {
				offset += packedLongLen(data,offset);
			}
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0) {
				offset += packedIntLen(data,offset);
			}
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			offset += packedLongLen(data,offset);
			if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0) {
				offset += packedLongLen(data,offset);// offset of reference2
			}
			int stringlengthlength;
			assert offset<last;
			int stringlength = unpackInt(data,offset);
			int stringstart = offset + (stringlengthlength = packedIntLen(stringlength));
			oldlen = stringlengthlength + stringlength;
			assert stringlength>=0;
			assert stringstart <= last;
			// A non-empty string field whose first byte is 0 holds an 8-byte big-string id instead
			// of text; readString2 makes the same test.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				bigString = getBigStringId(data, stringstart);
			}
		} else {
			// When isRelocated is true, the record's location is read again before the null flag
			// is cleared.
			if (isRelocated()) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				o = getOffset(data, slot);
				first = Page.readUnsignedShort(data, o);
				last = Page.readUnsignedShort(data, o - 2);
				if (last <= first) {
					throw new MinetraException(104, getClass().getName()+"("+ getPageid()+", "+getSlot()+")");
				}
				if (data[first] <= -127) {
					// not on the correct page, fetch original
					long x = ( data[first] == -128)
					       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
					       : getForwardedOid();
					page = getPageFromPS(x);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(x);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					o = getOffset(data, slot);
					first = Page.readUnsignedShort(data, o);
					last = Page.readUnsignedShort(data, o - 2);
					assert last > first;
				}
			}
			// Cleared here and set again below if value is null; from now on readers expect a
			// string field.
			data[first + flagsOffset(data, first)] &= ~0x80;   // make it non-null
		}
		if (value == null) {
			// Set the flag indicating that the string is null
			data[first + flagsOffset(data, first)] |= 0x80;

			if (oldlen != 0) {
				shrinkObject(data, slot, offset, oldlen);
			}
		} else {
			if (offset == 0) {
				offset = first;
				offset += dataOffset(data, first);
				offset += packedLongLen(data, offset);
				offset += packedIntLen(data,offset);
				if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x40) == 0) {
					offset += packedIntLen(data,offset) + unpackInt(data,offset);
				}

				if (!isLongValue(data, first) && (data[first + flagsOffset(data, first)] & 0x20) == 0) {
					offset += packedIntLen(data,offset) + unpackInt(data,offset);
				}
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x40) == 0) {
					offset += packedLongLen(data,offset);
				}
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 0x20) == 0) {
					offset += packedLongLen(data,offset);
				}
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 8) == 0) {
					offset += packedIntLen(data,offset);
				}
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				offset += packedLongLen(data,offset);
				if (!hasNoChildren(data, first) && (data[first + optionsOffset(data, first)] & 4) == 0) {
					// offset of reference2
					offset += packedLongLen(data,offset);
				}
			}
			int len;
			len = Page.encodedLength(value);
			// strings longer than an eighth of a page are stored as big strings
			boolean isBigString = false;
			// With a page size of 8192, an encoding longer than 1024 bytes is moved out, and only
			// its 8-byte id with a length prefix stays in the record.
			if (len > getPageSize() / 8) {
				isBigString = true;
				len = 8;
			}
			int stringlength = len;
			int intlen = packedIntLen(stringlength);
			len += intlen;
			// The record is resized before anything is written into it. oldlen is 0 when the
			// string was null, so the whole length prefix and body are added.
			if (len < oldlen) {
				shrinkObject(data, slot, offset, oldlen - len);
			} else if (len > oldlen) {
				// Same rule as in writeReference: after a move, offset is restored relative to the
				// new first.
				if (enlarge(data, slot, offset, len - oldlen)) {
					int o_aps = offset - first;           // save relative offset
					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					o = getOffset(data, slot);
					first = Page.readUnsignedShort(data, o);
					last = Page.readUnsignedShort(data, o - 2);
					if (last <= first)
					{
						throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
					}
					if (data[first] <= -127) {
						// not on the correct page, fetch original
						long x = ( data[first] == -128)
						       ? getPageAndSlot() + getRelDiff(unpackLong(data,first + 1))
						       : getForwardedOid();
						page = getPageFromPS(x);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(x);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						o = getOffset(data, slot);
						first = Page.readUnsignedShort(data, o);
						last = Page.readUnsignedShort(data, o - 2);
						assert last > first;
					}
					offset = first + o_aps;
				}
			}
			// The length prefix goes first; for a big string it is 8, the size of the id.
			packInt(data, offset, stringlength);
			offset += intlen;
			if (isBigString) {
				if (bigString != 0) {
					// We want a big string, and there was one.
					repackBigString(getSession(), getOwnerId(), bigString, value);
				} else {
					// We want a big string, but there wasn't one.
					long id = packBigString(getSession(), getOwnerId(), value);
					// Writes through a freshly fetched buffer, not the array obtained before the
					// big-string call, as is also done after deleteBigString.
					setBigStringId(page.getDataReadWrite(), offset, id);
				}
			} else {
				if (bigString != 0) {
					// We didn't want a big string, but there was one.
					deleteBigString(getSession(), getOwnerId(), bigString);
					data = page.getDataReadWrite();
				}
				Page.writeString(data, offset, value);
			}
		}
	}


	/**
	 * A null value removes the string field and sets flag bit 0x80.
	 */
	public void setEncoding(String value)
	{
		checkWriteAuthority();
		writeString( value );
	}

	/**
	 * Same write as setEncoding without the authority check.
	 */
	private void writeStringUnchecked(String value)
	{
		writeString( value );
	}
}
