package com.minetra.dom;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Stored fields of a document record, read from and written to its page bytes. Each field has a
 * Private body, a wrapper that checks read or write authority first, and an Unprotected variant
 * that skips the check.
 */
abstract class DomDocumentStore extends DomLibraryChild {
	/**
	 * Checks write authority before changing the namebase; setNameBaseInternalUnprotected writes
	 * it without the check.
	 */
	@Override
	protected void setNameBaseInternal(Namebase value) {
		checkWriteAuthority();
		setNameBaseInternalPrivate(value);
	}

	private void setNameBaseInternalUnprotected(Namebase value) {
		setNameBaseInternalPrivate(value);
	}

	/**
	 * Returns the first child, or null when the stored reference is 0. Fails with error 104 when
	 * the slot's end offset is not past its start.
	 */
	private DomNode getFirstChildRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		// follow a forwarded object to its actual location
		if (data[start] <= -127) {
			// Marker -128 keeps the target as a relative diff packed right after the marker byte.
			// Marker -127 takes the target from getForwardedOid().
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			// The slot must be below the two-byte value stored at position 27 of the target page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the first child reference
		int pos = start;
		// Skips the marker byte and the two flag bytes at start + 1 and start + 2.
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		// A cleared bit means the length-prefixed block is present. Both the length prefix and
		// that many bytes are skipped.
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// In the second flag byte, a cleared bit means the optional packed long is present.
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		assert pos < end;
		// After the header come the first child, last child, index list head and encoding. Each
		// accessor skips one more packed long than the one before, so any change to earlier fields
		// must be made in all of them.
		long value = unpackLong(data, pos);

		// A stored 0 means no child.
		if (value == 0L) {
			return null;
		}

		long newdiff = getRelDiff(value);
		// The diff is relative to this handle's own page and slot, not the forwarded location, so
		// moving the record keeps stored references valid.
		long oid = getPageAndSlot() + newdiff;
		Page otherPage = getPageFromPS(oid);
		int otherSlot = getSlotFromPS(oid);
		return DomNode.newDomNode(otherPage, otherSlot);
	}

	protected DomNode getFirstChildRef(
	) {
		// Getters check read authority and an interrupt before reading. The Unprotected variant
		// skips only the authority check.
		checkReadAuthority();
		return getFirstChildRefPrivate();
	}

	private DomNode getFirstChildRefUnprotected() {
		return getFirstChildRefPrivate();
	}

	/**
	 * Writes the first-child reference as a packed diff, resizing the field in place first. Null
	 * is stored as 0.
	 */
	private void setFirstChildRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldSize = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldSize = packedLongLen(data, fieldPos);
		long slotdiff;
		if (value == null) {
			slotdiff = 0L;
		}
		else {
			long newdiff = value.getPageAndSlot() - getPageAndSlot();
			// A node is not expected to reference itself.
			assert newdiff != 0L : newdiff;
			slotdiff = getAbsDiff(newdiff);
		}
		// The field is resized before packing so packLong never overwrites the following field.
		// For example, a diff packed in 3 bytes replaced by one packing to 1 byte shrinks the
		// field by 2 bytes at fieldPos.
		int newSize = packedLongLen(slotdiff);
		if (newSize < oldSize) {
			shrinkObject(data, slot, fieldPos, oldSize - newSize);
		}
		else if (newSize > oldSize && enlarge(data, slot, fieldPos, newSize - oldSize)) {
			// the object was moved; locate it again
			int relative = fieldPos - start;
			// The location is looked up again through getPage and getSlot because enlarge may have
			// moved the record. The offset relative to start still holds, since bytes before the
			// field do not change.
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
				long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		// When enlarge returns false, the record stayed in place and the original fieldPos is
		// used.
		packLong(data, fieldPos, slotdiff);
	}

	protected void setFirstChildRef(
		DomNode value
	) {
		checkWriteAuthority();
		setFirstChildRefPrivate(value);
	}

	private void setFirstChildRefUnprotected(DomNode value) {
		setFirstChildRefPrivate(value);
	}

	/**
	 * Same layout walk as the first child, one packed long further.
	 */
	private DomNode getLastChildRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long value = unpackLong(data, pos);

		if (value == 0L) {
			return null;
		}

		long newdiff = getRelDiff(value);
		long oid = getPageAndSlot() + newdiff;
		Page otherPage = getPageFromPS(oid);
		int otherSlot = getSlotFromPS(oid);
		return DomNode.newDomNode(otherPage, otherSlot);
	}

	protected DomNode getLastChildRef(
	) {
		checkReadAuthority();
		return getLastChildRefPrivate();
	}

	private DomNode getLastChildRefUnprotected() {
		return getLastChildRefPrivate();
	}

	/**
	 * Same as the first-child setter, for the field one packed long further on.
	 */
	private void setLastChildRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldSize = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldSize = packedLongLen(data, fieldPos);
		long slotdiff;
		if (value == null) {
			slotdiff = 0L;
		}
		else {
			long newdiff = value.getPageAndSlot() - getPageAndSlot();
			assert newdiff != 0L : newdiff;
			slotdiff = getAbsDiff(newdiff);
		}
		int newSize = packedLongLen(slotdiff);
		if (newSize < oldSize) {
			shrinkObject(data, slot, fieldPos, oldSize - newSize);
		}
		else if (newSize > oldSize && enlarge(data, slot, fieldPos, newSize - oldSize)) {
			int relative = fieldPos - start;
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
				long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, slotdiff);
	}

	protected void setLastChildRef(
		DomNode value
	) {
		checkWriteAuthority();
		setLastChildRefPrivate(value);
	}

	private void setLastChildRefUnprotected(DomNode value) {
		setLastChildRefPrivate(value);
	}

	/**
	 * Reads the index list head, stored after the two child references. A stored 0 gives null.
	 */
	private IndexListNode getIndexListHeadPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long value = unpackLong(data, pos);

		if (value == 0L) {
			return null;
		}

		long newdiff = getRelDiff(value);
		long oid = getPageAndSlot() + newdiff;
		Page otherPage = getPageFromPS(oid);
		int otherSlot = getSlotFromPS(oid);
		// Unlike the child references, the target is wrapped as an IndexListNode.
		return IndexListNode.newIndexListNode(otherPage, otherSlot);
	}

	@Override
	public IndexListNode getIndexListHead(
	) {
		checkReadAuthority();
		return getIndexListHeadPrivate();
	}

	private IndexListNode getIndexListHeadUnprotected() {
		return getIndexListHeadPrivate();
	}

	/**
	 * Same resize-then-pack sequence as the child-reference setters, two packed longs past the
	 * first child.
	 */
	private void setIndexListHeadPrivate(IndexListNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldSize = 0;
		int fieldPos = 0;
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		fieldPos = pos;
		assert fieldPos < end;
		oldSize = packedLongLen(data, fieldPos);
		long slotdiff;
		if (value == null) {
			slotdiff = 0L;
		}
		else {
			long newdiff = value.getPageAndSlot() - getPageAndSlot();
			assert newdiff != 0L : newdiff;
			slotdiff = getAbsDiff(newdiff);
		}
		int newSize = packedLongLen(slotdiff);
		if (newSize < oldSize) {
			shrinkObject(data, slot, fieldPos, oldSize - newSize);
		}
		else if (newSize > oldSize && enlarge(data, slot, fieldPos, newSize - oldSize)) {
			int relative = fieldPos - start;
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
				long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fieldPos = start + relative;
		}
		packLong(data, fieldPos, slotdiff);
	}

	@Override
	public void setIndexListHead(
		IndexListNode value
	) {
		checkWriteAuthority();
		setIndexListHeadPrivate(value);
	}

	private void setIndexListHeadUnprotected(IndexListNode value) {
		setIndexListHeadPrivate(value);
	}

	/**
	 * Returns the encoding string, or null when bit 0x80 of the first flag byte is set. No field
	 * is read in that case.
	 */
	private String getEncodingPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			long ps = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(ps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & 0x80) != 0) {
			return null;
		}
		int pos = start;
		pos += 3;
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 0x40) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 2] & 0x40) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 2] & 0x20) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The string follows the index list head, with a packed int length prefix.
		pos += packedLongLen(data, pos);
		assert pos < end;
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		final int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		String value;
		// A non-empty value whose first byte is 0 holds an 8-byte id of a big string stored
		// elsewhere. An empty value is always unpacked inline.
		if (data[pos] == 0 && stringend > pos) {
			assert (stringend - pos) == 8;
			// an 8-byte value starting with 0 refers to a big string stored elsewhere
			long stringId = getBigStringId(data, pos);
			value = unpackBigString(getSession(), stringId);
		} else {
			value = Page.unpackString(data, pos, stringend);
		}
		return value;
	}

	@Override
	public String getEncoding() {
		checkReadAuthority();
		return getEncodingPrivate();
	}

	private String getEncodingUnprotected() {
		return getEncodingPrivate();
	}

}
