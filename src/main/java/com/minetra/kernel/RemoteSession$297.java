/*
 * Asks whether a compression mapping can be merged for a segment, passing the segment and the
 * compressMap long to requestExternalIndexIsCompressionMappingMergeable. execute returns the
 * Boolean answer as an Object.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$297 extends RemoteSession.CheckedCall {
   private final long compressMap;

   private final SegmentBase segmentRef;

   final RemoteSession remoteSession;

   RemoteSession$297(RemoteSession session, SegmentBase segmentRef, long compressMap) {
      session.super();
      this.remoteSession = session;
      this.segmentRef = segmentRef;
      this.compressMap = compressMap;
   }

   Boolean isCompressionMappingMergeable() throws IOException {
      return this.remoteSession.requestExternalIndexIsCompressionMappingMergeable(this.segmentRef, this.compressMap);
   }

   @Override
   Object execute() throws IOException {
      return this.isCompressionMappingMergeable();
   }
}
