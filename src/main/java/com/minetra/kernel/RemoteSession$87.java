/*
 * Request that creates a concurrent index in a segment from a value size, an options int and the
 * lockData flag, returning the Long that requestCreateConcurrentIndex hands back.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$87 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final SegmentBase segment;
    private final int valuesize;
    private final int options;
    private final boolean lockData;

    RemoteSession$87( final RemoteSession session, final SegmentBase segment, final int valuesize, final int options, final boolean lockData )
    {
        // The qualified super call binds the inner base to the session.
        session.super();
        this.session = session;
        this.segment = segment;
        this.valuesize = valuesize;
        this.options = options;
        this.lockData = lockData;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestCreateConcurrentIndex(segment, valuesize, options, lockData);
    }
}
