package com.minetra.dom.storage;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.LibraryContextNode;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.PersistentHashMap;

import java.io.IOException;

/**
 * Each accessor below finds this document's record in its page slot, follows the record if it was
 * moved elsewhere, then walks the variable-length fields in a fixed order to reach the one it
 * wants. The skip tests in every walk must match the present/absent flags that the writers set, or
 * the offsets drift.
 */
abstract class PagedDocument extends DomDocument {
	/**
	 * Deserialization step that stores a pending index entry and then reads the optional element
	 * value. It pushes the steps that finish reading the element.
	 */
	private class ValueFrame extends DeserializeStep {

		private final IndexLeafNode index;
		private final byte[] flags;
		private final int[] dataAdr;

		ValueFrame( IndexLeafNode index, byte[] flags, int[] dataAdr, DeserializeStep next )
		{
			super( next );
			this.index = index;
			this.flags = flags;
			this.dataAdr = dataAdr;
		}

		@Override
		protected DeserializeStep execute( Deserializer input, DeserializeStep stack )
		    throws IOException
		{
			// The index is null when HeaderReader found no index entry in the stream, and nothing
			// is stored then.
			if( index != null ) {
				writeIndexEntryUnchecked( index );
			}
			int b;
			// When bit 0x80 of this flag byte is set, the stream carries no value type byte at
			// all, and the element is read with no value.
			if( (flags[ dataAdr[ 3 ] ] & 0x80) == 0 ) {
				// a type byte of -128 marks a missing value
				if( (b = input.readByte()) == -128 ) {
					stack = new ElementDeserializer( null, flags, dataAdr, stack );
				} else {
					VersionRootList value = VersionRootList.create( null, 0, b );
					stack = new ElementDeserializer( value, flags, dataAdr, stack );
					// The object step is pushed on top of the ElementDeserializer that shares the
					// same value.
					stack = new ObjectDeserializeStep( value, stack );
				}
			} else {
				stack = new ElementDeserializer( null, flags, dataAdr, stack );
			}
			return stack;
		}

	}

	/**
	 * First deserialization step for a document header. It applies permissions, reads the optional
	 * packed int and the optional index entry, and queues ValueFrame.
	 */
	private class HeaderReader extends DeserializeStep {

		private final ShortMapEntry permissions;
		private final byte[] flags;
		private final int[] dataAdr;

		HeaderReader( ShortMapEntry perms, byte[] flags, int[] dataAdr, DeserializeStep next )
		{
			super( next );
			this.permissions = perms;
			this.flags = flags;
			this.dataAdr = dataAdr;
		}

		@Override
		protected DeserializeStep execute( Deserializer input, DeserializeStep stack )
		    throws IOException
		{
			if( permissions != null ) {
				setPermissionsInternalUnprotected( permissions );
			}
			int b;
			// When bit 2 is set, the stream holds no packed int for this document.
			if( (flags[ dataAdr[ 2 ] ] & 2) == 0 ) {
				setPackedIntInternal( input.readInt() );
			}
			// a type byte of -128 marks a missing value
			if( (b = input.readByte()) == -128 ) {
				stack = new ValueFrame( null, flags, dataAdr, stack );
			} else {
				IndexLeafNode value = IndexLeafNode.create( null, 0, b );
				stack = new ValueFrame( value, flags, dataAdr, stack );
				// The index object is read by the step pushed on top. ValueFrame receives the same
				// object and stores it.
				stack = new ObjectDeserializeStep( value, stack );
			}
			return stack;
		}

	}

	/**
	 * Writes the parent reference as a distance from this object's page-and-slot, resizing the
	 * record when the packed length changes.
	 */
	private void storeParentRef( LibraryContextNode parent )
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		// Slot end not past slot start means the slot holds no record, and the error names the
		// class, page and slot.
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		// the record was moved: follow it to the slot that holds the data
		if( data[ slotAdr ] <= -127 ) {
			// A marker of -128 stores the target as a packed distance from this object's own
			// page-and-slot. A marker of -127 takes the target from getForwardedOid().
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadWrite();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		// Field order is: header, a packed long, a packed int, two optional length-prefixed
		// blocks, two packed longs, then the parent reference.
		int adr = slotAdr;
		adr += headerSize( data, slotAdr );
		adr += packedLongLen( data, adr );
		adr += packedIntLen( data, adr );
		// The two blocks are skipped only when the record is not a forward stub and the flag bit
		// for the block is clear. A set bit (0x10 or 8) means the block is absent.
		if( !isForwarded( data, slotAdr ) ) {
			if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
				// A length-prefixed block covers its packed length plus that many bytes of
				// content.
				adr += packedIntLen( data, adr ) + unpackInt( data, adr );
			}
		}
		if( !isForwarded( data, slotAdr ) ) {
			if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
				adr += packedIntLen( data, adr ) + unpackInt( data, adr );
			}
		}
		adr += packedLongLen( data, adr );
		adr += packedLongLen( data, adr );
		int padr = adr;
		assert padr < endAdr;
		// The old byte count is needed because packed values vary in length. The new value may
		// need fewer or more bytes than the old one.
		int oldParentLen = packedLongLen( data, padr );
		long parentRef;
		if( parent != null ) {
			long loc = parent.getPageAndSlot();
			long diff = loc - getPageAndSlot();
			// A null parent is stored as 0. The assert keeps a parent from pointing at this record
			// itself.
			assert diff != 0L : diff;
			parentRef = getAbsDiff( diff );
		} else {
			parentRef = 0L;
		}
		int newParentLen = packedLongLen( parentRef );
		// Equal lengths are overwritten in place. A shorter value removes the extra bytes first,
		// and a longer one inserts bytes first.
		if( newParentLen < oldParentLen ) {
			shrinkObject( data, slot, padr, oldParentLen - newParentLen );
		} else if( newParentLen > oldParentLen ) {
			// This is the field's offset inside the record, kept so the same field can be found if
			// enlarge moves the record. For example, slotAdr 100 and padr 140 give 40; if the
			// record then starts at 300, the field is at 340.
			int diff = padr - slotAdr;
			// enlarging may move the record, so locate it again
			if( enlarge( data, slot, padr, newParentLen - oldParentLen ) ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" ).append(
					        getPageid() ).append( ", " ).append( getSlot() ).append(
					        ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
				padr = slotAdr + diff;
			}
		}
		packLong( data, padr, parentRef );
	}

	/**
	 * Public entry point, which checks write authority before changing the record.
	 */
	@Override
	public void setParentRef( LibraryContextNode parent )
	{
		checkWriteAuthority();
		storeParentRef( parent );
	}

	/**
	 * Writes without the authority check.
	 */
	private void setParentRefInternal( LibraryContextNode parent )
	{
		storeParentRef( parent );
	}

	/**
	 * Returns the node reference map, or null when the record is versioned or bit 0x20 of the
	 * value byte marks the reference as absent.
	 */
	private PersistentHashMap readNodeRef()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadOnly();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		if( !isVersioned( data, slotAdr ) ) {
			if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
				int adr = slotAdr;
				adr += headerSize( data, slotAdr );
				adr += packedLongLen( data, adr );
				adr += packedIntLen( data, adr );
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				// The third packed long is the parent reference. The node reference follows it.
				adr += packedLongLen( data, adr );
				int padr = adr;
				assert padr < endAdr;
				long o = unpackLong( data, padr );
				long diff = getRelDiff( o );
				// Stored references are distances from this object's page-and-slot, so adding them
				// back gives the absolute target.
				long ref = getPageAndSlot() + diff;
				Page freePage = getPageFromPS( ref );
				int freeSlot = getSlotFromPS( ref );
				// With a version set, the map is opened at that version.
				if( getVersion() != null ) {
					return PersistentHashMap.openVersion( freePage, freeSlot,
					    getVersion() );
				}
				return PersistentHashMap.open( freePage, freeSlot );
			}
		}
		return null;
	}

	/**
	 * Public read, which checks read authority first.
	 */
	@Override
	public PersistentHashMap getNodeRef()
	{
		checkReadAuthority();
		return readNodeRef();
	}

	private PersistentHashMap readNodeRefUnchecked()
	{
		return readNodeRef();
	}

	/**
	 * Stores or removes the node reference. Absence is recorded by bit 0x20 of the value byte, and
	 * its bytes are removed from the record.
	 */
	private void writeNodeRef( PersistentHashMap nodeRef )
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadWrite();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		int padr = 0;
		int oldParentLen = 0;
		// padr stays 0 when the field is currently absent. It is then computed after the flag is
		// cleared, and oldParentLen 0 means every byte is inserted.
		if( !isVersioned( data, slotAdr ) && (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			padr = adr;
			assert padr < endAdr;
			oldParentLen = packedLongLen( data, padr );
		} else {
			if( hasPrefix() ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
			}
			// The present bit is cleared before the field position is computed. The later walk
			// relies on that bit only for fields after the node reference.
			data[ slotAdr + valueOffset( data, slotAdr ) ] &= ~0x20;
		}
		// Removal sets the absent bit again and deletes the old bytes, so later fields shift back.
		// If the field was already absent, there is nothing to delete.
		if( nodeRef == null ) {
			int offs = slotAdr;
			data[ offs += valueOffset( data, offs ) ] |= 0x20;
			if( oldParentLen != 0 ) {
				shrinkObject( data, slot, padr, oldParentLen );
			}
			return;
		}
		long loc = nodeRef.getPageAndSlot();
		long diff = loc - getPageAndSlot();
		assert diff != 0L : diff;
		long parentRef = getAbsDiff( diff );
		// The position is found by the same walk as readNodeRef, since the field was absent on
		// entry.
		if( padr == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			padr = adr;
		}
		int newParentLen = packedLongLen( parentRef );
		if( newParentLen < oldParentLen ) {
			shrinkObject( data, slot, padr, oldParentLen - newParentLen );
		} else if( newParentLen > oldParentLen ) {
			int diff2 = padr - slotAdr;
			if( enlarge( data, slot, padr, newParentLen - oldParentLen ) ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
				// The field keeps its offset inside the record, so its address is rebuilt from the
				// new record start.
				padr = slotAdr + diff2;
			}
		}
		packLong( data, padr, parentRef );
	}

	/**
	 * Public write, which checks write authority first.
	 */
	@Override
	public void setNodeRef( PersistentHashMap nodeRef )
	{
		checkWriteAuthority();
		writeNodeRef( nodeRef );
	}

	private void writeNodeRefInternal( PersistentHashMap nodeRef )
	{
		writeNodeRef( nodeRef );
	}

	/**
	 * Returns the permissions entry, or null when the record is versioned or bit 0x10 of the value
	 * byte marks permissions as absent.
	 */
	private ShortMapEntry readPermissions()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadOnly();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		if( !isVersioned( data, slotAdr ) ) {
			if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x10) == 0 ) {
				int adr = slotAdr;
				adr += headerSize( data, slotAdr );
				adr += packedLongLen( data, adr );
				adr += packedIntLen( data, adr );
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				// Permissions follow the node reference, which is skipped only when present, by
				// the same test readNodeRef uses.
				if( !isVersioned( data, slotAdr ) ) {
					if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
						adr += packedLongLen( data, adr );
					}
				}
				int padr = adr;
				assert padr < endAdr;
				long o = unpackLong( data, padr );
				long diff = getRelDiff( o );
				long ref = getPageAndSlot() + diff;
				Page freePage = getPageFromPS( ref );
				int freeSlot = getSlotFromPS( ref );
				return ShortMapEntry.open( freePage, freeSlot );
			}
		}
		return null;
	}

	/**
	 * Read with an authority check.
	 */
	private ShortMapEntry readPermissionsChecked()
	{
		checkReadAuthority();
		return readPermissions();
	}

	/**
	 * Read without an authority check, used by internal callers.
	 */
	@Override
	protected ShortMapEntry getPermissionsInternalUnprotected()
	{
		return readPermissions();
	}

	private void writePermissions( ShortMapEntry permissions )
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadWrite();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		int padr = 0;
		int oldParentLen = 0;
		// Same layout and resize logic as writeNodeRef, with bit 0x10 as the absent flag and one
		// extra optional field to skip.
		if( !isVersioned( data, slotAdr ) && (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x10) == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			if( !isVersioned( data, slotAdr ) ) {
				if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
					adr += packedLongLen( data, adr );
				}
			}
			padr = adr;
			assert padr < endAdr;
			oldParentLen = packedLongLen( data, padr );
		} else {
			if( hasPrefix() ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
			}
			// The absent bit is cleared first. If permissions are null it is set again below, so
			// the bit always ends up matching the argument.
			data[ slotAdr + valueOffset( data, slotAdr ) ] &= ~0x10;
		}
		if( permissions == null ) {
			int offs = slotAdr;
			data[ offs += valueOffset( data, offs ) ] |= 0x10;
			if( oldParentLen != 0 ) {
				// All old permission bytes are removed, so the packed int after them moves back.
				shrinkObject( data, slot, padr, oldParentLen );
			}
			return;
		}
		long loc = permissions.getPageAndSlot();
		long diff = loc - getPageAndSlot();
		assert diff != 0L : diff;
		long parentRef = getAbsDiff( diff );
		if( padr == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			if( !isVersioned( data, slotAdr ) ) {
				if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
					adr += packedLongLen( data, adr );
				}
			}
			padr = adr;
		}
		int newParentLen = packedLongLen( parentRef );
		if( newParentLen < oldParentLen ) {
			shrinkObject( data, slot, padr, oldParentLen - newParentLen );
		} else if( newParentLen > oldParentLen ) {
			int diff2 = padr - slotAdr;
			if( enlarge( data, slot, padr, newParentLen - oldParentLen ) ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
				padr = slotAdr + diff2;
			}
		}
		packLong( data, padr, parentRef );
	}

	/**
	 * Write with an authority check.
	 */
	private void setPermissionsChecked( ShortMapEntry permissions )
	{
		checkWriteAuthority();
		writePermissions( permissions );
	}

	/**
	 * Write without an authority check. HeaderReader calls it while deserializing.
	 */
	@Override
	protected void setPermissionsInternalUnprotected(
	    ShortMapEntry permissions )
	{
		writePermissions( permissions );
	}

	/**
	 * Returns the packed int that follows the permissions. It returns -1 when the record is
	 * versioned or bit 2 of the value byte marks the int as absent.
	 */
	private int readPackedInt()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadOnly();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		if( !isVersioned( data, slotAdr ) ) {
			if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 2) == 0 ) {
				int adr = slotAdr;
				adr += headerSize( data, slotAdr );
				adr += packedLongLen( data, adr );
				adr += packedIntLen( data, adr );
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				if( !isVersioned( data, slotAdr ) ) {
					if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
						adr += packedLongLen( data, adr );
					}
				}
				// Both the node reference and the permissions come before the int, and each is
				// skipped only when its absent bit is clear.
				if( !isVersioned( data, slotAdr ) ) {
					if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedLongLen( data, adr );
					}
				}
				int padr = adr;
				assert padr < endAdr;
				return unpackInt( data, padr );
			}
		}
		return -1;
	}

}
