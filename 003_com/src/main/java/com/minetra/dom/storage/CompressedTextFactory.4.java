package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.Doctype;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

abstract class CompressedTextFactory extends DomDocument {
	/**
	 * Deserialization step that runs after an index leaf node has been read, and then reads an
	 * optional version root list.
	 */
	private class ValueFrame extends DeserializeStep {

		private final IndexLeafNode index;

		private final byte[] flags;

		private final int[] bytePositions;

		ValueFrame(final IndexLeafNode value, final byte[] flags, final int[] bytepos,
				final DeserializeStep stack) {
			super(stack);
			this.index = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}

		/**
		 * Stores the index entry that the preceding object step filled, then queues the element
		 * reading that follows it.
		 */
		@Override
		protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack)
				throws IOException {
			if (this.index != null)
				writeIndexEntryUnchecked(this.index);

			// Bit 0x80 of this flag byte set means the stream holds no value for this step, so no
			// type byte is read.
			if ((this.flags[this.bytePositions[3]] & 0x80) == 0) {
				final int type = deserializer.readByte();
				// a type byte of -128 means there is no stored value
				if (type == -128) {
					stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
				} else {
					final VersionRootList value = VersionRootList.create(null, 0, type);
					stack = new ElementDeserializer(value, this.flags, this.bytePositions, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else
				stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);

			return stack;
		}
	}

	/**
	 * First step of reading the header: applies permissions read earlier, an optional packed int,
	 * and an optional index leaf node.
	 */
	private class HeaderReader extends DeserializeStep {
		private final ShortMapEntry permissions;

		private final byte[] flags;

		private final int[] bytePositions;

		HeaderReader(final ShortMapEntry value, final byte[] flags, final int[] bytepos,
				final DeserializeStep stack) {
			super(stack);
			this.permissions = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack)
				throws IOException {
			if (this.permissions != null)
				setPermissionsInternalUnprotected(this.permissions);

			// The packed int is in the stream only while bit 2 of this flag byte is clear.
			if ((this.flags[this.bytePositions[2]] & 2) == 0) {
				final int value = deserializer.readInt();
				setPackedIntInternal(value);
			}

			final int type = deserializer.readByte();

			// a type byte of -128 means there is no stored value
			if (type == -128)
				stack = new ValueFrame(null, this.flags, this.bytePositions, stack);
			else {
				final IndexLeafNode value = IndexLeafNode.create(null, 0, type);

				stack = new ValueFrame(value, this.flags, this.bytePositions, stack);
				// Pushed last so it runs before ValueFrame, which then stores the node once it is
				// filled.
				stack = new ObjectDeserializeStep(value, stack);
			}

			return stack;
		}
	}

	/**
	 * Replaces the string field stored in this object's slot. A null value sets the absent flag,
	 * and large values are moved to out-of-line storage.
	 */
	private void storeString(String value) {
		Page slotpage = this.getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An end offset not above the start means the slot holds no object. Error 104 names the
		// class, page id and slot.
		if (end <= start)
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
					+ this.getSlot() + ")");
		// A first byte of -128 or -127 marks a forwarded slot: with -128 the target is this
		// object's page-and-slot plus the relative difference packed after the marker; with -127
		// it is getForwardedOid(). All later offsets refer to the target page, which is why data,
		// slot and start are reassigned.
		if (data[start] <= -127) {
			// forwarded
			final long refps = (data[start] == -128) ? this.getPageAndSlot()
					+ this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
			slotpage = this.getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if (this.isForwarded(data, start) || (data[start + this.flagsOffset(data, start)] & 0x80) != 0) {
			// For an indirect object, the flags to clear live in its own slot, not in the
			// forwarding target found above, so the lookup is repeated from getSlot().
			if (this.isIndirect()) {
				slotpage = this.getPage();
				data = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid()
							+ ", " + this.getSlot() + ")");
				if (data[start] <= -127) {
					// forwarded
					final long refps = (data[start] == -128) ? this.getPageAndSlot()
							+ this.getRelDiff(unpackLong(data, start + 1))
							: this.getForwardedOid();
					slotpage = this.getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
			}
			// The string is absent, so it has no stored bytes: oldlen and fo stay 0, fo is
			// computed below, and the full length is inserted. Clearing the bit here is undone at
			// 224 if value is null.
			data[start + this.flagsOffset(data, start)] &= ~0x80;
		} else {
			// Walks the fields that come before the string. Each conditional field is present only
			// while its flag bit is clear, and a "packedIntLen + unpackInt" step skips a
			// length-prefixed block. This walk, the one below, and the ones in readReference2 and
			// writeReference must all follow the same layout; changing one field means changing
			// all four.
			int fs = start;
			fs += this.headerSize(data, start);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
				fs += packedIntLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			if (!this.isExtended(data, start)
					&& (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
				fs += packedLongLen(data, fs);
			}
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedIntLen(data, fs);
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if (!this.isForwarded(data, start)
					&& (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fs += packedLongLen(data, fs);
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			if (!this.isVersioned(data, start)
					&& (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			}
			fo = fs;
			assert (fo < end);
			final int stringlength = unpackInt(data, fo);
			final int stringlengthlength = packedIntLen(stringlength);
			final int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert (stringlength >= 0);
			assert (stringstart <= end);
			// A big string is recognised by a zero first byte and a nonzero stored length, which
			// must be 8 (the id). Its id is remembered so the out-of-line copy can be reused or
			// deleted below.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert (stringlength == 8) : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Null is stored only as the 0x80 flag bit, and any old bytes, including the length
		// prefix, are removed.
		if (value == null) {
			data[start + this.flagsOffset(data, start)] |= 0x80;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
		} else {
			if (fo == 0) {
				int fs = start;
				fs += this.headerSize(data, start);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
					fs += packedIntLen(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				if (!this.isExtended(data, start)
						&& (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
					fs += packedLongLen(data, fs);
				}
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedIntLen(data, fs);
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (!this.isForwarded(data, start)
						&& (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fs += packedLongLen(data, fs);
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				if (!this.isVersioned(data, start)
						&& (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
					fs += packedIntLen(data, fs) + unpackInt(data, fs);
				}
				fo = fs;
			}

			int len = Page.encodedLength(value);

			// bigstring support
			boolean bigString = false;
			// Strings whose encoded length exceeds a tenth of the page size are stored out of line
			// and only an 8-byte id is kept inline. For example, with a 4096-byte page any
			// encoding longer than 409 bytes becomes a big string, and the inline field takes
			// packedIntLen(8) + 8 bytes.
			if (len > this.getPageSize() / 10) {
				bigString = true;
				len = 8;
			}

			final int stringlength = len;
			final int stringlengthlength = packedIntLen(stringlength);

			len += stringlengthlength;
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
				// the object may have moved: locate it again and keep fo
				// at the same distance from its start
				final int relative = fo - start;
				slotpage = this.getPage();
				data = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid()
							+ ", " + this.getSlot() + ")");
				if (data[start] <= -127) {
					// forwarded
					final long refps = (data[start] == -128) ? this.getPageAndSlot()
							+ this.getRelDiff(unpackLong(data, start + 1))
							: this.getForwardedOid();
					slotpage = this.getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				fo = start + relative;
			}

			// The length prefix is written before the content, and fo is then moved past it so the
			// content follows directly.
			packInt(data, fo, stringlength);

			fo += stringlengthlength;

			if (bigString) {
				// An existing out-of-line string is repacked under the same id, so the inline 8
				// bytes stay valid and are not rewritten.
				if (wasBigString != 0) {
					repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
				} else {
					final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// remove a big string first
				if (wasBigString != 0) {
					deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	/**
	 * Checks write authority before storing; putString stores without the check.
	 */
	void setStoredString(final String value) {
		this.checkWriteAuthority();
		this.storeString(value);
	}

	private void putString(final String value) {
		this.storeString(value);
	}

	/**
	 * Reads the reference field from the slot and resolves it to a Doctype, or returns null when
	 * none is stored.
	 */
	private Doctype readReference2() {
		// Checked before any page access so that a long scan can be interrupted.
		this.checkInterrupt();
		Page slotpage = this.getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
					+ this.getSlot() + ")");
		if (data[start] <= -127) {
			// forwarded
			final long refps = (data[start] == -128) ? this.getPageAndSlot()
					+ this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
			slotpage = this.getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int fs = start;
		fs += this.headerSize(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start)
				&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isExtended(data, start) && (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		// Unlike the string walks, this one also skips the string field (present while bit 0x80 is
		// clear), so the reference is the packed long that follows it.
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		assert (fs < end);
		final long d = unpackLong(data, fs);
		// A stored 0 means no reference. Any other value is a relative difference from this
		// object's page-and-slot.
		if (d == 0)
			return null;

		final long diff = this.getRelDiff(d);
		final long id = this.getPageAndSlot() + diff;
		final Page idpage = this.getPageFromPS(id);
		final int idslot = this.getSlotFromPS(id);
		return Doctype.forSlot(idpage, idslot);
	}

	/**
	 * Checks read authority first; peekReference reads without the check.
	 */
	Doctype getReference2() {
		this.checkReadAuthority();
		return this.readReference2();
	}

	private Doctype peekReference() {
		return this.readReference2();
	}

	/**
	 * Rewrites the reference field in place, resizing the object when the packed width of the
	 * stored difference changes.
	 */
	private void writeReference(final Doctype value) {
		Page slotpage = this.getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
					+ this.getSlot() + ")");
		if (data[start] <= -127) {
			// forwarded
			final long refps = (data[start] == -128) ? this.getPageAndSlot()
					+ this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
			slotpage = this.getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int fs = start;
		fs += this.headerSize(data, start);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start)
				&& (data[start + this.flagsOffset(data, start)] & 0x10) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x08) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x10) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		if (!this.isExtended(data, start) && (data[start + this.lengthOffset(data, start)] & 0x80) == 0) {
			fs += packedLongLen(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x02) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedLongLen(data, fs);
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isVersioned(data, start) && (data[start + this.valueOffset(data, start)] & 0x04) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if (!this.isForwarded(data, start) && (data[start + this.flagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		int fo = fs;
		assert (fo < end);
		final int oldlen = packedLongLen(data, fo);
		long d;
		if (value == null)
			d = 0;
		else {
			// The reference is stored as a difference from this object's position. It can never be
			// 0, because 0 encodes null.
			final long diff = value.getPageAndSlot() - this.getPageAndSlot();
			assert (diff != 0) : diff;
			d = getAbsDiff(diff);
		}
		final int len = packedLongLen(d);
		// Only the packed width of the long can change size, so the object is shrunk or enlarged
		// by the difference before packLong writes into a field of the right length.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// the object may have moved: locate it again and keep fo
			// at the same distance from its start
			final int relative = fo - start;
			slotpage = this.getPage();
			data = slotpage.getDataReadWrite();
			slot = this.getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", "
						+ this.getSlot() + ")");
			if (data[start] <= -127) {
				// forwarded
				final long refps = (data[start] == -128) ? this.getPageAndSlot()
						+ this.getRelDiff(unpackLong(data, start + 1))
						: this.getForwardedOid();
				slotpage = this.getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = this.getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
			fo = start + relative;
		}

		packLong(data, fo, d);
	}

	void setReference(final Doctype value) {
		this.checkWriteAuthority();
		this.writeReference(value);
	}

	/**
	 * Performs no authority check, unlike setReference.
	 */
	public void setReferenceUnchecked(final Doctype value) {
		this.writeReference(value);
	}
}
