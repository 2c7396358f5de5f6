/*
 * Void call that sends the overloaded external index request with REMOVE_ALL_KEYS for a segment
 * and descriptor. It discards whatever the session method returns, unlike the counting calls that
 * share the method.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$119 extends RemoteSession.VoidCall
{
    
    RemoteSession$119(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.externalIndexOverloadedRequest(segment,
            LineProtocol.ExternalIndexSecondaryCode.REMOVE_ALL_KEYS, descriptor);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
}
