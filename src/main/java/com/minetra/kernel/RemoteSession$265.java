/*
 * Updates a segment's page map through requestSetSegmentPagesMap. The captured segment id and page
 * are passed along with the add flag, all unchanged.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$265 extends RemoteSession.VoidCall {
   private final boolean add;

   private final String segId;

   private final Page p;

   final RemoteSession remoteSession;

   RemoteSession$265(RemoteSession session, String segId, Page p, boolean add) {
      session.super();
      this.remoteSession = session;
      this.segId = segId;
      this.p = p;
      this.add = add;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestSetSegmentPagesMap(this.segId, this.p, this.add);
   }
}
