/*
 * Stores a name-table entry as one variable-length record inside a database page and reads or
 * rewrites its fields in place. Each record starts with a flags byte, then an optional packed link
 * to the next entry, then a packed integer code, then the name, which runs to the record's end. A
 * name too large for the page is kept as a separate big string, and only its 8-byte id sits in the
 * record. Every accessor first resolves the slot, following a forwarding marker if the record has
 * moved. Serialization and deserialization push continuation steps so that the linked next entry
 * is handled before this entry's code and name.
 */
package com.minetra.dom.namebase;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

@SuppressWarnings("deprecation")
abstract class NamebaseEntryStore
  extends StoredObject
{
  /**
   * Flag bit that, when set, means the record holds no next-entry field, so the code starts right
   * after the flags byte.
   */
  private static final int transient_fillmask = 64;

  /**
   * The flags byte is the first byte of every record; field positions are counted from it.
   */
  private static final int fieldoffset_flags = 0;

  NamebaseEntryStore(Page page, int slot)
  {
    super(page, slot);
  }

  /**
   * Only wraps an existing page and slot; it does not read or allocate anything.
   */
  public static NamebaseEntry newNamebaseEntry(Page xod, int slot)
  {
    return new NamebaseEntry(xod, slot);
  }

  public static NamebaseEntry newNamebaseEntry(Page xod, int slot, int extraSpace)
  {
    return new NamebaseEntry(xod, slot);
  }

  /**
   * Allocates a new record on the owner's page and writes the code and name into it; the new entry
   * starts with no next link. Names whose encoding exceeds half the page size go to a big string,
   * and the record keeps only its id.
   */
  public static NamebaseEntry createNamebaseEntry(RegularNamebase owner, int Code, String Name)
  {
    Session session = owner.getSession();

    //create a piece of data to write.
    //allocate an object of the specified size on given page,
    //get the new page,slot and
    //write the data to the appropriate database page.
    NamebaseEntry newObj = null;
    {
      int spaceNeeded = 0;
      int offsetCode = -1;
      int offsetName = -1;
      int offsetNext = -1;

      // Both offsetNext and offsetCode are 1 because a fresh entry has no next field. The code
      // therefore follows the flags byte directly, and the name follows the packed code.
      spaceNeeded = 1;
      offsetNext = spaceNeeded;
      offsetCode = spaceNeeded;
      spaceNeeded += packedIntLen(Code);
      offsetName = spaceNeeded;

      boolean bigName = false;
      {
        int len = 0;
        len = Page.encodedLength(Name);
        // With a 4096-byte page the threshold is 2048: a name encoding to 3000 bytes reserves only
        // 8 bytes here for the big-string id, while one of 100 bytes is stored inline.
        if( len > (session.getPageSize() / 2) )
        {
          bigName = true;
          len = 8;
        }
        spaceNeeded += len;
      }

      //Reserve the neccessary space.
      long pageSlot = allocateObject(session, owner.getPageid(), spaceNeeded);
      Page page = getPageFromPS(session, pageSlot);
      int slot = getSlotFromPS(pageSlot);

      //Write the actual data
      byte[] data = page.getDataReadWrite();
      int offset = getOffset(data, slot);
      // The slot directory entry gives the record's start offset within the page array.
      int start = Page.readUnsignedShort(data, offset);

      data[start + fieldoffset_flags] = 63;
      // Setting the absent-next bit is what makes the readers skip straight to the code at offset
      // 1, matching the layout reserved above.
      data[start + fieldoffset_flags] |= transient_fillmask;
      packInt(data, start + offsetCode, Code);

      if( bigName ) //handle BigString
      {
        long ownerId = owner.getPageid();
        // The name is written into its own storage tied to the owner, so only the 8-byte id has to
        // fit in the reserved space.
        long stringId = packBigString(session, ownerId, Name);
        {
          //packBigString may have invalidated the data array, get it again.
          data = page.getDataReadWrite();
        }
        setBigStringId(data,start + offsetName,stringId);
      }
      else
      {
        Page.writeString(data, start + offsetName, Name);
      }

      newObj = new NamebaseEntry(page, slot);
    }

    return newObj;
  }

  /**
   * Reads the owner id from the stored object and wraps the owner's page at slot 0 as the owning
   * namebase.
   */
  RegularNamebase getOwnerObject()
  {
    long id = this.getOwnerId();
    Page page = getSession().getPage(id);
    return RegularNamebase.newRegularNamebase(page, 0);
  }

  /**
   * Returns the linked next entry, or null when the absent-next flag is set. The next entry's
   * position is stored as a packed difference from this entry's own page-and-slot value.
   */
  private NamebaseEntry getNextPrivate()
  {
    checkInterrupt();
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    // An end offset that is not past the start marks a deleted slot; any access to it fails with
    // OBJECT_DEAD.
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // A first byte of -128 or -127 marks a moved record. With -128, a relative difference to the
    // new location follows the marker; otherwise the forwarded id is looked up, and all later
    // offsets are read from that location.
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if( (data[start + fieldoffset_flags] & transient_fillmask) != 0 )
    {
      return null;
    }
    int fieldPos = start + 1;
    assert fieldPos < end;
    long packedDiff = StoredObject.unpackLong(data, fieldPos);
    long diff = getRelDiff(packedDiff);
    // The stored value is relative: the decoded diff is added to this entry's own page-and-slot
    // value to reach the target.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return NamebaseEntry.newNamebaseEntry(idpage, idslot);
  }

  /**
   * Applies the read-authority check and then delegates; the unprotected variant skips it for
   * internal callers such as reference walking and deserialization.
   */
  private NamebaseEntry getNext()
  {
    checkReadAuthority();
    return getNextPrivate();
  }

  NamebaseEntry getNextUnprotected()
  {
    return getNextPrivate();
  }


  /**
   * Writes, replaces or removes the next link in place, resizing the record so the code and name
   * keep sitting directly after it. Removing sets the absent-next bit and cuts the old bytes out.
   * Setting encodes the difference from this entry's page-and-slot value.
   */
  private void setNextPrivate(NamebaseEntry value)
  {
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fieldStart = 0;
    // The bit is cleared right away: a null value sets it again below, and a non-null value needs
    // it clear once the field is inserted.
    if( (data[start + fieldoffset_flags] & transient_fillmask) != 0 )
    {
      data[start + fieldoffset_flags] &= ~transient_fillmask;
    }
    else
    {
      int fieldPos = start + 1;
      fieldStart = fieldPos;
      assert fieldStart < end;
      // Only an existing field has bytes to replace; when it was absent, oldlen stays 0 and
      // fieldStart stays 0.
      oldlen = packedLongLen( data, fieldStart );
    }
    if( value == null )
    {
      data[start + fieldoffset_flags] |= transient_fillmask;
      if( oldlen != 0 ) shrinkObject(data, slot, fieldStart, oldlen);
      return;
    }
    else
    {
      long diff = value.getPageAndSlot() - this.getPageAndSlot();
      // A zero difference would make the entry point at itself.
      assert diff != 0 : diff;
      long packedDiff = getAbsDiff(diff);
      // fieldStart of 0 means there was no field before, so the new one is inserted right after
      // the flags byte.
      if( fieldStart == 0 )
      {
        int fieldPos = start + 1;
        fieldStart = fieldPos;
      }
      int len = StoredObject.packedLongLen( packedDiff );
      // The record shrinks or grows by exactly the difference in encoded lengths. For example,
      // going from a 1-byte to a 3-byte encoding enlarges it by 2 bytes at fieldStart.
      if( len < oldlen )
      {
        shrinkObject(data, slot, fieldStart, oldlen - len);
      }
      else
      {
        if( len > oldlen )
        {
          // A true result means the record had to move, so the page, slot, start and forwarding
          // are resolved again before writing. The field's offset relative to the record start is
          // carried across to the new start.
          if( enlarge(data, slot, fieldStart, len - oldlen) )
          {
            int relative = fieldStart - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if( end <= start )
              throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if( data[start] <= -127 )
            {
              long refPageSlot;
              if( data[start] == (byte) -128 )
              {
                refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
              }
              else
              {
                refPageSlot = this.getForwardedOid();
              }
              slotpage = getPageFromPS(refPageSlot);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refPageSlot);
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fieldStart = start + relative;
          }
        }
      }
      StoredObject.packLong(data, fieldStart, packedDiff);
    }
  }

  private void setNext(NamebaseEntry value)
  {
    this.checkWriteAuthority();
    setNextPrivate(value);
  }

  void setNextUnprotected(NamebaseEntry value)
  {
    setNextPrivate(value);
  }


  /**
   * Finds the packed code by stepping over the flags byte and, when present, the packed next
   * field.
   */
  private int getCodePrivate()
  {
    checkInterrupt();
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fieldPos = start + fieldoffset_flags + 1;
    if( (data[start + fieldoffset_flags] & transient_fillmask) == 0 )
    {
      fieldPos += packedLongLen(data, fieldPos);
    }
    assert fieldPos < end;
    return unpackInt(data, fieldPos);
  }

  private int getCode()
  {
    checkReadAuthority();
    return getCodePrivate();
  }

  int getCodeUnprotected()
  {
    return getCodePrivate();
  }

  /**
   * Rewrites the packed code in place, growing or shrinking the record when the new encoding is a
   * different length so that the name after it stays contiguous.
   */
  private void setCodePrivate(int value)
  {
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fieldStart = 0;
    int fieldPos = start + fieldoffset_flags + 1;
    if( (data[start + fieldoffset_flags] & transient_fillmask) == 0 )
    {
      fieldPos += packedLongLen(data, fieldPos);
    }
    fieldStart = fieldPos;
    assert fieldStart < end;
    oldlen = packedIntLen(data, fieldStart);
    int len = packedIntLen(value);
    // If the old code took 3 bytes and the new one takes 1, shrinkObject removes 2 bytes at
    // fieldStart, and the name after it moves up.
    if( len < oldlen )
    {
      shrinkObject(data, slot, fieldStart, oldlen - len);
    }
    else
    {
      if( len > oldlen )
      {
        // A true return means the record moved; its start is found again, following forwarding,
        // and the field keeps its offset relative to the start.
        if( enlarge(data, slot, fieldStart, len - oldlen) )
        {
          int relative = fieldStart - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if( end <= start )
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if( data[start] <= -127 )
          {
            long refPageSlot;
            if( data[start] == (byte) -128 )
            {
              refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
              refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fieldStart = start + relative;
        }
      }
    }
    packInt(data, fieldStart, value);
  }

  private void setCode(int value)
  {
    this.checkWriteAuthority();
    setCodePrivate(value);
  }

  private void setCodeUnprotected(int value)
  {
    setCodePrivate(value);
  }


  /**
   * The name occupies everything from after the packed code to the record end. A leading zero byte
   * in a non-empty field means it holds an 8-byte big-string id instead of text.
   */
  private String getNamePrivate()
  {
    checkInterrupt();
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fieldPos = start + fieldoffset_flags + 1;
    if( (data[start + fieldoffset_flags] & transient_fillmask) == 0 )
    {
      fieldPos += packedLongLen(data, fieldPos);
    }
    fieldPos += packedIntLen(data, fieldPos);
    int stringstart = fieldPos;
    int stringend = end;
    assert fieldPos <= end;
    assert stringstart <= end;
    {
      // An empty name has stringend equal to stringstart, so it falls through to decoding an empty
      // range rather than being taken as a big-string id.
      if( (data[stringstart] == 0) && (stringend > stringstart) )
      {
        assert (stringend - stringstart) == 8;
        long stringId = getBigStringId(data,stringstart);
        return unpackBigString(this.getSession(),stringId);
      }
      else
      {
        return Page.decodeString(data, stringstart, stringend);
      }
    }
  }

  private String getName()
  {
    checkReadAuthority();
    return getNamePrivate();
  }

  String getNameUnprotected()
  {
    return getNamePrivate();
  }

  /**
   * Replaces the name, resizing the field to the new inline length, or to 8 bytes when the new
   * value must become a big string. It also creates, reuses or deletes the separate big string as
   * the old and new forms require.
   */
  private void setNamePrivate(String value)
  {
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fieldStart = 0;
    int stringStart = 0;
    int stringLength = 0;
    long wasBigString = 0L;
    int fieldPos = start + fieldoffset_flags + 1;
    if( (data[start + fieldoffset_flags] & transient_fillmask) == 0 )
    {
      fieldPos += packedLongLen(data, fieldPos);
    }
    fieldPos += packedIntLen(data, fieldPos);
    fieldStart = fieldPos;
    stringLength = end - fieldPos;
    stringStart = fieldPos;
    oldlen = stringLength;
    assert stringLength >= 0;
    assert stringStart <= end;

    //BigStrings
    if( data[stringStart] == 0 )
    {
      if( stringLength > 0 ) //value IS a BigString
      {
        assert stringLength == 8 : stringLength;
        wasBigString = getBigStringId(data,stringStart);
      }
    }

    int len = Page.encodedLength(value);

    boolean bigString = false;
    // The same half-page threshold as at creation decides whether the new value is stored inline
    // or as a big string.
    if( len > (this.getPageSize() / 2) )
    {
      bigString = true;
      len = 8;
    }
    if( len < oldlen )
    {
      shrinkObject(data, slot, fieldStart, oldlen - len);
    }
    else
    {
      if( len > oldlen )
      {
        if( enlarge(data, slot, fieldStart, len - oldlen) )
        {
          int relative = fieldStart - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if( end <= start )
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if( data[start] <= -127 )
          {
            long refPageSlot;
            if( data[start] == (byte) -128 )
            {
              refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            }
            else
            {
              refPageSlot = this.getForwardedOid();
            }
            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fieldStart = start + relative;
        }
      }
    }
    if( bigString )
    {
      // An existing big string is rewritten under its old id, so the 8 id bytes already in the
      // field need no change.
      if( wasBigString != 0L )
      {
        repackBigString(this.getSession(),getOwnerId(),wasBigString,value);
      }
      else
      {
        long stringId = packBigString(this.getSession(),getOwnerId(),value);
        // The page array is fetched again because creating the big string may have invalidated the
        // earlier reference.
        setBigStringId(slotpage.getDataReadWrite(),fieldStart,stringId);
      }
    }
    else
    {
      if( wasBigString != 0L )
      {
        // The old big string is deleted before the inline text is written, and the array is
        // fetched again afterwards because the delete may have replaced it.
        deleteBigString(this.getSession(),getOwnerId(),wasBigString);
        data = slotpage.getDataReadWrite();
      }
      Page.writeString(data, fieldStart, value);
    }
  }

  private void setName(String value)
  {
    this.checkWriteAuthority();
    setNamePrivate(value);
  }

  private void setNameUnprotected(String value)
  {
    setNamePrivate(value);
  }


  /**
   * Frees the separate big-string storage of this entry's name, if it has any, leaving inline
   * names untouched; the record itself is not resized here.
   */
  @Override
  protected void deleteAnyBigStrings()
  {
    int end;
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fieldPos = start + fieldoffset_flags + 1;
    if( (data[start + fieldoffset_flags] & transient_fillmask) == 0 )
    {
      fieldPos += packedLongLen(data, fieldPos);
    }
    fieldPos += packedIntLen(data, fieldPos);
    int stringstart = fieldPos;
    int stringlength = end - stringstart;
    assert stringstart <= end;
    {
      if( data[stringstart] == 0 )
      {
        if( stringlength > 0 ) //Value is a BigString
        {
          assert stringlength == 8 : stringlength;
          long stringId = getBigStringId(data,stringstart);
          deleteBigString(this.getSession(),getOwnerId(),stringId);
        }
      }
    }
  }

  /**
   * Flushes this entry's page so that reading the same page id through the other session sees its
   * current bytes, then wraps the same slot there.
   */
  @Override
  public NamebaseEntry cloneObjectTo(Session s)
  {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = s.getPage(origPage.getPageId());
    return newNamebaseEntry(clonePage, this.getSlot());
  }

  /**
   * Writes the flags byte, then returns a stack of steps for the rest. When a next link exists,
   * the next entry's step is pushed on top of this entry's continuation, so it is emitted before
   * this entry's code and name.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter s, SerialFrame stack) throws IOException
  {
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    slotpage = getPage();
    data = slotpage.getDataReadOnly();
    slot = getSlot();
    offset = getOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if( end <= start )
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if( data[start] <= -127 )
    {
      long refPageSlot;
      if( data[start] == (byte) -128 )
      {
        refPageSlot = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
      {
        refPageSlot = this.getForwardedOid();
      }
      slotpage = getPageFromPS(refPageSlot);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPageSlot);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fieldPos;
    fieldPos = start;
    // The flags byte goes first, so a reader knows from it whether a next entry is present in the
    // stream.
    int flag = data[fieldPos];
    s.writeByte( (byte) flag);
    fieldPos = start + fieldoffset_flags;
    fieldPos = fieldPos + 1;
    if( (data[start + fieldoffset_flags] & transient_fillmask) == 0 )
    {
      long packedDiff = StoredObject.unpackLong(data, fieldPos);
      fieldPos += StoredObject.packedLongLen(packedDiff);
      long diff = getRelDiff(packedDiff);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      NamebaseEntry It = NamebaseEntry.newNamebaseEntry(idpage, idslot);
      stack = this.new SerializerContinuationNext(slotpage , start , end , fieldPos , stack);
      stack = new ObjectSerializeStep(It, stack);
      return stack;
    }
    return this.new SerializerContinuationNext(slotpage , start , end , fieldPos , stack);
  }

  /**
   * Continuation that finishes one entry: it writes the packed code bytes exactly as stored, then
   * the name as UTF-8 or as the big string's contents.
   */
  private class SerializerContinuationNext extends FieldSerializerContinuation
  {
    SerializerContinuationNext(Page theSlotPage, int theStart, int theEnd, int theFs, SerialFrame theStack)
    {
      super(theSlotPage , theStart, theEnd, theFs, theStack);
    }
    @Override
    protected SerialFrame serializeStep(DataStreamWriter s,SerialFrame stack) throws IOException
    {
      byte[] data = slotpage.getDataReadOnly();
      assert fs < end;
      // The code is copied raw, using the packed length read from the page, rather than decoded
      // and re-encoded.
      int len = StoredObject.packedIntLen(data, fs);
      s.writeRawBytes(data, fs, len);
      fs = fs + len;
      int stringstart = fs;
      int stringlength = end - stringstart;
      assert stringstart <= end;
      {
        // Only a non-empty field starting with zero is a big-string id; an empty name writes zero
        // bytes through the plain UTF-8 path.
        if( data[stringstart] == 0 )
        {
          if( stringlength > 0 ) //Value is a BigString
          {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data,stringstart);
            serializeBigString(s,getSession(),stringId);
          }
          else
          {
            s.writeUtf8Bytes(data, fs, stringlength);
          }
        }
        else
        {
          s.writeUtf8Bytes(data, fs, stringlength);
        }
      }
      fs = fs + stringlength;
      serializePostProcess(s);
      return stack;
    }
  }

  /**
   * Reports the next entry, which may be null, as a reference to process, then adds references
   * held outside the page records.
   */
  @Override
  public void addAllReferences(Set<Long> processedObjects, Collection<StoredObject> objectsToProcess)
  {
    NamebaseEntry object = getNextUnprotected();
    addReference(processedObjects, objectsToProcess, object);
    addNonXodObjectReferences(processedObjects, objectsToProcess);
  }

  /**
   * Rebuilds an entry from the stream in the order the serializer wrote it. It reads the flags,
   * allocates a small record on the current owner's page, and binds this object to it. The next
   * entry, code and name are then filled in later by the continuation step.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
  {
    byte[] flags = new byte[1];
    {
      int i;
      for( i = 0; i < flags.length; i++)
      {
        flags[i] = deserializer.readByte();
      }
    }
    Page slotpage;
    int slot;
    long pageSlot;
    byte[] data;
    int offset;
    int start;
    Session session = deserializer.getSession();
    // Starts with 1 byte for flags, adds 1 for a next field when present and 1 for the code; later
    // setters grow the record. With a next link present, this totals 3 bytes.
    int len = 1;
    if( (flags[fieldoffset_flags] & transient_fillmask) == 0 )
    { //length marker
      len++;
    }
    len++;
    StoredObject currentOwner = deserializer.currentOwner();
    pageSlot = allocateObject(session, currentOwner.getPageid() , len );
    slotpage = getPageFromPS(session, pageSlot);
    data = slotpage.getDataReadWrite();
    slot = getSlotFromPS(pageSlot);
    offset = getOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    int i_ODSTORE;
    for( i_ODSTORE = 0; i_ODSTORE < 1; i_ODSTORE++)
    {
      // The flags are copied into the record before setPageAndSlot so later setters see the right
      // absent-next bit.
      data[start + i_ODSTORE] = flags[i_ODSTORE];
    }
    setPageAndSlot(slotpage, slot);
    if( (flags[fieldoffset_flags] & transient_fillmask) == 0 )
    {
      int type = deserializer.readByte();
      // A -128 type byte means no next entry object follows in the stream, so only this entry's
      // own fields remain.
      if( type == (byte) -128 ) //no next entry object to deserialize
      {
        return this.new DeserializerContinuationNext(null,flags,stack);
      }
      NamebaseEntry se = NamebaseEntry.newNamebaseEntry(null, 0, type);
      stack = this.new DeserializerContinuationNext(se,flags,stack);
      // The next entry's step sits on top, so it is read before this entry's continuation applies
      // the link, code and name.
      stack = new ObjectDeserializeStep(se,stack);
      return stack;
    }
    return this.new DeserializerContinuationNext(null,flags,stack);
  }

  /**
   * Runs after any next entry has been read, writing the link, code and name through the
   * unprotected setters.
   */
  private class DeserializerContinuationNext extends DeserializeStep
  {
    private final NamebaseEntry value;
    private final byte[] flags;
    DeserializerContinuationNext(NamebaseEntry theValue,byte[] theFlags,DeserializeStep stack)
    {
      super(stack);
      this.value = theValue;
      this.flags = theFlags;
    }
    @Override
    protected DeserializeStep execute(Deserializer deserializer,DeserializeStep stack) throws IOException
    {
      // The order matters because each field's position depends on the ones before it: the next
      // link sets where the code starts, and the code's length sets where the name starts.
      if( value != null )
      {
        setNextUnprotected(value);
      }
      {
        int value = deserializer.readInt();
        setCodeUnprotected(value);
      }
      {
        String value = deserializer.readString();
        setNameUnprotected(value);
      }
      deserializePostProcess(deserializer);
      return stack;
    }
  }

}
