/*
 * Captures a root page and a lockData flag so that execute can return the Long that
 * requestConcurrentIndexPeekNextId yields. It differs from RemoteSession$56 only in the session
 * method it calls.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$59
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$59(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  Long peekNextId()
    throws IOException
  {
    return this.session.requestConcurrentIndexPeekNextId(this.rootpage, this.lockData);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return peekNextId();
  }
}
