/*
 * Keeps a growable array of MappingEntry references in a page-slot record whose bytes are a flag
 * byte, a packed header int, a packed capacity and a packed root difference that locates the
 * packed-array nodes holding the entries. Each method that reads the fields first resolves the
 * record from the slot directory, throws OBJECT_DEAD when its end does not exceed its start, and
 * follows a forward marker to the slot that really holds the fields. Writers that change a packed
 * field's byte length shrink or enlarge the record in place. When enlarging moves the record, they
 * resolve it again and reapply the field's offset from the record start. Capacity grows through
 * ensureCapacity in 32-entry steps, and serialization writes header, capacity and every entry in
 * the order that deserialization replays into a fresh owner page.
 */
package com.minetra.lucene.store;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.kernel.SegmentBase;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no fields of its own, so every value is read from the page bytes on each call. The
 * constructor only binds the object to a page and slot.
 */
abstract class PackedArrayBase extends StoredObject {
   PackedArrayBase(Page page, int slot) {
      super(page, slot);
   }

   /**
    * Binds a MappingList to an existing record without reading it, so a dead or forwarded record
    * is only noticed when a field is first accessed.
    */
   public static MappingList openAt(Page page, int slot) {
      return new MappingList(page, slot);
   }

   public static MappingList openAtTyped(Page page, int slot, int type) {
      return new MappingList(page, slot);
   }

   /**
    * Allocates a new page from the segment's session and lays out a fresh record in slot 0. The
    * record length is one flag byte, plus the packed length of returnableFieldFormat, plus two
    * further bytes that this method does not write itself. The format becomes the header int that
    * readHeaderInt returns.
    */
   public static MappingList create(SegmentBase segment, boolean temporary, int returnableFieldFormat) {
      Session session = segment.getSession();
      int len = 1;
      len += packedIntLen(returnableFieldFormat);
      len += 2;
      int pageType;
      if(temporary) {
         pageType = 1;
      } else {
         pageType = 3;
      }

      Page page = session.getFreePage(segment, pageType);
      byte[] data = initializeOwnerPage(page, len, 12);
      // Slot 0's directory entry gives the position where the new record starts.
      int offset = getOffset(data, 0);
      int start = Page.readUnsignedShort(data, offset);
      // 127 is the flag value every new record gets here. Readers only treat values at or below
      // -127 as forward markers.
      data[start] = 127;
      packInt(data, start + 1, returnableFieldFormat);
      return new MappingList(page, 0);
   }

   private static int extraHeaderLength(byte[] data, int start) {
      return 0;
   }

   /**
    * Always false, so serializeFields always writes the flag byte to the stream.
    */
   private static boolean hasNoFlagByte(byte[] data, int start) {
      return false;
   }

   private boolean isInline() {
      return false;
   }

   /**
    * Every record has exactly one flag byte, so each parser skips one byte from start to reach the
    * header int.
    */
   private static int flagByteLength(byte[] data, int start) {
      return 1;
   }

   /**
    * Checks for interruption, resolves the record, skips the flag byte and unpacks the header int
    * that immediately follows it.
    */
   private int readHeaderInt() {
      this.checkInterrupt();
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // The slot directory keeps the record's start at offset and its end two bytes before it. A
      // record whose end does not exceed its start is treated as dead.
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         // A record marked with -128 or -127 is forwarded; follow it to the slot holding the fields.
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               // The -128 marker has a packed relative difference right after it; adding that
               // difference to this object's own page-and-slot gives the target.
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               // The only other value at or below -127 is -127, whose target comes from
               // getForwardedOid instead.
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);

         assert pos < end;

         return unpackInt(data, pos);
      }
   }

   /**
    * Performs the read authority check before reading, which readHeaderIntInternal does not.
    */
   int readHeaderIntChecked() {
      this.checkReadAuthority();
      return this.readHeaderInt();
   }

   private int readHeaderIntInternal() {
      return this.readHeaderInt();
   }

   /**
    * Rewrites the header int in place. Because the field is packed, its byte length can change. If
    * the old value packed to one byte and the new one needs three, two bytes are inserted at the
    * field before packing. A shorter value removes its surplus with shrinkObject. Either way, the
    * capacity and root difference that follow stay directly behind the field.
    */
   private void writeHeaderInt(int value) {
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadWrite();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         int fieldOffset = pos;

         assert fieldOffset < end;

         // Compares the length of the packed value now stored, measured from the bytes, with the
         // length the new value needs.
         int oldLen = packedIntLen(data, fieldOffset);
         int len = packedIntLen(value);
         if(len < oldLen) {
            shrinkObject(data, slot, fieldOffset, oldLen - len);
         } else if(len > oldLen && enlarge(data, slot, fieldOffset, len - oldLen)) {
            // The record moved while enlarging; locate it again.
            int relative = fieldOffset - start;
            // The field keeps its distance from the record start, so fieldOffset is rebuilt from
            // the new start plus relative after the record is found again.
            slotPage = this.getPage();
            data = slotPage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            // The relocated record gets the same dead and forward checks as the first lookup.
            if(end <= start) {
               throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }

            if(data[start] <= -127) {
               long target;
               if(data[start] == Byte.MIN_VALUE) {
                  target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
               } else {
                  target = this.getForwardedOid();
               }

               slotPage = this.getPageFromPS(target);
               data = slotPage.getDataReadWrite();
               slot = this.getSlotFromPS(target);

               assert slot < Page.readUnsignedShort(data, 27) : slot;

               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);

               assert end > start;
            }

            fieldOffset = start + relative;
         }

         packInt(data, fieldOffset, value);
      }
   }

   /**
    * Checks write authority, then rewrites the field. storeHeaderInt skips the check and is what
    * deserialization uses.
    */
   void setHeaderInt(int value) {
      this.checkWriteAuthority();
      this.writeHeaderInt(value);
   }

   private void storeHeaderInt(int value) {
      this.writeHeaderInt(value);
   }

   /**
    * Skips the flag byte and the packed header int to unpack the capacity. Unlike readHeaderInt,
    * it makes no interrupt or authority check.
    */
   int readCapacity() {
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         pos += packedIntLen(data, pos);
         return unpackInt(data, pos);
      }
   }

   /**
    * Adds 32 entries of capacity. extendArrayCapacity receives the old capacity and the absolute
    * root and returns the new root. The capacity and root difference fields are then rewritten
    * together, so capacity 32 with root R becomes 64 with the difference of the returned root.
    */
   private void growCapacity() {
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadWrite();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         pos += packedIntLen(data, pos);
         int capacity = unpackInt(data, pos);
         // The root difference is packed right after the capacity, at the capacity offset plus the
         // capacity's packed length.
         int capacityLen = packedIntLen(data, pos);
         long rootDiff = unpackLong(data, pos + capacityLen);
         // A stored difference of zero stands for no root, so the absolute root stays 0 rather
         // than becoming this object's own page-and-slot.
         long root = rootDiff == 0L?0L:this.getPageAndSlot() + this.getRelDiff(rootDiff);
         // The array grows in steps of 32 entries.
         int newCapacity = capacity + 32;
         // The record is resolved again after extendArrayCapacity, so the capacity field is later
         // found by this distance from the new start.
         int rel = pos - start;
         long newRoot = this.extendArrayCapacity(capacity, root);
         slotPage = this.getPage();
         data = slotPage.getDataReadWrite();
         slot = this.getSlot();
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if(end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
         } else {
            if(data[start] <= -127) {
               long target;
               if(data[start] == Byte.MIN_VALUE) {
                  target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
               } else {
                  target = this.getForwardedOid();
               }

               slotPage = this.getPageFromPS(target);
               data = slotPage.getDataReadWrite();
               slot = this.getSlotFromPS(target);

               assert slot < Page.readUnsignedShort(data, 27) : slot;

               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);

               assert end > start;
            }

            pos = start + rel;
            // The new root is stored relative to this object's own page-and-slot through
            // getAbsDiff, matching the getRelDiff used when reading.
            long newRootDiff = this.getAbsDiff(newRoot - this.getPageAndSlot());
            // Old and new lengths cover both fields, so one shrink or enlarge at the capacity
            // offset resizes the pair before both are packed again.
            int oldLen = capacityLen + packedLongLen(rootDiff);
            int newCapacityLen = packedLongLen(newCapacity);
            int len = newCapacityLen;
            len += packedLongLen(newRootDiff);
            if(len < oldLen) {
               shrinkObject(data, slot, pos, oldLen - len);
            } else if(len > oldLen && enlarge(data, slot, pos, len - oldLen)) {
               int relative = pos - start;
               slotPage = this.getPage();
               data = slotPage.getDataReadWrite();
               slot = this.getSlot();
               offset = getOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if(end <= start) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
               }

               if(data[start] <= -127) {
                  long target;
                  if(data[start] == Byte.MIN_VALUE) {
                     target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                  } else {
                     target = this.getForwardedOid();
                  }

                  slotPage = this.getPageFromPS(target);
                  data = slotPage.getDataReadWrite();
                  slot = this.getSlotFromPS(target);

                  assert slot < Page.readUnsignedShort(data, 27) : slot;

                  offset = getOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);

                  assert end > start;
               }

               pos = start + relative;
            }

            // The root difference is packed directly after the capacity, at the length computed
            // for the new capacity.
            packInt(data, pos, newCapacity);
            packLong(data, pos + newCapacityLen, newRootDiff);
         }
      }
   }

   /**
    * Grows one step at a time until the stored capacity reaches the request, rereading it on each
    * pass. From 0, a request of 40 grows to 32, then 64, and stops. A request at or below the
    * current capacity, including zero or a negative one, changes nothing.
    */
   void ensureCapacity(int capacity) {
      while(this.readCapacity() < capacity) {
         this.growCapacity();
      }

   }

   /**
    * Reads capacity and root from the record and asks getPackedArrayEntry for the id at index. An
    * id of 0 is an empty entry and yields null. Any other id is split into page and slot to bind a
    * MappingEntry.
    */
   MappingEntry getEntry(int index) {
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         pos += packedIntLen(data, pos);
         int capacity = unpackInt(data, pos);
         pos += packedIntLen(data, pos);

         assert pos < end;

         // Uses the same zero rule as growCapacity: a zero difference stays 0 instead of becoming
         // an absolute id.
         long root = unpackLong(data, pos);
         if(root != 0L) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
         }

         long id = this.getPackedArrayEntry(capacity, root, index);
         if(id == 0L) {
            return null;
         } else {
            Page idPage = this.getPageFromPS(id);
            int idSlot = this.getSlotFromPS(id);
            return MappingEntry.ofPage(idPage, idSlot);
         }
      }
   }

   /**
    * Resolves the record read-only because only capacity and root are needed from it. The id
    * itself is written through setPackedArrayEntry. A null value stores 0, which getEntry reads
    * back as null.
    */
   void setEntry(int index, MappingEntry value) {
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         pos += packedIntLen(data, pos);
         int capacity = unpackInt(data, pos);
         pos += packedIntLen(data, pos);

         assert pos < end;

         long root = unpackLong(data, pos);
         if(root != 0L) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
         }

         long id = value == null?0L:value.getPageAndSlot();
         this.setPackedArrayEntry(capacity, root, index, id);
      }
   }

   /**
    * Reads capacity and root the same way as getEntry and hands them to deleteArrayNodes. The
    * record itself is not changed here.
    */
   private void freeNodes() {
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         pos += packedIntLen(data, pos);
         int capacity = unpackInt(data, pos);
         pos += packedIntLen(data, pos);

         assert pos < end;

         long root = unpackLong(data, pos);
         if(root != 0L) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
         }

         this.deleteArrayNodes(capacity, root);
      }
   }

   /**
    * Flushes the original page, then fetches the page with the same id from the given session. It
    * binds a MappingList to the same slot, so the result reads the record through that session.
    */
   public MappingList copyForSession(Session session) {
      Page origPage = this.getPage();
      origPage.flush();
      Page clonePage = session.getPage(origPage.getPageId());
      return openAt(clonePage, this.getSlot());
   }

   /**
    * Writes, in this order: the segment id, the flag byte, the header int's packed bytes, the
    * capacity as a plain int, then one object per index below capacity. After those come the
    * post-process and owner fields. deserializeFields reads the stream back in the same order, so
    * both must change together.
    */
   @Override
   protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
      serializer.writeString(this.getSegmentRef().getId());
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         if(!hasNoFlagByte(data, start)) {
            int flags = data[pos];
            serializer.writeByte((byte)flags);
            ++pos;
         }

         assert pos < end;

         int len = packedIntLen(data, pos);
         // The header int is copied as the same packed bytes it has on the page, not re-encoded.
         serializer.writeRawBytes(data, pos, len);
         pos += len;
         int capacity = unpackInt(data, pos);
         pos += packedIntLen(capacity);
         long rootDiff = unpackLong(data, pos);
         packedLongLen(rootDiff);
         long root;
         if(rootDiff == 0L) {
            root = 0L;
         } else {
            // The absolute root is passed to getPackedArrayEntry, just as in getEntry.
            root = this.getPageAndSlot() + this.getRelDiff(rootDiff);
         }

         serializer.writeInt(capacity);

         // Every index below capacity is written, empty ones included as null, so exactly capacity
         // objects follow the count.
         for(int i = 0; i < capacity; ++i) {
            long id = this.getPackedArrayEntry(capacity, root, i);
            MappingEntry object;
            if(id == 0L) {
               object = null;
            } else {
               Page idPage = this.getPageFromPS(id);
               int idSlot = this.getSlotFromPS(id);
               object = MappingEntry.ofPage(idPage, idSlot);
            }

            serializer.writeObject(object);
         }

         this.serializePostProcess(serializer);
         this.serializeOwnerFields(serializer);
         return stack;
      }
   }

   /**
    * Rebuilds the list in a new owner page of the resolved segment from the stream written by
    * serializeFields. The flag byte is copied into slot 0's record before this object is bound to
    * that slot. This order matters because storeHeaderInt and the later calls resolve the record
    * through the bound page and slot. The object stays pushed as owner while its entries and owner
    * fields are read.
    */
   @Override
   protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
      String segmentId = deserializer.readString();
      SegmentBase segment = deserializer.getNodeById(segmentId);
      byte[] flags = new byte[1];
      int[] bytePos = new int[1];
      byte flagByte = deserializer.readByte();
      byte initialPos = 0;
      bytePos[0] = initialPos;
      flags[0] = flagByte;
      Session session = deserializer.getSession();
      Page page = session.getFreePage(segment, Session.PAGETYPE_OBJECTOWNER);
      // Reserves a 4-byte record in slot 0. writeHeaderInt and growCapacity enlarge it later when
      // a packed field needs more bytes.
      byte[] data = initializeOwnerPage(page, 4, 12);
      int offset = getOffset(data, 0);
      int start = Page.readUnsignedShort(data, offset);
      int i = 0;

      // The copy step runs once. With i at 0, flags[0] goes into the record's first byte. With i
      // at 1, the reading branch runs and returns.
      while(true) {
         if(i >= 1) {
            this.setPageAndSlot(page, 0);
            deserializer.pushOwner(this);
            int value = deserializer.readInt();
            this.storeHeaderInt(value);
            int capacity = deserializer.readInt();
            // Afterwards capacity is at least the count read, possibly more because growCapacity
            // adds 32 at a time.
            this.ensureCapacity(capacity);

            for(int index = 0; index < capacity; ++index) {
               int type = deserializer.readByte();
               // -128 marks an empty entry
               if(type != -128) {
                  // An entry built with no page and the read type is passed to readObject and then
                  // stored at index. Indices marked empty are skipped and stay 0.
                  MappingEntry entry = MappingEntry.ofPageTyped(null, 0, type);
                  deserializer.readObject(entry);
                  this.setEntry(index, entry);
               }
            }

            this.deserializePostProcess(deserializer);
            this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
         }

         data[start + 0] = flags[i];
         ++i;
      }
   }

   /**
    * Adds the special owner objects first, then the packed-array nodes reached from the root. Each
    * entry below capacity then goes to addReference, with empty entries passed as null, and
    * non-Xod references come last. getEntry resolves the record again for every index.
    */
   @Override
   public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
      this.addSpecialOwnerObjects(seen);
      Page slotPage = this.getPage();
      byte[] data = slotPage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start) {
         throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      } else {
         if(data[start] <= -127) {
            long target;
            if(data[start] == Byte.MIN_VALUE) {
               target = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
            } else {
               target = this.getForwardedOid();
            }

            slotPage = this.getPageFromPS(target);
            data = slotPage.getDataReadOnly();
            slot = this.getSlotFromPS(target);

            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert end > start;
         }

         int pos = start;
         pos += flagByteLength(data, start);
         pos += packedIntLen(data, pos);
         int capacity = unpackInt(data, pos);
         pos += packedIntLen(data, pos);

         assert pos < end;

         long root = unpackLong(data, pos);
         if(root != 0L) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
         }

         this.addPackedArrayNodes(seen, capacity, root);

         for(int i = 0; i < capacity; ++i) {
            MappingEntry object = this.getEntry(i);
            this.addReference(seen, objectsToProcess, object);
         }

         this.addNonXodObjectReferences(seen, objectsToProcess);
      }
   }

   /**
    * Cloning into another session is the same page re-open that copyForSession performs.
    */
   @Override
   public StoredObject cloneObjectTo(Session session) {
      return this.copyForSession(session);
   }
}
