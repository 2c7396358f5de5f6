/*
 * Defers advancing a concurrent-index iterator. invokeVoid passes the captured iterator to
 * requestConcurrentIndexNextKey and returns nothing, so any effect shows only through that
 * iterator or the session.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$37
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final ConcurrentKeyIterator iterator;
  
  RemoteSession$37(RemoteSession session, ConcurrentKeyIterator iterator)
  {
    session.super();
    this.session = session;
    this.iterator = iterator;
  }
  
  @Override
  void invokeVoid()
    throws IOException
  {
    this.session.requestConcurrentIndexNextKey(this.iterator);
  }
}
