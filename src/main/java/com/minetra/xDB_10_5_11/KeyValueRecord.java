/*
 * Stores a key/value record in one page slot: a flag byte, an optional packed relative reference
 * to another record, a length-prefixed key, and a value that runs to the slot's end. Each field
 * accessor first resolves the slot, following a reference marker to the slot that actually holds
 * the bytes. It then walks the fields in that fixed order, using flag bits to skip absent ones.
 * Strings whose encoded length exceeds a third of the page size are stored separately and replaced
 * inline by an 8-byte id, so every reader, writer, deletion and serialization path checks for that
 * form.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/* package private */ abstract class KeyValueRecord extends StoredObject {

	KeyValueRecord(Page page, int slot) {
        super(page, slot);
	}

    /**
     * Wraps the given page and slot in a NodeSetResult; used wherever a packed reference has been
     * resolved to a page and slot.
     */
    public static NodeSetResult forSlot(Page page, int slot) {
        return new NodeSetResult(page, slot);
    }
    
    public static NodeSetResult forSlotTyped(Page page, int slot, int type) {
        return new NodeSetResult(page, slot);
    }

	/**
	 * Allocates a slot under the owner's page and writes a record with no value-reference field,
	 * then the length-prefixed key and, if ValueString is non-null, the value bytes. Sizes are
	 * computed before allocation, with 8 bytes standing in for any string stored separately.
	 */
	public static NodeSetResult create(DomBasicLibraryChild owner, String KeyString, String ValueString, boolean IsDelete) {
		Session  session = owner.getSession();
		boolean bigKeyString = false;
		int lengthKeyString = Page.encodedLength(KeyString);
		
		// Test of strings are 'too big' to be stored on this page, if so
 		// then record is stored in special page and pointer to is use in stead

		if(lengthKeyString > (session.getPageSize()/3)) {
        	// The inline form of a big string is its 8-byte id, so the length prefix records 8 and
        	// the slot reserves 8 bytes.
        	bigKeyString = true;
			lengthKeyString = 8;
		}
		    	
        // The key's length prefix follows the single flag byte. No value-reference field is
        // reserved, because the record is created with the no-reference flag set.
        final int OFF_KEY = 1 + packedIntLen(lengthKeyString);
		final int NODE_HEADER = OFF_KEY;
		int len = NODE_HEADER + lengthKeyString;
		int offsetKeyString = NODE_HEADER;
		boolean bigValueString = false;
		// The value has no length prefix of its own; readers take it as everything from here to
		// the slot end.
		int offsetValueString = len;
		
		// A null value adds no bytes; its absence is recorded by flag 0x20 instead.
		if(ValueString!=null){
			int lengthValueString = Page.encodedLength(ValueString);
			
			// again test if string is too big
			if (lengthValueString > (session.getPageSize()/3)) {
	        	bigValueString = true;
        		lengthValueString = 8;
			}
			len += lengthValueString;
		}
		
		// allocateObject returns a combined page-and-slot value, which is split into page and slot
		// below.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session,ps);
		int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
    	// The slot table entry gives the record's start; accessors read its end from the entry two
    	// bytes before it.
    	int offset = getOffset(data, slot);
    	int start = Page.readUnsignedShort(data, offset);

		// The flag byte starts at 0x0F, and only 0x10, 0x20 and 0x40 are ORed in afterwards, so it
		// peaks at 0x7F. It therefore stays positive and is never mistaken for the 0x80/0x81
		// reference markers the accessors test for.
		data[start] = 0x0F;

		// Bit 0x10 is the flag that isDeleted reads and setDeleted changes.
		data[start] |= (IsDelete ? 1 : 0)<<4;  // set IsDelete flag

		// Bit 0x40 set means there is no value-reference field; writeValueRef clears it when it
		// inserts one.
		data[start] |= 0x40; // no value record reference yet

		packInt(data, start+1, lengthKeyString);

		if(bigKeyString) {
    		long ownerId = owner.getPageid();
    		final long stringId = packBigString(session, ownerId, KeyString);
    		// The writable array is fetched again after packBigString, so the id is written into
    		// the array the page returns after that call.
    		data = page.getDataReadWrite();
    		setBigStringId(data, start + offsetKeyString, stringId);
		} else {
	        Page.writeString(data, start+offsetKeyString, KeyString);
		}

		// handle creation of optional field ValueString
		if(ValueString==null){
			// Flag 0x20 marks a null value; readValueString returns null while it is set.
			data[start] |= 0x20;
		} else {
			if(bigValueString) {
	    		long ownerId = owner.getPageid();
	    		final long stringId = packBigString(session, ownerId, ValueString);
	    		data = page.getDataReadWrite();
	    		setBigStringId(data, start + offsetValueString, stringId);

			} else {
				Page.writeString(data, start+offsetValueString, ValueString);
			}
		}
		return new NodeSetResult(page, slot);
	} // create

	/**
	 * Loads the owner page by the stored owner id and wraps slot 0 of that page.
	 */
	DomBasicLibraryChild getOwner() {
        final long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	} // getOwner
	
	private static int zeroOffset(byte[] data, int start) {
		return 0;
	} // zeroOffset 
	
	private static int prefixLength(byte[] data, int start) {
		return 1;
	} // prefixLength

	private boolean isDetached() {
		return false;
	}

	private static boolean hasNoPrefix(byte[] data, int start) {
		return false;
	} // hasNoPrefix

	/**
	 * Returns flag 0x10 of the resolved record.
	 */
	boolean isDeleted() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The slot's end offset sits two bytes before its start entry. A slot whose end is not
		// past its start holds no record and is reported as an error.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	// (byte) 0x81 is -127, so this test holds only for the bytes 0x80 and 0x81. For 0x80 the
    	// target is this record's page-and-slot plus the relative diff packed after the marker;
    	// otherwise getForwardedOid supplies it. The target slot's start and end replace the local
    	// ones, so the flag test below sees the real record.
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		int fs = start;
		
		return (data[fs] & 0x10) != 0;
	
	} // isDeleted
	
	/**
	 * Sets or clears flag 0x10 in place. The record size does not change, so no shrink or enlarge
	 * is needed.
	 */
	void setDeleted(boolean deleted) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	// Resolved the same way as in isDeleted, but through a writable array so the flag change
    	// lands in the target slot.
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		if (isDetached()) {
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();

			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
	    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
	    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
	    		slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
		    	slot = getSlotFromPS(refps);
		    	assert slot < Page.readUnsignedShort(data, 27): slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
		    	assert end > start;
	    	}
		}

		int fs = start;
		
		if (deleted) {
			data[fs] |= (byte) 0x10;
		} else {
			data[fs] &= (byte) ~0x10;
		}
	}

	/**
	 * Decodes the optional value reference. If flag 0x40 is set there is no field, and the result
	 * is null. Otherwise the packed diff right after the flag byte is decoded with getRelDiff and
	 * added to this record's own page-and-slot.
	 */
	private NodeSetResult resolveValueRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		NodeSetResult result;
		if (hasNoPrefix(data, start) || (data[start] & 0x40) != 0) {
			result = null;
		} else {
			int fs = start;

			fs += prefixLength(data, start);
			final int OFF_VALUE = fs;
			assert OFF_VALUE < end;
			
			long packed = unpackLong(data, fs);
			long diff = getRelDiff(packed);
			// Example: for a record at page-and-slot 1000 whose decoded diff is -3, the referenced
			// record is at 997, which is then split into page and slot.
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			
			result = NodeSetResult.forSlot(idpage, idslot);
		}
		return result;
	}

	/**
	 * Checks read authority before decoding; peekValueRecord skips that check for internal
	 * traversal such as addAllReferences.
	 */
	NodeSetResult getValueRecord() {
        checkReadAuthority();
        return  resolveValueRef();
	}
	
	// access without the read authority check
	private NodeSetResult peekValueRecord() {
        return  resolveValueRef();
	}

	/**
	 * Rewrites the value-reference field and sizes it to the new packed diff. A null value sets
	 * flag 0x40 and removes the field. A non-null value clears the flag and stores value's
	 * page-and-slot minus this record's, encoded with getAbsDiff so that resolveValueRef can
	 * decode it with getRelDiff.
	 */
	private void writeValueRef(NodeSetResult value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	// Resolved through a writable array, as in setDeleted.
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		int oldlen = 0;
		int fo = 0;
		// With no field yet, oldlen stays 0 and fo stays 0 here; the no-reference flag is cleared
		// now and set again below if value is null.
		if (hasNoPrefix(data, start) || (data[start] & 0x40) != 0) {
			if (isDetached()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
		    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
		    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
		    		slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
			    	slot = getSlotFromPS(refps);
			    	assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
			    	assert end > start;
		    	}
			}

			data[start] &= (byte) ~0x40;
		} else {
			int fs = start;

			fs += prefixLength(data, start);
			fo = fs;
			assert fo < end;
			// oldlen is the byte size of the existing packed diff, which is the span to remove or
			// resize.
			oldlen = packedLongLen(data, fo);
		}
		
		if (value == null) {
			int fs = start;
			// Removing a reference restores flag 0x40 and cuts the whole old field, so the key
			// moves back to directly after the flag byte.
			data[fs] |= (byte) 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
		
		long diff = value.getPageAndSlot() - getPageAndSlot();
		// The assertion rejects a zero diff, which would be a record referencing itself.
		assert diff != 0 : diff;
		diff = getAbsDiff(diff);
		
		// fo is still 0 only when no field existed; the new field is placed right after the flag
		// byte.
		if (fo == 0) {
			int fs = start;
			fs += prefixLength(data, start);
			fo = fs;
		}

		final int len = packedLongLen(diff);
		
		// Example: replacing a 2-byte packed diff with a 3-byte one enlarges the slot by 1 at fo,
		// and replacing it with a 1-byte one shrinks it by 1.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
				// When enlarge returns true the record's bytes have moved, so the slot is resolved
				// again and fo is rebuilt from its distance to the old start. When it returns
				// false the bytes stayed in place and the diff is written straight away.
				if (enlarge(data, slot, fo, len - oldlen)) {
					int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
		    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
		    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
		    		slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
			    	slot = getSlotFromPS(refps);
			    	assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
			    	assert end > start;
		    	}
				fo = start + relative;
			} else {
				packLong(data, fo, diff);
				return;
			}
		}
		packLong(data, fo, diff);
	}

	/**
	 * This write path checks write authority; storeValueRef, used while deserializing, writes
	 * without that check.
	 */
	void setValueRecord(NodeSetResult value) {
        checkWriteAuthority();
        writeValueRef(value);
	}

	private void storeValueRef(NodeSetResult value) {
		writeValueRef(value);
	}

	/**
	 * Locates the key after the flag byte and, when flag 0x40 is clear, after the packed value
	 * reference. The packed int found there is the key's byte length, and the key bytes follow it.
	 */
	private String readKeyString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	// Resolved as in isDeleted, through a read-only array.
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		int fs = start;

		fs += prefixLength(data, start);
		if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		final int OFF_KEY = fs;
		assert OFF_KEY < end;
		int stringlength = unpackInt(data, OFF_KEY);
		int stringstart = OFF_KEY + packedIntLen(stringlength);
		int stringend = stringstart + stringlength;
		assert stringstart <= end;
		assert stringend <= end;
		
		String decodeString;
		// A first byte of 0 with a non-zero length marks the 8-byte id of a separately stored
		// string, which is loaded through the session. Any other key is decoded in place.
		if(data[stringstart]==0 && stringend > stringstart) {
			assert stringend - stringstart == 8;
        	final long stringId = getBigStringId(data, stringstart);
        	decodeString = unpackBigString(getSession(), stringId);
        } else {
        	decodeString = Page.decodeString(data, stringstart, stringend);
        }

        return decodeString;
	}

	// return keystring, checking read authority
	String getKeyString() {
		checkReadAuthority();
		return readKeyString();
	}

	// access without the read authority check
	private String peekKeyString() {
		return readKeyString();
	}
	
	/**
	 * Replaces the key, treating the length prefix and the key bytes as one span starting at fo.
	 * oldlen counts both parts. The new size is the packed length of the new byte count plus that
	 * count, where the count is 8 for a big string.
	 */
	private void writeKeyString(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

    	long wasBigString = 0;
		
		int fo;
		int fs = start;

		fs += prefixLength(data, start);
		if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		fo = fs;
		assert fo < end;
		
		final int OFF_KEY = fo;
		int stringlength = unpackInt(data, OFF_KEY);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = OFF_KEY + stringlengthlength;
		int oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// The id of an existing big key is kept so it can be reused, or freed if the new key fits
		// inline.
		if(data[stringstart]==0 && stringlength>0) {
			assert stringlength == 8: stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}

		// create new stringRecord

		// calculate space
		int len  = Page.encodedLength(value);
		boolean bigString = false;
		// Same cutoff as in create: a key longer than a third of the page size is stored
		// separately.
		if (len > getPageSize()/3) {
			bigString = true;
			len = 8;
		}
		int stringlength2 = len;
		int stringlengthlength2 = packedIntLen(stringlength2);
		len += stringlengthlength2;


		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// As in writeValueRef, a true result from enlarge means the slot moved and fo must be
			// rebuilt relative to the new start.
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
		    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
		    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
		    		slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
			    	slot = getSlotFromPS(refps);
			    	assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
			    	assert end > start;
		    	}
				fo = start + relative;
			}
		}
		// The length prefix is always rewritten because the new key may differ in length; fo then
		// moves to the first key byte.
		packInt(data, fo, stringlength2);
		fo += stringlengthlength2;
		
		if(bigString) {    		
			// When both the old and new keys are big, both spans are 8-byte ids with identical
			// prefixes, so no resize happened. repackBigString updates the stored string under the
			// existing id.
			if(wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			else { 
		    	// A new big key replacing an inline one is stored separately, and its id is
		    	// written where the key bytes go.
		    	long stringId = packBigString(getSession(), getOwnerId(), value);
		    	setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
			}
		} else {
	    	// The new key fits inline but the old one was big, so the separately stored string is
	    	// deleted and the array is fetched again before writing.
	    	if (wasBigString != 0L) {
	    		deleteBigString(getSession(), getOwnerId(), wasBigString);
	    		data = slotpage.getDataReadWrite();
	    	}
			Page.writeString(data, fo, value);
		}
	}

	// set keystring, checking write authority
	void setKeyString(String value) {
		checkWriteAuthority();
		writeKeyString(value);
	}

	private void storeKeyString(String value) {
		writeKeyString(value);
	}
	
	// return valuestring
	private String readValueString() {
		// Returns null when flag 0x20 is set. Otherwise it skips the flag byte, any value
		// reference and the whole key, and takes everything up to the slot end as the value.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		if (hasNoPrefix(data, start) || (data[start] & 0x20) != 0) {
			return null;
		}
		int fs = start;

		fs += prefixLength(data, start);
		if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		// Skips the key's prefix plus its byte count. Example: a key of 5 bytes whose prefix packs
		// into one byte moves fs forward by 1 + 5 = 6.
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		final int OFF_VALUE = fs;
		final int stringend = end;
		assert OFF_VALUE <= end;
		assert stringend <= end;
		
		String decodeString = null;
        // Same big-string test as for the key, applied to the span up to the slot end.
        if (data[OFF_VALUE] == 0 && stringend > OFF_VALUE) {
        	// BigStrings extension
			assert stringend - OFF_VALUE == 8;
        	final long stringId = getBigStringId(data, OFF_VALUE);
        	decodeString = unpackBigString(getSession(), stringId);
        } else {
        	decodeString = Page.decodeString(data, OFF_VALUE, stringend);
        }
		return decodeString;
	}

	// return valuestring checking read authority
	String getValueString() {
		checkReadAuthority();
		return readValueString();
	}

	// access without the read authority check
	private String peekValueString() {
		return readValueString();
	}
	
	/**
	 * Replaces the value that runs to the slot end. A null value sets flag 0x20, cuts the old
	 * bytes and frees any big string. Otherwise the span is resized to the new encoded length, or
	 * to 8 for a big string, and then written.
	 */
	private void writeValueString(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
    	long wasBigString = 0;
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

    	int oldlen = 0;
		int fo = 0;
		// When the value is currently absent, oldlen and fo stay 0 and the null flag is cleared
		// now; it is set again below if value is null.
		if (hasNoPrefix(data, start) || (data[start] & 0x20) != 0) {
			if (isDetached()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
		    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
		    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
		    		slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
			    	slot = getSlotFromPS(refps);
			    	assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
			    	assert end > start;
		    	}
			}

			data[start] &= (byte) ~0x20;
		} else {
			int fs = start;

			fs += prefixLength(data, start);
			if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fo = fs;
			final int OFF_VALUE = fo;
			// The old span is measured from the value start to the slot end, since values carry no
			// length prefix.
			int stringlength = end - OFF_VALUE;
			int stringstart = OFF_VALUE;
			final int oldneeded = stringlength;
			oldlen = oldneeded;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(data[stringstart]==0 && stringlength>0) {
				assert stringlength == 8: stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

	if (value == null) {
		data[start] |= (byte) 0x20;
		if (oldlen != 0) {
			// Cutting all oldlen bytes at fo leaves the record ending right after the key.
			shrinkObject(data, slot, fo, oldlen);
		}
		// A big value's separately stored string is deleted together with its inline id.
		if (wasBigString != 0L) {
			deleteBigString(getSession(), getOwnerId(), wasBigString);
		}
	} else {
		// fo is 0 only when there was no value; the new value then starts right after the key.
		if (fo == 0) {
			int fs = start;
			fs += prefixLength(data, start);
			if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fo = fs;
		}
			
		// create new stringRecord

		// calculate space
		int len  = Page.encodedLength(value);
		boolean bigString = false;
		if (len > getPageSize()/3) {
			bigString = true;
			len = 8;
		}

		// Equal sizes, such as an 8-byte id replacing another, need no resize.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
		    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
		    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
		    		slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
			    	slot = getSlotFromPS(refps);
			    	assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
			    	assert end > start;
		    	}
				fo = start + relative;
			}
		}
		
		// Same big-string transitions as in writeKeyString, without a length prefix to rewrite.
		if(bigString) {    		
			if(wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			else { 
		    	long stringId = packBigString(getSession(), getOwnerId(), value);
		    	setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
			}
		} else {
	    	if (wasBigString != 0L) {
	    		deleteBigString(getSession(), getOwnerId(), wasBigString);
	    		data = slotpage.getDataReadWrite();
	    	}
			Page.writeString(data, fo, value);
		}
	}
	} // writeValueString

	// set valuestring, checking write authority
	void setValueString(String value) {
		checkWriteAuthority();
		writeValueString(value);
	}

	private void storeValueString(String value) {
		writeValueString(value);
	}

	
	@Override
	protected void deleteAnyBigStrings() {
		// Frees the separately stored strings of this record: first the key's, when its inline
		// form is an 8-byte id, then the value's, when present and likewise stored apart. Only
		// that separate storage is deleted; the slot bytes are left as they are.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		int fs = start + prefixLength(data, start);
		if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		final int OFF_KEY = fs;
		assert OFF_KEY < end;
		int stringlength = unpackInt(data, OFF_KEY);
		int stringstart = OFF_KEY + packedIntLen(stringlength);
		assert stringstart <= end;
		if(data[stringstart]==0 && stringlength>0) {
			assert stringlength == 8: stringlength;
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
		// Steps past the key's prefix and bytes to reach the start of the value.
		fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!hasNoPrefix(data, start) && (data[start] & 0x20) == 0) {	// check value != null
			final int OFF_VALUE = fs;
			int stringstart1 = OFF_VALUE;
			// The value spans from here to the slot end, so its length is end minus its start.
			int stringlength1 = end - stringstart1;
			assert stringstart1 <= end;
			if(data[stringstart1]==0 && stringlength1>0) {
				assert stringlength1 == 8: stringlength1;
				long stringId = getBigStringId(data, stringstart1);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}

	}

	/**
	 * Returns a view of the same page id and slot as seen through the given session.
	 */
	public NodeSetResult cloneInSession(Session session) {
		Page origPage = getPage();
		// The page is flushed before the other session fetches it by id, so that fetch follows the
		// write-out of this session's changes.
		origPage.flush();

		Page clonePage = session.getPage(origPage.getPageId());
		return forSlot(clonePage, getSlot());
	}

	@Override
   	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		// Writes the flag byte directly and defers the rest to frames. A StringSerializeFrame
		// handles the key and value, and, when a value reference exists, an ObjectSerializeStep
		// for the referenced record is pushed on top of it. fs is advanced past the flag byte and
		// the packed diff, so the string frame begins at the key's length prefix.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
    	if (data[start] <= (byte) 0x81){ // check refcluster or forwardobject
    		final long refps = data[start] == (byte) 0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    		slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
	    	slot = getSlotFromPS(refps);
	    	assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
	    	assert end > start;
    	}

		int fs = start;
		if (!hasNoPrefix(data, start)) {
			serializer.writeByte((byte) data[fs]);
			fs++;
		}
		if (!hasNoPrefix(data, start) && (data[start] & 0x40) == 0) {
			long packed = unpackLong(data, fs);
			fs += packedLongLen(packed);
			
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			NodeSetResult value = NodeSetResult.forSlot(idpage, idslot);
			// The string frame receives start and end so it can re-read the flags and find the
			// value's end when it runs.
			stack = new StringSerializeFrame(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(value, stack);
		} else {
			stack = new StringSerializeFrame(slotpage, start, end, fs, stack);
		}
		return stack;
	}

	/**
	 * Emits the key and, when flag 0x20 is clear, the value, reading the captured page between
	 * start and end. The inherited freeSlots field serves as the read cursor. Big strings are
	 * streamed from their separate storage instead of writing their 8-byte id.
	 */
	private class StringSerializeFrame extends PageSlotBase {
		StringSerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}
		
		@Override
		protected SerialFrame serializeStep(DataStreamWriter aSerializer, SerialFrame stack) throws IOException {
			// The array is fetched from the page when the step runs, not when the frame was built.
			byte[] data = slotPage.getDataReadOnly();
	        assert freeSlots < end;
	        int len = StoredObject.unpackInt(data, freeSlots);
	        freeSlots += StoredObject.packedIntLen(len);
	        assert freeSlots <= end;
	        if (data[freeSlots] == 0 && len > 0) {
	            // BigStrings extension
	            assert len == 8;
	            final long stringId = getBigStringId(data, freeSlots);
	            serializeBigString(aSerializer, KeyValueRecord.this.getSession(), stringId);
	        } else {
	            aSerializer.writeUtf8Bytes(data, freeSlots, len);
	        }
			freeSlots += len;
			if (!hasNoPrefix(data, start) && (data[start] & 0x20) == 0) {	// check value != null
				// The value takes whatever remains up to the slot end.
				int len1 = end - freeSlots;
				assert freeSlots <= end;
		        if (data[freeSlots] == 0 && len1 > 0) {
		            // BigStrings extension
			        assert len1 == 8;
		            final long stringId = getBigStringId(data, freeSlots);
		            serializeBigString(aSerializer, KeyValueRecord.this.getSession(), stringId);
		        } else {
		            aSerializer.writeUtf8Bytes(data, freeSlots, len1);
		        }
				freeSlots += len1;
			}
			// After both strings are written, serializePostProcess runs for the enclosing record.
			KeyValueRecord.this.serializePostProcess(aSerializer);
			return stack;
		}
	}

	/**
	 * Reads the flag byte and allocates a minimal slot: one flag byte, one value-reference byte
	 * when flag 0x40 is clear, and one key-length byte. Example: a flag with 0x40 clear gives 1 +
	 * 1 + 1 = 3 bytes, and a flag with 0x40 set gives 2. FieldFrame later fills in the reference
	 * and strings, and the store methods resize the slot as needed.
	 */
	@Override
   	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		
		// One-element arrays let the flag byte and its index be shared with FieldFrame.
		final byte[] flagBytes = new byte[1];
		final int[] bytePos = new int[1];

		bytePos[0] = 0;
		flagBytes[0] = (byte) deserializer.readByte();
		
		Session session = deserializer.getSession();

		// calculate space for this ValueRecord
		int len = 1;//=prefixLength
		if ((flagBytes[bytePos[0]] & 0x40) == 0) {
			len += 1; //valueref packedLongLen(diff);
		}
		len += 1; //packedIntLen(1);

		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
        byte[] data1 = page.getDataReadWrite();
		int offset = getOffset(data1, slot);
		int start = Page.readUnsignedShort(data1, offset);
		for(int i=0; i<1; i++){
			// The flag byte is copied as read, so its 0x40 and 0x20 bits decide which fields the
			// store methods skip.
			data1[start + 0] = flagBytes[0];
		}
		// Binding this object to the new slot first lets FieldFrame's store methods resolve it
		// through getPage and getSlot.
		setPageAndSlot(page, slot);
		
		// A type byte precedes any referenced record. For 0x80, valueRef stays null and FieldFrame
		// stores no reference. For other types, a NodeSetResult without a page is pushed for
		// ObjectDeserializeStep to fill, on top of the FieldFrame that will store the reference to
		// it.
		if ((flagBytes[bytePos[0]] & 0x40) == 0) {
            int type = deserializer.readByte();
            if (type == (byte) 0x80){
                stack = new FieldFrame(null, flagBytes, bytePos, stack);
            } else {
                NodeSetResult value = NodeSetResult.forSlotTyped(null, 0, type);
                stack = new FieldFrame(value, flagBytes, bytePos, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            stack = new FieldFrame(null, flagBytes, bytePos, stack);
        }
        return stack;
	}

	/**
	 * Finishes a deserialized record in layout order. The value reference comes first, because the
	 * key is located by skipping that field. Then the key is stored, then the value only when flag
	 * 0x20 in the shared flag byte is clear, and finally deserializePostProcess runs.
	 */
	private class FieldFrame extends DeserializeStep {
		private final NodeSetResult valueRef;
		private final byte[] flagBytes;
		private final int[] bytePos;

		FieldFrame(NodeSetResult value, byte flags[], int[] bytepos, DeserializeStep stack) {
			super(stack);
			valueRef = value;
			flagBytes = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (valueRef != null) {
				storeValueRef(valueRef);
			}
			
	        String value = deserializer.readString();
	        storeKeyString(value);
			if ((flagBytes[bytePos[0]] & 0x20) == 0) {	// check value != null
	            String value1 = deserializer.readString();
	            storeValueString(value1);
	        }
	        KeyValueRecord.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// Uses peekValueRecord so graph traversal bypasses the read authority check; a record
		// without a reference passes null here.
		final NodeSetResult object = peekValueRecord();
		addReference(seen, objectsToProcess, object);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public StoredObject cloneObjectTo(Session session) {
		// Cloning into another session reuses cloneInSession, which keeps the same page id and
		// slot.
		return cloneInSession(session);
	}

}
