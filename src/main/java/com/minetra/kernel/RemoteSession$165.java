/*
 * Sends a detachable library page id to the session through requestSetDetachableLibraryPageId,
 * together with the inNewTransaction flag; both are captured at construction and passed on
 * unchanged when invokeVoid runs.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$165 extends RemoteSession.VoidCall {
   private final long pageid;

   final RemoteSession remoteSession;

   private final boolean inNewTransaction;

   RemoteSession$165(RemoteSession session, long pageid, boolean inNewTransaction) {
      session.super();
      this.remoteSession = session;
      this.pageid = pageid;
      this.inNewTransaction = inNewTransaction;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestSetDetachableLibraryPageId(this.pageid, this.inNewTransaction);
   }
}
