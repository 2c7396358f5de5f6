/*
 * Removes a key from the concurrent index rooted at rootpage through requestConcurrentIndexRemove
 * and returns the session's Boolean, which execute hands back as an Object.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$30 extends RemoteSession.CheckedCall {
   final RemoteSession remoteSession;

   private final long rootpage;

   /**
    * Held by reference, so edits to the array before the call runs change the key that is passed
    * on.
    */
   private final byte[] searchKey;

   private final boolean lockData;

   RemoteSession$30(RemoteSession session, long rootpage, byte[] searchKey, boolean lockData) {
      session.super();
      this.remoteSession = session;
      this.rootpage = rootpage;
      this.searchKey = searchKey;
      this.lockData = lockData;
   }

   Boolean removeConcurrentIndexEntry() throws IOException {
      return this.remoteSession.requestConcurrentIndexRemove(this.rootpage, this.searchKey, this.lockData);
   }

   @Override
   Object execute() throws IOException {
      return this.removeConcurrentIndexEntry();
   }
}
