/*
 * Merges several index iterators into one. A value heap keeps one cursor per input iterator and is
 * ordered by its current value. nextValue returns the smallest value and gathers every cursor that
 * holds it into a group. The positions of that group are then served from a position heap. That
 * heap is built lazily on the first position call after each nextValue and is ordered by current
 * position, so equal positions from different inputs come out once. A caller must call nextValue
 * before any position, group, text-length or size call, because those read the current group.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Merges several index iterators into one. Each value is returned once, in ascending order; for each value the positions of all
 * iterators holding that value are returned once each, in ascending order.
 */
final class IndexMerger implements IndexIterator2 {
    /**
     * Cursors that still have a value and are not in the current group. Cursors whose input is
     * exhausted are dropped rather than re-added.
     */
    private final ValueHeap sortedCursors;
    private final List<ValueCursor> currentCursors;
    /**
     * Null right after nextValue and built by the next hasNextPosition, so each value group gets a
     * fresh position heap.
     */
    private PositionHeap currentPositions;
    private int groupAs;
    private int groupAt;

    private IndexMerger(List<IndexIterator2> iterators) {
        currentCursors = Lists.newArrayList();
        sortedCursors = new ValueHeap(iterators);
    }

    /**
     * Returns null for an empty list and the single iterator itself for a one-element list, so no
     * merger wraps fewer than two inputs.
     */
    static IndexIterator2 merge(List<IndexIterator2> iterators) {
        if (iterators.isEmpty())
            return null;

        if (iterators.size() == 1)
            return iterators.get(0);

        return new IndexMerger(iterators);
    }

    @Override
    public boolean hasNextValue() {
        // Cursors of the current group sit outside the heap until the next nextValue advances
        // them, so they are also asked whether they have more.
        if (!sortedCursors.isEmpty())
            return true;
        for (ValueCursor iter : currentCursors)
            if (iter.iterator.hasNextValue())
                return true;
        return false;
    }

    /**
     * Example: A holds values 3 and 5, B holds 3 and 7. The first call pops A at 3, also takes B
     * at 3, and returns 3. The next call advances both cursors to 5 and 7, pushes them back, and
     * returns 5.
     */
    @Override
    public long nextValue() {
        if (!hasNextValue())
            throw new NoSuchElementException();

        // advance all current cursors and add back to heap
        for (ValueCursor iter : currentCursors)
            if (iter.advanceValue())
                sortedCursors.add(iter);

        // reset the position state
        currentCursors.clear();
        currentPositions = null;

        // take the cursor with the smallest value
        ValueCursor iter = sortedCursors.remove();
        currentCursors.add(iter);
        long result = iter.value;

        // collect all cursors with the same value
        while (!sortedCursors.isEmpty() && sortedCursors.peek().value == result)
            currentCursors.add(sortedCursors.remove());
        return result;
    }

    @Override
    public boolean hasNextPosition() {
        // Each cursor in the group is advanced to its first position, and cursors with no
        // positions are left out of the heap.
        if (currentPositions == null) {
            List<ValueCursor> withPositions = Lists.newArrayListWithExpectedSize(currentCursors.size());
            for (ValueCursor cur : currentCursors)
                if (cur.advancePosition())
                    withPositions.add(cur);
            currentPositions = new PositionHeap(withPositions);
        }
        return !currentPositions.isEmpty();
    }

    @Override
    public int nextPosition() {
        if (!hasNextPosition())
            throw new NoSuchElementException();
        // The group numbers come from the cursor that first reaches this position. They are read
        // before advance() moves its iterator on.
        ValueCursor head = currentPositions.peek();
        int result = head.position;
        groupAs = head.getAs();
        groupAt = head.getAt();
        advance(head);

        // skip the same position in the other cursors
        while (!currentPositions.isEmpty() && (head = currentPositions.peek()).position == result)
            advance(head);

        // Example: A has positions 2 and 4, B has 4. The first call returns 2. The next returns 4
        // from one cursor and then advances the other cursor past its own 4, so 4 appears once.
        return result;
    }

    @Override
    public int getGroupAt() {
        return groupAt;
    }

    @Override
    public int getGroupAs() {
        return groupAs;
    }

    /**
     * Keeps the heap ordered after the top cursor's position changes, or drops the cursor once its
     * positions for this value run out.
     */
    private void advance(ValueCursor head) {
        if (head.advancePosition())
            currentPositions.updateTop();
        else
            currentPositions.remove();
    }

    @Override
    public int getTextLength() {
        // Reads only the first cursor of the group, so it needs a prior nextValue.
        return currentCursors.get(0).iterator.getTextLength();
    }

    /**
     * Sums the sizes of the iterators in the current group only.
     */
    @Override
    public int getSize() {
        int total = 0;
        for (ValueCursor cur : currentCursors)
            total += cur.iterator.getSize();
        return total;
    }

    /**
     * Caches the last value and position read from one input iterator so the heaps can compare
     * them without advancing it again.
     */
    private final static class ValueCursor {
        private final IndexIterator2 iterator;
        private long value;
        private int position;

        private ValueCursor(IndexIterator2 iter) {
            iterator = iter;
        }

        /**
         * Reads the first value up front. An input with no values yields null and never enters the
         * heap.
         */
        private static ValueCursor of(IndexIterator2 iter) {
            ValueCursor memoizingIter = new ValueCursor(iter);
            return memoizingIter.advanceValue() ? memoizingIter : null;
        }

        private boolean advanceValue() {
            if (iterator.hasNextValue()) {
                value = iterator.nextValue();
                return true;
            }
            return false;
        }

        private boolean advancePosition() {
            if (iterator.hasNextPosition()) {
                position = iterator.nextPosition();
                return true;
            }
            return false;
        }

        private int getAs() {
            return iterator.getGroupAs();
        }

        private int getAt() {
            return iterator.getGroupAt();
        }
    }

    private final static class ValueHeap extends com.minetra.core.util.Heap<ValueCursor> {
        private ValueHeap(List<IndexIterator2> iterators) {
            super(collectCursors(iterators));
        }

        private static Collection<ValueCursor> collectCursors(List<IndexIterator2> iterators) {
            Collection<ValueCursor> iters = Lists.newArrayListWithExpectedSize(iterators.size());
            for (int i = 0; i < iterators.size(); i++) {
                ValueCursor iter = ValueCursor.of(iterators.get(i));
                if (iter != null)
                    iters.add(iter);
            }
            return iters;
        }

        @Override
        public boolean lessThan(ValueCursor a, ValueCursor b) {
            return a.value < b.value;
        }
    }

    private final static class PositionHeap extends com.minetra.core.util.Heap<ValueCursor> {
        private PositionHeap(Collection<ValueCursor> cursors) {
            super(cursors);
        }

        @Override
        public boolean lessThan(ValueCursor a, ValueCursor b) {
            return a.position < b.position;
        }
    }
}
