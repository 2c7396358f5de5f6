/*
 * Base for creators that feed posting keys for documents into an index being built, all sharing
 * one IndexCache. The insert overloads all lead to insertKeyWithLengthAndDate, filling in length 0
 * and a null date range as defaults. Indexes queued with addIndex are attached to getIndex() only
 * when addPendingIndexes runs.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.util.ComparableRange;

import java.util.Date;
import java.util.List;

abstract class IndexCreator {
	private final IndexCache cache;
	private final List<BaseIndex2> pendingIndexes = Lists.newArrayList();

	IndexCreator(IndexCache cache) {
		this.cache = cache;
		// Registering here means every creator is included in the cache's flush and finish passes.
		cache.addCreator(this);
	}

	final IndexCache getCache() {
		return cache;
	}
	final void insertKey(CompositePostingInternal in, long docId) {
		insertKeyWithLength(in, docId, 0);
	}

    abstract IndexBase getIndex();

    abstract Session getSession();
	
	void insertKeyWithLength(CompositePostingInternal in, long docId, int length) {
	    insertKeyWithLengthAndDate(in, docId, length, null);
	}

    abstract void insertKeyWithLengthAndDate(CompositePostingInternal in, long docId, final int length, final ComparableRange<Date> comparableRange);
	
	void insertExternalKey(CompositePostingImpl in, long docId) {
	    // Creators that accept external postings must override this; the base version always
	    // throws INTERNAL_ERROR.
	    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Classes meant to use this method (ExternalIndexCreator), MUST override it"); 
	}
	abstract void flushCache();

	abstract void finishCreation();

    abstract void resetAfterFlush();

    void addIndex(BaseIndex2 ind) {
		pendingIndexes.add(ind);
	}
		
	protected void addPendingIndexes() {
		IndexBase index = getIndex();
		for (BaseIndex2 ind : pendingIndexes) {
			index.addIndex(ind);
		}
		resetAfterFlush();
		// Clearing after the add loop keeps a later call from attaching the same indexes again.
		pendingIndexes.clear();
	}
}
