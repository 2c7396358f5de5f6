/*
 * Captures a root page and a lockData flag so that execute can return, as a boxed Long, the value
 * requestConcurrentIndexGetStoragePages reports.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$50
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$50(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  /**
   * Has the same two-argument shape as the key count, statistics and next-id calls; only the
   * session method differs.
   */
  Long getStoragePages()
    throws IOException
  {
    return this.session.requestConcurrentIndexGetStoragePages(this.rootpage, this.lockData);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getStoragePages();
  }
}
