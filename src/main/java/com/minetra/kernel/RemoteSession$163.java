/*
 * Asks the session for the detachable library page id of one segment. The typed method does the
 * work, and execute returns its Long as an Object for generic CheckedCall callers.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$163 extends RemoteSession.CheckedCall {
   final RemoteSession remoteSession;

   private final SegmentBase segment;

   RemoteSession$163(RemoteSession session, SegmentBase segment) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
   }

   Long getDetachableLibraryPageId() throws IOException {
      return this.remoteSession.requestGetDetachableLibraryPageId(this.segment);
   }

   @Override
   Object execute() throws IOException {
      return this.getDetachableLibraryPageId();
   }
}
