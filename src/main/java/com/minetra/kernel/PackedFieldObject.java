package com.minetra.kernel;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Object that consists of two flag bytes followed by the fields written as
 * packed long/long/int/int.
 */
abstract class PackedFieldObject extends StoredObject {

  /**
   * Constructs an object on the given page and slot.
   */
  PackedFieldObject(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Creates a new and empty object of this type.
   */
  public static SegmentObject create(SegmentBase segment, boolean temporary) {
    Session session = segment.getSession();
    // Slot size in bytes: two flag bytes plus one byte reserved for each of the four packed
    // fields, so 2 + 4 = 6.
    int len = 2;
    int offsetLuceneIndexesList = len;
    len++;
    int offsetDetachableLibrary = len;
    len++;
    int offsetParentRefCount = len;
    len++;
    int offsetDeletedLMPI = len;
    len++;
    // Temporary objects get page type 1, others type 3; deserializeFields always uses 3.
    int pagetype = temporary ? 1 : 3;
    Page page = session.getFreePage(segment, pagetype);
    // A new object always takes slot 0 of a fresh page.
    int slot = 0;
    byte[] data = initializeOwnerPage(page, len, 13);
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // initialize the two flag bytes
    data[start    ] = 0x7F;
    data[start + 1] = (byte) 0xFF;
    return new SegmentObject(page, slot);
  }

  /**
   * Implementation method, get the first long element.
   */
  private long readFirstLong() {
    // Reads resolve the slot, follow at most one forwarding step, then skip the two flag bytes;
    // the first long starts at start + 2.
    checkInterrupt();

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The end offset sits in the two bytes before the start offset. An empty or inverted range
    // raises error 104 naming the class, page id and slot.
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    // Bytes are signed, so only 0x80 (-128) and 0x81 (-127) pass this test. With 0x80 the target
    // is this object's page-and-slot plus the relative difference packed after the flag byte. With
    // 0x81 the target is getForwardedOid().
    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      // Only one hop is followed; the target's own first byte is not tested again.
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The target slot index must be below the short stored at byte 27 of its page.
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }
    int fs = start;
    fs += 2;
    assert(fs < end);

    return unpackLong(data, fs);
  }

  /**
   * Implementation method, get the first long element.
   * USER VERSION
   */
  public long getFirstLong() {
    // Public accessors check read authority; the private read methods do not.
    checkReadAuthority();
    return readFirstLong();
  }

  /**
   * Implementation method, set the first long element.
   */
  private void writeFirstLong(long value) {
    // Same resolution as the read path, but through getDataReadWrite so the bytes obtained can be
    // changed.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }

    int oldlen = 0;
    int fo = 0;

    int fs = start;
    fs += 2;
    fo = fs;

    assert(fo < end);

    // The old size comes from the stored encoding and the new size from the value. The slot is
    // resized by the difference before packing, so the fields after this one stay intact. When
    // both sizes match, the value is packed over the old bytes in place.
    oldlen = packedLongLen(data, fo);

    int len = packedLongLen(value);

    // if decreased in length, move the tail of the field to lower position in
    // slot and make fo.size smaller
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    // if increased in length, make slot bigger, move tail of field to higher
    // position in slot and make fo.size bigger if this succeeded
    else if (len > oldlen) {
      // When enlarge returns true, the object is resolved again from scratch, including
      // forwarding. When it returns false, the old array and fo are used unchanged.
      if (enlarge(data, slot, fo, len - oldlen)) {
        // get the byte array,offset may have changed in previous call
        int relative = fo - start;

        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        if (data[start] <= (byte)0x81) {
          long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                     getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert(slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset-2);
          assert(end > start);
        }

        fo = start + relative;
      }
    }
    // always write the new value
    packLong(data, fo, value);
  }

  /**
   * Implementation method, set the first long element.
   * USER VERSION
   */
  public void setFirstLong(long value) {
    // Checks write authority first; deserializeFields uses writeFirstLongDirect instead to skip
    // the check.
    checkWriteAuthority();
    writeFirstLong(value);
  }

  /**
   * Implementation method, set the first long element.
   */
  private void writeFirstLongDirect(long value) {
    // Skips checkWriteAuthority; called only from deserializeFields while a new object is filled.
    writeFirstLong(value);
  }

  /**
   * Implementation method, get the second long element.
   */
  private long readSecondLong() {
    checkInterrupt();

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }
    int fs = start;
    fs += 2;
    // The second long starts where the first ends, and that length is read from the first field's
    // encoding. Resizing the first field therefore shifts this one.
    fs += packedLongLen(data, fs);
    assert(fs < end);
    return unpackLong(data, fs);
  }

  /**
   * Implementation method, get the second long element.
   * USER VERSION
   */
  public long getSecondLong() {
    checkReadAuthority();
    return readSecondLong();
  }

  /**
   * Implementation method, set the second long element.
   */
  private void writeSecondLong(long value) {

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }

    int oldlen = 0;
    int fo = 0;

    int fs = start;
    fs += 2;
    // Locate the field by skipping the flag bytes and the first packed long.
    fs += packedLongLen(data, fs);
    fo = fs;

    assert(fo < end);

    oldlen = packedLongLen(data, fo);

    int len = packedLongLen(value);

    // if decreased in length, move the tail of the field to lower position in
    // slot and make fo.size smaller
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    // if increased in length, make slot bigger, move tail of field to higher
    // position in slot and make fo.size bigger if this succeeded
    else if (len > oldlen) {
      // Re-resolution after enlarge works as in writeFirstLong.
      if (enlarge(data, slot, fo, len - oldlen)) {
        // get the byte array,offset may have changed in previous call
        int relative = fo - start;

        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        if (data[start] <= (byte)0x81) {
          long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                     getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert(slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset-2);
          assert(end > start);
        }

        fo = start + relative;
      }
    }
    // always write the new value
    packLong(data, fo, value);
  }

  /**
   * Implementation method, set the second long element.
   * USER VERSION
   */
  public void setSecondLong(long value) {
    checkWriteAuthority();
    writeSecondLong(value);
  }

  /**
   * Implementation method, set the second long element.
   */
  private void writeSecondLongDirect(long value) {
    // Skips checkWriteAuthority; called only from deserializeFields.
    writeSecondLong(value);
  }

  /**
   * Implementation method, get the first integer element.
   */
  private int readFirstInt() {
    checkInterrupt();

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }
    int fs = start;
    fs += 2;
    // Skip both packed longs; the ints follow them.
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    assert(fs < end);
    return unpackInt(data, fs);
  }

  /**
   * Implementation method, get the first integer element.
   * USER VERSION
   */
  public int getFirstInt() {
    checkReadAuthority();
    return readFirstInt();
  }

  /**
   * Implementation method, set the first integer element.
   */
  private void writeFirstInt(int value) {

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }

    int oldlen = 0;
    int fo = 0;

    int fs = start;
    fs += 2;
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fo = fs;

    assert(fo < end);

    // Sized with the int encoding, unlike the two long fields before it.
    oldlen = packedIntLen(data, fo);

    int len = packedIntLen(value);

    // if decreased in length, move the tail of the field to lower position in
    // slot and make fo.size smaller
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    // if increased in length, make slot bigger, move tail of field to higher
    // position in slot and make fo.size bigger if this succeeded
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        // get the byte array,offset may have changed in previous call
        int relative = fo - start;

        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        if (data[start] <= (byte)0x81) {
          long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                     getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert(slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset-2);
          assert(end > start);
        }

        fo = start + relative;
      }
    }
    // always write the new value
    packInt(data, fo, value);
  }

  /**
   * Implementation method, set the first integer element.
   * USER VERSION
   */
  public void setFirstInt(int value) {
    checkWriteAuthority();
    writeFirstInt(value);
  }

  /**
   * Implementation method, set the first integer element.
   */
  private void writeFirstIntDirect(int value) {
    // Skips checkWriteAuthority; called only from deserializeFields.
    writeFirstInt(value);
  }

  /**
   * Implementation method, get the second integer element.
   */
  private int readSecondInt() {
    checkInterrupt();

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }
    int fs = start;
    fs += 2;
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    // Skip both longs and the first int to reach the last field.
    fs += packedIntLen(data, fs);
    assert(fs < end);
    return unpackInt(data, fs);
  }

  /**
   * Implementation method, get the second integer element.
   * USER VERSION
   */
  public int getSecondInt() {
    checkReadAuthority();
    return readSecondInt();
  }

  /**
   * Implementation method, set the second integer element.
   */
  private void writeSecondInt(int value) {

    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }

    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }

    int oldlen = 0;
    int fo = 0;

    int fs = start;
    fs += 2;
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    // The last field: every resize of the three fields before it moves this offset.
    fs += packedIntLen(data, fs);
    fo = fs;

    assert(fo < end);

    oldlen = packedIntLen(data, fo);

    int len = packedIntLen(value);

    // if decreased in length, move the tail of the field to lower position in
    // slot and make fo.size smaller
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    // if increased in length, make slot bigger, move tail of field to higher
    // position in slot and make fo.size bigger if this succeeded
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        // get the byte array,offset may have changed in previous call
        int relative = fo - start;

        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        if (data[start] <= (byte)0x81) {
          long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                     getForwardedOid();

          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert(slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset-2);
          assert(end > start);
        }

        fo = start + relative;
      }
    }
    // always write the new value
    packInt(data, fo, value);
  }

  /**
   * Implementation method, set the second integer element.
   * USER VERSION
   */
  public void setSecondInt(int value) {
    checkWriteAuthority();
    writeSecondInt(value);
  }

  /**
   * Implementation method, set the second integer element.
   */
  private void writeSecondIntDirect(int value) {
    // Skips checkWriteAuthority; called only from deserializeFields.
    writeSecondInt(value);
  }

  @Override
  public SegmentObject cloneObjectTo(Session session) {
    Page origPage = getPage();
    // The clone is a SegmentObject on the page with the same id in the target session, at the same
    // slot. prepareClone runs on the original page before that page is fetched.
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new SegmentObject(clonePage, getSlot());
  }

  /**
   * Serialize the fields in this object.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
    throws IOException
  {
    // write the segment id
    serializer.writeString(getSegmentRef().getId());

    // Follow forwarding so the bytes written come from the slot that holds the fields.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset-2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    }
    if (data[start] <= (byte)0x81) {
      long refps = (data[start] == (byte)0x80) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                                                 getForwardedOid();

      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert(slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset-2);
      assert(end > start);
    }
    int fs = start;

    // serialize the two flag bytes
    serializer.writeByte(data[fs]);
    ++fs;
    serializer.writeByte(data[fs]);
    ++fs;

    // Each field must start before end.
    assert(fs < end);
    // copy the first packed long
    int len = packedLongLen(data, fs);
    // Fields are copied as their packed bytes, in layout order, with each length read from the
    // encoding.
    serializer.writeRawBytes(data, fs, len);
    fs += len;
    assert(fs < end);
    // copy the second packed long
    len = packedLongLen(data, fs);
    serializer.writeRawBytes(data, fs, len);
    fs += len;
    assert(fs < end);
    // copy the first packed int
    len = packedIntLen(data, fs);
    serializer.writeRawBytes(data, fs, len);
    fs += len;
    assert(fs < end);
    // copy the second packed int
    len = packedIntLen(data, fs);
    serializer.writeRawBytes(data, fs, len);
    fs += len;

    // Post-processing and owner fields follow the four fields; deserializeFields reads them in the
    // same order.
    serializePostProcess(serializer);
    serializeOwnerFields(serializer);

    return stack;
  }

  /**
   * Deserialize the fields of this object.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer,
                                              DeserializeStep stack)
      throws IOException
  {
    // read the segment id and look up the segment
    String segmentId = deserializer.readString();
    SegmentBase segment = deserializer.getNodeById(segmentId);

    // read the two flag bytes
    int numflags = 2;
    byte[] flags = new byte[numflags];
    for (int i=0; i<numflags; i++) flags[i] = deserializer.readByte();

    // get a new page to hold us.
    Session session = deserializer.getSession();
    // Same 6-byte initial slot as create: two flags plus one byte per field.
    int len = 2;
    len++;
    len++;
    len++;
    len++;
    // Always the non-temporary page type that create uses.
    int pagetype = 3;
    Page page = session.getFreePage(segment, pagetype);
    int slot = 0;
    // initialize owner stuff
    byte[] data = initializeOwnerPage(page, len, 13);
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The flags must be in place before the field writes, because those writes test the first flag
    // byte for forwarding.
    for (int i=0; i<numflags; i++) data[start + i] = flags[i];

    // Must come before the writes, which locate the slot through getPage and getSlot.
    setPageAndSlot(page, slot);

    deserializer.pushOwner(this);
    // Read and stored in layout order: first long, second long, first int, second int. Each
    // field's position depends on the sizes of the fields before it.
    long value = deserializer.readLong();
    writeFirstLongDirect(value);
    value = deserializer.readLong();
    writeSecondLongDirect(value);

    int ivalue = deserializer.readInt();
    writeFirstIntDirect(ivalue);
    ivalue = deserializer.readInt();
    writeSecondIntDirect(ivalue);

    deserializePostProcess(deserializer);
    deserializeOwnerFields(deserializer);

    // Matches pushOwner above.
    deserializer.popOwner();

    return stack;
  }

  /**
   * Return all page- and slot-references in this object.
   */
  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    // Only owner and non-Xod references are reported; the four packed fields are not treated as
    // references.
    addSpecialOwnerObjects(seen);
    addNonXodObjectReferences(seen, objectsToProcess);
  }

}
