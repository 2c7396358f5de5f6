/*
 * Keeps one metadata value index record as a variable-length byte record in a page slot, and reads
 * or rewrites each of its fields in place. The record holds three header bytes (a type in the low
 * seven bits of byte 0, then two flag bytes). After them come an optional length-prefixed
 * NameInternal, an optional length-prefixed Description, packed relative references to an
 * IndexBase and to a DomLibraryChild, a packed OptionsInternal int, and an optional KeyName that
 * runs to the record end. Every accessor resolves the slot, follows a forwarding marker if the
 * record has moved, and then skips the earlier fields in that fixed order to reach its own.
 * Setters resize the record in place and must refetch page addresses after a growing move, and
 * strings longer than a quarter page are stored outside the record behind an 8-byte big string id.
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
 * Holds the field accessors, the creation code and the serialization code for the record; the
 * factories and cloneObjectTo hand out MinetraMetadataValueIndex wrappers over a page and slot.
 */
abstract class MinetraMetadataValueIndexStore extends MinetraMetadataIndex
{
  MinetraMetadataValueIndexStore(Page page, int slot)
  { super(page, slot);
  }

  /**
   * Wraps an existing record at the given page and slot without reading or checking its bytes.
   */
  public static MinetraMetadataValueIndex newMinetraMetadataValueIndex(Page page, int slot)
  { return new MinetraMetadataValueIndex(page, slot);
  }

  /**
   * Builds the same wrapper as the two-argument overload; the type argument plays no part in the
   * result.
   */
  public static MinetraMetadataValueIndex newMinetraMetadataValueIndex(Page page, int slot, int type)
  { return new MinetraMetadataValueIndex(page, slot);
  }

  /**
   * Computes the record size field by field, allocates a slot for the owner, and writes the header
   * and fields at the precomputed offsets. NameInternal and KeyName are stored inline unless their
   * encoded length exceeds a quarter of the session page size; in that case an 8-byte big string
   * id replaces them. Description always starts null, and both references start as single reserved
   * bytes.
   */
  public static MinetraMetadataValueIndex createMinetraMetadataValueIndex(DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal, String KeyName)
  {
    Session session=owner.getSession();
    int len=3;  // three header bytes: type and flags
    // Until NameInternal is known to be present, its data offset equals the header end, so later
    // offsets start right after the three header bytes.
    int offsetNameInternal=len;
    int lengthNameInternal=0;
  boolean bigNameInternal=false;
    // Captured before len grows, because the packed length prefix of NameInternal goes at offset 3
    // while the string bytes follow at offsetNameInternal, after the prefix.
    int offsetlengthNameInternal=len;
    if (NameInternal!=null)
    {
      // Calculate length of NameInternal
      lengthNameInternal=Page.encodedLength(NameInternal);
      // For example, with a page size of 4096 the limit is 1024 encoded bytes; a 1500-byte name is
      // then stored as an 8-byte big string id, and its length prefix records 8.
      if (lengthNameInternal>session.getPageSize()/4)
      { bigNameInternal=true;
        lengthNameInternal=8;
      }  len+=MinetraMetadataValueIndex.packedIntLen(lengthNameInternal);
      offsetNameInternal=len;
      len+=lengthNameInternal;
    } // endif
    // Description is created null and takes no bytes, so its offset is the same as that of
    // IndexImpl.
    int offsetDescription=len;
    int offsetIndexImpl=len;
    // One byte is reserved for each empty reference; the getters treat a decoded value of 0 as no
    // object.
    len++; // empty IndexImpl reference
    int offsetDomContext=len;
    len++; // empty DomContext reference
    int offsetOptionsInternal=len;
    // The packed width depends on the value, so it is measured here and the value is written later
    // at this offset.
    len+=MinetraMetadataValueIndex.packedIntLen(OptionsInternal);
    // KeyName is the last field and is stored without length prefix.
    int offsetKeyName=len;
    // KeyName has no length prefix, so only its own bytes, or 8 for a big string id, are added to
    // len.
    int lengthKeyName=0;
  boolean bigKeyName=false;
    if (KeyName!=null)
    {
      // Calculate length of KeyName
      lengthKeyName=Page.encodedLength(KeyName);
      if (lengthKeyName>session.getPageSize()/4)
      { bigKeyName=true;
        lengthKeyName=8;
      }  len+=lengthKeyName;
    } // endif
    // The result combines page and slot in one long; getPageFromPS and getSlotFromPS split it.
    long ps=allocateObject(session, owner.getPageid(), len);
    Page page=getPageFromPS(session, ps);
    int slot=getSlotFromPS(ps);
    byte[] data=page.getDataReadWrite();
    int offset=getOffset(data, slot);
    // The slot directory entry at offset gives the record start; the entry two bytes below it
    // gives the record end, as the getters read it.
    int start=Page.readUnsignedShort(data, offset);
    // Store Type
    data[start+0]=0;
    // Keeping only the low seven bits makes byte 0 non-negative, so it cannot be mistaken for the
    // -128 or -127 forwarding markers that every accessor tests.
    data[start+0]|=(Type&0x7f)<<0;
    // Flags
    data[start+1]=31;
    data[start+2]=-1;
    // Store NameInternal
    if (NameInternal==null)
      data[start+1]|=0x40;
    else
    {
      // The prefix is written in both cases; for a big string it holds 8, the width of the id
      // stored in place of the text.
      MinetraMetadataValueIndex.packInt(data, start+offsetlengthNameInternal, lengthNameInternal);
      if (bigNameInternal)
      {
        long ownerId=owner.getPageid();
        long stringId=packBigString(session, ownerId, NameInternal);
        // packBigString allocates separate storage, so the writable array of this page is fetched
        // again before the id is written into it.
        data=page.getDataReadWrite();
        setBigStringId(data, start+offsetNameInternal, stringId);
      }
      else
        Page.writeString(data, start+offsetNameInternal, NameInternal);
    } // endif
    // Description is null
    data[start+1]|=0x80;
    // Store OptionsInternal
    MinetraMetadataValueIndex.packInt(data, start+offsetOptionsInternal, OptionsInternal);
    // Store KeyName
    if (KeyName==null)
      data[start+1]|=0x20;
    else if (bigKeyName)
    {
      long ownerId=owner.getPageid();
      long stringId=packBigString(session, ownerId, KeyName);
      data=page.getDataReadWrite();
      setBigStringId(data, start+offsetKeyName, stringId);
    }
    else
      Page.writeString(data, start+offsetKeyName, KeyName);
    // The returned wrapper points at the freshly written slot.
    return new MinetraMetadataValueIndex(page, slot);
  }

  /**
   * Reads the owner id and wraps slot 0 of the page with that id as a DomLibraryChild.
   */
  DomLibraryChild getOwnerObject()
  {
    long id=getOwnerId();
    Page page=getSession().getPage(id);
    return DomLibraryChild.newDomLibraryChild(page, 0);
  }

  /**
   * Reads NameInternal, the first field after the header, following a forwarding stub first if
   * there is one; returns null when flag 0x40 is set.
   */
  private String getNameInternalPrivate()
  {
    checkInterrupt();
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    // A record whose end is not past its start holds no bytes; the error carries the class name,
    // page id and slot.
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // A live record has a type from 0 to 127 in byte 0, so -128 or -127 marks a forwarding stub.
    // For -128 the stub stores a packed relative offset after the marker, added to this object's
    // page-and-slot; for -127 the target comes from getForwardedOid. Everything after this block
    // reads the target record.
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Read NameInternal
    if ((data[start+1]&0x40)!=0)
      return null;
    else
    {
      fs=start;
      fs+=3;
      assert fs<end;
      // The packed length sits at start+3 and tells how many string bytes follow its prefix.
      int stringlength=MinetraMetadataValueIndex.unpackInt(data, fs);
      fs+=MinetraMetadataValueIndex.packedIntLen(stringlength);
      int stringend=fs+stringlength;
      assert fs<=end;
      assert stringend<=end;
      // Check for a BigString identifier
      if (data[fs]==0 && stringend>fs)
      {
        assert stringend-fs==8;
        long stringId=getBigStringId(data, fs);
        return unpackBigString(getSession(), stringId);
      } // endif
      // Read a plain old String
      return Page.decodeString(data, fs, stringend);
    } // endif
  }

  /**
   * Checks read authority before reading; the unprotected variant reads without that check.
   */
  String getNameInternal()
  {
    checkReadAuthority();
    return getNameInternalPrivate();
  }

  private String getNameInternalUnprotected()
  {
    return getNameInternalPrivate();
  }

  /**
   * Rewrites NameInternal in place. It first measures the old field (prefix plus bytes) and notes
   * any old big string id, then resizes the record at the field offset by the difference in size,
   * and finally writes the new prefix and either the text or a big string id. A null value sets
   * flag 0x40 and removes the field bytes completely.
   */
  private void setNameInternalPrivate(String value)
  {
    int slot;
  Page slotpage=getPage();
    int oldlen;
    int len;
    int fo;
    int fs;
    byte[] data=slotpage.getDataReadWrite();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadWrite();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // oldlen 0 means there are no field bytes to replace. fo 0 means the offset is not yet known;
    // a real field offset is always at least start+3, so 0 cannot be a valid one.
    oldlen=0;
    fo=0;
    // Old BigString to be deleted
    long wasBigString=0;
    // Write NameInternal
    if ((data[start+1]&0x40)!=0)
    {
      // Previously: NameInternal == null
      data[start+1]&=(~0x40);
    }
    else
    {
      // Previously: NameInternal != null
      fs=start;
      fs+=3;
      fo=fs;
      assert fo<end;
      int stringlength=MinetraMetadataValueIndex.unpackInt(data, fo);
      int stringlengthlength=MinetraMetadataValueIndex.packedIntLen(stringlength);
      int stringstart=fo+stringlengthlength;
      // oldlen counts the prefix and the string bytes. For example, a 10-byte name under a prefix
      // of width p occupies p+10 bytes, which is what shrinkObject or enlarge adjusts against.
      oldlen=stringlengthlength+stringlength;
      assert stringlength>=0;
      assert stringstart<=end;
      // Check for a BigString
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        // Case BigString: Get BigString ID
        wasBigString=getBigStringId(data, stringstart);
      } // endif
    } // endif
    // The flag is set before the bytes are removed. The old big string is deleted only after the
    // record no longer refers to it.
    if (value==null)
    {
      // Set NameInternal to null
      data[start+1]|=0x40;
      if (oldlen!=0)
        shrinkObject(data, slot, fo, oldlen);
      if (wasBigString!=0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      // The field was null before, so it must be inserted; NameInternal comes first, so the
      // insertion point is right after the three header bytes.
      if (fo==0)
      {
        fs=start;
        fs+=3;
        fo=fs;
      } // endif
      len=Page.encodedLength(value);
      boolean bigString=false;
      // Above a quarter of the page size, the text moves to a big string and only its 8-byte id is
      // kept in the record.
      if (len>getPageSize()/4)
      { bigString=true;
        len=8;
      }  int stringlength=len;
      int stringlengthlength=MinetraMetadataValueIndex.packedIntLen(stringlength);
      // len now covers the prefix and the bytes, so the record changes by len-oldlen. For example,
      // an old field of 21 bytes replaced by one of 6 bytes makes shrinkObject remove 15 bytes at
      // fo.
      len+=stringlengthlength;
      if (len<oldlen)
        shrinkObject(data, slot, fo, oldlen-len);
      else if (len>oldlen)
      {
        // A true result means the record may have moved to other pages. The field offset is kept
        // relative to the record start and reapplied to the refetched start, and the forwarding
        // stub is followed again.
        if (enlarge(data, slot, fo, len-oldlen))
        {
          // Remember field offset relative to the object start
          int relative=fo-start;
          // After enlargement, pages might have moved. Refetch all addresses
          slotpage=getPage();
          data=slotpage.getDataReadWrite();
          slot=getSlot();
          offset=getOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
          if (data[start]<=-127)
          {
            long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadWrite();
            slot=getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27):slot;
            offset=getOffset(data, slot);
            start=Page.readUnsignedShort(data, offset);
            end=Page.readUnsignedShort(data, offset-2);
            assert end>start;
          } // endif
          // Restore field offset
          fo=start+relative;
        } // endif
      } // endif
      // Write length of NameInternal
      MinetraMetadataValueIndex.packInt(data, fo, stringlength);
      fo+=stringlengthlength;
      // When an old big string exists, its id stays valid after repacking, so the 8 bytes already
      // at fo are left as they are.
      if (bigString)
      {
        // Write BigString
        if (wasBigString!=0)
        {
          // Use existing BigString
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          // Allocate a new BigString
          long stringId=packBigString(getSession(), getOwnerId(), value);
          // The array is taken again from slotpage because packBigString allocates storage before
          // the id is stored.
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        } // endif
      }
      else
      {
        // Delete existing BigString
        if (wasBigString!=0)
        {
          // The old big string is removed before the inline text is written, and the array is
          // refetched after the deletion.
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data=slotpage.getDataReadWrite();
        } // endif
        Page.writeString(data, fo, value);
      } // endif
    } // endif
  }

  /**
   * Checks write authority and then delegates; the unprotected variant skips the check.
   */
  void setNameInternal(String value)
  {
    checkWriteAuthority();
    setNameInternalPrivate(value);
  }

  private void setNameInternalUnprotected(String value)
  {
    setNameInternalPrivate(value);
  }

  /**
   * Reads Description, which sits after NameInternal when that field is present; returns null when
   * flag 0x80 is set.
   */
  private String getDescriptionPrivate()
  {
    checkInterrupt();
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Read Description
    if ((data[start+1]&0x80)!=0)
      return null;
    else
    {
      fs=start;
      fs+=3;
      // Skip NameInternal
      if ((data[start+1]&0x40)==0)
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
      assert fs<end;
      int stringlength=MinetraMetadataValueIndex.unpackInt(data, fs);
      fs+=MinetraMetadataValueIndex.packedIntLen(stringlength);
      int stringend=fs+stringlength;
      assert fs<=end;
      assert stringend<=end;
      // Check for a BigString identifier
      if (data[fs]==0 && stringend>fs)
      {
        assert stringend-fs==8;
        long stringId=getBigStringId(data, fs);
        return unpackBigString(getSession(), stringId);
      } // endif
      // Read a plain old String
      return Page.decodeString(data, fs, stringend);
    } // endif
  }

  /**
   * Checks read authority before reading Description.
   */
  public String getDescription()
  {
    checkReadAuthority();
    return getDescriptionPrivate();
  }

  private String getDescriptionUnprotected()
  {
    return getDescriptionPrivate();
  }

  /**
   * Same rewrite scheme as NameInternal, except that the field offset lies past NameInternal when
   * that field is present and the null flag is 0x80.
   */
  private void setDescriptionPrivate(String value)
  {
    int slot;
  Page slotpage=getPage();
    int oldlen;
    int len;
    int fo;
    int fs;
    byte[] data=slotpage.getDataReadWrite();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadWrite();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    oldlen=0;
    fo=0;
    // Old BigString to be deleted
    long wasBigString=0;
    // Write Description
    if ((data[start+1]&0x80)!=0)
    {
      // Previously: Description == null
      data[start+1]&=(~0x80);
    }
    else
    {
      // Previously: Description != null
      fs=start;
      fs+=3;
      // Skip NameInternal
      if ((data[start+1]&0x40)==0)
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
      // The offset of the existing Description bytes is what shrinkObject and enlarge work at.
      fo=fs;
      assert fo<end;
      int stringlength=MinetraMetadataValueIndex.unpackInt(data, fo);
      int stringlengthlength=MinetraMetadataValueIndex.packedIntLen(stringlength);
      int stringstart=fo+stringlengthlength;
      oldlen=stringlengthlength+stringlength;
      assert stringlength>=0;
      assert stringstart<=end;
      // Check for a BigString
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        // Case BigString: Get BigString ID
        wasBigString=getBigStringId(data, stringstart);
      } // endif
    } // endif
    if (value==null)
    {
      // Set Description to null
      data[start+1]|=0x80;
      // The bytes are removed after the flag is set, and the old big string is deleted only when
      // one was found.
      if (oldlen!=0)
        shrinkObject(data, slot, fo, oldlen);
      if (wasBigString!=0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      // When Description was null, the insertion point is the end of NameInternal, or the header
      // end if NameInternal is null too.
      if (fo==0)
      {
        fs=start;
        fs+=3;
        // Skip NameInternal
        if ((data[start+1]&0x40)==0)
          fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
        fo=fs;
      } // endif
      len=Page.encodedLength(value);
      boolean bigString=false;
      if (len>getPageSize()/4)
      { bigString=true;
        len=8;
      }  int stringlength=len;
      int stringlengthlength=MinetraMetadataValueIndex.packedIntLen(stringlength);
      // The total includes the prefix, so the difference against oldlen gives the exact resize;
      // for example, going from 0 to a 5-byte text grows the record by 5 plus the prefix width.
      len+=stringlengthlength;
      if (len<oldlen)
        shrinkObject(data, slot, fo, oldlen-len);
      else if (len>oldlen)
      {
        // After a growing move, the relative offset is reapplied to the new record start,
        // following the forwarding stub again if needed.
        if (enlarge(data, slot, fo, len-oldlen))
        {
          // Remember field offset relative to the object start
          int relative=fo-start;
          // After enlargement, pages might have moved. Refetch all addresses
          slotpage=getPage();
          data=slotpage.getDataReadWrite();
          slot=getSlot();
          offset=getOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
          if (data[start]<=-127)
          {
            long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadWrite();
            slot=getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27):slot;
            offset=getOffset(data, slot);
            start=Page.readUnsignedShort(data, offset);
            end=Page.readUnsignedShort(data, offset-2);
            assert end>start;
          } // endif
          // Restore field offset
          fo=start+relative;
        } // endif
      } // endif
      // Write length of Description
      MinetraMetadataValueIndex.packInt(data, fo, stringlength);
      fo+=stringlengthlength;
      if (bigString)
      {
        // Write BigString
        if (wasBigString!=0)
        {
          // Use existing BigString
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          // Allocate a new BigString
          long stringId=packBigString(getSession(), getOwnerId(), value);
          // A new id is written at fo, which is just past the freshly written prefix.
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        } // endif
      }
      else
      {
        // Delete existing BigString
        if (wasBigString!=0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data=slotpage.getDataReadWrite();
        } // endif
        Page.writeString(data, fo, value);
      } // endif
    } // endif
  }

  /**
   * Checks write authority before rewriting Description.
   */
  public void setDescription(String value)
  {
    checkWriteAuthority();
    setDescriptionPrivate(value);
  }

  private void setDescriptionUnprotected(String value)
  {
    setDescriptionPrivate(value);
  }

  private IndexBase getIndexImplPrivate()
  {
    // Lock type 0 is the default used by the plain getter.
    return getIndexImplPrivate(0);
  }

  /**
   * Reads the IndexImpl reference that follows the two optional strings. A stored 0 means no
   * implementing object; otherwise the target page is fetched with lockType before it is wrapped.
   */
  private IndexBase getIndexImplPrivate(int lockType)
  {
    checkInterrupt();
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Skip NameInternal
    fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    assert fs<end;
    // Get implementing object of this index
    long d=unpackLong(data, fs);
    if (d==0)
      return null;
    else
    {
      // For example, if this object is at 1000 and the stored value decodes to a diff of 40, the
      // target is 1040, which getPageFromPS and getSlotFromPS split into page and slot.
      long diff=getRelDiff(d);
      long id=getPageAndSlot()+diff;
      Page idpage=getPageFromPS(id);
      int idslot=getSlotFromPS(id);
      // Lock the page of the implementing object with the requested lock type
      idpage.getDataWithLock(lockType);
      return IndexBase.newIndexBase(idpage, idslot);
    } // endif
  }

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
   * Passes lock type 2 instead of the default 0 used by getIndexImpl.
   */
  IndexBase getIndexImplUpdateLocked()
  {
    return getIndexImplPrivate(2);
  }

  /**
   * Stores IndexImpl as a difference from this object's page-and-slot, encoded with getAbsDiff.
   * The record is resized when the packed width changes, and 0 stands for null.
   */
  private void setIndexImplPrivate(IndexBase value)
  {
    int slot;
  Page slotpage=getPage();
    int oldlen;
    int len;
    int fo;
    int fs;
    byte[] data=slotpage.getDataReadWrite();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadWrite();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    oldlen=0;
    fo=0;
    // Skip NameInternal
    fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Point to offset of IndexImpl
    fo=fs;
    assert fo<end;
    // The width of the current packed reference comes from the stored bytes, because an empty
    // reference and a distant one pack to different widths.
    oldlen=MinetraMetadataValueIndex.packedLongLen(data, fo);
    // Change value of IndexImpl
    long d;
    if (value==null)
      d=0;
    else
    {
      long diff=value.getPageAndSlot()-getPageAndSlot();
      // A diff of 0 would be read back as null, so the target must never be this object's own
      // page-and-slot.
      assert diff!=0:diff;
      d=getAbsDiff(diff);
    } // endif
    // For example, a reference to a nearby slot may pack narrower than one to a distant page; the
    // difference in width is removed or inserted at fo.
    len=MinetraMetadataValueIndex.packedLongLen(d);
    if (len<oldlen)
      shrinkObject(data, slot, fo, oldlen-len);
    else if (len>oldlen)
      if (enlarge(data, slot, fo, len-oldlen))
      {
        // Remember field offset relative to the object start
        int relative=fo-start;
        // After enlargement, pages might have moved. Refetch all addresses
        slotpage=getPage();
        data=slotpage.getDataReadWrite();
        slot=getSlot();
        offset=getOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
          slotpage=getPageFromPS(refps);
          data=slotpage.getDataReadWrite();
          slot=getSlotFromPS(refps);
          assert slot<Page.readUnsignedShort(data, 27):slot;
          offset=getOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        } // endif
        // Restore field offset
        fo=start+relative;
      } // endif
    // The value is written only after the resize, so the field has exactly len bytes at fo.
    MinetraMetadataValueIndex.packLong(data, fo, d);
  }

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
   * Reads the DomContext reference that follows IndexImpl; unlike getIndexImplPrivate, it takes no
   * page lock.
   */
  private DomLibraryChild getDomContextPrivate()
  {
    checkInterrupt();
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Skip NameInternal
    fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip IndexImpl
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Point to offset of DomContext
    assert fs<end;
    // Retrieve DomContext reference
    long d=unpackLong(data, fs);
    // A stored 0 is the empty reference written by createMinetraMetadataValueIndex.
    if (d==0)
      return null;
    else
    {
      long diff=getRelDiff(d);
      long id=getPageAndSlot()+diff;
      Page idpage=getPageFromPS(id);
      int idslot=getSlotFromPS(id);
      return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    } // endif
  }

  /**
   * Checks read authority before reading DomContext.
   */
  public DomLibraryChild getDomContext()
  {
    checkReadAuthority();
    return getDomContextPrivate();
  }

  private DomLibraryChild getDomContextUnprotected()
  {
    return getDomContextPrivate();
  }

  /**
   * Same reference encoding as setIndexImplPrivate, applied to the field after IndexImpl.
   */
  private void setDomContextPrivate(DomLibraryChild value)
  {
    int slot;
  Page slotpage=getPage();
    int oldlen;
    int len;
    int fo;
    int fs;
    byte[] data=slotpage.getDataReadWrite();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadWrite();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    oldlen=0;
    fo=0;
    // Skip NameInternal
    fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip IndexImpl
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Point to offset of DomContext
    fo=fs;
    assert fo<end;
    // The old width is read from the bytes so that shrinkObject or enlarge can adjust by the exact
    // difference.
    oldlen=MinetraMetadataValueIndex.packedLongLen(data, fo);
    // Change value of DomContext
    long d;
    if (value==null)
      d=0;
    else
    {
      // The target's position minus this object's position; for example, a target at 1040 from
      // 1000 gives 40, which is stored through getAbsDiff.
      long diff=value.getPageAndSlot()-getPageAndSlot();
      assert diff!=0:diff;
      d=getAbsDiff(diff);
    } // endif
    len=MinetraMetadataValueIndex.packedLongLen(d);
    if (len<oldlen)
      shrinkObject(data, slot, fo, oldlen-len);
    else if (len>oldlen)
      if (enlarge(data, slot, fo, len-oldlen))
      {
        // Remember field offset relative to the object start
        int relative=fo-start;
        // After enlargement, pages might have moved. Refetch all addresses
        slotpage=getPage();
        data=slotpage.getDataReadWrite();
        slot=getSlot();
        offset=getOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
          slotpage=getPageFromPS(refps);
          data=slotpage.getDataReadWrite();
          slot=getSlotFromPS(refps);
          assert slot<Page.readUnsignedShort(data, 27):slot;
          offset=getOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        } // endif
        // Restore field offset
        fo=start+relative;
      } // endif
    // Written after any resize, so fo points at exactly len free bytes.
    MinetraMetadataValueIndex.packLong(data, fo, d);
  }

  /**
   * Checks write authority before rewriting DomContext.
   */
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
   * Reads OptionsInternal, the fifth field, after skipping both optional strings and both packed
   * references; it has no null flag.
   */
  private int getOptionsInternalPrivate()
  {
    checkInterrupt();
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Skip NameInternal
    fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip IndexImpl
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Skip DomContext
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Point to offset of OptionsInternal
    assert fs<end;
    // Retrieve OptionsInternal
    return MinetraMetadataValueIndex.unpackInt(data, fs);
  }

  /**
   * Checks read authority before reading OptionsInternal.
   */
  int getOptionsInternal()
  {
    checkReadAuthority();
    return getOptionsInternalPrivate();
  }

  private int getOptionsInternalUnprotected()
  {
    return getOptionsInternalPrivate();
  }

  /**
   * Rewrites OptionsInternal as a packed int; the record is resized at the field when the packed
   * width of the new value differs from the old one.
   */
  private void setOptionsInternalPrivate(int value)
  {
    int slot;
  Page slotpage=getPage();
    int oldlen;
    int len;
    int fo;
    int fs;
    byte[] data=slotpage.getDataReadWrite();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadWrite();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    oldlen=0;
    fo=0;
    // Skip NameInternal
    fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip IndexImpl
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Skip DomContext
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Point to offset of OptionsInternal
    fo=fs;
    assert fo<end;
    // The old width is read from the stored bytes, not from a decoded value.
    oldlen=MinetraMetadataValueIndex.packedIntLen(data, fo);
    // Change value of OptionsInternal
    len=MinetraMetadataValueIndex.packedIntLen(value);
    // For example, replacing a value with a wider packed form grows the record by the extra width,
    // which may move it and force the refetch below.
    if (len<oldlen)
      shrinkObject(data, slot, fo, oldlen-len);
    else if (len>oldlen)
      if (enlarge(data, slot, fo, len-oldlen))
      {
        // Remember field offset relative to the object start
        int relative=fo-start;
        // After enlargement, pages might have moved. Refetch all addresses
        slotpage=getPage();
        data=slotpage.getDataReadWrite();
        slot=getSlot();
        offset=getOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
          slotpage=getPageFromPS(refps);
          data=slotpage.getDataReadWrite();
          slot=getSlotFromPS(refps);
          assert slot<Page.readUnsignedShort(data, 27):slot;
          offset=getOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        } // endif
        // Restore field offset
        fo=start+relative;
      } // endif
    // The field holds exactly the packed width of value once any resize is done.
    MinetraMetadataValueIndex.packInt(data, fo, value);
  }

  /**
   * Checks write authority before rewriting OptionsInternal.
   */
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
   * Reads KeyName, the last field, which has no length prefix and runs from after OptionsInternal
   * to the record end; returns null when flag 0x20 is set.
   */
  private String getKeyNamePrivate()
  {
    checkInterrupt();
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Read KeyName
    if ((data[start+1]&0x20)!=0)
      return null;
    else
    {
      fs=start;
      fs+=3;
      // Skip NameInternal
      if ((data[start+1]&0x40)==0)
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
      // Skip Description
      if ((data[start+1]&0x80)==0)
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
      // Skip IndexImpl
      fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
      // Skip DomContext
      fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
      // Skip OptionsInternal
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs);
      // Point to offset of KeyName
      int stringend=end;
      // stringend is the record end, so any bytes after OptionsInternal belong to KeyName.
      assert fs<=end;
      assert stringend<=end;
      // Check for a BigString identifier
      if (data[fs]==0 && stringend>fs)
      {
        // A big string KeyName must be exactly the 8-byte id, which means the record ends 8 bytes
        // after OptionsInternal.
        assert stringend-fs==8;
        long stringId=getBigStringId(data, fs);
        return unpackBigString(getSession(), stringId);
      } // endif
      // Read a plain old String
      return Page.decodeString(data, fs, stringend);
    } // endif
  }

  /**
   * Checks read authority before reading KeyName.
   */
  String getKeyName()
  {
    checkReadAuthority();
    return getKeyNamePrivate();
  }

  private String getKeyNameUnprotected()
  {
    return getKeyNamePrivate();
  }

  /**
   * Rewrites KeyName in place. Because it has no length prefix, the old size is the distance to
   * the record end, and the new size is the encoded text length or 8 for a big string id.
   */
  private void setKeyNamePrivate(String value)
  {
    int slot;
  Page slotpage=getPage();
    int oldlen;
    int len;
    int fo;
    int fs;
    byte[] data=slotpage.getDataReadWrite();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadWrite();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    oldlen=0;
    fo=0;
    // Old BigString to be deleted
    long wasBigString=0;
    // Write KeyName
    if ((data[start+1]&0x20)!=0)
    {
      // Previously: KeyName == null
      data[start+1]&=(~0x20);
    }
    else
    {
      // Previously: KeyName != null
      fs=start;
      fs+=3;
      // Skip NameInternal
      if ((data[start+1]&0x40)==0)
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
      // Skip Description
      if ((data[start+1]&0x80)==0)
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
      // Skip IndexImpl
      fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
      // Skip DomContext
      fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
      // Skip OptionsInternal
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs);
      // Point to offset of KeyName
      fo=fs;
      // Value stretches to the end of the object
      int stringlength=end-fo;
      int stringstart=fo;
      // oldlen is everything from fo to the record end; for example, a record ending at 120 with
      // fo at 110 has 10 bytes of KeyName.
      oldlen=stringlength;
      assert stringlength>=0;
      assert stringstart<=end;
      // Check for a BigString
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        // Case BigString: Get BigString ID
        wasBigString=getBigStringId(data, stringstart);
      } // endif
    } // endif
    // Setting the flag and removing the bytes leaves the record ending right after
    // OptionsInternal.
    if (value==null)
    {
      // Set KeyName to null
      data[start+1]|=0x20;
      if (oldlen!=0)
        shrinkObject(data, slot, fo, oldlen);
    }
    else
    {
      // When KeyName was null, it is appended at the end of OptionsInternal, which is also the
      // current record end.
      if (fo==0)
      {
        fs=start;
        fs+=3;
        // Skip NameInternal
        if ((data[start+1]&0x40)==0)
          fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
        // Skip Description
        if ((data[start+1]&0x80)==0)
          fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
        // Skip IndexImpl
        fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
        // Skip DomContext
        fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
        // Skip OptionsInternal
        fs+=MinetraMetadataValueIndex.packedIntLen(data, fs);
        fo=fs;
      } // endif
      // No prefix width is added, because the reader takes the remaining record bytes as the
      // string.
      len=Page.encodedLength(value);
      boolean bigString=false;
      if (len>getPageSize()/4)
      { bigString=true;
        len=8;
      }
      if (len<oldlen)
        shrinkObject(data, slot, fo, oldlen-len);
      else if (len>oldlen)
      {
        // After a growing move, fo is recomputed from the new start by the same relative distance.
        if (enlarge(data, slot, fo, len-oldlen))
        {
          // Remember field offset relative to the object start
          int relative=fo-start;
          // After enlargement, pages might have moved. Refetch all addresses
          slotpage=getPage();
          data=slotpage.getDataReadWrite();
          slot=getSlot();
          offset=getOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
          if (data[start]<=-127)
          {
            long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
            slotpage=getPageFromPS(refps);
            data=slotpage.getDataReadWrite();
            slot=getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27):slot;
            offset=getOffset(data, slot);
            start=Page.readUnsignedShort(data, offset);
            end=Page.readUnsignedShort(data, offset-2);
            assert end>start;
          } // endif
          // Restore field offset
          fo=start+relative;
        } // endif
      } // endif
      if (bigString)
      {
        // Write BigString
        if (wasBigString!=0)
        {
          // Use existing BigString
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          // Allocate a new BigString
          long stringId=packBigString(getSession(), getOwnerId(), value);
          // A new id fills the 8 bytes reserved at fo.
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        } // endif
      }
      else
      {
        // Delete existing BigString
        if (wasBigString!=0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data=slotpage.getDataReadWrite();
        } // endif
        // The text fills exactly the len bytes now present between fo and the record end.
        Page.writeString(data, fo, value);
      } // endif
    } // endif
  }

  /**
   * Checks write authority before rewriting KeyName.
   */
  private void setKeyName(String value)
  {
    checkWriteAuthority();
    setKeyNamePrivate(value);
  }

  private void setKeyNameUnprotected(String value)
  {
    setKeyNamePrivate(value);
  }

  /**
   * Walks the record in field order and deletes the separately stored big string behind
   * NameInternal, Description or KeyName whenever one holds an id. It only reads the record, so
   * the flags and the ids in place stay unchanged.
   */
  protected void deleteAnyBigStrings()
  {
    int slot;
  Page slotpage=getPage();
    int fs;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    // Field parsing starts just past the three header bytes.
    fs=start+3;
    // Delete any BigString from NameInternal
    if ((data[start+1]&0x40)==0)
    {
      // Get length of length of NameInternal
      int stringstart=fs;
      assert fs<end;
      int stringlength=MinetraMetadataValueIndex.unpackInt(data, fs);
      stringstart+=MinetraMetadataValueIndex.packedIntLen(stringlength);
      // Check for a BigString
      assert stringstart<=end;
      // Same big string test as the getters: a zero first byte together with a positive length.
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        // Case BigString: Delete BigString
        long stringId=getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      } // endif
    } // endif
    // Skip NameInternal
    if ((data[start+1]&0x40)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Delete any BigString from Description
    if ((data[start+1]&0x80)==0)
    {
      // Get length of length of Description
      int stringstart=fs;
      assert fs<end;
      int stringlength=MinetraMetadataValueIndex.unpackInt(data, fs);
      stringstart+=MinetraMetadataValueIndex.packedIntLen(stringlength);
      // Check for a BigString
      assert stringstart<=end;
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        // Case BigString: Delete BigString
        long stringId=getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      } // endif
    } // endif
    // Skip Description
    if ((data[start+1]&0x80)==0)
      fs+=MinetraMetadataValueIndex.packedIntLen(data, fs)+MinetraMetadataValueIndex.unpackInt(data, fs);
    // Skip IndexImpl
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Skip DomContext
    fs+=MinetraMetadataValueIndex.packedLongLen(data, fs);
    // Skip OptionsInternal
    fs+=MinetraMetadataValueIndex.packedIntLen(data, fs);
    // Delete any BigString from KeyName
    if ((data[start+1]&0x20)==0)
    {
      // Value stretches to the end of the object
      int stringstart=fs;
      // KeyName has no prefix, so its length is the distance from after OptionsInternal to the
      // record end.
      int stringlength=end-stringstart;
      assert stringstart<=end;
      // Check for a BigString
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        // Case BigString: Delete BigString
        long stringId=getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      } // endif
    } // endif
  }

  /**
   * Flushes this object's page, loads the page with the same id in the given session, and wraps
   * the same slot there.
   */
  public MinetraMetadataValueIndex cloneObjectTo(Session session)
  {
    Page origPage=getPage();
    origPage.flush();
    Page clonePage=session.getPage(origPage.getPageId());
    return new MinetraMetadataValueIndex(clonePage, getSlot());
  }

  /**
   * Writes the fields to the serializer in record order. The three header bytes go out verbatim,
   * each present string goes out as UTF-8 bytes or as the contents of its big string, and
   * OptionsInternal goes out as its raw packed bytes. The two references are skipped and nothing
   * is written for them. The stack is returned unchanged.
   */
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
  {
    int slot;
  Page slotpage=getPage();
    int fs;
    int len;
    byte[] data=slotpage.getDataReadOnly();
    slot=getSlot();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128)?getPageAndSlot()+getRelDiff(unpackLong(data, start+1)):getForwardedOid();
      slotpage=getPageFromPS(refps);
      data=slotpage.getDataReadOnly();
      slot=getSlotFromPS(refps);
      assert slot<Page.readUnsignedShort(data, 27):slot;
      offset=getOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    } // endif
    fs=start;
    // Write Type
    int flag0=data[fs];
    serializer.writeByte((byte)flag0);
    fs+=1;
    // Flags
    int flag1=data[fs];
    serializer.writeByte((byte)flag1);
    fs+=1;
    int flag2=data[fs];
    serializer.writeByte((byte)flag2);
    fs+=1;
    // Write NameInternal
    if ((data[start+1]&0x40)==0)
    {
      assert fs<end;
      len=MinetraMetadataValueIndex.unpackInt(data, fs);
      fs+=MinetraMetadataValueIndex.packedIntLen(len);
      assert fs<=end;
      // Is this a BigString?
      if (data[fs]==0 && len>0)
      {
        assert len==8;
        long stringId=getBigStringId(data, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        // Not a BigString
        serializer.writeUtf8Bytes(data, fs, len);
      } // endif
      fs+=len;
    } // endif
    // Write Description
    if ((data[start+1]&0x80)==0)
    {
      assert fs<end;
      len=MinetraMetadataValueIndex.unpackInt(data, fs);
      fs+=MinetraMetadataValueIndex.packedIntLen(len);
      assert fs<=end;
      // Is this a BigString?
      if (data[fs]==0 && len>0)
      {
        assert len==8;
        long stringId=getBigStringId(data, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        // Not a BigString
        serializer.writeUtf8Bytes(data, fs, len);
      } // endif
      fs+=len;
    } // endif
    // Skip IndexImpl
    long diffA=unpackLong(data, fs);
    fs+=MinetraMetadataValueIndex.packedLongLen(diffA);
    // Skip DomContext
    long diffB=unpackLong(data, fs);
    fs+=MinetraMetadataValueIndex.packedLongLen(diffB);
    // Write OptionsInternal
    assert fs<end;
    // The packed width is read from the bytes, and the bytes are copied as they are.
    len=MinetraMetadataValueIndex.packedIntLen(data, fs);
    serializer.writeRawBytes(data, fs, len);
    fs+=len;
    // Write KeyName
    if ((data[start+1]&0x20)==0)
    {
      // Value stretches to the end of the object
      len=end-fs;
      assert fs<=end;
      // Is this a BigString?
      if (data[fs]==0 && len>0)
      {
        assert len==8;
        long stringId=getBigStringId(data, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        // Not a BigString
        serializer.writeUtf8Bytes(data, fs, len);
      } // endif
      fs+=len;
    } // endif
    // The hook runs after every field has been written.
    serializePostProcess(serializer);
    return stack;
  }

  /**
   * Reads the three header bytes, allocates a small record that keeps those flags, binds this
   * object to the new slot, and then fills each present field through the unprotected setters,
   * which grow the record as needed. The two references stay as the reserved bytes of the
   * allocation.
   */
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
  { // Type and flags
    int numflags=3;
    byte[] flags=new byte[numflags];
    for (int i=0; i<numflags; i++)
      flags[i]=deserializer.readByte();
    Session session=deserializer.getSession();
    // Three header bytes, one byte for each present length-prefixed string, and one byte each for
    // IndexImpl, DomContext and OptionsInternal. For example, with both strings present, len is
    // 3+1+1+3 = 8. KeyName gets no byte because its setter appends at the record end.
    int len=3;
    if ((flags[1]&0x40)==0)
      len++;
    if ((flags[1]&0x80)==0)
      len++;
    len+=1;
    len+=1;
    len+=1;
    // Keep the reference to the owner, because we have to refer to that one from inside the allocation of this object
    StoredObject owner=deserializer.currentOwner();
    long ps=allocateObject(session, owner.getPageid(), len);
    Page page=getPageFromPS(session, ps);
    int slot=getSlotFromPS(ps);
    byte[] data=page.getDataReadWrite();
    int offset=getOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    // The flags must be in place before any setter runs, because the setters use them to find each
    // field offset.
    for (int i=0; i<numflags; i++)
      data[start+i]=flags[i];
    // Bind this object to the newly allocated slot
    setPageAndSlot(page, slot);
    //  String NameInternal
    if ((flags[1]&0x40)==0)
    {
      String name=deserializer.readString();
      // Fields are filled in the same order serializeFields writes them, so each read matches the
      // next value in the stream.
      setNameInternalUnprotected(name);
    } // endif
    //  String Description
    if ((flags[1]&0x80)==0)
    {
      String description=deserializer.readString();
      setDescriptionUnprotected(description);
    } // endif
    //  int OptionsInternal
    int options=deserializer.readInt();
    // OptionsInternal is always present and is read without a flag check.
    setOptionsInternalUnprotected(options);
    //  String KeyName
    if ((flags[1]&0x20)==0)
    {
      String keyName=deserializer.readString();
      setKeyNameUnprotected(keyName);
    } // endif
    // The hook runs after every field has been restored.
    deserializePostProcess(deserializer);
    return stack;
  }

  /**
   * Reports the IndexImpl and DomContext targets through addReference without authority checks;
   * either may be null when the stored reference is empty.
   */
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
  {
    IndexBase object=getIndexImplUnprotected();
    addReference(seen, objectsToProcess, object);
    DomLibraryChild object1=getDomContextUnprotected();
    addReference(seen, objectsToProcess, object1);
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
