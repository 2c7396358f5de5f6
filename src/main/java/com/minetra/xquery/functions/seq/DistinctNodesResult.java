/*
 * Streams nodes from an inner result and passes each node only the first time its page-and-slot
 * key appears. Keys are kept as primitive longs in a fastutil LongOpenHashSet, so identity is
 * decided by that key, not by object equality.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public class DistinctNodesResult extends XQueryResult {
	private final LongOpenHashSet primitiveLongSet = new LongOpenHashSet();
	final private XQueryResult result;
	
	public DistinctNodesResult(ExprInfo info, final XQueryContext context, XQueryResult result) {
		super(info, context);
		this.result = result;
	}
	
	public XQueryValueIf getNext() {
		for (;;) {
			XQueryValueIf value = result.getNext();
			if (value == null) {
				// free as much memory as possible
                primitiveLongSet.clear();
				return null;
			}

            // Every item is taken as a node. add returns false for a key already seen, so a node
            // reached twice is returned once.
            if(primitiveLongSet.add(value.asNode().getPageAndSlot()))
				return value;
		}
	}

	public int getProperties() {
		return result.getProperties() | 1;
	}
	
	public int getQueryResultSizeEstimation() {
        // The inner estimate is returned unchanged, although dropped duplicates can make the
        // actual count smaller.
        return result.getQueryResultSizeEstimation();
    }
}
