/*
 * Reads and rewrites one index record's attributes in place inside a single page slot. Each
 * accessor resolves the slot on every call, following a forward reference when the first byte is
 * -128 or -127, then walks from the flag bytes to its own field, so no offsets are cached between
 * calls. Setters change a field's byte count through shrinkObject or enlarge, and they resolve the
 * slot again when enlarge returns true. serializeFields and deserializeFields move the record
 * through a stream, splitting the work at each object reference into continuation steps pushed on
 * a stack, and the fields must be set in layout order because each setter walks the fields before
 * it.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.ShortMapEntry;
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
 * Each ExternalIndexStore object keeps all of its fields packed into one slot of a page. Every
 * accessor finds the slot, follows a forward reference if there is one, and then walks the fields
 * in a fixed order. That order is: two flag bytes, the packed keytype, the length-prefixed
 * nameOnPlugin, dummy1 and dummy2, the optional key type list head, the containing index, the
 * optional permissions entry, four optional longs, and finally the version string, which runs to
 * the end of the slot. Changing the size, order or presence rule of any field means changing every
 * walker, createExternalIndex, serializeFields and deserializeFields together.
 */
abstract class ExternalIndexStore extends IndexBase {
    /**
     * Only hands the page and slot to IndexBase. The slot's bytes are read later, when an accessor
     * runs, and every accessor reads them again from the page.
     */
    ExternalIndexStore(Page page, int slot) {
      super(page, slot);
    }

      /**
       * Wraps an existing page slot. Nothing is read or written.
       */
      public static ExternalIndex newExternalIndex(Page page, int slot)
          {
          return new ExternalIndex(page, slot);
        }

      /**
       * Builds the wrapper from page and slot in the same way as the two-argument form, so the
       * result depends on those two arguments alone.
       */
      public static ExternalIndex newExternalIndex(Page page, int slot, int type)
          {
          return new ExternalIndex(page, slot);
        }
    
    /**
     * Builds a new record in slot 0 of a free page, then returns a wrapper for it. Zero for
     * BlackLists, IndexInfoRecord, CompressionMapping or ConfigDoc means the field is absent and
     * takes no bytes. The key type list head and the permissions entry always start absent.
     * Strings whose packed length exceeds a fifth of the page size are stored outside the slot
     * under an 8-byte id.
     */
    public static ExternalIndex createExternalIndex(SegmentBase segment, boolean temporary,
int Type, int Keytype, String NameOnPlugin, long IndexInfoRecord, long BlackLists, long CompressionMapping, long ConfigDoc, String Version)
                {
          // The session supplies both the page size used for the big-string limit and the free
          // page that receives the finished record.
          Session session = segment.getSession();
          // The two flag bytes come first, so every field offset starts at 2.
          int len = 2;
          // Offsets are collected relative to the object start while len grows, so the total size
          // is known before any page is taken. For example, a keytype that packs to one byte puts
          // the name's length prefix at offset 3.
          int offsetKeytype = len;
          len += packedIntLen(Keytype);
          int offsetNameOnPlugin = len;
          int lengthNameOnPlugin = 0;
          int offsetlengthNameOnPlugin = 0;
          boolean bigNameOnPlugin = false;
          offsetlengthNameOnPlugin = len;
          // encodedLength gives the byte count that Page.writeString will use for the name, which
          // is what the slot must hold for inline text. The value is tested against the page-size
          // limit before it becomes the recorded length.
          lengthNameOnPlugin = Page.encodedLength(NameOnPlugin);
          // Integer division sets the limit. With an 8192-byte page the limit is 1638, so a name
          // that packs to 2000 bytes is stored elsewhere, and the slot keeps only its 8-byte id.
          if (lengthNameOnPlugin > session.getPageSize()/5) {
            bigNameOnPlugin = true;
            // The length prefix then records 8. Readers treat a leading zero byte under a nonzero
            // length as a big-string id rather than inline text.
            lengthNameOnPlugin = 8;
          }
          // The prefix size depends on the recorded length, so it is computed after the big-string
          // decision.
          len += packedIntLen(lengthNameOnPlugin);
          // From here offsetNameOnPlugin points past the prefix at the first body byte, which is
          // where writeString or setBigStringId later puts the name.
          offsetNameOnPlugin = len;
          len += lengthNameOnPlugin;
          // Dummy1 and dummy2 get one byte each, for their length prefixes only. This method
          // writes nothing into those bytes.
          int offsetDummy1 = len;
          len += 1;
          int offsetDummy2 = len;
          len += 1;
          int offsetKeyTypeListHead = 0;
          int offsetContainingIndex = 0;
          // The head and the containing index share an offset because the head starts absent (0x40
          // is set below) and so occupies no bytes. Only the containing index gets its one byte.
          offsetKeyTypeListHead = len;
          offsetContainingIndex = len;
          len += 1;
          int offsetPermissionsInternal = 0;
          int offsetBlackLists = 0;
          // The permissions entry starts absent (0x80 is set below), so blackLists begins where
          // permissions would have been.
          offsetPermissionsInternal = len;
          offsetBlackLists = len;
          // A zero long adds no bytes. Its flag bit is set further down instead, and its getter
          // reads the flag back as 0.
          if (BlackLists != 0L) {
            len += packedLongLen(BlackLists);
          }
          // Each long's offset is taken before its own size is added, so an absent long shares its
          // offset with the field after it. For example, with BlackLists 0 and IndexInfoRecord
          // nonzero, offsetBlackLists and offsetIndexInfoRecord are the same position, and only
          // IndexInfoRecord is written there.
          int offsetIndexInfoRecord = 0;
          offsetIndexInfoRecord = len;
          if (IndexInfoRecord != 0L) {
            len += packedLongLen(IndexInfoRecord);
          }
          int offsetCompressionMapping = 0;
          offsetCompressionMapping = len;
          if (CompressionMapping != 0L) {
            len += packedLongLen(CompressionMapping);
          }
          int offsetConfigDoc = 0;
          offsetConfigDoc = len;
          if (ConfigDoc != 0L) {
            len += packedLongLen(ConfigDoc);
          }
          int offsetVersion = 0;
          int lengthVersion = 0;
          boolean bigVersion = false;
          // The version offset is wherever the last present long ends. With all four longs 0 it
          // lands directly after the containing index byte. As a worked size, a one-byte keytype,
          // a three-byte name with a one-byte prefix, zero longs and a five-byte version give len
          // = 2 + 1 + 1 + 3 + 1 + 1 + 1 + 5 = 15.
          offsetVersion = len;
          lengthVersion = Page.encodedLength(Version);
          if (lengthVersion > session.getPageSize()/5) {
            bigVersion = true;
            lengthVersion = 8;
          }
          // Version has no length prefix because readers take its length from the slot end. It
          // must stay the last field.
          len += lengthVersion;
          int pagetype;
          // Temporary objects get page type 1 and all others get page type 3.
          if (temporary) pagetype = 1;
          else pagetype = 3;
          // The page is requested only after len is final, because initializeOwnerPage sizes slot
          // 0 from len on the very next step.
          Page page = session.getFreePage(segment, pagetype);
          int slot = 0;
          int start;
          int offset;
          // initializeOwnerPage returns the page's buffer with slot 0 holding len bytes. The slot
          // table in that buffer gives the record's start position, which the next two lines read.
          byte[] data = initializeOwnerPage(page, len, 10);
          // getOffset locates slot 0's entry in the slot table, and the two bytes stored there
          // give the position where the record begins within data.
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          // Masking to seven bits keeps this byte in 0..127, so it can never match the -128 or
          // -127 forward-reference markers.
          data[start] = 0;
          // Type fills the low seven bits of flag byte 0. A Type of 130, for example, is stored as
          // 130 & 127 = 2, so bit 7 is not part of the stored type.
          data[start] |= (Type & 127) << 0;
          // The second flag byte starts at 3. The presence bits below are OR-ed onto it.
          data[start+1] = 3;
          // Offsets computed above are relative to the object start, so each one is added to start
          // before it is used.
          packInt(data, start + offsetKeytype, Keytype);
          // The prefix goes in before the body and records either the real encoded length or 8 for
          // a big string. Readers skip this field by that recorded length, so the prefix must
          // match the number of body bytes that follow.
          packInt(data, start + offsetlengthNameOnPlugin, lengthNameOnPlugin);
          if (bigNameOnPlugin) {
            // The page id is used as the owner id under which the out-of-line string is stored.
            long ownerId = page.getPageId();
            long stringId = packBigString(session, ownerId, NameOnPlugin);
            // The read-write buffer is taken again after packBigString, and the id is written into
            // that buffer.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetNameOnPlugin, stringId);
          }
          else Page.writeString(data, start + offsetNameOnPlugin , NameOnPlugin);
          // 0x40 and 0x80 record that the key type list head and the permissions entry are absent.
          data[start+1] |= 0x40;
          data[start+1] |= 0x80;
          // Each nonzero long is written at its precomputed offset. A zero long sets its absence
          // bit instead, which matches the lengths added earlier.
          if (BlackLists != 0L) {
            // packLong writes the variable-length form whose size was added to len earlier, so the
            // bytes exactly fill the space between offsetBlackLists and offsetIndexInfoRecord.
            packLong(data, start + offsetBlackLists, BlackLists);
          } else {
            data[start+1] |= 0x20;
          }
          if (IndexInfoRecord != 0L) {
            packLong(data, start + offsetIndexInfoRecord, IndexInfoRecord);
          } else {
            data[start+1] |= 0x10;
          }
          if (CompressionMapping != 0L) {
            packLong(data, start + offsetCompressionMapping, CompressionMapping);
          } else {
            data[start+1] |= 0x8;
          }
          if (ConfigDoc != 0L) {
            packLong(data, start + offsetConfigDoc, ConfigDoc);
          } else {
            data[start+1] |= 0x4;
          }
          // This uses the same big-string rule as the name, except that no prefix is written, so
          // exactly 8 bytes hold the id.
          if (bigVersion) {
            long ownerId = page.getPageId();
            long stringId = packBigString(session, ownerId, Version);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetVersion, stringId);
          }
          else Page.writeString(data, start + offsetVersion , Version);
          // The record was built in slot 0, so the returned wrapper points there. No further bytes
          // are written after this point.
          return ExternalIndexStore.newExternalIndex(page, slot);
        }

          /**
           * The keytype sits right after the two flag bytes, so this getter needs no walk past
           * other fields. The page and slot it finally reads may differ from this wrapper's own
           * when the slot holds a forward reference.
           */
          private int getKeytypePrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    // The slot-table entry at offset holds the record's start, and the two bytes
                    // just below it hold its end, so end minus start is the record's byte count.
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    // A slot whose end is not past its start holds no bytes for this object. Error
                    // 104 carries the class name, page and slot so the broken slot can be found.
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    // the slot may hold a forward reference to the real object
                    if (data[start] <= -127) {
                      long refps;
                    // With -128, a packed relative page-and-slot difference follows the marker
                    // byte. With -127, the target comes from getForwardedOid instead. Either way,
                    // all later reads and writes use the target page and slot.
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      // From here on, slotpage, data and slot all describe the target. The start
                      // and end read next come from the target page's own slot table, not from the
                      // forwarding page.
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      // The slot index must stay below the two-byte value stored at page offset
                      // 27.
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // The keytype is packed with variable length, so unpackInt reads as many bytes
                    // as the encoding uses, starting at offset1.
                    int offset1 = start + 2;
                    assert offset1 < end;
                    return unpackInt(data, offset1);
                }

          @Override
          int getKeytype() {
                  // Public and override getters check read authority. The Unprotected variants
                  // skip the check for internal callers such as serialization, deserialization and
                  // addAllReferences.
                  checkReadAuthority();
                  return getKeytypePrivate();
              }
      private int getKeytypeUnprotected() {
                  return getKeytypePrivate();
              }
          /**
           * Rewrites the packed keytype. If the packed size changes, the object is shrunk or
           * enlarged at this field so the later fields move with it.
           */
          private void setKeytypePrivate(int value) {
                    // The read-write buffer is taken from the start, since the keytype bytes are
                    // rewritten in place and may be resized.
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // oldlen is the packed size now stored, and offset1 is the field position.
                    // Both are set in the block below, and offset1 is recomputed if enlarge
                    // returns true.
                    int oldlen = 0;
                    int offset1 = 0;
                    {
                    int offset2 = start + 2;
                    offset1 = offset2;
                    assert offset1 < end;
                    // Measuring the stored bytes keeps the comparison in bytes rather than values.
                    // For example, if the stored value packs to 1 byte and the new one packs to 2,
                    // enlarge inserts 1 byte at offset1 and every later field shifts by one.
                    oldlen = packedIntLen(data, offset1);
                    int len = packedIntLen(value);
                    // Only the enlarge path locates the object again. shrinkObject is treated as
                    // leaving the object where it is, so the offsets from before stay valid after
                    // a shrink.
                    if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                    else if (len > oldlen) {
                    // enlarging may move the object; locate it again
                    if (enlarge(data, slot, offset1, len - oldlen)) {
                    // The field's distance from the object start is kept so the same field can be
                    // found in the moved copy, which may itself be behind a new forward reference.
                    int relative = offset1 - start;
                    // The lookup restarts from this wrapper's own page and slot rather than from
                    // the old target, and it goes through the same forward-reference checks as at
                    // the top of the method.
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    offset1 = start + relative;
                    }
                    }
                    }
                    // By now exactly len bytes are reserved at offset1, so packInt fills the field
                    // without touching the name prefix that follows it.
                    packInt(data, offset1, value);

              }

          private void setKeytype(int value) {
                  // Setters check write authority, while the Unprotected variants used by
                  // deserializeFields do not.
                  checkWriteAuthority();
                  setKeytypePrivate(value);
              }
      private void setKeytypeUnprotected(int value) {
                  setKeytypePrivate(value);
              }
          /**
           * Skips the keytype, then reads the length-prefixed name. A leading zero byte under a
           * nonzero length is read as an 8-byte big-string id.
           */
          private String getNameOnPluginPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // The name begins after the two flag bytes and the packed keytype, so offset1
                    // starts at start + 2 and then skips the keytype's encoded length.
                    int offset1 = start + 2;
                    {
                    offset1 += packedIntLen(data, offset1);
                    assert offset1 < end;
                    // stringlength is the recorded length, which is 8 for a big string, and
                    // offset1 then moves past the prefix to the first body byte.
                    int stringlength = unpackInt(data, offset1);
                    offset1 += packedIntLen(stringlength);
                    int stringend = offset1 + stringlength;
                    assert offset1 <= end;
                    assert stringend <= end;
                    // When the name is empty, data[offset1] is already the first byte of dummy1,
                    // so the stringend > offset1 test keeps that byte from choosing the big-string
                    // path. An empty name then decodes inline as zero bytes.
                    if (data[offset1] == 0 && stringend > offset1) {
                      assert stringend - offset1 == 8;
                      long stringId = getBigStringId(data, offset1);
                      // The id is resolved through the session, so the returned text comes from
                      // out-of-line storage rather than from the slot.
                      return unpackBigString(getSession(), stringId);
                    }
                    // Inline text is decoded from the slot bytes between offset1 and stringend,
                    // with no copy kept by this wrapper.
                    return Page.decodeString(data, offset1, stringend);
                    }
                }
                /**
                Returns the nameOnPlugin attribute.
              * @return String
                */
                public String getNameOnPlugin() {
                  checkReadAuthority();
                  return getNameOnPluginPrivate();
                }
                private String getNameOnPluginUnprotected() {
                  return getNameOnPluginPrivate();
                }
          /**
           * Replaces nameOnPlugin. It resizes the field to the new prefix plus body and then
           * writes it. An out-of-line string already there is reused when the new value is also
           * big, and deleted when the new value fits inline.
           */
          private void setNameOnPluginPrivate(String value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // wasBigString stays 0 when the current value is inline. A nonzero id is what
                    // selects the repack or delete steps further down.
                    int oldlen = 0;
                    int offset1 = 0;
                    long wasBigString = 0L;
                    {
                    int offset2 = start + 2;
                    // Only the keytype comes before the name, so a single skip reaches the name's
                    // prefix.
                    offset2 += packedIntLen(data, offset2);
                    offset1 = offset2;
                    assert offset1 < end;
                    int stringlength = unpackInt(data, offset1);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = offset1 + stringlengthlength;
                    // oldlen counts the prefix plus the body. For an inline name of 5 bytes with a
                    // one-byte prefix it is 6, and for a big name with a one-byte prefix it is 9.
                    oldlen = stringlengthlength + stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;
                    // The old big-string id is captured before anything is overwritten, so its
                    // storage can be reused or deleted below.
                    if (data[stringstart] == 0 && stringlength > 0) {
                      assert stringlength == 8 : stringlength;
                      wasBigString = getBigStringId(data, stringstart);
                    }
                    }
                    {
                    int len = Page.encodedLength(value);
                    boolean bigString = false;
                    // The same fifth-of-page rule as at creation applies. With an 8192-byte page,
                    // a value that packs to 2000 bytes becomes an 8-byte id.
                    if (len > getPageSize()/5) {
                      bigString = true;
                      len = 8;
                    }
                    // newLength is what the prefix will record, so readers can skip this field by
                    // its recorded length without decoding the text.
                    int newLength = len;
                    int newLengthLength = packedIntLen(newLength);
                    len += newLengthLength;
                    // Both oldlen and len include the prefix. For example, with a one-byte prefix
                    // on both sides, going from a body of 10 bytes to a body of 20 bytes enlarges
                    // the field by 10.
                    if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                    else if (len > oldlen) {
                    // When enlarge returns false, offset1 is used unchanged. Only a true result
                    // leads to the slot being resolved again and offset1 being rebuilt from the
                    // saved distance.
                    if (enlarge(data, slot, offset1, len - oldlen)) {
                    int relative = offset1 - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    offset1 = start + relative;
                    }
                    }
                    // The prefix is written first at the field start. offset2 then moves to the
                    // body, where either the id or the inline text goes.
                    int offset2 = offset1;
                    packInt(data, offset2, newLength);
                    offset2 += newLengthLength;
                    offset1 = offset2;
                    if (bigString) {
                      // The existing id is repacked in place. The slot already holds that id under
                      // a prefix of 8, so its bytes stay as they are.
                      if (wasBigString != 0) {
                        repackBigString(getSession(), getOwnerId(), wasBigString, value);
                      }
                      else {
                        // A new big string is written, and its id goes straight into the page's
                        // current read-write buffer.
                        long stringId = packBigString(getSession(), getOwnerId(), value);
                        setBigStringId(slotpage.getDataReadWrite(), offset2, stringId);
                      }
                    }
                    else {
                      // Going from big to inline deletes the stored string before the inline bytes
                      // overwrite its id. The buffer is then taken again before writing.
                      if (wasBigString != 0) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        data = slotpage.getDataReadWrite();
                      }
                      // writeString fills the newLength bytes after the prefix, which is the space
                      // left by the resize above.
                      Page.writeString(data, offset1, value);
                    }
                    }

              }
                /**
                Sets the nameOnPlugin attribute.
                @param value of type String
                */
                private void setNameOnPlugin(String value) {
                  checkWriteAuthority();
                  setNameOnPluginPrivate(value);
                }
                private void setNameOnPluginUnprotected(String value) {
                  setNameOnPluginPrivate(value);
                }
          /**
           * Same as getNameOnPluginPrivate, one field further: the keytype and the name are
           * skipped first.
           */
          private String getDummy1Private() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    int offset1 = start + 2;
                    {
                    offset1 += packedIntLen(data, offset1);
                    // A prefixed string is skipped by adding the prefix size and the recorded
                    // length. For big strings the recorded length is 8, which covers the id.
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    // The same empty-value guard as for the name applies here, so a recorded
                    // length of 0 does not lead to a big-string lookup.
                    assert offset1 < end;
                    int stringlength = unpackInt(data, offset1);
                    offset1 += packedIntLen(stringlength);
                    int stringend = offset1 + stringlength;
                    assert offset1 <= end;
                    assert stringend <= end;
                    if (data[offset1] == 0 && stringend > offset1) {
                      assert stringend - offset1 == 8;
                      long stringId = getBigStringId(data, offset1);
                      return unpackBigString(getSession(), stringId);
                    }
                    return Page.decodeString(data, offset1, stringend);
                    }
                }

          private String getDummy1() {
                  checkReadAuthority();
                  return getDummy1Private();
              }
      private String getDummy1Unprotected() {
                  return getDummy1Private();
              }
          /**
           * Same rules as setNameOnPluginPrivate for the field after the name.
           */
          private void setDummy1Private(String value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    long wasBigString = 0L;
                    {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    // Skipping the name uses its recorded length, which is 8 for a big name, so
                    // this walk works whether the name is inline or out of line.
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset1 = offset2;
                    assert offset1 < end;
                    int stringlength = unpackInt(data, offset1);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = offset1 + stringlengthlength;
                    oldlen = stringlengthlength + stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;
                    // The old id is read before the resize, because shrinkObject and enlarge both
                    // shift the bytes at offset1, which include the old id.
                    if (data[stringstart] == 0 && stringlength > 0) {
                      assert stringlength == 8 : stringlength;
                      wasBigString = getBigStringId(data, stringstart);
                    }
                    }
                    {
                    int len = Page.encodedLength(value);
                    boolean bigString = false;
                    if (len > getPageSize()/5) {
                      bigString = true;
                      len = 8;
                    }
                    int newLength = len;
                    int newLengthLength = packedIntLen(newLength);
                    len += newLengthLength;
                    // For example, if an empty dummy1 with a one-byte prefix has oldlen 1 and a
                    // new value packs to 3 bytes with a one-byte prefix, len is 4, so enlarge
                    // inserts 3 bytes.
                    if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                    else if (len > oldlen) {
                    if (enlarge(data, slot, offset1, len - oldlen)) {
                    int relative = offset1 - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    offset1 = start + relative;
                    }
                    }
                    int offset2 = offset1;
                    packInt(data, offset2, newLength);
                    offset2 += newLengthLength;
                    offset1 = offset2;
                    // The same three outcomes as for the name apply: an existing id is repacked, a
                    // new id is stored, or the old string is deleted before inline text is
                    // written.
                    if (bigString) {
                      if (wasBigString != 0) {
                        repackBigString(getSession(), getOwnerId(), wasBigString, value);
                      }
                      else {
                        long stringId = packBigString(getSession(), getOwnerId(), value);
                        setBigStringId(slotpage.getDataReadWrite(), offset2, stringId);
                      }
                    }
                    else {
                      if (wasBigString != 0) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        data = slotpage.getDataReadWrite();
                      }
                      Page.writeString(data, offset1, value);
                    }
                    }

              }

          private void setDummy1(String value) {
                  checkWriteAuthority();
                  setDummy1Private(value);
              }
      private void setDummy1Unprotected(String value) {
                  setDummy1Private(value);
              }
          /**
           * Same as getDummy1Private, with dummy1 skipped as well.
           */
          private String getDummy2Private() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    int offset1 = start + 2;
                    {
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    // Three skips reach dummy2. They pass the keytype, then the name and dummy1,
                    // each by prefix size plus recorded length.
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    assert offset1 < end;
                    int stringlength = unpackInt(data, offset1);
                    offset1 += packedIntLen(stringlength);
                    int stringend = offset1 + stringlength;
                    assert offset1 <= end;
                    assert stringend <= end;
                    // An empty dummy2 is followed directly by the head or the containing index, so
                    // the length test keeps that next byte from being taken as a big-string
                    // marker.
                    if (data[offset1] == 0 && stringend > offset1) {
                      assert stringend - offset1 == 8;
                      long stringId = getBigStringId(data, offset1);
                      return unpackBigString(getSession(), stringId);
                    }
                    return Page.decodeString(data, offset1, stringend);
                    }
                }

          private String getDummy2() {
                  checkReadAuthority();
                  return getDummy2Private();
              }
      private String getDummy2Unprotected() {
                  return getDummy2Private();
              }
          /**
           * Same rules as setNameOnPluginPrivate for the field after dummy1.
           */
          private void setDummy2Private(String value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    long wasBigString = 0L;
                    {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    // Two prefixed strings are skipped after the keytype, so offset2 ends at
                    // dummy2's own prefix.
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset1 = offset2;
                    assert offset1 < end;
                    int stringlength = unpackInt(data, offset1);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = offset1 + stringlengthlength;
                    oldlen = stringlengthlength + stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;
                    // A big dummy2 holds exactly 8 id bytes after its prefix. The assert checks
                    // that the recorded length agrees before the id is read.
                    if (data[stringstart] == 0 && stringlength > 0) {
                      assert stringlength == 8 : stringlength;
                      wasBigString = getBigStringId(data, stringstart);
                    }
                    }
                    {
                    int len = Page.encodedLength(value);
                    boolean bigString = false;
                    if (len > getPageSize()/5) {
                      bigString = true;
                      len = 8;
                    }
                    int newLength = len;
                    int newLengthLength = packedIntLen(newLength);
                    len += newLengthLength;
                    // Any size change here shifts the head, the containing index and everything
                    // after them. This is why the later getters recompute their offsets on each
                    // call.
                    if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                    else if (len > oldlen) {
                    if (enlarge(data, slot, offset1, len - oldlen)) {
                    int relative = offset1 - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    offset1 = start + relative;
                    }
                    }
                    int offset2 = offset1;
                    packInt(data, offset2, newLength);
                    offset2 += newLengthLength;
                    offset1 = offset2;
                    if (bigString) {
                      if (wasBigString != 0) {
                        repackBigString(getSession(), getOwnerId(), wasBigString, value);
                      }
                      else {
                        long stringId = packBigString(getSession(), getOwnerId(), value);
                        setBigStringId(slotpage.getDataReadWrite(), offset2, stringId);
                      }
                    }
                    else {
                      if (wasBigString != 0) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        data = slotpage.getDataReadWrite();
                      }
                      Page.writeString(data, offset1, value);
                    }
                    }

              }

          private void setDummy2(String value) {
                  checkWriteAuthority();
                  setDummy2Private(value);
              }
      private void setDummy2Unprotected(String value) {
                  setDummy2Private(value);
              }
          /**
           * Returns null when 0x40 marks the head absent. Otherwise the stored value is a packed
           * difference from this object's page-and-slot to the target.
           */
          private BtreeKeyTypeListNode getKeyTypeListHeadPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // The bit is tested on the resolved record's second flag byte, not on the
                    // forwarding slot, since data and start now describe the target.
                    if (!((data[start+1] & 0x40) == 0)) return null;
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    // Four skips pass the keytype and the three prefixed strings, so the head
                    // starts where dummy2 ends.
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    assert offset1 < end;
                    // Nothing after the head is read here, so its packed size is not needed, and
                    // only its value is decoded.
                    long d = unpackLong(data, offset1);
                    long diff = getRelDiff(d);
                    // The stored difference is relative, so the target is found from this object's
                    // own page-and-slot. getRelDiff undoes the getAbsDiff encoding used by the
                    // setter.
                    long id = getPageAndSlot() + diff;
                    // getPageFromPS and getSlotFromPS split the combined page-and-slot value back
                    // into the target node's page and slot.
                    Page idpage = getPageFromPS(id);
                    int idslot = getSlotFromPS(id);
                    return BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
                }
      @Override
         BtreeKeyTypeListNode getKeyTypeListHead() {
                    checkReadAuthority();
                    return getKeyTypeListHeadPrivate();
              }
      private BtreeKeyTypeListNode getKeyTypeListHeadUnprotected() {
                  return getKeyTypeListHeadPrivate();
              }
          /**
           * Writes, replaces or removes the key type list head. Null sets 0x40 and removes the
           * bytes. Any other value stores a relative difference, resized in place.
           */
          private void setKeyTypeListHeadPrivate(BtreeKeyTypeListNode value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // oldlen 0 and offset1 0 act as the marker for no stored bytes. The code below
                    // relies on these values instead of rereading the bit, which this method may
                    // already have cleared.
                    int oldlen = 0;
                    int offset1 = 0;
                    // If the bit says absent, the bit is cleared and offset1 and oldlen stay 0,
                    // which means no bytes exist yet. Otherwise the current packed length is
                    // measured so the field can be resized in place.
                    if ((data[start + 1] & 0x40) != 0){
                    data[start+1] &= ~0x40;
                    }
                    else {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset1 = offset2;
                    assert offset1 < end;
                    // packedLongLen on the stored bytes gives the head's current size, for example
                    // 2 when the stored difference packs to 2 bytes.
                    oldlen = packedLongLen(data, offset1);
                    }
                    // If the field was already absent and null is written again, the bit is
                    // cleared and then set, and nothing is removed because oldlen is 0.
                    if (value == null) {
                      data[start+1] |= 0x40;
                      if (oldlen != 0) shrinkObject(data, slot, offset1, oldlen);
                    } else {
                      // The difference is measured from this wrapper's own page-and-slot, not from
                      // a forwarded target. The getter adds the decoded difference to the same
                      // base.
                      long diff = value.getPageAndSlot() - getPageAndSlot();
                      // A zero difference would mean the object points at its own slot. The assert
                      // keeps that from being stored.
                      assert diff != 0L : diff;
                      // getAbsDiff turns the difference into the stored form, and the packed size
                      // of that form decides how many bytes the field needs.
                      long d = getAbsDiff(diff);
                      // offset1 is still 0 only when the field was absent. The insert position is
                      // computed now, and the walk depends only on the fields before this one.
                      if (offset1 == 0) {
                      int offset2 = start + 2;
                      offset2 += packedIntLen(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset1 = offset2;
                      }
                      int len = packedLongLen(d);
                      if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                      else if (len > oldlen) {
                      // When the field was absent, oldlen is 0, so the full packed length is
                      // inserted. For example, a difference that packs to 3 bytes enlarges the
                      // object by 3.
                      if (enlarge(data, slot, offset1, len - oldlen)) {
                      int relative = offset1 - start;
                      slotpage = getPage();
                      data = slotpage.getDataReadWrite();
                      slot = getSlot();
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                      if (data[start] <= -127) {
                        long refps;
                    if (data[start] == -128) {
                          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                      }
                      offset1 = start + relative;
                      }
                    }
                      // packLong writes d into the len bytes now reserved at offset1. The
                      // containing index after it was already shifted by the resize.
                      packLong(data, offset1, d);
                    }

              }

          void setKeyTypeListHead(BtreeKeyTypeListNode value) {
                  checkWriteAuthority();
                  setKeyTypeListHeadPrivate(value);
              }
      private void setKeyTypeListHeadUnprotected(BtreeKeyTypeListNode value) {
                  setKeyTypeListHeadPrivate(value);
              }
          /**
           * The containing index is always present in the slot. A stored 0 means null, in place of
           * an absence bit. The head is skipped only when it is present.
           */
          private MinetraIndexBase getContainingIndexPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    // The head has bytes only when 0x40 is clear, so it is skipped conditionally,
                    // while the keytype and the three strings are walked unconditionally.
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    assert offset1 < end;
                    long d = unpackLong(data, offset1);
                    // The zero test comes before any decoding, so a null reference returns without
                    // a page lookup.
                    if (d == 0L) return null;
                    long diff = getRelDiff(d);
                    long id = getPageAndSlot() + diff;
                    Page idpage = getPageFromPS(id);
                    int idslot = getSlotFromPS(id);
                    return MinetraIndexBase.newMinetraIndexBase(idpage, idslot);
                }
                /**
                Returns the containingIndex attribute.
              * @return MinetraIndexBase
                */
                public MinetraIndexBase getContainingIndex() {
                  checkReadAuthority();
                  return getContainingIndexPrivate();
                }
                private MinetraIndexBase getContainingIndexUnprotected() {
                  return getContainingIndexPrivate();
                }
          /**
           * Stores 0 for null and a relative difference otherwise. Because 0 means null, a
           * difference of 0 must never be stored, and the assert checks this.
           */
          private void setContainingIndexPrivate(MinetraIndexBase value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset1 = offset2;
                    assert offset1 < end;
                    // The field is present in every layout this code builds, so unlike the head it
                    // needs no separate insert-position walk, and oldlen is read from the bytes
                    // already there.
                    oldlen = packedLongLen(data, offset1);
                    long d;
                    // Null stores d = 0 and keeps a packed zero in place rather than removing the
                    // field. The walks in later getters, which skip this field unconditionally,
                    // stay correct because of this.
                    if (value == null) d = 0L;
                    else {
                      long diff = value.getPageAndSlot() - getPageAndSlot();
                      assert diff != 0L : diff;
                      d = getAbsDiff(diff);
                    }
                    // For example, if a packed 0 takes one byte, going from a difference that
                    // packs to 3 bytes to null shrinks the record by 2.
                    int len = packedLongLen(d);
                    if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                    else if (len > oldlen) {
                    if (enlarge(data, slot, offset1, len - oldlen)) {
                    int relative = offset1 - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    offset1 = start + relative;
                    }
                    }
                    // packLong writes d, whether it is 0 or a difference, into exactly len bytes
                    // at offset1.
                    packLong(data, offset1, d);
                    }
                    }
                /**
                Sets the containingIndex attribute.
                @param value of type MinetraIndexBase
                */
                void setContainingIndex(MinetraIndexBase value) {
                  checkWriteAuthority();
                  setContainingIndexPrivate(value);
                }
                private void setContainingIndexUnprotected(MinetraIndexBase value) {
                  setContainingIndexPrivate(value);
                }
          /**
           * Returns null when 0x80 is set. The walk skips the head only if it is present and
           * always skips the containing index.
           */
          private ShortMapEntry getPermissionsInternalPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // The bit is checked before any walk, so an absent entry costs only the slot
                    // lookup.
                    if (!((data[start+1] & 0x80) == 0)) return null;
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    // The containing index is skipped without a bit test, because it has bytes in
                    // every record.
                    offset1 += packedLongLen(data, offset1);
                    assert offset1 < end;
                    long d = unpackLong(data, offset1);
                    long diff = getRelDiff(d);
                    long id = getPageAndSlot() + diff;
                    Page idpage = getPageFromPS(id);
                    int idslot = getSlotFromPS(id);
                    return ShortMapEntry.of(idpage, idslot);
                }
          private ShortMapEntry getPermissionsInternal() {
                    checkReadAuthority();
                    return getPermissionsInternalPrivate();
              }
      /**
       * This is the base class's hook for reaching permissions without a read-authority check.
       */
      @Override
      protected ShortMapEntry getPermissionsInternalUnprotected() {
                  return getPermissionsInternalPrivate();
              }
          /**
           * Same rules as setKeyTypeListHeadPrivate, using 0x80 and the position after the
           * containing index.
           */
          private void setPermissionsInternalPrivate(ShortMapEntry value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    // Clearing 0x80 marks the entry present. If null is being written, the bit is
                    // set again further down.
                    if ((data[start + 1] & 0x80) != 0){
                    data[start+1] &= ~0x80;
                    }
                    else {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset2 += packedLongLen(data, offset2);
                    offset1 = offset2;
                    assert offset1 < end;
                    oldlen = packedLongLen(data, offset1);
                    }
                    if (value == null) {
                      data[start+1] |= 0x80;
                      // Removing oldlen bytes takes out the whole entry, and the blackLists bytes
                      // move down to offset1.
                      if (oldlen != 0) shrinkObject(data, slot, offset1, oldlen);
                    } else {
                      // The assert rules out storing a zero difference, which would point this
                      // entry at the record's own page-and-slot.
                      long diff = value.getPageAndSlot() - getPageAndSlot();
                      assert diff != 0L : diff;
                      long d = getAbsDiff(diff);
                      if (offset1 == 0) {
                      int offset2 = start + 2;
                      offset2 += packedIntLen(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      // The insert point comes right after the containing index, so a new entry
                      // pushes blackLists and the later longs further along the slot.
                      offset2 += packedLongLen(data, offset2);
                      offset1 = offset2;
                      }
                      int len = packedLongLen(d);
                      if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                      else if (len > oldlen) {
                      if (enlarge(data, slot, offset1, len - oldlen)) {
                      int relative = offset1 - start;
                      slotpage = getPage();
                      data = slotpage.getDataReadWrite();
                      slot = getSlot();
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                      if (data[start] <= -127) {
                        long refps;
                    if (data[start] == -128) {
                          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                      }
                      offset1 = start + relative;
                      }
                    }
                      // The entry's bytes end exactly where blackLists begins, since the resize
                      // reserved len bytes.
                      packLong(data, offset1, d);
                    }

              }
          private void setPermissionsInternal(ShortMapEntry value) {
                    checkWriteAuthority();
                    setPermissionsInternalPrivate(value);
              }
      @Override
      protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
                  setPermissionsInternalPrivate(value);
              }
          /**
           * Returns 0 when 0x20 is set, so 0 is never actually stored in the slot.
           */
          private long getBlackListsPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // With 0x20 set the getter returns 0 without walking. To readers, writing 0
                    // and leaving the field absent are the same.
                    if (!((data[start+1] & 0x20) == 0)) return 0L;
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    offset1 += packedLongLen(data, offset1);
                    // Permissions is the last of the three reference fields. It is skipped only
                    // when present, and then blackLists starts.
                    if ((data[start + 1] & 0x80) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    assert offset1 < end;
                    // unpackLong reads blackLists at the end of the walk, and its packed length is
                    // not needed here.
                    return unpackLong(data, offset1);
                }
                /**
                Returns the blackLists attribute.
              * @return long
                */
                public long getBlackLists() {
                  checkReadAuthority();
                  return getBlackListsPrivate();
                }
                private long getBlackListsUnprotected() {
                  return getBlackListsPrivate();
                }
          /**
           * Writing 0 sets 0x20 and removes the field's bytes. Any other value inserts or resizes
           * the field after permissions. For example, replacing a value that packs to 3 bytes with
           * 0 shrinks the object by 3.
           */
          private void setBlackListsPrivate(long value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    // If the field was absent, clearing 0x20 makes the bit agree with the bytes
                    // about to be inserted. A value of 0 sets the bit again below.
                    if ((data[start + 1] & 0x20) != 0){
                    data[start+1] &= ~0x20;
                    }
                    else {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset2 += packedLongLen(data, offset2);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset1 = offset2;
                    assert offset1 < end;
                    oldlen = packedLongLen(data, offset1);
                    }
                    if (value == 0L) {
                      data[start+1] |= 0x20;
                      // With oldlen 0, as when the field was already absent, nothing is removed,
                      // and only the bit changes.
                      if (oldlen != 0) shrinkObject(data, slot, offset1, oldlen);
                    } else {
                      if (offset1 == 0) {
                      int offset2 = start + 2;
                      offset2 += packedIntLen(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset2 += packedLongLen(data, offset2);
                      if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset1 = offset2;
                      }
                      // For example, turning a value that packs to 2 bytes into one that packs to
                      // 4 enlarges the record by 2. From absent, all 4 bytes are inserted.
                      int len = packedLongLen(value);
                      if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                      else if (len > oldlen) {
                      if (enlarge(data, slot, offset1, len - oldlen)) {
                      int relative = offset1 - start;
                      slotpage = getPage();
                      data = slotpage.getDataReadWrite();
                      slot = getSlot();
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                      if (data[start] <= -127) {
                        long refps;
                    if (data[start] == -128) {
                          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                      }
                      offset1 = start + relative;
                      }
                    }
                      // After the write, indexInfoRecord and the fields after it start right after
                      // these bytes.
                      packLong(data, offset1, value);
                    }

              }
                /**
                Sets the blackLists attribute.
                @param value of type long
                */
                public void setBlackLists(long value) {
                  checkWriteAuthority();
                  setBlackListsPrivate(value);
                }
                private void setBlackListsUnprotected(long value) {
                  setBlackListsPrivate(value);
                }
          /**
           * Returns 0 when 0x10 is set. The walk skips blackLists only if it is present.
           */
          private long getIndexInfoRecordPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // The walk is the blackLists walk plus one more conditional skip, past
                    // blackLists itself.
                    if (!((data[start+1] & 0x10) == 0)) return 0L;
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    offset1 += packedLongLen(data, offset1);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    // BlackLists has bytes only when 0x20 is clear, so the skip depends on that
                    // bit.
                    if ((data[start + 1] & 0x20) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    assert offset1 < end;
                    // The value is read at the end of the walk, and the fields after it are not
                    // examined.
                    return unpackLong(data, offset1);
                }
                /**
                Returns the indexInfoRecord attribute.
              * @return long
                */
                public long getIndexInfoRecord() {
                  checkReadAuthority();
                  return getIndexInfoRecordPrivate();
                }
                private long getIndexInfoRecordUnprotected() {
                  return getIndexInfoRecordPrivate();
                }
          /**
           * Same rules as setBlackListsPrivate, using 0x10 and the position after blackLists.
           */
          private void setIndexInfoRecordPrivate(long value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    // Clearing 0x10 first means the walk below that finds the insert point relies
                    // on the other bits only, and this field's own bit does not affect it.
                    if ((data[start + 1] & 0x10) != 0){
                    data[start+1] &= ~0x10;
                    }
                    else {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset2 += packedLongLen(data, offset2);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset1 = offset2;
                    assert offset1 < end;
                    oldlen = packedLongLen(data, offset1);
                    }
                    if (value == 0L) {
                      data[start+1] |= 0x10;
                      // Setting 0x10 and removing oldlen bytes brings compressionMapping back to
                      // offset1.
                      if (oldlen != 0) shrinkObject(data, slot, offset1, oldlen);
                    } else {
                      if (offset1 == 0) {
                      int offset2 = start + 2;
                      offset2 += packedIntLen(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset2 += packedLongLen(data, offset2);
                      if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset1 = offset2;
                      }
                      // The new size is compared with oldlen as in the other long setters. From
                      // absent, oldlen is 0, so the full packed length is inserted.
                      int len = packedLongLen(value);
                      if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                      else if (len > oldlen) {
                      if (enlarge(data, slot, offset1, len - oldlen)) {
                      int relative = offset1 - start;
                      slotpage = getPage();
                      data = slotpage.getDataReadWrite();
                      slot = getSlot();
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                      if (data[start] <= -127) {
                        long refps;
                    if (data[start] == -128) {
                          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                      }
                      offset1 = start + relative;
                      }
                    }
                      // indexInfoRecord now occupies exactly the reserved bytes, ending where
                      // compressionMapping begins.
                      packLong(data, offset1, value);
                    }

              }
                /**
                Sets the indexInfoRecord attribute.
                @param value of type long
                */
                public void setIndexInfoRecord(long value) {
                  checkWriteAuthority();
                  setIndexInfoRecordPrivate(value);
                }
                private void setIndexInfoRecordUnprotected(long value) {
                  setIndexInfoRecordPrivate(value);
                }
          /**
           * Returns 0 when 0x8 is set.
           */
          private long getCompressionMappingPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // Absent means 0, returned before the walk.
                    if (!((data[start+1] & 0x8) == 0)) return 0L;
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    offset1 += packedLongLen(data, offset1);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    // indexInfoRecord is the last field skipped before compressionMapping, and
                    // only when 0x10 is clear.
                    if ((data[start + 1] & 0x10) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    assert offset1 < end;
                    return unpackLong(data, offset1);
                }
                /**
                Returns the compressionMapping attribute.
              * @return long
                */
                public long getCompressionMapping() {
                  checkReadAuthority();
                  return getCompressionMappingPrivate();
                }
                private long getCompressionMappingUnprotected() {
                  return getCompressionMappingPrivate();
                }
          /**
           * Same rules as setBlackListsPrivate, using 0x8 and the position after indexInfoRecord.
           */
          private void setCompressionMappingPrivate(long value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    // Clearing 0x8 here, before the walk, does not disturb the walk, because the
                    // walk tests only the bits of fields before compressionMapping.
                    if ((data[start + 1] & 0x8) != 0){
                    data[start+1] &= ~0x8;
                    }
                    else {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset2 += packedLongLen(data, offset2);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset1 = offset2;
                    assert offset1 < end;
                    oldlen = packedLongLen(data, offset1);
                    }
                    // A 0 value leaves the field absent. Its bytes, if any, are removed so
                    // configDoc moves to offset1.
                    if (value == 0L) {
                      data[start+1] |= 0x8;
                      if (oldlen != 0) shrinkObject(data, slot, offset1, oldlen);
                    } else {
                      if (offset1 == 0) {
                      int offset2 = start + 2;
                      offset2 += packedIntLen(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset2 += packedLongLen(data, offset2);
                      if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      if ((data[start + 1] & 0x10) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset1 = offset2;
                      }
                      // The packed size of the new value sets the new field length. For example,
                      // if the old value packs to 3 bytes and the new one to 1, shrinkObject
                      // removes 2.
                      int len = packedLongLen(value);
                      if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                      else if (len > oldlen) {
                      if (enlarge(data, slot, offset1, len - oldlen)) {
                      int relative = offset1 - start;
                      slotpage = getPage();
                      data = slotpage.getDataReadWrite();
                      slot = getSlot();
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                      if (data[start] <= -127) {
                        long refps;
                    if (data[start] == -128) {
                          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                      }
                      offset1 = start + relative;
                      }
                    }
                      packLong(data, offset1, value);
                    }

              }
                /**
                Sets the compressionMapping attribute.
                @param value of type long
                */
                public void setCompressionMapping(long value) {
                  checkWriteAuthority();
                  setCompressionMappingPrivate(value);
                }
                private void setCompressionMappingUnprotected(long value) {
                  setCompressionMappingPrivate(value);
                }
          /**
           * Returns 0 when 0x4 is set. This is the last field before the version.
           */
          private long getConfigDocPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // Absent configDoc returns 0 before any walk.
                    if (!((data[start+1] & 0x4) == 0)) return 0L;
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    offset1 += packedLongLen(data, offset1);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    // compressionMapping is skipped only when 0x8 is clear, and then offset1 is at
                    // configDoc.
                    if ((data[start + 1] & 0x8) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    assert offset1 < end;
                    // configDoc is read here, and the version bytes after it are left alone.
                    return unpackLong(data, offset1);
                }
                /**
                Returns the configDoc attribute.
              * @return long
                */
                public long getConfigDoc() {
                  checkReadAuthority();
                  return getConfigDocPrivate();
                }
                private long getConfigDocUnprotected() {
                  return getConfigDocPrivate();
                }
          /**
           * Same rules as setBlackListsPrivate, using 0x4 and the position after
           * compressionMapping.
           */
          private void setConfigDocPrivate(long value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    // Clearing 0x4 marks configDoc present, and the bit is set again if the value
                    // turns out to be 0.
                    if ((data[start + 1] & 0x4) != 0){
                    data[start+1] &= ~0x4;
                    }
                    else {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset2 += packedLongLen(data, offset2);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x8) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset1 = offset2;
                    assert offset1 < end;
                    oldlen = packedLongLen(data, offset1);
                    }
                    // Removing configDoc's bytes moves the version's first byte to offset1, and
                    // the version still runs to the slot end.
                    if (value == 0L) {
                      data[start+1] |= 0x4;
                      if (oldlen != 0) shrinkObject(data, slot, offset1, oldlen);
                    } else {
                      if (offset1 == 0) {
                      int offset2 = start + 2;
                      offset2 += packedIntLen(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                      if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset2 += packedLongLen(data, offset2);
                      if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      if ((data[start + 1] & 0x10) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      if ((data[start + 1] & 0x8) == 0) {
                      offset2 += packedLongLen(data, offset2);
                      }
                      offset1 = offset2;
                      }
                      // For example, if the new value packs to 5 bytes and configDoc was absent,
                      // enlarge inserts 5 bytes before the version.
                      int len = packedLongLen(value);
                      if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                      else if (len > oldlen) {
                      if (enlarge(data, slot, offset1, len - oldlen)) {
                      int relative = offset1 - start;
                      slotpage = getPage();
                      data = slotpage.getDataReadWrite();
                      slot = getSlot();
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                      if (data[start] <= -127) {
                        long refps;
                    if (data[start] == -128) {
                          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                      }
                      offset1 = start + relative;
                      }
                    }
                      // After this write, the version begins right after configDoc's bytes.
                      packLong(data, offset1, value);
                    }

              }
                /**
                Sets the configDoc attribute.
                @param value of type long
                */
                public void setConfigDoc(long value) {
                  checkWriteAuthority();
                  setConfigDocPrivate(value);
                }
                private void setConfigDocUnprotected(long value) {
                  setConfigDocPrivate(value);
                }
          /**
           * Walks past every present field. What remains up to the slot end is the version.
           */
          private String getVersionPrivate() {
                    checkInterrupt();
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // The walk passes every field in layout order, skipping the optional ones only
                    // when their bits say present, and leaves offset1 at the version's start.
                    int offset1 = start + 2;
                    offset1 += packedIntLen(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    offset1 += packedIntLen(data, offset1) + unpackInt(data, offset1);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    offset1 += packedLongLen(data, offset1);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    if ((data[start + 1] & 0x8) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    // configDoc is the last optional field, and after it offset1 is the version's
                    // first byte.
                    if ((data[start + 1] & 0x4) == 0) {
                      offset1 += packedLongLen(data, offset1);
                    }
                    {
                    // the version string runs to the end of the object
                    int stringend = end;
                    assert offset1 <= end;
                    assert stringend <= end;
                    // An empty version leaves offset1 equal to end, so data[offset1] is not part
                    // of the record. The length test keeps that byte from choosing the big-string
                    // path.
                    if (data[offset1] == 0 && stringend > offset1) {
                      assert stringend - offset1 == 8;
                      long stringId = getBigStringId(data, offset1);
                      return unpackBigString(getSession(), stringId);
                    }
                    // Inline version text is decoded from offset1 up to the record end.
                    return Page.decodeString(data, offset1, stringend);
                    }
                }

          public String getVersion() {
                  checkReadAuthority();
                  return getVersionPrivate();
              }
      private String getVersionUnprotected() {
                  return getVersionPrivate();
              }
          /**
           * Replaces the version. With no prefix, the old size is everything from the field start
           * to the slot end, and the new size is the packed length itself, or 8 for a big string.
           */
          private void setVersionPrivate(String value) {
                    Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadWrite();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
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
                    int offset1 = 0;
                    long wasBigString = 0L;
                    {
                    int offset2 = start + 2;
                    offset2 += packedIntLen(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    offset2 += packedIntLen(data, offset2) + unpackInt(data, offset2);
                    if ((data[start + 1] & 0x40) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset2 += packedLongLen(data, offset2);
                    if ((data[start + 1] & 0x80) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x20) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x10) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x8) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    if ((data[start + 1] & 0x4) == 0) {
                      offset2 += packedLongLen(data, offset2);
                    }
                    offset1 = offset2;
                    // oldlen is end minus the field start. For example, a record ending at 120
                    // whose version starts at 112 has an 8-byte version, either 8 bytes of inline
                    // text or a big-string id.
                    int stringlength = end - offset1;
                    int stringstart = offset1;
                    oldlen = stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;
                    // The old id is captured before the resize, because the resize moves or
                    // removes the bytes that hold it.
                    if (data[stringstart] == 0 && stringlength > 0) {
                      assert stringlength == 8 : stringlength;
                      wasBigString = getBigStringId(data, stringstart);
                    }
                    }
                    {
                    int len = Page.encodedLength(value);
                    boolean bigString = false;
                    // The same fifth-of-page rule applies, so with an 8192-byte page a version
                    // that packs to 2000 bytes is stored as an 8-byte id.
                    if (len > getPageSize()/5) {
                      bigString = true;
                      len = 8;
                    }
                    // The new size does not include a prefix, unlike the other string setters.
                    if (len < oldlen) shrinkObject(data, slot, offset1, oldlen - len);
                    else if (len > oldlen) {
                    if (enlarge(data, slot, offset1, len - oldlen)) {
                    int relative = offset1 - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadWrite();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    offset1 = start + relative;
                    }
                    }
                    // No prefix is written, so the body starts at offset1 itself.
                    int offset2 = offset1;
                    if (bigString) {
                      if (wasBigString != 0) {
                        repackBigString(getSession(), getOwnerId(), wasBigString, value);
                      }
                      else {
                        long stringId = packBigString(getSession(), getOwnerId(), value);
                        setBigStringId(slotpage.getDataReadWrite(), offset2, stringId);
                      }
                    }
                    else {
                      if (wasBigString != 0) {
                        deleteBigString(getSession(), getOwnerId(), wasBigString);
                        data = slotpage.getDataReadWrite();
                      }
                      // writeString fills the bytes up to the new record end, which the resize set
                      // to the version's encoded length.
                      Page.writeString(data, offset1, value);
                    }
                    }

              }

          public void setVersion(String value) {
                  checkWriteAuthority();
                  setVersionPrivate(value);
              }
      private void setVersionUnprotected(String value) {
                  setVersionPrivate(value);
              }
          /**
           * The clone reuses this object's page number and slot in the other session. The original
           * page is flushed first if it is writable.
           */
          @Override
          public ExternalIndex cloneObjectTo(Session session) {
              // The flush comes before session.getPage, so the other session's page is fetched
              // only after this session's page has been flushed.
              Page origPage = getPage();
              origPage.flush();
              Page clonePage = session.getPage(origPage.getPageId());
              // Only the slot number is carried over. The clone resolves any forward reference
              // itself when its accessors run.
              return ExternalIndexStore.newExternalIndex(clonePage, getSlot());
          }
        
      /**
       * Writes this record in layout order: the segment id, the raw flag bytes, the keytype, then
       * the three strings with big strings expanded inline. Referenced objects and the remaining
       * fields are handled through continuations. deserializeFields reads in exactly this order.
       */
      @Override
      protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
            throws IOException
          {
            // The segment id is written first, so deserializeFields can pick the segment before it
            // takes a free page.
            serializer.writeString(getSegmentRef().getId());
              // The slot is resolved as in the accessors. The resulting slotpage, start and end
              // are handed to the continuations, which read the same page later.
              Page slotpage = getPage();
                    byte data[] = slotpage.getDataReadOnly();
                    int slot = getSlot();
                    int offset = getOffset(data, slot);
                    int start = Page.readUnsignedShort(data, offset);
                    int end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                    if (data[start] <= -127) {
                      long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else refps = getForwardedOid();
                      slotpage = getPageFromPS(refps);
                      data = slotpage.getDataReadOnly();
                      slot = getSlotFromPS(refps);
                      assert slot < Page.readUnsignedShort(data, 27) : slot;
                      offset = getOffset(data, slot);
                      start = Page.readUnsignedShort(data, offset);
                      end = Page.readUnsignedShort(data, offset - 2);
                      assert end > start;
                    }
                    // Unlike the accessors, this walk starts at the flag bytes, because those
                    // bytes are written to the stream too.
                    int offset1 = start;
                    // The flag bytes are written unchanged, including the absence bits. The reader
                    // copies them into the new slot before setting any field.
                    int flag0 = data[offset1];
                    serializer.writeByte((byte)flag0);
                    offset1++;
                    int flag1 = data[offset1];
                    serializer.writeByte((byte)flag1);
                    offset1++;
                    assert offset1 < end;
                    // The keytype is copied as its packed bytes, without being decoded.
                    int len = packedIntLen(data, offset1);
                    serializer.writeRawBytes(data, offset1, len);
                    offset1 += len;
                    assert offset1 < end;
                    // nameLen is the recorded length, so the test below can tell an 8-byte id from
                    // inline text.
                    int nameLen = unpackInt(data, offset1);
                    offset1 += packedIntLen(nameLen);
                    assert offset1 <= end;
                    // For a big string only the 8-byte id is in the slot, so the string itself is
                    // fetched and written instead of the id.
                    if (data[offset1] == 0 && nameLen > 0) {
                      assert nameLen == 8;
                      long stringId = getBigStringId(data, offset1);
                      serializeBigString(serializer, getSession(), stringId);
                    }
                    else {
                      // Inline text is copied as its stored bytes, with nameLen as the count.
                      serializer.writeUtf8Bytes(data, offset1, nameLen);
                    }
                    // The recorded length is 8 for a big string, so this step skips the id bytes
                    // in that case.
                    offset1 += nameLen;
                    assert offset1 < end;
                    // dummy1 follows the name directly and goes through the same inline-or-big
                    // choice.
                    int dummy1Len = unpackInt(data, offset1);
                    offset1 += packedIntLen(dummy1Len);
                    assert offset1 <= end;
                    if (data[offset1] == 0 && dummy1Len > 0) {
                      assert dummy1Len == 8;
                      long stringId = getBigStringId(data, offset1);
                      serializeBigString(serializer, getSession(), stringId);
                    }
                    else {
                      serializer.writeUtf8Bytes(data, offset1, dummy1Len);
                    }
                    offset1 += dummy1Len;
                    assert offset1 < end;
                    // dummy2 is the last prefixed string. After it, offset1 points at the head, or
                    // at the containing index when the head is absent.
                    int dummy2Len = unpackInt(data, offset1);
                    offset1 += packedIntLen(dummy2Len);
                    assert offset1 <= end;
                    if (data[offset1] == 0 && dummy2Len > 0) {
                      assert dummy2Len == 8;
                      long stringId = getBigStringId(data, offset1);
                      serializeBigString(serializer, getSession(), stringId);
                    }
                    else {
                      serializer.writeUtf8Bytes(data, offset1, dummy2Len);
                    }
                    offset1 += dummy2Len;
                    // The head is present only when 0x40 is clear. Otherwise the stream carries
                    // nothing for it, and the next step is pushed directly.
                    if ((data[start + 1] & 0x40) == 0) {
                      {
                      // Decoding here also gives the head's packed size, so offset1 lands on the
                      // containing index before it is stored in the continuation.
                      long d = unpackLong(data, offset1);
                      offset1 += packedLongLen(d);
                      long diff = getRelDiff(d);
                      long id = getPageAndSlot() + diff;
                      Page idpage = getPageFromPS(id);
                      int idslot = getSlotFromPS(id);
                      final BtreeKeyTypeListNode value = BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
                          // The field continuation goes in first and the object continuation on
                          // top of it, so the referenced node is handled before the walk resumes
                          // at fs.
                          stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, offset1, stack);
                      stack = new ObjectSerializeStep(value, stack);
                      }
                    } else {
                    // offset1 already points at the containing index, since an absent head has no
                    // bytes.
                    stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, offset1, stack);
                    }
          // Nothing after dummy2 is written by this method itself. The returned stack holds the
          // rest of the record's work.
          return stack;
        }
          // continues after the key type list head with the containing index
          private class SerializerContinuationKeyTypeListHead extends FieldSerializerContinuation {

            /**
             * start and end bound the record in slotpage, and fs is the field position where this
             * step resumes.
             */
            SerializerContinuationKeyTypeListHead(Page slotpage, int start, int end, int fs, SerialFrame next) {
              super(slotpage, start, end, fs, next);
            }

            /**
             * Continues with the containing index, which is always in the slot. A stored 0 stands
             * for no object, and the reader then expects the type byte -128.
             */
            @Override
            protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
                throws IOException {
              // The buffer is taken from slotpage again when the step runs, rather than kept from
              // serializeFields, so the step reads the page's current read-only data.
              byte[] data = slotpage.getDataReadOnly();
              // fs moves past the containing index before the next continuation is built, so that
              // continuation starts at the permissions entry.
              long d = unpackLong(data, fs);
              fs += packedLongLen(d);
              final MinetraIndexBase value;
              if (d == 0) value = null;
              else {
                long diff = getRelDiff(d);
                // Differences are relative to the outer record's page-and-slot, which is why
                // ExternalIndexStore.this supplies the base.
                long id = ExternalIndexStore.this.getPageAndSlot() + diff;
                Page idpage = ExternalIndexStore.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                value = MinetraIndexBase.newMinetraIndexBase(idpage, idslot);
              }
              stack = new SerializerContinuationContainingIndex(slotpage, start, end, fs, stack);
              // The object step is pushed even when value is null, so the stream holds an entry
              // for the containing index in every record.
              stack = new ObjectSerializeStep(value, stack);
              return stack;
            }
          }
          // continues after the containing index with the permissions entry
          private class SerializerContinuationContainingIndex extends FieldSerializerContinuation {

            SerializerContinuationContainingIndex(Page slotpage, int start, int end, int fs, SerialFrame next) {
              super(slotpage, start, end, fs, next);
            }

            /**
             * Handles the permissions entry only when 0x80 is clear. fs is advanced past it so the
             * next continuation starts at blackLists.
             */
            @Override
            protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
                throws IOException {
              byte[] data = slotpage.getDataReadOnly();
              {
                // The bit is read from the slot when this step runs, and fs moves only when the
                // entry has bytes, so blackLists is found either way.
                if ((data[start + 1] & 0x80) == 0) {
                  {
                    long d = unpackLong(data, fs);
                    fs += packedLongLen(d);
                    long diff = getRelDiff(d);
                    long id = ExternalIndexStore.this.getPageAndSlot() + diff;
                    Page idpage = ExternalIndexStore.this.getPageFromPS(id);
                    int idslot = getSlotFromPS(id);
                    final ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
                    stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                    stack = new ObjectSerializeStep(value, stack);
                  }
                } else {
                // With no entry bytes, fs is passed on unchanged.
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                }
              }
              return stack;
            }
          }
          // writes the remaining long fields and the version string
          private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation {

            SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerialFrame next) {
              super(slotpage, start, end, fs, next);
            }

            /**
             * Copies each present long as its raw packed bytes, in the same order the deserializer
             * reads them back. Then it writes the version, whose length is the rest of the slot,
             * followed by the post-process and owner fields.
             */
            @Override
            protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
                throws IOException {
              int offset1;
              int len;
              byte[] data = slotpage.getDataReadOnly();
              // Each present long is copied as its raw packed bytes, and fs moves past it, so the
              // next test starts at the following field.
              if ((data[start + 1] & 0x20) == 0) {
                offset1 = fs;
                {
                  assert offset1 < end;
                  len = packedLongLen(data, offset1);
                  serializer.writeRawBytes(data, offset1, len);
                  offset1 += len;
                }
                fs = offset1;
              }
              // indexInfoRecord follows blackLists and is copied only when 0x10 is clear.
              if ((data[start + 1] & 0x10) == 0) {
                offset1 = fs;
                {
                  assert offset1 < end;
                  len = packedLongLen(data, offset1);
                  serializer.writeRawBytes(data, offset1, len);
                  offset1 += len;
                }
                fs = offset1;
              }
              // compressionMapping comes next under the 0x8 bit.
              if ((data[start + 1] & 0x8) == 0) {
                offset1 = fs;
                {
                  assert offset1 < end;
                  len = packedLongLen(data, offset1);
                  serializer.writeRawBytes(data, offset1, len);
                  offset1 += len;
                }
                fs = offset1;
              }
              // configDoc is the last long, under the 0x4 bit.
              if ((data[start + 1] & 0x4) == 0) {
                offset1 = fs;
                {
                  assert offset1 < end;
                  len = packedLongLen(data, offset1);
                  serializer.writeRawBytes(data, offset1, len);
                  offset1 += len;
                }
                fs = offset1;
              }
              // After the longs, fs is the version's start, and end minus fs is its length.
              offset1 = fs;
              len = end - offset1;
              assert offset1 <= end;
              // The version has no prefix, so a big version is exactly the 8 id bytes up to the
              // slot end.
              if (data[offset1] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, offset1);
                serializeBigString(serializer, ExternalIndexStore.this.getSession(), stringId);
              }
              else {
                serializer.writeUtf8Bytes(data, offset1, len);
              }
              offset1 += len;
              fs = offset1;
              // The post-process and owner fields come last, in the order that
              // deserializePostProcess and deserializeOwnerFields read them back.
              ExternalIndexStore.this.serializePostProcess(serializer);
              ExternalIndexStore.this.serializeOwnerFields(serializer);
              return stack;
            }
          }

        /**
         * Rebuilds a record from a stream in the same order serializeFields wrote it. The segment
         * id comes first, then both flag bytes. The fields follow through the unprotected setters,
         * and the reference fields go through a chain of continuations.
         */
        @Override
        protected DeserializeStep deserializeFields(Deserializer deserializer,
        DeserializeStep stack) throws IOException {
          // The segment id that serializeFields wrote first picks the segment whose free page will
          // hold the record.
          String segmentId = deserializer.readString();
          SegmentBase segment = deserializer.getNodeById(segmentId);

          // Two flag bytes are read, matching the two that serializeFields wrote.
          int numflags = 2;
          final byte[] flags = new byte[numflags];
          for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
          }

          Session session = deserializer.getSession();
          // This is the smallest record the flags allow: 2 flag bytes, 4 one-byte placeholders for
          // the keytype and the three string prefixes, and one placeholder for each reference or
          // long that is present, with the containing index always present. Each setter below
          // resizes its placeholder. For example, with every optional field absent, len is 2 + 4 +
          // 1 = 7, and version starts with no bytes.
          int len = 2;
          len++;
          len++;
          len++;
          len++;
          // The head gets a placeholder only when 0x40 is clear, because the head setter measures
          // existing bytes when the bit is clear.
          if ((flags[1] & 0x40) == 0) {
            len += 1;
          }
          // The containing index gets its placeholder whatever the flags say, since its setter
          // reads its old size unconditionally.
          len += 1;
          if ((flags[1] & 0x80) == 0) {
            len++;
          }
          if ((flags[1] & 0x20) == 0) {
            len++;
          }
          if ((flags[1] & 0x10) == 0) {
            len++;
          }
          if ((flags[1] & 0x8) == 0) {
            len++;
          }
          if ((flags[1] & 0x4) == 0) {
            len++;
          }
          int pagetype;
          // A deserialized record always goes on a page of type 3, whether or not the original was
          // temporary.
          pagetype = 3;
          Page page = session.getFreePage(segment, pagetype);
          int slot = 0;
          int start;
          // Slot 0 receives len bytes, and the setters below then resize from these placeholders.
          byte[] data = initializeOwnerPage(page, len, 10);
          int offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);

          // The flags must be in the slot before any setter runs, because each setter finds its
          // field by walking these bits.
          for (int i = 0; i < numflags; i++) {
            // Flag byte 0 keeps the serialized type bits, so the rebuilt record carries the
            // writer's type.
            data[start + i] = flags[i];
          }
          // Setters locate the object through getPage and getSlot, so the page and slot are bound
          // first.
          setPageAndSlot(page, slot);
          // beginOwner is closed by endOwner at the end of the continuation chain.
          deserializer.pushOwner(this);
          // The setters are called in layout order, so every earlier field already has its final
          // size when a later placeholder is resized.
          final int keyType = deserializer.readInt();
          // setKeytypeUnprotected resizes the keytype placeholder to the value's packed size.
          setKeytypeUnprotected(keyType);
          String nameOnPlugin = deserializer.readString();
          // Each string setter treats its placeholder as a prefix and reads the old length from it
          // before resizing.
          setNameOnPluginUnprotected(nameOnPlugin);
          String dummy1 = deserializer.readString();
          setDummy1Unprotected(dummy1);
          String dummy2 = deserializer.readString();
          setDummy2Unprotected(dummy2);
          if ((flags[1] & 0x40) == 0) {
            {
              // A type byte of -128 means no object follows.
              int type = deserializer.readByte();
              if (type == (byte) -128) {
                // No head object follows. The continuation still runs so that the containing index
                // is read next.
                stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
              } else {
                // The node is created without a page and pushed with an
                // ObjectDeserializerContinuation on top. The continuation beneath it then stores
                // the reference.
                BtreeKeyTypeListNode value = BtreeKeyTypeListNode.newBtreeKeyTypeListNode(null, 0, type);
                stack = new DeserializerContinuationKeyTypeListHead(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
              }
            }
          } else {
            // With 0x40 set the stream has no type byte for the head, so nothing is read here.
            stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
          }
          // The returned stack runs the head's object step first, if there is one, then the
          // continuations.
          return stack;
        }
        /**
         * Stores the key type list head, if one was read, then reads the containing index's type
         * byte and sets up the next step.
         */
        private class DeserializerContinuationKeyTypeListHead extends DeserializeStep {
          /**
           * The node to store, or null when the stream had no head object.
           */
          private final BtreeKeyTypeListNode value;
          /**
           * The flag bytes read in deserializeFields. The continuations test flags[1] rather than
           * the slot.
           */
          private final byte[] flags;
          DeserializerContinuationKeyTypeListHead(BtreeKeyTypeListNode value, byte[] flags, DeserializeStep stack) {
              super(stack);
              this.value = value;
              this.flags = flags;
          }

          @Override
          protected DeserializeStep execute(Deserializer deserializer,
              DeserializeStep stack) throws IOException {
            // The setter computes a difference from value.getPageAndSlot(), so it runs here, after
            // the object step above it on the stack.
            if (value != null) {
                ExternalIndexStore.this.setKeyTypeListHeadUnprotected(this.value);
              }
            {
              // The containing index's type byte is read in every record, since serialization
              // pushes an object step for it even when it is null.
              int type = deserializer.readByte();
              if (type == (byte) -128) {
                stack = new DeserializerContinuationContainingIndex(null, flags, stack);
              } else {
                // The index is created without a page, and the object step pushed next fills it in
                // before the continuation stores it.
                MinetraIndexBase value = MinetraIndexBase.newMinetraIndexBase(null, 0, type);
                stack = new DeserializerContinuationContainingIndex(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
              }
            } 
            return stack;
          }
        }
        /**
         * Stores the containing index, if one was read. It reads a permissions type byte only when
         * 0x80 is clear, which matches what the serializer writes.
         */
        private class DeserializerContinuationContainingIndex extends DeserializeStep {
          /**
           * The containing index to store, or null when the stream's type byte was -128.
           */
          private final MinetraIndexBase value;
          /**
           * The flags are passed along so that the permissions step can be chosen without reading
           * the slot.
           */
          private final byte[] flags;
          DeserializerContinuationContainingIndex(MinetraIndexBase value, byte[] flags, DeserializeStep stack) {
              super(stack);
              this.value = value;
              this.flags = flags;
          }

          @Override
          protected DeserializeStep execute(Deserializer deserializer,
              DeserializeStep stack) throws IOException {
            // Storing happens after the object step has run, for the same reason as the head.
            if (value != null) {
                ExternalIndexStore.this.setContainingIndexUnprotected(this.value);
              }
            {
              // The permissions type byte is in the stream only when 0x80 is clear, matching
              // SerializerContinuationContainingIndex.
              if ((flags[1] & 0x80) == 0) {
                {
                  int type = deserializer.readByte();
                  if (type == (byte) -128) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                  } else {
                    // ofTyped builds an entry without a page from the type byte, and the object
                    // step completes it.
                    ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                  }
                }
              } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
              }
            }
            return stack;
          }
        }
        /**
         * Finishes the record. It reads only the longs whose absence bits are clear, in layout
         * order, then the version, then the post-process and owner fields, and finally closes the
         * owner opened in deserializeFields.
         */
        private class DeserializerContinuationPermissionsInternal extends DeserializeStep {
          /**
           * The permissions entry to store, or null.
           */
          private final ShortMapEntry value;
          /**
           * The same flag bytes, which decide here which longs the stream holds.
           */
          private final byte[] flags;
          DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags, DeserializeStep stack) {
              super(stack);
              this.value = value;
              this.flags = flags;
          }

          @Override
          protected DeserializeStep execute(Deserializer deserializer,
              DeserializeStep stack) throws IOException {
            // The permissions entry is stored before the longs, so its bytes are in place when the
            // long setters walk past it.
            if (value != null) {
                ExternalIndexStore.this.setPermissionsInternalUnprotected(this.value);
              }
            // A long read here that turns out to be 0 makes its setter set the absence bit and
            // drop the placeholder.
            if ((flags[1] & 0x20) == 0) {
              // Longs are read in the order they were written: blackLists, indexInfoRecord,
              // compressionMapping, configDoc.
              final long value = deserializer.readLong();
                ExternalIndexStore.this.setBlackListsUnprotected(value);
            }
            if ((flags[1] & 0x10) == 0) {
              final long value = deserializer.readLong();
                ExternalIndexStore.this.setIndexInfoRecordUnprotected(value);
            }
            if ((flags[1] & 0x8) == 0) {
              final long value = deserializer.readLong();
                ExternalIndexStore.this.setCompressionMappingUnprotected(value);
            }
            if ((flags[1] & 0x4) == 0) {
              final long value = deserializer.readLong();
                ExternalIndexStore.this.setConfigDocUnprotected(value);
            }
            // setVersionUnprotected enlarges the record by the full encoded length, or by 8 for a
            // big string.
            String value = deserializer.readString();
            ExternalIndexStore.this.setVersionUnprotected(value);
            ExternalIndexStore.this.deserializePostProcess(deserializer);
            ExternalIndexStore.this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
          }
        }

      /**
       * Uses the unprotected getters so reference collection does not depend on read authority. It
       * collects the head, the containing index and the permissions entry.
       */
      @Override
      public void addAllReferences(
          Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Special owner objects are added before the three reference getters run.
        addSpecialOwnerObjects(seen);

        // The getters return null for an absent head or permissions entry, or for a 0 containing
        // index, and those nulls go to addReference as they are.
        BtreeKeyTypeListNode ExternalIndexStore_object = getKeyTypeListHeadUnprotected();
        addReference(seen, objectsToProcess, ExternalIndexStore_object);
        
        MinetraIndexBase ExternalIndexStore_object1 = getContainingIndexUnprotected();
        addReference(seen, objectsToProcess, ExternalIndexStore_object1);
        
        ShortMapEntry ExternalIndexStore_object2 = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, ExternalIndexStore_object2);
        
        // Non-reference objects are collected last, after the three references of this record.
        addNonXodObjectReferences(seen, objectsToProcess);
      }

  }
