/*
 * Iterates keys of a concurrent index up to an optional end bound, asking the index behind
 * rootpage for each following key. Each key waits in nextKey until next() hands it over as
 * lastKey. The index reads and updates the cursor state pageLSN, pageid and pagekeynum through
 * nextKey(this). The request and reply methods serialize that same state, so a step can be carried
 * to another session and its result sent back; the end bound is applied only locally.
 */
package com.minetra.kernel;

import com.minetra.core.index.IndexKeyIterator;
import com.minetra.core.index.IndexValueIterator;
import com.minetra.core.index.OidIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

public final class ConcurrentIndexRefKeyIterator implements IndexKeyIterator {

    private static final int KEY_READ_CHUNK = 8192;

    private final Session session;
    private final long rootpage;
    private final byte[] end;
    private final int limit;
    final boolean descending;
    byte[] nextKey;
    long pageLSN;
    long pageid;
    int pagekeynum;
    byte[] lastKey;
    private final boolean lockData;

    long getRootPage() {
        return rootpage;
    }

    ConcurrentIndexRefKeyIterator(Session session, long rootpage, byte[] end, boolean endPrefix, boolean endExclusive, boolean descending, boolean lockData) {
        this.session = session;
        this.rootpage = rootpage;
        this.end = end;
        // Threshold for cmp = compareKeys(end, nextKey): ascending inclusive gives 0 (in range
        // when cmp >= 0), ascending exclusive 1 (cmp >= 1), descending inclusive 1 (cmp < 1),
        // descending exclusive 0 (cmp < 0); an end prefix turns the 0 cases into -1.
        this.limit = (endExclusive == descending) ? (endPrefix ? -1 : 0) : 1;
        this.descending = descending;
        this.lockData = lockData;
    }

    void nextKey() {
        session.getConcurrentIndex(rootpage, lockData).nextKey(this);
    }

    boolean nextKeyIsWithinRange() {
        if (end == null) {
            return true;
        }
        int cmp = LocalConcurrentIndexRef.compareKeys(end, nextKey);
        // Out of range clears nextKey and reports false.
        if ((cmp < limit) == descending) {
            return true;
        }
        nextKey = null;
        return false;
    }

    public boolean hasNext() {
        if (nextKey != null) {
            return true;
        }
        // Relies on the index to set nextKey, or leave it null when no key follows.
        nextKey();
        if (nextKey != null) {
            return true;
        }
        return false;
    }

    public byte[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        lastKey = nextKey;
        nextKey = null;
        return lastKey;
    }

    public OidIterator getValues() {
        return getValues(0);
    }

    OidIterator getValues(int lockType) {
        // Values are looked up for the key last returned by next(), never for the cached nextKey.
        if (lastKey == null) {
            throw new IllegalStateException("You must call next() before calling getValues()");
        }
        return session.getConcurrentIndex(rootpage, lockData).lookup(lastKey, lockType);
    }

    public IndexValueIterator getFullTextValues() {
        // Casts the lookup result, so the index must return an iterator that also implements
        // IndexValueIterator.
        return (IndexValueIterator) getValues();
    }

    private static byte[] readKey(DataInput input, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid key length: " + len);
        }
        // Allocates at most 8192 bytes up front and doubles up to len while reading, e.g. len
        // 20000 reads into 8192, then 16384, then 20000 bytes, so a wrong length fails on read
        // without one huge allocation.
        byte[] key = new byte[Math.min(len, KEY_READ_CHUNK)];
        input.readFully(key);
        while (key.length < len) {
            int filled = key.length;
            key = Arrays.copyOf(key, (int) Math.min(len, 2L * filled));
            input.readFully(key, filled, key.length - filled);
        }
        return key;
    }

    private void readRequest(DataInput input) throws IOException {
        int len = input.readInt();
        if (len == -1) {
            lastKey = null;
        } else {
            lastKey = readKey(input, len);
        }
        pageLSN = input.readLong();
        pageid = input.readLong();
        pagekeynum = input.readInt();
    }

    static ConcurrentIndexRefKeyIterator readRequest(Session session, DataInput input) throws IOException {
        long rootpage = input.readLong();
        boolean descending = input.readBoolean();
        // An iterator rebuilt from a request has no end bound and locks data; the range check
        // stays with the sender, which applies it in readReply.
        ConcurrentIndexRefKeyIterator iterator = new ConcurrentIndexRefKeyIterator(session, rootpage, null, false, false, descending, true);
        iterator.readRequest(input);
        return iterator;
    }

    void writeRequest(DataOutput output) throws IOException {
        // Field order must match readRequest exactly: rootpage, descending, key length or -1 for
        // null, key bytes, pageLSN, pageid, pagekeynum.
        output.writeLong(rootpage);
        output.writeBoolean(descending);
        if (lastKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(lastKey.length);
            output.write(lastKey);
        }
        output.writeLong(pageLSN);
        output.writeLong(pageid);
        output.writeInt(pagekeynum);
    }

    void readReply(DataInput input) throws IOException {
        int len = input.readInt();
        if (len == -1) {
            nextKey = null;
        } else {
            nextKey = readKey(input, len);
            // The return value is ignored; a key past the end bound is cleared here so it is never
            // returned.
            nextKeyIsWithinRange();
        }
        pageLSN = input.readLong();
        pageid = input.readLong();
        pagekeynum = input.readInt();
    }

    void writeReply(DataOutput output) throws IOException {
        if (nextKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(nextKey.length);
            output.write(nextKey);
        }
        output.writeLong(pageLSN);
        output.writeLong(pageid);
        output.writeInt(pagekeynum);
    }

    @Override
    public String toString() {
        return "ConcurrentIndexRefKeyIterator: descending=" + descending;
    }
}
