/*
 * Connects the generic database checker to kernel segments: each segment named by id is looked up
 * on the wrapped database and then verified or marked corrupt through its kernel segment, using
 * the session given at construction.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

class ConsistencyCheckerImpl extends CheckableDatabase
{
  private final TransactionSession session;

  public ConsistencyCheckerImpl(final DatabaseImpl db, final TransactionSession ses) {
    super(db);
    session = ses;
  }

  @Override
  public void reportCorruption(final String id, final Segment.SegmentCorruptionType corruptionType, final Object param) {
    final SegmentImpl seg = database.getSegment(id);
    seg.getKernelSegment().corrupt(session, corruptionType, param);
  }

  @Override
  public boolean checkSegmentById(final String id) {
    final SegmentImpl seg = database.getSegment(id);
    // Pages are verified with the writer selected for the administration-structures check option.
    final boolean result = seg.getKernelSegment().verifyPage(session, getWriter(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES));
    return result;
  }

}
