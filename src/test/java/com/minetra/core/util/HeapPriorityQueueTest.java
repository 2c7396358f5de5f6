/*
 * Checks HeapPriorityQueue, a heap that keeps its least element on top according to the lessThan
 * method that subclasses supply. IntQueue orders integers, and CursorQueue orders cursors over
 * sorted runs by their current value. The tests merge runs by advancing the top cursor and calling
 * fixTop, drain random values through poll, build a heap from a list, and walk the read-only
 * iterator.
 */
package com.minetra.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class HeapPriorityQueueTest {

    private static final class IntQueue extends HeapPriorityQueue<Integer> {
        IntQueue() {
        }

        /**
         * The list constructor must leave the least element on top, which the third test checks
         * with peek.
         */
        IntQueue(List<Integer> values) {
            super(values);
        }

        @Override
        public boolean lessThan(Integer a, Integer b) {
            return a < b;
        }
    }

    /** A cursor over a sorted run, as a merge keeps one for each input. */
    private static final class Cursor {
        private final int[] values;
        /**
         * The test advances pos directly, which changes the cursor's key while the cursor sits in
         * the queue.
         */
        private int pos;

        Cursor(int... values) {
            this.values = values;
        }

        int current() {
            return values[pos];
        }
    }

    private static final class CursorQueue extends HeapPriorityQueue<Cursor> {
        @Override
        public boolean lessThan(Cursor a, Cursor b) {
            // Compares the cursors' current values, so the order shifts whenever a cursor's pos
            // moves.
            return a.current() < b.current();
        }
    }

    @Test
    void mergingSortedRunsThroughTheTopOfTheQueue() {
        CursorQueue queue = new CursorQueue();
        queue.offer(new Cursor(1, 4, 9));
        queue.offer(new Cursor(2, 3, 10));
        queue.offer(new Cursor(5, 6, 7, 8));

        List<Integer> merged = new ArrayList<Integer>();
        while (!queue.isEmpty()) {
            Cursor top = queue.peek();
            merged.add(top.current());
            // After the top cursor moves, its key may exceed another cursor's, so fixTop must
            // restore heap order before the next peek, and an exhausted cursor is polled away
            // instead. For example, taking 1 moves the first cursor to 4, and fixTop brings the
            // cursor at 2 to the top.
            if (++top.pos < top.values.length) {
                queue.fixTop();
            } else {
                queue.poll();
            }
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), merged);
    }

    @Test
    void pollReturnsTheElementsInOrderAndThenNull() {
        IntQueue queue = new IntQueue();
        // The fixed seed makes the values the same on every run. 100 values drawn from 0..49 must
        // include duplicates, all of which poll must return.
        Random random = new Random(42);
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < 100; i++) {
            int v = random.nextInt(50);
            expected.add(v);
            queue.offer(v);
        }
        expected.sort(null);
        assertEquals(100, queue.size());

        List<Integer> polled = new ArrayList<Integer>();
        // poll returns null once the queue is empty, which ends the loop.
        for (Integer v = queue.poll(); v != null; v = queue.poll()) {
            polled.add(v);
        }
        assertEquals(expected, polled);
        assertEquals(0, queue.size());
        assertNull(queue.peek());
        assertNull(queue.poll());
    }

    @Test
    void aQueueBuiltFromACollectionIsHeapOrderedAndCanGrow() {
        // From 9, 3, 7, 1, 8, 2, 6 the heap must put 1 on top. Offering 0 then displaces it, and
        // the polls give 0, 1 and 2, leaving 5 of the 8 elements.
        IntQueue queue = new IntQueue(Arrays.asList(9, 3, 7, 1, 8, 2, 6));
        assertEquals(Integer.valueOf(1), queue.peek());
        queue.offer(0);
        assertEquals(Integer.valueOf(0), queue.poll());
        assertEquals(Integer.valueOf(1), queue.poll());
        assertEquals(Integer.valueOf(2), queue.poll());
        assertEquals(5, queue.size());
    }

    @Test
    void theIteratorSeesOnlyTheElementsAndIsReadOnly() {
        IntQueue queue = new IntQueue();
        queue.offer(3);
        queue.offer(1);
        // Counting must give exactly the two offered elements.
        int count = 0;
        Iterator<Integer> it = queue.iterator();
        while (it.hasNext()) {
            it.next();
            count++;
        }
        assertEquals(2, count);
        Iterator<Integer> again = queue.iterator();
        again.next();
        // remove throws even right after next, so the heap cannot be changed through its iterator.
        assertThrows(UnsupportedOperationException.class, again::remove);

        queue.clear();
        assertEquals(0, queue.size());
        assertNull(queue.peek());
    }
}
