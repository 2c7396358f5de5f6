/*
 * Stores an index entry as a slotted record on a page: three flag bytes followed by four
 * variable-length packed longs holding a primary key, a second key, a reference to the owning
 * MinetraIndex and a reference to a DomLibrary document. Each reader and writer first finds the
 * record's bytes through the slot's offset entry and follows a forwarding header to another slot
 * when there is one. It then walks the packed fields in order to reach the one it needs.
 * References are stored as encoded differences between the target's page-and-slot and this entry's
 * own, with zero meaning null. Public getters and setters check read or write authority and then
 * call private read and write methods, which the deserialization restore paths call directly.
 * Serialization and deserialization are split into chained steps, so the referenced document is
 * handled by its own step with a continuation behind it that finishes this entry.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base of persistent index entries.
 */
abstract class AbstractIndexEntry extends StoredObject {

    /**
     * Creates a new instance of this class in a Slot.
     *
     * @param page the MinetraSession-specific page from which the instance was retrieved.
     * @param slot the slot in the page from which the instance was retrieved.
     */
    AbstractIndexEntry(Page page, int slot) {
        // Wraps a slot that is already allocated; no bytes of the record are read or written here.
        super(page, slot);

    }

    /**
     * Creates an IndexInConstruction for an existing Slot.
     *
     * @param page the page in which the instance lives.
     *
     * @return the new instance.
     */
    public static IndexInConstruction create(Page page, int slot,
            int nrIndexes) {
        // Only wraps the given page and slot in an IndexInConstruction; the record bytes are not
        // touched.
        return new IndexInConstruction(page, slot);
    }

    /**
     * Allocates a new entry near the owner and initializes its flag bytes.
     *
     * @param owner the node near which the entry is allocated.
     *
     * @return the newly created instance.
     */
    public static IndexInConstruction createRoot(DomLibrary owner) {
        // The session comes from the owner, and the new slot is allocated relative to the owner's
        // page id.
        Session session = owner.getSession();
        // One byte is reserved per packed field on top of the three flag bytes, giving a 7-byte
        // record; a field that needs more bytes later grows the slot through enlarge.
        int length = 3;// Size of byte flags[].
        length++;// value
        length++;// secondValue
        length++;// index
        length++;// document
        long ps = AbstractIndexEntry.allocateObject(session, owner
                .getPageid(), length);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        // Read-write access is needed because the flag bytes are written straight into the page
        // array.
        byte[] data = page.getDataReadWrite();
        int offset = StoredObject.getOffset(data, slot);
        // The slot's offset entry holds the record's start position as an unsigned short, and the
        // flags are written from there.
        int start = Page.readUnsignedShort(data, offset);
        int s = start;
        {
            // Only the three flag bytes get fixed values here; the four packed fields after them
            // are not written by this method.
            data[s] = (byte) 127;
            data[s + 1] = (byte) -1;
            data[s + 2] = (byte) -1;
        }
        return new IndexInConstruction(page, slot);
    }

    // Setters and getters

    private long readValue() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The two bytes just before the slot's offset entry hold the record end, so a valid record
        // needs end greater than start; an empty or inverted range raises a MinetraException
        // naming the class, page id and slot.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          // A first byte of -128 or -127 marks a forwarded record. After -128 comes a packed
          // relative difference that is added to this object's page-and-slot, while -127 takes the
          // target from getForwardedOid. The lookup is then redone once on the target slot, with
          // no loop for further forwarding.
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // The primary key is the first packed field, right after the three flag bytes; for a
        // record starting at 40 it is unpacked from byte 43.
        int fs = start;
        fs += 3;
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * Returns the primary key of this entry.
     *
     * @return the primary key value.
     */
    long getValue() {
        // The authority check runs before any page access, so a caller without read authority
        // fails before the record is touched.
        checkReadAuthority();
        return readValue();
    }

    private void writeValue(long value) {
        // Resolves the record the same way readValue does, but through read-write page data,
        // because the field may be rewritten, shrunk or grown.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            // The forwarded target is also opened read-write, since that is where the field bytes
            // are actually changed.
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // oldlen is the byte count of the current encoding, read from the stored bytes, and is
        // compared with the length the new value needs.
        int oldlen = 0;
      {
        int fo = 0;
        {
            int fs = start;
            fs += 3;
            {
                fo = fs; assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            
        }
        // A shorter encoding shrinks the record by the difference (old 3 bytes, new 1 byte: shrink
        // by 2). A longer one calls enlarge. With equal lengths the new value is packed over the
        // old bytes without resizing.
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)) {
            // When enlarge returns true, the array and offsets held here are discarded. The record
            // is located again through getPage and getSlot, forwarding included, and fo is rebuilt
            // from its distance to the record start. A false result keeps writing into the current
            // array at fo.
            int relative = (fo - start);
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
          { // follow the hardlink
              if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
              }
          }
            // Example: start 40 and fo 43 give relative 3; if the record now starts at 100, the
            // field is written at 103.
            fo = (start + relative);
        }
        // At this point fo has exactly len bytes of room for the new encoding.
        packLong(data, fo, value);
      }
    }

    /**
     * Stores the primary key of this entry.
     *
     * @param value the primary key value.
     */
    void setValue(long value) {
        // Write authority is checked before the record can be resized or rewritten.
        checkWriteAuthority();
        writeValue(value);
    }

    private void restoreValue(long value) {
        // Restore path used during deserialization; it skips the write authority check that
        // setValue performs.
        writeValue(value);
    }

    private long readSecondValue() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // The second key follows the primary key, so its offset is start + 3 plus the primary
        // key's encoded length.
        int fs = start;
        fs += 3;
        // The skip uses the length encoded in the stored bytes, so the offset is right whatever
        // size the primary key takes.
        fs += packedLongLen(data, fs);
        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * Returns the second key of this entry.
     *
     * @return the second key value.
     */
    long getSecondValue() {
        checkReadAuthority();
        return readSecondValue();
    }

    private void writeSecondValue(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // The field is found by skipping the flags and the packed primary key; resizing and
        // re-resolving after enlarge work as in writeValue.
        int oldlen = 0;
      {
        int fo = 0;
        {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            {
                fo = fs; assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            
        }
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)) {
            // Only the distance from the record start is kept across a move, because the absolute
            // position and the array may both change.
            int relative = (fo - start);
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
          { // follow the hardlink
              if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
              }
          }
            fo = (start + relative);
        }
        packLong(data, fo, value);
      }
    }

    /**
     * Sets the second key of this entry.
     *
     * @param value the second key value.
     */
    void setSecondValue(long value) {
        checkWriteAuthority();
        writeSecondValue(value);
    }

    private void restoreSecondValue(long value) {
        // Restore path for deserialization, without the write authority check.
        writeSecondValue(value);
    }

    private MinetraIndex readIndex() {
        // Passes lock type 0 to readIndexLocked, which uses it when fetching the index page's
        // data.
        return readIndexLocked(0);
    }

    private MinetraIndex readIndexLocked(int lockType) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // The index reference is the third packed field, after the flags and both keys.
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        // Example: start 40 with keys of 2 and 1 bytes puts the index field at 43 + 2 + 1 = 46.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // Zero is the stored marker for no index, so null is returned and nothing is loaded.
        if (d == 0) {
            return null;
        }
        // getRelDiff turns the stored value into a signed difference, which is added to this
        // entry's own page-and-slot to get the index's page-and-slot.
        long val = getRelDiff(d);
        long idps = getPageAndSlot() + val;
        Page idpage = getPageFromPS(idps);
        int idslot = StoredObject.getSlotFromPS(idps);
        // The index page's data is fetched with the requested lock type before load2 builds the
        // MinetraIndex from that page and slot.
        idpage.getDataWithLock( lockType);
        return MinetraIndex.load2(idpage, idslot);
    }

    /**
     * Returns the MinetraIndex for which this is an entry.
     *
     * @return the index that this is an entry of.
     */
    public MinetraIndex getIndex() {
        checkReadAuthority();
        return readIndex();
    }

    private MinetraIndex readIndexForReferences() {
        // Used when collecting references; it reads like getIndex but without the read-authority
        // check.
        return readIndex();
    }

    private void writeIndex(MinetraIndex value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // The field offset is reached by skipping the flags and both packed keys, as in
        // readIndexLocked.
        int oldlen = 0;
      {
        int fo = 0;
        {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            {
                fo = fs; assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            
        }
        // The stored value is 0 for null, otherwise getAbsDiff of the index's page-and-slot minus
        // this entry's. A difference of zero would be read back as null, which the assertion rules
        // out.
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        // The encoded length depends on the difference, so the field may shrink or grow when the
        // index changes, just like the keys.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)) {
            int relative = (fo - start);
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
          { // follow the hardlink
              if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
              }
          }
            fo = (start + relative);
        }
        packLong(data, fo, d);
      }
    }

    /**
     * Sets the index to which this is an entry.
     *
     * @param value the new index that this becomes an entry of.
     */
    void setIndex(MinetraIndex value) {
        // Write authority is checked before the reference is changed.
        checkWriteAuthority();
        writeIndex(value);
    }

    private DomLibrary readDocument() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        // The document reference is the fourth and last packed field, reached by skipping the
        // flags and three packed fields.
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Example: start 40 with keys of 2 and 1 bytes and a 3-byte index reference puts the
        // document field at 43 + 2 + 1 + 3 = 49.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // Zero is the stored marker for no document.
        if (d == 0) {
            return null;
        }
        long val = getRelDiff(d);
        long idps = getPageAndSlot() + val;
        Page idpage = getPageFromPS(idps);
        int idslot = StoredObject.getSlotFromPS(idps);
        // The DomLibrary is built over the target page and slot with no lock request, unlike the
        // index read.
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    private DomLibrary readDocumentForReferences() {
        // Used by addAllReferences; no authority check.
        return readDocument();
    }

    private void writeDocumentAt(DomLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
      { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
      }
        int oldlen = 0;
      {
        int fo = 0;
        {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            {
                fo = fs; assert fo < end;
                oldlen = packedLongLen(data, fo);
            }
            
        }
        // Encoded the same way as the index reference: 0 for null, otherwise getAbsDiff of the
        // page-and-slot difference, which must not be zero.
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)) {
            int relative = (fo - start);
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
            }
          { // follow the hardlink
              if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
              }
          }
            fo = (start + relative);
        }
        packLong(data, fo, d);
      }
    }

    private void writeDocument(DomLibrary value) {
        // Called from DeserializeContinuation, with no write authority check on this path.
        writeDocumentAt(value);
    }

    /**
     * Creates a copy of this object on the given session's version of its page.
     *
     * @param session the database session to clone to.
     *
     * @return the copy
     */
    @Override
    public IndexInConstruction cloneObjectTo(Session session) {
        Page origPage =  getPage();
        // The current page is flushed before the same page id is fetched from the target session,
        // and the clone reuses this slot number.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new IndexInConstruction(clonePage, getSlot());
    }

    /**
     * Dumps the data from this object to the out serializer.
     *
     * @param serializer the out end of a serialization stream.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack)
            throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass()
                    .getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        { // follow the hardlink
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
        }
        // Output order is the three flag bytes, then the raw packed bytes of the primary and
        // second keys copied as stored; the index reference is only skipped and not written.
        int fs = start;
        int flag0 = data[fs];
        serializer.writeByte((byte) flag0);
        fs++;
        int flag1 = data[fs];
        serializer.writeByte((byte) flag1);
        fs++;
        int flag2 = data[fs];
        serializer.writeByte((byte) flag2);
        fs++;
        assert fs < end;
        // packedLongLen on the stored bytes gives the count to copy; a two-byte encoding copies
        // data[fs] and data[fs+1].
        int len = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        assert fs < end;
        len = packedLongLen(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        // Here the field is skipped by the length of the decoded value, not by reading the stored
        // encoding's length.
        long d = unpackLong(data, fs); // index
        fs += packedLongLen(d);
        d = unpackLong(data, fs); // Document
        fs += packedLongLen(d);
        // The document is decoded as in readDocument: 0 stays null, and any other value is
        // resolved relative to this entry's page-and-slot.
        DomLibrary document = null;
        if (d == 0) {
            document = null;
        } else {
            long val = getRelDiff(d);
            long idps = getPageAndSlot() + val;
            Page idpage = getPageFromPS(idps);
            int idslot = StoredObject.getSlotFromPS(idps);
            document = DomLibrary.newDomLibrary(idpage, idslot);
        }
        // The continuation keeps the resolved page and the position after the last field. The
        // document step is built on top of it, so it heads the returned chain with the
        // continuation as its next task.
        stack = new SerializeContinuation(slotpage, start, end, fs, stack);
        stack = new SerializeObjectStep(document, stack);
        return stack;
    }

    /**
     * Last step for this entry in the write chain; it runs the outer entry's serialization
     * post-processing.
     */
    private class SerializeContinuation extends SlotPageStep {

        SerializeContinuation(Page slotpage, int start, int end, int fs, WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            slotPage.getDataReadOnly();
            // Post-processing belongs to the outer entry object, not to this step.
            AbstractIndexEntry.this.serializePostProcess(serializer);
            return stack;
        }

    }

    /**
     * Reads the data needed to recreate this object and places it in a Slot.
     *
     * @param deserializer the in end of a serialization stream.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Flags are read first, in the same order serializeFields wrote them.
        int i = 3;// Size of byte flags[].
        byte[] flags = new byte[i];
        for (i = 0; i < flags.length; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // Same 7-byte layout as createRoot; a key needing more than one byte grows the record when
        // it is restored below.
        int length = 3;// Size of byte flags[].
        length++;// value
        length++;// secondValue
        length++;// index
        length++;// document
        {
            // The new slot is allocated relative to the page of the object the deserializer
            // reports as the current owner.
            StoredObject owner = deserializer.currentOwner();
            long ps = allocateObject(session, owner.getPageid(), length);
            Page page = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] data = page.getDataReadWrite();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            int s = start;
            // Only the flags are copied in; setPageAndSlot then binds this object to the new slot,
            // so the restore calls below write into it.
            for (i = 0; i < flags.length; i++) {
                data[s++] = flags[i];
            }
            setPageAndSlot(page, slot);
        }
        // Keys are restored in field order through the private writers, which skip the authority
        // check and may enlarge the record.
        long value = deserializer.readLong();
        restoreValue(value);
        long secondValue = deserializer.readLong();
        restoreSecondValue(secondValue);
        // A type byte of -128 means no document follows. Any other value goes to newDomLibrary
        // with a null page and slot 0, and a DeserializeObjectStep reads that document.
        int type = deserializer.readByte();
        DomLibrary document;
        if (type == -128) { // no document
            document = null;
            stack = new DeserializeContinuation(document, flags, stack);
        } else {
            document = DomLibrary.newDomLibrary(null, 0, type);
            // The continuation is built first and the object step on top of it, so the object step
            // heads the returned chain.
            stack = new DeserializeContinuation(document, flags, stack);
            stack = new DeserializeObjectStep(document, stack);
        }
        return stack;
    }

    /**
     * Finishes the outer entry after the document step ahead of it, storing the document reference
     * and running post-processing.
     */
    private class DeserializeContinuation extends DeserializeStep {
        private final DomLibrary document;
        private final byte[] flags;

        DeserializeContinuation(DomLibrary value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.document = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // With no document the document field is not written here.
            if (document != null) {
                AbstractIndexEntry.this.writeDocument(document);
            }
            // Post-processing runs for the outer entry whether or not a document was present.
            AbstractIndexEntry.this.deserializePostProcess(deserializer);
            return stack;
        }

    }

    /**
     * Add all references of this object (all other objects this object refers to) to the set of references.
     *
     * @param refAlreadyThere set of references to which references are added.
     */
    @Override
    public void addAllReferences(Set<Long> refAlreadyThere, Collection<StoredObject> objectsToProcess) {
        // The index and document references are read without authority checks and passed to
        // addReference, after which addNonXodObjectReferences adds the rest.
        MinetraIndex index = readIndexForReferences();
        addReference(refAlreadyThere, objectsToProcess, index);
        DomLibrary document = readDocumentForReferences();
        addReference(refAlreadyThere, objectsToProcess, document);
        addNonXodObjectReferences(refAlreadyThere, objectsToProcess);
    }

}
