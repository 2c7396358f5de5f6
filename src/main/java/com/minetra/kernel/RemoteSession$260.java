/*
 * Flushes a segment's writable pages by handing the session a protocol object with request code
 * 153 that serializes just the segment. The RPCMethod annotation gives the request's name.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

class RemoteSession$260 extends RemoteSession.VoidCall {
   private final SegmentBase segment;

   final RemoteSession remoteSession;

   RemoteSession$260(RemoteSession session, SegmentBase segment) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
   }

   @Override
   @RPCMethod("REQUEST_FLUSH_WRITABLE_PAGES_ON_DISK")
   void invokeVoid() throws IOException {
      this.remoteSession.perform(new RemoteSession$260$1(this, 153, this.segment));
   }
}
