/*
 * Hands out, one at a time, the values stored under a single index key, asking
 * LocalConcurrentIndexRef for each value only when none is buffered. The index writes a fetched
 * value into nextValue. findNextValueAndPosition moves it into lastValue and publishes it through
 * setNextValueAndPosition. getCopy clones the key, lock type and position fields so a copy can go
 * on from the same point.
 */
package com.minetra.kernel;

import com.minetra.core.index.AbstractIndexValueIterator;
import com.minetra.core.index.IndexValueIterator;

final class ConcurrentIndexRefNodeIterator extends AbstractIndexValueIterator {

    private final LocalConcurrentIndexRef index;

    final byte[] key;
    private final int lockType;

    /**
     * nextValue is a value fetched but not yet handed out; lastValue is the value most recently
     * handed out.
     */
    byte[] nextValue;
    byte[] lastValue;
    long pageLSN;
    long pageid;
    int keynum;
    int pageoffset;

    ConcurrentIndexRefNodeIterator(LocalConcurrentIndexRef index, byte[] key, int lockType, long pageLSN, long pageid,
            int keynum, int pageoffset, int indexOptions) {
        super(indexOptions);

        this.index = index;
        this.key = key;
        this.lockType = lockType;
        this.pageLSN = pageLSN;
        this.pageid = pageid;
        this.keynum = keynum;
        this.pageoffset = pageoffset;
    }

    public boolean findNextValueAndPosition() {
        if (hasNext()) {
            lastValue = nextValue;
            // Clearing nextValue makes the following hasNext call ask the index again instead of
            // returning the same value twice.
            nextValue = null;
            setNextValueAndPosition(lastValue, 0, lastValue.length);
            return true;
        } else {
            return false;
        }
    }

    protected IndexValueIterator getCopy() {
        ConcurrentIndexRefNodeIterator copy;
        copy = new ConcurrentIndexRefNodeIterator(index, key, lockType, pageLSN, pageid, keynum, pageoffset,
                indexOptions);
        // copy the currently read state of this iter into the new one
        copy.nextValue = nextValue;
        // A copy is positioned on the buffered value if there is one, otherwise on the value this
        // iterator last returned.
        byte[] value = nextValue != null ? nextValue : lastValue;
        copy.setNextValueAndPosition(value, 0, value.length);
        copy.lastValue = lastValue;
        return copy;
    }

    private boolean hasNext() {
        // nextValue is also initially null, so this test also picks up the fact
        // that no value has been fetched yet
        if (nextValue != null) {
            return true;
        } else {
            // the index fills in nextValue when there is a further value
            index.nextValue(this, lockType);
            // lastValue is cleared after every fetch, so once the index supplies nothing more,
            // both fields are null.
            lastValue = null;
            if (nextValue != null) {
                return true;
            } else {
                return false;
            }
        }
    }
}
