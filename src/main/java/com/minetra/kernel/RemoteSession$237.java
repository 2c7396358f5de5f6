/*
 * A deferred call that asks the session to corrupt a segment. The database, segment id, corruption
 * type and an untyped parameter are kept from the constructor and passed to requestCorruptSegment
 * when invokeVoid runs.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$237 extends RemoteSession.VoidCall {
   private final String segmId;

   private final Segment.SegmentCorruptionType corruptionType;

   /**
    * Typed as Object, so nothing here checks that it suits the chosen corruption type.
    */
   private final Object param;

   private final DatabaseImpl database;

   final RemoteSession remoteSession;

   RemoteSession$237(RemoteSession session, DatabaseImpl database, String segmId, Segment.SegmentCorruptionType corruptionType, Object param) {
      session.super();
      this.remoteSession = session;
      this.database = database;
      this.segmId = segmId;
      this.corruptionType = corruptionType;
      this.param = param;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestCorruptSegment(this.database, this.segmId, this.corruptionType, this.param);
   }
}
