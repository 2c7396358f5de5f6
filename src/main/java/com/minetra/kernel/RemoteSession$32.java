/*
 * Captures a root page and a lockData flag so the key count of a concurrent index can be requested
 * later through the session. execute returns that count as a boxed Long.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$32
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final boolean lockData;
  
  RemoteSession$32(RemoteSession session, long rootpage, boolean lockData)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.lockData = lockData;
  }
  
  /**
   * Passes both captured values unchanged to requestCountNumberOfKeysInConcurrentIndex.
   */
  Long countKeys()
    throws IOException
  {
    return this.session.requestCountNumberOfKeysInConcurrentIndex(this.rootpage, this.lockData);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return countKeys();
  }
}
