/*
 * A shallow merge into a destination index that takes its blacklists and reports its source
 * context from a separate source index context. The destination index, its context, session, next
 * final sub-index id, forced segment id and task go to LIShallowMerge.
 */
package com.minetra.lucene.merge;

import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.store.ExternalIndexBlackLists;

public final class CIMerge extends LIShallowMerge {
	
	
	
	/** Source index context */
	private final LIContext srcLiCtx;
	
	public CIMerge (LuceneExternalIndex liDest, LIContext destLiCtx, LIContext srcLiCtx, TransactionSession session,
			String nextFinalSubIndexId, String useSegId, LIMergeTask task) {
		super (liDest, destLiCtx, session, nextFinalSubIndexId, useSegId, task);
		this.srcLiCtx = srcLiCtx;
	}

	@Override
	protected ExternalIndexBlackLists getBlackLists() {
		return srcLiCtx.getExternalIndexBlackLists(getSession());
	}

	@Override
	LIContext getSourceLIContext () {
		return srcLiCtx;
	}
	

}
