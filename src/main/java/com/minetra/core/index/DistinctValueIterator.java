/*
 * Wraps an IndexIterator2 so that equal values in a row from the source come out as one value,
 * with the positions of a repeated entry reported as further positions of the first. hasNextValue
 * and hasNextPosition may read one value ahead from the source. When hasNextPosition does so, it
 * first caches the current value's text length and date range, because the source then describes
 * the next entry instead.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.util.ComparableRange;

import java.util.Date;
import java.util.NoSuchElementException;

final class DistinctValueIterator implements IndexIterator2 {
    private final IndexIterator2 source;
    /**
     * Text length and date range of the current value, saved by hasNextPosition before it advances
     * the source; null while the source still points at the current value.
     */
    private Integer cachedTextLength = null;
    /**
     * Value last returned by nextValue, starting at zero; a source value equal to it is skipped
     * rather than returned again.
     */
    private long lastValue;
    /**
     * Set while pendingValue holds a value read from the source but not yet returned.
     */
    private boolean hasPendingValue;
    private long pendingValue;
    private ComparableRange<Date> dates;

    DistinctValueIterator(IndexIterator2 iterator) {
        source = iterator;
    }

    @Override
    public boolean hasNextValue() {
        // A value already read ahead, here or by hasNextPosition, is returned first.
        if (hasPendingValue) {
            return true;
        }
        while (source.hasNextValue()) {
            pendingValue = source.nextValue();
            // With source values 5, 5, 7 after 5 was returned, the second 5 is dropped and 7
            // becomes pending.
            if (pendingValue != lastValue) {
                hasPendingValue = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public long nextValue() {
        if (! hasNextValue()) {
            throw new NoSuchElementException();
        }
        lastValue = pendingValue;
        hasPendingValue = false;
        // The saved values belonged to the previous value, so the getters must read the source
        // again.
        cachedTextLength = null;
        dates = null;
        return pendingValue;
    }

    @Override
    public int getTextLength() {
        // Once a value is read ahead, the source describes that next value, so only the saved
        // length is valid.
        if (hasPendingValue && cachedTextLength == null) {
            throw new MinetraException(
                MinetraException.INTERNAL_ERROR,
                "reference ID has changed to the next one, most likely due to call to hasNextPosition()");
        }
        if (cachedTextLength != null) {
            return cachedTextLength;
        }
        return source.getTextLength();
    }

    @Override
    public ComparableRange<Date> getLastModified() {
        if (hasPendingValue && dates == null) {
            throw new MinetraException(
                MinetraException.INTERNAL_ERROR,
                "reference ID has changed to the next one, most likely due to call to hasNextPosition()");
        }
        if (dates != null) {
            return dates;
        }
        return source.getLastModified();
    }

    @Override
    public boolean hasNextPosition() {
        // The value read ahead starts a new entry, so the current one has no positions left.
        if (hasPendingValue) {
            return false;
        }
        if (source.hasNextPosition()) {
            return true;
        }
        // No positions, use length given anyways
        cachedTextLength = source.getTextLength();
        dates = source.getLastModified();
        if (! source.hasNextValue()) {
            return false;
        }
        long value = source.nextValue();
        // A repeated value is merged, so its positions continue those of the current value.
        if (value == lastValue) {
            return source.hasNextPosition();
        }
        hasPendingValue = true;
        pendingValue = value;
        return false;
    }

    @Override
    public int nextPosition() {
        return source.nextPosition();
    }

    @Override
    public int getSize() {
        return source.getSize();
    }

    @Override
    public int getEndOffset() {
        return source.getEndOffset();
    }

    @Override
    public int getStartOffset() {
        return source.getStartOffset();
    }
}
