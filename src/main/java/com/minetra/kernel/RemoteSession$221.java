/*
 * Forwards a child-segment-setting usage check for one segment to
 * requestCheckAndSetUsageForChildSegmentSetting, with five flags and a parent id kept from
 * construction. The call returns a SegmentUsage, which execute returns untyped.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.io.IOException;

class RemoteSession$221 extends RemoteSession.CheckedCall {
   final RemoteSession remoteSession;

   private final boolean isOnDetachableSeg;

   private final SegmentBase segment;

   private final boolean inSelf;

   private final boolean hasAncestor;

   private final boolean detachable;

   private final boolean inAncestor;

   private final String parentId;

   RemoteSession$221(RemoteSession session, SegmentBase segment, boolean detachable, boolean isOnDetachableSeg, boolean inSelf, boolean hasAncestor, boolean inAncestor, String parentId) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
      this.detachable = detachable;
      this.isOnDetachableSeg = isOnDetachableSeg;
      this.inSelf = inSelf;
      this.hasAncestor = hasAncestor;
      this.inAncestor = inAncestor;
      this.parentId = parentId;
   }

   MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting() throws IOException {
      // All five flags are booleans, so only this line fixes their order (detachable,
      // isOnDetachableSeg, inSelf, hasAncestor, inAncestor), and it must match the session
      // method's parameters.
      return this.remoteSession.requestCheckAndSetUsageForChildSegmentSetting(this.segment, this.detachable, this.isOnDetachableSeg, this.inSelf, this.hasAncestor, this.inAncestor, this.parentId);
   }

   @Override
   Object execute() throws IOException {
      return this.checkAndSetUsageForChildSegmentSetting();
   }
}
