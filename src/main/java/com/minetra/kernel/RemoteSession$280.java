/*
 * Asks the session how many nodes are still to be indexed for the in-construction index at
 * iicPageSlot; execute returns the Long from getNodesToIndexCount as an Object.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$280 extends RemoteSession.CheckedCall {
   private final long iicPageSlot;

   final RemoteSession remoteSession;

   RemoteSession$280(RemoteSession session, long iicPageSlot) {
      session.super();
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
   }

   Long getNodesToIndexCount() throws IOException {
      return this.remoteSession.requestIndexInConstructionGetNodesToIndexCount(this.iicPageSlot);
   }

   @Override
   Object execute() throws IOException {
      return this.getNodesToIndexCount();
   }
}
