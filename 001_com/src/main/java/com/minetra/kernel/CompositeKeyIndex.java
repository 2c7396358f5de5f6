package com.minetra.kernel;

import com.minetra.core.index.IndexAccess;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexIterator2;

import java.util.Iterator;
import java.util.List;

/**
 * Composite key B+-tree index.
 */
final class CompositeKeyIndex implements IndexAccess {

    /** Index implementation */
    private final BTreeIndex index;

    /** Non-null types of keys */
    private final List<Integer> keyTypes;

    /** Number of indexed values */
    private final long numberOfIndexedValues;

    /**
     * Key iterator that returns each key unpacked into a list of Java objects.
     */
    final class CompositeKeyIterator implements IndexCursor {

        private final ConcurrentKeyIterator iterator;

        CompositeKeyIterator(ConcurrentKeyIterator iterator) {
            this.iterator = iterator;
        }

        /**
         * @see com.minetra.core.index.IndexCursor#hasNext()
         */
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        /**
         * @see com.minetra.core.index.IndexCursor#next()
         */
        @Override
        public Object next() {
            byte[] next = iterator.next();

            // Each key is unpacked into a list of values using keyTypes in order.
            return IndexBase.unpackKeyOfList(next, keyTypes, index.getSession());
        }

        /**
         * @see com.minetra.core.index.IndexCursor#currentNode()
         */
        @Override
        public IndexIterator2 currentNode() {
            return iterator.getValueIterator();
        }
    }

    /**
     * Constructor.
     * @param index <b>BTreeIndex</b> index implementation
     * @param keyTypeList list of types of keys (non-null)
     * @param numberOfIndexedValues number of indexed values
     */
    CompositeKeyIndex(
            BTreeIndex index,
            List<Integer> keyTypeList,
            long numberOfIndexedValues) {
        this.index = index;
        this.keyTypes = keyTypeList;
        this.numberOfIndexedValues = numberOfIndexedValues;
    }

    /**
     * Get the keys between specified bounds.
     * @param start <b>Object</b> start key (a list of key values)
     * @param end <b>Object</b> end key (a list of key values)
     * @param startPrefix whether the start key is a prefix
     * @param endPrefix whether the end key is a prefix
     * @param startExclusive whether the start key itself is excluded
     * @param endExclusive whether the end key itself is excluded
     * @param descending true if sorting order is descending; otherwise false (ascending)
     * @return an iterator
     *
     * @see com.minetra.core.index.IndexAccess#getKeysInRange(Object, Object,boolean,boolean,boolean,boolean,boolean)
     */
    @Override
    public IndexCursor getKeysInRange(
            Object start, Object end,
            boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive,
            boolean descending) {

        ConcurrentKeyIterator iterator;
        byte[] searchKey1;
        byte[] searchKey2;

        searchKey1 = packKey(start);

        // performance tweak
        if (end == start) {
            // This is an identity test only. Equal but distinct lists are packed twice with the
            // same result.
            searchKey2 = searchKey1;
        } else {
            searchKey2 = packKey(end);
        }

        // get an iterator over all matching keys
        iterator = index.getKeyIterator(
                searchKey1,
                searchKey2,
                startPrefix,
                endPrefix,
                startExclusive,
                endExclusive,
                descending);

        return new CompositeKeyIterator(iterator);
    }

    /**
     * Lookup a match for the key.
     * @param key <b>Object</b> search value
     * @param lockType kind of locking to perform
     *
     * @see com.minetra.core.index.IndexAccess#lookup(Object, int)
     */
    @Override
    public IndexIterator2 lookup(Object key, int lockType) {
        byte[] searchKey = packKey(key);
        return index.lookupValues(searchKey, lockType);
    }

    private byte[] packKey(Object key) {
        // The key must be a List; anything else fails with a ClassCastException.
        List<?> keyList = (List<?>)key;
        byte[] searchKey;
        int searchKeylen;

        searchKeylen = packedKeyLength(keyList);
        searchKey = new byte[searchKeylen];
        packKeyInto(searchKey, keyList);

        return searchKey;
    }

    /**
     * Must compute exactly what packKeyInto writes. Packing stops at the first null element, at
     * the end of the list, or when keyTypes runs out. Each variable-length part followed by
     * another part gets one extra byte. Example: a variable-length part of length 5 followed by a
     * part of length 8 gives 5 + 1 + 8 = 14. An empty list throws IndexOutOfBoundsException.
     */
    private int packedKeyLength(List<?> keyList) {
        Iterator<Integer> keyTypeIter = keyTypes.iterator();
        int result = 0;

        int i = 0;
        int size = keyList.size();

        for (;;) {
            Object nodekey = keyList.get(i);
            if (nodekey == null) {
                return result;
            }

            // keyTypes must not be empty while the first element is non-null; next() would throw
            // NoSuchElementException.
            int nodekeytype = (keyTypeIter.next()).intValue();

            result += IndexBase.packedKeyLengthOfObject(nodekey, nodekeytype);

            if (i == size-1) {
                break;
            }
            if (!keyTypeIter.hasNext()) {
                break;
            }

            if (IndexBase.isVariableLengthKey(nodekeytype)) {
                result++;
            }
            i++;
        }

        return result;
    }

    /**
     * Mirrors packedKeyLength step for step, so offsets stay inside the array that was sized by
     * it.
     */
    private void packKeyInto(byte[] searchKey, List<?> keyList) {
        Iterator<Integer> keyTypeIter = keyTypes.iterator();
        int spos = 0;

        int i = 0;
        int size = keyList.size();

        for (;;) {
            Object nodekey = keyList.get(i);
            if (nodekey == null) {
                return;
            }

            int nodekeytype = (keyTypeIter.next()).intValue();

            IndexBase.packKeyOfObject(searchKey, spos, nodekey, nodekeytype);

            if (i == size-1) {
                break;
            }
            if (!keyTypeIter.hasNext()) {
                break;
            }

            spos += IndexBase.packedKeyLengthOfObject(nodekey, nodekeytype);
            if (IndexBase.isVariableLengthKey(nodekeytype)) {
                // The extra byte counted in packedKeyLength is skipped here, not written.
                spos++;
            }
            i++;
        }
    }

    /**
     * How many nodes are indexed in this index?
     * @return <b>long</b> number of indexed nodes
     *
     * @see com.minetra.core.index.IndexAccess#getNumberOfIndexedNodes()
     */
    @Override
    public long getNumberOfIndexedNodes() {
        // Returns the count passed in at construction; it is not recomputed.
        return this.numberOfIndexedValues;
    }
}
