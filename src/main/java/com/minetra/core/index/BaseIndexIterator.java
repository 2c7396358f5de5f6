package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.util.NoSuchElementException;

/**
 * positionState is -1 for entries without a position, 1 when the entry's position is unread, and 0
 * once nextPosition has returned it.
 */
public abstract class BaseIndexIterator implements IndexIterator2 {

    // get size attempts at most to test these amount of values: 
    private static final int MAX_COUNT_ATTEMPTS = 200;

    protected int options;
    private int cachedSize = -1;
    private boolean valueConsumed;
    
    private boolean hasCurrentValue;
    private long currentKey;
    private long currentValue;
    
    private int valuesConsumed;
    
    private int positionState;
    private int textLength;

    private int currentPosition;
    private boolean firstTokenFlag;
    private boolean lastTokenFlag;

    /** Constructs a new iterator for the given options. */
    public BaseIndexIterator(int options) {
        this.options = options;
    }
    
    /** Constructs a new iterator with the given options and, for non-null input, using the current key of that iterator. */
    BaseIndexIterator(BaseIndexIterator iter, int options) {
        // Only the current key is copied, and it is marked present so the first hasNextValue2 can
        // return it without advancing.
        if (iter != null) {
            hasCurrentValue = true;
            currentKey = iter.currentKey;
        }
        this.options = options;
    }

    public abstract boolean advance();

    /** Reads the next index entry into the shared instance's fields. */
    public final void readValue(byte[] keyBlock, int offset, int valueSize) {
        hasCurrentValue = true;
        currentKey = Page.readLong(keyBlock, offset);
    
        // check the value-size
        switch (valueSize) {
            // The value size selects the layout: an 8-byte long, then a position at offset + 8 for
            // sizes 10 and 11. A text-length byte follows at offset + 8 for size 9 and at offset +
            // 10 for size 11.
            case 8:
                // 8 bytes: long reference only
                positionState = -1;
                break;
            case 9:
                // 9 bytes: long reference and text-length
                positionState = -1;
                textLength = IndexBase.decodeTextLength(Page.unpack1(keyBlock, offset + 8));
                break;
            case 10:
                // 10 bytes: long reference and position
                positionState = 1;
                int position = Page.readUnsignedShort(keyBlock, offset + 8);
                currentPosition = shiftPosition(position);
                setFirstTokenFlag(position);
                setLastTokenFlag(position);
                break;
            case 11:
                // 11 bytes: long reference, position and text-length
                positionState = 1;
                position = Page.readUnsignedShort(keyBlock, offset + 8);
                currentPosition = shiftPosition(position);
    
                setFirstTokenFlag(position);
                setLastTokenFlag(position);
                textLength = IndexBase.decodeTextLength(Page.unpack1(keyBlock, offset + 10));
                break;
            // Other sizes set only the key and leave the previous position state and text length
            // in place.
            default:
                break;
        }
    }
    
    /** Overwrites the stored position of an entry that has a position with a large sentinel position. */
    public final void applySentinel(byte[] keyBlock, int offset, int valueSize) {
        switch(valueSize) {
        case 10:
        case 11:
            // Only entries with a position are overwritten; other sizes are left unchanged.
            Page.writeShort(keyBlock, offset + 8, 100000); // large position
            break;
        default: 
            break;
        }
    }


    @Override
    public final boolean hasNextValue2() {
        // Calling this clears valueConsumed, so hasNextPosition throws until nextValue2 is called
        // again.
        valueConsumed = false;
        while (true) {
            // Entries whose key equals the last returned value are skipped. These are the
            // remaining positions of an already consumed node.
            if (hasCurrentValue && currentKey != currentValue) {
                return true;
            }
            if (!advance()) {
                return false;
            }
        }
    }


    @Override
    public final long nextValue2() {
        if (!hasNextValue2()) {
            throw new NoSuchElementException();
        }
        valueConsumed = true;
        currentValue = currentKey;
        hasCurrentValue = false;
        valuesConsumed++;
        return currentValue;
    }
    
    @Override
    public int getTextLength() {
        return textLength;
    }


    /**
     * Method <code>hasNextPosition</code>
     *
     * @return a <code>boolean</code> value
     */
    @Override
    public final boolean hasNextPosition() {
        checkPhraseSupport();

        if (!valueConsumed) {
            throw new MinetraException(
                    2,
                    "hasNextPosition cannot be called between hasNextValue() and nextValue()");
        }
        // Once the current position has been returned, advance to the next entry. It belongs to
        // the same node only if its key still equals currentValue.
        if (positionState == 0) {
            if (!advance()) {
                return false;
            }
        }

        return currentKey == currentValue;
    }

    /** Returns the current position, if the index iterator provides position information. */
    @Override
    public final int nextPosition() {
        if (!hasNextPosition()) {
            throw new NoSuchElementException();
        }
        positionState = 0;
        return currentPosition;
    }

    private void checkPhraseSupport() {
        if (positionState == -1) { // no position
            throw new UnsupportedOperationException("Phrase search for full text indexes without FTI_SUPPORT_PHRASES option not supported");
        }
    }

    private boolean supportsPositions() {
        if ((options & 0x10000000) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Creates a separate iterator over the values.
     *
     * @return an index iterator over the values
     */
    protected abstract IndexIterator2 createValueIterator();

    @Override
    public int getSize() {

        if (cachedSize < 0) {
            cachedSize = valuesConsumed;
            // getSize goes through hasNextValue2, which resets valueConsumed.
            if (hasNextValue2()) {
                IndexIterator2 iter = createValueIterator();
                // The count stops at MAX_COUNT_ATTEMPTS and is cached. Worked example: 5 consumed
                // and 1000 remaining gives 200.
                while (iter.hasNextValue2() && (cachedSize < MAX_COUNT_ATTEMPTS)) {
                    iter.nextValue2();
                    cachedSize++;
                }
            }
        }

        return cachedSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getPositionFlagFirst() {
        // This returns -1 when option bit 0x10000000 is unset; writeFlags writes that bit as
        // includestartendtokens.
        return supportsPositions() ? (firstTokenFlag ? 1 : 0) : -1;
    }

    /** {@inheritDoc} */
    @Override
    public int getPositionFlagLast() {
        return supportsPositions() ? (lastTokenFlag ? 1 : 0) : -1;
    }

    private void setFirstTokenFlag(int position) {
        firstTokenFlag = false;
        if ((options & 0x10000000) != 0) {
            firstTokenFlag = (position & 2) != 0;
        }
    }

    private void setLastTokenFlag(int position) {
        lastTokenFlag = false;
        if ((options & 0x10000000) != 0) {
            lastTokenFlag = (position & 1) != 0;
        }
    }

    /**
     * With bit 0x10000000 the stored position carries flag bits 1 (first) and 0 (last), so it is
     * shifted right by two.
     */
    private int shiftPosition(int position) {
        int result = position;
        if ((options & 0x10000000) != 0) {
            result = position >>> 2;
        }
        return result;
    }
}
