/*
 * Serves as a CountedIndex test double: postings map node ids to word positions, and the cursor
 * walks nodes in ascending order. Each nextValue selects a node's positions and restarts position
 * reading. nextPosition records the last position read for addPositions. Scores, weights, lengths
 * and offsets are fixed constants.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.CountedIndex;
import com.minetra.util.ComparableRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Test double for the postings of one term: for each node id, the word positions of the term in
 * it. Each occurrence is one word long and covers neither end of the text.
 */
final class TestPostings implements CountedIndex {

    /**
     * Returns the varargs array itself, so calls read as at(1, 4).
     */
    static int[] at(int... positions) {
        return positions;
    }

    /**
     * A TreeMap sorts nodes ascending whatever the argument order; a later pair for the same node
     * replaces the earlier one.
     */
    private final TreeMap<Long, int[]> positions = new TreeMap<Long, int[]>();
    private final List<Long> nodes;
    private int nextNode;
    /**
     * Null until the first nextValue, so no positions can be read before that.
     */
    private int[] current;
    private int nextPosition;
    /**
     * Last position handed out, the only one addPositions reports.
     */
    private int lastPosition;

    /**
     * Arguments alternate a node id of any Number type and an int[] of positions; an odd count
     * fails with ArrayIndexOutOfBoundsException.
     */
    TestPostings(Object... nodeAndPositions) {
        for (int i = 0; i < nodeAndPositions.length; i += 2) {
            positions.put(((Number) nodeAndPositions[i]).longValue(), (int[]) nodeAndPositions[i + 1]);
        }
        // Snapshot of the sorted node ids that nextValue walks by index.
        nodes = new ArrayList<Long>(positions.keySet());
    }

    public boolean hasNextValue() {
        return nextNode < nodes.size();
    }

    public long nextValue() {
        long node = nodes.get(nextNode++);
        current = positions.get(node);
        // Restarts position reading for the new node.
        nextPosition = 0;
        return node;
    }

    public boolean hasNextPosition() {
        return current != null && nextPosition < current.length;
    }

    public int nextPosition() {
        // Positions come back in array order, unsorted, and are recorded for addPositions.
        lastPosition = current[nextPosition++];
        return lastPosition;
    }

    public int getStartOffset() {
        return 0;
    }

    public int getEndOffset() {
        return 0;
    }

    public int getTextLength() {
        return 10;
    }

    public int getSize() {
        return nodes.size();
    }

    public ComparableRange<Date> getLastModified() {
        return null;
    }

    public long getCount() {
        return nodes.size();
    }

    public int getDistinctCount() {
        return nodes.size();
    }

    public int getMatchLength() {
        return 1;
    }

    public void addPositions(List<Integer> container) {
        // Replaces whatever the container held with only the last position read.
        container.clear();
        container.add(lastPosition);
    }

    public void collectMatchLengths(List<Integer> container) {
        container.clear();
        container.add(1);
    }

    public void setNormalize(boolean normalize) {
    }

    public float sumOfSquaredWeights() {
        return 1f;
    }

    public void setSimilarity(Similarity similarity) {
    }

    public double getScore() {
        return 1.0;
    }

    public List<Collection<String>> getIndexPathsValues() {
        return null;
    }

    public int getQueryResultSizeEstimation() {
        return nodes.size();
    }
}
