/*
 * Stores one slotted page record made of a flag byte, an optional packed relative reference to
 * another record, and an id string, and reads and rewrites those fields in place. Every accessor
 * first finds the record's bytes through the slot table and follows a forward pointer when the
 * record has moved. It then skips the flag byte and, unless bit 0x40 is set, the packed reference.
 * Strings whose encoding exceeds half a page live outside the record behind an 8-byte id,
 * recognised by a zero first byte. Public accessors check read or write authority, while the
 * private peek and restore variants used for reference walking and (de)serialization do not.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored record holding an optional reference to another record, followed by an id string.
 */

abstract class StoredNodeRecord extends com.minetra.core.StoredObject {
	StoredNodeRecord(com.minetra.kernel.Page newPage, int newSlot) {
		super(newPage, newSlot);
	}

	/**
	 * Wraps an existing page and slot without reading or checking the record bytes.
	 */
	public static com.minetra.dom.PageSlotText fromPage(com.minetra.kernel.Page page, int slot) {
		return new com.minetra.dom.PageSlotText(page, slot);
	}

	public static com.minetra.dom.PageSlotText fromPageTyped(com.minetra.kernel.Page page, int slot, int type) {
		return new com.minetra.dom.PageSlotText(page, slot);
	}

	/**
	 * Allocates a new record next to the owner, storing the given id and no reference.
	 *
	 * @param owner The owner next to which the record is allocated.
	 * @param id The id of the StoredNodeRecord to be created.
	 * @return The created record
	 */
	public static com.minetra.dom.PageSlotText allocate(com.minetra.dom.DomLibrary owner, String id) {
		Session session = owner.getSession();
		boolean bigId = false;
		// An id whose encoding exceeds half the session page size is kept outside the record, and
		// only an 8-byte string id is stored. With a 4096-byte page, an id encoding to 3000 bytes
		// gives len = 1 + 8 = 9.
		int lengthId = com.minetra.kernel.Page.encodedLength(id);
		if (lengthId > session.getPageSize() / 2) {
			bigId = true;
			lengthId = 8;
		}
		// One flag byte plus the id. No reference bytes are reserved, because the record starts
		// with the no-reference bit set.
		int len = 1 + lengthId;
		// The record is allocated near the owner's page. The returned value packs page and slot,
		// which the next lines split apart.
		long ps = allocateObject(session, owner.getPageid(), len);
		com.minetra.kernel.Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int off = getOffset(data, slot);

		// The slot table entry at off gives the position of the record's first byte.
		int start = com.minetra.kernel.Page.readUnsignedShort(data, off);
		data[start] = '?';
		data[start] |= 0x40; // 0x40 marks that no reference is stored
		if (bigId) {
			long ownerId = owner.getPageid();
			long stringId = packBigString(session, ownerId, id);
			// The writable array is requested again after packBigString instead of reusing the one
			// fetched before it, so the id goes into the page's current data.
			data = page.getDataReadWrite();
			setBigStringId(data, start + 1, stringId);
		} else {
			com.minetra.kernel.Page.writeString(data, start + 1, id);
		}

		return new com.minetra.dom.PageSlotText(page, slot);
	}

	/**
	 * Finds the DomLibrary that a StoredNodeRecord is connected to.
	 *
	 * @return DomLibrary object to which a StoredNodeRecord is connected.
	 */
	DomLibrary findOwner() {
		// The owner id is used as a page id, and the DomLibrary is read from slot 0 of that page.
		long id = getOwnerId();
		com.minetra.kernel.Page page = getSession().getPage(id);

		return DomLibrary.newDomLibrary(page, 0);
	}

	private static int getPrefixLength(byte[] data, int start) {
		return 0;
	}

	private static boolean isNullMarker(byte[] data, int start) {
		return false;
	}

	private boolean hasPendingOverlap() {
		return false;
	}

	private static int getTypeByteLength(byte[] data, int start) {
		return 1;
	}

	private com.minetra.dom.PageSlotText resolveReference() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		// Each slot table entry holds the record start at offset and the end two bytes before it.
		// An empty or inverted range raises MinetraException 104, naming the class, page and slot.
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// the record has been moved: follow the forward reference
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// With bit 0x40 set there is no reference to decode, so null is returned.
		if (isNullMarker(data, start) || (data[start] & 0x40) != 0) {
			return null;
		}

		int fs = start;
		// Skips the one-byte flag so that fs points at the packed reference.
		fs += getTypeByteLength(data, start);

		assert fs < end;
		// The stored value is a packed distance, which getRelDiff turns into a signed offset that
		// is added to this record's page-and-slot. For example, a record at 1000 with a diff of 3
		// points to 1003, which is then split into page and slot.
		long d = unpackLong(data, fs);
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;

		com.minetra.kernel.Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return com.minetra.dom.PageSlotText.fromPage(idpage, idslot);
	}

	/**
	 * Checks read authority, then resolves. addAllReferences uses peekReference instead, which
	 * skips the check.
	 */
	com.minetra.dom.PageSlotText getReference() {
		checkReadAuthority();
		return resolveReference();
	}

	private com.minetra.dom.PageSlotText peekReference() {
		return resolveReference();
	}

	/**
	 * Rewrites the reference field in place, growing or shrinking the record to fit the new packed
	 * length. A null value sets bit 0x40 and removes the old reference bytes.
	 */
	private void setReference(com.minetra.dom.PageSlotText value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// oldlen and fo stay 0 while no reference is stored. They are set only when packed
		// reference bytes already exist.
		int oldlen = 0;
		int fo = 0;

		if (isNullMarker(data, start) || (data[start] & 0x40) != 0) {
			if (hasPendingOverlap()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps = (data[start] == -128) ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
			}
			// The no-reference bit is cleared even if value is null. The null branch below sets it
			// again, so clearing an absent reference leaves the flag as it was and shrinks
			// nothing.
			data[start] &= ~0x40;
		} else {
			int fs = start;
			fs += getTypeByteLength(data, start);
			fo = fs;
			assert fo < end;
			// oldlen is the byte count of the packed reference now stored, so the record can be
			// resized by the difference.
			oldlen = packedLongLen(data, fo);
		}
		if (value == null) {
			int fs = start;
			data[fs] |= 0x40;
			if (oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
			return;
		}

		// The reference is stored relative to this record, and the assertion rules out a reference
		// to itself. The signed distance passes through getAbsDiff before packing.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long d = getAbsDiff(diff);

		if (fo == 0) {
			int fs = start;
			fs += getTypeByteLength(data, start);
			fo = fs;
		}
		// Resizes by the change in packed length. An old 2-byte value replaced by one needing 3
		// bytes enlarges by 1, and one needing 1 byte shrinks by 1. Equal lengths are overwritten
		// in place.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// When enlarge returns true, the page, slot and offsets are looked up again, following
			// any forward pointer. fo is then rebuilt from its saved distance to start, because
			// the earlier array and positions are not reused after that.
			if (enlarge(data, slot, fo, len - oldlen)) {
				final int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps = (data[start] == -128) ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		packLong(data, fo, d);
	}

	/**
	 * Public write path that checks write authority first. restoreReference is the unchecked path
	 * used by ValueRestorer.
	 */
	void writeReference(com.minetra.dom.PageSlotText value) {
		checkWriteAuthority();
		setReference(value);
	}

	private void restoreReference(com.minetra.dom.PageSlotText value) {
		setReference(value);
	}

	private String readStringValue() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start;
		fs += getTypeByteLength(data, start);

		// The packed reference is skipped only when bit 0x40 is clear. Otherwise the string starts
		// right after the flag byte.
		if (!isNullMarker(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}

		assert fs <= end;

		// The string runs to the end of the record, so no length prefix is stored.
		final int stringend = end;
		assert stringend <= end;

		// A zero first byte in a non-empty field marks an 8-byte big-string id. An empty field,
		// where fs equals end, falls through to decodeString with an empty range.
		if (data[fs] == 0 && stringend > fs) {
			// big string
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}

		return com.minetra.kernel.Page.decodeString(data, fs, stringend);
	}

	/**
	 * Checks read authority, then decodes. peekStringValue skips the check.
	 */
	String getId() {
		checkReadAuthority();
		return readStringValue();
	}

	private String peekStringValue() {
		return readStringValue();
	}

	private void writeStringValue(String value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Holds the old big-string id, or 0 when the old value was inline. It decides below
		// between repacking, deleting or doing nothing.
		long wasBigString = 0;

		int fs = start;
		fs += getTypeByteLength(data, start);

		if (!isNullMarker(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}

		int fo = fs;
		// The old value's length is everything from fo to the record end.
		final int stringlength = end - fo;
		final int stringstart = fo;
		int oldlen = stringlength;

		assert stringlength >= 0;
		assert stringstart <= end;

		if (data[stringstart] == 0 && stringlength > 0) {
			// big string
			assert stringlength == 8 : stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}

		// Same half-page rule as allocate: a longer value needs only the 8-byte id inside the
		// record.
		int len = com.minetra.kernel.Page.encodedLength(value);
		boolean bigString = false;
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}

		// Grows or shrinks the record by the difference. For example, an inline 10-byte value
		// replaced by a 4-byte one shrinks by 6, and any big string shrinks or grows to exactly 8
		// bytes.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				final int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps = (data[start] == -128) ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		}

		// An existing big string is repacked under its own id, so the 8 bytes in the record stay
		// as they are. A new big string gets a fresh id, which is written at fo.
		if (bigString) {
			if (wasBigString != 0) {
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			} else {
				long stringId = packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
			}
		} else {
			// Switching from big to inline deletes the outside string first. The array is then
			// requested again before the inline bytes are written.
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			com.minetra.kernel.Page.writeString(data, fo, value);
		}
	}

	/**
	 * Checks write authority, then rewrites. restoreStringValue is the unchecked path used while
	 * deserializing.
	 */
	private void setId(String value) {
		checkWriteAuthority();
		writeStringValue(value);
	}

	private void restoreStringValue(String value) {
		writeStringValue(value);
	}

	/**
	 * Parses the record the same way readStringValue does. It frees the outside string only when
	 * the id field holds a big-string id, since inline ids need no extra cleanup.
	 */
	@Override
	protected void deleteAnyBigStrings() {

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start + getTypeByteLength(data, start);

		if (!isNullMarker(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}

		final int stringstart = fs;
		final int stringlength = end - stringstart;

		assert stringstart <= end;
		if (data[stringstart] == 0 && stringlength > 0) {
			// big string
			assert stringlength == 8 : stringlength;
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
	}

	/**
	 * Flushes this page before the other session fetches the same page id, then wraps the same
	 * slot. No record bytes are copied here.
	 */
	public com.minetra.dom.PageSlotText cloneInSession(Session session) {
		com.minetra.kernel.Page origPage = getPage();
		origPage.flush();
		com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
		return fromPage(clonePage, getSlot());
	}
	
	/**
	 * Serialization step that writes the id string from position freeSlots up to the record end.
	 * For a big string it streams the outside content instead of the 8-byte id, and it then runs
	 * serializePostProcess.
	 */
	private class FieldStringWriter extends com.minetra.core.PageSlotBase {
		FieldStringWriter(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			final int len = end - freeSlots;

			assert freeSlots <= end;

			if (data[freeSlots] == 0 && len > 0) {
				// big string
				assert len == 8;
				long stringId = StoredNodeRecord.getBigStringId(data, freeSlots);
				StoredNodeRecord.serializeBigString(serializer, StoredNodeRecord.this.getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, freeSlots, len);
			}
			// Advances freeSlots to end so the whole field counts as written.
			freeSlots += len;

			StoredNodeRecord.this.serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Deserialization step that completes a record created by deserializeFields. It stores the
	 * reference, reads the string from the stream and stores it, then runs deserializePostProcess.
	 */
	private class ValueRestorer extends com.minetra.core.DeserializeStep {
		private final com.minetra.dom.PageSlotText pendingValue;
		private final byte[] flagBytes;
		private final int[] bytePos;

		ValueRestorer(com.minetra.dom.PageSlotText value, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack) {
			super(stack);
			this.pendingValue = value;
			this.flagBytes = flags;
			this.bytePos = bytePos;
		}

		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
			// The reference goes in before the string, because the string field's position depends
			// on whether packed reference bytes precede it.
			if (pendingValue != null) {
				StoredNodeRecord.this.restoreReference(pendingValue);
			}

			String value = deserializer.readString();
			StoredNodeRecord.this.restoreStringValue(value);

			StoredNodeRecord.this.deserializePostProcess(deserializer);

			return stack;
		}
	}

	/**
	 * Writes the flag byte, then pushes steps onto the stack. The string writer is always pushed,
	 * and when a reference is stored, an ObjectSerializeStep for the target is pushed on top of
	 * it.
	 */
	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();

		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);

			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;

		if (!isNullMarker(data, start)) {
			int value = data[fs];
			serializer.writeByte((byte) value);
			fs++;
		}

		if (!isNullMarker(data, start) && (data[start] & 0x40) == 0) {
			long d = unpackLong(data, fs);
			// Advances past the packed bytes using the length of the decoded value.
			fs += packedLongLen(d);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;

			com.minetra.kernel.Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			com.minetra.dom.PageSlotText value = com.minetra.dom.PageSlotText.fromPage(idpage, idslot);
			// fs is already past the reference bytes here, so the string writer starts at the id
			// string.
			stack = new FieldStringWriter(slotpage, start, end, fs, stack);
			stack = new com.minetra.core.ObjectSerializeStep(value, stack);
		} else {
			stack = new FieldStringWriter(slotpage, start, end, fs, stack);
		}

		return stack;
	}

	/**
	 * Reads the flag byte, allocates a minimal record next to the deserializer's current owner and
	 * writes the flag into it. The reference and the string are left to steps that run later.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
		final byte[] flags = new byte[1];
		final int[] bytePos = new int[1];
		byte flagByte = deserializer.readByte();
		bytePos[0] = 0;
		flags[0] = flagByte;

		Session session = deserializer.getSession();
		// The initial size is the flag byte, plus one byte when a reference follows.
		// restoreReference and restoreStringValue grow the record afterwards.
		int len = 1;
		if ((flags[bytePos[0]] & 0x40) == 0)
			len++;
		com.minetra.core.StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		com.minetra.kernel.Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		final byte[] pageBytes = page.getDataReadWrite();
		final int off = getOffset(pageBytes, slot);
		final int start = com.minetra.kernel.Page.readUnsignedShort(pageBytes, off);

		for (int i = 0; i < 1; i++) {
			pageBytes[start + 0] = flags[0];
		}

		// Binds this object to the new slot before any step runs, because the restore calls locate
		// the record through getPage and getSlot.
		setPageAndSlot(page, slot);
		if ((flags[bytePos[0]] & 0x40) == 0) {
			// A type byte of -128 means no reference is restored. Any other value builds a
			// PageSlotText with no page yet, which is passed to an ObjectDeserializeStep pushed
			// above ValueRestorer.
			final int type = deserializer.readByte();
			if (type == -128) {
				stack = new ValueRestorer(null, flags, bytePos, stack);
			} else {
				com.minetra.dom.PageSlotText value = com.minetra.dom.PageSlotText.fromPageTyped(null, 0, type);
				stack = new ValueRestorer(value, flags, bytePos, stack);
				stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
			}
		} else {
			stack = new ValueRestorer(null, flags, bytePos, stack);
		}

		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		// Collects the referenced record without the read-authority check, then delegates to
		// addNonXodObjectReferences.
		com.minetra.dom.PageSlotText object = peekReference();
		addReference(seen, objectsToProcess, object);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * The clone shares the page id and slot through cloneInSession.
	 */
	@Override
	public com.minetra.core.StoredObject cloneObjectTo(Session session) {
		return cloneInSession(session);
	}
}
