/*
 * Stores an index-node record as a variable-length byte record in a page slot and reads or
 * rewrites each field in place. The record starts with three header bytes: a 7-bit type, then a
 * flag byte in which 0x40 marks the name absent and 0x80 the description absent, then a third
 * byte. After these come the optional name and description strings, packed relative pointers to an
 * IndexBase and to an owner node, and a packed options int. Every accessor first resolves the
 * slot's start and end, follows a forwarding marker if the record has moved, and finds its field
 * by skipping the fields before it. Any layout change must therefore be made in create, every
 * reader and writer, deleteAnyBigStrings, serializeFields and deserializeFields together. Strings
 * whose encoded form exceeds a third of the page are kept out of line and replaced in the record
 * by an 8-byte big-string id.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for index records whose concrete instances are LibraryIdIndex objects; it declares no Java
 * fields, so all state lives in the page bytes addressed by the page and slot given to the
 * constructor.
 */
abstract class IndexNodeRecord extends LibraryIndex {

/**
 * Binds the wrapper to an existing record; nothing is read or checked here.
 */
IndexNodeRecord(Page page, int slot) {
	super(page, slot);
}

/**
 * Allocates a new record under the owner's page and fills it: name and options come from the
 * arguments, the description starts null, and each pointer field gets one byte that is not written
 * here. The size is worked out first because allocateObject needs the full length up front; the
 * offsets noted during that pass are relative to the record start and are reused when the bytes
 * are written.
 */
public static LibraryIdIndex create(SegmentBackedNode owner, int Type, String NameInternal, int OptionsInternal) {
	final Session session = owner.getSession();
	// len grows as each field is laid out and ends as the byte count passed to allocateObject.
	int     len                     = 3; // three header bytes
	int     offsetNameInternal      = len;
	int     lengthNameInternal      = 0;
	boolean bigNameInternal         = false;
	final int offsetlengthNameInternal    = len;
{
	if (NameInternal != null) {
		lengthNameInternal = Page.encodedLength(NameInternal);
		// Names longer than a third of the page are stored out of line and the record keeps only
		// an 8-byte id; for example, with a 4096-byte page the limit is 1365, so a name encoding
		// to 1400 bytes takes the big-string path.
		if (lengthNameInternal > (session.getPageSize() / 3)) {
			bigNameInternal = true;
			lengthNameInternal = 8;
		}
		// The length prefix is sized from the stored length (8 for a big string), which is the
		// value readName will later unpack.
		len += packedIntLen(lengthNameInternal);
		offsetNameInternal = len;
		len += lengthNameInternal;
	}
}
	int     offsetDescription       = len;
	final int offsetIndexImpl         = len;
	// Each pointer field starts at a single byte; the writers grow it with enlarge when a non-null
	// pointer packs into more.
	len += 1; // one byte for BigPointer
	final int offsetDomContext        = len;
	len += 1; // one byte for BigPointer
	final int offsetOptionsInternal        = len;
	len += packedIntLen(OptionsInternal);
	// The new record is placed relative to the owner's page id.
	final long ps = allocateObject(session, owner.getPageid(), len);
	final Page page = getPageFromPS(session, ps);
	final int slot = getSlotFromPS(ps);
	byte[] data = page.getDataReadWrite();
	final int offset0 = getOffset(data, slot);
	final int start0 = Page.readUnsignedShort(data, offset0);
	// Type is masked to 7 bits, so the first byte stays non-negative and can never equal the -128
	// or -127 values the readers treat as forwarding markers.
	data[start0] = 0;
	data[start0] |= (Type & 0x7F) << 0;
	// 0x3F leaves both null bits clear; each absent string sets its bit below.
	data[start0+1] = 0x3F;
	data[start0+2] = (byte)0xFF;
{
	// A null name is recorded only as the 0x40 flag, with no length or bytes, which is why the
	// size pass reserved nothing for it.
	if (NameInternal == null) data[start0+1] |= 0x40;
	else {
		// The length prefix goes right after the header, at offset 3.
		packInt(data, start0+offsetlengthNameInternal, lengthNameInternal);
{
		if (bigNameInternal) {
			final long ownerId = owner.getPageid();
			long stringId = IndexNodeRecord.packBigString(session, ownerId, NameInternal);
			// The array is fetched again after packBigString, so the id goes into the page's
			// current data and not into an array taken before the big string was stored.
			data = page.getDataReadWrite();
			setBigStringId(data, start0+offsetNameInternal, stringId);
		}
		else Page.writeString(data, start0+offsetNameInternal, NameInternal);
}
	}
}
	data[start0+1] |= 0x80; // description starts out null
	// The options value goes after the two one-byte pointer slots, at the offset computed in the
	// size pass.
	packInt(data, start0+offsetOptionsInternal, OptionsInternal);
	final LibraryIdIndex result = new LibraryIdIndex(page, slot);
	return result;
}

/**
 * Resolves the owner from getOwnerId, not from the stored owner-pointer field, and always wraps
 * slot 0 of that page.
 */
@Override
SegmentBackedNode resolveOwner() {
	long id = getOwnerId();
	Page page = getSession().getPage(id);
	return SegmentBackedNode.wrap(page, 0);
}

/**
 * Returns null when the 0x40 flag is set; otherwise returns either the decoded inline bytes or the
 * big string that the stored 8-byte id refers to.
 */
private String readName() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	// The slot table gives the object's start at offset0 and its end two bytes earlier; an end not
	// past the start means the slot holds no usable object, which is reported as error 104 with
	// the class name and location.
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	// A first byte of -128 or -127 marks a forwarding stub. For -128 the target is a packed
	// relative distance after the marker, added to this object's own page-and-slot; for -127 the
	// target comes from getForwardedOid. All later offsets then refer to the target slot.
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadOnly();
		slot = getSlotFromPS(refps);
		// Debug check that the target slot is below the value held at that fixed page-header
		// offset.
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int pos = start0;		// current position in object
	// The name is the first variable field, so its null flag alone decides whether there is
	// anything to read.
	int f = (data[start0+1] & 0x40);
	if (f != 0) return null; // field is null
{
	pos +=3;
	int stringlength;	// for strings
	int stringstart;
	int stringend;		// last byte of string
	assert(pos < end0);
	stringlength = unpackInt(data, pos);
	pos += packedIntLen(stringlength);
	stringstart = pos;
	stringend = pos + stringlength;
	assert(pos <= end0);
	assert(stringend <= end0);
	// A big-string reference is told apart from inline text by its first stored byte: zero with a
	// non-zero length means the 8 bytes are an id. An empty inline name (length 0) is decoded
	// normally.
	if ((data[stringstart] == 0) && (stringend > stringstart)) {
		assert(stringend - stringstart == 8);
		final long stringId = getBigStringId(data, stringstart);
		return IndexNodeRecord.unpackBigString(getSession(), stringId);
	}
	else return Page.decodeString(data, stringstart, stringend);
}
}	// readName

/**
 * Checks read authority before reading; the private reader itself only checks for interruption.
 */
@Override
String getStoredName() {
	checkReadAuthority();
	return readName();
}	// getStoredName

/**
 * Replaces the name in place. It first measures the current field (length prefix plus data) and
 * notes any big-string id, then resizes the record to the new field size. It then rewrites the
 * length prefix and writes either the text or a big-string id. Setting null removes the whole
 * field and sets the 0x40 flag.
 */
private void writeName(String value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	// fieldOffset stays 0 while the name is absent; a real field starts at least three bytes into
	// the record, so 0 can mean "not located yet".
	int fieldOffset = 0;	// offset of field in object
	int pos         = start0;      // current position in object
	int oldlen      = 0;        // old length of the field
	long wasBigString = 0; // when setting a big string, delete any old ones
	int f = (data[start0+1] & 0x40);
	// Clearing the null flag before the new value is examined is undone below when value is also
	// null, so a null-to-null write leaves the record as it was.
	if (f != 0) data[start0+1] &= ~0x40;
	else { // field is not currently set to null
{
		pos +=3;
		int stringlength;
		int stringlengthlength;
		int stringstart;
		fieldOffset = pos;		// length starts here
		assert(fieldOffset < end0);
		stringlength = unpackInt(data, fieldOffset);
		stringlengthlength = packedIntLen(stringlength);
		stringstart = fieldOffset + stringlengthlength;
		// oldlen counts prefix and data together, which is the span that shrinkObject or enlarge
		// must adjust.
		oldlen = stringlengthlength + stringlength;
		assert(stringlength >= 0);
		assert(stringstart <= end0);
		// A big string is detected with the same test readName uses; its id is kept so the
		// out-of-line copy can be reused, replaced or deleted below.
		if ((data[stringstart] == 0) && (stringlength > 0)) {
			assert(stringlength == 8) : stringlength; // 8 is length of BigString offset
			wasBigString = getBigStringId(data, stringstart); // will delete it below
		}
	}
	}
{
	// A null name occupies no bytes, so the entire old field is removed, prefix included. The big
	// string is deleted only after the record no longer holds its id.
	if (value == null) {
		data[start0+1] |= 0x40;
		if (oldlen != 0) shrinkObject(data, slot, fieldOffset, oldlen);
		if (wasBigString != 0) IndexNodeRecord.deleteBigString(this.getSession(), getOwnerId(), wasBigString);
	}
	else {
		// A previously null name is inserted right after the three header bytes, where readName
		// looks for it.
		if (fieldOffset == 0) {
			pos +=3;
			fieldOffset = pos;
		}
		int len = Page.encodedLength(value);
		boolean bigString = false;
		final int stringlength;
		final int stringlengthlength;
		// This uses the same one-third-of-page rule as create; a big value costs 8 bytes plus its
		// prefix in the record.
		if (len > (getPageSize() / 3)) {
			bigString = true;
			len = 8; // for offset to bigstring
		}
		stringlength = len;
		stringlengthlength = packedIntLen(stringlength);
		len += stringlengthlength;
		// For example, replacing a 6-byte field with a 3-byte one removes 3 bytes at fieldOffset,
		// and a 9-byte replacement asks enlarge for 3 more. Equal sizes are overwritten in place.
		if (len < oldlen) shrinkObject(data, slot, fieldOffset, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
			// bytes in the right places already
			int relative = fieldOffset - start0;
			// A true result from enlarge is handled as a possible move: the page, slot and
			// forwarding are all looked up again before writing.
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset0 = getOffset(data, slot);
			start0 = Page.readUnsignedShort(data, offset0);
			end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
			if (end0 <= start0) {
				throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			}
			if ((data[start0]) <= -127) {
				long refps = (data[start0] == -128) ? 		// forwarded BigPointer
					getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
					:
					getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;
				offset0 = getOffset(data, slot);
				start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
				end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
				assert (end0 > start0);
			}
			fieldOffset = start0 + relative;
		}
		// The length prefix is written first; for a big string it records 8, the id size, not the
		// text length.
		packInt(data, fieldOffset, stringlength);
		fieldOffset += stringlengthlength;
		if (bigString) {
			// An existing big string keeps its id and only its contents are replaced. Old and new
			// sizes are then both prefix plus 8, so the id bytes already in the record stay as
			// they are.
			if (wasBigString != 0) IndexNodeRecord.repackBigString(getSession(), getOwnerId(), wasBigString, value);
			else {
				long stringId = IndexNodeRecord.packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
			}
		} else {
			if (wasBigString != 0) { // delete the old big string
				IndexNodeRecord.deleteBigString(this.getSession(), getOwnerId(), wasBigString);
				// The array is fetched again after deleteBigString, before the inline text is
				// written into it.
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, fieldOffset, value);
		}
	}
}
}	// writeName

@Override
void storeName(String value) {
	checkWriteAuthority();
	writeName(value);
}	// storeName

/**
 * Writes without an authority check; deserializeFields uses it on a record this instance has just
 * allocated.
 */
private void writeNameUnchecked(String value) {
	writeName(value);
}	// writeNameUnchecked

/**
 * Works like readName, but first steps over the name field when the 0x40 flag shows that one is
 * present.
 */
private String readDescription() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadOnly();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int pos = start0;		// current position in object
	int f = (data[start0+1] & 0x80);
	if (f != 0) return null; // field is null
{
	pos +=3;
	// Skips the whole name field by adding the size of its packed length to the length value; for
	// example, a 1-byte prefix holding 5 moves pos forward by 6.
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	int stringlength;	// for strings
	int stringstart;
	int stringend;		// last byte of string
	assert(pos < end0);
	stringlength = unpackInt(data, pos);
	pos += packedIntLen(stringlength);
	stringstart = pos;
	stringend = pos + stringlength;
	assert(pos <= end0);
	assert(stringend <= end0);
	if ((data[stringstart] == 0) && (stringend > stringstart)) {
		assert(stringend - stringstart == 8);
		final long stringId = getBigStringId(data, stringstart);
		return IndexNodeRecord.unpackBigString(getSession(), stringId);
	}
	else return Page.decodeString(data, stringstart, stringend);
}
}	// readDescription

/** get a description of the object for tools to be user-friendly */
@Override
public String getDescription() {
	checkReadAuthority();

	return readDescription();
}	// getDescription

/**
 * Follows the same measure, resize and rewrite steps as writeName, but the field is located after
 * the name and its null flag is 0x80.
 */
private void writeDescription(String value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int fieldOffset = 0;	// offset of field in object
	int pos         = start0;      // current position in object
	int oldlen      = 0;        // old length of the field
	long wasBigString = 0; // when setting a big string, delete any old ones
	int f = (data[start0+1] & 0x80);
	if (f != 0) data[start0+1] &= ~0x80;
	else { // field is not currently set to null
{
		pos +=3;
		pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
		int stringlength;
		int stringlengthlength;
		int stringstart;
		fieldOffset = pos;		// length starts here
		assert(fieldOffset < end0);
		stringlength = unpackInt(data, fieldOffset);
		stringlengthlength = packedIntLen(stringlength);
		stringstart = fieldOffset + stringlengthlength;
		oldlen = stringlengthlength + stringlength;
		assert(stringlength >= 0);
		assert(stringstart <= end0);
		if ((data[stringstart] == 0) && (stringlength > 0)) {
			assert(stringlength == 8) : stringlength; // 8 is length of BigString offset
			wasBigString = getBigStringId(data, stringstart); // will delete it below
		}
	}
	}
{
	if (value == null) {
		data[start0+1] |= 0x80;
		if (oldlen != 0) shrinkObject(data, slot, fieldOffset, oldlen);
		if (wasBigString != 0) IndexNodeRecord.deleteBigString(this.getSession(), getOwnerId(), wasBigString);
	}
	else {
		// A previously null description is inserted directly after the name, or after the header
		// when the name is null too.
		if (fieldOffset == 0) {
			pos +=3;
			pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
			fieldOffset = pos;
		}
		int len = Page.encodedLength(value);
		boolean bigString = false;
		final int stringlength;
		final int stringlengthlength;
		if (len > (getPageSize() / 3)) {
			bigString = true;
			len = 8; // for offset to bigstring
		}
		stringlength = len;
		stringlengthlength = packedIntLen(stringlength);
		len += stringlengthlength;
		// The resize happens at fieldOffset, so the name before it keeps its position; the
		// pointers and options after it are still found by skipping this field.
		if (len < oldlen) shrinkObject(data, slot, fieldOffset, oldlen - len);
		else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
			// bytes in the right places already
			int relative = fieldOffset - start0;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset0 = getOffset(data, slot);
			start0 = Page.readUnsignedShort(data, offset0);
			end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
			if (end0 <= start0) {
				throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			}
			if ((data[start0]) <= -127) {
				long refps = (data[start0] == -128) ? 		// forwarded BigPointer
					getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
					:
					getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;
				offset0 = getOffset(data, slot);
				start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
				end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
				assert (end0 > start0);
			}
			fieldOffset = start0 + relative;
		}
		packInt(data, fieldOffset, stringlength);
		fieldOffset += stringlengthlength;
		if (bigString) {
			if (wasBigString != 0) IndexNodeRecord.repackBigString(getSession(), getOwnerId(), wasBigString, value);
			else {
				long stringId = IndexNodeRecord.packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
			}
		} else {
			if (wasBigString != 0) { // delete the old big string
				IndexNodeRecord.deleteBigString(this.getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, fieldOffset, value);
		}
	}
}
}	// writeDescription

@Override
public void setDescription(String value) {
	checkWriteAuthority();
	writeDescription(value);
}

private void writeDescriptionUnchecked(String value) {
	writeDescription(value);
}	// writeDescriptionUnchecked

/**
 * Reads the IndexBase pointer with lock type 0.
 */
private IndexBase readIndex() {
	return readIndexLocked(0);
}

/**
 * Finds the IndexBase pointer after both strings and decodes it as a signed distance from this
 * object's page-and-slot. It then locks the target page with the given lock type and wraps the
 * target. A stored 0 means no index and returns before any lock is taken.
 */
private IndexBase readIndexLocked(int lockType) {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadOnly();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int pos = start0+3; // skip the three header bytes
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += +(((data[start0+1] & 0x80) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	assert(pos < end0);
	long bp = unpackLong(data, pos);
   if (bp == 0) return null;
   // getRelDiff turns the packed unsigned form back into the signed distance that writeIndex
   // encoded with getAbsDiff.
   long p = getRelDiff(bp);
	// The base is this object's own page-and-slot, not the forwarded location, which matches how
	// writeIndex computes the difference.
	final long id = getPageAndSlot() + p;
	final Page idpage = getPageFromPS(id);
	final int idslot = getSlotFromPS(id);

	idpage.lock(lockType);
	final IndexBase result = IndexBase.newIndexBase(idpage, idslot);
	return result;
}

@Override
public IndexBase getIndexBase() {
	checkReadAuthority();
	return readIndex();
}

private IndexBase readIndexUnlocked() {
	return readIndex();
}	// readIndexUnlocked

/**
 * Reads the same pointer as getIndexBase, but locks with type 2 and makes no read-authority check.
 */
@Override
IndexBase getIndexBaseForRebuild() {
	return readIndexLocked(2);
}	// getIndexBaseForRebuild

/**
 * Rewrites the IndexBase pointer as a packed relative distance and resizes the record when the
 * packed length changes; null is stored as 0.
 */
private void writeIndex(IndexBase value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int fieldOffset = 0;	// offset of field in object
	int pos         = start0;      // current position in object
	int oldlen      = 0;        // old length of the field
{
	pos +=3; // skip the three header bytes
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += +(((data[start0+1] & 0x80) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	fieldOffset = pos;		// pointer starts here
	assert(fieldOffset < end0);
	// oldlen is taken from the packed bytes themselves, so the current pointer need not be
	// decoded.
	oldlen = packedLongLen(data, fieldOffset);
}
	// translate the value
	long encoded;
	if (value == null) encoded = 0;
	else {
		long diff = value.getPageAndSlot() - getPageAndSlot();
		// A zero distance would encode the same as null, so a record may not point at itself.
		assert(diff != 0) : diff;
		encoded = getAbsDiff(diff);
	}
	// For example, if the old pointer took one byte and the new distance packs into three, enlarge
	// is asked for two more bytes at fieldOffset. The owner pointer and options still follow,
	// because readers reach them by skipping this field.
	int len = packedLongLen(encoded);
	if (len < oldlen) shrinkObject(data, slot, fieldOffset, oldlen - len);
	else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
		// bytes in the right places already
		int relative = fieldOffset - start0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if ((data[start0]) <= -127) {
			long refps = (data[start0] == -128) ? 		// forwarded BigPointer
				getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
				:
				getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset0 = getOffset(data, slot);
			start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
			end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
			assert (end0 > start0);
		}
		fieldOffset = start0 + relative;
	}
	packLong(data, fieldOffset, encoded);
}	// writeIndex

@Override
void setIndex(IndexBase value) {
	checkWriteAuthority();
	writeIndex(value);
}	// setIndex

/**
 * Reads the owner-node pointer that follows the IndexBase pointer and decodes it like
 * readIndexLocked, but without locking; a stored 0 returns null.
 */
private SegmentBackedNode readOwner() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadOnly();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int pos = start0+3; // skip the three header bytes
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += +(((data[start0+1] & 0x80) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	// The IndexBase pointer is skipped by its packed length alone; its value is not needed here.
	pos += packedLongLen(data, pos);
	assert(pos < end0);
	long bp = unpackLong(data, pos);
   if (bp == 0) return null;
   long p = getRelDiff(bp);
	final long id = getPageAndSlot() + p;
	final Page idpage = getPageFromPS(id);
	final int idslot = getSlotFromPS(id);

	// Wraps the target slot itself, unlike resolveOwner, which always uses slot 0.
	final SegmentBackedNode result = SegmentBackedNode.wrap(idpage, idslot);
	return result;
}

/** Get the object to which this object/node is attached. */
@Override
public SegmentBackedNode getOwnerNode() {
	checkReadAuthority();
	return readOwner();
}	// getOwnerNode

private SegmentBackedNode readOwnerUnchecked() {
	return readOwner();
}	// readOwnerUnchecked

/**
 * Uses the same encoding and resize steps as writeIndex, one field further along the record.
 */
private void writeOwner(SegmentBackedNode value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int fieldOffset = 0;	// offset of field in object
	int pos         = start0;      // current position in object
	int oldlen      = 0;        // old length of the field
{
	pos +=3; // skip the three header bytes
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += +(((data[start0+1] & 0x80) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += packedLongLen(data, pos);
	fieldOffset = pos;		// pointer starts here
	assert(fieldOffset < end0);
	oldlen = packedLongLen(data, fieldOffset);
}
	// translate the value
	long encoded;
	if (value == null) encoded = 0;
	else {
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert(diff != 0) : diff;
		encoded = getAbsDiff(diff);
	}
	int len = packedLongLen(encoded);
	if (len < oldlen) shrinkObject(data, slot, fieldOffset, oldlen - len);
	else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
		// bytes in the right places already
		int relative = fieldOffset - start0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if ((data[start0]) <= -127) {
			long refps = (data[start0] == -128) ? 		// forwarded BigPointer
				getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
				:
				getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset0 = getOffset(data, slot);
			start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
			end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
			assert (end0 > start0);
		}
		fieldOffset = start0 + relative;
	}
	packLong(data, fieldOffset, encoded);
}

/**
 * Stores the given node as the owner pointer; passing null writes 0, which readOwner reports as no
 * owner.
 */
@Override
void detach(SegmentBackedNode value) {
	checkWriteAuthority();
	writeOwner(value);
}	// detach

/**
 * Reads the packed int that follows both pointers, which is the value create stored from
 * OptionsInternal.
 */
private int readOrder() {
	checkInterrupt();
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadOnly();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int pos = start0+3; // skip the three header bytes
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += +(((data[start0+1] & 0x80) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += packedLongLen(data, pos);
	// Both pointer fields are skipped by their packed lengths, leaving pos on the options value.
	pos += packedLongLen(data, pos);
	assert(pos < end0);
	// translate value
   long encoded = unpackInt(data, pos);
	return (int)encoded;
}	// readOrder

@Override
int getOptionsValue() {
	checkReadAuthority();
	return readOrder();
}	// getOptionsValue

/**
 * Rewrites the final packed int, resizing only when the packed length of the new value differs
 * from that of the old one.
 */
private void writeOrder(int value) {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadWrite();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadWrite();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int fieldOffset = 0;	// offset of field in object
	int pos         = start0;      // current position in object
	int oldlen      = 0;        // old length of the field
{
	pos +=3; // skip the three header bytes
	pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += +(((data[start0+1] & 0x80) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
	pos += packedLongLen(data, pos);
	pos += packedLongLen(data, pos);
	fieldOffset = pos;		// value starts here
	assert(fieldOffset < end0);
	oldlen = packedIntLen(data, fieldOffset);
}
{
	// For example, if the old value packs into 1 byte and the new one into 2, enlarge adds one
	// byte at fieldOffset before packInt writes the value.
	int len = packedIntLen(value);
	if (len < oldlen) shrinkObject(data, slot, fieldOffset, oldlen - len);
	else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
		// bytes in the right places already
		int relative = fieldOffset - start0;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if ((data[start0]) <= -127) {
			long refps = (data[start0] == -128) ? 		// forwarded BigPointer
				getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
				:
				getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset0 = getOffset(data, slot);
			start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
			end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
			assert (end0 > start0);
		}
		fieldOffset = start0 + relative;
	}
	packInt(data, fieldOffset, value);
}
}	// writeOrder

/**
 * Authority-checked entry to writeOrder.
 */
protected void setOrder(int value) {
	checkWriteAuthority();
	writeOrder((int)value);
}	// setOrder

private void writeOrderUnchecked(int value) {
	writeOrder(value);
}	// writeOrderUnchecked


/**
 * Walks the name and then the description and deletes each out-of-line string they refer to. The
 * record bytes themselves are not changed, so the ids remain in place afterwards.
 */
@Override
protected void deleteAnyBigStrings() {
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset0 = getOffset(data, slot);
		int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		// check forwarding
		if (end0 <= start0) {
			throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if ((data[start0]) <= -127) {
			long refps = (data[start0] == -128) ? 		// forwarded BigPointer
				getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
				:
				getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;
			offset0 = getOffset(data, slot);
			start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
			end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
			assert (end0 > start0);
		}
		int pos = start0+3; // skip the three header bytes
		if((data[start0+1] & 0x40) == 0) { // the first field (NameInternal) is present.
			int stringstart = pos;
			{
				int stringlength;	// for strings
				assert(pos < end0);
				stringlength = unpackInt(data, pos);
				stringstart += packedIntLen(stringlength);
				assert(stringstart <= end0);
				// Uses the same big-string test as the readers; empty inline strings are left
				// alone.
				if ((data[stringstart] == 0) && (stringlength > 0)) {
					assert(stringlength == 8) : stringlength;
					long stringId = getBigStringId(data, stringstart);
					IndexNodeRecord.deleteBigString(this.getSession(), getOwnerId(), stringId);
				}
			}
		}
		// The description is found by skipping the whole name field, whether or not the name was a
		// big string.
		pos += +(((data[start0+1] & 0x40) == 0) ? (packedIntLen(data, pos)+unpackInt(data, pos)) : 0);
		if((data[start0+1] & 0x80) == 0) { // the second field (description) is present.
			int stringstart = pos;
			{
				int stringlength;	// for strings
				assert(pos < end0);
				stringlength = unpackInt(data, pos);
				stringstart += packedIntLen(stringlength);
				assert(stringstart <= end0);
				if ((data[stringstart] == 0) && (stringlength > 0)) {
					assert(stringlength == 8) : stringlength;
					long stringId = getBigStringId(data, stringstart);
					IndexNodeRecord.deleteBigString(this.getSession(), getOwnerId(), stringId);
				}
			}
		}
	}
}	// deleteAnyBigStrings

/**
 * Prepares the source page for cloning, then wraps the same page number and slot in the target
 * session; no field bytes are copied by this method.
 */
@Override
public LibraryIdIndex cloneObjectTo(Session session) {
	final Page origPage = getPage();
	origPage.prepareClone();
	final Page clonePage = session.getPage(origPage.getPageNumber());
	final LibraryIdIndex clone = new LibraryIdIndex(clonePage, getSlot());
	return clone;
}	// cloneObjectTo

/**
 * Writes the three header bytes, each present string, and the raw packed options bytes. The two
 * pointers are stepped over and not written, and the stack passed in is returned unchanged.
 */
@Override
protected WriteTask serializeFields(
    DataStreamWriter serializer,
    WriteTask stack) throws IOException {
	Page slotpage = getPage();
	byte[] data = slotpage.getDataReadOnly();
	int slot = getSlot();
	int offset0 = getOffset(data, slot);
	int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
	int end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
	// check forwarding
	if (end0 <= start0) {
		throw new MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
	}
	if ((data[start0]) <= -127) {
		long refps = (data[start0] == -128) ? 		// forwarded BigPointer
			getPageAndSlot() + getRelDiff(unpackLong(data, start0 + 1))
			:
			getForwardedOid();
		slotpage = getPageFromPS(refps);
		data = slotpage.getDataReadOnly();
		slot = getSlotFromPS(refps);
		assert (slot < Page.readUnsignedShort(data, 27)) : slot;
		offset0 = getOffset(data, slot);
		start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
		end0 = Page.readUnsignedShort(data, offset0-2);	  // end of this object
		assert (end0 > start0);
	}
	int pos = start0;
{
	serializer.writeByte((byte)data[pos++]); // Type
	// The flag byte is written exactly as stored, so deserializeFields learns from it which
	// strings follow.
	serializer.writeByte((byte)data[pos++]); // flags
	serializer.writeByte((byte)data[pos++]); // flags
	if((data[start0+1] & 0x40) == 0) {
		{         // NameInternal
			int len;
			assert(pos < end0);
			len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert(pos <= end0);
			// Big strings go through serializeBigString with their id, and inline ones as
			// length-prefixed bytes. In both cases pos then advances by the stored length (8 for a
			// big string) to reach the next field.
			if ((data[pos] == 0) && (len > 0)) {
				assert(len == 8);
				final long stringId = getBigStringId(data, pos);
				IndexNodeRecord.serializeBigString(serializer, this.getSession(), stringId);
			}
			else serializer.writeLengthPrefixedBytes(data, pos, len);
			pos += len;
		}
	}
	if((data[start0+1] & 0x80) == 0) {
		{         // Description
			int len;
			assert(pos < end0);
			len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert(pos <= end0);
			if ((data[pos] == 0) && (len > 0)) {
				assert(len == 8);
				final long stringId = getBigStringId(data, pos);
				IndexNodeRecord.serializeBigString(serializer, this.getSession(), stringId);
			}
			else serializer.writeLengthPrefixedBytes(data, pos, len);
			pos += len;
		}
	}
	// skip the IndexBase pointer
	long encoded = unpackLong(data, pos);
	// Each pointer is skipped by the packed length of its decoded value.
	pos += packedLongLen(encoded);
{
	// skip the owner node pointer
	encoded =  unpackLong(data, pos);
	pos += packedLongLen(encoded);
}
	assert(pos < end0);
	// OptionsInternal is copied as packed bytes
	int len = packedIntLen(data, pos);
	// The options bytes are copied without decoding, with packedIntLen reading their size from the
	// data.
	serializer.writeBytes(data, pos, len);
	pos += len;
	// Runs once every field has been written.
	serializePostProcess(serializer);
}
	return stack;
}	// serializeFields


/**
 * Rebuilds a record from the stream written by serializeFields, reading the three header bytes,
 * then the present strings, then the options. The record is first allocated at minimal size under
 * the owner on top of the deserializer's stack. This instance is then bound to it with
 * setPageAndSlot, and the unchecked writers grow each field to its real size.
 */
@Override
protected DeserializeStep deserializeFields(Deserializer deserializer,
    DeserializeStep stack)
    throws IOException {
	final int numflags = 3;
	byte[] flags = new byte[numflags];
	for (int i = 0; i < numflags; i++) {
		flags[i] = (byte)deserializer.readByte();
	}
	final Session session = deserializer.getSession();
	// The starting size is three header bytes, plus one byte per present string, plus one each for
	// the two pointers and the options; with both strings present, 3 + 2 + 3 = 8 bytes are
	// allocated.
	int len = 3; // header bytes
	if((flags[1] & 0x40) == 0)
		len++;
	if((flags[1] & 0x80) == 0)
		len++;
	// one byte for BigPointer IndexImpl
	len++;
	// one byte for BigPointer DomContext
	len++;
	// one byte for OptionsInternal
	len++;
	StoredObject owner = deserializer.peekOwner();
	final long ps = allocateObject(session, owner.getPageid(), len);
	final Page page = getPageFromPS(session, ps);
	final int slot = getSlotFromPS(ps);
	byte[] data = page.getDataReadWrite();
	final int offset0 = getOffset(data, slot);
	final int start0 = Page.readUnsignedShort(data, offset0);                      // start of this object
{
	// Copying the flags marks exactly the strings read from the stream as present, so writeName
	// and writeDescription treat each reserved byte as the current field and resize from there.
	for (int i = 0; i < numflags; i++) {
		data[start0 + i] = flags[i];
	}
}
	// Binding must happen before the writes below, because every writer finds the record through
	// getPage and getSlot.
	setPageAndSlot(page, slot);
	// The strings are read in serialization order, name before description, to stay in step with
	// the stream.
	if ((flags[1] & 0x40) == 0) {
		final String value = deserializer.readString();
		writeNameUnchecked(value);
	}
	if ((flags[1] & 0x80) == 0) {
		final String value = deserializer.readString();
		writeDescriptionUnchecked(value);
	}
				// Options are read last, matching serializeFields; the pointer bytes keep what
				// allocation left in them.
				final int value      = deserializer.readInt();
   writeOrderUnchecked(value);
	deserializePostProcess(deserializer);
	return stack;
}	// deserializeFields

/**
 * Adds the IndexBase and owner-node targets to the traversal, then whatever
 * addNonXodObjectReferences contributes. readIndexUnlocked goes through readIndex, which still
 * locks with type 0.
 */
@Override
public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
{
        IndexBase object = readIndexUnlocked();
        addReference(seen, objectsToProcess, object);
        SegmentBackedNode node = readOwnerUnchecked();
        addReference(seen, objectsToProcess, node);
}
	addNonXodObjectReferences(seen, objectsToProcess);
}	// addAllReferences
}
