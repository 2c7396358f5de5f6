/*
 * Holds a namebase root page so that execute can return the Integer from
 * requestConcurrentNamebaseGetStoragePages. Unlike the index version, it takes no lockData flag
 * and yields an Integer rather than a Long.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$72
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  
  RemoteSession$72(RemoteSession session, long rootpage)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
  }
  
  Integer getNamebaseStoragePages()
    throws IOException
  {
    return this.session.requestConcurrentNamebaseGetStoragePages(this.rootpage);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getNamebaseStoragePages();
  }
}
