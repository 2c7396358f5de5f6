/*
 * Reads the backlog count of the in-construction index at iicPageSlot, passing oldestOnly through
 * to the session. getBackLogCount returns the Long, and execute returns it as an Object.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$277 extends RemoteSession.CheckedCall {
   private final long iicPageSlot;

   private final boolean oldestOnly;

   final RemoteSession remoteSession;

   RemoteSession$277(RemoteSession session, long iicPageSlot, boolean oldestOnly) {
      session.super();
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
      this.oldestOnly = oldestOnly;
   }

   Long getBackLogCount() throws IOException {
      return this.remoteSession.requestIndexInConstructionGetBackLogCount(this.iicPageSlot, this.oldestOnly);
   }

   @Override
   Object execute() throws IOException {
      return this.getBackLogCount();
   }
}
