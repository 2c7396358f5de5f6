package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.util.NoSuchElementException;

/**
 * Abstract base class implementing common functions for value iterators.
 */
public abstract class AbstractIndexValueIterator implements IndexValueIterator {
    /**
     * Value most recently returned by nextValue(). Later entries with this value are further
     * positions of the same node, not new values.
     */
    private long lastValue;
    private boolean hasNextValue;
    private long nextValue;
    private int nextTextLength;
    /**
     * Tri-state. -1 means entries carry no position. 1 means nextPosition holds an unread
     * position. 0 means it was consumed, so the next entry must be read first.
     */
    private int hasNextPosition;
    private int nextPosition;
    private int returnedNodeIdCount;
    /**
     * Negative until getSize() first runs; the estimate is then cached and never recomputed.
     */
    private int sizeEstimate = -1;    
    /**
     * True only between nextValue() and the following hasNextValue(); positions may be read only
     * in that window.
     */
    private boolean mayCallNextPosition;
    
    /**
     * Copy of the index options. 
     */
    protected int indexOptions;

    /**
     * True if the index contains position, and if on this position the node is
     * included as first node in the indexed position.
     */
    private boolean coversFirstPosition;

    /**
     * True if the index contains position, and if on this position the node is
     * included as last node in the indexed position.
     */
    private boolean coversLastPosition;
    
    public AbstractIndexValueIterator(int options) {
        this.indexOptions = options;
    }
    
    /**
     * A non-null iter only seeds the pending value. lastValue, positions and counts start fresh.
     */
    AbstractIndexValueIterator(AbstractIndexValueIterator iter, int options) {
        if (iter != null) {
            this.hasNextValue = true;
            this.nextValue = iter.nextValue;
        }
        this.indexOptions = options;
    }

    /**
     * Get the next indexkey value from the iterator.  If the 
     * next value is found then hasNextValue is set to true and 
     * nextValue is set.  If no values are present, then it 
     * returns false.
     * @return Return true if a next value was found, otherwise false.
     */    
    public abstract boolean findNextValueAndPosition();
    
    
    /**
     * Sets the next value and position (if any).
     * @param valueSize The length of the index entry.
     */
    public final void setNextValueAndPosition(byte[] data, int offset, int valueSize) {
        hasNextValue = true;
        nextValue = Page.readLong(data, offset);
        int position;
        // The entry size fixes the layout: 8 bytes of value, then an optional 2-byte position at
        // offset 8, then an optional 1-byte text length after that.
        switch (valueSize) {
        case 8:
            hasNextPosition = -1;
            break;
        case 9:
            // indexentry for fulltext indexes without support for phrases,
            // but with length information
            hasNextPosition = -1;
            nextTextLength = IndexBase.decodeTextLength(Page.unpack1(data, offset + 8));
            break;
        case 10:
            // indexentry for fulltext indexes
            hasNextPosition = 1;
            position = Page.readUnsignedShort(data, offset + 8);
            nextPosition = decodePosition(position);
            setCoversFirstPosition(position);
            setCoversLastPosition(position);
            break;
        case 11:
            // indexentry for fulltext indexes, with text length
            hasNextPosition = 1;
            position = Page.readUnsignedShort(data, offset + 8);
            nextPosition = decodePosition(position);
            setCoversFirstPosition(position);
            setCoversLastPosition(position);
            nextTextLength = IndexBase.decodeTextLength(Page.unpack1(data, offset + 10));
            break;
        default:
            break;
        }
    }

    /**
     * Corrupts the position part of a fulltext index entry to make it useless.
     */
    public final void corruptNextValuePosition(byte[] data, int offset, int valueSize) {
        // Only entries of size 10 and 11 have a position field at offset 8; other sizes are left
        // untouched.
        if (valueSize == 10 || valueSize == 11) {
            Page.writeShort(data, offset + 8, 100000);
        }
    }

    
    // IndexValueIterator implementation
    
    @Override
    public final boolean hasNextValue() {
        mayCallNextPosition = false;
        // Entries repeating the last returned value are extra positions of the same node, so they
        // are skipped until a different value or the end.
        while (true) {
            if (hasNextValue && nextValue != lastValue) 
                return true;
            
            if (!findNextValueAndPosition()) 
                return false;
        }
    }
    
    @Override
    public final long nextValue() {
        if (!hasNextValue())
            throw new NoSuchElementException();
        mayCallNextPosition = true;
        lastValue = nextValue;
        hasNextValue = false;
        // Feeds getSize(), which counts on from the values already handed out.
        ++returnedNodeIdCount;
        return lastValue;
    }
    
    @Override
    public int getTextLength() {
        return nextTextLength;
    }

    @Override
    public final boolean hasNextPosition() {
        // The phrase check runs first, so an index without positions always gets
        // UnsupportedOperationException, even outside the nextValue window.
        checkPhraseSupported();
        if (!mayCallNextPosition)
            throw new MinetraException(2, "hasNextPosition cannot be called between hasNextValue() and nextValue()");
        // A consumed position forces the next entry to be read. That entry belongs to the current
        // node only if its value equals lastValue; otherwise it stays pending for hasNextValue().
        if (hasNextPosition == 0 && !findNextValueAndPosition()) 
            return false;
        return nextValue == lastValue;
    }
    
    @Override
    public final int nextPosition() {
        if (!hasNextPosition())
            throw new NoSuchElementException();
        // Marks the position as used, so the following hasNextPosition() reads a new entry.
        hasNextPosition = 0;
        return nextPosition;
    }
    
    
    private void checkPhraseSupported() {
        if (hasNextPosition == -1) 
            throw new UnsupportedOperationException("Phrase search for full text indexes" +
                " without FTI_SUPPORT_PHRASES option not supported");
    }
   
    
    private boolean checkStartEndFlagsSupported() {
        // checks whether this index stores a start and end flag.
        if ((indexOptions & 0x10000000) == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Get a new iterator positioned at the same position as this iterator
     * (i.e. it returns the same values). The new iterator does not change
     * the original IndexValueIterator nor vice versa.
     */
    protected abstract IndexValueIterator getCopy();
    
    
    
    
    @Override
    public int getSize() {
        // Counts on from the values already returned by walking a copy, so this iterator does not
        // move; counting stops at 200. Example: 150 returned and 80 left gives 200, while 250
        // returned gives 250 with nothing walked. The call to hasNextValue() ends the window for
        // reading positions.
        if (sizeEstimate < 0) {
            sizeEstimate = returnedNodeIdCount;
            if (hasNextValue()) {
                IndexValueIterator iter = getCopy();
                while (iter.hasNextValue() && sizeEstimate < 200) {
                    iter.nextValue();
                    ++sizeEstimate;
                }
            }
        }
        return sizeEstimate;
    }

    
    @Override
    public int coversStartPosition() {
        // Returns -1 when the index stores no start/end flags, otherwise 1 or 0 from the last
        // entry read.
        return checkStartEndFlagsSupported() ? (coversFirstPosition ? 1 : 0) : -1;
    }
    
    
    @Override
    public int coversLastPosition() {
        return checkStartEndFlagsSupported() ? (coversLastPosition ? 1 : 0) : -1;
    }
    
    private void setCoversFirstPosition(int position) {
        coversFirstPosition = false;
        if ((indexOptions & 0x10000000) != 0) {
            coversFirstPosition = (position & 2) != 0;
        }
    }
    
    private void setCoversLastPosition(int position) {
        coversLastPosition = false;
        if ((indexOptions & 0x10000000) != 0) {
            coversLastPosition = (position & 1) != 0;
        }
    }
    
    /**
     * With option 0x10000000 the two low bits are flags: 2 marks the node as first, 1 as last.
     * Example: raw 13 gives position 3, not first, last.
     */
    private int decodePosition(int position) {
        if ((indexOptions & 0x10000000) != 0) {
            return position >>> 2;
        }
        return position;
    }
}
