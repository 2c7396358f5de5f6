/*
 * Captures a root page and a lockData flag. execute returns the Long from
 * requestConcurrentIndexGetNextId. RemoteSession$59 calls requestConcurrentIndexPeekNextId with
 * the same two arguments.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$56
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$56(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  /**
   * The Long is returned without unboxing or checks.
   */
  Long getNextId()
    throws IOException
  {
    return this.session.requestConcurrentIndexGetNextId(this.rootpage, this.lockData);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getNextId();
  }
}
