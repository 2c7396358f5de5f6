/*
 * Defers a requestConcurrentIndexPokeNextId call. invokeVoid passes the root page, the id and the
 * lockData flag, in that order, and returns nothing.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$61
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final long rootpage;
  private final long id;
  private final boolean lockData;
  
  RemoteSession$61(RemoteSession session, long rootpage, long id, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    // id and rootpage are both long, so swapping them in the call would still compile; the order
    // must follow the session method.
    this.id = id;
    this.lockData = lockData;
  }
  
  @Override
  void invokeVoid()
    throws IOException
  {
    this.session.requestConcurrentIndexPokeNextId(this.rootpage, this.id, this.lockData);
  }
}
