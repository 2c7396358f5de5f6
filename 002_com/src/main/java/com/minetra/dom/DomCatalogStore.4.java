package com.minetra.dom;
import com.minetra.core.index.IndexListNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseRef;
import com.minetra.kernel.Page;

/**
 * Accessors for the reference fields of a catalog record, stored in this order: first child, last
 * child, index list head, database ref. Each holds a packed distance from this node's
 * page-and-slot, with 0 for null.
 */
abstract class DomCatalogStore extends DomLibrary {
	/**
	 * The write must go through the read-write array, since the field may be resized and
	 * rewritten.
	 */
	private void setFirstChildRefPrivate(DomNode value) {
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		// An end not past start is an empty or broken slot entry; error 104 names the class, page
		// and slot.
		if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		// A first byte of -128 or -127 marks a forwarding stub. With -128 the target is held at
		// start+1 as a packed distance from this node; otherwise getForwardedOid supplies it. The
		// reads below must use the target record, not the stub.
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		{
			int fs=start;
			oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&64)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&32)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo=fs;
			assert fo<end;
		}
		// Only this width matters; the earlier values of oldlen in the walk just advanced fs.
		oldlen=packedLongLen(a,fo);
		long d;
		// Null is stored as 0. The assert that a target differs from this node keeps 0 free to
		// mean null.
		if (value==null) d=0; 
		else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0: diff;
			d=getAbsDiff(diff);
		}
         
		// The packed width depends on the value, so the record shrinks or grows by the difference.
		// With equal widths the field is overwritten in place.
		int len=packedLongLen(d);
		if (len<oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
		} 
        
		else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
			int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			if (a[start]<-126) {
				long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
				slotpage=getPageFromPS(refps);
				a=slotpage.getDataReadWrite();
				slot=getSlotFromPS(refps);
				assert slot<Page.readUnsignedShort(a,27):slot;
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				assert end>start;
			}
			fo=start+relative;
		} 
		packLong(a,fo,d);
	}
	
	/**
	 * Checks write authority before changing the record.
	 */
	protected void setFirstChildRef(DomNode value) {
        checkWriteAuthority();
		setFirstChildRefPrivate(value);
		
	}
	/**
	 * Skips the authority check; only for callers that have already made it.
	 */
	private void setFirstChildRefUnprotected(DomNode value) {
		setFirstChildRefPrivate(value);
	}
	/**
	 * The last-child field follows the first-child field, so this walk skips one more packed long
	 * than setFirstChildRefPrivate.
	 */
	private DomNode getLastChildRefPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&64)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		if ((a[start+1]&32)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		if ((a[start+1]&8)==0) fs+=packedLongLen(a,fs);
		if ((a[start+1]&4)==0) fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs += packedLongLen(a,fs);
		assert fs<end;
		long d=unpackLong(a,fs);
		// 0 means no last child is set.
		if (d==0L) return null;
		// Turns the stored value back into a signed distance and adds it to this node's
		// page-and-slot to get the target.
		long diff=getRelDiff(d);
		long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return DomNode.newDomNode(idpage,idslot);
	}
	protected DomNode getLastChildRef()
	{
		checkReadAuthority();
		return getLastChildRefPrivate();
	}
	private DomNode getLastChildRefUnprotected()
	{
		return getLastChildRefPrivate();
	}
	
	/**
	 * Same steps as setFirstChildRefPrivate, one field further on; the two walks must stay in
	 * step.
	 */
	private void setLastChildRefPrivate(DomNode value) {
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		{
			int fs=start;
			oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&64)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&32)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo=fs;
			assert fo<end;
		}
		oldlen=packedLongLen(a,fo);
		long d;
		if (value==null) d=0; 
		else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0:diff;
			d=getAbsDiff(diff);
		}
		int len=packedLongLen(d);
		if (len<oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
			}
			else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
				int relative=fo-start;
				slotpage=getPage();
				a=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (a[start]<-126) {
					long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
					slotpage=getPageFromPS(refps);
					a=slotpage.getDataReadWrite();
					slot=getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(a,27):slot;
					offset=getOffset(a,slot);
					start=Page.readUnsignedShort(a,offset);
					end=Page.readUnsignedShort(a,offset-2);
					assert end>start;
				}
				fo=start+relative;
			} 
			packLong(a,fo,d);
			
	}
	
	
	protected void setLastChildRef(DomNode value) {
        checkWriteAuthority();
        setLastChildRefPrivate(value);
	}
	private void setLastChildRefUnprotected(DomNode value) {
        setLastChildRefPrivate(value);
	}
	/**
	 * The index list head is the third reference field, after first and last child.
	 */
	private IndexListNode getIndexListHeadPrivate() {
		checkInterrupt();
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&64)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		if ((a[start+1]&32)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		if ((a[start+1]&8)==0) fs+=packedLongLen(a,fs);
		if ((a[start+1]&4)==0) fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		assert fs<end;
		long d=unpackLong(a,fs);
		if (d==0L) return null;
		long diff=getRelDiff(d);
		long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return IndexListNode.newIndexListNode(idpage,idslot);
	}
	public IndexListNode getIndexListHead() {
		checkReadAuthority();
		return getIndexListHeadPrivate();
	}
	private IndexListNode getIndexListHeadUnprotected() {
		return getIndexListHeadPrivate();
	}
	/**
	 * Same resize and relocation rules as setFirstChildRefPrivate, applied to the third reference
	 * field.
	 */
	private void setIndexListHeadPrivate(IndexListNode value) {
		Page slotpage = getPage();
        byte[] a = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] < -126) {
            long oid2 = (a[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(a, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(oid2);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(oid2);
            assert slot < Page.readUnsignedShort(a, 27): slot;
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset-2);
            assert end > start;
        }
		int oldlen = 0;
		int fo = 0;
		{
            
			int fs = start;
            oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
            if ((a[start+1] & 64) == 0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
            if ((a[start+1] & 32) == 0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
            if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
            if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
            oldlen=packedLongLen(a,fs);
            fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo = fs;
			assert fo < end;
		}
		oldlen=packedLongLen(a,fo);
		long d;
        if (value == null) {
            d = 0L;
        } else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
            assert diff!=0 : diff;
			d = getAbsDiff(diff);
		}
         
		int len=packedLongLen(d);
        if (len < oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
		} 
        
		else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
			int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset - 2);
			if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
            if (a[start] < -126) {
                long oid2 = (a[start] == -128) ? (getPageAndSlot() +  getRelDiff(unpackLong(a, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(oid2);
                a = slotpage.getDataReadWrite();
                slot = getSlotFromPS(oid2);
                assert slot < Page.readUnsignedShort(a, 27): slot;
                offset = getOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset-2);
                assert end > start;
            }
			fo=start+relative;
		} 
		packLong(a,fo,d);
	}
	
	public void setIndexListHead(IndexListNode value) {
        checkWriteAuthority();
        setIndexListHeadPrivate(value);
	}
	
	private void setIndexListHeadUnprotected(IndexListNode value) {
        setIndexListHeadPrivate(value);
    }
	
	/**
	 * The database ref is the fourth reference field, so its walk skips one more packed long than
	 * the index list head.
	 */
	private DatabaseRef getDatabaseRefPrivate()
	{
		checkInterrupt();
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadOnly();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&64)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		if ((a[start+1]&32)==0) fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		if ((a[start+1]&8)==0) fs+=packedLongLen(a,fs);
		if ((a[start+1]&4)==0) fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		fs+=packedLongLen(a,fs);
		assert fs<end;
		long d=unpackLong(a,fs);
		if (d==0L) return null;
		long diff=getRelDiff(d);
		long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return DatabaseRef.newDatabaseRef(idpage,idslot);
	}
	DatabaseRef getDatabaseRef()
	{
		checkReadAuthority();
		return getDatabaseRefPrivate();
	}
	/**
	 * Skips the read authority check; only for callers that have already made it.
	 */
	protected DatabaseRef getDatabaseRefUnprotected()
	{
		return getDatabaseRefPrivate();
	}
	/**
	 * Writes the fourth reference field with the same shrink, grow and relocation steps as the
	 * other setters.
	 */
	private void setDatabaseRefPrivate(DatabaseRef value) {
		Page slotpage=getPage();
		byte[] a=slotpage.getDataReadWrite();
		int slot=getSlot();
		int offset=getOffset(a,slot);
		int start=Page.readUnsignedShort(a,offset);
		int end=Page.readUnsignedShort(a,offset-2);
		if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (a[start]<-126) {
			long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		{
			int fs=start;
			oldlen=3;
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedIntLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&64)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&32)==0) {
				oldlen=packedIntLen(a,fs)+unpackInt(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			if ((a[start+1]&8)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			if ((a[start+1]&4)==0) {
				oldlen=packedLongLen(a,fs);
				fs+=oldlen;
			}
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			oldlen=packedLongLen(a,fs);
			fs+=oldlen;
			fo=fs;
			assert fo<end;
		}
		oldlen=packedLongLen(a,fo);
		long d;
		if (value==null) d=0; 
		else {
			long diff=value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0:diff;
			d=getAbsDiff(diff);
		}
         
		int len=packedLongLen(d);
		if (len<oldlen) {
			shrinkObject(a,slot,fo,oldlen-len);
		} 
        
		else if ((len>oldlen)&&enlarge(a,slot,fo,len-oldlen)) {
			int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			if (a[start]<-126) {
				long refps=(a[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid();
				slotpage=getPageFromPS(refps);
				a=slotpage.getDataReadWrite();
				slot=getSlotFromPS(refps);
				assert slot<Page.readUnsignedShort(a,27):slot;
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				assert end>start;
			}
			fo=start+relative;
		} 
		packLong(a,fo,d);
	}
	
}
