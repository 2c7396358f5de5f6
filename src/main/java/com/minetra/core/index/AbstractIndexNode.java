/*
 * Reads and writes the fields of one index-node record held in a page slot, and creates,
 * serializes, deserializes, clones and releases such records. Every accessor begins the same way:
 * it finds the record's start through the slot table and throws OBJECT_DEAD when the stored end is
 * not past that start. When the first byte is -128 or -127 it follows a redirect. The record is a
 * 3-byte header (type byte, null-flags byte, third byte), then name and description as
 * length-prefixed strings, the index-base and owner references as packed longs, the options as a
 * packed int, and the key name running to the record end. Each field is found by skipping those
 * before it, so a writer that changes a field's size resizes the record and, when enlarge returns
 * true, locates it again. Strings longer than a quarter of the page are kept outside the record,
 * which holds an 8-byte id marked by a leading zero byte.
 */
package com.minetra.core.index;

/***
 * <P>
 * <b>Abstract base class for index nodes</b>
 * </P>
 */

abstract class AbstractIndexNode extends MetadataIndex {

	/**
	 * Passes the page and slot to the superclass; every accessor below resolves the record from
	 * them through getPage and getSlot.
	 */
	AbstractIndexNode(com.minetra.kernel.Page pp, int s) {
		super(pp, s);
	}

	/**
	 * Builds a node for the same page id and slot as seen through another session. The current
	 * page is flushed before sess fetches it by id, so the bytes written through this node are in
	 * place when the other session loads the page.
	 */
	public MetadataValueIndex cloneAt(com.minetra.kernel.Session sess) {
		com.minetra.kernel.Page p1 = getPage();
		p1.flush();
		com.minetra.kernel.Page p2 = sess.getPage(p1.getPageId());
		return newNode(p2, getSlot());
	}

	/**
	 * Wraps the record at page p, slot s as a MetadataValueIndex; cloneAt uses it so the copy has
	 * the concrete node type.
	 */
	public static MetadataValueIndex newNode(com.minetra.kernel.Page p, int s) {
		return new com.minetra.core.index.MetadataValueIndex(p, s);
	}

	public static MetadataValueIndex newNodeOfType(com.minetra.kernel.Page p, int s, int t) {
		return new com.minetra.core.index.MetadataValueIndex(p, s);
	}

	/**
	 * Allocates and fills a new record owned by ownerNode's page. The size is worked out first: 3
	 * header bytes; for a non-null name, its packed length plus its bytes; one byte each for the
	 * two reference longs; the packed options; and the key name's bytes with no prefix. A name or
	 * key longer than a quarter of the page size counts as 8 bytes, the size of a big-string id.
	 * The description is always created null.
	 */
	public static MetadataValueIndex create(com.minetra.dom.DomLibraryChild ownerNode, int Type_, String NameInternal_, int OptionsInternal_, String KeyName_) {
		com.minetra.kernel.Session session_ = ownerNode.getSession();
		com.minetra.kernel.Page page_;
		int slot_;
		byte[] data_;
		int i_;
		// The record size starts at the 3-byte header that headerSize reports.
		int len_ = 3;
		boolean bigNameInternal = false;
		int offsetNameInternal = 3;
		int lengthNameInternal = 0;
		if (NameInternal_ != null) {
			lengthNameInternal = com.minetra.kernel.Page.encodedLength(NameInternal_);
			// With a 4096-byte page the limit is 1024: a name that encodes to 1500 bytes is stored
			// outside the record and counts as 8 here, while one of exactly 1024 bytes stays
			// inline.
			if (lengthNameInternal > session_.getPageSize() / 4) {
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			// Example: a 10-byte name whose length packs into 1 byte gives offsetNameInternal 4
			// and, after the next line, len_ 14. With no name, len_ stays 3 and offsetNameInternal
			// is not used for writing.
			len_ = 3 + packedIntLen(lengthNameInternal);
			offsetNameInternal = len_;
			len_ += lengthNameInternal;
		}
		// One byte each is reserved for the index-base and owner packed longs, which create itself
		// does not write.
		++len_;
		++len_;
		int offsetOptionsInternal = len_;
		len_ += packedIntLen(OptionsInternal_);
		boolean bigKeyName = false;
		// The key name has no length prefix: it runs from here to the record end, so it has to
		// stay the last field.
		int offsetKeyName = len_;
		if (KeyName_ != null) {
			int lengthKeyName = com.minetra.kernel.Page.encodedLength(KeyName_);
			if (lengthKeyName > session_.getPageSize() / 4) {
				bigKeyName = true;
				lengthKeyName = 8;
			}
			len_ += lengthKeyName;
		}

		// allocateObject returns a combined page-and-slot value; the next two calls split it into
		// the page and the slot number.
		long psid_ = allocateObject(session_, ownerNode.getPageid(), len_);
		page_ = getPageFromPS(session_, psid_);
		slot_ = getSlotFromPS(psid_);
		data_ = page_.getDataReadWrite();
		i_ = getOffset(data_, slot_);
		// The slot-table entry holds the record's start offset as an unsigned short; every
		// accessor below uses the same two-step lookup.
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		// <BEG FIELD='Type_' TYPE='byte' MASK=0x7F>
		data_[i_] = (byte) 0;
		// Only the low 7 bits of the type are kept, so the first byte is never negative and can
		// never match the -128 or -127 redirect markers that accessors test for.
		data_[i_] |= ((Type_ & 0x7F) << 0);
		// <END>
		data_[i_ + flagsOffset(data_, i_)] = (byte) 0x1F; // nulls
		// bit set after
		// storing
		data_[i_ + typeOffset(data_, i_)] = (byte) 0xFF;
		// <BEG FIELD='NameInternal_' TYPE='string' MASK=0x40>
		if (NameInternal_ == null) {
			// A set bit in the flags byte marks a null field: 0x40 for the name, 0x80 for the
			// description, 0x20 for the key name.
			data_[i_ + flagsOffset(data_, i_)] |= 0x40;
		} else {
			// The packed length goes directly after the 3-byte header; for a big string it is 8,
			// the size of the id.
			packInt(data_, i_ + 3, lengthNameInternal);
			if (bigNameInternal) {
				long ownerId_ = ownerNode.getPageid();
				long stringId_ = packBigString(session_, ownerId_, NameInternal_);
				// The page buffer is fetched again after packBigString, so the id is written into
				// the page's current byte array.
				data_ = page_.getDataReadWrite();
				setBigStringId(data_, i_ + offsetNameInternal, stringId_);
			} else {
				com.minetra.kernel.Page.writeString(data_, i_ + offsetNameInternal, NameInternal_);
			}
		}
		// <END>
		// <BEG FIELD='Description' TYPE='string' MASK=0x80>
		data_[i_ + flagsOffset(data_, i_)] |= 0x80;
		// <END>
		// <BEG FIELD='OptionsInternal_' TYPE='int'>
		packInt(data_, i_ + offsetOptionsInternal, OptionsInternal_);
		// <END>
		// <BEG FIELD='KeyName_' TYPE='string' MASK=0x20>
		if (KeyName_ == null) {
			data_[i_ + flagsOffset(data_, i_)] |= 0x20;
		} else if (bigKeyName) {
			long ownerId_ = ownerNode.getPageid();
			long stringId_ = packBigString(session_, ownerId_, KeyName_);
			data_ = page_.getDataReadWrite();
			setBigStringId(data_, i_ + offsetKeyName, stringId_);
		} else {
			// The inline key bytes fill exactly the rest of the record, since its size was counted
			// without a prefix.
			com.minetra.kernel.Page.writeString(data_, i_ + offsetKeyName, KeyName_);
		}
		// <END>
		return new com.minetra.core.index.MetadataValueIndex(page_, slot_);
	}

	@Override
	com.minetra.dom.DomLibraryChild newDocumentNode() {
		// The owning document is taken to be the record at slot 0 of the page whose id getOwnerId
		// returns.
		long id_ = getOwnerId();
		com.minetra.kernel.Page p_ = getSession().getPage(id_);
		return com.minetra.dom.DomLibraryChild.newDomLibraryChild(p_, 0);
	}

	// <BEG FIELD='Type_' TYPE='byte' MASK=0x7F>
	private static int zeroOffset(byte[] data, int i) {
		// The type byte is the first byte of the record.
		return 0;
	}

	private static boolean hasHeaderByte(byte[] data, int i) {
		// Always false, so serializeFields always writes the type byte.
		return false;
	}

	private boolean isClosed() {
		return false;
	}

	private static int flagsOffset(byte[] data, int i) {
		// The null-flags byte is the second header byte; every field test adds this to the record
		// start.
		return 1;
	}

	private static boolean hasNoFields(byte[] data, int i) {
		// Always false, so each null test below depends only on the field's flag bit.
		return false;
	}

	private boolean isPendingWrite() {
		return false;
	}

	private static int typeOffset(byte[] data, int i) {
		// The third header byte, which create sets to 0xFF.
		return 2;
	}

	private static boolean hasNoTail(byte[] data, int i) {
		// Always false, so serializeFields always writes the third header byte.
		return false;
	}

	private boolean isLocked() {
		return false;
	}

	private static int headerSize(byte[] data, int i) {
		// Fields start 3 bytes after the record start, so the name's prefix is at i_ + 3.
		return 3;
	}

	// <END>
	// <BEG FIELD='NameInternal_' TYPE='string' MASK=0x40>
	private java.lang.String readName() {
		// Returns the stored name, or null when its flag bit is set. The record end is the
		// unsigned short two bytes before the record start; an end not past the start means the
		// record no longer exists.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		checkInterrupt();
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		// A first byte of -128 means the record lives elsewhere, at the position given by the
		// packed long after that byte, a relative difference added to this object's page-and-slot.
		// A first byte of -127 takes the position from getForwardedOid instead. After this block
		// p, data_, slot_, i_ and end_ all describe the target record.
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			// The target slot must be below the unsigned short stored at offset 27 of its page.
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		// When 0x40 is set, no name bytes follow the header at all.
		if (hasNoFields(data_, i_) || (data_[i_ + flagsOffset(data_, i_)] & 0x40) != 0) {
			return null;
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		assert (pos_ < end_);
		// The name is the first field after the header: a packed length, then that many bytes.
		int stringlength_ = unpackInt(data_, pos_);
		pos_ += packedIntLen(stringlength_);
		int stringend_ = pos_ + stringlength_;
		assert (pos_ <= end_);
		assert (stringend_ <= end_);
		// A zero first byte with a nonzero length is read as an 8-byte big-string id, and its text
		// is fetched through the session. A zero-length name skips this test and decodes from zero
		// bytes.
		if (data_[pos_] == 0 && stringend_ > pos_) {
			assert (stringend_ - pos_ == 8);
			long stringId_ = getBigStringId(data_, pos_);
			return unpackBigString(getSession(), stringId_);
		} else {
			return com.minetra.kernel.Page.decodeString(data_, pos_, stringend_);
		}
	}

	/**
	 * Checks read permission before reading; the private getNameInternal reads without the check.
	 */
	@Override
	java.lang.String fetchName() {
		checkReadAuthority();
		return readName();
	}

	private java.lang.String getNameInternal() {
		return readName();
	}

	private void writeName(java.lang.String value) {
		// Replaces the name and resizes the record so the fields after it move with it. It first
		// measures the old field: oldlen_ is prefix plus content, or 0 when the name was null, and
		// any big-string id it held is kept. It then shrinks or enlarges by the difference, writes
		// the new prefix and content, and reuses, creates or frees the outside string as the old
		// and new values require.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		int oldlen_ = 0;
		int fieldOffset_ = 0;
		long wasBigString_ = 0;
		p = getPage();
		data_ = p.getDataReadWrite();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadWrite();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		if (hasNoFields(data_, i_) || (data_[i_ + flagsOffset(data_, i_)] & 0x40) != 0) {
			// field == null, oldlen_ remains 0
			if (isPendingWrite()) {
				p = getPage();
				data_ = p.getDataReadWrite();
				slot_ = getSlot();
				i_ = getOffset(data_, slot_);
				i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
				end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
				if (end_ <= i_)
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (data_[i_] <= -127) {
					long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
					p = getPageFromPS(refps_);
					data_ = p.getDataReadWrite();
					slot_ = getSlotFromPS(refps_);
					assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					assert (end_ > i_);
				}
			}
			// The null flag is cleared before the new value is looked at; the null branch below
			// sets it again, and because oldlen_ is 0 nothing is shrunk.
			data_[i_ + flagsOffset(data_, i_)] &= ~0x40;
		} else {
			int pos_ = i_;
			pos_ += headerSize(data_, i_);
			// field != null
			fieldOffset_ = pos_;
			assert (fieldOffset_ < end_);
			int stringlength_ = unpackInt(data_, fieldOffset_);
			int stringlengthlength_ = packedIntLen(stringlength_);
			int stringstart_ = fieldOffset_ + stringlengthlength_;
			// oldlen_ covers prefix plus content: a 5-byte name with a 1-byte prefix gives 6.
			oldlen_ = stringlengthlength_ + stringlength_;
			assert (stringlength_ >= 0);
			assert (stringstart_ <= end_);
			// The old id is kept so the outside string can be rewritten in place or freed once the
			// new value is known.
			if (data_[stringstart_] == 0 && stringlength_ > 0) {
				assert (stringlength_ == 8) : stringlength_;
				wasBigString_ = getBigStringId(data_, stringstart_);
			}
		}
		if (value == null) {
			data_[i_ + flagsOffset(data_, i_)] |= 0x40;
			if (oldlen_ != 0) {
				// Removes the whole old field, so the description and every later field move up by
				// oldlen_.
				shrinkObject(data_, slot_, fieldOffset_, oldlen_);
			}
		} else {
			// fieldOffset_ is still 0 only when the old name was null; the name then starts right
			// after the header.
			if (fieldOffset_ == 0) {
				int pos_ = i_;
				pos_ += headerSize(data_, i_);
				fieldOffset_ = pos_;
			}
			int len_ = com.minetra.kernel.Page.encodedLength(value);
			boolean bigString_ = false;
			// Same quarter-page limit as in create: a value over it is stored outside the record,
			// and only its 8-byte id takes space here.
			if (len_ > getPageSize() / 4) {
				bigString_ = true;
				len_ = 8;
			}
			int stringlength_ = len_;
			int stringlengthlength_ = packedIntLen(stringlength_);
			// len_ now includes the prefix so it can be compared with oldlen_. Example: old total
			// 6, new value "abc" with a 1-byte prefix gives 4, so 2 bytes are removed at
			// fieldOffset_.
			len_ += stringlengthlength_;
			if (len_ < oldlen_) {
				shrinkObject(data_, slot_, fieldOffset_, oldlen_ - len_);
			} else if (len_ > oldlen_) {
				// When enlarge returns true, the record is found again from the slot table,
				// redirect included, and fieldOffset_ is rebuilt from its distance to the record
				// start.
				if (enlarge(data_, slot_, fieldOffset_, len_ - oldlen_)) {
					int relative = fieldOffset_ - i_;
					p = getPage();
					data_ = p.getDataReadWrite();
					slot_ = getSlot();
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					if (end_ <= i_)
						throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
					if (data_[i_] <= -127) {
						long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
						p = getPageFromPS(refps_);
						data_ = p.getDataReadWrite();
						slot_ = getSlotFromPS(refps_);
						assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
						i_ = getOffset(data_, slot_);
						i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
						end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
						assert (end_ > i_);
					}
					fieldOffset_ = i_ + relative;
				}
			}
			// The prefix is written first, then fieldOffset_ moves past it to where the content or
			// id goes.
			packInt(data_, fieldOffset_, stringlength_);
			fieldOffset_ += stringlengthlength_;
			if (bigString_) {
				// When both the old and the new value are big, the stored id stays and only the
				// outside text is replaced.
				if (wasBigString_ != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString_, value);
				} else {
					long stringId_ = packBigString(getSession(), getOwnerId(), value);
					data_ = p.getDataReadWrite();
					setBigStringId(data_, fieldOffset_, stringId_);
				}
			} else {
				// When a big value is replaced by an inline one, the outside string is freed
				// before its id bytes are overwritten by the text.
				if (wasBigString_ != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString_);
					data_ = p.getDataReadWrite();
				}
				com.minetra.kernel.Page.writeString(data_, fieldOffset_, value);
			}
		}
	}

	/**
	 * Write-checked entry point; deserializeFields calls setNameInternal, which writes without the
	 * check.
	 */
	@Override
	void storeName(java.lang.String value) {
		checkWriteAuthority();
		writeName(value);
	}

	private void setNameInternal(java.lang.String value) {
		writeName(value);
	}

	// <END>
	// <BEG FIELD='Description' TYPE='string' MASK=0x80>
	private java.lang.String readDescription() {
		// Works like readName but for bit 0x80. The description sits after the name, so a present
		// name is skipped first.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		checkInterrupt();
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		if (hasNoFields(data_, i_) || (data_[i_ + flagsOffset(data_, i_)] & 0x80) != 0) {
			return null;
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			// packedIntLen(data_, pos_) measures the prefix as stored and unpackInt gives the
			// content length: a 1-byte prefix holding 5 moves pos_ by 6.
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		assert (pos_ < end_);
		int stringlength_ = unpackInt(data_, pos_);
		pos_ += packedIntLen(stringlength_);
		int stringend_ = pos_ + stringlength_;
		assert (pos_ <= end_);
		assert (stringend_ <= end_);
		if (data_[pos_] == 0 && stringend_ > pos_) {
			assert (stringend_ - pos_ == 8);
			long stringId_ = getBigStringId(data_, pos_);
			return unpackBigString(getSession(), stringId_);
		} else {
			return com.minetra.kernel.Page.decodeString(data_, pos_, stringend_);
		}
	}

	/**
	 * Checks read permission, then reads; loadDescription reads without the check.
	 */
	@Override
	public java.lang.String getDescription() {
		checkReadAuthority();
		return readDescription();
	}

	private java.lang.String loadDescription() {
		return readDescription();
	}

	private void writeDescription(java.lang.String value) {
		// Mirrors writeName for bit 0x80. Its fieldOffset_ lies after the name, so the
		// description's position depends on the name's current size.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		int oldlen_ = 0;
		int fieldOffset_ = 0;
		long wasBigString_ = 0;
		p = getPage();
		data_ = p.getDataReadWrite();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadWrite();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		if (hasNoFields(data_, i_) || (data_[i_ + flagsOffset(data_, i_)] & 0x80) != 0) {
			// field == null, oldlen_ remains 0
			if (isPendingWrite()) {
				p = getPage();
				data_ = p.getDataReadWrite();
				slot_ = getSlot();
				i_ = getOffset(data_, slot_);
				i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
				end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
				if (end_ <= i_)
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (data_[i_] <= -127) {
					long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
					p = getPageFromPS(refps_);
					data_ = p.getDataReadWrite();
					slot_ = getSlotFromPS(refps_);
					assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					assert (end_ > i_);
				}
			}
			// Cleared here and set again below if the new value is also null.
			data_[i_ + flagsOffset(data_, i_)] &= ~0x80;
		} else {
			int pos_ = i_;
			pos_ += headerSize(data_, i_);
			if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
				pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
			}
			// field != null
			fieldOffset_ = pos_;
			assert (fieldOffset_ < end_);
			int stringlength_ = unpackInt(data_, fieldOffset_);
			int stringlengthlength_ = packedIntLen(stringlength_);
			int stringstart_ = fieldOffset_ + stringlengthlength_;
			oldlen_ = stringlengthlength_ + stringlength_;
			assert (stringlength_ >= 0);
			assert (stringstart_ <= end_);
			if (data_[stringstart_] == 0 && stringlength_ > 0) {
				assert (stringlength_ == 8) : stringlength_;
				wasBigString_ = getBigStringId(data_, stringstart_);
			}
		}
		if (value == null) {
			data_[i_ + flagsOffset(data_, i_)] |= 0x80;
			if (oldlen_ != 0) {
				shrinkObject(data_, slot_, fieldOffset_, oldlen_);
			}
		} else {
			// A description that was null is placed right after the name, or right after the
			// header when the name is null too.
			if (fieldOffset_ == 0) {
				int pos_ = i_;
				pos_ += headerSize(data_, i_);
				if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
					pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
				}
				fieldOffset_ = pos_;
			}
			int len_ = com.minetra.kernel.Page.encodedLength(value);
			boolean bigString_ = false;
			if (len_ > getPageSize() / 4) {
				bigString_ = true;
				len_ = 8;
			}
			int stringlength_ = len_;
			int stringlengthlength_ = packedIntLen(stringlength_);
			len_ += stringlengthlength_;
			if (len_ < oldlen_) {
				shrinkObject(data_, slot_, fieldOffset_, oldlen_ - len_);
			} else if (len_ > oldlen_) {
				// The record may have been placed anew by enlarge, so the start is found again and
				// fieldOffset_ keeps the same distance from it.
				if (enlarge(data_, slot_, fieldOffset_, len_ - oldlen_)) {
					int relative = fieldOffset_ - i_;
					p = getPage();
					data_ = p.getDataReadWrite();
					slot_ = getSlot();
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					if (end_ <= i_)
						throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
					if (data_[i_] <= -127) {
						long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
						p = getPageFromPS(refps_);
						data_ = p.getDataReadWrite();
						slot_ = getSlotFromPS(refps_);
						assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
						i_ = getOffset(data_, slot_);
						i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
						end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
						assert (end_ > i_);
					}
					fieldOffset_ = i_ + relative;
				}
			}
			packInt(data_, fieldOffset_, stringlength_);
			fieldOffset_ += stringlengthlength_;
			// Big-string handling is the same as in writeName: reuse the id, create one, or free
			// the old one before writing inline text.
			if (bigString_) {
				if (wasBigString_ != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString_, value);
				} else {
					long stringId_ = packBigString(getSession(), getOwnerId(), value);
					data_ = p.getDataReadWrite();
					setBigStringId(data_, fieldOffset_, stringId_);
				}
			} else {
				if (wasBigString_ != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString_);
					data_ = p.getDataReadWrite();
				}
				com.minetra.kernel.Page.writeString(data_, fieldOffset_, value);
			}
		}
	}

	/**
	 * Write-checked entry point; deserializeFields uses storeDescription, which writes without the
	 * check.
	 */
	@Override
	public void setDescription(java.lang.String value) {
		checkWriteAuthority();
		writeDescription(value);
	}

	private void storeDescription(java.lang.String value) {
		writeDescription(value);
	}

	// <END>
	// <BEG FIELD='IndexBase_' TYPE='referencewithoutownership'>
	private com.minetra.core.index.IndexBase readIndexBase() {
		// Reads with lock type 0; loadSerialIndexBase passes 2.
		return readIndexBaseLocked(0);
	}

	private com.minetra.core.index.IndexBase readIndexBaseLocked(int lockType) {
		// Skips both strings to reach the index-base packed long. A stored 0 means no reference.
		// Otherwise getRelDiff turns the value back into a signed distance that is added to this
		// object's page-and-slot. The target page is read with the given lock type before the
		// IndexBase is wrapped.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		checkInterrupt();
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		assert (pos_ < end_);
		long encoded_ = unpackLong(data_, pos_);
		if (encoded_ == 0) {
			return null;
		} else {
			long diff_ = getRelDiff(encoded_);
			long id_ = getPageAndSlot() + diff_;
			p = getPageFromPS(id_);
			slot_ = getSlotFromPS(id_);
			// Only the lock taken by this call matters here; the returned bytes are ignored.
			p.getDataWithLock(lockType);
			return com.minetra.core.index.IndexBase.newIndexBase(p, slot_);
		}
	}

	@Override
	public com.minetra.core.index.IndexBase loadIndexBase() {
		checkReadAuthority();
		return readIndexBase();
	}

	private com.minetra.core.index.IndexBase fetchIndexBase() {
		return readIndexBase();
	}

	/**
	 * Reads the index base with lock type 2 and no read-permission check.
	 */
	@Override
	com.minetra.core.index.IndexBase loadSerialIndexBase() {
		return readIndexBaseLocked(2);
	}

	private void writeIndexBase(com.minetra.core.index.IndexBase value) {
		// Stores the reference as getAbsDiff of the distance from this object's page-and-slot to
		// value's, or 0 for null. The packed long's width depends on that distance, so the record
		// is resized before packLong writes it.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		p = getPage();
		data_ = p.getDataReadWrite();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadWrite();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		int fieldOffset_ = pos_;
		assert (fieldOffset_ < end_);
		// oldlen_ is the current packed width of the stored value, read from the bytes themselves.
		int oldlen_ = packedLongLen(data_, fieldOffset_);
		long encoded_ = 0L;
		if (value != null) {
			long diff_ = value.getPageAndSlot() - getPageAndSlot();
			// A reference to this object's own position would give distance 0, which the assertion
			// rules out.
			assert (diff_ != 0) : diff_;
			encoded_ = getAbsDiff(diff_);
		}
		int len_ = packedLongLen(encoded_);
		if (len_ < oldlen_) {
			shrinkObject(data_, slot_, fieldOffset_, oldlen_ - len_);
		} else if (len_ > oldlen_) {
			if (enlarge(data_, slot_, fieldOffset_, len_ - oldlen_)) {
				int relative = fieldOffset_ - i_;
				p = getPage();
				data_ = p.getDataReadWrite();
				slot_ = getSlot();
				i_ = getOffset(data_, slot_);
				i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
				end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
				if (end_ <= i_)
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (data_[i_] <= -127) {
					long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
					p = getPageFromPS(refps_);
					data_ = p.getDataReadWrite();
					slot_ = getSlotFromPS(refps_);
					assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					assert (end_ > i_);
				}
				// The field keeps its distance from the record start after a move, so the relative
				// offset locates it again.
				fieldOffset_ = i_ + relative;
			}
		}
		packLong(data_, fieldOffset_, encoded_);
	}

	/**
	 * Sets the index base after a write-permission check.
	 */
	@Override
	void assignIndexBase(com.minetra.core.index.IndexBase value) {
		checkWriteAuthority();
		writeIndexBase(value);
	}

	private void storeIndexBase(com.minetra.core.index.IndexBase value) {
		writeIndexBase(value);
	}

	// <END>
	// <BEG FIELD='OwnerDocument_' TYPE='referencewithoutownership'>
	private com.minetra.dom.DomLibraryChild readOwnerNode() {
		// The owner reference comes right after the index base. It is reached by also stepping
		// over the index base's packed width and is decoded the same way, with no lock taken.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		checkInterrupt();
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		pos_ += packedLongLen(data_, pos_);
		assert (pos_ < end_);
		long encoded_ = unpackLong(data_, pos_);
		if (encoded_ == 0) {
			return null;
		} else {
			long diff_ = getRelDiff(encoded_);
			long id_ = getPageAndSlot() + diff_;
			p = getPageFromPS(id_);
			slot_ = getSlotFromPS(id_);
			return com.minetra.dom.DomLibraryChild.newDomLibraryChild(p, slot_);
		}
	}

	@Override
	public com.minetra.dom.DomLibraryChild getOwnerDocument() {
		checkReadAuthority();
		return readOwnerNode();
	}

	private com.minetra.dom.DomLibraryChild loadOwnerNode() {
		return readOwnerNode();
	}

	private void writeOwnerNode(com.minetra.dom.DomLibraryChild value) {
		// Same steps as writeIndexBase, one packed long further on. Resizing here moves the
		// options and key name along with it.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		p = getPage();
		data_ = p.getDataReadWrite();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadWrite();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		pos_ += packedLongLen(data_, pos_);
		int fieldOffset_ = pos_;
		assert (fieldOffset_ < end_);
		int oldlen_ = packedLongLen(data_, fieldOffset_);
		long encoded_ = 0L;
		if (value != null) {
			long diff_ = value.getPageAndSlot() - getPageAndSlot();
			assert (diff_ != 0) : diff_;
			encoded_ = getAbsDiff(diff_);
		}
		int len_ = packedLongLen(encoded_);
		if (len_ < oldlen_) {
			shrinkObject(data_, slot_, fieldOffset_, oldlen_ - len_);
		} else if (len_ > oldlen_) {
			if (enlarge(data_, slot_, fieldOffset_, len_ - oldlen_)) {
				int relative = fieldOffset_ - i_;
				p = getPage();
				data_ = p.getDataReadWrite();
				slot_ = getSlot();
				i_ = getOffset(data_, slot_);
				i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
				end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
				if (end_ <= i_)
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (data_[i_] <= -127) {
					long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
					p = getPageFromPS(refps_);
					data_ = p.getDataReadWrite();
					slot_ = getSlotFromPS(refps_);
					assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					assert (end_ > i_);
				}
				fieldOffset_ = i_ + relative;
			}
		}
		packLong(data_, fieldOffset_, encoded_);
	}

	/**
	 * Sets the owner reference after a write-permission check.
	 */
	@Override
	void attach(com.minetra.dom.DomLibraryChild value) {
		checkWriteAuthority();
		writeOwnerNode(value);
	}

	private void storeOwnerNode(com.minetra.dom.DomLibraryChild value) {
		writeOwnerNode(value);
	}

	// <END>
	// <BEG FIELD='OptionsInternal_' TYPE='int'>
	private int readIntValue() {
		// Options come after both references. The skip adds up both strings' sizes and both packed
		// longs before unpacking the int.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		checkInterrupt();
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		pos_ += packedLongLen(data_, pos_);
		pos_ += packedLongLen(data_, pos_);
		assert (pos_ < end_);
		return unpackInt(data_, pos_);
	}

	@Override
	int getRawOptions() {
		checkReadAuthority();
		return readIntValue();
	}

	private int loadIntValue() {
		return readIntValue();
	}

	private void writeIntValue(int value) {
		// Packed ints vary in width, so the record is resized when the width changes. The key name
		// after it is measured from the record end, so it moves along without being rewritten.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		p = getPage();
		data_ = p.getDataReadWrite();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadWrite();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		pos_ += packedLongLen(data_, pos_);
		pos_ += packedLongLen(data_, pos_);
		int fieldOffset_ = pos_;
		assert (fieldOffset_ < end_);
		int oldlen_ = packedIntLen(data_, fieldOffset_);
		int len_ = packedIntLen(value);
		if (len_ < oldlen_) {
			shrinkObject(data_, slot_, fieldOffset_, oldlen_ - len_);
		} else if (len_ > oldlen_) {
			if (enlarge(data_, slot_, fieldOffset_, len_ - oldlen_)) {
				int relative = fieldOffset_ - i_;
				p = getPage();
				data_ = p.getDataReadWrite();
				slot_ = getSlot();
				i_ = getOffset(data_, slot_);
				i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
				end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
				if (end_ <= i_)
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (data_[i_] <= -127) {
					long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
					p = getPageFromPS(refps_);
					data_ = p.getDataReadWrite();
					slot_ = getSlotFromPS(refps_);
					assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					assert (end_ > i_);
				}
				fieldOffset_ = i_ + relative;
			}
		}
		packInt(data_, fieldOffset_, value);
	}

	/**
	 * Stores raw options after a write-permission check.
	 */
	@Override
	void setRawOptions(int value) {
		checkWriteAuthority();
		writeIntValue(value);
	}

	private void storeIntValue(int value) {
		writeIntValue(value);
	}

	// <END>
	// <BEG FIELD='KeyName_' TYPE='string' MASK=0x20>
	private java.lang.String readKeyName() {
		// Returns the key name, which starts after the options int and runs to end_ with no length
		// prefix.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		checkInterrupt();
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		if (hasNoFields(data_, i_) || (data_[i_ + flagsOffset(data_, i_)] & 0x20) != 0) {
			return null;
		}
		int pos_ = i_;
		pos_ += headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		pos_ += packedLongLen(data_, pos_);
		pos_ += packedLongLen(data_, pos_);
		pos_ += packedIntLen(data_, pos_);
		// The key has no prefix, so its end is the record end.
		int stringend_ = end_;
		assert (pos_ <= end_);
		assert (stringend_ <= end_);
		if (data_[pos_] == 0 && stringend_ > pos_) {
			assert (stringend_ - pos_ == 8);
			long stringId_ = getBigStringId(data_, pos_);
			return unpackBigString(getSession(), stringId_);
		} else {
			return com.minetra.kernel.Page.decodeString(data_, pos_, stringend_);
		}
	}

	@Override
	java.lang.String getKeyName() {
		checkReadAuthority();
		return readKeyName();
	}

	private java.lang.String loadKeyName() {
		return readKeyName();
	}

	private void writeKeyName(java.lang.String value) {
		// Like writeName, except that oldlen_ is end_ minus the field start and the new length has
		// no prefix added.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		int oldlen_ = 0;
		int fieldOffset_ = 0;
		long wasBigString_ = 0;
		p = getPage();
		data_ = p.getDataReadWrite();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadWrite();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		if (hasNoFields(data_, i_) || (data_[i_ + flagsOffset(data_, i_)] & 0x20) != 0) {
			// field == null, oldlen_ remains 0
			if (isPendingWrite()) {
				p = getPage();
				data_ = p.getDataReadWrite();
				slot_ = getSlot();
				i_ = getOffset(data_, slot_);
				i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
				end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
				if (end_ <= i_)
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (data_[i_] <= -127) {
					long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
					p = getPageFromPS(refps_);
					data_ = p.getDataReadWrite();
					slot_ = getSlotFromPS(refps_);
					assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					assert (end_ > i_);
				}
			}
			data_[i_ + flagsOffset(data_, i_)] &= ~0x20;
		} else {
			int pos_ = i_;
			pos_ += headerSize(data_, i_);
			if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
				pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
			}
			if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
				pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
			}
			pos_ += packedLongLen(data_, pos_);
			pos_ += packedLongLen(data_, pos_);
			pos_ += packedIntLen(data_, pos_);
			// field != null
			fieldOffset_ = pos_;
			// With no prefix, the old length is everything left in the record: a key starting 12
			// bytes before end_ has oldlen_ 12.
			int stringlength_ = end_ - fieldOffset_;
			int stringstart_ = fieldOffset_;
			oldlen_ = stringlength_;
			assert (stringlength_ >= 0);
			assert (stringstart_ <= end_);
			if (data_[stringstart_] == 0 && stringlength_ > 0) {
				assert (stringlength_ == 8) : stringlength_;
				wasBigString_ = getBigStringId(data_, stringstart_);
			}
		}
		if (value == null) {
			data_[i_ + flagsOffset(data_, i_)] |= 0x20;
			if (oldlen_ != 0) {
				shrinkObject(data_, slot_, fieldOffset_, oldlen_);
			}
		} else {
			if (fieldOffset_ == 0) {
				int pos_ = i_;
				pos_ += headerSize(data_, i_);
				if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
					pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
				}
				if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
					pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
				}
				pos_ += packedLongLen(data_, pos_);
				pos_ += packedLongLen(data_, pos_);
				pos_ += packedIntLen(data_, pos_);
				fieldOffset_ = pos_;
			}
			int len_ = com.minetra.kernel.Page.encodedLength(value);
			boolean bigString_ = false;
			if (len_ > getPageSize() / 4) {
				bigString_ = true;
				len_ = 8;
			}
			// Example: a 20-byte key replacing 12 bytes enlarges the record by 8 at fieldOffset_;
			// an 8-byte big-string id replacing it shrinks it by 4.
			if (len_ < oldlen_) {
				shrinkObject(data_, slot_, fieldOffset_, oldlen_ - len_);
			} else if (len_ > oldlen_) {
				if (enlarge(data_, slot_, fieldOffset_, len_ - oldlen_)) {
					int relative = fieldOffset_ - i_;
					p = getPage();
					data_ = p.getDataReadWrite();
					slot_ = getSlot();
					i_ = getOffset(data_, slot_);
					i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
					end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
					if (end_ <= i_)
						throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
					if (data_[i_] <= -127) {
						long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
						p = getPageFromPS(refps_);
						data_ = p.getDataReadWrite();
						slot_ = getSlotFromPS(refps_);
						assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
						i_ = getOffset(data_, slot_);
						i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
						end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
						assert (end_ > i_);
					}
					fieldOffset_ = i_ + relative;
				}
			}
			if (bigString_) {
				if (wasBigString_ != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString_, value);
				} else {
					long stringId_ = packBigString(getSession(), getOwnerId(), value);
					data_ = p.getDataReadWrite();
					setBigStringId(data_, fieldOffset_, stringId_);
				}
			} else {
				if (wasBigString_ != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString_);
					data_ = p.getDataReadWrite();
				}
				com.minetra.kernel.Page.writeString(data_, fieldOffset_, value);
			}
		}
	}

	/**
	 * Write-checked wrapper around writeKeyName.
	 */
	private void updateKeyName(java.lang.String value) {
		checkWriteAuthority();
		writeKeyName(value);
	}

	private void storeKeyName(java.lang.String value) {
		writeKeyName(value);
	}

	// <END>

	@Override
	protected void deleteAnyBigStrings() {
		// Frees the outside storage of every big string in the record. For each non-null string
		// field it checks for the zero-byte big-string marker and passes the id to
		// deleteBigString. Fields are walked in record order, stepping past the two longs and the
		// options int to reach the key name.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_ + headerSize(data_, i_);
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			int stringstart_ = pos_;
			assert (pos_ < end_);
			int stringlength_ = unpackInt(data_, pos_);
			stringstart_ += packedIntLen(stringlength_);
			assert (stringstart_ <= end_);
			if (data_[stringstart_] == 0 && stringlength_ > 0) {
				assert (stringlength_ == 8) : stringlength_;
				long stringId_ = getBigStringId(data_, stringstart_);
				deleteBigString(getSession(), getOwnerId(), stringId_);
			}
		}
		// The step past the name is kept apart from the check above, so pos_ still points at the
		// name's prefix during that check.
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			int stringstart_ = pos_;
			assert (pos_ < end_);
			int stringlength_ = unpackInt(data_, pos_);
			stringstart_ += packedIntLen(stringlength_);
			assert (stringstart_ <= end_);
			if (data_[stringstart_] == 0 && stringlength_ > 0) {
				assert (stringlength_ == 8) : stringlength_;
				long stringId_ = getBigStringId(data_, stringstart_);
				deleteBigString(getSession(), getOwnerId(), stringId_);
			}
		}
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			pos_ += packedIntLen(data_, pos_) + unpackInt(data_, pos_);
		}
		pos_ += packedLongLen(data_, pos_);
		pos_ += packedLongLen(data_, pos_);
		pos_ += packedIntLen(data_, pos_);
		// The key runs to end_, so its length is what remains after the options int.
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x20) == 0) {
			int stringstart_ = pos_;
			int stringlength_ = end_ - stringstart_;
			assert (stringstart_ <= end_);
			if (data_[stringstart_] == 0 && stringlength_ > 0) {
				assert (stringlength_ == 8) : stringlength_;
				long stringId_ = getBigStringId(data_, stringstart_);
				deleteBigString(getSession(), getOwnerId(), stringId_);
			}
		}
	}

	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws java.io.IOException {
		// Writes the record in field order: the three header bytes as they are, name and
		// description as UTF-8 bytes or the big string's text, the options int in packed form,
		// then the key name bytes. The two references are read only to step past them and are not
		// written. The record is found as in the accessors, redirect included.
		com.minetra.kernel.Page p;
		byte[] data_;
		int slot_;
		int i_;
		int end_;
		p = getPage();
		data_ = p.getDataReadOnly();
		slot_ = getSlot();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
		if (end_ <= i_)
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		if (data_[i_] <= -127) {
			long refps_ = data_[i_] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data_, i_ + 1)) : getForwardedOid();
			p = getPageFromPS(refps_);
			data_ = p.getDataReadOnly();
			slot_ = getSlotFromPS(refps_);
			assert (slot_ < com.minetra.kernel.Page.readUnsignedShort(data_, 27)) : slot_;
			i_ = getOffset(data_, slot_);
			i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
			end_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_ - 2);
			assert (end_ > i_);
		}
		int pos_ = i_;
		// hasHeaderByte, hasNoFields and hasNoTail all return false, so all three header bytes are
		// written.
		if (!hasHeaderByte(data_, i_)) {
			int value_ = data_[pos_++];
			serializer.writeByte((byte) value_);
		}
		if (!hasNoFields(data_, i_)) {
			int value_ = data_[pos_++];
			serializer.writeByte((byte) value_);
		}
		if (!hasNoTail(data_, i_)) {
			int value_ = data_[pos_++];
			serializer.writeByte((byte) value_);
		}
		// <SER FIELD='NameInternal_' TYPE='string' MASK=0x40>
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x40) == 0) {
			int len_;
			assert (pos_ < end_);
			len_ = unpackInt(data_, pos_);
			pos_ += packedIntLen(len_);
			assert (pos_ <= end_);
			// For a big string its outside text is written instead of the 8-byte id, so the stream
			// holds the text itself.
			if (data_[pos_] == 0 && len_ > 0) {
				assert (len_ == 8);
				long stringId_ = getBigStringId(data_, pos_);
				serializeBigString(serializer, getSession(), stringId_);
			} else {
				serializer.writeUtf8Bytes(data_, pos_, len_);
			}
			// pos_ advances by len_ either way, which is 8 for a big-string id.
			pos_ += len_;
		}
		// <END>
		// <SER FIELD='Description' TYPE='string' MASK=0x80>
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x80) == 0) {
			int len_;
			assert (pos_ < end_);
			len_ = unpackInt(data_, pos_);
			pos_ += packedIntLen(len_);
			assert (pos_ <= end_);
			if (data_[pos_] == 0 && len_ > 0) {
				assert (len_ == 8);
				long stringId_ = getBigStringId(data_, pos_);
				serializeBigString(serializer, getSession(), stringId_);
			} else {
				serializer.writeUtf8Bytes(data_, pos_, len_);
			}
			pos_ += len_;
		}
		// <END>
		// <SER FIELD='IndexBase_' TYPE='long'>
		long first = unpackLong(data_, pos_);
		pos_ += packedLongLen(first);
		// <END>
		// <SER FIELD='OwnerDocument_' TYPE='long'>
		long second = unpackLong(data_, pos_);
		pos_ += packedLongLen(second);
		// <END>
		// <SER FIELD='OptionsInternal_' TYPE='int'>
		assert (pos_ < end_);
		int len_ = packedIntLen(data_, pos_);
		// The options go out as their packed bytes, not as a fixed-width int.
		serializer.writeRawBytes(data_, pos_, len_);
		pos_ += len_;
		// <END>
		// <SER FIELD='KeyName_' TYPE='string' MASK=0x20>
		if (!hasNoFields(data_, i_) && (data_[i_ + flagsOffset(data_, i_)] & 0x20) == 0) {
			// The key has no prefix; its length is what remains up to end_.
			int keyLen_ = end_ - pos_;
			assert (pos_ <= end_);
			if (data_[pos_] == 0 && keyLen_ > 0) {
				assert (keyLen_ == 8);
				long stringId_ = getBigStringId(data_, pos_);
				serializeBigString(serializer, getSession(), stringId_);
			} else {
				serializer.writeUtf8Bytes(data_, pos_, keyLen_);
			}
		}
		// <END>
		serializePostProcess(serializer);
		// The frame is returned unchanged.
		return stack;
	}

	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws java.io.IOException {
		// Rebuilds a record from the stream in the order serializeFields writes it. It reads the
		// three header bytes, allocates a small record under the deserializer's current owner and
		// copies the header in. It then binds this object to the new page and slot and stores each
		// field through the private setters, which grow the record as each value is written.
		int len_;
		int value;
		com.minetra.kernel.Page page_;
		byte[] data_;
		int slot_;
		int i_;
		byte[] flags_ = new byte[3];
		int[] bytepos_ = new int[3];
		byte b_;
		b_ = deserializer.readByte();
		bytepos_[0] = 0;
		flags_[0] = b_;
		b_ = deserializer.readByte();
		bytepos_[1] = 1;
		flags_[1] = b_;
		b_ = deserializer.readByte();
		bytepos_[2] = 2;
		flags_[2] = b_;
		com.minetra.kernel.Session session_ = deserializer.getSession();
		len_ = 3;
		// Each present string gets one byte to act as its length prefix, so the setter's non-null
		// path has a stored field to measure and grow from.
		if ((flags_[bytepos_[1]] & 0x40) == 0) {
			len_++; // for the null byte for the Name
		}
		if ((flags_[bytepos_[1]] & 0x80) == 0) {
			len_++; // for the null byte for the Description
		}
		// One byte each for the two reference longs and the options; the stream carries no
		// reference values. Example: with name and description present len_ is 3 + 1 + 1 + 3 = 8,
		// and with both null it is 6.
		len_ += 1; // for index base
		len_ += 1; // for owner document
		len_ += 1; // for options

		com.minetra.core.StoredObject owner_ = deserializer.currentOwner();
		long pageSlot_ = allocateObject(session_, owner_.getPageid(), len_);
		page_ = getPageFromPS(session_, pageSlot_);
		slot_ = getSlotFromPS(pageSlot_);
		data_ = page_.getDataReadWrite();
		i_ = getOffset(data_, slot_);
		i_ = com.minetra.kernel.Page.readUnsignedShort(data_, i_);
		// The flags are copied before any setter runs, so each setter sees the right null bits
		// when locating its field.
		for (int n_ = 0; n_ < 3; n_++) {
			data_[i_ + n_] = flags_[n_];
		}
		// Must come before the setters, since each finds the record through getPage and getSlot.
		setPageAndSlot(page_, slot_);
		// <DESER FIELD='NameInternal_' TYPE='string' MASK=0x40 BYPASS>
		if ((flags_[bytepos_[1]] & 0x40) == 0) {
			java.lang.String value_;
			value_ = deserializer.readString();
			// setNameInternal writes without the permission check that storeName makes.
			setNameInternal(value_);
		}
		// <END>
		// <DESER FIELD='Description' TYPE='string' MASK=0x80 BYPASS>
		if ((flags_[bytepos_[1]] & 0x80) == 0) {
			java.lang.String value_;
			value_ = deserializer.readString();
			storeDescription(value_);
		}
		// <END>
		// <DESER FIELD='OptionsInternal_'
		// TYPE='int'
		// BYPASS>
		value = deserializer.readInt();
		storeIntValue(value);
		// <END>
		// <DESER FIELD='KeyName_' TYPE='string' MASK=0x20 BYPASS>
		if ((flags_[bytepos_[1]] & 0x20) == 0) {
			java.lang.String value_;
			value_ = deserializer.readString();
			storeKeyName(value_);
		}
		// <END>
		deserializePostProcess(deserializer);
		// The step is returned unchanged.
		return stack;
	}

	@Override
	public void addAllReferences(java.util.Set<java.lang.Long> seen, java.util.Collection<com.minetra.core.StoredObject> objectsToProcess) {
		// Adds the index base and the owner to the traversal, each read without permission checks,
		// then the references held outside the record fields.
		com.minetra.core.index.IndexBase ib_ = fetchIndexBase();
		addReference(seen, objectsToProcess, ib_);
		com.minetra.dom.DomLibraryChild od_ = loadOwnerNode();
		addReference(seen, objectsToProcess, od_);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public com.minetra.core.StoredObject cloneObjectTo(com.minetra.kernel.Session session) {
		// Delegates to cloneAt, so the copy refers to the same page id and slot in the given
		// session.
		return cloneAt(session);
	}

}
