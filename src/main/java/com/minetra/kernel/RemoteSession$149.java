/*
 * Holds the arguments of one statistics-index repair request and, when run as a VoidCall, forwards
 * them to the session's requestRepairStatisticsIndexAction with the fourth argument fixed to
 * false.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Map;

class RemoteSession$149 extends RemoteSession.VoidCall {
   private final long blackLists;
   private final Map params;
   final RemoteSession remoteSession;

   private final Object option;

   private final ReportPrinter pw;

   RemoteSession$149(RemoteSession session, Object option, long blackLists, Map params, ReportPrinter pw, ExternalIndexDescriptor liCtx) {
      // The qualified super call binds the inherited VoidCall part to this same session, because
      // VoidCall is an inner class of RemoteSession.
      session.super();
      this.remoteSession = session;
      this.option = option;
      this.blackLists = blackLists;
      this.params = params;
      this.pw = pw;
      this.liCtx = liCtx;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestRepairStatisticsIndexAction(this.option, this.blackLists, this.params, false, this.pw, this.liCtx);
   }

   private final ExternalIndexDescriptor liCtx;
}
