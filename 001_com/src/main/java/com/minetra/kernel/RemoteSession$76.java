/*
 * Wraps a free-space query for one segment as a request whose Long result is whatever
 * requestFreeSpaceSegment returns.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$76 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final SegmentBase segment;

    RemoteSession$76( final RemoteSession session, final SegmentBase segment )
    {
        // Binds the inner RemoteRequest base to this session.
        session.super();
        this.session = session;
        this.segment = segment;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestFreeSpaceSegment(segment);
    }
}
