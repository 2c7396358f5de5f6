/*
 * Passes a root page and an int code to requestConcurrentNamebaseGetNameForCode and returns the
 * String the session gives back. It is the counterpart of RemoteSession$65, which goes from name
 * to code.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$67
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final long rootpage;
  private final int code;
  
  RemoteSession$67(RemoteSession session, long rootpage, int code)
  {
    session.super();
    this.session = session;
    this.rootpage = rootpage;
    this.code = code;
  }
  
  /**
   * Neither the root page nor the code is checked before forwarding.
   */
  String getNameForCode()
    throws IOException
  {
    return this.session.requestConcurrentNamebaseGetNameForCode(this.rootpage, this.code);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return getNameForCode();
  }
}
