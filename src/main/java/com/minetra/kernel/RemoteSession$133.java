/*
 * Defers removal of a sub-path from an external index for a segment, keeping the path, descriptor
 * and checkConsistency flag until invokeVoid forwards them to the session. Unlike the ask request,
 * it carries no MinetraSubPathIf object.
 */
package com.minetra.kernel;

import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$133 extends RemoteSession.VoidCall
{
    
    RemoteSession$133(final RemoteSession session, final SegmentBase segment, final String path,
        final ExternalIndexDescriptor descriptor, final boolean checkConsistency)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.path = path;
        this.descriptor = descriptor;
        this.checkConsistency = checkConsistency;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexRemoveSubpath(this.segment, this.path, this.descriptor,
            this.checkConsistency);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final String path;
    private final ExternalIndexDescriptor descriptor;
    private final boolean checkConsistency;
}
