/*
 * Returns index values batch by batch from the server. When the current batch is used up, it asks
 * the session for the next batch under this iterator's id. A null reply ends the iteration for
 * good. Text lengths, if present, line up with the values by position.
 */
package com.minetra.kernel;

import com.minetra.core.index.IndexResults;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.NoSuchElementException;

final class RemoteValueIterator implements IndexResults {
    private final RemoteSession session;

    private final SegmentBase segment;

    private final int id;

    private long[] values;

    private int index;

    /**
     * A null array at construction means lengths are never requested, since each refill asks for
     * them only when this array is non-null.
     */
    private int[] textLengths;

    private int currentIndex = -1;

    RemoteValueIterator(RemoteSession session, SegmentBase segment, int id, long[] values, int[] textlength) {
        this.textLengths = textlength;
        this.session = session;
        this.segment = segment;
        this.id = id;
        this.values = values;
    }

    @Override
    public boolean hasNextValue() {
        if (values == null) {
            return false;
        } else if (index < values.length) {
            return true;
        } else {
            // Current batch is exhausted; fetch the next one from the server.
            Pair<long[], int[]> pair = session.getNextValueInOidIterator(segment, id, textLengths != null);
            if (pair != null) {
                values = pair.first;
                textLengths = pair.second;
            } else {
                values = null;
                textLengths = null;
            }

            index = 0;
            // Resetting to -1 means getTextLength is valid only after nextValue has returned a
            // value from the new batch.
            currentIndex = -1;

            if (values != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public long nextValue() {
        if (!hasNextValue()) {
            throw new NoSuchElementException();
        } else {
            // Remembering the position lets getTextLength report the length for exactly the value
            // just returned.
            currentIndex = index;
            return values[index++];
        }
    }

    @Override
    public int getTextLength() {
        if (textLengths == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called");
        } else {
            return textLengths[currentIndex];
        }
    }
}
