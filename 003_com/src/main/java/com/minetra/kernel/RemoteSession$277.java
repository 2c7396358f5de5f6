package com.minetra.kernel;

import java.io.IOException;

/**
 * Request that returns, as a Long, the backlog count of the index in construction at iicPageSlot.
 * oldestOnly is forwarded unchanged.
 */
class RemoteSession$277 extends RemoteSession.Request {
   private final long iicPageSlot;

   private final boolean oldestOnly;

   final RemoteSession remoteSession;

   RemoteSession$277(RemoteSession session, long iicPageSlot, boolean oldestOnly) {
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
      this.oldestOnly = oldestOnly;
      session.super();
   }

   Long getBackLogCount() throws IOException {
      return this.remoteSession.requestIndexInConstructionGetBackLogCount(this.iicPageSlot, this.oldestOnly);
   }

   @Override
   Object execute() throws IOException {
      return this.getBackLogCount();
   }
}
