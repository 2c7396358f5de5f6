/*
 * Adds a search key to the concurrent index rooted at rootpage by forwarding the captured root
 * page, key, lock flag and value size to requestConcurrentIndexAdd.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$26 extends RemoteSession.VoidCall {
   final RemoteSession remoteSession;

   private final long rootpage;

   private final int valuesize;

   private final byte[] searchKey;

   private final boolean lockData;

   RemoteSession$26(RemoteSession session, long rootpage, byte[] searchKey, boolean lockData, int valuesize) {
      session.super();
      this.remoteSession = session;
      this.rootpage = rootpage;
      // The key array is stored by reference, so changes made to it before invokeVoid runs are
      // seen by the call.
      this.searchKey = searchKey;
      this.lockData = lockData;
      this.valuesize = valuesize;
   }

   @Override
   void invokeVoid() throws IOException {
      this.remoteSession.requestConcurrentIndexAdd(this.rootpage, this.searchKey, this.lockData, this.valuesize);
   }
}
