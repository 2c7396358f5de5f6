/*
 * Fetches the segment list id for a captured segment through requestGetSegmentListId. execute
 * simply returns the typed Long result, so callers of execute must cast it back to Long.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$168 extends RemoteSession.CheckedCall {
   private final SegmentBase segment;

   final RemoteSession remoteSession;

   RemoteSession$168(RemoteSession session, SegmentBase segment) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
   }

   Long getSegmentListId() throws IOException {
      return this.remoteSession.requestGetSegmentListId(this.segment);
   }

   @Override
   Object execute() throws IOException {
      return this.getSegmentListId();
   }
}
