/*
 * Stores a record made of a type byte, a string and a reference to one DomNode in a slotted page,
 * and reads, rewrites, serializes and deserializes it in place. The methods that read or change
 * fields first find the record through the slot directory and, when its first byte is a forward
 * marker (-128 or -127), follow it to the record's current location. The string is kept inline
 * unless its encoded length exceeds half the page size; in that case an 8-byte big-string id takes
 * its place. The node reference is a packed difference from this object's own page-and-slot id,
 * with 0 meaning no node.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * This is the base class for the nodes that store a Type (byte), a Value (String) and a DomNode.
 */
abstract class ValueNodeObject extends StoredObject
{
	ValueNodeObject(com.minetra.kernel.Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Create a new ValueNodeObject with the given stringValue.
	 * 
	 * @param document owning document
	 * @param Type the type
	 * @param Select the stringValue
	 * 
	 */
	public static ObjectRef create(DomDocument document, int Type, String Select)
	{
		Session session = document.getSession();
		// len counts the record's bytes; byte 0 holds the type, so the string's length prefix
		// starts at offset 1.
		int len = 1;
		int offsetSelect = len;
		int lengthSelect = 0;
		boolean bigSelect = false;
		int offsetlengthSelect = len;
		lengthSelect = Page.encodedLength(Select);
		// With a page size of 4096, an encoded length of 2048 stays inline while 2049 is moved out
		// to a big string.
		if (lengthSelect > session.getPageSize() / 2)
		{
			bigSelect = true;
			// Only an 8-byte big-string id is kept in the page, so the length prefix records 8
			// rather than the real string length.
			lengthSelect = 8;
		}
		len += packedIntLen(lengthSelect);
		offsetSelect = len;
		len += lengthSelect;
		// One more byte is reserved for the node reference; setNode later resizes that field
		// through writeNode to whatever packed length the reference needs.
		int offsetInsertNode = len++;
		long ps = allocateObject(session, document.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		bytes[start] = 0;
		// Masking to 7 bits keeps the type byte non-negative, so it can never be read as the -128
		// or -127 forward markers that the readers test for.
		bytes[start] |= (Type & 0x7F) << 0;
		packInt(bytes, start + offsetlengthSelect, lengthSelect);
		if (bigSelect)
		{
			long ownerId = document.getPageid();
			long stringId = packBigString(session, ownerId, Select);
			// The data array is fetched again after packBigString, so the id is written into the
			// page's current array rather than the one taken before the big-string allocation.
			bytes = page.getDataReadWrite();
			setBigStringId(bytes, start + offsetSelect, stringId);
		}
		else
		{
			Page.writeString(bytes, start + offsetSelect, Select);
		}

		// The reference addresses the new record by page and slot.
		return new ObjectRef(page, slot);
	}

	/**
	 * Read the value level.
	 */
	private String readValue()
	{
		checkInterrupt();

		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		// The slot entry holds the record's start; the short just before it holds the end, and the
		// range from start to end is the record body.
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An empty or inverted range means the slot does not hold a live record, which is reported
		// as error 104 with the class name, page id and slot.
		if (end <= start)
		{
			// Something is wrong
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A first byte of -128 or -127 marks a forwarded record. With -128 the target is a packed
		// relative difference from this object's id; with -127 it comes from getForwardedOid.
		if (bytes[start] <= -127)
		{
			// Second level: value
			long refps;
			if (bytes[start] == -128)
			{
				long diff = unpackLong(bytes, start + 1);
				refps = getPageAndSlot() + getRelDiff(diff);
			}
			else
			{
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int pos = start;
		// Skips the type byte so that pos points at the packed string length.
		pos++;
		assert pos < end;
		int stringlength = unpackInt(bytes, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		// A zero first byte with a nonzero length marks an 8-byte big-string id instead of inline
		// text; a length of 0 always takes the inline branch and decodes to an empty string.
		if (bytes[pos] == 0 && stringend > pos)
		{
			assert stringend - pos == 8;
			long stringId = getBigStringId(bytes, pos);
			return unpackBigString(getSession(), stringId);
		}
		else
		{
			return Page.decodeString(bytes, pos, stringend);
		}
	}

	/**
	 * Get the string value of this node.
	 * 
	 * @return the string
	 */
	String getString()
	{
		checkReadAuthority();

		return readValue();
	}

	/**
	 * Write the string value of this node.
	 * 
	 * @param value the string to write
	 */
	private void writeString(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			// Something is wrong
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			// Second level: value
			long refps;
			if (bytes[start] == -128)
			{
				long diff = unpackLong(bytes, start + 1);
				refps = getPageAndSlot() + getRelDiff(diff);
			}
			else
			{
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// The old field size is the packed length prefix plus its content, so a 10-byte inline
		// string gives oldlen = packedIntLen(10) + 10.
		int oldlen = 0;
		int valuePos = 0;
		int pos = start;
		int stringstart, stringlength;
		int stringlengthlength;
		long wasBigString = 0;
		pos++;
		valuePos = pos;
		assert valuePos < end;
		stringlength = unpackInt(bytes, valuePos);
		stringlengthlength = packedIntLen(stringlength);
		stringstart = valuePos + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// The old big-string id is kept so it can be reused, replaced or deleted, depending on
		// where the new value is stored.
		if (bytes[stringstart] == 0 && stringlength > 0)
		{
			assert stringlength == 8 : stringlength;
			wasBigString = getBigStringId(bytes, stringstart);
		}
		int len = Page.encodedLength(value);
		boolean bigString = false;
		if (len > getPageSize() / 2)
		{
			bigString = true;
			len = 8;
		}
		int newStringLength = len;
		int newStringLengthLength = packedIntLen(newStringLength);
		len += newStringLengthLength;
		// The record is resized at valuePos by the difference. A big string replacing a big string
		// gives len == oldlen, since both store 8 under the same prefix, so nothing moves.
		if (len < oldlen)
		{
			shrinkObject(bytes, slot, valuePos, oldlen - len);
		}
		else if (len > oldlen)
		{
			// A true result from enlarge means the record may have moved or been forwarded, so the
			// page, slot and bounds are looked up again from scratch.
			if (enlarge(bytes, slot, valuePos, len - oldlen))
			{
				// Find position again because we enlarged ...
				int relative = valuePos - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
				{
					// Something is wrong
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127)
				{
					// Second level: value
					long refps;
					if (bytes[start] == -128)
					{
						long diff = unpackLong(bytes, start + 1);
						refps = getPageAndSlot() + getRelDiff(diff);
					}
					else
					{
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				// The field's offset within the record body is unchanged by the move, so it is
				// reapplied to the new start.
				valuePos = start + relative;
			}
		}
		packInt(bytes, valuePos, newStringLength);
		valuePos += newStringLengthLength;
		if (bigString)
		{
			if (wasBigString != 0)
			{
				// The stored id is already in place and unchanged, so only the big string's
				// content is replaced.
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			}
			else
			{
				long stringId = packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
			}
		}
		else
		{
			if (wasBigString != 0)
			{
				// Going from a big string to an inline one frees the old big string first, then
				// fetches the data array again before writing inline.
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				bytes = slotpage.getDataReadWrite();
			}
			Page.writeString(bytes, valuePos, value);
		}
	}

	/**
	 * Writes the string value of this node.
	 * 
	 * @param value the string to write
	 */
	private void setString(String value)
	{
		// Skips the write-authority check; deserializeFields uses it to fill a freshly allocated
		// record.
		writeString(value);
	}

	private DomNode readNode()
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
			// Something is wrong
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			// Second level: value
			long refps;
			if (bytes[start] == -128)
			{
				long diff = unpackLong(bytes, start + 1);
				refps = getPageAndSlot() + getRelDiff(diff);
			}
			else
			{
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos++;
		// Steps over the type byte and the whole string field, meaning the length prefix plus its
		// content, which is 8 bytes for a big-string id.
		pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		assert pos < end;
		long packedRef = unpackLong(bytes, pos);
		// A stored 0 means no node is attached.
		if (packedRef == 0)
		{
			return null;
		}
		long diff = getRelDiff(packedRef);
		// The difference is added to this object's own id, the same base writeNode subtracts, so
		// the value stays valid when the record itself is forwarded.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Returns the DomNode for this ValueNodeObject.
	 * 
	 * @return child node
	 */
	@Override
	DomNode getNode()
	{
		checkReadAuthority();

		return readNode();
	}

	/*
	 * Returns the DomNode for this ValueNodeObject without checking read authority.
	 */
	private DomNode readNodeRaw()
	{
		return readNode();
	}

	private void writeNode(DomNode child)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			// Something is wrong
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			// Second level: value
			long refps;
			if (bytes[start] == -128)
			{
				long diff = unpackLong(bytes, start + 1);
				refps = getPageAndSlot() + getRelDiff(diff);
			}
			else
			{
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		int pos = start;
		pos++;
		pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		valuePos = pos;
		assert valuePos < end;
		// The current size of the reference field is read from its existing encoding, so it can be
		// resized to fit the new value.
		oldlen = packedLongLen(bytes, valuePos);
		long packedRef;
		if (child == null)
		{
			packedRef = 0L;
		}
		else
		{
			long diff = child.getPageAndSlot() - getPageAndSlot();
			// A zero difference would mean the node refers to itself, which the assertion rules
			// out.
			assert diff != 0 : diff;
			packedRef = getAbsDiff(diff);
		}
		int len = packedLongLen(packedRef);
		// The reference is always the last field, so shrinking or enlarging it moves no later
		// field.
		if (len < oldlen)
		{
			shrinkObject(bytes, slot, valuePos, oldlen - len);
		}
		else if (len > oldlen)
		{
			if (enlarge(bytes, slot, valuePos, len - oldlen))
			{
				// Find position again because we enlarged ...
				int relative = valuePos - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
				{
					// Something is wrong
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127)
				{
					// Second level: value
					long refps;
					if (bytes[start] == -128)
					{
						long diff = unpackLong(bytes, start + 1);
						refps = getPageAndSlot() + getRelDiff(diff);
					}
					else
					{
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				valuePos = start + relative;
			}
		}
		packLong(bytes, valuePos, packedRef);
	}

	/**
	 * Set the DomNode reference of this ValueNodeObject.
	 * 
	 * @param child the DomNode to set as reference.
	 */
	void setNode(DomNode child)
	{
		// Checks write authority before any bytes are touched; writeNodeRaw is the unchecked path
		// used while deserializing.
		checkWriteAuthority();

		writeNode(child);
	}

	/*
	 * Set the DomNode reference of this ValueNodeObject without checking write authority.
	 */
	private void writeNodeRaw(DomNode child)
	{
		writeNode(child);
	}

	@Override
	protected void deleteAnyBigStrings()
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			// Something is wrong
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			// Second level: value
			long refps;
			if (bytes[start] == -128)
			{
				long diff = unpackLong(bytes, start + 1);
				refps = getPageAndSlot() + getRelDiff(diff);
			}
			else
			{
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int pos = start;
		int stringstart, stringlength;
		pos++;
		stringstart = pos;
		assert pos < end;
		stringlength = unpackInt(bytes, pos);
		stringstart += packedIntLen(stringlength);
		assert stringstart <= end;
		// Only the string field can own a big string, so the node reference is not examined here.
		if (bytes[stringstart] == 0 && stringlength > 0)
		{
			assert stringlength == 8 : stringlength;
			long stringId = getBigStringId(bytes, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
	}

	@Override
	public ObjectRef cloneObjectTo(Session newSession)
	{
		Page origPage = this.getPage();
		// The page is flushed before newSession fetches the same page id, so the clone is read
		// from the flushed page; the slot number is reused unchanged.
		origPage.flush();
		Page clonePage = newSession.getPage(origPage.getPageId());
		return new ObjectRef(clonePage, this.getSlot());
	}

	@Override
	protected com.minetra.core.WriteTask serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
		{
			// Something is wrong
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127)
		{
			// Second level: value
			long refps;
			if (bytes[start] == -128)
			{
				long diff = unpackLong(bytes, start + 1);
				refps = getPageAndSlot() + getRelDiff(diff);
			}
			else
			{
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int pos = start;
		int value;

		// The raw type byte is written first, and deserializeFields reads it back as its single
		// flag byte.
		value = bytes[pos];
		serializer.writeByte((byte) value);
		pos++;
		assert pos < end;

		int len = unpackInt(bytes, pos);
		pos += packedIntLen(len);
		assert pos <= end;
		// Big strings are streamed from their separate storage; inline strings are copied as their
		// stored UTF-8 bytes.
		if (bytes[pos] == 0 && len > 0)
		{
			assert len == 8;
			long stringId = getBigStringId(bytes, pos);
			serializeBigString(serializer, getSession(), stringId);
		}
		else
		{
			serializer.writeUtf8Bytes(bytes, pos, len);
		}
		// The big-string branch also advances by len (8), because the page holds only the id.
		pos += len;

		long packedRef = unpackLong(bytes, pos);
		pos += packedLongLen(packedRef);
		DomNode childNode;
		if (packedRef == 0)
		{
			childNode = null;
		}
		else
		{
			long diff = getRelDiff(packedRef);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			childNode = DomNode.newDomNode(idpage, idslot);
		}
		// Push the post-processing step, then the child node
		stack = new SerializeStep(slotpage, start, end, pos, stack);
		stack = new com.minetra.core.SerializeObjectStep(childNode, stack);
		return stack;
	}

	/**
	 * Deferred step that runs the object's serialize post-processing once the child node has been
	 * written.
	 */
	private class SerializeStep extends com.minetra.core.SlotPageStep
	{
		SerializeStep(Page slotPage, int start, int end, int pos, com.minetra.core.WriteTask next)
		{
			super(slotPage, start, end, pos, next);
		}

		@Override
		protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException
		{
			slotPage.getDataReadOnly();

			// Calls the enclosing object's hook, not one on the step itself.
			ValueNodeObject.this.serializePostProcess(serializer);

			return stack;
		}
	}

	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
			throws IOException
	{
		// One flag byte comes first, and it is copied unchanged into the record's first byte.
		int numflags = 1;
		byte[] flags;
		flags = new byte[numflags];
		for (int i = 0; i < numflags; i++)
		{
			flags[i] = deserializer.readByte();
		}

		Session session = deserializer.getSession();

		// Allocate room:
		int len = 0;
		// The minimal record has one byte for the type, one for the string field and one for the
		// node reference; setString and writeNodeRaw then enlarge the fields to their real sizes.
		len++; // Type
		len++; // selectValue
		len++; // value
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] pageBytes = page.getDataReadWrite();
		int offset = getOffset(pageBytes, slot);
		int start = Page.readUnsignedShort(pageBytes, offset);

		// Write contents
		for (int i = 0; i < numflags; i++)
		{
			pageBytes[start + i] = flags[i];
		}

		// This object must be bound to the new page and slot before setString, because writeString
		// finds the record through getPage and getSlot.
		setPageAndSlot(page, slot);

		String value = deserializer.readString();
		setString(value);

		// Create child node or record to insert child:
		int type = deserializer.readByte();
		// A type byte of -128 means no child follows in the stream, so only the post-processing
		// step is pushed.
		if (type == -128)
		{
			stack = new NodeDeserializeStep(null, flags, stack);
		}
		else
		{
			// The child is created without a page. Its read step is pushed above
			// NodeDeserializeStep, so it is read before the reference to it is stored.
			DomNode childNode = DomNode.newDomNode(null, 0, type);
			stack = new NodeDeserializeStep(childNode, flags, stack);
			// read next/child:
			stack = new com.minetra.core.DeserializeObjectStep(childNode, stack);
		}
		return stack;
	}

	/**
	 * Completes deserialization once any child has been read: stores the child reference and then
	 * runs the object's deserialize post-processing.
	 */
	private class NodeDeserializeStep extends com.minetra.core.DeserializeStep
	{
		private final DomNode value;
		private final byte[] flags;

		NodeDeserializeStep(DomNode value, byte[] flags, com.minetra.core.DeserializeStep stack)
		{
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		@Override
		protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException
		{

			// With no child, the reference field is left as allocated.
			if (value != null)
			{
				ValueNodeObject.this.writeNodeRaw(value);
			}

			ValueNodeObject.this.deserializePostProcess(deserializer);

			return stack;
		}
	}

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
		// Add the single reference
    	DomNode object = readNodeRaw();
    	addReference(seen, objectsToProcess, object);
    	addNonXodObjectReferences(seen, objectsToProcess);
    }

}
