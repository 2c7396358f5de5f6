/*
 * Iterates the values stored under one key of a BTreeIndex. It keeps a one-value look-ahead in
 * nextValue and the page position in pageLsn, pageId, keyNum and pageOffset. hasNext calls the
 * index's loadNextValue with this iterator to obtain the next value. advance then makes that value
 * current and hands its bytes to readKey.
 */
package com.minetra.kernel;

import com.minetra.core.index.AbstractIndexValueIterator;
import com.minetra.core.index.IndexIterator2;

import java.util.Date;

final class ConcurrentValueIterator extends AbstractIndexValueIterator {
    private final BTreeIndex index;
    final byte[] key;
    private final int lockType;
    byte[] nextValue;
    long pageLsn;
    long pageId;
    int keyNum;
    int pageOffset;
    byte[] currentValue2;

    ConcurrentValueIterator(final BTreeIndex index, final byte[] key, final int lockType, final long pageLsn, final long pageId, final int keyNum, final int pageOffset, final int indexOptions, final com.minetra.util.ComparableRange<Date> dateRange) {
        super(indexOptions, dateRange);
        this.index = index;
        this.key = key;
        this.lockType = lockType;
        this.pageLsn = pageLsn;
        this.pageId = pageId;
        this.keyNum = keyNum;
        this.pageOffset = pageOffset;
    }

    /*
    ============================================================
    Iterator implementation
    ============================================================
     */

    @Override
    public boolean advance() {
        if (!hasNext()) {
            return false;
        } else {
            currentValue2 = nextValue;
            nextValue = null;
            readKey(currentValue2, 0, currentValue2.length);
            return true;
        }
    }

    /*
    ============================================================
    Cloning support
    ============================================================
     */

    @Override
    protected IndexIterator2 createValueIterator() {
        // The copy starts at the same page position and buffered value. It is fed the buffered
        // value if there is one, otherwise the current one, so its decoded state matches the
        // iterator it was made from.
        final ConcurrentValueIterator copy = new ConcurrentValueIterator(index, key, lockType, pageLsn, pageId, keyNum, pageOffset, options, dateRange);
        copy.nextValue = nextValue;
        final byte[] value = nextValue != null ? nextValue : currentValue2;
        copy.readKey(value, 0, value.length);
        copy.currentValue2 = currentValue2;
        return copy;
    }

    /*
    ============================================================
    Implementation
    ============================================================
     */

    private boolean hasNext() {
        if (nextValue != null) {
            return true;
        }
        index.loadNextValue(this, lockType);
        // currentValue2 is cleared after every load, so once the values run out it stays null.
        currentValue2 = null;
        if (nextValue != null) {
            return true;
        }
        return false;
    }
}
