/*
 * Pulls the next batch from an in-construction index. The page slot and n go to
 * requestIndexInConstructionGetNextBatch; getNextBatch returns its list of long-and-byte pairs,
 * and execute passes that list on untyped.
 */
package com.minetra.kernel;

import com.minetra.util.Pair;

import java.io.IOException;
import java.util.List;

class RemoteSession$282 extends RemoteSession.CheckedCall {
   private final int n;

   final RemoteSession remoteSession;

   private final long iicPageSlot;

   RemoteSession$282(RemoteSession session, long iicPageSlot, int n) {
      session.super();
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
      this.n = n;
   }

   List<Pair<Long, Byte>> getNextBatch() throws IOException {
      return this.remoteSession.requestIndexInConstructionGetNextBatch(this.iicPageSlot, this.n);
   }

   @Override
   Object execute() throws IOException {
      return this.getNextBatch();
   }
}
