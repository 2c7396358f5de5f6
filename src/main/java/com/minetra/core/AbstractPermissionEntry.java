/*
 * Reads and writes one node of a persistent, singly linked permission list kept in a page slot.
 * Each record starts with a header byte, which allocate sets to 31 in its low bits, with bit 0x20
 * for the user flag and bit 0x40 set when the next-link field is absent. The header is followed by
 * an optional packed relative link, a packed id and a packed access value. Every accessor first
 * resolves the slot, following a forwarding stub when the header byte is -128 or -127, then skips
 * the earlier variable-length fields to reach its own. Writers resize a field in place through
 * shrinkObject or enlarge, and serialization and deserialization push step frames onto a stack so
 * that the linked next entry is handled as its own object.
 */
package com.minetra.core;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.Page;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent permission list entry: a user flag, an id, an access value
 * and a link to the next entry.
 */
abstract class AbstractPermissionEntry extends StoredObject {
  AbstractPermissionEntry(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Used by peekNext and serializeFields to turn a decoded page-and-slot value into a handle.
   */
  public static ShortMapEntry of(Page page, int slot) {
    return new ShortMapEntry(page, slot);
  }

  /**
   * Return a ShortMapEntry handle for the given slot; the type is ignored.
   */
  public static ShortMapEntry ofTyped(Page page, int slot, int type) {
      return new ShortMapEntry(page, slot);
  }

  /**
   * allocate and initialize a new ShortMapEntry object.
   */
  public static ShortMapEntry allocate(StoredObject owner, boolean ofUser,
                                                            int id, int access ) {
    // The owner supplies both the session and the page id passed to allocateObject.
    Session session = owner.getSession();
    int len = 1;

    // create space for field id
    int offsetAccess = len += packedIntLen(id);

    // create space for field access
    len += packedIntLen(access);

    // By now offsetAccess is 1 plus the id length, which is the access field's distance from the
    // record start. For example, an id of 1 byte and an access of 2 bytes give len 4 and
    // offsetAccess 2.
    long ps = allocateObject(session, owner.getPageid(), len);
    // The page and the slot are both taken from the single combined value that allocateObject
    // returns.
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();

    // The slot directory word at this offset holds the record's start position.
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    // No link field is reserved, so bit 0x40 is set to say it is absent, and the id directly
    // follows the header byte.
    data[start] = 31;
    
    data[start] |= (ofUser ? 1 : 0) << 5;
    data[start] |= 0x40;
    
    start += 1;
    packInt(data, start, id);
    // Advancing by offsetAccess - 1, which is the id length, lands on the access field. In the
    // example this is start+1+1 = start+2.
    start += offsetAccess - 1;
    packInt(data, start, access);

    return new ShortMapEntry(page, slot);
  }

  // Field layout helpers: entries of this type have no flagged fields and a one-byte header.
  private static int noSkip(byte[] data, int start) {
    return 0;
  }
  private static boolean isFlagged(byte[] data, int start) {
    return false;
  }
  private boolean isShared() {
    return false;
  }
  private static int headerSize(byte[] data, int start) {
    return 1;
  }
  boolean isUser() {
    // Resolves the record's location the same way every accessor here does, then tests header bit
    // 0x20.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    // The directory word at offset gives the record start and the word two bytes below gives its
    // end. An end that is not above the start means the slot holds no live record, so OBJECT_DEAD
    // is thrown.
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // Header bytes -128 and -127 mark a forwarding stub. A real header of this type is at most
    // 0x7F (31 | 0x20 | 0x40), so it is never negative and cannot collide with them.
    if (data[start] <= -127) {
      long refps;
      // A -128 stub carries a packed relative difference after the marker, which is added to this
      // handle's own page-and-slot. A -127 stub defers to getForwardedOid.
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The target slot must lie below the unsigned short stored at that fixed page position.
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    return (data[fs] & 0x20) != 0;
  }
  /**
   * Sets or clears bit 0x20 on the resolved record. No field moves, so no resize is needed.
   */
  void setUser(boolean shortmapuser) {
    Page slotpage = getPage();
    // The read-write buffer is taken from the start because the header byte is modified in place.
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if (isShared()) {
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, (offset -= 2));
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD,
          this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps;
        if (data[start] == -128) {
          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
        } else {
          refps = getForwardedOid();
        }
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start;
    if (shortmapuser) {
      data[fs] |= 0x20;
    } else {
      data[fs] &= ~0x20;
    }
  }
  /**
   * Returns null when bit 0x40 says the link field is absent. Otherwise it decodes the link that
   * writeNext stored.
   */
  private ShortMapEntry peekNext() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if (isFlagged(data, start) || (data[start] & 0x40) != 0) {
      return null;
    }
    int fs = start;
    fs += headerSize(data, start); // skip type byte
    assert fs < end;
    // The link is relative: the decoded difference plus this handle's own page-and-slot. For
    // example, a difference of 5 from an entry at 1000 yields 1005.
    long d = unpackLong(data, fs);
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return ShortMapEntry.of(idpage, idslot);
  }
  /**
   * Calls checkReadAuthority before reading, whereas getNext does not.
   */
  private ShortMapEntry getNextChecked() {
    checkReadAuthority();
    return peekNext();
  }
  /**
   * This unchecked read is the one PermissionMap and addAllReferences use.
   */
  ShortMapEntry getNext() {
    return peekNext();
  }
  /**
   * Covers three cases: a null value removes the link and sets 0x40; a value with no old field
   * inserts the link right after the header; a value with an old field resizes it to the new
   * encoded length.
   */
  private void writeNext(ShortMapEntry value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    // When the link field exists, its offset and current length are recorded so the new value can
    // reuse that space.
    if (!isFlagged(data, start) && (data[start] & 0x40) == 0) {
      int fs = start;
      fs += headerSize(data, start); // skip type byte
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    } else {
      if (isShared()) {
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, (offset -= 2));
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD,
            this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          } else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      // Clearing 0x40 prepares for writing a link; the null path below sets the bit again.
      data[start] &= ~0x40;
    }
    // With no old field (oldlen 0), marking the link absent is all that is needed.
    if (value == null) {
      int fs = start;
      data[fs] |= 0x40;
      if (oldlen != 0) {
        // Drops the old link bytes at fo, the position just after the header.
        shrinkObject(data, slot, fo, oldlen);
      }
      return;
    }
    // The difference is target minus self, the inverse of peekNext's self plus decoded
    // difference. Zero would make an entry link to itself.
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0 : diff;
    // getAbsDiff encodes the signed difference into the form that getRelDiff decodes in peekNext.
    long d = getAbsDiff(diff);
    // fo is still 0 only when no link field existed, so the new field is placed right after the
    // one header byte.
    if (fo == 0) {
      int fs = start;
      fs += headerSize(data, start); // skip type byte
      fo = fs;
    }
    // With no old field oldlen is 0, so enlarge inserts all len bytes. Equal lengths skip both
    // resize calls and overwrite in place.
    int len = packedLongLen(d);
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else {
      if (len > oldlen) {
        // A true result from enlarge means the cached buffer and offsets can no longer be used.
        // The slot is resolved again and fo is rebuilt from its distance to start; for example, fo
        // at start+1 becomes newStart+1.
        if (enlarge(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, (offset -= 2));
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
              this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
    }
    packLong(data, fo, d);
  }
  /**
   * Calls checkWriteAuthority before writing; setNext skips that call.
   */
  private void setNextChecked(ShortMapEntry value) {
    checkWriteAuthority();
    writeNext(value);
  }
  /**
   * This unchecked write is used by PermissionMap's put and remove and by DeserializeFrame.
   */
  void setNext(ShortMapEntry value) {
    writeNext(value);
  }
  /**
   * The id follows the header and, only when 0x40 is clear, the link field, so its offset depends
   * on both.
   */
  int peekId() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(data, start); // skip type byte
    // For example, a 1-byte header plus a 3-byte link puts the id at start+4; with 0x40 set it
    // sits at start+1.
    if (!isFlagged(data, start) && (data[start] & 0x40) == 0) {
      fs += packedLongLen(data, fs); // SHORTMAP_NEXT field
    }
    assert fs < end;
    return unpackInt(data, fs);
  }
  private int getId() {
    checkReadAuthority();
    return peekId();
  }
  /**
   * This unchecked read is the one PermissionMap.putPermission uses to match keys.
   */
  int readId() {
    return peekId();
  }
  /**
   * Follows the same resize pattern as writeNext: shrink when the new packed length is smaller, or
   * enlarge and re-resolve when it is larger, then packInt at the field offset.
   */
  private void writeId(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(data, start); // skip type byte
    if (!isFlagged(data, start) && (data[start] & 0x40) == 0) {
      fs += packedLongLen(data, fs); // SHORTMAP_NEXT field
    }
    int fo = fs;
    assert fo < end;
    // oldlen is measured from the stored bytes and len from the new value; only their difference
    // is inserted or removed at fo.
    int oldlen = packedIntLen(data, fo);
    int len = packedIntLen(value);
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else {
      if (len > oldlen) {
        if (enlarge(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, (offset -= 2));
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
              this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
    }
    // After resizing, the field spans packedIntLen(value) bytes, which is the space packInt fills.
    packInt(data, fo, value);
  }
  private void setId(int value) {
    checkWriteAuthority();
    writeId(value);
  }
  private void setIdUnchecked(int value) {
    writeId(value);
  }
  /**
   * Access is the last field, found after the header, the optional link and the id.
   */
  int peekAccess() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(data, start); // skip type byte
    if (!isFlagged(data, start) && (data[start] & 0x40) == 0) {
      fs += packedLongLen(data, fs); // SHORTMAP_NEXT field
    }
    // The id must be skipped by its own encoded length because packed ints vary in size.
    fs += packedIntLen(data, fs); // SHORTMAP_ID field
    assert fs < end;
    return unpackInt(data, fs);
  }
  private int getAccess() {
    checkReadAuthority();
    return peekAccess();
  }
  /**
   * This unchecked read is the one PermissionMap uses to return the previous access value.
   */
  int readAccess() {
    return peekAccess();
  }
  /**
   * Only the access field's length changes. The link and the id before it keep their relative
   * positions, and fo is rebuilt from start if enlarge reports true.
   */
  private void writeAccess(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(data, start); // skip type byte
    if (!isFlagged(data, start) && (data[start] & 0x40) == 0) {
      fs += packedLongLen(data, fs); // SHORTMAP_NEXT field
    }
    fs += packedIntLen(data, fs); // SHORTMAP_ID field
    int fo = fs;
    assert fo < end;
    int oldlen = packedIntLen(data, fo);
    int len = packedIntLen(value);
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else {
      if (len > oldlen) {
        if (enlarge(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, (offset -= 2));
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
              this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
    }
    packInt(data, fo, value);
  }
  private void setAccess(int value) {
    checkWriteAuthority();
    writeAccess(value);
  }
  /**
   * This is a package-visible write with no checkWriteAuthority call; PermissionMap and
   * DeserializeFrame use it.
   */
  void setAccessUnchecked(int value) {
    writeAccess(value);
  }
  /**
   * Flushes the original page before asking the given session for the page with the same id. It
   * keeps the slot number, so the clone addresses the same record position.
   */
  public ShortMapEntry cloneEntry(Session session) {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return ( ShortMapEntry.of(clonePage, getSlot()));
  }
  /**
   * A stack frame that copies the id and access fields unchanged as raw packed bytes, using the
   * inherited freeSlots as its read cursor.
   */
  private class SerializeFrame extends PageSlotBase {
    SerializeFrame(Page slotPage, int start, int end, int fs, SerialFrame next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer,
                                        SerialFrame stack) throws IOException {
      byte data[] = slotPage.getDataReadOnly();
      // The cursor must still be inside the record before each field is copied.
      assert freeSlots < end;   /* SHORTMAP_ID field */
      int len = StoredObject.packedIntLen(data, freeSlots);
      serializer.writeRawBytes(data, freeSlots, len);
      freeSlots += len;
      assert freeSlots < end;   /* SHORTMAP_ACCESS field */
      int len1 = StoredObject.packedIntLen(data, freeSlots);
      serializer.writeRawBytes(data, freeSlots, len1);
      freeSlots += len1;
      // serializePostProcess runs only after both fields are written.
      AbstractPermissionEntry.this.serializePostProcess(serializer);
      return stack;
    }
  };
  /**
   * Fills the record that deserializeFields allocated: it links the next entry if one was given,
   * then reads id and access in the same order SerializeFrame writes them.
   */
  private class DeserializeFrame extends DeserializeStep {
    /**
     * The handle for the next entry, or null when nothing is to be linked.
     */
    private final ShortMapEntry value;
    private final byte[] flags;
    private final int[] bytepos;
    DeserializeFrame(ShortMapEntry value,
                     byte[] flags, int[] bytepos,
                     DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
      this.bytepos = bytepos;
    }
    @Override
    protected DeserializeStep execute(Deserializer deserializer,
                                      DeserializeStep stack)
      throws IOException {
      if (value != null) {
        AbstractPermissionEntry.this.setNext(value);
      }
      /* SHORTMAP_ID field */
      int id = deserializer.readInt();
      // The unchecked setters resize the single byte reserved for each field to the value's packed
      // length.
      AbstractPermissionEntry.this.setIdUnchecked(id);
      /* SHORTMAP_ACCESS field */
      int access = deserializer.readInt();
      AbstractPermissionEntry.this.setAccessUnchecked(access);
      AbstractPermissionEntry.this.deserializePostProcess(deserializer);
      return stack;
    }
  };
  /**
   * Writes the header byte, then returns a stack holding a frame for id and access and, when a
   * link exists, a step for the next entry.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer,
                                        SerialFrame stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, (offset -= 2));
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD,
        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1B) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    // The header goes first so the reader can tell from bit 0x40 whether link data follows.
    if (!isFlagged(data, fs)) { /* TYPE field */
      int value = data[fs];
      serializer.writeByte((byte)value);
      fs += 1;
    }
    // Without a link, only the field frame is pushed, with fs pointing just past the header.
    if (isFlagged(data, start) || ( data[start] & 0x40) != 0) {
      stack = new SerializeFrame(slotpage, start, end, fs, stack);
    } else {
      /* special serialization for SHORTMAP_NEXT field */
      long d = unpackLong(data, fs);
      // Advances past the link by the packed length of the decoded value, then resolves the target
      // as peekNext does.
      fs += packedLongLen(d);
      long diff = getRelDiff(d);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      ShortMapEntry value = ( ShortMapEntry.of(idpage, idslot));
      stack = new SerializeFrame(slotpage, start, end, fs, stack);
      // The next entry's step is pushed last, so it sits on top of the returned stack, above the
      // frame for id and access.
      stack = new ObjectSerializeStep(value, stack);
    }
    return stack;
  }
  /**
   * Reads the header byte, allocates a record, writes the header and binds this handle to the new
   * slot before any field is set.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer,
                                              DeserializeStep stack) throws IOException {
    byte[] flags = new byte[1];
    int[] bytepos = new int[1];
    byte flag = deserializer.readByte();
    bytepos[0] = 0;
    flags[0] = flag;
    Session session = deserializer.getSession();
    // One byte is reserved per present field. For example, with 0x40 clear len is 4 (header, link,
    // id, access); with it set, len is 3.
    int len = 1;
    if ((flags[bytepos[0]] & 0x40) == 0) {
      len++; /* SHORTMAP_NEXT field */
    }
    len++; /* SHORTMAP_ID field */
    len++; /* SHORTMAP_ACCESS field */
    StoredObject owner = deserializer.currentOwner();
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] pageData = page.getDataReadWrite();
    int offset = getOffset(pageData, slot);
    int start = Page.readUnsignedShort(pageData, offset);
    // Copies the single header byte read above into the new record.
    for (int i = 0; i < 1; i++) {
      pageData[start + i] = flags[i];
    }
    // This must happen before the frames run, because their setters address this entry's slot.
    setPageAndSlot(page, slot);
    if ((flags[bytepos[0]] & 0x40) == 0) {
      // A following byte of -128 means there is no entry to link. Any other value creates a handle
      // whose ObjectDeserializeStep is pushed above the field frame.
      int type = deserializer.readByte();
      if (type == -128) {
        stack = new DeserializeFrame(null, flags, bytepos, stack);
      } else {
        ShortMapEntry value = ( ShortMapEntry.ofTyped(null, 0, type));
        stack = new DeserializeFrame(value, flags, bytepos, stack);
        stack = new ObjectDeserializeStep(value, stack);
      }
    } else {
      stack = new DeserializeFrame(null, flags, bytepos, stack);
    }
    return stack;
  }
  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    // Reporting only the next link is enough to reach every later entry, because each entry
    // reports its own successor.
    ShortMapEntry object = getNext();
    addReference(seen, objectsToProcess, object);
    addNonXodObjectReferences(seen, objectsToProcess);
  }
  @Override
  public StoredObject cloneObjectTo(Session session) {
    return cloneEntry(session);
  }
}
