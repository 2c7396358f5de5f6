/*
 * Reads and writes the fields of a persistent record kept in one page slot: a flag byte, a packed
 * count, two packed arrays of object references (each stored as a capacity and a relative root)
 * and a relative reference to a SegmentBackedNode. Each field reader and writer first resolves the
 * slot, following a forward when the flag byte is -128 (a relative difference stored after it) or
 * -127 (getForwardedOid), then walks the variable-length packed fields in layout order to reach
 * the one it needs. A writer that changes a field's encoded length calls shrinkObject or enlarge,
 * and when enlarge returns true it resolves the slot again and rebuilds the field position from
 * its offset relative to the record start. Arrays grow in steps of 32 through the grow methods,
 * and deserializeFields calls the ensure methods before setting array entries. serializeFields and
 * deserializeFields share one field order: segment id, flag byte, count, then each array's
 * capacity followed by its entries.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout: a flags byte, a packed count, two packed arrays (each a capacity
 * followed by a relative root reference) and a relative reference to a node.
 */
abstract class PackedArray extends Namebase {
   /**
    * Only hands the page and slot of an existing record to Namebase.
    */
   PackedArray(Page page, int slot) {
      super(page, slot);
   }

   /**
    * Allocates a fresh page in the segment and lays out an initial record in slot 0, returning it
    * wrapped as a PersistentNameTable.
    */
   public static PersistentNameTable create(SegmentBase segment, boolean temporary, boolean Type) {
      Session session = segment.getSession();
      // The initial size adds up to 7 bytes: 1 flag byte, 1 byte for the count, 2 bytes for each
      // of the two arrays and 1 byte for the reference.
      int len = 1;
      int offsetSize = len;
      len++;
      len += 2;
      len += 2;
      int offsetParent = len;
      len++;
      // A temporary table takes page type 1 and a persistent one takes page type 3;
      // deserializeFields also uses 3.
      int pagetype = temporary ? 1 : 3;
      Page page = session.getFreePage(segment, pagetype);
      int slot = 0;
      // The record is created in slot 0, and its start offset is read back from the slot table
      // before the flag byte is written.
      byte[] data = initializeOwnerPage(page, len, 7);
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // The flag byte starts at 63, and Type sets bit 6, so the byte is 127 when Type is true.
      // Neither value is at or below -127, so a new record is never treated as forwarded.
      data[start] = 63;
      data[start] |= (Type ? 1 : 0) << 6;
      return new PersistentNameTable(page, slot);
   }

   /**
    * Returns the packed count that follows the flag byte. checkInterrupt runs before any page
    * access.
    */
   private int readCount() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // The two unsigned shorts at offset and offset - 2 hold the record's start and end. An empty
      // or inverted range means the slot holds no valid record, so error 104 is raised with the
      // class name, page id and slot.
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      // a forwarded object keeps its fields in another slot
      if (data[start] <= -127) {
         // With flag -128 the target is this object's own page-and-slot plus the relative
         // difference unpacked right after the flag byte. With -127 it comes from getForwardedOid.
         // Start and end are then read again in the target slot.
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         // The slot number must stay below the unsigned short stored at byte 27 of the target
         // page.
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      // The count is the first field after the flag byte, so it sits at start + 1.
      int fs = start;
      fs++;
      assert fs < end;
      return unpackInt(data, fs);
   }

   int getCount() {
      return this.readCount();
   }

   /**
    * Replaces the packed count in place and resizes the record when the new value encodes to a
    * different length than the old one.
    */
   private void writeCount(int value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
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
      int fo = 0;
      int fs = start;
      fs++;
      fo = fs;
      assert fo < end;
      // Both lengths are compared so the bytes after the count shift exactly as much as needed. If
      // the old count took 1 byte and the new one takes 2, enlarge is asked for 1 more byte at fo.
      oldlen = packedIntLen(data, fo);
      int len = packedIntLen(value);
      if (len < oldlen) {
         // Shrinking removes the surplus bytes at fo, so the smaller encoding then ends where the
         // next field begins.
         shrinkObject(data, slot, fo, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
         // the object may have moved while growing; locate it again
         int relative = fo - start;
         slotpage = this.getPage();
         data = slotpage.getDataReadWrite();
         slot = this.getSlot();
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
         }
         if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : this.getForwardedOid();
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
      // The value is packed only after the space is the right size. Packing it earlier would
      // overwrite the first bytes of the first array's capacity.
      packInt(data, fo, value);
   }

   void setCount(int value) {
      this.writeCount(value);
   }

   /**
    * Skips the flag byte and the packed count, then unpacks the first array's capacity.
    */
   int getFirstCapacity() {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      return unpackInt(data, fs);
   }

   /**
    * Adds 32 slots to the first array and stores the new capacity together with the new root
    * difference.
    */
   private void growFirstCapacity() {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      int capacity = unpackInt(data, fs);
      int capacitylen = packedIntLen(data, fs);
      // The root difference follows the capacity directly. Both are rewritten together below, so
      // their combined old length is what gets resized.
      long rootdiff = unpackLong(data, fs + capacitylen);
      // A stored difference of 0 means the array has no root yet, so 0 is passed on as the
      // absolute root rather than being added to this object's position.
      long root = rootdiff == 0L ? 0L : this.getPageAndSlot() + getRelDiff(rootdiff);
      int newcapacity = capacity + 32;
      // The capacity field's offset from the record start is saved before extendArrayCapacity
      // runs, because the record may be moved by that call.
      int rel = fs - start;
      // extendArrayCapacity receives the old capacity and absolute root and returns the absolute
      // root of the larger array. Unlike the count writer, the slot is then resolved again without
      // any condition.
      long newroot = extendArrayCapacity(capacity, root);
      // extending the array may have moved the object; locate it again
      slotpage = this.getPage();
      data = slotpage.getDataReadWrite();
      slot = this.getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      fs = start + rel;
      // The new root is stored relative to this object, the inverse of the getRelDiff step used
      // when reading it.
      long newrootdiff = getAbsDiff(newroot - this.getPageAndSlot());
      // For example, if the old capacity and root difference took 1 and 3 bytes and the new ones
      // take 2 and 3, oldlen is 4 and len is 5, so enlarge adds 1 byte at fs.
      int oldlen = capacitylen + packedLongLen(rootdiff);
      int newcapacitylen = packedLongLen(newcapacity);
      int len = newcapacitylen + packedLongLen(newrootdiff);
      if (len < oldlen) {
         shrinkObject(data, slot, fs, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fs, len - oldlen)) {
         int relative = fs - start;
         slotpage = this.getPage();
         data = slotpage.getDataReadWrite();
         slot = this.getSlot();
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
         }
         if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : this.getForwardedOid();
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
      // The capacity is written first, and the root difference is written right after it at fs +
      // newcapacitylen.
      packInt(data, fs, newcapacity);
      packLong(data, fs + newcapacitylen, newrootdiff);
   }

   /**
    * Calls growFirstCapacity until the stored capacity reaches the request, re-reading it each
    * time. Starting from 0, a request for 70 grows to 32, 64 and then 96. A request at or below
    * the current capacity changes nothing.
    */
   void ensureFirstCapacity(int capacity) {
      while (this.getFirstCapacity() < capacity) {
         this.growFirstCapacity();
      }
   }

   /**
    * Finds the first array's capacity and root, then looks up the entry at index through
    * getPackedArrayEntry. The index is passed on as given.
    */
   MinetraObject getFirstElement(int index) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      int capacity = unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      // The stored root is relative. A 0 means no root and stays 0; any other value is turned into
      // an absolute page-and-slot.
      long root = unpackLong(data, fs);
      if (root != 0L) {
         root = this.getPageAndSlot() + getRelDiff(root);
      }
      long id = getPackedArrayEntry(capacity, root, index);
      // An entry of 0 means no object is stored there, and null is returned. Any other entry is
      // split into page and slot to rebuild the object.
      if (id == 0L) {
         return null;
      }
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      return MinetraObject.fromPageAndSlot(idpage, idslot);
   }

   /**
    * Stores value's page-and-slot in entry index of the first array, or 0 when value is null. The
    * record bytes are only read here, so the capacity does not change; deserializeFields calls
    * ensureFirstCapacity before it sets entries.
    */
   void setFirstElement(int index, MinetraObject value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      int capacity = unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = unpackLong(data, fs);
      if (root != 0L) {
         root = this.getPageAndSlot() + getRelDiff(root);
      }
      long id = value == null ? 0L : value.getPageAndSlot();
      // Only the packed array is written, through setPackedArrayEntry, using the capacity and
      // absolute root read above.
      setPackedArrayEntry(capacity, root, index, id);
   }

   /**
    * Skips the flag byte, the count, the first capacity and the first root difference, then
    * unpacks the second array's capacity.
    */
   int getSecondCapacity() {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      return unpackInt(data, fs);
   }

   /**
    * Same steps as growFirstCapacity, but the capacity and root it rewrites come after the first
    * array's two fields.
    */
   private void growSecondCapacity() {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      int capacity = unpackInt(data, fs);
      int capacitylen = packedIntLen(data, fs);
      long rootdiff = unpackLong(data, fs + capacitylen);
      long root = rootdiff == 0L ? 0L : this.getPageAndSlot() + getRelDiff(rootdiff);
      int newcapacity = capacity + 32;
      int rel = fs - start;
      // The capacity offset saved just above lets fs be rebuilt after this call has possibly moved
      // the record.
      long newroot = extendArrayCapacity(capacity, root);
      // extending the array may have moved the object; locate it again
      slotpage = this.getPage();
      data = slotpage.getDataReadWrite();
      slot = this.getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      fs = start + rel;
      long newrootdiff = getAbsDiff(newroot - this.getPageAndSlot());
      // Capacity and root difference are resized as one block, starting at the second capacity's
      // offset.
      int oldlen = capacitylen + packedLongLen(rootdiff);
      int newcapacitylen = packedLongLen(newcapacity);
      int len = newcapacitylen + packedLongLen(newrootdiff);
      if (len < oldlen) {
         shrinkObject(data, slot, fs, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fs, len - oldlen)) {
         int relative = fs - start;
         slotpage = this.getPage();
         data = slotpage.getDataReadWrite();
         slot = this.getSlot();
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
         }
         if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : this.getForwardedOid();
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
      packInt(data, fs, newcapacity);
      packLong(data, fs + newcapacitylen, newrootdiff);
   }

   /**
    * Grows the second array in steps of 32 until it holds at least capacity entries. For example,
    * a request for 33 starting from 32 takes one grow, to 64.
    */
   void ensureSecondCapacity(int capacity) {
      while (this.getSecondCapacity() < capacity) {
         this.growSecondCapacity();
      }
   }

   /**
    * Reads entry index of the second array and returns null for an empty entry, as getFirstElement
    * does for the first array.
    */
   MinetraObject getSecondElement(int index) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      int capacity = unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = unpackLong(data, fs);
      if (root != 0L) {
         root = this.getPageAndSlot() + getRelDiff(root);
      }
      long id = getPackedArrayEntry(capacity, root, index);
      if (id == 0L) {
         return null;
      }
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      return MinetraObject.fromPageAndSlot(idpage, idslot);
   }

   /**
    * Stores value's page-and-slot in entry index of the second array, or 0 when value is null,
    * without changing the array's capacity.
    */
   void setSecondElement(int index, MinetraObject value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      int capacity = unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = unpackLong(data, fs);
      if (root != 0L) {
         root = this.getPageAndSlot() + getRelDiff(root);
      }
      long id = value == null ? 0L : value.getPageAndSlot();
      setPackedArrayEntry(capacity, root, index, id);
   }

   /**
    * Reads the last field, the node reference. checkInterrupt runs before any page access.
    */
   private SegmentBackedNode readReference() {
      this.checkInterrupt();
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      // Five packed fields lie before the reference: the count, then capacity and root for each of
      // the two arrays. Each one is skipped by its own encoded length.
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      assert fs < end;
      long d = unpackLong(data, fs);
      // A stored 0 means no reference, and null is returned.
      if (d == 0L) {
         return null;
      }
      long diff = getRelDiff(d);
      // The stored value is turned into a signed difference by getRelDiff and added to this
      // object's page-and-slot. The result is split into page and slot for SegmentBackedNode.wrap.
      long id = this.getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      return SegmentBackedNode.wrap(idpage, idslot);
   }

   public SegmentBackedNode getReference() {
      return this.readReference();
   }

   /**
    * Stores value as a difference from this object's page-and-slot, or 0 for null, and resizes the
    * record when the encoded length changes.
    */
   private void writeReference(SegmentBackedNode value) {
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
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
      int fo = 0;
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      fs += packedLongLen(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
      long d;
      if (value == null) {
         d = 0L;
      } else {
         // The assertion rules out a reference to this object itself, whose difference would be
         // zero. getAbsDiff then turns the signed difference into the stored form.
         long diff = value.getPageAndSlot() - this.getPageAndSlot();
         assert diff != 0L : diff;
         d = getAbsDiff(diff);
      }
      int len = packedLongLen(d);
      // Since the reference is the last field, changing its length only moves the end of the
      // record.
      if (len < oldlen) {
         shrinkObject(data, slot, fo, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
         int relative = fo - start;
         slotpage = this.getPage();
         data = slotpage.getDataReadWrite();
         slot = this.getSlot();
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
         }
         if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : this.getForwardedOid();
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
      packLong(data, fo, d);
   }

   void setReference(SegmentBackedNode value) {
      this.writeReference(value);
   }

   /**
    * Builds a PersistentNameTable over the same page id and slot in another session. The original
    * page is flushed first, so the target session fetches the page only after that flush.
    */
   @Override
   public PersistentNameTable cloneObjectTo(Session session) {
      Page origPage = this.getPage();
      origPage.flush();
      Page clonePage = session.getPage(origPage.getPageId());
      return new PersistentNameTable(clonePage, this.getSlot());
   }

   @Override
   protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
      // The segment id is written first so that deserializeFields can look up the segment before
      // it allocates a page.
      serializer.writeString(this.getSegmentRef().getId());
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      // The flag byte is taken from the resolved record, so a forwarded object writes its target's
      // flags, not the forward marker.
      int value = data[fs];
      serializer.writeByte((byte) value);
      fs++;
      assert fs < end;
      int len = packedIntLen(data, fs);
      // The count is decoded and written as an int, matching readInt in deserializeFields.
      serializer.writeInt(unpackInt(data, fs));
      fs += len;
      // After the count, fs is advanced by the encoded length of each value just read, so the
      // second array's capacity is read right after the first root difference.
      int capacity = unpackInt(data, fs);
      fs += packedIntLen(capacity);
      long rootdiff = unpackLong(data, fs);
      fs += packedLongLen(rootdiff);
      long root = rootdiff == 0L ? 0L : this.getPageAndSlot() + getRelDiff(rootdiff);
      serializer.writeInt(capacity);
      // Every slot up to capacity is written, empty ones included as null, so the reader gets
      // exactly capacity entries per array.
      for (int i = 0; i < capacity; i++) {
         long id = getPackedArrayEntry(capacity, root, i);
         MinetraObject object;
         if (id == 0L) {
            object = null;
         } else {
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            object = MinetraObject.fromPageAndSlot(idpage, idslot);
         }
         serializer.writeObject(object);
      }
      int capacity1 = unpackInt(data, fs);
      fs += packedIntLen(capacity1);
      long rootdiff1 = unpackLong(data, fs);
      fs += packedLongLen(rootdiff1);
      long root1 = rootdiff1 == 0L ? 0L : this.getPageAndSlot() + getRelDiff(rootdiff1);
      serializer.writeInt(capacity1);
      for (int i = 0; i < capacity1; i++) {
         long id = getPackedArrayEntry(capacity1, root1, i);
         MinetraObject object;
         if (id == 0L) {
            object = null;
         } else {
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            object = MinetraObject.fromPageAndSlot(idpage, idslot);
         }
         serializer.writeObject(object);
      }
      // The reference difference is read and skipped here. It is not written to the stream.
      long d = unpackLong(data, fs);
      fs += packedLongLen(d);
      // Post-process and owner fields follow the arrays, in the same order deserializeFields reads
      // them back.
      this.serializePostProcess(serializer);
      this.serializeOwnerFields(serializer);
      return stack;
   }

   @Override
   protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
      String segmentId = deserializer.readString();
      SegmentBase segment = deserializer.getNodeById(segmentId);
      int numflags = 1;
      byte[] flags = new byte[numflags];
      for (int i = 0; i < numflags; i++) {
         flags[i] = deserializer.readByte();
      }
      Session session = deserializer.getSession();
      // The new record gets the same 7-byte initial size that create uses.
      int len = 1;
      len++;
      len += 2;
      len += 2;
      len++;
      // Page type 3 is always used here, the type create picks for a table that is not temporary.
      int pagetype = 3;
      Page page = session.getFreePage(segment, pagetype);
      int slot = 0;
      byte[] data = initializeOwnerPage(page, len, 7);
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // The stored flag byte is copied over unchanged, including any Type bit.
      for (int i = 0; i < numflags; i++) {
         data[start + i] = flags[i];
      }
      // This object is pointed at the new slot before any setter runs, because every setter finds
      // the record through getPage and getSlot.
      this.setPageAndSlot(page, slot);
      // pushOwner is called before the nested objects are deserialized and popOwner only after the
      // owner fields, so the nested deserialize calls run while this object is pushed.
      deserializer.pushOwner(this);
      int value = deserializer.readInt();
      this.setCount(value);
      int capacity = deserializer.readInt();
      // Capacity grows only in steps of 32, so the stored capacity can exceed the serialized one.
      // If the record starts at 0, a serialized 40 gives a stored 64, and slots 40 to 63 stay
      // empty.
      this.ensureFirstCapacity(capacity);
      for (int i = 0; i < capacity; i++) {
         int type = deserializer.readByte();
         // -128 marks an empty entry
         if (type != -128) {
            // createForType builds an object of the stored type with a null page and slot 0.
            // deserializer.deserialize then fills it before it is stored in the array.
            MinetraObject object = MinetraObject.createForType(null, 0, type);
            deserializer.deserialize(object);
            this.setFirstElement(i, object);
         }
      }
      int capacity1 = deserializer.readInt();
      // The second array is grown only after all first-array entries are set. Its serialized
      // entries come after the first array's in the stream.
      this.ensureSecondCapacity(capacity1);
      for (int i = 0; i < capacity1; i++) {
         int type = deserializer.readByte();
         if (type != -128) {
            MinetraObject object = MinetraObject.createForType(null, 0, type);
            deserializer.deserialize(object);
            this.setSecondElement(i, object);
         }
      }
      this.deserializePostProcess(deserializer);
      this.deserializeOwnerFields(deserializer);
      deserializer.popOwner();
      return stack;
   }

   /**
    * Collects this object's references into seen and objectsToProcess: special owner objects
    * first, then both arrays' nodes and entries, then the node reference and the remaining non-Xod
    * references.
    */
   @Override
   public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
      this.addSpecialOwnerObjects(seen);
      Page slotpage = this.getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = this.getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
         long refps = data[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
         slotpage = getPageFromPS(refps);
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = getOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int fs = start;
      fs++;
      fs += packedIntLen(data, fs);
      int capacity = unpackInt(data, fs);
      fs += packedIntLen(data, fs);
      assert fs < end;
      long root = unpackLong(data, fs);
      if (root != 0L) {
         root = this.getPageAndSlot() + getRelDiff(root);
      }
      // The array's own storage nodes are added before its entries. Each getFirstElement call in
      // the loop resolves the record again from the start.
      this.addPackedArrayNodes(seen, capacity, root);
      for (int i = 0; i < capacity; i++) {
         MinetraObject object = this.getFirstElement(i);
         this.addReference(seen, objectsToProcess, object);
      }
      // The record is resolved again from scratch for the second array, because the calls in the
      // first loop may have left data and start out of date.
      Page slotpage1 = this.getPage();
      byte[] data1 = slotpage1.getDataReadOnly();
      int slot1 = this.getSlot();
      int offset1 = getOffset(data1, slot1);
      int start1 = Page.readUnsignedShort(data1, offset1);
      int end1 = Page.readUnsignedShort(data1, offset1 - 2);
      if (end1 <= start1) {
         throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data1[start1] <= -127) {
         long refps = data1[start1] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data1, start1 + 1))
               : this.getForwardedOid();
         slotpage1 = getPageFromPS(refps);
         data1 = slotpage1.getDataReadOnly();
         slot1 = getSlotFromPS(refps);
         assert slot1 < Page.readUnsignedShort(data1, 27) : slot1;
         offset1 = getOffset(data1, slot1);
         start1 = Page.readUnsignedShort(data1, offset1);
         end1 = Page.readUnsignedShort(data1, offset1 - 2);
         assert end1 > start1;
      }
      int fs1 = start1;
      fs1++;
      fs1 += packedIntLen(data1, fs1);
      fs1 += packedIntLen(data1, fs1);
      fs1 += packedLongLen(data1, fs1);
      int capacity1 = unpackInt(data1, fs1);
      fs1 += packedIntLen(data1, fs1);
      assert fs1 < end1;
      long root1 = unpackLong(data1, fs1);
      if (root1 != 0L) {
         root1 = this.getPageAndSlot() + getRelDiff(root1);
      }
      this.addPackedArrayNodes(seen, capacity1, root1);
      for (int i = 0; i < capacity1; i++) {
         MinetraObject object = this.getSecondElement(i);
         this.addReference(seen, objectsToProcess, object);
      }
      // A null reference is passed to addReference just like a null array entry.
      SegmentBackedNode object = this.getReference();
      this.addReference(seen, objectsToProcess, object);
      this.addNonXodObjectReferences(seen, objectsToProcess);
   }
}
