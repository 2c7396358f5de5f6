/*
 * Stores an insert-after edit operation as a variable-length record in a page slot, and reads and
 * rewrites its fields in place. The record has three parts in order. First comes a flag byte whose
 * low seven bits hold the type. Next comes a packed-int length, followed by the select string or,
 * when that string exceeds half a page, an 8-byte big-string id. Last is a packed reference to the
 * insert node, stored relative to this object, where 0 means none. Each accessor first resolves
 * the slot, follows a forwarding marker to the record's current location, then walks the fields in
 * that order, and serialization and deserialization use the same layout.
 */
package com.minetra.xupdate;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class InsertAfterStore extends Insert {

	/**
	 * Wraps an existing slot without reading it; callers must pass a slot that already holds a
	 * record in this layout.
	 */
	public static InsertAfter newInsertAfter(Page page, int slot) {
		return new InsertAfter(page, slot);
	}

	public static InsertAfter newInsertAfter(Page page, int slot,
			int type) {
		return new InsertAfter(page, slot);
	}

	/**
	 * Binds this view to a page and slot; no record bytes are read or written here.
	 */
	InsertAfterStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Allocates a new object for the owner document. A select string longer
	 * than half a page is stored as a big string.
	 */
	public static InsertAfter createInsertAfter(DomDocument owner,
			int Type, String Select) {
		Session session = owner.getSession();
		// len counts record bytes; byte 0 is the flag byte, so the select field always starts at
		// offset 1.
		int len = 1, offsetSelect = len, lengthSelect = 0;
		boolean bigSelect = false;
		int offsetlengthSelect = len;
		lengthSelect = Page.encodedLength(Select);
		// Long selects go out of line, e.g. with a 4096-byte page the limit is 2048, so a
		// 3000-byte encoding is stored as an 8-byte big-string id and lengthSelect becomes 8.
		if (lengthSelect > session.getPageSize() / 2) {
			bigSelect = true;
			lengthSelect = 8;
		}
		// The packed length prefix comes before the string bytes and its width depends on the
		// value stored, so it is sized only after lengthSelect is final.
		len += packedIntLen(lengthSelect);
		offsetSelect = len;
		len += lengthSelect;
		int offsetInsertNode = len;
		// One byte is reserved for the insert-node reference; setInsertNode resizes the record
		// later if the packed value needs more.
		len++;
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot table entry at offset gives the record start, and the entry two bytes before it
		// gives the end.
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// Masking with 127 keeps the flag byte non-negative, so it can never match the forwarding
		// markers -128 or -127 tested by the readers. For example, type 3 stores 3 and type 200
		// stores 72.
		data[start] |= ((Type) & 127) << 0;
		packInt(data, start + offsetlengthSelect, lengthSelect);
		if (bigSelect) {
			long ownerId = owner.getPageid();
			long stringId = packBigString(session, ownerId, Select);
			// The writable array is fetched again after packBigString, so the id is written into
			// the page's current buffer.
			data = page.getDataReadWrite();
			setBigStringId(data, start + offsetSelect, stringId);
		} else
			Page.writeString(data, start + offsetSelect, Select);
		return new InsertAfter(page, slot);
	}

	DomDocument getOwnerObject() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		// The owner document is taken to live in slot 0 of the owner's page.
		return DomDocument.newDomDocument(page, 0);
	}

	private String getSelectPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An end at or before start means the slot holds no bytes, which is reported as
		// OBJECT_DEAD with the class name and page and slot.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		// Flag bytes -128 and -127 mark a forwarded record. With -128, the target is this object's
		// page-and-slot plus a packed relative offset stored right after the marker. With -127,
		// the target comes from getForwardedOid. All later reads use the target slot.
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int pos = start;
		// Skips the flag byte to reach the select length prefix.
		++pos;
		assert (pos < end);
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert (pos <= end);
		assert (stringend <= end);
		// A non-empty field whose first byte is 0 is read as an 8-byte big-string id. An empty
		// field, where stringend equals pos, always takes the inline decode below.
		if (data[pos] == 0 && stringend > pos) {
			assert (stringend - pos == 8);
			long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, pos, stringend);
	}

	@Override
	String getSelect() {
		// The public getter checks read authority; the Unprotected variant skips the check for
		// internal callers such as deserialization and reference collection.
		checkReadAuthority();
		return getSelectPrivate();
	}

	private String getSelectUnprotected() {
		return getSelectPrivate();
	}

	private void setSelectPrivate(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int oldlen = 0, fieldPos = 0;
		long wasBigString = 0;
		int pos = start;
		++pos;
		fieldPos = pos;
		assert (fieldPos < end);
		int stringlength = unpackInt(data, fieldPos);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = fieldPos + stringlengthlength;
		// oldlen covers both the prefix and the string bytes, because the whole field is what gets
		// resized.
		oldlen = stringlengthlength + stringlength;
		assert (stringlength >= 0);
		assert (stringstart <= end);
		// Remembers an existing big-string id so it can be reused or freed once the new value's
		// storage form is known.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : ("" + stringlength);
			wasBigString = getBigStringId(data, stringstart);
		}
		int len = Page.encodedLength(value);
		boolean bigString = false;
		// Uses the same half-page limit as createInsertAfter, so a value is stored the same way
		// whether it was set at creation or later.
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}
		int stringlength1 = len;
		int stringlengthlength1 = packedIntLen(stringlength1);
		len += stringlengthlength1;
		// Only the size difference is moved at fieldPos. For example, if both prefixes take one
		// byte, replacing a 5-byte select with a 20-byte one gives oldlen 6 and len 21, so the
		// record is enlarged by 15.
		if (len < oldlen)
			shrinkObject(data, slot, fieldPos, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
						+ getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = (data[start] == -128) ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
			fieldPos = start + relative;
		}
		packInt(data, fieldPos, stringlength1);
		fieldPos += stringlengthlength1;
		if (bigString) {
			// When old and new are both big, the field size is unchanged at 8. The id already in
			// place is kept and only the string behind it is rewritten.
			if (wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString,
						value);
			else {
				// When the value newly becomes big, a new big string is allocated under the owner
				// and its id is written after the prefix.
				long stringId = packBigString(getSession(), getOwnerId(),
						value);
				setBigStringId(slotpage.getDataReadWrite(), fieldPos,
						stringId);
			}
		} else {
			// Going from big to inline frees the old big string first. The writable array is then
			// re-fetched before the string is written.
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, fieldPos, value);
		}
	}

	@Override
	void setSelect(String value) {
		checkWriteAuthority();
		setSelectPrivate(value);
	}

	private void setSelectUnprotected(String value) {
		setSelectPrivate(value);
	}

	private DomNode getInsertNodePrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int pos = start;
		++pos;
		// Skips the select field using its prefix width plus its stored length, which is 8 for a
		// big string.
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert (pos < end);
		long packed = unpackLong(data, pos);
		// A stored 0 means no insert node has been set.
		if (packed == 0)
			return null;
		long diff = getRelDiff(packed);
		// The stored value is a distance, so the target is rebuilt by adding it to this object's
		// own page-and-slot.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	@Override
	DomNode getInsertNode() {
		checkReadAuthority();
		return getInsertNodePrivate();
	}

	private DomNode getInsertNodeUnprotected() {
		return getInsertNodePrivate();
	}

	private void setInsertNodePrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int oldlen = 0, fieldPos = 0;
		int pos = start;
		++pos;
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		fieldPos = pos;
		assert (fieldPos < end);
		// oldlen is the width of the reference currently stored, not of the new one.
		oldlen = packedLongLen(data, fieldPos);
		long packed;
		if (value == null) {
			packed = 0;
		} else {
			// The node is stored as its distance from this object. A distance of 0 cannot be told
			// apart from the null marker, hence the assertion.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert (diff != 0) : ("" + diff);
			packed = getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		// Resizes exactly as setSelectPrivate does, including re-resolving the record if enlarge
		// moves it.
		if (len < oldlen)
			shrinkObject(data, slot, fieldPos, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
			int relative = fieldPos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
						+ getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = (data[start] == -128) ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, packed);
	}

	void setInsertNode(DomNode value) {
		checkWriteAuthority();
		setInsertNodePrivate(value);
	}

	private void setInsertNodeUnprotected(DomNode value) {
		setInsertNodePrivate(value);
	}

	/**
	 * Deletes the big string that may be attached to this object.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		// Uses the same layout and big-string test as getSelectPrivate, so only an out-of-line
		// select is freed.
		int pos = start + 1, stringstart = pos;
		assert (pos < end);
		int stringlength = unpackInt(data, pos);
		stringstart += packedIntLen(stringlength);
		assert (stringstart <= end);
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : ("" + stringlength);
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
	}

	@Override
	public InsertAfter cloneObjectTo(Session session) {
		Page origPage = getPage();
		// The page is flushed before the target session loads the same page id and slot.
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new InsertAfter(clonePage, getSlot());
	}

	@Override
	protected SerialFrame serializeFields(
			DataStreamWriter serializer, SerialFrame stack
		)
				throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ("" + slot);
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}
		int pos = start;
		// The flag byte is written unchanged, so deserializeFields can copy it straight back into
		// the new record.
		int value = data[pos];
		serializer.writeByte((byte) value);
		++pos;
		assert (pos < end);
		int len = unpackInt(data, pos);
		pos += packedIntLen(len);
		assert (pos <= end);
		// A big select is streamed from its big string, while an inline one is written as its
		// stored bytes.
		if (data[pos] == 0 && len > 0) {
			assert (len == 8);
			long stringId = getBigStringId(data, pos);
			serializeBigString(serializer, getSession(), stringId);
		} else
			serializer.writeUtf8Bytes(data, pos, len);
		// Advancing by len skips either the inline string or the 8-byte id, landing on the
		// insert-node reference.
		pos += len;
		long packed = unpackLong(data, pos);
		pos += packedLongLen(packed);
		DomNode node;
		if (packed == 0)
			node = null;
		else {
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			node = DomNode.newDomNode(idpage, idslot);
		}
		// The continuation is pushed first and the insert-node step on top of it. The node is
		// therefore handled before the continuation's post-processing, and a null node is still
		// handed to ObjectSerializeStep.
		stack = new SerializerContinuationInsertNode(slotpage, start,
				end, pos, stack);
		stack = new ObjectSerializeStep(node, stack);
		return stack;
	}

	private class SerializerContinuationInsertNode extends
			FieldSerializerContinuation {
		SerializerContinuationInsertNode(Page slotpage, int start,
				int end, int pos, SerialFrame next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer,
				SerialFrame stack) throws IOException {
			slotpage.getDataReadOnly();
			// Runs post-processing only after the insert node's step has been consumed.
			InsertAfterStore.this.serializePostProcess(serializer);
			return stack;
		}
	}

	@Override
	protected DeserializeStep deserializeFields(
			final Deserializer deserializer,
			DeserializeStep stack
		)
				throws IOException {
		// Exactly one flag byte is read, matching the single byte serializeFields writes.
		int numflags = 1;
		final byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++)
			flags[i] = deserializer.readByte();
		Session session = deserializer.getSession();
		// Three bytes are allocated: the flag byte, one byte for the select length prefix and one
		// for the insert-node reference. The setters below enlarge the record as needed.
		int len = 1;
		++len;
		++len;
		StoredObject owner = deserializer.currentOwner();
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; i++)
			data[start + i] = flags[i];
		// The new slot must be bound before the setters run, because they find the record through
		// getPage and getSlot.
		setPageAndSlot(page, slot);
		String value = deserializer.readString();
		// Uses the unprotected setter, so no write-authority check is made while restoring.
		setSelectUnprotected(value);
		int type = deserializer.readByte();
		// A type byte of -128 is taken as no insert node, so the reference field is left as
		// allocated.
		if (type == -128)
			stack = new DeserializerContinuationInsertNode(null, flags,
					stack);
		else {
			// An unbound node of the read type is created. ObjectDeserializeStep fills it first,
			// because it sits on top of the continuation, and the continuation then stores the
			// reference.
			DomNode node = DomNode.newDomNode(null, 0, type);
			stack = new DeserializerContinuationInsertNode(node, flags,
					stack);
			stack = new ObjectDeserializeStep(node, stack);
		}
		return stack;
	}

	private class DeserializerContinuationInsertNode extends
			DeserializeStep {
		private final DomNode value;
		private final byte[] flags;

		DeserializerContinuationInsertNode(DomNode value, byte[] flags,
				DeserializeStep stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep execute(
				Deserializer deserializer, DeserializeStep stack
			)
				throws IOException {
			DomNode value = this.value;
			// The reference is written only once the node has been deserialized and has a page and
			// slot to point at.
			if (value != null)
				InsertAfterStore.this.setInsertNodeUnprotected(value);
			InsertAfterStore.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	@Override
	public void addAllReferences(
			Set<Long> seen, Collection<StoredObject> objectsToProcess
		) {
		// Reads without an authority check, so reference collection works regardless of the
		// caller's rights.
		DomNode object = getInsertNodeUnprotected();
		addReference(seen, objectsToProcess, object);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
