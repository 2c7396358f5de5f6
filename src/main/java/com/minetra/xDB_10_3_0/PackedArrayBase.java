/*
 * Keeps a growable array of MetadataEntry references in one slot of a page-based store. The record
 * is one type byte followed by a packed table length, a packed entry count, a packed capacity and
 * a packed relative reference to the root of the array's node structure. Every accessor first
 * finds the slot's bytes and, when the first byte is -128 or -127, follows a redirect to another
 * page and slot. Fields are then walked in order, because each field's offset depends on how many
 * bytes the fields before it pack into. Writers resize a field in place; if enlarging moves the
 * record, they find it again and rebuild the field's position from its offset relative to the
 * record start.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract stored-object base; its factories and cloneObjectTo all hand back ObjectHashTable
 * wrappers over a page and slot.
 */
abstract class PackedArrayBase extends StoredObject {
    
    /**
     * Only passes page and slot to the StoredObject constructor; the record is located lazily by
     * each accessor.
     */
    PackedArrayBase(Page page, int slot) {
        super(page,slot);
    }
          
    
    /**
     * The slot must already hold a record in this layout, since every reader takes its first byte
     * as the type or redirect marker.
     */
    public static ObjectHashTable wrap(Page page, int slot) {
        return new ObjectHashTable(page, slot);  
    }
      
    
    /**
     * Builds the same wrapper over page and slot as wrap does.
     */
    public static ObjectHashTable wrapWithType(Page page, int slot, int type) {
        return new ObjectHashTable(page, slot);  
    }
      
    
    /**
     * Allocates a new record on the owner's page and marks its first byte; the size passed to
     * allocateObject is counted per field: one for the type byte, one each for table length and
     * entry count, and two for the entries, so len ends at 5.
     */
    public static ObjectHashTable create(DomBasicLibraryChild owner) {
        final Session session = owner.getSession();
        
        // int objType
        int len = 1;
        
        // int tablelength
        final int offsetTableLength = len;
        len ++;
        
        // int numentries
        final int offsetNumEntries = len;
        len ++;
        
        // MetadataEntry[] entries
        len += 2;
        
        
        // allocateObject returns one combined page-and-slot value, which the next two lines split
        // into a page and a slot number.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        
        byte[] a = page.getDataReadWrite();
        
        // getOffset gives the slot's directory position; the unsigned short stored there is the
        // record's start offset within the page bytes.
        final int offset = getOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        
        // object type marker
        a[start] = 127;
        
        return new ObjectHashTable(page, slot);
    }
    
    
    /**
     * Always wraps slot 0 of whatever page the session returns for the owner id.
     */
    DomBasicLibraryChild getOwnerNode() {
        long id = this.getOwnerId();
        Page page = this.getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }
      

    /**
     * The slot's bytes run from start to end. If end is not past start, the slot is empty or
     * inverted, and an MinetraException is thrown before any field is read.
     */
    private int readTableLength() {
        // Checked before any page bytes are touched.
        checkInterrupt();
        
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        // The record's end offset sits in the short just before its start offset, at offset - 2.
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        // As a signed byte, only -127 and -128 pass this test: -128 is followed by a packed diff
        // added to this object's page-and-slot, while -127 takes the target from getForwardedOid.
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                // getRelDiff turns the stored diff into a signed step from this object's own
                // page-and-slot.
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            // From here on page, array, slot, start and end all describe the redirect target, so
            // the field walk below reads the real data.
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            // Only evaluated with assertions enabled: the resolved slot must be below the unsigned
            // short read at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int ret = 0;
        
        // int tablelength
        fs += 1;
        assert(fs < end);
        // Table length is the first field, so it sits right after the one type byte and no other
        // field lengths are needed.
        ret = unpackInt(a, fs);
        
        return ret;
    }
    
    
    /**
     * readTableLength has no authority check of its own; callers outside this class read through
     * here.
     */
    int getTableLength() {
        checkReadAuthority();
        
        return this.readTableLength();
    }
    
    
    /**
     * Rewrites the packed table length in place; if the new value packs into a different number of
     * bytes, the field is first resized at its offset with shrinkObject or enlarge.
     */
    private void writeTableLength(int value) {
        Page slotpage = this.getPage();
        // The read-write array is taken up front because the same bytes are modified in place
        // below.
        byte[] a = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        // Same redirect resolution as readTableLength, but the target page is opened for writing.
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // relative keeps the field's distance from the record start across an enlarge that
        // relocates the record.
        int relative = 0;
        int oldlen = 0;
        // offset of the next field which will be computed as we go along
        int fo = 0;
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        
        // int tablelength
        fs += 1;
        fo = fs;
        assert(fo < end);
        oldlen = packedIntLen(a, fo);
        // Example: if the stored value took 1 byte and the new one needs 2, enlarge is asked for 1
        // more byte at fo; if the old one took 3 and the new one needs 1, shrinkObject removes 2.
        int len = packedIntLen(value);
        if (len < oldlen) {
            this.shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result means the record's bytes were moved, so page, array, slot and start
            // are looked up again and the redirect check repeated; on false, fo still points at
            // the field.
            if (this.enlarge(a, slot, fo, len - oldlen)) {
                // Taken before start is reloaded, so it is the field's offset inside the old
                // layout, which the relocated record keeps.
                relative = fo - start;
                
                slotpage = this.getPage();
                a = slotpage.getDataReadWrite();
                slot = this.getSlot();
                
                final int o = getOffset(a,slot);
                start = Page.readUnsignedShort(a, o);
                end = Page.readUnsignedShort(a, o - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (a[start] <= -0x7F) {
                    long refps = 0;
                    
                    if (a[start] == -0x80) {
                        final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                        refps = oid;
                    } else {
                        refps = this.getForwardedOid();
                    }
                    
                    slotpage = this.getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    
                    final int o2 = getOffset(a,slot);
                    start = Page.readUnsignedShort(a, o2);
                    end = Page.readUnsignedShort(a, o2 - 2);
                    
                    assert end > start;
                }
                
                // fo is rebuilt from the new start so packInt writes into the relocated record.
                fo = start + relative;
            }
        }
        // By now the field has exactly len bytes, matching what packInt writes for value.
        packInt(a, fo, value);
            
    }
    
    
    /**
     * The write-authority check runs before any page byte is opened for writing.
     */
    void setTableLength(int value) {
        checkWriteAuthority();
        
        this.writeTableLength(value);
    }
    
    
    /**
     * Writes without the authority check; deserializeFields uses it to fill a record it has just
     * allocated.
     */
    private void restoreTableLength(int value) {
        this.writeTableLength(value);
    }
    
    
    /**
     * The entry count is the second field, so its offset comes from skipping the type byte and the
     * packed table length.
     */
    private int readNumEntries() {
        checkInterrupt();
        
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int ret = 0;
        
        // int tablelength
        fs += 1;
        // Example: a table length that packs into 2 bytes puts the entry count at start + 3.
        fs += packedIntLen(a,fs);
        assert(fs < end);
        ret = unpackInt(a, fs);
        
        return ret;
    }
    
    
    int getNumEntries() {
        checkReadAuthority();
        
        return this.readNumEntries();
    }
    
    
    /**
     * Same resize-then-pack steps as writeTableLength, applied to the field after the table
     * length; the table length itself keeps its offset.
     */
    private void writeNumEntries(int value) {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        // Redirect targets are opened read-write here as well, since the count may be rewritten on
        // the target page.
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        int relative = 0;
        int oldlen = 0;
        // offset of the next field which will be computed as we go along
        int fo = 0;
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        
        // int tablelength
        fs += 1;
        // Skips the table length using its encoded size at fs, so a table length of any packed
        // width is handled.
        fs += packedIntLen(a,fs);
        fo = fs;
        assert(fo < end);
        oldlen = packedIntLen(a, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            this.shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Same relocation handling as in writeTableLength: page, slot and start are refreshed
            // and fo rebuilt from the saved relative offset.
            if (this.enlarge(a, slot, fo, len - oldlen)) {
                relative = fo - start;
                
                slotpage = this.getPage();
                a = slotpage.getDataReadWrite();
                slot = this.getSlot();
                
                final int o = getOffset(a,slot);
                start = Page.readUnsignedShort(a, o);
                end = Page.readUnsignedShort(a, o - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (a[start] <= -0x7F) {
                    long refps = 0;
                    
                    if (a[start] == -0x80) {
                        final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                        refps = oid;
                    } else {
                        refps = this.getForwardedOid();
                    }
                    
                    slotpage = this.getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    
                    final int o2 = getOffset(a,slot);
                    start = Page.readUnsignedShort(a, o2);
                    end = Page.readUnsignedShort(a, o2 - 2);
                    
                    assert end > start;
                }
                
                fo = start + relative;
            }
        }
        // The count is packed into a field now sized for it.
        packInt(a, fo, value);
            
    }
    
    
    /**
     * The write-authority check comes before the record is touched.
     */
    void setNumEntries(int value) {
        checkWriteAuthority();
        
        this.writeNumEntries(value);
    }
    
    
    /**
     * Bypasses the authority check; used while deserializeFields rebuilds the record.
     */
    private void restoreNumEntries(int value) {
        this.writeNumEntries(value);
    }
    
    
    /**
     * ensureCapacity calls this on every loop pass; it locates the record afresh each time, so it
     * sees the value growCapacity just wrote.
     */
    int readCapacity() {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int ret = 0;
        
        // int tablelength
        fs += 1;
        fs += packedIntLen(a,fs);
        // int numentries
        fs += packedIntLen(a,fs);
        // Capacity follows the type byte, the table length and the entry count, whose packed
        // widths were skipped above.
        ret = unpackInt(a, fs);
        
        return ret;
    }
    
    
    /**
     * Adds 32 to the capacity: extendArrayCapacity builds the larger node structure from the old
     * capacity and root, then the capacity and root-diff fields, which sit side by side, are
     * rewritten together as one resized block.
     */
    private void growCapacity() {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int capacity = 0;
        int capacitylen = 0;
        long root = 0;
        long rootdiff = 0;
        
        // int tablelength
        fs += 1;
        fs += packedIntLen(a,fs);
        // int numentries
        fs += packedIntLen(a,fs);
        // int capacity
        capacity = unpackInt(a, fs);
        // The capacity's packed width is kept because the capacity and the root diff are resized
        // as one block.
        capacitylen = packedIntLen(a,fs);
        // MetadataEntry[] root
        rootdiff = unpackLong(a, fs + capacitylen);
        // A stored diff of zero means there is no root yet; any other diff becomes an absolute
        // page-and-slot through getRelDiff.
        if (rootdiff == 0) {
            root = 0;
        } else {
            root = this.getPageAndSlot() + this.getRelDiff(rootdiff);
        }
        
        // Fixed step: a capacity of 40 becomes 72 after one call.
        final int newcapacity = capacity + 32;
        
        // position of the capacity field, relative to the object start
        final int rel = fs - start;
        // MetadataEntry[] newroot
        final long newroot = this.extendArrayCapacity(capacity, root);
        
        // extendArrayCapacity may allocate and move records, so the record is located again and fs
        // is restored from rel, the capacity field's offset from start taken before the call.
        slotpage = this.getPage();
        a = slotpage.getDataReadWrite();
        slot = this.getSlot();
        
        final int o = getOffset(a,slot);
        start = Page.readUnsignedShort(a, o);
        end = Page.readUnsignedShort(a, o - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o2 = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o2);
            end = Page.readUnsignedShort(a, o2 - 2);
            
            assert end > start;
        }
        
        fs = start + rel;
        
        
        // MetadataEntry[] newroot
        final long newrootdiff = getAbsDiff(newroot - this.getPageAndSlot());
        // The new root is stored as a diff from this object's page-and-slot; oldlen spans both old
        // fields and len both new ones, so a single shrink or enlarge at fs fits the pair.
        // Example: old fields of 1 and 1 byte with new ones of 1 and 3 bytes enlarge the record by
        // 2.
        int oldlen = capacitylen + packedLongLen(rootdiff);
        int newcapacitylen = packedLongLen(newcapacity);
        int len = newcapacitylen + packedLongLen(newrootdiff);
        if (len < oldlen) {
            this.shrinkObject(a, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            // If the enlarge moves the record, fs is rebuilt from the capacity field's offset
            // relative to the new start.
            if (this.enlarge(a, slot, fs, len - oldlen)) {
                int relative = fs - start;
                
                slotpage = this.getPage();
                a = slotpage.getDataReadWrite();
                slot = this.getSlot();
                
                final int o2 = getOffset(a,slot);
                start = Page.readUnsignedShort(a, o2);
                end = Page.readUnsignedShort(a, o2 - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (a[start] <= -0x7F) {
                    long refps = 0;
                    
                    if (a[start] == -0x80) {
                        final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                        refps = oid;
                    } else {
                        refps = this.getForwardedOid();
                    }
                    
                    slotpage = this.getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    
                    final int o3 = getOffset(a,slot);
                    start = Page.readUnsignedShort(a, o3);
                    end = Page.readUnsignedShort(a, o3 - 2);
                    
                    assert end > start;
                }
                
                fs = start + relative;
            }
        }
        // The capacity is packed first and the root diff right after it, at fs + newcapacitylen.
        packInt(a, fs, newcapacity);
        packLong(a, fs + newcapacitylen, newrootdiff);
        
        
    }
    
    
    /**
     * Grows in steps of 32 until the capacity reaches the request; from 0, a request of 70 runs
     * growCapacity three times and ends at 96, while a request at or below the current capacity
     * changes nothing.
     */
    void ensureCapacity(int capacity) {
        
        while (this.readCapacity() < capacity) {
            this.growCapacity();
        }
        
    }
    
    
    /**
     * Decodes capacity and root, then asks getPackedArrayEntry for the page-and-slot stored at
     * index; a zero id marks an empty index and gives null.
     */
    MetadataEntry getEntry(int index) {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int capacity = 0;
        long root = 0;
        
        // int tablelength
        fs += 1;
        fs += packedIntLen(a,fs);
        // int numentries
        fs += packedIntLen(a,fs);
        // int capacity
        capacity = unpackInt(a, fs);
        fs += packedIntLen(a,fs);
        assert(fs < end);
        // MetadataEntry[] root
        root = unpackLong(a, fs);
        // Zero is left as zero so that an array with no root reaches getPackedArrayEntry as root
        // 0.
        if (root != 0) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
        }
        
        long id = ((PackedArrayBase)this).getPackedArrayEntry(capacity, root, index);
        if (id == 0) {
            return null;
        }
        // id is an absolute page-and-slot, split here to wrap the stored entry.
        final Page idpage = StoredObject.getPageFromPS(id);
        final int idslot = StoredObject.getSlotFromPS(id);
        MetadataEntry ret = MetadataEntry.wrap(idpage,idslot);
        return ret;
    }
    
    
    /**
     * Stores the entry's page-and-slot at index, or 0 for null, which getEntry later turns back
     * into null; this record's bytes are only read here, and the write is left to
     * setPackedArrayEntry.
     */
    void setEntry(int index, MetadataEntry value) {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int capacity = 0;
        long root = 0;
        
        // int tablelength
        fs += 1;
        fs += packedIntLen(a,fs);
        // int numentries
        fs += packedIntLen(a,fs);
        // int capacity
        capacity = unpackInt(a, fs);
        fs += packedIntLen(a,fs);
        assert(fs < end);
        // MetadataEntry[] root
        root = unpackLong(a, fs);
        if (root != 0) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
        }
        
        // Storing 0 for null keeps the same empty marker that getEntry and serializeFields test
        // for.
        long id = (value == null ? 0 : value.getPageAndSlot());
        
        ((PackedArrayBase)this).setPackedArrayEntry(capacity, root, index, id);
        
    }
    
    
    /**
     * Reads capacity and root the same way as getEntry and passes them to deleteArrayNodes.
     */
    private void deleteEntryNodes() {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int capacity = 0;
        long root = 0;
        
        // int tablelength
        fs += 1;
        fs += packedIntLen(a,fs);
        // int numentries
        fs += packedIntLen(a,fs);
        // int capacity
        capacity = unpackInt(a, fs);
        fs += packedIntLen(a,fs);
        assert(fs < end);
        // MetadataEntry[] root
        root = unpackLong(a, fs);
        if (root != 0) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
        }
        
        this.deleteArrayNodes(capacity, root);
        
    }
    
    
    /**
     * StoredObject hook, answered by deleting the entry array's nodes.
     */
    @Override
    protected void deleteAnyArrayNodes() {
        this.deleteEntryNodes();
    }
    
    
    /**
     * Flushes the original page before asking the target session for the same page id, then wraps
     * the same slot number there.
     */
    @Override
    public ObjectHashTable cloneObjectTo(Session session) {
        Page origPage = this.getPage();
        origPage.flush();
        Page clonePage = session.getPage( origPage.getPageId() );
        return new ObjectHashTable( clonePage, this.getSlot() );
    }
    
    
    /**
     * Writes the type byte, then the table length and entry count as their raw packed bytes, then
     * the capacity as a plain int, followed by one writeObject call per index up to capacity, with
     * null for empty indexes.
     */
    @Override
    protected WriteTask serializeFields(final DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int value = 0;
        int len = 0;
        int capacity = 0;
        long root = 0;
        long rootdiff = 0;
        
        // int objType
        value = a[fs];
        // The type byte is written first; deserializeFields reads exactly one byte back as the new
        // record's type.
        serializer.writeByte((byte)value);
        fs += 1;
        assert(fs < end);
        // int tablelength
        len = packedIntLen(a,fs);
        // The packed bytes are copied as they are, without being decoded.
        serializer.writeBytes(a,fs,len);
        fs += len;
        assert(fs < end);
        // int numentries
        len = packedIntLen(a,fs);
        serializer.writeBytes(a,fs,len);
        fs += len;
        // int capacity
        capacity = unpackInt(a, fs);
        // Steps past the capacity field by the packed width of the decoded value.
        fs += packedIntLen(capacity);
        // MetadataEntry[] root
        rootdiff = unpackLong(a, fs);
        fs += packedLongLen(rootdiff);
        // Same zero-means-no-root rule as growCapacity.
        if (rootdiff == 0) {
            root = 0;
        } else {
            root = this.getPageAndSlot() + this.getRelDiff(rootdiff);
        }
        // MetadataEntry[] entries
        serializer.writeInt(capacity);
        for (int i=0; i < capacity; i++) {
            long id = ((PackedArrayBase)this).getPackedArrayEntry(capacity, root, i); 
            MetadataEntry object;
            if (id == 0) {
                object = null;
            } else {
                final Page page = StoredObject.getPageFromPS(id);
                final int slot2 = StoredObject.getSlotFromPS(id);
                object = MetadataEntry.wrap(page,slot2);
            }
            serializer.writeObject(object);
        }
        
        // Runs after all fields are written.
        this.serializePostProcess(serializer);
        
        return stack;
    }
    
    
    /**
     * Allocates a new record on the current owner's page, copies the type byte into it and binds
     * this wrapper, then replays table length, entry count and entries through the restore
     * methods, ensureCapacity and setEntry. setPageAndSlot must come before the restore calls,
     * because they locate the record through getPage and getSlot.
     */
    @Override
    protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack) throws IOException {
        // One byte is read: the type byte, which becomes the new record's first byte.
        final byte[] flags = new byte[1];
        for (int i2=0; i2 < flags.length; i2++) {flags[i2] = deserializer.readByte();}
        
        final Session session = deserializer.getSession();
        
        int capacity = 0;
        
        // int objType
        int len = 1;
        
        // int tablelength
        len ++;
        
        // int numentries
        len ++;
        
        // MetadataEntry[] entries
        len += 2;
        
        
        // The record lands on the page of the deserializer's current owner, sized by the same
        // 5-unit count as create.
        final StoredObject owner = deserializer.currentOwner();
        final long ps = this.allocateObject(session, owner.getPageid(), len);
        final Page page = StoredObject.getPageFromPS(session, ps);
        final int slot = StoredObject.getSlotFromPS(ps);
        
        final byte[] a = page.getDataReadWrite();
        
        final int o2 = getOffset(a, slot);
        final int start = Page.readUnsignedShort(a, o2);
        
        // The type byte is set before any field is written, so the following writes see a
        // non-redirect record.
        for (int i2=0; i2 < flags.length; i2++) { a[start+i2] = flags[i2]; }
        
        this.setPageAndSlot(page,slot);
        
        int value = 0;
        
        // int tablelength
        value = deserializer.readInt();
        // writeTableLength resizes the packed field to fit the value read.
        this.restoreTableLength(value);
        
        // int numentries
        value = deserializer.readInt();
        this.restoreNumEntries(value);
        
        // MetadataEntry[] entries
        capacity = deserializer.readInt();
        // The array is grown before entries are stored so each setEntry index falls within
        // capacity; from a new record the size rounds up in steps of 32, so a count of 40 gives
        // 64.
        this.ensureCapacity(capacity);
        for (int i=0; i < capacity; i++) {
            // Each entry starts with a type byte.
            int dummy = deserializer.readByte();
            // -128 marks an empty entry
            if (dummy != -128) {
                // The wrapper starts with no page and slot and gets its content from readObject
                // before being stored at index i.
                final MetadataEntry object = MetadataEntry.wrapWithType(null,0,dummy);
                deserializer.readObject(object);
                ((PackedArrayBase)this).setEntry(i,object);
            }
        }
        
        // Runs only after every entry has been stored.
        this.deserializePostProcess(deserializer);
        
        return stack;
    }
    
    
    /**
     * Adds the array's own nodes through addPackedArrayNodes, then the entry at each index up to
     * capacity through addReference, then the non-Xod object references.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        Page slotpage = this.getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        
        final int offset = getOffset(a,slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        
        if (a[start] <= -0x7F) {
            long refps = 0;
            
            if (a[start] == -0x80) {
                final long oid = getPageAndSlot() + this.getRelDiff(unpackLong(a, start + 1));
                refps = oid;
            } else {
                refps = this.getForwardedOid();
            }
            
            slotpage = this.getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = this.getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            
            final int o = getOffset(a,slot);
            start = Page.readUnsignedShort(a, o);
            end = Page.readUnsignedShort(a, o - 2);
            
            assert end > start;
        }
        
        // offset of the next field which will be computed as we go along
        int fs = start;
        
        int capacity = 0;
        long root = 0;
        
        // int tablelength
        fs += 1;
        fs += packedIntLen(a,fs);
        // int numentries
        fs += packedIntLen(a,fs);
        // int capacity
        capacity = unpackInt(a, fs);
        fs += packedIntLen(a,fs);
        assert(fs < end);
        // MetadataEntry[] root
        root = unpackLong(a, fs);
        if (root != 0) {
            root = this.getPageAndSlot() + this.getRelDiff(root);
        }
        
        ((PackedArrayBase)this).addPackedArrayNodes(seen, capacity, root);
        // getEntry locates the record again on each pass, and empty indexes reach addReference as
        // null.
        for (int i=0; i < capacity; i++) {
            final MetadataEntry object = this.getEntry(i);
            this.addReference(seen, objectsToProcess, object);
        }
        
        
        // Done last, after the array nodes and every entry have been added.
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }
    
    
}
