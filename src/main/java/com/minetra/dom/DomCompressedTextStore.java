/*
 * Stores a DOM text node's fields as one variable-length record in a slotted page, reading and
 * writing bytes in place instead of holding them in Java fields. Every accessor finds the slot's
 * start and end offsets and follows a one-step forward stub if the first byte marks one. It then
 * walks the record: two flag bytes, optional packed parent, next-sibling and previous-sibling
 * references, a packed main-part value, and a raw tail running to the record's end. Setters resize
 * a field in place and reload their position when enlarging reports true.
 */
package com.minetra.dom;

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
 * Base for compressed text nodes: each instance is only a page and slot, and all state lives in
 * the page bytes, so two wrappers on one slot see the same values.
 */
abstract class DomCompressedTextStore
	extends DomTextImpl
{
	DomCompressedTextStore(Page page,int slot)
	{
		super(page,slot);
	}

	/**
	 * Wraps an existing record without reading or checking it; a dead or forwarded slot is only
	 * detected when a field is read.
	 */
	public static DomCompressedText newDomCompressedText(Page page,int slot)
	{	return new DomCompressedText(page,slot);
	}

	/**
	 * Builds the same wrapper as the two-argument factory; the type argument does not change the
	 * result.
	 */
	public static DomCompressedText newDomCompressedText(Page page,int slot,int type)
	{	return new DomCompressedText(page,slot);
	}

	/**
	 * Allocates a new record on the owner document's page with parent stored as a one-byte field,
	 * both siblings flagged null, and the main part one byte wide, then writes the two flag bytes.
	 */
	public static DomCompressedText createDomCompressedText(
		DomDocument owner,
		int Type,
		int NodeType,
		boolean NotElementContentWhitespace
	)
	{
		final Session session = owner.getSession();
		// Size is 2 flag bytes, plus 1 byte for the parent field, plus 1 byte for the main part,
		// giving 4; the sibling fields take no bytes because their null flags are set below.
		int len = 2; // flags
		final int offsetParentRef = len; ++len; 
		final int offsetNextSiblingRef = len; final int offsetPrevSiblingRef = len; final int offsetCompressedContentMainPart = len; ++len; 
		final int offsetCompressedContentTail = len; 
		// The owner's page id is passed so the new record can be placed near its document; the
		// returned long packs page and slot together and is split by the next two calls.
		final long ps = allocateObject(session,owner.getPageid(),len);
		final Page page = getPageFromPS(session,ps);
		final int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data,slot);
		final int start = Page.readUnsignedShort(data,offset);
		// Byte 0 holds Type in its top two bits and NodeType in the low six; for Type 1 and
		// NodeType 3 it becomes (1<<6)|3 = 67. Wider values are masked off.
		data[start] = 0;
		data[start] |= (Type & ((1 << 2)-1)) << 6;
		data[start] |= (NodeType & ((1 << 6)-1)) << 0;
		// Byte 1 starts with its two low bits set; bit 3 stays clear, so readers expect a stored
		// parent field at start+2. With the whitespace flag true the byte ends as 3|4|64|16 = 87.
		data[start+1] = 3;
		data[start+1] |= (NotElementContentWhitespace?1:0) << 2;
		data[start+1] |= 1 << 6;// setting nextsiblingref: null
		data[start+1] |= 1 << 4;// setting prevsiblingref: null
		return new DomCompressedText(page,slot);
	}

	/**
	 * The owning document is always taken from slot 0 of the page whose id getOwnerId returns.
	 */
	DomDocument getOwnerObject()
	{
		final long id = getOwnerId();
		final Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page,0);
	}

	/**
	 * Read-only state is bit 7 of the second flag byte; unlike the reference getters, no authority
	 * check or interrupt check runs here.
	 */
	public boolean getReadOnly()
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		// The slot entry holds the record's start offset, and the two bytes before it hold the end
		// offset; the record occupies start up to but not including end.
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		// A record whose end is not past its start has been removed, so any access to it fails
		// with OBJECT_DEAD instead of reading stray bytes.
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		// A first byte of Byte.MIN_VALUE or Byte.MIN_VALUE+1 marks a forward stub rather than real
		// flags: -128 carries a packed relative distance right after it, -127 means the target
		// comes from getForwardedOid. Only one hop is followed.
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				// The relative form adds the decoded distance to this object's own page-and-slot
				// number, so a stub whose record moved three slots ahead yields own id + 3.
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The page keeps its slot count at byte 27; the target slot must lie below it.
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// Flags are always read at start+1 of the resolved record, never of the stub.
		int pos = start;++pos;
		return (data[pos] & (1<<7)) != 0;
	}

	/**
	 * Sets or clears bit 7 of the second flag byte; only that bit changes, so the record length
	 * and every field offset stay as they were.
	 */
	public void setReadOnly(boolean readOnly)
	{
		// Replacement for Field: ReadOnly
		Page slotPage = getPage();
		// A writable buffer is requested both here and after following a forward stub, because the
		// change lands on whichever page really holds the record.
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		int pos = start;++pos;
		if (readOnly)
			data[pos] |= 1 << 7;
		else 
			data[pos] &= ~(1 << 7);
	}

	/**
	 * The whitespace flag is bit 2 of the second flag byte, the same bit createDomCompressedText
	 * sets from its NotElementContentWhitespace argument.
	 */
	boolean getNotElementContentWhitespace()
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		int pos = start;++pos;
		return (data[pos] & (1<<2)) != 0;
	}

	/**
	 * Toggles bit 2 in place; as with setReadOnly no field moves.
	 */
	void setNotElementContentWhitespace(boolean notElementContentWhitespace)
	{
		// Replacement for Field: NotElementContentWhitespace
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		int pos = start;++pos;
		if (notElementContentWhitespace)
			data[pos] |= 1 << 2;
		else 
			data[pos] &= ~(1 << 2);
	}
	/**
	 * Returns the parent as a node wrapper built from this object's id plus a signed distance, or
	 * null when the stored field is zero.
	 */
	private DomNode getParentRefPrivate()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// Bit 3 is a shortcut meaning the parent is the object numbered one below this one; no
		// bytes are stored for the field in that case.
		long diff;
		// Detect -1
		if ((data[start+1] & 1<<3) != 0)
		{
			diff = -1;
		}
		else
		{
			// The parent field, when present, always begins right after the two flag bytes, since
			// it is the first of the optional fields.
			int pos = start;pos += 2;
			assert (pos < end);
			final long packed = unpackLong(data,pos);
			// A stored packed value of zero stands for no parent; createDomCompressedText reserves
			// one byte for this field and leaves its bit-3 shortcut clear.
			if (packed == 0)
			{ // Check for NULL pointer
				return null;
			}
			diff = getRelDiff(packed);
		}
		// Example: with this object at 1003 and a decoded distance of -3 the parent is read from
		// id 1000.
		final long id = getPageAndSlot() + diff;
		final Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage,idslot);
	}
	
	/**
	 * Checks read authority before delegating; the Unprotected twin below skips that check for
	 * internal traversal such as addAllReferences.
	 */
	DomNode getParentRef()
	{
		checkReadAuthority();
		return getParentRefPrivate();
	}
	
	private DomNode getParentRefUnprotected()
	{
		return getParentRefPrivate();
	}

	/**
	 * Rewrites the parent field, choosing the shortest form: the bit-3 shortcut for a distance of
	 * -1, a packed zero for null, or a packed distance otherwise, growing or shrinking the record
	 * to fit.
	 */
	private void setParentRefPrivate(DomNode ParentRef)
	{
		// Replacement for Field: ParentRef
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// oldLen is how many bytes the current encoding uses, and fieldOffset is where the field
		// sits; zero in fieldOffset means the field has no bytes yet and its place must be worked
		// out later.
		int oldLen;
		int fieldOffset;
		// Detect -1
		if ((data[start+1] & 1<<3) != 0)
		{
			// Clearing the shortcut first means that if the new value also needs the shortcut it
			// is simply set again, and otherwise the field is treated as empty and gains bytes
			// below.
			oldLen = 0;fieldOffset = 0;
			// Unset -1 flag
			data[start+1] &= ~(1<<3);
		}
		else
		{
			// With no shortcut the field sits at start+2 and its current width is measured from
			// the packed bytes there.
			int pos = start;pos += 2;
			fieldOffset = pos;
			assert (pos < end);
			oldLen = packedLongLen(data,pos);
		}
		final long packed;
		// Test for NULL pointer
		if (ParentRef == null)
		{ // Test for NULL pointer
			// Null is kept as a stored zero rather than a flag, so the field keeps at least the
			// bytes of a packed zero.
			packed = 0;
		}
		else
		{
			// The distance is target minus self, so a parent stored earlier in the numbering gives
			// a negative value; a distance of zero would mean a node is its own parent and is
			// rejected by the assertion.
			long diff = ParentRef.getPageAndSlot() - getPageAndSlot();
			assert(diff != 0): diff;
			// Test for -1
			if (diff == -1)
			{
				// Example: parent at 1002 and self at 1003 give -1, so only bit 3 is set and any
				// bytes the field held are removed, shrinking the record.
				int pos = start;++pos;
				// Set -1 flag
				data[pos] |= 1<<3;
				if (oldLen != 0)
				{
					shrinkObject(data,slot,fieldOffset,oldLen);
				}
				return;
			}
			// Any other distance is converted into its stored form; getParentRefPrivate decodes it
			// back with getRelDiff.
			packed = getAbsDiff(diff);
		}
		// Coming from the shortcut the field had no position, so it is placed at start+2, where
		// readers look when bit 3 is clear.
		if (fieldOffset == 0)
		{
			int pos = start;pos += 2;
			fieldOffset = pos;
		}
		// Only the width difference is added or removed at fieldOffset, so later fields shift
		// while their bytes are kept.
		final int len = packedLongLen(packed);
		if (len < oldLen) 
		{
			shrinkObject(data,slot,fieldOffset,oldLen-len);
		}
		else
		if (len > oldLen)
		{
			// When enlarge returns true the record was not grown where it stood, so the buffer,
			// slot and start cached here are stale; they are reloaded, forward stub included, and
			// fieldOffset is rebased by its distance from start before writing.
			if (enlarge(data,slot,fieldOffset,len-oldLen))
			{
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if (!(end > start)) 
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= Byte.MIN_VALUE+1)
				{
					long refps;	// Referenced page and slot number
					if (data[start] == Byte.MIN_VALUE)
					{// Relative page reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
					}
					else
					{// Absolute page reference
						refps = getForwardedOid();
					}
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data,27)) : slot;
					offset = getOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert(end > start);
				}
				fieldOffset = start + relative;
			}
		}
		// Writes the new packed value into the resized space; without the resize above it would
		// overwrite the following field.
		packLong(data,fieldOffset,packed);
	}
		
	/**
	 * Checks write authority, then applies the private setter; the Unprotected twin skips the
	 * check.
	 */
	void setParentRef(DomNode ParentRef)
	{
		checkWriteAuthority();
		setParentRefPrivate(ParentRef);

	}
		
	private void setParentRefUnprotected(DomNode ParentRef)
	{
		setParentRefPrivate(ParentRef);
	}

	/**
	 * Reads the next sibling: bit 6 of the second flag byte means none, bit 5 means the object
	 * numbered one above, and otherwise a packed distance follows the parent field.
	 */
	private DomNode getNextSiblingRefPrivate()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// The null flag is tested before the +1 flag, so a record with both bits set reads as
		// having no next sibling.
		long diff;
		// Check for NULL pointer
		if ((data[start+1] & 1<<6) != 0)
		{ // Check for NULL pointer
			return null;
		}
		else
		// Detect +1
		if ((data[start+1] & 1<<5) != 0)
		{
			// Example: with this object at 1003 the +1 shortcut yields id 1004 without reading any
			// field bytes.
			diff = 1;
		}
		else
		{
			int pos = start;pos += 2;
			// The parent field's bytes are skipped only when it is stored, that is when its bit-3
			// shortcut is clear.
			if ((data[start+1] & 1<<3) ==0)
				pos += packedLongLen(data,pos);
			assert (pos < end);
			// This packed value is always a real distance, because null is expressed by the flag
			// rather than a stored zero.
			final long packed = unpackLong(data,pos);
			diff = getRelDiff(packed);
		}
		final long id = getPageAndSlot() + diff;
		final Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage,idslot);
	}
	
	DomNode getNextSiblingRef()
	{
		checkReadAuthority();
		return getNextSiblingRefPrivate();
	}
	
	private DomNode getNextSiblingRefUnprotected()
	{
		return getNextSiblingRefPrivate();
	}

	/**
	 * Rewrites the next-sibling field using the null flag, the +1 flag, or a packed distance
	 * placed after the parent field, resizing the record as needed.
	 */
	private void setNextSiblingRefPrivate(DomNode NextSiblingRef)
	{
		// Replacement for Field: NextSiblingRef
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// Clearing either shortcut flag below marks the field as having no bytes, so a null or +1
		// value can set its flag again and any other value gets space inserted.
		int oldLen;
		int fieldOffset;
		// Check for NULL pointer
		if ((data[start+1] & 1<<6) != 0)
		{ // Check for NULL pointer
			oldLen = 0;fieldOffset = 0;
			// Unset NULL pointer flag
			data[start+1] &= ~(1<<6);
		}
		else
		// Detect +1
		if ((data[start+1] & 1<<5) != 0)
		{
			oldLen = 0;fieldOffset = 0;
			// Unset +1 flag 
			data[start+1] &= ~(1<<5);
		}
		else
		{
			// The field sits after the parent's bytes, if stored, and its current width is
			// measured in place.
			int pos = start;pos += 2;
			if ((data[start+1] & 1<<3) ==0)
			pos += packedLongLen(data,pos);
			fieldOffset = pos;
			assert (pos < end);
			oldLen = packedLongLen(data,pos);
		}
		// Check for NULL pointer
		if (NextSiblingRef == null)
		{ // Check for NULL pointer
			// Setting the null flag and removing the old bytes keeps the layout consistent:
			// readers seeing bit 6 never look for this field.
			int pos = start;++pos;
			// Set NULL pointer flag
			data[pos] |= 1 << 6;
			if (oldLen != 0)
			{
				shrinkObject(data,slot,fieldOffset,oldLen);
			}
			return;
		}
		// Distance is target minus self; a node next to itself is rejected by the assertion.
		final long diff = NextSiblingRef.getPageAndSlot() - getPageAndSlot();
		assert(diff != 0): diff;
		// Test for +1
		if (diff == 1)
		{
			// Example: self at 1003 and next at 1004 give a distance of 1, so bit 5 is set and the
			// field's bytes are dropped.
			int pos = start;++pos;
			// Set +1 flag 
			data[pos] |= 1<<5;
			if (oldLen != 0)
			{
				shrinkObject(data,slot,fieldOffset,oldLen);
			}
			return;
		}
		// Unlike the parent field, zero is never stored here as null, so any encoded distance is
		// accepted.
		final long packed = getAbsDiff(diff);
		// Both flags are clear by now, so the field is placed straight after the parent bytes,
		// where getNextSiblingRefPrivate reads it.
		if (fieldOffset == 0)
		{
			int pos = start;pos += 2;
			if ((data[start+1] & 1<<3) ==0)
				pos += packedLongLen(data,pos);
			fieldOffset = pos;
		}
		final int len = packedLongLen(packed);
		if (len < oldLen) 
		{
			shrinkObject(data,slot,fieldOffset,oldLen-len);
		}
		else
		if (len > oldLen)
		{
			// After relocation the offset is rebased on the reloaded start exactly as in
			// setParentRefPrivate, since the record may now be in another buffer.
			if (enlarge(data,slot,fieldOffset,len-oldLen))
			{
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if (!(end > start)) 
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= Byte.MIN_VALUE+1)
				{
					long refps;	// Referenced page and slot number
					if (data[start] == Byte.MIN_VALUE)
					{// Relative page reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
					}
					else
					{// Absolute page reference
						refps = getForwardedOid();
					}
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data,27)) : slot;
					offset = getOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert(end > start);
				}
				fieldOffset = start + relative;
			}
		}
		packLong(data,fieldOffset,packed);
	}
		
	void setNextSiblingRef(DomNode NextSiblingRef)
	{
		checkWriteAuthority();
		setNextSiblingRefPrivate(NextSiblingRef);

	}
		
	private void setNextSiblingRefUnprotected(DomNode NextSiblingRef)
	{
		setNextSiblingRefPrivate(NextSiblingRef);
	}

	/**
	 * Reads the previous sibling, flagged absent by bit 4; it has no shortcut form, so a non-null
	 * value always comes from stored bytes.
	 */
	private DomNode getPrevSiblingRefPrivate()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// Check for NULL pointer
		if ((data[start+1] & 1<<4) != 0)
		{ // Check for NULL pointer
			return null;
		}
		else
		{
			// The field follows the parent bytes when bit 3 is clear, then the next-sibling bytes
			// when neither bit 6 nor bit 5 is set.
			int pos = start;pos += 2;
			if ((data[start+1] & 1<<3) ==0)
				pos += packedLongLen(data,pos);
			// Example: a 1-byte parent and a +1 next sibling put this field at start+3, since the
			// shortcut leaves no next-sibling bytes to skip.
			if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
				pos += packedLongLen(data,pos);
			assert (pos < end);
			// The decoded distance is added to this object's id the same way as for the other
			// references.
			final long packed = unpackLong(data,pos);
			final long diff = getRelDiff(packed);
			final long id = getPageAndSlot() + diff;
			final Page idpage = getPageFromPS(id);
			final int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage,idslot);
		}
	}
	
	DomNode getPrevSiblingRef()
	{
		checkReadAuthority();
		return getPrevSiblingRefPrivate();
	}
	
	private DomNode getPrevSiblingRefUnprotected()
	{
		return getPrevSiblingRefPrivate();
	}

	/**
	 * Rewrites the previous-sibling field, using only the null flag or a packed distance; it is
	 * the last reference before the main part.
	 */
	private void setPrevSiblingRefPrivate(DomNode PrevSiblingRef)
	{
		// Replacement for Field: PrevSiblingRef
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		int oldLen;
		int fieldOffset;
		// Check for NULL pointer
		if ((data[start+1] & 1<<4) != 0)
		{ // Check for NULL pointer
			// Leaving the null state means the field has no bytes yet and will be inserted at its
			// computed position.
			oldLen = 0;fieldOffset = 0;
			// Unset NULL pointer flag
			data[start+1] &= ~(1<<4);
		}
		else
		{
			// Its position depends on the two earlier fields' flags, so those flags must be
			// correct before this setter runs.
			int pos = start;pos += 2;
			if ((data[start+1] & 1<<3) ==0)
			pos += packedLongLen(data,pos);
			if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
			pos += packedLongLen(data,pos);
			fieldOffset = pos;
			assert (pos < end);
			oldLen = packedLongLen(data,pos);
		}
		// Check for NULL pointer
		if (PrevSiblingRef == null)
		{ // Check for NULL pointer
			// Null sets bit 4 and removes the stored bytes, so the main part and tail shift left
			// by oldLen.
			int pos = start;++pos;
			// Set NULL pointer flag
			data[pos] |= 1 << 4;
			if (oldLen != 0)
			{
				shrinkObject(data,slot,fieldOffset,oldLen);
			}
			return;
		}
		// Every non-null value is stored as a packed distance, including a distance of -1.
		final long diff = PrevSiblingRef.getPageAndSlot() - getPageAndSlot();
		assert(diff != 0): diff;
		final long packed = getAbsDiff(diff);
		// The field is placed after whichever earlier references actually have bytes.
		if (fieldOffset == 0)
		{
			int pos = start;pos += 2;
			if ((data[start+1] & 1<<3) ==0)
				pos += packedLongLen(data,pos);
			if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
				pos += packedLongLen(data,pos);
			fieldOffset = pos;
		}
		// Shrinking or enlarging by the width difference keeps the main part and tail intact
		// behind this field.
		final int len = packedLongLen(packed);
		if (len < oldLen) 
		{
			shrinkObject(data,slot,fieldOffset,oldLen-len);
		}
		else
		if (len > oldLen)
		{
			// A true result from enlarge forces the same reload and rebasing as the other setters
			// before packLong runs.
			if (enlarge(data,slot,fieldOffset,len-oldLen))
			{
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if (!(end > start)) 
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= Byte.MIN_VALUE+1)
				{
					long refps;	// Referenced page and slot number
					if (data[start] == Byte.MIN_VALUE)
					{// Relative page reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
					}
					else
					{// Absolute page reference
						refps = getForwardedOid();
					}
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data,27)) : slot;
					offset = getOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert(end > start);
				}
				fieldOffset = start + relative;
			}
		}
		packLong(data,fieldOffset,packed);
	}
		
	void setPrevSiblingRef(DomNode PrevSiblingRef)
	{
		checkWriteAuthority();
		setPrevSiblingRefPrivate(PrevSiblingRef);

	}
		
	private void setPrevSiblingRefUnprotected(DomNode PrevSiblingRef)
	{
		setPrevSiblingRefPrivate(PrevSiblingRef);
	}

	/**
	 * Returns the main-part value, a packed long that follows all stored reference fields and is
	 * present in every record layout walked here.
	 */
	private long getCompressedContentMainPartPrivate()
	{
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// The three skips mirror the flag tests used for the reference fields; a wrong flag would
		// make this read part of a reference instead.
		int pos = start;pos += 2;
		if ((data[start+1] & 1<<3) ==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<4) ==0)
			pos += packedLongLen(data,pos);
		assert (pos < end);
		// The value is returned as stored, with no decoding into a distance.
		return unpackLong(data,pos);
	}
	 
	/**
	 * Checks read authority before reading; the Unprotected twin skips that check.
	 */
	public long getCompressedContentMainPart()
	{
		checkReadAuthority();
		return getCompressedContentMainPartPrivate();
 	}
	
	private long getCompressedContentMainPartUnprotected()
	{
		return getCompressedContentMainPartPrivate();
	}

	/**
	 * Rewrites the main part in place, resizing the record when its packed width changes, so the
	 * raw tail moves with it.
	 */
	private void setCompressedContentMainPartPrivate(long CompressedContentMainPart)
	{
		// Replacement for Field: CompressedContentMainPart
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		int oldLen;
		int fieldOffset;
		// Finds the main part by skipping every stored reference field, the same walk as the
		// getter.
		int pos = start;pos += 2;
		if ((data[start+1] & 1<<3) ==0)
		pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
		pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<4) ==0)
		pos += packedLongLen(data,pos);
		fieldOffset = pos;
		assert (pos < end);
		// oldLen is the current packed width; a new value that packs into fewer bytes shrinks the
		// record and a wider one enlarges it.
		oldLen = packedLongLen(data,pos);
		// The value is packed directly, without the distance conversion used for references.
		final long packed = CompressedContentMainPart;
		final int len = packedLongLen(packed);
		if (len < oldLen) 
		{
			shrinkObject(data,slot,fieldOffset,oldLen-len);
		}
		else
		if (len > oldLen)
		{
			// When enlarge returns true the position is reloaded and rebased before packLong
			// writes.
			if (enlarge(data,slot,fieldOffset,len-oldLen))
			{
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if (!(end > start)) 
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= Byte.MIN_VALUE+1)
				{
					long refps;	// Referenced page and slot number
					if (data[start] == Byte.MIN_VALUE)
					{// Relative page reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
					}
					else
					{// Absolute page reference
						refps = getForwardedOid();
					}
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data,27)) : slot;
					offset = getOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert(end > start);
				}
				fieldOffset = start + relative;
			}
		}
		packLong(data,fieldOffset,packed);
	} 
	
	/**
	 * Checks write authority, then writes through the private setter.
	 */
	public void setCompressedContentMainPart(long CompressedContentMainPart)
	{
		checkWriteAuthority();
		setCompressedContentMainPartPrivate(CompressedContentMainPart);
	}
	
	private void setCompressedContentMainPartUnprotected(long CompressedContentMainPart)
	{
		setCompressedContentMainPartPrivate(CompressedContentMainPart);
	}

	/**
	 * Returns the length of the raw tail: the bytes between the end of the main part and the
	 * record's end.
	 */
	public int getCompressedContentTail()
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}

		// Same field walk as the main-part getter, followed by one more step past the main part
		// itself.
		int pos = start;pos += 2;
		if ((data[start+1] & 1<<3) ==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<4) ==0)
			pos += packedLongLen(data,pos);
		pos += packedLongLen(data,pos);
		// Example: start 100, a 1-byte parent, next sibling via +1, a 2-byte previous sibling and
		// a 3-byte main part leave pos at 108; with end 120 the tail is 12 bytes.
		return end-pos;
	}

	/**
	 * Copies up to length tail bytes, starting srcPos bytes into the tail, into dest at destPos,
	 * and returns how many were copied.
	 */
	public int getCompressedContentTail(int srcPos, byte[] dest, int destPos, int length)
	{ // getCompressedContentTail
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}

		int pos = start;pos += 2;
		if ((data[start+1] & 1<<3) ==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<4) ==0)
			pos += packedLongLen(data,pos);
		pos += packedLongLen(data,pos);
		assert(pos <= end);
		// srcPos is relative to the start of the tail, not of the record.
		final int copystart = pos+srcPos;
		// The count is cut at the record's end; with a 12-byte tail, srcPos 8 and length 10 only 4
		// bytes are copied. A srcPos past the tail gives a negative count, which System.arraycopy
		// rejects with an IndexOutOfBoundsException.
		final int copylen = Math.min(end-copystart,length);
		System.arraycopy(data, pos+srcPos, dest, destPos, copylen);
		return copylen;
	} // getCompressedContentTail
	
	/**
	 * Measures space on the page holding the resolved record, not inside the record, so callers
	 * can compare it with a tail size they intend to write.
	 */
	public int getCompressedContentTailFreeSpace()
	{ // getCompressedContentTailFreeSpace
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}

		// free space left on the page holding the object
		int nslots = Page.readUnsignedShort(data,27);
		// getOffset applied to the slot count yields the slot-table position just past the last
		// slot in use.
		int endoffset = getOffset(data,nslots);
		// The two bytes there are read as another page offset.
		int freespace = Page.readUnsignedShort(data,endoffset);
		// The result is the distance between that slot-table position and the offset stored there.
		return endoffset - freespace;
	} // getCompressedContentTailFreeSpace
	
	/**
	 * Replaces the whole tail with len bytes from src starting at srcPos, resizing the record so
	 * the tail ends exactly at the record's end.
	 */
	public void setCompressedContentTail(byte[] src, int srcPos, int len)
	{ // setCompressedContentTail
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");

		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		
		int oldLen;
		int pos = start;pos += 2;
		if ((data[start+1] & 1<<3) ==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
			pos += packedLongLen(data,pos);
		if ((data[start+1] & 1<<4) ==0)
			pos += packedLongLen(data,pos);
		pos += packedLongLen(data,pos);
		int fieldOffset = pos;
		// The old tail size is whatever lies between the main part's end and the record's end.
		oldLen = end - pos;
		// Example: a 12-byte tail replaced by 5 bytes removes 7 bytes at the tail's start, then
		// copies the 5 new bytes there.
		if (len < oldLen) 
		{
			shrinkObject(data,slot,fieldOffset,oldLen-len);
		}
		else
		if (len > oldLen)
		{
			// A longer tail may relocate the record; the destination offset is rebased on the
			// reloaded start before the copy.
			if (enlarge(data,slot,fieldOffset,len-oldLen))
			{
				int relative = fieldOffset - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if (!(end > start)) 
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= Byte.MIN_VALUE+1)
				{
					long refps;	// Referenced page and slot number
					if (data[start] == Byte.MIN_VALUE)
					{// Relative page reference
						refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
					}
					else
					{// Absolute page reference
						refps = getForwardedOid();
					}
					slotPage = getPageFromPS(refps);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data,27)) : slot;
					offset = getOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert(end > start);
				}
				fieldOffset = start + relative;
			}
		}
		// Copying runs after the resize, so the new bytes land in space that now belongs to this
		// record.
		System.arraycopy(src, srcPos, data, fieldOffset, len);
	} // setCompressedContentTail
	
	/**
	 * Returns a wrapper for the same page id and slot as seen through another session; the page is
	 * flushed before that session fetches it.
	 */
	public DomCompressedText cloneObjectTo(Session session)
	{
		final Page origPage = getPage();
		origPage.flush();
		final Page clonePage = session.getPage(origPage.getPageId());
		return new DomCompressedText(clonePage,getSlot());
	}

	/**
	 * Writes the two flag bytes with sibling links removed and the parent shortcut cleared, then
	 * hands over to serializePostProcess; reference values and the main part are not written by
	 * this method.
	 */
	protected SerialFrame serializeFields(DataStreamWriter serializer,SerialFrame stack)
	throws IOException
	{
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if (!(end > start)) 
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start] <= Byte.MIN_VALUE+1)
		{
			long refps;	// Referenced page and slot number
			if (data[start] == Byte.MIN_VALUE)
			{// Relative page reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
			}
			else
			{// Absolute page reference
				refps = getForwardedOid();
			}
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data,27)) : slot;
			offset = getOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert(end > start);
		}
		// Reading starts from the resolved record, so a forward stub's marker byte is never
		// written as flags.
		int pos = start;
		// Write field Flags
		int flagByte = data[pos];
		// Byte 0, holding Type and NodeType, is written unchanged.
		serializer.writeByte((byte)flagByte);//Flags
		++pos;
		// Write field Flags
		flagByte = data[pos];
		// Set NextSiblingRef: null
		flagByte |= 1 << 6;
		// Clear NextSiblingRef: +1
		flagByte &= ~(1<<5);
		// Set PrevSiblingRef: null
		flagByte |= 1 << 4;
		// Clear ParentRef: -1
		flagByte &= ~(1<<3);
		// The rewritten second byte marks both siblings null and turns off the -1 shortcut, so the
		// copy expects a stored parent field and no sibling bytes; read-only and whitespace bits
		// pass through.
		serializer.writeByte((byte)flagByte);//Flags
		++pos;
		// The walk over stored fields uses the original flags in data, not the rewritten byte,
		// because the bytes in the page still follow the original layout.
		if ((data[start+1] & 1<<3) ==0)
		{
			long packed = unpackLong(data,pos);
			pos += packedLongLen(packed);
		}
		if ((data[start+1] & 1<<6) ==0 && (data[start+1] & 1<<5)==0)
		{
			long packed = unpackLong(data,pos);
			pos += packedLongLen(packed);
		}
		if ((data[start+1] & 1<<4) ==0)
		{
			long packed = unpackLong(data,pos);
			pos += packedLongLen(packed);
		}
		// Skip the main part
		assert (pos < end);
		final int len = packedLongLen(data,pos);
		pos += len;
		// Serialize continuation.
		serializePostProcess(serializer);
		// The incoming frame is returned unchanged; no extra frame is pushed for this object.
		return stack;
	}
	
	/**
	 * Rebuilds a record from the two serialized flag bytes: it sizes a new record from them,
	 * allocates it near the current owner, copies the flags and binds this object to the new slot.
	 */
	protected DeserializeStep deserializeFields(Deserializer deserializer,DeserializeStep stack)
	throws IOException
	{
		// Both flag bytes are read before allocating, since the record size depends on them.
		final byte[] flags = new byte[2];
		for (int i = 0; i < flags.length; ++i)
		{
			flags[i] = deserializer.readByte();
		}
		final Session session = deserializer.getSession();
		// One byte is reserved for each reference the flags say is stored; flags from
		// serializeFields give 2 + 1 (parent) + 0 + 0 + 1 (main part) = 4, the same size
		// createDomCompressedText allocates.
		int len = 2;
		if ((flags[1] & 1<<3) ==0)
			++len;
		if ((flags[1] & 1<<6) ==0 && (flags[1] & 1<<5)==0)
			++len;
		if ((flags[1] & 1<<4) ==0)
			++len;
		// The main part is always present, so its byte is added regardless of the flags.
		++len; // length mainpart
		final StoredObject owner = deserializer.currentOwner();
		// The record goes on the page of the owner currently being deserialized.
		final long ps = allocateObject(session,owner.getPageid(),len);
		final Page page = getPageFromPS(session,ps);
		final int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data,slot);
		final int start = Page.readUnsignedShort(data,offset);
		for (int i = 0; i < flags.length; ++i)
		{
			// Only the flag bytes are written; the reserved field bytes keep whatever
			// allocateObject left there.
			data[start+i] = flags[i];
		}
		// Binding page and slot before deserializePostProcess makes that step run against the new
		// record.
		setPageAndSlot(page,slot);
		deserializePostProcess(deserializer);
		return stack;
	}
	
	/**
	 * Collects the objects this node points to, parent, next sibling and previous sibling, using
	 * the unprotected getters so no read-authority check runs during the traversal.
	 */
	public void addAllReferences(Set<Long> seen,Collection<StoredObject> objectsToProcess)
	{ // DomCompressedText.addAllReferences
		DomNode object;
		// Each getter may return null, for a missing parent or sibling, and that value is handed
		// to addReference as is.
		object = getParentRefUnprotected();
		addReference(seen,objectsToProcess,object);
		DomNode object1;
		object1 = getNextSiblingRefUnprotected();
		addReference(seen,objectsToProcess,object1);
		DomNode object2;
		object2 = getPrevSiblingRefUnprotected();
		addReference(seen,objectsToProcess,object2);
		// References held outside these three fields are added last by addNonXodObjectReferences.
		addNonXodObjectReferences(seen,objectsToProcess);
	} // DomCompressedText.addAllReferences
}
