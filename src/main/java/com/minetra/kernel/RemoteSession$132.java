/*
 * Defers an ask request on an external index sub-path. The segment, path string, MinetraSubPathIf
 * request, descriptor and consistency flag are stored and forwarded unchanged in that order by
 * invokeVoid. Nothing here checks the arguments, so a null path or request reaches the session as
 * is.
 */
package com.minetra.kernel;

import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;

class RemoteSession$132 extends RemoteSession.VoidCall
{
    
    RemoteSession$132(final RemoteSession session, final SegmentBase segment, final String path,
        final MinetraSubPathIf request, final ExternalIndexDescriptor descriptor,
        final boolean checkConsistency)
    {
        session.super();
        this.session = session;
        this.segment = segment;
        this.path = path;
        this.request = request;
        this.descriptor = descriptor;
        this.checkConsistency = checkConsistency;
    }
    
    @Override
    void invokeVoid()
        throws IOException
    {
        session.requestExternalIndexAskRequest(this.segment, this.path, this.request,
            this.descriptor, this.checkConsistency);
    }

    final RemoteSession session;
    private final SegmentBase segment;
    private final String path;
    private final MinetraSubPathIf request;
    private final ExternalIndexDescriptor descriptor;
    private final boolean checkConsistency;
}
