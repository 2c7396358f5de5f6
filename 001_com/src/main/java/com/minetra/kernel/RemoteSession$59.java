/*
 * Sends a create-segment-internals request (opcode 103) carrying the segment followed by the
 * liSegm flag, then calls session.status(); nothing is returned to the caller.
 */
package com.minetra.kernel;

import com.minetra.trace.RPCMethod;

import java.io.IOException;

final class RemoteSession$59 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final SegmentBase segment;
    private final boolean liSegm;

    RemoteSession$59( final RemoteSession session, final SegmentBase segment, final boolean liSegm )
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.liSegm = liSegm;
    }
    
    @RPCMethod("REQUEST_CREATE_SEGMENT_INTERNALS")
    @Override
    void executeVoid() throws IOException
    {
        session.sendRequest(103);
        segment.write(session.connection);
        // The flag is written after the segment's own serialized data, so it follows it on the
        // stream.
        session.connection.writeBoolean(liSegm);
        session.status();
    }
}
