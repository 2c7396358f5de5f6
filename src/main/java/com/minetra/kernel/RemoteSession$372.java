/*
 * Holds a page id so that execute can return the current file size the session reports through
 * requestGetCurrentFileSize.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$372
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long pageid;
  
  RemoteSession$372(RemoteSession session, long pageid)
  {
    session.super();
    this.session = session;
    this.pageid = pageid;
  }
  
  /**
   * The result goes back as a boxed Long, with no checks.
   */
  Long getCurrentFileSize()
    throws IOException
  {
    return this.session.requestGetCurrentFileSize(this.pageid);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getCurrentFileSize();
  }
}
