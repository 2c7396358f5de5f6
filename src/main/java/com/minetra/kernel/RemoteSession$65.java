/*
 * Looks up the int code for a name in a concurrent namebase. execute passes the root page, name
 * and assignWhenMissing to requestConcurrentNamebaseGetCodeForName and returns the boxed Integer.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$65
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final String name;
  /**
   * assignWhenMissing is forwarded as given; this class does not decide what happens for an
   * unknown name.
   */
  private final boolean assignWhenMissing;
  
  RemoteSession$65(RemoteSession session, long rootpage, String name, boolean assignWhenMissing)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.name = name;
    this.assignWhenMissing = assignWhenMissing;
  }
  
  /**
   * The Integer is not unboxed here, so a null result passes through to the caller.
   */
  Integer getCodeForName()
    throws IOException
  {
    return this.session.requestConcurrentNamebaseGetCodeForName(this.rootpage, this.name, this.assignWhenMissing);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getCodeForName();
  }
}
