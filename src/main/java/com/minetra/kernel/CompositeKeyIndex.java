/*
 * Adapts a BTreeIndex to keys made of several typed components, given as a List and packed into
 * one byte array in the order of keyTypes. Range scans pack both bounds and open a
 * ConcurrentKeyIterator. The wrapper unpacks each returned key back into a list. Value lookups
 * pack the key and seek it in the same index. computeKeyLength and packKeyInto walk the components
 * with the same stopping rules, so the array is sized exactly for what is written.
 */
package com.minetra.kernel;

import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.KeyIndex;
import com.minetra.core.index.SortedIndexIterator;
import com.minetra.core.index.ValueIterator;
import com.minetra.util.ComparableRange;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class CompositeKeyIndex implements KeyIndex {

    final class CompositeKeyIterator implements SortedIndexIterator {
        private final ConcurrentKeyIterator iterator;

        CompositeKeyIterator(final ConcurrentKeyIterator iterator) { this.iterator = iterator; }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Object next() {
            final byte[] next = iterator.advance();
            // Converts the raw key bytes back into a component list, using the same keyTypes and
            // the index's session.
            return IndexBase.unpackKeyOfList(next, keyTypes, index.getIndexSession());
        }

        @Override
        public IndexIterator2 getIndexValues() { return getIndexValues(0); }

        @Override
        public IndexIterator2 getIndexValues(final int lockType) {
            return iterator.getIndexValues(lockType);
        }

        @Override
        public ValueIterator getValues(final int i) {  return getIndexValues(i); }

        @Override
        public ValueIterator getValues() {  return getIndexValues(); }
    }
    private final BTreeIndex index;
    private final List<Integer> keyTypes;
    private final long numberOfIndexedValues;
    private final ComparableRange<Date> dateRange;

    CompositeKeyIndex(final BTreeIndex index, final List<Integer> keyTypeList, final long numberOfIndexedValues, final ComparableRange<Date> dateRange) {
        this.index = index;
        this.keyTypes=keyTypeList;
        this.numberOfIndexedValues = numberOfIndexedValues;
        this.dateRange = dateRange;
    }

    @Override
    public SortedIndexIterator openKeyIterator(final Object start, final Object end, final boolean startPrefix, final boolean endPrefix, final boolean startExclusive, final boolean endExclusive, final boolean descending) {
        final byte[] startKey=packKey(start);
        // The identity test lets a single-key range reuse the packed start key instead of packing
        // the same list twice.
        final byte[] endKey=end==start ? startKey : packKey(end);
        final ConcurrentKeyIterator iterator=index.openRangeIterator(startKey, endKey, startPrefix, endPrefix, startExclusive, endExclusive, descending, dateRange);
        return new CompositeKeyIterator(iterator);
    }

    @Override
    public IndexIterator2 openValues(final Object key, final int lockType) {
        final byte[] searchKey=packKey(key);
        return index.seekIterator(searchKey, lockType, dateRange);
    }

    private byte[] packKey(final Object key) {
        // The key must be a List; any other object makes this cast throw ClassCastException.
        final List<?> keyList=(List<?>) key;
        final int searchKeylen=computeKeyLength(keyList);
        final byte[] searchKey=new byte[searchKeylen];
        packKeyInto(searchKey, keyList);
        return searchKey;
    }

    private int computeKeyLength(final List<?> keyList) {
        final Iterator<Integer> keyTypeIter=keyTypes.iterator();
        final int size=keyList.size();
        int total=0;
        // Components are taken in order until one is null, the list's last element has been
        // packed, or keyTypes runs out. So a list such as [a, null] packs only a.
        for(int i = 0; ; ++i) {
            final Object nodekey=keyList.get(i);
            if(nodekey==null)  break;
            final int nodekeytype = keyTypeIter.next();
            total+=IndexBase.packedKeyLengthOfObject(nodekey, nodekeytype);
            if (i == size - 1 || !keyTypeIter.hasNext()) {
                break;
            }
            // A variable-length component that is followed by another one gets one extra byte. For
            // example, if the first component is variable-length and packs to 3 bytes and the
            // second packs to 8, the total is 3 + 1 + 8 = 12.
            if (IndexBase.isVariableLengthKey(nodekeytype)) {
                ++total;
            }
        }
        return total;
    }

    private void packKeyInto(final byte[] searchKey, final List<?> keyList) {
        final Iterator<Integer> keyTypeIter=keyTypes.iterator();
        final int size=keyList.size();
        int total=0;
        // Mirrors computeKeyLength: each component is written at offset total, then the offset
        // moves past it plus any extra byte. In the 12-byte example the second component starts at
        // offset 4. A change to either loop must be made in the other as well.
        for(int i = 0; ; ++i) {
            final Object nodekey=keyList.get(i);
            if(nodekey==null)  break;
            final int nodekeytype = keyTypeIter.next();
            IndexBase.packKeyOfObject(searchKey, total, nodekey, nodekeytype);
            if (i == size - 1 || !keyTypeIter.hasNext()) {
                break;
            }
            total+=IndexBase.packedKeyLengthOfObject(nodekey, nodekeytype);
            if (IndexBase.isVariableLengthKey(nodekeytype)) {
                ++total;
            }
        }
    }

    @Override
    public long getNumberOfIndexedNodes() {
        return numberOfIndexedValues;
    }
}
