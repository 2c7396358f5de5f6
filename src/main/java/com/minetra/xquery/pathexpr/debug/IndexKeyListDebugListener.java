/*
 * Declares one callback for each way two index key lists can relate (equivalent, contained,
 * overlap, disjoint, partial), plus finish. The overlap and disjoint callbacks also pass a boolean
 * about ikl1.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

public interface IndexKeyListDebugListener {
	public void reportEquivalent(final IndexKeyList ikl1, final IndexKeyList ikl2);

	public void reportContained(final IndexKeyList ikl1, final IndexKeyList ikl2);

	public void reportOverlap(final IndexKeyList ikl1, final IndexKeyList ikl2,
			final boolean ikl1Evaluated);

	public void reportDisjoint(final IndexKeyList ikl1, final IndexKeyList ikl2,
			final boolean ikl1Evaluated);

	public void reportPartial(final IndexKeyList ikl1, final IndexKeyList ikl2);

	public void finish();
}
