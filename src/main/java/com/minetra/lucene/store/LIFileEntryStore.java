/*
 * Stores one file entry of a directory as a single variable-length record in a page slot. The
 * record holds a structure byte, a packed reference to the blob with the file's contents, a packed
 * last-modified time, and the name, which fills the rest of the record. Each accessor finds the
 * record through the slot table and follows one forwarding step if the structure byte points
 * elsewhere, then walks the packed fields in order to reach its own. Setters resize their field in
 * place and locate the record again if enlarging moved it. Public accessors check read or write
 * authority; the Unprotected variants, used by deserialization and reference collection, do not.
 */
package com.minetra.lucene.store;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Every factory method here returns an LIFileEntry, which binds a page and slot to this record
 * layout.
 */
abstract class LIFileEntryStore extends StoredObject
{
	LIFileEntryStore (Page pageid, int slot) {
		super (pageid, slot);
	}
	public static LIFileEntry newLIFileEntry (Page pageid, int slot) {
		return new LIFileEntry (pageid, slot);
	}
	/**
	 * The int parameter is ignored; this overload builds the same entry as the two-argument one.
	 */
	public static LIFileEntry newLIFileEntry (Page pageid, int slot, int dummyForOverloading) {
		return new LIFileEntry (pageid, slot);
	}
	/**
	 * Sizes the whole record before allocating it, so the new slot has room for every field at
	 * once. For example, with a 4096-byte page a name encoding to 3000 bytes exceeds 2048, so it
	 * is stored apart and takes 8 inline bytes; the total is then 1 + 1 + the packed time length +
	 * 8.
	 */
	public static LIFileEntry createLIFileEntry (LIDirectoryObject owner,long LastModifiedTime, String Name) {
		Session session = owner.getSession ();
		int len = 1; // structure byte;
	    int offsetFile = len;
	    // The file reference starts at one byte; setFile enlarges it later when a blob is
	    // attached.
	    len += 1 ; // file reference

	    int offsetLastModifiedTime = len;
	    len += packedLongLen (LastModifiedTime);

	    int offsetName = len;
	    int lengthName = 0; boolean bigName = false;
	    lengthName = Page.encodedLength (Name);
	    if (lengthName > session.getPageSize () / 2) {
	        // large names are stored separately; only their 8-byte id is kept inline
	        bigName = true; lengthName = 8;
	    }
	    len += lengthName;
		// Allocation is passed the owner's page id and returns a combined page-and-slot value,
		// split by the next two calls.
		long ps = allocateObject (session, owner.getPageid (), len);
		Page page = getPageFromPS (session, ps);
		int slot2 = getSlotFromPS (ps);
		byte[] data = page.getDataReadWrite ();
		int offset = getOffset (data, slot2);
		int start = Page.readUnsignedShort (data, offset);
		// This structure byte is above -127, so readers treat the record as held in place rather
		// than forwarded.
		data [start] = (byte) 0x7f;
	    packLong (data, start + offsetLastModifiedTime, LastModifiedTime);
	    if (bigName) {
	        long referenceObject = owner.getPageid ();
	        // packBigString may change the page buffer, so the array is fetched again before the
	        // id is written into it.
	        referenceObject = packBigString (session, referenceObject, Name);
	        data = page.getDataReadWrite ();
	        setBigStringId (data, start + offsetName, referenceObject);
	    } else {
	        Page.writeString (data, start + offsetName, Name);
	    }
		return new LIFileEntry (page,  slot2);
	}
	/**
	 * The owner is opened at slot 0 of the page named by the owner id.
	 */
	LIDirectoryObject getOwnerObject ()
    {
        long id = this.getOwnerId ();
        Page page = this.getSession ().getPage (id);
        return LIDirectoryObject.newLIDirectoryObject (page, 0);
    }
	private  LIBlob getFilePrivate ()
	{
		checkInterrupt ();
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadOnly ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		// The record's end sits in the two bytes before its start offset; an end not past the
		// start means the slot no longer holds a live object.
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () + "(" + getPageid () + ", " + getSlot () + ")");
		// A structure byte of -127 or below marks a record that has moved. The lookup below
		// follows that single hop and reads the slot table of the target page instead.
		if (data [start] <= -127) {
			// With 0x80 the target is a relative distance packed after the structure byte and
			// added to this object's page-and-slot; any other value of this kind uses the
			// forwarded id.
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadOnly ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
		int $pos = start + (1);
		assert $pos < end;
		long value0 = unpackLong (data, $pos);
		// A stored zero means no blob is attached, so the getter returns null.
		if (value0 == 0) return null;
		// The stored value is a distance from this entry, not an absolute id; adding it to this
		// entry's page-and-slot gives the blob's location.
		long id = getRelDiff(value0);
		long ps = getPageAndSlot() + id;
		Page refpage = getPageFromPS(ps);
		int refslot = getSlotFromPS(ps);
		return LIBlob.newLIBlob ( refpage, refslot);
	}
	public  LIBlob getFile ()
	{
		checkReadAuthority ();
		return getFilePrivate ();
	}
	private  LIBlob getFileUnprotected ()
	{
		return getFilePrivate ();
	}
	private  void setFilePrivate (LIBlob value)
	{
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadWrite ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () 
				 + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadWrite ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
	int  oldlen = 0;
	int  offsetFile = 0;
	    {
		int $pos = start + (1);
		offsetFile = $pos;
		assert $pos < end;
		// The current packed width is kept so the field can be resized by just the difference.
		oldlen = packedLongLen (data, $pos);

	    }
		long value0 = 0;
		if (value == null) value0 = 0;
		else {
			// The reference is stored relative to this entry; the assertion holds because a blob
			// never occupies the entry's own slot.
			long diff = (value.getPageAndSlot() - getPageAndSlot());
			assert diff != 0 : diff;
			value0 = (getAbsDiff(diff));
		}
		int len = packedLongLen (value0);
		// For example, if the old value packed to 1 byte and the new one packs to 3, enlarge
		// inserts 2 bytes at the field offset; equal widths need no resize.
		if (len < oldlen ) {
			shrinkObject (data, slot, offsetFile, (oldlen - len));
		} else if (len > oldlen) {
			// A true result means the record was moved to make room. Every cached position is then
			// stale and must be read again before writing.
			if (enlarge (data, slot, offsetFile, len - oldlen)) {
				// The field's distance from the record start survives the move and gives its new
				// offset.
				int relative = offsetFile - start;
				pageid = getPage ();
				data = pageid.getDataReadWrite ();
				slot = getSlot ();
				offset = getOffset (data, slot);
				start = Page.readUnsignedShort (data, offset);
				end = Page.readUnsignedShort (data, offset-2);
				if (end <= start) throw new MinetraException
					(MinetraException.OBJECT_DEAD, getClass ().getName () 
						 + "(" + getPageid () + ", " + getSlot () + ")");
				if (data [start] <= -127) {
					long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
					pageid = getPageFromPS( ps );
					data = pageid.getDataReadWrite ();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort (data, 27) : slot;
					offset = getOffset (data, slot);
					start = Page.readUnsignedShort (data, offset);
					end = Page.readUnsignedShort (data, offset-2);
					assert end > start;
				}
				offsetFile = start + relative;
		    }
	    }
		// Writing comes after the resize, so the field has exactly the packed width of the new
		// value.
		packLong (data, offsetFile, value0);
	}
	public  void setFile (LIBlob value)
	{
		checkWriteAuthority ();
		setFilePrivate (value);
	}
	private  void setFileUnprotected (LIBlob value)
	{
		setFilePrivate (value);
	}
	private  long getLastModifiedTimePrivate ()
	{
		checkInterrupt ();
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadOnly ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadOnly ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
		int $pos = start + (1);
		// Skips the packed file reference to reach the time.
		$pos += packedLongLen(data, $pos);
		assert $pos < end;
		return unpackLong (data, $pos);
	}
	public  long getLastModifiedTime ()
	{
		checkReadAuthority ();
		return getLastModifiedTimePrivate ();
	}
	private  long getLastModifiedTimeUnprotected ()
	{
		return getLastModifiedTimePrivate ();
	}
	private  void setLastModifiedTimePrivate (long value)
	{
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadWrite ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () 
				 + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadWrite ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
	int  oldlen = 0;
	int  offsetLastModifiedTime = 0;
	    {
		int $pos = start + (1);
		$pos += packedLongLen(data, $pos);
		offsetLastModifiedTime = $pos;
		assert $pos < end;
		oldlen = packedLongLen (data, $pos);

	    }
		// Unlike the file reference, the time is stored as given, with no relative conversion.
		long value0 = value;
		int len = packedLongLen (value0);
		if (len < oldlen ) {
			shrinkObject (data, slot, offsetLastModifiedTime, (oldlen - len));
		} else if (len > oldlen) {
			if (enlarge (data, slot, offsetLastModifiedTime, len - oldlen)) {
				int relative = offsetLastModifiedTime - start;
				pageid = getPage ();
				data = pageid.getDataReadWrite ();
				slot = getSlot ();
				offset = getOffset (data, slot);
				start = Page.readUnsignedShort (data, offset);
				end = Page.readUnsignedShort (data, offset-2);
				if (end <= start) throw new MinetraException
					(MinetraException.OBJECT_DEAD, getClass ().getName () 
						 + "(" + getPageid () + ", " + getSlot () + ")");
				if (data [start] <= -127) {
					long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
					pageid = getPageFromPS( ps );
					data = pageid.getDataReadWrite ();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort (data, 27) : slot;
					offset = getOffset (data, slot);
					start = Page.readUnsignedShort (data, offset);
					end = Page.readUnsignedShort (data, offset-2);
					assert end > start;
				}
				offsetLastModifiedTime = start + relative;
		    }
	    }
		packLong (data, offsetLastModifiedTime, value0);
	}
	public  void setLastModifiedTime (long value)
	{
		checkWriteAuthority ();
		setLastModifiedTimePrivate (value);
	}
	private  void setLastModifiedTimeUnprotected (long value)
	{
		setLastModifiedTimePrivate (value);
	}
	private  String getNamePrivate ()
	{
		checkInterrupt ();
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadOnly ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadOnly ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
		int $pos = start + (1);
		// Skips the file reference and then the time, leaving the name, which runs to the record's
		// end.
		$pos += packedLongLen(data, $pos);
		$pos += packedLongLen(data, $pos);
		int stringend = end;
		assert $pos <= end;
		assert stringend <= end;
		// A zero first byte followed by more bytes marks an 8-byte id of a separately stored name.
		// An empty name has equal bounds and goes to decodeString.
		if ( data[$pos] == (byte) 0 && stringend > $pos) {
			assert stringend - $pos == 8;
			long stringId = getBigStringId (data, $pos);
			return unpackBigString (getSession (), stringId);
		} else {
			return Page.decodeString (data, $pos, stringend);
		}
	}
	public  String getName ()
	{
		checkReadAuthority ();
		return getNamePrivate ();
	}
	private  String getNameUnprotected ()
	{
		return getNamePrivate ();
	}
	private  void setNamePrivate (String value)
	{
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadWrite ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () 
				 + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadWrite ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
	int  oldlen = 0;
	int  offsetName = 0;
	long wasBigString = 0;
	    {
		int $pos = start + (1);
		$pos += packedLongLen(data, $pos);
		$pos += packedLongLen(data, $pos);
		offsetName = $pos;
		int stringlength = end - $pos;
		int stringstart = $pos;
		oldlen = stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// Keeps the old separately stored id so it can be reused or freed once the new form is
		// known.
		if( data[ stringstart ] == (byte) 0 && stringlength > 0 ) {
		  assert stringlength == 8 : stringlength;
		  wasBigString = getBigStringId ( data, stringstart );
		} 
	    }
		String value0 = value;
		int len; boolean bigString = false;
		len = Page.encodedLength (value0);
		// Uses the same half-page threshold as createLIFileEntry, so both paths store a given name
		// the same way.
		if (len > getPageSize () / 2) {
			bigString = true; len = 8;
		}
		// A name that was and stays separately stored has 8 bytes before and after, so no resize
		// happens.
		if (len < oldlen ) {
			shrinkObject (data, slot, offsetName, (oldlen - len));
		} else if (len > oldlen) {
			if (enlarge (data, slot, offsetName, len - oldlen)) {
				int relative = offsetName - start;
				pageid = getPage ();
				data = pageid.getDataReadWrite ();
				slot = getSlot ();
				offset = getOffset (data, slot);
				start = Page.readUnsignedShort (data, offset);
				end = Page.readUnsignedShort (data, offset-2);
				if (end <= start) throw new MinetraException
					(MinetraException.OBJECT_DEAD, getClass ().getName () 
						 + "(" + getPageid () + ", " + getSlot () + ")");
				if (data [start] <= -127) {
					long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
					pageid = getPageFromPS( ps );
					data = pageid.getDataReadWrite ();
					slot = getSlotFromPS(ps);
					assert slot < Page.readUnsignedShort (data, 27) : slot;
					offset = getOffset (data, slot);
					start = Page.readUnsignedShort (data, offset);
					end = Page.readUnsignedShort (data, offset-2);
					assert end > start;
				}
				offsetName = start + relative;
		    }
	    }
		if ( bigString ) {
		  if ( wasBigString != 0 ) { // bigstring --> bigstring
		    // The content is replaced under the existing id, so the 8 inline bytes need no
		    // rewrite.
		    repackBigString ( getSession (), getOwnerId (), wasBigString, value0 );
		  } else { // string --> bigstring
			long stringId = packBigString ( getSession (), getOwnerId (), value0 );
			setBigStringId ( pageid.getDataReadWrite (), offsetName, stringId );
		  }
		} else {
		  if ( wasBigString != 0 ) { // bigstring --> packed
		    // Frees the separate storage before the inline text overwrites the old id; the buffer
		    // is fetched again because the delete may change it.
		    deleteBigString ( getSession (), getOwnerId (), wasBigString );
		    data = pageid.getDataReadWrite ();
		  }
		  Page.writeString (data, offsetName, value0);
		}
	}
	public  void setName (String value)
	{
		checkWriteAuthority ();
		setNamePrivate (value);
	}
	private  void setNameUnprotected (String value)
	{
		setNamePrivate (value);
	}

	/**
	 * Frees a separately stored name so it does not outlive the entry; inline names need nothing.
	 */
	@Override
	protected void deleteAnyBigStrings ()
	{
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadOnly ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadOnly ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
		int $pos = start + (1);
		$pos += packedLongLen(data, $pos);
		$pos += packedLongLen(data, $pos);
		int stringstart = $pos;
		int stringlength = end - stringstart;
		assert stringstart <= end;
		if( data[ stringstart ] == (byte) 0 && stringlength > 0 ) {
		  assert stringlength == 8 : stringlength;
		  long stringId = getBigStringId ( data, stringstart );
		  deleteBigString ( getSession(), getOwnerId(), stringId );
		} 
	}
		
	/**
	 * The clone keeps the same page id and slot and is read through the destination session; the
	 * page is flushed before the destination loads it.
	 */
	@Override
	public LIFileEntry cloneObjectTo (Session destination) {
		Page origPage = getPage ();
		origPage.flush ();
		Page clonePage = destination.getPage (origPage.getPageId ());
		return new LIFileEntry (clonePage, getSlot ());
	}
	
	@Override
	protected  SerialFrame serializeFields  (DataStreamWriter s,
		SerialFrame caller) throws IOException
	{
		Page pageid = getPage ();
		byte[] data = pageid.getDataReadOnly ();
		int slot = getSlot ();
		int offset = getOffset (data, slot);
		int start = Page.readUnsignedShort (data, offset);
		int end = Page.readUnsignedShort (data, offset-2);
		if (end <= start) throw new MinetraException
			(MinetraException.OBJECT_DEAD, getClass ().getName () + "(" + getPageid () + ", " + getSlot () + ")");
		if (data [start] <= -127) {
			long ps = (data [start] == (byte) 0x80 )? getPageAndSlot() + getRelDiff (unpackLong (data, start + 1)) : getForwardedOid() ;
			pageid = getPageFromPS( ps );
			data = pageid.getDataReadOnly ();
			slot = getSlotFromPS(ps);
			assert slot < Page.readUnsignedShort (data, 27) : slot;
			offset = getOffset (data, slot);
			start = Page.readUnsignedShort (data, offset);
			end = Page.readUnsignedShort (data, offset-2);
			assert end > start;
		}
		// The structure byte, the time and the name go to the serializer; the file reference is
		// skipped, as the reference fields of the other stored lucene objects are.
		int $pos = start;
		final int structVal = data[$pos];
		s.writeByte ( (byte)structVal );
		$pos ++; 
		// The reference is decoded only to learn its width so it can be skipped.
		long value0 = unpackLong (data, $pos);
		$pos +=  packedLongLen (value0);
		assert $pos < end;
		int len = packedLongLen (data, $pos);
		// The time goes out as its raw packed bytes, not as a decoded long.
		s.writeRawBytes (data, $pos, len);
		$pos += len;
		len = end-$pos;
		assert $pos <= end;
		// A zero first byte means the 8-byte id of a separately stored name, whose text is
		// serialized in place of the id.
		if ( len > 0 && data[ $pos ] == (byte) 0 ) {
		  assert len == 8 : len;
		  serializeBigString (s, getSession (), getBigStringId (data, $pos));
		} else {
		  s.writeUtf8Bytes (data, $pos, len);
		}
		$pos += len;
		serializePostProcess (s);
		return caller;
	}
        
	/**
	 * Rebuilds an entry from the stream in the order serializeFields wrote it: structure byte,
	 * time, then name.
	 */
	@Override
	protected  DeserializeStep deserializeFields  (Deserializer d, DeserializeStep caller)
        throws IOException
        {
        int offsetStruct = 0;
        
        byte[] fields = new byte [1];
        for (int $i = 0; $i < 1; ++$i)
            fields [$i] = d.readByte ();
        Session session = d.getSession ();
        int len = 1; // structure byte;
        // One byte each for the file reference and the time; the setters below enlarge the time
        // and the name fields as needed.
        len += 1 ;
        len += 1 ;
    
        StoredObject ownerId = d.currentOwner ();
        long ps = allocateObject (session, ownerId.getPageid (), len);
        Page page = getPageFromPS (session, ps);
        int slot2 = getSlotFromPS (ps);
        byte[] data = page.getDataReadWrite ();
        int offset = getOffset (data, slot2);
        int start = Page.readUnsignedShort (data, offset);
        // The structure byte read from the stream is copied into the new record; the setters
        // below then write the time and the name.
        for (offsetStruct = 0; offsetStruct < 1; ++offsetStruct)
            data[start + offsetStruct] = fields[offsetStruct];
        // Binds this object to the new record; the setters locate the record through getPage and
        // getSlot, so this must come first.
        setPageAndSlot (page, slot2);
        setLastModifiedTimeUnprotected (d.readLong ());
        // The name is set after the time because its offset depends on the time field's final
        // width.
        setNameUnprotected (d.readString ());
        deserializePostProcess (d);
        return caller;
        }
	/**
	* add all the references used in the fields of this object to the root set.
	* call addReference and addReferences to do so.
	*/
	@Override
	public void addAllReferences (java.util.Set<Long> buffer,
		java.util.Collection<StoredObject> todo)
	{
		// Passes the attached blob, or null when there is none, so it is recorded as reachable
		// from this entry.
		LIBlob Entry_value = getFileUnprotected ();
		addReference (buffer, todo, Entry_value);

		addNonXodObjectReferences (buffer, todo);
	}
}
