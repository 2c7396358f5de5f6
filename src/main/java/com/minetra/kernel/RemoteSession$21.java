/*
 * Requests creation of a concurrent index on a segment, carrying a value size, an int options
 * value and the lockData flag. createConcurrentIndex returns the session's Long, and execute
 * exposes it as an Object.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$21 extends RemoteSession.CheckedCall {
   final RemoteSession remoteSession;

   private final boolean lockData;

   private final int valuesize;

   private final int options;

   private final SegmentBase segment;

   RemoteSession$21(RemoteSession session, SegmentBase segment, int valuesize, int options, boolean lockData) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
      this.valuesize = valuesize;
      this.options = options;
      this.lockData = lockData;
   }

   Long createConcurrentIndex() throws IOException {
      // valuesize and options are both ints, so swapping their order here would compile but send
      // the wrong values.
      return this.remoteSession.requestCreateConcurrentIndex(this.segment, this.valuesize, this.options, this.lockData);
   }

   @Override
   Object execute() throws IOException {
      return this.createConcurrentIndex();
   }
}
