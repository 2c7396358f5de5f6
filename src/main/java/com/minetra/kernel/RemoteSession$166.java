/*
 * Queries, for one captured segment, whether it is empty and its Lucene index deleted.
 * isEmptyAndLuceneIndexDeleted returns the session's Boolean, and execute hands that same value
 * back as an Object.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$166 extends RemoteSession.CheckedCall {
   final RemoteSession remoteSession;

   private final SegmentBase segment;

   RemoteSession$166(RemoteSession session, SegmentBase segment) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
   }

   Boolean isEmptyAndLuceneIndexDeleted() throws IOException {
      return this.remoteSession.requestIsEmptyAndLuceneIndexDeleted(this.segment);
   }

   @Override
   Object execute() throws IOException {
      return this.isEmptyAndLuceneIndexDeleted();
   }
}
