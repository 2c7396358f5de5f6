package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/** A storage handler for class DomDocument.
*/
abstract class DomDocumentStore extends DomLibraryChild {

	/**
	 * Reads the description. After the slot is resolved, the record holds three header bytes, a
	 * packed oid and a packed refcount. Then comes an optional length-prefixed sysid, present when
	 * bit 0x40 of the second byte is clear, and an optional length-prefixed description, present
	 * when bit 0x20 is clear. The packed owner library, parent library and child context
	 * references follow.
	 */
	private String getDescriptionPrivate() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		// An empty or inverted byte range means the slot holds no usable record. Error 104 reports
		// the class name with the page id and slot.
		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		// follow a forwarded or copied object to its actual slot
		if (data[start] <= -127) {

			// A marker of -128 means a relative reference to the real slot is packed right after
			// the marker byte. A marker of -127 uses getForwardedOid instead.
			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			// The resolved slot number must be below the 2-byte value at page byte 27.
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// Bit 0x20 set means no description is stored, which reads back as null.
		if ((data[start + 1] & 0x20) != 0)
			return null;

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}

		assert fieldPos < end;
		// A zero-length value is read inline. Only a non-empty value whose first byte is 0 is
		// treated as a big-string reference.
		int stringlength = unpackInt(data, fieldPos);
		fieldPos += packedIntLen(stringlength);
		int stringend = fieldPos + stringlength;
		assert fieldPos <= end;
		assert stringend <= end;

		// a leading zero byte marks a reference to a separately stored big string
		if (data[fieldPos] == 0 && stringend > fieldPos) {
			// A big-string reference is always the 8-byte id written by the setter.
			assert stringend - fieldPos == 8;
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		}

		return Page.unpackString(data, fieldPos, stringend);

	}

	/**
	 * Checks read authority first. The unprotected variant reads the same field without the check.
	 */
	@Override
	public String getDescription() {
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private String getDescriptionUnprotected() {
		return getDescriptionPrivate();
	}

	/**
	 * Rewrites the description in place, growing or shrinking the record by the difference between
	 * the old and new encoded sizes. Forwarding is resolved with read-write page data so that
	 * writes land on the record's real page.
	 */
	private void setDescriptionPrivate(String value) {

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();

		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// oldlen counts the length prefix plus the value bytes. When no description was stored,
		// oldlen and valueOffset both stay 0.
		int oldlen = 0;
		int valueOffset = 0;
		long wasBigString = 0;

		if ((data[start + 1] & 0x20) != 0) {
			// The absent flag is cleared up front. A null value sets it again below.
			data[start + 1] &= ~0x20;
		}
		else {
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			valueOffset = fieldPos;

			assert valueOffset < end;
			int stringlength = unpackInt(data, valueOffset);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valueOffset + stringlengthlength;
			oldlen = stringlengthlength + stringlength;

			assert stringlength >= 0;
			assert stringstart <= end;

			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		// Null removes the whole field, prefix included, and marks it absent. If nothing was
		// stored there is nothing to shrink.
		if (value == null) {
			data[start + 1] |= 0x20;
			if (oldlen != 0)
				shrinkObject(data, slot, valueOffset, oldlen);
			return;
		}

		// A valueOffset of 0 means no description was stored. A real field position is at least
		// start + 3, so it is never 0. The new field is inserted where the owner reference
		// currently begins.
		if (valueOffset == 0) {
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			valueOffset = fieldPos;
		}

		int len = Page.packedLength(value);
		boolean bigString = false;
		// strings larger than an eighth of a page are stored separately
		if (len > getPageSize() / 8) {
			// For example, with a 4096-byte page any packed length above 512 is replaced by an
			// 8-byte id.
			bigString = true;
			len = 8;
		}
		int stringlength = len;
		int stringlengthlength = packedIntLen(stringlength);

		// len now includes the length prefix, the same way oldlen was measured.
		len += stringlengthlength;
		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		}
		else {
			if (len > oldlen) {

				// A true result means the record moved. Page, slot and bounds are then resolved
				// again, and valueOffset is rebased on its distance from the record start.
				if (enlarge(data, slot, valueOffset, len - oldlen)) {

					// Taken before re-resolving, because start changes when the record moves.
					int relative = valueOffset - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();

					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(104, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");

					if (data[start] <= -127) {

						long ps = (data[start] == -128) ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

						slotPage = getPageFromPS(ps);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					valueOffset = start + relative; // update pointer
				}
			}
		}

		// The length prefix comes first. For a big string it is 8, the size of the id.
		packInt(data, valueOffset, stringlength);
		valueOffset += stringlengthlength;

		if (bigString) {

			// An existing id is reused: its 8 bytes stay where they are, and only the separately
			// stored string is rewritten.
			if (wasBigString != 0) {
				repackBigString(getSession(), getOwnerId(), wasBigString,
						value);
			} else {
				long stringId = packBigString(getSession(), getOwnerId(),
						value);
				setBigStringId(slotPage.getDataReadWrite(), valueOffset,
						stringId);
			}
		} else {
			// Switching from a big string to an inline one deletes the separate string. The page
			// data is fetched again before the inline bytes are packed.
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotPage.getDataReadWrite();
			}
			Page.packString(data, valueOffset, value);
		}
	}

	/**
	 * Checks write authority first. The unprotected variant writes without the check.
	 */
	@Override
	public void setDescription(String value) {
		checkWriteAuthority();
		setDescriptionPrivate(value);
	}

	private void setDescriptionUnprotected(String value) {
		setDescriptionPrivate(value);
	}

	/**
	 * Reads the owner library reference, which follows the description field when that field is
	 * present. A reference is stored as a packed, encoded page-and-slot difference from this
	 * object, and a stored 0 means null.
	 */
	private DomLibrary getOwnerDomLibraryPrivate() {

		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}
		// The description field is skipped by its length prefix plus its length. For a big string
		// that length is 8.
		if ((data[start + 1] & 0x20) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // description
		}

		assert fieldPos < end;
		long rel = unpackLong(data, fieldPos);
		if (rel == 0)
			return null;

		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomLibrary.newDomLibrary(idPage, idSlot);
	}

	public DomLibrary getOwnerDomLibrary() {
		checkReadAuthority();
		return getOwnerDomLibraryPrivate();
	}

	@Override
	public DomLibrary getOwnerDomLibraryUnprotected() {
		return getOwnerDomLibraryPrivate();
	}

	/**
	 * Same resize-and-rewrite scheme as the description setter, but the field is always present,
	 * so oldlen is simply the encoded size already there.
	 */
	private void setOwnerDomLibraryPrivate(DomLibrary value) {

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int valueOffset = 0;

		{
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			if ((data[start + 1] & 0x20) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // description
			}

			valueOffset = fieldPos;

		}

		assert valueOffset < end;
		// Size of the encoding currently stored, compared with the new one to decide whether to
		// shrink or enlarge.
		oldlen = packedLongLen(data, valueOffset);

		long rel;
		if (value == null) {
			rel = 0;
		}
		else {
			long diff;
			// Because 0 is reserved for null, the assert rules out a reference to this object
			// itself.
			diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			rel = getAbsDiff(diff);
		}

		int len = packedLongLen(rel);

		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		}
		else {
			if (len > oldlen) {

				// If the record moved, it is resolved again and the value position is rebased
				// before the reference is packed.
				if (enlarge(data, slot, valueOffset, len - oldlen)) {

					int relative = valueOffset - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();

					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(104, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");

					if (data[start] <= -127) {

						long ps = (data[start] == -128) ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

						slotPage = getPageFromPS(ps);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					valueOffset = start + relative; // update pointer
				}
			}
		}

		packLong(data, valueOffset, rel);
	}

	@Override
	protected void setOwnerDomLibrary(DomLibrary value) {
		checkWriteAuthority();
		setOwnerDomLibraryPrivate(value);
	}

	public void setOwnerDomLibraryUnprotected(DomLibrary value) {
		setOwnerDomLibraryPrivate(value);
	}

	/**
	 * The parent library reference sits directly after the owner library reference.
	 */
	private DomLibrary getParentLibraryRefPrivate() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}
		if ((data[start + 1] & 0x20) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // description
		}
		fieldPos += packedLongLen(data, fieldPos); // ownerLibraryref
		assert fieldPos < end;
		long rel = unpackLong(data, fieldPos);
		if (rel == 0)
			return null;

		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomLibrary.newDomLibrary(idPage, idSlot);
	}

	private DomLibrary getParentLibraryRef() {
		checkReadAuthority();
		return getParentLibraryRefPrivate();
	}

	@Override
	protected DomLibrary getParentLibraryRefUnprotected() {
		return getParentLibraryRefPrivate();
	}

	/**
	 * Same scheme as the owner setter, one packed reference further into the record.
	 */
	private void setParentLibraryRefPrivate(DomLibrary value) {

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();

		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int valueOffset = 0;

		{
			int fieldPos = start;
			fieldPos += 3; // skip id, pointerlength and type
			fieldPos += packedLongLen(data, fieldPos); // oid
			fieldPos += packedIntLen(data, fieldPos); // refcount
			if ((data[start + 1] & 0x40) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // sysid
			}
			if ((data[start + 1] & 0x20) == 0) {
				fieldPos += packedIntLen(data, fieldPos)
						+ unpackInt(data, fieldPos); // description
			}
			fieldPos += packedLongLen(data, fieldPos); // ownerLibraryref

			valueOffset = fieldPos;
		}

		assert valueOffset < end;
		oldlen = packedLongLen(data, valueOffset);

		long rel;
		if (value == null) {
			rel = 0;
		}
		else {
			long diff;
			diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			rel = getAbsDiff(diff);
		}
		int len = packedLongLen(rel);

		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		}
		else {
			if (len > oldlen) {

				if (enlarge(data, slot, valueOffset, len - oldlen)) {

					int relative = valueOffset - start;
					slotPage = getPage();
					data = slotPage.getDataReadWrite();

					slot = getSlot();

					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(104, getClass()
								.getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");

					if (data[start] <= -127) {

						long ps = (data[start] == -128) ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

						slotPage = getPageFromPS(ps);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					valueOffset = start + relative; // update pointer
				}
			}
		}
		packLong(data, valueOffset, rel);
	}

	@Override
	protected void setParentLibraryRef(DomLibrary value) {
		checkWriteAuthority();
		setParentLibraryRefPrivate(value);
	}

	private void setParentLibraryRefUnprotected(DomLibrary value) {
		setParentLibraryRefPrivate(value);
	}

	/**
	 * The child context reference sits after both library references. It is read the same way,
	 * with 0 meaning null.
	 */
	private DomLibraryChildContext getLibraryChildContextPrivate() {

		checkInterrupt();

		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass()
					.getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {

			long ps = (data[start] == -128) ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();

			slotPage = getPageFromPS(ps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip id, pointerlength and type
		fieldPos += packedLongLen(data, fieldPos); // oid
		fieldPos += packedIntLen(data, fieldPos); // refcount
		if ((data[start + 1] & 0x40) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // sysid
		}
		if ((data[start + 1] & 0x20) == 0) {
			fieldPos += packedIntLen(data, fieldPos)
					+ unpackInt(data, fieldPos); // description
		}
		fieldPos += packedLongLen(data, fieldPos); // ownerLibraryref
		fieldPos += packedLongLen(data, fieldPos); // parentLibraryref

		assert fieldPos < end;
		long rel = unpackLong(data, fieldPos);
		if (rel == 0)
			return null;

		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomLibraryChildContext.newDomLibraryChildContext(idPage, idSlot);
	}

	private DomLibraryChildContext getLibraryChildContext() {
		checkReadAuthority();
		return getLibraryChildContextPrivate();
	}

	@Override
	protected DomLibraryChildContext getLibraryChildContextUnprotected() {
		return getLibraryChildContextPrivate();
	}
}
