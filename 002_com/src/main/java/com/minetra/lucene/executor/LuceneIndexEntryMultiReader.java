package com.minetra.lucene.executor;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;

public class LuceneIndexEntryMultiReader extends MultiReader {
	LuceneIndexEntryMultiReader(IndexReader[] indexReaders) {
		// false keeps the sub-readers open when this reader closes. closeIndexReaders closes them
		// separately.
		super(indexReaders, false);
	}

	/**
	 * Sums the document counts of the sub-readers.
	 */
	@Override
	synchronized public int numDocs() {
		int numDocs = 0;
		for (int i = 0; i < subReaders.length; i++) {
			numDocs += subReaders[i].numDocs();
		}

		return numDocs;
	}

	/**
	 * Returns the subReaders array itself.
	 */
	public IndexReader[] getIndexReaders() {
		return subReaders;
	}

	public void closeIndexReaders() throws IOException {
		for (int i = 0; i < subReaders.length; i++) {
			MinetraTransactionalExternalIndexBasicImpl.closeIndexReaderSafely(subReaders[i]);
		}
	}
}
