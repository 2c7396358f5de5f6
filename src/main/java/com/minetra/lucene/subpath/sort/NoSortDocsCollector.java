/*
 * Collects hits in arrival order without ranking them, so no queue is passed to the superclass.
 * Each new document with a non-negative score is appended to a list and may raise the maximum
 * score. When the list reaches the window size, collect throws FullWindowSizeException to stop
 * collection early, and topDocs returns the list in the order it was collected.
 */
package com.minetra.lucene.subpath.sort;

import com.google.common.collect.Lists;
import com.minetra.kernel.TransactionSession;
import com.minetra.xDB_10_5_11.AbstractSessionCollector;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class NoSortDocsCollector extends AbstractSessionCollector<ScoreDoc> {
	private final int windowSize;
	private final List<ScoreDoc> hits = Lists.newArrayList();

	public NoSortDocsCollector(int window, TransactionSession localSession) {
		super(null, localSession);
		this.windowSize = window;
	}

	private NoSortDocsCollector(int window, NoSortDocsCollector original) {
		super(null, original);
		this.windowSize = window;
	}

	@Override
	public AbstractSessionCollector<ScoreDoc> createCollector(int winSize) {
		return new NoSortDocsCollector(winSize, this);
	}

	@Override
	public void collect(int doc) throws IOException {
		checkInterrupt();
		totalHits++;
		int newDoc = toGlobalDoc(doc);
		if (isCollected(newDoc)) {
			return;
		}
		float score = getScore();
		// A document with a negative score is still marked, so a later visit returns early instead
		// of checking it again.
		markCollected(newDoc);
		// Only hits with a non-negative score are kept
		if (score >= 0) {
			ScoreDoc scoreDoc = new ScoreDoc(newDoc, score);
			hits.add(scoreDoc);
			updateMaxScore(score);
			// The check runs after the add, so with a window of 3 the third kept hit is stored
			// before the exception is thrown, and a window of 0 or less throws on the first kept
			// hit.
			if (hits.size() >= windowSize) {
				throw new FullWindowSizeException();
			}
		}
	}

	protected int topDocsSize() {
		return hits.size();
	}

	@Override
	public TopDocs topDocs() {
		ScoreDoc[] results = new ScoreDoc[hits.size()];
		hits.toArray(results);
		return new TopDocs(Integer.MAX_VALUE, results, getMaxScore());
	}

	/**
	 * Thrown when the number of collected hits reaches the window size.
	 */
	public static final class FullWindowSizeException extends RuntimeException {
		private FullWindowSizeException() {
			super("Window size is full now");
		}
	}
}
