/*
 * Walks the keys of one index, identified by its root page, in ascending or descending order,
 * stopping at an optional end key. hasNext asks the session for the index and calls its nextKey,
 * which fills nextKey and the page position fields; checkEndKey drops a key past the bound.
 * advance moves the key into lastKey, and getValues looks up that key's values. The last or next
 * key and the page position can be written and read back, so a scan can be resumed.
 */
package com.minetra.kernel;

import com.minetra.core.index.IndexIterator;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.ValueIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Iterates over the keys of a concurrent index up to an optional end key.
 */
public final class ConcurrentKeyIterator implements IndexIterator {

    long getRootPage() { return rootPage; }

    private final long rootPage;
    private final byte[] endKey;
    private final int limit;
    final boolean descending;
    byte[] nextKey;
    long nextLsn;
    long nextPageId;
    int nextKeyNum;
    byte[] lastKey;
    private final boolean lockData;
    final com.minetra.util.ComparableRange<Date> dateRange;
    private final Session session;

    /**
     * For ascending inclusive scans limit is 0, so keys are kept while compareKeys(endKey,
     * nextKey) >= 0. Ascending exclusive gives 1. Descending exclusive gives 0 and descending
     * inclusive gives 1, and these are tested with < instead. In the two cases that give 0,
     * setting endPrefix lowers the threshold to -1.
     */
    ConcurrentKeyIterator(final Session session, final long rootPage, final byte[] endKey, final boolean endPrefix, final boolean endExclusive, final boolean descending, final boolean lockData, final com.minetra.util.ComparableRange<Date> dateRange) {
        // threshold for comparing the end key with the next key, see checkEndKey()
        this.limit = endExclusive == descending ? (endPrefix ? -1 : 0) : 1;
        this.session = session;
        this.rootPage = rootPage;
        this.endKey = endKey;
        this.descending = descending;
        this.lockData = lockData;
        this.dateRange = dateRange;
    }

    void fetchNextPage() {
        final AbstractIndex index = session.getConcurrentIndex(rootPage, lockData);
        index.nextKey(this);
    }

    /**
     * With no end key every key is in range. Worked example for ascending (descending false),
     * limit 0: cmp 0 gives 0 < 0 false, which equals descending, so the key is kept. A negative
     * cmp gives true, which differs, so nextKey is cleared and false is returned.
     */
    boolean checkEndKey() {
        if (endKey == null) {
            return true;
        }

        final int cmp = BTreeIndex.compareKeys(endKey, nextKey);
        if(cmp < limit == descending) {
            return true;
        } else {
            this.nextKey = null;
            return false;
        }
    }

    /*
    ============================================================
    Iterator methods
    ============================================================
     */

    @Override
    public boolean hasNext() {
        // A null nextKey means no key is buffered, so the index is asked for one. hasNext
        // therefore has side effects, and calls made after the end keep asking the index again.
        if (nextKey == null) {
            fetchNextPage();
            if (nextKey == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * lastKey keeps the consumed key for getValues. Clearing nextKey makes the next hasNext fetch
     * again.
     */
    public byte[] advance() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.lastKey = this.nextKey;
        this.nextKey = null;
        return lastKey;
    }

    @Override
    public ValueIterator getValues() {
        return getValues(0);
    }

    @Override
    public ValueIterator getValues(final int lockType) {
        // Values belong to the last key handed out, so advance or next must be called first.
        if (lastKey == null) {
            throw new IllegalStateException("You must call next() before calling getValues()");
        }
        final AbstractIndex index = session.getConcurrentIndex(rootPage, lockData);
        return index.searchValues(lastKey, lockType, dateRange);
    }

    public IndexIterator2 getIndexValues(final int lockType) {
        // Relies on the index's searchValues returning an IndexIterator2; any other ValueIterator
        // makes this cast throw ClassCastException.
        return (IndexIterator2) getValues(lockType);
    }

    /*
    ============================================================
    Persistence
    ============================================================
     */

    private void readLastKeyState(final DataInput input) throws IOException {
        final int len = input.readInt();
        if (len == -1) {
            lastKey = null;
        } else {
            lastKey = new byte[len];
            input.readFully(lastKey);
        }
        nextLsn = input.readLong();
        nextPageId = input.readLong();
        nextKeyNum = input.readInt();
    }

    /**
     * Reads the layout written by writeLastKeyState: root page, direction, then the last-key
     * state. The restored iterator has no end key and locks data, so checkEndKey accepts every key
     * afterwards.
     */
    static ConcurrentKeyIterator readIterator(final Session session, final DataInput input) throws IOException {
        final long rootpage = input.readLong();
        final boolean descending = input.readBoolean();
        final ConcurrentKeyIterator iterator = new ConcurrentKeyIterator(session, rootpage, null, false, false, descending, true, null);
        iterator.readLastKeyState(input);
        return iterator;
    }

    void writeLastKeyState(final DataOutput output) throws IOException {
        output.writeLong(rootPage);
        output.writeBoolean(descending);
        if (lastKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(lastKey.length);
            output.write(lastKey);
        }
        output.writeLong(nextLsn);
        output.writeLong(nextPageId);
        output.writeInt(nextKeyNum);
    }

    void readNextKeyState(final DataInput input) throws IOException {
        final int len = input.readInt();
        if (len == -1) {
            nextKey = null;
        } else {
            nextKey = new byte[len];
            input.readFully(nextKey);
            // A restored key beyond the end bound is dropped here, so hasNext fetches anew instead
            // of returning it.
            checkEndKey();
        }
        nextLsn = input.readLong();
        nextPageId = input.readLong();
        nextKeyNum = input.readInt();
    }

    void writeNextKeyState(final DataOutput output) throws IOException {
        if (nextKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(nextKey.length);
            output.write(nextKey);
        }
        output.writeLong(nextLsn);
        output.writeLong(nextPageId);
        output.writeInt(nextKeyNum);
    }

    @Override
    public String toString() {
        return "ConcurrentIndexRefKeyIterator: descending=" + descending;
    }

    @Override
    public Object next() {
        return advance();
    }
}
