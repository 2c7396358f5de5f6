/*
 * Captures a segment so that execute can create a concurrent namebase in it through
 * requestCreateConcurrentNamebase and return the resulting long array.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$63
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final SegmentBase segment;
  
  RemoteSession$63(RemoteSession session, SegmentBase segment)
  {
    session.super();
    this.session = session;
    this.segment = segment;
  }
  
  /**
   * The array from the session is handed back unchanged.
   */
  long[] createNamebase()
    throws IOException
  {
    return this.session.requestCreateConcurrentNamebase(this.segment);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return createNamebase();
  }
}
