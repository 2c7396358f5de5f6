package com.minetra.kernel;

import java.io.IOException;

/**
 * Deferred release of the index in construction at iicPageSlot; it returns nothing.
 */
class RemoteSession$284 extends RemoteSession.VoidRequest {
   final RemoteSession remoteSession;

   private final long iicPageSlot;

   RemoteSession$284(RemoteSession session, long iicPageSlot) {
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
      session.super();
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestIndexInConstructionRelease(this.iicPageSlot);
   }
}
