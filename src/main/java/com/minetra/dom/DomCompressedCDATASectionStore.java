package com.minetra.dom;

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

/**
 * Store class for {@link DomCompressedCDATASection}.
 * <p>
 * Record layout: two flag bytes, then the optional packed parentRef, nextSiblingRef and
 * prevSiblingRef, the packed compressed content main part and finally the raw compressed
 * content tail up to the end of the record.
 */
abstract class DomCompressedCDATASectionStore extends DomCDATASection
{

	/**
	 * The second flag byte decides which optional fields exist. 0x80 is the read-only bit. 0x08
	 * means the parent is the record one page-and-slot below this node, with no stored field. 0x40
	 * means there is no next sibling and 0x20 means the next sibling is the record one above;
	 * neither has a stored field. 0x10 means there is no previous sibling and no stored field.
	 * Every accessor walks the fields in layout order and skips only those whose flags say they
	 * are present, so a flag must change together with inserting or removing its bytes.
	 */
	DomCompressedCDATASectionStore(Page page, int slot)
	{
		super(page, slot);
	}

	public static DomCompressedCDATASection newDomCompressedCDATASection(Page page, int slot)
	{
		return new DomCompressedCDATASection(page, slot);
	}

	public static DomCompressedCDATASection newDomCompressedCDATASection(Page page, int slot,
			int type)
	{
		return new DomCompressedCDATASection(page, slot);
	}

	/**
	 * Allocates a four-byte record: two flag bytes, one byte for the packed parentRef, no sibling
	 * fields, one byte for the main part and an empty tail. The sibling flags 0x40 and 0x10 are
	 * set so the accessors agree with that size. 0x08 stays clear, so the parent byte is read as a
	 * stored field.
	 */
	public static DomCompressedCDATASection createDomCompressedCDATASection(DomDocument owner,
			int Type, int NodeType)
	{
		Session session = owner.getSession();
		int len = 2;
		{
			int offsetParentRef = len;
			len++;
		}
		{
			int offsetNextSiblingRef = len;
		}
		{
			int offsetPrevSiblingRef = len;
		}
		{
			int offsetCompressedContentMainPart = len;
			len++;
		}
		{
			int offsetCompressedContentTail = len;
		}

		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// Only the low two bits of Type and the low six bits of NodeType are kept, so a Type of 5
		// is stored as 1.
		data[start] |= (Type & 3) << 6;
		data[start] |= (NodeType & 63) << 0;
		data[start + 1] = 0x07; //set
		data[start + 1] |= 64;
		data[start + 1] |= 16;

		return new DomCompressedCDATASection(page, slot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	DomDocument getOwnerObject()
	{
		// The owner document is always read from slot 0 of the page given by the owner id.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}

	/**
	 * Get the read-only status of this node.
	 */
	@Override
	public boolean getReadOnly()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A slot whose end is not past its start holds no record bytes and is reported as error
		// 104 with class, page and slot. Every accessor below repeats this check and the
		// forwarding step.
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			// The comparison is on signed bytes, so only a first byte of 0x80 (-128) or 0x81
			// (-127) marks a forwarder. With 0x80 the target is a packed distance from this node's
			// page-and-slot, stored right after the marker; otherwise getForwardedOid supplies it.
			// All later reads and writes use the target's page, slot, start and end.
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The slot count of the target page is the two-byte value at 0x1b.
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int pos = start;
		pos++;
		// Read-only is bit 0x80 of the second flag byte and does not affect the field-presence
		// bits.
		return (data[pos] & 0x80) != 0;
	}

	/**
	 * Set the readOnly status of the node
	 * @param v the new status
	 */
	@Override
	public void setReadOnly(boolean v)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos++;

		if (v)
		{
			data[pos] |= 0x80;
		}
		else
		{
			data[pos] &= ~0x80;
		}
	}

	/**
	 * Private get parentRef without read authority check.
	 * @return the parent node
	 */
	private DomNode getParentRefPrivate()
	{
		// The reference and main-part getters check for interruption before touching the page; the
		// setters and tail accessors do not.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		long diff;
		// A parent one below this node is encoded by flag 0x08 alone, so no field is read.
		if ((data[start + 1] & 0x08) != 0)
		{
			diff = -1;
		}
		else
		{
			int pos = start;
			pos += 2;
			assert pos < end;
			long packed = unpackLong(data, pos);
			// A stored packed value of 0 means no parent; unlike the siblings, a null parent takes
			// a byte rather than a flag.
			if (packed == 0)
				return null;
			diff = getRelDiff(packed);
		}
		// References are relative to this node's own page-and-slot, even when its record has been
		// forwarded elsewhere.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Get parent reference.
	 * @return the parent node
	 */
	@Override
	DomNode getParentRef()
	{
		// The read-authority check happens only here; the Unprotected variant skips it and is the
		// one used by addAllReferences.
		checkReadAuthority();
		return getParentRefPrivate();
	}

	/**
	 * Private get parentRef without read authority check.
	 * @return the parent node
	 */
	private DomNode getParentRefUnprotected()
	{
		return getParentRefPrivate();
	}

	/**
	 * Private set parentRef without write authority check.
	 * @param value the new parent node
	 */
	private void setParentRefPrivate(DomNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		// If the parent was implicit, its flag is cleared now and oldlen stays 0, so the field
		// bytes are inserted further down. A fieldPos of 0 marks that the insert position still
		// has to be found.
		if ((data[start + 1] & 0x08) != 0)
		{
			data[start + 1] &= 0xf7;
		}
		else
		{
			{
				int pos = start;
				pos += 2;
				fieldPos = pos;
			}
			assert fieldPos < end;
			oldlen = packedLongLen(data, fieldPos);
		}
		long packed;
		if (value == null)
		{
			// A null parent is stored as packed 0, not by a flag.
			packed = 0;
		}
		else
		{
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			// A parent exactly one below is kept only as flag 0x08, and any stored bytes are
			// removed; a three-byte field shrinks the record by three.
			if (diff == -1)
			{
				int pos = start;
				pos++;
				data[pos] |= 0x08;
				if (oldlen != 0)
				{
					shrinkObject(data, slot, fieldPos, oldlen);
				}
				return;
			}
			packed = getAbsDiff(diff);
		}
		if (fieldPos == 0)
		{
			int pos = start;
			pos += 2;
			fieldPos = pos;
		}
		// The field is resized to the packed length of the new value. A shorter value shrinks it
		// in place and a longer one calls enlarge.
		int len = packedLongLen(packed);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fieldPos, oldlen - len);
		}
		else
		{
			if (len > oldlen)
			{
				// When enlarge returns true the record may have moved, so page, slot, start and
				// end are looked up again, including forwarding. fieldPos is then rebuilt from its
				// offset relative to start. When it returns false, the existing data and fieldPos
				// are used unchanged.
				if (enlarge(data, slot, fieldPos, len - oldlen))
				{
					int relative = fieldPos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);

					// Get the start position of the data in the page
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
					{
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					}

					// Follow a forwarded record
					if (data[start] <= (byte) 0x81)
					{
						long refps;
						if (data[start] == (byte) 0x80)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldPos = start + relative;
				}
			}
		}
		int pos = fieldPos;
		packLong(data, pos, packed);
	}

	/**
	 * Set parent reference.
	 * @param value the new parent node
	 */
	@Override
	void setParentRef(DomNode value)
	{
		checkWriteAuthority();
		setParentRefPrivate(value);
	}

	/**
	 * Private set parentRef without write authority check.
	 * @param value the new parent node
	 */
	private void setParentRefUnprotected(DomNode value)
	{
		setParentRefPrivate(value);
	}

	/**
	 * Private get nextSiblingRef without read authority check.
	 * @return the next Sibling
	 */
	private DomNode getNextSiblingRefPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// 0x40 (no next sibling) is tested before 0x20 (the record one above).
		if ((data[start + 1] & 0x40) != 0)
		{
			return null;
		}
		long diff;
		if ((data[start + 1] & 0x20) != 0)
		{
			diff = 1;
		}
		else
		{
			int pos = start;
			pos += 2;
			// The parent field is skipped unless the parent is implicit.
			if ((data[start + 1] & 0x08) == 0)
			{
				pos += packedLongLen(data, pos);
			}
			assert pos < end;
			long packed = unpackLong(data, pos);
			diff = getRelDiff(packed);
		}
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Get Next Sibling Ref.
	 * @return the next Sibling
	 */
	@Override
	DomNode getNextSiblingRef()
	{
		checkReadAuthority();
		return getNextSiblingRefPrivate();
	}

	/**
	 * Private get next Sibling Ref without read authority check.
	 * @return the next Sibling
	 */
	private DomNode getNextSiblingRefUnprotected()
	{
		return getNextSiblingRefPrivate();
	}

	/**
	 * Private set next Sibling Ref without write authority check.
	 * @param value the new next Sibling
	 */
	private void setNextSiblingRefPrivate(DomNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		// Both shortcut flags are cleared first. Field bytes exist to measure only when neither
		// flag was set.
		if ((data[start + 1] & 0x40) != 0)
		{
			data[start + 1] &= 0xbf;
		}
		else
		{
			if ((data[start + 1] & 0x20) != 0)
			{
				data[start + 1] &= 0xdf;
			}
			else
			{
				{
					int pos = start;
					pos += 2;
					if ((data[start + 1] & 0x08) == 0)
					{
						pos += packedLongLen(data, pos);
					}
					fieldPos = pos;
				}
				assert fieldPos < end;
				oldlen = packedLongLen(data, fieldPos);
			}
		}
		if (value == null)
		{
			int pos = start;
			pos++;
			// Null sets 0x40 and removes any stored bytes.
			data[pos] |= 0x40;
			if (oldlen != 0)
			{
				shrinkObject(data, slot, fieldPos, oldlen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		// A next sibling exactly one above is kept only as flag 0x20.
		if (diff == 1)
		{
			int pos = start;
			pos++;
			data[pos] |= 0x20;
			if (oldlen != 0)
			{
				shrinkObject(data, slot, fieldPos, oldlen);
			}
			return;
		}
		long packed = getAbsDiff(diff);
		// An absent field is inserted after the parent field, whose presence is read from 0x08.
		if (fieldPos == 0)
		{
			int pos = start;
			pos += 2;
			if ((data[start + 1] & 0x08) == 0)
			{
				pos += packedLongLen(data, pos);
			}
			fieldPos = pos;
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fieldPos, oldlen - len);
		}
		else
		{
			if (len > oldlen)
			{
				if (enlarge(data, slot, fieldPos, len - oldlen))
				{
					int relative = fieldPos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);

					// Get the start position of the data in the page
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
					{
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					}

					// Follow a forwarded record
					if (data[start] <= (byte) 0x81)
					{
						long refps;
						if (data[start] == (byte) 0x80)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldPos = start + relative;
				}
			}
		}
		int pos = fieldPos;
		packLong(data, pos, packed);
	}

	/**
	 * Set Next Sibling Ref.
	 * @param value the new next Sibling
	 */
	@Override
	void setNextSiblingRef(DomNode value)
	{
		checkWriteAuthority();
		setNextSiblingRefPrivate(value);
	}

	/**
	 * Private set next Sibling Ref without write authority check.
	 * @param value the new next Sibling
	 */
	private void setNextSiblingRefUnprotected(DomNode value)
	{
		setNextSiblingRefPrivate(value);
	}

	/**
	 * Private get prev Sibling Ref without read authority check.
	 * @return the prev Sibling
	 */
	private DomNode getPrevSiblingRefPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Unlike the next sibling, the previous one has no adjacent shortcut: it is either null
		// (0x10) or a stored field.
		if ((data[start + 1] & 0x10) != 0)
		{
			return null;
		}
		int pos = start;
		pos += 2;
		if ((data[start + 1] & 0x08) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		// The next-sibling field is present only when neither 0x40 nor 0x20 is set.
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		assert pos < end;
		long packed = unpackLong(data, pos);
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Get prev Sibling Ref.
	 * @return the previous Sibling
	 */
	@Override
	DomNode getPrevSiblingRef()
	{
		checkReadAuthority();
		return getPrevSiblingRefPrivate();
	}

	/**
	 * Private get prev Sibling Ref without read authority check.
	 * @return the previous Sibling
	 */
	private DomNode getPrevSiblingRefUnprotected()
	{
		return getPrevSiblingRefPrivate();
	}

	/**
	 * Private set prev Sibling Ref without write authority check.
	 * @param value the new previous Sibling
	 */
	private void setPrevSiblingRefPrivate(DomNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		if ((data[start + 1] & 0x10) != 0)
		{
			data[start + 1] &= 0xef;
		}
		else
		{
			{
				int pos = start;
				pos += 2;
				if ((data[start + 1] & 0x08) == 0)
				{
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
				{
					pos += packedLongLen(data, pos);
				}
				fieldPos = pos;
			}
			assert fieldPos < end;
			oldlen = packedLongLen(data, fieldPos);
		}
		if (value == null)
		{
			int pos = start;
			pos++;
			data[pos] |= 0x10;
			if (oldlen != 0)
			{
				shrinkObject(data, slot, fieldPos, oldlen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		// Every non-null previous sibling is stored as a field, even when it is the adjacent
		// record.
		long packed = getAbsDiff(diff);
		if (fieldPos == 0)
		{
			int pos = start;
			pos += 2;
			if ((data[start + 1] & 0x08) == 0)
			{
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
			{
				pos += packedLongLen(data, pos);
			}
			fieldPos = pos;
		}
		int len = packedLongLen(packed);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fieldPos, oldlen - len);
		}
		else
		{
			if (len > oldlen)
			{
				if (enlarge(data, slot, fieldPos, len - oldlen))
				{
					int relative = fieldPos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);

					// Get the start position of the data in the page
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
					{
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					}

					// Follow a forwarded record
					if (data[start] <= (byte) 0x81)
					{
						long refps;
						if (data[start] == (byte) 0x80)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldPos = start + relative;
				}
			}
		}
		int pos = fieldPos;
		packLong(data, pos, packed);
	}

	/**
	 * Set prev Sibling Ref.
	 * @param value the new previous Sibling
	 */
	@Override
	void setPrevSiblingRef(DomNode value)
	{
		checkWriteAuthority();
		setPrevSiblingRefPrivate(value);
	}

	/**
	 * Private set prev Sibling Ref without write authority check.
	 * @param value the new previous Sibling
	 */
	private void setPrevSiblingRefUnprotected(DomNode value)
	{
		setPrevSiblingRefPrivate(value);
	}

	/**
	 * Private get compressedContentMainPart without read authority check.
	 * @return the compressedContentMainPart
	 */
	private long getCompressedContentMainPartPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The main part is always present, and its position depends on all three reference flags.
		// With 0x40 and 0x10 set and 0x08 clear, it starts at start + 2 plus the parent field
		// length.
		int pos = start;
		pos += 2;
		if ((data[start + 1] & 0x08) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x10) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		assert pos < end;
		return unpackLong(data, pos);
	}

	/**
	 * Get compressedContentMainPart.
	 * @return the compressed content main part
	 */
	public long getCompressedContentMainPart()
	{
		checkReadAuthority();
		return getCompressedContentMainPartPrivate();
	}

	/**
	 * Private get compressedContentMainPart without read authority check.
	 * @return the compressed content main part
	 */
	private long getCompressedContentMainPartUnprotected()
	{
		return getCompressedContentMainPartPrivate();
	}

	/**
	 * Private set compressedContentMainPart without write authority check.
	 * @param value the new compressed content main part
	 */
	private void setCompressedContentMainPartPrivate(long value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 2;
		if ((data[start + 1] & 0x08) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x10) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		fieldPos = pos;
		assert fieldPos < end;
		oldlen = packedLongLen(data, fieldPos);
		// The main part has no flag form, so every value, including 0, is stored as a packed field
		// resized to fit.
		int len = packedLongLen(value);
		if (len < oldlen)
		{
			shrinkObject(data, slot, fieldPos, oldlen - len);
		}
		else
		{
			if (len > oldlen)
			{
				if (enlarge(data, slot, fieldPos, len - oldlen))
				{
					int relative = fieldPos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);

					// Get the start position of the data in the page
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
					{
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					}

					// Follow a forwarded record
					if (data[start] <= (byte) 0x81)
					{
						long refps;
						if (data[start] == (byte) 0x80)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldPos = start + relative;
				}
			}
		}
		pos = fieldPos;
		packLong(data, pos, value);
	}

	/**
	 * Set compressedContentMainPart.
	 * @param value the new compressed content main part
	 */
	public void setCompressedContentMainPart(long value)
	{
		checkWriteAuthority();
		setCompressedContentMainPartPrivate(value);
	}

	/**
	 * Private set compressedContentMainPart without write authority check.
	 * @param value the new compressed content main part
	 */
	private void setCompressedContentMainPartUnprotected(long value)
	{
		setCompressedContentMainPartPrivate(value);
	}

	/**
	 * Get the length of compressedContentTail.
	 * @return the number of bytes in the compressed content tail
	 */
	public int getCompressedContentTail()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2;
		if ((data[start + 1] & 0x08) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x10) == 0)
		{
			pos += packedLongLen(data, pos);
		}

		// Skip the main part; the tail runs up to the end of the record.
		pos += packedLongLen(data, pos);
		// The tail length is whatever remains up to the record end, with no stored count; end 120
		// and pos 100 give 20 bytes.
		return end - pos;
	}

	/**
	 * Get compressedContentTail.
	 * @param srcPos src position for source data.
	 * @param dest destination array.
	 * @param destPos start position in destination data.
	 * @param length the size to be copied.
	 * @return the number of bytes actually copied.
	 */
	public int getCompressedContentTail(int srcPos, byte[] dest, int destPos, int length)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2;
		if ((data[start + 1] & 0x08) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x10) == 0)
		{
			pos += packedLongLen(data, pos);
		}

		// Skip the main part to reach the first byte of "compressedTail".
		pos += packedLongLen(data, pos);
		assert pos <= end;
		int copystart = pos + srcPos;
		// At most the bytes from srcPos to the record end are copied. A 20-byte tail read at
		// srcPos 15 with length 10 copies 5.
		int copylen = Math.min(end - copystart, length);
		System.arraycopy(data, pos + srcPos, dest, destPos, copylen);
		return copylen;
	}

	/**
	 * Get the free space of the page holding this CDATA record.
	 * @return the Free Space.
	 */
	public int getCompressedContentTailFreeSpace()
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// This measures the page that holds the record, after any forwarding. The two-byte value
		// at getOffset(nslots) is taken as the first free byte, and the result is the gap from
		// there up to that directory position.
		int nslots = Page.readUnsignedShort(data, 0x1b);
		int endoffset = getOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		return endoffset - freespace;
	}

	/**
	 * Set compressedContentTail.
	 * @param src the source array for the new content.
	 * @param srcPos position in source array.
	 * @param len the size of the new tail.
	 */
	public void setCompressedContentTail(byte[] src, int srcPos, int len)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 2;
		if ((data[start + 1] & 0x08) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 0x10) == 0)
		{
			pos += packedLongLen(data, pos);
		}

		// Skip the main part to reach the first byte of "compressedTail".
		int oldlen = packedLongLen(data, pos);
		pos += oldlen;
		// oldlen changes meaning here: it was the packed main-part length used to step over that
		// field, and is now the current tail length, end - pos.
		oldlen = end - pos;
		// The tail is resized to exactly len bytes before copying. An 8-byte tail set to 5 bytes
		// shrinks by 3 at pos, and a length of 0 leaves the record ending right after the main
		// part.
		if (len < oldlen)
		{
			shrinkObject(data, slot, pos, oldlen - len);
		}
		else
		{
			if (len > oldlen)
			{
				if (enlarge(data, slot, pos, len - oldlen))
				{
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);

					// Get the start position of the data in the page
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
					{
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					}

					// Follow a forwarded record
					if (data[start] <= (byte) 0x81)
					{
						long refps;
						if (data[start] == (byte) 0x80)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					pos = start + relative;
				}
			}
		}
		// After an enlarge that moved the record, pos has already been rebuilt from its offset
		// relative to start.
		System.arraycopy(src, srcPos, data, pos, len);
	}

	/**
	 * Clone the object
	 * @param session the session to store the object in
	 * @return a copy of this node
	 */
	@Override
	public DomCompressedCDATASection cloneObjectTo(Session session)
	{
		Page origPage = getPage();
		// The page is flushed before the other session fetches the same page number; the clone
		// refers to the same slot there.
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new DomCompressedCDATASection(clonePage, getSlot());
	}

	/**
	 * Write the flag bytes of this record for internal serialization.
	 * @param serializer the serializer to write to
	 * @param stack the already prepared serializer continuation
	 * @return a new or an adjusted prepared serializer continuation
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer,
			SerialFrame stack) throws IOException
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);

		// Get the start position of the data in the page
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		}

		// Follow a forwarded record
		if (data[start] <= (byte) 0x81)
		{
			long refps;
			if (data[start] == (byte) 0x80)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		// The first flag byte is written unchanged.
		int b = data[pos];
		serializer.writeByte((byte) b);
		pos++;
		b = data[pos];
		// The second byte is rewritten to describe no next sibling, no previous sibling and a
		// stored parent field. Bit 0x80 and the remaining bits are kept.
		b |= 64;
		b &= 0xdf;
		b |= 16;
		b &= 0xf7;
		serializer.writeByte((byte) b);
		pos++;
		if ((data[start + 1] & 0x08) == 0)
		{
			long packed = unpackLong(data, pos);
			pos += packedLongLen(packed);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0)
		{
			long packed = unpackLong(data, pos);
			pos += packedLongLen(packed);
		}
		if ((data[start + 1] & 0x10) == 0)
		{
			long packed = unpackLong(data, pos);
			pos += packedLongLen(packed);
		}
		assert pos < end;

		// Skip the main part.
		int len = packedLongLen(data, pos);
		pos += len;
		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * Read the flag bytes and allocate a record sized for the fields they announce.
	 * @param deserializer the deserializer to read from
	 * @param stack the already prepared deserializer continuation
	 * @return a new or an adjusted prepared serializer continuation
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer,
			DeserializeStep stack) throws IOException
	{
		final int numflags = 2;
		byte[] flags = new byte[numflags];
		{
			for (int i = 0; i < numflags; i++)
			{
				flags[i] = deserializer.readByte();
			}
		}
		Session session = deserializer.getSession();

		// Create a node for our members.
		{
			// One byte is reserved for each field the flags announce, plus one for the main part.
			// The flags written by serializeFields (0x40 and 0x10 set, 0x08 clear) give 2 + 1 + 1
			// = 4 bytes, the same size createDomCompressedCDATASection allocates. The tail starts
			// empty.
			int len = 2;
			if ((flags[1] & 0x08) == 0)
			{
				len++;
			}
			if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0)
			{
				len++;
			}
			if ((flags[1] & 0x10) == 0)
			{
				len++;
			}
			len++;
			StoredObject owner = deserializer.currentOwner();

			long ps = allocateObject(session, owner.getPageid(), len);
			Page page = getPageFromPS(session, ps);
			int slot = getSlotFromPS(ps);
			byte[] data = page.getDataReadWrite();
			int offset = getOffset(data, slot);
			int start = Page.readUnsignedShort(data, offset);

			// Copy the flags into the new record.
			for (int i = 0; i < numflags; i++)
			{
				// The flags are copied into the new record so the accessors find the layout that
				// len was computed for.
				data[start + i] = flags[i];
			}

			// This object is pointed at the newly allocated record.
			setPageAndSlot(page, slot);
		}

		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * Add all references from this StoredObject to other PersistentObjects to a Set
	 * which is used transitively to traverse the complete database. 
	 * This includes parent and siblings. 
	 * @param seen to keep track of references already handled
	 * @param objectsToProcess the outgoing todo list
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
	{
		// The unprotected getters are used, so this traversal does no read-authority checks; any
		// of the three references may be null.
		DomNode parentRef;

		parentRef = getParentRefUnprotected();
		addReference(seen, objectsToProcess, parentRef);

		DomNode nextSiblingRef;

		nextSiblingRef = getNextSiblingRefUnprotected();
		addReference(seen, objectsToProcess, nextSiblingRef);

		DomNode prevSiblingRef;

		prevSiblingRef = getPrevSiblingRefUnprotected();
		addReference(seen, objectsToProcess, prevSiblingRef);

		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
