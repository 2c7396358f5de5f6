package com.minetra.kernel;

import com.minetra.core.index.BaseIndexIterator;
import com.minetra.core.index.IndexIterator2;

/**
 * Iterator over value matches.
 */
final class ConcurrentValueIterator extends BaseIndexIterator {
    /** <b>BTreeIndex<b> B+-tree index */
    private final BTreeIndex index;

    /** <b>byte[]</b> search key */
    final byte[] key;

    /** <b>int</b> kind of locking to perform */
    private final int lockType;

    /** <b>byte[]</b> next value to return */
    byte[] nextValue;

    /** LSN of the leaf page. */
    long pageLsn;

    /** The leaf page id. */
    long pageId;

    /** The key number on the leaf page. */
    int keyNum;

    /** The offset on the page of the next value. */
    int pageOffset;

    /** current value */
    byte[] currentValue2;

    /**
     * Create a new value iterator.
     * @param index <b>BTreeIndex</b> B+-tree index
     * @param key <b>byte[]</b> search key
     * @param lockType kind of locking to perform
     * @param pageLSN <b>long</b> LSN of the page
     * @param pageid <b>long</b> page id
     * @param keynum <b>int</b> key (at time of creation)
     * @param pageoffset the offset on the page of the next value
     * @param indexOptions index options
     */
    ConcurrentValueIterator(BTreeIndex index, byte[] key, int lockType, long pageLSN, long pageid, int keynum,
            int pageoffset, int indexOptions) {
        super(indexOptions);
        this.index = index;
        this.key = key;
        this.lockType = lockType;

        // Key cursor
        this.pageLsn = pageLSN;
        this.pageId = pageid;
        this.keyNum = keynum;

        // Value cursor
        this.pageOffset = pageoffset;
    }

    /**
     * Advance to next value
     *
     * @see com.minetra.core.index.BaseIndexIterator#advance()
     */
    @Override
    public boolean advance() {
        // hasNext may refetch from the index, which also clears currentValue2.
        if (!hasNext()) {
            return false;
        }

        currentValue2 = nextValue;
        nextValue = null;
        // The base iterator is positioned over the whole value array.
        setPosition(currentValue2, 0, currentValue2.length);
        return true;
    }

    /**
     * Create a lightweight copy of this iterator.
     *
     * @see com.minetra.core.index.BaseIndexIterator#createValueIterator()
     */
    @Override
    protected IndexIterator2 createValueIterator() {
        // The copy shares the index, the key array and the page cursor fields at this moment. At
        // least one of nextValue and currentValue2 must be non-null, or value.length below throws
        // NullPointerException.
        ConcurrentValueIterator copy = new ConcurrentValueIterator(
                    this.index, this.key, this.lockType,
                    this.pageLsn, this.pageId, this.keyNum, this.pageOffset, this.options);
        copy.nextValue = this.nextValue;

        byte[] value = this.nextValue != null ? this.nextValue : this.currentValue2;
        copy.setPosition(value, 0, value.length);
        copy.currentValue2 = this.currentValue2;

        return copy;
    }

    /**
     * Are there more elements?
     * @return <b>boolean</b> true if there is a next item; otherwise false
     */
    private boolean hasNext() {
        if (nextValue != null) {
            return true;
        }

        // The index fills nextValue from the saved page cursor fields; it stays null when no value
        // remains.
        index.refetchValue(this, lockType);
        // currentValue2 is cleared on every refetch, whether or not a next value was found.
        currentValue2 = null;

        if (nextValue != null) {
            return true;
        }

        return false;
    }


}
