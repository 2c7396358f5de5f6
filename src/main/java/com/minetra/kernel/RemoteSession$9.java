/*
 * Request that obtains a segment's detachable library page id and returns the session's Long
 * unchanged.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$9 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final SegmentBase segment;

    RemoteSession$9( final RemoteSession session, final SegmentBase segment )
    {
        // Binds the inner RemoteRequest base to this session.
        session.super();
        this.session = session;
        this.segment = segment;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestGetDetachableLibraryPageId(segment);
    }
}
