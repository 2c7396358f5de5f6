/*
 * lessThan ranks cursors by current node id and breaks ties by the position within that node.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.util.PriorityQueue;

final class PositionQueue extends PriorityQueue<PositionCursor> {

	@Override
		public boolean lessThan( final PositionCursor pp1, final PositionCursor pp2 ) {
			return pp1.current == pp2.current ? pp1.position < pp2.position :
				pp1.current < pp2.current;
		}
}
