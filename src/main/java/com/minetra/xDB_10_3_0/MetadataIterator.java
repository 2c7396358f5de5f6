package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomBasicLibraryChild;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the table bucket by bucket, following each chain. hasNext() fetches the successor lazily,
 * and next() clears it so the following hasNext() looks past current. A null table gives an empty
 * iteration.
 */
public final class MetadataIterator implements Iterator<MetadataEntry> {
	private final ObjectHashTable metadata;
	private final int length;
	private int code;
	private int bucket;
	private MetadataEntry current;
	private MetadataEntry next;
	// The entry before current in its bucket chain, or null if current is
	// the first entry of its bucket.
	private MetadataEntry prevChain;
	// The entry before next in its bucket chain, or null if next is the
	// first entry of its bucket.
	private MetadataEntry chainHead;

	MetadataIterator(ObjectHashTable metadata) {
		this.metadata = metadata;
		if (metadata == null) {
			length = 0;
		} else {
			length = metadata.getTableLength();
			// Stops at the first non-empty bucket. If there is none, next stays null.
			while ((next = metadata.getTableEntry(bucket)) == null) {
				if (++bucket >= length) {
					break;
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		if (next == null) {
			if (current == null) {
				// end of list
				return false;
			} else {
				next = current.getNext();
				if (next == null) {
					chainHead = null;
					do {
						if (++bucket >= length) {
							// end of list
							return false;
						}
						next = metadata.getTableEntry(bucket);
					} while (next == null);
				} else {
					chainHead = current;
				}
			}
		}
		return true;
	}

	@Override
	public MetadataEntry next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		code = bucket;
		current = next;
		prevChain = chainHead;
		next = null;
		return current;
	}

	@Override
	public void remove() {
		// Calling remove twice, or before next(), throws because current is cleared on removal.
		if (current == null) {
			throw new IllegalStateException();
		}
		// The successor must be read from current before current is unlinked and deleted.
		hasNext(); // force lookahead for 'next'
		final DomBasicLibraryChild node = metadata.getOwner();
		if (current.isMarked()) {
			node.markMetadataChanged();
		}

		node.removeMetadataEntry(current, false);

		// the entry that takes current's place in the chain
		final MetadataEntry replacement;
		// A null chainHead means the successor lies in a later bucket. Current was then the last
		// entry of its chain, and nothing takes its place.
		if (chainHead == null) {
			assert bucket > code;
			replacement = null;
		} else {
			assert bucket == code;
			assert chainHead.equals(current);
			// Current is leaving the chain, so a later remove of next must patch current's
			// predecessor instead.
			chainHead = prevChain;
			replacement = next;
		}
		if (prevChain == null) {
			metadata.setTableEntry(code, replacement);
		} else {
			// patch the previous entry
			prevChain.setNext(replacement);
		}

		// one entry fewer
		metadata.setNumEntries(metadata.getNumEntries() - 1);

		// clean the persistent memory
		current.deletePersistentObject();
		current = null;
	}
}
