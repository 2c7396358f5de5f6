/*
 * Captures a path, two flags, an option list and a printer, then replays them through the
 * session's requestLibraryIndexStatistics when invokeVoid runs, returning nothing.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.List;

class RemoteSession$150 extends RemoteSession.VoidCall {
   final RemoteSession remoteSession;

   private final List statisticsOptionsWithParams;

   private final ReportPrinter printWriter;

   private final String path;

   private final boolean allEntries;

   RemoteSession$150(RemoteSession session, String path, boolean recursive, boolean allEntries, List statisticsOptionsWithParams, ReportPrinter printWriter) {
      session.super();
      this.remoteSession = session;
      this.path = path;
      this.recursive = recursive;
      this.allEntries = allEntries;
      this.statisticsOptionsWithParams = statisticsOptionsWithParams;
      this.printWriter = printWriter;
   }

   @Override
   void invokeVoid() throws IOException {
      // Arguments go out in the constructor's order. recursive is declared last in the class, but
      // the constructor sets it like every other field.
      this.remoteSession.requestLibraryIndexStatistics(this.path, this.recursive, this.allEntries, this.statisticsOptionsWithParams, this.printWriter);
   }

   private final boolean recursive;
}
