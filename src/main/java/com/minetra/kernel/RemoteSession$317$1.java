/*
 * Writes the request body for creating segment internals: the segment's own serialized form, then
 * the liSegm flag, then the inNewTransaction flag. The Void type argument marks a protocol with no
 * result value.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$317$1
  extends RemoteSession.CodedProtocol<Void>
{
  final RemoteSession$317 outerRequest;
  private final SegmentBase segment;
  private final boolean liSegm;
  private final boolean inNewTransaction;
  
  RemoteSession$317$1(RemoteSession$317 outerRequest, int opcode, SegmentBase segment, boolean liSegm, boolean inNewTransaction)
  {
    super(opcode);
    this.outerRequest = outerRequest;
    this.segment = segment;
    this.liSegm = liSegm;
    this.inNewTransaction = inNewTransaction;
  }
  
  @Override
  void writeRequest(SocketConnection.ConnectionStream io)
    throws IOException
  {
    this.segment.write(io);
    // The two booleans follow the segment in this fixed order. Swapping the writes would swap
    // their meaning on the receiving side without any error.
    io.writeBoolean(this.liSegm);
    io.writeBoolean(this.inNewTransaction);
  }
}
