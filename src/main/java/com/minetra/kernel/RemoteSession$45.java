/*
 * Defers a wait for the first node of a concurrent index. execute calls waitForFirstNode, which
 * passes the root page, lock type, timeout, lockData and date range, in that order, to
 * requestConcurrentIndexWaitForFirstNode and returns the boxed Long result.
 */
package com.minetra.kernel;

import com.minetra.util.ComparableRange;

import java.io.IOException;

class RemoteSession$45
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final int lockType;
  /**
   * timeout is a long passed through as is. Its unit and how zero or negative values behave are
   * decided by the session, not here.
   */
  private final long timeout;
  private final boolean lockData;
  private final ComparableRange dateRange;
  
  RemoteSession$45(RemoteSession session, long rootpage, int lockType, long timeout, boolean lockData, ComparableRange dateRange)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockType = lockType;
    this.timeout = timeout;
    this.lockData = lockData;
    this.dateRange = dateRange;
  }
  
  Long waitForFirstNode()
    throws IOException
  {
    return this.session.requestConcurrentIndexWaitForFirstNode(this.rootpage, this.lockType, this.timeout, this.lockData, this.dateRange);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return waitForFirstNode();
  }
}
