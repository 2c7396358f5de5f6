/*
 * Wraps the create-segment-internals request as a void call. invokeVoid builds a
 * RemoteSession$317$1 protocol with opcode 103 from the captured segment and flags, passes it to
 * the session's perform and ignores any returned value.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

class RemoteSession$317
  extends RemoteSession.VoidCall
{
  final RemoteSession session;
  private final SegmentBase segment;
  private final boolean liSegm;
  private final boolean inNewTransaction;
  
  RemoteSession$317(RemoteSession session, SegmentBase segment, boolean liSegm, boolean inNewTransaction)
  {
    session.super();
    this.session = session;
    this.segment = segment;
    this.liSegm = liSegm;
    this.inNewTransaction = inNewTransaction;
  }
  
  /**
   * An IOException from perform is not caught here and reaches whoever calls invokeVoid.
   */
  @Override
  @RPCMethod("REQUEST_CREATE_SEGMENT_INTERNALS")
  void invokeVoid()
    throws IOException
  {
    // 103 is the protocol opcode of this request
    this.session.perform(new RemoteSession$317$1(this, 103, this.segment, this.liSegm, this.inNewTransaction));
  }
}
