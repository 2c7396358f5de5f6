/*
 * Defers a call to requestUpgradeSegmentRefIfNecessary for one segment. The newSession flag from
 * the constructor is forwarded as is, and invokeVoid yields no result.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$169 extends RemoteSession.VoidCall {
   private final SegmentBase segment;

   final RemoteSession remoteSession;

   private final boolean newSession;

   RemoteSession$169(RemoteSession session, SegmentBase segment, boolean newSession) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
      this.newSession = newSession;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestUpgradeSegmentRefIfNecessary(this.segment, this.newSession);
   }
}
