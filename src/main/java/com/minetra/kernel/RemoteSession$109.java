/*
 * Defers a request that closes every external index on one segment, keeping the segment reference
 * until invokeVoid passes it to the session.
 */
package com.minetra.kernel;

import java.io.IOException;

class RemoteSession$109 extends RemoteSession.VoidCall
{
    
    RemoteSession$109(final RemoteSession session, final SegmentBase segmentRef)
    {
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexCloseAllOnSegment(this.segmentRef);
    }

    final RemoteSession session;
    private final SegmentBase segmentRef;
}
