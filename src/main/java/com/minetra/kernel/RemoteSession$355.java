/*
 * Holds one page id so that execute can ask the session for the maximum file size through
 * requestMaxFileSize and return it as a boxed Long.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$355
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long pageid;
  
  RemoteSession$355(RemoteSession session, long pageid)
  {
    session.super();
    this.session = session;
    this.pageid = pageid;
  }
  
  /**
   * pageid is not checked here before it is forwarded.
   */
  Long getMaxFileSize()
    throws IOException
  {
    return this.session.requestMaxFileSize(this.pageid);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getMaxFileSize();
  }
}
