/*
 * Records, for one term, how often it occurs and at which positions, in a growable int array. It
 * also keeps the array index of the occurrence that covers the start position and of the one that
 * covers the last position, each -1 when no occurrence does.
 */
package com.minetra.core.index;

import java.util.Arrays;

final class MinetraPosting {

    /**
     * Starts at 1 because the constructor stores the first position.
     */
    private int freq = 1;

    /**
     * Capacity can exceed freq, and slots past freq hold 0.
     */
    private int[] positions = new int[1];

    private int coversStartPositionIndex;
    private int coversLastPositionIndex;

    MinetraPosting(int position, boolean coversStartPosition, boolean coversLastPosition) {
        positions[0] = position;
        coversStartPositionIndex = coversStartPosition ? 0 : -1;
        coversLastPositionIndex = coversLastPosition ? 0 : -1;
    }

    void addPosition(int position, boolean coversStartPosition, boolean coversLastPosition) {
        // Capacity doubles when full: lengths go 1, 2, 4, 8 as freq reaches 1, 2, 4.
        if (positions.length == freq) {
            int[] newPositions = new int[freq * 2];
            System.arraycopy(positions, 0, newPositions, 0, freq);
            positions = newPositions;
        }
        positions[freq] = position;
        if (coversStartPosition) {
            assert coversStartPositionIndex == -1;
            // Stores the array index of the occurrence, not its position value; only one
            // occurrence may cover the start, checked by assertion.
            coversStartPositionIndex = freq;
        }
        if (coversLastPosition) {
            assert coversLastPositionIndex == -1;
            coversLastPositionIndex = freq;
        }

        freq++;
    }

    int getFreq() {
        return freq;
    }

    /**
     * Returns the backing array itself, so only the first getFreq entries are meaningful.
     */
    int[] positions() {
        return positions;
    }

    public String toString() {
        return String.valueOf(freq) + " " + Arrays.toString(positions);
    }

    public int getCoversStartPosition() {
        return coversStartPositionIndex;
    }

    public int getCoversLastPosition() {
        return coversLastPositionIndex;
    }
}
