/*
 * Packages the release of an index under construction, identified by its page slot, as a void
 * request run against the owning session.
 */
package com.minetra.kernel;

import java.io.IOException;

final class RemoteSession$50 extends RemoteSession.VoidRequest
{
    final RemoteSession session;
    private final long iicPageSlot;

    RemoteSession$50( final RemoteSession session, final long iicPageSlot )
    {
        // The superclass is an inner class of RemoteSession, so its constructor must be qualified
        // with the enclosing session.
        session.super();
        this.session = session;
        this.iicPageSlot = iicPageSlot;
    }
    
    @Override
    void executeVoid() throws IOException
    {
        session.requestIndexInConstructionRelease(iicPageSlot);
    }
}
