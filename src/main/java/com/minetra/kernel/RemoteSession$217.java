/*
 * Checks and sets a segment's usage for library creation through the session, forwarding five
 * flags and a parent segment id. checkAndSetUsageForLibraryCreation returns the resulting
 * SegmentUsage, and execute passes that value on as an Object.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.io.IOException;

class RemoteSession$217 extends RemoteSession.CheckedCall {
   private final boolean isParentOnDetachableSeg;

   private final boolean inParent;

   private final SegmentBase segment;

   private final String parentSegId;

   private final boolean isParentDetachable;

   private final boolean notInAncestor;

   final RemoteSession remoteSession;

   private final boolean detachable;

   /**
    * What must line up with the request call below is the parameter order here, not the order in
    * which the fields are declared.
    */
   RemoteSession$217(RemoteSession session, SegmentBase segment, boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor, String parentSegId) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
      this.detachable = detachable;
      this.isParentDetachable = isParentDetachable;
      this.isParentOnDetachableSeg = isParentOnDetachableSeg;
      this.inParent = inParent;
      this.notInAncestor = notInAncestor;
      this.parentSegId = parentSegId;
   }

   MinetraSegmentIf.SegmentUsage checkAndSetUsageForLibraryCreation() throws IOException {
      // Five booleans travel side by side, so the compiler cannot catch a swap. The sequence
      // detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor must
      // match requestCheckAndSetUsageForLibraryCreation exactly.
      return this.remoteSession.requestCheckAndSetUsageForLibraryCreation(this.segment, this.detachable, this.isParentDetachable, this.isParentOnDetachableSeg, this.inParent, this.notInAncestor, this.parentSegId);
   }

   @Override
   Object execute() throws IOException {
      return this.checkAndSetUsageForLibraryCreation();
   }
}
