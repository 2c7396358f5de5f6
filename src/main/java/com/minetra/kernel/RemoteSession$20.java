/*
 * Builds a Lucene index storage layout remotely. The constructor stores a segment, an index name,
 * a temp file path, a path list and a count; createLuceneIndexStorageLayout forwards them and
 * returns the session's list of string pairs, which execute passes back untyped.
 */
package com.minetra.kernel;

import com.minetra.util.Pair;

import java.io.IOException;
import java.util.List;

class RemoteSession$20 extends RemoteSession.CheckedCall {
   private final List paths;

   final RemoteSession remoteSession;

   private final String tempFilesPath;

   private final String liName;

   private final SegmentBase segment;

   private final int useFinalIndexesNum;

   RemoteSession$20(RemoteSession session, SegmentBase segment, String liName, String tempFilesPath, List paths, int useFinalIndexesNum) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
      this.liName = liName;
      this.tempFilesPath = tempFilesPath;
      this.paths = paths;
      this.useFinalIndexesNum = useFinalIndexesNum;
   }

   List<Pair<String, String>> createLuceneIndexStorageLayout() throws IOException {
      // liName and tempFilesPath are both Strings, so their order must match
      // requestCreateLuceneIndexStorageLayout exactly; swapping them would still compile.
      return this.remoteSession.requestCreateLuceneIndexStorageLayout(this.segment, this.liName, this.tempFilesPath, this.paths, this.useFinalIndexesNum);
   }

   @Override
   Object execute() throws IOException {
      return this.createLuceneIndexStorageLayout();
   }
}
