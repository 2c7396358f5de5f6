package com.minetra.xquery.fts.search;

import com.minetra.core.index.PositionedIndex;

/**
 * Internal interface used by positional scorers.
 */
interface PositionIterator extends PositionedIndex {

	boolean advance();

	int currentPosition();

	/**
	 * Covers values are 1 or 0, or -1 when unknown.
	 */
	int getCoversStart();

	int getCoversEnd();

	int getFactor();
}
