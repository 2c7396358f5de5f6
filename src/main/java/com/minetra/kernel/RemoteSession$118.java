/*
 * Checked call that reads the storage size of an external index for a segment by sending the
 * overloaded request with the STORAGE_SIZE secondary code. The Long it returns is handed back as
 * an Object by execute, and callers cast it back.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$118 extends RemoteSession.CheckedCall
{
    
    RemoteSession$118(final RemoteSession session, final SegmentBase segment,
        final ExternalIndexDescriptor descriptor)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.descriptor = descriptor;
    }
    
    Long getStorageSize()
        throws IOException
    {
        return session.externalIndexOverloadedRequest(segment,
            LineProtocol.ExternalIndexSecondaryCode.STORAGE_SIZE, descriptor);
    }
    
    @Override
    Object execute()
        throws IOException
    {
        return this.getStorageSize();
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final ExternalIndexDescriptor descriptor;
}
