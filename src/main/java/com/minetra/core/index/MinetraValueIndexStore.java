/*
 * Reads and writes the fields of one value-index record stored in a slot of a database page. It
 * also creates, clones, serializes, deserializes and walks the references of such records. Each
 * accessor first resolves the slot to its data start and end, following a forward marker when the
 * record has moved. It then walks the packed fields in a fixed order: three flag bytes,
 * NameInternal, Description, two relative object references, OptionsInternal, ElementName,
 * AttributeName, ElementURI, and finally AttributeURI, which runs to the record end. Null string
 * fields take no bytes and are marked by bits in flag byte 1. Public accessors check authority and
 * then call private workers; the Unprotected variants skip that check.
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

/**
 * Adds no fields of its own, so every value lives in the page bytes and each accessor re-reads
 * them on every call.
 */
abstract class MinetraValueIndexStore extends MinetraElementIndex
{
	MinetraValueIndexStore(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Wraps an existing record at the given page and slot without reading or writing any of its
	 * bytes.
	 */
	public static MinetraValueIndex newMinetraValueIndex(Page page, int slot) {
			return new MinetraValueIndex(page, slot);
	}

	public static MinetraValueIndex newMinetraValueIndex(Page page, int slot, int type) {
		return new MinetraValueIndex(page, slot);
	}

	/**
	 * Allocates a new record sized exactly for the given values and writes it in place. A first
	 * pass only computes len and each field's offset from the record start; a second pass writes
	 * the flags and fields at start plus those offsets. A string whose encoded length exceeds a
	 * seventh of the page size is stored elsewhere through packBigString and replaced by an 8-byte
	 * id. For example, with a 4096-byte page the limit is 585, so a 600-byte name costs its length
	 * prefix plus 8 bytes. Description is always created null.
	 */
	public static MinetraValueIndex createMinetraValueIndex(DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal, String ElementName, String AttributeName, String ElementURI, String AttributeURI)
	{
		Session session=owner.getSession();
			// Local variables used in all sections
			byte[] data;
			int offset;
			int start;
			// Compute the length of the object
			int len=3;   // System flags
			// Offsets are counted from the record start, so a present NameInternal always begins
			// right after the three flag bytes.
			int offsetNameInternal=len;
			int lengthNameInternal=0;
			boolean bigNameInternal=false;
			// offsetlengthNameInternal marks where the packed length prefix goes;
			// offsetNameInternal is then moved past that prefix to where the characters or the
			// big-string id go.
			int offsetlengthNameInternal=len;
			if( NameInternal != null )
			{
				lengthNameInternal=Page.encodedLength(NameInternal);
				if( lengthNameInternal>session.getPageSize()/7 )
				{
					bigNameInternal=true;
					// The length becomes 8, the size of a big-string id, so both the prefix and
					// the reserved space describe the id rather than the text.
					lengthNameInternal=8;
				}
				len += packedIntLen(lengthNameInternal);
				offsetNameInternal=len;
				len += lengthNameInternal;
			}
			// Description gets no bytes here because the record always starts with it null; its
			// offset is only recorded.
			int offsetDescription=len;
			// Each of the two object references reserves one byte in the record; the reference
			// getters decode that byte as a packed value in which 0 means null.
			int offsetIndexImpl=len;
			len++;   // IndexImpl object id
			int offsetDomContext=len;
			len++;   // DomContext object id
			int offsetOptionsInternal=len;
			// OptionsInternal is never null, so its packed width is always counted.
			len += packedIntLen(OptionsInternal);
			int offsetElementName=len;
			int lengthElementName=0;
			boolean bigElementName=false;
			int offsetlengthElementName=len;
			if( ElementName != null )
			{
				lengthElementName=Page.encodedLength(ElementName);
				if( lengthElementName>session.getPageSize()/7 )
				{
					bigElementName=true;
					lengthElementName=8;
				}
				len += packedIntLen(lengthElementName);
				offsetElementName=len;
				len += lengthElementName;
			}
			int offsetAttributeName=len;
			int lengthAttributeName=0;
			boolean bigAttributeName=false;
			int offsetlengthAttributeName=len;
			if( AttributeName != null )
			{
				lengthAttributeName=Page.encodedLength(AttributeName);
				if( lengthAttributeName>session.getPageSize()/7 )
				{
					bigAttributeName=true;
					lengthAttributeName=8;
				}
				len += packedIntLen(lengthAttributeName);
				offsetAttributeName=len;
				len += lengthAttributeName;
			}
			int offsetElementURI=len;
			int lengthElementURI=0;
			boolean bigElementURI=false;
			int offsetlengthElementURI=len;
			if( ElementURI != null )
			{
				lengthElementURI=Page.encodedLength(ElementURI);
				if( lengthElementURI>session.getPageSize()/7 )
				{
					bigElementURI=true;
					lengthElementURI=8;
				}
				len += packedIntLen(lengthElementURI);
				offsetElementURI=len;
				len += lengthElementURI;
			}
			// AttributeURI is last and has no length prefix, because its size is implied by the
			// record end; only its content bytes are added to len.
			int offsetAttributeURI=len;
			int lengthAttributeURI=0;
			boolean bigAttributeURI=false;
			if( AttributeURI != null )
			{
				lengthAttributeURI=Page.encodedLength(AttributeURI);
				if( lengthAttributeURI>session.getPageSize()/7 )
				{
					bigAttributeURI=true;
					lengthAttributeURI=8;
				}
				len += lengthAttributeURI;
			}
			// Allocate space for the whole object
			long ps=allocateObject(session, owner.getPageid(), len);
			Page page=getPageFromPS(session, ps);
			int slot=getSlotFromPS(ps);
			data=page.getDataReadWrite();
			offset=getOffset(data, slot);
			// start comes from the slot's offset entry, and every offset computed in the first
			// pass is added to it.
			start=Page.readUnsignedShort(data, offset);
			// Write the system flags and the type
			data[start]=0;
			data[start] |= (Type & 127) << 0;
			data[start+1]=(byte)3;
			data[start+2]=(byte)255;
			// Write optional length of field NameInternal
			if( NameInternal==null )
			{
				data[start + 1] |= (1<<6);
			}
			else
			{
				// Pack string length of field NameInternal
				packInt(data, start+offsetlengthNameInternal, lengthNameInternal);
				// For a big value the prefix already holds 8. Readers tell an id from inline text
				// by a first content byte of 0 combined with a nonzero length.
				if( bigNameInternal )
				{
					long ownerComp=owner.getPageid();
					long owneridComp=packBigString(session, ownerComp, NameInternal);
					// get current page and its data, it may have been reallocated if there is not enough space left.
					data=page.getDataReadWrite();
					setBigStringId(data, start+offsetNameInternal, owneridComp);
				}
				else
				{
					// Inline text goes right after its prefix; the space was sized with
					// Page.encodedLength, so writeString must produce exactly that many bytes.
					Page.writeString(data, start+offsetNameInternal, NameInternal);
				}
			}
			// Field Description starts out null
			data[start+1] |= (1<<7);
			// Write field OptionsInternal
			packInt(data, start + offsetOptionsInternal, OptionsInternal);
			// Write optional length of field ElementName
			if( ElementName==null )
			{
				data[start + 1] |= (1<<5);
			}
			else
			{
				// Pack string length of field ElementName
				packInt(data, start+offsetlengthElementName, lengthElementName);
				if( bigElementName )
				{
					long ownerComp=owner.getPageid();
					long owneridComp=packBigString(session, ownerComp, ElementName);
					// get current page and its data, it may have been reallocated if there is not enough space left.
					data=page.getDataReadWrite();
					setBigStringId(data, start+offsetElementName, owneridComp);
				}
				else
				{
					Page.writeString(data, start+offsetElementName, ElementName);
				}
			}
			// Write optional length of field AttributeName
			if( AttributeName==null )
			{
				data[start + 1] |= (1<<4);
			}
			else
			{
				// Pack string length of field AttributeName
				packInt(data, start+offsetlengthAttributeName, lengthAttributeName);
				if( bigAttributeName )
				{
					long ownerComp=owner.getPageid();
					long owneridComp=packBigString(session, ownerComp, AttributeName);
					// get current page and its data, it may have been reallocated if there is not enough space left.
					data=page.getDataReadWrite();
					setBigStringId(data, start+offsetAttributeName, owneridComp);
				}
				else
				{
					Page.writeString(data, start+offsetAttributeName, AttributeName);
				}
			}
			// Write optional length of field ElementURI
			if( ElementURI==null )
			{
				data[start + 1] |= (1<<3);
			}
			else
			{
				// Pack string length of field ElementURI
				packInt(data, start+offsetlengthElementURI, lengthElementURI);
				if( bigElementURI )
				{
					long ownerComp=owner.getPageid();
					long owneridComp=packBigString(session, ownerComp, ElementURI);
					// get current page and its data, it may have been reallocated if there is not enough space left.
					data=page.getDataReadWrite();
					setBigStringId(data, start+offsetElementURI, owneridComp);
				}
				else
				{
					Page.writeString(data, start+offsetElementURI, ElementURI);
				}
			}
			// Write field AttributeURI, which runs up to the end of the object
			if( AttributeURI==null )
			{
				data[start + 1] |= (1<<2);
			}
			else if( bigAttributeURI )
			{
					long ownerComp=owner.getPageid();
					long owneridComp=packBigString(session, ownerComp, AttributeURI);
					// get current page and its data, it may have been reallocated if there is not enough space left.
					data=page.getDataReadWrite();
					setBigStringId(data, start+offsetAttributeURI, owneridComp);
			}
			else
			{
				Page.writeString(data, start+offsetAttributeURI, AttributeURI);
			}
			// The returned handle refers only to the new page and slot; it holds no copy of the
			// written values.
			return new MinetraValueIndex(page, slot);
	}

	// Getters
	@Override
	DomLibraryChild getOwnerObject()
	{
		// Builds the owner from slot 0 of the page that getOwnerId names.
		long id=getOwnerId();
		Page page=getSession().getPage(id);
		int slot=0;
		return DomLibraryChild.newDomLibraryChild(page, slot);
	}

	/**
	 * Reads NameInternal, the first field, directly after the three flag bytes. Returns null when
	 * bit 6 of flag byte 1 is set. Otherwise it decodes the packed length and the text, or fetches
	 * a big string when the content starts with byte 0 and the length is nonzero.
	 */
	private String getNameInternalPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		// The slot's offset entry gives the record start, and the two bytes before it give the
		// end. An end not past the start means there is no usable record, and the method throws
		// error 104 naming the class, page and slot.
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A first byte of -128 or -127 marks a moved record. For -128, a packed relative distance
		// follows and is added to this object's page-and-slot; for -127, the target comes from
		// getForwardedOid. start and end are then read from the target slot, so every offset below
		// applies to the moved bytes.
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		if( ((data[start + 1] & (1<<6)) != 0) )
		{
			return null;
		}
		int fs=start;
		fs += 3;
		assert(fs<end);
		int stringlength;
		int stringstart;
		int stringend;
		// NameInternal needs no earlier field skipped. The prefix width is recomputed from the
		// decoded length with packedIntLen.
		stringlength=unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		stringstart=fs;
		stringend=stringstart+stringlength;
		assert(fs<=end);
		assert(stringend<=end);
		// An empty string has length 0 and never takes this branch, even though the byte at
		// stringstart then belongs to the next field.
		if( data[stringstart]==(byte)0 && stringlength>0 )
		{
			assert(stringlength==8);
			long id=getBigStringId(data, stringstart);
			return (String)unpackBigString(getSession(), id);
		}
		return Page.decodeString(data, stringstart, stringend);
	}

	@Override
	String getNameInternal()
	{
		checkReadAuthority();
		return getNameInternalPrivate();
	}

	private String getNameInternalUnprotected()
	{
		return getNameInternalPrivate();
	}

	// Setters
	private void setNameInternalPrivate(String value)
	{
		// Replaces NameInternal in place. The record grows or shrinks by the size difference at
		// the field offset, so every later field shifts with it and stays reachable through the
		// length prefixes.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// The record may have been forwarded to another slot. In that case slotpage, data, slot
		// and start are all switched to the target, so that shrinkObject and enlarge below act on
		// the slot that actually holds the bytes.
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current length of the string
		int oldlen=0;
		// fo stays 0 while the field was null; the later fo==0 test uses that to decide that the
		// offset still has to be computed.
		int fo=0;
		int stringlengthlength;
		int stringstart;
		long wasBigString=0;
		// Clearing the null bit here leaves oldlen at 0, so whatever is written next is a pure
		// insertion of prefix plus content.
		if( (data[start + 1] & (1<<6)) != 0 )
		{
			data[start + 1] &= ~(1<<6);
		}
		else
		{
			int fs=start;
			fs += 3;
			fo=fs;
			assert(fo<end);
			int stringlength;
			stringlength=unpackInt(data, fo);
			stringlengthlength=packedIntLen(stringlength);
			stringstart=fo+stringlengthlength;
			// oldlen covers the prefix and the content together. For example, a 5-byte inline name
			// behind a 1-byte prefix gives 6.
			oldlen=stringlengthlength+stringlength;
			assert(stringlength>=0);
			assert(stringstart<=end);
			// Keeps an existing big-string id so that it can be reused, or released if the new
			// value is inline or null.
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				wasBigString=getBigStringId(data, stringstart);
			}
		}
		// Calculate the new length
		if( value==null )
		{
			// Setting null removes the whole field, prefix included, and releases any big string;
			// from then on the null bit alone stands for the value.
			data[start + 1] |= (1<<6);
			if( oldlen != 0 )
			{
				shrinkObject(data, slot, fo, oldlen);
			}
			if( wasBigString!=0 )
			{
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		else
		{
			// If the offset of the string is not yet known (was previously null string)
			// then the address of the string is calculated.
			if( fo==0 )
			{
				int fs=start;
				fs += 3;
				fo=fs;
			}
			// The new size is the encoded length, or 8 for a big-string id, plus the packed prefix
			// width. For example, an old inline value of 10 bytes with a 1-byte prefix (oldlen 11)
			// replaced by a big string gives len 9, so the record shrinks by 2 at fo.
			int len=Page.encodedLength(value);
			boolean bigString=false;
			if( len>getPageSize()/7 )
			{
				bigString=true;
				len=8;
			}
			int stringlength=len;
			stringlengthlength=packedIntLen(stringlength);
			len += stringlengthlength;
			if( len<oldlen )
			{
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if( len>oldlen )
			{
				// enlarge returns true when it had to move the record. The start is then
				// re-resolved, including a possible forward, and fo is rebuilt from its saved
				// distance to the old start.
				if( enlarge(data, slot, fo, len-oldlen) )
				{   // Compute address from relative offset after a reallocation
					// save relative offset
					// update all pointers
					int relative=fo - start;
					slotpage=getPage();
					data=slotpage.getDataReadWrite();
					slot=getSlot();
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					if( end<=start )
					{
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if( data[start] <= -127 )
					{
						long refps;
						if( data[start] == -128 )
						{
							long rel=unpackLong(data, start+1);
							refps=getPageAndSlot() + getRelDiff(rel);
						}
						else
						{
							refps=getForwardedOid();
						}
						slotpage=getPageFromPS(refps);
						data=slotpage.getDataReadWrite();
						slot=getSlotFromPS(refps);
						assert(slot<Page.readUnsignedShort(data, 27)) : slot;
						offset=getOffset(data, slot);
						start=Page.readUnsignedShort(data, offset);
						end=Page.readUnsignedShort(data, offset-2);
						assert(end>start);
					}
					fo=start+relative;
				}
			}
			stringstart=fo;
			// The prefix is written at fo and the content directly after it, in the space just
			// sized by the shrink or enlarge step.
			packInt(data, stringstart, stringlength);
			stringstart += stringlengthlength;
			if( bigString )
			{
				// An existing big string is refreshed through repackBigString, and the id bytes
				// already in the record are left unchanged.
				if( wasBigString!=0 )
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				}
				else
				{
					long ownerComp=getOwnerId();
					long owneridComp=packBigString(getSession(), ownerComp, value);
					data=slotpage.getDataReadWrite();
					setBigStringId(data, stringstart, owneridComp);
				}
			}
			else
			{
				// When a big value becomes inline, the old big string is released before the text
				// is written over the former id bytes.
				if( wasBigString!=0 )
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// Cached data pointer data may be invalidated now, reacquire.
					data=slotpage.getDataReadWrite();
				}
				Page.writeString(data, stringstart, value);
			}
		}
	}

	@Override
	void setNameInternal(String value)
	{
		checkWriteAuthority();
		setNameInternalPrivate(value);
	}

	/**
	 * Bypasses the write-authority check; deserializeFields uses it to fill a record it has just
	 * allocated.
	 */
	private void setNameInternalUnprotected(String value)
	{
		setNameInternalPrivate(value);
	}

	/**
	 * Reads Description, the second field. It skips NameInternal's prefix and content when
	 * present, then decodes the same way as the NameInternal getter; bit 7 of flag byte 1 marks
	 * Description null.
	 */
	private String getDescriptionPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		if( ((data[start + 1] & (1<<7)) != 0) )
		{
			return null;
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			// The skip adds the prefix width as stored, from packedIntLen(data, fs), to the
			// content length. For example, a 20-byte name with a 1-byte prefix moves fs from
			// start+3 to start+24.
			fs += packedIntLen(data, fs)+matchlen;
		}
		assert(fs<end);
		int stringlength;
		int stringstart;
		int stringend;
		stringlength=unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		stringstart=fs;
		stringend=stringstart+stringlength;
		assert(fs<=end);
		assert(stringend<=end);
		if( data[stringstart]==(byte)0 && stringlength>0 )
		{
			assert(stringlength==8);
			long id=getBigStringId(data, stringstart);
			return (String)unpackBigString(getSession(), id);
		}
		return Page.decodeString(data, stringstart, stringend);
	}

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

	// Setters
	private void setDescriptionPrivate(String value)
	{
		// Uses the same resize-in-place steps as setNameInternalPrivate, except that the field
		// offset is found by first skipping NameInternal.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current length of the string
		int oldlen=0;
		int fo=0;
		int stringlengthlength;
		int stringstart;
		long wasBigString=0;
		// A record made by createMinetraValueIndex has Description null, so the first set takes
		// this branch and inserts the whole field after NameInternal.
		if( (data[start + 1] & (1<<7)) != 0 )
		{
			data[start + 1] &= ~(1<<7);
		}
		else
		{
			int fs=start;
			fs += 3;
			// If field NameInternal is not null then skip the value
			if( (data[start + 1] & (1<<6)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fo=fs;
			assert(fo<end);
			int stringlength;
			stringlength=unpackInt(data, fo);
			stringlengthlength=packedIntLen(stringlength);
			stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert(stringlength>=0);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				wasBigString=getBigStringId(data, stringstart);
			}
		}
		// Calculate the new length
		if( value==null )
		{
			data[start + 1] |= (1<<7);
			if( oldlen != 0 )
			{
				shrinkObject(data, slot, fo, oldlen);
			}
			if( wasBigString!=0 )
			{
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		else
		{
			// If the offset of the string is not yet known (was previously null string)
			// then the address of the string is calculated.
			if( fo==0 )
			{
				// fo is recomputed here because the null branch above left it 0. NameInternal is
				// the only field that precedes Description.
				int fs=start;
				fs += 3;
				// If field NameInternal is not null then skip the value
				if( (data[start + 1] & (1<<6)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fo=fs;
			}
			int len=Page.encodedLength(value);
			boolean bigString=false;
			if( len>getPageSize()/7 )
			{
				bigString=true;
				len=8;
			}
			int stringlength=len;
			stringlengthlength=packedIntLen(stringlength);
			len += stringlengthlength;
			if( len<oldlen )
			{
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if( len>oldlen )
			{
				// After a move, fo is derived from its distance to start, so the NameInternal skip
				// does not have to run again on the new bytes.
				if( enlarge(data, slot, fo, len-oldlen) )
				{   // Compute address from relative offset after a reallocation
					// save relative offset
					// update all pointers
					int relative=fo - start;
					slotpage=getPage();
					data=slotpage.getDataReadWrite();
					slot=getSlot();
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					if( end<=start )
					{
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if( data[start] <= -127 )
					{
						long refps;
						if( data[start] == -128 )
						{
							long rel=unpackLong(data, start+1);
							refps=getPageAndSlot() + getRelDiff(rel);
						}
						else
						{
							refps=getForwardedOid();
						}
						slotpage=getPageFromPS(refps);
						data=slotpage.getDataReadWrite();
						slot=getSlotFromPS(refps);
						assert(slot<Page.readUnsignedShort(data, 27)) : slot;
						offset=getOffset(data, slot);
						start=Page.readUnsignedShort(data, offset);
						end=Page.readUnsignedShort(data, offset-2);
						assert(end>start);
					}
					fo=start+relative;
				}
			}
			stringstart=fo;
			packInt(data, stringstart, stringlength);
			stringstart += stringlengthlength;
			if( bigString )
			{
				if( wasBigString!=0 )
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				}
				else
				{
					long ownerComp=getOwnerId();
					long owneridComp=packBigString(getSession(), ownerComp, value);
					data=slotpage.getDataReadWrite();
					setBigStringId(data, stringstart, owneridComp);
				}
			}
			else
			{
				if( wasBigString!=0 )
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// Cached data pointer data may be invalidated now, reacquire.
					data=slotpage.getDataReadWrite();
				}
				Page.writeString(data, stringstart, value);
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
	 * Uses lock type 0, the same value that getIndexImpl relies on.
	 */
	private IndexBase getIndexImplPrivate(){return getIndexImplPrivate(0);
	}

	/**
	 * Resolves IndexImpl, which is stored after both leading strings as a packed relative distance
	 * from this object's page-and-slot. A stored 0 means no index. Otherwise getRelDiff turns the
	 * stored value back into a distance; for example, if it yields 3, the target is
	 * getPageAndSlot()+3. The target page's data is requested with lockType before the handle is
	 * built.
	 */
	private IndexBase getIndexImplPrivate(int lockType)
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		assert(fs<end);
		long d;
		d=unpackLong(data, fs);
		// A stored 0 stands for null, which is why setIndexImplPrivate never encodes a zero
		// distance for a real object.
		if( d==0 )
		{
			return null;
		}
		else
		{
			long diff=getRelDiff(d);
			long id=getPageAndSlot()+diff;
			Page idpage=getPageFromPS(id);
			int idslot=getSlotFromPS(id);
			// The returned data is discarded; the call is made only for its effect on the target
			// page under lockType.
			idpage.getDataWithLock(lockType);
			return IndexBase.newIndexBase(idpage, idslot);
		}
	}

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
	 * Same path as getIndexImpl, but with lock type 2 and without the read-authority check.
	 */
	@Override
	IndexBase getIndexImplUpdateLocked() {
		return getIndexImplPrivate(2);
	}

	// Setters
	private void setIndexImplPrivate(IndexBase value)
	{
		// Stores value as getAbsDiff of its distance from this object, or 0 for null, and resizes
		// the packed slot when the new number needs a different width than the stored one.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current packed length of the field
		int oldlen=0;
		int fo=0;
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fo=fs;
		assert(fo<end);
		// oldlen is the width of the packed long as it is stored now, measured from the bytes
		// rather than from a decoded value.
		oldlen=packedLongLen(data, fo);
		long d;
		if( value==null )
		{
			d=0;
		}
		else
		{
			long diff=value.getPageAndSlot()-getPageAndSlot();
			// A zero distance would make a self-reference encode as 0, which readers take for
			// null; the assertion forbids that case.
			assert(diff!=0) : diff;
			d=getAbsDiff(diff);
		}
		int len=packedLongLen(d);
		if( len<oldlen )
		{
			shrinkObject(data, slot, fo, oldlen-len);
		}
		else if( len>oldlen )
		{
			if( enlarge(data, slot, fo, len-oldlen) )
			{   // Compute address from relative offset after a reallocation
				// save relative offset
				// update all pointers
				int relative=fo - start;
				slotpage=getPage();
				data=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(data, slot);
				start=Page.readUnsignedShort(data, offset);
				end=Page.readUnsignedShort(data, offset-2);
				if( end<=start )
				{
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if( data[start] <= -127 )
				{
					long refps;
					if( data[start] == -128 )
					{
						long rel=unpackLong(data, start+1);
						refps=getPageAndSlot() + getRelDiff(rel);
					}
					else
					{
						refps=getForwardedOid();
					}
					slotpage=getPageFromPS(refps);
					data=slotpage.getDataReadWrite();
					slot=getSlotFromPS(refps);
					assert(slot<Page.readUnsignedShort(data, 27)) : slot;
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					assert(end>start);
				}
				fo=start+relative;
			}
		}
		// Written after any resize, so exactly packedLongLen(d) bytes are available at fo.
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
	 * Reads DomContext, the second reference, stored right after IndexImpl. It uses the same rule
	 * that 0 means null, but does not request the target page's data.
	 */
	private DomLibraryChild getDomContextPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// IndexImpl is stepped over by its stored packed width, so any encoded distance is skipped
		// correctly.
		fs += packedLongLen(data, fs);
		assert(fs<end);
		long d;
		d=unpackLong(data, fs);
		if( d==0 )
		{
			return null;
		}
		else
		{
			long diff=getRelDiff(d);
			long id=getPageAndSlot()+diff;
			Page idpage=getPageFromPS(id);
			int idslot=getSlotFromPS(id);
			return DomLibraryChild.newDomLibraryChild(idpage, idslot);
		}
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

	// Setters
	private void setDomContextPrivate(DomLibraryChild value)
	{
		// Mirrors setIndexImplPrivate, one packed long further into the record.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current packed length of the field
		int oldlen=0;
		int fo=0;
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		fo=fs;
		assert(fo<end);
		oldlen=packedLongLen(data, fo);
		long d;
		if( value==null )
		{
			d=0;
		}
		else
		{
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert(diff!=0) : diff;
			d=getAbsDiff(diff);
		}
		int len=packedLongLen(d);
		if( len<oldlen )
		{
			shrinkObject(data, slot, fo, oldlen-len);
		}
		else if( len>oldlen )
		{
			if( enlarge(data, slot, fo, len-oldlen) )
			{   // Compute address from relative offset after a reallocation
				// save relative offset
				// update all pointers
				int relative=fo - start;
				slotpage=getPage();
				data=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(data, slot);
				start=Page.readUnsignedShort(data, offset);
				end=Page.readUnsignedShort(data, offset-2);
				if( end<=start )
				{
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if( data[start] <= -127 )
				{
					long refps;
					if( data[start] == -128 )
					{
						long rel=unpackLong(data, start+1);
						refps=getPageAndSlot() + getRelDiff(rel);
					}
					else
					{
						refps=getForwardedOid();
					}
					slotpage=getPageFromPS(refps);
					data=slotpage.getDataReadWrite();
					slot=getSlotFromPS(refps);
					assert(slot<Page.readUnsignedShort(data, 27)) : slot;
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					assert(end>start);
				}
				fo=start+relative;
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
	 * Reads OptionsInternal, the packed int after both references. It has no null bit and is
	 * present in every record.
	 */
	private int getOptionsInternalPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		// These two skips pass IndexImpl and then DomContext, each by its stored packed width.
		fs += packedLongLen(data, fs);
		assert(fs<end);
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

	// Setters
	private void setOptionsInternalPrivate(int value)
	{
		// Rewrites OptionsInternal in place. If the new value needs one more packed byte than the
		// old one, the record is enlarged by 1 at fo and every later string shifts back by one.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current packed length of the field
		int oldlen=0;
		int fo=0;
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fo=fs;
		assert(fo<end);
		// oldlen is the width stored now and len is the width the new value needs; only their
		// difference is inserted or removed.
		oldlen=packedIntLen(data, fo);
		int len=packedIntLen(value);
		if( len<oldlen )
		{
			shrinkObject(data, slot, fo, oldlen-len);
		}
		else if( len>oldlen )
		{
			if( enlarge(data, slot, fo, len-oldlen) )
			{   // Compute address from relative offset after a reallocation
				// save relative offset
				// update all pointers
				int relative=fo - start;
				slotpage=getPage();
				data=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(data, slot);
				start=Page.readUnsignedShort(data, offset);
				end=Page.readUnsignedShort(data, offset-2);
				if( end<=start )
				{
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if( data[start] <= -127 )
				{
					long refps;
					if( data[start] == -128 )
					{
						long rel=unpackLong(data, start+1);
						refps=getPageAndSlot() + getRelDiff(rel);
					}
					else
					{
						refps=getForwardedOid();
					}
					slotpage=getPageFromPS(refps);
					data=slotpage.getDataReadWrite();
					slot=getSlotFromPS(refps);
					assert(slot<Page.readUnsignedShort(data, 27)) : slot;
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					assert(end>start);
				}
				fo=start+relative;
			}
		}
		packInt(data, fo, value);
	}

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
	 * Reads ElementName, marked null by bit 5. Its offset lies past the optional leading strings
	 * and the fixed block of two packed longs and one packed int.
	 */
	private String getElementNamePrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		// The null test comes before the walk, so a null ElementName costs no field skipping.
		if( ((data[start + 1] & (1<<5)) != 0) )
		{
			return null;
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		assert(fs<end);
		int stringlength;
		int stringstart;
		int stringend;
		stringlength=unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		stringstart=fs;
		stringend=stringstart+stringlength;
		assert(fs<=end);
		assert(stringend<=end);
		if( data[stringstart]==(byte)0 && stringlength>0 )
		{
			assert(stringlength==8);
			long id=getBigStringId(data, stringstart);
			return (String)unpackBigString(getSession(), id);
		}
		return Page.decodeString(data, stringstart, stringend);
	}

	@Override
	public String getElementName()
	{
		checkReadAuthority();
		return getElementNamePrivate();
	}

	private String getElementNameUnprotected()
	{
		return getElementNamePrivate();
	}

	// Setters
	private void setElementNamePrivate(String value)
	{
		// Resizes ElementName in place. Because ElementName, AttributeName and ElementURI all
		// carry length prefixes, shifting them is enough for the later getters to keep finding
		// their fields.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current length of the string
		int oldlen=0;
		int fo=0;
		int stringlengthlength;
		int stringstart;
		long wasBigString=0;
		if( (data[start + 1] & (1<<5)) != 0 )
		{
			data[start + 1] &= ~(1<<5);
		}
		else
		{
			int fs=start;
			fs += 3;
			// If field NameInternal is not null then skip the value
			if( (data[start + 1] & (1<<6)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field Description is not null then skip the value
			if( (data[start + 1] & (1<<7)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			fo=fs;
			assert(fo<end);
			int stringlength;
			stringlength=unpackInt(data, fo);
			stringlengthlength=packedIntLen(stringlength);
			stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert(stringlength>=0);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				wasBigString=getBigStringId(data, stringstart);
			}
		}
		// Calculate the new length
		if( value==null )
		{
			// Nulling ElementName removes its prefix and bytes, so AttributeName and every later
			// field move back by oldlen.
			data[start + 1] |= (1<<5);
			if( oldlen != 0 )
			{
				shrinkObject(data, slot, fo, oldlen);
			}
			if( wasBigString!=0 )
			{
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		else
		{
			// If the offset of the string is not yet known (was previously null string)
			// then the address of the string is calculated.
			if( fo==0 )
			{
				int fs=start;
				fs += 3;
				// If field NameInternal is not null then skip the value
				if( (data[start + 1] & (1<<6)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field Description is not null then skip the value
				if( (data[start + 1] & (1<<7)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				fo=fs;
			}
			int len=Page.encodedLength(value);
			boolean bigString=false;
			if( len>getPageSize()/7 )
			{
				bigString=true;
				len=8;
			}
			int stringlength=len;
			stringlengthlength=packedIntLen(stringlength);
			len += stringlengthlength;
			if( len<oldlen )
			{
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if( len>oldlen )
			{
				// If the record moved, its start may now be in another slot or page; fo is rebuilt
				// relative to the new start before the prefix is written.
				if( enlarge(data, slot, fo, len-oldlen) )
				{   // Compute address from relative offset after a reallocation
					// save relative offset
					// update all pointers
					int relative=fo - start;
					slotpage=getPage();
					data=slotpage.getDataReadWrite();
					slot=getSlot();
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					if( end<=start )
					{
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if( data[start] <= -127 )
					{
						long refps;
						if( data[start] == -128 )
						{
							long rel=unpackLong(data, start+1);
							refps=getPageAndSlot() + getRelDiff(rel);
						}
						else
						{
							refps=getForwardedOid();
						}
						slotpage=getPageFromPS(refps);
						data=slotpage.getDataReadWrite();
						slot=getSlotFromPS(refps);
						assert(slot<Page.readUnsignedShort(data, 27)) : slot;
						offset=getOffset(data, slot);
						start=Page.readUnsignedShort(data, offset);
						end=Page.readUnsignedShort(data, offset-2);
						assert(end>start);
					}
					fo=start+relative;
				}
			}
			stringstart=fo;
			packInt(data, stringstart, stringlength);
			stringstart += stringlengthlength;
			if( bigString )
			{
				if( wasBigString!=0 )
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				}
				else
				{
					long ownerComp=getOwnerId();
					long owneridComp=packBigString(getSession(), ownerComp, value);
					data=slotpage.getDataReadWrite();
					setBigStringId(data, stringstart, owneridComp);
				}
			}
			else
			{
				if( wasBigString!=0 )
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// Cached data pointer data may be invalidated now, reacquire.
					data=slotpage.getDataReadWrite();
				}
				Page.writeString(data, stringstart, value);
			}
		}
	}

	private void setElementName(String value)
	{
		checkWriteAuthority();
		setElementNamePrivate(value);
	}

	private void setElementNameUnprotected(String value)
	{
		setElementNamePrivate(value);
	}

	/**
	 * Reads AttributeName, marked null by bit 4. The walk also skips ElementName when it is
	 * present.
	 */
	private String getAttributeNamePrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		if( ((data[start + 1] & (1<<4)) != 0) )
		{
			return null;
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		// If field ElementName is not null then skip the value
		if( (data[start + 1] & (1<<5)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		assert(fs<end);
		int stringlength;
		int stringstart;
		int stringend;
		stringlength=unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		stringstart=fs;
		stringend=stringstart+stringlength;
		assert(fs<=end);
		assert(stringend<=end);
		if( data[stringstart]==(byte)0 && stringlength>0 )
		{
			assert(stringlength==8);
			long id=getBigStringId(data, stringstart);
			return (String)unpackBigString(getSession(), id);
		}
		return Page.decodeString(data, stringstart, stringend);
	}

	@Override
	public String getAttributeName()
	{
		checkReadAuthority();
		return getAttributeNamePrivate();
	}

	private String getAttributeNameUnprotected()
	{
		return getAttributeNamePrivate();
	}

	// Setters
	private void setAttributeNamePrivate(String value)
	{
		// Follows the same update sequence as the other prefixed strings, with ElementName added
		// to the fields skipped before fo.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current length of the string
		int oldlen=0;
		int fo=0;
		int stringlengthlength;
		int stringstart;
		long wasBigString=0;
		if( (data[start + 1] & (1<<4)) != 0 )
		{
			data[start + 1] &= ~(1<<4);
		}
		else
		{
			int fs=start;
			fs += 3;
			// If field NameInternal is not null then skip the value
			if( (data[start + 1] & (1<<6)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field Description is not null then skip the value
			if( (data[start + 1] & (1<<7)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			// If field ElementName is not null then skip the value
			if( (data[start + 1] & (1<<5)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fo=fs;
			assert(fo<end);
			int stringlength;
			stringlength=unpackInt(data, fo);
			stringlengthlength=packedIntLen(stringlength);
			stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert(stringlength>=0);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				wasBigString=getBigStringId(data, stringstart);
			}
		}
		// Calculate the new length
		if( value==null )
		{
			// AttributeName's bytes are removed entirely, so ElementURI and AttributeURI slide
			// back and the record end moves with them.
			data[start + 1] |= (1<<4);
			if( oldlen != 0 )
			{
				shrinkObject(data, slot, fo, oldlen);
			}
			if( wasBigString!=0 )
			{
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		else
		{
			// If the offset of the string is not yet known (was previously null string)
			// then the address of the string is calculated.
			if( fo==0 )
			{
				int fs=start;
				fs += 3;
				// If field NameInternal is not null then skip the value
				if( (data[start + 1] & (1<<6)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field Description is not null then skip the value
				if( (data[start + 1] & (1<<7)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				// If field ElementName is not null then skip the value
				if( (data[start + 1] & (1<<5)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fo=fs;
			}
			int len=Page.encodedLength(value);
			boolean bigString=false;
			if( len>getPageSize()/7 )
			{
				bigString=true;
				len=8;
			}
			int stringlength=len;
			stringlengthlength=packedIntLen(stringlength);
			len += stringlengthlength;
			if( len<oldlen )
			{
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if( len>oldlen )
			{
				if( enlarge(data, slot, fo, len-oldlen) )
				{   // Compute address from relative offset after a reallocation
					// save relative offset
					// update all pointers
					int relative=fo - start;
					slotpage=getPage();
					data=slotpage.getDataReadWrite();
					slot=getSlot();
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					if( end<=start )
					{
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if( data[start] <= -127 )
					{
						long refps;
						if( data[start] == -128 )
						{
							long rel=unpackLong(data, start+1);
							refps=getPageAndSlot() + getRelDiff(rel);
						}
						else
						{
							refps=getForwardedOid();
						}
						slotpage=getPageFromPS(refps);
						data=slotpage.getDataReadWrite();
						slot=getSlotFromPS(refps);
						assert(slot<Page.readUnsignedShort(data, 27)) : slot;
						offset=getOffset(data, slot);
						start=Page.readUnsignedShort(data, offset);
						end=Page.readUnsignedShort(data, offset-2);
						assert(end>start);
					}
					fo=start+relative;
				}
			}
			stringstart=fo;
			packInt(data, stringstart, stringlength);
			stringstart += stringlengthlength;
			if( bigString )
			{
				if( wasBigString!=0 )
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				}
				else
				{
					long ownerComp=getOwnerId();
					long owneridComp=packBigString(getSession(), ownerComp, value);
					data=slotpage.getDataReadWrite();
					setBigStringId(data, stringstart, owneridComp);
				}
			}
			else
			{
				if( wasBigString!=0 )
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// Cached data pointer data may be invalidated now, reacquire.
					data=slotpage.getDataReadWrite();
				}
				Page.writeString(data, stringstart, value);
			}
		}
	}

	private void setAttributeName(String value)
	{
		checkWriteAuthority();
		setAttributeNamePrivate(value);
	}

	private void setAttributeNameUnprotected(String value)
	{
		setAttributeNamePrivate(value);
	}

	/**
	 * Reads ElementURI, marked null by bit 3. Every earlier field is skipped, AttributeName
	 * included.
	 */
	private String getElementURIPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		if( ((data[start + 1] & (1<<3)) != 0) )
		{
			return null;
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		// If field ElementName is not null then skip the value
		if( (data[start + 1] & (1<<5)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field AttributeName is not null then skip the value
		if( (data[start + 1] & (1<<4)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		assert(fs<end);
		int stringlength;
		int stringstart;
		int stringend;
		stringlength=unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		stringstart=fs;
		stringend=stringstart+stringlength;
		assert(fs<=end);
		assert(stringend<=end);
		if( data[stringstart]==(byte)0 && stringlength>0 )
		{
			assert(stringlength==8);
			long id=getBigStringId(data, stringstart);
			return (String)unpackBigString(getSession(), id);
		}
		return Page.decodeString(data, stringstart, stringend);
	}

	@Override
	public String getElementURI()
	{
		checkReadAuthority();
		return getElementURIPrivate();
	}

	private String getElementURIUnprotected()
	{
		return getElementURIPrivate();
	}

	// Setters
	private void setElementURIPrivate(String value)
	{
		// Rewrites ElementURI. Its offset needs the longest skip chain among the prefixed strings,
		// which is why a move is handled by keeping fo's distance to start instead of walking
		// again.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current length of the string
		int oldlen=0;
		int fo=0;
		int stringlengthlength;
		int stringstart;
		long wasBigString=0;
		if( (data[start + 1] & (1<<3)) != 0 )
		{
			data[start + 1] &= ~(1<<3);
		}
		else
		{
			int fs=start;
			fs += 3;
			// If field NameInternal is not null then skip the value
			if( (data[start + 1] & (1<<6)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field Description is not null then skip the value
			if( (data[start + 1] & (1<<7)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			// If field ElementName is not null then skip the value
			if( (data[start + 1] & (1<<5)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field AttributeName is not null then skip the value
			if( (data[start + 1] & (1<<4)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fo=fs;
			assert(fo<end);
			int stringlength;
			stringlength=unpackInt(data, fo);
			stringlengthlength=packedIntLen(stringlength);
			stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert(stringlength>=0);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				wasBigString=getBigStringId(data, stringstart);
			}
		}
		// Calculate the new length
		if( value==null )
		{
			// Removing ElementURI's bytes pulls AttributeURI back; since AttributeURI runs to the
			// end, it stays intact when the end moves.
			data[start + 1] |= (1<<3);
			if( oldlen != 0 )
			{
				shrinkObject(data, slot, fo, oldlen);
			}
			if( wasBigString!=0 )
			{
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		else
		{
			// If the offset of the string is not yet known (was previously null string)
			// then the address of the string is calculated.
			if( fo==0 )
			{
				int fs=start;
				fs += 3;
				// If field NameInternal is not null then skip the value
				if( (data[start + 1] & (1<<6)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field Description is not null then skip the value
				if( (data[start + 1] & (1<<7)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				// If field ElementName is not null then skip the value
				if( (data[start + 1] & (1<<5)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field AttributeName is not null then skip the value
				if( (data[start + 1] & (1<<4)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fo=fs;
			}
			int len=Page.encodedLength(value);
			boolean bigString=false;
			if( len>getPageSize()/7 )
			{
				bigString=true;
				len=8;
			}
			int stringlength=len;
			stringlengthlength=packedIntLen(stringlength);
			len += stringlengthlength;
			if( len<oldlen )
			{
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if( len>oldlen )
			{
				if( enlarge(data, slot, fo, len-oldlen) )
				{   // Compute address from relative offset after a reallocation
					// save relative offset
					// update all pointers
					int relative=fo - start;
					slotpage=getPage();
					data=slotpage.getDataReadWrite();
					slot=getSlot();
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					if( end<=start )
					{
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if( data[start] <= -127 )
					{
						long refps;
						if( data[start] == -128 )
						{
							long rel=unpackLong(data, start+1);
							refps=getPageAndSlot() + getRelDiff(rel);
						}
						else
						{
							refps=getForwardedOid();
						}
						slotpage=getPageFromPS(refps);
						data=slotpage.getDataReadWrite();
						slot=getSlotFromPS(refps);
						assert(slot<Page.readUnsignedShort(data, 27)) : slot;
						offset=getOffset(data, slot);
						start=Page.readUnsignedShort(data, offset);
						end=Page.readUnsignedShort(data, offset-2);
						assert(end>start);
					}
					fo=start+relative;
				}
			}
			stringstart=fo;
			packInt(data, stringstart, stringlength);
			stringstart += stringlengthlength;
			if( bigString )
			{
				if( wasBigString!=0 )
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				}
				else
				{
					long ownerComp=getOwnerId();
					long owneridComp=packBigString(getSession(), ownerComp, value);
					data=slotpage.getDataReadWrite();
					setBigStringId(data, stringstart, owneridComp);
				}
			}
			else
			{
				if( wasBigString!=0 )
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// Cached data pointer data may be invalidated now, reacquire.
					data=slotpage.getDataReadWrite();
				}
				Page.writeString(data, stringstart, value);
			}
		}
	}

	private void setElementURI(String value)
	{
		checkWriteAuthority();
		setElementURIPrivate(value);
	}

	private void setElementURIUnprotected(String value)
	{
		setElementURIPrivate(value);
	}

	/**
	 * Reads AttributeURI, the last field, which has no length prefix: its bytes run from the end
	 * of ElementURI to the record end. A span of exactly 8 bytes starting with 0 is read as a
	 * big-string id.
	 */
	private String getAttributeURIPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		if( ((data[start + 1] & (1<<2)) != 0) )
		{
			return null;
		}
		int fs=start;
		fs += 3;
		// If field NameInternal is not null then skip the value
		if( (data[start + 1] & (1<<6)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field Description is not null then skip the value
		if( (data[start + 1] & (1<<7)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		// If field ElementName is not null then skip the value
		if( (data[start + 1] & (1<<5)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field AttributeName is not null then skip the value
		if( (data[start + 1] & (1<<4)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		// If field ElementURI is not null then skip the value
		if( (data[start + 1] & (1<<3)) == 0 )
		{
			int matchlen;
			matchlen=unpackInt(data, fs);
			fs += packedIntLen(data, fs)+matchlen;
		}
		int stringstart;
		int stringend;
		stringstart=fs;
		// The length is end minus start, so a non-null empty value gives stringstart equal to end
		// and decodes as an empty string.
		stringend=end;
		assert(fs<=end);
		assert(stringend<=end);
		if( data[stringstart]==(byte)0 && stringend-stringstart>0 )
		{
			int stringlength;
			stringlength=stringend-stringstart;
			assert(stringlength==8);
			long id=getBigStringId(data, stringstart);
			return (String)unpackBigString(getSession(), id);
		}
		return Page.decodeString(data, stringstart, stringend);
	}

	@Override
	public String getAttributeURI()
	{
		checkReadAuthority();
		return getAttributeURIPrivate();
	}

	private String getAttributeURIUnprotected()
	{
		return getAttributeURIPrivate();
	}

	// Setters
	private void setAttributeURIPrivate(String value)
	{
		// Rewrites the unprefixed last field. oldlen is the record end minus the field offset, and
		// the new size is just the encoded length, or 8 for an id.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert(slot<Page.readUnsignedShort(data, 27)) : slot;
			offset=getOffset(data, slot);
			start=Page.readUnsignedShort(data, offset);
			end=Page.readUnsignedShort(data, offset-2);
			assert(end>start);
		}
		// Get the current length of the string
		int oldlen=0;
		int fo=0;
		long wasBigString=0;
		if( (data[start + 1] & (1<<2)) != 0 )
		{
			data[start + 1] &= ~(1<<2);
		}
		else
		{
			int fs=start;
			fs += 3;
			// If field NameInternal is not null then skip the value
			if( (data[start + 1] & (1<<6)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field Description is not null then skip the value
			if( (data[start + 1] & (1<<7)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			// If field ElementName is not null then skip the value
			if( (data[start + 1] & (1<<5)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field AttributeName is not null then skip the value
			if( (data[start + 1] & (1<<4)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			// If field ElementURI is not null then skip the value
			if( (data[start + 1] & (1<<3)) == 0 )
			{
				int matchlen;
				matchlen=unpackInt(data, fs);
				fs += packedIntLen(data, fs)+matchlen;
			}
			fo=fs;
			int stringstart;
			int stringend;
			stringstart=fo;
			stringend=end;
			// For example, an end at start+40 and fo at start+31 give oldlen 9, so a new 4-byte
			// value shrinks the record by 5.
			oldlen=stringend-stringstart;
			assert(stringend-stringstart>=0);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringend-stringstart>0 )
			{
				int stringlength;
				stringlength=stringend-stringstart;
				assert(stringlength==8) : stringlength;
				wasBigString=getBigStringId(data, stringstart);
			}
		}
		// Calculate the new length
		if( value==null )
		{
			data[start + 1] |= (1<<2);
			if( oldlen != 0 )
			{
				shrinkObject(data, slot, fo, oldlen);
			}
			if( wasBigString!=0 )
			{
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		else
		{
			// If the offset of the string is not yet known (was previously null string)
			// then the address of the string is calculated.
			if( fo==0 )
			{
				int fs=start;
				fs += 3;
				// If field NameInternal is not null then skip the value
				if( (data[start + 1] & (1<<6)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field Description is not null then skip the value
				if( (data[start + 1] & (1<<7)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fs += packedLongLen(data, fs);
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				// If field ElementName is not null then skip the value
				if( (data[start + 1] & (1<<5)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field AttributeName is not null then skip the value
				if( (data[start + 1] & (1<<4)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				// If field ElementURI is not null then skip the value
				if( (data[start + 1] & (1<<3)) == 0 )
				{
					int matchlen;
					matchlen=unpackInt(data, fs);
					fs += packedIntLen(data, fs)+matchlen;
				}
				fo=fs;
			}
			int len=Page.encodedLength(value);
			boolean bigString=false;
			if( len>getPageSize()/7 )
			{
				bigString=true;
				len=8;
			}
			// Unlike the other string setters, no prefix width is added, so len is the full field
			// size.
			if( len<oldlen )
			{
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if( len>oldlen )
			{
				if( enlarge(data, slot, fo, len-oldlen) )
				{   // Compute address from relative offset after a reallocation
					// save relative offset
					// update all pointers
					int relative=fo - start;
					slotpage=getPage();
					data=slotpage.getDataReadWrite();
					slot=getSlot();
					offset=getOffset(data, slot);
					start=Page.readUnsignedShort(data, offset);
					end=Page.readUnsignedShort(data, offset-2);
					if( end<=start )
					{
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if( data[start] <= -127 )
					{
						long refps;
						if( data[start] == -128 )
						{
							long rel=unpackLong(data, start+1);
							refps=getPageAndSlot() + getRelDiff(rel);
						}
						else
						{
							refps=getForwardedOid();
						}
						slotpage=getPageFromPS(refps);
						data=slotpage.getDataReadWrite();
						slot=getSlotFromPS(refps);
						assert(slot<Page.readUnsignedShort(data, 27)) : slot;
						offset=getOffset(data, slot);
						start=Page.readUnsignedShort(data, offset);
						end=Page.readUnsignedShort(data, offset-2);
						assert(end>start);
					}
					fo=start+relative;
				}
			}
			if( bigString )
			{
				if( wasBigString!=0 )
				{
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				}
				else
				{
					long ownerComp=getOwnerId();
					long owneridComp=packBigString(getSession(), ownerComp, value);
					data=slotpage.getDataReadWrite();
					// The id goes at fo itself, because there is no prefix to step over.
					setBigStringId(data, fo, owneridComp);
				}
			}
			else
			{
				if( wasBigString!=0 )
				{
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// Cached data pointer data may be invalidated now, reacquire.
					data=slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	private void setAttributeURI(String value)
	{
		checkWriteAuthority();
		setAttributeURIPrivate(value);
	}

	private void setAttributeURIUnprotected(String value)
	{
		setAttributeURIPrivate(value);
	}

	/**
		Deletes or decreases the reference count of the big strings of this object.
	*/
	@Override
	protected void deleteAnyBigStrings()
	{
		// Walks every string field in layout order and releases each big-string id through
		// deleteBigString under this object's owner. Inline strings, the two references and
		// OptionsInternal need nothing. Each string is first inspected and then skipped in a
		// separate test, so fs still points at its prefix while the id is examined.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		int fs=start+3;   /* Skip system flags */
		if( (data[start + 1] & (1<<6))==0 )   // If field NameInternal is not null
		{
			int stringstart=fs;
			int stringlength;
			assert(fs<end);
			stringlength=unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				long bigStringId=getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), bigStringId);
			}
		}
		// The skip runs only after the inspection above, so that block reads the prefix at the
		// current fs before fs moves on.
		if( (data[start + 1] & (1<<6))==0 )   // If field NameInternal is not null
		{
			// Skip persistent field NameInternal
			fs += packedIntLen(data, fs)+unpackInt(data, fs);
		}
		if( (data[start + 1] & (1<<7))==0 )   // If field Description is not null
		{
			int stringstart=fs;
			int stringlength;
			assert(fs<end);
			stringlength=unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				long bigStringId=getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), bigStringId);
			}
		}
		if( (data[start + 1] & (1<<7))==0 )   // If field Description is not null
		{
			// Skip persistent field Description
			fs += packedIntLen(data, fs)+unpackInt(data, fs);
		}
		// Skip persistent field IndexImpl
		fs += packedLongLen(data, fs);
		// Skip persistent field DomContext
		fs += packedLongLen(data, fs);
		// Skip persistent field OptionsInternal
		fs += packedIntLen(data, fs);
		if( (data[start + 1] & (1<<5))==0 )   // If field ElementName is not null
		{
			int stringstart=fs;
			int stringlength;
			assert(fs<end);
			stringlength=unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				long bigStringId=getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), bigStringId);
			}
		}
		if( (data[start + 1] & (1<<5))==0 )   // If field ElementName is not null
		{
			// Skip persistent field ElementName
			fs += packedIntLen(data, fs)+unpackInt(data, fs);
		}
		if( (data[start + 1] & (1<<4))==0 )   // If field AttributeName is not null
		{
			int stringstart=fs;
			int stringlength;
			assert(fs<end);
			stringlength=unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				long bigStringId=getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), bigStringId);
			}
		}
		if( (data[start + 1] & (1<<4))==0 )   // If field AttributeName is not null
		{
			// Skip persistent field AttributeName
			fs += packedIntLen(data, fs)+unpackInt(data, fs);
		}
		if( (data[start + 1] & (1<<3))==0 )   // If field ElementURI is not null
		{
			int stringstart=fs;
			int stringlength;
			assert(fs<end);
			stringlength=unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				long bigStringId=getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), bigStringId);
			}
		}
		if( (data[start + 1] & (1<<3))==0 )   // If field ElementURI is not null
		{
			// Skip persistent field ElementURI
			fs += packedIntLen(data, fs)+unpackInt(data, fs);
		}
		// AttributeURI has no prefix, so its length is end minus fs, and an id is recognised only
		// when that span is exactly 8.
		if( (data[start + 1] & (1<<2))==0 )   // If field AttributeURI is not null
		{
			int stringstart=fs;
			int stringlength=end-stringstart;
			assert(stringstart<=end);
			if( data[stringstart]==(byte)0 && stringlength>0 )
			{
				assert(stringlength==8) : stringlength;
				long bigStringId=getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), bigStringId);
			}
		}
	}

	/**
		private functionality for cloneObject
	*/
	@Override
	public MinetraValueIndex cloneObjectTo(Session session)
	{
		// Flushes this object's page, then fetches the page with the same id from the target
		// session and wraps the same slot there; no record bytes are copied in this method.
		Page origPage=getPage();
		origPage.flush();
		Page clonePage=session.getPage(origPage.getPageId());
		return new MinetraValueIndex(clonePage, getSlot());
	}

	/**
		private functionality for serialization
	*/
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
		// Writes the three flag bytes, then each non-null string either through serializeBigString
		// or as its raw UTF-8 bytes, then OptionsInternal as its packed bytes. The two references
		// are stepped over and not written here; serializePostProcess runs last, and the given
		// frame is returned unchanged.
		Page slotpage=getPage();
		byte[] data=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		int end=Page.readUnsignedShort(data, offset-2);
		if( end<=start )
		{
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if( data[start] <= -127 )
		{
			long refps;
			if( data[start] == -128 )
			{
				long rel=unpackLong(data, start+1);
				refps=getPageAndSlot() + getRelDiff(rel);
			}
			else
			{
				refps=getForwardedOid();
			}
			slotpage=getPageFromPS(refps);
			data=slotpage.getDataReadOnly();
			int forwardSlot=getSlotFromPS(refps);
			assert(forwardSlot<Page.readUnsignedShort(data, 27)) : forwardSlot;
			int forwardOffset=getOffset(data, forwardSlot);
			start=Page.readUnsignedShort(data, forwardOffset);
			end=Page.readUnsignedShort(data, forwardOffset-2);
			assert(end>start);
		}
		int fs=start;
		// The flags are written verbatim, so the reader can rebuild the same null bits before it
		// reads any field value.
		int flag0=data[fs];
		serializer.writeByte((byte)flag0);
		fs++;
		int flag1=data[fs];
		serializer.writeByte((byte)flag1);
		fs++;
		int flag2=data[fs];
		serializer.writeByte((byte)flag2);
		fs++;
		if( (data[start + 1] & (1<<6))==0 )   // If field NameInternal is not null
		{
			assert(fs<end);
			int len=unpackInt(data, fs);
			fs += packedIntLen(len);
			assert(fs<=end);
			if( data[fs]==(byte)0 && len>0 )
			{
				assert(len==8);
				long bigStringId=getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), bigStringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		if( (data[start + 1] & (1<<7))==0 )   // If field Description is not null
		{
			assert(fs<end);
			int len=unpackInt(data, fs);
			fs += packedIntLen(len);
			assert(fs<=end);
			if( data[fs]==(byte)0 && len>0 )
			{
				assert(len==8);
				long bigStringId=getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), bigStringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		long d;
		// Both references are passed by their packed width, and their values are not part of the
		// inline output.
		d=unpackLong(data, fs);
		fs += packedLongLen(d);
		d=unpackLong(data, fs);
		fs += packedLongLen(d);
		assert(fs<end);
		// Serialize persistent field OptionsInternal
		{
			// OptionsInternal is copied as its stored packed bytes, not as a decoded int.
			int len=packedIntLen(data, fs);
			serializer.writeRawBytes(data, fs, len);
			fs += len;
		}
		if( (data[start + 1] & (1<<5))==0 )   // If field ElementName is not null
		{
			assert(fs<end);
			int len;
			len=unpackInt(data, fs);
			fs += packedIntLen(len);
			assert(fs<=end);
			if( data[fs]==(byte)0 && len>0 )
			{
				assert(len==8);
				long bigStringId=getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), bigStringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		if( (data[start + 1] & (1<<4))==0 )   // If field AttributeName is not null
		{
			assert(fs<end);
			int len;
			len=unpackInt(data, fs);
			fs += packedIntLen(len);
			assert(fs<=end);
			if( data[fs]==(byte)0 && len>0 )
			{
				assert(len==8);
				long bigStringId=getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), bigStringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		if( (data[start + 1] & (1<<3))==0 )   // If field ElementURI is not null
		{
			assert(fs<end);
			int len;
			len=unpackInt(data, fs);
			fs += packedIntLen(len);
			assert(fs<=end);
			if( data[fs]==(byte)0 && len>0 )
			{
				assert(len==8);
				long bigStringId=getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), bigStringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		if( (data[start + 1] & (1<<2))==0 )   // If field AttributeURI is not null
		{
			// AttributeURI's length is whatever remains up to the record end, since it has no
			// prefix.
			int len=end-fs;
			assert(fs<=end);
			int stringstart=fs;
			if( data[stringstart]==(byte)0 && len>0 )
			{
				assert(len==8);
				long bigStringId=getBigStringId(data, stringstart);
				serializeBigString(serializer, getSession(), bigStringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
		// Inline fields are written above; the remaining objects are handled here.
		serializePostProcess(serializer);
		return stack;
	}

	/**
		private functionality for deserialization
	*/
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
	{
		// Deserialize flags
		int numflags=3;
		// Rebuilds a record from a stream in the order serializeFields wrote it: three flag bytes,
		// then each non-null field value. It allocates a minimal record, copies the flags into it
		// and binds this object to the new slot. The Unprotected setters then grow each field to
		// its real size.
		byte[] flags=new byte[numflags];
		for( int i=0; i<numflags; i++ )
			flags[i]=deserializer.readByte();
		// Compute length of object data, use default if not serialized
		Session session=deserializer.getSession();
		// The minimal size is 3 flag bytes, one byte per present prefixed string, and one byte
		// each for the two references and OptionsInternal. AttributeURI gets nothing, because its
		// setter inserts its bytes at the end. For example, all strings present except Description
		// gives 3+1+3+3=10.
		int len=3;   // System flags
		if( (flags[1] & (1<<6))==0 )   // If field NameInternal is not null
		{
			len++;
		}
		if( (flags[1] & (1<<7))==0 )   // If field Description is not null
		{
			len++;
		}
		len++;   // IndexImpl object id
		len++;   // DomContext object id
		len++;   // OptionsInternal
		if( (flags[1] & (1<<5))==0 )   // If field ElementName is not null
		{
			len++;
		}
		if( (flags[1] & (1<<4))==0 )   // If field AttributeName is not null
		{
			len++;
		}
		if( (flags[1] & (1<<3))==0 )   // If field ElementURI is not null
		{
			len++;
		}
		StoredObject owner=deserializer.currentOwner();
		long ps=allocateObject(session, owner.getPageid(), len);
		Page page=getPageFromPS(session, ps);
		int slot=getSlotFromPS(ps);
		byte[] data=page.getDataReadWrite();
		int offset=getOffset(data, slot);
		int start=Page.readUnsignedShort(data, offset);
		// Write the flag bytes to the data
		for( int i=0; i<numflags; i++ )
			data[start+i]=flags[i];
		// Must run before any setter, because each setter locates the record through this object's
		// own page and slot.
		setPageAndSlot(page, slot);
		// Fields are filled in layout order, matching the order in which serializeFields put their
		// values on the stream.
		if( (flags[1]&(1<<6))==0 )
		{
			// Field NameInternal
			String value=deserializer.readString();
			setNameInternalUnprotected(value);
		}
		if( (flags[1]&(1<<7))==0 )
		{
			// Field Description
			String value=deserializer.readString();
			setDescriptionUnprotected(value);
		}
		{
			// Field OptionsInternal
			int value=deserializer.readInt();
			setOptionsInternalUnprotected(value);
		}
		if( (flags[1]&(1<<5))==0 )
		{
			// Field ElementName
			String value=deserializer.readString();
			setElementNameUnprotected(value);
		}
		if( (flags[1]&(1<<4))==0 )
		{
			// Field AttributeName
			String value=deserializer.readString();
			setAttributeNameUnprotected(value);
		}
		if( (flags[1]&(1<<3))==0 )
		{
			// Field ElementURI
			String value=deserializer.readString();
			setElementURIUnprotected(value);
		}
		// AttributeURI, when present, is written last and lands at the record end.
		if( (flags[1]&(1<<2))==0 )
		{
			// Field AttributeURI
			String value=deserializer.readString();
			setAttributeURIUnprotected(value);
		}
		// Inline fields are read above; the remaining objects are handled here.
		deserializePostProcess(deserializer);
		return stack;
	}

	/**
		private functionality for addAllReferences
	*/
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
	{

		    // Both references are collected through the unprotected getters, so no read-authority
		    // check is made during the walk. Objects reached by addNonXodObjectReferences are
		    // added afterwards.
		    IndexBase IndexImpl= getIndexImplUnprotected();
		    addReference(seen, objectsToProcess, IndexImpl);

		    DomLibraryChild DomContext=getDomContextUnprotected();
		    addReference(seen, objectsToProcess, DomContext);

		addNonXodObjectReferences(seen,objectsToProcess);
	}
}
