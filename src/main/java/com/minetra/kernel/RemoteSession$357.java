/*
 * Defers setting a maximum file size. invokeVoid passes the captured page id and maxSize to
 * requestSetMaxFileSize and returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$357
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final long pageid;
  private final long maxSize;
  
  RemoteSession$357(RemoteSession session, long pageid, long maxSize)
  {
    session.super();
    this.session = session;
    this.pageid = pageid;
    // maxSize is taken as given, with no range check before it is sent.
    this.maxSize = maxSize;
  }
  
  @Override
  void invokeVoid()
    throws IOException
  {
    this.session.requestSetMaxFileSize(this.pageid, this.maxSize);
  }
}
