package com.minetra.kernel;

import java.io.IOException;

/**
 * Deferred call that forwards skip to requestSkipWritableCheck; it returns nothing.
 */
class RemoteSession$240 extends RemoteSession.VoidRequest {
   final RemoteSession remoteSession;

   private final boolean skip;

   RemoteSession$240(RemoteSession session, boolean skip) {
      this.remoteSession = session;
      this.skip = skip;
      session.super();
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestSkipWritableCheck(this.skip);
   }
}
