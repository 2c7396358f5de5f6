package com.minetra.dom;

import com.minetra.core.index.IndexListNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

abstract class DomLibraryStore extends DomLibraryChild {

  /**
   * Stores this node's name base reference inside its page record, resizing the record when the
   * packed width changes. A null value clears the reference.
   */
  private void setNameBaseInternalPrivate(final Namebase value) {

    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    // Each slot entry holds two 2-byte positions: the record start at offset and its end two bytes
    // before it. An end not past the start is reported as error 104 with the class, page id and
    // slot.
    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    // the object was moved: follow the forward reference
    if (a[start] <= -127) {
      // A first byte of -128 means a packed relative difference follows at start+1 and is added to
      // this node's own page and slot. A first byte of -127 means the target comes from
      // getForwardedOid().
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // The forwarded slot must be below the two-byte value stored at position 27 of the target
      // page.
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;         
    // The record begins with three header bytes. Flag bits in bytes start+1 and start+2 say which
    // optional fields follow, and a clear bit means the field is present.
    fs += 3;
    // skip the fields that precede the name base reference
    if ((a[start + 2] & 0x40) == 0) {
      // This optional packed long is present only when bit 0x40 of the third header byte is clear.
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if ((a[start + 1] & 0x80) == 0) {
      // This is a length-prefixed block: the packed int is the byte count of the data after it, so
      // the prefix and the data are skipped together. For example, a one-byte prefix holding 5
      // advances fs by 6.
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    // A second length-prefixed block, governed by bit 0x40 of the second header byte.
    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    // Three packed longs are always present here.
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    // Two more optional packed longs follow, governed by bits 0x10 and 8 of the second header
    // byte.
    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }

    // fo now points at the name base reference. The fields that follow are name base, first child,
    // last child and index list head, in that order, so each accessor skips the references before
    // its own.
    fo = fs;

    assert (fo < end);

    // Packed fields vary in width, so the new value may need more or fewer bytes than the old one.
    oldlen = packedLongLen(a, fo);

    final long td;
    // A null reference is stored as 0, which the getters read back as null.
    if (value == null) {
      td = 0;
    } else {
      // The reference is stored as a difference from this node's own page-and-slot, never from a
      // forwarded location, and the getters add it to the same base. A zero difference would be a
      // self reference, which the assert rejects.
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);

    // The record is resized at fo by the width difference before writing. For example, an old
    // width of 3 and a new width of 1 removes 2 bytes.
    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // enlarge returns true when it had to move the object. After that, the array, slot and start
      // read above no longer describe the record, so everything is looked up again from this
      // node's own page and slot.
      if (enlarge(a, slot, fo, len - oldlen)) {
        // The field's distance from the record start is kept, and the code relies on the fields
        // before it keeping their size. For example, fo 140 with start 126 gives 14; if the record
        // now starts at 300, fo becomes 314.
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.unpack2(a, offset);         // start position 
        end = slotpage.unpack2(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // After a move, the home slot may itself hold a forward marker, so it is followed again
        // exactly as at the top.
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
              ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
              : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }
    
    // The value is written only after resizing, so the packed value fills the field exactly.
    packLong(a, fo, td);
  }
   
  /** set the name base of this DOM node. For internal use only.
   * @param value the name base to set 
   */
  @Override
  protected void setNameBaseInternal(final Namebase value) {
    // Write authority is checked before the record is touched; the Unprotected variant performs
    // the same store without this check.
    checkWriteAuthority();
    setNameBaseInternalPrivate(value);
  }

  /** set the name base of this DOM node. For internal use only.
   * @param value the name base to set 
   */
  private void setNameBaseInternalUnprotected(final Namebase value) {
    setNameBaseInternalPrivate(value);
  }

  /**
   * Reads the first child reference from the record, returning null when the stored value is 0.
   */
  private DomNode getFirstChildRefPrivate() {
    // The getters check for interruption before reading; the setters do not.
    checkInterrupt();
    
    Page slotpage = getPage();
    // Read-only page data is enough here, whereas the setters request read-write data because they
    // modify and may resize the record.
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    fs = start;         
    fs += 3;
    
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

    // The first child field must start inside the record.
    assert (fs < end);

    final long d = unpackLong(a, fs);
    if (d == 0) {
      return null;
    }

    // This reverses the setter's encoding: the stored value becomes a difference that is added to
    // this node's page-and-slot.
    final long diff = getRelDiff(d);

    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    
    return DomNode.newDomNode(idpage, idslot);
  }

  /** internal function for getting the first child. */
  protected DomNode getFirstChildRef() {
    // Read authority is checked first; the Unprotected variant reads without it.
    checkReadAuthority();
    return getFirstChildRefPrivate();
  }
  
  /** internal function for getting the first child. */
  private DomNode getFirstChildRefUnprotected() {
    return getFirstChildRefPrivate();
  }

  /**
   * Uses the same layout walk, encoding and resize logic as the name base setter, one field
   * further on.
   */
  private void setFirstChildRefPrivate(final DomNode value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;         
    fs += 3;
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }

      // skip the name base reference
    fs += packedLongLen(a, fs);                       

    fo = fs;

    assert (fo < end);

    oldlen = packedLongLen(a, fo);

    final long td;
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);

    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // As in the name base setter, a move during enlarge forces the record to be found again and
      // fo to be rebuilt from its distance to start.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.unpack2(a, offset);         // start position 
        end = slotpage.unpack2(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
                             ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
                             : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }
    
    packLong(a, fo, td);
  }
  /** set the first child. Input is a DomNode or subclass. 
   * @param value the value for the first child.
   */
  protected void setFirstChildRef(final DomNode value) {
    checkWriteAuthority();
    setFirstChildRefPrivate(value);
  }
  
  private void setFirstChildRefUnprotected(final DomNode value) {
    setFirstChildRefPrivate(value);
  }

  /**
   * Reads the last child reference, skipping one field more than the first child reader; returns
   * null for a stored 0.
   */
  private DomNode getLastChildRefPrivate() {
    checkInterrupt();
    
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    
    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    fs = start;         
    fs += 3;
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

    assert (fs < end);

    final long d = unpackLong(a, fs);
    if (d == 0) {
      return null;
    }

    final long diff = getRelDiff(d);

    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    
    return DomNode.newDomNode(idpage, idslot);
  }

  /** internal function for getting the last child. */
  protected DomNode getLastChildRef() {
    checkReadAuthority();
    return getLastChildRefPrivate();
  }
  
  /** internal function for getting the last child. */
  private DomNode getLastChildRefUnprotected() {
    return getLastChildRefPrivate();
  }

  /**
   * Stores the last child reference after the name base and first child fields; a null value
   * clears it.
   */
  private void setLastChildRefPrivate(final DomNode value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;         
    fs += 3;
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }

      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

    fo = fs;

    assert (fo < end);

    oldlen = packedLongLen(a, fo);

    final long td;
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);

    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // A move during enlarge is handled as in the other setters: re-resolve the record, then
      // rebuild fo from its saved distance.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.unpack2(a, offset);         // start position 
        end = slotpage.unpack2(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
              ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
              : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }
    
    packLong(a, fo, td);
  }

  /** set the last child. Input is a DomNode or subclass. 
   * @param value the value to set for the last child
   */
  protected void setLastChildRef(final DomNode value) {
    checkWriteAuthority();
    setLastChildRefPrivate(value);
  }
  
  private void setLastChildRefUnprotected(final DomNode value) {
    setLastChildRefPrivate(value);
  }

  /**
   * Reads the index list head, the last of the four reference fields, and returns null for a
   * stored 0.
   */
  private IndexListNode getIndexListHeadPrivate() {
    checkInterrupt();
    
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    
    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    fs = start;         
    fs += 3;

    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

      // skip the last child reference
    fs += packedLongLen(a, fs);

    assert (fs < end);

    final long d = unpackLong(a, fs);
    if (d == 0) {
      return null;
    }

    final long diff = getRelDiff(d);

    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    
    // The same encoding as the child references, but the target is built as an IndexListNode.
    return IndexListNode.newIndexListNode(idpage, idslot);
  }
  
  /** get the index list.
      @return the index list head (or null if none). */
  @Override
  public IndexListNode getIndexListHead() {
    checkReadAuthority();
    return getIndexListHeadPrivate();
  }

  /** get the index list.
      @return the index list head (or null if none). */
  private IndexListNode getIndexListHeadUnprotected() {
    return getIndexListHeadPrivate();
  }

  /**
   * Stores the index list head after the three other references; a null value clears it.
   */
  private void setIndexListHeadPrivate(final IndexListNode value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.unpack2(a, offset);           // start position 
    int end = slotpage.unpack2(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;
    fs += 3;

    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

      // skip the last child reference
    fs += packedLongLen(a, fs);

    fo = fs;            // field objectposition

    assert (fo < end);

    oldlen = packedLongLen(a, fo);

    final long td;
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);


    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // A move during enlarge is handled as in the other setters: re-resolve the record, then
      // rebuild fo from its saved distance.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.unpack2(a, offset);         // start position 
        end = slotpage.unpack2(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
              ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
              : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }

    packLong(a, fo, td);
  }

  /** set the index list. Input is an IndexListNode.
      @param value the value for the index list head */
  @Override
  public void setIndexListHead(final IndexListNode value) {
    checkWriteAuthority();
    setIndexListHeadPrivate(value);
  }
}
