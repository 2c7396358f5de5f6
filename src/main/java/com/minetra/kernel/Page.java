package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;

import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * This class represents database pages as part of the database kernel implementation stack. Objects of this kind are
 * used to represent database pages and to manage their relationships with any database pages held in memory (cached).
 */

public final class Page {

    /**
     * Header layout: the owner id fills bytes 19..25 as a 7-byte value and the page type is byte
     * 26, so the header ends at 27.
     */
    public static final int HEADER_SIZE = 27;
    private static final int OWNER_ID_OFFSET = 19;
    private static final int PAGE_TYPE_OFFSET = 26;
    /**
     * NONE: invalidated, and every load throws error 111. READ: read-only, with the impl possibly
     * absent and loaded on demand. WRITE and NEW: holds a writable impl, and NEW comes from
     * attachPageImpl. Checks compare with < STATE_WRITE, so the order of these values matters.
     */
    private static final byte STATE_NONE = 0;
    private static final byte STATE_READ = 1;
    private static final byte STATE_WRITE = 2;
    private static final byte STATE_NEW = 3;
    private static final byte AUTH_NONE = 0;
    private static final byte AUTH_READ = 1;
    private static final byte AUTH_WRITE = 2;
    private CachedPage pageImpl;
    private final Session session;
    private final long pageId;
    private byte state;
    private byte authState;
    private Page prev;
    private Page next;


    /**
     * A new page starts readable with no impl; data is loaded on first access.
     */
    public Page(Session session, long pageId) {
        this.session = session;
        this.pageId = pageId;
        state = STATE_READ;
    }

    /**
     * The caller must pass an attached impl of the same session. The page then counts as writable,
     * in STATE_NEW.
     */
    public void attachPageImpl(CachedPage p) {
        assert p.isAttached();
        assert p.getSession() == session;

        state = STATE_NEW;
        pageImpl = p;
    }

    @Override
    public String toString() {
        return super.toString() + " pageid = 0x" + Long.toHexString(pageId) + " state = " + state + " pageImpl = " + pageImpl + " session = " + session;
    }


    private BufferPool getBufferPool() {
        return session.getBufferPool();
    }

    public static long readPageId(byte[] data) {
        return CachedPage.readPageId(data);
    }

    public long getPageId() {
        return pageId;
    }

	/* ==== Page Loading ===================================== */

    /**
     * Loads a read-only page impl for this page and attaches this page to it immediately, so that the page impl
     * field is set as soon as the impl is available.
     */

    private CachedPage loadReadOnlyPageImpl(int lockType) {
        session.checkJoined();
        session.checkInterrupt();

        if (state == STATE_NONE)
            throw new MinetraException(MinetraException.OBJECT_CLOSED, getClass().getName() + "(" + pageId + ")");
        assert (state == STATE_READ);

        session.processFlushSet();
        session.incrementPagesRead();
        CachedPage p = session.findReadOnlyPageImpl(pageId, lockType);
        pageImpl = p;
        p.attachSlot(this);
        return p;
    }

    /**
     * lockType matters only when no impl is cached yet; a cached impl is reused whatever lock is
     * asked for.
     */
    public byte[] getDataWithLock(int lockType) {
        CachedPage p = pageImpl;

        if (p == null)
            p = loadReadOnlyPageImpl(lockType);

        return p.acquireData();
    }

    public byte[] getDataReadOnly() {
        return getDataWithLock(0);
    }

    /**
     * Turns a read-only page into a writable copy once; while state is WRITE or NEW, later calls
     * just return the current data. checkUpdate runs before anything is loaded or detached, so a
     * refused update leaves the page as it was.
     */
    byte[] prepareDataForWrite(boolean setLastModified) {
        session.checkJoined();
        session.checkInterrupt();

        CachedPage p = pageImpl;

        if (state < STATE_WRITE) {
            session.checkUpdate(pageId);

            if (p == null) {
                if (state == STATE_NONE)
                    throw new MinetraException(MinetraException.OBJECT_CLOSED, getClass().getName() + "(" + pageId + ")");
                // This impl is used only as the copy source and is never attached to this page, so
                // there is nothing to detach afterwards.
                p = session.findReadOnlyPageImpl(pageId, 1);
            } else {
                assert state == STATE_READ;
                // The read-only slot is released before copyPage, so the page ends up holding only
                // the writable copy.
                p.detachSlot(this);
                pageImpl = null;
            }
            byte[] data = p.acquireData();
            int pageType = readPageType(data);
            long ownerId = getOwnerId(data);

            // Pages of type 1 skip the writability check and the owner lock.
            if (pageType != Session.PAGETYPE_TEMPORARY) {
                session.checkWritable();
                session.lock(ownerId, 1);
            }
            // The owner page is made writable with setLastModified false, so the recursion stops
            // after one level. This happens before this page's own copy exists.
            if (setLastModified && ownerId != pageId) {
                // We need to set last modified on the owner page
                Page page = session.getPage(ownerId);
                byte[] pageData = page.prepareDataForWrite(false);
                StoredObject.setLastModified(pageData);
            }

            session.processFlushSet();

            // The read-only impl p is only a source; from here on writes go to the returned copy.
            p = getBufferPool().copyPage(pageId, p, this);
            // Prepared writable
            pageImpl = p;
            // A freshly writable page starts unlinked from the page list.
            prev = null;
            next = null;
            state = STATE_WRITE;

            // For an owner page the timestamp goes into the new copy, never into the read-only
            // data it was copied from.
            if (setLastModified && ownerId == pageId) {
                byte[] pageData = p.acquireData();
                StoredObject.setLastModified(pageData);
            }
        }

        return p.acquireData();
    }

    public byte[] getDataReadWrite() {
        return prepareDataForWrite(true);
    }

    public Session getSession() {
        return session;
    }

    /* ==== Field accessors =============================== */

    public static long getOwnerId(byte[] data) {
        return readLong7(data, OWNER_ID_OFFSET);
    }

    public long getOwnerId() {
        return getOwnerId(getDataReadOnly());
    }

    public long getOwnerId(int lockType) {
        return getOwnerId(getDataWithLock(lockType));
    }

    public static void setOwnerId(byte[] data, long ownerId) {
        pack7(data, OWNER_ID_OFFSET, ownerId);
    }

    void setOwnerId(long ownerId) {
        setOwnerId(getDataReadWrite(), ownerId);
    }


    public static int readPageType(byte[] data) {
        return unpack1(data, PAGE_TYPE_OFFSET);
    }

    public int getPageType() {
        return readPageType(getDataReadOnly());
    }

    public static void writePageType(byte[] data, int pagetype) {
        writeByte(data, PAGE_TYPE_OFFSET, pagetype);
    }

    void setPageType(int pagetype) {
        writePageType(getDataReadWrite(), pagetype);
    }


    /* ==== Page list =============================== */

    Page getPrev() {
        return prev;
    }

    void setPrev(Page page) {
        prev = page;
    }

    Page getNext() {
        return next;
    }

    void setNext(Page page) {
        next = page;
    }

    /* ==== Page internal methods ======================================= */

    void clearPageImpl(CachedPage p) {
        // Resets to a read-only page without impl, so the next access loads the data again.
        assert pageImpl == p : toString() + " " + p;
        pageImpl = null;
        prev = null;
        next = null;
        state = STATE_READ;
    }

    void flushWritablePage() {
        assert (state >= STATE_WRITE);
        // Only a page made writable through prepareDataForWrite reports updated; a NEW page
        // flushes with false.
        boolean updated = (state == STATE_WRITE);

        session.flushWritablePage(pageImpl, updated);
        state = STATE_READ;
    }

    /**
     * Flush this Page if it is writable; afterwards it is read-only.
     */
    public void flush() {
        if (state < STATE_WRITE)
            return;

        flushWritablePage();
    }

    void evictPage() {
        // Read-only pages keep their impl. Only writable ones are returned to the buffer pool,
        // which leaves the page in STATE_NONE.
        if (state < STATE_WRITE)
            return;
        getBufferPool().releasePage(session, pageImpl);
        invalidate();
    }

    private void detachPageImpl() {
        CachedPage p = pageImpl;
        if (p != null) {
            p.detachSlot(this);
            pageImpl = null;
        }
    }

    /**
     * Detaches the page impl and marks this page as having none.
     */
    public void invalidate() {
        // Afterwards every load throws error 111 until attachPageImpl gives the page a new impl.
        detachPageImpl();
        state = STATE_NONE;
    }

    void release() {
        evictPage();
    }

    /**
     * Pages have to be fetched from Transactions when in a snapshot. The transaction is consulted and if it
     * returns data for the pageid relevant to its snapshotlsn the returned data is used.
     * <p/>
     * Two situations may arise, it may be that the page impl we already have is correct (its data is within the
     * snapshot) or that we need to reload from the transaction to get a more appropriate data.
     *
     * @param s - the checked out session that will provide us with data
     * @return the data this page has
     */
    byte[] fetchDataFrom(TransactionSession s) {
        CachedPage p = pageImpl;

        if (p != null) {
            // The cached impl is reused only when its LSN is strictly below the snapshot LSN.
            // Otherwise it is dropped and the transaction supplies the data.
            if (p.getLsn() < s.getOldestUndoLSN())
                return p.acquireData();
            else
                detachPageImpl();
        }

        // We dont have an in snapshot impl .. get one from the txn
        p = s.loadPageImpl(pageId);
        pageImpl = p;
        p.attachSlot(this);
        return p.acquireData();
    }

    /**
     * Drops the current page impl and fetches the data from the transaction again.
     */
    byte[] reloadDataFrom(TransactionSession s) {
        detachPageImpl();
        return fetchDataFrom(s);
    }


    public SegmentBase getSegment() {
        // RAM segment pages get a new RamSegment object on every call.
        if (Session.isRamSegmentPage(pageId)) {
            return new RamSegment(session.getDatabaseInternal(), session);
        } else
            return session.getSegmentRef(pageId);
    }

    private void loadReadAuthority() {
        long userId = session.getCurrentUserId();

        // User id 0 skips every check but still records the authority.
        if (userId != 0) {
            long ownerId = getOwnerId();
            if (ownerId == pageId) {
                if (!StoredObject.hasReadAuthority(this))
                    throw new MinetraException(MinetraException.ACCESS_DENIED);
            } else {
                // This page's authorization is handled by the owner's page
                Page ownerPage = session.getPage(ownerId);
                // A page that is not its own owner defers to the owner page, which caches its own
                // result.
                ownerPage.checkReadAuthority();
            }
        }
        // user 0 or authorization verified above: remember the "authority"
        authState = AUTH_READ;
    }

    public void checkReadAuthority() {
        // Either READ or WRITE authority satisfies a read check.
        if (authState == AUTH_NONE)
            loadReadAuthority();
    }

    private void loadWriteAuthority() {
        long userId = session.getCurrentUserId();

        if (userId != 0) {
            long ownerId = getOwnerId();
            if (ownerId == pageId) {
                if (!StoredObject.hasWriteAuthority(this))
                    throw new MinetraException(MinetraException.ACCESS_DENIED);
            } else {
                // This page's authorization is handled by the owner's page
                Page ownerPage = session.getPage(ownerId);
                ownerPage.checkWriteAuthority();
            }
        }
        // user 0 or authorization verified above: remember the "authority"
        authState = AUTH_WRITE;
    }

    public void checkWriteAuthority() {
        // A cached READ authority is not enough here; the check runs again and upgrades to WRITE.
        if (authState != AUTH_WRITE)
            loadWriteAuthority();
    }

    /* ---- General byte access functionality ---- */

    public static void writeByte(byte data[], int i, int j) {
        data[i] = (byte) j;
    }

    public static int unpack1(byte data[], int i) {
        return data[i] & 0xFF;
    }


    public static void writeShort(byte data[], int i, int j) {
        data[i] = (byte) (j >>> 8);
        data[i + 1] = (byte) j;
    }

    public static int readUnsignedShort(byte data[], int i) {
        return ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
    }

    public static void writeMedium(byte data[], int i, int j) {
        data[i] = (byte) (j >>> 16);
        data[i + 1] = (byte) (j >>> 8);
        data[i + 2] = (byte) j;
    }

    public static int readMedium(byte data[], int i) {
        return ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
    }

    public static void writeInt(byte data[], int i, int j) {
        data[i] = (byte) (j >>> 24);
        data[i + 1] = (byte) (j >>> 16);
        data[i + 2] = (byte) (j >>> 8);
        data[i + 3] = (byte) j;
    }

    public static int readInt(byte data[], int i) {
        // data[i] needs no mask; its sign-extended bits are shifted out past bit 31.
        return (data[i] << 24) | ((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
    }

    /**
     * Seven bytes in big-endian order, so only the low 56 bits are kept and higher bits are
     * dropped.
     */
    public static void pack7(byte data[], int i, long j) {
        data[i] = (byte) (j >>> 48);
        data[i + 1] = (byte) (j >>> 40);
        data[i + 2] = (byte) (j >>> 32);
        data[i + 3] = (byte) (j >>> 24);
        data[i + 4] = (byte) (j >>> 16);
        data[i + 5] = (byte) (j >>> 8);
        data[i + 6] = (byte) j;
    }

    /**
     * Zero-extends: seven 0xFF bytes read back as 0x00FFFFFFFFFFFFFF, while unpack7
     * returns -1 for the same bytes.
     */
    public static long readLong7(byte data[], int i) {
        return (((long) (data[i] & 0xFF)) << 48) |
                (((long) (data[i + 1] & 0xFF)) << 40) |
                (((long) (data[i + 2] & 0xFF)) << 32) |
                (((long) (data[i + 3] & 0xFF)) << 24) |
                (((long) (data[i + 4] & 0xFF)) << 16) |
                (((long) (data[i + 5] & 0xFF)) << 8) |
                (data[i + 6] & 0xFF);
    }

    public static void writeLong(byte data[], int i, long j) {
        data[i] = (byte) (j >>> 56);
        data[i + 1] = (byte) (j >>> 48);
        data[i + 2] = (byte) (j >>> 40);
        data[i + 3] = (byte) (j >>> 32);
        data[i + 4] = (byte) (j >>> 24);
        data[i + 5] = (byte) (j >>> 16);
        data[i + 6] = (byte) (j >>> 8);
        data[i + 7] = (byte) j;
    }

    public static long readLong(byte data[], int i) {
        return (((long) data[i]) << 56) |
                (((long) (data[i + 1] & 0xFF)) << 48) |
                (((long) (data[i + 2] & 0xFF)) << 40) |
                (((long) (data[i + 3] & 0xFF)) << 32) |
                (((long) (data[i + 4] & 0xFF)) << 24) |
                (((long) (data[i + 5] & 0xFF)) << 16) |
                (((long) (data[i + 6] & 0xFF)) << 8) |
                (data[i + 7] & 0xFF);
    }

    public static void writeId(byte data[], int i, long j) {
        pack7(data, i, j);
    }

    public static long unpack7(byte data[], int i) {
        // The top byte is left unmasked so its sign fills the upper eight bits.
        return (((long) data[i]) << 48) |
                (((long) (data[i + 1] & 0xFF)) << 40) |
                (((long) (data[i + 2] & 0xFF)) << 32) |
                (((long) (data[i + 3] & 0xFF)) << 24) |
                (((long) (data[i + 4] & 0xFF)) << 16) |
                (((long) (data[i + 5] & 0xFF)) << 8) |
                (data[i + 6] & 0xFF);
    }

    /**
     * Decode a string starting from <code>offset</code> (inclusive) and ending at
     * <code>end</code> (exclusive). Handles multi-byte characters transparently.
     *
     * @return the decoded string
     */
    public static String decodeString(byte data[], int offset, int end) {
        // Each char uses at least one byte, so end - offset chars always suffice for the result.
        char result[] = new char[end - offset];
        int i = offset;
        int j = 0;

        while (i < end) {
            char c;
            byte b = data[i++];
            if (b >= 0) {
                c = (char) (b - 1);
            } else {
                // Only a lead byte of 0xFF ends the string; a 0xFF inside a multi-byte char is
                // data.
                if (b == -1)
                    break;
                int b2 = data[i++] & 0xFF;
                // Signed lead bytes below -64 are 0x80..0xBF, the two-byte form; -64 (0xC0) takes
                // three bytes.
                if (b < -64) {
                    // Two bytes
                    c = (char) (((b & 0x3F) << 8) | b2);
                } else {
                    // Three bytes
                    int b3 = data[i++] & 0xFF;
                    c = (char) ((b2 << 8) | b3);
                }
            }
            result[j++] = c;
        }
        return new String(result, 0, j);
    }

    /**
     * Decode a string in same format as [encode/read]String, starting from
     * <code>offset</code> (inclusive) and ending at <code>end</code> (exclusive)
     * <code>length</code> number of chars but skipping <code>before</code> number of
     * chars before.
     *
     * @return the decoded chars, or null if the data ends while skipping
     */
    public static String decodeSubstring(byte data[], int offset, int end, int before, int length) {
        // Skips before chars by their lead bytes only; null means the data ended during the skip.
        int i = offset;

        // i is the start position when done or null
        for (int ignore = 0; ignore < before; ignore++) {
            if (i >= end)
                // we ran of data
                return null;
            byte b1;
            b1 = data[i++];
            if (b1 < 0) {
                // long char;
                i++;
                if (b1 >= -64) {
                    i++;
                }
            }
        }

        // The result is capped at length chars, and at the bytes left, since each char needs at
        // least one.
        char result[] = new char[Math.min(end - i, length)];
        int j = 0;

        while (j < length && i < end) {
            char c;
            byte b = data[i++];
            if (b >= 0) {
                c = (char) (b - 1);
            } else {
                int b2 = data[i++] & 0xFF;
                if (b < -64) {
                    // Two bytes
                    c = (char) (((b & 0x3F) << 8) | b2);
                } else {
                    // Three bytes
                    int b3 = data[i++] & 0xFF;
                    c = (char) ((b2 << 8) | b3);
                }
            }
            result[j++] = c;
        }
        return new String(result, 0, j);
    }


    /**
     * Decode a string in same format as   [encode/read]String, starting from
     * <code>offset</code> (inclusive) adding the decoded strings as they are found to the supplied collection.
     * This variant deals with 0 terminated strings rather than generic -1 ones.
     *
     * @param data
     * @param offset The decoding offset
     * @return the offset that follows immediately after the last decoded string.
     */
    public static int readStringInto(byte[] data, int offset, Collection<? super String> col) {
        // Runs until a 0 lead byte with no bound check, so data must hold a terminator. The
        // returned offset is just past that 0.
        int i = offset;
        StringBuilder result = new StringBuilder();
        while (true) {
            char c;
            byte b = data[i++];
            if (b > 0) {
                c = (char) (b - 1); // chars are stored offset by one
            } else {
                if (b == 0) {
                    break;
                }
                int b2 = data[i++] & 0xFF;
                if (b < -64) {
                    // Two bytes
                    c = (char) (((b & 0x3F) << 8) | b2);
                } else {
                    // Three bytes
                    int b3 = data[i++] & 0xFF;
                    c = (char) ((b2 << 8) | b3);
                }
            }
            result.append(c);
        }
        col.add(result.toString());
        return i;
    }

    public static int encodedLength(String s) {
        if (s == null)
            return 0;
        int result = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int c = s.charAt(i);
            // These thresholds must match writeString: below 127 one byte, below 16384 two,
            // otherwise three.
            if (c < 127)
                result++;
            else if (c < 16384)
                result += 2;
            else
                result += 3;
        }
        return result;
    }

    /**
     * Same thresholds as writeChars, counting only the first len chars.
     */
    public static int encodedCharsLength(char s[], int len) {
        int result = 0;
        for (int i = 0; i < len; i++) {
            int c = s[i];
            if (c < 127)
                result++;
            else if (c < 16384)
                result += 2;
            else
                result += 3;
        }
        return result;
    }


    public static int remaining(ByteBuffer data) {
        return (data == null) ? 0 : data.remaining();
    }


    /**
     * Chars below 127 take one byte holding c + 1, so byte values 0 and 0xFF never start a char
     * and can end or separate strings. Chars up to 16383 take two bytes, the first being (c >>> 8)
     * | 0x80 in 0x80..0xBF. Larger chars take a 0xC0 marker plus the char in big-endian order.
     * Example: 'A' (65) gives 0x42, 300 gives 0x81 0x2C, and 0x4E2D gives 0xC0 0x4E 0x2D. A null
     * string writes nothing and returns offset unchanged.
     */
    public static int writeString(byte data[], int offset, String str) {
        if (str == null)
            return offset;
        int i = offset;
        for (int j = 0, len = str.length(); j < len; j++) {
            int c = str.charAt(j);
            if (c < 127) {
                data[i++] = (byte) (c + 1);
            } else if (c < 16384) {
                data[i++] = (byte) ((c >>> 8) | 0x80);
                data[i++] = (byte) c;
            } else {
                data[i++] = (byte) 192;
                data[i++] = (byte) (c >>> 8);
                data[i++] = (byte) c;
            }
        }
        return i;
    }

    public static void writeChars(byte data[], int offset, char s[], int len) {
        int i = offset;
        for (int j = 0; j < len; j++) {
            int c = s[j];
            if (c < 127)
                data[i++] = (byte) (c + 1);
            else if (c < 16384) {
                data[i++] = (byte) ((c >>> 8) | 0x80);
                data[i++] = (byte) c;
            } else {
                data[i++] = (byte) 192;
                data[i++] = (byte) (c >>> 8);
                data[i++] = (byte) c;
            }
        }
    }

    public static void writeBlob(byte data[], int offset, ByteBuffer blob) {
        if (blob == null)
            return;
        // ByteBuffer.get advances the blob's position, so afterwards the blob has no bytes
        // remaining. A null blob writes nothing, in line with remaining returning 0.
        blob.get(data, offset, blob.remaining());
    }

    public static int encodedStringsLength(String[] strings) {
        // One separator byte sits between each pair of strings, matching what writeStrings writes.
        int result = strings.length - 1;
        for (String s : strings) {
            result += encodedLength(s);
        }
        return result;
    }

    public static void writeStrings(byte data[], int offset, String[] strings) {
        int i = offset;

        boolean first = true;
        // A null entry writes nothing but still gets its separator, so it reads back as an empty
        // string.
        for (String s : strings) {
            if (first)
                first = false;
            else
                data[i++] = -1;
            i = writeString(data, i, s);
        }
    }


    /**
     * Skips index strings by scanning lead bytes for 0xFF, stepping over continuation bytes so
     * that a 0xFF inside a char is not taken as a separator. Returns null when the data ends
     * first.
     */
    public static String readStringByIndex(byte data[], int offset, int end, int index) {
        int i = offset;

        // First, skip to correct string
        for (int toSkip = index; toSkip > 0; toSkip--) {
            // i is positioned at start of string, move until we hit a -1
            do {
                if (i >= end)
                    // End of data reached, no further strings found
                    return null;
                byte b = data[i++];
                if (b < 0) {
                    if (b == -1)
                        break;
                    // Multibyte character
                    i++;
                    if (b >= -64)
                        i++;
                }

            } while (true);
            // i is now positioned at start of next string, if any
        }

        return decodeString(data, i, end);
    }

    public static boolean isDomLibraryPage(byte[] data) {
        return readPageType(data) == Session.PAGETYPE_OBJECTOWNER && StoredObject.getOwnerType(data) == StoredObject.OWNERTYPE_DOMLIBRARY;
    }

    public void setLoggingOption(Session.LoggingOptions option) {
        pageImpl.setLoggingOption(option);
    }
}
