/*
 * Forwards a segment id and an extent size to requestSetAllocationExtentSize when invokeVoid runs;
 * both values are fixed when the call object is built.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$263 extends RemoteSession.VoidCall {
   final RemoteSession remoteSession;

   private final String segId;

   private final int size;

   RemoteSession$263(RemoteSession session, String segId, int size) {
      session.super();
      this.remoteSession = session;
      this.segId = segId;
      this.size = size;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestSetAllocationExtentSize(this.segId, this.size);
   }
}
