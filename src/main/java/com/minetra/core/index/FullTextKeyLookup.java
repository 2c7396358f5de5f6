/*
 * Looks up full-text terms in an index whose composite keys hold the term at position ftiIndex,
 * using masterKey as a template. Components after ftiIndex that are non-null must match, while
 * null ones match anything. getKeyIteratorStartingWith yields each distinct term once, and
 * getCursor merges the values of all keys that share that term. lookup gathers value iterators for
 * every matching key and merges them. Both paths write into key lists that the instance reuses, so
 * calls on one instance must not overlap.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helper to extract a regular key from an index operating on key/fulltext combinations.
 */
public final class FullTextKeyLookup implements IndexFactory
{
    private final KeyIndex index;
    private final List<?> masterKey;
    private final int ftiIndex;
    private final List<Object> lookupKeys;
    private final List<Object> termKeys;
    /**
     * The mode is 2 when every component after ftiIndex is set, 1 when only some are, and 0 when
     * none are. It chooses between an exact lookup and a scan, and it sets how much matchesFilter
     * checks.
     */
    private final int fullTextMode;
    private final Predicate<Object> filter;

    public FullTextKeyLookup(KeyIndex index, List<?> masterKey, int ftiIndex, Predicate<Object> filter)
    {
        this.index = index;
        this.masterKey = masterKey;
        this.ftiIndex = ftiIndex;
        this.filter = filter;
        // lookupKeys holds the components before ftiIndex plus one slot at ftiIndex; getKeyIteratorStartingWith
        // fills that slot with each lookup key, so components after ftiIndex never constrain the
        // scan.
        lookupKeys = new ArrayList<Object>(masterKey.subList(0, ftiIndex));
        lookupKeys.add(null);
        // A full copy of masterKey; lookup overwrites only position ftiIndex with the
        // term.
        termKeys = new ArrayList<Object>(masterKey);
        // If ftiIndex is the last position, this list is empty, Iterables.all returns true and the
        // mode is 2. For masterKey [a, null, x, null] with ftiIndex 1, the tail is [x, null],
        // which gives mode 1.
        List<?> keysAfterFullTextIndex = masterKey.subList(ftiIndex+1, masterKey.size());
        if (Iterables.all(keysAfterFullTextIndex, Predicates.notNull()))
        {
            fullTextMode = 2;
        }
        else if (Iterables.any(keysAfterFullTextIndex, Predicates.notNull()))
        {
            fullTextMode = 1;
        }
        else
        {
            fullTextMode = 0;
        }
    }

    @Override
    public TypedRangeIterator getKeyIteratorStartingWith(String key)
    {
        // Both bounds are the same list with both prefix flags set, so this opens a prefix range
        // on the fixed components plus this string.
        lookupKeys.set(ftiIndex, key);
        SortedIndexIterator iterator = index.openKeyIterator(lookupKeys, lookupKeys, true, true, false, false, false);
        return new DistinctKeyIterator(iterator);
    }

    /**
     * Collapses runs of keys that share a term: for term components cat, cat, dog it yields cat
     * and then dog. Only adjacent repeats are caught, through lastValue.
     */
    private final class DistinctKeyIterator implements TypedRangeIterator
    {
        private final SortedIndexIterator iterator;
        private boolean hasPending;
        private List<?> pendingKeys;
        private Object lastValue;

        private DistinctKeyIterator(SortedIndexIterator iterator)
        {
            this.iterator = iterator;
        }

        /**
         * Buffers the next acceptable key in pendingKeys, so hasNext can be called again without
         * consuming more. lastValue starts null, so the first accepted key always becomes pending.
         */
        @Override
        public boolean hasNext()
        {
            if (hasPending)
            {
                return true;
            }
            while(iterator.hasNext())
            {
                List<?> nextIndexKeys = (List<?>) iterator.next();
                if (matchesFilter(nextIndexKeys))
                {
                    Object fullTextComponent = nextIndexKeys.get(ftiIndex);
                    if (!fullTextComponent.equals(lastValue)) //note that lastValue can be null, so don't swap arguments
                    {
                        hasPending = true;
                        pendingKeys = nextIndexKeys;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public Object next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            hasPending = false;
            lastValue = pendingKeys.get(ftiIndex);
            return lastValue;
        }

        @Override
        public CountedIndex getFirstCursor()
        {
            return getCursor(0);
        }

        @Override
        public CountedIndex getCursor(int lockType)
        {
            // getCursor must follow next() directly: once hasNext has buffered the next term, the
            // iterator has moved past the current keys, so IllegalStateException is thrown.
            if (hasPending)
            {
                throw new IllegalStateException();
            }
            // Starts with the values of the key that next() returned, then adds each following
            // accepted key with the same term. The first different term is stored as pending, so
            // the next hasNext() returns it.
            List<IndexIterator2> iteratorList = Lists.newArrayList();
            iteratorList.add(iterator.getIndexValues(lockType));
            while (iterator.hasNext())
            {
                List<?> nextIndexKeys = (List<?>) iterator.next();
                /*
                 * Note that we don't have to look at the key components before the currently active
                 * key because they are the same for all entries being enumerated by the subiterator. 
                 */
                if (!matchesFilter(nextIndexKeys))
                {
                    continue;
                }
                Object fullTextComponent = nextIndexKeys.get(ftiIndex);
                if (!fullTextComponent.equals(lastValue)) //note that lastValue can be null, so don't swap arguments
                {
                    hasPending = true;
                    pendingKeys = nextIndexKeys;
                    break;
                }
                iteratorList.add(iterator.getIndexValues(lockType));
            }
            return combineIterators(iteratorList);
        }

        @Override
        public IndexIterator2 getIndexValues(int lockType)
        {
            return getCursor(lockType);
        }

        @Override
        public IndexIterator2 getIndexValues()
        {
            return getFirstCursor();
        }

        @Override
        public ValueIterator getValues(int lockType)
        {
            return getCursor(lockType);
        }

        @Override
        public ValueIterator getValues()
        {
            return getFirstCursor();
        }
    }

    @Override
    public CountedIndex lookup(String term)
    {
        // Same as lookup(term, lockType) with lock type 0.
        return lookup(term, 0);
    }

    @Override
    public CountedIndex lookup(String term, int lockType)
    {
        termKeys.set(ftiIndex, term);
        List<IndexIterator2> iterators = Lists.newArrayList();
        // In mode 2, termKeys is a complete key, so one openValues call suffices. Otherwise keys
        // are scanned by prefix, and matchesFilter enforces the trailing components that are set.
        if (fullTextMode == 2)
        {
            IndexIterator2 values = index.openValues(termKeys, lockType);
            if (values != null && matchesFilter(termKeys))
            {
                iterators.add(values);
            }
        }
        else
        {
            SortedIndexIterator keyIterator = index.openKeyIterator(termKeys, termKeys, true, true, false, false, false);
            while (keyIterator.hasNext())
            {
                List<?> key = (List<?>) keyIterator.next();
                if (matchesFilter(key))
                {
                    IndexIterator2 values = keyIterator.getIndexValues(lockType);
                    if (values != null)
                    {
                        iterators.add(values);
                    }
                }
            }
        }
        return combineIterators(iterators);
    }

    /**
     * The caller's filter is tried first, and in mode 0 nothing else is checked. Otherwise each
     * non-null template component after ftiIndex must equal the key's, so template [a, t, x, null]
     * rejects key [a, t, y, z].
     */
    private boolean matchesFilter(List<?> key)
    {
        if (filter != null && !filter.apply(key))
        {
            return false; //doesn't match filter
        }
        if (fullTextMode == 0)
        {
            return true;
        }
        int size = masterKey.size();
        for (int i = ftiIndex + 1; i < size; i++)
        {
            Object masterKeyComponent = masterKey.get(i);
            if (masterKeyComponent != null && !masterKeyComponent.equals(key.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    private CountedIndex combineIterators(List<IndexIterator2> iterators)
    {
        // The collected iterators are merged into one, and the index's indexed-node count is
        // passed to the similarity wrapper.
        IndexIterator2 totalIterator = MergedIndexIterator.create(iterators);
        return new SimilarityIndexValueIterator(totalIterator, index.getNumberOfIndexedNodes());
    }
}
