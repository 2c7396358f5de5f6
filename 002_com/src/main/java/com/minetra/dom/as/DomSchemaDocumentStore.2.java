package com.minetra.dom.as;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Field accessors that read and write this object's record directly in its page slot. Fields
 * follow a 3-byte header plus a packed long and a packed int, in this order: name, description,
 * ownerDomLibrary, parentLibraryRef. Bit 16 of the second header byte marks name as null and bit 8
 * marks description as null. A null string takes no bytes at all, so every later field's offset
 * depends on those flags.
 */
abstract class DomSchemaDocumentStore extends DomDocument
{
	//  wrapper for fields

	//  field: name

	private void setNameInternalPrivate(final java.lang.String value)
	{
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		// A slot whose end is not past its start holds no record and is rejected.
		if (end<=start)
		{
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		// A first byte of -128 or -127 marks a forwarding stub. For -128 the target is a relative
		// diff packed after the marker; otherwise it comes from getForwardedOid(). The target
		// record is read instead.
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		long wasBigString=0;
		// If name was null there are no old bytes to remove. Clearing the flag here means the
		// insert branch below must write a value, or the null branch sets the flag again.
		if ((a[start+1]&16)!=0)
		{
			a[start+1]&=~16;
		}
		else
		{
			int fs=start;
			fs+=3;
			fs+=packedLongLen(a,fs);
			fs+=packedIntLen(a,fs);
			fo=fs;
			assert fo<end;
			int stringlength=unpackInt(a,fo);
			final int stringlengthlength=packedIntLen(stringlength);
			final int stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			// A zero first byte with a nonzero length means the field holds an 8-byte big-string
			// id, not inline text.
			if (a[stringstart]==0&&stringlength>0)
			{
				assert stringlength==8:stringlength;
				wasBigString=getBigStringId(a,stringstart);
			}
		}
		if (value==null)
		{
			a[start+1]|=16;
			if (oldlen!=0)
			{
				// Removes the length prefix and body together. The following fields shift left,
				// which is why their readers recompute offsets from the flags each time.
				shrinkObject(a,slot,fo,oldlen);
			}
		}
		else
		{
			if (fo==0)
			{
				int fs=start;
				fs+=3;
				fs+=packedLongLen(a,fs);
				fs+=packedIntLen(a,fs);
				fo=fs;
			}
//  insert new value
			int len=Page.packedLength(value);
			boolean bigString=false;
			// Values longer than a tenth of the page go out of line. With an 8192-byte page, a
			// 900-byte packed value is stored as a big string, and the field keeps only the length
			// 8 plus the 8-byte id.
			if (len>getPageSize()/10)
			{
				bigString=true;
				len=8;
			}
			final int stringlength=len;
			final int stringlengthlength=packedIntLen(stringlength);
			len+=stringlengthlength;
			// When old and new lengths match, nothing is resized. This is the case for big string
			// to big string, where the existing id bytes stay in place and repackBigString reuses
			// that id.
			if (len<oldlen)
			{
				shrinkObject(a,slot,fo,oldlen-len);
			}
			else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
			{
				final int relative = fo - start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end<=start)
				{
					throw new MinetraException(
			104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (a[start]<=(byte)-127)
				{
					long refps =
				(a[start] ==
			 -128?getPageAndSlot()+getRelDiff(unpackLong(a,
 start+1)):getForwardedOid());
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(a, 27): slot;
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;
				}
				fo=start+relative;
			}
			packInt(a,fo,stringlength);
			fo+=stringlengthlength;
			if (bigString)
			{
				if (wasBigString!=0)
				{
					repackBigString(getSession(),getOwnerId(),wasBigString,value);
				}
				else
				{
					final long stringId=packBigString(getSession(),getOwnerId(),value);
					// The id is written through a fresh writable array of slotpage, not through
					// the array held from before packBigString ran.
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			}
			else
			{
				if (wasBigString!=0)
				{
					deleteBigString(getSession(),getOwnerId(),wasBigString);
					// The array is fetched again after the delete so that packString writes into
					// slotpage's current writable data.
					a=slotpage.getDataReadWrite();
				}
				Page.packString(a,fo,value);
			}
		}
	}

	@Override
	protected void setNameInternal(final java.lang.String value)
	{
		// The protected setter checks write authority; the Unprotected variant skips that check.
		checkWriteAuthority();
		setNameInternalPrivate(value);
	}

	private void setNameInternalUnprotected(final java.lang.String value)
	{
		setNameInternalPrivate(value);
	}

	//  field: description

	private java.lang.String getDescriptionPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(104,
										getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		// Description is null when bit 8 is set.
		if ((a[start+1]&8)!=0)
		{
			return null;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		// The name's bytes are skipped only when name is non-null, since a null name occupies no
		// space.
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		assert fs<end;
		final int stringlength=unpackInt(a,fs);
		fs+=packedIntLen(stringlength);
		final int stringend=fs+stringlength;
		assert fs<=end;
		assert stringend<=end;
		if (a[fs]==0&&stringend>fs)
		{
			assert stringend-fs==8;
			final long stringId=getBigStringId(a,fs);
			return unpackBigString(getSession(),stringId);
		}
		return Page.unpackString(a,fs,stringend);
	}

	@Override
	public java.lang.String getDescription()
	{
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private java.lang.String getDescriptionUnprotected()
	{
		return getDescriptionPrivate();
	}

	private void setDescriptionPrivate(final java.lang.String value)
	{
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		long wasBigString=0;
		// If description was null, fo stays 0 and oldlen 0. The insert branch then computes the
		// field offset itself.
		if ((a[start+1]&8)!=0)
		{
			a[start+1]&=~8;
		}
		else
		{
			int fs=start;
			fs+=3;
			fs+=packedLongLen(a,fs);
			fs+=packedIntLen(a,fs);
			if ((a[start+1]&16)==0)
			{
				fs+=packedIntLen(a,fs)+unpackInt(a,fs);
			}
			fo=fs;
			assert fo<end;
			int stringlength=unpackInt(a,fo);
			final int stringlengthlength=packedIntLen(stringlength);
			final int stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			if (a[stringstart]==0&&stringlength>0)
			{
				assert stringlength==8:stringlength;
				wasBigString=getBigStringId(a,stringstart);
			}
		}
		if (value==null)
		{
			a[start+1]|=8;
			if (oldlen!=0)
			{
				shrinkObject(a,slot,fo,oldlen);
			}
		}
		else
		{
			// fo of 0 is a safe sentinel because a real field offset is always at least start+3.
			if (fo==0)
			{
				int fs=start;
				fs+=3;
				fs+=packedLongLen(a,fs);
				fs+=packedIntLen(a,fs);
				if ((a[start+1]&16)==0)
				{
					fs+=packedIntLen(a,fs)+unpackInt(a,fs);
				}
				fo=fs;
			}
//  insert new value
			int len=Page.packedLength(value);
			boolean bigString=false;
			if (len>getPageSize()/10)
			{
				bigString=true;
				len=8;
			}
			final int stringlength=len;
			final int stringlengthlength=packedIntLen(stringlength);
			len+=stringlengthlength;
			if (len<oldlen)
			{
				shrinkObject(a,slot,fo,oldlen-len);
			}
			else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
			{
				final int relative=fo-start;
				slotpage=getPage();
				a=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				if (end<=start)
				{
					throw new MinetraException(
						104,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (a[start]<=(byte)-127)
				{
					long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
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
			packInt(a,fo,stringlength);
			fo+=stringlengthlength;
			if (bigString)
			{
				if (wasBigString!=0)
				{
					repackBigString(getSession(),getOwnerId(),wasBigString,value);
				}
				else
				{
					final long stringId=packBigString(getSession(),getOwnerId(),value);
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			}
			else
			{
				if (wasBigString!=0)
				{
					deleteBigString(getSession(),getOwnerId(),wasBigString);
					a=slotpage.getDataReadWrite();
				}
				Page.packString(a,fo,value);
			}
		}
	}

	@Override
	public void setDescription(final java.lang.String value)
	{
		checkWriteAuthority();
		setDescriptionPrivate(value);
	}

	private void setDescriptionUnprotected(final java.lang.String value)
	{
		setDescriptionPrivate(value);
	}


	//  field: ownerDomLibrary

	private DomLibrary getOwnerDomLibraryPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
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
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		// The description's bytes are skipped only when bit 8 is clear.
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		assert fs<end;
		// References are stored as packed diffs from this object's page-and-slot. A diff of 0
		// means null.
		final long d=unpackLong(a,fs);
		if (d==0)
		{
			return null;
		}
		// getRelDiff turns the stored value back into a signed offset added to this object's own
		// page-and-slot.
		final long diff=getRelDiff(d);
		final long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return (DomLibrary)DomLibrary.newDomLibrary(idpage,idslot);
	}

	@Override
	public DomLibrary getOwnerDomLibrary()
	{
		checkReadAuthority();
		return getOwnerDomLibraryPrivate();
	}

	@Override
	public DomLibrary getOwnerDomLibraryUnprotected()
	{
		return getOwnerDomLibraryPrivate();
	}

	private void setOwnerDomLibraryPrivate(final DomLibrary value)
	{
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		fo=fs;
		assert fo<end;
		// A reference field is always present; only its packed width varies, so oldlen is never 0
		// here.
		oldlen=packedLongLen(a,fo);
		// A null value stores 0.
		final long d=(value==null?0:value.getPageAndSlot()-getPageAndSlot());
		if (value!=null)
		{
			final long diff=d;
			// A nonzero diff is required because 0 is reserved for null, so an object cannot refer
			// to itself.
			assert diff!=0:diff;
		}
		// getAbsDiff is the stored form that getRelDiff reverses on read.
		final long d2=(value==null?0:getAbsDiff(d));
//  insert new value
		int len=packedLongLen(d2);
		// Packed widths differ with magnitude, so changing the target can grow or shrink the
		// record. Fields after this one are moved by the resize.
		if (len<oldlen)
		{
			shrinkObject(a,slot,fo,oldlen-len);
		}
		else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
		{
			final int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start)
			{
				throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			}
			if (a[start]<=(byte)-127)
			{
				long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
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
		packLong(a,fo,d2);
	}

	@Override
	protected void setOwnerDomLibrary(final DomLibrary value)
	{
		checkWriteAuthority();
		setOwnerDomLibraryPrivate(value);
	}

	@Override
	public void setOwnerDomLibraryUnprotected(final DomLibrary value)
	{
		setOwnerDomLibraryPrivate(value);
	}

	//  field: parentLibraryRef

	private DomLibrary getParentLibraryRefPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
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
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		// parentLibraryRef follows ownerDomLibrary, so the owner's packed long is skipped first.
		fs+=packedLongLen(a,fs);
		assert fs<end;
		final long d=unpackLong(a,fs);
		if (d==0)
		{
			return null;
		}
		final long diff=getRelDiff(d);
		final long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return (DomLibrary)DomLibrary.newDomLibrary(idpage,idslot);
	}

	private DomLibrary getParentLibraryRef()
	{
		checkReadAuthority();
		return getParentLibraryRefPrivate();
	}

	@Override
	protected DomLibrary getParentLibraryRefUnprotected()
	{
		return getParentLibraryRefPrivate();
	}

	private void setParentLibraryRefPrivate(final DomLibrary value)
	{
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		// Skip ownerDomLibrary, as in the getter, to reach this field's offset.
		fs+=packedLongLen(a,fs);
		fo=fs;
		assert fo<end;
		oldlen=packedLongLen(a,fo);
		final long d=(value==null?0:value.getPageAndSlot()-getPageAndSlot());
		if (value!=null)
		{
			final long diff=d;
			assert diff!=0:diff;
		}
		final long d2=(value==null?0:getAbsDiff(d));
//  insert new value
		int len=packedLongLen(d2);
		if (len<oldlen)
		{
			shrinkObject(a,slot,fo,oldlen-len);
		}
		else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
		{
			final int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start)
			{
				throw new MinetraException(104,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			}
			if (a[start]<=(byte)-127)
			{
				long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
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
		// The diff is written only after any resize, because a resize may have moved the record
		// and fo was re-based above.
		packLong(a,fo,d2);
	}

	@Override
	protected void setParentLibraryRef(final DomLibrary value)
	{
		checkWriteAuthority();
		setParentLibraryRefPrivate(value);
	}

	private void setParentLibraryRefUnprotected(final DomLibrary value)
	{
		setParentLibraryRefPrivate(value);
	}

}
