/*
 * Turns a FullTextResults stream of node ids into query result items. Each next call pulls the
 * next id and, when scores were requested, its score, then resolves the node through the index. It
 * returns a PathItem when the hit carries index path values and a scored node otherwise. For two
 * known result types it also records the hit's sorted field values, which getSortedFieldsValues
 * exposes until the next call.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.FullTextSearchable;
import com.minetra.core.index.external.ExternalIndexHitIterator;
import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.dom.DomNode;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xDB_10_3_0.PathItem;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public class NodeResultIterator implements QueryResultIterator {
	private final FullTextResults   resultIterator;
	private final boolean hasScores;
	private final FullTextSearchable index;
	/**
	 * Null until next has read a hit from a result type that supplies sorted field values.
	 */
	private Object sortedFieldsValues;

	public NodeResultIterator(final FullTextResults resultIterator, final boolean hasScore,
		final FullTextSearchable index) {
		this.resultIterator = resultIterator;
		this.hasScores      = hasScore;
		this.index          = index;
	}

	@Override
	public boolean hasNext() {
		return resultIterator.hasNextNode();
	}

	@Override
	public Item next() {
		if (!hasNext())
			throw new NoSuchElementException();

		final long     nodeId = resultIterator.nextNode();
		// Without scores every item gets the neutral score 1.0.
		final double score  = hasScores ? resultIterator.getScore() : 1.;
		final DomNode  node   = index.findNode(nodeId,0);
		List<Collection<String>> indexPathsValues = resultIterator.getIndexPathsValues();
		// Only these two result types expose sorted field values; for any other type the
		// previously stored value is left as it was.
		if(resultIterator instanceof ExternalIndexHitIterator){
			sortedFieldsValues = ((ExternalIndexHitIterator) resultIterator).getSortedFieldsValues();
  } else if(resultIterator instanceof com.minetra.kernel.QueryResults){
    sortedFieldsValues = ((com.minetra.kernel.QueryResults)resultIterator).getSortedFieldsValues();
  }
		if(indexPathsValues != null){
			return new PathItem(node, score, indexPathsValues);
		}
		return node.withScore(score);

	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return resultIterator.getQueryResultSizeEstimation();
	}

	public Object getSortedFieldsValues() {
		return sortedFieldsValues;
	}
}
