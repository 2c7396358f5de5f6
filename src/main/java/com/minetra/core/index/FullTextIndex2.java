/*
 * Answers full-text queries against an IndexAccess whose keys are lists holding the term at
 * position ftiIndex. openIndex returns each distinct term matching a prefix once, and its
 * iterator's currentNode merges the value iterators of every key carrying that term.
 * openPositionalIndex collects the value iterators of all keys matching a term and the master
 * key's fixed trailing components. The collected iterators are merged and scored against the
 * number of indexed nodes. Both calls overwrite the term slot of a key list the instance keeps, so
 * successive calls share that state.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public final class FullTextIndex2 implements IndexIteratorFactory {

    private final IndexAccess index;
    /**
     * Null entries of masterKey after ftiIndex act as wildcards in passesFilter.
     */
    private final List<?> masterKey;
    private final int ftiIndex;
    private final List<Object> prefixKey;
    private final List<Object> termKey;
    private final int matchMode;
    private final Predicate<Object> filter;


    public FullTextIndex2(IndexAccess index, List<?> masterKey, int ftiIndex, Predicate<Object> filter) {
        this.index = index;
        this.masterKey = masterKey;
        this.ftiIndex = ftiIndex;
        this.filter = filter;

        // prefixKey holds the leading components plus one term slot, and termKey copies the whole
        // master key; each call sets only the ftiIndex slot.
        prefixKey = new ArrayList<Object>(masterKey.subList(0, ftiIndex));
        prefixKey.add(null);
        termKey = new ArrayList<Object>(masterKey);

        List<?> keysAfterFullTextIndex = masterKey.subList(ftiIndex + 1, masterKey.size());

        // matchMode is 2 when every component after ftiIndex is non-null, including when there are
        // none, 1 when some are, and 0 when none are; [a, term, null, y] with ftiIndex 1 gives 1.
        if (Iterables.all(keysAfterFullTextIndex, Predicates.notNull())) {
            matchMode = 2;

        } else {
            if (Iterables.any(keysAfterFullTextIndex, Predicates.notNull())) {
                matchMode = 1;
            } else {
                matchMode = 0;
            }
        }
    }

    // complete term prefix search

    /**
     * Iterates over the distinct full text terms of the index keys that start with the master key components
     * before the fulltext component followed by the given key and that pass the filter.
     */
    @Override
    public PositionalIterator openIndex(String key) {
        // The shared prefixKey's term slot is overwritten on every call.
        prefixKey.set(ftiIndex, key);
        IndexCursor iterator = index.getKeysInRange(prefixKey, prefixKey, true, true, false, false, false);
        return new TermPrefixIterator(iterator);
    }

    // term lookup

    @Override
    public IndexScanner openPositionalIndex(String term) {
        termKey.set(ftiIndex, term);
        List<IndexIterator2> iterators = Lists.newArrayList();
        // With every trailing component fixed, termKey names one exact key and a direct lookup is
        // enough. Otherwise the range scan visits candidate keys, and passesFilter drops those
        // whose fixed trailing components differ.
        if (matchMode == 2) {
            IndexIterator2 values = index.lookup(termKey, 0);
            if (values != null && passesFilter(termKey)) {
                iterators.add(values);
            }
        } else {
            IndexCursor keyIterator = index.getKeysInRange(termKey, termKey, true, true, false, false, false);
            while (keyIterator.hasNext()) {
                List<?> key = (List<?>) keyIterator.next();
                if (passesFilter(key)) {
                    IndexIterator2 values = keyIterator.currentNode();
                    if (values != null) {
                        iterators.add(values);
                    }
                }
            }
        }
        return combine(iterators);
    }


    private boolean passesFilter(List<?> key) {
        // The caller's filter sees the whole key first. Each non-null master component after
        // ftiIndex must then equal the key's component at the same position; in mode 0 all of them
        // are null, so the method returns early.
        if (filter != null && !filter.apply(key)) {
            return false;
        }
        if (matchMode == 0) {
            // any match is OK
            return true;

        }
        int size = masterKey.size();
        for (int i = ftiIndex + 1; i < size; i++) {
            Object masterKeyComponent = masterKey.get(i);
            if (masterKeyComponent != null && !masterKeyComponent.equals(key.get(i))) {
                return false;
            }
        }
        return true;
    }

    private IndexScanner combine(List<IndexIterator2> iterators) {
        // The merged iterator is scored against the index's total node count.
        IndexIterator2 totalIterator = IndexMerger.merge(iterators);
        return new ScoredIndexIterator(totalIterator, index.getNumberOfIndexedNodes());
    }

    /**
     * Yields each term once by comparing it with the last returned term, so a repeated term is
     * skipped only if it comes directly after the same term in cursor order. pending marks a key
     * already fetched but not yet returned.
     */
    private final class TermPrefixIterator implements PositionalIterator {
        private final IndexCursor keyIterator;
        private boolean pending;
        private List<?> nextKeys;
        private Object lastTerm;

        private TermPrefixIterator(IndexCursor iterator) {
            keyIterator = iterator;
        }

        @Override
        public boolean hasNext() {
            if (pending) {
                return true;
            }
            while (keyIterator.hasNext()) {
                List<?> nextIndexKeys = (List<?>) keyIterator.next();
                if (passesFilter(nextIndexKeys)) {
                    Object fullTextComponent = nextIndexKeys.get(ftiIndex);
                    if (!fullTextComponent.equals(lastTerm)) {
                        pending = true;
                        nextKeys = nextIndexKeys;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            pending = false;
            lastTerm = nextKeys.get(ftiIndex);
            return lastTerm;
        }

        @Override
        public IndexScanner currentNode() {
            // currentNode must follow next() before any further hasNext(): once a look-ahead key
            // is pending, the cursor no longer sits on the returned term.
            if (pending) {
                throw new IllegalStateException();
            }
            List<IndexIterator2> iteratorList = Lists.newArrayList();
            iteratorList.add(keyIterator.currentNode());
            // Keeps consuming keys with the same term and collects their value iterators. It stops
            // at the first different term and leaves that key pending for the next hasNext.
            while (keyIterator.hasNext()) {
                List<?> nextIndexKeys = (List<?>) keyIterator.next();
                if (passesFilter(nextIndexKeys)) {
                    Object fullTextComponent = nextIndexKeys.get(ftiIndex);
                    if (!fullTextComponent.equals(lastTerm)) {
                        pending = true;
                        nextKeys = nextIndexKeys;
                        break;
                    } else {
                        iteratorList.add(keyIterator.currentNode());
                    }
                }
            }
            return combine(iteratorList);
        }
    }
}
