/*
 * Stores and reads a node record whose body is one flag byte followed by a string. The string sits
 * either inline as encoded text or, when its encoding exceeds half a page, as an 8-byte id of a
 * separately stored big string. Every accessor first reads the record's start and end from the two
 * unsigned shorts at the slot offset and follows a forwarding marker, if present, to the page that
 * really holds the bytes. create and deserializeFields allocate and fill new records, and
 * setStringValue resizes the field when switching between inline and big forms. serializeFields
 * writes the flag byte and then the string, the same order in which deserializeFields reads them
 * back.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base store &amp; retrieve functionality for all EditNodeOperations that store a String value.
 */
abstract class StringNode extends EditOperation {
	StringNode(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a record of 1 flag byte plus the encoded select string; e.g. with 4096-byte pages a
	 * 3000-byte encoding exceeds 2048, so only 8 bytes are reserved, to hold a big-string id.
	 */
	public static RemoveNodeOperation create(DomDocument owner, int type, String select) {

		final Session session = owner.getSession();
		int len = 1;
		final int offsetSelect = len;
		int lengthSelect = 0;
		boolean bigSelect = false;
		lengthSelect = Page.encodedLength(select);
		if (lengthSelect > session.getPageSize() / 2) {
			bigSelect = true;
			lengthSelect = 8;
		}
		len += lengthSelect;

		/*
		 * allocate space
		 */
		final long ps = allocateObject(session, owner.getPageid(), len);

		/*
		 * init the node
		 */
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The flag byte is cleared before the type's low 7 bits are OR-ed in, so its top bit stays
		// 0 and it can never read as a forwarding marker (-128 or -127).
		data[start] = 0;
		data[start] |= (type & 0x7f) << 0;
		if (bigSelect) {
			final long ownerId = owner.getPageid();
			final long stringId = packBigString(session, ownerId, select);
			// The writable buffer is taken again after packBigString, before the id is written
			// into it.
			data = page.getDataReadWrite();
			setBigStringId(data, start + offsetSelect, stringId);
		} else {
			Page.writeString(data, start + offsetSelect, select);
		}

		return new RemoveNodeOperation(page, slot);
	}

	/**
	 * Follows a forwarding marker at most once, then returns either the inline decoded text or the
	 * big string looked up by its stored id.
	 */
	private String readStringValue() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A record must span at least its flag byte; an empty or inverted range raises
		// MinetraException.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		// Because the flag is a signed byte, <= -127 matches exactly -128 and -127: -128 holds a
		// relative distance read from the following bytes and added to this object's
		// page-and-slot, while -127 uses the forwarded oid.
		if (data[start] <= -127) {
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		final int textStart = start + 1;
		final int textEnd = end;
		assert textStart <= end;
		assert textEnd <= end;
		// A zero first text byte in a non-empty field marks an 8-byte big-string id rather than
		// inline text; an empty field is decoded as inline.
		if (data[textStart] == 0 && textEnd > textStart) {
			assert textEnd - textStart == 8;
			long stringId = getBigStringId(data, textStart);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, textStart, textEnd);
	}

	/**
	 * Checks read authority first, then delegates to the unchecked reader.
	 */
	String getStringValue() {
		checkReadAuthority();
		return readStringValue();
	}

	/**
	 * Replaces the string field in place, resizing the record by the difference between the old
	 * and new encoded lengths; e.g. an old 10-byte field and a new 4-byte value shrink it by 6
	 * bytes at fieldStart.
	 */
	private void setStringValue(String value) {
		int len;

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();

		// find the real page to modify (in case of forwarding records)
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		/*
		 * get current size
		 */
		int oldLength = 0;
		int fieldStart = 0;
		long wasBigString = 0;
		int textStart = start + 1; // Absolute start position in the page data
		fieldStart = textStart;
		int stringLength = end - fieldStart; // Number of bytes in the
												// UTF-representation
		int stringStart = fieldStart;
		oldLength = stringLength;
		assert stringLength >= 0;
		assert stringStart <= end;
		// Remembers an existing big-string id so that it can be repacked or deleted below.
		if (data[stringStart] == 0 && stringLength > 0) {
			assert stringLength == 8 : stringLength;
			wasBigString = getBigStringId(data, stringStart);
		}

		/*
		 * check for enlarge or shrink
		 */
		len = Page.encodedLength(value);

		boolean bigString = false;
		// Values over half a page are stored out of line, so the field needs only 8 bytes for the
		// id.
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}

		if (len < oldLength) {
			shrinkObject(data, slot, fieldStart, oldLength - len);
		} else if (len > oldLength) {
			// When enlarge returns true, the record is located again from the slot and any
			// forwarding marker, and the field is placed at the same distance from the new record
			// start.
			if (enlarge(data, slot, fieldStart, len - oldLength)) {
				// re-find the fieldStart offsets
				int relative = fieldStart - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();

				// find the real page to modify (in case of forwarding records)
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				if (data[start] <= -127) {
					final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldStart = start + relative;
			}
		}

		/*
		 * set the value itself
		 */
		if (bigString) {
			// Big to big reuses the existing id through repackBigString and leaves the 8-byte
			// field unchanged; inline to big packs a new string and writes its id into the field.
			if (wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			else {
				long stringId = packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotPage.getDataReadWrite(), fieldStart, stringId);
			}
		} else {
			// Big to inline deletes the old stored string first, then takes the writable buffer
			// again before writing the text over the former id bytes.
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotPage.getDataReadWrite();
			}
			Page.writeString(data, fieldStart, value);
		}
	}

	private void setValue(String value) {
		setStringValue(value);
	}

	/**
	 * Frees the out-of-line string when the field holds a big-string id; inline values need no
	 * action.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		// find the real page (in case of forwarding records)
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		final int textStart = start + 1; // Absolute start position in the page data
		final int stringStart = textStart;
		final int stringLength = end - stringStart; // Number of bytes in the
													// UTF representation
		assert stringStart <= end;
		if (data[stringStart] == 0 && stringLength > 0) {
			assert stringLength == 8 : stringLength;
			final long stringId = getBigStringId(data, stringStart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RemoveNodeOperation cloneObjectTo(Session session) {
		// Flushes this page before the target session fetches the same page id, then wraps the
		// same slot there in a new RemoveNodeOperation.
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new RemoveNodeOperation(clonePage, getSlot());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		// find the real page (in case of forwarding records)
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			final long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// The flag byte is written first and the string after it, matching the order in which
		// deserializeFields reads them.
		int textStart = start;
		int flag = data[textStart];
		serializer.writeByte((byte) flag);
		textStart++; // Absolute start position in the page data

		int len = end - textStart; // Number of bytes in the UTF representation

		/*
		 * write the length of the data as it is needed by the deserializer
		 */
		assert textStart <= end;
		// A big string is written through serializeBigString from its store; otherwise the inline
		// UTF-8 bytes are copied unchanged.
		if (data[textStart] == 0 && len > 0) {
			assert len == 8;
			final long stringId = getBigStringId(data, textStart);
			serializeBigString(serializer, getSession(), stringId);
		} else {
			serializer.writeUtf8Bytes(data, textStart, len);
		}

		textStart += len;
		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// Reads the single flag byte and allocates a 1-byte record that holds only that byte;
		// setValue later grows the record to fit the string.
		int numflags = 1;
		final byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++)
			flags[i] = deserializer.readByte();

		final Session s = deserializer.getSession();

		/*
		 * Allocate space
		 */

		int len = 1;
		StoredObject owner = deserializer.currentOwner();
		final long ps = allocateObject(s, owner.getPageid(), len);

		/*
		 * init the node, copy the flags
		 */
		Page page = getPageFromPS(s, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		for (int i = 0; i < numflags; i++)
			data[start + i] = flags[i];

		// This object must point at the new record before setValue runs, because setStringValue
		// finds the field through getPage and getSlot.
		setPageAndSlot(page, slot);

		/*
		 * Read and store the rest of the data
		 */
		String value = deserializer.readString();
		this.setValue(value);
		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
