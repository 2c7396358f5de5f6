/*
 * Holds a namebase root page so that execute can return the Integer from
 * requestConcurrentNamebaseGetNumEntries, passed back boxed and unchecked.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$74
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  
  RemoteSession$74(RemoteSession session, long rootpage)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
  }
  
  Integer getNumEntries()
    throws IOException
  {
    return this.session.requestConcurrentNamebaseGetNumEntries(this.rootpage);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getNumEntries();
  }
}
