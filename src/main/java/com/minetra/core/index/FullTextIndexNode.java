/*
 * Stores a persistent record in a page slot with two fields: an integer of full-text options and
 * an analyzer class name that may be null. The slot holds two header bytes, then the options as a
 * packed int, then the name bytes up to the slot end; bit 0x40 of the first header byte marks a
 * null name. A name longer than half a page is stored out of line, and the slot keeps an 8-byte id
 * in its place. Each accessor finds the slot, follows a forward reference if the record has moved,
 * and reads or resizes the field in place. Serialization writes the header bytes, the packed int
 * and the name, and deserialization rebuilds the slot from a minimal allocation through the
 * setters.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class FullTextIndexNode extends StoredObject
{

	FullTextIndexNode(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing slot as it is; nothing in the slot is read or checked here.
	 */
	public static PageSlotNode forPage(Page page, int slot) {
		return new PageSlotNode(page, slot);
	}

	public static PageSlotNode forPageWithType(Page page, int slot, int type) {
		return new PageSlotNode(page, slot);
	}

	/**
	 * The slot length is 2 header bytes, plus the packed length of the options, plus the encoded
	 * name length, or 8 for a big name, or 0 for a null name. For example, with a 4096-byte page a
	 * name encoding to 3000 bytes is more than 2048, so it takes 8 bytes and goes out of line.
	 */
	public static PageSlotNode create(StoredObject owner, int fullTextOptions, String analyzerClassName) {
		Session session = owner.getSession();
		int len = 2;
		int offsetFullTextOptions = len;
		len += packedIntLen(fullTextOptions);
		int offsetAnalyzerClassName = len;
		int lengthAnalyzerClassName = 0;
		boolean bigAnalyzerClassName = false;
		if (analyzerClassName != null)
		{
			lengthAnalyzerClassName = Page.encodedLength(analyzerClassName);
			// Strings longer than half a page are stored separately and referenced by an 8-byte id
			if (lengthAnalyzerClassName > session.getPageSize() / 2)
			{
				bigAnalyzerClassName = true;
				lengthAnalyzerClassName = 8;
			}
			len += lengthAnalyzerClassName;
		}
		// Returns page and slot packed into one long, which the next two calls split apart.
		long packedSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, packedSlot);
		int slot = getSlotFromPS(packedSlot);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		// In the slot directory, the entry at offset holds the record start and the entry at
		// offset - 2 holds its end.
		int start = Page.readUnsignedShort(bytes, offset);
		bytes[start] = 63;
		bytes[start + 1] = -1;
		// The options always begin right after the two header bytes, which is why
		// offsetFullTextOptions is 2.
		packInt(bytes, start + offsetFullTextOptions, fullTextOptions);
		// Flag 0x40 in the first header byte marks a null analyzer class name
		if (analyzerClassName == null)
			bytes[start] |= 64;
		else
		if (bigAnalyzerClassName)
		{
			long ownerId = owner.getPageid();
			long stringId = packBigString(session, ownerId, analyzerClassName);
			// The writable array is fetched again after packBigString, before the 8-byte id is
			// stored where the name would go.
			bytes = page.getDataReadWrite();
			setBigStringId(bytes, start + offsetAnalyzerClassName, stringId);
		} else
		{
			Page.writeString(bytes, start + offsetAnalyzerClassName, analyzerClassName);
		}
		return new PageSlotNode(page, slot);
	}

	/**
	 * Resolves the record and decodes the packed int at start + 2; checkInterrupt runs first, so a
	 * long scan can be interrupted.
	 */
	private int readFullTextOptions() {
		checkInterrupt();
		Page slotpage = getPage();
		byte bytes[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An empty slot (end <= start) means the object has been deleted, so access fails with
		// OBJECT_DEAD instead of reading stale bytes.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// The object may have been moved; follow the forward reference
		if (bytes[start] <= -127)
		{
			// A first byte of -127 or -128 is a forward marker. With -128, the long after it is a
			// relative difference added to this object's packed page and slot; with -127,
			// getForwardedOid supplies the target.
			long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		fieldStart += 2;
		assert fieldStart < end;
		return unpackInt(bytes, fieldStart);
	}

	/**
	 * Callers outside this class go through the read-authority check; the private reader skips it.
	 */
	int getFullTextOptions() {
		checkReadAuthority();
		return readFullTextOptions();
	}

	/**
	 * Compares the byte length of the old packed value with that of the new one and resizes the
	 * slot at the field before writing, so the name bytes after it stay contiguous.
	 */
	private void writeFullTextOptions(int value) {
		Page slotpage = getPage();
		byte bytes[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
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
		int fieldOffset = 0;
		int fieldStart = start;
		fieldStart += 2;
		fieldOffset = fieldStart;
		assert fieldOffset < end;
		oldlen = packedIntLen(bytes, fieldOffset);
		int len = packedIntLen(value);
		// For example, if the old value packed into 3 bytes and the new one needs 1, two bytes are
		// removed at fieldOffset.
		if (len < oldlen)
			shrinkObject(bytes, slot, fieldOffset, oldlen - len);
		else
		if (len > oldlen && enlarge(bytes, slot, fieldOffset, len - oldlen))
		{
			// Enlarging may have relocated the object; locate it again
			int relative = fieldOffset - start;
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (bytes[start] <= -127)
			{
				long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			fieldOffset = start + relative;
		}
		packInt(bytes, fieldOffset, value);
	}

	/**
	 * A private wrapper used by deserializeFields to fill in the options after allocation.
	 */
	private void setFullTextOptions(int value) {
		writeFullTextOptions(value);
	}

	/**
	 * Returns null when the 0x40 flag is set. Otherwise the name runs from just after the packed
	 * int to the slot end, and a first byte of 0 with a non-empty tail marks an 8-byte big-string
	 * id.
	 */
	private String readAnalyzerClassName() {
		checkInterrupt();
		Page slotpage = getPage();
		byte bytes[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if ((bytes[start] & 0x40) != 0)
			return null;
		int fieldStart = start;
		fieldStart += 2;
		fieldStart += packedIntLen(bytes, fieldStart);
		int stringend = end;
		assert fieldStart <= end;
		assert stringend <= end;
		// An empty tail skips the big-string branch and goes straight to decodeString with an
		// empty range.
		if (bytes[fieldStart] == 0 && stringend > fieldStart)
		{
			assert stringend - fieldStart == 8;
			long stringId = getBigStringId(bytes, fieldStart);
			return unpackBigString(getSession(), stringId);
		} else
		{
			return Page.decodeString(bytes, fieldStart, stringend);
		}
	}

	String getAnalyzerClassName() {
		checkReadAuthority();
		return readAnalyzerClassName();
	}

	/**
	 * Works in three steps: measure the old name and note any big-string id, resize the slot for
	 * the new encoding, then write inline bytes or create, reuse or delete the out-of-line string.
	 */
	private void writeAnalyzerClassName(String value) {
		Page slotpage = getPage();
		byte bytes[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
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
		int fieldOffset = 0;
		long wasBigString = 0L;
		// -65 is ~0x40, so this clears only the null flag. oldlen stays 0 because a null name
		// occupies no bytes.
		if ((bytes[start] & 0x40) != 0)
			bytes[start] &= -65;
		else
		{
			int fieldStart = start;
			fieldStart += 2;
			fieldStart += packedIntLen(bytes, fieldStart);
			fieldOffset = fieldStart;
			int stringlength = end - fieldOffset;
			int stringstart = fieldOffset;
			oldlen = stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(bytes, stringstart);
			}
		}
		if (value == null)
		{
			bytes[start] |= 64;
			// Setting null removes every old name byte, including an 8-byte big-string id.
			if (oldlen != 0)
				shrinkObject(bytes, slot, fieldOffset, oldlen);
		} else
		{
			// A fieldOffset of 0 means the old value was null, so the name position after the
			// packed int is computed here.
			if (fieldOffset == 0)
			{
				int fieldStart = start;
				fieldStart += 2;
				fieldStart += packedIntLen(bytes, fieldStart);
				fieldOffset = fieldStart;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			// This is the same half-page threshold as in create, so a name of a given length is
			// always stored the same way.
			if (len > getPageSize() / 2)
			{
				bigString = true;
				len = 8;
			}
			if (len < oldlen)
				shrinkObject(bytes, slot, fieldOffset, oldlen - len);
			else
			if (len > oldlen && enlarge(bytes, slot, fieldOffset, len - oldlen))
			{
				int relative = fieldOffset - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (bytes[start] <= -127)
				{
					long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
			// An existing out-of-line string is rewritten under its old id, so the 8 id bytes in
			// the slot stay unchanged; otherwise a new id is stored.
			if (bigString)
				if (wasBigString != 0L)
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else
				{
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
				}
			else
			{
				// Going from a big name to an inline one frees the out-of-line string, then
				// fetches the array again before writing.
				if (wasBigString != 0L)
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataReadWrite();
				}
				Page.writeString(bytes, fieldOffset, value);
			}
		}
	}

	private void setAnalyzerClassName(String value) {
		writeAnalyzerClassName(value);
	}

	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte bytes[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start + 2;
		fieldStart += packedIntLen(bytes, fieldStart);
		if ((bytes[start] & 0x40) == 0)
		{
			int stringstart = fieldStart;
			int stringlength = end - stringstart;
			assert stringstart <= end;
			if (bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(bytes, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	@Override
	public PageSlotNode cloneObjectTo(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new PageSlotNode(clonePage, getSlot());
	}
	
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
		Page slotpage = getPage();
		byte bytes[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedOid() : getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		int value = bytes[fieldStart];
		serializer.writeByte((byte)value);
		fieldStart++;
		int value1 = bytes[fieldStart];
		serializer.writeByte((byte)value1);
		fieldStart++;
		assert fieldStart < end;
		int len = packedIntLen(bytes, fieldStart);
		serializer.writeRawBytes(bytes, fieldStart, len);
		fieldStart += len;
		if ((bytes[start] & 0x40) == 0)
		{
			int tailLen = end - fieldStart;
			assert fieldStart <= end;
			if (bytes[fieldStart] == 0 && tailLen > 0)
			{
				assert tailLen == 8;
				long stringId = getBigStringId(bytes, fieldStart);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(bytes, fieldStart, tailLen);
			}
			fieldStart += tailLen;
		}
		serializePostProcess(serializer);
		return stack;
	}
	
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
	{
		int numflags = 2;
		byte [] flags = new byte [numflags];
		for (int i = 0; i < numflags; i++)
		{
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		int len = 2;
		// One byte beyond the two header bytes; setFullTextOptions grows it to the packed length
		// the value needs.
		len++;
		StoredObject owner = deserializer.currentOwner();
		long packedSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, packedSlot);
		int slot = getSlotFromPS(packedSlot);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		for (int i = 0; i < numflags; i++)
		{
			bytes[start + i] = flags[i];
		}
		// This binding must come before the setters, because they find the record through getPage
		// and getSlot.
		setPageAndSlot(page, slot);
		int value = deserializer.readInt();
		setFullTextOptions(value);
		// When the null flag is set, no name is read and the slot ends after the options.
		if ((flags[0] & 0x40) == 0)
		{
			String stringValue = deserializer.readString();
			setAnalyzerClassName(stringValue);
		}
		deserializePostProcess(deserializer);
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		addNonXodObjectReferences(seen, objectsToProcess);
	}
	
}
