package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Base for nodes whose fields are packed into a page slot. Every accessor resolves the slot and
 * follows forwarding when the first byte is -127 or -128 before reading a field.
 */
abstract class SlotBackedNode extends DomLibrary
{
  /**
   * Last deserialization step; it mirrors SerializeFrame, which writes the name under the same
   * 0x80 rule, then post-process and owner fields in this order.
   */
  private class DeserializeFinisher extends DeserializeStep
  {
    private final PageSlotText aCbValue;
    private final byte[] flags;
    private final int[] bytePositions;

    DeserializeFinisher(PageSlotText aCbVal, byte[] aFlags, int[] aBytePositions, DeserializeStep aNext)
    {
      super(aNext);
      aCbValue = aCbVal;
      flags = aFlags;
      bytePositions = aBytePositions;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (aCbValue != null)
      {
        SlotBackedNode.this.updateReference(aCbValue);
      }

      // Flag 0x80 set means no name was written, so nothing is read.
      if ((flags[bytePositions[1]] & 0x80) == 0)
      {
        String na = deserializer.readString();
        SlotBackedNode.this.setInternalName(na);
      }

      SlotBackedNode.this.deserializePostProcess(deserializer);
      SlotBackedNode.this.deserializeOwnerFields(deserializer);
      // The owner is popped only after every field of this node is read.
      deserializer.popOwner();

      return stack;
    }
  }

  /**
   * With flag 2 set the stream holds no type byte, so only the reader is pushed.
   */
  private class ChildDeserializeStep extends DeserializeStep
  {
    private final VersionNode aCbRef;
    private final byte[] flags;
    private final int[] bytePositions;

    ChildDeserializeStep(VersionNode aRef, byte[] aFlags, int[] aBytePositions, DeserializeStep aNext)
    {
      super(aNext);
      aCbRef = aRef;
      flags = aFlags;
      bytePositions = aBytePositions;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (aCbRef != null)
      {
        SlotBackedNode.this.setRefUnchecked(aCbRef);
      }
      if ((flags[bytePositions[1]] & 2) == 0)
      {
        int cbType = deserializer.readByte();

        // -128 marks an absent value in the stream
        if (cbType == -128)
        {
          stack = new CbRefReader(null, flags, bytePositions, stack);
        }
        else
        {
          PageSlotText t = PageSlotText.newInstance(null, 0, cbType);

          stack = new CbRefReader(t, flags, bytePositions, stack);
          // Pushed after the reader so it runs first: t is filled from the stream before
          // CbRefReader receives it.
          stack = new ObjectDeserializeStep(t, stack);
        }
      }
      else
      {
        stack = new CbRefReader(null, flags, bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Writes the name bytes of position..end, then post-process and owner fields;
   * DeserializeFinisher reads them back in that order.
   */
  private class SerializeFrame extends PageSlotBase
  {
    SerializeFrame(Page slotpage, int aStart, int aEnd, int aFieldStart, SerialFrame aNext)
    {
      super(slotpage, aStart, aEnd, aFieldStart, aNext);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
      byte[] a = bytePage.getDataReadOnly();
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x80) == 0)
      {
        int len = end - position;
        assert position <= end;
        // A leading 0 byte with a non-empty range marks an 8-byte big-string id; the full string
        // goes to the stream instead of the id.
        if (a[position] == 0 && len > 0)
        {
          assert len == 8;
          long stringId = getBigStringId(a, position);
          serializeBigString(serializer, SlotBackedNode.this.getSession(), stringId);
        }
        else
        {
          serializer.writeUtf8Bytes(a, position, len);
        }
        // Consumes the whole range, leaving the frame at end.
        position += len;
      }
      SlotBackedNode.this.serializePostProcess(serializer);
      SlotBackedNode.this.serializeOwnerFields(serializer);
      return stack;
    }
  }

  /**
   * Returns the string field, or null when flag 0x10 marks it absent.
   */
  private String readStringSlot()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    // An empty or inverted slot range cannot hold a record.
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      // Skips every field before the string: a packed long and int, two length-prefixed blocks
      // present only while flags 0x40 and 0x20 are clear, three longs, two longs gated by flags 8
      // and 4, an int gated by the terminator byte, then seven longs. readRefSlot, writeStringSlot
      // and writeRefSlot repeat this walk, so they must all change together.
      int fs = start;
      fs += getDataOffset(a, start);
      fs += packedLongLen(a, fs);
      fs += packedIntLen(a, fs);
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);

      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
      {
        fs += packedLongLen(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
      {
        fs += packedLongLen(a, fs);
      }

      if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
      {
        fs += packedIntLen(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      assert fs < end;
      int stringlength = unpackInt(a, fs);
      // Steps past the length prefix, whose width depends on the value.
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      assert fs <= end;
      assert stringend <= end;
      // A first byte of 0 with a non-zero length means the slot holds an 8-byte big-string id, not
      // text.
      if (a[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(a, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
      {
        return Page.decodeString(a, fs, stringend);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Read authority is checked before any page access.
   */
  @Override
  protected String getString()
  {
    checkReadAuthority();
    return readStringSlot();
  }

  private String getStringUnchecked()
  {
    return readStringSlot();
  }

  /**
   * Replaces the string field in place, resizing the record by the change in encoded size. Null
   * sets flag 0x10 and removes the old bytes.
   */
  private void writeStringSlot(String aVal)
  {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    // oldlen counts prefix plus payload of the current field; it stays 0, with fo 0, when the
    // field is absent. wasBigString keeps the id of an out-of-page value so it can be reused or
    // deleted.
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      int fs = start;
      fs += getDataOffset(a, start);
      fs += packedLongLen(a, fs);
      fs += packedIntLen(a, fs);
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);

      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
      {
        fs += packedLongLen(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
      {
        fs += packedLongLen(a, fs);
      }

      if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
      {
        fs += packedIntLen(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(a, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      if (a[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(a, stringstart);
      }
    }
    else
    {

      // With a pending value the location is resolved again from scratch before the flag is
      // changed.
      if (hasPendingValue())
      {
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127)
        {

          long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(a, 27) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);
          end = Page.readUnsignedShort(a, offset - 2);
          assert end > start;
        }
      }
      // Clears the absent flag before the insertion point is computed; a null value sets it again
      // below.
      a[start + getFlagsOffset(a, start)] &= ~0x10;
    }
    if (aVal == null)
    {
      a[start + getFlagsOffset(a, start)] |= 0x10;
      // Nothing to remove when the field was already absent.
      if (oldlen != 0)
      {
        shrinkObject(a, slot, fo, oldlen);
      }
    }
    else
    {
      // fo is still 0 only when the field was absent, so the insertion point is found by the same
      // walk.
      if (fo == 0)
      {
        int fs = start;
        fs += getDataOffset(a, start);
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
        {
          fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
        {
          fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
        {
          fs += packedLongLen(a, fs);
        }
        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
        {
          fs += packedLongLen(a, fs);
        }

        if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
        {
          fs += packedIntLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fo = fs;
      }
      // Encoded length in bytes. With a 4096-byte page the cut-off is 4096 / 5 = 819, so an
      // encoding of 820 bytes or more is stored apart.
      int len = Page.encodedLength(aVal);
      boolean bigString = false;
      // long strings are stored apart and only their 8-byte id is kept in the slot
      if (len > getPageSize() / 5)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      // If the prefix takes one byte, replacing a 10-byte value (oldlen 11) with a 6-byte one (len
      // 7) shrinks the record by 4 bytes.
      if (len < oldlen)
      {
        shrinkObject(a, slot, fo, oldlen - len);
      }
      else if (len > oldlen && enlarge(a, slot, fo, len - oldlen))
      {
        // A true result from enlarge means the record may have moved, so page, slot and forwarding
        // are resolved again and fo is rebased from its offset within the record.
        int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127)
        {

          long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(a, 27) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);
          end = Page.readUnsignedShort(a, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      // Length prefix first; stringlength is 8 for an out-of-page value.
      packInt(a, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        // An existing out-of-page value is rewritten under its old id, so the 8 id bytes already
        // in the slot stay valid.
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, aVal);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), aVal);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          // A value that now fits in the page drops the old out-of-page copy; the array is fetched
          // again so the write below goes to the page's current buffer.
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          a = slotpage.getDataReadWrite();
        }
        Page.writeString(a, fo, aVal);
      }
    }
  }

  @Override
  protected void setString(String aVal)
  {
    checkWriteAuthority();
    writeStringSlot(aVal);
  }

  private void setStringUnchecked(String aVal)
  {
    writeStringSlot(aVal);
  }

  /**
   * Returns the record referenced by a packed difference from this record's page-and-slot; a
   * stored 0 means no reference.
   */
  private VersionNode readRefSlot()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += getDataOffset(a, start);
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);


    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
    {
      fs += packedLongLen(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
    {
      fs += packedLongLen(a, fs);
    }

    if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
    {
      fs += packedIntLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    // The string field sits just before the reference and takes space only when present.
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    assert fs < end;
    long d = unpackLong(a, fs);
    if (d == 0)
    {
      return null;
    }
    long diff = getRelDiff(d);
    // With a decoded difference of 3, the target is this record's page-and-slot value plus 3.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return VersionNode.getInstance(idpage, idslot);
  }

  /**
   * Get the referenced record.
   *
   * @return the referenced record, or null if none is set
   */
  @Override
  VersionNode getRef()
  {
    checkReadAuthority();
    return readRefSlot();
  }

  private VersionNode getRefUnchecked()
  {
    return readRefSlot();
  }

  /**
   * Stores the reference as a packed relative difference; the field width follows the value, so
   * the record is shrunk or enlarged to fit.
   */
  private void writeRefSlot(VersionNode aValue)
  {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += getDataOffset(a, start);
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);


    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
    {
      fs += packedLongLen(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
    {
      fs += packedLongLen(a, fs);
    }

    if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
    {
      fs += packedIntLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    int fo = fs;
    assert fo < end;
    int oldlen = packedLongLen(a, fo);
    long d;
    if (aValue == null)
    {
      // 0 is the marker readRefSlot reads back as null.
      d = 0;
    }
    else
    {
      long diff = aValue.getPageAndSlot() - getPageAndSlot();
      // A reference to this record itself would give a zero difference.
      assert diff != 0 : diff;
      d = getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen)
    {
      shrinkObject(a, slot, fo, oldlen - len);
    }
    else if (len > oldlen && enlarge(a, slot, fo, len - oldlen))
    {
      // enlarge may have moved the record, so the location is resolved again as in
      // writeStringSlot.
      int relative = fo - start;
      slotpage = getPage();
      a = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      if (end <= start)
      {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (a[start] <= -127)
      {

        long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(a, 27) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(a, fo, d);
  }

  /**
   * Sets the referenced record.
   *
   * @param aValue the record to reference, or null to clear it
   */
  @Override
  void setRef(VersionNode aValue)
  {
    checkWriteAuthority();
    writeRefSlot(aValue);
  }

  /**
   * Skips the write-authority check; ChildDeserializeStep uses it while restoring a node.
   */
  private void setRefUnchecked(VersionNode aValue)
  {
    writeRefSlot(aValue);
  }
}
