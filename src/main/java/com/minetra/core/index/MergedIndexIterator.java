/*
 * Merges several sorted index iterators into one stream of distinct values in increasing order,
 * and merges the positions of every source holding the current value. A value heap holds one entry
 * per source with a loaded value. nextValue pops the smallest and gathers all entries sharing it
 * into the pending list. The position heap is built from pending on the first position call after
 * each nextValue, and equal positions are popped together so each is returned once.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An {@code IndexIterator2} that merges the results of other {@code
 * IndexIterator2}s.
 */
final class MergedIndexIterator implements IndexIterator2 {
    /**
     * Entries with a loaded value not yet returned; entries in pending stay out of it until the
     * next nextValue reloads them.
     */
    private final ValueHeap valueQueue;
    /**
     * Sources that produced the value last returned; positions are read from them before they
     * advance.
     */
    private final List<IterEntry> pending = Lists.newArrayList();
    /**
     * Null means it must be rebuilt from pending before the next position is read.
     */
    private PositionHeap positionQueue;

    /**
     * Offsets of the position last returned, copied from the source that supplied it.
     */
    private int startOffset;
    private int endOffset;

    private MergedIndexIterator(final List<IndexIterator2> iterators) {
        valueQueue = new ValueHeap(iterators);
    }

    /**
     * Creates an {@code IndexIterator2} that merges the results of the given
     * underlying iterators.
     *
     * @param iterators iterators to read from
     * @return an iterator that streams results from the given underlying
     *         iterators, in order of increasing value, or {@code null} if there
     *         are no iterators to read from
     */
    static IndexIterator2 create(final List<IndexIterator2> iterators) {
        // An empty list gives null and a single iterator is returned unwrapped, so merging applies
        // only to two or more sources.
        if (iterators.isEmpty()) {
            return null;
        } else if (iterators.size() == 1) {
            return iterators.get(0);
        } else {
            return new MergedIndexIterator(iterators);
        }
    }

    @Override
    public boolean hasNextValue() {
        // Pending sources are not in the heap yet, so their unread values also count.
        if (!valueQueue.isEmpty()) return true;
        for (final IterEntry iter : pending) {
            if (iter.source.hasNextValue()) return true;
        }
        return false;
    }

    @Override
    public long nextValue() {
        if (!hasNextValue()) throw new NoSuchElementException();

        // Advance each source that supplied the previous value and requeue those with another one;
        // exhausted sources are dropped. Example: A=[1,3], B=[1,2]: the first call returns 1 with
        // pending [A,B]; the second reloads A to 3 and B to 2 and returns 2.
        for (final IterEntry iter : pending) {
            if (iter.loadValue()) {
                valueQueue.add(iter);
            }
        }
        pending.clear();
        // Forces hasNextPosition to rebuild the position heap from the new pending set.
        positionQueue = null;

        final IterEntry iter = (IterEntry) valueQueue.remove();
        pending.add(iter);

        // Gather every other entry with the same value, so a value found in several sources is
        // returned once.
        final long result = iter.value;
        while (!valueQueue.isEmpty() && ((IterEntry) valueQueue.peek()).value == result) {
            pending.add((IterEntry) valueQueue.remove());
        }
        return result;
    }

    @Override
    public boolean hasNextPosition() {
        // The first call after nextValue loads each pending source's first position for the
        // current value.
        if (positionQueue == null) positionQueue = new PositionHeap(pending);
        return !positionQueue.isEmpty();
    }

    @Override
    public int nextPosition() {
        if (!hasNextPosition()) throw new NoSuchElementException();

        IterEntry head = (IterEntry) positionQueue.peek();
        // Offsets are read before advancing, because advancing moves the source on to its next
        // position.
        final int result = head.position;
        startOffset = head.getStartOffset();
        endOffset = head.getEndOffset();

        advance(head);
        // Advance every source at the same position; with A positions [4,9] and B [4,7] the
        // results are 4, 7, 9.
        while (!positionQueue.isEmpty() && (head = (IterEntry) positionQueue.peek()).position == result) {
            advance(head);
        }
        return result;
    }

    @Override
    public int getEndOffset() {
        return endOffset;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Reloads the head's next position and restores heap order, or removes the head once its
     * source has no more positions for this value.
     */
    private void advance(final IterEntry head) {
        if (head.loadPosition()) {
            positionQueue.fixTop();
        } else {
            positionQueue.remove();
        }
    }

    @Override
    public int getTextLength() {
        // Reads the first pending source, so pending must be filled by a nextValue call first;
        // getLastModified has the same need.
        return pending.get(0).source.getTextLength();
    }

    @Override
    public com.minetra.util.ComparableRange<Date> getLastModified() {
        return pending.get(0).source.getLastModified();
    }

    @Override
    public int getSize() {
        // Sums only the sources holding the current value, not every merged source.
        int total = 0;
        for (final IterEntry cur : pending) {
            total += cur.source.getSize();
        }
        return total;
    }

    /**
     * Caches the current value and position read from one source, so the heaps compare without
     * consuming it.
     */
    private static final class IterEntry {
        private final IndexIterator2 source;
        private long value;
        private int position;

        private IterEntry(final IndexIterator2 iter) {
            this.source = iter;
        }

        /**
         * Loads the first value; a source with no values gives null and never enters the heap.
         */
        private static IterEntry wrap(final IndexIterator2 iter) {
            final IterEntry memoizingIter = new IterEntry(iter);
            if (memoizingIter.loadValue()) {
                return memoizingIter;
            }
            return null;
        }

        private boolean loadValue() {
            if (source.hasNextValue()) {
                value = source.nextValue();
                return true;
            }
            return false;
        }

        private boolean loadPosition() {
            if (source.hasNextPosition()) {
                position = source.nextPosition();
                return true;
            }
            return false;
        }

        private int getStartOffset() {
            return source.getStartOffset();
        }

        private int getEndOffset() {
            return source.getEndOffset();
        }
    }

    private static final class ValueHeap extends
            com.minetra.core.util.HeapPriorityQueue {

        private ValueHeap(final List<IndexIterator2> iterators) {
            super(collectIterators(iterators));
        }

        /**
         * Entries come only from non-empty sources, each with its first value loaded.
         */
        private static Collection<IterEntry> collectIterators(
                final List<IndexIterator2> iterators) {
            final Collection<IterEntry> iters = Lists.newArrayListWithExpectedSize(iterators.size());
            for (int i = 0; i < iterators.size(); i++) {
                final IterEntry iter = IterEntry.wrap(iterators.get(i));
                if (iter != null) {
                    iters.add(iter);
                }
            }
            return iters;
        }

        public boolean lessByValue(final IterEntry left, final IterEntry right) {
            return left.value < right.value;
        }

        @Override
        public boolean lessThan(final Object first, final Object second) {
            return lessByValue((IterEntry) first, (IterEntry) second);
        }
    }

    private static final class PositionHeap extends
            com.minetra.core.util.HeapPriorityQueue {

        private PositionHeap(final Collection<IterEntry> entries) {
            super(loadPositions(entries));
        }

        /**
         * Reads each source's first position of the current value; sources without positions are
         * left out, as ValueHeap leaves out exhausted sources.
         */
        private static Collection<IterEntry> loadPositions(final Collection<IterEntry> entries) {
            final Collection<IterEntry> loaded = Lists.newArrayListWithExpectedSize(entries.size());
            for (final IterEntry entry : entries) {
                if (entry.loadPosition()) {
                    loaded.add(entry);
                }
            }
            return loaded;
        }

        public boolean lessByPosition(final IterEntry left, final IterEntry right) {
            return left.position < right.position;
        }

        @Override
        public boolean lessThan(final Object first, final Object second) {
            return lessByPosition((IterEntry) first, (IterEntry) second);
        }
    }
}
