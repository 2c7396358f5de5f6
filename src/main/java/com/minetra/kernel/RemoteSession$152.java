/*
 * Has the same capture-and-forward shape as RemoteSession$149, but invokeVoid passes true as the
 * fourth argument of requestRepairStatisticsIndexAction. The other five values are stored once in
 * the constructor and never changed.
 */
package com.minetra.kernel;

import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Map;

class RemoteSession$152 extends RemoteSession.VoidCall {
   private final ReportPrinter pw;

   final RemoteSession remoteSession;

   private final Object option;

   private final long blackLists;

   private final Map params;

   RemoteSession$152(RemoteSession session, Object option, long blackLists, Map params, ReportPrinter pw, ExternalIndexDescriptor liCtx) {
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
      // The literal true is the only difference from RemoteSession$149; changing it turns this
      // call into that one.
      this.remoteSession.requestRepairStatisticsIndexAction(this.option, this.blackLists, this.params, true, this.pw, this.liCtx);
   }

   private final ExternalIndexDescriptor liCtx;
}
