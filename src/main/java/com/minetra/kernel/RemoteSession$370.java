/*
 * Captures a segment reference and a temporaryPage flag for a segment allocation. execute calls
 * allocateSegment, which forwards both values to requestAllocateSegment and returns its Long.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$370
  extends RemoteSession.CheckedCall
{
  final RemoteSession session;
  private final SegmentBase segmentRef;
  private final boolean temporaryPage;
  
  RemoteSession$370(RemoteSession session, SegmentBase segmentRef, boolean temporaryPage)
  {
    session.super();
    this.session = session;
    this.segmentRef = segmentRef;
    this.temporaryPage = temporaryPage;
  }
  
  /**
   * The Long is passed on without unboxing, so whatever the session returns, null included,
   * reaches the caller.
   */
  Long allocateSegment()
    throws IOException
  {
    return this.session.requestAllocateSegment(this.segmentRef, this.temporaryPage);
  }
  
  @Override
  Object execute()
    throws IOException
  {
    return allocateSegment();
  }
}
