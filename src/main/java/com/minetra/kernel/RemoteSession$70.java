/*
 * Defers releasing a concurrent namebase's pages. invokeVoid passes the captured root page to
 * requestConcurrentNamebaseReleasePages and returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$70
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final long rootpage;
  
  RemoteSession$70(RemoteSession session, long rootpage)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
  }
  
  @Override
  void invokeVoid()
    throws IOException
  {
    this.session.requestConcurrentNamebaseReleasePages(this.rootpage);
  }
}
