/*
 * Wraps one external index creation request as a deferred call on a RemoteSession. It holds the
 * descriptor, root segment and owner id until invokeVoid forwards them unchanged.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$100 extends RemoteSession.VoidCall
{
    
    RemoteSession$100(final RemoteSession session, final ExternalIndexDescriptor descriptor,
        final String rootSegment, final long ownerId)
    {
        // VoidCall is an inner class of RemoteSession, so its constructor needs the session passed
        // as the enclosing instance.
        session.super();
        this.session = session;
        this.descriptor = descriptor;
        this.rootSegment = rootSegment;
        this.ownerId = ownerId;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexCreation(this.descriptor, this.rootSegment, this.ownerId);
    }

    final RemoteSession session;
    private final ExternalIndexDescriptor descriptor;
    private final String rootSegment;
    private final long ownerId;
}
