/*
 * Keeps objects in numbered slots of fixed-size pages and names each one by a long that packs a
 * page id with a 10-bit slot number. Pages are grouped under an owner object held in slot 0 of its
 * owner page. The owner header holds permissions, dates, the current allocation page, a radix tree
 * listing the pages added to the owner, and a hashed object map recording where objects that
 * outgrew their page were moved. Allocation, growth, forwarding and deallocation all rewrite in
 * place the slot table at the end of each page and the owner header. Alongside this sit
 * variable-length integer packing, packed arrays of relative ids, strings spread over chained
 * pages, permission checks, and helpers for serialization and consistency checks.
 */
package com.minetra.core;

import com.minetra.core.index.BTreeIndex;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.LeafIndex;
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
import com.minetra.dom.DomNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.authority.AbstractUser;
import com.minetra.kernel.authority.GroupImpl;
import com.minetra.lucene.store.FileTable;
import com.minetra.lucene.store.MappingEntry;
import com.minetra.lucene.store.MappingList;
import com.minetra.util.ReportPrinter;
import com.minetra.dom.namebase.Namebase;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base class of all objects stored in slots of segment pages. Owner
 * objects occupy slot 0 of their owner page and keep the page list, the object
 * map and the permissions for all pages they own.
 */

public abstract class StoredObject {
    /**
     * The owner is unititialized.
     */
    public static final int OWNERTYPE_UNINITIALIZED = 0;
    /**
     * The owner is a reference object for a xml database.
     */
    public static final int OWNERTYPE_DATABASEREF = 1;
    /**
     * The owner is a library object.
     */
    public static final int OWNERTYPE_DOMLIBRARY = 2;
    /**
     * The owner is a catalog object.
     */
    public static final int OWNERTYPE_DOMCATALOG = 3;
    /**
     * The owner is a document object.
     */
    public static final int OWNERTYPE_DOMDOCUMENT = 4;
    /**
     * The owner is an dtd or xml schema document object.
     */
    public static final int OWNERTYPE_DOMSCHEMADOCUMENT = 5;
    /**
     * The owner is a blob object.
     */
    public static final int OWNERTYPE_DOMBLOBNODE = 6;
    /**
     * The owner is a name base object.
     */
    public static final int OWNERTYPE_REGULARNAMEBASE = 7;
    /**
     * The owner is a regular B tree index object.
     */
    public static final int OWNERTYPE_BTREEINDEX = 8;
    /**
     * The owner is a compressed B tree index object.
     */
    public static final int OWNERTYPE_COMPRESSEDBTREEINDEX = 9;
    /**
     * The owner is an external index object.
     */
    public static final int OWNERTYPE_EXTERNALINDEX = 10;
    /**
     * The owner is a LIDirectoryObject.
     */
    public static final int OWNERTYPE_LIDIRECTORYOBJECT = 11;
    /**
     * The owner is a LICompressionMappingRef object.
     */
    public static final int OWNERTYPE_LICOMPRESSIONMAPPINGREF = 12;
    /**
     * The owner is a SegmentObjectRef object.
     */
    public static final int OWNERTYPE_SEGMENTOBJECTREF = 13;
    /**
     * The owner is a LICompressionMappingEntry object.
     */
    public static final int OWNERTYPE_LICOMPRESSIONMAPPINGENTRY = 14;
    /**
     * The owner is a LIBlob object.
     */
    public static final int OWNERTYPE_LIBLOB = 15;

    /**
     * A page and slot value keeps the slot in its low 10 bits, so a page holds at most 1024 slots;
     * for example page 5, slot 3 gives (5 << 10) | 3 = 5123.
     */
    private static final int SLOT_BITS = 10;
    private static final int MAX_SLOT_NUMBER = 1 << SLOT_BITS;

    /**
     * Header layout shared by object pages: a two-byte slot count at 27, a four-byte page sequence
     * number at 29, a four-byte index in the owner's page list at 33, and object data from 37 on.
     */
    protected static final int OFFSET_NSLOTS = 27;
    private static final int OFFSET_SEQUENCE = OFFSET_NSLOTS + 2;
    private static final int OFFSET_ALLOCINDEX = OFFSET_SEQUENCE + 4;
    private static final int OFFSET_OBJECTDATA = OFFSET_ALLOCINDEX + 4;
    /**
     * On an owner page the byte at 33 holds the owner type instead of the page list index, and the
     * owner header follows: authority at 34, user at 36, group at 40, creation and modification
     * times at 44 and 52, the allocation page at 60, then sequence, page list and object map
     * fields, with the owner's own data from 103.
     */
    private static final int OFFSET_OWNERTYPE = OFFSET_ALLOCINDEX;
    private static final int OFFSET_AUTHORITY = OFFSET_OWNERTYPE + 1;
    private static final int OFFSET_USER = OFFSET_AUTHORITY + 2;
    private static final int OFFSET_GROUP = OFFSET_USER + 4;
    private static final int OFFSET_CREATIONDATE = OFFSET_GROUP + 4;
    private static final int OFFSET_MODIFICATIONDATE = OFFSET_CREATIONDATE + 8;
    private static final int OFFSET_ALLOCPAGE = OFFSET_MODIFICATIONDATE + 8;
    /**
     * The allocation page id takes seven bytes, written by Page.pack7 and read by Page.readLong7,
     * hence the + 7.
     */
    private static final int OFFSET_NEXTSEQUENCE = OFFSET_ALLOCPAGE + 7;
    /**
     * Page list: SIZE counts pages in use, LENGTH counts usable indexes of its radix tree, ROOT is
     * the tree root, which is the page id itself while LENGTH is 1. Object map: SIZE counts
     * entries, LENGTH counts buckets, ROOT is the bucket tree root, or the only chain head while
     * LENGTH is 1.
     */
    private static final int OFFSET_PAGELISTSIZE = OFFSET_NEXTSEQUENCE + 4;
    private static final int OFFSET_PAGELISTLENGTH = OFFSET_PAGELISTSIZE + 4;
    private static final int OFFSET_PAGELISTROOT = OFFSET_PAGELISTLENGTH + 4;
    private static final int OFFSET_OBJECTMAPSIZE = OFFSET_PAGELISTROOT + 8;
    private static final int OFFSET_OBJECTMAPLENGTH = OFFSET_OBJECTMAPSIZE + 4;
    private static final int OFFSET_OBJECTMAPROOT = OFFSET_OBJECTMAPLENGTH + 4;
    public static final int OFFSET_OWNERDATA = OFFSET_OBJECTMAPROOT + 8;

    /**
     * Page lists, object maps and packed arrays are all radix trees whose nodes hold 32 entries,
     * indexed five bits per level.
     */
    private static final int ARRAYNODE_LOGSIZE = 5;
    protected static final int ARRAYNODE_SIZE = 1 << ARRAYNODE_LOGSIZE;

    /**
     * A type byte of -128 or -127 marks a forward stub left where an object used to live: -128 is
     * followed by the packed, folded difference to the new id, while -127 means the new id is kept
     * in the owner's object map. The test type <= FORWARD_OBJECT catches both.
     */
    protected static final int FORWARD_INLINE = -128;
    protected static final int FORWARD_OBJECT = -128 + 1;
    protected static final int SERIALIZED_NULL = -128;
    /**
     * A big string page reuses the slot count position at 27 for a two-byte content length, keeps
     * a seven-byte next page id at 37, and stores encoded characters from 44 to the end of the
     * page.
     */
    protected static final int BIGSTRING_LENGTH = 1 + 7;
    protected static final int OFFSET_BIGSTRING_LENGTH = StoredObject.OFFSET_NSLOTS;
    protected static final int OFFSET_BIGSTRING_NEXT = 37;
    protected static final int OFFSET_BIGSTRING_CONTENT = StoredObject.OFFSET_BIGSTRING_NEXT + 7;

    /**
     * Authority word: access bits in four-bit groups, owner in bits 0 to 3, group in bits 4 to 7,
     * others in bits 8 to 11, and bit 12 set when the owner object keeps an extra list of per-user
     * or per-group permissions.
     */
    private static final int READ_ACCESS = 4;
    private static final int WRITE_ACCESS = 2;
    private static final int EXECUTE_ACCESS = 1;
    private static final int OWNER_MASK = 15;
    private static final int GROUP_MASK = 240;
    private static final int OTHER_MASK = 3840;
    private static final int OWNER_SHIFT = 0;
    private static final int GROUP_SHIFT = 4;
    private static final int OTHER_SHIFT = 8;
    private static final int HAS_PERMS = 4096;

    /**
     * The page and slot this object lives in; page may be null, which several methods test for
     * explicitly.
     */
    private Page page;
    private int slot;

    /**
     * Creates an object stored in the specified page and slot.
     */
    public StoredObject(Page page, int slot) {
        this.page = page;
        this.slot = slot;
    }

    /**
     * Sets the page and slot number excluding reservation checking.
     */
    protected final void setPageAndSlot(Page page, int slot) {
        // Lets an existing instance be pointed at another page and slot without creating a new
        // wrapper.
        this.page = page;
        this.slot = slot;
    }

    /**
     * Extracts the page identifier part from a page identifier and a slot
     * number.
     */
    public static final long getPageidFromPS(long ps) {
        // Unsigned shift, so an id with the top bit set still yields a non-negative page id; 5123
        // >>> 10 = 5.
        return ps >>> SLOT_BITS;
    }

    /**
     * Gets the page from a page identifier and slot number combination.
     */
    public static final Page getPageFromPS(Session session, long ps) {
        return session.getPage(getPageidFromPS(ps));
    }

    /**
     * Gets the page from a page identifier and slot number combination in the
     * session of this.
     */
    protected final Page getPageFromPS(long ps) {
        return getPageFromPS(getSession(), ps);
    }

    /**
     * Extracts the slot part from a page identifier and a slot number.
     */
    public static final int getSlotFromPS(long ps) {
        // Keeps only the low 10 bits: 5123 & 1023 = 3.
        return ((int) ps) & (MAX_SLOT_NUMBER - 1);
    }

    /**
     * This method begins a critical section: no page can go from reserved to
     * unreserved or vice versa.
     */
    public final void beginCriticalSection() {
        // A wrapper without a page has no session, so nothing is entered; endCriticalSection
        // applies the same test, which keeps calls paired.
        if (page != null)
            getSession().beginCriticalSection();
    }

    /**
     * This method ends a critical section. See beginCriticalSection.
     */
    public final void endCriticalSection() {
        if (page != null)
            getSession().endCriticalSection();
    }

    /**
     * Returns the contents of the page of this read-only.
     */
    protected final byte[] getDataReadOnly() {
        return page.getDataReadOnly();
    }

    /**
     * Returns the contents of the page of this for both read and write.
     */
    protected final byte[] getDataReadWrite() {
        return page.getDataReadWrite();
    }

    /**
     * Gets the page identifier from this.
     */
    public final long getPageid() {
        return page.getPageId();
    }

    /**
     * gets the page this is stored on.
     */
    protected final Page getPage() {
        return page;
    }

    /**
     * gets the slot this is stored in.
     */
    public final int getSlot() {
        return slot;
    }

    /**
     * Get a page and slot combination from a page identifier and a slot number
     * indication.
     */
    protected static long getPSFromPageidAndSlot(long pageid, int slot) {
        // The caller must pass a slot below 1024; a larger slot would spill into the page id bits.
        return (pageid << SLOT_BITS) | slot;
    }

    /**
     * Get a page and slot combination from this StoredObject.
     */
    public final long getPageAndSlot() {
        return getPSFromPageidAndSlot(page.getPageId(), slot);
    }

    /**
     * Returns the offset of the slot table entry of the specified slot.
     */
    protected static final int getOffset(byte[] data, int slot) {
        // The slot table grows down from the end of the page, one two-byte start offset per slot:
        // slot 0 at length - 2, slot 1 at length - 4. The entry for slot nslots holds the end of
        // the last object, which is the start of free space, and the end of any slot is the start
        // entry of the next slot.
        return data.length - 2 * (slot + 1);
    }

    /**
     * Returns the start of the specified slot.
     */
    protected static final int getStart(byte[] data, int slot) {
        // For a page of 4096 bytes, the start of slot 2 is read from bytes 4090 and 4091.
        return Page.readUnsignedShort(data, getOffset(data, slot));
    }

    // Extracts the index within a tree node of the level d.
    private static int getIndex(int index, int d) {
        // Picks the five-bit digit of index for tree level d; for index 100, level 0 gives 4 and
        // level 1 gives 3.
        return (index >>> (ARRAYNODE_LOGSIZE * d)) & (ARRAYNODE_SIZE - 1);
    }

    // **************************************************************************
    // *** This part concerns operations on the page.
    // **************************************************************************

    /**
     * Gets the session.
     */
    public final Session getSession() {
        return page.getSession();
    }

    /**
     * Returns the size of a page measured in bytes.
     */
    protected final int getPageSize() {
        return getSession().getPageSize();
    }

    /**
     * gets the unique identifier of the owner.
     */
    public final long getOwnerId() {
        return page.getOwnerId();
    }

    /**
     * gets the unique identifier of the owner.
     * 
     * @param lockType
     *            the type of lock the owner is locked for.
     */
    public final long getOwnerId(int lockType) {
        return page.getOwnerId(lockType);
    }

    /**
     * Checks if this is readable.
     */
    protected final void checkReadAuthority() {
        page.checkReadAuthority();
    }

    /**
     * Checks if this is writable.
     */
    protected final void checkWriteAuthority() {
        page.checkWriteAuthority();
    }

    /**
     * gives the current session a change to check for interrupted status.
     */
    protected final void checkInterrupt() {
        getSession().checkInterrupt();
    }

    // **************************************************************************
    // *** This section concerns packing integers
    // **************************************************************************

    /**
     * Folds a signed difference into a non-negative number, so that small
     * positive and negative numbers both become small positive numbers.
     */
    protected static final long getAbsDiff(long d) {
        // Zigzag folding: shifting left doubles the value and a negative input is then inverted,
        // so 0, -1, 1, -2, 2 become 0, 1, 2, 3, 4. Forward stubs and array entries store folded
        // differences so that nearby ids pack into few bytes whichever direction they lie in.
        long diff = d << 1;
        if (d < 0)
            diff ^= 0xffffffffffffffffl;
        return diff;
    }

    /**
     * Unfolds a number folded by getAbsDiff back into the signed difference.
     */
    protected static final long getRelDiff(long d) {
        // Inverse of getAbsDiff, where the low bit gives the sign; 3 >>> 1 is 1, and since 3 is
        // odd it is inverted to -2.
        long diff = d >>> 1;
        if ((((int) d) & 1) != 0)
            diff ^= 0xffffffffffffffffl;
        return diff;
    }

    /**
     * Unpacks a signed integer, the inverse of packInt. Small values take fewer
     * bytes than large values.
     */
    public static final int unpackInt(byte[] data, int k) {
        // The first byte selects the width: 0 to 127 is the value itself, -128 to -65 adds one
        // byte, -64 to -33 two, -32 to -17 three, and -16 means four full bytes follow. For the
        // bytes -127 and 44, ((-127 & 0x3f) << 8) | 44 = 300.
        int b1 = data[k];
        if (b1 >= 0)
            return b1;
        int b2 = Page.unpack1(data, k + 1);
        if (b1 < -0x40)
            return ((b1 & 0x3f) << 8) | b2;
        int b3 = Page.unpack1(data, k + 2);
        if (b1 < -0x20)
            return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
        int b4 = Page.unpack1(data, k + 3);
        if (b1 < -0x10)
            return ((b1 & 0xf) << 24) | (b2 << 16) | (b3 << 8) | b4;
        int b5 = Page.unpack1(data, k + 4);
        return (b2 << 24) | (b3 << 16) | (b4 << 8) | b5;
    }

    /**
     * Returns the packed length of the specified int.
     */
    public static final int packedIntLen(int n) {
        // Mirrors the width choice of packInt; a negative number always takes five bytes.
        if (n >= 0) {
            if (n < 0x80)
                return 1;
            if (n < 0x4000)
                return 2;
            if (n < 0x200000)
                return 3;
            if (n < 0x10000000)
                return 4;
        }
        return 5;
    }

    /**
     * Returns the packed length of the int packed in the byte array at the
     * specified offset.
     */
    protected static final int packedIntLen(byte[] data, int k) {
        // Reads only the first byte, so a caller can step over a packed int without decoding it.
        int b = data[k];
        if (b >= 0) {
            return 1;
        }
        if (b < -0x40) {
            return 2;
        }
        if (b < -0x20) {
            return 3;
        }
        if (b < -0x10) {
            return 4;
        }
        return 5;
    }

    /**
     * Packs the specified signed integer into the byte array. Small values take
     * fewer bytes than large values.
     */

    public static final void packInt(byte[] data, int k, int n) {
        // The high bits of the first byte form the width prefix and its remaining bits carry the
        // top value bits; 300 is below 0x4000, so it becomes 0x81 then 0x2C. The caller must leave
        // room for up to five bytes at k.
        if (n >= 0) {
            if (n < 0x80) {
                data[k] = (byte) n;
                return;
            }
            if (n < 0x4000) {
                data[k] = (byte) ((n >>> 8) | 0x80);
                data[k + 1] = (byte) n;
                return;
            }
            if (n < 0x200000) {
                data[k] = (byte) ((n >>> 16) | 0xc0);
                data[k + 1] = (byte) (n >>> 8);
                data[k + 2] = (byte) n;
                return;
            }
            if (n < 0x10000000) {
                data[k] = (byte) ((n >>> 24) | 0xe0);
                data[k + 1] = (byte) (n >>> 16);
                data[k + 2] = (byte) (n >>> 8);
                data[k + 3] = (byte) n;
                return;
            }
        }
        // Full-width form for negatives and for values from 0x10000000 up: marker byte -16 and
        // then the four bytes of n.
        data[k] = -16;
        data[k + 1] = (byte) (n >>> 24);
        data[k + 2] = (byte) (n >>> 16);
        data[k + 3] = (byte) (n >>> 8);
        data[k + 4] = (byte) n;
    }

    /**
     * Unpacks a signed long integer, the inverse of packLong. Small values take
     * fewer bytes than large values.
     */
    public static final long unpackLong(byte[] data, int k) {
        // Same prefix scheme as unpackInt, extended: -16 to -9 adds four bytes, -8 to -5 five, -4
        // and -3 six, -2 seven, and -1 means eight full bytes follow.
        int b1 = data[k];
        if (b1 >= 0)
            return b1;
        int b2 = Page.unpack1(data, k + 1);
        if (b1 < -0x40)
            return ((b1 & 0x3f) << 8) | b2;
        int b3 = Page.unpack1(data, k + 2);
        if (b1 < -0x20)
            return ((b1 & 0x1f) << 16) | (b2 << 8) | b3;
        int b4 = Page.unpack1(data, k + 3);
        if (b1 < -0x10)
            return ((b1 & 0xf) << 24) | (b2 << 16) | (b3 << 8) | b4;
        int b5 = Page.unpack1(data, k + 4);
        if (b1 < -0x8)
            return (((long) (b1 & 0x7)) << 32) | (((long) b2) << 24) | (b3 << 16) | (b4 << 8) | b5;
        int b6 = Page.unpack1(data, k + 5);
        if (b1 < -0x4)
            return (((long) (b1 & 0x3)) << 40) | (((long) b2) << 32) | (((long) b3) << 24) | (b4 << 16) | (b5 << 8) | b6;
        int b7 = Page.unpack1(data, k + 6);
        if (b1 < -0x2)
            return (((long) (b1 & 0x1)) << 48) | (((long) b2) << 40) | (((long) b3) << 32) | (((long) b4) << 24) | (b5 << 16) | (b6 << 8) | b7;
        int b8 = Page.unpack1(data, k + 7);
        if (b1 < -0x1)
            return (((long) b2) << 48) | (((long) b3) << 40) | (((long) b4) << 32) | (((long) b5) << 24) | (b6 << 16) | (b7 << 8) | b8;
        int b9 = Page.unpack1(data, k + 8);
        return (((long) b2) << 56) | (((long) b3) << 48) | (((long) b4) << 40) | (((long) b5) << 32) | (((long) b6) << 24) | (b7 << 16) | (b8 << 8) | b9;
    }

    /**
     * Returns the packed length of the specified long.
     */
    public static final int packedLongLen(long n) {
        // Matches the widths packLong produces; every negative value takes nine bytes.
        if (n >= 0) {
            if (n < 0x80)
                return 1;
            if (n < 0x4000)
                return 2;
            if (n < 0x200000)
                return 3;
            if (n < 0x10000000)
                return 4;
            if (n < 0x800000000l)
                return 5;
            if (n < 0x40000000000l)
                return 6;
            if (n < 0x2000000000000l)
                return 7;
            if (n < 0x100000000000000l)
                return 8;
        }
        return 9;
    }

    /**
     * Returns the packed length of the long packed in the byte array at the
     * specified offset.
     */
    protected static final int packedLongLen(byte[] data, int k) {
        // Decodes only the width prefix; getArrayNode and setArrayNode use it to step over the
        // entries of a packed array node.
        int b = data[k];
        if (b >= 0) {
            return 1;
        }
        if (b < -0x40) {
            return 2;
        }
        if (b < -0x20) {
            return 3;
        }
        if (b < -0x10) {
            return 4;
        }
        if (b < -0x8) {
            return 5;
        }
        if (b < -0x4) {
            return 6;
        }
        if (b < -0x2) {
            return 7;
        }
        if (b < -0x1) {
            return 8;
        }
        return 9;
    }

    /**
     * Packs the specified signed long integer into the byte array. Small values
     * take fewer bytes than large values.
     */
    public static final void packLong(byte[] data, int k, long n) {
        // Negative values skip the size tests and are written in the nine-byte form, marker -1
        // followed by all eight bytes.
        if (n < 0) {
            data[k] = -1;
            data[k + 1] = (byte) (n >>> 56);
            data[k + 2] = (byte) (n >>> 48);
            data[k + 3] = (byte) (n >>> 40);
            data[k + 4] = (byte) (n >>> 32);
            data[k + 5] = (byte) (n >>> 24);
            data[k + 6] = (byte) (n >>> 16);
            data[k + 7] = (byte) (n >>> 8);
            data[k + 8] = (byte) n;
            return;
        }
        if (n < 0x80) {
            data[k] = (byte) n;
            return;
        }
        if (n < 0x4000) {
            data[k] = (byte) ((n >>> 8) | 0x80);
            data[k + 1] = (byte) n;
            return;
        }
        if (n < 0x200000) {
            data[k] = (byte) ((n >>> 16) | 0xc0);
            data[k + 1] = (byte) (n >>> 8);
            data[k + 2] = (byte) n;
            return;
        }
        if (n < 0x10000000) {
            data[k] = (byte) ((n >>> 24) | 0xe0);
            data[k + 1] = (byte) (n >>> 16);
            data[k + 2] = (byte) (n >>> 8);
            data[k + 3] = (byte) n;
            return;
        }
        if (n < 0x800000000l) {
            data[k] = (byte) ((n >>> 32) | 0xf0);
            data[k + 1] = (byte) (n >>> 24);
            data[k + 2] = (byte) (n >>> 16);
            data[k + 3] = (byte) (n >>> 8);
            data[k + 4] = (byte) n;
            return;
        }
        if (n < 0x40000000000l) {
            data[k] = (byte) ((n >>> 40) | 0xf8);
            data[k + 1] = (byte) (n >>> 32);
            data[k + 2] = (byte) (n >>> 24);
            data[k + 3] = (byte) (n >>> 16);
            data[k + 4] = (byte) (n >>> 8);
            data[k + 5] = (byte) n;
            return;
        }
        if (n < 0x2000000000000l) {
            data[k] = (byte) ((n >>> 48) | 0xfc);
            data[k + 1] = (byte) (n >>> 40);
            data[k + 2] = (byte) (n >>> 32);
            data[k + 3] = (byte) (n >>> 24);
            data[k + 4] = (byte) (n >>> 16);
            data[k + 5] = (byte) (n >>> 8);
            data[k + 6] = (byte) n;
            return;
        }
        // The eight-byte form uses the whole marker byte -2 because no value bits are left for it;
        // the nine-byte form below uses -1 likewise.
        if (n < 0x100000000000000l) {
            data[k] = (byte) -2;
            data[k + 1] = (byte) (n >>> 48);
            data[k + 2] = (byte) (n >>> 40);
            data[k + 3] = (byte) (n >>> 32);
            data[k + 4] = (byte) (n >>> 24);
            data[k + 5] = (byte) (n >>> 16);
            data[k + 6] = (byte) (n >>> 8);
            data[k + 7] = (byte) n;
            return;
        }
        data[k] = -1;
        data[k + 1] = (byte) (n >>> 56);
        data[k + 2] = (byte) (n >>> 48);
        data[k + 3] = (byte) (n >>> 40);
        data[k + 4] = (byte) (n >>> 32);
        data[k + 5] = (byte) (n >>> 24);
        data[k + 6] = (byte) (n >>> 16);
        data[k + 7] = (byte) (n >>> 8);
        data[k + 8] = (byte) n;
    }

    // **************************************************************************
    // *** This section concerns expanding and shrinking objects
    // **************************************************************************

    /**
     * Removes the total of movelen bytes after position offset in the page
     * indicated as parameters.
     */
    protected static void shrinkObject(byte[] data, int slot, int offset, int movelen) {
        // Works on the raw page: moves everything between offset + movelen and the free space
        // start down by movelen, then lowers the start entries of every later slot and the free
        // space pointer. The start of slot itself stays, so only the object at slot, which must
        // contain the removed range, becomes shorter.
        int nslots = Page.readUnsignedShort(data, StoredObject.OFFSET_NSLOTS);
        int endoffset = getOffset(data, nslots);
        int freespace = Page.readUnsignedShort(data, endoffset);
        int end = offset + movelen;

        System.arraycopy(data, end, data, offset, freespace - end);

        int slotoffset = getOffset(data, slot);
        // The table entries from endoffset up to but not including the slot's own entry belong to
        // slots slot + 1 up to nslots, the last of them being the free space pointer.
        for (int k = endoffset; k < slotoffset; k += 2) {
            Page.writeShort(data, k, Page.readUnsignedShort(data, k) - movelen);
        }
    }

    /**
     * Enlarges this by inserting movelen bytes at the specified offset. If the
     * page has too little free space, the object is forwarded to another page
     * and true is returned.
     */
    protected final boolean enlarge(byte[] data, int slot1, int offset, int movelen) {
        // Free space lies between the free space pointer and the lowest slot table entry, so
        // endoffset - freespace is its size.
        int nslots = Page.readUnsignedShort(data, StoredObject.OFFSET_NSLOTS);
        int endoffset = getOffset(data, nslots);
        int freespace = Page.readUnsignedShort(data, endoffset);

        // Too little room: forwardObject copies the object to another page with the gap already
        // inserted. A caller seeing true must look the object up again through its forward,
        // because data no longer holds its body.
        if (endoffset - freespace < movelen) {
            StoredObject.forwardObject(getSession(), getOwnerId(), getPageAndSlot(), movelen, offset);
            return true;
        } else {
            int end = offset + movelen;

            // Moves the tail of this object and all later objects up by movelen, opening a gap at
            // offset whose old bytes are left as they were.
            System.arraycopy(data, offset, data, end, freespace - offset);

            int slotoffset = getOffset(data, slot1);
            for (int k = endoffset; k < slotoffset; k += 2) {
                Page.writeShort(data, k, Page.readUnsignedShort(data, k) + movelen);
            }
        }
        return false;
    }

    // **************************************************************************
    // *** This section concerns operations on the object map
    // **************************************************************************

    private static int getObjectMapDepth(int len) {
        // Number of tree levels above the buckets: 1 bucket gives 0, where the root is the chain
        // head itself; 2 to 32 buckets give 1; 33 to 1024 give 2.
        assert len > 0;
        len--;
        int d = 0;
        while (len != 0) {
            len >>>= ARRAYNODE_LOGSIZE;
            d++;
        }
        return d;
    }

    // **************************************************************************
    // *** This section concerns allocating and deallocating pages and objects
    // **************************************************************************

    /**
     * Initializes the header and permission fields of a newly created owner
     * object page.
     */
    public static final byte[] initializeOwnerPage(Page page, int len, int ownertype) {
        // Creates a page with a single slot, slot 0, spanning len bytes from OFFSET_OWNERDATA,
        // fills the owner header, and hands the writable page data back to the caller.
        byte[] data = page.getDataReadWrite();

        Page.writeShort(data, OFFSET_NSLOTS, 1);

        Page.writeByte(data, OFFSET_OWNERTYPE, ownertype);

        int userId = page.getSession().getCurrentUserId();
        // A fixed default authority value is stored and the creating session's user becomes the
        // owner user; no group is written here.
        Page.writeShort(data, OFFSET_AUTHORITY, 1911);
        Page.writeInt(data, OFFSET_USER, userId);

        long now = System.currentTimeMillis();
        Page.writeLong(data, OFFSET_CREATIONDATE, now);
        Page.writeLong(data, OFFSET_MODIFICATIONDATE, now);

        // The owner page itself is the first allocation page, so small objects are placed after
        // the owner data until that page fills.
        Page.pack7(data, OFFSET_ALLOCPAGE, page.getPageId());

        // Sequence numbers handed to the pages added later start at 1.
        Page.writeInt(data, OFFSET_NEXTSEQUENCE, 1);

        // Page list and object map both start with length 1, the form in which their roots are a
        // page id and a chain head rather than tree nodes.
        Page.writeInt(data, OFFSET_PAGELISTLENGTH, 1);

        Page.writeInt(data, OFFSET_OBJECTMAPLENGTH, 1);

        int end = OFFSET_OWNERDATA + len;
        // Slot table entry 0 gets the start of the owner data and entry 1 its end, which with one
        // slot is also the free space pointer.
        Page.writeShort(data, data.length - 2, OFFSET_OWNERDATA);
        Page.writeShort(data, data.length - 4, end);

        return data;
    }

    /**
     * Allocates the number of bytes specified by len.
     */
    protected static final long allocateObject(Session session, long ownerId, int len) {
        // Retries until a slot fits: each failed attempt adds a fresh page through allocatePage,
        // which makes it the allocation page, and the next pass tries again there.
        while (true) {
            Page ownerPage = session.getPage(ownerId);
            byte[] ownerData = ownerPage.getDataReadOnly();

            // Zero means there is no allocation page, for instance after deallocatePage released
            // it.
            long allocationPage = Page.readLong7(ownerData, OFFSET_ALLOCPAGE);
            if (allocationPage != 0) {
                Page page = session.getPage(allocationPage);
                byte[] data = page.getDataReadWrite();
                // New objects always take the slot numbered nslots; empty slots left inside a page
                // by deallocateObject are not reused here.
                int slot = Page.readUnsignedShort(data, OFFSET_NSLOTS);

                if (slot != MAX_SLOT_NUMBER) {
                    assert slot < MAX_SLOT_NUMBER : slot;

                    int endoffset = getOffset(data, slot);
                    int freespace = Page.readUnsignedShort(data, endoffset);

                    // The object needs len bytes plus two for the new slot table entry below the
                    // current ones.
                    if (endoffset - freespace >= len + 2) {
                        // The new slot's start entry is already in place, because it is the old
                        // free space pointer; only the next entry, the new free space pointer, is
                        // written.
                        int end = freespace + len;
                        // Zero filling matters: tree nodes and array nodes allocated through here
                        // rely on every entry reading as 0, meaning empty.
                        java.util.Arrays.fill(data, freespace, end, (byte) 0);

                        Page.writeShort(data, endoffset - 2, end);

                        Page.writeShort(data, OFFSET_NSLOTS, slot + 1);

                        return getPSFromPageidAndSlot(allocationPage, slot);
                    } else {
                        // An object must fit an empty page: the page size minus the 37-byte header
                        // and two slot table entries.
                        assert (len <= data.length - OFFSET_OBJECTDATA - 2 - 2) : len;
                    }
                }
            }
            allocatePage(session, ownerId, null);
        }
    }

    // **************************************************************************
    // *** This section concerns operation on the page list
    // **************************************************************************

    private static int getPagelistDepth(int len) {
        // A tree of depth d holds 32^d - d indexes: 1 index at depth 0, 31 at depth 1, 1022 at
        // depth 2. For len 32 the loop passes 1 and 31, both below 32, and stops at 1022 with
        // depth 2.
        int d = 0;
        int lim = 0;
        while ((((long) 1) << lim) - d < len) {
            d++;
            lim += ARRAYNODE_LOGSIZE;
        }
        return d;
    }

    /**
     * Walks from the root one level per five-bit digit of index, most significant digit first; at
     * depth 0 the root field itself is the page id.
     */
    private static long getInPagelist(Session session, long ownerId, int index) {
        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadOnly();
        int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);
        assert (index < pllen);
        int depth = getPagelistDepth(pllen);

        long r = Page.readLong(ownerData, OFFSET_PAGELISTROOT);
        for (int d = depth - 1; d >= 0; d--) {
            Page rpage = getPageFromPS(session, r);
            byte[] rootData = rpage.getDataReadOnly();
            int rslot = getSlotFromPS(r);
            int start = StoredObject.getStart(rootData, rslot);

            int n = getIndex(index, d);
            r = Page.readLong(rootData, start + 8 * n);
        }

        return r;
    }

    /**
     * Same descent as getInPagelist, but at the last level it writes pageno into the leaf node; a
     * list of length 1 keeps its only page id in the owner header root.
     */
    private static void setInPagelist(Session session, long ownerId, int index, long pageno) {
        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadOnly();
        int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);
        assert (index < pllen);

        if (pllen == 1) {
            ownerData = ownerPage.getDataReadWrite();
            Page.writeLong(ownerData, OFFSET_PAGELISTROOT, pageno);
        } else {
            int depth = getPagelistDepth(pllen);

            long r = Page.readLong(ownerData, OFFSET_PAGELISTROOT);
            for (int d = depth - 1; d >= 0; d--) {
                Page rpage = getPageFromPS(session, r);
                byte[] rootData = rpage.getDataReadOnly();
                int rslot = getSlotFromPS(r);
                int start = StoredObject.getStart(rootData, rslot);

                int n = getIndex(index, d);
                if (d == 0)
                    Page.writeLong(rpage.getDataReadWrite(), start + 8 * n, pageno);
                else
                    r = Page.readLong(rootData, start + 8 * n);
            }
        }
    }

    /**
     * Grows the page list by one 32-entry node allocated from the owner's own pages; the owner
     * header is read only after that allocation, which may itself add a page and rewrite the
     * header.
     */
    private static void extendPagelist(Session session, long ownerId) {
        long id = allocateObject(session, ownerId, ARRAYNODE_SIZE * 8);

        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);

        int depth = getPagelistDepth(pllen);
        long root = Page.readLong(ownerData, OFFSET_PAGELISTROOT);
        // When the tree is full for its depth, the new node becomes the root and holds the old
        // root in entry 0, adding a level. Going from length 1, whose root was a page id, gives
        // length 31 at depth 1.
        if (pllen == ((long) 1 << (ARRAYNODE_LOGSIZE * depth)) - depth) {
            long r = root;
            root = id;
            Page.writeLong(ownerData, OFFSET_PAGELISTROOT, root);

            Page page = getPageFromPS(session, id);
            byte[] data = page.getDataReadWrite();
            int slot = getSlotFromPS(id);
            int nodestart = StoredObject.getStart(data, slot);
            Page.writeLong(data, nodestart, r);

            if (pllen == 1) {
                pllen = ARRAYNODE_SIZE - 1;
            } else {
                pllen++;
            }
        } else {
            // Otherwise the node is written into the existing tree at level height + 1 on the path
            // of index pllen + height, where height is (-pllen) & 31; the length then grows by one
            // when height is positive and by 32 - level when it is zero.
            int height = (-pllen) & (ARRAYNODE_SIZE - 1);
            int index = pllen + height;
            int level = 1;

            for (int d = depth - 1; d > height; d--) {
                Page rootpage = getPageFromPS(session, root);
                byte[] rootData = rootpage.getDataReadOnly();
                int rootslot = getSlotFromPS(root);
                int start = StoredObject.getStart(rootData, rootslot);

                int n = getIndex(index, d);
                if (d == height + 1) {
                    Page.writeLong(rootpage.getDataReadWrite(), start + 8 * n, id);
                } else
                    root = Page.readLong(rootData, start + 8 * n);

                if (n == ARRAYNODE_SIZE - 1) {
                    level++;
                } else {
                    level = 0;
                }
            }
            if (height > 0) {
                pllen++;
            } else {
                pllen += ARRAYNODE_SIZE - level;
            }
        }
        // The owner data is fetched for writing again, since the allocations above may have used
        // the owner page.
        ownerData = ownerPage.getDataReadWrite();
        Page.writeInt(ownerData, OFFSET_PAGELISTLENGTH, pllen);
    }

    /**
     * Adds a page to the owner and makes it the allocation page. When the
     * existing page is null, a free page is used.
     */
    public static void allocatePage(Session session, long ownerId, Long existingPage) {
        // Appends a page to the owner's page list at index PAGELISTSIZE and turns it into an empty
        // object page: no slots, free space from OFFSET_OBJECTDATA, and its sequence number and
        // list index in the header.
        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadOnly();
        int ownerPagetype = Page.readPageType(ownerData);

        int sequence = Page.readInt(ownerData, OFFSET_NEXTSEQUENCE);
        int index = Page.readInt(ownerData, OFFSET_PAGELISTSIZE);
        int pllen = Page.readInt(ownerData, OFFSET_PAGELISTLENGTH);

        // A temporary owner gets temporary pages; any other owner gets object pages.
        boolean temporary = ownerPagetype == Session.PAGETYPE_TEMPORARY;
        int pagetype = temporary ? Session.PAGETYPE_TEMPORARY : Session.PAGETYPE_OBJECTS;
        Page page = session.getFreePageOrExistingPage(ownerId, pagetype, existingPage, null, Session.LoggingOptions.FULL_LOGGING);
        long pageno = page.getPageId();

        byte[] data = page.getDataReadWrite();
        Page.writeShort(data, OFFSET_NSLOTS, 0);
        Page.writeShort(data, data.length - 2, OFFSET_OBJECTDATA);
        Page.writeInt(data, OFFSET_SEQUENCE, sequence);
        // The list index is kept in the page so deallocatePage can find and refill its list entry.
        Page.writeInt(data, OFFSET_ALLOCINDEX, index);

        ownerData = ownerPage.getDataReadWrite();

        // The owner header is updated before the list is extended, so the allocateObject call
        // inside extendPagelist finds the new empty page as the allocation page instead of coming
        // back here.
        Page.pack7(ownerData, OFFSET_ALLOCPAGE, pageno);
        Page.writeInt(ownerData, OFFSET_NEXTSEQUENCE, sequence + 1);
        Page.writeInt(ownerData, OFFSET_PAGELISTSIZE, index + 1);

        // index equals the length once every list index is used; the list must grow first because
        // setInPagelist requires index < length.
        if (index == pllen) {
            extendPagelist(session, ownerId);
        }
        setInPagelist(session, ownerId, index, pageno);
    }

    // Maps a hash to a bucket of an object map of the given length.
    private static int hashbucket(int hash, int length) {
        // Linear hashing: with length buckets, the hash is taken modulo the next power of two (at
        // least 64) and, if that bucket does not exist yet, modulo half of it. For length 96 and
        // hash 100, 100 & 127 = 100 is too big, so 100 & 63 = 36; hash 70 stays in bucket 70.
        if (length == 1)
            return 0;
        int mask = ARRAYNODE_SIZE;
        int nextmask;
        while ((nextmask = mask << 1) < length) {
            mask = nextmask;
        }
        int code = hash & (nextmask - 1);
        if (code >= length)
            code = hash & (mask - 1);
        return code;
    }

    private static int hashcode(long oid, int length) {
        // Sums page id and slot, truncated to int, then maps the sum onto the current bucket
        // count; a rehash therefore needs only the old id stored in each entry.
        int hash = (int) (getPageidFromPS(oid) + getSlotFromPS(oid));
        return hashbucket(hash, length);
    }

    /**
     * Removes the object map entry of oid and returns the id it was forwarded
     * to.
     */
    private static long deleteForwardedOid(Session session, long ownerId, long oid) {
        // Each object map entry is a 24-byte object: the forwarded id at 0, the new id at 8, the
        // next entry of the chain at 16. To unlink, the descent keeps the page and offset of the
        // pointer leading to the current entry, starting with the root field of the owner header.
        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        Page.writeInt(ownerData, OFFSET_OBJECTMAPSIZE, Page.readInt(ownerData, OFFSET_OBJECTMAPSIZE) - 1);
        int length = Page.readInt(ownerData, OFFSET_OBJECTMAPLENGTH);
        int bucket = hashcode(oid, length);
        int depth = getObjectMapDepth(length);

        Page mapPage = ownerPage;
        byte[] mapData = mapPage.getDataReadOnly();
        int offset = OFFSET_OBJECTMAPROOT;
        for (int d = depth; d > 0; d--) {
            long entryId = Page.readLong(mapData, offset);
            mapPage = getPageFromPS(session, entryId);
            mapData = mapPage.getDataReadOnly();
            int entryslot = getSlotFromPS(entryId);
            int start = getStart(mapData, entryslot);
            // The level d - 1 digit of the bucket picks the child, so after the loop offset points
            // at the bucket's head pointer in a leaf node.
            int n = getIndex(bucket, d - 1);
            offset = start + 8 * n;
        }

        long entryId;
        while ((entryId = Page.readLong(mapData, offset)) != 0) {
            Page entryPage = getPageFromPS(session, entryId);
            byte[] entryData = entryPage.getDataReadOnly();
            int entryslot = getSlotFromPS(entryId);
            int start = getStart(entryData, entryslot);
            if (oid == Page.readLong(entryData, start)) {
                long forwardId = Page.readLong(entryData, start + 8);
                long next = Page.readLong(entryData, start + 16);
                // Points the predecessor, bucket head or previous entry, past the found entry
                // before the entry's slot is freed.
                Page.writeLong(mapPage.getDataReadWrite(), offset, next);
                deallocateObject(session, ownerId, entryId, false);
                return forwardId;
            }
            mapPage = entryPage;
            mapData = entryData;
            offset = start + 16;
        }
        // Reaching the end of the chain means the owner has no entry for oid.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Object id " + oid + " not found in owner " + ownerId);
    }

    /**
     * Returns the chain head of bucket; with depth 0 the root passed in is already that head.
     */
    private static long getObjectMapEntry(Session session, int bucket, long root, int depth) {
        for (int d = depth - 1; d >= 0; d--) {
            Page rootpage = getPageFromPS(session, root);
            byte[] data = rootpage.getDataReadOnly();
            int rootslot = getSlotFromPS(root);
            int start = getStart(data, rootslot);
            int n = getIndex(bucket, d);
            root = Page.readLong(data, start + 8 * n);
        }
        return root;
    }

    /**
     * Looks up the id oid was forwarded to in the object map of the owner.
     */
    private static long getForwardedOid(Session session, long ownerId, long oid) {
        // Resolves a FORWARD_OBJECT stub: hashes oid to its bucket and scans the chain comparing
        // the stored old ids.
        Page ownerPage = session.getPage(ownerId);
        byte[] data = ownerPage.getDataReadOnly();
        int length = Page.readInt(data, OFFSET_OBJECTMAPLENGTH);
        int bucket = hashcode(oid, length);
        long root = Page.readLong(data, OFFSET_OBJECTMAPROOT);
        int depth = getObjectMapDepth(length);

        long entryId = getObjectMapEntry(session, bucket, root, depth);
        while (entryId != 0) {
            Page entryPage = getPageFromPS(session, entryId);
            byte[] entryData = entryPage.getDataReadOnly();
            int entryslot = getSlotFromPS(entryId);
            int start = getStart(entryData, entryslot);
            if (oid == Page.readLong(entryData, start)) {
                return Page.readLong(entryData, start + 8);
            }
            entryId = Page.readLong(entryData, start + 16);
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Object id " + oid + " not found in owner " + ownerId);
    }

    protected final long getForwardedOid() {
        return getForwardedOid(getSession(), getOwnerId(), getPageAndSlot());
    }

    /**
     * Used when an object that already has a map entry moves again: only the new id in the entry
     * is rewritten, so the entry and its chain stay as they are.
     */
    private static void replaceInObjectMap(Session session, long ownerId, long oid, long newoid) {
        Page ownerPage = session.getPage(ownerId);
        byte[] data = ownerPage.getDataReadOnly();
        int length = Page.readInt(data, OFFSET_OBJECTMAPLENGTH);
        int bucket = hashcode(oid, length);
        long root = Page.readLong(data, OFFSET_OBJECTMAPROOT);
        int depth = getObjectMapDepth(length);

        long entryId = getObjectMapEntry(session, bucket, root, depth);
        while (entryId != 0) {
            Page entryPage = getPageFromPS(session, entryId);
            byte[] entryData = entryPage.getDataReadOnly();
            int entryslot = getSlotFromPS(entryId);
            int start = getStart(entryData, entryslot);
            if (oid == Page.readLong(entryData, start)) {
                entryData = entryPage.getDataReadWrite();
                Page.writeLong(entryData, start + 8, newoid);
                return;
            }
            entryId = Page.readLong(entryData, start + 16);
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Object id " + oid + " not found in owner " + ownerId);
    }

    /**
     * Like getObjectMapEntry but also clears the leaf pointer, detaching the whole chain so
     * rehashObjectMap can relink its entries. Needs depth of at least 1; at depth 0 nothing is
     * cleared.
     */
    private static long getAndResetObjectMapEntry(Session session, int index, long root, int depth) {
        for (int d = depth - 1; d >= 0; d--) {
            Page page = getPageFromPS(session, root);
            byte[] data = page.getDataReadOnly();
            int slot = getSlotFromPS(root);
            int start = getStart(data, slot);
            int n = getIndex(index, d);
            int offset = start + 8 * n;
            root = Page.readLong(data, offset);
            if (d == 0)
                Page.writeLong(page.getDataReadWrite(), offset, 0L);
        }
        return root;
    }

    /**
     * Moves the entries of the buckets that are split by growing the object
     * map to their new buckets.
     */
    private static void rehashObjectMap(Session session, long root, int depth, int oldlength, int length) {
        // Only buckets whose entries may now belong to a new bucket are emptied and relinked.
        // Growing from 64 to 96 buckets gives hashbucket(64, 64) = 0 to hashbucket(95, 64) = 31,
        // since new buckets 64 to 95 split from old buckets 0 to 31. Entries that still hash to
        // their old bucket are put back there.
        int startbucket = hashbucket(oldlength, oldlength);
        int endbucket = hashbucket(length - 1, oldlength);
        for (int bucket = startbucket; bucket <= endbucket; bucket++) {
            long nextEntry;
            for (long entryId = getAndResetObjectMapEntry(session, bucket, root, depth); entryId != 0; entryId = nextEntry) {
                Page entryPage = getPageFromPS(session, entryId);
                byte[] entryData = entryPage.getDataReadOnly();
                int entryslot = getSlotFromPS(entryId);
                int entrystart = getStart(entryData, entryslot);
                long oid = Page.readLong(entryData, entrystart);
                // The next pointer is read before relinking, because relinking overwrites it.
                nextEntry = Page.readLong(entryData, entrystart + 16);

                int index = hashcode(oid, length);
                long r = root;
                for (int d = depth - 1; d >= 0; d--) {
                    Page rpage = getPageFromPS(session, r);
                    byte[] rootData = rpage.getDataReadOnly();
                    int rslot = getSlotFromPS(r);
                    int rstart = getStart(rootData, rslot);
                    int n = getIndex(index, d);
                    int offset = rstart + 8 * n;
                    // Pushes the entry onto the front of its new bucket's chain.
                    if (d == 0) {
                        long next = Page.readLong(rootData, offset);
                        Page.writeLong(rpage.getDataReadWrite(), offset, entryId);
                        Page.writeLong(entryPage.getDataReadWrite(), entrystart + 16, next);
                    } else {
                        r = Page.readLong(rootData, offset);
                    }
                }
            }
        }
    }

    /**
     * Adds 32 buckets, or goes from 1 to 32, creating the tree nodes they need, then redistributes
     * entries. Nodes come from allocateObject zero filled, so the new buckets start empty.
     */
    private static int extendObjectMap(Session session, long ownerId) {
        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadOnly();
        int length = Page.readInt(ownerData, OFFSET_OBJECTMAPLENGTH);
        int depth = getObjectMapDepth(length);
        long root = Page.readLong(ownerData, OFFSET_OBJECTMAPROOT);

        // At full capacity for the depth (1, 32 or 1024 buckets) a new root node takes the old
        // root as entry 0. From 32 buckets this gives depth 2 with the old leaf node under entry
        // 0.
        if (length == ((long) 1 << (ARRAYNODE_LOGSIZE * depth))) {
            long id = allocateObject(session, ownerId, ARRAYNODE_SIZE * 8);
            Page page = getPageFromPS(session, id);
            byte[] data = page.getDataReadWrite();
            int slot = getSlotFromPS(id);
            int nodestart = getStart(data, slot);
            Page.writeLong(data, nodestart, root);
            depth++;
            root = id;
            Page.writeLong(ownerPage.getDataReadWrite(), OFFSET_OBJECTMAPROOT, root);
        }

        long r = root;
        // Follows the path of the first new bucket, index length; where its digit differs from
        // that of the last old bucket a new node is hung in. From 32 to 64 buckets the level 1
        // digits are 0 and 1, so a fresh leaf node goes into entry 1 of the root and holds buckets
        // 32 to 63.
        for (int d = depth - 1; d > 0; d--) {
            Page page = getPageFromPS(session, r);
            int slot = getSlotFromPS(r);
            int oldindex = getIndex(length - 1, d);
            int newindex = getIndex(length, d);
            if (oldindex != newindex) {
                int nodestart = getStart(page.getDataReadOnly(), slot);
                long id = allocateObject(session, ownerId, ARRAYNODE_SIZE * 8);
                Page.writeLong(page.getDataReadWrite(), nodestart + 8 * newindex, id);
                r = id;
            } else {
                byte[] data = page.getDataReadOnly();
                int nodestart = getStart(data, slot);
                r = Page.readLong(data, nodestart + 8 * newindex);
            }
        }

        int oldlength = length;
        // Length 1 jumps to 32 because a leaf node always holds 32 buckets; later growth adds one
        // leaf node's worth at a time.
        if (length == 1) {
            length = ARRAYNODE_SIZE;
        } else {
            length += ARRAYNODE_SIZE;
        }
        // The new length is stored before rehashing, and rehashObjectMap is given both lengths.
        Page.writeInt(ownerPage.getDataReadWrite(), OFFSET_OBJECTMAPLENGTH, length);
        rehashObjectMap(session, root, depth, oldlength, length);
        return length;
    }

    private static void addToObjectMap(Session session, long ownerId, long oid, long newoid) {
        // The entry is allocated first, since allocation may add pages and rewrite the owner
        // header; the owner data is fetched afterwards.
        long entryId = allocateObject(session, ownerId, 24);
        Page entryPage = getPageFromPS(session, entryId);
        byte[] entryData = entryPage.getDataReadWrite();
        int entryslot = getSlotFromPS(entryId);
        int entrystart = getStart(entryData, entryslot);
        Page.writeLong(entryData, entrystart, oid);
        Page.writeLong(entryData, entrystart + 8, newoid);

        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        int size = Page.readInt(ownerData, OFFSET_OBJECTMAPSIZE) + 1;
        Page.writeInt(ownerData, OFFSET_OBJECTMAPSIZE, size);
        int length = Page.readInt(ownerData, OFFSET_OBJECTMAPLENGTH);
        // Keeps the number of entries at or below the number of buckets.
        if (size > length) {
            length = extendObjectMap(session, ownerId);
            ownerData = ownerPage.getDataReadOnly();
        }

        int bucket = hashcode(oid, length);
        long root = Page.readLong(ownerData, OFFSET_OBJECTMAPROOT);
        // With one bucket the root field itself is the chain head, so the entry is pushed in front
        // of it there.
        if (length == 1) {
            Page.writeLong(entryPage.getDataReadWrite(), entrystart + 16, root);
            Page.writeLong(ownerPage.getDataReadWrite(), OFFSET_OBJECTMAPROOT, entryId);
        } else {
            int depth = getObjectMapDepth(length);
            for (int d = depth - 1; d >= 0; d--) {
                Page rootpage = getPageFromPS(session, root);
                byte[] rootData = rootpage.getDataReadOnly();
                int rootslot = getSlotFromPS(root);
                int rstart = getStart(rootData, rootslot);
                int n = getIndex(bucket, d);
                if (d == 0) {
                    long next = Page.readLong(rootData, rstart + 8 * n);
                    Page.writeLong(rootpage.getDataReadWrite(), rstart + 8 * n, entryId);
                    Page.writeLong(entryPage.getDataReadWrite(), entrystart + 16, next);
                } else {
                    root = Page.readLong(rootData, rstart + 8 * n);
                }
            }
        }
    }

    /**
     * Moves the object oid to a new location with movelen extra bytes at
     * fieldoffset and leaves a forward (inline or through the object map) at
     * the old location.
     */
    private static void forwardObject(Session session, long ownerId, long oid, int movelen, int fieldoffset) {
        // Moves the object at oid to a new slot with movelen extra bytes opened at fieldoffset,
        // and leaves a forward stub under the same id so every stored reference to oid keeps
        // working. If oid is already a stub, the bytes come from its current target, and
        // fieldoffset must then be an offset in the target's page.
        Page page = getPageFromPS(session, oid);
        byte[] data = page.getDataReadOnly();
        int slot = getSlotFromPS(oid);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        int oldlen = end - start;
        int type = data[start];

        long refps;
        byte[] refData;
        int refstart;
        int refend;
        int reflen;
        // Already forwarded: locate the current body, which must lie on another page than the
        // stub.
        if (type <= FORWARD_OBJECT) {
            refps = (type == FORWARD_INLINE) ? oid + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(session, ownerId, oid);
            Page refpage = getPageFromPS(session, refps);
            assert refpage.getPageId() != page.getPageId();
            int refslot = getSlotFromPS(refps);
            refData = refpage.getDataReadOnly();
            int refoffset = getOffset(refData, refslot);
            refstart = Page.readUnsignedShort(refData, refoffset);
            refend = Page.readUnsignedShort(refData, refoffset - 2);
            reflen = refend - refstart;
        } else {
            refps = 0;
            refData = data;
            refstart = start;
            refend = end;
            reflen = oldlen;
        }

        int newlen = reflen + movelen;
        long newoid = allocateObject(session, ownerId, newlen);
        Page newpage = getPageFromPS(session, newoid);
        assert newpage.getPageId() != page.getPageId();
        byte[] newData = newpage.getDataReadWrite();
        int newslot = getSlotFromPS(newoid);
        int newoffset = getOffset(newData, newslot);
        int newstart = Page.readUnsignedShort(newData, newoffset);
        // Copies the bytes before fieldoffset, skips movelen bytes, which stay zero from
        // allocateObject, and copies the rest after the gap.
        int before = fieldoffset - refstart;
        System.arraycopy(refData, refstart, newData, newstart, before);
        System.arraycopy(refData, fieldoffset, newData, newstart + before + movelen, refend - fieldoffset);

        data = page.getDataReadWrite();
        int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
        int endoffset = getOffset(data, nslots);
        int freespace = Page.readUnsignedShort(data, endoffset);
        // The inline stub takes one marker byte plus the packed folded distance; for newoid - oid
        // = 3070, the folded 6140 packs into two bytes, so the stub takes three.
        long diff = getAbsDiff(newoid - oid);
        int fwlen = 1 + packedLongLen(diff);
        // The one-byte map stub is used when the object is already mapped, and when the page lacks
        // room to grow the slot to the inline stub size.
        if (type == FORWARD_OBJECT || fwlen - oldlen > endoffset - freespace)
            fwlen = 1;
        int fwmove = fwlen - oldlen;
        // Resizes the slot to the stub length by moving later objects and adjusting their start
        // entries and the free space pointer, as shrinkObject and enlarge do.
        if (fwmove != 0) {
            System.arraycopy(data, end, data, end + fwmove, freespace - end);
            for (int k = endoffset; k < offset; k += 2)
                Page.writeShort(data, k, Page.readUnsignedShort(data, k) + fwmove);
        }

        // A map stub either updates the existing map entry or adds one; adding may allocate, and
        // so happens after this page has been rewritten.
        if (fwlen == 1) {
            if (type == FORWARD_OBJECT) {
                replaceInObjectMap(session, ownerId, oid, newoid);
            } else {
                data[start] = FORWARD_OBJECT;
                addToObjectMap(session, ownerId, oid, newoid);
            }
        } else {
            // The inline form writes the marker and the folded distance right after it.
            data[start] = FORWARD_INLINE;
            packLong(data, start + 1, diff);
        }

        // The previous target is freed only after the stub points at the new copy, which keeps
        // forwarding to a single hop.
        if (refps != 0)
            deallocateObject(session, ownerId, refps, false);
    }

    /**
     * Deallocates the specified page of the owner.
     */
    private static void deallocatePage(Session session, long ownerId, Page page) {
        // Removes a page from the owner's page list by moving the last listed page into its index,
        // so the list stays dense, then releases it to the session. Freeing index 1 of 5 pages
        // moves the page at index 4 to index 1 and clears index 4.
        byte[] data = page.getDataReadOnly();
        int index = Page.readInt(data, OFFSET_ALLOCINDEX);

        Page ownerPage = session.getPage(ownerId);
        byte[] ownerData = ownerPage.getDataReadWrite();
        long allocationPage = Page.readLong7(ownerData, OFFSET_ALLOCPAGE);
        // If this was the allocation page, storing 0 makes the next allocateObject start a new
        // page.
        if (page.getPageId() == allocationPage)
            Page.pack7(ownerData, OFFSET_ALLOCPAGE, 0);

        int plsize = Page.readInt(ownerData, OFFSET_PAGELISTSIZE) - 1;
        Page.writeInt(ownerData, OFFSET_PAGELISTSIZE, plsize);

        if (index != plsize) {
            long pageno = getInPagelist(session, ownerId, plsize);
            Page movepage = session.getPage(pageno);
            byte[] moveData = movepage.getDataReadWrite();
            // The moved page records its new index in its own header, which later calls of this
            // method read.
            Page.writeInt(moveData, OFFSET_ALLOCINDEX, index);

            setInPagelist(session, ownerId, index, pageno);
        }

        setInPagelist(session, ownerId, plsize, 0);

        session.releasePage(page);
    }

    /**
     * Deallocates the object identified by id, and when checkforward is set
     * also the object it was forwarded to.
     */
    private static void deallocateObject(Session session, long ownerId, long id, boolean checkforward) {
        // Frees the slot's bytes and compacts the page; its start entry stays, so the slot becomes
        // empty, with start equal to end, and later slots keep their numbers and ids. With
        // checkforward, a stub's target and any object map entry are freed first.
        Page page = getPageFromPS(session, id);
        byte[] data = page.getDataReadWrite();
        int slot = getSlotFromPS(id);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        if (checkforward && data[start] <= FORWARD_OBJECT) {
            long forwardId;
            if (data[start] == FORWARD_INLINE) {
                forwardId = (id + getRelDiff(unpackLong(data, start + 1)));
            } else {
                forwardId = deleteForwardedOid(session, ownerId, id);
            }
            // The target is freed without checkforward; forwardObject frees an old target whenever
            // an object moves again, so there is no further hop to follow.
            deallocateObject(session, ownerId, forwardId, false);

            // Re-read: the freed map entry may have been on this page, and freeing it shifted the
            // objects here.
            data = page.getDataReadWrite();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
        }

        int end = Page.readUnsignedShort(data, offset - 2);

        int movelen = end - start;
        assert movelen > 0;

        int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
        int endoffset = getOffset(data, nslots);
        int freespace = Page.readUnsignedShort(data, endoffset);
        System.arraycopy(data, end, data, start, freespace - end);
        for (int k = endoffset; k < offset; k += 2) {
            Page.writeShort(data, k, Page.readUnsignedShort(data, k) - movelen);
        }

        // If the freed slot was the last one, the slot count drops past it and past any empty
        // slots before it, each found by a start entry equal to this start. A page left with no
        // slots is removed from the owner.
        if (slot == nslots - 1) {
            do {
                nslots--;
                offset += 2;
            } while (nslots > 0 && Page.readUnsignedShort(data, offset) == start); // deallocate
                                                                                   // all
                                                                                   // empty
                                                                                   // slots

            Page.writeShort(data, OFFSET_NSLOTS, nslots);
            if (nslots == 0) {
                deallocatePage(session, ownerId, page);
            }
        }
    }

    // **************************************************************************
    // *** This section concerns the deletion of special objects
    // **************************************************************************

    /**
     * Deletes any big strings referenced by this; does nothing by default.
     */
    protected void deleteAnyBigStrings() {
    }

    /**
     * Deletes any array nodes referenced by this; does nothing by default.
     */
    protected void deleteAnyArrayNodes() {
    }

    /**
     * Helper class to efficiently collect ids of pages owned by the owner.
     */
    private static final class OwnedPageList {
        /**
         * Growable array of page ids, doubling from 16 entries.
         */
        private int size;
        private long[] ids = new long[16];

        void add(long id) {
            if (size == ids.length) {
                long[] newpage = new long[2 * size];
                System.arraycopy(ids, 0, newpage, 0, size);
                ids = newpage;
            }

            ids[size++] = id;
        }

        void releaseAll(Session session) {
            // Pages are released in ascending id order.
            Arrays.sort(ids, 0, size);
            for (int i = 0; i < size; i++) {
                session.releasePage(ids[i]);
            }
        }

        List<Long> toList() {
            List<Long> lst = new ArrayListLong();
            for (int i = 0; i < size; i++) {
                lst.add(ids[i]);
            }
            return lst;
        }
    }

    /**
     * Collects every page in the page list: at depth 0 root is a page id, above that it is a node
     * of 32 ids whose zero entries are skipped.
     */
    private void addAllOwnedPages(OwnedPageList list, long root, int depth) {
        if (depth == 0) {
            list.add(root);
        } else {
            Page rootpage = getPageFromPS(root);
            byte[] rootData = rootpage.getDataReadOnly();
            int rootslot = getSlotFromPS(root);
            int start = getStart(rootData, rootslot);
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                long oid = Page.readLong(rootData, start + 8 * i);
                if (oid != 0) {
                    addAllOwnedPages(list, oid, depth - 1);
                }
            }
        }
    }

    /**
     * deletes an owner object.
     */
    protected final void deleteOwnerObject() {
        // Releases the owner page and every page in its list, big string pages included, at once
        // without freeing objects one by one.
        assert isOwner();
        OwnedPageList list = getOwnerObjectPagesList();
        list.releaseAll(getSession());
    }

    private OwnedPageList getOwnerObjectPagesList() {
        OwnedPageList list = new OwnedPageList();

        // The owner page id is added first, ahead of the pages found through the page list.
        long ownerId = getPageid();
        list.add(ownerId);

        byte[] data = getDataReadOnly();

        long pagelistRoot = Page.readLong(data, OFFSET_PAGELISTROOT);
        if (pagelistRoot != 0) {
            int pagelistLength = Page.readInt(data, OFFSET_PAGELISTLENGTH);
            int pagelistDepth = getPagelistDepth(pagelistLength);
            addAllOwnedPages(list, pagelistRoot, pagelistDepth);
        }

        return list;
    }

    /**
     * deletes a temporary or persistant object and flag its location as free.
     */
    public final void deletePersistentObject() {
        // Subclass hooks run first, while the object's fields that refer to big strings and array
        // nodes can still be read; then the slot and any forward target are freed.
        assert !isOwner();

        deleteAnyBigStrings();
        deleteAnyArrayNodes();

        deallocateObject(getSession(), getOwnerId(), getPageAndSlot(), true);
    }

    // **************************************************************************
    // *** This section concerns arrays
    // **************************************************************************

    private static int getArrayDepth(int capacity) {
        // Levels of a packed array: capacity 1 to 32 needs 1, 33 to 1024 needs 2. Capacity 0 has
        // no tree and must be handled by the caller.
        assert (capacity != 0);
        int c = capacity - 1;
        int depth = 0;
        do {
            c >>>= ARRAYNODE_LOGSIZE;
            depth++;
        } while (c != 0);
        return depth;
    }

    /**
     * Array node layout: a leading byte, 0 when created, followed by 32 packed longs. Each entry
     * holds the folded difference between a stored id and this object's own page and slot, and 0
     * means no id. Nodes grow when entries widen, so they may be forwarded and are resolved first.
     */
    private long getArrayNode(long root, int n) {
        Page rootpage = getPageFromPS(root);
        byte[] data = rootpage.getDataReadOnly();
        int rootslot = getSlotFromPS(root);
        int start = getStart(data, rootslot);

        if (data[start] <= FORWARD_OBJECT) {
            long refps = (data[start] == FORWARD_INLINE) ? root + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(getSession(), getOwnerId(), root);
            Page refpage = getPageFromPS(refps);
            int refslot = getSlotFromPS(refps);
            data = refpage.getDataReadOnly();
            start = getStart(data, refslot);
        }

        // Steps over the first n entries by their width prefixes.
        int fo = start + 1;
        for (int i = 0; i < n; i++) {
            fo += packedLongLen(data, fo);
        }

        if (data[fo] == 0) {
            return 0;
        } else {
            long diff = unpackLong(data, fo);
            // A stored value of 10 unfolds to 5, giving this object's page and slot plus 5.
            return (diff == 0) ? 0 : (getPageAndSlot() + getRelDiff(diff));
        }
    }

    /**
     * Returns the element at the specified index of the packed array.
     */
    protected final long getPackedArrayEntry(int capacity, long root, int index) {
        // Walks one node per level from the root, using the five-bit digits of index; at the last
        // level the entry read is the element itself.
        if (index < 0 || index >= capacity)
            throw new ArrayIndexOutOfBoundsException(index);

        int depth = getArrayDepth(capacity);

        long r = root;
        for (int d = depth - 1; d >= 0; d--) {
            int n = getIndex(index, d);
            r = getArrayNode(r, n);
        }

        return r;
    }

    /**
     * Writes one entry, resizing it in place when its packed width changes. If the node's page has
     * no room, the node is forwarded with the extra bytes inserted at the entry, and the entry is
     * then found in the new copy at the same distance from its start.
     */
    private void setArrayNode(long root, int n, long id) {
        Page rootpage = getPageFromPS(root);
        byte[] data = rootpage.getDataReadWrite();
        int rootslot = getSlotFromPS(root);
        int start = getStart(data, rootslot);

        if (data[start] <= FORWARD_OBJECT) {
            long refps = (data[start] == FORWARD_INLINE) ? root + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(getSession(), getOwnerId(), root);
            Page refpage = getPageFromPS(refps);
            data = refpage.getDataReadWrite();
            rootslot = getSlotFromPS(refps);
            start = getStart(data, rootslot);
        }

        int fo = start + 1;
        for (int i = 0; i < n; i++) {
            fo += packedLongLen(data, fo);
        }

        long diff;
        int oldlen = packedLongLen(data, fo);
        // Null is stored as 0; for an id 200 above this object's id the folded 400 needs two bytes
        // where a 0 needed one, so the node grows by one byte.
        diff = (id == 0) ? id : getAbsDiff(id - getPageAndSlot());
        int newlen = packedLongLen(diff);

        if (newlen < oldlen) {
            shrinkObject(data, rootslot, fo, oldlen - newlen);
        } else if (newlen > oldlen) {
            int movelen = newlen - oldlen;

            int nslots = Page.readUnsignedShort(data, OFFSET_NSLOTS);
            int endoffset = getOffset(data, nslots);
            int freespace = Page.readUnsignedShort(data, endoffset);

            if (endoffset - freespace < movelen) {
                int relative = fo - start;

                // forwardObject inserts the gap at fo, so the old entry bytes sit just after it
                // and are overwritten below together with the gap.
                forwardObject(getSession(), getOwnerId(), root, movelen, fo);

                // The node is looked up again through its fresh stub, since the copy now lives
                // elsewhere.
                rootpage = getPageFromPS(root);
                data = rootpage.getDataReadWrite();
                rootslot = getSlotFromPS(root);
                int offset = getOffset(data, rootslot);
                start = Page.readUnsignedShort(data, offset);

                assert (data[start] <= FORWARD_OBJECT);
                long refps = (data[start] == FORWARD_INLINE) ? root + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(getSession(), getOwnerId(), root);
                Page refpage = getPageFromPS(refps);
                int refslot = getSlotFromPS(refps);
                data = refpage.getDataReadWrite();
                offset = getOffset(data, refslot);
                start = Page.readUnsignedShort(data, offset);
                fo = start + relative;
            } else { // sufficient freespace to adjust object
                // Enough room: later bytes move up, and later slots' start entries and the free
                // space pointer are raised.
                System.arraycopy(data, fo, data, fo + movelen, freespace - fo);
                int slotoffset = getOffset(data, rootslot);
                for (int k = endoffset; k < slotoffset; k += 2)
                    Page.writeShort(data, k, Page.readUnsignedShort(data, k) + movelen);
            }
        }

        // Written last, over the gap and the old bytes, which together are now exactly newlen
        // wide.
        packLong(data, fo, diff);
    }

    /**
     * Sets the array element indexed by index of this.
     */
    protected final void setPackedArrayEntry(int capacity, long root, int index, long oid) {
        // Upper levels are only read, so intermediate nodes must already exist, as created by
        // extendArrayCapacity.
        if (index < 0 || index >= capacity)
            throw new ArrayIndexOutOfBoundsException(index);

        int depth = getArrayDepth(capacity);
        long r = root;
        for (int d = depth - 1; d >= 0; d--) {
            int n = getIndex(index, d);
            if (d == 0)
                setArrayNode(r, n, oid);
            else
                r = getArrayNode(r, n);
        }
    }

    /**
     * Extends the array by one element and returns the (possibly new) root.
     */
    protected final long extendArrayCapacity(int capacity, long root) {
        // Makes room for element number capacity, the first past the current size, and returns the
        // root to store; the caller keeps the capacity count. New inner nodes are 33 bytes: a
        // leading byte plus 32 one-byte zero entries.
        Session session = getSession();
        long ownerId = getOwnerId();

        int depth = (capacity == 0) ? 0 : getArrayDepth(capacity);

        // With no tree or a full one (32 or 1024 elements) a new root is made whose entry 0 points
        // at the old root, or is 0 when there was none; it is sized as the leading byte, that
        // entry's width and 31 one-byte entries.
        if (capacity == 0 || capacity == ((long) 1 << (ARRAYNODE_LOGSIZE * depth))) {
            long diff = (capacity == 0) ? 0 : getAbsDiff(root - getPageAndSlot());
            int length = packedLongLen(diff) + ARRAYNODE_SIZE;
            long id = allocateObject(session, ownerId, length);

            Page nodepage = getPageFromPS(id);
            byte[] data = nodepage.getDataReadWrite();
            int nodeslot = getSlotFromPS(id);
            int nodestart = getStart(data, nodeslot);
            packLong(data, nodestart + 1, diff);

            root = id;
            depth++;
        }

        // Descends along the path of index capacity and hangs a new node where the digit first
        // differs from that of capacity - 1. Growing from 32 to 33 elements, the root's level 1
        // digits are 0 then 1, so a new leaf is linked at root entry 1.
        long r = root;
        for (int d = depth - 1; d > 0; d--) {
            int oldindex = getIndex(capacity - 1, d);
            int newindex = getIndex(capacity, d);
            if (oldindex != newindex) {
                long id = allocateObject(session, ownerId, ARRAYNODE_SIZE + 1);
                setArrayNode(r, newindex, id);
                r = id;
            } else {
                r = getArrayNode(r, newindex);
            }
        }

        return root;
    }

    /**
     * deletes whole tree struct if any, starting at root.
     */
    private void deleteArrayNode(long root, int level, long ownerId) {
        // Deletes children above level 1, where entries are other nodes; at level 1 the entries
        // are the elements, which are left alone. Each node is freed together with its forward
        // target if it was moved.
        if (level > 1) {
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                long r = getArrayNode(root, i);
                if (r != 0)
                    deleteArrayNode(r, level - 1, ownerId);
            }
        }
        deallocateObject(getSession(), ownerId, root, true);
    }

    /**
     * deletes whole tree struct, if any, starting at root.
     */
    protected final void deleteArrayNodes(int capacity, long root) {
        // Zero capacity means no tree was created.
        if (capacity == 0)
            assert root == 0;
        else {
            int depth = getArrayDepth(capacity);
            long ownerId = getOwnerId();
            deleteArrayNode(root, depth, ownerId);
        }
    }

    // **************************************************************************
    // *** This section concerns types
    // **************************************************************************

    /**
     * Returns the type byte of the object in the specified slot, following a
     * forward if there is one.
     */
    public static final int getTypeByte(Page page, int slot) {
        // Throws OBJECT_DEAD for an empty slot; otherwise follows one forward hop so the result is
        // the type byte of the body.
        byte[] data = page.getDataReadOnly();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "unknown");
        }

        int type = data[start];
        if (type <= FORWARD_OBJECT) {
            long ps = getPSFromPageidAndSlot(page.getPageId(), slot);

            long refps = (data[start] == FORWARD_INLINE) ? ps + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(page.getSession(), page.getOwnerId(), ps);
            Page refpage = getPageFromPS(page.getSession(), refps);
            data = refpage.getDataReadOnly();
            int refslot = getSlotFromPS(refps);
            assert refslot < Page.readUnsignedShort(data, OFFSET_NSLOTS);
            start = StoredObject.getStart(data, refslot);
            assert StoredObject.getStart(data, refslot + 1) > start;
            type = data[start];
        }
        return type;
    }

    final int getTypeByte() {
        return getTypeByte(page, slot);
    }

    /**
     * Returns the id made of the sequence number of the page of this and the
     * slot.
     */
    public final long getSequenceNodeId() {
        // Combines the page's sequence number, not its id, with the slot; sequences come from the
        // owner's counter in allocatePage, so they follow the order pages were added. A wrapper
        // without a page gets -1.
        if (page == null) {
            return -1;
        } else {
            byte[] data = getDataReadOnly();
            int sequence = Page.readInt(data, OFFSET_SEQUENCE);
            long longseq = (((long) sequence) & 0xffffffffl);
            return getPSFromPageidAndSlot(longseq, slot);
        }
    }

    // **************************************************************************
    // *** This section concerns packing strings
    // **************************************************************************

    /**
     * Returns the big string page identifier stored at the indicated offset.
     */
    protected static final long getBigStringId(byte[] data, int offset) {
        // A big string reference is a 0 byte followed by seven bytes. A negative stored value, as
        // setBigStringId writes, is negated to give the page id; a non-negative one is shifted
        // right by 8.
        assert data[offset] == 0 : (int) data[offset];
        long stringId = Page.unpack7(data, offset + 1);
        if (stringId < 0)
            return -stringId;
        else
            return stringId >>> 8;
    }

    /**
     * Sets the big string page identifier at the specified location.
     */
    protected static final void setBigStringId(byte[] data, int offset, long stringId) {
        // The marker byte is 0 and the id is stored negated.
        assert stringId >= 0 : stringId;
        data[offset] = 0;
        Page.writeId(data, offset + 1, -stringId);
    }

    /**
     * Returns the string stored in the big string pages starting at stringId.
     */
    protected static final String unpackBigString(Session session, long stringId) {
        return unpackBigStringAt(session, stringId, OFFSET_BIGSTRING_CONTENT);
    }

    /**
     * Decodes characters from offset in the first page and from the content start of each
     * following page, stopping at the end of the chain or at a -1 byte, the list separator. A byte
     * b >= 0 is character b - 1; a first byte from -128 to -65 takes one more byte; other negative
     * bytes take two more. Byte 66 gives 'A'; -128 then -23 give 233.
     */
    private static String unpackBigStringAt(Session session, long stringId, int offset) {
        StringBuilder buf = new StringBuilder();
        while (stringId != 0) {
            Page page = session.getPage(stringId);
            byte[] data = page.getDataReadOnly();
            int length = Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);
            int end = OFFSET_BIGSTRING_CONTENT + length;
            int i = offset;
            while (i < end) {
                char c;
                int b1 = data[i++];
                if (b1 >= 0) {
                    c = (char) (b1 - 1);
                } else if (b1 == -1) {
                    // A -1 byte ends the current part; what follows is not decoded.
                    return buf.toString();
                } else {
                    int b2 = data[i++] & 0xff;
                    if (b1 < -0x40) {
                        c = (char) (((b1 & 0x3f) << 8) | b2);
                    } else {
                        int b3 = data[i++] & 0xff;
                        c = (char) ((b2 << 8) | b3);
                    }
                }
                buf.append(c);
            }

            // Pages after the first are read from the content start.
            offset = OFFSET_BIGSTRING_CONTENT;
            stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);
        }

        return buf.toString();
    }

    /**
     * Gets a part of the unpacked big string.
     * 
     * @param resultOffset
     *            the offset in the unpacked big string to return a result
     *            string for.
     * @param resultLength
     *            the length of the result string (possibly capped at end of
     *            string of course).
     */
    protected static final String unpackBigString(Session session, long stringId, int resultOffset, int resultLength) {
        // Skips resultOffset characters by their encoded widths, crossing page boundaries as
        // needed, then decodes up to resultLength characters. Returns null when the string ends
        // before resultOffset, and a shorter string when it ends before resultLength.
        Page page = session.getPage(stringId);
        byte[] data = page.getDataReadOnly();

        int i = OFFSET_BIGSTRING_CONTENT;
        int end = OFFSET_BIGSTRING_CONTENT + Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);

        int k = 0;
        while (k < resultOffset) {
            // Loops while the current page is used up, so a page with no content is passed over.
            while (i >= end) {
                stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);
                if (stringId == 0)
                    return null;
                i = OFFSET_BIGSTRING_CONTENT;
                page = session.getPage(stringId);
                data = page.getDataReadOnly();
                end = OFFSET_BIGSTRING_CONTENT + Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);
            }

            int b1 = data[i++];
            if (b1 < 0) {
                // Steps over the extra bytes of a two- or three-byte character.
                i += 1 + ((b1 >= -0x40) ? 1 : 0);
            }
            k++;
        }

        StringBuilder buf = new StringBuilder();
        k = 0;
        while (k < resultLength) {
            while (i >= end) {
                stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);
                if (stringId == 0)
                    return buf.toString();
                i = OFFSET_BIGSTRING_CONTENT;
                page = session.getPage(stringId);
                data = page.getDataReadOnly();
                end = OFFSET_BIGSTRING_CONTENT + Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);
            }

            char c;
            int b1 = data[i++];
            if (b1 >= 0) {
                c = (char) (b1 - 1);
            } else {
                int b2 = data[i++] & 0xff;
                if (b1 < -0x40) {
                    c = (char) (((b1 & 0x3f) << 8) | b2);
                } else {
                    int b3 = data[i++] & 0xff;
                    c = (char) ((b2 << 8) | b3);
                }
            }
            buf.append(c);

            k++;
        }
        return buf.toString();
    }

    /**
     * Serializes the big string starting at stringId to the stream.
     */
    protected static final void serializeBigString(DataStreamWriter serializer, Session session, long stringId) throws IOException {
        // Two passes: the first walks the chain counting characters so the count can be written
        // ahead of the content, the second writes each page's stored bytes unchanged from the
        // pages kept in the list.
        ArrayList<Page> pagelist = new ArrayList<Page>();
        int n = 1;
        while (stringId != 0) {
            Page page = session.getPage(stringId);
            pagelist.add(page);
            byte[] data = page.getDataReadOnly();
            int length = Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);
            n += DataStreamWriter.countUtf8Chars(data, OFFSET_BIGSTRING_CONTENT, length);
            stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);
        }

        serializer.writeInt(n);
        for (Page page : pagelist) {
            byte[] data = page.getDataReadOnly();
            int length = Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);
            serializer.writeRawBytes(data, OFFSET_BIGSTRING_CONTENT, length);
        }
    }

    /**
     * Fills one page from OFFSET_BIGSTRING_CONTENT with characters from index i, stopping before
     * the first character whose encoding would pass the page end, and returns the index of the
     * first character not written. Characters below 127 take one byte as c + 1, so the list
     * separator -2 becomes byte -1; below 16384 two bytes with a top-bits prefix; otherwise a 0xC0
     * byte and the two char bytes.
     */
    private static int packBigStringPage(byte[] data, CharSource str, int i) {
        int offset = OFFSET_BIGSTRING_CONTENT;
        int len = str.length();
        int pagelen = data.length;
        do {
            int c = str.charAt(i);
            if (c < 127) {
                if (offset >= pagelen) {
                    break;
                }
                data[offset++] = (byte) (c + 1);
            } else if (c < 16384) {
                if (offset + 1 >= pagelen) {
                    break;
                }
                data[offset++] = (byte) ((c >>> 8) | 0x80);
                data[offset++] = (byte) c;
            } else {
                if (offset + 2 >= pagelen) {
                    break;
                }
                data[offset++] = (byte) 0xc0;
                data[offset++] = (byte) (c >>> 8);
                data[offset++] = (byte) c;
            }
            i++;
        } while (i < len);
        // The stored length is in bytes, not characters.
        Page.writeShort(data, OFFSET_BIGSTRING_LENGTH, offset - OFFSET_BIGSTRING_CONTENT);
        return i;
    }

    /**
     * Allocates a new big string page for the owner.
     */
    protected static Page allocateBigStringPage(Session session, long ownerId) {
        // Adds a page for string content to the owner's page list, growing the list first when it
        // is full, but leaves the allocation page unchanged so allocateObject does not place
        // objects in it.
        while (true) {
            Page ownerPage = session.getPage(ownerId);
            byte[] ownerData = ownerPage.getDataReadOnly();
            int index = Page.readInt(ownerData, OFFSET_PAGELISTSIZE);
            // An index below the length means a free list entry; otherwise the list is extended
            // and the loop retries.
            if (index < Page.readInt(ownerData, OFFSET_PAGELISTLENGTH)) {
                int ownerPagetype = Page.readPageType(ownerData);
                boolean temporary = ownerPagetype == Session.PAGETYPE_TEMPORARY;
                int pagetype = temporary ? Session.PAGETYPE_TEMPORARY : Session.PAGETYPE_BIGSTRING;

                Page page = session.getFreePage(ownerId, pagetype);
                Page.writeInt(ownerPage.getDataReadWrite(), OFFSET_PAGELISTSIZE, index + 1);

                byte[] data = page.getDataReadWrite();
                Page.writeInt(data, OFFSET_ALLOCINDEX, index);

                setInPagelist(session, ownerId, index, page.getPageId());

                return page;
            }

            extendPagelist(session, ownerId);
        }
    }

    /**
     * Packs value into newly allocated big string pages and returns the id of
     * the first page.
     */
    protected static final long packBigString(Session session, long ownerId, String value) {
        return packBigStringWrapper(session, ownerId, new StringSource(value));
    }

    /**
     * Chains as many pages as the characters need: the first page's id is the string id, and each
     * further page is linked from the previous page's next field.
     */
    private static long packBigStringWrapper(Session session, long ownerId, CharSource value) {
        int i = 0;
        Page prevpage = null;
        long stringId = 0;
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
     * Replaces the value associated with stringId with the new string value.
     */
    protected static final void repackBigString(Session session, long ownerId, long stringId, String value) {
        // Reuses the pages of the existing chain in order, allocating and linking new pages when
        // the chain runs out, then cuts the chain after the last page used and deletes any pages
        // left over. stringId must be nonzero on entry, since a new page is linked from the
        // previous one.
        int i = 0;
        Page prevpage = null;
        do {
            final Page page;
            if (stringId == 0) {
                page = allocateBigStringPage(session, ownerId);
                Page.pack7(prevpage.getDataReadWrite(), OFFSET_BIGSTRING_NEXT, page.getPageId());
            } else {
                page = session.getPage(stringId);
            }

            final byte[] data = page.getDataReadWrite();
            i = packBigStringPage(data, new StringSource(value), i);
            // The old next id is read before the chain is cut, so it names the next page to reuse
            // or, after the loop, the first page to delete.
            stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);

            prevpage = page;
        } while (i < value.length());

        Page.pack7(prevpage.getDataReadWrite(), OFFSET_BIGSTRING_NEXT, 0);
        if (stringId != 0) {
            deleteBigString(session, ownerId, stringId);
        }
    }

    /**
     * Character source for the packers; charAt returns int so a list can yield -2 as separator, a
     * value no char produces.
     */
    private static interface CharSource {
        int length();

        int charAt(int index);
    }

    private static final class StringSource implements CharSource {
        private final String string;

        private StringSource(final String string) {
            this.string = string;
        }

        public int length() {
            return string.length();
        }

        public int charAt(int index) {
            return string.charAt(index);
        }
    }

    /**
     * Deletes the value associated with stringId from disk.
     */
    protected static final void deleteBigString(Session session, long ownerId, long stringId) {
        // The next id is read before the page is removed from the owner and released.
        do {
            Page page = session.getPage(stringId);
            byte[] data = page.getDataReadOnly();
            stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);

            deallocatePage(session, ownerId, page);
        } while (stringId != 0);
    }

    /**
     * Returns the part with the given index of a big string list, or null if
     * there is no such part.
     */
    protected static String unpackBigStringListPart(Session session, long stringId, int index) {
        // Part 0 is read by unpackBigString, which stops at the first separator. For other parts
        // the bytes are scanned for -1 separators, skipping the extra bytes of wider characters,
        // and decoding resumes right after the separator numbered index. Returns null when there
        // are fewer parts.
        if (index == 0)
            return unpackBigString(session, stringId);

        int i = 0;
        do {
            Page page = session.getPage(stringId);
            byte[] data = page.getDataReadOnly();
            int offset = OFFSET_BIGSTRING_CONTENT;
            int end = OFFSET_BIGSTRING_CONTENT + Page.readUnsignedShort(data, OFFSET_BIGSTRING_LENGTH);

            while (offset < end) {
                byte b1 = data[offset++];
                if (b1 < 0) {
                    if (b1 == -1) {
                        if (++i == index) {
                            return unpackBigStringAt(session, stringId, offset);
                        }
                    } else if (b1 < -0x40) {
                        offset++;
                    } else {
                        assert b1 == -0x40 : (int) b1;
                        offset++;
                        offset++;
                    }
                }
            }

            stringId = Page.readLong7(data, OFFSET_BIGSTRING_NEXT);
        } while (stringId != 0);

        return null;
    }

    /**
     * Packs a list of one or two strings into big string pages, separated by a
     * separator character.
     */
    protected static final long packBigStringList(Session session, long ownerId, final String[] values) {
        // Two values are packed as one virtual string: the first, or nothing if it is null, then a
        // separator, then the second. For {"ab", "c"} the bytes are 98, 99, -1, 100.
        CharSource wrapper;

        if (values.length == 1) {
            wrapper = new StringSource(values[0]);
        } else if (values.length == 2) {
            wrapper = new CharSource() {
                private final int prefixLength = values[0] == null ? 0 : values[0].length();

                public int length() {
                    return prefixLength + 1 + values[1].length();
                }

                public int charAt(int i) {
                    if (i < prefixLength) {
                        return values[0].charAt(i);
                    } else if (i == prefixLength) {
                        return -2;
                    } else {
                        return values[1].charAt(i - (prefixLength + 1));
                    }
                }
            };
        } else {
            // Any other number of values is rejected.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected string list length");
        }

        return packBigStringWrapper(session, ownerId, wrapper);
    }

    /**
     * Serializes all parts of a big string list to the stream.
     */
    protected static void serializeBigStringList(Session session, DataStreamWriter serializer, long pageid) throws IOException {
        // Reads parts 0, 1 and so on until unpackBigStringListPart returns null.
        List<String> list = new LinkedList<String>();

        int index = 0;
        while (true) {
            String s = unpackBigStringListPart(session, pageid, index);
            if (s == null)
                break;
            list.add(s);
            index++;
        }

        serializer.writeStringList(list);
    }

    /**
     * gets the number of pages this has.
     */
    protected final int getNumberOfObjectPages() {
        assert isOwner();
        // Adds one to the page list size for the owner page.
        return Page.readInt(getDataReadOnly(), OFFSET_PAGELISTSIZE) + 1;
    }

    /**
     * Returns an int for this that is derived from the page id and slot
     * numbers.
     */
    public int hashCode() {
        // Sum of page id and slot truncated to int, consistent with equals, which compares slot
        // and page id.
        return (page == null) ? slot : (int) page.getPageId() + slot;
    }

    /**
     * Returns this in the string form: class name, followed by the page id
     * and the slot.
     */
    public String psString() {
        return getClass().getName() + "(" + page.getPageId() + ", " + slot + ")";
    }

    /**
     * Returns the string value.
     */
    public String toString() {
        return psString();
    }

    /**
     * Compares this with another object for equality.
     */
    public boolean equals(Object other) {
        // Equal hash codes are required first; with a page on both sides, slot and page id decide,
        // and an object without a page equals only itself.
        if (other != null && hashCode() == other.hashCode() && other instanceof StoredObject) {
            StoredObject node = (StoredObject) other;
            if (slot == node.slot) {
                if (page == null || node.page == null)
                    return this == node;
                else
                    return page.getPageId() == node.page.getPageId();
            }
        }
        return false;
    }

    // **************************************************************************
    // *** This section deals with security and permission issues
    // **************************************************************************

    private boolean isOwner() {
        // An owner is the object in slot 0 of a page that is its own owner.
        return slot == 0 && getPageid() == getOwnerId();
    }

    private static int getAuthorityValue(byte[] data) {
        return Page.readUnsignedShort(data, OFFSET_AUTHORITY);
    }

    private int getAuthorityValue() {
        byte[] data = getDataReadOnly();
        return getAuthorityValue(data);
    }

    private void checkPrivilegedToChangeAuthority() {
        assert isOwner();
        // User id 0 bypasses the check, as in checkPrivileged and getAdditionalPermissions; any
        // other user must be the owner user recorded in the header.
        int current = getSession().getCurrentUserId();
        if (current == 0)
            return;
        int userId = Page.readInt(getDataReadOnly(), OFFSET_USER);
        if (current != userId)
            throw new MinetraException(MinetraException.ACCESS_DENIED);
    }

    private void changeAuthority(int value, int shift, int mask) {
        checkPrivilegedToChangeAuthority();

        // Allowed values are 0 or 4 to 7, so any nonzero setting includes the read bit. Setting
        // group authority 6 clears bits 4 to 7 and then sets 0x60.
        if (value != 0 && (value < 4 || value > 7))
            throw new MinetraException(MinetraException.INVALID_AUTHORITYVALUE, Integer.toString(value));

        int authority = getAuthorityValue();
        authority &= ~mask;
        authority |= (value << shift) & mask;
        Page.writeShort(getDataReadWrite(), OFFSET_AUTHORITY, authority);
    }

    private static StoredObject getOwnerObjectOfPage(Page page) {
        // Builds the owner object for the owner types listed, through which the additional
        // permission list is read; other owner types throw.
        int ownertype = Page.unpack1(page.getDataReadOnly(), OFFSET_OWNERTYPE);
        switch (ownertype) {
        case OWNERTYPE_DATABASEREF:
            return DatabaseImpl.createAt(page, 0);
        case OWNERTYPE_DOMLIBRARY:
            return DomLibrary.newDomLibrary(page, 0);
        case OWNERTYPE_DOMCATALOG:
            return DomCatalog.newDomCatalog(page, 0);
        case OWNERTYPE_DOMDOCUMENT:
            return DomDocument.newDomDocument(page, 0);
        case OWNERTYPE_DOMSCHEMADOCUMENT:
            return DomSchemaDocument.newDomSchemaDocument(page, 0);
        case OWNERTYPE_DOMBLOBNODE:
            return DomBlobNode.newDomBlobNode(page, 0);
        case OWNERTYPE_REGULARNAMEBASE:
            return Namebase.newNamebase(page, 0);
        case OWNERTYPE_BTREEINDEX:
            return BTreeIndex.fromPageSlot(page, 0);
        case OWNERTYPE_COMPRESSEDBTREEINDEX:
            return LeafIndex.createAt(page, 0);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unkown owner type " + ownertype);
        }
    }

    /**
     * Returns the owner type id from a byte array.
     */
    public static int getOwnerType(byte[] data) {
        return Page.unpack1(data, OFFSET_OWNERTYPE);
    }

    // Checks the owner, group, other and additional permissions of the page.
    private static boolean checkPriviliged(Page page, int actionMask) {
        // Grants access when all bits of actionMask are present for others, for the owner if the
        // current user is the recorded user, for the group if it is nonzero and the user belongs
        // to it, or in an additional permission entry naming the user or one of their groups. User
        // 0 gets no special treatment here.
        Session session = page.getSession();
        int userId = session.getCurrentUserId();

        byte[] data = page.getDataReadOnly();
        int auth = getAuthorityValue(data);
        if ((getOtherAuthority(auth) & actionMask) == actionMask)
            return true;
        if ((getOwnerAuthority(auth) & actionMask) == actionMask && userId == Page.readInt(data, OFFSET_USER))
            return true;
        if ((getGroupAuthority(auth) & actionMask) == actionMask) {
            int groupId = Page.readInt(data, OFFSET_GROUP);
            if (groupId != 0 && session.currentUserInGroup(groupId))
                return true;
        }

        if ((auth & HAS_PERMS) != 0) {
            StoredObject owner = getOwnerObjectOfPage(page);
            // Entries are walked in list order and the first matching one with enough access
            // grants it; a matching entry with too little access does not deny.
            for (ShortMapEntry entry = owner.getPermissionsInternalUnprotected(); entry != null; entry = entry.getNext()) {
                int id = entry.peekId();
                if (entry.isUser() ? id == userId : session.currentUserInGroup(id)) {
                    int access = entry.peekAccess();
                    if ((access & actionMask) == actionMask)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * checks if this has reading authority.
     */
    public static boolean hasReadAuthority(Page page) {
        return checkPriviliged(page, READ_ACCESS);
    }

    /**
     * checks if we have write permission.
     */
    public static boolean hasWriteAuthority(Page page) {
        return checkPriviliged(page, WRITE_ACCESS);
    }

    /**
     * User 0 is always granted; any other user goes through checkPriviliged on this owner's page.
     */
    private boolean checkPrivileged(int actionMask) {
        assert isOwner();
        if (getSession().getCurrentUserId() == 0)
            return true;
        return checkPriviliged(page, actionMask);
    }

    /**
     * Owner types that keep additional permissions override this pair; the base versions throw.
     */
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, getClass().getName() + " has no additional permissions");
    }

    final ShortMapEntry getPermissions() {
        // The HAS_PERMS bit tells whether the list exists, so the subclass is asked only when it
        // is set.
        int auth = getAuthorityValue();
        if ((auth & HAS_PERMS) == 0)
            return null;
        else
            return getPermissionsInternalUnprotected();
    }

    protected void setPermissionsInternalUnprotected(ShortMapEntry entry) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, getClass().getName() + " has no additional permissions");
    }

    final void setPermissions(ShortMapEntry entry) {
        // Keeps HAS_PERMS in step with the list: a null entry clears it, anything else sets it.
        // Clearing an already clear flag does nothing; otherwise the subclass stores the new list.
        int auth = getAuthorityValue();
        int newauth = (entry == null) ? auth & ~HAS_PERMS : auth | HAS_PERMS;

        if (newauth == auth) {
            if (entry == null)
                return;
        } else {
            byte[] data = getDataReadWrite();
            Page.writeShort(data, OFFSET_AUTHORITY, newauth);
        }

        setPermissionsInternalUnprotected(entry);
    }

    /**
     * Applies the specified authority constraint to the owner of this.
     */
    public void setOwnerAuthority(int authority) {
        changeAuthority(authority, OWNER_SHIFT, OWNER_MASK);
    }

    /**
     * Applies the specified authority constraints to the group of this.
     */
    public void setGroupAuthority(int authority) {
        changeAuthority(authority, GROUP_SHIFT, GROUP_MASK);
    }

    /**
     * Applies the specified authority constraints to the other group.
     */
    public void setOtherAuthority(int authority) {
        changeAuthority(authority, OTHER_SHIFT, OTHER_MASK);
    }

    private static int getOwnerAuthority(int authority) {
        return (authority & OWNER_MASK) >>> OWNER_SHIFT;
    }

    /**
     * Returns authority of this owner
     */
    public int getOwnerAuthority() {
        int authority = getAuthorityValue();
        return getOwnerAuthority(authority);
    }

    private static int getGroupAuthority(int authority) {
        return (authority & GROUP_MASK) >>> GROUP_SHIFT;
    }

    /**
     * Returns the group authority of this owner.
     */
    public int getGroupAuthority() {
        int authority = getAuthorityValue();
        return getGroupAuthority(authority);
    }

    private static int getOtherAuthority(int authority) {
        return (authority & OTHER_MASK) >>> OTHER_SHIFT;
    }

    /**
     * Other authority of this owner object.
     */
    public int getOtherAuthority() {
        int authority = getAuthorityValue();
        return getOtherAuthority(authority);
    }

    /**
     * Sets the group of this.
     */
    public void setGroup(MinetraGroupIf group) {
        checkPrivilegedToChangeAuthority();
        // A null group stores 0, which checkPriviliged and getGroup treat as no group.
        int id = (group == null) ? 0 : ((GroupImpl) group).getId();
        Page.writeInt(getDataReadWrite(), OFFSET_GROUP, id);
    }

    /**
     * Sets the owner of this.
     */
    public void setOwner(MinetraUserIf owner) {
        assert isOwner();
        checkPrivilegedToChangeAuthority();
        int id = ((AbstractUser) owner).getId();
        Page.writeInt(getDataReadWrite(), OFFSET_USER, id);
    }

    public int getAuthorityOwnerId() {
        assert isOwner();
        return Page.readInt(getDataReadOnly(), OFFSET_USER);
    }

    /**
     * Owner of this.
     */
    public MinetraUserIf getOwner() {
        int id = getAuthorityOwnerId();
        // Resolves the stored user id against the database's current user list.
        return getSession().getDatabaseInternal().createUserList().getUserById(id);
    }

    /**
     * Group of this.
     */
    public MinetraGroupIf getGroup() {
        assert isOwner();
        int id = Page.readInt(getDataReadOnly(), OFFSET_GROUP);
        if (id == 0)
            return null;
        return getSession().getDatabaseInternal().createGroupList().getGroupById(id);
    }

    /**
     * Can execute
     */
    public boolean isExecutable() {
        return checkPrivileged(EXECUTE_ACCESS);
    }

    /**
     * Writable objects
     */
    public boolean isWritable() {
        return checkPrivileged(WRITE_ACCESS);
    }

    /**
     * Readable objects
     */
    public boolean isReadable() {
        return checkPrivileged(READ_ACCESS);
    }

    /**
     * Additional permissions; unmodifiable unless the current user is the
     * administrator or the owner.
     */
    public Map<Object, Short> getAdditionalPermissions() {
        assert isOwner();
        // Changes through the returned map reach this owner only for user 0 or the owner user;
        // others get a read-only view.
        Map<Object, Short> perms = new PermissionMap(this);
        int current = getSession().getCurrentUserId();
        if (current == 0 || current == Page.readInt(getDataReadOnly(), OFFSET_USER))
            return perms;
        return Collections.unmodifiableMap(perms);
    }

    // **************************************************************************
    // ***
    // **************************************************************************

    /**
     * Creation date of this.
     */
    public Date getCreated() {
        assert isOwner();
        return new Date(Page.readLong(getDataReadOnly(), OFFSET_CREATIONDATE));
    }

    /**
     * Last modifcation date of this.
     */
    public Date getLastModified() {
        assert isOwner();
        return new Date(Page.readLong(getDataReadOnly(), OFFSET_MODIFICATIONDATE));
    }

    /**
     * Sets the date of last modification to the current time.
     */
    public static final void setLastModified(byte[] data) {
        // Must be given the owner page's data, asserted by comparing its owner id with its page
        // id.
        assert Page.getOwnerId(data) == Page.readPageId(data);
        long now = System.currentTimeMillis();
        Page.writeLong(data, OFFSET_MODIFICATIONDATE, now);
    }

    /**
     * Locks the owner of this in the given mode.
     */
    public void lockOwner(int mode) {
        // The owner id is fetched with the lock mode before the lock is taken.
        getSession().lock(getOwnerId(mode), mode);
    }

    /**
     * Gets the segment of this.
     */
    public SegmentBase getSegmentRef() {
        return page == null ? null : page.getSegment();
    }

    public MinetraSegmentIf getSegment() {
        return getSegmentRef();
    }

    // **************************************************************************
    // *** This section deals with the cloning and serializing of objects
    // **************************************************************************

    /**
     * Given a destination session where this will be cloned to.
     */
    public abstract StoredObject cloneObjectTo(Session destsession);

    /**
     * Serializes all fields of this to the specified DataStreamWriter.
     */
    protected abstract SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame curFrame) throws IOException;

    /**
     * Serializes fields from the owner object.
     */
    protected final void serializeOwnerFields(DataStreamWriter serializer) throws IOException {
        // Writes authority, owner user name, group name, creation time and modification time in
        // that order, which deserializeOwnerFields reads back in the same order. Users and groups
        // travel by name, not by id.
        assert isOwner();
        byte[] data = getDataReadOnly();

        int authority = getAuthorityValue(data);
        serializer.writeInt(authority);

        MinetraUserIf user = getOwner();
        String username = (user == null) ? null : user.getName();
        serializer.writeString(username);

        MinetraGroupIf group = getGroup();
        String groupname = (group == null) ? null : group.getName();
        serializer.writeString(groupname);

        long creation = Page.readLong(data, OFFSET_CREATIONDATE);
        serializer.writeLong(creation);

        long modification = Page.readLong(data, OFFSET_MODIFICATIONDATE);
        serializer.writeLong(modification);
    }

    /**
     * Serialize post processing. Called after serialization to wrap up the
     * process.
     */
    public void serializePostProcess(DataStreamWriter serializer) throws IOException {
    }

    /**
     * Deserializes all the fields of this.
     */
    protected abstract DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep curFrame) throws IOException;

    /**
     * Replaces the fields of this with fields from the deserializer.
     */
    protected final void deserializeOwnerFields(Deserializer deserializer) throws IOException {
        assert isOwner();
        int authority = deserializer.readInt();

        String username = deserializer.readString();
        // An unknown user name falls back to the current session's user, an unknown group name to
        // 0, no group.
        AbstractUser user = getSession().getDatabaseInternal().createUserList().getUserByName(username);
        int userid = (user == null) ? getSession().getCurrentUserId() : user.getId();

        String groupname = deserializer.readString();
        GroupImpl group = getSession().getDatabaseInternal().createGroupList().getGroupByName(groupname);
        int groupid = (group == null) ? 0 : group.getId();

        long creation = deserializer.readLong();
        long modification = deserializer.readLong();

        byte[] data = getDataReadWrite();
        Page.writeShort(data, OFFSET_AUTHORITY, authority);
        Page.writeInt(data, OFFSET_USER, userid);
        Page.writeInt(data, OFFSET_GROUP, groupid);
        Page.writeLong(data, OFFSET_CREATIONDATE, creation);
        Page.writeLong(data, OFFSET_MODIFICATIONDATE, modification);
    }

    /**
     * Deserialize post processing. Called after deserialization to wrap up the
     * process.
     */
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
    }

    /**
     * Prints a description of the owner object of the page.
     */
    public static void printObjectInfo(PrintWriter pw, Page page) {
        // Only owner pages are described; any other page type, or an owner type without a case
        // here, prints the not-initialized text.
        int datatype = page.getPageType();
        if (datatype != Session.PAGETYPE_OBJECTOWNER) {
            pw.print("<page not yet initialized>");
        } else {
            byte[] data = page.getDataReadOnly();
            int type = Page.unpack1(data, StoredObject.OFFSET_OWNERTYPE);
            switch (type) {
            case StoredObject.OWNERTYPE_DATABASEREF: {
                DatabaseImpl db = DatabaseImpl.createAt(page, 0);
                pw.print("Database ");
                pw.print(db.getName());
                break;
            }
            case StoredObject.OWNERTYPE_DOMLIBRARY: {
                DomLibrary lib = DomLibrary.newDomLibrary(page, 0);
                pw.print("Library ");
                pw.print(lib.getFullPath());
                break;
            }
            case StoredObject.OWNERTYPE_DOMCATALOG: {
                DomCatalog catalog = DomCatalog.newDomCatalog(page, 0);
                DomLibrary ownerLib = catalog.getOwnerLibrary();
                pw.print("Catalog of ");
                pw.print(ownerLib.getFullPath());
                break;
            }
            case StoredObject.OWNERTYPE_DOMDOCUMENT: {
                DomDocument doc = DomDocument.newDomDocument(page, 0);
                pw.print("Document ");
                pw.print(doc.getFullPath());
                break;
            }
            case StoredObject.OWNERTYPE_DOMSCHEMADOCUMENT: {
                DomSchemaDocument schemaDoc = DomSchemaDocument.newDomSchemaDocument(page, 0);
                pw.print(schemaDoc.isDTDDocument() ? "DTD " : "XML Schema ");
                pw.print(schemaDoc.getPublicId());
                break;
            }
            case StoredObject.OWNERTYPE_DOMBLOBNODE: {
                DomBlobNode blob = DomBlobNode.newDomBlobNode(page, 0);
                pw.print("Blob ");
                pw.print(blob.getFullPath());
                break;
            }
            case StoredObject.OWNERTYPE_REGULARNAMEBASE: {
                Namebase namebase = Namebase.newNamebase(page, 0);
                DomLibraryChild parent = namebase.getOwnerLibraryChild();
                pw.print("Namebase of ");
                pw.print(parent == null ? "<null>" : parent.getFullPath());
                break;
            }
            case StoredObject.OWNERTYPE_BTREEINDEX: {
                BTreeIndex bti = BTreeIndex.fromPageSlot(page, 0);
                printObjectInfoOfIndex(pw, bti.getContainingIndex());
                break;
            }
            case StoredObject.OWNERTYPE_COMPRESSEDBTREEINDEX: {
                LeafIndex cbti = LeafIndex.createAt(page, 0);
                printObjectInfoOfIndex(pw, cbti.getContainingIndex());
                break;
            }
            case StoredObject.OWNERTYPE_EXTERNALINDEX: {
                ExternalIndex ei = ExternalIndex.attachIndex(page, 0);
                printObjectInfoOfIndex(pw, ei.getOwnerIndex());
                break;
            }
            case StoredObject.OWNERTYPE_LIDIRECTORYOBJECT: {
                FileTable dirObj = FileTable.wrapAt(page, 0);
                pw.print("LIDirectoryObject file names: ");
                pw.print(dirObj.getFileNames());
                break;
            }
            case StoredObject.OWNERTYPE_LICOMPRESSIONMAPPINGREF: {
                MappingList compressionObj = MappingList.openAt(page, 0);
                pw.print("Entry of compression mapping ref: ");
                pw.print(compressionObj.getPageAndSlot());
                break;
            }
            case StoredObject.OWNERTYPE_LICOMPRESSIONMAPPINGENTRY: {
                MappingEntry entryObj = MappingEntry.ofPage(page, 0);
                pw.print("Namebase of compression mapping entry: ");
                pw.print(entryObj.getPageAndSlot());
                break;
            }
            default:
                pw.print("<page not yet initialized>");
                break;
            }
        }
    }

    /**
     * Describes an index by its name and the full path of its owner document, or <null>.
     */
    private static void printObjectInfoOfIndex(PrintWriter pw, BaseIndex2 index) {
        DomLibraryChild context = index.getOwnerDocument();
        pw.print("Index ");
        pw.print(index.getName());
        pw.print(" on ");
        pw.print(context == null ? "<null>" : context.getFullPath());
    }

    /**
     * Adds the ids of all objects referenced by this to the set, and the
     * newly found objects to the collection.
     */
    public abstract void addAllReferences(Set<Long> pageSet, Collection<StoredObject> objectList);

    /**
     * Adds the object's id to the set and queues the object in objectList only when the id was
     * new; the forward target of its slot is added as well, so the body of a moved object counts
     * as referenced.
     */
    public static final void addReference(Set<Long> pageSet, Collection<StoredObject> objectList, StoredObject object) {
        if (object != null) {
            long oid = object.getPageAndSlot();
            if (pageSet.add(oid))
                objectList.add(object);
            addForwardedObjectReference(pageSet, object.getPage(), object.getSlot());
        }
    }

    private static void addForwardedObjectReference(Set<Long> pageSet, Page page, int slot) {
        // Adds the page and slot of the forwarded body when the slot holds a stub; a plain object
        // adds nothing.
        byte[] data = page.getDataReadOnly();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        int type = data[start];
        if (type <= FORWARD_OBJECT) {
            long ps = getPSFromPageidAndSlot(page.getPageId(), slot);
            long refps = (data[start] == FORWARD_INLINE) ? ps + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid(page.getSession(), page.getOwnerId(), ps);
            pageSet.add(refps);
        }
    }

    /**
     * Adds each node id and any forward target; entries of depth 1 nodes are elements, and the
     * call made for them at depth 0 adds nothing.
     */
    private void addArrayNode(Set<Long> pageSet, long root, int depth) {
        if (depth > 0) {
            pageSet.add(root);
            addForwardedObjectReference(pageSet, getPageFromPS(root), getSlotFromPS(root));
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                long child = getArrayNode(root, i);
                if (child != 0)
                    addArrayNode(pageSet, child, depth - 1);
            }
        }
    }

    protected final void addPackedArrayNodes(Set<Long> pageSet, int capacity, long root) {
        if (capacity > 0) {
            int depth = getArrayDepth(capacity);
            addArrayNode(pageSet, root, depth);
        }
    }

    /**
     * Marks the inner nodes of the page list and all object map nodes and entries as referenced.
     * Bottom-level page list entries are page ids, not objects, so a depth 1 list adds only its
     * root node and a depth 0 list nothing.
     */
    protected final void addSpecialOwnerObjects(Set<Long> pageSet) {
        assert isOwner();
        byte[] data = getDataReadOnly();

        long pagelistRoot = Page.readLong(data, StoredObject.OFFSET_PAGELISTROOT);
        if (pagelistRoot != 0) {
            int pagelistLength = Page.readInt(data, StoredObject.OFFSET_PAGELISTLENGTH);
            int pagelistDepth = getPagelistDepth(pagelistLength);
            if (pagelistDepth > 0)
                addSpecialListNodes(pageSet, pagelistRoot, pagelistDepth, false);
        }

        long objectMapRoot = Page.readLong(data, StoredObject.OFFSET_OBJECTMAPROOT);
        if (objectMapRoot != 0) {
            int objectMapLength = Page.readInt(data, StoredObject.OFFSET_OBJECTMAPLENGTH);
            int objectMapDepth = getObjectMapDepth(objectMapLength);
            if (objectMapDepth > 0) {
                addSpecialListNodes(pageSet, objectMapRoot, objectMapDepth, true);
            } else {
                // With one bucket the root is the head of the only chain.
                addObjectMapEntries(pageSet, objectMapRoot);
            }
        }
    }

    /**
     * Object map leaf nodes hold chain heads, which are walked; page list leaf nodes hold page
     * ids, which are not.
     */
    private void addSpecialListNodes(Set<Long> pageSet, long root, int depth, boolean isObjectMap) {
        pageSet.add(root);
        if (isObjectMap || depth > 1) {
            Page rootpage = getPageFromPS(root);
            byte[] data = rootpage.getDataReadOnly();
            int rootslot = getSlotFromPS(root);
            int start = StoredObject.getStart(data, rootslot);
            for (int i = 0; i < ARRAYNODE_SIZE; i++) {
                long oid = Page.readLong(data, start + 8 * i);
                if (oid != 0) {
                    if (depth > 1) {
                        addSpecialListNodes(pageSet, oid, depth - 1, isObjectMap);
                    } else {
                        assert isObjectMap;
                        addObjectMapEntries(pageSet, oid);
                    }
                }
            }
        }
    }

    /**
     * Adds each entry of a chain; entryId must be nonzero on entry.
     */
    private void addObjectMapEntries(Set<Long> pageSet, long entryId) {
        do {
            pageSet.add(entryId);
            Page entryPage = getPageFromPS(entryId);
            byte[] entryData = entryPage.getDataReadOnly();
            int entryslot = getSlotFromPS(entryId);
            int start = getStart(entryData, entryslot);
            entryId = Page.readLong(entryData, start + 16);
        } while (entryId != 0);
    }

    protected void addNonXodObjectReferences(Set<Long> pageSet, Collection<StoredObject> objectList) {
        // Empty default implementation
    }

    /**
     * Returns the first non-empty slot of the page whose object is not in the
     * set, or -1 if there is none.
     */
    public static final int checkPresence(Page page, Set<Long> objects) {
        // Scans the slot table in order, skipping empty slots whose start equals the next start,
        // and reports the first live object missing from objects.
        long pageid = page.getPageId();
        byte[] data = page.getDataReadOnly();
        int nslots = Page.readUnsignedShort(data, StoredObject.OFFSET_NSLOTS);
        for (int i = 0; i < nslots; i++) {
            int start = getStart(data, i);
            int end = getStart(data, i + 1);
            if (end != start) {
                long oid = getPSFromPageidAndSlot(pageid, i);
                if (!objects.contains(oid))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the contents of the slot as a hexadecimal string.
     */
    public static final String getHexContents(byte[] data, int slot) {
        // Each byte becomes two lowercase hex digits, padded with a leading 0.
        int start = getStart(data, slot);
        int end = getStart(data, slot + 1);
        StringBuilder buf = new StringBuilder();
        for (int i = start; i < end; i++) {
            String s = Integer.toHexString(Page.unpack1(data, i));
            if (s.length() == 1)
                buf.append('0');
            buf.append(s);
        }
        return buf.toString();
    }

    public void markOwnerObjectDataPages(BasicPagesList dbPagesList, String ownerName) {
        // Each page of the owner, the owner page included, must not be free in dbPagesList and is
        // then marked with ownerName.
        OwnedPageList list = getOwnerObjectPagesList();
        for (int i = 0; i < list.size; i++) {
            long pageid = list.ids[i];
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, getSession());
        }
    }

    public List<Long> getAllOwnerPages() {
        return getOwnerObjectPagesList().toList();
    }

    public static void checkAndSetDbPagesList(BasicPagesList dbPagesList, long pageid, String ownerName, Session session) {
        dbPagesList.verifyNotFree(pageid, ownerName, session);
        dbPagesList.markPage(pageid, ownerName);
    }

    public boolean checkOwnerPagesOwner(long expectedOwnerId, ReportPrinter pw, String ownerName) {
        // Passes the full page list, owner page first, to the session's ownership check.
        OwnedPageList list = getOwnerObjectPagesList();
        return getSession().checkPagesOwner(expectedOwnerId, list.toList(), pw, ownerName);
    }

    /**
     * Checks that the object an index value points to has a type the index
     * accepts, reporting inconsistencies to pw.
     */
    public static boolean checkIndexValueConsistency(Session session, long id, ReportPrinter pw, Set<Integer> acceptedNodeTypes, String indexName, int indexOptions, boolean checkChildrenRefs) {
        try {
            // When bit 0x40 of indexOptions is set, type bits are stripped from the id before it
            // is used.
            if ((indexOptions & 0x40) != 0) {
                id = LibraryIndex.stripTypeBits(id);
            }
            Page page = getPageFromPS(session, id);
            int type = getTypeByte(page, getSlotFromPS(id));
            // The type byte, read through any forward, is split by its top bits: from -128 to -65
            // the low five bits must be 5, 9 or 10 and be in acceptedNodeTypes; from 0 to 63 the
            // set must accept 0, or be empty with low four bits 15; any other byte passes only
            // with low four bits 15 and an empty set.
            switch (type >> 6) {
            case -2: {
                switch (type & 0x1f) {
                case 5:
                case 9:
                case 10: {
                    if (!acceptedNodeTypes.contains(Integer.valueOf(type & 0x1f))) {
                        pw.println("nodeid=" + id + " from index name=" + indexName + " points to object type=" + type + ". It is not consistent by design.");
                        pw.addDeadObject(id);
                        return false;
                    }
                    break;
                }
                default: {
                    pw.println("nodeid=" + id + " from index name=" + indexName + "points to unknown object type");
                    pw.addDeadObject(id);
                    return false;
                }
                }
                break;
            }
            case 0: {
                if (acceptedNodeTypes.isEmpty()) {
                    if ((type & 0xf) != 15) {
                        pw.println("nodeid=" + id + " from index name=" + indexName + " points to unknown object type");
                        pw.addDeadObject(id);
                        return false;
                    }
                } else {
                    if (!acceptedNodeTypes.contains(Integer.valueOf(0))) {
                        pw.println("nodeid=" + id + " from index name=" + indexName + " points to element node, but index does not support it by design.");
                        pw.addDeadObject(id);
                        return false;
                    }
                }
                break;
            }
            default: {
                if (!((type & 0xf) == 15 && acceptedNodeTypes.isEmpty())) {
                    pw.println("nodeid=" + id + " from index name=" + indexName + " points to unknown object type");
                    pw.addDeadObject(id);
                    return false;
                }
            }
            }
            // Optionally also checks the child references of the node at that id.
            if (checkChildrenRefs) {
                final DomNode node = DomNode.newDomNode(page, getSlotFromPS(id));
                node.checkChildReferences(node.getChildren(), pw, null);
            }
        } catch (Throwable t) {
            pw.println("nodeid=" + id + " : " + t.getMessage());
            pw.addDeadObject(id);
            return false;
        }
        return true;
    }

    protected long getSecondPageidIfPresent() {
        assert isOwner();
        // Returns 0 when the owner has no pages besides its owner page, otherwise the first id
        // found in the page list.
        List<Long> list = getOwnerObjectPagesList().toList();

        if (list.size() >= 2) {
            return list.get(1);
        } else {
            return 0;
        }
    }
}
