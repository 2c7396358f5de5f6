/*
 * Wraps one page id for one Session, caching the PageImpl that holds its bytes and tracking
 * whether the Page is a reader, a session-private writer, freshly allocated, or invalid. Reads go
 * through getDataReadOnlyLocked, which fetches and caches an impl from the session on first use.
 * getDataReadWrite checks update rights, locks the owner, stamps the owner's last-modified time
 * and swaps in a session-private copy from the BufferPool. flushWritable, discardIfWritable and
 * clear move the Page back to the reader or invalid state. Static helpers read and write the page
 * header and pack big-endian integers and a compact string encoding into byte arrays.
 */
package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;

import java.nio.ByteBuffer;
import java.util.Collection;

public final class Page {
    // page header layout
    private static final int OFFSET_OWNER = 19;
    private static final int OFFSET_DATATYPE = 26;
    public static final int DATA = 27;

    /* The page pointed to by 'pageid' is invalid and this Page should not be used. */
    private static final byte STATE_INVALID = 0;
    /*
      The Page is only used for reading.  In case pageImpl is non-null, it refers to
      the PageImpl that contains the last known value of this page, there may be a
      cloned PageImpl that contains a newer version of the page private to this
      Session.
    */
    private static final byte STATE_READER = 1;
    /*
      The page is in the 'private' state, pageImpl is the session private clone
      of the actual PageImpl that is in the page pool. (The case where pageImpl
      is a session private PageImpl that was just allocated is handled by using
      state STATE_ALLOCATED below).
    */
    private static final byte STATE_WRITER = 2;
    /*
      This page was just allocated and pageImpl references the newly created PageImpl.
    */
    private static final byte STATE_ALLOCATED = 3;

    /**
     * Values for the cached result of the last authority check; a cached WRITE also satisfies a
     * read check.
     */
    private static final byte AUTHORITY_NONE = 0;
    private static final byte AUTHORITY_READ  = 1;
    private static final byte AUTHORITY_WRITE = 2;

    /**
     * The shared pool page for a reader, null until the first read, or the session-private copy in
     * the writer and allocated states.
     */
    private PageImpl pageImpl;
    private final Session session;
    /**
     * Neighbour links in the page list this Page joins through addToPageList; reset to null
     * whenever the Page takes a private copy or is cleared.
     */
    private Page nextInPageList;
    private Page prevInPageList;
    private final long pageid;
    /**
     * Starts as STATE_READER. Comparisons with STATE_WRITER rely on the numeric order: below it
     * means READER or INVALID with no private copy, at or above it means WRITER or ALLOCATED.
     */
    private byte state;
    private byte authority;

    public Page(Session session, long pageid) {
        this.session = session;
        this.pageid = pageid;
        this.state = STATE_READER;
    }

    /**
     * Used for a page this session has just created; the impl must already be a writable private
     * page of the same session, and flushWritable later reports it as not updated.
     */
    public void setAllocated(PageImpl impl) {
        assert impl.isSessionPrivateWritable();
        assert impl.getSession() == this.session;
        this.state = STATE_ALLOCATED;
        this.pageImpl = impl;
    }

    @Override
    public String toString() {
        return super.toString() + " pageid = 0x" + Long.toHexString(this.pageid) +
            " state = " + state +
            " pageImpl = " + pageImpl +
            " session = " + session;
    }

    private BufferPool getBufferPool() {
        return this.session.getBufferPool();
    }

    public static long getNumber(final byte[] data) {
        return PageImpl.getPageId(data);
    }

    public long getNumber() {
        return this.pageid;
    }

    /**
     * Slow path of a read, taken only when no impl is cached: rejects an invalidated Page with
     * error 111, processes pending flushes, counts the read, then asks the session for the impl
     * under lockType and adds this Page to that impl's page list.
     */
    private PageImpl getDataReadOnlyImpl(int lockType) {
        this.session.checkJoined();
        this.session.checkInterrupt();

        if (this.state == STATE_INVALID) {
            throw new MinetraException(111,
                               getClass().getName() + "(" + this.pageid + ")");
        }
        assert this.state == STATE_READER;

        this.session.processFlushSet();
        this.session.incrementPagesRead();

        PageImpl impl = this.session.findReadOnlyPageImpl(this.pageid, lockType);
        this.pageImpl = impl;
        impl.addToPageList(this);
        return impl;
    }

    /**
     * When an impl is cached its bytes are returned with no checks, so lockType only matters on
     * first access; for a writer the cached impl is the private copy, so reads see the session's
     * own changes.
     */
    public byte[] getDataReadOnlyLocked(int lockType) {
        PageImpl impl = this.pageImpl;
        if (impl == null) {
            impl = getDataReadOnlyImpl(lockType);
        }
        return impl.getDataRef();
    }

    public byte[] getDataReadOnly() {
        return getDataReadOnlyLocked(0);
    }

    /**
     * If the Page is already a writer or allocated, the existing private copy is returned directly
     * and none of the steps below run.
     */
    byte[] getDataReadWrite(boolean setLastModified) {
        this.session.checkJoined();
        this.session.checkInterrupt();
        PageImpl impl = this.pageImpl;

        if (this.state < STATE_WRITER) {
            // checkUpdate runs before anything is fetched or changed, so a refused update leaves
            // the Page as it was.
            this.session.checkUpdate(this.pageid);
            if (impl == null) {
                if (this.state == STATE_INVALID)
                    throw new MinetraException(111,
                                       getClass().getName() + "(" + this.pageid + ")");
                // No cached impl: fetch the shared version with lock type 1; its header and
                // contents feed the private copy below.
                impl = this.session.findReadOnlyPageImpl(this.pageid, 1);

            } else {
                // Leave the shared impl's page list before replacing it; impl is still used below
                // as the source of the private copy.
                impl.removeFromPageList(this);
                this.pageImpl = null;
            }

            byte[] data = impl.getDataRef();
            int pagetype = getDatatype(data);
            long ownerId = getOwnerId(data);

            // For every datatype except 1, the session must be writable and the owner is locked
            // with lock type 1 before the copy is made.
            if (pagetype != 1) {
                this.session.checkWritable();
                this.session.lock(ownerId, 1);
            }

            // When another page owns this one, the owner is made writable first, passing false so
            // that call does not stamp a further owner, and the stamp goes into the owner's
            // private copy.
            if (setLastModified && ownerId != this.pageid) {
                Page ownerPage = this.session.getPage(ownerId);
                byte[] ownerData = ownerPage.getDataReadWrite(false);
                StoredObject.setLastModified(ownerData);
            }

            // The BufferPool builds the private copy from impl; the Page then leaves every page
            // list and becomes STATE_WRITER.
            this.session.processFlushSet();
            impl = getBufferPool().createSessionPrivatePage(this.pageid, impl, this);
            this.pageImpl = impl;
            this.nextInPageList = null;
            this.prevInPageList = null;
            this.state = STATE_WRITER;

            // A self-owned page is stamped only after its copy exists, so the timestamp lands in
            // the private bytes and not in the shared impl.
            if (setLastModified && ownerId == this.pageid) {
                data = impl.getDataRef();
                StoredObject.setLastModified(data);
            }
        }

        return impl.getDataRef();
    }

    public byte[] getDataReadWrite() {
        return getDataReadWrite(true);
    }

    public Session getSession() {
        return this.session;
    }

    public static long getOwnerId(final byte[] data) {
        return unpack7(data, OFFSET_OWNER);
    }

    public long getOwnerId() {
        return getOwnerId(getDataReadOnly());
    }

    public long getOwnerId(int lockType) {
        return getOwnerId(getDataReadOnlyLocked(lockType));
    }

    public static void setOwnerId(final byte[] data, long ownerId) {
        pack7(data, OFFSET_OWNER, ownerId);
    }

    /**
     * Goes through getDataReadWrite(true), so changing the owner also takes a private copy and
     * stamps the current owner's last-modified time before the new id is written.
     */
    void setOwnerId(long ownerId) {
        setOwnerId(getDataReadWrite(), ownerId);
    }

    public static int getDatatype(final byte[] data) {
        return unpack1(data, OFFSET_DATATYPE);
    }

    public int getDatatype() {
        return getDatatype(getDataReadOnly());
    }

    public static void setDatatype(final byte[] data, int pagetype) {
        pack1(data, OFFSET_DATATYPE, pagetype);
    }

    void setDatatype(int pagetype) {
        setDatatype(getDataReadWrite(), pagetype);
    }

    Page getNextInPageList() {
        return this.nextInPageList;
    }

    void setNextInPageList(Page page) {
        this.nextInPageList = page;
    }

    Page getPrevInPageList() {
        return this.prevInPageList;
    }

    void setPrevInPageList(Page page) {
        this.prevInPageList = page;
    }

    /**
     * impl must be the one this Page currently references; afterwards the Page is a reader with
     * nothing cached, so the next read fetches a fresh impl.
     */
    void clear(PageImpl impl) {
        assert this.pageImpl == impl : this.toString() + " " + impl;

        this.pageImpl = null;
        this.nextInPageList = null;
        this.prevInPageList = null;
        this.state = STATE_READER;
    }

    /**
     * updated is false for an allocated page and true for a copied one. Afterwards the Page is a
     * reader that still references the flushed impl.
     */
    void flushWritable() {
        assert this.state >= STATE_WRITER;
        boolean updated = (this.state == STATE_WRITER); // i.e. state is not STATE_ALLOCATED
        this.session.flushWritablePage(this.pageImpl, updated);
        this.state = STATE_READER;
    }

    public void flushIfWritable() {
        if (this.state < STATE_WRITER) return;
        flushWritable();
    }

    /**
     * Drops the private copy without flushing: it leaves the pool's ring and the Page is
     * invalidated, so later reads and writes throw error 111.
     */
    void discardIfWritable() {
        if (this.state < STATE_WRITER) return;
        getBufferPool().removeSessionPrivatePageFromRing(this.session, this.pageImpl);
        invalidate();
    }

    private void removePageImplReference() {
        PageImpl impl = this.pageImpl;
        if (impl != null) {
            impl.removeFromPageList(this);
            this.pageImpl = null;
        }
    }

    public void invalidate() {
        removePageImplReference();
        this.state = STATE_INVALID;
    }

    void release() {
        discardIfWritable();
    }

    /**
     * A cached impl is reused only while its LSN is older than localSession's oldest undo LSN;
     * otherwise, or with nothing cached, the version comes from localSession and is cached and
     * added to its page list. The state is not changed.
     */
    byte[] getIndexPageVersion(TransactionSession localSession) {
        PageImpl impl = this.pageImpl;
        if (impl != null) {
            if (impl.getLSN() < localSession.getOldestUndoLSN())
                return impl.getDataRef();
            removePageImplReference();
        }
        impl = localSession.getIndexPageVersion(this.pageid);
        this.pageImpl = impl;
        impl.addToPageList(this);
        return impl.getDataRef();
    }

    byte[] invalidateIndexPageVersion(TransactionSession localSession) {
        // Dropping the cached impl first forces a fetch from localSession, skipping the LSN test.
        removePageImplReference();
        return getIndexPageVersion(localSession);
    }

    public SegmentBase getSegment() {
        // RAM segment pages get a new RamSegment on each call.
        if (Session.isRamSegmentPage(this.pageid))
            return new RamSegment(this.session.getDatabaseInternal(), this.session);
        return this.session.getSegmentRef(this.pageid);
    }

    /**
     * A self-owned page is checked through StoredObject; any other page defers to its owner's
     * checkReadAuthority, which caches the result on the owner too. Failure throws error 102 and
     * leaves authority unchanged.
     */
    private void checkReadAuthorityInternal() {
        long ownerId = getOwnerId();
        if (ownerId == this.pageid) {
            if (!StoredObject.hasReadAuthority(this))
                throw new MinetraException(102);
        }
        else {
            Page ownerPage = this.session.getPage(ownerId);
            ownerPage.checkReadAuthority();
        }
        this.authority = AUTHORITY_READ;
    }

    public void checkReadAuthority() {
        // Runs the check only when nothing is cached, so an earlier read or write check is reused.
        if (this.authority == AUTHORITY_NONE)
            checkReadAuthorityInternal();
    }

    private void checkWriteAuthorityInternal() {
        long ownerId = getOwnerId();
        if (ownerId == this.pageid) {
            if (!StoredObject.hasWriteAuthority(this))
                throw new MinetraException(102);
        }
        else {
            Page ownerPage = this.session.getPage(ownerId);
            ownerPage.checkWriteAuthority();
        }
        this.authority = AUTHORITY_WRITE;
    }

    public void checkWriteAuthority() {
        // A cached READ is not enough here, so a page checked only for reading is checked again.
        if (this.authority != AUTHORITY_WRITE)
            checkWriteAuthorityInternal();
    }

    /**
     * packN writes the low N bytes of value big-endian from offset, and unpackN reads them back.
     * unpack1 to unpack3 return non-negative values; unpack4, unpack7 and unpack8 leave the first
     * byte unmasked, so it is sign-extended: seven 0xFF bytes unpack7 to -1.
     */
    public static void pack1(final byte[] data, int offset, int value) {
        data[offset] = (byte)value;
    }

    public static int unpack1(final byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static void pack2(final byte[] data, int offset, int value) {
        // big endian
        data[offset++] = (byte)(value >>> 8);
        data[offset]   = (byte)value;
    }

    public static int unpack2(final byte[] data, int offset) {
        return  ((data[offset++] & 0xFF) << 8) |
                 (data[offset]   & 0xFF);
    }

    public static void pack3(final byte[] data, int offset, int value) {
        // big endian
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>> 8);
        data[offset]   = (byte)value;
    }

    public static int unpack3(final byte[] data, int offset) {
        return  ((data[offset++] & 0xFF) << 16) |
                ((data[offset++] & 0xFF) <<  8) |
                 (data[offset]   & 0xFF);
    }

    public static void pack4(final byte[] data, int offset, int value) {
        // big endian
        data[offset++] = (byte)(value >>> 24);
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>>  8);
        data[offset]   = (byte)value;
    }

    public static int unpack4(final byte[] data, int offset) {
        return
                 (data[offset++]         << 24) |
                ((data[offset++] & 0xFF) << 16) |
                ((data[offset++] & 0xFF) <<  8) |
                 (data[offset]   & 0xFF);
    }

    /**
     * Only the low 56 bits are stored; 2^55 packs as 0x80 followed by six zero bytes and unpack7
     * reads it back as -2^55.
     */
    public static void pack7(final byte[] data, int offset, long value) {
        // big endian
        data[offset++] = (byte)(value >>> 48);
        data[offset++] = (byte)(value >>> 40);
        data[offset++] = (byte)(value >>> 32);
        data[offset++] = (byte)(value >>> 24);
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>> 8);
        data[offset]   = (byte)value;
    }

    public static long unpack7(final byte[] data, int offset) {
        return
                ((long)data[offset++]            << 48) |
                ((long)(data[offset++] & 0xFF)   << 40) |
                ((long)(data[offset++] & 0xFF)   << 32) |
                ((long)(data[offset++] & 0xFF)   << 24) |
                ((long)(data[offset++] & 0xFF)   << 16) |
                ((long)(data[offset++] & 0xFF)   <<  8) |
                 (long)(data[offset]   & 0xFF);
    }

    public static void pack8(final byte[] data, int offset, long value) {
        // big endian
        data[offset++] = (byte)(value >>> 56);
        data[offset++] = (byte)(value >>> 48);
        data[offset++] = (byte)(value >>> 40);
        data[offset++] = (byte)(value >>> 32);
        data[offset++] = (byte)(value >>> 24);
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>>  8);
        data[offset]   = (byte)value;
    }

    public static long unpack8(final byte[] data, int offset) {
        return
                ((long)data[offset++]            << 56) |
                ((long)(data[offset++] & 0xFF)   << 48) |
                ((long)(data[offset++] & 0xFF)   << 40) |
                ((long)(data[offset++] & 0xFF)   << 32) |
                ((long)(data[offset++] & 0xFF)   << 24) |
                ((long)(data[offset++] & 0xFF)   << 16) |
                ((long)(data[offset++] & 0xFF)   <<  8) |
                 (long)(data[offset]   & 0xFF);
    }

    /*
     Packed string encoding, by first byte:
          0x01-0x7F : one byte, char value plus one
          0x80-0xBF : two bytes, low 6 bits are the high byte of the char
          0xC0-0xFE : three bytes, the next two bytes hold the char
          0xFF      : end of string (separator in string lists)
    */

    public static String unpackString(final byte[] data, int offset, final int end) {
        // Decodes until end or a 0xFF byte. The buffer assumes one char per byte, the worst case.
        // Example: 0x42 0x80 0xC8 decodes to 'A' (0x42 minus one) then char 200 (low 6 bits of
        // 0x80 as high byte, 0xC8 as low byte).
        char[] buf = new char[end - offset];
        int i=0, j=offset;
        while (j < end) {
            int c1, c2, c3;
            c1 = data[j++];
            if (c1 >= 0) {
                buf[i++] = (char)(c1 - 1);
            }
            else if (c1 == -1)
                break;
            else {
                c2 = data[j++] & 0xFF;
                if (c1 < -64)
                    buf[i++] = (char)((c1 & 0x3F) << 8 | (c2));
                else {
                    c3 = data[j++] & 0xFF;
                    buf[i++] = (char)(c2 << 8 | c3);
                }
            }
        }
        return new String(buf, 0, i);
    }

    public static String unpackString(final byte[] data, int offset, final int end,
                                      int resultOffset, int resultLength) {
        // Skips resultOffset encoded chars, each one, two or three bytes by its lead byte,
        // returning null if end is reached first, then decodes at most resultLength chars. Unlike
        // the three-argument form it does not stop at 0xFF.
        int j = offset;
        // scan past resultOffset
        for (int i = 0; i < resultOffset; i++) {
            if (j >= end) return null;
            int c;
            c = data[j++];
            if (c < 0) {
                ++j;
                if (c >= -64)
                    ++j;
            }
        }

        // Each char takes at least one byte, so the remaining byte count bounds the result.
        char[] buf = new char[Math.min(end - j, resultLength)];
        int i = 0;
        while (i < resultLength && j < end) {
            int c1 = data[j++];
            int c2;
            if (c1 >= 0) {
                buf[i++] = (char)(c1 - 1);
            } else {
                c2 = data[j++] & 0xFF;
                if (c1 < -64)
                    buf[i++] = (char)((c1 & 0x3F) << 8 | (c2));
                else {
                    int c3 = data[j++] & 0xFF;
                    buf[i++] = (char)(c2 << 8 | c3);
                }
            }
        }
        return new String(buf, 0, i);
    }

    public static int unpackNullTerminatedString(final byte[] data, int offset,
                                                 final Collection<? super String> strings) {
        // Decodes up to a 0 byte, adds the string to strings and returns the offset just past that
        // 0, so consecutive strings can be read by chaining calls. No end bound is checked, so the
        // data must contain the terminator.
        int j = offset;
        StringBuilder buf = new StringBuilder();
        for (;;) {
            int c1, c2, c3;
            c1 = data[j++];
            if (c1 > 0)
                buf.append((char)(c1 - 1));
            else if (c1 == 0) {
                strings.add(buf.toString());
                return j;
            }
            else {
                c2 = data[j++] & 0xFF;
                if (c1 < -64)
                    buf.append((char)((c1 & 0x3F) << 8 | (c2)));
                else {
                    c3 = data[j++] & 0xFF;
                    buf.append((char)(c2 << 8 | c3));
                }
            }
        }
    }

    /**
     * Chars below 127 take one byte, below 16384 two, otherwise three; null counts as 0. Example:
     * "A", char 200 and char 20000 give 1 + 2 + 3 = 6.
     */
    public static int packedLength(final String str) {
        if (str == null) return 0;
        int len = str.length();
        int bytes = 0;
        int i;
        for (i = 0; i < len; ++i) {
            int c = str.charAt(i);
            if (c < 127)
                bytes += 1;
            else if (c < 16384)
                bytes += 2;
            else
                bytes += 3;
        }
        return bytes;
    }

    public static int packedLength(final char[] chars, int len) {
        int bytes = 0;
        int i;
        for (i = 0; i < len; ++i) {
            int c = chars[i];
            if (c < 127)
                bytes += 1;
            else if (c < 16384)
                bytes += 2;
            else
                bytes += 3;
        }
        return bytes;
    }

    public static int packedLength(final ByteBuffer data) {
        return (data == null) ? 0 : data.remaining();
    }

    /**
     * Returns the offset after the last byte written; null writes nothing and returns offset. A
     * one-byte char is stored plus one, so it never becomes 0 or 0xFF. Example: char 200 becomes
     * 0x80 0xC8, and char 20000 (0x4E20) becomes 0xC0 0x4E 0x20.
     */
    public static int packString(byte[] data, int offset, final String str) {
        if (str == null)
            return offset;

        int j = offset;
        int len = str.length();
        int i;
        for (i = 0; i < len; ++i) {
            int c = str.charAt(i);
            if (c < 127)
                data[j++] = (byte)(c + 1);
            else if (c < 16384) {
                data[j++] = (byte)((c >>> 8) | 0x80);
                data[j++] = (byte)c;
            }
            else {
                data[j++] = (byte)0xC0;
                data[j++] = (byte)(c >>> 8);
                data[j++] = (byte)c;
            }
        }
        return j;
    }

    /**
     * Returns nothing, so callers find the end with the matching packedLength(char[], int).
     */
    public static void packString(byte[] data, int offset, final char[] chars, int len) {
        int j = offset;
        int i;
        for (i = 0; i < len; ++i) {
            int c = chars[i];
            if (c < 127)
                data[j++] = (byte)(c + 1);
            else if (c < 16384) {
                data[j++] = (byte)((c >>> 8) | 0x80);
                data[j++] = (byte)c;
            }
            else {
                data[j++] = (byte)0xC0;
                data[j++] = (byte)(c >>> 8);
                data[j++] = (byte)c;
            }
        }
    }

    /**
     * Copies every remaining byte of blob to data at offset and moves blob's position to its
     * limit; null writes nothing.
     */
    public static void packBlob(final byte[] data, int offset, final ByteBuffer blob) {
        if (blob == null)
            return;
        blob.get(data, offset, blob.remaining());
    }

    // helpers for storing lists of Strings, separated by 0xFF bytes.

    public static int packedStringListLength(final String[] list) {
        // One 0xFF separator between each pair of entries plus each entry's packed length; a null
        // entry adds no bytes. Example: {"a","bc"} needs 1 + 1 + 2 = 4 bytes.
        int len = list.length - 1;
        for (String s : list)
            len += packedLength(s);
        return len;
    }

    /**
     * No separator before the first entry or after the last; data must be sized with
     * packedStringListLength.
     */
    public static void packStringList(byte[] data, int offset, final String[] list) {
        boolean first = true;
        int j = offset;
        for (String s : list) {
            if (first)
                first = false;
            else
                data[j++] = (byte)0xFF;
            j = packString(data, j, s);
        }
    }

    public static String unpackStringListPart(final byte[] data, int offset, int end, int part) {
        // Skips part entries by finding 0xFF lead bytes, stepping over the extra bytes of two- and
        // three-byte chars so a 0xFF inside them is not taken as a separator; returns null if end
        // comes first. Example: part 1 of {"a","bc"} skips 0x62 0xFF and decodes "bc" up to end or
        // the next 0xFF.
        int j = offset;
        int i=0;
        while (i<part) {
            for (;;) {
                if (j >= end)
                    return null;
                byte b = data[j++];
                if (b >= 0)
                    continue;
                if (b == (byte)0xFF) break;
                // two or three bytes
                if (b < -64)
                    ++j;
                else
                    j += 2;
            }
            ++i;
        }
        return unpackString(data, j, end);
    }

    public static boolean isDomLibraryPage(final byte[] data) {
        boolean result = false;
        // True only when the datatype byte is 3 and StoredObject reports owner type 2 for the same
        // bytes.
        if (getDatatype(data) == 3) {
            if (StoredObject.getOwnerType(data) == 2) {
                result = true;
            }
        }
        return result;
    }

    public void setLoggingOption(Session.LoggingOptions option) {
        // A read or write must already have set pageImpl, since nothing fetches one here.
        this.pageImpl.setLoggingOption( option );
    }
}
