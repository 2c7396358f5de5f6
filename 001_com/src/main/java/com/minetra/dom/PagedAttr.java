/*
 * Stores a DOM attribute as a variable-length record in a slotted page, and reads and rewrites its
 * fields in place. Each accessor first finds the record through the slot directory and follows a
 * forwarding marker if the record has moved. It then walks two flag bytes and a run of packed
 * numbers whose presence those flags decide, so a field's position depends on every field stored
 * before it. Setters resize the record with shrinkObject or enlarge, and find it again when
 * enlarge reports a move. Public accessors check authority and delegate to private load/store
 * methods, which the raw variants, the serialize/deserialize steps and reference walking call
 * directly.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout used throughout: byte 0 holds flags (bit 6 read-only, bit 5 namespaces node, bit 4
 * specified, bit 3 secondary ref absent, bit 2 namespace URI code absent, bit 1 prefix code
 * absent). Byte 1 holds the attribute type in its low four bits, plus flags (0x80 primitive type
 * code absent, 0x40 type name code absent, 0x20 psvi value absent). Then come the owner ref, the
 * optional secondary ref, the postfix code, the four optional codes, the psvi value, and finally
 * the attribute value up to the slot end.
 */
abstract class PagedAttr extends DomNameBaseUserNode {
	PagedAttr(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing page slot without reading it, so a wrong slot is only detected when a
	 * field is first accessed.
	 */
	public static DomAttr wrapPageSlot(Page page, int slot) {
		return new DomAttr(page, slot);
	}

	/**
	 * The type argument is not used; the result is the same as wrapPageSlot. Deserialization
	 * passes a null page and slot 0 here as a placeholder that the object step fills in later.
	 */
	public static DomAttr wrapPageSlotTyped(Page page, int slot, int type) {
		return new DomAttr(page, slot);
	}

	/**
	 * Builds a new attribute record in one pass. It first sums the byte length of every present
	 * field while noting each field's offset relative to the record start, then allocates once and
	 * writes flags and values at those offsets. Codes passed as -1 occupy no bytes and instead set
	 * an absence flag, which the loaders later report back as -1.
	 */
	public static DomAttr createAttr(DomDocument owner,
			boolean NamespacesNode, boolean Specified, int AttrTypeInternal,
			int NameBasePostfixCode, int NameBaseNamespaceURICode,
			int NameBasePrefixCode, int PrimitiveTypeNameCode,
			int TypeNameCode, String[] AttrValue) {
		Session session = owner.getSession();
		
		// The first two bytes are the flag bytes at start and start+1.
		int len = 2;
		int offsetOwnerDomElement = len;

		{
			// One byte is reserved for the owner element reference; nothing is written there
			// below, so its content comes from the allocation.
			len++;
		}
		// The secondary reference starts out absent (bit 3 is set below), so no bytes are reserved
		// and its offset coincides with the postfix code offset.
		int offsetNextAttr = len;

		// The postfix code has no absence flag and is always stored.
		int offsetNameBasePostfixCode = len;
		len += packedIntLen(NameBasePostfixCode);
		// Each optional offset is taken before the presence test, so an absent field shares its
		// offset with the next field and takes zero bytes. Example: if the postfix code packs into
		// one byte and all four optional codes are -1, every later offset is 4.
		int offsetNameBaseNamespaceURICode = len;

		if(NameBaseNamespaceURICode != -1) {
			len += packedIntLen(NameBaseNamespaceURICode);
		}
		int offsetNameBasePrefixCode = len;

		if(NameBasePrefixCode != -1) {
			len += packedIntLen(NameBasePrefixCode);
		}
		int offsetPrimitiveTypeNameCode = len;

		if(PrimitiveTypeNameCode != -1) {
			len += packedIntLen(PrimitiveTypeNameCode);
		}
		int offsetTypeNameCode = len;

		if(TypeNameCode != -1) {
			len += packedIntLen(TypeNameCode);
		}
		// The psvi value is also created absent (0x20 in byte 1 is set below), so its offset
		// equals the value offset and no bytes are added.
		int offsetPSVIProperties = len;

		int offsetAttrValue = len;
		int lengthAttrValue = 0;

		boolean bigAttrValue = false;

		// A value whose encoding is longer than half a page is not stored inline. Only an 8-byte
		// id of a separately stored big string list is kept. Example: with a page size of 8192 the
		// limit is 4096, so an encoded length of 5000 reserves 8 bytes.
		lengthAttrValue = Page.encodedLength(AttrValue);
		if (lengthAttrValue > session.getPageSize()/2) {
			bigAttrValue = true;
			lengthAttrValue = 8;
		}

		len += lengthAttrValue;

		// Allocation passes the owning document's page id and the exact byte total; the returned
		// value packs page and slot, which the next two calls split apart.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();

		// The slot directory entry gives the record start; all field offsets computed above are
		// added to it.
		int offset = getOffset(data, slot);
		int start = Page.readSlotOffset(data, offset);

		// Bit 0 of byte 0 is set on every new record. Because bit 7 is never set here, the byte
		// stays non-negative and cannot be mistaken for the -128 or -127 forwarding markers that
		// the accessors test for.
		data[start] = 1;

		// The same shift then mask pattern puts the namespaces flag in bit 5 (0x20) and the
		// specified flag in bit 4 (0x10).
		data[start] |= (NamespacesNode ? 1 : 0) << (3+2) &0xff;

		data[start] |= (Specified ? 1 : 0) << (3+1) &0xff;
		// Byte 1 starts as 16, setting bit 4, which no accessor here reads. The type is then OR-ed
		// into the low nibble, so types above 15 lose their upper bits.
		data[start+1] = 16;

		data[start+1] |= (AttrTypeInternal & 0xf) << (0) & 0xff;

		// Marks the secondary reference absent, matching the zero bytes reserved for it above.
		data[start] |= 1 << 3;
		packInt(data, start+offsetNameBasePostfixCode, NameBasePostfixCode);

		// Each -1 code sets its absence bit; any other value is packed at the offset computed
		// earlier. The write order must match the length pass, or the packed values would overlap.
		if(NameBaseNamespaceURICode == -1) {
			data[start] |= 1 << 2;
		} else {
			packInt(data, start+offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
		}

		if(NameBasePrefixCode == -1) {
			data[start] |= 1 << 1;
		} else {
			packInt(data, start+offsetNameBasePrefixCode, NameBasePrefixCode);
		}

		if(PrimitiveTypeNameCode == -1) {
			data[start+1] |= 0x80;
		} else {
			packInt(data, start+offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
		}

		if(TypeNameCode == -1) {
			data[start+1] |= 0x40;
		} else {
			packInt(data, start+offsetTypeNameCode, TypeNameCode);
		}

		// Marks the psvi value absent, matching the zero bytes reserved for it.
		data[start+1] |= 1 << 5;

		// For a big value, packBigStringList stores the strings elsewhere and returns an id. The
		// page bytes are fetched again afterwards before the 8-byte id is written into the value
		// area.
		if (bigAttrValue) {
			long ownerId = owner.getPageid();
			long stringId = packBigStringList(session, ownerId, AttrValue);
			data = page.getDataReadWrite();
			setBigStringId(data, start+offsetAttrValue, stringId);
		} else {
			Page.writeStringArray(data, start+offsetAttrValue, AttrValue);
		}

		return new DomAttr(page, slot);
	}

	//-----------------------------------------------------------------------

	@Override
	DomDocument getOwnerDocument() {
		// The owner id names a page, and the document object is taken from slot 0 of that page.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.v(page, 0);
	}

	//-----------------------------------------------------------------------

	@Override
	public boolean getReadOnly() {
// Reads the read-only flag. The lines up to the flag test are the record-locating sequence
// repeated in every accessor: find start and end from the slot directory, reject an empty slot,
// and follow a forwarding marker to the record's actual place.
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
// The end of this record is read from the directory entry two bytes below this slot's entry.
int end = Page.readSlotOffset(data, offset-2);

// A start that is not below the end means the slot holds no record; error 104 carries the class
// name and the page/slot pair.
if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
// Only the values -128 and -127 pass this test, and they mark a moved record rather than flags.
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		// With -128, the bytes after the marker hold a packed relative distance to the record's
		// new page/slot.
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		// With -127, the target comes from getForwardedOid instead of the slot bytes.
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	// The value read at position 27 of the target page bounds the slot index; this check only runs
	// with assertions enabled.
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
// Bit 6 of byte 0 is the read-only flag.
return (data[fs] & (1 << (1+5)) /*0x40*/ ) != 0;
	}

	/**
	 * Sets or clears the read-only bit in place; the record length never changes, so no resizing
	 * is needed.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
Page slotpage = getPage();
// Writers take the read-write view, and on a forwarded record they take it again for the target
// page, so the flag lands on the actual record and not on the marker.
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
if (readOnly) {
	// Clearing uses the complement mask so the other seven bits of byte 0 keep their values.
	data[fs] |= (1 << (1+5)); /*0x40*/
} else {
	data[fs] &= ~(1 << (1+5)); /*0x40*/
}
	}

	/**
	 * Reports bit 5 of byte 0, set from the namespaces argument at creation; no setter in this
	 * class changes it.
	 */
	@Override
	boolean isNamespacesNode() {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
return (data[fs] & (1 << (1+4)) /*0x20*/ ) != 0;
	}

	/**
	 * Reports bit 4 of byte 0, the specified flag.
	 */
	public boolean getSpecified() {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
return (data[fs] & (1 << (1+3)) /*0x10*/ ) != 0;
	}

	/**
	 * Flips bit 4 of byte 0 in place; like setReadOnly, it needs no resize.
	 */
	public void setSpecified(boolean specified) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
if (specified) {
	data[fs] |= (1 << (1+3)); /*0x10*/
} else {
	data[fs] &= ~(1 << (1+3)); /*0x10*/
}
	}

	/**
	 * Reads the attribute type from the low nibble of byte 1.
	 */
	int getAttrType() {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
fs++;
// The byte is sign-extended to int before masking, which the 0xf mask removes. Example: byte 1 =
// 0xB3 (-77 as a byte) gives 3.
return data[fs] >>> (0) & 0xf;
	}

	/**
	 * Replaces only the low four bits of byte 1, leaving the flags in its upper half unchanged.
	 */
	void setAttrType(int attrType) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
fs++;
int mask = (1<<4)-1;
// Example: byte 1 = 0xB3 and attrType 5 give (0xB3 & ~0x0F) | 5 = 0xB5; an attrType of 18 is
// stored as 2.
data[fs] = (byte) ((data[fs] & ~mask) | ((attrType<<0) & mask));
	}

	//-----------------------------------------------------------------------

	private DomElement loadOwnerRef() {
// Loads the owner element reference from the packed long right after the two flag bytes.
// checkInterrupt runs first, as in every loader.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
// The owner reference always sits at start+2, so no flags need checking to find it.
fs += 2;

assert fs < end;
long d = unpackLong(data, fs);

// A stored 0 means no owner element, so the loader returns null.
if (d == 0) {
	return null;
}
// The stored number is a relative distance; getRelDiff turns it into a signed difference that is
// added to this record's page/slot to get the target.
long diff = getRelDiff(d);
long id = getPageAndSlot() + diff;
Page idpage = getPageFromPS(id);
int idslot = getSlotFromPS(id);

return DomElement.newDomElement(idpage,idslot);
	}

	/**
	 * Public read path: authority is checked before the field is loaded.
	 */
	DomElement getOwnerRef() {
checkReadAuthority();
return loadOwnerRef();
	}

	/**
	 * Skips the authority check; used by addAllReferences.
	 */
	private DomElement loadOwnerRefRaw() {
return loadOwnerRef();
	}

	/**
	 * Rewrites the owner reference. Its packed length can change, so the bytes after it are
	 * shifted before the new value is packed.
	 */
	private void storeOwnerRef(DomElement value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
int fs = start;
fs += 2;
fo = fs;

assert fo < end;
// oldlen is the byte count of the value now stored; comparing it with the new encoding's length
// decides whether the record shrinks, grows, or stays the same size.
oldlen = packedLongLen(data, fo);

long d;
if (value == null) {
	d = 0;
} else {
	// The reference is stored relative to this record, so the same element gives different stored
	// numbers from different records.
	long diff = value.getPageAndSlot() - getPageAndSlot() ;

// A zero difference would be stored as 0, which the loader reads as null, so a record cannot
// reference itself this way.
assert diff != 0 : diff;

d = getAbsDiff(diff);
}

// Shrinking removes the surplus bytes at the field's position. Growing asks enlarge for the extra
// bytes, and enlarge may move the record.
int len = packedLongLen(d);
if (len < oldlen) {
	shrinkObject(data, slot, fo, oldlen-len);
} else if (len > oldlen) {
	// When enlarge returns true the old data array and offsets are stale, so the record is found
	// again through its slot, including a forward, and the field position is rebuilt from its
	// distance to the old start.
	if (enlarge(data, slot, fo, len-oldlen)) {
		// relative keeps the field position independent of where the record now starts. Example: a
		// field 2 bytes past start 100 becomes 302 if the record moves to start 300.
		int relative = fo - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readSlotOffset(data, offset);
		end = Page.readSlotOffset(data, offset-2);
		if (end <= start)
			throw new MinetraException(
				104,
				getClass().getName()
				+ "(" + getPageid()
				+ ", " + getSlot()+ ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readSlotOffset(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			assert end > start;
		}
		fo = start+relative;
	}
}

// Written only after resizing, so the packed value exactly fills the space made for it.
packLong(data, fo, d);
	}

	/**
	 * Public write path: authority is checked before the field is changed.
	 */
	void setOwnerRef(DomElement value) {
checkWriteAuthority();
storeOwnerRef(value);
	}

	/**
	 * Skips the write-authority check.
	 */
	void setOwnerRefRaw(DomElement value) {
storeOwnerRef(value);
	}

	//-----------------------------------------------------------------------

	private DomAttr loadSecondaryRef() {
// Loads the secondary attribute reference. It exists only while bit 3 of byte 0 is clear and sits
// right after the owner reference.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

// A set bit 3 means no secondary reference is stored, and null is returned.
if ((data[start] & (1 << (3))/*8*/) != 0) {
	return null;
}

int fs = start;
fs += 2;
// Skips the owner reference by its packed length to reach the secondary reference.
fs += packedLongLen(data, fs);

assert fs < end;
long d = unpackLong(data, fs);

long diff = getRelDiff(d);
long id = getPageAndSlot() + diff;
Page idpage = getPageFromPS(id);
int idslot = getSlotFromPS(id);

return DomAttr.wrapPageSlot(idpage,idslot);
	}

	/**
	 * Public read path for the secondary reference, checked for read authority.
	 */
	public DomAttr getSecondaryRef() {
checkReadAuthority();
return loadSecondaryRef();
	}

	private DomAttr loadSecondaryRefRaw() {
return loadSecondaryRef();
	}

	/**
	 * Rewrites or removes the secondary reference, using bit 3 of byte 0 to tell whether its bytes
	 * exist. fo stays 0 while the field has no bytes; 0 can never be a real position because
	 * fields start at least two bytes past start.
	 */
	private void storeSecondaryRef(DomAttr value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data,offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
// If the reference was absent, the flag is cleared and oldlen stays 0, so the new value is
// inserted instead of replaced. The flag is set again below if the value is null.
if ((data[start] & (1 << (3))/*8*/) != 0) {
	data[start] &= ~(1 << (3))/*8*/;
} else {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	fo = fs;

	assert fo < end;
	oldlen = packedLongLen(data, fo);
}

// Removing the reference sets the absent flag and deletes all of its old bytes; a reference that
// was already absent has oldlen 0, so nothing is shrunk.
if (value == null) {
	int fs = start;
	data[fs] |= (1 << (3))/*8*/;
	if (oldlen != 0) {
		shrinkObject(data, slot, fo, oldlen);
	}
	return;
}

// As with the owner reference, the target is stored as a distance from this record, and a zero
// distance is rejected when assertions are enabled.
long diff = value.getPageAndSlot() - getPageAndSlot() ;
assert diff != 0 : diff;
long d = getAbsDiff(diff);
// The field had no bytes, so its position is computed now: right after the owner reference.
if (fo == 0) {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	fo = fs;
}
// For a reference that was absent, oldlen is 0, so enlarge inserts its whole length at fo.
int len = packedLongLen(d);
if (len < oldlen) {
	shrinkObject(data, slot, fo, oldlen-len);
} else if (len > oldlen) {
	if (enlarge(data, slot, fo, len-oldlen)) {
		int relative = fo - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readSlotOffset(data, offset);
		end = Page.readSlotOffset(data, offset-2);
		if (end <= start)
			throw new MinetraException(
						 104,
						 getClass().getName()
						+ "(" + getPageid()
						+ ", " + getSlot()+ ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readSlotOffset(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			assert end > start;
		}
		fo = start+relative;
	}
}
packLong(data, fo, d);
	}

	/**
	 * Public write path for the secondary reference, checked for write authority.
	 */
	void setSecondaryRef(DomAttr value) {
checkWriteAuthority();
storeSecondaryRef(value);
	}

	/**
	 * Used by deserialization, which must not be blocked by write authority checks.
	 */
	private void setSecondaryRefRaw(DomAttr value) {
storeSecondaryRef(value);
	}

	//-----------------------------------------------------------------------

	private int loadNameBasePostfixCode() {
// Loads the postfix code, which is always present. Its position is after the owner reference and,
// when bit 3 is clear, after the secondary reference as well.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
// Every later field repeats this pattern: skip each earlier field whose absence bit is clear,
// using that field's own packed length.
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}

assert fs < end;
return unpackInt(data, fs);
	}

	/**
	 * Public read path for the postfix code, checked for read authority.
	 */
	@Override
	public int getNameBasePostfixCode() {
checkReadAuthority();
return loadNameBasePostfixCode();
	}

	/**
	 * Unchecked read used by shared code in the base class.
	 */
	@Override
	int loadNameBasePostfixCodeRaw() {
return loadNameBasePostfixCode();
	}

	/**
	 * Rewrites the postfix code. It has no absence flag, so there is no -1 handling and the old
	 * bytes always exist.
	 */
	private void storeNameBasePostfixCode(int value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}

fo = fs;

assert fo < end;
// The stored int's current packed length; packedIntLen(value) below gives the new one, and the
// difference drives the resize.
oldlen = packedIntLen(data, fo);

int len = packedIntLen(value );
if (len < oldlen) {
	shrinkObject(data, slot, fo, oldlen-len);
} else if (len > oldlen) {
	if (enlarge(data, slot, fo, len-oldlen)) {
		int relative = fo - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readSlotOffset(data, offset);
		end = Page.readSlotOffset(data, offset-2);
		if (end <= start)
			throw new MinetraException(
				104,
				getClass().getName()
				+ "(" + getPageid()
				+ ", " + getSlot()+ ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readSlotOffset(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			assert end > start;
		}
		fo = start+relative;
	}
}

packInt(data, fo, value);
	}

	/**
	 * Public write path for the postfix code, checked for write authority.
	 */
	@Override
	public void setNameBasePostfixCode(int value) {
checkWriteAuthority();
storeNameBasePostfixCode(value);
	}

	/**
	 * Unchecked write used by deserialization through the base class.
	 */
	@Override
	void storeNameBasePostfixCodeRaw(int value) {
storeNameBasePostfixCode(value);
	}

	//-----------------------------------------------------------------------

	private int loadNameBaseNamespaceURICode() {
// Loads the namespace URI code: -1 when bit 2 is set, otherwise the packed int after the postfix
// code.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

// The -1 returned here is the same sentinel that storeNameBaseNamespaceURICode and createAttr turn
// into this flag.
if ((data[start] & (1 << (2))/*4*/) != 0) {
	return -1;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
// Skips the always-present postfix code.
fs += packedIntLen(data, fs);

assert fs < end;
return unpackInt(data, fs);
	}

	/**
	 * Public read path for the namespace URI code, checked for read authority.
	 */
	@Override
	public int getNameBaseNamespaceURICode() {
checkReadAuthority();
return loadNameBaseNamespaceURICode();
	}

	@Override
	int loadNameBaseNamespaceURICodeRaw() {
return loadNameBaseNamespaceURICode();
	}

	/**
	 * Rewrites the namespace URI code. A value of -1 deletes the field's bytes and sets bit 2; any
	 * other value inserts or resizes them.
	 */
	private void storeNameBaseNamespaceURICode(int value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
// Clearing the flag first means the field is treated as present for the rest of the method. oldlen
// stays 0, so a new field is inserted rather than overwritten.
if ((data[start] & (1 << (2))/*4*/) != 0) {
	data[start] &= ~(1 << (2))/*4*/;
} else {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	if ((data[start] & (1 << (3))/*8*/) == 0) {
		fs += packedLongLen(data, fs);
	}
	fs += packedIntLen(data, fs);
	fo = fs;

	assert fo < end;
	oldlen = packedIntLen(data, fo);
}

// Storing -1 sets the flag again. Example: a code stored in two bytes is removed by shrinking two
// bytes at fo.
if (value == -1) {
	data[start] |= (1 << (2))/*4*/;
	if (oldlen != 0) {
		shrinkObject(data, slot, fo, oldlen);
	}
} else {
	// fo is 0 only when the field was absent; its insertion point is where the loader would look
	// for it.
	if (fo == 0) {
		int fs = start;
		fs += 2;
		fs += packedLongLen(data, fs);
		if ((data[start] & (1 << (3))/*8*/) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedIntLen(data, fs);
		fo = fs;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
		shrinkObject(data, slot, fo, oldlen-len);
	} else if (len > oldlen) {
		if (enlarge(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			if (end <= start)
				throw new MinetraException(
					104,
					getClass().getName()
					+ "(" + getPageid()
					+ ", " + getSlot()+ ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
				} else {
					refps = getForwardedOid();
				}
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readSlotOffset(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readSlotOffset(data, offset);
				end = Page.readSlotOffset(data, offset-2);
				assert end > start;
			}
			fo = start+relative;
		}
	}
	packInt(data, fo, value);
}
	}

	/**
	 * Public write path for the namespace URI code, checked for write authority.
	 */
	@Override
	public void setNameBaseNamespaceURICode(int value) {
checkWriteAuthority();
storeNameBaseNamespaceURICode(value);
	}

	@Override
	void storeNameBaseNamespaceURICodeRaw(int value) {
storeNameBaseNamespaceURICode(value);
	}

	//-----------------------------------------------------------------------

	private int loadNameBasePrefixCode() {
// Loads the prefix code: -1 when bit 1 of byte 0 is set, otherwise the packed int after the
// postfix code and any namespace URI code.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

// Tested before any skipping, so an absent prefix costs no scan of the earlier fields.
if ((data[start] & (1 << (1))/*2*/) != 0) {
	return -1;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
fs += packedIntLen(data, fs);
if ((data[start] & (1 << (2))/*4*/) == 0) {
	fs += packedIntLen(data, fs);
}

assert fs < end;
return unpackInt(data, fs);
	}

	/**
	 * Public read path for the prefix code, checked for read authority.
	 */
	@Override
	public int getNameBasePrefixCode() {
checkReadAuthority();
return loadNameBasePrefixCode();
	}

	@Override
	int loadNameBasePrefixCodeRaw() {
return loadNameBasePrefixCode();
	}

	/**
	 * Rewrites the prefix code using bit 1 of byte 0 as its absence flag, with the same clear,
	 * insert, resize and re-find steps as the namespace URI code.
	 */
	private void storeNameBasePrefixCode(int value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
// A previously absent prefix gets oldlen 0, so any non-negative value is inserted with enlarge.
if ((data[start] & (1 << (1))/*2*/) != 0) {
	data[start] &= ~(1 << (1))/*2*/;
} else {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	if ((data[start] & (1 << (3))/*8*/) == 0) {
		fs += packedLongLen(data, fs);
	}
	fs += packedIntLen(data, fs);
	if ((data[start] & (1 << (2))/*4*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	fo = fs;

	assert fo < end;
	oldlen = packedIntLen(data, fo);
}

// -1 removes the bytes and restores the absence bit; the write at fo is then skipped.
if (value == -1) {
	data[start] |= (1 << (1))/*2*/;
	if (oldlen != 0) {
		shrinkObject(data, slot, fo, oldlen);
	}
} else {
	if (fo == 0) {
		int fs = start;
		fs += 2;
		fs += packedLongLen(data, fs);
		if ((data[start] & (1 << (3))/*8*/) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedIntLen(data, fs);
		if ((data[start] & (1 << (2))/*4*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		fo = fs;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
		shrinkObject(data, slot, fo, oldlen-len);
	} else if (len > oldlen) {
		if (enlarge(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			if (end <= start)
				throw new MinetraException(
					104,
					getClass().getName()
					+ "(" + getPageid()
					+ ", " + getSlot()+ ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
				} else {
					refps = getForwardedOid();
				}
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readSlotOffset(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readSlotOffset(data, offset);
				end = Page.readSlotOffset(data, offset-2);
				assert end > start;
			}
			fo = start+relative;
		}
	}
	packInt(data, fo, value);
}
	}

	/**
	 * Public write path for the prefix code, checked for write authority.
	 */
	@Override
	public void setNameBasePrefixCode(int value) {
checkWriteAuthority();
storeNameBasePrefixCode(value);
	}

	@Override
	void storeNameBasePrefixCodeRaw(int value) {
storeNameBasePrefixCode(value);
	}

	//-----------------------------------------------------------------------

	private int loadPrimitiveTypeNameCode() {
// Loads the primitive type name code. Its absence flag is in byte 1 (0x80), while the earlier
// fields' flags are in byte 0.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

// Unlike the name codes, this flag is tested at start+1.
if ((data[start+1] & (1 << (7))/*0x80*/) != 0) {
	return -1;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
fs += packedIntLen(data, fs);
if ((data[start] & (1 << (2))/*4*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start] & (1 << (1))/*2*/) == 0) {
	fs += packedIntLen(data, fs);
}

assert fs < end;
return unpackInt(data, fs);
	}

	/**
	 * Package-level read path, checked for read authority.
	 */
	@Override
	int getPrimitiveTypeNameCode() {
checkReadAuthority();
return loadPrimitiveTypeNameCode();
	}

	/**
	 * Rewrites the primitive type name code, using bit 7 of byte 1 as its absence flag; -1 removes
	 * the field.
	 */
	private void storePrimitiveTypeNameCode(int value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
// Clearing bit 7 of byte 1 leaves the attribute type nibble and the other byte 1 flags untouched.
if ((data[start+1] & (1 << (7))/*0x80*/) != 0) {
	data[start+1] &= ~(1 << (7))/*0x80*/;
} else {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	if ((data[start] & (1 << (3))/*8*/) == 0) {
		fs += packedLongLen(data, fs);
	}
	fs += packedIntLen(data, fs);
	if ((data[start] & (1 << (2))/*4*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	if ((data[start] & (1 << (1))/*2*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	fo = fs;

	assert fo < end;
	oldlen = packedIntLen(data, fo);
}

if (value == -1) {
	data[start+1] |= (1 << (7))/*0x80*/;
	if (oldlen != 0) {
		shrinkObject(data, slot, fo, oldlen);
	}
} else {
	if (fo == 0) {
		int fs = start;
		fs += 2;
		fs += packedLongLen(data, fs);
		if ((data[start] & (1 << (3))/*8*/) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedIntLen(data, fs);
		if ((data[start] & (1 << (2))/*4*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		if ((data[start] & (1 << (1))/*2*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		fo = fs;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
		shrinkObject(data, slot, fo, oldlen-len);
	} else if (len > oldlen) {
		if (enlarge(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			if (end <= start)
				throw new MinetraException(
					104,
					getClass().getName()
					+ "(" + getPageid()
					+ ", " + getSlot()+ ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
				} else {
					refps = getForwardedOid();
				}
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readSlotOffset(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readSlotOffset(data, offset);
				end = Page.readSlotOffset(data, offset-2);
				assert end > start;
			}
			fo = start+relative;
		}
	}
	packInt(data, fo, value);
}
	}

	/**
	 * Write path for the primitive type name code, checked for write authority.
	 */
	@Override
	void setPrimitiveTypeNameCode(int value) {
checkWriteAuthority();
storePrimitiveTypeNameCode(value);
	}

	/**
	 * Unchecked store used only by deserialization.
	 */
	private void storePrimitiveTypeNameCodeRaw(int value) {
storePrimitiveTypeNameCode(value);
	}

	//-----------------------------------------------------------------------

	private int loadTypeNameCode() {
// Loads the type name code, which follows every earlier field and is -1 when 0x40 of byte 1 is
// set.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

// Bit 6 of byte 1, set at creation when the code was -1.
if ((data[start+1] & (1 << (6))/*0x40*/) != 0) {
	return -1;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
fs += packedIntLen(data, fs);
if ((data[start] & (1 << (2))/*4*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start] & (1 << (1))/*2*/) == 0) {
	fs += packedIntLen(data, fs);
}
// The primitive type code is skipped only when its 0x80 flag says it is stored.
if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
	fs += packedIntLen(data, fs);
}

assert fs < end;
return unpackInt(data, fs);
	}

	/**
	 * Read path for the type name code, checked for read authority.
	 */
	@Override
	int getTypeNameCode() {
checkReadAuthority();
return loadTypeNameCode();
	}

	@Override
	int loadTypeNameCodeRaw() {
return loadTypeNameCode();
	}

	/**
	 * Rewrites the type name code, using bit 6 of byte 1 as its absence flag; -1 removes the
	 * field.
	 */
	private void storeTypeNameCode(int value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
if ((data[start+1] & (1 << (6))/*0x40*/) != 0) {
	data[start+1] &= ~(1 << (6))/*0x40*/;
} else {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	if ((data[start] & (1 << (3))/*8*/) == 0) {
		fs += packedLongLen(data, fs);
	}
	fs += packedIntLen(data, fs);
	if ((data[start] & (1 << (2))/*4*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	if ((data[start] & (1 << (1))/*2*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	fo = fs;

	assert fo < end;
	oldlen = packedIntLen(data, fo);
}

// The sentinel sets the flag and shrinks away all old bytes; oldlen 0 means the field had no bytes
// and nothing moves.
if (value == -1) {
	data[start+1] |= (1 << (6))/*0x40*/;
	if (oldlen != 0) {
		shrinkObject(data, slot, fo, oldlen);
	}
} else {
	if (fo == 0) {
		int fs = start;
		fs += 2;
		fs += packedLongLen(data, fs);
		if ((data[start] & (1 << (3))/*8*/) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedIntLen(data, fs);
		if ((data[start] & (1 << (2))/*4*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		if ((data[start] & (1 << (1))/*2*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		fo = fs;
	}
	int len = packedIntLen(value );
	if (len < oldlen) {
		shrinkObject(data, slot, fo, oldlen-len);
	} else if (len > oldlen) {
		if (enlarge(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			if (end <= start)
				throw new MinetraException(
					104,
					getClass().getName()
					+ "(" + getPageid()
					+ ", " + getSlot()+ ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
				} else {
					refps = getForwardedOid();
				}
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readSlotOffset(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readSlotOffset(data, offset);
				end = Page.readSlotOffset(data, offset-2);
				assert end > start;
			}
			fo = start+relative;
		}
	}
	packInt(data, fo, value);
}
	}

	/**
	 * Write path for the type name code, checked for write authority.
	 */
	@Override
	void setTypeNameCode(int value) {
checkWriteAuthority();
storeTypeNameCode(value);
	}

	@Override
	void storeTypeNameCodeRaw(int value) {
storeTypeNameCode(value);
	}

	//-----------------------------------------------------------------------

	private int loadPsviValue() {
// Loads the psvi value, the last packed field before the attribute value. Its absence flag is 0x20
// of byte 1.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

// Here absence is reported as 0, not -1, matching storePsviValue, which treats 0 as the value to
// remove.
if ((data[start+1] & (1 << (5))/*0x20*/) != 0) {
	return 0;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
fs += packedIntLen(data, fs);
if ((data[start] & (1 << (2))/*4*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start] & (1 << (1))/*2*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (6))/*0x40*/) == 0) {
	fs += packedIntLen(data, fs);
}

assert fs < end;
return unpackInt(data, fs);
	}

	/**
	 * Read path for the psvi value, checked for read authority.
	 */
	@Override
	int getPsviValue() {
checkReadAuthority();
return loadPsviValue();
	}

	/**
	 * Rewrites the psvi value. A value of 0 clears the field and sets 0x20 in byte 1, so a stored
	 * psvi value is never 0, while -1 is stored as an ordinary number.
	 */
	private void storePsviValue(int value) {
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int oldlen=0;
int fo = 0;
if ((data[start+1] & (1 << (5))/*0x20*/) != 0) {
	data[start+1] &= ~(1 << (5))/*0x20*/;
} else {
	int fs = start;
	fs += 2;
	fs += packedLongLen(data, fs);
	if ((data[start] & (1 << (3))/*8*/) == 0) {
		fs += packedLongLen(data, fs);
	}
	fs += packedIntLen(data, fs);
	if ((data[start] & (1 << (2))/*4*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	if ((data[start] & (1 << (1))/*2*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	if ((data[start+1] & (1 << (6))/*0x40*/) == 0) {
		fs += packedIntLen(data, fs);
	}
	fo = fs;

	assert fo < end;
	oldlen = packedIntLen(data, fo);
}

// Example: a psvi value of 0 written over a stored 7 shrinks the record by 7's packed length and
// sets the flag.
if (value == 0) {
	data[start+1] |= (1 << (5))/*0x20*/;
	if (oldlen != 0) {
		shrinkObject(data, slot, fo, oldlen);
	}
} else {
	if (fo == 0) {
		int fs = start;
		fs += 2;
		fs += packedLongLen(data, fs);
		if ((data[start] & (1 << (3))/*8*/) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedIntLen(data, fs);
		if ((data[start] & (1 << (2))/*4*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		if ((data[start] & (1 << (1))/*2*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		if ((data[start+1] & (1 << (6))/*0x40*/) == 0) {
			fs += packedIntLen(data, fs);
		}
		fo = fs;
	}
	int len = packedIntLen(value);
	if (len < oldlen) {
		shrinkObject(data, slot, fo, oldlen-len);
	} else if (len > oldlen) {
		if (enlarge(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			if (end <= start)
				throw new MinetraException(
					104,
					getClass().getName()
					+ "(" + getPageid()
					+ ", " + getSlot()+ ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
				} else {
					refps = getForwardedOid();
				}
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readSlotOffset(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readSlotOffset(data, offset);
				end = Page.readSlotOffset(data, offset-2);
				assert end > start;
			}
			fo = start+relative;
		}
	}
	packInt(data, fo, value);
}
	}

	/**
	 * Write path for the psvi value, checked for write authority.
	 */
	@Override
	void setPsviValue(int value) {
checkWriteAuthority();
storePsviValue(value);
	}

	/**
	 * Unchecked store used only by deserialization.
	 */
	private void storePsviValueRaw(int value) {
storePsviValue(value);
	}

	//-----------------------------------------------------------------------

	private String readStringAt(int index) {
// Returns one string of the attribute value by index. The value area runs from just after the psvi
// value to the slot end, and every earlier field is skipped according to its flag.
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
fs += packedIntLen(data, fs);
if ((data[start] & (1 << (2))/*4*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start] & (1 << (1))/*2*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (6))/*0x40*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (5))/*0x20*/) == 0) {
	fs += packedIntLen(data, fs);
}

// A zero first byte in a non-empty value area marks the 8-byte big string id. The string is then
// read from the separately stored list, not from this page.
if (data[fs] == 0 && end > fs) {
	assert end - fs == 8;
	long pageid = getBigStringId(data, fs);
	return unpackBigStringListPart(getSession(), pageid, index);
}
// Inline values are decoded between fs and end, selecting the string at index.
return Page.readStringFromBytes(data, fs, end, index);
	}

	/**
	 * Public read path for a value string, checked for read authority.
	 */
	String getStringAt(int index) {
checkReadAuthority();
return readStringAt(index);
	}

	/**
	 * Replaces the whole attribute value. Any old big string list is deleted first, the value area
	 * is resized to the new inline length or to 8 bytes, and then the strings or the new id are
	 * written.
	 */
	private void storeAttrValue(String[] values) {
checkInterrupt();
Page slotpage = getPage();
byte[] data = slotpage.getDataReadWrite();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadWrite();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;
fs += 2;
fs += packedLongLen(data, fs);
if ((data[start] & (1 << (3))/*8*/) == 0) {
	fs += packedLongLen(data, fs);
}
fs += packedIntLen(data, fs);
if ((data[start] & (1 << (2))/*4*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start] & (1 << (1))/*2*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (7))/*0x80*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (6))/*0x40*/) == 0) {
	fs += packedIntLen(data, fs);
}
if ((data[start+1] & (1 << (5))/*0x20*/) == 0) {
	fs += packedIntLen(data, fs);
}

// old value
int oldlen = end - fs;
// The old big string list is deleted before the record is resized, while the id is still readable
// at fs.
if (data[fs] == 0 && oldlen > 0) {
	assert oldlen == 8 : oldlen;
	long pageid = getBigStringId(data, fs);
	deleteBigString(getSession(), getOwnerId(), pageid);
}

// Uses the same half-page limit as createAttr, so a value moves between inline and external
// storage as its length crosses that limit.
int len = Page.encodedLength(values );
boolean bigString =  len > getPageSize()/2 ;
if (bigString) {
	len = 8;
}
// oldlen here is the whole value area, because the value runs to the slot end rather than having a
// packed length.
if (len < oldlen) {
	shrinkObject(data, slot, fs, oldlen-len);
} else if (len > oldlen) {
	if (enlarge(data, slot, fs, len-oldlen)) {
		int relative = fs - start;
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readSlotOffset(data, offset);
		end = Page.readSlotOffset(data, offset-2);
		if (end <= start)
			throw new MinetraException(
				104,
				getClass().getName()
				+ "(" + getPageid()
				+ ", " + getSlot()+ ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readSlotOffset(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readSlotOffset(data, offset);
			end = Page.readSlotOffset(data, offset-2);
			assert end > start;
		}
		fs = start+relative;
	}
}

// packBigStringList can modify page contents, so the array is fetched again from slotpage before
// the id is written.
if (bigString) {
	long stringId = packBigStringList(getSession(), getOwnerId(), values );
	data = slotpage.getDataReadWrite();
	setBigStringId(data, fs, stringId);
} else {
	Page.writeStringArray(data, fs, values);
}
	}

	/**
	 * Public write path for the value, checked for write authority.
	 */
	void setAttrValue(String[] values) {
checkWriteAuthority();
storeAttrValue(values);
	}

	/**
	 * Unchecked value store used only by deserialization.
	 */
	private void setAttrValueRaw(String[] values) {
storeAttrValue(values);
	}

	//-----------------------------------------------------------------------


	public DomAttr cloneAttr(Session session) {
		// Produces the attribute object for a new session. The current page is flushed for
		// cloning, then the page named by getCloneSourceId is loaded in the given session and
		// wrapped at the same slot number.
		Page origPage = getPage();

		origPage.flushForClone();

		Page clonePage = session.getPage(origPage.getCloneSourceId());
		return new DomAttr(clonePage, getSlot());
	}

	//-----------------------------------------------------------------------

	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
// Writes the record's fields to the stream. The two flag bytes are written here, the owner
// reference is skipped, and the remaining work is pushed as steps onto the returned stack.
Page slotpage = getPage();
byte[] data = slotpage.getDataReadOnly();
int slot = getSlot();
int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
int end = Page.readSlotOffset(data, offset-2);

if (end <= start)
	throw new MinetraException(
		104,
		getClass().getName()
		+ "(" + getPageid()
		+ ", " + getSlot()+ ")");
if (data[start] <= -127) {
	long refps;
	if (data[start] == -128) {
		refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	} else {
		refps = getForwardedOid();
	}
	slotpage = getPageFromPS(refps);
	data = slotpage.getDataReadOnly();
	slot = getSlotFromPS(refps);
	assert slot < Page.readSlotOffset(data, 27) : slot;
	offset = getOffset(data, slot);
	start = Page.readSlotOffset(data, offset);
	end = Page.readSlotOffset(data, offset-2);
	assert end > start;
}

int fs = start;

// The flag bytes go out unchanged, so the reader can tell from them which optional fields follow.
int byte0 = data[fs];
serializer.writeByte((byte) byte0);
fs++;

int byte1 = data[fs];
serializer.writeByte((byte) byte1);
fs++;

// The owner reference is read only to step past it; it is not written to the stream.
long d = unpackLong(data, fs);
fs += packedLongLen(d);

// When a secondary reference exists, its target attribute is resolved and an object step for it is
// pushed above the frame that writes this record's remaining fields.
if ((data[start] & (1 << (3))/*8*/) == 0) {
	long d1 = unpackLong(data, fs);
fs += packedLongLen(d1);
	long diff = getRelDiff(d1);
	long id = getPageAndSlot() + diff;
	Page idpage = getPageFromPS(id);
	int idslot = getSlotFromPS(id);
	DomAttr valueRef = DomAttr.wrapPageSlot(idpage,idslot);
	// The frame records start, end and the cursor after the references, so it can continue from
	// that point later.
	stack = new SerializeFrame(slotpage, start, end, fs, stack);
	stack = new SerializeObjectStep(valueRef, stack);
} else {
	stack = new SerializeFrame(slotpage, start, end, fs, stack);
}
return stack;
	}

	/**
	 * Stack step that writes the postfix code, each present optional packed field, the attribute
	 * value and then the post-processing for this attribute.
	 */
	private class SerializeFrame extends SlotPageStep {
		SerializeFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
			super(slotPage, start, end, fs, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {

		// The page bytes are taken when the step runs, using the offsets captured in
		// serializeFields; freeSpace serves as the read cursor.
		byte[] data = slotPage.getDataReadOnly();

		assert freeSpace < end;
// Packed fields are copied byte for byte at their stored length, not decoded and re-encoded.
int len = packedIntLen(data, freeSpace);
serializer.writeBytes(data, freeSpace, len);
freeSpace += len;

// The same absence flags that the loaders check decide which packed fields exist and are copied.
if((data[start] & (1 << (2))/*4*/) == 0) {
assert freeSpace < end;
len = packedIntLen(data, freeSpace);
serializer.writeBytes(data, freeSpace, len);
freeSpace += len;
}

if((data[start] & (1 << (1))/*2*/) == 0) {
assert freeSpace < end;
len = packedIntLen(data, freeSpace);
serializer.writeBytes(data, freeSpace, len);
freeSpace += len;
}

if((data[start+1] & (1 << (7))/*0x80*/) == 0) {
assert freeSpace < end;
len = packedIntLen(data, freeSpace);
serializer.writeBytes(data, freeSpace, len);
freeSpace += len;
}

if((data[start+1] & (1 << (6))/*0x40*/) == 0) {
assert freeSpace < end;
len = packedIntLen(data, freeSpace);
serializer.writeBytes(data, freeSpace, len);
freeSpace += len;
}

if((data[start+1] & (1 << (5))/*0x20*/) == 0) {
assert freeSpace < end;
len = packedIntLen(data, freeSpace);
serializer.writeBytes(data, freeSpace, len);
freeSpace += len;
}

// serialize string(s)
len = end - freeSpace;
// A big value is streamed from its external string list; an inline value is copied as its raw byte
// range.
if(data[freeSpace] == 0 && len > 0) {
assert len == 8 : len;
long pageid = getBigStringId(data, freeSpace);
serializeBigStringList(PagedAttr.this.getSession(), serializer, pageid);
} else {
serializer.writeByteArray(data, freeSpace, len);
}
freeSpace += len;

// Post-processing runs after every field of this record has been written.
PagedAttr.this.serializePostProcess(serializer);

return stack;
		}
	}

	//-----------------------------------------------------------------------

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
throws IOException {
// This evaluates to 2, the two flag bytes that serializeFields writes first.
int numflags = (0+1+1) / 8 + 2;
byte[] flags = new byte[numflags];

for (int i = 0; i < numflags; i++) {
	flags[i] = deserializer.readByte();
}

Session session = deserializer.getSession();
// Sizes the new record at one byte per stored reference or packed field, with nothing for the
// value. The store methods called later grow each field to its real length. Example: with every
// optional flag set the size is 2 + 1 + 1 = 4 bytes.
int len = 2;
len ++;
if ((flags[0] & (1 << (3))/*8*/) == 0) {
	len ++;
}
len ++;
if ((flags[0] & (1 << (2))/*4*/) == 0) {
	len ++;
}
if ((flags[0] & (1 << (1))/*2*/) == 0) {
	len ++;
}
if ((flags[1] & (1 << (7))/*0x80*/) == 0) {
	len ++;
}
if ((flags[1] & (1 << (6))/*0x40*/) == 0) {
	len ++;
}
if ((flags[1] & (1 << (5))/*0x20*/) == 0) {
	len ++;
}
// The new record is allocated next to the current owner on the deserializer's stack.
StoredObject owner = deserializer.peekOwner();
long ps = allocateObject(session, owner.getPageid(), len);
Page page = getPageFromPS(session, ps);
int slot = getSlotFromPS(ps);
byte[] data = page.getDataReadWrite();

int offset = getOffset(data, slot);
int start = Page.readSlotOffset(data, offset);
// The flags are copied first, because every store method later uses them to find its field's
// position.
for (int i = 0; i < numflags; i++) {
	data[start + i] = flags[i];
}
// Binds this object to the new slot, so the raw store calls in the frame write into it.
setPageAndSlot(page, slot);

// A clear bit 3 means the stream carries a type byte for the secondary attribute.
if ((flags[0] & (1 << (3))/*8*/) == 0) {
	int type = deserializer.readByte();
	// A type byte of -128 pushes no object step, and the frame gets no reference to set.
	if (type == -128) {
		stack = new DeserializeFrame(null, flags, stack);
	} else {
// The placeholder attribute is pushed below its object step, so the object step runs before the
// frame that links it.
DomAttr valueRef  = DomAttr.wrapPageSlotTyped(null, 0, type);
stack = new DeserializeFrame(valueRef, flags, stack);
stack = new DeserializeObjectStep(valueRef, stack);
	}
} else {
	stack = new DeserializeFrame(null, flags, stack);
}
return stack;
	}

	/**
	 * Stack step that finishes the record after any secondary attribute has been read. It stores
	 * the reference, then reads the packed fields and the value in the order SerializeFrame wrote
	 * them.
	 */
	private class DeserializeFrame extends DeserializeStep{
		private final DomAttr valueRef;
		private final byte[] flags;

		DeserializeFrame(DomAttr value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.valueRef = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
			throws IOException {
// Stores the secondary reference first because it comes before the postfix code in the record, so
// later fields are placed after it.
if (valueRef != null) {
	setSecondaryRefRaw(valueRef );
}
// The postfix code is always read; each optional int below is read only when its flag shows that
// it was written.
int value = deserializer.readInt();
storeNameBasePostfixCodeRaw(value);
if ((flags[0] & (1 << (2))/*4*/) == 0) {
	value = deserializer.readInt();
	storeNameBaseNamespaceURICodeRaw(value);
}
if ((flags[0] & (1 << (1))/*2*/) == 0) {
	value = deserializer.readInt();
	storeNameBasePrefixCodeRaw(value);
}
if ((flags[1] & (1 << (7))/*0x80*/) == 0) {
	value = deserializer.readInt();
	storePrimitiveTypeNameCodeRaw(value);
}
if ((flags[1] & (1 << (6))/*0x40*/) == 0) {
	value = deserializer.readInt();
	storeTypeNameCodeRaw(value);
}
if ((flags[1] & (1 << (5))/*0x20*/) == 0) {
	value = deserializer.readInt();
	storePsviValueRaw(value);
}
// The value is stored last, filling the value area at the end of the record, then post-processing
// runs.
String[] value1 = deserializer.readStringArray();
setAttrValueRaw(value1);

PagedAttr.this.deserializePostProcess(deserializer);

return stack;
		}
	}

	    // Iterates over all references.
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
         	// Both references are loaded with the unchecked readers, so walking references does
         	// not depend on read authority; either may be null.
         	DomElement elementRef = loadOwnerRefRaw();
		addReference(seen, objectsToProcess, elementRef);
			DomAttr attrRef = loadSecondaryRefRaw();
		addReference(seen, objectsToProcess, attrRef);

     	// References that are not stored as page/slot values are collected by the base class.
     	addNonXodObjectReferences( seen, objectsToProcess);
    }

    /**
     * Cloning into another session goes through cloneAttr.
     */
    @Override
    public StoredObject cloneObjectTo(Session newSession) {
        return cloneAttr(newSession);
    }

}
