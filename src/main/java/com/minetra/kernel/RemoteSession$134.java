/*
 * Defers changing the concurrent setting of an external index for a segment. invokeVoid passes the
 * segment, descriptor and isConcurrent flag to the session unchanged, so true and false both go
 * through the same request.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$134 extends RemoteSession.VoidCall
{
    
    RemoteSession$134(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor, final boolean isConcurrent)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
        this.isConcurrent = isConcurrent;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        this.session.requestExternalIndexSetConcurrent(this.segment, this.descriptor,
            this.isConcurrent);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
    private final boolean isConcurrent;
}
