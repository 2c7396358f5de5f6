/*
 * Decodes index keys into a stream of distinct long values. Each value can also carry word
 * positions, a text length and a last-modified date span. A subclass supplies advance() and
 * createValueIterator(). The public final readKey unpacks one key into the shared cursor fields.
 * hasNextValue keeps calling advance() until a key yields a new value inside the date range.
 * Callers go hasNextValue, nextValue, then hasNextPosition/nextPosition. The position calls throw
 * once hasNextValue or getSize runs again before the next nextValue. Consecutive keys with the
 * same value fold into one value, and their entries become its positions.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;

import java.util.Date;
import java.util.NoSuchElementException;

public abstract class AbstractIndexValueIterator implements IndexIterator2 {
    /**
     * Bitmask of MinetraIndexIf flags. VERSION_INFO and FTI_INCLUDE_START_END_TOKEN_FLAGS change
     * how keys are decoded and checked.
     */
    protected int options;

    protected ComparableRange<Date> dateRange;

    private boolean phraseStartFlag;
    private boolean phraseEndFlag;


    /**
     * currentValue is the value of the last decoded key, and lastValue is the one last returned by
     * nextValue. A key whose value equals lastValue counts as another position of that value, not
     * as a new value.
     */
    private long currentValue;
    private long lastValue;

    /**
     * Date span of the current key, already scaled by 0x4000. Both are 0 for keys without dates.
     */
    private long dateStart;
    private long dateEnd;

    private int textLength;
    private int position;
    /**
     * -1 means the key layout has no position, so the position calls throw. 1 means a position was
     * decoded and not yet consumed. 0 means nextPosition consumed it, so hasNextPosition must
     * advance first.
     */
    private int positionState;
    /**
     * Set when a key has been decoded or copied and not yet returned by nextValue.
     */
    private boolean hasPendingValue;
    /**
     * True only between nextValue and the next hasNextValue or getSize, and hasNextPosition
     * requires it.
     */
    private boolean valueAdvanced;
    private int valuesRead;
    /**
     * -1 until getSize computes and caches its estimate.
     */
    private int cachedSize = -1;
    private final boolean hasVersionInfo;

    public AbstractIndexValueIterator(int options) {
        this.options = options;
        hasVersionInfo = (options & MinetraIndexIf.VERSION_INFO) != 0;
    }

    public AbstractIndexValueIterator(int options, final ComparableRange<Date> dateRange ) {
        this.options = options;
        hasVersionInfo = (options & MinetraIndexIf.VERSION_INFO) != 0;
        this.dateRange = dateRange;
        checkDateRangeSupport();
    }

    /**
     * Copy constructor: the new iterator starts on the source's current value, range and dates,
     * marked pending so its first hasNextValue can return it. lastValue stays 0, and the copied
     * range is checked against the new options.
     */
    AbstractIndexValueIterator(AbstractIndexValueIterator iter, int options) {
        this(options);
        if (iter != null) {
            hasPendingValue = true;
            currentValue = iter.currentValue;
            dateRange=iter.dateRange;
            dateStart = iter.dateStart;
            dateEnd = iter.dateEnd;
            checkDateRangeSupport();
        }
    }

    /**
     * The explicit range replaces the copied one and is checked again.
     */
    AbstractIndexValueIterator(AbstractIndexValueIterator iter, final ComparableRange<Date> dateRange, int options) {
        this(iter, options);
        this.dateRange = dateRange;
        checkDateRangeSupport();
    }

    public abstract boolean advance();

    /**
     * The length chooses the layout: 8 bytes of value, then optionally a 2-byte position, a 1-byte
     * text length after it, and two 4-byte dates after that. For example, length 11 has the
     * position at 8 and the text length at 10, while length 17 has the text length at 8 and the
     * dates at 9 and 13. Layouts without a text length or position keep the old textLength and
     * phrase flags. An unlisted length also keeps positionState and position, and its dates become
     * 0.
     */
    public final void readKey(byte[] source, int offset, int length) {
        hasPendingValue = true;
        currentValue = Page.readLong(source, offset);

        long dateStart = 0;
        long dateEnd = 0;
        int position;

        switch (length) {
            case 8:
                positionState = -1;
                break;
            case 9:
                positionState = -1;
                textLength = IndexBase.decodeTextLength(Page.unpack1(source, offset + 8));
                break;
            case 10:
                positionState = 1;
                position = Page.readUnsignedShort(source, offset + 8);
                this.position = decodePosition(position);
                setPhraseStartFlag(position);
                setPhraseEndFlag(position);
                break;
            case 11:
                positionState = 1;
                position = Page.readUnsignedShort(source, offset + 8);
                this.position = decodePosition(position);
                setPhraseStartFlag(position);
                setPhraseEndFlag(position);
                textLength = IndexBase.decodeTextLength(Page.unpack1(source, offset + 10));
                break;
            case 16:
                positionState = -1;
                dateStart = Page.readInt(source, offset + 8);
                dateEnd = Page.readInt(source, offset + 12);
                break;
            case 17:
                positionState = -1;
                textLength = IndexBase.decodeTextLength(Page.unpack1(source, offset + 8));
                dateStart = Page.readInt(source, offset + 9);
                dateEnd = Page.readInt(source, offset + 13);
                break;
            case 18:
                positionState = 1;
                position = Page.readUnsignedShort(source, offset + 8);
                this.position = decodePosition(position);
                setPhraseStartFlag(position);
                setPhraseEndFlag(position);
                dateStart = Page.readInt(source, offset + 10);
                dateEnd = Page.readInt(source, offset + 14);
                break;
            case 19:
                positionState = 1;
                position = Page.readUnsignedShort(source, offset + 8);
                this.position = decodePosition(position);
                setPhraseStartFlag(position);
                setPhraseEndFlag(position);
                textLength = IndexBase.decodeTextLength(Page.unpack1(source, offset + 10));
                dateStart = Page.readInt(source, offset + 11);
                dateEnd = Page.readInt(source, offset + 15);
                break;
        }

        // Stored dates are scaled by 0x4000 into the millisecond values that getLastModified hands
        // to Date, so a stored 100 becomes 1,638,400.
        this.dateStart = (dateStart * 0x4000l);
        // an end of Integer.MAX_VALUE means the range has no end
        if (dateEnd == Integer.MAX_VALUE) {
            this.dateEnd = Long.MAX_VALUE;
        } else {
            this.dateEnd = (dateEnd * 0x4000l);
        }
    }

    /**
     * Only the 10- and 11-byte layouts, which have a position but no dates, get their position
     * field at offset 8 overwritten with 100000. Other layouts are left as they are.
     */
    public final void clearPositionData(byte[] source, int offset, int length) {
        if (length == 10 || length == 11) {
            Page.writeShort(source, offset + 8, 100000);
        }
    }

    /**
     * Does the iterator have more entries?
     */
    @Override
    public final boolean hasNextValue() {
        valueAdvanced = false;
        do {
            // A value equal to lastValue is skipped, so further position entries of a returned
            // value do not come back as values. Each key reached by advance() is checked again,
            // and false from advance ends the scan.
            if (hasPendingValue && currentValue != lastValue && isValueInDateRange()) {
                return true;
            }
        } while (advance());
        return false;
    }

    private boolean isValueInDateRange() {
        return DateRangeMatcher.matchesDateRange(hasVersionInfo, dateRange, dateStart, dateEnd);
    }

    @Override
    public final long nextValue() {
        if (!hasNextValue()) {
            throw new NoSuchElementException();
        }
        // Marks the value as consumed and opens the position calls for it. valuesRead feeds
        // getSize.
        valueAdvanced = true;
        lastValue = currentValue;
        hasPendingValue = false;
        valuesRead++;
        return lastValue;
    }

    /**
     * Answer the number of words in the current result.
     */
    @Override
    public int getTextLength() {
        return textLength;
    }

    /**
     * Answer range of last modified dates of the current result.
     */
    @Override
    public ComparableRange<Date> getLastModified() {
        return new ComparableRange<Date>(new Date(dateStart), new Date(dateEnd));
    }

    @Override
    public final boolean hasNextPosition() {
        checkPhraseSupport();
        if (!valueAdvanced) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "hasNextPosition cannot be called between hasNextValue() and nextValue()");
        }
        // With positionState 0 the current position was consumed, so the next key is read. It is
        // another position only if its value still equals lastValue. Otherwise it stays pending,
        // and hasNextValue returns it next.
        if (positionState == 0) {
            if (!advance()) {
                return false;
            }
        }
        return currentValue == lastValue;
    }

    @Override
    public final int nextPosition() {
        if (!hasNextPosition()) {
            throw new NoSuchElementException();
        }
        // Forces the next hasNextPosition to advance to a new key.
        positionState = 0;
        return position;
    }

    private void checkPhraseSupport() {
        if (positionState == -1) {
            throw new UnsupportedOperationException(
                    "Phrase search for full text indexes without " + "FTI_SUPPORT_PHRASES option not supported");
        }
    }

    private boolean includesStartEndTokenFlags() {
        return (options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0;
    }

    protected abstract IndexIterator2 createValueIterator();

    @Override
    public int getSize() {
        // The estimate is capped at 200: values already read, plus values a fresh
        // createValueIterator() yields, counted until the total reaches 200. For example, with 5
        // read and 500 left, the loop stops at 200. The hasNextValue call clears valueAdvanced, so
        // position calls throw until the next nextValue.
        if (cachedSize < 0) {
            cachedSize = valuesRead;
            if (hasNextValue()) {
                IndexIterator2 iter = createValueIterator();
                while (iter.hasNextValue()) {
                    if (cachedSize < 200) {
                        iter.nextValue();
                        cachedSize++;
                    } else {
                        break;
                    }
                }
            }
        }
        return cachedSize;
    }

    @Override
    public int getStartOffset() {
        // -1 when keys carry no start/end flags, otherwise 1 or 0 from the flag decoded by
        // readKey.
        return includesStartEndTokenFlags() ? (phraseStartFlag ? 1 : 0) : -1;
    }

    @Override
    public int getEndOffset() {
        return includesStartEndTokenFlags() ? (phraseEndFlag ? 1 : 0) : -1;
    }

    public ComparableRange<Date> getDateRange() {
        return dateRange;
    }


    /**
     * Bit 1 of the raw position is the start flag and bit 0 the end flag. Without the flag option
     * both stay false.
     */
    private void setPhraseStartFlag(int position) {
        phraseStartFlag = false;
        if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0) {
            phraseStartFlag = (position & 2) != 0;
        }
    }

    private void setPhraseEndFlag(int position) {
        phraseEndFlag = false;
        if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0) {
            phraseEndFlag = (position & 1) != 0;
        }
    }

    /**
     * With the flag option the two flag bits are shifted out. Raw 13 (binary 1101) gives position
     * 3, start flag false and end flag true.
     */
    private int decodePosition(int position) {
        int result = position;
        if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0) {
            result = position >>> 2;
        }
        return result;
    }

    private void checkDateRangeSupport() {
        // A date range is refused unless the options include VERSION_INFO. isValueInDateRange also
        // passes that flag to the matcher.
        if (!hasVersionInfo && dateRange != null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attemping to do a date range search on an index without version info");
        }
    }
}
