package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

/**
 * DOM node whose fields are stored persistently in a page slot.
 */
abstract class StoredNode2 extends NodeBase 
{	
	/**
	 * Sets the parent link after checking write authority.
	 * @param ref The parent node.
	 */
	@Override
	protected void setParentLink(LibraryContext ref) {
		// The check runs before the page is opened for writing, so if it throws, the record is
		// left untouched.
		checkWriteAuthority();
		storeParentLink(ref);
	}

	/**
	 * Deserialization step that applies the linked node read earlier and then sets up permission
	 * restoring. When bit 4 of flags[1] is set, or the stream's type byte is -128, the permission
	 * step receives null. Otherwise a PermissionEntry of that type is created and filled first.
	 */
	private class ChildLinkReader extends DeserializeStep {
		ChildLinkReader(ObjectHashTable value, byte []flags, DeserializeStep stack) {
			super(stack);
			linkedNode = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer d, DeserializeStep stack) throws IOException {
			if(linkedNode != null) 
					setLinkedNodeInternal(linkedNode);
			if((flags[1] & 4) == 0) {
				int type = d.readByte();
				if(type == -128) {
					stack = new PermissionStep(null, flags, stack);
				} else {
					PermissionEntry permissions;
					stack = new PermissionStep(permissions = PermissionEntry.create(null, 0, type), flags, stack);
					// Pushed after PermissionStep so that it is the step returned and advances
					// first, filling the entry before PermissionStep receives it.
					stack = new DeserializeObjectStep(permissions, stack);
				}
			} else {
				stack = new PermissionStep(null, flags, stack);
			}
			return stack;
		}

		private final ObjectHashTable linkedNode;
		private final byte []flags;
	}
	


	/**
	 * Sets the owner link if one is given, then reads the id and, unless bit 0x10 of flags[1] is
	 * set, a string. The type byte that follows gives BigValueStage either null (-128) or a new
	 * VersionListNode, which is deserialized before that stage runs.
	 */
	private class IdFrame extends DeserializeStep {
		IdFrame(ChildIndexNode node, byte []flags, DeserializeStep stack) {
			super(stack);
			this.node = node;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer d, DeserializeStep stack) throws IOException {
			if(node != null) 
				setOwnerLinkRaw(node);
			long id = d.readLong();
		    setLongField(id); 
			if((flags[1] & 0x10) == 0) {
				String name = d.readString();
				storeStringValue(name);
			}
			int type = d.readByte();
			if(type == -128) {
				stack = new BigValueStage(null, flags, stack);
			} else {
				VersionListNode node;
				stack = new BigValueStage(node = VersionListNode.create(null, 0, type), flags, stack);
				stack = new DeserializeObjectStep(node, stack);
			}
			return stack;
		}

		private final ChildIndexNode node;
		private final byte []flags;
	}
	
	/**
	 * Final step for this object. It writes the reference and, unless bit 0x80 of flags[1] is set,
	 * a string, then runs post-processing and reads the owner fields. endObject comes last so that
	 * nothing for this object is read after it is closed. No new step is pushed; the caller's
	 * stack is returned.
	 */
	private class FinishStep extends DeserializeStep {
		FinishStep(BackLink parent, byte []flags, DeserializeStep stack) {
			super(stack);
			this.content = parent;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer d, DeserializeStep stack) throws IOException {
			if(content != null)
				writeReferenceUnchecked(content);
			if((flags[1] & 0x80) == 0) {
				String v = d.readString();
				writeStringUnchecked(v);
			}
			deserializePostProcess(d);
			deserializeOwnerFields(d);
			d.endObject();
			return stack;
		}

		private final BackLink content;
		private final byte []flags;
	}
	

	/**
	 * This method is used only from within setParentLink() */
	private void storeParentLink(LibraryContext pParent)
	{
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		int oldlen, len, fieldOffset;
		long val;
		
		 page = getPage();
		 pageData = page.getDataReadWrite();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 // The slot directory holds the record start at offset and its end two bytes below. If end
		 // is not above start there is nothing to parse, and error 104 is thrown naming the class,
		 // page and slot.
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 // A first header byte of -128 or -127 marks a forwarding stub. With -128 a relative
		 // distance is packed right after that byte; with -127 the target comes from
		 // getForwardedOid(). All field offsets below are taken from the forwarded record, not
		 // from the stub.
		 if(pageData[start] <= -127) {// forwarded
			  long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
		
			  page = getPageFromPS(newoid);
			  pageData = page.getDataReadWrite();
			  slot = getSlotFromPS(newoid);
			  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			  offset = getOffset(pageData, slot);
			  start = Page.readUnsignedShort(pageData, offset);
			  end = Page.readUnsignedShort(pageData, offset-2);
			  assert end > start;
		} 
		 oldlen = 0;
		 fieldOffset = 0;
		 // After the three header bytes a record holds a packed long, a packed int, two
		 // length-prefixed strings that are absent when bits 0x40 and 0x20 of the second header
		 // byte are set, two packed longs, the parent link, the linked node (absent when bit 8 is
		 // set), the permissions link (absent when bit 4 is set) and the owner link. Every reader
		 // and writer walks the fields in this order, so adding or reordering a field means
		 // changing every walk.
		 int cursor = start;
		 cursor += 3; // header bytes
		 cursor += packedLongLen(pageData, cursor);
		 cursor += packedIntLen(pageData, cursor);
		 if((pageData[start+1] & 0x40) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
		 }
		 if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
		 }
		 cursor += packedLongLen(pageData, cursor);
		 cursor += packedLongLen(pageData, cursor);
		 fieldOffset = cursor;//position of the parent link
		 assert fieldOffset < end;
		 oldlen = packedLongLen(pageData, fieldOffset);
		
		// A null parent is stored as 0 rather than by a flag bit, so the parent field is always
		// present and only its width changes.
		if(pParent == null) {
			val = 0L;
		} else {
			long pd = pParent.getPageAndSlot() - getPageAndSlot();
			// A node never links to itself; the assert rejects a zero distance before it is
			// encoded.
			assert pd != 0 : pd;
			val = getAbsDiff(pd);
		}
		len = packedLongLen(val);
		// Links are variable-width, so a new value can need fewer or more bytes than the old one.
		// Replacing a 3-byte encoding with a 1-byte one removes 2 bytes at fieldOffset; the
		// reverse inserts 2 bytes.
		if(len < oldlen) {
			shrinkObject(pageData, slot, fieldOffset, oldlen - len);
		} else if(len > oldlen) {
			 // When enlarge returns true the record may have moved, so pageData, slot and start
			 // are stale. The record is located again from this node's own page and slot,
			 // following any forwarding, and the field's distance from the record start is
			 // reapplied. For example, a field at start+40 lands at 140 if the record now starts
			 // at 100.
			 if(enlarge(pageData, slot, fieldOffset, len - oldlen)) {
				// the object may have moved; locate it again
				int delta = fieldOffset - start;
				 page = getPage();
				 pageData = page.getDataReadWrite();
				 slot = getSlot();
				 offset = getOffset(pageData, slot);
				 start = Page.readUnsignedShort(pageData, offset);
				 end = Page.readUnsignedShort(pageData, offset-2);
				  if(end <= start)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				 if(pageData[start] <= -127) {
					  long newoid = (pageData[start] == -128 ?
											getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
											getForwardedOid());
		
					  page = getPageFromPS(newoid);
					  pageData = page.getDataReadWrite();
					  slot = getSlotFromPS(newoid);
					  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
					  offset = getOffset(pageData, slot);
					  start = Page.readUnsignedShort(pageData, offset);
					  end = Page.readUnsignedShort(pageData, offset-2);
					  assert end > start;
				}
				 fieldOffset = start + delta;	
			}
		}
		// Written only after the space has been resized, so packLong fills exactly len bytes.
		packLong(pageData, fieldOffset, val);
	}
 	
	/**
	 * Returns the linked Node or null.
	 */
	private ObjectHashTable readLinkedNode() 
	{
		checkInterrupt();
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		
		 page = getPage();
		 pageData = page.getDataReadOnly();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			long newoid = (pageData[start] == -128 ?
								getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
								getForwardedOid());
			
			page = getPageFromPS(newoid);
			pageData = page.getDataReadOnly();
			slot = getSlotFromPS(newoid);
			assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			offset = getOffset(pageData, slot);
			start = Page.readUnsignedShort(pageData, offset);
			end = Page.readUnsignedShort(pageData, offset-2);
			assert end > start;
		}
		// Bit 8 means no linked node field is stored, so null is returned without walking the
		// record.
		if((pageData[start+1] & 8) != 0)
			return null;
		
		int cursor = start;
		cursor += 3; // header bytes
		cursor += packedLongLen(pageData, cursor);
		cursor += packedIntLen(pageData, cursor);
		if((pageData[start+1] & 0x40) == 0) { 
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		cursor += packedLongLen(pageData, cursor);
		cursor += packedLongLen(pageData, cursor);
		// Skips the parent link; the linked node follows it directly.
		cursor += packedLongLen(pageData, cursor);
		assert cursor < end;

		long val = unpackLong(pageData, cursor);
		
		long diff = getRelDiff(val);
		// Links hold an encoded distance from this node's page-and-slot value. getRelDiff decodes
		// it, and adding it back gives the target's page and slot.
		long OID = getPageAndSlot()+ diff;
		page = getPageFromPS(OID);
		slot = getSlotFromPS(OID);
		return ObjectHashTable.load(page, slot);
	}
	
	/**
	 * Returns the linked node after checking read authority.
	 * @return the linked node or null
	 */
	@Override
	public ObjectHashTable getLinkedNode() {
	   checkReadAuthority();
	   return readLinkedNode();
	}
  	
	/**
	 * Returns the linked node without checking read authority.
	 * @return the linked node or null
	 */
	private ObjectHashTable readLinkedNodeUnchecked() {
		return readLinkedNode();
	}
	
	/**
	 * Stores the link to the given node, or clears it when null.
	 * @param pLinkedNode The node to link to
	 */
	private void writeLinkedNode(ObjectHashTable pLinkedNode) {
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		int oldlen, len, fieldOffset;
		long val;
		
		 page = getPage();
		 pageData = page.getDataReadWrite();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			  long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
		
			  page = getPageFromPS(newoid);
			  pageData = page.getDataReadWrite();
			  slot = getSlotFromPS(newoid);
			  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			  offset = getOffset(pageData, slot);
			  start = Page.readUnsignedShort(pageData, offset);
			  end = Page.readUnsignedShort(pageData, offset-2);
			  assert end > start;
		} 
		 oldlen = 0;
		 fieldOffset = 0;
		// With bit 8 set there is no field yet, so oldlen stays 0 and fieldOffset stays 0, which
		// means the insertion point is not yet found. The bit is cleared here and set again below
		// if the new link is null.
		if((pageData[start+1] & 8) != 0) {// no linked node
			 pageData[start+1] &= ~8;
		} else {// skip to the linked node
			int cursor = start;
			 cursor += 3; // header bytes
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedIntLen(pageData, cursor);
			 if((pageData[start+1] & 0x40) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 if((pageData[start+1] & 0x20) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor); 
			 fieldOffset = cursor;//position of linkedNode
			 assert fieldOffset < end;
			 oldlen = packedLongLen(pageData, fieldOffset);
		}
		// A null link removes the field's bytes entirely instead of storing 0. Adding or removing
		// this field shifts the permissions and owner fields that follow it.
		if(pLinkedNode == null) {
			pageData[start+1] |= 8;
			if(oldlen != 0) 
				shrinkObject(pageData, slot, fieldOffset, oldlen);
			return;
		}

		{
			 long rd = pLinkedNode.getPageAndSlot() - getPageAndSlot();
			 assert rd != 0 : rd;
			 val = getAbsDiff(rd);
		}
		// The field was absent, so this walk finds where the linked node belongs: right after the
		// parent link.
		if(fieldOffset == 0) {
			int cursor = start;
			 cursor += 3; // header bytes
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedIntLen(pageData, cursor);
			 if((pageData[start+1] & 0x40) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 if((pageData[start+1] & 0x20) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor); 
			 fieldOffset = cursor;//position of linkedNode
		 }
		 len = packedLongLen(val);
		if(len < oldlen) {
			shrinkObject(pageData, slot, fieldOffset, oldlen - len);
		} else if(len > oldlen) {
			 if(enlarge(pageData, slot, fieldOffset, len - oldlen)) {
				// the object may have moved; locate it again
				int delta = fieldOffset - start;
				 page = getPage();
				 pageData = page.getDataReadWrite();
				 slot = getSlot();
				 offset = getOffset(pageData, slot);
				 start = Page.readUnsignedShort(pageData, offset);
				 end = Page.readUnsignedShort(pageData, offset-2);
				  if(end <= start)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				 if(pageData[start] <= -127) {
					  long newoid = (pageData[start] == -128 ?
											getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
											getForwardedOid());
		
					  page = getPageFromPS(newoid);
					  pageData = page.getDataReadWrite();
					  slot = getSlotFromPS(newoid);
					  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
					  offset = getOffset(pageData, slot);
					  start = Page.readUnsignedShort(pageData, offset);
					  end = Page.readUnsignedShort(pageData, offset-2);
					  assert end > start;
				}
				 fieldOffset = start + delta;	
			}
		}
		packLong(pageData, fieldOffset, val);
	}
    /**
     * Sets the linked node after checking write authority.
     * @param ctrl The node to link to
     */
    @Override
    public void setLinkedNode(ObjectHashTable ctrl) {
        checkWriteAuthority();
        writeLinkedNode(ctrl);
    }

	  /**
	   * Used during deserialization and makes no write-authority check.
	   */
	  private void setLinkedNodeInternal(ObjectHashTable ctrl) {
		  writeLinkedNode(ctrl);
	}

	  private PermissionEntry readPermissionsLink() {
		checkInterrupt();
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		
		 page = getPage();
		 pageData = page.getDataReadOnly();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
			
			page = getPageFromPS(newoid);
			pageData = page.getDataReadOnly();
			slot = getSlotFromPS(newoid);
			assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			offset = getOffset(pageData, slot);
			start = Page.readUnsignedShort(pageData, offset);
			end = Page.readUnsignedShort(pageData, offset-2);
			assert end > start;
		}
		
		if((pageData[start+1] & 4) != 0) 
			return null;
			
		int cursor = start;
		cursor += 3; // header bytes
		cursor += packedLongLen(pageData, cursor);
		cursor += packedIntLen(pageData, cursor);
		if((pageData[start+1] & 0x40) == 0) { 
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		// The permissions field follows the linked node only when that node is stored, so its
		// offset depends on bit 8.
		if((pageData[start+1] & 8) == 0)
			cursor += packedLongLen(pageData, cursor);
		assert cursor < end;

		long val = unpackLong(pageData, cursor);
		
		long diff = getRelDiff(val);
		long OID = getPageAndSlot()+ diff;
		page = getPageFromPS(OID);
		slot = getSlotFromPS(OID);
		return PermissionEntry.load(page, slot);
	}

	  @Override
	  protected PermissionEntry getPermissionsInternalUnprotected() {
		return readPermissionsLink();
	}

	  private void writePermissionsLink(PermissionEntry pLibraryControlledBy) 
	  {
		  Page page ;
		  byte []pageData;
		  int slot;
		  int offset;
		  int start, end;
		  int oldlen, len, fieldOffset;
		  long val;
		  
		   page = getPage();
		   pageData = page.getDataReadWrite();
		   slot = getSlot();
		   offset = getOffset(pageData, slot);
		   start = Page.readUnsignedShort(pageData, offset);
		   end = Page.readUnsignedShort(pageData, offset-2);
		   if(end <= start)
			  throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		   if(pageData[start] <= -127) {// forwarded
				long newoid = (pageData[start] == -128 ?
										getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
										getForwardedOid());
		
				page = getPageFromPS(newoid);
				pageData = page.getDataReadWrite();
				slot = getSlotFromPS(newoid);
				assert slot < Page.readUnsignedShort(pageData, 27) : slot;
				offset = getOffset(pageData, slot);
				start = Page.readUnsignedShort(pageData, offset);
				end = Page.readUnsignedShort(pageData, offset-2);
				assert end > start;
			} 
		   oldlen = 0;
		   fieldOffset = 0;
		  // Same scheme as the linked node, using bit 4. The walk also skips the linked node when
		  // bit 8 is clear.
		  if((pageData[start+1] & 4) != 0) {// no permissions
			   pageData[start+1] &= ~4;
		  } else {// skip to the permissions
				int cursor = start;
				 cursor += 3; // header bytes
				 cursor += packedLongLen(pageData, cursor);
				 cursor += packedIntLen(pageData, cursor);
				 if((pageData[start+1] & 0x40) == 0) {
					cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
				 }
				 if((pageData[start+1] & 0x20) == 0) {
					cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
				 }
				 cursor += packedLongLen(pageData, cursor);
				 cursor += packedLongLen(pageData, cursor);
				 cursor += packedLongLen(pageData, cursor); 
				 if((pageData[start+1] & 8) == 0)
					cursor += packedLongLen(pageData, cursor);
				 fieldOffset = cursor;//position of the permissions
				 assert fieldOffset < end;
				 oldlen = packedLongLen(pageData, fieldOffset);
		  }
		  if(pLibraryControlledBy == null) {
			  pageData[start+1] |= 4;
			  if(oldlen != 0) 
				shrinkObject(pageData, slot, fieldOffset, oldlen);
			  return;
		  }

		  {
				 long rd = pLibraryControlledBy.getPageAndSlot() - getPageAndSlot();
				 assert rd != 0 : rd;
				 val = getAbsDiff(rd);
		  }
		if(fieldOffset == 0) {
			int cursor = start;
			 cursor += 3; // header bytes
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedIntLen(pageData, cursor);
			 if((pageData[start+1] & 0x40) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 if((pageData[start+1] & 0x20) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor); 
			if((pageData[start+1] & 8) == 0)
				cursor += packedLongLen(pageData, cursor);
			 fieldOffset = cursor;//position of the permissions
		 }
		 len = packedLongLen(val);
		if(len < oldlen) {
			shrinkObject(pageData, slot, fieldOffset, oldlen - len);
		} else if(len > oldlen) {
			 if(enlarge(pageData, slot, fieldOffset, len - oldlen)) {
				// the object may have moved; locate it again
				int delta = fieldOffset - start;
				 page = getPage();
				 pageData = page.getDataReadWrite();
				 slot = getSlot();
				 offset = getOffset(pageData, slot);
				 start = Page.readUnsignedShort(pageData, offset);
				 end = Page.readUnsignedShort(pageData, offset-2);
				  if(end <= start)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				 if(pageData[start] <= -127) {
					  long newoid = (pageData[start] == -128 ?
											getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
											getForwardedOid());
		
					  page = getPageFromPS(newoid);
					  pageData = page.getDataReadWrite();
					  slot = getSlotFromPS(newoid);
					  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
					  offset = getOffset(pageData, slot);
					  start = Page.readUnsignedShort(pageData, offset);
					  end = Page.readUnsignedShort(pageData, offset-2);
					  assert end > start;
				}
				 fieldOffset = start + delta;	
			}
		}
		packLong(pageData, fieldOffset, val);
	  }

	  @Override
	  protected void setPermissionsInternalUnprotected(PermissionEntry pPermissions) {
		 writePermissionsLink(pPermissions);
	}

	  /**
	   * @return the linked owner, or null when none is stored
	   */
	  private Namebase readOwnerLink() {
		checkInterrupt();
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		
		 page = getPage();
		 pageData = page.getDataReadOnly();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
		
			page = getPageFromPS(newoid);
			pageData = page.getDataReadOnly();
			slot = getSlotFromPS(newoid);
			assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			offset = getOffset(pageData, slot);
			start = Page.readUnsignedShort(pageData, offset);
			end = Page.readUnsignedShort(pageData, offset-2);
			assert end > start;
		} 
			
		int cursor = start;
		cursor += 3; // header bytes
		cursor += packedLongLen(pageData, cursor);
		cursor += packedIntLen(pageData, cursor);
		if((pageData[start+1] & 0x40) == 0) { 
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		if((pageData[start+1] & 8) == 0)
			cursor += packedLongLen(pageData, cursor);
		// The owner link has no presence bit. It is always stored, and 0 means no owner.
		if((pageData[start+1] & 4) == 0)
			cursor += packedLongLen(pageData, cursor);
		assert cursor < end;

		long val = unpackLong(pageData, cursor);
		if(val == 0L)
			return null;
		
		long diff = getRelDiff(val);
		long OID = getPageAndSlot()+ diff;
		page = getPageFromPS(OID);
		slot = getSlotFromPS(OID);
		return Namebase.load(page, slot);
	}


}
