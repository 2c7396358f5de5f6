/*
 * Request body for a segment flush. writeRequest serializes only the segment, using the segment's
 * own write method, and the request code is supplied by the owning call.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$260$1 extends RemoteSession.CodedProtocol<Void> {
   final RemoteSession$260 owner;

   private final SegmentBase segment;

   RemoteSession$260$1(RemoteSession$260 owner, int requestCode, SegmentBase segment) {
      super(requestCode);
      this.owner = owner;
      this.segment = segment;
   }

   @Override
   void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
      this.segment.write(io);
   }
}
