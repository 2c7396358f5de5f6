/*
 * Exposes a concurrent index as a full-text term lookup: terms are encoded to bytes with Page's
 * string encoding and passed to the index. Keys coming back are decoded to Strings, and value
 * iterators are wrapped together with the indexed-value count for metrics.
 */
package com.minetra.kernel;

import com.minetra.core.index.FullTextIndexKeyIterator;
import com.minetra.core.index.FullTextIndexLookup;
import com.minetra.core.index.FullTextIndexValueIterator;
import com.minetra.core.index.IndexValueIterator;
import com.minetra.core.index.IndexValueWithMetricsIterator;

final class ConcurrentFullTextIndex implements FullTextIndexLookup {
	private static final class KeyIterator implements FullTextIndexKeyIterator {
		private final ConcurrentIndexRefKeyIterator iterator;
		private final long numberOfIndexedValues;

		private KeyIterator(ConcurrentIndexRefKeyIterator iterator, long numberOfIndexedValues) {
			this.iterator = iterator;
			this.numberOfIndexedValues = numberOfIndexedValues;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Object next() {
			byte[] next = iterator.next();
			// Decodes the whole key array, so each key must be exactly one encoded term with
			// nothing appended.
			return Page.decodeString(next, 0, next.length);
		}

		@Override
		public IndexValueWithMetricsIterator getValues() {
			IndexValueIterator iter = iterator.getFullTextValues();
			return new FullTextIndexValueIterator(iter, numberOfIndexedValues);
		}
	}

	private final LocalConcurrentIndexRef index;
	protected final long numberOfIndexedValues;

	ConcurrentFullTextIndex(LocalConcurrentIndexRef concurrentIndexRef,
		long numberOfIndexedValues)
	{
		this.index = concurrentIndexRef;
		this.numberOfIndexedValues = numberOfIndexedValues;
	}

	public FullTextIndexKeyIterator getKeyIteratorStartingWith(String term) {
		int len = Page.encodedLength(term);
		byte[] key = new byte[len];
		Page.writeString(key, 0, term);
		// The same key serves as start and end with both prefix flags set, inclusive and
		// ascending, so the range covers every key that begins with the encoded term.
		ConcurrentIndexRefKeyIterator iterator = index.getKeysInRange(key, key, true, true, false, false, false);
		return new KeyIterator(iterator, numberOfIndexedValues);
	}

	public IndexValueWithMetricsIterator lookup(String term) {
		int len = Page.encodedLength(term);
		byte[] key = new byte[len];
		Page.writeString(key, 0, term);
		// Lock type 0 is passed, the same value the key iterator's getValues() uses by default.
		IndexValueIterator iter = index.lookup(key, 0);
		return new FullTextIndexValueIterator(iter, numberOfIndexedValues);
	}
}
