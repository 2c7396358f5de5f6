/*
 * Request that allocates within the segment referred to by segmentRef, using the temporaryPage
 * flag, and returns the Long produced by requestAllocateSegment.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$95 extends RemoteSession.RemoteRequest<Long>
{
    final RemoteSession session;
    private final SegmentBase segmentRef;
    private final boolean temporaryPage;

    RemoteSession$95( final RemoteSession session, final SegmentBase segmentRef, final boolean temporaryPage )
    {
        // The qualified super call ties the inner base to this session.
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.temporaryPage = temporaryPage;
    }
    
    @Override
    Long execute() throws IOException
    {
        return session.requestAllocateSegment(segmentRef, temporaryPage);
    }
}
