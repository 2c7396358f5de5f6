/*
 * Stores a character-data node as one slot record in a page: a one-byte header, up to three packed
 * relative references to other nodes, and then the text, or an 8-byte big-string id when the text
 * is longer than half a page. Every accessor first resolves the slot to its start and end byte
 * positions, follows a forwarding header to the record's current place when there is one, and then
 * walks the header flags to reach the field it needs, because absent or adjacent references take
 * no bytes. Setters resize the record in place with shrinkObject or enlarge. After an enlarge that
 * returns true, they resolve the record again and restore the field offset from its distance to
 * the header. The Secured and Checked wrappers run the read or write authority check before the
 * raw logic, while reference collection and deserialization call the raw variants directly.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot-stored node with three packed references followed by its string content.
 * Header byte flags: 0x10 read-only, 0x08 no second reference, 0x04 second reference
 * is the next object, 0x02 no third reference, 0x01 first reference is the previous object.
 */
abstract class CompactNode extends CDataNode {

  CompactNode(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Variant that keeps a version context; every accessor that builds a related node or the owner
   * document passes this context on, so those reads use the same context.
   */
  CompactNode(Page page, int slot, VersionContext vc) {
    super(page, slot, vc);
  }

  /**
   * Each factory wraps an existing record at the given page slot in the concrete CDataSectionNode
   * type; none of them allocates space.
   */
  public static CDataSectionNode ofPage(Page page, int slot) {
    return new CDataSectionNode(page, slot);
  }

  public static CDataSectionNode ofPageTyped(Page page, int slot, int type) {
    return new CDataSectionNode(page, slot);
  }

  /**
   * Factory that keeps the version context, as copyTo does for versioned nodes.
   */
  public static CDataSectionNode ofPageVersioned(Page page, int slot, VersionContext vc) {
    return new CDataSectionNode(page, slot, vc);
  }

  /**
   * Allocates a new record in the document's page area, writes its header and stores the content
   * inline or as a big string, then returns a node bound to the new slot.
   */
  public static CDataSectionNode create(DomDocument domdoc, int type, String content) {
    Session session = domdoc.getSession();
    // Text whose encoded length is more than half the session page size goes to separate
    // big-string storage, and the record keeps only its 8-byte id. For example, with a 4096-byte
    // page, 3000 encoded bytes exceed 2048, so lengthContent becomes 8.
    boolean biggie = false;
    int lengthContent = Page.encodedLength(content);
    if ((lengthContent > (session.getPageSize() / 2))) {
      biggie = true;
      lengthContent = 8;
    }
    // node type in the top three bits, no second and no third reference
    int category_and_bits = (type & 7) << 5;
    // Example: for type 3 the header is 0x60 | 0x08 | 0x02 = 0x6A. Bit 0x01 stays clear, so
    // readers expect a packed first-reference field right after the header.
    category_and_bits |= 8;
    category_and_bits |= 2;
    // The two bytes are the header and the space for the first-reference field, which every reader
    // skips with packedLongLen before it reaches the content; this is why the content is written
    // at start + 2.
    int len = 2 + lengthContent;
    // The allocation is requested near the document's own page, and the returned combined
    // page-and-slot value is split into page and slot below.
    long ps = allocateObject(session, domdoc.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    // The slot directory entry at offset holds the record start, and the two bytes just before it
    // hold the record end; the content of a record runs up to that end.
    int start = Page.readUnsignedShort(data, offset);
    // The header is cleared first so that only the computed type and flag bits remain, whatever
    // bytes the allocation left there.
    data[start] = 0;
    data[start] |= category_and_bits;
    if (biggie) {
      long domdocId = domdoc.getPageid();
      long stringId = packBigString(session, domdocId, content);
      // The writable buffer is fetched again after packBigString so that the id goes into the
      // buffer the page returns at that point.
      data = page.getDataReadWrite();
      setBigStringId(data, start + 2, stringId);
    } else {
      Page.writeString(data, start + 2, content);
    }
    // A node created in a versioned document keeps that document's version context for all later
    // reads.
    if (domdoc.getVersionContext() != null)
      return new CDataSectionNode(page, slot, domdoc.getVersionContext());
    return new CDataSectionNode(page, slot);
  }

  @Override
  DomDocument loadOwnerDocument() {
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    if (getVersionContext() != null)
      return DomDocument.versionedDocumentAt(page, 0, getVersionContext());
    return DomDocument.newDomDocument(page, 0);
  }

  private static int getReservedSize(byte[] data, int start) {
    return 0;
  }

  /**
   * Because isExtended returns false, each "isExtended(...) || flag" test in this class depends
   * only on the flag bit being set, and each "!isExtended(...) && flag" test depends only on it
   * being clear.
   */
  private static boolean isExtended(byte[] data, int start) {
    return false;
  }

  /**
   * Because this returns false, the blocks guarded by isIndirect() in the setters do not run, and
   * the record found at the start of each setter is the one that gets modified.
   */
  private boolean isIndirect() {
    return false;
  }

  /**
   * The header is a single byte, so the first packed field begins at start + 1.
   */
  private static int getHeaderSize(byte[] data, int start) {
    return 1;
  }

  @Override
  public boolean getReadOnly() {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // An empty or inverted byte range means the slot holds no valid record. It is reported as
    // MinetraException 104 with the class name, page id and slot.
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // A header byte of -128 or -127 (0x80 or 0x81 unsigned) marks a forwarding stub. With -128, a
    // packed relative distance follows the header; with -127, getForwardedOid gives the target.
    // After this block, data, start and end describe the target record.
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    return (data[fs] & 0x10) != 0;

  }

  @Override
  public void setReadOnly(boolean v) {
    Page slotPage = getPage();
    // The writable buffer is requested from the start because the header byte is changed in place.
    byte[] data = slotPage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if (isIndirect()) {
      slotPage = getPage();
      data = slotPage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
            : getForwardedOid());
        slotPage = getPageFromPS(refps);
        data = slotPage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start;
    if (v) {
      data[fs] |= 0x10;
    } else {
      data[fs] &= ~(0x10);
    }
  }

  /**
   * Bit 0x01 set means the target is this node's page-and-slot minus 1, and no bytes are read.
   * Otherwise the packed value after the header is either 0 for null or an encoded distance that
   * getRelDiff turns back into a signed difference.
   */
  private DomNode getFirstReference() {
    checkInterrupt();
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    long diff;
    // Example: for a node whose page-and-slot value is P, a header with 0x01 gives P - 1, and a
    // stored distance that decodes to 5 gives P + 5.
    if (isExtended(data, start) || (data[start] & 1) != 0) {
      diff = -1;
    } else {
      int fs = start;
      fs += getHeaderSize(data, start);
      assert fs < end;
      long d = unpackLong(data, fs);
      // Only the first reference uses a packed 0 to mean null; the second and third use header
      // flags for that instead.
      if (d == 0)
        return null;
      diff = getRelDiff(d);
    }
    // The target is computed from this node's own page-and-slot identity, not from the location of
    // a forwarded record.
    long id = getPageAndSlot() + diff;
    Page idPage = getPageFromPS(id);
    int idSlot = getSlotFromPS(id);
    if (getVersionContext() != null)
      return DomNode.versionedNodeAt(idPage, idSlot, getVersionContext());
    return DomNode.newDomNode(idPage, idSlot);
  }

  @Override
  DomNode getFirstReferenceSecured() {
    checkReadAuthority();
    return getFirstReference();
  }

  private DomNode getFirstReferenceRaw() {
    return getFirstReference();
  }

  private void setFirstReference(DomNode value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // oldlen and fo stay 0 when the field has no stored bytes. Later steps use fo == 0 to place a
    // newly inserted field right after the header.
    int oldlen = 0;
    int fo = 0;
    // When the previous-object flag is set the field has no bytes. The flag is cleared so the
    // layout now expects a packed value, which is inserted below unless the new target is again
    // the previous object.
    if (isExtended(data, start) || (data[start] & 1) != 0) {
      if (isIndirect()) {
        slotPage = getPage();
        data = slotPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
              : getForwardedOid());
          slotPage = getPageFromPS(refps);
          data = slotPage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      data[start] &= ~(1);
    } else {
      int fs = start;
      fs += getHeaderSize(data, start);
      fo = fs;
      assert fo < end;
      // The length of the packed value already stored, used to shrink or grow the field to the
      // size of the new encoding.
      oldlen = packedLongLen(data, fo);
    }
    long d;
    // A null value is stored as a packed 0 instead of setting a flag, which matches the d == 0
    // test in getFirstReference.
    if (value == null) {
      d = 0;
    } else {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      // A target exactly one slot before this node is recorded by flag 0x01 alone, and any old
      // packed bytes are removed from the record.
      if (diff == -1) {
        int fs = start;
        data[fs] |= 1;
        if (oldlen != 0)
          shrinkObject(data, slot, fo, oldlen);
        return;
      }
      // getAbsDiff produces the unsigned form that packLong stores, and getRelDiff decodes it
      // again on read.
      d = getAbsDiff(diff);
    }
    // fo is still 0 only when the field had no bytes, and in that case the field starts right
    // after the header.
    if (fo == 0) {
      int fs = start;
      fs += getHeaderSize(data, start);
      fo = fs;
    }
    int len = packedLongLen(d);
    // The record is resized by the difference between the new and old encodings: shrinkObject
    // removes bytes at fo and enlarge inserts them there. Example: going from a 1-byte to a 3-byte
    // encoding enlarges by 2.
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotPage = getPage();
      data = slotPage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
            : getForwardedOid());
        slotPage = getPageFromPS(refps);
        data = slotPage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    // The value is written last, once the field has exactly len bytes for packLong to fill.
    packLong(data, fo, d);
  }

  @Override
  void setFirstReferenceChecked(DomNode value) {
    checkWriteAuthority();
    setFirstReference(value);
  }

  private void setFirstReferenceRaw(DomNode value) {
    setFirstReference(value);
  }

  /**
   * The second reference has two flag shortcuts: 0x08 for none and 0x04 for the node right after
   * this one. Only when both are clear is a packed distance read, and it follows the first field.
   */
  private DomNode getSecondReference() {
    checkInterrupt();
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // Flag 0x08 means there is no second reference, and it is checked before the next-object flag.
    if (isExtended(data, start) || (data[start] & 8) != 0) {
      return null;
    }
    long diff;
    // Flag 0x04 means the target is this node's page-and-slot plus 1, with no stored bytes.
    if (isExtended(data, start) || (data[start] & 4) != 0) {
      diff = 1;
    } else {
      int fs = start;
      fs += getHeaderSize(data, start);
      // The second field comes after the first, which takes bytes only when flag 0x01 is clear.
      if (!isExtended(data, start) && (data[start] & 1) == 0) {
        fs += packedLongLen(data, fs);
      }
      assert fs < end;
      long d = unpackLong(data, fs);
      diff = getRelDiff(d);
    }
    long id = getPageAndSlot() + diff;
    Page idPage = getPageFromPS(id);
    int idSlot = getSlotFromPS(id);
    if (getVersionContext() != null)
      return DomNode.versionedNodeAt(idPage, idSlot, getVersionContext());
    return DomNode.newDomNode(idPage, idSlot);
  }

  @Override
  DomNode getSecondReferenceSecured() {
    checkReadAuthority();
    return getSecondReference();
  }

  private DomNode getSecondReferenceRaw() {
    return getSecondReference();
  }

  private void setSecondReference(DomNode value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    // Whichever of the no-reference or next-object flags was set is cleared so the field counts as
    // present. A null or next-object value sets its flag again below without storing bytes.
    if (isExtended(data, start) || (data[start] & 8) != 0) {
      if (isIndirect()) {
        slotPage = getPage();
        data = slotPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
              : getForwardedOid());
          slotPage = getPageFromPS(refps);
          data = slotPage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      data[start] &= ~(8);
    } else {
      if (isExtended(data, start) || (data[start] & 4) != 0) {
        if (isIndirect()) {
          slotPage = getPage();
          data = slotPage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid());
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
        }
        data[start] &= ~(4);
      } else {
        // Both flags are clear, so a packed value is stored after the first field, and its length
        // becomes oldlen.
        int fs = start;
        fs += getHeaderSize(data, start);
        if (!isExtended(data, start) && (data[start] & 1) == 0) {
          fs += packedLongLen(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
      }
    }
    // Null is recorded by flag 0x08 alone, and any old packed bytes are cut out of the record.
    if (value == null) {
      int fs = start;
      data[fs] |= 8;
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
      return;
    }
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0 : diff;
    // Example: a target at this node's page-and-slot plus 1 is recorded by flag 0x04 alone, while
    // a target at plus 2 needs a packed distance.
    if (diff == 1) {
      int fs = start;
      data[fs] |= 4;
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
      return;
    }
    long d = getAbsDiff(diff);
    // fo is still 0 when the field was absent. Its place is after the header and after any stored
    // first reference.
    if (fo == 0) {
      int fs = start;
      fs += getHeaderSize(data, start);
      if (!isExtended(data, start) && (data[start] & 1) == 0) {
        fs += packedLongLen(data, fs);
      }
      fo = fs;
    }
    int len = packedLongLen(d);
    // As with the first reference, the field is shrunk or enlarged in place, and the record is
    // located again after an enlarge that moved it.
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotPage = getPage();
      data = slotPage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
            : getForwardedOid());
        slotPage = getPageFromPS(refps);
        data = slotPage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(data, fo, d);
  }

  @Override
  void setSecondReferenceChecked(DomNode value) {
    // Runs checkWriteAuthority before changing the second reference.
    checkWriteAuthority();
    setSecondReference(value);
  }

  private void setSecondReferenceRaw(DomNode value) {
    setSecondReference(value);
  }

  /**
   * The third reference has only the 0x02 no-reference flag and no adjacent-node shortcut. Its
   * packed distance follows whichever of the first and second fields hold bytes.
   */
  private DomNode getThirdReference() {
    checkInterrupt();
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if (isExtended(data, start) || (data[start] & 2) != 0) {
      return null;
    }
    int fs = start;
    fs += getHeaderSize(data, start);
    if (!isExtended(data, start) && (data[start] & 1) == 0) {
      fs += packedLongLen(data, fs);
    }
    // The second field takes bytes only when neither 0x08 nor 0x04 is set.
    if (!isExtended(data, start) && (data[start] & 8) == 0
        && !isExtended(data, start) && (data[start] & 4) == 0) {
      fs += packedLongLen(data, fs);
    }
    assert fs < end;
    // No packed-0 test here, because null is expressed only through flag 0x02.
    long d = unpackLong(data, fs);
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idPage = getPageFromPS(id);
    int idSlot = getSlotFromPS(id);
    if (getVersionContext() != null)
      return DomNode.versionedNodeAt(idPage, idSlot, getVersionContext());
    return DomNode.newDomNode(idPage, idSlot);
  }

  @Override
  DomNode getThirdReferenceSecured() {
    // Runs checkReadAuthority before reading the third reference.
    checkReadAuthority();
    return getThirdReference();
  }

  private DomNode getThirdReferenceRaw() {
    return getThirdReference();
  }

  private void setThirdReference(DomNode value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    // Clearing 0x02 makes the field present; a null value sets the flag again below.
    if (isExtended(data, start) || (data[start] & 2) != 0) {
      if (isIndirect()) {
        slotPage = getPage();
        data = slotPage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
              : getForwardedOid());
          slotPage = getPageFromPS(refps);
          data = slotPage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      data[start] &= ~(2);
    } else {
      int fs = start;
      fs += getHeaderSize(data, start);
      if (!isExtended(data, start) && (data[start] & 1) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isExtended(data, start) && (data[start] & 8) == 0
          && !isExtended(data, start) && (data[start] & 4) == 0) {
        fs += packedLongLen(data, fs);
      }
      // The existing field begins after the header and the stored first and second fields, and its
      // length is kept in oldlen.
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }
    // Null is recorded by flag 0x02 alone, and any stored bytes are removed.
    if (value == null) {
      int fs = start;
      data[fs] |= 2;
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
      return;
    }
    // Every non-null third reference is stored as packed bytes, even when the target is adjacent.
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0 : diff;
    long d = getAbsDiff(diff);
    // A newly present field is placed after the header and the first and second fields that hold
    // bytes, which is where the content began before.
    if (fo == 0) {
      int fs = start;
      fs += getHeaderSize(data, start);
      if (!isExtended(data, start) && (data[start] & 1) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isExtended(data, start) && (data[start] & 8) == 0
          && !isExtended(data, start) && (data[start] & 4) == 0) {
        fs += packedLongLen(data, fs);
      }
      fo = fs;
    }
    int len = packedLongLen(d);
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotPage = getPage();
      data = slotPage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
            : getForwardedOid());
        slotPage = getPageFromPS(refps);
        data = slotPage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(data, fo, d);
  }

  @Override
  void setThirdReferenceChecked(DomNode value) {
    // Runs checkWriteAuthority before changing the third reference.
    checkWriteAuthority();
    setThirdReference(value);
  }

  private void setThirdReferenceRaw(DomNode value) {
    setThirdReference(value);
  }

  private String readContent() {
    checkInterrupt();
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // The content starts after the header and after each reference field that holds bytes, in the
    // order first, second, third. Example: header 0x6A has 0x01 clear and 0x08 and 0x02 set, so
    // only the first field is skipped.
    int fs = start;
    fs += getHeaderSize(data, start);
    if (!isExtended(data, start) && (data[start] & 1) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 8) == 0
        && !isExtended(data, start) && (data[start] & 4) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 2) == 0) {
      fs += packedLongLen(data, fs);
    }
    int stringend = end;
    assert fs <= end;
    assert stringend <= end;
    // A leading 0 byte in non-empty content marks an 8-byte big-string id instead of inline text.
    // The length test keeps empty content from being treated as an id.
    if (data[fs] == 0 && stringend > fs) {
      assert stringend - fs == 8;
      long stringId = getBigStringId(data, fs);
      return unpackBigString(getSession(), stringId);
    }
    // Inline text is decoded from the content start up to the record end.
    return Page.decodeString(data, fs, stringend);
  }

  @Override
  String getContent() {
    // Runs checkReadAuthority before reading the content.
    checkReadAuthority();
    return readContent();
  }

  private String readContentRaw() {
    return readContent();
  }

  @Override
  String getContentRange(int resultOffset, int resultLength) {
    checkReadAuthority();
    checkInterrupt();
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += getHeaderSize(data, start);
    if (!isExtended(data, start) && (data[start] & 1) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 8) == 0
        && !isExtended(data, start) && (data[start] & 4) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 2) == 0) {
      fs += packedLongLen(data, fs);
    }
    assert fs <= end;
    // The same big-string marker test as readContent: a 0 first byte with content present means
    // the 8 bytes are an id.
    if (data[fs] == 0 && end > fs) {
      assert end - fs == 8;
      long stringId = getBigStringId(data, fs);
      return unpackBigString(getSession(), stringId, resultOffset, resultLength);
    }
    return Page.decodeSubstring(data, fs, end, resultOffset, resultLength);
  }

  /**
   * Replaces the content and handles all four moves between inline text and big string, resizing
   * the content area to the new inline length or to 8 bytes.
   */
  private void writeContent(String value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // wasBigString stays 0 unless the current content is a big-string id. That id then decides
    // whether the separate string is repacked or deleted.
    long wasBigString = 0;
    int fs = start;
    fs += getHeaderSize(data, start);
    if (!isExtended(data, start) && (data[start] & 1) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 8) == 0
        && !isExtended(data, start) && (data[start] & 4) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 2) == 0) {
      fs += packedLongLen(data, fs);
    }
    int fo = fs;
    // The current content length is everything from the content start to the record end.
    int stringlength = end - fo;
    int stringstart = fo;
    int oldlen = stringlength;
    assert stringlength >= 0;
    assert stringstart <= end;
    if (data[stringstart] == 0 && stringlength > 0) {
      assert stringlength == 8 : stringlength;
      wasBigString = getBigStringId(data, stringstart);
    }
    int len = Page.encodedLength(value);
    boolean bigString = false;
    // The same half-page threshold as create; above it, the record holds only the 8-byte id.
    if (len > getPageSize() / 2) {
      bigString = true;
      len = 8;
    }
    // Example: old inline content of 3 bytes and new text of 100 encoded bytes under the threshold
    // enlarge the record by 97 at fo. Going from a 20-byte inline string to a big string shrinks
    // it by 12 to fit the id.
    if (len < oldlen) {
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotPage = getPage();
      data = slotPage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
            : getForwardedOid());
        slotPage = getPageFromPS(refps);
        data = slotPage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    if (bigString) {
      // With an existing id, repackBigString replaces the text under that same id, so the 8 record
      // bytes stay as they are.
      if (wasBigString != 0) {
        repackBigString(getSession(), getOwnerId(), wasBigString, value);
      } else {
        // A new big string is packed under the owner document's id, and its id is written at fo in
        // the page's current writable buffer.
        long stringId = packBigString(getSession(), getOwnerId(), value);
        setBigStringId(slotPage.getDataReadWrite(), fo, stringId);
      }
    } else {
      if (wasBigString != 0) {
        // The old separate string is deleted before the inline text is written, and the buffer is
        // fetched again before writing.
        deleteBigString(getSession(), getOwnerId(), wasBigString);
        data = slotPage.getDataReadWrite();
      }
      Page.writeString(data, fo, value);
    }
  }

  @Override
  void setContent(String content) {
    // Runs checkWriteAuthority before replacing the content.
    checkWriteAuthority();
    writeContent(content);
  }

  private void writeContentRaw(String value) {
    writeContent(value);
  }

  @Override
  protected void deleteAnyBigStrings() {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += getHeaderSize(data, start);
    if (!isExtended(data, start) && (data[start] & 1) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 8) == 0
        && !isExtended(data, start) && (data[start] & 4) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isExtended(data, start) && (data[start] & 2) == 0) {
      fs += packedLongLen(data, fs);
    }
    int stringstart = fs;
    int stringlength = end - stringstart;
    assert stringstart <= end;
    if (data[stringstart] == 0 && stringlength > 0) {
      assert stringlength == 8 : stringlength;
      long stringId = getBigStringId(data, stringstart);
      deleteBigString(getSession(), getOwnerId(), stringId);
    }
  }

  /**
   * Flushes this node's page, then opens the same page id in the given session and wraps the same
   * slot there, keeping the version context when there is one.
   */
  public CDataSectionNode copyTo(Session session) {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    if (getVersionContext() != null)
      return ofPageVersioned(clonePage, getSlot(), getVersionContext());
    return ofPage(clonePage, getSlot());
  }

  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotPage = getPageFromPS(refps);
      data = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    // The written header keeps the type and read-only bits but forces 0x08 and 0x02 on and 0x04
    // and 0x01 off. The stream therefore claims no second or third reference and a present first
    // one. Example: 0x61 becomes 0x6A.
    if (!isExtended(data, start)) {
      int value = data[fs];
      value |= 8;
      value &= ~(4);
      value |= 2;
      value &= ~(1);
      serializer.writeByte((byte) value);
      fs++;
    }
    // Reference fields are skipped using the stored header, not the rewritten value, and no
    // reference bytes reach the stream.
    if (!isExtended(data, start) && (data[start] & 1) == 0) {
      long d = unpackLong(data, fs);
      fs += packedLongLen(d);
    }
    if (!isExtended(data, start) && (data[start] & 8) == 0
        && !isExtended(data, start) && (data[start] & 4) == 0) {
      long d = unpackLong(data, fs);
      fs += packedLongLen(d);
    }
    if (!isExtended(data, start) && (data[start] & 2) == 0) {
      long d = unpackLong(data, fs);
      fs += packedLongLen(d);
    }
    int len = end - fs;
    assert fs <= end;
    // Big-string content is written through serializeBigString, and inline content as its raw
    // stored bytes.
    if (data[fs] == 0 && len > 0) {
      assert len == 8;
      long stringId = getBigStringId(data, fs);
      serializeBigString(serializer, getSession(), stringId);
    } else {
      serializer.writeUtf8Bytes(data, fs, len);
    }
    serializePostProcess(serializer);
    return stack;
  }

  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    byte[] flags = new byte[1];
    int[] bytepos = new int[1];
    byte firstByte = deserializer.readByte();
    bytepos[0] = 0;
    flags[0] = firstByte;

    Session session = deserializer.getSession();
    int len = 1;
    // One byte is reserved for each reference field the header marks as present. For a header
    // written by serializeFields, such as 0x6A, only the first field counts, so len is 2.
    if ((flags[bytepos[0]] & 1) == 0) {
      len += 1;
    }
    if ((flags[bytepos[0]] & 8) == 0 && (flags[bytepos[0]] & 4) == 0) {
      len += 1;
    }
    if ((flags[bytepos[0]] & 2) == 0) {
      len += 1;
    }
    StoredObject owner = deserializer.currentOwner();
    // The space is allocated near the page of the owner the deserializer currently holds.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int i = 0;
    // Copies the single header byte into the new record.
    for (; i < 1; i++) {
      data[start + i] = flags[i];
    }
    // The slot is bound before writeContentRaw because that method finds the record through
    // getPage and getSlot.
    setPageAndSlot(page, slot);
    String value = deserializer.readString();
    // The record was allocated without content space, so writeContentRaw enlarges it to the text
    // length, or to 8 bytes when the text becomes a big string.
    writeContentRaw(value);
    deserializePostProcess(deserializer);
    return stack;
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    DomNode firstReference = getFirstReferenceRaw();
    addReference(seen, objectsToProcess, firstReference);
    DomNode secondReference = getSecondReferenceRaw();
    addReference(seen, objectsToProcess, secondReference);
    DomNode thirdReference = getThirdReferenceRaw();
    addReference(seen, objectsToProcess, thirdReference);
    addNonXodObjectReferences(seen, objectsToProcess);
  }

  @Override
  public StoredObject cloneObjectTo(Session session) {
    return copyTo(session);
  }
}
