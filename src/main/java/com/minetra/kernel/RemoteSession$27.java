/*
 * Adds one concurrent index, given by its root page, into another concurrent index rooted at
 * rootpage, forwarding both root pages and the lock flag to requestConcurrentIndexAddIndex.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$27 extends RemoteSession.VoidCall {
   final RemoteSession remoteSession;

   private final long rootpage;

   private final long indexToAddRootPage;

   private final boolean lockData;

   RemoteSession$27(RemoteSession session, long rootpage, long indexToAddRootPage, boolean lockData) {
      session.super();
      this.remoteSession = session;
      this.rootpage = rootpage;
      this.indexToAddRootPage = indexToAddRootPage;
      this.lockData = lockData;
   }

   @Override
   void invokeVoid() throws IOException {
      // Both root pages are longs, so only this line fixes their order; swapping them would still
      // compile.
      this.remoteSession.requestConcurrentIndexAddIndex(this.rootpage, this.indexToAddRootPage, this.lockData);
   }
}
