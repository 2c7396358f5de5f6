package com.minetra.core;

import com.minetra.core.index.BtreeIndex;
import com.minetra.core.index.CompressedBtreeIndex;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndexBase;
import com.minetra.core.index.LibraryIndex;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.authority.GroupImpl;
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.lucene.store.LICompressionMappingEntry;
import com.minetra.lucene.store.LICompressionMappingRef;
import com.minetra.lucene.store.LIDirectoryObject;
import com.minetra.util.CCheckerPrintWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base class for all persistent objects. Objects are stored in slots on pages that belong
 * to an owner object. This class also hides most of the differences between objects that are
 * forwarded (have moved), and objects that are not.
 */
public abstract class PersistentObject {
    /**
     * Repesents the ownertype of uninitialized owner pages (ie brand new pages).
     */
    public static final int OWNERTYPE_UNINITIALIZED = 0;

    /**
     * Owner type codes are stored in one byte at OFFSET_OWNERTYPE on owner pages, so their values
     * must not change.
     */
    public static final int OWNERTYPE_DATABASEREF = 1;

    public static final int OWNERTYPE_DOMLIBRARY = 2;

    public static final int OWNERTYPE_DOMCATALOG = 3;

    public static final int OWNERTYPE_DOMDOCUMENT = 4;

    public static final int OWNERTYPE_DOMSCHEMADOCUMENT = 5;

    public static final int OWNERTYPE_DOMBLOBNODE = 6;

    public static final int OWNERTYPE_REGULARNAMEBASE = 7;

    public static final int OWNERTYPE_BTREEINDEX = 8;

    public static final int OWNERTYPE_COMPRESSEDBTREEINDEX = 9;

    public static final int OWNERTYPE_EXTERNALINDEX = 10;

    // following codes are assigned to support Lucene integration
    public static final int OWNERTYPE_LIDIRECTORYOBJECT = 11;

    public static final int OWNERTYPE_LICOMPRESSIONMAPPINGREF = 12;

    public static final int OWNERTYPE_SEGMENTOBJECTREF = 13;

    public static final int OWNERTYPE_LICOMPRESSIONMAPPINGENTRY = 14;

    public static final int OWNERTYPE_LIBLOB = 15;

    /**
     * Number of bits used for slot numbers (so that pageid and slot fit in a long).
     * Should correspond with MAX_SLOT_NUMBER
     */
    private static final int SLOT_BITS = 10;

    /**
     * Maximum number of allowed slots on a page. Should correspond with SLOT_BITS
     */
    private static final int MAX_SLOT_NUMBER = 1 << SLOT_BITS;

    /*
     * Page layout:
     *
     * The object data grows upward from the page header, the array of slot
     * pointers grows downward from the end of the page (2 bytes per pointer).
     * The pointer of slot i holds the start of object i, the pointer of slot
     * i+1 holds its end. The pointer of slot nslots marks the start of the
     * free space.
     */

    /** Number of slots */
    protected static final int OFFSET_NSLOTS = 27;

    /** The sequence number of this page among the pages of its owner. */
    private static final int OFFSET_SEQUENCE = OFFSET_NSLOTS + 2;

    /** The index of this page in the pagelist of its owner. */
    private static final int OFFSET_ALLOCINDEX = OFFSET_SEQUENCE + 4;

    /** The start of the object data on a page that is not an owner page. */
    private static final int OFFSET_OBJECTDATA = OFFSET_ALLOCINDEX + 4;


    /*
     * These are the offsets for the owner page.
     * OFFSET_OWNERTYPE = 33=OFFSET_ALLOCINDEX
     */
    private static final int OFFSET_OWNERTYPE = OFFSET_SEQUENCE + 4;

    /** The authority field of this owner */
    private static final int OFFSET_AUTHORITY = OFFSET_OWNERTYPE + 1;

    /**
     * Owner page header layout, with offsets in bytes: OWNERTYPE 33, AUTHORITY 34 (2 bytes), USER
     * 36, GROUP 40, CREATIONDATE 44, MODIFICATIONDATE 52, ALLOCPAGE 60 (7 bytes), NEXTSEQUENCE 67,
     * PAGELISTSIZE 71, PAGELISTLENGTH 75, PAGELISTROOT 79, OBJECTMAPSIZE 87, OBJECTMAPLENGTH 91,
     * OBJECTMAPROOT 95, and OWNERDATA from 103.
     */
    private static final int OFFSET_USER = OFFSET_AUTHORITY + 2;

    /** The id of this owner's group */
    private static final int OFFSET_GROUP = OFFSET_USER + 4;

    /** The creation date */
    private static final int OFFSET_CREATIONDATE = OFFSET_GROUP + 4;

    /** The last modification date */
    private static final int OFFSET_MODIFICATIONDATE = OFFSET_CREATIONDATE + 8;

    /** The page number of this owner's current allocation page */
    private static final int OFFSET_ALLOCPAGE = OFFSET_MODIFICATIONDATE + 8;

    /** The sequence number for the next new page */
    private static final int OFFSET_NEXTSEQUENCE = OFFSET_ALLOCPAGE + 7;

    /** The number of pages in the pagelist for this owner */
    private static final int OFFSET_PAGELISTSIZE = OFFSET_NEXTSEQUENCE + 4;

    /** The capacity of the pagelist */
    private static final int OFFSET_PAGELISTLENGTH = OFFSET_PAGELISTSIZE + 4;

    /** The root of the pagelist for this owner */
    private static final int OFFSET_PAGELISTROOT = OFFSET_PAGELISTLENGTH + 4;

    /** The number of oid->oid entries in the objectmap for this owner */
    private static final int OFFSET_OBJECTMAPSIZE = OFFSET_PAGELISTROOT + 8;

    /** The number of buckets in the objectmap for this owner */
    private static final int OFFSET_OBJECTMAPLENGTH = OFFSET_OBJECTMAPSIZE + 4;

    /** The root of the objectmap for this owner */
    private static final int OFFSET_OBJECTMAPROOT = OFFSET_OBJECTMAPLENGTH + 4;

    /** The start of the ownertype-specific data area for the owner */
    public static final int OFFSET_OWNERDATA = OFFSET_OBJECTMAPROOT + 8;

    /**
     * The number of index bits handled by each level of the node trees used for
     * the pagelist, the objectmap and packed arrays.
     */
    private static final int ARRAYNODE_LOGSIZE = 5;

    /** The number of elements per array node. */
    protected static final int ARRAYNODE_SIZE = 1 << ARRAYNODE_LOGSIZE;

    /** Marker for an object that has been forwarded, with the relative id of the new object stored inline */
    protected static final int FORWARD_INLINE = -128;

    /** Marker for an object that has been forwarded through the owner's objectmap */
    protected static final int FORWARD_OBJECT = -127;

    /** Marker for a serialized null value. */
    protected static final int SERIALIZED_NULL = -128;

    protected static final int BIGSTRING_LENGTH = 8;

    /**
     * On a big-string page, the content byte count sits in the 2-byte field at offset 27.
     */
    protected static final int OFFSET_BIGSTRING_LENGTH = OFFSET_NSLOTS;

    /**
     * The next page of the chain is stored in 7 bytes at offset 37, and 0 ends the chain.
     */
    protected static final int OFFSET_BIGSTRING_NEXT = OFFSET_OBJECTDATA;

    /**
     * Content starts at offset 44 and may run to the end of the page.
     */
    protected static final int OFFSET_BIGSTRING_CONTENT = OFFSET_BIGSTRING_NEXT + 7;

    // Unix-like access privileges
    private static final int READ_ACCESS = 0x4;

    private static final int WRITE_ACCESS = 0x2;

    private static final int EXECUTE_ACCESS = 0x1;

    /**
     * Authority word layout: bits 0..3 owner, 4..7 group, 8..11 other, and bit 12 HAS_PERMS. Each
     * group of bits is read 4, write 2, execute 1.
     */
    private static final int OWNER_MASK = 0x0000000f;

    private static final int GROUP_MASK = 0x000000f0;

    private static final int OTHER_MASK = 0x00000f00;

    private static final int OWNER_SHIFT = 0;

    private static final int GROUP_SHIFT = 4;

    private static final int OTHER_SHIFT = 8;

    /**
     * Set while the owner has additional permission entries. It still fits in the 2-byte authority
     * field.
     */
    private static final int HAS_PERMS = 0x00001000;

    /**The page on which this object is stored. */
    private Page page;

    /** The slot number of this object's "slot pointer" on "page". */
    private int slot;

    /**
     * Creates a new PersistentObject from the specified page and slot. This constructor does not
     * initialize the fields, but it remembers the page and slot.
     *
     * @param page - the page that contains this object.
     * @param slot - the slot that contains this object on the page. Remember that
     *               each slot can also be forwarded!
     */
    public PersistentObject(final Page page, final int slot){
        // Nothing is read from the page here, so an empty or forwarded slot is only noticed when
        // its data is used.
        this.page = page;
        this.slot = slot;
    }

    /**
     * Sets the page and slot.
     */
    protected final void setPageAndSlot(final Page page, final int slot) {
        this.page = page;
        this.slot = slot;
    }

    // /// PageAndSlot manipulations ///////////////////////////////////////////

    /**
     * Returns the pageid for the given PageAndSlot.
     *
     * @param ps - the PageAndSlot pointer to break up in pieces.
     * @return "ps" [pageid]
     */
    public static final long getPageidFromPS(final long ps) {
        // Unsigned shift, so the high bit of an id never spreads. Example: 5123 >>> 10 gives page
        // 5.
        return ps >>> SLOT_BITS;
    }

    /**
     * Returns the Page referred to by the given PageAndSlot value
     *
     * @param session - the session to be used for retrieving the page
     * @param ps      - the PageAndSlot value to apply to the session
     * @return Page - page with pageid "ps"
     */
    public static final Page getPageFromPS(final Session session, final long ps) {
        return session.getPage(getPageidFromPS(ps));
    }

    /**
     * Convenience method for getting the page from the PageAndSlot, by using the
     * session from the current PersistentObject
     *
     * @param ps - the PageAndSlot value to apply to the session
     * @return Page
     */
    protected final Page getPageFromPS(final long ps) {
        return getPageFromPS(getSession(), ps);
    }

    /**
     * Returns the slot for the given PageAndSlot.
     *
     * @param ps - slot
     * @return "ps" [slot]
     */
    public static final int getSlotFromPS(final long ps) {
        // The low 10 bits hold the slot. Example: 5123 & 1023 is 3.
        return (int) ps & (MAX_SLOT_NUMBER - 1);
    }

    /**
     * Enters a critical section of the session, if this object has a page.
     */
    public final void beginCriticalSection() {
        // Without a page no session can be reached. page must not change between the two calls, or
        // they stop pairing up.
        if(page != null) {
            getSession().beginCriticalSection();
        }
    }

    /**
     * Leaves a critical section previously entered by calling beginCriticalSection().
     */
    public final void endCriticalSection() {
        if(page != null) {
            getSession().endCriticalSection();
        }
    }

    /** Returns the page's data for reading. */
    protected final byte[] getDataReadOnly() {
        return page.getDataReadOnly();
    }

    /** Returns the page's data for reading and writing. */
    protected final byte[] getDataReadWrite() {
        return page.getDataReadWrite();
    }

    /**
     * Returns the pageid of this object.
     * @return long - page id of this object.
     */
    public final long getPageid() {
        return page.getPageId();
    }

    /**
     * Returns the Page of this object.
     * @return page- this object's page.
     */
    protected final Page getPage() {
        return page;
    }

    /**
     * Return the slot of this object.
     * @return slot - this objects slot.
     */
    public final int getSlot() {
        return slot;
    }

    // /// Pointer manipulations ////////////////////////////////////////////////

    /**
     * Gets the "pageAndSlot" for a pageid and a slot.
     *
     * @param pageid - the page id to be packed together with the slot
     * @param slot   - the slot to be packed together with the page
     * @return long  - slot+(pageid<<SLOT_BITS)
     * @see getPageidFromPS
     * @see getSlotFromPS
     */
    protected static long getPSFromPageidAndSlot(final long pageid, final int slot) {
        // slot must be below 1024, or it spills into the page bits. Example: page 5, slot 3 gives
        // 5123.
        return (pageid << SLOT_BITS) | ((long) slot);
    }

    /**
     * Returns this object's PageAndSlot value.
     *
     * @see getPSFromPageidAndSlot
     * @see getPageid
     * @see getSlot
     */
    public final long getPageAndSlot() {
        return getPSFromPageidAndSlot(page.getPageId(), slot);
    }

    /**
     * Transforms a slot number to the offset of its slot pointer.
     */
    protected static final int getOffset(final byte[] data, final int slot) {
        // Slot pointers grow down from the end of the page. Example: on a 4096-byte page slot 0 is
        // at 4094 and slot 1 at 4092. Slot i + 1's pointer is also where object i ends.
        return data.length - 2 * (slot + 1);
    }

    /**
     * Transforms a slot number to the offset of the object's first byte.
     */
    protected static final int getStart(final byte[] data, final int slot) {
        return Page.readUnsignedShort(data, getOffset(data, slot));
    }

    /**
     * Gets the index used at level d of a node tree. Each level of the tree
     * uses the d-th segment of ARRAYNODE_LOGSIZE bits of the index.
     *
     * @param k the index in the list
     * @param d the level in the tree
     * @return int - d-th segment of ARRAYNODE_LOGSIZE bits in k
     */
    private static int getIndex(final int k, int d) {
        // Example: for k = 1000, level 1 gives 1000 >>> 5 & 31 = 31, and level 0 gives 1000 & 31 =
        // 8.
        return (k >>> (ARRAYNODE_LOGSIZE * d)) & (ARRAYNODE_SIZE - 1);
    }

    /**
     * Returns the session that this object is in.
     */
    public final Session getSession() {
        return page.getSession();
    }

    /**
     * Returns the page size of the session that this object is in.
     * @return the page size.
     */
    protected final int getPageSize() {
        return getSession().getPageSize();
    }

    /**
     * Returns the pageid of the owner of this object.
     *
     * @return the pageid of this object's owner
     */
    public final long getOwnerId() {
        return page.getOwnerId();
    }

    /**
     * Checks whether the current user has read access on this object.
     */
    protected final void checkReadAuthority() {
        page.checkReadAuthority();
    }

    /**
     * Checks whether the current user has write access to this object.
     */
    protected final void checkWriteAuthority() {
        page.checkWriteAuthority();
    }

    /**
     * Checks if the current thread has been interrupted and responds by throwing an exception.
     */
    protected final void checkInterrupt() {
        getSession().checkInterrupt();
    }

    /**
     * Zigzag-encodes a signed difference so that small magnitudes become small non-negative
     * numbers that pack into few bytes. Examples: 3 becomes 6, -1 becomes 1, -3 becomes 5, and 0
     * stays 0.
     */
    protected final static long getAbsDiff(final long d) {
        long diff = d << 1;
        if (d < 0) {
            diff ^= (~0L);
        }
        return diff;
    }

    /**
     * Inverse of getAbsDiff: 6 becomes 3, 1 becomes -1, 5 becomes -3. An odd input gives a
     * negative result.
     */
    protected final static long getRelDiff(final long d) {
        long diff = d >>> 1;
        if ((((int) d) & 1) != 0) {
            diff ^= (~0L);
        }
        return diff;
    }

    /**
     * Unpacks an integer that has been packed by packInt.
     * Integers are encoded in one to five bytes, with smaller values taking up fewer bytes;
     * non-negative values below 128 take just one byte.
     * @param data - The byte[] to be unpacked.
     * @param k    - The starting offset.
     * @return int - The number unpacked.
     */
    public static final int unpackInt(final byte[] data, final int k) {
        // Decodes the variable-length int. The high bits of the first byte give the length:
        // 0xxxxxxx is 1 byte, 10xxxxxx is 2, 110xxxxx is 3, 1110xxxx is 4, and anything else is 5.
        // Example: 0x81 0x2C decodes to (1 << 8) | 0x2C = 300.
        final int b1 = data[k];
        if (b1 >= 0) {
            return b1;
        }
        final int b2 = Page.unpack1(data, k + 1);
        if (b1 < -64) {
            return ((b1 & 0x3f) << 8) | b2;
        }
        final int b3 = Page.unpack1(data, k + 2);
        if (b1 < -32) {
            return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
        }
        final int b4 = Page.unpack1(data, k + 3);
        if (b1 < -16) {
            return ((b1 & 0x0f) << 24) | (b2 << 16) | (b3 << 8) | b4;
        }
        final int b5 = Page.unpack1(data, k + 4);
        // In the 5-byte form the first byte is only a marker, and all 32 bits come from the
        // following four bytes. This is how negative values round-trip.
        return (b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
    }

    /**
     * Calculates the number of bytes needed to pack the integer n.
     * @param n int value to be packed.
     * @return int the number of bytes needed to pack n.
     */
    public static final int packedIntLen(final int n) {
        if (n >= 0) {
            if (n < (1 << 7)) {
                return 1;
            }
            if (n < (1 << 14)) {
                return 2;
            }
            if (n < (1 << 21)) {
                return 3;
            }
            if (n < (1 << 28)) {
                return 4;
            }
        }
        return 5;
    }

    /**
     * Calculates the number of bytes of the packed integer stored at offset k.
     * @param data - the byte[] containing the packed integer.
     * @param k int - offset of the packed integer.
     * @return int the number of bytes of the packed integer.
     */
    protected static final int packedIntLen(final byte[] data, final int k) {
        // Must agree with the prefix ranges used by packInt: -128..-65 means 2 bytes, -64..-33
        // means 3, -32..-17 means 4, and -16..-1 means 5.
        final int b = data[k];
        if (b >= 0) {
            return 1;
        }
        if (b < -64) {
            return 2;
        }
        if (b < -32) {
            return 3;
        }
        if (b < -16) {
            return 4;
        }
        return 5;
    }

    /**
     * Packs an integer at offset k using the minimal number of bytes.
     * Integers are encoded in one to five bytes, with smaller values taking up fewer bytes;
     * non-negative values below 128 take just one byte.
     * @param data - The byte[] to be packed.
     * @param k    - The starting offset.
     * @param n    - The number to be packed.
     */
    public static final void packInt(final byte[] data, final int k, final int n) {
        // Negative values always take the 5-byte form. Up to 2^28 - 1 the encoding is
        // byte-for-byte the same as packLong's.
        if (n >= 0) {
            if (n < (1 << 7)) {
                data[k] = (byte) n;
                return;
            }
            if (n < (1 << 14)) {
                // For n below 2^14, n >>> 8 is at most 63, so the first byte stays in 0x80..0xBF.
                // For example, 300 is written as 0x81 0x2C.
                data[k] = (byte) ((n >>> 8) | (1 << 7));
                data[k + 1] = (byte) n;
                return;
            }
            if (n < (1 << 21)) {
                data[k] = (byte) ((n >>> 16) | (3 << 6));
                data[k + 1] = (byte) (n >>> 8);
                data[k + 2] = (byte) n;
                return;
            }
            if (n < (1 << 28)) {
                data[k] = (byte) ((n >>> 24) | (7 << 5));
                data[k + 1] = (byte) (n >>> 16);
                data[k + 2] = (byte) (n >>> 8);
                data[k + 3] = (byte) n;
                return;
            }
        }
        data[k] = (byte) (0xf0);
        data[k + 1] = (byte) (n >>> 24);
        data[k + 2] = (byte) (n >>> 16);
        data[k + 3] = (byte) (n >>> 8);
        data[k + 4] = (byte) n;
    }

    /**
     * Unpacks a long that has been packed by packLong.
     * @param data - The byte[] to which the long was packed.
     * @param k    - The starting offset.
     * @return long - The number that was packed.
     */
    public static final long unpackLong(final byte[] data, final int k) {
        // Decodes the 1- to 9-byte long form. First-byte ranges: 0..127 is 1 byte, -128..-65 is 2,
        // -64..-33 is 3, -32..-17 is 4, -16..-9 is 5, -8..-5 is 6, -4..-3 is 7, 0xFE is 8, and
        // 0xFF is 9.
        final long b1 = data[k];
        if (b1 >= 0) {
            return b1;
        }
        final long b2 = Page.unpack1(data, k + 1);
        if (b1 < -64) {
            return ((b1 & 0x3f) << 8) | b2;
        }
        final long b3 = Page.unpack1(data, k + 2);
        if (b1 < -32) {
            return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
        }
        final long b4 = Page.unpack1(data, k + 3);
        if (b1 < -16) {
            return ((b1 & 0x0f) << 24) | (b2 << 16) | (b3 << 8) | b4;
        }
        final long b5 = Page.unpack1(data, k + 4);
        if (b1 < -8) {
            return ((b1 & 0x07L) << 32) | (b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
        }
        final long b6 = Page.unpack1(data, k + 5);
        if (b1 < -4) {
            return ((b1 & 0x03L) << 40) | ((b2) << 32) | (b3 << 24) | (b4 << 16) | (b5 << 8) | b6;
        }
        final long b7 = Page.unpack1(data, k + 6);
        if (b1 < -2) {
            return ((b1 & 0x01L) << 48) | ((b2) << 40) | ((b3) << 32) | (b4 << 24) | (b5 << 16) | (b6 << 8) | b7;
        }
        final long b8 = Page.unpack1(data, k + 7);
        if (b1 < -1) {
            return ((b2) << 48) | ((b3) << 40) | ((b4) << 32) | (b5 << 24) | (b6 << 16) | (b7 << 8) | b8;
        }
        final long b9 = Page.unpack1(data, k + 8);
        return ((b2) << 56) | ((b3) << 48) | ((b4) << 40) | ((b5) << 32) | (b6 << 24) | (b7 << 16) | (b8 << 8) | b9;
    }

    /**
     * Calculates the number of bytes needed to pack the long n.
     * @param n long value to be packed.
     * @return int number of bytes needed to pack n.
     */
    public static final int packedLongLen(final long n) {
        // Example: 5,000,000 lies between 2^21 and 2^28, so it takes 4 bytes. Negative values
        // always take 9 bytes.
        if (n >= 0) {
            if (n < (1L << 7)) {
                return 1;
            }
            if (n < (1L << 14)) {
                return 2;
            }
            if (n < (1L << 21)) {
                return 3;
            }
            if (n < (1L << 28)) {
                return 4;
            }
            if (n < (1L << 35)) {
                return 5;
            }
            if (n < (1L << 42)) {
                return 6;
            }
            if (n < (1L << 49)) {
                return 7;
            }
            if (n < (1L << 56)) {
                return 8;
            }
        }
        return 9;
    }

    /**
     * Calculates the number of bytes of the packed long stored at offset k.
     * @param data - the byte[] containing the packed long.
     * @param k int - offset of the packed long.
     * @return int number of bytes of the packed long.
     */
    protected static final int packedLongLen(final byte[] data, final int k) {
        final int b = data[k];
        if (b >= 0) {
            return 1;
        }
        if (b < -64) {
            return 2;
        }
        if (b < -32) {
            return 3;
        }
        if (b < -16) {
            return 4;
        }
        if (b < -8) {
            return 5;
        }
        if (b < -4) {
            return 6;
        }
        if (b < -2) {
            return 7;
        }
        if (b < -1) {
            return 8;
        }
        return 9;
    }

    /**
     * Packs a long at offset k in the minimal number of bytes.
     * @param data the byte[] to pack into.
     * @param k int - the starting offset.
     * @param n long- value to be packed into the byte[].
     */
    public static final void packLong(final byte[] data, final int k, final long n) {
        // The marker bits in each first byte must stay in step with unpackLong and
        // packedLongLen(byte[], int), which read the length from them alone.
        if (n >= 0) {
            if (n < (1L << 7)) {
                data[k] = (byte) n;
                return;
            }
            if (n < (1L << 14)) {
                data[k] = (byte) ((n >>> 8) | (1L << 7));
                data[k + 1] = (byte) n;
                return;
            }
            if (n < (1L << 21)) {
                data[k] = (byte) ((n >>> 16) | (3L << 6));
                data[k + 1] = (byte) (n >>> 8);
                data[k + 2] = (byte) n;
                return;
            }
            if (n < (1L << 28)) {
                data[k] = (byte) ((n >>> 24) | (7L << 5));
                data[k + 1] = (byte) (n >>> 16);
                data[k + 2] = (byte) (n >>> 8);
                data[k + 3] = (byte) n;
                return;
            }
            if (n < (1L << 35)) {
                data[k] = (byte) ((n >>> 32) | (15L << 4));
                data[k + 1] = (byte) (n >>> 24);
                data[k + 2] = (byte) (n >>> 16);
                data[k + 3] = (byte) (n >>> 8);
                data[k + 4] = (byte) n;
                return;
            }
            if (n < (1L << 42)) {
                data[k] = (byte) ((n >>> 40) | (31L << 3));
                data[k + 1] = (byte) (n >>> 32);
                data[k + 2] = (byte) (n >>> 24);
                data[k + 3] = (byte) (n >>> 16);
                data[k + 4] = (byte) (n >>> 8);
                data[k + 5] = (byte) n;
                return;
            }
            if (n < (1L << 49)) {
                data[k] = (byte) ((n >>> 48) | (63L << 2));
                data[k + 1] = (byte) (n >>> 40);
                data[k + 2] = (byte) (n >>> 32);
                data[k + 3] = (byte) (n >>> 24);
                data[k + 4] = (byte) (n >>> 16);
                data[k + 5] = (byte) (n >>> 8);
                data[k + 6] = (byte) n;
                return;
            }
            // From 2^49 up, the first byte is a pure marker (0xFE, or 0xFF for 9 bytes), and the
            // value follows in big-endian order.
            if (n < (1L << 56)) {
                data[k] = (byte) (0xfe);
                data[k + 1] = (byte) (n >>> 48);
                data[k + 2] = (byte) (n >>> 40);
                data[k + 3] = (byte) (n >>> 32);
                data[k + 4] = (byte) (n >>> 24);
                data[k + 5] = (byte) (n >>> 16);
                data[k + 6] = (byte) (n >>> 8);
                data[k + 7] = (byte) n;
                return;
            }
        }
        data[k] = (byte) (0xff);
        data[k + 1] = (byte) (n >>> 56);
        data[k + 2] = (byte) (n >>> 48);
        data[k + 3] = (byte) (n >>> 40);
        data[k + 4] = (byte) (n >>> 32);
        data[k + 5] = (byte) (n >>> 24);
        data[k + 6] = (byte) (n >>> 16);
        data[k + 7] = (byte) (n >>> 8);
        data[k + 8] = (byte) n;
    }

    /**
     * Shrinks an object by removing "movelen" bytes at offset "offset".
     * @param data - the page data containing the object.
     * @param slot int - the slot of the object.
     * @param offset int point where the removed bytes start.
     * @param movelen int number of bytes to be removed from the object.
     */
    protected static void shrinkObject(final byte[] data, final int slot, final int offset, final int movelen) {
        // Removes bytes [offset, offset + movelen) from the object in slot. Data after them moves
        // down, and the pointers of all later slots, plus this slot's end, drop by movelen.
        final int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
        final int endoffset = getOffset(data, nslots);
        final int freespace = Page.readUnsignedShort(data, endoffset);
        final int end = offset + movelen;
        System.arraycopy(data, end, data, offset, freespace - end);
        final int slotoffset = getOffset(data, slot);
        for (int k = endoffset; k < slotoffset; k += 2) {
            Page.writeShort(data, k, Page.readUnsignedShort(data, k) - movelen);
        }
    }

    /**
     * Tries to enlarge the object by $movelen$ bytes preceding the specified
     * $offset in the object's data.
     * If there is not enough room to enlarge the object, it is forwarded
     * instead, so that the request will always succeed.
     *
     * @param data      the objects page's data; the caller is responsible
     *                  for getting a read-write page before calling
     *                  enlarge (if necessary)
     * @param objectSlot    - the slot of the object.
     * @param offset    - the starting location for inserting <code>movelen</code> bytes
     * @param movelen   the number of bytes to shift by.
     * @return <code>false</code> if the object was enlarged in place; <code>true</code> if it was forwarded
     */
    protected final boolean enlarge(final byte[] data, final int objectSlot, final int offset, final int movelen) {
        // The space between the end of the data and the slot pointers is the page's free space. No
        // new slot pointer is needed here, so unlike allocateObject no 2 extra bytes are required.
        final int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
        final int endoffset = getOffset(data, nslots);
        final int freespace = Page.readUnsignedShort(data, endoffset);
        if (endoffset - freespace < movelen) {
            // After forwarding, data and offset refer to the stub, not the content. The caller
            // must look up the new location.
            forwardObject(getSession(), getOwnerId(), getPageAndSlot(), movelen, offset);
            return true;
        }
        final int end = offset + movelen;
        // The opened bytes still hold copies of the shifted data, and the caller must overwrite
        // them.
        System.arraycopy(data, offset, data, end, freespace - offset);
        final int slotoffset = getOffset(data, objectSlot);
        for (int k = endoffset; k < slotoffset; k += 2) {
            Page.writeShort(data, k, Page.readUnsignedShort(data, k) + movelen);
        }
        return false;
    }

    // /// Objectmap routines ///////////////////////////////////////////////////

    /**
     * Returns the depth of the tree used in storing the objectmap for an
     * owner with a map of the specified length, i.e. the number of
     * ARRAYNODE_LOGSIZE bit segments needed to store len - 1.
     *
     * @return depth to be used in storing the objectmap.
     */
    private static int getObjectMapDepth(int len) {
        // Counts the 5-bit groups in len - 1. Examples: length 1 gives 0, 32 gives 1, and 33 or 64
        // gives 2.
        assert len > 0;
        int d;
        for (d = 0, len--; len != 0; len >>>= ARRAYNODE_LOGSIZE, d++) {
            // EMPTY
        }
        return d;
    }

    // /// Owner initialisation ///////////////////////////////////////////////////

    /**
     * This method initializes the owner page of a new PersistentObject subclass,
     *
     * @param page      the owner page
     * @param len       the length in bytes of the object data
     * @param ownertype int- the ownerType of this object.
     * @return byte[]   the page's data read/write, and initialized.
     */
    public static final byte[] initializeOwnerPage(final Page page, final int len, final int ownertype) {
        // New owner page: one slot for the owner's own data, the owner page as its first
        // allocation page, and 1 for both pagelist and objectmap lengths.
        final byte[] data = page.getDataReadWrite();
        //setup # slots
        Page.writeShort(data, OFFSET_NSLOTS, 1); // 1 slot (for object data)
        Page.writeByte(data, OFFSET_OWNERTYPE, ownertype);

        final int userId = page.getSession().getCurrentUserId();

        // default access modes: full access for owner, group and others
        int auth = READ_ACCESS | WRITE_ACCESS | EXECUTE_ACCESS;
        auth |= (READ_ACCESS | WRITE_ACCESS | EXECUTE_ACCESS) << GROUP_SHIFT;
        auth |= (READ_ACCESS | WRITE_ACCESS | EXECUTE_ACCESS) << OTHER_SHIFT;
        Page.writeShort(data, OFFSET_AUTHORITY, auth);
        Page.writeInt(data, OFFSET_USER, userId);

        final long now = System.currentTimeMillis();

        Page.writeLong(data, OFFSET_CREATIONDATE, now);
        Page.writeLong(data, OFFSET_MODIFICATIONDATE, now);
        Page.pack7(data, OFFSET_ALLOCPAGE, page.getPageId());
        Page.writeInt(data, OFFSET_NEXTSEQUENCE, 1);
        Page.writeInt(data, OFFSET_PAGELISTLENGTH, 1);
        Page.writeInt(data, OFFSET_OBJECTMAPLENGTH, 1);

        final int start = OFFSET_OWNERDATA;
        final int end = start + len;
        // Slot 0 spans [OFFSET_OWNERDATA, OFFSET_OWNERDATA + len). The pointer at data.length - 4
        // doubles as the start of free space.
        Page.writeShort(data, data.length - 2, start);
        Page.writeShort(data, data.length - 4, end);
        return data;
    }

    // /// Object allocation and deallocation ////////////////////////////////////

    /**
     * Allocates a new object of size $len$ bytes. The allocated object will
     * be represented by a pointer.
     *
     * @param session   the session
     * @param ownerId   the owner ID of the node for which the object is allocated
     * @param len       the length of the object to allocate
     * @return the pointer to the allocated object
     */
    protected static final long allocateObject(final Session session, final long ownerId, final int len) {
        // Appends a zero-filled object to the owner's allocation page. Slots emptied earlier are
        // never reused. If there is no room, a new page is allocated and the loop retries.
        while (true) {
            final Page ownerPage = session.getPage(ownerId);
            final byte[] ownerData = ownerPage.getDataReadOnly();
            final long allocationPage = Page.unpack7(ownerData, OFFSET_ALLOCPAGE);
            // 0 means the owner has no allocation page, for instance after deallocatePage released
            // it.
            if (allocationPage != 0) {
                final Page page = session.getPage(allocationPage);
                final byte[] data = page.getDataReadWrite();
                final int slot = Page.readUnsignedShort(data, OFFSET_NSLOTS);
                // A page holds at most 1024 slots, because slot numbers get 10 bits in an id.
                if (slot != MAX_SLOT_NUMBER) {
                    assert slot < MAX_SLOT_NUMBER : slot;
                    // Get index of last object
                    final int endoffset = getOffset(data, slot);
                    final int freespace = Page.readUnsignedShort(data, endoffset);
                    // Is there enough freespace for the new object, plus overhead (1 slot pointer)
                    if (endoffset - freespace >= len + 2) {
                        // Allocate & set new object + slot
                        final int end = freespace + len;
                        Arrays.fill(data, freespace, end, (byte) 0);
                        Page.writeShort(data, endoffset - 2, end); //last used location
                        Page.writeShort(data, OFFSET_NSLOTS, slot + 1); //number of slots
                        final long ps = getPSFromPageidAndSlot(allocationPage, slot);
                        return ps;
                    }
                    // An object that does not fit on an empty page trips this assertion
                    assert len <= data.length - OFFSET_OBJECTDATA - 4 : len;
                }
            }
            allocatePage(session, ownerId, null);
        }
    }

    // /// Pagelist routines ////////////////////////////////////////////////////

    /**
     * Returns the depth of the tree used in storing the pagelist for an owner
     * with a list of the specified length.
     *
     * @param len - the length of the pagelist.
     * @return depth to be used in storing pagelist.
     */
    private static int getPagelistDepth(final int len) {
        // Capacity with d levels is 32^d - d entries. Examples: length 1 gives depth 0 (the root
        // field holds the page number itself), 2..31 gives depth 1, and 32..1022 gives depth 2.
        int d = 0; // current depth in tree
        int lim = 0; // total bits used by page levels 0 to d
        // page tree can hold at most (1L << lim) - d entries using d levels
        while ((1L << lim) - d < len) {
            d += 1;
            lim += ARRAYNODE_LOGSIZE;
        }
        return d;
    }

    /**
     * Gets the page number stored at the given index of the owner's pagelist.
     *
     * @param session the session
     * @param ownerId the pageid of the owner
     * @param index   the index in the pagelist
     * @return the page number stored at that index.
     */
    private static long getInPagelist(final Session session, final long ownerId, final int index) {
        final Page ownerPage = session.getPage(ownerId);
        final byte[] ownerData = ownerPage.getDataReadOnly();
        final int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);
        //safety check
        assert index < pllen;
        // depth of the pagelist tree
        final int depth = getPagelistDepth(pllen);
        // root of the pagelist stored at owner page
        long r = Page.readLong(ownerData, OFFSET_PAGELISTROOT);
        // descend the tree level by level
        for (int d = depth - 1; d >= 0; d--) {
            final Page rpage = getPageFromPS(session, r);
            final byte[] rootData = rpage.getDataReadOnly();
            final int rslot = getSlotFromPS(r);
            final int start = getStart(rootData, rslot);
            final int n = getIndex(index, d);
            r = Page.readLong(rootData, start + 8 * n);
        }
        return r;
    }

    /**
     * Sets the page stored at position index of the owner's pagelist to the specified pageno.
     *
     * @param session the session
     * @param ownerId the pageid of the owner
     * @param index int position in the pagelist.
     * @param pageno long page number to store.
     */
    private static void setInPagelist(final Session session, final long ownerId, final int index, final long pageno) {
        final Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadOnly();
        final int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);
        assert index < pllen;
        // With length 1 the root field is the single entry and holds a page number, not a node id.
        if (pllen == 1) {
            ownerData = ownerPage.getDataReadWrite();
            Page.writeLong(ownerData, OFFSET_PAGELISTROOT, pageno);
        } else {
            final int depth = getPagelistDepth(pllen);
            long r = Page.readLong(ownerData, OFFSET_PAGELISTROOT);
            for (int d = depth - 1; d >= 0; d--) {
                final Page rpage = getPageFromPS(session, r);
                final byte[] rootData = rpage.getDataReadOnly();
                final int rslot = getSlotFromPS(r);
                final int start = getStart(rootData, rslot);
                final int n = getIndex(index, d);
                if (d == 0) {
                    Page.writeLong(rpage.getDataReadWrite(), start + 8 * n, pageno);
                } else {
                    r = Page.readLong(rootData, start + 8 * n);
                }
            }
        }
    }

    /**
     * Extends the capacity of the pagelist of an owner.
     *
     * @param session the session
     * @param ownerId the pageid of the owner
     */
    private static void extendPagelist(final Session session, final long ownerId) {
        // The node is allocated before the owner fields are read, because allocateObject can add a
        // page and so change the pagelist length and root.
        final long id = allocateObject(session, ownerId, 256);
        final Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);
        final int depth = getPagelistDepth(pllen);
        long root = Page.readLong(ownerData, OFFSET_PAGELISTROOT);
        // the tree is full: add a new root level
        if (pllen == (1L << (ARRAYNODE_LOGSIZE * depth)) - depth) {
            Page.writeLong(ownerData, OFFSET_PAGELISTROOT, id);
            final Page page = getPageFromPS(session, id);
            final byte[] data = page.getDataReadWrite();
            final int slot = getSlotFromPS(id);
            final int nodestart = getStart(data, slot);
            Page.writeLong(data, nodestart, root);
            if (pllen == 1) {
                pllen = ARRAYNODE_SIZE - 1;
            } else {
                pllen++;
            }
        } else {
            final int height = (-pllen) & (ARRAYNODE_SIZE - 1);
            final int index = pllen + height;
            int level = 1;
            for (int d = depth - 1; d > height; d--) {
                final Page rootpage = getPageFromPS(session, root);
                final byte[] rootData = rootpage.getDataReadOnly();
                final int rootslot = getSlotFromPS(root);
                final int start = getStart(rootData, rootslot);
                final int n = getIndex(index, d);
                if (d == height + 1) {
                    Page.writeLong(rootpage.getDataReadWrite(), start + 8 * n, id);
                } else {
                    root = Page.readLong(rootData, start + 8 * n);
                }
                if (n == ARRAYNODE_SIZE - 1) {
                    level += 1;
                } else {
                    level = 0;
                }
            }
            if (height > 0) {
                pllen += 1;
            } else {
                pllen += ARRAYNODE_SIZE - level;
            }
        }
        // PAGELISTLENGTH holds the capacity of the tree, while PAGELISTSIZE counts the pages
        // actually used.
        ownerData = ownerPage.getDataReadWrite();
        Page.writeInt(ownerData, OFFSET_PAGELISTLENGTH, pllen);
    }

    // /// Allocation of pages for objects /////////////////////////////////////////

    /**
     * Allocates a new object page for an owner and makes it the owner's allocation page.
     *
     * @param session      - the session to be used
     * @param ownerId      - the ID of the owner of the page to be allocated
     * @param existingPage - an existing page to be used, or null to get a free page.
     */
    public static void allocatePage(final Session session, final long ownerId, final Long existingPage) {
        // Allocates a new object page for the owner. Sequence numbers only ever increase, whereas
        // pagelist indices are compacted when pages are freed.
        final Page ownerPage = session.getPage(ownerId);

        byte[] ownerData = ownerPage.getDataReadOnly();
        final int ownerPagetype = Page.readPageType(ownerData);

        final int sequence = Page.readInt(ownerData, OFFSET_NEXTSEQUENCE);
        final int index = Page.readInt(ownerData, OFFSET_PAGELISTSIZE);
        final int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);

        // pages of a temporary owner are temporary as well
        final boolean temporary = ownerPagetype == 1;
        final int pagetype = temporary ? 1 : 4;

        final Page page = session.getFreePageOrExistingPage(ownerId, pagetype, existingPage, null, Session.LoggingOptions.FULL_LOGGING);

        final long pageno = page.getPageId();
        final byte[] data = page.getDataReadWrite();

        // A new page has no slots. Slot 0's pointer marks free space starting at
        // OFFSET_OBJECTDATA.
        Page.writeShort(data, OFFSET_NSLOTS, 0);
        Page.writeShort(data, data.length - 2, OFFSET_OBJECTDATA);
        Page.writeInt(data, OFFSET_SEQUENCE, sequence);
        Page.writeInt(data, OFFSET_ALLOCINDEX, index);

        // The owner is updated before extendPagelist runs. The node that extendPagelist allocates
        // therefore lands on this fresh allocation page instead of forcing another page.
        ownerData = ownerPage.getDataReadWrite();
        Page.pack7(ownerData, OFFSET_ALLOCPAGE, pageno);
        Page.writeInt(ownerData, OFFSET_NEXTSEQUENCE, sequence + 1);
        Page.writeInt(ownerData, OFFSET_PAGELISTSIZE, index + 1);
        // The list is full, so its capacity must grow before index can be stored.
        if (index == pllen) {
            extendPagelist(session, ownerId);
        }
        setInPagelist(session, ownerId, index, pageno);
    }

    // /// Object forwarding ////////////////////////////////////////////////////

    /**
     * Returns the hash bucket index for "hash" in a hash table of size "length".
     */
    private static int hashbucket(final int hash, final int length) {
        // Linear hashing over a table whose length is 1 or a multiple of ARRAYNODE_SIZE. Codes at
        // or above length fall back to the next smaller power of two. Example: for length 96 and
        // hash 100, 100 & 127 is 100, which is at least 96, so the bucket is 100 & 63 = 36.
        if (length == 1) {
            return 0;
        }
        int mask = ARRAYNODE_SIZE;
        int nextmask;
        for (; (nextmask = mask << 1) < length; mask = nextmask) {
            // EMPTY
        }
        int code = hash & (nextmask - 1);
        if (code >= length) {
            code = hash & (mask - 1);
        }
        return code;
    }

    /**
     * Returns the hash code for an oid and length.
     * @param oid long the object id.
     * @param length int length of the objectmap.
     * @return int the hashbucket of <code>oid</code> in the objectmap.
     */
    private static int hashcode(final long oid, final int length) {
        // Uses the page id plus the slot, truncated to int. This value must stay stable, since
        // entries are placed by it.
        final int hash = (int) (getPageidFromPS(oid) + getSlotFromPS(oid));
        return hashbucket(hash, length);
    }

    /**
     * Removes the entry of a forwarded oid from the owner's objectmap.
     *
     * @param session the session
     * @param ownerId the pageid of the owner
     * @param oid the forwarded oid
     * @return the oid the object was forwarded to.
     */
    private static long deleteForwardedOid(final Session session, final long ownerId, final long oid) {
        // The size is decremented before the search. If no entry is found, an MinetraException is
        // thrown.
        final Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        final int n = Page.readInt(ownerData, OFFSET_OBJECTMAPSIZE);
        Page.writeInt(ownerData, OFFSET_OBJECTMAPSIZE, n - 1);

        final int length = Page.readInt(ownerData, OFFSET_OBJECTMAPLENGTH);
        final int bucket = hashcode(oid, length);
        final int depth = getObjectMapDepth(length);
        Page mapPage = ownerPage;
        byte[] mapData = mapPage.getDataReadOnly();
        // offset always names the 8-byte link that points at the current entry. It starts at the
        // root field, moves to a node slot, and then to the previous entry's next field. Unlinking
        // just rewrites that link.
        int offset = OFFSET_OBJECTMAPROOT;
        for (int d = depth; d > 0; d--) {
            final long entryId = Page.readLong(mapData, offset);
            mapPage = getPageFromPS(session, entryId);
            mapData = mapPage.getDataReadOnly();
            final int entryslot = getSlotFromPS(entryId);
            final int start = getStart(mapData, entryslot);
            final int k = getIndex(bucket, d - 1);
            offset = start + (8 * k);
        }
        long entryId;
        while ((entryId = Page.readLong(mapData, offset)) != 0) {
            final Page entryPage = getPageFromPS(session, entryId);
            final byte[] entryData = entryPage.getDataReadOnly();
            final int entryslot = getSlotFromPS(entryId);
            final int start = getStart(entryData, entryslot);
            if (oid == Page.readLong(entryData, start)) {
                final long forwardId = Page.readLong(entryData, start + 8);
                final long next = Page.readLong(entryData, start + 16);
                final byte[] data = mapPage.getDataReadWrite();
                Page.writeLong(data, offset, next);
                // Only the map entry is freed here. The caller frees the forwarded copy.
                deallocateObject(session, ownerId, entryId, false);
                return forwardId;
            }
            mapData = entryData;
            mapPage = entryPage;
            offset = start + 16;
        }
        throw new MinetraException(2, "Object id " + oid + " not found in owner " + ownerId);
    }

    /**
     * Gets the first entry of a bucket of the objectmap.
     *
     * @param session the session
     * @param bucket  the bucket index.
     * @param root    long - the root of the objectmap.
     * @param depth   int - the depth of the objectmap.
     * @return the id of the first entry in the bucket, or 0.
     */
    private static long getObjectMapEntry(final Session session, final int bucket, long root, final int depth) {

        // With depth 0, root is already the bucket's chain head, so the loop does not run.
        for (int d = depth - 1; d >= 0; d--) {
            final Page rootpage = getPageFromPS(session, root);
            final byte[] data = rootpage.getDataReadOnly();
            final int rootslot = getSlotFromPS(root);
            final int start = getStart(data, rootslot);
            final int n = getIndex(bucket, d);
            root = Page.readLong(data, start + 8 * n);
        }
        return root;
    }

    /**
     * Gets the oid an object has been forwarded to.
     * @param session the session
     * @param ownerId the pageid of the owner
     * @param oid the forwarded object id.
     * @return long - The new id of the forwarded object.
     */
    private static long getForwardedOid(final Session session, final long ownerId, final long oid) {
        // Throws an MinetraException when oid has no entry. This is valid only for a stub whose type
        // byte is FORWARD_OBJECT.
        final Page ownerPage = session.getPage(ownerId);
        final byte[] data = ownerPage.getDataReadOnly();
        final int length = Page.readInt(data, OFFSET_OBJECTMAPLENGTH);
        final int bucket = hashcode(oid, length);
        final long root = Page.readLong(data, OFFSET_OBJECTMAPROOT);
        final int depth = getObjectMapDepth(length);
        long entryId = getObjectMapEntry(session, bucket, root, depth);
        while (entryId != 0) {
            final Page entryPage = getPageFromPS(session, entryId);
            final byte[] entryData = entryPage.getDataReadOnly();
            final int entryslot = getSlotFromPS(entryId);
            final int start = getStart(entryData, entryslot);
            if (oid == Page.readLong(entryData, start)) {
                return Page.readLong(entryData, start + 8);
            }
            entryId = Page.readLong(entryData, start + 16);
        }
        throw new MinetraException(2, "Object id " + oid + " not found in owner " + ownerId);
    }

    /**
     * Gets the oid this object has been forwarded to, from the owner's objectmap.
     *
     * @return long, the new forwarded id
     */

    protected final long getForwardedOid() {
        return getForwardedOid(getSession(), getOwnerId(), getPageAndSlot());
    }

    /**
     * Replaces the forwarded oid of "oid" in the objectmap of the owner.
     *
     * @param session - the session
     * @param ownerId - the pageid of the owner.
     * @param oid - the forwarded object id.
     * @param newoid - the new forwarded oid to store for "oid".
     */

    private static void replaceInObjectMap(final Session session, final long ownerId, final long oid, final long newoid) {
        final Page ownerPage = session.getPage(ownerId);
        final byte[] data = ownerPage.getDataReadOnly();
        final int length = Page.readInt(data, OFFSET_OBJECTMAPLENGTH);
        final int bucket = hashcode(oid, length);
        final long root = Page.readLong(data, OFFSET_OBJECTMAPROOT);
        final int depth = getObjectMapDepth(length);
        long entryId = getObjectMapEntry(session, bucket, root, depth);
        byte[] entryData;
        while (entryId != 0) {
            final Page entryPage = getPageFromPS(session, entryId);
            entryData = entryPage.getDataReadOnly();
            final int entryslot = getSlotFromPS(entryId);
            final int start = getStart(entryData, entryslot);
            if (oid == Page.readLong(entryData, start)) {
                entryData = entryPage.getDataReadWrite();
                Page.writeLong(entryData, start + 8, newoid);
                return;
            }
            entryId = Page.readLong(entryData, start + 16);
        }
        throw new MinetraException(2, "Object id " + oid + " not found in owner " + ownerId);
    }

    /**
     * Gets the first entry of a bucket of the objectmap and clears the bucket.
     *
     * @param session the session
     * @param index   the bucket index
     * @param root    the root of the objectmap.
     * @param depth   of the object map.
     * @return the id of the first entry in the bucket, or 0.
     */

    private static long getAndResetObjectMapEntry(final Session session, final int index, long root, final int depth) {
        // The bucket is cleared only in the d == 0 step. This function is called only after
        // extendObjectMap, where depth is at least 1.
        for (int d = depth - 1; d >= 0; d--) {
            final Page page = getPageFromPS(session, root);
            final byte[] data = page.getDataReadOnly();
            final int slot = getSlotFromPS(root);
            final int start = getStart(data, slot);
            final int k = getIndex(index, d);
            final int offset = start + (8 * k);
            root = Page.readLong(data, offset);
            if (d == 0) {
                Page.writeLong(page.getDataReadWrite(), offset, 0);
            }
        }
        return root;
    }

    /**
     * Rehashes the entries of the buckets that are split when the objectmap grows
     * from oldlength to length.
     * @param session the session
     * @param root    the root of the objectmap.
     * @param depth   of the object map.
     * @param oldlength int prior length of the object map.
     * @param length int new length of the object map.
     */
    private static void rehashObjectMap(final Session session, final long root, final int depth, final int oldlength, final int length) {
        // Only the buckets that hashbucket splits are rehashed. Example: growing from 64 to 96
        // rehashes buckets 0..31, and each entry either stays put or moves to bucket + 64. Growing
        // from 1 to 32 spreads the single old bucket 0 over 0..31.
        final int startbucket = hashbucket(oldlength, oldlength);
        final int endbucket = hashbucket(length - 1, oldlength);
        for (int bucket = startbucket; bucket <= endbucket; bucket++) {
            // Each bucket is emptied before its entries are relinked, so an entry that stays in
            // the same bucket is not visited twice.
            long entryId = getAndResetObjectMapEntry(session, bucket, root, depth);
            while (entryId != 0) {
                final Page entryPage = getPageFromPS(session, entryId);
                final byte[] entryData = entryPage.getDataReadOnly();
                final int entryslot = getSlotFromPS(entryId);
                final int entrystart = getStart(entryData, entryslot);
                final long oid = Page.readLong(entryData, entrystart);
                // next must be read before the entry is pushed onto its new bucket, because that
                // overwrites its link field.
                final long next = Page.readLong(entryData, entrystart + 16);
                final int index = hashcode(oid, length);
                long r = root;
                for (int d = depth - 1; d >= 0; d--) {
                    final Page rpage = getPageFromPS(session, r);
                    final byte[] rootData = rpage.getDataReadOnly();
                    final int rslot = getSlotFromPS(r);
                    final int rstart = getStart(rootData, rslot);
                    final int n = getIndex(index, d);
                    final int offset = rstart + (8 * n);
                    if (d == 0) {
                        final long h = Page.readLong(rootData, offset);
                        final byte[] data = rpage.getDataReadWrite();
                        Page.writeLong(data, offset, entryId);
                        Page.writeLong(entryPage.getDataReadWrite(), entrystart + 16, h);
                    } else {
                        r = Page.readLong(rootData, offset);
                    }
                }
                entryId = next;
            }
        }
    }

    /**
     * Extends an objectmap, returning its new length.
     * @param session the session
     * @param ownerId the pageid of the owner.
     * @return the new length of the objectMap, once it has been extended.
     */
    private static int extendObjectMap(final Session session, final long ownerId) {
        // Grows the objectmap from 1 to ARRAYNODE_SIZE buckets, then by ARRAYNODE_SIZE at a time,
        // and rehashes the buckets that split.
        final Page ownerPage = session.getPage(ownerId);
        final byte[] ownerData = ownerPage.getDataReadOnly();
        int length = Page.readInt(ownerData, OFFSET_OBJECTMAPLENGTH);
        int depth = getObjectMapDepth(length);
        long root = Page.readLong(ownerData, OFFSET_OBJECTMAPROOT);
        // When the tree is full, a new 256-byte node (32 entries of 8 bytes) becomes the root,
        // with the old root in entry 0. Example: length 1 at depth 0 gets a root whose entry 0
        // holds the old chain head.
        if (length == (1L << (ARRAYNODE_LOGSIZE * depth))) {
            final long id = allocateObject(session, ownerId, 256);
            final Page page = getPageFromPS(session, id);
            final byte[] data = page.getDataReadWrite();
            final int slot = getSlotFromPS(id);
            final int nodestart = getStart(data, slot);
            Page.writeLong(data, nodestart, root);
            depth++;
            root = id;
            Page.writeLong(ownerPage.getDataReadWrite(), OFFSET_OBJECTMAPROOT, root);
        }
        long r = root;
        for (int d = depth - 1; d > 0; d--) {
            final Page page = getPageFromPS(session, r);
            final int slot = getSlotFromPS(r);
            // Creates a node wherever the path to bucket index length first diverges from the path
            // to length - 1. Example: 32 to 64 at depth 2 puts a new node in root entry 1. New
            // nodes are zero-filled, so the new buckets start empty.
            final int oldindex = getIndex(length - 1, d);
            final int newindex = getIndex(length, d);
            if (oldindex != newindex) {
                final int nodestart = getStart(page.getDataReadOnly(), slot);
                final long id = allocateObject(session, ownerId, 256);
                Page.writeLong(page.getDataReadWrite(), nodestart + 8 * newindex, id);
                r = id;
            } else {
                final byte[] data = page.getDataReadOnly();
                final int nodestart = getStart(data, slot);
                r = Page.readLong(data, nodestart + 8 * newindex);
            }
        }
        final int oldlength = length;
        if (oldlength == 1) {
            length = ARRAYNODE_SIZE;
        } else {
            length += ARRAYNODE_SIZE;
        }
        Page.writeInt(ownerPage.getDataReadWrite(), OFFSET_OBJECTMAPLENGTH, length);
        // The length must be stored before rehashing, because rehashObjectMap places entries using
        // the new length.
        rehashObjectMap(session, root, depth, oldlength, length);
        return length;
    }

    /**
     * Adds a mapping from $oid$ to $newoid$ to the objectmap of the owner.
     *
     * @param session the session
     * @param ownerId the pageid of the owner.
     * @param oid  the forwarded object id.
     * @param newoid the id the object was forwarded to.
     */

    private static void addToObjectMap(final Session session, final long ownerId, final long oid, final long newoid) {
        // Each entry is 24 bytes: the old oid, the oid it was forwarded to, and the next entry in
        // the bucket chain, 8 bytes each.
        final long entryId = allocateObject(session, ownerId, 24);
        final Page entryPage = getPageFromPS(session, entryId);
        final byte[] entryData = entryPage.getDataReadWrite();
        final int entryslot = getSlotFromPS(entryId);
        final int entrystart = getStart(entryData, entryslot);
        Page.writeLong(entryData, entrystart, oid);
        Page.writeLong(entryData, entrystart + 8, newoid);

        final Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        final int size = Page.readInt(ownerData, OFFSET_OBJECTMAPSIZE) + 1;
        Page.writeInt(ownerData, OFFSET_OBJECTMAPSIZE, size);

        int length = Page.readInt(ownerData, OFFSET_OBJECTMAPLENGTH);
        // The map grows once it holds more entries than buckets, which keeps chains short.
        if (size > length) {
            length = extendObjectMap(session, ownerId);

            // extendObjectMap may have changed the root and length, so they are read again.
            ownerData = ownerPage.getDataReadOnly();
        }
        final int bucket = hashcode(oid, length);

        final long root = Page.readLong(ownerData, OFFSET_OBJECTMAPROOT);

        // With a single bucket, the root field on the owner page is the chain head itself, and the
        // new entry is pushed in front of it.
        if (length == 1) {
            Page.writeLong(entryPage.getDataReadWrite(), entrystart + 16, root);
            Page.writeLong(ownerPage.getDataReadWrite(), OFFSET_OBJECTMAPROOT, entryId);
        } else {
            final int depth = getObjectMapDepth(length);
            long r = root;
            for (int d = depth - 1; d >= 0; d--) {
                final Page rootpage = getPageFromPS(session, r);
                final byte[] rootData = rootpage.getDataReadOnly();
                final int rootslot = getSlotFromPS(r);
                final int rstart = getStart(rootData, rootslot);
                final int n = getIndex(bucket, d);
                if (d == 0) {
                    final long next = Page.readLong(rootData, rstart + 8 * n);
                    Page.writeLong(rootpage.getDataReadWrite(), rstart + 8 * n, entryId);
                    Page.writeLong(entryPage.getDataReadWrite(), entrystart + 16, next);
                } else {
                    r = Page.readLong(rootData, rstart + 8 * n);
                }
            }
        }
    }

    /**
     * Forwards an object that grows by movelen bytes to a newly allocated object.
     * If the relative id of the new object fits in place of the old data, it is stored
     * inline; otherwise the mapping is stored in the owner's objectmap.
     *
     * @param movelen the number of bytes the object grows by
     * @param fieldoffset the new bytes are inserted at the offset <code>fieldoffset</code>
     */

    private static void forwardObject(final Session session, final long ownerId, final long oid, final int movelen, final int fieldoffset) {
        // Moves a growing object to a new slot and leaves a stub in its old slot, so the object's
        // id stays valid. An inline stub is the FORWARD_INLINE byte followed by the packed zigzag
        // difference between the new and old ids. A map stub is the single byte FORWARD_OBJECT,
        // and the target is looked up in the owner's objectmap. Forwarding never chains: the stub
        // always points straight at the current copy, and any earlier copy is freed at the end.
        Page page = getPageFromPS(session, oid);
        byte[] data = page.getDataReadOnly();
        final int slot = getSlotFromPS(oid);
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        final int end = Page.readUnsignedShort(data, offset - 2);
        final int oldlen = end - start;

        // The type byte is signed, so a byte of 0x80 or 0x81 reads as -128 or -127 and marks a
        // stub. A live object's first byte must therefore never be 0x80 or 0x81.
        final int type = data[start];

        //get page and slot; may be actual object or a forwarded object
        final long refps;
        final byte[] refData;
        final int refstart;
        final int refend;
        final int reflen;

        //check whether this node is a place-holder for a forwarded object
        if (type <= FORWARD_OBJECT) {
            // When the object is already forwarded, its real content is at refps and the stub
            // stays where it is. fieldoffset must then point into refData, the page holding that
            // copy.
            refps = type == FORWARD_INLINE ? oid + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(session, ownerId, oid);
            //get page and slot of the moved node
            final Page refpage = getPageFromPS(session, refps);
            assert refpage.getPageId() != page.getPageId();
            final int refslot = getSlotFromPS(refps);
            //load page data for forwarded object
            refData = refpage.getDataReadOnly();
            final int refoffset = getOffset(refData, refslot);
            refstart = Page.readUnsignedShort(refData, refoffset);
            refend = Page.readUnsignedShort(refData, refoffset - 2);
            reflen = refend - refstart;
        } else {
            refps = 0L;
            refData = data;
            refstart = start;
            refend = end;
            reflen = oldlen;
        }
        final int newlen = reflen + movelen;
        // allocateObject zero-fills the new object, so the movelen bytes left open at fieldoffset
        // start as zeros. It can also add pages and rewrite the owner page, so page data is
        // fetched again afterwards rather than reused.
        final long newoid = allocateObject(session, ownerId, newlen); // can cause reallocation of node's pages
        final Page newpage = getPageFromPS(session, newoid);
        assert newpage.getPageId() != page.getPageId();
        //get actual new data area for object
        final byte[] newData = newpage.getDataReadWrite();
        final int newslot = getSlotFromPS(newoid);

        //write the actual contents of the new node
        final int newoffset = getOffset(newData, newslot);
        final int newstart = Page.readUnsignedShort(newData, newoffset);
        final int before = fieldoffset - refstart;
        // Copies the content in two pieces, [refstart, fieldoffset) and [fieldoffset, refend),
        // leaving a gap of movelen bytes between them.
        System.arraycopy(refData, refstart, newData, newstart, before);
        System.arraycopy(refData, fieldoffset, newData, newstart + before + movelen, refend - fieldoffset);

        //write the object's forwarding info
        data = page.getDataReadWrite();
        final int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
        final int endoffset = getOffset(data, nslots);
        final int freespace = Page.readUnsignedShort(data, endoffset);

        // Example: old id page 10 slot 5 is 10245 and new id page 11 slot 3 is 11267. The
        // difference is 1022, its zigzag form is 2044, which packs in 2 bytes, so fwlen is 3.
        final long diff = getAbsDiff(newoid - oid);
        int fwlen = 1 + packedLongLen(diff);
        // A stub that already uses the objectmap stays there. An inline stub that would need more
        // space than the page has free also falls back to the 1-byte map form.
        if (type == FORWARD_OBJECT || fwlen - oldlen > endoffset - freespace) {
            fwlen = 1;
        }
        final int fwmove = fwlen - oldlen;
        if (fwmove != 0) {
            // Resizes the stub in place: a negative fwmove shrinks it, a positive one grows it.
            // Pointers of all later slots, including this slot's end pointer, shift by fwmove.
            System.arraycopy(data, end, data, end + fwmove, freespace - end);
            for (int k = endoffset; k < offset; k += 2) {
                Page.writeShort(data, k, Page.readUnsignedShort(data, k) + fwmove);
            }
        }
        //now pack oid or forwarding info
        if (fwlen == 1) {
            //relative addressing failed: put forwarded oid in
            // objectmap
            if (type == FORWARD_OBJECT) {
                replaceInObjectMap(session, ownerId, oid, newoid);
            } else {
                data[start] = FORWARD_OBJECT;
                addToObjectMap(session, ownerId, oid, newoid);
            }
        } else {
            data[start] = FORWARD_INLINE;
            packLong(data, start + 1, diff);
        }
        // The previous copy is freed only after its bytes have been copied. Freeing it compacts
        // its page, so doing this earlier would corrupt refData.
        if (refps != 0L) {
            deallocateObject(session, ownerId, refps, false);
        }
    }

    // /// Object deletion

    /**
     * Deallocates a page. The last page of the owner's pagelist takes the place of the
     * deallocated page in the pagelist, and the page is released.
     *
     * @param session the session
     * @param ownerId the pageid of the owner.
     * @param page the page to be deallocated.
     */

    private static void deallocatePage(final Session session, final long ownerId, final Page page) {
        // Removes a page by moving the last pagelist entry into its index, which keeps the list
        // dense. The moved page's ALLOCINDEX is updated to match.
        final byte[] data = page.getDataReadOnly();
        final int index = Page.readInt(data, OFFSET_ALLOCINDEX);
        final Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        final long allocationPage = Page.unpack7(ownerData, OFFSET_ALLOCPAGE);
        // If the page being freed is the allocation page, the field is reset so the next
        // allocateObject starts a new page.
        if (page.getPageId() == allocationPage) {
            Page.pack7(ownerData, OFFSET_ALLOCPAGE, 0L);
        }
        final int plsize = Page.readInt(ownerData, OFFSET_PAGELISTSIZE) - 1;
        Page.writeInt(ownerData, OFFSET_PAGELISTSIZE, plsize);
        if (index != plsize) {
            final long pageno = getInPagelist(session, ownerId, plsize);
            final Page movepage = session.getPage(pageno);
            byte[] moveData = movepage.getDataReadWrite();
            Page.writeInt(moveData, OFFSET_ALLOCINDEX, index);
            setInPagelist(session, ownerId, index, pageno);
        }
        setInPagelist(session, ownerId, plsize, 0L);
        session.releasePage(page);
    }

    /**
     * Deallocates an object. If checkforward is set and the object has been forwarded,
     * the object it was forwarded to is deallocated first. A page whose last slot
     * is freed is deallocated.
     *
     * @param session the session
     * @param ownerId the pageid of the owner.
     * @param id the id of the object to be deallocated.
     * @param checkforward boolean whether a forwarded object should be deallocated as well
     */

    private static void deallocateObject(final Session session, final long ownerId, final long id, final boolean checkforward) {
        // Frees one object's bytes and compacts the page. Slot numbers of the other objects stay
        // unchanged, so their ids remain valid.
        final Page page = getPageFromPS(session, id);
        byte[] data = page.getDataReadWrite();
        final int slot = getSlotFromPS(id);
        int offset = getOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        if (checkforward && data[start] <= FORWARD_OBJECT) {
            // A forwarded object frees its copy and, for a map stub, its objectmap entry.
            final long forwardId = data[start] == FORWARD_INLINE ? id + getRelDiff(unpackLong(data, start + 1)) : deleteForwardedOid(session, ownerId, id);
            deallocateObject(session, ownerId, forwardId, false);
            // The freed map entry may sit on this same page, which moves its data, so the offsets
            // are read again.
            data = page.getDataReadWrite();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
        }
        final int end = Page.readUnsignedShort(data, offset - 2);
        final int movelen = end - start;
        assert movelen > 0;

        final int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
        final int endoffset = getOffset(data, nslots);
        final int freespace = Page.readUnsignedShort(data, endoffset);

        System.arraycopy(data, end, data, start, freespace - end);

        for (int k = endoffset; k < offset; k += 2) {
            Page.writeShort(data, k, Page.readUnsignedShort(data, k) - movelen);
        }
        // Removing the last slot also drops any trailing slots that are already empty (start equal
        // to end). Example: with 5 slots and slot 3 empty, freeing slot 4 leaves 3 slots. Gaps in
        // the middle remain as empty slots.
        if (slot == nslots - 1) {
            int n = nslots;
            do {
                n--;
                offset += 2;
            } while (n > 0 && Page.readUnsignedShort(data, offset) == start);
            Page.writeShort(data, OFFSET_NSLOTS, n);
            // A page with no slots left is returned to the session.
            if (n == 0) {
                deallocatePage(session, ownerId, page);
            }
        }
    }

    /**
     * Hook run by deletePersistentObject before the object's bytes are freed.
     */
    protected void deleteAnyBigStrings() {
    }

    protected void deleteAnyArrayNodes() {
    }

    private final static class PageList {
        private int size;

        private long[] page = new long[16];

        void add(final long id) {
            if (size == page.length) {
                final long[] newpage = new long[2 * size];
                System.arraycopy(page, 0, newpage, 0, size);
                page = newpage;
            }
            page[size++] = id;
        }

        // Releases the pages in page number order
        void release(final Session session) {
            // The array is sorted in place, so pages are released in ascending order.
            Arrays.sort(page, 0, size);
            for (int i = 0; i < size; i++) {
                session.releasePage(page[i]);
            }
        }

        /**
         * This method returns a List of the page ids added.
         * @return List<Long> of the page ids.
         */
        List<Long> getPagesList() {
            final List<Long> list = new ArrayListLong();
            for (int i = 0; i < size; ++i) {
                list.add(Long.valueOf(page[i]));
            }
            return list;
        }
    }

    /**
     * Adds the page ids stored in a pagelist tree to a PageList.
     * @param l the PageList to add to.
     * @param root long root of the (sub)tree.
     * @param depth int depth of the (sub)tree.
     */
    private void addAllOwnedPages(final PageList l, final long root, final int depth) {
        // At depth 0 the value is a page number, not an object id. Zero entries are unused.
        if (depth == 0) {
            l.add(root);
        } else {
            final Page rootpage = getPageFromPS(root);
            final byte[] data = rootpage.getDataReadOnly();
            final int rootslot = getSlotFromPS(root);
            final int start = getStart(data, rootslot);
            for (int i = 0; i < ARRAYNODE_SIZE; ++i) {
                final long oid = Page.readLong(data, start + 8 * i);
                if (oid != 0) {
                    addAllOwnedPages(l, oid, depth - 1);
                }
            }
        }
    }

    /**
     * Deletes this owner object by releasing all its pages.
     */
    protected final void deleteOwnerObject() {
        // The whole owner goes at once, including the owner page itself and every pagelist page.
        assert isOwner();
        final PageList l = getOwnerObjectPagesList();
        l.release(getSession());
    }

    /**
     * Returns all the pages belonging to a single owner object (e.g. a Document object).
     */
    private PageList getOwnerObjectPagesList() {
        // The owner page comes first. A root of 0 means no pagelist pages exist.
        final PageList l = new PageList();
        final long ownerid = getPageid();
        l.add(ownerid);
        final byte[] data = getDataReadOnly();
        final long pagelistRoot = Page.readLong(data, OFFSET_PAGELISTROOT);
        if (pagelistRoot != 0) {
            final int pagelistLength = Page.readInt(data, OFFSET_PAGELISTLENGTH);
            final int pagelistDepth = getPagelistDepth(pagelistLength);
            addAllOwnedPages(l, pagelistRoot, pagelistDepth);
        }
        return l;
    }

    /**
     * The hooks run first, while this object's data is still allocated. Owners are removed with
     * deleteOwnerObject instead.
     */
    public final void deletePersistentObject() {
        assert !isOwner();
        deleteAnyBigStrings();
        deleteAnyArrayNodes();
        deallocateObject(getSession(), getOwnerId(), getPageAndSlot(), true);
    }

    /**
     * Returns the depth of the tree used in storing a packed array with the given capacity.
     */
    private static int getArrayDepth(final int capacity) {
        // A single node has depth 1. Examples: capacity 1..32 gives 1, 33..1024 gives 2, and 1025
        // gives 3. Capacity must not be 0.
        assert capacity != 0;
        int d = 0;
        for (int c = capacity - 1; (c >>>= ARRAYNODE_LOGSIZE) != 0; d++) {
            // EMPTY
        }
        return d + 1;
    }

    /**
     * Gets the n-th entry of an array node.
     * @param root the id of the array node.
     * @param n the index of the entry within the node.
     * @return long the id stored in the entry, or 0 if it is empty.
     */
    private long getArrayNode(final long root, final int n) {
        // An array node is one type byte followed by ARRAYNODE_SIZE packed entries. Each entry
        // holds the zigzag difference between an id and this object's own id, and a zero byte
        // means empty. Entries are relative to the object that wrote them, so a node can only be
        // read through that object.
        final Page rootpage = getPageFromPS(root);
        byte[] data = rootpage.getDataReadOnly();
        final int rootslot = getSlotFromPS(root);
        int start = getStart(data, rootslot);
        // Nodes can be forwarded like any object, so the stub is followed before the entries are
        // scanned.
        if (data[start] <= FORWARD_OBJECT) {
            final long refps = data[start] == FORWARD_INLINE ? root + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid(getSession(), getOwnerId(), root);
            final Page refpage = getPageFromPS(refps);
            final int refslot = getSlotFromPS(refps);
            data = refpage.getDataReadOnly();
            start = getStart(data, refslot);
        }
        start++;
        for (int i = 0; i < n; i++) {
            // Entries vary in length, so entry n is found by skipping the n entries before it.
            start += packedLongLen(data, start);
        }
        // an entry of 0 is empty
        if (data[start] == 0) {
            return 0;
        }
        final long diff = unpackLong(data, start);
        return diff == 0 ? 0 : getPageAndSlot() + getRelDiff(diff);
    }

    /**
     * Gets an entry of a packed array.
     * @param capacity the capacity of the array.
     * @param root the id of the root node of the array.
     * @param index the index of the entry.
     * @return the id stored at the index.
     */
    protected final long getPackedArrayEntry(final int capacity, final long root, final int index) {
        // Bounds are checked against capacity before the tree is walked. Empty entries read as 0.
        if (index < 0 || index >= capacity) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        final int depth = getArrayDepth(capacity);
        long r = root;
        for (int d = depth - 1; d >= 0; d--) {
            final int n = getIndex(index, d);
            r = getArrayNode(r, n);
        }
        return r;
    }

    /**
     * Sets the n-th entry of an array node.
     *
     * @param root the id of the array node.
     * @param n int position in the node
     * @param id long id to store, or 0.
     */
    private void setArrayNode(final long root, final int n, long id) {
        // Rewrites entry n in place, shrinking or growing the node as needed. If the node cannot
        // grow on its page it is forwarded, and the write then goes to the new copy.
        Page rootpage = getPageFromPS(root);
        byte[] data = rootpage.getDataReadWrite();
        int rootslot = getSlotFromPS(root);
        int start = getStart(data, rootslot);
        if (data[start] <= FORWARD_OBJECT) {
            final long refps = data[start] == FORWARD_INLINE ? root + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid(getSession(), getOwnerId(), root);
            final Page refpage = getPageFromPS(refps);
            data = refpage.getDataReadWrite();
            rootslot = getSlotFromPS(refps);
            start = getStart(data, rootslot);
        }

        int fo = start + 1;
        for (int i = 0; i < n; i++) {
            fo += packedLongLen(data, fo);
        }
        final int oldlen = packedLongLen(data, fo);
        // An id of 0 is stored as the 1-byte entry 0, which marks it empty.
        final long diff = (id == 0) ? id : getAbsDiff(id - getPageAndSlot());
        final int newlen = packedLongLen(diff);

        if (newlen < oldlen) {
            // Removes the surplus bytes at fo. The packLong below then fills the remaining newlen
            // bytes.
            shrinkObject(data, rootslot, fo, oldlen - newlen);
        } else if (newlen > oldlen) {
            final int movelen = newlen - oldlen;
            final int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
            final int endoffset = getOffset(data, nslots);
            final int freespace = Page.readUnsignedShort(data, endoffset);
            if (endoffset - freespace < movelen) {
                // forwardObject leaves movelen zero bytes before fo in the new copy. The entry
                // offset relative to the start is kept, so fo then points at exactly newlen bytes.
                forwardObject(getSession(), getOwnerId(), root, movelen, fo);
                final int relative = fo - start;
                // the node has been forwarded: look up its new location
                rootpage = getPageFromPS(root);
                data = rootpage.getDataReadWrite();
                final int rootslot1 = getSlotFromPS(root);
                int offset = getOffset(data, rootslot1);
                start = Page.readUnsignedShort(data, offset);
                assert data[start] <= FORWARD_OBJECT;
                final long refid = data[start] == FORWARD_INLINE ? root + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid(getSession(), getOwnerId(), root);
                final Page refpage = getPageFromPS(refid);
                final int refslot = getSlotFromPS(refid);
                data = refpage.getDataReadWrite();
                offset = getOffset(data, refslot);
                start = Page.readUnsignedShort(data, offset);
                fo = start + relative;
            } else {
                // Same in-place growth as enlarge. The node's own end pointer and every later slot
                // pointer shift by movelen.
                System.arraycopy(data, fo, data, fo + movelen, freespace - fo);
                final int slotoffset = getOffset(data, rootslot);
                for (int k = endoffset; k < slotoffset; k += 2) {
                    Page.writeShort(data, k, Page.readUnsignedShort(data, k) + movelen);
                }
            }
        }
        packLong(data, fo, diff);
    }

    /**
     * Sets an entry of a packed array.
     * @param capacity the capacity of the array.
     * @param root the id of the root node of the array.
     * @param index the index of the entry.
     * @param oid the id to store.
     */
    protected final void setPackedArrayEntry(final int capacity, final long root, final int index, final long oid) {
        // Intermediate nodes are only read. All nodes on the path must already exist, as created
        // by extendArrayCapacity.
        if (index < 0 || index >= capacity) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        final int depth = getArrayDepth(capacity);
        long r = root;
        for (int d = depth - 1; d >= 0; d--) {
            final int n = getIndex(index, d);
            if (d == 0) {
                setArrayNode(r, n, oid);
            } else {
                r = getArrayNode(r, n);
            }
        }

    }

    /**
     * Extends the capacity of a packed array by one node, adding a new root level if needed.
     * @param capacity int - the current capacity of the array.
     * @param root The id of the root node of the array.
     * @return the id of the (possibly new) root node.
     */
    protected final long extendArrayCapacity(final int capacity, long root) {
        // Adds at most one node per level, along the path for index capacity. Returns the root,
        // which changes when a new level is added.
        final Session session = getSession();
        final long ownerId = getOwnerId();
        int depth = capacity == 0 ? 0 : getArrayDepth(capacity);
        // a new root is created if the array is empty or full
        if (capacity == 0 || capacity == (1L << (ARRAYNODE_LOGSIZE * depth))) {
            // A new root holds the old root in entry 0. It is packedLongLen(diff) bytes for that
            // entry, plus 31 empty 1-byte entries, plus the type byte. Example: a 2-byte diff
            // gives 34 bytes. With capacity 0, entry 0 is left empty.
            final long diff = capacity == 0 ? 0 : getAbsDiff(root - getPageAndSlot());
            final int length = packedLongLen(diff) + ARRAYNODE_SIZE;
            final long id = allocateObject(session, ownerId, length);
            final Page nodepage = getPageFromPS(id);
            final byte[] data = nodepage.getDataReadWrite();
            final int nodeslot = getSlotFromPS(id);
            final int nodestart = getStart(data, nodeslot);
            packLong(data, nodestart + 1, diff);
            depth += 1;
            root = id;
        }
        long r = root;
        for (int d = depth - 1; d > 0; d--) {
            final int oldindex = getIndex(capacity - 1, d);
            final int newindex = getIndex(capacity, d);
            if (oldindex != newindex) {
                // A fresh node of 1 + ARRAYNODE_SIZE bytes is all zeros: type byte 0 and 32 empty
                // entries.
                final long id = allocateObject(session, ownerId, 1 + ARRAYNODE_SIZE);
                setArrayNode(r, newindex, id);
                r = id;
            } else {
                r = getArrayNode(r, newindex);
            }
        }
        return root;
    }

    /**
     * Deletes the array node "root" and the nodes below it.
     *
     * @param root - the id of the array node.
     * @param level int level of the node in the tree.
     * @param ownerId the pageid of the owner.
     */
    private void deleteArrayNode(final long root, final int level, final long ownerId) {
        // At level 1 the entries are element ids, not nodes, so they are left alone. Only the
        // nodes themselves are freed, along with any forwarded copies.
        if (level > 1) {
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                final long r = getArrayNode(root, i);
                if (r != 0) {
                    deleteArrayNode(r, level - 1, ownerId);
                }
            }
        }
        deallocateObject(getSession(), ownerId, root, true);
    }

    /**
     * Deletes all nodes of a packed array. When capacity is 0, no nodes exist
     * and root must be 0.
     *
     * @param capacity int - the capacity of the array
     * @param root the id of the root node.
     */
    protected final void deleteArrayNodes(final int capacity, final long root) {
        // An empty array owns no nodes, so there is nothing to free.
        if (capacity == 0) {
            assert root == 0;
            return;
        }
        final int depth = getArrayDepth(capacity);
        final long ownerId = getOwnerId();
        deleteArrayNode(root, depth, ownerId);
    }

    /** This method gets the type byte, without going through a PersistentObject.
     * @param page the page of the object we want the type for.
     * @param slot int the slot of the object we want the type for.
     * @return int - the first byte of the object's data.
     */
    public static final int getTypeByte(final Page page, final int slot) {
        // An empty slot (start equal to end) throws. A stub is followed to the current copy's
        // first byte.
        byte[] data = page.getDataReadOnly();
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        final int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, "unknown");
        }

        int type = data[start];
        if (type <= FORWARD_OBJECT) {
            final long ps = getPSFromPageidAndSlot(page.getPageId(), slot);
            final long refps = data[start] == FORWARD_INLINE ? ps + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(page.getSession(), page.getOwnerId(), ps);
            final Page refpage = getPageFromPS(page.getSession(), refps);
            data = refpage.getDataReadOnly();
            final int refslot = getSlotFromPS(refps);
            assert refslot < Page.readUnsignedShort(data, OFFSET_NSLOTS);
            start = getStart(data, refslot);
            assert getStart(data, refslot + 1) > start;
            type = data[start];
        }
        return type;
    }

    /**
     * Returns the type byte of this object, i.e. the first byte of its data,
     * following a forward if there is one.
     *
     * @return the type byte
     */
    final int getTypeByte() {
        return getTypeByte(page, slot);
    }

    /**
     * Returns an id built from the sequence number of this object's page and its slot,
     * or -1 if this object has no page.
     *
     *@return the sequence node id.
     */
    public final long getSequenceNodeId() {
        // The sequence is treated as unsigned 32 bits and packed with the slot like an id.
        // Example: sequence 3, slot 7 gives 3079.
        if(page==null) {
            return -1;
        } else {
            final byte[] data = getDataReadOnly();
            int sequence = Page.readInt(data, OFFSET_SEQUENCE);
            final long longseq = (long) sequence & 0xFFFFFFFFL;
            return getPSFromPageidAndSlot(longseq, slot);
        }
    }

    // /// Big string ///////////////////////////////////////////////////////////

    /**
     * Reads the id of a big string stored after a 0 tag byte.
     */
    protected final static long getBigStringId(final byte[] data, final int offset) {
        // A value written by setBigStringId reads back negative and is negated. A non-negative
        // stored value has its low 8 bits dropped.
        assert data[offset] == 0 : data[offset];
        final long stringId = Page.unpack7(data, offset + 1);
        return stringId < 0 ? -stringId : (stringId >>> 8);
    }

    /**
     * Stores the id of a big string after a 0 tag byte.
     */
    protected final static void setBigStringId(final byte[] data, final int offset, final long stringId) {
        // The tag byte 0 comes before a 7-byte negated page number.
        assert stringId >= 0 : stringId;
        data[offset] = 0;
        Page.pack7(data, offset + 1, -stringId);
    }

    /**
     * Reconstructs a packed big string by concatenating the contents of the chain
     * of pages starting at $stringId$.
     *
     * @param session the session
     * @param stringId the page number of the first page
     * @return the "unpacked" big string
     */
    protected final static String unpackBigString(final Session session, final long stringId) {
        return unpackBigStringAt(session, stringId, PersistentObject.OFFSET_BIGSTRING_CONTENT);
    }

    /**
     * Decodes characters until the chain ends or a -1 separator byte appears, starting at offset
     * on the first page and at OFFSET_BIGSTRING_CONTENT on later pages.
     */
    private static String unpackBigStringAt(final Session session, long stringId, int offset) {
        final StringBuilder buf = new StringBuilder();
        while (stringId != 0) {
            final Page page = session.getPage(stringId);
            final byte[] data = page.getDataReadOnly();
            final int length = Page.readUnsignedShort(data, OFFSET_NSLOTS);
            final int end = OFFSET_BIGSTRING_CONTENT + length;
            for (int i = offset; i < end;) {
                final int b1 = data[i++];
                final char c;
                if (b1 >= 0) {
                    // Characters 0..126 are stored as 1..127. The byte -1 is left free to act as
                    // the list separator.
                    c = (char) (b1 - 1);
                } else {
                    // end of a string list part
                    if (b1 == -1) {
                        return buf.toString();
                    }
                    final int b2 = data[i++] & 0x0FF;
                    // First bytes -128..-65 carry 6 high bits plus one more byte. Any other
                    // negative first byte is followed by a full 16-bit char.
                    if (b1 < -64) {
                        c = (char) (((b1 & 0x3f) << 8) | b2);
                    } else {
                        final int b3 = data[i++] & 0x0FF;
                        c = (char) ((b2 << 8) | b3);
                    }
                }
                buf.append(c);
            }
            stringId = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
            offset = PersistentObject.OFFSET_BIGSTRING_CONTENT;
        }
        return buf.toString();
    }

    /**
     * Gets a substring of a big string.
     *
     * @param session the session
     * @param stringId long the page number of the first page of the big string.
     * @param resultOffset int the index of the first character of the substring.
     * @param resultLength int the maximum number of characters of the substring.
     * @return String the substring, or null if resultOffset is beyond the end of the big string.
     */
    protected final static String unpackBigString(final Session session, final long stringId, final int resultOffset, final int resultLength) {
        // A single string is assumed here, since a -1 separator byte is not recognized. If
        // resultOffset equals the string length the result is "", and if it is beyond the length
        // the result is null.
        Page page = session.getPage(stringId);
        byte[] data = page.getDataReadOnly();
        int i = PersistentObject.OFFSET_BIGSTRING_CONTENT;
        int end = i + Page.readUnsignedShort(data, OFFSET_NSLOTS);
        // Calculate start offset
        for (int k = 0; k < resultOffset; k++) {
            // Page boundaries are checked before each character, so a multi-byte character never
            // spans two pages.
            for (; i >= end; end = i + Page.readUnsignedShort(data, OFFSET_NSLOTS)) {
                long o = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
                if (o == 0) {
                    return null;
                }
                page = session.getPage(o);
                data = page.getDataReadOnly();
                i = OFFSET_BIGSTRING_CONTENT;
            }
            final int b1 = data[i++];
            if (b1 < 0) {
                i++;
                if (b1 >= -64) {
                    i++;
                }
            }
        }
        final StringBuilder buf = new StringBuilder();
        for (int k = 0; k < resultLength; k++) {
            for (; i >= end; end = i + Page.readUnsignedShort(data, OFFSET_NSLOTS)) {
                final long o = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
                if (o == 0) {
                    return buf.toString();
                }
                page = session.getPage(o);
                data = page.getDataReadOnly();
                i = OFFSET_BIGSTRING_CONTENT;
            }
            final int b1 = data[i++];
            final char c;
            if (b1 >= 0) {
                c = (char) (b1 - 1);
            } else {
                final int b2 = data[i++] & 0x0FF;
                if (b1 < -64) {
                    c = (char) (((b1 & 0x3f) << 8) | b2);
                } else {
                    final int b3 = data[i++] & 0x0FF;
                    c = (char) ((b2 << 8) | b3);
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Serializes a big string with the given serializer.
     */
    protected final static void serializeBigString(final DataStreamWriter serializer, final Session session, long stringId)
            throws IOException {
        // All pages are collected first, so the total length can be written before their bytes.
        final ArrayList<Page> pagelist = new ArrayList<Page>();
        int n = 1;
        while (stringId != 0) {
            final Page page = session.getPage(stringId);
            pagelist.add(page);
            final byte[] data = page.getDataReadOnly();
            final int length = Page.readUnsignedShort(data, OFFSET_NSLOTS);
            n += serializer.countUtf8Chars(data, OFFSET_BIGSTRING_CONTENT, length);
            stringId = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
        }
        serializer.writeInt(n);
        for (final Iterator<Page> iter = pagelist.iterator(); iter.hasNext();) {
            final Page page = iter.next();
            final byte[] data = page.getDataReadOnly();
            final int length = Page.readUnsignedShort(data, OFFSET_NSLOTS);
            serializer.writeRawBytes(data, OFFSET_BIGSTRING_CONTENT, length);
        }
    }

    /**
     * Packs a part of a big string into a big string page,
     * starting at $value.charAt(i)$ and filling the page from OFFSET_BIGSTRING_CONTENT
     * on, at most up to the end of the page.
     *
     * @param data the page data to pack into
     * @param value the string to pack from
     * @param i index of the first character to pack
     * @return the position in the string to continue after the packing
     */
    private static int packBigStringPage(final byte[] data, final StringWrapper value, int i) {
        // Packs from character i until the next character's bytes would go past the end of the
        // page. Big-string pages have no slot array, so content may fill the page. The first
        // character is read before any bound check, so i must be below value.length().
        int offset = OFFSET_BIGSTRING_CONTENT;
        final int len = value.length();
        final int pagelen = data.length;
        do {
            final int c = value.charAt(i);
            // Example encodings: 'A' is written as 0x42. Character 1000 is written as 0x83 0xE8.
            // Anything from 16384 up uses the 0xC0 marker followed by 2 bytes. The list separator
            // -2 is written as 0xFF.
            if (c < 127) {
                if (offset >= pagelen) {
                    break;
                }
                data[offset++] = (byte) (c + 1);
            } else if (c < (1 << 14)) {
                if (offset + 1 >= pagelen) {
                    break;
                }
                data[offset++] = (byte) ((c >>> 8) | (1 << 7));
                data[offset++] = (byte) c;
            } else {
                if (offset + 2 >= pagelen) {
                    break;
                }
                data[offset++] = (byte) (-64);
                data[offset++] = (byte) (c >>> 8);
                data[offset++] = (byte) c;
            }
        } while (++i < len);
        // The content byte count goes in the 2-byte field that holds the slot count on object
        // pages.
        Page.writeShort(data, OFFSET_NSLOTS, offset - OFFSET_BIGSTRING_CONTENT);
        return i;
    }

    /**
     * Allocates a new string page for an owner. An owner's string
     * pages are kept in its pagelist just like the object data pages.
     *
     * @param session the session
     * @param ownerId the owner's pageid
     * @return the new page
     */
    protected static Page allocateBigStringPage(final Session session, final long ownerId) {
        // A string page goes into the owner's pagelist but does not become the allocation page, so
        // it never receives objects. Its ALLOCINDEX lets deallocatePage free it later.
        Page page;
        while (true) {
            final Page ownerPage = session.getPage(ownerId);
            final byte[] ownerData = ownerPage.getDataReadOnly();
            final int index = Page.readInt(ownerData, OFFSET_PAGELISTSIZE);
            // The pagelist is extended before a free page is taken, and the loop then runs again.
            if (index < Page.readInt(ownerData, OFFSET_PAGELISTLENGTH)) {
                final int ownerPagetype = Page.readPageType(ownerData);
                final boolean temporary = ownerPagetype == 1;
                final int pagetype = temporary ? 1 : 7;
                page = session.getFreePage(ownerId, pagetype);
                final byte[] data = ownerPage.getDataReadWrite();
                Page.writeInt(data, OFFSET_PAGELISTSIZE, index + 1);
                Page.writeInt(page.getDataReadWrite(), OFFSET_ALLOCINDEX, index);
                setInPagelist(session, ownerId, index, page.getPageId());
                break;
            }
            extendPagelist(session, ownerId);
        }
        return page;
    }

    /**
     * Packs and allocates a big string and returns the page number of
     * its first page. A big string is packed into a chain of pages, each
     * holding the page number of the next one.
     *
     * @param session the session
     * @param ownerId the owner to allocate the string for
     * @param value the string to allocate and pack
     * @return the page number of the first part of the string
     */
    protected final static long packBigString(final Session session, final long ownerId, final String value) {
        return packBigStringWrapper(session, ownerId, new StringWrapperSingle(value));
    }

    /**
     * Each page is linked from its predecessor. The first page's number becomes the string id.
     */
    private static long packBigStringWrapper(final Session session, final long ownerId, final StringWrapper value) {
        int i = 0;
        long stringId = 0;
        Page prevpage = null;
        do {
            final Page page = allocateBigStringPage(session, ownerId);
            if (prevpage == null) {
                stringId = page.getPageId();
            } else {
                Page.pack7(prevpage.getDataReadWrite(), OFFSET_BIGSTRING_NEXT, page.getPageId());
            }
            final byte[] data = page.getDataReadWrite();
            i = packBigStringPage(data, value, i);
            prevpage = page;
        } while (i < value.length());
        assert stringId != 0;
        return stringId;

    }

    /**
     * Repacks an existing big string with a new value, reusing its pages,
     * allocating new pages when needed and deleting pages that are left over.
     *
     * @param session the session
     * @param ownerId the owner to allocate the string for
     * @param stringId the page number of the first page of the existing big string
     * @param value the string to pack
     */
    protected final static void repackBigString(final Session session, final long ownerId, long stringId, final String value) {
        // Requires stringId to be nonzero on entry, because a later new page is linked from
        // prevpage. The next link is read after packing, which only writes from offset 44 onward
        // and leaves the link at 37 intact.
        int i = 0;
        Page prevpage = null;
        Page page;
        do {
            if (stringId == 0) {
                page = allocateBigStringPage(session, ownerId);
                Page.pack7(prevpage.getDataReadWrite(), OFFSET_BIGSTRING_NEXT, page.getPageId());
            } else {
                page = session.getPage(stringId);
            }
            byte[] data = page.getDataReadWrite();
            i = packBigStringPage(data, new StringWrapperSingle(value), i);
            stringId = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
            prevpage = page;
        } while (i < value.length());
        // The chain is ended at the last page used, and the remaining old pages are freed.
        Page.pack7(prevpage.getDataReadWrite(), OFFSET_BIGSTRING_NEXT, 0L);
        if (stringId != 0) {
            deleteBigString(session, ownerId, stringId);
        }
    }

    private static interface StringWrapper {

        int length();

        int charAt(int i);
    }

    private static final class StringWrapperSingle implements StringWrapper {

        private final String string;

        private StringWrapperSingle(final String string) {
            this.string = string;
        }

        @Override
        public int length() {
            return string.length();
        }

        @Override
        public int charAt(int i) {
            return string.charAt(i);
        }
    }

    /**
     * Deletes a big string.
     *
     * @param session the session
     * @param ownerId the owner of the big string's pages
     * @param stringId the page number of the first page of the big string
     */
    protected final static void deleteBigString(final Session session, final long ownerId, long stringId) {
        // The next page number is read before its page is released. stringId must not be 0.
        do {
            final Page page = session.getPage(stringId);
            final byte[] data = page.getDataReadOnly();
            stringId = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
            deallocatePage(session, ownerId, page);
        } while (stringId != 0);
    }

    /**
     * Part 0 is everything before the first separator. Other parts begin just after the index-th
     * separator. Returns null if there are fewer parts.
     */
    protected static String unpackBigStringListPart(final Session session, final long stringId, final int index) {
        if (index == 0) {
            return unpackBigString(session, stringId);
        } else {
            int i = 0;
            long o = stringId;
            do {
                final Page page = session.getPage(o);
                final byte[] data = page.getDataReadOnly();
                int offset = OFFSET_BIGSTRING_CONTENT;
                final int end = offset + Page.readUnsignedShort(data, OFFSET_NSLOTS);
                for (; offset < end;) {
                    final byte b1 = data[offset++];
                    if (b1 < 0) {
                        if (b1 == -1) {
                            // separator between list parts
                            if (++i == index) {
                                return unpackBigStringAt(session, o, offset);
                            }
                        } else if (b1 < -64) {
                            offset++;
                        } else {
                            assert b1 == -64 : (int) b1;
                            offset += 2;
                        }
                    }
                }
                o = Page.unpack7(data, OFFSET_BIGSTRING_NEXT);
            } while (o != 0);
            return null;
        }
    }

    /**
     * Takes one or two strings. In the two-string form, values[0] may be null and is then treated
     * as empty.
     */
    protected final static long packBigStringList(final Session session, final long ownerId, final String[] values) {
        final StringWrapper wrapper;
        if (values.length == 1) {
            wrapper = new StringWrapperSingle(values[0]);
        } else if (values.length == 2) {
            wrapper = new StringWrapper() {
                private final int length0 = values[0] == null ? 0 : values[0].length();

                public int length() {
                    return length0 + 1 + values[1].length();
                }

                public int charAt(int i) {
                    if (i < length0) {
                        return values[0].charAt(i);
                    } else if (i == length0) {
                        // packed as the separator byte -1
                        return -2;
                    } else {

                        return values[1].charAt(i - (length0 + 1));
                    }
                }
            };
        } else {
            throw new MinetraException(2, "Unexpected string list length");
        }
        return packBigStringWrapper(session, ownerId, wrapper);
    }

    /**
     * Serializes a big string list.
     * @param session the session
     * @param serializer the serializer to write the list to.
     * @param pageid long the page number of the first page of the big string list.
     * @throws IOException if writing fails.
     */
    protected static void serializeBigStringList(final Session session, final DataStreamWriter serializer, long pageid) throws IOException {
        // Reads parts until one is missing. A string with no separator yields a one-element list.
        List<String> list = new LinkedList<String>();
        int index = 0;
        do {
            String s = unpackBigStringListPart(session, pageid, index);
            if (s == null) {
                break;
            }
            list.add(s);
            ++index;
        } while (true);
        serializer.writeStringList(list);
    }

    /** Get the number of valid object pages.
     *
     * @return int - number of object pages.
     */
    protected final int getNumberOfObjectPages() {
        // The +1 counts the owner page, which is not in its own pagelist.
        assert isOwner();
        return Page.readInt(getDataReadOnly(), OFFSET_PAGELISTSIZE) + 1;
    }

    /**
     * Returns a hash code based on the page number and slot.
     */
    @Override
    public int hashCode() {
        return (page == null) ? slot : (int) page.getPageId() + slot;
    }

    /**
     * Returns the "pageAndSlot" notation
     * @return String notation for this PersistentObject's location.
     */
    public String psString() {
        return this.getClass().getName() + "(" + page.getPageId() + ", " + slot + ")";
    }

    /**
     *
     * @return String value for this PersistentObject's location.
     */
    @Override
    public String toString() {
        return psString();
    }

    /**
     * Two <code>PersistentObject</code> instances are equal if they refer to
     * the same page and slot.
     * @see java.lang.Object#equals
     */
    @Override
    public boolean equals(final Object o) {
        // hashCode is compared first as a quick filter. Any two PersistentObjects with the same
        // page number and slot are equal, whatever their class. Objects without a page are equal
        // only to themselves.
        if ((o != null
            && hashCode() == o.hashCode()
            && o instanceof PersistentObject)) {

            final PersistentObject n = (PersistentObject) o;
            if (slot == n.slot) {
                if (page == null || n.page == null) {
                    return (this == n);
                } else {
                    return page.getPageId() == n.page.getPageId();
                }
            }
        }
        return false;
    }

    // Unix-like authority
    private boolean isOwner() {
        // An owner is slot 0 on a page whose owner is that page itself.
        return slot == 0 && getPageid() == getOwnerId();
    }

    private static int getAuthorityValue(final byte[] data) {
        return Page.readUnsignedShort(data, OFFSET_AUTHORITY);
    }

    private int getAuthorityValue() {
        final byte[] data = getDataReadOnly();
        return getAuthorityValue(data);
    }

    /**
     * User id 0 and the owning user may change authority. Everyone else gets an MinetraException.
     */
    private void checkPrivilegedToChangeAuthority() {
        assert isOwner();
        final int current = getSession().getCurrentUserId();
        if (current == 0) {
            return;
        }
        final int userId = Page.readInt(getDataReadOnly(), OFFSET_USER);
        if (current == userId) {
            return;
        }
        throw new MinetraException(102);
    }

    private void changeAuthority(final int value, final int shift, final int mask) {
        checkPrivilegedToChangeAuthority();
        // The accepted values are 0 and 4..7, that is, no access or any mix that includes read
        // (4). For example, 5 means read plus execute. Example: setGroupAuthority(5) stores 0x50
        // into bits 4..7.
        if (value == 0 || value >= 4 && value <= 7) {
            int authority = getAuthorityValue();
            authority &= ~mask;
            authority |= value << shift & mask;
            Page.writeShort(getDataReadWrite(), OFFSET_AUTHORITY, authority);
        } else {
            throw new MinetraException(3801, Integer.toString(value));
        }
    }

    /**
     * Only owner types 1 through 9 can be instantiated here. Any other type throws.
     */
    private static PersistentObject getOwnerObjectOfPage(final Page page) {
        final int ownertype = Page.unpack1(page.getDataReadOnly(), OFFSET_OWNERTYPE);
        switch (ownertype) {
            case OWNERTYPE_DATABASEREF: {
                return DatabaseImpl.newDatabaseRef(page, 0);
            }
            case OWNERTYPE_DOMLIBRARY: {
                return DomLibrary.newDomLibrary(page, 0);
            }
            case OWNERTYPE_DOMCATALOG: {
                return DomCatalog.newDomCatalog(page, 0);
            }
            case OWNERTYPE_DOMDOCUMENT: {
                return DomDocument.newDomDocument(page, 0);
            }
            case OWNERTYPE_DOMSCHEMADOCUMENT: {
                return DomSchemaDocument.newDomSchemaDocument(page, 0);
            }
            case OWNERTYPE_DOMBLOBNODE: {
                return DomBlobNode.newDomBlobNode(page, 0);
            }
            case OWNERTYPE_REGULARNAMEBASE: {
                return Namebase.newNamebase(page, 0);
            }
            case OWNERTYPE_BTREEINDEX: {
                return BtreeIndex.newBtreeIndex(page, 0);
            }
            case OWNERTYPE_COMPRESSEDBTREEINDEX: {
                return CompressedBtreeIndex.newCompressedBtreeIndex(page, 0);
            }
            default: {
                throw new MinetraException(2, "Unkown owner type " + ownertype);
            }
        }
    }

    /**
     * Gets the owner type from the data of an owner page.
     * @param data - byte[] the data of an owner page.
     * @return int - ownerType from specified data.
     */
    public static int getOwnerType(final byte[] data) {
        return Page.unpack1(data, OFFSET_OWNERTYPE);
    }

    /**
     * Checks whether the current user of the page's session has the privileges in actionMask
     * on the owner stored on the page, through the other, owner or group authority or
     * through the additional permissions.
     * @param page the owner page
     * @param actionMask int the requested access bits
     * @return boolean whether the current user has the requested access.
     */
    private static boolean checkPriviliged(final Page page, final int actionMask) {
        // Each source must grant every requested bit by itself: other, then owner, then group,
        // then additional entries. Bits are never combined across sources. User id 0 passes
        // without the page being read.
        final Session session = page.getSession();
        final int userId = session.getCurrentUserId();
        if (userId == 0) {
            return true;
        }
        final byte[] data = page.getDataReadOnly();
        final int auth = getAuthorityValue(data);
        if ((getOtherAuthority(auth) & actionMask) == actionMask) {
            return true;
        }
        if ((getOwnerAuthority(auth) & actionMask) == actionMask && userId == Page.readInt(data, OFFSET_USER)) {
            return true;
        }
        if ((getGroupAuthority(auth) & actionMask) == actionMask) {
            final int groupId = Page.readInt(data, OFFSET_GROUP);
            // A group id of 0 means no group and never matches.
            if (groupId != 0 && session.currentUserInGroup(groupId)) {
                return true;
            }
        }
        // Additional entries are read only when HAS_PERMS is set. This requires an owner type that
        // getOwnerObjectOfPage knows and that supports permissions.
        if ((auth & HAS_PERMS) != 0) {
            final PersistentObject owner = getOwnerObjectOfPage(page);
            for (PermissionsEntry entry = owner.getPermissionsInternalUnprotected(); entry != null; entry = entry.getNextUnprotected()) {
                final int id = entry.getIdUnprotected();
                if (entry.getIsUser() ? id == userId : session.currentUserInGroup(id)) {
                    final int access = entry.getAccessUnprotected();
                    if ((access & actionMask) == actionMask) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the current user of the page's session may read the owner on the page.
     * @param page the owner page.
     * @return boolean, whether the current user has read access.
     */
    public static boolean hasReadAuthority(final Page page) {
        return checkPriviliged(page, READ_ACCESS);
    }

    /**
     * Checks whether the current user of the page's session may write the owner on the page.
     * @param page the owner page.
     * @return boolean, whether the current user has write access.
     */
    public static boolean hasWriteAuthority(final Page page) {
        return checkPriviliged(page, WRITE_ACCESS);
    }

    private boolean checkPrivileged(final int actionMask) {
        assert isOwner();
        return checkPriviliged(page, actionMask);
    }

    /**
     * Gets the additional permissions of this object. Throws by default; subclasses that
     * support additional permissions override it.
     * @return the first permissions entry.
     */
    protected PermissionsEntry getPermissionsInternalUnprotected() {
        throw new MinetraException(2, getClass().getName() + " has no additional permissions");
    }

    /**
     * Gets the additional permissions of this object, or null if it has none.
     * For use in PermissionsMap
     */
    final PermissionsEntry getPermissions() {
        final int auth = getAuthorityValue();
        if ((auth & HAS_PERMS) == 0) {
            return null;
        }
        return getPermissionsInternalUnprotected();
    }

    /**
     * Sets the additional permissions of this object. Throws by default; subclasses that
     * support additional permissions override it.
     * @param entry the first permissions entry.
     */
    protected void setPermissionsInternalUnprotected(final PermissionsEntry entry) {
        throw new MinetraException(2, getClass().getName() + " has no additional permissions");
    }

    /**
     * Sets the additional permissions and sets or clears the HAS_PERMS flag accordingly.
     * @param entry the first permissions entry, or null.
     */
    final void setPermissions(final PermissionsEntry entry) {
        // If entry is null and the flag is already clear, returning early avoids calling
        // setPermissionsInternalUnprotected, which throws in classes without permission support.
        final int auth = getAuthorityValue();
        int newauth = (entry == null) ? auth & ~HAS_PERMS : auth | HAS_PERMS;
        if (newauth != auth) {
            Page.writeShort(getDataReadWrite(), OFFSET_AUTHORITY, newauth);
        } else {
            if (entry == null) {
                return;
            }
        }
        setPermissionsInternalUnprotected(entry);
    }

    /** Changes the privileges of the owner. Only the administrator or
     * the owning user may do this.
     * @param authority the authority to set.
     */

    public void setOwnerAuthority(final int authority) {
        changeAuthority(authority, OWNER_SHIFT, OWNER_MASK);
    }

    /**
     * Changes the privileges of the group. Only the administrator or
     * the owning user may do this.
     *
     * @param authority the authority to set.
     */
    public void setGroupAuthority(final int authority) {
        changeAuthority(authority, GROUP_SHIFT, GROUP_MASK);
    }

    /**
     * Changes the privileges of other users. Only the administrator or
     * the owning user may do this.
     *
     * @param authority the authority to set.
     */
    public void setOtherAuthority(final int authority) {
        changeAuthority(authority, OTHER_SHIFT, OTHER_MASK);
    }

    /**
     * Gets the privileges of the owner from an authority value.
     * @param authority the authority value
     * @return the owner's privileges
     */
    private static int getOwnerAuthority(final int authority) {
        return (authority & OWNER_MASK) >>> OWNER_SHIFT;
    }

    /**
     * Gets the owner's privileges.
     *
     * @return the owner's privileges
     */
    public int getOwnerAuthority() {
        final int authority = getAuthorityValue();
        return getOwnerAuthority(authority);
    }

    /**
     * Gets the privileges of the group from an authority value.
     * @return the group's privileges.
     */
    private static int getGroupAuthority(final int authority) {
        return (authority & GROUP_MASK) >>> GROUP_SHIFT;
    }

    /**
     * Gets the group's privileges.
     * @return the group's privileges.
     */
    public int getGroupAuthority() {
        final int authority = getAuthorityValue();
        return getGroupAuthority(authority);
    }

    /**
     * Gets the privileges of other users from an authority value.
     * @return the privileges of other users.
     */
    private static int getOtherAuthority(final int authority) {
        return (authority & OTHER_MASK) >>> OTHER_SHIFT;
    }

    /**
     * Gets the privileges of other users.
     * @return the privileges of other users.
     */
    public int getOtherAuthority() {
        final int authority = getAuthorityValue();
        return getOtherAuthority(authority);
    }

    /**
     * Sets the group of this object. Only the administrator or the owning user may do this.
     * @param group the new group, or null for no group
     */
    public void setGroup(final MinetraGroupIf group) {
        checkPrivilegedToChangeAuthority();
        final int id = group == null ? 0 : ((GroupImpl) group).getId();
        Page.writeInt(getDataReadWrite(), OFFSET_GROUP, id);
    }

    /**
     * Sets the owning user of this object. Only the administrator or the owning user may do this.
     * @param owner the new owning user.
     */
    public void setOwner(final MinetraUserIf owner) {
        assert isOwner();
        checkPrivilegedToChangeAuthority();
        final int id = ((AbstractUser) owner).getId();
        Page.writeInt(getDataReadWrite(), OFFSET_USER, id);
    }

    /**
     * Gets the id of the user owning this object.
     * @return int - the user id
     */
    public int getAuthorityOwnerId() {
        assert isOwner();
        return Page.readInt(getDataReadOnly(), OFFSET_USER);
    }

    /**
     * Gets the user owning this object.
     * @return the owning user.
     */
    public MinetraUserIf getOwner() {
        final int id = getAuthorityOwnerId();
        return getSession().getDatabaseInternal().createUserList().getUserById(id);
    }

    /**
     * Gets the group of this object.
     *
     * @return the group of this object, or null if it has none
     * @see getOwner.
     */
    public MinetraGroupIf getGroup() {
        assert isOwner();
        final int id = Page.readInt(getDataReadOnly(), OFFSET_GROUP);
        if (id == 0) {
            return null;
        }
        return getSession().getDatabaseInternal().createGroupList().getGroupById(id);
    }

    /**
     * Whether the current user has execute access to this object.
     * @return boolean true if the current user has execute access.
     */
    public boolean isExecutable() {
        return checkPrivileged(EXECUTE_ACCESS);
    }

    /**
     * Whether the current user has write access to this object.
     * @return boolean true if the current user has write access.
     */
    public boolean isWritable() {
        return checkPrivileged(WRITE_ACCESS);
    }

    /**
     * Whether the current user has read access to this object.
     * @return boolean true if the current user has read access.
     */
    public boolean isReadable() {
        return checkPrivileged(READ_ACCESS);
    }

    /**
     * Gets a map of the additional permissions of this object. The map is unmodifiable
     * unless the current user is the administrator or the owning user.
     * @return a map of the additional permissions.
     */
    public Map<Object, Short> getAdditionalPermissions() {
        assert isOwner();
        final Map<Object, Short> perms = new PermissionsMap(this);
        final int current = getSession().getCurrentUserId();
        // The map is modifiable only for user id 0 and the owning user. Everyone else gets a
        // read-only view.
        if (current == 0 || current == Page.readInt(getDataReadOnly(), OFFSET_USER)) {
            return perms;
        }
        return Collections.unmodifiableMap(perms);
    }

    /**
     * Gets the creation date of this PersistentObject
     * @return the creation date.
     */
    public Date getCreated() {
        assert isOwner();
        return new Date(Page.readLong(getDataReadOnly(), OFFSET_CREATIONDATE));
    }

    /**
     * Gets the date of last modification of this object.
     */
    public Date getLastModified() {
        assert isOwner();
        return new Date(Page.readLong(getDataReadOnly(), OFFSET_MODIFICATIONDATE));
    }

    /**
     * Sets the date of last modification in the data of an owner page to now.
     */
    public final static void setLastModified(final byte[] data) {
        // data must belong to an owner page.
        assert Page.getOwnerId(data) == Page.readPageId(data);
        final long now = System.currentTimeMillis();
        Page.writeLong(data, OFFSET_MODIFICATIONDATE, now);
    }

    /**
     * Locks the owner of this object with the given mode.
     */
    public void lockOwner(final int mode) {
        getSession().lock(getOwnerId(), mode);
    }

    public SegmentBase getSegmentRef() {
        return page==null ? null : page.getSegment();
    }

    public MinetraSegmentIf getSegment() {
        return getSegmentRef();
    }

    /**
     * Clones this object into the given session.
     * @return a copy of this object in "newSession".
     */
    public abstract PersistentObject cloneObjectTo(final Session newSession);

    /**
     * Serializes the fields of this object with the given serializer.
     * @param serializer - the serializer to write to.
     * @param continuation - the continuation of a previous call, if any.
     * @return the continuation for a following call, if any.
     * @throws IOException if writing fails.
     */
    protected abstract SerializerContinuation serializeFields(final DataStreamWriter serializer, final SerializerContinuation continuation) throws IOException;

    /**
     * Serializes the owner-specific fields: authority, owning user name, group name,
     * creation and modification date.
     * @param serializer - the serializer to write to.
     * @throws IOException - if writing fails.
     */
    protected final void serializeOwnerFields(final DataStreamWriter serializer) throws IOException {
        // The field order must match deserializeOwnerFields: int, string, string, long, long.
        assert isOwner();
        final byte[] data = getDataReadOnly();
        final int authority = getAuthorityValue(data);
        serializer.writeInt(authority);
        final MinetraUserIf user = getOwner();
        final String username = user == null ? null : user.getName();
        serializer.writeString(username);
        final MinetraGroupIf group = getGroup();
        final String groupname = group == null ? null : group.getName();
        serializer.writeString(groupname);
        final long creation = Page.readLong(data, OFFSET_CREATIONDATE);
        serializer.writeLong(creation);
        final long modification = Page.readLong(data, OFFSET_MODIFICATIONDATE);
        serializer.writeLong(modification);
    }

    /**
     * Called after serialization. Does nothing by default.
     * @param serializer - the serializer used
     * @throws IOException - if writing fails.
     */
    public void serializePostProcess(final DataStreamWriter serializer) throws IOException {
        // EMPTY
    }

    protected abstract DeserializeStep deserializeFields(final Deserializer deserializer, final DeserializeStep continuation) throws IOException;

    /**
     * Reads the owner-specific fields written by serializeOwnerFields. Unknown users are
     * replaced by the current user, unknown groups by no group.
     * @param deserializer Deserializer
     * @throws IOException if an I/O error occurs
     */
    protected final void deserializeOwnerFields(final Deserializer deserializer) throws IOException {
        assert isOwner();
        // Fields are read in the order serializeOwnerFields writes them. The authority word,
        // including the HAS_PERMS bit, is stored unchanged. An unknown user becomes the current
        // user, and an unknown group becomes 0.
        final int authority = deserializer.readInt();
        final String username = deserializer.readString();
        final AbstractUser user = getSession().getDatabaseInternal().createUserList().getUserByName(username);
        final int userid = (user == null) ? getSession().getCurrentUserId() : user.getId();
        final String groupname = deserializer.readString();
        final GroupImpl group = getSession().getDatabaseInternal().createGroupList().getGroupByName(groupname);
        final int groupid = group == null ? 0 : group.getId();
        final long creation = deserializer.readLong();
        final long modification = deserializer.readLong();

        final byte[] data = getDataReadWrite();
        Page.writeShort(data, OFFSET_AUTHORITY, authority);
        Page.writeInt(data, OFFSET_USER, userid);
        Page.writeInt(data, OFFSET_GROUP, groupid);
        Page.writeLong(data, OFFSET_CREATIONDATE, creation);
        Page.writeLong(data, OFFSET_MODIFICATIONDATE, modification);
    }

    /**
     * Called after deserialization. Does nothing by default.
     * @param deserializer the deserializer used.
     * @throws IOException if an I/O error occurs.
     */
    public void deserializePostProcess(final Deserializer deserializer) throws IOException {
        // EMPTY
    }

    /**
     * Prints information about the owner object stored on this page.
     */
    public static void printObjectInfo(final PrintWriter pw, final Page page) {
        // Datatypes other than 3 and owner types not listed here print the same placeholder.
        final int datatype = page.getPageType();
        if (datatype != 3) {
            pw.print("<page not yet initialized>");
            return;
        }

        final byte[] data = page.getDataReadOnly();
        final int type = Page.unpack1(data, OFFSET_OWNERTYPE);
        switch (type) {
            case OWNERTYPE_DATABASEREF: {
                final DatabaseImpl db = DatabaseImpl.newDatabaseRef(page, 0);
                pw.print("Database ");
                pw.print(db.getName());
                return;
            }
            case OWNERTYPE_DOMLIBRARY: {
                final DomLibrary lib = DomLibrary.newDomLibrary(page, 0);
                pw.print("Library ");
                pw.print(lib.getFullPath());
                return;
            }
            case OWNERTYPE_DOMCATALOG: {
                final DomCatalog catalog = DomCatalog.newDomCatalog(page, 0);
                final DomLibrary ownerLib = catalog.getOwnerDomLibrary();
                pw.print("Catalog of ");
                pw.print(ownerLib.getFullPath());
                return;
            }
            case OWNERTYPE_DOMDOCUMENT: {
                final DomDocument doc = DomDocument.newDomDocument(page, 0);
                pw.print("Document ");
                pw.print(doc.getFullPath());
                return;
            }
            case OWNERTYPE_DOMSCHEMADOCUMENT: {
                final DomSchemaDocument schemaDoc = DomSchemaDocument.newDomSchemaDocument(page, 0);
                pw.print(schemaDoc.isDTDDocument() ? "DTD " : "XML Schema ");
                pw.print(schemaDoc.getPublicId());
                return;
            }
            case OWNERTYPE_DOMBLOBNODE: {
                final DomBlobNode blob = DomBlobNode.newDomBlobNode(page, 0);
                pw.print("Blob ");
                pw.print(blob.getFullPath());
                return;
            }
            case OWNERTYPE_REGULARNAMEBASE: {
                final Namebase namebase = Namebase.newNamebase(page, 0);
                final DomLibraryChild parent = namebase.getOwnerLibraryChild();
                pw.print("Namebase of ");
                pw.print(parent == null ? "<null>" : parent.getFullPath());
                return;
            }
            case OWNERTYPE_BTREEINDEX: {
                final BtreeIndex bti = BtreeIndex.newBtreeIndex(page, 0);
                printObjectInfoOfIndex(pw, bti.getContainingIndex());
                return;
            }
            case OWNERTYPE_COMPRESSEDBTREEINDEX: {
                final CompressedBtreeIndex cbti = CompressedBtreeIndex.newCompressedBtreeIndex(page, 0);
                printObjectInfoOfIndex(pw, cbti.getContainingIndex());
                return;
            }
            case OWNERTYPE_EXTERNALINDEX: {
                final ExternalIndex ei = ExternalIndex.newExternalIndex(page, 0);
                printObjectInfoOfIndex(pw, ei.getContainingIndex());
                return;
            }
            case OWNERTYPE_LIDIRECTORYOBJECT: {
                final LIDirectoryObject dirObj = LIDirectoryObject.newLIDirectoryObject(page, 0);
                pw.print("LIDirectoryObject file names: ");
                pw.print(dirObj.getFileNames());
                return;
            }
            case OWNERTYPE_LICOMPRESSIONMAPPINGREF: {
                final LICompressionMappingRef compressionObj = LICompressionMappingRef.newLICompressionMappingRef(page, 0);
                pw.print("Entry of compression mapping ref: ");
                pw.print(compressionObj.getPageAndSlot());
                return;
            }
            case OWNERTYPE_LICOMPRESSIONMAPPINGENTRY: {
                final LICompressionMappingEntry entryObj = LICompressionMappingEntry.newLICompressionMappingEntry(page, 0);
                pw.print("Namebase of compression mapping entry: ");
                pw.print(entryObj.getPageAndSlot());
                return;
            }
            default: {
                pw.print("<page not yet initialized>");
                return;
            }
        }
    }

    /**
     * Prints the name and context of an index.
     * @param pw the writer to print to
     * @param index the index
     *
     * @see printObjectInfo
     */
    private static void printObjectInfoOfIndex(final PrintWriter pw, final MinetraIndexBase index) {
        final DomLibraryChild context = index.getDomContext();
        pw.print("Index ");
        pw.print(index.getName());
        pw.print(" on ");
        pw.print(context == null ? "<null>" : context.getFullPath());
    }

    /**
     * Adds the references of this object to a set.
     * @param seen the set to add the references to
     * @param objectsToProcess objects still to be processed when traversing the object graph.
     */
    public abstract void addAllReferences(final Set<Long> seen, Collection<PersistentObject> objectsToProcess);

    /**
     * Adds an object and its forwarded location to the set of seen ids; an object
     * not seen before is added to objectsToProcess.
     * @param object the object to add
     */
    public final static void addReference(final Set<Long> seen, Collection<PersistentObject> objectsToProcess, final PersistentObject object) {
        // The object's forwarded copy is also marked seen, because checkPresence expects every
        // non-empty slot to be accounted for.
        if (object != null) {
            final long oid = object.getPageAndSlot();
            if (seen.add(oid)) {
                objectsToProcess.add(object);
            }
            addForwardedObjectReference(seen, object.getPage(), object.getSlot());
        }
    }

    /**
     * If the object in the given slot has been forwarded, adds the id it was forwarded to.
     */
    private static void addForwardedObjectReference(final Set<Long> seen, final Page page, final int slot) {
        byte[] data = page.getDataReadOnly();
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        final int type = data[start];
        //check whether this node is a place-holder for a forwarded object
        if (type <= FORWARD_OBJECT) {
            final long ps = getPSFromPageidAndSlot(page.getPageId(), slot);
            final long refps = data[start] == FORWARD_INLINE ? ps + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(page.getSession(), page.getOwnerId(), ps);
            seen.add(refps);
        }
    }

    /**
     * Each node and its copy are added. Entries below depth 1 are elements, which their holders
     * must add themselves.
     */
    private void addArrayNode(final Set<Long> seen, final long root, final int depth) {
        if (depth > 0) {
            seen.add(root);
            addForwardedObjectReference(seen, getPageFromPS(root), getSlotFromPS(root));
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                final long child = getArrayNode(root, i);
                if (child != 0) {
                    addArrayNode(seen, child, depth - 1);
                }
            }
        }
    }

    protected final void addPackedArrayNodes(final Set<Long> seen, final int capacity, final long root) {
        if (capacity > 0) {
            final int depth = getArrayDepth(capacity);
            addArrayNode(seen, root, depth);
        }
    }

    /**
     * Adds the nodes of the pagelist and the objectmap of this owner to a set.
     */
    protected final void addSpecialOwnerObjects(final Set<Long> seen) {
        // Pagelist and objectmap nodes and map entries occupy slots as well, so they must be added
        // for checkPresence to pass. A depth-0 pagelist root is a page number and is skipped.
        assert isOwner();
        final byte[] data = getDataReadOnly();
        final long pagelistRoot = Page.readLong(data, OFFSET_PAGELISTROOT);
        if (pagelistRoot != 0) {
            final int pagelistLength = Page.readInt(data, OFFSET_PAGELISTLENGTH);
            final int pagelistDepth = getPagelistDepth(pagelistLength);
            if (pagelistDepth > 0) {
                addSpecialListNodes(seen, pagelistRoot, pagelistDepth, false);
            }
        }
        final long objectMapRoot = Page.readLong(data, OFFSET_OBJECTMAPROOT);
        if (objectMapRoot != 0) {
            final int objectMapLength = Page.readInt(data, OFFSET_OBJECTMAPLENGTH);
            final int objectMapDepth = getObjectMapDepth(objectMapLength);
            if (objectMapDepth > 0) {
                addSpecialListNodes(seen, objectMapRoot, objectMapDepth, true);
            } else {
                addObjectMapEntries(seen, objectMapRoot);
            }
        }
    }

    /**
     * Adds the tree nodes of a pagelist or objectmap to the set. Root may not be 0
     */
    private void addSpecialListNodes(final Set<Long> seen, final long root, final int depth, boolean isObjectMap) {
        seen.add(root);
        // At pagelist depth 1 the entries are page numbers, not objects, so only the node is
        // added. At objectmap depth 1 the entries are chain heads.
        if (isObjectMap || depth > 1) {
            final Page rootpage = getPageFromPS(root);
            final byte[] data = rootpage.getDataReadOnly();
            final int rootslot = getSlotFromPS(root);
            final int start = getStart(data, rootslot);
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                final long oid = Page.readLong(data, start + 8 * i);
                if (oid != 0) {
                    if (depth > 1) {
                        addSpecialListNodes(seen, oid, depth - 1, isObjectMap);
                    } else {
                        assert isObjectMap;
                        addObjectMapEntries(seen, oid);
                    }
                }
            }
        }
    }

    /**
     * Adds a chain of objectmap entries to seen. entryId != 0
     */
    private void addObjectMapEntries(final Set<Long> seen, long entryId) {
        do {
            seen.add(entryId);
            final Page entryPage = getPageFromPS(entryId);
            final byte[] entryData = entryPage.getDataReadOnly();
            final int entryslot = getSlotFromPS(entryId);
            final int start = getStart(entryData, entryslot);
            entryId = Page.readLong(entryData, start + 16);
        } while (entryId != 0);
    }

    protected void addNonXodObjectReferences(final Set<Long> seen, Collection<PersistentObject> objectsToProcess) {
        // EMPTY
    }

    /**
     * Checks that every non-empty slot on the page is in the given set of object ids.
     *
     * @return the first slot that is missing from the set, or -1
     */
    public final static int checkPresence(final Page page, final Set<Long> objects) {
        // Empty slots are skipped. Returns -1 when every non-empty slot is present.
        final long pageid = page.getPageId();
        final byte[] data = page.getDataReadOnly();
        final int nslots = Page.readUnsignedShort(data, PersistentObject.OFFSET_NSLOTS);
        for (int i = 0; i < nslots; i++) {
            final int start = getStart(data, i);
            final int end = getStart(data, i + 1);
            if (end != start) {
                final long oid = getPSFromPageidAndSlot(pageid, i);
                if (!objects.contains(oid)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final static String getHexContents(final byte[] data, final int slot) {
        final int start = getStart(data, slot);
        final int end = getStart(data, slot + 1);
        final StringBuilder buf = new StringBuilder();
        for (int i = start; i < end; i++) {
            final String s = Integer.toHexString(Page.unpack1(data, i));
            if (s.length() == 1) {
                buf.append('0');
            }
            buf.append(s);
        }
        return buf.toString();
    }

    /**
     * Checks the pages belonging to this owner and adds them to "dbPagesList".
     * @param dbPagesList the list of database pages
     * @param ownerName the name of this owner
     */
    public void markOwnerObjectDataPages(final BasicPagesList dbPagesList, final String ownerName) {
        final PageList l = getOwnerObjectPagesList();
        for (int i = 0; i < l.size; ++i) {
            long pageid = l.page[i];
            checkAndSetDbPagesList(dbPagesList, pageid, ownerName, getSession());
        }
    }

    public List<Long> getAllOwnerPages() {
        return getOwnerObjectPagesList().getPagesList();
    }

    /**
     * Checks a page against the list of database pages and adds it to the list.
     * @param dbPagesList BasicPagesList instance containing pages for consistency checking.
     * @param pageid the page to check.
     * @param ownerName String name of the owner of the page.
     * @param ownerSession the session.
     */
    public static void checkAndSetDbPagesList(final BasicPagesList dbPagesList, final long pageid, final String ownerName, final Session ownerSession) {
        dbPagesList.checkExists(pageid, ownerName, ownerSession);
        dbPagesList.addPageid(pageid, ownerName);
    }

    /**
     * Checks whether all pages of this owner have the expected owner.
     * @param expectedOwnerId long the expected owner id.
     * @param pw the writer for reporting problems.
     * @param ownerName the name of this owner.
     * @return boolean whether all pages have the expected owner.
     */
    public boolean checkOwnerPagesOwner(final long expectedOwnerId, final CCheckerPrintWriter pw, final String ownerName) {
        final PageList l = getOwnerObjectPagesList();
        return getSession().checkPagesOwner(expectedOwnerId, l.getPagesList(), pw, ownerName);
    }

    /**
     * Checks whether an index value points to an object of an accepted type.
     *
     * @param session the session.
     * @param id long the index value.
     * @param pw CCheckerPrintWriter instance used for reporting problems.
     * @param acceptedNodeTypes set of node types the index accepts
     * @param indexName String index name
     * @param indexOptions the options of the index.
     * @param checkChildrenRefs whether the first and last child of the node should be checked as well
     * @return boolean - whether the check passed; false if it failed or an exception was thrown.
     */
    public static boolean checkIndexValueConsistency(final Session session, long id, final CCheckerPrintWriter pw,
            final Set<Integer> acceptedNodeTypes, final String indexName, final int indexOptions,
            final boolean checkChildrenRefs) {
        // Any Throwable, including failures while reading the slot or its children, marks the id
        // dead and returns false. The id reported is the one after valueToId.
        try {
            final int type;
            if ((indexOptions & 0x40) != 0) {
                id = LibraryIndex.stripTypeBits(id);
            }
            final Page page = PersistentObject.getPageFromPS(session, id);
            type = PersistentObject.getTypeByte(page, PersistentObject.getSlotFromPS(id));
            // The type is a signed byte, so type >> 6 is -2 for 0x80..0xBF, -1 for 0xC0..0xFF, 0
            // for 0x00..0x3F and 1 for 0x40..0x7F. Both -1 and 1 take the default branch.
            switch (type >> 6) {
                case -2:
                    switch (type & 0x1F) {
                        case 5:
                        case 9:
                        case 10:
                            if (!acceptedNodeTypes.contains(type & 0x1F)) {
                                pw.println("nodeid=" + id + " from index name=" + indexName + " points to object type=" + type + ". It is not consistent by design.");
                                pw.addDeadObject(id);
                                return false;
                            }
                            break;
                        default:
                            pw.println("nodeid=" + id + " from index name=" + indexName + "points to unknown object type");
                            pw.addDeadObject(id);
                            return false;
                    }
                    break;
                case 0:
                    if (acceptedNodeTypes.isEmpty()) {
                        if ((type & 0xF) != 15) {
                            pw.println("nodeid=" + id + " from index name=" + indexName + " points to unknown object type");
                            pw.addDeadObject(id);
                            return false;
                        }
                    } else if (!acceptedNodeTypes.contains(0)) {
                        pw.println("nodeid=" + id + " from index name=" + indexName + " points to element node, but index does not support it by design.");
                        pw.addDeadObject(id);
                        return false;
                    }
                    break;
                default:
                    if ((type & 0xF) != 15 || !acceptedNodeTypes.isEmpty()) {
                        pw.println("nodeid=" + id + " from index name=" + indexName + " points to unknown object type");
                        pw.addDeadObject(id);
                        return false;

                    }
            }
            // Check that the first and last child can be read without exception
            if (checkChildrenRefs) {
                DomNode np = DomNode.newDomNode(page, PersistentObject.getSlotFromPS(id));
                np.getFirstChild();
                np.getLastChild();
            }
            return true;
        } catch (final Throwable t) {
            pw.println("nodeid=" + id + " : " + t.getMessage());
            pw.addDeadObject(id);
            return false;
        }
    }

    protected long getSecondPageidIfPresent() {
        assert isOwner();
        final List<Long> list = getOwnerObjectPagesList().getPagesList();
        // Index 1 is the first pagelist page in tree order. The result is 0 when only the owner
        // page exists.
        return list.size() >= 2 ? (long) list.get(1) : 0;
    }

}
