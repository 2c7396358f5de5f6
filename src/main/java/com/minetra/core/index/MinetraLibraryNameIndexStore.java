/*
 * Stores a library name-index record as a packed byte record inside a page slot and reads and
 * writes its fields in place. The fields are an optional name string, an optional description
 * string, two relative references and a packed options int. Every accessor first resolves the
 * slot, following a forwarding stub when the record has moved, and then walks the variable-length
 * fields in order to find its own. Setters resize the record with shrinkObject or enlarge and
 * re-resolve it when it moves. Strings longer than a third of the page size are kept as separate
 * big strings, and only an 8-byte id stays in the record. Public accessors check read or write
 * authority, while the Unprotected variants skip that check for deserialization and reference
 * walking.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/* Record layout:

byte 0      type (low 7 bits)
byte 1      flags (0x40: NameInternal is null, 0x80: Description is null)
byte 2      flags
            packed length + NameInternal string (if not null)
            packed length + Description string (if not null)
            packed long IndexImpl reference
            packed long DomContext reference
            packed int  OptionsInternal
*/

abstract
class MinetraLibraryNameIndexStore extends MinetraLibraryIndex {

	/**
	 * Binds the wrapper to an existing record at the given page and slot; no bytes are read or
	 * written here.
	 */
	MinetraLibraryNameIndexStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing record; the caller must pass a slot that already holds a record of this
	 * layout.
	 */
	public static MinetraLibraryNameIndex newMinetraLibraryNameIndex(Page page, int slot) {
		return new MinetraLibraryNameIndex(page, slot);
	}

	/**
	 * Builds the same wrapper as the two-argument form; the type argument is not read.
	 */
	public static MinetraLibraryNameIndex newMinetraLibraryNameIndex(Page page, int slot, int type) {
		return new MinetraLibraryNameIndex(page, slot);
	}

	/**
	 * Allocates a new record sized exactly for the given name and options and writes its header.
	 * The description starts as null and both references start empty. The size is found before
	 * allocating because allocateObject needs the final length. For example, a name whose encoded
	 * length is 3 gives len = 3 + packedIntLen(3) + 3 + 1 + 1 + packedIntLen(OptionsInternal).
	 */
	public static MinetraLibraryNameIndex createMinetraLibraryNameIndex(DomLibraryChild owner,
																	int Type,
																	String NameInternal,
																	int OptionsInternal) {

		Session session = owner.getSession();
												//byte 0 type, bytes 1,2 flags
		int len = 3;
		// With a null name the offsets stay at 3, so the later fields start straight after the
		// header.
		int offsetNameInternal = len;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		// The length prefix always sits right after the three header bytes, so its offset is fixed
		// before len grows.
		int offsetlengthNameInternal = len;
		if ( NameInternal != null ) {			//string length if string isn't null
			lengthNameInternal = Page.encodedLength(NameInternal);
			// Example: with a page size of 3000 the threshold is 1000, so a name that encodes to
			// 1200 bytes is stored out of line, and only an 8-byte id takes its place in the
			// record.
			if ( lengthNameInternal > session.getPageSize()/3 ) {
				// stored as a big string reference
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			len += packedIntLen(lengthNameInternal);
			offsetNameInternal = len;
			len += lengthNameInternal;			//bytes for NameInternal string
		}
		// No description bytes are reserved because the new record always marks the description as
		// null.
		int offsetDescription = len;
		int offsetIndexImpl = len;
		// A zero reference fits in one packed byte; the getters read a decoded 0 as null.
		len++;									//one byte for the empty IndexImpl reference
		int offsetDomContext = len;
		len++;									//one byte for the empty DomContext reference
		int offsetOptionsInternal = len;		//bytes for OptionsInternal int
		len += packedIntLen(OptionsInternal);

		// The allocation is placed near the owner's page, and the packed page-and-slot value is
		// then split into a page and a slot.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot table entry holds the record's start offset within the page buffer.
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// Only the low 7 bits of Type are kept, so the sign bit of byte 0 stays clear. Readers
		// treat values of -127 and below as forwarding markers.
		data[start] |= ((Type &0x7F)<<0);
		// Sets the six low flag bits; the 0x40 and 0x80 null flags are ORed in below.
		data[start+1] = 63;
		// Sets every bit of the third header byte.
		data[start+2] = -1;
		if ( NameInternal == null ) data[start+1] |= 0x40;	//flagNameInternalIsNull
		else {
			// length of NameInternal string
			packInt(data, start+offsetlengthNameInternal, lengthNameInternal);
			// The length prefix already says 8, and the id is written at the string offset.
			if ( bigNameInternal ) {
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, NameInternal);
				// packBigString allocates storage and may change the page buffer, so the array is
				// fetched again before the id is written.
				data = page.getDataReadWrite();	// page data may have changed
				setBigStringId(data, start+offsetNameInternal, stringId);
			} else {
				Page.writeString(data, start+offsetNameInternal, NameInternal);
			}
		}
		// The description is always created as null, so its flag is set without any test.
		data[start+1] |= 0x80;	//flagDescriptionIsNull
		// Only OptionsInternal is written explicitly; the two reference bytes between the name and
		// the options are left as allocated.
		packInt(data, start+offsetOptionsInternal, OptionsInternal);

		return new MinetraLibraryNameIndex(page, slot);
	}

	/**
	 * The owner record always sits in slot 0 of the owner's page, so the page id alone locates it.
	 */
	@Override
	DomLibraryChild getOwnerObject() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomLibraryChild.newDomLibraryChild(page, 0);			// owner is always in slot 0
	}

	/**
	 * Returns the name, or null when the 0x40 flag is set. The record is read wherever it now
	 * lives, through a forwarding stub if needed.
	 */
	private String getNameInternalPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot    = getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end     = Page.readUnsignedShort(data, offset-2);
		// If the slot's end offset is not past its start, the slot holds no live record, and error
		// 104 is thrown naming the class, page and slot.
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			// A byte 0 of -128 means a relative forward: a packed diff follows and is added to
			// this page-and-slot. A byte 0 of -127 means the target comes from getForwardedOid.
			// All later offsets are then taken from the target record.
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end	   = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		// The name is the first variable field, so no other field has to be skipped to reach it.
		if ((data[start+1]&0x40) != 0) return null; //flagNameInternalIsNull
		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs<=end;
		assert stringend<=end;
		// A big-string reference starts with a zero byte and has a nonzero length. An empty inline
		// string has length 0, so it is never taken for an id.
		if ( (data[fs]==0) && (stringend>fs) ) {	//check for big string
			assert (stringend-fs)==8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	/**
	 * Checks read authority before reading; internal callers use the Unprotected form to skip the
	 * check.
	 */
	@Override
	String getNameInternal()
	{
		checkReadAuthority();
		return getNameInternalPrivate();
	}

	/**
	 * Reads the name without any authority check.
	 */
	private String getNameInternalUnprotected()
	{
		return getNameInternalPrivate();
	}

	/**
	 * Replaces the name in place. The method first measures the old field and notes any old
	 * big-string id, then resizes the record by the difference and writes the new prefix and
	 * bytes. A null value removes the field and sets the 0x40 flag. Switching between inline and
	 * big storage allocates, reuses or deletes the out-of-line string as needed.
	 */
	private void setNameInternalPrivate(String value)
	{
		Page slotpage = getPage();
		byte[] data	= slotpage.getDataReadWrite();
		int slot		= getSlot();
		int offset	   = getOffset(data, slot);
		int start	   = Page.readUnsignedShort(data, offset);
		int end		 = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps  = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage	= getPageFromPS(refps);
			data		= slotpage.getDataReadWrite();
			slot		= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	  = getOffset(data, slot);
			start	   = Page.readUnsignedShort(data, offset);
			end		 = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		// oldlen counts the prefix plus the stored bytes, and stays 0 when the field was null. fo
		// stays 0 to mark that no field was present.
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// The flag is cleared at once. The non-null branch below then recomputes fo at offset 3
		// and inserts the field there.
		if ((data[start+1]&0x40) != 0) {	//flagNameInternalIsNull
			data[start+1] &= ~0x40;		//flagNameInternalIsNull (clear)
		} else {
			int fs = start;
			fs += 3;							//byte0,1,2 flags
			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo+stringlengthlength;
			oldlen = stringlengthlength+stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			// Only a big-string id is remembered here, so it can be reused or freed once the new
			// value is written.
			if ( (data[stringstart]==0) && (stringlength>0) ) {	//check for big string refs tag
				assert stringlength==8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		if (value==null) {			//string == null
			data[start+1] |= 0x40;		//flagNameInternalIsNull
			// Removes the whole old field, prefix included, so the later fields move up by oldlen
			// bytes.
			if ( oldlen!=0 ) shrinkObject(data, slot, fo, oldlen);
			if ( wasBigString!=0 ) deleteBigString(getSession(), getOwnerId(), wasBigString);
		} else {
			// A field that was null has no offset yet. The name always starts right after the
			// header, so fo becomes start+3.
			if ( fo==0 ) {
				int fs = start;
				fs += 3;							//byte0,1,2 flags
				fo = fs;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			// Same threshold as in creation: more than a third of the page size is stored as an
			// 8-byte id.
			if ( len > getPageSize()/3 ) {	// should use big string handling
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;

			// Example: an old inline "abcdef" with a one-byte prefix gives oldlen 7. A new "ab"
			// with a one-byte prefix needs 3, so 4 bytes are cut at fo.
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen-len);
			} else if (len > oldlen) {
				// enlarge returns true when the record had to move. The page, slot, start offset
				// and forwarding are then resolved again from scratch.
				if ( enlarge(data, slot, fo, len-oldlen) ) {
					// The field's distance from the record start survives the move, so fo is
					// rebuilt from the new start.
					int relative = fo-start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

					// check whether the object is forwarded
					if (data[start] <= -127) {
						long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
						slotpage = getPageFromPS(refps);
						data	= slotpage.getDataReadWrite();
						slot	= getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset	 = getOffset(data, slot);
						start	  = Page.readUnsignedShort(data, offset);
						end		= Page.readUnsignedShort(data, offset-2);
						assert end>start;
					}
					fo = start+relative;
				}
			}
			// The prefix is written first, so fo can then step past it onto the value bytes or the
			// id.
			packInt(data, fo, stringlength );
			fo += stringlengthlength;
			// When both the old and new values are big, len equals oldlen and no resize happens.
			// The existing id bytes stay valid, and only the out-of-line content is replaced.
			if ( bigString ) {
				// get stringId
				if ( wasBigString!=0 ) {
					// reuse the present bigString stringId
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					// allocate new stringId
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// The buffer is fetched again because packBigString may have changed the page
					// data.
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// When a big string is replaced by a short one, the out-of-line storage is freed
				// before the inline bytes are written over the old id.
				if ( wasBigString!=0 ) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// object may have moved
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	@Override
	void setNameInternal(String value)
	{
		checkWriteAuthority();
		setNameInternalPrivate(value);
	}

	private void setNameInternalUnprotected(String value)
	{
		setNameInternalPrivate(value);
	}

	/**
	 * Returns the description, or null when the 0x80 flag is set. It first steps over the name
	 * field when the name is present.
	 */
	private String getDescriptionPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot	= getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end	   = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		if ((data[start+1]&0x80) != 0) return null; //flagDescriptionIsNull
		// The name field is skipped by reading its packed length prefix and adding both the prefix
		// width and the string length.
		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal is != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs<=end;
		assert stringend<=end;
		if ( (data[fs]==0) && (stringend>fs) ) {	//check for big string
			assert (stringend-fs)==8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	/**
	 * Checks read authority before reading the description.
	 */
	@Override
	public String getDescription() 
	{
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private String getDescriptionUnprotected()
	{
		return getDescriptionPrivate();
	}

	/**
	 * Replaces the description in the same way as setNameInternalPrivate. The only difference is
	 * that its offset is found after the name field, so it depends on the 0x40 flag, which this
	 * method does not change.
	 */
	private void setDescriptionPrivate(String value)
	{
		Page slotpage = getPage();
		byte[] data	= slotpage.getDataReadWrite();
		int slot		= getSlot();
		int offset	   = getOffset(data, slot);
		int start	   = Page.readUnsignedShort(data, offset);
		int end		 = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps  = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage	= getPageFromPS(refps);
			data		= slotpage.getDataReadWrite();
			slot		= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	  = getOffset(data, slot);
			start	   = Page.readUnsignedShort(data, offset);
			end		 = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if ((data[start+1]&0x80) != 0) {	//flagDescriptionIsNull
			data[start+1] &= ~0x80;		//flagDescriptionIsNull (clear)
		} else {
			int fs = start;
			fs += 3;							//byte0,1,2 flags

			// if NameInternal was != null skip packedint + string length bytes
			if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

			fo = fs;
			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo+stringlengthlength;
			oldlen = stringlengthlength+stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			if ( (data[stringstart]==0) && (stringlength>0) ) {	//check for big string refs tag
				assert stringlength==8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		if (value==null) {			//string == null
			data[start+1] |= 0x80;		//flagDescriptionIsNull
			if ( oldlen!=0 ) shrinkObject(data, slot, fo, oldlen);
			if ( wasBigString!=0 ) deleteBigString(getSession(), getOwnerId(), wasBigString);
		} else {
			// A description that was null is inserted right after the name field, or at start+3
			// when the name is null.
			if ( fo==0 ) {
				int fs = start;
				fs += 3;							//byte0,1,2 flags

				// if NameInternal was != null skip packedint + string length bytes
				if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

				fo = fs;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			if ( len > getPageSize()/3 ) {	// should use big string handling
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;

			// Resizing here shifts only the bytes after fo, so the name field in front stays where
			// it is.
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen-len);
			} else if (len > oldlen) {
				if ( enlarge(data, slot, fo, len-oldlen) ) {
					int relative = fo-start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

					// check whether the object is forwarded
					if (data[start] <= -127) {
						long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
						slotpage = getPageFromPS(refps);
						data	= slotpage.getDataReadWrite();
						slot	= getSlotFromPS(refps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset	 = getOffset(data, slot);
						start	  = Page.readUnsignedShort(data, offset);
						end		= Page.readUnsignedShort(data, offset-2);
						assert end>start;
					}
					fo = start+relative;
				}
			}
			packInt(data, fo, stringlength );
			fo += stringlengthlength;
			if ( bigString ) {
				// get stringId
				if ( wasBigString!=0 ) {
					// reuse the present bigString stringId
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					// allocate new stringId
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				if ( wasBigString!=0 ) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// object may have moved
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	@Override
	public void setDescription(String value) 
	{
		checkWriteAuthority();
		setDescriptionPrivate(value);
	}

	private void setDescriptionUnprotected(String value)
	{
		setDescriptionPrivate(value);
	}

	/**
	 * The default read passes lock type 0 to the referenced page.
	 */
	private IndexBase getIndexImplPrivate()
	{
		return getIndexImplPrivate(0);
	}

	/**
	 * Decodes the IndexImpl reference that follows both strings and wraps the target. The lock
	 * type is applied to the target page's data before the wrapper is built.
	 */
	private IndexBase getIndexImplPrivate(int lockType)
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot	= getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end	   = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal was != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// if Description was != null skip packedint + string length bytes
		if ((data[start+1]&0x80) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		assert fs < end;
		long d = unpackLong(data, fs);
		// A stored 0 means no reference, which is why setters assert that a real diff is never 0.
		if ( d == 0L ) return null;

		// References are stored as an encoded diff from this record's own page-and-slot. Example:
		// this record at 1000 and a target at 1005 store getAbsDiff(5), and getRelDiff turns that
		// back into 5, which gives 1005.
		long diff = getRelDiff(d);
		long id = getPageAndSlot()+diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The data is fetched only to take the lock; the returned array is not used.
		idpage.getDataWithLock(lockType);
		return IndexBase.newIndexBase(idpage,idslot);
	}

	/**
	 * Checks read authority, then reads with the default lock type.
	 */
	@Override
	public IndexBase getIndexImpl() 
	{
		checkReadAuthority();
		return getIndexImplPrivate();
	}

	private IndexBase getIndexImplUnprotected()
	{
		return getIndexImplPrivate();
	}

	/**
	 * Reads with lock type 2 and without an authority check, for callers that are about to update
	 * the index.
	 */
	@Override
	IndexBase getIndexImplUpdateLocked()
	{
		return getIndexImplPrivate(2);
	}

	/**
	 * Writes the IndexImpl reference as a packed diff, or 0 for null. The field is resized first
	 * when the packed width changes, so the options that follow keep their bytes.
	 */
	private void setIndexImplPrivate(IndexBase value)
	{
		Page slotpage = getPage();
		byte[] data	= slotpage.getDataReadWrite();
		int slot		= getSlot();
		int offset	   = getOffset(data, slot);
		int start	   = Page.readUnsignedShort(data, offset);
		int end		 = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps  = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage	= getPageFromPS(refps);
			data		= slotpage.getDataReadWrite();
			slot		= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	  = getOffset(data, slot);
			start	   = Page.readUnsignedShort(data, offset);
			end		 = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal was != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// if Description was != null skip packedint + string length bytes
		if ((data[start+1]&0x80) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		fo = fs;
		assert fo < end;
		// The old width is measured from the stored packed bytes, not from a decoded value.
		oldlen = packedLongLen(data, fo);

		final long d;
		if (value==null) {
			d = 0L;
		} else {
			// The diff is taken between packed page-and-slot values, so a reference to this same
			// record would give 0, which the assert rejects.
			long diff = value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0L : diff;
			d = getAbsDiff(diff);
		}

		final int len = packedLongLen(d);
		// Example: a near target may pack into fewer bytes than a far one. Moving from far to near
		// shrinks the field, and moving back enlarges it.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if ( enlarge(data, slot, fo, len-oldlen) ) {
				int relative = fo-start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

				// check whether the object is forwarded
				if (data[start] <= -127) {
					long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset	 = getOffset(data, slot);
					start	  = Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end>start;
				}
				fo = start+relative;
			}
		}
		packLong(data, fo, d);
	}

	@Override
	void setIndexImpl(IndexBase value)
	{
		checkWriteAuthority();
		setIndexImplPrivate(value);
	}

	private void setIndexImplUnprotected(IndexBase value)
	{
		setIndexImplPrivate(value);
	}

	/**
	 * Decodes the DomContext reference, which follows the IndexImpl reference, and wraps the
	 * target without taking any lock.
	 */
	private DomLibraryChild getDomContextPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot	= getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end	   = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal was != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// if Description was != null skip packedint + string length bytes
		if ((data[start+1]&0x80) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// skip IndexImpl reference
		fs += packedLongLen(data, fs);

		assert fs < end;
		long d = unpackLong(data, fs);
		// A zero reference, as written at creation, gives null.
		if ( d == 0L ) return null;

		long diff = getRelDiff(d);
		long id = getPageAndSlot()+diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomLibraryChild.newDomLibraryChild(idpage,idslot);
	}

	@Override
	public DomLibraryChild getDomContext() 
	{
		checkReadAuthority();
		return getDomContextPrivate();
	}

	private DomLibraryChild getDomContextUnprotected()
	{
		return getDomContextPrivate();
	}

	/**
	 * Writes the DomContext reference with the same resize-then-pack steps as setIndexImplPrivate,
	 * after skipping the IndexImpl field.
	 */
	private void setDomContextPrivate(DomLibraryChild value)
	{
		Page slotpage = getPage();
		byte[] data	= slotpage.getDataReadWrite();
		int slot		= getSlot();
		int offset	   = getOffset(data, slot);
		int start	   = Page.readUnsignedShort(data, offset);
		int end		 = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps  = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage	= getPageFromPS(refps);
			data		= slotpage.getDataReadWrite();
			slot		= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	  = getOffset(data, slot);
			start	   = Page.readUnsignedShort(data, offset);
			end		 = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal was != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// if Description was != null skip packedint + string length bytes
		if ((data[start+1]&0x80) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// skip IndexImpl reference
		fs += packedLongLen(data, fs);
		fo = fs;
		assert fo < end;
		// Only the trailing options field sits after this reference, so a resize here moves just
		// those bytes.
		oldlen = packedLongLen(data, fo);

		final long d;
		if (value==null) {
			d = 0L;
		} else {
			long diff = value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0L : diff;
			d = getAbsDiff(diff);
		}

		final int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if ( enlarge(data, slot, fo, len-oldlen) ) {
				int relative = fo-start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

				// check whether the object is forwarded
				if (data[start] <= -127) {
					long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset	 = getOffset(data, slot);
					start	  = Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end>start;
				}
				fo = start+relative;
			}
		}
		packLong(data, fo, d);
	}

	@Override
	void setDomContext(DomLibraryChild value)
	{
		checkWriteAuthority();
		setDomContextPrivate(value);
	}

	private void setDomContextUnprotected(DomLibraryChild value)
	{
		setDomContextPrivate(value);
	}

	/**
	 * Reads the packed options int, which is the last field, found by skipping both strings and
	 * both references.
	 */
	private int getOptionsInternalPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot	= getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end	   = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal was != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// if Description was != null skip packedint + string length bytes
		if ((data[start+1]&0x80) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// skip IndexImpl reference
		fs += packedLongLen(data, fs);

		// skip DomContext reference
		fs += packedLongLen(data, fs);

		assert fs < end;
		// No null case exists: the options are always present in the record.
		return unpackInt(data, fs);
	}

	@Override
	int getOptionsInternal()
	{
		checkReadAuthority();
		return getOptionsInternalPrivate();
	}

	private int getOptionsInternalUnprotected()
	{
		return getOptionsInternalPrivate();
	}

	/**
	 * Rewrites the options int in place, resizing it first if its packed width changes.
	 */
	private void setOptionsInternalPrivate(int value)
	{
		Page slotpage = getPage();
		byte[] data	= slotpage.getDataReadWrite();
		int slot		= getSlot();
		int offset	   = getOffset(data, slot);
		int start	   = Page.readUnsignedShort(data, offset);
		int end		 = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps  = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage	= getPageFromPS(refps);
			data		= slotpage.getDataReadWrite();
			slot		= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	  = getOffset(data, slot);
			start	   = Page.readUnsignedShort(data, offset);
			end		 = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		int oldlen = 0;
		int fo = 0;
		int fs = start;
		fs += 3;							//byte 0,1,2 flags

		// if NameInternal was != null skip packedint + string length bytes
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// if Description was != null skip packedint + string length bytes
		if ((data[start+1]&0x80) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs);

		// skip IndexImpl reference
		fs += packedLongLen(data, fs);

		// skip DomContext reference
		fs += packedLongLen(data, fs);

		fo = fs;
		assert fo < end;
		// The old width comes from the stored bytes, so a value that needs more packed bytes than
		// before triggers enlarge.
		oldlen = packedIntLen(data, fo);
		final int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen-len);
		} else if (len > oldlen) {
			if ( enlarge(data, slot, fo, len-oldlen) ) {
				int relative = fo-start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

				// check whether the object is forwarded
				if (data[start] <= -127) {
					long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset	 = getOffset(data, slot);
					start	  = Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end>start;
				}
				fo = start+relative;
			}
		}
		packInt(data, fo, value);
	}

	/**
	 * Private, so the only write path outside this class runs through deserialization's
	 * Unprotected form.
	 */
	private void setOptionsInternal(int value)
	{
		checkWriteAuthority();
		setOptionsInternalPrivate(value);
	}

	private void setOptionsInternalUnprotected(int value)
	{
		setOptionsInternalPrivate(value);
	}

	/**
	 * Frees the out-of-line storage of either string when it is held as a big string; inline
	 * strings need no cleanup.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot	= getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end	   = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		// fs stays on the name field until the description step below moves it forward.
		int fs = start+3;
		// NameInternal
		if ((data[start+1]&0x40) == 0) {		//flagNameInternalIsNull
			int stringstart = fs;
			assert fs < end;
			int stringlength = unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if ( (data[stringstart]==0) && (stringlength>0) ) {	//check for big string
				assert stringlength==8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}

		// Description
		if ((data[start+1]&0x40) == 0) fs += packedIntLen(data, fs)+unpackInt(data, fs); //NameInternal not null
		// The description is checked only after fs has stepped over a present name field.
		if ((data[start+1]&0x80) == 0) {							//DescriptionIsNull
			int stringstart = fs;
			assert fs < end;
			int stringlength = unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if ( (data[stringstart]==0) && (stringlength>0) ) {	//check for big string
				assert stringlength==8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Flushes this page so the other session reads its current bytes, then opens the same page id
	 * and slot there.
	 */
	@Override
	public MinetraLibraryNameIndex cloneObjectTo(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new MinetraLibraryNameIndex(clonePage, getSlot());
	}

	/**
	 * Writes the three header bytes, then each non-null string as UTF-8, then the raw packed
	 * options bytes. Big strings are expanded through serializeBigString. The two references are
	 * stepped over and not written to the stream.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot	= getSlot();
		int offset  = getOffset(data, slot);
		int start   = Page.readUnsignedShort(data, offset);
		int end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		// check whether the object is forwarded
		if (data[start] <= -127) {
			long refps = (data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			data	 = slotpage.getDataReadOnly();
			slot	 = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset	 = getOffset(data, slot);
			start	 = Page.readUnsignedShort(data, offset);
			end		 = Page.readUnsignedShort(data, offset-2);
			assert end>start;
		}

		// The header bytes are copied verbatim, so the null flags in byte 1 tell the reader which
		// strings follow.
		int fs = start;
		// pickle the flag bytes
		int flag0 = data[fs];
		serializer.writeByte((byte)flag0);
		fs++;
		int flag1 = data[fs];
		serializer.writeByte((byte)flag1);
		fs++;
		int flag2 = data[fs];
		serializer.writeByte((byte)flag2);
		fs++;
		// NameInternal
		if ((data[start+1]&0x40) == 0) {					//flagNameInternalIsNull
			assert fs < end;
			int len = unpackInt(data, fs);
			fs += packedIntLen(len);
			assert fs <= end;
			// A big string is written from its out-of-line content, so the stream holds the text
			// and not the 8-byte id.
			if ( (data[fs]==0) && (len>0) ) {		//check for big string
				assert len==8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len);
			}
			// Both the inline and big cases advance by len, which is 8 for an id, so fs lands on
			// the next field either way.
			fs += len;
		}
		// Description
		if ((data[start+1]&0x80) == 0) {					//flagDescriptionIsNull
			assert fs < end;
			int len = unpackInt(data, fs);
			fs += packedIntLen(len);
			assert fs <= end;
			if ( (data[fs]==0) && (len>0) ) {		//check for big string
				assert len==8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		// IndexImpl, DomContext
		long indexRef = unpackLong(data, fs);
		// Each reference is decoded only to learn its packed width, which moves fs onto the
		// options.
		fs += packedLongLen(indexRef);
		long contextRef = unpackLong(data, fs);
		fs += packedLongLen(contextRef);

		// OptionsInternal packed int
		assert fs < end;
		// The options are copied as their packed bytes, without being decoded.
		int len = packedIntLen(data, fs);
		serializer.writeRawBytes(data, fs, len);
		fs += len;

		// Writing stops after the fields; serializePostProcess handles whatever the base class
		// adds.
		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * Rebuilds a record from the stream. It allocates a small record holding only the header and
	 * placeholder bytes, copies the flags, and binds this wrapper to the new slot. The setters
	 * then grow each field to its real size. Fields must be set in record order because each
	 * setter finds its offset by skipping the fields before it.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		int numflags = 3;

		// read all flag bytes first, then write them down
		byte[] flags = new byte [numflags];
		for ( int i=0; i<numflags; i++ ) {
			flags[i] = deserializer.readByte();
		}

		// determine the necessary length of the stack object
		Session session = deserializer.getSession();
		// There are three header bytes plus one placeholder byte per non-null string. The setter
		// reads each placeholder as the old length prefix and enlarges the field from there.
		int len = 3;
		if ( (flags[1]&0x40) == 0 ) {		//flagNameInternalIsNull
			len++;
		}
		if ( (flags[1]&0x80) == 0 ) {		//flagDescriptionIsNull
			len++;
		}
		// IndexImpl, DomContext, OptionsInternal
		len++;
		len++;
		len++;

		// The record is allocated near the current owner's page, as in
		// createMinetraLibraryNameIndex.
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The flags are copied before any setter runs, because the setters use the 0x40 and 0x80
		// bits to find and size the fields.
		for ( int i=0; i<numflags; i++ ) {
			data[start+i] = flags[i];
		}
		
		// bind this object to the newly allocated slot
		setPageAndSlot(page, slot);

		// NameInternal
		if ( (flags[1]&0x40) == 0 ) {		//flagNameInternalIsNull
			// The setter has to come after setPageAndSlot, because it resolves the record through
			// getPage and getSlot.
			String value = deserializer.readString();
			setNameInternalUnprotected(value);
		}
		// Description
		if ( (flags[1]&0x80) == 0 ) {		//flagDescriptionIsNull
			String value = deserializer.readString();
			setDescriptionUnprotected(value);
		}
		// OptionsInternal
		int value = deserializer.readInt();
		// The options are set last because their offset depends on both strings already having
		// their final sizes.
		setOptionsInternalUnprotected(value);
		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * Collects the objects this record points to, using the Unprotected getters so that no read
	 * authority is needed while walking references.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) 
	{
		// IndexImpl
		IndexBase object = getIndexImplUnprotected();
		// A null reference is passed on as is; the handling of null is left to addReference.
		addReference(seen,objectsToProcess,object);
		// DomContext
		DomLibraryChild object1 = getDomContextUnprotected();
		addReference(seen,objectsToProcess,object1);
		// After both stored references, the base class adds any further references it tracks.
		addNonXodObjectReferences(seen, objectsToProcess);
	}

}
