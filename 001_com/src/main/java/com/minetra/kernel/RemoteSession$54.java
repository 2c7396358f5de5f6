/*
 * Carries a segment and a compression-map value into a request whose Boolean result comes straight
 * from the session's mergeability check for an external index.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$54 extends RemoteSession.RemoteRequest<Boolean>
{
    final RemoteSession session;
    private final SegmentBase segmentRef;
    private final long compressMap;

    RemoteSession$54( final RemoteSession session, final SegmentBase segmentRef, final long compressMap )
    {
        // The qualified super call ties the inner RemoteRequest base to the same session that
        // execute() later uses.
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.compressMap = compressMap;
    }
    
    @Override
    Boolean execute() throws IOException
    {
        return session.requestExternalIndexIsCompressionMappingMergeable(segmentRef, compressMap);
    }
}
