/*
 * Checked call that asks the session whether the external index for a segment and descriptor is
 * corrupt and returns the session's Boolean. execute exposes it as an Object, so callers cast it
 * back.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$145 extends RemoteSession.CheckedCall
{
    
    RemoteSession$145(final RemoteSession session, final SegmentBase segmentRef,
        final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segmentRef = segmentRef;
        this.descriptor = descriptor;
    }
    
    Boolean isCorrupt()
        throws IOException
    {
        return session.requestExternalIndexIsCorrupt(this.segmentRef, this.descriptor);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.isCorrupt();
    }

    final RemoteSession session;
    private final SegmentBase segmentRef;
    private final ExternalIndexDescriptor descriptor;
}
