/*
 * Captures a root page and a lockData flag so that execute can return the List of Longs obtained
 * from requestConcurrentIndexPagesList.
 */
package com.minetra.kernel;

import java.io.IOException;
import java.util.List;

class RemoteSession$54
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$54(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  /**
   * The list is returned by reference, so callers share whatever instance the session produced.
   */
  List<Long> getPagesList()
    throws IOException
  {
    return this.session.requestConcurrentIndexPagesList(this.rootpage, this.lockData);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getPagesList();
  }
}
