package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/*
 * This section contains the private reader and writer pairs for the description, owner library,
 * parent library reference and library child context fields, which are stored in a page slot
 * and may be forwarded elsewhere.
 */
abstract class DomCatalogStore extends DomLibrary {

	/** The actual implementation of {@link #setDescription(String)}. */
	private void setDescriptionPrivate(final String value) {
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		// end not past start means the slot holds no record, which is reported as error 104 with
		// class, page id and slot.
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// A first byte of -128 or -127 marks a forwarded record. With -128 a relative offset to
		// the target follows the marker; with -127 the target comes from getForwardedOid. All
		// reads and writes then use the target's page and slot.
		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			// The slot must be below the value read at byte 27 of the target page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		long wasBigString = 0;

		// A set 0x20 flag means the description is absent, so there is no old field to measure.
		// The flag is cleared here and set again below if the new value is null. oldlen and
		// fieldOffset stay 0, and fieldOffset 0 tells the later branch to compute the insertion
		// point.
		if ((data[start + 1] & 0x20) != 0)
			data[start + 1] &= ~0x20;
		else {
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;

			// oldlen covers both the length prefix and the stored bytes, since both are removed or
			// replaced together.
			int stringlength = unpackInt(data, fieldOffset);
			int stringlengthlength = packedIntLen(stringlength);

			int stringstart = fieldOffset + stringlengthlength;
			oldlen = stringlengthlength + stringlength;

			assert stringlength >= 0;
			assert stringstart <= end;

			// check for pointer to big string
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		// check value
		if (value == null) {
			// Only the flag marks null. The old field bytes, if any, are removed so the following
			// refs move up.
			data[start + 1] |= 0x20;

			if (oldlen != 0)
				shrinkObject(data, slot, fieldOffset, oldlen);
		} else {
			// determine field offset (if we didn't do that before)
			if (fieldOffset == 0) {
				// Reached only when the description was absent. With 0x20 now cleared, the cursor
				// stops where the new field is inserted, just before the owner ref.
				int cursor = start;
				cursor += 3;
				cursor += packedLongLen(data, cursor);
				cursor += packedIntLen(data, cursor);
				if ((data[start + 1] & 0x40) == 0)
					cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

				fieldOffset = cursor;
			}

			// determine the size of the string
			int len = Page.packedLength(value);

			// make a decision about the string-is-bigString
			boolean bigString = false;
			// A string whose packed form exceeds a fifth of the page size goes out of line, and
			// only an 8-byte id stays in the record. With a 4096-byte page the limit is 819 bytes,
			// so a 1000-byte string takes 8 bytes plus its length prefix.
			if (len > (getPageSize() / 5)) {
				bigString = true;
				len = 8;
			}

			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;

			// The whole field, prefix included, is resized by the difference before anything is
			// written.
			if (len < oldlen)
				shrinkObject(data, slot, fieldOffset, (oldlen - len));
			else if (len > oldlen) {
				// we might end up on another page
				if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
					// enlarge returned true, so the record may now live elsewhere. The field
					// position is kept relative to the record start and re-applied after page,
					// slot and any forwarding are looked up again.
					int relative = fieldOffset - start;

					page = getPage();
					data = page.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					if (end <= start)
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

					// object may have been forwarded
					if (data[start] <= -127) {
						// get OID of forwarded object
						long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
						page = this.getPageFromPS(oid);
						data = page.getDataReadWrite();
						slot = getSlotFromPS(oid);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}

					fieldOffset = start + relative;
				}
			}

			// write the string on the page

			// set the field length
			packInt(data, fieldOffset, stringlength);
			fieldOffset += stringlengthlength;

			if (bigString) {
				// An existing big string is rewritten under its old id. The id bytes already in
				// the field stay valid, and the field size is unchanged, so nothing more is
				// written to the page.
				if (wasBigString != 0)
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					long id = packBigString(getSession(), getOwnerId(), value);
					// The page bytes are fetched again from page after packBigString instead of
					// reusing data.
					setBigStringId(page.getDataReadWrite(), fieldOffset, id);
				}
			} else {
				// The new value fits inline, so a previous big string is deleted and the page
				// bytes are fetched again before the inline write.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = page.getDataReadWrite();
				}
				Page.packString(data, fieldOffset, value);
			}
		}

	}

	/**
	 * Set the description of this {@link DomLibrary}.
	 *
	 * @param description the description; may be <code>null</code>.
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	public void setDescription(final String description) {
		// Write authority is checked before anything is written. The Unprotected variants skip
		// this check.
		checkWriteAuthority();
		setDescriptionPrivate(description);
	}

	/**
	 * See {@link #setDescription(String)} ...
	 */
	private void setDescriptionUnprotected(final String description) {
		setDescriptionPrivate(description);
	}

	/**
	 * The actual implementation of {@link #getOwnerDomLibrary()}.
	 *
	 * @return the owner library. Can be <code>null</code>.
	 */
	private DomLibrary getOwnerDomLibraryPrivate() {
		// Getters check for interruption and open the page read-only, while setters take it
		// read-write.
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// Record layout from start: 3 header bytes, a packed long, a packed int, a length-prefixed
		// field present only while flag 0x40 is clear, the description present only while 0x20 is
		// clear, then the owner library, parent library and child context refs as packed longs.
		// Every reader and writer in this class walks this same order, so a change to one must be
		// made to all.
		int cursor = start;
		cursor += 3;
		cursor += packedLongLen(data, cursor);
		cursor += packedIntLen(data, cursor);
		if ((data[start + 1] & 0x40) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		if ((data[start + 1] & 0x20) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

		assert cursor < end;
		// 0 means no owner library. Any other value is decoded with getRelDiff into an offset from
		// this object's page-and-slot.
		long longEDFValue = unpackLong(data, cursor);
		if (longEDFValue == 0)
			return null;
		else {
			long diff = getRelDiff(longEDFValue);
			long oid = getPageAndSlot() + diff;
			Page editPage = getPageFromPS(oid);
			int editSlot = getSlotFromPS(oid);
			return DomLibrary.newDomLibrary(editPage, editSlot);
		}
	}

	/**
	 * Get the library that is , if any, associated with this {@link DomCatalog}.
	 *
	 * @return the {@link DomLibrary} if any. <code>null</code> otherwise.
	 * @throws MinetraException if there is no read authority.
	 */
	@Override
	public DomLibrary getOwnerDomLibrary() {
		// Read authority is checked here. getOwnerDomLibraryUnprotected reads the same field
		// without it.
		checkReadAuthority();
		return getOwnerDomLibraryPrivate();
	}

	/**
	 * See {@link #getOwnerDomLibrary()} ...
	 */
	@Override
	public DomLibrary getOwnerDomLibraryUnprotected() {
		return getOwnerDomLibraryPrivate();
	}

	/** The actual implementation of {@link #setOwnerDomLibrary(DomLibrary)}. */
	private void setOwnerDomLibraryPrivate(final DomLibrary libraryRef) {
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		{
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			if ((data[start + 1] & 0x20) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;
			// oldlen is the packed size currently on the page. A new value with a different packed
			// size changes the record length and moves the fields after it.
			oldlen = packedLongLen(data, fieldOffset);
		}

		// encode the library ref
		long encodedOID;
		if (libraryRef == null)
			encodedOID = 0;
		else {
			// References are stored as the difference between the target's page-and-slot and this
			// object's, encoded by getAbsDiff. A zero difference is rejected by the assert, and a
			// stored 0 means null.
			long oid = libraryRef.getPageAndSlot() - getPageAndSlot();
			assert oid != 0 : oid;
			encodedOID = getAbsDiff(oid);
		}

		// determine new field length
		int len = packedLongLen(encodedOID);

		// The packed size depends on the value, so the record shrinks or grows by the difference
		// before the new value is written. Equal sizes need no move.
		if (len < oldlen)
			shrinkObject(data, slot, fieldOffset, (oldlen - len));
		else if (len > oldlen) {
			// we might end up on another page
			if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
				int relative = fieldOffset - start;

				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				// object may have been forwarded
				if (data[start] <= -127) {
					// get OID of forwarded object
					long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					page = this.getPageFromPS(oid);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(oid);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}

				fieldOffset = start + relative;
			}
		}

		// write the library ref EDF value
		packLong(data, fieldOffset, encodedOID);
	}

	/**
	 * Set the {@link DomLibrary} that owns this {@link DomCatalog}.
	 *
	 * @param ownerDomLibrary the {@link DomLibrary} that owns this {@link DomCatalog}
	 *            .
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	protected void setOwnerDomLibrary(DomLibrary ownerDomLibrary) {
		checkWriteAuthority();
		setOwnerDomLibraryPrivate(ownerDomLibrary);
	}

	/**
	 * Skips the write-authority check that setOwnerDomLibrary performs.
	 */
	@Override
	public void setOwnerDomLibraryUnprotected(final DomLibrary libraryRef) {
		setOwnerDomLibraryPrivate(libraryRef);
	}

	/**
	 * The actual implementation of {@link #getParentLibraryRef()}.
	 *
	 * @return the parent library. Can be <code>null</code>.
	 */
	private DomLibrary getParentLibraryRefPrivate() {
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int cursor = start;
		cursor += 3;
		cursor += packedLongLen(data, cursor);
		cursor += packedIntLen(data, cursor);
		if ((data[start + 1] & 0x40) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		if ((data[start + 1] & 0x20) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		// Skips the owner library ref, which precedes the parent ref.
		cursor += packedLongLen(data, cursor);

		assert cursor < end;
		long longEDFValue = unpackLong(data, cursor);
		if (longEDFValue == 0)
			return null;
		else {
			long diff = getRelDiff(longEDFValue);
			long oid = getPageAndSlot() + diff;
			Page editPage = getPageFromPS(oid);
			int editSlot = getSlotFromPS(oid);
			return DomLibrary.newDomLibrary(editPage, editSlot);
		}
	}

	/**
	 * Get the parent library, if any, of this {@link DomCatalog}.
	 *
	 * @return the {@link DomLibrary} if any. <code>null</code> otherwise.
	 * @throws MinetraException if there is no read authority.
	 */
	private DomLibrary getParentLibraryRef() {
		checkReadAuthority();
		return getParentLibraryRefPrivate();
	}

	/**
	 * See {@link #getParentLibraryRef()} ...
	 */
	@Override
	protected DomLibrary getParentLibraryRefUnprotected() {
		return getParentLibraryRefPrivate();
	}

	/**
	 * Writes the parent library ref, the packed long after the owner ref, with the same resize and
	 * relocation handling as the owner setter.
	 */
	private void setParentLibraryRefPrivate(final DomLibrary libraryRef) {
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		{
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			if ((data[start + 1] & 0x20) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			// Skips the owner library ref, so the cursor lands on the parent ref.
			cursor += packedLongLen(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;
			oldlen = packedLongLen(data, fieldOffset);
		}

		// encode the library ref
		long encodedOID;
		if (libraryRef == null)
			encodedOID = 0;
		else {
			long oid = libraryRef.getPageAndSlot() - getPageAndSlot();
			assert oid != 0 : oid;
			encodedOID = getAbsDiff(oid);
		}

		// determine new field length
		int len = packedLongLen(encodedOID);

		if (len < oldlen)
			shrinkObject(data, slot, fieldOffset, (oldlen - len));
		else if (len > oldlen) {
			// we might end up on another page
			if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
				int relative = fieldOffset - start;

				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				// object may have been forwarded
				if (data[start] <= -127) {
					// get OID of forwarded object
					long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					page = this.getPageFromPS(oid);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(oid);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}

				fieldOffset = start + relative;
			}
		}

		// write the library ref EDF value
		packLong(data, fieldOffset, encodedOID);
	}

	/**
	 * Set the {@link DomLibrary} that this {@link DomCatalog} is relative to.
	 *
	 * @param libraryRef the library that this catalog is relative to.
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	protected void setParentLibraryRef(DomLibrary libraryRef) {
		checkWriteAuthority();
		setParentLibraryRefPrivate(libraryRef);
	}

	/**
	 * See {@link #setParentLibraryRef(DomLibrary)} ...
	 */
	private void setParentLibraryRefUnprotected(final DomLibrary libraryRef) {
		setParentLibraryRefPrivate(libraryRef);
	}

	/**
	 * The actual implementation of {@link #getLibraryChildContext()}.
	 *
	 * @return the context. Can be <code>null</code>.
	 */
	private DomLibraryChildContext getLibraryChildContextPrivate() {
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int cursor = start;
		cursor += 3;
		cursor += packedLongLen(data, cursor);
		cursor += packedIntLen(data, cursor);
		if ((data[start + 1] & 0x40) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		if ((data[start + 1] & 0x20) == 0)
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		// Skips the owner library and parent library refs, which precede the child context ref.
		cursor += packedLongLen(data, cursor);
		cursor += packedLongLen(data, cursor);

		assert cursor < end;
		long longEDFValue = unpackLong(data, cursor);
		if (longEDFValue == 0)
			return null;
		else {
			long diff = getRelDiff(longEDFValue);
			long oid = getPageAndSlot() + diff;
			Page editPage = getPageFromPS(oid);
			int editSlot = getSlotFromPS(oid);
			return DomLibraryChildContext.newDomLibraryChildContext(editPage, editSlot);
		}
	}

	/**
	 * Get the library child context, if any, associated with this
	 * {@link DomCatalog}.
	 *
	 * @return the {@link DomLibraryChildContext} if any. <code>null</code>
	 *         otherwise.
	 * @throws MinetraException if there is no read authority.
	 */
	private DomLibraryChildContext getLibraryChildContext() {
		checkReadAuthority();
		return getLibraryChildContextPrivate();
	}

	/**
	 * See {@link #getLibraryChildContext()} ...
	 */
	@Override
	protected DomLibraryChildContext getLibraryChildContextUnprotected() {
		return getLibraryChildContextPrivate();
	}

	/** The actual implementation of {@link #setLibraryChildContext(DomLibraryChildContext)}. */
	private void setLibraryChildContextPrivate(final DomLibraryChildContext libraryChildContext) {
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);

		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (data[start] <= -127) {
			// get OID of forwarded object
			long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			page = getPageFromPS(oid);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(oid);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// determine size of old field
		int oldlen = 0;
		int fieldOffset = 0;
		{
			int cursor = start;
			cursor += 3;
			cursor += packedLongLen(data, cursor);
			cursor += packedIntLen(data, cursor);
			if ((data[start + 1] & 0x40) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			if ((data[start + 1] & 0x20) == 0)
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			cursor += packedLongLen(data, cursor);
			// Skips the owner library and parent library refs, so the cursor lands on the child
			// context ref.
			cursor += packedLongLen(data, cursor);

			fieldOffset = cursor;

			assert fieldOffset < end;
			oldlen = packedLongLen(data, fieldOffset);
		}

		// encode the DomLibraryChildContext
		long encodedOID;
		if (libraryChildContext == null)
			encodedOID = 0;
		else {
			// Encoded the same way as the library refs: a nonzero difference of page-and-slot,
			// with 0 meaning null.
			long oid = libraryChildContext.getPageAndSlot() - getPageAndSlot();
			assert oid != 0 : oid;
			encodedOID = getAbsDiff(oid);
		}

		// determine new field length
		int len = packedLongLen(encodedOID);

		if (len < oldlen)
			shrinkObject(data, slot, fieldOffset, (oldlen - len));
		else if (len > oldlen) {
			// we might end up on another page
			if (enlarge(data, slot, fieldOffset, (len - oldlen))) {
				int relative = fieldOffset - start;

				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				// object may have been forwarded
				if (data[start] <= -127) {
					// get OID of forwarded object
					long oid = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
							: getForwardedOid();
					page = this.getPageFromPS(oid);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(oid);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}

				fieldOffset = start + relative;
			}
		}

		// write the library childContext EDF value
		packLong(data, fieldOffset, encodedOID);
	}

	/**
	 * Set the {@link DomLibraryChildContext} that the relation with the
	 * parent-library is described in.
	 * 
	 * @param childContext the childContext to set.
	 * @throws MinetraException if there is no write authority.
	 */
	@Override
	protected void setLibraryChildContext(DomLibraryChildContext childContext) {
		checkWriteAuthority();
		setLibraryChildContextPrivate(childContext);
	}

	/**
	 * See {@link #setLibraryChildContext(DomLibraryChildContext)} ...
	 */
	private void setLibraryChildContextUnprotected(final DomLibraryChildContext childContext) {
		setLibraryChildContextPrivate(childContext);
	}
}
