/*
 * Checked call that fetches a value count for a segment's external index through the shared
 * overloaded request with NUMBER_OF_VALUES. Apart from that secondary code it matches the
 * key-count and storage-size calls, and execute returns the Long boxed as an Object.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$117 extends RemoteSession.CheckedCall
{
    
    RemoteSession$117(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
    }
    
    Long getNumberOfValues()
        throws IOException
    {
        return session.externalIndexOverloadedRequest(segment,
            LineProtocol.ExternalIndexSecondaryCode.NUMBER_OF_VALUES, descriptor);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.getNumberOfValues();
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
}
