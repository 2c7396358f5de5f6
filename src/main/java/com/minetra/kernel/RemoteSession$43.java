/*
 * Wraps a request for the next value identified by an int id. execute returns the pair of long and
 * int arrays the session produces from requestConcurrentIndexNextValue.
 */
package com.minetra.kernel;

import com.minetra.util.Pair;

import java.io.IOException;

class RemoteSession$43
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final int id;
  private final boolean hasTextlength;
  
  /**
   * hasTextlength is forwarded unchanged alongside the id.
   */
  RemoteSession$43(RemoteSession session, int id, boolean hasTextlength)
  {
    session.super();
    this.session = session;
    this.id = id;
    this.hasTextlength = hasTextlength;
  }
  
  Pair<long[], int[]> nextValue()
    throws IOException
  {
    return this.session.requestConcurrentIndexNextValue(this.id, this.hasTextlength);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return nextValue();
  }
}
