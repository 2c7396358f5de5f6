/*
 * Holds a page id and the path flag so that execute can get a file name for that page through
 * requestGetFileName and return the String.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$353
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long pageid;
  private final boolean path;
  
  RemoteSession$353(RemoteSession session, long pageid, boolean path)
  {
    session.super();
    this.session = session;
    this.pageid = pageid;
    this.path = path;
  }
  
  /**
   * Both captured values go to the session unchanged.
   */
  String getFileName()
    throws IOException
  {
    return this.session.requestGetFileName(this.pageid, this.path);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getFileName();
  }
}
