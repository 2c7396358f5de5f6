package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.XQueryContext;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * Filters duplicate nodes out of a sequence. Nodes are identified by their
 * page and slot; the first occurrence of each node is returned.
 */
public class UniqueNodeExpr extends ResultSequence {

	private final LongOpenHashSet seenKeys = new LongOpenHashSet();
	private final ResultSequence inputSeq;

	public UniqueNodeExpr(ExprInfo info, XQueryContext xQueryContext, ResultSequence result) {
		super(info, xQueryContext);
		inputSeq = result;
	}

	@Override
	public Item nextItem() {
		while (true) {
			Item value = inputSeq.nextItem();
			if (value == null) {
				// Clearing at the end releases the seen keys. A node is identified by its page and
				// slot only.
				seenKeys.clear();
				return null;
			} else if (seenKeys.add(value.getNode().getPageAndSlot())) {
				return value;
			}
			// value already seen
		}
	}

	@Override
	public int getFlags() {
		return inputSeq.getFlags() | 1;
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return inputSeq.getQueryResultSizeEstimation();
	}
}
