/*
 * Adapts a concurrent index to composite keys: each key is a List whose elements are packed into
 * one byte array by keyTypeList before range scans and lookups. Keys returned by the iterator are
 * unpacked with the same type list. packedKeyLengthOfList and packKeyOfList walk the list
 * identically, so the computed length matches the bytes written.
 */
package com.minetra.kernel;

import com.minetra.core.index.CompositeIndexProxy;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexKeyWithPositionsIterator;
import com.minetra.core.index.IndexValueIterator;

import java.util.Iterator;
import java.util.List;

final class ConcurrentFullTextIndexProxy implements CompositeIndexProxy {
	final class KeyIterator implements IndexKeyWithPositionsIterator {
		private final ConcurrentIndexRefKeyIterator iterator;

		KeyIterator(ConcurrentIndexRefKeyIterator iterator) {
			this.iterator = iterator;
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Object next() {
			byte[] next = iterator.next();
			// Inner rather than static so it can reach the proxy's keyTypeList and index when
			// unpacking.
			return IndexBase.unpackKeyOfList(next, keyTypeList, index.getSession());
		}

		public IndexValueIterator getValues() {
			return iterator.getFullTextValues();
		}
	}

	private final LocalConcurrentIndexRef index;
	private final List<Integer> keyTypeList;
	private final long numberOfIndexedValues;

	ConcurrentFullTextIndexProxy(LocalConcurrentIndexRef index, List<Integer> keyTypeList, long numberOfIndexedValues) {
		this.index = index;
		this.keyTypeList = keyTypeList;
		this.numberOfIndexedValues = numberOfIndexedValues;
	}

	public IndexKeyWithPositionsIterator getKeysInRange(Object start, Object end,
		boolean startPrefix, boolean endPrefix,
		boolean startExclusive, boolean endExclusive,
		boolean descending) {
		byte[] startKey = packKey(start);
		byte[] endKey;
		// Identity check: when the caller passes the same object for both bounds, the packed start
		// key is reused instead of packing it twice.
		if(end == start) {
			endKey = startKey;
		} else {
			endKey = packKey(end);
		}
		ConcurrentIndexRefKeyIterator iterator = index.getKeysInRange(startKey, endKey,
			startPrefix, endPrefix, startExclusive, endExclusive, descending);
		return new KeyIterator(iterator);
	}

	public IndexValueIterator lookup(Object key, int lockType) {
		byte[] searchKey = packKey(key);
		return index.lookup(searchKey, lockType);
	}

	private byte[] packKey(Object key) {
		// The key must be a List; any other type raises ClassCastException.
		List<?> keyList = (List<?>) key;
		int searchKeylen = packedKeyLengthOfList(keyList);
		byte[] searchKey = new byte[searchKeylen];
		packKeyOfList(searchKey, keyList);
		return searchKey;
	}

	private int packedKeyLengthOfList(List<?> keyList) {
		Iterator<Integer> keyTypeIter = keyTypeList.iterator();
		int size = keyList.size();
		int total = 0;
		// Stops at the first null element, after the list's last element, or when key types run
		// out; an empty list fails at get(0). Each non-final variable-length element adds one
		// byte, e.g. a variable-length element then a fixed one totals len(first) + 1 +
		// len(second).
		for(int i = 0; ; ++i) {
			Object nodekey = keyList.get(i);
			if(nodekey == null) {
				break;
			}
			int nodekeytype = keyTypeIter.next();
			total += IndexBase.packedKeyLengthOfObject(nodekey, nodekeytype);
			/* Is it the last item of the list? */

			if(i == size - 1 || !keyTypeIter.hasNext()) {
				break;
			}

			if(IndexBase.isVariableLengthKey(nodekeytype)) {
				++total;
			}
		}
		return total;
	}

	private void packKeyOfList(byte[] searchKey, List<?> keyList) {
		Iterator<Integer> keyTypeIter = keyTypeList.iterator();
		int size = keyList.size();
		int total = 0;
		// Mirrors packedKeyLengthOfList: total advances only after an element is written, and the
		// extra byte after a variable-length element is skipped, not written by this loop.
		for(int i = 0; ; ++i) {
			Object nodekey = keyList.get(i);
			if(nodekey == null) {
				break;
			}
			int nodekeytype = keyTypeIter.next();
			IndexBase.packKeyOfObject(searchKey, total, nodekey, nodekeytype);
			/* Is it the last item of the list? */

			if(i == size - 1 || !keyTypeIter.hasNext()) {
				break;
			}

			total += IndexBase.packedKeyLengthOfObject(nodekey, nodekeytype);
			if(IndexBase.isVariableLengthKey(nodekeytype)) {
				++total;
			}
		}
	}

	public long getNumberOfIndexedNodes() {
		return numberOfIndexedValues;
	}
}
