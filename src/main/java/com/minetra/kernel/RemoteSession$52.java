/*
 * Defers releasing the pages of a concurrent index. invokeVoid hands the captured root page and
 * lockData flag to requestConcurrentIndexReleasePages and returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$52
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$52(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  @Override
  void invokeVoid()
    throws IOException
  {
    this.session.requestConcurrentIndexReleasePages(this.rootpage, this.lockData);
  }
}
