/*
 * Stores a node's three links to other stored objects and a reference count in one variable-length
 * slot record, and reads and rewrites them in place on the page. Each accessor finds the record
 * through the page's slot table and follows one forwarding hop if the record was moved. It then
 * walks past the present fields that come before the one wanted, using the flag bits to skip
 * absent links. Writers resize the record to the new packed length and, if enlarging moves the
 * record, find it again before writing. Serialization and deserialization run as chains of steps,
 * one field per step, so each linked object is handled before the step that stores or follows it.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Record layout: flags byte, then the first, second and third links as packed relative
// page/slot differences (each left out while its flag bit is set), then the packed ref count.
abstract class NodeLinkBase extends com.minetra.core.StoredObject
{
  /**
   * Binds this object to an existing record at the given page and slot.
   */
  NodeLinkBase(com.minetra.kernel.Page page, int slot) {super(page, slot);}
  public static NodeRef fromPageSlot(com.minetra.kernel.Page page, int slot) {return new NodeRef(page, slot);}
  public static NodeRef fromPageSlotTyped(com.minetra.kernel.Page page, int slot, int type) {return new NodeRef(page, slot);}
  /**
   * Allocates a two-byte record on the owner's page: the flags byte and a one-byte ref count.
   * There are no link bytes because every link starts absent.
   */
  public static NodeRef allocateFor(DomBasicLibraryChild owner) {
    Session session = owner.getSession();
    // flags byte plus ref count
    final int size = 1 + 1;
    // allocateObject returns page and slot packed in one long, which getPageFromPS and
    // getSlotFromPS split apart.
    long pageSlot = allocateObject(session, owner.getPageid(), size);
    com.minetra.kernel.Page page = getPageFromPS(session, pageSlot);
    int slot = getSlotFromPS(pageSlot);
    byte[] data = page.getDataReadWrite();
    // The slot table word at offset holds the record's start, and the word two bytes before it
    // holds the record's end, as the readers below also use.
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    // type 15 with all three links absent
    data[start] = (byte) (15 | 0x40 | 0x20 | 0x10);
    // The flags byte is 0x7F, which is positive, so readers never take it for a forwarding marker
    // (-128 or -127).
    return new NodeRef(page, slot);
  }
  /**
   * Treats the owner id as a page id and wraps slot 0 of that page as the owning
   * DomBasicLibraryChild. No read-authority check runs here.
   */
  DomBasicLibraryChild loadOwner() {
    long id = getOwnerId();
    com.minetra.kernel.Page page = getSession().getPage(id);
    return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
  }
  /**
   * Returns the first link, or null when flag 0x40 marks it absent. checkInterrupt runs before the
   * page is touched, but no authority check is made; callers choose between the checked getter and
   * the unchecked path.
   */
  private NodeRef readFirstLinkRaw() {
    checkInterrupt();
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    // If end is not past start, the record cannot hold even the flags byte, so it is reported as
    // MinetraException 104 naming the class, page id and slot.
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // the record was moved: follow the forward pointer
    if (data[start] <= -127) {
      // Marker -128 keeps the new location as a packed relative difference right after the marker
      // byte, while -127 takes it from getForwardedOid. Only one hop is followed, so the target
      // must hold the fields themselves.
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // The first link always sits right after the flags byte, so there is nothing to skip before
    // it.
    if ((data[start] & 0x40) != 0) return null;
    int pos = start + 1;
    assert pos < end;
    // Links are stored as encoded differences from this object's own page-and-slot value, not from
    // the forwarded location. For example, if this object is at P and the target at P + 5, the
    // encoding of 5 is stored and this adds 5 back to get P + 5.
    long v = unpackLong(data, pos);
    long diff = getRelDiff(v);
    long ref = getPageAndSlot() + diff;
    com.minetra.kernel.Page xrp = getPageFromPS(ref);
    int xrs = getSlotFromPS(ref);
    return NodeRef.fromPageSlot(xrp, xrs);
  }
  /**
   * Checked read: checkReadAuthority runs before the raw read.
   */
  NodeRef getFirstLink() {
    checkReadAuthority();
    return readFirstLinkRaw();
  }
  /**
   * Skips the read-authority check; addAllReferences uses it to walk the links.
   */
  private NodeRef readFirstLinkUnchecked() {
    return readFirstLinkRaw();
  }
  /**
   * Rewrites the first link in place and resizes the record as needed. For a present link, its
   * packed length becomes oldLen and its offset becomes pos. For an absent link, the flag is
   * cleared and oldLen and pos stay 0, and pos 0 later means the position still has to be
   * computed.
   */
  private void writeFirstLinkRaw(NodeRef nodeValue) {
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int pos = 0;
    if ((data[start] & 0x40) != 0) {
      data[start] &= ~0x40;
    } else {
      pos = start + 1;
      assert pos < end;
      oldLen = packedLongLen(data, pos);
    }
    // Null sets the absent flag again and removes the old bytes. If the link was already absent,
    // the flag is only cleared and set back, and no bytes are removed.
    if (nodeValue == null) {
      data[start] |= 0x40;
      if (oldLen != 0) shrinkObject(data, slot, pos, oldLen);
      return;
    }
    // A link may not point at the object itself, because a zero difference fails the assertion.
    // getAbsDiff encodes the signed difference for packLong, and the readers decode it with
    // getRelDiff.
    long diff = nodeValue.getPageAndSlot() - getPageAndSlot();
    assert diff != 0 : diff;
    long absoluteDiff = getAbsDiff(diff);
    long v = absoluteDiff;
    if (pos == 0) pos = start + 1;
    // Only the byte count changes. A shorter value gives back oldLen - len bytes at pos, a longer
    // one asks for len - oldLen more, and equal lengths write over the old bytes. For example,
    // replacing a one-byte encoding with a three-byte one enlarges the record by 2.
    int len = packedLongLen(v);
    if (len < oldLen) shrinkObject(data, slot, pos, oldLen - len);
    else if (len > oldLen) {
      // the record may have moved while growing: locate it again
      if (enlarge(data, slot, pos, len - oldLen)) {
        // pos becomes an offset within the record before the new lookup and a page offset again
        // after it. That keeps it on the same field once the record starts elsewhere. The lookup
        // repeats the start, end and one-hop forwarding steps from above.
        pos -= start;
        p = getPage();
        data = p.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          p = getPageFromPS(refPs);
          data = p.getDataReadWrite();
          slot = getSlotFromPS(refPs);
          assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
          end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        pos += start;
      }
    }
    // packLong writes the encoded difference into exactly the len bytes now reserved at pos.
    packLong(data, pos, v);
  }
  /**
   * Checked write: checkWriteAuthority runs before the raw write.
   */
  void setFirstLink(NodeRef nodeValue) {
    checkWriteAuthority();
    writeFirstLinkRaw(nodeValue);
  }
  /**
   * Bypasses the write-authority check; the deserialization readers use it to store links into a
   * freshly allocated record.
   */
  private void setFirstLinkRaw(NodeRef nodeValue) {
    writeFirstLinkRaw(nodeValue);
  }
  /**
   * Same lookup as for the first link, but flag 0x20 marks absence. The first link's packed bytes
   * are skipped only when flag 0x40 says it is present.
   */
  private NodeRef readSecondLinkRaw() {
    checkInterrupt();
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if ((data[start] & 0x20) != 0) return null;
    int pos = start + 1;
    // An absent first link has no bytes in the record at all, so in that case the second link
    // starts right after the flags byte.
    if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
    assert pos < end;
    long v = unpackLong(data, pos);
    long diff = getRelDiff(v);
    long ref = getPageAndSlot() + diff;
    com.minetra.kernel.Page xrp = getPageFromPS(ref);
    int xrs = getSlotFromPS(ref);
    return NodeRef.fromPageSlot(xrp, xrs);
  }
  NodeRef getSecondLink() {
    checkReadAuthority();
    return readSecondLinkRaw();
  }
  private NodeRef readSecondLinkUnchecked() {
    return readSecondLinkRaw();
  }
  /**
   * Follows the same resize-then-write steps as writeFirstLinkRaw, using flag 0x20 and a position
   * past any present first link.
   */
  private void writeSecondLinkRaw(NodeRef nodeValue) {
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int pos = 0;
    if ((data[start] & 0x20) != 0) {
      data[start] &= ~0x20;
    } else {
      pos = start + 1;
      if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
      assert pos < end;
      oldLen = packedLongLen(data, pos);
    }
    if (nodeValue == null) {
      data[start] |= 0x20;
      if (oldLen != 0) shrinkObject(data, slot, pos, oldLen);
      return;
    }
    long diff = nodeValue.getPageAndSlot() - getPageAndSlot();
    assert diff != 0 : diff;
    long absoluteDiff = getAbsDiff(diff);
    long v = absoluteDiff;
    // For a link that was absent, the position is found only now, after its flag was cleared. It
    // lies after the flags byte and after the first link's bytes if that link is present.
    if (pos == 0) {
      pos = start + 1;
      if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
    }
    int len = packedLongLen(v);
    if (len < oldLen) shrinkObject(data, slot, pos, oldLen - len);
    else if (len > oldLen) {
      if (enlarge(data, slot, pos, len - oldLen)) {
        pos -= start;
        p = getPage();
        data = p.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          p = getPageFromPS(refPs);
          data = p.getDataReadWrite();
          slot = getSlotFromPS(refPs);
          assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
          end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        pos += start;
      }
    }
    packLong(data, pos, v);
  }
  void setSecondLink(NodeRef nodeValue) {
    checkWriteAuthority();
    writeSecondLinkRaw(nodeValue);
  }
  private void setSecondLinkRaw(NodeRef nodeValue) {
    writeSecondLinkRaw(nodeValue);
  }
  /**
   * Flag 0x10 marks the third link absent. Its position skips each of the first two links that is
   * present; with all links present and each packed in one byte, the third link sits at start + 3.
   */
  private NodeRef readThirdLinkRaw() {
    checkInterrupt();
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if ((data[start] & 0x10) != 0) return null;
    int pos = start + 1;
    if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
    if ((data[start] & 0x20) == 0) pos += packedLongLen(data, pos);
    assert pos < end;
    long v = unpackLong(data, pos);
    long diff = getRelDiff(v);
    long ref = getPageAndSlot() + diff;
    com.minetra.kernel.Page xrp = getPageFromPS(ref);
    int xrs = getSlotFromPS(ref);
    return NodeRef.fromPageSlot(xrp, xrs);
  }
  NodeRef getThirdLink() {
    checkReadAuthority();
    return readThirdLinkRaw();
  }
  private NodeRef readThirdLinkUnchecked() {
    return readThirdLinkRaw();
  }
  /**
   * Third-link version of writeFirstLinkRaw, using flag 0x10 and a position past both earlier
   * links when they are present.
   */
  private void writeThirdLinkRaw(NodeRef nodeValue) {
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int pos = 0;
    if ((data[start] & 0x10) != 0) {
      data[start] &= ~0x10;
    } else {
      pos = start + 1;
      if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
      if ((data[start] & 0x20) == 0) pos += packedLongLen(data, pos);
      assert pos < end;
      oldLen = packedLongLen(data, pos);
    }
    if (nodeValue == null) {
      data[start] |= 0x10;
      if (oldLen != 0) shrinkObject(data, slot, pos, oldLen);
      return;
    }
    long diff = nodeValue.getPageAndSlot() - getPageAndSlot();
    assert diff != 0 : diff;
    long absoluteDiff = getAbsDiff(diff);
    long v = absoluteDiff;
    if (pos == 0) {
      pos = start + 1;
      if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
      if ((data[start] & 0x20) == 0) pos += packedLongLen(data, pos);
    }
    int len = packedLongLen(v);
    if (len < oldLen) shrinkObject(data, slot, pos, oldLen - len);
    else if (len > oldLen) {
      if (enlarge(data, slot, pos, len - oldLen)) {
        pos -= start;
        p = getPage();
        data = p.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          p = getPageFromPS(refPs);
          data = p.getDataReadWrite();
          slot = getSlotFromPS(refPs);
          assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
          end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        pos += start;
      }
    }
    packLong(data, pos, v);
  }
  void setThirdLink(NodeRef nodeValue) {
    checkWriteAuthority();
    writeThirdLinkRaw(nodeValue);
  }
  private void setThirdLinkRaw(NodeRef nodeValue) {
    writeThirdLinkRaw(nodeValue);
  }
  /**
   * The ref count is always present and comes after every present link. It is unpacked as an int,
   * whereas the links are packed longs; with flags 0x7F from allocateFor it sits at start + 1.
   */
  private int readRefCountRaw() {
    checkInterrupt();
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start + 1;
    if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
    if ((data[start] & 0x20) == 0) pos += packedLongLen(data, pos);
    if ((data[start] & 0x10) == 0) pos += packedLongLen(data, pos);
    assert pos < end;
    return unpackInt(data, pos);
  }
  int getRefCount() {
    checkReadAuthority();
    return readRefCountRaw();
  }
  /**
   * Rewrites the ref count after skipping the present links. There is no absent case, so oldLen is
   * always the current packed int length, and the record grows or shrinks by its difference from
   * packedIntLen of the new count.
   */
  private void writeRefCountRaw(int nodeValue) {
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int pos = 0;
    pos = start + 1;
    if ((data[start] & 0x40) == 0) pos += packedLongLen(data, pos);
    if ((data[start] & 0x20) == 0) pos += packedLongLen(data, pos);
    if ((data[start] & 0x10) == 0) pos += packedLongLen(data, pos);
    assert pos < end;
    oldLen = packedIntLen(data, pos);
    int v = nodeValue;
    int len = packedIntLen(v);
    if (len < oldLen) shrinkObject(data, slot, pos, oldLen - len);
    else if (len > oldLen) {
      if (enlarge(data, slot, pos, len - oldLen)) {
        pos -= start;
        p = getPage();
        data = p.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          p = getPageFromPS(refPs);
          data = p.getDataReadWrite();
          slot = getSlotFromPS(refPs);
          assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
          end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        pos += start;
      }
    }
    packInt(data, pos, v);
  }
  void setRefCount(int nodeValue) {
    checkWriteAuthority();
    writeRefCountRaw(nodeValue);
  }
  private void setRefCountRaw(int nodeValue) {
    writeRefCountRaw(nodeValue);
  }
  /**
   * Flushes this object's page, then opens the page with the same id in the target session and
   * refers to the same slot there.
   */
  @Override
  public NodeRef cloneObjectTo(Session session) {
    {
      com.minetra.kernel.Page origPage = getPage();
      origPage.flush();
      com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
      return new NodeRef(clonePage, getSlot());
    }
  }
  /**
   * Writes the flags byte of the record, after any forwarding hop, as it is, then returns a chain
   * of steps instead of writing the rest itself. When the first link is present, a
   * SerializeObjectStep for it is pushed on top of a SecondLinkWriter, so the linked object is
   * written before the second link is examined.
   */
  @Override
  protected com.minetra.core.WriteTask serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
    com.minetra.kernel.Page p = getPage();
    byte[] data = p.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
    int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      long refPs = (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      p = getPageFromPS(refPs);
      data = p.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
      end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    int v = (int) data[pos];
    serializer.writeByte((byte) v);
    pos++;
    // pos moves forward by the packed length of the value just read, so the SecondLinkWriter
    // receives, as its freeSpace, the offset just past the first link.
    if ((data[start] & 0x40) == 0) {
      long v2 = unpackLong(data, pos);
      pos += packedLongLen(v2);
      long diff = getRelDiff(v2);
      long ref = getPageAndSlot() + diff;
      com.minetra.kernel.Page xrp = getPageFromPS(ref);
      int xrs = getSlotFromPS(ref);
      NodeRef ptr = NodeRef.fromPageSlot(xrp, xrs);
      stack = new SecondLinkWriter(p, start, end, pos, stack);
      stack = new com.minetra.core.SerializeObjectStep(ptr, stack);
    } else stack = new SecondLinkWriter(p, start, end, pos, stack);
    return stack;
  }
  /**
   * Resumes reading the record at freeSpace. If flag 0x20 says the second link is present, it
   * decodes the link, moves freeSpace past it, and queues the linked object's SerializeObjectStep
   * ahead of a ThirdLinkWriter; otherwise the ThirdLinkWriter comes next directly. The page data
   * is fetched again when this step runs, at the start and end captured by serializeFields.
   */
  private class SecondLinkWriter extends com.minetra.core.SlotPageStep
  {
    SecondLinkWriter(com.minetra.kernel.Page slotPage, int start, int end, int freeSpace, com.minetra.core.WriteTask next) {super(slotPage, start, end, freeSpace, next);}
    @Override
    protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
      byte[] data = slotPage.getDataReadOnly();
      if ((data[start] & 0x20) == 0) {
        long v = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
        freeSpace += com.minetra.core.StoredObject.packedLongLen(v);
        long diff = com.minetra.dom.NodeLinkBase.getRelDiff(v);
        long ref = NodeLinkBase.this.getPageAndSlot() + diff;
        com.minetra.kernel.Page xrp = NodeLinkBase.this.getPageFromPS(ref);
        int xrs = com.minetra.core.StoredObject.getSlotFromPS(ref);
        NodeRef ptr = NodeRef.fromPageSlot(xrp, xrs);
        stack = new ThirdLinkWriter(slotPage, start, end, freeSpace, stack);
        stack = new com.minetra.core.SerializeObjectStep(ptr, stack);
      } else stack = new ThirdLinkWriter(slotPage, start, end, freeSpace, stack);
      return stack;
    }
  }
  /**
   * Same pattern for flag 0x10 and the third link, handing freeSpace, now past both earlier
   * present links, to a RefCountWriter.
   */
  private class ThirdLinkWriter extends com.minetra.core.SlotPageStep
  {
    ThirdLinkWriter(com.minetra.kernel.Page slotPage, int start, int end, int freeSpace, com.minetra.core.WriteTask next) {super(slotPage, start, end, freeSpace, next);}
    @Override
    protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
      byte[] data = slotPage.getDataReadOnly();
      if ((data[start] & 0x10) == 0) {
        long v = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
        freeSpace += com.minetra.core.StoredObject.packedLongLen(v);
        long diff = com.minetra.dom.NodeLinkBase.getRelDiff(v);
        long ref = NodeLinkBase.this.getPageAndSlot() + diff;
        com.minetra.kernel.Page xrp = NodeLinkBase.this.getPageFromPS(ref);
        int xrs = com.minetra.core.StoredObject.getSlotFromPS(ref);
        NodeRef ptr = NodeRef.fromPageSlot(xrp, xrs);
        stack = new RefCountWriter(slotPage, start, end, freeSpace, stack);
        stack = new com.minetra.core.SerializeObjectStep(ptr, stack);
      } else stack = new RefCountWriter(slotPage, start, end, freeSpace, stack);
      return stack;
    }
  }
  /**
   * Last serialization step. The assertion requires the ref count to start before the record end,
   * and serializePostProcess runs only after the count is written, so it follows all of this
   * object's fields.
   */
  private class RefCountWriter extends com.minetra.core.SlotPageStep
  {
    RefCountWriter(com.minetra.kernel.Page slotPage, int start, int end, int freeSpace, com.minetra.core.WriteTask next) {super(slotPage, start, end, freeSpace, next);}
    @Override
    protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter serializer, com.minetra.core.WriteTask stack) throws IOException {
      byte[] data = slotPage.getDataReadOnly();
      assert freeSpace < end;
      // The packed length is taken before writing so that freeSpace can move past the ref count
      // afterwards.
      int len = NodeLinkBase.packedIntLen(data, freeSpace);
      // DataStreamWriter.writeBytes adds a length prefix, so the ref count is written with
      // writeInt, the packed form that RefCountReader's readInt reads back.
      serializer.writeInt(NodeLinkBase.unpackInt(data, freeSpace));
      freeSpace += len;
      NodeLinkBase.this.serializePostProcess(serializer);
      return stack;
    }
  }
  /**
   * Reads the flags byte, allocates a new record on the current owner's page sized from it, and
   * copies the flags in. setPageAndSlot then binds this object to the new page and slot, so the
   * later raw setters write into that record. The link values are not read here; a chain of reader
   * steps sets them one by one.
   */
  @Override
  protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
    final int nBytes = 1;
    int len;
    byte[] src = new byte[nBytes];
    for (int i = 0; i < nBytes; i++)
      src[i] = (byte) deserializer.readByte();
    Session session = deserializer.getSession();
    // len counts the flags byte, one byte for each link the flags mark present, and one for the
    // ref count. Flags 0x7F give 2, flags with only 0x40 set among the link bits give 4, and all
    // three links present give 5.
    len = 1;
    if ((src[0] & 0x40) == 0) len++;
    if ((src[0] & 0x20) == 0) len++;
    if ((src[0] & 0x10) == 0) len++;
    len++;
    com.minetra.core.StoredObject owner = deserializer.currentOwner();
    long pageSlot = allocateObject(session, owner.getPageid(), len);
    com.minetra.kernel.Page p = getPageFromPS(session, pageSlot);
    int slot = getSlotFromPS(pageSlot);
    byte[] dest = p.getDataReadWrite();
    int offset = getOffset(dest, slot);
    int start = com.minetra.kernel.Page.readUnsignedShort(dest, offset);
    System.arraycopy(src, 0, dest, start, nBytes);
    setPageAndSlot(p, slot);
    // A present first link is followed by one byte. -128 means no object, so a FirstLinkReader
    // with a null link is queued. Any other value yields a NodeRef, which goes both to a
    // DeserializeObjectStep pushed on top so it runs first and to the FirstLinkReader that stores
    // it afterwards.
    if ((src[0] & 0x40) == 0) {
      int v = (int) deserializer.readByte();
      if (v == -128) stack = new FirstLinkReader((NodeRef) null, src, stack);
      else {
        NodeRef n = NodeRef.fromPageSlotTyped(null, 0, v);
        stack = new FirstLinkReader(n, src, stack);
        stack = new com.minetra.core.DeserializeObjectStep(n, stack);
      }
    } else stack = new FirstLinkReader((NodeRef) null, src, stack);
    return stack;
  }
  /**
   * Stores the first link once its object has been read. It then reads the second link's byte when
   * flag 0x20 says that link is present, and queues the next reader the same way. flags is the
   * one-byte array read in deserializeFields, shared by every reader in the chain.
   */
  private class FirstLinkReader extends com.minetra.core.DeserializeStep
  {
    private final NodeRef firstLink;
    private final byte[] flags;
    FirstLinkReader(NodeRef firstLink, byte[] flags, com.minetra.core.DeserializeStep stack) {
      super(stack);
      this.firstLink = firstLink;
      this.flags = flags;
    }
    @Override
    protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
      // Nothing is stored for a null link, which covers both an absent flag and a -128 byte.
      if (firstLink != null) NodeLinkBase.this.setFirstLinkRaw(firstLink);
      if ((flags[0] & 0x20) == 0) {
        int v = (int) deserializer.readByte();
        if (v == -128) stack = new SecondLinkReader((NodeRef) null, flags, stack);
        else {
          NodeRef n = NodeRef.fromPageSlotTyped(null, 0, v);
          stack = new SecondLinkReader(n, flags, stack);
          stack = new com.minetra.core.DeserializeObjectStep(n, stack);
        }
      } else stack = new SecondLinkReader((NodeRef) null, flags, stack);
      return stack;
    }
  }
  /**
   * Stores the second link, then reads the third link's byte under flag 0x10 and queues a
   * RefCountReader, which carries that third link.
   */
  private class SecondLinkReader extends com.minetra.core.DeserializeStep
  {
    private final NodeRef secondLink;
    private final byte[] flags;
    SecondLinkReader(NodeRef secondLink, byte[] flags, com.minetra.core.DeserializeStep stack) {
      super(stack);
      this.secondLink = secondLink;
      this.flags = flags;
    }
    @Override
    protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
      if (secondLink != null) NodeLinkBase.this.setSecondLinkRaw(secondLink);
      if ((flags[0] & 0x10) == 0) {
        int v = (int) deserializer.readByte();
        if (v == -128) stack = new RefCountReader((NodeRef) null, flags, stack);
        else {
          NodeRef n = NodeRef.fromPageSlotTyped(null, 0, v);
          stack = new RefCountReader(n, flags, stack);
          stack = new com.minetra.core.DeserializeObjectStep(n, stack);
        }
      } else stack = new RefCountReader((NodeRef) null, flags, stack);
      return stack;
    }
  }
  private class RefCountReader extends com.minetra.core.DeserializeStep
  {
    private final NodeRef thirdLink;
    private final byte[] flags;
    RefCountReader(NodeRef thirdLink, byte[] flags, com.minetra.core.DeserializeStep stack) {
      super(stack);
      this.thirdLink = thirdLink;
      this.flags = flags;
    }
    @Override
    protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
      // This step carries the third link. It applies that link, then reads the ref count as a
      // packed int, and post-processing runs only after every field is in place.
      if (thirdLink != null) NodeLinkBase.this.setThirdLinkRaw(thirdLink);
      int v = deserializer.readInt();
      NodeLinkBase.this.setRefCountRaw(v);
      NodeLinkBase.this.deserializePostProcess(deserializer);
      return stack;
    }
  }
  /**
   * Reads the three links through the unchecked readers, so no read-authority check runs while
   * collecting references. Each result is passed to addReference, null ones included, and
   * addNonXodObjectReferences adds the remaining references last.
   */
  @Override
  public void addAllReferences(Set<Long> processed, Collection<com.minetra.core.StoredObject> objectsToProcess) {
    NodeRef v;
    v = readFirstLinkUnchecked();
    addReference(processed, objectsToProcess, v);
    v = readSecondLinkUnchecked();
    addReference(processed, objectsToProcess, v);
    v = readThirdLinkUnchecked();
    addReference(processed, objectsToProcess, v);
    addNonXodObjectReferences(processed, objectsToProcess);
  }
}
