package com.minetra.core;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * PermissionsEntryStore "implements" the persistent stored fields and accessors of
 * PermissionsEntries. The actual implementation of the PermissionsEntry class is done
 * in the class PermissionsEntry itself.
 */
abstract class PermissionsEntryStore extends StoredObject
{
	/**
	 * Record layout: one flag byte, then the link to the next entry as a packed relative distance
	 * (present only while flag bit 0x40 is clear), then id and access as packed ints. Flag bit
	 * 0x20 marks a user entry. A flag byte of -128 or -127 marks a forwarded record instead.
	 */
	PermissionsEntryStore( Page p, int s )
	{
		super( p, s );
	}

	/**
	 * Returns an PermissionsEntry object with the supplied oid
	 */
	public static PermissionsEntry newPermissionsEntry( Page p, int s )
	{
		return new PermissionsEntry( p, s );
	}
	/**
	 * Returns an PermissionsEntry object with the supplied oid
	 */
	public static PermissionsEntry newPermissionsEntry( Page p, int s, int type )
	{
		// call the constructor
		PermissionsEntry obj = new PermissionsEntry( p, s );
		return obj;
	}
	/**
	 * Returns an PermissionsEntry object with the specified structure by allocating space on a Page of the supplied Session.
	 */
	public static PermissionsEntry createPermissionsEntry( StoredObject owner, boolean p_isuser, int p_id, int p_access )
	{
		// Builds a record with no next link, so id starts right after the flag byte. If id and
		// access each pack into one byte, objectsize is 3, with id at offset 1 and access at
		// offset 2.
		Session session = owner.getSession();

		// The objectsize of a PermissionsEntry with the specified structure.
		int objectsize = 1;	// flags
		int offsetNext = objectsize;
		// id
		int offsetId = objectsize;
		objectsize += packedIntLen( p_id );
		int offsetAccess = objectsize;
		objectsize += packedIntLen( p_access );

		// call AllocateObject
		// Ask for a place in the persistent store which we will fill with the data
		// of this object.
		long pageSlot = allocateObject( session, owner.getPageid(), objectsize );
		Page page = getPageFromPS( session, pageSlot );
		int slot = getSlotFromPS( pageSlot );
		// Get the read/write datapointer of the page.
		byte[] data = page.getDataReadWrite();
		// The slot's directory entry at offset holds the record's start; the two bytes before it
		// hold its end.
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		// flags
		data[start] = 31;  // flags
		data[start] |= (p_isuser?1:0) << 5;
		data[start] |= 0x40;  // next is null
		// id and access
		packInt( data, start+offsetId, p_id );
		packInt( data, start+offsetAccess, p_access );

		return new PermissionsEntry( page, slot );
	}

	boolean getIsUser()
	{
		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		// A record whose end is not past its start has no bytes and is rejected with error 104.
		int start = Page.readUnsignedShort( data, offset );		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		// Exactly one forwarding hop is followed; the target record is read as is, without
		// checking it for a further forward.
		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			// -128 carries a distance relative to this object's own page-and-slot; -127 defers to
			// getForwardedOid.
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		int pos = start;

		return ((data[pos] & 0x20) != 0);
	}

	void setIsUser(boolean b)
	{
		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		int pos = start;
		// Only bit 0x20 changes, so the record keeps its length and needs no resize.
		if ( b )
		{
			data[pos] |= 0x20;		// set user flag on
		}
		else
		{
			data[pos] &= ~0x20;		// set user flag off
		}
	}

	/**
	 * Returns null when flag 0x40 is set, without reading any link bytes.
	 */
	private PermissionsEntry getNextPrivate()
	{
		// check for an interrupt first
		checkInterrupt();

		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		// determine pos
		int pos = start;
		if ( (data[start] & 0x40) != 0 )
			return null;

		pos++;
		assert(pos < end):pos;
		// read the page offset and decode.
		long v = unpackLong( data, pos );
		long relDiff = getRelDiff( v );
		// The distance is taken from this entry's own page-and-slot, not from a forwarding target,
		// so forwarding this record does not change what the stored link means.
		long oid = getPageAndSlot() + relDiff;
		Page p2 = getPageFromPS( oid );
		int s2 = getSlotFromPS( oid );
		// construct the new PermissionsEntry.
		return PermissionsEntry.newPermissionsEntry( p2, s2 );
	}
	private PermissionsEntry getNext()
	{
		// Checks read authority first; getNextUnprotected reads without the check.
		checkReadAuthority();
		return getNextPrivate();
	}
	// Bypasses the read authority check.
	PermissionsEntry getNextUnprotected()
	{
		return getNextPrivate();
	}
	/**
	 * Rewrites the next link in place, growing or shrinking the record so the field takes exactly
	 * its packed length. pos and oldlen stay 0 while no link is stored.
	 */
	private void setNextPrivate(PermissionsEntry v)
	{
		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		// determine pos
		int pos = 0;
		int oldlen = 0;
		// The null flag is cleared first so a non-null link is laid out as present; for a null
		// value it is set again below, leaving such a record unchanged.
		if ( (data[start] & 0x40) != 0 )
		{
			// Turn the next-is-null flag off.
			data[start] &= ~0x40;
		}
		else
		{
			// next != null, determine length
			pos = start;
			pos++;
			assert(pos < end):pos;
			oldlen = packedLongLen( data, pos );
		}
		// Compute the new size
		if ( v == null )
		{
			// turn on the next-is-null flag
			data[start] |= 0x40;
			// A stored link is removed entirely, so id then directly follows the flag byte.
			if ( oldlen != 0 )
				shrinkObject( data, slot, pos, oldlen);
			return;
		}
		// Get the PageAndSlot of the PermissionsEntry and substract
		// ours to get the distance.
		long relDiff = v.getPageAndSlot() - getPageAndSlot();
		// The distance must be nonzero: an entry may not link to itself.
		assert (relDiff != 0):relDiff;
		long value = getAbsDiff( relDiff );
		// No link was stored, so the new one is inserted right after the flag byte, ahead of id.
		if ( pos == 0 )
		{
			pos = start;
			pos++;
		}
		int newlen = packedLongLen( value );
		// The field is resized before packLong writes it, so the new value fits exactly between
		// the flag byte and id.
		if (newlen < oldlen)
		{
			shrinkObject( data, slot, pos, oldlen-newlen );
		}
		else if ((newlen > oldlen) && enlarge( data, slot, pos, newlen-oldlen ) )
		{
			// Get the new datapointer of the page.
			int newpos = pos-start;			// add to start == pos
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			if ( end <= start )
				throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

			if ( data[start] <= -127 )
			{
				// This object has been forwarded, get the page and slot of the object that now
				// holds our data
				long refPageSlot;
				if (data[start] == -128)
				// The relative distance to the forwarded object follows the flag byte
					refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
				else
				{
					refPageSlot = getForwardedOid();
				}
				// get page and slot from refPageSlot.
				slotpage = getPageFromPS( refPageSlot );
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPageSlot);
				assert( slot < Page.readUnsignedShort(data, 27) ):slot;
				offset = getOffset( data, slot );
				start = Page.readUnsignedShort( data, offset );
				end = Page.readUnsignedShort( data, offset-2 );
				assert( end > start );
			}
			pos = start + newpos;
		}
		// value is the distance encoded by getAbsDiff; getNextPrivate decodes it with getRelDiff.
		packLong( data, pos, value );
	}

	private void setNext(PermissionsEntry v)
	{
		checkWriteAuthority();
		setNextPrivate(v);
	}
	// Bypasses the write authority check.
	void setNextUnprotected(PermissionsEntry v)
	{
		setNextPrivate(v);
	}
	private int getIdPrivate()
	{
		// check for an interrupt first
		checkInterrupt();

		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		int pos = start;

		pos++;
		// id follows the flag byte, and the next link only when one is stored.
		if ( (data[start] & 0x40) == 0 ) {
			// NEXT is not NULL.
			pos += packedLongLen( data, pos );
		}
		assert(pos < end): pos;

		return unpackInt( data, pos );
	}
	private int getId()
	{
		checkReadAuthority();
		return getIdPrivate();
	}
	// Bypasses the read authority check.
	int getIdUnprotected()
	{
		return getIdPrivate();
	}
	private void setIdPrivate(int v)
	{
		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		// determine pos
		int pos = 0;
		int oldlen = 0;

		pos = start;
		pos++;
		if ( (data[start] & 0x40) == 0 ) {
			// NEXT is not NULL.
			pos += packedLongLen( data, pos );
		}

		assert(pos < end):pos;
		oldlen = packedIntLen( data, pos );

		// Compute the new size
		int newlen = packedIntLen( v );
		// Same resizing scheme as setNextPrivate: shrink or enlarge by the difference in packed
		// length, then write at the re-derived position.
		if (newlen < oldlen)
		{
			shrinkObject( data, slot, pos, oldlen-newlen );
		}
		else if ((newlen > oldlen) && enlarge( data, slot, pos, newlen-oldlen ) )
		{
			// Get the new datapointer of the page.
			int newpos = pos-start;			// add to start == pos
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			if ( end <= start )
				throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

			if ( data[start] <= -127 )
			{
				// This object has been forwarded, get the page and slot of the object that now
				// holds our data
				long refPageSlot;
				if (data[start] == -128)
				// The relative distance to the forwarded object follows the flag byte
					refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
				else
				{
					refPageSlot = getForwardedOid();
				}
				// get page and slot from refPageSlot.
				slotpage = getPageFromPS( refPageSlot );
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPageSlot);
				assert( slot < Page.readUnsignedShort(data, 27) ):slot;
				offset = getOffset( data, slot );
				start = Page.readUnsignedShort( data, offset );
				end = Page.readUnsignedShort( data, offset-2 );
				assert( end > start );
			}
			pos = start + newpos;
		}
		packInt( data, pos, v );
	}
	private void setId(int v)
	{
		checkWriteAuthority();
		setIdPrivate(v);
	}
	/**
	 * Private, but still called from DeserializerContinuationNext as an inner class.
	 */
	private void setIdUnprotected(int v)
	{
		setIdPrivate(v);
	}
	private int getAccessPrivate()
	{
		// check for an interrupt first
		checkInterrupt();

		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		int pos = start;

		// access is the third field: skip the flag byte, the optional next link, then id.
		pos++;
		if ( (data[start] & 0x40) == 0 ) {
			// NEXT is not NULL.
			pos += packedLongLen( data, pos );
		}
		pos += packedIntLen( data, pos );
		assert(pos < end): pos;

		return unpackInt( data, pos );
	}
	private int getAccess()
	{
		checkReadAuthority();
		return getAccessPrivate();
	}
	// Bypasses the read authority check.
	int getAccessUnprotected()
	{
		return getAccessPrivate();
	}
	private void setAccessPrivate(int v)
	{
		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		// determine pos
		int pos = 0;
		int oldlen = 0;
		pos = start;
		pos++;
		if ( (data[start] & 0x40) == 0 ) {
			// NEXT is not NULL.
			pos += packedLongLen( data, pos );
		}
		pos += packedIntLen( data, pos );
		assert(pos < end):pos;
		oldlen = packedIntLen( data, pos );
		// Compute the new size
		int newlen = packedIntLen( v );
		if (newlen < oldlen)
		{
			shrinkObject( data, slot, pos, oldlen-newlen );
		}
		else if ((newlen > oldlen) && enlarge( data, slot, pos, newlen-oldlen ) )
		{
			// Get the new datapointer of the page.
			int newpos = pos-start;			// add to start == pos
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			if ( end <= start )
				throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

			if ( data[start] <= -127 )
			{
				// This object has been forwarded, get the page and slot of the object that now
				// holds our data
				long refPageSlot;
				if (data[start] == -128)
				// The relative distance to the forwarded object follows the flag byte
					refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
				else
				{
					refPageSlot = getForwardedOid();
				}
				// get page and slot from refPageSlot.
				slotpage = getPageFromPS( refPageSlot );
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPageSlot);
				assert( slot < Page.readUnsignedShort(data, 27) ):slot;
				offset = getOffset( data, slot );
				start = Page.readUnsignedShort( data, offset );
				end = Page.readUnsignedShort( data, offset-2 );
				assert( end > start );
			}
			pos = start + newpos;
		}
		packInt( data, pos, v );
	}
	private void setAccess(int v)
	{
		checkWriteAuthority();
		setAccessPrivate(v);
	}
	// Bypasses the write authority check.
	void setAccessUnprotected(int v)
	{
		setAccessPrivate(v);
	}

	@Override
	public PermissionsEntry cloneObjectTo( Session s )
	{
		Page p = getPage();
		// Pending writes are flushed first so the page fetched through s reflects them. The clone
		// refers to the same page number and slot.
		p.flush();
		int pno = p.getPageId();
		Page p2 = s.getPage( pno );
		return new PermissionsEntry( p2, getSlot() );
	}
	/**
	 * The flag byte is written as stored, including 0x40, so the reader knows whether a next entry
	 * follows. The link bytes themselves are not written; the next entry is serialized instead.
	 */
	@Override
	protected SerializerContinuation serializeFields( DataStreamWriter serializer, SerializerContinuation stack ) throws IOException
	{
		// Get the datapointer of the page.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = Page.readUnsignedShort( data, offset );
		int end = Page.readUnsignedShort( data, offset-2 );
		if ( end <= start )
			throw new MinetraException( 104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );

		if ( data[start] <= -127 )
		{
			// This object has been forwarded, get the page and slot of the object that now
			// holds our data
			long refPageSlot;
			if (data[start] == -128)
			// The relative distance to the forwarded object follows the flag byte
				refPageSlot = getPageAndSlot() + getRelDiff( unpackLong( data, start+1 ) );
			else
			{
				refPageSlot = getForwardedOid();
			}
			// get page and slot from refPageSlot.
			slotpage = getPageFromPS( refPageSlot );
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert( slot < Page.readUnsignedShort(data, 27) ):slot;
			offset = getOffset( data, slot );
			start = Page.readUnsignedShort( data, offset );
			end = Page.readUnsignedShort( data, offset-2 );
			assert( end > start );
		}

		int pos = start;

		// flags
		byte v = data[pos];
		serializer.writeByte((byte)v);
		pos++;

		// next if needed
		if ( (data[start] & 0x40) == 0 ) {
			// NEXT is not NULL.
			long l = unpackLong( data, pos );
			pos += packedLongLen( l );

			long relDiff = getRelDiff( l );
			long oid = getPageAndSlot() + relDiff;
			Page p2 = getPageFromPS( oid );
			int s2 = getSlotFromPS( oid );
			PermissionsEntry o = PermissionsEntry.newPermissionsEntry( p2, s2 );
			// The next entry's continuation is pushed on top of the one for id and access, so the
			// next entry is handled first.
			stack = new SerializerContinuationNext( slotpage, start, end, pos, stack );
			stack = new ObjectSerializerContinuation( o, stack );
		}
		else
		{
			stack = new SerializerContinuationNext( slotpage, start, end, pos, stack );
		}
		return stack;
	}
	/**
	 * Copies id and access as their packed bytes, starting at fs, the position just past the next
	 * link.
	 */
	private class SerializerContinuationNext extends FieldSerializerContinuation
	{
		SerializerContinuationNext( 
			Page slotpage,
			int start,
			int end,
			int pos,
			SerializerContinuation next )
		{
			super( slotpage, start, end, pos, next );
		}
		@Override
		protected SerializerContinuation call( DataStreamWriter serializer, SerializerContinuation stack ) throws IOException
		{
			byte[] data = slotpage.getDataReadOnly();
			assert(fs < end): fs;
			// id
			int idlen = packedIntLen( data, fs );
			serializer.writeRawBytes( data, fs, idlen );
			fs += idlen;

			assert(fs < end): fs;
			// access
			int accesslen = packedIntLen( data, fs );
			serializer.writeRawBytes( data, fs, accesslen );
			fs += accesslen;

			PermissionsEntryStore.this.serializePostProcess( serializer );
			return stack;
		}
	}
	@Override
	protected DeserializeStep deserializeFields( Deserializer deserializer, DeserializeStep stack ) throws IOException
	{
		byte[] data;
		int slot;
		Page page;
		int offset;
		int start;
		int numflags = 1;
		byte[] flags = new byte[ numflags ];
		for (int i=0;i<numflags;i++)
			flags[i] = deserializer.readByte();

		// determine space needed on the page.
		// The objectsize of a PermissionsEntry with the specified structure.
		Session session = deserializer.getSession();
		// Reserves one byte per stored field; the setters run by DeserializerContinuationNext
		// resize each field to its packed length.
		int objectsize = 1;	// flags
		if ( (flags[0] & 0x40) == 0 )
		{
			++objectsize;		// next
		}
		// id
		++objectsize;
		// access
		++objectsize;
		// call AllocateObject
		// Ask for a place in the persistent store which we will fill with the data
		// of this object.
		StoredObject owner = deserializer.currentOwner();
		long pageSlot = allocateObject( session, owner.getPageid(), objectsize );
		page = getPageFromPS( session, pageSlot );
		slot = getSlotFromPS( pageSlot );

		// Get the read/write datapointer of the page.
		data = page.getDataReadWrite();
		offset = getOffset( data, slot );
		start = Page.readUnsignedShort( data, offset );
		// The flags are copied as read, including 0x40, before the fields are filled; the setters
		// use that bit to find each field's position. Page and slot are set next because the
		// setters locate the record through them.
		for (int i=0;i<numflags;i++)
			data[start+i] = flags[i];
		// set own page and slot.
		setPageAndSlot( page, slot );
		if ( (flags[0] & 0x40) != 0 )
		{
			stack = new DeserializerContinuationNext(null, flags, stack );
		}
		else
		{
			// A type byte of -128 means no next entry was written, so no link is set.
			int type = deserializer.readByte();
			if ( type == -128 )
			{
				stack = new DeserializerContinuationNext(null, flags, stack );
			}
			else
			{
				// Its continuation sits above DeserializerContinuationNext on the stack, so the
				// link is set only after the next entry has been read.
				PermissionsEntry o = newPermissionsEntry( null, 0, type );
				stack = new DeserializerContinuationNext(o, flags, stack );
				stack = new ObjectDeserializeStep( o, stack );
			}
		}
		return stack;
	}
  private class DeserializerContinuationNext extends DeserializeStep {
    private final PermissionsEntry value;
    private final byte [] flags;
    DeserializerContinuationNext( PermissionsEntry value, byte [] flags, DeserializeStep stack ) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }
    @Override
    protected DeserializeStep execute( Deserializer deserializer, 
             DeserializeStep stack ) throws IOException
     {
      // Fields are applied in stored order: link, id, access. The unprotected setters are used, so
      // no authority check is made while reading.
      if ( value != null ) {
        PermissionsEntryStore.this.setNextUnprotected( value );
      }
      // id
      int valueInt = deserializer.readInt();
      PermissionsEntryStore.this.setIdUnprotected( valueInt );
      // access
      valueInt = deserializer.readInt();
      PermissionsEntryStore.this.setAccessUnprotected( valueInt );
      PermissionsEntryStore.this.deserializePostProcess( deserializer );
      return stack;
    }
  }

	@Override
	public void addAllReferences( Set<Long> seen, Collection<StoredObject> objectsToProcess )
	{
		// next
		PermissionsEntry object = getNextUnprotected();
		addReference( seen, objectsToProcess, object );
		addNonXodObjectReferences( seen, objectsToProcess );
	}


}
