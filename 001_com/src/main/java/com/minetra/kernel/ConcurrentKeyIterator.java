package com.minetra.kernel;

import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.IndexIterator;
import com.minetra.core.index.IndexIterator2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Iterator over key values in a B+-tree index.
 *
 * Kept in retrieved page info:
 * current key, pageLsn, pageId, and keyNum.
 */
public final class ConcurrentKeyIterator implements IndexIterator {

    /** Current session */
    private final Session session;

    /** First page to start with */
    private final long rootPage;

    /** Final key */
    private final byte[] endKey;

    /** <b>int</b> comparison threshold for the end key */
    private final int limit;

    /** <b>boolean</b> ordering of values in descending order; otherwise false (ascending) */
    final boolean descending;

    /** Next key to return */
    byte[] nextKey;

    /** LSN of the leaf page which the next() key was read from. */
    long pageLsn;

    /** Leaf page id that nextKey comes from. */
    long pageId;

    /** Index into leaf page key array. */
    int keyNum;

    /** current key */
    byte[] currentKey;

    /** <b>boolean</b> true if locking of data pages is required; otherwise false */
    private final boolean lockData;

    /**
     * Identifies the index; fetchNextKey and getValuesLocked look the index up again by this page
     * each time.
     */
    long getRootPage() {
        return rootPage;
    }

    /**
     * Create a key enumeration.
     * @param session <b>Session</b> the session
     * @param rootpage <b>long</b> first page to begin reading
     * @param end <b>byte[]</b> end key
     * @param endPrefix <b>boolean</b> if the end-key is a prefix
     * @param endExclusive <b>boolean</b> whether the end key itself is excluded
     * @param descending <b>boolean</b> whether the enumeration is descending
     * @param lockData <b>boolean</b> whether data pages must be locked
     */
    ConcurrentKeyIterator(Session session, long rootpage, byte[] end, boolean endPrefix, boolean endExclusive,
            boolean descending, boolean lockData) {
        this.session = session;
        this.rootPage = rootpage;
        // A null endKey means no end bound, so checkEndKey accepts every key. The next line sets
        // limit, and a key is in range when (compareKeys(endKey, key) < limit) equals descending.
        // Ascending inclusive non-prefix gives limit 0, needing a result >= 0. Ascending exclusive
        // gives 1, needing >= 1. Descending exclusive non-prefix gives 0, needing < 0. Descending
        // inclusive gives 1, needing < 1.
        this.endKey = end;
        // threshold for comparing the end key with the next key
        this.limit = endExclusive == descending ? (endPrefix ? -1 : 0) : 1;
        this.descending = descending;
        this.lockData = lockData;
    }

    /**
     * Fetch the next key in this iterator.
     */
    void fetchNextKey() {
        // The index fills nextKey, pageLsn, pageId and keyNum on this iterator; nextKey stays null
        // when no key remains.
        session.getConcurrentIndex(rootPage, lockData).releaseIterator(this);
    }

    /**
     * Check the next key against the end key; clears the next key when it lies past the end.
     * @return true if the next key is within range; otherwise false
     */
    boolean checkEndKey() {
        if (endKey == null) {
            return true;
        }

        int cmp = BTreeIndex.compareKeys(endKey, nextKey);
        // An out-of-range key is cleared so hasNext reports the end.
        if (cmp < limit == descending) {
            return true;
        } else {
            // past the end key: iteration stops
            nextKey = null;
            return false;
        }
    }

    /**
     * Are there any more keys?
     * @return <b>boolean</b> whether there is a next key or not
     *
     * @see com.minetra.core.index.IndexIterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        // A key already fetched is kept, so repeated hasNext calls do not advance.
        if (nextKey != null) {
            return true;
        }

        fetchNextKey();
        if (nextKey != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the next key.
     * @return <b>byte[]</b> next index key
     *
     * @see com.minetra.core.index.IndexIterator#next()
     */
    @Override
    public byte[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // nextKey is cleared so the next hasNext fetches again. currentKey is kept for currentNode
        // and for saveCurrentState.
        currentKey = nextKey;
        nextKey = null;
        return currentKey;
    }

    /**
     * @see com.minetra.core.index.IndexIterator#currentNode()
     */
    @Override
    public IndexCursor2 currentNode() {
        // Values of the current key are looked up with lock type 0.
        return getValuesLocked(0);
    }

    /**
     * Get the set of values with the same key as the last one returned by next().
     * @param lockType <b>int</b> type of locking to perform
     * @return <b>IndexCursor2<b> an iterator over the values
     */
    IndexCursor2 getValuesLocked(int lockType) {
        // currentKey is null before the first next() and after restoring a state saved without a
        // current key.
        if (currentKey == null) {
            throw new IllegalStateException("You must call next() before calling getValues()");
        }
        return session.getConcurrentIndex(rootPage, lockData).lookupValues(currentKey, lockType);
    }

    /**
     * Get the values returned.
     * @return an iterator over the values
     */
    public IndexIterator2 getValueIterator() {
        // The result of lookupValues must be an IndexIterator2, or this cast throws.
        return (IndexIterator2) currentNode();
    }

    /**
     * Reads the layout written by saveCurrentState after rootPage and descending: key length (-1
     * for none), key bytes, pageLsn, pageId, keyNum.
     */
    private void readCurrentState(DataInput input) throws IOException {
        int len = input.readInt();
        if (len == -1) {
            currentKey = null;
        } else {
            currentKey = new byte[len];
            input.readFully(currentKey);
        }

        pageLsn = input.readLong();
        pageId = input.readLong();
        keyNum = input.readInt();
    }

    static ConcurrentKeyIterator restore(Session session, DataInput input) throws IOException {
        long rootpage = input.readLong();
        boolean descending = input.readBoolean();
        // A restored iterator has no end key and always locks data pages, whatever the saved
        // iterator used.
        ConcurrentKeyIterator iterator = new ConcurrentKeyIterator(session, rootpage, null, false, false, descending, true);
        iterator.readCurrentState(input);
        return iterator;
    }

    /**
     * Field order must match restore and readCurrentState exactly.
     */
    void saveCurrentState(DataOutput output) throws IOException {
        output.writeLong(rootPage);
        output.writeBoolean(descending);

        if (currentKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(currentKey.length);
            output.write(currentKey);
        }

        output.writeLong(pageLsn);
        output.writeLong(pageId);
        output.writeInt(keyNum);
    }

    void readNextState(DataInput input) throws IOException {
        int len = input.readInt();
        if (len == -1) {
            nextKey = null;
        } else {
            nextKey = new byte[len];
            input.readFully(nextKey);
            // The restored next key is checked against the end key and is cleared when it lies
            // past it.
            checkEndKey();
        }

        pageLsn = input.readLong();
        pageId = input.readLong();
        keyNum = input.readInt();
    }

    /**
     * Same layout as readNextState: key length (-1 for none), key bytes, pageLsn, pageId, keyNum.
     */
    void saveNextState(DataOutput output) throws IOException {
        if (nextKey == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(nextKey.length);
            output.write(nextKey);
        }

        output.writeLong(pageLsn);
        output.writeLong(pageId);
        output.writeInt(keyNum);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ConcurrentIndexRefKeyIterator: descending=");
        sb.append(descending);

        return sb.toString();
    }
}
