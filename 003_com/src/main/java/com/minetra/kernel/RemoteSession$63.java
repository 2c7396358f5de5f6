package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$63
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final SegmentRef segment;
  
  RemoteSession$63(RemoteSession session, SegmentRef segment)
  {
    session.super();
    this.session = session;
    this.segment = segment;
  }
  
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
