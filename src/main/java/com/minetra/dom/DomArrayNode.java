/*
 * Stores an array-shaped DOM node as a variable-length record in a page slot. The record holds a
 * flag byte (two high bits plus a six-bit type), two packed ints, a packed capacity and a packed
 * relative reference to the root of a packed array of entry references. Each field accessor first
 * finds the record through the slot's offset table and follows a forwarding marker if the record
 * has moved. It then walks the packed fields in order, so a field's position depends on the packed
 * lengths of the fields before it. Writers shrink or enlarge the record in place when a value's
 * packed length changes, and find the record again if enlarging moved it. The same field walk
 * drives entry access by index, serialization, deserialization, reference gathering and deletion.
 */
package com.minetra.dom;

import com.minetra.core.DeserializationStack;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializationStack;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base for array nodes. Subclasses inherit the record layout and the entry array; this
 * class builds the VersionEntryList handles it returns.
 */
abstract class DomArrayNode extends DomNode {
  DomArrayNode(Page page, int slot) {
    super(page, slot);
  }

  DomArrayNode(Page page, int slot, VersionContext versionContext) {
    super(page, slot, versionContext);
  }

  /**
   * Wraps an existing slot without touching its bytes, so the slot must already hold a record with
   * this layout.
   */
  public static VersionEntryList forPage(Page page, int slot) {
    return new VersionEntryList(page, slot);
  }

  public static VersionEntryList forPageWithType(Page page, int slot, int type) {
    return new VersionEntryList(page, slot);
  }

  public static VersionEntryList forPageVersioned(Page page, int slot, VersionContext versionContext) {
    return new VersionEntryList(page, slot, versionContext);
  }

  /**
   * Allocates a 5-byte object on the owner's page and writes only its flag byte. The returned
   * handle carries the owner's version context when the owner has one.
   */
  public static VersionEntryList createArrayNode(DomDocument owner, int prevHasRight, int type) {
    Session session = owner.getSession();
    long id = allocateObject(session, owner.getPageid(), 5);
    Page page = getPageFromPS(session, id);
    int slot = getSlotFromPS(id);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    // The two bytes at the slot's offset-table entry give the record's start position within the
    // page data.
    int start = Page.readUnsignedShort(data, offset); 
    // The byte is cleared first so the two ORs below fill disjoint bit ranges. For example,
    // prevHasRight=1 and type=3 give (1<<6)|3 = 0x43.
    data[start] = 0;
    data[start] |= (prevHasRight & 0x3) << 6;
    data[start] |= (type & 0x3f) << 0;
    if (owner.getVersionContext() != null) {
      return new VersionEntryList(page, slot, owner.getVersionContext());
    } else {
      return new VersionEntryList(page, slot);
    }
  }

  
  /**
   * Rebuilds the owning document from slot 0 of the page named by the owner id, keeping this
   * node's version context when it has one.
   */
  DomDocument getOwnerDomDocument() {
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    if (getVersionContext() != null) {
      return DomDocument.forPageVersioned(page, 0, getVersionContext());
    } else {
      return DomDocument.newDomDocument(page, 0);
    }
  }

  private static int getFlagLength(byte[] data, int pos) {
    int p = pos;
    return (p - pos);
  }

  private static boolean hasExtraByte(byte[] data, int pos) {
    return (getFlagLength(data, 0) > 1);
  }

  private boolean isEmptyForm() {
    return false;
  }

  // The leading flag byte always takes one byte.
  private static int getTypeLength(byte[] data, int pos) {
    return 1;
  }

  /**
   * Resolves the record and returns the packed int that directly follows the flag byte. It does no
   * authority check, so getFirstInt adds one.
   */
  private int readFirstInt() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    // A record whose end is not past its start has no bytes, so the read stops with error 104,
    // naming the class, page id and slot.
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // A flag byte of 0x80 or 0x81 marks an object that has moved; follow it.
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        // In the 0x80 form, a packed long after the flag byte is a relative difference that is
        // added to this object's own page-and-slot to reach the new location.
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        // The 0x81 form takes the target location from getForwardedOid instead of the record
        // bytes.
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      // From here on, all offsets refer to the forwarded record, so page, slot, start and end are
      // all reloaded.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    assert fieldPos < end;
    return unpackInt(data, fieldPos);
  }

  public int getFirstInt() {
    checkReadAuthority();
    return readFirstInt();
  }

  private int readFirstIntUnchecked() {
    return readFirstInt();
  }

  /**
   * Rewrites the first packed int. The record is resized first when the new value packs to a
   * different number of bytes than the old one, so the fields after it are not overwritten.
   */
  private void writeFirstInt(int val) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    int fieldOffset = fieldPos;
    assert fieldOffset < end;
    // oldLen is measured from the stored bytes and len from the new value. For example, if a value
    // that packs to 1 byte is replaced by one that packs to 3, the record is enlarged by 2 bytes
    // at the field.
    int oldLen = packedIntLen(data, fieldOffset);
    int len = packedIntLen(val);
    if (len < oldLen) {
      shrinkObject(data, slot, fieldOffset, oldLen - len);
    } else if (len > oldLen) {
      // When enlarge returns true, the record's bytes may now be somewhere else, so the held data
      // array and positions are stale and the record is resolved again from scratch.
      if (enlarge(data, slot, fieldOffset, len - oldLen)) {
        // The field's distance from the record start stays the same after a move, so it is saved
        // here and added to the new start below.
        int rel = fieldOffset - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot); 
        start = Page.readUnsignedShort(data, offset); 
        end = Page.readUnsignedShort(data, offset - 2); 
        if (end <= start) 
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
          long ps;
          if (data[start] == (byte)0x80) {
            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          } else {
            ps = getForwardedOid();
          }
          slotpage = getPageFromPS(ps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(ps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot); 
          start = Page.readUnsignedShort(data, offset); 
          end = Page.readUnsignedShort(data, offset - 2); 
          assert end > start;
        }
        fieldOffset = start + rel;
      }
    }
    // The field now has exactly len bytes, so packing the value does not spill into the next
    // field.
    packInt(data, fieldOffset, val);
  }

  void setFirstInt(int val) {
    checkWriteAuthority();
    writeFirstInt(val);
  }

  private void writeFirstIntUnchecked(int val) {
    writeFirstInt(val);
  }

  private int readSecondInt() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    // The first packed int's length is skipped to reach the second field. This is why the second
    // field's position moves when the first field changes size.
    fieldPos += packedIntLen(data, fieldPos);
    assert fieldPos < end;
    return unpackInt(data, fieldPos);
  }

  public int getSecondInt() {
    checkReadAuthority();
    return readSecondInt();
  }

  private int readSecondIntUnchecked() {
    return readSecondInt();
  }

  /**
   * Works like writeFirstInt, but the field sits after the first packed int, so resizing here
   * leaves the first field untouched.
   */
  private void writeSecondInt(int val) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    int fieldOffset = fieldPos;
    assert fieldOffset < end;
    int oldLen = packedIntLen(data, fieldOffset);
    int len = packedIntLen(val);
    if (len < oldLen) {
      shrinkObject(data, slot, fieldOffset, oldLen - len);
    } else if (len > oldLen) {
      if (enlarge(data, slot, fieldOffset, len - oldLen)) {
        int rel = fieldOffset - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot); 
        start = Page.readUnsignedShort(data, offset); 
        end = Page.readUnsignedShort(data, offset - 2); 
        if (end <= start) 
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
          long ps;
          if (data[start] == (byte)0x80) {
            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          } else {
            ps = getForwardedOid();
          }
          slotpage = getPageFromPS(ps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(ps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot); 
          start = Page.readUnsignedShort(data, offset); 
          end = Page.readUnsignedShort(data, offset - 2); 
          assert end > start;
        }
        fieldOffset = start + rel;
      }
    }
    packInt(data, fieldOffset, val);
  }

  void setSecondInt(int val) {
    checkWriteAuthority();
    writeSecondInt(val);
  }

  private void writeSecondIntUnchecked(int val) {
    writeSecondInt(val);
  }

  /**
   * Returns the third packed int, which is the entry capacity that ensureCapacity compares
   * against. It does no interrupt or authority check.
   */
  int readCount() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    return unpackInt(data, fieldPos);
  }

  // Extends the packed array by 32 entries and stores the new capacity and root.
  private void growCapacity() {
    // The capacity and root fields are read here, before the array is extended, because
    // extendArrayCapacity takes the old capacity and root.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    int capacity = unpackInt(data, fieldPos);
    int capacityLen = packedIntLen(data, fieldPos);
    long rootdiff = unpackLong(data, fieldPos + capacityLen);
    // A stored difference of 0 means no array has been allocated yet, so the root stays 0 instead
    // of being turned into an absolute location.
    long root = (rootdiff == 0L) ? 0L : getPageAndSlot() + getRelDiff(rootdiff);
    int newcapacity = capacity + 32;
    int rel = fieldPos - start;
    // Extending the array can allocate and move objects, so the record is located again afterwards
    // instead of reusing data and start.
    long newroot = extendArrayCapacity(capacity, root);
    slotpage = getPage();
    data = slotpage.getDataReadWrite();
    slot = getSlot();
    offset = getOffset(data, slot); 
    start = Page.readUnsignedShort(data, offset); 
    end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    fieldPos = start + rel;
    long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
    // The capacity and root difference are replaced together as one span, so the record is resized
    // once by the combined change in their packed lengths.
    int oldLen = capacityLen + packedLongLen(rootdiff);
    int newCapacityLen = packedLongLen(newcapacity);
    int len = newCapacityLen + packedLongLen(newrootdiff);
    if (len < oldLen) {
      shrinkObject(data, slot, fieldPos, oldLen - len);
    } else if (len > oldLen) {
      if (enlarge(data, slot, fieldPos, len - oldLen)) {
        int rel2 = fieldPos - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot); 
        start = Page.readUnsignedShort(data, offset); 
        end = Page.readUnsignedShort(data, offset - 2); 
        if (end <= start) 
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
          long ps;
          if (data[start] == (byte)0x80) {
            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          } else {
            ps = getForwardedOid();
          }
          slotpage = getPageFromPS(ps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(ps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot); 
          start = Page.readUnsignedShort(data, offset); 
          end = Page.readUnsignedShort(data, offset - 2); 
          assert end > start;
        }
        fieldPos = start + rel2;
      }
    }
    // The root difference is packed directly after the new capacity, at the position given by its
    // newly computed length.
    packInt(data, fieldPos, newcapacity);
    packLong(data, fieldPos + newCapacityLen, newrootdiff);
  }

  /**
   * Grows in fixed steps of 32 until the stored capacity reaches the request. For example, if the
   * capacity is 0, ensureCapacity(70) grows it to 32, 64 and then 96. A request at or below the
   * current capacity changes nothing.
   */
  void ensureCapacity(int capacity) {
    while (readCount() < capacity) {
      growCapacity();
    }
  }

  /**
   * Looks up the entry at index in the packed array and returns null when that position holds 0.
   */
  VersionEntry getEntry(int index) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    int capacity = unpackInt(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    assert fieldPos < end;
    // The root is stored as a relative difference to this object's location; 0 is left as is to
    // mean no array.
    long root = unpackLong(data, fieldPos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    // getPackedArrayEntry receives the capacity and root, so the index is resolved against the
    // array's current size.
    long ps = getPackedArrayEntry(capacity, root, index);
    if (ps == 0L) {
      return null;
    }
    Page page = getPageFromPS(ps);
    int s = getSlotFromPS(ps);
    // The entry handle takes on this node's version context, so versioned nodes hand out versioned
    // entries.
    if (getVersionContext() != null) {
      return VersionEntry.forPageVersioned(page, s, getVersionContext());
    } else {
      return VersionEntry.forPage(page, s);
    }
  }

  /**
   * Stores a reference to value at index. A null value is stored as 0, which getEntry later reads
   * back as null. The record itself is only read, because the change goes into the packed array
   * nodes.
   */
  void setEntry(int index, VersionEntry value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    int capacity = unpackInt(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    assert fieldPos < end;
    long root = unpackLong(data, fieldPos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    long ps = value == null ? 0L : value.getPageAndSlot();
    setPackedArrayEntry(capacity, root, index, ps);
  }

  /**
   * Reads the capacity and root, then hands them to deleteArrayNodes, which removes the packed
   * array's own nodes.
   */
  private void deleteNodes() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    int capacity = unpackInt(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    assert fieldPos < end;
    long root = unpackLong(data, fieldPos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    deleteArrayNodes(capacity, root);
  }

  /**
   * Runs when the node's array storage is to be dropped.
   */
  @Override
  protected void deleteAnyArrayNodes() {
    deleteNodes();
  }

  /**
   * Gives a handle to the same page id and slot in another session.
   */
  public VersionEntryList cloneInSession(Session session) {
    Page origPage = getPage();
    // The page is flushed first so that the other session reads the current bytes when it loads
    // the page.
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    if (getVersionContext() != null) {
      return forPageVersioned(clonePage, getSlot(), getVersionContext());
    } else {
      return forPage(clonePage, getSlot());
    }
  }

  @Override
  protected SerializationStack serializeFields(DataStreamWriter serializer, SerializationStack stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    // Writes the flag byte to the stream as a single byte before the packed fields.
    if (!hasExtraByte(data, start)) {
      int b = data[fieldPos];
      serializer.writeByte((byte) b);
      ++fieldPos;
    }
    assert fieldPos < end;
    int len = packedIntLen(data, fieldPos);
    // The first two fields are copied to the stream as their raw packed bytes, not unpacked first.
    serializer.writeRawBytes(data, fieldPos, len);
    fieldPos += len;
    assert fieldPos < end;
    len = packedIntLen(data, fieldPos);
    serializer.writeRawBytes(data, fieldPos, len);
    fieldPos += len;
    // The capacity is written as a plain int, followed by exactly capacity entries, so a reader
    // knows how many entries follow.
    int capacity = unpackInt(data, fieldPos);
    fieldPos += packedIntLen(capacity);
    long rootdiff = unpackLong(data, fieldPos);
    fieldPos += packedLongLen(rootdiff);
    long root = (rootdiff == 0L) ? 0L : getPageAndSlot() + getRelDiff(rootdiff);
    serializer.writeInt(capacity);
    for (int i = 0; i < capacity; i++) {
      // Every position up to capacity is written, including empty ones, which go to writeObject as
      // null.
      long ps = getPackedArrayEntry(capacity, root, i);
      VersionEntry object;
      if (ps == 0) {
        object = null;
      } else {
        Page page2 = getPageFromPS(ps);
        int s2 = getSlotFromPS(ps);
        // This builds the entry handle without the version context, unlike getEntry.
        object = VersionEntry.forPage(page2, s2);
      }
      serializer.writeObject(object);
    }
    // Called after the fields are written, so it runs after every entry has been written.
    serializePostProcess(serializer);
    return stack;
  }

  @Override
  protected DeserializationStack deserializeFields(Deserializer deserializer, DeserializationStack stack) throws IOException {
    byte[] flags = new byte[1];
    int[] bytepos = new int[1];
    // The flag byte comes first in the stream and is copied into the new record unchanged.
    byte bits = deserializer.readByte();
    bytepos[0] = 0;
    flags[0] = bits;
    Session session = deserializer.getSession();
    StoredObject owner = deserializer.currentOwner();
    // A fresh 5-byte object is allocated on the page of the deserializer's current owner; this
    // node is then bound to it.
    long ps = allocateObject(session, owner.getPageid(), 5);
    Page page2 = getPageFromPS(session, ps);
    int s2 = getSlotFromPS(ps);
    byte[] data = page2.getDataReadWrite();
    int offset = getOffset(data, s2); 
    int start = Page.readUnsignedShort(data, offset); 
    for (int i = 0; i < flags.length; ++i) {
      data[start + i] = flags[i];
    }
    // The node must be bound to the new slot before the writes below, because they resolve the
    // record through getPage and getSlot.
    setPageAndSlot(page2, s2);
    int x = deserializer.readInt();
    // The unchecked writers skip the authority check and may resize the record to fit each value.
    writeFirstIntUnchecked(x);
    int x1 = deserializer.readInt();
    writeSecondIntUnchecked(x1);
    int x2 = deserializer.readInt();
    // Grows the array before any entry is set, so setEntry never works past the array's capacity.
    ensureCapacity(x2);
    for (int i = 0; i < x2; i++) {
      int type = deserializer.readByte();
      // A type byte of -128 leaves that position empty; any other value is the type of an entry
      // that follows in the stream.
      if (type != -128) {
        // The entry is created unattached with the read type and filled by readObject before it is
        // stored.
        VersionEntry object2 = VersionEntry.forPageWithType(null, 0, type);
        deserializer.readObject(object2);
        setEntry(i, object2);
      }
    }
    deserializePostProcess(deserializer);
    return stack;
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot); 
    int start = Page.readUnsignedShort(data, offset); 
    int end = Page.readUnsignedShort(data, offset - 2); 
    if (end <= start) 
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= (byte) 0x81) {
      long ps;
      if (data[start] == (byte)0x80) {
        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        ps = getForwardedOid();
      }
      slotpage = getPageFromPS(ps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(ps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot); 
      start = Page.readUnsignedShort(data, offset); 
      end = Page.readUnsignedShort(data, offset - 2); 
      assert end > start;
    }
    int fieldPos = start; 
    fieldPos += getTypeLength(data, start);
    fieldPos += packedIntLen(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    int capacity = unpackInt(data, fieldPos);
    fieldPos += packedIntLen(data, fieldPos);
    assert fieldPos < end;
    long root = unpackLong(data, fieldPos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    // The packed array's own nodes are added to seen before the entries they hold are visited.
    addPackedArrayNodes(seen, capacity, root);
    // Entries are fetched one by one with getEntry, which finds the record again on each call;
    // empty positions come back as null.
    for (int i = 0; i < capacity; i++) {
      VersionEntry object = getEntry(i);
      addReference(seen, objectsToProcess, object);
    }
    // Runs after the array and its entries have been walked.
    addNonXodObjectReferences(seen, objectsToProcess);
  }

  /**
   * Cloning into another session returns a handle from cloneInSession.
   */
  @Override
  public StoredObject cloneObjectTo(Session x0) {
    return cloneInSession(x0);
  }
}
