/*
 * Stores a checkout record as one variable-length entry in a page slot, and reads, rewrites,
 * serializes, deserializes and walks the references of its fields in place. The entry is a flag
 * byte followed by packed fields in a fixed order: type, id, an optional owner reference, an
 * optional metadata key, the checked-out-by user id, the checked-out date and an optional
 * reference to the next checkout record. Bits 0x40, 0x20 and 0x10 of the flag byte mark the three
 * optional fields as absent, and an absent field takes no bytes. Every accessor first resolves the
 * slot to the entry's byte range, following a forwarding entry when the first byte is -128 or
 * -127. It then walks the fields in order to reach the one it needs. Writers resize the entry with
 * shrinkObject or enlarge and locate it again when enlarge reports that it moved.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no fields of its own; all state lives in the page bytes behind the page and slot passed to
 * the superclass, so every read and write goes back to the page data.
 */
abstract class ElementNode extends com.minetra.core.StoredObject {

        ElementNode(com.minetra.kernel.Page p, int s) {
		super(p, s);
        }

	/**
	 * Wraps an existing slot without reading it; no check is made here that the slot holds a
	 * checkout entry.
	 */
	public static CheckoutData fromPage(com.minetra.kernel.Page p, int s) {
		return new CheckoutData(p, s);
	}

	public static CheckoutData fromPageWithType(com.minetra.kernel.Page p, int s, int typeId) {
		return new CheckoutData(p, s);
	}
	/**
	 * Builds a new entry in two passes: first it sums the packed width of each field to size the
	 * allocation, then it writes the flag byte and each field at the offsets recorded during the
	 * sum. The owner argument supplies the session and the page id to allocate near, but its
	 * reference is not stored; the owner field starts absent.
	 */
	public static CheckoutData create(final com.minetra.dom.OwnerNode owner, final int Type
, final long Id
, final String MetadataKey
, final int CheckedOutByUserId
, final long CheckedOutDate
) {
		Session session = owner.getSession();
		// Offset 0 is the flag byte, so the first field begins at 1 and each offsetX is the
		// running length before that field's packed width is added.
		int len = 1;
		int offsetType = len;
len += packedIntLen(Type);
		int offsetId = len;
len += packedLongLen(Id);
		int offsetNode = len;
		int offsetMetadataKey = len;
		int lengthMetadataKey = 0;
		boolean bigMetadataKey = false;
		// The key takes a packed length prefix at offsetlengthMetadataKey followed by the key
		// bytes at offsetMetadataKey; with a null key neither is counted and both offsets equal
		// the running length.
		int offsetlengthMetadataKey = len;
		if (MetadataKey != null) {
			lengthMetadataKey = com.minetra.kernel.Page.encodedLength(MetadataKey);
			// A key whose encoding exceeds half a page is kept out of line. For example, with a
			// page size of 8192 the limit is 4096, so a key encoding to 5000 bytes reserves only
			// the 8-byte big-string id here.
			if (lengthMetadataKey > session.getPageSize()/2) {
				bigMetadataKey = true;
				lengthMetadataKey = 8;
			}
			len += packedIntLen(lengthMetadataKey);
			offsetMetadataKey = len;
			len += lengthMetadataKey;
		}
		int offsetCheckedOutByUserId = len;
len += packedIntLen(CheckedOutByUserId);
		int offsetCheckedOutDate = len;
len += packedLongLen(CheckedOutDate);
		int offsetNextCheckoutData = len;
		// allocateObject returns a combined page-and-slot value, which the next two lines split
		// into the page and the slot index.
		long ps = allocateObject(session, owner.getPageid(), len);
		com.minetra.kernel.Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot entry at offset holds the start of the entry's bytes; other methods read the
		// end from the two bytes before it.
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// flag bits: 0x40 = no owner, 0x20 = no metadata key, 0x10 = no next checkout
data[start] = (byte)0x0F;
packInt(data, start+offsetType, Type);
packLong(data, start+offsetId, Id);
// The owner field was not counted in len, so its flag must be set for later field walks to skip
// it; setOwner inserts the bytes later.
data[start+0]|=(byte)0x40;
		if (MetadataKey == null) {
			data[start+0]|=(byte)0x20;
		} else {
packInt(data, start+offsetlengthMetadataKey, lengthMetadataKey);
if (bigMetadataKey) {
	long ownerId = owner.getPageid();
	// The key text goes to separate storage and only its id is written into the 8 reserved bytes.
	// The data array is fetched again after packBigString, which works on storage of its own,
	// before the id is written.
	long stringId = packBigString(session, ownerId, MetadataKey);
	data = page.getDataReadWrite();
	setBigStringId(data,start+offsetMetadataKey, stringId);
} else {
com.minetra.kernel.Page.writeString(data, start+offsetMetadataKey, MetadataKey);
}
		}
packInt(data, start+offsetCheckedOutByUserId, CheckedOutByUserId);
packLong(data, start+offsetCheckedOutDate, CheckedOutDate);
		// No next-checkout bytes were counted either, so the 0x10 flag is set; setNextCheckout
		// adds the reference later.
		data[start+0] |= 0x10;
		return new CheckoutData(page, slot);
	}
	/**
	 * Reads the first field after the flag byte; no optional field precedes it, so no flag is
	 * consulted.
	 */
	private int readType() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// end comes from the two bytes before the start pointer; an empty or inverted range means
		// the slot holds no live entry and raises error 104 naming the class, page id and slot.
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		// the slot holds a forwarding entry: follow it to the real object
		if (data[start]<=-127) {
			// Marker -128 stores a relative distance in a packed long right after it, added to
			// this object's page-and-slot; the other marker, -127, uses getForwardedOid. The code
			// that follows then works on the target's page, slot and range.
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int fs = start;
		fs++;
		assert fs < end;

		return unpackInt(data, fs);
	}
	/**
	 * Checks read authority before delegating; the private read method does not check it.
	 */
	int getType() {
		checkReadAuthority();
		return readType();
	}
	/**
	 * Rewrites the type field in place. The packed width can change with the value, so the entry
	 * is first shrunk or enlarged at the field offset by the difference, and the new value is
	 * packed afterwards.
	 */
	private void writeType(final int value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;

		int fs = start;
		fs++;
		fo = fs;
		assert fo < end;
		// oldlen is the packed width of the value currently stored, measured from the bytes rather
		// than recomputed from the old value.
		oldlen = packedIntLen(data, fo);

int len = packedIntLen(value);
		// If the old value packs into 1 byte and the new one into 3, enlarge is asked for 2 more
		// bytes at fo; the reverse case removes 2 bytes through shrinkObject. With equal widths,
		// no resize happens.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len-oldlen)) {
				// the object moved while enlarging: locate it again
				int relative = fo-start;

				// Starts again from the object's own page and follows forwarding again, because
				// after a move the entry may be reached through a new forwarding entry.
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				// The bytes before the field are unchanged by the resize, so the field sits at the
				// same distance from the new start.
				fo = start+relative;
			}
		}
packInt(data, fo, value);
	}
	/**
	 * Skips authority checks; deserializeFields uses it to fill a freshly allocated entry.
	 */
	private void setType(final int value) {
		writeType(value);
	}

	/**
	 * The id follows the type, so the walk skips the type's packed width as read from the bytes.
	 */
	private long readId() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);

		assert fs < end;

		return unpackLong(data, fs);
	}
	/**
	 * Checks read authority, then reads the id without further checks.
	 */
	long getId() {
		checkReadAuthority();
		return readId();
	}
	/**
	 * Same resize-then-pack sequence as writeType, applied to the packed long after the type.
	 */
	private void writeId(final long value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);

int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len-oldlen)) {
				int relative = fo-start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start+relative;
			}
		}
packLong(data, fo, value);
	}
	/**
	 * Private and unchecked; used while deserializing.
	 */
	private void setId(final long value) {
		writeId(value);
	}

	/**
	 * Returns null when flag 0x40 marks the owner as absent; otherwise it decodes a reference
	 * stored relative to this object.
	 */
	private com.minetra.dom.DomNode readOwner() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		if ((data[start] & 0x40) != 0) {
			return null;
		}

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		// Skips the type and id to reach the owner field, the first optional one.
		fs += packedLongLen(data, fs);

		assert fs < end;

		// The stored value is a getAbsDiff-encoded distance. getRelDiff turns it back into a
		// signed difference, which is added to this object's own page-and-slot, not to a forwarded
		// location, to get the owner's page and slot.
		long encoded = unpackLong(data, fs);

long diff = getRelDiff(encoded);
long id = getPageAndSlot()+diff;
com.minetra.kernel.Page idpage = getPageFromPS(id);
int idslot = getSlotFromPS(id);
return com.minetra.dom.DomNode.newDomNode(idpage, idslot);
	}
	/**
	 * Checks read authority before resolving the owner node.
	 */
	com.minetra.dom.DomNode getOwner() {
		checkReadAuthority();
		return readOwner();
	}
	/**
	 * Skips the authority check for reference collection in addAllReferences.
	 */
	private com.minetra.dom.DomNode readOwnerUnchecked() {
		return readOwner();
	}
	/**
	 * Adds, replaces or removes the owner reference, inserting or deleting its bytes and keeping
	 * flag 0x40 in step.
	 */
	private void writeOwner(final com.minetra.dom.DomNode value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;
		// When the field is absent, its flag is cleared and fo and oldlen stay 0, which tells the
		// code below that no bytes exist yet. If the field is present, fo and oldlen describe the
		// stored bytes.
		if ((data[start]&0x40) != 0) {
			data[start] &= ~0x40;
		} else {

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		}
		// Removing the owner sets the flag again and deletes the old bytes. If the field was
		// already absent, the flag is cleared above and set here, and oldlen 0 skips the shrink.
		if (value == null) {
			int fs = start;

data[fs] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
// The reference is stored as the distance from this object to the target. A zero distance would
// mean the object points at itself, which the assertion rules out.
long diff = value.getPageAndSlot()-getPageAndSlot();
assert diff != 0 : diff;
long encoded = getAbsDiff(diff);
		// fo is still 0 only when the field was absent; the insertion point is right after the id.
		if (fo == 0) {
		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		}

		// For a field that was absent, oldlen is 0, so enlarge inserts the full encoded width at
		// fo.
		int len = packedLongLen(encoded);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len-oldlen)) {
				int relative = fo-start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start+relative;
			}
		}
packLong(data, fo, encoded);
	}
	/**
	 * Checks write authority; passing null removes the owner.
	 */
	void setOwner(final com.minetra.dom.DomNode value) {
		checkWriteAuthority();
		writeOwner(value);
	}
	/**
	 * Returns null when flag 0x20 marks the key absent; otherwise it reads the length prefix and
	 * decodes the bytes or fetches the big string.
	 */
	private String readMetadataKey() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		if ((data[start] & 0x20) != 0) {
			return null;
		}

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		// The owner bytes are skipped only when present, so the key offset depends on flag 0x40.
		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}

		assert fs < end;

		// stringlength is the stored byte count, 8 for a big-string id, and fs moves past its
		// packed prefix to the first key byte.
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs+stringlength;
		assert fs <= end;
		assert stringend <= end;
		// a leading zero byte marks a reference to a separately stored big string
		if (data[fs]==0 && stringend > fs) {
			// Reference form always reserves exactly 8 bytes for the id, as create and
			// writeMetadataKey lay it out.
			assert stringend-fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		// An empty key gives stringend equal to fs and is decoded from zero bytes here rather than
		// taken as a reference.
		return com.minetra.kernel.Page.decodeString(data, fs, stringend);
	}
	/**
	 * Checks read authority, then reads the key.
	 */
	String getMetadataKey() {
		checkReadAuthority();
		return readMetadataKey();
	}
	/**
	 * Replaces, adds or removes the metadata key, moving text between inline and big-string
	 * storage as its encoded length crosses half a page.
	 */
	private void writeMetadataKey(final String value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;
		// Holds the id of a big string already referenced by the slot, or 0 when the old key was
		// inline or absent.
		long wasBigString = 0;
		// If the key was absent, the flag is cleared and fo and oldlen stay 0; otherwise oldlen
		// counts both the length prefix and the key bytes.
		if ((data[start]&0x20) != 0) {
			data[start] &= ~0x20;
		} else {

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		fo = fs;
		assert fo < end;
		{
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// Same test as readMetadataKey: a zero first byte with a non-zero length means the 8
			// bytes are a big-string id.
			if (data[stringstart]==0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
	}
		// Removing the key deletes its inline bytes and the stored id together with its prefix.
		if (value == null) {
			data[start+0] |= 0x20;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
		} else {
			// The key was absent; it is inserted after the id and, if present, the owner
			// reference.
			if (fo == 0) {
				int fs = start;
				fs++;
				fs += packedIntLen(data, fs);
				fs += packedLongLen(data, fs);

				if ((data[start] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
				}
				fo = fs;
			}
			int len = com.minetra.kernel.Page.encodedLength(value);
			boolean bigString = false;
			// The limit is half of getPageSize(); an over-limit key reserves only the 8-byte id
			// inline.
			if (len > getPageSize()/2) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			// len covers the prefix plus the payload. For example, with a 1-byte prefix, an old
			// 4-byte key has oldlen 5; a new 10-byte key needs 11, so enlarge adds 6 bytes.
			len += stringlengthlength;
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen-len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, fo, len-oldlen)) {
					int relative = fo-start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
					}
					if (data[start]<=-127) {
						long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
							: getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
						end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
						assert end > start;
					}
					fo = start+relative;
				}
			}
			// The prefix is written first; fo then moves to the payload position.
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if (bigString) {
				// When both the old and new keys are big, the id already in the slot is kept and
				// repackBigString receives it with the new text. When only the new one is big, a
				// new big string is packed and its id is written into fresh writable data.
				if (wasBigString != 0) {
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
				long stringId = packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// Going from big to inline, the out-of-line string is deleted first and the
				// writable data fetched again before the text is written.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
				}
				com.minetra.kernel.Page.writeString(data, fo, value);
			}
		}
	}
	/**
	 * Private and unchecked; used while deserializing.
	 */
	private void setMetadataKey(final String value) {
		writeMetadataKey(value);
	}

	/**
	 * The user id follows every optional field except the next reference, so both the owner and
	 * key flags decide how far to skip.
	 */
	private int readCheckedOutByUserId() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		// A present key is skipped by its prefix width plus its stored byte count, so a big-string
		// key skips just its 8-byte id.
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		assert fs < end;

		return unpackInt(data, fs);
	}
	/**
	 * Checks read authority, then reads the user id.
	 */
	int getCheckedOutByUserId() {
		checkReadAuthority();
		return readCheckedOutByUserId();
	}
	/**
	 * Locates the user-id field with the same walk as the reader and resizes it to the new packed
	 * width.
	 */
	private void writeCheckedOutByUserId(final int value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = packedIntLen(data, fo);

int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len-oldlen)) {
				int relative = fo-start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start+relative;
			}
		}
packInt(data, fo, value);
	}
	/**
	 * Private and unchecked; used while deserializing.
	 */
	private void setCheckedOutByUserId(final int value) {
		writeCheckedOutByUserId(value);
	}

	/**
	 * The date comes right after the user id, so the walk adds the user id's packed width to the
	 * reader's path.
	 */
	private long readCheckedOutDate() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);

		assert fs < end;

		return unpackLong(data, fs);
	}
	/**
	 * Checks read authority, then reads the date.
	 */
	long getCheckedOutDate() {
		checkReadAuthority();
		return readCheckedOutDate();
	}
	/**
	 * Same walk as readCheckedOutDate, followed by the shrink-or-enlarge resize.
	 */
	private void writeCheckedOutDate(final long value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);

int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len-oldlen)) {
				int relative = fo-start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start+relative;
			}
		}
packLong(data, fo, value);
	}
	/**
	 * Private and unchecked; used while deserializing.
	 */
	private void setCheckedOutDate(final long value) {
		writeCheckedOutDate(value);
	}
	/**
	 * Returns null when flag 0x10 marks no next record. Otherwise the reference is the last field,
	 * reached after the user id and date, and is decoded relative to this object.
	 */
	private CheckoutData readNextCheckout() {
		checkInterrupt();

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		if ((data[start] & 0x10) != 0) {
			return null;
		}

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		assert fs < end;

		long encoded = unpackLong(data, fs);

long diff = getRelDiff(encoded);
long id = getPageAndSlot()+diff;
com.minetra.kernel.Page idpage = getPageFromPS(id);
int idslot = getSlotFromPS(id);
// The result only wraps the target's page and slot; nothing of the target entry is read here.
return CheckoutData.fromPage(idpage, idslot);
	}
	/**
	 * Checks read authority, then follows the link.
	 */
	CheckoutData getNextCheckout() {
		checkReadAuthority();
		return readNextCheckout();
	}
	/**
	 * Skips the authority check for addAllReferences.
	 */
	private CheckoutData readNextCheckoutUnchecked() {
		return readNextCheckout();
	}
	/**
	 * Adds, replaces or removes the link to the next record, following the same flag, insert and
	 * resize steps as writeOwner but at the end of the entry.
	 */
	private void writeNextCheckout(final CheckoutData value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;
		// If the link was absent, clearing 0x10 with fo and oldlen at 0 leads to an insert; if
		// present, fo and oldlen describe the stored bytes.
		if ((data[start]&0x10) != 0) {
			data[start] &= ~0x10;
		} else {

		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		}
		// Removing the link sets 0x10 and deletes any stored bytes; if it was already absent,
		// oldlen is 0 and nothing shrinks.
		if (value == null) {
			int fs = start;

data[fs] |= 0x10;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
// As with the owner, the link is a getAbsDiff-encoded distance from this object and must not be
// zero.
long diff = value.getPageAndSlot()-getPageAndSlot();
assert diff != 0 : diff;
long encoded = getAbsDiff(diff);
		if (fo == 0) {
		int fs = start;
		fs++;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		fo = fs;
		}

		// For a link that was absent, oldlen is 0, so enlarge inserts the full encoded width at
		// fo.
		int len = packedLongLen(encoded);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len-oldlen)) {
				int relative = fo-start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
						: getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start+relative;
			}
		}
packLong(data, fo, encoded);
	}
	/**
	 * Checks write authority; passing null unlinks the next record.
	 */
	void setNextCheckout(final CheckoutData value) {
		checkWriteAuthority();
		writeNextCheckout(value);
	}
	/**
	 * Skips the authority check for DeserializeFrame.
	 */
	private void linkNextCheckout(final CheckoutData value) {
		writeNextCheckout(value);
	}
	/**
	 * Finds the key field and, when it is held out of line, deletes the big string through the
	 * session; inline or absent keys need no action.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int fs = start+1;
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);

		if ((data[start] & 0x40) == 0) {
		fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
			int stringstart = fs;
			assert fs < end;
			int stringlength = unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart]==0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}
	/**
	 * The clone shares this object's page id and slot but is read through the given session. The
	 * original page is flushed before the page is fetched there.
	 */
	@Override
	public CheckoutData cloneObjectTo(Session session) {
		com.minetra.kernel.Page origPage = getPage();
		origPage.flush();
		com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
		return new CheckoutData(clonePage, getSlot());
	}
	/**
	 * Writes the flag byte and fields to the stream and returns a chain of write steps for the
	 * rest. Packed numeric fields are copied as raw bytes, the key is written as text, and the
	 * owner is left out.
	 */
	@Override
	protected com.minetra.core.WriteTask serializeFields(final com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1))
				: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}

		int fs = start;
		// The flag byte is widened to int so bits can be ORed in before it is written back as a
		// byte.
		int value = data[fs];
		// the owner reference is not serialized
		value |= 0x40;
		serializer.writeByte((byte)value);
		fs++;

		assert fs < end;
		// The type and id are copied exactly as packed in the page, using widths measured from the
		// bytes.
		int len = packedIntLen(data, fs);
		serializer.writeBytes(data, fs, len);
		fs += len;

		assert fs < end;
		int len1 = packedLongLen(data, fs);
		serializer.writeBytes(data, fs, len1);
		fs += len1;

		// The original flag is tested here, not the rewritten one, so stored owner bytes are
		// skipped to keep fs aligned.
		if ((data[start] & 0x40) == 0) {
		long encoded = unpackLong(data, fs);
		fs += packedLongLen(encoded);
		}
		if ((data[start] & 0x20) == 0) {
			assert fs < end;
			int len2 = unpackInt(data, fs);
			fs += packedIntLen(len2);
			assert fs <= end;
			// A big-string key streams its out-of-line text, so a reader of the stream never sees
			// the 8-byte id.
			if (data[fs]==0 && len2 > 0) {
				assert len2 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len2);
			}
			fs += len2;
		}

		// The user id and date are likewise copied as raw packed bytes.
		assert fs < end;
		int len2 = packedIntLen(data, fs);
		serializer.writeBytes(data, fs, len2);
		fs += len2;

		assert fs < end;
		int len3 = packedLongLen(data, fs);
		serializer.writeBytes(data, fs, len3);
		fs += len3;

		// The next record is not written inline. A write step for it is added after the frame, so
		// it comes before the frame in the returned chain, and the frame's post-processing follows
		// it.
		if ((data[start] & 0x10) == 0) {
		long encoded = unpackLong(data, fs);
		fs += packedLongLen(encoded);
long diff = getRelDiff(encoded);
long id = getPageAndSlot()+diff;
com.minetra.kernel.Page idpage = getPageFromPS(id);
int idslot = getSlotFromPS(id);
CheckoutData nextValue = CheckoutData.fromPage(idpage, idslot);
		stack = new SerializeFrame(slotpage, start, end, fs, stack);
		stack = new com.minetra.core.SerializeObjectStep(nextValue, stack);
		} else {
		stack = new SerializeFrame(slotpage, start, end, fs, stack);
		}
		return stack;
	}
	/**
	 * Final write step for this object: runs serializePostProcess after the fields and any
	 * next-record step.
	 */
	private class SerializeFrame extends com.minetra.core.SlotPageStep {
		SerializeFrame(final com.minetra.kernel.Page slotpage, final int start, final int end, final int fs, final com.minetra.core.WriteTask next) {
			super(slotpage, start, end, fs, next);
		}
		@Override
		protected com.minetra.core.WriteTask write(final com.minetra.core.DataStreamWriter serializer, final com.minetra.core.WriteTask stack) throws IOException {
			slotPage.getDataReadOnly();
			ElementNode.this.serializePostProcess(serializer);
			return stack;
		}
	}
	/**
	 * Rebuilds an entry from the stream by allocating a small entry, then filling each field
	 * through the private setters, which resize it to real widths.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		// One byte for the flags and one for each field the flags mark as present; the setters
		// below then grow or shrink each field from this placeholder size.
		int len = 1;
		len++;
len++;
		if ((flags[0]&0x40) == 0) {
len++;
		}
		if ((flags[0]&0x20) == 0) {
len++;
		}
len++;
len++;
		if ((flags[0]&0x10) == 0) {
len++;
		}
		com.minetra.core.StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		com.minetra.kernel.Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// The flags are stored before any setter runs, because each setter walks earlier fields by
		// these bits to find its own.
		for (int i=0; i<numflags; i++) {
			data[start+i] = flags[i];
		}
		// Binds this object to the new slot, since the setters locate the entry through getPage
		// and getSlot.
		setPageAndSlot(page, slot);
		// The calls follow the field order. Each setter finds its field by skipping earlier ones
		// at their packed widths, so earlier fields must already hold their final values.
		int typeValue = deserializer.readInt();
		setType(typeValue);
		long idValue = deserializer.readLong();
		setId(idValue);
		// No owner is read, matching serializeFields, which never writes one; a set 0x40 bit keeps
		// the owner field at zero bytes.
		if ((flags[0] & 0x20) == 0) {
			String metadataKeyValue = deserializer.readString();
			setMetadataKey(metadataKeyValue);
		}
		int checkedOutByUserIdValue = deserializer.readInt();
		setCheckedOutByUserId(checkedOutByUserIdValue);
		long checkedOutDateValue = deserializer.readLong();
		setCheckedOutDate(checkedOutDateValue);
		if ((flags[0] & 0x10) != 0) {
			stack = new DeserializeFrame(null, flags, stack);
		} else {
		// A type byte of -128 stands for no next record in the stream; any other value makes a
		// placeholder CheckoutData with no page yet.
		int type = deserializer.readByte();
		if (type == -128) {
			stack = new DeserializeFrame(null, flags, stack);
		} else {
		// The object step is added after the frame, so it sits ahead of it in the chain; the frame
		// links the finished next record once it exists.
		CheckoutData nextValue = CheckoutData.fromPageWithType(null, 0, type);
		stack = new DeserializeFrame(nextValue, flags, stack);
		stack = new com.minetra.core.DeserializeObjectStep(nextValue, stack);
		}
		}
		return stack;
	}

	/**
	 * Carries the next record, if any, and the flag bytes until the next record has been read,
	 * then completes this object.
	 */
	private class DeserializeFrame extends com.minetra.core.DeserializeStep {
		private final CheckoutData nextElement;
		private final byte[] flagBytes;

		DeserializeFrame(final CheckoutData value, final byte[] flags, final com.minetra.core.DeserializeStep stack) {
			super(stack);
			nextElement = value;
			flagBytes = flags;
		}

		/**
		 * Links the next record without an authority check, then runs deserializePostProcess.
		 */
		@Override
		protected com.minetra.core.DeserializeStep advance(final com.minetra.core.Deserializer deserializer, final com.minetra.core.DeserializeStep stack) throws IOException {
			if (nextElement != null) {
				ElementNode.this.linkNextCheckout(nextElement);
			}
			ElementNode.this.deserializePostProcess(deserializer);
			return stack;
		}
	}
	/**
	 * Adds the owner and the next checkout record to the traversal, using the unchecked readers;
	 * either may be null when its flag marks it absent. It then adds references from
	 * addNonXodObjectReferences.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		com.minetra.dom.DomNode object = readOwnerUnchecked();
		addReference(seen, objectsToProcess, object);
		CheckoutData object1 = readNextCheckoutUnchecked();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
