package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Record layout, in the order every accessor below walks it:
 */
abstract class DomLibraryStore extends DomLibraryChild {

	private void setNameInternalPrivate(String value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			// A slot whose end is not past its start holds no record. This is reported with the
			// class name, page id and slot.
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			// -128 means a packed relative page-and-slot difference follows the marker. Any other
			// marker of -127 or below uses the forwarded oid. Only one hop is followed, and the
			// target is read as the record itself.
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		long prevBigString = 0L;
		// The field is currently absent. Clearing the flag now lets the offset walk treat it as
		// present. oldSpace stays 0, and startPos is found below. A null value sets the flag back
		// again.
		if ((data0[start0 + 1] & 0x80) != 0) {
			data0[start0 + 1] &= ~0x80;
		} else {
			int cp = start0;
			cp += 3;
			if ((data0[start0 + 2] & 0x40) == 0) {
				cp += packedLongLen(data0, cp);
			}

			cp += packedLongLen(data0, cp);
			cp += packedIntLen(data0, cp);
			startPos = cp;

			assert startPos < end0;

			int l2 = unpackInt(data0, startPos);
			int l2l = packedIntLen(l2);
			int tiPos = startPos + l2l;
			// oldSpace is the prefix width plus the payload length, e.g. a 2-byte prefix before
			// 300 bytes gives 302.
			oldSpace = l2l + l2;

			assert l2 >= 0;

			assert tiPos <= end0;

			// A non-empty payload whose first byte is 0 is read as an 8-byte out-of-line string
			// id, so inline packed strings must never begin with 0. The l2 > 0 test stops an empty
			// value from being read this way, because its first byte belongs to the next field.
			if (data0[tiPos] == 0 && l2 > 0) {
				assert l2 == 8 : l2;

				prevBigString = getBigStringId(data0, tiPos);
			}
		}

		if (value == null) {
			data0[start0 + 1] |= 0x80;
			// Clearing the value removes its length prefix and payload entirely. The flag bit
			// alone then marks the field as null.
			if (oldSpace != 0) {
				shrinkObject(data0, soffset, startPos, oldSpace);
			}
		} else {
			// startPos is still 0 only when the field was absent. The field then goes straight
			// after the packed int, where enlarge opens room for it.
			if (startPos == 0) {
				int cp = start0;
				cp += 3;
				if ((data0[start0 + 2] & 0x40) == 0) {
					cp += packedLongLen(data0, cp);
				}

				cp += packedLongLen(data0, cp);
				cp += packedIntLen(data0, cp);
				startPos = cp;
			}

			int staSpace = Page.packedLength(value);
			boolean isBigString = false;
			// Values whose packed form exceeds a quarter page are stored out of line, and only an
			// 8-byte id is kept in the record. With a page size of 8192, that applies above 2048
			// bytes.
			if (staSpace > getPageSize() / 4) {
				isBigString = true;
				staSpace = 8;
			}

			int l1 = staSpace;
			int lSpace = packedIntLen(l1);
			staSpace += lSpace;
			// staSpace includes the length prefix, as oldSpace does, so both sizes are in the same
			// units. The record only grows or shrinks by the difference, at startPos.
			if (staSpace < oldSpace) {
				shrinkObject(data0, soffset, startPos, oldSpace - staSpace);
			} else if (staSpace > oldSpace && enlarge(data0, soffset, startPos, staSpace - oldSpace)) {
				// enlarge returning true means the record may have moved, so the array, slot and
				// offsets held so far are stale. The field position is kept as an offset from the
				// record start, and everything is resolved again, forwarding included.
				int pn = startPos - start0;
				page0 = this.getPage();
				data0 = page0.getDataReadWrite();
				soffset = this.getSlot();
				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);
				if (end0 <= start0) {
					throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}

				if (data0[start0] <= -127) {
					long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
							: this.getForwardedOid();
					page0 = this.getPageFromPS(realPAS);
					data0 = page0.getDataReadWrite();
					soffset = this.getSlotFromPS(realPAS);

					assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

					offset0 = getOffset(data0, soffset);
					start0 = Page.readUnsignedShort(data0, offset0);
					end0 = Page.readUnsignedShort(data0, offset0 - 2);

					assert end0 > start0;
				}

				// For example, a record at 200 with the field at 230 gives pn 30. If the record
				// now starts at 512, the field is written at 542.
				startPos = start0 + pn;
			}

			packInt(data0, startPos, l1);
			startPos += lSpace;
			if (isBigString) {
				// An existing out-of-line string is rewritten under the same id, so the 8 bytes at
				// startPos already hold the right id and are left untouched.
				if (prevBigString != 0L) {
					repackBigString(this.getSession(), this.getOwnerId(), prevBigString, value);
				} else {
					long bigs = packBigString(this.getSession(), this.getOwnerId(), value);
					// The id is written into an array fetched from page0 again after the
					// big-string store call, not into the earlier data0.
					setBigStringId(page0.getDataReadWrite(), startPos, bigs);
				}
			} else {
				// Moving from out-of-line to inline storage drops the old out-of-line string
				// first. data0 is then fetched again before the inline bytes are written.
				if (prevBigString != 0L) {
					deleteBigString(this.getSession(), this.getOwnerId(), prevBigString);
					data0 = page0.getDataReadWrite();
				}

				Page.packString(data0, startPos, value);
			}
		}
	}

	@Override
	protected void setNameInternal(String name) {
		this.checkWriteAuthority();
		this.setNameInternalPrivate(name);
	}

	private void setNameInternalUnprotected(String name) {
		this.setNameInternalPrivate(name);
	}

	private String getDescriptionPrivate() {
		this.checkInterrupt();
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadOnly();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadOnly();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		// A set 0x40 bit on the flag byte means a null description. Otherwise the name is skipped
		// first, but only while its 0x80 bit is clear.
		if ((data0[start0 + 1] & 0x40) != 0) {
			return null;
		}

		int start2 = start0;
		start2 += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			start2 += packedLongLen(data0, start2);
		}

		start2 += packedLongLen(data0, start2);
		start2 += packedIntLen(data0, start2);
		if ((data0[start0 + 1] & 0x80) == 0) {
			start2 += packedIntLen(data0, start2) + unpackInt(data0, start2);
		}

		assert start2 < end0;

		int l2 = unpackInt(data0, start2);
		start2 += packedIntLen(l2);
		int tiPos = start2 + l2;

		assert start2 <= end0;

		assert tiPos <= end0;

		// Here tiPos is the end of the payload. In the setters the same name marks its start.
		if (data0[start2] == 0 && tiPos > start2) {
			assert tiPos - start2 == 8;

			long bigOid = getBigStringId(data0, start2);
			return unpackBigString(this.getSession(), bigOid);
		}
		return Page.unpackString(data0, start2, tiPos);
	}

	@Override
	public String getDescription() {
		this.checkReadAuthority();
		return this.getDescriptionPrivate();
	}

	private String getDescriptionUnprotected() {
		return this.getDescriptionPrivate();
	}

	private void setDescriptionPrivate(String value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		long prevBigString = 0L;
		// The description sits after the name, so the walk also skips the name when present.
		// Otherwise this follows the same steps as setNameInternalPrivate, with 0x40 as the null
		// flag.
		if ((data0[start0 + 1] & 0x40) != 0) {
			data0[start0 + 1] &= ~0x40;
		} else {
			int cp = start0;
			cp += 3;
			if ((data0[start0 + 2] & 0x40) == 0) {
				cp += packedLongLen(data0, cp);
			}

			cp += packedLongLen(data0, cp);
			cp += packedIntLen(data0, cp);
			if ((data0[start0 + 1] & 0x80) == 0) {
				cp += packedIntLen(data0, cp) + unpackInt(data0, cp);
			}

			startPos = cp;

			assert startPos < end0;

			int l2 = unpackInt(data0, startPos);
			int l2l = packedIntLen(l2);
			int tiPos = startPos + l2l;
			oldSpace = l2l + l2;

			assert l2 >= 0;

			assert tiPos <= end0;

			if (data0[tiPos] == 0 && l2 > 0) {
				assert l2 == 8 : l2;

				prevBigString = getBigStringId(data0, tiPos);
			}
		}

		if (value == null) {
			data0[start0 + 1] |= 0x40;
			if (oldSpace != 0) {
				shrinkObject(data0, soffset, startPos, oldSpace);
			}
		} else {
			if (startPos == 0) {
				int cp = start0;
				cp += 3;
				if ((data0[start0 + 2] & 0x40) == 0) {
					cp += packedLongLen(data0, cp);
				}

				cp += packedLongLen(data0, cp);
				cp += packedIntLen(data0, cp);
				if ((data0[start0 + 1] & 0x80) == 0) {
					cp += packedIntLen(data0, cp) + unpackInt(data0, cp);
				}

				startPos = cp;
			}

			int staSpace = Page.packedLength(value);
			boolean isBigString = false;
			if (staSpace > getPageSize() / 4) {
				isBigString = true;
				staSpace = 8;
			}

			int l1 = staSpace;
			int lSpace = packedIntLen(l1);
			staSpace += lSpace;
			if (staSpace < oldSpace) {
				shrinkObject(data0, soffset, startPos, oldSpace - staSpace);
			} else if (staSpace > oldSpace && enlarge(data0, soffset, startPos, staSpace - oldSpace)) {
				int pn = startPos - start0;
				page0 = this.getPage();
				data0 = page0.getDataReadWrite();
				soffset = this.getSlot();
				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);
				if (end0 <= start0) {
					throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}

				if (data0[start0] <= -127) {
					long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
							: this.getForwardedOid();
					page0 = this.getPageFromPS(realPAS);
					data0 = page0.getDataReadWrite();
					soffset = this.getSlotFromPS(realPAS);

					assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

					offset0 = getOffset(data0, soffset);
					start0 = Page.readUnsignedShort(data0, offset0);
					end0 = Page.readUnsignedShort(data0, offset0 - 2);

					assert end0 > start0;
				}

				startPos = start0 + pn;
			}

			packInt(data0, startPos, l1);
			startPos += lSpace;
			if (isBigString) {
				if (prevBigString != 0L) {
					repackBigString(this.getSession(), this.getOwnerId(), prevBigString, value);
				} else {
					long bigs = packBigString(this.getSession(), this.getOwnerId(), value);
					setBigStringId(page0.getDataReadWrite(), startPos, bigs);
				}
			} else {
				if (prevBigString != 0L) {
					deleteBigString(this.getSession(), this.getOwnerId(), prevBigString);
					data0 = page0.getDataReadWrite();
				}

				Page.packString(data0, startPos, value);
			}
		}
	}

	@Override
	public void setDescription(String disc) {
		this.checkWriteAuthority();
		this.setDescriptionPrivate(disc);
	}

	private void setDescriptionUnprotected(String disc) {
		this.setDescriptionPrivate(disc);
	}

	private DomLibrary getOwnerDomLibraryPrivate() {
		this.checkInterrupt();
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadOnly();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadOnly();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		assert pos < end0;

		long val = unpackLong(data0, pos);
		// A stored 0 means no owner library. Otherwise the difference is added to this object's
		// page and slot.
		if (val == 0L) {
			return null;
		}
		long diff = getRelDiff(val);
		long realPAS = this.getPageAndSlot() + diff;
		Page newPage = this.getPageFromPS(realPAS);
		int newSlot = this.getSlotFromPS(realPAS);
		return DomLibrary.newDomLibrary(newPage, newSlot);
	}

	public DomLibrary getOwnerDomLibrary() {
		this.checkReadAuthority();
		return this.getOwnerDomLibraryPrivate();
	}

	@Override
	public DomLibrary getOwnerDomLibraryUnprotected() {
		return this.getOwnerDomLibraryPrivate();
	}

	private void setOwnerDomLibraryPrivate(DomLibrary value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		startPos = pos;

		assert startPos < end0;

		oldSpace = packedLongLen(data0, startPos);
		long packed;
		if (value == null) {
			packed = 0L;
		} else {
			// The reference is stored as a difference from this object's page and slot. Its packed
			// width can change with the value, so the record is resized before packLong writes it.
			long diff = value.getPageAndSlot() - this.getPageAndSlot();

			// Zero is reserved for null, so a reference to this same page and slot is not allowed.
			assert diff != 0L : diff;

			packed = getAbsDiff(diff);
		}

		int newSpace = packedLongLen(packed);
		if (newSpace < oldSpace) {
			shrinkObject(data0, soffset, startPos, oldSpace - newSpace);
		} else if (newSpace > oldSpace && enlarge(data0, soffset, startPos, newSpace - oldSpace)) {
			int reloffset = startPos - start0;
			page0 = this.getPage();
			data0 = page0.getDataReadWrite();
			soffset = this.getSlot();
			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);
			if (end0 <= start0) {
				throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
			}

			if (data0[start0] <= -127) {
				long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
						: this.getForwardedOid();
				page0 = this.getPageFromPS(realPAS);
				data0 = page0.getDataReadWrite();
				soffset = this.getSlotFromPS(realPAS);

				assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);

				assert end0 > start0;
			}

			startPos = start0 + reloffset;
		}

		packLong(data0, startPos, packed);
	}

	@Override
	protected void setOwnerDomLibrary(DomLibrary owner) {
		this.checkWriteAuthority();
		this.setOwnerDomLibraryPrivate(owner);
	}

	public void setOwnerDomLibraryUnprotected(DomLibrary owner) {
		this.setOwnerDomLibraryPrivate(owner);
	}

	private DomLibrary getParentLibraryRefPrivate() {
		this.checkInterrupt();
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadOnly();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadOnly();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		// The parent reference follows the owner reference, which is skipped by its packed width.
		pos += packedLongLen(data0, pos);

		assert pos < end0;

		long val = unpackLong(data0, pos);
		if (val == 0L) {
			return null;
		}
		long diff = getRelDiff(val);
		long realPAS = this.getPageAndSlot() + diff;
		Page newPage = this.getPageFromPS(realPAS);
		int newSlot = this.getSlotFromPS(realPAS);
		return DomLibrary.newDomLibrary(newPage, newSlot);
	}

	private DomLibrary getParentLibraryRef() {
		this.checkReadAuthority();
		return this.getParentLibraryRefPrivate();
	}

	@Override
	protected DomLibrary getParentLibraryRefUnprotected() {
		return this.getParentLibraryRefPrivate();
	}

	private void setParentLibraryRefPrivate(DomLibrary value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		// As in the getter, the owner reference is skipped to reach the parent reference.
		pos += packedLongLen(data0, pos);
		startPos = pos;

		assert startPos < end0;

		oldSpace = packedLongLen(data0, startPos);
		long packed;
		if (value == null) {
			packed = 0L;
		} else {
			long diff = value.getPageAndSlot() - this.getPageAndSlot();

			assert diff != 0L : diff;

			packed = getAbsDiff(diff);
		}

		int newSpace = packedLongLen(packed);
		if (newSpace < oldSpace) {
			shrinkObject(data0, soffset, startPos, oldSpace - newSpace);
		} else if (newSpace > oldSpace && enlarge(data0, soffset, startPos, newSpace - oldSpace)) {
			int reloffset = startPos - start0;
			page0 = this.getPage();
			data0 = page0.getDataReadWrite();
			soffset = this.getSlot();
			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);
			if (end0 <= start0) {
				throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
			}

			if (data0[start0] <= -127) {
				long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
						: this.getForwardedOid();
				page0 = this.getPageFromPS(realPAS);
				data0 = page0.getDataReadWrite();
				soffset = this.getSlotFromPS(realPAS);

				assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);

				assert end0 > start0;
			}

			startPos = start0 + reloffset;
		}

		packLong(data0, startPos, packed);
	}
}
