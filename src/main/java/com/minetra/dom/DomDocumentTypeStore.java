/*
 * Stores a document type node as a variable-length record in a page slot, and reads and rewrites
 * each of its fields in place. Every accessor first resolves the slot, following a redirect to
 * where the record now lives. It then walks the fields from the flag bytes in layout order,
 * skipping any field whose absence bit is set, until it reaches the one it needs. Setters resize
 * their field with shrinkObject or enlarge and, when enlarge reports a move, resolve the slot
 * again before writing. Strings over a quarter page live outside the record behind an 8-byte id,
 * and the entity and notation lists live in packed array nodes rooted from the record.
 * serializeFields and deserializeFields stream the record through continuation chains whose field
 * order must match.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent layout of a document type node. Flag byte 1 holds: bit 7 = no system id,
 * bit 6 = no public id, bit 5 = no next sibling, bit 4 = no previous sibling,
 * bit 3 = has doctype info.
 */
abstract class DomDocumentTypeStore extends DomNode {
  /**
   * Returns a handle on the record at the given page and slot. The accessors below resolve that
   * slot afresh on each call, so a slot that holds nothing is only reported when one of them runs.
   */
  public static DomDocumentType newDomDocumentType(Page thepage, int theslot) {
    return new DomDocumentType(thepage, theslot);
  }

  public static DomDocumentType newDomDocumentType(Page thepage, int theslot, int type) {
    return new DomDocumentType(thepage, theslot);
  }

  /**
   * Builds a new record. After the three flag bytes the fields are: the parent ref (a packed long,
   * always present, with 0 meaning none), then the next and previous sibling refs (packed longs,
   * present only while flag bits 5 and 4 are clear), then the name (a packed int length followed
   * by its bytes). The system id and public id have the same shape and are present only while bits
   * 7 and 6 are clear. Next come the internal-subset schema doc ref (a packed long, 0 meaning
   * none) and numEntities and numNotations (packed ints). Last, for entities and then for
   * notations, come a packed int capacity and a packed long root, stored relative to this record.
   * Every reader and writer below walks this order, so any change here must be repeated in each of
   * them.
   */
  public static DomDocumentType createDomDocumentType(
      DomDocument owner, int Type, int NodeType, String NameInternal, String SystemIdInternal,
          String PublicIdInternal) {
    // The session supplies the page size that sets the inline-versus-external cut for each string.
    // The owner's page id is passed both to allocateObject and to every packBigString call below.
    Session s = owner.getSession();
    // len counts the record size as fields are laid out. Each offset variable stores where its
    // field begins, measured from start, and is captured before len moves past that field.
    int len = 3;
    // The parent ref gets one reserved byte. A later setParentRef measures that byte's packed
    // length as the old size and enlarges the field from there, so creation never has to know the
    // final parent.
    int offsetParentRef = len;
    len++;
    int offsetNextSiblingRef = len;
    int offsetPrevSiblingRef = len;
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    int offsetlengthNameInternal = len;
    // The encoded length is both the value written into the length field and the number of payload
    // bytes reserved. The quarter-page test below is also made on this figure.
    lengthNameInternal = Page.encodedLength(NameInternal);
    // A string longer than a quarter page is stored outside the record, and only its 8-byte string
    // id sits inline, so the length field reads 8. With a 4096-byte page the cut is at 1024: a
    // packed length of 1024 stays inline and 1025 goes out of line. Every setter applies the same
    // test.
    if (lengthNameInternal > s.getPageSize() / 4) {
      bigNameInternal = true;
      lengthNameInternal = 8;
    }
    // The name field is laid out as its packed length followed by its payload. len grows by both,
    // and offsetNameInternal is moved past the length field so it points at the payload, which is
    // where writeString or setBigStringId writes.
    len += packedIntLen(lengthNameInternal);
    offsetNameInternal = len;
    len += lengthNameInternal;
    int offsetSystemIdInternal = len;
    int lengthSystemIdInternal = 0;
    boolean bigSystemIdInternal = false;
    int offsetlengthSystemIdInternal = len;
    // A null system id reserves nothing, so its offsets equal the current len. Bit 7 is then set
    // further down to mark the field absent, which makes every reader skip it.
    if (SystemIdInternal != null) {
      lengthSystemIdInternal = Page.encodedLength(SystemIdInternal);
      if (lengthSystemIdInternal > s.getPageSize() / 4) {
        bigSystemIdInternal = true;
        lengthSystemIdInternal = 8;
      }
      len += packedIntLen(lengthSystemIdInternal);
      offsetSystemIdInternal = len;
      len += lengthSystemIdInternal;
    }
    int offsetPublicIdInternal = len;
    int lengthPublicIdInternal = 0;
    boolean bigPublicIdInternal = false;
    int offsetlengthPublicIdInternal = len;
    // The public id follows the system id, so its offsets start wherever the system id ended, or
    // right after the name when the system id is null. Bit 6 marks it absent.
    if (PublicIdInternal != null) {
      lengthPublicIdInternal = Page.encodedLength(PublicIdInternal);
      if (lengthPublicIdInternal > s.getPageSize() / 4) {
        bigPublicIdInternal = true;
        lengthPublicIdInternal = 8;
      }
      len += packedIntLen(lengthPublicIdInternal);
      offsetPublicIdInternal = len;
      len += lengthPublicIdInternal;
    }
    // The schema doc ref and the two counts get one byte each. Their setters find these bytes by
    // walking the layout and enlarge them when a larger value needs more packed bytes.
    int offsetIntSubsetSchemaDoc = len;
    len++;
    int offsetNumEntities = len;
    len++;
    int offsetNumNotations = len;
    len++;
    // These two additions reserve the entity header and then the notation header, each a one-byte
    // capacity followed by a one-byte root, read in that order by getEntitiesCapacity and
    // extendEntitiesCapacity.
    len += 2;
    len += 2;
    // Size example: take a name of packed length n (at most pageSize / 4) with both ids null. The
    // record is 3 flag bytes + 1 parent byte + packedIntLen(n) + n + 1 schema byte + 2 count bytes
    // + 2 + 2 array-header bytes, which is 11 + packedIntLen(n) + n. The sibling refs take no
    // bytes because bits 5 and 4 are set below.
    long ps = allocateObject(s, owner.getPageid(), len);
    // allocateObject returns a packed page-and-slot value; the page and slot are split out of it,
    // and the slot's directory entry gives start, the record's first byte in the page array.
    Page page = getPageFromPS(s, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    // start is the record's first byte in the page array, and every offset computed above is added
    // to it.
    int start = Page.readUnsignedShort(data, offset);
    // Byte 0 packs Type into bits 6-7 and NodeType into bits 0-5, and the masks drop any higher
    // bits; for example, NodeType 70 is stored as 6.
    data[start] = 0;
    data[start] |= (Type & 3) << 6;
    data[start] |= (NodeType & 63) << 0;
    // Byte 1 starts as 7, which leaves bit 3 (doc type info) clear. Bits 5 and 4 then mark both
    // siblings absent, matching the layout above, which reserved no sibling bytes. Bits 7 and 6
    // are added further down when an id is null.
    data[start + 1] = 7;
    data[start + 2] = -1;
    data[start + 1] |= (1 << 5);
    data[start + 1] |= (1 << 4);
    // Only the length-prefixed strings are written here. The parent, schema doc, count and
    // array-header bytes reserved above are left as allocateObject returned them.
    packInt(data, start + offsetlengthNameInternal, lengthNameInternal);
    if (bigNameInternal) {
      // packBigString stores the text apart from the record and returns the id that takes the
      // place of the payload. The same owner page id is later passed to repackBigString and
      // deleteBigString.
      long ownerId = owner.getPageid();
      long stringId = packBigString(s, ownerId, NameInternal);
      // The buffer is fetched again after packBigString, and the id goes into that fresh array
      // rather than the one fetched before the call. The system id and public id branches do the
      // same.
      data = page.getDataReadWrite();
      setBigStringId(data, start + offsetNameInternal, stringId);
    } else {
      Page.writeString(data, start + offsetNameInternal, NameInternal);
    }
    // A null id sets its absence bit so readers skip it. Otherwise its length field and payload
    // are written at the offsets computed above, choosing inline text or an external string id by
    // the same rule as the name.
    if (SystemIdInternal == null) {
      data[start + 1] |= (1 << 7);
    } else {
      packInt(data, start + offsetlengthSystemIdInternal, lengthSystemIdInternal);
      if (bigSystemIdInternal) {
        long ownerId = owner.getPageid();
        long stringId = packBigString(s, ownerId, SystemIdInternal);
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetSystemIdInternal, stringId);
      } else {
        Page.writeString(data, start + offsetSystemIdInternal, SystemIdInternal);
      }
    }
    if (PublicIdInternal == null) {
      data[start + 1] |= (1 << 6);
    } else {
      packInt(data, start + offsetlengthPublicIdInternal, lengthPublicIdInternal);
      if (bigPublicIdInternal) {
        long ownerId = owner.getPageid();
        long stringId = packBigString(s, ownerId, PublicIdInternal);
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetPublicIdInternal, stringId);
      } else {
        Page.writeString(data, start + offsetPublicIdInternal, PublicIdInternal);
      }
    }
    // Returns a handle on the slot just written. The flag bytes and strings are set; the other
    // reserved bytes are changed only by the setters below.
    return new DomDocumentType(page, slot);
  }

  DomDocumentTypeStore(Page theContainerPage, int theslot) {
    super(theContainerPage, theslot);
  }

  DomDocument getOwnerObject() {
    // getOwnerId gives a page id, which is also the owner id passed to every big-string call in
    // this class. The page is opened through this object's session.
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    // The owner document is taken to be at slot 0 of the owner's page.
    return DomDocument.newDomDocument(page, 0);
  }

  /**
   * Reads bit 3 of flag byte 1 from the resolved record, so a redirected record's own flags are
   * the ones used.
   */
  boolean getHasDocTypeInfo() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      // Resolves the record. start and end come from two adjacent two-byte slot-directory entries,
      // and end <= start means the slot holds nothing, which throws MinetraException 104 naming the
      // class, page id and slot. A first byte of -128 means the record lives at this object's
      // page-and-slot plus the relative difference packed at start + 1. A first byte of -127 takes
      // the target from getForwardedOid. All offsets after this block refer to the target record,
      // and every accessor repeats this block.
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    // fs moves to flag byte 1, which holds the four absence bits as well as the doctype-info bit.
    int fs = start;
    fs++;
    return (data[fs] & (1 << 3)) != 0;
  }

  /**
   * Toggles only bit 3 of flag byte 1. The record size never changes, so there is no shrink or
   * enlarge and no other field moves.
   */
  void setHasDocTypeInfo(boolean v) {
    Page slotpage = getPage();
    // Setters take the writable buffer before resolving and again on a redirect target, so every
    // write below goes through an array obtained with getDataReadWrite.
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start;
    fs++;
    // For example, if flag byte 1 is 0x30 (both siblings absent), setting true makes it 0x38 and
    // setting false turns it back into 0x30. The other bits are kept by the OR and AND-NOT masks.
    if (v) {
      data[fs] |= (1 << 3);
    } else
      data[fs] &= ~(1 << 3);
  }

  /**
   * Calls checkInterrupt first, as do the other private getters for references, strings and
   * counts. The capacity readers and array-entry accessors further down do not call it.
   */
  private DomNode getParentRefPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    // The parent ref sits right after the three flag bytes, so it is read at start + 3 without
    // consulting any flag.
    int fs = start + 3;
    assert fs < end;
    final long d = unpackLong(data, fs);
    // The parent ref has no presence flag, so 0 stands for no parent.
    if (d == 0L) {
      return null;
    }
    // getRelDiff turns the stored value back into a signed distance, and adding that distance to
    // this record's page-and-slot gives the target. If the target lies 5 above this record, the
    // setter stored getAbsDiff(5), and this step returns this position plus 5.
    final long diff = getRelDiff(d);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage, idslot);
  }

  /**
   * This accessor checks read authority. The Unprotected variant skips the check for loading and
   * reference collection.
   */
  DomNode getParentRef() {
    checkReadAuthority();
    return getParentRefPrivate();
  }

  private DomNode getParentRefUnprotected() {
    return getParentRefPrivate();
  }

  /**
   * Rewrites the parent ref in place. When the new value packs to a different length than the
   * stored one, the field is first resized by the difference, which shifts every later field by
   * the same amount.
   */
  private void setParentRefPrivate(DomNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    // oldlen is the packed length of the value now stored, measured before anything changes. It is
    // always at least one byte, since the parent ref is always present.
    int oldlen = 0;
    int fo = 0;
    {
      int fs = start + 3;
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }
    final long diff;
    final long d;
    if (value == null)
      d = 0;
    else {
      diff = value.getPageAndSlot() - getPageAndSlot();
      // References are stored as the difference from this record's own page-and-slot value,
      // converted with getAbsDiff and read back with getRelDiff. Zero is reserved for null, so a
      // node may not refer to itself.
      assert diff != 0L : diff;
      d = getAbsDiff(diff);
    }
    // Only the size difference moves bytes. Going from a 1-byte packed value to a 3-byte one
    // enlarges the record by 2 at fo, and going back shrinks it by 2. Equal lengths overwrite in
    // place.
    int len = packedLongLen(d);
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      // A true result is handled as in setNameInternalPrivate. fo is kept as an offset from start,
      // the slot is resolved again, and fo is rebased on the new start.
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
    }
    // By this point fo has exactly packedLongLen(d) bytes reserved, so the write cannot spill into
    // the next sibling field.
    packLong(data, fo, d);
  }

  /**
   * Checks write authority, then delegates to the private worker. Each setter in this class that
   * has a checked form pairs checkWriteAuthority with its Private method in this way.
   */
  void setParentRef(DomNode value) {
    checkWriteAuthority();
    setParentRefPrivate(value);
  }

  private void setParentRefUnprotected(DomNode value) {
    setParentRefPrivate(value);
  }

  /**
   * Returns null when bit 5 marks the next sibling absent. Otherwise the field comes right after
   * the parent ref.
   */
  private DomNode getNextSiblingRefPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    // When bit 5 is set, the next sibling field takes no bytes and there is nothing to read.
    if ((data[start + 1] & (1 << 5)) != 0) {
      return null;
    }
    // Skips the parent ref, whose packed length is read from its own bytes, to reach the next
    // sibling.
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    assert fs < end;
    final long d = unpackLong(data, fs);
    // No zero check is made here. Presence is carried by bit 5, and the setter removes the field
    // for null instead of storing 0.
    final long diff = getRelDiff(d);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage, idslot);
  }

  /**
   * Checked wrapper. Within this class, the Unprotected twin below is called only from
   * addAllReferences.
   */
  DomNode getNextSiblingRef() {
    checkReadAuthority();
    return getNextSiblingRefPrivate();
  }

  private DomNode getNextSiblingRefUnprotected() {
    return getNextSiblingRefPrivate();
  }

  /**
   * Adds, replaces or removes the next sibling. Going from absent to present inserts bytes after
   * the parent ref, going from present to present resizes them, and null cuts them out and sets
   * bit 5.
   */
  private void setNextSiblingRefPrivate(DomNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    // An absent field has no bytes, so oldlen stays 0 and the field is inserted below. If value is
    // null, the bit is set again at once and the record ends up unchanged.
    if ((data[start + 1] & (1 << 5)) != 0)
      data[start + 1] &= ~(1 << 5);
    else {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }
    // Null removes the field entirely: bit 5 is set and any old bytes are cut out, so the fields
    // after it move down.
    if (value == null) {
      int fs = start + 1;
      data[fs] |= (1 << 5);
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
      return;
    }
    final long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0L : diff;
    final long d = getAbsDiff(diff);
    // fo == 0 doubles as "the field had no bytes". A real field offset is at least start + 3, so
    // it is never 0. In that case the insert point is computed here, after the absent bit has been
    // cleared.
    if (fo == 0) {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      fo = fs;
    }
    // When the field was absent, oldlen is 0, so enlarge inserts the whole packed length at fo.
    // The previous sibling, the name and everything after them move up by that many bytes.
    int len = packedLongLen(d);
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
    }
    // After a possible rebase, fo points at exactly len reserved bytes for the new value.
    packLong(data, fo, d);
  }

  /**
   * Checked wrapper; write authority is tested before the record is touched.
   */
  void setNextSiblingRef(DomNode value) {
    checkWriteAuthority();
    setNextSiblingRefPrivate(value);
  }

  private void setNextSiblingRefUnprotected(DomNode value) {
    setNextSiblingRefPrivate(value);
  }

  /**
   * Returns null when bit 4 is set. Otherwise it skips the parent ref and, when present, the next
   * sibling to reach the field.
   */
  private DomNode getPrevSiblingRefPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    if ((data[start + 1] & (1 << 4)) != 0) {
      return null;
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    // The previous sibling follows the next sibling, whose bytes exist only while bit 5 is clear.
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    assert fs < end;
    // For example, with a 1-byte parent ref and a 2-byte next sibling, the previous sibling is
    // read at start + 3 + 1 + 2 = start + 6. With the next sibling absent, it is read at start +
    // 4.
    final long d = unpackLong(data, fs);
    final long diff = getRelDiff(d);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage, idslot);
  }

  DomNode getPrevSiblingRef() {
    checkReadAuthority();
    return getPrevSiblingRefPrivate();
  }

  private DomNode getPrevSiblingRefUnprotected() {
    return getPrevSiblingRefPrivate();
  }

  /**
   * Adds, replaces or removes the previous sibling with the same steps as
   * setNextSiblingRefPrivate, using bit 4 and an offset that also depends on bit 5.
   */
  private void setPrevSiblingRefPrivate(DomNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    // The offset of the previous sibling depends on bit 5 but not on its own bit 4, so clearing
    // bit 4 here does not move the insert point.
    if ((data[start + 1] & (1 << 4)) != 0)
      data[start + 1] &= ~(1 << 4);
    else {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }
    // Null sets bit 4 and cuts out any old bytes. The name and every later field move down by
    // oldlen.
    if (value == null) {
      int fs = start + 1;
      data[fs] |= (1 << 4);
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
      return;
    }
    final long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0L : diff;
    final long d = getAbsDiff(diff);
    // This is the insert point for a field that was absent: after the parent ref, and after the
    // next sibling when bit 5 is clear. It is the same walk the getter makes.
    if (fo == 0) {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      fo = fs;
    }
    int len = packedLongLen(d);
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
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

  void setPrevSiblingRef(DomNode value) {
    checkWriteAuthority();
    setPrevSiblingRefPrivate(value);
  }

  private void setPrevSiblingRefUnprotected(DomNode value) {
    setPrevSiblingRefPrivate(value);
  }

  /**
   * Reads the name, which has no absence bit. It is found after the parent ref and after each
   * sibling whose bit is clear.
   */
  private String getNameInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    assert fs < end;
    // The packed length gives the payload size, and stringend is one past the payload. With length
    // 5 in a one-byte length field at fs = 10, the payload spans bytes 11 to 15 and stringend is
    // 16.
    final int stringlength = unpackInt(data, fs);
    fs += packedIntLen(stringlength);
    final int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;
    // A zero first byte with a positive length marks an out-of-line string: the 8 bytes are a
    // string id for unpackBigString, not text. An empty inline string has length 0, so this test
    // never fires for it.
    if (data[fs] == ((byte) 0) && stringend > fs) {
      assert stringend - fs == 8;
      final long stringId = getBigStringId(data, fs);
      return unpackBigString(getSession(), stringId);
    }
    // Otherwise the payload bytes between fs and stringend are decoded straight from the page
    // buffer.
    return Page.decodeString(data, fs, stringend);
  }

  String getNameInternal() {
    checkReadAuthority();
    return getNameInternalPrivate();
  }

  private String getNameInternalUnprotected() {
    return getNameInternalPrivate();
  }

  /**
   * Rewrites the name. The name has no absence bit, so unlike the id setters this method has no
   * null branch and always finds an existing field to measure and resize.
   */
  private void setNameInternalPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fo = fs;
      assert fo < end;
      // oldlen covers the length field and the payload together. An inline name of 5 bytes with a
      // one-byte length field gives 6, and an out-of-line name with a one-byte length field gives
      // 1 + 8 = 9.
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // Remembers the external string used by the old value, if any, so it can be rewritten,
      // replaced or deleted below. A value of 0 means the old value was inline.
      if (data[stringstart] == ((byte) 0) && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    int len = Page.encodedLength(value);
    boolean bigString = false;
    if (len > getPageSize() / 4) {
      bigString = true;
      len = 8;
    }
    // len ends as length field plus payload, the same measure as oldlen, so the two compare
    // directly. A long value always counts as 8 payload bytes, however long the text is.
    final int stringlength = len;
    final int stringlengthlength = packedIntLen(stringlength);
    len += stringlengthlength;
    // Resizes the field in place by the difference between the old and new encoded sizes, each
    // being the length field plus the payload. The fields after it stay in order and shift with
    // it.
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      // When enlarge returns true, the record's bytes may no longer be where start pointed in the
      // old array. The field position is therefore kept as an offset from start, the slot is
      // resolved again (following a redirect if the header now holds one), and fo is rebased. When
      // enlarge returns false, the old array and fo stay valid.
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
    }
    // The length field is written first and fo then moves past it, so each branch below writes at
    // the payload position.
    packInt(data, fo, stringlength);
    fo += stringlengthlength;
    // Four cases. Big to big rewrites the existing external string under the same id, so the 8 id
    // bytes already in the record are left untouched. Inline to big stores a new external string
    // and writes its id. Big to inline deletes the external string before packing the text. Inline
    // to inline only packs the text. In both big cases the length field written just above is 8.
    if (bigString) {
      if (wasBigString != 0)
        repackBigString(getSession(), getOwnerId(), wasBigString, value);
      else {
        long stringId = packBigString(getSession(), getOwnerId(), value);
        // The id is written into a freshly fetched writable array at the payload position, just
        // after the length field.
        setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
      }
    } else {
      if (wasBigString != 0) {
        deleteBigString(getSession(), getOwnerId(), wasBigString);
        // The buffer is fetched again after deleteBigString, before the inline text is packed.
        data = slotpage.getDataReadWrite();
      }
      Page.writeString(data, fo, value);
    }
  }

  void setNameInternal(String value) {
    checkWriteAuthority();
    setNameInternalPrivate(value);
  }

  private void setNameInternalUnprotected(String value) {
    setNameInternalPrivate(value);
  }

  /**
   * Returns null when bit 7 is set. Otherwise the system id comes right after the name.
   */
  private String getSystemIdInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    if ((data[start + 1] & (1 << 7)) != 0) {
      return null;
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    // Skips the name: its packed length field plus that many payload bytes, which is 8 for an
    // out-of-line string.
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    assert fs < end;
    final int stringlength = unpackInt(data, fs);
    fs += packedIntLen(stringlength);
    final int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;
    if (data[fs] == ((byte) 0) && stringend > fs) {
      assert stringend - fs == 8;
      final long stringId = getBigStringId(data, fs);
      return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(data, fs, stringend);
  }

  String getSystemIdInternal() {
    checkReadAuthority();
    return getSystemIdInternalPrivate();
  }

  private String getSystemIdInternalUnprotected() {
    return getSystemIdInternalPrivate();
  }

  /**
   * Works like setNameInternalPrivate, except that the system id can be absent. Clearing bit 7
   * while leaving oldlen at 0 turns the write into an insert, and null removes the field.
   */
  private void setSystemIdInternalPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    // If the field is absent and value is null, bit 7 is cleared here and set again below, which
    // leaves the record as it was.
    if ((data[start + 1] & (1 << 7)) != 0)
      data[start + 1] &= ~(1 << 7);
    else {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fo = fs;
      assert fo < end;
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // wasBigString is taken only when an old field exists. An absent field leaves it at 0, so no
      // external string is touched on the way in.
      if (data[stringstart] == ((byte) 0) && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      // Null sets bit 7 and cuts out the old bytes, and the public id and everything after it move
      // down.
      data[start + 1] |= (1 << 7);
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
    } else {
      // fo == 0 means the field was absent. The insert point is just past the name, found by the
      // same walk as the getter.
      if (fo == 0) {
        int fs = start + 3;
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & (1 << 5)) == 0)
          fs += packedLongLen(data, fs);
        if ((data[start + 1] & (1 << 4)) == 0)
          fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 4) {
        bigString = true;
        len = 8;
      }
      final int stringlength = len;
      final int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(data, slot, fo, oldlen - len);
      else if (len > oldlen) {
        if (enlarge(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          {
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD,
                  getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
              long refps;
              refps =
                  (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                      : getForwardedOid();
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fo = start + relative;
          }
        }
      }
      packInt(data, fo, stringlength);
      fo += stringlengthlength;
      // For a newly inserted field wasBigString is 0, so a long value always takes the
      // packBigString path here and the repack branch is used only when a stored external string
      // already exists.
      if (bigString) {
        if (wasBigString != 0)
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  void setSystemIdInternal(String value) {
    checkWriteAuthority();
    setSystemIdInternalPrivate(value);
  }

  private void setSystemIdInternalUnprotected(String value) {
    setSystemIdInternalPrivate(value);
  }

  /**
   * Returns null when bit 6 is set. The public id follows the name, and also the system id when
   * bit 7 is clear.
   */
  private String getPublicIdInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    if ((data[start + 1] & (1 << 6)) != 0) {
      return null;
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    // The system id takes bytes only while bit 7 is clear.
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    // For example, with a 1-byte parent ref, both siblings absent, a name of length 4 in a
    // one-byte length field and no system id, the public id's length field sits at start + 3 + 1 +
    // 1 + 4 = start + 9.
    assert fs < end;
    final int stringlength = unpackInt(data, fs);
    fs += packedIntLen(stringlength);
    final int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;
    if (data[fs] == ((byte) 0) && stringend > fs) {
      assert stringend - fs == 8;
      final long stringId = getBigStringId(data, fs);
      return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(data, fs, stringend);
  }

  public String getPublicIdInternal() {
    checkReadAuthority();
    return getPublicIdInternalPrivate();
  }

  private String getPublicIdInternalUnprotected() {
    return getPublicIdInternalPrivate();
  }

  /**
   * Follows the same steps as setSystemIdInternalPrivate, but with bit 6. Its position also
   * depends on bit 7, since the system id comes before it.
   */
  private void setPublicIdInternalPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    if ((data[start + 1] & (1 << 6)) != 0)
      data[start + 1] &= ~(1 << 6);
    else {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 7)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fo = fs;
      assert fo < end;
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      if (data[stringstart] == ((byte) 0) && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // Null sets bit 6 and cuts out the old bytes, so the schema doc ref and everything after it
    // move down.
    if (value == null) {
      data[start + 1] |= (1 << 6);
      if (oldlen != 0)
        shrinkObject(data, slot, fo, oldlen);
    } else {
      if (fo == 0) {
        int fs = start + 3;
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & (1 << 5)) == 0)
          fs += packedLongLen(data, fs);
        if ((data[start + 1] & (1 << 4)) == 0)
          fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & (1 << 7)) == 0)
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 4) {
        bigString = true;
        len = 8;
      }
      final int stringlength = len;
      final int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(data, slot, fo, oldlen - len);
      else if (len > oldlen) {
        if (enlarge(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          {
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD,
                  getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
              long refps;
              refps =
                  (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                      : getForwardedOid();
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fo = start + relative;
          }
        }
      }
      packInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0)
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  public void setPublicIdInternal(String value) {
    checkWriteAuthority();
    setPublicIdInternalPrivate(value);
  }

  private void setPublicIdInternalUnprotected(String value) {
    setPublicIdInternalPrivate(value);
  }

  /**
   * Walks past the optional references and the present strings to reach the schema doc ref. A
   * stored 0 means there is no schema document and is returned as null.
   */
  private DomSchemaDocument getIntSubsetSchemaDocPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    // The schema doc ref follows the last string field present.
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    assert fs < end;
    final long d = unpackLong(data, fs);
    if (d == 0L) {
      return null;
    }
    final long diff = getRelDiff(d);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomSchemaDocument.newDomSchemaDocument(idpage, idslot);
  }

  DomSchemaDocument getIntSubsetSchemaDoc() {
    checkReadAuthority();
    return getIntSubsetSchemaDocPrivate();
  }

  /**
   * Unlike the other Unprotected getters, this one is visible within the package. In this class it
   * is called from addAllReferences.
   */
  DomSchemaDocument getIntSubsetSchemaDocUnprotected() {
    return getIntSubsetSchemaDocPrivate();
  }

  /**
   * Uses the same resize-and-write steps as setParentRefPrivate, at the offset just after the last
   * present string. Null is stored as 0.
   */
  private void setIntSubsetSchemaDocPrivate(DomSchemaDocument value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 7)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 6)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }
    final long diff;
    final long d;
    // The schema doc ref has no presence flag, so null is stored as 0 in the packed long.
    if (value == null)
      d = 0;
    else {
      diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0L : diff;
      d = getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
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

  void setIntSubsetSchemaDoc(DomSchemaDocument value) {
    checkWriteAuthority();
    setIntSubsetSchemaDocPrivate(value);
  }

  private void setIntSubsetSchemaDocUnprotected(DomSchemaDocument value) {
    setIntSubsetSchemaDocPrivate(value);
  }

  /**
   * Reads numEntities, a packed int right after the schema doc ref. This count is a separate field
   * from the entities capacity, and this class reads and writes each one on its own.
   */
  private int getNumEntitiesPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    // Skips the schema doc ref; numEntities comes right after it.
    fs += packedLongLen(data, fs);
    assert fs < end;
    // The value is returned as unpacked; no check against the array capacity is made here.
    return unpackInt(data, fs);
  }

  int getNumEntities() {
    checkReadAuthority();
    return getNumEntitiesPrivate();
  }

  private int getNumEntitiesUnprotected() {
    return getNumEntitiesPrivate();
  }

  /**
   * Resizes numEntities in place. When a larger count needs an extra packed byte, enlarge inserts
   * it at fo, and numNotations and both array headers move up by one.
   */
  private void setNumEntitiesPrivate(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 7)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 6)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fs += packedLongLen(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = packedIntLen(data, fo);
    }
    // len is the packed size of the new count. If it equals oldlen the count is overwritten where
    // it stands, with no bytes moved.
    int len = packedIntLen(value);
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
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

  void setNumEntities(int value) {
    checkWriteAuthority();
    setNumEntitiesPrivate(value);
  }

  private void setNumEntitiesUnprotected(int value) {
    setNumEntitiesPrivate(value);
  }

  /**
   * Reads numNotations, which sits right after numEntities. Finding it means stepping over every
   * earlier field, including numEntities itself.
   */
  private int getNumNotationsPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    // Skips numEntities; numNotations comes right after it.
    fs += packedIntLen(data, fs);
    assert fs < end;
    return unpackInt(data, fs);
  }

  int getNumNotations() {
    checkReadAuthority();
    return getNumNotationsPrivate();
  }

  private int getNumNotationsUnprotected() {
    return getNumNotationsPrivate();
  }

  /**
   * Resizes and writes numNotations the same way setNumEntitiesPrivate handles numEntities, one
   * packed int further on. Only the two array headers follow it and move.
   */
  private void setNumNotationsPrivate(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int oldlen = 0;
    int fo = 0;
    {
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 7)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 6)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = packedIntLen(data, fo);
    }
    int len = packedIntLen(value);
    if (len < oldlen)
      shrinkObject(data, slot, fo, oldlen - len);
    else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        {
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            long refps;
            refps =
                (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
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

  void setNumNotations(int value) {
    checkWriteAuthority();
    setNumNotationsPrivate(value);
  }

  private void setNumNotationsUnprotected(int value) {
    setNumNotationsPrivate(value);
  }

  /**
   * Returns the capacity stored in the entity array header. No authority check and no
   * checkInterrupt are made here.
   */
  int getEntitiesCapacity() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    // Skips the schema doc ref and both counts to land on the entities capacity.
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    return unpackInt(data, fs);
  }

  /**
   * Grows the entity array by 32 slots and stores the new capacity and root in the record.
   */
  private void extendEntitiesCapacity() {
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      {
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refps;
          refps =
              (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 7)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 6)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      // capacity and root are read from the header together. capacitylen is the stored packed
      // size, used below both to find the root and to measure the old header size.
      final int capacity = unpackInt(data, fs);
      // Capacity and root sit side by side, so the root is read right after the capacity's packed
      // bytes.
      final int capacitylen = packedIntLen(data, fs);
      final long rootdiff = unpackLong(data, fs + capacitylen);
      // A stored root difference of 0 stays 0, and that is the value extendArrayCapacity receives
      // for an array that has no nodes yet. Any other value is made absolute against this record.
      final long root = (rootdiff == 0) ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
      // The new capacity is always the old one plus 32, and the root returned by
      // extendArrayCapacity replaces the stored one.
      final int newcapacity = capacity + 32;
      // The record is resolved again after extendArrayCapacity, so the header position is kept as
      // an offset from start and rebased afterwards.
      int rel = fs - start;
      long newroot = extendArrayCapacity(capacity, root);
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      {
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refps;
          refps =
              (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      fs = start + rel;
      // The new root is stored relative to this record, like the other references. A stored root
      // of 0 means no array nodes.
      final long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
      // Capacity and root are resized as one unit: the old size is their two packed lengths as
      // stored, and the new size is the lengths of the new capacity and the new root difference.
      int oldlen = capacitylen + packedLongLen(rootdiff);
      int newcapacitylen = packedLongLen(newcapacity);
      int len = newcapacitylen + packedLongLen(newrootdiff);
      if (len < oldlen)
        shrinkObject(data, slot, fs, oldlen - len);
      else if (len > oldlen) {
        if (enlarge(data, slot, fs, len - oldlen)) {
          int relative = fs - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          {
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD,
                  getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
              long refps;
              refps =
                  (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                      : getForwardedOid();
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fs = start + relative;
          }
        }
      }
      // The capacity is written first, and the root right after it, at fs plus the bytes reserved
      // for the capacity. For example, growing from capacity 0 with no root gives capacity 32 plus
      // a relative root, and the header is resized by the difference between the new and old
      // packed sizes.
      packInt(data, fs, newcapacity);
      packLong(data, fs + newcapacitylen, newrootdiff);
    }
  }

  void ensureEntitiesCapacity(int capacity) {
    // Grows 32 slots per call until the target is reached. For example, going from 0 to 70 runs
    // three times and ends at 96. A target at or below the current capacity does nothing.
    while (getEntitiesCapacity() < capacity)
      extendEntitiesCapacity();
  }

  /**
   * Looks up entry index in the entity array. The entry holds an absolute page-and-slot value, not
   * a relative difference, so it goes straight to getPageFromPS.
   */
  DomEntity getEntities(int index) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    final int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    // A stored root of 0 means no array nodes and is passed on as 0. Any other value is relative
    // to this record.
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    // An entry of 0 means the slot is empty.
    final long id = getPackedArrayEntry(capacity, root, index);
    if (id == 0L) {
      return null;
    }
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomEntity.newDomEntity(idpage, idslot);
  }

  /**
   * Writes entry index of the entity array as an absolute page-and-slot value. The array is not
   * grown here; the capacity read from the header is passed to setPackedArrayEntry unchanged.
   */
  void setEntities(int index, DomEntity value) {
    Page slotpage = getPage();
    // Only the array header is read here, so a read-only buffer is enough; setPackedArrayEntry
    // writes the entry into the array nodes.
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    final int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    // An empty entry is stored as 0, which getEntities turns back into null. The deserializer
    // calls ensureEntitiesCapacity before setting any entry.
    final long id = (value == null) ? 0 : value.getPageAndSlot();
    // The entry is written outside the record, so the record's own bytes, including the header,
    // stay as they were.
    setPackedArrayEntry(capacity, root, index, id);
  }

  /**
   * Reads the entity array header and passes capacity and root to deleteArrayNodes. The header is
   * only read, so it still holds its old values afterwards.
   */
  private void deleteArrayNodesOfEntities() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    // A root of 0 is passed on as 0, just as the array accessors do.
    deleteArrayNodes(capacity, root);
  }

  int getNotationsCapacity() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    // Skips the entities capacity and root to reach the notations capacity.
    fs += packedIntLen(data, fs);
    fs += packedLongLen(data, fs);
    return unpackInt(data, fs);
  }

  /**
   * Grows the notation array by 32 slots in the same way extendEntitiesCapacity grows the entity
   * array. The difference is that this header is reached by first stepping over the entity
   * header's capacity and root.
   */
  private void extendNotationsCapacity() {
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      {
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refps;
          refps =
              (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      int fs = start + 3;
      fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 5)) == 0)
        fs += packedLongLen(data, fs);
      if ((data[start + 1] & (1 << 4)) == 0)
        fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 7)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      if ((data[start + 1] & (1 << 6)) == 0)
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      final int capacity = unpackInt(data, fs);
      final int capacitylen = packedIntLen(data, fs);
      final long rootdiff = unpackLong(data, fs + capacitylen);
      final long root = (rootdiff == 0) ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
      final int newcapacity = capacity + 32;
      int rel = fs - start;
      long newroot = extendArrayCapacity(capacity, root);
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      {
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          long refps;
          refps =
              (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
      }
      fs = start + rel;
      final long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
      int oldlen = capacitylen + packedLongLen(rootdiff);
      int newcapacitylen = packedLongLen(newcapacity);
      int len = newcapacitylen + packedLongLen(newrootdiff);
      if (len < oldlen)
        shrinkObject(data, slot, fs, oldlen - len);
      else if (len > oldlen) {
        if (enlarge(data, slot, fs, len - oldlen)) {
          int relative = fs - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          {
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD,
                  getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
              long refps;
              refps =
                  (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                      : getForwardedOid();
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fs = start + relative;
          }
        }
      }
      packInt(data, fs, newcapacity);
      packLong(data, fs + newcapacitylen, newrootdiff);
    }
  }

  /**
   * Loops like ensureEntitiesCapacity, adding 32 slots per round. A target of 33 from capacity 0
   * takes two rounds and ends at 64.
   */
  void ensureNotationsCapacity(int capacity) {
    while (getNotationsCapacity() < capacity)
      extendNotationsCapacity();
  }

  /**
   * Same lookup as getEntities, on the notation header. The entry is an absolute page-and-slot
   * value, and 0 means an empty slot.
   */
  DomNotation getNotations(int index) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedLongLen(data, fs);
    final int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    final long id = getPackedArrayEntry(capacity, root, index);
    if (id == 0L) {
      return null;
    }
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomNotation.newDomNotation(idpage, idslot);
  }

  /**
   * Same write as setEntities, on the notation header. Null is stored as 0 and the array is not
   * grown.
   */
  void setNotations(int index, DomNotation value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedLongLen(data, fs);
    final int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    final long id = (value == null) ? 0 : value.getPageAndSlot();
    setPackedArrayEntry(capacity, root, index, id);
  }

  /**
   * Frees the notation array's nodes from its header, which is read but not changed, as in
   * deleteArrayNodesOfEntities.
   */
  private void deleteArrayNodesOfNotations() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedLongLen(data, fs);
    int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    deleteArrayNodes(capacity, root);
  }

  /**
   * Frees the external string behind the name and behind each id that is present.
   */
  @Override
  protected void deleteAnyBigStrings() {
    Page slotpage = getPage();
    // The record bytes are only read. The ids stay in the record after their external strings have
    // been freed.
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    // Only a string whose first byte is zero and whose length is positive owns an external string;
    // inline strings need nothing. The name is always present, and each id only while its bit (7
    // or 6) is clear.
    int stringstart = fs;
    assert fs < end;
    int stringlength = unpackInt(data, fs);
    stringstart += packedIntLen(stringlength);
    assert stringstart <= end;
    if (data[stringstart] == ((byte) 0) && stringlength > 0) {
      assert stringlength == 8 : stringlength;
      final long stringId = getBigStringId(data, stringstart);
      deleteBigString(getSession(), getOwnerId(), stringId);
    }
    // Skips the name's length field and payload to reach the system id.
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0) {
      int stringstart1 = fs;
      assert fs < end;
      int stringlength1 = unpackInt(data, fs);
      stringstart1 += packedIntLen(stringlength1);
      assert stringstart1 <= end;
      if (data[stringstart1] == ((byte) 0) && stringlength1 > 0) {
        assert stringlength1 == 8 : stringlength1;
        final long stringId = getBigStringId(data, stringstart1);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    // Skips the system id, when present, to reach the public id.
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0) {
      int stringstart1 = fs;
      assert fs < end;
      int stringlength1 = unpackInt(data, fs);
      stringstart1 += packedIntLen(stringlength1);
      assert stringstart1 <= end;
      if (data[stringstart1] == ((byte) 0) && stringlength1 > 0) {
        assert stringlength1 == 8 : stringlength1;
        final long stringId = getBigStringId(data, stringstart1);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
  }

  @Override
  protected void deleteAnyArrayNodes() {
    // Frees the node structures of both arrays, entities first and then notations.
    deleteArrayNodesOfEntities();
    deleteArrayNodesOfNotations();
  }

  @Override
  public DomDocumentType cloneObjectTo(Session session) {
    Page origPage = getPage();
    // The clone is the same page number and slot, opened through the other session. A writable
    // page is flushed first so that session reads the current bytes.
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new DomDocumentType(clonePage, getSlot());
  }

  /**
   * Stream layout: three flag bytes, the name, the system id and public id when present, the
   * schema document object, and then, through the continuation, the two counts and the entity and
   * notation arrays.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer,
      SerialFrame stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    // Three flag bytes are written first. The deserializer reads exactly numflags bytes and copies
    // them into the new record, so both sides must agree on the count.
    int fs = start;
    {
      // Flag byte 0 holds the Type and NodeType bits and is written as stored.
      int flagByte = data[fs];
      serializer.writeByte((byte) flagByte);
    }
    fs++;
    {
      int flagByte = data[fs];
      // sibling references are never serialized, so mark them absent
      flagByte |= (1 << 5);
      flagByte |= (1 << 4);
      serializer.writeByte((byte) flagByte);
    }
    fs++;
    {
      // Flag byte 2 is copied unchanged.
      int flagByte = data[fs];
      serializer.writeByte((byte) flagByte);
    }
    // The parent and sibling references are skipped and never written. The sibling flags written
    // above say the siblings are absent, and deserializeFields does not set the parent.
    fs++;
    {
      // Each skipped reference is stepped over by its packed length. The value is decoded only to
      // measure it.
      final long d = unpackLong(data, fs);
      fs += packedLongLen(d);
    }
    if ((data[start + 1] & (1 << 5)) == 0) {
      final long d = unpackLong(data, fs);
      fs += packedLongLen(d);
    }
    if ((data[start + 1] & (1 << 4)) == 0) {
      final long d = unpackLong(data, fs);
      fs += packedLongLen(d);
    }
    assert fs < end;
    final int len = unpackInt(data, fs);
    fs += packedIntLen(len);
    assert fs <= end;
    // An out-of-line string is written through serializeBigString, so the reader's readString gets
    // a string in both cases, never the 8-byte id.
    if (data[fs] == ((byte) 0) && len > 0) {
      assert len == 8;
      final long stringId = getBigStringId(data, fs);
      serializeBigString(serializer, getSession(), stringId);
    } else {
      // Inline text goes out as its len stored bytes through writeUtf8Bytes.
      serializer.writeUtf8Bytes(data, fs, len);
    }
    // Advances past the payload: 8 bytes for an out-of-line string, otherwise len bytes of text.
    fs += len;
    // Each id follows the same inline-or-external rule as the name. It is written only while its
    // absence bit is clear, and the reader tests the same bit in the flags it received.
    if ((data[start + 1] & (1 << 7)) == 0) {
      assert fs < end;
      final int len1 = unpackInt(data, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (data[fs] == ((byte) 0) && len1 > 0) {
        assert len1 == 8;
        final long stringId = getBigStringId(data, fs);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, fs, len1);
      }
      fs += len1;
    }
    if ((data[start + 1] & (1 << 6)) == 0) {
      assert fs < end;
      final int len1 = unpackInt(data, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (data[fs] == ((byte) 0) && len1 > 0) {
        assert len1 == 8;
        final long stringId = getBigStringId(data, fs);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, fs, len1);
      }
      fs += len1;
    }
    final DomSchemaDocument object;
    // The schema doc ref is decoded the same way as in getIntSubsetSchemaDocPrivate, with 0 giving
    // a null object. fs then points at numEntities, and that position is handed to the
    // continuation.
    final long d1 = unpackLong(data, fs);
    fs += packedLongLen(d1);
    if (d1 == 0L)
      object = null;
    else {
      final long diff = getRelDiff(d1);
      final long id = getPageAndSlot() + diff;
      final Page idpage = getPageFromPS(id);
      final int idslot = getSlotFromPS(id);
      object = DomSchemaDocument.newDomSchemaDocument(idpage, idslot);
    }
    // The counts and both arrays go into a continuation placed under the schema document object in
    // the chain, so the object comes first and these fields follow it. deserializeFields builds
    // its chain in the same order, and the two must change together.
    stack = new SerializerContinuationIntSubsetSchemaDoc(slotpage, start, end, fs, stack);
    stack = new ObjectSerializeStep(object, stack);
    return stack;
  }

  /**
   * Writes everything after the schema document reference; fs points just past that reference.
   */
  private class SerializerContinuationIntSubsetSchemaDoc extends FieldSerializerContinuation {
    SerializerContinuationIntSubsetSchemaDoc(Page slotpage_, int start_, int end_,
        int fs_, SerialFrame _stack) {
      super(slotpage_, start_, end_, fs_, _stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer,
        SerialFrame stack) throws IOException {
      // This runs after serializeFields has returned, so the buffer is fetched again. The captured
      // start, end and fs are reused as they are, which holds only while the record keeps its
      // place on slotpage.
      byte[] data = slotpage.getDataReadOnly();
      // The continuation starts at numEntities, the position serializeFields stopped at.
      assert fs < end;
      // Both counts are copied in their packed on-page form.
      final int len = DomDocumentTypeStore.packedIntLen(data, fs);
      serializer.writeRawBytes(data, fs, len);
      fs += len;
      assert fs < end;
      final int len1 = DomDocumentTypeStore.packedIntLen(data, fs);
      serializer.writeRawBytes(data, fs, len1);
      fs += len1;
      {
        // Each header is decoded from fs, and fs moves past both its capacity and its root, so the
        // notation header is read next. Roots other than 0 are made absolute against this record.
        final int capacity = StoredObject.unpackInt(data, fs);
        fs += StoredObject.packedIntLen(capacity);
        final long rootdiff = StoredObject.unpackLong(data, fs);
        fs += StoredObject.packedLongLen(rootdiff);
        final long root = (rootdiff == 0) ? 0
            : DomDocumentTypeStore.this.getPageAndSlot() + DomDocumentTypeStore.getRelDiff(rootdiff);
        serializer.writeInt(capacity);
        // Each array is written as its capacity followed by one object per slot, with empty slots
        // written as null. The reader therefore receives exactly capacity entries, however many of
        // them are set.
        for (int i = 0; i < capacity; i++) {
          final DomEntity object;
          // Every index uses the same capacity and root. An entry of 0 becomes a null object in
          // the stream.
          final long id = DomDocumentTypeStore.this.getPackedArrayEntry(capacity, root, i);
          if (id == 0L)
            object = null;
          else {
            final Page idpage = DomDocumentTypeStore.this.getPageFromPS(id);
            final int idslot = StoredObject.getSlotFromPS(id);
            object = DomEntity.newDomEntity(idpage, idslot);
          }
          serializer.writeObject(object);
        }
      }
      {
        final int capacity = StoredObject.unpackInt(data, fs);
        fs += StoredObject.packedIntLen(capacity);
        final long rootdiff = StoredObject.unpackLong(data, fs);
        fs += StoredObject.packedLongLen(rootdiff);
        final long root = (rootdiff == 0) ? 0
            : DomDocumentTypeStore.this.getPageAndSlot() + DomDocumentTypeStore.getRelDiff(rootdiff);
        serializer.writeInt(capacity);
        for (int i = 0; i < capacity; i++) {
          final DomNotation object;
          final long id = DomDocumentTypeStore.this.getPackedArrayEntry(capacity, root, i);
          if (id == 0L)
            object = null;
          else {
            final Page idpage = DomDocumentTypeStore.this.getPageFromPS(id);
            final int idslot = StoredObject.getSlotFromPS(id);
            object = DomNotation.newDomNotation(idpage, idslot);
          }
          serializer.writeObject(object);
        }
      }
      // serializePostProcess runs after both arrays, as the last step of this object's fields.
      DomDocumentTypeStore.this.serializePostProcess(serializer);
      return stack;
    }
  }

  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer,
      DeserializeStep stack) throws IOException {
    // Must match the three flag bytes written first by serializeFields.
    final int numflags = 3;
    // The flag bytes are read before anything is allocated, because they decide the record size
    // and which strings follow in the stream.
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    Session session = deserializer.getSession();
    // Sizes the record from the flags at one byte per present field, which gives the setters below
    // a slot to read an old size from before they enlarge it. With every optional field present
    // the size is 3 + 1 + 2 + 1 + 2 + 1 + 2 + 2 + 2 = 16. With the siblings and both ids absent it
    // is 12. Flags from serializeFields always mark the siblings absent.
    int len = 3;
    len++;
    if ((flags[1] & (1 << 5)) == 0)
      len++;
    if ((flags[1] & (1 << 4)) == 0)
      len++;
    len++;
    if ((flags[1] & (1 << 7)) == 0)
      len++;
    if ((flags[1] & (1 << 6)) == 0)
      len++;
    len++;
    len++;
    len++;
    len += 2;
    len += 2;
    // The record is allocated with the page id of the deserializer's current owner.
    StoredObject owner = deserializer.currentOwner();
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The flags are copied as read, so the presence bits of the new record match the stream and
    // the setters below find each field where the bits say it is.
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }
    // Binds this object to the new slot before any setter runs, because the setters locate the
    // record through getPage and getSlot.
    this.setPageAndSlot(page, slot);
    DeserializeStep stack1;
    // The name is read first, as serializeFields wrote it. Its setter measures the one reserved
    // byte as the old size and enlarges it.
    final String nameValue = deserializer.readString();
    // The Unprotected setters skip checkWriteAuthority while loading. Strings are set in stream
    // order: the name, then each id the flags say is present.
    setNameInternalUnprotected(nameValue);
    if ((flags[1] & (1 << 7)) == 0) {
      final String systemIdValue = deserializer.readString();
      setSystemIdInternalUnprotected(systemIdValue);
    }
    if ((flags[1] & (1 << 6)) == 0) {
      final String publicIdValue = deserializer.readString();
      setPublicIdInternalUnprotected(publicIdValue);
    }
    // The type byte read after the strings decides whether a schema document object follows in the
    // stream.
    int type = deserializer.readByte();
    // -128 marks an absent object in the stream
    if (type == -128) {
      // There is no schema document in the stream, but the continuation still has to read the
      // counts and the arrays.
      stack1 = new DeserializerContinuationIntSubsetSchemaDoc(null, flags, stack);
    } else {
      // The schema document is created without a page. ObjectDeserializeStep, at the head
      // of the chain, reads it in before the field continuation beneath it uses its position.
      DomSchemaDocument schemaDoc = DomSchemaDocument.newDomSchemaDocument(null, 0, type);
      stack1 = new DeserializerContinuationIntSubsetSchemaDoc(schemaDoc, flags, stack);
      stack1 = new ObjectDeserializeStep(schemaDoc, stack1);
    }
    return stack1;
  }

  /**
   * Finishes loading after the schema document object. It sets the schema reference, the counts
   * and both arrays, then runs deserializePostProcess.
   */
  private class DeserializerContinuationIntSubsetSchemaDoc extends DeserializeStep {
    /**
     * The schema document read by ObjectDeserializeStep, or null when the stream marked it absent.
     */
    private final DomSchemaDocument value;
    /**
     * The three flag bytes read at the start of deserializeFields.
     */
    private final byte[] flags;

    DeserializerContinuationIntSubsetSchemaDoc(DomSchemaDocument value_, byte[] flags_,
        DeserializeStep _stack) {
      super(_stack);
      this.value = value_;
      this.flags = flags_;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer,
        DeserializeStep stack) throws IOException {
      // By this point value has been read in and given a position, which setIntSubsetSchemaDoc
      // needs in order to compute the relative reference. When the stream held -128, the field
      // keeps its placeholder byte.
      if (this.value != null) {
        DomDocumentTypeStore.this.setIntSubsetSchemaDocUnprotected(this.value);
      }
      {
        // The read order must match SerializerContinuationIntSubsetSchemaDoc: entity count,
        // notation count, entity array, notation array.
        int numEntities = deserializer.readInt();
        // The counts are set before the arrays. setNumEntities may resize its field, which moves
        // the array headers, but ensureEntitiesCapacity finds them again by walking the layout.
        DomDocumentTypeStore.this.setNumEntitiesUnprotected(numEntities);
      }
      {
        int numNotations = deserializer.readInt();
        DomDocumentTypeStore.this.setNumNotationsUnprotected(numNotations);
      }
      {
        // For example, with a stream capacity of 40, ensureEntitiesCapacity grows the array to 64
        // and the loop reads 40 type bytes, one per slot.
        final int capacity = deserializer.readInt();
        // Capacity grows in steps of 32, so it can end above the capacity read from the stream.
        // Only the first capacity slots are filled.
        DomDocumentTypeStore.this.ensureEntitiesCapacity(capacity);
        for (int i = 0; i < capacity; i++) {
          // A type byte of -128 marks an empty slot, which is left unset.
          int type = deserializer.readByte();
          if (type != -128) {
            DomEntity object = DomEntity.newDomEntity(null, 0, type);
            // readObject is called before setEntities, and setEntities reads the entity's
            // page-and-slot to store it.
            deserializer.readObject(object);
            DomDocumentTypeStore.this.setEntities(i, object);
          }
        }
      }
      {
        final int capacity = deserializer.readInt();
        DomDocumentTypeStore.this.ensureNotationsCapacity(capacity);
        for (int i = 0; i < capacity; i++) {
          int type = deserializer.readByte();
          if (type != -128) {
            DomNotation object = DomNotation.newDomNotation(null, 0, type);
            deserializer.readObject(object);
            DomDocumentTypeStore.this.setNotations(i, object);
          }
        }
      }
      // deserializePostProcess runs after both arrays have been filled.
      DomDocumentTypeStore.this.deserializePostProcess(deserializer);
      return stack;
    }
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    // Collecting references uses the Unprotected getters and so does not go through
    // checkReadAuthority.
    DomNode parentRef = getParentRefUnprotected();
    // Each getter returns null for an absent sibling or for a stored 0 in the parent or schema
    // ref, and that null is passed to addReference as it is.
    addReference(seen, objectsToProcess, parentRef);
    DomNode nextSibling = getNextSiblingRefUnprotected();
    addReference(seen, objectsToProcess, nextSibling);
    DomNode prevSibling = getPrevSiblingRefUnprotected();
    addReference(seen, objectsToProcess, prevSibling);
    DomSchemaDocument schemaDoc = getIntSubsetSchemaDocUnprotected();
    addReference(seen, objectsToProcess, schemaDoc);
    // The record is resolved again here. Each of the four getters above resolved it on its own,
    // and nothing from them is reused.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    {
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127) {
        long refps;
        refps =
            (data[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    }
    int fs = start + 3;
    fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 5)) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & (1 << 4)) == 0)
      fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 7)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if ((data[start + 1] & (1 << 6)) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    fs += packedIntLen(data, fs);
    // This is the entity header walk used by getEntities, done once here to find capacity and root
    // for addPackedArrayNodes.
    final int capacity = unpackInt(data, fs);
    fs += packedIntLen(data, fs);
    assert fs < end;
    long root = unpackLong(data, fs);
    if (root != 0)
      root = getPageAndSlot() + getRelDiff(root);
    // addPackedArrayNodes records the array's own nodes, and the loop then adds each entry.
    // getEntities resolves the record again for every index.
    addPackedArrayNodes(seen, capacity, root);
    for (int i = 0; i < capacity; i++) {
      DomEntity entity = getEntities(i);
      addReference(seen, objectsToProcess, entity);
    }
    // The record is resolved afresh for the notations header instead of reusing offsets taken
    // before the entity loop.
    Page slotpage2 = getPage();
    byte[] data2 = slotpage2.getDataReadOnly();
    int slot2 = getSlot();
    int offset2 = getOffset(data2, slot2);
    int start2 = Page.readUnsignedShort(data2, offset2);
    int end2 = Page.readUnsignedShort(data2, offset2 - 2);
    {
      if (end2 <= start2)
        throw new MinetraException(MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data2[start2] <= -127) {
        long refps;
        refps =
            (data2[start2] == -128)
                ? getPageAndSlot() + getRelDiff(unpackLong(data2, start2 + 1))
                : getForwardedOid();
        slotpage2 = getPageFromPS(refps);
        data2 = slotpage2.getDataReadOnly();
        slot2 = getSlotFromPS(refps);
        assert slot2 < Page.readUnsignedShort(data2, 27) : slot2;
        offset2 = getOffset(data2, slot2);
        start2 = Page.readUnsignedShort(data2, offset2);
        end2 = Page.readUnsignedShort(data2, offset2 - 2);
        assert end2 > start2;
      }
    }
    int fs2 = start2 + 3;
    fs2 += packedLongLen(data2, fs2);
    if ((data2[start2 + 1] & (1 << 5)) == 0)
      fs2 += packedLongLen(data2, fs2);
    if ((data2[start2 + 1] & (1 << 4)) == 0)
      fs2 += packedLongLen(data2, fs2);
    fs2 += packedIntLen(data2, fs2) + unpackInt(data2, fs2);
    if ((data2[start2 + 1] & (1 << 7)) == 0)
      fs2 += packedIntLen(data2, fs2) + unpackInt(data2, fs2);
    if ((data2[start2 + 1] & (1 << 6)) == 0)
      fs2 += packedIntLen(data2, fs2) + unpackInt(data2, fs2);
    fs2 += packedLongLen(data2, fs2);
    fs2 += packedIntLen(data2, fs2);
    fs2 += packedIntLen(data2, fs2);
    fs2 += packedIntLen(data2, fs2);
    fs2 += packedLongLen(data2, fs2);
    final int capacity2 = unpackInt(data2, fs2);
    fs2 += packedIntLen(data2, fs2);
    assert fs2 < end2;
    long root2 = unpackLong(data2, fs2);
    if (root2 != 0)
      root2 = getPageAndSlot() + getRelDiff(root2);
    addPackedArrayNodes(seen, capacity2, root2);
    for (int i = 0; i < capacity2; i++) {
      DomNotation notation = getNotations(i);
      addReference(seen, objectsToProcess, notation);
    }
    // Runs after both arrays have been added, as the last step of collecting references.
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
