/*
 * Combines several Lucene index readers into one MultiReader built with closeSubReaders set to
 * false, so closing it leaves the sub-readers open. closeIndexReaders closes each of them through
 * AbstractExternalIndexTransaction.closeReader.
 */
package com.minetra.lucene.executor;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;

public class LuceneIndexEntryMultiReader extends MultiReader {
	LuceneIndexEntryMultiReader(IndexReader[] indexReaders) {
		super(indexReaders, false);
	}

	/**
	 * Sums the document counts of the sub-readers.
	 */
	synchronized public int countDocs() {
		int numDocs = 0;
		for (int i = 0; i < getSequentialSubReaders().size(); i++) {
			numDocs += getSequentialSubReaders().get(i).numDocs();
		}

		return numDocs;
	}

	public IndexReader[] getIndexReaders() {
		return getSequentialSubReaders().toArray(new IndexReader[0]);
	}

	public void closeIndexReaders() throws IOException {
		for (int i = 0; i < getSequentialSubReaders().size(); i++) {
			AbstractExternalIndexTransaction.closeReader(getSequentialSubReaders().get(i));
		}
	}
}
