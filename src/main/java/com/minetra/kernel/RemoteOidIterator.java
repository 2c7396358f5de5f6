/*
 * Iterates over oids that a RemoteSession delivers in batches, optionally with a parallel array of
 * text lengths. When a batch runs out, hasNextValue fetches the next one and asks for lengths only
 * if the current batch had them. A null reply from the session ends iteration for good.
 */
package com.minetra.kernel;

import com.minetra.core.index.OidWithLengthIterator;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.NoSuchElementException;

final class RemoteOidIterator implements OidWithLengthIterator {
    private final RemoteSession session;
    private final SegmentBase segment;
    private final int id;
    private long[] values;
    private int index;
    private int[] textlength;
    /**
     * Position of the value last returned, used by getTextLength; it is -1 before the first
     * nextValue of each batch.
     */
    private int textlenghtIndex = -1;

    RemoteOidIterator(RemoteSession session, SegmentBase segment, int id, long[] values, int[] textlength) {
        this.textlength = textlength;
        this.session = session;
        this.segment = segment;
        this.id = id;
        this.values = values;
    }

    public boolean hasNextValue() {
        if (values == null) {
            return false;
        }
        if (index < values.length) {
            return true;
        }
        // Requests lengths only when the current batch carried them; a null reply ends iteration.
        Pair<long[], int[]> pair = session.getNextValueInOidIterator(segment, id, textlength != null);
        if (pair != null) {
            values = pair.first;
            textlength = pair.second;
        } else {
            values = null;
            textlength = null;
        }
        // Reset on both refill and end of iteration, so a new batch is read from its start.
        index = 0;
        textlenghtIndex = -1;
        if (values != null) {
            return true;
        }
        return false;
    }


    public long nextValue() {
        if (!hasNextValue()) {
            throw new NoSuchElementException();
        }
        textlenghtIndex = index;
        return values[index++];
    }

    public int getTextLength() {
        if (textlength == null) {
            // Throws when the iterator was created or refilled without text lengths.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called");
        }
        return textlength[textlenghtIndex];
    }
}
