/*
 * Defers a range scan over a concurrent index. The constructor captures the iterator, root page,
 * start key, three start options, the lockData flag and a date range. invokeVoid passes all of
 * them, in the same order, to requestConcurrentIndexGetKeysInRange. No value is returned, so keys
 * can reach the caller only through the iterator passed along.
 */
package com.minetra.kernel;

import com.minetra.util.ComparableRange;

import java.io.IOException;

class RemoteSession$34
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final ConcurrentKeyIterator iterator;
  private final long rootpage;
  private final byte[] startKey;
  private final boolean startPrefix;
  private final boolean startExclusive;
  private final boolean descending;
  private final boolean lockData;
  private final ComparableRange dateRange;
  
  RemoteSession$34(RemoteSession session, ConcurrentKeyIterator iterator, long rootpage, byte[] startKey, boolean startPrefix, boolean startExclusive, boolean descending, boolean lockData, ComparableRange dateRange)
  {
    session.super();
    this.session = session;
    this.iterator = iterator;
    this.rootpage = rootpage;
    // The key array is stored by reference, not copied. Changing its bytes before invokeVoid runs
    // therefore changes the request.
    this.startKey = startKey;
    this.startPrefix = startPrefix;
    this.startExclusive = startExclusive;
    this.descending = descending;
    this.lockData = lockData;
    this.dateRange = dateRange;
  }
  
  @Override
  void invokeVoid()
    throws IOException
  {
    this.session.requestConcurrentIndexGetKeysInRange(this.iterator, this.rootpage, this.startKey, this.startPrefix, this.startExclusive, this.descending, this.lockData, this.dateRange);
  }
}
