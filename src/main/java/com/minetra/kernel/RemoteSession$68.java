/*
 * Wraps a lock request. execute calls lock, which passes the owner id and lock type to requestLock
 * and returns its Boolean result unchanged, without unboxing.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$68
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long ownerId;
  private final int lockType;
  
  RemoteSession$68(RemoteSession session, long ownerId, int lockType)
  {
    session.super();
    this.session = session;
    this.ownerId = ownerId;
    this.lockType = lockType;
  }
  
  Boolean lock()
    throws IOException
  {
    return this.session.requestLock(this.ownerId, this.lockType);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return lock();
  }
}
