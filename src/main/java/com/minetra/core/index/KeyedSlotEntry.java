/*
 * Stores and edits one keyed-index entry inside a page slot, laid out as a flag byte, an optional
 * packed int key type and an optional packed relative reference to another entry, and converts it
 * to and from a serial stream. Every accessor first resolves the slot's content range and follows
 * a one-step forwarding pointer when the first content byte is -128 or -127, then reads the flag
 * bits to locate the optional fields. Writers resize the slot in place through shrinkObject and
 * enlarge and re-resolve the content when enlarge reports that it moved. Serialization writes the
 * flags and key type and emits the referenced entry as a nested object; deserialization allocates
 * a fresh slot, replays the flag byte, and sets the reference only once the nested object has been
 * read.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot entry of a keyed index. The slot content is one flag byte, followed by
 * an optional packed key type and an optional packed relative reference to
 * another entry.
 */
abstract class KeyedSlotEntry extends KeyNode
{
  /**
   * Base flag byte for new entries, with only the low four bits set; the three field flags below
   * use bits 0x10, 0x20 and 0x40, so a flag byte built from these stays within 0..127 and is never
   * read as a forwarding marker (-128 or -127).
   */
  private static final byte STANDARD_FLAGS = 15;

  /** the reference points to the slot directly after this one */
  private static final byte LINKREFFLAG = 0x10;
  /** no reference is stored */
  private static final byte NOSTOREFLAG = 0x20;
  /** no key type is stored */
  private static final byte REF_IN_XODFILE = 0x40;

  KeyedSlotEntry(Page page, int slot)
  {
    super(page, slot);
  }

  /**
   * Wraps an existing slot without reading or checking its content.
   */
  public static ElementIndexLeaf create(Page page, int slot)
  {
    return new ElementIndexLeaf(page, slot);
  }

  /**
   * The type argument is not used; the result matches create.
   */
  public static ElementIndexLeaf createTyped(Page page, int slot, int type)
  {
    return new ElementIndexLeaf(page, slot);
  }

  /**
   * Allocates a new slot for the owner and writes an entry that has the given key type and no
   * reference. For keyType 0 the slot is one byte, 15 | 0x40 | 0x20 = 0x6F, with no key bytes.
   */
  public static ElementIndexLeaf newEntry(IndexBase owner, int keyType)
  {
    // One byte for the flags, plus the packed key type when it is non-zero.
    int len = 1;
    Session session = owner.getSession();
    if (keyType != 0)
      len += packedIntLen(keyType);
    final long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();

    // The slot directory entry at getOffset holds the content start; its value becomes the write
    // position for the flag byte.
    int offset = getOffset(data, slot);
    offset = Page.readUnsignedShort(data, offset);
    data[offset] = STANDARD_FLAGS;
    // Key type 0 is encoded by the flag alone, matching getIntValue, which returns 0 whenever that
    // flag is set.
    if (keyType == 0)
      data[offset] |= REF_IN_XODFILE;
    else
      packInt(data, offset + 1, keyType);
    data[offset] |= NOSTOREFLAG;

    return new ElementIndexLeaf(page, slot);
  }

  /**
   * Loads the page named by the owner id and builds the index object from slot 0 of that page.
   */
  IndexBase getOwnerIndex()
  {
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    return IndexBase.newIndexBase(page, 0);
  }


  /************* KEY PART *************************************/

  private static int getExtraSize(byte[] data, int offset)
  {
    // Entries carry no extra size.
    return 0;
  }

  private static boolean isDeleted(byte[] data, int offset)
  {
    // Always false, so every isDeleted test in this class reduces to the flag bits alone.
    return false;
  }

  private boolean isShared()
  {
    // Always false, so the re-resolve branches guarded by it are never entered.
    return false;
  }

  /**
   * The header is the single flag byte, so the key type, when present, starts at contentStart + 1.
   */
  private static int getHeaderSize(byte[] data, int offset)
  {
    //only flags
    return 1;
  }

  /**
   * Returns the stored key type, or 0 when the key-type flag says none is stored, after resolving
   * any forwarding.
   */
  private int getIntValue()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int contentStart = Page.readUnsignedShort(data, offset);
    // The content end is stored in the two bytes before the content start in the slot directory;
    // an empty or negative range means the slot no longer holds an object.
    int contentEnd = Page.readUnsignedShort(data, offset-2);

    if (contentEnd <= contentStart)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    //the content was moved, follow the forwarding pointer
    if (data[contentStart] <= -127)
    {
      // A first byte of -128 means a packed relative distance follows and is added to this entry's
      // own page-and-slot; -127 means the target comes from getForwardedOid. Only one hop is
      // followed.
      long refps;
      if (data[contentStart] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
      else
        refps = getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The resolved slot must be below the unsigned short stored at byte 27 of the target page.
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      contentStart = Page.readUnsignedShort(data, offset);
      contentEnd = Page.readUnsignedShort(data, offset-2);
      assert contentEnd > contentStart;
    }

    // Reads of the key type and the reference both skip a field whose flag marks it absent.
    if (isDeleted(data, contentStart) || (data[contentStart] & REF_IN_XODFILE) != 0)
    {
      return 0;
    }

    int fs = contentStart;
    fs += getHeaderSize(data, contentStart);
    assert fs < contentEnd;
    return unpackInt(data, fs);
  }

  /**
   * Key type read guarded by a read-authority check; getIntValueRaw skips that check.
   */
  @Override
  int getKeyType()
  {
    checkReadAuthority();
    return getIntValue();
  }

  private int getIntValueRaw()
  {
    return getIntValue();
  }

  /**
   * Writes the key type, resizing the content so that later bytes, such as the reference, stay
   * directly behind it. Writing 0 removes the key bytes and sets the flag instead.
   */
  private void setIntValue(int valuetoset)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();

    int offset = getOffset(data, slot);
    int contentStart = Page.readUnsignedShort(data, offset);
    int contentEnd = Page.readUnsignedShort(data, offset-2);
    if (contentEnd <= contentStart)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[contentStart] <= -127)
    {
      long refps;
      if (data[contentStart] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
      else
        refps = getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      contentStart = Page.readUnsignedShort(data, offset);
      contentEnd = Page.readUnsignedShort(data, offset-2);
      assert contentEnd > contentStart;
    }

    // fo stays 0 until a key-type position is known; a real position is at least contentStart + 1,
    // so 0 cannot be confused with one.
    int oldLen = 0;
    int fo = 0;

    if (!isDeleted(data, contentStart) && (data[contentStart] & REF_IN_XODFILE) == 0)
    {
      int fs = contentStart;
      fs += getHeaderSize(data, contentStart);
      fo = fs;
      assert fo < contentEnd;
      oldLen = packedIntLen(data, fo);
    }
    else
    {
      //we need to write this one, so make sure it is not shared.
      if (isShared())
      {
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        offset = getOffset(data, slot);
        contentStart = Page.readUnsignedShort(data, offset);
        contentEnd = Page.readUnsignedShort(data, offset-2);
        if (contentEnd <= contentStart)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[contentStart] <= -127)
        {
          long refps;
          if (data[contentStart] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
          else
            refps = getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          contentStart = Page.readUnsignedShort(data, offset);
          contentEnd = Page.readUnsignedShort(data, offset-2);
          assert contentEnd > contentStart;
        }
      }
      // The field is about to be written, so the absent flag is cleared first; value 0 sets it
      // again below.
      data[contentStart] &= ~REF_IN_XODFILE; //clear the flag
    }

    // Zero removes any existing key bytes (oldLen of them) and is stored as the flag only.
    if (valuetoset == 0)
    {
      data[contentStart] |= REF_IN_XODFILE; //set the flag
      if (oldLen != 0)
      {
        shrinkObject(data, slot, fo, oldLen);
      }
    }
    else
    {
      // No key bytes existed, so the new value goes right after the flag byte.
      if (fo == 0)
      {
        int fs = contentStart;
        fs += getHeaderSize(data, contentStart);
        fo = fs;
      }
      // Compares the new packed length with the old one; for example an old length of 1 and a new
      // one of 2 enlarges the content by 1 byte at fo.
      int len = packedIntLen(valuetoset);
      if (len < oldLen)
      {
        shrinkObject(data, slot, fo, oldLen - len);
      }
      else if (len > oldLen && enlarge(data, slot, fo, len - oldLen))
      {
        //the content was moved, look it up again
        int relative = fo - contentStart;
        // enlarge returned true, so the slot content may now sit elsewhere; it is located again
        // and fo is rebuilt from its distance to the old content start.
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        offset = getOffset(data, slot);
        contentStart = Page.readUnsignedShort(data, offset);
        contentEnd = Page.readUnsignedShort(data, offset-2);
        if (contentEnd <= contentStart)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[contentStart] <= -127)
        {
          long refps;
          if (data[contentStart] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
          else
            refps = getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          contentStart = Page.readUnsignedShort(data, offset);
          contentEnd = Page.readUnsignedShort(data, offset-2);
          assert contentEnd > contentStart;
        }
        fo = contentStart + relative;
      }
      // fo now points at exactly len writable bytes.
      packInt(data, fo, valuetoset);
    }
  }

  /**
   * Key type write guarded by a write-authority check; setIntValueRaw skips that check.
   */
  private void setIntValueChecked(int valuetoset)
  {
    checkWriteAuthority();
    setIntValue(valuetoset);
  }

  private void setIntValueRaw(int valuetoset)
  {
    setIntValue(valuetoset);
  }

  /**
   * Returns the referenced entry, or null when the no-reference flag is set. The target is always
   * computed relative to this entry's own page-and-slot, even when the content was found through
   * forwarding.
   */
  private ElementIndexLeaf readRef()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int contentStart = Page.readUnsignedShort(data, offset);
    int contentEnd = Page.readUnsignedShort(data, offset-2);
    if (contentEnd <= contentStart)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[contentStart] <= -127)
    {
      long refps;
      if (data[contentStart] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
      else
        refps = getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      contentStart = Page.readUnsignedShort(data, offset);
      contentEnd = Page.readUnsignedShort(data, offset-2);
      assert contentEnd > contentStart;
    }

    if (isDeleted(data, contentStart) || (data[contentStart] & NOSTOREFLAG) != 0)
    {
      return null;
    }

    final long diff;
    // A linked reference stores no bytes and always means the next page-and-slot, this entry's
    // address plus 1.
    if (isDeleted(data, contentStart) || (data[contentStart] & LINKREFFLAG) != 0)
    {
      diff = 1;
    }
    else
    {
      // The stored distance follows the flag byte and, when present, the packed key type.
      int fs = contentStart;
      fs += getHeaderSize(data, contentStart);
      if (!isDeleted(data, contentStart) && (data[contentStart] & REF_IN_XODFILE) == 0)
      {
        fs += packedIntLen(data, fs);
      }
      assert fs < contentEnd;
      // The packed value is decoded by getRelDiff into a signed distance; setRef encodes it with
      // getAbsDiff.
      long d = unpackLong(data, fs);
      diff = getRelDiff(d);
    }

    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return ElementIndexLeaf.create(idpage, idslot);
  }

  ElementIndexLeaf readRefChecked()
  {
    checkReadAuthority();
    return readRef();
  }

  private ElementIndexLeaf readRefRaw()
  {
    return readRef();
  }

  /**
   * Writes the reference in the most compact form available: a flag for null, a flag for the next
   * slot, or otherwise a packed distance placed after the key type. Any previously stored distance
   * bytes are shrunk or enlarged to fit.
   */
  private void setRef(ElementIndexLeaf refvalue)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int contentStart = Page.readUnsignedShort(data, offset);
    int contentEnd = Page.readUnsignedShort(data, offset-2);
    if (contentEnd <= contentStart)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[contentStart] <= -127)
    {
      long refps;
      if (data[contentStart] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
      else
        refps = getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      contentStart = Page.readUnsignedShort(data, offset);
      contentEnd = Page.readUnsignedShort(data, offset-2);
      assert contentEnd > contentStart;
    }

    // oldLen stays 0 unless explicit distance bytes exist; fo uses 0 as "not yet located", as in
    // setIntValue.
    int oldLen = 0;
    int fo = 0;

    // Three starting states are possible: an explicit distance (its length is measured), a linked
    // reference (the link flag is cleared) or no reference (the no-store flag is cleared).
    if (!isDeleted(data, contentStart) && (data[contentStart] & NOSTOREFLAG) == 0)
    {
      if (!isDeleted(data, contentStart) && (data[contentStart] & LINKREFFLAG) == 0)
      {
        int fs = contentStart;
        fs += getHeaderSize(data, contentStart);
        if (!isDeleted(data, contentStart) && (data[contentStart] & REF_IN_XODFILE) == 0)
        {
          fs += packedIntLen(data, fs);
        }
        fo = fs;
        assert fo < contentEnd;
        oldLen = packedLongLen(data, fo);
      }
      else
      {
        //we need to write this one, so make sure it is not shared.
        if (isShared())
        {
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();

          offset = getOffset(data, slot);
          contentStart = Page.readUnsignedShort(data, offset);
          contentEnd = Page.readUnsignedShort(data, offset-2);
          if (contentEnd <= contentStart)
          {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          }
          if (data[contentStart] <= -127)
          {
            long refps;
            if (data[contentStart] == -128)
              refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
            else
              refps = getForwardedOid();

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            contentStart = Page.readUnsignedShort(data, offset);
            contentEnd = Page.readUnsignedShort(data, offset-2);
            assert contentEnd > contentStart;
          }
        }
        data[contentStart] &= ~LINKREFFLAG;
      }
    }
    else
    {
      //we need to write this one, so make sure it is not shared.
      if (isShared())
      {
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        offset = getOffset(data, slot);
        contentStart = Page.readUnsignedShort(data, offset);
        contentEnd = Page.readUnsignedShort(data, offset-2);
        if (contentEnd <= contentStart)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[contentStart] <= -127)
        {
          long refps;
          if (data[contentStart] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
          else
            refps = getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          contentStart = Page.readUnsignedShort(data, offset);
          contentEnd = Page.readUnsignedShort(data, offset-2);
          assert contentEnd > contentStart;
        }
      }
      data[contentStart] &= ~NOSTOREFLAG;
    }

    // A null reference sets the no-store flag and frees any old distance bytes.
    if (refvalue == null)
    {
      int fs = contentStart;
      data[fs] |= NOSTOREFLAG;
      if (oldLen != 0)
      {
        shrinkObject(data, slot, fo, oldLen);
      }
      return;
    }
    // Distance in page-and-slot units from this entry to the referent; for example a referent at
    // this address plus 1 is stored as the link flag with no bytes.
    final long diff = refvalue.getPageAndSlot() - getPageAndSlot();
    // An entry referring to itself is not allowed.
    assert diff != 0 : diff;
    if (diff == 1)
    {
      int fs = contentStart;
      data[fs] |= LINKREFFLAG;
      if (oldLen != 0)
      {
        shrinkObject(data, slot, fo, oldLen);
      }
      return;
    }

    // Every other distance is packed as a long in the form that readRef decodes with getRelDiff.
    long d = getAbsDiff(diff);
    // No explicit distance existed before, so the position is computed as the byte after the flag
    // and the packed key type.
    if (fo == 0)
    {
      int fs = contentStart;
      fs += getHeaderSize(data, contentStart);
      if (!isDeleted(data, contentStart) && (data[contentStart] & REF_IN_XODFILE) == 0)
      {
        fs += packedIntLen(data, fs);
      }
      fo = fs;
    }
    int len = packedLongLen(d);
    if (len < oldLen)
    {
      shrinkObject(data, slot, fo, oldLen - len);
    }
    else if (len > oldLen && enlarge(data, slot, fo, len - oldLen))
    {
      //the content was moved, look it up again
      int relative = fo - contentStart;
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();

      offset = getOffset(data, slot);
      contentStart = Page.readUnsignedShort(data, offset);
      contentEnd = Page.readUnsignedShort(data, offset-2);
      if (contentEnd <= contentStart)
      {
        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[contentStart] <= -127)
      {
        long refps;
        if (data[contentStart] == -128)
          refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
        else
          refps = getForwardedOid();

        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        contentStart = Page.readUnsignedShort(data, offset);
        contentEnd = Page.readUnsignedShort(data, offset-2);
        assert contentEnd > contentStart;
      }
      // Restores fo at the same distance from the relocated content start.
      fo = contentStart + relative;
    }
    packLong(data, fo, d);
  }

  void setRefChecked(ElementIndexLeaf refvalue)
  {
    checkWriteAuthority();
    setRef(refvalue);
  }

  private void setRefRaw(ElementIndexLeaf refvalue)
  {
    setRef(refvalue);
  }

  /**
   * Flushes this entry's page, then builds an entry on the page with the same id fetched from the
   * given session, at the same slot.
   */
  public ElementIndexLeaf copyTo(Session session)
  {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return create(clonePage, getSlot());
  }


  /************* SERIALIZE PART *************************************/

  @Override
  protected SerialFrame serializeFields(final DataStreamWriter out, SerialFrame stack) throws IOException
  {
    // Writes the flag byte and the raw packed key type, then schedules frames; the distance bytes
    // themselves are not written, since the referent is serialized as its own object.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int contentStart = Page.readUnsignedShort(data, offset);
    int contentEnd = Page.readUnsignedShort(data, offset-2);
    if (contentEnd <= contentStart)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[contentStart] <= -127)
    {
      long refps;
      if (data[contentStart] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, contentStart+1));
      else
        refps = getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      contentStart = Page.readUnsignedShort(data, offset);
      contentEnd = Page.readUnsignedShort(data, offset-2);
      assert contentEnd > contentStart;
    }

    //flags, then the key type, then the reference
    int fs = contentStart;

    if (!isDeleted(data, contentStart))
    {
      final int value = data[fs];
      out.writeByte((byte) value);
      ++fs;
    }
    // The key type is copied as its packed bytes, so its length matches packedIntLen of the stored
    // value.
    if (!isDeleted(data, contentStart) && (data[contentStart] & REF_IN_XODFILE) == 0)
    {
      assert fs < contentEnd;
      int len = packedIntLen(data, fs);
      out.writeRawBytes(data, fs, len);
      fs += len;
    }

    // Only an explicit distance needs a nested object; for a link or no reference the flag byte
    // alone carries the information.
    if (!isDeleted(data, contentStart) && (data[contentStart] & NOSTOREFLAG) == 0
        && !isDeleted(data, contentStart) && (data[contentStart] & LINKREFFLAG) == 0)
    {
      // Advances fs past the distance so the frame records where this entry's content ends.
      long d = unpackLong(data, fs);
      fs += packedLongLen(d);

      final long diff = getRelDiff(d);

      final long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      ElementIndexLeaf value = ElementIndexLeaf.create(idpage, idslot);
      stack = new SerializeFrame(slotpage, contentStart, contentEnd, fs, stack);
      // Pushed after the SerializeFrame, so the referent's step sits on top of the frame that
      // finishes this entry.
      stack = new ObjectSerializeStep(value, stack);
    }
    else
    {
      stack = new SerializeFrame(slotpage, contentStart, contentEnd, fs, stack);
    }

    return stack;
  }

  /**
   * Reads the flag byte, allocates a slot sized by the flags, writes the flags, reads the key type
   * and schedules the reference to be set after the referenced object is read.
   */
  @Override
  protected DeserializeStep deserializeFields(final Deserializer in, DeserializeStep stack) throws IOException
  {
    //first read the flags
    final byte[] flags = new byte[1];
    // The single-element arrays are shared with DeserializeFrame; bytePos selects the flag byte,
    // which is always index 0.
    final int[] bytePos = new int[1];

    {
      final byte flag = in.readByte();

      bytePos[0] = 0;

      flags[0] = flag;
    }


    Session session = in.getSession();

    // One byte each is reserved for the flags, the key type and the distance when the flags say
    // they are present; setIntValueRaw and setRefRaw later resize to the real packed lengths.
    int len = 1;
    {
      if ((flags[bytePos[0]] & REF_IN_XODFILE) == 0)
        len += 1;
      if ((flags[bytePos[0]] & NOSTOREFLAG) == 0 && ((flags[bytePos[0]] & LINKREFFLAG) == 0))
        len += 1;
    }

    final StoredObject owner = in.currentOwner();
    final long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] bytes = page.getDataReadWrite();

    int offset = getOffset(bytes, slot);
    offset = Page.readUnsignedShort(bytes, offset);
    for (int i=0; i<1; i++)
      bytes[offset+i] = flags[i];

    // Binds this object to the new slot, which the raw setters below rely on to find their
    // content.
    setPageAndSlot(page, slot);

    {
      // The key type follows the flag in the stream exactly when its absent flag is clear,
      // mirroring serializeFields.
      if ((flags[bytePos[0]] & REF_IN_XODFILE) == 0)
      {
        final int value = in.readInt();
        setIntValueRaw(value);
      }
    }

    //only if a reference is stored
    if ((flags[bytePos[0]] & NOSTOREFLAG) == 0 && ((flags[bytePos[0]] & LINKREFFLAG) == 0))
    {
      // A type byte of -128 means no referent object follows, and the frame is created without a
      // reference.
      final int type = in.readByte();

      if (type == -128)
      {
        stack = new DeserializeFrame(null, flags, bytePos, stack);
      }
      else
      {
        // The placeholder has no page yet; the ObjectDeserializeStep pushed above the frame fills
        // it before the frame stores it as the reference.
        final ElementIndexLeaf value = ElementIndexLeaf.createTyped(null, 0, type);
        stack = new DeserializeFrame(value, flags, bytePos, stack);
        stack = new ObjectDeserializeStep(value, stack);
      }
    }
    else
    {
      // Link and no-reference entries need nothing more than the flag byte already copied.
      stack = new DeserializeFrame(null, flags, bytePos, stack);
    }

    return stack;
  }

  /**
   * Reports the referenced entry, which may be null when no reference is stored, then the
   * references found by addNonXodObjectReferences.
   */
  @Override
  public void addAllReferences(Set<Long> todos, Collection<StoredObject> res)
  {
    ElementIndexLeaf object = readRefRaw();
    addReference(todos, res, object);
    addNonXodObjectReferences(todos, res);
  }

  /**
   * Returns the referenced entry, read with the read-authority check.
   */
  @Override
  KeyNode copyKey()
  {
    return readRefChecked();
  }

  @Override
  public StoredObject cloneObjectTo(Session session)
  {
    return copyTo(session);
  }

  /**
   * Runs after the referenced object has been read: it stores the reference on the enclosing entry
   * when one was read, then finishes with deserializePostProcess.
   */
  private class DeserializeFrame extends DeserializeStep
  {
    private final ElementIndexLeaf ref;
    private final byte[] flags;
    private final int[] bytePos;

    DeserializeFrame(ElementIndexLeaf ref, byte[] flags, int[] bytePos, DeserializeStep stack)
    {
      super(stack);
      this.ref = ref;
      this.flags = flags;
      this.bytePos = bytePos;
    }

    @Override
    protected DeserializeStep execute(final Deserializer in, DeserializeStep stack) throws IOException
    {
      if (ref != null)
        KeyedSlotEntry.this.setRefRaw(ref);
      KeyedSlotEntry.this.deserializePostProcess(in);
      return stack;
    }
  }

  /**
   * Frame pushed by serializeFields that records the page, content range and end position of this
   * entry and calls serializePostProcess when it runs.
   */
  private class SerializeFrame extends PageSlotBase
  {
    SerializeFrame(Page slotPage, int contentStart, int contentEnd, int fs, SerialFrame next)
    {
      super(slotPage, contentStart, contentEnd, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter out, SerialFrame stack) throws IOException
    {
      slotPage.getDataReadOnly();
      KeyedSlotEntry.this.serializePostProcess(out);
      return stack;
    }
  }
}
