/*
 * Shallow merge whose result goes into the destination index and descriptor given to the
 * superclass, while blacklists and the index context are read from a separate source descriptor
 * through the two overrides.
 */
package com.minetra.lucene.merge;

import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

public final class LiContextMerge extends ShallowIndexMerge {
  private final ExternalIndexDescriptor sourceLiContext;

  public LiContextMerge(LuceneExternalIndex destIndex, ExternalIndexDescriptor destLiCtx,
      ExternalIndexDescriptor srcLiCtx, TransactionSession session, String nextFinalSubIndexSegmentId,
      String forceUseSegmentForMerge, LuceneMergeTask liTask) {
    super(destIndex, destLiCtx, session, nextFinalSubIndexSegmentId, forceUseSegmentForMerge, liTask);
    this.sourceLiContext = srcLiCtx;
  }

  @Override
  protected LsnIndex getBlackLists() {
    return sourceLiContext.getBlackLists(getSession());
  }

  @Override
  ExternalIndexDescriptor getLiCtx() {
    return sourceLiContext;
  }

}
