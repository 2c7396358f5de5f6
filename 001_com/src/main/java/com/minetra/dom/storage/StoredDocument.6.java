package com.minetra.dom.storage;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.LibraryChildVersion;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

/**
 * Base for documents whose fields live in one record of a page slot. Every accessor finds the
 * record the same way, follows a forwarding marker if there is one, then walks past the fields
 * that come before the wanted one.
 */
abstract class StoredDocument extends DomDocument
{

	/**
	 * Deserialization step that registers the owner and pushes the frames needed to read one
	 * node's permission entry.
	 */
	private class NodeFrame extends DeserializeStep
	{

		NodeFrame(ObjectHashTable value, byte flagBytes[],
				DeserializeStep next)
		{
			super(next);
			owner = value;
			flags = flagBytes;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer,
				DeserializeStep stack) throws IOException
		{
			if (owner != null)
				storeRefTarget(owner);
			// When bit 0x10 of flags[2] is set, no entry type byte is read, and the frame gets a
			// null entry.
			if ((flags[2] & 0x10) != 0)
				stack = new Frame(null, flags, stack);
			else
			{
				int type = deserializer.readByte();
				// A type byte of -128 also means there is no entry.
				if (type == -128)
					stack = new Frame(null, flags, stack);
				else
				{
					PermissionEntry entry = PermissionEntry.create(null,
							0, type);
					stack = new Frame(entry, flags,
							stack);
					// Pushed after the Frame, so it sits on top and fills the entry before the
					// Frame is advanced.
					stack = new DeserializeObjectStep(entry,
							stack);
				}
			}
			return stack;
		}

		private final ObjectHashTable owner;
		private final byte flags[];

	}

	/**
	 * Checks write authority; setString writes without that check.
	 */
	@Override
	protected void setStringChecked(String value)
	{
		checkWriteAuthority();
		writeLabel(value);
	}

	private void setString(String value)
	{
		writeLabel(value);
	}

	private LibraryChildVersion readReference()
	{
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An empty or inverted slot range means the slot holds no record, so error 104 names the
		// class, page id and slot.
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		// A forwarded record is read from the location it points to
		if (data[start] <= -127)
		{
			long ref;
			// A byte is never below -128, so this test matches only -128 and -127. -128 is
			// followed by a packed difference from this object's page-and-slot; -127 takes the
			// target from getForwardedOid.
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(ref);
			// The target slot must be below the slot count stored at byte 27 of the page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Skip the fields stored before the reference
		int pos = start;
		// Three header bytes: the marker, then the two flag bytes at start + 1 and start + 2. A
		// clear flag bit means its optional field is present.
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		// A length-prefixed field is skipped by adding both the prefix width and the length it
		// holds.
		if ((data[start + 1] & 0x10) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 8) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x20) == 0)
			pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x10) == 0)
			pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 0x20) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 4) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 2) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		// pos now sits on the reference field, which has to lie inside the record.
		assert pos < end;
		long packed = unpackLong(data, pos);
		// A packed value of 0 means no reference. Any other value is a difference relative to this
		// object's own page-and-slot.
		if (packed == 0L)
		{
			return null;
		}
		else
		{
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idPage = getPageFromPS(id);
			int idSlot = getSlotFromPS(id);
			return LibraryChildVersion.fromPageSlot(idPage, idSlot);
		}
	}

	/**
	 * Checks read authority first; readReferenceUnchecked skips that check.
	 */
	@Override
	public LibraryChildVersion getReference()
	{
		checkReadAuthority();
		return readReference();
	}

	private LibraryChildVersion readReferenceUnchecked()
	{
		return readReference();
	}

	/**
	 * Rewrites the reference field in place. The packed width depends on the value, so the record
	 * may shrink or grow at fo.
	 */
	private void storeReference(LibraryChildVersion libchild)
	{
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldLength = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x10) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 8) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x20) == 0)
			pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x10) == 0)
			pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 0x20) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 4) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		if ((data[start + 1] & 2) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		fo = pos;
		assert fo < end;
		oldLength = packedLongLen(data, fo);
		long packed;
		if (libchild == null)
		{
			packed = 0L;
		}
		else
		{
			long diff = libchild.getPageAndSlot() - getPageAndSlot();
			// A reference to this object's own page-and-slot is not allowed.
			assert diff != 0L : diff;
			packed = getAbsDiff(diff);
		}
		int length = packedLongLen(packed);
		// Only the difference in width is added or removed. For example, going from a 3-byte to a
		// 1-byte packed value shrinks the record by 2 bytes.
		if (length < oldLength)
			shrinkObject(data, slot, fo, oldLength - length);
		else if (length > oldLength)
			if (enlarge(data, slot, fo, length - oldLength))
			{
				// The record moved; locate it again
				int relative = fo - start;
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, (new StringBuilder())
							.append(getClass().getName()).append("(").append(
									getPageid()).append(", ").append(getSlot())
							.append(")").toString());
				// After a move the record may now sit behind a forwarding marker, so the marker is
				// followed again.
				if (data[start] <= -127)
				{
					long ref;
					if (data[start] == -128)
					{
						ref = unpackLong(data, start + 1);
						ref = getPageAndSlot() + getRelDiff(ref);
					}
					else
						ref = getForwardedOid();
					page = getPageFromPS(ref);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(ref);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				// The field's offset relative to the record start stays the same across the move,
				// so fo is rebuilt from it.
				fo = start + relative;
			}
		// Written only after resizing, so the bytes at fo have exactly the new width.
		packLong(data, fo, packed);
	}

	@Override
	protected void setReferenceChecked(LibraryChildVersion libchild)
	{
		checkWriteAuthority();
		storeReference(libchild);
	}

	@Override
	public void setReference(LibraryChildVersion libchild)
	{
		storeReference(libchild);
	}

	private String readString()
	{
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Bit 0x40 of the third header byte marks a null string; no string field is stored then.
		if ((data[start + 2] & 0x40) != 0)
		{
			return null;
		}
		else
		{
			int pos = start;
			pos += 3;
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 0x10) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 8) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x20) == 0)
				pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x10) == 0)
				pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 0x20) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 4) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 2) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			// Skips the reference field, since the string field comes right after it.
			pos += packedLongLen(data, pos);
			assert pos < end;
			int stringLength = unpackInt(data, pos);
			pos += packedIntLen(stringLength);
			int stringEnd = pos + stringLength;
			assert pos <= end;
			assert stringEnd <= end;
			// A leading zero byte marks the id of a string stored elsewhere
			if (data[pos] == 0 && stringEnd > pos)
			{
				// An external string id is always 8 bytes. An empty inline string has stringEnd ==
				// pos, so it never takes this branch.
				assert stringEnd - pos == 8;
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			}
			else
			{
				return Page.readString(data, pos, stringEnd);
			}
		}
	}

	@Override
	protected String getString()
	{
		checkReadAuthority();
		return readString();
	}

	private void storeString(String s)
	{
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldLength = 0;
		long oldBigStringId = 0L;
		// If the string was null, the flag is cleared here. fo stays 0 and oldLength stays 0, so
		// the field is inserted below as a new field.
		if ((data[start + 2] & 0x40) != 0)
		{
			data[start + 2] &= ~0x40;
		}
		else
		{
			int pos = start;
			pos += 3;
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 0x10) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 8) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x20) == 0)
				pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x10) == 0)
				pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 0x20) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 4) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 2) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			fo = pos;
			assert fo < end;
			int oldStringLength = unpackInt(data, fo);
			int oldLengthLength = packedIntLen(oldStringLength);
			int stringStart = fo + oldLengthLength;
			oldLength = oldLengthLength + oldStringLength;
			assert oldStringLength >= 0;
			assert stringStart <= end;
			// Remembers an existing external string so it can be reused or deleted once the new
			// value is known.
			if (data[stringStart] == 0 && oldStringLength > 0)
			{
				assert oldStringLength == 8 : oldStringLength;
				oldBigStringId = getBigStringId(data, stringStart);
			}
		}
		// Setting null sets the flag and removes the whole old field: its length prefix plus its
		// content.
		if (s == null)
		{
			data[start + 2] |= 0x40;
			if (oldLength != 0)
				shrinkObject(data, slot, fo, oldLength);
		}
		else
		{
			// fo == 0 means no string field exists yet. Its insertion point is directly after the
			// reference field.
			if (fo == 0)
			{
				int pos = start;
				pos += 3;
				pos += packedLongLen(data, pos);
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & 0x10) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				if ((data[start + 1] & 8) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				if ((data[start + 2] & 0x20) == 0)
					pos += packedLongLen(data, pos);
				if ((data[start + 2] & 0x10) == 0)
					pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & 4) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				if ((data[start + 1] & 2) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				fo = pos;
			}
			// The threshold is a tenth of the page size. With 4096-byte pages, a string of more
			// than 409 bytes is stored apart.
			int length = Page.byteLength(s);
			boolean bigString = false;
			// Long strings are stored apart; the record keeps only their 8-byte id
			if (length > getPageSize() / 10)
			{
				bigString = true;
				length = 8;
			}
			int stringlength = length;
			int lengthLength = packedIntLen(stringlength);
			// length and oldLength both count the prefix plus the content, so they are compared as
			// whole fields.
			length += lengthLength;
			if (length < oldLength)
				shrinkObject(data, slot, fo, oldLength - length);
			else if (length > oldLength)
				if (enlarge(data, slot, fo, length - oldLength))
				{
					int relative = fo - start;
					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(104, (new StringBuilder())
								.append(getClass().getName()).append("(")
								.append(getPageid()).append(", ").append(
										getSlot()).append(")").toString());
					if (data[start] <= -127)
					{
						long ref;
						if (data[start] == -128)
						{
							ref = unpackLong(data, start + 1);
							ref = getPageAndSlot() + getRelDiff(ref);
						}
						else
							ref = getForwardedOid();
						page = getPageFromPS(ref);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(ref);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fo = start + relative;
				}
			// The length prefix is written first, and the content or the id follows at fo +
			// lengthLength.
			packInt(data, fo, stringlength);
			fo += lengthLength;
			if (bigString)
				if (oldBigStringId != 0L)
				{
					// The record already holds this id in the same 8 bytes, so only the external
					// content is rewritten.
					repackBigString(getSession(), getOwnerId(), oldBigStringId, s);
				}
				else
				{
					long stringId = packBigString(getSession(), getOwnerId(), s);
					setBigStringId(page.getDataReadWrite(), fo, stringId);
				}
			else
			{
				if (oldBigStringId != 0L)
				{
					// The string no longer needs external storage, so the old external copy is
					// deleted before the inline bytes are written.
					deleteBigString(getSession(), getOwnerId(), oldBigStringId);
					data = page.getDataReadWrite();
				}
				Page.writeString(data, fo, s);
			}
		}
	}

	/**
	 * Checks write authority before storing; setStringValue stores without the check.
	 */
	@Override
	protected void setStringValueChecked(String s)
	{
		checkWriteAuthority();
		storeString(s);
	}

	private void setStringValue(String s)
	{
		storeString(s);
	}

	/**
	 * Reads the field that follows the string field. Bit 4 of the third header byte marks it as
	 * null.
	 */
	private String readOptionalString()
	{
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, (new StringBuilder())
					.append(getClass().getName()).append("(").append(
							getPageid()).append(", ").append(getSlot()).append(
							")").toString());
		if (data[start] <= -127)
		{
			long ref;
			if (data[start] == -128)
			{
				long packedDiff = unpackLong(data, start + 1);
				ref = getPageAndSlot() + getRelDiff(packedDiff);
			}
			else
				ref = getForwardedOid();
			page = getPageFromPS(ref);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(ref);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 2] & 4) != 0)
		{
			return null;
		}
		else
		{
			int pos = start;
			pos += 3;
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 0x10) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 8) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x20) == 0)
				pos += packedLongLen(data, pos);
			if ((data[start + 2] & 0x10) == 0)
				pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 0x20) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 4) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			if ((data[start + 1] & 2) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			// The string field is present, and must be skipped, only when its 0x40 null flag is
			// clear.
			if ((data[start + 2] & 0x40) == 0)
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			assert pos < end;
			int stringLength = unpackInt(data, pos);
			pos += packedIntLen(stringLength);
			int stringEnd = pos + stringLength;
			assert pos <= end;
			assert stringEnd <= end;
			if (data[pos] == 0 && stringEnd > pos)
			{
				assert stringEnd - pos == 8;
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			}
			else
			{
				return Page.readString(data, pos, stringEnd);
			}
		}
	}

	@Override
	protected String getOptionalString()
	{
		checkReadAuthority();
		return readOptionalString();
	}
}
