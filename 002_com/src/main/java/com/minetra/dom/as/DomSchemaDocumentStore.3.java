package com.minetra.dom.as;
import com.minetra.core.PermissionsEntry;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChildContext;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

// Flag bits in the object header: byte 1 bit 0x10 and bit 0x08 mark trimmed variable
// length fields, byte 2 bit 0x20 marks a null metadata reference and bit 0x10 a null
// permissions reference.
abstract class DomSchemaDocumentStore extends DomDocument {

// context --------------------------------------------------------------------

	// --- class internal
	private DomLibraryChildContext getLibraryChildContextPrivate() {
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		// The slot entry holds the object start at offset and its exclusive end two bytes earlier.
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		// A slot whose end does not lie past its start holds no object, so this raises error 104
		// naming the class, page and slot.
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			// A first byte of -128 or -127 marks a forwarding stub. With -128, the target oid
			// follows as a packed difference relative to this object. With -127, it comes from
			// getForwardedOid. Everything below works on the target record, not on the stub.
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			// The forwarded slot must be below the two-byte value at page offset 27.
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Record layout after the three header bytes: a packed long, a packed int, and two
		// length-prefixed fields that are present only while their byte 1 flag is clear. Then come
		// two packed longs and the library child context reference. Every reader and writer walks
		// this same order, so adding or reordering a field means changing all of them.
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		// A present field is its packed length followed by that many bytes, so a one-byte prefix
		// holding 5 moves pos on by 6.
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		// A packed 0 stands for no library child context. Unlike metadata and permissions, this
		// reference always occupies bytes, even when null.
		if (packed==0) {
			return	null;
		}
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		// Targets are stored relative to this object's own oid: with an own oid of 1000 and a
		// difference of -3, the target is 997.
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		DomLibraryChildContext result;
		result	= DomLibraryChildContext.newDomLibraryChildContext(idpage, idslot);
		return	result;
	}
	/**
	 * Checks read authority first; the Unprotected variant skips that check.
	 */
	private DomLibraryChildContext getLibraryChildContext() {
		checkReadAuthority();
		return	getLibraryChildContextPrivate();
	}
	@Override
	protected DomLibraryChildContext getLibraryChildContextUnprotected() {
		return	getLibraryChildContextPrivate();
	}
	private void setLibraryChildContextPrivate(DomLibraryChildContext value) {
		Page	slotpage;
		byte[]	data;		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		// The write path takes pages for writing, including the forwarded target page, so changes
		// land in the record that readers resolve to.
		data	= slotpage.getDataReadWrite();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadWrite();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int		oldlen		= 0;	// len of value part
		int		refOffset	= 0;	// offset of value part
		int		pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		refOffset	= pos;
		assert refOffset < end;
		// The old width is kept so the record can be shrunk or grown by exactly the difference
		// before the new value is written.
		oldlen		= packedLongLen(data, refOffset);
		long	packed;		// oid
		if (value == null) {
			packed	= 0;
		}
		else {
			long	diff;		// difference between oids
			diff	= value.getPageAndSlot()-getPageAndSlot();
			// The target is never this object itself.
			assert diff!=0
				: diff;
			packed	= getAbsDiff(diff);
		}
		int len;	// length of oid when packed
		len	= packedLongLen(packed);
		// The record is resized in place at refOffset so the packed value fits without padding.
		// Equal widths are simply overwritten.
		if (len < oldlen) {
			shrinkObject(data, slot, refOffset, oldlen-len);
		}
		else if (len > oldlen) {
			// A true result means the object may have moved. The value offset is therefore kept
			// relative to start, and the slot, stub included, is resolved again before writing.
			if (enlarge(data, slot, refOffset, len-oldlen)) {
				int		relative;	// relative refOffset
				relative	= refOffset-start;
				slotpage	= getPage();	// reget, enlarge might have moved this object
				data	= slotpage.getDataReadWrite();
				slot	= getSlot();
				offset	= getOffset(data, slot);
				start	= Page.readUnsignedShort(data, offset);
				end		= Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= -127) {
					long refps;	// oid of the referenced object
					if (data[start] == -128) {
						refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps	= getForwardedOid();
					}
					slotpage	= getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27)
						: slot;
					offset	= getOffset(data, slot);
					start	= Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				// Rebase the value offset on the possibly new start.
				refOffset	= start+relative;
			}
		}
		packLong(data, refOffset, packed);
	}
	@Override
	protected void setLibraryChildContext(DomLibraryChildContext value) {
		checkWriteAuthority();
		setLibraryChildContextPrivate(value);
	}
	private void setLibraryChildContextUnprotected(DomLibraryChildContext value) {
		setLibraryChildContextPrivate(value);
	}

// metadata -------------------------------------------------------------------

	// --- class internal
	private Metadata getMetadataInternalPrivate() {
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Metadata has no bytes at all while byte 2 bit 0x20 is set, so the flag decides null here
		// rather than a stored 0.
		if ((data[start+2] & 0x20) != 0) {
			return	null;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);	// librarychildcontext
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		Metadata	result;
		result	= Metadata.newMetadata(idpage, idslot);
		return	result;
	}
	@Override
	public Metadata getMetadataInternal() {
		checkReadAuthority();
		return	getMetadataInternalPrivate();
	}
	private Metadata getMetadataInternalUnprotected() {
		return	getMetadataInternalPrivate();
	}
	private void setMetadataInternalPrivate(Metadata value) {
		Page	slotpage;
		byte[]	data;		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadWrite();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadWrite();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int		oldlen		= 0;	// len of value part
		int		refOffset	= 0;	// offset of value part
		// A null metadata has no slot, so refOffset 0 and oldlen 0 mark that the slot still has to
		// be created. The flag is cleared first. If value is also null, the flag is set again
		// below and the record stays as it was.
		if ((data[start+2] & 0x20) != 0) {
// metadata is null and takes no space yet
			data[start+2]	&= ~0x20;
		}
		else {
			int pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			refOffset	= pos;
			assert refOffset < end;
			oldlen	= packedLongLen(data, refOffset);
		}
		long	packed;		// oid
		if (value == null) {
			int		pos;
			pos		= start;
			pos		+= 2;
			// Setting the flag makes readers skip the metadata. Any old bytes are then removed so
			// the permissions and namebase references after it move up.
			data[pos]	|= 0x20;
			if (oldlen!=0) {
				shrinkObject(data, slot, refOffset, oldlen);
			}
			return;
		}
		long	diff;		// difference between oids
		diff	= value.getPageAndSlot()-getPageAndSlot();
		assert diff!=0
			: diff;
		packed	= getAbsDiff(diff);
		// refOffset 0 means no metadata bytes existed before. The insertion point is right after
		// the library child context, and since oldlen is 0, the enlarge call below inserts the
		// full width.
		if (refOffset == 0) {
			int		pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			refOffset	= pos;
		}
		int len;	// length of oid when packed
		len	= packedLongLen(packed);
		if (len < oldlen) {
			shrinkObject(data, slot, refOffset, oldlen-len);
		}
		else if (len > oldlen) {
			if (enlarge(data, slot, refOffset, len-oldlen)) {
				int		relative;	// relative refOffset
				relative	= refOffset-start;
				slotpage	= getPage();	// reget, enlarge might have moved this object
				data	= slotpage.getDataReadWrite();
				slot	= getSlot();
				offset	= getOffset(data, slot);
				start	= Page.readUnsignedShort(data, offset);
				end		= Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= -127) {
					long refps;	// oid of the referenced object
					if (data[start] == -128) {
						refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps	= getForwardedOid();
					}
					slotpage	= getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27)
						: slot;
					offset	= getOffset(data, slot);
					start	= Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				refOffset	= start+relative;
			}
		}
		packLong(data, refOffset, packed);
	}
	@Override
	public void setMetadataInternal(Metadata value) {
		checkWriteAuthority();
		setMetadataInternalPrivate(value);
	}
	private void setMetadataInternalUnprotected(Metadata value) {
		setMetadataInternalPrivate(value);
	}

// permissions ----------------------------------------------------------------

	// --- class internal
	private PermissionsEntry getPermissionsInternalPrivate() {
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Permissions take no bytes while byte 2 bit 0x10 is set.
		if ((data[start+2] & 0x10) != 0) {
			return	null;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);	// librarychildcontext
		// The metadata reference is skipped only when present, so the permissions offset shifts
		// with the metadata flag.
		if ((data[start+2] & 0x20) == 0) {
			pos	+= packedLongLen(data, pos);	// metadata
		}
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		PermissionsEntry	result;
		result	= PermissionsEntry.newPermissionsEntry(idpage, idslot);
		return	result;
	}
	private PermissionsEntry getPermissionsInternal() {
		checkReadAuthority();
		return	getPermissionsInternalPrivate();
	}
	@Override
	protected PermissionsEntry getPermissionsInternalUnprotected() {
		return	getPermissionsInternalPrivate();
	}
	private void setPermissionsInternalPrivate(PermissionsEntry value) {
		Page	slotpage;
		byte[]	data;		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadWrite();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadWrite();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int		oldlen		= 0;	// len of value part
		int		refOffset	= 0;	// offset of value part
		// Same scheme as for metadata, with byte 2 bit 0x10 marking null.
		if ((data[start+2] & 0x10) != 0) {
// permissionsinternal is null and takes no space yet
			data[start+2]	&= ~0x10;
		}
		else {
			int pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			if ((data[start+2] & 0x20) == 0) {
				pos	+= packedLongLen(data, pos);	// metadata
			}
			refOffset	= pos;
			assert refOffset < end;
			oldlen	= packedLongLen(data, refOffset);
		}
		long	packed;		// oid
		if (value == null) {
			int		pos;
			pos		= start;
			pos		+= 2;
			data[pos]	|= 0x10;
			// oldlen is 0 when permissions were already null, so nothing is removed.
			if (oldlen!=0) {
				shrinkObject(data, slot, refOffset, oldlen);
			}
			return;
		}
		long	diff;		// difference between oids
		diff	= value.getPageAndSlot()-getPageAndSlot();
		assert diff!=0
			: diff;
		packed	= getAbsDiff(diff);
		// Same insertion point as in the metadata setter, plus the metadata width when metadata is
		// present.
		if (refOffset == 0) {
			int		pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			if ((data[start+2] & 0x20) == 0) {
				pos	+= packedLongLen(data, pos);	// metadata
			}
			refOffset	= pos;
		}
		int len;	// length of oid when packed
		len	= packedLongLen(packed);
		if (len < oldlen) {
			shrinkObject(data, slot, refOffset, oldlen-len);
		}
		else if (len > oldlen) {
			if (enlarge(data, slot, refOffset, len-oldlen)) {
				int		relative;	// relative refOffset
				relative	= refOffset-start;
				slotpage	= getPage();	// reget, enlarge might have moved this object
				data	= slotpage.getDataReadWrite();
				slot	= getSlot();
				offset	= getOffset(data, slot);
				start	= Page.readUnsignedShort(data, offset);
				end		= Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= -127) {
					long refps;	// oid of the referenced object
					if (data[start] == -128) {
						refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps	= getForwardedOid();
					}
					slotpage	= getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27)
						: slot;
					offset	= getOffset(data, slot);
					start	= Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				refOffset	= start+relative;
			}
		}
		packLong(data, refOffset, packed);
	}
	private void setPermissionsInternal(PermissionsEntry value) {
		checkWriteAuthority();
		setPermissionsInternalPrivate(value);
	}
	@Override
	protected void setPermissionsInternalUnprotected(PermissionsEntry value) {
		setPermissionsInternalPrivate(value);
	}

// namebase -------------------------------------------------------------------

	// --- class internal
	private Namebase getNameBaseInternalPrivate() {
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);	// librarychildcontext
		if ((data[start+2] & 0x20) == 0) {
			pos	+= packedLongLen(data, pos);	// metadata
		}
		// The namebase reference follows permissions, and both optional references before it are
		// skipped only when present. Changing either null flag therefore moves this offset.
		if ((data[start+2] & 0x10) == 0) {
			pos	+= packedLongLen(data, pos);	// permissions
		}
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		// A packed 0 means no namebase.
		if (packed==0) {
			return	null;
		}
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		Namebase	result;
		result	= Namebase.newNamebase(idpage, idslot);
		return	result;
	}
	private Namebase getNameBaseInternal() {
		checkReadAuthority();
		return	getNameBaseInternalPrivate();
	}
	@Override
	protected Namebase getNameBaseInternalUnprotected() {
		return	getNameBaseInternalPrivate();
	}
}
