/*
 * Reads and writes the fields of an index header that lives as packed bytes in one page slot, and
 * moves that header to and from a serial stream. Each field has a private reader or writer that
 * locates the slot, follows a forwarding marker if there is one, walks past the earlier packed
 * fields and then unpacks, or resizes and repacks, in place. The get and set wrappers add read or
 * write authority checks, while the raw and store variants call the same code without them.
 * Optional counts and the reference are switched on and off by bits in the second flag byte, so
 * each field's position depends on which earlier fields are present, and every writer keeps those
 * bits in step with the stored bytes. serializeFields copies the bytes in layout order and leaves
 * the reference to a pushed step; deserializeFields allocates a new slot, writes the flags first,
 * replays each value through the store methods, and stores the reference later in
 * DeserializeState.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Accessor for an index header stored in a page slot. From start, the layout is: two flag bytes;
 * the packed root page (long); key type, value size and tree height (ints); then optional packed
 * longs for the key count, node count and indexed-node count; and an optional packed reference to
 * a KeyTypeListNode. In the second flag byte, a set bit 64, 32, 16 or 128 means the matching
 * optional field is absent.
 */
abstract class IndexHeader extends IndexBase {

   /**
    * The page and slot go straight to IndexBase. Every field accessor below looks the slot's start
    * and end up again from them on each call, so nothing about the layout is kept between calls.
    */
   IndexHeader(Page page, int slot) {
      super(page, slot);
   }

   /**
    * Wraps an existing slot without reading it. A slot whose range is empty is only reported, with
    * OBJECT_DEAD, when a field is first read or written.
    */
   public static ConcurrentIndex fromPageSlot(Page page, int slot) {
      return new ConcurrentIndex(page, slot);
   }

   /**
    * Builds the same accessor as fromPageSlot; the type argument has no effect on the object
    * returned.
    */
   public static ConcurrentIndex fromPageSlotType(Page page, int slot, int type) {
      return new ConcurrentIndex(page, slot);
   }

   /**
    * Creates a header in a new slot. It writes type, root page, key type and value size, and
    * leaves the reference absent.
    */
   public static ConcurrentIndex allocate(DomLibraryChild owner, int type, long rootPage, int keyType, int valueSize) {
      // The owner's session is used for both allocation and page lookup, and the owner's page id
      // is what allocateObject receives below.
      Session session = owner.getSession();
      // Room for two flag bytes, the packed root page, key type and value size, plus four single
      // bytes. For example, a 3-byte root page with 1-byte key type and value size gives 2+3+1+1+4
      // = 11.
      int len = 2 + packedLongLen(rootPage);
      // offsetKeytype and offsetValuesize are taken before len grows, so both are offsets relative
      // to the slot start, later added to start when packing.
      int offsetKeytype = len;
      len += packedIntLen(keyType);
      len += 1;
      int offsetValuesize = len;
      len += packedIntLen(valueSize);
      len += 1;
      len += 1;
      len += 1;
      // allocateObject returns one combined page-and-slot value; getPageFromPS and getSlotFromPS
      // split it into the page and the slot number used for the writes below.
      long ps = allocateObject(session, owner.getPageid(), len);
      Page page = getPageFromPS(session, ps);
      int slot = getSlotFromPS(ps);
      // The writable buffer is needed because the flags and fields are written straight into the
      // page bytes.
      byte[] data = page.getDataReadWrite();
      // getOffset gives the slot directory position; the unsigned short stored there is the index
      // of the slot's first byte in the page buffer.
      int offset = IndexHeader.getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // The first flag byte is zeroed before the type is ORed in, so whatever the new slot held
      // before cannot leak into the flag bits.
      data[start] = 0;
      // Shift binds tighter than &, so this is type & 127. Bit 7 of the first byte stays clear, so
      // the byte can never be -128 or -127, the two values every accessor reads as a forwarding
      // marker.
      data[start] = (byte)(data[start] | type & 127 << 0);
      // The second flag byte starts as 15: bits 16, 32 and 64 are clear, so all three counts count
      // as present.
      data[start + IndexHeader.getFlagSize(data, start)] = 15;

      // The root page is packed at start + 2, right past both flag bytes, which is the position
      // every reader reaches through getHeaderSize.
      packLong(data, start + 2, rootPage);
      // Key type and value size go to their recorded offsets relative to start. The tree height is
      // not written here.
      packInt(data, start + offsetKeytype, keyType);
      packInt(data, start + offsetValuesize, valueSize);

      // Bit 128 marks the reference absent. The final second flag byte is 15 | 128 = 143, which is
      // -113 as a signed byte.
      data[start + IndexHeader.getFlagSize(data, start)] = (byte)(data[start + IndexHeader.getFlagSize(data, start)] | 128);
      // The returned accessor wraps the new slot just as fromPageSlot wraps an existing one.
      return new ConcurrentIndex(page, slot);
   }

   DomLibraryChild getOwnerNode() {
      // The owner id is used directly as a page id, and the node is always taken from slot 0 of
      // that page.
      long id = this.getOwnerId();
      // The page is fetched through this accessor's session, so the owner's page must be reachable
      // in that session.
      Page page = this.getSession().getPage(id);
      return DomLibraryChild.newDomLibraryChild(page, 0);
   }

   /**
    * The first flag byte sits at start itself, offset zero.
    */
   private static int firstFlagOffset(byte[] data, int start) {
      return 0;
   }

   /**
    * Returns false, so serializeFields always writes the first flag byte to the stream.
    */
   private static boolean isFirstFlagOmitted(byte[] data, int start) {
      return false;
   }

   private boolean isCleared() {
      return false;
   }

   /**
    * The second flag byte always sits one byte after start.
    */
   private static int getFlagSize(byte[] data, int start) {
      return 1;
   }

   /**
    * Returns false, so every optional-field test in this class depends only on the bit read from
    * the second flag byte at start + 1.
    */
   private static boolean isSecondFlagOmitted(byte[] data, int start) {
      return false;
   }

   private boolean isForwarded() {
      return false;
   }

   /**
    * Fields always begin two bytes after start, past both flag bytes.
    */
   private static int getHeaderSize(byte[] data, int start) {
      return 2;
   }

   /**
    * Reads the root page, the first field after the flag bytes. Like every reader below, it first
    * resolves the slot's range and follows at most one forwarding hop, and it calls
    * checkInterrupt; the writers do not.
    */
   private long readRootPage() {
      this.checkInterrupt();
      // Readers ask for the read-only buffer; only the writers below request the writable one.
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      // start is the slot's first byte in the page buffer, taken from the slot directory entry at
      // offset.
      int start = Page.readUnsignedShort(data, offset);
      // The slot directory holds the start at offset and the end two bytes before it. A range with
      // end <= start throws error 104 with the class name, page id and slot.
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         // A first byte of -128 or -127 means the fields live in another slot. Only one hop is
         // followed: the target's own first byte is not tested again, so the target must hold the
         // fields itself.
         if(data[start] <= -127) {
            long refps;
            // With -128 the target is stored right after the marker byte, as a packed distance
            // from this object's own page-and-slot. With -127 it comes from getForwardedOid.
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
            }

            // From here data, slot and start describe the target slot. The accessor's own page and
            // slot do not change, so getPageAndSlot still returns the original location.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            // With assertions enabled, the target slot number must be below a value read from a
            // fixed position in the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         // pos starts at the slot start and skips both flag bytes, which puts it on the root page,
         // the first packed field.
         int pos = start;
         pos += getHeaderSize(data, start);

         // The field must begin inside the slot. This is checked only with assertions enabled.
         assert pos < end;

         // unpackLong decodes a variable-length value; the number of bytes it spans is what
         // packedLongLen(data, pos) measures in the later readers.
         return unpackLong(data, pos);
      }
   }

   /**
    * Checks read authority first. The read...Raw variants call the reader without this check.
    */
   long getRootPage() {
      this.checkReadAuthority();
      return this.readRootPage();
   }

   /**
    * Calls the reader directly, without checkReadAuthority; checkInterrupt still runs inside
    * readRootPage.
    */
   private long readRootPageRaw() {
      return this.readRootPage();
   }

   /**
    * Rewrites the root page in place, resizing the slot when its packed length changes.
    */
   private void writeRootPage(long value) {
      // Writers take the writable buffer from the start because the slot may be resized and the
      // value repacked in place.
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         // The same single forwarding hop as in the readers, so the new value lands in the slot
         // that holds the fields, not in the slot holding the marker.
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);

         // valuePos is the root page's absolute position in the buffer; it is recomputed only if
         // enlarge reports that the slot was moved.
         int valuePos = pos;

         assert valuePos < end;

         // oldLen is measured from the stored bytes and len from the new value. For example,
         // replacing a value packed in 1 byte by one packed in 3 bytes calls enlarge with 2 at
         // valuePos.
         int oldLen = packedLongLen(data, valuePos);
         int len = packedLongLen(value);
         // The old packed length is measured first and the slot is resized by the difference
         // before the new value is packed over it. Equal lengths need no resize.
         if(len < oldLen) {
            // shrinkObject is called with the byte difference at valuePos before the shorter value
            // is packed, so the slot length equals the new packed length.
            shrinkObject(data, slot, valuePos, oldLen - len);
         } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
            // relative value position
            int relative = valuePos - start;
            // recreate the slotpage, data, slot, offset and start
            slotpage = this.getPage();
            // When enlarge returns true, the earlier buffer, slot and start are dropped. They are
            // looked up again from this object's own page and slot, following a forwarding marker
            // if one sits there now.
            data = slotpage.getDataReadWrite();
            // Same lookup as at the top of this method, now on whatever the slot holds after
            // enlarge.
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps;
               if(data[start] == -128) {
                  refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
               } else {
                  refps = this.getForwardedOid();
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

            // Only the value being written changes length, so its distance from start still holds
            // after the lookup.
            valuePos = start + relative;

         }

         // When enlarge returned false, or no resize was needed, the buffer, slot and valuePos
         // from before are still used here.
         packLong(data, valuePos, value);
      }
   }

   /**
    * Checks write authority first. The store... variants, used by deserializeFields, skip it.
    */
   void setRootPage(long value) {
      this.checkWriteAuthority();
      this.writeRootPage(value);
   }

   /**
    * No write authority check; deserializeFields uses this while it rebuilds a freshly allocated
    * slot.
    */
   private void storeRootPage(long value) {
      this.writeRootPage(value);
   }

   /**
    * The key type follows the root page, so the root page's packed length is skipped first.
    */
   private int readKeytype() {
      // Every field reader starts with checkInterrupt, before the slot is looked up.
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);
         // The root page's length is measured from its stored bytes. For example, a root page
         // packed in 3 bytes puts the key type at start + 2 + 3 = start + 5.
         pos += packedLongLen(data, pos);

         assert pos < end;

         // The key type is packed as an int, so it is read with unpackInt, not unpackLong.
         return unpackInt(data, pos);
      }
   }

   @Override
   int getKeytype() {
      this.checkReadAuthority();
      return this.readKeytype();
   }

   private int readKeytypeRaw() {
      return this.readKeytype();
   }

   /**
    * Same scheme as writeRootPage, one field further on.
    */
   private void writeKeytype(int value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);
         // The root page's bytes are skipped, so valuePos is the key type's position.
         pos += packedLongLen(data, pos);

         int valuePos = pos;

         assert valuePos < end;

         // Lengths are measured with packedIntLen because the key type is packed as an int. A
         // change in its length shifts every later field.
         int oldLen = packedIntLen(data, valuePos);
         int len = packedIntLen(value);
         if(len < oldLen) {
            shrinkObject(data, slot, valuePos, oldLen - len);
         } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
            // relative value position
            int relative = valuePos - start;
            // recreate the slotpage, data, slot, offset and start
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps;
               if(data[start] == -128) {
                  refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
               } else {
                  refps = this.getForwardedOid();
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

            valuePos = start + relative;

         }

         packInt(data, valuePos, value);
      }
   }

   /**
    * Private, so only code in this class changes the key type, and it still passes the write
    * authority check.
    */
   private void setKeytype(int value) {
      this.checkWriteAuthority();
      this.writeKeytype(value);
   }

   /**
    * Store variant for deserializeFields, with no authority check.
    */
   private void storeKeytype(int value) {
      this.writeKeytype(value);
   }

   /**
    * The value size is the third field, after the root page and key type.
    */
   private int readValueSize() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);
         pos += packedLongLen(data, pos);
         // The key type's packed length is also skipped. For example, a 3-byte root page and a
         // 1-byte key type put the value size at start + 2 + 3 + 1 = start + 6.
         pos += packedIntLen(data, pos);

         assert pos < end;

         // The value size is packed as an int and read with unpackInt.
         return unpackInt(data, pos);
      }
   }

   /**
    * Private read with the authority check; readValueSizeRaw is the variant without it.
    */
   private int getValueSize() {
      this.checkReadAuthority();
      return this.readValueSize();
   }

   private int readValueSizeRaw() {
      return this.readValueSize();
   }

   /**
    * Same resize-and-repack scheme as writeRootPage, with int packing and two fields skipped
    * before the value size.
    */
   private void writeValueSize(int value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);
         pos += packedLongLen(data, pos);
         // Root page and key type are skipped by their stored lengths, so valuePos lands on the
         // value size.
         pos += packedIntLen(data, pos);

         int valuePos = pos;

         assert valuePos < end;

         // Old and new lengths use packedIntLen; equal lengths repack over the old bytes with no
         // resize.
         int oldLen = packedIntLen(data, valuePos);
         int len = packedIntLen(value);
         if(len < oldLen) {
            shrinkObject(data, slot, valuePos, oldLen - len);
         } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
            // relative value position
            int relative = valuePos - start;
            // recreate the slotpage, data, slot, offset and start
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps;
               if(data[start] == -128) {
                  refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
               } else {
                  refps = this.getForwardedOid();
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

            valuePos = start + relative;

         }

         packInt(data, valuePos, value);
      }
   }

   /**
    * Private setter with the write authority check; storeValueSize skips the check.
    */
   private void setValueSize(int value) {
      this.checkWriteAuthority();
      this.writeValueSize(value);
   }

   private void storeValueSize(int value) {
      this.writeValueSize(value);
   }

   /**
    * The tree height is the fourth field and the last one always present.
    */
   private int readTreeHeight() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);
         pos += packedLongLen(data, pos);
         pos += packedIntLen(data, pos);
         // Three packed fields are skipped. For example, lengths 3, 1 and 1 put the tree height at
         // start + 2 + 3 + 1 + 1 = start + 7.
         pos += packedIntLen(data, pos);

         assert pos < end;

         return unpackInt(data, pos);
      }
   }

   /**
    * Package-level read of the tree height, behind the read authority check.
    */
   int getTreeHeight() {
      this.checkReadAuthority();
      return this.readTreeHeight();
   }

   private int readTreeHeightRaw() {
      return this.readTreeHeight();
   }

   /**
    * Same resize-and-repack scheme as the other fixed fields, with three fields skipped before the
    * tree height.
    */
   private void writeTreeHeight(int value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         int pos = start;
         pos += getHeaderSize(data, start);
         pos += packedLongLen(data, pos);
         pos += packedIntLen(data, pos);
         pos += packedIntLen(data, pos);

         int valuePos = pos;

         assert valuePos < end;

         // Any change in the tree height's packed length moves the optional counts and the
         // reference that follow it.
         int oldLen = packedIntLen(data, valuePos);
         int len = packedIntLen(value);
         if(len < oldLen) {
            shrinkObject(data, slot, valuePos, oldLen - len);
         } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
            // relative value position
            int relative = valuePos - start;
            // recreate the slotpage, data, slot, offset and start
            slotpage = this.getPage();
            data = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long refps;
               if(data[start] == -128) {
                  refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
               } else {
                  refps = this.getForwardedOid();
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

            valuePos = start + relative;

         }

         packInt(data, valuePos, value);
      }

   }

   /**
    * Write authority check, then the shared writer.
    */
   private void setTreeHeight(int value) {
      this.checkWriteAuthority();
      this.writeTreeHeight(value);
   }

   private void storeTreeHeight(int value) {
      this.writeTreeHeight(value);
   }

   /**
    * Returns -1 when bit 64 says the key count is not stored.
    */
   private long readNumberOfKeys() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // With isSecondFlagOmitted false, this is a plain test of bit 64 in the byte at start +
         // 1. With the value 15 that allocate writes, the bit is clear and the count is read.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            // The key count comes right after the tree height, so all four fixed fields are
            // skipped.
            pos += packedIntLen(data, pos);

            assert pos < end;

            return unpackLong(data, pos);
         } else {
            // Returned whatever bytes follow, as long as bit 64 is set.
            return -1L;
         }
      }
   }

   @Override
   long getNumberOfKeys() {
      this.checkReadAuthority();
      return this.readNumberOfKeys();
   }

   private long readNumberOfKeysRaw() {
      return this.readNumberOfKeys();
   }

   /**
    * Writes, adds or removes the key count. valuePos stays 0 when the field was absent, and the
    * position is computed later, after the flag is updated.
    */
   private void writeNumberOfKeys(long value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // oldLen 0 means no stored bytes exist for this field. Below it decides whether
         // shrinkObject runs when the count is removed, and sends a new count through enlarge.
         int oldLen = 0;
         int valuePos = 0;
         // Present case: find the stored key count after the tree height and measure its packed
         // length before it is replaced.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);

            valuePos = pos;

            assert valuePos < end;

            oldLen = packedLongLen(data, valuePos);
         } else {
            if(this.isForwarded()) {
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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
            }

            // -65 is ~64, so this marks the field present before its bytes exist. oldLen stays 0,
            // so the code below inserts the full packed length with enlarge. If value is -1 the
            // bit is set again right away and nothing is inserted.
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] & -65);
         }

         // -1 means "absent" in both directions. Reads return -1 when bit 64 is set, and writing
         // -1 sets that bit and removes the stored bytes instead of packing -1. A key count of -1
         // therefore can never be stored.
         if(value == -1L) {
            // When the field was already absent, oldLen is 0, so only the bit is set again and the
            // slot keeps its size.
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] | 64);
            if(oldLen != 0) {
               // The whole stored count is removed, from valuePos for oldLen bytes.
               shrinkObject(data, slot, valuePos, oldLen);
            }
         } else {
            // The field was absent, so its insertion point is right after the tree height.
            if(valuePos == 0) {
               int pos = start;
               pos += getHeaderSize(data, start);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);

               valuePos = pos;
            }

            // With oldLen 0, as for a newly added count, any positive packed length goes to
            // enlarge. For example, a 2-byte count grows the slot by 2 at valuePos.
            int len = packedLongLen(value);
            if(len < oldLen) {
               // Present count replaced by a shorter one: only the difference is removed before
               // repacking.
               shrinkObject(data, slot, valuePos, oldLen - len);
            } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
               // relative value position
               int relative = valuePos - start;
               // recreate the slotpage, data, slot, offset and start
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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

               valuePos = start + relative;

            }

            // The new count is packed at valuePos, which is recomputed if enlarge moved the slot.
            packLong(data, valuePos, value);
         }

      }
   }

   /**
    * Package-level setter behind the write authority check; -1 removes the key count.
    */
   void setNumberOfKeys(long value) {
      this.checkWriteAuthority();
      this.writeNumberOfKeys(value);
   }

   private void storeNumberOfKeys(long value) {
      this.writeNumberOfKeys(value);
   }

   /**
    * Returns -1 when bit 32 is set. The node count follows the key count, which is skipped only
    * when bit 64 says it is stored.
    */
   private long readNumberOfNodes() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // Bit 32 of the second flag byte decides whether the node count is stored.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            // The key count has bytes only when bit 64 is clear, so it is skipped only then. With
            // flag byte 15 both counts are stored, and the node count follows the key count.
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
               pos += packedLongLen(data, pos);
            }

            assert pos < end;

            return unpackLong(data, pos);
         } else {
            // Absent node count is reported as -1.
            return -1L;
         }
      }
   }

   @Override
   long getNumberOfNodes() {
      this.checkReadAuthority();
      return this.readNumberOfNodes();
   }

   private long readNumberOfNodesRaw() {
      return this.readNumberOfNodes();
   }

   /**
    * Same scheme as writeNumberOfKeys, using bit 32. The insertion point also depends on whether
    * the key count is present.
    */
   private void writeNumberOfNodes(long value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // As in writeNumberOfKeys, oldLen and valuePos stay 0 when the node count has no stored
         // bytes.
         int oldLen = 0;
         int valuePos = 0;
         // Present case: find the node count after the fixed fields and after the key count, if
         // that is stored.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
               pos += packedLongLen(data, pos);
            }

            valuePos = pos;

            assert valuePos < end;

            oldLen = packedLongLen(data, valuePos);
         } else {
            if(this.isForwarded()) {
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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
            }

            // -33 is ~32. This marks the node count present before its bytes are inserted below.
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] & -33);
         }

         // If the field was absent and -1 is written, bit 32 is cleared and then set again, so the
         // flag byte ends as it began and nothing is resized.
         if(value == -1L) {
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] | 32);
            if(oldLen != 0) {
               // Removes the stored node count when one existed.
               shrinkObject(data, slot, valuePos, oldLen);
            }
         } else {
            // Insertion point for a new node count: after the tree height, and after the key count
            // if bit 64 is clear.
            if(valuePos == 0) {
               int pos = start;
               pos += getHeaderSize(data, start);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
                  pos += packedLongLen(data, pos);
               }

               valuePos = pos;
            }

            // The new count's packed length is compared with oldLen to choose shrink, enlarge or a
            // plain overwrite.
            int len = packedLongLen(value);
            if(len < oldLen) {
               shrinkObject(data, slot, valuePos, oldLen - len);
            } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
               // relative value position
               int relative = valuePos - start;
               // recreate the slotpage, data, slot, offset and start
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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

               valuePos = start + relative;

            }

            // Packs the node count at its final position.
            packLong(data, valuePos, value);
         }

      }
   }

   /**
    * Write authority check first; -1 removes the node count.
    */
   void setNumberOfNodes(long value) {
      this.checkWriteAuthority();
      this.writeNumberOfNodes(value);
   }

   private void storeNumberOfNodes(long value) {
      this.writeNumberOfNodes(value);
   }

   /**
    * Returns -1 when bit 16 is set. Each earlier count is skipped only if its own bit shows it is
    * stored.
    */
   private long readNumberOfIndexedNodes() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // Bit 16 of the second flag byte decides whether the indexed-node count is stored.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 16) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
               pos += packedLongLen(data, pos);
            }

            // Both earlier counts are skipped when their bits are clear. With a second flag of 143
            // (15 | 128), bits 64 and 32 are clear, so both counts are skipped before this one.
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
               pos += packedLongLen(data, pos);
            }

            assert pos < end;

            return unpackLong(data, pos);
         } else {
            // Absent indexed-node count is reported as -1.
            return -1L;
         }
      }
   }

   @Override
   long getNumberOfIndexedNodes() {
      this.checkReadAuthority();
      return this.readNumberOfIndexedNodes();
   }

   private long readNumberOfIndexedNodesRaw() {
      return this.readNumberOfIndexedNodes();
   }

   /**
    * Same scheme as writeNumberOfKeys, using bit 16. The position skips whichever earlier counts
    * are present.
    */
   private void writeNumberOfIndexedNodes(long value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // oldLen and valuePos stay 0 unless bit 16 shows the count is stored.
         int oldLen = 0;
         int valuePos = 0;
         // Present case: skip the fixed fields and whichever of the key and node counts are
         // stored.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 16) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
               pos += packedLongLen(data, pos);
            }

            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
               pos += packedLongLen(data, pos);
            }

            valuePos = pos;

            assert valuePos < end;

            oldLen = packedLongLen(data, valuePos);
         } else {
            if(this.isForwarded()) {
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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
            }

            // -17 is ~16. This marks the indexed-node count present before its bytes are inserted
            // below.
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] & -17);
         }

         // Writing -1 marks the count absent through bit 16 and removes its bytes if it had any.
         if(value == -1L) {
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] | 16);
            if(oldLen != 0) {
               shrinkObject(data, slot, valuePos, oldLen);
            }
         } else {
            // Insertion point when the field was absent: after the fixed fields and any stored key
            // and node counts.
            if(valuePos == 0) {
               int pos = start;
               pos += getHeaderSize(data, start);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
                  pos += packedLongLen(data, pos);
               }

               if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
                  pos += packedLongLen(data, pos);
               }

               valuePos = pos;
            }

            // The packed length of the new value decides whether the slot shrinks, grows or keeps
            // its size.
            int len = packedLongLen(value);
            if(len < oldLen) {
               shrinkObject(data, slot, valuePos, oldLen - len);
            } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
               // relative value position
               int relative = valuePos - start;
               // recreate the slotpage, data, slot, offset and start
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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

               valuePos = start + relative;

            }

            // Packs the indexed-node count at its final position.
            packLong(data, valuePos, value);
         }

      }
   }

   /**
    * Write authority check first; -1 removes the indexed-node count.
    */
   void setNumberOfIndexedNodes(long value) {
      this.checkWriteAuthority();
      this.writeNumberOfIndexedNodes(value);
   }

   private void storeNumberOfIndexedNodes(long value) {
      this.writeNumberOfIndexedNodes(value);
   }

   /**
    * Returns null when bit 128 is set. Otherwise it turns the stored distance back into a page and
    * slot.
    */
   private KeyTypeListNode readReference() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // The reference comes after every count that is present.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 128) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
               pos += packedLongLen(data, pos);
            }

            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
               pos += packedLongLen(data, pos);
            }

            // The indexed-node count is skipped too, so pos reaches the packed distance of the
            // reference.
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 16) == 0) {
               pos += packedLongLen(data, pos);
            }

            assert pos < end;

            // The value is decoded with getRelDiff and added to this object's own page-and-slot,
            // the same base writeReference subtracted.
            long encoded = unpackLong(data, pos);
            long diff = this.getRelDiff(encoded);
            // Decoded distance plus own id gives the target. For example, own id 2048 and a
            // decoded distance of -8 give 2040, which is then split into page and slot.
            long id = this.getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The node is built from the decoded page and slot.
            return KeyTypeListNode.atSlot(idpage, idslot);
         } else {
            // Null means bit 128 is set and no reference is stored.
            return null;
         }
      }
   }

   /**
    * Package-level read of the reference behind the read authority check; getKeyTypeListHead uses
    * it.
    */
   KeyTypeListNode getReference() {
      this.checkReadAuthority();
      return this.readReference();
   }

   private KeyTypeListNode readReferenceRaw() {
      return this.readReference();
   }

   /**
    * A null value removes the reference. Any other node is stored as a distance from this object.
    */
   private void writeReference(KeyTypeListNode value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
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

         // oldLen and valuePos stay 0 unless bit 128 shows a reference is stored.
         int oldLen = 0;
         int valuePos = 0;
         // Present case: skip the fixed fields and every stored count to reach the reference's
         // packed distance.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 128) == 0) {
            int pos = start;
            pos += getHeaderSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedIntLen(data, pos);
            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
               pos += packedLongLen(data, pos);
            }

            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
               pos += packedLongLen(data, pos);
            }

            if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 16) == 0) {
               pos += packedLongLen(data, pos);
            }

            valuePos = pos;

            assert valuePos < end;

            oldLen = packedLongLen(data, valuePos);
         } else {
            if(this.isForwarded()) {
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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
            }

            // -129 is ~128 as an int; after the byte cast only bit 7 is cleared, marking the
            // reference present.
            data[start + getFlagSize(data, start)] = (byte)(data[start + getFlagSize(data, start)] & -129);
         }

         // Setting bit 128 marks the reference absent, and any existing bytes are removed.
         if(value == null) {
            // The flag byte is found through getFlagSize directly; it is the same second flag byte
            // the other branches test.
            int pos = start;
            pos += getFlagSize(data, start);
            data[pos] = (byte)(data[pos] | 128);
            // Removes the stored distance when a reference existed; if none existed the slot size
            // does not change.
            if(oldLen != 0) {
               shrinkObject(data, slot, valuePos, oldLen);
            }
         } else {
            // The reference is stored as a distance from this object's own page-and-slot, not from
            // the slot its bytes may be forwarded to. readReference adds the decoded distance back
            // onto that same base. For example, own id 1000 and target 1012 store getAbsDiff(12).
            long diff = value.getPageAndSlot() - this.getPageAndSlot();

            // The distance must be nonzero. This is checked only when assertions are enabled.
            assert diff != 0L : diff;

            // getAbsDiff turns the signed distance into the value that is packed; readReference
            // applies getRelDiff to undo it.
            long encoded = this.getAbsDiff(diff);
            // A new reference is inserted after the fixed fields and every stored count, the last
            // position in the layout.
            if(valuePos == 0) {
               int pos = start;
               pos += getHeaderSize(data, start);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedIntLen(data, pos);
               if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
                  pos += packedLongLen(data, pos);
               }

               if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
                  pos += packedLongLen(data, pos);
               }

               if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 16) == 0) {
                  pos += packedLongLen(data, pos);
               }

               valuePos = pos;
            }

            // The length compared is that of the encoded distance, not the raw difference or the
            // target id.
            int len = packedLongLen(encoded);
            if(len < oldLen) {
               shrinkObject(data, slot, valuePos, oldLen - len);
            } else if(len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
               // relative value position
               int relative = valuePos - start;
               // recreate the slotpage, data, slot, offset and start
               slotpage = this.getPage();
               data = slotpage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long refps;
                  if(data[start] == -128) {
                     refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     refps = this.getForwardedOid();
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

               valuePos = start + relative;

            }

            // The encoded distance is packed at its final position.
            packLong(data, valuePos, encoded);
         }

      }
   }

   /**
    * Write authority check first; null removes the reference.
    */
   void setReference(KeyTypeListNode value) {
      this.checkWriteAuthority();
      this.writeReference(value);
   }

   private void storeReference(KeyTypeListNode value) {
      this.writeReference(value);
   }

   /**
    * The original page is flushed before the same page id is opened through the target session.
    * The clone uses the same slot number.
    */
   public ConcurrentIndex copyTo(Session session) {
      Page origPage = this.getPage();
      // flush runs before the target session fetches the page id, so that fetch comes after this
      // page's changes are flushed.
      origPage.flush();
      Page clonePage = session.getPage(origPage.getPageId());
      // No bytes are copied between slots; the new accessor wraps the same page id and slot number
      // in the target session.
      return fromPageSlot(clonePage, this.getSlot());
   }

   @Override
   protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
      // Locates the slot as the readers do, with one forwarding hop, but calls neither
      // checkInterrupt nor an authority check.
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
               refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               refps = this.getForwardedOid();
            }

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = IndexHeader.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         // pos walks from start through each field in order. Its final value, past the last count
         // or the reference distance, is handed to SerializeState.
         int pos = start;
         int value;
         // Both flag bytes are written as stored. Each packed field is then copied raw in layout
         // order, and deserializeFields reads them back in exactly this order.
         if(!isFirstFlagOmitted(data, start)) {
            // The stored byte is widened into value and cast back, so the byte written equals the
            // byte stored.
            value = data[pos];
            serializer.writeByte((byte)value);
            ++pos;
         }

         if(!isSecondFlagOmitted(data, start)) {
            value = data[pos];
            serializer.writeByte((byte)value);
            ++pos;
         }

         int len;

         assert pos < end;

         // Root page bytes are copied raw, with their length measured from the stored packing.
         len = packedLongLen(data, pos);
         serializer.writeRawBytes(data, pos, len);
         pos += len;

         assert pos < end;

         // Key type bytes, measured as a packed int.
         len = packedIntLen(data, pos);
         serializer.writeRawBytes(data, pos, len);
         pos += len;

         assert pos < end;

         // Value size bytes, measured as a packed int.
         len = packedIntLen(data, pos);
         serializer.writeRawBytes(data, pos, len);
         pos += len;
         long value1;
         long encoded;
         long diff;
         long id1;

         assert pos < end;

         // Tree height bytes, the last field that is always present.
         len = packedIntLen(data, pos);
         serializer.writeRawBytes(data, pos, len);
         pos += len;

         // Each optional count is copied only when its bit in the second flag byte is clear,
         // matching the conditional reads in deserializeFields.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 64) == 0) {
            assert pos < end;

            len = packedLongLen(data, pos);
            serializer.writeRawBytes(data, pos, len);
            pos += len;
         }

         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 32) == 0) {
            assert pos < end;

            len = packedLongLen(data, pos);
            serializer.writeRawBytes(data, pos, len);
            pos += len;
         }

         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 16) == 0) {
            assert pos < end;

            len = packedLongLen(data, pos);
            serializer.writeRawBytes(data, pos, len);
            pos += len;
         }

         Page idpage;
         int idslot;
         KeyTypeListNode value2;
         // Bit 128 clear means a packed distance sits at pos.
         if(!isSecondFlagOmitted(data, start) && (data[start + getFlagSize(data, start)] & 128) == 0) {
            // The distance is unpacked only to find the target node and to move pos past it; none
            // of its bytes reach the stream.
            value1 = unpackLong(data, pos);
            // pos moves past the stored distance even though those bytes are not written out.
            pos += packedLongLen(value1);
            encoded = value1;
            diff = this.getRelDiff(encoded);
            id1 = this.getPageAndSlot() + diff;
            idpage = getPageFromPS(id1);
            idslot = getSlotFromPS(id1);
            // The target node is built from the decoded page and slot, as in readReference.
            value2 = KeyTypeListNode.atSlot(idpage, idslot);
            // A present reference is not copied as bytes. Its packed distance is skipped, and an
            // ObjectSerializeStep for the node is pushed above the SerializeState.
            stack = new SerializeState(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(value2, stack);
         } else {
            // With no reference only SerializeState is pushed, and bit 128 in the written flag
            // byte tells deserializeFields not to expect a type byte.
            stack = new SerializeState(slotpage, start, end, pos, stack);
         }

         // The caller runs the returned stack; with a reference, the node's step sits above
         // SerializeState.
         return stack;
      }
   }

   @Override
   protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
      // flags and bytePos are arrays so DeserializeState can keep them; bytePos[1] selects the
      // second flag inside flags.
      byte[] flags = new byte[2];
      int[] bytePos = new int[2];
      // The two flag bytes are read first, in the order serializeFields wrote them.
      byte flag0 = deserializer.readByte();
      bytePos[0] = 0;
      flags[0] = flag0;
      byte flag1 = deserializer.readByte();
      bytePos[1] = 1;
      flags[1] = flag1;
      // The session from the deserializer is where the new slot is allocated.
      Session session = deserializer.getSession();
      // Reserves one byte per field: two flag bytes, the four fields that are always present, and
      // one for each optional field the second flag marks present. For example, a second flag of 0
      // gives 2+4+4 = 10 bytes. The store calls below resize each byte to its real packed length.
      int len = 2;
      ++len;
      ++len;
      ++len;
      ++len;
      // Each optional field gets a reserved byte only when its bit is clear, the same tests that
      // choose which values are read below.
      if((flags[bytePos[1]] & 64) == 0) {
         ++len;
      }

      if((flags[bytePos[1]] & 32) == 0) {
         ++len;
      }

      if((flags[bytePos[1]] & 16) == 0) {
         ++len;
      }

      if((flags[bytePos[1]] & 128) == 0) {
         ++len;
      }

      byte[] data;
      // currentOwner supplies the page id given to allocateObject, as owner.getPageid() does in
      // allocate.
      StoredObject owner = deserializer.currentOwner();
      long ps = allocateObject(session, owner.getPageid(), len);
      Page page = getPageFromPS(session, ps);
      int slot = getSlotFromPS(ps);
      data = page.getDataReadWrite();
      int offset = getOffset(data, slot);
      // start is the new slot's first byte, found through its slot directory entry.
      int start = Page.readUnsignedShort(data, offset);
      // The flags must be in the slot before any store call, because every writer finds the
      // optional fields, and skips absent ones, by reading these bits from the slot.
      for(int i = 0; i < 2; ++i) {
         data[start + i] = flags[i];
      }

      // From here the store methods address the new slot. They run in layout order, the order
      // serializeFields emitted the values, and they skip the write authority check.
      this.setPageAndSlot(page, slot);
      // readLong and readInt return decoded values, which the store methods pack again, so each
      // field's bytes are rebuilt rather than copied.
      long value = deserializer.readLong();
      this.storeRootPage(value);
      int valueInt = deserializer.readInt();
      this.storeKeytype(valueInt);
      int valueInt2 = deserializer.readInt();
      this.storeValueSize(valueInt2);
      int valueInt3 = deserializer.readInt();
      this.storeTreeHeight(valueInt3);
      long valueLong;
      if((flags[bytePos[1]] & 64) == 0) {
         // If -1 is read here, storeNumberOfKeys sets bit 64 and drops the reserved byte, so the
         // rebuilt flags can differ from the ones read.
         valueLong = deserializer.readLong();
         this.storeNumberOfKeys(valueLong);
      }

      // The node count is read only when bit 32 of the flags read from the stream is clear.
      if((flags[bytePos[1]] & 32) == 0) {
         valueLong = deserializer.readLong();
         this.storeNumberOfNodes(valueLong);
      }

      // The indexed-node count is read only when bit 16 is clear.
      if((flags[bytePos[1]] & 16) == 0) {
         valueLong = deserializer.readLong();
         this.storeNumberOfIndexedNodes(valueLong);
      }

      KeyTypeListNode valueRef;
      // Bit 128 clear means serializeFields pushed a node step, so a type byte comes first in the
      // stream.
      if((flags[bytePos[1]] & 128) == 0) {
         // A type byte of -128 means no referenced object. Any other value goes to forPageSlotType
         // to create the node. That node's fields are read by the ObjectDeserializeStep pushed
         // above the DeserializeState that later stores it.
         int type = deserializer.readByte();
         if(type == -128) {
            stack = new DeserializeState(null, flags, bytePos, stack);
         } else {
            // The node starts with a null page, slot 0 and the type read. Its fields come from the
            // ObjectDeserializeStep pushed on top, and DeserializeState stores the reference
            // afterwards.
            valueRef = KeyTypeListNode.atSlotTyped(null, 0, type);
            stack = new DeserializeState(valueRef, flags, bytePos, stack);
            stack = new ObjectDeserializeStep(valueRef, stack);
         }
      } else {
         // With no reference, DeserializeState is still pushed so that deserializePostProcess
         // runs.
         stack = new DeserializeState(null, flags, bytePos, stack);
      }

      // The caller runs the returned stack, which finishes the reference and post-processing after
      // this method returns.
      return stack;
   }

   @Override
   public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
      // Raw read, so the reference is gathered without a read authority check. The value is null
      // when no reference is stored.
      KeyTypeListNode object = this.readReferenceRaw();
      // addReference receives the node, or null when no reference is stored;
      // addNonXodObjectReferences runs afterwards in either case.
      this.addReference(seen, objectsToProcess, object);
      this.addNonXodObjectReferences(seen, objectsToProcess);
   }

   @Override
   KeyNode getKeyTypeListHead() {
      // The stored reference serves as the head of the key type list. It is read through the
      // authority-checked getter.
      return this.getReference();
   }

   @Override
   public StoredObject cloneObjectTo(Session session) {
      // Delegates to copyTo, so the clone has the same page id and slot number in the target
      // session.
      return this.copyTo(session);
   }

   /**
    * Last step of deserializeFields: stores the reference if one was read, then runs
    * deserializePostProcess.
    */
   private class DeserializeState extends DeserializeStep {

      /**
       * The node to store, or null when the stream carried no reference.
       */
      private final KeyTypeListNode reference;
      /**
       * The two flag bytes as read from the stream, with bytePos locating each one.
       */
      private final byte[] flags;
      private final int[] bytePos;

      DeserializeState(KeyTypeListNode reference, byte[] flags, int[] bytePos, DeserializeStep stack) {
         super(stack);
         this.reference = reference;
         this.flags = flags;
         this.bytePos = bytePos;
      }

      @Override
      protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
         // storeReference skips the write authority check and computes the distance from the slot
         // that setPageAndSlot selected in deserializeFields.
         if(this.reference != null) {
            IndexHeader.this.storeReference(this.reference);
         }

         // Post-processing runs after the reference is stored, or straight away when there is
         // none.
         IndexHeader.this.deserializePostProcess(deserializer);
         return stack;
      }
   }

   /**
    * Last step of serializeFields: holds the slot's page, start, end and position, and runs
    * serializePostProcess.
    */
   private class SerializeState extends PageSlotBase {

      /**
       * The page, start, end and final position from serializeFields go to PageSlotBase unchanged.
       */
      SerializeState(Page slotPage, int start, int end, int pos, SerialFrame next) {
         super(slotPage, start, end, pos, next);
      }

      @Override
      protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
         this.slotPage.getDataReadOnly();
         // Runs serializePostProcess once the header's fields and any referenced node have been
         // written.
         IndexHeader.this.serializePostProcess(serializer);
         return stack;
      }
   }
}
