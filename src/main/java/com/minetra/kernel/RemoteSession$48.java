/*
 * Captures a root page and a lockData flag so that execute can return the statistics array the
 * session produces through requestConcurrentIndexGetStatistics.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$48
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$48(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  /**
   * The long array is returned as received; this class neither copies nor inspects it.
   */
  long[] getStatistics()
    throws IOException
  {
    return this.session.requestConcurrentIndexGetStatistics(this.rootpage, this.lockData);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getStatistics();
  }
}
