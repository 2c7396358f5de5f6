/*
 * Declares a cache of reader views keyed by LSN and read-only transaction, with a hook for
 * read-write commits at an LSN, clearing and a size count.
 */
package com.minetra.lucene.executor;

import com.minetra.lucene.interfaces.MinetraReadonlyTransactionIf;

public interface IndexSnapshotViewCacheIf {
	public void addIndexView(long lsn, MinetraReadonlyTransactionIf transaction,
			LuceneIndexEntryMultiReader view);

	public LuceneIndexEntryMultiReader getCacheView(long lsn,
			MinetraReadonlyTransactionIf transaction);

	public void notifyReadwriteCommit(long lsn);

	public void clear();

	public int size();
}
