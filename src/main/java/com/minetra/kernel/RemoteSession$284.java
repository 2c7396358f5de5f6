/*
 * Releases the in-construction index at iicPageSlot by calling requestIndexInConstructionRelease
 * with the slot captured at construction; no result comes back.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$284 extends RemoteSession.VoidCall {
   final RemoteSession remoteSession;

   private final long iicPageSlot;

   RemoteSession$284(RemoteSession session, long iicPageSlot) {
      session.super();
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestIndexInConstructionRelease(this.iicPageSlot);
   }
}
