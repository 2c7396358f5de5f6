/*
 * Keeps a metadata entry (a key string, an optional value string and a link to the next entry) as
 * one variable-length record in a page slot, read and rewritten in place through the page's byte
 * array. The record holds a flags byte (0x40 means no next link, 0x20 means no value, 0x10 means
 * versionable), then, when linked, a packed long giving the next entry's position as a difference
 * from this entry, then a packed key length and the key bytes, then value bytes that run to the
 * record end. Each accessor resolves the slot, follows a forwarding record if the entry moved, and
 * walks the fields in that order, so a field's position depends on the lengths of all fields
 * before it. A string longer than a third of the page size is kept as a big string, and only its
 * 8-byte id sits in the record. Serialization writes the flags, then the next entry, then key and
 * value; deserialization allocates a small record and lets the setters grow it in the same field
 * order.
 */
package com.minetra.dom.metadata;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

@SuppressWarnings("javadoc")
abstract class MetadataEntryStore extends StoredObject {

  MetadataEntryStore(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Create and return a new MetadataEntry.
   */
  public static MetadataEntry newMetadataEntry(Page page, int slot) {
    return new MetadataEntry(page, slot);
  }

  /**
   * Create and return a new MetadataEntry.
   */
  public static MetadataEntry newMetadataEntry(Page page, int slot, @SuppressWarnings("unused") int type) {
    // deserializeFields calls this with a null page and slot 0 for a next entry whose place is
    // only assigned later by an ObjectDeserializeStep; the type byte read from the stream does not
    // change what is built here.
    return new MetadataEntry(page, slot);
  }

  /**
   * Create metadata entry
   * <p>
   * 
   * @param owner - parent
   * @param KeyString - metadata entry key
   * @param ValueString - metadata entry value, may be null
   * <p>
   * @return - created Entry
   */
  @SuppressWarnings("boxing")
  public static MetadataEntry createMetadataEntry(DomBasicLibraryChild owner, String KeyString, String ValueString) {
    // All field sizes are worked out before allocating, so allocateObject receives the exact
    // record length and nothing has to be resized afterwards.
    Session session = owner.getSession();

    int len;
    int offsetNext;
    int offsetKeyString;
    int lengthKeyString;
    boolean bigKeyString;
    int offsetlengthKeyString;
    int offsetValueString;
    int lengthValueString;
    boolean bigValueString;

    // Offsets are relative to the record start; byte 0 is the flags byte, and because a new entry
    // has no next link, no packed long is reserved and the key length prefix begins at offset 1.
    len = offsetNext = offsetKeyString = 1; // flags space
    bigKeyString = false;
    offsetlengthKeyString = len;
    lengthKeyString = Page.encodedLength(KeyString);
    // Example: with a 4096-byte page the limit is 1365, so a key encoding to 2000 bytes is stored
    // as an 8-byte big-string id and its length prefix records 8.
    if (lengthKeyString > (session.getPageSize() / 3)) {
      bigKeyString = true;
      lengthKeyString = 8;
    }
    // The key length prefix is packed, so its own size depends on the length it holds and must be
    // added before the key's offset is known.
    len += packedIntLen(lengthKeyString);
    offsetKeyString = len;
    len += lengthKeyString;
    offsetValueString = len;
    bigValueString = false;
    lengthValueString = 0;
    // A null value reserves no bytes and is marked by the 0x20 flag instead; the value has no
    // length prefix because readers take it to run up to the record end.
    if (ValueString != null) {
      lengthValueString = Page.encodedLength(ValueString);
      if (lengthValueString > (session.getPageSize() / 3)) {
        bigValueString = true;
        lengthValueString = 8;
      }
      len += lengthValueString;
    }

    // The returned ps combines page and slot; the record is placed relative to the owner's page,
    // and the slot table entry then gives the record's start offset.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    // Initial flags value; the 0x40 bit OR-ed in next makes every reader skip the next-link field,
    // matching the layout sized above, which has no bytes for it.
    data[start] = 15;

    // no next entry yet
    data[start] |= 0x40;

    // For a big string the prefix holds 8, the size of the id written below, not the string's real
    // length.
    packInt(data, start + offsetlengthKeyString, lengthKeyString);
    if (bigKeyString) {
      long ownerId = owner.getPageid();
      long stringId = packBigString(session, ownerId, KeyString);
      // The writable array is fetched again after packBigString has allocated storage, so the id
      // goes into the array the page hands out now.
      data = page.getDataReadWrite();
      setBigStringId(data, start + offsetKeyString, stringId);
    }
    else {
      Page.writeString(data, start + offsetKeyString, KeyString);
    }
    if (ValueString != null) {
      if (bigValueString) {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, ValueString);
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetValueString, stringId);
      }
      else {
        Page.writeString(data, start + offsetValueString, ValueString);
      }
    }
    else {
      // Marking the value absent is what lets readers return null instead of decoding the empty
      // tail as a string.
      data[start] |= 0x20;
    }

    return new MetadataEntry(page, slot);
  }

  DomBasicLibraryChild getOwnerObject() {
    // The owner record is taken to sit at slot 0 of the page named by the owner id.
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
  }

  public boolean getVersionable() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    // getOffset gives the slot-table position; the unsigned short there is the record start and
    // the one two bytes below it is the record end.
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // An empty or inverted range means the slot no longer holds a live record, so access fails
    // with OBJECT_DEAD instead of reading stale bytes.
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    // Flags bytes written by this class stay within 0 to 127, so -128 and -127 can mark a moved
    // record: -128 stores a packed relative diff right after the marker, -127 uses
    // getForwardedOid, and in both cases array, slot, start and end are reloaded from the target
    // record.
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The unsigned short at page offset 27 bounds the slot index of the forwarded target.
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // Only bit 0x10 is tested; the link and value flags share the same byte.
    return (data[start] & 0x10) != 0;
  }

  /**
   * Resolves the record exactly as getVersionable does, but through the writable array because the
   * flags byte is changed.
   */
  void setVersionable(boolean versionable) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if (versionable) {
      data[start] |= 0x10;
    }
    else {
      // The cast is needed because ~0x10 is an int; the AND clears bit 0x10 and keeps every other
      // flag.
      data[start] &= (byte) ~0x10;
    }
  }

  private MetadataEntry getNextPrivate() {
    // Gives a pending interrupt a chance to stop long walks along the entry chain.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // With the 0x40 flag set there is no link field at all, so the chain ends here.
    if ((data[start] & 0x40) != 0) {
      return null;
    }
    int fieldStart = start;
    ++fieldStart;
    assert fieldStart < end;
    // The link sits directly after the flags byte because it is the first optional field.
    long packedDiff = unpackLong(data, fieldStart);
    long diff = getRelDiff(packedDiff);
    // The diff is added to this entry's own position, not to a forwarded location, matching how
    // setNextPrivate computes it; for example, a position of 1000 and a decoded diff of 5 give
    // 1005, which the helpers split into page and slot.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return MetadataEntry.newMetadataEntry(idpage, idslot);
  }

  MetadataEntry getNext() {
    // The authority check runs first, so an unauthorised read fails before any page is touched.
    checkReadAuthority();
    return getNextPrivate();
  }

  private MetadataEntry getNextUnprotected() {
    // Used by addAllReferences, which walks references without a read authority check.
    return getNextPrivate();
  }

  @SuppressWarnings("boxing")
  private void setNextPrivate(MetadataEntry value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // oldlen stays 0 when the record has no link field, so any new link is inserted as fresh
    // bytes.
    int oldlen = 0;
    int fieldOffset = 0;
    if ((data[start] & 0x40) != 0) {
      // The flag is cleared before the field exists; the null branch below sets it again, so
      // clearing an already absent link leaves the record unchanged.
      data[start] &= (byte) ~0x40;
    }
    else {
      int fieldStart = start;
      ++fieldStart;
      fieldOffset = fieldStart;
      assert fieldOffset < end;
      oldlen = packedLongLen(data, fieldOffset);
    }
    if (value == null) {
      // set NIL
      int fieldStart = start;
      data[fieldStart] |= 0x40;
      if (oldlen != 0) {
        // Removing the packed bytes moves the key and value down, so their offsets stay consistent
        // with the cleared flag.
        shrinkObject(data, slot, fieldOffset, oldlen);
      }
    }
    else {
      // The link is stored relative to this entry; a zero diff would mean an entry linked to
      // itself.
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert (diff != 0) : diff;
      long packedDiff = getAbsDiff(diff);

      if (fieldOffset == 0) {
        int fieldStart = start;
        ++fieldStart;
        fieldOffset = fieldStart;
      }

      // The packed length depends on the diff, so the field is resized in place first; for
      // example, going from no link (0 bytes) to a 2-byte packed diff inserts 2 bytes, and going
      // from 3 bytes to 1 removes 2.
      int len = packedLongLen(packedDiff);
      if (len < oldlen) {
        shrinkObject(data, slot, fieldOffset, (oldlen - len));
      }
      else if (len > oldlen && enlarge(data, slot, fieldOffset, (len - oldlen))) {
        int relative = fieldOffset - start;

        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
          // forwarding address
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid(); // long jump
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        fieldOffset = start + relative;
      }

      // The write happens only after the resize, so the packed bytes never overrun the key field
      // that follows.
      packLong(data, fieldOffset, packedDiff);
    }
  }

  void setNext(MetadataEntry value) {
    // Authority is checked here so the private setter can also be reached without a check during
    // deserialization.
    checkWriteAuthority();
    setNextPrivate(value);
  }

  @SuppressWarnings("unused")
  private void setNextUnprotected(MetadataEntry value) {
    // Called by DeserializerContinuationNext while a record is rebuilt from a stream, where no
    // write authority check applies.
    setNextPrivate(value);
  }

  @SuppressWarnings("boxing")
  private String getKeyStringPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fieldStart = start;
    ++fieldStart;
    if ((data[start] & 0x40) == 0) {
      // skip next OID
      fieldStart += packedLongLen(data, fieldStart);
    }
    assert fieldStart < end;
    // The key length is read from the packed prefix that follows the optional link field.
    int stringlength = unpackInt(data, fieldStart);
    fieldStart += packedIntLen(stringlength);
    int stringend = fieldStart + stringlength;
    assert fieldStart <= end;
    assert stringend <= end;
    // A zero first byte with a non-zero length is read as an 8-byte big-string id, and the string
    // is loaded from separate storage instead of being decoded inline.
    if (data[fieldStart] == 0 && stringend > fieldStart) {
      assert stringend - fieldStart == 8;
      long stringId = getBigStringId(data, fieldStart);
      return unpackBigString(getSession(), stringId);
    }

    // Inline keys are decoded straight from the bytes between the prefix and the computed end.
    return Page.decodeString(data, fieldStart, stringend);
  }

  String getKeyString() {
    checkReadAuthority();
    return getKeyStringPrivate();
  }

  @SuppressWarnings("unused")
  private String getKeyStringUnprotected() {
    return getKeyStringPrivate();
  }

  @SuppressWarnings("boxing")
  private void setKeyStringPrivate(String value) {
    // first get a byte[] and fixed offset version of this object
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fieldOffset = 0; // length and contents of KeyString
    long wasBigString = 0;
    // compute old size
    int fieldStart = start;
    ++fieldStart;
    if ((data[start] & 0x40) == 0) {
      // skip next OID
      fieldStart += packedLongLen(data, fieldStart);
    }
    fieldOffset = fieldStart;
    assert fieldOffset < end;
    // The old size counts the prefix and the contents; for example, a 10-byte key with a 1-byte
    // prefix gives oldlen 11.
    int stringlength = unpackInt(data, fieldOffset);
    int stringlengthlength = packedIntLen(stringlength);
    int stringstart = fieldOffset + stringlengthlength;
    oldlen = (stringlengthlength + stringlength);
    assert stringlength >= 0;
    assert stringstart <= end;
    // The old big-string id is kept so it can be reused or freed once the new size is known.
    if (data[stringstart] == 0 && stringlength > 0) {
      // verify.
      assert stringlength == 8 : stringlength;
      wasBigString = getBigStringId(data, stringstart);
    }
    // compute new size
    int len = Page.encodedLength(value);
    boolean bigString = false;
    // The limit is a third of the page size, the same as in createMetadataEntry; above it only the
    // 8-byte id is stored.
    if (len > (getPageSize() / 3)) { // magic number here
      bigString = true;
      len = 8; // big string id
    }
    int newLength = len;
    int newLengthLength = packedIntLen(newLength);
    // newLength is what the prefix records, while len is the full field size including the prefix.
    len += newLengthLength;
    // The field is resized at its start, moving the value bytes that follow; for example, oldlen
    // 11 and a 20-byte new key with a 1-byte prefix give len 21, so the record grows by 10.
    if (len < oldlen) {
      shrinkObject(data, slot, fieldOffset, (oldlen - len));
    }
    else if (len > oldlen && enlarge(data, slot, fieldOffset, (len - oldlen))) {
      // Same reload as in setNextPrivate: after a move, start and bounds are read again and the
      // field offset is restored relative to the new start.
      int relative = fieldOffset - start;

      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
      }
      if (data[start] <= -127) {
        // forwarding address
        long refps;
        if (data[start] == -128) {
          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
        }
        else {
          refps = getForwardedOid(); // long jump
        }
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }

      fieldOffset = start + relative;
    }
    // write changes first length and contents of KeyString
    packInt(data, fieldOffset, newLength);
    // The contents start after the prefix, whose size was fixed before the resize.
    fieldOffset += newLengthLength;
    if (bigString) {
      // An existing big string is rewritten under its old id, so the 8 bytes already in the record
      // stay valid and nothing is written into the record here.
      if (wasBigString != 0) {
        // update exist big string
        repackBigString(getSession(), getOwnerId(), wasBigString, value);
      }
      else {
        // no big string. create it.
        long stringId = packBigString(getSession(), getOwnerId(), value);
        // The array is fetched from the page again after packBigString has allocated storage.
        setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
      }
    }
    else { // no big string needed
      if (wasBigString != 0) { // but previously was one
        deleteBigString(getSession(), getOwnerId(), wasBigString);
        // The array is fetched again after the old big string is deleted and before the inline key
        // is written over the old id bytes.
        data = slotpage.getDataReadWrite();
      }
      Page.writeString(data, fieldOffset, value);
    }
  }

  void setKeyString(String value) {
    // The authority check precedes every change to the record.
    checkWriteAuthority();
    setKeyStringPrivate(value);
  }

  @SuppressWarnings("unused")
  private void setKeyStringUnprotected(String value) {
    setKeyStringPrivate(value);
  }

  @SuppressWarnings("boxing")
  private String getValueStringPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // A null value is known from the flag alone, without walking the fields.
    if ((data[start] & 0x20) != 0) {
      return null;
    }
    int fieldStart = start;
    ++fieldStart; // skip flags byte
    if ((data[start] & 0x40) == 0) {
      // skip next OID
      fieldStart += packedLongLen(data, fieldStart);
    }
    // The key is skipped by adding its prefix size to the key length read from that prefix.
    fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
    // The value has no length of its own; it fills the rest of the record up to end.
    int stringend = end;
    assert fieldStart <= end;
    assert stringend <= end;
    // The big-string test matches the key's: a zero first byte in a non-empty tail means the tail
    // is an 8-byte id.
    if (data[fieldStart] == 0 && stringend > fieldStart) {
      assert stringend - fieldStart == 8;
      long stringId = getBigStringId(data, fieldStart);
      return unpackBigString(getSession(), stringId);
    }

    return Page.decodeString(data, fieldStart, stringend);
  }

  String getValueString() {
    checkReadAuthority();
    return getValueStringPrivate();
  }

  @SuppressWarnings("unused")
  private String getValueStringUnprotected() {
    return getValueStringPrivate();
  }

  @SuppressWarnings("boxing")
  private void setValueStringPrivate(String value) {
    // first get a byte[] and fixed offset version of this object
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fieldOffset = 0; // length and contents of ValueString
    long wasBigString = 0;
    // An absent value has no bytes, so oldlen stays 0, and fieldOffset is worked out later only if
    // a value is written.
    if ((data[start] & 0x20) != 0) {
      data[start] &= (byte) ~0x20;
    }
    else {
      // compute old size
      int fieldStart = start;
      ++fieldStart; // skip flags byte
      if ((data[start] & 0x40) == 0) {
        // skip next OID
        fieldStart += packedLongLen(data, fieldStart);
      }
      fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
      fieldOffset = fieldStart;
      // The old value size is everything from the value's start to the record end.
      int stringlength = end - fieldOffset;
      int stringstart = fieldOffset;
      oldlen += (stringlength);
      assert stringlength >= 0;
      assert stringstart <= end;
      // A stored big-string id is remembered so it can be reused or deleted below.
      if (data[stringstart] == 0 && stringlength > 0) {
        // verify.
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }

    if (value == null) {
      // set NIL
      data[start] |= 0x20;
      // An absent value that stays absent has oldlen 0, so nothing is removed and only the flag is
      // set.
      if (oldlen != 0) {
        shrinkObject(data, slot, fieldOffset, oldlen);
      }
    }
    else {

      // A zero fieldOffset means it was never computed; a real offset is always past the flags
      // byte, so it is never 0.
      if (fieldOffset == 0) {
        // compute field offset
        int fieldStart = start;
        ++fieldStart; // skip flags byte
        if ((data[start] & 0x40) == 0) {
          // skip next OID
          fieldStart += packedLongLen(data, fieldStart);
        }
        fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
        fieldOffset = fieldStart;
      }
      // compute new size
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > (getPageSize() / 3)) { // magic number here
        bigString = true;
        len = 8; // big string id
      }

      if (len < oldlen) {
        shrinkObject(data, slot, fieldOffset, (oldlen - len));
      }
      else if (len > oldlen && enlarge(data, slot, fieldOffset, (len - oldlen))) {
        // After a move, the value offset is restored from its distance to the record start, as in
        // the other setters.
        int relative = fieldOffset - start;

        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
          // forwarding address
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid(); // long jump
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        fieldOffset = start + relative;
      }
      // write contents of ValueString
      if (bigString) {
        // Reusing the existing id keeps the 8 record bytes unchanged; only the stored string is
        // rewritten.
        if (wasBigString != 0) {
          // update exist big string
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else {
          // no big string. create it.
          long stringId = packBigString(getSession(), getOwnerId(), value);
          // The new id is written into an array fetched after packBigString has run.
          setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
        }
      }
      else { // no big string needed
        if (wasBigString != 0) { // but previously was one
          // The old big string is freed before its id bytes are overwritten by the inline value.
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldOffset, value);
      }
    }
  }

  void setValueString(String value) {
    // The authority check precedes every change to the record.
    checkWriteAuthority();
    setValueStringPrivate(value);
  }

  @SuppressWarnings("unused")
  private void setValueStringUnprotected(String value) {
    setValueStringPrivate(value);
  }

  @SuppressWarnings("boxing")
  @Override
  protected void deleteAnyBigStrings() {
    // Walks the record with the same field rules as the getters and frees the key's and, when
    // present, the value's separately stored big strings; inline strings need no extra work.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fieldStart = start + 1;
    // next OID
    if ((data[start] & 0x40) == 0) {
      fieldStart += packedLongLen(data, fieldStart);
    }
    int stringstart = fieldStart;
    assert fieldStart < end;
    // stringlength is the key's stored length, 8 when the key is a big-string id.
    int stringlength = unpackInt(data, fieldStart);
    stringstart += packedIntLen(stringlength);
    assert stringstart <= end;
    if (data[stringstart] == 0 && stringlength > 0) {
      // verify.
      assert stringlength == 8 : stringlength;
      long stringId = getBigStringId(data, stringstart);
      deleteBigString(getSession(), getOwnerId(), stringId);
    }
    // The walk restarts from the key prefix position and skips prefix plus key to reach the value.
    fieldStart += packedIntLen(data, fieldStart) + unpackInt(data, fieldStart);
    // With 0x20 set there are no value bytes, so only the key could hold a big string.
    if ((data[start] & 0x20) == 0) {
      int valueStart = fieldStart;
      int valueLength = end - valueStart;
      assert valueStart <= end;
      if (data[valueStart] == 0 && valueLength > 0) {
        // verify.
        assert valueLength == 8 : valueLength;
        long stringId = getBigStringId(data, valueStart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
  }

  @Override
  public MetadataEntry cloneObjectTo(@SuppressWarnings("hiding") Session session) {
    // The page is flushed first so that the page fetched by id in the other session matches this
    // one; the clone keeps the same slot because the record sits at the same place.
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new MetadataEntry(clonePage, getSlot());
  }

  @SuppressWarnings("boxing")
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
      throws IOException {
    // get a byte[] and fixed offset version of this object
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // forwarding address
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid(); // long jump
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }

    // flags byte
    int fieldStart = start;
    // The flags byte is written as stored, so deserializeFields knows from it whether a link and a
    // value follow.
    int flagByte = data[fieldStart];
    serializer.writeByte((byte) flagByte);
    ++fieldStart; // skip flags byte

    if ((data[start] & 0x40) == 0) {
      // next entry is serialized before the string fields
      long packedDiff = unpackLong(data, fieldStart);
      fieldStart += packedLongLen(packedDiff);
      long diff = getRelDiff(packedDiff);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      MetadataEntry nextEntry = MetadataEntry.newMetadataEntry(idpage, idslot);
      // The continuation is pushed before the next entry's step, so the step ends up above it on
      // the stack.
      stack = (new SerializerContinuationNext(slotpage, start, end, fieldStart, stack));
      stack = (new ObjectSerializeStep(nextEntry, stack));
    }
    else {
      // With no link, only the key and value continuation is pushed.
      stack = (new SerializerContinuationNext(slotpage, start, end, fieldStart, stack));
    }
    return stack;
  }

  /**
   * Resumes at the saved field position fs on the stored page and writes the key and then the
   * optional value as the stream's string fields.
   */
  private class SerializerContinuationNext extends FieldSerializerContinuation {
    SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
      // The array is read again when the step runs, because this continuation runs later than
      // serializeFields.
      byte[] data = slotpage.getDataReadOnly();
      assert fs < end;
      int keyLength = unpackInt(data, fs);
      fs += packedIntLen(keyLength);
      assert fs <= end;
      // A big key hands its id to serializeBigString, whose output has to read back through
      // deserializer.readString in DeserializerContinuationNext.
      if (data[fs] == 0 && keyLength > 0) {
        // long string
        assert keyLength == 8;
        long stringId = getBigStringId(data, fs);
        serializeBigString(serializer, MetadataEntryStore.this.getSession(), stringId);
      }
      else {
        // write key
        serializer.writeUtf8Bytes(data, fs, keyLength);
      }
      fs += keyLength;
      // The value is written only when 0x20 is clear, and its length is the rest of the record,
      // matching the getter.
      if ((data[start] & 0x20) == 0) {
        int valueLength = end - fs;
        assert fs <= end;
        if (data[fs] == 0 && valueLength > 0) {
          // long string
          assert valueLength == 8;
          long stringId = getBigStringId(data, fs);
          serializeBigString(serializer, MetadataEntryStore.this.getSession(), stringId);
        }
        else {
          // write value
          serializer.writeUtf8Bytes(data, fs, valueLength);
        }
        fs += valueLength;
      }
      // Post-processing runs only after both strings have been written.
      MetadataEntryStore.this.serializePostProcess(serializer);
      return stack;
    }
  }

  @SuppressWarnings("boxing")
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
      throws IOException {
    // read flags
    final int numflags = 1;
    // The flags come first in the stream because they decide which fields follow.
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; ++i) {
      flags[i] = deserializer.readByte();
    }

    // Calculate size and allocate space
    Session session = deserializer.getSession();
    // The record starts small: one flags byte, one byte for the link if there is one, and one byte
    // for the key length prefix, so 3 bytes for a linked entry and 2 otherwise; the setters grow
    // it later.
    int len = 1;
    if ((flags[0] & 0x40) == 0) {
      ++len;
    }
    ++len;
    // The new record is placed relative to the object the deserializer is currently filling.
    StoredObject owner = deserializer.currentOwner();
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    // write value of flags
    for (int i = 0; i < numflags; ++i) {
      data[start + i] = flags[i];
    }

    // Binds this object to the new record so the setters run by the continuation write into it.
    setPageAndSlot(page, slot);


    if ((flags[0] & 0x40) == 0) {
      // A type byte follows the flags only when the flags say a link exists.
      int type = deserializer.readByte();

      // A type of -128 gives the continuation no entry, so setNext is not called and the link
      // bytes are left as allocated.
      if (type == -128) {
        stack = new DeserializerContinuationNext(null, flags, stack);
      }
      else {

        // The next entry is created without a page. The pushed ObjectDeserializeStep runs
        // first and gives it a place, so setNext can compute a diff to it.
        MetadataEntry value = MetadataEntry.newMetadataEntry(null, 0, type);
        stack = new DeserializerContinuationNext(value, flags, stack);

        stack = new ObjectDeserializeStep(value, stack);
      }
    }
    else {
      // Without a link the continuation only has to read key and value.
      stack = (new DeserializerContinuationNext(null, flags, stack));
    }
    return stack;
  }

  /**
   * Fills in the freshly allocated record from the stream after any next entry has been placed.
   */
  private class DeserializerContinuationNext extends DeserializeStep {
    private final MetadataEntry value;
    private final byte[] flags;

    DeserializerContinuationNext(MetadataEntry value, byte[] flags, DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
      // The link is set first, then key, then value, because each field's offset depends on the
      // sizes of the fields before it; setting the key before the link would put the key where the
      // link belongs.
      if (this.value != null) {
        MetadataEntryStore.this.setNextUnprotected(this.value);
      }
      // Strings are read in the order serializeStep wrote them.
      String keyString = deserializer.readString();
      MetadataEntryStore.this.setKeyStringUnprotected(keyString);
      // The value is read only when the flags say one was written, matching the serializer.
      if ((this.flags[0] & 0x20) == 0) {
        String valueString = deserializer.readString();
        MetadataEntryStore.this.setValueStringUnprotected(valueString);
      }
      // Post-processing follows once every field has been written back.
      MetadataEntryStore.this.deserializePostProcess(deserializer);
      return stack;
    }
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    // The next entry is taken through the unprotected getter, so collecting references needs no
    // read authority; the result is null when the entry has no link.
    MetadataEntry object = getNextUnprotected();
    addReference(seen, objectsToProcess, object);
    // Adds the references the base class gathers besides the next entry.
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
