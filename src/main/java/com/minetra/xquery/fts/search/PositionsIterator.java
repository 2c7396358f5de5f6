/*
 * Iterates the match positions of one hit and reports its coverage and a distance correction.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.MatchPositionsInfo;

interface PositionsIterator extends MatchPositionsInfo {
	public boolean hasNextMatchPosition();
	public int nextMatchPosition();
	public int coversStartPosition();
	public int coversLastPosition();
    public int getDistanceCorrection();
}
