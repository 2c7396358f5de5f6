package com.minetra.dom;
import com.minetra.core.index.IndexListNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseRef;
import com.minetra.kernel.Page;

/**
 * Accessors for fields stored in this object's slotted-page record. Each one finds the record,
 * follows a forwarding marker if there is one, and then skips the packed fields in order. The skip
 * sequence is repeated in every accessor, so adding, removing or reordering a field means changing
 * every one of them in the same way.
 */
abstract class DomLibraryStore extends DomLibraryChild {
	private void setIndexListHeadUnprotected(IndexListNode highestList) {
		setIndexListHeadPrivate(highestList);
	}

	/**
	 * Reads the database reference that follows the fixed run of packed fields. Returns null when
	 * none is set.
	 */
	private DatabaseRef getDatabaseRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A record whose end does not lie after its start is rejected with error 104, naming the
		// class, page id and slot.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		// A first byte of -128 or -127 (the only byte values at or below -127) means the record
		// lives elsewhere. With -128, a relative difference from this object's page-and-slot is
		// packed after the marker. With -127, getForwardedOid supplies the target. Either way, all
		// following reads use the target page and slot.
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		// Skips the three-byte header. Flag bits in header bytes 1 and 2 mark optional fields that
		// are absent, and a clear bit means the field is present and must be skipped.
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			// This field is a packed length followed by that many bytes, so both the prefix and
			// the body are skipped.
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long encoded = unpackLong(data, pos);
		// An encoded value of zero stands for no reference, and the method returns null.
		if (encoded == 0L) {
			return null;
		}
		long diff = getRelDiff(encoded);
		// References are stored relative to this object's own page-and-slot, not as absolute ids.
		long refId = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(refId);
		int idslot = getSlotFromPS(refId);
		return DatabaseRef.newDatabaseRef(idpage, idslot);
	}

	/**
	 * Checks read authority before reading. The Unprotected variant skips that check for callers
	 * that have already done it.
	 */
	DatabaseRef getDatabaseRef() {
		checkReadAuthority();
		return getDatabaseRefPrivate();
	}

	protected DatabaseRef getDatabaseRefUnprotected() {
		return getDatabaseRefPrivate();
	}

	/**
	 * Writes the database reference, or clears it when given null, in the same field position the
	 * getter reads.
	 */
	private void setDatabaseRefPrivate(DatabaseRef value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		valuePos = pos;
		assert valuePos < end;
		oldLen = packedLongLen(data, valuePos);
		long encoded;
		if (value == null) {
			encoded = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// Zero is reserved for null, so a stored reference must never point at this object
			// itself.
			assert diff != 0L : diff;
			encoded = getAbsDiff(diff);
		}
		int len = packedLongLen(encoded);
		int relative;
		// Values are packed with variable length, so the record is shrunk or enlarged at valuePos
		// by the difference. For example, if the old value took 1 byte and the new one needs 3,
		// enlarge is asked for 2 more bytes. When the lengths are equal, or enlarge returns false,
		// the value is overwritten at the original position.
		if (len < oldLen) {
			shrinkObject(data, slot, valuePos, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
			// When enlarge returns true, the code treats the earlier data, slot and start as stale
			// and resolves the record again from getPage and getSlot, including any forwarding.
			// Writing through the old array or offset after this point would put the bytes in the
			// wrong place.
			relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refPs);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPs);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			// The field keeps its distance from the record start. For example, start 100 and
			// valuePos 140 give relative 40; if the record now starts at 20, the value is written
			// at 60.
			valuePos = start + relative;
		}
		packLong(data, valuePos, encoded);
	}

	void setDatabaseRef(DatabaseRef value) {
		checkWriteAuthority();
		setDatabaseRefPrivate(value);
	}

	protected void setDatabaseRefUnprotected(DatabaseRef value) {
		setDatabaseRefPrivate(value);
	}

	/**
	 * Reads last id, one packed long past the database reference. It is stored as a plain value,
	 * not relative to this object.
	 */
	private long getLastIdPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		return unpackLong(data, pos);
	}

	/**
	 * Public read that checks read authority. The private Unprotected variant does not.
	 */
	public long getLastId() {
		checkReadAuthority();
		return getLastIdPrivate();
	}

	private long getLastIdUnprotected() {
		return getLastIdPrivate();
	}

	private void setLastIdPrivate(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		valuePos = pos;
		assert valuePos < end;
		oldLen = packedLongLen(data, valuePos);
		// Last id is packed as given, so its length depends only on the value itself.
		int len = packedLongLen(value);
		int relative;
		if (len < oldLen) {
			shrinkObject(data, slot, valuePos, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
			relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refPs);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPs);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valuePos = start + relative;
		}
		packLong(data, valuePos, value);
	}

	/**
	 * Public write that checks write authority. setLastIdUnprotected is public as well but
	 * performs no check.
	 */
	public void setLastId(long value) {
		checkWriteAuthority();
		setLastIdPrivate(value);
	}

	public void setLastIdUnprotected(long value) {
		setLastIdPrivate(value);
	}

	/**
	 * Reads the catalog reference, two packed longs past the database reference. It uses the same
	 * zero-means-null, relative encoding.
	 */
	private DomCatalog getCatalogRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		long encoded = unpackLong(data, pos);
		if (encoded == 0L) {
			return null;
		}
		long diff = getRelDiff(encoded);
		long refId = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(refId);
		int idslot = getSlotFromPS(refId);
		return DomCatalog.newDomCatalog(idpage, idslot);
	}

	DomCatalog getCatalogRef() {
		checkReadAuthority();
		return getCatalogRefPrivate();
	}

	private DomCatalog getCatalogRefUnprotected() {
		return getCatalogRefPrivate();
	}

	/**
	 * Writes the catalog reference using the same encoding and resizing rules as
	 * setDatabaseRefPrivate.
	 */
	private void setCatalogRefPrivate(DomCatalog value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		valuePos = pos;
		assert valuePos < end;
		oldLen = packedLongLen(data, valuePos);
		long encoded;
		if (value == null) {
			encoded = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			encoded = getAbsDiff(diff);
		}
		int len = packedLongLen(encoded);
		int relative;
		if (len < oldLen) {
			shrinkObject(data, slot, valuePos, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
			relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refPs);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPs);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valuePos = start + relative;
		}
		packLong(data, valuePos, encoded);
	}

	void setCatalogRef(DomCatalog value) {
		checkWriteAuthority();
		setCatalogRefPrivate(value);
	}

	protected void setCatalogRefUnprotected(DomCatalog value) {
		setCatalogRefPrivate(value);
	}

	/**
	 * Reads the child segment id, which sits three packed longs past the database reference. The
	 * value is either an inline string or an eight-byte big-string id.
	 */
	private String getChildSegmentIdInternalPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// A set bit 32 in header byte 1 means the field is absent, and null is returned without
		// walking the record.
		if ((data[start + 1] & 32) != 0) {
			return null;
		} else {
			int pos = start;
			pos += 3;
			if ((data[start + 2] & 64) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 128) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start + 1] & 64) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 16) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & 8) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			assert pos < end;
			int stringLength = unpackInt(data, pos);
			// The string body follows its packed length prefix. stringEnd must not pass the record
			// end.
			pos += packedIntLen(stringLength);
			int stringEnd = pos + stringLength;
			assert pos <= end;
			assert stringEnd <= end;
			// A zero-length value never takes the big-string path, because that path also requires
			// stringEnd to lie past pos.
			if (data[pos] == 0 && stringEnd > pos) {
				// A leading zero byte marks a reference to a big string stored elsewhere
				assert stringEnd - pos == 8;
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			} else {
				return Page.unpackString(data, pos, stringEnd);
			}
		}
	}

	protected String getChildSegmentIdInternal() {
		checkReadAuthority();
		return getChildSegmentIdInternalPrivate();
	}

	private String getChildSegmentIdInternalUnprotected() {
		return getChildSegmentIdInternalPrivate();
	}

}
