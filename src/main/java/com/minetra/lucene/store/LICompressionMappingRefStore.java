/*
 * Keeps one mapping record per owner page slot: a flags byte, a packed int format value, a packed
 * entry capacity, and a packed root reference to a packed array of entry ids. The root is stored
 * relative to the record's own page-and-slot, and each array element is the page-and-slot id of an
 * entry object. Every accessor first turns the slot into start and end offsets, follows a forward
 * marker to the record's current location if the flags byte holds one, then steps over the packed
 * fields in that fixed order to reach the one it needs. Setters resize a field in place and, when
 * enlarging moves the record, resolve it again before writing. Entry capacity only grows, in steps
 * of 32, and serialization and deserialization walk the same fields in the same order so a record
 * can be rebuilt on a fresh page.
 */
package com.minetra.lucene.store;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base holding the page-level layout code; the factories below produce
 * LICompressionMappingRef instances.
 */
abstract class LICompressionMappingRefStore extends StoredObject
{
  LICompressionMappingRefStore(final Page page, final int slot)
  {
    super(page, slot);
  }

  /**
   * Wraps an existing record at the given page and slot without reading or checking its bytes.
   */
  public static LICompressionMappingRef newLICompressionMappingRef(final Page page, final int slot)
  {
    return new LICompressionMappingRef(page, slot);
  }
  public static LICompressionMappingRef newLICompressionMappingRef(final Page page, final int slot, final int type)
  {
    return new LICompressionMappingRef(page, slot);
  }

  /**
   * Allocates a new owner page and writes a fresh record at slot 0. The length counts one flags
   * byte, the packed size of the format value, and two further bytes for the capacity and root
   * fields that readers step to after it.
   */
  public static LICompressionMappingRef createLICompressionMappingRef(final SegmentBase segment, final boolean temporary, final int ReturnableFieldFormat)
  {
    final Session session = segment.getSession();
    int len = 1;
    final int offsetReturnableFieldFormat = len;
    len += packedIntLen(ReturnableFieldFormat);
    len += 2;
    // Temporary records go on page type 1 and persistent ones on type 3; deserializeFields always
    // uses 3.
    final int pagetype = temporary ? 1 : 3;
    final Page page = session.getFreePage(segment,  pagetype);
    final int slot = 0;
    final byte[] data = initializeOwnerPage(page, len,  OWNERTYPE_LICOMPRESSIONMAPPINGREF);
    final int offset = getOffset(data, slot);
    final int start = Page.readUnsignedShort(data, offset);
    // Flag value 127 marks a record stored in place; readers treat only -128 and -127 as forward
    // markers.
    data[start] = 127;
    packInt(data, start + offsetReturnableFieldFormat, ReturnableFieldFormat);
    return new LICompressionMappingRef(page, slot);
  }

  /**
   * Reads the format value. The record is located through the slot table: the start offset sits at
   * the slot's table position and the end offset two bytes before it, and an end not past start
   * means the object was deleted, reported as OBJECT_DEAD.
   */
  private int getReturnableFieldFormatPrivate()
  {
    this.checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    // A flags byte of -128 means the record moved and the bytes after the flag hold a packed diff
    // to its new page-and-slot; -127 means the new location comes from getForwardedOid. Either way
    // the offsets are read again on the target page.
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    // Skip the flags byte; the format value is the first packed field.
    fs += 1;
    assert fs < end;
    return unpackInt(data, fs);
  }

  /**
   * Checks read authority first; the unprotected variant skips that check for internal use.
   */
  int getReturnableFieldFormat()
  {
    this.checkReadAuthority();
    return getReturnableFieldFormatPrivate();
  }
  private int getReturnableFieldFormatUnprotected()
  {
    return getReturnableFieldFormatPrivate();
  }

  /**
   * Rewrites the format value, growing or shrinking its bytes in place, since a packed int's
   * length depends on the value.
   */
  private void setReturnableFieldFormatPrivate(int value)
  {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 1;
    fo = fs;
    assert fo < end;
    // Compare old and new packed lengths: replacing a value whose packed form takes one byte with
    // one needing three enlarges the field by two bytes, while the reverse removes two bytes
    // through shrinkObject.
    oldlen = packedIntLen(data, fo);
    int len = packedIntLen(value);
    if (len < oldlen)
    {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    else if (len > oldlen) {
      // enlarge returning true means the record was relocated, so the local data, slot and offsets
      // are stale; the field's offset relative to start is kept and applied to the freshly
      // resolved start, otherwise the value would be written into the old bytes.
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
          }
          else
            refps = this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
    }

    packInt(data, fo, value);
  }

  /**
   * Checks write authority before changing the stored bytes.
   */
  void setReturnableFieldFormat(int value)
  {
    this.checkWriteAuthority();
    setReturnableFieldFormatPrivate(value);
  }
  /**
   * Used by deserializeFields, which fills a record it has just created.
   */
  private void setReturnableFieldFormatUnprotected(int value)
  {
    setReturnableFieldFormatPrivate(value);
  }

  /**
   * Returns how many entry positions the packed array holds, read from the packed field right
   * after the format value.
   */
  int getEntriesCapacity()
  {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 1;
    fs += packedIntLen(data, fs);
    return unpackInt(data, fs);
  }

  /**
   * Grows the entry array by 32 positions. The root is stored as a diff from this record's
   * page-and-slot, with 0 meaning no array yet, so it is turned into an absolute reference before
   * extendArrayCapacity builds the larger array and returns its new root.
   */
  private void extendEntriesCapacity()
  {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 1;
    fs += packedIntLen(data, fs);
    int capacity = unpackInt(data, fs);
    int capacitylen = packedIntLen(data, fs);
    long rootdiff = unpackLong(data, fs + capacitylen);
    long root = rootdiff == 0 ? 0 : this.getPageAndSlot() + this.getRelDiff(rootdiff);

    int newcapacity = capacity + 32;
    // Remember the capacity field's offset relative to start, because extendArrayCapacity may
    // allocate and rewrite pages and the record has to be located again afterwards.
    int rel = fs - start;
    long newroot = extendArrayCapacity(capacity, root);

    slotpage = this.getPage();
    data = slotpage.getDataReadWrite();
    slot = this.getSlot();
    offset = getOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    fs = start + rel;
    // Store the new root again as a diff relative to this record's own page-and-slot.
    long newrootdiff = this.getAbsDiff(newroot - this.getPageAndSlot());

    // Capacity and root are resized as one region: the old and new lengths are the sums of both
    // packed fields, so a single shrink or enlarge covers a change in either.
    int oldlen = capacitylen + packedLongLen(rootdiff);
    int newcapacitylen = packedLongLen(newcapacity);
    int len = newcapacitylen + packedLongLen(newrootdiff);
    if (len < oldlen)
    {
      shrinkObject(data, slot, fs, oldlen - len);
    }
    else if (len > oldlen) {
      if (enlarge(data, slot, fs, len - oldlen)) {
        int relative = fs - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
          }
          else
            refps = this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        fs = start + relative;
      }
    }

    // The root is written straight after the new capacity bytes, matching the order in which
    // readers step through the fields.
    packInt(data, fs, newcapacity);
    packLong(data, fs + newcapacitylen, newrootdiff);
  }

  /**
   * Extends one step of 32 at a time until the capacity reaches the request; from 0, a request for
   * 70 runs three extensions, to 32, 64 and 96. A request at or below the current capacity does
   * nothing.
   */
  void ensureEntriesCapacity(int capacity)
  {
    while (this.getEntriesCapacity() < capacity)
      extendEntriesCapacity();
  }

  /**
   * Looks up the entry at index in the packed array. A stored id of 0 marks an empty position and
   * gives null; otherwise the id is split into page and slot and wrapped as an entry object.
   */
  LICompressionMappingEntry getEntries(final int index)
  {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 1;
    fs += packedIntLen(data, fs);
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    // A stored root of 0 means no array nodes exist and stays 0; any other value is a diff turned
    // into an absolute page-and-slot.
    if (root != 0) {
      root = this.getPageAndSlot() + this.getRelDiff(root);
    }
    final long id = getPackedArrayEntry(capacity, root,  index);
    if (id == 0)
      return null;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return LICompressionMappingEntry.newLICompressionMappingEntry(idpage, idslot);
  }

  /**
   * Stores the entry's page-and-slot id at index, or 0 for null, so getEntries later returns null
   * there. deserializeFields grows the array with ensureEntriesCapacity before it calls this.
   */
  void setEntries(final int index, final LICompressionMappingEntry value)
  {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 1;
    fs += packedIntLen(data, fs);
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0) {
      root = this.getPageAndSlot() + this.getRelDiff(root);
    }
    final long id = (value == null) ? 0 : value.getPageAndSlot();
    setPackedArrayEntry(capacity, root,  index, id);
  }

  /**
   * Releases the packed array nodes reached from the stored root, using the same field walk as
   * getEntries.
   */
  private void deleteArrayNodesOfEntries()
  {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 1;
    fs += packedIntLen(data, fs);
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0) {
      root = this.getPageAndSlot() + this.getRelDiff(root);
    }
    this.deleteArrayNodes(capacity, root);
  }

  /**
   * Gives another session a view of the same record: the original page is flushed before the same
   * page id is fetched through the target session, and the slot is reused unchanged.
   */
  @Override
  public LICompressionMappingRef cloneObjectTo(final Session session)
  {
    Page origPage = this.getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new LICompressionMappingRef(clonePage, this.getSlot());
  }

  /**
   * Writes in a fixed order: the segment id, the raw flags byte, the packed format bytes copied as
   * they are, the capacity as a plain int, one object per array position, then the post-process
   * and owner fields. deserializeFields reads in this same order.
   */
  @Override
  protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack)
                                                  throws IOException
  {
    serializer.writeString(this.getSegmentRef().getId());
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    int value = data[fs];
    serializer.writeByte((byte)value);
    fs += 1;
    assert fs < end;
    int len = packedIntLen(data, fs);
    serializer.writeRawBytes(data, fs, len);
    fs += len;
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(capacity);
    long rootdiff = unpackLong(data, fs);
    fs += packedLongLen(rootdiff);
    long root = rootdiff == 0 ? 0 : this.getPageAndSlot() + this.getRelDiff(rootdiff);
    serializer.writeInt(capacity);
    // Every position below capacity is written, empty ones included, so the reader can restore
    // each entry at its original index.
    for (int i = 0; i < capacity;i++)
    {
      final long id = this.getPackedArrayEntry(capacity, root,  i);
      LICompressionMappingEntry object;
      if (id == 0)
        object = null;
      else
      {
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        object = LICompressionMappingEntry.newLICompressionMappingEntry(idpage, idslot);
      }
      serializer.writeObject(object);
    }
    serializePostProcess(serializer);
    serializeOwnerFields(serializer);
    return stack;
  }
  /**
   * Rebuilds the record on a freshly allocated persistent page (type 3) at slot 0. The initial
   * length allows one byte for the format value plus two bytes for capacity and root; the setters
   * below resize these as the real values are written.
   */
  @Override
  protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack)
                                                      throws IOException
  {
    String segmentId = deserializer.readString();
    SegmentBase segment = deserializer.getNodeById(segmentId);
    int numflags = 1;
    LICompressionMappingEntry object;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++)
      flags[i] = deserializer.readByte();
    final Session session = deserializer.getSession();
    int len = 1;
    len += 1;
    len += 2;
    int pagetype = 3;
    final Page page = session.getFreePage(segment,  pagetype);
    final int slot = 0;
    final byte[] data = initializeOwnerPage(page, len,  OWNERTYPE_LICOMPRESSIONMAPPINGREF);
    final int offset = getOffset(data, slot);
    final int start = Page.readUnsignedShort(data, offset);
    // Copy the flags bytes as read, so the rebuilt record keeps the stored flags byte.
    for (int i = 0; i < numflags; i++)
      data[start + i] = flags[i];
    // Bind this object to the new page before pushing it as owner and before any setter runs,
    // since the setters locate the record through getPage and getSlot.
    this.setPageAndSlot(page, slot);
    deserializer.pushOwner(this);
    int value = deserializer.readInt();
    this.setReturnableFieldFormatUnprotected(value);
    int capacity = deserializer.readInt();
    // Grow the array before any setEntries call. Growth goes in steps of 32, so the rebuilt
    // capacity can exceed the stored one: if the array starts empty, a serialized capacity of 40
    // ends as 64.
    ensureEntriesCapacity(capacity);
    for (int i = 0; i < capacity; i++)
    {
      // A type byte of -128 marks a null position, which is left empty; any other byte is the
      // entry's type, and its fields follow.
      int type = deserializer.readByte();
      if (type == -128)
        continue;
      object = LICompressionMappingEntry.newLICompressionMappingEntry(null, 0, type);
      deserializer.readObject(object);
      this.setEntries(i, object);
    }
    deserializePostProcess(deserializer);
    deserializeOwnerFields(deserializer);
    deserializer.popOwner();
    return stack;
  }
  /**
   * Marks this record's array nodes as seen, then passes each entry object on for the traversal to
   * continue into, followed by other owned objects through addNonXodObjectReferences.
   */
  @Override
  public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess)
  {
    addSpecialOwnerObjects(seen);
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
      }
      else
        refps = this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 1;
    fs += packedIntLen(data, fs);
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0) {
      root = this.getPageAndSlot() + this.getRelDiff(root);
    }
    this.addPackedArrayNodes(seen, capacity, root);
    for (int i = 0; i < capacity; i++)
    {
      // getEntries returns null for empty positions, and that null is passed to addReference as it
      // is.
      LICompressionMappingEntry object = this.getEntries(i);
      addReference(seen, objectsToProcess, object);
    }
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
