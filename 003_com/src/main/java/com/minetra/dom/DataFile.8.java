package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.Version2;

import java.io.IOException;

/**
 * Node whose fields are packed into a page slot. Every accessor finds the slot, follows a forward
 * if there is one, and skips the earlier fields in a fixed order, so all of these skip sequences
 * must stay in the same order.
 */
abstract class DataFile extends IndexedDomNode {

		/**
		 * Deserialization step that restores the index reference and then queues the reader for
		 * the owner fields.
		 */
		private class IndexEntryStep extends DeserializeStep {

			private final IndexLeafNode index;

			private final byte[] flags;

			private final int[] bytePositions;

			IndexEntryStep(final IndexLeafNode value, final byte[] flags, final int[] bytePositions, final DeserializeStep stack) {
				super(stack);

				this.index = value;
				this.flags = flags;
				this.bytePositions = bytePositions;
			}

			@Override
			protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack) throws IOException {

				// A null index leaves the current index reference as it is.
				if (this.index != null) {
					DataFile.this.setIndexRefUnchecked(this.index);
				}

				// When flag bit 4 is set, no version root list type byte follows in the stream, so
				// nothing is read here.
				if ((this.flags[this.bytePositions[2]] & 4) == 0) {

					final int type = deserializer.readByte();

					// A type byte of -128 marks an absent list, and the reader gets null.
					if (type == -128) {

						stack = new OwnerFieldsReader(null, this.flags, this.bytePositions, stack);
					}
					else {

						// The list starts empty and is filled by the ObjectDeserializeStep pushed
						// on top of the reader.
						final VersionRootList value = VersionRootList.create(null, 0, type);

						stack = new OwnerFieldsReader(value, this.flags, this.bytePositions, stack);
						stack = new ObjectDeserializeStep(value, stack);
					}
				}
				else {
					stack = new OwnerFieldsReader(null, this.flags, this.bytePositions, stack);
				}

				return stack;
			}
		}

  private String getValueText() {

    return readNullableStringField();
  }

	private void writeStringValue(final String value) {

			Page slotpage = getPage();
			byte data[] = slotpage.getDataReadWrite();
			int slot = getSlot();
			int offset = getOffset(data, slot);
			int start = Page.readUnsignedShort(data, offset);
			int end = Page.readUnsignedShort(data, offset - 2);
			// A slot whose end is not after its start holds no object, so error 104 is raised with
			// the class, page and slot.
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			// The object has been forwarded to another slot.
			if (data[start] <= -127) {
				final long refps;
				// A first byte of -128 means a relative forward: a packed diff at start + 1 is
				// added to this node's page-and-slot. -127 means the stored forwarded oid is used
				// instead.
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				}
				else {
					refps = getForwardedOid();
				}
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				// The target slot must be below the slot count stored at offset 27 of the target
				// page.
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			int oldlen = 0;
			int fo = 0;
			long wasBigString = 0;
			// The string is inline only when this is not a long value and flag bit 8 is clear. Bit
			// 8 set means the string is null.
			if (!isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
				// Skip the fields stored before the string.
				int fs = start;
				fs += dataOffset(data, start);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				// Each flag bit guards an optional field that is present when the bit is clear.
				// The field is a length prefix followed by that many bytes, and both are skipped.
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				// Options bits 0x40, 0x20, 8 and 4 guard packed fields that exist only when the
				// node has children.
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
					fs += packedIntLen(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedIntLen(data, fs);
				if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}

				fo = fs;
				assert fo < end;

				//String
				final int stringlength = unpackInt(data,  fo);
				final int stringlengthlength = packedIntLen(stringlength);
				final int stringstart = fo + stringlengthlength;
				// oldlen counts both the prefix and the bytes. For example, a 5-byte string with a
				// 1-byte prefix gives oldlen 6.
				oldlen = stringlengthlength + stringlength;
				assert stringlength >= 0;
				assert stringstart <= end;
				// A leading zero byte with a nonzero length marks a big-string id of exactly 8
				// bytes. The id is kept so it can be reused or deleted below.
				if (data[stringstart] == 0 && stringlength > 0) {
					assert stringlength == 8 : stringlength;
					wasBigString = getBigStringId(data, stringstart);
				}
			}
			else {
				// On this path fo stays 0, so the write position is computed later. A relocated
				// object is looked up again first.
				if (isRelocated()) {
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
						final long refps;
						if (data[start] == -128) {
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						}
						else {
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
				// Clear the null bit before writing. It is set again below if the new value is
				// null.
				data[start + flagsOffset(data, start)] &= ~8;
			}
			// Writing null sets the null bit and removes the old inline bytes. When oldlen is 0
			// there is nothing to remove.
			if (value == null) {
				data[start + flagsOffset(data, start)] |= 8;
				if (oldlen != 0) {
					shrinkObject(data, slot, fo, oldlen);
				}
			}
			else {
				// fo is 0 when no old string was found, so the insert position is computed here.
				// oldlen is then 0, and the whole new field is added by enlarging.
				if (fo == 0) {
					// Skip the fields stored before the string.
					int fs = start;
					fs += dataOffset(data, start);
					fs += packedLongLen(data, fs);
					fs += packedIntLen(data, fs);
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
						fs += packedLongLen(data, fs);
					}
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
						fs += packedLongLen(data, fs);
					}
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
						fs += packedIntLen(data, fs);
					}
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					fs += packedLongLen(data, fs);
					if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
						fs += packedLongLen(data, fs);
					}
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					fs += packedIntLen(data, fs);
					if (! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
						fs += packedIntLen(data, fs) + unpackInt(data, fs);
					}
					fo = fs;
				}
				int len = Page.encodedLength(value);
				boolean bigString = false;
				// For example, with a page size of 8192, any value encoding to more than 1024
				// bytes goes out of line.
				if (len > getPageSize() / 8) {
					// Large strings are stored apart; only their 8-byte id is kept inline.
					bigString = true;
					len = 8;
				}
				final int stringlength = len;
				final int stringlengthlength = packedIntLen(stringlength);
				final int newlen = len + stringlengthlength;
				// The slot grows or shrinks in place by the size difference, which shifts every
				// field after the string.
				if (newlen < oldlen) {
					shrinkObject(data, slot, fo, oldlen - newlen);
				}
				else {
					if (newlen > oldlen) {
						// enlarge returns true when the object moved. fo is kept as a distance
						// from start because the old absolute offsets no longer apply.
						if (enlarge(data, slot, fo, newlen - oldlen)) {
							final int relative = fo - start;
							// The object was moved while enlarging; locate it again.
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
								final long refps;
								if (data[start] == -128) {
									refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
								}
								else {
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
				}
				// For a big string the length written is 8, the size of the id.
				packInt(data,  fo, stringlength);
				fo += stringlengthlength;
				if (bigString) {
					// An existing big string is rewritten under the same id, so the inline id
					// bytes stay unchanged.
					if (wasBigString != 0) {
						repackBigString(getSession(), getOwnerId(), wasBigString, value);
					}
					else {
						final long stringId = packBigString(getSession(), getOwnerId(), value);
						setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
					}
				}
				else {
					// The old big string is freed when the new value fits inline. The page data is
					// fetched again after the delete and before writing.
					if (wasBigString != 0) {
						deleteBigString(getSession(), getOwnerId(), wasBigString);
						data = slotpage.getDataReadWrite();
					}
					Page.writeString(data, fo, value);
				}
			}
		}

  /**
   * Checks write authority first. writeStringUnchecked skips this check.
   */
  protected void setStringChecked(final String value) {
    checkWriteAuthority();
    writeStringValue(value);
  }

	private void writeStringUnchecked(final String value) {

		writeStringValue(value);
	}

	/**
	 * Reads the reference stored just after the optional string field. Returns null when the
	 * stored value is 0.
	 */
	private Version2 readReference() {
		
		checkInterrupt();

		byte data[];
		int start, end;
		Page slotpage = getPage();
		int slot;

		data = slotpage.getDataReadOnly();
		slot = getSlot();
		int offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// The object has been forwarded to another slot.
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			}
			else {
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
		// Skip the fields stored before the reference.
		int fs = start;
		fs += dataOffset(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
			fs += packedIntLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		//strings.
		if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		//objectReference.
		assert fs < end;
		final long d = unpackLong(data, fs);
		// 0 encodes a null reference, which is why the writer asserts that a non-null target is
		// never this node itself.
		if (d == 0) {
			return null;
		}
		else {
			final long diff = getRelDiff(d);
			final long id = getPageAndSlot() + diff;
			final Page idpage = getPageFromPS(id);
			final int idslot = getSlotFromPS(id);
			return Version2.loadVersion(idpage, idslot);
		}
	}

	/**
	 * Get the value of the node  as a Version reference.
	 */
	@Override
	public Version2 getReference() {

		// Checks read authority. getReferenceInternal reads without the check.
		checkReadAuthority();
		return readReference();
	}

	private Version2 getReferenceInternal() {

		return readReference();
	}

	private void writeReference(final Version2 value) {

			byte data[];
			int start, end;
			Page slotpage = getPage();
			int slot;

			data = slotpage.getDataReadWrite();
			slot = getSlot();
			int offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			// The object has been forwarded to another slot.
			if (data[start] <= -127) {
				final long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				}
				else {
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
			// Skip the fields stored before the reference.
			int fs = start;
			fs += dataOffset(data, start);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
				fs += packedIntLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
				fs += packedLongLen(data, fs);
			}
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedIntLen(data, fs);
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			//strings.
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			//objectReference.
			int fo = fs;
			assert fo < end;
			// The packed size depends on the size of the stored diff, so replacing the value can
			// change the object's length.
			final int oldlen = packedLongLen(data, fo);
			final long d;
			if (value == null) {
				d = 0;
			}
			else {
				// The target is stored relative to this node's page-and-slot through getAbsDiff.
				// readReference reverses this with getRelDiff.
				final long diff = value.getPageAndSlot() - getPageAndSlot();
				assert diff != 0 : diff;
				d = getAbsDiff(diff);
			}
			final int len = packedLongLen(d);
			// Shrink or grow by the difference in packed size. An unchanged size writes in place.
			if (len < oldlen) {
  				shrinkObject(data, slot, fo, oldlen - len);
 			}
			else {
				if (len > oldlen) {
					if (enlarge(data, slot, fo, len - oldlen)) {
						final int relative = fo - start;
						// The object was moved while enlarging; locate it again.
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
							final long refps;
							if (data[start] == -128) {
								refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
							}
							else {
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
			}
  		packLong(data,  fo, d);

	}

	/**
	 * Set the value of the node as a reference
 	 * @param value Value to set.
	 */
	@Override
	protected void setReferenceChecked(final Version2 value) {

		// Checks write authority. setReference writes without the check.
		checkWriteAuthority();
		writeReference(value);
	}

	/**
	 * Set the value of the node as a reference without authority checks.
	 * @param value Value to set.
   */
	@Override
	public void setReference(final Version2 value) {

		writeReference(value);
	}

  private String readStringValue() {

		checkInterrupt();

		byte data[];
		int start, end;
		Page slotpage = getPage();
		int slot;

		data = slotpage.getDataReadOnly();
		slot = getSlot();
		int offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// The object has been forwarded to another slot.
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			}
			else {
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
		// Returns null unless the node has children and options bit 0x80 is clear.
		if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x80) == 0) {
			// Skip the fields stored before the string.
			int fs = start;
			fs += dataOffset(data, start);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x40) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 0x20) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 8) == 0) {
				fs += packedIntLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (! hasNoChildren(data, start) && (data[start + optionsOffset(data, start)] & 4) == 0) {
				fs += packedLongLen(data, fs);
			}
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x80) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedIntLen(data, fs);
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			//strings.
			if ( ! isLongValue(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			//objectReference.
			fs += packedLongLen(data, fs);

			assert fs < end;
			
			//String
			final int stringlength = unpackInt(data,  fs);
			fs += packedIntLen(stringlength);
			final int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			// A leading zero byte with a nonzero length means the inline bytes are an 8-byte id of
			// a string stored apart.
			if (data[fs] == 0 && stringend > fs) {
				// Large strings are stored apart; only their 8-byte id is kept inline.
				assert stringend - fs == 8;
				final long stringId = getBigStringId(data, fs);
				final String string = unpackBigString(getSession(), stringId);
				return string;
			}

			// Inline strings are decoded from the bytes between fs and stringend.
			final String value = Page.decodeString(data, fs, stringend);
			return value;
		}
		else {
			return null;
		}
	}

  /**
   * Get the value of the node as a string.
   *
   * @return the string value, possibly null
   */
  protected String getString() {

    checkReadAuthority();
    return readStringValue();
  }

	private String getStringInternal() {

		return readStringValue();
	}

}
