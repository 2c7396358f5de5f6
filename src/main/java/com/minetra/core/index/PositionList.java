package com.minetra.core.index;

import java.util.Arrays;

/**
 * Growable list of term positions.
 */
final class PositionList {

    /**
     * Starts at 1 because the constructor stores the first position.
     */
    private int freq = 1;

    private int positions[];
    private int startPositionIndex;
    private int lastPositionIndex;

    /**
     * Creates a new <code>PositionList</code> object
     *
     * @param position        the first position
     * @param coversStartTerm is first positions marks the first term of a string
     * @param coversLastTerm  is first positions marks the last term of a string
     */
    PositionList(int position, boolean coversStartTerm, boolean coversLastTerm) {
        positions = new int[1];
        positions[0] = position;
        // -1 means that no stored position marks the start; the same holds for the last-term
        // index.
        this.startPositionIndex = coversStartTerm ? 0 : -1;
        this.lastPositionIndex = coversLastTerm ? 0 : -1;
    }

    /**
     * Adds a position to the list
     *
     * @param position        the position
     * @param coversStartTerm whether the position marks the first term of a string
     * @param coversLastTerm  whether the position marks the last term of a string
     */
    void addPosition(int position, boolean coversStartTerm, boolean coversLastTerm) {
        // The capacity doubles when full (1, 2, 4, 8), so appends are amortized constant time.
        if (positions.length == freq) {
            final int newpositions[] = new int[freq * 2];
            System.arraycopy(positions, 0, newpositions, 0, freq);
            positions = newpositions;
        }
        positions[freq] = position;
        if (coversStartTerm) {
            // At most one position per list may mark the start term and at most one the last term.
            assert startPositionIndex == -1;
            startPositionIndex = freq;
        }
        if (coversLastTerm) {
            assert lastPositionIndex == -1;
            lastPositionIndex = freq;
        }
        freq++;
    }

    /**
     * Gets the number of positions in the list
     *
     * @return the number of positions in the list
     */
    int size() {
        return freq;
    }

    /**
     * Gets the array of positions. The last existing element can be not the last in the array, field freq
     * holds the real size of the list
     *
     * @return the array of the positions
     */
    int[] getPositions() {
        // Returns the backing array itself. Only the first size() entries are valid, and slots
        // after them may be zero.
        return positions;
    }

    /**
     * Gets the string representation of the <code>PositionList</code>. Useful for the debug
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        return String.valueOf(freq) + " " + Arrays.toString(positions);
    }

    /**
     * Returns an index into the positions array, not a position value, and -1 if none is marked.
     */
    public int getStartPosition() {
        return startPositionIndex;
    }

    public int getLastPosition() {
        return lastPositionIndex;
    }
}
