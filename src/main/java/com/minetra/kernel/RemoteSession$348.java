/*
 * Captures an owner id, an optional object id and a temporaryPage flag for an owner allocation.
 * execute performs it through requestAllocateOwner and returns the Long result.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$348
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long ownerId;
  /**
   * objectId is a boxed Long, so it may be null, and it is passed through unchanged.
   */
  private final Long objectId;
  private final boolean temporaryPage;
  
  RemoteSession$348(RemoteSession session, long ownerId, Long objectId, boolean temporaryPage)
  {
    session.super();
    this.session = session;
    this.ownerId = ownerId;
    this.objectId = objectId;
    this.temporaryPage = temporaryPage;
  }
  
  Long allocateOwner()
    throws IOException
  {
    return this.session.requestAllocateOwner(this.ownerId, this.objectId, this.temporaryPage);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return allocateOwner();
  }
}
