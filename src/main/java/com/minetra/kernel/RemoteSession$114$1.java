/*
 * Protocol object for the external index upgrade request. The request body is the descriptor
 * followed by the segment, each writing itself onto the connection stream. The class is typed on
 * Void and defines no readResponse of its own.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$114$1 extends RemoteSession.WriteProtocol<Void>
{
    
    RemoteSession$114$1(final RemoteSession$114 upgradeCall, final int requestCode,
        final ExternalIndexDescriptor descriptor, final SegmentBase segment)
    {
        super(requestCode);
        this.upgradeCall = upgradeCall;
        this.descriptor = descriptor;
        this.segment = segment;
    }
    
    @Override
    void writeRequest(final SocketConnection.ConnectionStream io)
        throws IOException
    {
        this.descriptor.write(io);
        this.segment.write(io);
    }

    final RemoteSession$114 upgradeCall;
    private final ExternalIndexDescriptor descriptor;
    private final SegmentBase segment;
}
