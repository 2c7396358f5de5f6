/*
 * Iterates object ids from a remote iterator in blocks, optionally with a text length for each id.
 * The first block comes from the constructor. When that block is used up, hasNextValue fetches the
 * next one by iterator id, and asks for lengths only if the current block had them. A null reply
 * ends iteration. getTextLength reports the length for the id that nextValue last returned.
 */
package com.minetra.kernel;

import com.minetra.core.index.TextValueIterator;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.NoSuchElementException;

final class OidValuesIterator implements TextValueIterator {
    private final RemoteSession session;
    private final SegmentBase segment;
    private final int id;
    private long[] values;
    private int index;
    private int[] textLengths;
    private int lastIndex = -1;

    OidValuesIterator(final RemoteSession session, final SegmentBase segment, final int id, final long[] values, final int[] textlength) {
        super();
        this.textLengths = textlength;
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

        final Pair<long[], int[]> pair = session.getNextValueInOidIterator(segment, id, textLengths != null);
        if (pair != null) {
            values = pair.first;
            textLengths = pair.second;
        } else {
            values = null;
            textLengths = null;
        }
        // Resetting lastIndex with each new block means getTextLength needs a fresh nextValue call
        // after the block changes.
        index = 0;
        lastIndex = -1;
        if (values != null) {
            return true;
        }

        return false;
    }

    public long nextValue() {
        if (!hasNextValue()) {
            throw new NoSuchElementException();
        }
        lastIndex = index;
        return values[index++];
    }

    public int getTextLength() {
        if (textLengths == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called");
        }
        return textLengths[lastIndex];
    }
}
