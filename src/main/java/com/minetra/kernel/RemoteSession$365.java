/*
 * Captures a segment so that execute can request free space for it through requestFreeSpaceSegment
 * and return the session's Long result.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$365
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final SegmentBase segment;
  
  RemoteSession$365(RemoteSession session, SegmentBase segment)
  {
    session.super();
    this.session = session;
    // The segment reference is kept, not copied, so it reflects any change made to that object
    // before execute runs.
    this.segment = segment;
  }
  
  Long allocateFreeSpaceSegment()
    throws IOException
  {
    return this.session.requestFreeSpaceSegment(this.segment);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return allocateFreeSpaceSegment();
  }
}
