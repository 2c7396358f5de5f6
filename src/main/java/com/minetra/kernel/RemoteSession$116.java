/*
 * Checked call that fetches a key count for an external index by sending the session's overloaded
 * request with the NUMBER_OF_KEYS secondary code. The value-count, storage-size and
 * remove-all-keys calls use the same session method and pass different secondary codes, so the
 * code alone selects the operation.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$116 extends RemoteSession.CheckedCall
{
    
    RemoteSession$116(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
    }
    
    Long getNumberOfKeys()
        throws IOException
    {
        return session.externalIndexOverloadedRequest(segment,
            LineProtocol.ExternalIndexSecondaryCode.NUMBER_OF_KEYS, descriptor);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.getNumberOfKeys();
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
}
