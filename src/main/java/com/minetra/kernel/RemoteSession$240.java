/*
 * Tells the session, via requestSkipWritableCheck, whether to skip the writable check, using the
 * one flag captured at construction.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$240 extends RemoteSession.VoidCall {
   final RemoteSession remoteSession;

   private final boolean skip;

   RemoteSession$240(RemoteSession session, boolean skip) {
      session.super();
      this.remoteSession = session;
      this.skip = skip;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestSkipWritableCheck(this.skip);
   }
}
