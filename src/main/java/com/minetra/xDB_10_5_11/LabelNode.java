/*
 * Stores a string label as a slot object on a page: one flags byte followed by either the encoded
 * text or, for labels longer than half a page, the 8-byte id of a separately packed big string.
 * create allocates and fills a new slot. readLabel, writeLabel, deleteAnyBigStrings and
 * serializeFields each find the slot's start and end, follow one redirect when the first byte is
 * -128 or -127, and skip the flags byte. Each then treats a zero first byte followed by content as
 * a big-string id. deserializeFields allocates a one-byte slot and relies on writeLabel to grow it
 * to fit the label.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
    Representation of a node label in an xDB
    document.
  */
abstract class LabelNode
	extends StoredObject
{
	LabelNode(Page page, int slot)
	{
		super(page, slot);
	}

	/** Creates a label from a given location.  */
	
	public static Label fromPage(Page page, int slot)
	{
		return new Label(page, slot);
	}

	/** Creates a label from a given location.  
		*	NOTE: The type is unused.
		*/
	
	public static Label fromPageTyped(Page page, int slot, int type)
	{
		return new Label(page, slot);
	}

	/**
	 * Allocates a slot and writes the flags byte followed by the label. Example with a 4096-byte
	 * page: a label that encodes to 100 bytes gets a 101-byte slot with the text inline. One that
	 * encodes to 3000 bytes exceeds 2048, so the slot is 9 bytes and holds only the big-string id.
	 */
	public static Label create(DomBasicLibraryChild owner, String label)
	{
		Session session = owner.getSession();
		
			// Assume no big string initially.
		boolean bigLabel = false;
		int lengthLabel = Page.encodedLength(label);

			// Labels longer than half a page are stored as a
			// big string; only its 8-byte id stays in the slot.
		if (lengthLabel > session.getPageSize() / 2)
		{
			bigLabel = true;
			lengthLabel = 8;
		}

		int len = 1 + lengthLabel; // Reserve byte for flags.

		// allocateObject returns page and slot packed into one long, which the next calls split
		// apart.
		long ps = StoredObject.allocateObject(session, owner.getPageid(), len);
		Page page = StoredObject.getPageFromPS(
			session, ps);
		int slot = StoredObject.getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();

		int offset = StoredObject.getOffset(data, slot);
		// The slot directory entry at offset gives where the slot's bytes begin. The end is read
		// from the two bytes before it, as readLabel does.
		int start = Page.readUnsignedShort(data, offset);
		// Write flags byte.
		data[start] = (byte) 0x7F;

		if (bigLabel)
		{
			long ownerId = owner.getPageid();
			long stringId = StoredObject.packBigString(
				session, ownerId, label);
			// The writable array is fetched again after packBigString, so the id is stored into
			// the page's current buffer.
			data = page.getDataReadWrite();
			StoredObject.setBigStringId(data, start + 1, stringId);
		}
		else
			Page.writeString(data, start + 1, label);

		return new Label(page, slot);
	}

	/** Returns the document to which the label belongs. */
	DomBasicLibraryChild getDocument()
	{
		// The owner id is used as a page id, and the document object is taken from slot 0 of that
		// page.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	}

	private static int getBaseHeaderSize(byte[] data, int start)
		{ return 0; }

	private static boolean hasFlagByte(byte[] data, int start)
		{ return false; }

	private boolean isDetached()
	{
		return false; // Never detached.
	}

	/**
	 * The header is exactly the one flags byte, so the text or big-string id always begins at
	 * start + 1.
	 */
	private static int getHeaderSize(byte[] data, int start)
		{ return 1; }


	private String readLabel()
	{
		checkInterrupt();

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// Start and end together bound the slot's bytes; the range must be non-empty.
		int end = Page.readUnsignedShort(data, offset - 2);

		// An empty or inverted range is rejected with error 104, naming the class, page id and
		// slot.
		if (end <= start)
			throw new MinetraException(104, 
				getClass().getName() + 
				"(" + getPageid() + ", " + getSlot() + ")");

		// Only -128 and -127 pass this test for a byte. With -128 the target is this object's
		// page-and-slot plus a relative difference read from the next bytes; with -127 it is
		// getForwardedOid. Start and end are then reread from the target slot. Only one redirect
		// is followed.
		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

			// Skip the flags byte before the label.
		int fs = start;
		fs += getHeaderSize(data, start);
		
		int stringend = end;
		assert fs <= end;
		assert stringend <= end;

		// A zero first byte with bytes after it means the slot holds an 8-byte big-string id. An
		// empty text area (fs equal to end) goes to decodeString instead.
		if (data[fs] == 0 && stringend > fs)
		{
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		else
			return Page.decodeString(data, fs, stringend);
	}

	String getLabel()
	{
		// Read authority is checked before reading; readLabelUnchecked returns the same value
		// without this check.
		checkReadAuthority();
		return readLabel();
	}

	private String readLabelUnchecked()
	{
		return readLabel();
	}

	/**
	 * Resizes the text area after the flags byte to fit the new value, then writes inline text or
	 * a big-string id. Example on a 4096-byte page: replacing a 20-byte inline label with a
	 * 3000-byte one sets len to 8, shrinks the area by 12 bytes and packs a new big string.
	 * Replacing a big label with a 20-byte one grows the area from 8 to 20 bytes and deletes the
	 * old big string.
	 */
	private void writeLabel(String value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, 
				getClass().getName() + 
				"(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// Nonzero only when the slot currently holds a big-string id. This value decides below
		// whether to repack, create or delete a big string.
		long wasBigString = 0;
		
			// Skip the flags byte before the label.
		int fs = start;
		fs += getHeaderSize(data, start);
		
		int fo = fs;
		int stringlength = end - fo;
		int stringstart = fo;
		int oldlen = stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;

		if (data[stringstart] == 0 && stringlength > 0)
		{
			assert stringlength == 8 : stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}

		int len = Page.encodedLength(value);
		
		boolean bigLabel = false;

			// Labels longer than half a page are stored as a
			// big string; only its 8-byte id stays in the slot.
		if (len > getPageSize() / 2)
		{
			bigLabel = true;
			len = 8;
		}

		// Both resize calls act on the text area starting at fo. When len equals oldlen, nothing
		// moves.
		if (len < oldlen)
			StoredObject.shrinkObject(data, slot, fo, oldlen - len);
		// Grow or shrink the area for the string.
		else if (len > oldlen && 
			StoredObject.enlarge(data, slot, fo, len - oldlen))
		{
			// When enlarge returns true, the slot's position is looked up again, including the
			// redirect. fo is then rebuilt from the saved distance past start.
			int leadLen = fo - start; // Leading flags.
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, 
					getClass().getName() + 
					"(" + getPageid() + ", " + getSlot() + ")");

			if (data[start] <= -127)
			{
				long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}

			fo = start + leadLen;
		}

		if (bigLabel)
		{
			// An existing big string is repacked under its old id, which stays in the slot.
			// Otherwise a new one is packed and its id is stored at fo.
			if (wasBigString != 0)
				StoredObject.repackBigString(getSession(),
					getOwnerId(), wasBigString, value);
			else
			{
				long stringId = StoredObject.packBigString(getSession(), 
					getOwnerId(), value);
				StoredObject.setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
			}
		}
		else
		{
			if (wasBigString != 0)
			{
				// The old big string is deleted and the array fetched again before the inline text
				// overwrites the id bytes.
				StoredObject.deleteBigString(getSession(), 
					getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}

			Page.writeString(data, fo, value);
		}
	}

	void setLabel(String value)
	{
		checkWriteAuthority();
		writeLabel(value);
	}

	private void writeLabelUnchecked(String value)
	{
		writeLabel(value);
	}

		/**  
	 * Deletes the big string that holds the label
	 * of this node, if there is one.
	 */
	@Override
	protected void deleteAnyBigStrings()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, 
				getClass().getName() + 
				"(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start + getHeaderSize(data, start);
		int stringstart = fs;
		int stringlength = end - stringstart;
		assert stringstart <= end;

		// This uses the same big-string test as readLabel; an inline label leaves nothing to
		// delete.
		if (data[stringstart] == 0 && stringlength > 0)
		{
			assert stringlength == 8 : stringlength;
			long stringId = getBigStringId(data, stringstart);
			StoredObject.deleteBigString(getSession(), 
				getOwnerId(), stringId);
		}		
	}

  /**
    Clone the label inside the supplied
    session.
    */
	public Label cloneIntoSession(Session session)
	{
		Page origPage = getPage();
		// The page is flushed first, so the other session sees its current bytes when it loads the
		// same page id. The clone then points at the same slot there.
		origPage.flush();

		Page clonePage = session.getPage(origPage.getPageId());
		
		Label clone = LabelNode.fromPage(clonePage, getSlot());
		return clone;
	}

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer,
			SerialFrame stack) 
		throws IOException 
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, 
				getClass().getName() + 
				"(" + getPageid() + ", " + getSlot() + ")");

		if (data [start] <= -127)
		{
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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

		// Write the flags byte.
		if (!hasFlagByte(data, start))
		{
			// hasFlagByte returns false, so this branch always runs: the flags byte goes to the
			// stream as one byte and is skipped before the label.
			int value = data[fs];
			serializer.writeByte((byte) value);
			fs++;
		}
			
		int len = end - fs;

		assert fs <= end;
		
		// A big label is written through serializeBigString; an inline one as its len raw bytes.
		if (data[fs] == 0 && len > 0)
		{
			assert len == 8;
			long stringId = getBigStringId(data, fs);
			serializeBigString(serializer, getSession(), stringId);
		}
		else
			serializer.writeUtf8Bytes(data, fs, len);

		serializePostProcess(serializer);

		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer,
			DeserializeStep stack)
		throws IOException
	{
		byte[] flags = new byte[1];
		int[] bytepos = new int[1];
		// The flags byte is read first, matching the byte serializeFields writes first; the label
		// string follows.
		byte flagsByte = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = flagsByte;

		Session session = deserializer.getSession();
		StoredObject owner = deserializer.currentOwner();

		// Allocate only the flags byte; the label is written afterwards.
		long ps = allocateObject(session, owner.getPageid(), 1);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < 1; i++)
		{
			data[start + 0] = flags[0];
		}
		// The object must be bound to the new slot before writeLabelUnchecked, which finds the
		// slot through getPage and getSlot.
		setPageAndSlot(page, slot);

		String value = deserializer.readString();
		// With oldlen 0, writeLabelUnchecked grows the one-byte slot by the label's encoded
		// length, or by 8 for a big label, without a write-authority check.
		writeLabelUnchecked(value);
		deserializePostProcess(deserializer);

		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen,
			Collection<StoredObject> objectsToProcess)
	{
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public StoredObject cloneObjectTo(Session session)
	{
		// Cloning goes through cloneIntoSession, so the page is flushed and reloaded in the target
		// session.
		return cloneIntoSession(session);
	}
}
