/*
 * Records an in-construction index change in the backlog by forwarding two page slots, the change
 * object and a node type byte to requestIndexInConstructionUpdateToBackLog when invokeVoid runs.
 */
package com.minetra.kernel;

import com.minetra.core.index.MinetraIndexInConstruction;

import java.io.IOException;

class RemoteSession$275 extends RemoteSession.VoidCall {
   private final long lcPageSlot;

   private final long iicPageSlot;

   private final byte nodeType;

   private final MinetraIndexInConstruction.InConstructionChange change;

   final RemoteSession remoteSession;

   RemoteSession$275(RemoteSession session, long iicPageSlot, long lcPageSlot, MinetraIndexInConstruction.InConstructionChange change, byte nodeType) {
      session.super();
      this.remoteSession = session;
      this.iicPageSlot = iicPageSlot;
      this.lcPageSlot = lcPageSlot;
      this.change = change;
      this.nodeType = nodeType;
   }

   @Override
   void invokeVoid() throws IOException {
      // iicPageSlot and lcPageSlot are both longs. The constructor takes iicPageSlot first and
      // this call keeps that order, which the compiler cannot enforce.
      this.remoteSession.requestIndexInConstructionUpdateToBackLog(this.iicPageSlot, this.lcPageSlot, this.change, this.nodeType);
   }
}
