/*
 * Wraps a page lookup as a checked call. execute calls findReadOnlyPage, which passes the page id
 * and lock type to the session's findReadOnlyPageImplInternal and returns the CachedPage it
 * yields.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$57
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long pageid;
  private final int lockType;
  
  RemoteSession$57(RemoteSession session, long pageid, int lockType)
  {
    session.super();
    this.session = session;
    this.pageid = pageid;
    this.lockType = lockType;
  }
  
  CachedPage findReadOnlyPage()
    throws IOException
  {
    // Unlike most calls here, this goes to findReadOnlyPageImplInternal rather than to a request
    // method.
    return this.session.findReadOnlyPageImplInternal(this.pageid, this.lockType);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return findReadOnlyPage();
  }
}
