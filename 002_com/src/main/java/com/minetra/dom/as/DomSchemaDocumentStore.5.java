package com.minetra.dom.as;

import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

// Accessors and mutators that read and write the encoding, the configuration settings
// and the schema location stored in a page slot.
abstract class DomSchemaDocumentStore extends DomDocument {
	
	/**
	 * Reads the host language encoding from the document record and returns null when the absent
	 * flag is set.
	 */
	private String getEncodingPrivate() {
		
		// Readers check for interruption before touching the page. The setters do not.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A record whose end is not past its start cannot hold a header. Error 104 reports the
		// class, page id and slot.
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// Byte values -128 and -127 mark a forwarding stub instead of the record. For -128, the
		// target is a relative distance packed after the marker and added to this object's
		// page-and-slot. For -127, the target comes from getForwardedOid. Every offset below is
		// re-read from the target page, so later field positions refer to the real record.
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		if ((data[start + 1] & 32) != 0) // return null if host language encoding not set
			return null;

		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		// In both flag bytes, a set bit means the matching field is omitted. These skips must
		// follow the stored field order exactly, or every later offset is wrong.
		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		assert (fieldPos < end);

		int stringlength = unpackInt(data, fieldPos);
		// The prefix size is derived from the decoded length. This assumes packInt always uses the
		// shortest encoding for a value.
		fieldPos += packedIntLen(stringlength);
		int stringend = fieldPos + stringlength;
		assert (fieldPos <= end);
		assert (stringend <= end);
		// A non-empty value whose first byte is 0 is an 8-byte big-string id, not inline text. An
		// empty string has stringend equal to fieldPos, so it is never read as an id.
		if (data[fieldPos] == 0 && (stringend > fieldPos)) {
			assert ((stringend - fieldPos) == 8);
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		}

		return Page.unpackString(data, fieldPos, stringend);

	}
	
	/**
	 * This public accessor checks read authority. The Unprotected variant calls the same reader
	 * without that check.
	 */
	@Override
	public String getEncoding() {
		checkReadAuthority();
		return getEncodingPrivate();
	}

	private String getEncodingUnprotected() {
		return getEncodingPrivate();
	}

	/**
	 * Stores, replaces or removes the encoding field and resizes the record to match. A large
	 * value is kept out of page.
	 */
	private void setEncodingPrivate(String value) {

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int stringstart = 0;
		int valuePos = 0;
		// 0 means the old value was not stored out of page.
		long wasBigString = 0; // seed for old bigstring

		// A set bit 32 means no encoding field is stored. oldlen stays 0 and valuePos stays 0, so
		// a non-null value is inserted as a new field instead of replacing bytes.
		if ((data[start + 1] & 32) != 0) { // clear host language encoding not-set bit
			data[start + 1] &= (byte) (~32);
		} else { // host language encoding present, locate the old value
			int fieldPos = start;
			fieldPos += 3; // skip slotid, flags
			fieldPos += packedLongLen(data, fieldPos); // skip pageid

			fieldPos += packedIntLen(data, fieldPos); // skip docversion

			if ((data[start + 1] & 16) == 0) { // skip title
				fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
			}
			if ((data[start + 1] & 8) == 0) { // skip system id
				fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
			}

			fieldPos += packedLongLen(data, fieldPos); // skip base seed
			fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
			fieldPos += packedLongLen(data, fieldPos); // skip next debug set

			if ((data[start + 2] & 32) == 0) // skip created by user id
				fieldPos += packedLongLen(data, fieldPos);
			if ((data[start + 2] & 16) == 0) // skip created by user name
				fieldPos +=	packedLongLen(data, fieldPos);

			fieldPos += packedLongLen(data, fieldPos); // skip creation date
			fieldPos += packedLongLen(data, fieldPos); // skip system user id
			fieldPos += packedLongLen(data, fieldPos); // skip system user name
			fieldPos += packedLongLen(data, fieldPos); // skip modification date
            
			valuePos = fieldPos;
			assert (valuePos < end);
			int stringlength = unpackInt(data, valuePos);
			int stringlengthlength = packedIntLen(stringlength);
			stringstart = valuePos + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert (stringlength >= 0);
			assert (stringstart <= end);
			// Remembers the existing out-of-page id so it can be rewritten in place or deleted
			// below, depending on whether the new value is still large.
			if (data[stringstart] == 0 && (stringlength > 0)) { // bigstring?
				assert (stringlength == 8) : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		if (value == null) {
			// Setting null marks the field absent and removes its length prefix and bytes, so
			// later fields move up.
			data[start + 1] |= 32; // set host language encoding not defined
			if (oldlen != 0)
				shrinkObject(data, slot, valuePos, oldlen);
		} else {

			// valuePos is 0 only when the field was absent, because any real position is at least
			// start + 3. The walk stops exactly where the encoding field belongs.
			if (valuePos == 0) { // find value
				int fieldPos = start;
				fieldPos += 3; // skip slotid, flags
				fieldPos += packedLongLen(data, fieldPos); // skip pageid

				fieldPos += packedIntLen(data, fieldPos); // skip docversion

				if ((data[start + 1] & 16) == 0) { // skip title
					fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
				}
				if ((data[start + 1] & 8) == 0) { // skip system id
					fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
				}

				fieldPos += packedLongLen(data, fieldPos); // skip base seed
				fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
				fieldPos += packedLongLen(data, fieldPos); // skip next debug set

				if ((data[start + 2] & 32) == 0) // skip created by user id
					fieldPos += packedLongLen(data, fieldPos);
				if ((data[start + 2] & 16) == 0) // skip created by user name
					fieldPos +=	packedLongLen(data, fieldPos);

				fieldPos += packedLongLen(data, fieldPos); // skip creation date
				fieldPos += packedLongLen(data, fieldPos); // skip system user id
				fieldPos += packedLongLen(data, fieldPos); // skip system user name
				fieldPos += packedLongLen(data, fieldPos); // skip modification date
            
				valuePos = fieldPos;
			}
            
			// compute new length
			int len = Page.packedLength(value);
			boolean bigString = false;
			// Values whose packed length is over a tenth of the page are stored outside the page,
			// and the slot keeps only an 8-byte id. With a page size of 8192, anything over 819
			// bytes goes out of line.
			if (len > getPageSize() / 10) {
				bigString = true;
				len = 8; // packed seed
			}

			int stringlength = len;
			// For a big string the prefix encodes 8, the size of the stored id, not the text
			// length.
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
            
			// change objectsize
			if (len < oldlen) {
				shrinkObject(data, slot, valuePos, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) { // if object is forwarded
					long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refPageSlot);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refPageSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				valuePos = start + relative;
			}
            
			// write value
			packInt(data, valuePos, stringlength);
			valuePos += stringlengthlength;
			if (bigString) {
				// Reusing the existing id keeps the 8 bytes in the slot unchanged, so only the
				// external string is rewritten.
				if (wasBigString != 0) {
					// there was already a bigstring, so update
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// store bigstring seed
					setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
				}
			} else {
				if (wasBigString != 0) {
					// delete old long string
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// The page data is fetched again after deleteBigString, before the inline
					// string is packed into it.
					data = slotpage.getDataReadWrite();
				}

				Page.packString(data, valuePos, value);
			}
		}
	}

	/**
	 * This checks write authority first. setEncodingUnprotected skips the check.
	 */
	@Override
	public void setEncoding(String value) {
		checkWriteAuthority();
		setEncodingPrivate(value);
	}

	private void setEncodingUnprotected(String value) {
		setEncodingPrivate(value);
	}

	/**
	 * Reads the configuration settings packed int that follows the optional encoding field.
	 */
	private int getConfigurationSettingsPrivate() {
		
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		// The settings field follows the encoding field, which is stored only while bit 32 of the
		// flags byte is clear.
		if ((data[start + 1] & 32) == 0) // skip host language encoding
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
        
		assert (fieldPos < end);
		return unpackInt(data, fieldPos);
	}

	@Override
	public int getConfigurationSettings() {
		checkReadAuthority();
		return getConfigurationSettingsPrivate();
	}

	private int getConfigurationSettingsUnprotected() {
		return getConfigurationSettingsPrivate();
	}

	/**
	 * Replaces the configuration settings in place, resizing the record when the packed size
	 * changes.
	 */
	private void setConfigurationSettingsPrivate(int value) {

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
		int valuePos = 0;
		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		if ((data[start + 1] & 32) == 0) // skip host language encoding
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
                
		valuePos = fieldPos;
		assert valuePos < end;
		// The configuration settings field is always present and has a variable packed size. A new
		// value can need more or fewer bytes than the old one, so the record is resized before
		// writing.
		oldlen = packedIntLen(data, valuePos);

		// compute new length
		int len = packedIntLen(value);

		// change objectsize
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
			int relative = valuePos - start;

			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // if object is forwarded
				long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valuePos = start + relative;
		}
            
		// write value
		packInt(data, valuePos, value);
	}

	@Override
	protected void setConfigurationSettings(int value) {
		checkWriteAuthority();
		setConfigurationSettingsPrivate(value);
	}

	private void setConfigurationSettingsUnprotected(int value) {
		setConfigurationSettingsPrivate(value);
	}

	/**
	 * Reads the schema location, which may be inline or stored out of page, and returns null when
	 * it is absent.
	 */
	private String getSchemaLocationInternalPrivate() {

		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// Bit 4 of the first flags byte set means no schema location is stored.
		if ((data[start + 1] & 4) != 0) // return null if schema location not set
			return null;

		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		if ((data[start + 1] & 32) == 0) // skip host language encoding
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
        
		// The schema location comes right after the configuration settings, so this field must be
		// skipped even though its value is unused here.
		fieldPos += packedIntLen(data, fieldPos); // skip configuration settings

		assert (fieldPos < end);

		int stringlength = unpackInt(data, fieldPos);
		fieldPos += packedIntLen(stringlength);
		int stringend = fieldPos + stringlength;
		assert (fieldPos <= end);
		assert (stringend <= end);
		if (data[fieldPos] == 0 && (stringend > fieldPos)) {
			assert ((stringend - fieldPos) == 8);
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		}

		return Page.unpackString(data, fieldPos, stringend);

	}

	@Override
	protected String getSchemaLocationInternal() {
		checkReadAuthority();
		return getSchemaLocationInternalPrivate();
	}

	private String getSchemaLocationInternalUnprotected() {
		return getSchemaLocationInternalPrivate();
	}
}
